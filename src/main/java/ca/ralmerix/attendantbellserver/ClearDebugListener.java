/*
 * Dialog click handler that calls AppHelper.clear_debug_txt on every press, whichever button or
 * item was chosen.
 */
package ca.ralmerix.attendantbellserver;

import android.content.DialogInterface;

class ClearDebugListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	ClearDebugListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
       AppHelper.clear_debug_txt();
   }
}
