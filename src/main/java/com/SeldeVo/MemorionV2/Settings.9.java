package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * Static holder of preferences, mirrored into public static fields. Only the getters that take a
 * ContextWrapper assign mContext: getIsStarterMode, get1230UpdateDate, getIsPupilMode,
 * getNativeLanguage and getLanguageParent. One of them must run before any setter or context-free
 * getter. All writes use apply(), which updates the in-memory preferences at once and writes to
 * disk later.
 */
public class Settings
{
    public static ContextWrapper mContext;
    public static String mAllLanguages[] = null;


    /**
     * Derives the tour flags from the stored step, which is kept as a string; a non-numeric value
     * makes parseInt throw. For example, starter mode with step "3" gives isTourModeBMWoTopics
     * true (3 < 4) and isTourModeBMCore false (3 > 2). With starter mode off, both flags are false
     * whatever the step.
     */
    public static boolean getIsStarterMode(ContextWrapper context) {
        mContext = context;
        SharedPreferences prefs = _PrefPage.getPrefs(context);
        isStarterMode = prefs.getBoolean("isStarterMode", false);
        sTourStepBM = Integer.parseInt(prefs.getString("tourStepBM", String.valueOf(0)));
        isTourModeBMWoTopics = isStarterMode &&  (sTourStepBM < 4);
        isTourModeBMCore = isStarterMode && (sTourStepBM <= 2);
        notStarterMode = !isStarterMode;
        return isStarterMode;
    }
    public static boolean isStarterMode = false;
    public static boolean isTourModeBMWoTopics = false;
    public static boolean isTourModeBMCore = false;
    public static boolean notStarterMode = true;

    public static int sTourStepBM = 0;

    /**
     * Updates only the two mode fields. The tour flags keep their old values until
     * getIsStarterMode runs again.
     */
    public static void setIsStarterMode(boolean isStarterMode) {
        Settings.isStarterMode = isStarterMode;
        notStarterMode = !isStarterMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("isStarterMode", isStarterMode);
        editor.apply();
    }

