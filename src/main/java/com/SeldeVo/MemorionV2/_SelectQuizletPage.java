/*
 * An Android list page that searches the public Quizlet web API for flashcard sets, either by
 * search term or by a saved author, shows a set's cards as a preview, and starts a download of the
 * selected sets. A search runs from the search button or from opening an author folder:
 * newSearchOrPreview starts QuizletAdapterTask, whose background step calls searchAgain, which
 * builds the URL in makeSearchString, downloads it and parses the JSON into the current category;
 * onPostExecute then redraws the list and advances paging. Dialog answers come back through static
 * fields of Alerts into onDismiss, which picks its branch from mComCode. The data lives in a tree
 * under "Base" with "Search" and "Subscriptions" children, plus a separate "Downloaded" category
 * that caches previewed sets with their cards.
 */
package com.SeldeVo.MemorionV2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static com.SeldeVo.MemorionV2.Tools.logProg;
import static com.SeldeVo.MemorionV2.Tools.enrichText;
import static com.SeldeVo.MemorionV2.Tools.enrichHtmlText;
import static com.SeldeVo.MemorionV2.Tools.hideKeyboard;
import static com.SeldeVo.MemorionV2.Tools.handleException;
import static com.SeldeVo.MemorionV2.Tools.findInStrings;
import static com.SeldeVo.MemorionV2.Tools.appendStrings;
import static com.SeldeVo.MemorionV2.Tools.concatStrings;
import static com.SeldeVo.MemorionV2.Tools.removeFromStrings;
import static com.SeldeVo.MemorionV2.Tools.setEditTextBg;
import static com.SeldeVo.MemorionV2.Tools.sIsTablet;
import static com.SeldeVo.MemorionV2.Tools.sIsPortrait;
import static com.SeldeVo.MemorionV2.Tools.sDownPosX;
import static com.SeldeVo.MemorionV2.Tools.sDarkButtonColorIds;
import static com.SeldeVo.MemorionV2.Settings.sNativeLanguage;
import static com.SeldeVo.MemorionV2.Settings.notExpertMode;
import static com.SeldeVo.MemorionV2.Settings.sTourStep;
import static com.SeldeVo.MemorionV2.Settings.testInitialContextHelpFlag;
import static com.SeldeVo.MemorionV2.Settings.sHighlightNextStep;
import static com.SeldeVo.MemorionV2.Settings.getQuizletAuthor;
import static com.SeldeVo.MemorionV2.Settings.setQuizletAuthor;
import static com.SeldeVo.MemorionV2.Settings.sQuizletAuthor;
import static com.SeldeVo.MemorionV2.Settings.getQuizletConfig;
import static com.SeldeVo.MemorionV2.Settings.setQuizletConfig;
import static com.SeldeVo.MemorionV2.Alerts.shortToast;
import static com.SeldeVo.MemorionV2.Alerts.oneButton;
import static com.SeldeVo.MemorionV2.Alerts.twoButtons;
import static com.SeldeVo.MemorionV2.Alerts.editInputDialog;
import static com.SeldeVo.MemorionV2.Alerts.selectSingleItemDialog;
import static com.SeldeVo.MemorionV2.Alerts.prepareHelpTextWithLink;
import static com.SeldeVo.MemorionV2.Alerts.sHelpCaption;
import static com.SeldeVo.MemorionV2.Alerts.sConfigText;
import static com.SeldeVo.MemorionV2.Alerts.sLinkStart;
import static com.SeldeVo.MemorionV2.Alerts.sButtonResult;
import static com.SeldeVo.MemorionV2.Alerts.sIntResult;
import static com.SeldeVo.MemorionV2.Alerts.sTextResult;
import static com.SeldeVo.MemorionV2.Alerts.sItems;
import static com.SeldeVo.MemorionV2.Alerts.isNeutral;
import static com.SeldeVo.MemorionV2.Alerts.getProgressIndicator;
import static com.SeldeVo.MemorionV2.FileIo.hasNetworkConnection;

public class _SelectQuizletPage extends _SelectItemPage {
	/**
	 * Names of the two helper categories that sit outside the Base tree: the cache of previewed
	 * sets and the list handed to the download task.
	 */
	private static String DOWNLOADED = "Downloaded";
	private static String TO_DOWNLOAD = "ToDownload";
	private static String PREVIEW  = "Preview";
    /**
     * Appended to every request URL as the client_id query parameter.
     */
    static final String CLIENT_ID = "YOUR_QUIZLET_CLIENT_ID";
    static final String PREVIEW_URL = "https://api.quizlet.com/2.0/sets/";
    static final String AUTHORS_URL = "https://api.quizlet.com/2.0/users/";
    static final String SEARCH_URL = "https://api.quizlet.com/2.0/search/sets?";
    /**
     * The three search settings are kept in mConfigs and mirrored in labels: index 0 is the author
     * filter, 1 the with-images filter, 2 the sort order.
     */
    private final int NUM_CONFIG_LABELS = 3;
    private final int MAX_PREVIEW_ITEMS = 25;
    /**
     * Page size used for paging: a result page counts as full when the category holds exactly page
     * number times this many items.
     */
    private final int RESULTS_PER_SEARCH = 30;
    private final int MAX_PREVIEW_TEXT_LENGTH = 70;
    final int COM_CONFIG_QUIZLET = 1000;
    final int COM_ADD_CAT = 1001;
    /**
     * Kept so inner classes and dialog helpers can reach this activity as a listener.
     */
    protected _SelectQuizletPage mThis;
    /**
     * Raw text of the last web response; static, so it outlives the instance, and cleared on back
     * press. onPostExecute reads it to pick the empty-list message.
     */
    private static String mLatestWebResult;
	private String mSearchText;
	private String mLanguage;
	private int mConfigIdx;
	/**
	 * Status of the last search, read by onPostExecute: "Error" while a search is under way or
	 * after an exception, "TimeOut" when the download returned null, "username" for an author
	 * listing, the server's total_results count for a term search, or empty when no request was
	 * made.
	 */
	private String mTotalResults = "";
    private String mPreviewHeader;
	/**
	 * True while the running task fetches the cards of one set rather than a result list;
	 * onPostExecute skips the list redraw in that case.
	 */
	private boolean mPreviewMode = false;
    private QuizletAdapterTask mQuizletAdapterTask = null;
    /**
     * Cleared in onPause and set again in onResume so a task that finishes while the page is in
     * the background does not touch the UI.
     */
    private boolean mContextValid = true;
    /**
     * Holds -1 until one initial help dialog has been shown; after that
     * isShowingInitialContextHelp shows no further help on this instance.
     */
    private int mInitialContextHelpViewId = -1;
    
