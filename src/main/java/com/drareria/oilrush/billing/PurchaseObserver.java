/*
 * Base for an app's purchase callbacks: ResponseHandler forwards billing-support and
 * purchase-state results to the abstract methods, and buy-page intents to startBuyPageActivity,
 * which launches them from the stored activity.
 */
package com.drareria.oilrush.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public abstract class PurchaseObserver
{
	private static final String TAG = "PurchaseObserver";
	
	private final Activity activity;

	public PurchaseObserver(Activity new_activity)
	{
		this.activity = new_activity;
	}
	
	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(PurchaseState purchase_state, String product_id, String developer_payload);
	
	void startBuyPageActivity(PendingIntent pending_intent, Intent intent)
	{
		try
		{
			// Any exception from the launch is logged, not thrown.
			activity.startIntentSender(pending_intent.getIntentSender(), intent, 0, 0, 0);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error starting activity", e);
		}
	}
}
