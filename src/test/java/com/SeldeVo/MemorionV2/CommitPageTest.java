/*
 * Robolectric tests of the commit page, which sets how many new cards of a stack are committed for
 * learning, either once or automatically each day. Each test starts the launcher and adds stacks
 * through TestStacks, then reaches the commit page from a stack's config page or from the
 * launcher's stack menu. It checks the outcome through newCards, which queries the static database
 * the pages share. On the config page, the back press and the dialog button that follow decide
 * whether an auto value is saved or discarded.
 */
package com.SeldeVo.MemorionV2;

import static com.SeldeVo.MemorionV2.StackConfigPageTest.configure;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.launch;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.pick;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.sLauncher;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.press;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.tap;
import static com.SeldeVo.MemorionV2.TMEditPageTest.giveBack;
import static com.SeldeVo.MemorionV2.TMEditPageTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
public class CommitPageTest {
    /**
     * Counts the rows the tests treat as new cards: cards that are not nodes, are not in the drill
     * and have a commit day of -1.
     */
    static int newCards() {
        return _ItemListPage.sDatabase.queryCursorGetN("IsNode = 0 AND InDrill = 0 AND DayCommmited = -1");
    }

    @Test
    public void cardsCommittedDailyOnTheAutoTabAreSaved() {
        launch();
        // The stack gets three cards, one from each pair of field values.
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye", "gracias", "thanks");
        ActivityController<_StackConfigPage> c = configure(node);
        _StackConfigPage config = c.get();
        // Tapping the auto-awake group starts the commit page, which opens on its Auto tab.
        tap(config.findViewById(R.id.auto_awake_group));
        _CommitPage commit = next(config, _CommitPage.class);
        TabHost tabs = commit.findViewById(android.R.id.tabhost);
        assertEquals(commit.getString(R.string.auto_tab), tabs.getCurrentTabTag());

        commit.findViewById(R.id.inc_button).performClick();
        commit.findViewById(R.id.inc_button).performClick();
        // Two increments from the page's start value give the label checked here.
        assertEquals("2 cards per day", ((Button) commit.findViewById(R.id.cards_button)).getText().toString());
        commit.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(commit).getResultCode());
        // Handing the commit page's result back to the config page sets the node's auto value in
        // memory; it is not saved yet.
        giveBack(config, commit);
        assertEquals(2, node.getAuto());

