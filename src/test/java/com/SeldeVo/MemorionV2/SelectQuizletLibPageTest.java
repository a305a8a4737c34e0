/*
 * Tests two pages driven as a user would under Robolectric: one picks stacks from the local
 * library, and one searches a card-set web service and downloads the chosen sets as stacks. A
 * static block reroutes the program's https connections for that service's host to a local
 * HttpServer. Each test publishes that server's port in a system property, so the pages' own
 * network code runs unchanged against canned JSON answers. Helpers tap rows, fake an internet
 * connection and drain the main looper while background work runs. Every test first builds its
 * stacks through the launcher, and tests that start a server stop it in a finally block.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Choosing Quizlet sets (the web service stands in locally) and stacks of the library. */
@RunWith(RobolectricTestRunner.class)
public class SelectQuizletLibPageTest {
    /**
     * Finds the row by name in the page's element list and clicks it with position and id both
     * equal to its index, then drains the main looper so the click handlers have run. The view
     * passed is the list's child at that index, which is that row's view only while the list shows
     * from its first row. A name not found fails the test and lists all elements.
     */
    static void tapRow(_SelectItemPage page, String name) {
        ListView list = page.mListView;
        for (int i = 0; i < page.mElems.size(); i++) {
            if (page.mElems.get(i).name.equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                FilterPageTest.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + page.mElems);
    }

    @Test
    public void theStacksChosenInTheLibraryComeBackByTheirIds() {
        TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello");
        CardNode french = TestStacks.addStack("French", "merci", "thanks");
        _SelectItemPage.cleanStatic();
        _SelectLibPage page = Robolectric.buildActivity(_SelectLibPage.class,
                new Intent(RuntimeEnvironment.getApplication(), _SelectLibPage.class)).setup().get();
        // Tapping the ALL row first and then French still returns only French's id, as the
        // assertion below checks.
        tapRow(page, _SelectLibPage.ALL);
        tapRow(page, "French");
        page.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The chosen stacks come back as a long array extra under stackIds, here exactly one id.
        assertArrayEquals(new long[] {french.getStackId()}, shadowOf(page).getResultIntent().getLongArrayExtra("stackIds"));
    }

    /** The web service's host for the program's https addresses, answered by the local server (port in a system property). */
    static {
        // The JVM lets the URL stream handler factory be set only once; a later call throws an
        // Error, which is caught below.
        try {
            // Returning null for other protocols leaves them to the JDK's default handlers; only
            // https gets the rerouting handler.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The port is read on every connection, not when the factory is installed, so
                    // each test's new server is reached although the factory is set once.
                    String port = System.getProperty("test.quizlet.port");
                    // Any other host, or no server published yet, fails the connection with an
                    // IOException, so no request leaves the machine.
                    if (!"api.quizlet.com".equals(url.getHost()) || port == null) throw new IOException("no outside network in tests: " + url);
                    // getFile keeps path and query, so /2.0/sets/42 and its parameters are kept
                    // while the request goes over plain http to the loopback address on the
                    // published port.
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // another test class set it first
        }
    }

    /** Serves the answers of the web service by path; records the requests. */
    static HttpServer serve(Map<String, String> answers, List<String> requests) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The full URI is recorded, query included, so tests can check the search text; the
            // answer is chosen by path alone, so parameters never change which answer is sent.
            requests.add(exchange.getRequestURI().toString());
            String answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // A path without an answer gets 404; a length of -1 tells the server that no body
            // follows, while any other answer gets 200 and its exact byte length.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // No executor is set, so the default one handles requests one at a time on the server's
        // own thread.
        server.start();
        // A later call overwrites this with the newer server's port, which the https handler then
        // uses.
        System.setProperty("test.quizlet.port", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Runs the main looper while the background work of the page goes on, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; each round drains the main looper so that
        // results posted from background threads reach the page.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            FilterPageTest.idle();
        }
        // Fails when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability; before this call the Quizlet page
        // shows its no-network message, as the offline part of a later test checks.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Two search results with ids 42 and 43; their titles become the row names, and after download
     * the stack names.
     */
    static final String SETS = "{\"total_results\": 2, \"sets\": [{\"id\": \"42\", \"title\": \"Spanish basics\", "
            + "\"created_by\": \"teacher\", \"term_count\": 2, \"has_images\": false, \"description\": \"\", "
            + "\"subjects\": [\"spanish\"], \"lang_terms\": \"es\", \"lang_definitions\": \"en\"}, {\"id\": \"43\", "
            + "\"title\": \"Spanish food\", \"created_by\": \"teacher\", \"term_count\": 1, \"has_images\": false, "
            + "\"description\": \"\", \"subjects\": [\"spanish\"], \"lang_terms\": \"es\", \"lang_definitions\": \"en\"}]}";
    /**
     * Terms of one set as term and definition pairs; set 42 answers with these two, stored as two
     * cards in this order.
     */
    static final String TERMS = "{\"terms\": [{\"term\": \"hola\", \"definition\": \"hello\", \"image\": null}, "
            + "{\"term\": \"adios\", \"definition\": \"goodbye\", \"image\": null}]}";

    /** The page from the launcher's Menu, through the Quizlet button of the help on Quizlet. */
    static _SelectQuizletPage openQuizlet(_ItemListPage launcher) {
        // Menu, the Quizlet row, then the positive button of the help dialog that follows; the
        // page the launcher starts is then taken with TMEditPageTest.next.
        launcher.findViewById(R.id.item_list_menu_button).performClick();
        FilterPageTest.pick("Quizlet");
        StackConfigPageTest.press(android.content.DialogInterface.BUTTON_POSITIVE);
        return TMEditPageTest.next(launcher, _SelectQuizletPage.class);
    }

    @Test
    public void theSetsChosenAmongTheSearchResultsBecomeStacksBelowTheOpenStack() throws Exception {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode stack = TestStacks.addStack("Spanish", "gato", "cat");
        // Pause and resume, done here before reading rows as in the other tests, let the launcher
        // list the stack just added.
        launcher.pause().resume();
        // Opens the stack; the search then uses its name as text, as the first request shows.
        launcher.get().getListView().performItemClick(null, MultiEditReplacePageTest.row(launcher.get(), "Spanish"), 0);
        online();
        Map<String, String> answers = new HashMap<>();
        answers.put("/2.0/search/sets", SETS);
        answers.put("/2.0/sets/42", TERMS);
        answers.put("/2.0/sets/43", "{\"terms\": [{\"term\": \"pan\", \"definition\": \"bread\", \"image\": null}]}");
        // A CopyOnWriteArrayList, since the server thread adds while the test thread reads.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = serve(answers, requests);
        try {
            _SelectQuizletPage page = openQuizlet(launcher.get());
            page.findViewById(R.id.search_button).performClick();  // for sets like the open stack
            await(() -> page.mElems != null && page.mElems.size() == 2);
            // The first request is the search, with q=Spanish followed by more parameters; on
            // failure the message lists all requests.
            assertTrue(requests.toString(), requests.get(0).startsWith("/2.0/search/sets?q=Spanish&"));

            page.onItemLongClick(page.mListView, null, 0, 0);  // a long tap on "Spanish basics" selects it among several
            tapRow(page, "Spanish food");
            page.findViewById(R.id.ok_button).performClick();
            // If OK neither finished the page nor sent a set request, a hint dialog came first; it
            // is dismissed and OK is pressed again, so the test passes whether or not the hint was
            // seen before.
            if (!page.isFinishing() && requests.size() == 1) {  // the first time, a hint comes first
                FilterPageTest.latest().dismiss();
                FilterPageTest.idle();
                page.findViewById(R.id.ok_button).performClick();
            }
            await(page::isFinishing);
            // The stacks are looked up only after the page's result has reached the launcher.
            TMEditPageTest.giveBack(launcher.get(), page);
        } finally {
            server.stop(0);
        }
        // The new stacks sit below the open stack: the lookup path is its full name, then the set
        // title, split at slashes.
        CardNode basics = _ItemListPage.sTopNode.getNode((stack.getFullName() + "/Spanish basics").split("/"));
        assertEquals("hola=hello;adios=goodbye", MultiEditReplacePageTest.cards(basics));
        assertEquals("QZ", basics.getSource());
        assertEquals("pan=bread", MultiEditReplacePageTest.cards(_ItemListPage.sTopNode.getNode((stack.getFullName() + "/Spanish food").split("/"))));
        assertTrue(MultiEditReplacePageTest.row(launcher.get(), "Spanish food") >= 0);  // listed in the open stack
        // The static download state of the selection page is null again after the download.
        assertNull(_SelectItemPage.mDownloadedCats);
    }

    @Test
    public void anAuthorOpenedWhileASearchRunsIsAskedForOnlyOnceTheSearchIsDone() throws Exception {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "gato", "cat");
        // An author in the settings gives the subscriptions tab a row named writer.
        Settings.setQuizletAuthor("writer");
        launcher.pause().resume();
        launcher.get().getListView().performItemClick(null, MultiEditReplacePageTest.row(launcher.get(), "Spanish"), 0);
        online();
        // Holds back the search answer until released, so an author request could be tried while
        // the search still runs.
        CountDownLatch searchHeld = new CountDownLatch(1);
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With the default executor a held search would block every other request, so the check
        // that no author request is sent would pass for the wrong reason.
        server.setExecutor(Executors.newCachedThreadPool());  // answers several requests at once
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Every path but the search gets the author's sets, a single set Verbs.
            String answer = "{\"username\": \"writer\", \"sets\": [{\"id\": \"77\", \"title\": \"Verbs\", "
                    + "\"created_by\": \"writer\", \"term_count\": 1, \"has_images\": false, \"description\": \"\", "
                    + "\"subjects\": [], \"lang_terms\": \"es\", \"lang_definitions\": \"en\"}]}";
            if (exchange.getRequestURI().getPath().equals("/2.0/search/sets")) {
                try {
                    // Waits 10 s at most; on an interrupt the flag is restored and the search
                    // answer is still sent.
                    searchHeld.await(10, TimeUnit.SECONDS);  // the search is slow
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                answer = SETS;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("test.quizlet.port", String.valueOf(server.getAddress().getPort()));
        try {
            _SelectQuizletPage page = openQuizlet(launcher.get());
            page.findViewById(R.id.search_button).performClick();
            // The search has reached the server and is now held.
            await(() -> requests.size() == 1);
            page.findViewById(R.id.subscriptions_tab).performClick();
            // The author's sets are not loaded yet, so this tap would ask for them at once.
            tapRow(page, "writer");  // not loaded yet: asked for now
            // About 300 ms of looper work, long enough for an early author request to reach the
            // server.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(10);
                FilterPageTest.idle();
            }
            assertEquals("[/2.0/search/sets]", requests.toString());  // not while the search still fills the list
            searchHeld.countDown();
            // After release the search finishes, then the author request runs and its answer fills
            // the list with the single set Verbs.
            await(() -> requests.size() == 2 && page.mElems != null && page.mElems.size() == 1 && page.mElems.get(0).name.equals("Verbs"));
            assertEquals("/2.0/users/writer", requests.get(1));
        } finally {
            // Released again so a handler thread is not left waiting when the test fails before
            // the release; counting down a latch already at zero does nothing.
            searchHeld.countDown();
            server.stop(0);
        }
    }

    @Test
    public void theProgressDialogOfASearchGoesAlsoWhenThePageWasPausedMeanwhile() throws Exception {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "gato", "cat");
        launcher.pause().resume();
        launcher.get().getListView().performItemClick(null, MultiEditReplacePageTest.row(launcher.get(), "Spanish"), 0);
        online();
        Map<String, String> answers = new HashMap<>();
        answers.put("/2.0/search/sets", SETS);
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = serve(answers, requests);
        try {
            // as openQuizlet, keeping the page's controller to pause it
            launcher.get().findViewById(R.id.item_list_menu_button).performClick();
            FilterPageTest.pick("Quizlet");
            StackConfigPageTest.press(android.content.DialogInterface.BUTTON_POSITIVE);
            Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
            // Builds the page from the launcher's started intent itself, so that the controller
            // can pause it.
            ActivityController<_SelectQuizletPage> controller = Robolectric.buildActivity(_SelectQuizletPage.class, intent).setup();
            controller.get().findViewById(R.id.search_button).performClick();
            android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
            controller.pause();  // another program comes to the front while the search runs
            // The single search request completes while the page is paused, and its progress
            // dialog must close without a resume.
            await(() -> requests.size() == 1 && !progress.isShowing());
            controller.resume();
            assertTrue(!progress.isShowing());
        } finally {
            server.stop(0);
        }
    }

