/*
 * MediaPlayer info listener that passes the stored c1_2, the player, the info code and the extra
 * value to c1_2.a, and returns that boolean as it is.
 */
package app.callbacks;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.c1_2;

public final class MediaInfoListener implements MediaPlayer.OnInfoListener {
    public final c1_2 listener;

    public MediaInfoListener(c1_2 listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onInfo(MediaPlayer player, int code, int extra) {
        return c1_2.a(this.listener, player, code, extra);
    }
}
