/*
 * Tests that the settings page opens the sub page that its callers ask for and that edits made
 * there reach Settings. Each sub page is a nested PreferenceScreen, and isOpen counts it as open
 * only while its dialog exists and is showing. The first test follows the stack configuration's
 * language picker to the languages page and changes the preferred languages there. The second test
 * reaches the page from stack configuration rows, from the card editor's menu and from help-text
 * links, and opens checks each time the sub page that the started intent names.
 */
package com.SeldeVo.MemorionV2;

import static com.SeldeVo.MemorionV2.StackConfigPageTest.configure;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.launch;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.pick;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.sLauncher;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrefPageTest {
    /** The sub page of the settings screen that is open, by its key. */
    static boolean isOpen(_PrefPage page, String key) {
        // A screen that was never opened has no dialog yet, which counts as closed.
        Dialog dialog = ((PreferenceScreen) page.getPreferenceScreen().findPreference(key)).getDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void theLanguagesPageOpenedFromTheStackConfigurationChangesWhatSettingsReads() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        _StackConfigPage config = configure(node).get();
        tap(config.findViewById(R.id.languages_group).findViewById(R.id.info2));
        // Choosing "<Show All>" and then "<Add More>" in the language list leads to the settings
        // page.
        pick("<Show All>");
        pick("<Add More>");
        Intent intent = shadowOf(config).getNextStartedActivity();
        // The intent names the sub page by index, under the extra "gotoSubPage".
        assertEquals(_PrefPage.LANGUAGES_IDX, intent.getIntExtra("gotoSubPage", -1));
        ActivityController<_PrefPage> c = Robolectric.buildActivity(_PrefPage.class, intent).setup();
        // The open check comes only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        _PrefPage page = c.get();
        assertTrue(isOpen(page, "pref_page_languages"));

        // The preference is looked up by its key from resources; its text starts as the value
        // Settings holds.
        EditTextPreference preferred = (EditTextPreference) page.findPreference(page.getString(R.string.preferred_languages_key));
        assertEquals(Settings.sPreferredLanguages, preferred.getText());
        PreferenceScreen languages = (PreferenceScreen) page.findPreference("pref_page_languages");
        // Finds the row that shows this preference and calls the screen's item click for it, which
        // opens the edit dialog as a real tap would.
        for (int i = 0; i < languages.getRootAdapter().getCount(); i++) // a tap on its row
            if (languages.getRootAdapter().getItem(i) == preferred) languages.onItemClick(null, null, i, i);
        preferred.getEditText().setText("English (En), French (Fr)");
        ((AlertDialog) preferred.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Settings value is checked only after the page has been paused.
        c.pause();
        assertEquals("English (En), French (Fr)", Settings.sPreferredLanguages);
    }

    /** Builds the settings page from the intent the page started last: is the sub page with this key open? */
    static boolean opens(Activity from, String key) {
        // Builds the page from the intent that the source page started last.
        _PrefPage page = TMEditPageTest.next(from, _PrefPage.class);
        shadowOf(Looper.getMainLooper()).idle();
        return isOpen(page, key);
    }

    @Test
    public void everySubPageTheProgramOpensIsTheOneItNames() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        // a tap at the top right of a stack configuration row opens the page that holds the preference it links to
        _StackConfigPage config = configure(node).get();
        tap(config.findViewById(R.id.languages_group).findViewById(R.id.info2));
        // Setting a language gives the stack the auto read row, which the loop below needs.
        pick("Spanish"); // a stack with a language has the auto read row
        int[] groups = {R.id.reading_replacements_group, R.id.commit_order_group, R.id.enable_auto_read_group, R.id.play_steps_group};
        // Parallel to groups: row i should open holders[i]; two rows share the learn page, and the
        // last key comes from a string resource.
        String[] holders = {"pref_page_languages", "pref_page_learn", "pref_page_learn", config.getString(R.string.play_steps_cat)};
        for (int i = 0; i < groups.length; i++) {
            View group = config.findViewById(groups[i]);
            // A down event at 90% of the row's width and at its top comes before the tap, so the
            // row sees a touch in its top right corner.
            group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, group.getWidth() * 0.9f, 0, 0));
            tap(group);
            // The failure message names the key that was expected.
            assertTrue(holders[i], opens(config, holders[i]));
        }
        // the card editor's menu ("gotoSubPage")
        _CardEditPage edit = Robolectric.buildActivity(_CardEditPage.class, CardEditPageTest.addCardIntent(sLauncher)).setup().get();
        CardEditPageTest.tap(edit, R.id.more_menu_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page ignores a second tap within 0.6 s
        pick("Preferences");
        assertTrue(opens(edit, "pref_page_appearance"));
        // a help text's preference links ("gotoSubPages")
        String[] links = {"learnModePrefs", "importExportPrefs", "pupilModePrefs", "helpPrefs"};
        String[] keys = {"pref_page_learn", "pref_page_import_export", "pref_page_pupil", "pref_page_help"};
        for (int i = 0; i < links.length; i++) {
            // Markup of the form "[[P.name]]" becomes a clickable span; the first span is clicked
            // with no view.
            Spanned help = Alerts.prepareHelpTextwithLink(edit, new SpannableStringBuilder("See [[P." + links[i] + "]]"), false, false, false);
            help.getSpans(0, help.length(), ClickableSpan.class)[0].onClick(null);
            assertTrue(keys[i], opens(edit, keys[i]));
        }
    }
}
