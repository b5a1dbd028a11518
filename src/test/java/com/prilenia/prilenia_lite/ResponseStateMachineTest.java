/*
 * Drives a ResponseStateMachine with timed decibel samples, playback callbacks and stopResponse
 * calls, then checks the events each call returns and the machine's public fields. names() turns
 * the events into strings so they can be compared. Most tests set phase, attempts and the
 * since-timestamps directly so they start from a chosen state. playFirstAttempt is the shared path
 * from ACTIVE to the first playback. JUnit builds a new instance for each test, so fields set in
 * one test never reach another.
 */
package com.prilenia.prilenia_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.monitor.MachineConfig;
import app.monitor.MonitoringConfig;
import app.monitor.MonitoringEvent;
import app.monitor.MonitoringState;
import app.monitor.PlaybackFailedEvent;
import app.monitor.ResponseRecording;
import app.monitor.ResponseStateMachine;
import app.monitor.StateChangedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The transitions of ResponseStateMachine and the response picked for each attempt. */
public class ResponseStateMachineTest {
    /**
     * Pattern evidence passed with a sample. With it, a short drop below the threshold does not
     * end a detection. With NONE, a single quiet sample does (see
     * dipsEndADetectionUnlessAPatternBridgesThem).
     */
    private static final Map<String, Object> PATTERN = Collections.singletonMap("confidence", 1.0);
    private static final Map<String, Object> NONE = Collections.emptyMap();
    // Threshold -40, release -56, confirmation 2000, delay 1000, cooldown 5000, quiet rearm 3000,
    // two attempts, a 30 s response window.
    private final ResponseStateMachine machine =
        new ResponseStateMachine(new MachineConfig(-60, -40, 2000, 1000, 5000, 3000, 2, 30000));

    /** Each event as "state:<state>", its type, or the singleton's class name. */
    private static List<String> names(List<?> events) {
        List<String> names = new ArrayList<>();
        // Event classes not tested for below, such as StartPlaybackEvent, fall through to their
        // simple class name, which is how the expected lists spell them.
        for (Object event : events) {
            if (event instanceof StateChangedEvent) names.add("state:" + ((StateChangedEvent) event).state);
            else if (event instanceof MonitoringEvent) names.add(((MonitoringEvent) event).type);
            else if (event instanceof PlaybackFailedEvent) names.add("failed:" + ((PlaybackFailedEvent) event).message);
            else names.add(event.getClass().getSimpleName());
        }
        return names;
    }

    /**
     * Feeds one sample to the machine at time now and returns the names of the events it emitted
     * for that sample.
     */
    private List<String> sample(double db, long now, Map<String, Object> pattern) {
        return names(machine.onSample(db, now, pattern));
    }

    /** From ACTIVE at 1000 to playing the first attempt at 4000. */
    private void playFirstAttempt() {
        // Set directly because a new machine does not start ACTIVE: on a new machine stopResponse
        // reports monitoringContinues false, as stopResponseAppliesOnlyToAResponse shows.
        machine.phase = MonitoringState.ACTIVE;
        assertEquals(Arrays.asList("state:possibleSound", "possibleSound"), sample(-30, 1000, PATTERN));
        assertEquals(Collections.emptyList(), sample(-30, 1400, PATTERN));
        // Confirming starts 500 ms after the first loud sample at 1000; the sample at 1400 is
        // still too early.
        assertEquals(Collections.singletonList("state:confirmingSound"), sample(-30, 1500, PATTERN));
        // 2000 ms of confirmation counted from 1000 ends at 3000, which starts the 1000 ms
        // response delay.
        assertEquals(Arrays.asList("confirmationPassed", "state:waitingBeforeResponse", "responseDelayStarted"),
            sample(-30, 3000, PATTERN));
        // The delay ends at 4000 and the first attempt plays.
        assertEquals(Arrays.asList("state:playingCaregiverVoice", "StartPlaybackEvent"), sample(-30, 4000, PATTERN));
        assertEquals(1, machine.attempts);
        // The window counts from the confirmation at 3000, not from playback at 4000: 3000 + 30000
        // = 33000.
        assertEquals(33000, machine.responseWindowEndMillis);
    }

