/*
 * Serves one HTTP request on an accepted socket, answering with files from the app's bundled
 * assets. run hands the socket to handle, which reads the request line and picks an asset path.
 * For GET the path comes from the URL, for POST the headers and body are gathered by read_all and
 * posted to the service's handler as message 3 before green.html is returned, and any other method
 * gets index.html. loadContent reads the chosen asset, detectMimeType sets the content type and
 * caching, and an unreadable request or asset gets a 500 status line.
 */
package ca.ralmerix.attendantbellserver;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class HandleRunnable implements Runnable
{

	private Socket sock = null;
	private final AssetManager assets;
	private final ServerService service;
	private static final String DEF_NAME = "index.html";
	private static final String SIGNAL_NAME = "green.html";
	
	public HandleRunnable(Socket sock, AssetManager assets, ServerService service)
	{
		AppHelper.add_debug_txt("HandleRunnable() "+sock);
		
		this.sock = sock;
		this.assets = assets;
		this.service = service;
	}
	
	/**
	 * Returns the whole asset as bytes, or null if both the requested asset and the index.html
	 * fallback fail to open or read, because the outer catch swallows the error.
	 */
	private byte[] loadContent(String path)
		throws IOException
	{
		InputStream content = null;
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try
			{
				// If the asset is missing or cannot be opened, index.html is served instead of an
				// error.
				content = assets.open(path);
			}
			catch (Exception ex)
			{
				AppHelper.add_debug_txt(ex);
				content = assets.open(DEF_NAME);
			}
			byte[]buffer = new byte[1024];
			int r = 0;
			while (-1!=(r=content.read(buffer)))
			{
				buf.write(buffer, 0, r);
			}
			buf.flush();
			buffer = buf.toByteArray();
			return buffer;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			// The stream is closed here on both the success and the null return paths.
			if (content!=null)
				content.close();
		}
		return null;
	}
	
	/**
	 * A null, empty or unknown extension maps to UTF-8 HTML, so unknown files are served as pages.
	 */
	private String detectMimeType(String path)
	{
		AppHelper.add_debug_txt("HR.detectMimeType() "+path);
		if (TextUtils.isEmpty(path))
		{
			return "text/html; charset=utf-8";	
		}
		if (path.endsWith(".html"))
			return "text/html; charset=utf-8";
		if (path.endsWith(".js"))
			return "application/javascript";
		if (path.endsWith(".css"))
			return "text/css";
		if (path.endsWith(".mp3"))
			return "audio/mpeg";
		if (path.endsWith(".png"))
			return "image/png";
		if (path.endsWith(".jpg"))
			return "image/jpeg";
		if (path.endsWith(".svg"))
			return "image/svg+xml";
		return "text/html; charset=utf-8";	
		
	}
	
	private void write_500(PrintStream ps)
	{
		AppHelper.add_debug_txt("HandleRunnable.write_500()");
		ps.println("HTTP/1.0 500 Internal Server Error");
		ps.flush();
	}
	
	/**
	 * Streams are closed in finally, so the socket is left for run to close after this returns or
	 * throws.
	 */
	private void handle(Socket sock)
		throws IOException
	{
		PrintStream pstream = null;
		BufferedReader read_stream = null;
		try
		{
			read_stream = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			String path = null;
			
			String inline = read_stream.readLine();
			// An empty or null first line leaves path null, which produces the 500 below.
			if (!TextUtils.isEmpty(inline))
			{
				if (inline.startsWith("GET /"))
				{
					// For "GET /style.css HTTP/1.1", pstart is 5 and the next space is at 14,
					// giving "style.css"; "GET / HTTP/1.1" yields an empty path, which becomes
					// index.html.
					int pstart = inline.indexOf('/')+1;
					int plen = inline.indexOf(' ', pstart);
					path = inline.substring(pstart, plen);
					if (path.trim().length()==0)
					{
						path = DEF_NAME;
					}
					else if (path.contains("favicon"))
					{
						path = "bell.png";
					}
				}
				else if (inline.startsWith("POST "))
				{
					path = SIGNAL_NAME;
					Map<String, String>headers=read_all(read_stream);
					service.tunnel.obtainMessage(3, headers).sendToTarget();
				}
				else
				{
					path = DEF_NAME;
				}
			}

			pstream = new PrintStream(sock.getOutputStream());

			// generate error
			if (path==null)
			{
				write_500(pstream);
				return;
			}
			
			byte[]buffer = loadContent(path);
			
			// asset could not be read
			if (null==buffer)
			{
				write_500(pstream);
				return;
			}
			
			pstream.println("HTTP/1.1 200 OK");
			String host = AppHelper.getIPAddress(true)+":8080";
			pstream.println("Host: "+host);
	
			String mime = detectMimeType(path);
			// Text types are never cached, while other types may be cached for 31536000 seconds,
			// which is 365 days of 86400 seconds.
			if (mime.startsWith("text/"))
			{
				pstream.println("Cache-Control: no-store");
			}
			else
			{
				pstream.println("Cache-Control: max-age=31536000");
			}
			pstream.println("Content-Type: "+mime);
			pstream.println("Content-Language: utf-8");
			// The length is in bytes of the loaded asset, matching what write sends after the
			// blank line.
			pstream.println("Content-Length: "+buffer.length);
			pstream.println();
			pstream.write(buffer);
			pstream.flush();
		}
		finally
		{
			if (pstream!=null)
				pstream.close();
			if (read_stream!=null)
				read_stream.close();
		}
	}

	private Map<String, String> read_all(BufferedReader read_stream)
		throws IOException
	{
		Map<String, String> headers = new HashMap<String, String>();
		// The non-empty seed makes the loop test pass on the first pass, before any line has been
		// read.
		String inline = "blah";
		
		while (inline.trim().length()>0)
		{
			// Reading stops as soon as no more input is buffered, so a request still arriving may
			// be cut short.
			if (!read_stream.ready())
				break;
			inline = read_stream.readLine();
			// A line such as "Content-Type: text/plain" splits at its first colon into trimmed key
			// and value; a line without a colon, such as the blank line before the body, triggers
			// reading the rest as "body".
			int idx = inline.indexOf(":");
			if (idx!=-1)
			{
				String key = inline.substring(0, idx).trim();
				String val = inline.substring(idx+1).trim();
				headers.put(key, val);
			}
			else
			{
				headers.put("body", read_body(read_stream));
			}
		}		
		
		return headers;
		
	}

	/**
	 * Gathers whatever characters are ready, up to 511 per read, and stops at end of stream or
	 * when nothing more is buffered.
	 */
	private String read_body(BufferedReader read_stream) throws IOException
	{
		StringBuffer body = new StringBuffer();
		
		char[]cbuf = new char[512];
		int i=0;

		while(i!=-1 && read_stream.ready())
		{
			i=read_stream.read(cbuf, 0, 511);
			if (i<512 && i>0)
			{
				body.append(cbuf, 0, i);
			}
		}
		return body.toString();
	}

	@Override
	public void run()
	{
		try
		{
			// Any exception from handling or closing is only logged; no response is sent for it.
			AppHelper.add_debug_txt("HR.run() "+this.sock.getRemoteSocketAddress().toString());
			handle(sock);
			sock.close();
		}
		catch (Exception ex)
		{
			AppHelper.add_debug_txt(ex);
		}
	}

}
