/*
 * Tests the page where a user chooses the file for an import or the target for an export, opened
 * through the launcher's Menu with a "*.txt" filter. Each result comes back as two extras,
 * currPath and currName, and the test joins them into the path that FileIo then reads or writes.
 * The first test imports a chosen text file, copies a file picked in the system picker into the
 * program's folder and exports a stack to a typed name. The second test checks the toasts for OK
 * with nothing chosen and with no name, and deletes a file after the dialog is confirmed.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Choosing the file of an import or an export, as the launcher's Menu opens the page (Alerts.fileSelector). */
@RunWith(RobolectricTestRunner.class)
public class SelectFilePageTest {
    /** The file page as the launcher's Menu opens it for an import of a text file, or for an export as one. */
    static _SelectFilePage openFilePage(Activity from, boolean export) {
        // The menu entry differs between import and export; both use the same filter.
        return FileIoTest.fromMenu((_ItemListPage) from, export ? "Export the stack" : "Import cards", "*.txt");
    }

    static void tapRow(_SelectFilePage page, String name) {
        // getChildAt(i) is the i-th visible row, so it matches mElems only while the list shows
        // from its first entry.
        ListView list = page.mListView;
        for (int i = 0; i < page.mElems.size(); i++) {
            if (page.mElems.get(i).name.equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // Fails the test when no entry carries that name.
        throw new AssertionError("no row " + name);
    }

    static String toast() {
        // Reads the text of the latest toast, whose view is a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void aTextFileChosenIsImportedAndAStackIsExportedToTheNameGiven() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity launcher = TestStacks.startLauncher().get();
        // The program's own files folder under its storage path.
        File folder = new File(Settings.mSdPath + "/Files");
        Files.write(new File(folder, "numbers.txt").toPath(), "uno\tone\ndos\ttwo\n".getBytes(StandardCharsets.UTF_8));
        // A file of another type, which the filter must hide.
        Files.write(new File(folder, "other.mem").toPath(), new byte[] {1});

        // import: only text files are offered; the one tapped comes back
        _SelectFilePage page = openFilePage(launcher, false);
        // Only numbers.txt is listed.
        assertEquals(1, page.mListView.getAdapter().getCount());
        tapRow(page, "numbers.txt");
        page.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        // A slash is put in front of currPath and between the folder and the name before the two
        // are compared.
        String chosen = "/" + result.getStringExtra("currPath") + "/" + result.getStringExtra("currName");
        assertEquals(new File(folder, "numbers.txt").getPath(), chosen);
        // A clone of the default format is used, so the default object itself is left unchanged.
        FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
        CardNode stack = FileIo.importCardsFromTextfile(launcher, chosen, _ItemListPage.sTopNode.getFullName(), "Numbers", null);
        // Each line became one card, written as question=answer and joined by ";".
        assertEquals("uno=one;dos=two", MultiEditReplacePageTest.cards(stack));

        // or from the system's picker: the file is copied into the program's folder, and that copy comes back
        page = openFilePage(launcher, false);
        // The explorer tab starts the system picker; its intent is kept so the result can be sent
        // back to it.
        page.findViewById(R.id.explorer_tab).performClick();
        Intent picker = shadowOf(page).getNextStartedActivity();
        android.net.Uri uri = android.net.Uri.parse("content://downloads/document/words.txt");
        // The content URI is given a stream, so that the page can copy from it.
        shadowOf(page.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream("hola\thello\n".getBytes(StandardCharsets.UTF_8)));
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        result = shadowOf(page).getResultIntent();
        // The copy lies in the folder that Settings.getCopiedPath names, and that path is what
        // comes back.
        assertEquals(Settings.getCopiedPath() + "/words.txt", result.getStringExtra("currPath") + "/" + result.getStringExtra("currName"));
        assertTrue(new File(Settings.getCopiedPath(), "words.txt").exists());

        // export: the name typed comes back, and the stack is written there
        page = openFilePage(launcher, true);
        ((EditText) page.findViewById(R.id.name_edit)).setText("export.txt");
        page.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        result = shadowOf(page).getResultIntent();
        String target = "/" + result.getStringExtra("currPath") + "/" + result.getStringExtra("currName");
        // Returns 2, one for each card exported.
        assertEquals(2, FileIo.exportCardsToTextfile(target, stack.getFullName(), null));
        // The exported file holds the same tab-separated lines that were imported.
        assertEquals("uno\tone\ndos\ttwo\n", new String(Files.readAllBytes(new File(folder, "export.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutAFileOrANameNothingComesBackAndAFileCanBeDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity launcher = TestStacks.startLauncher().get();
        File file = new File(Settings.mSdPath + "/Files", "old.txt");
        Files.write(file.toPath(), "a\tb\n".getBytes(StandardCharsets.UTF_8));

        _SelectFilePage page = openFilePage(launcher, false);
        page.findViewById(R.id.ok_button).performClick();
        assertEquals("Nothing suitable selected", toast());
        // The page stays open, so the user can still choose a file.
        assertTrue(!page.isFinishing());

        page = openFilePage(launcher, true);
        ((EditText) page.findViewById(R.id.name_edit)).setText("");
        page.findViewById(R.id.ok_button).performClick();
        assertEquals("Enter a filename", toast());
        // The page stays open here too.
        assertTrue(!page.isFinishing());

        page = openFilePage(launcher, false);
        tapRow(page, "old.txt");
        page.findViewById(R.id.delete_button).performClick();
        // The delete asks for confirmation; pressing the positive button removes the file.
        FilterPageTest.latest().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        FilterPageTest.idle();
        assertTrue(!file.exists());
        // The page's list of entries is empty afterwards.
        assertEquals(0, page.mElems.size());
    }
}
