/*
 * Tests ManualActivity's loading of the Chrome FAQ and its JavaScript hooks, its two stream
 * helpers, LogEntry's time text and the two listeners that clear the debug text.
 */
package ca.ralmerix.attendantbellserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest
{
	@Test
	public void showsTheChromeFaqAndRunsItsActions()
	{
		// A file URI whose path is chrome makes the activity load faq.html from its files
		// directory under the chrome_os_daq title.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualActivity.class)
			.setData(new Uri.Builder().scheme("file").path("chrome").build());
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		WebView view = manual.findViewById(R.id.manualblah);
		assertEquals(manual.getString(R.string.chrome_os_daq), manual.getTitle().toString());
		assertEquals("file:" + new File(manual.getFilesDir(), "faq.html"), shadowOf(view).getLastLoadedUrl());

		boolean[] confirmed = { false };
		// An alert of the form "action:run <page>" is handled as a command: the activity confirms
		// it, returns true and loads that page from its files directory.
		assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "", "action:run manual.html", new JsResult(r -> confirmed[0] = true)));
		assertTrue(confirmed[0]);
		assertEquals("file:" + new File(manual.getFilesDir(), "manual.html"), shadowOf(view).getLastLoadedUrl());

		((ManualActivity) shadowOf(view).getJavascriptInterface("sys")).run("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void streamHelpers() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// unpack copies the whole stream and returns true; a null source gives false.
		assertTrue(ManualActivity.unpack(new ByteArrayInputStream(new byte[3000]), out));
		assertEquals(3000, out.size());
		assertFalse(ManualActivity.unpack(null, out));
		// Decodes as UTF-8, so é survives; null gives an empty string.
		assertEquals("héllo", ManualActivity.StreamToString(new ByteArrayInputStream("héllo".getBytes(StandardCharsets.UTF_8))));
		assertEquals("", ManualActivity.StreamToString(null));
	}

	@Test
	public void logEntryTimeText()
	{
		// 12-hour time with an unpadded hour, padded minutes and seconds, lower-case am or pm and
		// a trailing space: 15:17:42 gives "3:17 42s pm ".
		assertEquals("9:05 07s am ", new LogEntry(new GregorianCalendar(2026, Calendar.MAY, 1, 9, 5, 7).getTime(), Collections.<String, String>emptyMap()).form());
		assertEquals("3:17 42s pm ", new LogEntry(new GregorianCalendar(2026, Calendar.MAY, 1, 15, 17, 42).getTime(), Collections.<String, String>emptyMap()).form());
	}

	@Test
	public void clearDebugListenersEmptyTheDebugText()
	{
		AppHelper.add_debug_txt("one");
		new ClearDebugListener(null).onClick(null, 0);
		assertTrue(AppHelper.debug_txt.isEmpty());
		AppHelper.add_debug_txt(new Exception("two"));
		// An exception is stored as its stack trace text, which includes the message.
		assertTrue(AppHelper.debug_txt.get(0).contains("two"));
		new ClearDebugConfirmListener(null).onClick(null, 0);
		assertTrue(AppHelper.debug_txt.isEmpty());
	}
}