    @Test
    public void confirmationDelayAndObservationUpToTheAttemptLimit() {
        playFirstAttempt();
        // Loud sound during playback emits nothing.
        assertEquals(Collections.emptyList(), sample(-30, 5000, PATTERN));
        // A playback that finishes without an error message hands control back to monitoring and
        // starts observing.
        assertEquals(Arrays.asList("PlaybackStopEvent", "caregiverVoicePlayed", "MonitoringResumedEvent", "state:observingSound"),
            names(machine.onPlaybackFinished(null, 6000)));
        assertEquals(Collections.emptyList(), sample(-30, 8000, PATTERN));
        // Three seconds after the first play finished, loud sound that is still present starts the
        // second attempt.
        assertEquals(Arrays.asList("state:playingCaregiverVoice", "StartPlaybackEvent"), sample(-30, 9000, PATTERN));
        machine.onPlaybackFinished(null, 10000);
        // The limit is reached: no third play, and the window's end recommends a check.
        assertEquals(Collections.emptyList(), sample(-30, 14000, PATTERN));
        // At exactly responseWindowEndMillis, 33000, the routine ends even though the room is
        // still loud.
        assertEquals(Arrays.asList("state:coolingDown", "responseRoutineCompleted", "cooldownStarted", "caregiverCheckRecommended"),
            sample(-30, 33000, PATTERN));
        assertTrue(machine.caregiverCheckRecommended);
    }

    @Test
    public void dipsEndADetectionUnlessAPatternBridgesThem() {
        machine.phase = MonitoringState.ACTIVE;
        sample(-30, 1000, NONE);
        // Without a pattern, one sample at -50 right after the loud start ends the detection.
        assertEquals(Arrays.asList("confirmationFailed", "state:monitoringActive"), sample(-50, 1100, NONE));
        sample(-30, 2000, PATTERN);
        // With the pattern, the same dip emits nothing and the detection goes on.
        assertEquals(Collections.emptyList(), sample(-50, 2100, PATTERN));
        // Confirming still starts 500 ms after 2000, so the dip at 2100 did not reset the start
        // time.
        assertEquals(Collections.singletonList("state:confirmingSound"), sample(-30, 2500, PATTERN));
        assertEquals(Collections.emptyList(), sample(-50, 2600, PATTERN));
        // A dip lasting from 2600 to 3100 ends the detection even with the pattern.
        assertEquals(Arrays.asList("confirmationFailed", "state:monitoringActive"), sample(-50, 3100, PATTERN));
        assertEquals(MonitoringState.ACTIVE, machine.phase);
    }

    @Test
    public void quietWhileWaitingCancelsTheResponse() {
        machine.phase = MonitoringState.ACTIVE;
        // possibleSound at 1000, confirming at 1500, then waiting from 3000 with the delay ending
        // at 4000.
        sample(-30, 1000, PATTERN);
        sample(-30, 1500, PATTERN);
        sample(-30, 3000, PATTERN);
        sample(-50, 3100, PATTERN);
        // Quiet from 3100 to 3700, before the delay ends, cancels the response and returns to
        // ACTIVE without playing.
        assertEquals(Arrays.asList("responseCancelled", "state:monitoringActive"), sample(-50, 3700, PATTERN));
        // After an attempt, a quiet sample at the end of the delay cools down instead.
        machine.attempts = 1;
        // WAITING is entered by hand with candidateSinceMillis cleared, so only
        // possibleSinceMillis of 5000 marks the detection.
        machine.phase = MonitoringState.WAITING;
        machine.possibleSinceMillis = 5000;
        machine.candidateSinceMillis = 0;
        assertEquals(Arrays.asList("responseCancelled", "state:coolingDown"), sample(-50, 6000, PATTERN));
        // The expected cooldownUntilMillis is the sample's own time, 6000, not 6000 plus the 5000
        // ms cooldown.
        assertEquals(6000, machine.cooldownUntilMillis);
    }

