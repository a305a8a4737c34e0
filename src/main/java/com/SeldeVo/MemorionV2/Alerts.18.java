package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * All dialog inputs and results are static, so only one dialog's fields are tracked at a time and
 * a later dialog overwrites them.
 */
public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnTouchListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener,
        AbsListView.OnScrollListener, View.OnLongClickListener {

    public static Context sContext;

    public static String sTextResult;
    public static String sTextResult2;

    private static EditText mEditText = null;
    private static EditText mEditText2 = null;
    private static TextView mTextExample = null;
    private static TextView mTextFrom = null;
    private static TextView mTextTo = null;
    public static boolean mCaseSensitive = false;

    /*
     * mExpandFlag can have 3 values:
     * 0: Expand or collapse
     * 1: only expand
     * -1: only collapse
     */
    static int mExpandFlag = 0;

    /**
     * A collapsible section. Collapsed, the text holds one marker with the expand icon. Expanded,
     * it holds the marker with a one-pixel image, then the hidden text, then the marker with the
     * delete icon.
     */
    class MyClickableSpan extends ClickableSpan {

        public TextView textView = null;
        final Context mContext;
        final SpannableStringBuilder mText;
        final ArrayList<Integer> bullets;
        final CharSequence textRemoved; 
        final String code; 
        final int mId; 
        ImageSpan mIsVis;
        ImageSpan mIsInVis;
        
        public MyClickableSpan(Context context, int codeStartIn, int SpanEndIn, SpannableStringBuilder text, int id) {
          mContext = context;
          mText = text;
          mId = id;																//    Expand icon
          
          textRemoved = text.subSequence(codeStartIn, SpanEndIn);   			// Save removed text 
          bullets = removeBullets(text, codeStartIn, SpanEndIn);			// Remove contained bullets
		  text.delete(codeStartIn, SpanEndIn);            						// Delete text
		  // The marker must be unique so that indexOf finds this span's marker and not another
		  // section's; the surrounding text must never contain the same string.
		  code = "*" + Math.random() + "*"; 									// Random code to identify this span later                 
          text.insert(codeStartIn, code);										// Insert code
          text.setSpan(mIsVis = new ImageSpan(context, id), codeStartIn, codeStartIn + code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void onClick(View widget) {            
          // Haptic feedback only on a toggle click; calls with mExpandFlag set to 1 or -1 run
          // without it.
          if (mExpandFlag == 0) ((TextView) widget).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

          String str = mText.toString();
          int codeStart = str.indexOf(code);									// Find spans     
          // A second match exists only while expanded, so a negative result means collapsed.
          int codeSpanEnd = str.indexOf(code, codeStart + 1);

          int codeLen = code.length();
          int textLen = textRemoved.length();

          if (codeStart >= 0) {
	          if (codeSpanEnd < 0) {											// Text is collapsed       
	              if (mExpandFlag != -1) {										// If expand is allowed          
		              mText.removeSpan(mIsVis);
		              // Order matters. The icon is set on the existing marker first. The following
		              // inserts at codeStart push that marker and its span to the right, so it
		              // ends up after the text and the new marker lands before it.
		              mText.setSpan(mIsVis = new ImageSpan(mContext, R.drawable.ic_circ_delete), 
		            		  	codeStart, codeStart + codeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 	// New Span: Delete icon (shown)
		              mText.insert(codeStart, textRemoved);
		              mText.insert(codeStart, code);
		              mText.setSpan(mIsInVis = new ImageSpan(mContext, R.drawable.ic_one_pixel), 
		            		  	codeStart, codeStart + codeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	// Invisible one-pixel span
	              }
	          } else {														// Text is expanded               
        	      if (mExpandFlag != 1) {										// If collapse is allowed              
		              mText.removeSpan(mIsVis);
		              mText.removeSpan(mIsInVis);
		              removeBullets(mText, codeStart, codeStart + codeLen + textLen); 	// Remove spans and bullets
		              // Removes the leading marker and the text. The trailing marker stays at
		              // codeStart and takes the expand icon again.
		              mText.delete(codeStart, codeStart + codeLen + textLen);            	// Delete first code and text
		              mText.setSpan(mIsVis = new ImageSpan(mContext, mId), 
		            		  codeStart, codeStart + codeLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	// New Span: Expand icon (hidden)
	        	  }
	          }
	
	          try {
	        	  ((TextView) widget).setText(mText);
	          } catch (Exception e) {
	        	  Tools.logProg(mText.toString());
		          Tools.handleException(e);		          
	          }          
		  }
        else {
	         // The marker is gone from the text, for example after the text was replaced.
	         shortToast(mContext, "Text cannot be expanded.");
	      }
      }
    }

    public static class InputTextWatcher implements TextWatcher {
        final int thisChangeColorBg = Color.rgb(150, 255, 150);         // Background Color for inserted text
        final int thisDarkerBg =      Color.rgb(100, 255, 100);         // Background Color
        final int thisChangeColor =   Color.rgb(0, 80, 00);             // Foreground Color

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the static fields and not s, so mEditText must be set before any watcher
            // fires.
            sTextResult = mEditText.getText().toString(); 
            if (mEditText2 != null) sTextResult2 = mEditText2.getText().toString(); 
            if (mTextExample != null && mTextExample.getVisibility() == View.VISIBLE) {
                DiffMatchPatch diff_match_patch = new DiffMatchPatch();
                String textFrom = mTextFrom.getText().toString();
                // The inline flag makes the match case-insensitive, e.g. "ab" becomes "(?i)ab",
                // which also matches "AB".
                String search = (mCaseSensitive ? "" : "(?i)") + sTextResult; 	
                String replace = sTextResult2; 

                try {                  
                    Pattern patternFrom = Pattern.compile(search);      // Set textFrom & textTo
                    // The replacement is a regex replacement string, so "$1" or a backslash has
                    // special meaning. An invalid pattern or group reference lands in the catch.
                    String textTo = textFrom.replaceAll(search, replace);
                    mTextFrom.setText(Tools.addRegExMarks(textFrom, patternFrom));
                    LinkedList<DiffMatchPatch.Diff> diff_to = diff_match_patch.diff_main(textFrom, textTo);
                    diff_match_patch.diff_cleanupSemantic(diff_to);    			    // for better recognition
                    mTextTo.setText(				                                // Set mTextTo and show
                    diff_match_patch.diff_prettySpannable(diff_to, thisChangeColor, thisChangeColorBg, thisDarkerBg, false));                   
                } 
                catch (Exception e) {               // If replacement is wrong, leave the original text instead
                    // Shows the source text without regex marks.
                    mTextFrom.setText(textFrom);
                    mTextTo.setText("Error in replacement");  
                }
            }
        }
    }
    
    private class OnlineTranslation extends AsyncTask<String, String, String> {

        public void start(String inp) {
            // Runs in parallel with other tasks instead of on the serial default executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inp);
         }

        Context context;
        String html;

        public OnlineTranslation(Context context1) {
            super();
            this.context = context1;
        }

        @Override
        protected void onPreExecute() {
            // The constructor's context is overwritten here. sContext must be an Activity, or the
            // cast below throws.
            context = sContext;
            html = "";
            _CopyPage.sText = "";                    // Reset static variable to avoid showing old content
            Tools.logLineNumber("Alerts");        // For testing

            Intent intent = new Intent(context, _CopyPage.class);              // Create Translator page
            intent.putExtra("searchText", sTextResult2);
            intent.putExtra("searchDir", -1);
            intent.putExtra("html", html);
            if (sTextResult.contains("Google")) intent.putExtra("url", sTextResult2);  // Google: search text is a URL
            intent.putExtra("createCard", false);
            intent.putExtra("isLeo", sTextResult.contains("LEO"));
            intent.putExtra("allowCopy", false);            // Allow copy of translated texts
            intent.putExtra("directToCopy", false);        // Open in Copy mode

            ((Activity) context).startActivityForResult(intent, 202);
        }

        @Override
        protected String doInBackground(String... inp) {
            try {
                String startLang;					// e.g. de          --> German  
                String endLang;						// e.g. en          --> English
                // For "{de}{en}Haus": idx1=1, idx2=3, idx3=5, idx4=7, giving "de" and "en".
                // Without braces idx2 is -1, substring throws and html stays "".
                int idx1 = sTextResult.indexOf('{') + 1;	     // e.g. {de}{en}text
                int idx2 = sTextResult.indexOf('}', idx1); 
                int idx3 = sTextResult.indexOf('{', idx2) + 1;
                int idx4 = sTextResult.indexOf('}', idx3); 

                startLang = sTextResult.substring(idx1, idx2);  
                endLang = sTextResult.substring(idx3, idx4);

                // LEO is checked before Google, so text containing both takes the LEO branch.
                if (sTextResult.contains("LEO")) { 
                	// Overwrites the static sTextResult2 with its encoded form, e.g. a space
                	// becomes '+'.
                	sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");         // Handling of special chars like Umlaute
                    String start = startLang + endLang;                               // Find language pair and do lookup
                    html = FileIo.downloadStringFromUrl("https://pda.leo.org/" + Constants.LEO_LANGUAGE_PAIRS_CONV[Tools.findInStrings(Constants.LEO_LANGUAGE_PAIRS, start)] + "/" 
                                    + sTextResult2, 1, "Word or Page not found");
                }
                else if (sTextResult.contains("Google")) {
                	// The search text is used unencoded as the full URL.
                	html = FileIo.downloadStringFromUrl((sTextResult2), 1, "Page not found");
                }
                else { // Not LEO
                    sTextResult2 = URLEncoder.encode(sTextResult2, "UTF-8");
                    startLang = startLang.replace("zh-cn", "zh");          // Replace Chinese codes
                    endLang = endLang.replace("zh-cn", "zh");
                    String url =  startLang + endLang;
                    html = FileIo.downloadStringFromUrl("https://mobile.pons.com/de/dict/search/mobile-results/" + url + "/" 
                		+ sTextResult2, 1, "Page not found");
                    // Remove other dictionaries
                    int currentLeft = html.indexOf("<div data-role");
                    int nextRight = html.indexOf("<div class=\"result_list\"");
                    // An index of 0 counts as not found, as does -1.
                    if (currentLeft > 0 && nextRight > 0) {
                        html = html.substring(0, currentLeft) + html.substring(nextRight);
                        currentLeft  = html.indexOf("<div id=\"ma_content\"");
                        nextRight = html.indexOf("</body>");
                        if (currentLeft > 0 && nextRight > 0) {
                            // The cut stops before "</body>", so the closing tag is kept.
                            html = html.substring(0, currentLeft) + html.substring(nextRight);
                        }
                    }
                }
            }
            catch (Exception e) {
                Tools.handleException(e);
            }
            // The page is passed through the html field, not through the result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground, so html holds the downloaded page, or ""
            // if it failed early.
            _CopyPage.setHtlm(html);           // Sets html
        }
    }
 
    private class SearchHit implements Comparable<SearchHit> { 
        public int id;       // One search id and its score
        public int score;

        public SearchHit(int score1, int id1) {
            this.score = score1;
            this.id = id1;
        }

        // Sorts by descending score
        @Override public int compareTo(SearchHit searchHit) { 
            // Higher scores sort first; equal scores compare as 0, so a stable sort keeps their
            // input order.
            if (score < searchHit.score) return 1;
            if (score > searchHit.score) return -1;
            return 0;
        }
    }  
}
