/*
 * Shows a donation page that binds to the Play Store in-app billing service when created and lets
 * the user buy one donation item. onCreate takes the shared top node and database from
 * _ItemListPage and binds the service, whose connection callbacks keep mService current. The
 * donate button asks the service for a purchase PendingIntent and launches it with request code
 * AR_DANATION. onActivityResult then passes that result to handlePurchaseResult, which parses the
 * purchase JSON and thanks the user, while OK and cancel end the page with the matching result
 * code.
 */
package com.SeldeVo.MemorionV2;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class _DanationPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {
	private static String TAG = "PDanationPage";
	private CardDatabase mDatabase;
	private CardTopNode mTopNode;
	IInAppBillingService mService;
	private final String DANATION_1_ID		= "danation_1";
	private final String SUBSCRIPTION_1_ID	= "subscription_1";
	private final String SUBSCRIPTION_2_ID	= "subscription_2";
	private final String PUBLIC_KEY = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
	private final int AR_DANATION					= 0;

	final Handler mHandler = new Handler();
	/**
	 * Holds the billing binder: mService is null before the first connection and after a
	 * disconnect, and the click handler and the query task both call through it.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.configOrientationChange(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.danation_page);
        mContext = this;

    	getIntent();
        // Without the list page's shared top node the page finishes at once and never binds, so
        // mService stays null.
        if (_ItemListPage.sTopNode == null)
        	finish();
        else {
        	mTopNode = _ItemListPage.sTopNode;
        	mDatabase = _ItemListPage.sDatabase;
			if (Settings.sColorDlgs)
				findViewById(R.id.page).setBackgroundResource(Tools.sColorDialogBgId);
			// The intent names the Play Store package explicitly, and BIND_AUTO_CREATE starts the
			// service if it is not already running.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); 
			   serviceIntent.setPackage("com.android.vending"); 
			   bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Tools.initToast(mContext);
	}

    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
    public void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Unbinds only while mService is non-null, that is between onServiceConnected and
    	// onServiceDisconnected.
    	if (mService != null)
    		unbindService(mServiceConn);
    }
    
    private class CheckPlayStore extends AsyncTask<_ItemListPage, Integer, Long> {
    	Bundle skuDetails;
	@Override
	protected void onPreExecute() {

	}
	/**
	 * Requests details for the donation id and both subscription ids in one call, using billing
	 * API version 3 and the inapp item type; a RemoteException goes to Tools.handleException and
	 * leaves skuDetails unset.
	 */
	@Override
	protected Long doInBackground(_ItemListPage... object) {

    	ArrayList<String> skuList = new ArrayList<String> ();
    	skuList.add(DANATION_1_ID);
    	skuList.add(SUBSCRIPTION_1_ID);
    	skuList.add(SUBSCRIPTION_2_ID);
    	Bundle querySkus = new Bundle();
    	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    	try {
	    	skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			Tools.handleException(mContext, mHandler, e);
		}
    	return 1L;
	}
	@Override
	protected void onPostExecute(Long result) {
		skuDetails.getInt("RESPONSE_CODE", -1);
	}
	}

	@Override
	public void onClick(View v) {
	    // Cancel and OK both return the intent that started the page, differing only in result
	    // code; any id not listed here shows an under-construction dialog.
	    switch (v.getId()) {
	    case R.id.cancel_button:
			setResult(RESULT_CANCELED, getIntent());
			finish();
	    	break;
		case R.id.help_button:
			Alerts.showHelpText(mContext, R.string.danation_page_help);
			break;
		case R.id.ok_button:
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		case R.id.donate_1_button:
			try {
				// Uses billing API version 3; the returned bundle holds the purchase PendingIntent
				// under "BUY_INTENT", which a store that cannot sell leaves out.
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), DANATION_1_ID, "inapp", PUBLIC_KEY);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Nothing is launched when BUY_INTENT is absent; otherwise the purchase screen's
				// result returns to onActivityResult under request code AR_DANATION, with all
				// three flag arguments zero.
				if (pendingIntent != null)
					startIntentSenderForResult(pendingIntent.getIntentSender(), ((Integer)AR_DANATION).intValue(), new Intent(), 
							((Integer)0).intValue(), ((Integer)0).intValue(), ((Integer)0).intValue());
			} catch (IntentSender.SendIntentException ex) {
				Tools.handleException(mContext, mHandler, ex);
			} catch (RemoteException ex) {
				Tools.handleException(mContext, mHandler, ex);
			}
			break;
	    default:
			Alerts.oneButton(this, R.string.info_under_construction);
	    }
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) {
    	int id = Tools.onTouch(mContext, v, event);
    	// Neither -1 nor ids 16 through 19 are logged; returning false lets the view's own
    	// handlers still process the touch.
    	if (id != -1 && (id < 16 || id > 19))
    		Tools.logProg(TAG + ".onTouch: " + id, this, v);
    	return false;    //  pass event on to handler
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// A purchase result that arrives without an intent is dropped; other request codes reach
		// the superclass only when the response code is 207.
		if (requestCode == AR_DANATION) {
			if (intent != null)
				handlePurchaseResult(responseCode, intent);
		} else if (responseCode == 207) {
			super.onActivityResult(requestCode, responseCode, intent);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
        // A null dialog resets the shared button result to BUTTON_POSITIVE.
        if (dialog == null)
        	Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
    }

	void handlePurchaseResult(int responseCode, Intent intent) {
		int resultCode = intent.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
	    // Only a RESULT_OK activity result is handled: productId is read from the purchase JSON,
	    // and a parse failure shows a dialog and reports the exception instead of the thank-you
	    // toast.
	    if (responseCode == RESULT_OK) {
		    try {
				JSONObject jo = new JSONObject(purchaseData);
	        	String sku = jo.getString("productId");
	        	Alerts.longToast(mContext, "Thank you for supporting Memorion!", 80);
	        }
	        catch (JSONException e) {
	            Alerts.oneButton(mContext, "Failed to parse purchase data.");
	            Tools.handleException(mContext, mHandler, e);
	        }
	    }
	}

}
