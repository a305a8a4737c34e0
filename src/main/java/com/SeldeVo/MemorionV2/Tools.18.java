package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.EditText;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Static helpers that convert between tag text and spans, collect peer levels for a card, and hold
 * the view id sets used for gestures.
 */
public class Tools implements DialogInterface.OnDismissListener
{
    /**
     * Same entries as Constants.EDIT_STYLES, but the opening tags of styles 9 to 16 stop before
     * their parameter, so one prefix matches any value. Built once by setEditStyleCore().
     */
    public static String[] EDIT_STYLES_CORE;

    private static HashSet<Integer> sExtraGestureViews;
    private static HashSet<Integer> sExtraGestureViewsDouble;
    private static HashSet<Integer> sExtraGestureViewsRight;
    private static HashSet<Integer> sExtraGestureViewsIgnoreFirst;
    private static HashSet<Integer> sExtraGestureViewsTransparent;


// =============================================================================
// === Basics:
//


    static int sSelectionShift;


// =============================================================================
// === Extern Dialogs:
//


    static String getIdxLevel (CardDatabase db, Card card, HashMap<Integer, Integer> idxLevelMap) {

        // Collects the card's peers into idxLevelMap and returns their indexes as a list with a
        // leading comma, such as ",7,12". The map is cleared first, so on an exception it holds
        // only the peers read so far.
        String helper = "";
        try {
            String[] fields = card.fields;
            int idx;
            int card1Idx;
            int level = 4;
            int cardLevel = 5;
            // Each peer packs a card index and a kind: the low two bits are the kind and the rest
            // is the index. For example, 29 gives kind 1 and card 7.
            int[] peers = card.searchPeers (fields, false, false);
            idxLevelMap.clear();
            Card card1 = new Card ("");
            for (int i: peers) {
                idx = i & 3;
                card1Idx = i / 4;
                card1.readCard (db, card1Idx);
                // The kinds 0, 1, 2 and 3 become levels 0, 1, 3 and 4. Level 2 is never produced.
                if (idx == 0) level = 0;
                if (idx == 1) level = 1;
                if (idx == 2) level = 3;
                if (idx == 3) level = 4;
                cardLevel = Math.min (cardLevel, level);
                idxLevelMap.put (card1.cardIdx, level);
                helper = helper + "," + card1Idx;
            }
            // The card itself gets the lowest peer level. A card without peers keeps the starting
            // value 5 and is stored as 0.
            idxLevelMap.put (card.cardIdx, cardLevel == 5 ? 0 : cardLevel);
        } catch (Exception e) {
            handleException (e);
        }

        return helper;

    }


    static void startFamilarCardsPage (Activity activity, CardDatabase db, CardNode chCurrentNode,
            int restoreIdx, String idxList, HashMap<Integer, Integer> idxLevelMap, int requestCode)
    {

        Intent intent = new Intent (activity, _ItemListPage.class);

        // Puts the highlighted card first and drops the leading comma that getIdxLevel leaves.
        // With restoreIdx 5 and ",7,12" this gives "5,7,12" and the filter "_id IN (5,7,12)".
        if (idxList.startsWith (",")) idxList = idxList.substring (1);
        idxList = restoreIdx + (idxList.isEmpty() ? "" : "," + idxList);

        StringBuilder strBuilder = new StringBuilder();
        CardNode familyRange = null;
        if (chCurrentNode != null) {
            familyRange = chCurrentNode.getFamilyRangeNode();
        }

        // Without a family range node the page is not opened and only a toast is shown.
        if (familyRange == null) {
            Alerts.shortToast (activity, R.string.toast_stack_undefined_function_doesnt_work);
            return;
        } else {
            familyRange.getAllSubNodePaths (strBuilder);
        }

        // Drops the first character, the separator in front of the first path. Null when there are
        // no sub node paths.
        String allSubNodePathsStr = (strBuilder.length() > 0 ? strBuilder.substring (1).toString() : null);
        String nodePath = familyRange.getFullNameElements();
        String mFilterVal = "_id IN (" + idxList + ")";

        intent.putExtra ("showLastMode", -3);
        intent.putExtra ("nodePath", nodePath);
        intent.putExtra ("filterText", mFilterVal);
        intent.putExtra ("inText", idxList);
        intent.putExtra ("restoreIdx", db.getRestoreIdx());
        intent.putExtra ("searchText", "");
        intent.putExtra ("highlightedCardIdx", restoreIdx);
        intent.putExtra ("allSubNodePaths", allSubNodePathsStr);
        intent.putExtra ("title", "Card ↔ Family Range");

        // The level map is handed to the next page through a static field, so it must be set
        // before the activity starts.
        CardTopNode.sIdxLevelMap = idxLevelMap;

        activity.startActivityForResult (intent, requestCode);

    }


// =============================================================================
// === Basics:
//


