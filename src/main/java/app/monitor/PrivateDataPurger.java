package app.monitor;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.io.FilesKt;

/** Deletes every preference file and private folder the app writes, and reports what failed. */
public abstract class PrivateDataPurger {
    public static PrivateDataPurgeResult purge(Context context) {
        Context appContext = context.getApplicationContext();
        List<String> namespaces = Arrays.asList(
            "prilenia_calibration", "prilenia_caregiver_audio", "prilenia_native_events", "prilenia_native_service");
        List<File> folders = Arrays.asList(
            new File(appContext.getNoBackupFilesDir(), "prilenia"),
            new File(appContext.getNoBackupFilesDir(), "prilenia_data"),
            new File(appContext.getCacheDir(), "prilenia/guided-test"));
        ArrayList<PurgeFailure> failures = new ArrayList<>();
        for (String namespace : namespaces) {
            boolean deleted;
            try {
                // Clearing first also empties any instance of these preferences still held in memory.
                deleted = appContext.getSharedPreferences(namespace, Context.MODE_PRIVATE).edit().clear().commit()
                    && appContext.deleteSharedPreferences(namespace);
            } catch (Throwable error) {
                deleted = false;
            }
            if (!deleted) failures.add(new PurgeFailure(namespace, "The preferences could not be deleted."));
        }
        ArrayList<String> paths = new ArrayList<>();
        for (File folder : folders) {
            paths.add(folder.getAbsolutePath());
            if (folder.exists() && !FilesKt.deleteRecursively(folder)) {
                failures.add(new PurgeFailure(folder.getAbsolutePath(), "The private folder could not be deleted."));
            }
        }
        return new PrivateDataPurgeResult(namespaces, paths, failures);
    }
}
