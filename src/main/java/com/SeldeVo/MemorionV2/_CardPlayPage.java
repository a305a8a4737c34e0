package com.SeldeVo.MemorionV2;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays (learns) the cards of a stack one at a time: the question as Card renders it, then the
 * answer, then a grade that goes through Card.getNextInterval for cards in study or due for
 * review. Cards that are neither are just practised. "Just Listen" hands the same cards to
 * PlayTTSService; opened from its notification the page shows the card being read.
 * <p>
 * Intent extras: "nodePath" (String[] of node names, or a "/"-separated item path; index 0 is the
 * top node), "selectionMode" (as CardNode.genWhere), "subSelectionMode" (SSM_DUE or any other
 * value for all selected cards), "searchText" (text in any field), "filterText" (an SQL
 * condition, e.g. "_id = 12" plays exactly that card), "reason" ("justListen" from the
 * notification).
 */
public class _CardPlayPage extends MemoActivity implements View.OnClickListener, Animation.AnimationListener {
	private static final String TAG = "CardPlayPage";

	/**
	 * Set while the listening run is paused; PlayTTSService then holds at the current step. The
	 * notification's buttons (PlayTTSBroadcastReceiver) and this page's pause button change it.
	 */
	public static boolean sPauseJustListen = false;

	/**
	 * [0] points of this session, [1] points the current card can still earn. The type-it
	 * keyboard lowers [1] for hints and wrong answers and then calls showScores.
	 */
	public int[] mScores = new int[2];
	/**
	 * Fades in the answer side and the grade buttons.
	 */
	public Animation mFadeEnter = null;
	private Animation mFadeExit = null;

	private static final int MAX_CARD_SCORE = 9;
	/**
	 * Grades as Card.getNextInterval takes them.
	 */
	private static final int GRADE_EASY = 0, GRADE_GOOD = 1, GRADE_HARD = 2, GRADE_FORGOT = 3;
	/**
	 * subSelectionMode that plays only the cards due today: in study, or due for review up to
	 * today. Any other value plays all cards the selection, search and filter name.
	 */
	private static final int SSM_DUE = 1;
	/**
	 * A tap on the card view counts only if the finger moved less and was lifted sooner.
	 */
	private static final int TAP_SLOP_PX = 30, TAP_MAX_MS = 400, TAP_DELAY_MS = 350;

	private final Handler mHandler = new Handler();
	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	private CardNode mNode;
	private ArrayList<Integer> mCardIdxs = new ArrayList<Integer>();
	private int mPos = 0;
	private Card mCard = null;
	private CardNode mCardNode = null;
	private boolean mShowsAnswer = false;
	private boolean mListenOnly = false;
	private long mQuestionShownAt = 0;
	private float mDownX, mDownY;
	private long mDownTime;

	private ViewGroup mPage;
	private WebView mCardView;
	private TextView mTitleView, mScoreView, mEmptyView;
	private Button mShowAnswerButton, mListenButton, mPauseButton;
	private ViewGroup mGradeGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Tools.logProg("onCreate: " + TAG);
		super.onCreate(savedInstanceState);
		Tools.configOrientationChange(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_play_page);

		mDatabase = _ItemListPage.sDatabase;
		// Without the top node of the list page there is nothing to play.
		if ((mTopNode = _ItemListPage.sTopNode) == null) { finish(); return; }
		Tools.initColorScheme(mContext);

		mPage = (ViewGroup) findViewById(R.id.page);
		findViewById(R.id.titlebar).setBackgroundColor(Tools.sBarColorBg);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mScoreView = (TextView) findViewById(R.id.score_view);
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		mCardView = (WebView) findViewById(R.id.card_view);
		mShowAnswerButton = (Button) findViewById(R.id.show_answer_button);
		mGradeGroup = (ViewGroup) findViewById(R.id.grade_group);
		mListenButton = (Button) findViewById(R.id.listen_button);
		mPauseButton = (Button) findViewById(R.id.pause_button);

