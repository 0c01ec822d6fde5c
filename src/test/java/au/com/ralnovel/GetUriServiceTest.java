/*
 * Checks the service that looks up an issue's download uri by starting it with an issueId extra
 * and reading the replies it sends through LocalBroadcastManager on the kiosk broadcast action.
 * setUp starts a kiosk server, kept so tearDown can stop it, launches the app and registers a
 * receiver that appends each reply to a shared list. ask clears that list, starts the service as
 * the system would and waits for the first reply. The tests cover a known issue, a refused issue,
 * and two start commands on one service instance that must each be answered for their own issue.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import au.com.ralnovel.connection.GetUriForIssueDownloadService;
import au.com.ralnovel.pdfpush.KioskSingleton;
import au.com.ralnovel.utils.KioskConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kioskserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download uri service, started as the system would, answers by local broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GetUriServiceTest {

    private KioskServer server;
    /**
     * Shared by the receiver and the tests; it is cleared before each start so that replies to an
     * earlier start are never counted.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        App.reset();
        server = App.startServer();
        App.launch();
        // Registered on the application context with a filter for the kiosk action only, so any
        // other local broadcast never reaches the list.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(KioskConstants.BROADCAST_ACTION_NAME));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns only the first reply, so a second broadcast for the same start would go unchecked.
     */
    private Intent ask(String issueId) {
        broadcasts.clear();
        Context app = RuntimeEnvironment.getApplication();
        App.startService(new Intent(app, GetUriForIssueDownloadService.class).putExtra("issueId", issueId));
        // Blocks until the receiver has added at least one intent, which makes the get(0) below
        // valid.
        App.await(() -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    @Test
    public void knownIssueGetsItsDownloadUri() {
        // Asserted before asking, so a missing instance UUID fails on its own line rather than
        // showing up as a failed reply.
        assertNotNull(KioskSingleton.getInstance().getInstanceUUID());
        Intent answer = ask("dl_2026_12");

        // The default given to getBooleanExtra is the opposite of the expected value, so a reply
        // with no such extra fails; the 0 default for serviceTag works the same way.
        assertTrue(answer.getBooleanExtra("success", false));
        // The uri string has no scheme and is built from the server path, the issue id and a .zip
        // suffix.
        assertEquals("localhost:8743/issues/dl_2026_12.zip", answer.getStringExtra("uriString"));
        assertEquals("dl_2026_12", answer.getStringExtra("issueId"));
        assertEquals(4, answer.getIntExtra("serviceTag", 0));
    }

    @Test
    public void refusedIssueIsReportedWithAMessage() {
        Intent answer = ask("no_such_issue");

        // Here the default is true, so a missing success extra cannot pass as a refusal.
        assertFalse(answer.getBooleanExtra("success", true));
        assertNull(answer.getStringExtra("uriString"));
        assertNotNull(answer.getStringExtra("message"));
        assertEquals("no_such_issue", answer.getStringExtra("issueId"));
    }

    @Test
    public void twoQuickStartsAnswerEachForItsOwnIssue() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GetUriForIssueDownloadService.class);
        broadcasts.clear();
        // One service instance gets start ids 1 and 2 before any reply comes back, the second
        // through withIntent, so a service that let the later issueId overwrite the earlier one
        // would answer twice for the same issue.
        Robolectric.buildService(GetUriForIssueDownloadService.class, new Intent(start).putExtra("issueId", "dl_2026_12"))
                .create().startCommand(0, 1)
                .withIntent(new Intent(start).putExtra("issueId", "dl_2026_11")).startCommand(0, 2);
        App.await(() -> broadcasts.size() == 2);

        // The ids are gathered in a set because the two replies may arrive in either order.
        Set<String> issueIds = new HashSet<>();
        for (Intent answer : broadcasts) {
            issueIds.add(answer.getStringExtra("issueId"));
            // Each reply's uri must match its own issueId, not just any issue's.
            assertEquals("localhost:8743/issues/" + answer.getStringExtra("issueId") + ".zip", answer.getStringExtra("uriString"));
        }
        assertEquals(Set.of("dl_2026_12", "dl_2026_11"), issueIds);
    }
}
