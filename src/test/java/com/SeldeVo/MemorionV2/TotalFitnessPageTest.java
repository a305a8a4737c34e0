package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The workout timer, started from a fitness card as the card page starts it. */
@RunWith(RobolectricTestRunner.class)
public class TotalFitnessPageTest {
    _CardEditPage card;

    /** Opens the card of the workout from the launcher and taps Fitness on the card page's text blocks bar. */
    _TotalFitnessPage start(String workout, String exercises) {
        card = new CardEditClozeTest().openCard(workout, exercises);
        CardEditPageTest.tap(card, R.id.text_blocks_button);
        CardEditPageTest.tap(card, R.id.start_fitness_button);
        return TMEditPageTest.next(card, _TotalFitnessPage.class);
    }

    /** The timer reads the wall clock: lets real time pass along with the main looper. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String text(AlertDialog dialog) {
        return StartTest.screen(dialog.getWindow().getDecorView(), "");
    }

    @Test
    public void aWorkoutOfOneExerciseRunsToItsEndAndIsLogged() throws InterruptedException {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // One set, durations in seconds, no warm-up or break; 1 s to prepare, 2 s of push ups.
        _TotalFitnessPage page = start("Morning;1;1s;0;0s;0s", "# a note\nPush ups;1;2");
        new File(Settings.mSdPath, "TotalFitness.txt").delete();
        // The speech engine reports ready, which starts the timer.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        run(800);
        TextView exercise = page.findViewById(R.id.exercise_view);
        assertEquals("Morning", ((TextView) page.findViewById(R.id.workout_view)).getText().toString());
        assertTrue(exercise.getText().toString().contains("Push ups"));
        run(1000);
        assertEquals("Push ups", exercise.getText().toString());
        run(2500);

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(text(done));
        assertTrue(text(done).contains("Exercise finished in 0 minutes and 3"));
        System.out.println(shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Start"));
        assertTrue(shadowOf(tts).getSpokenTextList().contains("Stop"));

        // The result line is what the card page reads back for its plots.
        FitList log = new FitList(FileIo.readFromFile(Settings.mSdPath, "TotalFitness.txt"));
        assertEquals(1, log.workouts.size());
        assertEquals("Morning", log.workouts.get(0).title);
        assertEquals(3, log.workouts.get(0).totalSec);
        assertEquals("Push ups", log.workouts.get(0).fitExercises.get(0).title);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TMEditPageTest.giveBack(card, page);
    }

    @Test
    public void aMalformedWorkoutOffersHelpAndTheDemoFields() {
        _TotalFitnessPage page = start("Morning;x;1s", "Push ups;1;2");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(error).contains("FitWorkout invalid: Morning;x;1s"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        TMEditPageTest.giveBack(card, page); // on this result the card page adds the demo fields
        // No exercise is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Initializing", ((TextView) page.findViewById(R.id.exercise_view)).getText().toString());
    }

    @Test
    public void aWrongVolumeFieldRunsNoWorkoutWhenThePageReturns() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        card = new CardEditClozeTest().openCard("Morning;1;1s;0;0s;0s", "Push ups;1;2");
        ((android.widget.EditText) card.findViewById(R.id.field3_edit)).setText("loud");
        CardEditPageTest.tap(card, R.id.text_blocks_button);
        CardEditPageTest.tap(card, R.id.start_fitness_button);
        org.robolectric.android.controller.ActivityController<_TotalFitnessPage> page =
                org.robolectric.Robolectric.buildActivity(_TotalFitnessPage.class, shadowOf(card).getNextStartedActivity()).setup();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The user leaves the page and comes back: no workout is run.
        page.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Initializing", ((TextView) page.get().findViewById(R.id.exercise_view)).getText().toString());
    }
}
