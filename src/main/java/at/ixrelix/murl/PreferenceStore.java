/*
 * Stores string values under keys in the activity's private SharedPreferences, obtained through
 * Activity.getPreferences. Each method catches every exception and reports status as an int, 1 for
 * success and 0 for failure. A read returns an empty string when it fails or the key is absent.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	private Activity activity;

	public PreferenceStore(Activity activity) {
		super();
		this.activity = activity;
	}

	public int hasPreference(String key) {
		int result = 0;
		try {
		    SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
		    if(sp.contains(key)) result = 1;
		} catch(Exception e) {
			
		}
		return result;
	}

	public int setPreference(String key, String value) {
		int result = 0;
    	try { 
	        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
	        SharedPreferences.Editor ed = sp.edit();
	        ed.putString(key, value);
	        // commit writes synchronously, so a following getPreference sees the new value.
	        ed.commit();
			result = 1;
		} catch (Exception e) {
			
		}
		return result;
	}

	public String getPreference(String key) {
	    String result = "";
	    try {
	        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
	        // A missing key and a stored empty string both come back empty; use hasPreference to
	        // tell them apart.
	        result = sp.getString(key, "");
	    } catch(Exception e) {
	    }
		return result;
	}

	public int removePreference(String key) {
		int result = 0;
    	try { 
	        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
	        SharedPreferences.Editor ed = sp.edit();
	        ed.remove(key);
	        ed.commit();
			result = 1;
		} catch (Exception e) {
			
		}
		return result;
	}
	
}
