package com.drareria.oilrush.billing;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * This class contains implementation of purchase responses.
 */
public class ResponseHandler
{
	private static final String TAG = "ResponseHandler";
	
	/**
	 * register replaces any earlier observer instead of adding one.
	 */
	private static PurchaseObserver observer;

	/**
	 * Registers an observer that tracks the state of purchase transactions.
	 * @param new_observer the new observer
	 */
	public static synchronized void register(PurchaseObserver new_observer)
	{
		observer = new_observer;
	}

	/**
	 * Unregisters an observer that tracks the state of purchase transactions.
	 */
	public static synchronized void unregister()
	{
		observer = null;
	}
	
	/**
	 * With no observer registered, this and the calls below do nothing and the result is lost.
	 */
	public static void checkBillingSupportedResponse(boolean supported, String item_type)
	{
		if(observer != null)
			observer.onBillingSupported(supported, item_type);
	}
	
	public static void buyPageIntentResponse(PendingIntent pending_intent, Intent intent)
	{
		if(observer != null)
			observer.startBuyPageActivity(pending_intent, intent);
	}
	
	public static void purchaseResponse(PurchaseState purchase_state, String product_id, String developer_payload)
	{
		if(observer != null)
			observer.onPurchaseStateChange(purchase_state, product_id, developer_payload);
	}
}
