/*
 * Holds a tree of texts for a learning list. The root's children are topics and their children are
 * phrases; each node has an optional code parsed from "code:text[:image]" and passive, active and
 * optional third status values. calcStatus fills those statuses from a usage map, and selectFirst
 * or selectNext marks one phrase as selected and unfolds its topic. getTexts or getStrings then
 * flattens the visible part of the tree into display lines. Many fields are static and shared by
 * every node: the per-line lists written by getTexts, the language codes and flag bitmaps from
 * setLanguages, and sNode, through which the lookup methods return their match, so lookups must
 * not interleave.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.HashMap;

public class TextNode {
   /**
    * Chooses which key format calcStatus builds for the usage map: the topic form with the code
    * when true, the phrase form otherwise.
    */
   public static boolean		sUseTopic = true;
   private TextNode 			mParent;
   protected ArrayList<TextNode> mNodes;
   /**
    * Set by setCodeAndText; isBelowFoM parses a parent's code with Integer.parseInt, so topic
    * codes must be numeric or empty.
    */
   private String mCode; // "" or e.g. "1"
   /**
    * Either the plain text or, when an image name was given, a spannable ending in an ImageSpan;
    * toString then yields the text plus two trailing spaces, and key lookups compare against that.
    */
   private CharSequence mText;
   public boolean mUnfolded = false;
   public int mPassiveStat;
   public int mActiveStat;
   private int mThirdStat;
   private boolean mHasThird = false;
   private boolean mAvailable = true;
   /**
    * Indexed by a status value to get its display letter: index 0 (NS_DONE) gives 'D' and 2
    * (NS_SELECTED) gives 'S'. nextToCreate looks for that 'S' after a tab.
    */
   public static final String NS_CODES = "DUSu";
   /**
    * Raw texts of the lines getTexts emits, kept in step with its returned list and copied into
    * mStrings at the end.
    */
   private static ArrayList<CharSequence> strings;
   public static ArrayList<Integer> mType;
   /**
    * Both counters are reset by each root getTexts call.
    */
   public static Integer nUnfoldedItems = 0;
   public static Integer nHiddenItems = 0;
   private static String mNative, mForeign, mThird;
   public String[] mStrings;
   public Context mContext;
   /**
    * Cap on phrase lines emitted per getTexts call; phrases past it are counted in nHiddenItems
    * instead.
    */
   public static Integer mMaxItemsToUnfold = 1000;
   public static boolean
   mShowEmptyLines = false;
   // numeric types:
   public static final Integer TN_LEVEL = 0, TN_TOPIC = 1;
   // node statuses:
   public static final Integer NS_DONE = TN_LEVEL, // 0
      NS_UNSELECTED = TN_TOPIC, NS_SELECTED = 2, NS_UNAVAIL = 3;
   /**
    * Per-line status lists filled by getTexts; mThirdStatus only gains entries for nodes that have
    * a third language.
    */
   public static ArrayList<Integer> mPassiveStatus;
   public static ArrayList<Integer> mActiveStatus;
   public static ArrayList<Integer> mThirdStatus;
   public static boolean sHasSubNodes;
   /**
    * Result slot for the lookup methods: they clear it, search, and then read the node found here,
    * with null meaning no match.
    */
   public static TextNode sNode = null;
   public static Bitmap sToForeign;
   public static Bitmap sToNative;
   public static Bitmap sFromThird;

   /////////////////////////     N O D E     O B J E C T     ///////////////////
   public TextNode(Context context, TextNode parentNode, String text) {
      mContext = context;
      mParent = parentNode;
      setCodeAndText(context, text);
      mNodes = new ArrayList<TextNode>();
   }

   /**
    * Creates a topic whose phrases are built from subnodes, each parsed by setCodeAndText with
    * this node as parent.
    */
   public TextNode(Context context, TextNode parentNode, String topic, String[] subnodes) {
      mContext = context;
      mParent = parentNode;
      setCodeAndText(context, topic);
      mNodes = new ArrayList<TextNode>();
      addTexts(context, subnodes);
   }

   /**
    * Splits on every colon. One part means no code, so "Hello" keeps code "". "3:Greetings" gives
    * code "3" and text "Greetings". "a:" yields one part, because split drops trailing empty
    * strings, so the colon stays in the text. Parts after the third are ignored.
    */
   private void setCodeAndText(Context context, CharSequence text) {
      String[] topicParts = text.toString().split(":");
      if (topicParts.length == 1) {
         mCode = "";
         mText = text;
      } else { // "code:text[:image]"
         mCode = topicParts[0];
         mText = topicParts[1];
         if (topicParts.length > 2) { // name of button image
            // Looks the third part up as a drawable name in this package; getIdentifier returns 0
            // when none exists, so the help icon is used.
            int imgRId = context.getResources().getIdentifier(topicParts[2], "drawable", context.getPackageName());
            if (imgRId == 0) imgRId = R.drawable.ic_action_help;
            Bitmap bitmapAct = BitmapFactory.decodeResource(context.getResources(), imgRId);
            // Two spaces are appended and the image span covers only the last one, leaving a space
            // between the text and the picture.
            SpannableStringBuilder spbAct = new SpannableStringBuilder(mText).append("  ");
            spbAct.setSpan(new ImageSpan(context, bitmapAct), spbAct.length() - 1, spbAct.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mText = spbAct;
         }
      }
   }

   public String toString() {
      return mText.toString();
   }

   public TextNode addNode(TextNode node) {
      mNodes.add(node);
      return node;
   }

   /**
    * Each string becomes a child with this node as parent, and may carry its own code and image.
    */
   public void addTexts(Context context, String[] stringsArray) {
      for (String topicText : stringsArray) {
         mNodes.add(new TextNode(mContext, this, topicText));
      }
   }

   public String findUnfolded() {
      return "";
   }

   public void setUnfolded(boolean unfolded) {
      mUnfolded = unfolded;
   }

   /**
    * Stores short language codes in static fields shared by all nodes, so the last call applies to
    * the whole tree. The third-language flag is copied only to children and grandchildren, and the
    * three flag bitmaps are rebuilt on each call. A null or empty third language leaves mThird as
    * "" and turns third statuses off.
    */
   public void setLanguages(Context context, String nativeLang, String foreignLang, String thirdLang) {
      mNative = Tools.getLangShort(nativeLang);
      mForeign = Tools.getLangShort(foreignLang);
      mHasThird = (thirdLang != null && !thirdLang.equals(""));
      mThird = mHasThird ? Tools.getLangShort(thirdLang) : "";
      for (TextNode topic : mNodes) {
         topic.mHasThird = mHasThird;
         for (TextNode subtopic: topic.mNodes) {
            subtopic.mHasThird = mHasThird;
         }
      }
      sToForeign = Tools.makeTwoFlagBmp(context, new String[]{ "", mNative, mForeign }, 1, 1);
      sToNative = Tools.makeTwoFlagBmp(context, new String[]{ "", mForeign, mNative }, 1, 1);
      sFromThird = Tools.makeTwoFlagBmp(context, new String[]{ "", mThird, mNative }, 1, 1);
   }

   /**
    * Call on the root: it resets the static per-line lists and counters, then lets each topic
    * append its lines. The returned array and mStrings hold the same lines in the same order,
    * which getIndexInList relies on.
    */
   public CharSequence[] getTexts() { // build the list of displayed texts
      ArrayList<CharSequence> textsList = new ArrayList<CharSequence>();
      strings = new ArrayList<CharSequence>();
      mType = new ArrayList<Integer>();
      mPassiveStatus = new ArrayList<Integer>();
      mActiveStatus = new ArrayList<Integer>();
      mThirdStatus = new ArrayList<Integer>();
      nUnfoldedItems = nHiddenItems = 0;
      int count = mNodes.size();
      for (int iLevel1 = 0; iLevel1 < count; iLevel1++) {
         mNodes.get(iLevel1).getTexts(textsList, 0);
      }
      textsList.trimToSize();
      CharSequence[] textsArray = new CharSequence[textsList.size()];
      mStrings = new String[textsList.size()];
      for (int iString = 0; iString < textsList.size(); iString++) {
         textsArray[iString] = textsList.get(iString);
         mStrings[iString] = strings.get(iString).toString();
      }
      return textsArray;
   }

   /**
    * Maps the selected line back to its position in the fully unfolded tree. Example: folded topic
    * A with 3 phrases, unfolded topic B, then line "p\tD\tS". A adds 3+1, so n=4. B adds 1, so
    * n=5. The phrase line contains "\tS", so the method returns 5.
    */
   public int nextToCreate(CharSequence[] topicList) {
      int n = 0, i, t = 0;
      for (i = 0; i < topicList.length; i++) {
         if (topicList[i].toString().contains("\tS")) return n;
         // A line without a tab is a folded topic, so its hidden phrases are counted too and t
         // moves to the next topic.
         if (!topicList[i].toString().contains("\t")) n += mNodes.get(t++).mNodes.size() + 1;
         else {
            if (topicList[i].toString().endsWith("\t")) t++; // unfolded level node
            n++;
         }
      }
      // -1 means no line shows a selected status.
      return -1;
   }

   /**
    * Level 0 produces a topic line and any higher level a phrase line. An unfolded topic line gets
    * a trailing tab and is followed by its phrases. A phrase line gets a tab plus a status letter
    * for each direction, e.g. passive done and active selected gives "text\tD\tS". A node whose
    * statuses are all done is drawn in gray.
    */
   public void getTexts(ArrayList<CharSequence> textsList, int level) {
      strings.add(mText);
      SpannableStringBuilder nodeSpannable = new SpannableStringBuilder(mText);
      mPassiveStatus.add(mPassiveStat);
      mActiveStatus.add(mActiveStat);
      if (mHasThird) mThirdStatus.add(mThirdStat);
      if (mPassiveStat == NS_DONE && mActiveStat == NS_DONE && (mThirdStat == NS_DONE || !mHasThird)) {
            nodeSpannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, nodeSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      if (0 == level) { // root node
         int nSubnodes = mNodes.size();
         mType.add(TN_LEVEL);
         if (mUnfolded) {
            nodeSpannable.append("\t"); // unfolded up level
            textsList.add(nodeSpannable);
            for (int iLevel1 = 0; iLevel1 < nSubnodes; iLevel1++) {
               mNodes.get(iLevel1).getTexts(textsList, level + 1);
            }
         } else {
            textsList.add(nodeSpannable);
         }
      } else { // last level
         // Only phrases count toward the cap, and topic lines are always emitted. Past the cap,
         // the raw text added at the top is taken back out so strings stays aligned with
         // textsList.
         if (nUnfoldedItems < mMaxItemsToUnfold) { // add "tab + node status" to the "last level" nodes
            nodeSpannable.append("\t").
               append(NS_CODES.charAt(mPassiveStat)).
               append("\t").
               append(NS_CODES.charAt(mActiveStat));
            if (mHasThird) nodeSpannable.append("\t").
               append(NS_CODES.charAt(mThirdStat));
            textsList.add(nodeSpannable);
            mType.add(TN_TOPIC);
         } else { // limit the number of items displayed in UI
            strings.remove(strings.size() - 1);
            nHiddenItems ++;
         }
         nUnfoldedItems ++;
      } // 2nd, 3rd, etc level
   }

   /**
    * Runs on the root with nPhraseSourceRix = -1. Each node looks up one usage key per direction,
    * then recurses. Only the call at -1 rolls phrase results up into topics, marking a topic done
    * in a direction when every phrase is done there, so a topic with no phrases becomes done in
    * all directions.
    */
   public void calcStatus(HashMap<String, Boolean> curUsage, int nPhraseSourceRix) {
      if (sUseTopic) { // ---------   U S E   B Y   T O P I C   -----------
         // For code "3" and text "Hi", the passive key is "{3>" + foreign + ">" + native + "} Hi";
         // the active key swaps the two languages.
         mPassiveStat     = getStatus("{"+mCode+">"+mForeign+">"+mNative+"} " + mText, curUsage);
         mActiveStat      = getStatus("{"+mCode+">"+mNative+">"+mForeign+"} " + mText, curUsage);
         if (mHasThird) mThirdStat    = getStatus("{"+mCode+">"+mThird+">"+mNative+"} " + mText, curUsage);
      } else {
         // Phrase-style keys leave out the code and put the text in parentheses after a » between
         // the two language codes.
         mPassiveStat     = getStatus("{" + mForeign + "} \u00bb {" + mNative  + "} (" + mText + ")", curUsage);
         mActiveStat      = getStatus("{" + mNative  + "} \u00bb {" + mForeign + "} (" + mText + ")", curUsage);
         if (mHasThird) mThirdStat = getStatus("{" + mThird  + "} \u00bb {" + mNative + "} (" + mText + ")", curUsage);
      }
      // From the day FoM is shown on (Settings.getNextUniqueDayToShowFoM), a topic below the FoM level is unavailable until done.
      if (isBelowFoM() && Settings.getUniqueDaysUsed() >= Settings.getNextUniqueDayToShowFoM()) {
         // Only unselected statuses are blocked; done and selected ones are left as they are.
         if (mPassiveStat == NS_UNSELECTED) mPassiveStat = NS_UNAVAIL;
         if (mActiveStat == NS_UNSELECTED) mActiveStat = NS_UNAVAIL;
         if (mThirdStat == NS_UNSELECTED) mThirdStat = NS_UNAVAIL;
      }
      for (TextNode subtopic: mNodes) {
         subtopic.calcStatus(curUsage, nPhraseSourceRix + 1);
         if (nPhraseSourceRix == -1) { // a topic is done when all its phrases are done
            boolean passiveAllDone = true, activeAllDone = true;
            boolean thirdAllDone = true;
            for (TextNode phrase : subtopic.mNodes) {
               passiveAllDone &= (phrase.mPassiveStat == NS_DONE);
               activeAllDone  &= (phrase.mActiveStat  == NS_DONE);
               if (mHasThird) thirdAllDone &= (phrase.mThirdStat == NS_DONE);
            }
            if (passiveAllDone) subtopic.mPassiveStat = NS_DONE;
            if (activeAllDone)  subtopic.mActiveStat = NS_DONE;
            if (thirdAllDone)   subtopic.mThirdStat = NS_DONE;  
         }
      }
   }

   /**
    * Walks topics in order and tries passive, then active, then third within each. The first
    * unselected phrase found is selected and its topic unfolded, and the search stops, so at most
    * one phrase changes per call.
    */
   public void selectFirst() { // select the 1st unlearned in a visited topic
      int nSubnodes = mNodes.size();
      for (int nSubnode = 0; nSubnode < nSubnodes; nSubnode++) {
         TextNode subnode = mNodes.get(nSubnode);
         for (TextNode phrase: subnode.mNodes) { // passive
            if (phrase.mPassiveStat == NS_UNSELECTED) {
               phrase.mPassiveStat = NS_SELECTED; // select this phrase
               subnode.mUnfolded = true; // unfold this topic
               return;
            }
         }
         for (TextNode phrase: subnode.mNodes) { // active
            if (phrase.mActiveStat == NS_UNSELECTED) {
               phrase.mActiveStat = NS_SELECTED; // select this phrase
               subnode.mUnfolded = true; // unfold this topic
               return;
            }
         }
         if (mHasThird) for (TextNode phrase: subnode.mNodes) { // third
            if (phrase.mThirdStat == NS_UNSELECTED) {
               phrase.mThirdStat = NS_SELECTED; // select this phrase
               subnode.mUnfolded = true; // unfold this topic
               return;
            }
         }
      }
   }

   /**
    * Same search as selectFirst, but it starts at topic startIndex and returns the topic index
    * used. When nothing is found, getFirst allows one wrapped search from 0; otherwise it returns
    * the last topic index, or -1 for no topics. E.g. with 3 topics and nothing unselected
    * anywhere, selectNext(2, true) retries from 0 and returns 2.
    */
   public int selectNext(int startIndex, boolean getFirst)
   {
      int nTopics = mNodes.size();
      for (int iTopic = startIndex; iTopic < nTopics; iTopic++) {
         TextNode topic = mNodes.get(iTopic);
         for (TextNode phrase : topic.mNodes) { // passive
            if (phrase.mPassiveStat == NS_UNSELECTED) { // find unselected phrase
               phrase.mPassiveStat = NS_SELECTED; // select this phrase
               topic.mUnfolded = true; // unfold this topic
               return iTopic;
            }
         }
         for (TextNode phrase : topic.mNodes) { // active
            if (phrase.mActiveStat == NS_UNSELECTED) { // find unselected phrase
               phrase.mActiveStat = NS_SELECTED; // select this phrase
               topic.mUnfolded = true; // unfold this topic
               return iTopic;
            }
         }
         if (mHasThird) for (TextNode phrase : topic.mNodes) { // third
            if (phrase.mThirdStat == NS_UNSELECTED) { // find unselected phrase
               phrase.mThirdStat = NS_SELECTED; // select this phrase
               topic.mUnfolded = true; // unfold this topic
               return iTopic;
            }
         }
      }
      return getFirst ? selectNext(0, false) : nTopics-1;
   }

   public void deselectAll() { // unselect all selected topics and their subtopics
      if (mPassiveStat == NS_SELECTED) mPassiveStat = NS_UNSELECTED;
      if (mActiveStat == NS_SELECTED)  mActiveStat  = NS_UNSELECTED;
      if (mThirdStat == NS_SELECTED)   mThirdStat   = NS_UNSELECTED;
      // Recurses through the whole tree, whether folded or not.
      for (TextNode subtopic: mNodes) {
         subtopic.deselectAll();
      }
   }

   /**
    * A node with no parent is never changed, so calling this on the root folds every topic while
    * the root keeps its own flag; unfoldAll mirrors this.
    */
   public void foldAll() {
      if (mParent != null && mUnfolded) mUnfolded = false;
      for (TextNode subtopic: mNodes) {
         subtopic.foldAll();
      }
   }

   public void unfoldAll() {
      if (mParent != null && !mUnfolded) mUnfolded = true;
      for (TextNode subnode: mNodes) {
         subnode.unfoldAll();
      }
   }

   private Integer getStatus(String memory, // return NS_DONE if the memory is in use,
      HashMap<String, Boolean> curUsage) { // NS_UNSELECTED otherwise
      // Only null is tested, so any entry for the key counts as done, even one mapped to false.
      Boolean statBool = curUsage.get(memory);
      return statBool != null ? NS_DONE : NS_UNSELECTED;
   }

   /**
    * True only for a node whose parent has a non-empty code greater than the list page's FoM
    * level, and never in legacy mode; a non-numeric code makes parseInt throw.
    */
   public boolean isBelowFoM() { // in list this node is below FoM values
      return mParent != null && !mParent.mCode.equals("") &&
         Integer.parseInt(mParent.mCode) > _ItemListPage.mFoMLevel && !Settings.sLegacyPre6_5;
   }

   public String getText() {
      return mText.toString();
   }

   public String getCode() {
      return mCode;
   }

   /**
    * The last topic is flagged so it draws the closing branch. The root must have at least one
    * child, because index size-1 is read unconditionally.
    */
   public String[] getStrings() {
      ArrayList<String> stringsList = new ArrayList<>();
      int subTopics = mNodes.size();
      for (int iLevel1 = 0; iLevel1 < subTopics - 1; iLevel1++) {
         mNodes.get(iLevel1).getStrings(stringsList, 0, false);
      }
      mNodes.get(subTopics - 1).getStrings(stringsList, 0, true);
      stringsList.trimToSize();
      String[] stringArray = new String[stringsList.size()];
      for (int iString = 0; iString < stringsList.size(); iString++) {
         stringArray[iString] = stringsList.get(iString);
      }
      return stringArray;
   }

   public void getStrings(ArrayList<String> stringsList, int level, boolean isItLast) {
      // Indent is level*4-3 spaces, clamped at zero: levels 0, 1 and 2 give 0, 1 and 5. The source
      // holds 19 spaces, so the depth must stay at 5 or below.
      StringBuilder spbAct = new StringBuilder("                   ".substring(0, Math.max(0, level * 4 - 3)));
      if (level > 0) {      
         // Topics are drawn from level 0, so only their descendants get a branch character: the
         // corner for the last child, the tee otherwise.
         spbAct.append(isItLast ? "\u2514" : "\u251c");
      }
      int nTopics = mNodes.size();
      if (nTopics > 0) {
         // Arrows appear only on nodes with children: down when unfolded, right when folded.
         if (mUnfolded) spbAct.append("\u25bc");
         else spbAct.append("\u25ba");
      }
      spbAct.append('\u00a0').append(mText); // no-break space
      stringsList.add(spbAct.toString());
      if (mUnfolded && nTopics > 0) {
         for (int iTopic = 0; iTopic < nTopics - 1; iTopic++) {
            mNodes.get(iTopic).getStrings(stringsList, level + 1, false);
         }
         mNodes.get(nTopics - 1).getStrings(stringsList, level + 1, true);
      }
   }

   /**
    * Folds only the direct children and leaves deeper nodes as they are.
    */
   public void resetUnfolded() {
      int l = mNodes.size();
      for (int i = 0; i < l; i++) {
         mNodes.get(i).mUnfolded = false;
      }
   }

   /**
    * Collects every phrase text under every topic, regardless of folding, by joining them with
    * tabs, cutting the leading tab and splitting again.
    */
   public String[] getAllSubNodes() {
      int subNodes = mNodes.size();
      StringBuilder topics = new StringBuilder();
      for (int iSubNode = 0; iSubNode < subNodes; iSubNode++) {
         for (TextNode topic : mNodes.get(iSubNode).mNodes) {
            topics.append("\t").append(topic.mText);
         }
      }
      // A length of 1 means only one tab was appended (a single phrase with empty text), which is
      // treated as no phrases.
      if (topics.length() > 1)
         return topics.toString().substring(1).split("\t");
      return new String[0];
   }

   /**
    * Key lookups match by text, check this node first and descend only into unfolded nodes. The
    * first depth-first match wins, and a miss leaves the tree unchanged.
    */
   public void toggleUnfolded(String key) {
      sNode = null;
      if (getNodeInList(key, false)) { sNode.mUnfolded = !sNode.mUnfolded; }
   }

   public void setPassiveStat(String key, int status) {
      sNode = null;
      if (getNodeInList(key, false)) { sNode.mPassiveStat = status; }
   }
   public void setActiveStat(String key, int status) {
      sNode = null;
      if (getNodeInList(key, false)) { sNode.mActiveStat = status; }
   }
   public void setThirdStat(String key, int status) {
      sNode = null;
      if (getNodeInList(key, false)) { sNode.mThirdStat = status; }
   }

   /**
    * Returns false both for a folded node and for a key that is not found.
    */
   public boolean getUnfolded(String key) { // unfolded status of the node kept in key
      sNode = null;
      return getNodeInList(key, false) ? sNode.mUnfolded : false;
   }

   public void setUnfolded(String key, boolean unfolded) {
      sNode = null;
      if (getNodeInList(key, false)) sNode.mUnfolded = unfolded;
   }

   public void toggleUnfolded(int nItemInList) {
      sNode = null;
      getNodeInList(nItemInList, -1);
      if (sNode != null)
         sNode.mUnfolded = !sNode.mUnfolded;
   }

   public boolean hasSubNodes(int nItemInList) {
      sNode = null;
      getNodeInList(nItemInList, -1);
      return sNode != null && sNode.mNodes.size() > 0;
   }

   /**
    * Returns null when the index is past the last visible line.
    */
   public TextNode getNodeInList(int nItemInList) {
      sNode = null;
      getNodeInList(nItemInList, -1);
      return sNode;
   }

   /**
    * Each node receives its own visible index in pos. On a match it records itself; while pos is
    * below the target it passes pos+1 on through its unfolded children. The root takes -1 and must
    * be unfolded for any child to be reached. Example: target 2, A folded at 0, B at 1: if B is
    * unfolded its first child gets 2, otherwise the next topic does.
    */
   public int getNodeInList(int nItemInList, int pos) { // sets sNode to the node at position nItemInList
      if (pos < nItemInList) {
         pos++;
         if (mUnfolded) {
            int count = mNodes.size();
            for (int i = 0; i < count; i++) {
               pos = mNodes.get(i).getNodeInList(nItemInList, pos);
            }
         }
      } else if (pos == nItemInList) {
         sNode = this;
         pos++;
      }
      return pos;
   }

   /**
    * With anyUnfolded true, the search also enters folded nodes.
    */
   public boolean getNodeInList(String key, boolean anyUnfolded) {
      if (key.equals(mText.toString())) {
         sNode = this;
         return true;
      }
      if (mUnfolded || anyUnfolded) {
         int count = mNodes.size();
         for (int i = 0; i < count; i++) {
            if (mNodes.get(i).getNodeInList(key, anyUnfolded)) { return true; }
         }
      }
      return false;
   }

   /**
    * Searches depth-first through unfolded nodes, and the third status counts only when this node
    * has a third language. On failure sNode is not touched, so callers should clear it first.
    */
   public boolean getSelected() {
      if (mPassiveStat == NS_SELECTED ||
         mActiveStat == NS_SELECTED ||
         (mThirdStat == NS_SELECTED && mHasThird)) {
         sNode = this;
         return true;
      }
      if (mUnfolded) {
         int count = mNodes.size();
         for (int i = 0; i < count; i++) {
            if (mNodes.get(i).getSelected()) return true;
         }
      }
      return false;
   }

   /**
    * Searches mStrings from the last root getTexts call, so it must follow that call; a found
    * index then matches the position in that call's returned array.
    */
   public int getIndexInList(String bubbleTitle) {
      return Tools.findInStrings(mStrings, bubbleTitle);
   }
}
