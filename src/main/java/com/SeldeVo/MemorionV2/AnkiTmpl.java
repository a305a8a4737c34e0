package com.SeldeVo.MemorionV2;

import android.text.Html;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One card template of an Anki model, read from its JSON (name, did, ord, qfmt, afmt, bqfmt,
 * bafmt), from which a field mapping and GUI presets are derived.
 */
class AnkiTmpl {
    String name;                        // Name of the card template
    Long did;                           // id of the deck where the card goes (or 0 if not given)
    AnkiModel pM;                       // Model of the card
    int ord;                            // order number inside model
    String qfmt, afmt;                  // layout of question and answer
    String bqfmt, bafmt;                // same for browser
    int wizMod = -1;                    // preset direction for gui
    String mappingName = "Basic 1\u00bb2"; // name of the predefined mapping
    String directionName = "";          // direction name for the gui preset
    MappingElem customMapping = null;   // custom mapping built from the template
    String sortConfig = "ASC=Field1;NONE=Field2";  // presets for sorting config
    String orderBy = "Field1 COLLATE NOCASE ASC";
    int hintField = 8;                  // field number for hint
    boolean hasTypeAnswer = false;      // whether a type:<field> or cloze:<field> tag was found in question
    boolean hasCond = false;            // does this have {{#field<xx>}} ?
    boolean hasCloze = false;           // does this have a cloze deletion?
    boolean hasHint = false;

    /**
     * Tabs in every string are replaced by spaces. If a required key is missing, the template JSON
     * is logged and the exception is handled. Fields read before the failing key keep their
     * values; later ones stay null or 0.
     */
    public AnkiTmpl(JSONObject jTmpl, AnkiModel model) {
        try {
            name = jTmpl.getString("name").replace("\t", " ");	// just in case...
            pM = model;
            // did may be missing
            try {
                did = jTmpl.getLong("did");
            } catch (JSONException e) {
                did = 0L;
            }
            ord = jTmpl.getInt("ord");
            qfmt = jTmpl.getString("qfmt").replace("\t", " ");
            afmt = jTmpl.getString("afmt").replace("\t", " ");
            bqfmt = jTmpl.getString("bqfmt").replace("\t", " ");
            bafmt = jTmpl.getString("bafmt").replace("\t", " ");
        } catch (JSONException e) {
            if (jTmpl != null) {
                try {
                    // toString(3) indents by three and can throw itself; that error is ignored so
                    // the original one is still reported.
                    Tools.logProg(jTmpl.toString(3));
                } catch (JSONException e2) { }
            }
            Tools.handleException(e);
        }
    }


    // Determine type and mapping
    private static Pattern ankiTagPattern = Pattern.compile("\\{\\{\\{?(hint:|type:cloze:|type:|cloze:|#|\\^|\\/)?\\s*?(.+?)\\}\\}\\}?", Pattern.DOTALL);

