/*
 * Holds one verb's conjugation as moods, each with tenses, each with person forms. deSerialize
 * fills the structure from a pipe-delimited text format and serialize writes it back. enableTenses
 * turns a flags string into enabled marks on moods and tenses, and the text and card builders call
 * it first. The card generators zero the static counters VerbTense.sId and VerbForm.sId through
 * resetIdx, then advance them even for skipped tenses, so every walk over the same verb starts
 * from the same counter values. Output cards are tab-separated rows placed after a header of "#"
 * directive lines, and card ids are hashed with Tools.getLongHash.
 */
package com.SeldeVo.MemorionV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

/////////////////////////////////////////////////
public class Verb
{
   /**
    * serialize writes "v" plus this number as the first token, and deSerialize rejects any text
    * whose version token parses to a different number.
    */
   final int VERSION = 1;
   String infinitive = "";
   String verbLC = ""; // lowercased
   /**
    * getFormattedText and getSelectedTenseText reset this before the moods append their text; if
    * it is still false afterwards, getSelectedTenseText removes the first line of the result.
    */
   boolean moreThanOneMood = false;
   /**
    * Set by an "R" line and written back as "R". It drives the model-only filter and the "
    * (model)" label.
    */
   boolean isModel = false;
   /**
    * Set when the first value of the "X" line is "-". Such a verb needs no translation, and "-" is
    * written in place of one.
    */
   boolean isSuffixForm = false;
   /**
    * Set by a bare "X" line with no values. It skips the translation check in deSerialize and
    * generateCards.
    */
   boolean hasNoTranslation = false;
   
   /**
    * Filled by generateCardsToPlay with one entry per emitted card. activePersons gets entries
    * only for per-form cards, so with oneCardPerTense it stays empty while activeTenses grows.
    */
   ArrayList<VerbTense> activeTenses = null;
   ArrayList<Integer> activePersons = null;
   /**
    * Both names are set by addVerbNodeHeader, which blanks whichever one its header does not
    * write.
    */
   String activeNodeName = "";
   String passiveNodeName = "";

   /**
    * Number of person slots. Tenses with exactly this many forms get the "1. Sg." to "3. Pl."
    * labels, and deSerialize pads every tense up to this size.
    */
   static final int N_DEFAULT_FORMS = 6;

   /**
    * Returned by deSerialize when the parsed text contains "</td><td>".
    */
   static final String NEW_VERBIX_FORMAT_ERROR = "Verbix format changed!\n\nSolution: Edit > Verbix and tap on the blinking dice+Plus button at the bottom to fix it for this card.";

   /**
    * Markers inside form text. The irregular and orthographic start tags in card[4] decide whether
    * a card passes the irregular-only filter.
    */
   static final String OBSOLETE_START = "<old>";
   static final String OBSOLETE_END = "</old>";
   static final String ORTHO_CHANGE_START = "<ortho>";
   static final String ORTHO_CHANGE_END = "</ortho>";
   static final String MARK_IRREGULAR_START = "<irr>";
   static final String MARK_IRREGULAR_END = "</irr>";
   
   /**
    * Keyed by short language code. serialize writes each pair as code►text on the "X" line.
    */
   HashMap<String, String> translations = new HashMap<String, String>();
   /**
    * Result count of the last generateCards or generateCleanUpIds call. When a row stands for both
    * active and passive cards, it counts as two.
    */
   int nGeneratedCards;
   boolean mVerbGenerated;
   
   /**
    * Index of the mood being walked during generation. resetIdx zeroes it and every loop
    * increments it after each mood.
    */
   int mIdx = 0;
   ArrayList<VerbMood> moods;
   
   public Verb()
   {
      // Starts with no moods, so deSerialize can append the parsed ones.
      infinitive = "";
      moods = new ArrayList<VerbMood>();
   }
   
   public Verb(String lc, String infinitive, String shortLang, String trans)
   {
      // The language code is stored as given, while deSerialize lowercases it with Locale.US.
      verbLC = lc;
      this.infinitive = infinitive;
      translations.put(shortLang, trans);
      moods = new ArrayList<VerbMood>();
   }

   public boolean hasIrregular()
   {
      // Stops at the first mood that reports an irregular form. A verb with no moods returns
      // false.
      for (VerbMood m : moods)
         if (m.hasIrregular())
            return true;

      return false;
   }

   /////////////////////////////////////////////////
   public CharSequence[] generateCheckboxTexts(ArrayList<Integer> idxForRedMarks)
   {
      // Each mood appends its own rows and receives its number counted from 1. idxForRedMarks is
      // passed to every mood unchanged.
      ArrayList<CharSequence> chars = new ArrayList<CharSequence>();
      
      int nMood = 1;
      for (VerbMood mood : moods)
         mood.addCheckboxTexts(chars, idxForRedMarks, nMood++);

      return chars.toArray(new CharSequence[chars.size()]);
   }

