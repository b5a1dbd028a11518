/*
 * Two backup modes, NO_BACKUP and CACHE, declared in that ordinal order.
 */
package app.monitor;

public enum BackupMode {
   NO_BACKUP, CACHE;
}
