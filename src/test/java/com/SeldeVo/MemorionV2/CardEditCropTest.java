/*
 * Cuts a test image through the card page's crop dialog and checks the file on disk afterwards.
 * The test writes a blank 200 by 100 PNG into the stack's data folder and opens a new card with
 * the cursor inside the image name. It then presses the media and crop buttons and drags a marker
 * in the dialog's image view. Finally it reads back the size of the rewritten file.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The card page's crop button crops the image named at the cursor (Alerts.cropImageDialog).
 * The perspective crop needs real graphics (Matrix.setPolyToPoly), and native graphics decode
 * files only with --add-opens=java.base/java.io=ALL-UNNAMED in the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardEditCropTest {
    /**
     * Walks the view tree depth first and returns the first ImageView that has a drawable, or null
     * if none has one; the dialog's view holding the picture is found this way without knowing its
     * id.
     */
    static ImageView findImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView e = findImage(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void cropsTheImageAtTheCursor() throws Exception {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Spanish", "hola", "hello");
        launcher.pause().resume();
        // The image sits in the stack's own data folder, where the page looks up media named in a
        // field; the folder may not exist yet, hence mkdirs.
        File file = new File(node.getDataFolderFull(), "cat.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, CardEditPageTest.addCardIntent(launcher)).setup().get();
        // The static last click time can hold a value from another test's clock, which would
        // swallow the taps below.
        Settings.sLastClickTime = 0;
        EditText field1 = page.findViewById(R.id.field1_edit);
        field1.requestFocus();
        field1.setText("cat.png");
        // Cursor at 3 lies inside "cat.png", so the crop button finds that name at the cursor.
        field1.setSelection(3);
        // The page reads the focused view to know which field the cursor is in; Robolectric does
        // not track it from requestFocus alone.
        shadowOf(page).setCurrentFocus(field1);
        CardEditPageTest.tap(page, R.id.add_media_button);
        CardEditPageTest.tap(page, R.id.crop_button);

        // the left side's middle marker dragged to the middle of the image
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = findImage(dialog.getWindow().getDecorView());
        float w = image.getWidth(), h = image.getHeight();
        long t = SystemClock.uptimeMillis();
        // Touch down at the left edge, half way up, grabs the left side's middle marker; ten moves
        // of w/20 each carry it to w/2, and the up event ends there.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, h / 2, 0));
        for (int i = 1; i <= 10; i++)
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * i / 20, h / 2, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w / 2, h / 2, 0));
        AnnotateImagePageTest.press(dialog, DialogInterface.BUTTON_POSITIVE);

        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the decoded size is read from the options; with the left edge moved to the middle
        // of a 200 wide image, the width left is about 100.
        BitmapFactory.decodeFile(file.getPath(), size);
        assertEquals(100, size.outWidth, 10);
        assertEquals(99, size.outHeight);
    }
}
