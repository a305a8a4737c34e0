/*
 * Shows a page where the user can share the app through stores, messengers, email, a blog link and
 * tutorial videos, and turns each credited share into a friend level and a selectable icon.
 * onClick records the pending action in mRecommendation and either opens a share target at once or
 * shows a chooser dialog whose outcome arrives in onDismiss. prepareAndValidateRecommendation
 * stamps the action with a time window. On return, onResume credits the action only if the user
 * comes back inside that window, then appends it to the stored recommendations.
 * updateRecommendationLevels recounts the per-button tallies, the total, the level and the icon
 * from storage and writes them back. The stored list is newline-separated: total count, level,
 * icon index, then one line per credited action.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Serves as its own click and dialog-dismiss listener, so chooser and icon dialogs report back
 * through onDismiss, with mComCode telling which flow opened the dialog.
 */
public class _FoMPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener {

   private static  String TAG = _FoMPage.class.getSimpleName();

   /**
    * Kinds of pending flow kept in mComCode; onDismiss acts only on the Play, email, blog, video
    * and icon codes.
    */
   private static final int COM_GOOGLE_PLAY = 1000;
   private static final int COM_EMAIL_FRIEND = 1001;
   private static final int COM_BLOG = 1002;
   private static final int COM_WHATSAPP = 1003;
   private static final int COM_VIDEO = 1004;
   private static final int COM_SET_ICON = 1005;
   private static final int COM_FACEBOOK = 1006;
   private static final int COM_TWITTER = 1007;
   private static final int COM_TELEGRAM = 1008;
   private static final int COM_LIBRARY = 1009;

   /**
    * Position of library_button in mRecommendButtonIds; stored action lines starting with "Lib_"
    * are counted there.
    */
   private static final int LIBRARY_IDX = 1;

   /**
    * Offsets in milliseconds from the moment a share starts: it is credited only if the user
    * returns after 10 s and before 5 min, or after 1 min and before 10 min for videos.
    */
   private static final int VALID_MIN_DUR = 10000;
   private static final int VALID_MAX_DUR = 300000;
   private static final int VALID_MIN_DUR_VIDEO = 60000;
   private static final int VALID_MAX_DUR_VIDEO = 600000;

   private DialogInterface.OnDismissListener mOnDismissListener;
   private Activity mActivity;
   private Intent mIntent = null;
   private int mComCode;

   private CardTopNode mTopNode;

   // Index-aligned with MAX_RECOMMENDATIONS and mRecommendIconIds
   private int[] mRecommendButtonIds = {
         R.id.google_play_button,
         R.id.library_button,
         R.id.whatsapp_button,

         R.id.facebook_button,
         R.id.twitter_button,
         R.id.telegram_button,

         R.id.email_button,
         R.id.blog_button,
         R.id.promo_button,

         R.id.tutorial_button, R.id.gestures_i_button, R.id.play_steps_button, R.id.stack_inheritance_button, R.id.mappings_and_themes_button,
         R.id.anki_download_button, R.id.searching_cards_button, R.id.create_cards_on_a_pc_button};

   /**
    * Credit cap per button, index-aligned with mRecommendButtonIds; once a button's count reaches
    * its cap, later taps get an empty validity window and are never credited (the first button
    * stops at 3).
    */
   private final int[] MAX_RECOMMENDATIONS = {3, 20, 20,  30, 30, 100,  10, 10, 10,  10, 10, 10, 10, 10,   10, 10, 10};

   /**
    * Icon drawn on each button, in the same order as mRecommendButtonIds; setRecommendationIcon
    * badges it with that button's count.
    */
   private int[] mRecommendIconIds = {
         R.drawable.ic_simple_google_play,
         R.drawable.ic_button_library,
         R.drawable.ic_simple_whatsapp,
   
   R.drawable.ic_simple_facebook,
   R.drawable.ic_simple_twitter,
   R.drawable.ic_simple_telegram,
   
   R.drawable.ic_simple_feedback,
   R.drawable.ic_simple_blog,
   R.drawable.ic_simple_play_movie,
   
   R.drawable.ic_simple_play_movie,
   R.drawable.ic_simple_play_movie,
   R.drawable.ic_simple_play_movie,
   R.drawable.ic_simple_play_movie,
   R.drawable.ic_simple_play_movie,
   
   R.drawable.ic_simple_play_movie,
   R.drawable.ic_simple_play_movie,
   R.drawable.ic_simple_play_movie};
   
