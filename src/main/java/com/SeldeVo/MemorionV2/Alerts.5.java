package com.SeldeVo.MemorionV2;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnTouchListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener,
		AbsListView.OnScrollListener, View.OnLongClickListener {

	/**
	 * Single shared instance registered as listener on the checkboxes and radio buttons.
	 */
	public static Alerts mAlerts = new Alerts();
	private static TextView mTextView, mTitleView;
	private static AlertDialog mAlert = null, mAlert2 = null;
	public static int sIntResult;
	public static int sLinkStart[] = null;

	public static String sHelpCaption = "", sConfigText = "";
	public static boolean[] sCheckedResults;

	private static CheckBox sCheckBoxes[] = new CheckBox[6];
	private static RadioGroup sRadioGroup;
	private static RadioButton sRadioButtons[] = new RadioButton[5];

	private static int mInitialContextHelpIdx = -1;
	public static int sLastContextHelpId;

	static boolean mShowBlackOnWhite = false;

	private static HashMap<String, String> mHashTranslations = null;
	public static String TRANSLATION_START_MARKER = "-[(";

	/**
	 * Matches the mode tags "[BM] ", "[AM] " and "[EM] " including the trailing space.
	 */
	private static Pattern PATTERN_MODE_BRACKETS = Pattern.compile("\\[[BAE]M\\] ");

	private static void buildAndInitAlert(final AlertDialog.Builder builder, final Context context,
										  final DialogInterface.OnDismissListener dismListener, CharSequence tmpText,
										  CharSequence title, final boolean defaultCancelable,
										  String buttonText, String buttonTexts[], final Integer radioIdx,
										  TextView mTextView2, TextSwitcher mTextSwitcher2, boolean moveLeft) {

		// The previous dialog stays reachable in mAlert2 before mAlert is replaced.
		mAlert2 = mAlert;
		mAlert = builder.create();
		if (dismListener != null)
			mAlert.setOnDismissListener(dismListener);
		// show() must come first: the dialog's views and buttons exist only after it, so the
		// lookups and rearrangeButtons below depend on this order.
		mAlert.show();

		Alerts.rearrangeButtons(mAlert, 3);

		if (mShowBlackOnWhite && Tools.sIsTablet) {
			android.view.WindowManager.LayoutParams params = mAlert.getWindow().getAttributes();
			params.width = context.getResources().getDimensionPixelSize(R.dimen.help_dialog_width);
			mAlert.getWindow().setLayout(params.width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		}

		if (buttonTexts == null) {
			// A caller-supplied TextView wins; with a text switcher the platform message view is
			// always used.
			if (mTextSwitcher2 == null)
				if (mTextView2 != null) {
					mTextView = mTextView2;
				} else if ((mShowBlackOnWhite || Tools.sIsBlackOnWhite) && Build.VERSION.SDK_INT < 40 ||
						(tmpText.toString().contains(TRANSLATION_START_MARKER) || tmpText.toString().contains("**")) &&
								Build.VERSION.SDK_INT >= 26) {
					mTextView = mAlert.findViewById(R.id.message);
				} else
					mTextView = mAlert.findViewById(android.R.id.message);
			else
				mTextView = mAlert.findViewById(android.R.id.message);
		}
		// checkbox dialog
		else if (radioIdx == null) {
			mTextView = mAlert.findViewById(R.id.message);
			View mCheckGroup = mAlert.findViewById(R.id.check_group);
			sCheckBoxes[0] = mCheckGroup.findViewById(R.id.checkbox_1);
			sCheckBoxes[1] = mCheckGroup.findViewById(R.id.checkbox_2);
			sCheckBoxes[2] = mCheckGroup.findViewById(R.id.checkbox_3);
			sCheckBoxes[3] = mCheckGroup.findViewById(R.id.checkbox_4);
			sCheckBoxes[4] = mCheckGroup.findViewById(R.id.checkbox_5);
			sCheckBoxes[5] = mCheckGroup.findViewById(R.id.checkbox_6);

			// Assumes buttonTexts has at most 6 entries and sCheckedResults at least as many as
			// buttonTexts.
			for (int i = 0; i < buttonTexts.length; i++) {
				sCheckBoxes[i].setOnCheckedChangeListener(mAlerts);
				sCheckBoxes[i].setTag(Integer.valueOf(i));
				sCheckBoxes[i].setChecked(sCheckedResults[i]);

				// An empty text leaves that checkbox's visibility untouched.
				if (!buttonTexts[i].equals("")) {
					// A leading space marks an entry shown disabled and unchecked; the space is
					// stripped from the label.
					if (buttonTexts[i].startsWith(" ")) {
						sCheckBoxes[i].setText(buttonTexts[i].substring(1));
						sCheckBoxes[i].setEnabled(false);
						sCheckBoxes[i].setChecked(false);
					} else
						sCheckBoxes[i].setText(buttonTexts[i]);

					if (!mShowBlackOnWhite && !Tools.sIsBlackOnWhite)
						mCheckGroup.setBackgroundColor(context.getResources().getColor(R.color.dlg_background_darker));
					else {
						mCheckGroup.setBackgroundColor(Color.rgb(220, 220, 220));
						sCheckBoxes[i].setTextColor(Color.BLACK);
					}

					sCheckBoxes[i].setVisibility(View.VISIBLE);
				}
			}
		} else {
			mTextView = mAlert.findViewById(R.id.message);
			sRadioGroup = mAlert.findViewById(R.id.radio_group);
			sRadioButtons[0] = mAlert.findViewById(R.id.radio_1);
			sRadioButtons[1] = mAlert.findViewById(R.id.radio_2);
			sRadioButtons[2] = mAlert.findViewById(R.id.radio_3);
			sRadioButtons[3] = mAlert.findViewById(R.id.radio_4);
			sRadioButtons[4] = mAlert.findViewById(R.id.radio_5);

			boolean blackOnWhite;
			if (mShowBlackOnWhite || Tools.sIsBlackOnWhite)
				blackOnWhite = true;
			else
				blackOnWhite = false;

			// At most 5 entries fit sRadioButtons. Listeners and tags are set even for entries
			// with empty text.
			for (int i = 0; i < buttonTexts.length; i++) {
				sRadioButtons[i].setOnCheckedChangeListener(mAlerts);
				sRadioButtons[i].setTag(Integer.valueOf(i));

				if (!buttonTexts[i].equals("")) {
					sRadioButtons[i].setText(buttonTexts[i]);
					if (!mShowBlackOnWhite && !Tools.sIsBlackOnWhite)
						sRadioGroup.setBackgroundColor(context.getResources().getColor(R.color.dlg_background_darker));
					else {
						sRadioGroup.setBackgroundColor(Color.rgb(220, 220, 220));
						sRadioButtons[i].setTextColor(Color.BLACK);
					}

					sRadioButtons[i].setVisibility(View.VISIBLE);
				}
			}
			// A radioIdx outside the shown buttons throws here; sIntResult then becomes -1 and the
			// inputs are logged.
			try {
				sRadioButtons[radioIdx.intValue()].setChecked(true);
				sIntResult = radioIdx.intValue();
			} catch (Exception e) {
				sIntResult = -1;

				Tools.logProg("radioIdx: " + radioIdx);
				Tools.logProg("buttonTexts: " + Tools.concatStrings(buttonTexts, ", "));
				Tools.handleException(e);
			}
		}

		if (mTextView != null) {
			// An empty title hides the message view entirely; the text is set only when a title is
			// present.
			if (title.length() > 0) {
				tmpText = prepareTextView(context, mTitleView, mTextView, title,
						mShowBlackOnWhite || Tools.sIsBlackOnWhite, defaultCancelable, buttonText);

				mTextView.setText(tmpText);
			} else {
				mTextView.setVisibility(View.GONE);
			}

			// The title view travels with the message view as a tag for later lookup.
			mTextView.setTag(R.id.key_title_view, mTitleView);
		}

		// The black-on-white flag and the help index apply to one dialog only and are reset after
		// each build.
		mShowBlackOnWhite = false;
		mInitialContextHelpIdx = -1;
	}

	/**
	 * Code 250 gives a single Back button, since no dismiss listener is passed.
	 */
	public static void showHelpText(final Context context, final int resId) {

		sLastContextHelpId = resId;
		showContextHelp(context, null, new SpannableStringBuilder(context.getText(resId)), 250, false);
	}

	public static void showContextHelp(final Context context, DialogInterface.OnDismissListener dismListener, final int resId) {

		showContextHelp(context, dismListener, resId, false);
	}

	public static void showContextHelp(final Context context, DialogInterface.OnDismissListener dismListener, final int resId, boolean addFooter) {

		sLastContextHelpId = resId;
		showContextHelp(context, dismListener, new SpannableStringBuilder(context.getText(resId)), 134, addFooter);
	}

	public static void showContextHelp(final Context context, DialogInterface.OnDismissListener dismListener, SpannableStringBuilder tmpText, int comCode, boolean addFooter) {

		// The command code is recorded only when a dismiss listener is given.
		if (dismListener != null)
			_ItemListPage.mComCode = comCode;

		SpannableStringBuilder text = prepareHelpTextWithLinkAndTranslation(context, tmpText, Settings.sHelpTextBoW);
		// With addFooter, everything from the first newline followed by four em dashes to the end
		// is removed. Bullets are handled on that range before the text is deleted.
		if (addFooter) {
			String tmpString = text.toString();
			int posOfLine = tmpString.indexOf("\n\u2014\u2014\u2014\u2014");
			if (posOfLine >= 0) {
				int posEnd = tmpString.length();
				Alerts.removeBullets(text, posOfLine, posEnd);
				text.delete(posOfLine, posEnd);
			}
		}

		// Replace the "nnnn" placeholder by the app's version name.
		if (comCode == 144) {
			try {
				String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).versionName;
				// Only the first "nnnn" is replaced; 4 is its length.
				int posVersion = text.toString().indexOf("nnnn");
				text.delete(posVersion, posVersion + 4);
				text.insert(posVersion, versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Tools.handleException(context, e);
			}
		}

		int help_icon = R.drawable.ic_dialog_info;
		int positiveButton = R.string.ok_button, middleButton = 0, negativeButton = R.string.cancel_button;
		boolean usesLinks = sLinkStart != null;

		switch (comCode) {
			case 60:
			case 154:
				help_icon = 0;
				negativeButton = R.string.manual_connect_button;
				positiveButton = R.string.auto_connect_button;
				middleButton = R.string.cancel_button;
				break;
			case 134:
				negativeButton = R.string.exit_help_button;
				positiveButton = R.string.back_button;
				break;
			case 144:
				negativeButton = R.string.privacy_button;
				middleButton = R.string.change_log_menu;
				help_icon = R.drawable.icon;
				break;
			case 145:
				if (!Settings.isStarterMode)
					negativeButton = R.string.tutorial_button;
				else
					negativeButton = 0;
				break;
			case 153:
				positiveButton = R.string.quizlet_button;
				break;
			case 156:
				positiveButton = R.string.studystack_button;
				break;
			case 157:
				positiveButton = R.string.fce_button;
				break;
			case 161:
				help_icon = 0;
				break;
			case 171:
				positiveButton = R.string.continue_button;
				negativeButton = R.string.back_button;
				break;
			case 186:
				negativeButton = 0;
				break;
			case 215:
				negativeButton = R.string.attach_file_button;
				middleButton = Settings.isExpertMode ? R.string.set_email_button : R.string.five_stars_button;
				help_icon = R.drawable.icon;
				positiveButton = R.string.email_me_button;
				break;
			case 225:
				positiveButton = R.string.prev_button;
				negativeButton = R.string.next_button;
				middleButton = R.string.concepts_button;
				break;
			case 231:
				help_icon = R.drawable.ic_warn;
				positiveButton = R.string.share_button;
				break;
			case 250:
				positiveButton = R.string.back_button;
				negativeButton = 0;
				break;
			case 347:
				positiveButton = R.string.memrise_button;
				break;
			default:
				negativeButton = R.string.features_button;
				break;
		}

		// Without a dismiss listener there is never a second button, so a single-button dialog is
		// shown.
		if (dismListener == null)
			negativeButton = 0;

		// Button count follows the ids: no negative button gives one, no middle button gives two,
		// otherwise three.
		if (negativeButton == 0)
			oneButton(context, dismListener, sHelpCaption, text, sConfigText, usesLinks, help_icon,
					context.getString(positiveButton), null, null);
		else if (middleButton == 0)
			twoButtons(context, dismListener, sHelpCaption, text, sConfigText, usesLinks, help_icon,
					positiveButton, negativeButton);
		else
			threeButtons(context, dismListener, sHelpCaption, text, sConfigText, usesLinks, help_icon,
					positiveButton, negativeButton, middleButton);
	}

	private static SpannableStringBuilder prepareHelpTextWithLinkAndTranslation(Context context, SpannableStringBuilder tmpText, boolean blackOnWhite) {
		SpannableStringBuilder text;
		// && binds tighter than ||: mode 2 always translates, mode 1 only while native texts are
		// active.
		if (Settings.sHelpLanguageMode == 1 && Settings.sAreNativeTextsActive || Settings.sHelpLanguageMode == 2) {
			// The English text's hash keys mHashTranslations, which yields a base name; the string
			// resource "<name>_<language>" is the translation. An unknown hash gives a null name,
			// so the lookup is for "null_<language>".
			long hashValue = getHelpHash(tmpText.toString());
			String language = Tools.getLangShortForTranslation(((ContextWrapper) context));
			int targetLang = 5;
			readInTranslations(context, language, targetLang);
			String textName = mHashTranslations.get(String.valueOf(hashValue));
			int resId = context.getResources().getIdentifier(textName + "_" + language, "string", context.getPackageName());
			// getIdentifier returns 0 when no such resource exists; the untranslated text is then
			// used.
			if (resId != 0) {
				SpannableStringBuilder translatedText = new SpannableStringBuilder();
				translatedText.append(context.getText(resId));
				translatedText = prepareHelpTextwithLink(context, translatedText, tmpText, false, false, false);
				text = new SpannableStringBuilder();
				text.append(translatedText);
			} else
				text = prepareHelpTextwithLink(context, tmpText);
		} else
			text = prepareHelpTextwithLink(context, tmpText, false, false, blackOnWhite);
		return text;
	}

	public static CharSequence[] getTranslatedArray(Context context, CharSequence[] sequences) {

		// Translates the array in place and returns the same array; mode 0 leaves it unchanged.
		if (Settings.sHelpLanguageMode != 0) {
			String language = Tools.getLangShortForTranslation(((ContextWrapper) context));
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = getTranslatedText(context, sequences[i], language);
			}
		}
		return sequences;
	}

	private static CharSequence getTranslatedText(Context context, CharSequence tmpString) {
		return getTranslatedText(context, tmpString, Tools.getLangShortForTranslation(((ContextWrapper) context)), 0);
	}

	private static CharSequence getTranslatedText(Context context, CharSequence tmpString, int liveSwitch) {
		return getTranslatedText(context, tmpString, Tools.getLangShortForTranslation(((ContextWrapper) context)), liveSwitch);
	}

	private static CharSequence getTranslatedText(Context context, CharSequence tmpString, String language) {
		return getTranslatedText(context, tmpString, language, 0);
	}

	/**
	 * liveSwitch 0 returns the plain translation. 1 returns the translation headed by a tappable
	 * flag, and any other value returns the original headed by its flag. Tapping a flag swaps the
	 * TextView to the other text. Without a translation resource, origString comes back unchanged.
	 */
	private static CharSequence getTranslatedText(Context context, CharSequence origString, String language, int liveSwitch) {
		long hashValue = getHelpHash(origString.toString());

		int targetLang = 5;
		readInTranslations(context, language, targetLang);
		String textName = mHashTranslations.get(String.valueOf(hashValue));
		int resId = context.getResources().getIdentifier(textName + "_" + language, "string", context.getPackageName());
		if (resId != 0) {
			if (liveSwitch == 0)
				return context.getText(resId);
			else {
				// Mode liveSwitch.
				final SpannableStringBuilder ssbE = new SpannableStringBuilder("E");
				// One placeholder character that the ImageSpan below renders as the flag.
				final int flagLengthE = ssbE.length();
				ssbE.append("\n").append(context.getText(resId));
				ssbE.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, flagLengthE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssbE.setSpan(new ImageSpan(context, R.drawable.flag_en_sm), 0, flagLengthE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				final SpannableStringBuilder ssb = new SpannableStringBuilder("T");
				final int flagLengthT = ssb.length();
				ssb.append("\n").append(origString);
				ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ImageSpan(context, R.drawable.flag_de_sm), 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Tapping the flag switches between both texts.
				ssbE.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						((TextView) view).setText(ssb);
					}
				}, 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View view) {
						((TextView) view).setText(ssbE);
					}
				}, 0, flagLengthT, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				if (liveSwitch == 1)
					return ssbE;
				else
					return ssb;
			}
		}
		return origString;
	}

	/**
	 * helpIds[0] is the intro text; every later id must hold "heading++...::link**body" with "++",
	 * "::" and "**" present, or the substring calls throw. The body runs from after "**" up to but
	 * not including the last character.
	 */
	static CharSequence prepareHelpTextwithLink(Context context, int helpIds[], boolean addAvailabilityEtc) {

		CharSequence englishString = context.getText(helpIds[0]);
		SpannableStringBuilder tmpNativeText = new SpannableStringBuilder();
		SpannableStringBuilder tmpEnglishText = new SpannableStringBuilder();
		String language = Tools.getLangShortForTranslation(((ContextWrapper) context));
		if (Settings.sHelpLanguageMode == 1 && Settings.sAreNativeTextsActive || Settings.sHelpLanguageMode == 2) {
			tmpNativeText.append(getTranslatedText(context, englishString, language));
			tmpEnglishText.append(englishString);
		} else
			tmpNativeText.append(englishString);
		tmpNativeText.append("\n");

		String heading = "";
		for (int i = 1; i < helpIds.length; i++) {
			CharSequence helpLinkText = context.getText(helpIds[i]);
			String helpLinkTmp = helpLinkText.toString();
			String translation = "";
			if (Settings.sHelpLanguageMode == 1 && Settings.sAreNativeTextsActive || Settings.sHelpLanguageMode == 2) {
				String headingTmp = helpLinkTmp.toString();
				headingTmp = headingTmp.substring(0, headingTmp.indexOf("++")).toString();
				// Keeps the English heading without its mode tag so it can be shown in italics
				// under the translated heading.
				translation = PATTERN_MODE_BRACKETS.matcher(headingTmp).replaceAll("");
				helpLinkText = getTranslatedText(context, helpLinkText, language);
			}
			helpLinkTmp = helpLinkText.toString();
			heading = helpLinkTmp.substring(0, helpLinkTmp.indexOf("++")).toString();
			String link = helpLinkTmp.substring(helpLinkTmp.indexOf("::") + 2, helpLinkTmp.indexOf("**")).toString();
			// Strips the mode tags so they never show in the heading.
			heading = heading.replace("[BM] ", "");
			heading = heading.replace("[AM] ", "");
			heading = heading.replace("[EM] ", "");
			int atPos = link.indexOf("[[");
			int atEnd = link.indexOf("]]");
			if (addAvailabilityEtc)
				tmpNativeText.append("\n");
			int attPos = tmpNativeText.length();
			// A "[[" ... "]]" marker in the link part is copied ahead of the heading, its first
			// four characters lowercased in the compact form. Example: "[[A.x]]" becomes "[[a.x]]
			// ".
			if (atPos >= 0 && atEnd >= 0) {
				String abc = link.substring(atPos, atPos + 4);
				if (!addAvailabilityEtc) {
					abc = abc.toLowerCase(Locale.ENGLISH);
				}
				tmpNativeText.append(abc).append(link.substring(atPos + 4, atEnd + 2)).append(" ");
			}
			if (addAvailabilityEtc) {
				// Non-breaking spaces keep the heading from wrapping mid-phrase.
				tmpNativeText.append(heading.replace(" ", "\u00A0"));
				tmpNativeText.setSpan(new RelativeSizeSpan(1.2f), attPos, tmpNativeText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tmpNativeText.setSpan(new UnderlineSpan(), attPos, tmpNativeText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (translation.length() > 0) {
					attPos = tmpNativeText.length();
					tmpNativeText.append("\n").append(translation.replace(" ", "\u00A0"));
					tmpNativeText.setSpan(new RelativeSizeSpan(0.9f), attPos, tmpNativeText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tmpNativeText.setSpan(new StyleSpan(Typeface.ITALIC), attPos, tmpNativeText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tmpNativeText.setSpan(new UnderlineSpan(), attPos, tmpNativeText.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Drops the last character of the entry after the "**" body start.
				tmpNativeText.append("\n").append(helpLinkText.subSequence(helpLinkTmp.indexOf("**") + 2,
						helpLinkText.length() - 1)).append("\n");
			} else
				tmpNativeText.append(heading.replace(" ", "\u00A0")).append("[[L.")
						.append(context.getResources().getResourceEntryName(helpIds[i])).append("]]\n");
		}
		// The English text is passed only when a translation was appended; otherwise null.
		tmpNativeText = prepareHelpTextwithLink(context, tmpNativeText, tmpEnglishText.length() > 0 ? tmpEnglishText : null);
		return tmpNativeText;
	}

	static CharSequence prepareHelpTextWithLink(Context context, int resId) {

		SpannableStringBuilder tmpText;
		try {
			tmpText = new SpannableStringBuilder(context.getText(resId));
		} catch (Exception e) {
			try {
				Tools.logProg(context.getString(resId));
			} catch (Exception e2) {
				Tools.handleException(e2);
			}
			// Shown instead of the resource when reading it fails, so a dialog still appears.
			tmpText = new SpannableStringBuilder("Text could not be converted.\n\nPlease contact developer.");
			Tools.handleException(e);
		}
		return prepareHelpTextWithLinkAndTranslation(context, tmpText, Settings.sHelpTextBoW);
	}

	static CharSequence prepareHelpTextwithLink(Context context, int resId, boolean blackOnWhite) {

		return prepareHelpTextWithLinkAndTranslation(context, new SpannableStringBuilder(context.getText(resId)), blackOnWhite);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder tmpText, boolean blackOnWhite) {

		return prepareHelpTextwithLink(context, tmpText, false, false, blackOnWhite);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder tmpText) {

		return prepareHelpTextwithLink(context, tmpText, false, false, Settings.sHelpTextBoW);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder canLinkText, SpannableStringBuilder nativeText) {

		return prepareHelpTextwithLink(context, canLinkText, nativeText, false, false, Settings.sHelpTextBoW);
	}

	public static SpannableStringBuilder prepareHelpTextwithLink(Context context, SpannableStringBuilder tmpText, boolean showInternLinks,
																 boolean mayBeSplit, boolean blackOnWhite) {
		return prepareHelpTextwithLink(context, tmpText, null, showInternLinks, mayBeSplit, blackOnWhite);
	}

}
