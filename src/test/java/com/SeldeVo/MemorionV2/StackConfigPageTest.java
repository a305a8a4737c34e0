package com.SeldeVo.MemorionV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StackConfigPageTest {
    /** Taps a view as a user does: the page ignores taps less than 0.6 s apart. */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row of the latest dialog's list whose text holds the given text. */
    static void pick(String start) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(start)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(list.getAdapter().getItem(i)).append(" | ");
        fail("no row " + start + " in " + rows);
    }

    static ActivityController<_ItemListPage> sLauncher;

    /** A fresh launcher, as on a fresh install. */
    static void launch() {
        sLauncher = TestStacks.startLauncher();
        Settings.sLastClickTime = 0; // the time of a tap in an earlier test
    }

    /** Configures the stack, the launcher's only one, from its menu (a long tap on its row). */
    static ActivityController<_StackConfigPage> configure(CardNode node) {
        sLauncher.pause().resume();
        _ItemListPage launcher = sLauncher.get();
        ListView list = launcher.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        pick("Configure");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(node.getFullName(), intent.getStringExtra("nodeFullName"));
        ActivityController<_StackConfigPage> c = Robolectric.buildActivity(_StackConfigPage.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void configuresAStackAndSavesItsSettings() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        ActivityController<_StackConfigPage> c = configure(node);
        _StackConfigPage page = c.get();

        // the foreign language
        tap(page.findViewById(R.id.languages_group).findViewById(R.id.info2));
        pick("Spanish");
        // a field name, typed on the edit page the field list opens
        tap(page.findViewById(R.id.field_names_group));
        pick("Question");
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(_EditAndSelectPage.class.getName(), edit.getComponent().getClassName());
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("editText", "Front"));
        // the theme color and a learning option
        tap(page.findViewById(R.id.color_group));
        pick("Red");
        tap(page.findViewById(R.id.default_diff_group));
        press(AlertDialog.BUTTON_POSITIVE); // the first time a help on the intervals comes first
        pick("Difficult");

        // leaving asks to save
        page.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        c.pause().stop().destroy();

        // the stack as the program reads it back from the database
        CardTopNode top = new CardTopNode(_ItemListPage.sDatabase, null, "Database", false);
        top.readFromNodeDatabase();
        CardNode saved = top.getNode(node.getFullName().split("/"));
        assertTrue(saved.getLanguage2().startsWith("Spanish"));
        assertEquals("Front", saved.getFieldNames()[0]);
        assertEquals("Dk Red", saved.getThemeColor());
        assertEquals(50, saved.getDefaultDiff());
    }

    @Test
    public void anEmptyStackNameIsNotTakenAndARenameGoesBackToTheCaller() {
        launch();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        ActivityController<_StackConfigPage> c = configure(node);
        _StackConfigPage page = c.get();

        tap(page.findViewById(R.id.node_name_group));
        Intent editIntent = shadowOf(page).getNextStartedActivity();
        _EditAndSelectPage edit = Robolectric.buildActivity(_EditAndSelectPage.class, editIntent).setup().get();
        EditText text = edit.findViewById(R.id.edit_text);
        assertEquals("Spanish", text.getText().toString());
        // an empty name is replaced by a valid one and the page stays open
        text.setText("");
        edit.findViewById(R.id.ok_button).performClick();
        assertEquals(edit.getString(R.string.info_changed_to_valid_node_name), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Unknown", text.getText().toString());
        text.setText("Castellano");
        edit.findViewById(R.id.ok_button).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(page).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        page.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(1, result.getIntExtra("comCode", 0));
        assertEquals(node.getFullName(), result.getStringExtra("sourceNodeFullName"));
        assertEquals("Castellano", result.getStringExtra("targetNodeName"));

        // the launcher renames the stack; its card moves with it
        shadowOf(sLauncher.get()).receiveResult(page.getIntent(), Activity.RESULT_OK, result);
        assertNull(_ItemListPage.sTopNode.getNode("Spanish"));
        assertNotNull(_ItemListPage.sTopNode.getNode("Castellano"));
        Cursor cards = _ItemListPage.sDatabase.getReadableDatabase().rawQuery(
                "SELECT Field1 FROM FlashCards WHERE Node = ?", new String[] {"Castellano"});
        assertEquals(1, cards.getCount());
        cards.close();
    }
}
