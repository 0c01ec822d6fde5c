/*
 * Checks how the kiosk screen starts and how a server sync behaves when the screen is refreshed
 * and rotated. The first test builds the activity without a server and expects the connect button,
 * three filter buttons, a banner fragment with a view and an empty grid. The second starts a kiosk
 * server and checks that pressing connect and then recreating the activity each close the progress
 * dialog shown before them. It then checks that the recreated activity receives the three synced
 * issues and owns the latest dialog, which is already closed.
 */
package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.GridView;
import android.widget.RadioGroup;

import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.MyApplication;
import au.com.ralnovel.pdfpush.R;

import kioskserver.KioskServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    @Test
    public void kioskScreenStartsWithToolbarBannerAndEmptyGrid() throws Exception {
        App.reset();
        // setup() drives the activity through its creation and resume steps, so the views and the
        // banner fragment exist when they are queried.
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(activity.findViewById(R.id.btn_connect));
        assertEquals(3, ((RadioGroup) activity.findViewById(R.id.seg_issues)).getChildCount());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.banner).getView());
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void refreshAndRotationDuringSyncLeaveOneDialogAndTheNewScreenGetsTheResults() throws Exception {
        App.reset();
        KioskServer server = App.startServer();
        try {
            ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
            // The dialog shown during setup is kept, so the test can check that pressing connect
            // closes it instead of stacking a second one.
            Dialog registering = ShadowDialog.getLatestDialog();
            controller.get().findViewById(R.id.btn_connect).performClick();
            assertFalse(registering.isShowing());

            Dialog again = ShadowDialog.getLatestDialog();
            // recreate destroys the activity and builds a new one while the sync may still be
            // running; the dialog of the old screen must not stay open.
            controller.recreate();
            assertFalse(again.isShowing());
            App.settle();
            // Settling lets the sync finish; its three issues must reach the new activity's grid,
            // not the destroyed one.
            assertEquals(3, App.cells(controller.get()).size());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // A dialog's context wraps the activity it was built for, so its base context
            // identifies which screen created the latest dialog.
            assertSame(controller.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        } finally {
            // Stopping the server in finally keeps it from outliving a failed assertion.
            server.stop();
        }
    }
}
