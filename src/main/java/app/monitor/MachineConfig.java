/*
 * Immutable thresholds and timings for the monitoring state machine. The constructor derives
 * releaseDb from the baseline and threshold. equals, hashCode and toString cover only the eight
 * constructor arguments.
 */
package app.monitor;

/** Configuration of the monitoring state machine. */
public final class MachineConfig {
  public final double baselineDb;
  public final double thresholdDb;
  // Lower of threshold minus 4 dB and baseline plus 4 dB; not part of equality.
  public final double releaseDb;
  public final long confirmationMs;
  public final long delayMs;
  public final long cooldownMs;
  public final long quietRearmMs;
  public final int maxAttempts;
  public final long responseWindowMs;

  public MachineConfig(
      double baselineDb,
      double thresholdDb,
      long confirmationMs,
      long delayMs,
      long cooldownMs,
      long quietRearmMs,
      int maxAttempts,
      long responseWindowMs) {
    this.baselineDb = baselineDb;
    this.thresholdDb = thresholdDb;
    // For example, threshold 70 and baseline 50 give min(66, 54) = 54. Threshold 55 and baseline
    // 60 give min(51, 64) = 51, so the threshold side wins when the baseline sits close to or
    // above it.
    this.releaseDb = Math.min(thresholdDb - 4.0, baselineDb + 4.0);
    this.confirmationMs = confirmationMs;
    this.delayMs = delayMs;
    this.cooldownMs = cooldownMs;
    this.quietRearmMs = quietRearmMs;
    this.maxAttempts = maxAttempts;
    this.responseWindowMs = responseWindowMs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MachineConfig)) {
      return false;
    }
    MachineConfig other = (MachineConfig) o;
    // Double.compare counts NaN as equal to NaN and tells 0.0 apart from -0.0, which keeps equals
    // consistent with Double.hashCode.
    return Double.compare(baselineDb, other.baselineDb) == 0
        && Double.compare(thresholdDb, other.thresholdDb) == 0
        && confirmationMs == other.confirmationMs
        && delayMs == other.delayMs
        && cooldownMs == other.cooldownMs
        && quietRearmMs == other.quietRearmMs
        && maxAttempts == other.maxAttempts
        && responseWindowMs == other.responseWindowMs;
  }

  @Override
  public int hashCode() {
    // Combines the same eight fields that equals compares, in the same order, using the usual
    // multiply-by-31 scheme.
    int result = Double.hashCode(baselineDb);
    result = result * 31 + Double.hashCode(thresholdDb);
    result = result * 31 + Long.hashCode(confirmationMs);
    result = result * 31 + Long.hashCode(delayMs);
    result = result * 31 + Long.hashCode(cooldownMs);
    result = result * 31 + Long.hashCode(quietRearmMs);
    result = result * 31 + Integer.hashCode(maxAttempts);
    return result * 31 + Long.hashCode(responseWindowMs);
  }

  @Override
  public String toString() {
    // The text leaves out releaseDb. It can be rebuilt from the baseline and threshold shown.
    return "MonitoringMachineConfig(baselineDb=" + baselineDb + ", thresholdDb=" + thresholdDb
        + ", confirmationMs=" + confirmationMs + ", delayMs=" + delayMs + ", cooldownMs=" + cooldownMs
        + ", quietRearmMs=" + quietRearmMs + ", maxAttempts=" + maxAttempts + ", responseWindowMs="
        + responseWindowMs + ")";
  }
}
