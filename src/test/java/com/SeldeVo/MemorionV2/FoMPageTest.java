package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The "Tell others" page, opened by the language wizard: a share counts when the user comes back inside its time window. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.SeldeVo.MemorionV2") // the page reads System.currentTimeMillis(): the looper clock stands in
public class FoMPageTest {
    @Test
    public void aShareCountsOnlyWhenTheUserComesBackInsideItsWindow() {
        // the language wizard opens the page for a topic below the user's FoM level
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        Settings.setUniqueDaysUsed(10);
        _LanguageWizardPage wizard = LanguageWizardPageTest.topicWizard(launcher);
        Intent intent = LanguageWizardPageTest.tapTopic(wizard, "Food II");
        ActivityController<_FoMPage> controller = Robolectric.buildActivity(_FoMPage.class, intent).setup();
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

        // OK: the wizard thanks for the recommendation
        page.findViewById(R.id.ok_button).performClick();
        TMEditPageTest.giveBack(wizard, page);
        assertEquals(wizard.getString(R.string.toast_thank_you_for_recommending_memorion), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
