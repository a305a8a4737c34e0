/*
 * Opens the reader, Palm import, post-lock and format edit pages with Robolectric and checks what
 * each shows or returns. open sets the intent's class to the page and builds the activity through
 * setup, and every test first starts the launcher through TestStacks. The reader test serves a
 * page from a local HTTP server and uses shown to wait for the reader's download to land in its
 * WebView. It then checks the card built from a selection and the display of a chosen HTML file.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The screens of the other version: reader, Palm import options, post-lock and format edit. */
@RunWith(RobolectricTestRunner.class)
public class PPagesTest {
    /**
     * setClass replaces any component already in the intent, so the given page is the one built.
     */
    static <T extends Activity> T open(Class<T> page, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), page);
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    static String screen(Activity page) {
        // Gives the page's view tree as text, as StartTest.screen prints it from the decor view.
        return StartTest.screen(page.getWindow().getDecorView(), "");
    }

    /** Waits for the reader's download task and the main looper after it. */
    static ShadowWebView.LoadDataWithBaseURL shown(WebView web) throws InterruptedException {
        // Polls every 20 ms for up to 200 rounds, about 4 seconds, and returns null if nothing was
        // loaded in that time.
        for (int i = 0; i < 200 && shadowOf(web).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    @Test
    public void readerShowsAWebPageAndTurnsTheSelectionIntoACard() throws Exception {
        TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Spanish");
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news", exchange -> {
            byte[] body = "<html><body><p>El perro duerme.</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
            // The URL is placed in the reader history before the page starts, which is where the
            // page takes the address it loads.
            Settings.setReaderHistory(new String[] {url});
            PReaderPage page = open(PReaderPage.class, new Intent().putExtra("nodeFullName", node.getFullName()));
            WebView web = page.findViewById(R.id.card_view);
            ShadowWebView.LoadDataWithBaseURL loaded = shown(web);
            assertTrue(loaded.data.contains("El perro duerme."));
            // The base URL keeps the scheme and host but drops the port and path.
            assertEquals("http://127.0.0.1", loaded.baseUrl);

            // The selection the page script returns becomes a new card, opened for editing.
            page.findViewById(R.id.add_card_button).performClick();
            // The script returns the selection as a JSON string literal, quotes included, and the
            // page stores it unquoted as the card's first field.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"perro\"");
            Intent edit = shadowOf(page).getNextStartedActivity();
            assertEquals(_CardEditPage.class.getName(), edit.getComponent().getClassName());
            Card card = new Card("read");
            // The new card is read back from the database by the index that the edit intent
            // carries.
            card.readCard(_ItemListPage.sDatabase, edit.getIntExtra("cardIdx", -1));
            assertEquals("perro", card.fields[0]);
            assertEquals(node.getFullName(), card.itemPath);
            assertTrue(edit.getBooleanExtra("isNewCard", false));

            // An HTML file chosen through the open-file selector is shown as it is.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
            FileIo.writeToFile("<p>Hola mundo</p>", file.getParent(), file.getName());
            // The chooser's result is fed in directly, with the folder and name of the file as
            // extras.
            page.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("currPath", file.getParent()).putExtra("currName", file.getName()));
            assertEquals("<p>Hola mundo</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        } finally {
            // A delay of 0 stops the server at once, and the finally block runs it even when an
            // assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void palmImportReturnsTheChosenOptions() {
        TestStacks.startLauncher();
        PPalmImportPage page = open(PPalmImportPage.class, new Intent());
        // OK with nothing changed returns the defaults: manual connect, 90 and seven charsets, the
        // last of them windows-1252.
        page.findViewById(R.id.ok_button).performClick();
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(result.getBooleanExtra("manualConnect", false));
        assertEquals(90, result.getIntExtra("releaseLongDue", -1));
        String[] charsets = result.getStringArrayExtra("charsets");
        assertEquals(7, charsets.length);
        assertEquals("windows-1252", charsets[6]);

        // Automatic connection, and a charset per field: the first field in Shift_JIS.
        page = open(PPalmImportPage.class, new Intent());
        page.findViewById(R.id.connect_mode_button).performClick();
        // Item 0 of the connect mode list turns manual connect off, and item 0 of the charset list
        // shows the field 1 group, as the asserts below confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.charset_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.field1_group).getVisibility());
        page.findViewById(R.id.field1_button).performClick();
        // Item 6 of field 1's list gives Shift_JIS in the result, and the other six fields stay
        // UTF-8.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.ok_button).performClick();
        result = shadowOf(page).getResultIntent();
        assertFalse(result.getBooleanExtra("manualConnect", true));
        assertArrayEquals(new String[] {"Shift_JIS", "UTF-8", "UTF-8", "UTF-8", "UTF-8", "UTF-8", "UTF-8"}, result.getStringArrayExtra("charsets"));
    }

    @Test
    public void postLockPageOpensWithItsLayout() {
        TestStacks.startLauncher();
        PPostLockPage page = open(PPostLockPage.class, new Intent());
        assertFalse(page.isFinishing());
        // The help button must leave the page open.
        page.findViewById(R.id.help_button).performClick();
        assertFalse(page.isFinishing());
    }

    @Test
    public void formatEditPageTogglesContextHelp() {
        TestStacks.startLauncher();
        PFormatEditPage page = open(PFormatEditPage.class, new Intent().putExtra("op", 87));
        assertFalse(page.isFinishing());
        // A bare view carrying the help button's id is enough, because onClick is called directly.
        View help = new View(page);
        help.setId(R.id.help_button);
        page.onClick(help);
        // The toast text is read from its view dump, with the TextView prefix removed.
        assertEquals(page.getString(R.string.info_enable_context_help), StartTest.screen(ShadowToast.getLatestToast().getView(), "").replace("TextView: ", "").trim());
        // With context help on, another view tells that it has no help yet.
        page.onClick(new View(page));
        // While context help is on, a click on a view without help shows a dialog with the
        // warning.
        assertTrue(StartTest.screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "").contains(page.getString(R.string.warning_not_help_available)));
        // A second help click turns context help off again.
        page.onClick(help);
        assertEquals(page.getString(R.string.info_disable_context_help), StartTest.screen(ShadowToast.getLatestToast().getView(), "").replace("TextView: ", "").trim());
    }

    @Test
    public void aVolumeKeyLeavesTheReaderOpen() {
        TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Spanish");
        Settings.setReaderHistory(new String[] {"http://127.0.0.1:9/news"});
        PReaderPage page = open(PReaderPage.class, new Intent().putExtra("nodeFullName", node.getFullName()));
        page.onActionModeFinished(null); // a selection's bar closes, the page is read on
        // A volume-up key press reaches the page's onKeyDown, which must leave the page open.
        page.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(page.isFinishing());
    }
}
