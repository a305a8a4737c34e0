package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;

public class CardTopNode extends CardNode {
  // static context used for generating link icons
  public static Context mContext;

  /** This map is being used for remembering, for which words we had already generated link icon files. */
  public static HashMap<String, Boolean> mLinkMap = new HashMap<String, Boolean>();

  /** Comma separated list of the indexes of the linked cards, as found by getLinkedCardIdxList */
  public String mLinkCardText;

  /** This functions can be used to create a link icon if no such file exists.
   *  @param word The word to be looked up for which no link icon exists yet
   *  @param iconPathTemplate String that (temporary) includes "xyz" instead of "[word]" */
  private void createLinkIconFileIfNeeded(String word, String iconPathTemplate) throws Exception {
    // The word is recorded before the file is written, so the file check and icon generation run
    // at most once per word while the map holds it.
    if (mLinkMap.get(word) == null) {
      mLinkMap.put(word, true);
      // "xyz" in the template is replaced by the word to give the icon path.
      File file = new File(iconPathTemplate.replace("xyz", word));
      if (!file.exists()) {

        // FileOutputStream needs the parent folder to exist before the file can be written.
        File dir = new File(Settings.mSdPath + "/Private");
        if (!dir.exists())
          Tools.logProg(Settings.mSdPath + "/Private.mkdirs(): " + dir.mkdirs());

        File imageFile = new File(iconPathTemplate.replace("xyz", word));
        Bitmap bmp = Tools.genLinkIconWeb(mContext, word, false);

        FileOutputStream fileOutput = new FileOutputStream(imageFile);
        // PNG is lossless, so the quality value 90 has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 90, fileOutput);
        fileOutput.close();
      }
    }
  }

  /** Method to extract the first capitalized letter from a word.
   *  @param word The word for which the method should extract a capitalized letter
   *  @return The first capitalized letter from a given word, or "?" if there is none */
  private String firstCapital(String word) {
    String subStr;
    for (int i=0; i<word.length(); i++) {
      if (Character.isUpperCase(word.charAt(i))) {
        subStr = word.substring(i, i + 1);
        return subStr;
      }
    }
    // "?" is returned when the word has no upper-case letter, including when the word is empty.
    return "?";
  }

