package app.monitor;

/** Phases of the monitoring cycle. */
public enum MonitoringState {
  /**
   * Declaration order fixes ordinal() and compareTo, so reordering changes both.
   */
  STOPPED,
  ACTIVE,
  POSSIBLE,
  CONFIRMING,
  WAITING,
  PLAYING,
  OBSERVING,
  COOLDOWN
}
