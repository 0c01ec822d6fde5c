package au.com.ralnovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.ralnovel.core.ReaderCore;
import au.com.ralnovel.pdfpush.DownloadSingleton;
import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;
import au.com.ralnovel.pdfpush.VolleySingleton;
import au.com.ralnovel.reader.ReaderActivity;
import au.com.ralnovel.reader.view.ReaderView;

import com.android.billingclient.api.TestStore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import kioskserver.KioskServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android system's part for tests and the start: runs the services the app starts,
 * idles the main looper, and clears the app's process-wide singletons between tests (Robolectric
 * makes a new Application for each test, but static fields stay).
 */
public final class App {

    /** Toast texts seen by settle and await, in order. */
    public static final List<String> toasts = new ArrayList<>();

    private App() {
    }

    public static KioskServer startServer() throws Exception {
        return startServer(Paths.get("stubs/catalogue"));
    }

    public static KioskServer startServer(Path catalogue) throws Exception {
        return new KioskServer(catalogue).start(Paths.get("target/kiosk-server.p12"), "kiosk-stand-in");
    }

    /** Copies the stand-in's sample issue content into a fresh issue folder; returns its PDF. */
    public static File sampleIssue() throws IOException {
        Path source = Paths.get("stubs/catalogue/content/sample");
        Path target = Files.createTempDirectory("issue").resolve("sample");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(source.relativize(file).toString()));
            }
        }
        return target.resolve("sample.pdf").toFile();
    }

    /** Opens the reader on a PDF as the kiosk's tap does, and lets the pages render. */
    public static ActivityController<ReaderActivity> openReader(File pdf) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("PDF_URL", pdf.getPath()).putExtra("PDF_TITLE", "Sample");
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Taps the reader at a point given in page units of the current page, as a finger would. */
    public static void tapPage(ReaderView reader, float pageX, float pageY) {
        ViewGroup page = reader.findViewWithTag(reader.getCurrentItem());
        View pageView = page.getChildAt(0);
        float scale = pageView.getWidth() / ReaderCore.getInstance().getPageSize(reader.getCurrentItem()).x;
        tap(reader, pageView.getLeft() + pageX * scale, pageView.getTop() + pageY * scale);
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The content of the popup shown last (the reader's PopupMenu puts a pointer above it). */
    public static View popupContent() {
        ViewGroup container = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((ViewGroup) container.getChildAt(1)).getChildAt(0);
    }

    /** Installs a media store, as a device has one, for the reader's share. */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Launches the kiosk screen as the launcher would and lets the start-up work run. */
    public static ActivityController<KioskActivity> launch() {
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
        settle();
        return controller;
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** What each grid cell shows, as the adapter builds it: "[image] [BUY] [title]". */
    public static List<String> cells(Activity activity) {
        GridView grid = activity.findViewById(R.id.gridview);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            cells.add(describe(grid.getAdapter().getView(i, null, grid)).trim());
        }
        return cells;
    }

    /** The grid cell of an issue, as the adapter builds it. */
    public static View cell(Activity activity, String displayName) {
        GridView grid = activity.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (describe(cell).contains("[" + displayName + "]")) {
                return cell;
            }
        }
        throw new AssertionError("No cell for " + displayName);
    }

    /** The grid's on-screen cell of an issue, or null when it shows none. */
    public static View shownCell(Activity activity, String displayName) {
        GridView grid = activity.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (describe(grid.getChildAt(i)).contains("[" + displayName + "]")) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks the first view in the tree that shows this text. */
    public static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (describe(((ViewGroup) root).getChildAt(i)).contains("[" + text + "]")) {
                    click(((ViewGroup) root).getChildAt(i), text);
                    return;
                }
            }
        }
        throw new AssertionError("Nothing shows " + text);
    }

    /** Puts issues in the store as the server would send them: id, name, issue date, free, price. */
    public static void seed(String... rows) throws Exception {
        JSONArray issues = new JSONArray();
        for (String row : rows) {
            String[] f = row.split("\\|");
            issues.put(new JSONObject().put("modifiedOn", f[2]).put("dbStatus", "added").put("productId", f[0])
                    .put("displayName", f[1]).put("description", f[1]).put("issueDate", f[2])
                    .put("isFree", Boolean.parseBoolean(f[3])).put("issuePrice", f[4]));
        }
        KioskSingleton.getInstance().upsertData(issues);
    }

    /** The visible texts of a view tree, an image as [image] and a text-less button by its description. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view.getContentDescription() != null) {
            out.append(" [").append(view.getContentDescription()).append(']');
        } else if (view instanceof ImageView) {
            out.append(" [image]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{KioskSingleton.class, DownloadSingleton.class, VolleySingleton.class,
                ReaderCore.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        toasts.clear();
        TestStore.clear();
    }

    /** Runs started services and main looper work until nothing happens for a second. */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30_000;
        while (System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                return;
            }
        }
    }

    /** Like settle, but stops as soon as the condition holds; fails after 30 seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            step();
        }
    }

    private static boolean step() {
        boolean busy = false;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
            busy = true;
        }
        // The main looper's clock moves with the steps, so layout passes and delayed posts run too.
        busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (int i = toasts.size(); i < shown.size(); i++) {
            toasts.add(ReflectionHelpers.getField(shadowOf(shown.get(i)), "text"));
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    public static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
