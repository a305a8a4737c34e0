package com.SeldeVo.MemorionV2;

import android.content.Context;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Card
{
	public static String
			sCloze1st = "",
			sCloze2nd = "",
			sClozeHint = "";
	public static Boolean
			sHasCloze;
	public static Boolean
			sClozeMoreContext,
			sClozeShowAll,
			sClozeFlipBack;
	public static boolean
			sAnchorInserted;
	public static int
			sClozeLabelOffset;

	public String[]
			fields;

	public static Pattern PATTERN_CLOZE_CONFIG,
			PATTERN_CLOZE_FIELDS_FIND;

	public static char CLOZE_SEPA;
	static final Pattern HAS_NUMBERED_LIST_PATTERN;
	public static final Pattern CLOZE_PATTERN;
	public static final Pattern CLOZE_PATTERN_W_HINTS;

	public static boolean isClozeCard(String cloze1st, String cloze2nd, int difficulty, boolean showAll, int contextWidth, String configuration) {
		// sHasCloze doubles as a cache: while it is non-null, every call skips all work and
		// returns the stored result, whatever the arguments. All static results below come from
		// the call that filled it.
		if (sHasCloze == null) {
			sClozeHint = "";
			sCloze2nd = "";
			sCloze1st = "";
			sHasCloze = PATTERN_CLOZE_FIELDS_FIND.matcher(cloze2nd + "\t" + cloze1st).matches();
			sClozeShowAll = false;
			sClozeFlipBack = false;
			sClozeLabelOffset = 0;
			boolean custom = !configuration.isEmpty();
			if (!sHasCloze) {
				sCloze1st = cloze1st;
				sCloze2nd = cloze2nd;
				sClozeHint = "";
				sClozeMoreContext = false;
				sClozeShowAll = false;
				sClozeFlipBack = false;
				sClozeLabelOffset = 0;
				return false;
			}
			boolean isMindMap = Constants.MIND_MAP_PATTERN.matcher(cloze1st).find(),
					// the mind-map styling of the active cloze is never switched on
					mindMapLayout = false,
					flowchart = Constants.FLOW_CHART_PATTERN.matcher(cloze1st).find(),
					isImage = Constants.LABEL_IMAGE_PATTERN.matcher(cloze1st).find(),
					isOcclusion = Constants.OCCLUDE_IMAGE_PATTERN.matcher(cloze1st).find(),
					fancyLayout, useWhiteSpace, lowerLimit, upperLimit;
			if (mindMapLayout || flowchart) {
				fancyLayout = true;
			} else {
				fancyLayout = false;
			}
			if (isImage || isOcclusion || isMindMap) {
				useWhiteSpace = true;
			} else {
				useWhiteSpace = false;
			}
			sAnchorInserted = false;
			// Needs a non-empty cloze2nd. A number of "i" shows the whole text with every cloze
			// reduced to its group 2 and the settings tag removed, and front and back get the same
			// text.
			if (cloze2nd.substring(1).equals("i")) {
				sCloze1st = CLOZE_PATTERN_W_HINTS.matcher(cloze1st).replaceAll("$2");
				sCloze1st = sCloze2nd = PATTERN_CLOZE_CONFIG.matcher(sCloze1st).replaceAll("");
				sClozeHint = "";
				return true;
			}
			// 10000 means unlimited. A non-numeric suffix after the first character throws
			// NumberFormatException.
			int nModifier = Integer.parseInt(cloze2nd.substring(1)),
					sClozeNbrBefore = 10000, sClozeNbrAfter = 10000, contextLines = 10000;
			Matcher m = PATTERN_CLOZE_CONFIG.matcher(cloze1st);
			boolean showOneItem, showHeading = false;
			if (m.find()) {
				// The -1 limit keeps trailing empty entries, so positions stay fixed. Entries are
				// split on "," or "|" plus an optional space.
				String[] wts = m.group(1).split("[,|] ?", -1);
				if (custom) {
					String[] wtsJ = configuration.split("[,|] ?", -1);
					// A non-empty configuration replaces the card's own settings, except entry 4
					// (the heading flag), which the card keeps.
					if (wts.length > 4) wtsJ[4] = wts[4];
					wts = wtsJ;
				}
				try {
					sClozeNbrBefore = Integer.parseInt(wts[1]);
					// Occlusion shifts the value by 5, so the limit flag gets the opposite
					// meaning, e.g. 2 becomes 7 and 7 becomes 2.
					if(isOcclusion) sClozeNbrBefore = (sClozeNbrBefore+5) % 10;
					// A value above 5 sets the limit flag and keeps the remainder, e.g. 7 gives
					// lowerLimit true and 2 clozes.
					if (lowerLimit = sClozeNbrBefore > 5) sClozeNbrBefore -= 5;
				} catch (NumberFormatException ignore) {
					// A non-numeric entry means 0 for occlusion and stays unlimited (10000)
					// otherwise.
					if (isOcclusion) sClozeNbrBefore = 0;
					lowerLimit = false;
				}
				try {
					sClozeNbrAfter = Integer.parseInt(wts[2]);
					if(isOcclusion) sClozeNbrAfter = (sClozeNbrAfter + 5) % 10;
					if (upperLimit = sClozeNbrAfter > 5) sClozeNbrAfter -= 5;
				} catch (NumberFormatException ignore) {
					if (isOcclusion) sClozeNbrAfter = 0;
					upperLimit = false;
				}
				if (wts.length > 3) {
					try {
						contextLines = Integer.parseInt(wts[3]);
					} catch (Exception ignore) {
					}
					if (wts.length > 4) {
						showHeading = wts[4].equals("t");
						try {
							// Settings with fewer than 11 entries throw here. The exception is
							// logged, and the flags set before it keep their values.
							sClozeMoreContext = wts[8].equals("t");
							sClozeShowAll = wts[9].equals("t");
							sClozeFlipBack = wts[10].equals("t");
						} catch (Exception e) {
							Tools.logProg("Settings: " + m.group(1));
							Tools.handleException(e);
						}
					}
				} else {
					// Fewer than 4 entries: no context lines.
					contextLines = 0;
				}
				// A negative context count turns off the visible-item walk.
				showOneItem = contextLines > -1;
				cloze1st = m.replaceAll("");
			} else {
				showOneItem = lowerLimit = upperLimit = false;
			}
			// Only an explicit context count (anything under 5000) counts as enabled. The 10000
			// default does not.
			boolean oneItemEnabled = contextLines < 5000;
			// collect the cloze numbers on the same mind-map level as the active cloze
			ArrayList<Integer> nComponentsList = new ArrayList<>();
			int nMindMapItem = -1;
			if (isMindMap) {
				Pattern p4 = Pattern.compile("(\n⇥*)\\[(c" + nModifier + "::)");
				Matcher m4 = p4.matcher(cloze1st);
				if (m4.find()) {
					String s = m4.group(1);
					// Only for an indented item. targetStr is the parent's indent followed by
					// "[c", e.g. "\n⇥⇥" gives "\n⇥[c". pg and ng are the parent items just before
					// and after the active one, which bound its siblings.
					if (s.length() > 1) {
						String targetStr = s.substring(0, s.length() - 1) + "[c";
						int pg = cloze1st.lastIndexOf(targetStr, m4.start());
						int ng = cloze1st.indexOf(targetStr, m4.start());
						if (ng < 0) ng = cloze1st.length();
						m4 = Pattern.compile(s + "\\[(c(\\d{1,3})::)").matcher(cloze1st);
						while (m4.find()) {
							int nCurrentMindMapItem = Integer.parseInt(m4.group(2));
							if (m4.start() <= pg || m4.start() >= ng) continue;
							nComponentsList.add(nCurrentMindMapItem);
						}
					}
				}
				// -1 when the active cloze is not found among the siblings.
				nMindMapItem = nComponentsList.indexOf(nModifier);
			}
			m = CLOZE_PATTERN.matcher(cloze1st);
			StringBuffer sb = new StringBuffer();
			sCloze2nd = "";
			StringBuilder sbCloze = new StringBuilder();
			String s1 = ((mindMapLayout) ? "))°°((" : ((flowchart) ? "\"`***°°***`\"" : ((useWhiteSpace) ?
					"°°" : Settings.sEmphasisStyle)));
			String[] sa0 = s1.split("°°", -1);
			// A style without "°°" has no open/close halves, so the default style is restored.
			if (sa0.length == 1) {
				Settings.setEmphasisStyle("<b><i><font color=\"#6060e0\">°°</font></i></b>");
				sa0 = Settings.sEmphasisStyle.split("°°", -1);
			}
			// show all clozes
			if (showAll) {
				// For occlusion, a width of 0 shows everything, because occlusion inverts the
				// window.
				if(isOcclusion) {
					contextLines = sClozeNbrBefore = sClozeNbrAfter = 0;
				} else {
					contextLines = sClozeNbrBefore = sClozeNbrAfter = 10000;
				}
			}
			// decide context width
			if (contextWidth > 1) {
				// The width is reduced by 1 first, e.g. 3 becomes 2. When the limit flag differs
				// from the occlusion flag the window shrinks, never below 0. Otherwise it grows.
				if ((contextWidth -= 1) != 0 && (lowerLimit ^ isOcclusion)) {
					sClozeNbrBefore = Math.max(0, sClozeNbrBefore - contextWidth);
				} else {
					sClozeNbrBefore += contextWidth;
				}
				if (contextWidth != 0 && (upperLimit ^ isOcclusion)) {
					sClozeNbrAfter = Math.max(0, sClozeNbrAfter - contextWidth);
				} else {
					sClozeNbrAfter += contextWidth;
				}
			}
			while (m.find()) {
				String tooltipIndex = m.group(1);
				int nComponent = Integer.parseInt(tooltipIndex.substring(1)),
						nCurrentMindMapItem = nComponentsList.indexOf(nComponent);
				// not the active cloze, and an active cloze is set
				if ((nComponent != nModifier) && nModifier != 0) {
					// outside the cloze window
					if (!isMindMap && ((((nModifier - nComponent) > sClozeNbrBefore) ^ lowerLimit) && (nComponent < nModifier) ||
							(((nComponent - nModifier) > sClozeNbrAfter) ^ upperLimit) && (nComponent > nModifier))) {
						m.appendReplacement(sb, (((nComponent < nModifier) && lowerLimit) || ((nComponent > nModifier) && upperLimit) ? "⁂" : "").concat("…"));
					}
					// mind map: outside the window of items on the same level
					else if (!showAll && isMindMap && nCurrentMindMapItem >= 0 && ((((nMindMapItem - nCurrentMindMapItem) > sClozeNbrBefore) ^ lowerLimit)
							&& (nCurrentMindMapItem < nMindMapItem) ||
							(((nCurrentMindMapItem - nMindMapItem) > sClozeNbrAfter) ^ upperLimit) && (nCurrentMindMapItem > nMindMapItem))) {
						// Keeps the text after the first ":" of the cloze body.
						m.appendReplacement(sb, (((nCurrentMindMapItem < nMindMapItem) && lowerLimit) || ((nCurrentMindMapItem > nMindMapItem) && upperLimit) ? "⁂" : "").concat("…") + ":" + m.group(2).substring(m.group(2).indexOf(":") + 1));
					} else {
						// other cloze: show its text without the hint
						boolean condition1 = (nComponent < nModifier) && !lowerLimit,
								condition2 = (nComponent > nModifier) && !upperLimit;
						boolean show = condition1 || condition2;
						s1 = m.group(2);
						int offset = s1.indexOf("::");
						// hint available
						if (offset >= 0) {
							s1 = s1.substring(0, offset);
						}
						m.appendReplacement(sb, (show ? "⁂" : "").concat(s1));
					}
				}
				// the active cloze
				else {
					s1 = m.group(2);
					int offset = s1.indexOf("::");
					String repl = (mindMapLayout ? "【...】" : (useWhiteSpace ? s1 + "■" : "[...]")),
							markManagement = useWhiteSpace ? "□" : "";
					// a hint is set: show it instead of the placeholder
					if (offset >= 0 && !(sClozeHint = s1.substring(offset + 2)).isEmpty()) {
						s1 = s1.substring(0, offset);
						if (fancyLayout) repl = "【" + sClozeHint + "】";
						else if (!useWhiteSpace) repl = "[" + sClozeHint + "]";
					}
					// Every active cloze is added with a leading separator. The first separator is
					// dropped at the end.
					sbCloze.append(CLOZE_SEPA).append(s1);
					String tooltip;
					// The scroll anchor is inserted at most once, and only in the plain line
					// layout.
					if (sAnchorInserted || oneItemEnabled || fancyLayout || useWhiteSpace) {
						tooltip = "";
					} else {
						tooltip = "<span id=\"activeCloze\"></span>";
						sAnchorInserted = true;
					}
					// "※" wraps the active cloze so the line pass can find it. For any other
					// difficulty the match is not replaced, so the raw cloze text is copied
					// through.
					switch (difficulty) {
						case 0:
							m.appendReplacement(sb, tooltip + sa0[0] + "※ " + repl + " ※" + sa0[1]);
							break;
						case 1:
							m.appendReplacement(sb, tooltip + sa0[0] + "※" + s1.replace("\n", "<br/>") + markManagement + "※" + sa0[1]);
							break;
						case 2:
							m.appendReplacement(sb, "※" + repl + "※");
							break;
						case 3:
							m.appendReplacement(sb, "<b><i>※" + repl + "※</b></i>");
					}
				}
			}
			m.appendTail(sb);
			s1 = sCloze1st = sb.toString();

			// optionally show the first line underlined as a heading
			String underlinedHeading;
			if (showHeading && !fancyLayout && !useWhiteSpace) {
				// pos > 1 means the first line has text. One blank line after it is taken into the
				// heading as well.
				int pos = s1.indexOf('\n') + 1;
				if (pos > 1) {
					if (pos < sCloze1st.length() && sCloze1st.charAt(pos) == '\n') {
						pos++;
					}
					String replMind = sCloze1st.substring(0, pos).replace("\n\n", "\n");
					underlinedHeading = "<small><u>" + replMind.substring(0, replMind.length() - 1) + "</u></small>\n";
					sCloze1st = sCloze1st.substring(pos);
				} else {
					underlinedHeading = "";
				}
			} else {
				underlinedHeading = "";
			}
			if (sCloze1st.contains("[Settings::")) {
				sCloze1st = PATTERN_CLOZE_CONFIG.matcher(sCloze1st).replaceAll("");
				// A negative context count skips line windowing.
				if (contextLines >= 0) {
					String[] lines = sCloze1st.split("\n", -1),
							linesTooltip = new String[lines.length];
					boolean[] lineTakeAll = new boolean[lines.length],
							lineVisible = new boolean[lines.length],
							lineOuter = new boolean[lines.length],
							lineStart = new boolean[lines.length];
					Matcher mPrefix = HAS_NUMBERED_LIST_PATTERN.matcher(sCloze1st);
					String sCloseBullet = "";
					if (mPrefix.find()) {
						sCloseBullet = mPrefix.group(1);
						for (int i = 0; i < lines.length; i++) {
							lineStart[i] = lines[i].startsWith(sCloseBullet);
						}
					}
					Settings.getEmphasisStyle().replace("/", "\\/").replace("\"", "\\\"").replace("°°", "※.+?※");

					for (int i = 0; i < lines.length; i++) {
						// Lines holding a marker count as visible for the item walks.
						lineVisible[i] = lines[i].contains("⁂") || lines[i].contains("※");
						lineOuter[i] = false;
					}
					for (int i = 0; i < lines.length; i++) {
						lineTakeAll[i] = false;
						if (linesTooltip[i] == null)
							linesTooltip[i] = "";
						if (!lines[i].isEmpty() && lines[i].contains("※")) {
							linesTooltip[i] = lines[i];
							lineTakeAll[i] = true;
							// j counts the lines taken or skipped above the active line
							int j = 0;
							if (showOneItem) {
								for (int k = 1; k <= i; k++) {
									if (i - k < 0 || !lineVisible[i - k] && !lines[i - k].isEmpty()) {
										break;
									}
									linesTooltip[i - k] = lines[i - k];
									lineOuter[i - k] = true;
									j++;
								}
							}
							boolean spacer = false;
							// Blank lines don't count toward contextLines (k is undone, j grows).
							// The walk stops at an earlier active line, so windows don't overlap.
							for (int k = 1; k <= contextLines; k++) {
								if (i - k - j < 0 || lineTakeAll[i - k - j])
									break;
								if (lines[i - k - j].isEmpty()) {
									k--;
									j++;
								} else if (k <= contextLines) {
									linesTooltip[i - k - j] = lines[i - k - j];
									lineOuter[i] = true;
								} else if (linesTooltip[i - k - j].isEmpty()) {
									linesTooltip[i - k - j] = "…";
									spacer = true;
								}
							}
							if (!spacer && i - contextLines - j -1 >= 0 && linesTooltip[i - contextLines - j -1].isEmpty())
								linesTooltip[i - contextLines - j -1] = "…";
							boolean b = false;
							// j counts the lines taken or skipped below the active line
							j = 0;
							if (showOneItem) {
								for (int k = 1; k <= lines.length; k++) {
									if (i + k >= lines.length || !lineVisible[i + k] && !lines[i + k].isEmpty()) {
										break;
									}
									linesTooltip[i + k] = lines[i + k];
									j++;
								}
							}
							for (int k = 1; k <= contextLines; k++) {
								if (i + k + j >= lines.length)
									break;
								if (lines[i + k + j].isEmpty()) {
									k--;
									j++;
								} else if (k <= contextLines) {
									linesTooltip[i + k + j] = lines[i + k + j];
								} else {
									linesTooltip[i + k + j] = "…";
									b = true;
								}
							}
							if (!b && i + contextLines + j + 1 < lines.length)
								linesTooltip[i + contextLines + j + 1] = "…";
						}
					}
					if (!sCloseBullet.isEmpty()) {
						String[] sa1 = new String[0];
						s1 = sCloseBullet.substring(0, 1);
						switch (s1) {
							case "1":
								sa1 = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50".split(",");
								break;
							case "A":
								sa1 = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",");
								break;
							case "a":
								sa1 = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z".split(",");
								break;
							case "I":
								sa1 = "I,II,III,IV,V,VI,VII,VIII,IX,X,XI,XII,XIII,XIV,XV,XVI,XVII,XVIII,XIX,XX".split(",");
								break;
							case "i":
								sa1 = "i,ii,iii,iv,v,vi,vii,viii,ix,x,xi,xii,xiii,xiv,xv,xvi,xvii,xviii,xix,xx".split(",");
						}
						int j = 0;
						boolean flag = false;
						for (int i = 0; i < lines.length; i++) {
							// Numbered lines above the window raise sClozeLabelOffset, so
							// relabelling at difficulty 3 continues from their true position. Only
							// the first character of each label is replaced.
							if (lineStart[i] && (linesTooltip[i].equals("…") || lines[i].startsWith(sCloseBullet) && linesTooltip[i].isEmpty())) {
								if (flag) {
									break;
								}
								sClozeLabelOffset++;
							} else if (difficulty == 3){
								if (!flag) j = sClozeLabelOffset;
								if (linesTooltip[i].startsWith(sCloseBullet) && j < sa1.length) {
									linesTooltip[i] = sa1[j] + linesTooltip[i].substring(1);
									j += 1;
									flag = true;
								}
							} else
								break;
						}
					}

					if (sAnchorInserted) {
						if (oneItemEnabled) {
							for (int i = lines.length -1; i>=0; i--) {
								if(!linesTooltip[i].isEmpty()) {
									linesTooltip[i] = "<span id=\"activeClozeEnd\"></span>" + linesTooltip[i];
									break;
								}
							}
							// The start anchor goes on the first context line, and the end anchor
							// before the last non-empty line.
							for (int i = 0; i < lines.length; i++) {
								if(lineOuter[i]) {
									linesTooltip[i] = "<span id=\"activeCloze\"></span>" + linesTooltip[i];
									break;
								}
							}
						} else {
							for (int i = lines.length - 1; i >= 0; i--) {
								if (lineTakeAll[i]) {
									// The index is clamped so that an active last line puts the
									// anchor on itself.
									linesTooltip[Math.min(i + 1, lines.length - 1)] = "<span id=\"activeClozeEnd\"></span>" + linesTooltip[Math.min(i + 1, lines.length - 1)];
									break;
								}
							}
						}
					}
					sCloze1st = Tools.concatStrings(linesTooltip, "\n");
				}
			}
			if (flowchart) {
				sCloze1st = sCloze1st.replace("※ ", "").replace(" ※", "");
			}
			sCloze1st = sCloze1st.replace("※", "").replace("⁂", "");
			if (difficulty == 3) {
				sCloze1st = sCloze1st.replace("…", "<small>…</small>");
			}
			// Drops leading newlines, trailing blank lines and bare list labels, and collapses
			// three or more newlines into one blank line.
			sCloze1st = underlinedHeading.replace("※", "").replace("⁂", "") + sCloze1st.replaceAll("^\n+", "")
					.replaceAll("(\n([*1aAiI]\\. )?)*$", "").replaceAll("\n{3,}", "\n\n");
			if (sbCloze.length() > 0) {
				sCloze2nd = sbCloze.substring(1);
			}
		}
		return sHasCloze;
	}

	/** Builds the card edit (card preview) HTML without modifying this card's field values. */
	public String getCardEditText(Context context, CardNode cardNode, int fontSize) {
		// Works on a copy of the array, so this card's fields are left as they are.
		String[] fieldValues = fields.clone(),
				headers = cardNode.getFieldNames();

		if (cardNode.getTemplateFront().equals("")) {
			cardNode.generateTemplateFromThemeAndMapping();
		}

		// Simple HTML rendering -----------------------
		String result = "<div class=\"ex\">\n<table style=\"width:\"100%\"; font-size:" + fontSize +
				"; margin:0px; text-align:left; background-color:transparent;\">\n";
		// Must not exceed the length of headers or fields.
		int nMax = cardNode.getFieldsToShow();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nMax; i++) {
			sb.append("<tr>\n")
					.append("<td class=\"b\" style=\"color:white\"; width:40%; text-align:left;>")
					.append(headers[i])
					.append("</td><td style=\"color:white; background-color:white; color:black; margin:1px; padding:1px\">")
					.append(fieldValues[i]
							.replace("\n", " ")).append("</td>\n")
					.append("</tr>\n");
		}
		result += sb + "</table>\n</div>\n";

		String sCSS;
		sCSS = cardNode.getTemplateStyle().replace("{{FONT_SIZE}}", String.valueOf(fontSize));
		sCSS += "\n<style>\n* {margin:0px;padding:0px;}\ndiv.ex { padding:2px;}\n.f1b { margin-top: 3px;}\n</style>\n";

		int iCSSposStart = -1;
		// The offsets count from the start of sCSS, not from where the tag was found. 23 is the
		// length of `<style type="text/css">`.
		if (sCSS.indexOf("<style type=\"text/css\">") >= 0) {
			iCSSposStart = 23;
		} else if (sCSS.indexOf("<style>") >= 0) {
			iCSSposStart = 8;
		}
		if(iCSSposStart >= 0) {
			sCSS = sCSS.substring(0, iCSSposStart) + "\n" +
					"*{\n" +
					"  user-select: none;\n" +
					"  -moz-user-select: -moz-zone;\n" +
					"  -khtml-user-select: none;\n" +
					"  -webkit-user-select: none;\n" +
					"}\n" +
					sCSS.substring(iCSSposStart);
		}
		// Added last so that its body margins come after the template's rules.
		sCSS += "<style>body{margin:0;padding:0; }</style>";
		return "<!DOCTYPE html>\n" +
				"<html dir=\"auto\">\n" +
				"<head>\n" + sCSS + "</head>\n" +
				"<body>\n" +
				"<div class=\"ex\" style=\"background-color:transparent\"><p class=\"title\">\nCardEdit page</p></div>" + result.replace("<reT>", "\n") + "</body>\n</html>\n";
	}
}