    public static int getNextIncident (String theStr, String theCharacters, int searchStart)
    {

        // Returns the earliest position of any of the characters at or after searchStart, or
        // theStr.length() when none occurs. An empty character list also gives the length. For
        // "a,b;c" with ",;" from 0 the result is 1.
        int incident, lowestIncident = theStr.length();

        for (int i = 0; i < theCharacters.length(); i++) {
            incident = theStr.indexOf (theCharacters.charAt (i), searchStart);
            if (incident > -1) {
                lowestIncident = Math.min (lowestIncident, incident);
            }
        }

        return lowestIncident;
    }

    public static int getPrevIncident (String theStr, String theCharacters, int searchStart)
    {

        // Returns the latest position of any of the characters at or before searchStart, or -1
        // when none occurs.
        int incident, highestIncident = -1;

        for (int i = 0; i < theCharacters.length(); i++) {
            incident = theStr.lastIndexOf (theCharacters.charAt (i), searchStart);
            if (incident > -1) {
                highestIncident = Math.max (highestIncident, incident);
            }
        }

        return highestIncident;
    }

    public static String convertBackIfNeeded (EditText editText)
    {

        Editable editable = editText.getText();
        if (Settings.sPreviewFormat) {
            Context context = editText.getContext();
            // The conversion inserts tags into a copy, so the editor's text and spans stay
            // unchanged.
            String str = convertSpansBackIntoHtml (context, new SpannableStringBuilder (editable), editText.getSelectionStart());
            return str;
        }
        else {
            return editable.toString();
        }

    }

    public static String convertBackIfNeeded (Context context, Editable editable, int selectionStart)
    {

        if (Settings.sPreviewFormat) {
            String str = convertSpansBackIntoHtml (context, new SpannableStringBuilder (editable), selectionStart);
            return str;
        }
        else {
            return editable.toString();
        }

    }

