/*
 * When a review player finishes, the listener checks under the store's lock that the player is
 * still the store's preview and that its token equals the current preview generation, and only
 * then clears the preview. The finished player is released either way, and a review-completed
 * event is recorded only for playback the listener still owned.
 */
package app.monitor;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;

import core.KeyValue;
import util.Maps;

/** Reports the end of a caregiver recording review when its player completes. */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final CaregiverRecordingStore owner;

    public final RecordingTarget target;

    /**
     * Generation captured when this playback started; once the store's generation differs,
     * completion only releases the player.
     */
    public final long playToken;

    /**
     * The player argument is not kept; ownership is checked against the player passed to
     * onCompletion.
     */
    public PlaybackCompletionListener(
        @NonNull CaregiverRecordingStore owner,
        @NonNull MediaPlayer player,
        @NonNull RecordingTarget target,
        long playToken
    ) {
        this.owner = owner;
        this.target = target;
        this.playToken = playToken;
    }

    @Override
    public final void onCompletion(@NonNull MediaPlayer finished) {
        boolean ownsPlayback;
        synchronized (owner) {
            ownsPlayback = owner.previewPlayer == finished
                && playToken == owner.previewGeneration.value;
            if (ownsPlayback) {
                owner.previewPlayer = null;
            }
        }
        // Release runs outside the lock and its failures are ignored.
        try {
            finished.release();
        } catch (Throwable ignored) {
        }
        if (ownsPlayback) {
            NativeEventLog.recordEvent(
                "caregiverRecordingReviewCompleted",
                "Caregiver recording review finished.",
                Maps.readOnlyMapOf(
                    new KeyValue("recordingId", target.id),
                    new KeyValue("name", owner.getDisplayName(target))
                )
            );
        }
    }
}
