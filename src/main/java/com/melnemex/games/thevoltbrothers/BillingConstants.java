package com.melnemex.games.thevoltbrothers;

/**
 * The numbers the market's in-app billing sends, as the game reads them.
 */
public class BillingConstants {

	/** The intent that binds the market's billing service, and the market's package. */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	/** The market's broadcasts, and the service's actions for each. */
	public static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.melnemex.games.thevoltbrothers.CONFIRM_NOTIFICATION";
	public static final String ACTION_GET_PURCHASE_INFORMATION = "com.melnemex.games.thevoltbrothers.GET_PURCHASE_INFORMATION";

	/** The broadcasts' extras. */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	/** The request Bundle's keys and the response Bundle's. */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/** The state of a purchase, in the order of the numbers the market sends. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** An unknown number reads as CANCELED, which owns nothing. */
		public static PurchaseState valueOf(int index) {
			return fromNumber(values(), index, CANCELED);
		}
	}

	/** The answer to a request, in the order of the numbers the market sends. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** An unknown number reads as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			return fromNumber(values(), index, RESULT_ERROR);
		}
	}

	static <E> E fromNumber(E[] values, int index, E unknown) {
		return (index < 0 || index >= values.length) ? unknown : values[index];
	}
}
