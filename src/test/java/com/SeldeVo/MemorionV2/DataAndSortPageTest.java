/*
 * Drives the sort page from its two callers: the stack configuration page, reached from the
 * launcher's Menu, and a column header of the filter page. Each test taps order buttons, picks a
 * direction from the list dialog, presses Done and checks the "orderBy" string in the result
 * intent. That result is then handed back to the caller, either to read Settings.sOrderBy or to
 * see the launcher list the cards in that order. Further checks cover the asynchronous shuffle,
 * which writes a RandomList value per card, and a page opened for a stack that no longer exists.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The sort page as the stack configuration and the filter page open it. */
@RunWith(RobolectricTestRunner.class)
public class DataAndSortPageTest {
    /** The sort page as the stack configuration of the first stack, open in the launcher, opens it. */
    static Intent sortIntentOfStackConfig(ActivityController<_StackConfigPage>[] config) {
        // The caller passes a one-element array and gets the configuration page's controller back
        // in it, since the method can return only the sort intent; the tests need the controller
        // later to deliver the result and pause the page.
        CardNode stack = _ItemListPage.sTopNode.getNode(0);
        stack.setFieldsToShow(2);
        // the launcher, in the stack, configures it from its Menu
        _ItemListPage launcher = (_ItemListPage) _ItemListPage.sContext;
        launcher.findViewById(R.id.item_list_menu_button).performClick();
        FilterPageTest.pick("Configure the stack");
        Intent configure = shadowOf(launcher).getNextStartedActivity();
        assertEquals(stack.getFullName(), configure.getStringExtra("nodeFullName"));
        config[0] = Robolectric.buildActivity(_StackConfigPage.class, configure).setup();
        // Both steps are needed for the click on the sort row to count: clearing the last click
        // time, and advancing the looper clock a full second past the 0.6 s guard.
        Settings.sLastClickTime = 0;  // the page takes no click within 0.6 s of the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        config[0].get().findViewById(R.id.sort_order_group).performClick();
        Intent sortIntent = shadowOf(config[0].get()).getNextStartedActivity();
        // Checking the component class makes sure the click opened the sort page and not some
        // other activity.
        assertEquals(_DataAndSortPage.class.getName(), sortIntent.getComponent().getClassName());
        return sortIntent;
    }

    @Test
    public void theOrderChosenForAStackListsItsCardsInThatOrder() {
        ActivityController<_ItemListPage> launcher = FilterPageTest.launcherInStack();
        @SuppressWarnings("unchecked") ActivityController<_StackConfigPage>[] config = new ActivityController[1];
        Intent sortIntent = sortIntentOfStackConfig(config);
        _DataAndSortPage sort = Robolectric.buildActivity(_DataAndSortPage.class, sortIntent).setup().get();

        sort.findViewById(R.id.order1_button).performClick();
        FilterPageTest.pick(sort.getString(R.string.sort_descending));
        sort.findViewById(R.id.done_button).performClick();
        assertTrue(sort.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
        Intent result = shadowOf(sort).getResultIntent();
        assertEquals("Field1 COLLATE NOCASE DESC", result.getStringExtra("orderBy"));

        // The result goes back to the configuration page. The configuration page is paused and the
        // launcher paused and resumed, so that the launcher builds its list again with the new
        // order.
        shadowOf(config[0].get()).receiveResult(sortIntent, Activity.RESULT_OK, result);
        config[0].pause();
        launcher.pause().resume();
        String rows = StartTest.rows(launcher.get().getListView());
        assertTrue(rows, rows.indexOf("hola") < rows.indexOf("gracias") && rows.indexOf("gracias") < rows.indexOf("adios"));
    }

    @Test
    public void theFilterPageSortsByOneColumnShuffleMixesTheStackAndAGoneStackClosesThePage() {
        ActivityController<_ItemListPage> launcher = FilterPageTest.launcherInStack();

        // from the filter page: the default sort, by one column at a time; no shuffle there
        _FilterPage filter = FilterPageTest.openFilterPage(launcher).get();
        filter.findViewById(R.id.head1_text).performClick();
        Intent sortIntent = shadowOf(filter).getNextStartedActivity();
        _DataAndSortPage sort = Robolectric.buildActivity(_DataAndSortPage.class, sortIntent).setup().get();
        // The filter page's sort offers no shuffle, so the button is hidden.
        assertEquals(View.INVISIBLE, sort.findViewById(R.id.shuffle_button).getVisibility());
        sort.findViewById(R.id.order1_button).performClick();
        FilterPageTest.pick(sort.getString(R.string.sort_descending));
        sort.findViewById(R.id.order2_button).performClick();
        FilterPageTest.pick(sort.getString(R.string.sort_ascending));
        // Choosing an order for column 2 resets column 1 to unsorted, because only one column
        // sorts at a time; the final string names Field2 alone.
        assertEquals(sort.getString(R.string.sort_unsorted), ((TextView) sort.findViewById(R.id.order1_button)).getText().toString());
        sort.findViewById(R.id.done_button).performClick();
        shadowOf(filter).receiveResult(sortIntent, Activity.RESULT_OK, shadowOf(sort).getResultIntent());
        // On the filter page, the returned order ends up in the shared Settings.sOrderBy.
        assertEquals("Field2 COLLATE NOCASE ASC", Settings.sOrderBy);

        // shuffle gives each card of the stack a random place and closes the page when done
        @SuppressWarnings("unchecked") ActivityController<_StackConfigPage>[] config = new ActivityController[1];
        sortIntent = sortIntentOfStackConfig(config);
        sort = Robolectric.buildActivity(_DataAndSortPage.class, sortIntent).setup().get();
        sort.findViewById(R.id.shuffle_button).performClick();
        // The shuffle finishes in the background, so the loop advances the looper in 50 ms steps,
        // at most 100 times (5 s of looper time), until the page finishes.
        for (int i = 0; i < 100 && !sort.isFinishing(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(sort.isFinishing());
        assertEquals("RandomList ASC", shadowOf(sort).getResultIntent().getStringExtra("orderBy"));
        android.database.Cursor cursor = _ItemListPage.sDatabase.getReadableDatabase().rawQuery(
                "SELECT COUNT(DISTINCT RandomList) FROM FlashCards WHERE RandomList > 0", null);
        cursor.moveToFirst();
        assertEquals(3, cursor.getInt(0));
        cursor.close();

        // a stack that is gone: the page closes at once
        sortIntent = new Intent(sortIntent).putExtra("nodeFullName", "Database/Gone");
        assertTrue(Robolectric.buildActivity(_DataAndSortPage.class, sortIntent).create().get().isFinishing());
    }
}
