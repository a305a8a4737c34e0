/*
 * Walks a list of cards one field at a time, showing each field with its search matches marked
 * beside a diff preview of the replaced text, so the user can replace, skip, or hand the remaining
 * work back. onCreate reads the card ids and search settings, takes the database and card tree
 * from _ItemListPage, and compiles the pattern. onResume and the skip logic advance mCardPos and
 * mFieldPos until a field shows a highlighted match. showCurrField reloads the shared mCard, and
 * updateFromTo redraws both previews, also after each edit of the replacement text. Replace All
 * returns the current position and replacement text in the result intent.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import java.util.regex.Pattern;

public class _ReplacePage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener
{
   private static String TAG = "ReplacePage";

   private SharedPreferences    mPrefs;
   private CardDatabase         mDatabase;
   private CardTopNode          mTopNode;
   private CardNode             mSearchNode, mBaseNode;
   private String               mSearchNodeName;
   /**
    * Card ids as decimal strings, split from the comma-separated "inText" extra; empty when the
    * extra is absent, and then the three action buttons are disabled.
    */
   private String[]             mCardIdxs;
   private boolean              mInSelection;
   private TextView             mTitleView;
   private ViewGroup            mTitlebar;
   private LinearLayout         mBottomGroup;
   private Button               mReplaceAllButton, mReplaceButton, mSkipButton;
   protected boolean            mKeyboardVisible = true;
   private Pattern              mPattern;
   private EditText             mSearchView, mReplaceEdit, mFromView, mToView;
   /**
    * mCardPos indexes mCardIdxs and mFieldPos indexes mCard.fields; onCreate resets mFieldFrom to
    * 0 and mFieldTo to the number of search field flags, so the initial 8 is replaced.
    */
   private int                  mCardPos, mFieldPos, mMatchPos, mFieldFrom, mFieldTo = 8;
   private String               mSearchText = "", mCurrText;
   private int                  mSearchMode = 2;
   private boolean              mCaseSensitive = false;
   private boolean[]            mSearchFields = new boolean[] { true, true, true, true, true, true, true, true } ;
   private String               mReplaceText = "";
   private TextView             mPositionView;
   /**
    * One Card object is reused; readCard refills it at each position, so Replace writes back
    * whichever card was shown last.
    */
   private Card                 mCard = new Card("replace");
   /**
    * mComCode records which dialog is open so onDismiss knows what to do; 58 marks the end-of-list
    * notice.
    */
   private int	                mComCode = 0, mComStage = 0;
   final Handler	            mHandler = new Handler();
   private DialogInterface.OnDismissListener mOnDismissListener;

   /**
    * Colors handed to DiffFormat.prettySpannable to paint the replaced parts in the lower preview.
    */
   final int thisChangeColorBg = Color.rgb(150,  255, 150),   // full background of span
             thisDarkerBg      = Color.rgb(100,  255, 100),   // background (without styles) where part of span is replaced
             thisChangeColor   = Color.rgb(  0,   80,   0);   // color of replaced text

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      Tools.configOrientationChange(this);
      setContentView(R.layout.replace_page);
      mContext = this; mOnDismissListener = this;
      // The database and tree are shared with _ItemListPage; without a tree nothing can be read,
      // so the page closes at once.
      mDatabase = _ItemListPage.sDatabase;
      mTopNode = _ItemListPage.sTopNode;
      if (mTopNode == null)
         { finish(); return; }

      Intent myIntent = getIntent();
      mSearchNodeName = myIntent.getStringExtra("searchNodeName");
      if (mSearchNodeName == null)
         mSearchNode = mTopNode;
      else
         mSearchNode = mTopNode.getNode(mSearchNodeName.split("/"));
      String inText = myIntent.getStringExtra("inText");
      mCardIdxs = inText != null ? inText.split(",") : new String[0];
      mInSelection = myIntent.getBooleanExtra("inSelection", false);
      mSearchText = Settings.getSearchText();
      mSearchMode = Settings.getSearchMode();
      // The stored mode is capped at 6.
      mSearchMode = Math.min(6, mSearchMode);
      mSearchFields = Settings.getSearchFields();
      mCaseSensitive = Settings.getSearchCaseSensitive();
      boolean searchIgnoreFormat = Settings.getSearchIgnoreFormat();
      mFieldFrom = 0;
      mFieldTo = mSearchFields.length;    // process all fields
      mFieldPos = 0;
      // Only the two positions are restored, so after recreation the page resumes at the same card
      // and field.
      if (savedInstanceState != null)
      {
         mCardPos = savedInstanceState.getInt("cardPos");
         mFieldPos = savedInstanceState.getInt("fieldPos");
      }
      initViews();
      // The result code stays 0 unless Replace All sets RESULT_OK.
      setResult(0, getIntent());
      mPattern = Tools.getPatternForSearch(mSearchText, mSearchMode, mCaseSensitive);
      // onClick and updateFromTo pass mSearchText to String.replaceAll, which compiles it as a
      // regex, so it must hold the pattern source rather than the raw user text.
      mSearchText = mPattern.pattern();
            // replace with the converted pattern text

      if (mCardIdxs.length == 0)
      {
         findViewById(R.id.skip_button).setEnabled(false);
         findViewById(R.id.replace_button).setEnabled(false);
         findViewById(R.id.replace_all_button).setEnabled(false);
      }
      if (mSearchMode == 6 && searchIgnoreFormat)
         Alerts.oneButton(mContext, Html.fromHtml("<i>IgnoreFormat</i> is not supported in <i>Replace</i>, since this would remove all formatting on the cards where the replacement would be done."));
      // After 100 ms a down and up event at (0,0) is sent to the replacement field so it takes
      // focus in portrait.
      if (Tools.sIsPortrait)   // auto-open keyboard
         new Handler().postDelayed(new Runnable() { public void run()   // simulate a tap on the replace field
            {
               mReplaceEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                           SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
               mReplaceEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                           SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }}, 100);
   }

   @Override
   public void onSaveInstanceState(Bundle state)
   {
      state.putInt("cardPos", mCardPos);
      state.putInt("fieldPos", mFieldPos);
      super.onSaveInstanceState(state);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Starting at the current field, moves forward until a field shows a match; it stops at
      // mFieldTo and does not move on to the next card. Example: no match in fields 0 and 1 but
      // one in field 2 leaves mFieldPos at 2.
      do {
         showCurrField();
         Editable text = mFromView.getText();
         int count = mFromView.getText().length();
         // A match is detected by the BackgroundColorSpan marks on the text updateFromTo put into
         // mFromView.
         boolean found = text.getSpans(0, count, BackgroundColorSpan.class).length > 0;
         if (!found)
            mFieldPos++;
         else
            break;
      } while (mFieldPos < mFieldTo);
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onBackPressed()
         { finish(); }

   @Override
   public void onClick(View view)
   {
      Intent intent = getIntent();
      int id = view.getId();
      switch (id)
      {
      case R.id.replace_button:
         try
         {
            // The copy of the old fields lets setModFlag compare before and after to set the
            // modification flag.
            String[] oldFields = mCard.fields.clone();
            if (mPattern.matcher(mCard.fields[mFieldPos]).find())
            {
               // replaceAll changes every match in the field, not only the first one.
               mCard.fields[mFieldPos] = mCard.fields[mFieldPos].replaceAll(mSearchText, mReplaceText);
               mCard.updateInfo = Card.setModFlag(mCard.updateInfo, oldFields);
               SQLiteDatabase db = mDatabase.getWritableDatabase();
               mCard.rewriteCard(db, 1);
            }
         }
         catch (Exception ex)
         {
            Alerts.oneButton(mContext, Alerts.translate(mContext, R.string.err_regex_replace_produced_error, ex.getMessage()));
         }
      // The replace case has no break, so after replacing, control continues here and moves to the
      // next match as Skip does.
      case R.id.skip_button:
         do {
            mFieldPos++;
            // Past the last field, wraps to mFieldFrom on the next card.
            if (mFieldPos >= mFieldTo)
            {
               mFieldPos = mFieldFrom;
               mCardPos++;
               // After the last card, code 58 is set and the dialog's dismissal makes onDismiss
               // close the page.
               if (mCardPos == mCardIdxs.length)
               {
                  mComCode = 58;
                  Alerts.oneButton(mContext, mOnDismissListener, mInSelection?"Finished all cards in selection.":"Finished all cards.", R.string.ok_button);
                  return;
               }
            }
            // Reloads the card and preview for the new position; the loop repeats until a field
            // with a highlighted match is shown.
            showCurrField();
            Editable text = mFromView.getText();
            int count = mFromView.getText().length();
            boolean found = text.getSpans(0, count, BackgroundColorSpan.class).length > 0;
            if (found)
               break;
         } while (true);
         break;
      case R.id.replace_all_button:
         {
            // Passes the card ids, current card and field position and the replacement text back
            // with RESULT_OK, so the caller can continue the replacement from here.
            intent = getIntent();
            setResult(RESULT_OK, intent);
            intent.putExtra("inText", Tools.concatStrings(mCardIdxs, ","));
            intent.putExtra("cardPos", mCardPos);
            intent.putExtra("fieldPos", mFieldPos);
            intent.putExtra("replaceText", mReplaceText);
            finish();
         }
         break;
      case R.id.title_image:
            finish();
         break;
      case R.id.help_button:
         Alerts.showHelpText(mContext, R.string.replace_button_help);
         break;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
      switch (requestCode)
      {
      // Only request code 207 is passed on to the superclass.
      case 207:
         super.onActivityResult(requestCode, resultCode, data);
         break;
      }
   }

   @Override
   public void onDismiss(DialogInterface dialog)
   {
      // A null dialog is handled as if the positive button had been pressed.
      if (dialog == null)
         Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
      Tools.logProg(TAG + ".onDismiss, CC: " + mComCode + ", CS: " + mComStage);
      switch (mComCode)
      {
      case 58:
      {
         finish();
      }
      break;
      }
   }

   @Override
   public boolean onTouch(View v, MotionEvent e)
   {
      Tools.onTouch(mContext, v, e);
      // Touching either preview hides the keyboard; the flag keeps it from being hidden again
      // until the replacement field is touched.
      if ((v == mFromView || v == mToView) && mKeyboardVisible)
      {
         Tools.hideKeyboard(this);
         mKeyboardVisible = false;
      }
      return false;
   }

   private void showCurrField()
   {
      // Past the end of the list there is nothing to show, so the page closes.
      if (mCardPos >= mCardIdxs.length)
      {
         finish();
         return;
      }
      // Ids must be decimal; a non-numeric entry throws NumberFormatException.
      int id = Integer.parseInt(mCardIdxs[mCardPos]);
      mCard.readCard(mDatabase, id);
      mCurrText = mCard.fields[mFieldPos];
      // Shown 1-based: mCardPos 0 and mFieldPos 2 among three cards gives "Change Card 1 of 3,
      // Field #3".
      mPositionView.setText("Change Card " + (mCardPos+1) + " of " + mCardIdxs.length + ", Field #" + (mFieldPos+1));
      updateFromTo();
   }

   private void updateFromTo()
   {
      DiffMatchPatch myDMP = new DiffMatchPatch();

      try {
         mFromView.setText(Tools.addRegExMarks(mCurrText, mPattern, false));
         // Applies the replacement to the whole field and diffs old against new;
         // diffCleanupSemantic merges small edits into readable chunks before they are colored.
         LinkedList<DiffMatchPatch.Diff> diffs = myDMP.diffMain(mCurrText, mCurrText.replaceAll(mSearchText, mReplaceText));
         myDMP.diffCleanupSemantic(diffs);
         mToView.setText(DiffFormat.prettySpannable(diffs, thisChangeColor, thisChangeColorBg, thisDarkerBg, false));
      } catch (Exception ex) {
         mFromView.setText(mCurrText);
         mToView.setText("Error in replacement");
      }
   }

   public class InputTextWatcher implements TextWatcher
   {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
         }

         @Override
         public void afterTextChanged(Editable s)
         {
            // A typed backslash followed by n becomes a newline, e.g. "a\nb" yields two lines;
            // every edit redraws the preview.
            mReplaceText = mReplaceEdit.getText().toString().replace("\\n", "\n");
            updateFromTo();
         }
   }

   private void initViews()
   {
      findViewById(R.id.page).setBackgroundColor(Tools.sPageColors[0]);
      mTitlebar = (ViewGroup) findViewById(R.id.title_bar);
      mTitlebar.setBackgroundColor(Tools.sBarColorBg);
      mTitleView = (TextView)findViewById(R.id.title_view);
      // The "subTitle" extra is shown in small text under the page title.
      mTitleView.setText(Html.fromHtml(getString(R.string.replace_button) + "<br/><small><small>" +
                         getIntent().getStringExtra("subTitle") + "</small>\"</small>"));

      mSearchView = (EditText)findViewById(R.id.search_text);
      mReplaceEdit = (EditText)findViewById(R.id.replace_text);
      mReplaceEdit.addTextChangedListener(new InputTextWatcher());
      mReplaceEdit.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent e)
         {
            if (Tools.onTouch(mActivity, v, e) == 0)
            {
               if (Tools.sDownPosX > 80)    // click near clear-button -> clear text
                  mReplaceEdit.setText("");
               mKeyboardVisible = true;
            }
            return false;
         }
      });
      mFromView = (EditText)findViewById(R.id.from_text);
      mPositionView = (TextView)findViewById(R.id.position_view);
      mToView = (EditText)findViewById(R.id.to_text);
      mFromView.setOnTouchListener(this);
      mToView.setOnTouchListener(this);
      Tools.setEditTextBg(mReplaceEdit);
      mSearchView.setText(mSearchText);

      mBottomGroup = (LinearLayout)findViewById(R.id.bottom_group);
      Tools.revertOrderIfNeeded(mBottomGroup);
      mReplaceAllButton = (Button)mBottomGroup.findViewById(R.id.replace_all_button);
      mReplaceButton = (Button)mBottomGroup.findViewById(R.id.replace_button);
      mSkipButton = (Button)mBottomGroup.findViewById(R.id.skip_button);
      mReplaceAllButton.setBackgroundResource(Tools.sButtonColorId);
      mReplaceButton.setBackgroundResource(Tools.sButtonColorId);
      mSkipButton.setBackgroundResource(Tools.sButtonColorId);
      mReplaceAllButton.setOnClickListener(this);
      mReplaceButton.setOnClickListener(this);
      mSkipButton.setOnClickListener(this);
   }

   /**
    * onPreExecute opens _CopyPage with request code 202 and an empty html text; doInBackground
    * returns null without filling html, so onPostExecute hands _CopyPage an empty string.
    */
   private class OnlineTranslation extends AsyncTask<String, String, String>
   {
      String html = "", buttonText;
      public void start(String URL)
      {
         executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
      }

      public OnlineTranslation(String buttonText)
         { this.buttonText = buttonText; }

      @Override
      protected void onPreExecute()
      {
         html = "";
         _CopyPage.sText = "";
         Tools.logLineNumber(TAG);
         Intent intent = new Intent(mContext, _CopyPage.class);
         intent.putExtra("searchText", mSearchText);
         intent.putExtra("searchDir", -1);
         intent.putExtra("html", html);
         // Only when the button text contains "Google" is the search text also passed as the "url"
         // extra.
         if (buttonText.contains("Google"))
            intent.putExtra("url", mSearchText);
         intent.putExtra("createCard", false);
         intent.putExtra("isLeo", buttonText.contains("LEO"));
         intent.putExtra("allowCopy", false);
         intent.putExtra("directToCopy", false);
         ((Activity)mContext).startActivityForResult(intent, 202);
      }

      @Override
      protected void onPostExecute(String result)
      {
         _CopyPage.setHtlm(html);
      }

      @Override
      protected String doInBackground(String... params)
      {
         return null;
      }
   }



}
