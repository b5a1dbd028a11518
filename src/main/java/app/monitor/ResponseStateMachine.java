/*
 * Drives a detect, confirm and respond cycle from a stream of sound-level samples, keeps all
 * progress in public mutable fields and returns event objects for the caller to act on. onSample
 * moves the phase from ACTIVE through POSSIBLE and CONFIRMING, and optionally WAITING, to PLAYING,
 * where it emits a StartPlaybackEvent. onPlaybackFinished then leads to OBSERVING. From OBSERVING
 * the machine plays again while attempts and the response window allow; otherwise it enters
 * COOLDOWN, which rearms to ACTIVE after enough quiet, and stopResponse cuts a response short into
 * COOLDOWN. All timing comes from the now values passed in, so calls need one clock,
 * non-decreasing times and, with no locking here, one thread at a time.
 */
package app.monitor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import core.KeyValue;

import kotlin.ranges.RangesKt;

import util.Maps;

public final class ResponseStateMachine {
    /**
     * Thresholds and durations; onSample copies the main ones into locals before it branches.
     */
    public final MachineConfig settings;
    /**
     * Starts STOPPED, where samples are ignored; resumeMonitoring is the only shown method that
     * sets ACTIVE.
     */
    public MonitoringState phase = MonitoringState.STOPPED;

    /**
     * Anchor reused by phase: start of the loud sound in POSSIBLE and CONFIRMING, start of the
     * delay in WAITING, and end of playback in OBSERVING; 0 when cleared.
     */
    public long possibleSinceMillis;
    /**
     * Start of the current below-threshold streak, or 0 while samples stay loud.
     */
    public long candidateSinceMillis;
    /**
     * Absolute end of the response window, set when a confirmation passes while attempts is still
     * 0.
     */
    public long responseWindowEndMillis;
    /**
     * In COOLDOWN every sample before this time is ignored; 0 lets the checks start at once.
     */
    public long cooldownUntilMillis;
    /**
     * Start of the current run of samples at or below releaseDb during COOLDOWN, or 0.
     */
    public long quietSinceMillis;
    /**
     * Playbacks started since the last rearm or interruption; it is incremented before each
     * playback.
     */
    public int attempts;
    /**
     * Set when the limit is reached or sound outlasts the window; cleared only by a quiet rearm or
     * an interruption.
     */
    public boolean caregiverCheckRecommended;
    /**
     * Makes roomBecameQuieter fire once while at the limit; soundReturned clears it again.
     */
    public boolean roomQuieterReported;
    /**
     * Time of the last persistentSoundEvidence event, used to throttle those events.
     */
    public long persistentEvidenceLastMillis;
    /**
     * Frequency data from the sample that opened POSSIBLE; it is typed Object but cast to Map, and
     * a non-empty value enables dip tolerance.
     */
    public Object pattern = Collections.emptyMap();

    public ResponseStateMachine(MachineConfig settings) {
        this.settings = settings;
    }

    /** Builds an event that carries no payload values. */
    public static MonitoringEvent textEvent(
        ResponseStateMachine machine,
        String type,
        String description
    ) {
        return new MonitoringEvent(type, description, Collections.emptyMap());
    }

