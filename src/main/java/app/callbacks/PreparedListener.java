/*
 * Forwards preparation to the stored c1_2 through its instance method a(MediaPlayer), while the
 * other MediaPlayer listeners here call static c1_2 methods.
 */
package app.callbacks;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.c1_2;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final c1_2 listener;

    public PreparedListener(c1_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        this.listener.a(player);
    }
}
