/*
 * Relays the three Market billing broadcasts to BillingService. Each handler copies only the
 * extras it needs into a new explicit intent and starts the service with it, so signature checks,
 * JSON parsing and request tracking all happen in the service.
 */
package com.drareria.oilrush.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingReceiver extends BroadcastReceiver
{
	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.i(TAG, "Action: " + action);
		
		// Purchase-state and response-code broadcasts keep their action when forwarded; the notify
		// broadcast becomes GET_PURCHASE_INFORMATION.
		if(BillingConsts.PURCHASE_STATE_CHANGED.equals(action))
		{
			purchaseStateChanged(context, intent);
		}
		else if(BillingConsts.NOTIFY.equals(action))
		{
			notify(context, intent);
		}
		else if(BillingConsts.RESPONSE_CODE.equals(action))
		{
			checkResponseCode(context, intent);
		}
		else
		{
			Log.w(TAG, "unexpected action: " + action);
		}
	}

	private void purchaseStateChanged(Context context, Intent intent)
	{
		String signed_data = intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA);
		String signature = intent.getStringExtra(BillingConsts.INAPP_SIGNATURE);
		
		Intent it = new Intent(BillingConsts.PURCHASE_STATE_CHANGED);
		// setClass makes the intent explicit, so it reaches this app's BillingService whatever the
		// action string is.
		it.setClass(context, BillingService.class);
		it.putExtra(BillingConsts.INAPP_SIGNED_DATA, signed_data);
		it.putExtra(BillingConsts.INAPP_SIGNATURE, signature);
		
		context.startService(it);
	}

	private void notify(Context context, Intent intent)
	{
		String notify_id = intent.getStringExtra(BillingConsts.NOTIFICATION_ID);

		Intent it = new Intent(BillingConsts.GET_PURCHASE_INFORMATION);
		it.setClass(context, BillingService.class);
		it.putExtra(BillingConsts.NOTIFICATION_ID, notify_id);

		context.startService(it);
	}

	private void checkResponseCode(Context context, Intent intent)
	{
		// Missing extras fall back to -1 for the id and to the ordinal of ResponseCode.ERROR,
		// which is 6, for the code.
		long request_id = intent.getLongExtra(BillingConsts.INAPP_REQUEST_ID, BillingConsts.INVALID_REQUEST_ID);
		int response_code_ordinal = intent.getIntExtra(BillingConsts.INAPP_RESPONSE_CODE, ResponseCode.ERROR.ordinal());

		Intent it = new Intent(BillingConsts.RESPONSE_CODE);
		it.setClass(context, BillingService.class);
		it.putExtra(BillingConsts.INAPP_REQUEST_ID, request_id);
		it.putExtra(BillingConsts.INAPP_RESPONSE_CODE, response_code_ordinal);

		context.startService(it);
	}
}
