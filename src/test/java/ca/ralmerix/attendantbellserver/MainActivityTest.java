package ca.ralmerix.attendantbellserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsTheBellOffAndNotUpgraded()
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		Button b = main.findViewById(R.id.thatbutton);
		assertEquals(main.getString(R.string.off), b.getText().toString());
		assertSame(main.findViewById(R.id.toolbar), main.getSupportActionBar() == null ? null : main.findViewById(R.id.toolbar));
		assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
		assertFalse(MainActivity.has_upgrade());
		c.pause().stop().destroy();
	}
}
