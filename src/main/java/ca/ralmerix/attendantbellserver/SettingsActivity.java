/*
 * Puts SettingsFragment into the screen's content area when the activity is first created.
 */
package ca.ralmerix.attendantbellserver;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows SettingsFragment.
 */
public class SettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On recreation the framework restores the fragment itself.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
		}
	}
}
