package com.SeldeVo.MemorionV2;

/**
 * Verb form implements a form of a single verb
 * 
 */

public class VerbForm {
	Verb verb;
	VerbMood mood;
	VerbTense tense;
	String pronoun, form;
	boolean isIrregular, hasOrtoChange, isObsolete;
	String ipa;
	/**
	 * Shared by all forms and incremented once per card, so card ids are unique only within the
	 * running process.
	 */
	static int sId;
	
	/**
	 * Constructor for a empty verb form
	 * @param verb root verb
	 * @param mood parent verb mood
	 * @param tense parent verb tense
	 */
	public VerbForm(Verb verb, VerbMood mood, VerbTense tense) {
		pronoun = "";
		form = "";
		isIrregular = false;
		hasOrtoChange = false;
		isObsolete = false;
		ipa = "";
		this.verb = verb;
		this.tense = tense;
		this.mood = mood;
	}
	
	/**
	 * Constructor  for a verb form with form string containing pronoun, infinitive form and optionally ortho- and irregular flags
	 * @param verb root verb
	 * @param mood parent verb mood
	 * @param tense parent verb tense	 
	 * @param pronoun verb pronoun
	 * @param form verb infinitive form with optional flags
	 * @param ipa IPA of verb form
	 */
	public VerbForm(Verb verb, VerbMood mood, VerbTense tense, String pronoun, String form, String ipa) {		
		this.pronoun = "";
		this.form = "";
		isIrregular = false;
		hasOrtoChange = false;
		isObsolete = false;
		this.ipa = "";
		this.verb = verb;
		this.tense = tense;
		this.mood = mood;
		this.pronoun = pronoun.trim();
		this.form = form.trim();
		// The tag markers stay inside the stored form text. The flags are only derived from their
		// presence.
		isIrregular = form.contains("<irr>");
		hasOrtoChange = form.contains("<ortho>");
		isObsolete = form.contains("<old>");
		this.ipa = (ipa != null) ? ipa.trim() : "";
	}
	
	/**
	 * Constructor for a verb form with separate form information 
	 * @param verb root verb
	 * @param mood parent verb mood
	 * @param tense parent verb tense 
	 * @param pronoun verb pronoun
	 * @param form verb infinitive form
	 * @param isIrregular true if irregular
	 * @param hasOrtoChange true if and orthographic change is applied to infinitive
	 * @param isObsolete true if form is obsolete
	 * @param ipa verb IPA
	 */	
	public VerbForm(Verb verb, VerbMood mood, VerbTense tense, String pronoun, String form, boolean isIrregular, boolean hasOrtoChange, boolean isObsolete, String ipa) {
		this.pronoun = "";
		this.form = "";
		this.isIrregular = false;
		this.hasOrtoChange = false;
		this.isObsolete = false;
		this.ipa = "";
		this.verb = verb;
		this.tense = tense;
		this.mood = mood;
		this.pronoun = pronoun.trim();
		this.form = form.trim();
		// At most one wrapping tag is added, with irregular taking precedence over ortho and ortho
		// over obsolete. All three flags are still stored as passed.
		if (isIrregular) {
			this.form = "<irr>" + this.form + "</irr>";
		} else if (hasOrtoChange) {
			this.form = "<ortho>" + this.form + "</ortho>";
		} else if (isObsolete) {
			this.form = "<old>" + this.form + "</old>";
		}
		this.isIrregular = isIrregular;
		this.hasOrtoChange = hasOrtoChange;
		this.isObsolete = isObsolete;
		this.ipa = (ipa != null) ? ipa.trim() : "";
	}
	
	/**
	 * Create html string for a form object
	 * @param result to store html string
	 * @param toMemorionFormat if true pronouns are embedded in small tags
	 */
	public void getFormattedText(StringBuilder result, boolean toMemorionFormat) {	
		// Example: pronoun "ich" and form "bin" give "<small>ich</small> | bin". An empty pronoun
		// adds no separator.
		if (toMemorionFormat) {
			if (!pronoun.isEmpty()) {
				result.append("<small>").append(pronoun).append("</small>").append(" | ");
			}
		} else if (!pronoun.isEmpty()) {
			result.append(pronoun).append(" | ");
		}
		result.append(form);
		if (!ipa.isEmpty()) {
			result.append(" <i>" + ipa + "</i>");
		}
	}
	
