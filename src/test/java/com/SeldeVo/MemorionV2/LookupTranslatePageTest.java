package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Look-up (_LookupPage) and translation (_TranslatePage) of a card's word. A local HttpServer stands in
 * for the web sites: Wikipedia through the address the look-up page hands to the copy page, the
 * translation service (whose address is fixed in the page) through an https handler that sends every
 * https request of this JVM to the local server (a "|" escaped, which it refuses), so that no test reaches outside this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupTranslatePageTest {
    static HttpServer server;

    static {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (server == null) throw new IOException("no network in tests: " + u.getHost());
                    return new URL("http", "127.0.0.1", server.getAddress().getPort(), u.getFile().replace("|", "%7C")).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // another test class of this JVM installed it
        }
    }

    /** A local site: Wikipedia's article and API answers, and the translation service's answer. */
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
            String body = path.endsWith("/language/translate/v2") && query.contains("source=De&target=En&q=Haus")
                    ? "{ \"data\": { \"translations\": [ { \"translatedText\": \"house\" } ] } }"
                    : path.endsWith("/w/api.php") && query.contains("prop=extracts")
                    ? "{\"query\":{\"pages\":{\"7\":{\"title\":\"Haus\",\"extract\":\"Ein Haus ist ein Bauwerk.\\nMan wohnt darin.\"}}}}"
                    : path.endsWith("/w/api.php") ? "{\"query\":{\"pages\":{\"7\":{\"title\":\"Haus\"}}}}"
                    : "<html><body><h1>Haus</h1></body></html>";
            byte[] bytes = body.getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", (body.startsWith("<") ? "text/html" : "application/json") + "; charset=UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
        server = null;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The look-up page as the card page starts it for the word under the cursor in field fieldIdx. */
    static _LookupPage startLookup(CardNode node, String word, int direction) {
        Settings.setLookupText(word);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), _LookupPage.class);
        intent.putExtra("nodeName", node.getFullName());
        intent.putExtra("fieldIdx", 0);
        intent.putExtra("directDirection", direction);
        intent.putExtra("isLongClick", false);
        _LookupPage page = Robolectric.buildActivity(_LookupPage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static Button button(Activity page, String text) {
        for (int id : new int[] {R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_6}) {
            Button b = page.findViewById(id);
            if (b.getVisibility() == View.VISIBLE && b.getText().toString().startsWith(text)) return b;
        }
        throw new AssertionError("no button " + text + " in\n" + StartTest.screen(page.getWindow().getDecorView(), ""));
    }

    /** The program's toasts show their text in a view of their own. */
    static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((android.widget.TextView) toast.getView()).getText().toString();
    }

    @Test
    public void wikipediaArticleFillsTheCardFields() throws Exception {
        startServer();
        TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Vocab", "Haus", "house");
        node.setLanguage1("German (De)");
        node.setLanguage2("English (En)");
        Settings.setLatestShareTargetPath(node.getFullName() + "/1");   // as the card page sets it for its card
        _LookupPage lookup = startLookup(node, "Haus", 0);

        button(lookup, "Wikipedia").performClick();
        Intent copyIntent = shadowOf(lookup).getNextStartedActivity();
        assertEquals(_CopyPage.class.getName(), copyIntent.getComponent().getClassName());
        assertEquals("https://de.m.wikipedia.org/wiki/Haus", copyIntent.getStringExtra(Intent.EXTRA_TEXT));

        // the copy page downloads the article from the address it is given: here the local site
        Intent local = new Intent(copyIntent).putExtra(Intent.EXTRA_TEXT,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/de.m.wikipedia.org/wiki/Haus");
        _CopyPage copy = Robolectric.buildActivity(_CopyPage.class, local).create().get();
        shadowOf(copy).setCallingActivity(new ComponentName(lookup, _LookupPage.class));
        waitFor(() -> _CopyPage.sText.contains("Bauwerk"));
        shadowOf(Looper.getMainLooper()).idle();
        copy.findViewById(R.id.make_cards_button).performClick();
        copy.findViewById(R.id.auto_assign_button).performClick();
        copy.findViewById(R.id.append_to_card_button).performClick();
        Intent fields = shadowOf(copy).getResultIntent();
        assertEquals("Haus", fields.getStringArrayExtra("fields")[0]);
        assertEquals("Ein Haus ist ein Bauwerk.\nMan wohnt darin.", fields.getStringArrayExtra("fields")[1]);

        // the look-up page hands the fields on to the card page
        shadowOf(lookup).receiveResult(copyIntent, shadowOf(copy).getResultCode(), fields);
        assertTrue(lookup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
        assertArrayEquals(fields.getStringArrayExtra("fields"), shadowOf(lookup).getResultIntent().getStringArrayExtra("fields"));
    }

    @Test
    public void translatePageTranslatesTheWordIntoANewCard() throws Exception {
        startServer();
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        CardNode node = TestStacks.addStack("Vocab", "Baum", "tree");
        node.setLanguage1("German (De)");
        _LookupPage lookup = startLookup(node, "Haus", 0);

        // without a second language the online tab offers the plain translate page
        lookup.findViewById(R.id.online_tab).performClick();
        button(lookup, "Google Translate").performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(_TranslatePage.class.getName(), intent.getComponent().getClassName());
        _TranslatePage page = Robolectric.buildActivity(_TranslatePage.class, intent).setup().get();
        page.findViewById(R.id.target_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);   // English (En)
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.go_button).performClick();
        EditText target = page.findViewById(R.id.target_edit);
        waitFor(() -> target.length() > 0 && page.findViewById(R.id.go_button).getVisibility() == View.VISIBLE);
        assertEquals("house", target.getText().toString());

        page.findViewById(R.id.add_card_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("Haus", result.getStringExtra("source"));
        assertEquals("house", result.getStringExtra("target"));
        assertFalse(result.getBooleanExtra("editCard", true));

        // the launcher, which started the page, keeps the pair as a new card of the stack
        shadowOf(launcher.get()).receiveResult(intent, Activity.RESULT_OK, result);
        Cursor cards = _ItemListPage.sDatabase.getReadableDatabase().rawQuery(
                "SELECT Field1, Field2 FROM FlashCards WHERE Field1 = ?", new String[] {"Haus"});
        assertTrue(cards.moveToFirst());
        assertEquals("house", cards.getString(1));
        cards.close();
    }

    @Test
    public void withoutDictionaryAppNetworkOrTextNothingIsLookedUp() {
        TestStacks.startLauncher();
        CardNode node = TestStacks.addStack("Vocab", "Haus", "house");
        node.setLanguage1("German (De)");
        node.setLanguage2("English (En)");
        // a direct look-up from the card page finds no dictionary app: the page stays open with its list
        _LookupPage lookup = startLookup(node, "", 1);
        assertEquals(View.VISIBLE, lookup.findViewById(R.id.page).getVisibility());
        assertEquals("More...", button(lookup, "More").getText().toString());
        assertNull(shadowOf(lookup).getNextStartedActivity());
        button(lookup, "Wikipedia").performClick();
        assertEquals("The edit field is empty.", toastText());
        assertNull(shadowOf(lookup).getNextStartedActivity());

        // the translate page: no network, then two equal languages
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), _TranslatePage.class);
        intent.putExtra("node", node.getFullName());
        intent.putExtra("source", "Haus");
        intent.putExtra("sourceLang", "German (De)");
        intent.putExtra("targetLang", "English (En)");
        _TranslatePage page = Robolectric.buildActivity(_TranslatePage.class, intent).setup().get();
        assertTrue(ClozeAssistantPageTest.dialogText().contains("Sorry, a network connection is needed."));
        assertEquals("", ((EditText) page.findViewById(R.id.target_edit)).getText().toString());
        page.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
