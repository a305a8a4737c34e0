/*
 * This activity edits one text, and optionally a second one, with every label, hint, button text
 * and behaviour taken from extras on the calling intent. It can also offer up to two selection
 * lists whose chosen entry is inserted at the current selection. OK writes the trimmed texts back
 * into the calling intent as "editText" and "editText2" and returns RESULT_OK. Cancel and an
 * unchanged back press return RESULT_CANCELED. Every dialog reports to the single onDismiss
 * callback, which branches on mComCode; that code is set just before each dialog is shown, and the
 * Alerts static fields carry the user's answer. In HTML mode, diff markup is turned into visible
 * formatting on entry and the spans are serialised back to HTML on OK.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/*
 * EditAndSelect is a combination of an EditText and an optional list of texts
 * which can be inserted at the current selection.
*/

public class _EditAndSelectPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * mEditText2 is only assigned when the "editText2" extra is present, so every later use first
     * checks it for null.
     */
    private EditText mEditText, mEditText2;
    private TextView mTitleView;
    private Button mOkButton;
    /**
     * With mIgnoreDoubleDegree set, an inserted selection keeps its "°°" marker literally, but the
     * caret is still placed at the marker's offset.
     */
    private boolean mShowKeyboard, mIgnoreDoubleDegree, mEditIsHtml;
    private String mSummaryText, mSummaryText2, mTitleText;
    private boolean mAutoSelect, mIsNodeName;
    private int mSummaryId, mSummaryId2, mTitleId, mHelpId, mHintId, mHintId2;
    private DialogInterface.OnDismissListener mOnDismissListener;
    // Selections and titles of additional selection list, like import icons
    private String[] mSelections, mSelectionComments, mMoreSelections = null;
    /**
     * mSelectionTitle, mMoreSelectionsButton and mMoreSelectionsTitle are string resource ids, and
     * 0 means none was given.
     */
    private int mSelectionTitle, mMoreSelectionsButton = 0, mMoreSelectionsTitle = 0;
    /**
     * mBgs holds one background drawable per selection entry and stays null unless some entry
     * spans more than three line feeds.
     */
    private ArrayList<Integer> mBgs;
    private boolean mRemoveSpacesAtEnd;
    private boolean mAskForEmail;
    private View mInitialContextHelpView = null;
    private int mContextHelpFlag = 0;
    private boolean mHintMissingEmailShown = false;
    /**
     * mInitialHtmlText is the plain-text content right after HTML conversion, so onBackPressed can
     * compare like with like.
     */
    private String mInitialHtmlText;
    /**
     * nEditClicks counts clicks on the first field; the second click strips the formatting.
     */
    private int nEditClicks = 0;
    /**
     * mComCode tells onDismiss which dialog just closed: 186 is the save prompt, 328 the selection
     * list, 329 the more-selections list and 171 the context help.
     */
    private int mComCode = 0;

    private static String TAG = "EditAndSelectPage";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature and the dialog theme are both requested before setContentView, which
        // is needed for them to affect the inflated layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Tools.configOrientationChange(this);
        Intent callingIntent = getIntent();
        boolean makeDialog = callingIntent.getBooleanExtra("makeDialog", false);
        if (makeDialog) {
            setTheme(R.style.MyAlertPageTheme);
        }
        Tools.isLargeScreenWidth(this);

        setContentView(
                makeDialog ? R.layout.edit_and_select_dialog:
                R.layout.edit_and_select_page);

        if (makeDialog && Settings.sColorDlgs) {
            findViewById(R.id.page).setBackgroundResource(
                    Tools.sColorDialogBgId);
        }

        // mOnDismissListener is this activity itself, so every dialog opened through Alerts ends
        // in onDismiss below.
        mContext = this;
        mOnDismissListener = this;
        Tools.revertOrderIfNeeded((LinearLayout)findViewById(R.id.bottom_group));
        mTitleView = (TextView)findViewById(R.id.help_button);
        mEditText = (EditText)findViewById(R.id.edit_text);
        Tools.setEditTextBgFocussed(mEditText);
        mIsNodeName = callingIntent.getBooleanExtra("isNodeName", false);
        mEditIsHtml = callingIntent.getBooleanExtra("editIsHtml", false);
        if (mIsNodeName) {
            mEditText.setText(Tools.addIconsCurly(mContext,
                    callingIntent.getStringExtra("editText"), 1));
        } else {
            String editHtmlText = callingIntent.getStringExtra("editText");
            // Line feeds become <br> because Html.fromHtml would otherwise collapse them. The ins
            // and del spans with exactly these inline styles are then rewritten into bold,
            // underlined green text and italic, struck-through coloured text. The non-greedy (.+?)
            // converts each span on its own rather than merging neighbours.
            if (mEditIsHtml) {
                editHtmlText = editHtmlText.replace("\n", "<br>");
                String editHtmlText2 = editHtmlText.replaceAll(
                        "<ins style=\"background:#fe4;\">(.+?)<\\/ins>", "<b><u><font color='green'>$1</font></u></b>");
                String synHtmlText = editHtmlText2.replaceAll(
                        "<del style=\"background:#fa8;\">(.+?)<\\/del>", "<i><strike><font color='#FFA500'>$1</font></strike></i>");

                mEditText.setText(Html.fromHtml(synHtmlText));
                // This snapshot must be taken after setText, because fromHtml changes the text
                // compared with the raw extra.
                mInitialHtmlText = mEditText.getText().toString();
            } else {
                mEditText.setText(editHtmlText);
            }
        }
        mSelections = callingIntent.getStringArrayExtra("selections");
        mSelectionComments = callingIntent.getStringArrayExtra("selectionComments");
        mTitleId = callingIntent.getIntExtra("title", 0);
        mTitleText = callingIntent.getStringExtra("titleText");
        mSummaryId = callingIntent.getIntExtra("summary", 0);
        mSummaryText = callingIntent.getStringExtra("summaryText");
        mSummaryId2 = callingIntent.getIntExtra("summary2", 0);
        mSummaryText2 = callingIntent.getStringExtra("summaryText2");
        mSelectionTitle = callingIntent.getIntExtra("selectionTitle", 0);
        mMoreSelections = callingIntent.getStringArrayExtra("moreSelections");
        mMoreSelectionsButton = callingIntent.getIntExtra("moreSelectionsButton", 0);
        mMoreSelectionsTitle = callingIntent.getIntExtra("moreSelectionsTitle", 0);
        // autoSelect defaults to true, so the whole text is selected unless the caller opts out.
        mAutoSelect = callingIntent.getBooleanExtra("autoSelect", true);
        mIgnoreDoubleDegree = callingIntent.getBooleanExtra("ignoreDoubleDegree", false);
        mAskForEmail = callingIntent.getBooleanExtra("askForEmail", false);
        mShowKeyboard = callingIntent.getBooleanExtra("showKeyboard", false);
        boolean replaceFlagsInSummary = callingIntent.getBooleanExtra("replaceFlagsInSummary", true);
        mRemoveSpacesAtEnd = callingIntent.getBooleanExtra("removeSpacesAtEnd", false);
        mHelpId = callingIntent.getIntExtra("helpId", 0);
        mHintId = callingIntent.getIntExtra("hintId", 0);
        mHintId2 = callingIntent.getIntExtra("hintId2", 0);
        // The same "inputType" extra is reused for the second field further down.
        mEditText.setInputType(callingIntent.getIntExtra("inputType", InputType.TYPE_CLASS_TEXT));
        mEditText.setOnClickListener(this);
        // When no email is requested, a delete icon is drawn at the end of the field and touches
        // go through onTouch; the click handler then clears the field when Tools.sDownPosX is
        // above 80.
        if (!mAskForEmail) {
            mEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_delete, 0);
            mEditText.setOnTouchListener(this);
        }
        String editText2 = callingIntent.getStringExtra("editText2");
        if (editText2 != null) {
            mEditText2 = (EditText)findViewById(R.id.edit_text2);
            Tools.setEditTextBgFocussed(mEditText2);
            mEditText2.setVisibility(View.VISIBLE);
            mEditText2.setText(editText2);
            mEditText2.setInputType(callingIntent.getIntExtra("inputType", InputType.TYPE_CLASS_TEXT));
            if (mHintId2 != 0) {
                mEditText2.setHint(mHintId2);
            }
            mEditText2.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_delete, 0);
            mEditText2.setOnTouchListener(this);
        }
        // A summary resource id overrides any summaryText; a null or empty result leaves the label
        // untouched.
        if (mSummaryId2 != 0) {
            mSummaryText2 = getString(mSummaryId2);
        }
        if (mSummaryText2 != null && !mSummaryText2.equals("")) {
            TextView summary2 = (TextView)findViewById(R.id.summary_label2);
            // Otherwise line-feeds have no effect:
            SpannableStringBuilder result = new SpannableStringBuilder(Html.fromHtml(mSummaryText2.replace("\n", "<br/>")));
            if (replaceFlagsInSummary) {
                summary2.setText(Tools.addIconsCurly(mContext, result, 0));
            } else {
                summary2.setText(result);
            }
            summary2.setVisibility(View.VISIBLE);
        }
        if (mHintId != 0) {
            mEditText.setHint(mHintId);
        }
        // The selection button is hidden when there is nothing to select, but a buttonNeutId other
        // than 0 or 1 shows it again below.
        if (mSelections == null || mSelections.length == 0)
            ((Button)findViewById(R.id.selection_button)).setVisibility(View.GONE);
        if (mMoreSelections != null && mMoreSelections.length > 0) {
            ((Button)findViewById(R.id.cancel_button)).setText(mMoreSelectionsButton);
        }

        if (mTitleId != 0) {
            mTitleView.setText(mTitleId);
        }
        // A non-empty titleText wins over the title resource id, because it is applied second.
        if (mTitleText != null && !mTitleText.equals("")) {
            mTitleView.setText(mTitleText);
        }

        if (mSummaryId != 0) {
            mSummaryText = getString(mSummaryId);
        }
        if (mSummaryText != null && !mSummaryText.equals("")) {
            TextView summary = (TextView)findViewById(R.id.summary_label);
            // Otherwise line-feeds have no effect:
            SpannableStringBuilder result = new SpannableStringBuilder(Html.fromHtml(mSummaryText.replace("\n", "<br/>")));
            if (replaceFlagsInSummary) {
                summary.setText(Tools.addIconsCurly(mContext, result, 0));
            } else {
                summary.setText(result);
            }
            summary.setVisibility(View.VISIBLE);
        }

        // Without a help id, the title's compound drawables are removed and a title click shows
        // nothing.
        if (mHelpId == 0) {
            mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        if (mAutoSelect) mEditText.selectAll();

        if (mShowKeyboard) {
            // A synthetic ACTION_DOWN/ACTION_UP pair at (0,0) is posted to run 100 ms later on
            // this thread's handler.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Simulate a tap on the edit box
                    mEditText.dispatchTouchEvent(
                            MotionEvent.obtain(SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    mEditText.dispatchTouchEvent(
                            MotionEvent.obtain(SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 100);
        }
        // If any entry has more than three line feeds, every entry gets a separator background
        // except the first. For example, 3 entries with one of them holding 4 line feeds give
        // [transparent, top_line, top_line]. Otherwise mBgs stays null.
        if (mSelections != null) {
            for (int i = 0; i < mSelections.length; i++)
                if (Tools.countOccurrences(mSelections[i], '\n') > 3) {
                    mBgs = new ArrayList<Integer>();
                    mBgs.add(R.drawable.ic_cardlist_transparent);
                    for (int k = 1; k < mSelections.length; k++) {
                        mBgs.add(R.drawable.ic_cardlist_top_line);
                    }
                    break;
                }
        }
        mOkButton = (Button)findViewById(R.id.ok_button);
        Button selectionButton = (Button)findViewById(R.id.selection_button);
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        mOkButton.setOnClickListener(this);
        selectionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Each button label is replaced only when its resource id is non-zero.
        int buttonPosId = callingIntent.getIntExtra("buttonPosId", 0);
        if (buttonPosId != 0) mOkButton.setText(buttonPosId);
        int buttonNeutId = callingIntent.getIntExtra("buttonNeutId", 0);
        if (buttonNeutId != 0 && buttonNeutId != 1) {
            selectionButton.setVisibility(View.VISIBLE);
            selectionButton.setText(buttonNeutId);
        }
        int buttonNegId = callingIntent.getIntExtra("buttonNegId", 0);
        if (buttonNegId != 0) cancelButton.setText(buttonNegId);
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * In HTML mode, the current text is compared with the converted snapshot; otherwise it is
     * compared with the raw extra. No change finishes as cancelled, while any change opens a
     * save/discard prompt that is answered in onDismiss under code 186.
     */
    public void onBackPressed() {
        Intent callingIntent = getIntent();
        if ((mEditIsHtml ? mInitialHtmlText : callingIntent.getStringExtra("editText"))
                .equals(mEditText.getText().toString())) {
            setResult(RESULT_CANCELED, callingIntent);
            super.onBackPressed();
        } else {
            mComCode = 186;
            Alerts.twoButtons(mContext, mOnDismissListener, "Save changes?",
                    R.string.save_button, R.string.discard_button);
        }
    }

    public void onClick(final View view) {
        // Evaluate calling intent
        final Intent callingIntent = getIntent();
        switch (view.getId()) {
            case R.id.ok_button:
                String result;
                // In HTML mode, the edited spans are serialised with Html.toHtml, so added
                // formatting survives the round trip.
                if (mEditIsHtml) {
                    result = Html.toHtml(mEditText.getText());
                } else {
                    result = mEditText.getText().toString();
                }

                // Only trailing space characters are removed, one at a time, so "ab  " becomes
                // "ab" while other trailing whitespace stays.
                while (result.endsWith(" "))
                    result = result.substring(0, result.length()-1);
                // A node name is accepted only if validateName leaves it unchanged. Otherwise the
                // field shows the cleaned name and the activity stays open, so a second OK submits
                // it.
                if (mIsNodeName) {
                    String cleanedInput = CardNode.validateName(result);
                    if (result.equals(cleanedInput)) {
                        callingIntent.putExtra("editText", result);
                    } else {
                        Toast.makeText(this, R.string.info_changed_to_valid_node_name, Toast.LENGTH_SHORT)
                                .show();
                        mEditText.setText(cleanedInput);
                        return;
                    }
                } else {
                    callingIntent.putExtra("editText", result);
                }
                if (mEditText2 != null) {
                    result = mEditText2.getText().toString();
                    while (result.endsWith(" "))
                        result = result.substring(0, result.length()-1);
                    boolean emailIsMissing = false;
                    // An empty second field counts as a missing email only when askForEmail was
                    // requested.
                    if (result.isEmpty() && mAskForEmail) {
                        emailIsMissing = true;
                    }
                    // The hint appears at most once per activity and only while context help flag
                    // 55 is set. Of the three option check results, only the first, "don't show
                    // again", is read.
                    if (emailIsMissing && !mHintMissingEmailShown && Settings.testInitialContextHelpFlag(55)) {
                        String[] options = {getString(R.string.dont_show_this_again), "", ""};
                        boolean[] optionsSelectStates = {false, false, false};
                        Alerts.sSuppressBugReporting = true;
                        Alerts.sSuppressTranslation = true;
                        CharSequence hintText = Alerts.prepareHelpTextWithLink(mContext,
                                R.string.hint_email_is_needed_for_reply);
                        // The listener marks the hint as shown before acting. A positive answer
                        // therefore reruns OK, which now skips the hint and sends the result with
                        // an empty email; any other answer moves the focus to the email field.
                        DialogInterface.OnDismissListener contextHelpDialogDismissListener = new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                mHintMissingEmailShown = true;
                                if (Alerts.sCheckedResults[0]) {
                                    Settings.clearInitialContextHelpFlag(55);
                                }
                                if (Alerts.isPositive()) {
                                    onClick(mOkButton);
                                } else {
                                    mEditText2.requestFocus();
                                }
                            }
                        };
                        Alerts.twoButtons(mContext, contextHelpDialogDismissListener,
                                Alerts.sHelpCaption, hintText,
                                Alerts.sConfigText, Alerts.sLinkStart!=null, 0,
                                getString(R.string.send_wo_email_button), getString(R.string.add_email_button),
                                options, optionsSelectStates);
                        // Returning here leaves the activity open with no result set, until the
                        // hint dialog's listener decides.
                        return;
                    }
                    callingIntent.putExtra("editText2", result);
                }
                // The extras are written into the calling intent itself, which is then handed back
                // as the result.
                setResult(RESULT_OK, callingIntent);
                finish();
                break;
            // With mMoreSelections set, cancel does not close the activity. It shows the
            // icon-converted extra list, with entries 1 and 2 replaced by "{}" and "{>}", and the
            // choice is handled in onDismiss under code 329.
            case R.id.cancel_button:
                if (mMoreSelections != null) {
                    mComCode = 329;
                    CharSequence[] list = Tools.addIconsCurly(mContext, mMoreSelections, 1);
                    list[1] = "{}";
                    list[2] = "{>}";
                    if (mMoreSelectionsTitle == 0) {
                        Alerts.selectionDialog(this, this, "", list, false);
                    } else {
                        Alerts.selectionDialog(
                            this, this,
                            getString(mMoreSelectionsTitle), list, false, 0);
                    }
                } else {
                    setResult(RESULT_CANCELED, callingIntent);
                    finish();
                }
                break;
            case R.id.selection_button:
                // Pop up the selection list, see also onDismiss
                if (mSelections != null) {
                    mComCode = 328;
                    // A single selection skips the dialog: the Alerts result fields are filled as
                    // if that entry had been tapped, and onDismiss inserts it directly.
                    if (mSelections.length == 1) {
                        Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
                        Alerts.sTextResult = mSelections[0];
                        Alerts.sIntResult = 0;
                        onDismiss(null);
                    } else {
                        if (mSelections == null)
                            mSelections = new String[0];
                        CharSequence[] list = new CharSequence[mSelections.length];
                        for (int n = 0; n < mSelections.length; n++) {
                            // A non-empty comment is appended on a new line at 80% size in light
                            // grey. mSelectionComments must be at least as long as mSelections.
                            if (mSelectionComments == null || mSelectionComments[n].isEmpty()) {
                                list[n] = mSelections[n];
                            } else {
                                SpannableStringBuilder sp = new SpannableStringBuilder(mSelections[n]);
                                int p1 = sp.length();
                                sp.append("\n").append(mSelectionComments[n]);
                                int p2 = sp.length();
                                sp.setSpan(new RelativeSizeSpan(0.8f), p1, p2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sp.setSpan(new ForegroundColorSpan(0xffcccccc), p1, p2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                list[n] = sp;
                            }
                        }
                        // When a more-selections list exists, this list shows the icon-converted
                        // selections without their comments instead of the list built above.
                        Alerts.selectionDialog(
                                this, this, mSelectionTitle == 0 ? "" : mContext.getString(mSelectionTitle),
                                mMoreSelections != null ? Tools.addIconsCurly(mContext, mSelections, 1) : list,
                                false, 0, 0, 0, 0, mBgs);
                    }
                } else if (mEditText2 != null) {
                    // With no selections but a second field, this button appends the version info
                    // to the first field and submits through OK, but only once an email has been
                    // entered.
                    String email = mEditText2.getText().toString();
                    if (email.isEmpty()) {
                        Alerts.longToast(mContext,
                                "Please add your email above!\nIn case the developer needs contact you.");
                    } else {
                        Editable text = mEditText.getText();
                        String versionInfo = Alerts.getVersionInfo(mContext);
                        text.append(versionInfo);
                        onClick(mOkButton);
                    }
                }
                break;
            case R.id.help_button:
                if (mHelpId != 0) Alerts.showHelpText(mContext, mHelpId);
                break;
            case R.id.edit_text:
                // If user clicks twice on a formatted field, we strip the formatting
                if (nEditClicks == 1 && !mEditIsHtml) {
                    // This will remove all formatting!
                    mEditText.setText(mEditText.getText().toString());
                }
                // A click whose Tools.sDownPosX is above 80 clears the field, unless an email is
                // requested (then no delete icon is drawn). This check runs after the formatting
                // strip, so both can happen on the same click.
                if (Tools.sDownPosX > 80 && !mAskForEmail)
                    mEditText.setText("");
                nEditClicks++;
                break;
            case R.id.edit_text2:
                if (Tools.sDownPosX > 80)
                    mEditText2.setText("");
                break;
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);

        // Only request code 207 is forwarded to the superclass; any other result is only logged.
        switch (requestCode) {
            case 207:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * No case handles 171, so dismissing the initial context help changes nothing here.
     */
    public void onDismiss(DialogInterface dlg) {
        switch (mComCode) {
        case 186:
            if (Alerts.isPositive()) {
                // Settings.sLastClickTime is reset before the OK click is replayed for a "save"
                // answer.
                Settings.sLastClickTime = 0L;
                onClick(mOkButton);
            } else {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
            break;
            case 329:
            case 328:
                if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
                    // The selection bounds are put in order with min/max because the start may lie
                    // after the end. The selected text is read before it is replaced.
                    int start = mEditText.getSelectionStart();
                    int end   = mEditText.getSelectionEnd();
                    String selected = mEditText.getText().toString().substring(
                            Math.min(start, end), Math.max(start, end));
                    String result = Alerts.sTextResult;
                    // When comments exist, the dialog entries were spannables, so the plain
                    // selection string is looked up by index rather than taken from the dialog's
                    // text result.
                    if (mSelectionComments != null && mComCode == 328) {
                        result = mSelections[Alerts.sIntResult];
                    }
                    // From the more-selections list, "<Import Icons>" only opens help and inserts
                    // nothing. Any other entry is cut at its first ':' unless that colon is at
                    // index 0, so "abc:desc" inserts "abc".
                    if (mComCode == 329) {
                        if (result.equals("<Import Icons>")) {
                            Alerts.showHelpText(mContext, R.string.import_more_icons_help);
                            return;
                        } else {
                        int column = result.indexOf(':');
                        if (column > 0)
                            result = result.substring(0, column);
                        }
                    }
                    // "°°" marks where the selected text is put and where the caret goes
                    int marker = result.indexOf("°°");
                    // caretPos is the marker's offset in the entry before replacement. For
                    // example, with "foo" selected at 5..8 and the entry "<b>°°</b>", the marker
                    // is at 3, "<b>foo</b>" is inserted at 5, and the caret lands at 8, just
                    // before "foo". Without a marker, Android's own caret placement stays.
                    int caretPos = marker;
                    if (marker >= 0 && !mIgnoreDoubleDegree) {
                        result = result.replace("°°", selected);
                    }
                    mEditText.getText().replace(
                            Math.min(start, end), Math.max(start, end), result);
                    if (caretPos >= 0)
                        mEditText.setSelection(Math.min(start, end)+caretPos);
                }
                break;
        }
    }

    /**
     * Shows the one-time help only when the flag is set and no other initial help is pending. It
     * records the view and flag for the dismiss handling and returns true when a dialog was
     * opened.
     */
    private boolean isShowingInitialContextHelp(View view, int resourceId, int flag) {
        if (Settings.testInitialContextHelpFlag(flag) && mInitialContextHelpView == null) {
            mComCode = 171;
            mInitialContextHelpView = view;
            mContextHelpFlag = flag;
            Alerts.oneButton(mContext, mOnDismissListener
                    , resourceId, 0, flag, R.string.dont_show_this_again);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the normal click and cursor handling still
     * run after Tools.onTouch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Tools.onTouch(mContext, view, event);
        return false;
    }
}
