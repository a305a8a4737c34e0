package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The play page learns the cards of a stack: question, answer, grade, next card. */
@RunWith(RobolectricTestRunner.class)
public class CardPlayPageTest {
    /** The text of the card view's paragraph of this class ("qf" question, "af" answer), or "". */
    static String shown(_CardPlayPage page, String cssClass) {
        String html = shadowOf((WebView) page.findViewById(R.id.card_view)).getLastLoadDataWithBaseURL().data;
        int start = html.indexOf("<p class=\"b " + cssClass);
        return start < 0 ? "" : html.substring(html.indexOf('>', start) + 1, html.indexOf("</p>", start));
    }

    static String text(_CardPlayPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Shows the answer and presses a grade button; the next card follows. */
    static void grade(_CardPlayPage page, int buttonId) {
        page.findViewById(R.id.show_answer_button).performClick();
        page.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** InDrill, DayNextReview, Lapses, AnswerHist of the card with this question. */
    static String[] row(String question) {
        Cursor c = _ItemListPage.sDatabase.queryCursor(false, false, "FlashCards",
                new String[] {"InDrill", "DayNextReview", "Lapses", "AnswerHist"}, "Field1 = ?", new String[] {question}, null, null, null, null);
        c.moveToFirst();
        String[] r = {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        c.close();
        return r;
    }

    /** Opens the launcher's only stack and presses Learn; returns the play page it starts. */
    static _CardPlayPage learn(ActivityController<_ItemListPage> launcher) {
        launcher.pause().resume();
        ListView list = launcher.get().getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        launcher.get().findViewById(R.id.item_list_learn_button).performClick();
        return Robolectric.buildActivity(_CardPlayPage.class, shadowOf(launcher.get()).getNextStartedActivity()).setup().get();
    }

    /** Learn finds no card in study: the commit page it opens on Once puts up to five new cards in study (needs the tab shadows). */
    static void commitOnce(ActivityController<_ItemListPage> launcher) {
        TMEditPageTest.giveBack(launcher.get(), learn(launcher));
        _CommitPage commit = TMEditPageTest.next(launcher.get(), _CommitPage.class);
        commit.findViewById(R.id.ok_button).performClick();
        TMEditPageTest.giveBack(launcher.get(), commit);
        launcher.get().onBackPressed(); // back to the stack list
    }

    @Test
    @Config(shadows = {CommitPageTest.FrameworkTabHost.class, CommitPageTest.FrameworkTabSpec.class})
    public void learnButtonPlaysTheStackAndRecordsAForgottenCard() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye", "gato", "cat");
        commitOnce(launcher);
        _CardPlayPage page = learn(launcher);

        String first = shown(page, "qf");
        assertTrue(first, first.matches("hola|adios|gato"));
        assertEquals("", shown(page, "af"));
        assertEquals("1/3   0 Pts.", text(page, R.id.score_view));
        page.findViewById(R.id.show_answer_button).performClick();
        assertEquals(first, shown(page, "qf"));
        assertEquals(first.equals("hola") ? "hello" : first.equals("adios") ? "goodbye" : "cat", shown(page, "af"));

        // Forgot: the card stays in study, its study history counts one repetition, it comes again at the end.
        page.findViewById(R.id.forgot_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", row(first)[0]);
        assertTrue(row(first)[3], row(first)[3].startsWith("S/1/"));
        assertEquals("2/4   0 Pts.", text(page, R.id.score_view));
        assertNotEquals(first, shown(page, "qf"));

        grade(page, R.id.good_button);
        grade(page, R.id.good_button);
        assertEquals(first, shown(page, "qf"));
        grade(page, R.id.good_button);
        assertEquals("All 4 cards played.\n\nScore: 27", text(page, R.id.empty_view));
        assertTrue(row(first)[3], row(first)[3].startsWith("S/2/"));
    }

    @Test
    public void conjugatorPlaysExactlyItsPlayCardAndOnlyPractisesANewOne() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode words = TestStacks.addStack("Words");
        words.setLanguage1("English (En)");
        words.setLanguage2("Bulgarian (Bg)");
        words.setFeatures("T"); // word types: the verb's type field holds V
        words.insertNewCard(new String[] {"to speak", "говоря", "", "", "V"});
        _ItemListPage.sTopNode.saveToNodeDatabase("test");
        launcher.pause().resume();
        ListView list = launcher.get().getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0)); // opens the stack
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0)); // opens the verb's card
        _CardEditPage edit = TMEditPageTest.next(launcher.get(), _CardEditPage.class);
        ConnectivityManager cm = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // offline: the conjugator must not reach the site
        CardEditPageTest.tap(edit, R.id.field2_button); // conjugate
        _ConjugatorPage conjugator = TMEditPageTest.next(edit, _ConjugatorPage.class);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // network needed
        // the web view hands the loaded conjugation to the page's script interface; its play card is made
        conjugator.new MyJavaScriptInterface(null).processContent(ConjugatorPageTest.page());
        shadowOf(Looper.getMainLooper()).idle();
        conjugator.findViewById(R.id.add_play_card_button).performClick();
        StackConfigPageTest.press(AlertDialog.BUTTON_POSITIVE);
        // Another card in the play stack: the conjugator plays only its own.
        _ItemListPage.sTopNode.getNode("{Bg} Bulgarian Verbs").getNode("Conjugation Cards (for Play)").insertNewCard(new String[] {"hola", "hello"});
        conjugator.findViewById(R.id.card_play_button).performClick();
        _CardPlayPage page = TMEditPageTest.next(conjugator, _CardPlayPage.class);

        assertEquals("Conjugation Cards (for Play)", text(page, R.id.title_view));
        assertEquals("говоря", shown(page, "qf"));
        assertEquals("1/1   0 Pts.", text(page, R.id.score_view));
        String[] before = row("Conjugation Card");
        grade(page, R.id.good_button);
        assertEquals("All 1 cards played.\n\nScore: 9", text(page, R.id.empty_view));
        // A card neither in study nor due is only practised: nothing is written.
        assertEquals(String.join("|", before), String.join("|", row("Conjugation Card")));
    }

    @Test
    public void learnPlaysOnlyDueCardsAndAForgottenReviewIsALapse() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Spanish", "hola", "hello", "adios", "goodbye", "gato", "cat");
        // gato was learnt before and is due today; the other two are new.
        Card card = new Card("");
        Cursor c = _ItemListPage.sDatabase.queryCursor(false, false, "FlashCards", new String[] {"_id"}, "Field1 = 'gato'", null, null, null, null, null);
        c.moveToFirst();
        card.readCard(_ItemListPage.sDatabase, c.getInt(0), false);
        c.close();
        int today = CardDatabase.getTodayAsDay();
        card.dayCommitted = today - 20;
        card.dayLastReview = today - 10;
        card.dayNextReview = today;
        card.currInt = 10;
        card.prevInt = 4;
        card.recalls = 2;
        card.rewriteCard(_ItemListPage.sDatabase.getWritableDatabase(), 2);
        _CardPlayPage page = learn(launcher);

        assertEquals("gato", shown(page, "qf"));
        assertEquals("1/1   0 Pts.", text(page, R.id.score_view));
        grade(page, R.id.forgot_button);
        String[] lapsed = row("gato");
        assertNotEquals("0", lapsed[0]);
        assertEquals("-1", lapsed[1]);
        assertEquals("1", lapsed[2]);
        assertTrue(lapsed[3], lapsed[3].startsWith("D/0/"));
        // The lapsed card comes again in the same session.
        assertEquals("gato", shown(page, "qf"));
        assertEquals("2/2   0 Pts.", text(page, R.id.score_view));
    }

    /** Commits and learns the one card of the stack, and gives its answer as shown. */
    static String learntAnswer(ActivityController<_ItemListPage> launcher) {
        commitOnce(launcher);
        _CardPlayPage page = learn(launcher);
        page.findViewById(R.id.show_answer_button).performClick();
        return shown(page, "af");
    }

    @Test
    @Config(shadows = {CommitPageTest.FrameworkTabHost.class, CommitPageTest.FrameworkTabSpec.class})
    public void anAnswerListWithPricesIsShownAsAList() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Shop", "prices", "* tea $2\n* cake $3\n");
        String answer = learntAnswer(launcher);
        assertTrue(answer, answer.contains("<li>tea $2</li><li>cake $3</li>"));
    }

    @Test
    @Config(shadows = {CommitPageTest.FrameworkTabHost.class, CommitPageTest.FrameworkTabSpec.class})
    public void anImageOfOriginalSizeIsShownWithoutAWidth() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Pics", "cat", "cat.png").setImageSize("Original");
        _ItemListPage.sTopNode.saveToNodeDatabase("test");
        String answer = learntAnswer(launcher);
        assertTrue(answer, answer.contains("<img ") && !answer.contains("width="));
    }

    @Test
    @Config(shadows = {CommitPageTest.FrameworkTabHost.class, CommitPageTest.FrameworkTabSpec.class})
    public void aResizedImageOfOriginalSizeIsShown() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        TestStacks.addStack("Pics", "cat", "cat.png r50%").setImageSize("Original");
        _ItemListPage.sTopNode.saveToNodeDatabase("test");
        String answer = learntAnswer(launcher);
        assertTrue(answer, answer.contains("<img ") && !answer.contains("r50%"));
    }
}
