package au.com.ralnovel.core;

import android.graphics.RectF;

/**
 * Holds a link's hotspot as left, top, right, bottom; offsetX starts at 0.
 */
public class LinkInfo {
    /**
     * Bounding box of link from TL to BR corners.
     */
    public final RectF rect;

    public float offsetX;

    public LinkInfo(float l, float t, float r, float b) {
        rect=new RectF(l, t, r, b);
    }
}
