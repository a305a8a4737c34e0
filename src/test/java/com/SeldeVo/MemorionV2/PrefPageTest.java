package com.SeldeVo.MemorionV2;

import static com.SeldeVo.MemorionV2.StackConfigPageTest.configure;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.launch;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.pick;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrefPageTest {
    /** The sub page of the settings screen that is open, by its key. */
    static boolean isOpen(_PrefPage page, String key) {
        Dialog dialog = ((PreferenceScreen) page.getPreferenceScreen().findPreference(key)).getDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void theLanguagesPageOpenedFromTheStackConfigurationChangesWhatSettingsReads() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        _StackConfigPage config = configure(node).get();
        tap(config.findViewById(R.id.languages_group).findViewById(R.id.info2));
        pick("<Show All>");
        pick("<Add More>");
        Intent intent = shadowOf(config).getNextStartedActivity();
        assertEquals(_PrefPage.LANGUAGES_IDX, intent.getIntExtra("gotoSubPage", -1));
        ActivityController<_PrefPage> c = Robolectric.buildActivity(_PrefPage.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        _PrefPage page = c.get();
        assertTrue(isOpen(page, "pref_page_languages"));

        EditTextPreference preferred = (EditTextPreference) page.findPreference(page.getString(R.string.preferred_languages_key));
        assertEquals(Settings.sPreferredLanguages, preferred.getText());
        PreferenceScreen languages = (PreferenceScreen) page.findPreference("pref_page_languages");
        for (int i = 0; i < languages.getRootAdapter().getCount(); i++) // a tap on its row
            if (languages.getRootAdapter().getItem(i) == preferred) languages.onItemClick(null, null, i, i);
        preferred.getEditText().setText("English (En), French (Fr)");
        ((AlertDialog) preferred.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.pause();
        assertEquals("English (En), French (Fr)", Settings.sPreferredLanguages);
    }

    @Test
    public void everySubPageTheProgramOpensIsTheOneItNames() {
        launch();
        int[] pages = {_PrefPage.LEARN_MODE_IDX, _PrefPage.APPEARANCE_IDX, _PrefPage.LANGUAGES_IDX,
                _PrefPage.IMPORT_EXPORT_IDX, _PrefPage.PUPIL_MODE_IDX, _PrefPage.HELP_IDX};
        String[] keys = {"pref_page_learn", "pref_page_appearance", "pref_page_languages", "pref_page_import_export",
                "pref_page_pupil", "pref_page_help"};
        // Alerts and Tools pass "gotoSubPages", the card editor and the stack configuration "gotoSubPage"
        boolean[] single = {false, true, true, false, false, false};
        for (int i = 0; i < pages.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), _PrefPage.class);
            if (single[i]) intent.putExtra("gotoSubPage", pages[i]);
            else intent.putExtra("gotoSubPages", new int[] {pages[i]});
            _PrefPage page = Robolectric.buildActivity(_PrefPage.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(keys[i], isOpen(page, keys[i]));
        }
        // the stack configuration opens the page that holds a preference it links to
        android.content.Context app = RuntimeEnvironment.getApplication();
        int[] linked = {R.string.reading_replacements_key, R.string.commit_order_key, R.string.auto_read_key, R.string.play_steps_cat};
        String[] holders = {"pref_page_languages", "pref_page_learn", "pref_page_learn", app.getString(R.string.play_steps_cat)};
        for (int i = 0; i < linked.length; i++) {
            Intent intent = new Intent(app, _PrefPage.class);
            intent.putExtra("showThisProperty", app.getString(linked[i]));
            _PrefPage page = Robolectric.buildActivity(_PrefPage.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(holders[i], isOpen(page, holders[i]));
        }
    }
}
