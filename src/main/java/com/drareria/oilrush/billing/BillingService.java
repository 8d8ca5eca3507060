/*
 * Runs billing requests against the Market billing service and handles what comes back. Public
 * methods and intents started by BillingReceiver all go through tryRunRequest, which runs a
 * request at once if a binder is held, and otherwise starts a bind and queues the request until
 * onServiceConnected drains the queue. Requests that return an id are kept until a response-code
 * intent names that id. Purchase-state intents are checked with Security, matched to a known
 * nonce, reported to ResponseHandler and answered with ConfirmNotifications.
 */
package com.drareria.oilrush.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.drareria.oilrush.billing.requests.BillingRequest;
import com.drareria.oilrush.billing.requests.CheckBillingSupported;
import com.drareria.oilrush.billing.requests.ConfirmNotifications;
import com.drareria.oilrush.billing.requests.GetPurchaseInformation;
import com.drareria.oilrush.billing.requests.RequestPurchase;
import com.drareria.oilrush.billing.requests.RestoreTransactions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service implements ServiceConnection
{
	public static final String TAG = "BillingService";
	private static final String MARKET_PACKAGE = "com.android.vending";
	
	/**
	 * These fields are static, so every instance, whether started by the system or created and
	 * given a context through setContext, shares one binder, one queue and one map.
	 */
	private static IMarketBillingService service;
	private static LinkedList<BillingRequest> pending_requests = new LinkedList<BillingRequest>();
	private static HashMap<Long, BillingRequest> sent_requests = new HashMap<Long, BillingRequest>();

	@Override
	public void onStart(Intent intent, int start_id)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			Log.i(TAG, "Request: " + action);
			
			if(BillingConsts.CONFIRM_NOTIFICATION.equals(action))
				confirmNotifications(intent, start_id);
			else if(BillingConsts.GET_PURCHASE_INFORMATION.equals(action))
				getPurchaseInformation(intent, start_id);
			else if(BillingConsts.PURCHASE_STATE_CHANGED.equals(action))
				purchaseStateChanged(intent, start_id);
			else if(BillingConsts.RESPONSE_CODE.equals(action))
				checkResponseCode(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public boolean bindToMarketBillingService()
	{
		try
		{
			Intent intent = new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(MARKET_PACKAGE);
			
			// A true result only means binding has begun; the binder arrives later in
			// onServiceConnected.
			if(bindService(intent, this, Context.BIND_AUTO_CREATE))
			{
				Log.i(TAG, "Service successfully binded");
				return true;
			}
			else
			{
				Log.e(TAG, "Could not bind to service");
			}
		}
		catch(SecurityException e)
		{
			Log.e(TAG, "Security exception: " + e);
		}
		
		return false;
	}

	public boolean checkBillingSupported(String item_type)
	{
		return tryRunRequest(new CheckBillingSupported(item_type));
	}

	public boolean requestPurchase(String item_id, String item_type, String developer_payload)
	{
		return tryRunRequest(new RequestPurchase(item_id, item_type, developer_payload));
	}

	public boolean restoreTransactions()
	{
		return tryRunRequest(new RestoreTransactions());
	}

	private boolean confirmNotifications(Intent intent, int start_id)
	{
		// Reads a string array, while getPurchaseInformation below wraps a single string into a
		// one-element array.
		String[] notify_ids = intent.getStringArrayExtra(BillingConsts.NOTIFICATION_ID);
		return tryRunRequest(new ConfirmNotifications(start_id, notify_ids));
	}

	private boolean getPurchaseInformation(Intent intent, int start_id)
	{
		String notify_id = intent.getStringExtra(BillingConsts.NOTIFICATION_ID);
		return tryRunRequest(new GetPurchaseInformation(start_id, new String[] { notify_id }));
	}

	private void purchaseStateChanged(Intent intent, int start_id)
	{
		String signed_data = intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA);
		String signature = intent.getStringExtra(BillingConsts.INAPP_SIGNATURE);
		int security_status = Security.verifyPurchases(signed_data, signature);
		
		// Only INVALID stops here; WITHOUT_PURCHASED goes on and is filtered per order below.
		if(security_status != Security.PURCHASES_STATE_OK)
		{
			Log.e(TAG, "purchaseStateChanged(): invalid purchase");
			return;
		}

		try
		{
			JSONObject jsonSignedData = new JSONObject(signed_data);
			
			int purchases_count = 0;
			JSONArray jsonOrders = jsonSignedData.optJSONArray("orders");
			if(jsonOrders != null)
				purchases_count = jsonOrders.length();
			
			// optLong gives 0 when the field is absent, so such data passes only if 0 happens to
			// be a known nonce.
			long nonce = jsonSignedData.optLong("nonce");
			
			if(!Security.isNonceKnown(nonce))
			{
				Log.w(TAG, "Nonce not found: " + nonce);
				return;
			}
			
			ArrayList<String> notify_list = new ArrayList<String>();
			for(int i = 0; i < purchases_count; i++)
			{
				JSONObject jsonOrder = jsonOrders.getJSONObject(i);
				PurchaseState purchase_state = PurchaseState.valueOf(jsonOrder.getInt("purchaseState"));
				String product_id = jsonOrder.getString("productId"); 
				String developer_payload = jsonOrder.optString("developerPayload", null); 

				// With an empty signature, a CANCELED order (1) is still reported but a PURCHASED
				// order (0) is skipped; with a verified signature every order is reported.
				if(security_status != Security.PURCHASES_STATE_WITHOUT_PURCHASED || purchase_state != PurchaseState.PURCHASED)
				{
					// An order without a notificationId is still reported but not confirmed.
					String notification_id = jsonOrder.optString("notificationId", null);
					if(notification_id != null)
						notify_list.add(notification_id);
					
					ResponseHandler.purchaseResponse(purchase_state, product_id, developer_payload);
				}
			}
			
			if(!notify_list.isEmpty())
			{
				String[] notify_ids = notify_list.toArray(new String[notify_list.size()]);
				tryRunRequest(new ConfirmNotifications(start_id, notify_ids));
			}

			// Reached only after every order parsed, so a JSONException leaves the nonce in the
			// known set.
			Security.removeNonce(nonce);
		}
		catch(JSONException e)
		{
			Log.e(TAG, "JSON exception: ", e);
		}
	}

	private void checkResponseCode(Intent intent)
	{
		long request_id = intent.getLongExtra(BillingConsts.INAPP_REQUEST_ID, BillingConsts.INVALID_REQUEST_ID);
		// Only the request id is read; a matching entry is dropped, and an unknown id or -1
		// removes nothing.
		sent_requests.remove(request_id);
	}

	/**
	 * True means the request ran or was queued behind a bind that has begun; false means it was
	 * neither run nor kept.
	 */
	private boolean tryRunRequest(BillingRequest request)
	{
		if(runRequest(request))
			return true;
		
		if(bindToMarketBillingService())
		{
			pending_requests.add(request);
			return true;
		}
		else
			return false;
	}

	// A request that ran is done; only one that has an id is kept until its response code comes.
	private boolean runRequest(BillingRequest request)
	{
		if(service != null)
		{
			try
			{
				long request_id = request.run(service);
				if(request_id >= 0)
					sent_requests.put(request_id, request);
				return true;
			}
			catch(RemoteException e)
			{
				// Clearing the binder makes the next tryRunRequest bind again instead of reusing
				// the failed one.
				onRemoteException(e);
				request.onRemoteException(e);
			}
		}
		return false;
	}

	protected void onRemoteException(RemoteException e)
	{
		Log.e(TAG, "Billing service crashed");
		service = null;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service_binder)
	{
		Log.i(TAG, "Billing service connected");
		service = IMarketBillingService.Stub.asInterface(service_binder);
		
		// Highest start id among requests run from the queue; it stays -1 if none had one of zero
		// or more.
		int max_start_id = -1;
		// The head is peeked, not removed, so a request that fails stays first for the next
		// connection.
		BillingRequest request = pending_requests.peek();
		while(request != null)
		{
			if(!runRequest(request))
			{
				bindToMarketBillingService();
				return;
			}
			else
			{
				pending_requests.remove();
				max_start_id = Math.max(max_start_id, request.getStartId());
				request = pending_requests.peek();
			}
		}

		// Android stops the service only if this is the latest start id it handed out, so a later
		// start keeps it running.
		if(max_start_id >= 0)
			stopSelf(max_start_id);
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		Log.i(TAG, "Billing service disconnected");
		service = null;
	}
	
	public void setContext(Context context)
	{
		// Lets an instance made with new call bindService and unbindService; ContextWrapper
		// accepts a base context only once.
		this.attachBaseContext(context);
	}
	
	public void unbind()
	{
		try
		{
			// unbindService throws IllegalArgumentException when this connection is not bound;
			// that is logged and ignored.
			unbindService(this);
		}
		catch(IllegalArgumentException e)
		{
			Log.e(TAG, "Unbind error: ", e);
		}
	}
}
