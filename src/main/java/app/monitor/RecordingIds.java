/*
 * Normalizes a recording id by trimming it and using legacy for null or blank input. It then
 * accepts the id only if it has at most 64 characters and matches the pattern.
 */
package app.monitor;

import errors.Failures;
import kotlin.text.StringsKt;

import java.util.regex.Pattern;

public abstract class RecordingIds {
   public static final Pattern RECORDING_ID_PATTERN;

   public static final String validateRecordingId(String rawId) {
      String trimmed;
      if (rawId != null) {
         trimmed = StringsKt.trim(rawId).toString();
      } else {
         trimmed = null;
      }

      String recordingId = null;
      if (trimmed != null && trimmed.length() != 0) {
         recordingId = trimmed;
      }

      // For example, ' cam-1 ' yields cam-1 and '   ' yields legacy, while '_x' or 'a b' fall
      // through to Failures.fail.
      if (recordingId == null) {
         recordingId = "legacy";
      }

      if (recordingId.length() <= 64 && RECORDING_ID_PATTERN.matcher(recordingId).matches()) {
         return recordingId;
      }

      Failures.fail("Recording ID must start with a letter or number and contain only letters, numbers, underscores, or hyphens.");
      return null;
   }

   static {
      RECORDING_ID_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_-]{0,63}$");
   }
}
