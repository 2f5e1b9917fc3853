/*
 * Tests SettingsFragment inside SettingsActivity: the wake-lock summary, the network summaries
 * worked out from this machine's first IPv4 interface, the server-set list read from shared
 * preferences, the entries absent off Chrome OS, and the upgrade entry that buys or shows the
 * backlog. settings() builds a fresh activity each call, so a fragment made after a preference or
 * flag change reads the new state.
 */
package ca.ralmerix.attendantbellserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@After
	public void end()
	{
		Bell.end();
	}

	private static SettingsFragment settings()
	{
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String summary(SettingsFragment settings, String key)
	{
		// Prefixing "" turns a null summary into "null" text rather than an exception.
		return "" + settings.findPreference(key).getSummary();
	}

	/**
	 * Splits the low 32 bits into dotted form, top byte first: 0xFFFFFF00 gives 255.255.255.0.
	 */
	private static String dotted(long ip)
	{
		return (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
	}

	private static long value(byte[] ip)
	{
		// Packs four bytes big-endian; the first is widened with 0xffL so a high byte such as 192
		// can't make the value negative.
		return (ip[0] & 0xffL) << 24 | (ip[1] & 0xff) << 16 | (ip[2] & 0xff) << 8 | (ip[3] & 0xff);
	}

	@Test
	public void menuOpensSettings() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Toolbar) main.findViewById(R.id.toolbar)).showOverflowMenu();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void showsWakelockNetworkAndServerSets() throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("pref_wakelock", "2").commit();
		SettingsFragment settings = settings();
		String[] degrees = settings.getResources().getStringArray(R.array.lock_degree);
		assertEquals(degrees[2], summary(settings, "pref_wakelock"));
		Preference wakelock = settings.findPreference("pref_wakelock");
		// Calling the change listener directly updates the summary, "1" giving lock_degree entry
		// 1.
		wakelock.getOnPreferenceChangeListener().onPreferenceChange(wakelock, "1");
		assertEquals(degrees[1], summary(settings, "pref_wakelock"));

		// the mask, subnet and broadcast address of this machine's interface, as Java reports them
		String ip = "", mask = "0.0.0.0", subnet = "0.0.0.0", broadcast = "255.255.255.255";
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InterfaceAddress ia : ni.getInterfaceAddresses())
				if (ip.isEmpty() && ia.getAddress() instanceof Inet4Address && !ia.getAddress().isLoopbackAddress())
				{
					// A /24 gives 0xffffffff shifted left 8; dotted() keeps only the low 32 bits,
					// so it shows 255.255.255.0.
					long bits = 0xffffffffL << (32 - ia.getNetworkPrefixLength());
					ip = ia.getAddress().getHostAddress();
					mask = dotted(bits);
					subnet = dotted(value(ia.getAddress().getAddress()) & bits);
					broadcast = ia.getBroadcast().getHostAddress();
				}
		assertEquals(ip, summary(settings, "ipv4_addr"));
		assertEquals(mask, summary(settings, "subnet_mask"));
		assertEquals(subnet, summary(settings, "subnet"));
		assertEquals(broadcast, summary(settings, "broadcast_addr"));

		prefs.edit().putStringSet("all", new HashSet<String>(Arrays.asList("home"))).commit();
		prefs.edit().putString("active", "home").commit();
		// The choices come from the string set "all" and the selection from "active".
		ListPreference sets = (ListPreference) settings.findPreference("pref_serverset");
		assertArrayEquals(new CharSequence[] { "home" }, sets.getEntryValues());
		assertEquals("home", sets.getValue());
		assertEquals("home", "" + sets.getSummary());

		// On this non-Chrome OS device neither entry exists.
		assertNull(settings.findPreference("debug"));
		assertNull(settings.findPreference("chromefaq"));
	}

	@Test
	public void upgradeEntryPurchasesOrShowsTheBacklog()
	{
		SettingsFragment settings = settings();
		Preference upgrade = settings.findPreference("upgrade");
		// Without the upgrade a click starts a purchase, which in this setup ends in the
		// purchase_cancelled toast.
		upgrade.getOnPreferenceClickListener().onPreferenceClick(upgrade);
		assertEquals(settings.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());

		Bell.set_upgrade(true);
		settings = settings();
		upgrade = settings.findPreference("upgrade");
		assertEquals(settings.getString(R.string.view_backlog), upgrade.getTitle().toString());
		ServerService.get_backlog().clear();
		upgrade.getOnPreferenceClickListener().onPreferenceClick(upgrade);
		// An empty backlog shows the no_ring message; one entry gives a one-row list.
		assertEquals(settings.getString(R.string.no_ring), shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ServerService.get_backlog().add(new LogEntry(new Date(), Collections.singletonMap("body", "msg=hi")));
		upgrade.getOnPreferenceClickListener().onPreferenceClick(upgrade);
		assertEquals(1, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCount());
		ServerService.get_backlog().clear();

		// the check asks billing again, which answers unpaid, and reports it to its caller
		Robolectric.buildActivity(MainActivity.class).setup();
		// Set again because the activity just set up ran its start-up check, which clears the
		// flag.
		Bell.set_upgrade(true);
		// The fragment is the callback; on the unpaid answer it sets the entry's title back to
		// purchase_upgrade.
		MainActivity.check_upgrade(settings);
		assertEquals(settings.getString(R.string.purchase_upgrade), upgrade.getTitle().toString());
	}
}
