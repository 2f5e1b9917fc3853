/*
 * Builds the settings screen: the wake lock choice, this device's IPv4 address, mask, subnet and
 * broadcast address, the server set list, and an upgrade item. Clicking the upgrade item without
 * the upgrade runs IabHelper setup, and onIabSetupFinished then launches the purchase, whose
 * result reaches onIabPurchaseFinished. With the upgrade, the click shows the ring backlog from
 * ServerService. The static instance is set at the end of onCreate and cleared in onDestroy, and
 * callback can retitle the upgrade item later.
 */
package ca.ralmerix.attendantbellserver;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ca.ralmerix.attendantbellserver.util.IabHelper;
import ca.ralmerix.attendantbellserver.util.IabResult;
import ca.ralmerix.attendantbellserver.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements
	SharedPreferences.OnSharedPreferenceChangeListener,
	Preference.OnPreferenceChangeListener,
	Preference.OnPreferenceClickListener,
	IabHelper.OnIabSetupFinishedListener,
	IabHelper.OnIabPurchaseFinishedListener,
	CallbackInterface {


    private IabHelper iabHelper;
    static SettingsFragment instance;
    
    /**
     * id is ignored, and hack must be a Boolean: true shows the view-backlog title and false the
     * purchase title.
     */
    @Override
    public boolean callback(final int id,
			    final Object hack){
	
	Boolean b = (Boolean)hack;
	Preference up = (Preference)findPreference("upgrade");
	up.setOnPreferenceClickListener(this);
	if(b){
	    up.setTitle(getString(R.string.view_backlog));
	}else{
	    up.setTitle(getString(R.string.purchase_upgrade));
	}
    	return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.preference);

	// Kill the debug stuff for release build
	try{
	    Preference pref = findPreference("debug");
	    PreferenceCategory pc = (PreferenceCategory)
		findPreference("pref_misc");
	    pc.removePreference(pref);
	}catch(Exception e){
	    AppHelper.add_debug_txt(e);
	}
	// Hide the Chrome FAQ when not running under Chrome
	if (!AppHelper.is_chrome()){
	    Preference pref = findPreference("chromefaq");
	    PreferenceCategory pc = (PreferenceCategory)
		findPreference("pref_misc");
	    pc.removePreference(pref);
	}

	{
	    Preference up = (Preference)findPreference("upgrade");
	    up.setOnPreferenceClickListener(this);
	    // Without the upgrade, the title from the XML stays.
	    if(MainActivity.has_upgrade()){
		up.setTitle(getString(R.string.view_backlog));
	    }
	}

	// WakeLock Setting
	Preference wakelock = findPreference("pref_wakelock");
	String[] lock_degrees = getActivity().getResources().
	    getStringArray(R.array.lock_degree);
	SharedPreferences prefs = PreferenceManager.
	    getDefaultSharedPreferences(getActivity());
	
	// The stored value is an index into lock_degree and must be within that array.
	int wakelock_pref = Integer.parseInt
	    (prefs.getString("pref_wakelock", "0"));
	wakelock.setSummary(lock_degrees[wakelock_pref]);
	wakelock.setDefaultValue(wakelock_pref + "");
	
	wakelock.setOnPreferenceChangeListener(this);
	
	Preference ip = findPreference("ipv4_addr");	
	ip.setSummary(AppHelper.getIPAddress(true));
	
	// Ip, subnet, and broadcast
	Preference sub = findPreference("subnet_mask");
	long subbits = AppHelper.get_subnetbits();
	long subnet = 0;
	
	for(long i = 0; i < subbits; i++){
	    subnet |= 1 << (31 - i);
	}
	
	String g = "";
	long sc = subnet;
	
	// Prepends bytes from the lowest up, giving e.g. "255.255.255.0."; the replace and trim steps
	// below drop the trailing dot.
	for(int i = 0; i < 4; i++){
	    g = (0xff & sc) + "." + g;
	    sc = sc >> 8;
	}
	g = g.replace('.', ' ').trim().replace(' ','.');
	sub.setSummary(g);

	// Ip
	sc = AppHelper.get_ip_32();

	// Subnet stuff
	subnet <<= 32;
	// The left then arithmetic right shift copies bit 31 into the upper half, so ~subnet keeps
	// only the host bits of the low 32.
	subnet >>= 32;
	// The IP with all host bits set is the broadcast address, and with them cleared the subnet
	// address.
	long bcast = sc | ~subnet;
	long sn = sc & subnet;
	
	{
	    Preference p = findPreference("subnet");
	    g = "";
	    long tmp = sn;
	    for(int i = 0; i < 4; i++){
		g = (0xff & tmp) + "." + g;
		tmp = tmp >> 8;
	    }
	    g = g.replace('.', ' ').trim().replace(' ','.');
	    p.setSummary(g);
	}

	// Broadcast
	g = "";
	for(int i = 0; i < 4; i++){
	    g = (0xff & bcast) + "." + g;
	    bcast = bcast >> 8;
	}
	g = g.replace('.', ' ').trim().replace(' ','.');
	Preference bcaddr = findPreference("broadcast_addr");
	bcaddr.setSummary(g);
	
	instance = this;
    }

    @Override
    public void onResume() {
	super.onResume();
	SharedPreferences prefs = PreferenceManager.
	    getDefaultSharedPreferences(getActivity());
	Set<String> all = prefs.getStringSet("all",null);	    
	boolean empty = (all == null);
	if(!empty)empty = all.isEmpty();
	if(empty){
	    
	}
	// Registered in onResume and removed in onPause, so preference changes are only followed while
	// the screen is showing.
	getPreferenceScreen().getSharedPreferences().
	    registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
	super.onPause();
	getPreferenceScreen().getSharedPreferences().
	    unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy(){
	super.onDestroy();
	if (iabHelper != null){
	    try {
		iabHelper.dispose();
	    } catch (IabHelper.IabAsyncInProgressException e) {
		e.printStackTrace();
	    }
	}
	iabHelper = null;
	instance = null;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue){
	AppHelper.add_debug_txt("SettingsFragment.onPreferenceChange() " + p.getKey());
	// Strips leading and trailing '/' and whitespace, e.g. "/2/" becomes "2"; inner spaces turn
	// into '/'.
	String value = 
	    newValue.toString().replace('/', ' ').trim().replace(' ','/');

	SharedPreferences prefs = PreferenceManager.
	    getDefaultSharedPreferences(getActivity());

	// Only the wake lock list registers this listener here, so the value is read as a lock_degree
	// index; a non-numeric value is logged and the summary stays unchanged.
	if (p instanceof ListPreference){
	    String[] lock_degrees = getActivity().getResources().
		getStringArray(R.array.lock_degree);
	    try{
		p.setSummary(lock_degrees[Integer.parseInt
					(value)]);
	    }catch(Exception e){
		AppHelper.add_debug_txt(e);
	    }
	    p.setDefaultValue(value);
	    ((ListPreference)p).setValue(value);
	}else if(p instanceof EditTextPreference){
	}
	// Returning true lets the new value be saved.
	return true;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key){
	// "all" fills both the entries and the values of pref_serverset, while "active" sets its
	// summary and current choice.
	if(key.equals("all")){
	    ListPreference p = (ListPreference)
		findPreference("pref_serverset");
	    p.setEntries(sp.getStringSet(key, null).toArray(new String[1]));
	    p.setEntryValues(sp.getStringSet(key, null).toArray(new String[1]));
	}else if(key.equals("active")){
	    ListPreference p = (ListPreference)
		findPreference("pref_serverset");
	    p.setSummary(sp.getString("active",""));
	    p.setValue(sp.getString("active",""));
	}
    }

    @Override
    public boolean onPreferenceClick(Preference p ){
	AppHelper.add_debug_txt("Settings.onPrefClick()");
	
	boolean not_paid = !MainActivity.has_upgrade();
	if(p.getKey().contains("upgrade") && not_paid){
	    // A new helper is made on each click; its setup result arrives in onIabSetupFinished.
	    iabHelper = new IabHelper(getActivity(), AppHelper.get_key());
	    iabHelper.startSetup(this);
	}else if(p.getKey().contains("upgrade") && !not_paid){
	    List<LogEntry> log = ServerService.get_backlog();
	    AlertDialog.Builder alert = new 
		AlertDialog.Builder(getActivity());
	    CustomAdapter ca = new CustomAdapter(getActivity(),
						 log,
						 R.layout.list_containers);
	    // An empty or null backlog shows the no_ring message instead of a list.
	    if (log != null && !log.isEmpty()){
		alert.setAdapter(ca, null);
	    }else {
		alert.setMessage(R.string.no_ring);
	    }
		
	    alert.show();
	}
	return false;
    }

    @Override
    public void onActivityResult(int requestCode, 
				 int resultCode, 
				 Intent data){
    }

    @Override
    public void onIabSetupFinished(IabResult result) {	
	if(!result.isSuccess()){
	    AppHelper.add_debug_txt("IAB Setup Fd " + result);
	    // Failure always shows the second iab_response string, whatever the result code.
	    String[] err = getResources().getStringArray(R.array.iab_response);
	    Toast.makeText(getActivity(), 
			   "IAB Setup\n" + err[1], 
			   Toast.LENGTH_LONG).show();
	}else{
	    // Setup succeeded, start the purchase
	    List<String> skulist = new ArrayList<String>();
	    skulist.add("bellserver_upgrade");
	    try{
		// Request code 10122 and this fragment as the purchase listener; disposeWhenFinished
		// releases the helper once the flow ends.
		iabHelper.launchPurchaseFlow(getActivity(),
					     "bellserver_upgrade",
					     10122,
					     this,
					     "");
		iabHelper.disposeWhenFinished();
	    }catch(Exception e){
		AppHelper.add_debug_txt(e);
	    }
	    
	}
	return;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info){
	String s;
	// Any failure, cancellation included, shows the cancelled toast; only a matching SKU rechecks
	// the upgrade.
	if (result.isFailure()) {
	    s = getString(R.string.purchase_cancelled);
	    Toast.makeText(getActivity(), 
			   s, 
			   Toast.LENGTH_LONG).show();
	    return;
	}
	String sku = info.getSku();
	if(sku.equals("bellserver_upgrade")){	
	    MainActivity.check_upgrade();
	    s = getString(R.string.purchase_qapla);
	    Toast.makeText(getActivity(), 
			   s, 
			   Toast.LENGTH_LONG).show();
	}
    }

}
