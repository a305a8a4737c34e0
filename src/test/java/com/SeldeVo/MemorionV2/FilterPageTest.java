/*
 * Robolectric tests that reach the filter page through the launcher's menu, build a filter by
 * tapping its labels and picking from list dialogs, then apply it and check which cards the list
 * page started from the filter shows. The helpers all work on the latest alert dialog that
 * ShadowAlertDialog records, and each tap is followed by idling the main looper so that posted
 * handlers run before the next step or assertion. launcherInStack has to run first: it adds a
 * "Spanish" stack of three cards and taps its row, so the filter page opens for that stack. The
 * second test also checks that incomplete criteria are refused and that an applied filter comes
 * back on the next visit and in the history.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The filter page as the launcher's menu opens it: the filter it applies lists the right cards. */
@RunWith(RobolectricTestRunner.class)
public class FilterPageTest {
    /**
     * Runs every task queued on the main looper, so handlers posted by a click or dialog have
     * taken effect before the caller goes on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the shadow's newest dialog, so a helper called when the newest dialog is not an
     * android.app.AlertDialog fails with a ClassCastException.
     */
    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the item with this text in the latest list dialog. */
    static void pick(String text) {
        AlertDialog dialog = latest();
        ListView list = dialog.getListView();
        // Items are matched by their toString text, exactly, so pick(">") selects the item ">" and
        // not one such as ">=".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no item matched, so a renamed label fails the test here instead of
        // tapping a wrong row.
        throw new AssertionError("no item " + text);
    }

    /** Opens the filter page from the menu of the launcher showing the stack. */
    static ActivityController<_FilterPage> openFilterPage(ActivityController<_ItemListPage> launcher) {
        _ItemListPage page = launcher.get();
        page.findViewById(R.id.item_list_menu_button).performClick();
        // Index 2 of the menu dialog is taken to be the filter entry; a reordered menu breaks this
        // step.
        shadowOf(latest()).clickOnItem(2);  // "Filter cards"
        idle();
        // The shadow only records the started intent, so the page is built by hand from it to
        // receive the same extras the launcher sent.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(_FilterPage.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(_FilterPage.class, intent).setup();
    }

