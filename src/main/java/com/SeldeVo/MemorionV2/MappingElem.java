/*
 * Holds one mapping record: a name passed to TMElem, a list of fields, a direction string,
 * optional CSS and optional original model values. It converts that record to and from strings
 * split by "<reT>". generateSaveString and analyseSavedString are a matched pair: name, version,
 * joined original values, field count, fields, direction, CSS. The single-string constructor
 * parses the record only when the string contains "<reT>"; otherwise the whole string becomes the
 * name.
 */
package com.SeldeVo.MemorionV2;

import android.text.TextUtils;

////////////////////////////////////////////////////////////////////////////
//	MappingElem: Class that holds a Mapping Elem
////////////////////////////////////////////////////////////////////////////

public class MappingElem extends TMElem {
	/**
	 * Written into every save string; analyseSavedString reads back versions 1 and 2 only.
	 */
	private final int ELEM_VERSION = 2;
	public String direction;
	public String[] fields;
	public String css;
	/**
	 * Eleven slots filled by setOrgValues, with line breaks and array joins stored as "[reT}".
	 */
	public String[] orgValues;		// Original values of a mapping, not mandatory, especially in a incomplete saved string
	public boolean[] flags;

	final int MF_HAS_ARTICLE = 0;
	final int MF_HAS_3RD_LANG = 1;
	final int MF_HAS_WORD_TYPE = 2;
	final int MF_IS_CLOZE = 3;
	final int MF_IS_LANG = 4;

	public MappingElem(String str) {
		// Only the text before the first "<reT>" is passed to TMElem as the name;
		// analyseSavedString then sets the name again from the full string.
		super(str.substring(0, str.contains("<reT>") ? str.indexOf("<reT>") : str.length()));
		direction = "Undefined";
		fields = null;
		css = null;
		orgValues = null;
		flags = null;

		if (str.contains("<reT>")) analyseSavedString(str);
	}

	public MappingElem(String str, String partsAsOne) {
		super(str);
		direction = "Undefined";
		fields = null;
		css = null;
		orgValues = null;
		flags = null;

		setPartsInOne(partsAsOne);
	}

	public MappingElem(String str, String[] parts) {
		super(str);
		direction = "Undefined";
		fields = null;
		css = null;
		orgValues = null;
		flags = null;

		setParts(parts);
	}

	public void setPartsInOne(String str) {
		// A limit of -1 keeps trailing empty entries, so an empty direction still takes the last
		// slot.
		setParts(str.split("<reT>", -1));
	}

	@Override
	public void setParts(String[] parts) {
		try {
			int startIndex = 1;
			// If the first entry is not a number, the catch leaves the parts unchanged, so every
			// entry is treated as a field or the direction.
			int mappingVersion = Integer.parseInt(parts[0]);
			if (mappingVersion == 3) {
				// Version 3 parts carry an additional second entry
				startIndex = 2;
				String flagString = parts[1];
			}

			parts = Tools.removeFirstNStrings(parts, startIndex);
		}
		catch (Exception ignored) {
			flags = null;
		}

		// Last entry is the direction and the rest are fields, e.g. {"3","x","f1","f2","1»2"}
		// gives fields {f1,f2} and direction "1»2".
		direction = parts[parts.length - 1];
		fields = Tools.removeLastString(parts);
	}

	public void setDirection(String str) {
		direction = str;
	}

	public void setFields(String[] value) {
		fields = (value != null) ? value.clone() : null;
	}

	public void setField(int nr, String str) {
		fields[nr] = str;
	}

	public void setCss(String str) {
		css = str;
	}

	// Generate direction from the field references in the front and back templates
	public String genDirFromParts() {
		// fields must hold at least four entries; index 2 is the front template and index 3 the
		// back.
		String front = fields[2];
		String back = fields[3];
		int pos = -1;
		String fDir = "";
		int f1stF = -1;
		int f2ndF = -1;

		do {
			pos = front.indexOf("[Field", pos + 1);
			if (pos >= 0) {
				// Only the single character after "[Field" is taken, so "[Field12]" counts as
				// field 1.
				fDir += front.charAt(pos + 6);

				int fpos = front.charAt(pos + 6) - '0';
				if (f1stF < 0) {
					f1stF = fpos;
				}
				else if (f2ndF < 0) {
					f2ndF = fpos;
				}
			}
		}
		while (pos >= 0);

		// Example: front "[Field1] [Field3]" and back "[Field2]" give "13»2", and templates with
		// no references give "1»2".
		if (f1stF < 0) fDir = "1»";
		else fDir += "»";

		pos = -1;
		int b1stF = -1;
		int b2ndF = -1;

		do {
			pos = back.indexOf("[Field", pos + 1);
			if (pos >= 0) {
				fDir += back.charAt(pos + 6);

				int fpos = back.charAt(pos + 6) - '0';
				if (b1stF < 0) {
					b1stF = fpos;
				}
				else if (b2ndF < 0) {
					b2ndF = fpos;
				}
			}
		}
		while (pos >= 0);

		if (b1stF < 0) fDir += "2";

		return fDir;
	}

