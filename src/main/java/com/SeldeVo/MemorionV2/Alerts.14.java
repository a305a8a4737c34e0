package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.paragon.open.dictionary.api.Dictionary;
import java.util.ArrayList;

/**
 * All state is static and one shared instance serves as the listener, so only one dialog built
 * here can keep its fields and results at a time.
 */
public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, AbsListView.OnScrollListener,
        View.OnLongClickListener {

    public static int sHelpId = 0;
    public static Context sContext;
    private static int mComCode;
    public static Alerts mAlerts = new Alerts();
    private static TextView mTitleLabel;
    private static DialogInterface.OnDismissListener mOnDismissListener = null;
    public static int sButtonResult;
    public static String sTextResult, sTextResult2;
    public static Dictionary[] sDictionaries;
    public static int[] sPackageIdxs;
    private static String[] mExternalSearchPackageNames;
    private static EditText mEditText = null, mEditText2 = null;
    private static TextView mTextExample = null, mTextFrom = null, mTextTo = null;
    private static ArrayList<Drawable> mDictDrawables;
    /**
     * Ten slots limit editInputDialog to ten item buttons.
     */
    private static Button[] mButtons = new Button[10];
    private static ImageButton mConfigButton = null;
    private static CheckBox mCaseSensitiveCheck = null;
    private static Button mSearchModeButton = null, mFieldsButton = null;
    public static boolean mConfigVisible = false;
    /**
     * Mode 2 and field -1 are the defaults that closing the config row restores.
     */
    public static int mSearchMode = 2, mSearchField = -1;
    public static boolean mCaseSensitive = false;
    private static AlertDialog mAlert = null, mWizardAlert = null;
    public static int[] sLinkStart = null;
    public static String sHelpCaption = "", sConfigText = "";
    static boolean mShowBlackOnWhite = false;
    private static String HINT_OFFLINE_DIC = "You can add offline dictionaries here.";

    /**
     * Shows a text input dialog with an optional second field and optional item buttons and search
     * config. The result is left in sButtonResult, sTextResult and sTextResult2 for
     * onDismissListener. Button texts of 0 or less omit the positive and neutral buttons.
     */
    public static void editInputDialog(final Activity activity, DialogInterface.OnDismissListener onDismissListener,
                                       CharSequence title, String summary, String text1, String extraText,
                                       String text2, String fromWhat, int positiveButtonText, int neutralButtonText,
                                       int negativeButtonText, int inputType, final String[] items,
                                       boolean showConfig, boolean selectAll, final int helpId,
                                       int hint1, int hint2) {
        // sButtonResult holds -4 until a button sets it. The positive, negative and neutral
        // handlers use -1, -2 and -3, the values of DialogInterface.BUTTON_POSITIVE,
        // BUTTON_NEGATIVE and BUTTON_NEUTRAL.
        sContext = activity; sButtonResult = -4;
        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // fill dialog with controls
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;

        if (showConfig && items != null) {
            layout = inflater.inflate(R.layout.edit_and_buttons_dialog, (ViewGroup)activity.findViewById(R.id.root_dialog));
            mConfigButton = (ImageButton)layout.findViewById(R.id.button_config);
            mCaseSensitiveCheck = (CheckBox)layout.findViewById(R.id.case_sensitive_check);
            mSearchModeButton = (Button)layout.findViewById(R.id.search_mode_button);
            mFieldsButton = (Button)layout.findViewById(R.id.fields_to_search_button);
            // fill UI
            mCaseSensitiveCheck.setChecked(mCaseSensitive);
            mSearchModeButton.setText(activity.getResources().getStringArray(R.array.search_mode_entries)[mSearchMode]);
            // A negative mSearchField is shown as entry 8 of sel_in_fields; any other value is
            // used as the index directly.
            mFieldsButton.setText(activity.getResources().getStringArray(R.array.sel_in_fields)[(mSearchField < 0 ? 8 : mSearchField)]);
            // While the config row stays hidden, the loop below makes the item buttons visible.
            boolean hideButtons = true;
            if (mConfigVisible) {
                hideButtons = false;
                mCaseSensitiveCheck.setVisibility(View.VISIBLE);
                mSearchModeButton.setVisibility(View.VISIBLE);
                mFieldsButton.setVisibility(View.VISIBLE);
            }
            // prepare buttons
            switch (items.length) {
            // Deliberate fall-through: a length of 10 or more enters at default and looks up
            // button_10 down to button_2, a length of 5 looks up button_5 down to button_2, and 1
            // only needs button_1 (fetched after the switch). A length of 0 also takes default,
            // but the loop below then touches nothing.
            case 1:
                break;
            default:
                mButtons[9] = (Button)layout.findViewById(R.id.button_10);
            case 9:
                mButtons[8] = (Button)layout.findViewById(R.id.button_9);
            case 8:
                mButtons[7] = (Button)layout.findViewById(R.id.button_8);
            case 7:
                mButtons[6] = (Button)layout.findViewById(R.id.button_7);
            case 6:
                mButtons[5] = (Button)layout.findViewById(R.id.button_6);
            case 5:
                mButtons[4] = (Button)layout.findViewById(R.id.button_5);
            case 4:
                mButtons[3] = (Button)layout.findViewById(R.id.button_4);
            case 3:
                mButtons[2] = (Button)layout.findViewById(R.id.button_3);
            case 2:
                mButtons[1] = (Button)layout.findViewById(R.id.button_2);
                break;
            }
            mButtons[0] = (Button)layout.findViewById(R.id.button_1);
            Alerts alerts = Alerts.mAlerts;
            Tools.tic();
            // At most ten item buttons exist, so items beyond index 9 are never shown. Each
            // button's tag is its item index 0..9, which stays apart from the tags 100..103 used
            // for the config controls.
            for (int i = 0; i < mButtons.length && i < items.length; i++) {
                mButtons[i].setOnClickListener(alerts);
                mButtons[i].setTag(Integer.valueOf(i));
                mButtons[i].setText(Tools.addIconsCurly(activity, items[i], 1));
                if (hideButtons) { mButtons[i].setVisibility(View.VISIBLE); }
                // Labels longer than 24 characters drop to 12 sp.
                if (items[i].length() > 24) { mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f); }
                try {
                    Drawable dr;
                    if (mDictDrawables != null && i < mDictDrawables.size() && (dr = mDictDrawables.get(i)) != null) {
                        // On screens under 6 inches the dictionary icon is resized to 60 before it
                        // is attached.
                        if (Tools.sScreenDiag < 6.0f) { dr = Tools.resize(activity, dr, 60); }
                        mButtons[i].setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                    }
                } catch (Exception e) {
                    // If loading the icon fails, the drawable is cleared so the button shows text
                    // only.
                    mButtons[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    Tools.handleException(e, "item: "+items[i], false);
                }
            }
            Tools.toc(activity, "addButtons");
            mConfigButton.setVisibility(View.VISIBLE);
            mConfigButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The config controls and the item buttons are shown alternately. Closing the
                    // config resets case sensitivity, mode 2 and field -1, and brings the buttons
                    // back. Opening it hides the buttons.
                    boolean hideButtons = true;
                    if (mCaseSensitiveCheck != null && mCaseSensitiveCheck.getVisibility() == View.VISIBLE) {
                        hideButtons = false;
                        mCaseSensitiveCheck.setVisibility(View.GONE);
                        mCaseSensitiveCheck.setChecked(false);
                        mSearchModeButton.setVisibility(View.GONE);
                        mSearchModeButton.setText(R.string.part_of_field_button);
                        mFieldsButton.setVisibility(View.GONE);
                        mFieldsButton.setText(R.string.in_all_fields);
                        mSearchField = -1;
                        mSearchMode = 2;
                    } else {
                        mCaseSensitiveCheck.setVisibility(View.VISIBLE);
                        mSearchModeButton.setVisibility(View.VISIBLE);
                        mFieldsButton.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < mButtons.length && i < items.length; i++) {
                        mButtons[i].setVisibility(hideButtons ? View.GONE : View.VISIBLE);
                    }
                }
            });
            // Tags 100 to 103 mark the config button, checkbox, search mode button and fields
            // button.
            mConfigButton.setTag(Integer.valueOf(100));
            mCaseSensitiveCheck.setTag(Integer.valueOf(101));
            mSearchModeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // show search mode text
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems(R.array.search_mode_entries, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Negative positions are ignored. The list dialog is dismissed either
                            // way.
                            if (item >= 0) {
                                mSearchMode = item;
                                mSearchModeButton.setText(activity.getResources().getStringArray(R.array.search_mode_entries)[item]);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(R.string.title_select_search_mode);
                    AlertDialog alertDialog = builder.create(); alertDialog.show();
                    // Must run after show() for the same reason.
                    rearrangeButtons(alertDialog, 1);
                }
            });
            mSearchModeButton.setTag(Integer.valueOf(102));
            mFieldsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // select fields
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems(R.array.sel_in_fields, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item >= 0) {
                                mSearchField = (item < 8 ? item : -1);
                                mFieldsButton.setText(activity.getResources().getStringArray(R.array.sel_in_fields)[item]);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(R.string.title_select_fields);
                    AlertDialog alertDialog = builder.create(); alertDialog.show();
                    rearrangeButtons(alertDialog, 1);
                }
            });
            mFieldsButton.setTag(Integer.valueOf(103));
        } else {
            layout = inflater.inflate(R.layout.edit_dialog, (ViewGroup)activity.findViewById(R.id.root_dialog));
        }
        // add edits captions and content
        // title and icons
        mTitleLabel = (TextView)layout.findViewById(R.id.title_view);
        mTitleLabel.setOnTouchListener(Alerts.mAlerts);
        TextView summaryLabel = (TextView)layout.findViewById(R.id.summary_view);
        mEditText = (EditText)layout.findViewById(R.id.search_text);
        Tools.setEditTextBg(mEditText);
        mEditText.addTextChangedListener(new InputTextWatcher());
        mTitleLabel.setText(title);
        if (helpId != 0) {
            mTitleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_help, 0);
            mTitleLabel.setOnClickListener(new TextView.OnClickListener() {
                public void onClick(View v) {
                    CharSequence text = activity.getText(helpId);
                    SpannableStringBuilder builder = new SpannableStringBuilder(text);
                    builder = prepareHelpTextWithLinkAndTranslation(activity, builder, mShowBlackOnWhite);
                    final boolean setOffline = sLinkStart != null;
                    twoButtons(activity, null, sHelpCaption, builder, sConfigText, setOffline, 0, R.string.ok_button, R.string.cancel_button);
                }
            });
        }
        // summary and extraText must not be null. An empty summary hides its label.
        if (!summary.equals("")) {
            summaryLabel.setText(summary);
        } else {
            summaryLabel.setVisibility(View.GONE);
        }
        // text 1
        mEditText.setText(text1); mEditText.setInputType(inputType);
        if (hint1 != 0) { mEditText.setHint(hint1); }
        // sTextResult starts as text1, so it has a value before any edit.
        sTextResult =text1; mEditText.requestFocus();
        // text 2
        final EditText editToSelect;
        if (!extraText.equals("")) {
            final View group = layout.findViewById(R.id.extra_group);
            if (group != null) { group.setVisibility(View.VISIBLE); }
            final TextView extra2Label = (TextView)layout.findViewById(R.id.extra_view);
            // Whitespace-only extraText still opens the extra group and the second field but
            // leaves its label hidden.
            if (extraText.trim().length() > 0) {
                extra2Label.setVisibility(View.VISIBLE);
                extra2Label.setText(extraText);
            }
            // The offline-dictionary hint shows only the label. No second field is created, and
            // selection stays on the first field.
            if (!extraText.equals(HINT_OFFLINE_DIC)) {
                mEditText2 = (EditText) layout.findViewById(R.id.replace_text);
                mEditText2.addTextChangedListener(new InputTextWatcher());
                Tools.setEditTextBg(mEditText2);
                mEditText2.setVisibility(View.VISIBLE);
                mEditText2.setInputType(inputType); sTextResult2 = text2;
                if (hint2 != 0) { mEditText2.setHint(hint2); }
                editToSelect = mEditText2;
                // keep the focus on the first text field
                mEditText.postDelayed(new Runnable() {
                    public void run() {
                        mEditText.requestFocus();
                    }
                }, 100);
                // show the example views
                if (!fromWhat.isEmpty() && Tools.sLastRegExFound != null) {
                    String replaceWhat = mEditText.getText().toString();
                    if (layout.findViewById(R.id.example_group) != null) {
                        group.setVisibility(View.VISIBLE);
                    }
                    mTextExample = (TextView) layout.findViewById(R.id.example_view);
                    mTextFrom = (TextView) layout.findViewById(R.id.from_view);
                    mTextTo = (TextView) layout.findViewById(R.id.to_view);
                    mTextFrom.setText(fromWhat);
                    mTextExample.setVisibility(View.VISIBLE);
                    mTextFrom.setVisibility(View.VISIBLE);
                    mTextTo.setVisibility(View.VISIBLE);
                    mEditText2.setText(text2);
                    // disable text field
                    mEditText.setEnabled(false);
                } else {
                    mEditText2.setText(text2);
                }
            } else {
                editToSelect = mEditText;
            }
        } else {
            // no other text field ->
            // select all in 1st text field
            editToSelect = mEditText;
        }
        // Text is selected at once only when selectAll is false and there is initial text, or in
        // demo mode. Otherwise, 50 ms after show, a synthetic down/up tap at (0,0) is sent to the
        // field before selecting, so the dialog is on screen when the tap arrives.
        if (!selectAll && (!text1.equals("") || Settings.sDemoMode)) {
            editToSelect.selectAll();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    long startTime = System.currentTimeMillis();
                    MotionEvent event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);
                    editToSelect.dispatchTouchEvent(event);
                    event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                    editToSelect.dispatchTouchEvent(event);
                    editToSelect.selectAll();
                }
            }, 50);
        }
        builder.setView(layout).setCancelable(true);
        int countButtons = 0;
        // buttons
        if (positiveButtonText > 0) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Tools.hideKeyboard(activity);
                    // An empty text gives -4 even after the positive button, so the dismiss
                    // listener sees the same result as no choice. Otherwise only trailing spaces
                    // are stripped, not tabs or newlines. For example, "abc  " becomes "abc".
                    if (sTextResult.equals("")) {
                        sButtonResult = -4;
                    } else {
                        sButtonResult = -1;
                        while (sTextResult.endsWith(" ")) {
                            sTextResult = sTextResult.substring(0, sTextResult.length() - 1);
                        }
                        if (sTextResult2 != null) {
                            while (sTextResult2.endsWith(" ")) {
                                sTextResult2 = sTextResult2.substring(0, sTextResult2.length() - 1);
                            }
                        }
                    }
                }
            });
            ++countButtons;
        }
        if (neutralButtonText > 0) {
            // Without items the neutral button reports -3 and cancels. With the config row it only
            // reports -3 and relies on the default dismiss. Otherwise it opens a selection over
            // the items under command code 57 and keeps the caller's dismiss listener for that
            // next step.
            if (items == null) {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.hideKeyboard(activity);
                        sButtonResult = -3;
                        dialog.cancel();
                    }
                });
            } else if (showConfig) {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.hideKeyboard(activity);
                        sButtonResult = -3;
                    }
                });
            } else {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Tools.hideKeyboard(activity);
                        mComCode = 57;
                        mOnDismissListener = onDismissListener;
                        Alerts.selectionDialog(activity, Alerts.mAlerts, 0, items, true);
                    }
                });
            }
            ++countButtons;
        }
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Tools.hideKeyboard(activity);
                sButtonResult = -2;
                dialog.cancel();
            }
        });
        ++countButtons;
        // The dismiss listener runs for every way of closing, so it has to read sButtonResult and
        // sTextResult rather than learn which button was pressed.
        mAlert = builder.create(); mAlert.setOnDismissListener(onDismissListener);
        // With the config row and more than two item buttons, the dialog is pinned to the top of
        // the screen.
        if (showConfig && items != null && items.length > 2) {
          Window window = mAlert.getWindow();
          WindowManager.LayoutParams wlp = window.getAttributes();
          wlp.gravity = Gravity.TOP;
          window.setAttributes(wlp);
        }
        mAlert.show();
        // Dialog buttons exist only after show(), so rearranging has to follow it. countButtons is
        // 1 to 3, because the negative button is always added.
        rearrangeButtons(mAlert, countButtons);
    }

    /**
     * Shows the card wizard with web, photo, audio and translation buttons for node. Its dialog is
     * kept in mWizardAlert, apart from mAlert.
     */
    public static void cardWizardDialog(final Activity activity, DialogInterface.OnDismissListener onDismissListener,
            CardTopNode rootNode, CardNode node) {
        // Set here so the help for this dialog is the card wizard text.
        sContext = activity; sHelpId = R.string.card_wizard_help;
        sButtonResult = -4;
        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity); mExternalSearchPackageNames = null;
        // fill dialog with controls
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.card_wizard_dialog,(ViewGroup)activity.findViewById(R.id.root_dialog));
        ImageButton addCardButton = (ImageButton)layout.findViewById(R.id.add_card_button);
        ImageButton webButton = (ImageButton)layout.findViewById(R.id.web_button);
        webButton.setOnClickListener(Alerts.mAlerts);
        ImageButton cameraButton = (ImageButton)layout.findViewById(R.id.take_photo_button);
        cameraButton.setOnClickListener(Alerts.mAlerts);
        ImageButton recordButton = (ImageButton)layout.findViewById(R.id.record_audio_button);
        recordButton.setOnClickListener(Alerts.mAlerts);
        // A fresh list, so icons from an earlier call are not matched by index to item buttons.
        mDictDrawables = new ArrayList<Drawable>();
        // get the dictionaries
        getOdaaDictionaries(activity, rootNode, node.getFullName(), false, 0, null, null);
        final ImageButton dictionaryButton = (ImageButton)layout.findViewById(R.id.translate_button);
        final ImageButton nativeButton = (ImageButton)layout.findViewById(R.id.translate_native_button);
        final ImageButton foreignButton = (ImageButton)layout.findViewById(R.id.translate_foreign_button);
        final String lang1 = node.getLanguage1(), lang2 = node.getLanguage2(),
                lang2checked = validate2ndLang(lang2, lang1);
        try {
            @SuppressWarnings("unused")
            int numDicts = Alerts.sDictionaries.length;
            // Separate direction buttons need a non-top node, both languages, wizMod of at least 2
            // and exactly two dictionaries. Anything else keeps the single dictionary button with
            // tag 15.
            if (node instanceof CardTopNode || lang1.equals("") || lang2checked.equals("") ||
                    node.getWizMod() < 2 || Alerts.sDictionaries == null ||
                    Alerts.sDictionaries.length != 2) {
                // "normal" translation dictionaries
                dictionaryButton.setOnClickListener(Alerts.mAlerts);
                dictionaryButton.setTag(Integer.valueOf(15));
            } else {
                // separate buttons for both translation directions
                nativeButton.setOnClickListener(Alerts.mAlerts);
                foreignButton.setOnClickListener(Alerts.mAlerts);
                dictionaryButton.setVisibility(View.GONE);
                nativeButton.setTag(Integer.valueOf(16));
                foreignButton.setTag(Integer.valueOf(17));
                // sPackageIdxs must have at least two entries. Index 0 gates lang1 to lang2, index
                // 1 the reverse. A negative index leaves that button hidden.
                if (Alerts.sPackageIdxs[0] >= 0) {
                    nativeButton.setVisibility(View.VISIBLE);
                    nativeButton.setImageBitmap(getTranslationIcon(activity, lang1, lang2checked));
                }
                if (Alerts.sPackageIdxs[1] >= 0) {
                    foreignButton.setVisibility(View.VISIBLE);
                    foreignButton.setImageBitmap(getTranslationIcon(activity, lang2checked, lang1));
                }
            }
        } catch (Exception e) {
            // Builds a log line recording which of node, lang1 and lang2checked were null when the
            // failure happened.
            String text;
            if (node != null) {
                if (lang1 != null) {
                    text = "node != null, Lang1 != null, ";
                } else {
                    text = "node != null, Lang1 == null, ";
                }
                if (lang2checked != null) {
                    text += "Lang2 != null, ";
                } else {
                    text += "Lang2 == null, ";
                }
            } else {
                text = "node == null";
            }
            Tools.logProg(text);
            Tools.handleException(e);
        }
        // Tags 10 and 12 to 17 identify the wizard controls handled by the shared Alerts listener.
        webButton.setTag(Integer.valueOf(12));
        cameraButton.setTag(Integer.valueOf(13));
        recordButton.setTag(Integer.valueOf(14));
        mTitleLabel = (TextView)layout.findViewById(R.id.title_view);
        mTitleLabel.setOnClickListener(Alerts.mAlerts); mTitleLabel.setTag(Integer.valueOf(10));
        mTitleLabel.setOnTouchListener(Alerts.mAlerts);
        TextView summaryLabel = (TextView)layout.findViewById(R.id.summary_view);
        mEditText = (EditText)layout.findViewById(R.id.search_text);
        mEditText.setHint("first text field");
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        Tools.setEditTextBg(mEditText);
        // The wizard starts with an empty result, unlike editInputDialog, which starts from text1.
        sTextResult = "";
        // Taps the field once it is shown; unlike editInputDialog nothing is selected afterwards.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // tap into the text field
                long startTime = System .currentTimeMillis();
                MotionEvent event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_DOWN, 0.0f ,0.0f, 0);
                mEditText.dispatchTouchEvent(event);
                event = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
                mEditText.dispatchTouchEvent(event);
            }
        }, 50);
        builder.setView(layout).setCancelable(true);
        mWizardAlert = builder.create();
        mWizardAlert.setOnDismissListener(onDismissListener);
        mWizardAlert.show();
    }

}
