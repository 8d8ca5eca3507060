/*
 * Shared string keys and values for the billing code: the Market bind action, bundle keys for
 * requests sent to the Market service, broadcast actions and extra names passed from
 * BillingReceiver to BillingService, item types, and the request id used when a response carries
 * none.
 */
package com.drareria.oilrush.billing;

public class BillingConsts
{
	/**
	 * BillingService pairs this action with the Market package name, so only that package can
	 * receive the bind.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND"; 
	
	// Market request codes
	public static final String REQUEST_API_VERSION = "API_VERSION";
	public static final String REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String REQUEST_ITEM_ID = "ITEM_ID";
	public static final String REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	
	// Market response codes
	public static final String RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	
	// Market request fields
	public static final String REQUEST_METHOD = "BILLING_REQUEST";
	public static final String REQUEST_NONCE = "NONCE";
	public static final String REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	
	// Market response fields
	public static final String RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String RESPONSE_REQUEST_ID = "REQUEST_ID";
	
	// Market purchase state codes
	public final static String PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	
	/**
	 * BillingReceiver puts a single id under this key, while BillingService reads it as a string
	 * array in confirmNotifications.
	 */
	public static final String NOTIFICATION_ID = "notification_id";
	
	public static final String CONFIRM_NOTIFICATION = "com.example.subscriptions.CONFIRM_NOTIFICATION";
	public static final String GET_PURCHASE_INFORMATION = "com.example.subscriptions.GET_PURCHASE_INFORMATION";
	public static final String RESTORE_TRANSACTIONS = "com.example.subscriptions.RESTORE_TRANSACTIONS";
	
	// Payment types
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBSCRIPTION = "subs";
	
	// Item IDs
	public static final String ITEM_FULL_APP = "com.drareria.oilrush.full";
	
	/**
	 * Default request id when a response broadcast carries none; runRequest stores only ids of
	 * zero or more, so removing it from sent_requests removes nothing.
	 */
	public static long INVALID_REQUEST_ID = -1;
}
