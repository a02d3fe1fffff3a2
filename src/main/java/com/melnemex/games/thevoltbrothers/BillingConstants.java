package com.melnemex.games.thevoltbrothers;

/**
 * The numbers the market's in-app billing sends, as the game reads them.
 */
public class BillingConstants {

	/** The state of a purchase, in the order of the numbers the market sends. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** An unknown number reads as CANCELED, which owns nothing. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	/** The answer to a request, in the order of the numbers the market sends. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** An unknown number reads as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
