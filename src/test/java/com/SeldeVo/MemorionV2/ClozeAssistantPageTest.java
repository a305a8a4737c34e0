package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cloze assistant, started by the card page (_CardEditPage, request 11) of a card opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ClozeAssistantPageTest {
    static _CardEditPage sCard;

    /**
     * Opens a card with the text from the launcher and takes the cloze assistant the card page starts: by its cloze
     * button, or with autoOperation 2 by the Cloze of the flow chart's bar, whose chosen cloze setting makes the card
     * page start the assistant's automatic operation 2.
     */
    static _ClozeAssistantPage start(String text, int autoOperation) {
        sCard = new CardEditClozeTest().openCard(text, "");
        if (autoOperation == 2) {
            EditText field = sCard.findViewById(R.id.field1_edit);
            field.requestFocus();
            shadowOf(sCard).setCurrentFocus(field);
            field.setSelection(text.indexOf('\n'));
            CardEditPageTest.tap(sCard, R.id.text_blocks_button); // the cursor in the flow chart opens its bar
            CardEditPageTest.tap(sCard, R.id.flow_chart_cloze_assistant_button);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_2).performClick(); // one cloze before and after as context
            StackConfigPageTest.press(AlertDialog.BUTTON_POSITIVE);
        } else {
            CardEditPageTest.tap(sCard, R.id.cloze_assistant_button);
        }
        // the device clock runs long past boot, beyond the page's 600 ms double-click guard (whose
        // last click time is static and may come from the card page's tap)
        Settings.sLastClickTime = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        _ClozeAssistantPage page = TMEditPageTest.next(sCard, _ClozeAssistantPage.class);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    static String dialogText() {
        return StartTest.screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "");
    }

    static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    @Test
    public void wordsMadeClozesWithNextComeBackAsTheNewCardText() {
        _ClozeAssistantPage page = start("Paris is the capital of France", 0);
        EditText edit = page.findViewById(R.id.cloze_edit);
        edit.setSelection(2);
        click(page, R.id.next_cloze_button);
        edit.setSelection(edit.length() - 2);
        click(page, R.id.next_cloze_button);
        assertEquals("[c1::Paris] is the capital of [c2::France]", edit.getText().toString());

        click(page, R.id.done_cloze_button);
        String summary = dialogText();
        assertTrue(summary, summary.contains("Clozes kept: 1") && summary.contains("Clozes added: 1"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("[c1::Paris] is the capital of [c2::France]", result.getStringExtra("newText"));
        assertEquals("Paris is the capital of France", result.getStringExtra("orgText"));
        assertEquals(2, result.getIntExtra("nClozeIdx", 0));
        assertTrue(result.getBooleanExtra("nClozesChanged", false));
        TMEditPageTest.giveBack(sCard, page);
    }

    @Test
    public void aFlowChartsClozeSettingClozesItsLabelsOneByOne() {
        // the card page's automatic operation 2 for a flow chart: assign the clozes and leave at once
        _ClozeAssistantPage auto = start("#FlowChart\nA[Capitals]\nB[Paris]\nC[Rome]\nD[Berlin]\n/FlowChart", 2);
        Intent result = shadowOf(auto).getResultIntent();
        assertEquals("#FlowChart\nA[[c1::Capitals]]\nB[[c2::Paris]]\nC[[c3::Rome]]\nD[[c4::Berlin]]\n/FlowChart\n"
                + "<small><fc:#b3b3b3>[Settings::1,1,1,a]</fc></small>", result.getStringExtra("newText"));
        assertTrue(result.getBooleanExtra("clozeOverlapper", false));
        TMEditPageTest.giveBack(sCard, auto);
    }

    @Test
    public void listLinesAreClozedOneByOne() {
        // by hand: the overlapper clozes every line and keeps its settings in the text; a title line stays open
        _ClozeAssistantPage page = start("Capitals\nParis\nRome\nBerlin", 0);
        EditText edit = page.findViewById(R.id.cloze_edit);
        click(page, R.id.cloze_overlapper_checkbox);
        assertTrue(edit.getText().toString(), edit.getText().toString().startsWith("[c1::Capitals]\n[c2::Paris]\n[c3::Rome]\n[c4::Berlin]\n[Settings::"));
        click(page, R.id.more_settings_checkbox);
        click(page, R.id.has_title_line_checkbox);
        assertTrue(edit.getText().toString(), edit.getText().toString().startsWith("Capitals\n[c1::Paris]\n[c2::Rome]\n[c3::Berlin]\n[Settings::"));
    }

    @Test
    public void mixedIncompleteAndDiscardedClozesAreNotSaved() {
        _ClozeAssistantPage page = start("Paris is [...] of France", 0);
        EditText edit = page.findViewById(R.id.cloze_edit);
        edit.setSelection(2);
        click(page, R.id.next_cloze_button);
        assertTrue(dialogText().contains("Cannot mix simple and advanced clozes."));
        assertEquals("Paris is [...] of France", edit.getText().toString());

        edit.setText("[c1::Paris] is the capital of [c2::]");
        click(page, R.id.done_cloze_button);
        assertTrue(dialogText().contains("Incomplete cloze."));
        assertFalse(page.isFinishing());

        edit.setText("[c1::Paris] is the capital of France");
        click(page, R.id.done_cloze_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        TMEditPageTest.giveBack(sCard, page);
    }

    @Test
    public void aClozedTextLeftAsItWasIsTakenBackWithoutAsking() {
        _ClozeAssistantPage page = start("[c1::Paris] is the capital of [c2::France]", 0);
        click(page, R.id.done_cloze_button);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("nClozesChanged", true));
        TMEditPageTest.giveBack(sCard, page);
    }

    @Test
    public void thePreviewShowsAPriceInTheOtherCloze() {
        _ClozeAssistantPage page = start("[c1::Tea] costs [c2::$5]", 0);
        String screen = StartTest.screen(page.getWindow().getDecorView(), "");
        assertTrue(screen, screen.contains("Tea costs $5"));
    }
}