        // Back with the positive button saves the change, and destroying the config page ends its
        // part before the database is read again.
        config.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        c.pause().stop().destroy();
        // A fresh top node read from the node database shows that the value of 2 was persisted,
        // not just kept on the old node object; getNode takes the path split at "/".
        CardTopNode top = new CardTopNode(_ItemListPage.sDatabase, null, "Database", false);
        top.readFromNodeDatabase();
        assertEquals(2, top.getNode(node.getFullName().split("/")).getAutoDirect());
    }

    /** Back to the stack list (Learn opened the stack), then the commit entry of the only stack's menu. */
    static _CommitPage commitFromMenu() {
        // Learn left the stack open, so back returns to the stack list before the long click on
        // its first row opens the menu.
        sLauncher.get().onBackPressed();
        ListView list = sLauncher.get().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        pick("Commit cards");
        return next(sLauncher.get(), _CommitPage.class);
    }

    /** Robolectric's TabHost puts no tab into the tab row, which the page colors: the framework's runs. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    /**
     * Like FrameworkTabHost, an empty shadow, so TabSpec's framework methods run and the tabs it
     * builds reach the tab row.
     */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /**
     * Both shadows are needed so that getChildTabViewAt(1) below finds a real tab view to click.
     */
    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void theLauncherCommitsNewCardsOnceAndByAutoOnTheFirstStartOfANewDay() {
        launch();
        // Four cards, all new at first.
        TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye", "gato", "cat", "perro", "dog");

        // Learn finds nothing to play: the commit page opens on Once; Cancel commits none.
        giveBack(sLauncher.get(), CardPlayPageTest.learn(sLauncher));
        _CommitPage commit = next(sLauncher.get(), _CommitPage.class);
        assertEquals(commit.getString(R.string.once_tab), ((TabHost) commit.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        commit.findViewById(R.id.cancel_button).performClick();
        giveBack(sLauncher.get(), commit);
        // Cancel keeps all four cards new.
        assertEquals(4, newCards());

        // Once with 2 from the stack menu: two cards to learn, and a reminder is set.
        commit = commitFromMenu();
        ((TabHost) commit.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Three decrements bring the count to the 2 that the card count below expects.
        for (int i = 0; i < 3; i++) commit.findViewById(R.id.dec_button).performClick();
        commit.findViewById(R.id.ok_button).performClick();
        giveBack(sLauncher.get(), commit);
        // Committing two of the four leaves 2 new cards.
        assertEquals(2, newCards());
        // Committing once schedules an alarm as the reminder.
        assertNotNull(shadowOf((AlarmManager) sLauncher.get().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        _CardPlayPage play = CardPlayPageTest.learn(sLauncher);
        CardPlayPageTest.grade(play, R.id.good_button);
        CardPlayPageTest.grade(play, R.id.good_button);
        assertEquals("All 2 cards played.\n\nScore: 18", CardPlayPageTest.text(play, R.id.empty_view));

        // Auto with 2 a day: the first start on the next day commits two more, a later start none.
        commit = commitFromMenu();
        commit.findViewById(R.id.inc_button).performClick();
        commit.findViewById(R.id.inc_button).performClick();
        commit.findViewById(R.id.ok_button).performClick();
        giveBack(sLauncher.get(), commit);
        // A resume on the same day commits nothing, so both remaining cards stay new.
        sLauncher.pause().resume();
        assertEquals(2, newCards());
        int daysUsed = Settings.getUniqueDaysUsed();
        // Moving the last review day one day back makes the next resume count as the first start
        // of a new day.
        Settings.setLastReviewDay(CardDatabase.getTodayAsDay() - 1);
        sLauncher.pause().resume();
        // That start commits the last 2 cards: none stay new, 2 are counted as committed today,
        // and the count of days used grows by one.
        assertEquals(0, newCards());
        assertEquals(2, Settings.sCommittedToday);
        assertEquals(daysUsed + 1, Settings.getUniqueDaysUsed());
    }

    @Test
    public void anAutoAboveResetsTheSubstacksAutoAndDiscardingPutsItBack() {
        launch();
        CardNode parent = TestStacks.addStack("Languages");
        // The child stack holds one card and an auto value of 3 of its own; saving the top node
        // puts both in the database before the config page opens.
        CardNode child = parent.insertNode(new CardNode(_ItemListPage.sDatabase, _ItemListPage.sTopNode, parent, "Spanish", true, false));
        child.insertNewCard(new String[] {"hola", "hello"});
        child.setAuto(3);
        _ItemListPage.sTopNode.saveToNodeDatabase("test");

        _StackConfigPage config = configure(parent).get();
        tap(config.findViewById(R.id.auto_awake_group));
        _CommitPage commit = next(config, _CommitPage.class);
        commit.findViewById(R.id.inc_button).performClick();
        // Raising the parent's auto from 0 to 1 brings up a hint that the substack's auto will be
        // reset.
        assertTrue(((TextView) commit.findViewById(R.id.hint_label)).getText().toString().contains("Auto of substack(s) will be reset"));
        commit.findViewById(R.id.ok_button).performClick();
        giveBack(config, commit);
        // After the hand-back, the parent holds 1 and the child's 3 is reset to 0.
        assertEquals(1, parent.getAutoDirect());
        assertEquals(0, child.getAutoDirect());

        config.onBackPressed();
        // Discard finishes the config page without saving and restores both earlier values: 0 for
        // the parent, 3 for the child.
        press(AlertDialog.BUTTON_NEUTRAL); // Discard
        assertTrue(config.isFinishing());
        assertEquals(0, parent.getAutoDirect());
        assertEquals(3, child.getAutoDirect());
    }
}
