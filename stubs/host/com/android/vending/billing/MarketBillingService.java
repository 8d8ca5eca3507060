/*
 * Stand-in for the Play Store's in-app billing service (API 2) under Robolectric. Its binder is
 * registered for BillingService's bind intent by the start and the tests. It answers unpaid: it
 * holds no orders unless a test's own call adds one, its buy page never completes, and it signs
 * nothing, having no signing key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketBillingService extends IMarketBillingService.Stub {
	public static final String PACKAGE = "com.android.vending";
	private static final String BUY_PAGE = "com.android.vending.billing.BUY_PAGE";

	private final Context context;
	private final JSONArray orders = new JSONArray();
	private long last_request_id;

	/** the requests received, in order */
	public final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

	public MarketBillingService(Context context_) {
		context = context_;
	}

	/** A test's own call: an order that the next purchase states report. */
	public void addOrder(String notification_id, String product_id, int purchase_state) throws JSONException {
		orders.put(new JSONObject().put("notificationId", notification_id).put("productId", product_id)
				.put("purchaseState", purchase_state).put("packageName", context.getPackageName()));
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		requests.add(request);
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		// Always 0, RESULT_OK in API 2; the Play Store can refuse.
		response.putInt("RESPONSE_CODE", 0);
		if ("CHECK_BILLING_SUPPORTED".equals(method))
			return response;

		long request_id = ++last_request_id;
		response.putLong("REQUEST_ID", request_id);
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent buy_page = new Intent(BUY_PAGE).setPackage(PACKAGE).putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, buy_page, PendingIntent.FLAG_IMMUTABLE));
		} else if ("RESTORE_TRANSACTIONS".equals(method) || "GET_PURCHASE_INFORMATION".equals(method)) {
			context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
					.putExtra("request_id", request_id).putExtra("response_code", 0));
			try {
				// Every held order is sent, whatever NOTIFY_IDS names; the Play Store sends just
				// those.
				String signed_data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
				context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", signed_data));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return response;
	}
}
