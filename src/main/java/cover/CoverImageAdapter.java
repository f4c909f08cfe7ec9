package cover;

import android.content.Context;
import android.widget.ImageView;

/**
 * Supplies CoverView's overlapping images: creates each ImageView and binds one item into it.
 * Subclasses implement bindImage.
 */
public abstract class CoverImageAdapter {

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }

    public void displayImage(Context context, ImageView view, Object item) {
        bindImage(context, view, item);
    }

    public abstract void bindImage(Context context, ImageView view, Object item);
}
