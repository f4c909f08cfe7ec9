/*
 * MediaPlayer error listener that forwards the stored c1_2, the player and the what and extra
 * codes to c1_2.b.
 */
package app.callbacks;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.c1_2;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final c1_2 listener;

    public MediaErrorListener(c1_2 listener) {
        this.listener = listener;
    }

    /**
     * Under the Android contract, returning false here makes MediaPlayer also call its completion
     * listener.
     */
    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        return c1_2.b(this.listener, player, what, extra);
    }
}