    /**
     * Advances the machine by one sample and returns the events produced, possibly none;
     * frequencyUpdate must be non-null, and an empty map is treated as no pattern.
     */
    public final List onSample(
        double db,
        long now,
        Map frequencyUpdate
    ) {
        final long confirmationMillis = settings.confirmationMs;
        final long delayMillis = settings.delayMs;
        final int maxAttempts = settings.maxAttempts;
        final double threshold = settings.thresholdDb;

        switch (phase) {
            // No detection while stopped or while the response is playing.
            case STOPPED:
            case PLAYING:
                return Collections.emptyList();
            case ACTIVE:
                // A sample exactly at the threshold counts as loud.
                if (db >= threshold) {
                    return beginPossibleSound(
                        now,
                        frequencyUpdate
                    );
                }
                break;
            case POSSIBLE:
                if (db < threshold) {
                    // A detected frequency pattern tolerates short dips below the threshold.
                    if (!((Map) pattern).isEmpty()) {
                        if (candidateSinceMillis == 0L) {
                            candidateSinceMillis = now;
                        }
                        // The possible sound fails once the dip lasts 500 ms: quiet from 2000 and
                        // still quiet at 2500 ends it.
                        if (now - candidateSinceMillis >= 500L) {
                            return failConfirmation(
                                "The elevated pattern was too short to confirm."
                            );
                        }
                    } else {
                        // Without a pattern, a single quiet sample ends the possible sound.
                        return failConfirmation(
                            "The elevated sound was too short to confirm."
                        );
                    }
                } else {
                    // A loud sample ends any dip, so tolerance starts again from zero.
                    candidateSinceMillis = 0L;
                    // The short pre-check is clamped to 350..750 ms: confirmationMs 2000 gives
                    // 500, 1000 gives 350, and 4000 gives 750.
                    final long confirmingMillis = RangesKt.coerceIn(
                        confirmationMillis / 4L,
                        350L,
                        750L
                    );
                    // Measured from the first loud sample, not from the end of the last dip.
                    if (now - possibleSinceMillis >= confirmingMillis) {
                        phase = MonitoringState.CONFIRMING;
                        return Collections.singletonList(
                            new StateChangedEvent(
                                "confirmingSound",
                                "Checking whether the elevated sound continues."
                            )
                        );
                    }
                }
                break;
            case CONFIRMING:
                // Same dip rule as in POSSIBLE.
                if (db < threshold) {
                    if (!((Map) pattern).isEmpty()) {
                        if (candidateSinceMillis == 0L) {
                            candidateSinceMillis = now;
                        }
                        if (now - candidateSinceMillis >= 500L) {
                            return failConfirmation(
                                "The pattern stopped before confirmation completed."
                            );
                        }
                    } else {
                        return failConfirmation(
                            "The sound stopped before confirmation completed."
                        );
                    }
                } else {
                    candidateSinceMillis = 0L;
                    // Also counted from the start of POSSIBLE, so the time spent there is
                    // included: with 2000 ms, a sound starting at 10000 confirms at 12000 or
                    // later.
                    if (now - possibleSinceMillis >= confirmationMillis) {
                        // The window is fixed at the first confirmation; later confirmations
                        // before a rearm keep the same end.
                        if (attempts == 0) {
                            responseWindowEndMillis =
                                now + settings.responseWindowMs;
                        }
                        // The confirmation event carries the stored pattern, not the current
                        // sample's data.
                        List events =
                            new ArrayList<>(
                                Arrays.asList(
                                    new PlaybackEvent[]{
                                        new MonitoringEvent(
                                            "confirmationPassed",
                                            "Sustained elevated sound was confirmed.",
                                            (Map) pattern
                                        )
                                    }
                                )
                            );

                        // At the limit no playback starts; cooldownUntilMillis 0 lets the quiet
                        // check run from the next sample.
                        if (attempts >= maxAttempts) {
                            phase = MonitoringState.COOLDOWN;
                            quietSinceMillis = 0L;
                            cooldownUntilMillis = 0L;
                            caregiverCheckRecommended = true;
                            events.add(
                                new StateChangedEvent(
                                    "coolingDown",
                                    "The response limit was reached. NoCry is waiting for a quiet period before rearming."
                                )
                            );
                            events.addAll(maxAttemptEvents());
                            return events;
                        }

                        // A positive delay goes through WAITING with the anchor moved to now, so
                        // the delay counts from confirmation.
                        if (delayMillis > 0L) {
                            phase = MonitoringState.WAITING;
                            possibleSinceMillis = now;
                            candidateSinceMillis = 0L;
                            events.add(
                                new StateChangedEvent(
                                    "waitingBeforeResponse",
                                    "Waiting before playing the caregiver voice. Playback will cancel if the sound stops."
                                )
                            );
                            events.add(
                                new MonitoringEvent(
                                    "responseDelayStarted",
                                    "The caregiver-voice response delay started.",
                                    Collections.singletonMap("durationMs", delayMillis)
                                )
                            );
                            return events;
                        }

                        // With no delay, playback starts at once.
                        events.addAll(startCaregiverVoice());
                        return events;
                    }
                }
                break;
            case WAITING:
                // During the delay, a quiet streak of 600 ms cancels the response and returns
                // straight to ACTIVE.
                if (db < threshold) {
                    if (candidateSinceMillis == 0L) {
                        candidateSinceMillis = now;
                    }
                    if (now - candidateSinceMillis >= 600L) {
                        final List events = new ArrayList<>();
                        events.add(
                            textEvent(
                                this,
                                "responseCancelled",
                                "The caregiver voice was not played because the sound stopped."
                            )
                        );
                        events.addAll(
                            resumeMonitoring(
                                "The sound stopped. Monitoring is active again."
                            )
                        );
                        return Collections.unmodifiableList(events);
                    }
                } else {
                    candidateSinceMillis = 0L;
                }
                // Once the delay has passed, the current sample decides: a quiet sample cancels
                // and a loud one plays.
                if (now - possibleSinceMillis >= delayMillis) {
                    if (db < threshold) {
                        List events = new ArrayList<>(
                            Arrays.asList(
                                new PlaybackEvent[]{
                                    textEvent(
                                        this,
                                        "responseCancelled",
                                        "The caregiver voice was not played because the sound stopped."
                                    )
                                }
                            )
                        );
                        // If a playback already happened, the cancel leads to COOLDOWN with the
                        // quiet timer started at now; on a first attempt it goes back to ACTIVE.
                        if (attempts > 0) {
                            phase = MonitoringState.COOLDOWN;
                            cooldownUntilMillis = now;
                            quietSinceMillis = now;
                            events.add(
                                new StateChangedEvent(
                                    "coolingDown",
                                    "The sound stopped. NoCry is waiting for a quiet period before rearming."
                                )
                            );
                            return events;
                        }
                        events.addAll(
                            resumeMonitoring(
                                "The sound stopped. Monitoring is active again."
                            )
                        );
                        return events;
                    }
                    return startCaregiverVoice();
                }
                break;
            case OBSERVING:
                // Three seconds of continuous quiet after playback ends the routine without a
                // check recommendation.
                if (db < threshold) {
                    if (candidateSinceMillis == 0L) {
                        candidateSinceMillis = now;
                    }
                    if (now - candidateSinceMillis >= 3000L) {
                        return enterCooldown(
                            now,
                            false
                        );
                    }
                } else {
                    candidateSinceMillis = 0L;
                }
                // Anchored at playback end. After 3000 ms an elapsed window ends the routine,
                // recommending a check only if still loud. Otherwise a loud sample plays again while
                // attempts remain, and other samples keep observing.
                if (now - possibleSinceMillis >= 3000L) {
                    // The window end is absolute: with an end of 40000 and now at 41000, the
                    // routine ends even if attempts remain.
                    if (now >= responseWindowEndMillis) {
                        return enterCooldown(
                            now,
                            db >= threshold
                        );
                    }

                    if (db >= threshold && attempts < maxAttempts) {
                        return startCaregiverVoice();
                    }
                }
                break;
            case COOLDOWN:
                // Every sample is ignored until the cooldown end.
                if (now < cooldownUntilMillis) {
                    break;
                }

                // releaseDb is a separate level from thresholdDb; only samples at or below it
                // count as quiet.
                if (db <= settings.releaseDb) {
                    if (quietSinceMillis == 0L) {
                        quietSinceMillis = now;
                    }
                    final List events = new ArrayList<>();

                    // Reported once while at the limit, until soundReturned clears the flag.
                    if (attempts >= maxAttempts && !roomQuieterReported) {
                        roomQuieterReported = true;
                        events.add(
                            textEvent(
                                this,
                                "roomBecameQuieter",
                                "The room became quieter after the response limit was reached."
                            )
                        );
                    }

                    // Rearming needs quietRearmMs of uninterrupted quiet: quiet from 50000 with
                    // 10000 ms rearms at 60000.
                    if (now - quietSinceMillis >= settings.quietRearmMs) {
                        attempts = 0;
                        caregiverCheckRecommended = false;
                        events.addAll(
                            resumeMonitoring(
                                "The room was quiet long enough. Monitoring is active again."
                            )
                        );
                    }
                    // While quiet continues, this can return an empty list.
                    return events;
                }

                final List events = new ArrayList<>();

                // soundReturned needs an earlier roomBecameQuieter, a loud sample and non-empty
                // frequency data.
                if (
                    attempts >= maxAttempts
                        && roomQuieterReported
                        && db >= threshold
                        && !frequencyUpdate.isEmpty()
                ) {
                    roomQuieterReported = false;
                    events.add(
                        new MonitoringEvent(
                            "soundReturned",
                            "Confirmed crying-like activity returned after a quieter interval.",
                            frequencyUpdate
                        )
                    );
                }

                // Any sample above releaseDb restarts the quiet period.
                quietSinceMillis = 0L;

                // Below the limit, a loud sample starts detection again without waiting for a
                // rearm, and attempts carry over.
                if (db >= threshold && attempts < maxAttempts) {
                    events.addAll(
                        beginPossibleSound(
                            now,
                            frequencyUpdate
                        )
                    );
                    return events;
                }

                if (attempts >= maxAttempts) {
                    // The flag keeps the limit events from repeating on every sample.
                    if (!caregiverCheckRecommended) {
                        caregiverCheckRecommended = true;
                        events.addAll(maxAttemptEvents());
                    }

                    if (!frequencyUpdate.isEmpty()) {
                        final long previous = persistentEvidenceLastMillis;
                        // Evidence is reported at most once per second.
                        if (
                            previous == 0L
                                || now - previous >= 1000L
                        ) {
                            // A report needs a gap of at least 1000 ms, so the min also yields
                            // 1000: previous 5000 and now 6400 give 1000.
                            final long duration = previous == 0L
                                ? 1000L
                                : Math.min(1000L, now - previous);
                            persistentEvidenceLastMillis = now;
                            // Copies the sample's data before adding segmentDurationMs, leaving
                            // the caller's map unchanged.
                            final AbstractMap evidence =
                                new LinkedHashMap<>(frequencyUpdate);
                            evidence.putAll(
                                Collections.singletonMap(
                                    "segmentDurationMs",
                                    duration
                                )
                            );
                            events.add(
                                new MonitoringEvent(
                                    "persistentSoundEvidence",
                                    "Confirmed crying-like activity continued after the response limit.",
                                    evidence
                                )
                            );
                        }
                    }
                }

                return events;
        }

        return Collections.emptyList();
    }

