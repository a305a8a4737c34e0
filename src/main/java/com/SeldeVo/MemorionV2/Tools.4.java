package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools implements DialogInterface.OnDismissListener
{
    /**
     * When set, icons whose name contains "ic_thumb" are drawn at half size.
     */
    public static boolean sIsTablet = false;

    public static List<ResolveInfo> sActivities;
    public static Intent sIntent;
    private static int mComCode;
    /**
     * Cache of tag bitmaps; nothing in this class removes entries.
     */
    private static HashMap<String, Bitmap> enrichBmps = new HashMap<>(100);
    /**
     * Resource id of the current alert, read by "email:" links. enrichSSB sets it back to -1.
     */
    static int sAlertId = -1;
    /**
     * Matches one or more spaces, punctuation marks or line breaks. getBlocks turns each run into
     * a single comma.
     */
    public static String PATTERN_PUNCTUATION = "[ ,;…\\.\\:\\(\\)\\{\\[\\]\\}\\\\\\/!?\\\"'#+*=~\\n]+";
    /**
     * Group 1 is an optional leading "{...}" with its trailing spaces; group 2 is the rest.
     */
    private static Pattern REMOVE_CURLY = Pattern.compile("(\\{[^}]+\\}\\ *)?(.*)");

    /**
     * Builds the icon and flag choice list from the PNG files in the Icons folder plus
     * ICON_FLAG_CODES. Nothing changes when storage is unavailable or the folder is missing.
     */
    public static void setIconAndFlagListInAlerts(Activity act) {
        if (!FileIo.getSdState(act, true))
            return;

        File dir = new File(Settings.mSdPath + "/Icons");
        if (dir.exists()) {
            String[] fileNames = dir.list();
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].endsWith(".png")) {
                    String name = fileNames[i];
                    // "star.png" becomes "{star}"; the last four characters are the ".png" suffix.
                    fileNames[i] = "{" + name.substring(0, name.length() - 4) + "}";
                } else
                    fileNames[i] = null;
            }

            String names = concatStringsRemoveNulls(fileNames, "öüö");
            String[] ffc0 = appendStrings(names.split("öüö"), (concatStrings(ICON_FLAG_CODES, "},{") + "}").substring(2).split(","));
            names = concatStrings(ffc0, ",");
            // Each "{name}" becomes "{name}: name", so "{star}" gives "{star}: star".
            names = names.replaceAll("\\{([^}]*)\\}", "{$1}: $1");

            // The list starts with "<Import Icons>", "{}" and "{>}", followed by the entries.
            Alerts.sMoreSelections = appendStrings("<Import Icons>", appendStrings(new String[] {"{}", "{>}"}, names.split(",")));
            Alerts.sMoreSelectionsButton = R.string.icon_and_flag_button;
            Alerts.sMoreSelectionsTitle = R.string.icon_and_flag_button;
        }
    }

    public static CharSequence[] enrichHtmlText(Context context, String[] strings, boolean condensedFor2Cols) {

        CharSequence[] sequences = new CharSequence[strings.length];

        for (int i = 0; i < strings.length; i++) {
            sequences[i] = enrichText(context, Html.fromHtml(strings[i]), condensedFor2Cols);
        }

        return sequences;
    }

    public static CharSequence enrichHtmlText(Context context, String string, boolean condensedFor2Cols) {
        CharSequence sequence = Html.fromHtml(string);

        return enrichText(context, sequence, condensedFor2Cols);
    }

    public static CharSequence enrichText(Context context, CharSequence sequence, boolean condensedFor2Cols) {
        return enrichText(context, sequence, condensedFor2Cols, false);
    }

    public static CharSequence enrichText(Context context, CharSequence sequence, boolean condensedFor2Cols, boolean isBig) {
        // An existing SpannableStringBuilder is changed in place, so the caller's object receives
        // the spans. Any other sequence is copied first.
        final SpannableStringBuilder ssb = sequence instanceof SpannableStringBuilder ? (SpannableStringBuilder) sequence : new SpannableStringBuilder(sequence);
        enrichSSB(context, ssb, condensedFor2Cols, isBig);
        return ssb;
    }

    public static void enrichSSB(final Context context, SpannableStringBuilder ssb, boolean condensedFor2Cols, boolean isBig) {
        ssb.toString();

        // Get the current language to load the right translation file and read it in
        Alerts.readInTranslations(context, getLangShortForTranslation((ContextWrapper) context), 8);

        SpannableStringBuilder result = ssb;
        if (isBig)
            result = Alerts.autoLinkGlosTerms(ssb, "");

        String str = result.toString();
        if (str.startsWith("[ ]")) {
            result.insert(1, " ");
            // str is refreshed so its indices match result after the insert.
            str = result.toString();
        }

        // Replace "[[...]]" tags, from the end of the text backwards, by images and links
        for (int pos = str.length(); ; ) {
            int to = str.lastIndexOf("]]", pos);
            if (to < 0)
                break;
            int from = str.lastIndexOf("[[", to);
            // Without a matching "[[", from becomes -1, so the next lastIndexOf returns -1 and the
            // scan ends. Any earlier tags stay plain text.
            if (from >= 0) {

                final String name = str.substring(from + 2, to);

                if (name.startsWith("R.") || name.startsWith("r.") ||
                        name.startsWith("q.") ||
                        name.startsWith("S.") || name.startsWith("s.") ||
                        name.startsWith("T.") || name.startsWith("t.") ||
                        name.startsWith("D.") || name.startsWith("d.") ||
                        name.startsWith("B.") || name.startsWith("b.") ||
                        name.startsWith("C.") || name.startsWith("c.") ||
                        name.startsWith("Z.")) {

                    // The cache is static and keyed by the whole tag name with its prefix, because
                    // the prefix decides size and effect. The key holds neither condensedFor2Cols
                    // nor sIsTablet, so the first bitmap made for a name is reused in every later
                    // layout.
                    Bitmap bitmap = enrichBmps.get(name);
                    if (bitmap == null) {

                        // Load icon out of resources
                        int nr = context.getResources().getIdentifier(name.substring(2), "drawable", context.getPackageName());
                        // getIdentifier returns 0 for an unknown name; the help icon is shown
                        // instead.
                        if (nr == 0)
                            nr = R.drawable.ic_action_help;
                        try {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), nr);
                            // Scale down by 30% if condensed display
                            int factor = condensedFor2Cols ? 70 : 100;
                            // Factors multiply with integer division. Condensed "T." gives 70 *
                            // 143 / 100 = 100, so no scaling happens; plain "s." gives 35 and
                            // condensed "s." gives 24.
                            if (name.startsWith("T."))
                                factor = factor * 143 / 100;
                            if (name.startsWith("t."))
                                factor = factor * 120 / 100;
                            if (name.startsWith("r.") || name.startsWith("d.") || name.startsWith("b."))
                                factor = factor * 80 / 100;
                            if (name.startsWith("q."))
                                factor = factor * 60 / 100;
                            if (name.startsWith("S."))
                                factor = factor * 70 / 100;
                            if (name.startsWith("s."))
                                factor = factor * 35 / 100;
                            if (sIsTablet && name.contains("ic_thumb"))
                                factor /= 2;
                            if (bitmap.getWidth() >= 0) {
                                if (factor != 100)
                                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * factor / 100, bitmap.getHeight() * factor / 100, factor > 100);
                                if (name.startsWith("D.") || name.startsWith("d.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = darkenStrongBitmap(b0);
                                }
                                if (name.startsWith("B.") || name.startsWith("b.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = brightenBitmap(b0);
                                }
                                if (name.startsWith("C.") || name.startsWith("c.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = brightenMuchBitmap(b0);
                                }
                                if (name.startsWith("Z.")) {
                                    Bitmap b0 = bitmap;
                                    bitmap = dimStronglyBitmap(b0);
                                }
                                // The bitmap is cached after the effects, so a reused one is not
                                // darkened or brightened again.
                                enrichBmps.put(name, bitmap);
                            } else
                                bitmap = null;
                        } catch (Exception ex) {
                            logProg("str: " + str);
                            handleException(ex, "identifier: " + name.substring(2), false);
                            bitmap = null;
                        }
                    }
                    if (bitmap != null)
                        result.setSpan(new ImageSpan(context, bitmap), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else if (name.startsWith("L.") || name.startsWith("K.") || name.startsWith("k.") || name.startsWith("l.") || name.startsWith("a.") ||
                        name.startsWith("Y.") || name.startsWith("P.") || name.startsWith("C.") ||
                        name.startsWith("http://") || name.startsWith("https://") || name.startsWith("email:")) {
                    // Start of the word in front of the tag
                    int lastSpaceInd = Math.max(str.lastIndexOf(" ", from) + 1, 0);
                    // lastIndexOf returns -1 when there is no separator, which gives index 0. This
                    // word becomes the clickable text.
                    lastSpaceInd = Math.max(str.lastIndexOf("\n", from) + 1, lastSpaceInd);
                    if (name.startsWith("http://") || name.startsWith("https://")) {
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                // Start external application e.g. browser
                                if (FileIo.hasNetworkConnection(context)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(name));
                                    context.startActivity(intent);
                                } else
                                    Alerts.oneButton(context, R.string.sorry_network_connection_needed);
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.setSpan(new ImageSpan(context, R.drawable.ic_external_link), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (name.startsWith("a.")) {
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                String name1 = name.substring(2);
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(name1);
                                    // Starting an activity from a context that is not an Activity
                                    // requires a new task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException anf) {
                                    Alerts.oneButton(context, "No suitable app found:\n" + name1);
                                    handleException(anf);
                                } catch (Exception ex) {
                                    handleException(ex);
                                }
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The span ends at from, so deleting the tag behind it leaves the span on
                        // the word alone.
                        result.delete(from, to + 2);
                    } else if (name.startsWith("email:")) {
                        // sAlertId is read now because it is set back to -1 at the end of this
                        // method, before any click can happen.
                        final int alertId = sAlertId;
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                String contextTxt = alertId != -1 ? " (context: " + context.getResources().getResourceEntryName(alertId) + ")" : "";
                                Alerts.giveEmailFeedback(context, name.substring(6), "User feedback" + contextTxt, Alerts.genFeedbackText(context, 2), null);
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.delete(from, to + 2);
                    } else if (name.startsWith("Y")) {
                        final String link = name.substring(2);
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                videoHelper(context, new DialogInterface.OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface di) {
                                        // Start the video app chosen by the user
                                        if (Alerts.sIntResult >= 0) {
                                            // sIntResult is an index into sActivities. Both it and
                                            // sIntent must be set by the time the dialog closes,
                                            // and sActivities is cleared after the launch.
                                            ResolveInfo info = sActivities.get(Alerts.sIntResult);
                                            sIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                                            context.startActivity(sIntent);
                                            sActivities = null;
                                        }
                                    }
                                }, R.string.video_button, link);
                            }
                        }, lastSpaceInd, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.delete(from, to + 2);
                    } else if (name.startsWith("P")) {
                        final String link = name.substring(2);

                        // When the tag directly follows "(", only the tag itself is clickable, not
                        // the word before the bracket.
                        if (from > 0 && str.charAt(from - 1) == '(')
                            lastSpaceInd = from;
                        context.getResources().getIdentifier(link, "string", context.getPackageName());
                        ClickableSpan action = new ClickableSpan()
                        {
                            @Override
                            public void onClick(View v) {
                                logLineNumber("Tools");
                                // This cast needs context to be an Activity.
                                Intent intent = new Intent(((Activity) context).getBaseContext(), _PrefPage.class);
                                intent.putExtra(link, true); // to mark this intent from "normal" Alerts user

                                switch (link) {
                                    case "learnModePrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.LEARN_MODE_IDX});
                                        break;
                                    case "importExportPrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.IMPORT_EXPORT_IDX});
                                        break;
                                    case "syncPrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.IMPORT_EXPORT_IDX});
                                        break;
                                    case "helpPrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.HELP_IDX});
                                        break;
                                    case "pupilModePrefs":
                                        intent.putExtra("gotoSubPages", new int[] {_PrefPage.PUPIL_MODE_IDX});
                                        break;
                                    default:
                                        int res = context.getResources().getIdentifier(link, "string", context.getPackageName());
                                        if (res != 0)
                                            intent.putExtra("showThisProperty", context.getString(res));
                                        else {
                                            // An unknown name shows an alert and opens nothing.
                                            Alerts.oneButton(context, R.string.preference_link_invalid);
                                            return;
                                        }
                                }
                                ((Activity) context).startActivity(intent);
                            }
                        };
                        // Unlike the other link kinds, this tag is not deleted. The click area
                        // runs from the word start through the tag, and an icon is drawn over the
                        // tag.
                        result.setSpan(action, lastSpaceInd, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.setSpan(Alerts.addDirectLinkImageSpan(context, R.drawable.ic_simple_prefs), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // Link to a help text
                        int end;
                        int res;
                        if (name.startsWith("l.") && (res = context.getResources().getIdentifier(name.substring(2), "string", context.getPackageName())) != 0) {
                            // Insert the first line of the linked help text
                            String newStr = context.getString(res);
                            // The help string must contain "++". Only the text before it is
                            // inserted in front of the tag, and that text becomes the link.
                            int firstLineEnd = newStr.indexOf("++");
                            newStr = newStr.substring(0, firstLineEnd);
                            int len = newStr.length();
                            result.insert(from, newStr);
                            end = from + len;
                            while (result.charAt(end) == 0)
                                result.delete(end, end + 1);

                            int res2 = 0;
                            if (newStr.startsWith("[BM]"))
                                res2 = R.drawable.ic_beginner_small;
                            else if (newStr.startsWith("[AM]"))
                                res2 = R.drawable.ic_advanced_small;
                            else if (newStr.startsWith("[EM]"))
                                res2 = R.drawable.ic_expert_small;
                            if (res2 != 0)
                                result.setSpan(new ImageSpan(context, res2), lastSpaceInd, lastSpaceInd + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (newStr.endsWith(" {new}")) {
                                int newEnd = lastSpaceInd + len;
                                result.setSpan(new ImageSpan(context, R.drawable.invisible_pixel), newEnd - 6, newEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            // to moves by the inserted length so that to + 2 still marks the end
                            // of the tag.
                            to += len;
                        } else {
                            // Without inserted text, the link covers the word in front and ends
                            // where the tag starts.
                            end = from;
                            from = lastSpaceInd;
                        }
                        // "K." covers one more word in front, "k." two more words
                        if (name.startsWith("K.") || name.startsWith("k.")) {
                            // from - 2 steps over the separator in front of the current word. In
                            // "see the help[[K.x]]" the word "help" starts at 8 and the search
                            // from 6 finds the space at 3, so the link becomes "the help". A word
                            // that starts the text at index 0 is never added.
                            int lastSpaceInd1 = Math.max(str.lastIndexOf(" ", from - 2) + 1, 0);
                            lastSpaceInd1 = Math.max(str.lastIndexOf("\n", from - 2) + 1, lastSpaceInd1);
                            if (lastSpaceInd1 > 0)
                                from = lastSpaceInd1;
                            if (name.startsWith("k.")) {
                                int lastSpaceInd2 = Math.max(str.lastIndexOf(" ", from - 2) + 1, 0);
                                lastSpaceInd2 = Math.max(str.lastIndexOf("\n", from - 2) + 1, lastSpaceInd2);
                                if (lastSpaceInd2 > 0)
                                    from = lastSpaceInd2;
                            }
                        }
                        result.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget) {
                                int res1 = context.getResources().getIdentifier(name.substring(2), "string", context.getPackageName());
                                if (res1 == 0)
                                    Alerts.oneButton(context, "Unknown link: " + name);
                                else if (System.currentTimeMillis() - Alerts.mLastHelpLinkTime > 700L) {
                                    // Ignore repeated clicks in quick succession
                                    Alerts.mLastHelpLinkTime = System.currentTimeMillis();
                                    CharSequence helpText = Alerts.prepareHelpTextWithLink(context, res1);
                                    Tools.mComCode = 35;
                                    Alerts.oneButton(context, Alerts.mAlerts, Alerts.sHelpCaption, helpText,
                                            Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_dialog_info,
                                            context.getString(R.string.back_menu), null, null);
                                }
                            }
                        }, from, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // str must be refreshed here because the inserted first line shifted
                        // everything after from.
                        result.delete(end, to + 2);
                        str = result.toString();
                        // Resuming at end instead of from also scans the inserted first line, so
                        // tags inside it are expanded too.
                        pos = end;
                        continue;
                    }
                } else {
                    // Image from the assets, help icon if missing
                    ImageSpan span;
                    if (Alerts.getAssetBitmap(context, name) != null)
                        span = new ImageSpan(context, Alerts.getAssetBitmap(context, name));
                    else {
                        span = new ImageSpan(context, R.drawable.ic_action_help);
                        // A missing asset puts the help icon over "[[" only; the name and "]]"
                        // stay visible.
                        to = from;
                    }
                    result.setSpan(span, from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            pos = from;
        }

        // Show icons for the mode markers
        str = result.toString();
        final String[] phStarts = new String[] {"[BM]", "[PM]", "[AM]", "[EM]"};
        final int[] resIds = new int[] {R.drawable.ic_beginner_small, R.drawable.ic_pupil_small, R.drawable.ic_advanced_small, R.drawable.ic_expert_small};
        for (int i = 0; i < phStarts.length; i++)
            for (int pos = -1; (pos = str.indexOf(phStarts[i], pos + 1)) > 0; ) {
                result.setSpan(new ImageSpan(context, resIds[i]), pos, pos + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        // A later call without a new sAlertId therefore gives email links no context text.
        sAlertId = -1; // reset
    }

    // Create filename for audio story file
    public static String genFilenameFromText(String line) {
        return line.replace(" ", "_")
                .replace(".", "_").replace(",", "_").replace(":", "")
                .replace(";", "").replace("*", "").replace("!", "")
                .replace("?", "").replace("-", "").replace("_", "")
                .replace("\\", "").replace("/", "").replace("", "")
                + ".wav";
    }

    /**
     * Splits str into trimmed blocks at the delimiters, or at any run matching PATTERN_PUNCTUATION
     * when quickSearch is set, and drops blocks found in removeStrings. When trim is set the text
     * is lower-cased with the default locale. With quickSearch and trim, "Hello, world!" becomes
     * "hello,world," and yields the blocks "hello", "world" and "".
     */
    public static String[] getBlocks(String str, String[] delims, boolean returnEmpty, boolean trim, boolean quickSearch, HashSet<String> removeStrings) {
        if (trim)
            str = str.toLowerCase(Locale.getDefault());

        String str1;
        if (quickSearch) {
            str1 = str.trim().replaceAll(PATTERN_PUNCTUATION, ",");
        } else {
            str1 = str;
            for (String delim0 : delims)
                str1 = str1.replace(delim0, ",");
            // Adjacent delimiters collapse into one comma, so no empty block arises between them.
            str1 = str1.replaceAll(",+", ",");
        }
        // The limit -1 keeps trailing empty blocks.
        String[] block = str1.split(",", -1);

        // A text without any separator comes back as one untrimmed block, and removeStrings is not
        // consulted.
        if (!returnEmpty && block.length <= 1)
            return new String[] {str1};

        // Walking backwards lets remove() shorten the array without skipping entries.
        // removeStrings must not be null on this path.
        for (int i = block.length - 1; i >= 0; i--) {
            block[i] = block[i].trim();
            if (removeStrings.contains(block[i]))
                block = remove(block, i);
        }

        return block;
    }

    /**
     * Counts each non-empty delimiter by how much removing it shortens str. For "a;b;c" with ";"
     * that is (5 - 3) / 1 = 2. Ties go to the earlier delimiter. Since cnt0 starts at -1, the
     * first non-empty delimiter wins even when none occurs; with no non-empty delimiter "" is
     * returned.
     */
    static String getMostFrequentDelimiter(String str, String[] delims) {
        int id = -1, cnt0 = -1;
        for (int i = 0; i < delims.length; i++)
            if (delims[i].length() > 0) {
                int cnt = (str.length() - str.replace(delims[i], "").length()) / delims[i].length();
                if (cnt > cnt0) {
                    id = i;
                    cnt0 = cnt;
                }
            }
        if (id < 0)
            return "";

        return delims[id];
    }

    // Wrapper method for different Android SDK levels: the options are only used from SDK 24 on
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, int options) {
        if (html == null)
            return new SpannableString("");

        if (Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(html, options);
        else
            return Html.fromHtml(html);
    }

    public static String removeAll(String line, String sstart, String send) {
        return removeAll(new StringBuilder(line), sstart, send).toString();
    }

    /**
     * Removes every section from sstart to the next send, both included. "a<b>c<d>" with "<" and
     * ">" gives "ac". An sstart with no send after it is skipped and kept.
     */
    public static StringBuilder removeAll(StringBuilder line, String sstart, String send) {
        int lenM = send.length();
        for (int pos = 0; ; ) {
            pos = line.indexOf(sstart, pos);
            if (pos <= 0)
                break; // a match at the very start of the line is not removed
            int pos2 = line.indexOf(send, pos);
            int from = pos, to = pos2 + lenM;
            // After a deletion pos stays put, because the following text has moved onto it.
            if (pos2 > 0)
                line.delete(from, to);
            else
                pos++; // avoid infinite loop
        }
        return line;
    }

    // Remove first curly encapsulated section if it has anything following
    public static String removeFirstCurly(String line) {
        // REMOVE_CURLY always finds a match, since both groups may be empty. "{flag} Hello" gives
        // "Hello", while "{flag}" alone is returned unchanged.
        Matcher m0 = REMOVE_CURLY.matcher(line);
        boolean isSeparate = m0.find();
        if (isSeparate && !m0.group(2).isEmpty())
            return m0.group(2);

        return line;
    }

    // Remove textual curly encapsulated sections
    static String removeAllCurly(String line) {
        int from, to;

        String str0 = line;
        StringBuilder sb = new StringBuilder(line);
        // Walking from the end lets deletions in sb leave the earlier indices of str0 valid.
        // "a{b}c{d}" gives "ac", and a "{" with no "}" after it is kept.
        for (int pos = str0.length(); ; ) {
            from = str0.lastIndexOf("{", pos);
            if (from < 0)
                break;
            to = str0.lastIndexOf("}", pos);
            if (to > from) {
                to++;
                sb.delete(from, to);
            }

            pos = from - 1;
        }

        return sb.toString();
    }

    /**
     * Cuts each section running from the first character of dels to the next occurrence of the
     * second out of sb, in place, and returns the cut sections in order. "a(b)c(d)" with "()"
     * leaves "ac" and returns "(b)" and "(d)". dels needs at least two characters.
     */
    static String[] removeWithin(StringBuilder sb, String dels) {
        String str0 = sb.toString();
        int fromD, toD;
        // remove sections enclosed by the two delimiter characters and return them
        StringBuilder cc = new StringBuilder();
        for (int pos = -1; ; ) {
            pos = str0.indexOf(dels.charAt(0), pos + 1);
            if (pos < 0)
                break;
            fromD = pos;
            toD = str0.indexOf(dels.charAt(1), fromD + 1);
            if (toD >= 0) {
                cc.append("\t");
                toD++; // include the closing delimiter as well
                cc.append(sb.substring(fromD, toD));
                sb.delete(fromD, toD);
                str0 = sb.toString();

                // The next search starts at fromD, which now holds the text that followed the cut
                // section.
                pos = fromD - 1; // because sb was shortened
            }
        }
        // Sections are joined with tabs and split again; substring(1) drops the leading tab.
        if (cc.length() > 0)
            return cc.toString().substring(1).split("\t");
        else
            return new String[0];
    }

    /**
     * Recurses only into nested LinearLayouts, so children of other containers keep their color.
     * EditText fields are left unchanged.
     */
    public static void setChildTextColors(LinearLayout lay, int color) {
        for (int i = 0, len = lay.getChildCount(); i < len; i++) {
            View b = lay.getChildAt(i);
            if (b instanceof TextView && !(b instanceof EditText))
                ((TextView) b).setTextColor(color);
            else if (b instanceof Button)
                ((Button) b).setTextColor(color);
            else if (b instanceof LinearLayout) {
                setChildTextColors((LinearLayout) b, color);
            }
        }

    }

}
