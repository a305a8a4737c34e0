package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Clozes made through the card page's cloze button and _ClozeAssistantPage (request 11). */
@RunWith(RobolectricTestRunner.class)
public class CardEditClozeTest {
    ActivityController<_CardEditPage> edit;

    /** Opens the first card of a new stack from the launcher, as a tap on its row does. */
    _CardEditPage openCard(String question, String answer) {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Geo", question, answer);
        launcher.pause().resume();
        ListView list = launcher.get().getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        edit = Robolectric.buildActivity(_CardEditPage.class, shadowOf(launcher.get()).getNextStartedActivityForResult().intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the static last click time may come from an earlier test's clock
        Settings.sLastClickTime = 0;
        return edit.get();
    }

    /** Field1 and Field2 of every card, in the order of their ids. */
    static String cards() {
        android.database.Cursor c = _ItemListPage.sDatabase.getReadableDatabase().rawQuery("SELECT Field1, Field2 FROM FlashCards ORDER BY _id", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getString(0)).append('\t').append(c.getString(1)).append('\n');
        c.close();
        return b.toString();
    }

    @Test
    public void clozesMadeInTheAssistantBecomeCards() throws InterruptedException {
        _CardEditPage page = openCard("Paris is the capital of France", "");
        CardEditPageTest.tap(page, R.id.cloze_assistant_button);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(_ClozeAssistantPage.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(11, started.requestCode);

        _ClozeAssistantPage cloze = Robolectric.buildActivity(_ClozeAssistantPage.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = cloze.findViewById(R.id.cloze_edit);
        text.setSelection(2);
        ClozeAssistantPageTest.click(cloze, R.id.next_cloze_button);
        text.setSelection(text.length() - 2);
        ClozeAssistantPageTest.click(cloze, R.id.next_cloze_button);
        ClozeAssistantPageTest.click(cloze, R.id.done_cloze_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the card page ignores a resume within 700 ms (wall clock) of the one before
        Thread.sleep(700);
        edit.pause();
        shadowOf(page).receiveResult(started.intent, shadowOf(cloze).getResultCode(), shadowOf(cloze).getResultIntent());
        edit.resume();
        // the second cloze is a new card of the family at once; the edited card takes the first on OK
        assertEquals("Paris is the capital of France\t\n[c1::Paris] is the capital of [c2::France]\tc2\n", cards());
        CardEditPageTest.tap(page, R.id.ok_button);
        assertEquals("[c1::Paris] is the capital of [c2::France]\tc1\n[c1::Paris] is the capital of [c2::France]\tc2\n", cards());
    }

    @Test
    public void aLongTapTurnsOnlyTheGapsIntoClozesAndKeepsTheAnswerAsWritten() {
        _CardEditPage page = openCard("Lunch [EUR] costs [...]", "$5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the cloze button in use is the one of the bottom group, which holds the OK button
        View bottomGroup = (View) page.findViewById(R.id.ok_button).getParent();
        bottomGroup.findViewById(R.id.cloze_assistant_button).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lunch [EUR] costs [c1::$5]", ((EditText) page.findViewById(R.id.field1_edit)).getText().toString());
        assertEquals("c1", ((EditText) page.findViewById(R.id.field2_edit)).getText().toString());
    }

    @Test
    public void noClozesOverAnAnswerOrAnEmptyField() {
        _CardEditPage page = openCard("Paris", "the capital of France");
        CardEditPageTest.tap(page, R.id.cloze_assistant_button);
        assertTrue(ClozeAssistantPageTest.dialogText().contains(page.getString(R.string.clozes_will_overwrite_answer)));
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        ((EditText) page.findViewById(R.id.field2_edit)).setText("c1");
        ((EditText) page.findViewById(R.id.field1_edit)).setText("");
        CardEditPageTest.tap(page, R.id.cloze_assistant_button);
        assertTrue(ClozeAssistantPageTest.dialogText().contains(page.getString(R.string.clozes_wont_work_on_empty_field)));
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }
}
