package com.SeldeVo.MemorionV2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
 * List of known (imported) verbs of different languages, keyed by a hash of infinitive and language
 */public class VerbMap {
	 final int VERSION = 1;
	 HashMap<Long, String> verbMap = null;
	 HashMap<String, ArrayList<Long>> languageMap = null;
	 
	 public 	VerbMap() {
	 }	
	 
	 /**
	  * Import map file of predefined verbs
	  * @param context activity context
	  */
	 public void importMap(Context context) {
		 // The map is loaded only once. Later calls do nothing while verbMap is set.
		 if (verbMap == null) {
			boolean isEmbeddedList = true; 
			// The asset list is tried first. The file in the Private folder is read only when the
			// asset is empty.
			String content = Alerts.readFileFromAssets(context, "Wizards/VerbMap.txt", false);
			if (content.isEmpty()) {
				isEmbeddedList = false;
				content = FileIo.readFromFile(Settings.mSdPath + "/Private", "VerbMap.txt");
			}
			verbMap = new HashMap<Long, String>();
			languageMap = new HashMap<String, ArrayList<Long>>();
			if (!content.isEmpty()) {
				String[] result = content.split("\n");
				for (String r: result) {
					// Each line is one serialized verb with its newlines replaced by "¶". Lines
					// with fewer than four fields are skipped. The key is infinitive plus tab plus
					// language, and a part without its prefix stays empty.
					String [] fields = r.split("¶");
					if (fields.length > 3) {
						String hash = "";
						if (fields[1].startsWith("I|")) { 
							hash = fields[1].substring(2);		// infinitive
						}
						String lang = "";
						if (fields[2].startsWith("L|")) {		
							lang = fields[2].substring(2);		// language
							hash += ("\t" + lang);
						}
						long longHash = Tools.getLongHash(hash);

						// add verb to verb map
						verbMap.put(longHash, r);

						// add verb to language map
						ArrayList<Long> idList = languageMap.get(lang);
						if (idList == null) {
							idList = new ArrayList<Long>();
						}
						if (!idList.contains(longHash)) {
							idList.add(longHash);
						}
						// Stored again because the list may be new.
						languageMap.put(lang, idList);
					}
				}				
			}

			// store verb-map in Private Folder
			if (isEmbeddedList && Tools.isVolkersDevice) {
				exportMap();
			}
		}
	 }
	 
	 /**
	  * Write internal verb map to file
	  */
	 public void exportMap() {		 
		 // generate sorted list
		 final StringBuilder sb = new StringBuilder();
		 // Output is grouped by language and sorted within each group. The group order follows
		 // HashMap iteration and is not fixed.
		 for (String lang: languageMap.keySet()) {
			 ArrayList<Long> idList = languageMap.get(lang);
			 String [] sortedList = new String[idList.size()];
			 int ii = 0;
			 for (Long id: idList) {
				 sortedList[ii++] = verbMap.get(id);
			 }
			 Arrays.sort(sortedList);
					 
			 // generate string
			 sb.append("\n").append(Tools.concatStrings(sortedList, "\n")).append("\n");
		}
				   
		 // write the text file
		 if (sb.length() > 0) {
			 // substring(1) drops the first newline. Later groups remain separated by a blank
			 // line.
			 FileIo.writeToFile(sb.substring(1), Settings.mSdPath + "/Private", "VerbMap.txt");
		 }
	 }
	 	 
	 /**
	  *  add verb to internal Map
	  * @param verb the verb to be added
	  * @return true if the verb was added to the map or its content changed, false if already existing with same content
	  */
	 public boolean addVerb(Verb verb) { 
		 // The key must be built like the one in importMap, so importMap has to run first; until
		 // then verbMap is null.
		 String hash = verb.infinitive.trim() + "\t" + verb.verbLC;
		 long longHash = Tools.getLongHash(hash);
		 String oldval = verbMap.get(longHash);
		 // Newlines become "¶" so each verb stays on one line of the file. getVerb reverses this.
		 String newval = verb.serialize(true, false, true).replace("\n", "¶");

		 if (oldval != null && oldval.equals(newval)) { 
			 return false;							// already existing with same content
		 }
		 verbMap.put(longHash, newval);					// add new entry to verb map
			
		 ArrayList<Long> idList = languageMap.get(verb.verbLC);
		 if (idList == null) {
			 idList = new ArrayList<Long>();
		 }
		 if (!idList.contains(longHash)) {
			 idList.add(longHash);
		 }		 
		 languageMap.put(verb.verbLC, idList);			// add new entry to language map
		 
		 return true;
	 }
	 
	 /**
	  * Fetch verb from internal map
	  * @param infinitive verb infinitive to search for
	  * @param lang verb language to search for
	 * @return verb object or null if verb was not found
	 */
	public Verb getVerb(String infinitive, String lang) {
		 // The infinitive is used as passed, so callers must trim it to match keys built by
		 // addVerb.
		 String hash = infinitive + "\t" + Tools.getLangShortLower(lang);
		 long longHash = Tools.getLongHash(hash);
		 String oldval = verbMap.get(longHash);
		 if (oldval != null) {
			 Verb verb = new Verb();
			 verb.deSerialize(oldval.replace("¶", "\n"), true, false);
			 return verb;
		 }
		 return null;
	 }
	 
	 /**
	  * Fetch any verb of the searched language from internal map
	  * @param lang verb language to search for
	  * @return verb object or null if no verb of this language was found
	  */
	 public Verb getVerb(String lang) {
		 lang = Tools.getLangShortLower(lang);
		 ArrayList<Long> idList = languageMap.get(lang);
		 if (idList != null && idList.size() > 0) {
			 // Returns the first verb recorded for the language.
			 long longHash = idList.get(0);
			 String oldval = verbMap.get(longHash);
			 if (oldval != null) {
				 Verb verb = new Verb();
				 verb.deSerialize(oldval.replace("¶", "\n"), true, false);
				 return verb;
			 }
		 }
		 return null;
	 }
}