    static String toast() {
        // Text of the latest toast's view; throws a NullPointerException when no toast has been
        // shown yet.
        return ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void withoutNetworkSearchTextOrChoiceNothingIsAskedOrReturned() throws Exception {
        _ItemListPage launcher = TestStacks.startLauncher().get();
        TestStacks.addStack("Spanish", "hola", "hello");
        TestStacks.addStack("French", "merci", "thanks");

        // library: OK needs a stack; the search finds stacks by name
        _SelectItemPage.cleanStatic();
        _SelectLibPage lib = Robolectric.buildActivity(_SelectLibPage.class,
                new Intent(RuntimeEnvironment.getApplication(), _SelectLibPage.class)).setup().get();
        lib.findViewById(R.id.ok_button).performClick();
        assertEquals("Select a stack.", toast());
        lib.findViewById(R.id.database_tab).performClick();
        ((android.widget.EditText) lib.findViewById(R.id.search_edit)).setText("fre");
        lib.findViewById(R.id.search_button).performClick();
        assertEquals(1, lib.mElems.size());
        assertEquals("French", lib.mElems.get(0).name);

        // Quizlet, offline: says so
        _SelectQuizletPage page = openQuizlet(launcher);
        assertEquals(page.getString(R.string.sorry_network_connection_needed),
                ((android.widget.TextView) page.findViewById(R.id.empty_view)).getText().toString());

        // online, with no search text (and no author): nothing is asked; OK needs a set
        online();
        List<String> requests = new CopyOnWriteArrayList<>();
        // An empty answer map, so any request would get 404 and show up in requests.
        HttpServer server = serve(new HashMap<>(), requests);
        try {
            page = openQuizlet(launcher);
            page.findViewById(R.id.search_button).performClick();
            // With no search text and no author, only a toast starting Set at least one appears
            // and no request is sent.
            await(() -> toastShown("Set at least one"));
            assertEquals(0, requests.size());
            page.findViewById(R.id.ok_button).performClick();
            assertEquals("Nothing selected", toast());
            assertTrue(!page.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    static boolean toastShown(String start) {
        // Checks for a toast first, so waiting loops can poll before any toast exists.
        return org.robolectric.shadows.ShadowToast.getLatestToast() != null && toast().startsWith(start);
    }

    @Test
    public void aLibrarySearchForAWindowsPathFindsTheStackDescribedByIt() {
        TestStacks.startLauncher();
        TestStacks.addStack("French", "merci", "thanks");
        // The description holds a backslash, a colon and parentheses, which the search must match
        // as plain text.
        TestStacks.addStack("Spanish", "hola", "hello").setDescription("Copied from D:\\Eng(old)");
        _SelectItemPage.cleanStatic();
        _SelectLibPage page = Robolectric.buildActivity(_SelectLibPage.class,
                new Intent(RuntimeEnvironment.getApplication(), _SelectLibPage.class)).setup().get();
        page.findViewById(R.id.database_tab).performClick();
        ((EditText) page.findViewById(R.id.search_edit)).setText("D:\\Eng(old)");
        page.findViewById(R.id.search_button).performClick();
        FilterPageTest.idle();
        // Only the stack whose description holds the text is found; French has no description.
        assertEquals(1, page.mElems.size());
        assertEquals("Spanish", page.mElems.get(0).name);
    }
}
