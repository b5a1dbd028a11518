/*
 * kind, set by the constructor that ran, picks one of two error paths. For a caregiver recording
 * preview (kind 0) it clears the store's preview under lock only when player and token still
 * match, releases the failed player, and logs a playbackError event for a matched player. For the
 * foreground service (kind 1) it cancels the watchdog and, when the token equals the current
 * playback generation, stores a PlaybackError in responseError unless one is already there. Both
 * paths return true, so the player treats the error as handled.
 */
package app.monitor;

import android.media.MediaPlayer;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles player errors for caregiver recording previews and for the foreground service's
 * response playback.
 */
public final class RecordingErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;

    public final Object owner;

    public final long token;

    /**
     * The player argument is not stored; kind 0 matches against the player passed to onError.
     */
    public RecordingErrorListener(CaregiverRecordingStore owner, MediaPlayer player, long token) {
        this.kind = 0;
        this.owner = owner;
        this.token = token;
    }

    public RecordingErrorListener(PrileNiaForegroundService owner, long token) {
        this.kind = 1;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        switch(kind) {
            case 0: {
                CaregiverRecordingStore owner = (CaregiverRecordingStore)this.owner;
                boolean ownsPlayback;
                synchronized(owner) {
                    ownsPlayback = false;
                    if(owner.previewPlayer == player && token == owner.previewGeneration.value) {
                        ownsPlayback = true;
                    }

                    if(ownsPlayback) {
                        owner.previewPlayer = null;
                    }
                }

                // The failed player is released whether or not it still owned the preview.
                try {
                    player.release();
                }
                catch(Throwable ignored) {
                }

                if(ownsPlayback) {
                    NativeEventLog.recordEvent("playbackError", "The caregiver recording could not be played.", Collections.EMPTY_MAP);
                }

                return true;
            }
            default: {
                PrileNiaForegroundService service = (PrileNiaForegroundService)this.owner;
                // Cancelled before the token check, so a stale player's error also stops the
                // watchdog.
                service.cancelWatchdog();
                if(service.playbackGeneration.get() == token) {
                    AtomicReference errorRef = service.responseError;
                    PlaybackError responseError = new PlaybackError("The caregiver voice could not be played. Monitoring stopped safely.");
                    // Publish this failure unless another one was recorded first.
                    boolean settled = false;
                    // compareAndSet succeeds only while the slot is empty; when an earlier error
                    // is already stored, the get check ends the loop and that earlier error is
                    // kept.
                    while (!settled) {
                        if(errorRef.compareAndSet(null, responseError)) {
                            settled = true;
                            continue;
                        }
                        if(errorRef.get() != null) {
                            settled = true;
                        }
                    }
                }

                return true;
            }
        }
    }

}
