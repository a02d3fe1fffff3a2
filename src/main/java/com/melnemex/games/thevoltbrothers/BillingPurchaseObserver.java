/*
 * Abstract receiver of billing results, built with the activity that shows the buy page and the
 * handler on whose thread purchase state changes are delivered. Subclasses implement the four
 * callbacks. startBuyPageActivity launches the market's buy page in this activity.
 * postPurchaseStateChange hands a change over to the handler's thread, so onPurchaseStateChange
 * never runs on the caller's thread.
 */
package com.melnemex.games.thevoltbrothers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.melnemex.games.thevoltbrothers.BillingConstants.PurchaseState;
import com.melnemex.games.thevoltbrothers.BillingConstants.ResponseCode;
import com.melnemex.games.thevoltbrothers.BillingService.RequestPurchase;
import com.melnemex.games.thevoltbrothers.BillingService.RestoreTransactions;

/**
 * Receives the market's answers through BillingResponseHandler. Purchase state changes arrive on a
 * worker thread and are handed on to onPurchaseStateChange on the handler's thread.
 */
public abstract class BillingPurchaseObserver {
	private static final String TAG = "BillingPurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public BillingPurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	/**
	 * Starts the market's buy page that the pending intent holds, in this activity's task.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// The zeros are the flags mask, flag values and extra flags, so only the fill-in
			// intent is merged into the pending intent.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// A failed send is only logged, so the caller gets no sign that the buy page did not
			// open.
			Log.e(TAG, "error starting the buy page", e);
		}
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// The values are captured as finals and the callback runs later, when the handler's looper
		// reaches it.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
