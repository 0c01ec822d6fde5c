package au.com.ralnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.RadioGroup;

import au.com.ralnovel.pdfpush.KioskActivity;
import au.com.ralnovel.pdfpush.MyApplication;
import au.com.ralnovel.pdfpush.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    @Test
    public void kioskScreenStartsWithToolbarBannerAndEmptyGrid() throws Exception {
        App.reset();
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(activity.findViewById(R.id.btn_connect));
        assertEquals(3, ((RadioGroup) activity.findViewById(R.id.seg_issues)).getChildCount());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.banner).getView());
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(0, grid.getAdapter().getCount());
    }
}
