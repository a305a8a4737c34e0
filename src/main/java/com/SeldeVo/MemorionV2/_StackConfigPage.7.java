package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

public class _StackConfigPage extends MemoActivity
		implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener
{
	private boolean
			mEditNodeNameFirst;
	private CardDatabase
			mDatabase;
	private String
			mThemeName,
			mMappingName,
			mFeatures,
			mChangedAutoNodes,
			mSortConfig,
			mOrderBy,
			mReadingReplacements,
			mPlaySteps;
	private String[]
			mLanguages,
			mLangLong,
			mFieldNames,
			mFieldStyles;
	private int
			mAutoAwake,
			mComStage,
			mComCode,
			mDirection,
			mWizMod,
			mFieldN,
			mHintField,
			mExtrasField,
			mCommitOrder,
			mNextTransitionEnter,
			mNextTransitionExit;
	private int[]
			mUseMP3s,
			mAudioMap;
	private CardNode[]
			mNodes;
	private boolean
			mIsWizOn;
	private int
			nNodesToConfig;
	private DialogInterface.OnDismissListener
			mOnDismissListener;

	private boolean isConfigValid()
	{
		if (mWizMod == 6) { // verbs
			// Verb mode needs both languages to be the same.
			if (!mNodes[0].getLanguage1().equals(mNodes[0].getLanguage2())) {
				Alerts.oneButton(mContext, R.string.error_verb_form_invalid_languages);
				return false;
			}
		}
		return true;
	}

	/**
	 * Erzeugt ein Mapping-String-Array mit: #1 → Field1, #2: ..., usw.
	 * @param showAlways - auch dann alle Einträge liefern, wenn keine Zuordnung definiert ist
	 */
	private String[] getAudioMap(String[] mappingPossibilities, int[] audioMap, boolean showAlways)
	{
		String[] ret = new String[3];
		int undefined = 0;
		for (int k=0; k<3; k++) {
			int index;
			if (k < audioMap.length)
				index = audioMap[k];
			else
				index = 8;

			// Any slot outside 0-7, or missing from a short audioMap, counts as undefined and
			// shows entry 8. mappingPossibilities therefore needs at least nine entries.
			if (index >= 8 || index < 0) {
				undefined++;
				index = 8;
			}

			// Example: audioMap {2, 9} gives "#1 → " + entry 2, then "#2: " + entry 8 and "#3: " +
			// entry 8, with undefined = 2.
			if (index < 8)
				ret[k] = "#" + (k+1) + " \u2192 " + mappingPossibilities[index];
			else
				ret[k] = "#" + (k+1) + ": " + mappingPossibilities[index];
		}
		// Only when all three slots are undefined does the result shrink to a single message line.
		if (undefined == 3 && !showAlways)
			ret = new String[] { mContext.getString(R.string.no_audio_map_defined) };
		return ret;
	}

	/**
	 * Wenn Extras genutzt werden, muss das Theme einen Platzhalter für das Extras-Feld enthalten,
	 * damit das Feld auch angezeigt wird. Fehlt er, wird gefragt, ob das Theme angepasst werden soll.
	 */
	private void checkIfThemeMissesExtras(String themeName)
	{
		// An extras field below 8 means extras are in use.
		if (mExtrasField < 8) {
			// The theme list is built on first demand.
			if (mDatabase.mThemeList == null)
				mDatabase.createThemesAndMappings();

			ThemeElem theme = (ThemeElem) mDatabase.mThemeList.getItem(themeName);
			if (theme == null)
				return;
			if (!theme.getPartsInOne().contains("{{AE}}")) {
				// These values are set before the dialog opens, so they are in place when its
				// dismiss listener runs.
				mComCode = 353;
				mComStage = 3;
				Alerts.threeButtons(mContext, mOnDismissListener,
						Alerts.translate(mContext, R.string.dlg_custom_theme_misses_extras, themeName),
						0,R.string.modify_button,R.string.cancel_button);
			}
		}
	}

