/*
 * Tests IabAsyncTask and DetailsQueryClickListener against an in-process billing service. run()
 * makes the task execute inline and then drains the main looper, so the callback has fired before
 * the assertions. The callback stores the code and result map in fields that each test reads.
 */
package ca.ralmerix.attendantbellserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/** The billing service, which the host supplies: it owns one purchase and lists one product. */
	static class Service implements IInAppBillingService
	{
		/**
		 * The sku bundle from the last getSkuDetails call, null until one is made; the details
		 * test reads it to see which product ids were asked for.
		 */
		Bundle asked = null;

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
		{
			asked = skus;
			Bundle reply = new Bundle();
			reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>(Arrays.asList("{\"productId\":\"bellserver_upgrade\",\"price\":\"1\"}")));
			return reply;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
		{
			return null;
		}

		/**
		 * Three parallel lists of one entry each; the query test expects the entries at the same
		 * index to be merged into one purchase JSON.
		 */
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
		{
			Bundle reply = new Bundle();
			reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("bellserver_upgrade")));
			reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList("{\"orderId\":\"7\"}")));
			reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("signed")));
			return reply;
		}

		public int consumePurchase(int apiVersion, String packageName, String token)
		{
			return 0;
		}
	}

	/**
	 * -2 is neither code the task reports (0 or -1), so a test can tell that no callback came.
	 */
	private int code = -2;
	private Map result = null;

	private void run(Map<String, Object> request)
	{
		// AsyncTask work now runs on the calling thread, so execute() finishes its background part
		// before returning.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new IabAsyncTask(new Service(), "ca.ralmerix.attendantbellserver", (code, data) ->
		{
			this.code = code;
			result = (Map) data;
			return false;
		}).execute(request);
		// The result is delivered through the main looper, so code and result are set only after
		// it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void end()
	{
		Bell.end();
	}

	@Test
	public void queryGivesThePurchases() throws Exception
	{
		run(new HashMap<String, Object>(Collections.singletonMap("action", "query")));
		assertEquals(0, code);
		assertEquals("query", result.get("action"));
		// The purchase data's own orderId is kept, and sku and signature are added from the other
		// two lists.
		List<JSONObject> purchases = (List<JSONObject>) result.get("content");
		assertEquals(1, purchases.size());
		assertEquals("7", purchases.get(0).getString("orderId"));
		assertEquals("bellserver_upgrade", purchases.get(0).getString("sku"));
		assertEquals("signed", purchases.get(0).getString("signature"));
	}

	@Test
	public void requestWithoutActionGivesNull()
	{
		run(new HashMap<String, Object>());
		assertEquals(0, code);
		assertNull(result);
	}

	@Test
	public void detailsClickAsksForTheUpgrade()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Service service = new Service();
		// The fake is swapped in after setup, so the click queries it.
		main.mService = service;
		new DetailsQueryClickListener(main).onClick(null, 0);
		assertEquals(Arrays.asList("bellserver_upgrade"), service.asked.getStringArrayList("ITEM_ID_LIST"));
	}
}
