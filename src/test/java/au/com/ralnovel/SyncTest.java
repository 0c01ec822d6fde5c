package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;

import au.com.ralnovel.connection.GcmIntentService;
import au.com.ralnovel.connection.KioskInitService;
import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.pdfpush.R;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kioskserver.KioskServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up sync, refresh and the push token, against the kiosk server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @Test
    public void firstRunRegistersSyncsIssuesAndCoversIntoTheGrid() throws Exception {
        KioskServer server = App.startServer();
        try {
            KioskActivity activity = App.launch().get();
            KioskSingleton kiosk = KioskSingleton.getInstance();

            // Launch alone registers the instance, syncs three issues and downloads every cover,
            // so no id is missing.
            assertNotNull(kiosk.getInstanceUUID());
            assertEquals(3, kiosk.getAllGridIssueInfos().size());
            assertEquals(0, kiosk.getMissingCoverIds().size());
            String[] covers = new File(kiosk.coversDir).list();
            // File.list has no defined order, so the names are sorted before comparing.
            Arrays.sort(covers);
            assertEquals(Arrays.asList("dl_2026_11.jpg", "dl_2026_12.jpg", "dl_free_sample.jpg"), Arrays.asList(covers));
            // Cells read newest issue first with the free sample last; only the free sample shows
            // LOAD, and the others show [...].
            assertEquals(Arrays.asList("[image] [...] [December 2026]", "[image] [...] [November 2026]",
                    "[image] [LOAD] [Free sample]"), App.cells(activity));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedRegistrationKeepsNoInstanceAndToasts() throws Exception {
        Path catalogue = Files.createTempDirectory("catalogue");
        // A catalogue naming another bundleId and no issues makes registration fail. No UUID is
        // kept, and the toast must begin with that exact text, double space included.
        Files.write(catalogue.resolve("catalogue.json"), "{\"bundleId\": \"other.app\", \"issues\": []}".getBytes());
        KioskServer server = App.startServer(catalogue);
        try {
            App.launch();

            assertNull(KioskSingleton.getInstance().getInstanceUUID());
            assertTrue(App.toasts.get(0).startsWith("Can not register the  app."));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedCoverDownloadsAreReportedAsAFailure() throws Exception {
        Path catalogue = Files.createTempDirectory("catalogue");
        // Only catalogue.json is copied, with no covers folder, so every cover download fails.
        Files.copy(Paths.get("stubs/catalogue/catalogue.json"), catalogue.resolve("catalogue.json"));
        KioskServer server = App.startServer(catalogue);
        try {
            App.launch();
            List<Bundle> results = new CopyOnWriteArrayList<>();
            // The service is started directly with requestType 3. A ResultReceiver with a null
            // handler calls onReceiveResult on the sending thread, so results go into a
            // thread-safe list that App.await polls.
            App.startService(new Intent(RuntimeEnvironment.getApplication(), KioskInitService.class)
                    .putExtra("requestType", 3).putExtra("receiver", new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            results.add(resultData);
                        }
                    }));
            App.await(() -> !results.isEmpty());

            // The service reports success as false, and all three issue covers stay listed as
            // missing.
            assertFalse(results.get(0).getBoolean("success"));
            assertEquals(3, KioskSingleton.getInstance().getMissingCoverIds().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refreshResyncsOnlineAndToastsOffline() throws Exception {
        Path catalogue = Files.createTempDirectory("catalogue");
        // Covers and catalogue are copied so the test can add an issue to the served catalogue
        // while the app runs.
        Files.createDirectories(catalogue.resolve("covers"));
        for (String cover : new File("stubs/catalogue/covers").list()) {
            Files.copy(Paths.get("stubs/catalogue/covers", cover), catalogue.resolve("covers").resolve(cover));
        }
        Path json = Files.copy(Paths.get("stubs/catalogue/catalogue.json"), catalogue.resolve("catalogue.json"));
        KioskServer server = App.startServer(catalogue);
        KioskActivity activity = App.launch().get();
        // The catalogue gains an issue while the app runs.
        Files.copy(Paths.get("stubs/catalogue/covers/dl_2026_12.jpg"), catalogue.resolve("covers/dl_2027_01.jpg"));
        // The new issue is spliced in as the first element of the issues array by replacing its
        // opening bracket, with a comma before the old first entry; its cover was copied as
        // dl_2027_01.jpg.
        Files.write(json, new String(Files.readAllBytes(json)).replace("\"issues\": [", "\"issues\": [{\"productId\": \"dl_2027_01\", "
                + "\"displayName\": \"January 2027\", \"description\": \"New year\", \"issueDate\": \"2027-01-01T00:00:00.000Z\", "
                + "\"modifiedOn\": \"2027-01-02T08:00:00.000Z\", \"dbStatus\": \"added\", \"issuePrice\": \"3.99\", "
                + "\"isFree\": false, \"content\": \"sample\"},").getBytes());
        try {
            // A refresh puts the new issue at the top of the grid and downloads its cover.
            activity.findViewById(R.id.btn_connect).performClick();
            App.settle();
            assertEquals("[image] [...] [January 2027]", App.cells(activity).get(0));
            assertTrue(new File(KioskSingleton.getInstance().coversDir, "dl_2027_01.jpg").isFile());

            // Nothing new and no cover missing: the service reports from its own thread.
            activity.findViewById(R.id.btn_connect).performClick();
            App.settle();
            assertEquals(4, App.cells(activity).size());
            // After the second refresh there are still four cells, and no activity was started.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
        }

        // The server is already stopped and App.offline is set, so a refresh toasts the connection
        // message.
        App.offline();
        activity.findViewById(R.id.btn_connect).performClick();
        App.settle();
        assertTrue(App.toasts.contains("Please check Internet connection and try again."));

        // The purchases button is checked by the toast it shows.
        activity.findViewById(R.id.btn_purchases).performClick();
        App.settle();
        assertTrue(App.toasts.contains("btnPurchases clicked"));
    }

    @Test
    public void pushTokenIsSentAndStoredWithTheAppVersion() throws Exception {
        KioskServer server = App.startServer();
        try {
            App.launch();
            Context app = RuntimeEnvironment.getApplication();
            // Launch sends the push token to the server under the instance UUID and stores it,
            // with app version 2, in the KioskActivity preferences.
            String token = FirebaseInstanceId.getInstance().getToken();

            assertEquals(token, server.pushToken(KioskSingleton.getInstance().getInstanceUUID()));
            SharedPreferences prefs = app.getSharedPreferences("KioskActivity", Context.MODE_PRIVATE);
            assertEquals(token, prefs.getString(KioskActivity.PROPERTY_REG_ID, null));
            assertEquals(2, prefs.getInt("appVersion", 0));

            // Starting GcmIntentService must leave the token unchanged.
            App.startService(new Intent(app, GcmIntentService.class));
            assertEquals(token, FirebaseInstanceId.getInstance().getToken());
        } finally {
            server.stop();
        }
    }
}
