/*
 * Sends the given notification ids to the market billing service in a CONFIRM_NOTIFICATIONS
 * request and returns the request id from the synchronous reply.
 */
package com.drareria.oilrush.billing.requests;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.drareria.oilrush.billing.BillingConsts;

public class ConfirmNotifications extends BillingRequest {
	final String[]
	notify_ids;


	public ConfirmNotifications(int start_id, String[] ids) {
		super(start_id);
		notify_ids = ids;
	}

	@Override
	public long run(IMarketBillingService service) throws RemoteException {
		Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray(BillingConsts.REQUEST_NOTIFY_IDS, notify_ids);

		Bundle response = service.sendBillingRequest(request);
		// INVALID_REQUEST_ID comes back when the reply carries no request id.
		return response.getLong(BillingConsts.RESPONSE_REQUEST_ID, BillingConsts.INVALID_REQUEST_ID);
	}
}
