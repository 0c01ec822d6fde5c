/*
 * Checked exception that carries a string error code beside its message, so callers can branch on
 * the code.
 */
package au.com.ralnovel.utils;

public class KioskException extends Exception {
	 public static final String errorKioskConnection = "ERROR_KIOSK_SETTINGS_JSON_FORMAT";	 
	 public static final String errorKioskSettingsNotFound = "ERROR_KIOSK_SETTINGS_NOT FOUND";
	 public static final String errorKioskSettingsInternal = "ERROR_KIOSK_SETTINGS_INTERNAL";
	 public static final String errorKioskSettingsJSONFormat = "ERROR_KIOSK_SETTINGS_JSON_FORMAT";
	   
	 private String errorCode = "UNKNOWN_EXCEPTION";	 

	 /**
	  * The code given here always replaces the field's default, even when it is null.
	  */
	 public KioskException(String _errorCode, String message) {
		 super(message);
		 errorCode = _errorCode;
	 }

	  public String getErrorCode() {
		  return errorCode;
	  }
	
}
