package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The statistics of a stack (opened from the launcher's stack menu) and of one card. */
@RunWith(RobolectricTestRunner.class)
public class StatPageTest {
    /** Runs the page's background task to its end and the main looper after it. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 100 && Settings.sAsyncRunning; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long tap on the stack's row in the launcher, then "Statistics". */
    static _StatPage openStats(ActivityController<_ItemListPage> launcher) throws InterruptedException {
        launcher.pause().resume();
        _StatPage page = MultiEditReplacePageTest.fromRowMenu(launcher.get(), "Spanish", "Statistics", _StatPage.class);
        settle();
        return page;
    }

    static String text(_StatPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void stackStatisticsFollowAnAnsweredCard() throws InterruptedException {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Spanish");
        long first = node.insertNewCard(new String[] {"hola", "hello"});
        node.insertNewCard(new String[] {"adios", "goodbye"});
        _StatPage page = openStats(launcher);
        System.out.println(text(page, R.id.stat_left) + "\n" + text(page, R.id.stat_right));
        assertTrue(text(page, R.id.stat_right).startsWith("0\n2\n0 (0 %)\n2 (100 %)"));

        // The card is answered as the learning page does it.
        Card card = new Card("learn");
        card.readCard(_ItemListPage.sDatabase, (int) first);
        card.getNextInterval(page, node, 0, false, false, true, CardDatabase.getTodayAsDay(), -1, 3000L);
        card.rewriteCard(_ItemListPage.sDatabase.getWritableDatabase(), 2);

        page = openStats(launcher);
        System.out.println(text(page, R.id.stat_left) + "\n" + text(page, R.id.stat_right));
        assertTrue(text(page, R.id.stat_right).startsWith("0\n2\n1 (50 %)\n1 (50 %)"));
        int[][] grades = node.getHists(Constants.GRADES_IDX, 0);
        assertEquals(1, grades[0][0]);
        // Card stage pie: 1 inactive, 1 young card.
        assertEquals(1, node.getHists(Constants.CARD_STATUS_IDX, 0)[0][1]);
        assertEquals(1, node.getHists(Constants.CARD_STATUS_IDX, 0)[0][2]);

        // The card's own page, from a long tap on its row in the stack, shows its interval and history plot.
        launcher.pause().resume();
        launcher.get().getListView().performItemClick(null, MultiEditReplacePageTest.row(launcher.get(), "Spanish"), 0);
        _StatCardPage cardPage = MultiEditReplacePageTest.fromRowMenu(launcher.get(), "hola", "Statistics", _StatCardPage.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String values = ((TextView) cardPage.findViewById(R.id.stat_right)).getText().toString();
        System.out.println(((TextView) cardPage.findViewById(R.id.stat_left)).getText() + "\n" + values);
        assertTrue(values.startsWith(card.currInt + " days ("));
        assertEquals(View.VISIBLE, cardPage.findViewById(R.id.plot_1_view).getVisibility());
        assertTrue(((android.widget.ImageView) cardPage.findViewById(R.id.plot_1_view)).getDrawable() != null);
    }

    @Test
    public void allPlotsAreDrawnAndTheChoiceIsSaved() throws InterruptedException {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        _StatPage page = openStats(launcher);
        page.findViewById(R.id.select_plots_button).performClick();
        page.findViewById(R.id.select_all_button).performClick();
        page.findViewById(R.id.select_plots_button).performClick();
        android.app.AlertDialog save = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A stack has the 21 card plots; the tracker plots belong to the top level.
        assertEquals(21, Settings.sGraphsConfig.split(",").length);
        assertTrue(Settings.sGraphsConfig.startsWith("cardStatus,reviewAnswers,knowledge,"));
        int drawn = 0;
        for (int i = 1; i <= 29; i++) {
            android.widget.ImageView plot = page.findViewById(page.getResources().getIdentifier("plot_" + i + "_view", "id", page.getPackageName()));
            if (plot != null && plot.getVisibility() == View.VISIBLE && plot.getDrawable() != null) drawn++;
        }
        // Every plot the user mode offers is drawn, well beyond the default three.
        assertEquals(_StatPage.mMapToGraph.size(), drawn);
        assertTrue(drawn > 3);
    }

    @Test
    public void touchingThePlotOfANewCardKeepsItsPageOpen() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        launcher.get().getListView().performItemClick(null, MultiEditReplacePageTest.row(launcher.get(), "Spanish"), 0);
        _StatCardPage cardPage = MultiEditReplacePageTest.fromRowMenu(launcher.get(), "hola", "Statistics", _StatCardPage.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The card was never answered, so there is no plot behind the view.
        cardPage.findViewById(R.id.plot_1_view).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(!cardPage.isFinishing());
    }
}
