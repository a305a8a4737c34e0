/*
 * Runs a donation screen that buys an in-app product through the Play Store billing service.
 * onCreate borrows the card node and database held statically by _ItemListPage, or finishes at
 * once if none is set, then binds the billing service. mServiceConn stores the bound interface in
 * mService, which onClick uses to get a buy intent and start the purchase flow. Results come back
 * through onActivityResult, and onDestroy unbinds the service if it is still connected.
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
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PDonationPage extends MemoActivity implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {
/**
 * Set by onServiceConnected and cleared by onServiceDisconnected, so it stays null until the bind
 * completes; the donate button expects it to be set.
 */
IInAppBillingService mService;
		
	private static String TAG = "PDonationPage";

	//Objects			
	private CardTopNode mTopNode;
	private CardDatabase mDatabase;

	//Product ids
    private final String DONATION_1_ID="donation_1";
    /**
     * Queried together with DONATION_1_ID by CheckPlayStore.
     */
    private final String SUBSCRIPTION_1_ID="subscription_1";
    private final String SUBSCRIPTION_2_ID="subscription_2";

	//Activity request codes
	private final int AR_DONATION=0;
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Tools.configOrientationChange(this);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.donation_page);
	mContext = this;

	getIntent();

	// Without the list page's shared state the activity finishes before binding, so onDestroy
	// finds mService null and skips the unbind.
	if(_ItemListPage.sTopNode==null){	
		finish();
		return;
	}else{
		mTopNode = _ItemListPage.sTopNode;
		mDatabase = _ItemListPage.sDatabase;
		}
	
	//Open connection to InAppBillingService
	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	// Limiting the intent to the Play Store package makes the bind reach only that app's billing
	// service.
	serviceIntent.setPackage("com.android.vending");
	bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}

@Override
public void onStart() {
	super.onStart();
		}

@Override
protected void onResume(){
	super.onResume();
	Tools.initToast(mContext);
		}

@Override
public void onPause(){
	super.onPause();
		}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	//Call superclass

	super.onSaveInstanceState(savedInstanceState);

    }

@Override
public void onDestroy(){
	super.onDestroy();
	if(mService != null){
		unbindService(mServiceConn);
		}
	}

	@Override
public void onClick(View v) {
		
	Integer code;
	PendingIntent pendingIntent;
	
	    switch(v.getId()){

	    case R.id.cancel_button:
	    	
			//Return  cancel (intent already configured)
			setResult(RESULT_CANCELED, getIntent());
			finish();
  	    	break;
	    	
	    case R.id.help_button:
	    	
	    	Alerts.showHelpText(mContext, R.string.donation_page_help);
  	    	break;
  	    	
	    case R.id.donate_1_button:

  	    	try {
				// Asks billing API version 3 for a one-time purchase of the donation product; the
				// returned Bundle's BUY_INTENT entry holds the PendingIntent for the purchase
				// screen.
				pendingIntent = mService.getBuyIntent(3, getPackageName(), DONATION_1_ID, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ").getParcelable("BUY_INTENT");
				code=0;
				// Passing 0 for the fill-in mask, flag values and extra flags launches the sender
				// unchanged, reporting back under AR_DONATION.
				startIntentSenderForResult(pendingIntent.getIntentSender(), AR_DONATION, new Intent(), code, code, code);
				} catch (IntentSender.SendIntentException e) {
					Tools.handleException(mContext, e);
				} catch (RemoteException e) {
					Tools.handleException(mContext, e);
					}
  	    	break;
  	    	
	    case R.id.ok_button:
	    	
	    	//Return OK (intent already configured)
			setResult(RESULT_OK, getIntent());
			finish();
  	    	break;
  	    	
	    default:
	    
	    	Alerts.oneButton(this, "Under construction", "To bad...");
  	    	break;	
	    	}
			}

@SuppressWarnings("unused")
@Override
public boolean onTouch(View v, MotionEvent event) {
	
	
	int result = 0;
	
	result = Tools.onTouch(mContext, v, event);
	if(result != -1){

		// Results of -1 and 16 through 19 are not logged; any other result is written along with
		// this page and view.
		if(result != 16 && result != 17 && result != 18 && result != 19){
			Tools.logProg(TAG + ".onTouch: " + result, this, v);}
		}

	// Returning false leaves the touch unconsumed, so click handling still runs.
	return false;
		}



@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	 // Only request code 1001 is read as a purchase result, carrying the response code, purchase
	 // JSON and signature as extras.
	 if (requestCode == 1001) {  	         

		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == RESULT_OK) {
			try {
	            JSONObject jo = new JSONObject(purchaseData);
	            // Malformed purchase JSON shows a failure alert instead of the thank-you toast.
	            String sku = jo.getString("productId");
				Alerts.longToast(mContext, "Thank you for supporting Memorion!", Gravity.BOTTOM);
	        } catch (JSONException e) {
				Alerts.oneButton(mContext, "Failed to parse purchase data.");
	            Tools.handleException(mContext, e);
	        	}
	    	}
 
		}else{
			// For any other request code, only result code 207 goes on to the superclass handler.
			if(resultCode==207){
					super.onActivityResult(requestCode, resultCode, data);
					}	
		}
	}


@Override
public void onDismiss(DialogInterface dialog) {
	
	// A null dialog is recorded in the shared Alerts.sButtonResult as a positive button press.
	if(dialog==null){
		Alerts.sButtonResult=DialogInterface.BUTTON_POSITIVE;
		}
	}


ServiceConnection mServiceConn = new ServiceConnection() {
@Override
public void onServiceDisconnected(ComponentName name) {
mService = null;
}

@Override
public void onServiceConnected(ComponentName name, 
IBinder service) {
	mService = IInAppBillingService.Stub.asInterface(service);
}
};

/**
 * Asks the billing service, off the main thread, for details of all three product ids as in-app
 * items; onPostExecute reads RESPONSE_CODE, with -1 when absent.
 */
private class CheckPlayStore extends AsyncTask<_ItemListPage, Integer, Long> {

	@Override
	protected void onPreExecute() {
		}
	
	Bundle skuDetails;
	@Override
	protected Long doInBackground(_ItemListPage... params) {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(DONATION_1_ID);
		skuList.add(SUBSCRIPTION_1_ID);
		skuList.add(SUBSCRIPTION_2_ID);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			skuDetails = mService.getSkuDetails(3, 
					getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			Tools.handleException(mContext, e);
		}
		return 1L;
	}

	@Override
	protected void onPostExecute(Long result) {

		int response = skuDetails.getInt("RESPONSE_CODE", -1);
	}

}

}
