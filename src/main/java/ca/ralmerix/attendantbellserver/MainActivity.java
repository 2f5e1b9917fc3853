/*
 * Main screen that switches the HTTP server service on and off, shows log entries gathered while
 * it was away, and tracks whether the upgrade item has been bought. A tap on the server button
 * starts or stops ServerService on a port chosen by the "pref_alternate" preference, then updates
 * the button and the title to the server address. Later, onResume restarts the server if that
 * preference changed while it ran. The instance publishes itself as a static singleton from
 * onResume until onDestroy, and static fields keep the upgrade flag and a pending callback across
 * instances. Billing runs through IabHelper: setup is followed by an inventory query, and the
 * result sets the upgrade flag and fires the one-shot callback.
 */
package ca.ralmerix.attendantbellserver;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import ca.ralmerix.attendantbellserver.util.IabHelper;
import ca.ralmerix.attendantbellserver.util.IabResult;
import ca.ralmerix.attendantbellserver.util.Inventory;
import ca.ralmerix.attendantbellserver.util.Purchase;

import com.android.vending.billing.IInAppBillingService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static ca.ralmerix.attendantbellserver.AppHelper.add_debug_txt;
import static ca.ralmerix.attendantbellserver.AppHelper.get_key;
import static ca.ralmerix.attendantbellserver.AppHelper.is_chrome;