    /**
     * Acts only in PLAYING; a non-null interruptionReason is handled as a failed playback.
     */
    public final List onPlaybackFinished(
        String interruptionReason,
        long now
    ) {
        if (phase != MonitoringState.PLAYING) {
            return Collections.emptyList();
        }

        final PlaybackStopEvent stopPlayback = PlaybackStopEvent.INSTANCE;

        // An interruption resets the whole routine, attempts and flags included, and stops the
        // machine.
        if (interruptionReason != null) {
            resetTimers();
            cooldownUntilMillis = 0L;
            responseWindowEndMillis = 0L;
            attempts = 0;
            caregiverCheckRecommended = false;
            roomQuieterReported = false;
            persistentEvidenceLastMillis = 0L;
            phase = MonitoringState.STOPPED;

            return Arrays.asList(
                new PlaybackEvent[]{
                    stopPlayback,
                    new PlaybackFailedEvent(interruptionReason)
                }
            );
        }

        // A normal end moves to OBSERVING with now as the anchor for the 3000 ms checks.
        resetTimers();
        phase = MonitoringState.OBSERVING;
        possibleSinceMillis = now;

        // The reported attempt is the count already incremented when playback began, so 1 for the
        // first playback.
        return Arrays.asList(
            new PlaybackEvent[]{
                stopPlayback,
                new MonitoringEvent(
                    "caregiverVoicePlayed",
                    "The caregiver voice finished playing.",
                    Collections.singletonMap("attempt", attempts)
                ),
                MonitoringResumedEvent.INSTANCE,
                new StateChangedEvent(
                    "observingSound",
                    "Listening briefly before deciding whether another response is needed."
                )
            }
        );
    }

