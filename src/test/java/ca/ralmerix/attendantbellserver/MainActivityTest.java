/*
 * Drives MainActivity through Robolectric: its start state, the button that starts and stops
 * ServerService, the port chosen by the alternate setting, the rings dialog with and without the
 * upgrade, and the Chrome OS path. Bell.end() after each test destroys any running service and
 * resets the activity's static singleton, alternate and upgrade fields, so no test leaks state
 * into the next.
 */
package ca.ralmerix.attendantbellserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@After
	public void end()
	{
		Bell.end();
	}

	/**
	 * One entry stamped now, with the raw form body under "body"; the dialog tests expect its msg
	 * value decoded, "hello+there" toasting as "hello there".
	 */
	private static List<LogEntry> rings(String body)
	{
		return new ArrayList<LogEntry>(Collections.singletonList(new LogEntry(new Date(), Collections.singletonMap("body", body))));
	}

	/**
	 * Text and background colour together show whether the server is on; the background must be a
	 * ColorDrawable or the cast fails.
	 */
	private static void assertButton(MainActivity main, int text, int colour)
	{
		Button b = main.findViewById(R.id.thatbutton);
		assertEquals(main.getString(text), b.getText().toString());
		assertEquals(main.getResources().getColor(colour), ((ColorDrawable) b.getBackground()).getColor());
	}

	@Test
	public void startShowsTheBellOffAndChecksBilling()
	{
		// Set to paid before the activity starts, so a false afterwards can only come from the
		// activity's own check.
		Bell.set_upgrade(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertButton(main, R.string.off, R.color.off);
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());
		// the billing check at start finds no purchase
		assertFalse(MainActivity.has_upgrade());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tapsStartAndStopTheServer()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View button = main.findViewById(R.id.thatbutton);
		button.performClick();
		Intent started = Bell.started();
		assertEquals(ServerService.class.getName(), started.getComponent().getClassName());
		// 8080 is used when pref_alternate is unset; the same click with it set asks for 4040
		// below.
		assertEquals(8080, started.getIntExtra("port", 0));
		assertButton(main, R.string.on, R.color.on);
		// While running, the title shows the URL built from this device's first IPv4 address and
		// the port.
		assertEquals("http://" + AppHelper.getIPAddress(true) + ":8080", main.getTitle().toString());

		// Runs the started service so the next click finds it running and stops it.
		Bell.run(started);
		button.performClick();
		assertEquals(8080, shadowOf(main).getNextStoppedService().getIntExtra("port", 0));
		assertButton(main, R.string.off, R.color.off);
		assertEquals(main.getString(R.string.app_name), main.getTitle().toString());

		// Destroys the service and resets the static alternate flag, so the click below starts the
		// server anew under the changed setting.
		Bell.end();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_alternate", true).commit();
		button.performClick();
		assertEquals(4040, Bell.started().getIntExtra("port", 0));
	}

	@Test
	public void changedAlternatePortRestartsTheServerOnResume() throws Exception
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		main.findViewById(R.id.thatbutton).performClick();
		Bell.run(Bell.started());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_alternate", true).commit();
		// Pause and resume is what makes the activity notice the changed setting: it stops the
		// server and starts it again on 4040.
		c.pause().resume();
		assertNotNull(shadowOf(main).getNextStoppedService());
		assertEquals(4040, Bell.started().getIntExtra("port", 0));
		assertEquals("http://" + AppHelper.getIPAddress(true) + ":4040", main.getTitle().toString());

		// a screen made again, as on rotation, leaves the server running
		c.recreate();
		// Stopped services were drained above, so any stop reported here would come from the
		// recreation.
		assertNull(shadowOf(c.get()).getNextStoppedService());
	}

	@Test
	public void ringsDialogWithoutTheUpgrade()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.pop(rings("msg=hello+there"), null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// With a message the dialog can't be cancelled; the test dismisses it through its close
		// button.
		assertFalse(shadowOf(dialog).isCancelable());
		ListView list = dialog.findViewById(R.id.popthis);
		// topthis stays hidden until an entry is tapped; the tap toasts the decoded message and
		// shows it.
		assertEquals(View.GONE, dialog.findViewById(R.id.topthis).getVisibility());
		shadowOf(list).performItemClick(0);
		assertEquals("hello there", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.topthis).getVisibility());
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());

		// a ring without a message leaves the dialog cancelable
		main.pop(rings("msg="), null);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		// Without the upgrade the dialog offers a purchase; here the buy fails, the dialog closes,
		// and the toast holds "IAB buy" and iab_response entry 1, leaving the upgrade unpaid.
		dialog.findViewById(R.id.purchase_upgrade).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("IAB buy\n" + main.getResources().getStringArray(R.array.iab_response)[1], ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.has_upgrade());
	}

	@Test
	public void ringsDialogWithTheUpgradeIsAPlainList()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Set after creation, so the start-up billing check that clears it has already run.
		Bell.set_upgrade(true);
		main.pop(rings("msg=hello+there"), main.getString(R.string.you_missed_dotdotdot));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// With the upgrade there is no popthis list: the dialog is a plain item list titled with
		// the text given to pop.
		assertNull(dialog.findViewById(R.id.popthis));
		assertEquals(main.getString(R.string.you_missed_dotdotdot), shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals("hello there", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chromeOsShowsTheSplashAndLeavesTheTitle()
	{
		// is_chrome() looks for chromium in brand or manufacturer, so the brand alone is enough.
		ShadowBuild.setBrand("chromium");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog splash = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.chrome_os_splash), shadowOf(splash).getMessage().toString());
		// Idling runs whatever the click posted to the main looper before the started activity is
		// read.
		splash.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent manual = shadowOf(main).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
		assertTrue(manual.getData().toString().contains("chrome"));

		CharSequence title = main.getTitle();
		main.findViewById(R.id.thatbutton).performClick();
		assertNotNull(Bell.started());
		// On Chrome OS starting the server leaves the title unchanged instead of showing the URL.
		assertEquals(title, main.getTitle());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(((SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("chromefaq"));
	}
}
