/*
 * Tests the Just Listen service with Robolectric. openPlayPage builds a three-card stack, opens
 * its play page, tells the shadow speech engine which languages exist and gives every sound a
 * length of 300 ms. listen then presses the button, starts the service the press asked for and
 * finishes the engine's setup, so openPlayPage must run first. The tests move the main looper's
 * clock and compare what the engine spoke with the static question and answer arrays that
 * PlayTTSService fills, which they share with the running service.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Just Listen: PlayTTSService reads a stack's cards aloud; its notification's buttons and the daily reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CommitPageTest.FrameworkTabHost.class, CommitPageTest.FrameworkTabSpec.class})
public class PlayTTSServiceTest {
    private _CardPlayPage mPage;
    // Set by listen; the first test destroys this service before calling listen again, so each run
    // gets its own instance.
    private ServiceController<PlayTTSService> mServiceController;
    private PlayTTSService mService;
    // The engine the service created last; after a restart, listen replaces it, so spoken-text
    // checks cover only the new run.
    private TextToSpeech mTts;

    /** Plays a stack of three cards; the host's speech engine speaks the given languages, the flip sound lasts 300 ms. */
    private void openPlayPage(String... engineLanguages) {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye", "gato", "cat");
        node.setLanguage1("English (En)");
        node.setLanguage2("Spanish (Es)");
        CardPlayPageTest.commitOnce(launcher);
        mPage = CardPlayPageTest.learn(launcher);
        // Only the locales registered here are available on the shadow engine; the last test
        // leaves English out this way.
        for (String language : engineLanguages) ShadowTextToSpeech.addLanguageAvailability(new Locale(language));
        // Every media source reports a 300 ms duration, so the flip sound between cards ends only
        // once the clock has moved past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Presses Just Listen and starts the service it asks for; the engine gets ready. */
    private void listen() {
        mPage.findViewById(R.id.listen_button).performClick();
        // Takes the start request that the button's click queued on the application, which is the
        // intent the service is then built with.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start flags 0 and start id 1, as for a first start.
        mServiceController = Robolectric.buildService(PlayTTSService.class, serviceIntent).create().startCommand(0, 1);
        mService = mServiceController.get();
        mTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init listener is called directly with SUCCESS, so the service sees its engine as
        // ready.
        shadowOf(mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Lets 20 s pass on the main looper. */
    private static void idle() {
        // 40 steps of 500 ms add up to the 20 s.
        for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The questions and answers of the run, in the order they are read. */
    private static List<String> cardsAsRead() {
        List<String> texts = new ArrayList<>();
        // Question i is followed by answer i, so the list alternates and has twice as many entries
        // as there are cards: 6 for this stack.
        for (int i = 0; i < PlayTTSService.questions.length; i++) {
            texts.add(PlayTTSService.questions[i]);
            texts.add(PlayTTSService.answers[i]);
        }
        return texts;
    }

    @Test
    public void justListenReadsTheStackAloudStopsAndStartsAgain() {
        openPlayPage("es", "en");
        listen();
        assertEquals(3, PlayTTSService.questions.length);
        List<String> read = cardsAsRead();
        // Only membership is checked here; the order of the cards is taken from the arrays, not
        // from the stack.
        assertTrue(read.containsAll(Arrays.asList("hola", "hello", "adios", "goodbye", "gato", "cat")));
        // The foreground notification's text joins the stack name and its card count.
        assertEquals("Spanish: 3 cards", shadowOf(mService).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // Idling without moving the clock reads only the first card's question and answer; the
        // second card waits behind the 300 ms flip sound.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(read.subList(0, 2), shadowOf(mTts).getSpokenTextList());

        // Stopped while the flip sound plays, then started again: the new run reads all cards.
        Button listen = mPage.findViewById(R.id.listen_button);
        assertEquals("Stop Listening", listen.getText().toString());
        listen.performClick();
        // Stopping shows up as a stop request for PlayTTSService on the application.
        assertEquals(PlayTTSService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("Just Listen", listen.getText().toString());
        // Destroys the stopped instance before listen builds a new service controller.
        mServiceController.destroy();
        listen();
        idle();
        // The new engine spoke all six texts in array order, so the restart began again at the
        // first card.
        assertEquals(read, shadowOf(mTts).getSpokenTextList());
    }

    @Test
    public void notificationButtonsPauseAndResumeTheReading() throws Exception {
        openPlayPage("es", "en");
        listen();
        // Kept from the start, because its actions and content intent are used after the reading
        // has been paused.
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> read = cardsAsRead();
        assertEquals(read.subList(0, 2), shadowOf(mTts).getSpokenTextList());

        // The first action pauses: 20 s later nothing more was spoken and the page's static flag
        // is set.
        notification.actions[0].actionIntent.send();
        idle();
        assertTrue(_CardPlayPage.sPauseJustListen);
        assertEquals(read.subList(0, 2), shadowOf(mTts).getSpokenTextList());
        // The notification opens the play page, which shows the card being read.
        _CardPlayPage shown = Robolectric.buildActivity(_CardPlayPage.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The page shows the position, 1 of 3, then a blank line and the first card's answer,
        // which was the last text read before the pause.
        assertEquals("1/3\n\n" + read.get(1), ((TextView) shown.findViewById(R.id.empty_view)).getText().toString());

        // The second action resumes on the same engine; the list then equals the run exactly once,
        // so reading went on from the pause without repeating.
        notification.actions[1].actionIntent.send();
        idle();
        assertEquals(read, shadowOf(mTts).getSpokenTextList());
    }

    @Test
    public void dailyReminderOpensTheLauncher() throws Exception {
        ActivityController<_ItemListPage> controller = TestStacks.startLauncher();
        _ItemListPage launcher = controller.get();
        TestStacks.addStack("Spanish", "hola", "hello");
        // The commit page's Once tab sets it: no review time, so the notification delay in days.
        CardPlayPageTest.commitOnce(controller);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) launcher.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm lies in the future.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // Firing the alarm's PendingIntent by hand raises the reminder notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted under id 1010.
        Notification notification = shadowOf(manager).getNotification(1010);
        assertEquals("New cards are waiting to be learnt.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(_ItemListPage.class.getName(), opens.getComponent().getClassName());
        // MAIN with the LAUNCHER category opens the launcher page as a start from the home screen
        // would.
        assertEquals(Intent.ACTION_MAIN, opens.getAction());
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void readingGoesOnPastALanguageTheEngineLacks() {
        openPlayPage("es");   // the engine has no English
        listen();
        idle();
        List<String> spanish = new ArrayList<>();
        // Collects, in reading order, every text whose side is in Spanish; each card here has one
        // Spanish side, which gives 3.
        for (int i = 0; i < PlayTTSService.questions.length; i++) {
            if (PlayTTSService.questionLanguages[i].startsWith("Spanish")) spanish.add(PlayTTSService.questions[i]);
            if (PlayTTSService.answerLanguages[i].startsWith("Spanish")) spanish.add(PlayTTSService.answers[i]);
        }
        assertEquals(3, spanish.size());
        // Only the Spanish texts were spoken, so English sides were skipped and reading went on to
        // the end.
        assertEquals(spanish, shadowOf(mTts).getSpokenTextList());
    }
}