   /////////////////////////////////////////////////
   public String getFormattedText(String tenses, boolean showAllTenses)
   {
      StringBuilder b = new StringBuilder();
      moreThanOneMood = false;
      // Tenses are enabled before the moods write, so each mood sees the current flags.
      enableTenses(tenses, showAllTenses);
      
      for (VerbMood mood : moods)
         mood.getFormattedText(b);

      // Drops the first two characters of the combined text. A result of two or fewer characters
      // yields "".
      return b.length() > 2 ? b.substring(2) : "";
   }


   /////////////////////////////////////////////////
   public String getSelectedTenseText(String tenses, boolean showAllTenses, boolean forPlay, boolean generateActiveCards, boolean generatePassiveCards, boolean oneCardPerTense, boolean addOnlyModelTenses, boolean onlyIrregular, boolean onlySuffixForm)
   {
      StringBuilder b = new StringBuilder();
      // In showAllTenses mode the moods are not asked for text, and the single label counts as
      // more than one mood, so no first line is stripped.
      enableTenses(tenses, showAllTenses);

      if (showAllTenses)
      {
         b.append(" <i>All Tenses</i>");
         moreThanOneMood = true;
      }
      else
      {
         moreThanOneMood = false;
         for (VerbMood mood : moods)
            mood.getSelectedTenseText(b);
      }

      // For play, text of one character or less returns "". Otherwise the first character is
      // dropped; for the create dialog this happens even when the text is empty.
      if ((b.length() > 1) || !forPlay)
      {
         b.delete(0, 1);
         
         if (!moreThanOneMood)
         {
            int pos = b.toString().indexOf("\n");
            if (pos > 0)
               b.delete(0, pos + 1);
         }

         // nLines decides the play layout. For example, 3 lines are kept as they are, 5 lines are
         // wrapped in <small>, and 9 lines are replaced by "N Tenses", where N is countTenses().
         int nLines = Tools.countOccurrences(b.toString(), '\n') + 1;
         int nTenses = countTenses();
         
         if (!forPlay)
            b.insert(0, "<small>").append("</small>");
         else if (nLines >= 4)
            if (nLines < 8)
               b.insert(0, "<small>").append("</small>");
            else
               b = new StringBuilder(nTenses + " Tenses");
            
         if (forPlay)
            b.insert(0, "Tenses to Play w/:\n");
         else
         {
            // Every insert goes to position 0, so the final order is the reverse of the code: "Add
            // mmm…", "Add nnn…", "<small>", then the option lines (active, passive, one per tense,
            // suffix, irregular, model), "</small>", "Tenses to create", and last the tense list.
            b.insert(0, "\nTenses to create\n");
            b.insert(0, "</small>");
            if (addOnlyModelTenses)
               b.insert(0, "- Model forms only\n");
            if (onlyIrregular)
               b.insert(0, "- Irregular forms only\n");
            if (onlySuffixForm)
               b.insert(0, "- Suffix forms only\n");
            if (oneCardPerTense)
               b.insert(0, "- Generate one card per tense\n");
            if (generatePassiveCards)
               b.insert(0, "- Generate passive cards\n");
            if (generateActiveCards)
               b.insert(0, "- Generate active cards\n");
            b.insert(0, "<small>");
            b.insert(0, "Add nnn cards to <i>Learn</i>\n");
            b.insert(0, "Add mmm cards to <i>Play</i> with\n<small>\u00a0\u00a0(incl. the full conjugation table)</small>\n\n");
         }
      }
      else
         return "";

      return b.toString();
   }

   /////////////////////////////////////////////////
   public String getSelectedPersonText(String people, boolean listPeople, boolean showAllPeople, String[] personStrings)
   {
      // people is a mask where a non-space character at index i selects personStrings[i + 2]. For
      // example, "x x" gives the 1. sg. and 3. sg. texts joined by ", ".
      StringBuilder sbResult = new StringBuilder();
      //  -- Person texts --
      //  0: text for person column
      //  1: text for "All People"
      //  2: text for 1. sg.
      //  3: text for 2. sg.
      //  4: text for 3. sg.
      //  5: text for 1. pl.
      //  6: text for 2. pl.
      //  7: text for 3. pl.
      //
      if (listPeople)
         sbResult.append(personStrings[0] + "<br>");
      if (showAllPeople)
         sbResult.append("<i>" + personStrings[1] + "</i>");
      else
      {
         boolean first = true;
         for (int iPers=0; iPers < people.length(); iPers++)
            if (people.charAt(iPers) != ' ')
            {
               if (!first)
                  sbResult.append(", ");
               sbResult.append(personStrings[iPers + 2]);
               
               first = false;
            }
      }
      return sbResult.toString();
   }

   /////////////////////////////////////////////////
   private String getStackIdConjugatedCards()
   {
      // Depends only on the language code, so every verb of one language shares this stack id.
      return "ConJuGate} " + verbLC + "all";
   }

