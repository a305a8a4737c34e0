/*
 * Shows one file from a FileCat directory in a list: its name in bold with icons, a readable size,
 * and an optional preview text. genPreview uses the parent's path to count stacks, cards and files
 * in .mtbx, .mtab and .memx archives through FileIo, or to read only the pixel size of an image,
 * and stores the text in mPreviewText. The save string is always empty and parsing a saved string
 * always reports false.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.SpannableStringBuilder;

import java.io.File;

public class FileItem extends ListItem {
    private final static String TAG = "FileItem";
    final int VERSION = 1;

    public FileItem (ListCat pParent) {
        super (pParent);
    }

    public FileItem (ListCat pParent, String pName) {
        super (pParent);
        name = pName;
    }

    @Override
    public CharSequence getPreview() {
        return "";
    }

    @Override
    public CharSequence genListText(Context context) {
        String s = "<big><b>"+name+"</b></big>";
        return Tools.addIconsCurly(context, new SpannableStringBuilder( Html.fromHtml(s)),0);
    }

    @Override
    public CharSequence genListExtra(Context context) {
        // The parent must be a FileCat; its path plus this item's name locates the file on disk.
        File file = new File(((FileCat)parent).path, name);
        if (file.exists()) {
            long size = file.length();
            // The thresholds pick the unit, for example 5000 gives "5000 B", 23456 gives
            // round(229.06)/10 = "22.9 KB", 234567 gives 234567/1024 = "229 KB", and 2345678 gives
            // 234/100.00 = "2.34 MB".
            if (size < 10000) return size + " B";
            else if (size < 100000) return Math.round(size / 102.4) / 10.0 + " KB";
            else if (size < 1000000) return Math.round(size / 1024) + " KB";
            else return Math.round(size / 10000) / 100.00 + " MB";
        } else {
            // A file that no longer exists gets a placeholder instead of a size.
            return "? kB";
        }
    }

    @Override
    public boolean hasPreview () {
        // A preview is offered only for the three archive extensions and for image file names.
        return name.endsWith(".mtbx") || name.endsWith(".mtab") || name.endsWith(".memx") || Tools.isImageFileName(name);
    }

    @Override
    public boolean hasImagePreview() {
        return Tools.isImageFileName(name);
    }

    @Override
    public void genPreview(Context context) {
        String s = "";
        if (name.endsWith(".mtbx") || name.endsWith(".mtab") || name.endsWith(".memx")) {
            int[] cnt = FileIo.getMemTabnNodesAndCards(((FileCat) parent).path+"/"+name, 0);
            StringBuilder sb = new StringBuilder();
            // Entries 4 to 7 are checked only when the array has at least eight entries; if any is
            // above 29, 29, 54 or 17, the newer-version message is shown instead of counts.
            if (cnt.length < 8 || cnt[4] <= 29 && cnt[5] <= 29 && cnt[6] <= 54 && cnt[7] <= 17) {
                // Uses the static tree text kept in FileIo when it is not empty.
                if (FileIo.sImportFileTree.length() > 0) sb.append (FileIo.sImportFileTree);
                else sb.append ("No preview available");
                sb.append ("\n\nFile contains:");
                // Index 0 is printed as stacks, 1 as cards and 3 as files, and only counts above
                // zero are listed.
                if (cnt[0] > 0) sb.append("\n- Stacks: " + cnt[0]);
                if (cnt[1] > 0) sb.append("\n- Cards:  " + cnt[1]);
                if (cnt[3] > 0) sb.append("\n- Files:  " + cnt[3]);
                s = sb.toString();
            } else {
                s = "The file you are trying to import has been written with a newer version of Memorion.\n\nPlease upgrade the program.";
            }
        } else if (Tools.isImageFileName(name)) {
            BitmapFactory.Options dims = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
            // allocates no pixels.
            dims.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bmpFileName, dims);
            s = "Size: " + dims. outWidth + " x " +  dims.outHeight + " pixels" + Character.toString('\u00b2');//2 exponent as char
        }
        mPreviewText = s;
    }

    @Override
    public String generateSaveString() {
        return "";
    }

    @Override
    public boolean analyseSavedString(String fileItemString) {
        return false;
    }

    @Override
    public boolean usePreviewTask () {
        return true;
    }

}
