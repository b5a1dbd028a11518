/*
 * Value type that pairs a recording id and display name with its final and pending files. Its
 * equality, hashing and text form are all based on these four fields.
 */
package app.monitor;

import java.io.File;

public final class RecordingTarget {

    /**
     * Every field is dereferenced in equals and hashCode, so a null field would throw there.
     */
    public final String id, displayName;

    public final File finalFile, pendingFile;

    public RecordingTarget(String id, String displayName, File finalFile, File pendingFile) {

        this.id = id;

        this.displayName = displayName;

        this.finalFile = finalFile;

        this.pendingFile = pendingFile;

    }

    @Override
    public boolean equals(Object other) {

        if (this == other) return true;

        if (!(other instanceof RecordingTarget)) return false;

        RecordingTarget that = (RecordingTarget) other;

        return id.equals(that.id)

                && displayName.equals(that.displayName)

                && finalFile.equals(that.finalFile)

                && pendingFile.equals(that.pendingFile);

    }

    @Override
    public int hashCode() {

        // Combines the fields in the same order equals compares them, using the multiplier 31, so
        // equal targets give equal hashes.
        int hash = id.hashCode();

        hash = 31 * hash + displayName.hashCode();

        hash = 31 * hash + finalFile.hashCode();

        return 31 * hash + pendingFile.hashCode();

    }

    @Override
    public String toString() {

        // File fields appear as their File.toString paths.
        return "RecordingTarget("

                + "id=" + id + ", "

                + "displayName=" + displayName + ", "

                + "finalFile=" + finalFile + ", "

                + "pendingFile=" + pendingFile

                + ")";

    }

}
