/*
 * Robolectric tests of the copy page, which splits incoming text into card fields. Text arrives
 * either as a share intent, resolved through the package manager as another app's would be, or
 * from the clipboard through a card page's Buffer menu. Auto-assign fills the fields from the
 * lines. The append button then does one of two things. It either starts the launcher with subject
 * "sharedCard" or "appendToCard", and the launcher adds or opens the card, or it returns the
 * fields as a result to a card page that called it. cardsIn checks the database by stack path.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The copy page: text shared with the program or copied from the clipboard, split into card fields. */
@RunWith(RobolectricTestRunner.class)
public class CopyPageTest {
    /** Text shared by another program, sent to this page of the program as the package manager resolves it. */
    static Intent shared(Class<? extends Activity> page, String text) {
        // The intent matches what a sharing app sends: ACTION_SEND with plain text in EXTRA_TEXT.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Only an activity that the manifest's filters resolve for this intent is accepted, and
        // the intent is then aimed at it; if none matches, the test fails.
        for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(page.getName())) return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        throw new AssertionError("shared text does not reach " + page.getSimpleName());
    }

    /** Text shared with the program (as another app sends it). */
    static _CopyPage share(String text) {
        // setup runs the page through create, start and resume with the shared intent, and the
        // idle lets posted work finish.
        _CopyPage page = Robolectric.buildActivity(_CopyPage.class, shared(_CopyPage.class, text)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Counts the FlashCards rows whose ItemPath equals the stack's full name, and closes the
     * cursor even when counting throws.
     */
    static int cardsIn(String itemPath) {
        Cursor c = _ItemListPage.sDatabase.getReadableDatabase().rawQuery(
                "SELECT _id FROM FlashCards WHERE ItemPath = ?", new String[] {itemPath});
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void sharedTextBecomesANewCardInTheChosenStack() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Notes", "a", "b");
        // Two stacks, so the choice of target stack matters.
        CardNode vocab = TestStacks.addStack("Vocab", "Haus", "house");
        _CopyPage page = share("Baum\ntree");

        // choose the target stack, let the paragraphs fill the fields, add the card
        page.findViewById(R.id.change_node_button).performClick();
        // The stack dialog lists mSntFullPaths in order, so the index of the stack's full name is
        // its row in the dialog.
        int vocabIdx = Arrays.asList(_ItemListPage.sTopNode.mSntFullPaths).indexOf(vocab.getFullName());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(vocabIdx);
        shadowOf(Looper.getMainLooper()).idle();
        // Once a stack is chosen, the button offers to add a new card.
        assertEquals("Add card", ((Button) page.findViewById(R.id.append_to_card_button)).getText().toString());
        page.findViewById(R.id.auto_assign_button).performClick();
        page.findViewById(R.id.append_to_card_button).performClick();

        // The copy page does not write the card itself; it hands over to the launcher, and
        // newIntent delivers the hand-over to the running launcher.
        Intent handOver = shadowOf(page).getNextStartedActivity();
        assertEquals(_ItemListPage.class.getName(), handOver.getComponent().getClassName());
        assertEquals("sharedCard", handOver.getStringExtra(Intent.EXTRA_SUBJECT));
        launcher.newIntent(handOver);
        shadowOf(Looper.getMainLooper()).idle();

        // the launcher keeps a new card in the stack and opens it with the fields
        assertEquals(2, cardsIn(vocab.getFullName()));
        Intent edit = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(_CardEditPage.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("isNewCard", false));
        // The two lines become the first two fields.
        assertEquals(Arrays.asList("Baum", "tree"), Arrays.asList(edit.getStringArrayExtra("fields")).subList(0, 2));
    }

    @Test
    public void textGoesToTheCardOpenLastOrBackToTheCardPage() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode vocab = TestStacks.addStack("Vocab", "Haus", "house");
        // the card page remembers its card as the share target
        Settings.setLatestShareTargetPath(vocab.getFullName() + "/1");

        // nothing assigned: nothing is handed over
        _CopyPage page = share("Baum\ntree");
        // Before auto-assign, no field has text, so the page only shows a toast and stays open.
        page.findViewById(R.id.append_to_card_button).performClick();
        assertEquals("Assign fields first!", LookupTranslatePageTest.toastText());
        assertFalse(page.isFinishing());

        // shared text is appended to that card
        assertEquals("Append to card", ((Button) page.findViewById(R.id.append_to_card_button)).getText().toString());
        page.findViewById(R.id.auto_assign_button).performClick();
        page.findViewById(R.id.append_to_card_button).performClick();
        Intent handOver = shadowOf(page).getNextStartedActivity();
        assertEquals("appendToCard", handOver.getStringExtra(Intent.EXTRA_SUBJECT));
        launcher.newIntent(handOver);
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("cardIdx", 0));
        assertFalse(edit.getBooleanExtra("isNewCard", true));
        // Appending opens the existing card and adds no row, so the stack still holds 1 card.
        assertEquals(1, cardsIn(vocab.getFullName()));

        // clipboard lines from that card page (its Buffer menu) come back to it as fields
        _CardEditPage card = Robolectric.buildActivity(_CardEditPage.class, edit).setup().get();
        ((android.content.ClipboardManager) card.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setText("Baum\ntree");
        CardEditPageTest.tap(card, R.id.buffer_button);
        StackConfigPageTest.pick("Create cards from the clipboard");
        _CopyPage clip = TMEditPageTest.next(card, _CopyPage.class);
        // With a calling activity set, the page returns its fields as a result and finishes
        // instead of starting the launcher.
        shadowOf(clip).setCallingActivity(card.getComponentName());
        clip.findViewById(R.id.auto_assign_button).performClick();
        clip.findViewById(R.id.append_to_card_button).performClick();
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        // The result holds four fields: the two lines and two empty strings.
        assertArrayEquals(new String[] {"Baum", "tree", "", ""}, shadowOf(clip).getResultIntent().getStringArrayExtra("fields"));
    }
}
