/*
 * Tests the help search and the manual it can generate. openHelp asks _SearchHelpPage to start
 * from the launcher's top node, builds the page from the intent that was started and idles the
 * main looper. search types a word and returns the page's count line, and the first test then
 * opens the one help text found. The manual test polls until a background job has started the
 * manual viewer, then reads the HTML that was loaded into its WebView. typeAndCount serves the
 * launcher's card search in a third test, which checks that an emptied search still shows no cards
 * after a pause and a resume.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The help search, as a page's help button opens it, and the manual (_ManualPage) it generates. */
@RunWith(RobolectricTestRunner.class)
public class SearchHelpPageTest {
    static _SearchHelpPage openHelp() {
        Activity launcher = TestStacks.startLauncher().get();
        // The arguments are passed through unchanged to the page's own start method.
        _SearchHelpPage.gotoSearchHelp(launcher, _ItemListPage.sTopNode, "test", 3, false, false);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        _SearchHelpPage page = Robolectric.buildActivity(_SearchHelpPage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static String search(_SearchHelpPage page, String word) {
        ((EditText) page.findViewById(R.id.search_edit)).setText(word);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) page.findViewById(R.id.details_view)).getText().toString();
    }

    @Test
    public void aWordFindsItsHelpTextWhichOpensOnATap() {
        _SearchHelpPage page = openHelp();
        // A word that occurs in no help text gives a count of 0.
        assertEquals("Help texts found: 0", search(page, "xylophone"));

        assertEquals("Help texts found: 1", search(page, "conjugator"));
        ListView list = page.getListView();
        assertTrue(StartTest.rows(list).contains("Conjugator"));
        // Clicks row 0, using the view that the adapter makes for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartTest.screen(page.getWindow().getDecorView(), "").contains("Help for the page \"Conjugator\"."));
    }

    @Test
    public void theManualEntryGeneratesTheManualAndShowsIt() throws InterruptedException {
        // The manual is written only while external storage reports itself mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _SearchHelpPage page = openHelp();
        ListView list = page.getListView();
        int manual = -1;
        // The last row whose text contains "Manual" is used; if none does, manual stays -1 and the
        // click below fails.
        for (int i = 0; i < list.getCount(); i++) if (list.getAdapter().getItem(i).toString().contains("Manual")) manual = i;
        list.performItemClick(list.getAdapter().getView(manual, null, list), manual, 0);
        // the manual is written in the background; the page then starts the manual viewer
        Intent intent = null;
        // Polls up to 200 times, 50 ms apart, so for about 10 s; each pass idles the main looper
        // so that work posted back from the background can run.
        for (int i = 0; i < 200 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(page).getNextStartedActivity();
            if (intent == null) Thread.sleep(50);
        }
        assertNotNull(intent);
        assertEquals(_ManualPage.class.getName(), intent.getComponent().getClassName());
        _ManualPage manualPage = Robolectric.buildActivity(_ManualPage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The manual's HTML is read back from the WebView's last loadDataWithBaseURL call.
        String html = shadowOf((WebView) manualPage.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // The manual's contents list links to the Conjugator entry by its anchor.
        assertTrue(html.contains("<a href=\"#conjugator_page_help\">Conjugator</a>"));
        assertTrue(html.contains("Help for the page \"Conjugator\"."));
    }

    /** Types into the card search of the launcher's menu; the list shows once the search has run in the background. */
    static int typeAndCount(_ItemListPage list, String text) throws InterruptedException {
        // The current adapter is kept so that the wait below ends only when the search has set a
        // new one.
        ListAdapter before = list.getListView().getAdapter();
        ((EditText) list.findViewById(R.id.item_list_search_edit)).setText(text);
        // Moves the clock 300 ms before waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SelectQuizletLibPageTest.await(() -> list.getListView().getAdapter() != before);
        return list.getListView().getCount();
    }

    @Test
    public void anEmptiedCardSearchShowsNoCardsAsAfterAResume() throws InterruptedException {
        _ItemListPage launcher = FilterPageTest.launcherInStack().get();
        launcher.findViewById(R.id.item_list_menu_button).performClick();
        shadowOf(FilterPageTest.latest()).clickOnItem(0);  // "Search cards"
        FilterPageTest.idle();
        ActivityController<_ItemListPage> search = Robolectric.buildActivity(_ItemListPage.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // One card matches "hola".
        assertEquals(1, typeAndCount(search.get(), "hola"));
        assertEquals(0, typeAndCount(search.get(), ""));
        // A pause and a resume do not bring the cards back.
        search.pause().resume();
        assertEquals(0, search.get().getListView().getCount());
    }
}
