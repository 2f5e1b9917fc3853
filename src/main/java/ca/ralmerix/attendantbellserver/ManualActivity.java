/*
 * Shows bundled HTML help pages in a WebView. work copies the assets of the "manual" folder, or
 * the "chrome" folder when the URL contains "chrome", into the app's private files directory. It
 * then loads the page named in the URL from there, or else the last HTML asset listed. Page
 * scripts can toast text through the "sys" interface, and an alert of the form "action:run
 * <target>" makes work load another page. unpack and StreamToString are static stream helpers.
 */
package ca.ralmerix.attendantbellserver;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.StringTokenizer;

import static ca.ralmerix.attendantbellserver.AppHelper.add_debug_txt;

public class ManualActivity extends Activity
{
    private Handler handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        WebView manual = (WebView) findViewById(R.id.manualblah);
        WebSettings set = manual.getSettings();
        set.setJavaScriptEnabled(true);
        // Exposes this activity to page scripts as the "sys" object; on API 17 and later, only
        // methods marked @JavascriptInterface, such as run, are reachable.
        manual.addJavascriptInterface(this, "sys");
        set.setDisplayZoomControls(true);
        manual.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                add_debug_txt("Manual.onCreate().onJsAlert() " + message);
                // alerts of the form "action:run <target>" load <target> into the manual
                if (message.startsWith("action:"))
                {
                    // The target is everything after the first space, e.g. "action:run a.html"
                    // gives "a.html". Only ":run " acts; other action: alerts are still reported
                    // as handled and confirmed, so the page script goes on.
                    String target = message.substring(message.indexOf(" ") + 1);
                    if(message.contains(":run "))
                    {
                    	try
                    	{
                        	work(target);
                    	}
                    	catch(Exception eef)
                    	{
                        	add_debug_txt(eef);
                    	}
                    }
                    result.confirm();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }
        });

        handler = new Handler(Looper.getMainLooper())
        {
        };

        // The intent must carry a data URI; MainActivity sends one whose string contains "chrome".
        work(getIntent().getData().toString());
    }

    @JavascriptInterface
    public void run(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void work(String url)
    {
        add_debug_txt("Manual.work() " + url);
        AssetManager am = this.getBaseContext().getAssets();
        String folder = "manual";
        if (url.contains("chrome"))
        {
            folder = "chrome";
            setTitle(getString(R.string.chrome_os_daq));
        }
        StringTokenizer st = new StringTokenizer(url, "/");
        String htmlpage = null;
        if (url.contains(".html"))
        {
            for (int a = 0, b = st.countTokens(); a < b; a++)
            {
                String c = st.nextToken();
                if (c.contains(".html")) htmlpage = c;
            }
        }
        try
        {
            String[] assets = am.list(folder);
            File d2 = getFilesDir();
            String[] files = d2.list();
            String last_html = "";
            // copy assets that are not yet in the files dir
            for (int a = 0; a < assets.length; a++)
            {
                // Assets whose names already exist in the files directory are not copied again, so
                // existing copies are kept as they are.
                boolean contains = AppHelper.contains(files, assets[a]);
                if(assets[a].endsWith(".html")) last_html = assets[a];
                if (!contains)
                {
                    InputStream ins = am.open(folder + "/" + assets[a], AssetManager.ACCESS_BUFFER);
                    // unpack closes the file output itself; the asset stream is closed on the next
                    // line.
                    unpack(ins, openFileOutput(assets[a], Context.MODE_PRIVATE));
                    ins.close();
                }
            }
            // With no page named in the URL, the last .html in the asset listing order is shown.
            if (htmlpage == null) htmlpage = last_html;
            File g = new File(d2, htmlpage);
            WebView manual = (WebView) findViewById(R.id.manualblah);
            manual.loadUrl(g.toURL().toString());
        } catch (Exception eef)
        {
            add_debug_txt(eef);
        }
    }
    
    /**
     * Copies in 1 KB chunks until the end of input. It flushes and closes the destination even if
     * reading fails, but leaves the source open. A null source returns false without touching the
     * destination.
     */
    public static boolean unpack(InputStream srcStream, OutputStream dstStream) throws IOException
    {
        if (srcStream == null) return false;
        byte[] buffer = new byte[1024];
        int bytesRead;
        try
        {
            while ( (bytesRead = srcStream.read(buffer)) != -1 )
                dstStream.write(buffer, 0, bytesRead);
        }
        finally
        {
            dstStream.flush();
            dstStream.close();
        }
        return true;
    }
    
    /**
     * Decodes the whole stream as UTF-8 in 1 KB chunks and returns "" for a null stream. Neither
     * the reader nor the stream is closed.
     */
    public static String StreamToString(InputStream in) throws IOException
    {
        if (in == null) return "";
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader
                (new InputStreamReader(in, "UTF-8"));
        int n;
        while ( (n = reader.read(buffer)) != -1 )
            writer.write(buffer, 0, n);
        return writer.toString();
    }
}
