/*
 * Static helpers that each pass one call straight to a platform API and keep no state: a
 * MediaRecorder bound to a context, four rounded-corner lookups on window insets, a
 * foreground-service notification setting, and applying a surface transaction on draw.
 */
package app.monitor;

import android.app.Notification;
import android.content.Context;
import android.media.MediaRecorder;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Thin wrappers around newer Android platform APIs. */
public abstract class AndroidApiCompat {

    /**
     * Uses the constructor that takes a context rather than the no-argument one.
     */
    @NonNull
    public static MediaRecorder createMediaRecorder(@NonNull Context context) {
        return new MediaRecorder(context);
    }

    /**
     * Null when the insets report no rounded corner at that position; the other three corner
     * lookups behave the same way.
     */
    @Nullable
    public static RoundedCorner topLeftCorner(@NonNull WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    @Nullable
    public static RoundedCorner topRightCorner(@NonNull WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    @Nullable
    public static RoundedCorner bottomRightCorner(@NonNull WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    @Nullable
    public static RoundedCorner bottomLeftCorner(@NonNull WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    /**
     * Asks the system to show the foreground service notification right away instead of letting it
     * be deferred.
     */
    public static void setImmediateForeground(@NonNull Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    /**
     * The transaction is applied together with the next frame drawn for the attached surface, not
     * at once.
     */
    public static void drawWithTransaction(
        @NonNull AttachedSurfaceControl surfaceControl,
        @NonNull SurfaceControl.Transaction transaction
    ) {
        surfaceControl.applyTransactionOnDraw(transaction);
    }
}
