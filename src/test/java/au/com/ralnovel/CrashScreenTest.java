/*
 * Checks that an uncaught exception on any thread reaches the app's crash handler. The handler
 * starts the crash screen, and that screen shows the device report. Because the handler also exits
 * the process, the test swaps in a security manager that turns the exit into an exception, lets a
 * thread crash, then restores the manager. It then opens the activity from the intent the handler
 * started.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.ralnovel.pdfpush.ExceptionsHandlingActivity;
import au.com.ralnovel.utils.ExceptionHandler;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception reaches the crash screen with the device report. */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionShowsTheDeviceReport() throws Exception {
        // MyApplication installs this handler when the test application is created.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);

        // The handler ends the process; the test JVM must survive it.
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws, so System.exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission is allowed, including restoring the previous manager
            // afterwards.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // Waiting for the thread ensures the handler has finished before the started intent is
        // read.
        crashing.join();
        System.setSecurityManager(previous);

        // Robolectric records the activity the handler started instead of launching it, so the
        // test builds it from that same intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionsHandlingActivity.class.getName(), intent.getComponent().getClassName());
        ExceptionsHandlingActivity activity = Robolectric.buildActivity(ExceptionsHandlingActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The screen's content is a ScrollView holding one TextView, as ExceptionsHandlingActivity
        // builds it.
        TextView report = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertTrue(report.getText().toString().contains("************ DEVICE INFORMATION ***********"));
    }
}
