package com.SeldeVo.MemorionV2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for scheme and theme colour lists, bitmaps, dp/px conversion, progress bars, card
 * font colours and the reading replacements applied to text before it is read aloud.
 */
public class Tools implements DialogInterface.OnDismissListener {
	public static DisplayMetrics sDm = new DisplayMetrics();
	public static boolean sIsLandscape = false;
	static boolean sIsBlackOnWhite;
	public static int sEditBg;   // background of an (not focused) EditText
	public static ColorStateList sEditTextColor;
	public static int[] sSchemeColors;
	
	public static Pattern[] sRRPatterns;
	public static Pattern sReadNoDisplayPattern;
	public static Pattern[] sRemovePatterns;   // matches are replaced by a space before the reading replacements
	public static ArrayList<Map<String, String>> sRRTokens;    // replacement strings that belong to the Patterns in sRRPatterns
	private static final Pattern REMOVE_NON_READABLE_WORDS;
	private static final Pattern TABLE_HEADER_PATTERN;
	private static final Pattern LIST_PATTERN;
	public static String getColorSchemeTag(int grade) {
		String tag = "";
		switch (grade) {
		case  0: tag = "bluegray_mt"; break;
		case  1: tag = "blue_mt"; break;
		case  2: tag = "teal_mt"; break;
		case  3: tag = "green_mt"; break;
		case  4: tag = "amber_mt"; break;
		case  5: tag = "red_mt"; break;
		case  6: tag = "pink_mt"; break;
		case  7: tag = "purple_mt"; break;
		case  8: tag = "gray"; break;
		case  9: tag = "blue"; break;
		case 10: tag = "green"; break;
		case 11: tag = "purple"; break;
		case 12: tag = "blue_lt"; break;
		case 13: tag = "green_lt"; break;
		case 14: tag = "ltgray"; break;
		}
		// Grades outside 0..14 leave the tag empty, so callers get "" rather than a resource tag.
		if (!tag.isEmpty()) tag = "[[r.ic_" + tag + "_button]]";
		return tag;
	}
	public static void setEditTextBg(EditText editText) {
		if (sEditBg != 0) {   // otherwise remains like it is
			editText.setBackgroundResource(sEditBg); editText.setTextColor(sEditTextColor); 
			editText.setHintTextColor(0xff808080);
		}
	}
	public static void setEditTextBgFocussed(EditText editText) {
		if (sEditBg != 0) {
			editText.setBackgroundResource(sEditBg); editText.setTextColor(sEditTextColor); 
			editText.setHintTextColor(0xff808080);
		}
	}
	private static Bitmap genColorSquare(Context context, int color) {
		// The square is 40 dp, so with density 2.0 it is 80x80 pixels.
		int iconSize = (int) (sDm.density * 40);
		Bitmap colorSquare = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		new Canvas(colorSquare).drawColor(color);
		return colorSquare;
	}
	public static Drawable getBWDrawable(Context context, int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bmp == null) return null;
		else return new BitmapDrawable(context.getResources(), sIsBlackOnWhite ? invertBitmap(bmp) : bmp);
	}
		public static CharSequence[] genColorSchemeTexts(Context context, boolean isContentScheme) {
			String[] schemeTexts = context.getResources().getStringArray(isContentScheme ? R.array.play_color_scheme_entries : R.array.color_scheme_entries);
			// The last two array entries are never shown. For content schemes the first two
			// entries get no colour square, so entry i uses sSchemeColors[i - 2].
			CharSequence[] coloredSchemeTexts = new CharSequence[schemeTexts.length - 2];
			int excludeFront = isContentScheme ? 2 : 0;
			for (int i = 0; i < schemeTexts.length - 2; i++) {
				// The three leading spaces give the ImageSpan a character to cover; the span over
				// index 0..1 replaces the first space with the square.
				coloredSchemeTexts[i] = new SpannableStringBuilder(i >= excludeFront ? "   " : "").append(schemeTexts[i]);
				if (i >= excludeFront) ((SpannableStringBuilder) coloredSchemeTexts[i]).setSpan(new ImageSpan(context, genColorSquare(context, sSchemeColors[i - excludeFront])), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			return coloredSchemeTexts;
		}
		public static CharSequence[] genThemeColorTexts(Context context, String inheritedColor) {
			int count = Constants.THEME_COLOR_NAMES.length;
			// If inheritedColor is a known theme colour, an extra "<Inherited>" entry in that
			// colour is put first and every named colour moves down one index.
			int incl = findInStrings(Constants.THEME_COLOR_NAMES, inheritedColor) >= 0 ? 1 : 0;
			CharSequence[] coloredThemeColors = new CharSequence[count + incl];
			if (incl > 0) {
				int images = Constants.THEME_COLORS[findInStrings(Constants.THEME_COLOR_NAMES, inheritedColor)];
				coloredThemeColors[0] = new SpannableStringBuilder("   ").append("<Inherited>");
				((SpannableStringBuilder) coloredThemeColors[0]).setSpan(new ImageSpan(context, genColorSquare(context, images)), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			for (int i = 0; i < Constants.THEME_COLOR_NAMES.length; i++) {
				coloredThemeColors[i + incl] = new SpannableStringBuilder("   ").append(Constants.THEME_COLOR_NAMES[i]);
				((SpannableStringBuilder) coloredThemeColors[i + incl]).setSpan(new ImageSpan(context, genColorSquare(context, Constants.THEME_COLORS[i])), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			return coloredThemeColors;
		}
	public static float convertDpToPixel(float dp, Context context) {     // derive the pixel from the dp for actual device's physical density screen
		// densityDpi / 160 is the scale factor; at 480 dpi, 10 dp becomes 30 px.
		return dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	public static float convertPixelsToDp(float px, Context context) {   // derive the dp from the pixels for actual device's physical density screen
		return px / (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	public static boolean isCyrillic(String learnLanguage) {
		// Only these exact labels, spelled as they are, count as Cyrillic.
		return learnLanguage.equals("Russian (Ru)") || learnLanguage.equals("Serbian (Sr)") || learnLanguage.equals("Ukranian (Ua)");
	}
	static Bitmap mProgressBmp;   // remember, values are 1000 resolution based
	public static void drawProgress(TextView itemTextView, int[] value, String[] texts, int topNTexts, boolean isDay, boolean isShadow1, boolean addSmileyCompareCounts) {
		// The minimum of 50x20 keeps createBitmap from being called with a zero size before
		// layout.
		int w = Math.max(50, itemTextView.getWidth());
		int h = Math.max(itemTextView.getHeight(), 20);
		try {
			mProgressBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			int maxWidth = w * 90 / 100;
			Canvas tmpCanvas = new Canvas(mProgressBmp);
			// The loop subtracts 0.3 before the first try, so sizing starts at the text size plus
			// 0.7.
			float testTextSize = itemTextView.getTextSize() + 1;
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			int textColor = isDay ? Color.argb(isShadow1 ? 180 : 240, 255, 255, 255) : Color.argb(240, 0, 0, 0);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(textColor);
			while (true) {
				testTextSize -= 0.3f;
				// If no text size fits, the background is left unchanged.
				if (testTextSize <= 0) return;
				mPaint.setTextSize(testTextSize);
				int maxTextWidth = 0;
				for (int i = 0; i < topNTexts; i++)
					maxTextWidth = (int) Math.max(mPaint.measureText(texts[i]), maxTextWidth);
				int availableWidth = maxWidth - maxTextWidth;
				// The bars need at least half the height in width; otherwise a smaller text size
				// is tried.
				if (availableWidth < h / 2) continue;   // take next smaller testTextSize
				int[] yPercents;
				// Each row starts at the given percentage of the height and is 20% high. With a
				// smiley, the smiley row is the entry after the last text row.
				switch (topNTexts + (addSmileyCompareCounts ? 1 : 0)) {
				case 2: yPercents = new int[] {19, 55}; break;
				case 3: yPercents = new int[] {4, 37, 70}; break;
				default: yPercents = new int[] {40};
				}
				// Bar width is capped at 2h (3h in landscape); with h = 60 in portrait, at most
				// 120 px.
				int barsWidth = Math.min(availableWidth, (sIsLandscape ? 3 : 2) * h);
				for (int i = 0; i < topNTexts; i++) {
					// The bar fills 95% of barsWidth, leaving a gap before the text, which starts
					// at x = barsWidth.
					drawProgressBar(itemTextView, tmpCanvas, mPaint, new Rect(0, yPercents[i] * h / 100, barsWidth * 95 / 100, (yPercents[i] + 20) * h / 100), value[i], barsWidth, texts[i], isDay, isShadow1);
				}
				if (addSmileyCompareCounts && _ItemListPage.sTopNode.mProgressSmiley >= 0) {
					Bitmap smiley = BitmapFactory.decodeResource(itemTextView.getResources(), _ItemListPage.mSmileyIds[_ItemListPage.sTopNode.mProgressSmiley]);
					Bitmap smiley80 = Bitmap.createScaledBitmap(smiley,smiley.getWidth() * 8 / 10, smiley.getHeight() * 8 / 10, false);
					tmpCanvas.drawBitmap(smiley80, 0, yPercents[topNTexts] * h / 100, mPaint);
					// Smiley index 8 is shown as " reached!", any other as " now!".
					tmpCanvas.drawText(_ItemListPage.sTopNode.mProgressSmiley == 8 ? " reached!" : " now!", smiley80.getWidth(), yPercents[topNTexts] * h / 100 + smiley80.getHeight() * 7 / 8, mPaint);
				}
				break;
			}
			itemTextView.setBackground(new BitmapDrawable(itemTextView.getResources(), mProgressBmp));
		} catch (OutOfMemoryError ome) {   // Specifically catch OutOfMemory errors and handle them
			handleException(ome, "w: " + w + ", h: " + h, false);
		} catch (Exception e) {
			handleException(e, "w: " + w + ", h: " + h, false);
		}
	}
	private static void drawProgressBar(TextView tv, Canvas canvas, Paint paint, Rect rectP, int value, int w, String count, boolean isDay, boolean isShadow1) {   // 0 < value <= 1000
		int textColor = isDay ? Color.argb(isShadow1 ? 180 : 240, 255, 255, 255) : Color.argb(240, 0, 0, 0);
		// Only a full 1000 gets the highlight colour; any other value uses the text colour.
		paint.setColor(value == 1000 ? (isDay ? Color.argb(240, 255, 200, 0) : Color.argb(240, 200, 200, 200)) : textColor);
		// At least 1 px is always filled; value 250 on a 100 px bar fills 25 px.
		int tmpRight = rectP.left + Math.max(1, value * rectP.width() / 1000);
		canvas.drawRect(new Rect(rectP.left, rectP.top, tmpRight, rectP.bottom), paint);
		// The unfilled rest uses the same colour at alpha 50 as a faint track.
		paint.setAlpha(50);
		canvas.drawRect(new Rect(tmpRight, rectP.top, rectP.right, rectP.bottom), paint);
		paint.setAlpha(isShadow1 && isDay ? 180 : 240);
		// "SiL" plus a number draws a smiley instead of text; the number is clamped to the last
		// smiley id.
		if (count.startsWith("SiL")) {
			int iCount = Math.min(Integer.parseInt(count.substring(3)), _ItemListPage.mSmileyIds.length - 1);
			Bitmap smiley = BitmapFactory.decodeResource(tv.getContext().getResources(), _ItemListPage.mSmileyIds[iCount]);
			// Smiley 2 is swapped for the rescued smiley when yesterday can still have grace.
			if (iCount == 2 && _ItemListPage.sTopNode.mProgressYesterdayCanHaveGrace != null && _ItemListPage.sTopNode.mProgressYesterdayCanHaveGrace) smiley = BitmapFactory.decodeResource(tv.getContext().getResources(), R.drawable.ic_smiley_rescued);
			Rect smileyBounds = new Rect();
			paint.getTextBounds(count, 0, count.length(), smileyBounds);
			int smileyHeight;
			int textHeight = smileyBounds.height();
			int rectHeight = rectP.height();
			int tvHeight = tv.getHeight();
			// With a text height of 30 and a bar height of 20, the smiley is 40 px high. It is
			// drawn with its top at bottom - textHeight, so it extends below the bar.
			smileyHeight = 2 * textHeight - rectHeight;
			int smileyWidth = smileyHeight * smiley.getWidth() / smiley.getHeight();
			// smileyBounds is reused here to measure the arrow; the smiley is placed two arrow
			// widths after it.
			paint.getTextBounds("\u00A0\u25BA", 0, 2, smileyBounds);
			smiley = Bitmap.createScaledBitmap(smiley, smileyWidth, smileyHeight, true);
			canvas.drawText("\u00A0\u25BA", w, rectP.bottom, paint);
			canvas.drawBitmap(smiley, w + 2 * smileyBounds.width(), rectP.bottom - textHeight, paint);
		}
		else canvas.drawText(count, w, rectP.bottom, paint);
	}
	static String getCardFontColor(boolean firstHufGrade) {
		String color;
		if (firstHufGrade) {
			color = Constants.TEXT_COLORS[1];
			if (Settings.sTextColorNight >= 0) {
				// Zero padding plus the last six hex digits drops the alpha and keeps leading
				// zeros: 0xff00ff00 gives "00ff00" and 0xff gives "0000ff".
				color = "000000" + Integer.toHexString(Constants.TEXT_COLORS_NIGHT.get(Settings.sTextColorNight));
				color = color.substring(color.length() - 6);
			}
		} else {
			color = Constants.TEXT_COLORS[0];
			if (Settings.sTextColorDay >= 0) {
				color = "000000" + Integer.toHexString(Constants.TEXT_COLORS_DAY.get(Settings.sTextColorDay));
				color = color.substring(color.length() - 6);
			}
		}
		return color;
	}
	public static String removeNonReadableWordsAndRestOfLines(String tmpReadableString) {
		if (tmpReadableString.contains(":::"))
			tmpReadableString = REMOVE_NON_READABLE_WORDS.matcher(tmpReadableString).replaceAll("$2$4");
		String[] readableLines = tmpReadableString.split("\n");
		for (int i = 0; i < readableLines.length; i++) {   // cut every line at its first "::"
			int expIdx = readableLines[i].indexOf("::");
			if (expIdx >= 0) {
				readableLines[i] = readableLines[i].substring(0, expIdx);
				// A closing tag cut in half by "::" would leave "</"; it is removed as well.
				if (readableLines[i].endsWith("</")) readableLines[i] = readableLines[i].substring(0, expIdx - 2);
			}
			}
		if (readableLines != null && readableLines.length > 0) tmpReadableString = concatStrings(readableLines, "\n");
		return tmpReadableString;
	}
	public static String makeReadingReplacements(Context context, String tmpReadString, String line, CardNode cardNode) {   // cardNode may be null  ->  only the settings replacements are applied
		String result = "";
		// Without settings replacements the result is "", not the input text.
		if (Settings.sReadingReplacements != null) {
			try {
				// Settings patterns are rebuilt on every call, while card patterns are built only
				// once and cached on the node.
				sRRPatterns = initReadingReplacementPattern(context, Settings.sReadingReplacements, sRRPatterns, sRRTokens, false);
				tmpReadString = removeNonReadableWordsAndRestOfLines(tmpReadString);
				tmpReadString = tmpReadString.replace("l' ", "l'");
				result = tmpReadString;
				for (Pattern removePattern: sRemovePatterns) {
					StringBuffer sb = new StringBuffer();
					Matcher keyMatcher = removePattern.matcher(result);
					while (keyMatcher.find()) keyMatcher.appendReplacement(sb, " ");
					keyMatcher.appendTail(sb);
					result = sb.toString();
				}
				// Table header and list markers are deleted outright, unlike remove patterns,
				// which leave a space.
				StringBuffer sb = new StringBuffer();
				Matcher keyMatcher = TABLE_HEADER_PATTERN.matcher(result);
				while (keyMatcher.find()) {
					keyMatcher.appendReplacement(sb, "");
				}
				keyMatcher.appendTail(sb);
				keyMatcher = LIST_PATTERN.matcher(sb.toString());
				StringBuffer sb1 = new StringBuffer();
				while (keyMatcher.find()) {
					keyMatcher.appendReplacement(sb1, "");
				}
				keyMatcher.appendTail(sb1);
				result = sb1.toString();
				boolean isCRRUsed = false;
				if (cardNode != null && !cardNode.getReadingReplacements().isEmpty()) {   // else the 'normal' sReadRpls
					if (cardNode.mRRPatterns == null)
						cardNode.mRRPatterns = initReadingReplacementPattern(context, cardNode.getReadingReplacements(), cardNode.mRRPatterns, cardNode.mRRTokens, true);
					isCRRUsed = true;
				}
				// Type 2 runs before type 1. Within each type the card patterns run first, so
				// settings patterns see text the card has already changed.
				for (int i = 2; i >= 1; i--) {
					if (isCRRUsed && cardNode.mRRPatterns[i] != null) {
						StringBuffer sb3 = new StringBuffer();
						Matcher mtcNode = cardNode.mRRPatterns[i].matcher(result);
						String subst;
						while (mtcNode.find()) {
							String key = null;
							try {
								key = mtcNode.group(1);
								subst = cardNode.mRRTokens.get(i).get(key);
								// appendReplacement treats $ and \ in subst as group syntax. A key
								// missing from the tokens gives null, which throws; the failure is
								// reported and the matched text stays in place.
								mtcNode.appendReplacement(sb3, subst);
							} catch (Exception e) {
								if (context != null && Settings.isExpertMode && cardNode.mReadingReplacements != null && !cardNode.mReadingReplacements.isEmpty()) {
									Alerts.shortToast(context, "Maybe something is wrong with the stack ReadingReplacements.\n\nOtherwise please contact developer.");
								}
								logProg("node replaceType: " + i);
								if (cardNode.mRRPatterns[i] != null) logProg("node pattern: " + cardNode.mRRPatterns[i].pattern());
								logProg("node RRText: " + cardNode.getReadingReplacements().replace("\n", "<ReT]"));
								if (cardNode.mRRTokens != null) if (cardNode.mRRTokens.get(i) != null) if (cardNode.mRRTokens.get(i).get(key) != null) logProg("node.mRRTokens.get(i).get(g1):" + cardNode.mRRTokens.get(i).get(key)); else logProg("node.mRRTokens.get(i).get(g1): null"); else logProg("node.mRRTokens.get(i): null"); else logProg("node.mRRTokens: null");
								logProg("node text: " + result);
								handleException(context, null, e);
							}
						}
						mtcNode.appendTail(sb3);
						result = sb3.toString();
					}
					if (sRRPatterns[i] != null) {
						try {
							StringBuffer sb2 = new StringBuffer();
							Matcher mtcSetting = sRRPatterns[i].matcher(result);
							while (mtcSetting.find()) {
								String key = mtcSetting.group(1);
								String replacement = sRRTokens.get(i).get(key);
								// A missing settings key is replaced by the literal text
								// "replacement undefined", which is then read aloud.
								if (replacement == null) replacement = "replacement undefined";
								// Type 1 is inserted as-is; type 2 is padded with spaces so it
								// cannot merge with neighbouring words.
								if (i == 1) {
									mtcSetting.appendReplacement(sb2, replacement);
								}
								else {
									// This placeholder is replaced by the gap text stored for this
									// line, padded with three spaces on each side.
									if (replacement.trim().equals("{Read [...] as default}")) {
										replacement = _ItemListPage.sGapTexts.get(line);
										if (replacement == null) replacement = "";
										replacement = "   " + replacement + "   ";
									}
									mtcSetting.appendReplacement(sb2, " " + replacement + " ");
								}
							}
							mtcSetting.appendTail(sb2);
							result = sb2.toString();
							} catch (Exception e) {
								logProg("Settings replaceType: " + i);
								logProg("Settings pattern: " + sRRPatterns[i].pattern());
								logProg("Setsetings text: " + result);
								handleException(context, null, e);
							}
					}
				}
				// type 0: the keys themselves are regular expressions
				if (isCRRUsed && cardNode.mRRPatterns[0] != null) {
					// Each key is applied as a regex with replaceAll, in map iteration order, so
					// an earlier key can change what later keys match.
					for (String key: cardNode.mRRTokens.get(0).keySet()) result = result.replaceAll(key, cardNode.mRRTokens.get(0).get(key));
				}
				for (String key: sRRTokens.get(0).keySet()) result = result.replaceAll(key, sRRTokens.get(0).get(key));
				sb = new StringBuffer();
				keyMatcher = sReadNoDisplayPattern.matcher(result);
				while (keyMatcher.find()) {
					// Only group 2 of a no-display match is kept for reading.
					keyMatcher.appendReplacement(sb, keyMatcher.group(2));
				}
				keyMatcher.appendTail(sb);
				result = sb.toString();
				sb = new StringBuffer();
				keyMatcher = Constants.HELP_PATTERN.matcher(result);
				while (keyMatcher.find()) {
					keyMatcher.appendReplacement(sb, keyMatcher.group(1));
				}
				keyMatcher.appendTail(sb);
				result = sb.toString();
				// "[NoRead]" anywhere silences the whole text.
				if (result.contains("[NoRead]")) result = "";
				// HTML tags and entities are resolved only after all replacements, so patterns see
				// the raw markup.
				result = Html.fromHtml(result).toString();
			} catch (Exception e) {
				// The toast is skipped when the settings equal this exact default list; any
				// difference in characters shows it.
				if (context != null && Settings.isExpertMode && !Settings.sReadingReplacements.equals("sth>>something\nsb>>somebody\nqc>>quelque chose\nqn>>quelqu'un\netw>>etwas\njmd>>jemand\nalgn>>alguien\n{m}>>masculine\n{f}>>feminine\n{n}>>neutral\n\\{(\\+ |kein |no )?[pP]l\\.?\\}>>>> $1plural ")) {
					Alerts.longToast(context, "Maybe something is wrong with ReadingReplacements in the Preferences.\n\nError:\n" + e.getMessage());
				}
				handleException(e, "tmpl: " + tmpReadString, false);
				handleException(e, "Settings replacements: " + Settings.sReadingReplacements.replace("\n", "<ReT]"), false);
				handleException(e, "result: " + result, false);
				// On any failure the unmodified input text is returned.
				result = tmpReadString;
			}
		}

		return result;
	}
}
