/*
 * The context constructor points guidedTestDir at the cache and builtInDir at no-backup storage.
 * listSamples copies each entry of BuiltInResponses into builtInDir through copyAsset and turns it
 * into a map with toSampleMap, skipping samples that fail. startPlayback replaces any current
 * MediaPlayer; completion and error callbacks both end in onPlaybackFinished, which releases a
 * player only while it is still current. The array and no-argument constructors leave the context
 * fields unset, and buildSpannable, the array helpers and log read the same fields as text,
 * attributes, URL, language or an ArrayMapCore.
 */
package app.monitor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import arraymap.ArrayMapCore;
import core.Failure;
import core.KeyValue;
import errors.Failures;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.AccessibilityBridge;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import util.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Copies bundled synthetic response audio to private storage and plays one local preview. The
 * other constructors reuse the same fields for span text and array-backed lookups.
 */
public final class GuidedTestAudio {
    /**
     * copyAsset appends the sample's file name to this asset prefix.
     */
    private static final String ASSET_DIRECTORY = "flutter_assets/assets/content/audio/";

    /**
     * Context in the playback form; buildSpannable reads it as the span text.
     */
    public Object appContext;

    /**
     * Guided-test cache directory in the playback form; buildSpannable reads it as a list of
     * string attributes.
     */
    public Object guidedTestDir;

    /**
     * Copies go to no-backup storage, which is left out of backups; buildSpannable reads this
     * field as a language tag.
     */
    public Object builtInDir;

    /**
     * Current MediaPlayer in the playback form, the ArrayMapCore for the array helpers, the URL
     * for buildSpannable; log only checks whether it is set.
     */
    public Object player;

    public GuidedTestAudio(@NonNull Context context) {
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.guidedTestDir = new File(applicationContext.getCacheDir(), "prilenia/guided-test");
        this.builtInDir = new File(
            applicationContext.getNoBackupFilesDir(),
            "prilenia/built-in-responses"
        );
    }

    public GuidedTestAudio(ArrayMapCore arrays) {
        this.player = arrays;
    }

    public GuidedTestAudio() {
    }

    /**
     * Holds this object's monitor through every copy, so stopPlayback and onPlaybackFinished wait
     * until the list is built.
     */
    @NonNull
    public synchronized ArrayList listSamples() {
        // toList takes a snapshot, so the loop works on a fixed list of values.
        Iterable samples = CollectionsKt.toList(BuiltInResponses.byResponseId.values());
        ArrayList sampleMaps = new ArrayList<>();
        for (GuidedSampleAsset sample : (Iterable<GuidedSampleAsset>) samples) {
            Object result;
            try {
                // If copyAsset returns null, toSampleMap throws here, and that sample is dropped.
                result = toSampleMap(sample, copyAsset(sample, (File) builtInDir));
            } catch (Throwable exception) {
                result = new Failure(exception);
            }
            // A failed sample becomes null and is left out, so one bad asset does not empty the
            // whole list.
            if (result instanceof Failure) {
                result = null;
            }
            Map sampleMap = (Map) result;
            if (sampleMap != null) {
                sampleMaps.add(sampleMap);
            }
        }
        return sampleMaps;
    }

