package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Look-up (_LookupPage) and translation (_TranslatePage) of a card's word. A local HttpServer stands in
 * for the web sites: Wikipedia, whose address the look-up page hands to the copy page, and the
 * translation service (whose address is fixed in the page), through an https handler that sends every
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
            String body = path.endsWith("/language/translate/v2") && query.contains("source=De&target=En&q=Haustür")
                    ? "{ \"data\": { \"translations\": [ { \"translatedText\": \"the \\\"old\\\" house&#39;s door\" } ] } }"
                    : path.endsWith("/language/translate/v2") && query.contains("source=De&target=En&q=Haus")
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

    /** The first card of a new stack "Geo", opened from the launcher, and the stack with its languages. */
    static _CardEditPage openCard(String question, String answer, String... languages) {
        _CardEditPage card = new CardEditClozeTest().openCard(question, answer);
        shadowOf(card).clearNextStartedActivities();   // the launcher's intent of this page, taken as started for a result
        CardNode node = _ItemListPage.sTopNode.getNode("Geo");
        node.setLanguage1(languages[0]);
        if (languages.length > 1) node.setLanguage2(languages[1]);
        return card;
    }

    /** The look-up page as the card page's look-up button starts it for the word at the cursor of the first field (a long tap: a direct look-up). */
    static _LookupPage lookup(_CardEditPage card, boolean longTap) {
        EditText field = card.findViewById(R.id.field1_edit);
        field.requestFocus();
        shadowOf(card).setCurrentFocus(field);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // past the page's 600 ms tap guard
        if (longTap) card.findViewById(R.id.lookup_button).performLongClick();
        else card.findViewById(R.id.lookup_button).performClick();
        _LookupPage page = TMEditPageTest.next(card, _LookupPage.class);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The translate page as the look-up page's online tab starts it (with the launcher as its context) for the typed word, into English. */
    static _TranslatePage translate(_LookupPage lookup, String word) {
        ((EditText) lookup.findViewById(R.id.search_edit)).setText(word);
        // without a second language the online tab offers the plain translate page
        lookup.findViewById(R.id.online_tab).performClick();
        button(lookup, "Google Translate").performClick();
        _TranslatePage page = TMEditPageTest.next((Activity) _ItemListPage.sContext, _TranslatePage.class);
        page.findViewById(R.id.target_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);   // English (En)
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.go_button).performClick();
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
        _LookupPage lookup = lookup(openCard("Haus", "house", "German (De)", "English (En)"), false);

        button(lookup, "Wikipedia").performClick();
        Intent copyIntent = shadowOf(lookup).getNextStartedActivity();
        assertEquals(_CopyPage.class.getName(), copyIntent.getComponent().getClassName());
        assertEquals("https://de.m.wikipedia.org/wiki/Haus", copyIntent.getStringExtra(Intent.EXTRA_TEXT));

        // the copy page downloads the article from that address: here from the local site
        _CopyPage copy = Robolectric.buildActivity(_CopyPage.class, copyIntent).create().get();
        shadowOf(copy).setCallingActivity(lookup.getComponentName());
        waitFor(() -> _CopyPage.sText.contains("Bauwerk"));
        shadowOf(Looper.getMainLooper()).idle();
        copy.findViewById(R.id.make_cards_button).performClick();
        copy.findViewById(R.id.auto_assign_button).performClick();
        copy.findViewById(R.id.append_to_card_button).performClick();
        Intent fields = shadowOf(copy).getResultIntent();
        assertEquals("Haus", fields.getStringArrayExtra("fields")[0]);
        assertEquals("Ein Haus ist ein Bauwerk.\nMan wohnt darin.", fields.getStringArrayExtra("fields")[1]);

        // the look-up page hands the fields on to the card page
        TMEditPageTest.giveBack(lookup, copy);
        assertTrue(lookup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
        assertArrayEquals(fields.getStringArrayExtra("fields"), shadowOf(lookup).getResultIntent().getStringArrayExtra("fields"));
    }

    /** With a network, a card's look-up translates the word, and the translate page waits for the server's answer. */
    static _TranslatePage translateOnline(String word) throws Exception {
        _CardEditPage card = openCard("Baum", "tree", "German (De)");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        _TranslatePage page = translate(lookup(card, false), word);
        EditText target = page.findViewById(R.id.target_edit);
        waitFor(() -> target.length() > 0 && page.findViewById(R.id.go_button).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void translatePageTranslatesTheWordIntoANewCard() throws Exception {
        startServer();
        _TranslatePage page = translateOnline("Haus");
        EditText target = page.findViewById(R.id.target_edit);
        assertEquals("house", target.getText().toString());

        page.findViewById(R.id.add_card_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("Haus", result.getStringExtra("source"));
        assertEquals("house", result.getStringExtra("target"));
        assertFalse(result.getBooleanExtra("editCard", true));

        // the launcher, which started the page, keeps the pair as a new card of the stack
        TMEditPageTest.giveBack((Activity) _ItemListPage.sContext, page);
        Cursor cards = _ItemListPage.sDatabase.getReadableDatabase().rawQuery(
                "SELECT Field1, Field2 FROM FlashCards WHERE Field1 = ?", new String[] {"Haus"});
        assertTrue(cards.moveToFirst());
        assertEquals("house", cards.getString(1));
        cards.close();
    }

    @Test
    public void withoutDictionaryAppNetworkOrTextNothingIsLookedUp() {
        _CardEditPage card = openCard("Haus", "house", "German (De)");
        // the translate page without network
        _LookupPage lookup = lookup(card, false);
        _TranslatePage page = translate(lookup, "Haus");
        assertTrue(ClozeAssistantPageTest.dialogText().contains("Sorry, a network connection is needed."));
        assertEquals("", ((EditText) page.findViewById(R.id.target_edit)).getText().toString());
        page.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        lookup.onBackPressed();
        TMEditPageTest.giveBack(card, lookup);

        // with both languages a long tap is a direct look-up, which finds no dictionary app: the page stays open with its list
        _ItemListPage.sTopNode.getNode("Geo").setLanguage2("English (En)");
        lookup = lookup(card, true);
        assertEquals(View.VISIBLE, lookup.findViewById(R.id.page).getVisibility());
        assertEquals("More...", button(lookup, "More").getText().toString());
        assertNull(shadowOf(lookup).getNextStartedActivity());
        ((EditText) lookup.findViewById(R.id.search_edit)).setText("");
        button(lookup, "Wikipedia").performClick();
        assertEquals("The edit field is empty.", toastText());
        assertNull(shadowOf(lookup).getNextStartedActivity());
    }

    @Test
    public void aWordPickedFromTheHistoryGoesIntoTheSearchField() {
        _LookupPage lookup = lookup(openCard("Haus", "house", "German (De)"), false);
        Settings.addToHelpSearchHistory("Baum", 8);   // the look-up page's history
        lookup.findViewById(R.id.history_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Baum", ((EditText) lookup.findViewById(R.id.search_edit)).getText().toString());
    }

    @Test
    public void anEscapedQuoteAndApostropheOfTheTranslationArePlainText() throws Exception {
        startServer();
        _TranslatePage page = translateOnline("Haustür");
        EditText target = page.findViewById(R.id.target_edit);
        assertEquals("the \"old\" house's door", target.getText().toString());
    }
}
