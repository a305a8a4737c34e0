package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Tools  implements DialogInterface.OnDismissListener {

    public static List<ResolveInfo> sActivities;
    public static Intent sIntent;
    private static String LATEX_REGEX;
    static String algorithm;

    public static String READ_NO_DISPLAY_REGEX;
    public static Pattern[] sRemovePatterns;
    public final static String[] RR_SEPAS;
    public static Pattern sReadNoDisplayPattern;
    private static final String processId;

    /**
     * Builds one pattern per reading-replacement type from lines of "key SEP value", using
     * separator RR_SEPAS[i] for type i. Type 0 keys are regexes, type 1 keys are literal text, and
     * type 2 keys are literal whole words. The patterns are rebuilt only when rrPattern is null;
     * otherwise rrPattern is returned untouched. When readingReplacements is also null, null is
     * returned.
     */
    public static Pattern[] initReadingReplacementPattern(Context activity, String readingReplacements, Pattern[] rrPattern, ArrayList<Map<String,String>> replacements, boolean isStack) {
        if ((rrPattern == null) && (readingReplacements != null)) {
            rrPattern = new Pattern[3];
            replacements.clear();
            for (int i=0; i <= 2; i++)
                replacements.add(new HashMap<String,String>());  // fill first 3 items with empty maps
            String[] srr = readingReplacements.split("\n");
            for (String s : srr) {
                s = s.replace("> >>","\u2c60>>"); // when a RR ends with > it must be escaped!
                if (!s.isEmpty()) {
                    // Separators are tried in order 0..2 and the first one that splits the line
                    // wins. A line containing RR_SEPAS[0] is therefore never read as type 1 or 2.
                    // Limit -1 keeps an empty value after the separator. Text after a second
                    // separator is dropped.
                    for (int i = 0; i <= 2; i++) {
                        String[] parts = s.split(RR_SEPAS[i], -1);
                        if (parts.length > 1) {
                            // An empty key is skipped but still stops the search. A repeated key
                            // takes the value of the later line.
                            if (! parts[0].isEmpty()) replacements.get(i).put(parts[0].replace('\u2c60','>'), parts[1]);
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i <= 2; i++) {
                StringBuilder regex = new StringBuilder();
                for (String term: replacements.get(i).keySet()) {
                    regex.append("|");
                    // Type 0 keys are joined raw as regex alternatives. Type 1 and 2 keys are
                    // quoted, so their characters match literally.
                    if (i == 0) {
                        regex.append(term);
                    }
                    else {
                        regex.append("\\Q").append(term).append("\\E");

                    }
                }
                // Drops the leading "|". A type with no keys gets a null pattern.
                if (regex.length() > 0) regex.deleteCharAt(0);
                else {
                    rrPattern[i] = null;
                    continue;
                }
                // Group 1 must capture the key, because extractReadingReplacements reads it back
                // with m.group(1) for types 1 and 2.
                if (i == 2) {
                    regex.insert(0, "(?m)(?:[ \\n\\.,;:\\(¿¡!\\?\\!]|^)(").append(")(?=([ \\\\n\\\\.,;:({¿¡\\?\\!]|$))");
                } else if (i == 1)
                    regex.insert(0, "(").append(")");
                String regex2 = regex.toString();
                try {
                    rrPattern[i] = Pattern.compile(regex2);
                } catch (Exception e) {
                    logProg(("pattern: " + regex2));
                    // Only type 0 holds user regexes, so only it reports a syntax dialog. Any
                    // failed type is left null and skipped later.
                    if (activity != null && i == 0) {
                        CharSequence message = formatPatternError(e.getMessage()  + "  ");
                        SpannableStringBuilder sb = new SpannableStringBuilder(message);
                        sb.insert(0,"A Regular Expression in the ReadingReplacements of the " + ((isStack) ? "stack" : "Preferences") +" has an issue:\n\n");
                        Alerts.oneButton(activity, "Systax Error", sb);
                    }
                    rrPattern[i] = null;
                }
            }
            // Compiled once for the whole process and never rebuilt. LATEX_REGEX and
            // READ_NO_DISPLAY_REGEX must be set before the first call.
            if (sRemovePatterns == null) {
                sRemovePatterns = new Pattern[2];
                // matches image and sound file names
                sRemovePatterns[0] = Pattern.compile("(?mi)(\\s|^|\\A)(\\S+)\\."
                        + "(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)" +
                        "(?=\\s|$|\\Z)");
                sRemovePatterns[1] = Pattern.compile(LATEX_REGEX);
                sReadNoDisplayPattern = Pattern.compile(READ_NO_DISPLAY_REGEX);
            }
        }
        return rrPattern;
    }

    /**
     * Expects a PatternSyntaxException message of the form "desc near index N\npattern\n   ^". N
     * counts from the pattern start, so the offset of the pattern line is added. Example: "E near
     * index 2\nab(\n  ^" gives j=14, pattern at 15, i=17, which is the '('. A message without
     * "index N\n" is returned unchanged.
     */
    public static CharSequence formatPatternError(String message) {
        Pattern p = Pattern.compile("(?s)index (\\d+?)\n(.*)");
        Matcher m = p.matcher(message);
        if (m.find()) {
            int i = Integer.parseInt(m.group(1));
            int j = message.indexOf('\n');
            i += message.indexOf(m.group(2), j);
            SpannableStringBuilder sb = new SpannableStringBuilder(message);
            sb.setSpan(new BackgroundColorSpan(Color.LTGRAY), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(Color.BLACK), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                sb.setSpan(new TypefaceSpan(Typeface.MONOSPACE), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // This is inserted after the spans are set. The spans move with the text, so they stay
            // on the marked character.
            sb.insert(j, "\n");
            return sb;

        }
        return message;
    }

    /**
     * For every match, appends "\nkey SEP replacement" to s. rrFound is shared across calls, so
     * each key is emitted at most once in total.
     */
    public static void extractReadingReplacements(String fields, StringBuilder s, HashSet<String> rrFound, Pattern[] rrPattern, ArrayList<Map<String,String>> replacements) {
        for (int i = 0; i <= 2; i++) {
            Pattern p = rrPattern[i];
            if (p != null) {
                Matcher m = p.matcher(fields);
                String s2 = "";
                while (m.find()) {
                    for (String s1 : replacements.get(i).keySet()) {
                        String replacement = null;
                        if (i == 0) {
                            // Type 0 tests each key's own regex against the whole fields text, not
                            // against the current match.
                            Pattern p1 = Pattern.compile(s1);
                            if (p1.matcher(fields).find() && ! rrFound.contains(s1)) {
                                rrFound.add(s1);
                                replacement = replacements.get(i).get(s1);
                            }
                            s2 = s1;
                        }
                        else {
                            try {
                                // Types 1 and 2 look up the matched text exactly, so a match only
                                // counts when it equals a stored key.
                                s2 = m.group(1);
                                if (! rrFound.contains(s2)) {
                                    rrFound.add(s2);
                                    replacement = replacements.get(i).get(s2);
                                }
                            }
                            catch (Exception e) {
                                logProg(("pattern: " + rrPattern[i].pattern()));
                                logProg(("fields: " + fields));
                                handleException(e);
                            }
                        }
                        if (replacement != null)
                            s.append("\n").append(s2).append(RR_SEPAS[i]).append(replacement);
                    }
                }
            }
        }
    }

    /**
     * Tries the app URI scheme first. If starting it throws, falls back to the web URL through the
     * chooser dialog. Returns true only when the first start succeeded.
     */
    public static boolean videoHelper(Context activity, DialogInterface.OnDismissListener listener, int id, String videoID) {
        boolean canYouTube = false;
        try {
            sIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
            activity.startActivity(sIntent);
            canYouTube = true;
        } catch (Exception e) {
            sIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoID));
            shareHelper(activity, listener, id, sIntent, true);
        }
        return canYouTube;
    }

    public static void shareHelper(Context activity, DialogInterface.OnDismissListener listener, int id, Intent intent, boolean isVideo) {
        sIntent = intent;
        ArrayList<Drawable> icons = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        sActivities = pm.queryIntentActivities(sIntent, 0);
        // A name and an icon are added only together, so names and icons always have the same
        // length.
        for (int i = 0; i < sActivities.size(); i++){
            ApplicationInfo ai = null;
            boolean ok = true;
            try {
                ai =  pm.getApplicationInfo(sActivities.get(i).activityInfo.packageName, 0);
                names.add(ai.loadLabel(activity.getPackageManager()).toString());
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    logProg(sActivities.get(i).activityInfo.packageName);
                } catch (Exception e1) {}
                handleException(e);
                ok = false;
            }
            if (ok)
                icons.add(loadIcon(activity, ai , activity.getPackageManager()));
        }

        int length = names.size();
        SpannableStringBuilder[] titles = new SpannableStringBuilder[length];
        for (int i=0; i<length; i++) {
            // The leading two spaces leave room for the icon. The first space is covered by the
            // ImageSpan and the second is the gap.
            titles[i] = new SpannableStringBuilder("  ").append(names.get(i));
            Bitmap b = getBitmapFromDrawable(icons.get(i));
            titles[i].setSpan(new ImageSpan(activity, b), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Alerts.selectionDialog(activity, listener, id, titles);
    }

    public static Bitmap getBitmapFromDrawable(Drawable d) {
        // Bitmap.createBitmap throws for a width or height <= 0, so the drawable must report a
        // positive intrinsic size.
        Bitmap b =  Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return(b);
    }

    public static Drawable loadIcon(Context context, ApplicationInfo ai, PackageManager pm) {
        Drawable icon = null;
        try {
            icon = ai.loadIcon(pm);
        } catch (Exception e) {
            handleException(e);
            icon = context.getResources().getDrawable(R.drawable.none);
        }
        return icon;
    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, null);
    }

    public static void hideKeyboard(Activity activity, View view) {
        try {
            ((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).
                    hideSoftInputFromWindow(
                            activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e) {
            return;
        }
    }

    static boolean isImageFileName(String f) {
        f = f.toLowerCase(Locale.getDefault());
        return (f.endsWith(".jpg")) || (f.endsWith(".jpeg")) || (f.endsWith(".png")) || (f.endsWith(".bmp"))
        || (f.endsWith(".gif")) || (f.endsWith(".webp"))  || (f.endsWith(".svg"));
    }

    /**
     * Valid means "X»Y" with both sides non-empty. The builders use only the first character of
     * each side. Example: "2»3" gives "ASC=Field2;NONE=Field3" and "Field2 COLLATE NOCASE ASC".
     * Anything else falls back to Field1/Field2.
     */
    static boolean isDirValid(String sortDirection) {
        String[] temp = sortDirection.split("\u00BB");
        return (temp.length > 1) && (temp[0].length() >= 1) && (temp[1].length() >= 1);
    }

    static String buildSortConfigFromDir(String s) {
        String[] temp = s.split("\u00BB");
        String sortConfig1 = "ASC=Field1;NONE=Field2";
        if (isDirValid(s))
            sortConfig1 = "ASC=Field" + temp[0].substring(0, 1) +";NONE=Field" + temp[1].substring(0, 1);
        return sortConfig1;
    }

    static String buildOrderByFromDir(String s) {
        String[] temp = s.split("\u00BB");
        String orderBy = "Field1 COLLATE NOCASE ASC";
        if (isDirValid(s))
            orderBy = "Field" + temp[0].substring(0, 1) +" COLLATE NOCASE ASC";
        return orderBy;
    }

    public static StringBuilder getLog() {
        StringBuilder positions = new StringBuilder();
        try {
            // -d dumps the buffer and exits, so the read loop ends. Lines are kept when they
            // contain processId anywhere.
            String[] command = {"logcat", "-d", "-v", "threadtime"};
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(processId)) {
                    positions.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            Log.e("Tools","getLog failed",e);
        }
        return positions;
    }

    static void revertOrderIfNeeded(ViewGroup v) {
        if (Settings.sPosButtonOnRight) {
            final int count = v.getChildCount();
            // The children are saved first because removeAllViews detaches them. Re-adding each at
            // index 0 reverses the order: A,B,C becomes C,B,A.
            View[] b = new View[count];
            for (int i=0; i < count; i++)
                b[i] = v.getChildAt(i);
            v.removeAllViews();
            for (int i=0; i < count; i++)
                v.addView(b[i], 0);
        }
    }

    static void haptic(View view, int type) {
        if (view != null) {
            // The view's own flag is enabled first so that only the Settings bits decide. Types
            // outside 0..3 do nothing.
            view.setHapticFeedbackEnabled(true);
            // each type is enabled by its own bit of Settings.sHapticFeedback
            switch (type) {
                case 0:
                    if ((Settings.sHapticFeedback&(1<<3))!=0) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
                case 1:
                    if ((Settings.sHapticFeedback&(1<<1)) != 0) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    break;
                case 2:
                    if ((Settings.sHapticFeedback&(1<<2)) != 0) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    break;
                case 3:
                    if ((Settings.sHapticFeedback&(1<<3)) != 0) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    break;
            }
        }
    }

    /**
     * Symmetric encryption - decryption
     *
     * @param input The text to be encrypted
     * @param key The secret key
     * @param cipher The cipher
     * @return The encrypted text
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    private static String encrypt(String input, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] inputBytes = input.getBytes();
        return new String(cipher.doFinal(inputBytes));
    }

    private static String decrypt(String encryptionBytes, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] recoveredBytes = cipher.doFinal(encryptionBytes.getBytes());
        return new String(recoveredBytes);
    }


    private static byte[] encryptF(String input, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(input.getBytes());
    }

    private static String decryptF(byte[] encryptionBytes, Key key, Cipher cipher)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] recoveredBytes = cipher.doFinal(encryptionBytes);
        return new String(recoveredBytes);
    }

    private static final byte PW[];
    private static int[] PWNibble = null;

    /**
     * XORs each byte with the low 3 bits (0..7) of a PW byte. The key position starts at the byte
     * length mod PW.length, so equal-length inputs share one key stream. ASCII bytes stay ASCII at
     * the same length, so applying crypt twice to ASCII text returns it.
     */
    public static String crypt(String s) {
        if (s.isEmpty()) return "";
        if (PWNibble == null) {
            PWNibble = new int[PW.length];
            for (int i = 0; i < PW.length; i++) {
                PWNibble[i] = PW[i] & 7;
            }
        }
        // The XOR is done in place in this array; b is the same array.
        byte[] a = s.getBytes();
        byte[] b = a;
        int k = a.length;
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (b[i] ^ PWNibble[k % PW.length]);
            k++;
        }
        return new String(b);
    }

    /**
     * Same polynomial as String.hashCode, summed from the end, and it wraps the same way on
     * overflow. Example: "ab" = 97*31 + 98 = 3105.
     */
    public static int myHash(String s) {
        int h = 0;
        for (int i = s.length() - 1, n = 1; i >= 0; i--, n*=31)
            h += (s.charAt(i))*n;
        return h;
    }

    public static char checkCode(String s) {
        // Example: "ab" gives 3105 % 95 = 65, and 32 + 65 = 97 = 'a'.
        return String.format("%c",32 + (Math.abs(myHash(s)) % 95)).charAt(0);
    }

    /**
     * At or above 1 MiB the size is shown in MB with one decimal. At or above 10 KiB it is whole
     * kB, truncated. Below that it is kB with one decimal. Example: 1536 gives "1.5 kB", 20000
     * gives "19 kB", 1572864 gives "1.5 MB". The decimal separator follows the default locale.
     */
    public static String getFileSizeFormatted(long size) {
        if (size >= 1024*1024) return String.format("%.1f MB", (double)(size)/(1024*1024));
        else if (size >= 1024*10) return String.format("%d kB", (size)/1024);
        else return String.format("%.1f kB", (float)(size)/1024);
    }

    public static String formatKeywords(String s) {
        // Splits on a comma or space followed by any spaces. Example: "red, green  blue" gives
        // red, green, blue.
        return formatKeywords(s.split("[, ]\\ *"));
    }

    public static String formatKeywords(String[] ss) {
        for (int i = 0; i < ss.length; i++) {
            // Empty entries become null, and the first letter is upper-cased. The array passed in
            // is changed in place.
            ss[i] = ss[i].trim();
            if (ss[i].isEmpty())
                ss[i] = null;
            else
                ss[i] = (ss[i].substring(0, 1)).toUpperCase() + ss[i].substring(1);
        }
        return concatStringsRemoveNulls(ss, ", ");
    }

    public static boolean isMP3VoiceAvailable(final Resources r, String language) {
        return isMP3VoiceAvailable(r, language, false);
    }

    public static boolean isMP3VoiceAvailable(final Resources r,String language, boolean both) {
        int res_id = (both) ? R.array.decaleon_voice_mp3_languages: R.array.voice_mp3_languages;
        return contains(r.getStringArray(res_id), language);
    }

    public static boolean isTtsDownloaded(String ttsLanguage, String fileName) {
        return (new File(Settings.mSdPath + "/TTS/" + ttsLanguage, fileName).exists());
    }

    /**
     * Splits the word into 1 to 4 pieces by comparing its length to multiples of limit, then joins
     * the base-36 hashCode of each piece. Pieces can carry a '-' sign. Example: limit 4 with
     * length 6 hashes two halves of 3 characters.
     */
    public static String getCompactHash(String word, int limit) {
        String hash;
        int length = word.length();
        if (length <= limit)
            hash = Integer.toString(word.hashCode(), 36);
        else if (length <= 2 * limit)
            hash = Integer.toString(word.substring(0, length / 2).hashCode(), 36)
                    + Integer.toString(word.substring(length / 2).hashCode(), 36);
        else if (length <= 3 * limit)
            hash = Integer.toString(word.substring(0, length / 3).hashCode(), 36)
                    + Integer.toString(word.substring(length / 3, length * 2 / 3).hashCode(), 36)
                    + Integer.toString(word.substring(length * 2 / 3).hashCode(), 36);
        else
            hash = Integer.toString(word.substring(0, length / 4).hashCode(), 36)
                    + Integer.toString(word.substring(length / 4, length / 2).hashCode(), 36)
                    + Integer.toString(word.substring(length / 2, length * 3 / 4).hashCode(), 36)
                    + Integer.toString(word.substring(length * 3 / 4).hashCode(), 36);
        return hash;
    }

    public static String getTTSFilePath(String language, String word, String folder) {
        String filePath = Settings.mSdPath + "/TTS";
        // Chinese uses limit 2, so shorter words are already split into several pieces.
        String h = getCompactHash(word, language.equals("Chinese (Zh-CN)") ? 2 : 4);
        filePath += folder + "/" + language + "/";
        // folder must start with "/". Outside "/TryOut", files are bucketed into a subfolder named
        // by the last hash character.
        if (! folder.equals("/TryOut")) filePath += h.substring(h.length()-1) + "/";
        filePath += h + ".mp3";
        return filePath;
    }

    public static String getTTSPath(String filePath) {
        return Settings.mSdPath + "/TTS/" + filePath;
    }

    static String transliterateForArabic(String word) {
        // searchFor, replaceWith and rplcd are parallel by index. A character found in either of
        // the first two maps to the rplcd entry at the same index.
        String[] searchFor = "\u0621\t\u0627\t\u0628\t\u062A\t\u062B\t\u062C\t\u062D\t\u062E\t\u062F\t\u0630\t\u0631\t\u0632\t\u0633\t\u0634\t\u0635\t\u0636\t\u0637\t\u0638\t\u0639\t\u063A\t\u0641\t\u0642\t\u0643\t\u0644\t\u0645\t\u0646\t\u0647\t\u0648\t\u064A\t\u0622\t\u0629\t\u0649\t\uFEFB\t\u0627\u0644".split("\t");
        String[] replaceWith = "\uFE80\t\uFE8D\t\uFE8F\t\uFE95\t\uFE99\t\uFE9D\t\uFEA1\t\uFEA5\t\uFEA9\t\uFEAB\t\uFEAD\t\uFEAF\t\uFEB1\t\uFEB5\t\uFEB9\t\uFEBD\t\uFEC1\t\uFEC5\t\uFEC9\t\uFECD\t\uFED1\t\uFED5\t\uFED9\t\uFEDD\t\uFEE1\t\uFEE5\t\uFEE9\t\uFEED\t\uFEF1\t\uFE81\t\uFE93\t\uFEEF\t\uFEFB\t\u0627\u0644".split("\t");
        String[] rplcd = "'\tA\tb\tt\tv\tj\tH\tx\td\t*\tr\tz\ts\t$\tS\tD\tT\tZ\tE\tg\tf\tq\tk\tl\tm\tn\th\tw\ty\tA`\tä\tÿ\tla\tAl".split("\t");
        StringBuilder result = new StringBuilder();
        String s1;
        String s2;
        int k;
        for(int i = 0; i < word.length();) {
            k = i + 1;
            // Compares one character at a time. Characters found in neither table are dropped.
            s1 = word.substring(i, k);
            i = k;
            k = findInStrings(searchFor, s1);
            if (k < 0)
                k = findInStrings(replaceWith, s1);
            if (k >= 0) {
                s2 = rplcd[k];
                result.append(s2);
            }
        }
        return result.toString();
    }

    public static String expandPlaySteps(String steps) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < steps.length(); i++) {
            switch (steps.charAt(i)) {
                case 't': sb.append(" \u25BA Full KB");             break;
                case 'T': sb.append(" \u25BA TypeIt");              break;
                case 's': sb.append(" \u25BA Full SpellMe");        break;
                case 'S': sb.append(" \u25BA SpellMe");             break;
                case 'P': sb.append(" \u25BA PronounceMe");         break;
                case 'R': sb.append(" \u25BA RedrawMe");            break;
                case 'W': sb.append(" \u25BA DrawIt");              break;
                case 'i': sb.append(" \u25BA ListenUp");            break;
                case 'p': sb.append(" \u25BA RepeatMe");            break;
                case 'M': sb.append(" \u25BA PickOne");             break;
                case 'Q': case 'L': sb.append(" \u25BA StandardMode");        break;
                case 'I': sb.append(" \u25BA HearIt");              break;
                case 'D': sb.append(" \u25BA DictateIt");           break;
            }
        }
        String playSteps = sb.toString();
        // substring(3) strips the first " ► " separator. Unknown step letters add nothing, and the
        // empty text is HTML-escaped.
        return playSteps.isEmpty() ? "&lt;No PlaySteps&gt;" : playSteps.substring(3);
    }

    public static void main (String[] args) throws Exception {
        SecretKey key = KeyGenerator.getInstance(algorithm).generateKey();
        Cipher cipher = Cipher.getInstance(algorithm);
        String plainText = "texttoencrypt";
        String cipherText = encrypt(plainText, key, cipher);
        plainText = decrypt(cipherText, key, cipher);
        System.out.println("Decrypted: " + plainText);
    }
}
