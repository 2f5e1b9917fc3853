/*
 * Stand-in for the in-app billing client, which is not rebuilt here. Only the members that the app
 * calls. It answers as a device with no purchase would: setup succeeds, the inventory holds no
 * purchase, and every purchase flow ends in a failure result.
 */
package ca.ralmerix.attendantbellserver.util;

import android.app.Activity;
import android.content.Context;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	public IabHelper(Context context, String key)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
		throws IabAsyncInProgressException
	{
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
		OnIabPurchaseFinishedListener listener, String extraData)
		throws IabAsyncInProgressException
	{
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No billing service: " + sku + " not purchased."), null);
	}

	public void dispose() throws IabAsyncInProgressException
	{
	}

	public void disposeWhenFinished()
	{
	}
}