    public LinkedHashMap startPlayback(
        @NonNull GuidedSampleAsset sample,
        @NonNull File source
    ) {
        try {
            // Any earlier preview is stopped and released first, so at most one player is held in
            // the field.
            stopPlayback();
            MediaPlayer next = new MediaPlayer();
            try {
                next.setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                );
                next.setDataSource(source.getAbsolutePath());
                next.setOnCompletionListener(this::onPlaybackFinished);
                next.setOnErrorListener(new PlaybackErrorListener(this));
                // prepare blocks until the file is ready, so the duration read below is available.
                next.prepare();
                // Stored before start so the completion and error listeners, which compare against
                // player, recognise this instance.
                player = next;
                next.start();
            } catch (Throwable exception) {
                // On any failure the new player is reset and released before the exception
                // propagates, so it is not leaked.
                try {
                    next.reset();
                } catch (Throwable ignored) {
                }
                next.release();
                throw exception;
            }
            return Maps.mapOf(
                new KeyValue("playing", Boolean.TRUE),
                new KeyValue("sampleId", sample.sampleId),
                new KeyValue("durationMs", (long) next.getDuration()),
                new KeyValue("builtIn", Boolean.TRUE),
                new KeyValue("synthetic", Boolean.TRUE),
                new KeyValue("containsRealChildRecording", Boolean.FALSE)
            );
        } catch (Throwable undeclared) {
            // Checked exceptions from MediaPlayer pass through sneakyThrow unchanged rather than
            // being wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    public synchronized void onPlaybackFinished(@NonNull MediaPlayer finished) {
        // Callbacks from a player that was already replaced or stopped return here, so the current
        // player is left alone.
        if (player != finished) {
            return;
        }
        player = null;
        // A failing reset is ignored so release still runs.
        try {
            finished.reset();
        } catch (Throwable ignored) {
        }
        finished.release();
    }

