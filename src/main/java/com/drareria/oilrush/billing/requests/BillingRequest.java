package com.drareria.oilrush.billing.requests;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.drareria.oilrush.R;
import com.drareria.oilrush.billing.BillingConsts;

/**
 * The base of the requests sent to the Market's billing service (API version 2).
 */
public abstract class BillingRequest {
	/**
	 * Every request bundle carries this version, set once in makeRequestBundle.
	 */
	private static final int API_VERSION = 2;

	private final int
	start_id;


	/**
	 * start_id is only kept to be handed back by getStartId; RestoreTransactions passes -1.
	 */
	public BillingRequest(int start_id_) {
		start_id = start_id_;
	}

	public int getStartId() {
		return start_id;
	}

	/**
	 * Sends the request.
	 * @return the request id the service answered, or INVALID_REQUEST_ID when there is none
	 */
	public abstract long run(IMarketBillingService service) throws RemoteException;

	/**
	 * Only logs. Requests that hold state for a run, such as a nonce, override this to undo it.
	 */
	public void onRemoteException(RemoteException e) {
		Log.w("BillingService", "Remote billing service crashed: " + e);
	}

	/**
	 * The fields every request carries; the package is the one R belongs to, the application's.
	 */
	protected Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString(BillingConsts.REQUEST_METHOD, method);
		request.putInt(BillingConsts.REQUEST_API_VERSION, API_VERSION);
		// The package of R names the application, so moving R changes the package the service is
		// told.
		request.putString(BillingConsts.REQUEST_PACKAGE_NAME, R.class.getPackage().getName());
		return request;
	}
}
