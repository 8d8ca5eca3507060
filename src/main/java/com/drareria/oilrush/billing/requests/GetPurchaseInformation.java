/*
 * Asks the market billing service for purchase details on the given notification ids, attaching a
 * fresh nonce from Security, and returns the request id from the reply.
 */
package com.drareria.oilrush.billing.requests;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.drareria.oilrush.billing.BillingConsts;
import com.drareria.oilrush.billing.Security;

public class GetPurchaseInformation extends BillingRequest {
	final String[]
	notify_ids;

	/**
	 * Kept in a field so onRemoteException can remove the same nonce that run generated.
	 */
	long
	nonce;


	public GetPurchaseInformation(int start_id, String[] ids) {
		super(start_id);
		notify_ids = ids;
	}

	@Override
	public long run(IMarketBillingService service) throws RemoteException {
		// Made before the call so it can go into the request bundle.
		nonce = Security.generateNonce();
		Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
		request.putLong(BillingConsts.REQUEST_NONCE, nonce);
		request.putStringArray(BillingConsts.REQUEST_NOTIFY_IDS, notify_ids);

		Bundle response = service.sendBillingRequest(request);
		return response.getLong(BillingConsts.RESPONSE_REQUEST_ID, BillingConsts.INVALID_REQUEST_ID);
	}

	@Override
	public void onRemoteException(RemoteException e) {
		// Discards the nonce after a failed call.
		Security.removeNonce(nonce);
	}
}
