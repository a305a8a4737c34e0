package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.view.View;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Card {

	/**
	 * null counts as false when images are drawn.
	 */
	public static Boolean sHasCloze = null;

	static final Pattern TABLE_REGEX;
	public static ArrayList<String> sClickableLinks;
	private CardTopNode mTopNode;
	public String[] fields;
	public String[] itemPathElems;
	public int answerMode;
	public long randomList;
	public long randomStudy;
	int mTempImageIndex;

	private class AdvTextBockContainer {
		AnnotateImage annotateImage = null;
		boolean hasMerMaid = false;
	}


	public boolean hasOwnDecoys() {
		CardNode node = mTopNode.getNode(itemPathElems);
		// True only when the second field starts with "* ", the node maps in normal direction and
		// its answer mode is 2.
		return fields[1].startsWith("* ") && node.isMappingNormDir() && getAnswerMode(node) == 2;
	}


	private String handleAdvTextBlocks(Context context, View v, CardNode node, boolean card1, String output,
									   AdvTextBockContainer advContainer, boolean clozeZoomIntoRegion, float clozeZoomPos, boolean is_listening) {
		// each block type works on its own copy, so a malformed block leaves the text of the earlier stages
		try {
			if (output.contains("#MindMap")) {
				Matcher mm = Constants.MIND_MAP_PATTERN.matcher(output);
				String mmOutput = output;
				// Matching runs on the unmodified output while replacements go to the copy, so
				// replacing never shifts the positions still to be found.
				while (mm.find()) {
					String itemFolder = node.getDataFolderFull();
					String astr = mm.group(3).trim();
					if (!astr.isEmpty()) {
						// Before layout the view width is 0, so the small screen dimension is
						// used. Example: 1080 px at density 2.75 gives 392 dp, or 130 dp in
						// listening mode.
						int width = (v.getWidth() > 0) ? v.getWidth() : Tools.sSmallDimension;
						int widthDp = (int) (width / Tools.sDm.density);
						if (is_listening) widthDp = widthDp / 3;
						AnnotateImage annoImage = new AnnotateImage(context, astr.replace("<br/>", "\n"), itemFolder, 1f, 2);
						annoImage.mShowFrontSide = card1;
						annoImage.mHasClozes = sHasCloze != null ? sHasCloze : false;
						advContainer.annotateImage = annoImage;
						annoImage.mClozeZoomIntoRegion = clozeZoomIntoRegion;
						annoImage.mClozeZoomPos = clozeZoomPos;
						// The index grows with every drawn block and is not reset here, so each
						// image gets its own temp file.
						annoImage.draw(widthDp, 1, 0, 1, Settings.mSdPath + "/Temp/temp" + (mTempImageIndex++) + ".png");
						// Newlines in the SVG become "#br>", as in every block type here.
						mmOutput = mmOutput.replace(mm.group(), annoImage.svgText.replace("\n", "#br>"));
					}
				}
				output = mmOutput;
			}
			if (output.contains("#FlowChart")) {
				Matcher fm = Constants.FLOW_CHART_PATTERN.matcher(output);
				// The inner do-while consumes every match, so the outer loop body runs at most
				// once and only checks that a first match exists.
				while (fm.find()) {
					advContainer.hasMerMaid = true;
					StringBuffer fsb = new StringBuffer();
					do {
						StringBuilder dgram = new StringBuilder(fm.group(1)).append("<pre class=\"mermaid\">\nflowchart");
						dgram.append((fm.group(3) != null) ? (" " + fm.group(3)) : "").append("\n");
						String txt = removeCommentLines(fm.group(4));
						StringBuffer sb = new StringBuffer();
						Matcher ld = Constants.FLOW_CHART_LABEL_DEF_PATTERN.matcher(txt);
						while (ld.find()) {
							String label = ld.group(3);
							// A "//" inside a label marks a line break, and the label is turned
							// into a quoted markdown label unless it already is one.
							if (label.contains("//")) {
								label = (label.startsWith("\"`") ? label : ("\"`" + label + "`\"")).replace("//", "\n");
								label = new StringBuilder(label).insert(0, ld.group(2)).insert(0, ld.group(1)).append(ld.group(4)).toString();
								ld.appendReplacement(sb, label);
							} else if (label.length() > 20) {
								label = label.startsWith("\"`") ? label : ("\"`" + label + "`\"");   //change into markdown label
								String[] splitted_words = label.split(" ");
								StringBuilder new_label = new StringBuilder();
								int cl = 0;
								for (String word : splitted_words) {
									// cl is the length up to the start of the current line.
									// Example: at " \"`alpha beta gamma" (19 chars), "delta" gives
									// 19 + 5 - 0 = 24 > 20 and starts a new line.
									if (new_label.length() + word.length() - cl > 20) {   //do the line feed
										new_label.append("\n");
										new_label.append(word);
										cl = new_label.length();
									} else {
										new_label.append(" ");
										new_label.append(word);
									}
								}
								// new_label always begins with one extra character added before
								// the first word. The label prefix groups are inserted after it,
								// and substring(1) drops it.
								new_label.insert(1, ld.group(2)).insert(1, ld.group(1)).append(ld.group(4));
								ld.appendReplacement(sb, new_label.substring(1));
							} else {
								ld.appendReplacement(sb, ld.group());
							}
						}
						ld.appendTail(sb);
						dgram.append(sb.toString());
						dgram.append("\n").append("</pre>");
						fm.appendReplacement(fsb, dgram.toString().replace("\n", "#br>"));
					} while (fm.find());
					fm.appendTail(fsb);
					// Tab marks become two spaces only when a flow chart was found.
					output = fsb.toString().replace("⇥", "  ");
				}
			}
			if (output.contains("#Annotation")) {
				Matcher mm = Constants.LI_PATTERN.matcher(output);
				String annoOutput = output;
				while (mm.find()) {
					String itemFolder = node.getDataFolderFull();
					String astr = mm.group(2).trim();
					if (!astr.isEmpty()) {
						Tools.nanoTic();
						int width = (v.getWidth() > 0) ? v.getWidth() : Tools.sSmallDimension;
						int widthDp = (int) (width / Tools.sDm.density);
						if (is_listening) widthDp = widthDp / 3;
						AnnotateImage annoImage = new AnnotateImage(context, astr.replace("<br/>", "\n"), itemFolder, 1f, 0);
						annoImage.mShowFrontSide = card1;
						annoImage.mHasClozes = sHasCloze != null ? sHasCloze : false;
						annoImage.draw(widthDp, 1, 0, 1, Settings.mSdPath + "/Temp" + "/temp" + mTempImageIndex++ + ".png");
						annoOutput = annoOutput.replace(mm.group(), annoImage.svgText.replace("\n", "#br>"));
					}
				}
				output = annoOutput;
			}
			if (output.contains("#Occlusion")) {
				Matcher occm = Constants.OI_PATTERN.matcher(output);
				String occOutput = output;
				while (occm.find()) {
					String itemFolder = node.getDataFolderFull();
					String occiText = occm.group(2).trim();
					if (!occiText.isEmpty()) {
						int width = (v.getWidth() > 0) ? v.getWidth() : Tools.sSmallDimension;
						int widthDp = (int) (width / Tools.sDm.density);
						if (is_listening) widthDp = widthDp / 3;
						AnnotateImage annoImage = new AnnotateImage(context, occiText.replace("<br/>", "\n"), itemFolder, 1f, 1);
						annoImage.mShowFrontSide = card1;
						annoImage.mHasClozes = sHasCloze != null ? sHasCloze : false;
						annoImage.draw(widthDp, 1, 0, 1, Settings.mSdPath + "/Temp" + "/temp" + mTempImageIndex++ + ".png");
						occOutput = occOutput.replace(occm.group(), annoImage.svgText.replace("\n", "#br>"));
					}
				}
				output = occOutput;
			}
		} catch (Exception handlerStrEx) {
			Tools.logProg("str: " + output.replace("\n", "<ReT>"));
			output += "\n\nError: TextBlock is malformed";
			Tools.handleException(handlerStrEx);
		}
		return output;
	}


	/**
	 * Drops empty lines and lines starting with ";".
	 */
	private String removeCommentLines(String txt) {
		String[] mpha = txt.split("\n");
		for (int i = (mpha.length - 1); i >= 0; i--) {
			if (mpha[i].isEmpty() || mpha[i].startsWith(";")) mpha[i] = null;
		}
		return Tools.concatStringsRemoveNulls(mpha, "\n");
	}


	private String doHintText(String str, int hintOkSetting, boolean isAnswer, int noOfChars, boolean b, int viewId, int htmlLength) {
		str = mTopNode.formatRandomList(str);
		int sl = str.length();
		int numChars = 0;
		if (!isAnswer || noOfChars >= 0) {
			if (noOfChars >= 0) {
				StringBuilder hintString = new StringBuilder(str);
				int charNo = 0;
				// This pass only counts letters past the first noOfChars of each word into
				// numChars, not punctuation. numChars later decides whether the answer side gets
				// the hint button.
				for (int i = 0; i < str.length(); i++) {
					if (str.charAt(i) == ' ' || str.charAt(i) == '\n') {   // we count spaces as important chars
						charNo = 0;
					} else {
						if (charNo >= noOfChars) {
							if (".,:;!\"'?=()[]{}".indexOf(hintString.charAt(i)) >= 0) {
								if (noOfChars < 3) hintString.setCharAt(i, '_');
							} else {
								hintString.setCharAt(i, '_');
								numChars++;
							}
						}
						charNo++;
					}
				}
				int wordIndex;
				int characterIndex;
				String[] text = str.split("[ \n]");
				// With limit -1, separators keeps the whitespace between words in order. Entry 0
				// is whatever precedes the first word, so joining starts at entry 1.
				String[] separators = str.split("\\S+", -1);
				// Insert hint strings into each word
				String[] newWords = new String[text.length];
				String hintChars = "__________________________________________________________________________________________________________________________________________________________________";
				int rand = (int) (randomStudy + randomList);
				for (wordIndex = 0; wordIndex < text.length; wordIndex++) {
					// all unrecognized characters are by default underscore
					StringBuilder sb = new StringBuilder(hintChars.substring(0, text[wordIndex].length()));
					// The int cast of the two seeds may wrap negative; raising it to at least
					// 1000000 keeps the modulo below non-negative. Each word adds 47, so seed 0
					// gives 1000047, then 1000094, and the same card always reveals the same
					// positions.
					rand = Math.max(1000000, rand) + 47;
					// we set back the most important characters
					for (characterIndex = 0; characterIndex < text[wordIndex].length(); characterIndex++) {
						if (".,:;!\"'?=()[]{}~".indexOf(text[wordIndex].charAt(characterIndex)) >= 0) {
							sb.setCharAt(characterIndex, text[wordIndex].charAt(characterIndex));
						}
					}
					int wordRand = rand;
					// Stage 1 reveals the first hidden character. Stage 2 needs at least 4
					// letters, stage 3 at least 6, and later stages always apply. These pick a
					// position as wordRand modulo the word length, stepping by 97 for up to
					// word-length tries, and reveal one still hidden character.
					for (int stage = 1; stage <= noOfChars; stage++) {
						if (stage == 0 || stage == 1) {   // first
							for (int i = 0; i < text[wordIndex].length(); i++) {
								if (sb.charAt(i) == '_') {
									sb.setCharAt(i, text[wordIndex].charAt(i));
									break;
								}
							}
						} else if (((stage == 2 && text[wordIndex].length() >= 4) ||    //last
								(stage == 3 && text[wordIndex].length() >= 6)) ||   //first two
								stage > 3) {
							for (int ch = 0; ch < text[wordIndex].length(); ch++) {
								int temp = wordRand % text[wordIndex].length();
								wordRand = (wordRand + 97);
								if (sb.charAt(temp) == '_') {
									sb.setCharAt(temp, text[wordIndex].charAt(temp));
									break;
								}
							}
						}
					}
					newWords[wordIndex] = sb.toString();
				}
				StringBuilder sb = new StringBuilder(newWords[0]);
				for (wordIndex = 1; wordIndex < text.length && wordIndex < separators.length; wordIndex++) {
					sb.append(separators[wordIndex]).append(newWords[wordIndex]);
				}
				// Replace works without overlap in one pass, so it runs twice: "___" becomes
				// "_&#8239;__" and then "_&#8239;_&#8239;_", leaving every blank visibly separate.
				str = sb.append("\n\n").toString().replace("'_", "'&#8209;_").replace("__", "_&#8239;_").replace("__", "_&#8239;_").replace(" ", " &nbsp; ");
			} else {
				// On the question side, a negative count other than -2 clears the text.
				if (noOfChars != -2) str = "";
			}
		} else if (htmlLength > 8) str = "";
		if (!isAnswer || numChars > 0) {
			// -2 and -3 show only the button, without text.
			if (noOfChars == -2 || noOfChars == -3) str = "";

			int imageSize = Tools.sIsPortrait ? 30 : 40;
			if (noOfChars == -2 || noOfChars == -3) {
				// reset to defaults
				imageSize = Tools.sIsPortrait ? 20 : 27;
				String hintLabelImage = "ic_hint_lbl";
				String hintImage = "ic_hint";
				// process the different cases that have changed the defaults
				switch (hintOkSetting) {
					case 0:
						imageSize = Tools.sIsPortrait ? 20 : 27;
						break;
					case 2:
						imageSize = Tools.sIsPortrait ? 30 : 40;
						hintImage = "ic_hint_lbl";
						break;
					case 3:
						imageSize = Tools.sIsPortrait ? 29 : 38;
						hintImage = "ic_hint_speaker";
						break;
					default:
				}
				// Answer mode 13 always uses the label icon at the large size, whatever
				// hintOkSetting chose.
				if (answerMode == 13) {   //exception
					imageSize = Tools.sIsPortrait ? 30 : 40;
					str += ("<a id=\"soundButton" + String.valueOf(viewId)) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(viewId) + "()\" ontouchend=\"window.demo.onTouchEnd()\" " +
							"ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(viewId) + "()\">" +
							"<img src=\"file:///android_asset/Icons/" + hintLabelImage + ".png\" width=\"" + imageSize + "%\"/></a>";
				} else {
					str += ("<a id=\"soundButton" + String.valueOf(viewId)) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(viewId) + "()\" ontouchend=\"window.demo.onTouchEnd()\" " +
							"ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + String.valueOf(viewId) + "()\">" +
							"<img src=\"file:///android_asset/Icons/" + hintImage + ".png\" width=\"" + imageSize + "%\"/></a>";
				}

				sClickableLinks.add("FlagShowHint");
			} else {
				// SoundButton
				if (b && noOfChars == -1) {
					str += ("<a id=\"soundButton" + viewId) + "\" ontouchstart=\"window.demo.onTouchStart" + viewId + "()\" ontouchend=\"window.demo.onTouchEnd()\" "
							+ "ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + viewId + "()\">"
							+ "<img src=\"file:///android_asset/Icons/ic_hint_lbl.png\" width=\"" + (Tools.sIsPortrait ? 30 : 40) + "%\"/></a>";
					sClickableLinks.add("FlagShowHint+0");
				} else {
					str += ("<a id=\"soundButton" + viewId) + "\" ontouchstart=\"window.demo.onTouchStart" + viewId + "()\" ontouchend=\"window.demo.onTouchEnd()\" "
							+ "ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay" + viewId + "()\">"
							+ "<img src=\"file:///android_asset/Icons/ic_hint_lbl.png\" width=\"" + (Tools.sIsPortrait ? 30 : 40) + "%\"/></a>";
					sClickableLinks.add("FlagShowHint+0");
				}
			}
			_CardViewPage.sDelayCardViewTap = true; // disallow tap via tap delay
		}
		// sl was measured before masking and buttons were added, so the choice of size rests on
		// the source text.
		if (sl < Settings.sReduceTextSize) str = "<big> " + str + " </big>";
		return str;
	}


	public static String expandHtmlTables(String text, boolean darkTheme) {
		// The two added newlines stay in the result through appendTail.
		Matcher m = TABLE_REGEX.matcher(text + "\n\n");
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String firstTableRow;
			if (m.group(1) != null) {
				firstTableRow = m.group(1);
			} else firstTableRow = "";
			String baseColor = "#ccc";
			if (darkTheme) baseColor = "#666";
			String base = baseColor + "; ";
			StringBuilder colgroup = new StringBuilder();
			String tempc = "";
			Pattern pattern2a = Pattern.compile("\\d");
			Matcher matcher2a = pattern2a.matcher(firstTableRow);
			// Every digit in the first row is one column width in tens of percent: "37" gives
			// columns of 30% and 70%.
			while (matcher2a.find()) {
				tempc += matcher2a.group();
			}
			if (!tempc.isEmpty()) {
				colgroup.append("<colgroup>");
				for (int i = 0; i < tempc.length(); i++) {
					colgroup.append("  <col span=\"1\" style=\"width: ").append(tempc.charAt(i)).append("0%;\"/>");
				}
				colgroup.append("</colgroup>");
			}
			String atabstyl = "";
			String borderStr = "1px solid " + base;
			// Letters in the first row select styles: G grid, F full width, L bottom lines, S
			// shaded rows, C no padding, and l, c or r alignment.
			if (firstTableRow.contains("G")) {
				atabstyl = "border: " + borderStr + "  border-collapse: collapse;";
			}
			// row and cell styles start with the grid style of the table
			String rowstyl = atabstyl;
			String astystyl = atabstyl;
			String asstring = atabstyl;
			String amedium = atabstyl;
			String astring = atabstyl;
			if (firstTableRow.contains("F")) {
				atabstyl += "width:100%; ";       //wide and flexible
			}
			if (firstTableRow.contains("L")) {        //Border lines
				rowstyl = rowstyl + "border-bottom: " + borderStr;
				astystyl = astystyl + "border-bottom: " + borderStr;
				// The header row gets a 2px line, body rows 1px.
				asstring = asstring + "border-bottom: 2px solid " + base;
			}
			if (firstTableRow.contains("S")) {
				astystyl = astystyl + " background-color: " + base;
			}
			if (!firstTableRow.contains("C")) {        //Cellpadding
				asstring = asstring + "padding: 9px;";
				rowstyl = rowstyl + "padding: 9px;";
				astystyl = astystyl + "padding: 9px;";
				amedium = amedium + "padding: 9px;";
				astring = astring + "padding: 9px;";
			}
			if (firstTableRow.contains("l")) {
				asstring = asstring + "text-align: left;";
				rowstyl = rowstyl + "text-align: left;";
				astystyl = astystyl + "text-align: left;";
				amedium = amedium + "text-align: left;";
				astring = astring + "text-align: left;";
			}
			if (firstTableRow.contains("c")) {
				asstring = asstring + "text-align: center;";
				rowstyl = rowstyl + "text-align: center;";
				astystyl = astystyl + "text-align: center;";
				amedium = amedium + "text-align: center;";
				astring = astring + "text-align: center;";
			}
			if (firstTableRow.contains("r")) {
				asstring = asstring + "text-align: right;";
				rowstyl = rowstyl + "text-align: right;";
				astystyl = astystyl + "text-align: right;";
				amedium = amedium + "text-align: right;";
				astring = astring + "text-align: right;";
			}
			if (!atabstyl.isEmpty()) atabstyl = " style=\"" + atabstyl + "\"";
			if (!asstring.isEmpty()) asstring = "<tr style=\"" + asstring + "\">";
			else asstring = "<tr>";
			if (!rowstyl.isEmpty()) rowstyl = "<tr style=\"" + rowstyl + "\">";
			else rowstyl = "<tr>";
			if (!astystyl.isEmpty()) astystyl = "<tr style=\"" + astystyl + "\">";
			else astystyl = "<tr>";
			// Tags are built only after all styles are final, and an empty style gives a bare tag.
			if (!amedium.isEmpty()) amedium = "<th style=\"" + amedium + "\">";
			else amedium = "<th>";
			if (!astring.isEmpty()) astring = "<td style=\"" + astring + "\">";
			else astring = "<td>";
			String tableRows = m.group(2);
			String[] rows = tableRows.split("\n", -1);
			// A match with a single row is left unchanged.
			if (rows.length > 1) {
				StringBuilder sb2 = new StringBuilder("<table class" + "=\"b f1b " + "\"" + atabstyl + ">");
				sb2.append(colgroup);
				int mrow = 1;
				if (!rows[0].isEmpty()) {
					sb2.append(asstring);
					// Splitting with -1 keeps a trailing empty cell: "a|b|" gives three cells.
					String[] cells = rows[0].split("\\|", -1);
					for (String cell : cells) {
						sb2.append(amedium);
						sb2.append(cell);
						sb2.append("</th>");
					}
					sb2.append("</tr>");
				}
				// Body rows end at the first empty row. Odd rows take the style that S shades.
				while (mrow < rows.length && !rows[mrow].isEmpty()) {
					sb2.append((mrow % 2 == 1) ? astystyl : rowstyl);
					String[] cells = rows[mrow].split("\\|", -1);
					for (String cell : cells) {
						sb2.append(astring);
						sb2.append(cell);
						sb2.append("</td>");
					}
					sb2.append("</tr>");
					mrow++;
				}
				sb2.append("</table>");
				m.appendReplacement(sb, sb2.toString());
			} else {
				m.appendReplacement(sb, m.group());
			}
		}
		m.appendTail(sb);
		String output = sb.toString();
		return output;
	}


	private int extractImageSize(String str) {
		int imageSize = -1;
		try {
			// Reads the number inside the first pair of quotes. When the string holds "%"
			// anywhere, the character before the closing quote is dropped: width="50%" gives 50,
			// and "12.6" gives 13. Returns -1 if the number cannot be parsed.
			int idx1 = str.indexOf("\"") + 1;
			int idx2 = str.indexOf("\"", idx1);
			if (str.contains("%")) --idx2;
			String item = str.substring(idx1, idx2);
			imageSize = Math.round(Float.parseFloat(item));
		} catch (NumberFormatException nfex) {
			Tools.handleException(nfex, "imageSize: " + str, false);
		}
		return imageSize;
	}


	private String scaleImageSize(String str, float factor) {
		try {
			int idx1 = str.indexOf("\"") + 1;
			int idx2 = str.indexOf("\"", idx1);
			if (str.contains("%")) --idx2;
			String item = str.substring(idx1, idx2);
			int isize = Math.round(Float.parseFloat(item));
			int scaledSize = Math.round(isize * factor);
			// The part from idx2 on keeps the percent sign: width="40%" with factor 1.5 becomes
			// width="60%". Unparsable sizes return the string unchanged.
			str = str.substring(0, idx1) + scaledSize + str.substring(idx2);
		} catch (NumberFormatException nfex) {
			Tools.handleException(nfex, "imageSize: " + str, false);
		}
		return str;
	}

}