public class MainActivity extends AppCompatActivity
        implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener,
		CallbackInterface,
		IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener
{

    private boolean query_onresume = false;
    /**
     * True between onResume and onPause, so is_running reports whether the screen is in the
     * foreground, not just whether it exists.
     */
    private boolean foreground_bit = false;
    // Static, so a recreated activity knows the port the running server was started with.
    private static boolean alternate = false;
    /**
     * Set in onResume and cleared in onDestroy, so it is null before the first resume and after
     * the last instance is destroyed.
     */
    private static MainActivity singleton = null;
	/**
	 * One-shot receiver for the next inventory result: check_upgrade sets or replaces it, and only
	 * a successful query clears it after calling it.
	 */
	private static CallbackInterface callback = null;
    public static final int REQUEST_CODE = 1001;

	/**
	 * Binder for the billing service, null until onServiceConnected and again after a disconnect;
	 * DetailsQueryClickListener passes it to IabAsyncTask as it stands.
	 */
	IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Returns false when no instance is registered, otherwise whether that instance is resumed.
     */
    public static boolean is_running()
    {
        return (singleton != null) ? singleton.foreground_bit : false;
    }

    public static MainActivity get_singleton()
    {
        return singleton;
    }

    /**
     * Stays false until an inventory query or a purchase has finished, so early callers of
     * has_upgrade see no upgrade.
     */
    private static boolean upgrade = false;
    public static boolean has_upgrade()
    {
        return upgrade;
    }

    /**
     * Passing null also drops any callback a previous check_upgrade left waiting.
     */
    public static void check_upgrade()
    {
        check_upgrade(null);
    }

    /**
     * Rebuilds the registered instance's helper and queries the inventory again; the answer
     * arrives in onQueryInventoryFinished. If no instance is registered, the resulting exception
     * is logged, but the callback stays set for a later query.
     */
    public static void check_upgrade(final CallbackInterface caller)
    {
    	callback = caller;
        try
        {
            final MainActivity main = MainActivity.get_singleton();
            try
            {
                // dispose can throw while an async billing call is running; the fallback releases
                // the helper once that call ends.
                main.iabHelper.dispose();
            }
            catch(Exception eef)
            {
                main.iabHelper.disposeWhenFinished();
                add_debug_txt(eef);
            }
            main.iabHelper = new IabHelper(main, get_key());
            main.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					try
					{
						// Reads the singleton again at setup end, so the inventory result goes to
						// whichever instance is registered then, which may not be the one whose
						// helper was rebuilt.
						MainActivity current = MainActivity.get_singleton();
                    	current.iabHelper.queryInventoryAsync(current);
                    }
                    catch(IabHelper.IabAsyncInProgressException iape)
                    {
                    	add_debug_txt(iape);
                    }
				}
			});
        }
        catch(Exception eef)
        {
            add_debug_txt(eef);
        }
    }
    
    @Override
    public void setTitle(CharSequence title)
    {
    	// When AppHelper.is_chrome() is true, every title change is ignored, including the server
    	// address set below.
    	if(!is_chrome())
    		super.setTitle(title);
    }

    /**
     * Branches on the id of the clicked view: the purchase and close buttons of the pop dialog,
     * and otherwise the server toggle.
     */
    public void onclick(View view)
    {
        if (view.getId() == R.id.purchase_upgrade)
        {
            ArrayList<String> skuList = new ArrayList<String> ();
            skuList.add("bellserver_upgrade");
            // the helper is only rebuilt when the old one could be released
            boolean recreate = true;
			// If dispose fails, disposeWhenFinished is tried. If that fails too, the old helper is
			// kept and no purchase is started.
			try
			{
                iabHelper.dispose();
            }
			catch(Exception eef)
			{
                try
                {
                    iabHelper.disposeWhenFinished();
                    add_debug_txt(eef);
				}
				catch(Exception gtfooo)
				{
                    add_debug_txt(gtfooo);
                    recreate = false;
				}
				
			}
			if (recreate)
			{
				try
				{
					iabHelper = new IabHelper(this, get_key());
					// The setup result is not checked; the purchase flow starts as soon as setup
					// ends, with request code 10122, an empty payload, and onIabPurchaseFinished
					// as the receiver.
					iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
					{
						@Override
						public void onIabSetupFinished(IabResult result)
						{
							try
							{
                        		iabHelper.launchPurchaseFlow(MainActivity.this, "bellserver_upgrade", 10122, MainActivity.this, "");
                    		}
                    		catch(IabHelper.IabAsyncInProgressException iape)
                    		{
                    			add_debug_txt(iape);
                    		}
						}
					});
            	}
				catch(Exception eeeef)
				{
                	add_debug_txt(eeeef);
            	}
			}
			try
			{
				// pop stored the dialog as this button's tag. Without a tag, dismiss fails and the
				// exception is only logged.
				AlertDialog md = (AlertDialog) view.getTag();
				md.dismiss();
			}
			catch(Exception gtfo)
			{
                add_debug_txt(gtfo);
			}
        }
        else if (view.getId() == R.id.close)
        {
			try
			{
                AlertDialog md = (AlertDialog) view.getTag();
                md.dismiss();
            } 
			catch (Exception eef)
            {
                add_debug_txt(eef);
            }

        }
        else
        {
            Intent its = new Intent(MainActivity.this, ServerService.class);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored in the static field so restart_service can later compare the preference
            // against the port this start used.
            alternate = prefs.getBoolean("pref_alternate", false);
            // alternate setting moves the server from 8080 to 4040
            int port = 8080 - (4040 * (alternate ? 1 : 0));
            its.putExtra("port", port);

            // The toggle follows the service's own state, not the button's text or colour.
            if (!ServerService.is_running())
            {
                startService(its);
                Button b = (Button) findViewById(R.id.thatbutton);
                b.setBackgroundColor(getResources().getColor(R.color.on));
                b.setText(R.string.on);
                setTitle("http://" +
                        AppHelper.getIPAddress(true) + ":" + port);
            } else
            {
                stopService(its);
                Button b = (Button) findViewById(R.id.thatbutton);
                b.setBackgroundColor(getResources().getColor(R.color.off));
                b.setText(R.string.off);
                setTitle(R.string.app_name);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Brings the button and title back in line when the server is already running, for example
        // after it was started by the receiver or by an earlier instance.
        if (ServerService.is_running())
        {
            Button b = (Button) findViewById(R.id.thatbutton);
            b.setText(R.string.on);
            b.setBackgroundColor(getResources().getColor(R.color.on));
            int port = ServerService.get_singleton().get_port();

            setTitle("http://" + AppHelper.getIPAddress() + ":" + port);
        }
    }

    /**
     * Acts only while the server runs and the preference differs from the port it was started
     * with. Example: alternate false and the preference now true, so the server is stopped with
     * port 8080 and started again on 4040.
     */
    private void restart_service()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean tmp = prefs.getBoolean("pref_alternate", false);
        if (ServerService.is_running() && alternate != tmp)
        {
            Intent its = new Intent(MainActivity.this, ServerService.class);
            its.putExtra("port", 8080 - (4040 * (alternate ? 1 : 0)));
            stopService(its);
            alternate = tmp;
            int port = 8080 - (4040 * (alternate ? 1 : 0));
            its.putExtra("port", port);
            startService(its);
            setTitle("http://" + AppHelper.getIPAddress(true) + ":" + port);
        }
    }

    /**
     * Changes the locale of the app resources, then relaunches this activity and finishes this one
     * so the views are rebuilt in the new language.
     */
    private void setLocale(String lang)
    {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, MainActivity.class);
        startActivity(refresh);
        finish();
    }

    private Locale getCurrentLocale(Context context)
    {
        // API 24 and later expose a list of locales, of which the first is taken; older versions
        // expose a single locale field.
        if (Build.VERSION.SDK_INT >= 24)
            return context.getResources().getConfiguration().getLocales().get(0);
        else
            return context.getResources().getConfiguration().locale;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, which applies a port change made in SettingsActivity as soon as
        // the user returns.
        restart_service();
        MainActivity.singleton = this;
        this.foreground_bit = true;
        if (ServerService.is_running())
        {
            // Entries the service logged while the screen was away are shown in the pop dialog,
            // then the service's notification icon is reset.
            List<LogEntry> prewake = ServerService.get_log();
            if (prewake != null && !prewake.isEmpty())
            {
                pop(prewake);
                ServerService.reset_icon();
            }
        }

        Locale curloc = getCurrentLocale(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.foreground_bit = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        add_debug_txt("Main.onNewIntent()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Static callers such as is_running and check_upgrade see no instance from here on.
        MainActivity.singleton = null;
        // The billing binding is released only while mService is set.
        if (mService != null)
            unbindService(mServiceConn);
        if(iabHelper != null)
		{
			try
			{
				// dispose throws when an async billing call is still running; the helper is then
				// dropped without being released.
				iabHelper.dispose();
			}
			catch(IabHelper.IabAsyncInProgressException iape)
			{
				iape.printStackTrace();
			}
		}
        iabHelper = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The package is set because, from Android 5.0, bindService rejects implicit service
        // intents.
        Intent service = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        service.setPackage("com.android.vending");
        bindService(service, mServiceConn, Context.BIND_AUTO_CREATE);

        add_debug_txt(Build.BRAND + ":::" + Build.MANUFACTURER);

        // On Chrome OS a splash dialog offers a button that opens ManualActivity with a URI
        // containing "chrome", which makes ManualActivity.work read the chrome asset folder.
        if (is_chrome())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.chrome_os_splash));
            builder.setNeutralButton(getString(R.string.chrome_os_daq), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	add_debug_txt("Main.onCreate().onClick()");
                    Uri.Builder mb = new Uri.Builder().scheme("file").path("chrome");
                    Intent manual = new Intent(MainActivity.this, ManualActivity.class);
                    manual.setData(mb.build());
                    add_debug_txt(manual.toString());
                    MainActivity.this.startActivity(manual);
                }
            });
            AlertDialog md = builder.show();
        }
        
        // The activity itself receives the setup result in onIabSetupFinished, which goes on to
        // query the inventory.
        iabHelper = new IabHelper(this, get_key());
        iabHelper.startSetup(this);
    }

    private Menu cached_menu = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The debug entry is removed from every inflated menu, so it never shows.
        menu.removeItem(R.id.action_debug);
        cached_menu = menu;
        return true;
    }

    /**
     * Opening the menu opens SettingsActivity (request 10222) instead of showing items. Returning
     * false and closing the cached menu keep the menu from appearing.
     */
    @Override
    public boolean onMenuOpened(int feature, Menu menu)
    {
        add_debug_txt("Main.onMenuOpened()");
        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 10222);
        try
        {
            // cached_menu is null if onCreateOptionsMenu has not run yet; the exception is then
            // logged.
            cached_menu.close();
        }
        catch(Exception eef)
        {
            add_debug_txt(eef);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public void pop(List<LogEntry> les)
    {
        this.pop(les, getString(R.string.you_missed_dotdotdot));
    }

    /**
     * Does nothing for a null or empty list. Without the upgrade, it builds a custom layout with
     * the list, a purchase button and a close button, and tags all three with the dialog so the
     * click handlers can reach it. With the upgrade, it shows a plain list whose clicks go to
     * onClick(DialogInterface, int).
     */
    public void pop(List<LogEntry> les, String title)
    {
        if (les != null && !les.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            CustomAdapter arrayAdapter = new CustomAdapter(this, les, R.layout.list_containers);
            if (title != null) builder.setTitle(title);

            if(!has_upgrade())
            {
				// a non-empty message makes the dialog non-cancelable
				for(int a = 0; a < les.size(); a ++)
				{
					// Each entry's "body" header is parsed into a map; if its "msg" decodes to
					// non-blank text, the dialog becomes non-cancelable and must be left through
					// the close or purchase button. If "msg" is absent, the resulting exception is
					// logged and that entry does not count.
					Map<String, String> crs = AppHelper.map_inflate(les.get(a).getHeaders().get("body"));
					if(crs != null)
					{
						String aa = null;
						try
						{
							aa = URLDecoder.decode(crs.get("msg").trim(), "utf-8").trim();
						}
						catch(Exception eeeef)
						{
							add_debug_txt(eeeef);
						}
						if(aa != null && aa.length() > 0)
						{
							builder.setCancelable(false);
						}
					}
				}
				
				View ab = getLayoutInflater().inflate(R.layout.dialog_workaround, null);
				builder.setView(ab);
				ListView list_view = (ListView)ab.findViewById(R.id.popthis);
				list_view.setAdapter(arrayAdapter);
				list_view.setOnItemClickListener(this);
				AlertDialog md = builder.create();

				list_view.setTag(md);
				ab.findViewById(R.id.purchase_upgrade).setTag(md);
				ab.findViewById(R.id.close).setTag(md);
				md.show();
            }
            else
            {
                builder.setAdapter(arrayAdapter, this);
                builder.show();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	add_debug_txt("Main.onClick(Dialog)");
    	
        // Shows msg URL-decoded, as onItemClick does.
        AlertDialog md = (AlertDialog) dialog;
        ListView lv = md.getListView();
        CustomAdapter aa = (CustomAdapter)lv.getAdapter();
        LogEntry crs1 = aa.getItem(which);
        Map<String, String> crs = AppHelper.map_inflate(crs1.getHeaders().get("body"));

        try
        {
            Toast.makeText(this, URLDecoder.decode("" + crs.get("msg"), "utf-8"), Toast.LENGTH_SHORT).show();
        }
        catch(Exception eeeef)
        {
            add_debug_txt(eeeef);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        add_debug_txt("Main.onItemClick()");
        
        // The message is URL-decoded before it is shown; if decoding fails, the raw text is shown
        // instead.
        CustomAdapter aa = (CustomAdapter)parent.getAdapter();
        Map<String, String> crs = AppHelper.map_inflate(aa.getItem(position).getHeaders().get("body"));
        if(crs != null)
        {
			try
			{
				if(crs.containsKey("msg") && crs.get("msg").length() > 0)
				{
					Toast.makeText(this, URLDecoder.decode(crs.get("msg"), "utf-8"), Toast.LENGTH_SHORT).show();
				}
			}
			catch(Exception eeeef)
			{
				add_debug_txt(eeeef);
				Toast.makeText(this, crs.get("msg"), Toast.LENGTH_SHORT).show();
			}
        }
        
		// pop tagged the list with its dialog; the first item click reveals the topthis view in
		// it.
		try
		{
			((AlertDialog)parent.getTag()).findViewById(R.id.topthis).setVisibility(View.VISIBLE);
		}
		catch(Exception gtfo)
		{
			add_debug_txt(gtfo);
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Every result, whether from the purchase flow (10122) or from the settings screen
    	// (10222), triggers a fresh inventory check with no callback.
    	check_upgrade();
    }
    
    @Override
    public boolean callback(int code, Object data)
    {
    	return false;
	}

    /**
     * Replaced by check_upgrade and by the purchase button, released and set to null in onDestroy.
     */
    private IabHelper iabHelper = null;
	
	@Override
	public void onIabSetupFinished(IabResult result)
	{
		if(!result.isSuccess())
		{
			add_debug_txt("IAB Setup Fd " + result);
			// Failures show the second entry of the iab_response string array, whatever the result
			// code was.
			Toast.makeText(this, "IAB Setup\n" + getResources().getStringArray(R.array.iab_response)[1], Toast.LENGTH_LONG).show();
		}
		else
		{
            try
            {
			    iabHelper.queryInventoryAsync(this);
            }
            catch(IabHelper.IabAsyncInProgressException iape)
            {
            	add_debug_txt(iape);
            }
		}
	} 

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        query_onresume = true;
        if(!result.isSuccess())
        {
			add_debug_txt("IAB Query Fd " + result);
            Toast.makeText(this, "IAB Query\n" + getResources().getStringArray(R.array.iab_response)[1], Toast.LENGTH_LONG).show();
        }
        else
        {
			// The flag is true only when the inventory holds a purchase of that SKU. The callback
			// receives code 34 with the flag boxed as a Boolean and is cleared, so it fires once.
			upgrade = inventory.hasPurchase("bellserver_upgrade");
        	if(MainActivity.callback != null)
        	{
        		MainActivity.callback.callback(34, upgrade);
        		MainActivity.callback = null;
        	}
        }
    }

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		if(!result.isSuccess())
		{
			add_debug_txt("IAB Buy Fd " + result);
            Toast.makeText(this, "IAB buy\n" + getResources().getStringArray(R.array.iab_response)[1], Toast.LENGTH_LONG).show();
		}
		else
		{
			add_debug_txt("IAB buy qapla " + result);
			// Any purchase of another SKU sets the flag back to false.
			upgrade = purchase.getSku().equals("bellserver_upgrade");
		}
	}
}