	@Override
	public String getTAG() {
		return "_SelectQuizletPage";
	}
	
	/**
	 * Lock held by doInBackground for a whole search, so two tasks never change the category lists
	 * at the same time.
	 */
	private Object mTaskFinished = new Object();

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		logProg("onCreate: " + getTAG());
		
		super.onCreate(savedInstanceState);
        mThis = this;
		
		Intent intent = getIntent();
		// The "source" extra seeds the search text and "language" falls back to the native
		// language when missing or empty.
		mSearchText = intent.getStringExtra("source");
		mLanguage = intent.getStringExtra("language");
        // The result defaults to cancelled; leaving without a download reports nothing to the
        // caller.
        setResult(RESULT_CANCELED, intent);
        if( mSearchEdit != null )
        	mSearchEdit.setText(mSearchText);
        if( mLanguage == null || mLanguage.equals("") )
        	mLanguage = sNativeLanguage;
        
        // Without the base layout's title view the page cannot be built, so it closes at once.
        if( mTitleView == null ) {
			logProg( getTAG() + ": mTitleView == null" );
        	finish();
        	return;
        }
        mTitleView.setText(R.string.select_quizlet_page);
        mTitleImage.setImageResource(R.drawable.ic_button_quizlet);
        
		mFilesLabel.setVisibility(View.GONE);
		if( mShowIconsOnLeft )
			((Button)mAddCatButton).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_add_family, 0, 0, 0);
		else 
			((ImageButton)mAddCatButton).setImageResource(R.drawable.ic_button_add_family);
		if( notExpertMode ) {
			initBubbleGroup();
			mEmptyText.setText("");
	        mBubbleTextSwitcher.setText(enrichText(mContext, getText(R.string.quizlet_tour_start), !sIsTablet));

			// In the guided tour the search settings stay hidden until tour step 13.
			if( sTourStep < 13 )
				mConfigGroup.setVisibility(View.GONE);
		}
		
		// The category tree is only rebuilt on a fresh start; loadCategories does nothing while
		// mBaseCat is set.
		if( savedInstanceState == null ) {
			mBaseCat = null;
			loadCategories();
		}
		
		if( !mInTour && testInitialContextHelpFlag(8) && sHighlightNextStep )
			mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	

	@Override
	protected int getDefaultTab() {
		return 5;
	}
	

	@Override
	public void onStart() {
		super.onStart();

	}


	@Override
	public void onResume() {
		super.onResume();
		mContextValid = true;
	}


	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mContextValid = false;
	}


	@Override
    public void onBackPressed() {
		mLatestWebResult = null;
		super.onBackPressed();
    }


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	protected boolean hasTabs() {
		return true;
	}
	

	@Override
	protected int[] getVisibleTabIdxs() {
		return new int[] { 4, 5 };
	}
	

	@Override
	protected boolean hasImagesInList() {
		return false;
	}
	

	@Override
	protected boolean hasFilesLabel() {
		return false;
	}
	

	@Override
	protected boolean hasPath() {
		return true;
	}


	@Override
	protected boolean hasSearchMore() {
		// "Search more" is offered only after a search filled a whole page (see the
		// mSearchCompleted rule in searchAgain) and the list is not empty.
		return mCurrCat.items.size() > 0 && mSearchCompleted;
	}


	@Override
	protected boolean showAddUserButton() {
		return false;
	}


	@Override
	protected boolean showAddRatingButton() {
		return false;
	}


	@Override
	protected boolean showDeleteButton() {
		// Only author folders directly under Subscriptions can be deleted, and only while
		// something is selected.
		return mCurrPath.equals("Base/Subscriptions") && !mSelectedPos.isEmpty();
	}
	

	@Override
	protected boolean showAddCatButton() {
		// Adding an author is possible from the empty selection in Subscriptions, or from one
		// selected search result in portrait, where the author of that set is offered as the
		// default name.
		return (mCurrPath.equals("Base/Subscriptions") && mSelectedPos.isEmpty()) 
			|| (mCurrPath.equals("Base/Search") && mSelectedPos.size() == 1 && sIsPortrait);
	}
	

	@Override
	protected boolean showFlipImageButton() {
		// The image flip is offered only for sets that report images and only while the web
		// preview is visible.
		return mPreviewElem != null && ((QuizletItem) mPreviewElem).hasImages && hasPreviewArea() 
				&& mPreviewWeb != null && mPreviewWeb.getVisibility() == View.VISIBLE;	
	}
	

	@Override
	protected boolean showFlipQAButton() {
		return hasPreviewArea() && mPreviewWeb != null && mPreviewWeb.getVisibility() == View.VISIBLE;
	}
	

	@Override
	protected boolean showSortOrderButton() {
		return false;
	}
	

	@Override
	protected int getPreviewExtralNeg() {
		// A zero resource id means no extra negative button in the preview.
		return ((QuizletItem) mPreviewElem).hasImages ? R.string.flip_image_button : 0;
	}
	

	@Override
	protected int getPreviewExtralNeutral() {
		return R.string.flip_qa_button;
	}
	

	@Override
	public boolean onCancel() {
		// The base class gets the first chance to handle cancel; otherwise a running search is
		// interrupted and the page reports it was cancelled.
		if( super.onCancel() )
			return true;
		
		if( mQuizletAdapterTask != null ) {
			mQuizletAdapterTask.cancel(true);
			mQuizletAdapterTask = null;
			mEmptyText.setText("Search canceled.");
			return true;
		}
		return false;
	}
	

	/**
	 * Shows the hint for configFlag once and remembers the view id; mComCode 171 has no case in
	 * this class's onDismiss, so its dismissal goes to the base class. Returns true when a hint
	 * was shown, so the caller stops and the user must press again.
	 */
	private boolean isShowingInitialContextHelp( int id, int messageId, int configFlag ) {
		if( testInitialContextHelpFlag(configFlag) && mInitialContextHelpViewId == -1 ) {
			mComCode = 171;
    		mInitialContextHelpViewId = id;
    		oneButton(mContext, mOnDismissListener, messageId, 0, configFlag, R.string.dont_show_this_again);
    		return true;
		}
		return false;
	}
	

	@Override
	public void onClick(View v) {
        getIntent();
        switch (v.getId()) {
          case R.id.ok_button:
        	// Downloading needs at least one selected set; selecting an author folder only gets a
        	// hint.
        	if( mSelectedPos.size() > 0 && mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListItem ) {
        	  if( !mPreviewShown && isShowingInitialContextHelp(
        	  	R.id.download_button, R.string.quizlet_hint_config_dir, 37) )
        		  return;
        	  
        	  if(mDownloadedCats == null) {
        		mComCode = 58;
      			oneButton(mContext, mOnDismissListener, "Something went wrong, the downloaded cards are not ready.\n\n" +
      					"Please re-enter the Quizlet page and if it happens again, " +
      					"please contact the developer.", 
        			R.string.ok_button);
        		return;
        	  }
        	  
        	  // Trims the preview cache down to the selected sets, matched by id, walking
        	  // backwards so removing index i never shifts an entry not yet checked. For example,
        	  // a cache with ids A, B, C and a selection of B leaves only B, keeping the cards
        	  // already fetched for it.
        	  for( int i=mDownloadedCats.items.size()-1; i>=0; --i ) {
        		  QuizletItem item = (QuizletItem) mDownloadedCats.items.get(i);
        		  boolean found = false;
        		  for( int j=0; j<mSelectedPos.size(); ++j ) {
          		  	QuizletItem elem = (QuizletItem) mCurrCat.getElem(mSelectedPos.get(j));
          		  	if( item.id.equals(elem.id) ) {
          	        	found = true;
          	        	break;
          	        }
        		  }
        		  if( found )
          			continue;
        		  mDownloadedCats.items.remove(i);
        	  }
        	  
        	  mPreviewElem = null;
        	  // The selected sets are copied into a fresh category that the download task works
        	  // from.
        	  mToDownloadCat = new QuizletCat(null, TO_DOWNLOAD);
        	  
	          try {
	        	  for( int i=0; i<mSelectedPos.size(); ++i ) {
	        		  QuizletItem item = (QuizletItem) mCurrCat.getElem(mSelectedPos.get(i));
	        		  mToDownloadCat.items.add(item);
	        	  }

	        	  // A running search and a download must not overlap because both use the shared
	        	  // categories.
	        	  if( mQuizletAdapterTask != null ) {
	        		  shortToast( mContext, "Somethings wrong, download task already running.\n\n"
	        				  				+ "Please restart page and tell developer about it." );
	        		  
	        	  } else {
	        		  new DownloadTask().execute( this );
	        	  }	// else
	        	
	          } catch( Exception e ) {
	        	  // The names of the current category and its entries are logged to help trace a
	        	  // bad cast of a selected entry.
	        	  if( mCurrCat != null ) {
	        		  logProg("mCurrCat.name: " + mCurrCat.name);	        		  
	        		  for( ListElem elem: mCurrCat.getElems() )
		        		  logProg("elem.name: " + elem.name);
	        	  }	// if
	        	  
	        	  handleException( mContext, mHandler, e );
	        	  oneButton( mContext, R.string.something_went_wrong_tell_developer );
	          }	// catch 
        	} else if( mSelectedPos.size() > 0 && mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListCat )
      			shortToast( mContext, "Select a stack to download, not a user." );
        	else
            	shortToast( mContext, "Nothing selected" );
            break;
            
          case R.id.flip_qa_button:
            // The flip buttons reuse the preview dialog's result path: they set the button code
            // that onDismiss case 1100 reads and call onDismiss directly with a throwaway dialog.
            mComCode = 1100;
    		sButtonResult = DialogInterface.BUTTON_NEUTRAL;
        	onDismiss(new Dialog(mContext));  
        	break;
        	
          case R.id.flip_image_button:
              mComCode = 1100;
      		sButtonResult = DialogInterface.BUTTON_NEGATIVE;
          	onDismiss(new Dialog(mContext));  
          	break;
        	
          case R.id.with_images_label:
          	// mComStage 0 makes configSearch open the choice list for that setting; the index
          	// picks author (0), images (1) or sort (2).
          	mComStage = 0;
        	configSearch( 1 );
            break;
            
          case R.id.sort_label:
          	mComStage = 0;
        	configSearch( 2 );
            break;
            
          case R.id.author_label:
          	mComStage = 0;
        	configSearch( 0 );
            break;
            
          case R.id.add_cat_button:
          	// Inside an author folder an author cannot be added.
          	if( mCurrPath.startsWith("Base/Subscriptions/") ) {
              	shortToast( mContext, "Cannot add author here." );
          		break;
          	}
      		mComCode = COM_ADD_CAT;
          	String author = "";
          	// On the search tab the selected set's author is offered as the default name.
          	if( mActiveTabIdx == 5 && mCurrItem != null )
          		author = ((QuizletItem) mCurrItem).author;
          	editInputDialog( mThis, this, "Add Quizlet Set Author", 
   				 author, true, 0, R.string.hint_enter_author_name );
          	break;
          	
          case R.id.delete_button:
          	if( mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListItem ) {
          		shortToast( mContext, "Stacks cannot be deleted." );
      			break;
          	}
          	mComCode = 4;
    		twoButtons( mContext, mOnDismissListener, 
    			"Delete author from list?\n\nThis won't change the website.",
    			R.string.delete_button, R.string.cancel_button );
            break;
            
          case R.id.search_edit:
        	// A tap whose recorded x position is beyond 80 clears the field; any tap marks the
        	// keyboard as shown.
        	if( sDownPosX > 80 )
        		mSearchEdit.setText("");
          	mKeyboardVisible = true;
          	break;
            
          case R.id.search_button:
        	// A new search is refused while a task is still running.
        	if( mQuizletAdapterTask == null ) {
                hideKeyboard(this);
                
                mSearchText = mSearchEdit.getText().toString();
                newSearchOrPreview(false);
	            if( mBaseCat != null )
	            	setSelection(false);
        	} else
          		shortToast( mContext, "Already searching" );
            break;
            
          case R.id.help_button:
            CharSequence helpText;
            // The help text depends on context: tour help first, then search tab (5) or authors
            // tab.
            if( mInTour )
            	helpText = prepareHelpTextWithLink( mContext, R.string.quizlet_help );
            else if( mActiveTabIdx == 5 )
            	helpText = prepareHelpTextWithLink( mContext, R.string.quizlet_search_page_help );
            else
            	helpText = prepareHelpTextWithLink( mContext, R.string.quizlet_users_page_help );
    		oneButton( mContext, this, sHelpCaption, helpText, sConfigText, 
    					(sLinkStart != null), R.drawable.ic_button_quizlet, getString(R.string.ok_button), null, null );
            break;
            
          default:
        	super.onClick(v);
        	break;
        }	// switch
    }


	@Override
	protected ListCat getCurrCat() {
		// The path is split with limit -1 so that every segment, even an empty one, is passed to
		// the tree lookup, e.g. "Base/Search" gives ["Base", "Search"].
		return mBaseCat.getCat(mCurrPath.split("/", -1));
	}


	@Override
	public String getDefaultPath() {
		return "";
	}


	@Override
	protected ArrayList<ListElem> getCurrElems() {
		
		ArrayList<ListElem> elems = getCurrCat().getElems();
		// An author folder is loaded lazily: the first time it is shown, isValid is false and a
		// search with empty text runs, which makes makeSearchString ask for that author's sets.
		// onPostExecute later marks the folder valid.
		if( mCurrPath.startsWith("Base/Subscriptions/") 
		  		&& !((QuizletCat) getCurrCat()).isValid ) {
			mSearchText = "";
			newSearchOrPreview(false);
		}
		return elems;

	}


	@Override
  	public void onDismiss(DialogInterface dialog){
		// Copied first because branches below can start new dialogs that overwrite mComCode.
		int comCode = mComCode;
		
		switch( comCode ) {
        case COM_CONFIG_QUIZLET:
    		if( sButtonResult == DialogInterface.BUTTON_POSITIVE ) {
    			// The chosen index goes back into the configSearch stage machine, which advances
    			// mComStage; resetting the completion flag makes the next search start over
    			// instead of appending.
    			configSearch(sIntResult);	// recursion
    			resetSearchCompleted();
    		}
    		break;
    		
        case COM_ADD_CAT:
            if( sButtonResult == DialogInterface.BUTTON_POSITIVE ) {
              	String element = sTextResult;
              	// Authors are stored as one newline-separated string; an empty store splits to
              	// [""], which is why a first entry of "" means the list is empty.
              	String authors = getQuizletAuthor();
              	String[] authorList = authors.split("\n");
               	if( findInStrings(authorList, element) >= 0 && !authorList[0].equals("") )
               		shortToast( mContext, "Author already existed" );
               	else {
	              	// For an empty list the blank slot is replaced, so the stored text gets no
	              	// leading empty line; otherwise the name is appended.
	              	if( authorList[0].equals("") )
	              		authorList[0] = element;
	              	else
	              		authorList = appendStrings(authorList, element);
	              	setQuizletAuthor( concatStrings(authorList, "\n") );
	              	// and now also show it in current list
	              	ListCat currCat = mBaseCat.getCat("Base/Subscriptions".split("/"));
	              	currCat.add(new QuizletCat(currCat, element));
	              	showCurrPath();
               	}	// else
            }	// if
            // The keyboard is hidden after 100 ms on the UI thread, once the input dialog has
            // closed.
            mHandler.postDelayed(new Runnable() {	// run() is executed in UI thread
          		public void run() {
          	    	hideKeyboard(mActivity);
          		}
          		
      		}, 100);	// postDelay()
          	break;
        	
        case 1100:
        	// Flips act on the cached copy in mDownloadedCats, found by id, so the changed reverse
        	// and image flags persist for later previews of the same set.
        	QuizletItem prevPreviewElem = (QuizletItem) mPreviewElem;
      		boolean regenerate = false;
        	if( prevPreviewElem.cards.size() > 0 ) {
          		int pos = ((QuizletCat) mDownloadedCats).findItemWithId(prevPreviewElem.id);        	
        		QuizletItem item = (QuizletItem) mDownloadedCats.items.get(pos);
        		if( isNeutral() ) {
        			item.isReverse = !item.isReverse;
          			regenerate = true;
        		}
        		if( sButtonResult == DialogInterface.BUTTON_NEGATIVE ) {
        			item.hasImageInQuestion = !item.hasImageInQuestion;
          			regenerate = true;
        		}
        		// Two posts run in order on the UI thread: preparePreview rebuilds the preview
        		// text (the cached copy has cards, so it does not refetch), then PreviewRunable
        		// shows it.
        		if( regenerate ) {
            		QuizletItem finalItem = item;
        			mHandler.post(new Runnable() {	// erase and replace item in UI thread
 						public void run() {
 							preparePreview(finalItem);
 						}
       				});
        			mHandler.post(new PreviewRunable( !hasPreviewArea() ));
        		}
        	} else
        		shortToast(mContext, "No cards.");
        	super.onDismiss(dialog);
        	break;
        	
        case 4:
    		if( sButtonResult == DialogInterface.BUTTON_POSITIVE ) {
    			// Selected positions are processed from last to first so that removing one author
    			// folder by index does not shift the positions still to be removed; each name is
    			// also dropped from the stored author list.
    			for( int i = mSelectedPos.size()-1; i>=0; --i ) {
    				int pos = mSelectedPos.get(i);
        			String deleteName = mCurrCat.getElem(pos).name;
                	String authors = sQuizletAuthor;
                	String[] authorList = authors.split("\n");
                  	authorList = removeFromStrings(authorList, deleteName);
                  	setQuizletAuthor( concatStrings(authorList, "\n") );
                  	mCurrCat.cats.remove(pos);
    			}
        	  	showCurrPath();
                setSelection(false);
    		}
        	break;
            
        case 58:
        	// Closes the page after the "downloaded cards are not ready" message is dismissed.
        	finish();
        	break;

        default:
        	super.onDismiss(dialog);
        	break;
    	}	// switch
		
    }	// onDismiss()
	
	
	@Override
	protected boolean canUploadHere() {
		return false;
	}


	@Override
	protected boolean isOkEnabled() {
		// OK is enabled only when the first selected entry is a set, not an author folder.
		return !mSelectedPos.isEmpty()
				&& mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListItem;
	}
	

	@Override
	protected void initBubbleGroup() {
		super.initBubbleGroup();
        mBubbleTextSwitcher.setBackgroundResource(R.drawable.info_bulb);
	}
	

	/**
	 * Tab 4 shows the Subscriptions folder and tab 5 the search results; both set the path and
	 * empty text before the base class switches the tab, and mHiddenPath follows the new path.
	 */
	@Override
	protected void setActiveTabButton(int buttonIdx) {
		if( buttonIdx == 4 ) {
			mCurrPath = "Base/Subscriptions";
			setSelection(false);
	        mEmptyText.setText(R.string.add_a_subscription);
	        if( mBubbleGroup != null ) {
	        	mBubbleGroup.setVisibility(View.VISIBLE);
	            mBubbleTextSwitcher.setText(enrichText(mContext, getText(R.string.quizlet_tour_authors), !sIsTablet));
	        }
		} else if( buttonIdx == 5 ) {
			mCurrPath = "Base/Search";
			setSelection(false);
	        mEmptyText.setText( enrichHtmlText(mContext, 
	        		getString(R.string.start_search_above),	false ));
	        if( mBubbleGroup != null ) {
		        mBubbleGroup.setVisibility(View.VISIBLE);
		        mBubbleTextSwitcher.setText(
		        	enrichText(mContext, getText(R.string.quizlet_tour_start), !sIsTablet));
	        }
		}
		mHiddenPath = mCurrPath;
		
		super.setActiveTabButton(buttonIdx);
		if( buttonIdx == 5 ) {
			// The search and settings bars come from view stubs, which can be inflated only once,
			// so they are built lazily the first time the search tab opens.
			if( mSearchGroup == null )
				initSearchGroup();
			mSearchGroup.setVisibility(View.VISIBLE);
			mConfigGroup.setVisibility(View.VISIBLE);
		}
	}
	

	private void initSearchGroup() {	
  		ViewStub stub = (ViewStub) findViewById(R.id.search_stub);
  		mSearchGroup = (LinearLayout) stub.inflate();
  	    mSearchEdit = (EditText) mSearchGroup.findViewById(R.id.search_edit);
  	    mSearchEdit.setHint("Search for stacks (sets) with ...");
  	    mSearchEdit.addTextChangedListener( new SelectTextWatcher() );
  	    mSearchEdit.setOnKeyListener( new SearchKeyListener() );
	    setEditTextBg(mSearchEdit);
        mSearchEdit.setOnClickListener(this);
        mSearchEdit.setOnTouchListener(this);
        mSearchEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_thumbs_delete, 0);
        hideKeyboard(mActivity);
  	    
  	    mSearchProgress = (ProgressBar) mSearchGroup.findViewById(R.id.search_progress_view);
  	    mSearchButton = (ImageButton) mSearchGroup.findViewById(R.id.search_button);
  	    
  	  	// second part of view stub
  	  	stub = (ViewStub) findViewById(R.id.config_quizlet_stub);
  		mConfigGroup = (LinearLayout) stub.inflate();
  		mConfigGroup.setBackgroundResource(sDarkButtonColorIds[2]);

		mConfigLabels = new TextView[NUM_CONFIG_LABELS];
		mConfigLabels[0] = (TextView) mConfigGroup.findViewById(R.id.author_label);
		mConfigLabels[1] = (TextView) mConfigGroup.findViewById(R.id.with_images_label);
		mConfigLabels[2] = (TextView) mConfigGroup.findViewById(R.id.sort_label);
		// Settings are stored as three newline-separated values. The split keeps empty trailing
		// values (limit -1) so the indexes 0 to 2 stay in place; with nothing stored, the defaults
		// are written back at once.
		String configStr = getQuizletConfig();
		if( configStr == null || configStr.equals("") ) {
			mConfigs = getDefaultConfig( mContext );
			setQuizletConfig( concatStrings( mConfigs, "\n" ) );
		} else
			mConfigs = configStr.split("\n", -1);
		for( int i=0; i<NUM_CONFIG_LABELS; ++i )
			mConfigLabels[i].setText(mConfigs[i]);
	}
  		

	/**
	 * Defaults are no author filter plus the first entry of each resource choice list.
	 */
	public static String[] getDefaultConfig( Context context ) {
		return new String[] { "All Authors",
				            context.getResources().getStringArray(R.array.config_with_images)[0],
				            context.getResources().getStringArray(R.array.config_quizlet_sort)[0] };
	}


	/**
	 * A three-stage dialog flow driven by mComStage and re-entered from onDismiss with the chosen
	 * index. Stage 0 opens the choice list for configIdx; stage 1 either stores the chosen text
	 * or, when the author setting's last entry "Edit..." was picked, opens a multi-line editor for
	 * the author list; stage 2 saves that list and restarts at stage 0 for the same setting, so
	 * the choice list reappears with the new names.
	 */
	private void configSearch( int configIdx ) {
		mComCode = COM_CONFIG_QUIZLET;
		mSearchButton.setImageResource(R.drawable.ic_button_search);
		
		if( mComStage == 0 ) {
			++mComStage;
			mConfigIdx = configIdx;
			String authors = getQuizletAuthor();
			// The trailing newline is added only for a non-empty list, so stored authors "x\ny"
			// give the choices All Authors, x, y, Edit..., and no authors give just All Authors
			// and Edit....
			if( !authors.equals("") )
				authors = authors.concat("\n");
			String items[] = null;
			switch( configIdx ) {
			case 0:
				items = ("All Authors\n" + authors + "Edit...").split("\n", -1);
				break;
				
			case 1:	// with images
				items = getResources().getStringArray(R.array.config_with_images);
				break;
				
			case 2:	// sort
				items = getResources().getStringArray(R.array.config_quizlet_sort);
				break;
			}
			int initialPos = findInStrings(items, mConfigs[configIdx]);
			String title = getResources().getStringArray(R.array.config_quizlet)[configIdx];
			selectSingleItemDialog(mContext, this, title, items, initialPos, 0);
		
		} else if( mComStage == 1 ) {
			// In stage 1 the index comes from sIntResult, and the configIdx argument is not used.
			// An index at or past the last item means "Edit..." for the author setting.
			if( mConfigIdx==0 && sIntResult>=sItems.length-1 ) {
				++mComStage;
				editInputDialog(this, this, R.string.title_edit_author_names,
						getQuizletAuthor(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
						true, 0, R.string.hint_list_separated_by_returns);

			} else {
				mConfigs[mConfigIdx] = sTextResult;
				for( int i=0; i<NUM_CONFIG_LABELS; ++i )
					mConfigLabels[i].setText(mConfigs[i]);
	        	setQuizletConfig( concatStrings( mConfigs, "\n" ) );
			}
		} else {
			setQuizletAuthor(sTextResult);
			mComStage = 0;
			configSearch(mConfigIdx);	// recursion
		}	// else
	}


	@Override
	protected void preparePreview( ListElem elem ) {
		mPreviewElem = elem;
		((ListItem) mPreviewElem).mPreviewText = "";
        int pos = ((QuizletCat) mDownloadedCats).findItemWithId(((QuizletItem) mPreviewElem).id);
        if(pos >= 0 && ((QuizletItem) mDownloadedCats.items.get(pos)).cards.size() != 0) {	        	
    		mPreviewElem = mDownloadedCats.items.get(pos);
        }	// if
        else {
        	mPreviewItem = ((QuizletItem) mPreviewElem).clone();
        	searchAgain(mSearchText, false, true, getTAG());
        	mPreviewElem = ((QuizletItem) mPreviewItem).clone();
        	mDownloadedCats.items.add((ListItem) mPreviewElem);
        }
        genPreviewText( (QuizletItem) mPreviewElem );
    }
	

	private void genPreviewText( QuizletItem pItem ) {
		if( pItem.cards.size() > 0 ) {
    		// Each card is linked back to its set before its list text is generated.
    		for( Iterator<QuizletCardItem> itq = pItem.cards.iterator(); itq.hasNext(); )
    	        itq.next().itemParent = pItem;
    		StringBuilder sb = new StringBuilder();
    		for( int j=0; j<pItem.cards.size(); ++j ) {
    			// A separator goes before every card; the first one is cut off afterwards. The
    			// separator is 22 characters ("<br/>" is 5, the hr tag is 17), hence
    			// substring(22).
    			sb.append("<br/><hr padding=\"0\"/>");
    			sb.append( pItem.cards.get(j).genListText( mContext ) );
            }
    		if( sb.length() > 0 )
    			pItem.mPreviewText = sb.substring(22).toString();	//remove separator tags at beginning
    	} else
			pItem.mPreviewText = "No cards found";
	}


	/**
	 * Needs a network connection; otherwise only the empty-list text changes. A pending task is
	 * asked to cancel without interruption, and the new task then waits on mTaskFinished in
	 * doInBackground until the old one has left the list.
	 */
	private void newSearchOrPreview( boolean isPreview ) {
        if( hasNetworkConnection(mContext) ) {
        	mPreviewMode = isPreview;
          	if( mQuizletAdapterTask != null ) {	// if still pending inform previous task
          		mQuizletAdapterTask.cancel(false);
          		while( mQuizletAdapterTask == null ) {
	  				try {
	  					mTaskFinished.wait( 50 );
	  				}
	  				catch( InterruptedException e ) { handleException( mContext, mHandler, e ); }
          		}
          	}
          	mQuizletAdapterTask = new QuizletAdapterTask();
    	  	mQuizletAdapterTask.start(0);
        } else
        	mEmptyText.setText(R.string.sorry_network_connection_needed);
	}
	
	
	/**
	 * Builds one of three request URLs: the terms of one set (preview), a term search with image
	 * and sort filters, or the sets of one author, from either the open Subscriptions folder or
	 * the author setting. An empty return means no request should be made; the reason is shown as
	 * a toast, posted to the handler because this runs on a background thread.
	 */
	public String makeSearchString(String isbn, boolean isUpdate, boolean isPreview) {
  		StringBuilder sb = new StringBuilder();
  		if( isPreview ) {
  			sb.append(PREVIEW_URL);
  			sb.append(((QuizletItem) mPreviewElem).id);
  			sb.append("?");
  			
  		} else if(isbn.length() > 0) {
           	String escapedISBN = URLEncoder.encode(isbn);
           	// A term search and an author filter cannot be combined; the author setting counts as
           	// unset while it starts with "All ".
           	if( !mConfigs[0].startsWith("All ") ) {
           		mHandler.post(new Runnable() {				
           			public void run() {
           				shortToast(mContext, "Search term and author cannot be set at the same time." );
           			}});
           		return "";
           	} else {
               	sb.append(SEARCH_URL);
      			sb.append("q=");
      	        sb.append(escapedISBN);
      	        sb.append("&");
      	        if( !mConfigs[1].startsWith("All") )
      	        	sb.append("images_only=1&");
      	        sb.append("sort=");
      			// The sort label becomes the query value in lower case with spaces turned into
      			// underscores, e.g. a label "Title Asc" is sent as "title_asc".
      			sb.append( mConfigs[2].toLowerCase().replace(' ', '_') );
      			sb.append("&");
           	}
   		} else if( mCurrPath.startsWith("Base/Subscriptions") ) {
	  		sb.append(AUTHORS_URL);
	  		sb.append( mCurrCat.name );	// has only one author name
	  		sb.append("?");
	  		
        } else {
           	if( mConfigs[0].startsWith("All ") ) {
        		mHandler.post(new Runnable() {				
           			public void run() {
           				shortToast(mContext, "Set at least one:\n- search term\n- author name" );
           			}});
           		return "";
           	} else {
           		sb.append(AUTHORS_URL);
           		sb.append( mConfigs[0] );	// has only one author name
           		sb.append("?");
           	}
        }

		// Every request carries the current page number, the client id and whitespace=1.
		sb.append("page=");
		sb.append( mCurrentPage );
		sb.append("&client_id=");
    	sb.append(CLIENT_ID);
    	  
    	sb.append("&whitespace=1");
    	  
	  	return sb.toString();
	}


	/**
	 * Runs on the background thread. Returns true only when a non-empty response was parsed; every
	 * other path returns false and leaves the target list empty unless isUpdate asked to keep it.
	 * The tag is checked before and after the slow download, so results for a page that is no
	 * longer current are dropped.
	 */
	private boolean searchAgain(String isbn, boolean isUpdate, boolean isPreview, String tag) {
		try {
			mTotalResults = "Error";
        	String requestString = makeSearchString(isbn, true, isPreview);	// generate url              	
            if( isTagInvalid(tag) )
            	return false;
           	
            // An empty URL stops the search: paging ends and the preview cards or the list are
            // cleared, so no stale results stay visible.
            if( requestString.equals("") ) {
              	mSearchCompleted = false;
              	mTotalResults = "";
              	if( isPreview )
             		((QuizletItem) mPreviewItem).cards.clear();
              	else if( !isUpdate )
               		mCurrCat.items.clear();
            	return false;
            }
            mLatestWebResult = FileIo.downloadStringFromUrl(requestString, 3, "");	// start download
            
	        if( isTagInvalid(tag) )
	           	return false;
	        
	        if( mLatestWebResult != null && mLatestWebResult.length() != 0 ) {
	          	// The response must be a JSON object; any other top-level value causes the
	          	// ClassCastException handled below.
	          	JSONObject contents = (JSONObject) new JSONTokener( mLatestWebResult ).nextValue();
          		if( isPreview ) {
	              	((QuizletItem) mPreviewItem).cards.clear();
	           		JSONArray list = contents.getJSONArray( "terms" );
	           		boolean hasDef = false;
	           		// Each term becomes a card with newlines turned into <br> for HTML display. An
	           		// image field that reads as the text "null" gives an empty url; otherwise the
	           		// url comes from the nested image object.
	           		for( int j=0; j<list.length(); ++j ) {
	              		QuizletCardItem newElem = new QuizletCardItem( null, (QuizletItem) mPreviewItem );
	              		JSONObject jItem = list.getJSONObject(j);
	      	          	newElem.term = jItem.getString("term").replace("\n", "<br>");
	      	              
	      	          	newElem.definition = jItem.getString("definition").replace("\n", "<br>");
	      	          	// The set counts as having text definitions when at least one card has a
	      	          	// non-empty definition.
	      	          	hasDef |= newElem.definition.length() > 0;
	      	          	if( jItem.getString("image").equals("null") )
	      	          		newElem.url = "";
	      	          	else
	      	          		newElem.url = jItem.getJSONObject("image").getString("url");
	      	          	((QuizletItem) mPreviewItem).cards.add(newElem);
	           		}    	              
	           		((QuizletItem) mPreviewItem).hasTextDefinitions = hasDef;
	              
          		} else {
	          		// isUpdate keeps the current entries so the next page is appended; otherwise
	          		// the list is replaced.
	          		if( !isUpdate )
	            		mCurrCat.items.clear();
	
	           		// A term search reports total_results, while an author listing has a username
	           		// field instead; onPostExecute shows the total only in the first case.
	           		if( contents.has("total_results") )
	           			mTotalResults = contents.getString("total_results");
	           		else if( contents.has("username"))
	           			mTotalResults = "username";
	           		JSONArray list = contents.getJSONArray( "sets" );
	           		boolean addedNewItem = false;
	           		for( int j=0; j<list.length(); ++j ) {
	              		QuizletItem newElem = new QuizletItem( mCurrCat );
	              		JSONObject jItem = list.getJSONObject(j);
	      	          	newElem.id = jItem.getString("id");
	      	          	newElem.name = jItem.getString("title").replace("\n", "<br>");
	          	        newElem.author = jItem.getString("created_by").replace("\n", "<br>");
	          	        newElem.termCount = jItem.getInt("term_count");
	          	        newElem.hasImages = jItem.getBoolean("has_images");
	          	        String descr = jItem.getString("description");
	          	        // Descriptions are cut to 500 characters before newlines are turned into
	          	        // <br>.
	          	        if( descr.length() > 500 )
	          	        	descr = descr.substring(0, 500);
	          	        newElem.description = descr.replace("\n", "<br>");
	          	        
	          	        String keywords = "";
	          	        JSONArray keysArray = jItem.getJSONArray("subjects");
	          	        for( int k=0; k<keysArray.length(); ++k ) {
	          	        	if( k>0 )
	          	        		keywords += ",";
	          	        	keywords += keysArray.getString(k);
	          	        }
                		newElem.keywords = keywords;
	          	        String languages = "";
	          	        if( jItem.has("lang_terms") )
	          	        	languages = jItem.getString("lang_terms");
	          	        if( jItem.has("lang_definitions") )
	          	        	languages += "," + jItem.getString("lang_definitions");
                		newElem.languages = languages;
	
	          	        // Sets already in the list (same id) are skipped, so overlapping pages add
	          	        // no duplicates.
	          	        if( ((QuizletCat) mCurrCat).findItemWithId(newElem.id) < 0 ) {	// new item
	          	        	mCurrCat.add(newElem);
	          	        	addedNewItem = true;
	          	        }	// if
	           		}	// for
	
	           		// Paging continues only when the list holds exactly a full number of pages and
	           		// this page added something new. For example, on page 2 with 60 entries and
	           		// one new set it is true; a first page with 12 entries makes it false.
	           		mSearchCompleted = mCurrCat.items.size() == mCurrentPage*RESULTS_PER_SEARCH && addedNewItem; 
          		}	// else
          		return true;
            
	        } else {
              	if( isPreview )
             		((QuizletItem) mPreviewItem).cards.clear();
              	else if( !isUpdate )
               		mCurrCat.items.clear();
              	// result was null: timeout or fail
              	if( mLatestWebResult == null )
              		mTotalResults = "TimeOut";
            	return false;
           	}	// else
		}	// try
		catch( JSONException e ) {
			mHandler.post(new Runnable() {				
       			public void run() {
       				shortToast(mContext, "Unexpected answer from webservice!" );
       			}});
        	handleException( mContext, mHandler, e );

		} catch( ClassCastException e ) {
			mHandler.post(new Runnable() {				
       			public void run() {
       				shortToast(mContext, "Unexpected or no answer from webservice!" );
       			}});
        	handleException( mContext, mHandler, e );
			
		} catch( Exception e1 ) {
        	handleException( mContext, mHandler, e1 );
        }	// catch
		
		return false;
	}


	@Override
	protected void loadCategories() {
		// Builds the tree once: Base holds Search (which starts as the current category) and
		// Subscriptions, with one folder per stored author, skipping blank lines. The preview
		// holder and the download cache are created with it.
		if( mBaseCat == null ) {
      		mBaseCat = new QuizletCat(null, "Base");	// make base node
      		mCurrCat = mBaseCat.add( new QuizletCat( mBaseCat, "Search" ) );
      		ListCat sub = mBaseCat.add( new QuizletCat( mBaseCat, "Subscriptions" ) );
      		for( String auth: getQuizletAuthor().split("\n") )
      			if( !auth.equals("") )
      				sub.add( new QuizletCat( sub, auth ) );

      		mPreviewItem = new QuizletItem( null );
      		mDownloadedCats = new QuizletCat(null, DOWNLOADED);
		}
	}


	@Override
	protected boolean checkAvailabilty() {
        // Without a network the list, path and label are hidden and only the message is shown.
        if( hasNetworkConnection(mContext) )
        	return true;
        else {
        	mEmptyText.setText(R.string.sorry_network_connection_needed);
        	mEmptyText.setVisibility( View.VISIBLE );
        	mListView.setVisibility( View.GONE );
        	mPathScroll.setVisibility( View.GONE );
      		mFilesLabel.setVisibility( View.GONE );
        	return false;
        }
	}


	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
		}
	};
	

    /**
     * Runs one search off the UI thread; the result list is changed in doInBackground and the UI
     * is updated in onPostExecute. The page tag is taken in onPreExecute on the UI thread and
     * passed to searchAgain to detect a page change.
     */
    private class QuizletAdapterTask extends AsyncTask<Integer, Integer, Long> {	// progress, result
    	private boolean mSearchOk = false;
        ProgressDialog dialog;
        String currTag = "";
        
        @Override
        protected void onPreExecute() {
        	currTag = getTAG();
          	hideKeyboard(mActivity);
  	  		dialog = getProgressIndicator( mContext, mThis, R.string.progress_quizlet_sets, false );
        }
      
        public void start(Integer parentPos) {
        	// Uses the thread pool executor, so tasks may run in parallel; mTaskFinished
        	// serializes their access to the lists.
        	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentPos); 
        }
     
        @Override
        protected Long doInBackground(Integer... id) {
      		// Passing mSearchCompleted as isUpdate appends the next page after a full page.
      		// Otherwise the list is replaced. mTaskFinished is held for the whole search, so a
      		// task started while a cancelled one still runs waits here until that one is done
      		// with the list.
      		synchronized( mTaskFinished ) {
      			mSearchOk = searchAgain(mSearchText, mSearchCompleted, false, currTag);
      		}
			  return null; 
        }
        
        private String limitLength(String text) {
        	if( text.length() > MAX_PREVIEW_TEXT_LENGTH ) {
        		String more = "<small>...(+" + (text.length()-MAX_PREVIEW_TEXT_LENGTH) + ")</small>";
        		text = text.substring(0, MAX_PREVIEW_TEXT_LENGTH) + more;
        	}
        	return text;
        }
     
        @Override
        protected void onPostExecute(final Long result) {
        	// The progress dialog goes in any case while the page exists, also when paused or with
        	// a stale tag. The rest of the UI is skipped while paused (onPause clears
        	// mContextValid) or when the tag is stale. The task field is still cleared below.
       	  	if( dialog != null && dialog.isShowing() && !isDestroyed() )
       	  		dialog.dismiss();
        	if( mContextValid && isTagValid(currTag) ) {
	
	        	if( !mPreviewMode )	{
		          ((QuizletCat) mCurrCat).isValid = true;
		          showCurrPath();
		          // Scrolls to the first entry of the page just loaded: after page 2 the position
		          // is (2-1)*30 = 30.
		          setListViewPos( (mCurrentPage-1) * RESULTS_PER_SEARCH );
		          if( mSearchCompleted && mSearchButton != null )
		        	mSearchButton.setImageResource(R.drawable.ic_button_search_more);
		          if( mBubbleTextSwitcher != null )
		        	  mBubbleTextSwitcher.setText( enrichText(mContext, getText(R.string.quizlet_tour_results), !sIsTablet) );
		          // The page counter advances only when more results may follow; otherwise the
		          // next search starts again at page 1.
		          if( mSearchCompleted )
		        	  ++mCurrentPage;
		          else
		        	  mCurrentPage = 1;
		          
	        	  int totalResults = mCurrCat.getElems().size();
	        	  if( totalResults > 4 )
	        		  shortToast( mContext, "#Results: " + totalResults + 
	        				  (mTotalResults.equals("username") ? "" : " of "+mTotalResults) );
	        	  // The empty-list text follows the last response: any response gives "no
	        	  // results", a null download gives the timeout text, a status other than "Error"
	        	  // gives "no response", and "Error" is logged with the raw response.
	        	  if( mLatestWebResult != null )
	            	  mEmptyText.setText(R.string.no_search_results_quizlet);
	              else if( mTotalResults.equals("TimeOut") )
	           	   	  mEmptyText.setText(R.string.timeout_response);
	              else if( !mTotalResults.equals("Error") )
	          	      mEmptyText.setText(R.string.no_response);
	              else {
	           	      mEmptyText.setText(R.string.error_response);
	           	      try {
	           	    	  throw new Exception("Quizlet Error");
	           	      } catch( Exception e ) {
	           	    	  logProg(mLatestWebResult);
	           		      handleException( mContext, mHandler, e );
	           	      }
	              }
	        	}	// if
	        	if( mSearchGroup != null ) {
	  				mSearchEdit.setEnabled( true );
	      	  		mProgressView.setVisibility( View.GONE );
	        	}
        	}
        	// Cleared in every case so a new search can start, even when the UI update was
        	// skipped.
        	mQuizletAdapterTask = null;
        } 	// onPostExecute()
     
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onCancelled() {
        	// A cancelled task gets no onPostExecute, so its progress dialog goes here.
       	  	if( dialog != null && dialog.isShowing() && !isDestroyed() )
       	  		dialog.dismiss();
        }
    
    }	// inner class QuizletAdapterTask

}
