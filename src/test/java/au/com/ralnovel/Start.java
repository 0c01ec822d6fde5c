/*
 * Runs the app's start-up end to end under Robolectric and prints what appears rather than
 * asserting. start launches KioskActivity against the kiosk server and prints the kiosk screen. It
 * then loads and opens the free sample in ReaderActivity and prints the reader. main runs this one
 * test through JUnitCore so it can be started as a program, and the server is stopped whether or
 * not a step fails.
 */
package au.com.ralnovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.reader.ReaderActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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
 * would, lets the start-up sync run and prints what the screen shows, then loads the free sample
 * issue, opens it in the reader and prints what the reader shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The TextListener prints JUnit's progress and failures to standard output; the exit
        // status is 0 when the run succeeded and 1 otherwise.
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        System.exit(core.run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        KioskServer server = App.startServer();
        try {
            KioskActivity activity = App.launch().get();
            print(activity);
            openFreeSample(activity);
        } finally {
            server.stop();
        }
    }

    /** Loads the free sample as a tap on LOAD does, then taps it and opens the reader it asks for. */
    private static void openFreeSample(KioskActivity activity) {
        // LOAD is clicked on the Free sample cell, and the wait ends once no shown cell has the
        // text Free sample.
        App.click(App.shownCell(activity, "Free sample"), "LOAD");
        App.await(() -> App.shownCell(activity, "Free sample") == null);
        GridView grid = activity.findViewById(R.id.gridview);
        // The loaded issue is the cell described only as [image]; its index serves as both the
        // grid child index and the item position for the click.
        int position = App.cells(activity).indexOf("[image]");
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The grid click starts the reader through an intent that Robolectric records; building
        // ReaderActivity from that intent opens the file named in its PDF_URL extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        App.settle();
        ViewPager pages = reader.findViewById(au.com.ralnovel.reader.R.id.reader_view);
        ViewPager thumbs = reader.findViewById(au.com.ralnovel.reader.R.id.thumbs_bar);
        // The page number is printed 1-based, so current item 0 reads as showing page 1.
        System.out.println("== Reader ==\nOpened: " + intent.getStringExtra("PDF_URL")
                + "\nAction bar:" + App.describe((View) reader.findViewById(au.com.ralnovel.reader.R.id.title).getParent())
                + "\nPages: " + pages.getAdapter().getCount() + ", showing page " + (pages.getCurrentItem() + 1)
                + "\nThumbnails: " + thumbs.getAdapter().getCount());
    }

    private static void print(KioskActivity activity) {
        StringBuilder out = new StringBuilder("== Kiosk screen ==\nToolbar:");
        out.append(App.describe(activity.findViewById(R.id.toolbar)));
        List<String> cells = App.cells(activity);
        out.append("\nIssues: ").append(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            out.append("\n  cell ").append(i + 1).append(": ").append(cells.get(i));
        }
        // File.list gives null for a missing covers directory, and Arrays.toString prints that as
        // null.
        out.append("\nCovers downloaded: ").append(Arrays.toString(new File(KioskSingleton.getInstance().coversDir).list()));
        out.append("\nToasts: ").append(App.toasts);
        out.append("\nDialogs showing:");
        // getShownDialogs lists dialogs that were ever shown, so isShowing keeps only those still
        // open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append(' ').append(dialog.getClass().getSimpleName());
            }
        }
        System.out.println(out);
    }
}