    public synchronized void stopPlayback() {
        MediaPlayer active = (MediaPlayer) player;
        if (active == null) {
            return;
        }
        // Cleared before stopping, so later callbacks for this player fail the identity check in
        // onPlaybackFinished.
        player = null;
        try {
            // isPlaying and stop can throw in some player states; those errors are swallowed so
            // reset and release still happen.
            if (active.isPlaying()) {
                active.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            active.reset();
        } catch (Throwable ignored) {
        }
        active.release();
    }

    /** Copies one packaged sample into {@code outputDir} via a pending file. */
    @Nullable
    public File copyAsset(
        @NonNull GuidedSampleAsset sample,
        @NonNull File outputDir
    ) {
        try {
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                // When the directory neither exists nor can be created, failState is called and
                // null is returned.
                Failures.failState("The private built-in audio directory is unavailable.");
                return null;
            }
            String fileName = sample.fileName;
            File destination = new File(outputDir, fileName);
            // Bytes are written under the .pending name first, so an interrupted write does not
            // sit at the final name.
            File temporary = new File(outputDir, fileName + ".pending");
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            try {
                try (InputStream input = ((Context) appContext).getAssets().open(ASSET_DIRECTORY + fileName);
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    // Streams the asset through an 8192-byte buffer.
                    ByteStreamsKt.copyTo(input, output, 8192);
                }
                // Files of 44 bytes or less are rejected: a 44-byte copy fails here, a 45-byte one
                // passes.
                if (!temporary.isFile() || temporary.length() <= 44L) {
                    throw new IllegalStateException("The packaged synthetic audio asset is empty.");
                }
                // The old copy is deleted before renaming; if it cannot be deleted the copy is
                // abandoned.
                if (destination.exists() && !destination.delete()) {
                    throw new IllegalStateException(
                        "The previous private audio asset could not be replaced."
                    );
                }
                // When renameTo fails, the bytes are copied over the destination with overwrite on
                // and the pending file is removed.
                if (!temporary.renameTo(destination)) {
                    FilesKt.copyTo(temporary, destination, true, 8192);
                    //noinspection ResultOfMethodCallIgnored
                    temporary.delete();
                }
                // The canonical form resolves any relative or linked path parts.
                return destination.getCanonicalFile();
            } catch (Throwable exception) {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
                // The pending file was deleted above; by now the old destination may already be
                // gone.
                throw exception;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Nullable
    public static LinkedHashMap toSampleMap(
        @NonNull GuidedSampleAsset sample,
        File file
    ) {
        // Both the response id and name are required; either one null calls Failures.fail and
        // returns null.
        String id = sample.builtInResponseId;
        if (id == null) {
            Failures.fail("Required value was null.");
            return null;
        }
        String name = sample.builtInResponseName;
        if (name == null) {
            Failures.fail("Required value was null.");
            return null;
        }
        // exists uses the same over-44-byte rule as copyAsset, so an empty or missing copy reports
        // false.
        return Maps.mapOf(
            new KeyValue("id", id),
            new KeyValue("name", name),
            new KeyValue("exists", file.isFile() && file.length() > 44L),
            new KeyValue("path", file.getAbsolutePath()),
            new KeyValue("durationMs", sample.durationMs),
            new KeyValue("builtIn", Boolean.TRUE),
            new KeyValue("synthetic", Boolean.TRUE),
            new KeyValue("caregiverRecording", Boolean.FALSE),
            new KeyValue("immutable", Boolean.TRUE)
        );
    }

    /** Set equality that treats members that cannot be compared as unequal. */
    public static boolean setEquals(Set set, Object other) {
        if (set == other) {
            return true;
        }
        if (other instanceof Set) {
            Set otherSet = (Set) other;
            try {
                // Equal sizes plus containsAll prove equality because sets hold no duplicates;
                // e.g. {1,2} against {2,1} passes, {1,2} against {1,3} fails containsAll.
                if (set.size() == otherSet.size() && set.containsAll(otherSet)) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException ignored) {
            }
        }
        return false;
    }

    /** Builds the span text with its verbatim, locale and link attributes. */
    @Nullable
    public SpannableString buildSpannable() {
        String text = (String) appContext;
        if (text == null) {
            return null;
        }
        SpannableString string = new SpannableString(text);
        List attributes = (List) guidedTestDir;
        if (attributes != null) {
            for (AccessibilityBridge.StringAttribute attribute : (List<AccessibilityBridge.StringAttribute>) attributes) {
                // Ordinal 0 adds a verbatim speech span and 1 a locale span over the attribute's
                // range; any other type adds nothing.
                int type = attribute.type.ordinal();
                if (type == 0) {
                    string.setSpan(
                        new TtsSpan.Builder("android.type.verbatim").build(),
                        attribute.start,
                        attribute.end,
                        0
                    );
                } else if (type == 1) {
                    Locale locale = Locale.forLanguageTag(((AccessibilityBridge.LocaleStringAttribute) attribute).locale);
                    string.setSpan(new LocaleSpan(locale), attribute.start, attribute.end, 0);
                }
            }
        }
        String url = (String) player;
        if (url != null && !url.isEmpty()) {
            // A non-empty URL links the whole text, from 0 to its length.
            string.setSpan(new URLSpan(url), 0, text.length(), 0);
        }
        String language = (String) builtInDir;
        if (language != null && !language.isEmpty()) {
            Locale locale = Locale.forLanguageTag(language);
            // The language span covers the whole text and is added after the per-range spans.
            string.setSpan(new LocaleSpan(locale), 0, text.length(), 0);
        }
        return string;
    }

    public Object arrayValueAt(int index, int offset) {
        // Keys and values are interleaved, so entry i's key sits at 2i and its value at 2i+1;
        // offset 0 picks keys, 1 values, e.g. index 3 with offset 1 reads slot 7.
        return ((ArrayMapCore) player).keysAndValues[(index << 1) + offset];
    }

    public void removeAt(int index) {
        ((ArrayMapCore) player).removeAt(index);
    }

    public File flutterLibraryFile(Context context) {
        // mapLibraryName adds the platform prefix and suffix, e.g. libflutter.so on Android.
        String libraryName = System.mapLibraryName("flutter");
        return new File(context.getDir("lib", Context.MODE_PRIVATE), libraryName);
    }

    public void log(String format, Object... args) {
        // Locale.US keeps number formatting independent of the device locale; the string is built
        // even when nothing is passed on.
        String message = String.format(Locale.US, format, args);
        if (player != null) {
            FlutterJNI.a(message);
        }
    }

    public Object[] toArray(Object[] array, int offset) {
        int size = ((ArrayMapCore) player).size;
        // Follows the Collection.toArray contract: a too-small array is replaced by a new one of
        // the same component type and exactly size slots.
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = arrayValueAt(index, offset);
        }
        // With size 3 and a length-5 array, slots 0 to 2 get values, slot 3 becomes null and slot
        // 4 is untouched.
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and the original throwable propagates; the
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
