package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * sDm starts with all fields zero, so the integer divisions by sDm.widthPixels throw until the
 * metrics are filled; mIcons starts null and must be filled before flags are converted.
 */
public class Tools implements DialogInterface.OnDismissListener {
    public static DisplayMetrics sDm = new DisplayMetrics();
    private static HashMap<String, Integer[]> mIcons = null;

    public static String moveRoundToEnd(String answer) {
        int iRs = answer.indexOf("(");
        if (iRs == 0) {
            iRs++;
            int iLs = answer.indexOf(")", iRs);
            if (iLs >= 0) {
                iLs++;
                answer = answer.substring(iLs).trim() + " " + answer.substring(0, iLs);
            }
        }
        return answer;
    }

    /**
     * Each "{code}" is replaced from the last "}" backwards, so edits made in sb only shift text
     * after positions still to be handled, and offsets taken from the unchanged text stay valid in
     * sb.
     */
    public static String convertLangCodeToHtmlFlag(Context context, String text, CardNode node, int cardStyle) {
        int i_off2, iLs;
        int i_off1 = 1;   // Could be changed in next lines
        int textScaling;
        int imgScaling18;
        String fullFilename;
        int iRs = text.lastIndexOf("}");
        if (iRs >= 0) {
            StringBuilder sb = new StringBuilder(text);
            do {
                iLs = text.lastIndexOf("{", iRs);
                if (iLs >= 0) {
                    String langCode = text.substring(iLs + 1, iRs);
                    // The code is lowercased and hyphens are dropped, e.g. "EN-us" becomes "enus",
                    // to match the flag file names.
                    langCode = langCode.toLowerCase(Locale.US).replace("-", "");
                    // The limit -1 keeps empty trailing parts, so "en>" still gives two entries.
                    String[] langCodes = langCode.split("[>|]", -1);
                    // The '|' separator gives offset 0 and '>' gives 1 when the pair image is
                    // drawn.
                    i_off2 = langCode.contains("|") ? 0 : 1;

                    // Flag icon:
                    if (langCodes.length == 1) {
                        // mIcons is dereferenced here without a null check; an asset flag is
                        // chosen only for codes listed in it, then an SD icon, then the generic
                        // one.
                        if (mIcons.get(langCode) != null) {  // Icon contained in asset folder?
                            fullFilename = "/android_asset/Flags/flag_" + langCode + ".png";
                        } else {  // SD flag icon?
                            fullFilename = Settings.mSdPath + "/Icons/" + langCode + ".png";
                            if (!new File(fullFilename).exists()) {  // Other icon?
                                fullFilename = "/android_asset/Flags/flag_ot.png";
                            }
                        }
                        // The integer steps truncate from left to right; with densityDpi 420,
                        // theme scaling 100, cardStyle 100 and widthPixels 1080 this gives 3888,
                        // then 38, then 5.
                        i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 7;
                        textScaling = node.getThemeScaling() * 35 * cardStyle / sDm.widthPixels / 100;
                        if (findInStrings("bm,am,em".split(","), langCode) >= 0) {
                            // Integer math, e.g. a width of 40 becomes 30.
                            textScaling = textScaling * 3/4;
                        }
                        imgScaling18 = textScaling;
                        fullFilename = "<img class=\"header_img\" src=\"file://" + fullFilename
                                + "\" width=\"" + imgScaling18 + "\" alt=\"Image not found\">";
                        sb.delete(iLs, iRs + 1);
                        sb.insert(iLs, fullFilename);
                        // Combined dual-flag icon:
                    } else {
                        // With three codes only the last two are used for the pair.
                        if (langCodes.length == 3) {
                            langCodes = removeFirstString(langCodes);
                        }

                        // The pair image is cached under the joined codes, e.g. "en_de.png", and
                        // is drawn only when that file is missing.
                        String flagFile = Settings.mSdPath + "/Cache/" + concatStrings(langCodes, "_") + ".png";

                        Activity act = getActivity(context);
                        boolean IsWritePermitted = hasPermissionWriteExternal(act);
                        // Save combined flag image to cache, if necessary:
                        if (IsWritePermitted) {
                            IsWritePermitted = FileIo.getSdState(act, false);
                            if (IsWritePermitted && !new File(flagFile).exists()) {
                                Bitmap flagBmp = makeTwoFlagBmp(context, langCodes, i_off2, 1);
                                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                                flagBmp.compress(Bitmap.CompressFormat.PNG, 100, bytestream);
                                // Write data to file and save to SD card:
                                File fos = new File(flagFile);
                                try {
                                    fos.createNewFile();
                                    FileOutputStream stream = new FileOutputStream(fos);
                                    stream.write(bytestream.toByteArray());
                                } catch (IOException e) {
                                    // On a failed write the two separate asset flags are used
                                    // instead of the cached pair.
                                    IsWritePermitted = false;
                                }
                            }
                        }

                        // Display flag pair
                        if (IsWritePermitted) {
                            i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 7;
                            textScaling = node.getThemeScaling() * 50 * cardStyle / sDm.widthPixels / 100;
                            imgScaling18 = textScaling;
                            fullFilename = flagFile;
                            fullFilename = "<img class=\"header_img\" src=\"file://" + fullFilename
                                    + "\" width=\"" + imgScaling18 + "\" alt=\"Image not found\">";
                            sb.delete(iLs, iRs + 1);
                            sb.insert(iLs, fullFilename);
                            // Use two separate flag shadow symbols
                        } else {
                            sb.delete(iLs, iRs + 1);
                            fullFilename = "<img class=\"header_img\" src=\"file:///android_asset/Flags/flag_" + langCodes[1].toLowerCase(Locale.US).replace("-", "");
                            i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 8;
                            textScaling = node.getThemeScaling() * 35 * cardStyle / sDm.widthPixels / 100;
                            fullFilename = fullFilename + ".png" + "\" width=\"" + textScaling + "\">";
                            sb.insert(iLs, fullFilename);
                            // All three parts are inserted at iLs in reverse, so the result reads
                            // first flag, " » ", second flag.
                            sb.insert(iLs, " \u00bb ");
                            fullFilename = "<img class=\"header_img\" src=\"file:///android_asset/Flags/flag_" + langCodes[0].toLowerCase(Locale.US).replace("-", "");
                            i_off1 = (sDm.densityDpi * node.getThemeScaling() * cardStyle / sDm.widthPixels / 100) / 8;
                            textScaling = node.getThemeScaling() * 35 * cardStyle / sDm.widthPixels / 100;
                            imgScaling18 = textScaling;
                            fullFilename = fullFilename + ".png" + "\" width=\"" + imgScaling18 + "\" alt=\"Image not found\">";
                            sb.insert(iLs, fullFilename);
                        }
                    }
                }
                // Searching from iRs - 1 in the original text moves to the previous closing brace;
                // a "}" with no "{" before it is left as it is.
                iRs = text.lastIndexOf("}", iRs - 1);
            } while (iRs >= 0);

            text = sb.toString();
        }
        return text;
    }


