/*
 * Shows the reader's help text in a single padded text view, built in code with no layout file.
 */
package au.com.ralnovel.reader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Explains the reader's controls.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView help = new TextView(this);
        // The same dimension is used on all four sides, so the text sits evenly inset from the
        // screen edges.
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        help.setPadding(padding, padding, padding, padding);
        help.setText(R.string.help_text);
        setContentView(help);
    }
}