    @Test
    public void cooldownWaitsThenRearmsAfterQuiet() {
        // The machine is already at the attempt limit, with possibleSound from 1000, so a sample
        // at 3000 completes the 2000 ms confirmation.
        machine.attempts = 2;
        machine.phase = MonitoringState.CONFIRMING;
        machine.possibleSinceMillis = 1000;
        // A confirmation at the limit cools down at once and recommends a check.
        assertEquals(Arrays.asList("confirmationPassed", "state:coolingDown", "maximumPlaybackAttemptsReached", "caregiverCheckRecommended"),
            sample(-30, 3000, PATTERN));
        // While cooling down, phase changes are replaced by reports on the room: quieter at 4000,
        // then sound back at 4500 with pattern evidence.
        assertEquals(Arrays.asList("roomBecameQuieter"), sample(-60, 4000, NONE));
        assertEquals(Arrays.asList("soundReturned", "persistentSoundEvidence"), sample(-30, 4500, PATTERN));
        // A second loud sample reports nothing new.
        assertEquals(Collections.emptyList(), sample(-30, 5000, PATTERN));
        // Quiet from 6000: at 8000 only 2000 ms have passed; at 9000 the 3000 ms of quiet rearm
        // the machine to ACTIVE and reset the attempt count.
        sample(-60, 6000, NONE);
        assertEquals(Collections.emptyList(), sample(-60, 8000, NONE));
        assertEquals(Collections.singletonList("state:monitoringActive"), sample(-60, 9000, NONE));
        assertEquals(0, machine.attempts);

        // A stopped response waits out the cooldown before loud sound counts again.
        machine.phase = MonitoringState.PLAYING;
        machine.attempts = 1;
        // stopResponse at 10000 sets the cooldown to end at 15000.
        machine.stopResponse(10000);
        assertEquals(Collections.emptyList(), sample(-30, 14000, PATTERN));
        // No quiet spell was needed here: the loud sample at 15000 counts as soon as the cooldown
        // ends.
        assertEquals(Arrays.asList("state:possibleSound", "possibleSound"), sample(-30, 15000, PATTERN));
    }

    @Test
    public void stopResponseAppliesOnlyToAResponse() {
        // Before the phase is set, stopResponse reports that monitoring does not continue.
        assertEquals(false, ((MonitoringEvent) machine.stopResponse(1000).get(0)).fields.get("monitoringContinues"));
        machine.phase = MonitoringState.ACTIVE;
        // From ACTIVE, stopResponse only reports that monitoring continues and leaves the phase
        // unchanged.
        assertEquals(true, ((MonitoringEvent) machine.stopResponse(1000).get(0)).fields.get("monitoringContinues"));
        assertEquals(MonitoringState.ACTIVE, machine.phase);
        playFirstAttempt();
        // Stopping during playback stops the player, resumes monitoring and cools down.
        assertEquals(Arrays.asList("PlaybackStopEvent", "responseStopped", "MonitoringResumedEvent", "state:coolingDown", "cooldownStarted"),
            names(machine.stopResponse(5000)));
        // 5000 plus the 5000 ms cooldown.
        assertEquals(10000, machine.cooldownUntilMillis);
        // The attempt already used stays counted.
        assertEquals(1, machine.attempts);
    }

    @Test
    public void interruptedPlaybackStopsTheMachine() {
        // A new machine ignores a playback finish.
        assertEquals(Collections.emptyList(), names(machine.onPlaybackFinished(null, 1000)));
        playFirstAttempt();
        // A non-null message means the playback failed: the player is stopped, the message is
        // reported and the machine stops.
        assertEquals(Arrays.asList("PlaybackStopEvent", "failed:lost"), names(machine.onPlaybackFinished("lost", 5000)));
        assertEquals(MonitoringState.STOPPED, machine.phase);
        // The attempt count is reset, and later loud samples emit nothing.
        assertEquals(0, machine.attempts);
        assertEquals(Collections.emptyList(), sample(-30, 6000, PATTERN));
    }

    @Test
    public void responsesAreTakenInTurnByAttempt() {
        ResponseRecording first = new ResponseRecording(0, new File("a"), "a", "A", false);
        ResponseRecording second = new ResponseRecording(1, new File("b"), "b", "B", false);
        MonitoringConfig config = new MonitoringConfig(-60, -40, 2000, 0, 5000, 3000, 2, 30000, 1f,
            new ArrayList<>(Arrays.asList(first, second)));
        // Attempts cycle through the list as (attempt − 1) modulo its size: 1 gives first, 2 gives
        // second, 3 gives first again.
        assertEquals(first, config.getResponse(1));
        assertEquals(second, config.getResponse(2));
        assertEquals(first, config.getResponse(3));
        // Attempt 0 wraps back to the last recording: (0 − 1) mod 2 = 1.
        assertEquals(second, config.getResponse(0));
    }
}
