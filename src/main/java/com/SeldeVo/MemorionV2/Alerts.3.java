package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is static, so only one dialog is tracked at a time. Opening another overwrites the
 * paging state and the s* result fields that callers read after dismissal.
 */
public class Alerts implements DialogInterface.OnDismissListener,
        View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnCancelListener, AbsListView.OnScrollListener, View.OnLongClickListener {

    public static Context sContext;
	private static TextSwitcher mTextSwitcher;
	private static TextView mTitleView;
    private static TextView[] mTextViews;
	private static int mTextViewPos = 0;
    static boolean mShowBlackOnWhite = false;
	private static boolean mShowNextTitle = false;
	static int mExpandFlag = 0;

	private static int mItemListComCode, mComCode;

	static final int MT_COLOR = Color.rgb(130, 250, 130);
	public static String TRANSLATION_START_MARKER = "-[(";
	public static String TRANSLATION_END_MARKER = ")]-";

	// Init in method helpList
	private static int[] mHelpIds;
    public static int sButtonResult, sIntResult, sColorResult;
	public static String sTextResult;
	public static String []sItems;
    public static int []sLinkStart = null;
	public static String sHelpCaption = "";
	public static String sConfigText = "";
	public static int sIconId = 0;
	public static boolean sEnforcePosButtonOnRight = false;

	// Currently shown alert
	private static AlertDialog mAlert = null;

	private static int mHelpPos = 0;

	private static Animation mShiftInFromLeft = null;
	private static Animation mShiftOutToLeft = null;
	private static Animation mShiftInFromRight = null;
	private static Animation mShiftOutToRight = null;


	static void showColorPicker(final Context context, DialogInterface.OnDismissListener dialogInterface, CharSequence title, int titleId,
								int init_color, boolean colorDaltonization, boolean darkFont, int nCols, int cancelButtonText, int buttonPositive, int buttonNegative) {

		GridView gridView = (GridView) ColorPicker.getColorPicker(context, init_color, colorDaltonization, darkFont, nCols);
		threeButtons(context, dialogInterface, title, gridView,
				titleId, cancelButtonText, buttonPositive, buttonNegative);

		// Stays -1 if the dialog closes without a cell being picked.
		sIntResult = -1;
		gridView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						sIntResult = position;
						// Adapter items must be Integer colors.
						sColorResult = (Integer)parent.getItemAtPosition(position);
						sButtonResult = DialogInterface.BUTTON_POSITIVE;
						mAlert.dismiss();
					}
				}
		);
	}

	static void showTablePicker(final Context context, DialogInterface.OnDismissListener dialogInterface, CharSequence title, int titleId, CharSequence[] items,
								int init_item, int cancelButtonText, int buttonPositive, int buttonNegative) {

		GridView gridView = (GridView) TablePicker.getTablePicker(context, items, init_item);
		// sItems holds string copies of the items, overwriting any from an earlier picker.
		sItems = new String[items.length];
		for (int i = sItems.length-1; i >= 0; i--)
			sItems[i] = items[i].toString();
		threeButtons(context, dialogInterface, title, gridView,
				titleId, cancelButtonText, buttonPositive, buttonNegative);

		// Stays -1 if the dialog closes without a cell being picked. A picked cell reports
		// BUTTON_POSITIVE and closes the dialog.
		sIntResult = -1;
		gridView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						sIntResult = position;
						sTextResult = ((TextView)v).getText().toString();
						sButtonResult = DialogInterface.BUTTON_POSITIVE;
						mAlert.dismiss();
					}
				}
		);

	}

    public static void helpList(final Context context, DialogInterface.OnDismissListener dialogInterface,
								final int[] helpIds, int currentIndex, boolean showTitleNext, final boolean noUserMode, int buttonTextId) {
		helpList(context, dialogInterface, helpIds, currentIndex, showTitleNext, noUserMode, buttonTextId, false, "");
	}

	public static void helpList(final Context context, DialogInterface.OnDismissListener dialogInterface,
								final int[] helpIds, int currentIndex, boolean showTitleNext, final boolean noUserMode, int buttonTextId, String highlightText) {
		helpList(context, dialogInterface, helpIds, currentIndex, showTitleNext, noUserMode, buttonTextId, false, highlightText);
	}

    /**
     * Shows a list of help texts in a dialog, paged with Previous and Next
     *
     * @param context  Context
     * @param dialogInterface  Listener called when the dialog is dismissed
     * @param helpIds  IDs of the help texts
     * @param currentIndex  Index of the text shown first
     */
    public static void helpList(final Context context, DialogInterface.OnDismissListener dialogInterface, final int[] helpIds, int currentIndex,
								boolean showTitleNext, final boolean noUserMode, int buttonTextId, boolean showBlackOnWhite, String highlightText) {

		sContext = context;
		// The item list com code saved here is written back only when the negative button is
		// pressed.
		mItemListComCode = _ItemListPage.mComCode;
 		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		mHelpPos = currentIndex;
		mHelpIds = helpIds;
		mShowNextTitle = showTitleNext;
		boolean showBlackOnWhiteBool;
		if (Settings.sHelpTextBoW || showBlackOnWhite)
			showBlackOnWhiteBool = true;
		else
			showBlackOnWhiteBool = false;

		Activity a = (Activity)context;
		LayoutInflater inflater = a.getLayoutInflater();
		final View layout = inflater.inflate(R.layout.help_with_switcher_dialog, (ViewGroup)a.findViewById(R.id.root_dialog));

		mTitleView = (TextView) layout.findViewById(R.id.title);
		mTitleView.setBackgroundResource(R.drawable.none);
		mTitleView.setTextColor(context.getResources().getColor(R.color.dlg_title));
		if (mTitleView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Before Android O the caption shrinks with its length. With a 44 px title size:
				// under 40 chars 44 px, under 60 chars 38 px, otherwise 34 px.
				mTitleView.setAutoSizeTextTypeUniformWithConfiguration(14, 23, 1, 2);
			} else {
				int textSize = context.getResources().getDimensionPixelSize(R.dimen.dlg_title_size);
				int nTextChars = sHelpCaption.length();
				if (nTextChars < 40)
					mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				else if (nTextChars < 60)
					mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((textSize*19)/22f));
				else
					mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((textSize*17)/22f));
			}
		}

		mTextSwitcher = (TextSwitcher)layout.findViewById(R.id.textswitcher);
		SpannableStringBuilder helpText = getCurrHelpText(context, noUserMode, noUserMode, showBlackOnWhiteBool, highlightText);
		// mShowBlackOnWhite is true only while prepareAlert and buildAndInitAlert run, and is
		// reset below.
		mShowBlackOnWhite = true;
		SpannableStringBuilder titleText = new SpannableStringBuilder(sHelpCaption);
		highlightText(titleText, highlightText, showBlackOnWhiteBool);
		CharSequence alertText = prepareAlert(builder, context, dialogInterface, titleText, helpText,
                null, sConfigText, 0, null, null, mTitleView, runningIdx());
		builder.setView(layout);
		builder.setCancelable(true);

		// Same label rule as in showNextHelp and the neutral handler below. At either end the
		// neutral button closes instead of going back, so all three must stay in sync.
		int btnTextId = (currentIndex == 0 || currentIndex == helpIds.length-1) ? R.string.cancel_button : R.string.prev_button;
		final boolean showBlackOnWhitePrivate = showBlackOnWhiteBool;
		builder
				.setNeutralButton(btnTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sButtonResult = DialogInterface.BUTTON_NEUTRAL;
					}
				})
				.setPositiveButton(R.string.next_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sButtonResult = DialogInterface.BUTTON_POSITIVE;
					}
				})
				.setNegativeButton(buttonTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sButtonResult = DialogInterface.BUTTON_NEGATIVE;
						_ItemListPage.mComCode = mItemListComCode;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						sButtonResult = 0;
					}
				})
		;

		// The factory stores views at mTextViewPos, so the index must be 0 before setFactory.
		// Otherwise a second helpList would write past the two-slot array.
		mTextViews = new TextView[2];
		mTextViewPos = 0;

		// 4 dp in pixels, for example 8 px at density 2.0.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				mTextViews[mTextViewPos] = new TextView(context);
				mTextViews[mTextViewPos].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				mTextViews[mTextViewPos].setTextColor(showBlackOnWhitePrivate ? Color.BLACK : context.getResources().getColor(R.color.dlg_text));
				mTextViews[mTextViewPos].setBackgroundColor(showBlackOnWhitePrivate ? Color.WHITE : context.getResources().getColor(R.color.dlg_background));
				mTextViews[mTextViewPos].setPadding(padding, padding, padding, padding);
				mTextViews[mTextViewPos].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int retval = Tools.onTouch(context, v, event, false);
						// Result codes of Tools.onTouch: 5 and 22 page forward, 6 and 23 page back
						switch (retval) {
							case 5:
							case 22:
								showNextHelp(context, mAlert, true, noUserMode, mTitleView, mTextViews,
										showBlackOnWhitePrivate, highlightText);
								return true;
							case 6:
							case 23:
								showNextHelp(context, mAlert, false, noUserMode, mTitleView, mTextViews,
										showBlackOnWhitePrivate, highlightText);
								return true;
						}
						return false;
					}
				});
				return mTextViews[mTextViewPos++];
			}
		});
		initAnimations(context, 0);
		sEnforcePosButtonOnRight = true;
		buildAndInitAlert(builder, context, dialogInterface,
				sHelpCaption, alertText, sLinkStart != null, sConfigText,
				null, null, mTextViews[1], mTextSwitcher, true);
		mShowBlackOnWhite = false;
		mTextSwitcher.setInAnimation(mShiftInFromRight);
		mTextSwitcher.setOutAnimation(mShiftOutToLeft);

		// The handlers below keep this instance even if mAlert is replaced later.
		final AlertDialog dialog1 = mAlert;

		final TextView[] textViews = mTextViews;
		final TextView titleView = mTitleView;

		mTextSwitcher.setText(helpText);
		final boolean cNoUserMode = noUserMode;
		prepareTextView(context, titleView, (TextView)mTextSwitcher.getCurrentView(), helpText, showBlackOnWhitePrivate, sLinkStart != null, sConfigText);

		// Replacing the button's View.OnClickListener also replaces the default handler. The
		// dialog then stays open, and the builder listeners for this button do not run, so
		// sButtonResult is not set here.
		dialog1.getButton(DialogInterface.BUTTON_NEUTRAL)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If this is the first note or the last Tip
						// ... don't start the animation but close instead
						if (mHelpPos == 0 || mHelpPos == helpIds.length-1)
							dialog1.dismiss();
						else
							showNextHelp(context, dialog1, false, cNoUserMode, titleView, textViews, showBlackOnWhitePrivate, highlightText);
					}
				});

		dialog1.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showNextHelp(context, dialog1, true, cNoUserMode, titleView, textViews,
								showBlackOnWhitePrivate, highlightText);
					}
				});

		// Stays -4 until a handler overwrites it. Negative sets BUTTON_NEGATIVE, and cancel sets
		// 0.
		sButtonResult = -4;
    }

    private static void showNextHelp(Context context, AlertDialog dialog, boolean next, boolean noUserMode, TextView titleView,
									 TextView []textViews, boolean showBlackOnWhite, String highlightText) {
		int duration = 500;
		// At either end the animation runs the other way, the position still wraps around
		boolean animateForward = next;
		// Next on the last page or Previous on the first wraps to the other end. The slide then
		// runs the opposite way and takes longer, 1300 ms instead of 500.
		if (next && mHelpPos == mHelpIds.length-1 || !next && mHelpPos == 0) {
			duration = 1300;
			animateForward = !next;
		}
		if (animateForward) {
			mShiftInFromRight.setDuration(duration);
			mShiftOutToLeft.setDuration(duration);
			mTextSwitcher.setInAnimation(mShiftInFromRight);
			mTextSwitcher.setOutAnimation(mShiftOutToLeft);
		}
		else {
			initAnimations(context, 1);
			mShiftInFromLeft.setDuration(duration);
            mShiftOutToRight.setDuration(duration);
			mTextSwitcher.setInAnimation(mShiftInFromLeft);
			mTextSwitcher.setOutAnimation(mShiftOutToRight);
		}

		if (next)
			mHelpPos = ++mHelpPos % mHelpIds.length;
		else {
			// Java's % keeps the sign of the dividend, so stepping back from 0 gives -1 % n == -1
			// and needs the correction below. With 5 pages, 0 becomes -1 and then 4.
			mHelpPos = --mHelpPos % mHelpIds.length;
			if (mHelpPos < 0)
				mHelpPos += mHelpIds.length;
		}

		Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		int resourceID = mHelpPos == 0 || mHelpPos == mHelpIds.length-1 ? R.string.cancel_button : R.string.prev_button;
		button.setText(resourceID);
		button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// On the last page Next wraps to the first, hence the rewind label.
		resourceID = mHelpPos == mHelpIds.length-1 ? R.string.rewind_button : R.string.next_button;
		button.setText(resourceID);

		CharSequence text = getCurrHelpText(context, noUserMode, noUserMode, showBlackOnWhite, highlightText);
		// Factory calls left mTextViewPos at 2 after the two switcher views were made, so % 2
		// alternates between them. The view that is not on screen gets the next page.
		TextView textView = textViews[mTextViewPos++ % 2];
		text = prepareTextView(context, titleView, textView, text, showBlackOnWhite, sLinkStart != null, sConfigText);

		if (titleView != null)
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		updateHelpAlert(context, dialog, text, titleView, mTextSwitcher, sConfigText, true, sIconId, showBlackOnWhite, highlightText);
	}

	/**
	 * 1-based position, so index 2 of 5 gives " (3/5)".
	 */
	private static CharSequence runningIdx() {
		return " (" + String.valueOf(mHelpPos + 1) + "/" + String.valueOf(mHelpIds.length) + ")";
	}

	private static CharSequence prepareTextView(final Context context, TextView titleView, TextView textView, CharSequence text,
												final boolean bRedOnBlack, boolean linkifyText, final String configText) {
		if (bRedOnBlack) {
			textView.setTextColor(Color.BLACK);
			textView.setBackgroundColor(Color.WHITE);
			mAlert.setInverseBackgroundForced(true);
		}
		else {
			textView.setTextColor(context.getResources().getColor(R.color.dlg_text));
			textView.setBackgroundColor(context.getResources().getColor(R.color.dlg_background));
		}

		// Only a SpannableStringBuilder gets linkified. Clearing sLinkStart also stops the next
		// page from being linkified, since callers pass sLinkStart != null.
		if (!(text instanceof SpannableStringBuilder)) {
            linkifyText = false;
			sLinkStart = null;
        }
		if (linkifyText) {
			Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);

			// The spans are looked up on the original builder, not on the Spannable copy that is
			// set as the text.
			final SpannableStringBuilder shortText = (SpannableStringBuilder)text;
			// The next page is linkified only if sLinkStart is set again before that call.
			sLinkStart = null;
			text = spannable;
			// Long click expands or collapses all clickable spans at once
			textView.setOnLongClickListener(new View.OnLongClickListener() {
				boolean expandAll = true;

				@Override
				public boolean onLongClick(View v) {
					textView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// mExpandFlag is nonzero only while the spans are clicked. It is 1 and -1 on
					// alternate long clicks and 0 otherwise.
					mExpandFlag = expandAll ? 1 : -1;
					MyClickableSpan[] myClickableSpans = shortText.getSpans(0, shortText.length(), MyClickableSpan.class);
					for (int i = 0; i < myClickableSpans.length; i++)
						myClickableSpans[i].onClick(textView);
					expandAll = !expandAll;
					mExpandFlag = 0;
					// Returning false reports the long click as not consumed.
					return false;
				}
			});
		}

		// Links become clickable when the text was linkified or configText contains "Links".
		if (linkifyText || configText.contains("Links")) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			if (bRedOnBlack) {
				textView.setLinkTextColor(Color.rgb(80, 0, 90));
			}
			else
				textView.setLinkTextColor(context.getResources().getColorStateList(R.color.dlg_button_text));
		}
		if (configText.indexOf("SmallFont") >= 0)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		// Stored again on the shown view in updateHelpAlert, so each switcher view carries the
		// title view under key_title_view.
		textView.setTag(R.id.key_title_view, titleView);
		return text;
	}

	private static void updateHelpAlert(Context context, AlertDialog dialog, CharSequence text, TextView title,
										TextSwitcher textSwitcher, String configText, boolean bRedOnBlack, int iconId, boolean showBlackOnWhite, String highlightText) {
		textSwitcher.setText(text);
		textSwitcher.getCurrentView().setTag(R.id.key_title_view, title);

		int resourceId = 0;
		// "[[D.name]]" in configText selects the drawable by name, so "[[D.foo]]" gives name
		// "foo". An unknown name or a missing "]]" falls back to ic_action_help_accent. Without
		// the marker resourceId stays 0.
		if (configText.indexOf("[[D.") >= 0) {
			int posID1 = configText.indexOf("[[D.");
			int posID2 = configText.indexOf("]]", posID1);
			if (posID2 >= 0) {
				String name = configText.substring(posID1+4, posID2);
				resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
				if (resourceId == 0)
					resourceId = R.drawable.ic_action_help_accent;
			}
			else
				resourceId = R.drawable.ic_action_help_accent;
		}

		String captionToSet = sHelpCaption;
		if (title != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			int textSize = context.getResources().getDimensionPixelSize(R.dimen.dlg_title_size);
			int nTextChars = sHelpCaption.length();
			// Page changes use looser length limits (80/120) than the first page (40/60).
			if (nTextChars < 80)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			else if (nTextChars < 120)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((textSize * 19) / 22f));
			else
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((textSize * 17) / 22f));

		}

		// Example: "Intro" (5 chars) becomes "----  Intro  ----". Captions with a translation
		// marker are left unchanged.
		if (configText.contains("h4") && !captionToSet.contains(TRANSLATION_START_MARKER)) {
			if (captionToSet.length() < 15)
				captionToSet = "----  " + captionToSet + "  ----";
			else if (captionToSet.length() < 22)
				captionToSet = "---  " + captionToSet + "  ---";
			else
				captionToSet = "-- " + captionToSet + " --";
		}
		Spannable spannable = (Spannable) Tools.addUserModeIcon(context, captionToSet,
				true, false, new AlertDialog.Builder(context), title, resourceId, false);

		if (title != null && spannable != null) {
			SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(spannable);
			formatTranslatedCaption(spannableBuilder);
			highlightText(spannableBuilder, highlightText, showBlackOnWhite);

			title.setText(Tools.addIconsCurly(context, spannableBuilder, 1));
		}
	}

	/**
	 * Only runs when "**" occurs after index 0. The end marker is deleted before the start marker
	 * is replaced, so pos2 is still valid. pos is taken before these edits, so the spans at pos
	 * line up only when "**" precedes the start marker. Example: "Word** -[(Wort)]-" becomes
	 * "Word* " + newline + "Wort".
	 */
	private static void formatTranslatedCaption(SpannableStringBuilder spannableBuilder) {
		String captionText = spannableBuilder.toString();
		if (captionText.indexOf("**") > 0) {
			boolean bDone = false;
			int pos = captionText.indexOf("**");
			int pos1 = captionText.lastIndexOf(TRANSLATION_START_MARKER), pos2 = captionText.lastIndexOf(TRANSLATION_END_MARKER);
			if (pos1 > 0 && pos2 > pos1) {
				spannableBuilder.setSpan(new RelativeSizeSpan(0.8f), pos1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableBuilder.setSpan(new StyleSpan(Typeface.ITALIC), pos1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableBuilder.delete(pos2, TRANSLATION_END_MARKER.length() + pos2);
				spannableBuilder.replace(pos1, TRANSLATION_START_MARKER.length() + pos1, "\n");
				bDone = true;
			}
			spannableBuilder.setSpan(new RelativeSizeSpan(0.85f), pos, pos + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (!bDone)
				spannableBuilder.setSpan(new SuperscriptSpan(), pos, pos + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableBuilder.setSpan(new ForegroundColorSpan(MT_COLOR), pos, pos + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// One of the two asterisks is dropped, and the spans now cover only the remaining one.
			// The superscript is applied only when there is no translation part.
			spannableBuilder.delete(pos, pos + 1);

		}
	}

	private static void highlightText(SpannableStringBuilder spannableBuilder, String highlightText, boolean showBlackOnWhite) {
		//Highlight words found in the search text
		if (!highlightText.isEmpty()) {
			// Only one pass of double-space removal is made.
			highlightText = highlightText.trim().replace("\n", " ").replace("  ", " ");
			if (!highlightText.equals("")) {

				String[] keywords = highlightText.toLowerCase(Locale.getDefault()).split(" ");

				for (String keyword : keywords) {
					// \Q..\E makes regex characters in the keyword literal. Only the start is
					// anchored with \b, so "cat" also highlights the start of "category".
					Matcher matches = Pattern.compile("\\b\\Q" + keyword + "\\E", Pattern.CASE_INSENSITIVE).matcher(spannableBuilder.toString());
					int backgroundColor;
					if (showBlackOnWhite)
						backgroundColor = Color.rgb(250, 125, 0);
					else
						backgroundColor = Color.rgb(250, 250, 50);

					while (matches.find()) {
						spannableBuilder.setSpan(new StyleSpan(Typeface.BOLD), matches.start(), matches.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannableBuilder.setSpan(new BackgroundColorSpan(backgroundColor), matches.start(), matches.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						spannableBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matches.start(), matches.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}

	/**
	 * The array is changed in place and returned. Every element becomes a SpannableStringBuilder.
	 */
	public static CharSequence[] highlightText(CharSequence[] captions, String highlightText, boolean showBlackOnWhite) {
		for (int i = 0; i < captions.length; i++) {
			SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(captions[i]);
			highlightText(spannableBuilder, highlightText, showBlackOnWhite);
			captions[i] = spannableBuilder;
		}
		return captions;
	}

}