	public void setOrgValues(String modelName, int modelType, int sortf, String tags,
							 String[] fieldNames, String[] sticky, String tmplName, int ord,
							 String css, String qfmt, String afmt) {
		if (orgValues == null) orgValues = new String[11];
		if (sticky != null) {
			// Strips trailing null or empty sticky entries but keeps at least one, e.g.
			// {"a","",null} becomes {"a"}.
			while (sticky.length > 1 && (sticky[sticky.length - 1] == null || sticky[sticky.length - 1].equals("")))
				sticky = Tools.removeLastString(sticky);
		}

		orgValues[0] = modelName;
		orgValues[1] = String.valueOf(modelType);
		orgValues[2] = String.valueOf(sortf);
		orgValues[3] = (tags == null) ? "" : tags;
		orgValues[4] = (fieldNames != null) ? Tools.concatStringsCheckNulls(fieldNames, "[reT}") : "";
		orgValues[5] = (sticky != null) ? Tools.concatStringsCheckNulls(sticky, "[reT}") : "";
		orgValues[6] = tmplName;
		orgValues[7] = String.valueOf(ord);
		orgValues[8] = (css != null) ? css.replace("\n", "[reT}") : "";
		orgValues[9] = (qfmt != null) ? qfmt.replace("\n", "[reT}") : "";
		orgValues[10] = (afmt != null) ? afmt.replace("\n", "[reT}") : "";
	}

	public String orgValuesToString() {
		String[] keys = new String[]{"modelName", "modelType", "sortf", "tags", "fieldNames",
				"sticky", "tmplName", "ord", "css", "qfmt", "afmt"};

		StringBuilder sb = new StringBuilder();

		if (orgValues != null) {
			for (int i = 0; i < 11; i++) {
				if (i < orgValues.length) {
					sb.append("\n\n[").append(keys[i]).append("]:");

					// Slots 4, 5 and 8–10 hold joined or multi-line values, so their "[reT}"
					// markers are turned back into line breaks.
					if (i == 4 || i == 5 || i >= 8) sb.append("\n").append(orgValues[i].replace("[reT}", "\n"));
					else sb.append(" ").append(orgValues[i]);
				}
			}

			// Drops the "\n\n" that comes before the first key.
			return sb.toString().substring(2);
		}
		else return "Original values undefined";
	}

	@Override
	public String getPartsInOne() {
		return Tools.concatStrings(fields, "<reT>") + "<reT>" + direction;
	}

	@Override
	public String[] getParts() {
		return getPartsInOne().split("<reT>", -1);
	}

	public String[] getMappingFields() {
		return Tools.appendStrings(fields, direction);
	}

	@Override
	public String generateSaveString(boolean intern) {
		StringBuilder sb = new StringBuilder(name);
		// Internal saves keep real newlines; otherwise newlines become "{|>", which
		// analyseSavedString turns back.
		String nl = intern ? "\n" : "{|>";
		sb.append("<reT>");
		sb.append(Integer.toString(ELEM_VERSION));
		sb.append("<reT>");
		if (orgValues != null)
			sb.append(Tools.concatStrings(orgValues, "<|}"));
		if (fields == null)
			sb.append("<reT>0");
		else {
			sb.append("<reT>");
			sb.append(fields.length);
			sb.append("<reT>");
			sb.append(Tools.concatStrings(fields, "<reT>").replace("\n", nl));
		}

		sb.append("<reT>");
		sb.append(direction);
		sb.append("<reT>");
		if ( css != null )
			sb.append(css.replace("\n", nl));

		return sb.toString();
	}

	@Override
	public boolean analyseSavedString(String str) {
		str = str.replace("{|>", "\n");
		String[] parts = TextUtils.split(str, "<reT>");

		name = parts[0];
		int cMapComparsionVersion = Integer.parseInt(parts[1]);
		int fStart = 2;

		switch (cMapComparsionVersion) {
		case 1:
			break;
		case 2:
			String orgValuesStr = parts[2];
			// An empty slot means setOrgValues was never called, so orgValues stays null.
			if ( orgValuesStr.length() > 0 )
				orgValues = orgValuesStr.split("<\\|\\}", -1);
			else
				orgValues = null;
			fStart = 3;
			break;
		default:
			// An unknown version leaves fields, direction and CSS untouched but still reports
			// success.
			return true;
		}

		int pos = fStart;
		int fieldCount = Integer.parseInt(parts[pos++]);
		fields = new String[fieldCount];

		for (int i = 0; i < fieldCount; i++)
			fields[i] = parts[pos++];

		direction = parts[pos++];

		css = parts[pos];
		// The empty CSS slot written for a null css turns back into null.
		if (css.length() == 0) css = null;

		return true;
	}

	@Override
	public MappingElem clone() {
		// The name-only constructor takes this path because name has no "<reT>"; the fields array
		// is copied by setFields.
		MappingElem c = new MappingElem(name);

		c.setFields(fields);
		c.setDirection(direction);
		c.setCss(css);
		c.orgValues = (orgValues != null) ? orgValues.clone() : null;

		return c;
	}
}
