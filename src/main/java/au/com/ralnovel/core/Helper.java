package au.com.ralnovel.core;

import android.graphics.BitmapFactory;
import android.graphics.Point;

public class Helper {
    /**
     * Get actual page number that corresponds to real pdf file page numbering taking into account PageMode property.
     * For {@link PageMode#DOUBLE_PAGES DOUBLE_PAGE} mode:
     * 1, 2 -> 1
     * 3, 4 -> 2
     * 5, 6 -> 3
     * @param pm Chosen PageMode.
     * @param pageNumber Number of the page (1..n).
     * @return Actual page in pdf document.
     */
    public static int getActualPage(PageMode pm, int pageNumber) {
        // Page 0 maps to 0 in every mode.
        if (pageNumber == 0) {
            return 0;
        }
        int pn1 = pageNumber;
        // Any mode other than DOUBLE_PAGES returns the page unchanged.
        if (PageMode.DOUBLE_PAGES.equals(pm)) {
            if (pn1 % 2 == 0) {
                pn1 /= 2;
            } else {
                pn1 /= 2;
                pn1 += 1;
            }
        }
        return pn1;
    }

    /**
     * Given bitmap options (size) and target size to display on screen, computes a power-of-two sample size.
     * @param options Bitmap options holding the decoded image bounds.
     * @param displaySize Target size of the decoded bitmap.
     * @return inSampleSize to be used in options object for decoding
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, Point displaySize) {
        int inSampleSize = 1;

        int height = options.outHeight;
        int width = options.outWidth;

        // Example: a 4000x3000 image with a 1000x750 target halves to 2000x1500; at 2, 1500/2=750
        // is not above 750, so 2 is returned.
        if (height > displaySize.y || width > displaySize.x) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            do {
                // Runs at least once when the image exceeds the target in either dimension, so the
                // result is 1 or a power of two of at least 2.
                inSampleSize *= 2;
            } while ((halfHeight / inSampleSize) > displaySize.y && (halfWidth / inSampleSize) > displaySize.x);
        }
        return inSampleSize;
    }
}
