/*
 * Abstract list-activity base that the app's list screens share. Creation applies the analytics
 * and crash-report opt-ins from Settings and resets Alerts.sAlertDepth, which onStop also resets.
 * mIsActive is true between onStart and onStop. It lazily inflates two stubs: a page-help panel
 * shown with an expand animation and a bubble TextSwitcher. It also handles permission request 123
 * and help-text edit result 207; for the latter it emails a diff of the edited help text.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.LinkedList;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

/**
 * onTouch from View.OnTouchListener is not implemented here, so each concrete subclass supplies
 * it; the bubble views register this activity as their touch listener.
 */
public abstract class MemoListActivity extends ListActivity implements View.OnTouchListener {

	protected ViewGroup mBubbleGroup = null;
	protected TextSwitcher mBubbleTextSwitcher;
	protected ImageView mSmileyManView;
	private FirebaseAnalytics mFirebaseAnalytics;

	public Context mContext;
	protected Activity mActivity;
	protected MemoListActivity mThis;
	protected ViewGroup mPageHelpGroup = null;
	protected Button mPageHelpButton = null, mGestureHelpButton = null;
	protected boolean mInTour = false;
	protected boolean mIsActive = true;

	protected void enablePageHelp(boolean pOn, String pMsg) {
		final int duration = EXPAND_ANIMATION_DURATION;
		// Current visibility; together with pOn it decides whether an open or close animation is
		// needed.
		boolean on = mPageHelpGroup != null && mPageHelpGroup.getVisibility() == View.VISIBLE;
		if (pOn)  {
			if (mPageHelpGroup == null) {
				// The stub is inflated only once, on the first enable; the ViewStub cannot be
				// inflated a second time.
				mPageHelpGroup = (ViewGroup) ((ViewStub) findViewById(R.id.page_help_stub)).inflate();
				mGestureHelpButton = (Button)mPageHelpGroup.findViewById(R.id.gesture_help_button);
			}
			if (mGestureHelpButton != null) {
				// The gesture button is hidden in starter mode.
				mGestureHelpButton.setVisibility(Settings.isStarterMode ? View.GONE : View.VISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					mGestureHelpButton.setText(Tools.enrichText(mContext, "Gestures [[R.ic_tap_long]]", false));
			}
		}
		// The animation runs only when the requested state differs from the current one. For
		// example, if the panel is already visible and pOn is true, nothing happens. Disabling a
		// panel that was never inflated also does nothing.
		if (mPageHelpGroup != null && (on ^ pOn)) {
			// Passes 0 when opening and 1 when closing, with the target height taken from
			// functions_height.
			ExpandAnimation dialogExpandAnim = new ExpandAnimation(mPageHelpGroup, duration, pOn ? 0 : 1, true);
			dialogExpandAnim.setHeight(getResources().getDimensionPixelSize(R.dimen.functions_height));
			mPageHelpGroup.startAnimation(dialogExpandAnim);
		}
	}

	private final int EXPAND_ANIMATION_DURATION = 330;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, so these references exist for everything that runs
		// afterwards.
		mActivity = this;
		mContext = this;
		mThis = this;

		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Analytics and crash reporting follow the user's Settings choices on every activity
		// creation.
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(Settings.getProgFeedback(this));
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Settings.getCrashReports(this));
		Alerts.sAlertDepth = 0;
	}

	@Override
	public void onStart() {
		mIsActive = true;
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared after super.onStop, the reverse order of onStart, which sets the flag before
		// calling super.
		mIsActive = false;
		Alerts.sAlertDepth = 0;
	}

	protected void gaStatEvent(String pEvent, int pValue, boolean pUsrEvent) {
		try {
			if (Settings.sProgFeedback) {
			}
		} catch (Exception e) {
			Tools.handleException(e);
		}

	}

	protected void gaStatEventDirect(String pEvent, int pValue, boolean pUsrEvent) {
		gaStatEvent(pEvent, pValue, pUsrEvent);
	}

	protected void gaCreateEvent(String pEvent) {  // Abdeckung für statistische Daten
		gaCreateEvent(pEvent, "");
	}

	protected void gaCreateEvent(String pEvent, String pValue) {
	}

	protected void gaFuncEvent(String pEvent) {  // Abdeckung für statistische Daten
		// The cast selects the String overload; a bare null would be ambiguous between the String
		// and String[] overloads.
		gaFuncEvent(pEvent, (String) null);
	}

	protected void gaFuncEvent(String pEvent, String pValue) {
	}

	/**
	 * A null or empty array logs a single "NoSelection" event; otherwise one event is logged per
	 * value.
	 */
	protected void gaFuncEvent(String pEvent, String[] pValues) {  // Abdeckung für statistische Daten
		if (pValues == null || pValues.length <= 0)
			gaFuncEvent(pEvent, "NoSelection");
		else
			for (int i = 0; i < pValues.length; i++)
				gaFuncEvent(pEvent, pValues[i]);
	}

	protected void gaHelpEvent(String pEvent, String pValue) {
	}

	protected void gaTimingEvent(String pEvent, String pValue, long pTime) {
	}

	protected void gaMsgEvent(String pEvent, String pMsg) {
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 123: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {
					// Only the first permission's result is checked.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Alerts.shortToast(mContext, R.string.toast_function_can_be_used);
					} else {
						Alerts.shortToast(mContext, R.string.toast_function_will_not_work_to_to_missing_permission);
					}
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (requestCode == 207 && resultCode == Activity.RESULT_OK && data != null && resultCode == Activity.RESULT_OK && data != null) {
			if (Alerts.sSimplifiedHelpText != null) {
				String res0 = data.getStringExtra("editText");
				// Assumes the "editText" extra is present, since a null here would fail on equals;
				// unchanged text is not sent.
				if (res0.equals(Alerts.sSimplifiedHelpText)) {
					Alerts.shortToast(mContext, "Text unchanged, nothing send.");
					return;
				}
				// The prefix "Language: " is 10 characters long, so characters 10–11 are the
				// language code. For example, "Language: de…" gives " (de)", and any other text
				// defaults to " (en)".
				String lang = Alerts.sSimplifiedHelpText.startsWith("Language: ") ? " (" + Alerts.sSimplifiedHelpText.substring(10, 12) + ")" : " (en)";
				DiffMatchPatch dmp = new DiffMatchPatch();
				// The semantic diff between the original and edited help text, rendered as HTML
				// with version info appended, forms the report body.
				LinkedList<DiffMatchPatch.Diff> diff = dmp.diffMain(Alerts.sSimplifiedHelpText, res0);
				dmp.diffCleanupSemantic(diff);
				String user = dmp.diffPrettyHtml(diff);
				user += Alerts.getVersionInfo(mContext).replace("\n", "<br>");
				res0 = data.getStringExtra("editText2");
				if (res0 == null)
					res0 = "";
				(new Tools.SendEmailTask()).start(mContext, "Memorion Help Bug Report" + lang, user, "helpdesk@mail.example", "helpdesk@mail.example", res0,
						"helpdesk@mail.example");


			}

		}
	}

	protected void initBubbleGroup() {
		initBubbleGroup(Gravity.CENTER);
	}

	/**
	 * Repeated calls only make the group visible again. The factory, and so the gravity, is set
	 * only on the first call, so a later call with different gravity changes nothing.
	 */
	protected void initBubbleGroup(final int gravity) {
		if (mBubbleGroup == null) {
			mBubbleGroup = (ViewGroup) ((ViewStub) findViewById(R.id.bubble_stub)).inflate();
		}
		mBubbleGroup.setVisibility(View.VISIBLE);
		if (mBubbleTextSwitcher == null) {
			mBubbleTextSwitcher = (TextSwitcher) mBubbleGroup.findViewById(R.id.plots_text);
			mBubbleTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

				@Override
				public View makeView() {
					TextView textView = new TextView(mContext);
					textView.setGravity(gravity);
					textView.setId(R.id.bubble_text);
					float scaling = Tools.getSmileyScaling();
					// Text size is the simple_text_size dimension multiplied by the smiley scaling
					// factor.
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaling * getResources().getDimension(R.dimen.simple_text_size));
					textView.setTextColor(getResources().getColor(R.color.button_text));
					textView.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

					textView.setMovementMethod(LinkMovementMethod.getInstance());
					textView.setOnTouchListener(mThis);

					return textView;
				}
			});
			mBubbleTextSwitcher.setOnTouchListener(mThis);
			Animation in = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_top);
			Animation out = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_bottom);
			mBubbleTextSwitcher.setInAnimation(in);
			mBubbleTextSwitcher.setOutAnimation(out);
		}
		mSmileyManView = (ImageView) mBubbleGroup.findViewById(R.id.smiley_man_view);
	}

	/**
	 * Maps a count to a decade-bucket label. For example, 4567 becomes "4000-4999", 45678 becomes
	 * "40 000-49 999", and anything from 1 000 000 up becomes ">= 1 000 000". Negative values fall
	 * into the first branch unchanged.
	 */
	private String getLabelFromValue(long value) {
		String result;
		if (value < 10) {
			result = String.valueOf(value);
		} else if (value < 100) {
			value /= 10;
			result = String.valueOf(value) + "0-" + String.valueOf(value) + "9";
		} else if (value < 1000) {
			value /= 100;
			result = String.valueOf(value) + "00-" + String.valueOf(value) + "99";
		} else if (value < 10000) {
			value /= 1000;
			result = String.valueOf(value) + "000-" + String.valueOf(value) + "999";
		} else if (value < 100000) {
			value /= 10000;
			result = String.valueOf(value) + "0 000-" + String.valueOf(value) + "9 999";
		} else if (value < 1000000) {
			value /= 100000;
			result = String.valueOf(value) + "00 000-" + String.valueOf(value) + "99 999";
		} else {
			result = ">= 1 000 000";
		}
		return result;
	}
}
