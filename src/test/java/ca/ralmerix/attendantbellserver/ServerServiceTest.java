/*
 * Runs ServerService on a free local port through Bell and checks it over real sockets: the page
 * and assets it serves, where rings go (the dialog, toasts or the notification), the wake lock
 * each setting takes, and starts from boot or a restart. Bell.end() after each test destroys the
 * service, which is also what releases its wake lock.
 */
package ca.ralmerix.attendantbellserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest
{
	@After
	public void end()
	{
		Bell.end();
	}

	/**
	 * Prefixing "" turns a missing text into "null" rather than throwing.
	 */
	private static String text(Notification note)
	{
		return "" + note.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void servesThePageItsAssetsAndErrors() throws Exception
	{
		int port = Bell.run();
		// The root serves the form page as UTF-8 HTML and marks it no-store.
		String index = Bell.http(port, "GET / HTTP/1.1\r\n\r\n");
		assertTrue(index.startsWith("HTTP/1.1 200 OK"));
		assertTrue(index.contains("Content-Type: text/html; charset=utf-8"));
		assertTrue(index.contains("Cache-Control: no-store"));
		assertTrue(index.contains("<form method=\"post\""));

		String green = Bell.http(port, "GET /green.html HTTP/1.1\r\n\r\n");
		assertTrue(green.contains("The bell rang"));

		String icon = Bell.http(port, "GET /favicon.ico HTTP/1.1\r\n\r\n");
		assertTrue(icon.contains("Content-Type: image/png"));
		assertTrue(icon.contains("Cache-Control: max-age=31536000"));
		// The icon is the bell.png asset, cacheable for 31536000 seconds (365 days), with its full
		// byte length as Content-Length.
		assertTrue(icon.contains("Content-Length: " + RuntimeEnvironment.getApplication().getAssets().open("bell.png").available()));

		// an unknown asset falls back to the page
		assertTrue(Bell.http(port, "GET /nothing HTTP/1.1\r\n\r\n").contains("<form method=\"post\""));
		// A request with no request line gets an HTTP/1.0 500 reply.
		assertTrue(Bell.http(port, "\r\n").startsWith("HTTP/1.0 500"));
	}

	@Test
	public void ringShowsInTheDialogOrAsMissed() throws Exception
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		int port = Bell.run();
		// A posted ring is answered with the green page; with the activity in front it lands in
		// the dialog list and in the backlog.
		assertTrue(Bell.ring(port, "msg=hello+there").contains("The bell rang"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, ((ListView) dialog.findViewById(R.id.popthis)).getAdapter().getCount());
		assertEquals(1, ServerService.get_backlog().size());

		// Paused, the activity shows no dialog: each ring toasts and counts as missed. The first
		// ring toasted nothing, so all three toasts come from these.
		c.pause();
		Bell.ring(port, "msg=hello+there");
		// a stray percent sign that does not decode still makes a toast
		Bell.ring(port, "msg=50%");
		Bell.ring(port, "msg=");
		Notification note = shadowOf(ServerService.get_singleton()).getLastForegroundNotification();
		// The count, 3 here, sits between you_missed and counter_text, and the small icon turns
		// bell_red.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_missed) + " 3 "
			+ RuntimeEnvironment.getApplication().getString(R.string.counter_text), text(note));
		assertEquals(R.drawable.bell_red, note.getSmallIcon().getResId());
		// the toast of a ring without a message has no message line
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast.startsWith(RuntimeEnvironment.getApplication().getString(R.string.incoming_ring)));
		assertEquals(2, toast.split("\n").length);
		assertEquals(3, ShadowToast.shownToastCount());
		// The backlog keeps every ring, the dialog's one and the three missed.
		assertEquals(4, ServerService.get_backlog().size());
	}

	@Test
	public void ringsMissedWhileAwayShowOnReturn() throws Exception
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().pause();
		int port = Bell.run();
		Bell.ring(port, "msg=hello+there");
		assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("\nhello there"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// On resume the missed rings come up in a you_missed_dotdotdot dialog, and the
		// notification resets to no_ring, bell_white and number 0.
		c.resume();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.get().getString(R.string.you_missed_dotdotdot), shadowOf(dialog).getTitle().toString());
		assertEquals(1, ((ListView) dialog.findViewById(R.id.popthis)).getAdapter().getCount());
		Notification note = shadowOf(ServerService.get_singleton()).getLastForegroundNotification();
		assertEquals(c.get().getString(R.string.no_ring), text(note));
		assertEquals(R.drawable.bell_white, note.getSmallIcon().getResId());
		assertEquals(0, note.number);
	}

	@Test
	public void wakelockFollowsTheSetting() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_wakelock", "1").commit();
		Bell.run();
		assertNull(ShadowPowerManager.getLatestWakeLock());
		Bell.end();

		// Indexed by setting: "0" partial, "2" screen dim; index 1 is never read, since "1" takes
		// no lock, as checked above.
		int[] levels = { PowerManager.PARTIAL_WAKE_LOCK, -1, PowerManager.SCREEN_DIM_WAKE_LOCK };
		for (String pref : new String[] { "0", "2" })
		{
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_wakelock", pref).commit();
			Bell.run();
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			assertTrue(lock.isHeld());
			assertEquals(levels[Integer.parseInt(pref)], (int) ReflectionHelpers.getField(lock, "mFlags"));
			Bell.end();
			// Destroying the service must release the lock.
			assertFalse(lock.isHeld());
		}
	}

	@Test
	public void bootAndRestartStartTheServerOnTheDefaultPort()
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = Bell.started();
		assertEquals(ServerService.class.getName(), started.getComponent().getClassName());
		// The boot start carries no port extra, so the service falls back to 8080.
		assertFalse(started.hasExtra("port"));
		assertEquals(8080, Bell.run(started).get().get_port());
		Bell.end();

		// the system restarts a killed sticky service with no intent
		ServerService restarted = Robolectric.buildService(ServerService.class).create().get();
		// A null intent must not fail: the port falls back to 8080 and the service reports
		// running.
		restarted.onStartCommand(null, 0, 1);
		assertEquals(8080, restarted.get_port());
		assertTrue(ServerService.is_running());
	}
}
