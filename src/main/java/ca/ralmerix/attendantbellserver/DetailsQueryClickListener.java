package ca.ralmerix.attendantbellserver;

import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static ca.ralmerix.attendantbellserver.AppHelper.add_debug_txt;

/**
 * Runs a details request for the SKU "bellserver_upgrade" under the ITEM_ID_LIST bundle key. The
 * task takes the activity's billing service, which is null until the service connects. Exceptions
 * are only logged.
 */
class DetailsQueryClickListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	
	DetailsQueryClickListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
       ArrayList<String> skuList = new ArrayList<String> ();
       skuList.add("bellserver_upgrade");
       Bundle querySkus = new Bundle();
       querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

       try
       {
			Map<String, Object> pars = new HashMap<String, Object> ();
			pars.put("action", "details");
			pars.put("param", querySkus);
			IabAsyncTask iabat = new IabAsyncTask(activity.mService, activity.getPackageName(), activity);
			iabat.execute(pars);
       }
       catch(Exception eef)
       {
           add_debug_txt(eef);
       }
   }
}
