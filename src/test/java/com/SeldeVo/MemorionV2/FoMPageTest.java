package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The "Tell others" page: a share counts when the user comes back inside its time window. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.SeldeVo.MemorionV2") // the page reads System.currentTimeMillis(): the looper clock stands in
public class FoMPageTest {
    @Test
    public void aShareCountsOnlyWhenTheUserComesBackInsideItsWindow() {
        Activity launcher = TestStacks.startLauncher().get();
        ActivityController<_FoMPage> controller = Robolectric.buildActivity(_FoMPage.class, new Intent(launcher, _FoMPage.class)).setup();
        _FoMPage page = controller.get();
        Button fom = page.findViewById(R.id.friend_of_memorion_button);
        assertTrue(fom.getText().toString().startsWith("Only 3 more actions"));

        // Back after 20 s: the Telegram share is counted.
        page.findViewById(R.id.telegram_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        controller.pause().resume();
        assertEquals("1", Settings.getRecommendations(false)[0]);
        assertTrue(Settings.sRecommendations.endsWith("\nTelegram"));
        assertTrue(fom.getText().toString().startsWith("Only 2 more actions"));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // Back at once: not counted.
        page.findViewById(R.id.telegram_button).performClick();
        controller.pause().resume();
        assertEquals("1", Settings.getRecommendations(false)[0]);
    }
}
