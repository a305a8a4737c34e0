/*
 * Robolectric tests of the conjugator page and of the Verb text format behind it. openOffline
 * builds a launcher with one verb card, opens that card and cuts the network. It then starts the
 * conjugator from the card's second-field button and clears the resulting network dialog. Two
 * tests then either pause the page's background fetch or feed the markup from page() straight into
 * the page's script interface, which produces a conjugation table that is then saved as a play
 * card. The card field keeps the card page so the conjugator can be given back to it. The last two
 * tests use Verb alone, with no pages.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The conjugator: the conjugation page the web view hands over becomes the verb's play card. */
@RunWith(RobolectricTestRunner.class)
public class ConjugatorPageTest {
    /**
     * The six present-tense forms of the verb; every one of them must appear in the saved play
     * card's fourth field.
     */
    static final String[] FORMS = {"говоря", "говориш", "говори", "говорим", "говорите", "говорят"};

    /** A conjugation page in the site's markup: two moods, the first with four tenses of six forms. */
    static String page() {
        // Headings give the moods and tenses; each form sits in a span of class "normal" inside a
        // "verbtense" table.
        StringBuilder html = new StringBuilder("<h3>Indicative</h3>\n<div class=\"columns-sub\"><div>");
        for (String tense : new String[] {"Present", "Aorist", "Imperfect", "Future"}) {
            html.append("<h4>").append(tense).append("</h4><table class=\"verbtense\"><tbody>");
            for (String form : FORMS)
                html.append("<tr><td><span class=\"pronoun\">p</span></td><td><span class=\"normal\">").append(form).append("</span></td></tr>");
            html.append("</tbody></table>");
        }
        html.append("</div></div>\n<h3>Imperative</h3>\n<table class=\"verbtense\"><tr><td><span class=\"normal\">говори</span></td></tr></table>");
        return html.toString();
    }

    /**
     * Set by openOffline and used to hand the conjugator's result back to its card page.
     */
    _CardEditPage card;

    /** Opens the conjugator offline from the card of the verb "говоря" opened from the launcher. */
    _ConjugatorPage openOffline() {
        ActivityController<_ItemListPage> launcher = TestStacks.startLauncher();
        CardNode words = TestStacks.addStack("Words");
        // The second language sets the verb stack's name that the play-card test looks up, "{Bg}
        // Bulgarian Verbs".
        words.setLanguage1("English (En)");
        words.setLanguage2("Bulgarian (Bg)");
        words.setFeatures("T"); // the cards have a word type in their fifth field
        words.insertNewCard(new String[] {"to speak", "говоря", "", "", "V"}); // V: a verb
        _ItemListPage.sTopNode.saveToNodeDatabase("test");
        // the card opened from the launcher shows the conjugation button beside its second field
        launcher.pause().resume();
        ListView list = launcher.get().getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        card = TMEditPageTest.next(launcher.get(), _CardEditPage.class);
        // The button is visible only because the stack has the word-type feature and the card's
        // fifth field is "V".
        assertEquals(View.VISIBLE, card.findViewById(R.id.field2_button).getVisibility());
        // offline: the page must not reach the site
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default network and the active network info are cleared, so the page finds no
        // connection by either check.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        CardEditPageTest.tap(card, R.id.field2_button);
        _ConjugatorPage page = TMEditPageTest.next(card, _ConjugatorPage.class);
        shadowOf(Looper.getMainLooper()).idle();
        // This dialog is dismissed so that the next latest dialog in later steps is the page's
        // own.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // network needed
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void theButtonsForATableStayHiddenWhileNoTableWasRead() {
        _ConjugatorPage page = openOffline();
        // With no table read, the make-cards button is only invisible, while the other three
        // buttons take no space at all.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.make_cards_button).getVisibility());
        for (int id : new int[] {R.id.add_play_card_button, R.id.append_to_card_button, R.id.bug_button})
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
    }

    @Test
    public void theSearchBarsButtonConjugatesTheVerbTyped() {
        _ConjugatorPage page = openOffline();
        // Overriding the async executor queues the fetch task instead of running it.
        PausedExecutorService fetches = new PausedExecutorService(); // the fetch waits here instead of reaching the site
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ((EditText) page.findViewById(R.id.search_edit)).setText("казвам");
        page.findViewById(R.id.conjugator_button).performClick();
        assertEquals(page.getString(R.string.toast_prepare_conjugation), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // shutdownNow returns the tasks that never ran, so a count of 1 shows exactly one fetch
        // was started.
        assertEquals(1, fetches.shutdownNow().size()); // the fetch of the conjugation started
    }

    @Test
    public void theConjugationBecomesAPlayCardOfTheVerbStacks() {
        _ConjugatorPage page = openOffline();

        // the web view hands the loaded page to the page's script interface
        page.new MyJavaScriptInterface(null).processContent(page());
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.add_play_card_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button confirms adding the play card.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CardNode verbs = _ItemListPage.sTopNode.getNode("{Bg} Bulgarian Verbs");
        assertNotNull(verbs);
        CardNode play = verbs.getNode("Conjugation Cards (for Play)");
        assertNotNull(play);
        // Exactly one card is in the play substack.
        assertEquals(1, play.getnTotal(null));
        // Index 1 is Field2, which holds the verb, index 2 is Field3 with the meaning, and index 3
        // is Field4, which holds the forms.
        Cursor c = _ItemListPage.sDatabase.queryCursor(false, false, "FlashCards", new String[] {"Field1", "Field2", "Field3", "Field4"},
                play.getSqlFullNameExact(), null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("говоря", c.getString(1));
        assertEquals("to speak", c.getString(2));
        for (String form : FORMS) assertTrue(c.getString(3).contains(form));
        c.close();
        page.onBackPressed();
        TMEditPageTest.giveBack(card, page);
    }

    @Test
    public void aSuffixFormVerbReadsBackAsWritten() {
        Verb verb = new Verb();
        // deSerialize returns an empty string when the text reads without error.
        assertEquals("", verb.deSerialize("v1\nI | -ar\nL | es\nX|-\n\nM | Indicative\n\nT | Present\n1 | yo | -o", true, false));
        Verb back = new Verb();
        // Reading back the serialized text must also succeed and keep the suffix-form flag.
        assertEquals("", back.deSerialize(verb.serialize(true, true, false), true, false));
        assertTrue(back.isSuffixForm);
    }

    @Test
    public void anUncheckedMoodWithAnUnnamedTenseLeavesTheNextMoodsChecksInPlace() {
        Verb verb = new Verb();
        // The Imperative mood has a tense with an empty name and a form with an empty pronoun, and
        // it comes before the Indicative.
        assertEquals("", verb.deSerialize("v1\nI | hablar\nL | es\nX\n\nM | Imperative\n\nT | \n1 |  | habla\n\nM | Indicative\n\nT | Present\n1 | yo | hablo", true, false));
        // one row per mood and named tense: Imperative unchecked, Indicative and its Present checked
        String text = verb.getFormattedText(" xx", false);
        // The Indicative's present form must survive into the formatted text.
        assertTrue(text, text.contains("hablo"));
    }
}
