/*
 * Forwards each MediaPlayer completion to the static c1_2.a, passing the c1_2 instance captured at
 * construction and the player that finished playback.
 */
package app.callbacks;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.c1_2;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final c1_2 listener;

    public CompletionListener(c1_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        c1_2.a(this.listener, player);
    }
}
