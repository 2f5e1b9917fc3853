package ca.ralmerix.attendantbellserver;

import android.content.res.AssetManager;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The bell's web server. start() opens the port on all interfaces and accepts on a thread of its
 * own, handing each connection to a HandleRunnable on its own thread; stop() closes the port, which
 * ends that loop.
 */
public class Backend implements Runnable
{
	private final int port;
	private final AssetManager assets;
	private final ServerService service;
	private ServerSocket server = null;

	public Backend(int port, AssetManager assets, ServerService service)
	{
		this.port = port;
		this.assets = assets;
		this.service = service;
	}

	public void start()
	{
		try
		{
			server = new ServerSocket(port);
			new Thread(this, "Backend:" + port).start();
		}
		catch (IOException ex)
		{
			AppHelper.add_debug_txt(ex);
		}
	}

	public void stop()
	{
		try
		{
			server.close();
		}
		catch (Exception ex)
		{
			AppHelper.add_debug_txt(ex);
		}
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				new Thread(new HandleRunnable(server.accept(), assets, service)).start();
			}
		}
		catch (IOException ex)
		{
			AppHelper.add_debug_txt("Backend.run() ended: " + ex);
		}
	}
}