    static ActivityController<_ItemListPage> launcherInStack() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye", "gracias", "thanks");
        // Pause and resume make the launcher refresh, so the stack added behind its back shows up
        // in its list.
        launcher.pause().resume();
        ListView list = launcher.get().getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return launcher;
    }

    @Test
    public void theFilterAppliedListsOnlyTheCardsItSelects() {
        ActivityController<_ItemListPage> launcher = launcherInStack();
        // Only "adios" gets Recalls 3, so the criterion Recalls > 2 built below is expected to
        // keep that single card.
        _ItemListPage.sDatabase.getWritableDatabase().execSQL("UPDATE FlashCards SET Recalls = 3 WHERE Field1 = 'adios'");
        ActivityController<_FilterPage> page = openFilterPage(launcher);
        _FilterPage filter = page.get();

        // Recalls > 2
        filter.findViewById(R.id.filter1_label).performClick();
        pick(filter.getString(R.string.col_recalls));
        filter.findViewById(R.id.operator1_label).performClick();
        pick(">");
        filter.findViewById(R.id.value1_label).performClick();
        AlertDialog valueDialog = latest();
        ((EditText) valueDialog.findViewById(R.id.search_text)).setText("2");
        // The positive button confirms the typed value; idling lets the page write it into the
        // value label checked next.
        valueDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2", ((TextView) filter.findViewById(R.id.value1_label)).getText().toString());

        filter.findViewById(R.id.apply_filter_button).performClick();
        // Applying starts a new list page instead of changing this one, so the result is checked
        // on a page built from that intent.
        Intent shown = shadowOf(filter).getNextStartedActivity();
        assertEquals(_ItemListPage.class.getName(), shown.getComponent().getClassName());
        _ItemListPage list = Robolectric.buildActivity(_ItemListPage.class, shown).setup().get();
        String rows = StartTest.rows(list.getListView());
        assertEquals(1, list.getListView().getCount());
        assertTrue(rows, rows.contains("adios"));
    }

    /** What the latest dialog shows. */
    static String dialogText() {
        // Renders the dialog's view tree as text, so a message can be found without knowing which
        // view holds it.
        return StartTest.screen(latest().getWindow().getDecorView(), "");
    }

    @Test
    public void incompleteCriteriaAreRefusedAndTheFiltersAreKeptInTheHistory() {
        ActivityController<_ItemListPage> launcher = launcherInStack();
        TestStacks.addStack("French", "merci", "thanks");
        // "merci" of the French stack matches both criteria too, and "hola" matches only Recalls,
        // so a single result proves both that the stack bounds the filter and that both criteria
        // apply.
        _ItemListPage.sDatabase.getWritableDatabase().execSQL("UPDATE FlashCards SET Recalls = 3, InDrill = 1 WHERE Field1 = 'adios' OR Field1 = 'merci'");
        _ItemListPage.sDatabase.getWritableDatabase().execSQL("UPDATE FlashCards SET Recalls = 3 WHERE Field1 = 'hola'");
        ActivityController<_FilterPage> page = openFilterPage(launcher);
        _FilterPage filter = page.get();

        // a value before its criterion, and an empty value, are refused
        filter.findViewById(R.id.value1_label).performClick();
        // Tapping the value before a column is chosen opens an error dialog instead of the value
        // dialog.
        assertTrue(dialogText(), dialogText().contains(filter.getString(R.string.err_first_define_leftmost_element)));
        filter.findViewById(R.id.filter1_label).performClick();
        pick(filter.getString(R.string.col_recalls));
        filter.findViewById(R.id.value1_label).performClick();
        AlertDialog valueDialog = latest();
        ((EditText) valueDialog.findViewById(R.id.search_text)).setText("");
        valueDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An empty value is not taken: the label keeps its placeholder.
        assertEquals("Select...", ((TextView) filter.findViewById(R.id.value1_label)).getText().toString());
        filter.findViewById(R.id.value1_label).performClick();
        valueDialog = latest();
        ((EditText) valueDialog.findViewById(R.id.search_text)).setText("2");
        valueDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        filter.findViewById(R.id.operator1_label).performClick();
        pick(">");

        // a second criterion, yes/no: compared by "=" only
        filter.findViewById(R.id.drop_filter2_button).performClick();
        filter.findViewById(R.id.filter2_label).performClick();
        pick(filter.getString(R.string.col_is_in_study));
        // For a yes/no column the operator tap only shows a toast, since "=" is the sole
        // comparison allowed.
        filter.findViewById(R.id.operator2_label).performClick();
        assertEquals(filter.getString(R.string.info_boolean_can_only_be_equal),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // both criteria hold for one card of the stack; the other stack stays out
        filter.findViewById(R.id.apply_filter_button).performClick();
        Intent shown = shadowOf(filter).getNextStartedActivity();
        _ItemListPage list = Robolectric.buildActivity(_ItemListPage.class, shown).setup().get();
        String rows = StartTest.rows(list.getListView());
        assertEquals(rows, 1, list.getListView().getCount());
        assertTrue(rows, rows.contains("adios"));

        // the filter is kept: the page opens with it next time, and lists it in its history
        page.pause();
        // A fresh page built from the same intent, after the first one paused, must show the
        // filter that was applied.
        _FilterPage again = Robolectric.buildActivity(_FilterPage.class, filter.getIntent()).setup().get();
        assertEquals(filter.getString(R.string.col_recalls), ((TextView) again.findViewById(R.id.filter1_label)).getText().toString());
        assertEquals(filter.getString(R.string.col_is_in_study), ((TextView) again.findViewById(R.id.filter2_label)).getText().toString());
        // The yes/no value was never picked in the test, yet it reads as true.
        assertEquals(filter.getString(R.string.true_string), ((TextView) again.findViewById(R.id.value2_label)).getText().toString());
        again.findViewById(R.id.history_button).performClick();
        String history = latest().getListView().getAdapter().getItem(0).toString();
        // The history entry writes criteria with column names such as "Recalls" and "inStudy", not
        // the labels shown on the page.
        assertTrue(history, history.contains("Recalls > 2") && history.contains("inStudy = true"));
    }
}