		int[] buttonIds = {R.id.show_answer_button, R.id.forgot_button, R.id.hard_button, R.id.good_button,
				R.id.easy_button, R.id.listen_button, R.id.pause_button};
		for (int id : buttonIds) {
			View button = findViewById(id);
			button.setOnClickListener(this);
			button.setBackgroundResource(Tools.sButtonColorId);
		}

		mCardView.setBackgroundColor(Color.TRANSPARENT);
		mCardView.getSettings().setJavaScriptEnabled(true);
		mCardView.getSettings().setAllowFileAccess(true);
		mCardView.setOnTouchListener(this);

		mFadeEnter = new AlphaAnimation(0.0f, 1.0f);
		mFadeEnter.setDuration(300);
		// The next card is shown when the old one has faded out (onAnimationEnd).
		mFadeExit = new AlphaAnimation(1.0f, 0.0f);
		mFadeExit.setDuration(200);
		mFadeExit.setAnimationListener(this);

		Intent intent = getIntent();
		String[] nodePath = intent.getStringArrayExtra("nodePath");
		if (nodePath == null && intent.getStringExtra("nodePath") != null) {
			nodePath = intent.getStringExtra("nodePath").split("/", -1);
		}
		// The notification of the listening run opens the page without a node.
		mListenOnly = "justListen".equals(intent.getStringExtra("reason")) || nodePath == null;
		if (mListenOnly) {
			mTitleView.setText("Just Listen");
			mShowAnswerButton.setVisibility(View.GONE);
			showListenButtons();
			return;
		}

		mNode = mTopNode.getNode(nodePath);
		if (mNode == null) {
			Alerts.shortToast(mContext, "Stack not found.");
			finish();
			return;
		}
		mTitleView.setText(Tools.addIconsCurly(mContext, mNode.getName(), 1));

		if (savedInstanceState != null) {
			for (int idx : savedInstanceState.getIntArray("cardIdxs")) mCardIdxs.add(idx);
			mPos = savedInstanceState.getInt("pos");
			mScores = savedInstanceState.getIntArray("scores");
		} else {
			String searchText = intent.getStringExtra("searchText");
			String filterText = intent.getStringExtra("filterText");
			loadCards(intent.getIntExtra("selectionMode", 0),
					intent.hasExtra("subSelectionMode") ? intent.getIntExtra("subSelectionMode", SSM_DUE) : Settings.getPlaySubSelectionMode(),
					searchText == null ? "" : searchText, filterText == null ? "" : filterText);
			// Nothing to learn: the list page offers to commit new cards instead.
			if (mCardIdxs.isEmpty()) { setResult(RESULT_FIRST_USER, intent); finish(); return; }
		}
		showListenButtons();
		showQuestion();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		int[] cardIdxs = new int[mCardIdxs.size()];
		for (int i = 0; i < cardIdxs.length; i++) cardIdxs[i] = mCardIdxs.get(i);
		outState.putIntArray("cardIdxs", cardIdxs);
		outState.putInt("pos", mPos);
		outState.putIntArray("scores", mScores);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(showListenedCard);
		// The learning calls changed the node counts; they are written like the other pages do.
		if (mTopNode != null) mTopNode.saveToNodeDatabase("CardPlay.onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mListenOnly) showListenedCard.run();
	}

	/**
	 * Collects the ids of the cards to play, in their random study order.
	 */
	private void loadCards(int selectionMode, int subSelectionMode, String searchText, String filterText) {
		StringBuilder where = new StringBuilder(mNode.genWhere(selectionMode, false,
				filterText.equals("") ? "" : "(" + filterText + ")"));
		ArrayList<String> args = new ArrayList<String>();
		if (!searchText.equals("")) {
			where.append(" AND (");
			for (int i = 1; i <= 8; i++) {
				where.append(i > 1 ? " OR " : "").append("Field").append(i).append(" LIKE ?");
				args.add("%" + searchText + "%");
			}
			where.append(")");
		}
		if (subSelectionMode == SSM_DUE) {
			where.append(CardNode.AND_NOT_SUSPENDED).append(" AND (DayNextReview BETWEEN 1 AND ? OR (")
					.append(CardNode.andIsInStudy(false).substring(" AND ".length())).append("))");
			args.add(String.valueOf(CardDatabase.getTodayAsDay()));
		}
		Cursor cursor = mDatabase.queryCursor(false, false, "FlashCards", new String[] {"_id"},
				where.toString(), args.toArray(new String[0]), null, null, "RandomDrill", null);
		try {
			while (cursor.moveToNext()) mCardIdxs.add(cursor.getInt(0));
		} finally {
			cursor.close();
		}
	}

