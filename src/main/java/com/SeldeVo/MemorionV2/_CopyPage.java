/*
 * Turns shared or downloaded text into card fields: it accepts a shared Wikipedia or WordReference
 * link, plain shared text, or dictionary HTML passed in by the calling screen. It shows the text
 * either in a WebView or as a tappable text panel where lines, sentences or words can be colored
 * into up to eight fields. onCreate picks the source and mode. DownloadTask then fetches the
 * Wikipedia abstract and image, or the WordReference table, off the UI thread and fills sText,
 * which setCopyMode and switchToCopyText cut into MyClickableSpan ranges. The append button
 * gathers the marked spans in text order and either forwards them tab-joined to _ItemListPage or
 * returns them to the caller. The text, HTML, URL, WebView and field buttons are static, so every
 * instance shares them, as do the static setHtlm and enableFieldButtons.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class _CopyPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {

	private static String 			TAG = "_CopyPage";
	/**
	 * Static, so the tap-again hint toast in MyClickableSpan.onClick appears once per process, not
	 * once per page.
	 */
	private static boolean			mHintShown = false;
	/**
	 * Two non-breaking spaces put before each paragraph break by switchToCopyText;
	 * setClickableSpans keeps them out of the colored range and the append button strips them from
	 * copied text.
	 */
	final String					SUFFIX = "\u00A0\u00A0";
	final int						AR_SHARE_CARD = 0;
	/**
	 * Placed by DownloadTask right after the thumbnail URL; switchToCopyText draws the bitmap over
	 * the URL in front of it, and copied text drops the marker but keeps the URL.
	 */
	final String					IMAGE_MARKER = "{Image}";
	/**
	 * Prefix of WordReference meaning lines (one for a translation, two for an example);
	 * setClickableSpans skips any run of them at the start of a span.
	 */
	private static final String		INDENT_WR = "\u2192 ";
	private CardTopNode				mTopNode;
	private CardNode				mNode;
	private String					mSearchText;
	/**
	 * A value of 2 swaps fields 0 and 1 in auto assignment; plain shares set -1.
	 */
	private int						mSearchDir;
	private boolean	 				mIsPaused = false;
	private static ProgressBar		mProgressBar;
	protected ImageButton 			mTitleImage;
	private TextView				mTitleView;
	private static Button			mUsePartsButton;
	/**
	 * True when the latest share target path has no trailing slash, meaning it names a card to
	 * append to rather than a stack for a new card.
	 */
	private boolean					mDoAppend;
	private Button					mAppendToCardButton, mAutoAssignButton, mFullPageButton, mChangeNodeButton, mCancelButton;
	private ImageButton				mFieldMoreButton;
	/**
	 * Static array of all eight field buttons; indices match mColors and the field strings built
	 * by the append button.
	 */
	private static Button []		mFieldButtons = new Button [8];
	/**
	 * Index 0..7 of the field that the next span tap is assigned to.
	 */
	private int						mFieldSelected = 0;
	/**
	 * Index into Alerts.sDictionaries; -1 means no dictionary, which hides the full page button.
	 */
	private int 					mDictIdx;
	private boolean					mAllowCopy, mAllowChangeTarget;
    private static Context 			sContext;
	/**
	 * 2 for Wikipedia shares and 3 for WordReference shares; chooses auto-assign rules and whether
	 * a whole-line span splits into sentences or words.
	 */
	private int						mCopyMode;
	private int	[]					mColors = null;
	/**
	 * mComCode tells onDismiss which dialog closed: 199 for target stack selection, 246 for the
	 * bad-link report.
	 */
	private int						mComCode, mComStage;
    protected ViewGroup 			mTitlebar;
    public static Drawable			sIcon;
    private int						mTranslateMode = 0;		// 1 = webview, 3 = direct copy
	private boolean					mInCopyMode = false, mDirectToCopy = false;
	private _CopyPage				mPCopyPage;
    public static String 			sText = "";
    private    	static 	String		mHtml = "", mUrl;						// same for several instances
	/**
	 * Non-null while a download runs and cleared in onPostExecute; each branch that starts a
	 * download checks it first so two never overlap.
	 */
	private 	DownloadTask		mDownloadTask = null;
	/**
	 * Set on a touch-down in the WebView and cleared when a page finishes, so only link
	 * navigations the user starts are intercepted.
	 */
	private		boolean				changedUrl = false;
    private     String              currentUrl = null;
    private 	DialogInterface.OnDismissListener mOnDismissListener;
    private Bitmap 					mWikiBmp = null;
	private static WebView 			mHtmlView;
	private static boolean			mIsLeo;
	/**
	 * Static count of visible field buttons; starts at 4 in onCreate and may change in
	 * adaptLatestShareTargetPath.
	 */
	private 	static int			numFieldButtons = 0;
    private     boolean             mPageCalledByMemorion = false;
    /**
     * Posts toasts and button changes from DownloadTask's background thread to the UI thread.
     */
    final Handler					mHandler = new Handler();

	// panels
	private LinearLayout 			mFieldsLayout = null;
	private ScrollView 				mScrollView = null;
	private TextView 				mTextView = null;
	
    /**
     * Reads the intent extras, makes sure a card tree exists, wires the views, then takes one of
     * four paths: Wikipedia link, WordReference link, plain shared text, or dictionary HTML from
     * the app itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.configOrientationChange(this);
        
        // use headless layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
  		setContentView(R.layout.copy_page);

        // establish pointers
		mContext = this;
		sContext = this;
		mPCopyPage = this;
		mOnDismissListener = this;

        // detect special device once
		if (Tools.isVolkersDevice == null)
			Tools.isVolkersDevice = Constants.IS_VOLKERS_MODEL && (new File(Settings.getSdPath(this), "isVolkersDevice.flag")).exists();
		
		// One highlight color per field index 0..7, applied by MyClickableSpan as a background
		// span.
		mColors = new int [] {
				getResources().getColor(R.color.selector_red),
				getResources().getColor(R.color.selector_orange),
				getResources().getColor(R.color.selector_yellow),
				getResources().getColor(R.color.selector_green),
				getResources().getColor(R.color.selector_turquois),
				getResources().getColor(R.color.selector_blue),
				getResources().getColor(R.color.selector_violet),
				getResources().getColor(R.color.selector_pink)
		};
				
  		// get extra parameter(s) from intent
		Intent intent = getIntent();
		String sendText = 		intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
		String sendSubject = 	intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
		String sendDocument = 	null;
		// Without a stream extra sendDocument stays empty, so only a real shared document path can
		// replace the subject later on.
		if ((((getIntent().getExtras() == null) || (getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM) == null))))
				sendDocument = "";
		else
			sendDocument = 		((Uri) getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM)).getPath();
		mDictIdx = 				intent.getIntExtra("dictIdx", -1);
		mAllowCopy = 			intent.getBooleanExtra("allowCopy", true);							// copy allowed?
		mCopyMode = 			intent.getIntExtra("copyMode", -1);
		mAllowChangeTarget =	intent.getBooleanExtra("allowChangeTarget", true);				// change target node allowed?
		mIsLeo = 				intent.getBooleanExtra("isLeo", true);								// is this a Leo page?
		mDirectToCopy = 		intent.getBooleanExtra("directToCopy", true);							// switch directly to copy mode?
		mHtml = 				intent.getStringExtra("html");										// get the html
		mUrl = 					intent.getStringExtra("url");										// get the url
		boolean hasIcon = 		intent.getBooleanExtra("hasIcon", false);							// is a bitmap passed?
        mPageCalledByMemorion = intent.getBooleanExtra("pageCalledByMemorion", false);       // called from within Memorion?

		// get the text passed
		sText = intent.getStringExtra("text");
		
		// output for trouble shooting
		try {
			Tools.logProg(TAG + ".onCreate");
			Tools.logProg("userMode: " + Settings.sUserMode + ", isStarterMode: " +  Settings.isStarterMode + ", sendText: " + sendText + ", sendSubject: " + sendSubject);
			Tools.logProg("dictIdx: " + mDictIdx + ", allowCopy: " + mAllowCopy + ", allowChangeTarget: " + mAllowChangeTarget);
			Tools.logProg("isLeo: " + mIsLeo + ", directToCopy: " + mDirectToCopy + ", url: " + mUrl);
			Tools.logProg("html: " + mHtml);
		} catch (Exception e) {Tools.handleException(mContext, mHandler, e);}
		
		// verify the global items
		if (_ItemListPage.sTopNode == null)
            if (sendText == null) { // no Memorion g variables and no share intent? Finish here!
                finish();
                return;
            } else {
                CardDatabase db = new CardDatabase(this);
                mTopNode = new CardTopNode(db, null, "Database", false);
                mTopNode.setContext(this);
                FileIo.mTopNode = mTopNode;
                // Skips reading the node database while Settings.sAsyncRunning is set.
                if (!Settings.sAsyncRunning)
                    mTopNode.readFromNodeDatabase();
                _ItemListPage.sTopNode = mTopNode;
                _ItemListPage.sDatabase = db;
                Settings.readSettingsFromContext(getApplication());
                Tools.isLargeScreenWidth(this);
            }
		else
			mTopNode = _ItemListPage.sTopNode;
		
		// set up layout
        mPageGroup = (LinearLayout) findViewById(R.id.page);
        mPageGroup.setBackgroundColor(Tools.sPageColors[0]);
        mTitlebar = (ViewGroup) ((ViewStub) mPageGroup.findViewById(R.id.titlebar_stub)).inflate();
        mTitlebar.setBackgroundColor(Tools.sBarColorBg);
        mTitleImage = (ImageButton) mTitlebar.findViewById(R.id.title_image);
        mTitleView = (TextView) mTitlebar.findViewById(R.id.title_view);
		// 22sp on wide screens, 18sp otherwise.
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Tools.isLargeScreenWidth(this) ? 22f : 18f));
        Button button = (Button) mTitlebar.findViewById(R.id.node_button);
		button.setVisibility(View.GONE);                    // invisible as not clickable
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setText(R.string.copy_page);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mTitleView.setLayoutParams(params);
  		mTitleView.setOnTouchListener(this);
		if (hasIcon)
			mTitleImage.setImageDrawable(sIcon);

		// get all instances
		mHtmlView = (WebView) findViewById(R.id.html_view);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// set some parameters
		mHtmlView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Both link branches below replace this listener with their own, so Tools.onTouch stops
        // seeing WebView touches there.
        mHtmlView.setOnTouchListener(this);
        CookieManager cookieManager = CookieManager.getInstance();
		// Lets pages loaded into this WebView set third-party cookies.
		cookieManager.setAcceptThirdPartyCookies(mHtmlView, true);
		
		// switch bottom row depending on layout orientation
		LinearLayout bottomGroup = (LinearLayout) findViewById(R.id.bottom_group);
		Tools.revertOrderIfNeeded(bottomGroup);

		// make buttons
		mUsePartsButton = (Button) bottomGroup.findViewById(R.id.make_cards_button);
		mAppendToCardButton = (Button) bottomGroup.findViewById(R.id.append_to_card_button);
		mAutoAssignButton = (Button) bottomGroup.findViewById(R.id.auto_assign_button);
		mFullPageButton = (Button) bottomGroup.findViewById(R.id.full_page_button);
		mChangeNodeButton = (Button) bottomGroup.findViewById(R.id.change_node_button);
		mCancelButton = (Button) bottomGroup.findViewById(R.id.cancel_button);
		
		// identify all controls
		mTitleImage.setOnClickListener(this);
		mTitleView.setOnClickListener(this);
		mUsePartsButton.setOnClickListener(this);
		mAppendToCardButton.setOnClickListener(this);
		mAutoAssignButton.setOnClickListener(this);
		mFullPageButton.setOnClickListener(this);
		mChangeNodeButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		((Button) findViewById(R.id.back_button)).setOnClickListener(this);

		mFieldButtons [0] = (Button) findViewById(R.id.field_1_button);
		mFieldButtons [1] = (Button) findViewById(R.id.field_2_button);
		mFieldButtons [2] = (Button) findViewById(R.id.field_3_button);
		mFieldButtons [3] = (Button) findViewById(R.id.field_4_button);
		mFieldButtons [4] = (Button) findViewById(R.id.field_5_button);
		mFieldButtons [5] = (Button) findViewById(R.id.field_6_button);
		mFieldButtons [6] = (Button) findViewById(R.id.field_7_button);
		mFieldButtons [7] = (Button) findViewById(R.id.field_8_button);
		for (int i = 0; i < mFieldButtons.length; i++)
			mFieldButtons [i].setOnClickListener(this);
		
		// more button
		mFieldMoreButton = (ImageButton) findViewById(R.id.field_more_button);
		mFieldMoreButton.setOnClickListener(this);

		// default number of field buttons
		numFieldButtons = 4;
		
		// creating default text prototype in case the user attempted to copy something
		if (sText == null)
			sText = "";
		
		// set up panels
		mFieldsLayout = (LinearLayout) findViewById(R.id.fields_layout);
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		mTextView = (TextView) mScrollView.findViewById(R.id.text_view);
        mTextView.setLinkTextColor(Color.rgb(0, 0, 0));
        mTextView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

        // get saved parameter(s)
        if (savedInstanceState != null) {
            mHtml = savedInstanceState.getString("html");
            sText = savedInstanceState.getString("text");
        }
		
		// enable copy button?
		if (!sText.equals(""))
			mUsePartsButton.setEnabled(true);
		
		// establish append mode
		mDoAppend = !Settings.getLatestShareTargetPath().endsWith("/");

		// set up text
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		// Wikipedia link: WebView mode when opened from inside the app, direct copy mode when
		// shared from outside; copy mode 2 makes tapped lines split into sentences.
		if ((sendText != null) && (sendText.toLowerCase(Locale.ENGLISH).startsWith("http")) && (sendText.toLowerCase(Locale.ENGLISH).contains("wikipedia"))) {
			mTranslateMode = mPageCalledByMemorion ? 1 : 3;
			mCopyMode = 2;

			mTitleView.setText("Wikipedia");
			mTitleImage.setImageResource(R.drawable.wikipedia);

			// create url
            mUrl = sendText;
			if (!mUrl.contains(".m.wikipedia.org"))
				mUrl = mUrl.replace("wikipedia.org", "m.wikipedia.org");
			
			// start download
	        if (mDownloadTask != null)
	        	Alerts.shortToast(mContext, "Loading a preview already.");
	        else {
	        	mDownloadTask = new DownloadTask();
	        	mDownloadTask.execute(this);
	        }
			
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
			
			// Link taps in the WebView are sent through DownloadTask, so the abstract and image
			// are fetched again for the new article.
			mHtmlView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean ret = false;
					// Intercepts only after a user touch and only for a URL other than the one
					// shown; returning true stops the WebView from loading it itself.
					if (changedUrl) {
						if (!url.equals(currentUrl)) {
                            mUrl = url;
							if (!mUrl.contains(".m.wikipedia.org"))
								mUrl = mUrl.replace("wikipedia.org", "m.wikipedia.org");
							if (mDownloadTask != null)
								Alerts.shortToast(mContext, "Loading a page already.");
							else {
								mDownloadTask = new DownloadTask();
								mDownloadTask.execute(mPCopyPage);
							}

                            ret = true;
                        }
                    }

                    return ret;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (changedUrl) {
                        url.equals(currentUrl);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Records the shown URL so later navigations can be compared with it, and ends
                    // the touch-started navigation window.
                    changedUrl = false;
                    currentUrl = mHtmlView.getUrl();
                }
            });

	        // Any touch-down in the WebView opens the window in which the next navigation counts
	        // as user-started.
	        mHtmlView.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    if (v.getId() == R.id.html_view) {
	                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                            changedUrl = true;
	                        }
	                    }
	                    return false;
	                }
	            });
			
			// hide progress bar
			mProgressBar.setVisibility(View.GONE);
		} else 
			if ((sendText != null) && sendText.toLowerCase(Locale.ENGLISH).startsWith("http") && sendText.toLowerCase(Locale.ENGLISH).contains("wordreference")) {
				mTranslateMode = 3;
				mCopyMode = 3;
				
				mTitleView.setText("WordReference");
				mTitleImage.setImageResource(R.drawable.wikipedia);

				// create url
	            mUrl = sendText;
				
				// start download
		        if (mDownloadTask != null)
		        	Alerts.shortToast(mContext, "Loading a preview already.");
		        else {
		        	mDownloadTask = new DownloadTask();
		        	mDownloadTask.execute(this);
		        }

				mHtmlView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean ret = false;
						// Same interception rule as the Wikipedia branch: only user-started
						// navigation to a new URL is redirected into DownloadTask.
						if (changedUrl) {
							if (!url.equals(currentUrl)) {
                                mUrl = url;
								if (!mUrl.contains(".m.wikipedia.org"))
									mUrl = mUrl.replace("wikipedia.org", "m.wikipedia.org");
								if (mDownloadTask != null)
									Alerts.shortToast(mContext, "Loading a page already.");
								else {
									mDownloadTask = new DownloadTask();
									mDownloadTask.execute(mPCopyPage);
								}

								ret = true;
							}
						}

						return ret;
	                }

	                @Override
	                public void onPageStarted(WebView view, String url, Bitmap favicon) {
	                    if (changedUrl) {
	                        url.equals(currentUrl);
	                    }
	                }

	                @Override
	                public void onPageFinished(WebView view, String url) {
	                    changedUrl = false;
	                    currentUrl = mHtmlView.getUrl();
	                }
	            });
	
		        mHtmlView.setOnTouchListener(new View.OnTouchListener() {
		                @Override
		                public boolean onTouch(View v, MotionEvent event) {
		                    if (v.getId() == R.id.html_view) {
		                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                            changedUrl = true;
		                        }
		                    }
		                    return false;
		                }
		            });
			
			// hide progress bar
			mProgressBar.setVisibility(View.GONE);
		} else
            if (((sendText != null) && !sendText.equals("")) || ((sendSubject != null) && !sendSubject.equals(""))) {
            	
            	// use document path as subject if a document was shared
            	if (((sendSubject != null) && !sendSubject.equals("")) && (sendDocument != ""))
            		sendSubject = sendDocument;
            		
            	// Subject and text become two lines, e.g. subject "Note" and text "Hola" give
            	// "Note\nHola"; mSearchText keeps only the text.
            	if ((sendText != null) && !sendText.equals("")) {
                	mSearchText = sendText;
            		if ((sendSubject != null) && !sendSubject.equals(""))
            			sendText = sendSubject + "\n" + sendText;
            	} else {
            		if ((sendSubject != null) && !sendSubject.equals(""))
            			sendText = sendSubject;
            		else
            			sendText = "";
            	}

                mTranslateMode = 3;
            	mSearchDir = -1;
        		// Double newlines shrink to one and tabs become line breaks, e.g. "a\n\nb\tc"
        		// becomes "a\nb\nc", so each part turns into its own tappable line.
        		sText = sendText.replace("\n\n", "\n").replace("\t", "\n");
				setCopyMode(true);

            	// hide progress bar
    			mProgressBar.setVisibility(View.GONE);
	    	} else {
	    		mSearchText = intent.getStringExtra("searchText");
	    		mSearchDir =  intent.getIntExtra("searchDir", -1);
	    		if (sText != null)
	    			sText = sText.replace("\n\n", "\n").replace("\t", "\n");
	    		
	    		if (mHtml == null) {
		            Alerts.longToast(mContext, "No text shared, function interrupted!", Gravity.BOTTOM);
	    			finish();
		    	}
	    		
	    		mTranslateMode = 1;
				mTitleView.setText(R.string.translation_page);
	            // An in-app caller gets RESULT_CANCELED unless the append button later replaces it
	            // with RESULT_OK and the fields.
	            if ((getCallingActivity() != null) && (getCallingActivity().getPackageName().equals("com.SeldeVo.MemorionV2")))
	                setResult(RESULT_CANCELED, intent);
	            
				// Base URL so that relative links and resources in the passed HTML resolve against
				// the dictionary site.
				String url = mIsLeo ? "https://pda.leo.org" : "https://mobile.pons.com/dict/search/mobile-results";
	
				// start rendering process
				mHtmlView.getSettings().setJavaScriptEnabled(true);
				// Either show the copy panel at once, or render the passed HTML first and leave
				// copying to the make-cards button.
				if (mDirectToCopy) {
					setCopyMode(true);
					mProgressBar.setVisibility(View.GONE);
				} else {
	            	if ((mHtml != null) && !mHtml.equals("")) {
	            		mHtmlView.loadDataWithBaseURL(url, mHtml, "text/html", "UTF-8", "file:///");
	            			
	                	// hide progress bar
	        			mProgressBar.setVisibility(View.GONE);
		        		setCopyMode(false);
	            	}
				}
	
	    		// disable some controls if needed
	        	if (!mAllowCopy)
	        		mUsePartsButton.setVisibility(View.GONE);
	    	}
  	}

  	@Override
  	public void onStart() {
  		super.onStart();
  	}

	/**
	 * mIsPaused is read by DownloadTask so that no failure dialog opens while the page is paused.
	 */
	@Override
  	protected void onResume() {
		super.onResume();
        mIsPaused = false;
        
        // initialize toast if needed
		Tools.initToast(mContext);
  	}
	
	@Override
	public void onPause() {
        mIsPaused = true;
		super.onPause();
	}

	/**
	 * On a dictionary page in copy mode with HTML available, Back returns to the rendered page
	 * instead of closing.
	 */
	@Override
	public void onBackPressed() {
		if (mTranslateMode == 1) {
			if (mInCopyMode && !mHtml.equals("")) {
				setCopyMode(false);
				mTitleView.setText(R.string.translation_page);
				return;
			}
		}
		
		finish();
		super.onBackPressed();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the current html and text
		savedInstanceState.putString("html", mHtml);
		savedInstanceState.putString("text", sText);
        
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

	/**
	 * Dispatches every button and title tap; field buttons only change mFieldSelected, while the
	 * append button does the actual copy.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.make_cards_button:
			setCopyMode(true);
			break;
		case R.id.title_image:
			onBackPressed();
			break;
		// In copy mode the title says "Tap here to select target stack", so tapping it runs the
		// change-node action.
		case R.id.title_view:
			mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (mInCopyMode)
				onClick(mChangeNodeButton);				
			break;
		// Hiding the more button makes adaptLatestShareTargetPath use the node's full field count
		// and show every field button.
		case R.id.field_more_button:
			mFieldMoreButton.setVisibility(View.GONE);
			adaptLatestShareTargetPath();
			break;
			
		// Opens a single-choice dialog of stacks with the current node preselected; the choice
		// comes back in onDismiss under code 199.
		case R.id.change_node_button:
			if (mAllowChangeTarget) {
				// select the target stack
				mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				mComCode = 199;
		 		int idx = -1;

		 		// get tree
				mTopNode.getStructuredNodeTree(false);

		 		// display tree
	 			if (mTopNode.mSntFullPaths != null) {
			 		if (mNode != null)
			 			idx = Tools.findInStrings(mTopNode.mSntFullPaths, mNode.getFullName());

			 		// display selection dialog
		 			Alerts.selectSingleItemDialog(mContext, this, R.string.title_sel_target_stack, mTopNode.mSntEntries, idx);
	 			} else
	 				Alerts.oneButton(mContext, "Please create at least one stack as a possible target for the card to be created.\n\nTo create a stack you have to be in the ExpertMode of Memorion.");
			}
			break;
		case R.id.full_page_button:
			mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Needs both a dictionary index and a loaded dictionary list before showing the full
			// translation of mSearchText.
			if ((mDictIdx >= 0) && (Alerts.sDictionaries != null))
				Alerts.sDictionaries[mDictIdx].showTranslation(mSearchText);
			break;
		// Gathers the text of all marked spans per field and either forwards it as a new or
		// appended card or returns it to the caller.
		case R.id.append_to_card_button:
			mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			// get text from spannable array
			Spannable buffer = (Spannable) mTextView.getText();
			String [] strings = new String [] {"", "", "", "", "", "", "", ""};
			MyClickableSpan [] spans = buffer.getSpans(0, buffer.length(), MyClickableSpan.class);
			
			//sort for start positions
			int length = spans.length;
			for (int i = 0; i < length; ++i) {
				boolean swapped = false;
				for (int j = 1; j < length - i; ++j) {
					if (spans[j - 1].mStart > spans[j].mStart) {
						final MyClickableSpan s = spans[j - 1];
						spans[j - 1] = spans[j];
						spans[j] = s;
						swapped = true;
					}
				}
				if (!swapped)
					break;
			}
			
			// copy all output strings to string array
			for (int i = 0; i < length; i++) {
				MyClickableSpan span = spans [i];
				if (span.mIsClicked)
					strings [span.mField] += span.mWord.replace(SUFFIX, "").replace(IMAGE_MARKER, "");
			}
			
			// cancel if all fields empty
			int num = mTranslateMode == 3 ? 8 : 4;
			String [] fields = new String [num];
			boolean anyAssigned = false;
			// A single trailing newline is cut off, other text is trimmed, e.g. "Hund\n" becomes
			// "Hund" and "el perro " becomes "el perro".
			for (int i = 0; i < num; i++) {
				if (strings [i].endsWith("\n"))
					fields [i] = strings [i].substring(0, strings [i].length() - 1);
				else
					fields [i] = strings [i].trim();
				
				// set telltale
				anyAssigned |= !strings [i].equals("");
			}
			if (anyAssigned) {
				// In direct copy mode the fields go tab-joined to _ItemListPage; the subject tells
				// it whether to append to a card or make a new one.
				if (mTranslateMode == 3) {
					Tools.logLineNumber(TAG);
					Intent intent = new Intent(this,  _ItemListPage.class);
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mDoAppend ? "appendToCard" : "sharedCard");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, Tools.concatStrings(fields, "\t"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 makes onActivityResult close this page once the list page
					// returns.
					startActivityForResult(intent, 0);
				} else {
					// give result if called for result
			        if ((getCallingActivity() != null) && (getCallingActivity().getPackageName().equals("com.SeldeVo.MemorionV2"))) {
			            Intent intent = getIntent();
			            intent.putExtra("fields", fields);
			            setResult(RESULT_OK, intent);
			        }
			        finish();
				}
			} else
				Alerts.shortToast(mContext, "Assign fields first!");
			break;
			
		// Rebuilds one span per line and assigns fields automatically, undoing any earlier splits
		// and assignments.
		case R.id.auto_assign_button:
			mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			// Mark  all spans again
			Spannable buffer2 = (Spannable) mTextView.getText();
			MyClickableSpan [] spans2 = buffer2.getSpans(0, buffer2.length(), MyClickableSpan.class);
	        for (MyClickableSpan span : spans2)
	        	buffer2.removeSpan(span);
	        setClickableSpans(buffer2, 0, buffer2.length(), 0);
			spans2 = buffer2.getSpans(0, buffer2.length(), MyClickableSpan.class);

			// assign fields for all spans
			int save = mFieldSelected;
			int fieldOrder [] = new int [] {0, 1, 2, 3, 4, 5, 6, 7};
			// When mSearchDir is 2, front and back fields swap places.
			if (mSearchDir == 2) {
				fieldOrder [0] = 1;
				fieldOrder [1] = 0;
			}
			// Wikipedia and WordReference: first line to front, second line to field 3 if it holds
			// the image marker and to back otherwise, all other lines to back; e.g. title, image
			// line and abstract go to fields 0, 2 and 1.
			if ((mCopyMode == 2) || (mCopyMode == 3)) {
				if (spans2.length >= 2) {
					mFieldSelected = fieldOrder [0];
					spans2 [0].onClick(mTextView); // front at 0

					String s = buffer2.subSequence(spans2 [1].mStart, spans2 [1].mEnd).toString();
					mFieldSelected = fieldOrder [s.contains(IMAGE_MARKER) ? 2 : 1];
					spans2 [1].onClick(mTextView); // back at 1 with or without image

					for (int i = 2; i < spans2.length; i++) { // now let's put the rest to the back
						mFieldSelected = fieldOrder [1];
						spans2 [i].onClick(mTextView);
					}
				} else
					Alerts.shortToast(mContext, "Not enough paragraphs.");
			} else
				for (int i = 0; (i < numFieldButtons) && (i < spans2.length); i++) {
					mFieldSelected = fieldOrder [i];
					spans2 [i].onClick(mTextView);
				}

			// Auto assignment changes mFieldSelected for each span; the user's choice is put back
			// afterwards.
			mFieldSelected = save;
			break;
		case R.id.cancel_button:
			mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			finish();			
			break;
		case R.id.field_1_button:
			setField(0);
			break;
		case R.id.field_2_button:
			setField(1);
			break;
		case R.id.field_3_button:
			setField(2);
			break;
		case R.id.field_4_button:
			setField(3);
			break;
		case R.id.field_5_button:
			setField(4);
			break;
		case R.id.field_6_button:
			setField(5);
			break;
		case R.id.field_7_button:
			setField(6);
			break;
		case R.id.field_8_button:
			setField(7);
			break;
		// Picks the help text for copy mode, for a copyable dictionary page, or for a web page
		// without copy.
		case R.id.help_button:
			mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			SpannableStringBuilder help;
			if (mInCopyMode)
				help = new SpannableStringBuilder(getText(R.string.translate_paragon_parts_page_help));
			else
				if (mAllowCopy)
					help = new SpannableStringBuilder(getText(R.string.translate_paragon_page_help));
				else
					help = new SpannableStringBuilder(getText(R.string.translate_webbased_page_help));
			help = Alerts.prepareHelpTextwithLink(mContext, help);
			Alerts.oneButton(mContext, this, Alerts.sHelpCaption, help, Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_button_translate, getString(R.string.ok_button), null, null);
			break;
			
		// Steps back in WebView history; setHtlm shows this button once a link has been followed
		// in the translation page.
		case R.id.back_button:
			mHtmlView.goBack();
			break;
		default:
			Alerts.oneButton(this, R.string.info_under_construction);
		}
	}

	/**
	 * Hands every touch to Tools.onTouch and logs the returned code unless it is -1 or in the
	 * range 16..19.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// trap event to stop timer
		int ret = Tools.onTouch(mContext, view, event);
		if ((ret != -1) && ((ret < 16) || (ret > 19)))
			Tools.logProg(TAG + ".onTouch: " + ret, this, view);
		
		// something was pressed, disable JavaScript
		if (ret == 0)
			mHtmlView.getSettings().setJavaScriptEnabled(false);
		
		// Returns false so the touched view still handles the event normally.
		return false;
	}

	/**
	 * Runs when a dialog closes and acts on mComCode; a null dialog is treated as a positive
	 * answer.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog == null)
			Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
		
		String s;
		Tools.logProg(TAG + ".onDismiss, CC: " + mComCode + ", CS: " + mComStage);
		switch (mComCode) {
		case 199:		// target stack selected
			if (Alerts.isPositive() && (Alerts.sIntResult >= 0)) {
	 			if (mTopNode.mSntFullPaths != null) {
					// Adds a trailing slash, so the chosen stack becomes the target for a new card
					// rather than for appending.
					Settings.setLatestShareTargetPath(mTopNode.mSntFullPaths [Alerts.sIntResult] + "/");
		 			adaptLatestShareTargetPath();
		 			mAppendToCardButton.setEnabled(true);
		    		enableFieldButtons();
	 			} else
	 				Alerts.shortToast(mContext, "Path not set, please do it again.");
			}
			break;
			
        // The user chose to report the undecodable WordReference link; the mail includes the URL
        // and version information.
        case 246:		// report a link that could not be decoded
			if (Alerts.isPositive()) {
				s = "Dear developer,\n" +
						"this link was not working properly:\n\n" + mUrl;
				s += Alerts.getVersionInfo(mContext);
				Alerts.giveEmailFeedback(sContext, "feedback@developer.example", "WordReference: Bad link", s, null);
			}
			break;
			
		default:
			break;
		}
	}

    /**
     * Request code 0 belongs to the _ItemListPage call from the append button, so this page closes
     * when it returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
    	switch (requestCode) {
    	case 207:
    		super.onActivityResult(requestCode, resultCode, intent);
    		break;
    	case 0:
    		finish();
    		break;
    	}
    }

    /**
     * Turns one table cell into plain text: <br> is rewritten as the "<b r>" marker that
     * switchToCopyText maps to a line break, POS2 labels become "{label}", FrWrd tooltip cells
     * shrink to their first text, and titled anchors are dropped.
     */
    static private String extractText(Element el) {
    	return Html.fromHtml(el
    			.toString()
    			.replace("<br>", "<b r>")
    			.replaceAll("<em class=\\\"(?:tooltip )?POS2\\\">(.+?)<.*?\\/em>", "{$1}")
    			.replaceAll("<td class=\"FrWrd\"><span class=\\\"tooltip tooltipvirtual\">(.+?)<span>.+?<\\/td>", "$1")
    			.replaceAll("<a title=.+?<\\/a>", "")
    			).toString();
    }
    
    /**
     * Converts a WordReference result page into lines: "\n" starts a word group with the source
     * term, "\r" plus one arrow starts a translation, and "\r" plus two arrows starts a two-column
     * example line.
     */
    static private String decodeWordRefFile(String content, String baseUri) throws Exception {
	    Document doc = Jsoup.parse(content, baseUri);
	    StringBuilder result = new StringBuilder();
	    Elements tbodies = doc.getElementsByTag("tbody");
	    for (int iBody = 0; iBody < tbodies.size(); iBody++) {
	    	// Skips any table body holding the left page column, so only the translation tables
	    	// are read.
	    	if (!tbodies.get(iBody).toString().contains("td id=\"leftcolumn\"")) {
			    Elements rows = tbodies.get(iBody).getElementsByTag("tr");
			    if (rows.size() > 2) {
			    	// Group 1 takes the text before a non-breaking space ("word (x)", "(x)" or a
			    	// plain word); group 2 takes a parenthesized note after that space.
			    	final Pattern patternData = Pattern.compile("([^\\)\u00A0]+\\ \\([^\\)]+\\)|\\([^\\)]+\\)|[^\\)\u00A0]+)?(?:\u00A0(\\([^\\)]+\\)))?");
			    	
			    	// The first two rows of each table and any language header rows are skipped.
			    	for (int iRow = 2; iRow < rows.size(); iRow++) {
				    	if (!rows.get(iRow).toString().contains("class=\"langHeader\"")) {
					        Elements cols = rows.get(iRow).getElementsByTag("td");
					        // Three-column rows carry term, middle note and translation; notes go
					        // to the side they belong to.
					        if (cols.size() == 3) {
					        	String left = extractText(cols.get(0));
				        		String amid = cols.get(1).text();
					        	String right = extractText(cols.get(2));
					        	
				        		if (!amid.isEmpty() && !amid.equals("\u00A0")) {
		        					Matcher mData = patternData.matcher(amid);
		        					if (mData.find()) {
		        						if ((mData.groupCount() >= 1) && (mData.group(1) != null)) {
		        							// add bracket to left side if needed
		        							String s = left + " [" + mData.group(1).replaceFirst("\\(?([^\\)]+)\\)?", "$1");
		        							if (mData.group(1).indexOf("(") > 0)
		        								s += ")";
		        							left = s + "]";
		        						}
		        						// A note after the non-breaking space is attached to the
		        						// translation, e.g. "(sth)" adds " [sth]".
		        						if ((mData.groupCount() >= 2) && (mData.group(2) != null))
		        							right += " [" + mData.group(2).replaceFirst("\\(?([^\\)]+)\\)?", "$1") + "]";	        						
		        					}
	        					}
					        	
					        	// A cell holding only a non-breaking space counts as empty and
					        	// adds no line.
					        	if (!left.isEmpty() && !left.equals("\u00A0")) {
					        		result.append("\n");			// new word group
					        		result.append(left);
					        	}
					        	if (!right.isEmpty() && !right.equals("\u00A0")) {
					        		result.append("\r" + INDENT_WR);				// indicate new meaning instead of synonyms
					        		result.append(right);
					        	}
					        } else if (cols.size() == 2) {
				        		result.append("\r" + INDENT_WR + INDENT_WR);
				        		result.append(extractText(cols.get(1)));
				        	}
				    	}
			    	}
			    }
	    	}
	    }
	    
	    return result.toString();
    }
	    
	/**
	 * Static so code outside the activity can enable the button; nothing happens before onCreate
	 * has found it.
	 */
	public static void enableCopy() {
		if (mUsePartsButton != null)
			mUsePartsButton.setEnabled(true);
	}
  
	/**
	 * Sets the field that the next taps assign to and highlights only its button among the visible
	 * ones.
	 */
	private void setField(int field) {
		mUsePartsButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		mFieldSelected = field;
		for (int i = 0; i < numFieldButtons; i++)
			mFieldButtons [i].setBackgroundResource(i == field ? R.drawable.ic_button_select : R.drawable.ic_bottom_button);
	}
	
	/**
	 * true shows the tappable text panel and its buttons and hides the WebView; false does the
	 * reverse, and only then can the full page button appear.
	 */
	private void setCopyMode(boolean set) {
		int htmlPanel = set ? View.GONE : View.VISIBLE;
		int textPanel = set ? View.VISIBLE : View.GONE;

		// now set field selection
		mHtmlView.setVisibility(htmlPanel);
		mFieldsLayout.setVisibility(textPanel);
		mScrollView.setVisibility(textPanel);

		// some button sets
		mUsePartsButton.setVisibility(htmlPanel);
		mChangeNodeButton.setVisibility(textPanel);
		mAppendToCardButton.setVisibility(textPanel);
		mAutoAssignButton.setVisibility(textPanel);
		// only show for dictionary entries
		if (!set && (mDictIdx != -1) && (Alerts.sDictionaries != null) && (mTranslateMode != 3))
			mFullPageButton.setVisibility(View.VISIBLE);
		else
			mFullPageButton.setVisibility(View.GONE);
		// Entering copy mode rebuilds the spans from sText and refreshes the target stack title
		// and field buttons each time.
		if (set) {
			switchToCopyText(sText);
			adaptLatestShareTargetPath();
			mCancelButton.setVisibility(View.VISIBLE);
		}
		
	    // set mode
	    mInCopyMode = set;
	}
	
	private void switchToCopyText(String prepText) {
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// A leading "\r\r" would otherwise turn into two empty lines at the top.
		if (prepText.startsWith("\r\r"))
			prepText = prepText.substring(2);
		String text = prepText.replace("\n", SUFFIX + "\n\n").replace("\r", "\n").replace("<b r>", "\n");
		SpannableStringBuilder buffer = new SpannableStringBuilder(text);
		int imagePos = text.indexOf(IMAGE_MARKER);
		// The ImageSpan covers the URL from the start of its line up to the marker, so the bitmap
		// is drawn in place of the URL; a marker at position 0 or no bitmap adds no image.
		if ((imagePos > 0) && (mWikiBmp != null)) {
			int startofLine = text.lastIndexOf("\n", imagePos) + 1;
			buffer.setSpan(new ImageSpan(mContext, mWikiBmp), startofLine, imagePos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mTextView.setText(buffer, TextView.BufferType.SPANNABLE);
        Spannable wordtoSpan = (Spannable) mTextView.getText();
        setClickableSpans(wordtoSpan, 0, wordtoSpan.length(), 0);
        setField(0);
	}
	
	/**
	 * Reads the latest share target path, sets add or append mode, shows the stack name in the
	 * title, looks up the target node and sizes the field buttons; it returns true in every case.
	 */
	private boolean adaptLatestShareTargetPath() {
		String str = Settings.getLatestShareTargetPath();
		mDoAppend = !str.endsWith("/");
		
		int pos1 = str.indexOf("/");
		int pos2 = str.lastIndexOf("/");
		// pos1B is the slash before the last one, so the path needs at least two slashes to name a
		// stack.
		int pos1B = pos2 > 0 ? str.lastIndexOf("/", pos2 - 1) : -1;

		// test if valid path otherwise set title that help is needed
        if ((pos1 >= 0) && (pos2 >= 0) && (pos1B >= 0) && (pos1 != pos2)) {
        	String stack = str.substring(pos1B + 1, pos2);
        	mTitleView.setText(Tools.addIconsCurly(mContext, new SpannableStringBuilder(getString(R.string.assign_text_to_card_fields) + "\nStack: " + stack), 1));
        	
        	// find the target node
        	mNode = mTopNode.getNode(str.substring(0, pos2).split("/"));	
        	if (mNode != null) {
        		mAppendToCardButton.setEnabled(true);
        		
        		// set default number of buttons
        		if (numFieldButtons != 2) {
	        		if (mNode == null)
	        			numFieldButtons = 4;
	        		else {
	        			// Uses the node's own field count in direct copy mode or once the more
	        			// button is hidden; otherwise four buttons, all eight relabeled with the
	        			// node's field names.
	        			numFieldButtons = mTranslateMode == 3 || (mFieldMoreButton.getVisibility() == View.GONE) ? mNode.getFieldsToShow() : 4;

	        			// adapt all button for name
		            	for (int i = 0; i < 8; i++) {
			            	mFieldButtons [i].setText(mNode.getFieldNames() [i]);
		            		mFieldButtons [i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		            	}
	        		}
        		}
        	} else {
        		mTitleView.setText(Tools.addIconsCurly(mContext, new SpannableStringBuilder(getString(R.string.assign_text_to_card_fields) + "\nTap here to select target stack."), 1));
        		mAppendToCardButton.setEnabled(false);
        	}
        } else {
        	mTitleView.setText(Tools.addIconsCurly(mContext, new SpannableStringBuilder(getString(R.string.assign_text_to_card_fields) + "\nTap here to select target stack."), 1));
	    	mAppendToCardButton.setEnabled(false);
        }
        
        // The field buttons are only resized here after the more button has been hidden.
        if (mFieldMoreButton.getVisibility() == View.GONE)
        	enableFieldButtons();
		if (mDoAppend)
			mAppendToCardButton.setText(R.string.append_to_card_button);
		else
			mAppendToCardButton.setText(R.string.add_card_button);
		
		return true;
	}

	/**
	 * Cuts buffer[start, end) at the delimiter into MyClickableSpan ranges: split 0 cuts at
	 * newlines, 1 at periods, 2 at spaces.
	 */
	private void setClickableSpans(Spannable buffer, int start, int end, int split) {
		String all = buffer.toString();
		boolean isDone = false;
		char delimiter = split == 2 ? ' ' : split == 1 ? '.' : '\n';
		while (!isDone) {
			int pos = all.indexOf(delimiter, start) + 1;
			if ((pos == 0) || (pos > end)) {
                pos = end;
				isDone = true;		// last call
            }
			// exclude the delimiter unless this is the last part
			int spanEnd = pos - (isDone ? 0 : 1);
			if (spanEnd > start) {
				int posFrom;
				// skip leading indent markers
				do {
					posFrom = start;
					if (spanEnd - posFrom < 2)
						break;
					start = posFrom + 2;
				} while (all.substring(posFrom, start).equals(INDENT_WR));
			
				String entry = all.substring(posFrom, pos);
				// A paragraph end's SUFFIX stays outside the clickable range, while the span's
				// stored entry and end still include it.
				if (entry.endsWith(SUFFIX + "\n"))
					spanEnd -= 2;
				
				// The stored range posFrom..pos keeps the delimiter, so the background color and
				// copied word cover it, while the click range stops at spanEnd.
				buffer.setSpan(new MyClickableSpan(buffer, entry, posFrom, pos, split), posFrom, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = pos;
		}
	}
	
	/**
	 * Static, so setHtlm can call it; shows the first numFieldButtons buttons and hides the rest.
	 */
	private static void enableFieldButtons() {
		// disable unnecessary buttons
		for (int i = 0; i < mFieldButtons.length; i++)
			if (mFieldButtons [i] != null) {
				mFieldButtons [i].setVisibility(i < numFieldButtons ? View.VISIBLE : View.GONE);
			}
		
		// for small devices -- no names!
		if ((Tools.sScreenWidthInInch < 2.5) && (numFieldButtons > 4))
			for (int i = 0; i < numFieldButtons; i++)
				mFieldButtons [i].setText(String.valueOf(i + 1));
	}
	
	/**
	 * Downloads in the background for the shared link and leaves the resulting text in sText; a
	 * progress dialog shows until onPostExecute.
	 */
	protected class DownloadTask extends AsyncTask<_CopyPage, Integer, Long> {		
		String html = "default";
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			progressDialog = Alerts.getProgressIndicator(mContext, null, "Downloading", false);
		}
		
		@Override
		protected Long doInBackground(_CopyPage... views) {
			// posOrg is positive for article links; only then does a failed download get a
			// distinct fail text.
			int posOrg = mUrl.indexOf("/wiki/");
			try {
				String FAIL_TEXT = posOrg > 0 ? "Could not download data." : "default";
				if (!mDirectToCopy) {
		 			mHtml = FileIo.downloadStringFromUrl(mUrl, 2, FAIL_TEXT);
					if (mHtml.equals(FAIL_TEXT)) {
	                	mUrl = mUrl.substring(0, mUrl.indexOf(".org") + 4);
	                    mHandler.post(new Runnable() {
							@Override
							public void run() {
								Alerts.shortToast(mContext, "No results found, search on Wikipedia page.");
							}
						});
	                    mHtml = FileIo.downloadStringFromUrl(mUrl, 2, FAIL_TEXT);
	                }
				} else
					mHtml = "";
				
                mWikiBmp = null;
				if (!mHtml.equals(FAIL_TEXT) && (mUrl.indexOf("/wiki/") > 0)) {
					String er = mUrl.substring(0, mUrl.indexOf("dia.org") + 7) +
							"/w/api.php?action=query&format=json&titles=" + mUrl.substring(mUrl.indexOf("/wiki/") + 6).replaceFirst("#.*", "") + "&";
                    // A "?wprov=" after the title becomes "&wprov=", so "Dog?wprov=x" stays a
                    // separate query parameter instead of part of the title.
                    er = er.replace("?wprov=", "&wprov=");

					// Asks for the intro section as plain text; the answer is read from the first
					// key under query.pages.
					String url = er + "prop=extracts&exintro=&explaintext=";
					String error = "", header = "", text = "";
					try {
						error = FileIo.downloadStringFromUrl(url, 2, "default");
						JSONObject json = (JSONObject) (new JSONTokener(error).nextValue());
						JSONObject query = json.getJSONObject("query");
						JSONObject pages = query.getJSONObject("pages");
						pages = pages.getJSONObject(pages.names().getString(0));
						header = pages.getString("title");
						text = pages.getString("extract");
					} catch (Exception e) {
						header = "";
					}

					// get the page image
					url = er + "prop=pageimages&pithumbsize=400";
					try {
		 				if (mUrl.indexOf("/wiki/") > 0) {
		 					error = FileIo.downloadStringFromUrl(url, 2, "default");
		 					JSONObject json = (JSONObject) (new JSONTokener(error).nextValue());
		 					JSONObject query = json.getJSONObject("query");
		 					JSONObject pages = query.getJSONObject("pages");
		 					pages = pages.getJSONObject(pages.names().getString(0));
		 					pages = pages.getJSONObject("thumbnail");
		 					String outersrc = pages.getString("source");
							// The thumbnail URL and IMAGE_MARKER become the first line of the
							// text, which auto assignment sends to field 3.
							text = outersrc + "{Image}\n" + text;
							MemoByteBuffer imageBuffer = FileIo.downloadFromUrlToByteBuffer(outersrc, 1, false);
							if (imageBuffer != null) {
						        byte[] byteArray = imageBuffer.array();
						        mWikiBmp = BitmapFactory.decodeByteArray(byteArray, 0, imageBuffer.length);
						        // Scales to 200 pixels high, keeping the ratio, e.g. 400x300
						        // becomes 266x200 through integer division.
						        mWikiBmp = Bitmap.createScaledBitmap(mWikiBmp, mWikiBmp.getWidth() * 200 / mWikiBmp.getHeight(), 200, false);
							}
		 				}
					} catch (Exception e) {}
                
                    final String abstractText = text;
                    // The copy button stays disabled when the abstract is empty.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mUsePartsButton.setEnabled(!abstractText.equals(""));
                            if (abstractText.isEmpty())
                                Alerts.shortToast(mContext, "The Wikipedia page contained no abstract, no copy possible.");
                        }
                    });

                    // combine title and abstract
                    sText = (header + "\n" + text)
							.replace("\n\n\n\n", "\n")
							.replace("\n\n\n", "\n")
							.replace("\n\n", "\n");
				} else
					if (!mHtml.equals(FAIL_TEXT) && (mUrl.indexOf("wordreference") > 0)) {
						final int posEndLink = mUrl.lastIndexOf("/");
						// For a link ending in "/esen/perro" the header is "perro" and dir is
						// "esen".
						final String header = URLDecoder.decode(mUrl.substring(posEndLink + 1), "UTF-8");
						final String dir = mUrl.substring(mUrl.lastIndexOf("/", posEndLink - 1) + 1, posEndLink);
						String words;
						try {
							words = decodeWordRefFile(FileIo.downloadStringFromUrl(mUrl, 2, "default"), mUrl);
						} catch (Exception e) {
							words = "Error message: " + e.getMessage();
						}
						// Larger results use smaller text: over 700 characters 16sp, over 400
						// characters 18sp, otherwise 20sp.
						final int fontSize = words.length() > 700 ? 16 : words.length() > 400 ? 18 : 20;
						// An empty result or a caught exception message counts as failure and
						// disables the copy button.
						final boolean linkFailed = words.isEmpty() || words.startsWith("Error message:");
						mHandler.post(new Runnable() {
		                    @Override
		                    public void run() {
		                        mUsePartsButton.setEnabled(!linkFailed);
		                        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		                        if (linkFailed && !mIsPaused) {
		                        	// A four-letter directory is taken as a primary dictionary,
		                        	// which offers a report mail; other directories get an
		                        	// explanation instead.
		                        	if (dir.length() == 4) {
		                        		mComCode = 246;
			                        	Alerts.twoButtons(mContext, mOnDismissListener,
			                        			"The shared link from WordReference could not be decoded by Memorion.\n\n" +
			                        			"Please sent link to developer, so he can fix it, thanks.",
			                        			R.string.email_button, R.string.cancel_button);
		                        	} else {
		                        		Alerts.oneButton(mContext,
		                        				"So far Memorion only supports the sharing of the primary dictionary of WordReference " +
		                        				"(e.g. Spanish to English, French to German).\n\n" +
		                        		        "The other optional dictionaries (conjugations, synonyms etc.) are too diverse in formatting (for now).");
		                        	}
		                        }
		                    }
		                });

                        sText = (header + "\n" + words).replace("\n\n\n\n", "\n").replace("\n\n\n", "\n").replace("\n\n", "\n");
					}
			} catch (Exception e) {
				mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                   Alerts.shortToast(mContext, "Something went wrong downloading the cards.");
	                }
				});
				Tools.handleException(mContext, mHandler, e);
			}
			// The result value is always 1 and onPostExecute does not read it.
			return (long) 1;
		}
	
		/**
		 * Runs on the UI thread after the download; the dialog is dismissed only if it is still
		 * showing.
		 */
		@Override
		protected void onPostExecute(Long result) {
			if ((progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
			// Direct copy mode with no page HTML shows the text panel; otherwise the downloaded
			// HTML is rendered by setHtlm.
			if (mDirectToCopy && mHtml.equals("")) {
				// show full text
				setCopyMode(true);
				mProgressBar.setVisibility(View.GONE);
			} else
				// publish the results
				setHtlm(mHtml);
			// Clearing the task lets the next link tap start a new download.
			mDownloadTask = null;
		}
	}

	/**
	 * Loads HTML into the shared static WebView and returns false if that view does not exist yet.
	 */
	static boolean setHtlm(String html) {
		String url;
		// No URL means dictionary HTML from the app, with the dictionary site as base; a Wikipedia
		// URL is its own base; any other URL uses the translation page as base.
		if (mUrl == null) {
			mHtml = html;
			url = mIsLeo ? "https://pda.leo.org" : "https://mobile.pons.com";
			if (mHtmlView != null) {
				mHtmlView.getSettings().setJavaScriptEnabled(true);
                if (mHtmlView != null)
                    mHtmlView.loadDataWithBaseURL(url, mHtml, "text/html", "UTF-8", "file:///");
			} else
				return false;
		} else if (mUrl.contains("wikipedia")) {
			mHtml = html;
			url = mUrl;
			if (mHtmlView != null)
				mHtmlView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", "file:///");
			else
				return false;
			// Only the Wikipedia case shows or hides field buttons here.
			enableFieldButtons();
		} else {
			// google translate page
			mHtml = html;
			url = "https://translate.google.com/m";			// JS must be enabled!
			if (mHtmlView != null)
				mHtmlView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", "file:///");
			else
				return false;
	        // In the translation page, links load inside the WebView and the back button becomes
	        // visible.
	        mHtmlView.setWebViewClient(new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                view.loadUrl(url);
	    			((Button) ((Activity) sContext).findViewById(R.id.back_button)).setVisibility(View.VISIBLE);
	    			return false;
	            }
	        });

	        mHtmlView.getSettings().setJavaScriptEnabled(true);
        }

        mProgressBar.setVisibility(View.GONE);
		return true;
	}
	
	/**
	 * One tappable range of mTextView. The first tap assigns the selected field and colors it; a
	 * second tap on the same field splits a whole line into parts, or unmarks a part.
	 */
	private class MyClickableSpan extends ClickableSpan {
		public String	mWord;
		/**
		 * Range from the part start to just after its delimiter, used for the background color and
		 * for sorting.
		 */
		public int		mStart, mEnd;
		/**
		 * The split level this span was made with: 0 for a whole line, 1 for a sentence, 2 for a
		 * word.
		 */
		int				mDivideMode;
		public boolean	mIsClicked = false;

		private BackgroundColorSpan bgcs = null;
		private Spannable mText;
		/**
		 * -1 means no field yet; after a tap it holds the field index that the append button
		 * copies into.
		 */
		private int mField = -1;
		
		public MyClickableSpan(Spannable text, String word, int start, int end, int divide) {
			mText = text;
			mWord = word;
			mStart = start;
			mEnd = end;
			mDivideMode = divide;
		}

		@Override
		public void onClick(View widget) {
			// Marks the span on the first tap, or moves it when another field is now selected,
			// replacing the old color.
			if (!mIsClicked || (mField != mFieldSelected)) {
				mIsClicked = true;
				if ((mField != mFieldSelected) && (bgcs != null))
					mText.removeSpan(bgcs);
				if (!mHintShown) {
					Alerts.shortToast(mContext, mDivideMode == 2 ? R.string.hint_tap_again_to_select_word : R.string.hint_tap_again_to_select_phrase);
					mHintShown = true;
				}
				mField = mFieldSelected;
				mText.setSpan(bgcs = new BackgroundColorSpan(mColors [mFieldSelected]), mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (mDivideMode == 0) {
				mText.removeSpan(this);
				setClickableSpans(mText, mStart, mEnd, mCopyMode == 2 ? 1 : 2);
				mText.removeSpan(bgcs);
			} else {
				mIsClicked = false;
				mText.removeSpan(bgcs);
			}
		}

		/**
		 * Drawing comes from ClickableSpan's default, which applies the link color set on
		 * mTextView (black) and an underline.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			TextPaint drawState = new TextPaint();
			drawState.setARGB(255, 0, 0, 0);
			drawState.setUnderlineText(true);
			super.updateDrawState(ds);
		}
	}
}
