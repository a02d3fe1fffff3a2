package com.melnemex.games.thevoltbrothers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Provides methods that handle responses from Android Market to the various
 * billing requests that an application may make. An application will typically
 * call {@link BillingResponseHandler#checkBillingSupportedResponse(boolean, String)} to
 * check if MarketBilling is available.
 */
public class BillingResponseHandler {
    /**
     * Handles callbacks from the BillingService. There is only one
     * BillingPurchaseObserver for the application.
     */
    private static BillingPurchaseObserver sBillingPurchaseObserver;
    private static final String TAG = "ResponseHandler";

    /**
     * Registers a BillingPurchaseObserver.
     */
    public synchronized static void register(BillingPurchaseObserver billingPurchaseObserver) {
        // Only one observer is held; registering replaces any earlier one.
        sBillingPurchaseObserver = billingPurchaseObserver;
    }

    /**
     * Unregisters a BillingPurchaseObserver.
     */
    public synchronized static void unregister(BillingPurchaseObserver billingPurchaseObserver) {
        sBillingPurchaseObserver = null;
    }

    /**
     * Response from MarketBillingService when this application checks if
     * MarketBilling is supported.
     * 
     * @param supported true if MarketBilling is supported; false otherwise
     */
    public static void checkBillingSupportedResponse(boolean supported, String errResult) {
        // With no observer registered the result is dropped, not kept for a later one.
        if (sBillingPurchaseObserver != null) {
            sBillingPurchaseObserver.onBillingSupported(supported, errResult);
        }
    }

    /**
     * Response from MarketBillingService when this application sends a purchase
     * request to Market. The response to the purchase request indicates
     * whether it was successfully sent to the server. This result is not the
     * same as the purchase result. After sending the purchase request, the
     * application receives back a PURCHASE_STATE_CHANGED broadcast intent, at
     * which time it can check the result of the purchase.
     * 
     * @param pendingIntent
     * @param intent
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sBillingPurchaseObserver != null) {
            sBillingPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    /**
     * This is called when we receive a PURCHASE_STATE_CHANGED broadcast intent
     * from Market or get a response code. It is the result of a purchase
     * request or a reply to RESTORE_TRANSACTIONS. The ResponseHandler must
     * record the purchase information. Recording this information is potenially
     * a lengthy operation so it should be done on a background thread.
     * 
     * @param context the context
     * @param purchaseState the purchase state of the item
     * @param productId the product ID
     * @param orderId the order ID
     * @param purchaseTime the time the product was purchased, in milliseconds
     *            since the epoch (Jan. 1, 1970)
     * @param developerPayload the developer provided "payload" associated with
     *            the order
     */
    public static void purchaseResponse(final Context context,
            final BillingConstants.PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime, final String developerPayload) {

        // Recording the purchase can be slow, so it runs off the caller's thread. The observer is
        // told only after the row is written and the database closed.
        new Thread(new Runnable() {
            public void run() {
                BillingPurchaseDatabase db1 = new BillingPurchaseDatabase(context);
                // The observer receives the quantity returned here, not a value passed in by the
                // caller.
                int quantity = db1.updatePurchase(orderId, productId, purchaseState, purchaseTime,
                        developerPayload);
                db1.close();
                // This is the same class lock that register and unregister hold, so the observer
                // cannot be replaced or cleared while it is being notified.
                synchronized (BillingResponseHandler.class) {
                    // Without an observer the purchase is still recorded; only the notification is
                    // skipped.
                    if (sBillingPurchaseObserver != null) {
                        sBillingPurchaseObserver.postPurchaseStateChange(purchaseState, productId,
                                quantity, purchaseTime, developerPayload);
                    }
                }
            }
        }).start();
    }

    /**
     * This is called when we receive a response code from Android Market for a
     * RequestPurchase request that we made. This is used for reporting various
     * errors and for acknowledging that an order was sent to the server. This
     * is NOT used for any purchase state changes. All purchase state changes
     * are received in the PURCHASE_STATE_CHANGED broadcast.
     * 
     * @param context the context
     * @param request the purchase request
     * @param responseCode the response code
     */
    public static void responseCodeReceived(Context context, BillingService.RequestPurchase request,
            BillingConstants.ResponseCode responseCode) {
        if (sBillingPurchaseObserver != null) {
            sBillingPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * This overload handles RESTORE_TRANSACTIONS replies; the static type of request selects which
     * one runs.
     */
    public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request,
            BillingConstants.ResponseCode responseCode) {
        if (sBillingPurchaseObserver != null) {
            sBillingPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

}