    /**
     * Rewrites each recognised span as its opening and closing tag from Constants.EDIT_STYLES
     * ("open°°close") and removes the span. Every tag inserted before the cursor is added to
     * sSelectionShift. Neither conversion resets that field, so callers must reset it before
     * converting and read it afterwards.
     */
    public static String convertSpansBackIntoHtml (Context context, SpannableStringBuilder sb, int selectionStart)
    {

        int start = 0, end = 0, spanColor = 0, i = 0;
        float spanColorFloat = 0F;
        CharacterStyle[] span = sb.getSpans (0, sb.length(), CharacterStyle.class);
        // Spans are fetched again after every change, because the inserts move all later
        // positions. A span that was handled or cleared is removed, so the same index then points
        // to the next span. Only a span that is kept advances i.
        while (span.length > 0 + i) {
            int s = -1;
            boolean clear = false;
            // Spans with flag bit 0x100 set are skipped and keep their style.
            if ((sb.getSpanFlags (span[0 + i]) & 0x100) == 0) {
                if (span[0 + i] instanceof StyleSpan) {
                    int styleConstant = ((StyleSpan)span[0 + i]).getStyle();
                    if (styleConstant == Typeface.BOLD) {
                        s = 0;
                    }
                    else if (styleConstant == Typeface.ITALIC) {
                        s = 1;
                    }
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof RelativeSizeSpan) {
                    spanColorFloat = ((RelativeSizeSpan)span[0 + i]).getSizeChange();
                    if (spanColorFloat == 1.25F) {
                        s = 2;
                    }
                    else if (spanColorFloat == 0.85F) {
                        s = 3;
                    }
                    else if (spanColorFloat > 1F) {
                        s = 13;
                    }
                    else if (!(spanColorFloat < 1F) || spanColorFloat == 0.89F) {
                        clear = true;
                    }
                    else {
                        s = 14;
                    }
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof SuperscriptSpan) {
                    s = 4;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof SubscriptSpan) {
                    s = 5;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof UnderlineSpan) {
                    s = 6;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof StrikethroughSpan) {
                    s = 7;
                    start = sb.getSpanStart (span[0 + i]);
                    end = sb.getSpanEnd (span[0 + i]);
                }
                else if (span[0 + i] instanceof BackgroundColorSpan) {
                    spanColor = ((BackgroundColorSpan)span[0 + i]).getBackgroundColor();
                    // This one background color is left as a span with no tag. -512 becomes style
                    // 8 and any other color becomes style 16 with its value.
                    if (spanColor != -1056968704) {
                        s = spanColor == -512 ? 8 : 16;
                        start = sb.getSpanStart (span[0 + i]);
                        end = sb.getSpanEnd (span[0 + i]);
                    }
                    else {
                        s = -1;
                    }
                }
                else if (span[0 + i] instanceof ForegroundColorSpan) {
                    spanColor = ((ForegroundColorSpan)span[0 + i]).getForegroundColor();
                    if (spanColor != -16777214) {
                        // This foreground color is the one convertHtmlIntoSpan pairs with styles
                        // 8, 12 and 16, so it is dropped without a tag.
                        if (spanColor != -16777215) {
                            s = 15;
                        }
                        else {
                            clear = true;
                        }
                        start = sb.getSpanStart (span[0 + i]);
                        end = sb.getSpanEnd (span[0 + i]);
                    }
                    else {
                        s = -1;
                    }
                }
                if (s > -1) {
                    int stringLength = 0;
                    int stringLength2 = 0;
                    String[] str = Constants.EDIT_STYLES[s].split ("°°");
                    // String.replace is literal, so the placeholder text must appear verbatim in
                    // the style's opening tag. An opaque color is written with 6 digits and any
                    // other with 8. For example, 0xFF3366CC gives "3366cc" and 0x803366CC gives
                    // "803366cc".
                    if (s == 9 || s == 12 || s == 15 || s == 16) {
                        String hexFormat = "%08x";
                        if ((spanColor & 0xFF000000) == 0xFF000000) {
                            spanColor = spanColor & 0x00FFFFFF;
                            hexFormat = "%06x";
                        }
                        str[0] = str[0].replace ("([0-9a-fA-F]{3,8})", String.format (hexFormat, spanColor));
                    }
                    else if (s == 10 || s == 13) {
                        // The size factor is written as a percentage, so 1.3 gives ":130%". Style
                        // 14 does the same with the two-digit placeholder, so 0.7 gives ":70%".
                        str[0] = str[0].replace (":\\d{3}%", ":" + Math.round (spanColorFloat * 100F) + "%");
                    }
                    else if (s == 11 || s == 14) {
                        str[0] = str[0].replace (":\\d{2}%", ":" + Math.round (spanColorFloat * 100F) + "%");
                    }
                    // The closing tag goes in first so that start is still valid. Empty spans get
                    // no tags but are still removed.
                    if (end > start) {
                        sb.insert (end, str[1]);
                        sb.insert (start, str[0]);
                        stringLength = str[0].length();
                        stringLength2 = str[1].length();
                        // A closing tag exactly at the cursor stays after it. An opening tag at
                        // the cursor (start <= cursor) ends up before it.
                        if (end < selectionStart + sSelectionShift) sSelectionShift += stringLength2;
                        if (start < selectionStart + sSelectionShift + 1) sSelectionShift += stringLength;
                    }
                }
            }
            if (s > -1 || clear) sb.removeSpan (span[0 + i]);
            else i++;
            span = sb.getSpans (0, sb.length(), CharacterStyle.class);
        }
        // Remove hair spaces and keep the selection shift in step.
        while (true) {
            end = sb.toString().indexOf ("\u200A");
            if (end < 0) break;
            sb.replace (end, end + 1, "");
            if (end < selectionStart) sSelectionShift--;
        }

        return sb.toString();
    }