   /**
    * Labels of the video buttons, in the same order as the ids in VIDEO_IDS that onClick launches
    * for them.
    */
   public static int[] sVideoIds = {
         R.string.promo_button,
         R.string.tutorial_button,
         R.string.gestures_i_button,

         R.string.play_steps_button,
         R.string.stack_inheritance_button,
         R.string.mappings_and_themes_button,

         R.string.anki_download_button,
         R.string.searching_cards_button,
         R.string.create_cards_on_a_pc_button};

   /**
    * The first four labels of sVideoIds.
    */
   public static int[] sVideoBMIds = {
         R.string.promo_button,
         R.string.tutorial_button,
         R.string.gestures_i_button,
         R.string.play_steps_button};

   public static String[] VIDEO_IDS = {
         "BukBnA28Fvs",
         "GB3ItR4CCbE",
         "D2JGzoGhw0Y",

         "LT0nYtndNes",
         "5xQ6s46O-7w",
         "sOx5lKMfM5w",

         "5xhVrOXfb-U",
         "TWR6Ip1HyhA",
         "L25ei6MzDl8"};

   /**
    * Arrays sized from mRecommendButtonIds so each index refers to the same button; the names are
    * filled from the button texts in onCreate and serve as the keys matched against stored action
    * lines.
    */
   private Button[] mRecommendButtons = new Button[mRecommendButtonIds.length];
   private String[] mRecommendButtonNames = new String[mRecommendButtonIds.length];
   private int[] mRecommendLevels = new int[mRecommendButtonIds.length];

   private Button mFriendOfMemorion, mWhyButton;
   /**
    * mRecommendLevel is the total credited actions over all buttons; mRecommendation is empty, a
    * bare button name, or "validFrom\tvalidTo\tname" once stamped.
    */
   private int mRecommendLevel = 0;
   private String mRecommendation = "";
   private long mValidMinTime = 0;
   private long mValidMaxTime = 0;

   private int mAddLevel = 0;

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      Tools.configOrientationChange(this);
		setContentView(R.layout.tell_others_page);

      mActivity = this;
      mContext = this;
      mOnDismissListener = this;

      // The page depends on the item list's top node and closes at once when none is loaded.
      getIntent();
      if (_ItemListPage.sTopNode == null) {
         finish();
         return;
      }

      if (Settings.sColorDlgs) findViewById(R.id.page).setBackgroundResource(Tools.sColorDialogBgId);
      // Stored action lines are matched against these label texts, so a changed button label no
      // longer counts entries stored under the old text.
      for(int i = 0; i < mRecommendButtonIds.length; i++) {
         mRecommendButtons[i] = (Button) findViewById(mRecommendButtonIds[i]);
         mRecommendButtons[i].setOnClickListener(this);
         mRecommendButtonNames[i] = mRecommendButtons[i].getText().toString();
      }

      Tools.revertOrderIfNeeded((LinearLayout)findViewById(R.id.bottom_group));

      mFriendOfMemorion = (Button)findViewById(R.id.friend_of_memorion_button);
      mWhyButton = (Button)findViewById(R.id.why_button);
      mFriendOfMemorion.setOnClickListener(this);
      mWhyButton.setOnClickListener(this);
      findViewById(R.id.set_icon_button).setOnClickListener(this);
      findViewById(R.id.ok_button).setOnClickListener(this);

      // Restores a stamped action across recreation, so a share started before the activity was
      // rebuilt can still be credited in onResume.
      if (savedInstanceState != null) {
         mRecommendation = savedInstanceState.getString("recommendation");
      }
      // Defaults to canceled; updateRecommendationLevels switches the result to OK when the total
      // count grew.
      setResult(RESULT_CANCELED, getIntent());

