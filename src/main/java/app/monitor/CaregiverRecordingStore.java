/*
 * Records, checks and catalogs caregiver voice clips. resolveTarget maps each id to a final .m4a
 * file and a .pending.m4a file in no-backup storage. Each clip's display name, duration, peak
 * level and save time are kept in shared preferences under keys built by recordingKey. A recording
 * writes into the pending file, and finishRecording stops the recorder, checks length, loudness
 * and decodability, then moves the pending file into place and commits the metadata.
 * getRecordingInfo and listRecordings rebuild info maps from the file plus preferences, and an
 * older clip with top-level preference keys is folded in under the legacy id.
 */
package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import errors.Failures;
import kotlin.io.FilesKt;

// Caregiver voice recordings kept in private no-backup storage, with their metadata in shared preferences.
public final class CaregiverRecordingStore {
    /**
     * Shortest clip accepted, in milliseconds. finishRecording checks it against both the
     * clock-based and the decoded duration.
     */
    private static final long MIN_RECORDING_MS = 400L;

    public final Context appContext;
    public final SharedPreferences prefs;
    public final File storageDir;
    public final ScheduledExecutorService executor;

    /**
     * Non-null exactly while a recording is in progress. isRecording, stopRecording and
     * discardRecording all key off it.
     */
    public MediaRecorder recorder;
    public RecordingTarget target;
    public MediaPlayer previewPlayer;
    /**
     * An elapsedRealtime timestamp. finishRecording subtracts it from the same clock, so it must
     * not hold wall-clock time.
     */
    public long recordStartMs;
    /**
     * Upper bound on the saved duration. Both the measured and the decoded durations are clamped
     * to it.
     */
    public int maxDurationMs = 15000;
    /**
     * Highest raw recorder amplitude, scaled against 32767 to get decibels. A value of 0 or less
     * makes finishRecording reject the clip as silent.
     */
    public int peakAmplitude;
    /**
     * Info of a clip saved automatically, kept so that the next stopRecording call can return it
     * once instead of throwing.
     */
    public Map<String, Object> lastResult;
    /**
     * Cancelled without interrupting, and then cleared, whenever a recording is finished or
     * discarded.
     */
    public ScheduledFuture<?> meterTask;
    /**
     * Incremented by every stopPreview call, even when no player exists.
     */
    public final GenerationCounter previewGeneration = new GenerationCounter();