   /////////////////////////////////////////////////
   private String getCardIdConjugatedCards(String shortLang)
   {
      // Built from the infinitive's hash code, the verb language and the target language, with no
      // separators.
      return "" + infinitive.hashCode() + verbLC + shortLang;
   }

   /////////////////////////////////////////////////
   public long getUniqueIdConjugatedCards(String shortLang)
   {
      // Hashes the stack id and the card id together, so the same verb and target language always
      // give the same number.
      return Tools.getLongHash(getStackIdConjugatedCards() + getCardIdConjugatedCards(shortLang));
   }

   /////////////////////////////////////////////////
   public long getUniqueIdCards(boolean active, boolean onePerTense, String id, String shortLang)
   {
      // The hashed key is the SID without its "#sid:" prefix plus the card's id string. Active and
      // passive ids differ because the SID ends in "active" or "passive".
      return Tools.getLongHash(getSID(false, active, onePerTense, shortLang) + id);
   }

   /////////////////////////////////////////////////
   private String getSID(boolean prefixOnly, boolean active, boolean onePerTense, String shortLang)
   {
      // With onePerTense the infinitive is replaced by " tense ", so all tense cards of one
      // language pair share a SID. Example: "hablar", "es", "en", active, per form gives
      // "ConJuGate} hablaresenactive".
      String sid = (prefixOnly ? "#sid:" : "") + "ConJuGate} " + (!onePerTense ? infinitive : " tense ") + verbLC + shortLang;
      return sid + (active ? "active" : "passive");
   }
   
   /////////////////////////////////////////////////
   private void addVerbNodeHeader(StringBuilder b, String shortLang, boolean active, boolean passive, boolean oneCardPerTense, boolean vxajson)
   {
      // sid ends in "passive" and sidReverse ends in "active". The active argument selects the
      // column with sid, passiveNodeName and the forward map, and the passive argument selects the
      // column with sidReverse, activeNodeName and the reverse map. When both are true, both
      // columns are written tab-separated.
      b.append("\n###########");
      String sid = getSID(true, false, oneCardPerTense, shortLang);
      String sidReverse = getSID(true, true, oneCardPerTense, shortLang);
      activeNodeName = (oneCardPerTense ? "Tense Cards" : ("{" + verbLC + "} " + infinitive)) + " (active)";
      passiveNodeName = (oneCardPerTense ? "Tense Cards" : ("{" + verbLC + "} " + infinitive)) + " (passive)";
      String mapHeaderReverse = "Verb 1,2\u00bb4";
      String mapHeader = "Verb 4\u00bb1,2";
      
      if (active && passive)
      {
         b.append("\n" + sid);
         b.append("\t" + sidReverse);
         b.append("\n#sn:" + passiveNodeName);
         b.append("\t#sn:" + activeNodeName);

         b.append("\n#st:Verb Forms");
         b.append("\n#eus");
         b.append("\n#mn:" + (oneCardPerTense ? mapHeader : "Verb 1\u00bb7+2"));
         b.append("\t#mn:" + (oneCardPerTense ? mapHeaderReverse : "Verb 7+2\u00bb1"));
      }
      else if (active)
      {
         b.append("\n" + sid);
         b.append("\n#sn:" + passiveNodeName);

         b.append("\n#st:Verb Forms");
         b.append("\n#eus");
         b.append("\n#mn:" + (oneCardPerTense ? mapHeader : "Verb 1\u00bb7+2"));
         
         // Only one column was written, so the node name that was not written is blanked.
         activeNodeName = "";
      }
      else if (passive)
      {
         b.append("\n" + sidReverse);
         b.append("\n#sn:" + activeNodeName);
   
         b.append("\n#st:Verb Forms");
         b.append("\n#eus");
         b.append("\n#mn:" + (oneCardPerTense ? mapHeaderReverse : "Verb 7+2\u00bb1"));

         passiveNodeName = ""; 
      }
      else
      {
         // With neither direction requested, the header is for the single conjugation-table card
         // built by generateCards.
         b.append("\n#sid:" + getStackIdConjugatedCards());
         b.append("\n#sn:Conjugation Cards (for Play)");
         b.append("\n#st:Verb Forms");
         b.append("\n#mn:Verb Table");
      }

      // The #rr, #fcicid and #la lines close the header in all four branches. #la lists verbLC
      // twice and then the target language.
      b.append("\n#rr:<br \\/><i>.+?<\\/i>\\B>>>>");
      b.append("\n#fcicid");
      if (vxajson)
         b.append("\n#ui:VXA");
      b.append("\n#la:" + verbLC + "\t#la:" + verbLC + "\t#la:" + shortLang);
   }
   