    /**
     * Stops a queued, playing or observing response and enters COOLDOWN for cooldownMs; in other
     * phases nothing changes.
     */
    public final List stopResponse(long now) {
        final long cooldownMs = settings.cooldownMs;
        final MonitoringState previousPhase = phase;
        final boolean wasResponsePhase =
            previousPhase == MonitoringState.WAITING
                || previousPhase == MonitoringState.PLAYING
                || previousPhase == MonitoringState.OBSERVING;

        // monitoringContinues is false only when the machine is STOPPED.
        if (!wasResponsePhase) {
            return Collections.singletonList(
                new MonitoringEvent(
                    "responseStopIgnored",
                    "No caregiver-voice response was queued or playing.",
                    Collections.singletonMap(
                        "monitoringContinues",
                        previousPhase != MonitoringState.STOPPED
                    )
                )
            );
        }

        // attempts and the caregiver flag are kept, so the limit still applies after this
        // cooldown.
        resetTimers();
        phase = MonitoringState.COOLDOWN;
        cooldownUntilMillis = now + cooldownMs;
        quietSinceMillis = 0L;

        final List events = new ArrayList<>();

        // The stop-playback event is emitted only when audio was playing.
        if (previousPhase == MonitoringState.PLAYING) {
            events.add(PlaybackStopEvent.INSTANCE);
        }

        events.add(
            new MonitoringEvent(
                "responseStopped",
                "The caregiver-voice response was stopped. Monitoring continues after a safe cooldown.",
                Maps.readOnlyMapOf(
                    new KeyValue[]{
                        new KeyValue(
                            "previousPhase",
                            previousPhase.name().toLowerCase(Locale.ROOT)
                        ),
                        new KeyValue("monitoringContinues", true),
                        new KeyValue("cooldownMs", cooldownMs)
                    }
                )
            )
        );
        events.add(MonitoringResumedEvent.INSTANCE);
        events.add(
            new StateChangedEvent(
                "coolingDown",
                "The response stopped. NoCry is cooling down before listening again."
            )
        );
        events.add(
            new MonitoringEvent(
                "cooldownStarted",
                "The post-response cooldown started.",
                Collections.singletonMap("durationMs", cooldownMs)
            )
        );
        return Collections.unmodifiableList(events);
    }

