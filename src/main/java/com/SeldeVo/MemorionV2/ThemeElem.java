/*
 * Holds a theme made of an optional comment, an optional CSS block and a list of HTML templates,
 * and converts it between three forms: one text with sections separated by "<!-- section -->\n", a
 * parts array, and a one-line save string. Save strings begin with the name and a version field
 * and join their fields with "<reT>". generateSaveString writes them, and analyseSavedString reads
 * them back and turns an empty comment or css into null.
 */
package com.SeldeVo.MemorionV2;

import android.text.TextUtils;

public class ThemeElem extends TMElem {
	private final int ELEM_VERSION = 1;
	public String[] htmls = null; // size = 4 or 6; 0=FP, 1=BP, 2=FL, 3=BL
	public String css = null;
	public String comment = null;

	/**
	 * The name is everything before the first "<reT>", or the whole string when there is none.
	 */
	public ThemeElem(String preditorData) {
		super(preditorData.substring(0, preditorData.contains("<reT>") ?
				preditorData.indexOf("<reT>") : preditorData.length())); // extract name
		if (preditorData.contains("<reT>")) analyseSavedString(preditorData);
	}

	public ThemeElem(String name, String partsInOne) {
		super(name);
		setPartsInOne(partsInOne);
	}

	public ThemeElem(String name, String[] parts) {
		super(name);
		setParts(parts);
	}

	public void setPartsInOne(String partsInOne) {
		// The -1 limit keeps trailing empty sections, so an empty last template survives; fewer
		// than two sections makes indexing fail.
		String[] parts = partsInOne.split("<!-- section -->\n", -1);
		comment = parts[0];
		css     = parts[1];
		htmls   = Tools.removeFirstString(Tools.removeFirstString(parts));
	}

	@Override
	public void setParts(String[] parts) {
		// Six parts are the comment, css and four templates, and five drop the comment. Four parts
		// whose second starts with "<style" are the comment, css and two templates.
		int nParts = parts[1].startsWith("<style") ?
			(4 == parts.length ? 4 : 6) : 6;
		if (parts.length == nParts) { // leading comment present
			comment = parts[0];
			parts = Tools.removeFirstString(parts);
		}
		if (parts.length == nParts-1) { // leading css present
			css = parts[0];
			parts = Tools.removeFirstString(parts);
		}
		htmls = parts.clone();
	}

	public void setCss(String themeCss) {
		css = themeCss;
	}

	public void setComment(String themeComment) {
		comment = themeComment;
	}

	@Override
	public String getPartsInOne() {
		StringBuilder parts = new StringBuilder(comment == null ? "" : comment); // null after analyseSavedString
		parts.append("<!-- section -->\n").append(css == null ? "" : css);
		for (int i = 0; i < htmls.length; i++) {
			parts.append("<!-- section -->\n").append(htmls[i]);
		}
		return parts.toString();
	}

	@Override
	public String[] getParts() { // get theme parts
		// Unlike setPartsInOne, this split drops trailing empty sections.
		return getPartsInOne().split("<!-- section -->\n");
	}

	public String getCss() {
		return css;
	}

	public String getFrontPortrait() {
		return htmls[0];
	}

	public String getBackPortrait() {
		return htmls[1];
	}

	public String getFrontLand() {
		return htmls[2];
	}

	public String getBackLand() {
		return htmls[3];
	}

	@Override
	public String generateSaveString(boolean useNL) {
		StringBuilder themeSaved = new StringBuilder(name);
		// Without useNL, line breaks become "{|>" so the record stays on one line;
		// analyseSavedString turns them back.
		String newLine = useNL ? "\n" : "{|>";
		themeSaved.append("<reT>").append(Integer.toString(ELEM_VERSION))
				.append("<reT>").append(comment != null ? comment.replace("\n", newLine) : "")
				.append("<reT>").append(css != null ? css.replace("\n", newLine) : "");
		if (htmls == null) themeSaved.append("<reT>0");
		else themeSaved.append("<reT>").append(htmls.length)
				.append("<reT>").append(Tools.concatStrings(htmls, "<reT>").replace("\n", newLine));
		return themeSaved.toString();
	}

	@Override
	public boolean analyseSavedString(String preditorData) {
		String[] parts = TextUtils.split(preditorData.replace("{|>", "\n"), "<reT>");
		name = parts[0];
		// Only version 1 records have their fields read; any other version sets just the name.
		if (Integer.parseInt(parts[1]) == 1) {
			comment = parts[2]; if (comment.length() == 0) comment = null;
			css = parts[3]; if (css.length() == 0) css = null;
			int nHtmls = Integer.parseInt(parts[4]);
			htmls = new String[nHtmls];
			for (int i = 0, j = 5; i < nHtmls; i++, j++) {
				htmls[i] = parts[j];
			}
		}
		return true;
	}

	@Override
	public ThemeElem clone() {
		// htmls are copied as they are, then css and comment are set.
		ThemeElem newThemeElem = new ThemeElem(name);
		newThemeElem.htmls = htmls == null ? null : htmls.clone();
		newThemeElem.setCss(css);
		newThemeElem.setComment(comment);
		return newThemeElem;
	}
}