   /////////////////////////////////////////////////
   private void enableTenses(String tenses, boolean showAllTenses)
   {
      // One cursor runs across all moods. Each mood uses one character, then each named tense uses
      // one. Positions past the end of the string count as disabled unless showAllTenses is set.
      int iTense = 0;
      for (VerbMood mood : moods)
      {
         mood.enabled = showAllTenses || (iTense < tenses.length() && tenses.charAt(iTense++) != ' ');
         for (VerbTense tense : mood.tenses)
         {
            // A tense with an empty name has no checkbox row: it follows its mood without
            // consuming a character.
            // Example: "xx x" for one mood with three named tenses enables the mood and tenses one
            // and three.
            tense.enabled = tense.name.isEmpty() ? tense.mood.enabled : showAllTenses || (iTense < tenses.length() && tenses.charAt(iTense++) != ' '); 
         }
      }
   }

   /////////////////////////////////////////////////
   private int countTenses()
   {
      // Counts only enabled tenses, including unnamed ones that are enabled along with their mood.
      int iCount = 0;
      for (VerbMood mood : moods)
         for (VerbTense tense : mood.tenses)
            if (tense.enabled)
               iCount++;
      return iCount;
   }

   /////////////////////////////////////////////////
   // ids of the cards of all tenses that are not enabled
   public String generateCleanUpIds(String shortLanguageName, String tenseFlags, boolean showAllTenses, boolean generatePassiveCards, boolean generateActiveCards, boolean addOnlyModelTenses, boolean onlyIrregular, boolean onlySuffixForm, boolean oneCardPerTense, boolean vxajson)
   {
      // Walks the moods in the same order as generateCards but collects ids for the disabled
      // tenses. Calling resetIdx first makes this walk start from the same counter values as
      // generateCards.
      String lang = Tools.getLangShortLower(shortLanguageName);
      StringBuilder b = new StringBuilder();
      // With no filter set, every card passes. Otherwise a card passes if any chosen filter
      // matches. The model and suffix filters test verb-wide flags, so they pass either all of the
      // verb's cards or none.
      boolean noFilter = !addOnlyModelTenses && !onlyIrregular && !onlySuffixForm;
   
      if (generatePassiveCards || generateActiveCards)
      {
         resetIdx();
         enableTenses(tenseFlags, showAllTenses);
   
         nGeneratedCards = 0;
         mVerbGenerated = false;
         for (VerbMood mood : moods)
         {
            for (VerbTense tense : mood.tenses)
            {
               if (!tense.enabled)
               {
                  if (oneCardPerTense)
                  {
                     // addNextCard fills the nine slots. card[0] becomes the id key and card[4] is
                     // searched for the irregular and orthographic tags.
                     String[] card = new String[9];
                     tense.addNextCard(card, lang, true);
                     if (noFilter || (addOnlyModelTenses && isModel) || (onlyIrregular && (card[4].contains(MARK_IRREGULAR_START) || card[4].contains(ORTHO_CHANGE_START))) || (onlySuffixForm && isSuffixForm))
                     {
                        if (generateActiveCards)
                        {
                           b.append(",").append(getUniqueIdCards(true, oneCardPerTense, card[0], lang));
                           nGeneratedCards++;
                           mVerbGenerated = true;
                        }
                        if (generatePassiveCards)
                        {
                           b.append(",").append(getUniqueIdCards(false, oneCardPerTense, card[0], lang));
                           nGeneratedCards++;
                           mVerbGenerated = true;
                        }
                     }
                  }
                  else
                  {
                     int iForm = 0;
                     // Pronoun labels are supplied only when the tense has exactly six forms; any
                     // other size gets an empty array.
                     String[] pronouns = tense.forms.size() == N_DEFAULT_FORMS ? "1. Sg.|2. Sg.|3. Sg.|1. Pl.|2. Pl.|3. Pl.".split("\\|") : new String[] {};
                     
                     for (VerbForm form : tense.forms)
                     {
                        String[] card = new String[9];
                        form.addNextCard(card, pronouns, iForm++, lang, true);
                        if (noFilter || (addOnlyModelTenses && isModel) || (onlyIrregular && (card[4].contains(MARK_IRREGULAR_START) || card[4].contains(ORTHO_CHANGE_START))) || (onlySuffixForm && isSuffixForm))
                           if (!form.form.isEmpty())
                           {
                              if (generateActiveCards)
                              {
                                 b.append(",").append(getUniqueIdCards(true, oneCardPerTense, card[0], lang));
                                 nGeneratedCards++;
                                 mVerbGenerated = true;
                              }
                              if (generatePassiveCards)
                              {
                                 b.append(",").append(getUniqueIdCards(false, oneCardPerTense, card[0], lang));
                                 nGeneratedCards++;
                                 mVerbGenerated = true;
                              }
                           }
                     }
                  }
               }
               else
               {
                  // Inc ids even if no ids are generated for the current tense:
                  VerbTense.sId++;
                  VerbForm.sId += tense.forms.size();
               }
            }
            // Advances once per mood, whether or not the mood produced anything.
            mIdx++;
         }
      }
      
      // Drops the leading comma. For example, ids 11 and 12 give "11,12", and no ids give "".
      return b.length() > 0 && nGeneratedCards > 0 ? b.substring(1) : "";
   }

