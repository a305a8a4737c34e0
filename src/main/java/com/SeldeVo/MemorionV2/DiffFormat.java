package com.SeldeVo.MemorionV2;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

import java.util.List;

/**
 * Shows the diffs of DiffMatchPatch the ways the pages need them: as coloured text for views, as
 * coloured HTML for mails and Html.fromHtml, and as plain text with the changes in brackets.
 */
public class DiffFormat {
    /**
     * In compact mode an unchanged stretch keeps this many characters next to each change.
     */
    private static final int CONTEXT_CHARS = 20;

    /**
     * Inserted text is bold in textColor on insertBg, deleted text is struck through in textColor
     * on deleteBg, unchanged text stays plain. A colour of 0 leaves that colour out. compact cuts
     * long unchanged stretches down to their ends next to the changes, joined by "…".
     */
    static SpannableStringBuilder prettySpannable(List<DiffMatchPatch.Diff> diffs, int textColor,
                                                  int insertBg, int deleteBg, boolean compact) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int last = diffs.size() - 1;
        for (int i = 0; i <= last; i++) {
            DiffMatchPatch.Diff diff = diffs.get(i);
            String text = diff.text;
            int start = ssb.length();
            switch (diff.operation) {
                case EQUAL:
                    // Only stretches between or beside changes are cut; an unchanged text stays
                    // whole.
                    if (compact && last > 0) {
                        boolean first = i == 0, end = i == last;
                        int keep = (first || end ? 1 : 2) * CONTEXT_CHARS;
                        if (text.length() > keep + 1) {
                            if (first)
                                text = "\u2026" + text.substring(text.length() - CONTEXT_CHARS);
                            else if (end)
                                text = text.substring(0, CONTEXT_CHARS) + "\u2026";
                            else
                                text = text.substring(0, CONTEXT_CHARS) + " \u2026 "
                                        + text.substring(text.length() - CONTEXT_CHARS);
                        }
                    }
                    ssb.append(text);
                    break;
                case INSERT:
                    ssb.append(text);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setColors(ssb, start, textColor, insertBg);
                    break;
                case DELETE:
                    ssb.append(text);
                    ssb.setSpan(new StrikethroughSpan(), start, ssb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setColors(ssb, start, textColor, deleteBg);
                    break;
            }
        }
        return ssb;
    }

    private static void setColors(SpannableStringBuilder ssb, int start, int textColor, int bgColor) {
        if (textColor != 0)
            ssb.setSpan(new ForegroundColorSpan(textColor), start, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bgColor != 0)
            ssb.setSpan(new BackgroundColorSpan(bgColor), start, ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * HTML of the diff with font colours, which Html.fromHtml and mail readers both show:
     * inserted text green and bold, deleted text red and struck through, line breaks as br.
     */
    static String prettyHtmlColored(List<DiffMatchPatch.Diff> diffs) {
        StringBuilder html = new StringBuilder();
        for (DiffMatchPatch.Diff diff : diffs) {
            String text = TextUtils.htmlEncode(diff.text).replace("\n", "<br>");
            switch (diff.operation) {
                case INSERT:
                    html.append("<font color=\"#008000\"><b>").append(text).append("</b></font>");
                    break;
                case DELETE:
                    html.append("<font color=\"#C00000\"><strike>").append(text).append("</strike></font>");
                    break;
                case EQUAL:
                    html.append(text);
                    break;
            }
        }
        return html.toString();
    }

    /**
     * The text after the change with every change marked: inserted text as [text], deleted text
     * as [-text].
     */
    static String textWithBracketMarking(List<DiffMatchPatch.Diff> diffs) {
        StringBuilder sb = new StringBuilder();
        for (DiffMatchPatch.Diff diff : diffs) {
            switch (diff.operation) {
                case INSERT:
                    sb.append('[').append(diff.text).append(']');
                    break;
                case DELETE:
                    sb.append("[-").append(diff.text).append(']');
                    break;
                case EQUAL:
                    sb.append(diff.text);
                    break;
            }
        }
        return sb.toString();
    }
}
