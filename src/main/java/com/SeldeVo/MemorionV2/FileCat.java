package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

/**
 * A list category that also carries a file path. All persistence methods here are empty and store
 * or read nothing.
 */
public class FileCat extends ListCat {
    final int VERSION = 1;
    public String path;

    public FileCat(ListCat theCat, String theName, String thePath) {
        super(theCat, theName);
        path = thePath;
    }

    /* *********************************************************************************
     *
     * Virtual functions
     *
     * *********************************************************************************/

    @Override
    public String generateSaveString() {
        // Nothing is written for this category.
        return "";
    }

    @Override
    public CharSequence genListText(Context ctx) {
        // A leading space separates the name from the icons. The 1.5x size span covers both the
        // space and the name.
        SpannableStringBuilder output = new SpannableStringBuilder(" ").append(name);
        output.setSpan(new RelativeSizeSpan(1.5f), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return Tools.addIconsCurly(ctx, output, 0);
    }

    // output for a given category/list optional additional informations
    @Override
    public CharSequence genListExtra(Context context) {
        return "";
    }

    // analyse the given string after loading from file, extracting all informations
    @Override
    public boolean analyseSavedString(String entry) {
        // Always reports failure, without looking at the entry.
        return false;
    }

    // this returns the position of the file read behind the class!
    @Override
    public int extractFromStrings(String[] entries, int offset) {
        // Always returns 0 and ignores both the entries and the offset.
        return 0;
    }
}
