/*
 * Builds and sends the restore-transactions request with a nonce generated on each run, and keeps
 * that nonce so that, when the remote call fails, it can be taken out of the known nonces again.
 */
package com.drareria.oilrush.billing.requests;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.drareria.oilrush.billing.BillingConsts;
import com.drareria.oilrush.billing.Security;

/**
 * Asks the billing service to send the states of all purchases again, with a fresh nonce.
 */
public class RestoreTransactions extends BillingRequest {
	long
	nonce;


	public RestoreTransactions() {
		super(-1);
	}

	@Override
	public long run(IMarketBillingService service) throws RemoteException {
		nonce = Security.generateNonce();
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
		request.putLong(BillingConsts.REQUEST_NONCE, nonce);

		Bundle response = service.sendBillingRequest(request);
		return response.getLong(BillingConsts.RESPONSE_REQUEST_ID, BillingConsts.INVALID_REQUEST_ID);
	}

	@Override
	public void onRemoteException(RemoteException e) {
		// Overrides the base method, so a crash is not logged here; only the nonce of the failed
		// attempt is dropped.
		Security.removeNonce(nonce);
	}
}
