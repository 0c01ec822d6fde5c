/*
 * Link rectangle that carries a target page number alongside the bounds kept by LinkInfo.
 */
package au.com.ralnovel.core;

public class LinkInfoInternal extends LinkInfo {
    /**
     * Target page number.
     */
    public final int pageNumber;

    public LinkInfoInternal(float l, float t, float r, float b, int p) {
        super(l, t, r, b);
        pageNumber = p;
    }

}
