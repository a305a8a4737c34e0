package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Much state lives in static fields, so a call and the click handlers it creates share the last
 * caption, config and link data.
 */
public class Alerts implements DialogInterface.OnDismissListener,
        View.OnClickListener,
        View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnCancelListener,
        AbsListView.OnScrollListener,
        View.OnLongClickListener {

private static int mComCode;
public static List<ResolveInfo> sActivities;
public static String sHelpLink;
public static int sIntResult;
/**
 * A shared instance, needed to create the inner MyClickableSpan objects.
 */
public static Alerts mAlerts = new Alerts();
private static AlertDialog mAlert = null;
public static boolean sShowMore = false;
public static int[] sLinkStart = null;
public static int[] sLinkEnd = null;
public static int sLinkResult = -4;
public static String sHelpCaption = "";
public static String sConfigText = "";
public static int sIconId = 0;
public static long mLastHelpLinkTime = 0L;
static boolean mShowBlackOnWhite = false;
/**
 * Processed help bitmaps, keyed by the prefixed drawable name including any mode suffix.
 */
private static HashMap<String, Bitmap> helpTextBmps = new HashMap<>(200);
public static String sSimplifiedHelpText = "";
public static boolean sSuppressBugReporting = false;
public static boolean sSuppressTranslation = false;
static final int MT_COLOR = Color.rgb(130, 250, 130);
private static HashMap<String, String> mHashGlossaryLinks = null;
private static HashMap<String, String> mHashTranslations = null;
/**
 * These markers enclose the English caption inside a translated caption.
 */
public static String TRANSLATION_START_MARKER = "-[(";
public static String TRANSLATION_END_MARKER = ")]-";
/**
 * Matches a mode tag together with its trailing space.
 */
private static Pattern PATTERN_MODE_BRACKETS = Pattern.compile("\\[[BAE]M\\] ");

/**
 * Turns a help text ("caption++link::config**body") into the displayed body with glossary links,
 * user-mode colours and icons, [[...]] links and images, and the bug-report / translation footer.
 * With forTxtTest set, null is returned unless a problem was found in the text.
 */
public static SpannableStringBuilder prepareHelpTextwithLink(final Context ctx,
		SpannableStringBuilder outBuilder, final CharSequence origSequence, boolean isLinking,
		boolean forTxtTest, boolean showBlackOnWhite) {
	int COMMENT_C = Color.rgb(220, 220, 220);
	int BODY_C = ctx.getResources().getColor(R.color.dlg_text);
	int TOOLTIP_C = Color.rgb(222, 222, 255);
	int POWER_PART_C = Color.rgb(50, 25, 0);
	int BODY_BACK_C = Color.rgb(50, 50, 50);
	int POWER_PART_BACK = Color.rgb(0, 0, 180);

	// Without a "caption++link::config**" header this aliases outBuilder, so the caller's builder
	// receives every insert, delete and span below. fullText is the unmodified copy that the click
	// handlers fall back on.
	SpannableStringBuilder boldTxt2help = outBuilder;
	final SpannableStringBuilder fullText = new SpannableStringBuilder(outBuilder);
	String textInput = outBuilder.toString();
	mShowBlackOnWhite = showBlackOnWhite;
	long   shortTextHash = 0;
	String shortTextXlated = "";
	// ctx must be a ContextWrapper, which any Activity is.
	final String translLang = Tools.getLangShortForTranslation((ContextWrapper)ctx);
	// Runs before any lookup in mHashTranslations below. The map keys are help hashes written as
	// decimal strings.
	readInTranslations(ctx, translLang, 5);
	if (Settings.sHelpLanguageMode > 0) {
		// The hash comes from the English original when one is passed, so a translated text and
		// its source share a key.
		shortTextHash = getHelpHash((origSequence != null) ? origSequence.toString() : textInput);
		String sKey = mHashTranslations.get(String.valueOf(shortTextHash));
		if (sKey != null) shortTextXlated = sKey;
	}
	
	// A header needs a non-empty caption (index > 0), and "::" and "**" must follow "++".
	// Otherwise a subSequence bound becomes -1 and the call throws.
	if (textInput.indexOf("++") > 0) {
		sHelpCaption = outBuilder.subSequence(0, textInput.indexOf("++")).toString();
		sHelpLink = outBuilder.subSequence(textInput.indexOf("++") + 2, textInput.indexOf("::")).toString();
		sConfigText = outBuilder.subSequence(textInput.indexOf("::") + 2, textInput.indexOf("**")).toString();
		outBuilder.subSequence(0, textInput.indexOf("**") + 2);
		boldTxt2help = new SpannableStringBuilder(
				outBuilder.subSequence(textInput.indexOf("**") + 2, outBuilder.length()));
	} else {
		sHelpCaption = "";
		sHelpLink = "";
		sConfigText = "";
	}
	// This is the same object as boldTxt2help until the bilingual header replaces it, so edits
	// made through either name show in both up to that point.
	SpannableStringBuilder helpBody = boldTxt2help;
	
	// With "-nbl-" in the config the caption is left without the English part.
	boolean noBorders = sConfigText.contains("-nbl-");
	
	// Appends the English caption between the translation markers. The " {...}" mode tag stays at
	// the end, e.g. "Lernen {new}" with English "Learning {new}" becomes "Lernen-[(Learning)]-
	// {new}".
	if (origSequence != null && Settings.sHelpLanguageMode > 0 && !noBorders) {
		String sHelpTitle, shTitEn = "";
		String sHelpTextEn = origSequence.toString();
		int endOfCapEn = sHelpTextEn.indexOf("++");
		if (endOfCapEn >= 0) shTitEn = sHelpTextEn.substring(0, endOfCapEn);
		
		sHelpTitle = sHelpCaption;
		// cut away help-mode extensions
		int sHelpIdx = sHelpTitle.indexOf(" {");
		String modeTag = ""; 
		if (sHelpIdx > 0) {
			modeTag = sHelpTitle.substring(sHelpIdx);
			sHelpTitle = sHelpTitle.substring(0, sHelpIdx);
		}
		
		sHelpIdx = shTitEn.indexOf(" {");
		if (sHelpIdx > 0) shTitEn = shTitEn.substring(0, sHelpIdx);
		if (!shTitEn.equals(sHelpTitle) && !sHelpTitle.contains(shTitEn)) {
			// cut away directional help-mode attributes
			String shTtEn_blank = PATTERN_MODE_BRACKETS.matcher(shTitEn).replaceAll("");
			sHelpTitle += TRANSLATION_START_MARKER + shTtEn_blank + TRANSLATION_END_MARKER + modeTag;
		} else {
			sHelpTitle += modeTag;
		}
		sHelpCaption = sHelpTitle;
	}
	
	StyleSpan[] styleSpans = boldTxt2help.getSpans(0, boldTxt2help.length(), StyleSpan.class);
	TypefaceSpan[] typefaceSpans = boldTxt2help.getSpans(0, boldTxt2help.length(), TypefaceSpan.class);
	MetricAffectingSpan[] types2 = new MetricAffectingSpan[styleSpans.length + typefaceSpans.length];
	for (int idx = 0; idx < styleSpans.length; idx++) {
		types2[idx] = styleSpans[idx];
	}
	for (int idx = 0; idx < typefaceSpans.length; idx++) {
		types2[idx + styleSpans.length] = typefaceSpans[idx];
	}
	String unModHelpText = boldTxt2help.toString();
	HashMap<String, Integer> bkmHashMap = new HashMap<>();
	for (int idx=types2.length-1; idx>=0; idx--) {
		
		if (types2[idx] instanceof StyleSpan && ((StyleSpan) types2[idx]).getStyle() == Typeface.ITALIC 
				|| types2[idx] instanceof TypefaceSpan) {
			
			int sS = boldTxt2help.getSpanStart(types2[idx]);
			int sE = boldTxt2help.getSpanEnd(types2[idx]);
			String gloss = unModHelpText.substring(sS, sE).toLowerCase(Locale.ENGLISH);
			String link = mHashGlossaryLinks.get(gloss);
			// glossary term plural
			if (link == null) link = mHashGlossaryLinks.get(gloss.substring(0, gloss.length() - 1));
			int glEPrevIdx;
			// A link that already occurs in the text is not added again. When a translation key is
			// known, a link naming that key is skipped.
			if (link != null && !unModHelpText.contains(link) && 
					(!link.contains("."+shortTextXlated+"]") || shortTextXlated.isEmpty())) {
				// Keeps the smallest end per link, so a term used several times gets its link only
				// after its first occurrence.
				if (bkmHashMap.get(link) == null || (glEPrevIdx = bkmHashMap.get(link)) > sE) bkmHashMap.put(link, sE);
			}
		}
	}
	
	// glossary links sorted by descending position, so inserting does not shift the later ones
	ArrayList<Integer> bkmIdx = new ArrayList<>();
	ArrayList<String>  glossary = new ArrayList<>();
	int bkmNum;
	Iterator<String> ite = bkmHashMap.keySet().iterator();
	while (ite.hasNext()) {
		String keys = ite.next();
		int glEnd = bkmHashMap.get(keys);
		bkmNum = -1;
		// bkmIdx stays in descending order. bkmNum is the last entry larger than glEnd, and the
		// new one goes right after it, e.g. [40, 12] with glEnd 20 gives [40, 20, 12].
		for (int ix=0; ix<bkmIdx.size(); ix++) {
			if (glEnd < bkmIdx.get(ix)) {
				bkmNum = ix;
				continue;
			}
			break;
		}
		if (bkmNum+1 == bkmIdx.size()) {
			bkmIdx.add(glEnd);
			glossary.add(keys);
		} else {
			bkmIdx.add(bkmNum+1, glEnd);
			glossary.add(bkmNum+1, keys);
		}
	}
	for (int ix=0; ix<bkmIdx.size(); ix++) {
		boldTxt2help.insert(bkmIdx.get(ix), glossary.get(ix));
	}
	// This must come after glossary detection, which looks for TypefaceSpans; afterwards they show
	// as italics only.
	for (TypefaceSpan typefaceSpan : boldTxt2help.getSpans(0, boldTxt2help.length(), TypefaceSpan.class)) {
		int sStart = boldTxt2help.getSpanStart(typefaceSpan);
		int sEnd = boldTxt2help.getSpanEnd(typefaceSpan);
		boldTxt2help.setSpan(new StyleSpan(Typeface.ITALIC), sStart, sEnd, 33);
		boldTxt2help.removeSpan(typefaceSpan);
	}
	// A snapshot taken after the glossary inserts. Span positions read from boldTxt2help below
	// index into it.
	String boldHelpText = boldTxt2help.toString();
	
	// set on too short texts and on missing resources; reported when forTxtTest is set
	boolean hasProblem = boldTxt2help.length() < 10 && !sConfigText.equals("H1p");
	
	sSuppressTranslation = sSuppressTranslation || sConfigText.contains("NT");
	
	// fontColor must be taken before COMMENT_C is overwritten on the next line. On black-on-white,
	// the light colours are replaced by dark ones.
	int fontColor = (mShowBlackOnWhite || Tools.sIsBlackOnWhite) ? POWER_PART_C : COMMENT_C;
	if (mShowBlackOnWhite || Tools.sIsBlackOnWhite) COMMENT_C = BODY_BACK_C;
	if (mShowBlackOnWhite || Tools.sIsBlackOnWhite) BODY_C = BODY_BACK_C;
	int fontPwrColor = (mShowBlackOnWhite || Tools.sIsBlackOnWhite) ? POWER_PART_BACK : TOOLTIP_C;
	
	int lastBegIdx = boldHelpText.length();

	// Parallel arrays indexed by mode: 0 beginner, 1 advanced, 2 expert. Only expert sections need
	// user mode 1 or higher to show expanded.
	String[] modeTags = "[BM],[AM],[EM]".split(",");
	String[] modeBraces = "{BM},{AM},{EM}".split(",");
	String[] modeParens = "(BM),(AM),(EM)".split(",");
	int[] modeColors = {BODY_C, BODY_C, fontPwrColor};
	int[] modeIcons = {R.drawable.ic_beginner_small, R.drawable.ic_advanced_small, R.drawable.ic_expert_small};
	int[] modeAddIcons = {R.drawable.ic_circ_add, R.drawable.ic_circ_add, R.drawable.ic_circ_add_blue};
	int[] modeMinUserMode = {0, 0, 1};

	if (!forTxtTest) {
		// colour the small-print parts according to their user-mode tag
		RelativeSizeSpan[] sizeSpans = boldTxt2help.getSpans(0, boldTxt2help.length(), RelativeSizeSpan.class);
		for (int idx = sizeSpans.length - 1; idx >= 0; idx--) {
			// Only small or normal print (size change 1.0 or less) is coloured. Parts containing
			// "[sm]" get COMMENT_C instead of a mode colour.
			if (!(sizeSpans[idx].getSizeChange() > 1.0F)) {
				int sStart = boldTxt2help.getSpanStart(sizeSpans[idx]);
				int sEnd = boldTxt2help.getSpanEnd(sizeSpans[idx]);
				String part = boldHelpText.substring(sStart, sEnd);
				if (part.indexOf("[sm]") < 0) {
					boolean modeFound = false;
					for (int mode = 0; mode < modeTags.length; mode++) {
						if (part.indexOf(modeTags[mode]) < 0 && part.indexOf(modeBraces[mode]) < 0
								&& part.indexOf(modeParens[mode]) < 0) {
							continue;
						}
						boldTxt2help.setSpan(new ForegroundColorSpan(modeColors[mode]), sStart, sEnd, 33);
						int tagIdx = part.indexOf(modeTags[mode]);
						if (tagIdx < 0) {
							tagIdx = part.indexOf(modeParens[mode]);
						}
						if (part.indexOf(modeBraces[mode]) < 0) {
							ImageSpan iconSpan;
							if (!mShowBlackOnWhite && !Tools.sIsBlackOnWhite) {
								iconSpan = new ImageSpan(ctx, modeIcons[mode]);
							} else {
								Bitmap bitmap = Tools.darkenBitmap(BitmapFactory.decodeResource(ctx.getResources(),
										modeIcons[mode]));
								iconSpan = new ImageSpan(ctx, bitmap);
							}
							int iconStart = tagIdx + sStart;
							// All mode tags are 4 characters long, so the icon covers exactly
							// "[BM]", "[AM]", "[EM]" or the parenthesised form. Brace tags get no
							// icon here; they are hidden further down.
							boldTxt2help.setSpan(iconSpan, iconStart, iconStart + 4, 33);
						}
						modeFound = true;
						break;
					}
					if (!modeFound) {
						boldTxt2help.setSpan(new ForegroundColorSpan(fontColor), sStart, sEnd, 33);
					}
					continue;
				}
				boldTxt2help.setSpan(new ForegroundColorSpan(COMMENT_C), sStart, sEnd, 33);
			}
		}
	}

	// resolve [[...]] links and images, scanning backwards through the text
	String linkText = boldTxt2help.toString();
	boolean hasLinks = false;
	while (true) {
		// The scan walks from the end toward the start, and every edit below happens at or after
		// lastBegIdx. Positions before the cursor are therefore the same in linkText and
		// boldTxt2help. linkText is never refreshed, so it must only be indexed before the cursor.
		int closeIdx = linkText.lastIndexOf("]]", lastBegIdx);
		if (closeIdx < 0) {
			break;
		}
		// Without a matching "[[" lastBegIdx becomes -1, and the next lastIndexOf from -1 finds
		// nothing, so a stray "]]" ends the scan.
		lastBegIdx = linkText.lastIndexOf("[[", closeIdx);
		if (lastBegIdx >= 0) {
			final String name = linkText.substring(lastBegIdx + 2, closeIdx);
			// These prefixes name drawables, handled in the last branch. Names with none of the
			// prefixes below are treated as asset images.
			if (!name.startsWith("R.") && !name.startsWith("r.") && !name.startsWith("q.") && !name.startsWith("B.")
					&& !name.startsWith("b.") && !name.startsWith("D.") && !name.startsWith("d.")) {
				if (name.matches("(L\\.|K\\.|k\\.|l\\.|I\\.|a\\.|Y\\.|p\\.|P\\.|http:\\/\\/|https:\\/\\/|email:).*")) {
					int prevIdx = lastBegIdx - 1;
					int spaceStart = Math.max(linkText.lastIndexOf(" ", prevIdx) + 1, 0);
					int wordStart = Math.max(linkText.lastIndexOf("\n", lastBegIdx) + 1, spaceStart);
					// Web links keep their marker text, but an external-link icon is drawn over
					// the whole "[[...]]". The email, a., and Y. forms delete the marker instead.
					if (name.matches("https?:\\/\\/.*")) {
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								if (FileIo.hasNetworkConnection(ctx)) {
									try {
										Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(name));
										ctx.startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Alerts.oneButton(ctx,
												"No suitable app found.\n\nMay be Wikipedia is not installed?");
										Tools.handleException(e);
									} catch (Exception e) {
										Tools.handleException(e);
									}
								} else {
									Alerts.oneButton(ctx, R.string.sorry_network_connection_needed);
								}
							}
						}, wordStart, lastBegIdx, 33);
						Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_external_link);
						Bitmap linkBitmap = !mShowBlackOnWhite && !Tools.sIsBlackOnWhite
								? Tools.brightenBitmap(bitmap) : Tools.darkenBitmap(bitmap);
						ImageSpan span = new ImageSpan(ctx, linkBitmap);
						closeIdx += 2;
						boldTxt2help.setSpan(span, lastBegIdx, closeIdx, 33);
					} else if (name.startsWith("email:")) {
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Alerts.giveEmailFeedback(ctx, name.substring(6), "User Comment",
										Alerts.genFeedbackText(ctx, 0), null);
							}
						}, wordStart, lastBegIdx, 33);
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
					} else if (name.startsWith("a.")) {
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								String action = name.substring(2);
								try {
									Intent intent = new Intent();
									intent.setAction(action);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									ctx.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Alerts.oneButton(ctx, "No suitable app found:\n" + action);
									Tools.handleException(e);
								} catch (Exception e) {
									Tools.handleException(e);
								}
							}
						}, wordStart, lastBegIdx, 33);
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
					} else if (name.startsWith("Y")) {
						final String link = name.substring(2);
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Tools.videoHelper(ctx, new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (Alerts.sIntResult >= 0) {
											ResolveInfo info = Tools.sActivities.get(Alerts.sIntResult);
											Tools.sIntent.setClassName(info.activityInfo.packageName,
													info.activityInfo.name);
											ctx.startActivity(Tools.sIntent);
											Tools.sActivities = null;
										}
									}
								}, R.string.video_button, link);
							}
						}, wordStart, lastBegIdx, 33);
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
					} else if (name.startsWith("p.")) {
						final String link = name.substring(2);
						try {
							// In test mode a missing asset stays visible in red and marks a
							// problem instead of being made playable.
							if (forTxtTest && !Arrays.asList(ctx.getResources().getAssets().list("")).contains(link)) {
								ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
								closeIdx += 2;
								boldTxt2help.setSpan(span, lastBegIdx, closeIdx, 33);
								hasProblem = true;
							} else {
								ClickableSpan playSpan = new ClickableSpan() {
									@Override
									public void onClick(View view) {
										Tools.playAssetOrReplacement(ctx, null, link, 100, false);
									}
								};
								int textStart = lastBegIdx + 4;
								boldTxt2help.setSpan(playSpan, textStart, closeIdx, 33);
								boldTxt2help.delete(closeIdx, closeIdx + 2);
								// The later "]]" is deleted before the earlier "[[p.", so the
								// second range is still at its original position. The visible,
								// clickable text is the asset name.
								boldTxt2help.delete(lastBegIdx, textStart);
							}
						} catch (IOException e) {
							Tools.handleException(e);
						}
					} else if (name.startsWith("P.")) {
						final String link = name.substring(2);
						// Directly after "(" only the marker is clickable, not the preceding word.
						if (linkText.charAt(prevIdx) == '(') {
							wordStart = lastBegIdx;
						}
						int identifier = ctx.getResources().getIdentifier(link, "string", ctx.getPackageName());
						// In test mode a preference name must end in "_key" or "Prefs", and a
						// "_key" name must exist as a string resource.
						if ((identifier == 0 && !link.endsWith("Prefs")
								|| !link.endsWith("_key") && !link.endsWith("Prefs")) && forTxtTest) {
							hasProblem = true;
						}
						ClickableSpan prefSpan = new ClickableSpan() {
							@Override
							public void onClick(View view) {
								Tools.logLineNumber("Alerts");
								// ctx must be an Activity for this link to work. "...Prefs" names
								// open a sub-page; any other name is looked up as a string
								// resource, and its value is passed as the property to show.
								Intent intent = new Intent(((Activity) ctx).getBaseContext(), _PrefPage.class);
								intent.putExtra(link, true);
								switch (link) {
									case "learnModePrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.LEARN_MODE_IDX});
										break;
									case "importExportPrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.IMPORT_EXPORT_IDX});
										break;
									case "syncPrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.IMPORT_EXPORT_IDX});
										break;
									case "helpPrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.HELP_IDX});
										break;
									case "pupilModePrefs":
										intent.putExtra("gotoSubPages", new int[]{_PrefPage.PUPIL_MODE_IDX});
										break;
									default:
										int prefId = ctx.getResources()
												.getIdentifier(link, "string", ctx.getPackageName());
										if (prefId == 0) {
											Alerts.oneButton(ctx, R.string.preference_link_invalid);
											return;
										}
										intent.putExtra("showThisProperty", ctx.getString(prefId));
										break;
								}
								((Activity) ctx).startActivityForResult(intent, 0);
							}
						};
						closeIdx += 2;
						boldTxt2help.setSpan(prefSpan, wordStart, closeIdx, 33);
						if (identifier == 0 && !link.endsWith("Prefs")) {
							boldTxt2help.setSpan(new ForegroundColorSpan(Color.RED), lastBegIdx, closeIdx, 33);
						} else {
							Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(),
									R.drawable.ic_further_right_top);
							// Shrinks the icon to 60%, e.g. 40×40 px becomes 24×24.
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 6 / 10,
									bitmap.getHeight() * 6 / 10, false);
							if (mShowBlackOnWhite || Tools.sIsBlackOnWhite) {
								scaledBitmap = Tools.darkenBitmap(scaledBitmap);
							}
							boldTxt2help.setSpan(new ImageSpan(ctx, scaledBitmap), lastBegIdx, closeIdx, 33);
						}
					} else if (name.startsWith("I")) {
						if (Tools.isVolkersDevice && forTxtTest && ctx.getResources()
								.getIdentifier(name.substring(2), "string", ctx.getPackageName()) == 0) {
							hasProblem = true;
						}
						int identifier = ctx.getResources()
								.getIdentifier(name.substring(2), "string", ctx.getPackageName());
						closeIdx += 2;
						boldTxt2help.delete(lastBegIdx, closeIdx);
						// The named string must exist, since ctx.getString throws for id 0. The
						// marker is replaced by that text.
						String insertText = ctx.getString(identifier);
						int insertLen = insertText.length();
						boldTxt2help.insert(lastBegIdx, insertText);
						if (insertLen > 0) {
							lastBegIdx--;
						}
					} else {
						// A trailing "_" selects the expert or advanced variant of the linked help
						// text.
						final String linkName = name + (name.endsWith("_") ? (Settings.isExpertMode ? "em" : "am") : "");
						int insertedLen;
						int spanEnd;
						if (name.startsWith("l.")) {
							// link text is the caption of the linked help text
							int identifier;
							// The translated caption "<name>_<lang>" is tried first, but only when
							// this text is itself a translation.
							if (origSequence != null) {
								identifier = ctx.getResources().getIdentifier(linkName.substring(2) + "_" + translLang,
										"string", ctx.getPackageName());
							} else {
								identifier = -1;
							}
							if (identifier == 0 || identifier == -1) {
								identifier = ctx.getResources()
										.getIdentifier(linkName.substring(2), "string", ctx.getPackageName());
							}
							if (identifier != 0) {
								SpannableStringBuilder titleSeq = new SpannableStringBuilder(ctx.getText(identifier));
								String title = titleSeq.toString();
								// Linked help texts must contain "++"; only the caption before it
								// is inserted as link text.
								titleSeq.delete(title.indexOf("++"), title.length());
								insertedLen = titleSeq.length();
								for (TypefaceSpan span : titleSeq.getSpans(0, insertedLen, TypefaceSpan.class)) {
									wordStart = titleSeq.getSpanStart(span);
									// Each italic title part gets a "[sm]" prefix so the later
									// small-print pass hides the tag instead of colouring it.
									// insertedLen grows by those 4 characters.
									titleSeq.insert(wordStart, "[sm]");
									insertedLen += 4;
									int typefaceEnd = titleSeq.getSpanEnd(span);
									titleSeq.setSpan(new StyleSpan(Typeface.ITALIC), wordStart, typefaceEnd, 33);
									titleSeq.setSpan(new RelativeSizeSpan(0.8F), wordStart, typefaceEnd, 33);
									titleSeq.removeSpan(span);
								}
								try {
									boldTxt2help.insert(lastBegIdx, titleSeq);
								} catch (Exception e) {
									Tools.logProg("titleSeq: " + titleSeq.toString());
									Tools.logProg("name: " + name);
								}
								int modeIcon;
								if (title.startsWith("[BM]")) {
									modeIcon = R.drawable.ic_beginner_small;
								} else if (title.startsWith("[AM]")) {
									modeIcon = R.drawable.ic_advanced_small;
								} else if (title.startsWith("[EM]")) {
									modeIcon = R.drawable.ic_expert_small;
								} else {
									modeIcon = 0;
								}
								if (modeIcon != 0) {
									boldTxt2help.setSpan(new ImageSpan(ctx, modeIcon), lastBegIdx, lastBegIdx + 4, 33);
								}
								// " {new}" is 6 characters and " {updated}" 10; both are covered
								// by an invisible image.
								if (title.endsWith(" {new}")) {
									ImageSpan span = new ImageSpan(ctx, R.drawable.invisible_pixel);
									int tagEnd = wordStart + insertedLen;
									boldTxt2help.setSpan(span, tagEnd - 6, tagEnd, 33);
								}
								if (title.endsWith(" {updated}")) {
									ImageSpan span = new ImageSpan(ctx, R.drawable.invisible_pixel);
									int tagEnd = wordStart + insertedLen;
									boldTxt2help.setSpan(span, tagEnd - 10, tagEnd, 33);
								}
								spanEnd = lastBegIdx + insertedLen;
								// The marker now sits insertedLen characters further right.
								closeIdx += insertedLen;
							} else {
								spanEnd = lastBegIdx;
								lastBegIdx = wordStart;
								if (forTxtTest) {
									hasProblem = true;
								}
								insertedLen = 0;
							}
						} else {
							spanEnd = lastBegIdx;
							lastBegIdx = wordStart;
							insertedLen = 0;
						}
						// K. and k. links also take in the preceding word (k. two words)
						if (name.startsWith("K") || name.startsWith("k")) {
							int searchIdx = lastBegIdx - 2;
							int spaceIdx = linkText.lastIndexOf(" ", searchIdx) + 1;
							int prevWordStart = Math.max(linkText.lastIndexOf("\n", searchIdx) + 1, spaceIdx);
							if (prevWordStart > 0) {
								lastBegIdx = prevWordStart;
							}
						}
						if (name.startsWith("k")) {
							int searchIdx = lastBegIdx - 2;
							int spaceIdx = linkText.lastIndexOf(" ", searchIdx) + 1;
							int prevWordStart = Math.max(linkText.lastIndexOf("\n", searchIdx) + 1, spaceIdx);
							if (prevWordStart > 0) {
								lastBegIdx = prevWordStart;
							}
						}
						Resources resources = ctx.getResources();
						resources.getIdentifier(linkName.substring(2), "string", ctx.getPackageName());
						boldTxt2help.setSpan(new ClickableSpan() {
							@Override
							public void onClick(View view) {
								int helpId = ctx.getResources()
										.getIdentifier(linkName.substring(2), "string", ctx.getPackageName());
								if (helpId == 0) {
									Alerts.oneButton(ctx,
											"HelpText with the following name not found:  " + linkName.substring(2)
											+ "\n\nPlease tell developer via support@helpdesk.example.");
									return;
								}
								SpannableStringBuilder linkedHelp = new SpannableStringBuilder(ctx.getText(helpId));
								Alerts.getHelpHash(linkedHelp.toString());
								SpannableStringBuilder linkedText = new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
										linkedHelp, null, false, false, false));
								if (origSequence != null) {
									long linkedHash = Alerts.getHelpHash(linkedHelp.toString());
									if (Alerts.mHashTranslations.get(String.valueOf(linkedHash)) != null) {
										int translatedId = ctx.getResources()
												.getIdentifier(linkName.substring(2) + "_" + translLang, "string",
												ctx.getPackageName());
										if (translatedId != 0) {
											linkedText = new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
													new SpannableStringBuilder(ctx.getText(translatedId)),
													linkedHelp, false, false, false));
										}
									}
								}
								if (helpId == 0) {
									Alerts.oneButton(ctx, "Unknown link: " + linkName);
								} else if (System.currentTimeMillis() - Alerts.mLastHelpLinkTime > 700L) {
									// ignore repeated taps on the same link
									Alerts.mLastHelpLinkTime = System.currentTimeMillis();
									// Set before the linked help dialog opens.
									Alerts.mComCode = 35;
									Alerts.oneButton(ctx, Alerts.mAlerts, Alerts.sHelpCaption, linkedText,
											Alerts.sConfigText, Alerts.sLinkStart != null,
											R.drawable.ic_dialog_info, ctx.getString(R.string.back_menu), null,
											null);
									Alerts.sLinkStart = null;
								}
							}
						}, lastBegIdx, spanEnd, 33);
						// Removes the marker itself. For l. links the marker was pushed right by
						// insertedLen, which closeIdx already accounts for.
						boldTxt2help.delete(spanEnd, closeIdx + 2);
						if (insertedLen > 0) {
							spanEnd -= insertedLen;
						}
						// Puts the cursor back where this marker's "[[" stood in linkText, so the
						// next search only looks at text in front of it.
						lastBegIdx = spanEnd;
					}
					hasLinks = true;
				} else {
					ImageSpan span;
					// A missing asset shows the help icon over "[[" only, so the unknown name
					// stays readable and the text is flagged.
					if (getAssetBitmap(ctx, name) != null) {
						span = new ImageSpan(ctx, getAssetBitmap(ctx, name));
					} else {
						span = new ImageSpan(ctx, R.drawable.ic_action_help_accent);
						closeIdx = lastBegIdx;
						hasProblem = true;
					}
					boldTxt2help.setSpan(span, lastBegIdx, closeIdx + 2, 33);
				}
			} else {
				// drawable images, scaled and tinted according to their prefix
				String bmpKey;
				// A trailing "_" picks a mode variant; learning_steps_ follows the learning model
				// instead of the user mode.
				if (name.endsWith("_")) {
					if (name.endsWith("learning_steps_")) {
						bmpKey = name + (Settings.sLearningModel == 0 ? "bm" : "am");
					} else {
						bmpKey = name + (Settings.isStarterMode ? "bm" : Settings.notExpertMode ? "am" : "em");
					}
				} else {
					bmpKey = name;
				}
				String drawableName = bmpKey.substring(2);
				// Bitmaps are cached under the full prefixed name, because the prefix decides
				// scaling and tint.
				Bitmap bitmap = helpTextBmps.get(bmpKey);
				if (bitmap == null) {
					int identifier = ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
					if (identifier == 0) {
						identifier = R.drawable.ic_action_help_accent;
						hasProblem = true;
					}
					bitmap = BitmapFactory.decodeResource(ctx.getResources(), identifier);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_action_help_accent);
					}
					if ((mShowBlackOnWhite || Tools.sIsBlackOnWhite) && (drawableName.startsWith("ic_action")
							|| drawableName.startsWith("ic_beginner") || drawableName.startsWith("ic_advanced")
							|| drawableName.startsWith("ic_expert"))) {
						bitmap = Tools.darkenBitmap(bitmap);
					}
					boolean tabletThumb = Tools.sIsTablet && name.contains("ic_thumb");
					if (name.startsWith("r.") || name.startsWith("d.") || name.startsWith("b.")) {
						// r., d. and b. are scaled to 80% (60% for tablet thumbs), e.g. 100 px
						// becomes 80 px. q. is scaled to 60% (30%).
						int scale = tabletThumb ? 6 : 8;
						bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale / 10,
								bitmap.getHeight() * scale / 10, false);
					}
					if (name.startsWith("q.")) {
						int scale = tabletThumb ? 3 : 6;
						bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale / 10,
								bitmap.getHeight() * scale / 10, false);
					}
					// On light backgrounds D., d. and q. are strongly darkened, and tablet thumbs
					// are halved again.
					if ((name.startsWith("D.") || name.startsWith("d.") || name.startsWith("q."))
							&& (mShowBlackOnWhite || Tools.sIsBlackOnWhite)) {
						bitmap = Tools.darkenStrongBitmap(bitmap);
						if (tabletThumb) {
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
									bitmap.getHeight() / 2, false);
						}
					}
					if (name.startsWith("B.") || name.startsWith("b.")) {
						if (tabletThumb) {
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2,
									bitmap.getHeight() / 2, false);
						}
						bitmap = !mShowBlackOnWhite && !Tools.sIsBlackOnWhite ? Tools.brightenBitmap(bitmap)
								: Tools.darkenBitmap(bitmap);
					}
					helpTextBmps.put(bmpKey, bitmap);
				}
				ImageSpan span = new ImageSpan(ctx, bitmap);
				closeIdx += 2;
				boldTxt2help.setSpan(span, lastBegIdx, closeIdx, 33);
			}
		}
	}
	if (hasLinks) {
		sConfigText = sConfigText + ", Links";
	}
	boldTxt2help.toString();
	if (!forTxtTest) {
		sLinkStart = null;
		sLinkEnd = null;
		sLinkResult = -4;
		// The bilingual header needs a non-English native language, more than 50 characters, and
		// help language mode other than 0 and 2. The translate mark appears only on texts that are
		// translations.
		boolean showBilingual = !sSuppressTranslation && Settings.sNativeLanguage != null
				&& !Settings.sNativeLanguage.equals("English (En)") && boldTxt2help.length() > 50
				&& Settings.sHelpLanguageMode != 0 && Settings.sHelpLanguageMode != 2;
		boolean showTranslate = !sSuppressTranslation && Settings.sNativeLanguage != null
				&& !Settings.sNativeLanguage.equals("English (En)") && boldTxt2help.length() > 50
				&& origSequence != null;
		boolean showBugReport = !sSuppressBugReporting && Settings.notStarterMode
				&& (Settings.isExpertMode || Settings.sUniqueDaysUsed > 7) && boldTxt2help.length() > 50;
		final int TRANSLATE_COLOR = MT_COLOR;
		// Leaves exactly one newline before the footer so it starts on its own line.
		if (boldTxt2help.charAt(boldTxt2help.length() - 1) == '\n') {
			boldTxt2help.delete(boldTxt2help.length() - 1, boldTxt2help.length());
		}
		if ((showBugReport || showTranslate) && boldTxt2help.charAt(boldTxt2help.length() - 1) != '\n') {
			boldTxt2help.append("\n");
		}
		if (showBilingual) {
			// "Bi_lingual" spans 0–10, four non-breaking spaces 10–14, "Translate_this" 14–28, and
			// the newline sits at 28; the spans set below rely on these offsets.
			SpannableStringBuilder header = new SpannableStringBuilder("Bi_lingual\u00a0\u00a0\u00a0\u00a0Translate_this\n");
			header.append(helpBody);
			helpBody = header;
		}
		int footerStart = helpBody.length();
		int bugStart = helpBody.length();
		if (showBugReport) {
			// The non-breaking space keeps the label on one line; the bug icon is drawn over all
			// 10 characters.
			helpBody.append("Report\u00a0bug");
		}
		int bugEnd = helpBody.length();
		if (showBugReport && showTranslate) {
			helpBody.append("\u00a0\u00a0\u00a0\u00a0");
		}
		int translateStart = helpBody.length();
		if (showTranslate) {
			// "*" becomes a small superscript mark, and only "MTT" is clickable.
			helpBody.append("*MTT");
			// When the translate mark is shown, the caption always ends up containing "**".
			sHelpCaption = sHelpCaption.replace(TRANSLATION_START_MARKER, "**" + TRANSLATION_START_MARKER);
			if (!sHelpCaption.contains("**")) {
				sHelpCaption = sHelpCaption + "**";
			}
		}
		int translateEnd = helpBody.length();
		int footerEnd = helpBody.length();
		sLinkStart = new int[0];
		// Captured now because opening other help texts overwrites the static caption. The
		// handlers restore it from here.
		final String caption = sHelpCaption;
		final SpannableStringBuilder reportText = helpBody;
		if (showBugReport) {
			ClickableSpan bugSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					CharSequence text = ctx.getText(R.string.what_kind_of_bug_to_report);
					Alerts.twoButtons(ctx, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (Alerts.isPositive()) {
								Alerts.sHelpCaption = caption;
								if (origSequence != null) {
									Alerts.sHelpCaption = "Language: " + translLang + "\n\n" + Alerts.sHelpCaption;
								}
								Alerts.getSimplifiedHelpText(Alerts.sHelpCaption, reportText, true, true);
								Alerts.editInputPage((Activity) ctx, 207, false,
										"Memorion Help Bug Report",
										"Change help text for typos, grammar or inaccurate content or describe what is wrong or unclear.",
										Alerts.sSimplifiedHelpText,
										"Your email (optional, allows developer to contact you)",
										Settings.sUserEmail, R.string.send_button, 0, R.string.cancel_button,
										131073, false, true, false, R.string.report_bug_help, 0, 0);
							} else if (Alerts.isNegative()) {
								Alerts.giveEmailFeedback(ctx, "support@helpdesk.example", "Bug Report",
										Alerts.genFeedbackText(ctx, 1), null);
							}
						}
					}, text, R.string.help_bug_button, R.string.app_bug_button);
				}
			};
			helpBody.setSpan(bugSpan, bugStart, bugEnd, 33);
			helpBody.setSpan(new ImageSpan(ctx, R.drawable.icon_report_bug, 2), bugStart, bugEnd, 33);
		}
		if (showTranslate) {
			ClickableSpan mtSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					SpannableStringBuilder infoText = Alerts.prepareHelpTextWithLinkAndTranslation(ctx,
							new SpannableStringBuilder(ctx.getText(R.string.is_machine_translation_help)),
							Alerts.mShowBlackOnWhite);
					Alerts.twoButtons(ctx, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (Alerts.isNegative()) {
								Alerts.giveEmailFeedback(ctx, "support@helpdesk.example", "Volunteer to Proof-Read",
										"I would like to help improve Memorion by proof-reading the help-texts.\n\nBest regards\n",
										null);
							}
						}
					}, Alerts.sHelpCaption, infoText, "", true, 0, R.string.ok_button, R.string.email_me_button);
				}
			};
			int mtStart = translateStart + 1;
			helpBody.setSpan(mtSpan, mtStart, translateEnd, 33);
			helpBody.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), translateStart, translateEnd, 33);
			helpBody.setSpan(new RelativeSizeSpan(0.85F), translateStart, mtStart, 33);
			helpBody.setSpan(new SuperscriptSpan(), translateStart, mtStart, 33);
		}
		if (showBilingual) {
			final long hashShortText = shortTextHash;
			ClickableSpan toggleSpan = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Alerts.sHelpCaption = caption;
					CharSequence sequence = origSequence;
					if (sequence == null) {
						sequence = fullText;
					}
					String translKey = Alerts.mHashTranslations.get(String.valueOf(hashShortText));
					int translatedId = ctx.getResources()
							.getIdentifier(translKey + "_" + translLang, "string", ctx.getPackageName());
					if (translatedId == 0 && origSequence == null) {
						// no stored translation: hand the text to Google Translate
						if (FileIo.hasNetworkConnection(ctx)) {
							String sequenceStr = sequence.toString();
							CharSequence bodySeq = sequenceStr.indexOf("**") >= 0
									? sequence.subSequence(sequenceStr.indexOf("**") + 2, sequence.length()) : sequence;
							Alerts.getSimplifiedHelpText(caption, new SpannableStringBuilder(bodySeq), true, true);
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.SEND");
								intent.putExtra("android.intent.extra.TEXT", Alerts.sSimplifiedHelpText);
								intent.putExtra("key_text_input", Alerts.sSimplifiedHelpText);
								intent.putExtra("key_text_output", "");
								intent.putExtra("key_language_from", "en");
								intent.putExtra("key_language_to", Tools.getLangShortLower(Settings.sNativeLanguage));
								intent.putExtra("key_suggest_translation", "");
								intent.putExtra("key_from_floating_window", true);
								intent.setComponent(new ComponentName("com.google.android.apps.translate",
										"com.google.android.apps.translate.TranslateActivity"));
								ctx.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Alerts.twoButtons(ctx, new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (Alerts.isPositive()) {
											try {
												Intent storeIntent = new Intent("android.intent.action.VIEW")
														.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.translate"));
												ctx.startActivity(storeIntent);
											} catch (Exception e2) {
												Alerts.oneButton(ctx, "Could not install");
												Tools.handleException(e2);
											}
										}
									}
								}, "To translate the help text the 'Google Translate' app needs to be installed",
										R.string.install_button, R.string.cancel_button);
							}
						} else {
							Alerts.oneButton(ctx, R.string.sorry_network_connection_needed);
						}
					} else {
						// switch between English and native help text
						Settings.setAreNativeTextsActive(!Settings.sAreNativeTextsActive);
						SpannableStringBuilder otherText = origSequence != null
								? new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
								new SpannableStringBuilder(origSequence), null, false, false, false))
								: new SpannableStringBuilder(Alerts.prepareHelpTextwithLink(ctx,
								new SpannableStringBuilder(ctx.getText(translatedId)), fullText, false, false,
								false));
						TextView titleView = (TextView) view.getTag(R.id.key_title_view);
						if (view instanceof TextView && titleView != null) {
							((TextView) view).setText(otherText);
							try {
								SpannableStringBuilder titleText = new SpannableStringBuilder(Tools.addUserModeIcon(ctx,
										Alerts.sHelpCaption, true, true, null, titleView, Alerts.sIconId, false));
								Alerts.formatTranslatedCaption(titleText);
								titleView.setText(titleText);
							} catch (Exception e) {
								Tools.handleException(e);
							}
						} else {
							if (Alerts.mAlert != null) {
								Alerts.mAlert.dismiss();
							}
							Alerts.twoButtons(ctx, null, Alerts.sHelpCaption, otherText, Alerts.sConfigText,
									true, 0, R.string.back_button, 0);
						}
					}
				}
			};
			boolean hasTranslation = origSequence != null;
			if (!hasTranslation) {
				String translKey = mHashTranslations.get(String.valueOf(shortTextHash));
				hasTranslation = ctx.getResources().getIdentifier(translKey + "_" + translLang, "string",
						ctx.getPackageName()) != 0;
			}
			if (hasTranslation) {
				helpBody.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						// English and translated text line by line
						Alerts.sHelpCaption = caption;
						String englishText;
						String translatedText;
						if (origSequence != null) {
							englishText = Alerts.getSimplifiedHelpText("",
									new SpannableStringBuilder(origSequence), false, true);
							translatedText = Alerts.getSimplifiedHelpText("",
									new SpannableStringBuilder(fullText), false, true);
						} else {
							englishText = Alerts.getSimplifiedHelpText("",
									new SpannableStringBuilder(fullText), false, true);
							String translKey = Alerts.mHashTranslations.get(String.valueOf(hashShortText));
							int translatedId = ctx.getResources()
									.getIdentifier(translKey + "_" + translLang, "string", ctx.getPackageName());
							CharSequence text = ctx.getText(translatedId);
							translatedText = Alerts.getSimplifiedHelpText("", new SpannableStringBuilder(text),
									false, true);
						}
						String englishPlain = englishText.replace("[sm]", "");
						String translatedPlain = translatedText.replace("[sm]", "");
						String translatedNoLinks = Constants.DIRECT_LINK_TAG_PATTERN.matcher(translatedPlain)
								.replaceAll("[Link not translated]");
						SpannableStringBuilder bilingual = new SpannableStringBuilder();
						SpannableStringBuilder translatedOnly = new SpannableStringBuilder();
						String[] englishLines = englishPlain.split("\n");
						String[] translatedLines = translatedNoLinks.split("\n");
						bilingual.append(Tools.addUserModeIcon(ctx, englishLines[0], false, false)).append("\n");
						bilingual.setSpan(new RelativeSizeSpan(1.2F), 0, bilingual.length(), 33);
						int titleEnd = bilingual.length();
						bilingual.append(Tools.addUserModeIcon(ctx, translatedLines[0], false, true)).append("\n\n");
						bilingual.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), titleEnd, bilingual.length(), 33);
						bilingual.setSpan(new UnderlineSpan(), 0, bilingual.length(), 33);
						translatedOnly.append(Tools.addUserModeIcon(ctx, translatedLines[0], false, false)).append("*\n\n");
						translatedOnly.setSpan(new RelativeSizeSpan(1.2F), 0, translatedOnly.length() - 3, 33);
						translatedOnly.setSpan(new UnderlineSpan(), 0, translatedOnly.length() - 3, 33);
						translatedOnly.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), translatedOnly.length() - 3,
								translatedOnly.length() - 2, 33);
						translatedOnly.setSpan(new SuperscriptSpan(), translatedOnly.length() - 3,
								translatedOnly.length() - 2, 33);
						int lineCount = Math.min(englishLines.length - 1, translatedLines.length - 1);
						int line = 0;
						while (line < lineCount) {
							line++;
							bilingual.append(Alerts.toHtmlLine(ctx, englishLines[line], false));
							int lineStart = bilingual.length();
							bilingual.append(Alerts.toHtmlLine(ctx, translatedLines[line].trim(), true));
							bilingual.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), lineStart, bilingual.length(),
									33);
							bilingual.setSpan(new RelativeSizeSpan(0.9F), lineStart, bilingual.length(), 33);
							translatedOnly.append(Alerts.toHtmlLine(ctx, translatedLines[line].trim(), false));
						}
						int noteStart = translatedOnly.length();
						translatedOnly.append("\n*Text machine-translated (not perfect)");
						translatedOnly.setSpan(new ForegroundColorSpan(TRANSLATE_COLOR), noteStart,
								translatedOnly.length(), 33);
						translatedOnly.setSpan(new RelativeSizeSpan(0.8F), noteStart, translatedOnly.length(), 33);
						translatedOnly.setSpan(new SuperscriptSpan(), noteStart + 1, noteStart + 2, 33);
						Alerts.twoButtons(ctx, null, bilingual, R.string.back_button, 0, true);
					}
				}, 0, 10, 33);
				Bitmap bitmap = Tools.makeTwoFlagBmp(ctx, new String[]{"en", translLang}, 0, 0);
				helpBody.setSpan(new ImageSpan(ctx, bitmap, 2), 0, 10, 33);
			} else {
				// Without a translation, "Bi_lingual" and the spaces after it are hidden behind an
				// invisible image.
				helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel, 2), 0, 14, 33);
			}
			helpBody.setSpan(toggleSpan, 14, 28, 33);
			int flagIcon = hasTranslation
					? ctx.getResources().getIdentifier(origSequence == null ? "flag_" + translLang : "flag_en",
					"drawable", ctx.getPackageName()) : R.drawable.icon_translate;
			helpBody.setSpan(new ImageSpan(ctx, flagIcon, 2), 14, 28, 33);
			helpBody.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, 29, 33);
		}
		if (showBugReport || showTranslate) {
			helpBody.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), footerStart, footerEnd, 33);
			helpBody.setSpan(new LineHeightSpan.WithDensity() {
				@Override
				public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
						Paint.FontMetricsInt fm) {}

				@Override
				public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
						Paint.FontMetricsInt fm, TextPaint paint) {}
			}, footerStart, footerEnd, 33);
		}
		// Suppression flags hold for one call only and are cleared here.
		sSuppressBugReporting = false;
		sSuppressTranslation = false;
		String bodyText = helpBody.toString();
		RelativeSizeSpan[] sizeSpans = helpBody.getSpans(0, helpBody.length(), RelativeSizeSpan.class);
		int lastIdx = sizeSpans.length - 1;
		// order the size spans by their start
		for (int outer = 0; outer < lastIdx; outer++) {
			int next;
			for (int inner = outer; inner < lastIdx; inner = next) {
				int spanStart = helpBody.getSpanStart(sizeSpans[inner]);
				next = inner + 1;
				if (spanStart > helpBody.getSpanStart(sizeSpans[next])) {
					RelativeSizeSpan span = sizeSpans[inner];
					sizeSpans[inner] = sizeSpans[next];
					sizeSpans[next] = span;
				}
			}
		}
		boolean hideLeadingSm = false;
		for (int idx = lastIdx; idx >= 0; idx--) {
			// The 0.84 threshold leaves out the 0.85 "*" of the translate mark. Smaller parts are
			// collapsible sections.
			if (!(sizeSpans[idx].getSizeChange() >= 0.84)) {
				int spanStart = helpBody.getSpanStart(sizeSpans[idx]);
				int spanEnd = helpBody.getSpanEnd(sizeSpans[idx]);
				if (spanStart >= 0 && spanEnd >= 0) {
					String part = bodyText.substring(spanStart, spanEnd);
					// Parts without beginner, expert or "[sm]" tags get an add icon. A
					// parenthesised mode tag picks that mode's icon.
					if (part.indexOf("[BM]") < 0 && part.indexOf("{BM}") < 0 && part.indexOf("[EM]") < 0
							&& part.indexOf("{EM}") < 0 && part.indexOf("[sm]") < 0) {
						int addIcon = R.drawable.ic_circ_add;
						for (int mode = 0; mode < modeTags.length; mode++) {
							if (part.indexOf(modeParens[mode]) >= 0) {
								addIcon = modeAddIcons[mode];
							}
						}
						MyClickableSpan span = mAlerts.new MyClickableSpan(ctx, spanStart, spanEnd, helpBody, addIcon);
						helpBody.setSpan(span, spanStart, span.code.length() + spanStart, 33);
					}
					if (part.indexOf("[sm]") < 0) {
						for (int mode = 0; mode < modeTags.length; mode++) {
							String modeTag = modeTags[mode];
							String modeBrace = modeBraces[mode];
							if (part.indexOf(modeTag) < 0 && part.indexOf(modeBrace) < 0) {
								continue;
							}
							// A section above the user's mode stays collapsed unless sShowMore is
							// set.
							if (Settings.sUserMode < modeMinUserMode[mode] && !sShowMore) {
								// section above the user's mode: collapse it behind a "more" icon
								int braceIdx = part.indexOf(modeBrace);
								if (braceIdx >= 0) {
									int braceStart = braceIdx + spanStart;
									helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), braceStart,
											modeBrace.length() + braceStart, 33);
								}
								MyClickableSpan span = mAlerts.new MyClickableSpan(ctx, spanStart, spanEnd, helpBody,
										modeAddIcons[mode]);
								helpBody.setSpan(span, spanStart, span.code.length() + spanStart, 33);
								break;
							}
							if (part.indexOf(modeBrace) >= 0) {
								int braceStart = bodyText.indexOf(modeBrace, spanStart);
								int braceEnd = modeBrace.length() + braceStart;
								helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), braceStart, braceEnd,
										33);
							}
							break;
						}
					} else {
						int smStart = bodyText.indexOf("[sm]", spanStart);
						int smEnd = smStart + 4;
						if (smStart == 0 && idx == lastIdx) {
							hideLeadingSm = true;
						} else {
							helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), smStart, smEnd, 33);
						}
					}
				} else {
					// A span that is no longer attached reports -1; the text then gets a red
					// marker.
					int errorStart = helpBody.length();
					helpBody.append("   Ill-formated Text!!   ");
					helpBody.setSpan(new BackgroundColorSpan(Color.RED), errorStart, helpBody.length(), 33);
				}
			}
		}
		if (hideLeadingSm) {
			helpBody.setSpan(new ImageSpan(ctx, R.drawable.invisible_pixel), 0, 4, 33);
		}
	}
	// In test mode null means no problem was found.
	if (forTxtTest && !hasProblem) {
		return null;
	}
	return helpBody;
}

}
