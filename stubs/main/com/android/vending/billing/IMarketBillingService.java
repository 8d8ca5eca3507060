/*
 * Stand-in for the Market's in-app billing service interface (API 2), which no registry serves.
 * Written from its callers: one method, sendBillingRequest, carried over a Binder as an AIDL
 * interface would be.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		private static final int TRANSACTION_SEND_BILLING_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService)
				return (IMarketBillingService) local;
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_SEND_BILLING_REQUEST)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			Bundle response = sendBillingRequest(data.readBundle(getClass().getClassLoader()));
			reply.writeNoException();
			reply.writeBundle(response);
			return true;
		}

		private static class Proxy implements IMarketBillingService {
			private final IBinder remote;

			Proxy(IBinder remote_) {
				remote = remote_;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle request) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// writeBundle omits the presence int that AIDL-generated code writes before a
					// Bundle, so only this Stub reads it back.
					data.writeBundle(request);
					remote.transact(TRANSACTION_SEND_BILLING_REQUEST, data, reply, 0);
					reply.readException();
					return reply.readBundle(getClass().getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