	/**
	 * Modifiziert das Theme so, dass es Platzhalter für das Extras-Feld
	 * enthält. Dies wird für Hoch- und Querformat gemacht.
	 * @param themeName - Name des zu ändernden Themes
	 * @return informative String, der anzeigt, ob der Vorgang erfolgreich war
	 */
	private String modifyThemeForExtras(String themeName)
	{
		ThemeElem theme = (ThemeElem) mDatabase.mThemeList.getItem(themeName);
		StringBuilder strBuff = new StringBuilder();
		if (theme != null) {
			String themetyp = theme.getPartsInOne();
			// A successful replacement always makes the text longer, so an unchanged length means
			// the expected markup was not found.
			int lenBefore = themetyp.length();
			themetyp = themetyp.replace("<p class=\"b af ab\">{{A}} </p>\n<p class=\"b f1b\">{{F1}}</p>",
					"<p class=\"b af ab\">{{A}} </p>\n<p class=\"b ae\">{{AE}} </p>\n<p class=\"b f1b\">{{F1}}</p>");
			if (lenBefore == themetyp.length())
				strBuff.append("\n\n- Could not automatically insert Extras placeholder for portrait mode.");

			lenBefore = themetyp.length();
			themetyp = themetyp.replace("<hr padding=\"0\" style=\"color:#555\"/>\n<div class=\"ex\">\n\t<p class=\"b f1b\">{{F1}}</p>",
					"<hr padding=\"0\" style=\"color:#555\"/>\n<div class=\"ex\">\n\t<p class=\"b ae\">{{AE}} </p>\n\t<p class=\"b f1b\">{{F1}}</p>");
			if (lenBefore == themetyp.length())
				strBuff.append("\n\n- Could not automatically insert Extras placeholder for landscape mode.");

			// The theme is written back even if neither insertion succeeded.
			theme.setPartsInOne(themetyp);
			mDatabase.mThemeList.writeItemToDb(theme); // write changes

			if (strBuff.length() > 0)
				strBuff.insert(0, "Automatic modification not successful:").append("\n\n" + "Please modify it manually.");
			else
				strBuff.append("Automatic modification successful.");

			mNodes[0].resetTemplates();
		}
		updateDisplay();
		// For a theme that was found, the buffer always holds a message, so the not-found text is
		// returned only when the theme is missing.
		if (strBuff.length() > 0)
			return strBuff.toString();
		return "Theme '" + themeName + "' not found, could not modify";
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional
	 * data from it. The <var>resultCode</var> will be
	 * {@link #RESULT_CANCELED} if the activity explicitly returned that,
	 * didn't return any result, or crashed during its operation.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// request code 207 is handled by the super class only
		if (requestCode == 207) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
			case 0:
				overridePendingTransition(mNextTransitionEnter, mNextTransitionExit);
				break;
			case 1:
				if (resultCode == RESULT_OK) {
					Alerts.sTextResult = data.getStringExtra("editText");
					mEditNodeNameFirst = false;
					// Passing on through onDismiss lets the edited text continue the same path as
					// a dismissed dialog.
					onDismiss(null);
				}
				break;
			case 2: // sorting
				if (resultCode == RESULT_OK) {
					mSortConfig = data.getStringExtra("sortConfig");
					mOrderBy = data.getStringExtra("orderBy");
					for (int k=0; k<nNodesToConfig; k++) { // must be done, if subgroups are seen: commit to all of them
						mNodes[k].setSortConfig(mSortConfig);
						mNodes[k].setOrderBy(mOrderBy);
					}
					updateDisplay();
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					Alerts.sTextResult = data.getStringExtra("currPath");
					onDismiss(null);
				}
				break;
			case 4: // autos
				if (resultCode == RESULT_OK) {
					mAutoAwake = data.getIntExtra("nCards", 0);
					for (int k=0; k<nNodesToConfig; k++) { // must be done, if subgroups are seen: commit to all of them
						if (mNodes[k].existAutoAbove()) {
							// An automatic node above replaces the whole list with its path,
							// leaving out the first character, a tab, and the parent's auto value.
							// Nodes below are appended, one per line, so mChangedAutoNodes must
							// not be null here.
							mChangedAutoNodes = mNodes[k].getAutoNodeAbove().substring(1)
									+ "\t" + mNodes[k].getParent().getAuto();
						}
						else if (mNodes[k].existAutosBelow()) {
							if (!mChangedAutoNodes.equals(""))
								mChangedAutoNodes += "\n";
							mChangedAutoNodes += mNodes[k].getAutoNodesBelow(new StringBuilder(),
									"", true, true, false).substring(1).toString();
						}
						// Auto stays enabled only for a card count above zero. A missing extra
						// gives 0, which turns it off.
						mNodes[k].setAuto(mAutoAwake, mAutoAwake > 0);
					}
					updateDisplay();
				}
				break;

			case 5: // theme
				if (resultCode == RESULT_OK) {
					ThemeElem themeElem = new ThemeElem(data.getStringExtra("theme"));
					String newTheme = themeElem.name;
					// Keeping the current name while it is a custom theme changes only node 0's
					// copy. Any other theme goes to the shared list.
					if (mNodes[0].useCustomTheme() && newTheme.equals(mThemeName))
						mNodes[0].setCustomTheme(themeElem);
					else {
						mDatabase.mThemeList.writeItemToDb(themeElem);
					}
					mThemeName = newTheme;
					for (int k=0; k<nNodesToConfig; k++) // must be done, if subgroups are seen: commit to all of them
						mNodes[k].setThemeName(mThemeName);
					updateDisplay();
				}
				break;

			case 6: // mapping
				if (resultCode == RESULT_OK) {
					MappingElem map = new MappingElem(data.getStringExtra("mapping"));
					String newMapping = map.name;
					if (mNodes[0].useCustomMapping() && newMapping.equals(mMappingName))
						mNodes[0].setCustomMapping(map);
					else {
						mDatabase.mMappingList.writeItemToDb(map);
					}
					mMappingName = newMapping;
					for (int k=0; k<nNodesToConfig; k++) // must be done, if subgroups are seen: commit to all of them
						mNodes[k].setMappingName(mMappingName);
					updateDisplay();
				}

				// The bubble is hidden whenever a mapping direction exists, even after a cancelled
				// result.
				if (mNodes[0].isMappingDirDefined() && mBubbleGroup != null) {
					mBubbleGroup.setVisibility(View.GONE);
				}
				break;

			case 7:
				// Unlike the other cases, a null result Intent is tolerated here.
				if (resultCode == RESULT_OK && data != null) {
					Alerts.sButtonResult = -1;
					Alerts.sTextResult = data.getStringExtra("editText");
					onDismiss(null);
				}
				break;

			case 8: // settings
				// read new settings
				Settings.readSettingsFromContext(this);
				if (mNodes[0].isCommitOrderInherited())
					mCommitOrder = mNodes[0].getCommitOrder();
				if (mNodes[0].isReadingReplacementsInherited())
					mReadingReplacements = mNodes[0].getReadingReplacements();
				if (mNodes[0].isPlayStepsInherited())
					mPlaySteps = mNodes[0].getPlaySteps();
				updateDisplay();
				break;

			case 9:
				readNodeVarToLocal();
				updateDisplay();
				break;
		}
	}

