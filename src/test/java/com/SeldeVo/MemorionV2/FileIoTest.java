package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;

import java.util.ArrayList;

/** Export and import of stacks in each format, merges, text files and downloads. */
@RunWith(RobolectricTestRunner.class)
public class FileIoTest {
    static final String[] CARDS = {"hola", "hello", "adios", "goodbye", "gracias", "thanks"};

    /** The cards of the stack as the database holds them: "question=answer", sorted by question. */
    static String cardsOf(String itemPath) {
        ArrayList<String> cards = new ArrayList<>();
        Cursor c = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"Field1", "Field2"},
                "ItemPath = ?", new String[] {itemPath}, null, null, "Field1");
        while (c.moveToNext()) cards.add(c.getString(0) + "=" + c.getString(1));
        c.close();
        return cards.toString();
    }

    @Test
    public void aStackExportedToEachFormatImportsBackAsTheSameCards() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        CardNode stack = TestStacks.addStack("Spanish", CARDS);
        CardTopNode top = _ItemListPage.sTopNode;
        String expected = cardsOf(stack.getFullName());
        assertEquals("[adios=goodbye, gracias=thanks, hola=hello]", expected);
        String dir = Settings.mSdPath + "/Export";
        // export type -> import type: MemTab, MemTabEx, MemTabEx ascii, text file, Excel (as Office)
        int[][] formats = {{23, 23}, {31, 31}, {42, 42}, {19, 18}, {29, 27}};
        for (int[] format : formats) {
            FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
            assertEquals("export " + format[0], 3, top.exportCardsToFile(page, dir, "Spanish" + format[0], stack, 0, false, "",
                    format[0], true, true, true, null));
            CardNode dest = TestStacks.addStack("Back" + format[0]);
            CardNode node = top.importCardsFromFile(page, null, dir, "Spanish" + format[0] + "." + Constants.FILETYPE_EXTENSIONS[format[0]],
                    dest.getFullName(), format[1], null, null);
            assertEquals("import " + format[1] + ": " + CardTopNode.sTransactionResult, expected, cardsOf(node.getFullName()));
        }
        // Memorion and MemorionEx hold the whole database; a restore replaces it
        for (int format : new int[] {1, 32}) {
            assertEquals("export " + format, 3 * 6, top.exportCardsToFile(page, dir, "Backup", stack, 0, false, "", format, true, true, true, null));
            _ItemListPage.sDatabase.getWritableDatabase().delete("FlashCards", "Field1 = ?", new String[] {"hola"});
            new CardDatabase(page, dir, "Backup." + Constants.FILETYPE_EXTENSIONS[format], format, true, null);
            assertEquals("restore " + format + ": " + CardTopNode.sTransactionResult, expected, cardsOf(stack.getFullName()));
        }
    }

    @Test
    public void aTextFileWithAnEmptyLineImportsAsTwoCards() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        CardTopNode top = _ItemListPage.sTopNode;
        String dir = Settings.mSdPath + "/Import";
        FileIo.writeToFile("hola\thello\n\nadios\tgoodbye\n", dir, "Words.txt");
        FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
        CardNode node = top.importCardsFromFile(page, null, dir, "Words.txt", top.getFullName(), 18, null, null);
        assertEquals("Database/Words", node.getFullName());
        assertEquals("[adios=goodbye, hola=hello]", cardsOf(node.getFullName()));
    }

    /** Opens the merge options dialog as the import does, checks the radio buttons and continues. */
    static void chooseMergeOptions(_ItemListPage page, int... radioIds) {
        Alerts.reuseCardsConfigDialog(page, null, Settings.getMoText(page), Settings.getMoTextCM(page), Settings.getMoProgress(page),
                Settings.getMoFamily(page), Settings.getMoConfig(page), Settings.getMoTM(page), false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : radioIds) dialog.findViewById(id).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aMergedImportFollowsTheMergeOptions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        CardTopNode top = _ItemListPage.sTopNode;
        CardNode stack = TestStacks.addStack("Spanish", CARDS);
        String dir = Settings.mSdPath + "/Export";
        top.exportCardsToFile(page, dir, "Spanish", stack, 0, false, "", 23, true, true, true, null);
        // after the export the user changes a card and learns it
        ContentValues values = new ContentValues();
        values.put("Field2", "hi");
        values.put("Recalls", 5);
        _ItemListPage.sDatabase.getWritableDatabase().update("FlashCards", values, "Field1 = ?", new String[] {"hola"});

        // keep the text, take the imported progress
        chooseMergeOptions(page, R.id.text1, R.id.progress2);
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        assertEquals("[adios=goodbye, gracias=thanks, hola=hi]", cardsOf("Database/Spanish"));
        assertEquals(0, recallsOf("hola"));

        // take the imported text with its changes marked
        chooseMergeOptions(page, R.id.text3);
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        assertEquals("[adios=goodbye, gracias=thanks, hola=<del>hi</del><ins>hello</ins>]", cardsOf("Database/Spanish"));

        // take the imported text
        chooseMergeOptions(page, R.id.text2);
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        assertEquals("[adios=goodbye, gracias=thanks, hola=hello]", cardsOf("Database/Spanish"));
        assertEquals(1, top.getnNodes());

        // an import that may not merge adds copies
        FileIo.sAllowMergedImport = false;
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        assertEquals("[adios=goodbye, adios=goodbye, gracias=thanks, gracias=thanks, hola=hello, hola=hello]", cardsOf("Database/Spanish"));
    }

    static int recallsOf(String question) {
        Cursor c = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"Recalls"}, "Field1 = ?",
                new String[] {question}, null, null, null);
        c.moveToFirst();
        int recalls = c.getInt(0);
        c.close();
        return recalls;
    }

    @Test
    public void downloadsFromAWebServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/word.txt") ? "Hallo Welt".getBytes("UTF-8") : path.equals("/page.html") ? "<html></html>".getBytes("UTF-8") : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "text/plain");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            _ItemListPage page = TestStacks.startLauncher().get();
            ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertFalse(FileIo.hasNetworkConnection(page));
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertTrue(FileIo.hasNetworkConnection(page));
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("Hallo Welt", FileIo.downloadStringFromUrl(base + "/word.txt", 3, "nOt fOunD"));
            assertEquals("nOt fOunD", FileIo.downloadStringFromUrl(base + "/missing", 3, "nOt fOunD"));
            String file = Settings.mSdPath + "/Cache/word.txt";
            assertEquals(0, FileIo.downloadFileFromUrl(base + "/word.txt", file, 5, false, false));
            assertEquals("Hallo Welt", FileIo.readFromFile(file));
            assertEquals(-1, FileIo.downloadFileFromUrl(base + "/missing.mp3", file, 5, false, false));
            assertEquals(-3, FileIo.downloadFileFromUrl(base + "/page.html", file, 5, false, false));
            assertEquals(-2, FileIo.downloadFileFromUrl("http://127.0.0.1:1/word.txt", file, 1, false, false));
            try {
                FileIo.downloadFileFromUrl(base + "/missing.zip", file, 2, false, false, 1000, null);
                fail("a missing file is thrown as FileNotFoundException");
            } catch (FileNotFoundException expected) {
                // the wizard's download reports it as not found
            }
        } finally {
            server.stop(0);
        }
    }
}
