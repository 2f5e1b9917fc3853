/*
 * Clears the debug text held by AppHelper whenever any button of the dialog it is attached to is
 * pressed.
 */
package ca.ralmerix.attendantbellserver;

import android.content.DialogInterface;

class ClearDebugConfirmListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	
	ClearDebugConfirmListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
	   AppHelper.clear_debug_txt();
   }
}
