package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Activity with list view that shows the tree of topics for language
 * creation.
 */
public class _LanguageWizardPage extends MemoListActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener, View.OnFocusChangeListener
{
	// Estimated cards per learning level: row 0 is used when a new language is added,
	// row (n + 1) for the next topic n to be created.
	private final java.lang.String[][] CARDS_PER_MEMO_TOPIC;
	private final java.lang.String[][] CARDS_PER_DECA_TOPIC;

	private int mLearningLevel;
	private int mCurrLevel;
	private Handler mAccentHandler = null;
	private Runnable mUpdateTimeTask;
	private boolean mIsPaused;
	private TextNode mTextNode;
	private java.lang.String mLastCreator;
	private java.lang.String mNative, mForeign, mChapter, mThirdLang, mOldConfig;
	private int mDirection, mCommitOrder, mAutoCommit;
	private int mWizMod;
	private CardNode mParentNode;
	private int nFields;
	private boolean mEnableThirdLanguage, mIsStartingUpAfterInstall, mFinish, mModeAddTopic, mModeAddLanguage;
	private BaseAdapter mAdapter;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private Button[] mLLCheckButtons;
	private Button mWizModButton;
	private CheckBox[] mVoiceMP3sChecks;
	private int mComCode = 0;
	private java.lang.String mVoiceMP3LanguageToDownload;
	private int mVoiceMP3LanguageToDownloadIdx;
	private boolean mDirectionIsSet, mBasicConfig;
	private boolean[] mLLChecks;
	private ListView mListView;
	private java.lang.String SELECT, mThemeColor;
	private java.lang.String[] mFieldNames;
	private CharSequence[] mEntries;
	private java.lang.String[] TTS_FLAG_FILE_NAMES;


