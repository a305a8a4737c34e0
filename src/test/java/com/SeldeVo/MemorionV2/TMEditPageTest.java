/*
 * Tests for the theme and mapping editor, which is reached from a stack's configuration page. Each
 * test follows the same path: launch the launcher and add a stack, open its configuration, tap the
 * theme or mapping group and confirm Edit. From there it moves into the editor and its sub-editors
 * with next() and carries each finished page's result back with giveBack(). The order matters: a
 * change reaches the database only after every page on the way back has returned its result. Each
 * test ends by reading the saved text with definition().
 */
package com.SeldeVo.MemorionV2;

import static com.SeldeVo.MemorionV2.StackConfigPageTest.configure;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.launch;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.pick;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.press;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TMEditPageTest {
    static String definition(String table, String name) {
        // Reads the Definition column of the row with the given Name; if more than one row
        // matches, only the first one is used.
        Cursor cursor = _ItemListPage.sDatabase.getReadableDatabase().query(table, new String[] {"Definition"}, "Name = ?",
                new String[] {name}, null, null, null);
        // A missing row gives null rather than an exception, so a caller's contains() or
        // startsWith() would throw a NullPointerException.
        String definition = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return definition;
    }

    /** Starts the activity the page started last, as the system does. */
    static <T extends Activity> T next(Activity page, Class<T> type) {
        // Robolectric removes this intent from the queue of started activities, so each call
        // handles the next page that was started and never the same one twice.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new page through create, start and resume, as the system would before
        // the user sees it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of the finished page back to the page that started it. */
    static void giveBack(Activity page, Activity finished) {
        // Only a finished page has a final result code and result intent to hand back.
        assertTrue(finished.isFinishing());
        // Delivers the result to the starting page's activity-result callback; the idle then runs
        // any work that callback posted.
        shadowOf(page).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theThemeEditedAsHtmlIsSavedInTheThemesTable() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        _StackConfigPage config = configure(node).get();
        tap(config.findViewById(R.id.theme_group));
        press(AlertDialog.BUTTON_POSITIVE); // Edit
        _TMEditPage tm = next(config, _TMEditPage.class);

        // the whole theme as text, from the page's own menu
        tap(tm.findViewById(R.id.more_menu_button));
        pick("Theme in HTML");
        PEditThemePage html = next(tm, PEditThemePage.class);
        EditText text = html.findViewById(R.id.search_text);
        // The default theme gives the question style a font size of 130 %, which is the text
        // replaced below.
        assertTrue(text.getText().toString().contains(".qf {\n\tfont-size: 130%;"));
        // the page's menu: go to the back side, the third section
        shadowOf(html).clickMenuItem(R.id.goto_omenu);
        pick("Back Side");
        String marker = "<!-- section -->\n", all = text.getText().toString();
        // The nested indexOf calls find the third marker: if markers stand at 0, 40 and 90, the
        // search starts again at 1 and then at 41, so the cursor is expected at 90.
        assertEquals(all.indexOf(marker, all.indexOf(marker, all.indexOf(marker) + 1) + 1), text.getSelectionStart());
        text.setText(text.getText().toString().replace(".qf {\n\tfont-size: 130%;", ".qf {\n\tfont-size: 150%;"));
        html.onBackPressed();
        // Leaving with unsaved text asks whether to keep it; the positive button keeps it.
        press(AlertDialog.BUTTON_POSITIVE);
        giveBack(tm, html);

        tm.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        giveBack(config, tm);
        assertTrue(definition("Themes", "DefaultTheme").contains(".qf {\n\tfont-size: 150%;"));
    }

    @Test
    public void aStyleTappedInTheExpertsThemePreviewIsEditedAndSaved() {
        launch();
        Settings.setUserMode(1); // expert mode: the preview links each style
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        _StackConfigPage config = configure(node).get();
        tap(config.findViewById(R.id.theme_group));
        press(AlertDialog.BUTTON_POSITIVE); // Edit
        _TMEditPage tm = next(config, _TMEditPage.class);
        WebView preview = tm.findViewById(R.id.card_view);
        // The preview's HTML must hold the script hook before its interface is called directly in
        // place of a real tap.
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("window.demo.clickOnA()"));

        ((_TMEditPage.DemoJavaScriptInterface) shadowOf(preview).getJavascriptInterface("demo")).clickOnA();
        // The click posts the start of the style editor to the main looper, so the looper must run
        // before next() can see it.
        shadowOf(Looper.getMainLooper()).idle();
        _EditAndSelectPage edit = next(tm, _EditAndSelectPage.class);
        EditText text = edit.findViewById(R.id.edit_text);
        // The editor shows the style's declarations one per line, without semicolons or braces.
        assertEquals("font-size: 130%\ncolor: #070", text.getText().toString());
        text.setText("font-size: 130%\ncolor: #f00");
        edit.findViewById(R.id.ok_button).performClick();
        giveBack(tm, edit);

        tm.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        giveBack(config, tm);
        // The lines are written back as a CSS block: each line gets a tab and a semicolon, and the
        // block closes with a tab and a brace.
        assertTrue(definition("Themes", "DefaultTheme").contains(".af {\n\tfont-size: 130%;\n\tcolor: #f00;\n\t}"));
    }

    @Test
    public void aMappingPartEditedInThePreviewIsSavedAndTheMenuRestoresTheDefaults() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        _StackConfigPage config = configure(node).get();
        tap(config.findViewById(R.id.mapping_group));
        press(AlertDialog.BUTTON_POSITIVE); // Edit
        _TMEditPage tm = next(config, _TMEditPage.class);

        // a tap on the question in the preview calls the page's script interface
        WebView preview = tm.findViewById(R.id.card_view);
        ((_TMEditPage.DemoJavaScriptInterface) shadowOf(preview).getJavascriptInterface("demo")).clickOnQ();
        shadowOf(Looper.getMainLooper()).idle();
        _EditAndSelectPage edit = next(tm, _EditAndSelectPage.class);
        EditText text = edit.findViewById(R.id.edit_text);
        assertEquals("[Field1]", text.getText().toString());
        text.setText("[Field1]<br>[Field3]");
        edit.findViewById(R.id.ok_button).performClick();
        giveBack(tm, edit);

        tm.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        giveBack(config, tm);
        String basic = Constants.DEFAULT_MAPPING_NAMES[0];
        // Parts of a mapping are joined by <reT>; the question is the third part, after Stack and
        // ParentStack.
        assertTrue(definition("Mappings", basic).startsWith("[Stack]<reT>[ParentStack]<reT>[Field1]<br>[Field3]<reT>"));

        // the mapping page's menu writes the default mappings back
        tap(config.findViewById(R.id.mapping_group));
        press(AlertDialog.BUTTON_POSITIVE);
        tm = next(config, _TMEditPage.class);
        // The defaults menu takes effect only after the confirmation dialog is accepted.
        shadowOf(tm).clickMenuItem(R.id.defaults_omenu);
        press(AlertDialog.BUTTON_POSITIVE);
        // The expected text is the first mapping's default fields joined by the same <reT>
        // separator.
        assertEquals(Tools.concatStrings(Constants.DEFAULT_MAPPING_FIELDS[0], "<reT>"), definition("Mappings", basic));
    }

    /** Types a new answer extra into the mapping, as after a tap on it in the preview. */
    static void editAnswerExtra(_TMEditPage tm, String newText) {
        WebView preview = tm.findViewById(R.id.card_view);
        _TMEditPage.DemoJavaScriptInterface links = (_TMEditPage.DemoJavaScriptInterface) shadowOf(preview).getJavascriptInterface("demo");
        // Opens the answer-extra editor, as a tap on that part of the preview would.
        links.clickOnAE();
        shadowOf(Looper.getMainLooper()).idle();
        _EditAndSelectPage edit = next(tm, _EditAndSelectPage.class);
        ((EditText) edit.findViewById(R.id.edit_text)).setText(newText);
        edit.findViewById(R.id.ok_button).performClick();
        giveBack(tm, edit);
    }

    @Test
    public void theAnswerExtraMustHoldTheExtrasAndIsRefilledWhenEmpty() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        _StackConfigPage config = configure(node).get();
        tap(config.findViewById(R.id.mapping_group));
        press(AlertDialog.BUTTON_POSITIVE); // Edit
        _TMEditPage tm = next(config, _TMEditPage.class);

        // A text without the extras placeholder is not accepted, so leaving the page is refused
        // with an error message.
        editAnswerExtra(tm, "[Field5]");
        tm.onBackPressed();
        assertFalse(tm.isFinishing());
        assertEquals(tm.getString(R.string.err_ae_has_to_contain_extras), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // left empty it holds the extras again: the mapping is as before and the page just closes
        editAnswerExtra(tm, "");
        tm.onBackPressed();
        assertTrue(tm.isFinishing());
        // Because nothing changed, the page closes with RESULT_CANCELED and without asking to
        // save.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tm).getResultCode());
    }
}
