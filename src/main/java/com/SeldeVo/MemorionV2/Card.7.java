package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.text.Html;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Card {
	public static String sCloze1st = "";
	public static String sCloze2nd = "";
	public static String sClozeHint = "";
	public static Boolean sHasCloze;
	public static Boolean sHideSpeakButtonOnPage3;
	public static String[] sMultipleChoiceAnswers;
	public static Boolean sClozeMoreContext;
	public static Boolean sClozeShowAll;
	public static Boolean sClozeFlipBack;
	public static boolean sHasMath;
	public static boolean sHasBootstrap;
	static final Pattern SPECIAL_FORMATS_PATTERN;
	public static ArrayList<String> sClickableLinks;
	private static Pattern mImageResizePattern;
	public int lapses;
	public int isInStudy;
	public long uniqueId;
	public String linkIds;
	public String tags;
	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	private ArrayList<String> mLinksToLoad;
	private WebView mWebView;
	public String mLastFormattedText;
	private String mCardRandomList;
	final Pattern READ_TEXT_PATTERN;
	final Pattern READ_TEXT_PATTERN_W_IDX;
	final Pattern HTML_TAG_PATTERN;
	final Pattern FIELD_MARKER_PATTERN;
	final Pattern PINYIN_SYLLABLE_W_NUM_PATTERN;
	public AnnotateImage mAnnotateImage;
	int mTempImageIndex;
	String INSERT_BEFORE_CLOZE_BUTTONS;
	private AudioManager mAudioManager;
	public String autoplayText;
	private String name;
	public String[] fields;

	private class AdvTextBockContainer {
		AnnotateImage annotateImage = null;
		boolean hasMerMaid = false;
	}

	private String convertCustomTags(String format) {
		Matcher matcher = SPECIAL_FORMATS_PATTERN.matcher(format);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String scale = matcher.group(1);
			String text1 = matcher.group(2);
			String modifier = matcher.group(3);
			String color = matcher.group(4);
			String text2 = matcher.group(5);

			String text = (text1 != null) ? text1 : text2;

			String[] parts;

			if (scale != null) {
				parts = Constants.EDIT_STYLES[10].replace(":\\d{3}%", ":" + scale + "%").split("°°");
			} else if (modifier.equals("fc")) {
				parts = Constants.EDIT_STYLES[9].replace("([0-9a-fA-F]{3,8})", color).split("°°");
			} else {
				parts = Constants.EDIT_STYLES[12].replace("([0-9a-fA-F]{3,8})", color).split("°°");
			}

			matcher.appendReplacement(sb, parts[0] + text + parts[1]);

		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public String getFormattedText(
			Context context,
			Handler handler,
			CardNode node,
			boolean question,
			boolean middleTable,
			int fontSize,
			WebView webView
	) {
		return getFormattedText(context, handler, node, question, middleTable, fontSize, webView,
				0, "", null, null, null, false, null, false, null,
				-1, null, false, false, false, "", false, false, -1, false, false, false, false, false, false,
				0, false, 0.0F, -1, false, Boolean.valueOf(Settings.getNightMode(context)), false);
	}

	public String getFormattedText(
			Context context,
			Handler handler,
			CardNode node,
			boolean question,
			boolean middleTable,
			int fontSize,
			WebView webView,

			int cardType,
			String typedAnswer,
			String[] textsToRecognize,
			int[] recognitionConfidences,
			Boolean correctAnswer,
			boolean hasRecording,
			Bitmap bitmap,
			boolean suppressAnswer,
			String[] multipleChoiceFields,
			int multipleChoicePos,
			Boolean positiveFeedback,
			boolean playSound,
			boolean reverseSide,
			boolean multipleChoice,
			String yourAnswer,
			boolean yourAnswerInField,
			boolean noFieldAggregation,
			int hintIndex,
			boolean noExtrasButton,
			boolean hideExtras,
			boolean guessPhrase,
			boolean showConjugation,
			boolean noLinkedCards,
			boolean isFACircles,
			int numShownMC,
			boolean isRevMC,
			float imgTargetWidth,
			int reviewMode,
			boolean highlight,
			Boolean nightModeOverride,
			boolean stripDecoy
	) {
		boolean nightMode = nightModeOverride == null ? Settings.getNightMode(context) : nightModeOverride.booleanValue();
		autoplayText = "";
		sHideSpeakButtonOnPage3 = null;
		Activity activity = Tools.getActivity(context);
		sClickableLinks.clear();
		String[] fieldTexts = (multipleChoiceFields == null ? this.fields.clone() : multipleChoiceFields.clone());
		if (!question && stripDecoy) {
			fieldTexts[1] = fieldTexts[1].split("\n\\* ", -1)[0].substring(Constants.MARKER_INTRINSIC_DECOY_LENGTH);
			for (int i = 2; i < 8 && fieldTexts[i].startsWith("* "); i++) {
				fieldTexts[i] = "";
			}
		}
		if (isFACircles) {
			fieldTexts[1] = "c0";
		}
		mWebView = webView;
		Profiler profiler = new Profiler("Card", "getFormattedText", true);
		profiler.addSplit("start");
		mTempImageIndex = 0;
		if (node.getTemplateFront().equals("")) {

			node.generateTemplateFromThemeAndMapping();
			profiler.addSplit("generateTemplateFromTheme");
		}

		// Resolve [Field n] references within the same group of 8 fields
		for (int i = 0; i < fieldTexts.length; i++) {
			int offset = (i / 8) * 8;
			if (fieldTexts[i].contains("[Field")) {
				Matcher matcher = FIELD_MARKER_PATTERN.matcher(fieldTexts[i]);
				StringBuffer sb = new StringBuffer();
				while (matcher.find()) {
					int index = Integer.parseInt(matcher.group(1)) - 1 + offset;
					matcher.appendReplacement(sb, fieldTexts[index].replace(" ", "%20"));
				}
				matcher.appendTail(sb);
				fieldTexts[i] = sb.toString();
			}
		}

		String paddingText;
		if (middleTable) {
			paddingText = "\n<style>\n" + "* {margin:0px;padding:0px;}\n" +
					"div.ex { padding:3px;}\n" +
					".f1b { margin-top: 3px;}\n</style>\n";
		} else paddingText = "";
		profiler.addSplit("padding");
		String CSS = node.getTemplateStyle().replace("{{FONT_SIZE}}", String.valueOf(fontSize)) + paddingText;

		int pos = CSS.contains("<style type=\"text/css\">") ? 23 : CSS.contains("<style>") ? 8 : -1;
		if (pos >= 0) {
			String start = CSS.substring(0, pos);
			String end = CSS.substring(pos);

			String insert = "\n*{\n" +
					"  user-select: none;\n" +
					"  -moz-user-select: -moz-zone;\n" +
					"  -khtml-user-select: none;\n" +
					"  -webkit-user-select: none;\n" +
					"}\n";

			CSS = start + insert + end;
		}

		if (node.useCustomCss()) {
			CSS += node.getCustomMapping().css;
		}

		String front = "";
		profiler.addSplit("set caption");
		if (middleTable) {
			String cardNameFormatted = getFormattedCaption(question);
			front = "<div class=\"ex\"><p class=\"title\">\n" + cardNameFormatted + "</p></div>";
		}

		String template;
		if (question) {
			template = node.getTemplateFront();
		} else {
			template = node.getTemplateBack();
		}

		if (!question && hideExtras) {
			if (Tools.sIsLandscape) {
				template = template.replaceAll("(?s)<table.+#555\"\\/>", "");
			} else {
				template = template.replaceAll("(?s)<p class=\"b h1f.*?\\{\\{YOUR_ANSWER\\}\\} <\\/p>", "");
			}
			template = template.replaceAll("(?s)<p class=\"b f1b\">.+<\\/p>", "");
		}

		boolean noOnclickTag = template.contains("<suppressJavaOnClick/>");
		boolean shiftHoverTag = template.contains("<javaCursorsRequireShift/>");
		boolean canShowAnswerButtons = (multipleChoiceFields == null);

		if (canShowAnswerButtons && (!multipleChoice || !question)) {
			template = template.replace("{{VERTICAL_ALIGN}}", "vertical-align:middle");
		} else {
			node.generateMultipleChoiceFromThemeAndMapping(multipleChoicePos);
			template = node.getTemplateMultipleChoice();
			template = template.replace("{{VERTICAL_ALIGN}}", "vertical-align:top");
			CSS = CSS.replace("padding: 3px 10px 0px 10px;", "padding: 3px 5px 0px 5px;");
		}
		profiler.addSplit("getTemplateFront");

		if (Settings.isStarterMode) {
			if (!node.getMappingFields()[0].equals("&nbsp;")) {
				template = template.replace(node.getMappingFields()[0], "&nbsp;");
			}
			if (!node.getMappingFields()[1].equals("&nbsp;")) {
				template = template.replace(node.getMappingFields()[1], "&nbsp;");
			}
		}

		if (question &&
				(!suppressAnswer) &&
				canShowAnswerButtons) {
			template = template.replace(node.getMappingFields()[3], "");

			if (Tools.contains(new int[]{16, 22}, cardType)) {
				String answerField = node.getMappingFields()[2];
				String modifiedAnswerField = "(<img src=\"file:///android_asset/Icons/ic_button_voice.png\" width=\""
						+ (Tools.sIsPortrait ? 7 : 8) + "%\" style=\"vertical-align:bottom\">)\u00A0" + answerField;
				template = template.replace(node.getMappingFields()[2], modifiedAnswerField);
			}

			if (cardType == 17) {
				String qmarkReplacement = "?\u00A0\u25BA\u00A0<img src=\"file:///android_asset/Icons/ic_button_voice.png\" width=\"" +
						(Tools.sIsPortrait ? 13 : 15) + "%\">";

				boolean showArticles = node.hasWordType() && this.fields[4].contains("N");
				boolean hasArticle = false;

				if (showArticles) {
					boolean suppressArticles = node.suppressArticles(this) && cardType != 17 && cardType != 16;

					String wordType = node.getQuestionOrAnswerText(fieldTexts, !reverseSide, suppressArticles, node.has3rdText()).trim();
					wordType = wordType.replace("\n", "<br/>");
					wordType = Html.fromHtml(wordType).toString();
					wordType = wordType.replaceAll("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)", "");

					String language = node.getQuestionOrAnswerLanguage(true);

					String articles = _ItemListPage.sLanguageArticles.get(language);
					if (language.equals("English (En)")) {
						articles = ".a,.an,.the";
					}

					if (articles != null) {
						articles = articles.replace(',', '|').replace(';', '|');
						String[] allArticles = articles.split("\\|");

						for (String article : allArticles) {
							if (article.startsWith(".")) {
								String articleWithoutDot = article.substring(1);

								if (wordType.startsWith(articleWithoutDot)) {
									hasArticle = true;
									break;
								}
							}
						}

						hasArticle |= wordType.startsWith("l'");
					}
				}

				// Replace the "?" in the question mark paragraph
				template = template.replace("<p class=\"b qmark\">?</p>",
						"<p class=\"b qmark\">?</p>".replace("?",
								showArticles && hasArticle
										? qmarkReplacement + "<br><small><small><small><small><small><small>"
										+ "<br>include article"
										+ "</small></small></small></small></small></small>"
										: qmarkReplacement));
			}

			profiler.addSplit("replaceMapping3");
		}

		if (question && guessPhrase) {
			template = template.replace(node.getMappingFields()[2], "<< Guess Phrase >>");
			profiler.addSplit("replaceMapping3");
		}

		int startId = 0;
		if (sHasCloze != null && sHasCloze) {
			fieldTexts[0] = sCloze1st;
			int hiddenWordLength = fieldTexts[0].length();
			if (typedAnswer.equals("") && (!question) && (cardType != 13)) {
				if (canShowAnswerButtons) {
					fieldTexts[1] = "";
				}
			} else {
				fieldTexts[1] = sCloze2nd;
			}

			if (question) {
				if (sClozeMoreContext && canShowAnswerButtons) {
					sClickableLinks.add("FlagClozeMoreContext");
					fieldTexts[0]
							+= "<a id=\"soundButton" + String.valueOf(startId)
							+ "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
							+ " ontouchend=\"window.demo.onTouchEnd()\""
							+ " ontouchcancel=\"window.demo.onTouchEnd()\""
							+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
							+ "<img src=\"file:///android_asset/Icons/ic_more_context.png\" width=\""
							+ (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>";
					startId++;
				}
			} else if (sClozeShowAll && !isFACircles) {
				sClickableLinks.add("FlagClozeShowAll");
				fieldTexts[0] += "\u00A0<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
						+ "<img src=\"file:///android_asset/Icons/ic_show_all.png\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>";
				startId++;
			}

			if (isInStudy > 0 && sClozeFlipBack && !Tools.contains(new int[]{4}, reviewMode) && !question) {
				sClickableLinks.add("FlagClozeFlip");
				fieldTexts[0] += "\u00A0<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
						+ "<img src=\"file:///android_asset/Icons/ic_flip_card.png\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>";
				startId++;
			}

			if (fieldTexts[0].length() > hiddenWordLength) {
				StringBuilder tempStr = new StringBuilder(fieldTexts[0]);
				tempStr.insert(hiddenWordLength, INSERT_BEFORE_CLOZE_BUTTONS);
				tempStr.append("</span>");
				fieldTexts[0] = tempStr.toString();
			}
		}

		String middleContentStr;
		if (suppressAnswer) {
			String[] mapping = node.getMappingFields();
			middleContentStr = template;
			for (int idx = 0; idx < mapping.length; idx++) {
				if (idx != 3 && !mapping[idx].equals("")) {
					middleContentStr = middleContentStr.replace(mapping[idx], "");
				}
			}
			middleContentStr = middleContentStr.replace("<hr padding=\"0\"/>", "Answer:").replace("?", "");
		} else {
			middleContentStr = template;
		}

		if (!typedAnswer.equals("")) {
			String strippedAnswer =
					Html.fromHtml(
									node.getQuestionOrAnswerText(fieldTexts, !reverseSide,
											node.suppressArticles(this) && cardType != 17 && cardType != 16,
											node.has3rdText()
									)
											.trim().replace("\n", "<br/>")
							)
							.toString()
							.replaceAll(
									"(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)",
									"");

			String answer = typedAnswer.replace("<br>", "\n").trim();

			String labelColor = nightMode ? "dfd8cb" : "111";
			String textColor = nightMode ? "77f" : "00a";

			int percentage = recognitionConfidences != null && recognitionConfidences.length > 0
					? recognitionConfidences[0]
					: -1;

			String recognitionColor = percentage > 0 && (percentage < 60 || !correctAnswer.booleanValue()) ? "b60" : textColor;

			String recognitionMsg;
			if (percentage > 0) {
				recognitionMsg = "<br/><br/><small><span style=\"color:#" + recognitionColor + "\"><i>Confidence: " + percentage + "%</i></span></small> ";
			} else {
				recognitionMsg = "";
			}

			if (correctAnswer != null && correctAnswer) {
				if (percentage > 60) {
					recognitionMsg += "<img src=\"file:///android_asset/Icons/ic_check_mark.png\" width=\"8%\">";
				}
				if (cardType == 17) {
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", recognitionMsg);
				} else {
					middleContentStr = middleContentStr.replace(node.getMappingFields()[2], node.getMappingFields()[2] + recognitionMsg);
				}
			} else if (percentage < 0) {
				if (strippedAnswer.equals(answer)) {
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}",
							"<img src=\"file:///android_asset/Icons/ic_check_mark.png\" width=\"8%\">");
				} else {
					DiffMatchPatch dmp = new DiffMatchPatch();
					LinkedList diffs = dmp.diff_main(answer, strippedAnswer);
					dmp.diff_cleanupSemantic(diffs);
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}",
							"<small><small><br/><br/><span style=\"color:#" + labelColor
									+ "\">Your Answer: </span></small><span style=\"color:#" + recognitionColor + "\">"
									+ dmp.diff_prettyHtml(diffs) + "</span></small>");
				}
			} else {
				StringBuilder recognizedTexts = new StringBuilder("<small><br/><br/><span style=\\\"color:#\" + col + \"\\\">Texts recognized:</span></small>");

				for (int i = 0; i < textsToRecognize.length; i++) {
					recognizedTexts.append("<br/>")
							.append("<span style=\"color:#")
							.append(recognitionColor)
							.append("\">\u25CF ")
							.append(textsToRecognize[i])
							.append("</span>")
							.append(": <i><span style=\"color:#")
							.append(labelColor)
							.append("\">")
							.append(recognitionConfidences[i])
							.append("%</span></i>");
				}

				if (!question) {
					recognizedTexts.insert(0, "<small><small>").append("</small></small>");
				} else {
					if (Tools.sIsPortrait) {
						middleContentStr = middleContentStr.replace("<p class=\"b qmark\">?</p>", "");
					}
					if (textsToRecognize.length > 3 && cardType != 17) {
						recognizedTexts.insert(0, "<small>").append("</small>");
					}
					recognizedTexts.append("<br/><br/><br/>")
							.append("\u25BA ").append("<small>").append("Tap ")
							.append("<img src=\"file:///android_asset/Icons/ic_button_voice.png\" width=\"").append(Tools.sIsPortrait ? 5 : 6)
							.append("%\" style=\"vertical-align:bottom\">").append(" or ")
							.append("<img src=\"file:///android_asset/Icons/ic_button_flip.png\" width=\"").append(Tools.sIsPortrait ? 5 : 6)
							.append("%\" style=\"vertical-align:bottom\">").append(" below").append("</small>");
				}

				if (cardType == 17) {
					recognizedTexts.insert(0, "<p class=\"b qf\">").append("</p>");
					middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", recognizedTexts);
				} else if (Tools.sIsPortrait) {
					middleContentStr = middleContentStr.replace(node.getMappingFields()[2], node.getMappingFields()[2] + recognizedTexts);
				} else {
					recognizedTexts.insert(0, "<p class=\"b qf\">").append("</p>");
					middleContentStr = middleContentStr.replace("<p class=\"b qmark\">?</p>", recognizedTexts);
				}
			}
		}

		if (!yourAnswer.equals("") && question) {
			middleContentStr = middleContentStr.replace(yourAnswerInField ? node.getMappingFields()[2] : "{{YOUR_ANSWER}}", yourAnswer);
		}

		if (positiveFeedback != null && positiveFeedback) {
			middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", "<img src=\"file:///android_asset/Icons/ic_check_mark.png\" width=\"8%\">");
		}

		if (Tools.contains(new int[]{2, 4, 3}, reviewMode)
				&& lapses > Settings.sAutoMultipleChoice
				&& question
				&& Tools.contains(new int[]{0, 19}, cardType)) {

			sClickableLinks.add("FlagAutoMC");
			String autoMultipleChoiceReplacement = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_auto_multiple_choice.png\" width=\"" + (Tools.sIsPortrait ? 30 : 20) + "%\"/></a>";
			middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", autoMultipleChoiceReplacement);
			startId++;
		}

		if (playSound && question) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}

			int volumePercent = (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			boolean boostVolumeToMaxPercent = (volumePercent < 25);

			sClickableLinks.add("FlagReadQuestion");
			String newNodeStr = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"12%\"/></a><br/>"
					+ (boostVolumeToMaxPercent ? "<small>Increase volume and tap.</small>" : "Tap to replay");
			middleContentStr = middleContentStr.replace(node.getMappingFields()[2], newNodeStr);
			startId++;
		}

		if (node.isMappingWithConjugationTable()) {
			fieldTexts[3] = fieldTexts[3].replaceAll("(?m)^ *?\\d ?\\| ?", "");
			fieldTexts[3] = fieldTexts[3].replaceAll("v\\d+? ?\n", "");
			fieldTexts[3] = fieldTexts[3].replace("T | ", "##[FSlC46]|");
			fieldTexts[3] = fieldTexts[3].
					replaceAll(
							"M \\| (.*?)\n ?",
							"\n<big><big><big><b>$1</b></big></big></big>");
		}

		if (hasRecording && (cardType == 5 || cardType == 18)) {
			sClickableLinks.add("file://" + Settings.mSdPath + "/TempAudio.3gpp");
			String newNodeStr = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_play_recording.png\" width=\"40%\"/></a>";
			if (cardType == 5) {
				middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", "<br/><br/>" + newNodeStr);
			} else if (cardType == 18) {
				middleContentStr = middleContentStr.replace(node.getMappingFields()[2], node.getMappingFields()[2] + "<br/>" + newNodeStr);
			}
			startId++;
		}

		if (bitmap != null) {
			FileOutputStream out = null;
			try {
				File fileToSave = new File(Settings.mSdPath + "/WB.png");
				if (fileToSave.exists()) {
					fileToSave.delete();
				}

				out = new FileOutputStream(fileToSave);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			} catch (Throwable e) {
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Throwable e) {
				}
			}

			webView.clearCache(true);

			int picWidth = bitmap.getWidth();
			int picHeight = bitmap.getHeight();
			picWidth = (picWidth / picHeight) > 3 ? 80 : (picWidth / picHeight) > 2 ? 66
					: (picHeight / picWidth) > 0.8 ? (30 * picWidth / picHeight) : 50;

			String replacement = "<br/><br/><img src=\"" + Settings.mSdPath + "/WB.png" + "\" width=\"" + picWidth + "%\">";
			middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", replacement);
		}

		middleContentStr = middleContentStr.replace("{{YOUR_ANSWER}}", "");
		middleContentStr = middleContentStr.replace("<p class=\"b af\"></p>", "");

		String linkedCards = "";
		boolean linkedHasAnnotation = false;
		if (!question && !this.linkIds.equals("") && (Settings.sShowLinked > 0) && !noLinkedCards) {
			String cloze1st = Card.sCloze1st;
			String cloze2nd = Card.sCloze2nd;
			String clozeHint = Card.sClozeHint;
			int clickableLinkCount = Card.sClickableLinks.size();
			String linkedText = mTopNode.getLinkedText(context, this.fields, uniqueId, linkIds, node, startId, nightMode ? "#9090ff" : "blue", highlight);
			startId += (Card.sClickableLinks.size() - clickableLinkCount);
			Card.sCloze1st = cloze1st;
			Card.sCloze2nd = cloze2nd;
			Card.sClozeHint = clozeHint;

			if (linkedText.contains("#")) {
				AdvTextBockContainer blocks = new AdvTextBockContainer();
				linkedCards = handleAdvTextBlocks(context, webView, node, question, linkedText, blocks, false, 0.0F, true);
				linkedHasAnnotation = blocks.annotateImage != null;
			} else {
				linkedCards = linkedText;
			}
		}
		middleContentStr = middleContentStr.replace("{{LINKED_CARDS}}", linkedCards);

		if (!question) {
			for (int i = 0; i < 8; i++) {
				if (Tools.hasChangeMarks(this.fields[i]) && canShowAnswerButtons) {
					sClickableLinks.add("FlagHasChangeMarks");
					String newNodeStr = "<p class=\"center\">"
							+ "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
							+ " ontouchend=\"window.demo.onTouchEnd()\""
							+ " ontouchcancel=\"window.demo.onTouchEnd()\""
							+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
							+ "<img class=\"center\" src=\"file:///android_asset/Icons/ic_has_change_marks.png\" width=\"" + (Tools.sIsPortrait ? 70 : 52) + "%\"/></a></p>";
					startId++;
					middleContentStr += newNodeStr;
					break;
				}
			}
		}

		profiler.addSplit("set fields");
		mCardRandomList = ""; // Reset
		_CardViewPage.sCardTapBottom = 80; // Default value
		String[] styles = node.getFieldStyles();

		int fieldCount = fieldTexts.length;
		_CardViewPage.sSupressCardViewTap = (noOnclickTag);
		_CardViewPage.sJavaCursorsRequireShift = (shiftHoverTag);
		_CardViewPage.sDelayCardViewTap = false;
		sHasBootstrap = false;
		sHasMath = middleContentStr.contains("$$");

		boolean[] useMathJax = new boolean[fieldCount];
		boolean[] hasAdvTextBlock = new boolean[fieldCount];
		boolean anyAdvTextBlock = false;
		for (int i = 0; i < fieldCount; i++) {
			useMathJax[i] =
					(!fieldTexts[i].startsWith("[latex]"))
							&& (
							((fieldTexts[i].indexOf("\\(") >= 0) && (fieldTexts[i].indexOf("\\)") >= 0))
									|| ((fieldTexts[i].indexOf("\\[") >= 0) && (fieldTexts[i].indexOf("\\]") >= 0))
									|| (fieldTexts[i].indexOf("$$") >= 0)
									|| (fieldTexts[i].indexOf("\\end{align*}") >= 0)
					)
			;
			hasAdvTextBlock[i] = Constants.ANY_ADV_TEXT_BLOCK.matcher(fieldTexts[i]).find();
			anyAdvTextBlock |= hasAdvTextBlock[i];
			sHasMath |= useMathJax[i];
		}

		final int hintField = node.getHintField();
		final int hintMode = node.getHintMode();
		String hintText = "";
		if ((hintField < 8)
				&& canShowAnswerButtons
				&& (question)
				&& (Settings.notStarterMode)) {
			String hintFieldText = Constants.ALL_MC_FIELD_MARKERS[hintField];

			if (fieldCount > 8 && !noFieldAggregation) {
				StringBuilder finalHintFieldText = new StringBuilder(hintFieldText);
				String newNodeStr = middleContentStr.replace(hintFieldText, "");
				for (int i = hintField + 8; i < fieldCount; i += 8) {
					finalHintFieldText.append(Constants.ALL_MC_FIELD_MARKERS[i]);
					newNodeStr = newNodeStr.replace(Constants.ALL_MC_FIELD_MARKERS[i], "");
				}
				hintFieldText = finalHintFieldText.toString();
				middleContentStr = newNodeStr.replace("de\" ><br>", "de\" >");
			}

			for (int i = 0; i < fieldCount; i++) {
				hintFieldText = hintFieldText.replace(Constants.ALL_MC_FIELD_MARKERS[i], fieldTexts[i]);
			}

			if (hintFieldText.length() > 0) {
				hintText = doHintText(hintFieldText, hintMode, noFieldAggregation, hintIndex, false, startId, fieldCount);
				startId += Tools.countOccurrences(hintText, "<a id=\\\"soundButton\"");
			} else {
				hintText = hintFieldText;
			}
		} else if (
				question && Settings.notStarterMode && canShowAnswerButtons &&
						(cardType == 0 || cardType == 1 || cardType == 9 || cardType == 10 || cardType == 13)
		) {
			String q1 =
					node.getQuestionOrAnswerText(fieldTexts, !reverseSide, node.suppressArticles(this), node.has3rdText())
							.trim()
			;

			if (q1.length() > Settings.sAutoLbl) {
				q1 = Html.fromHtml(q1.replace("\n", "<br/>")).toString();

				if (q1.length() > Settings.sAutoLbl) {
					q1 = q1.replaceAll(
							"(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)",
							""
					);
				}
			}

			if (q1.length() > Settings.sAutoLbl && node.isLanguageStack() || (cardType == 13 && !q1.isEmpty())) {
				String q = Html.fromHtml(q1.replace("\n", "<br/>")).toString();

				q = q.replaceAll(
						"(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)",
						""
				);

				hintText = doHintText(q, hintMode, noFieldAggregation, hintIndex, true, startId, fieldCount);

				startId += Tools.countOccurrences(hintText, "<a id=\\\"soundButton\"");

				_CardViewPage.sAutoHintLbl = true;
			}
		}

		int extrasField = node.getExtrasField();
		final int extrasMode = node.getExtrasMode();

		String extrasText = "";
		if (extrasField < 8 && !this.fields[extrasField].isEmpty()) {
			extrasText = Constants.ALL_MC_FIELD_MARKERS[extrasField];
		}

		if ((extrasText.length() > 0)
				&& (!question)) {
			middleContentStr = middleContentStr.replace(extrasText, "");
			if (hideExtras) {
				sClickableLinks.add("FlagHideExtras");
				extrasText = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
						+ "<img class=\"center\" src=\"file:///android_asset/Icons/ic_no_extras.png\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a><br><br>" + extrasText;
				startId++;
				sHideSpeakButtonOnPage3 = true;
			} else {
				if (!noExtrasButton) {
					sClickableLinks.add("FlagShowExtras");
					String icon = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
							+ " ontouchend=\"window.demo.onTouchEnd()\""
							+ " ontouchcancel=\"window.demo.onTouchEnd()\""
							+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
							+ "<img class=\"center\" src=\""
							+ (extrasMode == 2 ? "file:///android_asset/Icons/ic_page_3.png" : "file:///android_asset/Icons/ic_extras.png")
							+ "\" width=\"" + (Tools.sIsPortrait ? 30 : 18) + "%\"/></a>"
							;
					startId++;

					extrasText = icon;
				}
			}
		}

		middleContentStr = middleContentStr.replace("[Extras]", extrasText);

		middleContentStr = middleContentStr.replace("[Hint]", hintText.replace("\n", "<br/>"));

		_CardViewPage.fillConjugates();
		boolean hasVerbix = _CardViewPage.VERBIX_HASHMAP.get(node.getLanguage2()) != null;
		if (showConjugation && node.hasWordType() && this.fields[4].contains("V") && !question && hasVerbix) {
			String verb = Html.fromHtml(this.fields[1]).toString()
					.replaceAll("(\\{.+?\\}|\\(.+?\\)|\\[.+?\\])", "").trim();
			String verbLanguage = Tools.getLangShortLower(node.getLanguage2());
			String translationLanguage = Tools.getLangShortLower(node.getLanguage1());
			if (node.isMappingWithVerb()) {
				translationLanguage = Tools.getLangShortLower(node.getLanguage3());
			}
			long conjugatedCardsId = new Verb(verbLanguage, verb, translationLanguage, this.fields[0])
					.getUniqueIdConjugatedCards(translationLanguage);
			Card conjugatedCard = new Card("");
			boolean readCard = conjugatedCard.readCard(mDatabase, conjugatedCardsId, false);
			String conjugatedCardId = readCard ? String.valueOf(conjugatedCard.uniqueId) : "";
			String irregularSuffix;
			if (readCard) {
				if (conjugatedCard.fields[3].contains("<irr>")) {
					irregularSuffix = conjugatedCard.fields[3].contains("<ortho>") ? "_irr_both" : "_irr_form";
				} else if (conjugatedCard.fields[3].contains("<ortho>")) {
					irregularSuffix = "_irr_ortho";
				} else {
					irregularSuffix = "";
				}
			} else {
				irregularSuffix = "";
			}
			sClickableLinks.add("FlagConjugate" + conjugatedCardId);
			String buttons = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
					+ " ontouchend=\"window.demo.onTouchEnd()\""
					+ " ontouchcancel=\"window.demo.onTouchEnd()\""
					+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
					+ "<img src=\"file:///android_asset/Icons/ic_conjugate_verbix.png\" width=\"" + (Tools.sIsPortrait ? 37 : 22) + "%\"/></a>";
			int playId = startId + 1;
			if (Tools.contains(_ConjugatorPage.LANGUAGES_CARDS, node.getLanguage2())) {
				sClickableLinks.add("FlagPlay" + conjugatedCardId);
				String playButton = "<a id=\"soundButton" + String.valueOf(playId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(playId) + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(playId) + "()\">"
						+ "<img src=\"file:///android_asset/Icons/ic_conjugate" + (readCard ? "" : "_add") + "_play" + irregularSuffix
						+ ".png\" width=\"" + Math.round((Tools.sIsPortrait ? 37 : 22) * 102 / 462.0F) + "%\"/></a>";
				buttons = readCard ? buttons + "\u00A0\u00A0\u00A0" + playButton : playButton + "\u00A0\u00A0\u00A0" + buttons;
				startId += 2;
			} else {
				startId = playId;
			}
			String centeredButtons = "<span class=\"center\">" + buttons + "</span>";
			middleContentStr = node.isMappingRevDir()
					? middleContentStr.replace(node.getMappingFields()[2],
					node.getMappingFields()[2] + "<small><br/><br/></small>" + centeredButtons)
					.replace("{{CONJUGATE_VERB}}", "")
					: middleContentStr.replace("{{CONJUGATE_VERB}}", "<p class=\"b f1b\">" + centeredButtons + "</p>");
		} else {
			middleContentStr = middleContentStr.replace("{{CONJUGATE_VERB}}", "");
		}

		if (node.hasWordType() && !fieldTexts[4].isEmpty()
				&& (Constants.WORD_TYPE_PATTERN.matcher(fieldTexts[4]).matches()
				|| fieldTexts[4].equals("[Info]"))
		) {
			StringBuilder newNodeStr = new StringBuilder();

			String subTypes[] = fieldTexts[4].split("/");
			String wordTypes[] = context.getResources().getStringArray(R.array.all_word_type_entries);
			String complexWordTypes[] = context.getResources().getStringArray(R.array.complex_word_type_entries);
			String smallWordTypes[] = context.getResources().getStringArray(
					subTypes.length > 1 && subTypes[1].trim().length() > 2 ? R.array.small_word_type_abbr_entries : R.array.small_word_type_entries
			);

			for (int k = 0; k < subTypes.length; k++) {
				if (k == 0) {
					String value = subTypes[0].trim();
					for (int i = 0; i < value.length(); i++) {
						switch (value.charAt(i)) {
							case 'N':
								newNodeStr.append(wordTypes[0]);
								break;
							case 'V':
								newNodeStr.append(wordTypes[1]);
								break;
							case 'A':
								newNodeStr.append(wordTypes[2]);
								break;
							case 'B':
								newNodeStr.append(wordTypes[3]);
								break;
							case 'D':
								newNodeStr.append(wordTypes[4]);
								break;
							case 'Z':
								newNodeStr.append(wordTypes[5]);
								break;
							case 'C':
								newNodeStr.append(wordTypes[6]);
								break;
							case 'P':
								newNodeStr.append(wordTypes[7]);
								break;
							case 'R':
								newNodeStr.append(wordTypes[8]);
								break;
							case 'I':
								newNodeStr.append(wordTypes[9]);
								break;
							case 'T':
								newNodeStr.append(wordTypes[10]);
								break;
							case 'S':
								newNodeStr.append(wordTypes[11]);
								break;
							case 'X':
								newNodeStr.append(wordTypes[12]);
								break;
							case 'F':
								newNodeStr.append(wordTypes[13]);
								break;
							case 'c':
								newNodeStr.append(wordTypes[14]);
								break;
							case '$':
								newNodeStr.append("<small>").append(wordTypes[15]).append("</small>");
								break;
							case 'i':
								newNodeStr.append("<small>(i) </small>");
								break;
							case 't':
								newNodeStr.append("<small>(t) </small>");
								break;
							default:
								newNodeStr.append(value.charAt(i));
								break;
						}
					}
					if (subTypes.length > 1)
						newNodeStr.append(" / ");
				} else {
					String value = subTypes[1].trim();
					for (int i = 0; i < value.length(); i++) {
						switch (value.charAt(i)) {
							case 'n':
								newNodeStr.append("<small>").append(smallWordTypes[0]).append("</small>");
								break;
							case 'p':
								newNodeStr.append("<small>").append(smallWordTypes[7]).append("</small>");
								break;
							case 'r':
								newNodeStr.append("<small>").append(smallWordTypes[8]).append("</small>");
								break;
							case 'v':
								newNodeStr.append("<small>").append(smallWordTypes[1]).append("</small>");
								break;
							case 'a':
								newNodeStr.append("<small>").append(smallWordTypes[2]).append("</small>");
								break;
							case 'b':
								newNodeStr.append("<small>").append(smallWordTypes[3]).append("</small>");
								break;
							case 'c':
								newNodeStr.append("<small>").append(smallWordTypes[6]).append("</small>");
								break;
							case 'd':
								newNodeStr.append("<small>").append(smallWordTypes[4]).append("</small>");
								break;
							case 'z':
								newNodeStr.append("<small>").append(smallWordTypes[5]).append("</small>");
								break;
							case 't':
								newNodeStr.append("<small>").append(smallWordTypes[10]).append("</small>");
								break;
							case 'm':
								newNodeStr.append("<small>").append(smallWordTypes[12]).append("</small>");
								break;
							case 'f':
								newNodeStr.append("<small>").append(smallWordTypes[16]).append("</small>");
								break;
							case 'y':
								newNodeStr.append("<small>").append(smallWordTypes[13]).append("</small>");
								break;
							case 'o':
								newNodeStr.append("<small>").append(smallWordTypes[14]).append("</small>");
								break;
							case 's':
								newNodeStr.append("<small>").append(smallWordTypes[11]).append("</small>");
								break;
							case 'u':
								newNodeStr.append("<small>").append(smallWordTypes[15]).append("</small>");
								break;
							case 'i':
								newNodeStr.append("<small>").append(smallWordTypes[9]).append("</small>");
								break;
							case 'h':
								newNodeStr.append("<small>").append(smallWordTypes[17]).append("</small>");
								break;
							case 'x':
								newNodeStr.append("<small>").append(smallWordTypes[18]).append("</small>");
								break;
							default:
								newNodeStr.append(value.charAt(i));
								break;
						}
					}
				}
			}
			fieldTexts[4] = newNodeStr.toString().replaceAll("(\\d) ?", "<small>$1x </small>").replace("\u00A0</small><small>", ", ");
			for (int i = 0; i < 4; i++) {
				fieldTexts[4] = fieldTexts[4].replace(wordTypes[i] + "f", complexWordTypes[i]);
			}
			fieldTexts[4] = fieldTexts[4].replace(wordTypes[7] + "f", complexWordTypes[4]);
		}

		String mathJaxCode = "";
		String trailingHtml = "";
		String lastCacheFile = "";
		boolean hasImages = false;
		int videoCount = 0;
		for (int i = 0; i < fieldCount; i++) {
			if (fieldTexts[i].startsWith("[latex]")) {
				fieldTexts[i] = fieldTexts[i].substring(7)
						.replace("\\(", "\\&#40;")
						.replace("\\end{", "\\end&#40;")
						.replace("\\[", "\\&#91;")
						.replace("$$", "&#36;&#36;");
			} else if (fieldTexts[i].startsWith("MathJax:")) {
				mathJaxCode = fieldTexts[i].substring(8);
				fieldTexts[i] = "";
			} else if (fieldTexts[i].startsWith("[html]")) {
				fieldTexts[i] = fieldTexts[i].substring(6).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			}

			String fieldText = HTML_TAG_PATTERN.matcher(fieldTexts[i]).replaceAll("");
			if (fieldText.length() > Settings.sReduceTextSize) {
				if (fieldTexts[i].contains("##")) fieldTexts[i] = "\n" + fieldTexts[i] + "\n";

				fieldTexts[i] = "<small> " + fieldTexts[i] + " </small>";
			}

			if (middleContentStr.contains(Constants.ALL_MC_FIELD_MARKERS[i])) {
				int styleIndex = i % 8;

				// Move <style> sections of the field into the page head
				int searchPos = 0;
				while (true) {
					int startPos = fieldTexts[i].indexOf("<style>", searchPos);
					if (startPos < 0) {
						break;
					}
					int endPos = fieldTexts[i].indexOf("</style>", searchPos);
					if (endPos < 0) {
						break;
					}
					if (startPos > endPos) {
						fieldTexts[i] += "\n" + "Something wrong with &lt;style&gt; tag.";
						break;
					}
					endPos += 8;
					CSS = CSS + "\n" + fieldTexts[i].substring(startPos, endPos) + "\n";
					fieldTexts[i] = fieldTexts[i].substring(0, startPos) + fieldTexts[i].substring(endPos);
					searchPos = startPos;
				}

				fieldTexts[i] = fieldTexts[i].replace("<br \\>", "[br}").replace("<br\\>", "[br}").replace("<br>", "[br}");
				fieldTexts[i] = fieldTexts[i].replace("assets://flag", "file:///android_asset/Flags/flag");

				// Escape angle brackets that do not belong to a complete tag
				if (!useMathJax[i] && !hasAdvTextBlock[i]) {
					fieldTexts[i] += " ";
					int endPos = 0;
					while (endPos >= 0) {
						int startPos = fieldTexts[i].indexOf('<', endPos);
						endPos = fieldTexts[i].indexOf('>', endPos);
						int nextPos = startPos >= 0 ? fieldTexts[i].indexOf('<', startPos + 1) : -1;
						if ((startPos >= 0) && (endPos > startPos)) {
							if ((nextPos < 0) || (nextPos >= endPos)) {
								endPos++;
							} else {
								fieldTexts[i] = fieldTexts[i].substring(0, startPos) + "&lt;" + fieldTexts[i].substring(startPos + 1);
								endPos = startPos;
							}
						} else if ((startPos >= 0) && (endPos < 0)) {
							fieldTexts[i] = fieldTexts[i].substring(0, startPos) + "&lt;" + fieldTexts[i].substring(startPos + 1);
							endPos = startPos;
						} else if (endPos >= 0) {
							fieldTexts[i] = fieldTexts[i].substring(0, endPos) + "&gt;" + fieldTexts[i].substring(endPos + 1);
						} else {
							endPos = startPos;
						}
					}
				}

				Matcher matcher = Constants.YOUTUBE_PATTERN.matcher(fieldTexts[i]);
				StringBuffer sb = new StringBuffer();
				while (matcher.find()) {
					String youtubeLink = matcher.group(1);
					if (matcher.group(2) != null) {
						try {
							int seconds = 0;
							if (matcher.group(3) != null) {
								seconds = Integer.parseInt(matcher.group(3)) * 3600;
							}
							if (matcher.group(4) != null) {
								seconds += Integer.parseInt(matcher.group(4)) * 60;
							}
							if (matcher.group(5) != null) {
								seconds += Integer.parseInt(matcher.group(5));
							}
							youtubeLink = youtubeLink + "?start=" + seconds + "&end=" + 20000;
						} catch (Exception e) {
						}
					}

					String settings = matcher.group(6);
					boolean autoplay = (settings != null) && settings.contains("A");
					boolean mute = (settings != null) && settings.contains("M");
					boolean loop = (settings != null) && settings.contains("L");
					boolean controls = !((settings != null) && settings.contains("c"));

					trailingHtml += ("\n" +
							"<iframe width=\"100%\" \n" +
							"src=\"https://www.youtube.com/embed/LINK?autoplay=_AUTO_PLAY_ & mute=_MUTE_& loop=_LOOP_& control=_CONTROL_\">\n" +
							"</iframe>\n" +
							"<p>&#160;</p><p>&#160;</p><p>&#160;</p>")
							.replace("LINK", youtubeLink)
							.replace("_AUTO_PLAY_", autoplay ? "1" : "0")
							.replace("_MUTE_", mute ? "1" : "0")
							.replace("_LOOP_", loop ? "1" : "0")
							.replace("_CONTROL_", controls ? "1" : "0");

					String matched = matcher.group();
					this.name = matched;
					if (settings != null) {
						this.name = matched.substring(0, matched.length() - settings.length() - 3);
					}
					sClickableLinks.add(this.name);
					String youtubeButton = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart"
							+ String.valueOf(startId) + "()\" ontouchend=\"window.demo.onTouchEnd()\" ontouchcancel=\"window.demo.onTouchEnd()\" onClick=\"window.demo.clickOnPlay"
							+ String.valueOf(startId) + "()\">"
							+ "<img src=\"file:///android_asset/Icons/youtube.png\" width=\"" + (Tools.sIsPortrait ? 15 : 18) + "%\"/></a>";
					startId++;

					matcher.appendReplacement(sb, youtubeButton);
					_CardViewPage.sSupressCardViewTap = true;
					_CardViewPage.sDelayCardViewTap = true;
				}
				if (_CardViewPage.sSupressCardViewTap) {
					matcher.appendTail(sb);
					fieldTexts[i] = sb.toString();
				}

				Tools.nanoTic();
				try {
					fieldTexts[i] = node.mTopNode.formatUnorderedList(fieldTexts[i]);
					fieldTexts[i] = node.mTopNode.formatRandomList(fieldTexts[i]);
					fieldTexts[i] = node.mTopNode.formatOrderedList(fieldTexts[i]);
				} catch (Exception e) {
					Tools.logProg("f[i]: " + fieldTexts[i]);
					Tools.handleException(e);
				}

				// Replace media file names by images, play buttons, links and videos
				for (int j = 0; j < Constants.MMF_ENDINGS.length; j++) {
					String mmfEnding = Constants.MMF_ENDINGS[j];
					String imgSize = node.getImageSize();
					if (multipleChoiceFields != null && question) {
						imgSize = scaleImageSize(imgSize, 0.6F);
					}
					int searchFrom = 0;
					while (true) {
						int startPos = fieldTexts[i].toLowerCase(Locale.getDefault()).indexOf(mmfEnding, searchFrom);
						if (startPos < 0) {
							break;
						}
						int endPos = startPos + mmfEnding.length();

						if ((endPos != fieldTexts[i].length())
								&& !Character.isSpaceChar(fieldTexts[i].charAt(endPos))
								&& (fieldTexts[i].charAt(endPos) != ',') && (fieldTexts[i].charAt(endPos) != ';')
								&& (fieldTexts[i].charAt(endPos) != '\n') && (fieldTexts[i].charAt(endPos) != ':')) {
							searchFrom = startPos + 1;
							continue;
						}

						int startName = Math.max(Math.max(fieldTexts[i].lastIndexOf(" ", startPos) + 1, fieldTexts[i].lastIndexOf("\n", startPos) + 1), fieldTexts[i].lastIndexOf(">", startPos) + 1);
						if (startName <= 0)
							startName = 0;
						String mediaFile = fieldTexts[i].substring(startName, startPos + mmfEnding.length());
						String sizeSuffix = "";

						if (endPos + 4 < fieldTexts[i].length()) {
							String tempFieldFormatted = fieldTexts[i].substring(endPos);
							Matcher matcher1;
							if ((tempFieldFormatted.startsWith(" w") || tempFieldFormatted.startsWith(" r"))
									&& (matcher1 = mImageResizePattern.matcher(tempFieldFormatted)).find()) {
								String newSize;
								if (matcher1.group(1).equals("w")) {
									newSize = "width=\"" + matcher1.group(2) + "%\"";
									if (multipleChoiceFields != null && question) {
										newSize = scaleImageSize(newSize, 0.6F);
									}
								} else {
									newSize = scaleImageSize(imgSize, Float.parseFloat(matcher1.group(2)) / 100.0F);
								}
								sizeSuffix = " " + matcher1.group(1) + matcher1.group(2) + "%";
								imgSize = newSize;
							}
						}

						String fileUrl;
						boolean missingFile = false;
						if (((mediaFile.startsWith("http://") || mediaFile.startsWith("https://")) && (j < (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES)))
								|| ((mediaFile.startsWith("-im:http://") || mediaFile.startsWith("-im:https://")) && (j < Constants.NUM_IMAGE_TYPES))) {
							boolean cachingImages = mediaFile.startsWith("-im:http");
							String url = cachingImages ? mediaFile.substring(4) : mediaFile;

							String hash = FileIo.getHashFromString(url.toLowerCase());
							String cacheFile = Settings.mSdPath + "/Cache/" + hash + mmfEnding;
							lastCacheFile = cacheFile;

							if (Tools.hasPermissionWriteExternal(activity)) {
								File f = new File(cacheFile);
								if (f.exists() && f.length() != 0L) {
									fileUrl = "file://" + cacheFile;
								} else {
									if (FileIo.getSdState(activity, Boolean.FALSE)) {
										if (FileIo.hasNetworkConnection(context)) {
											double rand = (Math.random() * 1E09);
											int randNum = (int) Math.round(rand);
											mCardRandomList += "\n" + randNum;

											mLinksToLoad.add(url + "\t" + cacheFile + "\t" + randNum);

											if (mLinksToLoad.size() == 1) {
												WebLinkDownloadTask mTaskLinks = new WebLinkDownloadTask();
												mTaskLinks.start("");
											}
											fileUrl = "file:///android_asset/Icons/loading.gif";
										} else if (Settings.isExpertMode) {
											fileUrl = "file:///android_asset/Icons/NoDataConnection.png";
										} else
											fileUrl = "";
									} else if (Settings.isExpertMode) {
										fileUrl = "file:///android_asset/Icons/CannotWriteToSdCard.png";
									} else
										fileUrl = "";
									missingFile = true;
								}

								if (cachingImages) {
									searchFrom = startPos + 1;
									continue;
								}
							} else if (FileIo.hasNetworkConnection(context)) {
								fileUrl = mediaFile.replace("http://memorion/", "https://www.media-server.example/memorion3726/LA/");
							} else {
								fileUrl = "";
							}
							mediaFile = url;
						} else {
							if (mediaFile.startsWith("-im:")) {
								searchFrom = startPos + 1;
								continue;
							}
							if (mediaFile.startsWith("file:///android_asset")) {
								imgSize = scaleImageSize(imgSize, 0.5F);
								fileUrl = mediaFile;
							} else if (mediaFile.startsWith("file://")) {
								if (new File(mediaFile.substring(7).replace("%20", " ")).exists()) {
									fileUrl = mediaFile;
								} else {
									fileUrl = "file:///android_asset/Icons/FileNotOnSdCard.png";
									missingFile = true;
								}
							} else {
								String filePath = mediaFile.startsWith("/")
										? Settings.mSdPath + "/" + mediaFile
										: node.getDataFolderFull() + "/" + mediaFile;
								if (new File(filePath.replace("%20", " ")).exists()) {
									fileUrl = "file://" + filePath;
								} else {
									fileUrl = "file:///android_asset/Icons/FileNotOnSdCard.png";
									missingFile = true;
								}
							}
						}

						if (j < Constants.NUM_IMAGE_TYPES) {
							String imgTag = "";
							if (!fileUrl.equals("")) {
								String cssStyle = extractImageSize(imgSize) >= 15 ? "regular_img" : "inline_img";

								imgTag = "<img class=\"" + cssStyle + "\" src=\"" + fileUrl +
										"\" " + ((imgSize.equals("Original")) ? "" : imgSize) +
										" alt=\"" + "Image not found" + "\"/>";
								hasImages = true;
							}
							fieldTexts[i] = fieldTexts[i].replace(mediaFile + sizeSuffix, imgTag);
							startPos = fieldTexts[i].indexOf("file not found\"", startPos);
							if (!sizeSuffix.isEmpty()) {
								imgSize = node.getImageSize();

								if (multipleChoiceFields != null && question) {
									imgSize = scaleImageSize(imgSize, 0.6F);
								}
							}
						} else if (j < (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES)) {
							if (missingFile) {
								sClickableLinks.add(lastCacheFile);
								String imgTag = "<img src=\"" + fileUrl + "\" " +
										node.getImageSize() +
										" alt=\"" + "Image not found" + "\"/>";
								fieldTexts[i] = fieldTexts[i].replace(mediaFile, imgTag);
								startPos += imgTag.length();
								startId++;
							} else {
								String playButton;
								if (canShowAnswerButtons) {
									sClickableLinks.add(fileUrl);
									playButton = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
											+ " ontouchend=\"window.demo.onTouchEnd()\""
											+ " ontouchcancel=\"window.demo.onTouchEnd()\""
											+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
											+ "<img src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"" + (Tools.sIsPortrait ? 10 : 12) + "%\"/></a>";
									startId++;
									_CardViewPage.sDelayCardViewTap = true;
								} else {
									playButton = "";
								}
								fieldTexts[i] = fieldTexts[i].replace(mediaFile, playButton);
								startPos++;
							}
							_CardViewPage.sCardTapBottom = 20;
						} else if (j >= (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES + Constants.NUM_VIDEO_TYPES)) {
							int hostStart = mediaFile.indexOf("//") + 2;
							int firstSlash = mediaFile.indexOf('/', hostStart);
							int lastSlash = mediaFile.lastIndexOf('/');
							String shortName;
							if (firstSlash >= 0 && lastSlash >= 0 && firstSlash <= lastSlash) {
								shortName = mediaFile.substring(hostStart, firstSlash + 1) + ".." + mediaFile.substring(lastSlash);
							} else {
								shortName = mediaFile;
							}
							String linkHtml;
							if (canShowAnswerButtons) {
								sClickableLinks.add(mediaFile);
								linkHtml = "<a id=\"soundButton" + String.valueOf(startId) + "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
										+ " ontouchend=\"window.demo.onTouchEnd()\""
										+ " ontouchcancel=\"window.demo.onTouchEnd()\""
										+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
										+ shortName + "</a>";
								startId++;
							} else {
								linkHtml = "ToDo: Fix this";
							}
							fieldTexts[i] = fieldTexts[i].replace(mediaFile, linkHtml);
							startPos = fieldTexts[i].indexOf("</a>", startPos);
						} else {
							String videoDlFormat = ("\n" +
									"<div style=\"text-align:center\"><video id=\"videoNNN\" width=\"320\" controls autostart><source src=\"LINK\" type=\"video/mp4\">\n" +
									"    Your browser does not support HTML5 video.\n" +
									"  </video>\n" +
									"</div>°°°\n" +
									"<script> \n" +
									"document.getElementById(\"videoNNN\").poster = \"file:///android_asset/Icons/invisible_pixel.png\";\n" +
									"</script>\n" +
									"\n" +
									"<p>&#160;</p><p>&#160;</p><p>&#160;</p>°°°\n" +
									"document.getElementsByTagName(\"videoNNN\").play();\n").replace("LINK", fileUrl);
							if (Constants.MMF_ENDINGS[j].toLowerCase(Locale.US).endsWith("webm")) {
								trailingHtml = trailingHtml.replace("mp4", "webm");
							}
							String[] tmpStrings = videoDlFormat.replace("NNN", String.valueOf(videoCount)).
									split("°°°", -1);
							trailingHtml += tmpStrings[1];
							autoplayText += tmpStrings[2];
							fieldTexts[i] = fieldTexts[i].replace(mediaFile, tmpStrings[0]);
							startPos += mediaFile.length();

							_CardViewPage.sSupressCardViewTap = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
								}
							});
							videoCount++;
						}
						searchFrom = startPos;
					}
				}

				try {
					String linkColor = nightMode ? "9090ff" : "blue";

					Matcher helpMatcher = Constants.HELP_PATTERN.matcher(fieldTexts[i]);
					StringBuffer helpSb = new StringBuffer();
					while (helpMatcher.find()) {
						if (helpMatcher.group(2).startsWith("http")) {
							this.name = helpMatcher.group(2);
						} else {
							Resources resources = context.getResources();
							if (resources.getIdentifier(helpMatcher.group(2), "string", context.getPackageName()) != 0) {
								this.name = "help://" + helpMatcher.group(2);
							} else {
								helpMatcher.appendReplacement(helpSb, helpMatcher.group());
								continue;
							}
						}
						sClickableLinks.add(this.name);
						helpMatcher.appendReplacement(helpSb, "<a id=\"soundButton"
								+ startId
								+ "\" style=\"color:"
								+ linkColor + ";text-decoration: underline;\""
								+ "ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
								+ " ontouchend=\"window.demo.onTouchEnd()\""
								+ " ontouchcancel=\"window.demo.onTouchEnd()\""
								+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
								+ helpMatcher.group(1) + "</a>");
						startId++;
					}
					helpMatcher.appendTail(helpSb);
					fieldTexts[i] = helpSb.toString();

					Matcher driveMatcher = Constants.DRIVE_PATTERN.matcher(fieldTexts[i]);
					StringBuffer driveSb = new StringBuffer();
					while (driveMatcher.find()) {
						String imageSize = node.getImageSize();
						this.name = (driveMatcher.group(1) + driveMatcher.group(2))
								.replace("file/d/", "uc?view=export&id=")
								.replaceAll("/view\\?usp=\\w+?$", "");
						String size;
						if (driveMatcher.group(3) == null) {
							size = imageSize;
						} else {
							String sizeSpec = driveMatcher.group(3).trim();
							if (sizeSpec.startsWith("w")) {
								size = "width=\"" + sizeSpec.substring(1) + "\"";
								if (multipleChoiceFields != null && question) {
									size = scaleImageSize(size, 0.6F);
								}
							} else {
								size = scaleImageSize(imageSize,
										Float.parseFloat(sizeSpec.substring(1, sizeSpec.length() - 1)) / 100.0F);
							}
						}
						String cssStyle = extractImageSize(size) >= 15 ? "regular_img" : "inline_img";
						String imgTag = "<img class=\"" + cssStyle + "\" src=\"" + this.name + "\" "
								+ (size.equals("Original") ? "" : size)
								+ " alt=\"" + "Image not found\"" + "/>";
						hasImages = true;
						driveMatcher.appendReplacement(driveSb, imgTag);
					}
					driveMatcher.appendTail(driveSb);
					fieldTexts[i] = driveSb.toString();

					Matcher linkMatcher = Constants.HYPERLINK_PATTERN.matcher(fieldTexts[i]);
					StringBuffer linkSb = new StringBuffer();
					while (linkMatcher.find()) {
						this.name = linkMatcher.group(1);
						sClickableLinks.add(this.name);
						linkMatcher.appendReplacement(linkSb, "<a id=\"soundButton"
								+ startId
								+ "\" style=\"color:"
								+ linkColor + ";text-decoration: underline;\""
								+ "ontouchstart=\"window.demo.onTouchStart" + startId + "()\""
								+ " ontouchend=\"window.demo.onTouchEnd()\""
								+ " ontouchcancel=\"window.demo.onTouchEnd()\""
								+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
								+ linkMatcher.group(2) + "</a>");
						startId++;
					}
					linkMatcher.appendTail(linkSb);
					fieldTexts[i] = linkSb.toString();

					Matcher httpMatcher = Constants.HTTP_PATTERN.matcher(fieldTexts[i]);
					StringBuffer httpSb = new StringBuffer();
					while (httpMatcher.find()) {
						if (!httpMatcher.group(2).startsWith("drive.google")) {
							this.name = httpMatcher.group(1) + httpMatcher.group(2);
							int dotPos = httpMatcher.group(2).lastIndexOf('.');
							if (dotPos >= 0 && Tools.findInStrings(Constants.MMF_ENDINGS,
									httpMatcher.group(2).substring(dotPos).toLowerCase(Locale.US)) < 0) {
								sClickableLinks.add(this.name);
								httpMatcher.appendReplacement(httpSb, "<a id=\"soundButton"
										+ startId
										+ "\" style=\"color:"
										+ linkColor + ";text-decoration: underline;\""
										+ "ontouchstart=\"window.demo.onTouchStart" + startId + "()\""
										+ " ontouchend=\"window.demo.onTouchEnd()\""
										+ " ontouchcancel=\"window.demo.onTouchEnd()\""
										+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
										+ httpMatcher.group(2) + "</a>");
								startId++;
							} else {
								httpMatcher.appendReplacement(httpSb, this.name);
							}
						}
					}
					httpMatcher.appendTail(httpSb);
					fieldTexts[i] = httpSb.toString();

					StringBuffer readSb = new StringBuffer();
					if (fieldTexts[i].contains("[Read:") || fieldTexts[i].contains("[AddRead:")) {
						Matcher readMatcher = READ_TEXT_PATTERN.matcher(fieldTexts[i]);
						while (readMatcher.find()) {
							String lang = Settings.sNativeLanguage;
							int readFld;
							try {
								readFld = Integer.parseInt(readMatcher.group(2)) - 1;
							} catch (NumberFormatException e1) {
								readFld = i;
							}

							switch (readFld) {
								case 0:
									lang = node.getLanguage1();
									break;
								case 1:
									lang = node.getLanguage2();
									break;
								case 2:
									lang = node.getLanguage3();
									break;
							}

							String replaceWith;
							String readLanguage = Tools.getLangShort(lang);
							if (readLanguage.isEmpty()) {
								replaceWith = "<b>Error</b>: Language not defined!";
							} else {
								String spokenTerm = readMatcher.group(3);
								boolean showReadText = readMatcher.group(1).equals("AddRead");
								sClickableLinks.add(readMatcher.group(1) + ":" + readLanguage + ":" + spokenTerm);
								if (sHideSpeakButtonOnPage3 != null) {
									sHideSpeakButtonOnPage3 = false;
									replaceWith = "";
								} else {
									replaceWith = (showReadText ? spokenTerm : "")
											+ "<a id=\"soundButton" + String.valueOf(startId)
											+ "\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
											+ " ontouchend=\"window.demo.onTouchEnd()\""
											+ " ontouchcancel=\"window.demo.onTouchEnd()\""
											+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
											+ "<img class=\"center\" style=\"text-align: center;\" src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\""
											+ ((Tools.sIsPortrait ? 15 : 18) * 2 / (showReadText ? 3 : 2)) + "%\"/></a>";
								}
								startId++;
							}
							readMatcher.appendReplacement(readSb, replaceWith);
						}
						readMatcher.appendTail(readSb);
						fieldTexts[i] = readSb.toString();
					}
				} catch (Exception e) {
					Tools.logProg("READ_TEXT_PATTERN: " + READ_TEXT_PATTERN.toString());
					Tools.handleException(context, null, e, "f[i]: " + fieldTexts[i], false);
				}

				if (!useMathJax[i] && !styles[styleIndex].equals("")) {
					StringBuilder tempStr = new StringBuilder(fieldTexts[i]);
					if (styles[styleIndex].indexOf('G') >= 0) {
						tempStr.insert(0, "<big><big>").append("</big></big>");
					}
					if (styles[styleIndex].indexOf('g') >= 0) {
						tempStr.insert(0, "<big>").append("</big>");
					}
					if (styles[styleIndex].indexOf('s') >= 0) {
						tempStr.insert(0, "<small>").append("</small>");
					}
					if (styles[styleIndex].indexOf('r') >= 0) {
						tempStr.insert(0, "<span dir=\"rtl\">").append("</span>");
					}
					if (styles[styleIndex].indexOf('b') >= 0) {
						tempStr.insert(0, "<b>").append("</b>");
					}
					if (styles[styleIndex].indexOf('i') >= 0) {
						tempStr.insert(0, "<i>").append("</i>");
					}
					if (styles[styleIndex].indexOf('u') >= 0) {
						tempStr.insert(0, "<u>").append("</u>");
					}
					if (styles[styleIndex].indexOf('m') >= 0) {
						tempStr.insert(0, "<mark>").append("</mark>");
					}
					if (styles[styleIndex].indexOf('L') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: left;\">").append("</div>");
					}
					if (styles[styleIndex].indexOf('C') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: center;\">").append("</div>");
					}
					if (styles[styleIndex].indexOf('R') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: right;\">").append("</div>");
					}
					if (styles[styleIndex].indexOf('J') >= 0) {
						tempStr.insert(0, "<div style=\"text-align: justify;\">").append("</div>");
					}
					fieldTexts[i] = tempStr.toString();
				}

				if ((useMathJax[i] == false)
						&& (fieldTexts[i].contains("##"))) {
					fieldTexts[i] = expandHtmlTables(fieldTexts[i], nightMode);
				} else if ((useMathJax[i] == false)
						&& (fieldTexts[i].startsWith("##"))) {
					String[] rows = fieldTexts[i].substring(2).split("\n", -1);
					StringBuilder table = new StringBuilder("<table class=\"b f1b\">");
					String[] columns;
					if (rows[0].length() > 0) {
						table.append("<tr>");
						columns = rows[0].split("\\\\", -1);
						for (int j = 0; j < columns.length; j++) {
							table.append("<th>").append(columns[j]).append("</th>");
						}
						table.append("</tr>");
					}
					for (int j = 1; j < rows.length; j++) {
						table.append("<tr>");
						columns = rows[j].split("\\\\", -1);
						for (int k = 0; k < columns.length; k++) {
							table.append("<td>").append(columns[k]).append("</td>");
						}
						table.append("</tr>");
					}

					fieldTexts[i] = table.append("</table>").toString();
				}

				fieldTexts[i] = fieldTexts[i].trim();
			}
		}

		profiler.addSplit("replaced fields");

		String fontColor = Tools.getCardFontColor(nightMode);
		if (nightMode) {
			CSS += "<style>\n" +
					"div.ex {color:#" + fontColor + ";}\n" +
					"  th {color:#" + fontColor + ";}\n" +
					"  td {color:#" + fontColor + ";}\n" +
					"  hr {border:solid #" + fontColor + " 1px;height:0px;}\n" +
					"a {color:#9090ff; text-decoration:underline}\n" +
					"</style>\n";
		} else {
			CSS += "<style>\n" +
					"div.ex {color:#" + fontColor + ";}\n" +
					"  th {color:#" + fontColor + ";}\n" +
					"  td {color:#" + fontColor + ";}\n" +
					"  hr {border:solid #" + fontColor + " 1px;height:0px;}\n" +
					"a {color:blue; text-decoration:underline}\n" +
					"</style>\n";
		}

		mAnnotateImage = null;
		boolean hasMermaid = false;
		if (anyAdvTextBlock) {
			for (int i = 0; i < fieldTexts.length; i++) {
				AdvTextBockContainer atbc = new AdvTextBockContainer();
				fieldTexts[i] =
						handleAdvTextBlocks(
								context,
								webView,
								node,
								question,
								fieldTexts[i],
								atbc,
								isRevMC,
								imgTargetWidth,
								false
						)
				;
				if (atbc.annotateImage != null) {
					if (i == 0) {
						if (atbc.annotateImage.mHasClozeZoomRegion) {
							mAnnotateImage = atbc.annotateImage;
						}
					}
				}
				hasMermaid |= atbc.hasMerMaid;
			}
		}

		if (Settings.sPinyinCoding) {
			for (int k = 0; k < fieldTexts.length; k++) {
				int column = k % 8;
				if (
						(column == 0 && (node.getLanguage1().equals("Chinese Pinyin (Zh-PI)")
								|| node.getLanguage1().equals("Chinese IPA (Zh-IP)")))
								|| (column == 1 && (node.getLanguage2().equals("Chinese Pinyin (Zh-PI)")
								|| node.getLanguage2().equals("Chinese IPA (Zh-IP)")))
								|| (column == 2 && (node.getLanguage3().equals("Chinese Pinyin (Zh-PI)")
								|| node.getLanguage3().equals("Chinese IPA (Zh-IP)")))
				) {
					StringBuffer sb = new StringBuffer();

					Matcher matcher = PINYIN_SYLLABLE_W_NUM_PATTERN.matcher(fieldTexts[k]);
					while (matcher.find()) {
						String color = "";
						switch (matcher.group(2).charAt(0)) {
							case '1':
								color = "#ff0000";
								break;
							case '2':
								color = "#c89000";
								break;
							case '3':
								color = "#00c000";
								break;
							case '4':
								color = nightMode ? "#a0a0ff" : "#5050ff";
								break;
						}
						if (!color.isEmpty()) {
							matcher.appendReplacement(sb, "<font color=\"" + color + "\">" + matcher.group() + "</font>");
						}
					}
					matcher.appendTail(sb);
					fieldTexts[k] = sb.toString();
				}
			}
		}

		if (hasImages) {
			CSS += "<style>\n" +
					"img.regular_img {vertical-align: middle; margin: 10px}\n" +
					"img.inline_img {vertical-align: text-bottom; margin: 0px}\n" +
					"</style>\n\n";
		}

		String substitutes[] = convertCustomTags(Tools.concatStrings(fieldTexts, "\t")).split("\t", -1);

		String headerSubstitute1 = "";
		String headerSubstitute2 = "";
		String headerSubstitute3 = "";
		String headerSubstitute4;
		String headerSubstitute5;
		String headerSubstitute6 = "";

		String[] levels = node.getFullNameElements();

		if (levels.length > 1) headerSubstitute1 = levels[1];
		if (levels.length > 2) headerSubstitute2 = levels[2];
		if (levels.length > 3) headerSubstitute3 = levels[3];
		headerSubstitute4 = node.getName();
		headerSubstitute5 = node.getPath();

		CardNode parentNode = node.getParent();
		if ((parentNode != null) && (parentNode.getParent() != null)) {
			headerSubstitute6 = parentNode.getName();
		}

		String formattedCond;
		if ((node.hasCond != null) && (node.hasCond)) {
			formattedCond = Tools.parseCond(middleContentStr, this.fields, this.tags, false, question);
		} else {
			formattedCond = middleContentStr;
		}

		try {
			if (Settings.sShowFlags) {
				int width = webView.getWidth();
				if (width == 0) {
					width = Tools.sDm.widthPixels / this.mTopNode.mWidthDivider;
				}

				Tools.convertLangCodeToHtmlFlag(context, extrasText, node, width);
				Tools.convertLangCodeToHtmlFlag(context, hintText, node, width);

				headerSubstitute1 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute1, node, width);
				headerSubstitute2 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute2, node, width);
				headerSubstitute3 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute3, node, width);
				headerSubstitute4 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute4, node, width);
				headerSubstitute6 = Tools.convertLangCodeToHtmlFlag(context, headerSubstitute6, node, width);

				CSS += "<style>\n" +
						"img.header_img {vertical-align: middle}\n" +
						"</style>\n\n";
			}
		} catch (Exception e) {
			Tools.logProg("card.path: " + Tools.concatStringsCheckNulls(levels, "/"));
			try {
				Tools.logProg("card.itemPath: " + node.getFullName());
			} catch (Exception e2) {
				Tools.handleException(context, null, e2);
			}

			Tools.handleException(context, null, e);
			headerSubstitute1 = headerSubstitute1 != null ? headerSubstitute1 : "";
			headerSubstitute2 = headerSubstitute2 != null ? headerSubstitute2 : "";
			headerSubstitute3 = headerSubstitute3 != null ? headerSubstitute3 : "";
			headerSubstitute4 = headerSubstitute4 != null ? headerSubstitute4 : "";
			headerSubstitute6 = headerSubstitute6 != null ? headerSubstitute6 : "";
			Settings.setGeneralFlag(1);
			if (Tools.isVolkersDevice) {
				Alerts.oneButton(context, "Check Cards: Settings.sShowFlags");
			}
		}

		formattedCond = formattedCond.replace("\n", "<reT>");
		try {
			formattedCond = formattedCond.replace("[Level_1]", headerSubstitute1);
			formattedCond = formattedCond.replace("[Level_2]", headerSubstitute2);
			formattedCond = formattedCond.replace("[Level_3]", headerSubstitute3);
			formattedCond = formattedCond.replace("[Stack]", headerSubstitute4);
			formattedCond = formattedCond.replace("[ParentStack]", headerSubstitute6);
			formattedCond = formattedCond.replace("[Path]", headerSubstitute5);
			for (int i = 0; i < 8; i++) {
				formattedCond = formattedCond.replace(Constants.FIELD_NAME_MARKERS[i], node.getFieldNames()[i]);
			}
			formattedCond = formattedCond.replace("[Tags]", this.tags.replace(" ", ", "));
		} catch (Exception e) {
			Tools.handleException(context, null, e, "levels: " + Tools.concatStrings(levels, ",")
					+ ", " + headerSubstitute4
					+ ", " + headerSubstitute6
					+ ", " + headerSubstitute5
					, false);
		}

		node.getDisplayMap();

		for (int i = 0; i < fieldCount; i++) {
			if (!useMathJax[i] && !hasAdvTextBlock[i]) {
				substitutes[i] = substitutes[i].replace("{", "<small>{").replace("}", "}</small>");
			}
		}

		for (int i = 0; i < fieldCount; i++) {
			formattedCond = formattedCond.replace(Constants.ALL_MC_FIELD_MARKERS[i], substitutes[i]);
		}

		String[] tmpStrings;

		tmpStrings = Settings.sEmphasisStyle.split("°°");
		if ((tmpStrings.length == 1)) {
			Settings.setEmphasisStyle("<b><i><font color=\"#6060e0\">" + "°°" + "</font></i></b>");
			tmpStrings = Settings.sEmphasisStyle.split("°°");
		}

		formattedCond = formattedCond.replace("<em>", tmpStrings[0]);
		formattedCond = formattedCond.replace("</em>", tmpStrings[1]);

		sMultipleChoiceAnswers = null;
		if (multipleChoiceFields != null) {
			sMultipleChoiceAnswers = node.getAnswerTexts(styles);
		}

		formattedCond = formattedCond.replace("[br}", "<br>");

		if (!sHasMath) {
			formattedCond = formattedCond.replace("[[+", "<ins><b><span style=\"background-color:#ccf\">")
					.replace("+]]", "</span></b></ins>");
			if (formattedCond.indexOf("[-") >= 0 && formattedCond.indexOf("-]") >= 0) {
				formattedCond = formattedCond.replace("[[-", "<del><b><span style=\"background-color:#ccf\">")
						.replace("-]]", "</span></b></del>");
			}
			formattedCond = formattedCond.replace("'[", "<big>").replace("]'", "</big>")
					.replace("'{", "<small>").replace("}'", "</small>").replace("'/", "<i>").replace("/'", "</i>")
					.replace("'(", "<b>").replace(")'", "</b>").replace("'_", "<sub>").replace("_'", "</sub>")
					.replace("'^", "<sup>").replace("^'", "</sup>");
		}

		if (multipleChoiceFields != null) {
			formattedCond = formattedCond.replace("<br><br>", "<br>");
		}

		if (Settings.sGenderCoding && node.getFeatures().contains("T") && this.fields[4].contains("N")) {
			String articles = _ItemListPage.sLanguageArticles.get(node.getLanguage2());
			if (articles != null && !articles.equals("")) {
				String[] genders = articles.split(";", -1);
				String[][] genderArticles = new String[genders.length][];
				for (int i = 0; i < genders.length; i++) {
					genderArticles[i] = genders[i].split(",", -1);
				}
				int questionStart = formattedCond.indexOf("<p class=\"b qf\">");
				if (questionStart < 0) {
					questionStart = formattedCond.indexOf("<p class=\"b qf qb\">");
				}
				if (questionStart >= 0) {
					int textStart = formattedCond.indexOf('>', questionStart) + 1;
					int textEnd = formattedCond.indexOf("</p>", textStart);
					String coloredText = codeGenderColor(genders, formattedCond.substring(textStart, textEnd), nightMode);
					formattedCond = formattedCond.substring(0, textStart) + coloredText + formattedCond.substring(textEnd);
				}
				int answerStart = formattedCond.indexOf("<p class=\"b af ab\">");
				if (answerStart >= 0) {
					int textStart = formattedCond.indexOf('>', answerStart) + 1;
					int textEnd = formattedCond.indexOf("</p>", textStart);
					String coloredText = codeGenderColor(genders, formattedCond.substring(textStart, textEnd), nightMode);
					formattedCond = formattedCond.substring(0, textStart) + coloredText + formattedCond.substring(textEnd);
				}
			}
		}

		Matcher ppMatcher = Constants.PATTERN_PP_REPLACE.matcher(formattedCond);
		StringBuffer ppSb = new StringBuffer();
		while (ppMatcher.find()) {
			int ppIndex = Tools.findInStrings(Constants.PP_ELEMS, ppMatcher.group());
			ppMatcher.appendReplacement(ppSb,
					ppIndex >= 0
							? "<img class=\"regular_img\" src=\"file:///android_asset/Pronouns/"
							+ Constants.PP_IRS[ppIndex] + "_Bar.png\" "
							+ "width=\"" + (Tools.sIsPortrait ? 10 : 7) + "%\""
							+ " alt=\"Image not found\"/>"
							: "");
		}
		ppMatcher.appendTail(ppSb);
		formattedCond = ppSb.toString();

		String mathJaxHeaderStr = mathJaxCode;
		if (sHasMath && mathJaxCode.equals("")) {
			if (Settings.sCustomMathJax.equals("")) {
				mathJaxHeaderStr =
						"<script type=\"text/javascript\" \n" +
								" src=\"https://cdn.mathjax.org/mathjax/latest/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"> \n" +
								" </script>";
			} else {
				mathJaxHeaderStr = Settings.sCustomMathJax;
			}
			if (mathJaxHeaderStr.startsWith("MathJax:")) {
				mathJaxHeaderStr = mathJaxHeaderStr.substring(8);
			}
		}

		if (Tools.sReadNoDisplayPattern == null) {
			Tools.sReadNoDisplayPattern = Pattern.compile(Tools.READ_NO_DISPLAY_REGEX);
		}
		StringBuffer sb = new StringBuffer();
		Matcher matcher = Tools.sReadNoDisplayPattern.matcher(formattedCond);
		while (matcher.find()) {
			matcher.appendReplacement(sb, "");
		}
		matcher.appendTail(sb);
		formattedCond = Tools.replaceRGBTags(sb.toString(), nightMode ? 1 : 0, true);

		try {
			sb = new StringBuffer();

			if (formattedCond.contains("[AddRead")) {
				Matcher matcher1 = READ_TEXT_PATTERN_W_IDX.matcher(formattedCond);
				while ((matcher1.find())) {
					String lang = Settings.sNativeLanguage;
					int readFld;
					try {
						readFld = Integer.parseInt(matcher1.group(2)) - 1;
					} catch (NumberFormatException e1) {
						readFld = 1;
					}

					switch (readFld) {
						case 0:
							lang = node.getLanguage1();
							break;
						case 1:
							lang = node.getLanguage2();
							break;
						case 2:
							lang = node.getLanguage3();
							break;
					}

					String replaceWith;
					String addReadLanguage = Tools.getLangShort(lang);
					if (addReadLanguage.isEmpty()) {
						replaceWith = "<b>Error</b>: Language not defined!";
					} else {
						String spokenTerm = matcher1.group(3);

						boolean showReadText = matcher1.group(1).equals("AddRead");
						sClickableLinks.add("AddRead:" + addReadLanguage + ":" + spokenTerm);
						if (sHideSpeakButtonOnPage3 == null) {
							if (!showReadText) {
								spokenTerm = "";
							}
							replaceWith =
									spokenTerm +
											"<a id=\"soundButton" + String.valueOf(startId) +
											"\" ontouchstart=\"window.demo.onTouchStart" + String.valueOf(startId) + "()\""
											+ " ontouchend=\"window.demo.onTouchEnd()\""
											+ " ontouchcancel=\"window.demo.onTouchEnd()\""
											+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(startId) + "()\">"
											+ "<img class=\"center\" style=\"text-align: center;\" src=\"file:///android_asset/Icons/ic_play_audio.png\" width=\"" + ((Tools.sIsPortrait ? 15 : 18) * 2 / (showReadText ? 3 : 2)) + "%\"/></a>"
							;
						} else {
							sHideSpeakButtonOnPage3 = false;
							replaceWith = "";
						}
						++startId;
					}
					matcher1.appendReplacement(sb, replaceWith);
				}
				matcher1.appendTail(sb);
				formattedCond = sb.toString();
			}
		} catch (Exception e) {
			Tools.handleException(context, null, e, "res: " + formattedCond, false);
		}

		String jumpsStr = "";
		if (startId > 0) {
			jumpsStr = "<style>\n" + "	.highlight {" + "background-color:yellow;" + "}\n" + "</style>\n" +
					"<script type=\"text/javascript\">\n" +
					"  function sound_script()\n" +
					"  {\n" +
					"       document.getElementById(myElement).className = \"highlight\";\n" +
					"  }\n" +
					"</script>\n";
		}

		formattedCond = formattedCond.replace("\n", "<br>");
		formattedCond = formattedCond.replace("<reT>", "\n");

		if (formattedCond.contains("<a href=")) {
			String color;
			if (nightMode) {
				color = "9090ff";
			} else
				color = "blue";
			matcher = Constants.HYPERLINK_PATTERN.matcher(formattedCond);
			sb = new StringBuffer();
			int linkId = startId;
			while (matcher.find()) {
				String hyperlink = matcher.group(1);
				sClickableLinks.add(hyperlink);
				matcher.appendReplacement(sb, "<a id=\"soundButton"
						+ linkId
						+ "\" style=\"color:"
						+ color + ";text-decoration: underline;\""
						+ "ontouchstart=\"window.demo.onTouchStart" + linkId + "()\""
						+ " ontouchend=\"window.demo.onTouchEnd()\""
						+ " ontouchcancel=\"window.demo.onTouchEnd()\""
						+ " onClick=\"window.demo.clickOnPlay" + String.valueOf(linkId) + "()\">"
						+ matcher.group(2) + "</a>");
				linkId++;
			}
			matcher.appendTail(sb);
			formattedCond = sb.toString();
		}


		formattedCond = formattedCond.replace("<br></p>", "</p>");
		if (sClickableLinks.size() > 30) {
			Alerts.shortToast(context, "Too many clickable links, some are ignored");
		}

		String finalizerStr;
		String bootStrapStr =
				sHasBootstrap
						? "  <meta charset=\"utf-8\">\n" +
						"  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
						"  <link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.4.0/css/bootstrap.min.css\">\n" +
						"  <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/3.4.0/jquery.min.js\"></script>\n" +
						"  <script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.4.0/js/bootstrap.min.js\"></script>\n"
						: ""
				;

		if (hasMermaid) {
			CSS += "<style>\n" +
					"  .markmap > svg {\n" +
					"    width: 100%;\n" +
					"    height: 300px;\n" +
					"  }\n" +
					"</style>\n";

			finalizerStr = "" +
					"    <script type=\"module\">\n" +
					"      import mermaid from 'https://cdn.jsdelivr.net/npm/mermaid@10/dist/mermaid.esm.min.mjs';\n" +
					"mermaid.initialize({\n" +
					"  logLevel: \"debug\",\n" +
					"  securityLevel: \"strict\",\n" +
					"})    \n" +
					"</script>\n" +
					"</body>\n" +
					"</html>";
		} else {
			finalizerStr = "</body>\n" +
					"</html>\n";
		}

		if (anyAdvTextBlock || linkedHasAnnotation) {
			formattedCond = formattedCond.replace("#br>", "\n");
		}

		String prefetchStr =
				"<!DOCTYPE html>\n" +
						"<html dir=\"auto\">\n" +
						"<head>\n" +
						bootStrapStr +
						(formattedCond.contains("<li>")
								? CSS + "<style>\n" +
								"li {\n" +
								"  margin: 0.5em 0;\n" +
								"}\n" +
								"</style>"
								: CSS) +
						mathJaxHeaderStr +
						jumpsStr +
						"</head>\n" +
						"<body>\n" +
						front +
						formattedCond +
						trailingHtml +
						finalizerStr
		;
		profiler.addSplit("end");
		mLastFormattedText = prefetchStr;
		return prefetchStr;
	}
}
