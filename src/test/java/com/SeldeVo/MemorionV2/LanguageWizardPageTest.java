package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    @Test
    public void aTopicOfALanguageStackGetsItsWordsFromTheWizardTable() throws InterruptedException {
        Activity launcher = TestStacks.startLauncher().get();
        CardNode french = TestStacks.addStack("{fr} French");
        french.setLanguage1("English (En)");
        french.setLanguage2("French (Fr)");
        Intent intent = new Intent(launcher, _LanguageWizardPage.class);
        intent.putExtra("node", french.getFullName());
        _LanguageWizardPage page = Robolectric.buildActivity(_LanguageWizardPage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView topics = page.findViewById(android.R.id.list);
        assertEquals("Greetings", topics.getAdapter().getItem(1).toString());
        topics.performItemClick(topics.getAdapter().getView(1, null, topics), 1, 1);
        page.findViewById(R.id.ok_button).performClick();
        // the cards are imported in the background
        CardNode topic = null;
        for (int i = 0; i < 200 && (topic == null || topic.getnTotal(null) == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            topic = french.getnNodes() > 0 ? french.mNodes.get(0) : null;
            Thread.sleep(50);
        }
        assertNotNull(topic);
        assertTrue(topic.getName().endsWith("Greetings"));
        assertEquals(4, topic.getnTotal(null));
        Cursor c = _ItemListPage.sDatabase.queryCursor(false, false, "FlashCards", new String[] {"Field1", "Field2"},
                topic.getSqlFullNameExact() + " AND Field2 = 'bonjour'", null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("hello", c.getString(0));
        c.close();
        assertNull(french.getNode("Food I"));
    }
}
