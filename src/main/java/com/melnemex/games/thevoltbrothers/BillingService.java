package com.melnemex.games.thevoltbrothers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.melnemex.games.thevoltbrothers.BillingConstants.PurchaseState;
import com.melnemex.games.thevoltbrothers.BillingConstants.ResponseCode;

/**
 * Speaks the market's in-app billing (version 2): binds the market's billing service, sends each
 * request once bound, and handles the market's broadcasts that BillingReceiver hands on (response
 * codes, purchase notifications, purchase states), asking for the purchase information that a
 * notification announces and confirming it. Every answer goes out through BillingResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	/** This instance's bound market; null until connected. */
	private IMarketBillingService mService;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/** Every instance's sent requests by id, for the response codes that a started instance gets. */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
	/** The nonces of purchase information asked for and not yet answered. */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();
	private static final SecureRandom RANDOM = new SecureRandom();

	private Context mContext;
	/** The start id of a started instance, which stops once its requests are sent; -1 for none. */
	private int mStartId = -1;

	/** A request to the market, sent at once when bound or after binding. */
	abstract class BillingRequest {
		protected long mRequestId;

		/** Sends the request, binding first if need be; false when it cannot be sent. */
		boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			if (mService == null) {
				return false;
			}
			try {
				mRequestId = run();
				if (mRequestId >= 0) {
					sSentRequests.put(mRequestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				mService = null;
				return false;
			}
		}

		/** The market's answer to a sent request. */
		void responseCodeReceived(ResponseCode responseCode) {
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(BillingConstants.BILLING_REQUEST_METHOD, method);
			request.putInt(BillingConstants.BILLING_REQUEST_API_VERSION, 2);
			request.putString(BillingConstants.BILLING_REQUEST_PACKAGE_NAME, getContext().getPackageName());
			return request;
		}

		protected long requestId(Bundle response) {
			return response.getLong(BillingConstants.BILLING_RESPONSE_REQUEST_ID, BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		/** Sends a request whose purchase states are to come back with a new nonce of ours. */
		protected long sendWithNonce(Bundle request) throws RemoteException {
			long nonce = RANDOM.nextLong();
			sKnownNonces.add(nonce);
			request.putLong(BillingConstants.BILLING_REQUEST_NONCE, nonce);
			long id = requestId(mService.sendBillingRequest(request));
			if (id < 0) {
				sKnownNonces.remove(nonce);
			}
			return id;
		}

		/** Sends the request and returns its id, or -1 when no answer is to follow. */
		protected abstract long run() throws RemoteException;
	}

	class CheckBillingSupported extends BillingRequest {
		private final String mProductType;

		CheckBillingSupported(String productType) {
			mProductType = productType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			if (mProductType != null) {
				request.putString(BillingConstants.BILLING_REQUEST_ITEM_TYPE, mProductType);
			}
			Bundle response = mService.sendBillingRequest(request);
			int code = response.getInt(BillingConstants.BILLING_RESPONSE_RESPONSE_CODE);
			BillingResponseHandler.checkBillingSupportedResponse(ResponseCode.valueOf(code) == ResponseCode.RESULT_OK, mProductType);
			return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/** A request to buy one product. */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String productType, String developerPayload) {
			mProductId = productId;
			mProductType = productType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BillingConstants.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(BillingConstants.BILLING_REQUEST_ITEM_TYPE, mProductType);
			if (mDeveloperPayload != null) {
				request.putString(BillingConstants.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(BillingConstants.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			BillingResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return requestId(response);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			BillingResponseHandler.responseCodeReceived(getContext(), this, responseCode);
		}
	}

	/** A request for every purchase the market holds for this user. */
	public class RestoreTransactions extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			return sendWithNonce(makeRequestBundle("RESTORE_TRANSACTIONS"));
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			BillingResponseHandler.responseCodeReceived(getContext(), this, responseCode);
		}
	}

	/**
	 * GET_PURCHASE_INFORMATION, answered with the purchase states for a nonce of ours, or
	 * CONFIRM_NOTIFICATIONS, for the notifications named.
	 */
	class NotificationRequest extends BillingRequest {
		private final String mMethod;
		private final String[] mNotifyIds;

		NotificationRequest(String method, String[] notifyIds) {
			mMethod = method;
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(mMethod);
			request.putStringArray(BillingConstants.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return "GET_PURCHASE_INFORMATION".equals(mMethod) ? sendWithNonce(request) : requestId(mService.sendBillingRequest(request));
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	private Context getContext() {
		return (mContext != null) ? mContext : this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mStartId = startId;
		handleCommand(intent);
		stopIfSent();
		return START_NOT_STICKY;
	}

	/** A started instance stops itself once no request waits for the market's connection. */
	private void stopIfSent() {
		if (mStartId >= 0 && mPendingRequests.isEmpty()) {
			stopSelf(mStartId);
		}
	}

	/** A broadcast of the market, as BillingReceiver handed it on. */
	void handleCommand(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (BillingConstants.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			new NotificationRequest("GET_PURCHASE_INFORMATION", new String[] { intent.getStringExtra(BillingConstants.NOTIFICATION_ID) }).runRequest();
		} else if (BillingConstants.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(BillingConstants.INAPP_SIGNED_DATA));
		} else if (BillingConstants.ACTION_RESPONSE_CODE.equals(action)) {
			BillingRequest request = sSentRequests.remove(intent.getLongExtra(BillingConstants.INAPP_REQUEST_ID, -1));
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(
						intent.getIntExtra(BillingConstants.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
			}
		}
	}

	/**
	 * The purchase states the market sent for a nonce of ours: each order goes to
	 * BillingResponseHandler, and the notifications they came with are confirmed.
	 */
	private void purchaseStateChanged(String signedData) {
		try {
			JSONObject data = new JSONObject(signedData);
			if (!sKnownNonces.remove(data.optLong("nonce"))) {
				Log.w(TAG, "purchase state for an unknown nonce");
				return;
			}
			JSONArray orders = data.optJSONArray("orders");
			ArrayList<String> notifyIds = new ArrayList<String>();
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				BillingResponseHandler.purchaseResponse(getContext(), PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId", ""), order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
			if (!notifyIds.isEmpty()) {
				new NotificationRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[notifyIds.size()])).runRequest();
			}
		} catch (JSONException e) {
			Log.w(TAG, "unreadable purchase state", e);
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(BillingConstants.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(BillingConstants.MARKET_PACKAGE);
			return getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.w(TAG, "no permission to bind the market's billing", e);
			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		while (!mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().runIfConnected();
		}
		stopIfSent();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported(null).runRequest();
	}

	public boolean checkBillingSupported(String productType) {
		return new CheckBillingSupported(productType).runRequest();
	}

	public boolean requestPurchase(String productId, String productType, String developerPayload) {
		return new RequestPurchase(productId, productType, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		try {
			getContext().unbindService(this);
		} catch (IllegalArgumentException e) {
			// never bound
		}
		mService = null;
	}
}
