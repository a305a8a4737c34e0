package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.IOException;
import java.util.HashSet;

public class CardTopNode extends CardNode
{
    /**
     * Set only when the finishing pass completes and never reset here.
     */
    public boolean transactionFinished = false;
    /**
     * Holds the FlashCards _id values found by the last getLinkedText call.
     */
    public String[] mLinkCardIdxs;

    // Builds the HTML for a card's linked entries: walks the bond rows, expands the linked
    // flash cards, formats each line and records the resulting link indexes.
    public String getLinkedText(Context context, String[] Fields, long id, String linkIdx, CardNode parent, int n, String backgroundColor, boolean collapseLinks)
    {
        try
        {
            final String icFileName = Settings.mSdPath + "/Private/ic_bond_xyz.png";
            // "xyz" also appears in icFileName, so replacing it in the template points src at a
            // per-symbol icon file. The width renders as "60.0%".
            String icTemplate = "<img style=\"border-bottom:1px solid "+backgroundColor+"; vertical-align: text-bottom;\" src=\"file://"+ icFileName +"\" width=\""+ 60.0 +"%\"/>";
            String cardId = String.valueOf(id);
            String[] ids = linkIdx.split(",");
            String[] data;
            SQLiteDatabase db = mDatabase.getReadableDatabase();
            Cursor CurBond = null;
            Cursor Cur = null;
            String category;
            String tmp;
            StringBuilder out = new StringBuilder();
            StringBuilder linkCardIdxs = new StringBuilder();
            StringBuilder expandPlace;
            HashSet exists = new HashSet();
            boolean showAll;
            boolean sSDState = false;
            int nAll = 0;

            boolean isSingle = true;


            String txt = genLinkedLine(Fields, parent);
            Tools.tic();
            db.beginTransaction();
            boolean areAllLinksCollapsed = (Settings.sCollapseLinks == 0);
            boolean collapseLinksTotally = collapseLinks || (Settings.sCollapseLinks > 3);
            try
            {
                sSDState = FileIo.getSdState(Tools.getActivity(context), false);
                exists.add(txt.trim()); // Add the text of the parent card itself
                // The loop runs one step past the last id. That extra pass (i == ids.length) wraps
                // the output in the table, marks the transaction successful and breaks, so these
                // steps run only after every bond has been read.
                for(int i=0; i<=ids.length; i++)
                {
                    if(i<ids.length)
                    {
                        if(ids[i].isEmpty())
                            continue;
                        CurBond = db.query("Bond", new String[]{"Type", "BondedTo"}, "Id = " + ids[i], null, null, null, null);
                    }
                    else
                    {
                        if (out.length() > 0)
                        {
                            // With sCollapseLinks = 2, up to 4 counted links are listed without a
                            // toggle row, unless the setting is 0 or links are fully expanded.
                            showAll = (!areAllLinksCollapsed && nAll <= Settings.sCollapseLinks * 2) || collapseLinksTotally;
                            if (!showAll)
                            {
                                String toggleExpand = "\u2296";
                                // Both the ⊕ and ⊖ icon files are made, so the page has an image
                                // for either toggle state.
                                if (sSDState)
                                {
                                    toggleExpand = "\u2295";
                                    createLinkIconFileIfNeeded(toggleExpand, icFileName);
                                    toggleExpand = "\u2296";
                                    createLinkIconFileIfNeeded(toggleExpand, icFileName);
                                }
                                expandPlace = new StringBuilder();
                                toggleExpand = "\u2296";
                                if (!collapseLinksTotally)
                                    toggleExpand = "\u2295";
                                expandPlace.append(icTemplate.replace("xyz", toggleExpand));
                                expandPlace.insert(0, "<a id=\"soundButton" + String.valueOf(n) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(n) +
                                        "()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(n) + "()\">");
                                expandPlace.append("</a>");
                                expandPlace.insert(0, "<tr style=\"vertical-align: top;\">" + "<td style=\"width:1.5em\">");
                                expandPlace.append("</td>");
                                // Collapsed view: the links are dropped and only the toggle row with their count is shown
                                if (!collapseLinksTotally && (nAll > Settings.sCollapseLinks * 2 || (nAll > Settings.sCollapseLinks && !isSingle)))
                                {
                                    // The cursors were already closed by the earlier passes.
                                    // Nulling them keeps the finally block from closing them
                                    // again.
                                    out = new StringBuilder();
                                    CurBond = null;
                                    Cur = null;
                                    expandPlace.append("<td>");
                                    expandPlace.append("Expand " + nAll + " links");
                                    expandPlace.append("</td>");
                                }
                                expandPlace.append("</tr>");
                                Card.sClickableLinks.add(collapseLinksTotally ? "FlagCardLinkCollapse" : "FlagCardLinkExpand");
                                out.insert(0, expandPlace);
                            }
                            out.insert(0, "<table class=\"b f1b\" style=\"margin-left: auto; margin-right: auto; border-spacing: 0em 0.3em;\">\n");
                            out.append("</table>");
                        }
                        // Success is set only on the finishing pass. An exception skips it, and
                        // endTransaction then ends the transaction without it.
                        db.setTransactionSuccessful();
                        transactionFinished = true;
                        break;
                    }
                    while (CurBond.moveToNext())
                    {
                        category = CurBond.getString(0);
                        // Bond rows of type "#" are never shown.
                        if (category.equals("#"))
                            continue;
                        data = CurBond.getString(1).split(",");
                        for (int j = 0; j < data.length; j++)
                        {
                            // Empty entries from stray commas and references back to this card are
                            // skipped.
                            if (data[j].isEmpty() || data[j].equals(cardId))
                                continue;
                            Cur = db.query("FlashCards", new String[]{"_id", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "DayCommmited"},
                                    "UniqueId = " + data[j], null, null, null, "DayCreated");
                            while (Cur.moveToNext())
                            {
                                // The _id is recorded before the visibility and duplicate checks,
                                // so mLinkCardIdxs also lists linked cards that are then skipped
                                // and not shown.
                                tmp = Cur.getString(0);

                                linkCardIdxs.append(",");
                                linkCardIdxs.append(tmp);
                                String linkedCardIdx = tmp;
                                String[] linkedFields = {
                                        Cur.getString(1),
                                        Cur.getString(2),
                                        Cur.getString(3),
                                        Cur.getString(4),
                                        Cur.getString(5),
                                        Cur.getString(6),
                                        Cur.getString(7)
                                };
                                txt = genLinkedLine(linkedFields, parent);

                                // A setting below 1 hides every link. A setting of exactly 1 hides
                                // only cards whose DayCommmited is -1. A setting of 2 or more
                                // shows all.
                                if ((Settings.sShowLinked < 2) && (Cur.getInt(8) == -1))
                                    continue;
                                if (Settings.sShowLinked < 1)
                                    continue;
                                String txtLight = txt.trim();
                                // The parent's own line was added at the start, so a link that
                                // renders the same as the card itself is dropped, as are repeated
                                // links.
                                if (exists.contains(txtLight))
                                    continue;
                                exists.add(txtLight);
                                nAll++;
                                expandPlace = new StringBuilder();
                                if (category.equals("?"))
                                {
                                    tmp = linkedFields[3];
                                    tmp = firstCapital(tmp);
                                }
                                else
                                    tmp = category;
                                try {
                                    String txtStrip = Constants.HTML_TAG_PATTERN.matcher(txt).replaceAll("").trim();
                                    // On screens wider than 6 inches a line is long above 150
                                    // stripped chars and wide above 75. Otherwise the limits are
                                    // 100 and 50. This is integer arithmetic.
                                    int lineScaleFactor = (Tools.sScreenWidthInInch > 6.0f) ? 15 : 10;
                                    boolean isLongLine = (txtStrip.length() > lineScaleFactor * 100 / 10);
                                    boolean isWideLine = txtStrip.length() > (lineScaleFactor * 50 / 10);
                                    // No newline makes a line narrow and two or more make it
                                    // multi-line. Exactly one newline makes it neither.
                                    int nLines = Tools.countOccurrences(txtStrip, '\n');
                                    boolean isNarrowLine = (nLines == 0);
                                    boolean isMultiLine = (nLines > 1);

                                    boolean isVertical;
                                    // Only when links are fully expanded does each marker part get
                                    // its own row. This happens for long lines or lines without a
                                    // marker.
                                    if (collapseLinksTotally)
                                        isVertical = isLongLine || !txtStrip.contains("[reT}");
                                    else
                                        isVertical = false;
                                    // A wide or multi-line link counts twice toward nAll when
                                    // sCollapseLinks is at most 3, so the collapse threshold is
                                    // reached sooner.
                                    if (isWideLine || isMultiLine)
                                    {
                                        if (Settings.sCollapseLinks <= 3)
                                            nAll++;
                                    }
                                    // Once any shown link is wide or multi-line, isSingle stays
                                    // false for the rest of the call. It sets the padding and the
                                    // lower collapse threshold.
                                    isSingle &= isNarrowLine && !isWideLine;
                                    String collapseStyle;
                                    if (collapseLinksTotally)
                                        collapseStyle = "";
                                    else
                                        collapseStyle = "overflow: hidden; text-overflow: ellipsis; display: -webkit-box; -webkit-line-clamp: "+(Tools.sIsWideDisplay?1:2)+"; -webkit-box-orient: vertical;";
                                    String separator=(isLongLine?"<small><small>|</small></small>":(isWideLine?"<small>|</small>":"|"));
                                    // The limit -1 keeps a trailing empty string, so parts[1]
                                    // always exists. "<small>|</small>" gives ["<small>",
                                    // "</small>"] and "|" gives ["", ""].
                                    String[]parts = separator.split("\\|", -1);
                                    String newRow = isVertical?"</tr><tr style=\"vertical-align: top;\">":"";
                                    String colSpan = isVertical?" colspan=\"3\" ":"";
                                    String extraPadding = isSingle ? "0.3em; " : "0.0em; ";
                                    String cellStart = "<td "+colSpan+" style=\"padding-top:"+extraPadding;
                                    // The parts of a linked line are separated by the "[reT}" marker
                                    String[] markParts = txt.split("\\[reT\\}");
                                    for (int position = 0; position < markParts.length; position++)
                                    {
                                        if (!Tools.sIsWideDisplay || collapseLinksTotally)
                                        {
                                            markParts[position] = formatUnorderedList(markParts[position]);
                                            markParts[position] = formatOrderedList(markParts[position]);
                                        }
                                        if (collapseLinksTotally)
                                            markParts[position] = markParts[position].replace("\n", "<br/>");
                                    }
                                    if (sSDState)
                                        createLinkIconFileIfNeeded(tmp, icFileName);
                                    expandPlace.append(icTemplate.replace("xyz", tmp));
                                    // n grows with each emitted link, so each anchor gets its own
                                    // onTouchStartN and clickOnPlayN handlers. The toggle row
                                    // takes the value left after the last link.
                                    expandPlace.insert(0, "<a id=\"soundButton" + String.valueOf(n) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(n) +
                                            "()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(n) + "()\">");
                                    expandPlace.append("</a>");
                                    expandPlace.insert(0, "<tr style=\"vertical-align: top;\">" + "<td style=\"width:1.5em\">");
                                    expandPlace.append("</td>" + cellStart + collapseStyle + "\">")
                                            .append(parts[0])
                                            .append(Tools.concatStrings(markParts, parts[1] + "</td>" + newRow
                                                    + "<td style=\"width:1.3em; padding: 0em 0.1em\"><big>\u25ba</big></td>"
                                                    + cellStart + collapseStyle + " \">" + parts[0]))
                                            .append(parts[1]).append("</td></tr>");
                                    out.append(expandPlace.toString().replace("<ul style=\"", "<ul style=\"margin-top:0em; "));
                                    // Entries are added in the same order as the anchors numbered
                                    // by n.
                                    Card.sClickableLinks.add("FlagCardLink:" + linkedCardIdx);
                                    n++;
                                }
                                catch (IOException e)
                                {
                                    Tools.logProg("linkToDisp: " + tmp);
                                    Tools.handleException(e);
                                }
                            }
                            Cur.close();
                        }
                    }
                    CurBond.close();
                }
            }
            catch (Exception e)
            {
                Tools.handleException(e);
            }
            finally
            {
                db.endTransaction();
                if (CurBond != null)
                    CurBond.close();
                if (Cur != null)
                    Cur.close();
            }
            if (Settings.sDebugMode)
            {
                out.append(Tools.toc());
                out.append(" ms");
                out.append("<br />");
            }
            // substring(1) drops the leading comma. With no links the result is an empty array
            // rather than [""].
            if (linkCardIdxs.length() > 0)
                mLinkCardIdxs = linkCardIdxs.substring(1).split(",");
            else
                mLinkCardIdxs = new String[0];
            Card.sHasCloze = null;
            return out.toString();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }



}
