/*
 * Turns an uncaught exception into a plain-text crash report and ends the process. As a thread's
 * uncaught exception handler, it reads device and firmware fields from Build, joins them under
 * fixed headings with newline separators, starts ExceptionsHandlingActivity with the text and
 * kills its own process; the thrown exception is not put in the report.
 */
package au.com.ralnovel.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import au.com.ralnovel.pdfpush.ExceptionsHandlingActivity;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final String LINE_SEPARATOR = "\n";
	private final Context myContext;

	public ExceptionHandler(Context context) {
		myContext = context;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		final String brand = Build.BRAND;
		final String device = Build.DEVICE;
		final String model = Build.MODEL;
		final String id = Build.ID;
		final String product = Build.PRODUCT;
		final String sdk = Build.VERSION.SDK;
		final String release = Build.VERSION.RELEASE;
		final String incremental = Build.VERSION.INCREMENTAL;
        
		// The whole report travels as one string under the "error" extra key.
		final Intent intent = new Intent(myContext, ExceptionsHandlingActivity.class);
		intent.putExtra("error", 
				"************ UH OH, I'm crashed! ************" + LINE_SEPARATOR + 
				"I couldn't resolve a strange error. Please close me and try again." + LINE_SEPARATOR + LINE_SEPARATOR + 
				"************ DEVICE INFORMATION ***********" + LINE_SEPARATOR +
                "Brand: " + brand + LINE_SEPARATOR +
                "Device: " + device + LINE_SEPARATOR +
                "Model: " + model + LINE_SEPARATOR +
                "Id: " + id + LINE_SEPARATOR +
                "Product: " + product + LINE_SEPARATOR +
                LINE_SEPARATOR +
                "************ FIRMWARE ************" + LINE_SEPARATOR +
                "SDK: " + sdk + LINE_SEPARATOR +
                "Release: " + release + LINE_SEPARATOR +
                "Incremental: " + incremental + LINE_SEPARATOR                           
				);        	
		
		myContext.startActivity(intent);
		
		// The process ends right after the start request so the crashed app does not keep running,
		// and System.exit with status 10 follows as a second way of stopping.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