    public static void set1230UpdateDate(ContextWrapper context, float zDate) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(context).edit();
        editor.putFloat("1230UpdateDate", zDate);
        editor.apply();
    }

    public static float get1230UpdateDate(ContextWrapper context) {
        mContext = context;
        return _PrefPage.getPrefs(context).getFloat("1230UpdateDate", 0);
    }


    public static void setIsPupilMode(boolean isPupilMode){
        Settings.isPupilMode = isPupilMode;
        notPupilMode = !isPupilMode;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean("isPupilMode", isPupilMode);
        editor.apply();
    }
    public static boolean isPupilMode = false;
    public static boolean notPupilMode = true;
    public static boolean getIsPupilMode(ContextWrapper context) {
        mContext = context;
        isPupilMode = _PrefPage.getPrefs(context).getBoolean("isPupilMode", false);
        notPupilMode = !isPupilMode;
        return isPupilMode;
    }

    public static void setNativeLanguage(String zLang) {
        sNativeLanguage = zLang;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.native_language_key), sNativeLanguage);
        editor.apply();
    }
    public static String getNativeLanguage(ContextWrapper context) {
        mContext = context;
        sNativeLanguage = _PrefPage.getPrefs(context).getString(context.getString(R.string.native_language_key), "");
        return sNativeLanguage;
    }
    public static String sNativeLanguage;

    public static String getLanguageParent(ContextWrapper context) {
        mContext = context;
        sLanguageParent = _PrefPage.getPrefs(context).getString("languageParent", "");
        return sLanguageParent;
    }
    public static String sLanguageParent = "";

    /**
     * Stores the foreign language together with a derived parent label of the form "{short} long".
     */
    public static void setForeignLanguage(String zLang) {
        sForeignLanguage = zLang;
        sLanguageParent = "{" +Tools.getLangShort(sForeignLanguage) + "} " + Tools.getLangLong(sForeignLanguage);
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("foreignLanguage", Settings.sForeignLanguage);
        editor.putString("languageParent", Settings.sLanguageParent);
        editor.apply();
    }
    public static String sForeignLanguage;

    public static void set3rdLanguage(String zLang) {
        s3rdLanguage = zLang;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("3rdLanguage", Settings.s3rdLanguage);
        editor.apply();
    }
    public static String s3rdLanguage;

    /**
     * Overwrites only the parent label; the stored foreign language stays unchanged.
     */
    public static void setLanguageParent(String zLangParent)
    {
        sLanguageParent = zLangParent;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit()
                .putString("languageParent", Settings.sLanguageParent);
        editor.apply();
    }

    public static void setPreferredLanguages(String zLangs)
    {
        sPreferredLanguages = zLangs;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.preferred_languages_key), sPreferredLanguages);
        editor.apply();
    }
    public static String getPreferredLanguages()
    {
        sPreferredLanguages = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.preferred_languages_key), "English (En), German (De), Spanish (Es)");
        return sPreferredLanguages;
    }
    public static String sPreferredLanguages;

    public static void setNonDefaultLang(String zLangs)
    {
        sNonDefaultLang = zLangs;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.non_default_lang_key), sNonDefaultLang);
        editor.apply();
        // Drops the cached list so the next getAllLanguages call includes the new languages.
        mAllLanguages = null;
    }
    public static String getNonDefaultLang()
    {
        sNonDefaultLang = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.non_default_lang_key), "");
        return sNonDefaultLang;
    }
    public static String sNonDefaultLang;

    /**
     * Built lazily and cached until setNonDefaultLang resets it. The resource array is cloned so
     * the cache is its own copy. Extra languages are split on ", " exactly: "Latin, Greek" gives
     * two entries, while "Latin,Greek" stays one.
     */
    public static String[] getAllLanguages(Context context) {
        if (mAllLanguages == null) {
            String[] languages = context.getResources().getStringArray(R.array.languages).clone();
            // This fallback reads through mContext, not the context argument, so mContext must
            // already be set.
            if (sNonDefaultLang == null) getNonDefaultLang();
            mAllLanguages = !sNonDefaultLang.isEmpty()
                    ? Tools.insertAlphabetic(languages, sNonDefaultLang.split(", "))
                    : languages;
        }
        return mAllLanguages;
    }


    public static void setCountryVariants(String[] countryVariants) {
        sCountryVariants = countryVariants;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.country_variants_key), Tools.concatStrings(sCountryVariants, ";"));
        editor.apply();
    }
    public static String[] getCountryVariants() {
        // The -1 limit keeps trailing empty entries. An empty stored value yields one empty
        // element, and "a;;" yields three elements. The setter joins with the same ";".
        sCountryVariants = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.country_variants_key), "").split(";", -1);
        return sCountryVariants;
    }
    public static String[] sCountryVariants = null;

    /**
     * The in-memory set is refreshed from the new value before the value is persisted.
     */
    public static void setNonReadable (String zNonReadable) {
        sNonReadable = zNonReadable;
        fillNonReadableSet();
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.non_readable_key), sNonReadable);
        editor.apply();
    }
    public static String getNonReadable() {
        sNonReadable = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.non_readable_key), "");
        return sNonReadable;
    }
    public static String sNonReadable;

    public static void setManVoice(String zManVoice) {
        sManVoice = zManVoice;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.man_voice_key), sManVoice);
        editor.apply();
    }
    public static String getManVoice() {
        sManVoice = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.man_voice_key), "");
        return sManVoice;
    }
    public static String sManVoice;

    public static void setEmphasisStyle(String zEmphasisStyle) {
        sEmphasisStyle = zEmphasisStyle;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.emphasis_style_key), sEmphasisStyle);
        editor.apply();
    }
    public static String getEmphasisStyle() {
        sEmphasisStyle = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.emphasis_style_key), "");
        return sEmphasisStyle;
    }
    public static String sEmphasisStyle;

    public static void setCustomMathJax(String zMathJaxRegex) {
        sCustomMathJax = zMathJaxRegex;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.custom_mathjax_key), sCustomMathJax);
        editor.apply();
    }
    public static String getCustomMathJax() {
        sCustomMathJax = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.custom_mathjax_key), "");
        return sCustomMathJax;
    }
    public static String sCustomMathJax;

    public static void setReadingReplacements(String zReplacements) {
        sReadingReplacements = zReplacements;
        // Resets Tools.sRRPatterns whenever the replacement text changes, keeping it in step with
        // sReadingReplacements.
        Tools.sRRPatterns = null;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.reading_replacements_key), sReadingReplacements);
        editor.apply();
    }
    /**
     * The text holds one rule per line, written as left>>right. The last default rule is a regular
     * expression whose group is used as $1.
     */
    public static String getReadingReplacements() {
        sReadingReplacements = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.reading_replacements_key),
                "sth>>something\nsb>>somebody\nqc>>quelque chose\nqn>>quelqu'un\netw>>etwas\njmd>>jemand" +
                        "\nalgn>>alguien\n{m}>>masculine\n{f}>>feminine\n{n}>>neutral" +
                        "\n\\{(\\+ |kein |no )?[pP]l\\.?\\}>>>> $1plural ");
        return sReadingReplacements;
    }
    public static String sReadingReplacements;

    public static void setTokenDelimiter(String zTokenDelimiter) {
        sTokenDelimiter = zTokenDelimiter;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.token_delimiter_key), sTokenDelimiter);
        editor.apply();
    }
    /**
     * Delimiters are joined by "/" in the default. Trailing spaces are stripped on each read, so
     * "; " comes back as ";".
     */
    public static String getTokenDelimiter() {
        sTokenDelimiter = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.token_delimiter_key), ",/;/\n");
        while (  sTokenDelimiter.endsWith(" ")) {
            sTokenDelimiter = sTokenDelimiter.substring(0, sTokenDelimiter.length()-1);
        }
        return sTokenDelimiter;
    }
    public static String getTokenDelimiterFullText() {
        getTokenDelimiter();
        String sTDEntries[] = mContext.getResources().getStringArray(R.array.token_delimiter_entries);
        String sTDValues[] = mContext.getResources().getStringArray(R.array.token_delimiter_values);
        String result = sTokenDelimiter;
        for (int i = 0; i < sTDValues.length; i++) {
            // An empty value stands for a single space. String.replace("", x) would insert x
            // between every character.
            if (sTDValues[i].isEmpty()) sTDValues[i] = " ";
            result = result.replace(sTDValues[i], sTDEntries[i]);
        }
        // Each stored value is first swapped for its display entry. Then the "/" separators are
        // padded and the " (Default)" marker is dropped.
        return result
                .replace("/", " / ")
                .replace(" (Default)", "");
    }
    public static String sTokenDelimiter;

    public static void setTokensToIgnore(String zTokensToIgnore) {
        sTokensToIgnore = zTokensToIgnore;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.tokens_to_ignore_key), sTokensToIgnore);
        editor.apply();
    }
    public static String getTokensToIgnore() {
        sTokensToIgnore = _PrefPage.getPrefs(mContext).getString(mContext.getString(R.string.tokens_to_ignore_key), "\n...\n\u2026\n-a\nno\n*\n1.\na.\nA.\ni.\nI.");
        return sTokensToIgnore;
    }
    /**
     * Same text as the default in getTokensToIgnore; change both together.
     */
    public static String sTokensToIgnore = "\n...\n\u2026\n-a\nno\n*\n1.\na.\nA.\ni.\nI.";

    public static boolean getFriendsCaseSensitive() {
        sFriendsCaseSensitive = _PrefPage.getPrefs(mContext).getBoolean(mContext.getString(R.string.friends_case_sensitive_key), true);
        return sFriendsCaseSensitive;
    }
    public static void setFriendsCaseSensitive(boolean zCaseSensitive) {
        sFriendsCaseSensitive = zCaseSensitive;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putBoolean(mContext.getString(R.string.friends_case_sensitive_key), sFriendsCaseSensitive);
        editor.apply();
    }
    public static boolean sFriendsCaseSensitive;

    public static void setLinkTypes(String zLinkTypes) {
        sLinkTypes = zLinkTypes;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString(mContext.getString(R.string.link_types_key), sLinkTypes);
        editor.apply();
    }
    /**
     * Reads the key that setLinkTypes writes. Its default must match the initializer of
     * sLinkTypes.
     */
    public static String getBondTypes() {
        sLinkTypes = _PrefPage.getPrefs(mContext)
                .getString(mContext.getString(R.string.link_types_key),
                        "c: (c)rossref\n" +
                                "i: (i)nterference\n" +
                                "o: (o)pposite\n" +
                                "s: (s)imilar\n" +
                                "v: (v)erb form identical\n" +
                                "w: (w)ord family\n" +
                                "#: hide bonded card\n" +
                                "\u2022: multiple choice\n" +
                                "\u2225: split cards");
        return sLinkTypes;
    }
     public static String sLinkTypes = "c: (c)rossref\n" +
            "i: (i)nterference\n" +
            "o: (o)pposite\n" +
            "s: (s)imilar\n" +
            "v: (v)erb form identical\n" +
            "w: (w)ord family\n" +
            "#: hide bonded card\n" +
            "\u2022: multiple choice\n" +
            "\u2225: split cards";


    public static void setDateVersionReminder(int zDateVersion) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("dateVersionReminder", zDateVersion);
        editor.apply();
    }
    /**
     * No static mirror exists; every call reads the preferences.
     */
    public static int  getDateVersionReminder() {
        return _PrefPage.getPrefs(mContext).getInt("dateVersionReminder", 0);
    }

    public static String getImageSearchSites() {
        sImageSearchSites = _PrefPage.getPrefs(mContext).getString("webSearchSites", "");
        return sImageSearchSites;
    }
    public static void setImageSearchSites(String zSites) {
        sImageSearchSites = zSites;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("webSearchSites", sImageSearchSites);
        editor.apply();
    }
    public static String sImageSearchSites = "";

    public static String getImageSearchConfig() {
        sImageSearchConfig = _PrefPage.getPrefs(mContext).getString("webSearchConfig", "");
        return sImageSearchConfig;
    }
    public static void setWebSearchConfig(String zConfig) {
        sImageSearchConfig = zConfig;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("webSearchConfig", sImageSearchConfig);
        editor.apply();
    }
    public static String sImageSearchConfig = "";

    public static String getQuizletConfig() {
        sQuizletConfig = _PrefPage.getPrefs(mContext).getString("quizletConfig", "");
        return sQuizletConfig;
    }
    public static void setQuizletConfig(String zConfig) {
        sQuizletConfig = zConfig;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("quizletConfig", sQuizletConfig);
        editor.apply();
    }
    public static String sQuizletConfig = "";

    public static String getQuizletAuthor() {
        sQuizletAuthor = _PrefPage.getPrefs(mContext).getString("quizletUser", "");
        return sQuizletAuthor;
    }
    public static void setQuizletAuthor(String zAuthor) {
        sQuizletAuthor = zAuthor;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("quizletUser", sQuizletAuthor);
        editor.apply();
    }
    public static String sQuizletAuthor = "";

    /**
     * Starts as -1, meaning all 64 bits set, until a setter assigns it.
     */
    public static long sGeneralFlags = -1;
    /**
     * Each bit is stored with its own apply(), so an array of n bits queues n writes.
     */
    public static void setGeneralFlags(int[] zFlagArray) {
        for (Integer zFlagBit:zFlagArray) {
            setGeneralFlag(zFlagBit);
        }
    }
    public static void clearGeneralFlags(int[] zFlagArray) {
        for (Integer zFlagBit:zFlagArray) {
            clearGeneralFlag(zFlagBit);
        }
    }
    /**
     * A negative bit clears every flag. Bits 0 to 63 address the long; Java uses only the low 6
     * bits of a long shift count.
     */
    public static void clearGeneralFlag(int zBit) {
        if (zBit >= 0) {
            sGeneralFlags &= ~(1L << zBit);
        } else {
            sGeneralFlags = 0; // Reset everything
        }
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putLong("generalFlagsLong", sGeneralFlags);
        editor.apply();
    }

    public static void setAllGeneralFlags(long flags) {
        sGeneralFlags = flags;
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putLong("generalFlagsLong", sGeneralFlags);
        editor.apply();
    }
    public static void setGeneralFlag(int zBit) {
        sGeneralFlags |=  (1L << zBit);
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putLong("generalFlagsLong", sGeneralFlags);
        editor.apply();
    }



    /**
     * List values are stored as strings and parsed here, so a non-numeric value throws. The cast
     * needs a ContextWrapper, such as an Activity or Application.
     */
    public static int getMoText(Context zContext)
    {
        String moTextString = _PrefPage.getPrefs( (ContextWrapper) zContext).getString(zContext.getString(R.string.mo_text_key), "1");
        sMoText = Integer.parseInt(moTextString);
        return sMoText;
    }
    public static int getMoTextCM(Context zContext)
    {
        String moTextString = _PrefPage.getPrefs( (ContextWrapper) zContext).getString(zContext.getString(R.string.mo_text_cm_key), "4");
        sMoTextCM = Integer.parseInt(moTextString);
        return sMoTextCM;
    }
    public static int sMoText;
    public static int sMoTextCM = 4;
    public static int getMoProgress(Context zContext)
    {
        String moProgressString = _PrefPage.getPrefs( (ContextWrapper) zContext).getString(zContext.getString(R.string.mo_progress_key), "0");
        sMoProgress = Integer.parseInt(moProgressString);
        return sMoProgress;
    }
    public static int sMoProgress;
    
    public static String sUserEmail = "";
    public static String getUserEmail() {
        return _PrefPage.getPrefs(mContext).getString("acra.user.email", "");
    }
    public static void setUserEmail(String zEmail) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("acra.user.email", zEmail);
        editor.apply();
        sUserEmail = zEmail;
    }
    public static int sEmailValidation = 0;
    public static void setEmailValidation(int zValidation) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("emailValidation2", zValidation);
        editor.apply();
        sEmailValidation = zValidation;
    }

    public static String sAuthor;
    public static void setAuthor(String zAuthor) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("author", zAuthor);
        editor.apply();
        sAuthor = zAuthor;
    }

    public static String[] sLibSubscriptions;
    public static void setLibSubscriptions(String[] zSubscriptions) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        // Joined with ","; a subscription containing a comma would not split back into the same
        // array.
        editor.putString("libSubscriptions", Tools.concatStrings(zSubscriptions, ","));
        editor.apply();
        sLibSubscriptions = zSubscriptions;
    }

    /**
     * @param zContext Context for the preferences; falls back to mContext when null
     * @return Stored user ID, generated and saved on first use
     */
    public static String getUserId(ContextWrapper zContext){
        // A random suffix is always built, but it is used only when no ID exists yet.
        // Math.random() prints as e.g. "0.1234567891"; the "000000000" padding keeps short prints
        // long enough to cut. For example "0.5" becomes "0.5000000000", which yields "500.000".
        // Digits 2-4 and 5-7 give an ID shaped like "123.456".
        if (zContext == null) zContext = mContext;
        SharedPreferences prefs;
        String rnd = (Math.random() + "000000000");
        String generatedString = rnd.substring(2,5)+"."+rnd.substring(5,8);
        if (sUserId.isEmpty()) {
            if (zContext != null) {
                prefs = _PrefPage.getPrefs(zContext);
                sUserId = prefs.getString("userId", "");
                if (sUserId.isEmpty()) {
                    sUserId = generatedString;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("userId", sUserId);
                    editor.apply();
                }
            } else { // Before Context is set
                // Without any context the ID lives only in memory and is not saved. Since sUserId
                // is then non-empty, later calls with a context never read or write the stored
                // "userId".
                sUserId = generatedString;
            }
        }
        return sUserId;
    }
    public static String sUserId = "";

    /**
     * getUserEmail does not assign sUserEmail, so the e-mail is used here only once setUserEmail,
     * or a direct field write, has filled it.
     */
    public static String getUserIdEx(ContextWrapper zContext) {
        return sUserEmail.isEmpty() ? getUserId(zContext) : sUserEmail;
    }


    public static String getLatestShareTargetPath() {
        String path = _PrefPage.getPrefs(mContext).getString("latestShareTargetPath", "");
        return path;
    }
    public static void setLatestShareTargetPath(String zPath) {
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putString("latestShareTargetPath", zPath);
        editor.apply();
    }

    /**
     * Returns the count before this call and stores it plus one, so the first call returns 0.
     */
    public static int getDebugCounter() {
        int debugCounter = _PrefPage.getPrefs(mContext).getInt("debugCounter", 0);
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("debugCounter", debugCounter+1);
        editor.apply();
        return debugCounter;
    }

    /**
     * The mask is an int, so positions 0 to 31 are distinct. Java uses only the low 5 bits of an
     * int shift count.
     */
    static boolean getHelpUpdateFlags(int zPosition) {
        // Tests bit zPosition of the help update flags
        return (sHelpUpdateFlags & (1 << zPosition)) != 0;
    }
    public static int sHelpUpdateFlags = 0;

    public static void setHelpUpdateFlags(int zPosition, boolean zSet){
        if (zSet) {
            sHelpUpdateFlags |= (1 << zPosition);
        } else {
            sHelpUpdateFlags &= ~ (1 << zPosition);
        }
        SharedPreferences.Editor editor = _PrefPage.getPrefs(mContext).edit();
        editor.putInt("helpUpdateFlags", sHelpUpdateFlags);
        // Every save also removes the key helpUpdateFlags3.
        editor.remove("helpUpdateFlags3");
        editor.apply();
    }
}