      // The colour spans use fixed character offsets 5–11, 12–14 and 15–23 of the resource text;
      // the text must stay at least 23 characters long, or setSpan throws, and the colours move if
      // the wording changes.
      SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.tell_others_page));
      ssb.setSpan(new ForegroundColorSpan(Color.RED),5,11,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(Color.YELLOW),12,14,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(Color.GREEN),15,23,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView helpButton = (TextView) findViewById(R.id.help_button);
      helpButton.setText(ssb);

      String[] recommendations = Settings.getRecommendations(false);
      // A stored total starting with "0" means nothing has been credited yet, so on a fresh start
      // the explanation dialog opens by itself.
      if (recommendations[0].startsWith("0") && savedInstanceState == null) onClick(mWhyButton);

   }

   @Override
   public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
      // Credits the action only when it is stamped and now lies strictly inside its window.
      // Example: stamped at 1,000,000 as "1010000\t1300000\tname", a return at 1,050,000 is
      // credited, while one at 1,005,000 is not.
      String[] recommendedSplit = mRecommendation.split("\t");
      if (recommendedSplit.length == 3 && System.currentTimeMillis() > Long.parseLong(recommendedSplit[0]) && System.currentTimeMillis() < Long.parseLong(recommendedSplit[1])) {
         Settings.setRecommendations(Settings.sRecommendations + "\n" + recommendedSplit[2]);
         gaStatEvent("recommendation", recommendedSplit[2], true);
      }
      // Cleared in every case so a later resume cannot credit the same action twice; the counts
      // are then rebuilt from storage, which also happens on first start.
      mRecommendation = "";
      updateRecommendationLevels();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("recommendation", mRecommendation);
		super.onSaveInstanceState(outState);
	}

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      return false;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
      // Only request code 207 is handed on to the superclass; other results are just logged.
      if (requestCode == 207) {
         super.onActivityResult(requestCode, resultCode, intent);
      }
   }

   public void onClick(View view) {
      // Every click except the why button drops an uncredited action, so only the latest share can
      // be credited.
      if (view != mWhyButton) mRecommendation = "";
      String videoToLaunch = null;
      switch(view.getId()) {
         case R.id.library_button:
            // Do nothing so far
            break;
         case R.id.google_play_button:
            mComCode = COM_GOOGLE_PLAY;
            mRecommendation = getString(R.string.google_play_button);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2&reviewId=0"));
            shareHelper(R.string.google_play_button, intent, false);
            break;
         case R.id.promo_button:
            // Promo falls through into the tutorial case; the null and empty checks there keep the
            // promo video and name already set.
            videoToLaunch = "BukBnA28Fvs";
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.promo_button);
         case R.id.tutorial_button:
            if (videoToLaunch == null) videoToLaunch = "GB3ItR4CCbE";
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.tutorial_button);
            mComCode = COM_VIDEO;
            // videoHelper shows an app chooser for the video and stamps the action with the video
            // window; onDismiss restamps it once an app is picked.
            videoHelper(R.string.video_button, videoToLaunch);
            break;
         case R.id.gestures_i_button:
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.gestures_i_button);
            mComCode = COM_VIDEO;
            videoHelper(R.string.video_button, "D2JGzoGhw0Y");
            break;
         case R.id.play_steps_button:
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.play_steps_button);
            mComCode = COM_VIDEO;
            videoHelper(R.string.video_button, "LT0nYtndNes");
            break;
         case R.id.stack_inheritance_button:
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.stack_inheritance_button);
            mComCode = COM_VIDEO;
            videoHelper(R.string.video_button, "5xQ6s46O-7w");
            break;
         case R.id.mappings_and_themes_button:
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.mappings_and_themes_button);
            mComCode = COM_VIDEO;
            videoHelper(R.string.video_button, "sOx5lKMfM5w");
            break;
         case R.id.anki_download_button:
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.anki_download_button);
            mComCode = COM_VIDEO;
            videoHelper(R.string.video_button, "5xhVrOXfb-U");
            break;
         case R.id.searching_cards_button:
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.searching_cards_button);
            mComCode = COM_VIDEO;
            videoHelper(R.string.video_button, "TWR6Ip1HyhA");
            break;
         case R.id.create_cards_on_a_pc_button:
            if (mRecommendation.equals("")) mRecommendation = getString(R.string.create_cards_on_a_pc_button);
            mComCode = COM_VIDEO;
            videoHelper(R.string.video_button, "L25ei6MzDl8");
            break;
         case R.id.set_icon_button:
         case R.id.friend_of_memorion_button:
            String[] recommendations = Settings.getRecommendations(true);
            int level = 0;
            int iconIndex = 0;
            if (recommendations.length > 2) {
               level = Integer.parseInt(recommendations[1]);
               iconIndex = Integer.parseInt(recommendations[2]);
            }
            if (level <= 0) {
               Alerts.oneButton(mContext, "The icon can only be chosen if you gained at least one FoM level.");
               break;
            }
            mComCode = COM_SET_ICON;
            // One entry per level from 0 up to the current level, so entry i is splash i; for
            // example, level 2 offers three icons with the stored icon preselected.
            SpannableStringBuilder[] ssb = new SpannableStringBuilder[level+1];
            for(int i = 0; i <= level; i++) {
               ssb[i] = new SpannableStringBuilder(" ");
               Bitmap bmp = BitmapFactory.decodeResource(getResources(), Constants.SPLASH_IDS[i]);
               // Index 0 is used as is, matching the border handling in
               // updateRecommendationLevels.
               if (i != 0) bmp = Tools.cutAway9PatchFromSplash(bmp);
               // Shrinks the splash to 30% of its size, then pads the bottom by a quarter of the
               // new height.
               bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()*3/10, bmp.getHeight()*3/10, false);
               bmp = Tools.extentBmpToBottom(bmp, bmp.getHeight()/4);
               ssb[i].setSpan(new ImageSpan(mContext, bmp), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_select_icon, ssb, iconIndex);
            break;
         case R.id.email_button:
            // Opens only a mailto target with a subject; the body is added in onDismiss once the
            // user has picked an email app.
            Intent send = new Intent(Intent.ACTION_SENDTO);
            String uriText = "mailto:";
            Uri emailUri = Uri.parse(uriText);
            send.setData(emailUri);
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{"", ""});
            send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_text));
            mComCode = COM_EMAIL_FRIEND;
            mRecommendation = getString(R.string.email_friend_button);
            shareHelper(R.string.email_friend_button, send, false);
            break;
         case R.id.telegram_button:
            PackageManager pm = getPackageManager();
            intent = null;
            try {
               // Message and store link are URL-encoded because they are placed into the query of
               // the share URL.
               String message = URLEncoder.encode(getString(R.string.telegram_message_text), "UTF-8");
               String url = URLEncoder.encode("https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2", "UTF-8");
               String request = String.format("https://telegram.me/share/url?url=%s&text=%s", url, message);
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request));
               startActivity(Intent.createChooser(intent, getString(R.string.share_on_telegram)));
            } catch (Exception e) {
               Tools.handleException(e);
            }
            mComCode = COM_TELEGRAM;
            mIntent = intent;
            mRecommendation = getString(R.string.telegram_button);
            // Telegram has no dialog step, so the action is stamped right after the chooser
            // starts.
            prepareAndValidateRecommendation(false);
            break;
         case R.id.whatsapp_button:
            pm = getPackageManager();
            try {
               intent = new Intent(Intent.ACTION_SEND);
               // getPackageInfo throws NameNotFoundException when the app is absent, which leads
               // to the toast and a return with nothing pending.
               pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
               intent.setPackage("com.whatsapp");
               intent.setType("text/plain");
               String strMessage = getString(R.string.whatsapp_message_text, "http://www.youtube.com/watch?v=" + "BukBnA28Fvs", "https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2");
               intent.putExtra(Intent.EXTRA_TEXT, strMessage);
               mRecommendation = getString(R.string.whatsapp_button);
               mComCode = COM_WHATSAPP;
               mIntent = intent;
               // Stamped before the chooser starts, so time spent in the other app counts toward
               // the window.
               prepareAndValidateRecommendation(false);
               startActivity(Intent.createChooser(intent, getString(R.string.share_on_whatsapp)));
            } catch (PackageManager.NameNotFoundException e) {
               Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
               return;
            }
            break;
         case R.id.facebook_button:
            pm = getPackageManager();
            try {
               intent = new Intent(Intent.ACTION_SEND);
               pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
               intent.setPackage("com.facebook.katana");
               intent.setType("text/plain");
               intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2");
               startActivity(Intent.createChooser(intent, getString(R.string.share_on_facebook)));
            } catch (PackageManager.NameNotFoundException e) {
               // No Facebook app: share through the web sharer
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + "https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2"));
               startActivity(Intent.createChooser(intent, getString(R.string.share_on_facebook)));
            }
            mIntent = intent;
            mRecommendation = getString(R.string.facebook_button);
            prepareAndValidateRecommendation(false);
            break;
         case R.id.twitter_button:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                  urlEncode(getString(R.string.twitter_message_text)), urlEncode("https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2"))));
            // Pins the intent to an installed app whose package starts with com.twitter; if
            // several match, the last one wins, and with none the intent stays open for a browser.
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : matches) {
               if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                  intent.setPackage(info.activityInfo.packageName);
               }
            }
            mRecommendation = getString(R.string.twitter_button);
            mComCode = COM_TWITTER;
            mIntent = intent;
            prepareAndValidateRecommendation(false);
            startActivity(Intent.createChooser(intent, getString(R.string.share_on_twitter)));
            break;
         case R.id.blog_button:
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/"));
            mRecommendation = getString(R.string.blog_button);
            mComCode = COM_BLOG;
            shareHelper(R.string.blog_button, intent, false);
            break;
         case R.id.help_button:
            // Code 250 matches no case in onDismiss, so closing a help text changes nothing here.
            mComCode = 250;
            Alerts.showHelpText(this, R.string.tell_others_page_help);
            break;
         case R.id.why_button:
            mComCode = 250;
            Alerts.showHelpText(mContext, R.string.hint_why_friends_of_memorion);
            break;
         case R.id.ok_button:
            finish();
            break;
      }
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Only a positive button press acts; any other way of closing leaves the pending action as
      // it was.
      if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
         switch(mComCode) {
            case COM_GOOGLE_PLAY:
            case COM_EMAIL_FRIEND:
            case COM_BLOG:
            case COM_VIDEO:
               // Tools.sActivities and Tools.sIntent hold the candidate apps and intent prepared
               // by the Tools helper, and sIntResult is the chosen index; a negative index or a
               // missing list drops the action.
               if (Alerts.sIntResult >= 0 && Tools.sActivities != null) {
                  ResolveInfo ri = Tools.sActivities.get(Alerts.sIntResult);
                  Tools.sIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                  if (mComCode == COM_EMAIL_FRIEND) {
                     Tools.sIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                     Tools.sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                     // The body depends on the chosen app's label: Gmail gets an HTML body, while
                     // any other email app gets plain text with the same video and store links.
                     if (Alerts.sTextResult.trim().equals("Gmail")) {
                        getString(R.string.gmail_message_text, "http://www.youtube.com/watch?v=" + "BukBnA28Fvs", "https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2");
                        Tools.sIntent.setType("text/html");
                        Tools.sIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.gmail_message_text, "http://www.youtube.com/watch?v=" + "BukBnA28Fvs", "https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2")));
                        Tools.sIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(getString(R.string.gmail_message_text, "http://www.youtube.com/watch?v=" + "BukBnA28Fvs", "https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2")));
                     } else {
                        Tools.sIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_message_text, "http://www.youtube.com/watch?v=" + "BukBnA28Fvs", "https://play.google.com/store/apps/details?id=com.SeldeVo.MemorionV2"));
                     }
                  }
                  try {
                     startActivity(Tools.sIntent);
                  } catch (SecurityException e) {
                     Alerts.oneButton(mContext, "There has been a issue with Android starting another app.\nE.g. starting YouTube with the default browser Opera does not work.\n\nSorry for the inconvenience.");
                     Tools.handleException(e);
                  } catch (Exception e) {
                     Alerts.oneButton(mContext, "There has been a issue with Android starting another app.\n\nSorry for the inconvenience.");
                     Tools.handleException(e);
                  }
                  // Clearing the list keeps a later dismiss from launching a stale selection.
                  Tools.sActivities = null;
                  // Restamps the window from the moment the chosen app starts, using the longer
                  // window for videos.
                  prepareAndValidateRecommendation(mComCode == COM_VIDEO ? true : false);
               } else {
                  mRecommendation = "";
               }
               break;
            case COM_SET_ICON:
               if (Alerts.sIntResult >= 0) {
                  String[] recommendations = Settings.getRecommendations(false);
                  int newIdx = Alerts.sIntResult;
                  if (recommendations.length > 2) {
                     recommendations[2] = String.valueOf(newIdx);
                     Settings.setRecommendations(Tools.concatStrings(recommendations, "\n"));
                  }
                  updateRecommendationLevels();
               }
               break;
            default:
         }
      }
   }

   // Turns mRecommendation into "validFrom\tvalidTo\tbuttonName"
   private void prepareAndValidateRecommendation(boolean forVideo) {
      // Both bounds are measured from now. Example, non-video: now = 1,000,000 gives a window of
      // 1,010,000 to 1,300,000.
      if (forVideo) {
         mValidMinTime = System.currentTimeMillis() + VALID_MIN_DUR_VIDEO;
         mValidMaxTime = System.currentTimeMillis() + VALID_MAX_DUR_VIDEO;
      } else {
         mValidMinTime = System.currentTimeMillis() + VALID_MIN_DUR;
         mValidMaxTime = System.currentTimeMillis() + VALID_MAX_DUR;
      }
      String[] recommendedSplit = mRecommendation.split("\t");
      // Strip an earlier time prefix
      if (recommendedSplit.length == 3) mRecommendation = recommendedSplit[2];
      // A maxed-out button gets an empty validity window
      int btnIdx = Tools.findInStrings(mRecommendButtonNames, mRecommendation);
      if (btnIdx >= 0 && mRecommendLevels[btnIdx] >= MAX_RECOMMENDATIONS[btnIdx]) mValidMaxTime = mValidMinTime - 1;
      // For a capped button the second number becomes 1,009,999, below the first, so the check in
      // onResume can never pass.
      mRecommendation = mValidMinTime + "\t" + mValidMaxTime + "\t" + mRecommendation;
   }

   private void videoHelper(int buttonLabelId, String videoId) {
      // Called right as the chooser opens; onDismiss stamps again after an app is picked.
      Tools.videoHelper(mContext, mOnDismissListener, buttonLabelId, videoId);
      prepareAndValidateRecommendation(true);
   }

   private void shareHelper(int buttonLabelId, Intent intent, boolean forVideo) {
      Tools.shareHelper(mContext, mOnDismissListener, buttonLabelId, intent, forVideo);
      prepareAndValidateRecommendation(forVideo);
   }

   private void updateRecommendationLevels() {
      // A total in [LEVELS[i], LEVELS[i+1]) gives level i; the final 10000 bounds the top, so the
      // highest level is 10. Example: 7 credited actions give level 2 (6 ≤ 7 < 9).
      final int[] LEVELS =    {  0,  3,  6,  9, 12,  15,  20,  25,  30,  35,  40, 10000};
      final String[] FOM_LEVEL_TEXTS = getResources().getStringArray(R.array.fom_level_texts);

      String[] recommendations = Settings.getRecommendations(true);
      mRecommendLevels = new int[mRecommendButtonIds.length];
      // Check the actions
      for(int i = 3; i < recommendations.length; i++) {
         int btnIdx = Tools.findInStrings(mRecommendButtonNames, recommendations[i]);
         if (btnIdx >= 0) mRecommendLevels[btnIdx]++;
         // "Lib_" entries count for the library button
         else if (recommendations[i].startsWith("Lib_")) {
            mRecommendLevels[LIBRARY_IDX]++;
         }
      }
      int oldRecommendLevel = 0;
      int oldLevel = 0;
      int oldIconIndex = 0;
      if (recommendations.length > 1) {
         oldRecommendLevel = Integer.parseInt(recommendations[0]);
      }
      if (recommendations.length > 2) {
         oldLevel = Integer.parseInt(recommendations[1]);
         oldIconIndex = Integer.parseInt(recommendations[2]);
      }
      mRecommendLevel = 0;
      for(int j = 0; j < mRecommendButtonIds.length; j++) {
         setRecommendationIcon(j);
         mRecommendLevel += mRecommendLevels[j];
      }
      int newLevel = 0;
      for(int i = 0; i < LEVELS.length-1; i++) {
         if (LEVELS[i] <= mRecommendLevel && mRecommendLevel < LEVELS[i+1]) newLevel = i;
      }
      recommendations[1] = String.valueOf(newLevel);
      int newIconIndex = newLevel;

      // A matching volunteers code adds four extra icons; the min keeps the index inside
      // SPLASH_IDS.
      if (Tools.findInStrings(Constants.BONUS_CODES, Settings.sVolunteersCode) >= 0) newIconIndex +=4; // Volunteers get four extra icons
      newIconIndex = Math.min(newIconIndex, Constants.SPLASH_IDS.length -1);
      // The chosen icon survives recomputes while the level holds, and is reset to the new level's
      // icon when the level changes.
      if (oldLevel != newLevel) oldIconIndex = newIconIndex; // Reset the icon when the level changed

      SpannableStringBuilder fomText;
      int percent;
      int iconId;
      // At index 0 the text is formatted with the actions still missing for level 1 (one credited
      // gives 2), and a smiley is drawn at 20/10, twice its size; otherwise the chosen splash is
      // drawn at 7/10 of its size.
      if (newIconIndex == 0) {
         fomText = Tools.addFoM(mContext, Html.fromHtml(String.format(FOM_LEVEL_TEXTS[newIconIndex], LEVELS[1] - mRecommendLevel)), 4);
         percent = 20;
         iconId = R.drawable.ic_smiley_m1;
      } else {
         fomText = Tools.addFoM(mContext, Html.fromHtml(FOM_LEVEL_TEXTS[newIconIndex]), 4);
         percent = 7;
         // Modulo 11 keeps the stored icon index within the first eleven splashes.
         iconId = Constants.SPLASH_IDS[oldIconIndex % 11];
         if (Tools.findInStrings(Constants.BONUS_CODES, Settings.sVolunteersCode) >= 0) {
            fomText.append(Html.fromHtml("<br/><br/><b><i><big>Volunteer</big></i></b>"));
         }
      }

      mFriendOfMemorion.setText(fomText);
      Bitmap bmp = BitmapFactory.decodeResource(getResources(), iconId);
      // The first splash has no 9-patch border to cut away
      if (oldIconIndex != 0) {
         bmp = Tools.cutAway9PatchFromSplash(bmp);
      }
      bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()* percent /10, bmp.getHeight()* percent /10, false);
      Drawable face = new BitmapDrawable(getResources(), bmp);
      mFriendOfMemorion.setCompoundDrawablesWithIntrinsicBounds(face,null,null,null);
      // Compared with the total stored before this recount, so the caller gets OK only when a new
      // action was credited.
      if (mRecommendLevel > oldRecommendLevel) setResult(RESULT_OK, getIntent());

      // Thanks the user only on a rise in level, not on every credited action.
      if (newLevel > oldLevel) {
         SpannableStringBuilder ssb = new SpannableStringBuilder("Thank you!\n\nYou have reached a new FoM level");
         Tools.addFoM(mContext, ssb, 4);
         Alerts.oneButton(mContext, ssb);
      }

      // Writes back the total, the level set above and the kept icon; the next recount compares
      // against these values.
      recommendations[0] = String.valueOf(mRecommendLevel);
      recommendations[2] = String.valueOf(oldIconIndex);
      Settings.setRecommendations(Tools.concatStrings(recommendations, "\n"));

      // Publishes the level and icon to the item list page's static fields.
      _ItemListPage.mFoMLevel = newIconIndex;
      _ItemListPage.mFoMIcon = oldIconIndex;
   }

   private void setRecommendationIcon(int idx) {
      // A button with no credits gets its plain resource icon; otherwise the icon is copied to a
      // mutable ARGB_8888 bitmap so a red badge with the count can be drawn onto it.
      if (mRecommendLevels[idx] == 0) {
         mRecommendButtons[idx].setCompoundDrawablesWithIntrinsicBounds(mRecommendIconIds[idx], 0, 0, 0);
      } else {
         Bitmap bIcon = BitmapFactory.decodeResource(getResources(), mRecommendIconIds[idx]);
         bIcon = bIcon.copy(Bitmap.Config.ARGB_8888, true);
         Tools.addRedCircleWithNumber(bIcon, mRecommendLevels[idx], 1, false, true, false);
         mRecommendButtons[idx].setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bIcon), null, null, null);
      }
   }

   /**
    * Wraps the checked exception as unchecked so callers can encode inline, for example inside
    * String.format; UTF-8 is a charset every Java platform must support.
    */
   public String urlEncode(String s) {
      try {
         return URLEncoder.encode(s, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException("URLEncoder.encode() failed for " + s);
      }
   }

}
