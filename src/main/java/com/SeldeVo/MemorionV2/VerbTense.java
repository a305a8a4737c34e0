package com.SeldeVo.MemorionV2;

import java.util.ArrayList;

/*
 * Data structure for a verb tense (e.g. past tense)
 */
public class VerbTense {
	VerbMood mood;						// Parent mood	
	ArrayList<VerbForm> forms;			// collection of forms			
	String name;			
	int mIdx = 0;
	Verb verb;
	boolean enabled;	
	/**
	 * Shared by all tenses. Card ids combine it with infinitive and translation.
	 */
	static int sId;

	public VerbTense(Verb verb, VerbMood mood) {
		enabled = true;
		this.verb = verb;
		this.mood = mood;
		name = "";
		forms = new ArrayList<VerbForm>();
	}	

	public VerbTense(Verb verb, VerbMood mood, String name) {
		enabled = true;
		this.verb = verb;
		this.mood = mood;
		this.name = name;
		forms = new ArrayList<VerbForm>();
	}
	
	/**
	 * Check if a tense object contains irregular forms
	 * @return true if the tense contains irregular forms
	 */
	public boolean hasIrregular() {
		for (VerbForm f: forms) {
			// Orthographic changes count as irregular here.
			if (f.isIrregular || f.hasOrtoChange) {
				return true;
			}
		}
		return false;
	}	
	
	public void addParentheisToPronouns() {		
		for (VerbForm f: forms) {
			// Pronouns already starting with "(" are skipped, so repeated calls do not wrap twice.
			if (!f.pronoun.isEmpty() && !f.pronoun.startsWith("(")) {
				f.pronoun = "(" + f.pronoun + ")";
			}
		}		
	}
	
	/**
	 * Create all selectable texts of the tree structured tenses list 
	 * @param checkItems	list of java objects which are displayed
	 * @param verbIndexList	verb index per item, negative for tenses
	 * @param verbIndex		id of the stored verb
	 */
	public void addCheckboxTexts(ArrayList<CharSequence> checkItems, ArrayList<Integer> verbIndexList, int verbIndex) {
		if (!name.isEmpty()) {
			checkItems.add("   - " + name);
			// The negated index marks a tense row. For verbIndex 0 both rows hold 0 and cannot be
			// told apart.
			verbIndexList.add(-verbIndex);
		}
	}

	/**
	 * Formats the tense and forms information into a html string
	 * @param sb to add the tenses information
	 * @param prefix e.g. linefeed (\n)
	 * @param addTenseName to display if true
	 * @param toMemorionFormat if true pronouns are embedded in small tags
	 */
	public void getFormattedText(StringBuilder sb, String prefix, boolean addTenseName, boolean toMemorionFormat) {
		// A header marker is always written, even when the name is left out.
		sb.append(prefix).append(addTenseName?"##[FSC]":"##[FSl]");
		if (addTenseName) sb.append(name);
		for (VerbForm f: forms) {
			// Forms with empty text are skipped, so no empty line is produced.
			if (!f.form.isEmpty()) {
				sb.append(prefix);
				f.getFormattedText(sb, toMemorionFormat);
			}
		}
	}

	/**
	 * Appends the tense name as html to the result
	 * @param result to add the tense name
	 * @param prefix e.g. linefeed (\n)
	 */
	public void getSelectedTenseText(StringBuilder result, String prefix) {
		result.append(prefix).append("<small> - ").append(name).append("</small>");		
	}	

	public void resetIdx() {
		mIdx = 0;
	}

	/**
	 * Add the next memorion card to cardArrayList
	 * @param cardArray is the array to be stored in the memorion card list
	 * @param translation key of the verb translation
	 * @param removeIrregular if false, the color emphasis is removed from the irregular verb forms
	 * @return false
	 */
	public boolean addNextCard(String[] cardArray, String translation, boolean removeIrregular) {		
		// Example: infinitive "sein", translation "to be" and sId 3 give "sein_to be_3".
		cardArray[0] = verb.infinitive + "_" + translation + "_" + String.valueOf(sId++);					// unique id
		if (name.isEmpty()) {
			cardArray[1] = mood.name;		// category
		} else {
			cardArray[1] = name;			// category
			// The mood name is appended only when verb.mIdx is above 0.
			if (!mood.name.isEmpty() && verb.mIdx > 0) {
				cardArray[1] += "///" + mood.name;	
			}
		}
		cardArray[2] = verb.infinitive;
		if (!verb.isSuffixForm && !verb.hasNoTranslation) {
			cardArray[3] = verb.translations.get(translation);		
		} else {
			cardArray[3] = "-";	
		}
		if (cardArray[3] == null) {
			cardArray[3] = translation;	
		}

		StringBuilder sb = new StringBuilder();
		getFormattedText(sb, "///", false, true);
		// Drops the leading "///" written before the header marker.
		cardArray[4] = sb.substring(3);
		if (!removeIrregular) { 
			cardArray[4] = Constants.REMOVE_COLOR_IRREGULAR.matcher(cardArray[4]).replaceAll("");
		}
		cardArray[5] = "V";							// lesson label
		cardArray[6] = "Verbix";
		cardArray[7] = "";
		cardArray[8] = "";
		return false;
	}	

	/**
	 * Restore all tenses including contained forms from decoded save string
	 * @param version version of the save file, depending on the version the string is differently parsed
	 * @param stringVals array of strings containing all information for all vocabularies
	 * @param index first index in stringVals-array to be parsed
	 * @return values-index containing the next values string part
	 */
	public int analyseSavedString(int version, String[] stringVals, int index) {
		if (version == 1) {
			// The read order mirrors appendToSaveString: name, form count, then each form.
			name = stringVals[index++];;						// tense name, e.g. "present tense"
			int count = Integer.parseInt(stringVals[index++]);	// number of forms contained in tense
			forms = new ArrayList<VerbForm>();
			for (int formIndex = 0; formIndex < count; ++formIndex) {
				VerbForm form = new VerbForm(verb, mood, this);		// get form object
				index = form.analyseSavedString(version, stringVals, index);
				forms.add(form);
			}
		}
		return index;
	}

	/**
	 * Store all forms including all included forms in the save string
	 * @param sb String builder to hold the list of verb forms
	 */
	public void appendToSaveString(StringBuilder sb) {		
		sb.append("\t").append(name);								// tense name, e.g. "present tense"
		sb.append("\t").append(forms.size());						// number of forms contained in tense
		for (VerbForm f: forms) {
			f.appendToSaveString(sb);
		}
	}

	@Override
	public String toString() {
		return name;
	}

}
