package com.melnemex.games.thevoltbrothers;

import android.content.Context;

/**
 * Sends the game's requests to the market's in-app billing. Until it speaks to the market, no
 * request is sent and each call answers false.
 */
public class BillingService {

	/** A request to buy one product. */
	public class RequestPurchase {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String productType, String developerPayload) {
			mProductId = productId;
			mProductType = productType;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A request for every purchase the market holds for this user. */
	public class RestoreTransactions {
	}

	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return checkBillingSupported("inapp");
	}

	public boolean checkBillingSupported(String type) {
		return false;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
	}
}
