/*
 * Stand-in for the billing service's interface, which is not rebuilt here: the four calls that
 * IabAsyncTask makes, and Stub.asInterface for the app's service connection. No billing service
 * runs beside the app, so only a binder that holds an IInAppBillingService in its own process is
 * turned into one.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService
{
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		throws RemoteException;

	abstract class Stub
	{
		public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
		}
	}
}