    /**
     * The thresholds use integer division; with nNodes 25 they are 2, 8 and 16. With fewer than 10
     * nodes nNodes / 10 is 0, so level 1 is never reached.
     */
    public static void addStackIcon(Context context, ImageView iconView, CardNode pNode, int nNodes, int cNodes, int nStars) {
        int nIcon;
        if (cNodes == 0) {
            nIcon = 0;
        } else if (cNodes < nNodes / 10) {
            nIcon = 1;  // less than 10%
        } else if (cNodes < nNodes / 3) {
            nIcon = 2;  // less than 33%
        } else if (cNodes < nNodes * 2 / 3) {
            nIcon = 3;  // less than 66%
        } else if (cNodes < nNodes) {
            nIcon = 4;  // less than 100%
        } else {
            nIcon = 5;
        }

        // The collection icon is used only when stack icons are in mode 0 and the node has
        // children.
        boolean isCollectionStack = _ItemListPage.sStackIcons == 0 && pNode.getnNodes() != 0;
        iconView.setImageBitmap(getNodeBitmap(context,
                nIcon, isCollectionStack ? 1 : 0, nStars, Settings.sShowAwards ? pNode.getnStars() : 0));
    }

    public static void addCardIcon(Context context, ImageView imgLtme, boolean isUpdate, boolean selected,
                                   boolean isPlayCard, int state, int nReviews, int repeatMode) {
        int nIcon;
        // Review counts fall into levels 0, 1 to 20, 21 to 99, 100 to 999, and 1000 or more.
        if (nReviews < 1) {
            nIcon = 0;
        } else if (nReviews < 21) {
            nIcon = 1;
        } else if (nReviews < 100) {
            nIcon = 2;
        } else if (nReviews < 1000) {
            nIcon = 3;
        } else {
            nIcon = 4;
        }

        // Card state is kept in the lowest 3 bits, the due time (in seconds) from bit 14 on
        int cardState = state & 7;
        // The unsigned shift keeps bit 31 as part of the due time; getTime() is multiplied by
        // 86400 so both sides are in seconds.
        boolean nIconDate = (state >>> 14) > (int) (CardDatabase.getTime() * 86400.0);
        int nIconState = 0;
        // Later assignments override earlier ones: update beats delayed, delayed beats selected,
        // selected beats plain state.
        if (cardState != 0) {
            nIconState = 1;
        }
        if (selected) {
            nIconState = 4;
        }
        if (Settings.sDelayedRepeatMode != 0 && nIconDate
                && (cardState == 2 || cardState == 3 || cardState == 4 || cardState == 6 || cardState == 7)) {
            nIconState = 2;
        }
        if (isUpdate) {  // special icon
            nIconState = 3;
        }

        if (repeatMode == 0 && state != 0 && !selected) {
            if (nIconState == 1) {
                nIconState = 3;
            }
            if (nReviews < 1) {
                nIcon = 1;
            }
        }

        Drawable dr;
        // Play cards ignore the state: icon set 6 when selected, 5 otherwise.
        if (selected && isPlayCard) {
            dr = getCardDrawable(context, nIcon, 6);
        } else if (isPlayCard) {
            dr = getCardDrawable(context, nIcon, 5);
        } else {
            dr = getCardDrawable(context, nIcon, nIconState);
        }
        imgLtme.setImageDrawable(dr);
    }