	// Switches playing of downloaded voice data on or off for the language with the given index,
	// offering a download if the data is not there yet.
	private void setVoiceMP3sDialog(java.lang.String mVoiceMP3LanguageToDownload, int mVoiceMP3LanguageToDownloadIdx) {
		// Index 0 is the native, 1 the foreign and 2 the third language. The index selects both
		// the check box and the label used in the warning below.
		if (!mVoiceMP3LanguageToDownload.equals(SELECT)) {
			if (mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].isChecked()) {
				boolean ttsDownloaded = Tools.isTtsDownloaded(mVoiceMP3LanguageToDownload, TTS_FLAG_FILE_NAMES[FileIo.sWizardSource]);
				if (ttsDownloaded) {
					Alerts.shortToast(mContext, R.string.toast_playing_voice_data_on, 17);
					if (mModeAddTopic) {
						mParentNode.setUseMP3s(mVoiceMP3LanguageToDownloadIdx, 1);
					}
				} else {
					mComCode = 397;
					this.mVoiceMP3LanguageToDownload = mVoiceMP3LanguageToDownload;
					this.mVoiceMP3LanguageToDownloadIdx = mVoiceMP3LanguageToDownloadIdx;
					// Right after install, with a network connection, the download starts at once
					// without asking. The language and index are kept in the fields above before
					// that.
					if (mIsStartingUpAfterInstall && FileIo.hasNetworkConnection(mContext)) {
						Alerts.sButtonResult = -1;
						executeCommandInBackground();
					} else {
						Alerts.threeButtons(mContext, mOnDismissListener,
								Alerts.translate(mContext, R.string.dlg_download_voice_mp3, mVoiceMP3LanguageToDownload),
								ttsDownloaded ? R.string.redownload_button : R.string.download_now_button,
								ttsDownloaded ? R.string.enable_existing_button : 0, R.string.cancel_button);
					}
				}
			} else {
				Alerts.shortToast(mContext, R.string.toast_playing_voice_data_off, 17);
				if (mModeAddTopic) {
					mParentNode.setUseMP3s(mVoiceMP3LanguageToDownloadIdx, 0);
				}
			}
		} else {
			// An out-of-range index also throws here and lands in the same catch. The throw hands
			// the case to Tools.handleException after the index is logged.
			try {
				Alerts.oneButton(mContext, Alerts.translate(mContext, R.string.warn_language_n_not_selected,
						"Native|Foreign|Third".split("\\|")[mVoiceMP3LanguageToDownloadIdx]));
				mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);
				throw new Exception("Language not selected");
			} catch (Exception e) {
				Tools.logProg("idx: " + mVoiceMP3LanguageToDownloadIdx);
				Tools.handleException(e);
			}
		}
	}

	private void initAdapter() {
		if (FileIo.sWizardSource == 2) {
			return;
		}
		mTextNode.setLanguages(mContext, mNative, mForeign, mThirdLang);
		// collect the names of all existing topics, merged ones included
		HashMap<java.lang.String, Boolean> map = new HashMap<>();
		Iterator<CardNode> iterator = mParentNode.mNodes.iterator();
		while (iterator.hasNext()) {
			CardNode node = iterator.next();
			map.put(node.getName(), true);
			if (node.getMergedNames().length() > 0) {
				// The -1 limit keeps trailing empty strings, so a merged list ending in a newline
				// also adds an empty name to the map.
				java.lang.String[] mergedNames = node.getMergedNames().split("\n", -1);
				for (int i = 0; i < mergedNames.length; i++) {
					map.put(mergedNames[i], true);
				}
			}
		}
		mTextNode.calcStatus(map, -1);
		mTextNode.unfoldAll();
		mTextNode.deselectAll();
		mCurrLevel = mTextNode.selectNext(mCurrLevel, true);
		int position = 0;
		// Each level takes one header row plus one row per topic. With levels of 3 and 5 topics
		// and mCurrLevel 2, position is 3+1 + 5+1 = 10.
		for (int level = 0; level < mCurrLevel; level++) {
			position += mTextNode.mNodes.get(level).mNodes.size() + 1;
		}
		TextNode.mMaxItemsToUnfold = 1000;
		CharSequence[] texts = mEntries = mTextNode.getTexts();
		updateLearningLevelTexts(mTextNode.nextToCreate(texts));
		boolean hasThirdLang = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none));
		setListAdapter(mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, hasThirdLang));
		mListView.setSelection(position);
	}

	private void updateLearningLevelTexts(int nextToCreate) {
		java.lang.String[] upToA2 = getResources().getStringArray(R.array.decaleon_wizard_languages_up_to_a2);
		java.lang.String[] upToB1 = getResources().getStringArray(R.array.decaleon_wizard_languages_up_to_b1);
		if (FileIo.sWizardSource == 1 && mModeAddTopic) {
			for (int level = 0; level < mLLChecks.length; level++) {
				// Row nextToCreate + 1 belongs to the next topic, so a nextToCreate of -1 falls
				// back to row 0.
				java.lang.String s = "~" + CARDS_PER_DECA_TOPIC[nextToCreate + 1][level];
				// Level indices start at 0. For languages listed up to A2, levels above 1 show 0
				// cards. For languages listed up to B1, levels above 2 show 0 cards.
				if ((Tools.findInStrings(upToA2, mNative) >= 0 || Tools.findInStrings(upToA2, mForeign) >= 0) && level > 1
						|| (Tools.findInStrings(upToB1, mNative) >= 0 || Tools.findInStrings(upToB1, mForeign) >= 0) && level > 2) {
					s = "0";
				}
				mLLCheckButtons[level].setText(Tools.enrichText(mContext, s + "[[R.ic_card_small]]", false));
			}
		} else if (mModeAddLanguage) {
			for (int level = 0; level < mLLChecks.length; level++) {
				java.lang.String s = "~" + CARDS_PER_DECA_TOPIC[0][level];
				if ((Tools.findInStrings(upToA2, mNative) >= 0 || Tools.findInStrings(upToA2, mForeign) >= 0) && level > 1
						|| (Tools.findInStrings(upToB1, mNative) >= 0 || Tools.findInStrings(upToB1, mForeign) >= 0) && level > 2) {
					s = "0";
				}
				// Outside wizard source 1, the memo table replaces the text, including any 0 set
				// above.
				if (FileIo.sWizardSource != 1) {
					s = CARDS_PER_MEMO_TOPIC[0][level];
				}
				mLLCheckButtons[level].setText(Tools.enrichText(mContext, s + "[[R.ic_card_small]]", false));
			}
		}
	}

	private void renewAdapter() {
		CharSequence[] texts = mEntries = mTextNode.getTexts();
		int nextToCreate = mTextNode.nextToCreate(texts);
		if (!mIsStartingUpAfterInstall && !mModeAddLanguage) {
			updateLearningLevelTexts(nextToCreate);
		} else {
			updateLearningLevelTexts(-1);
		}
		// keep the scroll position of the list
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		View firstChild = mListView.getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		boolean hasThirdLang = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none));
		setListAdapter(mAdapter = new TopicArrayAdapter(mContext, R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, hasThirdLang));
		int halfFadingEdge = mListView.getVerticalFadingEdgeLength() / 2;
		mListView.setSelectionFromTop(firstVisiblePosition, top - mListView.getDividerHeight());
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view.getId() == R.id.lw_name1_edit || view.getId() == R.id.lw_name2_edit || view.getId() == R.id.lw_name3_edit) {
			EditText edit = (EditText) view;
			if (hasFocus) {
				Spannable text = edit.getText();
				// While editing, text with image spans is turned back into a plain string, with a
				// space added and the cursor placed at the end. On losing focus, the icons are
				// added again.
				if (text.getSpans(0, text.length(), ImageSpan.class).length > 0) {
					edit.setText(edit.getText().toString() + " ");
					edit.setSelection(edit.getText().length());
				}
			} else {
				edit.setText(Tools.addIconsCurly(mContext, edit.getText().toString(), 1));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Once finishing, nothing is set up.
		if (mFinish) {
			return;
		}
		setWizMod(mWizMod);
		loadPreviews();
		if (mBasicConfig) {
			mWizModButton.requestFocus();
		}
		// 2 is SOFT_INPUT_STATE_HIDDEN, so the keyboard stays closed on start.
		getWindow().setSoftInputMode(2);
		// Removing before posting leaves at most one pending run. onPause removes it again.
		mAccentHandler.removeCallbacks(mUpdateTimeTask);
		mAccentHandler.postDelayed(mUpdateTimeTask, 100L);
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsPaused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsPaused = true;
		mAccentHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Each value is stored under its own key, and restoring must use the same keys.
		bundle.putString("lastCreator", mLastCreator);
		bundle.putString("native", mNative);
		bundle.putString("foreign", mForeign);
		bundle.putString("thirdLang", mThirdLang);
		bundle.putInt("direction", mDirection);
		bundle.putInt("commitOrder", mCommitOrder);
		bundle.putInt("learningLevel", mLearningLevel);
		bundle.putString("chapter", mChapter);
		bundle.putInt("autoCommit", mAutoCommit);
		bundle.putInt("wizMod", mWizMod);
		bundle.putBoolean("enableThirdLanguage", mEnableThirdLanguage);
		bundle.putString("themeColor", mThemeColor);
		bundle.putStringArray("fieldNames", mFieldNames);
		bundle.putInt("nFields", nFields);
		bundle.putBoolean("directionIsSet", mDirectionIsSet);
		bundle.putString("oldConfig", mOldConfig);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while starting up after install. Otherwise the async flag is cleared
		// before closing.
		if (!mIsStartingUpAfterInstall) {
			Settings.sAsyncRunning = false;
			super.onBackPressed();
		}
	}
}
