/*
 * Loads the app's kiosk settings from the bundled resource res/raw/settings.json into public
 * fields when an instance is built.
 */
package au.com.ralnovel.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class KioskSettings {

	private JSONObject mSettings;
	
	public String bundleId;
	public boolean hasPurchases;
	public boolean hasSubscriptions;
	public boolean hasPurchasesElsewhere;
	public boolean isTest;
	public String lastConnectedColor;
	public boolean isFreeMagazine;
	public String hostURL;
	public String databaseAuthority;

	public KioskSettings() {
		
		// A load failure is only logged, so the object still exists with whichever fields were set
		// before the failure and defaults for the rest.
		try {
			readJSONSettings();
		} catch(KioskException e) {
	    	Log.d("Failed loading settings", e.getMessage());		
		}
		
	}

	/**
	 * Reads the resource as UTF-8 text, parses it as JSON and copies values from its "settings"
	 * object. Read errors are reported with the not-found code, close errors with the internal
	 * code, and bad or missing JSON with the JSON format code.
	 */
	private void readJSONSettings() throws KioskException {
		
	    InputStream inputStream = getClass()
	    								.getClassLoader()
	    								.getResourceAsStream("res/raw/settings.json");

	    Writer writer = new StringWriter();
	    char[] buffer = new char[1024];
	    String settingsJSON;
	    try {
	        Reader reader = new BufferedReader(
	                new InputStreamReader(inputStream, "UTF-8"));
	        int n;
	        // Each read fills up to 1024 chars, and only the n chars actually read are written, so
	        // a last partial chunk of, say, 300 chars adds no leftovers.
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	    } catch(IOException e) {
	    	throw new KioskException(KioskException.errorKioskSettingsNotFound, e.getLocalizedMessage());
	    } finally {
	    	try {
				inputStream.close();
			} catch (IOException e) {
		    	// An exception thrown in finally takes the place of one already thrown from the
		    	// try block, so a close failure hides a read failure.
		    	throw new KioskException(KioskException.errorKioskSettingsInternal, e.getLocalizedMessage());
			}
	    }
	    settingsJSON = writer.toString();

	    try {
	    
	    	mSettings = new JSONObject(settingsJSON);
	    	// The settings are nested under a top-level "settings" key, and the parsed object is
	    	// replaced by that inner object.
	    	mSettings = mSettings.getJSONObject("settings");

	    	// get individual settings
			bundleId = mSettings.getString("bundleId");
			// Any nonzero number turns a flag on: 0 gives false, while 1 or 2 both give true.
			hasPurchases = (mSettings.getInt("hasPurchases") == 0) ? false : true;
			hasSubscriptions = (mSettings.getInt("hasSubscriptions") == 0) ? false : true;
			hasPurchasesElsewhere = (mSettings.getInt("hasPurchasesElsewhere") == 0) ? false : true;
			isTest = (mSettings.getInt("isTest") == 0) ? false : true;
			// Fields are set in order, so if "lastConnectedColor" is missing, the fields above
			// keep their new values and the fields below stay unset.
			lastConnectedColor = mSettings.getString("lastConnectedColor");
			isFreeMagazine = (mSettings.getInt("isFreeMagazine") == 0) ? false : true;
			hostURL = mSettings.getString("hostURL");

	    	
	    } catch (JSONException e) {
	    	throw new KioskException(KioskException.errorKioskSettingsJSONFormat, e.getLocalizedMessage());
		}

		
	}
	
}