    /**
     * Enters POSSIBLE from now and stores the sample's data as the pattern that decides dip
     * tolerance.
     */
    public final List beginPossibleSound(
        long now,
        Map frequencyUpdate
    ) {
        phase = MonitoringState.POSSIBLE;
        possibleSinceMillis = now;
        candidateSinceMillis = 0L;
        pattern = frequencyUpdate;

        return Arrays.asList(
            new PlaybackEvent[]{
                new StateChangedEvent(
                    "possibleSound",
                    "Possible crying-like sound detected."
                ),
                new MonitoringEvent(
                    "possibleSound",
                    "Possible sustained crying-like sound was detected.",
                    frequencyUpdate
                )
            }
        );
    }

    /**
     * Both events report attempts as it stands at the time of the call.
     */
    public final List maxAttemptEvents() {
        return Arrays.asList(
            new MonitoringEvent[]{
                new MonitoringEvent(
                    "maximumPlaybackAttemptsReached",
                    "NoCry reached the response limit for this continuous event and is waiting for quiet.",
                    Collections.singletonMap("attempts", attempts)
                ),
                new MonitoringEvent(
                    "caregiverCheckRecommended",
                    "Sound continued after the response limit. A caregiver check is recommended.",
                    Collections.singletonMap("attempts", attempts)
                )
            }
        );
    }

    /**
     * attempts is incremented here, before playback, and the timers are cleared;
     * onPlaybackFinished sets the OBSERVING anchor later.
     */
    public final List startCaregiverVoice() {
        phase = MonitoringState.PLAYING;
        attempts += 1;
        resetTimers();

        return Arrays.asList(
            new PlaybackEvent[]{
                new StateChangedEvent(
                    "playingCaregiverVoice",
                    "Playing the caregiver voice. Sound detection is paused."
                ),
                StartPlaybackEvent.INSTANCE
            }
        );
    }

    /**
     * checkRecommended chooses the message and adds the recommendation; it never clears a flag
     * that is already set.
     */
    public final List enterCooldown(
        long now,
        boolean checkRecommended
    ) {
        phase = MonitoringState.COOLDOWN;
        final long cooldownMs = settings.cooldownMs;
        cooldownUntilMillis = now + cooldownMs;
        quietSinceMillis = 0L;

        final List events = new ArrayList<>();
        events.add(
            new StateChangedEvent(
                "coolingDown",
                checkRecommended
                    ? "Please check the baby. NoCry is cooling down safely."
                    : "The sound stopped. NoCry is cooling down safely."
            )
        );
        events.add(
            new MonitoringEvent(
                "responseRoutineCompleted",
                "The controlled response routine ended.",
                Collections.singletonMap("attempts", attempts)
            )
        );
        events.add(
            new MonitoringEvent(
                "cooldownStarted",
                "The post-response cooldown started.",
                Collections.singletonMap("durationMs", cooldownMs)
            )
        );

        if (checkRecommended) {
            caregiverCheckRecommended = true;
            events.add(
                textEvent(
                    this,
                    "caregiverCheckRecommended",
                    "Sound continued through the response window. Please check the baby."
                )
            );
        }

        return Collections.unmodifiableList(events);
    }

    /**
     * Returns to ACTIVE, clearing the timers and the pattern but not attempts, the window end or
     * the flags.
     */
    public final List resumeMonitoring(String message) {
        phase = MonitoringState.ACTIVE;
        possibleSinceMillis = 0L;
        candidateSinceMillis = 0L;
        quietSinceMillis = 0L;
        pattern = Collections.emptyMap();

        return Collections.singletonList(
            new StateChangedEvent("monitoringActive", message)
        );
    }

    /**
     * A failed confirmation does not count as an attempt.
     */
    public final List failConfirmation(String message) {
        final List events = new ArrayList<>();
        events.add(
            textEvent(
                this,
                "confirmationFailed",
                message
            )
        );
        events.addAll(
            resumeMonitoring(
                "Monitoring is active and listening locally."
            )
        );
        return Collections.unmodifiableList(events);
    }

    /**
     * Clears the per-phase timing and the pattern; cooldownUntilMillis, the window end and
     * attempts are kept.
     */
    public final void resetTimers() {
        possibleSinceMillis = 0L;
        candidateSinceMillis = 0L;
        quietSinceMillis = 0L;
        pattern = Collections.emptyMap();
    }

}
