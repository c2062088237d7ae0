// Stand-in for the in-app billing helper (billing stand-in): there is no store here. Setup succeeds,
// the inventory holds only purchases made paid, and every purchase answers unpaid (user cancelled)
// unless a test has called payNextPurchaseForTest(). No key is made, checked or stored. Results are
// delivered asynchronously on the main looper.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Never throws IabAsyncInProgressException and never checks that setup has finished. The real
 * helper throws while another async operation runs, and throws IllegalStateException before setup.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "IabHelper";
    // The purchases the (absent) store account owns: paid and not yet consumed.
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static boolean sPayNext;
    private static int sOrderCount;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebug;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    /**
     * Both arguments are ignored here. The real helper keeps the key to verify each purchase's
     * signature.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Test hook: the next launchPurchaseFlow (in this process) is paid and succeeds. */
    public static synchronized void payNextPurchaseForTest() {
        sPayNext = true;
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    private void log(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("Starting in-app billing setup.");
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inv;
        synchronized (IabHelper.class) {
            inv = new Inventory(sOwned);
        }
        log("Querying inventory.");
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        final Purchase purchase;
        synchronized (IabHelper.class) {
            if (sPayNext) {
                sPayNext = false;
                purchase = new Purchase(ITEM_TYPE_INAPP, "ORDER." + System.currentTimeMillis() + "." + (++sOrderCount),
                        sku, UUID.randomUUID().toString(), extraData);
                sOwned.put(sku, purchase);
            } else {
                purchase = null;
            }
        }
        log("Purchase of " + sku + (purchase == null ? ": not paid." : ": paid, order " + purchase.getOrderId()));
        mHandler.post(new Runnable() {
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        final boolean owned;
        synchronized (IabHelper.class) {
            owned = sOwned.get(purchase.getSku()) == purchase;
            if (owned) {
                sOwned.remove(purchase.getSku());
            }
        }
        log("Consuming " + purchase.getSku() + (owned ? "." : ": not owned."));
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /** No store activity is ever started, so there is no result to handle here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false here. The real helper returns true for its own purchase request code and
        // finishes the purchase flow there.
        return false;
    }

    /** There is no service connection to release. */
    public void disposeWhenFinished() {
        log("Disposing.");
    }
}
