/*
 * Link rectangle that also carries a file spec, a target page number and a new-window flag, all
 * fixed at construction.
 */
package au.com.ralnovel.core;

public class LinkInfoRemote extends LinkInfo {
    public final String fileSpec;
    /**
     * Target page number.
     */
    public final int pageNumber;
    public final boolean newWindow;

    public LinkInfoRemote(float l, float t, float r, float b, String fileSpec, int p, boolean nw) {
        super(l, t, r, b);
        this.fileSpec=fileSpec;
        pageNumber = p;
        newWindow = nw;
    }

}
