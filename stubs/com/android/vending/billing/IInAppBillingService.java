// Stand-in for the in-app billing service interface of the app store, which no package registry
// here serves. Bound through Stub.asInterface it answers as a store where nothing is bought: no
// products are offered and a purchase cannot be started (response BILLING_UNAVAILABLE, no
// BUY_INTENT), so nothing is ever purchased through it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    /** Response code of the billing API: billing is not available for the asked product type. */
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        /** The service behind the binder: always the unpaid stand-in, null for no binder. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            return new Stub() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                            Bundle skusBundle) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                    return result;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                           String type, String developerPayload) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    return result;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