	private void setWizMod(int wizMod)
	{
		mWizMod = wizMod;
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setWizMod(mWizMod, true);
		// The mode reaches the nodes even with the wizard off, but languages and the
		// direction-based settings are only derived when it is on.
		if (!mIsWizOn)
			return;
		if (mWizMod == 2 || mWizMod == 3 || mWizMod == 4) { // language modes
			// An empty or "none" first language falls back to the native language from the
			// settings.
			if (!mLanguages[0].equals("") && !mLanguages[0].equals(getString(R.string.none)))
				setLanguage(0, mLanguages[0], "Native");
			else
				setLanguage(0, Settings.sNativeLanguage, "Native");
			if (!mLanguages[1].equals("") && !mLanguages[1].equals(getString(R.string.none)))
				setLanguage(1, mLanguages[1], "Foreign");
			if (mWizMod == 4) {
				if (!mLanguages[2].equals("") && !mLanguages[2].equals(getString(R.string.none)))
					setLanguage(2, mLanguages[2], "3rd Lang.");
			}
			else { // no third language
				// Modes 2 and 3 have no third language, so any earlier one is cleared.
				mLanguages[2] = getString(R.string.none);
				setLanguage(2, mLanguages[2], "");
			}
		}
		// The same direction is applied again so that mapping, field names, sort and hint match
		// the new mode.
		setDirection(mDirection); // mapping, field names, sort and hint
	}

	private void setFeatures(String newFeatures)
	{
		mFeatures = newFeatures;
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setFeatures(mFeatures);
	}

	private void setDirection(int direction)
	{
		// The direction is kept even with the wizard off, so it applies once the wizard runs.
		mDirection = direction;
		if (!mIsWizOn)
			return;

		wizMapping();
		wizFieldNames();
		wizCardListAndSort();
		wizHint();
	}

