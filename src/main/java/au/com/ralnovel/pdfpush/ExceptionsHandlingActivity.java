/*
 * Crash screen that shows the device report it receives in its intent, placed in a scrolling view
 * so a long report can be read in full.
 */
package au.com.ralnovel.pdfpush;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the device report that ExceptionHandler sends in the "error" extra.
 */
public class ExceptionsHandlingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView error = new TextView(this);
        // A missing "error" extra yields null, and the text view then shows nothing.
        error.setText(getIntent().getStringExtra("error"));
        // The report can be longer than the screen, so the text sits inside a ScrollView.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(error);
        setContentView(scrollView);
    }
}
