/*
 * Shows the help manual in a WebView and keeps its own back stack of in-page anchor jumps. On
 * start, initDisplay loads the language-specific Help HTML file from the SD help folder. A touch
 * listener on the WebView reads the hit-test result of each touch: link anchors are pushed onto
 * `previous`, and anchors starting with "http" are opened in a browser activity. onBackPressed
 * pops that stack and scrolls back with JavaScript, while handleBackTurned rotates the title image
 * to show whether a back step exists. A second path, showText with LoadTask, downloads a URL from
 * `mUrlHistory` in the background and loads it as HTML.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess"})
public class _ManualPage
    extends MemoActivity
    implements  View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, DialogInterface.OnDismissListener
{
    // debug configuration
    private final String TAG = "ManualPage";
    // Request code for browser launches of outbound links; onActivityResult matches it to pop the
    // link entry when the browser returns.
    private final int AR_BROWSER  = 0;         // activity request code

    // views
    private ViewGroup   mTitlebar;
    private LinearLayout mPage;
    private TextView    mTitleView;
    private ImageButton mTitleImage;
    private Button      mNodeButton;
    private ImageButton mLanguageButton;
    private ImageButton mMoreMenuButton;
    private ProgressBar mProgressBar;
    private WebView     mWebView;

    // data
    private Handler                     mHandler = new Handler();
    private DialogInterface.OnDismissListener mOnDismissListener;

    // command state
    private int mComCode;
    private int mComStage;

    // display context
    private String[] mUrlHistory    = new String[] {};
    private String[] mBaseUrlHistory= new String[] {};
    private boolean mEnableContextHelp      = false;
    private String mLanguageCode            = "";   // language code contributed from calling activity
    private String mUrl;
    private String mHtml                    = null;
    // Stack of anchor ids, each the text after the last '#' of a touched link; "toc" is pushed
    // before the first entry, and the top is the anchor currently jumped to.
    private List<String> previous           = new ArrayList<String>();
    // Last outbound link handed to the browser; a repeated touch on the same link does not launch
    // it again.
    private String mLastLink                = "";
    // Time in ms of the last anchor push; a different anchor touched within 100 ms replaces the
    // top entry instead of stacking.
    private long mLastLinkTime              = 0;
    // Set once a page finishes loading; touch tracking is skipped while it is still null.
    private String mLastUrl;
    // Cleared by a touch on a link and set by a touch on an image or non-link area; onBackPressed
    // reads it to pick the back target.
    private boolean mScrollSinceJumps       = false;
    // True while the title image shows the "up" icon, so handleBackTurned animates only when this
    // state actually changes.
    private boolean mBackTurned             = false;
    private ArrayList<String> mHistory = new ArrayList<String>();
    // interaction
    private boolean mBackPressed            = false;



    //
    // lifecycle methods
    //

    /** Called when the activity starts. */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Tools.configOrientationChange( this );

        //  window initialization
        setContentView(R.layout.manual_page);

        // initData must run first, because initDisplay uses mActivity and builds the help file
        // name from mLanguageCode.
        initData( );
        initDisplay( );

    } // onCreate



    @Override
    public void onStart( )
    {
        super.onStart();

    } // onStart


    @Override
    protected void onResume( )
    {
        super.onResume();
    } // onResume


    //
    // content methods
    //

    /** Handles changes of instance state, such as when rotating the device. */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

    } // onSaveInstanceState



    @Override
    public void onPause( )
    {
        super.onPause();
    } // onPause


    /** Handles the back key: jumps back to the previously visited anchor, if any. */
    @Override
    public void onBackPressed( )
    {
        // Trace with previous = [toc, a, b]: with no scroll since the jump, b (the anchor on
        // screen) is dropped and the page scrolls to a, leaving [toc]; after a scroll, the page
        // scrolls back to b itself, leaving [toc, a].
        int ih = previous.size();
        if (ih > 0) {
            //remove last item in history
            if(!mScrollSinceJumps && ih>1) {
                // The ih>1 guard keeps at least one entry, so the get(ih - 1) below stays in
                // range.
                previous.remove( --ih);
            }

            //remove next URL, then jump back to last
            String backTo = previous.get(ih - 1);
            previous.remove( ih - 1);
            // The target is removed from the stack as well, so the next back press goes one step
            // further; this javascript: URL works only because initDisplay enables JavaScript.
            mWebView.loadUrl("javascript:document.getElementById(\""+ backTo +"\").scrollIntoView()");
            Log.v("ManualWebView", "-"+ backTo );
            mBackPressed = false;
            // Once the stack is empty, the title image rotates back and the next back press closes
            // the activity through super.
            handleBackTurned(! previous.isEmpty() );

        } else {
            super.onBackPressed();
        }

    } // onBackPressed



    //
    // command methods
    //

    @Override
    public void onClick( View src ) {
        switch( src.getId() ) {
            // title aspects: title image and node list
            case R.id.title_image:
                // A tap on the title image acts like the back key.
                onBackPressed( );
                break;

            case R.id.node_button:
                Alerts.shortToast(mContext, "test", Gravity.TOP);
                break;

            case R.id.help_button:
                Alerts.showHelpText( mContext, R.string.manual_page_help );
                break;
        }
    } // onClick


    @Override
    public boolean onLongClick( View src ) {
        switch( src.getId() ) {
            case R.id.title_image:
                // A long press on the title image closes the manual at once, skipping the anchor
                // history.
                finish();
                break;

            default:
                Alerts.oneButton( this, R.string.info_under_construction );
        }

        return false;
    } // onLongClick



    private void setEnableContextHelp( boolean enable, boolean animate ) {
        // 134 is stored as the current command code; nothing shown here reads it.
        mComCode = 134;
        mEnableContextHelp = enable;
        Alerts.sShowMore = false;
        mTitlebar.setBackgroundResource(
                ( enable ) ? 0 : R.drawable.ic_titlebar );

        Alerts.setEnableContextHelp(
                enable, animate,
                this, (ViewGroup) findViewById( R.id.page ),
                (ImageButton) mTitlebar.findViewById( R.id.help_button ),
                Color.BLACK
        );

        if( ! enable ) {
            // With null text, showText returns without loading anything.
            showText(null, false);
        }
    } // setEnableContextHelp


    private void comMoreMenu() {
    } // moreMenu


    private void showContextHelp( View src ) {
    } // showContextHelp


    private void showContextHelp( MenuItem item ) {
        switch( item.getItemId() ) {

            // There are no specific cases, so every menu item ends in the "no help available"
            // notice.
            default:
                //noinspection ConstantConditions
                Alerts.oneButton( this, R.string.warning_not_help_available, R.string.in_the_future_button );
        }
    } // showContextHelp



    @Override
    protected void onActivityResult( @SuppressWarnings("CanBeFinal") int requestCode,
                                     @SuppressWarnings("CanBeFinal") int resultCode,
                                     @SuppressWarnings("CanBeFinal") Intent data ) {
        Tools.logProg( "ManualPage.onActivityResult, rc: " + requestCode  +"/" + resultCode );

        switch( requestCode ) {

            case AR_BROWSER:
                // When the browser returns and the top entry is an outbound link, that entry is
                // moved into mLastLink and popped, so the back stack again ends at an in-page
                // anchor.
                if( previous.size()>1 && previous.get( previous.size()-1 ).startsWith( "http" ) ) {
                    mLastLink = previous.get( previous.size()-1 );
                    previous.remove( previous.size()-1 );
                    if( previous.size()==0 ) handleBackTurned(false );
                }
                break;

            case 207:
                // Request code 207 is left to the superclass.
                super.onActivityResult( requestCode, resultCode, data );
                break;
        }

    } // onActivityResult


    //
    // auxiliary methods
    //

    private void initData( ) {
        mContext = this;
        mActivity = this;
        mOnDismissListener = this;

        // The optional "lc" extra selects the help file; for example "de" becomes "_de", giving
        // Help_de.html, while a missing or empty code gives Help.html.
        mLanguageCode = getIntent().getStringExtra( "lc" );
        if( mLanguageCode == null ) {
            mLanguageCode = "";
        } else if( ! mLanguageCode.isEmpty() ){
            mLanguageCode = "_" + mLanguageCode;
        }

    } // initData



    private void initDisplay( ) {
        Tools.isLargeScreenWidth( mActivity );

        // set page colors
        mPage = (LinearLayout) findViewById( R.id.page );
        // The page uses the first entry of the shared page-color table.
        mPage.setBackgroundColor(
                Tools.sPageColors[ 0 ] );

        // show title bar
        ViewStub titlebarStub = (ViewStub) findViewById( R.id.titlebar_stub );
        mTitlebar = (ViewGroup)
                titlebarStub.inflate();
        mTitlebar.setBackgroundColor( Tools.sBarColorBg );
        mTitleView = (TextView) mTitlebar.findViewById( R.id.title_view );
        mTitleImage = (ImageButton) mTitlebar.findViewById( R.id.title_image );
        mTitleImage.setOnLongClickListener( this );
        mNodeButton = (Button) mTitlebar.findViewById( R.id.node_button );
        mTitleView.setVisibility( View.GONE );
        mNodeButton.setVisibility( View.VISIBLE );
        // The node button stands in for the hidden title text and shows the manual's name.
        mNodeButton.setText("Memorion Manual");

        mProgressBar = (ProgressBar) mTitlebar.findViewById( R.id.progress_bar );
        mProgressBar.setVisibility( View.GONE );

        // init web view

        mWebView = (WebView) findViewById( R.id.web_view );
        mWebView.setOnTouchListener(this);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        final WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed for the scrollIntoView call that onBackPressed sends.
        webSettings.setJavaScriptEnabled( true );

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                Log.i( "ManualWebView", "OnPageFinished "+url );
                // Recording the URL makes the touch listener start tracking links.
                mLastUrl = url;
                super.onPageFinished( view, url );
            }
        });


        // A View holds one OnTouchListener, so this replaces the one set above, and this
        // activity's own onTouch is not used for the WebView.
        mWebView.setOnTouchListener( new View.OnTouchListener( ) {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                WebView webView = (WebView) v;
                WebView.HitTestResult hr = webView.getHitTestResult();
                if(hr!=null && mLastUrl!=null) {
                    // Get links and image source links

                    final String ex = hr.getExtra();
                    if(ex!=null) {
                        mScrollSinceJumps = false;
                        if( ex.lastIndexOf( '#' )>0 ) {
                            String ah = ex.substring( ex.lastIndexOf( '#' ) + 1 );
                            // Touching the anchor already on top pushes nothing, which avoids
                            // duplicates from the several touch events of one tap.
                            if( previous.isEmpty() || ! previous.get(previous.size() - 1).equals(ah) ){
                                if( previous.isEmpty() ) {
                                    previous.add("toc");
                                    Log.v("ManualWebView", "+toc");
                                }
                                if( System.currentTimeMillis( )-mLastLinkTime > 100 ) {
                                    previous.add( ah );
                                    Log.v( "ManualWebView", "+" + ah );
                                } else {
                                    previous.remove(previous.size() - 1);
                                    previous.add(ah);
                                    Log.v("ManualWebView", "-+" + ah);
                                }
                                mLastLinkTime=System.currentTimeMillis( );
                            } else if( previous.get(previous.size() - 1).equals(ah) ){
                                // re-anchor
                                if(ah.startsWith("http") && !ah.equals(mLastLink) ) {
                                    // outbound links are opened in the browser
                                    mLastLink =ah;
                                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( ah ) );
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // If no activity can handle the link, the user gets a notice
                                    // and the exception is reported, but the entry stays on the
                                    // stack.
                                    try {
                                        ((Activity)mContext).startActivityForResult( intent, AR_BROWSER );
                                    } catch(
                                            ActivityNotFoundException ee ) {
                                        Alerts.oneButton( mContext, R.string.sorry_browser_could_not_be_started );
                                        Tools.handleException( mContext, mHandler, ee );
                                    }

                                    Log.v( "ManualWebView", "web ->" + ah );
                                }
                            }
                            // Refreshes the title icon after every push, since the stack may have
                            // grown from empty.
                            handleBackTurned(! previous.isEmpty() );
                        }
                    }

                    // Get related meta info
                    Log.i("ManualWebView", "getExtra = "+ hr.getExtra() + "\t\t Type = " + hr.getType());
                    // A touch on an image or outside any link counts as scrolling, which changes
                    // what the next back press targets.
                    if(hr.getType() == WebView.HitTestResult.IMAGE_TYPE || hr.getExtra()==null){
                        mScrollSinceJumps=true;
                    }
                } // if hr

                // Returning false lets the WebView handle the touch itself, including scrolling
                // and following the link.
                return false;
            } // onTouch
        });   // OnTouchListener

        // load initial content (TOC)
        String fname = "Help"+ mLanguageCode +".html";
        String helpHTML = FileIo.readFromFile( Settings.mSdPath+"/Help/", fname);
        // An empty read result is replaced by an error message, so the page shows the failing path
        // instead of staying blank.
        if(helpHTML.isEmpty() ) {
            helpHTML = "Could not read file: "+Settings.mSdPath+"/Help/"+ fname;
        }
        // Using the help folder as the base URL makes relative links and images in the HTML
        // resolve inside that folder.
        mWebView.loadDataWithBaseURL(
                "file://"+Settings.mSdPath+"/Help/", helpHTML, "text/html", "UTF-8",
                "file://"+Settings.mSdPath+"/Help/"
        );
        mHtml = helpHTML;


    } // initDisplay




    @Override
    public void onDismiss( DialogInterface dialog ) {
        // A null dialog is recorded as a positive button result in Alerts.sButtonResult.
        if( dialog == null ) {
            Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
        }
    } // onDismiss


    @Override
    public boolean onTouch( View v, MotionEvent event ) {

        return false;
    }   // onTouch




    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Confirming at once and returning true means no alert dialog is shown and the script
            // continues.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged( WebView view, int progress ) {
        }

    } // MyWebChromeClient



    @SuppressWarnings("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Context, Integer, Long> {
        String url;

        /** Starts the task concurrently with other tasks. */
        public void start( Context context ) {
            // Runs on the thread-pool executor, so this task does not wait behind other
            // AsyncTasks.
            executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, context );
        } // start


        @Override
        protected void onPreExecute( ) {
            mProgressBar.setVisibility( View.VISIBLE );
            mWebView.requestFocus( );
        } // onPreExecute


        @Override
        protected Long doInBackground( Context... param ) {
            try {
                // Always fetches entry 0 of mUrlHistory, so showText must call appendToHistory
                // before starting the task; the result is left in mText for onPostExecute.
                mText = FileIo.downloadStringFromUrl( mUrlHistory[ 0 ], 3, "nOt fOunD" );

            } catch( IOException e ) {
                Tools.handleException( mContext, mHandler, e );
            }
            return null;
        } // doInBackground


        @Override
        protected void onPostExecute( Long result ) {
            // Uses entry 0 of mBaseUrlHistory, which getBaseUrls keeps aligned index by index with
            // mUrlHistory.
            mWebView.loadDataWithBaseURL( mBaseUrlHistory[ 0 ], mText, "text/html", "UTF-8", "file:///" );

        } // onPostExecute

    } // LoadTask


    private String mText;

    // Null text does nothing, and empty text is replaced by a fixed article URL that is fetched as
    // a URL; with source true the text is loaded directly as HTML, otherwise it is treated as a
    // URL, recorded and downloaded by LoadTask.
    private void showText( String text, boolean source ) {

        if( text != null ) {
            if( text.equals( "" ) ) {
                text = "https://elpais.com/tecnologia/2017/11/22/actualidad/1511353602_929162.html";
                source=false;
            }
            if( source ) {
                mText = text;
                mWebView.loadDataWithBaseURL("http://www.spiegel.de", text, "text/html", "UTF-8", "file:///");
            } else {
                mUrl=text;
                appendToHistory(mUrl);
                LoadTask loadTask = new LoadTask();
                loadTask.start( mContext );
            }
        }
    }


    // Runs the quarter-turn animation only on a state change, so repeated calls with the same
    // value leave the icon alone.
    private void handleBackTurned( boolean set ) {
        if( set ) {
            if( ! mBackTurned ) {
                Tools.animateViewToFinalImage( mTitleImage, R.anim.rotate_cw_quarter, R.drawable.icon_titlebar_up );
                mBackTurned = true;
            }
        } else {
            if( mBackTurned ) {
                Tools.animateViewToFinalImage( mTitleImage, R.anim.rotate_ccw_quarter, R.drawable.icon_titlebar_back );
                mBackTurned = false;
            }
        }
    } // handleBackTurned


    private void appendToHistory( String item ) {
        // Removing the item first keeps each URL in the history only once before it is added
        // again.
        mUrlHistory = Tools.removeFromStrings( mUrlHistory, item );
        mUrlHistory = Tools.appendStrings( item, mUrlHistory );
        // Caps the history at 20 entries by dropping from the end.
        while( mUrlHistory.length>20 ) {
            mUrlHistory = Tools.removeLastString( mUrlHistory );
        }
        // Base URLs are rebuilt before saving, so both arrays have the same length and order.
        getBaseUrls();
        Settings.setReaderHistory(mUrlHistory);
    }


    // Reduces each history URL to scheme and host, dropping path, query and port; a malformed URL
    // gives "" at that index.
    private void getBaseUrls( ) {
        mBaseUrlHistory=new String[mUrlHistory.length];
        for (int i=0; i < mUrlHistory.length; i++) {
            try {
                URL url = new URL(mUrlHistory[i]);
                URL baseUrl = new URL(url.getProtocol(), url.getHost(), "");
                mBaseUrlHistory[i] = baseUrl.getProtocol() + "://" + baseUrl.getHost();
            }
            catch( MalformedURLException mux ) {
                 mBaseUrlHistory[i] = "";
            }
        }
    }

}   // class _ManualPage