   /////////////////////////////////////////////////
   // generate all multiplied (active + passive) cards
   public String generateCards(String shortLanguageName, String tenseFlags, boolean showAllTenses, boolean generateActiveCards, boolean generatePassiveCards, boolean addOnlyModelTenses, boolean onlyIrregular, boolean onlySuffixForm, boolean oneCardPerTense, boolean vxajson)
   {
      String lang = Tools.getLangShortLower(shortLanguageName);
      StringBuilder b = new StringBuilder();
      // The header is written first, so the early return below still returns it.
      addVerbNodeHeader(b, lang, generateActiveCards, generatePassiveCards, oneCardPerTense, vxajson);
      boolean noFilter = !addOnlyModelTenses && !onlyIrregular && !onlySuffixForm;
      String irr = "";

      if (!generatePassiveCards && !generateActiveCards)
      {
         // A table card needs an infinitive and, unless the verb is a suffix form or has no
         // translation, a translation for this language. Otherwise only the header is returned.
         if (infinitive.isEmpty() || (translations.get(lang) == null && !isSuffixForm && !hasNoTranslation))
            return b.toString();

         b.append("\n");
         b.append(getCardIdConjugatedCards(lang));
         b.append("\t");
         b.append("Conjugation Card");
         // Label precedence is irregular, then model, then suffix. A model verb with one irregular
         // form is labelled " (irreg.)".
         b.append(irr = (hasIrregular() ? " (irreg.)" : isModel ? " (model)" : isSuffixForm ? " (suffix)" : ""));
         b.append("\t");
         b.append(infinitive);
         if (isSuffixForm || hasNoTranslation)
            b.append("\t-");
         else
         {
            b.append("\t");
            // Newlines in a translation become "; ", so the row stays on one line.
            b.append(translations.get(lang).replace("\n", "; "));
         }
         b.append("\t");
         // The table is serialized without header or pronouns, and " ///" replaces its newlines so
         // it fits in one tab-separated cell.
         b.append(serialize(false, false, false).replace("\n", " ///"));
         b.append("\t");
         b.append("V");
         b.append("\t");
         b.append("Verbix");
         // This path always yields exactly one card.
         nGeneratedCards = 1;
         return b.toString();
      }
      else
      {
         resetIdx();
         enableTenses(tenseFlags, showAllTenses);

         // One row stands for both an active and a passive card when both are requested, so 5 rows
         // count as 10 cards.
         int multiplyWith = (generateActiveCards && generatePassiveCards) ? 2 : 1;
         nGeneratedCards = 0;
         mVerbGenerated = false;
         for (VerbMood mood : moods)
         {
            for (VerbTense tense : mood.tenses)
            {
               if (tense.enabled)
               {
                  if (oneCardPerTense)
                  {
                     String[] card = new String[9];
                     tense.addNextCard(card, lang, true);
                     if (noFilter || (addOnlyModelTenses && isModel) || (onlyIrregular && (card[4].contains(MARK_IRREGULAR_START) || card[4].contains(ORTHO_CHANGE_START))) || (onlySuffixForm && isSuffixForm))
                     {
                        b.append("\n");
                        // Newlines inside cells become <br>, so each card occupies a single row.
                        b.append(Tools.concatStrings(card, "\t").replace("\n", "<br>"));
                        nGeneratedCards += multiplyWith;
                        mVerbGenerated = true;
                     }
                  }
                  else
                  {
                     int iForm = 0;
                     String[] pronouns = tense.forms.size() == N_DEFAULT_FORMS ? "1. Sg.|2. Sg.|3. Sg.|1. Pl.|2. Pl.|3. Pl.".split("\\|") : new String[] {};
                     for (VerbForm form : tense.forms)
                     {
                        String[] card = new String[9];
                        form.addNextCard(card, pronouns, iForm++, lang, true);
                        if (noFilter || (addOnlyModelTenses && isModel) || (onlyIrregular && (card[4].contains(MARK_IRREGULAR_START) || card[4].contains(ORTHO_CHANGE_START))) || (onlySuffixForm && isSuffixForm))
                           if (!form.form.isEmpty())
                           {
                              b.append("\n");
                              b.append(Tools.concatStrings(card, "\t").replace("\n", "<br>"));
                              nGeneratedCards += multiplyWith;
                              mVerbGenerated = true;
                           }
                     }
                  }
               }
               else
               {
                  // Inc ids even if no cards are generated for the current tense:
                  VerbTense.sId++;
                  VerbForm.sId += tense.forms.size();
               }
            }
            mIdx++;
         }
      }

      // Drops the header's leading newline. When no card was counted, irr is returned, and this
      // branch leaves it as "".
      return b.length() > 0 && nGeneratedCards > 0 ? b.substring(1) : irr;
   }
   
