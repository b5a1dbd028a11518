/*
 * Holds three lists as one value, preference namespaces, private paths and failures, with equals,
 * hashCode and toString built from all three.
 */
package app.monitor;

import java.util.List;

public final class PrivateDataPurgeResult {
    public final List preferenceNamespaces;
    public final List privatePaths;
    public final List failures;

    /**
     * The lists are stored as passed, without copying; all three must be non-null for the methods
     * below.
     */
    public PrivateDataPurgeResult(List preferenceNamespaces, List privatePaths, List failures) {
        this.preferenceNamespaces = preferenceNamespaces;
        this.privatePaths = privatePaths;
        this.failures = failures;
    }

    @Override
    public int hashCode() {
        // Combines the hashes as (namespaces * 31 + paths) * 31 + failures, so equal results hash
        // equally.
        return failures.hashCode() + ((privatePaths.hashCode() + (preferenceNamespaces.hashCode() * 31)) * 31);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrivateDataPurgeResult)) {
            return false;
        }
        // Equal only to another result whose three lists are equal element by element and in the
        // same order.
        PrivateDataPurgeResult result = (PrivateDataPurgeResult) other;
        return preferenceNamespaces.equals(result.preferenceNamespaces)
            && privatePaths.equals(result.privatePaths)
            && failures.equals(result.failures);
    }

    @Override
    public String toString() {
        return "PrileNiaPrivateDataPurgeResult(" +
            "preferenceNamespaces=" + preferenceNamespaces + ", " +
            "privatePaths=" + privatePaths + ", " +
            "failures=" + failures +
            ")";
    }
}
