/*
 * Numeric codes for connection failures: unsupported encoding or failed connection.
 */
package au.com.ralnovel.utils;

public class KioskErrors {

	public static int ERROR_CONNECT_UNSUPPORTED_ENCODE = 1;
	public static int ERROR_CONNECT_FAILED = 2;
	
}
