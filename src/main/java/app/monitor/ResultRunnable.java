/*
 * Turns an integer outcome code into one call on the PlatformMessenger. Codes 0 and 2 report
 * success with null and true. Code 1 reports a stop timeout error, and any other code reports a
 * start timeout error.
 */
package app.monitor;

import channels.PlatformMessenger;

public final class ResultRunnable implements Runnable {

    public final int code;

    public final PlatformMessenger callback;

    public ResultRunnable(PlatformMessenger callback, int code) {

        this.code = code;

        this.callback = callback;

    }

    @Override
    public void run() {

        // MonitoringTask posts 0 or 1 from its stop wait and 2 or 3 from its start wait, and 3
        // lands in default.
        switch (code) {

            case 0:

                callback.success(null);

                break;

            case 1:

                callback.error(

                        "MONITORING_STOP_TIMEOUT",

                        "Android did not confirm that the microphone was released. Check the monitoring notification.",

                        null

                );

                break;

            case 2:

                callback.success(Boolean.TRUE);

                break;

            default:

                callback.error(

                        "MONITORING_START_TIMEOUT",

                        "The microphone did not become active in time. Monitoring was stopped safely.",

                        null

                );

        }

    }

}