   /////////////////////////////////////////////////
   // Generate single cards, active OR passive ONLY
   public String generateCardsToPlay(String shortLanguageName, String lang, String tenses, boolean showAllTenses, String people, boolean randomPerson, boolean showAllPeople, boolean oneCardPerTense, boolean active)
   {
      StringBuilder b = new StringBuilder();
      // Counters are reset so card ids for play are numbered from zero, like the other generators.
      resetIdx();
      int iPers = 0;
      String firstPeople = people;
      // All-people mode masks every position up to the length of people, which the ten-character
      // literal limits to 10.
      if (showAllPeople)
         firstPeople = "xxxxxxxxxx".substring(0, people.length());

      if (randomPerson)
      {
         int len = firstPeople.length();
         int iStart = Tools.random.nextInt(len);
         int iMax = 0;
         while (firstPeople.charAt(iStart = ++iStart % len) == ' ' && iMax++ < len * 2);
         firstPeople = "                    ".substring(0, iStart) + 'x' + (iStart < len - 1 ? "                    ".substring(iStart + 1, len) : "");
      }

      enableTenses(tenses, showAllTenses);
      // New lists are created on each call, so they describe only this call's cards.
      activeTenses = new ArrayList<VerbTense>();
      activePersons = new ArrayList<Integer>();
      for (VerbMood mood : moods)
      {
         for (VerbTense tense : mood.tenses)
         {
            // A tense needs its own flag and its mood's flag.
            if (tense.enabled && mood.enabled)
            {
               if (oneCardPerTense)
               {
                  String[] card = new String[9];
                  // Tense cards receive lang, while the per-form cards below receive
                  // shortLanguageName.
                  tense.addNextCard(card, lang, active);
                  b.append("\n");
                  b.append(Tools.concatStrings(card, "\t").replace("\n", "<br>"));
                  
                  activeTenses.add(tense);
               }
               else
               {
                  String[] pronouns = tense.forms.size() == N_DEFAULT_FORMS ? "1. Sg.|2. Sg.|3. Sg.|1. Pl.|2. Pl.|3. Pl.".split("\\|") : new String[] {};
                  
                  for (VerbForm form : tense.forms)
                  {
                     // iPers is the form's position within its tense, reset after each tense. A
                     // card is made only when the mask is set at that position and the form is not
                     // empty.
                     if (iPers < firstPeople.length() && (firstPeople.charAt(iPers) != ' ' && !form.form.isEmpty()))
                     {
                        String[] card = new String[9];
                        form.addNextCard(card, pronouns, iPers, shortLanguageName, active);
                        b.append("\n");
                        b.append(Tools.concatStrings(card, "\t"));
                  
                        activeTenses.add(tense);
                        activePersons.add(iPers);
                     }
                     iPers++;
                  }
               }
            }
            else
               VerbForm.sId += tense.forms.size();
            iPers = 0;
         }
         mIdx++;
         iPers = 0;
      }
      return b.length() > 0 ? b.substring(1) : "";
   }
   
   /////////////////////////////////////////////////
   public void setPronounTo(int idxPronoun, String s)
   {
      // Sets the pronoun at one slot in every tense that has that slot, leaving empty forms
      // untouched.
      for (VerbMood mood : moods)
      {
         for (VerbTense tense : mood.tenses)
            if (idxPronoun < tense.forms.size())
            {
               VerbForm form = tense.forms.get(idxPronoun);
               if (!form.form.isEmpty())
                  form.pronoun = s;
            }
      }
   }
   
   /////////////////////////////////////////////////
   public void clearForms()
   {
      // Keeps moods, tenses, slots and pronouns; only the form text and IPA are blanked.
      for (VerbMood mood : moods)
         for (VerbTense tense : mood.tenses)
            for (VerbForm form : tense.forms)
            {
               form.form = "";
               form.ipa = "";
            }
   }

   /////////////////////////////////////////////////
   public void fillUpTensesTo(int nForms)
   {
      // Appends empty forms until each tense reaches nForms. Tenses that are already longer are
      // left as they are.
      for (VerbMood mood : moods)
         for (VerbTense tense : mood.tenses)
            while (tense.forms.size() < nForms)
               tense.forms.add(new VerbForm(this, mood, tense));
   }

   /////////////////////////////////////////////////
   public int getNTenses()
   {
      // Counts every tense, whether enabled or not.
      int nTenses = 0;
      for (VerbMood m : moods)
         nTenses += m.tenses.size();
      return nTenses;
   }

   /////////////////////////////////////////////////
   private void resetIdx()
   {
      // Zeroes the verb's, each mood's and the two static counters, so a new generation pass
      // numbers its cards from the start.
      mIdx = 0;
      for (VerbMood mood : moods)
         mood.resetIdx();

      VerbTense.sId = 0;
      VerbForm.sId = 0;
   }

