package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class Alerts
        implements
            DialogInterface.OnDismissListener,
            View.OnClickListener,
            View.OnTouchListener,
            CompoundButton.OnCheckedChangeListener,
            DialogInterface.OnCancelListener,
            AbsListView.OnScrollListener,
            View.OnLongClickListener {

    public static String sSimplifiedHelpText = "";

    /**
     * Trimming first means a trailing space or newline cannot hide a closing list tag from the
     * endsWith checks below.
     */
    private static CharSequence toHtmlLine(final Context context, String textIn, boolean copiedPhraseBook) {

        textIn = textIn.trim();

        if (!textIn.endsWith("</li>")  &&  ! textIn.endsWith("</ul>")) {
            textIn += "<br>";
        } // For spacing between lines when using html (as opposed to only line breaks).

        // For spacing between lists and lines.
        if (textIn.endsWith("</li>")  ||  textIn.endsWith("</ul>")) {
            // A list end gets a short spacer instead of a full break, so the gap after a list
            // stays small.
            textIn += "<div style=\"line-height:30%;\"><br></div>";
        }

        CharSequence textOut = Tools.fromHtml(textIn, Html.FROM_HTML_MODE_COMPACT);

        textOut = Tools.enrichText(context, textOut, copiedPhraseBook);

        return textOut;
    }

    /**
     * Turns spanned help text into plain text (simplify) or HTML-like tags. The result is also
     * stored in sSimplifiedHelpText, which keeps only the latest call's output.
     */
    static String getSimplifiedHelpText(String groupName
            , final Spannable help, final boolean simplify, final boolean makwaTaba) {

        String helpString = help.toString();
        Spannable spannable = help;

        // The group name is the text before "++", and the help text starts after "**". If "++" is
        // missing, substring(0, -1) throws. If "**" is missing, indexOf gives -1, so only the
        // first character is deleted.
        if (groupName.isEmpty()  &&  makwaTaba) {

            groupName = helpString.substring(0, helpString.indexOf("++"));

            final int startInclusive = helpString.indexOf("**") + 2;
            final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(help).delete(0, startInclusive);

            helpString = spannableStringBuilder.toString();
            spannable = spannableStringBuilder;
        }

        final StringBuilder sb = new StringBuilder(helpString);

        final BulletSpan[] bulletSpans = spannable.getSpans(0, spannable.length(), BulletSpan.class);
        final RelativeSizeSpan[] relSpans = spannable.getSpans(0, spannable.length(), RelativeSizeSpan.class);
        final StyleSpan[] boldSpans =
                spannable.getSpans(0, spannable.length(), StyleSpan.class);
        final UnderlineSpan[] underlineSpans
                = spannable.getSpans(0, spannable.length(), UnderlineSpan.class);
        final StrikethroughSpan[] strikethroughSpans =
                spannable.getSpans(0, spannable.length(), StrikethroughSpan.class);

        // Positions in descending order, so inserting tags does not shift the positions still to come.
        final Map<Integer, String> map =
                new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return o2.compareTo(o1);
            }
        });

        if (simplify) {
            for (int i = bulletSpans.length - 1; i >= 0 ; i--) {
                final int startInclusive = spannable.getSpanStart(bulletSpans[i]);
                map.put(startInclusive, "\u2022 ");
            }
        } else {
            for (int i = bulletSpans.length - 1; i >= 0 ; i--) {
                int startIn = spannable.getSpanStart(bulletSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, "<li>");
                }
                // The end is clamped to the text length. If the item ends with a newline, the
                // closing tag moves before it so the newline stays outside the item.
                startIn = Math.min(spannable.getSpanEnd(bulletSpans[i]), spannable.length());
                if (sb.charAt(startIn - 1) == '\n') {
                    --startIn;
                }
                r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, "</li>");
                } else {
                    map.put(startIn, r + "</li>");
                }
            }
            for (int i = relSpans.length - 1; i >= 0 ; i--) {
                // Only shrinking spans (factor below 1) become small text; enlarging ones are
                // dropped.
                if (relSpans[i].getSizeChange() < 1) {
                    int startIn = spannable.getSpanStart(relSpans[i]);
                    String r = map.get(startIn);
                    boolean isInList = false;
                    if (r == null) {
                        map.put(startIn, "<small>");
                    } else {
                        // A bare "<li>" at the same spot gets "<small>" in front of it. Any other
                        // existing tag gets "<small>" after it and counts as being in a list.
                        if (r.equals("<li>")) {
                            map.put(startIn, "<small>" + r);
                        } else {
                            map.put(startIn, r + "<small>");
                        }
                        isInList = true;
                    }
                    final int endIn = spannable.getSpanEnd(relSpans[i]);
                    // If a list item opens strictly inside this span, "</small>" goes after the
                    // tags already at the end, so it closes outside the item.
                    for (final Integer key : map.keySet()) {
                        isInList |=
                                key > startIn  &&  key < endIn  &&  map.get(key).equals("<li>");
                    }
                    r = map.get(endIn);
                    if (r == null) {
                        map.put(endIn, "</small>");
                    } else {
                        if (isInList) {
                            map.put(endIn, r + "</small>");
                        } else {
                            map.put(endIn, "</small>" + r);
                        }
                    }
                }
            }
            // At a shared start, a later span opens inside the existing tags. At a shared end, it
            // closes before them, which keeps the tags nested.
            for (int i = underlineSpans.length - 1; i >= 0 ; i--) {
                final int startIn = spannable.getSpanStart(underlineSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, "<u>");
                } else {
                    map.put(startIn, r + "<u>");
                }
                final int endIn = spannable.getSpanEnd(underlineSpans[i]);
                r = map.get(endIn);
                if (r == null) {
                    map.put(endIn, "</u>");
                } else {
                    map.put(endIn, "</u>" + r);
                }
            }
            String s = "<strike>";
            String e = "</strike>";
            for (int i = strikethroughSpans.length - 1; i >= 0 ; i--) {
                final int startIn = spannable.getSpanStart(strikethroughSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, s);
                } else {
                    map.put(startIn, r + s);
                }
                final int endIn = spannable.getSpanEnd(strikethroughSpans[i]);
                r = map.get(endIn);
                if (r == null) {
                    map.put(endIn, e);
                } else {
                    map.put(endIn, e + r);
                }
            }
            for (int i = boldSpans.length - 1; i >= 0 ; i--) {
                if (boldSpans[i].getStyle() == Typeface.BOLD) {
                    s = "<b>";
                    e = "</b>";
                } else if (boldSpans[i].getStyle() == Typeface.ITALIC) {
                    s = "<i>";
                    e = "</i>";
                }
                final int startIn = spannable.getSpanStart(boldSpans[i]);
                String r = map.get(startIn);
                if (r == null) {
                    map.put(startIn, s);
                } else {
                    map.put(startIn, r + s);
                }
                final int endIn = spannable.getSpanEnd(boldSpans[i]);
                r = map.get(endIn);
                if (r == null) {
                    map.put(endIn, e);
                } else {
                    map.put(endIn, e + r);
                }
            }
        }
        // Because the map is descending, each insert happens behind the positions still to come,
        // so their offsets stay valid.
        for (final Map.Entry<Integer, String> entry : map.entrySet()) {
            sb.insert(entry.getKey(), entry.getValue());
        }
        sSimplifiedHelpText = sb.toString();
        if (simplify) {
            // Without DOTALL or MULTILINE, the "Next:" part is removed only when it runs to the
            // end of the text on one line.
            sSimplifiedHelpText = sSimplifiedHelpText.
                    replaceAll("(\\[sm\\]|\\*0\\.\\d+?\\*|\\n\\nNext:.+$)", "");

            sSimplifiedHelpText = Constants.IMAGE_TAG_PATTERN
                    .matcher(sSimplifiedHelpText).replaceAll("[image]");

            sSimplifiedHelpText = sSimplifiedHelpText.replaceAll("\\[\\[[^]]+\\]\\]", "");
        } else {
            // These swaps repair tag order where small text and list items share a boundary.
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<small></small>", "");
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<small></li>", "</li><small>");
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<small>[sm]</li>", "</li><small>[sm]");
            sSimplifiedHelpText = sSimplifiedHelpText.replace("<li></small>", "</small><li>");
        }

        sSimplifiedHelpText = sSimplifiedHelpText.replace("Tap to collapse all x", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Tap to expand all x", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Bi_lingual", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Report\u00a0bug", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("*MTT", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("\u00a0\u00a0\u00a0\u00a0", "");
        sSimplifiedHelpText = sSimplifiedHelpText.replace("Translate_this", "");
        // Each match covers at most 10 newlines. A run of 12 becomes "\n\n" plus the 2 left over,
        // so 4 newlines remain.
        sSimplifiedHelpText = sSimplifiedHelpText.replaceAll("\n{3,10}", "\n\n");
        sSimplifiedHelpText = sSimplifiedHelpText.trim();
        while (sSimplifiedHelpText.endsWith("\n")) {
            sSimplifiedHelpText = sSimplifiedHelpText.substring(0, sSimplifiedHelpText.length() - 1);
            sSimplifiedHelpText = sSimplifiedHelpText.trim();
        }
        while (sSimplifiedHelpText.startsWith("\n")) {
            sSimplifiedHelpText = sSimplifiedHelpText.substring(1);
            sSimplifiedHelpText = sSimplifiedHelpText.trim();
        }

        // The separator line is added only to simplified text. The group name is added only when
        // makwaTaba is set.
        return sSimplifiedHelpText = (makwaTaba ? groupName + "\n" : "")
                + (simplify ? "----------------------------\n\n" : "")
                + sSimplifiedHelpText;
    }

    /**
     * Three-way merge. If remote is unchanged, local wins. If only remote changed, remote wins. If
     * both made the same change, local is returned.
     */
    private static String diffMatchPatch(final String old, String local, final String remote) {

        String mergedStr = local;
        final DiffMatchPatch diffical = new DiffMatchPatch();
        if ( ! remote.equals(old)) {
            if (old.equals(local)) {
                mergedStr = remote;
            } else if ( ! remote.equals(local)) {

                // Apply the local changes (old -> local) onto remote.
                final LinkedList<DiffMatchPatch.Diff> diffs = diffical.diff_main(old, local);
                diffical.diff_cleanupSemantic(diffs);
                final LinkedList<DiffMatchPatch.Patch> patches = diffical.patch_make(old, diffs);
                // res[0] is the patched text and res[1] holds one success flag per patch. Patches
                // that fail are left out of res[0].
                final Object[] res = diffical.patch_apply(patches, remote);

                for (final boolean b : (boolean[]) res[1]) {
                    if ( ! b) {
                        break;
                    }
                }

                final LinkedList<DiffMatchPatch.Diff> patchedStrLined =
                        diffical.diff_main(remote, (String) res[0]);

                // Mark what the local changes altered in remote.
                diffical.diff_cleanupSemantic(patchedStrLined);
                // The result is remote with the local edits marked by brackets, not plain merged
                // text.
                mergedStr = diffical.diff_textWithBracketMarking(patchedStrLined);
            }
        }

        return mergedStr;
    }

    private static String makeResource(final String languageCode,
                                       final String key,
                                       final String text,
                                       final String text1) {

        // String.replace is literal, so "a\nb" becomes a\\nb in the resource line.
        return "<string name=\"" + languageCode + "_" + key + "_" + text + "\">"
                + text1.replace("\n", "\\\\n") + "</string>\n";
    }

}
