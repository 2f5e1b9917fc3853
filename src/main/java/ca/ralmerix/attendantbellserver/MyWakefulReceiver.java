/*
 * Starts ServerService through startWakefulService for every broadcast received, keeping the
 * device awake while the service starts; no port extra is passed.
 */
package ca.ralmerix.attendantbellserver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MyWakefulReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(context, ServerService.class);
		
		startWakefulService(context, service);
	}
}
