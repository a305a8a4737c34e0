/*
 * Opens the donation page from the launcher's Menu after Robolectric has been told to answer the
 * billing bind intent with an empty Binder, then drives its buttons and purchase results. The
 * first test keeps the bound service and checks that a donate click starts no intent sender, shows
 * no toast and leaves the page open until Cancel. The second swaps in a billing stub whose
 * getBuyIntent returns a PendingIntent, then feeds onActivityResult a cancel, valid purchase JSON
 * and text that is not JSON, checking the toast count, the thank-you text and the parse error
 * dialog.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The donation page, bound to the store's billing service (the stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class DanationPageTest {
    /** The page from the launcher's Menu, bound to a store that answers unpaid. */
    static _DanationPage open() {
        _ItemListPage launcher = TestStacks.startLauncher().get();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric keys the bound service by this intent, so its action and package have to
        // match what the page binds with; otherwise the bind finds nothing and mService stays
        // null.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), new Binder());
        _DanationPage page = MultiEditReplacePageTest.fromMenu(launcher, "Donate", _DanationPage.class);
        // The service connection is delivered through the main looper, so idling here lets
        // mService be set before the page is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void anUnpaidStoreStartsNoPurchaseAndThePageStays() {
        _DanationPage page = open();
        assertNotNull(page.mService);
        page.findViewById(R.id.donate_1_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No intent sender request means no purchase flow was started.
        assertNull(shadowOf(page).getLastIntentSenderRequest());
        assertFalse(page.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        // Leaving by Cancel returns no donation.
        page.findViewById(R.id.cancel_button).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void aPaidPurchaseIsThankedAndBadPurchaseDataReported() {
        _DanationPage page = open();
        // A store that sells, set up here by the test only.
        final Application app = RuntimeEnvironment.getApplication();
        // The stub replaces the bound service after opening, so the donate click below talks to it
        // and the test needs no real store.
        page.mService = new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                return new Bundle();
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle result = new Bundle();
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return result;
            }
        };
        page.findViewById(R.id.donate_1_button).performClick();
        assertNotNull(shadowOf(page).getLastIntentSenderRequest());

        // A cancelled purchase says nothing.
        page.onActivityResult(0, Activity.RESULT_CANCELED, new Intent());
        assertEquals(0, ShadowToast.shownToastCount());
        // Purchase data that parses as JSON gives exactly one toast, so the count goes from 0 to
        // 1.
        page.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"danation_1\"}"));
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast's view is dumped as text with "TextView: " prefixes, which are stripped to
        // compare the bare message.
        assertEquals("Thank you for supporting Memorion!", StartTest.screen(ShadowToast.getLatestToast().getView(), "").replace("TextView: ", "").trim());
        // Purchase data that is not JSON ends in an alert dialog rather than a toast.
        page.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "no json"));
        assertTrue(StartTest.screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "").contains("Failed to parse purchase data."));
    }
}
