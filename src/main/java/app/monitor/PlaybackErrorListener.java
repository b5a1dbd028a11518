/*
 * Sends a preview player's error to GuidedTestAudio.onPlaybackFinished, which releases it only if
 * still current; returning true marks the error handled, so no completion callback follows.
 */
package app.monitor;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

/** Releases a guided-test preview player when playback fails. */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final GuidedTestAudio owner;

    public PlaybackErrorListener(GuidedTestAudio owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(@NonNull MediaPlayer player, int what, int extra) {
        owner.onPlaybackFinished(player);
        return true;
    }
}
