/*
 * Builds the launcher over a fresh database, adds a stack of two cards, and prints the visible
 * text of the whole window and of each list row to standard output. screen walks the view tree,
 * and rows feeds each adapter row view through it. The test checks row counts and texts in the
 * stack list, inside the opened stack, and again after Back.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the launcher as a fresh install does and prints what its screen shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Depth first: a view that is not VISIBLE is skipped with all its children, each TextView with
     * text (buttons included, as they extend it) adds one line of indent, class name and text, and
     * each level of children is indented two more spaces.
     */
    static String screen(View v, String indent) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(indent).append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(screen(((ViewGroup) v).getChildAt(i), indent + "  "));
        return out.toString();
    }

    /** The rows as the list's adapter draws them. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // getView with a null convertView inflates a fresh row each time; the prefix row i: serves
        // as the indent, so every line of a row names its position.
        for (int i = 0; i < list.getCount(); i++) out.append(screen(list.getAdapter().getView(i, null, list), "row " + i + ": "));
        return out.toString();
    }

    @Test
    public void launcherStartsOnAFreshInstallAndListsItsStacks() {
        ActivityController<_ItemListPage> controller = TestStacks.startLauncher();
        assertNotNull(_ItemListPage.sDatabase);
        assertNotNull(_ItemListPage.sTopNode);
        TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye");
        controller.pause().resume();
        _ItemListPage page = controller.get();
        ListView list = page.getListView();
        System.out.println("Launcher " + page.getClass().getSimpleName() + "\n" + screen(page.getWindow().getDecorView(), "") + rows(list));
        assertEquals(1, list.getCount());
        assertTrue(rows(list).contains("Spanish"));

        // Open the stack: its rows show both cards.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        String rows = rows(list);
        System.out.println(rows);
        assertEquals(2, list.getCount());
        assertTrue(rows.contains("hola") && rows.contains("adios"));

        // Back leads out of the stack to the stack list again.
        page.onBackPressed();
        assertEquals(1, list.getCount());
        assertTrue(rows(list).contains("Spanish"));
    }
}