    public static void setEditStyleCore()
    {

        // Copy the styles and remove the parameter part of the opening tags.
        if (EDIT_STYLES_CORE == null) {
            // Each opening tag loses its placeholder together with the ">", "\">" or "%>" that
            // ends it.
            EDIT_STYLES_CORE = Constants.EDIT_STYLES.clone();
            EDIT_STYLES_CORE[9] = EDIT_STYLES_CORE[9].replace ("([0-9a-fA-F]{3,8})\">", "");
            EDIT_STYLES_CORE[10] = EDIT_STYLES_CORE[10].replace (":\\d{3}%>", "");
            EDIT_STYLES_CORE[11] = EDIT_STYLES_CORE[11].replace (":\\d{2}%>", "");
            EDIT_STYLES_CORE[12] = EDIT_STYLES_CORE[12].replace ("([0-9a-fA-F]{3,8})\">", "");
            EDIT_STYLES_CORE[13] = EDIT_STYLES_CORE[13].replace (":\\d{3}%>", "");
            EDIT_STYLES_CORE[14] = EDIT_STYLES_CORE[14].replace (":\\d{2}%>", "");
            EDIT_STYLES_CORE[15] = EDIT_STYLES_CORE[15].replace ("([0-9a-fA-F]{3,8})>", "");
            EDIT_STYLES_CORE[16] = EDIT_STYLES_CORE[16].replace ("([0-9a-fA-F]{3,8})>", "");
        }

    }

    public static CharSequence convertToSpansIfNeeded (Context context, String str, int selectionStart)
    {

        if (Settings.sPreviewFormat) {
            return convertHtmlIntoSpans (context, str, selectionStart);
        }
        else {
            return str;
        }

    }

    public static Spannable convertHtmlIntoSpans (Context context, String str, int selectionStart)
    {

        SpannableStringBuilder ssb = new SpannableStringBuilder (str);

        // Text marked with "[html]" is returned without any spans.
        if (str.startsWith ("[html]")) return ssb;

        int s = 0;
        int pStart = 0;
        setEditStyleCore();

        for (int i = 0; i < Constants.EDIT_STYLES.length; i++) {
            int j = 0;
            String[] theStrings = EDIT_STYLES_CORE[i].split ("°°");
            while (true) {
                // Styles are handled in index order. The text is read again after each tag pair
                // because removing tags shortens it. The returned position carries the search past
                // the content just converted. When a tag is unclosed, the returned text length
                // ends the search for that style.
                pStart = str.indexOf (theStrings[0], j);
                if (pStart < 0) break;
                s = i;
                j = convertHtmlIntoSpan (context, ssb, pStart, theStrings, s, selectionStart);
                str = ssb.toString();
            }
        }

        return ssb;
    }

