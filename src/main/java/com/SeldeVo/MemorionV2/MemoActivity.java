/*
 * Abstract base activity for the app's screens. onCreate stores self references, switches
 * analytics and crash reporting on or off from Settings and resets Alerts.sAlertDepth. onStart and
 * onStop track whether the screen is visible. Subclasses call enablePageHelp and initBubbleGroup
 * to inflate optional view stubs lazily. The activity also handles the permission request result
 * and result code 207, which sends edited help text as a diff by email.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.LinkedList;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

public abstract class MemoActivity extends Activity implements View.OnTouchListener {
  /**
   * Request code matched in onRequestPermissionsResult; other codes go to the superclass.
   */
  public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

  /**
   * Set to this in onCreate; it is registered as the touch listener for the bubble views.
   */
  protected MemoActivity mThis;
  public Context mContext;
  protected Activity mActivity;

  protected LinearLayout mPageGroup;
  protected LinearLayout mPageContent;

  /**
   * Stays null until initBubbleGroup inflates the stub; a ViewStub can inflate only once, so the
   * null check guards against a second inflate.
   */
  protected ViewGroup mBubbleGroup = null;
  protected TextSwitcher mBubbleTextSwitcher;
  protected ImageView mSmileyManView;

  /**
   * Inflated on the first enablePageHelp(true) call and reused after that.
   */
  protected ViewGroup mPageHelpGroup = null;
  protected Button mPageHelpButton = null;
  protected Button mGestureHelpButton = null;
  protected boolean mInTour = false;
  /**
   * True between onStart and onStop.
   */
  protected boolean mIsActive = true;

  /**
   * Duration passed to ExpandAnimation in enablePageHelp.
   */
  private final int EXPAND_ANIMATION_DURATION = 330;

  private FirebaseAnalytics mFirebaseAnalytics;

  public MemoActivity() {

  }

  protected void gaCreateEvent(String cat) {
    gaCreateEvent(cat, "");
  }

  /**
   * The one-argument overloads call here with an empty or null second argument.
   */
  protected void gaCreateEvent(String cat, String label) {
  }

  protected void gaFuncEvent(String cat) {
    gaFuncEvent(cat, null);
  }

  protected void gaFuncEvent(String cat, String action) {
  }

  protected void gaHelpEvent(String cat, String label) {
  }

  protected void gaStatEvent(String cat, String action, boolean uiAction) {
  }

  protected void gaStatEvent(String cat, int iAction, boolean uiAction) {
  }

  protected void gaTimingEvent(String cat, String name, long value) {
  }

  /**
   * Puts a value into a decimal bucket: 7 gives "7", 345 gives "300-399", 12345 gives "10 000-19
   * 999", and anything from 1 000 000 up gives one shared label.
   */
  private String getLabelFromValue(long value) {
    String hitLabel;

    if (value < 10) {
      hitLabel = String.valueOf(value);
    } else if (value < 100) {
      hitLabel = String.valueOf(value / 10) + "0-" + String.valueOf(value / 10) + "9";
    } else if (value < 1000) {
      hitLabel = String.valueOf(value / 100) + "00-" + String.valueOf(value / 100) + "99";
    } else if (value < 10_000) {
      hitLabel = String.valueOf(value / 1_000) + "000-" + String.valueOf(value / 1_000) + "999";
    } else if (value < 100_000) {
      hitLabel = String.valueOf(value / 10_000) + "0 000-" + String.valueOf(value / 10_000) + "9 999";
    } else if (value < 1_000_000) {
      hitLabel = String.valueOf(value / 100_000) + "00 000-" + String.valueOf(value / 100_000) + "99 999";
    } else {
      hitLabel = ">= 1 000 000";
    }

    return hitLabel;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The references are set before super.onCreate, so code that runs during it already sees them.
    mActivity = this;
    mContext = this;
    mThis = this;
    super.onCreate(savedInstanceState);

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    // Checked on every create, so a change in Settings applies when the next screen is created.
    mFirebaseAnalytics.setAnalyticsCollectionEnabled(Settings.getProgFeedback(this));
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Settings.getCrashReports(this));

    // Alert nesting depth starts again from zero for each new screen and after each stop.
    Alerts.sAlertDepth = 0;
  }

  @Override
  public void onStart() {
    super.onStart();
    mIsActive = true;
  }

  @Override
  public void onStop() {
    mIsActive = false;
    super.onStop();
    Alerts.sAlertDepth = 0;
  }

  protected void enablePageHelp(boolean open, String string) {
    // Opening passes 0 as the grow argument to ExpandAnimation and closing passes 1.
    int grow = open ? 0 : 1;

    if (open) {
      if (mPageHelpGroup == null) {
        mPageHelpGroup = (ViewGroup) ((ViewStub) findViewById(R.id.page_help_stub)).inflate();
        mGestureHelpButton = mPageHelpGroup.findViewById(R.id.gesture_help_button);
      }

      if (mGestureHelpButton != null) {
        // The gesture help button is hidden in starter mode.
        mGestureHelpButton.setVisibility(Settings.isStarterMode ? View.GONE : View.VISIBLE);

        // On API 30 and later, the label includes an icon token that Tools.enrichText expands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          mGestureHelpButton
              .setText(Tools.enrichText(mContext, "Gestures [[R.ic_tap_long]]",
                                        false));
        }
      }
    } else if (mPageHelpGroup != null) {
      mPageHelpGroup.setVisibility(View.GONE);
    }

    // Does nothing if the help stub was never inflated, for example when the first call closes it.
    if (mPageHelpGroup != null) {
      ExpandAnimation expandAni = new ExpandAnimation(mPageHelpGroup, EXPAND_ANIMATION_DURATION, grow, true);
      expandAni.setHeight(getResources().getDimensionPixelSize(R.dimen.functions_height));
      mPageHelpGroup.startAnimation(expandAni);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_ASK_PERMISSIONS:
        // An empty result array, as when the request is interrupted, shows no toast.
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Alerts.shortToast(mContext, R.string.toast_function_can_be_used);
          } else {
            Alerts.shortToast(mContext,
                              R.string.toast_function_will_not_work_to_to_missing_permission);
          }
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only runs while Alerts.sSimplifiedHelpText holds the text that was opened for editing.
    if (requestCode == 207 && resultCode == RESULT_OK && data != null && Alerts.sSimplifiedHelpText != null) {
      String saveString = data.getStringExtra("editText");
      if (saveString.equals(Alerts.sSimplifiedHelpText)) {
        Alerts.shortToast(mContext, "Text unchanged, nothing send.");
      } else {
        // A "Language: " prefix is ten characters, so "Language: de…" gives " (de)"; any other
        // text gives " (en)".
        String langId = (Alerts.sSimplifiedHelpText.startsWith("Language: ")) ?
            " (" + Alerts.sSimplifiedHelpText.substring(10, 12) + ")" : " (en)";

        DiffMatchPatch diffMatchPatch = new DiffMatchPatch();
        // Diffs the original against the edited text and merges small edits into readable chunks
        // before rendering them as HTML.
        LinkedList<DiffMatchPatch.Diff> diffs = diffMatchPatch.diffMain(Alerts.sSimplifiedHelpText, saveString);
        diffMatchPatch.diffCleanupSemantic(diffs);
        String saveStringOut = diffMatchPatch.diffPrettyHtml(diffs) + Alerts.getVersionInfo(mContext).replace("\n", "<br>");

        String saveStringEnd = data.getStringExtra("editText2");
        // The second extra is optional and defaults to empty.
        if (saveStringEnd == null) saveStringEnd = "";
        (new Tools.SendEmailTask())
            .start(mContext, "Memorion Help Bug Report" + langId, saveStringOut, "feedback@app.example", "feedback@app.example", saveStringEnd, "feedback@app.example");
      }
    }
  }

  protected void initBubbleGroup() {
    // Safe to call repeatedly: the stub inflate and the factory setup each run only once, while
    // visibility and the smiley view are set on every call.
    if (mBubbleGroup == null) {
      mBubbleGroup = (ViewGroup) ((ViewStub) findViewById(R.id.bubble_stub)).inflate();
    }

    mBubbleGroup.setVisibility(View.VISIBLE);

    // Create the bubble text switcher
    if (mBubbleTextSwitcher == null) {
      mBubbleTextSwitcher = (TextSwitcher) mBubbleGroup.findViewById(R.id.plots_text);
      mBubbleTextSwitcher.setFactory(
          new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
              TextView t = new TextView(mContext);
              t.setGravity(Gravity.CENTER);

              // Text size is the base dimension times the smiley scaling, so the bubble text
              // scales with the figure.
              float scaling = Tools.getSmileyScaling();
              t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.simple_text_size) * scaling);
              t.setTextColor(getResources().getColor(R.color.button_text));
              t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                             FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

              // Touches on each created TextView reach this activity's onTouch.
              t.setOnTouchListener(mThis);

              return t;
            }
          });

      mBubbleTextSwitcher.setOnTouchListener(mThis);
      mBubbleGroup.setOnTouchListener(mThis);

      // Set the in and out animations/transitions for the text switcher
      Animation in = AnimationUtils.loadAnimation(this, R.anim.shift_in_from_top);
      Animation out = AnimationUtils.loadAnimation(this, R.anim.shift_out_to_bottom);

      mBubbleTextSwitcher.setInAnimation(in);
      mBubbleTextSwitcher.setOutAnimation(out);
    }

    // Looked up again on every call; the lookup is cheap because the group is inflated only once.
    mSmileyManView = (ImageView) mBubbleGroup.findViewById(R.id.smiley_man_view);
  }
}
