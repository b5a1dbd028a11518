/*
 * Monitoring thresholds and timings, plus the playback gain and the ordered list of response
 * recordings. getResponse maps an attempt number onto that list cyclically. Equality and hashing
 * compare every field, and the list is compared element by element.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.Objects;

/** Monitoring settings together with the caregiver-voice responses played in turn. */
public final class MonitoringConfig {
  public final double baselineDb;
  public final double thresholdDb;
  public final long confirmationMs;
  public final long delayMs;
  public final long cooldownMs;
  public final long quietRearmMs;
  public final int maxAttempts;
  public final long responseWindowMs;
  public final float responseGain;
  /**
   * The caller's list reference is stored as is. Later changes to that list show up in
   * getResponse, equals and hashCode.
   */
  public final ArrayList<ResponseRecording> responses;

  public MonitoringConfig(
      double baselineDb,
      double thresholdDb,
      long confirmationMs,
      long delayMs,
      long cooldownMs,
      long quietRearmMs,
      int maxAttempts,
      long responseWindowMs,
      float responseGain,
      ArrayList<ResponseRecording> responses) {
    this.baselineDb = baselineDb;
    this.thresholdDb = thresholdDb;
    this.confirmationMs = confirmationMs;
    this.delayMs = delayMs;
    this.cooldownMs = cooldownMs;
    this.quietRearmMs = quietRearmMs;
    this.maxAttempts = maxAttempts;
    this.responseWindowMs = responseWindowMs;
    this.responseGain = responseGain;
    this.responses = responses;
  }

  /** Picks the response for a 1-based attempt, cycling through the list. */
  public ResponseRecording getResponse(int attempt) {
    int size = responses.size();
    // The added size keeps a negative remainder in range. With 3 responses, attempt 1 gives 0, 3
    // gives 2, 4 gives 0, and 0 gives ((-1 % 3) + 3) % 3 = 2. An empty list makes the modulo by
    // zero throw ArithmeticException.
    return responses.get(((attempt - 1) % size + size) % size);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MonitoringConfig)) {
      return false;
    }
    MonitoringConfig other = (MonitoringConfig) o;
    // Float.compare handles the gain the same way Double.compare handles the decibel fields, so
    // NaN and signed zero match the hash.
    return Double.compare(baselineDb, other.baselineDb) == 0
        && Double.compare(thresholdDb, other.thresholdDb) == 0
        && confirmationMs == other.confirmationMs
        && delayMs == other.delayMs
        && cooldownMs == other.cooldownMs
        && quietRearmMs == other.quietRearmMs
        && maxAttempts == other.maxAttempts
        && responseWindowMs == other.responseWindowMs
        && Float.compare(responseGain, other.responseGain) == 0
        && Objects.equals(responses, other.responses);
  }

  @Override
  public int hashCode() {
    int result = Double.hashCode(baselineDb);
    result = result * 31 + Double.hashCode(thresholdDb);
    result = result * 31 + Long.hashCode(confirmationMs);
    result = result * 31 + Long.hashCode(delayMs);
    result = result * 31 + Long.hashCode(cooldownMs);
    result = result * 31 + Long.hashCode(quietRearmMs);
    result = result * 31 + Integer.hashCode(maxAttempts);
    result = result * 31 + Long.hashCode(responseWindowMs);
    result = result * 31 + Float.hashCode(responseGain);
    // This call requires responses to be non-null.
    return result * 31 + responses.hashCode();
  }

  @Override
  public String toString() {
    return "MonitoringConfig(baselineDb=" + baselineDb + ", thresholdDb=" + thresholdDb
        + ", confirmationMs=" + confirmationMs + ", delayMs=" + delayMs + ", cooldownMs=" + cooldownMs
        + ", quietRearmMs=" + quietRearmMs + ", maxAttempts=" + maxAttempts + ", responseWindowMs="
        + responseWindowMs + ", responseGain=" + responseGain + ", responses=" + responses + ")";
  }
}