    public static int convertHtmlIntoSpan (Context context, SpannableStringBuilder ssb, int pStart, String[] theStrings, int s, int selectionStart)
    {

        String str = ssb.toString();
        // Finds the first closing tag after this opening tag. next is the next opening tag of the
        // same style and is used for nesting.
        int pEnd = str.indexOf (theStrings[1], pStart);

        int next = str.indexOf (theStrings[0], pStart + 1);
        int stringLength = theStrings[0].length();
        int stringLength2 = theStrings[1].length();
        // Length of the opening tag including its parameter
        int pEndClosingTag = stringLength;
        Object[] span = null;
        boolean fontColor = (s == 9 || s == 15);
        boolean bothColorsRequired = (fontColor || s == 12 || s == 16);
        float spanColorFloat = 1F;
        int spanColor = 0;
        if (bothColorsRequired) {
            int paramStart = pStart + stringLength;
            int paramEnd = str.indexOf (s == 9 ? "\">" : ">", paramStart);
            int paramLength = paramEnd - paramStart;
            // The color must have 3 to 8 hex digits up to "\">" (style 9) or ">". paramEnd -1
            // means no end was found. If the value is rejected, the tags stay as text and the
            // search continues after the closing tag.
            if (paramLength < 3 || paramEnd <= 0 || paramLength > 8) {
                Alerts.shortToast (context, fontColor ? R.string.toast_invalid_font_color : R.string.toast_invalid_mark_color);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
            paramEnd = Math.min (paramStart + 8, paramEnd);
            try {
                // The value is parsed as a long so that 8 digits above 0x7FFFFFFF fit before the
                // cast. "ff0000" gives 0xFFFF0000 once alpha is added, while "f00" gives
                // 0xFF000F00 because short forms are not expanded.
                spanColor = (int)Long.parseLong (str.substring (paramStart, paramEnd), 16);
                if ((spanColor & 0xFF000000) == 0) {
                    spanColor |= 0xFF000000;    // add full alpha value
                }
                // Length from pStart to the end of the opening tag. For a prefix of length P with
                // 6 digits and style 9, this is P + 8.
                pEndClosingTag = paramEnd + (s == 9 ? 2 : 1) - pStart;
            } catch (NumberFormatException e) {
                Alerts.shortToast (context, fontColor ? R.string.toast_invalid_font_color : R.string.toast_invalid_mark_color);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
        }
        else if (s == 10 || s == 11 || s == 13 || s == 14) {
            // Skips the one character between the prefix and the 2 or 3 digits that end with "%>".
            // For example, 120 gives a factor of 1.2.
            int paramStart = pStart + stringLength + 1;
            int paramEnd = str.indexOf ("%>", paramStart);
            int paramLength = paramEnd - paramStart;
            if (paramLength < 2 || paramLength > 3) {
                Alerts.shortToast (context, R.string.toast_invalid_font_size);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
            try {
                int percent = Integer.parseInt (str.substring (paramStart, paramEnd));
                pEndClosingTag = paramEnd + 2 - pStart;
                spanColorFloat = percent / 100F;
            } catch (NumberFormatException e) {
                Alerts.shortToast (context, R.string.toast_invalid_font_size);
                return (pEnd >= 0 ? pEnd + stringLength2 : str.length());
            }
        }
        if (pEnd >= 0) {
            // A second opening tag of the same style before the closing tag is converted first. It
            // uses up that closing tag, so this tag's closing tag is searched again after it.
            if (next >= 0 && next < pEnd) {         // Restart nested tags
                next = convertHtmlIntoSpan (context, ssb, next, theStrings, s, selectionStart);
                str = ssb.toString();
                pEnd = str.indexOf (theStrings[1], next);
            }
            if (pEnd >= 0) {
                switch(s) {
                    case 0:
                        span = new Object[] {new StyleSpan (Typeface.BOLD)};
                        break;
                    case 1:
                        span = new Object[] {new StyleSpan (Typeface.ITALIC)};
                        break;
                    case 2:
                        span = new Object[] {new RelativeSizeSpan (1.25F)};
                        break;
                    case 3:
                        span = new Object[] {new RelativeSizeSpan (0.85F)};
                        break;
                    case 4:
                        span = new Object[] {new SuperscriptSpan(), new RelativeSizeSpan (0.89F)};
                        break;
                    case 5:
                        span = new Object[] {new SubscriptSpan(), new RelativeSizeSpan (0.89F)};
                        break;
                    case 6:
                        span = new Object[] {new UnderlineSpan()};
                        break;
                    case 7:
                        span = new Object[] {new StrikethroughSpan()};
                        break;
                    case 8:
                        span = new Object[] {new BackgroundColorSpan (-512), new ForegroundColorSpan (-16777215)};
                        break;
                    case 9:
                        span = new Object[] {new ForegroundColorSpan (spanColor)};
                        break;
                    case 10:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 11:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 12:
                        span = new Object[] {new BackgroundColorSpan (spanColor), new ForegroundColorSpan (-16777215)};
                        break;
                    case 13:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 14:
                        span = new Object[] {new RelativeSizeSpan (spanColorFloat)};
                        break;
                    case 15:
                        span = new Object[] {new ForegroundColorSpan (spanColor)};
                        break;
                    case 16:
                        span = new Object[] {new BackgroundColorSpan (spanColor), new ForegroundColorSpan (-16777215)};
                        break;
                }
                if (span != null) {
                    if (span == null) {
                        Log.v ("convertHtmlIntoSpan", "str: " + str);
                        Log.v ("convertHtmlIntoSpan", "pStart: " + pStart);
                        Log.v ("convertHtmlIntoSpan", "Span: " + s);
                    }
                    // A span is set only when there is content between the tags, but the tags are
                    // always removed.
                    if (pEnd > pStart + pEndClosingTag) {
                        for (Object spans : span) {
                            ssb.setSpan (spans, pStart + pEndClosingTag, pEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // The closing tag is removed first so that pEnd still points to it.
                    ssb.replace (pEnd, pEnd+stringLength2, "");
                    ssb.replace (pStart, pStart + pEndClosingTag, "");
                    // The cursor moves back by the length of each tag that lay before it.
                    if (selectionStart + sSelectionShift > pStart) sSelectionShift -= pEndClosingTag;
                    if (selectionStart + sSelectionShift > pEnd) sSelectionShift -= stringLength2;
                }
                return pEnd - pEndClosingTag;   // Position after the span content once both tags are removed
            }
        }
        else return str.length();
        // Reached when the nested tag used up the last closing tag. The text length ends the
        // search for this style.
        return str.length();

    }

    public static void fillExtraGestureViews (boolean searching)
    {

        // All sets are rebuilt on every call.
        sExtraGestureViews = new HashSet<Integer> (30);
        sExtraGestureViews.add (R.id.head1_label);
        sExtraGestureViews.add (R.id.field1_edit);
        sExtraGestureViews.add (R.id.head5_label);
        sExtraGestureViews.add (R.id.field5_edit);
        sExtraGestureViews.add (R.id.cardedit);
        sExtraGestureViews.add (R.id.preview_front);
        sExtraGestureViews.add (R.id.preview_back);
        sExtraGestureViews.add (R.id.card_list_status);
        sExtraGestureViews.add (R.id.text12_group);
        sExtraGestureViews.add (R.id.text34_group);
        sExtraGestureViews.add (R.id.card_list_study);
        sExtraGestureViews.add (R.id.speak_button);
        sExtraGestureViews.add (R.id.select_range_button);
        sExtraGestureViews.add (R.id.cloze_edit);
        sExtraGestureViews.add (R.id.help_text_title);

        sExtraGestureViewsDouble = new HashSet<Integer>();
        sExtraGestureViewsDouble.add (R.id.text12_group);

        sExtraGestureViewsRight = new HashSet<Integer>();
        sExtraGestureViewsRight.add (R.id.speak_button);

        sExtraGestureViewsIgnoreFirst = new HashSet<Integer>();
        // The set stays empty unless searching. Two ids are added only outside expert mode.
        if (searching) {
            sExtraGestureViewsIgnoreFirst.add (R.id.card_list_status);
            sExtraGestureViewsIgnoreFirst.add (R.id.text12_group);
            sExtraGestureViewsIgnoreFirst.add (R.id.text34_group);
            sExtraGestureViewsIgnoreFirst.add (R.id.card_list_study);
            if (Settings.notExpertMode) {
                sExtraGestureViewsIgnoreFirst.add (R.id.title_image);
                sExtraGestureViewsIgnoreFirst.add (R.id.more_menu_button);
            }
        }

        sExtraGestureViewsTransparent = new HashSet<Integer>();
        sExtraGestureViewsTransparent.add (R.id.simple_play_button);
        sExtraGestureViewsTransparent.add (R.id.simple_study_button);
        sExtraGestureViewsTransparent.add (R.id.simple_review_button);
        sExtraGestureViewsTransparent.add (R.id.simple_recall_button);
        sExtraGestureViewsTransparent.add (R.id.simple_progress_button);
        sExtraGestureViewsTransparent.add (R.id.simple_commit_button);
        sExtraGestureViewsTransparent.add (R.id.simple_update_button);
        sExtraGestureViewsTransparent.add (R.id.simple_start_tour_button);
        sExtraGestureViewsTransparent.add (R.id.title_group);
        sExtraGestureViewsTransparent.add (R.id.bottom_group);
        sExtraGestureViewsTransparent.add (R.id.search_group);
        sExtraGestureViewsTransparent.add (R.id.progress_report_view);
        sExtraGestureViewsTransparent.add (R.id.getting_started_group);
        sExtraGestureViewsTransparent.add (R.id.edit_more_group);
        sExtraGestureViewsTransparent.add (R.id.edit_more_group_text);
        sExtraGestureViewsTransparent.add (R.id.learn_more_group);
        sExtraGestureViewsTransparent.add (R.id.learn_more_group_text);
        sExtraGestureViewsTransparent.add (R.id.edit_group);
        sExtraGestureViewsTransparent.add (R.id.edit_group_text);
        sExtraGestureViewsTransparent.add (R.id.learn_group);
        sExtraGestureViewsTransparent.add (R.id.learn_group_text);

    }
}