	/**
	 * Feldnamen und Anzahl der Felder passend zu Modus und Richtung setzen
	 */
	private void wizFieldNames()
	{
		if (!mIsWizOn || mWizMod < 0)
			return;
		// The mode indexes this table, so mWizMod must be 0 to 6. Modes 4 and 6 set mFieldN again
		// below, with the same values as here.
		mFieldN = new int[]{4, 4, 4, 7, 7, 4, 8}[mWizMod];

		String[] names = null;
		switch (mWizMod) {
			case 0:
				names = new String[] {
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Rev.Answer\tRev.Question\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"3rd Answer\tInfo1\t3rd Question\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6"
				};
				break;
			case 1:
				names = new String[] {
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Rev.Answer\tRev.Question\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"3rd Answer\tExtended\t3rd Question\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
						"Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5"
				};
				break;
			case 2:
				names = new String[] {
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6",
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6",
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6",
						"Language 1\tLanguage 2\tExtra1\tExtra2\tExtra3\tExtra4\tExtra5\tExtra6"
				};
				break;
			case 3:
				names = new String[] {
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\tArticle\tNotes\tW.Type\tSource\tMedia\tSound" };
				break;
			case 4:
				names = new String[] {
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound",
						"Native\tForeign\t3rd Lang.\tNotes\tW.Type\tSource\tMedia\tSound" };
				mFieldN = 7;
				break;
			case 5:
				names = new String[] {
						"Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
						"Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6"
				};
				break;
			case 6:
				names = new String[] {
						"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
						"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
						"Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
						"Signature\tInfinitive\tTranslation\tTable\tW.Type\tSource\tExtra1\tExtra2",
						"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
						"Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3"
				};
				mFieldN = 8;
				break;
		}
		// mDirection must fit the table of the current mode: 0-3 for modes 2-4, 0-1 for mode 5,
		// and 0-5 otherwise. The -1 limit keeps empty trailing names, so there are always eight
		// entries.
		mFieldNames = names[mDirection].split("\t", -1);
		if (mWizMod == 3 || mWizMod == 4) {
			mFieldNames[2] = Tools.get3rdFieldName(mContext, mWizMod, false, mLanguages[1], mLanguages[2]);
		}
		if (mWizMod == 2 || mWizMod == 3 || mWizMod == 4) {
			if (!mNodes[0].getLanguage1().equals(""))
				setLanguage(0, mNodes[0].getLanguage1(), "");
			if (!mNodes[0].getLanguage2().equals("")) {
				setLanguage(1, mNodes[0].getLanguage2(), "");
			}
			if (!mNodes[0].getLanguage3().equals("")) {
				setLanguage(2, mNodes[0].getLanguage3(), "");
			}
		}
		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setFieldsToShow(mFieldN);
			mNodes[k].setFieldNames(mFieldNames);
		}
	}

	/**
	 * @param index - 0, 1 oder 2, für language1, language2 oder language3
	 * */
	private void setLanguage(int index, String lang, String langLong)
	{
		if (lang != null && lang.equals(getString(R.string.none)))
			lang = ""; // but langLong still might be set from caller
		switch (index) {
			case 0:
				for (int k=0; k<nNodesToConfig; k++) {
					mNodes[k].setLanguage1(lang);
					mLanguages[index] = mNodes[k].getLanguage1();
				}
				break;
			case 1:
				for (int k=0; k<nNodesToConfig; k++) {
					mNodes[k].setLanguage2(lang);
					mLanguages[index] = mNodes[k].getLanguage2();
				}
				break;
			case 2:
				for (int k=0; k<nNodesToConfig; k++) {
					mNodes[k].setLanguage3(lang);
					mLanguages[index] = mNodes[k].getLanguage3();
				}
				break;
		} // bei Modus 5 auch language2 setzen:
		// In mode 5 the second language always follows the first.
		if (index == 0 && mWizMod == 5) {
			for (int k=0; k<nNodesToConfig; k++) {
				mNodes[k].setLanguage2(lang);
				mLanguages[1] = mNodes[k].getLanguage2();
			}
		}
		// The node's getter may normalise the value, so the stored language, not the argument,
		// decides the long name.
		lang = mLanguages[index];
		mLangLong[index] = Tools.getLangLong(lang);
		String fieldLang = "";
		// If the third language has no specific long name, the field is named from the other two
		// languages. fieldLang stays empty so setFieldName uses that derived name.
		if (index == 2 && mLangLong[index].equals("Language")) {
			langLong = Tools.get3rdFieldName(mContext, mWizMod, false, mLanguages[1], mLanguages[2]);
			mLangLong[index] = langLong;
		}
		else
			fieldLang = lang;
		if (mIsWizOn && (mWizMod == 2 || mWizMod == 3 || mWizMod == 4)) {
			setFieldName(index, fieldLang, langLong);
		}
	}

