/*
 * Tests the card import and export paths of FileIo, CardTopNode, CardDatabase and AnyMemoDb
 * against the app's SQLite database and files under Settings.mSdPath. cardsOf reads a stack back
 * as a sorted "question=answer" list, and every test compares that list with the cards it put in.
 * Two groups of helpers build the inputs. fromMenu, formatPage, finish and awaitFileTask drive the
 * launcher's Menu, the file page and the format page, then poll the background task through
 * Settings.sAsyncRunning. newAnkiCollection and importAnkiPackage build an .apkg zip. Other tests
 * call the import methods directly on hand-made MemTab, .docx, AnyMemo and zip files, or fetch
 * files from a local HttpServer.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Export and import of stacks in each format, merges, text files, zip and downloads. */
@RunWith(RobolectricTestRunner.class)
public class FileIoTest {
    /**
     * Even entries are questions and the following odd entries their answers, which makes three
     * cards.
     */
    static final String[] CARDS = {"hola", "hello", "adios", "goodbye", "gracias", "thanks"};

    /** The cards of the stack as the database holds them: "question=answer", sorted by question. */
    static String cardsOf(String itemPath) {
        ArrayList<String> cards = new ArrayList<>();
        // Sorting by Field1 makes the string independent of insert order, and ArrayList.toString
        // gives the "[a=b, c=d]" form the assertions spell out.
        Cursor c = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"Field1", "Field2"},
                "ItemPath = ?", new String[] {itemPath}, null, null, "Field1");
        while (c.moveToNext()) cards.add(c.getString(0) + "=" + c.getString(1));
        c.close();
        return cards.toString();
    }

    @Test
    public void aStackExportedToEachFormatImportsBackAsTheSameCards() {
        // Marks external storage as mounted before the test writes under Settings.mSdPath.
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
            // Each round starts from a fresh copy of the default format array, so nothing an
            // earlier round left in sFormat carries over.
            FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
            // The export returns the number of cards written, 3 for the three cards of the stack.
            assertEquals("export " + format[0], 3, top.exportCardsToFile(page, dir, "Spanish" + format[0], stack, 0, false, "",
                    format[0], true, true, true, null));
            // Formats 19 and 29 write plain text and office files, which have no MemTab tree to
            // preview.
            if (format[0] != 19 && format[0] != 29) {
                // the file picker's preview of a MemTab file: its stacks and cards
                int[] contents = FileIo.getMemTabnNodesAndCards(dir + "/Spanish" + format[0] + "." + Constants.FILETYPE_EXTENSIONS[format[0]], 0);
                // The preview fills sImportFileTree with the stack name and returns the stack
                // count and card count: "Spanish", 1 and 3.
                assertEquals("Spanish 1 3", FileIo.sImportFileTree + " " + contents[0] + " " + contents[1]);
            }
            // Each format imports into its own new stack, so no round merges with the cards of
            // another; the node the import returns is where the cards are read back from.
            CardNode dest = TestStacks.addStack("Back" + format[0]);
            CardNode node = top.importCardsFromFile(page, null, dir, "Spanish" + format[0] + "." + Constants.FILETYPE_EXTENSIONS[format[0]],
                    dest.getFullName(), format[1], null, null);
            assertEquals("import " + format[1] + ": " + CardTopNode.sTransactionResult, expected, cardsOf(node.getFullName()));
        }
        // Memorion and MemorionEx hold the whole database; a restore replaces it
        for (int format : new int[] {1, 32}) {
            // By now the database holds six stacks of three cards each (Spanish and five Back
            // stacks), so a whole-database export writes 3 * 6 = 18 cards; the restore keeps that
            // count for the second format.
            assertEquals("export " + format, 3 * 6, top.exportCardsToFile(page, dir, "Backup", stack, 0, false, "", format, true, true, true, null));
            // Deleting every "hola" row, in all six stacks, means the assertion can pass only if
            // the restore replaced the database.
            _ItemListPage.sDatabase.getWritableDatabase().delete("FlashCards", "Field1 = ?", new String[] {"hola"});
            // Constructing the CardDatabase with a file and format is what runs the restore, as
            // the next assertion shows.
            new CardDatabase(page, dir, "Backup." + Constants.FILETYPE_EXTENSIONS[format], format, true, null);
            assertEquals("restore " + format + ": " + CardTopNode.sTransactionResult, expected, cardsOf(stack.getFullName()));
        }
    }

    /** From the launcher's Menu: the file page of an import into the stack shown or of an export of it, for the type picked. */
    static _SelectFilePage fromMenu(_ItemListPage launcher, String entry, String type) {
        launcher.findViewById(R.id.item_list_menu_button).performClick();
        StackConfigPageTest.pick(entry);
        StackConfigPageTest.pick(type);
        // The page the Menu choice started is built from the launcher's next started intent.
        return TMEditPageTest.next(launcher, _SelectFilePage.class);
    }

    /** The text format page as the launcher opens it for the text file picked for an import from its Menu. */
    static _TextFormatPage formatPage(_ItemListPage launcher, String name) {
        _SelectFilePage files = fromMenu(launcher, "Import cards", "*.txt");
        SelectFilePageTest.tapRow(files, name);
        files.findViewById(R.id.ok_button).performClick();
        // Handing the file page's result back to the launcher is what makes the launcher open the
        // format page next.
        TMEditPageTest.giveBack(launcher, files);
        return TMEditPageTest.next(launcher, _TextFormatPage.class);
    }

    /**
     * Gives the launcher the format page's choice, continues an import from its merge options, and runs the
     * main looper until the import or export has finished.
     */
    static void finish(_ItemListPage launcher, _TextFormatPage format, boolean isImport) throws InterruptedException {
        format.findViewById(R.id.ok_button).performClick();
        TMEditPageTest.giveBack(launcher, format);
        if (isImport) {
            // Only an import shows the merge options dialog; its positive button lets the import
            // go on.
            assertTrue(FilterPageTest.latest().findViewById(R.id.merge_text_radio_group) != null);
            StackConfigPageTest.press(DialogInterface.BUTTON_POSITIVE);
        }
        awaitFileTask();
    }

    /** Runs the main looper until the launcher's file task has finished. */
    static void awaitFileTask() throws InterruptedException {
        // The loop waits at most 500 rounds of 10 ms; the sleep gives the background task time to
        // run, and the idle delivers what it posts to the main thread, such as its end.
        for (int i = 0; i < 500 && Settings.sAsyncRunning; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertFalse(Settings.sAsyncRunning);
    }

    @Test
    public void aTextFileWithAnEmptyLineImportedFromTheMenuGivesTwoCards() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        // The empty middle line yields no card, so the file gives two cards, and the new stack
        // takes the file's base name, Words.
        FileIo.writeToFile("hola\thello\n\nadios\tgoodbye\n", Settings.mSdPath + "/Files", "Words.txt");
        finish(page, formatPage(page, "Words.txt"), true);
        assertEquals("2 cards added\n1 stacks added", SelectFilePageTest.toast());
        assertEquals("[adios=goodbye, hola=hello]", cardsOf("Database/Words"));
    }

    @Test
    public void aStackExportedFromTheMenuImportsBackIntoANewStackAsTheSameCards() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.android.controller.ActivityController<_ItemListPage> launcher = FilterPageTest.launcherInStack();
        _ItemListPage page = launcher.get();
        _SelectFilePage files = fromMenu(page, "Export the stack", "*.txt");
        files.findViewById(R.id.ok_button).performClick();  // the name offered: Spanish.txt
        TMEditPageTest.giveBack(page, files);
        _TextFormatPage format = TMEditPageTest.next(page, _TextFormatPage.class);
        // the file ending, in the first row
        ((android.view.View) MultiEditReplacePageTest.findLabel(format, R.string.column_break_label).getParent()).findViewById(R.id.button).performClick();
        // Picking tsv gives the exported file the name Spanish.tsv, which the import below reads
        // back.
        FilterPageTest.pick("tsv");
        finish(page, format, false);
        assertEquals("3 cards exported", SelectFilePageTest.toast());

        // Back leaves the stack, so the launcher lists the top level. The launcher is paused and
        // resumed after Back is added, so its list shows the new stack. The tap on row 1 then
        // enters Back, as the path Database/Back/Spanish in the assertion shows.
        page.onBackPressed();
        TestStacks.addStack("Back");
        launcher.pause().resume();
        android.widget.ListView list = page.getListView();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        finish(page, formatPage(page, "Spanish.tsv"), true);
        assertEquals(cardsOf("Database/Spanish"), cardsOf("Database/Back/Spanish"));
    }

    /** Opens the merge options dialog as the import does, checks the radio buttons and continues. */
    static void chooseMergeOptions(_ItemListPage page, int... radioIds) {
        // The dialog is opened with the current merge settings; the radio buttons clicked and the
        // positive button store the choice that the next import uses.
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
        // The export in format 23 writes Spanish.mtab, the file every import below reads.
        top.exportCardsToFile(page, dir, "Spanish", stack, 0, false, "", 23, true, true, true, null);
        // after the export the user changes a card and learns it
        ContentValues values = new ContentValues();
        values.put("Field2", "hi");
        values.put("Recalls", 5);
        // After this update the database differs from the file in both the answer of hola ("hi"
        // against "hello") and its recall count (5 against the exported 0).
        _ItemListPage.sDatabase.getWritableDatabase().update("FlashCards", values, "Field1 = ?", new String[] {"hola"});

        // keep the text, take the imported progress
        chooseMergeOptions(page, R.id.text1, R.id.progress2);
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        assertEquals("[adios=goodbye, gracias=thanks, hola=hi]", cardsOf("Database/Spanish"));
        assertEquals(0, recallsOf("hola"));

        // take the imported text with its changes marked
        chooseMergeOptions(page, R.id.text3, R.id.progress1);
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        // Marked changes wrap the current answer in del and the imported answer in ins.
        assertEquals("[adios=goodbye, gracias=thanks, hola=<del>hi</del><ins>hello</ins>]", cardsOf("Database/Spanish"));

        // take the imported text
        chooseMergeOptions(page, R.id.text2);
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        assertEquals("[adios=goodbye, gracias=thanks, hola=hello]", cardsOf("Database/Spanish"));
        // A single stack under the top shows that each merge went into the existing Spanish stack
        // instead of adding a new one.
        assertEquals(1, top.getnNodes());

        // an import that may not merge adds copies
        FileIo.sAllowMergedImport = false;
        top.importCardsFromFile(page, null, dir, "Spanish.mtab", top.getFullName(), 23, null, null);
        assertEquals("[adios=goodbye, adios=goodbye, gracias=thanks, gracias=thanks, hola=hello, hola=hello]", cardsOf("Database/Spanish"));
    }

    static int recallsOf(String question) {
        // The first row for the question is read, so the question should match a single card.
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
            // Only /word.txt and /page.html have bodies; any other path gets an empty body, a 404
            // status and length -1, which in HttpServer means no response body.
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
            // Capabilities without INTERNET make hasNetworkConnection false; adding that one
            // capability turns it true.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertFalse(FileIo.hasNetworkConnection(page));
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertTrue(FileIo.hasNetworkConnection(page));
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("Hallo Welt", FileIo.downloadStringFromUrl(base + "/word.txt", 3, "nOt fOunD"));
            // For a missing path, the third argument is what downloadStringFromUrl returns instead
            // of a body.
            assertEquals("nOt fOunD", FileIo.downloadStringFromUrl(base + "/missing", 3, "nOt fOunD"));
            String file = Settings.mSdPath + "/Cache/word.txt";
            // The return codes come from the assertions: 0 for a saved file, -1 for a 404, -3 when
            // the answer is an HTML page, and -2 when nothing listens on port 1.
            assertEquals(0, FileIo.downloadFileFromUrl(base + "/word.txt", file, 5, false, false));
            assertEquals("Hallo Welt", FileIo.readFromFile(file));
            assertEquals(-1, FileIo.downloadFileFromUrl(base + "/missing.mp3", file, 5, false, false));
            assertEquals(-3, FileIo.downloadFileFromUrl(base + "/page.html", file, 5, false, false));
            assertEquals(-2, FileIo.downloadFileFromUrl("http://127.0.0.1:1/word.txt", file, 1, false, false));
            try {
                // This overload throws FileNotFoundException for a 404 instead of returning -1.
                FileIo.downloadFileFromUrl(base + "/missing.zip", file, 2, false, false, 1000, null);
                fail("a missing file is thrown as FileNotFoundException");
            } catch (FileNotFoundException expected) {
                // the wizard's download reports it as not found
            }
        } finally {
            server.stop(0);
        }
    }

    /** A collection of one deck (id 3) and one basic model (id 7) of two fields, with no notes yet. */
    static SQLiteDatabase newAnkiCollection(File collection, String deckName) {
        // Builds just the col, notes, cards and revlog tables the tests fill. The model JSON gives
        // model 7 two fields, Front and Back, and one card template, and the decks JSON names deck
        // 3. Notes point to model 7 through mid, and cards to deck 3 through did.
        SQLiteDatabase anki = SQLiteDatabase.openOrCreateDatabase(collection, null);
        anki.execSQL("CREATE TABLE col (id INTEGER, crt INTEGER, models TEXT, decks TEXT, tags TEXT)");
        anki.execSQL("CREATE TABLE notes (id INTEGER, guid TEXT, mid INTEGER, tags TEXT, flds TEXT)");
        anki.execSQL("CREATE TABLE cards (id INTEGER, nid INTEGER, did INTEGER, ord INTEGER, type INTEGER, queue INTEGER,"
                + " due INTEGER, ivl INTEGER, factor INTEGER, reps INTEGER, lapses INTEGER)");
        anki.execSQL("CREATE TABLE revlog (id INTEGER, cid INTEGER, ease INTEGER, ivl INTEGER, factor INTEGER, time INTEGER, type INTEGER)");
        String model = "{\"7\": {\"id\": 7, \"name\": \"Basic\", \"sortf\": 0, \"type\": 0, \"css\": \".card {}\","
                + " \"flds\": [{\"name\": \"Front\", \"ord\": 0}, {\"name\": \"Back\", \"ord\": 1}],"
                + " \"tmpls\": [{\"name\": \"Card 1\", \"ord\": 0, \"qfmt\": \"{{Front}}\", \"afmt\": \"{{FrontSide}}<hr id=answer>{{Back}}\","
                + " \"bqfmt\": \"\", \"bafmt\": \"\"}]}}";
        // The two placeholders take the models JSON first, then the decks JSON.
        anki.execSQL("INSERT INTO col VALUES (1, 1500000000, ?, ?, '{}')",
                new Object[] {model, "{\"3\": {\"id\": 3, \"name\": \"" + deckName + "\", \"desc\": \"\"}}"});
        return anki;
    }

    /** Packs the collection as Files/name with an empty media list and imports it by Menu > Import cards. */
    static void importAnkiPackage(_ItemListPage page, File collection, String name) throws Exception {
        importAnkiPackage(page, collection, name, "{}");
    }

    /** As above with the media list and the media files as the entries "0", "1", ... */
    static void importAnkiPackage(_ItemListPage page, File collection, String name, String media, String... mediaFiles) throws Exception {
        String dir = Settings.mSdPath + "/Files";
        new File(dir).mkdirs();
        // The package holds the collection as collection.anki2, the media list under "media", and
        // the media files under entry names "0", "1" and so on, the names the media list refers
        // to.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "/" + name))) {
            zip.putNextEntry(new ZipEntry("collection.anki2"));
            zip.write(Files.readAllBytes(collection.toPath()));
            zip.putNextEntry(new ZipEntry("media"));
            zip.write(media.getBytes("UTF-8"));
            for (int i = 0; i < mediaFiles.length; i++) {
                zip.putNextEntry(new ZipEntry(String.valueOf(i)));
                zip.write(mediaFiles[i].getBytes("UTF-8"));
            }
        }
        // An .apkg import asks for no text format, so the file page's result is followed straight
        // by the wait for the background task.
        _SelectFilePage files = fromMenu(page, "Import cards", "*.apkg");
        SelectFilePageTest.tapRow(files, name);
        files.findViewById(R.id.ok_button).performClick();
        TMEditPageTest.giveBack(page, files);
        awaitFileTask();
    }

    @Test
    public void anAnkiPackageImportedFromTheMenuBringsItsDeckAndTellsTheCardsAdded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        // three notes with a card each
        File collection = new File(page.getCacheDir(), "collection.anki2");
        SQLiteDatabase anki = newAnkiCollection(collection, "Spanish");
        for (int i = 0; i < CARDS.length; i += 2) {
            anki.execSQL("INSERT INTO notes VALUES (?, 'g', 7, '', ?)", new Object[] {1500000000000L + i, CARDS[i] + "\u001f" + CARDS[i + 1]});
            anki.execSQL("INSERT INTO cards VALUES (?, ?, 3, 0, 0, 0, ?, 0, 0, 0, 0)", new Object[] {1600000000000L + i, 1500000000000L + i, i});
        }
        anki.close();
        importAnkiPackage(page, collection, "Spanish.apkg");
        assertEquals("[adios=goodbye, gracias=thanks, hola=hello]", cardsOf("Database/Spanish"));
        assertEquals("3 cards added", SelectFilePageTest.toast());
    }

    @Test
    public void anAnkiPackageWithAMediaFileBringsItIntoTheStacksDataFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        File collection = new File(page.getCacheDir(), "collection.anki2");
        SQLiteDatabase anki = newAnkiCollection(collection, "Sounds");
        // The sound file name holds a space, and the media list maps entry "0" to that name, so
        // the file content "hola!" comes from that entry.
        anki.execSQL("INSERT INTO notes VALUES (1500000000000, 'g', 7, '', ?)", new Object[] {"hola[sound:hola sound.mp3]\u001fhello"});
        anki.execSQL("INSERT INTO cards VALUES (1600000000000, 1500000000000, 3, 0, 0, 0, 0, 0, 0, 0, 0)");
        anki.close();
        importAnkiPackage(page, collection, "Sounds.apkg", "{\"0\": \"hola sound.mp3\"}", "hola!");
        String folder = _ItemListPage.sTopNode.getNode("Database/Sounds".split("/")).getDataFolderFull();
        // The space in the name becomes an underscore in the stack's data folder.
        assertEquals("hola!", FileIo.readFromFile(folder + "/hola_sound.mp3"));
    }

    @Test
    public void aBackupExportedFromTheMenuIntoTheFilesFolderLeavesItselfOut() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        // A file already in the Files folder, so the export has something there to pack beside
        // itself.
        FileIo.writeToFile("x", Settings.mSdPath + "/Files", "note.txt");
        _SelectFilePage files = fromMenu(page, "Export the stack", "*.memx");
        files.findViewById(R.id.ok_button).performClick();  // the name offered: Database.memx in the Files folder
        TMEditPageTest.giveBack(page, files);
        awaitFileTask();
        ArrayList<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(Settings.mSdPath + "/Files/Database.memx")) {
            // Only entries under Files/ are kept, so the single name shows that note.txt was
            // packed and Database.memx, written into the same folder, was not.
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) if (entry.getName().startsWith("Files/")) names.add(entry.getName());
        }
        assertEquals("[Files/note.txt]", names.toString());
    }

    @Test
    public void theWizardTableImportsTheWordsOfATopic() {
        _ItemListPage page = TestStacks.startLauncher().get();
        CardTopNode top = _ItemListPage.sTopNode;
        // as the language wizard imports a topic: a new stack in its languages, the topic's text
        CardNode[] nodes = {new CardNode(_ItemListPage.sDatabase, top, top, "Greetings", true, false), null, null};
        nodes[0].setLanguage1("English (En)");
        nodes[0].setLanguage2("French (Fr)");
        FileIo.sWizardSource = 0;
        FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
        CardNode[] imported = FileIo.importCardsFromDicTable(page, top, nodes, new String[] {"Greetings"}, true, false, null);
        assertEquals("Database/Greetings", imported[0].getFullName());
        assertEquals("[goodbye=au revoir, hello=bonjour, please=s'il vous plaît, thank you=merci]", cardsOf(imported[0].getFullName()));
    }

    @Test
    public void aZippedFolderUnzipsWithItsFiles() throws Exception {
        TestStacks.startLauncher();
        // as the wizard packs a folder of sound files and unpacks it into the TTS folder
        String source = Settings.mSdPath + "/Temp/English (En)";
        FileIo.writeToFile("one", source, "a.mp3");
        FileIo.writeToFile("two", source + "/Sub", "b.mp3");
        String zip = Settings.mSdPath + "/Temp/English (En).zip";
        // Both counts are 2, for a.mp3 and Sub/b.mp3, and the unpacked path keeps the folder name
        // and its Sub folder under TTS.
        assertEquals(2, FileIo.zipDirectory(source, zip, null));
        assertEquals(2, FileIo.unzipFiles(null, null, zip, Settings.mSdPath + "/TTS", true, 0, null));
        assertEquals("two", FileIo.readFromFile(Settings.mSdPath + "/TTS/English (En)/Sub/b.mp3"));
    }

    @Test
    public void aWordDocumentWithTabStopsImportsItsLinesAsCards() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        CardTopNode top = _ItemListPage.sTopNode;
        // Each paragraph holds two runs, and the tab that opens the second run is what splits a
        // line into question and answer.
        String line = "<w:p><w:pPr><w:tabs><w:tab w:val=\"left\" w:pos=\"2000\"/></w:tabs></w:pPr>"
                + "<w:r><w:t>%s</w:t></w:r><w:r><w:tab/><w:t>%s</w:t></w:r></w:p>";
        String dir = Settings.mSdPath + "/Import";
        new File(dir).mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir + "/Words.docx"))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
                    + String.format(line, "hola", "hello") + String.format(line, "adios", "goodbye") + "</w:body></w:document>").getBytes("UTF-8"));
        }
        // Format 27 is the same import code that reads the office export in the first test.
        CardNode node = top.importCardsFromFile(page, null, dir, "Words.docx", top.getFullName(), 27, null, null);
        assertEquals("[adios=goodbye, hola=hello]", cardsOf(node.getFullName()));
    }

    @Test
    public void anAnyMemoDatabaseImportsItsCardsEachWithItsOwnId() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        CardTopNode top = _ItemListPage.sTopNode;
        String dir = Settings.mSdPath + "/Import";
        new File(dir).mkdirs();
        SQLiteDatabase memo = SQLiteDatabase.openOrCreateDatabase(new File(dir, "spanish.db"), null);
        memo.execSQL("CREATE TABLE cards (id INTEGER, question TEXT, answer TEXT, note TEXT, category_id INTEGER,"
                + " learningData_id INTEGER, cardType INTEGER, creationDate TEXT)");
        memo.execSQL("CREATE TABLE categories (id INTEGER, name TEXT)");
        memo.execSQL("CREATE TABLE learning_data (id INTEGER, easiness REAL, grade INTEGER, lastLearnDate TEXT, nextLearnDate TEXT, lapses INTEGER)");
        memo.execSQL("INSERT INTO categories VALUES (1, '')");
        for (int i = 0; i < CARDS.length; i += 2) {
            // Each card points to its learning data row by the same id i, and all three cards are
            // in category 1, whose name is empty.
            memo.execSQL("INSERT INTO cards VALUES (?, ?, ?, '', 1, ?, 0, '2020-01-01 10:00:00')", new Object[] {i, CARDS[i], CARDS[i + 1], i});
            memo.execSQL("INSERT INTO learning_data VALUES (?, 2.5, 0, '2010-01-01 00:00:00', '2010-01-01 00:00:00', 0)", new Object[] {i});
        }
        memo.close();
        // as the launcher imports a database of that program: below the top, then the copy is removed
        AnyMemoDb anyMemo = new AnyMemoDb(page, top, top, _ItemListPage.sDatabase, dir, "spanish.db");
        assertEquals(3, anyMemo.importAnyMemo(dir + "/spanish.db", null));
        anyMemo.remove();
        // The stack is named after the file with a leading underscore, _spanish.
        assertEquals("[adios=goodbye, gracias=thanks, hola=hello]", cardsOf("Database/_spanish"));
        // Three distinct UniqueId values across the table show that no two imported cards share an
        // id.
        Cursor ids = _ItemListPage.sDatabase.getReadableDatabase().rawQuery("SELECT DISTINCT UniqueId FROM FlashCards", null);
        assertEquals(3, ids.getCount());
        ids.close();
    }

    @Test
    public void anAnkiPackageWithReviewedCardsBringsTheirTextsAndReviewTimes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        // two cards in review, one reviewed at 18:00 local time, the other without any review rows
        File collection = new File(page.getCacheDir(), "collection.anki2");
        SQLiteDatabase anki = newAnkiCollection(collection, "Paths");
        anki.execSQL("INSERT INTO notes VALUES (1500000000000, 'g', 7, '', ?)", new Object[] {"{{c1::C:\\Temp}}\u001ffolder"});
        anki.execSQL("INSERT INTO notes VALUES (1500000000001, 'g', 7, '', ?)", new Object[] {"hola\u001fhello"});
        anki.execSQL("INSERT INTO cards VALUES (1600000000000, 1500000000000, 3, 0, 2, 2, 10, 5, 2500, 1, 0)");
        anki.execSQL("INSERT INTO cards VALUES (1600000000001, 1500000000001, 3, 0, 2, 2, 10, 5, 2500, 1, 0)");
        java.util.Calendar evening = java.util.Calendar.getInstance();
        evening.set(2020, java.util.Calendar.JANUARY, 15, 18, 0, 0);
        // The review row's id is the review time in milliseconds, and cid ties it to the first
        // card; the second card gets no review row.
        anki.execSQL("INSERT INTO revlog VALUES (?, 1600000000000, 3, 5, 2500, 4000, 1)", new Object[] {evening.getTimeInMillis()});
        anki.close();
        importAnkiPackage(page, collection, "Paths.apkg");
        assertEquals("[[c1::C:\\Temp]=folder, hola=hello]", cardsOf("Database/Paths"));
        Cursor c = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"AnswerHist"},
                "Field1 = 'hola'", null, null, null, null);
        assertTrue(c.moveToFirst());
        // A card with no review rows gets an empty AnswerHist.
        assertEquals("", c.getString(0));
        c.close();
        c = _ItemListPage.sDatabase.getReadableDatabase().query("FlashCards", new String[] {"AnswerHist"},
                "Field2 = 'folder'", null, null, null, null);
        assertTrue(c.moveToFirst());
        // the review time follows the day as the fraction of the day: 18:00 gives .75
        assertTrue(c.getString(0), c.getString(0).contains("/" + CardDatabase.getAsDay(evening.getTimeInMillis()) + ".75/"));
        c.close();
    }

    @Test
    public void anOldAnyMemoDatabaseWithAlternatingCategoriesGetsOneStackEach() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _ItemListPage page = TestStacks.startLauncher().get();
        CardTopNode top = _ItemListPage.sTopNode;
        String dir = Settings.mSdPath + "/Import";
        new File(dir).mkdirs();
        SQLiteDatabase memo = SQLiteDatabase.openOrCreateDatabase(new File(dir, "old.db"), null);
        memo.execSQL("CREATE TABLE dict_tbl (question TEXT, answer TEXT, note TEXT, category TEXT)");
        memo.execSQL("CREATE TABLE learn_tbl (date_learn TEXT, interval INTEGER, grade INTEGER, easiness REAL,"
                + " lapses INTEGER, ret_reps INTEGER, ret_reps_since_lapse INTEGER)");
        // The categories alternate per card (index i / 2 gives 0, 1, 2), and the tables have no
        // ids, so the two tables are paired row by row in insert order.
        String[] categories = {"Greetings", "Manners", "Greetings"};
        for (int i = 0; i < CARDS.length; i += 2) {
            memo.execSQL("INSERT INTO dict_tbl VALUES (?, ?, '', ?)", new Object[] {CARDS[i], CARDS[i + 1], categories[i / 2]});
            memo.execSQL("INSERT INTO learn_tbl VALUES ('2010-01-01', 0, 0, 2.5, 0, 0, 0)");
        }
        memo.close();
        AnyMemoDb anyMemo = new AnyMemoDb(page, top, top, _ItemListPage.sDatabase, dir, "old.db");
        assertEquals(3, anyMemo.importAnyMemo(dir + "/old.db", null));
        anyMemo.remove();
        // _old gets one substack per distinct category, Greetings and Manners; Greetings holds
        // cards 0 and 2, hola and gracias.
        assertEquals(2, top.getNode("_old").getnNodes());
        assertEquals("[gracias=thanks, hola=hello]", cardsOf("Database/_old/Greetings"));
    }
}
