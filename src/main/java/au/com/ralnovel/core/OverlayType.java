package au.com.ralnovel.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Link kinds taken from a url scheme; one kind may accept several schemes.
 */
public enum OverlayType {
    /**
     * HTTP link.
     */
    HTTP("http"),
    /**
     * HTTPS link.
     */
    HTTPS("https"),
    /**
     * Mail link.
     */
    MAIL("mailto"),
    /**
     * Slideshow link.
     */
    SLIDESHOW("slideshow", "slideshow-auto"),
    /**
     * Video link.
     */
    VIDEO("video"),
    /**
     * HTML link.
     */
    HTML("html"),
    /**
     * Unknown link type.
     */
    UNRECOGNIZED("");

    private Set<String> schemes;

    OverlayType(String... schemes) {
        this.schemes = new HashSet<String>(Arrays.asList(schemes));
    }

    /**
     * Builds {@link OverlayType} from URI scheme.
     * @param url URI string starting with its scheme followed by a colon.
     * @return {@link OverlayType} corresponds to {@code Uri#getScheme()}.
     */
    public static OverlayType fromUrl(String url) {
        // A null or empty url, or one without a colon, is UNRECOGNIZED.
        if (url == null || url.length() == 0 || url.indexOf(':') < 0) {
            return UNRECOGNIZED;
        }
        // The scheme is everything before the first colon, lowercased, so "HTTP:x" is HTTP and
        // "slideshow-auto:x" is SLIDESHOW.
        String scheme = url.substring(0, url.indexOf(':')).toLowerCase();
        if(HTTP.schemes.contains(scheme)) {
            return HTTP;
        }
        if(HTTPS.schemes.contains(scheme)) {
            return HTTPS;
        }
        if(MAIL.schemes.contains(scheme)) {
            return MAIL;
        }
        if(SLIDESHOW.schemes.contains(scheme)) {
            return SLIDESHOW;
        }
        if(VIDEO.schemes.contains(scheme)) {
            return VIDEO;
        }
        if(HTML.schemes.contains(scheme)) {
            return HTML;
        }
        // UNRECOGNIZED's own scheme set is never checked; any other scheme, including an empty
        // one, lands here.
        return UNRECOGNIZED;
    }
}
