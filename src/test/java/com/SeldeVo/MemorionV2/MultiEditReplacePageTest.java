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
        Cursor cursor = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"Field1", "Field2"},
                stack.getSqlFullNameExact(), null, null, null, "_id");
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) out.append(out.length() > 0 ? ";" : "").append(cursor.getString(0)).append('=').append(cursor.getString(1));
        cursor.close();
        return out.toString();
    }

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
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            AlertDialog now = FilterPageTest.latest();
            if (now != null && now != before && now.isShowing() && !(now instanceof android.app.ProgressDialog)) return now;
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void multiEditSwapsTheFieldsOfEveryCardOfTheStack() {
        TestStacks.startLauncher();
        CardNode stack = TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye");
        TestStacks.addStack("French", "merci", "thanks");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), _MultiEditPage.class)
                .putExtra("nodeFullName", stack.getFullName());
        _MultiEditPage page = Robolectric.buildActivity(_MultiEditPage.class, intent).setup().get();

        page.findViewById(R.id.execute_button).performClick();  // the first command: swap fields 1 and 2
        AlertDialog result = awaitDialog(null);
        assertEquals("hello=hola;goodbye=adios", cards(stack));
        assertEquals("merci=thanks", cards(_ItemListPage.sTopNode.getNode(1)));
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // exit
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void replaceChangesTheWordInEachCardFound() {
        TestStacks.startLauncher();
        CardNode stack = TestStacks.addStack("Spanish", "el gato", "the cat", "el perro", "the dog", "el pez", "the fish");
        Settings.setSearchText("the");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), _ReplacePage.class)
                .putExtra("searchNodeName", stack.getFullName()).putExtra("inText", cardIds(stack))
                .putExtra("subTitle", "the");
        _ReplacePage page = Robolectric.buildActivity(_ReplacePage.class, intent).setup().get();
        ((android.widget.EditText) page.findViewById(R.id.replace_text)).setText("a");
        for (int i = 0; i < 3; i++) page.findViewById(R.id.replace_button).performClick();
        assertEquals("el gato=a cat;el perro=a dog;el pez=a fish", cards(stack));
        assertTrue(FilterPageTest.dialogText(), FilterPageTest.dialogText().contains("Finished all cards."));
        FilterPageTest.latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    /** The format page as the launcher opens it for an import of a file of this text from its Menu. */
    static _TextFormatPage textFormatPage(_ItemListPage launcher, String text) {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        FileIo.writeToFile(text, Settings.mSdPath + "/Files", "Text.txt");
        return FileIoTest.formatPage(launcher, "Text.txt");
    }

    static String preview(_TextFormatPage page) {
        return shadowOf((android.webkit.WebView) page.findViewById(R.id.preview_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theTextFormatChosenSplitsTheTextIntoCards() {
        String text = "uno;one\ndos;two";
        _TextFormatPage page = textFormatPage(TestStacks.startLauncher().get(), text);
        android.view.ViewGroup dividerRow = (android.view.ViewGroup) ((android.widget.TextView) findLabel(page, R.string.column_divider_label)).getParent();
        dividerRow.findViewById(R.id.button).performClick();
        FilterPageTest.pick("Semicolon");
        assertTrue(preview(page), preview(page).contains("<td>uno</td>") && preview(page).contains("<td>two</td>"));
        page.findViewById(R.id.ok_button).performClick();
        assertEquals(";", shadowOf(page).getResultIntent().getStringExtra("columnDivider"));

        CardNode stack = FileIo.importCardsFromString(page, text, _ItemListPage.sTopNode.getFullName(), "Numbers", null);
        assertEquals("uno=one;dos=two", cards(stack));
    }

    @Test
    public void textSharedWithTheProgramBecomesAStackOfCards() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        Intent share = CopyPageTest.shared(_TextFormatPage.class, "uno\tone\ndos\ttwo").putExtra(Intent.EXTRA_SUBJECT, "Numbers");
        _TextFormatPage page = Robolectric.buildActivity(_TextFormatPage.class, share).setup().get();
        Intent shown = shadowOf(page).getNextStartedActivity();
        assertEquals(_ItemListPage.class.getName(), shown.getComponent().getClassName());
        launcher.newIntent(shown);
        assertEquals("uno=one;dos=two", cards(_ItemListPage.sTopNode.getNode("Numbers")));
        shadowOf(page).receiveResult(shown, android.app.Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void whatThePagesRefuse() {
        _ItemListPage launcher = TestStacks.startLauncher().get();
        CardNode stack = TestStacks.addStack("Spanish", "el gato", "the cat");

        // multi edit: adding a field to the tags works on selected cards, not on selected stacks
        stack.setSelected(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), _MultiEditPage.class)
                .putExtra("nodeFullName", _ItemListPage.sTopNode.getFullName());
        _MultiEditPage multi = Robolectric.buildActivity(_MultiEditPage.class, intent).setup().get();
        multi.findViewById(R.id.op_button).performClick();
        FilterPageTest.pick("Add field to tags");
        assertTrue(FilterPageTest.dialogText().contains(multi.getString(R.string.warn_add_to_tags_only_works_with_selected_cards)));
        assertEquals("Swap fields", ((android.widget.Button) multi.findViewById(R.id.op_button)).getText().toString());

        // replace: nothing to replace without cards found; a replacement naming a group the search lacks
        Settings.setSearchText("the");
        intent = new Intent(RuntimeEnvironment.getApplication(), _ReplacePage.class).putExtra("subTitle", "the");
        _ReplacePage none = Robolectric.buildActivity(_ReplacePage.class, intent).create().get();
        assertTrue(!none.findViewById(R.id.replace_button).isEnabled() && !none.findViewById(R.id.replace_all_button).isEnabled());
        intent.putExtra("inText", cardIds(stack));
        _ReplacePage replace = Robolectric.buildActivity(_ReplacePage.class, intent).setup().get();
        ((android.widget.EditText) replace.findViewById(R.id.replace_text)).setText("$1");
        assertEquals("Error in replacement", ((android.widget.TextView) replace.findViewById(R.id.to_text)).getText().toString());

        // text format: an empty count of lines to ignore is refused, a count beyond the text is cut to its last line
        _TextFormatPage format = textFormatPage(launcher, "uno\tone\ndos\ttwo\ntres\tthree");
        android.view.ViewGroup ignoreRow = (android.view.ViewGroup) findLabel(format, R.string.ignore_lines_label).getParent();
        for (String count : new String[] {"1", "", "5"}) {
            ignoreRow.findViewById(R.id.button).performClick();
            AlertDialog dialog = FilterPageTest.latest();
            ((android.widget.EditText) dialog.findViewById(R.id.search_text)).setText(count);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (!count.equals("5")) assertEquals("1", ((android.widget.Button) ignoreRow.findViewById(R.id.button)).getText().toString());
        }
        assertTrue(preview(format), !preview(format).contains("dos") && preview(format).contains("<td>tres</td>"));
        format.findViewById(R.id.ok_button).performClick();
        assertEquals(2, shadowOf(format).getResultIntent().getIntExtra("ignoreLines", -1));
    }

    static android.view.View findLabel(_TextFormatPage page, int textId) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(found, page.getString(textId), android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
