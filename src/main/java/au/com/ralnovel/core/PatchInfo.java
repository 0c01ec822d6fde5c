/*
 * Pairs copies of a page size and patch rectangle with a bitmap field that starts null.
 */
package au.com.ralnovel.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class PatchInfo {
    public Bitmap bitmap;
    public Point pageSize;
    public Rect patch;
    public PatchInfo(Point ps, Rect r) {
        pageSize = new Point(ps);
        patch = new Rect(r);
    }

}
