/*
 * Stand-in for android-gif-drawable's GifImageView (its native decoder is Android-only): a plain
 * ImageView, which shows a GifDrawable as its still first frame.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
