/*
 * Exercises the text edit page and the list selection page through the calls that open them: the
 * cloze assistant's hint button, Alerts.editAndSelectPage, Alerts.selectionPage and
 * Alerts.editInputPage. Each test captures the started intent, builds the page with Robolectric
 * and acts on its views. It then reads the result from the page's result intent or from the static
 * Alerts.sTextResult, sIntResult and sButtonResult fields. The edit tests cover inserting an
 * example, cleaning a stack name over two OK presses, and the Save changes? question on leaving,
 * which is asked only when the text differs from the one the page was given.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The edit page (_EditAndSelectPage) and the selection page (_SelectionPage). */
@RunWith(RobolectricTestRunner.class)
public class EditAndSelectPageTest {
    @Test
    public void clozeHintsAreEditedWithAnExampleAndReturned() {
        // the cloze assistant opens the edit page for its first hint list
        _ClozeAssistantPage cloze = ClozeAssistantPageTest.start("[c1::Paris] is the capital of France", 0);
        ((EditText) cloze.findViewById(R.id.cloze_edit)).setSelection(7);
        cloze.findViewById(R.id.cloze_hint_button).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long click leaves a dialog whose positive button opens the hint list for editing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Edit
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(cloze).getNextStartedActivity();
        assertEquals(_EditAndSelectPage.class.getName(), intent.getComponent().getClassName());

        _EditAndSelectPage page = Robolectric.buildActivity(_EditAndSelectPage.class, intent).setup().get();
        EditText edit = page.findViewById(R.id.edit_text);
        assertTrue(edit.getText().toString().startsWith("who\nwhere\n"));
        // The trailing spaces and the cursor at the very end show that the example picked next is
        // added at the cursor, after the spaces: the result holds "where   wer".
        edit.setText("who\nwhere   ");
        edit.setSelection(edit.length());
        page.findViewById(R.id.selection_button).performClick();   // Examples
        // The Examples button shows a list dialog, and item 1 supplies the text that starts
        // "wer\nwo\n" and ends in "Stadt".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        String hints = shadowOf(page).getResultIntent().getStringExtra("editText");
        assertTrue(hints, hints.startsWith("who\nwhere   wer\nwo\n") && hints.endsWith("\nStadt"));

        // the assistant keeps the edited list as its first hint group
        shadowOf(cloze).receiveResult(intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        // The assistant stores its hint groups as one string split on "cxg", with each newline
        // written as "</]", so the first group has to equal the returned hints in that form.
        assertEquals(hints.replace("\n", "</]"), Settings.sClozeHints.split("cxg", -1)[0]);
    }

    @Test
    public void namesAreCleanedSpacesTrimmedAndChangesAskedFor() {
        Activity caller = TestStacks.startLauncher().get();
        Alerts.editAndSelectPage(caller, 1, true, R.string.node_name_text, "", "Spanish", InputType.TYPE_CLASS_TEXT,
                false, null, 0, 0, true, false, false, false, 0, 0);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        _EditAndSelectPage page = Robolectric.buildActivity(_EditAndSelectPage.class, intent).setup().get();
        EditText edit = page.findViewById(R.id.edit_text);

        // a stack name loses its illegal characters first and is returned on the second OK, without end spaces
        edit.setText("Spanish/Verbs?  ");
        page.findViewById(R.id.ok_button).performClick();
        assertFalse(page.isFinishing());
        assertEquals("SpanishVerbs", edit.getText().toString());
        page.findViewById(R.id.ok_button).performClick();
        assertEquals("SpanishVerbs", shadowOf(page).getResultIntent().getStringExtra("editText"));

        // leaving with a changed text asks; Discard cancels
        page = Robolectric.buildActivity(_EditAndSelectPage.class, new Intent(intent).putExtra("editText", "Spanish")).setup().get();
        ((EditText) page.findViewById(R.id.edit_text)).setText("French");
        page.onBackPressed();
        assertTrue(ClozeAssistantPageTest.dialogText().contains("Save changes?"));
        // The negative button of the Save changes? dialog discards, which finishes the page with
        // RESULT_CANCELED and no text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void selectionPageListsTheItemsAndReportsTheChoice() {
        Activity caller = TestStacks.startLauncher().get();
        Alerts.selectionPage(caller, R.string.select_button, 0, 0, new String[] {"one", "two", "three"}, 5);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        _SelectionPage page = Robolectric.buildActivity(_SelectionPage.class, intent).setup().get();
        ListView list = page.getListView();
        // The three strings passed to selectionPage become the three rows, in the given order.
        assertEquals(3, list.getCount());
        assertEquals("two", list.getItemAtPosition(1).toString());
        // One tap on a row finishes the page and leaves the choice in static Alerts fields: the
        // row text, its index 1 and the positive button as the button pressed.
        shadowOf(list).performItemClick(1);
        assertTrue(page.isFinishing());
        assertEquals("two", Alerts.sTextResult);
        assertEquals(1, Alerts.sIntResult);
        assertEquals(DialogInterface.BUTTON_POSITIVE, Alerts.sButtonResult);
    }

    @Test
    public void anUnchangedHtmlTextLeavesWithoutAskingToSave() {
        // the card page's change report to a stack's author is edited as HTML
        Activity caller = TestStacks.startLauncher().get();
        // The text holds HTML tags, and nothing is edited before Back.
        Alerts.editInputPage(caller, 6, false, "Memorion Library Card Change", "Text to send",
                "Dear Ana.\nI have changed a card in the stack:\n<b>Spanish</b>\n\nhola", "Your email", "",
                R.string.send_button, 0, R.string.cancel_button, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true,
                true, true, 0, 0, 0);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        _EditAndSelectPage page = Robolectric.buildActivity(_EditAndSelectPage.class, intent).setup().get();
        // With the text as given, Back finishes at once with RESULT_CANCELED and no Save changes?
        // dialog.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
