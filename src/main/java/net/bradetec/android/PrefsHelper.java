/*
 * Reads and writes single app settings in three SharedPreferences files, "myPrefs", "mesh_prefs"
 * and "bg_test_prefs", through static getter and setter pairs. Each accessor except getSignalMode
 * fetches its file from the Context on every call, so the class caches nothing itself. Each setter
 * puts one key and calls commit(), which writes synchronously, blocks the calling thread and
 * returns whether the write succeeded. A getter returns its hard-coded default when its key is
 * absent. A getter and its setter must agree on file name, key spelling and value type, because
 * SharedPreferences throws ClassCastException when a key holds a different type.
 */
package net.bradetec.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Some accessors open "myPrefs" with MODE_MULTI_PROCESS and others with MODE_PRIVATE, but the file
 * is chosen by name, so both groups read and write one shared store.
 */
public abstract class PrefsHelper {
	
	//------------------------------Default---------------------
	// tests server
	public static boolean setTestsServer(Context c,String serverID){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
        // Passing a null serverID removes the key under SharedPreferences rules, after which
        // getTestsServer falls back to "-1".
        editor.putString("tests_server", serverID);
        
        return editor.commit();
	}	
	public static String getTestsServer(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // Yields "-1" until setTestsServer has committed a value.
        return prefs.getString("tests_server", "-1");	
	}
	//-----------------------------/Default---------------------
	public static int getMeshThreshold(Context c){
		SharedPreferences prefs = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);		
        // The mesh settings live in "mesh_prefs", a file separate from "myPrefs". This threshold
        // is 40 until setMeshThreshold commits another int under the same key.
        return prefs.getInt("mesh_threshold", 40); 
	}
	
	public static boolean setMeshLastItem(Context c,String val){
		
		SharedPreferences preferences = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();		
		// Kept as a raw string; getMeshLastItem returns an empty string while nothing has been
		// written.
		editor.putString("mesh_last_item",val);		
        return editor.commit();
	}
	
	public static boolean setMeshThreshold(Context c,int threshold){
		SharedPreferences preferences = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("mesh_threshold", threshold);
		
        return editor.commit();
	}
	
	public static String getMeshLastItem(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("mesh_last_item", "");
	}
	
	public static int getMeshInterval(Context c){
		SharedPreferences prefs = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);		
        // Returns 30 until setMeshInterval stores a value; the class attaches no unit to it.
        return prefs.getInt("mesh_interval", 30);        
	}
	
	public static boolean setMeshInterval(Context c,int interval){
		SharedPreferences preferences = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("mesh_interval",interval);
		
        return editor.commit();
	}
	
	public static int getMeshFixInterval(Context c){
		SharedPreferences prefs = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);		
        // Returns 1800 until setMeshFixInterval stores a value under the same int key.
        return prefs.getInt("mesh_fix_interval", 1800);        
	}
	
	public static boolean setMeshFixInterval(Context c,int interval){
		SharedPreferences preferences = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putInt("mesh_fix_interval",interval);
		
        return editor.commit();
	}
	
	public static boolean setMeshLastFixTryTime(Context c,long milis){
		SharedPreferences preferences = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
		// A long, so millisecond timestamps fit. While the key is unset, getMeshLastFixTryTime
		// returns -1, which no real timestamp produces.
		editor.putLong("mesh_last_fix_try_time",milis);
		
        return editor.commit();
	}
	
	public static long getMeshLastFixTryTime(Context c){
		SharedPreferences prefs = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);		
        return prefs.getLong("mesh_last_fix_try_time", -1L);  
	}
	
	public static boolean setMeshLastFixTime(Context c,long milis){
		SharedPreferences preferences = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
		// Follows the same scheme as the try time, a long key that reads -1 when unset. The try
		// time and the fix time are separate keys, so writing one leaves the other as it was.
		editor.putLong("mesh_last_fix_time",milis);
		
        return editor.commit();
	}
	
	public static long getMeshLastFixTime(Context c){
		SharedPreferences prefs = c.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS);		
        return prefs.getLong("mesh_last_fix_time", -1L);  
	}
	
	// map prefix	
    public static boolean setMapPrefix(Context c,String prefix){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putString("map_prefix", prefix);
        
        return editor.commit();
	}
	
	public static String getMapPrefix(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // The prefix is stored as plain text and defaults to "2019/2" until setMapPrefix writes
        // one.
        return prefs.getString("map_prefix", "2019/2");		
	}
	
	public static boolean setSignalMapViewType(Context c,String type){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        // The key ends in "_new" although the method names do not. Both accessors use that exact
        // key, and the getter defaults to "candy".
        editor.putString("signal_map_view_type_new", type);
        
        return editor.commit();
	}
	
	public static String getSignalMapViewType(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        return prefs.getString("signal_map_view_type_new", "candy");		
	}
	
	
	// bradetec servers data	
    public static boolean setBradetecServersData(Context c,String json){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        // JSON text stored as an opaque string. Nothing here parses it, and the getter gives an
        // empty string when it is absent.
        editor.putString("bradetec_servers_data", json);
        
        return editor.commit();
	}
	
	public static String getBradetecServersData(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        return prefs.getString("bradetec_servers_data", "");		
	}
	
	
	//permission check timestamp	
    public static boolean setPermissionCheckTimestamp(Context c,long milis){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // A millisecond timestamp in MODE_PRIVATE. getPermissionCheckTimestamp returns 0 (the
        // epoch) when unset, so elapsed-time checks treat an unset value as a very old check.
        editor.putLong("permission_check_timestamp", milis);
        
        return editor.commit();
	}
	
	public static long getPermissionCheckTimestamp(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getLong("permission_check_timestamp", 0L);		
	}
	
	
	//background location dialog	
	public static boolean setBgLocationDialogShown(Context c,boolean b){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // Like the other dialog flags below, this reads false until a true value is committed.
        editor.putBoolean("bg_location_dialog_shown", b);
        
        return editor.commit();
	}
	
	public static boolean getBgLocationDialogShown(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getBoolean("bg_location_dialog_shown",false);		
	}
	
	//background location dialog for maps	
	public static boolean setBgLocationMapsDialogShown(Context c,boolean b){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // The key contains a double underscore. Writer and reader must keep that exact spelling,
        // or the getter silently reads false.
        editor.putBoolean("bg_location__maps_dialog_shown", b);
        
        return editor.commit();
	}
	
	public static boolean getBgLocationMapsDialogShown(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getBoolean("bg_location__maps_dialog_shown",false);		
	}
	
	//feedback dialog	
	public static boolean setFeedbackDialogShown(Context c,boolean b){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // Boolean flag in "myPrefs"; it reads false when absent.
        editor.putBoolean("feedback_dialog_shown", b);
        
        return editor.commit();
	}
	
	public static boolean getFeedbackDialogShown(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getBoolean("feedback_dialog_shown",false);		
	}
	
	//cleaner tab shown	
	public static boolean setCleanerTabShown(Context c,boolean b){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // Boolean flag in "myPrefs"; it reads false when absent.
        editor.putBoolean("cleaner_tab_shown", b);
        
        return editor.commit();
	}
	
	public static boolean getCleanerTabShown(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getBoolean("cleaner_tab_shown",false);		
	}
	
	//login	
	public static boolean setLoginPreference(Context c,String pref){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // Free-form string; getLoginPreference returns an empty string until one is stored.
        editor.putString("login_preference", pref);
        
        return editor.commit();
	}
	
	public static String getLoginPreference(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getString("login_preference","");		
	}	
	
	//vote and remove clicked	
	public static boolean setVoteAndRemoveClicked(Context c,boolean b){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // Boolean flag in "myPrefs"; it reads false when absent.
        editor.putBoolean("vote_and_remove_clicked", b);
        
        return editor.commit();
	}
	
	public static boolean getVoteAndRemoveClicked(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getBoolean("vote_and_remove_clicked",false);		
	}
	
	//fire counter	
	public static boolean setFireCounter(Context c,int iCounter){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // The class offers no increment. Counting up means calling getFireCounter and then
        // setFireCounter, and two callers doing that at once can lose one step.
        editor.putInt("fire_counter", iCounter);
        
        return editor.commit();
	}
	
	public static int getFireCounter(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        // Reads 0 until a count has been committed.
        return prefs.getInt("fire_counter", 0);		
	}
	
	//fire disappear status	
    public static boolean setFireShouldDisappear(Context c,boolean shouldDisappear){		
		// The flag reads false when unset.
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putBoolean("fire_should_disappear", shouldDisappear);
        
        return editor.commit();
	}
	
	public static boolean getFireShouldDisappear(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getBoolean("fire_should_disappear", false);		
	}
	
	
	//tests counter	
    public static boolean setTestsCounter(Context c,int iCounter){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        // This key is camelCase, unlike most keys here, and defaults to 0. As with the fire
        // counter, read and write are separate calls.
        editor.putInt("testsCounter", iCounter);
        
        return editor.commit();
	}
	
	public static int getTestsCounter(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        return prefs.getInt("testsCounter", 0);		
	}
	
	//show ads	
	public static boolean setShowAds(Context c,int iVal){		
		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putInt("showads", iVal);
        
        return editor.commit();
	}
	
	public static int getShowAds(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
        // Returns 1 when unset, so callers see the stored value or 1 until setShowAds writes.
        return prefs.getInt("showads", 1);		
	}
	

	public static int getVipCounter(Context c){
		// Returns 15 whenever BradeTecApp.unusedCounter is positive, without reading the stored
		// value. Otherwise it returns "vipCounter", or 0 when absent. Within this class only
		// setIntPref can write that key.
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        
        if(BradeTecApp.unusedCounter>0){
        	return 15;
        }
        
        return prefs.getInt("vipCounter", 0);
	}
	
	//app settings trigger	
	public static boolean setAppSettingsShown(Context c,boolean b){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        // MODE_MULTI_PROCESS access; the flag reads false when absent.
        editor.putBoolean("app_settings_shown", b);
        
        return editor.commit();
	}
	
	public static boolean getAppSettingsShown(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        return prefs.getBoolean("app_settings_shown", false);		
	}
	
	//background vote	
    public static boolean setVoteInterval(Context c,int interval){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putInt("voteinterval", interval);
        
        return editor.commit();
	}
	
	public static int getVoteInterval(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // Returns 3 until setVoteInterval stores an int.
        return prefs.getInt("voteinterval", 3);		
	}
	
	//background monitoring	
    public static boolean setBackgroundMonitoringNew(Context c,boolean bval){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putBoolean("background_monitoring_new", bval);
        
        return editor.commit();
	}
	
	public static boolean getBackgroundMonitoringNew(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // Defaults to true, unlike most flags in this class, so monitoring reads as enabled until
        // false is explicitly committed.
        return prefs.getBoolean("background_monitoring_new", true);		
	}	
	
	//global debug	
	public static boolean setGlobalDebug(Context c,boolean bval){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putBoolean("global_debug", bval);
        
        return editor.commit();
	}
	
	public static boolean getGlobalDebug(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // Reads false unless setGlobalDebug has stored true.
        return prefs.getBoolean("global_debug", false);		
	}
	
	
	//install utm source	
	public static boolean setInstallUtmSource(Context c,String utmSource){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putString("install_utm_source", utmSource);
        
        return editor.commit();
	}
	
	public static String getInstallUtmSource(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // Returns an empty string until setInstallUtmSource stores a value.
        return prefs.getString("install_utm_source", "");		
	}
	
    
    //tiles url	
	public static boolean setTilesUrl(Context c,String tilesUrl){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putString("tiles_url", tilesUrl);
        
        return editor.commit();
	}
	
	public static String getTilesUrl(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // Falls back to the built-in tiles base address when setTilesUrl has stored nothing.
        return prefs.getString("tiles_url", "https://tiles-cdn.example/");		
	}
	
	
	//post params	
    public static boolean setPostUrl(Context c,String url){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putString("posturl", url);
        
        return editor.commit();
	}
	
	public static String getPostUrl(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        // The post URL and the post key are independent strings that each default to empty, so a
        // caller cannot tell "never set" from "set to empty".
        return prefs.getString("posturl", "");		
	}
	
	public static boolean setPostKey(Context c,String key){		
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		
        editor.putString("postkey", key);
        
        return editor.commit();
	}
	
	public static String getPostKey(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
        return prefs.getString("postkey", "");		
	}
    
    // int preference by key
	public static boolean setIntPref(Context c,int value, String key){    	
		// Writes any int under a caller-chosen key in "myPrefs". If another accessor reads that
		// key with getBoolean or getString, that accessor then throws ClassCastException.
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);    
        return editor.commit();
	}
	
	   
	public static int getIntOrDefault(Context c,String key,int ifEmpty) {
		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		// A stored 0 cannot be told apart from a missing key. For example, with ifEmpty 5 a stored
		// 0 returns 5, while a stored 7 returns 7.
		int res = prefs.getInt(key, 0);				
		if(res!=0){
			return res;			
		}else{
			return ifEmpty;
		}				
	}
    
    // socket timeout
    public static boolean setSocketTimeout(Context c,float sockettimeout){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        // Stored as a float; getSocketTimeout returns 2f when unset.
        editor.putFloat("sockettimeout", sockettimeout);		
        return editor.commit();
	}
	
	public static float getSocketTimeout(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    return prefs.getFloat("sockettimeout", 2f);		
	}
	
	// signal mode
	
	public static String getSignalMode(Context c){		
		// Always returns the constant "signal"; the Context is not read.
		return "signal";
	}
	
	
	
	//unique install id	
    public static boolean setUniqInstallId(Context c,String id){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);	
        SharedPreferences.Editor editor = preferences.edit();			
        // The key is spelled "UniqInstallID" with capitals. getUniqInstallId returns an empty
        // string until it is written.
        editor.putString("UniqInstallID", id);		
        return editor.commit();
	}
	
	public static String getUniqInstallId(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    return prefs.getString("UniqInstallID", "");		
	}
	
	public static boolean setTestScheduler5g(Context c,boolean isEnable){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
	    SharedPreferences.Editor editor = preferences.edit();			
	    // Scheduler keys share "myPrefs". The 5G, LTE and mobile switches read false when unset,
	    // while the WiFi switch reads true.
	    editor.putBoolean("test_scheduler_5g", isEnable);		
	    return editor.commit();
	}
	
	public static boolean getTestScheduler5g(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    return prefs.getBoolean("test_scheduler_5g", false);		
	}
	
	public static boolean setTestSchedulerInterval(Context c,int minutes){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
	    SharedPreferences.Editor editor = preferences.edit();			
	    editor.putInt("test_scheduler_interval", minutes);
	    return editor.commit();
	}
	
	public static int getTestSchedulerInterval(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        // The parameter of the setter is named minutes; the getter returns 60 when nothing is
        // stored.
        return prefs.getInt("test_scheduler_interval", 60);
	}
	  
	public static boolean setTestSchedulerTestsLimit(Context c,int testsLimit){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putInt("test_scheduler_tests_limit", testsLimit);		
        return editor.commit();
	}
		    
	public static int getTestSchedulerTestsLimit(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    // Returns 10 when unset.
	    return prefs.getInt("test_scheduler_tests_limit", 10);		
	}
	
	public static boolean setTestSchedulerLte(Context c,boolean isEnable){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putBoolean("test_scheduler_lte", isEnable);		
        return editor.commit();
	}
	
	public static boolean getTestSchedulerLte(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean("test_scheduler_lte", false);
	}
	
	public static boolean setTestSchedulerWifi(Context c,boolean isEnable){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
	    SharedPreferences.Editor editor = preferences.edit();			
	    editor.putBoolean("test_scheduler_wifi", isEnable);		
	    return editor.commit();
	}
	
	public static boolean getTestSchedulerWifi(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    // The only scheduler network switch whose default is true.
	    return prefs.getBoolean("test_scheduler_wifi", true);		
	}
	
	public static boolean setTestSchedulerMobile(Context c,boolean isEnable){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
	    SharedPreferences.Editor editor = preferences.edit();			
	    editor.putBoolean("test_scheduler_mobile", isEnable);		
	    return editor.commit();
	}
	
	public static boolean getTestSchedulerMobile(Context c){	
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean("test_scheduler_mobile", false);
	}
			
	public static boolean setTestSchedulerLastRun(Context c,long milis){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
	    SharedPreferences.Editor editor = preferences.edit();			
	    editor.putLong("test_scheduler_last_run", milis);			
	    return editor.commit();		
	}
	
	public static long getTestSchedulerLastRun(Context c){	    
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    // Returns 0 (the epoch) until a last-run time is committed.
	    return prefs.getLong("test_scheduler_last_run", 0L);
	}		
	
	public static boolean setTestSchedulerEnabled(Context c,boolean isEnable){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putBoolean("test_scheduler_enabled", isEnable);		
        return editor.commit();
	}
	
	public static boolean getTestSchedulerEnabled(Context c){	    
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    // The scheduler reads as disabled until true is stored.
	    return prefs.getBoolean("test_scheduler_enabled", false);
	}
	
	public static boolean setTestSchedulerRunCount(Context c,int count){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putInt("test_scheduler_run_count", count);		
        return editor.commit();
	}
	
	public static int getTestSchedulerRunCount(Context c){	    
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    // Returns 0 when unset. Updating it is a separate get and set, like the counters above.
	    return prefs.getInt("test_scheduler_run_count", 0);
	}
	
	public static boolean setTestSchedulerDataLimit(Context c,int limitMb){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putInt("test_scheduler_data_limit", limitMb);		
        return editor.commit();
	}
	
	public static int getTestSchedulerDataLimit(Context c){	    
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    // The limit is an int defaulting to 100, while the data count below is a long defaulting
	    // to 0. Comparing them needs the units implied by the parameter names, limitMb and bytes.
	    return prefs.getInt("test_scheduler_data_limit", 100);
	}
	
	public static boolean setTestSchedulerDataCount(Context c,long bytes){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putLong("test_scheduler_data_count", bytes);		
        return editor.commit();
	}
	
	public static long getTestSchedulerDataCount(Context c){	    
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    return prefs.getLong("test_scheduler_data_count", 0L);
	}
	
	public static boolean setShouldReloadInit(Context c,boolean isEnable){    	
		// Unlike its scheduler neighbours, this flag is opened with MODE_PRIVATE; it reads false
		// when unset.
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();			
	    editor.putBoolean("should_reload_init", isEnable);		
	    return editor.commit();
	}
	
	public static boolean getShouldReloadInit(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
	    return prefs.getBoolean("should_reload_init", false);
	}
	
	
	
	public static boolean getUseDarkTheme(Context c){
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);		
	    
		boolean darkMode = prefs.getBoolean("dark_mode",false);
				
		// dark theme stays until the alternative colors have been applied
		boolean applyNewColors = !prefs.getBoolean("alternative_interface_colors_updated",false);
		
		// Examples: dark_mode false with colors_updated false gives true, and dark_mode false with
		// colors_updated true gives false. Only that second combination yields false. No setter in
		// this class writes either key.
		if(darkMode || applyNewColors){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean getDarkMode(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    // Returns only the stored dark_mode value, so it can be false while getUseDarkTheme
	    // returns true.
	    return prefs.getBoolean("dark_mode",false);
	}
	
	
	public static boolean getAlternativeInterfaceColorsUpdated(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
	    return prefs.getBoolean("alternative_interface_colors_updated",false);
	}
	
	public static boolean setAppIsWorking(Context c,boolean flag){    	
		// These flags live in "bg_test_prefs", separate from "myPrefs"; each reads false when
		// absent.
		SharedPreferences preferences = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);			
		SharedPreferences.Editor editor = preferences.edit();			
        editor.putBoolean("app_is_working", flag);		
        return editor.commit();
	}
	
	public static boolean getAppIsWorking(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("app_is_working", false);
	}
	
	public static boolean setBgTestForceStop(Context c,boolean flag){    	
		SharedPreferences preferences = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putBoolean("bg_test_force_stop", flag);		
        return editor.commit();
	}
	
	public static boolean getBgTestForceStop(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("bg_test_force_stop", false);
	}
	
	public static boolean setCrowdTestingNew(Context c,boolean isEnable){    	
		SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        // This crowd flag is stored in "myPrefs", while the other crowd settings use
        // "bg_test_prefs". It defaults to true.
        editor.putBoolean("crowd_testing_new", isEnable);		
        return editor.commit();
	}
	
	public static boolean getCrowdTestingNew(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("crowd_testing_new", true);
	}
	
	public static boolean setCrowdInterval(Context c,int sec){    	
		SharedPreferences preferences = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        editor.putInt("crowd_interval", sec);		
        return editor.commit();
	}
	
	public static int getCrowdInterval(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        // default: 2 days in seconds
        return prefs.getInt("crowd_interval", 172800);
	}	
	
	public static boolean setCrowdNetType(Context c,int netType){    	
		SharedPreferences preferences = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        // Stored in "bg_test_prefs"; getCrowdNetType returns 1 when unset.
        editor.putInt("crowd_net_type", netType);		
        return editor.commit();
	}
	
	public static int getCrowdNetType(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("crowd_net_type", 1);
	}
	public static boolean setCrowdState(Context c, int state){    	
		SharedPreferences preferences = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);			
        SharedPreferences.Editor editor = preferences.edit();			
        // Stored in "bg_test_prefs"; getCrowdState also returns 1 when unset.
        editor.putInt("crowd_state", state);		
        return editor.commit();
	}	
	public static int getCrowdState(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("crowd_state", 1);
	}
	
	public static boolean setPrivacyPolicyDialogShown(Context c,boolean isEnable){    	
				SharedPreferences preferences = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);			
		         SharedPreferences.Editor editor = preferences.edit();			
		         // Reads false until the setter commits true under "privacy_policy_dialog_shown".
		         editor.putBoolean("privacy_policy_dialog_shown", isEnable);		
		         return editor.commit();
	}
	
	public static boolean getPrivacyPolicyDialogShown(Context c){		
		SharedPreferences prefs = c.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("privacy_policy_dialog_shown", false);
	}
	
}