	/**
	 * Add one form to the memorion card array
	 * @param cardArray to add the verb form
	 * @param extraInfos array containing initial vocabulary extra information 
	 * @param paramsIndex index of the parameter containing the verb extra information
	 * @param translation string containing the translation information
	 * @param removeIrregular if false, the color emphasis is removed from the irregular verb forms
	 * @return false
	 */
	public boolean addNextCard(String[] cardArray, String[] extraInfos, int paramsIndex, String translation, boolean removeIrregular) {
		// Card slots are 0 id, 1 form, 2 infinitive, 3 translation, 4 tense text, 5 lesson label,
		// 6 category, 7 pronoun and 8 extra info. cardArray needs at least nine entries.
		cardArray[0] = String.valueOf(sId++);					// id
		cardArray[1] = form;
		if (!removeIrregular) { 
			cardArray[1] = Constants.REMOVE_COLOR_IRREGULAR.matcher(cardArray[1]).replaceAll("");
		}
		if (!ipa.isEmpty()) {	
			cardArray[1] += "<br /><i>" + ipa + "</i>";
		}
		cardArray[2] = verb.infinitive;
		if (!verb.isSuffixForm && !verb.hasNoTranslation) {
			cardArray[3] = verb.translations.get(translation);		
		} else {
			cardArray[3] = "-";	
		}
		// A key missing from the translations falls back to the key itself.
		if (cardArray[3] == null) {
			cardArray[3] = translation;	
		}
		
		StringBuilder sb = new StringBuilder();
		tense.getFormattedText(sb, "///", true, false);		
		// Drops the leading "///" that the prefix writes before the tense header.
		cardArray[4] = sb.substring(3);				
		cardArray[5] = "V";						// lesson label
		if (tense.name.isEmpty()) {				// store mood if there is no tense
			cardArray[6] = mood.name;				// category
		} else {
			cardArray[6] = tense.name;				// category
			if (!mood.name.isEmpty() && verb.mIdx > 0) {
				cardArray[6] += "///" + mood.name;	
			}
		}		
		cardArray[7] = pronoun;
		// A null or too short extraInfos gives an empty extra info.
		cardArray[8] = (extraInfos != null && paramsIndex < extraInfos.length) ? extraInfos[paramsIndex] : "";		
		
		return false;
	}
	
	/**
	 * Restore all verb forms including contained forms from decoded save string
	 * @param version version of the save file, depending on the version the string is differently parsed
	 * @param stringVals array of strings containing all information for all vocabularies
	 * @param index first index in stringVals-array to be parsed
	 * @return values-index containing the next values string part
	 */
	public int analyseSavedString(int version, String[] stringVals, int index) {
		if (version == 1) {
			// Limit -1 keeps an empty trailing IPA field, so six fields are always expected, in
			// the order written by appendToSaveString.
			String [] tmp = stringVals[index].split("\u2502", -1);
			pronoun = tmp[0];
			form = tmp[1];
			isIrregular = tmp[2].equals("i");
			hasOrtoChange = tmp[3].equals("t");
			isObsolete = tmp[4].equals("t");
			ipa = tmp[5];
			++index;
		}
		return index;
	}
	
	/**
	 * Store all forms including all included forms in the save string
	 * @param sb String builder to hold the list of verb forms
	 */
	public void appendToSaveString(StringBuilder sb) {
		// The field order must match analyseSavedString. A pronoun, form or IPA containing a tab
		// or U+2502 would shift every later field when parsed.
		sb.append("\t").append(pronoun).append("\u2502").append(form).append("\u2502").append(isIrregular?"i":"r").append("\u2502").append(hasOrtoChange?"t":"f").append("\u2502").append(isObsolete?"t":"f").append("\u2502").append(ipa);
	}
	
	@Override
	public String toString() {
		return pronoun + " " + form;
	}
}
