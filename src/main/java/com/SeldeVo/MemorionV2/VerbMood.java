package com.SeldeVo.MemorionV2;

import android.text.Html;

import java.util.ArrayList;

/*
 * Data structure for a verb mood (e.g. indicative, conditional etc.)
 */
public class VerbMood {
	String name;		// mood name
	int mIdx = 0;		// counter for displayed moods
	Verb verb;			// root verb
	ArrayList<VerbTense> tenses;
	boolean enabled;

	/**
	 * Class constructor
	 * @param verb parent verb
	 */
	public VerbMood(Verb verb) {
		enabled = false;
		this.verb = verb;
		this.name = "";
		tenses = new ArrayList<VerbTense>();
	}

	/**
	 * Class constructor
	 * @param verb parent verb
	 * @param name mood name
	 */
	public VerbMood(Verb verb, String name) {
		enabled = false;
		this.verb = verb;
		this.name = name;
		tenses = new ArrayList<VerbTense>();
	}

	/**
	 * Check if a mood contains tenses with ortho or irregular forms
	 * @return true if the mood contains irregular forms
	 */
	public boolean hasIrregular() {
		for (VerbTense t: tenses) {
			if (t.hasIrregular()) { 
				return true;
			}
		}
		return false;
	}

	/**
	 * Create all selectable texts of the tree structured list. Moods are realised on the very left side
	 * @param checkItems	list of java objects which are displayed
	 * @param verbIndexList	verb index per item (positive = mood, negative = tense)
	 * @param verbIndex		id of the stored verb
	 */
	public void addCheckboxTexts(ArrayList<CharSequence> checkItems, ArrayList<Integer> verbIndexList, int verbIndex) {
		// The mood row and its tense rows share verbIndex. The mood stores it positive and tenses
		// store it negated.
		checkItems.add(Html.fromHtml("<big>" + name + "</big>"));
		verbIndexList.add(verbIndex);
		for (VerbTense tense: tenses) {
			tense.addCheckboxTexts(checkItems, verbIndexList, verbIndex);			
		}
	}

	/**
	 * Formats the moods and tenses and forms information into a html string
	 * @param html to add the moods information
	 */
	public void getFormattedText(StringBuilder html) {
		// Disabled moods add nothing. Unnamed tenses are always shown because they have no
		// checkbox of their own.
		if (enabled) {
			html.append("\n\n<big><b>").append(name).append("</b></big>");
			for (VerbTense tense: tenses) {
				if (tense.name.isEmpty() || tense.enabled) {
					tense.getFormattedText(html, "\n", true, false);
					html.append("\n");
				}
			}
		}
	}

	/**
	 * Formats the moods and tenses and forms information into a html string for restoring from 
	 * @param checkStateString coded string with check states, a blank marks an unchecked item
	 * @param checkIndex start position in check state string
	 * @return current check state index
	 */
	public int getSelectedTenseText(StringBuilder sbResult, String checkStateString, int checkIndex) {
		// One character per checkbox row: first the mood, then each named tense. A blank means
		// unchecked. A null string selects everything.
		if (checkStateString != null) {
			if (checkIndex >= checkStateString.length()) {
				// Returns an index advanced past this mood's tenses, so the caller continues after
				// them.
				return checkIndex + tenses.size();
			} else {
				boolean bVal = checkStateString.charAt(checkIndex++) != ' ';		
				if (!bVal) {					// if the mood checkbox is not selected: omit all sub items
					for (VerbTense t: tenses) {
						if (!t.name.isEmpty()) {
							++checkIndex;
						}
					}
					return checkIndex;
				}
			}		
		}
		if (checkIndex > 2) {
			verb.moreThanOneMood = true;
		}
		sbResult.append("\n").append(name);
		for (VerbTense tense: tenses) {
			// Unnamed tenses have no checkbox and consume no character.
			if (tense.name.isEmpty() || checkStateString == null) {
				tense.getSelectedTenseText(sbResult, "\n");
				continue;
			} else if (checkIndex >= checkStateString.length()) {
				// Once the string runs out, the remaining named tenses are left out.
				continue;
			}
			boolean bVal = checkStateString.charAt(checkIndex++) != ' ';
			if (bVal) {
				tense.getSelectedTenseText(sbResult, "\n");
			}
		}
		return checkIndex;
	}

	public void getSelectedTenseText(StringBuilder result) {
		if (enabled) {
			// Any mood after the first marks the verb as having several moods.
			if (verb.moods.indexOf(this) > 0) {
				verb.moreThanOneMood = true;
			}
			result.append("\n").append(name);
			for (VerbTense tense: tenses) {
				if (tense.enabled && !tense.name.isEmpty()) {
					tense.getSelectedTenseText(result, "\n");
				}
			}
		}
	}

	public void resetIdx() {
		mIdx = 0;
		for (VerbTense t: tenses) {
			t.resetIdx();
		}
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
			// The read order mirrors appendToSaveString: name, tense count, then each tense.
			name = stringVals[index++];;						// mood name, e.g. "indicative"
			int count = Integer.parseInt(stringVals[index++]);	// number of tenses contained in mood
			tenses = new ArrayList<VerbTense>();
			for (int tenseIndex = 0; tenseIndex < count; ++tenseIndex) {
				VerbTense tense = new VerbTense(verb, this);	// get tense object
				index = tense.analyseSavedString(version, stringVals, index);
				tenses.add(tense);
			}
		}
		return index;
	}

	/**
	 * Store all tenses including contained forms in the save string
	 * @param sb String builder to hold the list of tenses
	 */
	public void appendToSaveString(StringBuilder sb) {		
		sb.append("\t").append(name);							// mood name, e.g. "indicative"
		sb.append("\t").append(tenses.size());					// number of tenses contained in mood
		for (VerbTense tense: tenses) {
			tense.appendToSaveString(sb);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
