/*
 * Foreground service that reads a list of flashcards aloud. Each card goes through three phases:
 * the question, then the answer, then a flip sound. Each phase is spoken with TextToSpeech or
 * played from a file with MediaPlayer. All progress lives in static fields shared with the card
 * pages, which fill the parallel arrays and set the pause flag. readNextText starts each output
 * and raises sActiveOutputs. The TTS and MediaPlayer completion callbacks lower the count and call
 * readNextText again once it reaches zero. A Watchdog stops speech in an untested language that
 * does not finish in time.
 */
package com.SeldeVo.MemorionV2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class PlayTTSService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, MediaPlayer.OnCompletionListener
{
	/**
	 * Set by the Watchdog to the language whose speech did not complete before its timeout.
	 */
	public static String sWatchdogString;
	public static long sWatchdogTimePoint;
	public static PlayTTSService sThis;

	public final static String ACTION_JUST_LISTEN_PAUSE = "justListenPause";
	public final static String ACTION_JUST_LISTEN_PLAY = "justListenPlay";

	public static final int WATCHDOG_DURATION = 10000;
	public final static int WATCHDOG_DURATION_BASE = 2000;
	public final static int WATCHDOG_DURATION_MULT = 100;

	/**
	 * Parallel per-card arrays, all indexed by sCurrPos, so they must have the same length; the
	 * three entries here are only initial contents until other code assigns real ones.
	 */
	public static String[] questions = new String[]   { "Frage 1", "Frage 2", "Frage 3" };
	public static String[] answers =                  { "Antwort 1", "Antwort 2", "Antwort 3" };
	public static String[] questionLanguages =        { "De", "De", "De" };
	public static String[] answerLanguages =          { "De", "De", "De" };
	public static String[] cardIdx =                  { "0", "1", "2" };
	public static String[] questionSounds =           { "", "", "" };
	public static String[] answerSounds =             { "", "", "" };
	public static String[] scores =                   { "0", "0", "0" };
    public static String[] fieldStyles =              { "", "", "" };
	public static CardNode[] nodes =                  { null, null, null };
	/**
	 * First index is the card position, second is 0 for the question and 1 for the answer; true
	 * means a recorded file may exist for that side.
	 */
	public static boolean[][] mp3Available =          new boolean[3][2];

	public static boolean sCancel = false;
	public static int sCurrPos = 0;
	public static int sReadingPhase = 2; // 012, reading: mod 3:0-question, 1-answer, 2-flip sound
	public static int sPause = 0;
	public static int sFlipLoudness = 75;
	public static int sActiveOutputs = 0; // number of active output devices (TTS, MediaPlayer)

	public static boolean sSpeakInitialized = false;
	public static boolean sWatchdogFired = false;

	private static boolean mIsRestart = false;

	private static final String CHANNEL_ID = "JustListen";
    private static final String TAG = "TTSService";
    /**
     * Languages whose speech completed before the watchdog fired; being static, it outlives a
     * single service instance, so later reads in these languages get no watchdog.
     */
    private static HashMap<String, Boolean> mReadableLanguage = new HashMap<>(20);

	private TextToSpeech mTts = null;
    private final IBinder mBinder = new LocalBinder();
    private boolean mJustCreated = true;
	private MediaPlayer mMP = null;
	private Locale mLastLocale;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * every posted readNextText runs on that thread.
	 */
	private Handler mHandler = new Handler();

	private Watchdog mWatchdog = null;

	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String input = intent.getStringExtra("inputExtra");

		createNotificationChannel();
		// The action buttons are told apart by their actions, so the two broadcasts with request
		// code 0 still yield separate PendingIntents.
		Intent notificationIntent = new Intent(this, _CardPlayPage.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_MUTABLE);

		Bundle b = new Bundle();
		b.putString("reason", "justListen");

		Intent pauseIntent = new Intent(this, PlayTTSBroadcastReceiver.class);
		pauseIntent.setAction(ACTION_JUST_LISTEN_PAUSE);
		PendingIntent pauseButtonIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_MUTABLE);

		Intent playIntent = new Intent(this, PlayTTSBroadcastReceiver.class);
		playIntent.setAction(ACTION_JUST_LISTEN_PLAY);
		PendingIntent playButtonIntent = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_MUTABLE);

		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle("Memorion: JustListen")
				.setContentText(input)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentIntent(pendingIntent)
				.addExtras(b)
				.addAction(R.drawable.ic_button_listen_pause, "Pause", pauseButtonIntent)
				.addAction(R.drawable.ic_button_listen_play, "Resume", playButtonIntent)
				.build();
		startForeground(1, notification);


		// On the first start, reading begins from onInit once the engine is ready; later start
		// commands restart from the first card at once, because mJustCreated is then false.
		if (mTts == null)
		{
            sSpeakInitialized = false;
			mTts = new TextToSpeech(this, this);
		}

        sCancel = false;
        // With sCurrPos at -1 and phase 2, the next readNextText increments the position to 0 and
        // moves to phase 0, so reading begins with the question of the first card.
        sCurrPos = -1;
        sReadingPhase = 2;
		if (!mJustCreated)
			readNextText();
		mJustCreated = false;

		Log.v(TAG, "onstart_service");
		return START_NOT_STICKY;
	}

	private void createNotificationChannel()
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = "Foreground Service Channel";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}


	@Override
	public void onCreate()
	{
		Log.v(TAG, "oncreate_service");

		sCancel = false;
		sCurrPos = -1;
		sReadingPhase = 2;
		// Outputs of an earlier service ended with it, uncompleted.
		sActiveOutputs = 0;
		sThis = this;

		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		stopMP();
		stopTts();

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Same reset as onStartCommand, but here a failure to build the TTS engine is caught and
		// reported instead of propagating.
		if (mTts == null)
		{
            sSpeakInitialized = false;
            try {
				mTts = new TextToSpeech(this, this);
			}
			catch(Exception ex)
			{
				Tools.handleException(ex);
			}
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
	public void onInit(int status)
	{
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		Log.v(TAG, "oninit");
		if (status == TextToSpeech.SUCCESS && mTts != null)
		{
			// Completion callbacks drive the reading loop, so the listener is registered before
			// the first readNextText.
			mTts.setOnUtteranceCompletedListener(PlayTTSService.this);
            sSpeakInitialized = true;
			mTts.setLanguage(Locale.getDefault());
			readNextText();
		}
		else
		{
			// Pushing the position past the end makes any later readNextText take its shutdown
			// branch instead of speaking.
			sCurrPos = questions.length;
			Log.v(TAG, "Could not initialize TextToSpeech.");
		}
	}

	private void stopMP()
	{
		if (mMP != null)
			try
			{
				mMP.release();
				mMP = null;
			}
			catch (Exception ex)
			{
				Tools.handleException(ex);
			}
	}

	private void stopTts()
	{
		try
		{
			if (mTts != null)
				mTts.stop();
			if (mTts != null)
				mTts.shutdown();
			mTts = null;
		}
		catch (Exception ex)
		{
			Tools.handleException(ex);
		}
	}

	/**
	 * mIsRestart makes the next readNextText skip the watchdog bookkeeping, the pause delay and
	 * the sPauseJustListen check, so a paused session resumes with the next phase.
	 */
	public void restartJustListen()
	{
		mIsRestart = true;
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				readNextText();
			}
		});
	}

	private void readNextText()
	{
		int use2;

		// sReadingPhase still holds the phase that just finished at this point; it is advanced
		// further below.
		if (!mIsRestart)
		{
            // A pending watchdog here means the output finished before its timeout, so the
            // language counts as readable; a fired watchdog has already set mWatchdog to null.
            if (mWatchdog != null)
            {
                mHandler.removeCallbacks(mWatchdog);
                mWatchdog = null;

                // language worked, well at least the speak() call, so remember this
				if (sCurrPos >= 0)
				{
					if (sReadingPhase == 0)
						mReadableLanguage.put(questionLanguages[sCurrPos], true);
					else if (sReadingPhase == 1)
						mReadableLanguage.put(answerLanguages[sCurrPos], true);
				}
			}

		    if (!sCancel)
		    {
		        if (sReadingPhase == 0)
		            SystemClock.sleep(10 + 100*sPause);
		        else if (sReadingPhase == 1)
                    SystemClock.sleep( 10 + 70*sPause);
            }

            if (_CardPlayPage.sPauseJustListen)
				return;
		}
		mIsRestart = false;

		if (sReadingPhase == 2)
			sCurrPos++;

		// Reading stops once every card is done or sCancel is set; the else branch then releases
		// both players.
		if (sCurrPos < questions.length && !sCancel && _ItemListPage.sLanguageLocale != null && questions != null)
		{
			// The phase cycles 0, 1, 2: from phase 2 the position has just been incremented and
			// the question follows; after the answer comes the flip sound.
			sReadingPhase = (sReadingPhase + 1) % 3;
			String lang = "";
			String texten = "";
			String s;

			if (sReadingPhase == 0)
				s = questionSounds[sCurrPos];
			else
				s = answerSounds[sCurrPos];

			if (sReadingPhase == 2) // alternate reading from Question and Answer, preceded by play of flip sound
			{
				stopMP();
				mMP = Tools.playAssetOrReplacement(this, this, "flip-card.mp3", sFlipLoudness);
                sActiveOutputs++;
				// If the flip sound could not be started, onCompletion is called directly to undo
				// the increment above and move on.
				if (mMP == null)
                    onCompletion(mMP);
			}
			else if (sReadingPhase == 0 && questionLanguages[sCurrPos].equals("sound") ||
					 sReadingPhase == 1 && answerLanguages[sCurrPos].equals("sound"))
			{
				stopMP();
				try
				{
					// The "+/+" prefix is removed before the value is used as a file path or URI.
					if (s.startsWith("+/+"))
						s = s.substring(3);
					// An empty sound skips this phase; posting instead of calling directly lets
					// the current call return first.
					if (s.length() > 0)
						playFile(s);
					else
						mHandler.post(new Runnable()        // flip to next on this thread
					    {
						    @Override
						    public void run()
						    {
						        readNextText();
						    }
					    });
				}
				catch (Exception ex)
				{
					Tools.handleException(ex, "sound: " + s, false);
				}
			}
			else
   			{
				try
				{
                    if (sReadingPhase == 0)
                    {
                        texten = questions[sCurrPos];
						lang = questionLanguages[sCurrPos];
                    }
                    else
                    {
                        texten = answers[sCurrPos];
						lang = answerLanguages[sCurrPos];
                    }
					// some scripts take longer to speak per character than latin text
					int factor = 1;
					if (lang.startsWith("Chinese"))
						factor = 4;
					else if (lang.startsWith("Hindi"))
						factor = 2;
                    int tLen = WATCHDOG_DURATION_BASE + texten.length() * WATCHDOG_DURATION_MULT * factor;
                    Locale language = _ItemListPage.getLanguageLocale(lang);
                    if (mTts != null)
                    {
						int result = -1;
						use2 = 0;
                        if (language != null)
                        {
                            result = mTts.setLanguage(language);
                            // When a recorded file exists for this text, it is played instead of
                            // synthesized, and result is set to 0 so the language check below
                            // passes even if setLanguage failed.
                            if (sReadingPhase == 0 && mp3Available[sCurrPos][0] || sReadingPhase == 1 && mp3Available[sCurrPos][1]) {
                                s = Tools.getTTSFilePath(lang, Constants.FIND_CURLY.matcher(texten).replaceAll(""), "");
                                File file = new File(s);
                                if (file.exists()) {
                                    use2 = 1;
                                    result = 0;
                                }
                            }
                        }
                    	if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED)
                    	{
                        	HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                    	    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, texten);

							// The text is transformed for reading; curly braces are then turned
							// into parentheses.
							String textens = Tools.makeReadingReplacements(null, texten, lang, nodes[sCurrPos]);
							textens = textens.replace("{", "(");
							textens = textens.replace("}", ")");

							if (use2 != 0)
								playFile(s);
							else
                    	    {
                    		    // The processed text doubles as the utterance id; QUEUE_FLUSH
                    		    // drops anything still queued.
                    		    mTts.speak(textens, TextToSpeech.QUEUE_FLUSH, null, textens);
                                sActiveOutputs++;
                    	    }
                    	}
                    	else
						{
                        	Log.v("TTSService", "Language is not available.");
                        	// An unsupported language is skipped by posting the next phase, so no
                        	// output is counted for it.
                        	mHandler.post(() -> readNextText());
                    	}
                    }
                    else
                    {
                        // Without an engine the same phase is retried one second later, since the
                        // phase has already advanced, and the retry therefore continues from the
                        // following phase.
                        mHandler.postDelayed(new Runnable()
	                    {
		                    @Override
		                    public void run()
		                    {
			                    readNextText();
			                }
                    	}, 1000);
                    }
					// Languages not yet proven readable get a watchdog, so a silent engine cannot
					// stall the loop.
					if (mReadableLanguage.get(lang) == null)
					{
						mWatchdog = new Watchdog();
						mHandler.postDelayed(mWatchdog, tLen);
					}
				}
			    catch(Exception ex)
			    {
			    	if (mTts == null)
						Tools.logProg("mTts == null");
			    	if (_ItemListPage.sLanguageLocale == null)
						Tools.logProg("sLanguageLocale == null");
			    	if (questionLanguages == null)
						Tools.logProg("questionLanguages == null");
					Tools.logProg("lang: " + lang);
					Log.w("language", lang);
					Tools.handleException(ex);

			        // Any failure while starting text output ends the whole session: the position
			        // is moved past the end, both outputs are released and the service stops
			        // itself.
			        sCurrPos = questionLanguages.length;
					stopTts();
					stopMP();
					stopSelf();
			    }
		    }
		}
		else
		{
			stopTts();
			stopMP();
		}
	}

    private void playFile(String s) throws Exception
	{
		int use2 = 0;

		stopMP();
		// MediaPlayer.create returns null when the URI cannot be opened and prepared.
		mMP = MediaPlayer.create(this, Uri.parse(s));

        if (mMP == null) // could not create a player, fall back to the failure sound
        {
            Tools.logProg("play failure sound");
            // The fallback plays failure.mp3 from the assets so the user hears that playback
            // failed; use2 marks this case for the checks below.
            AssetFileDescriptor afd = getAssets().openFd("failure.mp3");
            mMP = new MediaPlayer();
            mMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMP.prepare();
            use2 += 1;
        }
		mMP.setOnCompletionListener(PlayTTSService.this);
		mMP.start();

        // On fallback, diagnostics about the card and its audio mapping are logged. The method
        // then throws, so the caller's catch block decides what follows, and the failure sound is
        // never counted in sActiveOutputs.
        if ((use2 & 1) != 0)
        {
            if (!Tools.isAudio(s))
            {
                String sCopy = s;
                mHandler.post(() -> Alerts.longToast(sThis, "Not a sound file:\n" + sCopy + "\n\nPlease send developer the stack, I want to fix it."));
            }

            try
            {
                String cardIdx;
                // The card is reloaded from the database by its stored index only to log its
                // fields and audio remap; errors here are reported and do not prevent the throw.
                cardIdx = PlayTTSService.cardIdx[sCurrPos];
                Card card = new Card("");
                card.readCard(_ItemListPage.sDatabase, Integer.parseInt(cardIdx));
                Tools.logProg("fields: " + Tools.concatStrings(card.fields, " >>  ").replace("\n", "|"));
                CardNode cardNode = _ItemListPage.sTopNode.getNode(card.itemPathElems);
                if (cardNode != null && cardNode.getAudioMap() != null) {
                    int[] audioMap = cardNode.getAudioMap();
                    Tools.logProg("audioRemap: " + Tools.concatIntsToString(audioMap, " | "));
                }
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
            throw new Exception("Play Failure Sound");
        }
        else
            sActiveOutputs++;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId)
	{
		// The callback body is posted so the counter update and readNextText run on the handler's
		// thread, like every other call to readNextText.
		mHandler.post(() -> {
			// Reading advances only when the count reaches zero; "<= 0" also continues if the
			// count has fallen below zero.
			if (--sActiveOutputs <= 0)
				readNextText();
		});
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Called by MediaPlayer when a file ends, and directly by readNextText when the flip sound
		// could not start; both paths share the counter with TTS completions.
		if (--sActiveOutputs <= 0)
			readNextText();
	}

    private class Watchdog implements Runnable
    {
        @Override
        public void run()
        {
            // The position check skips firing when reading has not started or has already ended.
            if (sCurrPos >= 0 && sCurrPos < questionLanguages.length)
            {
                sWatchdogString = sReadingPhase == 0 ? questionLanguages[sCurrPos] : answerLanguages[sCurrPos];
                sWatchdogFired = true;
                mWatchdog = null;
                // Setting the count to 1 means that the next completion callback lowers it to zero
                // and advances reading; clearing mWatchdog keeps the language out of
                // mReadableLanguage.
                sActiveOutputs = 1;
                if (mTts != null)
                    mTts.stop();
            }
        }
    }

    /**
     * Clients that bind to the service get this binder and call getService to reach the running
     * instance directly.
     */
    public class LocalBinder extends Binder
	{
        PlayTTSService getService() {
            // Return this instance so clients can call public methods
            return PlayTTSService.this;
        }
    }
}