    /**
     * Rewrites qfmt/afmt into mapping markers. A tag naming model field i becomes "[" plus the tag
     * plus ALL_FIELD_MARKERS[i] without its first character. With fldNames {"Front","Back"},
     * "{{#Back}}" becomes "[#" + marker1.substring(1). Any exception falls back to the Basic 1»2
     * preset with customMapping null.
     */
    public void determineTypeAndMapping(String[] fldNames) {
//  fldNames = ordered list of field names of the model
        String buf, qBuf, aBuf;
        int idx;

        try {

            // we default to a generic name with qfmt fields mapped to q, afmt fields mapped to a
            customMapping = new MappingElem("", "[Stack]<reT>[ParentStack]<reT>" +
                    "[Field1]<reT>[Field2]<reT>[Field3]<reT>" +
                    "[Field4]<reT>[Field5]<reT>[Field6]" +
                    "<br>[Field7]<br>[Field8]" +
                    "[#Tags]<br><br><i>Tags: [Tags]</i>[/Tags]<reT>" + // render tags
                    "[Hint]<reT>[Extras]<reT>1\u00bb2");
            customMapping.setDirection("Undefined");
            StringBuffer buffer;
            Matcher matcher;
            // add spaces around latex tags '[latex]...[/latex]' => '$$ ... $$'
            aBuf = afmt.replace("{{Deck}}","[ParentStack]").replace("{{Subdeck}}","[Stack]").replace("[latex]", "$$ ").replace("[/latex]", " $$").
                    replace("[$$]", "$$ ").replace("[$]", "$$ ").replace("[/$$]", " $$").replace("[/$]", " $$");

            // This is the mapping's own array, so the writes further down change customMapping
            // directly.
            String fields[] = customMapping.fields;

            // Dealing with the fields of the answer
            String missingFields[] = new String[0];
            // The answer is processed first so that type:/cloze: handling in the question can
            // check whether the field is already in aBuf.
            matcher = ankiTagPattern.matcher(aBuf);
            buffer = new StringBuffer();
            String remain, name, tag;
            while (matcher.find()) {		// find next match
                if (matcher.group(1) != null)
                    tag = matcher.group(1);
                else tag = "";
                remain = matcher.group(2);
                // Markup and entities inside the tag are dropped before lookup, so
                // "{{<b>Front</b>}}" still matches "Front".
                buf = Html.fromHtml(remain).toString().replace("\n", " ").replace("\t", " ").trim();
                idx = Tools.findInStrings(fldNames, buf);

                if (idx >= 0) {    // recognize field by name
                    name = Constants.ALL_FIELD_MARKERS[idx];
                    // hint:/type:/cloze: on the answer side get no replacement, so their original
                    // text stays in the output.
                    if (tag.equals("") || tag.equals("#") || tag.equals("^") || tag.equals("/"))
                        matcher.appendReplacement(buffer, "[" + tag + name.substring(1));    // keep field tags only
                    // other special tags (type in answer, hint) are left as they are
                } else {
                    // Each unknown field is recorded once. FrontSide is built in and never counts
                    // as missing.
                    if (tag.equals("/") || (tag.equals("") && !buf.equals("FrontSide"))) {
                        if (Tools.findInStrings(missingFields, buf) < 0) // not found ...
                            missingFields = Tools.appendStrings(missingFields, buf);
                    }
                    // Conditionals on unknown fields stay verbatim so their blocks can be cut out
                    // below; all other unknown tags vanish.
                    if (tag.equals("#") || tag.equals("^") || tag.equals("/"))
                        matcher.appendReplacement(buffer, matcher.group());        // keep conditional tags
                    else
                        matcher.appendReplacement(buffer, "");	// normal tags / specials
                }
            }
            matcher.appendTail(buffer);
            aBuf = buffer.toString();

            // same for the question, also collecting type, cloze and hint tags
            qBuf = qfmt.replace("{{Deck}}","[ParentStack]").replace("{{Subdeck}}","[Stack]").replace("[latex]", "$$ ").replace("[/latex]", " $$").
                    replace("[$$]", "$$ ").replace("[$]", "$$ ").replace("[/$$]", " $$").replace("[/$]", " $$");
            matcher = ankiTagPattern.matcher(qBuf);
            buffer = new StringBuffer();
            while (matcher.find()) {        // find next match
                if (matcher.group(1) != null)
                    tag = matcher.group(1);
                else
                    tag = "";
                tag = tag.toLowerCase(Locale.ENGLISH);

                remain = matcher.group(2);
                buf = Html.fromHtml(remain).toString().replace("\n", " ").replace("\t", " ").trim();

                idx = Tools.findInStrings(fldNames, buf);
                if (idx >= 0) {		            // recognize field by name
                    name = Constants.ALL_FIELD_MARKERS[idx];
                    if (tag.equals("") || tag.equals("#") || tag.equals("^") || tag.equals("/"))
                        matcher.appendReplacement(buffer, "[" + tag + name.substring(1));    // keep field tags only
                    else
                    {
                        matcher.appendReplacement(buffer, "");
                        if (tag.equals("hint:")) { // catch hints
                            // 0-based index into fldNames.
                            hintField = idx;
                            hasHint = true;
                        }
                        if (tag.equals("type:") || tag.equals("type:cloze:") || tag.equals("cloze:")) {
                            hasTypeAnswer = true;
                            hasCloze |= tag.equals("type:cloze:") || tag.equals("cloze:");
                            // Type-in on a field past the second sets the shared AnkiDb flag.
                            if (idx > 1) {
                                AnkiDb.sFlagWrongTypeField = true;
                            }
                            // Ensures the typed field is shown on the answer side.
                            if (!aBuf.contains(name))
                                aBuf = name + "<br />" + aBuf; // prepend field if not in afmt
                        }
                    }
                } else // no field name
                {
                    // Tags is excluded here because its blocks are removed separately below.
                    if (tag.equals("/") || (tag.equals("") && !buf.equals("FrontSide") && !buf.equals("Tags"))) {
                        if (Tools.findInStrings(missingFields, buf) < 0) // not found ...
                            missingFields = Tools.appendStrings(missingFields, buf);
                    }
                    if (tag.equals("#") || tag.equals("^") || tag.equals("/"))
                        matcher.appendReplacement(buffer, matcher.group());
                    else
                        matcher.appendReplacement(buffer, "");
                }
            }
            matcher.appendTail(buffer);
            qBuf = buffer.toString();

            // remove conditional blocks of missing fields and list these fields in the answer
            if (missingFields.length > 0) {
                for (String field : missingFields) {
                    // Removes a whole {{#X}}…{{/X}} or {{^X}}…{{/X}} block up to the first closing
                    // tag, plus one trailing newline or <br>.
                    qBuf = qBuf.replaceAll("\\{\\{(#|\\^)" + Pattern.quote(field) + "\\}\\}(\n|.)*?\\{\\{\\/" + Pattern.quote(field) + "\\}\\}(\n|<br\\/?>)?", "");
                    aBuf = aBuf.replaceAll("\\{\\{(#|\\^)" + Pattern.quote(field) + "\\}\\}(\n|.)*?\\{\\{\\/" + Pattern.quote(field) + "\\}\\}(\n|<br\\/?>)?", "");
                }
                aBuf += "<br><br>{{Missing fields: " + Tools.concatStrings(missingFields, ", ") + "}}";
            }
            // Taken from the unmodified formats, so conditionals on known fields count too.
            hasCond |= qfmt.contains("{{#") || qfmt.contains("{{^") || afmt.contains("{{#") || afmt.contains("{{^");
            qBuf = qBuf.replace("{{Deck}}","[ParentStack]").replace("{{Subdeck}}","[Stack]");
            // dispense with the Tags-block... a bit dirty
            qBuf = qBuf.replace("{{Tags}}", "").replaceAll("\\{\\{(#|\\^)Tags\\}\\}(.|\\n)*\\{\\{\\/Tags\\}\\}", "");
            aBuf = aBuf.replace("{{Deck}}","[ParentStack]").replace("{{Subdeck}}","[Stack]").replace("{{Tags}}", "").
                    replaceAll("\\{\\{(#|\\^)Tags\\}\\}(.|\\n)*\\{\\{\\/Tags\\}\\}", "");

            // Question and answer fields are completely defined by qBuf and aBuf

            // Split template into fields
            boolean inUse[] = new boolean[8]; // infos on used fields
            qBuf = qBuf.trim();
            // The answer slot must not repeat the question, so FrontSide and any <hr…> divider are
            // removed.
            aBuf = aBuf.replace("{{FrontSide}}", "").replaceAll("\\<hr.*?\\>", "").trim();
            fields[0] = "";
            fields[1] = "";
            fields[2] = qBuf;
            fields[3] = aBuf;
            // Only slots 2 and 3 (question, answer) keep content.
            for (int i = 4; i < fields.length; i++) fields[i] = "";

            // Finish up the preset for the gui
            // First, direction
            directionName = "";
            String direction;
            int fieldNum;
            int pos;
            int answerStart;
            int firstQFld = -1, firstAFld = -1;
            int secondQFld = -1, secondAFld = -1;
            pos = 0;
            // Collects the digit after each "[Field" in the question, once each. Conditional
            // markers ("[#…") do not match. For "[Field2]…[Field1]…[Field2]" this gives "2,1,".
            do {
                idx = qBuf.indexOf("[Field", pos); pos = idx + 1;
                if (pos > 0) direction = qBuf.substring(idx + 6, idx + 7);
                else direction = " ";
                // continue in a do-while jumps to the while test, so a miss (pos < 1) ends the
                // loop.
                if (pos < 1 || directionName.indexOf(direction.charAt(0)) >= 0) continue;
                directionName += direction + ",";
                fieldNum = direction.charAt(0) - '0';
                // The digit must be 1..8 to fit inUse.
                inUse[fieldNum - 1] = true;
                if (firstQFld < 0) firstQFld = fieldNum;
                else if (secondQFld < 0) secondQFld = fieldNum;
            } while (pos >= 1);
            // field 1 if none found
            if (firstQFld < 0) directionName = "1" + ",";
            // Remove last comma, add separator
            directionName = directionName.substring(0, directionName.length() - 1) + "\u00bb";
            // Duplicate checks for the answer start here, so a field may appear on both sides.
            answerStart = directionName.length();
            // Add fields from the answer
            pos = 0;
            do {
                idx = aBuf.indexOf("[Field", pos); pos = idx + 1;
                if (pos > 0) direction = aBuf.substring(idx + 6, idx + 7);
                else direction = " ";
                if (pos < 1 || directionName.indexOf(direction.charAt(0), answerStart) >= 0) continue;
                directionName += direction + ",";
                fieldNum = direction.charAt(0) - '0';
                inUse[fieldNum - 1] = true;
                if (firstAFld < 0) firstAFld = fieldNum;
                else if (secondAFld < 0) secondAFld = fieldNum;
            } while (pos >= 1);
            // Question "[Field1]" with answer "[Field2][Field3]" gives "1»2,3,". If the answer has
            // no field, "2" is used.
            if (firstAFld < 0) directionName += "2,";
            // Remove last comma
            directionName = directionName.substring(0, directionName.length() - 1);
            directionName = customMapping.name = mappingName = directionName;
            // For that example, direction is "1»23".
            customMapping.direction = directionName.replace(",","");
            // Detect predefined mappings
            wizMod = 0;
            // 1 when the question uses two or more distinct fields.
            if (secondQFld > 0) wizMod = 1;
            // field numbers start at 1
            firstQFld = Math.max(1, firstQFld);
            // With firstQFld 2 and no answer field, the result is "ASC=Field2;NONE=Field1".
            sortConfig = "ASC=Field" + firstQFld + ";NONE=Field" + Math.max(1, firstAFld);
            orderBy = "Field" + firstQFld + " COLLATE NOCASE ASC";
            // Preset some real modes
            if (qBuf.equals(Constants.ALL_FIELD_MARKERS[0]) &&
                    aBuf.equals(Constants.ALL_FIELD_MARKERS[1]))
                mappingName = "Basic 1\u00bb2";
            else if (qBuf.equals(Constants.ALL_FIELD_MARKERS[1]) &&
                    aBuf.equals(Constants.ALL_FIELD_MARKERS[0]))
                mappingName = "Basic 2\u00bb1";
            else if (qBuf.equals(Constants.ALL_FIELD_MARKERS[2]) &&
                    aBuf.equals(Constants.ALL_FIELD_MARKERS[0]))
                mappingName = "Basic 3\u00bb1";

            // write original data into mapping
            customMapping.setOrgValues(pM.name, pM.type, pM.sortf, pM.tags, pM.fieldNames, pM.stickyValues,
                    this.name, ord, pM.css, qfmt, afmt);
        }
        catch (Exception e)
        {
            Tools.logProg("q: " + qfmt + ", a: " + afmt);
            customMapping = null;
            mappingName = "Basic 1\u00bb2";
            directionName = "1\u00bb2";
            wizMod = 0;
            sortConfig = "ASC=Field1;NONE=Field2";
            orderBy = "Field1 COLLATE NOCASE ASC";
            Tools.handleException(e);
        }
        // Always runs, including after the fallback. "1»2,3" becomes "1»2 3 (name)".
        directionName = directionName.replace(',',' ');
        directionName += " (" + name + ")";
    }
}
