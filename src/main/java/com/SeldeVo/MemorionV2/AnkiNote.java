/*
 * Converts one row of the notes table into plain field text. The joined field string is rewritten
 * in stages: cloze markers become bracket pairs, image and sound tags become file names resolved
 * through the database's rename map, div and br tags become newlines, and LaTeX markers become
 * "$$". The result is then split on the 0x1f separator and reshaped using the note's model, which
 * must already be loaded in the database.
 */
package com.SeldeVo.MemorionV2;

import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AnkiNote            //  maps to notes
{
	public AnkiNote(Cursor c, AnkiDb db)
	{
		int i = 0;
		id = c.getLong(i++);
		guid = c.getInt(i++);
		mid = c.getLong(i++);
		tags = c.getString(i++).replace("\t", " ");
		String flds = c.getString(i++).replace('\n', ' ').replace("\t", " ");
		StringBuffer regexpBuf1 = new StringBuffer(), regexpBuf2;
		// Dollar signs are masked because appendReplacement reads "$" as a group reference; they
		// are restored after the LaTeX step.
		flds = flds.replace("$", "dOlLaR");
		Matcher m;
		// For example, "{{c1::Paris}}" becomes "[c1::Paris]".
		m = clozePattern.matcher(flds);
		while(m.find()) m.appendReplacement(regexpBuf1, Matcher.quoteReplacement("[" + m.group(1) + "::" + m.group(2) + "]"));
		m.appendTail(regexpBuf1);
		String fldsPostMatcher = regexpBuf1.toString();
		m = imagePattern.matcher(fldsPostMatcher);
		regexpBuf2 = new StringBuffer();
		while(m.find())
		{
			// Spaces become underscores before the rename lookup, and the tag is replaced by the
			// name padded with spaces.
			String fn = m.group(1).replace(" ", "_");
			String modifiedFn = db.mRenameMap.get(fn);
			if(modifiedFn != null) fn = modifiedFn;
			m.appendReplacement(regexpBuf2, " " + fn + " ");
		}
		m.appendTail(regexpBuf2);
		fldsPostMatcher = regexpBuf2.toString();
		m = soundPattern.matcher(fldsPostMatcher);
		regexpBuf2 = new StringBuffer();
		while(m.find())
		{
			// Sound names also drop masked dollar signs entirely.
			String fn = m.group(1).replace(" ", "_").replace("dOlLaR", "");
			String modifiedFn = db.mRenameMap.get(fn);
			if(modifiedFn != null) fn = modifiedFn;
			m.appendReplacement(regexpBuf2, " " + fn + " ");
		}
		m.appendTail(regexpBuf2);
		fldsPostMatcher = regexpBuf2.toString();
		m = divPattern.matcher(fldsPostMatcher);
		regexpBuf2 = new StringBuffer();
		while(m.find())m.appendReplacement(regexpBuf2, Matcher.quoteReplacement(m.group(1) + "\n"));
		m.appendTail(regexpBuf2);
		fldsPostMatcher = regexpBuf2.toString();
		m = brPattern.matcher(fldsPostMatcher);
		regexpBuf2 = new StringBuffer();
		while(m.find())m.appendReplacement(regexpBuf2, "\n");
		m.appendTail(regexpBuf2);
		fldsPostMatcher = regexpBuf2.toString();
		// "[latex]x[/latex]" and the masked "[$]" or "[$$]" forms all become "$$ x $$".
		flds = fldsPostMatcher.replace("[latex]", "$$ ").replace("[/latex]", " $$").replace("[dOlLaRdOlLaR]", "$$ ").replace("[dOlLaR]", "$$ ").replace("[/dOlLaRdOlLaR]", " $$").replace("[/dOlLaR]", " $$");
		flds = flds.replace("dOlLaR", "$");
		// A limit of -1 keeps trailing empty fields.
		this.flds = flds.split(FIELD_SEPA, -1);
		AnkiModel mod = db.ankiModels.get(mid);
		if(mod.hasIdIn1stField)
		{
			idFrom1stField = this.flds[0];
			this.flds = Tools.removeFirstNStrings(this.flds, 1);
		}
		// This mirrors the clozeIdx slot that the model inserts at index 1.
		if(mod.tmpls[0].hasCloze | mod.type == 1) this.flds = Tools.insert(this.flds, "", 1);
		if(8 < this.flds.length) AnkiDb.sFlagTooManyFields = true;
		for(i = 0; i < this.flds.length; i++) if(i < 8)
		{
			this.flds[i] = this.flds[i].trim();
			// The first pass makes the array exactly eight long, so later passes trim all eight
			// entries. With five fields, "aa" split on "a" gives three empty strings, which brings
			// the total to eight.
			if(8 <= this.flds.length) while(8 < this.flds.length) this.flds = Tools.removeLastString(this.flds);
			else this.flds = Tools.appendStrings(this.flds, "aaaaaaaa".substring(0, 7 - this.flds.length).split("a", -1));
		}
	}
	/**
	 * Holds the removed first field when the model treats it as an id; otherwise it stays empty.
	 */
	String idFrom1stField = "";
	long id;
	int guid;
	long mid;
	String tags;
	String[] flds;
	String sfld;
	int csum;
	int flags;
	String data;
	int mod;
	int usn;
	static final String FIELD_SEPA = Character.toString((char) 0x1f);
	static String[] FIELDS = new String[]{"id", "guid", "mid", "tags", "flds"};
	static Pattern
			clozePattern = Pattern.compile("\\{\\{(c\\d)::(.+?)\\}\\}"),
			soundPattern = Pattern.compile("\\[sound *?: *?([^\\]]+)\\]"),
			imagePattern = Pattern.compile("<img +src *?= *?[\"'](.+?)[\"'] *?\\/?>"),
			divPattern = Pattern.compile("<div>(.+?)<\\/div>\\n?"),
			brPattern = Pattern.compile("<\\/?br ?\\/?>\\n?");
}