  /** For the question or answer to be displayed, transform all unordered lists
   *  into HTML unordered lists (&lt;ul&gt; with one &lt;li&gt; per list element).
   *  @param txt The text of which the unordered lists should be formatted
   *  @return A text where all unordered lists have been formatted */
  public String formatUnorderedList(String txt) {
    // Nothing to do if no unordered list can be present
    if (!Card.UNORDERED_LIST_POSSIBLE_REGEX.matcher(txt).find())
      return txt;

    Matcher matcher = Card.UNORDERED_LIST_REGEX.matcher(txt);
    Matcher listElementMatcher;

    StringBuffer result = new StringBuffer();
    StringBuilder htmlList = new StringBuilder();
    String content;

    while (matcher.find()) {
      // The builder is reused for every list match, so it is reset to the opening tag each time.
      htmlList.replace(0, htmlList.length(), "<ul style=\"text-align: left;\">");

      content = matcher.group(1);
      listElementMatcher = Card.UNORDERED_LIST_ELEMENT_REGEX.matcher(content);
      while (listElementMatcher.find()) {
        htmlList.append("<li>");
        htmlList.append(listElementMatcher.group(1));
        htmlList.append("</li>");
      }

      htmlList.append("</ul>");
      matcher.appendReplacement(result, htmlList.toString());
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /** For the question or answer to be displayed, transform all ordered lists
   *  into HTML ordered lists (&lt;ol&gt; whose type is the first character of the list,
   *  starting after the cloze label offset if there is one).
   *  @param txt The text of which the ordered lists should be formatted
   *  @return A text where all ordered lists have been formatted */
  public String formatOrderedList(String txt) {
    if (!Card.ORDERED_LIST_POSSIBLE_REGEX.matcher(txt).find())
      return txt;

    StringBuffer result = new StringBuffer();
    StringBuilder newList;
    String content, startAt = "";

    Matcher listMatcher = Card.ORDERED_LIST_REGEX.matcher(txt);
    Matcher elementMatcher;

    // startAt first closes the type attribute's quote, and the quote appended after it closes
    // start. With offset 2 a list opens as <ol type="a" start="3"> when its first character is
    // "a".
    if (Card.sClozeLabelOffset > 0)
      startAt = "\" start=\"" + (Card.sClozeLabelOffset + 1);

    while (listMatcher.find()) {
      newList = new StringBuilder("<ol type=\"");
      // The list's first character becomes the <ol> type.
      newList.append(listMatcher.group(1).substring(0, 1));
      newList.append(startAt);
      newList.append("\">");

      content = listMatcher.group(1);
      elementMatcher = Card.ORDERED_LIST_ELEMENT_REGEX.matcher(content);

      while (elementMatcher.find()) {
        newList.append("<li>");
        newList.append(elementMatcher.group(2));
        newList.append("</li>");
      }

      newList.append("</ol>");

      listMatcher.appendReplacement(result, newList.toString());
    }
    listMatcher.appendTail(result);

    return result.toString();
  }

  /** Compose one line describing a linked card, depending on the mapping of the given node.
   *  @param row The fields of the linked card
   *  @param cardNode The node whose mapping decides how the fields are arranged
   *  @return The line for the linked card, question and answer separated by "[reT}" */
  private String genLinkedLine(String[] row, CardNode cardNode) {
    StringBuilder txt = new StringBuilder(" ");
    // Card.sHasCloze is cleared before isClozeCard is called for this row.
    Card.sHasCloze = null;
    if (Card.isClozeCard(row[0], row[1], 1)) {
      txt.append(Card.sCloze1st);
    } else {
      if (cardNode.isMappingWithVerb()) {
        txt.append("<yellow>");
        txt.append(row[6]);
        txt.append("</yellow>");
        txt.append(" ");
        txt.append(row[0]);
        txt.append("[reT}");
        txt.append("<i>");
        txt.append(row[5].replace("\n", ", "));
        txt.append("</i>");
        // The length includes the leading space and the colour and italic tags. Lines longer than
        // 60 characters are wrapped in <small>.
        if (txt.length() > 60) {
          txt.insert(0, "<small> ").append("</small> ");
        }
      } else if (cardNode.isMappingNormDir()) {
        txt.append(row[0].trim());
        txt.append("[reT}");

        if ((cardNode.isMappingWithArticleIn3()) && !row[2].isEmpty()) {
          txt.append(row[2]);
          txt.append(" ");
        }
        txt.append(row[1].trim());
        txt.append(" ");
      } else if (cardNode.isMappingRevDir()) {
        if ((cardNode.isMappingWithArticleIn3()) && !row[2].isEmpty()) {
            txt.append(row[2]);
            txt.append(" ");
        }
        txt.append(row[1].trim());
        txt.append("[reT}");
        txt.append(row[0].trim());
        txt.append(" ");
      } else {
        // Mappings that are neither verb, normal nor reverse use field 2 before the separator and
        // field 0 after it.
        txt.append(row[2].trim());
        txt.append("[reT}");
        txt.append(row[0].trim());
        txt.append(" ");
      }
    }
    return txt.toString();
  }

  /** Stores the indexes of cards which are linked to the current card in mLinkCardText
   *  and returns them as an array.
   *  @param uniqueId Unique id of this card
   *  @param bondIdx IDs of the bonds of this card, comma separated
   *  @return An array of indexes of linked cards, or {-1} if there are none */
  public int[] getLinkedCardIdxList(long uniqueId, String bondIdx) {
    try {
      String uniqueIdStr = String.valueOf(uniqueId);
      String[] bondedPair;
      Cursor cursor = null, tempCursor = null;
      SQLiteDatabase dbRead = mDatabase.getReadableDatabase();

      StringBuilder uniqueIds = new StringBuilder();
      String[] indexList = bondIdx.split(",");
      String[] idListStr;

      // The transaction groups the reads. endTransaction in finally runs even when a query throws.
      dbRead.beginTransaction();
      try {
        for (String str : indexList) {
          if (str.isEmpty())
            continue;
          cursor = dbRead.query("Bond", new String[]{"BondedTo"}, "Id = ?", new String[]{str.trim()}, null, null, null);
          while (cursor.moveToNext()) {
            bondedPair = cursor.getString(0).split(",");
            for (String pairStr : bondedPair) {
              // Entries naming this card itself are skipped, so a card never lists itself as
              // linked.
              if (!pairStr.isEmpty() && !pairStr.equals(uniqueIdStr)) {
                tempCursor = dbRead.query("FlashCards", new String[]{"_id"}, "UniqueId = ?", new String[]{pairStr.trim()}, null, null, null);
                while (tempCursor.moveToNext()) {
                  // Wrapping the id in commas makes the duplicate test match whole ids only, so
                  // ",5," is not found inside ",15,".
                  String tempStr = "," + tempCursor.getString(0) + ",";
                  if (uniqueIds.indexOf(tempStr) < 0)
                    uniqueIds.append(tempStr);
                }
                tempCursor.close();
              }
            }
          }
          cursor.close();
        }
        dbRead.setTransactionSuccessful();
      } catch (Exception e) {
        Tools.handleException(e);
      } finally {
        dbRead.endTransaction();
        if (cursor != null) {
          cursor.close();
        }
        if (tempCursor != null) {
          tempCursor.close();
        }
      }
      if (uniqueIds.length() > 0) {
        // The builder holds each id wrapped in commas, so neighbours meet as ",,". Dropping the
        // outer commas and collapsing ",," gives a plain list: ",5,,17," becomes "5,17".
        mLinkCardText = uniqueIds.subSequence(1, uniqueIds.length() - 1).toString().replace(",,", ",");

        idListStr = mLinkCardText.split(",");
        int[] ret = new int[idListStr.length];
        for (int i = 0; i < ret.length; i++)
          ret[i] = Integer.parseInt(idListStr[i]);
        return ret;
      } else {
        mLinkCardText = "";
        // {-1} marks "no linked cards" and mLinkCardText is cleared, so no list from an earlier
        // call is left behind.
        return new int[]{-1};
      }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
}