	/**
	 * Shows the question of the card at mPos, or the end of the session.
	 */
	private void showQuestion() {
		mShowsAnswer = false;
		mGradeGroup.setVisibility(View.GONE);
		if (mPos >= mCardIdxs.size()) {
			mCard = null;
			mCardView.setVisibility(View.GONE);
			mShowAnswerButton.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyView.setText(mCardIdxs.isEmpty() ? "No cards to play." :
					"All " + mCardIdxs.size() + " cards played.\n\nScore: " + mScores[0]);
			showScores();
			return;
		}
		mCard = new Card("");
		if (!mCard.readCard(mDatabase, (int) mCardIdxs.get(mPos), false)) {
			// The card is gone (deleted meanwhile); the next one is taken.
			mPos++;
			showQuestion();
			return;
		}
		mCardNode = mTopNode.getNode(mCard.itemPathElems);
		if (mCardNode == null) mCardNode = mNode;
		mScores[1] = MAX_CARD_SCORE;
		renderCard(true);
		mShowAnswerButton.setVisibility(View.VISIBLE);
		mQuestionShownAt = SystemClock.elapsedRealtime();
		showScores();
	}

	private void showAnswer() {
		if (mCard == null || mShowsAnswer) return;
		mShowsAnswer = true;
		playAsset("flip-card.mp3", Settings.getPlayFlipLoudness());
		renderCard(false);
		mShowAnswerButton.setVisibility(View.GONE);
		mGradeGroup.setVisibility(View.VISIBLE);
		mGradeGroup.startAnimation(mFadeEnter);
	}

	private void renderCard(boolean question) {
		int fontSize = Settings.sCardViewFontSize * mCardNode.getThemeScaling() / 100;
		String html = mCard.getFormattedText(mContext, mHandler, mCardNode, question, false, fontSize, mCardView);
		// The data folder is the base, so the card's relative media links resolve.
		mCardView.loadDataWithBaseURL("file://" + mCardNode.getDataFolderFull() + "/", html, "text/html", "UTF-8", null);
		Card.setBackground(mPage, mCardNode, mCardView, question ? 1 : 0, false);
		mCardView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		if (!question) mCardView.startAnimation(mFadeEnter);
	}

	/**
	 * Cards in study or due for review are graded through Card.getNextInterval and written back;
	 * the others are only practised. A forgotten card comes again at the end of the session.
	 */
	private void gradeCard(int grade) {
		if (mCard == null || !mShowsAnswer) return;
		long thinkTime = SystemClock.elapsedRealtime() - mQuestionShownAt;
		int today = CardDatabase.getTodayAsDay();
		boolean isLearnt = mCard.isInStudy != 0
				|| (mCard.dayCommitted > 0 && mCard.dayNextReview > 0 && mCard.dayNextReview <= today);
		if (isLearnt && !mCard.isSuspended()) {
			mCard.getNextInterval(mContext, mCardNode, grade, false, false, true, today, -1, thinkTime);
			mCard.rewriteCard(mDatabase.getWritableDatabase(), 2);
		}
		if (grade == GRADE_FORGOT) {
			mCardIdxs.add(mCard.cardIdx);
		} else {
			mScores[0] += mScores[1];
		}
		mCard = null;
		mPos++;
		showScores();
		mCardView.startAnimation(mFadeExit);
	}

