/*
 * Drives the card edit page through the launcher and checks what reaches the database and the
 * screen. The static helpers build the intent that opens the page: add card, or the stack's first
 * card. They also tap page buttons past the tap guard and read a card's fields back by id, and
 * other test classes reuse them. Each test starts a fresh launcher with one stack from TestStacks.
 * It reloads the list with pause and resume, starts the page from the launcher's intent, and
 * checks stored rows after OK.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardEditPageTest {
    /** Opens the stack in the launcher and presses its add card button: the intent it starts. */
    static Intent addCardIntent(ActivityController<_ItemListPage> launcher) {
        ListView list = launcher.get().getListView();
        // The first click on row 0 opens the stack, so the add card button acts on that stack.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        launcher.get().findViewById(R.id.item_list_add_card_button).performClick();
        // The row for the new card already exists once this intent is started; its id travels in
        // the cardIdx extra.
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    /** Opens the stack in the launcher and taps its first card: the intent it starts. */
    static Intent firstCardIntent(ActivityController<_ItemListPage> launcher) {
        ListView list = launcher.get().getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // After the first click the list shows the stack's cards, so the second click at row 0
        // opens its first card.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    /** Taps a button of the card page after its 600 ms tap guard. */
    static void tap(_CardEditPage page, int id) {
        // Advancing the clock by a second clears the page's guard against taps that come too soon
        // after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.findViewById(id).performClick();
        // Runs work the click posted to the main looper, such as dialogs or saves, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first two fields of a card as stored in the database. */
    static String fields(int cardIdx) {
        Cursor c = _ItemListPage.sDatabase.getReadableDatabase().rawQuery("SELECT Field1, Field2 FROM FlashCards WHERE _id = ?",
                new String[] {String.valueOf(cardIdx)});
        try {
            // A missing row gives null, which the empty-card test uses to prove the row was
            // deleted.
            return c.moveToFirst() ? c.getString(0) + "\t" + c.getString(1) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void addsACard() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        // Pause and resume make the launcher reload its list so the new stack shows at row 0.
        launcher.pause().resume();
        Intent intent = addCardIntent(launcher);
        assertNotNull(intent);
        ActivityController<_CardEditPage> edit = Robolectric.buildActivity(_CardEditPage.class, intent).setup();
        _CardEditPage page = edit.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) page.findViewById(R.id.field1_edit)).setText("gato");
        ((EditText) page.findViewById(R.id.field2_edit)).setText("cat");
        tap(page, R.id.ok_button);
        int cardIdx = intent.getIntExtra("cardIdx", -1);
        assertEquals("gato\tcat", fields(cardIdx));
        assertTrue(page.isFinishing());
        // Hands the page's result back to the launcher as Android would on return, so the launcher
        // can refresh.
        shadowOf(launcher.get()).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        launcher.pause().resume();
        String rows = StartTest.rows(launcher.get().getListView());
        // Two rows: the stack's existing hola card and the new gato card.
        assertEquals(2, launcher.get().getListView().getCount());
        assertTrue(rows.contains("gato"));
    }

    @Test
    public void editsACardAndRevertsAFieldThroughItsContextMenu() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        Intent intent = firstCardIntent(launcher);
        int cardIdx = intent.getIntExtra("cardIdx", -1);
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText field1 = page.findViewById(R.id.field1_edit);
        EditText field2 = page.findViewById(R.id.field2_edit);
        assertEquals("hola", field1.getText().toString());
        field2.setText("hi");
        field1.setText("holaa");

        // the field's context menu offers to revert it, and reverts it
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        shadowOf(page).setCurrentFocus(field1);
        page.onCreateContextMenu(menu, field1, null);
        assertTrue(page.onContextItemSelected(menu.findItem(R.id.revert_changes_cmenu)));
        assertEquals("hola", field1.getText().toString());

        tap(page, R.id.ok_button);
        // Revert restored only field1, so the stored card keeps the edited answer "hi" beside the
        // original question.
        assertEquals("hola\thi", fields(cardIdx));
    }

    @Test
    public void aNewLearningLevelReachesTheSiblingsInTheConfirmationList() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye");
        // both cards are of one family
        _ItemListPage.sDatabase.getWritableDatabase().execSQL("UPDATE FlashCards SET PeerId = 77, Tags = ''");
        launcher.pause().resume();
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, firstCardIntent(launcher)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        tap(page, R.id.learning_level_button);
        shadowOf(FilterPageTest.latest()).clickOnItem(4);  // level 8
        shadowOf(Looper.getMainLooper()).idle();
        tap(page, R.id.ok_button);
        // OK brings up a confirmation list of the siblings; its positive button applies the level
        // to all of them.
        FilterPageTest.latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = _ItemListPage.sDatabase.getReadableDatabase().rawQuery("SELECT LearningLevel, Tags FROM FlashCards ORDER BY _id", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getInt(0)).append(' ').append(c.getString(1)).append(';');
        c.close();
        // Both cards read level 8 although only the first was edited, so the level reached the
        // sibling.
        assertEquals("8 ;8 ;", b.toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theSidePreviewFollowsTheTyping() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, firstCardIntent(launcher)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView preview = page.findViewById(R.id.edit_preview_back);
        // With the wide landscape qualifiers the page's layout includes this preview view; the
        // test needs it to exist.
        assertNotNull(preview);

        ((EditText) page.findViewById(R.id.field1_edit)).setText("adios");
        // A second of clock lets any delayed refresh of the preview run before its last loaded
        // HTML is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("adios"));
    }

    @Test
    public void anEmptyNewCardIsNotKept() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        Intent intent = addCardIntent(launcher);
        int cardIdx = intent.getIntExtra("cardIdx", -1);
        // The add button already stored a row for the card before the page opened.
        assertNotNull(fields(cardIdx));
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, intent).setup().get();
        tap(page, R.id.ok_button);
        // OK with both fields left empty shows this toast, deletes the stored row and closes the
        // page.
        assertEquals(page.getString(R.string.info_not_create_card), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(null, fields(cardIdx));
        assertTrue(page.isFinishing());
    }

    /** A new card from the launcher, its first field focused and the text-blocks bar opened. */
    static _CardEditPage openTextBlocks() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, addCardIntent(launcher)).setup().get();
        EditText field1 = page.findViewById(R.id.field1_edit);
        field1.requestFocus();
        // The text-blocks bar inserts into the focused field, so the page must see field1 as
        // focused.
        shadowOf(page).setCurrentFocus(field1);
        tap(page, R.id.text_blocks_button);
        return page;
    }

    @Test
    public void theTextBlockButtonsStandOnTheirBarPages() {
        _CardEditPage page = openTextBlocks();
        tap(page, R.id.user_1_button);
        assertTrue(FilterPageTest.dialogText().contains(page.getString(R.string.edit_insert_texts)));
        FilterPageTest.latest().dismiss();
        // the pie chart's five steps of the bar lead to the page with its own buttons
        tap(page, R.id.pie_chart_button);
        ViewFlipper bar = page.findViewById(R.id.text_blocks_group);
        assertNotNull(bar.getCurrentView().findViewById(R.id.pie_chart_add_button));
    }

    @Test
    public void aDiceListIsInsertedAsHtmlWithShorthandOff() {
        _CardEditPage page = openTextBlocks();
        // The static setting is restored in finally so later tests see shorthand on again whatever
        // this one does.
        Settings.sUseShorthand = false;
        try {
            tap(page, R.id.list_button);
            tap(page, R.id.add_button);
            shadowOf(FilterPageTest.latest()).clickOnItem(6);  // "⚄ Dice"
            FilterPageTest.idle();
            shadowOf(FilterPageTest.latest()).clickOnItem(1);  // "2 lines"
            FilterPageTest.idle();
            String text = ((EditText) page.findViewById(R.id.field1_edit)).getText().toString();
            // With shorthand off the dice list of two lines comes out as an HTML list of two empty
            // items, indented by two spaces.
            assertTrue(text, text.contains("<ul>\n  <li></li>\n  <li></li>\n</ul>"));
        } finally {
            Settings.sUseShorthand = true;
        }
    }

    @Test
    public void theLatexButtonOfTheTextBlocksBarLeadsToItsLatexPage() {
        _CardEditPage page = openTextBlocks();
        ViewFlipper bar = page.findViewById(R.id.text_blocks_group);
        // The bar opens on the page that holds the latex button, and the tap flips it to the page
        // with the basic latex button.
        assertNotNull(bar.getCurrentView().findViewById(R.id.latex_button));
        tap(page, R.id.latex_button);
        assertNotNull(bar.getCurrentView().findViewById(R.id.latex_basic_button));
    }
}
