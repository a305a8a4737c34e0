package com.SeldeVo.MemorionV2;

import static com.SeldeVo.MemorionV2.StackConfigPageTest.configure;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.launch;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.press;
import static com.SeldeVo.MemorionV2.StackConfigPageTest.tap;
import static com.SeldeVo.MemorionV2.TMEditPageTest.giveBack;
import static com.SeldeVo.MemorionV2.TMEditPageTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommitPageTest {
    static int cardsInStudy() {
        return _ItemListPage.sDatabase.queryCursorGetN("IsNode = 0 AND InDrill != 0");
    }

    @Test
    public void cardsCommittedDailyOnTheAutoTabAreSavedAndActivated() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye", "gracias", "thanks");
        ActivityController<_StackConfigPage> c = configure(node);
        _StackConfigPage config = c.get();
        tap(config.findViewById(R.id.auto_awake_group));
        _CommitPage commit = next(config, _CommitPage.class);
        TabHost tabs = commit.findViewById(android.R.id.tabhost);
        assertEquals(commit.getString(R.string.auto_tab), tabs.getCurrentTabTag());

        commit.findViewById(R.id.inc_button).performClick();
        commit.findViewById(R.id.inc_button).performClick();
        assertEquals("2 cards per day", ((Button) commit.findViewById(R.id.cards_button)).getText().toString());
        commit.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(commit).getResultCode());
        giveBack(config, commit);
        assertEquals(2, node.getAuto());

        config.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        c.pause().stop().destroy();
        CardTopNode top = new CardTopNode(_ItemListPage.sDatabase, null, "Database", false);
        top.readFromNodeDatabase();
        assertEquals(2, top.getNode(node.getFullName().split("/")).getAutoDirect());

        // the daily auto commit takes that many cards into study
        assertEquals(0, cardsInStudy());
        assertEquals(2, node.doAuto(1000));
        assertEquals(2, cardsInStudy());
    }

    @Test
    public void anAutoAboveResetsTheSubstacksAutoAndDiscardingPutsItBack() {
        launch();
        CardNode parent = TestStacks.addStack("Languages");
        CardNode child = parent.insertNode(new CardNode(_ItemListPage.sDatabase, _ItemListPage.sTopNode, parent, "Spanish", true, false));
        child.insertNewCard(new String[] {"hola", "hello"});
        child.setAuto(3);
        _ItemListPage.sTopNode.saveToNodeDatabase("test");

        _StackConfigPage config = configure(parent).get();
        tap(config.findViewById(R.id.auto_awake_group));
        _CommitPage commit = next(config, _CommitPage.class);
        commit.findViewById(R.id.inc_button).performClick();
        assertTrue(((TextView) commit.findViewById(R.id.hint_label)).getText().toString().contains("Auto of substack(s) will be reset"));
        commit.findViewById(R.id.ok_button).performClick();
        giveBack(config, commit);
        assertEquals(1, parent.getAutoDirect());
        assertEquals(0, child.getAutoDirect());

        config.onBackPressed();
        press(AlertDialog.BUTTON_NEUTRAL); // Discard
        assertTrue(config.isFinishing());
        assertEquals(0, parent.getAutoDirect());
        assertEquals(3, child.getAutoDirect());
    }
}
