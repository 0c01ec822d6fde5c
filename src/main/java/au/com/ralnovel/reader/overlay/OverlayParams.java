/*
 * Parses an overlay link's URL into display settings and carries them between components as a
 * Parcelable. The settings are a resource name, behaviour flags, a position rectangle and a mask.
 * parse tries a long form with flags and coordinates first, then a short form holding only the
 * resource and the mask. When the URL gives no usable coordinates, the position is taken from the
 * link's own rectangle.
 */
package au.com.ralnovel.reader.overlay;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.ralnovel.core.LinkInfoExternal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OverlayParams implements Parcelable {

    /**
     * Group 1 is the resource, groups 2 to 6 hold one optional character each, groups 7 to 10
     * optional digit runs, and group 11 the rest as the mask.
     */
    private static final String OVERLAY_PATTERN = ".+://([^/]*)/([Y|N]?)/([Y|N]?)/([Y|N]?)/([Y|N]?)/([Y|N]?)/*(\\d*)/*(\\d*)/*(\\d*)/*(\\d*)/*(.*)";
    private static final String OVERLAY_PATTERN_SIMPLE = ".+://([^/]*)/(.*)";

    /**
     * True when the position was copied from link.rect rather than from URL coordinates.
     */
    public boolean isPositionFromLink;
    public boolean autoClose;
    public boolean shouldHaveCloseButton;
    public boolean shouldHaveControlBar;
    public boolean autoFullScreen;
    public String url;
    public String resource;
    public String mask;
    public float offsetX;
    public RectF position;
    public boolean autoPlay;

    private OverlayParams() {
    }

    private OverlayParams(Parcel in) {
        readFromParcel(in);
    }

    public static OverlayParams parse(LinkInfoExternal link) throws Exception {
        OverlayParams params = new OverlayParams();

        // After the resource the link holds: auto close, auto play, close button,
        // control bar and full screen flags (N|Y), then the position as
        // left, top, right, bottom (doubled), then the mask.

        Pattern r = Pattern.compile(OVERLAY_PATTERN, Pattern.CASE_INSENSITIVE);
        Pattern rs = Pattern.compile(OVERLAY_PATTERN_SIMPLE, Pattern.CASE_INSENSITIVE);

        Matcher m = r.matcher(link.url);
        Matcher ms = rs.matcher(link.url);
        if (m.matches() && m.find(0)) {
            params.url = m.group(0);
            params.resource = m.group(1);
            params.autoClose = fromStr(m.group(2), false);
            params.autoPlay = fromStr(m.group(3), false);
            params.shouldHaveCloseButton = fromStr(m.group(4), false);
            params.shouldHaveControlBar = fromStr(m.group(5), false);
            params.autoFullScreen = fromStr(m.group(6), false);
            try {
                // Empty coordinate groups make parseFloat throw NumberFormatException, which
                // switches to the link's rectangle instead.
                float y1 = 2 * Float.parseFloat(m.group(8));
                float y2 = 2 * Float.parseFloat(m.group(10));
                params.position = new RectF(2 * Float.parseFloat(m.group(7)), y1 < y2 ? y1 : y2, 2 * Float.parseFloat(m.group(9)), y1 < y2 ? y2 : y1);
            } catch (NumberFormatException ex) {
                params.isPositionFromLink = true;
                params.position = new RectF(link.rect);
            }

            // offsetX is set only in the long form; the short form leaves it at 0.
            params.offsetX = link.offsetX;
            params.mask = m.group(11);
        } else if (ms.matches() && ms.find(0)) {

            params.url = ms.group(0);
            params.resource = ms.group(1);
            params.mask = ms.group(2);
            params.isPositionFromLink = true;
            params.position = new RectF(link.rect);
        } else {
            throw new IllegalArgumentException("Invalid overlay link: " + link.url);
        }

        return params;
    }

    private static boolean fromStr(String str, boolean defaultValue) {
        if (str == null || str.isEmpty()) {
            return defaultValue;
        }

        // Any non-empty value other than "Y", in either case, gives false.
        return "Y".equalsIgnoreCase(str);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly, with booleans sent as bytes 1 or 0;
     * offsetX and isPositionFromLink are not written, so a copy read back holds 0 and false for
     * them.
     */
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(url);
        out.writeString(resource);
        out.writeByte((byte) (autoClose ? 1 : 0));
        out.writeByte((byte) (autoPlay ? 1 : 0));
        out.writeByte((byte) (shouldHaveCloseButton ? 1 : 0));
        out.writeByte((byte) (shouldHaveControlBar ? 1 : 0));
        out.writeByte((byte) (autoFullScreen ? 1 : 0));
        out.writeParcelable(position, flag);
        out.writeString(mask);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public OverlayParams createFromParcel(Parcel in) {
            return new OverlayParams(in);
        }

        public OverlayParams[] newArray(int size) {
            return new OverlayParams[size];
        }
    };

    private void readFromParcel(Parcel in) {
        url = in.readString();
        resource = in.readString();
        autoClose = in.readByte() == 1;
        autoPlay = in.readByte() == 1;
        shouldHaveCloseButton = in.readByte() == 1;
        shouldHaveControlBar = in.readByte() == 1;
        autoFullScreen = in.readByte() == 1;
        position = in.readParcelable(RectF.class.getClassLoader());
        mask = in.readString();
    }
}
