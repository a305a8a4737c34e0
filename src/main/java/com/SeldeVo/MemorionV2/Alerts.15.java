package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;

/** Modal dialogs and toasts whose results are handed over in static fields. */
public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, AbsListView.OnScrollListener,
        View.OnLongClickListener {
    private static int mComCode;

    static public Alerts mAlerts = new Alerts();

    public static Context sContext;

    /**
     * Result codes set in this file: -1 is the positive button (or an item chosen when no buttons
     * are shown), -2 is negative, -3 is neutral, -4 means nothing was chosen, and -10 is an item
     * picked in a dialog that also has buttons. onClick stores the view tag here.
     */
    public static int sButtonResult;
    public static int sIntResult;
    public static String sTextResult;

    private static EditText mEditText = null;
    private static AlertDialog mAlert = null;
    private static AlertDialog mWizardAlert = null;
    public static int[] sLinkStart = null;
    public static String sHelpCaption = "";
    public static String sConfigText = "";
    public static String[] sItems;
    public static int sHelpId;

    static int sAnimationId = 0;

    public static boolean sDismissOnItemClick = true;

    /** Returns a bitmap with the flag for the given language code. */
    private static Bitmap getTranslationIcon(Context context, String langCode, String memoLang) {
        // For example, if Tools.getLangShortLower returns "de", the drawable looked up is
        // "flag_de_lg".
        String sIdentifier = "flag_" + Tools.getLangShortLower(langCode) + "_lg";
        // getIdentifier yields 0 when no drawable of that name exists.
        int resourceId = context.getResources().getIdentifier(sIdentifier, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /** The view tag holds the button code; 10 opens the help, 11..17 close the wizard dialog */
    @Override
    public void onClick(View view) {
        // The tag must be an Integer. The unboxing runs before the try block, so a view without a
        // tag throws out of this handler.
        int buttonCode = (Integer) view.getTag();
        sButtonResult = buttonCode;
        try {
            if (sContext != null) {
                // Code 10 opens the help on top and returns early, so mAlert is left open.
                if (buttonCode == 10) {
                    SpannableStringBuilder helpText = new SpannableStringBuilder(prepareHelpTextWithLink(sContext,
                            sHelpId));
                    oneButton(sContext, mAlerts, sHelpCaption, helpText, sConfigText, sLinkStart != null, 0,
                            sContext.getString(R.string.back_menu), null, null);
                    return;
                }
                // Codes 11..17 read mEditText and close mWizardAlert, so both must be set by
                // whoever showed the wizard.
                if (buttonCode > 10 && buttonCode < 18) {
                    sTextResult = mEditText.getText().toString();
                    if (sTextResult.equals("")) {
                        // these buttons need a non-empty input
                        if (sButtonResult > 11 && sButtonResult < 15 || sButtonResult > 15 && sButtonResult < 18) {
                            shortToast(sContext, R.string.info_edit_is_empty);
                            // Resets to "no result" while the wizard stays open for another try.
                            sButtonResult = -4;
                            return;
                        }
                    }
                    mWizardAlert.dismiss();
                    return;
                }
            } else {
                // With no context, the dialog is not rebuilt. Control falls through to dismiss
                // mAlert below.
                mEditText.setText("Re-enter this dialog please...");
            }
            if (mAlert != null) {
                mAlert.dismiss();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /** Start a SelectionPage Activity */
    public static void selectionPage(Activity callingActivity, int titleId, int iconId, int helpId, String[] items, int requestCode) {
        Tools.logLineNumber("Alerts");
        Intent startIntent = new Intent(callingActivity, _SelectionPage.class);
        startIntent.putExtra("titleId", titleId);
        startIntent.putExtra("helpId", helpId);
        startIntent.putExtra("iconId", iconId);
        // The items travel in the static sItems, not in the intent extras.
        sItems = items;
        callingActivity.startActivityForResult(startIntent, requestCode);
    }

    /** Simple selection dialog with a title resource */
    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener alerts, int titleId, CharSequence[] items) {
        // A title id of 0 becomes an empty title, and the dialog is then shown without one.
        return selectionDialog(context, alerts, titleId == 0 ? "" : context.getString(titleId), items, true, 0);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                       SpannableStringBuilder[] items) {
        selectionDialog(context, dismissListener, "", items, true, 0);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener, int titleId,
                                       CharSequence[] items, int animationId) {
        selectionDialog(context, dismissListener, titleId == 0 ? "" : context.getString(titleId), items, true, animationId);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener, int titleId,
                                       CharSequence[] items, boolean spannable) {
        selectionDialog(context, dismissListener, titleId == 0 ? "" : context.getString(titleId), items, spannable, 0);
    }

    /** Copies the texts into sItems and inserts icons */
    private static CharSequence[] modifyTexts(Context context, CharSequence[] items, boolean spannable) {
        if (items == null) {
            return null;
        }

        int len = items.length;
        CharSequence[] modifiedTexts = new CharSequence[len];
        // Each call replaces sItems with a new array of plain strings, overwriting any list left
        // there by selectionPage.
        sItems = new String[len];

        // Only the first item decides. If it is already spanned, no item gets curly-brace icons.
        // An empty array leaves both arrays empty.
        boolean processIcons = (items.length > 0 && !(items[0] instanceof SpannableStringBuilder)
                && !(items[0] instanceof SpannedString));

        for (int i = 0; i < len; i++) {
            // A null element throws here.
            sItems[i] = items[i].toString();
            if (processIcons) {
                modifiedTexts[i] = Tools.addIconsCurly(context, sItems[i], 1);
            } else {
                modifiedTexts[i] = items[i];
            }

            // paint the label white
            if (spannable) {
                SpannableStringBuilder text = new SpannableStringBuilder(modifiedTexts[i]);
                // Opaque white in ARGB, covering the whole label.
                text.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                modifiedTexts[i] = text;
            }
        }
        return modifiedTexts;
    }

    /** Use this alert box if only a simple selection is needed */
    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                       String title, String[] items) {
        // Unlike modifyTexts, a null array throws here.
        int len = items.length;
        CharSequence[] charItems = new CharSequence[len];
        for (int i = 0; i < len; i++) {
            charItems[i] = items[i];
        }
        selectionDialog(context, dismissListener, title, charItems, true, 0);
    }

    public static void selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener, String title,
                                CharSequence[] items, boolean spannable) {
        selectionDialog(context, dismissListener, title, items, spannable, 0);
    }

    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                               String title, CharSequence[] items, boolean spannable, int animationId) {
        return selectionDialog(context, dismissListener, title, items, spannable, animationId, 0, 0, 0);
    }

    /** Simple selection dialog, result in sIntResult and sTextResult */
    public static AlertDialog selectionDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              String title, CharSequence[] items, boolean spannable, int animationId,
                                              int textButtonPosId, int textButtonNeutId, int textButtonNegId) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        // Defaults stay in place when the dialog is cancelled or dismissed without a choice.
        sButtonResult = -4;
        sTextResult = "";
        sIntResult = -1;
        // Called without white paint. It still refreshes sItems even when the raw items are shown.
        CharSequence[] modifiedItems = modifyTexts(context, items, false);
        int buttonCount = 0;

        if (textButtonPosId != 0) {
            alertbox.setPositiveButton(textButtonPosId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sIntResult = -1;
                    sTextResult = "";
                    sButtonResult = -1;
                    dialog.dismiss();
                }
            });
            buttonCount++;
        }

        if (textButtonNeutId != 0) {
            alertbox.setNeutralButton(textButtonNeutId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sIntResult = -1;
                    sTextResult = "";
                    sButtonResult = -3;
                    dialog.dismiss();
                }
            });
            buttonCount++;
        }

        if (textButtonNegId != 0) {
            alertbox.setNegativeButton(textButtonNegId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sIntResult = -1;
                    sTextResult = "";
                    sButtonResult = -2;
                    dialog.dismiss();
                }
            });
            buttonCount++;
        }

        final boolean hasButtons = buttonCount > 0;

        // With spannable false, the raw items are shown and the icon-expanded copies are not used.
        alertbox.setItems(spannable ? modifiedItems : items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    sIntResult = which;
                    sTextResult = spannable ? modifiedItems[which].toString() : items[which].toString();
                    // -10 lets the dismiss listener tell an item click apart from the positive
                    // button (-1) when buttons exist.
                    sButtonResult = hasButtons ? -10 : -1;
                } else {
                    sTextResult = "";
                }
                if (dismissListener != mAlerts) {
                    dialog.dismiss();
                }
            }
        });

        // A null title throws here. An empty one leaves the title bar out.
        if (!title.equals("")) {
            alertbox.setTitle(title);
        }

        // Handle dismiss event
        AlertDialog alert = alertbox.create();
        alert.setOnDismissListener(dismissListener);
        if (animationId != 0) {
            // Set before show so that the show animation already uses it.
            alert.getWindow().getAttributes().windowAnimations = animationId;
        }
        alert.show();

        if (buttonCount > 0) {
            // Runs after show, because the dialog buttons exist only once the dialog is shown.
            rearrangeButtons(alert, buttonCount);
        }

        return alert;
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener, int titleId,
                                              CharSequence[] items, final int preSelection) {
        // Unlike selectionDialog, a title id of 0 is not mapped to an empty title; getString(0)
        // throws.
        selectSingleItemDialog(context, dismissListener, context.getString(titleId), items, preSelection, 0, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener, String title,
                                              CharSequence[] items, final int preSelection) {
        selectSingleItemDialog(context, dismissListener, title, items, preSelection, 0, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              CharSequence[] items, final int preSelection) {
        selectSingleItemDialog(context, dismissListener, "", items, preSelection, 0, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener,
                                              CharSequence[] items, final int preSelection, int comCode) {
        selectSingleItemDialog(context, dismissListener, "", items, preSelection, comCode, 0, 0, 0);
    }

    public static void selectSingleItemDialog(Context context, DialogInterface.OnDismissListener dismissListener, String title,
                                              CharSequence[] items, final int preSelection, int comCode) {
        selectSingleItemDialog(context, dismissListener, title, items, preSelection, comCode, 0, 0, 0);
    }

    public static void selectSingleItemDialog(final Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence title,
                                              final CharSequence[] items, final int preSelection, final int comCode, final int textButtonPosId,
                                              int textButtonNeutId, int textButtonNegId) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        sButtonResult = -4;
        sTextResult = "";
        sIntResult = -1;
        final CharSequence[] modifiedItems = modifyTexts(context, items, false);
        // Reset on every call. A caller may set it to false after this method returns, so that
        // item clicks keep the dialog open and the buttons report the clicked item.
        sDismissOnItemClick = true;
        alertbox.setCancelable(true);
        // A preSelection of -1 shows no item checked.
        alertbox.setSingleChoiceItems(modifiedItems, preSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    sIntResult = which;
                    sTextResult = modifiedItems[which].toString();
                    // Only the positive button decides between -1 and -10.
                    sButtonResult = textButtonPosId == 0 ? -1 : -10;
                } else {
                    sTextResult = "";
                }
                if (comCode != 0) {
                    // A comCode of 0 leaves _ItemListPage.mComCode unchanged.
                    _ItemListPage.mComCode = comCode;
                }
                if (sDismissOnItemClick) {
                    dialog.dismiss();
                }
            }
        });

        if (!title.equals("")) {
            CharSequence spannText = Tools.addIconsCurly(context, new SpannableStringBuilder(title), 0);
            alertbox.setTitle(spannText);
        }

        final AlertDialog dialog;
        int buttonCount = 0;
        if (textButtonPosId != 0) {
            // Null listeners here and real ones attached in onShow stop the buttons from closing
            // the dialog on their own, so a handler can keep it open with a toast.
            alertbox.setPositiveButton(textButtonPosId, null);
            buttonCount++;
        }

        if (textButtonNeutId != 0) {
            alertbox.setNeutralButton(textButtonNeutId, null);
            buttonCount++;
        }

        if (textButtonNegId != 0) {
            alertbox.setNegativeButton(textButtonNegId, null);
            buttonCount++;
        }

        dialog = alertbox.create();
        dialog.setOnDismissListener(dismissListener);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (textButtonPosId != 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When item clicks dismiss the dialog, a button press can only happen
                            // before any item click, so it reports preSelection. Otherwise it
                            // reports the last clicked item.
                            sIntResult = sDismissOnItemClick ? preSelection : sIntResult;
                            sTextResult = sIntResult >= 0 ? modifiedItems[sIntResult].toString() : "";
                            // With no item known, the button still closes the dialog, but with -4
                            // instead of its own code.
                            sButtonResult = sIntResult >= 0 ? -1 : -4;

                            if (!sDismissOnItemClick && sIntResult < 0) {
                                longToast(context,"Select item first.");
                            } else {
                                dialog.dismiss();
                            }

                        }
                    });
                }
                if (textButtonNeutId != 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sIntResult = sDismissOnItemClick ? preSelection : sIntResult;
                            sTextResult = sIntResult >= 0 ? modifiedItems[sIntResult].toString() : "";
                            sButtonResult = sIntResult >= 0 ? -3 : -4;

                            if (!sDismissOnItemClick && sIntResult < 0) {
                                longToast(context, "Select item first.");
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
                if (textButtonNegId != 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The negative button always reports preSelection and ignores any item
                            // clicked meanwhile.
                            sIntResult = preSelection;
                            sTextResult = sIntResult >= 0 ? modifiedItems[sIntResult].toString() : "";
                            sButtonResult = sIntResult >= 0 ? -2 : -4;

                            // A negative button labelled with the cancel text may close without a
                            // selection.
                            if (!sDismissOnItemClick && sIntResult < 0 && textButtonNegId != R.string.cancel_button) {
                                longToast(context, "Select item first.");
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        });

        // sAnimationId applies to the next single-choice dialog only and is cleared once used.
        if (sAnimationId != 0) {
            dialog.getWindow().getAttributes().windowAnimations = sAnimationId;
            sAnimationId = 0;
        }
        dialog.show();

        if (buttonCount > 0) {
            rearrangeButtons(dialog, buttonCount);
        }
    }
}
