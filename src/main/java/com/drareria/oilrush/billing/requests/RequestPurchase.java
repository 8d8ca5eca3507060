/*
 * Starts a purchase: sends the item id, item type and optional developer payload to the billing
 * service, passes the returned purchase PendingIntent to ResponseHandler, and returns the request
 * id from the reply. Without a PendingIntent in the reply it logs an error and returns
 * INVALID_REQUEST_ID.
 */
package com.drareria.oilrush.billing.requests;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.drareria.oilrush.billing.BillingConsts;
import com.drareria.oilrush.billing.ResponseHandler;

//In-app Billing API 2.0 feature, Requests a purchase (API V2)
public class RequestPurchase extends BillingRequest {
	public final String
	product_id, product_type, developer_payload;


	public RequestPurchase(String item_id, String item_type, String payload) {
		super(-1);
		product_id = item_id;
		product_type = item_type;
		developer_payload = payload;
	}

	@Override
	public long run(IMarketBillingService service) throws RemoteException {
		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
		request.putString(BillingConsts.REQUEST_ITEM_ID, product_id);
		request.putString(BillingConsts.REQUEST_ITEM_TYPE, product_type);
		// A null payload is left out of the bundle, not stored as null.
		if (developer_payload != null) request.putString(BillingConsts.REQUEST_DEVELOPER_PAYLOAD, developer_payload);
		Bundle response = service.sendBillingRequest(request);

		long response_request_id;

		PendingIntent pending_intent = response.getParcelable(BillingConsts.RESPONSE_PURCHASE_INTENT);
		if (pending_intent == null) {
			Log.e("BillingService", "Error with RequestPurchase");
			response_request_id = BillingConsts.INVALID_REQUEST_ID;
		} else {
			Intent intent = new Intent();
			// The PendingIntent goes to ResponseHandler with a new empty Intent.
			ResponseHandler.buyPageIntentResponse(pending_intent, intent);

			// The request id is read only on this branch; it may still be INVALID_REQUEST_ID if
			// the reply lacks one.
			response_request_id = response.getLong(BillingConsts.RESPONSE_REQUEST_ID, BillingConsts.INVALID_REQUEST_ID);
		}

		return response_request_id;
	}
}
