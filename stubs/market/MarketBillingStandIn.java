package market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

/**
 * Stand-in for the market's in-app billing service (version 2), which can't be had: it answers
 * as the market would from its own state. Billing is supported and nothing is bought until a
 * test's own call buys, cancels or refunds a product; each such change is announced to the app
 * with IN_APP_NOTIFY, and its purchase state is sent when the app asks for it. A restore sends
 * what was bought. Nothing is signed.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
	static final int RESULT_OK = 0, RESULT_DEVELOPER_ERROR = 5;
	static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;

	static class Order {
		String orderId, productId, developerPayload, notificationId;
		int state;
		long time;
	}

	private final Context app;
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Map<String, Order> notifications = new HashMap<String, Order>();
	/** Ids run on from the time, so no two markets hand out the same request id. */
	private long nextId = System.nanoTime();
	public int restores = 0;
	/** The product and payload of the last buy page the market showed. */
	public String buyPageProduct, buyPagePayload;

	public MarketBillingStandIn(Context app) {
		this.app = app;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long requestId = nextId++;
		int code = RESULT_OK;
		Bundle response = new Bundle();
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			buyPageProduct = request.getString("ITEM_ID");
			buyPagePayload = request.getString("DEVELOPER_PAYLOAD");
			Intent buyPage = new Intent("market.BUY_PAGE").putExtra("ITEM_ID", buyPageProduct);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(app, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			List<Order> list = new ArrayList<Order>();
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				if (notifications.containsKey(id)) {
					list.add(notifications.get(id));
				}
			}
			sendPurchaseState(request.getLong("NONCE"), list);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				notifications.remove(id);
			}
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			restores++;
			List<Order> bought = new ArrayList<Order>();
			for (Order order : orders.values()) {
				if (order.state == PURCHASED) {
					bought.add(order);
				}
			}
			sendPurchaseState(request.getLong("NONCE"), bought);
		} else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", code));
		}
		return response;
	}

	/** How many announced changes the app has not confirmed yet. */
	public synchronized int unconfirmed() {
		return notifications.size();
	}

	/** The buyer completes the buy page. */
	public void buy(String productId) {
		change(productId, PURCHASED);
	}

	/** The buyer cancels the buy page. */
	public void cancel(String productId) {
		change(productId, CANCELED);
	}

	/** The market refunds the product's purchase. */
	public void refund(String productId) {
		change(productId, REFUNDED);
	}

	private synchronized void change(String productId, int state) {
		Order order = null;
		for (Order o : orders.values()) {
			if (o.productId.equals(productId) && o.state == PURCHASED) {
				order = o;
			}
		}
		if (order == null || state != REFUNDED) {
			order = new Order();
			order.orderId = "order" + nextId++;
			order.productId = productId;
			order.developerPayload = buyPagePayload;
			orders.put(order.orderId, order);
		}
		order.state = state;
		order.time = System.currentTimeMillis();
		order.notificationId = "notify" + nextId++;
		notifications.put(order.notificationId, order);
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", order.notificationId));
	}

	private void sendPurchaseState(long nonce, List<Order> list) {
		try {
			JSONArray array = new JSONArray();
			for (Order order : list) {
				array.put(new JSONObject().put("notificationId", order.notificationId).put("orderId", order.orderId)
						.put("packageName", app.getPackageName()).put("productId", order.productId)
						.put("purchaseTime", order.time).put("purchaseState", order.state)
						.put("developerPayload", order.developerPayload));
			}
			String data = new JSONObject().put("nonce", nonce).put("orders", array).toString();
			broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
					.putExtra("inapp_signature", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcast(Intent intent) {
		intent.setPackage(app.getPackageName());
		app.sendBroadcast(intent);
	}
}