   /////////////////////////////////////////////////
   public String getSimilarForms(VerbTense tenseThis, int idxPronounThis, String tenses, boolean showAllTenses, String people, boolean getPronounsFromThis, boolean useAllPeople)
   {
      // Builds a list of forms, each ending in ";". First come the other persons of the same tense
      // that are set in people (unless getPronounsFromThis), then the same person in every other
      // enabled tense. For example, forms a, b, c with index 0 and people "xx " start with "b;".
      enableTenses(tenses, showAllTenses);
      StringBuilder b = new StringBuilder();

      if (!getPronounsFromThis)
      {
         for (int i=0; i<tenseThis.forms.size(); i++)
            if (i != idxPronounThis && i < people.length() && people.charAt(i) != ' ')
            {
               b.append(tenseThis.forms.get(i).form);
               b.append(";");
            }
      }

      for (VerbMood mood : moods)
         for (VerbTense tense : mood.tenses)
            if ((showAllTenses || tense.enabled) && tenseThis != tense && idxPronounThis < tense.forms.size())
            {
               b.append(tense.forms.get(idxPronounThis).form);
               b.append(";");
            }
      return b.toString();
   }

   /////////////////////////////////////////////////
   public String serialize(boolean includeHeader, boolean includePronouns, boolean multiLine)
   {
      // Lines are "v1", header lines I, L, X and R, then "M | name" and "T | name" blocks, each
      // followed by indented "n | pronoun | form | ipa" rows.
      StringBuilder b = new StringBuilder("v" + VERSION);

      // header
      if (includeHeader)
      {
         b.append("\nI | ");
         b.append(infinitive);
         b.append("\nL | ");
         b.append(verbLC);
         b.append("\nX");
         // hasNoTranslation gives a bare "X", a suffix form gives "X | -", and otherwise the
         // code►text pairs follow in HashMap order.
         if (!hasNoTranslation)
         {
            if (isSuffixForm)
               b.append(" | -");
            else
               for (String k : translations.keySet())
               {
                  b.append(" | ");
                  b.append(k);
                  b.append("\u25ba");
                  b.append(translations.get(k));
               }
         }
         if (isModel)
            b.append("\nR");
      }
      
      // moods
      for (VerbMood m : moods)
      {
         b.append("\n\nM | ");
         b.append(m.name);

         // tenses
         for (VerbTense t : m.tenses)
         {
            b.append("\n\nT | ");
            b.append(t.name);

            int iForm = 1;
            // forms
            for (VerbForm f : t.forms)
            {
               // Empty forms are skipped unless pronouns are wanted, but iForm counts every slot.
               // A blank first form followed by "b" is written as "2 | p | b", which deSerialize
               // puts back in slot 2.
               if (!f.form.isEmpty() || includePronouns)
               {
                  b.append("\n   "); // make it more readable
                  // order list
                  b.append(iForm);

                  // pronouns
                  b.append(" | ");
                  b.append(f.pronoun);

                  // form
                  b.append(" | ");
                  b.append(f.form);

                  // ipa
                  if (!f.ipa.isEmpty())
                  {
                     b.append(" | ");
                     b.append(f.ipa);
                  }
               }
               iForm++;
            }
         }
      }
      
      String result = b.toString();
      if (multiLine)
         result = Constants.REMOVE_EXTRA_SPACES_AROUND_PIPES.matcher(Constants.REMOVE_EXTRA_LINES.matcher(result).replaceAll("\n").replace("\n\n", "\n")).replaceAll("|");

      return result;
   }

