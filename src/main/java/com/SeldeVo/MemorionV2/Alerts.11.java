package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Alerts implements
		DialogInterface.OnDismissListener,  View.OnClickListener,
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
		DialogInterface.OnCancelListener, AbsListView.OnScrollListener,
		View.OnLongClickListener {

	public static String sHelpCaption = "";
	public static String sConfigText = "";  // Config section of the last processed help text


	/**
	 * Generates an html manual from the help texts
	 * @param context - activity context needed for resources
	 * @param idArray - int-Array with all resource-ids in the order the should be displayed
	 * @param task - optional: use a asyncTaskDialog for displaying the progress of the generation
	 */
	static void generateHtmlFromHelp(Context context, int[] idArray, AsyncTaskEx<Context, Integer, String>  task) {
		StringBuilder tocBuilder = new StringBuilder();  // TOC builder
		StringBuilder strBuilder = new StringBuilder(); // To-string Builder
		String stringItem;
		
		int countId = 0;
		// -1 means the width of ic_tap has not been measured yet; genImageFile returns it and it
		// is passed through every call.
		int width = -1;
		
		try {
			final int count = idArray.length;
			
			// Images and Help.html go into this folder. If it cannot be made, the FileOutputStream
			// below throws and the IOException is handled.
			new File(Settings.mSdPath+"/Help/").mkdir();

			boolean listOpen = false;
			for (int resId : idArray) {
				stringItem = context.getString(resId);

				SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(context.getText(resId));

				Object[] spanArray = spannableBuilder.getSpans(0, spannableBuilder.length(), Object.class);
				for (int iSpan = spanArray.length - 1; iSpan >= 0; iSpan--) {
					Object mySpan = spanArray[iSpan];
					int mySpanStart = spannableBuilder.getSpanStart(mySpan);
					int mySpanEnd = spannableBuilder.getSpanEnd(mySpan);

					String prefix = "";
					String suffix = "";

					if (mySpan instanceof RelativeSizeSpan) {
						prefix = "{]small[}";
						suffix = "{]/small[}";
					} else if (mySpan instanceof BulletSpan) {
						prefix = "\u2022 ";
					} else if (mySpan instanceof StyleSpan) {
						int styleOrdinal = ((StyleSpan) mySpan).getStyle();
						if ((styleOrdinal & Typeface.BOLD) != 0) {
							prefix += "{]b[}";
							suffix = "{]/b[}" + suffix;
						}
						if ((styleOrdinal & Typeface.ITALIC) != 0) {
							prefix += "{]i[}";
							suffix = "{]/i[}" + suffix;
						}
					}

					// Mark the span with placeholder tags that become html tags after Html.toHtml
					spannableBuilder = spannableBuilder.replace(mySpanEnd, mySpanEnd, suffix)
							.replace(mySpanStart, mySpanStart, prefix);
					// Removing the span keeps Html.toHtml from emitting its own tags next to the
					// placeholders. The suffix went in at the span end before the prefix at the
					// start, so mySpanStart was still valid.
					spannableBuilder.removeSpan(mySpan);
				}
				// A help text is expected as "caption++link::config**body". Texts without "++", or
				// starting with it, produce no output but still count for progress. Once "++" is
				// found, "::" and "**" must follow, or substring throws, and only IOException is
				// caught here.
				if (stringItem.indexOf("++") > 0) {
					sHelpCaption = stringItem.substring(0, stringItem.indexOf("++"));
					sHelpCaption = sHelpCaption.replace("\u00f3", "&oacute;");
					sHelpLink = stringItem.substring(stringItem.indexOf("++") + 2, stringItem.indexOf("::"));
					sConfigText = stringItem.substring(stringItem.indexOf("::") + 2, stringItem.indexOf("**"));

					// The "**" position comes from the plain string. It matches the marked-up
					// builder only when no placeholder was inserted in front of it, i.e. no styled
					// span in the caption, link or config.
					spannableBuilder = new SpannableStringBuilder(spannableBuilder.subSequence(stringItem.indexOf("**") + 2, spannableBuilder.length()));
					int lastCheckPos;
					Alerts.replaceAll(spannableBuilder, "[sm]", "");

					String helpHtml = Html.toHtml(spannableBuilder);
					// Html.toHtml escapes '<' and '>', so the span markers are written as "{]" and
					// "[}" and only become tags after conversion.
					helpHtml = helpHtml.replace("{]", "<").replace("[}", ">");
					lastCheckPos = helpHtml.length();

					StringBuilder stringBuilderAdd = new StringBuilder(helpHtml);

					// Tokens "[[...]]" are handled from the end backwards. Every edit to
					// stringBuilderAdd then lies after the next token, so positions found in the
					// unchanged helpHtml still fit. The loop ends when no "]]" or "[[" remains
					// before lastCheckPos.
					while (lastCheckPos > 0) {
						String outString;
						String inString = helpHtml;

						int end = inString.lastIndexOf("]]", lastCheckPos);
						if (end < 0) break;
						int start = inString.lastIndexOf("[[", end);
						lastCheckPos = start;
						if (start >= 0) {
							inString = inString.substring(start + 2, end);

							if (inString.startsWith("R.") || inString.startsWith("r.") ||
									inString.startsWith("q.") || inString.startsWith("B.") || inString.startsWith("b.")
									|| inString.startsWith("D.") || inString.startsWith("d.")) {
								outString = ".png\">";
								if (inString.endsWith("_")) {
									outString = "em" + outString;
									inString += "em";
								}
								// The prefix letter picks the scale in genImageFile: r, b and d
								// give 7, q gives 5, upper case 10. d and D are also darkened.
								String theExt = inString.substring(0, 1);  // Prefix letter selects size and shading
								inString = inString.substring(2);  // Remove prefix
								// "]]" is replaced before "[[X." so start is not shifted. Example:
								// "[[R.ic_x_]]" becomes "<img src=\"ic_x_em.png\">", and
								// ic_x_em.png is generated from drawable ic_x_em.
								stringBuilderAdd = stringBuilderAdd.replace(end, end + 2, outString);
								stringBuilderAdd = stringBuilderAdd.replace(start, start + 4, "<img src=\"");
								width = genImageFile(context, null, Settings.mSdPath + "/Help/" + inString + ".png", inString, theExt, width);
							} else if (inString.startsWith("I.")) {
								outString = "..";
								stringBuilderAdd = stringBuilderAdd.replace(end, end + 2, outString);
							} else if (inString.startsWith("L.") || inString.startsWith("K.") || inString.startsWith("k.")
									|| inString.startsWith("l.") || inString.startsWith("http://") || inString.startsWith("https://")) {
								int outStart;
								outStart = Math.max(helpHtml.lastIndexOf(" ", start) + 1, 0);
								outStart = Math.max(helpHtml.lastIndexOf("]", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf(":", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf("\n", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf("(", start) + 1, outStart);
								outStart = Math.max(helpHtml.lastIndexOf(">", start) + 1, outStart);
								if ((inString.startsWith("K") || inString.startsWith("k")) && outStart > 0) {
									// Take one more word into the link text
									int searchPos = outStart - 1;
									outStart = Math.max(helpHtml.lastIndexOf(" ", searchPos) + 1, 0);
									outStart = Math.max(helpHtml.lastIndexOf("]", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(":", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("\n", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("(", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(">", searchPos) + 1, outStart);
								}
								if (inString.startsWith("k") && outStart > 0) {
									// Take yet another word into the link text
									int searchPos = outStart - 1;
									outStart = Math.max(helpHtml.lastIndexOf(" ", searchPos) + 1, 0);
									outStart = Math.max(helpHtml.lastIndexOf("]", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(":", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("\n", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf("(", searchPos) + 1, outStart);
									outStart = Math.max(helpHtml.lastIndexOf(">", searchPos) + 1, outStart);
								}
								// The link text is the word right before "[[", delimited by space,
								// "]", ":", newline, "(" or ">". Example: "open
								// Settings[[L.settings]]" becomes "open <a
								// href=\"#settings\">Settings</a>".
								outString = helpHtml.substring(outStart, start);
								// If the word begins right after a "]", or at position 0 with no
								// "]" before it, the text "Link" is used instead.
								if (outStart == helpHtml.lastIndexOf("]", start) + 1) {
									outString = "Link";
								}
								outString = "\">" + outString + "</a>";

								String imgName = "ic_external_link";
								if (inString.startsWith("http://") || inString.startsWith("https://")) {
									// Created once; genImageFile leaves an existing file alone.
									width = genImageFile(context, null, Settings.mSdPath + "/Help/" + imgName + ".png", imgName, "", width);
									outString = outString + "<img src=\"" + imgName + ".png" + "\">";
								}

								stringBuilderAdd = stringBuilderAdd.replace(end, end + 2, outString);
								// For URLs only "[[" is removed. For letter prefixes the four
								// characters "[[L." go too, along with the word that became the
								// link text.
								if (inString.startsWith("http://") || inString.startsWith("https://")) {
									stringBuilderAdd = stringBuilderAdd.replace(outStart, start + 2, "<a href=\"#");
								} else {
									stringBuilderAdd = stringBuilderAdd.replace(outStart, start + 4, "<a href=\"#");
								}
							}  // L.
						}  // Start was found
					}  // While


					replaceWithImage(stringBuilderAdd, "[AM]", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(stringBuilderAdd, "(AM)", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(stringBuilderAdd, "{AM}", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(stringBuilderAdd, "[EM]", "<img src=\"ic_expert_small.png\">");
					replaceWithImage(stringBuilderAdd, "(EM)", "<img src=\"ic_expert_small.png\">");
					replaceWithImage(stringBuilderAdd, "{EM}", "<img src=\"ic_expert_small.png\">");

                    StringBuilder linkBuilder = new StringBuilder(sHelpCaption);
                    // Small icons for the index entry, larger ones for the heading
					StringBuilder captionBuilder = new StringBuilder(sHelpCaption);
					replaceWithImage(linkBuilder, "[BM]", "<img src=\"ic_beginner_small.png\">");
					replaceWithImage(linkBuilder, "[AM]", "<img src=\"ic_advanced_small.png\">");
					replaceWithImage(linkBuilder, "[EM]", "<img src=\"ic_expert_small.png\">");
					replaceWithImage(captionBuilder, "[BM]", "<img src=\"ic_action_beginner.png\">");
					replaceWithImage(captionBuilder, "[AM]", "<img src=\"ic_action_advanced.png\">");
					replaceWithImage(captionBuilder, "[EM]", "<img src=\"ic_action_expert.png\">");

					String helpName = context.getResources().getResourceEntryName(resId);
					// Without H1/h1 in the config, the caption becomes an h2 and gets an index
					// entry only with "h2". With H1 it becomes an h1 and always gets an entry.
					// "H1p" closes the open sub-list before the entry and opens one after it, so
					// following h2 entries nest beneath.
					if (sConfigText.indexOf("H1") < 0 && sConfigText.indexOf("h1") < 0) {
						strBuilder.append("<h2 style=\"background-color: #eee; padding: 10px 3px\"> <a name=\"");
						strBuilder.append(helpName);
						strBuilder.append("\">");
						strBuilder.append(captionBuilder);
						strBuilder.append("</a></h2>\n");
						if (sConfigText.indexOf("h2") >= 0) {
							tocBuilder.append("<li> <a href=\"#");
							tocBuilder.append(helpName);
							tocBuilder.append("\">");
							tocBuilder.append(linkBuilder);
							tocBuilder.append("</a></li>\n");
						}
					} else {
						strBuilder.append("<br><h1 style=\"background-color: #bbb; padding: 20px 5px\"> <a name=\"");
						strBuilder.append(helpName);
						strBuilder.append("\">");
						strBuilder.append(captionBuilder);
						strBuilder.append("</a></h1>\n");

						if (sConfigText.indexOf("H1p") >= 0) {
							if (listOpen) {
								tocBuilder.append("</ul>");
								listOpen = false;
							}
						}
						tocBuilder.append("<li> <a href=\"#");
						tocBuilder.append(helpName);
						tocBuilder.append("\">");
						tocBuilder.append(linkBuilder);
						tocBuilder.append("</a></li>\n");
						if (sConfigText.indexOf("H1p") >= 0) {
							if (!listOpen) {
								tocBuilder.append("<ul>");
								listOpen = true;
							}
						}
					}  // NOT (sConfigText.indexOf("H1")
					// A body of 30 characters or fewer is treated as empty: heading only, no "Back
					// to index" link.
					if (stringBuilderAdd.length() > 30) {
						strBuilder.append(stringBuilderAdd);
						strBuilder.append("<br><br><a href=\"#content\">Back to index</a>\n");

						strBuilder.append("\n");
					} else {
						strBuilder.append("\n");
					}
				}

				countId++;
				// Progress is published for the 1st, 6th, 11th... id. Example: 20 ids, the 6th
				// gives 99*6/20 = 29.
				if ((countId-1) % 5 == 0 && task != null) {
					task.doPublishProgress(99* countId /count);
				}
			}  // for resId in idArray

			tocBuilder.insert(0, "<h1> <a name=\"content\">Memori&oacute;n Manual</a></h1>\n<ul>");
			// The second "</ul>" closes a sub-list an "H1p" entry may have left open.
			tocBuilder.append("</ul></ul>");

			strBuilder.insert(0, tocBuilder);
			// Inserted at 0 after the index, so the file reads style, index, then the texts.
			strBuilder.insert(0, "<style type=\"text/css\">\n" +
					"h1 {font-size:30px;\t}\n" + "h2 {font-size:22px;\t}\n" + "p {font-size:15px;\t}\n" +
					"li {font-size:13px;\t}\n" +
					"</style>\n");

			String theAnswer = strBuilder.toString();
			OutputStream fileBitmap = new FileOutputStream(Settings.mSdPath+ "/Help/Help.html");
			fileBitmap.write(theAnswer.getBytes());
			fileBitmap.flush();
			fileBitmap.close();
		} catch (IOException e) {
			Tools.handleException(e);
		}
	}  //generateHtmlFromHelp


	/**
	 * Writes drawable resName as PNG to absPathName unless that file already exists. Existing
	 * files are never regenerated, so scaling changes only show after they are deleted.
	 * fileBitmapHelp is replaced by a new stream. The returned width is measured from ic_tap at
	 * most once per -1 passed in.
	 */
	static int genImageFile(Context context, OutputStream fileBitmapHelp, String absPathName, String resName, String theExt, int width) throws IOException {
		// create file
		File testFile = new File(absPathName);

		int myResId;
		Bitmap bitmap;

		if (!testFile.exists()) {
			myResId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
			// getIdentifier returns 0 for an unknown name, so the help icon is used instead.
			if (myResId == 0) {
				myResId = R.drawable.ic_action_help_accent;
			}
			bitmap = BitmapFactory.decodeResource(context.getResources(), myResId);

			int scale = 10;
			if (theExt.equals("d") || theExt.equals("r")||theExt.equals("b")) scale = 7;
			if (theExt.equals("q")) scale = 5;

			// Integer arithmetic. Example: a 400px bitmap at scale 10 becomes 400*3*10/50 = 240px;
			// a 48px action icon becomes 48*2*10/30 = 32px.
			if (bitmap.getWidth() > 300) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 * scale / 50,
						bitmap.getHeight() * 3 * scale / 50, true);
			} else if (resName.startsWith("ic_action") || resName.startsWith("ic_beginner")
					|| resName.startsWith("ic_advanced") || resName.startsWith("ic_expert")
					|| resName.startsWith("ic_tab") || resName.startsWith("icon_")) {
				// dark and small!
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 * scale / 30,
						bitmap.getHeight() * 2 *scale / 30, true);
				bitmap = Tools.darkenBitmap(bitmap);
			} else if (resName.startsWith("ic_tap") || resName.startsWith("ic_stroke") || resName.startsWith("ic_award")
					|| resName.startsWith("flag") || resName.startsWith("ic_external_link")) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 * scale / 30,
						bitmap.getHeight() * 2 * scale / 30, true);
			} else if (resName.startsWith("ic_button") || resName.startsWith("ic_simple") || resName.startsWith("ic_thumbs")
					|| resName.startsWith("ic_stack") || resName.startsWith("ic_commit") || resName.endsWith("_large")) {
				if (width == -1) {
					width = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tap).getWidth();
				}
				if (resName.endsWith("_large")) {
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 * scale / 30,
							bitmap.getHeight() * 2 * scale / 30, true);
				} else {
					// Medium icons are made square with edge scale*width/10, whatever the source's
					// aspect ratio. Example: width 96 at scale 7 gives 67.
					bitmap = Bitmap.createScaledBitmap(bitmap, scale * width / 10, scale * width / 10, true);  // Size "medium"
				}
			}
			if (theExt.equals("d") || theExt.equals("D")) {
				bitmap = Tools.darkenStrongBitmap(bitmap);
			}

			fileBitmapHelp = new FileOutputStream(absPathName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileBitmapHelp);
			fileBitmapHelp.close();
		}  // Not exists testFile
		return width;
	}  // genImageFile



	/**
	 * Scans backward in a snapshot, so positions before each replacement stay valid and an "after"
	 * text containing "before" is never matched again.
	 */
	private static void replaceWithImage(StringBuilder stringBuilder, String before, String after) {
		int start; // LastCheckPos
		start = stringBuilder.length();
		String helpString = stringBuilder.toString();

		while (true) {
			String theString = helpString;
			start = theString.lastIndexOf(before, start - 1);
			if (start < 0) break;
			stringBuilder = stringBuilder.replace(start, start + before.length(), after);
		}
	}

	/**
	 * Same backward scan as replaceWithImage; replace keeps the builder's other spans.
	 */
	private static void replaceAll(SpannableStringBuilder spannableBuilder, String before, String after) {
		String theString;
		int lastCheckPos;
		int start;
		lastCheckPos = spannableBuilder.length();
		theString = spannableBuilder.toString();
		while (true) {
			start = theString.lastIndexOf(before, lastCheckPos - 1);
			if (start < 0) break;
			lastCheckPos = start;
			spannableBuilder = spannableBuilder.replace(start, start + before.length(), after);
		}
	}  // replaceAll

	/*
	 * Removes the bullet spans lying within the given range. Returns their start and end positions relative to the range start
	 */
	static ArrayList<Integer> removeBullets(SpannableStringBuilder sb, int orignal_start, int orignal_end)
	{
		ArrayList<Integer> results = new ArrayList<Integer>();
		//locate all bullet spans in the given range
		BulletSpan[] bullets = sb.getSpans(orignal_start, orignal_end, BulletSpan.class);
		//if results are returned, make note of their locations and then remove them
		if (bullets != null)
		{
			for (int i = 0; i < bullets.length; i++)
			{
				//only remove bullets within the given start/end range
				if(sb.getSpanStart(bullets[i]) >= orignal_start && sb.getSpanEnd(bullets[i]) <= orignal_end){
					// Bullets only overlapping the range, which getSpans also returns, stay in
					// place. Results come in start/end pairs.
					results.add(sb.getSpanStart(bullets[i]) - orignal_start);
					results.add(sb.getSpanEnd(bullets[i]) - orignal_start);
					sb.removeSpan(bullets[i]);
				}
			}
		}
		return results;
	}

	/**
	 * Returns null, after a dialog, when "<fileName>.png" cannot be opened from the assets.
	 */
	private static Drawable getAssetDrawable (Context context, String fileName) {
		Drawable drawable;
		try {
			TypedValue value = new TypedValue ();
			InputStream inputStream = context.getResources ().getAssets ().open (fileName+".png");
			drawable = Drawable.createFromResourceStream (context.getResources (), value, inputStream, null);
		} catch (IOException ex) {
			oneButton(context, "Unknown Asset:" + fileName+".png");
			Tools.handleException(ex);
			return null;
		}
		return drawable;
	}

	/**
	 * @param fileName Asset name without the .png extension
	 */
	public static Bitmap getAssetBitmap(Context context, String fileName){
		// Returns null, after a dialog, when the asset cannot be opened.
		Bitmap returnBitmap;
		try {
			returnBitmap = BitmapFactory.decodeStream(context.getAssets().open(fileName+".png"));
		} catch (IOException ex) {
			Tools.handleException(ex);
			oneButton(context, "Unknown Asset:" + fileName+".png");
			return null;
		}
		return returnBitmap;
	}
	
	/**
	 * Titles keep their mode brackets and get no icons.
	 */
	public static String [] extractHelpTitles(Context context, int [] sourceIdArray) {
		return extractHelpTitles(context, sourceIdArray, false, false);
	}

	public static String sHelpLink;
	public static int sHelpUpdates = 0;
	private static HashMap<String, String> mHashTranslations = null;
	public static String TRANSLATION_START_MARKER = "-[(";
	public static String TRANSLATION_END_MARKER = ")]-";

	/**
	 * Matches "[BM] ", "[AM] " and "[EM] " including the trailing space.
	 */
	private static Pattern PATTERN_MODE_BRACKETS = Pattern.compile("\\[[BAE]M\\] ");
	/**
	 * Extracts the titles of the help texts
	 * @param onlyText - remove the mode brackets like [BM] from the titles
	 * @param withIcons - prefix the titles with the icons of their config section
	 * @return the completed titles
	 *
	 */
	public static String [] extractHelpTitles(Context context, int [] sourceIdArray, boolean onlyText, boolean withIcons) {
		Matcher patternModeMatcher;
		String[] retValList = new String[sourceIdArray.length];
		String helpString;
		sHelpUpdates = 0;
		int helpLine=0;

		// context must be a ContextWrapper, or the cast throws.
		String replaceLang = Tools.getLangShortForTranslation((ContextWrapper)context);

		readInTranslations(context, replaceLang, 5);
		for (helpLine = 0; helpLine<sourceIdArray.length; helpLine++) {
			helpString=context.getString(sourceIdArray[helpLine]);

			String configText = "";

			int captionIndex = helpString.indexOf("++");
			int configIndex = helpString.indexOf("::");
			int helpIndex = helpString.indexOf("**");
			// With "++" present, "::" and "**" must be there too, or substring throws. configText
			// keeps the leading "::".
			if (captionIndex >= 0) {
				// Config-Section
				configText = helpString.substring(configIndex,helpIndex);
				boolean includeEn = configText.contains("-bl-");
				boolean suppressEn = configText.contains("-nbl-");

				// Get the target-language text (which represents the native text)
				String translatedText = "";
				// && binds tighter than ||. The native text is sought in mode 2 when the config
				// has "-bl-", or in mode 1 when native texts are active.
				boolean isNative = Settings.sHelpLanguageMode == 2 && includeEn || Settings.sHelpLanguageMode == 1 && Settings.sAreNativeTextsActive;
				if (isNative) {
					long hashCode = getHelpHash(helpString);
					String keyId = String.valueOf(hashCode);
					// mHashTranslations must be non-null here. Keys are the decimal getHelpHash of
					// the whole help text; values are the base name of a string resource, suffixed
					// with "_" and the language.
					String translatedKey = mHashTranslations.get(keyId);
					if (translatedKey != null) {
						int translatedStringId = context.getResources().getIdentifier(
								translatedKey + "_" + replaceLang, "string", context.getPackageName());
						if (translatedStringId != 0) {
							String translatedString = context.getString(translatedStringId);
							int captionEndIndex = translatedString.indexOf("++");
							if (captionEndIndex >= 0) {
								translatedText = translatedString.substring(0, captionEndIndex);
							}
						}
					}
				}
				String helpOriginalString = helpString.substring(0, captionIndex);
				// Measured before the subpriority " {..." is split off, so the h4 padding counts
				// it.
				int captionLen = helpOriginalString.length();
				String helpOriginalSubpriority;
				int subpriorityPos;
				subpriorityPos = helpOriginalString.indexOf(" {");
				if (subpriorityPos > 0) {
					helpOriginalSubpriority = helpOriginalString.substring(subpriorityPos);
					helpOriginalString = helpOriginalString.substring(0, subpriorityPos);
				} else {
					helpOriginalSubpriority = "";
				}
				// Only the original subpriority is kept; the translation's own one is dropped.
				subpriorityPos = translatedText.indexOf(" {");
				if (subpriorityPos > 0) {
					translatedText = translatedText.substring(0, subpriorityPos);
				}
				// An identical translation counts as none.
				if (translatedText.equals(helpOriginalString)) translatedText = "";  // Skip if identical strings

				if (!translatedText.isEmpty()) {
					// In mode 2, or with "-nbl-", the translation replaces the caption. The
					// original, without mode brackets, is appended between the translation markers
					// only when the config has "-bl-" and not "-nbl-".
					if (Settings.sHelpLanguageMode == 2 || suppressEn) {
						if (includeEn && !suppressEn) {
							patternModeMatcher = PATTERN_MODE_BRACKETS.matcher(helpOriginalString);
							String textEn = patternModeMatcher.replaceAll("");
							helpOriginalString = translatedText + helpOriginalSubpriority + TRANSLATION_START_MARKER + textEn + TRANSLATION_END_MARKER;
						} else {
							helpOriginalString = translatedText + helpOriginalSubpriority;
						}
					} else {
						if (Settings.sAreNativeTextsActive) {
							// Translated text with the original text in brackets
							patternModeMatcher = PATTERN_MODE_BRACKETS.matcher(helpOriginalString);
							String textEn = patternModeMatcher.replaceAll("");
							helpOriginalString = translatedText + helpOriginalSubpriority + TRANSLATION_START_MARKER + textEn+TRANSLATION_END_MARKER;
						} else {
							helpOriginalString += helpOriginalSubpriority;
						}
					}
				}
				if (onlyText) {
					patternModeMatcher = PATTERN_MODE_BRACKETS.matcher(helpOriginalString);
					helpOriginalString = patternModeMatcher.replaceAll("");
				}
				retValList[helpLine] = helpOriginalString;
				int pos;
				// Prefix the icons of the config section
				if (withIcons && (pos=configText.indexOf("[[")) >= 0) {
					// Everything from the first "[[" in the config is put in front, with D icons
					// turned into R icons. Example: config "::h2 [[D.ic_x]]" gives "[[R.ic_x]]
					// Title".
					retValList[helpLine] = (configText.substring(pos)).replace("[[D", "[[R") + " " + retValList[helpLine];
				}
				if (configText.contains("h4")) {
					String dashes = "------------------------------";
					// The dash count is (34 - captionLen)/2, none from 34 on. Example: a
					// 14-character caption gets 10 dashes on each side. With translation markers,
					// the trailing dashes go before the original text.
					String myPaddedCaption = dashes.substring(0,Math.max(0,dashes.length() + 4 - captionLen)/2);
					retValList[helpLine] = myPaddedCaption + "&nbsp;&nbsp;" + retValList[helpLine];
					if (retValList[helpLine].contains(TRANSLATION_START_MARKER)) {
						retValList[helpLine] = retValList[helpLine].replace(TRANSLATION_START_MARKER, "&nbsp;&nbsp;" + myPaddedCaption + TRANSLATION_START_MARKER);
					} else {
						retValList[helpLine] = retValList[helpLine] + "&nbsp;&nbsp;" + myPaddedCaption;
					}
				} else if (helpString.substring(configIndex,helpIndex).contains("h5")) {
					retValList[helpLine] = "<small>-&nbsp;" + retValList[helpLine] + "</small>";
				}
			} else {
				// Texts without "++" get "Text 1", "Text 2"... by position.
				retValList[helpLine] = "Text " + (helpLine + 1);
			}
		}  // for helpLine all

		int priority = 0;

		boolean isPriorityList = false;
		// Skipped only for onlyText without icons. If any title starts with "[", entries starting
		// with "[" or "--" stay as they are, h5 entries get "[  ] " and all others "[* ] ".
		if (onlyText && withIcons || !onlyText) {
			for (priority = 0; priority < sourceIdArray.length; priority++) {
				// The assignment leaves isPriorityList true only if the loop stopped on a "["
				// title.
				if (isPriorityList = retValList[priority].startsWith("["))
					break;
			}
			if (isPriorityList) {
				for (priority = 0; priority < sourceIdArray.length; priority++) {
					if (retValList[priority].startsWith("[") || retValList[priority].startsWith("--")) {
						continue;
					} else if (retValList[priority].startsWith("<small>-&nbsp;")) {
						retValList[priority] = "[  ] " + retValList[priority];
					} else {
						retValList[priority] = "[* ] " + retValList[priority];
					}
				}
			}
		}

		return retValList;
	} // extractHelpTitles
} // class Alerts
