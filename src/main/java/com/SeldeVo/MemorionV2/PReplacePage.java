/*
 * Walks the user through a regex search-and-replace over a list of cards, one field at a time.
 * onCreate reads the card index list, the search settings and the field range, compiles the
 * pattern, and restores the card and field positions. onResume and the skip loop then move through
 * the fields until showCurrField shows one whose marked text carries a highlight span. Each edit
 * of the replacement box reruns updateFromTo, which shows the marked original beside a colored
 * diff of the result. Replace writes the changed field to the database and moves on; Replace all
 * hands the list, the positions and the replacement back to the caller as the result.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class PReplacePage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener
{
	private static String TAG = "ReplacePage" ;

	private DialogInterface.OnDismissListener mOnDismissListener ;
	private SharedPreferences mPrefs ;
	@Override
    public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ) ;
		
    	requestWindowFeature( Window.FEATURE_NO_TITLE ) ;

		Tools.configOrientationChange( this ) ;
    	setContentView ( R.layout.replace_page ) ;
		mContext = this ;

		mOnDismissListener = this ;
		// Database and top node come from static fields of the list page; without a top node there
		// is nothing to search, so the page closes at once.
		mDatabase = _ItemListPage.sDatabase ;
		mTopNode = _ItemListPage.sTopNode ;
    	if ( mTopNode == null )
    	{
    		finish() ;
    		return ;
    	}

		Intent intent = getIntent() ;
		String s = intent.getStringExtra( "searchNodeName" ) ;
		mSearchNodeName = s ;
		if ( s == null )
			mSearchNode = mTopNode ;
		else
			mSearchNode = mTopNode.getNode( s.split( "/" ) ) ;

		s = intent.getStringExtra( "inText" ) ;
		// The extra is a comma-separated list of card indexes, for example "4,9,12"; no extra
		// gives an empty list, which later disables the action buttons.
		mCardIdxs = s != null ? s.split( "," ) : new String[0] ;
		mInSelection = intent.getBooleanExtra( "inSelection", false ) ;
		
		mSearchText = Settings.getSearchText() ;
		mSearchMode = Settings.getSearchMode() ;
		// Search modes above 6 are capped at 6.
		mSearchMode = Math.min( 6, mSearchMode ) ;
		mSearchField = Settings.getSearchField() ;
		mCaseSensitive = Settings.getSearchCaseSensitive() ;

		boolean ignoreFormat = Settings.getSearchIgnoreFormat() ;
		// A non-negative search field narrows the range to that one field: field 3 gives
		// mFieldFrom 3 and mFieldTo 4; otherwise the defaults 0 to 8 (exclusive) apply.
		if ( mSearchField >= 0 )
		{
			mFieldFrom = mSearchField ;
			mFieldTo = mFieldFrom + 1 ;
		}
		mFieldPos = mFieldFrom ;
		
		// Saved positions override the start field so a recreated page resumes at the same card
		// and field.
		if ( savedInstanceState != null )
		{
			mCardPos = savedInstanceState.getInt( "cardPos" ) ;
			mFieldPos = savedInstanceState.getInt( "fieldPos" ) ;
		}
		
		initViews() ;
		// Result code 0 (canceled) stays in place unless Replace all sets RESULT_OK.
		setResult( 0, getIntent() ) ;
		mPattern = Tools.getPatternForSearch( mSearchText, mSearchMode, mCaseSensitive ) ;
		// The search text is replaced by the compiled pattern's source, so the later
		// String.replaceAll calls use the same regex the matcher uses.
		mSearchText = mPattern.pattern() ;
		
		if ( mCardIdxs.length == 0 )
		{
			findViewById( R.id.skip_button ).setEnabled( false ) ;
			findViewById( R.id.replace_button ).setEnabled( false ) ;
			findViewById( R.id.replace_all_button ).setEnabled( false ) ;
		}

		if ( mSearchMode == 6 && ignoreFormat )
			Alerts.oneButton( mContext, Html.fromHtml(
					"<i>IgnoreFormat</i> is not supported in <i>Replace</i>, since this would " +
					"remove all formatting on the cards where the replacement would be done." ) ) ;

		if ( Tools.sIsPortrait )
		{
			// In portrait mode, send a touch (down and up) to the replace edit box shortly after start.
			final Handler handler = new Handler() ;
			handler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						mReplaceEdit.dispatchTouchEvent( MotionEvent.obtain(
								SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0 ) ) ;
						mReplaceEdit.dispatchTouchEvent( MotionEvent.obtain(
								SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0 ) ) ;
					}
				},
				50
			) ;
		}
	}
		
	@Override
	public void onSaveInstanceState ( Bundle outState )
	{
		// Only the two positions are saved; everything else is rebuilt from the intent and the
		// settings in onCreate.
		outState.putInt( "cardPos", mCardPos ) ;
		outState.putInt( "fieldPos", mFieldPos ) ;
		super.onSaveInstanceState( outState ) ;
	}
	
	@Override
	public void onResume()
	{
		super.onResume() ;
		// Shows fields of the current card until one holds a highlight span; if none does,
		// mFieldPos ends at mFieldTo without moving to another card.
		do
		{
			showCurrField() ;
			Editable e = mFromView.getText() ;
			boolean found = e.getSpans( 0, mFromView.getText().length(),
					BackgroundColorSpan.class ).length > 0;
			if ( !found )
				mFieldPos++ ;
			if ( found || mFieldPos >= mFieldTo )
				break ;
		}
		while ( true ) ;
	}
		
	@Override
	public void onPause()
	{
		super.onPause() ;
	}
		
	@Override
	public boolean onTouch ( View v, MotionEvent event )
	{
		return false ;
	}

    @Override
    public void onBackPressed()
	{
		finish() ;
    }
    
	public void onClick ( View v )
	{
		Intent retIntent = getIntent() ;
		int id = v .getId() ;
		switch ( id )
		{
		case R.id.title_image :
			finish() ;
			break ;
		
		case R.id.replace_button :
		try
		{
			// The copy of the fields lets setModFlag compare old and new values when it updates
			// the modification info.
			String[] oldFields = mCard.fields.clone() ;
			boolean found = mPattern.matcher( mCard.fields[ mFieldPos ] ).find() ;
			if ( found )
			{
				mCard.fields[ mFieldPos ] = mCard.fields[ mFieldPos ].replaceAll( mSearchText, mReplaceText ) ;
				mCard.updateInfo = Card.setModFlag( mCard.updateInfo, oldFields ) ;
				// The card is written back at once, so skipping or leaving later does not undo
				// this replacement.
				mCard.rewriteCard( mDatabase.getWritableDatabase(), 1 ) ;
			}
		}
		catch ( Exception e )
		{
			// A replacement such as "$1" without that group, a lone "$" or a trailing backslash
			// is refused with a message; the field stays as it was.
			Alerts.oneButton( mContext, Alerts.translate( mContext, R.string.err_regex_replace_produced_error, e.getMessage() ) ) ;
		}
			// continues with the next match

		case R.id.skip_button :
			// Advances one field at a time, wrapping to mFieldFrom and the next card past
			// mFieldTo. With 3 cards, card position 2 and field 7 of 0 to 8: field 8 reaches the
			// end, so field goes to 0 and card to 3, which equals the count and ends the run.
			do
			{
				mFieldPos++ ;
				if ( mFieldPos >= mFieldTo )
				{
					mFieldPos = mFieldFrom ;
					mCardPos++ ;
					if ( mCardPos == mCardIdxs.length )
					{
						// Code 58 makes onDismiss close the page once the finished alert is
						// dismissed.
						mComCode = 58 ;
						Alerts.oneButton( mContext, mOnDismissListener, 
							( mInSelection ? "Finished all cards in selection." : "Finished all cards." ), R.string.ok_button ) ;
						break ;
					}
				}
				showCurrField() ;
				Editable e = mFromView.getText() ;
				boolean found = e.getSpans( 0, mFromView.getText().length(),
						BackgroundColorSpan.class ).length > 0;
				if ( found )
					break ;
			}
			while ( true ) ;

			break ;
				
		case R.id.replace_all_button :
			// The caller receives the full card list, the position reached and the replacement
			// text, so it can carry on from the current field.
			retIntent.putExtra( "inText", Tools.concatStrings( mCardIdxs, "," ) ) ;
			retIntent.putExtra( "cardPos", mCardPos ) ;
			retIntent.putExtra( "fieldPos", mFieldPos ) ;
			retIntent.putExtra( "replaceText", mReplaceText ) ;
			setResult( RESULT_OK, retIntent ) ;
			finish() ;
			break ;

		case R.id.help_button :
			Alerts.showHelpText( mContext, R.string.replace_button_help ) ;
			break ;
		}
	}

	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data )
	{   
		Tools.logProg( TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode ) ;
		
		switch ( requestCode )
		{
		// Only request 207 is passed on to the base class; other results are ignored.
		case 207 :
			super.onActivityResult( requestCode, resultCode, data ) ;
			break ;
		}	
	}
			
	@Override
	public void onDismiss ( DialogInterface dialog )
	{
		// A null dialog records a button result of -1 before the command code is checked.
		if ( dialog == null )
			Alerts.sButtonResult = -1 ;
		
		Tools.logProg( TAG + ".onDismiss, CC: " + mComCode + ", CS: " + mComStage );

		switch ( mComCode )
		{
		case 58 :
			finish() ;
			break ;
		}
	}
		
	private void showCurrField()
	{
		// Past the last card there is nothing to show, so the page closes.
		if ( mCardPos >= mCardIdxs.length )
		{
			finish() ;
			return ;
		}
		// The card is reloaded from the database each time, so the shown text reflects any
		// replacement already written.
		mCard.readCard( mDatabase, Integer.parseInt( mCardIdxs[ mCardPos ] ) ) ;
		mCurrText = mCard.fields[ mFieldPos ] ;
		// Card and field numbers are shown 1-based.
		mPositionView.setText( "Change Card " + ( mCardPos + 1 ) + " of " + mCardIdxs.length + ", Field #" + ( mFieldPos + 1 ) ) ;
		updateFromTo() ;
	}
	
	/**
	 * Colors handed to the diff formatter to mark the changed text in the result view.
	 */
	final int thisChangeColorBg = Color.rgb( 150, 255, 150 ) ;
	final int thisDarkerBg = Color.rgb( 100, 255, 100 ) ;
	final int thisChangeColor = Color.rgb( 0, 80, 0 ) ;

	private void updateFromTo()
	{
		String s1 ;
		CharSequence s2 ;
		
		DiffMatchPatch diffMatch = new DiffMatchPatch() ;
		try
		{
			// The original goes to the from view with regex marks; these spans are what onResume
			// and the skip loop look for.
			mFromView.setText( Tools.addRegExMarks( mCurrText, mPattern, false ) ) ;      
			s1 = mCurrText ;
			// Diffs the field against its fully replaced text; the semantic cleanup merges tiny
			// fragments so the changes read as whole words.
			LinkedList<DiffMatchPatch.Diff> diffs = diffMatch.diffMain( s1, s1.replaceAll( mSearchText, mReplaceText ) ) ;
			diffMatch.diffCleanupSemantic( diffs ) ;
			s2 = DiffFormat.prettySpannable( diffs, thisChangeColor, thisChangeColorBg, thisDarkerBg, false ) ;
			mToView.setText( s2 ) ;
		}
		catch ( Exception e )
		{
			mFromView.setText( mCurrText ) ;
			mToView.setText( "Error in replacement" ) ;
		}
	}
	
	private ViewGroup mTitlebar ;
	private LinearLayout mBottomGroup ;
	private int mComCode = 0 ;
	private int mComStage = 0 ;
	private CardDatabase mDatabase ;
	private String mSearchNodeName ;
	private CardNode mSearchNode ;
	private CardTopNode mTopNode ;

	private EditText mSearchView ;
	private EditText mReplaceEdit ;
	private EditText mFromView ;
	private TextView mPositionView ;
	private EditText mToView ;
	
	private Button mReplaceAllButton ;
	private Button mReplaceButton ;
	private Button mSkipButton ;
	private TextView mTitleView ;

	private String[] mCardIdxs ;
	private boolean mInSelection ;
	private CardNode mBaseNode ;
	
	private String mSearchText = "" ;
 	private int mSearchMode = 2 ;
	private boolean mCaseSensitive = false ;
	private int mSearchField = -1 ;
	
	private String mReplaceText = "" ;
	
	private int mCardPos = 0 ;
	private int mFieldPos = 0 ;
	private int mMatchPos = 0 ;
	private int mFieldFrom = 0 ;
	/**
	 * Exclusive end of the field range; with the defaults fields 0 to 7 are searched.
	 */
	private int mFieldTo = 8 ;

	private Card mCard = new Card( "replace" ) ;

	private String mCurrText ;
	private Pattern mPattern ;
	
	private void initViews()
	{
		findViewById( R.id.page ).setBackgroundColor( getResources().getColor( R.color.dlg_window_background ) ) ;
		
		mTitlebar = ( ViewGroup ) findViewById( R.id.title_bar ) ;
		mTitlebar.setBackgroundResource( Tools.sColorBarId[ 1 ] ) ;

		String subTitle = getIntent().getStringExtra( "subTitle" ) ;
		mTitleView = ( TextView ) findViewById( R.id.title_view ) ;
		mTitleView.setText( Html.fromHtml(
				getString( R.string.replace_button ) + "<br/>" +
				"<small><small>" + subTitle + "</small>\"</small>" ) ) ;

		mSearchView = ( EditText ) findViewById( R.id.search_text ) ;
		
		mReplaceEdit = ( EditText ) findViewById( R.id.replace_text ) ;
		mReplaceEdit.addTextChangedListener( new InputTextWatcher() ) ;

		mFromView = ( EditText ) findViewById( R.id.from_text ) ;
		mPositionView = ( TextView ) findViewById( R.id.position_view ) ;
		mToView = ( EditText ) findViewById( R.id.to_text ) ;
		Tools.setEditTextBg( mReplaceEdit ) ;

		mSearchView.setText( mSearchText ) ;

		mBottomGroup = ( LinearLayout ) findViewById( R.id.bottom_group ) ;
		Tools.revertOrderIfNeeded( mBottomGroup ) ;
		
		mReplaceAllButton = ( Button ) mBottomGroup.findViewById( R.id.replace_all_button ) ;
		mReplaceButton = ( Button ) mBottomGroup.findViewById( R.id.replace_button ) ;
		mSkipButton = ( Button ) mBottomGroup.findViewById( R.id.skip_button ) ;

		mReplaceAllButton.setBackgroundResource( Tools.sButtonColorId ) ;
		mReplaceButton.setBackgroundResource( Tools.sButtonColorId ) ;
		mSkipButton.setBackgroundResource( Tools.sButtonColorId ) ;
		
		mReplaceAllButton.setOnClickListener( this ) ;
		mReplaceButton.setOnClickListener( this ) ;
		mSkipButton.setOnClickListener( this ) ;
	}

	private class OnlineTranslation extends AsyncTask<String,String,String>
	{
		String html  ;
		String buttonText ;
		public void start ( String text )
		{
			executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[] { text } ) ;
		}

		public OnlineTranslation ( String text )
		{
			buttonText = text ;
		}
		
		protected void onPreExecute()
		{
			html = "" ;
			_CopyPage.sText = "" ;
			Tools.logLineNumber( TAG );
			Intent i = new Intent( mContext, _CopyPage.class ) ;
			i.putExtra( "searchText", mSearchText ) ;
			i.putExtra( "searchDir", -1 ) ;  
			i.putExtra( "html", html ) ;
			if ( buttonText.contains( "Google" ) )
				i.putExtra( "url", mSearchText ) ;
			i.putExtra( "createCard", false ) ;
			i.putExtra( "isLeo", buttonText.contains( "LEO" ) ) ;
			i.putExtra( "allowCopy", false ) ;
			i.putExtra( "directToCopy", false ) ;
			( ( Activity ) mContext ).startActivityForResult( i, 202 ) ;
		}

		protected void onPostExecute ( String result )
		{
			// Runs on the UI thread after doInBackground(Params...).
			_CopyPage.setHtlm( html ) ;
		}

		protected String doInBackground ( String... text )
		{
			return null ;
		}
	}
	
	public class InputTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged( Editable editable )
		{
			// Every keystroke stores the new replacement and rebuilds the preview, so Replace and
			// Replace all always use what is currently in the box.
			mReplaceText = mReplaceEdit.getText().toString() ;
			updateFromTo() ;
		}

		@Override
		public void beforeTextChanged( CharSequence sequence, int start, int count, int after )
		{
		}

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count )
		{
		}
	}
}
