/*
 * Runs a timed workout circuit built from a card's text fields: onCreate parses a Circuit and its
 * steps, applies optional stream volumes, and starts mDoCircuit, a Handler tick every 100 ms that
 * walks each step through a pause phase and a training phase, with a break between sets. Each tick
 * updates the step text, colors, progress bar and countdown, and announces events with
 * ToneGenerator tones and text-to-speech. Circuit position lives in static fields, so it outlives
 * a recreated activity, and the static mAlive flag stops ticking after back is pressed. The tick
 * is also restarted 500 ms after the speech engine initializes and removed in onPause. Speech goes
 * through readText and speakWords, which arm a 1.5 s watchdog that an utterance-completed callback
 * clears.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

public class PTotalFitnessPage extends MemoActivity implements
    View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, 
    TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
    {
  
  private final String TAG = "TotalFitness";
  
  private ViewGroup mTitlebar;        // titlebar of activity
  private LinearLayout mPage;         // data-frame of activity
  private TextView mStepView;
  private TextView mTimeView;
  private ProgressBar mProgressBar;
  private TextView mSoundView;
  
  private boolean mEnableContextHelp = false;
  private int mComCode;
  private int mComStage;
  private DialogInterface.OnDismissListener mOnDismissListener;
  

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); 
    Tools.configOrientationChange(this); 
    setContentView(R.layout.total_fitness_page);
    // Keeps the display on for the whole workout so the countdown stays visible.
    getWindow().addFlags( 
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    
    mContext = this;
    mActivity = this;
    mOnDismissListener = this;
    
    // Index 0 holds the circuit header and index 1 the steps, one per line; a missing extra, short
    // array or bad number throws into the catch below, which shows the format help instead.
    String[] fields = getIntent().getStringArrayExtra("fields");
    try {
      mCircuit = new Circuit( fields[0] );
      String[] steps = fields[ 1 ].split( "\n" );
      for ( String stepString : steps )
        mCircuit.add( stepString );
    } catch (Exception e) {
      String msg = "TotalFitness settings are wrong.\n"+
        "\nYou discovered an 'Easter Egg'."+
        "\nThis is a little fitness app build into Memorion."+
        "\nThe settings or the workout are coded into the text fields of the card."+
        " Values are separated by semicolons."+
        "\nDifferent workouts are placed on separate cards."+
        "\n"+
        "\nField #1: Title; Sets; Dur"+
        "\n- title of work-out"+
        "\n-number of sets"+
        "\n-base duration of each exercise in minutes"+
        "\n"+
        "\nField #2: Title; Pause; Duration"+
        "\n- title of exercise"+
        "\n- pause (to prepare) in units of base duration"+
        "\n- duration of exercise in units of base duration"+
        "\n"+
        "\nField #3: Show sound: if not empty, loudness controls are shown"+
        "\n"+
        "\nField #4: Loudness Speech; Loudness Sounds:"+
        "\n- loudness on a scale 0..100"+
        "\n"+
        "\nI use this for my own workout, but I hope I can develop this into a full app.";
      Alerts.oneButton( mContext, msg );
    }
	// Hardware volume keys then adjust the alarm stream, which is the stream doSound's
	// ToneGenerator plays on.
	setVolumeControlStream(AudioManager.STREAM_ALARM);
    
    Tools.isLargeScreenWidth(mActivity);
    mPage = (LinearLayout) findViewById( R.id.page );
    mStepView = (TextView) findViewById( R.id.step_view );
    mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    mTimeView = (TextView) findViewById( R.id.time_view );
    mSoundView = (TextView) findViewById( R.id.sound_view );
    // Shows a full bar until the first tick sets the real maximum for the phase.
    mProgressBar.setMax(100);
    mProgressBar.setProgress(100);
    mStepView.setTextColor( Color.LTGRAY );
    mStepView.setBackgroundColor( Color.GRAY );
    mTimeView.setTextColor( Color.LTGRAY );
    mTimeView.setBackgroundColor( Color.GRAY );
    
    try {
      // An empty third field hides the loudness controls; the fourth field is read independently
      // of it.
      if ( fields[2].isEmpty() ) 
        findViewById( R.id.sound_group ).setVisibility( View.GONE );
      if ( !fields[3].isEmpty() ) {
        String[] sound = fields[3].split(";");
        if (mAudioManager == null)
          mAudioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);    	
        // Percent of each stream's maximum, e.g. speech 50 with a maximum index of 15 gives
        // 50*15/100 = 7.
        int j = Integer.parseInt( sound[0].trim() );
        int volume = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, j * volume / 100, 0);
        j = Integer.parseInt( sound[1].trim() );
        volume = mAudioManager.getStreamMaxVolume( AudioManager.STREAM_ALARM );
        mAudioManager.setStreamVolume( AudioManager.STREAM_ALARM, j * volume / 100, 0);
      }
    } catch (Exception e) {
      // Dropping the circuit keeps the tick from being started here and in onInit, since both
      // require a non-null circuit with steps.
      mCircuit = null;
      Alerts.shortToast(mContext, "wrong volume settings");
    }
      
    // On recreation the static position fields still hold the running workout, so nothing is reset
    // here; the tick resumes when onInit reposts it.
    if ( savedInstanceState != null ) 
      mHandler.removeCallbacks( mDoCircuit );
    else if ( mCircuit!=null && mCircuit.steps!=null && mCircuit.steps.size()>0 )  {
      // Clearing mIsRunning makes the first tick reset the step, set and timing fields.
      mIsRunning = false;
      mAlive = true;
      mHandler.post( mDoCircuit );
    }
    // Start-up beep: 1 kHz for 100 ms.
    playSound( 1000, 100 );
    // mContext is this activity, which implements OnInitListener; onInit fires once the engine is
    // ready.
    if (myTTS == null) myTTS = new TextToSpeech( mContext, (TextToSpeech.OnInitListener) mContext );

  } // onCreate
  

  @Override
  public void onStart() {
    super.onStart();
  }

  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
  
  
  @Override
  public void onPause() {
    super.onPause();
    // Stops ticking while paused; the static position is kept, and only onCreate or onInit post
    // the tick again.
    mHandler.removeCallbacks( mDoCircuit );
  }


  @Override
  protected void onDestroy() {
    // The watchdog is removed before shutdown so it cannot touch an engine that is already shut
    // down.
    mHandler.removeCallbacks( mUtteranceUncompleted );
    if ( myTTS != null ) {
      myTTS.shutdown();
      myTTS = null;
    }
    super.onDestroy();
  }


  @Override
  public void onBackPressed() {
    // Because mAlive is static, any tick still queued returns at once instead of reposting itself.
    mAlive = false;
    super.onBackPressed();
  }
  
  
 @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.title_image:
        onBackPressed();
        break;
    case R.id.sound_view:
        playSound( 1000, 100 );
        break;
    case R.id.up_button:
        // The tone index wraps within 1..99 in both directions, and each press plays the new tone
        // for 500 ms.
        mSoundIdx++;
        if ( mSoundIdx>99 ) mSoundIdx = 1;
        doSound( mSoundIdx );
    	break;
    case R.id.down_button:
        mSoundIdx--;
        if ( mSoundIdx<=0 ) mSoundIdx = 99;
        doSound( mSoundIdx );
    	break;
    } // switch
  } // onClick()
  
  
  @Override
  public boolean onLongClick(View v) {
    return false;
  }


  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return false;
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Tools.logProg( "TotalFitness.onActivityResult, rc: "+requestCode+"/"+resultCode );
    switch ( requestCode ) {
    // Only request code 207 reaches the superclass; other results are logged and dropped.
    case 207:
        super.onActivityResult(requestCode, resultCode, intent);
        break;
    } // switch rc...
  } // onActivityresult

  
  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // A null dialog records -1 as the button result in Alerts.
    if ( dialogInterface==null ) Alerts.sButtonResult = -1;
  }
  
  /**
   * Static, so the service handle fetched once is shared by later instances.
   */
  private static AudioManager mAudioManager;
  
  /**
   * Synthesizes a full-scale sine tone as 16-bit mono PCM and plays it through a streaming
   * AudioTrack, releasing the track in every case.
   */
  private void playSound( float frequency, int duration ) {
      final int mSampleRate = 20000;
      AudioTrack mAudioTrack = null;
      // e.g. 100 ms at 20000 Hz gives 100*20000/1000 = 2000 samples.
      int mNumSamples = duration * mSampleRate / 1000;
      int mMinBufferSize = AudioTrack.getMinBufferSize(mSampleRate,
              AudioFormat.CHANNEL_OUT_MONO,
              AudioFormat.ENCODING_PCM_16BIT);

      try {
          mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                  mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                  mMinBufferSize, AudioTrack.MODE_STREAM);

          short mBuffer[] = new short[ mNumSamples ];
          // Phase step per sample: 1000 Hz at 20000 samples per second gives 20 samples per cycle,
          // so the step is 2π/20.
          double innerSize = 2.0D * Math.PI / (mSampleRate / frequency);
          for( int idx=0; idx<mBuffer.length; idx++ )
            mBuffer[ idx ] = (short)(32767D * Math.sin( (double)idx * innerSize ));

          mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
          mAudioTrack.play();
          // In stream mode write blocks until the samples are queued, so stop runs only after the
          // whole buffer has been handed over.
          mAudioTrack.write(mBuffer, 0, mBuffer.length);
          mAudioTrack.stop();
      } catch (IllegalArgumentException e) {
          Tools.handleException(e);
      } catch (IllegalStateException e) {
          Tools.handleException(e);
      } finally {
          if (mAudioTrack != null) mAudioTrack.release();
      }
  } // playSound()
  
  
  /**
   * Plays ToneGenerator tone type sound at full volume for 500 ms and shows mSoundIdx in the sound
   * view.
   */
  private void doSound( int sound ) {
      mSoundView.setText( String.valueOf( mSoundIdx ) );
      int beepTime = 500;
      ToneGenerator tones = null;
      try {
          tones = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
          tones.startTone( sound );
      } catch (Exception e) {
          Alerts.shortToast( mContext, "No Sound:"+sound );
      } finally {
          try {
              // The sleep runs on the calling thread, here the UI thread, so the tick and the UI
              // wait 500 ms while the tone sounds.
              Thread.sleep( beepTime);
          } catch (InterruptedException e) {}
          if (tones != null) {
              tones.stopTone();
              tones.release();
          }
      }
  } // doSound()
  
  
  
  /**
   * Static workout position: the current step, set and phase, and the start times of the step and
   * of the whole circuit in epoch milliseconds.
   */
  static long mStepStartTime;
  static long mCircuitStart;
  static int mCurrStep;
  static int mCurrSet;
  static int mCurrPhase;
  /**
   * Phases in order: PAUSE prepares for a step, TRAIN runs it, BETWEEN is the break after the last
   * step of a set.
   */
  final static int PHASE_PAUSE = 0;
  final static int PHASE_TRAIN = 1;
  final static int PHASE_BETWEEN = 2;
  /**
   * Length of the current phase in ms; -1 at start so the very first tick counts as a phase end.
   */
  static int mPhaseDuration;
  static boolean mIsRunning;
  /**
   * One-shot flags so each spoken cue plays only once per phase.
   */
  static boolean m10sRead;
  static boolean m20sRead;
  static boolean mSwitchRead;
  private static boolean mAlive = true;
  
  private Circuit mCircuit;
  
  private Handler mHandler = new Handler();
  /**
   * A tick compares elapsed time with the phase length, advances the phase on overrun, then
   * redraws and reposts itself after 100 ms.
   */
  private Runnable mDoCircuit = new Runnable () {
    public void run() {
      if ( !mAlive ) return;
      int currTime;
      
      if ( mIsRunning == false) {
        mIsRunning = true;
        mCurrStep = -1;
        mCurrSet = 0;
        // Trace of the first tick: step -1 in TRAIN with duration -1 makes 0 > -1 true; TRAIN sees
        // more steps, moves to step 0 and enters PAUSE, and no ack tone plays because the step was
        // negative.
        mCurrPhase = PHASE_TRAIN;  // start with pause
        mPhaseDuration = -1;
        mCircuitStart = mStepStartTime = System.currentTimeMillis();
      }
      currTime = (int) (System.currentTimeMillis() - mStepStartTime);

      // mPhaseDuration still holds the value computed on the previous tick for the phase that is
      // now ending.
      if (currTime > mPhaseDuration) {
        switch ( mCurrPhase ) {
        case PHASE_PAUSE:
            mCurrPhase = PHASE_TRAIN; 
            doSound( ToneGenerator.TONE_PROP_BEEP );
            break;
          
        case PHASE_TRAIN: 
            if (mCurrStep >= 0) doSound( ToneGenerator.TONE_PROP_ACK );
            // With 5 steps and 3 sets, the workout ends after TRAIN of step 4 in set 2, both
            // counted from zero.
            if (mCurrStep >= mCircuit.steps.size()-1) {
              if (mCurrSet >= mCircuit.sets-1) {
                mIsRunning = false;
                String msg = "Exercise finished in " +
                    (int) ((System.currentTimeMillis() - mCircuitStart) / 1000) + " seconds";
                // Dismissing the result dialog closes the activity.
                Alerts.oneButton( mContext, new DialogInterface.OnDismissListener() {
                  public void onDismiss(DialogInterface dialog) {
                    finish();
                }  }, msg,  R.string.ok_button);
                readText( msg );
                // Returns without reposting, so ticking stops here.
                return;
              }  else { // start between
                // Only the 10-second cue is checked in BETWEEN, so only its flag is reset.
                m10sRead = false;
                mCurrPhase = PHASE_BETWEEN; 
                readText( "Break" );
              }
            } else { // still more steps
              mCurrPhase = PHASE_PAUSE; 
              mCurrStep++;
              m10sRead = false;
              m20sRead = false;
              mSwitchRead = false;
              readText();
            }
            break;
            
        case PHASE_BETWEEN: 
            // A new set starts again at step 0 with its pause.
            mCurrStep = 0;
            mCurrSet++;
            mCurrPhase = PHASE_PAUSE; 
            readText();
            break;
        } // switch ...
        // Every phase change restarts the phase clock, and currTime is zeroed for the redraw
        // below.
        mStepStartTime = System.currentTimeMillis();
        currTime = 0;
      } // if endofPhase
      
      switch ( mCurrPhase ) {
      case PHASE_PAUSE: 
      case PHASE_BETWEEN: 
          // PAUSE and BETWEEN share the countdown display and differ only in length, text and
          // background color.
          if (mCurrPhase == PHASE_PAUSE) {
            // e.g. relPause 0.2 and durPerStep 0.5 minutes give 0.2*0.5*60000 = 6000 ms.
            mPhaseDuration = (int)  (  mCircuit.steps.get( mCurrStep ).relPause * mCircuit.durPerStep * 60F * 1000F );
            mStepView.setText("Prepare:"+(Tools.sIsLandscape? " ":"\n\n")+mCircuit.steps.get( mCurrStep ).title);
          } else {
            mPhaseDuration = (int)  ( mCircuit.betweenSets * 60F * 1000F );
            mStepView.setText("Break");
            // During BETWEEN mCurrStep still points at the last step, so that step's signals
            // decide the break's cue.
            if (mCircuit.steps.get( mCurrStep ).signals.contains( "1" )) {
              // Speaks once fewer than 11 s remain, and only in phases of at least 15 s; in a 30 s
              // phase it fires once currTime passes 19000.
              if (mPhaseDuration-currTime < 10*1000+1000 && mPhaseDuration >= (5+10)*1000)
                if ( !m10sRead ) {
                  readText( "10 seconds" );
                  m10sRead = true;
                }
            } // if "1"            
          } // between          
          // Pause-type phases count down: the bar shrinks from full as time passes.
          mProgressBar.setProgress( (mPhaseDuration - currTime)/100 );

          int bkgd = mCurrPhase == PHASE_PAUSE ? Color.GRAY : Color.rgb( 20,90,20 ); 
          mStepView.setTextColor( Color.LTGRAY );
          mStepView.setBackgroundColor( bkgd );
          mTimeView.setTextColor( Color.LTGRAY );
          mTimeView.setBackgroundColor( bkgd );
         break;
        
       case PHASE_TRAIN: 
         // e.g. relDur 1 and durPerStep 0.5 minutes give 30000 ms of training.
         mPhaseDuration = (int) (  mCircuit.steps.get( mCurrStep ).relDur * mCircuit.durPerStep * 60F * 1000F );
         // Training counts up: the bar fills with elapsed time.
         mProgressBar.setProgress( currTime/100 );

         mStepView.setText( mCircuit.steps.get( mCurrStep ).title );
         mStepView.setTextColor( Color.BLACK );
         mStepView.setBackgroundColor( Color.LTGRAY );
         mTimeView.setTextColor( Color.BLACK );
         mTimeView.setBackgroundColor( Color.LTGRAY );
         if (mCircuit.steps.get( mCurrStep ).signals.contains( "s" )) {
           // Speaks just before half time, e.g. after 29 s of a 60 s exercise.
           if (currTime > mPhaseDuration/2 - 1000) {
             if ( !mSwitchRead ) {
               readText( "Switch" );
               mSwitchRead = true;
             } 
           } 
         } // if "s"            
         if (mCircuit.steps.get( mCurrStep ).signals.contains( "1" )) {
           if (mPhaseDuration-currTime < 10*1000+1000 && mPhaseDuration >= (5+10)*1000)
             if ( !m10sRead ) {
               readText( "10 seconds" );
               m10sRead = true;
             }
         } // if "1"            
         if (mCircuit.steps.get( mCurrStep ).signals.contains( "2" )) {
           // Speaks once fewer than 21 s remain, and only in phases of at least 21 s.
           if (mPhaseDuration-currTime < 20*1000+1000 && mPhaseDuration >= 20*1000+1000)
             if ( !m20sRead ) {
               readText( "20 seconds" );
               m20sRead = true;
             }
         } // if "2"         
      } // switch ..
      // Bar units are 100 ms, matching the progress values set above, e.g. 6000 ms gives a maximum
      // of 60.
      mProgressBar.setMax(mPhaseDuration/100);
      // Whole seconds remaining, truncated by integer division.
      mTimeView.setText(String.valueOf( (mPhaseDuration - currTime)/1000 )+" s");
      // The tick reschedules itself; removing mDoCircuit or clearing mAlive ends the loop.
      mHandler.postDelayed( mDoCircuit, 100);
    }
  };
  
  
  /**
   * Current tone index for the up and down buttons, kept within 1..99.
   */
  private int mSoundIdx = 1;

  private MediaPlayer mMP = null;
  private TextToSpeech myTTS = null;
  /**
   * Records why the watchdog ended an utterance: 1 when no engine existed, 2 when it had stopped
   * speaking.
   */
  private int mReasonUtteranceNonCompleted = 0;
  @Override
  public void onInit(int status) {
    // A successful init registers the completion callback and, after 500 ms, restarts the tick;
    // removing the tick first keeps two loops from running at once.
    if (status == TextToSpeech.SUCCESS && myTTS != null) {
        myTTS.setOnUtteranceCompletedListener( (TextToSpeech.OnUtteranceCompletedListener) mContext );
        mHandler.postDelayed( new Runnable() {
          public void run() {
            mHandler.removeCallbacks( mDoCircuit );
            if ( mCircuit!=null && mCircuit.steps!=null && mCircuit.steps.size()>0 )  
              mHandler.post( mDoCircuit );
          }
        }, 500 );
    } else if (status == TextToSpeech.ERROR) 
        Alerts.longToast( this, "Sorry! Text To Speech failed...", Gravity.BOTTOM );
  } // onInit()

  /**
   * Announces the current step as "Prepare: <title>"; mCurrStep must already be valid.
   */
  private void readText() {
      readText( "Prepare: " + mCircuit.steps.get( mCurrStep ).title );
  }
  
  /**
   * Speaks text in US English when the engine reports that language available, and shows a toast
   * otherwise; other exceptions are dropped so the tick goes on.
   */
  private void readText( String text ) {
      try {
          Locale loc = Locale.US;
          switch (myTTS.isLanguageAvailable( loc )) {
          case TextToSpeech.LANG_AVAILABLE:        
          case TextToSpeech.LANG_COUNTRY_AVAILABLE: 
          case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE: 
              myTTS.setLanguage( loc );
              speakWords( "speak", text );
              break;
          case TextToSpeech.LANG_MISSING_DATA:
              Alerts.shortToast( mContext, "Language Data Missing!" );
              break;
          case TextToSpeech.LANG_NOT_SUPPORTED:
              Alerts.shortToast( mContext, "Language not supported!" );
              break;
          } // switch...
      } catch (android.content.ActivityNotFoundException e) {
          Alerts.oneButton( mContext, "No Text-To-Speech engine installed, please install one from Google Play." );
      } catch (Exception e) {
      }
  }
  
  
  private void speakWords( String utteranceId, String speech ) {

      HashMap<String, String> params = new HashMap<String, String>();
      params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId );
      // Joins "l' " with the following word before the shared reading replacements, then strips
      // braces from the result.
      speech = speech.replace("l' ", "l'");
      speech = Tools.makeReadingReplacements( mContext, speech )
          .replace("{", "").replace("}", "");
      // QUEUE_FLUSH cuts off any speech still playing, so a newer cue replaces an older one.
      myTTS.speak( speech, TextToSpeech.QUEUE_FLUSH, params );
      // Arms the watchdog; onUtteranceCompleted cancels it.
      mHandler.postDelayed( mUtteranceUncompleted, 1500);
  }
  
  /**
   * Watchdog run 1.5 s after each speak call: if the engine is gone or silent, it stops speech and
   * completes the utterance itself.
   */
  private Runnable mUtteranceUncompleted = new Runnable() {
    public void run() {
      try {
        if ( myTTS == null ) {
          onUtteranceCompleted( "" );
          mReasonUtteranceNonCompleted = 1;
          if (Tools.isVolkersDevice)
              Alerts.shortToast(mContext, "myTTS == null.");
        } else if (!myTTS.isSpeaking()) {
          myTTS.stop();
          onUtteranceCompleted( "" );
          mReasonUtteranceNonCompleted = 2;
        }
      } catch (Exception e) {
        Tools.handleException( mContext, e);
      }
    }
  };

  @Override
  public void onUtteranceCompleted( String param ) {
    // Cancels a pending watchdog so it cannot act on a finished utterance.
    mHandler.removeCallbacks( mUtteranceUncompleted );
  } // onUtteranceCompleted ...
  
  
  /**
   * Stops speech if an engine exists; otherwise stops and resets the media player if it is
   * playing.
   */
  private void stopSoundAndTts() {
    if ( myTTS != null ) {
        myTTS.stop();
        onUtteranceCompleted("");
    } else if ( mMP != null && mMP.isPlaying() ) {
        mMP.stop();
        mMP.reset();
    }
  }

  
}
