package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static dialog helpers. Results pass back through static fields, so only one dialog at a time can
 * use them.
 */
public class Alerts
        implements
        DialogInterface.OnDismissListener,
        View.OnClickListener,
        View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnCancelListener,
        AbsListView.OnScrollListener, View.OnLongClickListener {

    private static int mHelpPos = 0;
    private static boolean mShowNextTitle;
    private static int[] mHelpIds;
    private static Animation mShiftInFromLeft = null;
    private static Animation mShiftOutToLeft = null;
    private static Animation mShiftInFromRight = null;
    private static Animation mShiftOutToRight = null;
    private static Animation mHorizontalSqueezeIn = null;
    private static Animation mHorizontalSqueezeOut = null;
    private static TextView mTitleView;
    /**
     * Created at class load, so it posts to the looper of the thread that first loads this class.
     */
    static final Handler mHandler = new Handler();
    static boolean mShowBlackOnWhite = false;
    public static boolean sSuppressBugReporting = false;
    public static boolean sSuppressTranslation = false;
    static final int MT_COLOR = Color.rgb(130, 250, 130);
    public static String TRANSLATION_START_MARKER = "-[(";
    public static boolean sDismissOnItemClick = true;

    private static SpannableStringBuilder getCurrHelpText(Context context, boolean small, boolean suppressBugReporting, boolean addMarkedText, String textToHighlight) {
        // Requires mHelpIds to be set and mHelpPos to be within it.
        SpannableStringBuilder helpText = new SpannableStringBuilder(context.getText(mHelpIds[mHelpPos]));
        // Sets both static flags, which are read while the link and translation text is prepared
        // next.
        sSuppressBugReporting = sSuppressTranslation = suppressBugReporting;
        helpText = prepareHelpTextWithLinkAndTranslation(context, helpText, addMarkedText);

        highlightText(helpText, textToHighlight, addMarkedText);

        if (mShowNextTitle) {
            // The modulo makes the last page point back to the first.
            CharSequence text = context.getText(mHelpIds[(mHelpPos+1) % mHelpIds.length]);
            String nextText = text.toString();
            // Only the part before "++" is used as the next page's title. Without the separator
            // the whole text is used.
            int sepPos = nextText.indexOf("++");
            if (sepPos >= 0)
                text = Tools.addUserModeIcon(context, nextText.substring(0, sepPos), false, true, false);

            // The counter is 1-based and wraps. With 5 pages and mHelpPos 4, the next index is 0
            // and the text shows "(1/5)".
            SpannableStringBuilder nextText2 = new SpannableStringBuilder(Html.fromHtml("<small><br><br>Next:\u00a0\u00a0\u00a0("
                    + ((mHelpPos + 1) % mHelpIds.length + 1)
                    + "/" + mHelpIds.length
                    + ")</small>"));
            // Offset 9 depends on the fixed prefix built just above. With each <br> as one
            // character, "\n\nNext:" is 7 characters plus two non-breaking spaces, so the next
            // title lands before the last space and the "(n/m)" counter. Editing the prefix moves
            // this point.
            nextText2.insert(9, text);

            helpText.append(nextText2);
        }
        if (small)
            helpText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, helpText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return helpText;
    }

    /**
     * Each direction loads its pair once into shared statics. Direction values other than 0 to 2
     * load nothing.
     */
    private static void initAnimations(Context context, int direction) {
        switch (direction) {
            case 0:     // right to left
                if (mShiftInFromRight == null){
                    mShiftOutToLeft = AnimationUtils.loadAnimation(context, R.anim.shift_out_to_left);
                    mShiftInFromRight = AnimationUtils.loadAnimation(context, R.anim.shift_in_from_right);
                    mShiftOutToLeft.setDuration(500);
                    mShiftInFromRight.setDuration(500);
                }
                break;
            case 1:     // left to right
                if (mShiftInFromLeft == null){
                    mShiftInFromLeft = AnimationUtils.loadAnimation(context, R.anim.shift_in_from_left);
                    mShiftOutToRight = AnimationUtils.loadAnimation(context, R.anim.shift_out_to_right);
                    mShiftInFromLeft.setDuration(500);
                    mShiftOutToRight.setDuration(500);
                }
                break;
            case 2:     // horizontal squeeze
                if (mHorizontalSqueezeIn == null){
                    mHorizontalSqueezeIn = AnimationUtils.loadAnimation(context, R.anim.horizontal_squeeze_in);
                    mHorizontalSqueezeOut = AnimationUtils.loadAnimation(context, R.anim.horizontal_squeeze_out);
                    mHorizontalSqueezeIn.setDuration(1300);
                    mHorizontalSqueezeOut.setDuration(1300);
                }
                break;
            }
    }

    private static CharSequence prepareAlert(AlertDialog.Builder alertDlgBuilder, Context context, DialogInterface.OnDismissListener onDismissListener,
                                                             CharSequence title, CharSequence message, View numberPickerLayout,
                                                             String helpTextIDs, int defaultIconID,
                                                             String[] items, boolean[] initCheckedItems, TextView titleView, CharSequence extraMessage) {
        // Same as the full overload, with no unchecking.
        return prepareAlert(alertDlgBuilder, context, onDismissListener, title, message, numberPickerLayout, helpTextIDs, defaultIconID, items, initCheckedItems, null, titleView, extraMessage);
    }
    private static CharSequence prepareAlert(AlertDialog.Builder alertDlgBuilder, Context context,
                                                         DialogInterface.OnDismissListener onDismissListener,
                                                         CharSequence title, CharSequence message, View numberPickerLayout,
                                                         String helpTextIDs, int defaultIconID,
                                                         String[] items, boolean[] initCheckedItems, Integer uncheck, TextView titleView, CharSequence extraMessage) {
        SpannableStringBuilder title2 = new SpannableStringBuilder(title);
        formatTranslatedCaption(title2);

        // Only the last character of the formatted title is shrunk, raised and coloured MT_COLOR.
        if (title.toString().endsWith("**")) {
            title2.setSpan(new RelativeSizeSpan(0.85f), title2.length() - 1, title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title2.setSpan(new SuperscriptSpan(), title2.length() - 1, title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title2.setSpan(new ForegroundColorSpan(MT_COLOR), title2.length() - 1, title2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Any of these switches to the custom title view in the inflated layout instead of the
        // builder's title.
        boolean beautyTitle = mShowBlackOnWhite || Tools.sIsBlackOnWhite || message.toString().startsWith("Bi_lingual") || title.toString().contains(TRANSLATION_START_MARKER) || title.toString().contains("**");

        // Add checkboxes
        View v = null;
        // Order matters: a non-null uncheck clears sCheckedResults even when initial check states
        // were given.
        if (initCheckedItems != null) {
            sCheckedResults = initCheckedItems;

        }
        if (uncheck != null) {
            sCheckedResults = null;

        }

        if (items != null) { // list with checkboxes or radio buttons
            if (initCheckedItems != null) {
                // Inflating requires context to be an Activity.
                Activity activity = ((Activity) context);
                v = activity.getLayoutInflater().inflate(beautyTitle?
                        R.layout.label_and_checkboxes_dialog_w_title
                        : R.layout.label_and_checkboxes_dialog,
                            (ViewGroup) activity.findViewById(R.id.root_dialog));
                alertDlgBuilder.setView(v);
            }
            else {
                Activity activity = ((Activity) context);
                v = activity.getLayoutInflater().inflate(
                        beautyTitle?
                        R.layout.label_and_radioboxes_dialog_w_title
                        : R.layout.label_and_radioboxes_dialog,
                            (ViewGroup) activity.findViewById(R.id.root_dialog));
                alertDlgBuilder.setView(v);
            }
        }
        else if (beautyTitle) { // help dialog
            Activity activity = ((Activity) context);
            v = activity.getLayoutInflater().inflate(
                    R.layout.help_dialog, (ViewGroup) activity.findViewById(R.id.root_dialog));
            alertDlgBuilder.setView(v);
        }

        // Reset before the dialog is shown, so a value left from an earlier dialog is not read as
        // this one's answer.
        sButtonResult = -4;
        // "[[" followed by R, D or B: icon resource name given in the help text
        int posCardIDsStart = helpTextIDs.indexOf("[[");
        // Reads the character after "[[", so "[[" must not end the string. The resource name
        // starts two characters further on. If the closing "]]" or the drawable is missing, the
        // help accent icon is used.
        if (posCardIDsStart >= 0 && "RrDdBb".indexOf(helpTextIDs.charAt(posCardIDsStart + 2)) >= 0) {
            defaultIconID = R.drawable.ic_action_help_accent;
            int posCardIDsEnd = helpTextIDs.indexOf("]]", posCardIDsStart);
            if (posCardIDsEnd >= 0) {
                String cardIDStr = helpTextIDs.substring(posCardIDsStart + 4, posCardIDsEnd);
                int cardID = context.getResources().getIdentifier(cardIDStr, "drawable", context.getPackageName());
                if (cardID != 0) {
                    defaultIconID = cardID;
                }
            }
        }

        if (items == null && numberPickerLayout == null && !mShowBlackOnWhite)
            alertDlgBuilder.setMessage("");

        if (beautyTitle && !title.equals("")) {
            // When beautyTitle is true, a layout was always inflated above, so v is non-null here
            // whenever no titleView is passed.
            TextView titleView2 = titleView != null? titleView : (TextView) v.findViewById(R.id.title);
            // Kept only while a custom title view is in use, otherwise null.
            mTitleView = titleView2;
            // Make Title sz smaller for larger text
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                titleView2.setAutoSizeTextTypeUniformWithConfiguration(
                        14, 23, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            else {
                int titleLen = title2.length();
                final int baseDim = context.getResources().getDimensionPixelSize(R.dimen.dlg_title_size);
                int newSz = baseDim;
                // Integer scaling. With a 44 px base, 40 to 59 characters gives 44*19/22 = 38 px,
                // and 60 or more gives 44*17/22 = 34 px.
                if (titleLen >= 40) {
                    if (titleLen < 60)
                        // somewhat smaller for medium-length titles
                        newSz = (baseDim * 19) / 22;
                    else
                        // use smaller size when title gets longer
                        newSz = (baseDim * 17) / 22;
                }
                titleView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSz);
            }
            CharSequence titleWithIcon =
                    Tools.addUserModeIcon(context, title2, true, false, alertDlgBuilder, titleView2, defaultIconID, false);
            SpannableStringBuilder titleText = new SpannableStringBuilder(titleWithIcon);

            titleText = Tools.addIconsCurly(context, titleText, 1);
            titleView2.setText(titleText);
        }
        else {
            mTitleView = null;
            if (!title.equals("")) {
                // The icon flag is set only for a non-zero, non-info icon and a title starting
                // with "[".
                CharSequence titleWithIcon = Tools.addUserModeIcon(context, title2, true, defaultIconID != 0 && defaultIconID != R.drawable.ic_dialog_info && title2.toString().startsWith("["),
                        alertDlgBuilder, null, defaultIconID, false);

                title2 = new SpannableStringBuilder(titleWithIcon);

                title2 = Tools.addIconsCurly(context, title2, 1);
                // The extra message is appended to the title, and only in the plain-title branch.
                if (extraMessage != null)
                    title2.append(extraMessage);
                alertDlgBuilder.setTitle(title2);
            }
        }
        return message;
    }

    public static boolean[] sCheckedResults;
    public static String sTextResult;
    public static int sIntResult;
    public static int sButtonResult;

    public static String genFeedbackText(Context context, int appQuest) {
        String mailText;
        String mainText;
        switch (appQuest) {
            case 0:
                mainText = context.getString(R.string.user_feedback_email_text);
                break;
            case 1:
                mainText = context.getString(R.string.user_error_email_text);
                break;
            case 2:
                mainText = context.getString(R.string.bug_hunting_email_text);
                break;
            default:
                mainText = "";
        }
        // An unknown appQuest yields only the version block. It is empty when the package info
        // can't be read.
        mailText = mainText + getVersionInfo(context);
        return mailText;
    }
    public static List<ResolveInfo> sActivities;

    static String getVersionInfo(Context context) {
        String userModeTxt;
        String apkVersion;
        String mailText;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            apkVersion = pInfo.versionName;
            // Starter mode takes precedence over notExpertMode.
            userModeTxt = Settings.isStarterMode? "Beginner" : Settings.notExpertMode? "Advanced" : "Expert";
            mailText = "\n" +
                    "\n"
                    + "..."
                    + "\nMemorion: " + apkVersion
                    + "\nUserMode: " + userModeTxt
                    + "\nAndroid: " + Build.VERSION.RELEASE
            ;
            return mailText;
        } catch (PackageManager.NameNotFoundException e) {
            Tools.handleException(e);
            return "";
        }
    }

    /**
     * @param intentMode: 0 : init for email-app; 1: init for share-app; 2: init for backup-app
     * @param doStartIntent : do start the intent
     * @param finishOnEnd   : finish activity after dialog dismissed
     */
    public static void startSelectIntent(final Context context, final DialogInterface.OnDismissListener onDismissListener,
                                         final Intent intent, final int intentMode, final boolean doStartIntent, final boolean finishOnEnd) {
        // Stays empty unless an app is chosen in the picker.
        sTextResult = "";
        int startButton = doStartIntent? R.string.this_time_button : R.string.pre_select_button;
        int manuallyButton = doStartIntent? R.string.cancel_button : R.string.clear_button;
        int makeDefaultButton;
        // apps never offered in the list
        String[] skipTitles = new String[]{"Memorion"};
        String title;
        String targetText;
        switch (intentMode) {
            case 0:
                title = context.getString(R.string.title_select_email);
                targetText = Settings.sSelAppEmail;
                skipTitles = Tools.appendStrings(skipTitles, new String[]{"Drive", "WhatsApp", "Bluetooth Share", "NFC Service"});
                makeDefaultButton = R.string.make_default_button;
                break;
            case 1:
                title = context.getString(R.string.title_select_share);
                targetText = Settings.sSelAppShare;
                skipTitles = Tools.appendStrings(skipTitles, new String[]{"WhatsApp"});
                startButton = 0;
                makeDefaultButton = 0;
                manuallyButton = 0;
                break;
            case 2:
                title = context.getString(R.string.title_select_backup);
                targetText = Settings.sSelAppBackup;
                skipTitles = Tools.appendStrings(skipTitles, new String[]{"WhatsApp"});
                makeDefaultButton = R.string.make_default_button;
                break;
            default:
                title = "";
                makeDefaultButton = R.string.make_default_button;
                targetText = "";
        }

        if (intent == null) {
            oneButton(context, "No app for this task could be found.\n\nPlease tell the developer, if this happens again.");
            return;
        }

        // The stored choice has the form "package|activity|label". A leading '-' means the app was
        // picked without being made the default. Launching directly happens only for a default and
        // only when no dismiss listener waits for a result.
        if (!targetText.isEmpty() && !targetText.startsWith("-") && onDismissListener == null) {
            try {
                Intent intent2 = new Intent(intent);
                String pack[] = targetText.split("\\|", -1);
                intent2.setClassName(pack[0], pack[1]);
                context.startActivity(intent2); // launch the default app directly
                return;
            }
            catch (Exception e) {
                switch (intentMode) {
                    case 0:
                        Settings.setSelAppEmail("");
                        break;
                    case 1:
                        Settings.setSelAppShare("");
                        break;
                    case 2:
                        Settings.setSelAppBackup("");
                        break;
                }
                targetText = "";
            }
        }

        final List<String> titles = new ArrayList<String>();
        final ArrayList<Drawable> icons = new ArrayList<Drawable>();
        PackageManager pm = context.getPackageManager();
        sActivities = pm.queryIntentActivities(intent, 0);
        // a leading '-' marks an app chosen without making it the default
        if (targetText.startsWith("-"))
            targetText = targetText.substring(1);
        // A non-empty stored choice must contain '|' (code 124), or substring(0, -1) throws. The
        // part before it is the package name that gets moved to the top of the list.
        String theTargetPackage = !targetText.isEmpty()?
                targetText.substring(0, targetText.indexOf(124)) : "";
        int theIntentIx = -1;
        for (int i = 0; i < sActivities.size(); i++) {
            String title2;
            ApplicationInfo ai;
            try {
                String packName = sActivities.get(i).activityInfo.packageName;
                ai = pm.getApplicationInfo(packName, 0);
                title2 = ai.loadLabel(context.getPackageManager()).toString();
                if (Tools.findInStrings(skipTitles, title2) >= 0
                        || titles.contains(title2)) {
                    // Decrementing i keeps the loop on the element that moved into this slot.
                    // Skipped and duplicate-label entries are removed from sActivities, so the
                    // indices of the remaining entries match titles and icons.
                    sActivities.remove(i--);
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    Tools.logProg(sActivities.get(i).activityInfo.packageName);
                }
                catch (Exception e2) {}
                Tools.handleException(e);
                continue;
            }
            // the preselected app goes to the top of the list
            boolean toAttach = false;
            int iTitle;
            if (sActivities.get(i).activityInfo.packageName.equals(theTargetPackage)) {
                toAttach = true;
                iTitle = 0;
            }
            else {
                iTitle = titles.size();
            }
            titles.add(iTitle, title2);
            icons.add(iTitle, Tools.loadIcon(context, ai, context.getPackageManager()));
            if (toAttach) {
                // The entry is moved to index 0 in sActivities as well. The dialog result
                // (sIntResult) indexes sActivities, so both lists must stay in the same order.
                sActivities.add(0, sActivities.remove(i));
                theIntentIx = 0;
            }
        }

        SpannableStringBuilder[] titleArray3 = new SpannableStringBuilder[titles.size()];
        for (int i = 0; i < titles.size(); i++) {
            // The first space is later covered by the icon span. The second separates icon and
            // label.
            titleArray3[i] = (new SpannableStringBuilder("  "))
                    .append(titles.get(i)); // "  " space for icon+title addition
        }

        // Every icon is scaled to the width of one fixed drawable, so all rows line up.
        int imgSz = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_add_card).getWidth();
        for (int i = 0; i < titles.size(); i++) {
            Bitmap b = Tools.getBitmapFromDrawable(icons.get(i));
            b = Bitmap.createScaledBitmap(b, imgSz, imgSz, false);
            ImageSpan imageSpan = new ImageSpan(context, b);
            titleArray3[i].setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        selectSingleItemDialog(context, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean exiting = false;
                if ((isPositive() || isNeutral() || sButtonResult == -10) && sActivities != null) {
                    if (Alerts.sIntResult >= 0) {
                        ResolveInfo theActivity = sActivities.get(Alerts.sIntResult);
                        intent.setClassName(theActivity.activityInfo.packageName, theActivity.activityInfo.name);
                        String packName = theActivity.activityInfo.packageName;

                        // Neutral (make default) stores the choice without '-', so the next call
                        // launches that app directly. Other confirmations store it with '-', which
                        // only preselects it.
                        String newText = (isNeutral()? "" : "-")
                                +packName
                                +"|"+theActivity.activityInfo.name
                                +"|"+theActivity.loadLabel(context.getPackageManager()).toString();
                        switch (intentMode) {
                            case 0:
                                Settings.setSelAppEmail(newText);
                                break;
                            case 1:
                                Settings.setSelAppShare(newText);
                                break;
                            case 2:
                                Settings.setSelAppBackup(newText);
                                break;
                        }
                        // Cleared once used; the list is rebuilt on every call.
                        sActivities = null;
                        sTextResult = newText;
                        if (doStartIntent)
                            context.startActivity(intent);
                        if (onDismissListener != null)
                            onDismissListener.onDismiss(null);
                        exiting = true;
                    }
                }
                else {
                    // Only the "Clear" variant of the negative button forgets the stored app. With
                    // doStartIntent the same button is "Cancel" and keeps it.
                    if (isNegative() && !doStartIntent) {
                        switch (intentMode) {
                            case 0:
                                Settings.setSelAppEmail("");
                                break;
                            case 1:
                                Settings.setSelAppShare("");
                                break;
                            case 2:
                                Settings.setSelAppBackup("");
                                break;
                        }
                    }
                    exiting = true;
                }
                if (finishOnEnd)
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)context).finish();
                    }
                }, exiting ? 0 : 1000);

            }}, title, (CharSequence[])titleArray3, theIntentIx, 0, startButton,
            makeDefaultButton, manuallyButton);
        // Set after the dialog is built. Holds the preselected index, 0 for the stored app, or -1
        // when none was found.
        sIntResult = theIntentIx;
        // Share mode (intentMode 1) has no buttons, so tapping an item must pick it and close the
        // dialog.
        sDismissOnItemClick = startButton == 0;
    }
    public static void selAppShare(Context context, DialogInterface.OnDismissListener onDismissListener, boolean backup) {
        // The picker needs a real file path to build the share intent. The file is deleted as soon
        // as the picker is shown, before any choice is made. Without write permission nothing
        // happens.
        File file = new File(Settings.mSdPath, "txtxtxt.tax");
        if (Tools.hasPermissionWriteExternal((Activity) context)) {
            try {
                file.createNewFile();
                startSelectIntent(context, onDismissListener, Tools.shareFileIntent((Activity) context, null, "", "", Settings.mSdPath + "/txtxtxt.tax", "application/octet-stream"), backup? 2 : 1, onDismissListener == null, false);
                file.delete();
            } catch (IOException e) {
                oneButton(context, R.string.err_sd_card_not_accessible_but_has_permission);
            }
        }
    }
    public static void shareFile(Context context, DialogInterface.OnDismissListener onDismissListener, Intent theIntent, boolean backup) {
        startSelectIntent(context, onDismissListener, theIntent, backup ? 2 : 1, onDismissListener == null, false);
    }
    public static void selAppEmail(Context context, final DialogInterface.OnDismissListener onDismissListener) {
        String email = "feedback@mail.example";
        String subject = "Dummy";
        String text = "Dummy";
        giveEmailFeedback(context, onDismissListener, email, subject, text, null, false);
    }
    public static void giveEmailFeedback(Context context, String email, String subject, String text, ArrayList<Uri> filenames) {
        giveEmailFeedback(context, null, email, subject, text, filenames, false);
    }
    public static void giveEmailFeedback(Context context, final DialogInterface.OnDismissListener onDismissListener, String email, String subject, String text, ArrayList<Uri> uris, boolean finish) {
        // create intent to send the e-mail:
        Intent theIntent = uris == null || uris.size() <= 1?
                new Intent(Intent.ACTION_SEND)
                : new Intent(Intent.ACTION_SEND_MULTIPLE);
        theIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email, ""});
        theIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        theIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (uris != null) {
            if (uris.size() > 1)
                theIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            else if (uris.size() == 1)
                theIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        // Lets the receiving app read the attached content URIs.
        theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The mail MIME type limits the candidates to mail apps.
        theIntent.setType("message/rfc822");
        startSelectIntent(context, onDismissListener, theIntent, 0, onDismissListener == null, finish);
    }

    private static void buildAndInitAlert(AlertDialog.Builder alertDlgBuilder, Context context, DialogInterface.OnDismissListener onDismissListener,
                                          CharSequence title, CharSequence message, boolean cancelable,
                                          String helpTextIDs, String[] stringArray, TextView titleView, boolean flag) {
        // Passes a null uncheck down the overload chain.
        buildAndInitAlert(alertDlgBuilder, context, onDismissListener, title, message, cancelable, helpTextIDs, stringArray, null, titleView, flag);
    }

    private static void buildAndInitAlert(AlertDialog.Builder alertDlgBuilder, Context context, DialogInterface.OnDismissListener onDismissListener,
                                          CharSequence title, CharSequence message, boolean cancelable,
                                          String helpTextIDs, String[] stringArray, Integer uncheck, TextView titleView, boolean flag) {
        // Passes a null extra message.
        buildAndInitAlert(alertDlgBuilder, context, onDismissListener, title, message, cancelable, helpTextIDs, stringArray, uncheck, titleView, null, flag);
    }

}