	/**
	 * Shows the session points and the position in the session.
	 */
	public void showScores() {
		if (mListenOnly) return;
		int shown = Math.min(mPos + 1, mCardIdxs.size());
		mScoreView.setText(shown + "/" + mCardIdxs.size() + "   " + mScores[0] + " Pts.");
	}

	/**
	 * Plays a sound of the assets (or its replacement on the SD card) at the given loudness;
	 * 0 plays nothing.
	 */
	public void playAsset(String assetName, int volume) {
		Tools.playAssetOrReplacement(mContext, new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		}, assetName, volume);
	}

	/**
	 * The typed answer is complete, so the answer side is shown.
	 */
	public void displayTypeIt() {
		showAnswer();
	}

	/**
	 * Fills PlayTTSService's lists with question and answer of every card of this session and
	 * starts the listening run.
	 */
	private void startListening() {
		ArrayList<Card> cards = new ArrayList<Card>();
		ArrayList<CardNode> nodes = new ArrayList<CardNode>();
		// A card forgotten during the session is listed twice; it is read once.
		for (int i = 0; i < mCardIdxs.size(); i++) {
			if (mCardIdxs.indexOf(mCardIdxs.get(i)) != i) continue;
			Card card = new Card("");
			if (!card.readCard(mDatabase, (int) mCardIdxs.get(i), false)) continue;
			CardNode node = mTopNode.getNode(card.itemPathElems);
			cards.add(card);
			nodes.add(node != null ? node : mNode);
		}
		int n = cards.size();
		if (n == 0) {
			Alerts.shortToast(mContext, "No cards to listen to.");
			return;
		}
		PlayTTSService.questions = new String[n];
		PlayTTSService.answers = new String[n];
		PlayTTSService.questionLanguages = new String[n];
		PlayTTSService.answerLanguages = new String[n];
		PlayTTSService.cardIdx = new String[n];
		PlayTTSService.questionSounds = new String[n];
		PlayTTSService.answerSounds = new String[n];
		PlayTTSService.scores = new String[n];
		PlayTTSService.fieldStyles = new String[n];
		PlayTTSService.nodes = new CardNode[n];
		PlayTTSService.mp3Available = new boolean[n][2];
		for (int i = 0; i < n; i++) {
			Card card = cards.get(i);
			CardNode node = nodes.get(i);
			PlayTTSService.questions[i] = getReadText(card, node, false);
			PlayTTSService.answers[i] = getReadText(card, node, true);
			PlayTTSService.questionLanguages[i] = getReadLanguage(node, true);
			PlayTTSService.answerLanguages[i] = getReadLanguage(node, false);
			PlayTTSService.cardIdx[i] = String.valueOf(card.cardIdx);
			PlayTTSService.questionSounds[i] = "";
			PlayTTSService.answerSounds[i] = "";
			PlayTTSService.scores[i] = String.valueOf(card.gameScore);
			PlayTTSService.fieldStyles[i] = "";
			PlayTTSService.nodes[i] = node;
			// A recorded file of the text is played instead of the speech engine.
			PlayTTSService.mp3Available[i][0] = hasTTSFile(PlayTTSService.questionLanguages[i], PlayTTSService.questions[i]);
			PlayTTSService.mp3Available[i][1] = hasTTSFile(PlayTTSService.answerLanguages[i], PlayTTSService.answers[i]);
		}
		PlayTTSService.sPause = Settings.getPlayListenDelay();
		PlayTTSService.sFlipLoudness = Settings.getPlayFlipLoudness();
		sPauseJustListen = false;

		Intent intent = new Intent(this, PlayTTSService.class);
		intent.putExtra("inputExtra", mNode.getName() + ": " + n + " cards");
		PlayTTSService.sCancel = false;
		ContextCompat.startForegroundService(this, intent);
		// The service sets its reference when it is created; the buttons follow a moment later.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showListenButtons();
			}
		}, 500);
	}

	private void stopListening() {
		PlayTTSService.sCancel = true;
		sPauseJustListen = false;
		stopService(new Intent(this, PlayTTSService.class));
		showListenButtons();
		if (mListenOnly) finish();
	}

	private String getReadText(Card card, CardNode node, boolean answer) {
		String text = node.getQuestionOrAnswerText(card.fields, answer, node.suppressArticles(card), node.has3rdText());
		return Html.fromHtml(text.replace("\n", "<br/>")).toString().trim();
	}

	private String getReadLanguage(CardNode node, boolean question) {
		String language = node.getQuestionOrAnswerLanguage(question);
		return language.equals("") ? Settings.sNativeLanguage : language;
	}

	private boolean hasTTSFile(String language, String text) {
		return new File(Tools.getTTSFilePath(language, Constants.FIND_CURLY.matcher(text).replaceAll(""), "")).exists();
	}

	private boolean isListening() {
		return PlayTTSService.sThis != null && !PlayTTSService.sCancel;
	}

	private void showListenButtons() {
		boolean listening = isListening();
		mListenButton.setText(listening ? "Stop Listening" : "Just Listen");
		mListenButton.setVisibility(listening || !mListenOnly ? View.VISIBLE : View.GONE);
		mPauseButton.setVisibility(listening ? View.VISIBLE : View.GONE);
		mPauseButton.setText(sPauseJustListen ? "Resume" : "Pause");
	}

	/**
	 * In listening mode, shows the side of the card that PlayTTSService reads, once a second.
	 */
	private final Runnable showListenedCard = new Runnable() {
		@Override
		public void run() {
			showListenButtons();
			int pos = PlayTTSService.sCurrPos;
			boolean running = isListening() && pos < PlayTTSService.cardIdx.length;
			mCardView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			if (running && pos >= 0) {
				String text = PlayTTSService.sReadingPhase == 0 ? PlayTTSService.questions[pos] : PlayTTSService.answers[pos];
				mEmptyView.setText((pos + 1) + "/" + PlayTTSService.cardIdx.length + "\n\n" + text);
			} else {
				mEmptyView.setText(running ? "" : "Listening has ended.");
			}
			mHandler.removeCallbacks(this);
			if (mIsActive && running) mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.show_answer_button:
				showAnswer();
				break;
			case R.id.forgot_button:
				gradeCard(GRADE_FORGOT);
				break;
			case R.id.hard_button:
				gradeCard(GRADE_HARD);
				break;
			case R.id.good_button:
				gradeCard(GRADE_GOOD);
				break;
			case R.id.easy_button:
				gradeCard(GRADE_EASY);
				break;
			case R.id.listen_button:
				if (isListening()) stopListening();
				else startListening();
				break;
			case R.id.pause_button:
				sPauseJustListen = !sPauseJustListen;
				// The service holds while paused and goes on only when restarted.
				if (!sPauseJustListen && PlayTTSService.sThis != null) PlayTTSService.sThis.restartJustListen();
				showListenButtons();
				break;
		}
	}

	/**
	 * A tap on the lower part of the card (the lower sCardTapBottom percent) turns it to the
	 * answer, unless the card handles taps itself; with buttons on the card the tap waits a
	 * little, so that the button's own action comes first.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view != mCardView || mCard == null || mShowsAnswer) return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mDownTime = SystemClock.uptimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				boolean isTap = Math.abs(event.getX() - mDownX) < TAP_SLOP_PX && Math.abs(event.getY() - mDownY) < TAP_SLOP_PX
						&& SystemClock.uptimeMillis() - mDownTime < TAP_MAX_MS;
				boolean inTapArea = event.getY() >= view.getHeight() * (100 - _CardViewPage.sCardTapBottom) / 100f;
				if (isTap && inTapArea && !_CardViewPage.sSupressCardViewTap) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showAnswer();
						}
					}, _CardViewPage.sDelayCardViewTap ? TAP_DELAY_MS : 0);
				}
				break;
		}
		// The card view keeps its own scrolling and links.
		return false;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == mFadeExit) showQuestion();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
