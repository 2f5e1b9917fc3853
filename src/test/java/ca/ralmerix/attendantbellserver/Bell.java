package ca.ralmerix.attendantbellserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the tests: runs ServerService as Android would, talks to it over a socket on
 * this machine, and ends what a test left behind in the app's static state.
 */
final class Bell
{
	static ServiceController<ServerService> run(Intent intent)
	{
		return Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1);
	}

	/** The next service started, past MainActivity's bind to the billing service, which has none. */
	static Intent started()
	{
		Intent intent;
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (intent != null && intent.getComponent() == null);
		return intent;
	}

	/** Runs the service on a free port of this machine and gives that port. */
	static int run() throws IOException
	{
		int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		run(new Intent(RuntimeEnvironment.getApplication(), ServerService.class).putExtra("port", port));
		return port;
	}

	/** Sends the request, reads the whole reply, then lets the main looper handle what it posted. */
	static String http(int port, String request) throws IOException
	{
		try (Socket sock = new Socket("127.0.0.1", port))
		{
			sock.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			String reply = new String(sock.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			shadowOf(Looper.getMainLooper()).idle();
			return reply;
		}
	}

	static String ring(int port, String body) throws IOException
	{
		return http(port, "POST / HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
			+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
	}

	static void set_upgrade(boolean paid)
	{
		ReflectionHelpers.setStaticField(MainActivity.class, "upgrade", paid);
	}

	static void end()
	{
		if (ServerService.is_running())
			ServerService.get_singleton().onDestroy();
		ReflectionHelpers.setStaticField(MainActivity.class, "singleton", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "alternate", false);
		set_upgrade(false);
	}
}
