/*
 * Asks the market billing service whether billing works for one item type and reports the answer
 * to ResponseHandler as a yes/no flag together with that type, all within a single synchronous
 * call.
 */
package com.drareria.oilrush.billing.requests;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.drareria.oilrush.billing.BillingConsts;
import com.drareria.oilrush.billing.ResponseCode;
import com.drareria.oilrush.billing.ResponseHandler;

public class CheckBillingSupported extends BillingRequest {
	public String
	product_type = null;


	/**
	 * Passes -1 as the start id, like RequestPurchase; only the item type varies per instance.
	 */
	public CheckBillingSupported(String item_type) {
		super(-1);
		product_type = item_type;
	}

	@Override
	public long run(IMarketBillingService service) throws RemoteException {
		Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
		request.putString(BillingConsts.REQUEST_ITEM_TYPE, product_type);

		Bundle response = service.sendBillingRequest(request);
		int response_code = response.getInt(BillingConsts.RESPONSE_RESPONSE_CODE);

		ResponseHandler.checkBillingSupportedResponse(response_code == ResponseCode.OK.ordinal(), product_type);

		// The answer was already reported above, so INVALID_REQUEST_ID is returned instead of an
		// id read from the reply.
		return BillingConsts.INVALID_REQUEST_ID;
	}
}
