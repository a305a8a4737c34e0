/*
 * Drives the multi edit, replace and text format pages through the launcher list as a user would,
 * then checks the cards stored in the FlashCards table. Helpers find list rows by their text, open
 * a page from a row's long-tap menu or from the launcher Menu, and build that page from the intent
 * the launcher started. Background work is awaited by stepping the main looper in short slices,
 * either until a new result dialog shows or until a condition holds. The cards and cardIds helpers
 * read a stack's rows in _id order, so the expected strings follow insertion order.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Editing several cards at once, search and replace in cards, and the text format of imported text. */
@RunWith(RobolectricTestRunner.class)
public class MultiEditReplacePageTest {
    /** The first two fields of the cards of the stack, "question=answer" in card order, ";" between cards. */
    static String cards(CardNode stack) {
        // Rows are chosen by the stack's exact SQL name clause and sorted by _id. For example, a
        // stack added as hola/hello then adios/goodbye reads hola=hello;adios=goodbye.
        Cursor cursor = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"Field1", "Field2"},
                stack.getSqlFullNameExact(), null, null, null, "_id");
        // The separator goes in front of every row except the first, which is found by checking
        // whether the builder is still empty.
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) out.append(out.length() > 0 ? ";" : "").append(cursor.getString(0)).append('=').append(cursor.getString(1));
        cursor.close();
        return out.toString();
    }

    /**
     * Reads the same rows in the same order as cards, giving their _id values joined by commas.
     */
    static String cardIds(CardNode stack) {
        Cursor cursor = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"_id"},
                stack.getSqlFullNameExact(), null, null, null, "_id");
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) out.append(out.length() > 0 ? "," : "").append(cursor.getInt(0));
        cursor.close();
        return out.toString();
    }

    /** Runs the main looper until the background work of the page has shown its result dialog. */
    static AlertDialog awaitDialog(AlertDialog before) {
        // Up to 200 slices of 20 ms of looper time, 4 seconds in all, before giving up with an
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            AlertDialog now = FilterPageTest.latest();
            // A dialog counts only if it differs from the one passed in, so a second run waits
            // past the previous result, and progress dialogs shown while the work runs are
            // skipped.
            if (now != null && now != before && now.isShowing() && !(now instanceof android.app.ProgressDialog)) return now;
        }
        throw new AssertionError("no dialog");
    }

    /** The position of the list row showing this text first (a stack's name, a card's question). */
    static int row(_ItemListPage launcher, String text) {
        android.widget.ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Column 2 of the row cursor holds the shown text; the first match wins, so with
            // duplicate texts the upper row is returned.
            if (((Cursor) list.getItemAtPosition(i)).getString(2).equals(text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    /** Long taps the row, picks the entry of its menu and builds the page from the intent the launcher starts. */
    static <T extends android.app.Activity> T fromRowMenu(_ItemListPage launcher, String rowText, String entry, Class<T> page) {
        android.widget.ListView list = launcher.getListView();
        int pos = row(launcher, rowText);
        // The listener is called directly with a null view, since only the position and row id are
        // needed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getItemIdAtPosition(pos));
        // The menu the long tap opened is answered by picking the entry through its text.
        FilterPageTest.pick(entry);
        return TMEditPageTest.next(launcher, page);
    }

    /** Picks the entry of the launcher's Menu and builds the page from the intent it starts. */
    static <T extends android.app.Activity> T fromMenu(_ItemListPage launcher, String entry, Class<T> page) {
        // Clicking the Menu button opens the menu that pick then answers.
        launcher.findViewById(R.id.item_list_menu_button).performClick();
        FilterPageTest.pick(entry);
        return TMEditPageTest.next(launcher, page);
    }

    /** Runs the main looper while the launcher's background work goes on, until done. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The real sleep lets background threads progress while the looper is stepped 100 ms at a
        // time; if the condition still fails after 200 rounds, the assertion below fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void multiEditSwapsTheFieldsOfEveryCardOfTheStack() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode stack = TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye");
        TestStacks.addStack("French", "merci", "thanks");
        // Pausing and resuming the launcher lets the stacks just added show as rows, which row and
        // fromRowMenu rely on.
        launcher.pause().resume();
        _MultiEditPage page = fromRowMenu(launcher.get(), "Spanish", "Multi edit", _MultiEditPage.class);

        page.findViewById(R.id.execute_button).performClick();  // the first command: swap fields 1 and 2
        AlertDialog result = awaitDialog(null);
        // Fields 1 and 2 are swapped only in the Spanish stack the menu was opened on; the French
        // stack keeps its order.
        assertEquals("hello=hola;goodbye=adios", cards(stack));
        assertEquals("merci=thanks", cards(_ItemListPage.sTopNode.getNode("French")));
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // exit
        // The exit click takes effect once the queued main-looper work runs, after which the page
        // is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        launcher.pause().resume();
        android.widget.ListView list = launcher.get().getListView();
        // Clicking the stack row opens it in the list, where the questions now show the former
        // answers.
        list.performItemClick(null, row(launcher.get(), "Spanish"), 0);
        assertTrue(row(launcher.get(), "hello") >= 0 && row(launcher.get(), "goodbye") >= 0);  // the questions now
    }

    @Test
    public void executeAndCancelKeepTheirPlacesAfterEachRun() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        _MultiEditPage page = fromRowMenu(launcher.get(), "Spanish", "Multi edit", _MultiEditPage.class);
        android.view.ViewGroup bar = page.findViewById(R.id.bottom_group);
        // Cancel is child 0 of the bottom bar and execute is child 1; the loop checks that each
        // run leaves this order as it was.
        assertEquals(R.id.cancel_button, bar.getChildAt(0).getId());  // the positive button on the right, as by default
        AlertDialog result = null;
        // Each of the two runs waits for a dialog newer than the last one and presses continue, so
        // a reordering after continue would show on either run.
        for (int run = 0; run < 2; run++) {
            page.findViewById(R.id.execute_button).performClick();
            result = awaitDialog(result);
            result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // continue
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.id.cancel_button, bar.getChildAt(0).getId());
            assertEquals(R.id.execute_button, bar.getChildAt(1).getId());
        }
    }

    /** A card search for the text, from the launcher's Menu: the launcher it starts, once the cards are listed. */
    static _ItemListPage search(ActivityController<_ItemListPage> launcher, String text, int found) throws InterruptedException {
        // The search launcher lists the cards whose text holds the search text, and await waits
        // until exactly found rows show.
        _ItemListPage search = fromMenu(launcher.get(), "Search cards", _ItemListPage.class);
        ((android.widget.EditText) search.findViewById(R.id.item_list_search_edit)).setText(text);
        await(() -> search.getListView().getCount() == found);
        return search;
    }

    @Test
    public void replaceChangesTheWordInEachCardFound() throws InterruptedException {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode stack = TestStacks.addStack("Spanish", "el gato", "the cat", "el perro", "the dog", "el pez", "the fish");
        // All three answers contain the word searched for, so three cards are listed.
        _ItemListPage search = search(launcher, "the", 3);
        _ReplacePage page = fromMenu(search, "Replace", _ReplacePage.class);
        android.widget.EditText replace = page.findViewById(R.id.replace_text);
        replace.setText("$1");  // a group the search lacks
        // A replacement that names a missing group is not applied; the page reports the error in
        // its target text view.
        assertEquals("Error in replacement", ((android.widget.TextView) page.findViewById(R.id.to_text)).getText().toString());
        replace.setText("a");
        // Replace changes only the first card found, so the cat becomes a cat while the other two
        // stay as they were.
        page.findViewById(R.id.replace_button).performClick();
        assertEquals("el gato=a cat;el perro=the dog;el pez=the fish", cards(stack));
        page.findViewById(R.id.replace_all_button).performClick();
        // Replace all handles the remaining matches, and handing the page's result back to the
        // search launcher makes it list again.
        TMEditPageTest.giveBack(search, page);
        await(() -> search.getListView().getCount() == 0);  // the search lists what still holds the text
        assertEquals("el gato=a cat;el perro=a dog;el pez=a fish", cards(stack));
    }

    /** The format page as the launcher opens it for an import of a file of this text from its Menu. */
    static _TextFormatPage textFormatPage(_ItemListPage launcher, String text) {
        // The file is written under the storage path, and storage must report mounted for the
        // import to read it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        FileIo.writeToFile(text, Settings.mSdPath + "/Files", "Text.txt");
        return FileIoTest.formatPage(launcher, "Text.txt");
    }

    static String preview(_TextFormatPage page) {
        // The preview is HTML loaded into a WebView, and the last data loaded holds the table of
        // the split text.
        return shadowOf((android.webkit.WebView) page.findViewById(R.id.preview_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theTextFormatChosenSplitsTheTextIntoCards() {
        String text = "uno;one\ndos;two";
        _TextFormatPage page = textFormatPage(TestStacks.startLauncher().get(), text);
        // The column divider row is found through its label text, and the row's button opens the
        // list of dividers.
        android.view.ViewGroup dividerRow = (android.view.ViewGroup) ((android.widget.TextView) findLabel(page, R.string.column_divider_label)).getParent();
        dividerRow.findViewById(R.id.button).performClick();
        FilterPageTest.pick("Semicolon");
        // With a semicolon as divider, each line splits into two cells; for example, uno;one gives
        // the cells uno and one.
        assertTrue(preview(page), preview(page).contains("<td>uno</td>") && preview(page).contains("<td>two</td>"));
        page.findViewById(R.id.ok_button).performClick();
        // OK hands the chosen divider back in the columnDivider extra of the result.
        assertEquals(";", shadowOf(page).getResultIntent().getStringExtra("columnDivider"));

        // The same text is then imported directly into a new stack named Numbers under the top
        // node, one card per line.
        CardNode stack = FileIo.importCardsFromString(page, text, _ItemListPage.sTopNode.getFullName(), "Numbers", null);
        assertEquals("uno=one;dos=two", cards(stack));
    }

    @Test
    public void textSharedWithTheProgramBecomesAStackOfCards() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        // The shared text divides question from answer with tabs, and its subject names the new
        // stack.
        Intent share = CopyPageTest.shared(_TextFormatPage.class, "uno\tone\ndos\ttwo").putExtra(Intent.EXTRA_SUBJECT, "Numbers");
        _TextFormatPage page = Robolectric.buildActivity(_TextFormatPage.class, share).setup().get();
        // The format page starts the launcher with the import instead of showing itself, and the
        // test hands that intent to the running launcher as a new one.
        Intent shown = shadowOf(page).getNextStartedActivity();
        assertEquals(_ItemListPage.class.getName(), shown.getComponent().getClassName());
        launcher.newIntent(shown);
        assertEquals("uno=one;dos=two", cards(_ItemListPage.sTopNode.getNode("Numbers")));
        // Once the launcher returns RESULT_OK, the format page finishes.
        shadowOf(page).receiveResult(shown, android.app.Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void whatThePagesRefuse() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode stack = TestStacks.addStack("Spanish", "el gato", "the cat");
        launcher.pause().resume();

        // multi edit: adding a field to the tags works on selected cards, not on selected stacks
        CardTopNode top = _ItemListPage.sTopNode;
        // Selecting a sub-stack under Spanish puts a stack in the selection, which the add-to-tags
        // operation refuses with a warning.
        stack.insertNode(new CardNode(_ItemListPage.sDatabase, top, stack, "Verbs", true, false)).setSelected(true);
        _MultiEditPage multi = fromRowMenu(launcher.get(), "Spanish", "Multi edit", _MultiEditPage.class);
        multi.findViewById(R.id.op_button).performClick();
        FilterPageTest.pick("Add field to tags");
        assertTrue(FilterPageTest.dialogText().contains(multi.getString(R.string.warn_add_to_tags_only_works_with_selected_cards)));
        // After the warning the operation button falls back to swap fields.
        assertEquals("Swap fields", ((android.widget.Button) multi.findViewById(R.id.op_button)).getText().toString());

        // replace: outside a card search there are no cards to replace in
        _ReplacePage none = fromMenu(launcher.get(), "Replace", _ReplacePage.class);
        // Opened from the launcher rather than from a search, the page disables both replace
        // buttons.
        assertTrue(!none.findViewById(R.id.replace_button).isEnabled() && !none.findViewById(R.id.replace_all_button).isEnabled());

        // text format: an empty count of lines to ignore is refused, a count beyond the text is cut to its last line
        _TextFormatPage format = textFormatPage(launcher.get(), "uno\tone\ndos\ttwo\ntres\tthree");
        android.view.ViewGroup ignoreRow = (android.view.ViewGroup) findLabel(format, R.string.ignore_lines_label).getParent();
        // First 1 is accepted, then the empty count is refused and the button keeps showing 1, and
        // last 5 is more than the three lines of text.
        for (String count : new String[] {"1", "", "5"}) {
            ignoreRow.findViewById(R.id.button).performClick();
            AlertDialog dialog = FilterPageTest.latest();
            ((android.widget.EditText) dialog.findViewById(R.id.search_text)).setText(count);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (!count.equals("5")) assertEquals("1", ((android.widget.Button) ignoreRow.findViewById(R.id.button)).getText().toString());
        }
        // A count of 5 is cut to 2, which skips uno and dos, so only tres is previewed.
        assertTrue(preview(format), !preview(format).contains("dos") && preview(format).contains("<td>tres</td>"));
        format.findViewById(R.id.ok_button).performClick();
        // The result reports the cut count, 2, rather than the 5 typed in.
        assertEquals(2, shadowOf(format).getResultIntent().getIntExtra("ignoreLines", -1));
    }

    static android.view.View findLabel(_TextFormatPage page, int textId) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(found, page.getString(textId), android.view.View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches the string resource is taken as the label; if none
        // matches, get throws IndexOutOfBoundsException.
        return found.get(0);
    }
}
