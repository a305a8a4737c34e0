/*
 * Runs a timed, spoken workout. onCreate builds a FitWorkout from the "fields" intent extra, sets
 * the music volume and starts a TextToSpeech engine. Once the engine reports success, the
 * mDoWorkout runnable re-posts itself every 100 ms on mHandler, walking through warm-up, a prepare
 * phase and a train phase per exercise, the sets and the breaks between them, recolouring the
 * views and announcing each change by speech or raw sound. Phase state sits in static fields, so
 * it outlives a recreated activity instance. onPause removes the runnable and onResume or onInit
 * posts it again. A nested Service reads question and answer arrays aloud in a chained three-step
 * cycle guarded by a watchdog.
 */
package com.SeldeVo.MemorionV2;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is its own listener for dismissals, TTS init and utterance completion; onCreate and
 * onInit cast mContext to these interfaces.
 */
public class _TotalFitnessPage extends MemoActivity implements OnClickListener, OnLongClickListener, OnDismissListener, OnInitListener, OnUtteranceCompletedListener {

	public static final String TAG = "TotalFitness";

	ViewGroup mTitlebar;

	private boolean mEnableContextHelp = false;

	/**
	 * mCurrExercise indexes fitExercises and is -1 during warm-up, mCurrSet is zero-based, and
	 * mPhaseDuration is the length of the current phase in milliseconds.
	 */
	static int mCurrExercise, mCurrSet, mCurrPhase, mPhaseDuration;
	/**
	 * PHASE_PAUSE is the "Prepare" countdown before each exercise and PHASE_BETWEEN is the break
	 * between sets.
	 */
	static final int PHASE_PRE_WARM_UP = -2, PHASE_WARM_UP = -1, PHASE_PAUSE = 0, PHASE_TRAIN = 1, PHASE_BETWEEN = 2;
	/**
	 * Wall-clock start of the current phase; every tick measures elapsed time against it.
	 */
	static long mExerciseStartTime;
	static long mWorkoutStart;
	/**
	 * False makes the next tick reset everything and start again from the warm-up.
	 */
	static boolean mIsRunning;
	/**
	 * Once-per-phase guards for the mid-exercise announcements; they are cleared whenever a new
	 * prepare phase begins.
	 */
	static boolean mExtraRead, mSwitchRead, m10sRead, m20sRead;
	private FitWorkout mWorkout;
	private String[] mFields;

	private static AudioManager mAudioManager;

	/**
	 * Cleared on back press so an already posted tick returns without doing anything.
	 */
	private static boolean mAlive = true;

	// Main page
	private LinearLayout mPage;
	private ViewGroup mGeneralGroup;
	private TextView mWorkoutView;
	private TextView mSetView;
	private TextView mExercise2View;
	private TextView mExerciseView;
	private ProgressBar mProgressBar;
	private TextView mTimeView;
	
	/**
	 * When true, phase changes play R.raw sounds instead of speaking "Start" and "Stop".
	 */
	static boolean mInBeepMode;

	private DialogInterface.OnDismissListener mOnDismissListener;

	private int mComStage, mComCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.configOrientationChange(this);

		setContentView(R.layout.total_fitness_page);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContext = this;

		mActivity = this;
		mOnDismissListener = this;

		// Index 0 is the workout header, index 1 holds newline-separated exercise lines, and index
		// 2 holds ';'-separated volume settings.
		mFields = this.getIntent().getStringArrayExtra("fields");

