/*
 * Runs one in-app billing request off the main thread, choosing the call from the "action" entry
 * of the first parameter map: "details", "buy", "consume" or "query". Each branch calls the
 * billing service with API version 3 and this package name, and builds a result map holding
 * "action" and "content". The result goes to the callback with code 0 once the task finishes. It
 * stays null for an unknown action, for a nonzero response code in the details or query branch, or
 * when any exception is thrown, which is only logged.
 */
package ca.ralmerix.attendantbellserver;

import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IabAsyncTask
	extends AsyncTask<Map, Exception, Map>
{
	/**
	 * Bound billing service; it must be connected before execute, since every branch calls it.
	 */
	private IInAppBillingService holder = null;
	private String packname;
	private final CallbackInterface callback;
	
	public IabAsyncTask(IInAppBillingService holder, String packname, CallbackInterface callback)
	{
		super();
		
		this.holder = holder;
		this.packname = packname;
		this.callback = callback;
	}
	
	/**
	 * The first map must hold "action" plus the branch input: a Bundle under "param" for details,
	 * "sku" for buy, and "token" for consume.
	 */
	@Override
	public Map doInBackground(Map... params)
	{
		Map p0 = params[0];
		Map result = null;
		try
		{
			if (p0.get("action").toString().equals("details"))
			{
				Bundle skuDetails;
				Bundle querySkus = (Bundle) p0.get("param");
				skuDetails = holder.getSkuDetails(3, packname, "inapp", querySkus);
				if (skuDetails.getInt("RESPONSE_CODE")==0)
				{
					ArrayList<String>responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					AppHelper.add_debug_txt(""+responseList);
					result = new HashMap();
					List<JSONObject> details = new ArrayList<JSONObject>();
				
					for (String boo: responseList)
					{
						JSONObject jobj = new JSONObject(boo);
						// getString throws if productId or price is missing, and that aborts the
						// whole task with a null result rather than skipping the entry.
						jobj.getString("productId");
						jobj.getString("price");
						details.add(jobj);
					}
					result.put("action", p0.get("action").toString());
					result.put("content", details);
				}
				AppHelper.add_debug_txt(""+skuDetails);
			}
			else if (p0.get("action").toString().equals("buy"))
			{
				Bundle skuDetails;
				String querySku = p0.get("sku").toString();
				skuDetails = holder.getBuyIntent(3, packname, querySku, "inapp", "asdf");
				// Unlike the details branch, a failed buy still returns a map, with null content,
				// so the caller can tell which action failed.
				if (skuDetails.getInt("RESPONSE_CODE")==0)
				{
					PendingIntent pendingIntent = skuDetails.getParcelable("BUY_INTENT");
					result = new HashMap();
					result.put("action", p0.get("action").toString());
					result.put("content", pendingIntent);
				}
				else
				{
					result = new HashMap();
					result.put("action", p0.get("action").toString());
					result.put("content", null);
				}
			}
			else if (p0.get("action").toString().equals("consume"))
			{
				int response;
				String token = p0.get("token").toString();
				response = holder.consumePurchase(3, packname, token);
				result = new HashMap();
				result.put("action", p0.get("action").toString());
				// Content is the raw response code from the service, with 0 meaning the consume
				// succeeded, as with the other RESPONSE_CODE checks here.
				result.put("content", new Integer(response));
			}
			else if (p0.get("action").toString().equals("query"))
			{
				Bundle ownedItems;
				ownedItems = holder.getPurchases(3, packname, "inapp", null);
				if (ownedItems.getInt("RESPONSE_CODE")==0)
				{
		            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		            ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		            ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		            String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		            
					result = new HashMap();
					result.put("action", p0.get("action").toString());
					List<JSONObject>list = new ArrayList<JSONObject>();
					// The three lists are parallel: index i in each belongs to the same purchase,
					// so sku and signature are merged into that purchase's JSON.
					for (int i=0; i< purchaseDataList.size(); ++i)
					{
					  String purchaseData = purchaseDataList.get(i);
					  String signature = signatureList.get(i);
					  String sku = ownedSkus.get(i);
					  JSONObject jobj = new JSONObject(purchaseData);
					  jobj.put("sku", sku);
					  jobj.put("signature", signature);
					  list.add(jobj);
					}
					// No purchases gives null content rather than an empty list.
					if (list.isEmpty())
					{
						result.put("content", null);
					}
					else
					{
						result.put("content", list);
					}
				
					// a continuation token means more purchases are pending
					if (continuationToken != null)
					{
			               ownedItems = holder.getPurchases(3, packname, "inapp", null);
					}

				}
			}
		}
		catch (Exception e)
		{
			AppHelper.add_debug_txt(e);
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Exception... values)
	{
		// Passes the first reported exception to the callback with code -1, keeping it apart from
		// the code 0 used for finished results.
		this.callback.callback(-1, values[0]);
	}

	@Override
	protected void onPostExecute(Map result)
	{
		this.callback.callback(0, result);	
	}

}
