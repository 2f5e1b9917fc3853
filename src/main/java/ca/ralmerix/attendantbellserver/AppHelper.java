package ca.ralmerix.attendantbellserver;

import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared across the app: the debug text, this device's network address and form
 * bodies.
 */
public class AppHelper
{
	private static final String TAG = "AttendantBell";

	// The app's debug text, one entry a call
	static final List<String> debug_txt = Collections.synchronizedList(new ArrayList<String>());

	public static void add_debug_txt(String txt)
	{
		debug_txt.add(txt);
		Log.d(TAG, "" + txt);
	}

	public static void add_debug_txt(Exception ex)
	{
		add_debug_txt(Log.getStackTraceString(ex));
	}

	public static void clear_debug_txt()
	{
		debug_txt.clear();
	}

	/**
	 * The first non-loopback address of this device's network interfaces, of the family asked
	 * for; null when it has none.
	 */
	private static InterfaceAddress first_address(boolean useIPv4)
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InterfaceAddress ia : ni.getInterfaceAddresses())
				{
					if (!ia.getAddress().isLoopbackAddress() && (ia.getAddress() instanceof Inet4Address) == useIPv4)
						return ia;
				}
			}
		}
		catch (Exception ex)
		{
			add_debug_txt(ex);
		}
		return null;
	}

	/**
	 * This device's address as text; an empty string when it has none.
	 */
	public static String getIPAddress(boolean useIPv4)
	{
		InterfaceAddress ia = first_address(useIPv4);
		return ia == null ? "" : ia.getAddress().getHostAddress();
	}

	public static String getIPAddress()
	{
		return getIPAddress(true);
	}

	/**
	 * The network prefix length of the IPv4 address, 0 when there is none.
	 */
	public static int get_subnetbits()
	{
		InterfaceAddress ia = first_address(true);
		return ia == null ? 0 : ia.getNetworkPrefixLength();
	}

	/**
	 * The IPv4 address as an unsigned 32-bit value, 0 when there is none.
	 */
	public static long get_ip_32()
	{
		InterfaceAddress ia = first_address(true);
		long ip = 0;
		if (ia != null)
		{
			for (byte b : ia.getAddress().getAddress())
				ip = (ip << 8) | (b & 0xff);
		}
		return ip;
	}

	/**
	 * Splits a form body such as "a=1&msg=hi+there" into its keys and raw, still URL-encoded,
	 * values. A key without '=' gets an empty value.
	 */
	public static Map<String, String> map_inflate(String body)
	{
		if (body == null)
			return null;
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int idx = pair.indexOf('=');
			if (idx == -1)
				map.put(pair, "");
			else
				map.put(pair.substring(0, idx), pair.substring(idx + 1));
		}
		return map;
	}

	public static boolean contains(String[] list, String item)
	{
		return Arrays.asList(list).contains(item);
	}

	/**
	 * Android on Chrome OS reports chromium as its brand or manufacturer.
	 */
	public static boolean is_chrome()
	{
		return (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT).contains("chromium");
	}

	/**
	 * The billing licence key. None is shipped: the placeholder stays empty.
	 */
	public static String get_key()
	{
		return "";
	}
}