		String errMsg = "";
		try {
			mWorkout = new FitWorkout(mFields[0], 0);
			// FitWorkout.error and FitExercise.error are static and are read after each parse
			// step; any non-empty text collected here shows the format alert.
			errMsg = "" + FitWorkout.error;
			for (String line : mFields[1].split("\n")) {
				// Lines starting with '#' are treated as comments and skipped.
				if (!line.startsWith("#")) {
					mWorkout.add(line);
					errMsg = errMsg + FitExercise.error;
				}
			}
		} catch (Exception e) {
			errMsg = errMsg + e;
		}
		if (!errMsg.isEmpty()) {
			// Help opens a help dialog whose neutral button returns RESULT_OK and any other button
			// RESULT_CANCELED; both then finish the activity.
			Alerts.twoButtons(mContext, new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (Alerts.isPositive()) {
						CharSequence message = Alerts.prepareHelpTextWithLink(mContext, R.string.total_fitness_help);
						Alerts.threeButtons(mContext, new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (Alerts.isNeutral())
									setResult(RESULT_OK, getIntent());
								else
									setResult(RESULT_CANCELED, getIntent());
								finish();
							}
						}, Alerts.sHelpCaption, message, Alerts.sConfigText, Alerts.sLinkStart != null, 0, R.string.ok_button, R.string.set_demo_button, R.string.cancel_button);
					} else
						finish();
				}
			}, "Field does not have the right format:\n" + errMsg, R.string.help_button, R.string.cancel_button);
			// Emptying the list makes the size() > 0 checks in onResume and onInit fail, so no
			// workout starts behind the alert.
			if (mWorkout != null)
				mWorkout.fitExercises.clear();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Tools.isLargeScreenWidth(mActivity);
		mPage = (LinearLayout) findViewById(R.id.page);

		mGeneralGroup = (ViewGroup) findViewById(R.id.general_group);
		mWorkoutView = (TextView) mGeneralGroup.findViewById(R.id.workout_view);
		mSetView = (TextView) mGeneralGroup.findViewById(R.id.set_view);
		mExercise2View = (TextView) mGeneralGroup.findViewById(R.id.exercise2_view);

		mExerciseView = (TextView) findViewById(R.id.exercise_view);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mTimeView = (TextView) findViewById(R.id.time_view);

		// Returning here leaves finishing to the error dialog whenever there is a message to show.
		if (mWorkout == null) {
			if (errMsg.isEmpty())
				finish();
			return;
		}
		mWorkoutView.setText(mWorkout.title);

		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		// The bar starts full until the first tick sets the real range.
		mProgressBar.setProgress(100);

		mWorkoutView.setTextColor(Color.LTGRAY);
		mSetView.setTextColor(Color.LTGRAY);
		mExercise2View.setTextColor(Color.LTGRAY);
		mGeneralGroup.setBackgroundColor(Color.GRAY);

		mExerciseView.setTextColor(Color.LTGRAY);
		mExerciseView.setBackgroundColor(Color.GRAY);
		mExerciseView.setText("Initializing");

		mTimeView.setTextColor(Color.LTGRAY);
		mTimeView.setBackgroundColor(Color.GRAY);

		// The first volume entry is a percentage of the maximum music volume, e.g. 50 with a
		// maximum of 15 gives 15*50/100 = 7. A bad or missing entry drops the workout, so nothing
		// starts.
		try {
			if (!mFields[2].isEmpty()) {
				String[] volumes = mFields[2].split(";");
				if (mAudioManager == null)
					mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				int volume = Integer.parseInt(volumes[0].trim());
				int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (maxVolume * volume) / 100, 0);
			}
		} catch (Exception e) {
			mWorkout = null;
			Alerts.shortToast(mContext, "wrong volume settings");
		}

		// On recreation the static phase state is kept so the workout carries on. A fresh start
		// clears mIsRunning so the first tick resets to the warm-up.
		if (savedInstanceState != null) {
			mHandler.removeCallbacks(mDoWorkout);
		} else if (mWorkout != null) {
			if (mWorkout.fitExercises != null && mWorkout.fitExercises.size() > 0) {
				mIsRunning = false;
				mAlive = true;
			}
		}

		// onInit, called back on this activity, is what first starts the tick loop.
		if (mTts == null) {
			mTts = new TextToSpeech(mContext, (OnInitListener) mContext);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only after TTS init; before that onInit does the first post. Removing first keeps two
		// tick chains from running.
		if (mIsTTSInit && mWorkout != null && mWorkout.fitExercises != null && mWorkout.fitExercises.size() > 0) {
			mHandler.removeCallbacks(mDoWorkout);
			mHandler.post(mDoWorkout);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ticking stops but the wall clock does not. On resume, dt includes the paused time, and
		// an overdue phase advances by one phase per tick.
		mHandler.removeCallbacks(mDoWorkout);
	}

	@Override
	public void onDestroy() {
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		mAlive = false;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_image) {
			onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		Tools.logProg("TotalFitness.onActivityResult, rc: " + requestCode + "/" + resultCode);
		// Only request code 207 is passed on to the superclass.
		if (requestCode == 207) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A dismissal without a dialog is recorded as a positive button press.
		if (dialog == null)
			Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
	}

	private Runnable mDoWorkout = new Runnable() {
		@Override
		public void run() {

			if (!mAlive)
				return;

			if (mIsRunning == false) {
				mIsRunning = true;
				mCurrExercise = -1;
				mCurrSet = 0;
				mCurrPhase = PHASE_WARM_UP;
				// Minutes to milliseconds, e.g. a 2.5 min warm-up gives 150000 ms.
				mPhaseDuration = (int) (mWorkout.warmUpDuration * 60 * 1000);
				mWorkoutStart = mExerciseStartTime = System.currentTimeMillis();
				String message = "Workout will take about " + mWorkout.predictTotalDuration() + " minutes";
				Alerts.longToast(mContext, message, Gravity.CENTER);
				readText(mWorkout.title);
				if (mWorkout.warmUpDuration > 0) {
					readText("Warm up");
				}
			}

			// Milliseconds elapsed in the current phase.
			int dt = (int) (System.currentTimeMillis() - mExerciseStartTime);

			// With a zero-length warm-up, dt is 0 on the first tick, so the switch happens on the
			// next tick and "Warm up" is never spoken.
			if (dt > mPhaseDuration) {

				mSetView.setText(mWorkout.sets > 1 ? "Set " + (mCurrSet + 1) + "/" + mWorkout.sets : "");

				switch (mCurrPhase) {
				case PHASE_PAUSE:
					// the prepare phase is over, the exercise itself starts.
					mCurrPhase = PHASE_TRAIN;
					if (mInBeepMode) {
						doSound(R.raw.begin);
					} else {
						readText("Start");
					}
					break;
				// after the warm-up or an exercise we continue with the next
				// exercise, a break between sets or the end of the workout.
				case PHASE_WARM_UP:
				case PHASE_TRAIN:
					// Warm-up leaves the index at -1, so "Stop" is only signalled after a real
					// exercise.
					if (mCurrExercise >= 0) {
						if (mInBeepMode)
							doSound(R.raw.rest);
						else
							readText("Stop");
					}
					// With three exercises, indices 0, 1 and 2 each get a prepare phase. When
					// index 2 finishes, 2 < 2 fails and the set ends.
					if (mCurrExercise < mWorkout.fitExercises.size() - 1) {
						// the next exercise of this set has to follow.
						// start with its prepare phase.
						mCurrPhase = PHASE_PAUSE;
						mCurrExercise++;
						m10sRead = false;
						m20sRead = false;
						mSwitchRead = false;
						mExtraRead = false;
						readText();
					} else {
						// the set is finished. check if this current
						// set was the last set.
						mSetView.setText(mWorkout.sets > 1 ? "Set " + (mCurrSet + 1) + " finished" : "");
						if (mCurrSet < mWorkout.sets - 1) {
							// there will be a next set. have a break first.
							m10sRead = false;
							mCurrPhase = PHASE_BETWEEN;
							// Spoken right after "Stop", hence the "and" prefix when not in beep
							// mode.
							readText((mInBeepMode ? "" : "and ") + "have a break");
						} else {
							// the workout is finished.
							mIsRunning = false;
							// Total seconds since the start, e.g. 754 s gives 12 minutes and 34
							// seconds.
							int ds = (int) ((System.currentTimeMillis() - mWorkoutStart) / 1000);
							mWorkout.totalMin = ds / 60;
							mWorkout.totalSec = ds % 60;
							String message = "Exercise finished in " + mWorkout.totalMin + " minutes and " + mWorkout.totalSec + " seconds";
							Alerts.oneButton(mContext, new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							}, message, R.string.ok_button);
							readText(message);
							// The result line is built from the exercise text and appended to
							// TotalFitness.txt on the SD path. Returning without re-posting ends
							// the tick loop.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										FileIo.appendToFile("\n" + mWorkout.generateResultString(mFields[1]), Settings.mSdPath, "TotalFitness.txt");
									} catch (Exception e) {
										Tools.handleException(mContext, mHandler, e);
									}
								}
							});
							return;
						}
					}
					break;
				case PHASE_BETWEEN:
					// the break is over. reset to the first exercise of the
					// next set and start with its prepare phase.
					mCurrExercise = 0;
					// A new set restarts at the first exercise with its prepare phase.
					mCurrSet++;
					mCurrPhase = PHASE_PAUSE;
					m10sRead = false;
					m20sRead = false;
					mSwitchRead = false;
					mExtraRead = false;
					readText();
					break;
				}
				// Restarting the phase clock and zeroing dt makes this tick show the new phase at
				// its full length.
				mExerciseStartTime = System.currentTimeMillis();
				dt = 0;
			}

			int color = 0;
			int textColor;
			if (mCurrPhase == PHASE_PAUSE) {
				color = Color.GRAY;
			} else {
				color = Color.rgb(20, 90, 20);
			}
			// Progress and max are both in tenths of a second. The bar counts up during warm-up
			// and training and down during prepare and break.
			switch (mCurrPhase) {
			case PHASE_WARM_UP:
				mProgressBar.setProgress(dt / 100);
				mExerciseView.setText("Warm-up");
				color = Color.LTGRAY;
				textColor = Color.BLACK;
				break;
			case PHASE_TRAIN:
				// Recomputed every tick from the exercise's minutes, e.g. 0.5 gives 30000 ms.
				mPhaseDuration = (int) (mWorkout.fitExercises.get(mCurrExercise).duration * 60 * 1000);
				mProgressBar.setProgress(dt / 100);
				// Once the second name has been announced, it stays on screen.
				if (!mExtraRead) {
					mExerciseView.setText(mWorkout.fitExercises.get(mCurrExercise).names[0]);
				}
				mExercise2View.setText(mWorkout.fitExercises.size() > 1 ? "Exercise " + (mCurrExercise + 1) + "/" + mWorkout.fitExercises.size() : "");
				if (mWorkout.fitExercises.get(mCurrExercise).signals.contains("s")) {
					// Signal "s" speaks "Switch" once, about a second before 45% of the phase,
					// e.g. after 26000 ms of 60000.
					if (dt > mPhaseDuration * 45 / 100 - 1000 && !mSwitchRead) {
						readText("Switch");
						mSwitchRead = true;
					}
				}
				if (mWorkout.fitExercises.get(mCurrExercise).names.length > 1) {
					// A second name is announced just before halfway, e.g. after 29550 ms of
					// 60000.
					if (dt > mPhaseDuration / 2 - 450 && !mExtraRead) {
						readText(mWorkout.fitExercises.get(mCurrExercise).names[1]);
						mExerciseView.setText(mWorkout.fitExercises.get(mCurrExercise).names[1]);
						mExtraRead = true;
					}
				}
				if (mWorkout.fitExercises.get(mCurrExercise).signals.contains("1")) {
					// Signal "1" speaks once when under 11 s remain, only in phases of at least 15
					// s, e.g. after 19000 ms of 30000.
					if (mPhaseDuration - dt < 11000 && mPhaseDuration >= 15000 && !m10sRead) {
						readText("10 seconds");
						m10sRead = true;
					}
				}
				if (mWorkout.fitExercises.get(mCurrExercise).signals.contains("2")) {
					// Signal "2" works the same way with 21 s, so it needs a phase of at least 21
					// s.
					if (mPhaseDuration - dt < 21000 && mPhaseDuration >= 21000 && !m20sRead) {
						readText("20 seconds");
						m20sRead = true;
					}
				}
				color = Color.LTGRAY;
				textColor = Color.BLACK;
				break;
			case PHASE_PAUSE:
			case PHASE_BETWEEN:
				if (mCurrPhase == PHASE_PAUSE) {
					mPhaseDuration = (int) (mWorkout.fitExercises.get(mCurrExercise).pause * 60 * 1000);
					// Landscape shows "Prepare:" and the name on one line; portrait puts small
					// line breaks between them.
					mExerciseView.setText(Html.fromHtml("<small><small>Prepare:</small></small>" + (Tools.sIsLandscape ? " " : "<small><small><br><br></small></small>") + mWorkout.fitExercises.get(mCurrExercise).names[0]));
					mExercise2View.setText(mWorkout.fitExercises.size() > 1 ? "Exercise " + (mCurrExercise + 1) + "/" + mWorkout.fitExercises.size() : "");
				} else {
					mPhaseDuration = (int) (mWorkout.breakDuration * 60 * 1000);
					mExerciseView.setText("Break");
					mExercise2View.setText("");
					// During a break the index still points at the set's last exercise, so its
					// signals decide the 10-second warning. m10sRead was cleared when the break
					// began.
					if (mWorkout.fitExercises.get(mCurrExercise).signals.contains("1")) {
						if (mPhaseDuration - dt < 11000 && mPhaseDuration >= 15000 && !m10sRead) {
							readText("10 seconds");
							m10sRead = true;
						}
					}
				}
				mProgressBar.setProgress((mPhaseDuration - dt) / 100);
				color = mCurrPhase == PHASE_PAUSE ? Color.GRAY : Color.rgb(20, 90, 20);
				textColor = Color.LTGRAY;
				break;
			// Other phases only fix the text colour and keep the colour picked above.
			default:
				textColor = Color.LTGRAY;
				break;
			}
			mWorkoutView.setTextColor(textColor);
			mSetView.setTextColor(textColor);
			mExercise2View.setTextColor(textColor);

			mGeneralGroup.setBackgroundColor(color);
			mExerciseView.setTextColor(textColor);
			mExerciseView.setBackgroundColor(color);
			mTimeView.setTextColor(textColor);
			mTimeView.setBackgroundColor(color);

			mProgressBar.setMax(mPhaseDuration / 100);
			// Integer seconds left, e.g. 29999 ms shows "29 s".
			mTimeView.setText(String.valueOf((mPhaseDuration - dt) / 1000) + " s");

			mHandler.postDelayed(mDoWorkout, 100);
		}
	};

	private int mSoundIdx = 1;

	private Handler mHandler = new Handler();

	/**
	 * Builds a sine tone sample by sample: at 20000 Hz, 200 ms gives 4000 samples. k is the phase
	 * step in radians per sample, and the amplitude spans the full short range.
	 */
	private void playSound(float frequency, int duration) {
		int sampleRate = 20000;
		int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT);
		try {
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);
			int n = duration * sampleRate / 1000;
			short[] b = new short[n];
			for (int i = 0; i < n; i++) {
				double k = 2.0 * Math.PI / (sampleRate / frequency);
				b[i] = (short) (Math.sin(k * i) * Short.MAX_VALUE);
			}
			audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			audioTrack.play();
			// In stream mode the write blocks until the samples are queued, so the track is
			// stopped and released only after that.
			audioTrack.write(b, 0, b.length);
			audioTrack.stop();
			audioTrack.release();
		} catch (IllegalArgumentException e) {
			Tools.handleException(mContext, mHandler, e);
		} catch (IllegalStateException e) {
			Tools.handleException(mContext, mHandler, e);
		}
	}

	private void doSound(int sound) {
		// Each call creates its own player, which releases itself on completion. When create
		// returns null, nothing plays.
		MediaPlayer player = MediaPlayer.create(mContext, sound);
		if (player != null) {
			player.setOnCompletionListener(MediaPlayer::release);
			player.start();
		}
	}

	private TextToSpeech mTts = null;
	private boolean mIsTTSInit = false;

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && mTts != null) {
			mIsTTSInit = true;
			mTts.setOnUtteranceCompletedListener((OnUtteranceCompletedListener) mContext);
			// Starts the tick loop 500 ms after init. Removing first keeps it from doubling with
			// onResume.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHandler.removeCallbacks(mDoWorkout);
					if (mWorkout != null && mWorkout.fitExercises != null && mWorkout.fitExercises.size() > 0)
						mHandler.post(mDoWorkout);
				}
			}, 500);
		} else if (status == TextToSpeech.ERROR) {
			Alerts.longToast(this, "Sorry! Text To Speech failed...", Gravity.BOTTOM);
		}
	}

	private String mLastTextRead = "";
	private MediaPlayer mMP = null;

	private void readText() {
		// Adds "and " only right after "Stop" was spoken and not in beep mode, e.g. "and Prepare:
		// Squats".
		readText((mInBeepMode || !mLastTextRead.equals("Stop") ? "" : "and ") + "Prepare: " + mWorkout.fitExercises.get(mCurrExercise).names[0]);
	}

	private void readText(String text) {
		try {
			Locale locale = Locale.US;
			// US English is checked on every call. mLastTextRead changes only when the text is
			// actually handed to the engine.
			int result = mTts.isLanguageAvailable(locale);
			switch (result) {
			case TextToSpeech.LANG_AVAILABLE:
				// no break
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				// no break
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				mTts.setLanguage(locale);
				speakWords("speak", text);
				mLastTextRead = text;
				break;
			case TextToSpeech.LANG_MISSING_DATA:
				Alerts.shortToast(mContext, "Language Data Missing!");
				break;
			case TextToSpeech.LANG_NOT_SUPPORTED:
				Alerts.shortToast(mContext, "Language not supported!");
				break;
			}
		} catch (ActivityNotFoundException e) {
			Alerts.oneButton(mContext, R.string.note_no_tts_installed_please_do_in_play);
		} catch (Exception e) {
		}
	}

	private void speakWords(String string, String speech) {
		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, string);
		speech = Tools.makeReadingReplacements(mContext, speech, "English (En)", null);
		speech = speech.replace("{", "").replace("}", "");
		// QUEUE_ADD lines announcements up instead of cutting one off; the processed text doubles
		// as the utterance id.
		mTts.speak(speech, TextToSpeech.QUEUE_ADD, null, speech);
		// Unless a completion callback cancels it first, the check below runs 2.5 s later.
		mHandler.postDelayed(mUtteranceUncompleted, 2500);
	}

	private int mReasonUtteranceNonCompleted = 0;

	private Runnable mUtteranceUncompleted = new Runnable() {
		@Override
		public void run() {
			try {
				if (mTts == null) {
					onUtteranceCompleted("");
					mReasonUtteranceNonCompleted = 1;
					if (Tools.isVolkersDevice)
						Alerts.shortToast(mContext, "myTTS == null.");
				} else if (!mTts.isSpeaking()) {
					mTts.stop();
					onUtteranceCompleted("");
					mReasonUtteranceNonCompleted = 2;
				}
			} catch (Exception e) {
				Tools.handleException(mContext, mHandler, e);
			}
		}
	};

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		mHandler.removeCallbacks(mUtteranceUncompleted);
	}

	private void stopSoundAndTts() {
		if (mTts != null) {
			mTts.stop();
			onUtteranceCompleted("");
		} else if (mMP != null && mMP.isPlaying()) {
			mMP.stop();
			mMP.reset();
		}
	}

	/**
	 * Reads a list aloud by cycling each position through phase 0 (question), 1 (answer) and 2
	 * (flip sound). The position advances after phase 2. Completed utterances, finished players
	 * and the watchdog all call readNextText, so one call drives the whole chain.
	 */
	private class PlayTTSService extends Service implements OnInitListener, OnUtteranceCompletedListener, OnCompletionListener {
		private static final String TAG = "TTSService";
		public static final int WATCHDOG_DURATION = 10000;
		public static final int WATCHDOG_DURATION_BASE = 2000;
		public static final int WATCHDOG_DURATION_MULT = 100;
		public String[] questions = new String[] { "Frage 1", "Frage 2", "Frage 3" };
		public String[] answers = new String[] { "Antwort 1", "Antwort 2", "Antwort 3" };
		public String[] questionLanguages = new String[] { "De", "De", "De" };
		public String[] answerLanguages = new String[] { "De", "De", "De" };
		public String[] cardIdx = new String[] { "0", "1", "2" };
		public String[] questionSounds = new String[] { "", "", "" };
		public String[] answerSounds = new String[] { "", "", "" };
		public String[] scores = new String[] { "0", "0", "0" };
		public boolean sCancel = false;
		/**
		 * Starting at -1 and phase 2 makes the first readNextText move to position 0 and phase
		 * (2+1)%3 = 0.
		 */
		public int sCurrPos = 0, sReadingPhase = 2, sPause = 0, sFlipLoudness = 75;
		public boolean sSpeakInitialized = false, sWatchdogFired = false;
		public String sWatchdogString;
		public long sWatchdogTimePoint;

		private TextToSpeech mTts = null;
		private Locale mLastLocale;

		private Handler mHandler = new Handler();

		// Binder given to clients
		private final IBinder mBinder = new LocalBinder();

		@Override
		public IBinder onBind(Intent intent) {
			return mBinder;
		}

		public class LocalBinder extends Binder {
			PlayTTSService getService() {
				// Return this instance so clients can call public methods
				return PlayTTSService.this;
			}
		}

		@Override
		public void onCreate() {
			Log.v(TAG, "oncreate_service");
			sCancel = false;
			sCurrPos = -1;
			sReadingPhase = 2;
			super.onCreate();
		}

		@Override
		public void onDestroy() {
			stopMP();
			stopTts();
			super.onDestroy();
		}

		/**
		 * The first onStart leaves reading to onInit; later starts restart the list right away.
		 */
		private boolean mJustCreated = true;

		@Override
		public void onStart(Intent intent, int startId) {
			if (mTts == null) {
				sSpeakInitialized = false;
				mTts = new TextToSpeech(this, this);
			}
			sCancel = false;
			sCurrPos = -1;
			sReadingPhase = 2;
			if (!mJustCreated)
				readNextText();
			mJustCreated = false;
			Log.v(TAG, "onstart_service");
			super.onStart(intent, startId);
		}

		@Override
		public void onInit(int status) {
			Log.v(TAG, "oninit");
			if (status == TextToSpeech.SUCCESS) {
				mTts.setOnUtteranceCompletedListener(this);
				sSpeakInitialized = true;
				Locale locale = Locale.getDefault();
				mTts.setLanguage(locale);
				readNextText();

			} else {
				sCurrPos = questions.length;
				Log.v(TAG, "Could not initialize TextToSpeech.");
			}
		}

		private MediaPlayer mMP = null;

		private void stopMP() {
			if (mMP != null) {
				try {
					mMP.release();
					mMP = null;
				} catch (Exception e) {
					Tools.handleException(mContext, mHandler, e);
				}
			}
		}

		private void stopTts() {
			try {
				if (mTts != null)
					mTts.stop();
				if (mTts != null)
					mTts.shutdown();
				mTts = null;
			} catch (Exception e) {
				Tools.handleException(mContext, mHandler, e);
			}
		}

		private void readNextText() {
			// A pending watchdog means the last text finished in time, so its language is marked
			// readable and later texts in it get no watchdog.
			if (mWatchdog != null) {
				mHandler.removeCallbacks(mWatchdog);
				mWatchdog = null;
				if (sCurrPos >= 0) {
					if (sReadingPhase == 0) {
						mReadableLanguage.put(questionLanguages[sCurrPos], true);
					} else if (sReadingPhase == 1) {
						mReadableLanguage.put(answerLanguages[sCurrPos], true);
					}
				}
			}
			if (!sCancel) {
				// Blocking pause before the next item, e.g. sPause 5 waits 510 ms after a question
				// and 360 ms after an answer.
				if (sReadingPhase == 0) {
					SystemClock.sleep(10 + sPause * 100);
				} else if (sReadingPhase == 1) {
					SystemClock.sleep(10 + sPause * 70);
				}
			}
			int ticks = 0;
			// Waits at most 200 × 100 ms = 20 s while the static listen flag is set, then clears
			// it.
			while (_CardPlayPage.sPauseJustListen && ticks++ < 200) {
				SystemClock.sleep(100);
			}
			_CardPlayPage.sPauseJustListen = false;
			com.SeldeVo.MemorionV2.PlayTTSService.sThis.restartJustListen();
			if (sReadingPhase == 2)
				sCurrPos++;
			if (sCurrPos < questions.length && !sCancel && _ItemListPage.sLanguageLocale != null && questions != null) {
				int newReadingPhase = (++sReadingPhase) % 3;
				sReadingPhase = newReadingPhase;
				String sound = sReadingPhase == 0 ? questionSounds[sCurrPos] : answerSounds[sCurrPos];
				if (newReadingPhase == 2) {
					stopMP();
					mMP = Tools.playAssetOrReplacement(this, this, "flip-card.mp3", sFlipLoudness);
					// Without a flip sound the completion handler is called directly so the chain
					// keeps going.
					if (mMP == null)
						onCompletion(mMP);
				} else if (newReadingPhase == 0 && questionLanguages[sCurrPos].equals("sound") || sReadingPhase == 1 && answerLanguages[sCurrPos].equals("sound")) {
					stopMP();
					try {
						if (sound.startsWith("+/+"))
							sound = sound.substring(3);
						if (sound.length() > 0) {
							mMP = MediaPlayer.create(this, Uri.parse(sound));
							if (mMP == null) {
								Tools.logProg("play failure sound");
								AssetFileDescriptor afd = getAssets().openFd("failure.mp3");
								mMP = new MediaPlayer();
								mMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								mMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mMP.prepare();
							}
							mMP.setOnCompletionListener(this);
							mMP.start();
							throw (new Exception("Play Failure Sound"));
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								readNextText();
							}});
					} catch (Exception e) {
						Tools.handleException(mContext, mHandler, e, "sound: " + sound, false);
					}
				} else {
					try {
						String text = sReadingPhase == 0 ? questions[sCurrPos] : answers[sCurrPos];
						// Watchdog timeout grows with text length, e.g. 30 characters gives 5000
						// ms.
						int delay = 2000 + 100 * text.length();
						String lang = sReadingPhase == 0 ? questionLanguages[sCurrPos] : answerLanguages[sCurrPos];
						Locale locale = _ItemListPage.getLanguageLocale(lang);
						if (mTts != null) {
							// An unknown language code counts as missing data, so nothing is
							// spoken and only the watchdog moves on.
							int result = locale != null ? mTts.setLanguage(locale) : TextToSpeech.LANG_MISSING_DATA;

							if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
								Log.v(TAG, "Language is not available.");
							} else {
								HashMap<String, String> myHashAlarm = new HashMap<String, String>();
								myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
								text = Tools.makeReadingReplacements(null, text, "English (En)", null);
								text = text.replace("{", "(").replace("}", ")");
								// QUEUE_FLUSH cuts off anything still being read. Braces are shown
								// as parentheses before speaking.
								mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
							}
						} else {
							// Without an engine, the next step is retried after a second.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									readNextText();
								}}, 1000);
						}
						// Languages already confirmed readable skip the watchdog.
						if (mReadableLanguage.get(lang) == null) {
							mWatchdog = new Watchdog();
							mHandler.postDelayed(mWatchdog, delay);
						}
					} catch (Exception e) {
						if (mTts == null)
							Tools.logProg("mTts == null");
						if (_ItemListPage.sLanguageLocale == null)
							Tools.logProg("sLanguageLocale == null");
						if (questionLanguages == null)
							Tools.logProg("questionLanguages == null");
						Tools.handleException(mContext, mHandler, e);
						// On failure the position jumps to the end and the service shuts itself
						// down.
						sCurrPos = questionLanguages.length;
						stopTts();
						stopMP();
						stopSelf();
					}
				}
			} else {
				stopTts();
				stopMP();
				stopSelf();
			}
		}

		@Override
		public void onUtteranceCompleted(String utteranceId) {
			readNextText();
		}

		private HashMap<String, Boolean> mReadableLanguage = new HashMap<String, Boolean>(20);
		private Watchdog mWatchdog = null;

		/**
		 * Fires when a text was not finished in time: it records that language in sWatchdogString
		 * and sWatchdogFired, stops speech and moves on. mWatchdog is nulled first, so the
		 * language is not marked readable.
		 */
		private class Watchdog implements Runnable {

			@Override
			public void run() {
				if (sCurrPos < questionLanguages.length) {
					sWatchdogString = sReadingPhase == 0 ? questionLanguages[sCurrPos] : answerLanguages[sCurrPos];
					sWatchdogFired = true;
					mWatchdog = null;
					if (mTts != null)
						mTts.stop();
					readNextText();
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			readNextText();
		}
	}
}
