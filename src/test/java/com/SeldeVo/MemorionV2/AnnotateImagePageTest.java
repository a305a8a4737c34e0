package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnnotateImagePageTest {
    _CardEditPage page;
    EditText field1;
    int cardIdx;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(_AnnotateImagePage page, int id) {
        idle();
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int button) {
        idle();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given type in v's tree. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static EditText findEdit(View v) {
        return find(v, EditText.class);
    }

    static void writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A new card of a new stack whose first field holds text, cursor at pos; Text blocks tapped there. */
    CardNode openCardAndTapTextBlocks(String text, int pos) throws Exception {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        Intent cardIntent = CardEditPageTest.addCardIntent(launcher);
        cardIdx = cardIntent.getIntExtra("cardIdx", -1);
        page = Robolectric.buildActivity(_CardEditPage.class, cardIntent).setup().get();
        field1 = page.findViewById(R.id.field1_edit);
        field1.requestFocus();
        field1.setText(text);
        field1.setSelection(pos);
        shadowOf(page).setCurrentFocus(field1);
        CardEditPageTest.tap(page, R.id.text_blocks_button);
        return node;
    }

    /** A long press on the image's upper left quarter adds an item, named in its dialog. */
    static void longPressToAddItem(_AnnotateImagePage annotate, String name) {
        View image = annotate.findViewById(R.id.image_view);
        idle();
        long t = SystemClock.uptimeMillis();
        float x = image.getWidth() / 4f, y = image.getHeight() / 4f;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 650, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(dialog.getWindow().getDecorView()).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A new card whose first field names an image of the stack; Text blocks on it asks for an
     * annotation (positive) or an occlusion (neutral) and opens the image page on request 13.
     */
    ShadowActivity.IntentForResult openImagePage(int button) throws Exception {
        CardNode node = openCardAndTapTextBlocks("cat.png", 7);
        writePicture(new File(node.getDataFolderFull(), "cat.png"));
        press(ShadowAlertDialog.getLatestAlertDialog(), button);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(_AnnotateImagePage.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(13, started.requestCode);
        return started;
    }

    /** Done, Save: the image page's result goes into the card's field, and the card is saved. */
    void saveIntoCard(_AnnotateImagePage annotate, ShadowActivity.IntentForResult started) {
        tap(annotate, R.id.title_image);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(annotate.isFinishing());
        shadowOf(page).receiveResult(started.intent, shadowOf(annotate).getResultCode(), shadowOf(annotate).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        CardEditPageTest.tap(page, R.id.ok_button);
    }

    @Test
    public void labelsAnImageOnACard() throws Exception {
        ShadowActivity.IntentForResult started = openImagePage(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, started.intent.getIntExtra("imageType", -1));
        _AnnotateImagePage annotate = Robolectric.buildActivity(_AnnotateImagePage.class, started.intent).setup().get();

        // Add, Label, a tap on the image, the label's text
        tap(annotate, R.id.add_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View image = annotate.findViewById(R.id.image_view);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog labelDialog = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(labelDialog.getWindow().getDecorView()).setText("Cat");
        press(labelDialog, DialogInterface.BUTTON_POSITIVE);

        saveIntoCard(annotate, started);
        String fields = CardEditPageTest.fields(cardIdx);
        assertTrue(fields, fields.matches("(?s)#Annotation\\s*-im:cat\\.png\nCat:\\{\\d+, \\d+ \\| \\d+, \\d+}\n\\s*/Annotation\t"));
    }

    @Test
    public void occludesAnImageOnACard() throws Exception {
        ShadowActivity.IntentForResult started = openImagePage(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, started.intent.getIntExtra("imageType", -1));
        _AnnotateImagePage annotate = Robolectric.buildActivity(_AnnotateImagePage.class, started.intent).setup().get();

        // Add puts a box in the middle of the image
        tap(annotate, R.id.add_button);
        saveIntoCard(annotate, started);
        String fields = CardEditPageTest.fields(cardIdx);
        assertTrue(fields, fields.matches("(?s)#Occlusion\\s*-im:cat\\.png\n\\{500, 500 \\| 100, 100}\n\\s*/Occlusion\t"));
    }

    @Test
    public void drawsADragMapOnACard() throws Exception {
        // Text blocks inside a MindMap block opens the drag map editor on request 13
        openCardAndTapTextBlocks("#MindMap\n\n/MindMap", 9);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("imageType", -1));
        _AnnotateImagePage annotate = Robolectric.buildActivity(_AnnotateImagePage.class, started.intent).setup().get();

        // a long press on the image adds an item to the closest one (the root)
        longPressToAddItem(annotate, "Animals");

        // Add sibling: a child of the root; Add child goes on below it at once
        tap(annotate, R.id.clone_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("Plants");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(dialog.getWindow().getDecorView()).setText("Rose");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        saveIntoCard(annotate, started);
        String fields = CardEditPageTest.fields(cardIdx);
        assertTrue(fields, fields.matches("(?s)#MindMap\\s*-bd:[^\n]*\n[^\n]*:\\{500, 300}\n\u21e5Animals:\\{-?\\d+, -?\\d+}\n"
                + "\u21e5Plants:\\{-?\\d+, -?\\d+}\n\u21e5\u21e5Rose:\\{-?\\d+, -?\\d+}\n\\s*/MindMap\t"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keepsAPictureInASubfolderOfTheSdPath() throws Exception {
        // Text blocks inside the Occlusion block opens it in the image page
        openCardAndTapTextBlocks("#Occlusion\n-im:pics/dog.png\n{300, 300 | 100, 100}\n/Occlusion", 12);
        writePicture(new File(Settings.mSdPath, "pics/dog.png"));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1, started.intent.getIntExtra("imageType", -1));
        _AnnotateImagePage annotate = Robolectric.buildActivity(_AnnotateImagePage.class, started.intent).setup().get();

        // the picture is found below the SD path, so its line is written again with the new box
        tap(annotate, R.id.add_button);
        saveIntoCard(annotate, started);
        String fields = CardEditPageTest.fields(cardIdx);
        assertTrue(fields, fields.matches("(?s)#Occlusion\\s*-im:pics/dog\\.png\n\\{300, 300 \\| 100, 100}\n\\{500, 500 \\| 100, 100}\n\\s*/Occlusion\t"));
    }

    @Test
    public void opensTheInsertTextsEditorFromTheIconPicker() throws Exception {
        openCardAndTapTextBlocks("#MindMap\n\n/MindMap", 9);
        // insert texts saved from the editor with a final line break: an empty last entry
        Settings.setInsertTexts("cxgcxgcxgcxgcxg\u2605</]\u2606</]");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        _AnnotateImagePage annotate = Robolectric.buildActivity(_AnnotateImagePage.class, started.intent).setup().get();

        // a long press adds an item, which stays selected
        longPressToAddItem(annotate, "Animals");

        // Icon: three texts, [None], then the entry that edits the texts
        tap(annotate, R.id.icon_button);
        GridView grid = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(annotate).getNextStartedActivity();
        assertNotNull(edit);
        assertEquals(_EditAndSelectPage.class.getName(), edit.getComponent().getClassName());
    }
}
