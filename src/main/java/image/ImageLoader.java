package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import app.logging.Logger;

/**
 * Loads the app's flag images into an ImageView. Callers pass asset URLs
 * (file:///android_asset/flagicons/XX.png); a missing file leaves the view empty.
 */
public final class ImageLoader {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private ImageLoader() {
    }

    public static void load(Context context, String url, ImageView view) {
        if (url == null || !url.startsWith(ASSET_PREFIX)) {
            return;
        }
        try (InputStream in = context.getAssets().open(url.substring(ASSET_PREFIX.length()))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            view.setImageBitmap(bitmap);
        } catch (IOException e) {
            Logger.log("ImageLoader", "no image " + url);
        }
    }
}
