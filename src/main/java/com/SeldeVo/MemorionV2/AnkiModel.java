/*
 * Builds a note type from its JSON: id, name, CSS wrapped in a style tag, field names and
 * templates. Field names go into an eight-slot array and a full-length array, and every shift
 * applied to them is mirrored on the matching sticky-value arrays. An id-like first field is
 * dropped, and a cloze model gets a "clozeIdx" slot at index 1. Each template is then mapped
 * against the adjusted eight names, so the field arrays must be settled before that mapping call.
 */
package com.SeldeVo.MemorionV2;

import android.text.Html;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnkiModel  // maps to models
{
	public AnkiModel(JSONObject json)
	{
		try
		{
			id = json.getLong("id");
			name = json.getString("name").replace("\t", " ");
			sortf = json.getInt("sortf");
			try     {tags = json.getString("tags").replace("\t", " ");} catch(JSONException jsonEx) {tags = "[]";}
			type = json.getInt("type");
			css = json.getString("css").replace("\t", " ").replace(".card", "body");
			// Only word values are removed, so "background-color: white;" goes while
			// "background-color: #fff;" stays.
			if(css.length() > 0) {css = css.replaceAll("background-color\\s*:\\s*\\w+;", ""); css = "<style>" + css + "</style>";}
			JSONArray jArrFields = json.getJSONArray("flds");
			nNames = jArrFields.length();
			fieldNames = new String[8];
			stickyValues = new String[8];
			fieldNamesAll = new String[nNames];
			stickyValuesAll = new String[nNames];
			for(int i = 0; i < nNames; i++)
			{
				JSONObject jFld = jArrFields.getJSONObject(i);
				int ord = jFld.getInt("ord");
				if(i < 8)
				{
					// Slots are chosen by each field's ord, not by its position in the list.
					fieldNames[ord] = jFld.getString("name");
					// Html.fromHtml turns a tagged name into plain text, and line breaks and tabs
					// then become spaces.
					fieldNames[ord] = Html.fromHtml(fieldNames[ord]).toString().replace("\n", " ").replace("\t", " ").trim();
					stickyValues[ord] = "";
				}
				fieldNamesAll[ord] = jFld.getString("name");
				fieldNamesAll[ord] = Html.fromHtml(fieldNamesAll[ord]).toString().replace("\n", " ").replace("\t", " ").trim();
				stickyValuesAll[ord] = "";
			}
			JSONArray jsonArrTmpl = json.getJSONArray("tmpls");
			int nTmplates = jsonArrTmpl.length();
			tmpls = new AnkiTmpl[nTmplates];
			// A first name ending in "id" in any case, such as "NoteID", or the global flag marks
			// the first field as an id. With ten fields, the name that was at index 8 refills the
			// eighth slot after the removal.
			if(fieldNames[0].toLowerCase(Locale.US).endsWith("id") || AnkiDb.sEnforceHasIdIn1stField)
			{
				hasIdIn1stField = true;
				fieldNames     = Tools.removeFirstNStrings(fieldNames, 1);
				fieldNamesAll = Tools.removeFirstNStrings(fieldNamesAll, 1);
				stickyValues = Tools.removeFirstNStrings(stickyValues, 1);
				stickyValuesAll = Tools.removeFirstNStrings(stickyValuesAll, 1);
				nNames--;
				fieldNames     = Tools.appendStrings(fieldNames, nNames >= 8 ? fieldNamesAll[7] : null);
				stickyValues = Tools.appendStrings(stickyValues, "");
			}
			// Unused slots get placeholder names; with five names, slots 5 to 7 become "Extra 1"
			// to "Extra 3".
			for(int i = 0; i < 8 - nNames; i++) fieldNames[nNames + i] = "Extra " + (i + 1);
			for(int i = 0; i < nTmplates; i++)
			{
				tmpls[i] = new AnkiTmpl(jsonArrTmpl.getJSONObject(i), this);
				// Only the first template decides cloze handling. Inserting at index 1 and
				// dropping the last entry keeps the capped arrays at eight.
				if(i == 0 && (tmpls[i].hasCloze | type == 1))
				{
					fieldNames  = Tools.insert(fieldNames, "clozeIdx", 1);
					fieldNamesAll = Tools.insert(fieldNamesAll, "clozeIdx", 1);
					stickyValues = Tools.insert(stickyValues, "", 1);
					stickyValuesAll = Tools.insert(stickyValuesAll, "", 1);
					fieldNames = Tools.removeLastString(fieldNames);
					stickyValues = Tools.removeLastString(stickyValues);
					nNames++;
				}
				tmpls[i].determineTypeAndMapping(fieldNames);
				// With empty CSS no style is attached, and a load-failure note is added to the
				// shared transaction result for each template.
				if(0 < css.length()) {if(tmpls[i].customMapping != null) tmpls[i].customMapping.css = css;}
				else CardTopNode.sTransactionResult += "\n" + "Could not load model: " + tmpls[i].name + "\n";
			}
			if(1 < nTmplates) familyStackId = Card.genRandomId(name);
			if(8 < nNames) {AnkiDb.sFlagTooManyFields = true; AnkiDb.sPreviewToImport = true;}
			nNamesAll = nNames;
			// nNamesAll keeps the true count, while nNames is clamped to the range 4 to 8, so 2
			// becomes 4 and 11 becomes 8.
			nNames = Math.min(8, Math.max(4, nNames));
		}
		catch(JSONException jsonEx)
		{
			if(json != null) try { Tools.logProg(json.toString(3)); } catch(JSONException e) {}
			Tools.handleException(jsonEx);
		}
	}
	int nNames = 0;
	boolean hasIdIn1stField = false;
	int nNamesAll = 0;
	long id;
	String name;
	String css;
	int sortf;
	String tags;
	int type;
	String fieldNames[];
	String stickyValues[];
	String fieldNamesAll[];
	String stickyValuesAll[];
	AnkiTmpl tmpls[];
	long familyStackId = 0;
}
