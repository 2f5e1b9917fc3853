/*
 * Runs a foreground service that starts a Backend on a port and turns each message posted to its
 * main-looper Handler into a LogEntry. Each entry goes into the static backlog and into a
 * per-instance list. If MainActivity is running, the list is handed to it. Otherwise the
 * notification becomes a red bell with a missed-ring counter and a toast is shown. The static
 * singleton is set by the first start command and cleared in onDestroy, and is_running, get_log
 * and reset_icon all go through it.
 */
package ca.ralmerix.attendantbellserver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ServerService extends Service implements
	MediaPlayer.OnCompletionListener{

    /**
     * Non-null from the first onStartCommand until onDestroy; that first start is what builds the
     * Backend and the handler.
     */
    static private ServerService singleton=null;
    private static int M_NOTE_ID=101;
    private NotificationManager mNM;
    private Notification note;
    private Backend be;
    private int port;
    /**
     * handleMessage casts msg.obj to Map<String,String>, so each message posted here must carry
     * such a map.
     */
    public Handler tunnel;

    // Every ring received since the server was started
    private static List<LogEntry> backlog = new ArrayList<LogEntry>(); 
    
    public static List<LogEntry> get_backlog(){
	return backlog;
    }

    public static boolean is_running(){
	return singleton != null;
    }

    public static ServerService get_singleton(){
	return singleton;
    }

    /**
     * Hands over the pending list and replaces it with an empty one, so each entry is returned
     * once; null means no service is running.
     */
    static public List<LogEntry> get_log() {
	if (singleton != null){
	    List<LogEntry> ret = singleton.list;
	    singleton.list = new ArrayList<LogEntry>();
	    return ret;
	}
	return null;
    }

    // Rings received since the last time the UI thread accessed us
    private List<LogEntry> list = new ArrayList<LogEntry>(); 
    
    public int get_port(){
	return port;
    }

    /**
     * Rebuilds the plain white-bell notification, so the next missed ring counts up from this
     * fresh notification's number.
     */
    static public void reset_icon(){
	singleton.note = singleton.get_notification();
	singleton.startForeground(M_NOTE_ID, singleton.note);
    }

    private IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
	ServerService getService() {
	    return ServerService.this;
	}
    }

    @Override
    public IBinder onBind(Intent arg0) {
	return mBinder;
    }
    
    private Notification get_notification(){
	return get_notification(R.drawable.bell_white, 
				R.drawable.bell, 
				getString(R.string.no_ring));
    }

    /**
     * Tapping opens MainActivity with "autoring" set, behind its parent stack; FLAG_UPDATE_CURRENT
     * lets each rebuild refresh the same pending intent. Also refreshes mNM as a side effect.
     */
    private Notification get_notification(int small_icon,
					  int large_icon,
					  String text){

	Bitmap icon = BitmapFactory.decodeResource
	    (getResources(), 
	     large_icon);
	NotificationCompat.Builder builder = new NotificationCompat.
	    Builder(this, "my_channel_01")
	    .setSmallIcon(small_icon)
	    .setLargeIcon(icon)
	    .setContentTitle(getString(R.string.app_name))
	    .setContentText(text);
	Intent resultIntent = new Intent(this, MainActivity.class);

	resultIntent.putExtra("autoring",true);
	TaskStackBuilder stackBuilder = 
	    TaskStackBuilder.create(this);

	stackBuilder.addParentStack(MainActivity.class);
	stackBuilder.addNextIntent(resultIntent);
	PendingIntent resultPendingIntent =
	    stackBuilder.
	    getPendingIntent(0,
			     PendingIntent.FLAG_UPDATE_CURRENT);
	
	builder.setContentIntent(resultPendingIntent);
	
	mNM = (NotificationManager) getSystemService
	    (NOTIFICATION_SERVICE);
	
	return builder.build();
    }
    
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
	AppHelper.add_debug_txt("Service.onCreate()");
	note = get_notification();
	// Goes to the foreground before the wake lock and the backend are set up.
	startForeground(M_NOTE_ID, note);
	
	// Claim the wakelock
	int wakelock_pref = 0;
	SharedPreferences prefs = PreferenceManager.
	    getDefaultSharedPreferences(getBaseContext());
	wakelock_pref = Integer.parseInt(prefs.getString("pref_wakelock", "0"));

	PowerManager power = (PowerManager)getSystemService(POWER_SERVICE);
	// The stored string is parsed as an int: 0 takes a partial lock, 2 a dim-screen lock, and any
	// other value (such as 1) takes no lock, which leaves wakeLock null for onDestroy.
	if(wakelock_pref == 0){
	    wakeLock = 
		power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				  "MyWakelockTag");
	    wakeLock.acquire();
	}else if(wakelock_pref == 2){
	    wakeLock = 
		power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				  "MyWakelockTag");
	    wakeLock.acquire();
	}	
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	AppHelper.add_debug_txt("Service.onStartCmd() " + startId + 
				": " + intent);
	// The service has started, so the receiver's wake lock, if it took one, is released.
	if (intent != null) MyWakefulReceiver.completeWakefulIntent(intent);
	
	// Only the first start command takes the port and builds the backend. A sticky restart has no
	// intent and gets the default port.
	if (singleton == null){
	    port = intent == null ? 8080 : intent.getIntExtra("port",8080);
	    singleton = this;
	    be = new Backend(port, 
			     getAssets(),
			     this);
	    be.start();
	    
	    try {
		// Only logs the names of the bundled manual assets; a failure is logged and startup
		// continues.
		String[] list = this.getAssets().list("manual");		
		for(int i = 0; i < list.length; i++){
		    AppHelper.add_debug_txt(list[i]);
		}
	    }catch(Exception e){
		AppHelper.add_debug_txt(e);
	    }

	    // Each newly started server begins with an empty backlog.
	    backlog = new ArrayList<LogEntry>();
	    
	    tunnel = new Handler(Looper.getMainLooper()){
		    @Override
		    public void handleMessage(Message msg){
			
			AppHelper.add_debug_txt("Handler.handleMessage() " + msg.toString());
			
			String heading = getString(R.string.incoming_ring);
			Date d = new Date();
			Map<String,String> map = (Map<String,String>)msg.obj;
			AppHelper.add_debug_txt(map.get("body"));
			LogEntry entry = new LogEntry(d, map);
			if (ServerService.backlog == null){
			    ServerService.backlog = 
				new ArrayList<LogEntry>();
			}
			ServerService.backlog.add(entry);
			list.add(entry);
			
			// The visible activity takes the whole batch, and a fresh list starts the next one.
			if (MainActivity.is_running()){	
			    MainActivity.get_singleton().pop(list,null);
			    try {
				list = new ArrayList<LogEntry>();
			    }catch(Exception e){
				AppHelper.add_debug_txt(e);
			    }
			}else {
			    // Might need to update the icon
			    int n = note.number;
			    n++;
			    String text = getString(R.string.you_missed) + " " + 
				n + " " + getString(R.string.counter_text);
			    note = get_notification(R.drawable.bell_red, 
						    R.drawable.bell_red, 
						    text);
			    note.number = n;
			    note.defaults = Notification.
				DEFAULT_SOUND | 
				Notification.DEFAULT_LIGHTS |
				Notification.DEFAULT_VIBRATE;
			    note.tickerText = text;
			    
			    startForeground(M_NOTE_ID, note);
			    
			    // The toast
			    Map<String,String> im = AppHelper.
				map_inflate(entry.getHeaders().get("body"));
			    String body_msg = "";
			    try {
				if (im != null && 
				    im.get("msg")!=null && 
				    im.get("msg").length() != 0){
				    
				    body_msg = URLDecoder.decode
					(im.get("msg").trim(),
					 "utf-8").
					trim();
				}
			    }catch(java.io.UnsupportedEncodingException | IllegalArgumentException e){
				e.printStackTrace();
			    }
			    
			    if(body_msg.length() == 0){
				Toast.makeText(ServerService.this,
					       heading +"\n" + 
					       entry,
					       Toast.LENGTH_LONG).
				    show();
			    }else{
				Toast.makeText(ServerService.this,
					       heading +"\n" +
					       entry +"\n" +
					       body_msg, 
					       Toast.LENGTH_LONG).
				    show();	    
			    }
			}
		    }
		};
	}
    
	// A sticky service may be recreated with a null intent, which the port choice above allows
	// for.
	return START_STICKY;
    }

    @Override
    public void onDestroy(){
	// be is only set by the first start command.
	be.stop();
	if(wakeLock != null){
	    wakeLock.release();
	}
	wakeLock = null;
	singleton = null;
	AppHelper.add_debug_txt("Server.onDestroy()");
    }

    @Override
    public void onCompletion(MediaPlayer mp){
    }

}
