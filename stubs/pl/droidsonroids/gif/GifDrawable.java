/*
 * Stand-in for android-gif-drawable's GifDrawable (its native decoder is Android-only): shows the
 * first frame of the GIF as a still image, decoded by Android's BitmapFactory.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, BitmapFactory.decodeResource(res, id));
        if (getBitmap() == null) {
            throw new IOException("Cannot decode resource " + id);
        }
    }

    /**
     * A still frame has nothing to repeat, so the count has no effect.
     */
    public void setLoopCount(int loopCount) {
    }
}
