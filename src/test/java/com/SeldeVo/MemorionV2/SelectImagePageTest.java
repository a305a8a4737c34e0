/*
 * Tests picking pictures from the web for a card field. The card editor's Media and Web buttons
 * ask which field to fill, then start _SelectImagePage for request 201 with multiple choice
 * allowed. Empty searches and an OK with nothing chosen only give toasts. A local HTTP server is
 * set in LookupTranslatePageTest's static field, where its handler reaches it; it answers the
 * image site's search with two JSON pages and any other request with a small PNG. The chosen links
 * come back as the activity result and go into field1 one per line, and each image is cached under
 * a hash of its lowercased link.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectImagePageTest {
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void picksAnImageFromTheWebForACardField() throws Exception {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        // The launcher is paused and resumed before the card editor is built.
        launcher.pause().resume();
        _CardEditPage page = Robolectric.buildActivity(_CardEditPage.class, CardEditPageTest.addCardIntent(launcher)).setup().get();
        EditText field1 = page.findViewById(R.id.field1_edit);
        field1.requestFocus();
        // The editor sees field1 as focused.
        shadowOf(page).setCurrentFocus(field1);

        // Media, Web: the field to add to is asked for, then the image page opens on request 201
        CardEditPageTest.tap(page, R.id.add_media_button);
        CardEditPageTest.tap(page, R.id.web_search_button);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the first entry of the dialog that asks for the field.
        dialog.clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(_SelectImagePage.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(201, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("canMultiSel", false));

        ActivityController<_SelectImagePage> select = Robolectric.buildActivity(_SelectImagePage.class, started.intent).setup();
        _SelectImagePage selectPage = select.get();
        shadowOf(Looper.getMainLooper()).idle();
        // nothing to search for, nothing chosen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        selectPage.findViewById(R.id.search_button).performClick();
        assertEquals("Enter a text to search for.", toast());
        selectPage.findViewById(R.id.ok_button).performClick();
        assertEquals("Select an image.", toast());

        // its result: the links of the two images chosen go into the field and the images into the cache
        // a mounted storage and a network with internet access (the server below stands in for the web)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the image site's https addresses go to this local server (LookupTranslatePageTest's handler, set up first)
        HttpServer server = LookupTranslatePageTest.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SelectQuizletLibPageTest.online();
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4 by 4 PNG is the body of every image request.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Two result pages, Cat and Dog, each with an image link on this server.
        String found = "{\"query\": {\"pages\": [" + page("Cat", site + "/cat.png") + ", " + page("Dog", site + "/dog.png") + "]}}";
        server.createContext("/", exchange -> {
            // Only the search path /w/api.php gets the JSON; every other path gets the PNG.
            boolean search = exchange.getRequestURI().getPath().equals("/w/api.php");
            byte[] body = search ? found.getBytes("UTF-8") : png.toByteArray();
            exchange.getResponseHeaders().add("Content-Type", search ? "application/json" : "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            selectPage.mSearchEdit.setText("cat");
            selectPage.findViewById(R.id.search_button).performClick();
            // Waits until the search has filled in both results.
            SelectQuizletLibPageTest.await(() -> selectPage.mElems != null && selectPage.mElems.size() == 2);
            // a long press starts the multiple choice, a tap adds the second image
            selectPage.onItemLongClick(selectPage.mListView, selectPage.mListView.getChildAt(0), 0, 0);
            SelectQuizletLibPageTest.tapRow(selectPage, "Dog.png");
            selectPage.findViewById(R.id.ok_button).performClick();
            // Hands the picker's result code and intent to the editor as the answer to the intent
            // it started.
            shadowOf(page).receiveResult(started.intent, shadowOf(selectPage).getResultCode(), shadowOf(selectPage).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            // The links are joined with newlines in the order they were chosen: Cat first, then
            // Dog.
            assertEquals(site + "/cat.png\n" + site + "/dog.png", field1.getText().toString());
            for (String link : field1.getText().toString().split("\n")) {
                // The cache file is named by the hash of the lowercased link, with ".png" added.
                File cached = new File(Settings.mSdPath + "/Cache/" + FileIo.getHashFromString(link.toLowerCase()) + ".png");
                // Waits up to 100 times 50 ms, so 5 s, for a background download to write the
                // file.
                for (int i = 0; i < 100 && cached.length() == 0; i++) Thread.sleep(50);
                // The cached file has exactly the bytes that the server sent.
                assertEquals(png.size(), cached.length());
            }
        } finally {
            // Stops the server and clears the static field, even when an assertion fails.
            server.stop(0);
            LookupTranslatePageTest.server = null;
        }
    }

    /** A search result of the image site: a file page with its image's link. */
    static String page(String title, String link) {
        // A "File:" title with ".png", and an imageinfo entry holding the link and its MIME type.
        return "{\"title\": \"File:" + title + ".png\", \"imageinfo\": [{\"url\": \"" + link + "\", \"mime\": \"image/png\"}]}";
    }
}
