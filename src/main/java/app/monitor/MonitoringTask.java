/*
 * Polls the foreground service's static running and monitoringActive flags until a stop or a start
 * is confirmed. It then reports one outcome by posting a ResultRunnable or DeferredAction to the
 * activity's mainHandler. Mode 0 waits for the service to stop. Every other mode waits for it to
 * start, and on timeout it asks a still-running service to stop. Each path posts at most one
 * result.
 */
package app.monitor;

import android.content.Intent;
import android.os.SystemClock;

import com.prilenia.prilenia_lite.PrileNiaForegroundService;
import com.prilenia.prilenia_lite.MainActivity;

import java.util.Map;
import java.util.Objects;

import channels.PlatformMessenger;

public final class MonitoringTask implements Runnable {

    /**
     * 0 selects the stop wait; any other value selects the start wait.
     */
    public final int mode;

    public final MainActivity activity;
    public final PlatformMessenger callback;

    public MonitoringTask(MainActivity activity, PlatformMessenger callback, int mode) {

        this.mode = mode;
        this.activity = activity;
        this.callback = callback;

    }

    @Override
    public void run() {

        switch (mode) {
            case 0: {
                // Wait until the service has stopped and released the microphone.
                long deadline = SystemClock.elapsedRealtime() + 5000L;
                // Polls every 25 ms for up to 5000 ms, which is roughly 200 checks before it gives
                // up with code 1, the stop timeout.
                while (!Thread.currentThread().isInterrupted() && SystemClock.elapsedRealtime() < deadline) {
                    boolean running = PrileNiaForegroundService.running;
                    boolean active = PrileNiaForegroundService.monitoringActive;
                    if (!running && !active) {
                        // Success needs both flags to be false, so a service still marked running
                        // after releasing the microphone keeps the loop waiting.
                        activity.mainHandler.post(new ResultRunnable(callback, 0));
                        return;
                    }
                    try {
                        Thread.sleep(25L);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and returns without posting a result, so the
                        // callback gets no answer from this task.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                activity.mainHandler.post(new ResultRunnable(callback, 1));
                return;
            }
            default: {
                // Wait until the service is running with an active microphone; fail if it stops on its own.
                long deadline = SystemClock.elapsedRealtime() + 10000L;
                // Read before the loop, so a service that is already running at the start counts
                // as having been seen running.
                boolean wasRunning = PrileNiaForegroundService.running;
                while (!Thread.currentThread().isInterrupted() && SystemClock.elapsedRealtime() < deadline) {
                    boolean running = PrileNiaForegroundService.running;
                    boolean microphoneActive = PrileNiaForegroundService.monitoringActive;
                    // Becomes true once running has been seen at any poll, and is carried into
                    // wasRunning after each sleep.
                    boolean sawRunning = wasRunning || running;
                    if (running && microphoneActive) {
                        activity.mainHandler.post(new ResultRunnable(callback, 2));
                        return;
                    }
                    Map<String, Object> status = NativeEventLog.snapshotStatus();
                    Object str = status.get("state");
                    String state = (str instanceof String) ? (String) str : null;
                    // Fails early only after the service was seen running and then stopped. For
                    // example, poll 1 sees running=true and monitoringActive=false, so there is no
                    // success. Poll 2 sees running=false with monitoringActive still false, which
                    // meets this condition even when the logged state is neither error nor
                    // interrupted.
                    if (sawRunning && !running && (Objects.equals(state, "error") || Objects.equals(state, "interrupted") || !PrileNiaForegroundService.monitoringActive)) {
                        Object messageValue = status.get("message");
                        String message = (messageValue instanceof String) ? (String) messageValue : null;
                        // Forwards the logged status message when it is a String, and otherwise
                        // uses a fixed text.
                        activity.mainHandler.post(new DeferredAction(4, callback, message == null ? "The microphone service could not start safely." : message));
                        return;
                    }
                    try {
                        Thread.sleep(50L);
                        wasRunning = sawRunning;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // On timeout, a service that is still running is sent the stop action, so it does
                // not keep the microphone after the start is reported as failed.
                if (PrileNiaForegroundService.running) {
                    Intent stopIntent = new Intent(activity, PrileNiaForegroundService.class);
                    stopIntent.setAction("com.prilenia.prilenia_lite.action.STOP_MONITORING");
                    activity.startService(stopIntent);
                }
                // Code 3 falls to ResultRunnable's default branch, the start timeout error.
                activity.mainHandler.post(new ResultRunnable(callback, 3));
            }
        }

    }

}
