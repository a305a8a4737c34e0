package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This is a static dialog helper that reports results through static fields such as sButtonResult
 * and sCheckedResults rather than return values. mAlert, mTextView and mTitleView hold only the
 * most recently built dialog.
 */
public class Alerts implements DialogInterface.OnDismissListener,
        View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener,
        AbsListView.OnScrollListener,
        View.OnLongClickListener {

    /**
     * These codes equal DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL. -4 is
     * stored only by oneButtonHtml and oneButtonBmp.
     */
    public static int sButtonResult;        // -1 for positive button; -2 for negative button; -3 for neutral button
    public static Context sContext;         // caller's context
    /**
     * This shared instance acts as the listener object for the static methods, for example for
     * touches on the message view.
     */
    public static Alerts mAlerts = new Alerts();
    private static AlertDialog mAlert = null;
    public static int[] sLinkStart = null;
    public static String sHelpCaption = "";
    public static String sConfigText = "";

    private static int mComCode;
    private static int mItemListComCode;
    private static int mInitialContextHelpIdx = -1;
    private static TextView mTextView, mTitleView;
    public static boolean[] sCheckedResults;

    public static void oneButton(Context context, DialogInterface.OnDismissListener dismissListener, CharSequence message, int idStrOK) {
        // The string resource is resolved here; an id of 0 is not handled and throws.
        oneButton(context, dismissListener, message, context.getString(idStrOK));
    }

    public static void oneButton(Context context, DialogInterface.OnDismissListener dismissListener, CharSequence message, String strOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgIntface, int id) {
                        sButtonResult = -1;
                        dlgIntface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        // Without a listener the dialog closes with only sButtonResult recorded.
        if (dismissListener != null)
            dialog.setOnDismissListener(dismissListener);
        dialog.show();
        // The message view exists only after show() has built the dialog's content. Looking it up
        // on the dialog before show() would return null, and the links would stay inert.
        mTextView = dialog.findViewById(android.R.id.message);
        if (mTextView != null) {
            // LinkMovementMethod lets clickable spans in the message react to taps; without it,
            // links render but do nothing.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        rearrangeButtons(dialog, 1);
    }

    public static boolean oneButton(Context context, final DialogInterface.OnDismissListener dismissListener, int idStr, int configText,
                                    final int contextHelpFlag, int noGoodOddsMore) {
        // Returns false when the help dialog was shown and true when the flag says no help is due.
        // A true result lets the caller go straight on.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            // Only the first of the three config texts is filled. The other two stay empty, and
            // all boxes start unticked.
            String[] configTextStrings = {context.getString(noGoodOddsMore), "", ""};
            boolean[] configTextChecks = {false, false, false};
            // prepareHelpTextWithLink is called before the arguments below are read, so
            // sHelpCaption, sConfigText and the sLinkStart check reflect the state after this
            // call.
            final CharSequence txt = prepareHelpTextWithLink(context, idStr);
            oneButton(context,
                    dismissListener,
                    sHelpCaption,
                    txt,
                    sConfigText,
                    sLinkStart != null,
                    configText,
                    context.getString(R.string.ok_button),
                    configTextStrings,
                    configTextChecks);
            // This records which help flag produced the dialog now on screen, and it is set only
            // when the dialog was shown.
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }

    public static boolean oneButton(Context context, final View view, int idStr,
                                    int configText,
                                    final int contextHelpFlag,
                                    int noGoodOddsMore) {
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            String[] configTextStrings = {context.getString(noGoodOddsMore), "", ""};
            boolean[] configTextChecks = {false, false, false};
            final CharSequence txt = prepareHelpTextWithLink(context, idStr);
            oneButton(context, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        // Only the first check box is read. When it is ticked, the view is hidden
                        // and the flag is cleared, so this help is not offered again. If the box
                        // is left unticked, the help shows again next time.
                        if (sCheckedResults[0]) {
                            view.setVisibility(View.GONE);
                            Settings.clearInitialContextHelpFlag(contextHelpFlag);
                        }
                    } catch (Exception ex) {
                        // Any exception from reading sCheckedResults or hiding the view is
                        // reported with the help text as context instead of escaping from the
                        // dismiss callback.
                        Tools.handleException(ex, txt.toString(), false);
                    }
                }
            }, sHelpCaption, txt, sConfigText, sLinkStart != null,
                    configText,
                    context.getString(R.string.ok_button),
                    configTextStrings,
                    configTextChecks);
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }

    public static void oneButton(Context context, DialogInterface.OnDismissListener dismissListener, String titleStr, CharSequence message, String txtId,
                                 boolean hasLinks,
                                 int question,
                                 String buttonText,
                                 String[] answers, boolean[] answersChecked) {
        // Neutral and negative are passed as empty strings, so at most the positive button
        // appears; an empty buttonText gives a dialog with no buttons.
        threeButtons(context, dismissListener, titleStr, message, txtId, hasLinks,
                question, buttonText, "", "", answers, answersChecked);
    }

    public static void oneButtonHtml(final Context context, DialogInterface.OnDismissListener dismissListener, CharSequence message, final String html,
                                     int idOK,
                                     int idNeutral,
                                     int idCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        Activity activity = (Activity) context;
        View layout = (activity.getLayoutInflater().inflate(R.layout.dgl_web_view,
                (ViewGroup) activity.findViewById(R.id.root_dialog)));

        mTitleView = layout.findViewById(R.id.title);
        // The title view is shown only for a non-empty message; otherwise it keeps the visibility
        // set in the layout. A null message throws here.
        if (message.length() > 0) {
            mTitleView.setText(message);
            mTitleView.setVisibility(View.VISIBLE);
        }

        WebView webView = layout.findViewById(R.id.preview_web);
        // Scroll bars are drawn over the page content instead of taking width from it.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The base URL is used to resolve relative references in the html. The last argument is
        // the history URL recorded for the page.
        webView.loadDataWithBaseURL("http://dummy.com", html, "text/html", "UTF-8", "file:///");

        builder.setView(layout);
        builder.setCancelable(true);
        // The positive button is always added, so idOK must be a valid string resource. A neutral
        // or cancel id of 0 leaves that button out.
        builder.setPositiveButton(idOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgIntface, int id) {
                sButtonResult = -1;
            }
        });
        if (idNeutral != 0) {
            builder.setNeutralButton(idNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -3;
                }
            });
        }
        if (idCancel != 0) {
            builder.setNegativeButton(idCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -2;
                }
            });
        }
        mAlert = builder.create();
        if (dismissListener != null)
            mAlert.setOnDismissListener(dismissListener);
        mAlert.show();
        rearrangeButtons(mAlert, 1);
        // This runs after show() returns, and button clicks arrive later through the UI message
        // loop, so any button press overwrites the value. A back press or an outside tap leaves it
        // at -4, because the dialog is cancelable and has no cancel handler here.
        sButtonResult = -4; // unlisted answer for canceled dialog
    }

    public static void oneButtonBmp(Context context, final DialogInterface.OnDismissListener dismissListener,
                                    CharSequence message, String txtId,
                                    Bitmap bitmap,
                                    int idOK,
                                    int idNeutral,
                                    int idCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Activity activity = (Activity) context;
        View layout = (activity.getLayoutInflater().inflate(R.layout.dgl_image_view,
                (ViewGroup) activity.findViewById(R.id.root_dialog)));

        mTitleView = layout.findViewById(R.id.title);
        if (message.length() > 0) {
            mTitleView.setText(message);
            mTitleView.setVisibility(View.VISIBLE);
        }
        TextView textView = layout.findViewById(R.id.preview_text);
        // txtId is shown as literal text under the image, not looked up as a resource.
        textView.setText(txtId);
        ImageView picView = layout.findViewById(R.id.preview_image);
        picView.setImageBitmap(bitmap);

        builder.setView(layout);
        builder.setCancelable(true);
        builder.setPositiveButton(idOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgIntface, int id) {
                sButtonResult = -1;
            }
        });
        if (idNeutral != 0) {
            builder.setNeutralButton(idNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -3;
                }
            });
        }
        if (idCancel != 0) {
            builder.setNegativeButton(idCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -2;
                }
            });
        }
        mAlert = builder.create();
        if (dismissListener != null)
            mAlert.setOnDismissListener(dismissListener);
        mAlert.show();
        rearrangeButtons(mAlert, 1);
        // As in oneButtonHtml, this is set after show(), so it survives only when no button was
        // pressed.
        sButtonResult = -4; // unlisted answer for canceled dialog
    }

    public static void twoButtons(Context context, DialogInterface.OnDismissListener dismissListener, int idMessage, int idStrOK, int idStrCancel) {
        twoButtons(context, dismissListener, context.getText(idMessage),
                (idStrOK!=0) ? context.getString(idStrOK) :"",
                (idStrCancel!=0) ? context.getString(idStrCancel): "");
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  int text, int idOKText, int idStrOK, int idStrCancel) {
        // text becomes the message and idOKText becomes the body text; an id of 0 gives an empty
        // body.
        twoButtons(context, dismissListener, context.getString(text), (idOKText != 0) ? context.getText(idOKText) : "", "",
                false, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  CharSequence message,
                                  int idStrOK,
                                  int idStrCancel) {
        // Overloads without a hasLinks argument derive it from sLinkStart being non-null, which
        // holds whatever the last call that set it left there.
        twoButtons(context, dismissListener, "", message, "", sLinkStart != null, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                  int idStrOK,
                                  int idStrCancel,
                                  boolean hasLinks) {
        twoButtons(context, dismissListener, "", message, "",
                hasLinks, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "",
                null, null);
    }
    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, String title,
                                  int idStrOK,
                                  int idStrCancel) {
        // The title string is passed on as the message, because it resolves to the (message,
        // strOK, strCancel) overload.
        twoButtons(context, dismissListener, title,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "");
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  CharSequence message,
                                  int idStrOK,
                                  int idStrCancel,
                                  String[] configTexts, boolean[] configTextChecks) {
        twoButtons(context, dismissListener, "", message, "", sLinkStart != null, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "",
                configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                  String strOK, String strCancel) {
        twoButtons(context, dismissListener, "", message,
                "",
                false, 0, strOK, strCancel, null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                  int idStrOK,
                                  int idStrCancel) {
        twoButtons(context, dismissListener, message, txt, "",
                false, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", null, null);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                  int idStrOK,
                                  int idStrCancel,
                                  String[] configTexts, boolean[] configTextChecks) {
        twoButtons(context, dismissListener, message, txt, "",
                false, 0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "", configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, CharSequence txt,
                                  String titleStr, boolean hasLinks,
                                  int configText,
                                  int strOK, int strCancel) {
        twoButtons(context, dismissListener, message, txt, titleStr, hasLinks,
                configText,
                (strOK != 0) ? context.getString(strOK) : "",
                (strCancel != 0) ? context.getString(strCancel) : "", null, null);
    }

    public static boolean twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int idStr,
                                     int configText,
                                     final int contextHelpFlag, String configTrue) {
        // configTrue is used as the first check-box label, and the other two labels stay empty.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            String[] configTextStrings = {configTrue, "", ""};
            boolean[] configTextChecks = {false, false, false};
            final CharSequence txt = prepareHelpTextWithLink(context, idStr);
            twoButtons(context,
                    dismissListener,
                    sHelpCaption,
                    txt,
                    sConfigText,
                    sLinkStart != null,
                    configText,
                    context.getString(R.string.ok_button), context.getString(R.string.cancel_button),
                    configTextStrings,
                    configTextChecks);
            // As in the other help variants, this is stored only when the dialog was actually
            // shown.
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int idStrUri,
                                  int idStrOK,
                                  int idStrCancel, String[] configTexts, boolean[] configTextChecks) {
        // The text is prepared before sHelpCaption, sConfigText and sLinkStart are read, so the
        // dialog uses the values that call left behind.
        CharSequence txt = prepareHelpTextWithLink(context, idStrUri);
        twoButtons(context, dismissListener, sHelpCaption,
                txt,
                sConfigText,
                sLinkStart != null,
                0,
                (idStrOK != 0) ? context.getString(idStrOK) : "",
                (idStrCancel != 0) ? context.getString(idStrCancel) : "",
                configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  final CharSequence message, final CharSequence txt, String titleStr,
                                  boolean hasLinks,
                                  int configText,
                                  String strOK, String strCancel, String[] configTexts, boolean[] configTextChecks) {
        // The neutral label is empty, so only the positive and negative buttons can appear.
        threeButtons(context, dismissListener, message, txt, titleStr, hasLinks,
                configText, strOK, "", strCancel, configTexts, configTextChecks);
    }

    public static void twoButtons(Context context, final DialogInterface.OnDismissListener dismissListener,
                                  int titleId,
                                  View layout,
                                  int strOK,
                                  int strCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId)
                .setView(layout)
                .setIcon(R.drawable.ic_one_pixel)
                .setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgIntface, int id) {
                        sButtonResult = -1;
                        dlgIntface.dismiss();
                    }
                });
        // The count starts at 1 because the positive button is always added. A strCancel of 0
        // leaves the negative button out.
        int nButtons = 1;
        if (strCancel != 0) {
            builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -2;
                    // cancel() is used here as well, so the dismiss listener still runs after the
                    // negative button.
                    dlgIntface.cancel();
                }
            });
            nButtons++;
        }
        mAlert = builder.create();
        if (dismissListener != null)
            mAlert.setOnDismissListener(dismissListener);
        mAlert.show();
        rearrangeButtons(mAlert, nButtons);
    }

    public static void threeButtons(Context context, DialogInterface.OnDismissListener dismissListener, int idMessage, int idStrText,
                                    int idStrPositive,
                                    int idStrNeutral, int idStrNegative) {
        threeButtons(context, dismissListener, context.getString(idMessage),
                (idStrText != 0) ? context.getText(idStrText) : "",
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative) {
        threeButtons(context, dismissListener, message,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int message,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative) {
        threeButtons(context, dismissListener, context.getText(message),
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, CharSequence message,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        // The title is empty and hasLinks comes from sLinkStart.
        threeButtons(context, dismissListener, "", message, "", sLinkStart != null,
                0,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "",
                configTexts, configTextChecks);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int idUrl,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        // As in the help variants, the text is prepared first so that the caption and the link
        // check below match it.
        CharSequence txt = prepareHelpTextWithLink(context, idUrl);
        threeButtons(context, dismissListener, sHelpCaption, txt, "", sLinkStart != null,
                0,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "",
                configTexts, configTextChecks);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        threeButtons(context, dismissListener, message, txt,
                "",
                sLinkStart != null, 0,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "",
                configTexts, configTextChecks);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    int idStrPositive, int idStrNeutral, int idStrNegative) {
        threeButtons(context, dismissListener, message, txt,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "");
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    String titleText,
                                    boolean hasLinks, int configText,
                                    int idStrPositive,
                                    int idStrNeutral,
                                    int idStrNegative) {
        threeButtons(context, dismissListener, message, txt, titleText, hasLinks, configText,
                (idStrPositive != 0) ? context.getString(idStrPositive) : "",
                (idStrNeutral != 0) ? context.getString(idStrNeutral) : "",
                (idStrNegative != 0) ? context.getString(idStrNegative) : "", null, null);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message,
                                    String strPositive,
                                    String strNeutral, String strNegative) {
        // The message given here is passed on as the body text, with an empty string in the
        // message position.
        threeButtons(context, dismissListener, "", message, strPositive, strNeutral, strNegative);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    String strPositive,
                                    String strNeutral, String strNegative) {
        // Links are off and no config texts or checks are passed.
        threeButtons(context, dismissListener, message, txt, "",
                false, 0, strPositive, strNeutral, strNegative, null, null);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final CharSequence txt,
                                    String titleText, boolean hasLinks,
                                    int configText,
                                    String strPositive,
                                    String strNeutral,
                                    String strNegative,
                                    String[] configTexts, boolean[] configTextChecks) {
        // No detail arrows are requested.
        threeButtons(context, dismissListener, message, txt, titleText, hasLinks, configText,
                strPositive, strNeutral, strNegative, configTexts, configTextChecks, null);
    }

    public static void threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message,
                                    final CharSequence txt, String titleText, boolean hasLinks,
                                    int configText,
                                    String strPositive,
                                    String strNeutral,
                                    String strNegative,
                                    String[] configTexts, boolean[] configTextChecks,
                                    Integer detailArrows) {
        // This keeps the most recent caller's context and is overwritten on every call.
        sContext = context;
        // The current _ItemListPage command code is captured when the dialog opens. Every button
        // writes it back before closing, so changes made while the dialog was up are undone.
        // Cancelling with back or an outside tap runs no button handler and restores nothing.
        mItemListComCode = _ItemListPage.mComCode;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence detail = prepareAlert(builder, context, dismissListener, message, txt, null, titleText, configText, configTexts, configTextChecks, detailArrows, null, null);
        builder.setCancelable(true);
        // The count includes only buttons whose label is non-empty.
        int nButtons = 0;
        // An empty label means the button is left out. The int overloads map a resource id of 0 to
        // "", so passing 0 drops that button. For example, twoButtons(ctx, l, msg,
        // R.string.ok_button, 0) shows only the positive button.
        if (!strPositive.equals("")) {
            builder.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -1;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
            nButtons++;
        }
        if (!strNeutral.equals("")) {
            builder.setNeutralButton(strNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -3;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
            nButtons++;
        }
        if (!strNegative.equals("")) {
            builder.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -2;
                    _ItemListPage.mComCode = mItemListComCode;
                    // cancel() notifies the cancel listener and then dismisses, so the dismiss
                    // listener still runs for the negative button just as for the others.
                    dlgIntface.cancel();
                }
            });
            nButtons++;
        }
        // The last flag is true when all three buttons are present or when the positive button is
        // absent. With labels "OK", "", "Cancel" the count is 2 and positive is present, so it is
        // false.
        buildAndInitAlert(builder, context, dismissListener, message, detail, hasLinks, titleText, configTexts, detailArrows, null, nButtons == 3 || strPositive.equals(""));
    }

    public static AlertDialog threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, final CharSequence message, final View layout,
                                           int configText,
                                           int strPositive, int strNeutral, int strNegative) {
        sContext = context;
        mItemListComCode = _ItemListPage.mComCode;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // Config texts, checks and detail arrows are all null here; only configText and the custom
        // layout are passed on.
        prepareAlert(builder, context, dismissListener, message, "", layout, "", configText, null, null, null, null);
        builder.setCancelable(true);
        // Buttons are added only for non-zero resource ids.
        if (strPositive != 0) {
            builder.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -1;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
        }
        if (strNeutral != 0) {
            builder.setNeutralButton(strNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -3;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.dismiss();
                }
            });
        }
        if (strNegative != 0) {
            builder.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlgIntface, int id) {
                    sButtonResult = -2;
                    _ItemListPage.mComCode = mItemListComCode;
                    dlgIntface.cancel();
                }
            });
        }
        // The message view gets no link handling here because hasLinks is false.
        buildAndInitAlert(builder, context, dismissListener, message, "", false, "", null, null, true);
        // only for these item list command codes the message text reacts to touches
        if (mItemListComCode == 35 || mItemListComCode == 135) {
            if (mTextView != null) {
                mTextView.setOnTouchListener(mAlerts);
            }
        }
        // This returns the static mAlert as it stands after buildAndInitAlert, and the next dialog
        // built here replaces it.
        return mAlert;
    }

    public static boolean threeButtons(Context context, final DialogInterface.OnDismissListener dismissListener, int id, int configText,
                                       final int contextHelpFlag, int noGoodOddsMore,
                                       int idStrOK, int idStrNo, int idStrCancel) {
        // Same contract as the help oneButton: false means the help dialog was shown, true means
        // it was skipped.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)) {
            String[] configTextStrings = {context.getString(noGoodOddsMore), "", ""};
            boolean[] configTextChecks = {false, false, false};
            final CharSequence txt = prepareHelpTextWithLink(context, id);
            threeButtons(context,
                    dismissListener,
                    sHelpCaption,
                    txt,
                    sConfigText, sLinkStart != null,
                    configText,
                    context.getString(idStrOK), context.getString(idStrNo), context.getString(idStrCancel),
                    configTextStrings,
                    configTextChecks);
            mInitialContextHelpIdx = contextHelpFlag;
            return false;
        }
        return true;
    }
}
