package au.com.ralnovel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;

import kioskserver.KioskServer;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the kiosk server stand-in, launches KioskActivity in Robolectric as the launcher
 * would, lets the start-up sync run, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        System.exit(core.run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        KioskServer server = App.startServer();
        try {
            KioskActivity activity = Robolectric.buildActivity(KioskActivity.class).setup().get();
            App.settle();
            print(activity);
        } finally {
            server.stop();
        }
    }

    private static void print(KioskActivity activity) {
        StringBuilder out = new StringBuilder("== Kiosk screen ==\nToolbar:");
        collect(activity.findViewById(R.id.toolbar), out);
        GridView grid = activity.findViewById(R.id.gridview);
        out.append("\nIssues: ").append(grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.append("\n  cell ").append(i + 1).append(':');
            collect(grid.getAdapter().getView(i, null, grid), out);
        }
        out.append("\nCovers downloaded: ").append(java.util.Arrays.toString(
                new java.io.File(KioskSingleton.getInstance().coversDir).list()));
        out.append("\nToasts: ").append(App.toasts);
        out.append("\nDialogs showing: ");
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append(dialog.getClass().getSimpleName()).append(' ');
            }
        }
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view.getContentDescription() != null) {
            out.append(" [").append(view.getContentDescription()).append(']');
        } else if (view instanceof android.widget.ImageView) {
            out.append(" [image]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
