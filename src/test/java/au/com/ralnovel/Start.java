package au.com.ralnovel;

import android.app.Dialog;

import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import kioskserver.KioskServer;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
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
            print(App.launch().get());
        } finally {
            server.stop();
        }
    }

    private static void print(KioskActivity activity) {
        StringBuilder out = new StringBuilder("== Kiosk screen ==\nToolbar:");
        out.append(App.describe(activity.findViewById(R.id.toolbar)));
        List<String> cells = App.cells(activity);
        out.append("\nIssues: ").append(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            out.append("\n  cell ").append(i + 1).append(": ").append(cells.get(i));
        }
        out.append("\nCovers downloaded: ").append(Arrays.toString(new File(KioskSingleton.getInstance().coversDir).list()));
        out.append("\nToasts: ").append(App.toasts);
        out.append("\nDialogs showing:");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append(' ').append(dialog.getClass().getSimpleName());
            }
        }
        System.out.println(out);
    }
}
