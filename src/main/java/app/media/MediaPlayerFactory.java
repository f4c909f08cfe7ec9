/*
 * Creates a new Android MediaPlayer tied to the given context on each call.
 */
package app.media;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.annotation.NonNull;

public abstract class MediaPlayerFactory {

    public static MediaPlayer create(@NonNull Context context) {
        return new MediaPlayer(context);
    }
}