   /////////////////////////////////////////////////
   public String deSerialize(String verb, boolean clear, boolean multiLine)
   {
      // Returns "" on success, or the first error message found.
      VerbMood mood = null;
      VerbTense tense = null;
      String line = "";
      String name = "";
      int vers = 0;
      String verbFixed;

      if (multiLine)
         verbFixed = Constants.REMOVE_EXTRA_SPACES_AROUND_PIPES.matcher(Constants.REMOVE_EXTRA_LINES.matcher(verb).replaceAll("\n").replace("\n\n", "\n")).replaceAll("|");
      else
         verbFixed = verb;

      try
      {
         // The limit of -1 keeps trailing empty fields, so an empty pronoun or form is still a
         // separate element.
         String[] lines = verbFixed.split("\n", -1);
         if (clear)
         {
            // clear resets only the translations and parse state; moods already present are kept,
            // and the parsed moods are appended to them.
            line = "";
            name = "";
            translations = new HashMap<String, String>();
            vers = 0;
         }

         for (int j=0, n=lines.length; j < n; j++)
         {
            line = lines[j];
            if (!line.isEmpty())
            {
               String[] elements = line.split("\\|", -1);
               elements[0] = elements[0].trim();
               
               // Only the first character of the trimmed first field picks the line type, and
               // blank lines are skipped.
               if (!elements[0].isEmpty())
                  switch (elements[0].charAt(0))
                  {
                     case 'v':
                        name = elements[0];
                        // The version token must be "v" followed by an integer; anything else
                        // returns at once.
                        if (name.length() < 2)
                           return "versionCode unknown: " + name;
                        try { vers = Integer.parseInt(elements[0].substring(1)); }
                        catch (NumberFormatException e) { return "versionCode unknown: " + name; }
                        break;
                     case 'R':
                        isModel = true;
                        break;
                     case 'I':
                        infinitive = elements[1].trim();
                        break;
                     case 'L':
                        verbLC = elements[1].trim().toLowerCase(Locale.US);
                        break;
                     case 'M':
                        // The previous mood is checked for tenses before a new one is opened.
                        if (mood != null && mood.tenses.isEmpty())
                           return "Mood contains no tenses: " + mood.name;
                        if (elements.length < 2)
                           return "Mood definition has no name defined: " + line;
                        mood = new VerbMood(this, elements[1].trim());
                        moods.add(mood);
                        break;
                     case 'T':
                        if (tense != null && tense.forms.isEmpty())
                           return "Mood " + mood.name + ": Tense contains no forms: " + tense.name;
                        if (elements.length < 2)
                           return "Tense definition has no name defined: " + line;
                        tense = new VerbTense(this, mood, elements[1].trim());
                        mood.tenses.add(tense);
                        break;
                     case 'X':
                        if (elements.length == 1)
                           hasNoTranslation = true;
                        else if (elements[1].trim().equals("-"))
                           isSuffixForm = true;
                        else
                           for (int i=1; i<elements.length; i++)
                           {
                              // Each value is split on ►. For example, "en►to speak" stores key
                              // "en" with "to speak".
                              String[] trans = elements[i].trim().split("\u25ba");
                              translations.put(trans[0], trans[1]);
                           }
                        break;
                     case '1':
                     case '2':
                     case '3':
                     case '4':
                     case '5':
                     case '6':
                     case '7':
                     case '8':
                     case '9':
                        // A form line needs at least a number, a pronoun and a form, and the
                        // pronoun may be empty.
                        if (elements.length < 3)
                           return "Form definition needs to have number, pronoun (may be empty and form: " + line;
                        
                        VerbForm form = new VerbForm(this, mood, tense);
                        form.pronoun = elements[1].trim();
                        form.form = elements[2].trim();
                        // Each colour tag found sets a flag on the form; only "irr", "ortho" and
                        // "old" are recognized.
                        Matcher match = Constants.PATTERN_COLOR_TAGS.matcher(form.form);
                        while (match.find())
                        {
                           String tag = match.group(1);
                           if (tag.equals("irr"))
                              form.isIrregular = true;
                           else if (tag.equals("ortho"))
                              form.hasOrtoChange = true;
                           else if (tag.equals("old"))
                              form.isObsolete = true;
                        }
                        if (elements.length >= 4)
                           form.ipa = elements[3];

                        // The slot comes from the first digit only, so "3" gives slot 2 and "10"
                        // gives slot 0. Empty forms pad the tense first: a tense with one form
                        // gets one empty form and then the new form at index 2.
                        int iForm = elements[0].charAt(0) - '1';
                        while (iForm > tense.forms.size())
                           tense.forms.add(new VerbForm(this, mood, tense));
                        tense.forms.add(iForm, form);
                        break;
                     default:
                        return "Verb: " + infinitive + ", Unknown tag: " + line;
                  }
            }
         }
      }
      catch (Exception e)
      {
         // A failure during parsing is logged and handled here, and the checks below still run on
         // whatever was parsed.
         Tools.logProg("line: " + line);
         if (verbFixed != null)
            Tools.logProg("verb: " + verbFixed.replace("\n", "_"));
         Tools.handleException(e);
      }

      // Checks run in a fixed order, and the first failure is returned.
      if (vers != VERSION)
         return "versionCode unknown: " + name;
      if (infinitive.isEmpty())
         return "Infinitive not defined!";
      if (verbLC.isEmpty())
         return "Language not defined!";
      if (translations.isEmpty() && !isSuffixForm && !hasNoTranslation)
         return "No translations defined!";
      if (moods.isEmpty())
         return "No moods defined";
      if (verbFixed.contains("</td><td>"))
         return NEW_VERBIX_FORMAT_ERROR;
      
      for (VerbMood m : moods)
      {
         // This re-checks every mood and tense, including the last ones, which the in-loop checks
         // never reach.
         if (m != null && m.tenses.isEmpty())
            return "Mood contains no tenses: " + m.name;
         for (VerbTense t : m.tenses)
            if (t != null && t.forms.isEmpty())
               return "Mood " + m.name + ": Tense contains no forms: " + t.name;
      }

      // Padding to six forms happens only when every check has passed.
      fillUpTensesTo(N_DEFAULT_FORMS);
      
      return "";
   }

   /////////////////////////////////////////////////
   @Override
   public String toString()
   {
      // Lists and logs show the verb by its infinitive.
      return infinitive;
   }
}
