/*
 * Link rectangle pointing to a URL. Its overlay type is worked out once, in the constructor, from
 * the text before the first colon. For example, "mailto:x" gives MAIL, while a null URL or one
 * without a colon gives UNRECOGNIZED.
 */
package au.com.ralnovel.core;

public class LinkInfoExternal extends LinkInfo {
    /**
     * External link.
     */
    public final String url;
    /**
     * Determined type specified in URL.
     */
    public final OverlayType overlayType;


    public LinkInfoExternal(float l, float t, float r, float b, String u) {
        super(l, t, r, b);
        url = u;
        overlayType = OverlayType.fromUrl(u);
    }

    @Override
    public String toString() {
        return "LinkInfoExternal{" +
                "rect='" + rect.toShortString() + '\'' +
                "url='" + url + '\'' +
                ", overlayType=" + overlayType +
                '}';
    }
}
