/*
 * Lets a client and a service exchange one billing request Bundle for one response Bundle over a
 * binder. A service subclasses Stub, whose onTransact unpacks the request, calls
 * sendBillingRequest and packs the answer. A client calls asInterface, which returns the
 * same-process object when there is one and otherwise a Proxy that sends the call across the
 * binder. Both sides write the descriptor token, then an int flag of 1 or 0, then the Bundle when
 * the flag is 1, so the Stub and the Proxy must keep this order in step.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The market's in-app billing service (version 2) as an app binds it: one call that takes a
 * request Bundle and answers a response Bundle, locally or across the binder.
 */
public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		/**
		 * The Proxy writes this token and onTransact enforces it, so a transaction sent with any
		 * other token is rejected.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		static final int TRANSACTION_sendBillingRequest = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder attached in this process under the descriptor is returned as it is, so its
			// calls skip parceling altogether.
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_sendBillingRequest) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			// The leading int is 1 when a Bundle follows and 0 for a null request, matching what
			// the Proxy writes.
			Bundle request = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
			Bundle response = sendBillingRequest(request);
			// The Proxy calls readException before it reads the flag, so this marker must come
			// ahead of the payload.
			reply.writeNoException();
			if (response != null) {
				reply.writeInt(1);
				response.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}

		private static class Proxy implements IMarketBillingService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
					// Rethrows an exception that the service side reported, before the response
					// flag is read.
					reply.readException();
					return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					// Both parcels are recycled in finally, so they go back to the pool even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