    public CaregiverRecordingStore(Context context) {
        appContext = context.getApplicationContext();
        executor = Executors.newSingleThreadScheduledExecutor();
        prefs = appContext.getSharedPreferences("prilenia_caregiver_audio", Context.MODE_PRIVATE);
        // Storage sits under getNoBackupFilesDir, so clips are excluded from automatic backup.
        storageDir = new File(appContext.getNoBackupFilesDir(), "prilenia/audio");
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            // Failures.error throws.
            Failures.error("Private caregiver-audio storage could not be created.");
        }
        // Target for a null id, used here as the location of the legacy clip.
        RecordingTarget legacy = resolveTarget(null, null);
        boolean commits = true;
        // A non-empty legacy file gets its id registered and its top-level duration, peak and time
        // copied under per-id keys. Per-id values already present are not overwritten.
        if (legacy.finalFile.isFile() && legacy.finalFile.length() > 0) {
            Set<String> ids = new LinkedHashSet<>(getRecordingIds());
            ids.add(legacy.id);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("recording_ids", ids)
                    .putString(recordingKey(legacy.id, ".display_name"), getDisplayName(legacy));
            if (!prefs.contains(recordingKey(legacy.id, ".duration_ms"))
                    && prefs.contains("duration_ms")) editor.putLong(recordingKey(legacy.id, ".duration_ms"), prefs.getLong("duration_ms", 0));
            if (!prefs.contains(recordingKey(legacy.id, ".peak_db"))
                    && prefs.contains("peak_db")) editor.putLong(recordingKey(legacy.id, ".peak_db"), prefs.getLong("peak_db", 0));
            if (!prefs.contains(recordingKey(legacy.id, ".recorded_at"))
                    && prefs.contains("recorded_at")) editor.putLong(recordingKey(legacy.id, ".recorded_at"), prefs.getLong("recorded_at", 0));
            // commits stays true when there was nothing to adopt, so the warning below fires only
            // on a failed commit.
            commits = editor.commit();
        }
        if (!commits) {
            // Failures.warn throws.
            Failures.warn("The existing caregiver recording could not be adopted safely.");
        }
    }

    public synchronized boolean isRecording() { return recorder != null; }

    /**
     * When idle, this hands back an automatic save result exactly once by clearing lastResult, and
     * a second call then throws.
     */
    public synchronized Map<String, Object> stopRecording() {
        if (recorder == null) {
            if (lastResult != null) {
                Map<String, Object> result = lastResult;
                lastResult = null;
                return result;
            }
            throw new IllegalStateException("No caregiver recording is in progress.");
        }
        return finishRecording(false);
    }

    /**
     * automatic only changes the event text, the event's automatic flag and whether the result is
     * kept in lastResult.
     */
    public synchronized Map<String, Object> finishRecording(boolean automatic) {
        MediaRecorder current = recorder;
        if (current == null) throw new IllegalStateException("No caregiver recording is in progress.");
        RecordingTarget currentTarget = target;
        if (currentTarget == null) throw new IllegalStateException("The caregiver recording target is unavailable.");
        // Recorder state is cleared before any check that can throw, so a failed finish still
        // leaves the store idle.
        recorder = null;
        target = null;
        if (meterTask != null) meterTask.cancel(false);
        meterTask = null;
        // Example: a start 16200 ms ago with a 15000 ms limit gives 15000. A start 300 ms ago
        // gives 300, which fails the 400 ms minimum below.
        long duration = Math.min(maxDurationMs, SystemClock.elapsedRealtime() - recordStartMs);
        Throwable stopFailure = null;
        // A stop failure is held rather than thrown, so the recorder is still reset and released
        // before the pending file is removed.
        try { current.stop(); } catch (Throwable error) { stopFailure = error; }
        try { current.reset(); } catch (Throwable ignored) { }
        current.release();
        if (stopFailure != null || duration < MIN_RECORDING_MS || !currentTarget.pendingFile.isFile()) {
            currentTarget.pendingFile.delete();
            throw new IllegalStateException(
                    "The recording was too short or could not be completed safely.",
                    stopFailure);
        }
        // Converts to dBFS clamped to the range -100 to 0. Amplitude 3277 gives 20*log10(0.1) =
        // -20 dB, 32767 gives 0, and 1 gives about -90.3.
        double peakDb = peakAmplitude > 0
                ? Math.max(-100.0, Math.min(20.0 * Math.log10(peakAmplitude / 32767.0), 0.0))
                : -100.0;
        File pendingFile = currentTarget.pendingFile;
        if (peakAmplitude <= 0) {
            pendingFile.delete();
            throw new IllegalStateException("No sound was captured. Try recording again in a quiet room.");
        }
        // The decoded duration from the file is preferred over the clock value measured above.
        Map<String, Object> metadata = buildMetadata(currentTarget, pendingFile, peakDb);
        Object metadataDuration = metadata.get("durationMs");
        // The clock-based duration is used only when the map holds no Long.
        long finalDuration = metadataDuration instanceof Long ? (Long) metadataDuration : duration;
        finalDuration = Math.min(finalDuration, maxDurationMs);
        File pending = currentTarget.pendingFile;
        if (finalDuration < MIN_RECORDING_MS) {
            pending.delete();
            throw new IllegalStateException("Record at least a short, calm message before saving.");
        }
        try {
            // The pending file must prepare in MediaPlayer with a positive duration before it may
            // replace anything.
            verifyPlayback(pending);
        } catch (Throwable error) {
            currentTarget.pendingFile.delete();
            throw error;
        }
        // Retire the previous identity before replacing bytes under the same key.
        // A completed pending file is intentionally not promoted unless this clear succeeds.
        SharedPreferences.Editor recordedAtRetirement = prefs.edit()
                .remove(recordingKey(currentTarget.id, ".recorded_at"));
        // The legacy clip also keeps its time under the top-level key, which buildMetadata reads
        // as a fallback, so that key is removed too.
        if (currentTarget.id.equals("legacy")) {
            recordedAtRetirement.remove("recorded_at");
        }
        if (!recordedAtRetirement.commit()) {
            throw new IllegalStateException("The previous recording identity could not be retired safely. Try replacing the recording again.");
        }
        File finalFile = currentTarget.finalFile;
        // The old file is deleted before the move. From here until the rename or copy completes,
        // no final file exists for this id.
        if (finalFile.exists() && !finalFile.delete()) {
            pending.delete();
            throw new IllegalStateException("The previous caregiver recording could not be replaced.");
        }
        // If the rename fails, FilesKt.copyTo is tried. The pending file is then removed, or
        // scheduled for removal at exit.
        if (!pending.renameTo(finalFile)) {
            FilesKt.copyTo(pending, finalFile, true, 8192);
            if (!pending.delete()) pending.deleteOnExit();
        }
        // Wall-clock time, unlike recordStartMs. buildMetadata later reports the later of this
        // value and the file's modification time.
        long saveTime = System.currentTimeMillis();
        // Adds the id to the id set and writes the name, duration, peak bits and time in one
        // commit.
        if (!saveMetadata(currentTarget, finalDuration, peakDb, saveTime)) {
            throw new IllegalStateException(
                    "The new caregiver recording was saved, but its review identity could not be secured. Review it again before monitoring.");
        }
        // The returned info is read back from disk and preferences, so it matches what
        // getRecordingInfo reports later.
        Map<String, Object> info = getRecordingInfo(currentTarget.id);
        // A manual save clears any older automatic result, so stopRecording cannot return it
        // afterwards.
        lastResult = automatic ? info : null;
        Map<String, Object> event = new LinkedHashMap<>(info);
        event.put("automatic", automatic);
        NativeEventLog.recordEvent("caregiverRecordingSaved",
                automatic
                        ? "The caregiver recording reached its selected limit and was saved for review."
                        : "The caregiver recording was saved for review.",
                event);
        return info;
    }

    /**
     * The generation is bumped before the null check. Errors from stop and release are swallowed.
     */
    public synchronized void stopPreview() {
        previewGeneration.value++;
        MediaPlayer player = previewPlayer;
        if (player == null) return;
        previewPlayer = null;
        try { player.stop(); } catch (Throwable ignored) { }
        try { player.release(); } catch (Throwable ignored) { }
    }

    /**
     * Does nothing when idle and ignores stop errors. Only the pending file is deleted, and the
     * final file and preferences stay as they were.
     */
    public synchronized void discardRecording() {
        MediaRecorder current = recorder;
        if (current == null) return;
        RecordingTarget currentTarget = target;
        recorder = null;
        target = null;
        if (meterTask != null) meterTask.cancel(false);
        meterTask = null;
        try { current.stop(); } catch (Throwable ignored) { }
        try { current.reset(); } catch (Throwable ignored) { }
        current.release();
        if (currentTarget != null) currentTarget.pendingFile.delete();
    }

    /**
     * Only preference entries are removed, and the audio file is left in place. For legacy the
     * top-level keys go too, since readers fall back to them. While the legacy file exists,
     * getRecordingIds keeps reporting its id.
     */
    public boolean deleteMetadata(String recordingId) {
        Set<String> ids = new LinkedHashSet<>(getRecordingIds());
        ids.remove(recordingId);
        SharedPreferences.Editor editor = prefs.edit()
                .putStringSet("recording_ids", ids)
                .remove(recordingKey(recordingId, ".display_name"))
                .remove(recordingKey(recordingId, ".duration_ms"))
                .remove(recordingKey(recordingId, ".peak_db"))
                .remove(recordingKey(recordingId, ".recorded_at"));
        if (recordingId.equals("legacy")) {
            editor.remove("duration_ms").remove("peak_db").remove("recorded_at");
        }
        return editor.commit();
    }

    /**
     * Drops missing or empty files and also corrupted ones, because the corrupted map is built
     * from the defaults with exists set to false.
     */
    public synchronized ArrayList<Map<String, Object>> listRecordings() {
        Set<String> ids = getRecordingIds();
        ArrayList<Map<String, Object>> all = new ArrayList<>(ids.size());
        for (String id : ids) all.add(getRecordingInfo(id));
        ArrayList<Map<String, Object>> usable = new ArrayList<>();
        for (Map<String, Object> info : all) {
            if (Objects.equals(info.get("exists"), true)) usable.add(info);
        }
        return usable;
    }

    /**
     * A missing or empty file yields the default map. The peak is decoded from the raw long bits
     * written by saveMetadata. Legacy falls back to the top-level key, and any other id falls back
     * to -100.
     */
    public synchronized Map<String, Object> getRecordingInfo(String requestedRecordingId) {
        RecordingTarget recordingTarget = resolveTarget(requestedRecordingId, null);
        if (!recordingTarget.finalFile.isFile() || recordingTarget.finalFile.length() <= 0)
            return buildDefaultInfo(recordingTarget);
        String peakKey = recordingKey(recordingTarget.id, ".peak_db");
        double peakDb = prefs.contains(peakKey) ? Double.longBitsToDouble(prefs.getLong(peakKey, 0))
                : recordingTarget.id.equals("legacy") && prefs.contains("peak_db")
                ? Double.longBitsToDouble(prefs.getLong("peak_db", 0)) : -100.0;
        Map<String, Object> result;
        try {
            result = buildMetadata(recordingTarget, recordingTarget.finalFile, peakDb);
        } catch (Throwable error) {
            LinkedHashMap<String, Object> corrupted = new LinkedHashMap<>(buildDefaultInfo(recordingTarget));
            corrupted.put("corrupted", true);
            result = corrupted;
        }
        return result;
    }

    /**
     * The id goes through resolveTarget first. The info must then exist and not be corrupted, and
     * the file must be readable.
     */
    public synchronized boolean isAvailable(String requestedRecordingId) {
        RecordingTarget recordingTarget = resolveTarget(requestedRecordingId, null);
        Map<String, Object> info = getRecordingInfo(recordingTarget.id);
        return Objects.equals(info.get("exists"), true)
                && !Objects.equals(info.get("corrupted"), true)
                && recordingTarget.finalFile.canRead();
    }

    /**
     * Same keys in the same order as buildMetadata, so callers can read either shape. recordedAt
     * is null and the peak is -100.
     */
    public LinkedHashMap<String, Object> buildDefaultInfo(RecordingTarget recordingTarget) {
        LinkedHashMap<String, Object> info = new LinkedHashMap<>();
        info.put("exists", false);
        info.put("recordingId", recordingTarget.id);
        info.put("name", getDisplayName(recordingTarget));
        info.put("isLegacy", recordingTarget.id.equals("legacy"));
        info.put("path", recordingTarget.finalFile.getAbsolutePath());
        info.put("durationMs", 0L);
        info.put("peakDb", -100.0);
        info.put("quiet", false);
        info.put("clipped", false);
        info.put("confirmed", false);
        info.put("recordedAt", null);
        info.put("corrupted", false);
        return info;
    }

    /**
     * Duration comes from the container metadata, then from the saved per-id value, then for
     * legacy from the top-level value. A non-positive result throws.
     */
    public LinkedHashMap<String, Object> buildMetadata(
            RecordingTarget recordingTarget,
            File file,
            double peakDb) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Long metadataDuration = null;
            if (value != null) {
                try {
                    metadataDuration = Long.parseLong(value);
                } catch (NumberFormatException ignored) { }
            }
            long duration;
            if (metadataDuration != null) {
                duration = metadataDuration;
            } else {
                duration = prefs.getLong(recordingKey(recordingTarget.id, ".duration_ms"), 0);
                if (duration <= 0 && recordingTarget.id.equals("legacy"))
                    duration = prefs.getLong("duration_ms", 0);
            }
            if (duration <= 0) throw new IllegalArgumentException("The caregiver recording has no playable audio duration.");
            long savedRecordedAt = prefs.getLong(recordingKey(recordingTarget.id, ".recorded_at"), 0);
            if (savedRecordedAt <= 0 && recordingTarget.id.equals("legacy"))
                savedRecordedAt = prefs.getLong("recorded_at", 0);
            long fileRecordedAt = file.lastModified();
            // The later of the stored time and the file's modification time. If both are 0,
            // recordedAt stays null.
            long recordedAt = Math.max(savedRecordedAt, fileRecordedAt);
            String recordedAtText = null;
            if (recordedAt > 0) {
                // ISO-8601 text in UTC with milliseconds and a literal Z.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                recordedAtText = format.format(new Date(recordedAt));
            }
            LinkedHashMap<String, Object> info = new LinkedHashMap<>();
            info.put("exists", true);
            info.put("recordingId", recordingTarget.id);
            info.put("name", getDisplayName(recordingTarget));
            info.put("isLegacy", recordingTarget.id.equals("legacy"));
            info.put("path", file.getAbsolutePath());
            info.put("durationMs", duration);
            info.put("peakDb", peakDb);
            // Below -36 dB counts as quiet, and -0.5 dB or above counts as clipped. confirmed is
            // always false here.
            info.put("quiet", peakDb < -36.0);
            info.put("clipped", peakDb >= -0.5);
            info.put("confirmed", false);
            info.put("recordedAt", recordedAtText);
            info.put("corrupted", false);
            return info;
        } finally {
            // release declares IOException on newer API levels, and sneakyThrow passes it on
            // without wrapping.
            try {
                retriever.release();
            } catch (IOException error) {
                throw sneakyThrow(error);
            }
        }
    }

    /**
     * The peak is stored as raw double bits in a long, since preferences have no double type.
     * Returns the result of the commit.
     */
    public boolean saveMetadata(
            RecordingTarget recordingTarget,
            long durationMs,
            double peakDb,
            long recordedAt) {
        Set<String> ids = new LinkedHashSet<>(getRecordingIds());
        ids.add(recordingTarget.id);
        SharedPreferences.Editor editor = prefs.edit()
                .putStringSet("recording_ids", ids)
                .putString(recordingKey(recordingTarget.id, ".display_name"), recordingTarget.displayName)
                .putLong(recordingKey(recordingTarget.id, ".duration_ms"), durationMs)
                .putLong(recordingKey(recordingTarget.id, ".peak_db"), Double.doubleToRawLongBits(peakDb))
                .putLong(recordingKey(recordingTarget.id, ".recorded_at"), recordedAt);
        return editor.commit();
    }

    /**
     * Adds legacy whenever the null-id target's file exists, even if empty. The result is
     * unmodifiable, so callers copy it before editing.
     */
    public Set<String> getRecordingIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        Set<String> stored = prefs.getStringSet("recording_ids", Collections.emptySet());
        if (stored != null) ids.addAll(stored);
        if (resolveTarget(null, null).finalFile.isFile()) ids.add("legacy");
        return ids.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(ids);
    }

    /**
     * Id validation is left to RecordingIds, and a null or blank name becomes the default for the
     * id. Example: id abc gives comfort_voice_abc.m4a and comfort_voice_abc.pending.m4a.
     */
    public RecordingTarget resolveTarget(String requestedId, String requestedName) {
        String id = RecordingIds.validateRecordingId(requestedId);
        String displayName = sanitizeDisplayName(requestedName);
        if (displayName == null) displayName = "";
        if (displayName.length() <= 0) {
            displayName = id.equals("legacy")
                    ? "Caregiver voice" : "Comfort voice";
        }
        String basename = id.equals("legacy")
                ? "caregiver_voice" : "comfort_voice_" + id;
        return new RecordingTarget(id, displayName,
                new File(storageDir, basename + ".m4a"),
                new File(storageDir, basename + ".pending.m4a"));
    }

    /**
     * A stored name wins over the target's, so a name passed to resolveTarget takes effect only
     * once saveMetadata stores it.
     */
    public String getDisplayName(RecordingTarget recordingTarget) {
        String stored = prefs.getString(recordingKey(recordingTarget.id, ".display_name"), null);
        if (stored == null) {
            return recordingTarget.displayName;
        }
        return stored;
    }

    // Drops control characters, trims, collapses whitespace and keeps at most 60 characters.
    private static String sanitizeDisplayName(String name) {
        if (name == null) return null;
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char character = name.charAt(i);
            if (!Character.isISOControl(character)) safe.append(character);
        }
        // Example: "  Mom\n  says\thi " loses the newline and tab as control characters, becomes
        // "Mom  sayshi" after the trim and "Mom sayshi" after collapsing.
        String trimmed = safe.toString().trim();
        Matcher matcher = Pattern.compile("\\s+").matcher(trimmed);
        String collapsed = matcher.replaceAll(" ");
        return collapsed.length() > 60 ? collapsed.substring(0, 60) : collapsed;
    }

    /**
     * Example: id abc with suffix .peak_db gives recording.abc.peak_db.
     */
    public static String recordingKey(String recordingId, String suffix) {
        return "recording." + recordingId + suffix;
    }

    /**
     * Any failure, including a non-positive duration, is rethrown as IllegalStateException with
     * the cause attached. The player is reset and released in every case.
     */
    public static void verifyPlayback(File file) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            if (player.getDuration() <= 0) {
                throw new IllegalArgumentException("The recording could not be decoded.");
            }
        } catch (Throwable error) {
            throw new IllegalStateException("Recording could not be played.", error);
        } finally {
            try { player.reset(); } catch (Throwable ignored) { }
            player.release();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The type parameter is erased, so the cast is unchecked and the checked exception escapes
        // as it is. The return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