	private void setUseMP3(int index, int used)
	{
		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setUseMP3s(index, used);
			int[] map = mNodes[k].getAudioMap().clone();
			// Slot 7 marks an MP3 source and 8 marks it as undefined, the same value getAudioMap
			// treats as unset. The array is cloned so each node only sees the change through
			// setAudioMap.
			map[index] = (used == 1) ? 7 : 8;
			mNodes[k].setAudioMap(map);
		}
		// The fields mirror node 0. All nodes get identical updates, so any one of them would give
		// the same values.
		mUseMP3s = mNodes[0].getUseMP3s();
		mAudioMap = mNodes[0].getAudioMap().clone();
	}

	private void setnFieldNames(int showFields)
	{
		mFieldN = showFields;
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setFieldsToShow(mFieldN);
	}

	/**
	 * Change names to language-names or back to Memorion names
	 * @param langLong - name used when no language is set
	 */
	private void setFieldName(int index, String lang, String langLong)
	{
		// An empty or "none" language falls back to the caller's generic name. Otherwise the
		// language's long name, which setLanguage has already stored, is used.
		if (lang.equals(getString(R.string.none)) || lang.equals(""))
			mFieldNames[index] = langLong; // remove language names
		else
			mFieldNames[index] = mLangLong[index];
		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setFieldName(index, mFieldNames[index]);
		}
		if (!mIsWizOn)
			return;

		wizFieldStyle(index); // get correct field style
	}

	private void wizCardListAndSort()
	{
		if (!mIsWizOn)
			return;

		switch (mDirection) {
			case 0:
			case 1:
				mSortConfig = "ASC=Field1;NONE=Field2";
				mOrderBy = "Field1 COLLATE NOCASE ASC";
				break;
			case 2:
				mSortConfig = "ASC=Field2;NONE=Field1";
				mOrderBy = "Field2 COLLATE NOCASE ASC";
				break;
			case 3:
				if (mWizMod == 6)
					mSortConfig = "ASC=Field3;NONE=Field2";
				else
					mSortConfig = "ASC=Field3;NONE=Field1";
				mOrderBy = "Field3 COLLATE NOCASE ASC";
				// fall through
			case 4:
			case 5:
				// For directions 4 and 5 outside mode 6, the previous sort settings stay unchanged
				// and are still pushed to every node.
				if (mWizMod == 6) {
					mSortConfig = "ASC=Field2;NONE=Field1";
					mOrderBy = "Field2 COLLATE NOCASE ASC";
				}
				break;
		}

		for (int k=0; k<nNodesToConfig; k++) {
			mNodes[k].setSortConfig(mSortConfig);
			mNodes[k].setOrderBy(mOrderBy);
		}
	}

	/**
	 * wenn 3rd lang
	 */
	private void wizHint()
	{
		if (!mIsWizOn)
			return;

		// 8 means no hint field. Outside mode 4 every call resets the hint to 8.
		int hint = 8;
		if (mWizMod == 4)	{
			switch (mDirection) {
				case 0:
					hint = -1; // keep the current hint field
					break;
				case 1:
				case 2:
					hint = 2;
					break;
				case 3:
					hint = 1;
					break;
			}
		}

		if (hint >= 0) {
			mHintField = hint;
			for (int k=0; k<nNodesToConfig; k++)
				mNodes[k].setHintField(hint);
		}
	}

	private void wizFieldStyle(int index)
	{
		if (!mIsWizOn)
			return;

		// first, check how large the language-specific characters are compared to regular sized fonts
		if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_largest_characters), mLanguages[index]) >= 0)
			mFieldStyles[index] = "Gg";
		else if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_larger_characters), mLanguages[index]) >= 0)
			mFieldStyles[index] = "G";
		else
			mFieldStyles[index] = "";

		// now the styles for right-to-left-languages
		if (Tools.findInStrings(getResources().getStringArray(R.array.language_has_rtl), mLanguages[index]) >= 0) {
			mFieldStyles[index] += "r";
		}
		for (int k=0; k<nNodesToConfig; k++)
			mNodes[k].setFieldStyle(index, mFieldStyles[index]);
	}

	private void wizFieldStyles()
	{
		if (!mIsWizOn)
			return;

		wizFieldStyle(0);
		wizFieldStyle(1);
		wizFieldStyle(2);
	}
}