    /**
     * The strings are joined with ":_;" so they are colored in one pass; split drops trailing
     * empty entries, and an entry holding ":_;" comes back as several.
     */
    static String[] replaceRGBTags(String[] strings, int nightMode) {
        String str = replaceRGBTags(concatStrings(strings, ":_;"), nightMode, true);
        strings = str.split(":_;");
        return strings;
    }

    public static String replaceRGBTags(String s, int nightMode, boolean NativeHTML) {
        String[] rgb = null;
        // rgb is set only for nightMode 0 to 3; any other value makes the first color tag throw.
        switch (nightMode) {
            case 0:
                rgb = Constants.CG_COLORS_DAY.clone();
                rgb = appendStrings(rgb, "d0a000");
                break;
            case 1:
                rgb = Constants.CG_COLORS_NIGHT.clone();
                rgb = appendStrings(rgb, "f0d020");
                break;
            case 2:
                rgb = Constants.CG_COLORS_PLAY_BRIGHT.clone();
                rgb = appendStrings(rgb, "f0d020");
                break;
            case 3:
                rgb = Constants.CG_COLORS_PLAY.clone();
                rgb = appendStrings(rgb, "f0d020");
                break;
        }

        StringBuffer sb = new StringBuffer();
        Matcher matcher = Constants.PATTERN_COLOR_TAGS.matcher(s);
        while (matcher.find()) {
            int color;
            String tag = matcher.group(1);
            String content = matcher.group(2);

            // red and irr map to color 1, green and old to 2, yellow to 3, and blue, ortho and any
            // other tag to 0.
            if (tag.equals("red") || tag.equals("irr")) {
                color = 1;
            } else if (tag.equals("green") || tag.equals("old"))
                color = 2;
            else if (tag.equals("blue") || tag.equals("ortho"))
                color = 0;
            else if (tag.equals("yellow"))
                color = 3;
            else
                color = 0;

            if (NativeHTML) {
                String font = "<span style=\"color:#" + rgb[color] + "\"><b>";
                String tags = "</b></span>";
                // quoteReplacement keeps '$' and '\' in the tag content literal instead of reading
                // them as group references.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(font + content + tags));
            } else {
                String font = "<fc:#" + rgb[color] + "><b>";
                String tags = "</b></fc>";
                matcher.appendReplacement(sb, Matcher.quoteReplacement(font + content + tags));
            }
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    // Add image format to HTML string ALSO for new Android text widget method:
    public static void addPreviewImages(Editable htmlTextE, TextView tView, CardNode node, int tFlagResize,
                                        int margin, int maxPictureWidth, int maxPictureHeight, boolean addFlatCoat) {
        String fullFilename = "", name = "";
        String htmlText = htmlTextE.toString();
        if (htmlText.contains(".") && node != null) {

            try {
                // The matcher is shared and reset to this text, so it must not be used elsewhere
                // while this loop runs.
                Constants.IMAGE_MATCHER.reset(htmlText);
                while (Constants.IMAGE_MATCHER.find()) {
                    name = Constants.IMAGE_MATCHER.group(1) + "." + Constants.IMAGE_MATCHER.group(2);
                    // Absolute path as reference:
                    boolean isImage;  // True for local or off-line images
                    if (name.startsWith("file:///")) {
                        fullFilename = name.substring(8);
                        isImage = true;
                        // Web URL:
                    } else if (name.startsWith("http")) {  // Allows also for https
                        // Web images are read from the cache under a hash of the lowercased URL; a
                        // missing one is drawn as one pixel, not as the missing-image icon.
                        String hashedName = FileIo.getHashFromString(name.toLowerCase()) + "." + Constants.IMAGE_MATCHER.group(2);
                        fullFilename = Settings.mSdPath + "/Cache/" + hashedName;
                        isImage = false;
                        // Relative path as reference:
                    } else {
                        if (name.startsWith("/")) {
                            fullFilename = Settings.mSdPath + "/" + name;
                        } else {
                            fullFilename = node.getDataFolderFull() + "/" + name;
                        }
                        isImage = true;
                    }

                    // Resize mode 2 only if the text consists of the image alone:
                    if (tFlagResize == 2 && !htmlText.equals(name)) tFlagResize = 1;
                    // Decode escaped spaces:
                    fullFilename = fullFilename.replace("%20", " ");

                    // Check if external filename exists at SD card:
                    if (!new File(fullFilename).exists()) {
                        // A file that is not there gets no span, and its reference stays as text.
                        continue;
                    }
                    // Load image with size downscaling for resource saving, also avoiding Out-of-memory errors:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fullFilename, options);
                    options.inJustDecodeBounds = false;
                    //   Find suitable scaling factor:
                    float imgFactor = sDm.density * 1.5f;
                    float fontScaling = Math.max(tView.getTextSize(), 8) * sDm.density * 1.5f;  // Added 50%
                    // Ratio of image height to 1.5 times the scaled font size; with text size 40,
                    // density 2.625 and height 630 it is 4. Mode 1 then divides by sqrt(3.94 * 4 /
                    // 9), giving 3.
                    float gifScaling = options.outHeight / fontScaling;
                    if (tFlagResize == 1) {
                        gifScaling /= Math.sqrt(Math.max(imgFactor * gifScaling / 9, 1));
                    } else if (tFlagResize == 2) {  // Match the card picture size, preserving the picture ratio
                        if (maxPictureWidth <= 0) {
                            gifScaling = (options.outHeight / (maxPictureHeight * sDm.density));
                        } else {
                            gifScaling = (float) Math.max((float) options.outHeight / (maxPictureHeight * sDm.density), (float) options.outWidth / (maxPictureWidth * sDm.density));
                        }
                        // Dividing by 0.9 makes the image about 10% smaller than the box, so it
                        // keeps a margin.
                        gifScaling /= 0.9f;                    // 10% margin
                    } // => else no resize
                    // A sample size below 1 would be invalid, so it is kept at least 1.
                    options.inSampleSize = Math.max(Math.round(gifScaling), 1);
                    // Create image brick:
                    Bitmap resBitmap;
                    if (tFlagResize == 2) {
                        // Mode 2 decodes at full size and scales by the exact factor; inSampleSize
                        // is not used here.
                        Bitmap b = BitmapFactory.decodeFile(fullFilename);
                        if (b == null) {
                            b = BitmapFactory.decodeResource(tView.getResources(), isImage ? R.drawable.ic_image_missing : R.drawable.ic_one_pixel);
                        }
                        resBitmap = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() / gifScaling), Math.round(b.getHeight() / gifScaling), false);
                    } else {
                        resBitmap = BitmapFactory.decodeFile(fullFilename, options);
                        if (resBitmap == null) {
                            resBitmap = BitmapFactory.decodeResource(tView.getResources(), isImage ? R.drawable.ic_image_missing : R.drawable.ic_one_pixel, options);
                        }
                    }

                    // Dim image brick:
                    if (!addFlatCoat) {
                        resBitmap = dimBitmap(resBitmap);
                    }
                    // Insert image brick:
                    int start = htmlText.indexOf(name), end = start + Constants.IMAGE_MATCHER.group(0).length();
                    // Widens the span over a size suffix of a space, 'w' or 'r', and one or two
                    // digits before '%', e.g. " w75%"; a suffix with three digits, such as "
                    // w100%", stays outside the span.
                    if ((htmlText.length() >= end + 4) && htmlText.charAt(end) == ' ' && (htmlText.charAt(end + 1) == 'w' || htmlText.charAt(end + 1) == 'r') && Character.isDigit(htmlText.charAt(end + 2))) {
                        int endPctCharIdx = htmlText.indexOf('%', end + 3);
                        if (endPctCharIdx > 0 && endPctCharIdx < end + 5) {
                            end = endPctCharIdx + 1;
                        }
                    }
                    htmlTextE.setSpan(new ImageSpan(resBitmap), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Adding advanced pronoun text elements after word components:
                final Matcher PATTERN_PP_REPLACE = Constants.PATTERN_PP_REPLACE.matcher(htmlText);
                while (PATTERN_PP_REPLACE.find()) {
                    String ppArm = PATTERN_PP_REPLACE.group();
                    // A match not found in PP_ELEMS gives a negative index, and the Throwable
                    // handler below catches the resulting exception.
                    int ppIr = findInStrings(Constants.PP_ELEMS, ppArm);
                    Context mCtx = tView.getContext();
                    InputStream istr = mCtx.getAssets().open("Pronouns/" + Constants.PP_IRS[ppIr] + "_Bar.png");
                    Bitmap resBitmap = BitmapFactory.decodeStream(istr);
                    resBitmap = Bitmap.createScaledBitmap(resBitmap, 3 * resBitmap.getWidth() / 2, 3 * resBitmap.getHeight() / 2, false);
                    if (!addFlatCoat) {
                        resBitmap = dimBitmap(resBitmap);
                    }
                    ImageSpan is = new ImageSpan(mCtx, resBitmap);
                    htmlTextE.setSpan(is, PATTERN_PP_REPLACE.start(), PATTERN_PP_REPLACE.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } catch (Throwable t) {
                logProg("name: " + name);
                logProg("fullName: " + fullFilename);
                handleException(t);
            }
        } // End-if
    }

    public static void addListFormats(EditText tV) {
        Editable htmlTextE = tV.getEditableText();
        String s = htmlTextE.toString();
        Matcher PATTERN = Card.ANY_LIST_LINE_BEGIN.matcher(s);
        while (PATTERN.find()) {
            // Existing spans are checked first so repeated calls do not stack sizes or margins.
            if (htmlTextE.getSpans(PATTERN.start(), PATTERN.end(), AbsoluteSizeSpan.class).length == 0) {
                // Enlarge list marker
                htmlTextE.setSpan(new AbsoluteSizeSpan(Math.round(tV.getTextSize() * 1.5f)), PATTERN.end() - 1, PATTERN.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (htmlTextE.getSpans(PATTERN.start(), PATTERN.end(), LeadingMarginSpan.class).length == 0) {
                // A two-character marker gets the narrower indent, 0.8 text sizes instead of 1.2.
                float multiplier = PATTERN.end() - PATTERN.start() == 2 ? 0.8f : 1.2f;
                // Indent Span
                htmlTextE.setSpan(new LeadingMarginSpan.Standard(0, Math.round(tV.getTextSize() * multiplier)), PATTERN.start(), PATTERN.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }


    public static void addPreviewAnnotations(Editable htmlTextE, TextView tView, CardNode node, int minPictureHeight, int maxPictureHeight, boolean addFlatCoat,
                                             boolean inTextMode, boolean plainText, boolean nighttimeEdit,
                                             int viewType, ClickableSpan tabSpan) {
        String htmlText = htmlTextE.toString();
        // Both '#' and '/' are needed for any annotation block, so other texts skip the regex.
        if (!htmlText.contains("#") || !htmlText.contains("/") || node == null) {
            return;  // Text construct not fit for fast annotation check
        }

        try {
            final java.util.regex.Matcher PATTERN = (plainText ? Constants.ANY_ANNOTATION_BLOCK : Constants.ANY_ADV_TEXT_BLOCK).matcher(htmlText);
            while (PATTERN.find()) {
                // Get device screen size:
                int deviceScreenWidth = sDm.widthPixels;
                int deviceScreenHeight = sDm.heightPixels;

                // Draw annotation image:
                Bitmap resBitmap;
                if (PATTERN.group(2).equals("MindMap")) {
                    AnnotateImage annIm = new AnnotateImage(tView.getContext(), PATTERN.group(3), node.getDataFolderFull(), sDm.density, 2, !inTextMode, viewType);
                    annIm.nightMode = nighttimeEdit;
                    resBitmap = annIm.draw(deviceScreenWidth, deviceScreenHeight, 2, plainText ? 1 : inTextMode ? 3 : 6, "");
                    // Flow chart diagram:
                } else if (PATTERN.group(2).equals("FlowChart")) {
                    FlowChartItem fcd = new FlowChartItem(tView.getContext(), 1f);
                    resBitmap = fcd.draw(PATTERN.group(3), 50);
                    // Image annotation or occlusion:
                } else {
                    // Initialize annotation image renderer and load an image file or a blank image.
                    int editorMode = PATTERN.group(2).contains("Annotation") ? 0 : PATTERN.group(2).contains("Occlusion") ? 1 : 2;
                    AnnotateImage annotateImage = new AnnotateImage(tView.getContext(), PATTERN.group(3), node.getDataFolderFull(), sDm.density, editorMode, !inTextMode, viewType);
                    annotateImage.nightMode = nighttimeEdit;

                    if (annotateImage.mFilenameSet) {
                        resBitmap = annotateImage.draw(deviceScreenWidth, deviceScreenHeight, 2, plainText ? 1 : inTextMode ? 3 : 6, "");
                    } else {
                        resBitmap = null;
                    }
                }
                // A block with an empty body or no drawable image gets no span.
                if (resBitmap == null || PATTERN.group(3).trim().isEmpty()) {
                    continue;
                }

                int textLength = htmlText.length();
                // Block fills the whole text: fit the image to the view
                if (plainText && PATTERN.start() == 0 && PATTERN.end() == textLength && tView.getWidth() > 0) {
                    int newWidth, newHeight;
                    // The side that limits the fit is taken at 90%; a 400x400 image in a 1000x500
                    // view becomes 450x450.
                    if ((float) tView.getWidth() / tView.getHeight() > (float) resBitmap.getWidth() / resBitmap.getHeight()) {
                        newHeight = tView.getHeight() * 90 / 100;
                        newWidth = (resBitmap.getWidth() * tView.getHeight() * 90 / 100) / resBitmap.getHeight();
                    } else {
                        newWidth = tView.getWidth() * 90 / 100;
                        newHeight = (resBitmap.getHeight() * tView.getWidth() * 90 / 100) / resBitmap.getWidth();
                    }
                    resBitmap = Bitmap.createScaledBitmap(resBitmap, newWidth, newHeight, true);
                }

                // Annotation with optional side caption?             // Start to add bitmap element into output image text
                int start = plainText ? PATTERN.start() : PATTERN.start(3), end = plainText ? PATTERN.end() : PATTERN.end(3);
                if (inTextMode) {
                    // In text mode the image covers the text up to the first newline, and the
                    // caption after it is hidden behind a one-pixel image.
                    int iRs = htmlText.indexOf('\n', start);
                    if (iRs > 0 && iRs < end) {
                        htmlTextE.setSpan(new ImageSpan(tView.getContext(), resBitmap), start, iRs, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        htmlTextE.setSpan(new ImageSpan(tView.getContext(), R.drawable.ic_one_pixel), iRs, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        htmlTextE.setSpan(new ImageSpan(tView.getContext(), resBitmap), start, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else {
                    // Separate annotation image from side caption - by replacing newline with tab character:
                    int aLength = end - start;
                    if (aLength > 0) {
                        char[] wSemiSpacer = new char[aLength];
                        Arrays.fill(wSemiSpacer, ' ');
                        String caption = htmlText.substring(start, end);
                        // A tab replaces each newline one for one, so the text keeps its length
                        // and the match offsets from htmlText still fit htmlTextE for later
                        // blocks.
                        caption = caption.replace('\n', '\t');
                        htmlTextE.replace(start, end, caption);
                    }

                    // Dim image copy:
                    if (!addFlatCoat) {
                        resBitmap = dimBitmap(resBitmap);
                    }
                    // Finally add image to output text:
                    htmlTextE.setSpan(new ImageSpan(tView.getContext(), resBitmap), start, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

                // Also add clickable span:
                if (inTextMode) if (tabSpan != null) {
                    tView.setTag(R.id.text_blocks_button, PATTERN.group(2));
                    htmlTextE.setSpan(tabSpan, start, PATTERN.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    tView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } // End-while annotation block matches
        } catch (Throwable t) {
            logProg("name: ");
            logProg("fullName: ");
            handleException(t);
        }
    }



    /**
     * The intrinsic width and height must be positive, or the bitmap cannot be created.
     */
    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        Log.e("Tools", "getBitmap: 1");
        return bitmap;
    }

    public static Bitmap getBitmap(Context context, String fullFilename) {
        Log.e("Tools", "getBitmap: 2");
        Drawable drawable = Drawable.createFromPath(fullFilename);
        // Only vector drawables are accepted; any other type, or a file that cannot be read,
        // throws.
        if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    public static void displayAudioFiles(Editable htmlTextE, TextView tView, CardNode node, boolean cleanup) {
        String htmlText = htmlTextE.toString();
        if (!htmlText.contains(".") || node == null) {
            return;  // Text construct not fit for fast annotation check
        }
        try {
            Constants.AUDIO_WITH_WS_MATCHER.reset(htmlText);
            ArrayList<Integer[]> positions = new ArrayList<>();
            while (Constants.AUDIO_WITH_WS_MATCHER.find()) {
                String match = Constants.AUDIO_WITH_WS_MATCHER.group();
                // Full text match:
                if (match.equals(htmlText)) {
                    htmlTextE.setSpan(new ImageSpan(tView.getContext(), R.drawable.ic_action_speak_3), 0, htmlTextE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                } else {
                    int iRs = htmlText.indexOf(match);
                    Integer[] aRs = {iRs, iRs + match.length()};
                    positions.add(aRs);
                }
            }
            // Deleting from the last range backwards keeps the earlier offsets valid.
            for (int i = positions.size() - 1; i >= 0; --i) {
                htmlTextE.delete(positions.get(i)[0], positions.get(i)[1]);
            }
        } catch (Throwable t) {
            handleException(t);
        }
    }


}
