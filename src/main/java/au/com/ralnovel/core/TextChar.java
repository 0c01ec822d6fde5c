/*
 * Pairs one character with the rectangle it occupies, held as a RectF.
 */
package au.com.ralnovel.core;

import android.graphics.RectF;

public class TextChar extends RectF {
    public char c;
    public TextChar(float l, float t, float r, float b, char e) {
        super(l,t,r,b);
        c = e;
    }
}
