package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The language wizard: adding a stack from the launcher, and adding a topic of the wizard table to a language stack. */
@RunWith(RobolectricTestRunner.class)
public class LanguageWizardPageTest {
    @Test
    public void addStackCreatesTheStackOfTheChosenTypeAndDirection() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        launcher.get().findViewById(R.id.item_list_add_stack_button).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        _LanguageWizardPage page = Robolectric.buildActivity(_LanguageWizardPage.class, intent).setup().get();

        // OK before a stack type is chosen keeps the page open
        page.findViewById(R.id.ok_button).performClick();
        assertFalse(page.isFinishing());

        page.findViewById(R.id.stack_type_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Basic
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.direction_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 1 » 2
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = page.findViewById(R.id.lw_name1_edit);
        assertEquals("Unknown", name.getText().toString());
        name.setText("Spanish");
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.ok_button).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        shadowOf(launcher.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        CardNode stack = _ItemListPage.sTopNode.getNode("Spanish");
        assertNotNull(stack);
        assertEquals(0, stack.getWizMod());
        assertTrue(StartTest.rows(launcher.get().getListView()).contains("Spanish"));
    }

    /**
     * Fresh install: Menu > "Language wizard" on the top stack, Spanish, OK makes the Spanish language stack; the
     * launcher opens it, and its add-stack button opens the wizard in its own mode: the topics of the stack.
     */
    static _LanguageWizardPage topicWizard(ActivityController<_ItemListPage> launcher) {
        launcher.get().findViewById(R.id.item_list_menu_button).performClick();
        StackConfigPageTest.pick("Language wizard");
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        _LanguageWizardPage page = Robolectric.buildActivity(_LanguageWizardPage.class, intent).setup().get();
        page.findViewById(R.id.foreign_button).performClick();
        StackConfigPageTest.pick("Spanish");
        page.findViewById(R.id.ok_button).performClick();
        TMEditPageTest.giveBack(launcher.get(), page);
        launcher.pause().resume();
        ListView list = launcher.get().getListView();
        assertTrue(StartTest.rows(list).contains("{Es} Spanish"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        launcher.get().findViewById(R.id.item_list_add_stack_button).performClick();
        intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertFalse(intent.hasExtra("wizMod"));
        page = Robolectric.buildActivity(_LanguageWizardPage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** Taps the topic in the wizard's list; for an unavailable one it presses "Improve FoM" and returns the page started. */
    static Intent tapTopic(_LanguageWizardPage page, String topic) {
        ListView topics = page.findViewById(android.R.id.list);
        int i = 0;
        while (!topics.getAdapter().getItem(i).toString().equals(topic)) i++;
        topics.performItemClick(topics.getAdapter().getView(i, null, topics), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()) return null;
        StackConfigPageTest.press(AlertDialog.BUTTON_NEUTRAL);
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void aLanguageStackGetsTheWordsOfATopicAndAnUnavailableTopicOpensTheFoMPage() throws InterruptedException {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        Settings.setUniqueDaysUsed(10); // the day from which FoM is shown: topics below the FoM level are unavailable
        _LanguageWizardPage page = topicWizard(launcher);
        // the language stack that the wizard made has the words of its first topic
        CardNode spanish = _ItemListPage.sTopNode.getNode("{Es} Spanish");
        assertEquals(4, spanish.mNodes.get(0).getnTotal(null));

        assertNull(tapTopic(page, "Food I"));
        page.findViewById(R.id.ok_button).performClick();
        // the cards are imported in the background
        CardNode topic = null;
        for (int i = 0; i < 200 && (topic == null || topic.getnTotal(null) == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            topic = spanish.getnNodes() > 1 ? spanish.mNodes.get(1) : null;
            Thread.sleep(50);
        }
        assertNotNull(topic);
        assertTrue(topic.getName().endsWith("Food I"));
        assertEquals(4, topic.getnTotal(null));
        Cursor c = _ItemListPage.sDatabase.queryCursor(false, false, "FlashCards", new String[] {"Field1", "Field2"},
                topic.getSqlFullNameExact() + " AND Field2 = 'pan'", null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("bread", c.getString(0));
        c.close();

        // a topic of group 2 is below the FoM level 0 of a new user
        Intent fom = tapTopic(page, "Food II");
        assertEquals(_FoMPage.class.getName(), fom.getComponent().getClassName());

        // Exit: the launcher lists the new topic stack
        page.findViewById(R.id.cancel_button).performClick();
        TMEditPageTest.giveBack(launcher.get(), page);
        launcher.pause().resume(); // back in front
        assertTrue(StartTest.rows(launcher.get().getListView()).contains("Food I"));
    }
}
