/*
 * One response recording, described by its index, file, optional id and name, and a built-in flag.
 * toEventFields turns it into an ordered field map for events.
 */
package app.monitor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Objects;

/** One caregiver-voice recording used as a response. */
public final class ResponseRecording {
  public final int responseIndex;
  public final File recordingFile;
  public final String recordingId;
  public final String recordingName;
  public final boolean builtIn;

  public ResponseRecording(
      int responseIndex, File recordingFile, String recordingId, String recordingName, boolean builtIn) {
    this.responseIndex = responseIndex;
    this.recordingFile = recordingFile;
    this.recordingId = recordingId;
    this.recordingName = recordingName;
    this.builtIn = builtIn;
  }

  public LinkedHashMap<String, Object> toEventFields(Integer attempt) {
    // LinkedHashMap keeps insertion order, so event consumers see the keys in the order they are
    // put below.
    LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
    fields.put("responseIndex", responseIndex);
    // The path is stored as an absolute path string, not as the File object.
    fields.put("recordingPath", recordingFile.getAbsolutePath());
    fields.put("recordingId", recordingId);
    fields.put("recordingName", recordingName);
    fields.put("builtIn", builtIn);
    // For example, toEventFields(2) yields six entries ending with attempt=2, while
    // toEventFields(null) yields five with no attempt key.
    if (attempt != null) fields.put("attempt", attempt);
    return fields;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResponseRecording)) {
      return false;
    }
    ResponseRecording other = (ResponseRecording) o;
    // File.equals compares paths, so recordingFile must be non-null. recordingId and recordingName
    // may be null.
    return responseIndex == other.responseIndex
        && recordingFile.equals(other.recordingFile)
        && Objects.equals(recordingId, other.recordingId)
        && Objects.equals(recordingName, other.recordingName)
        && builtIn == other.builtIn;
  }

  @Override
  public int hashCode() {
    int result = Integer.hashCode(responseIndex);
    result = result * 31 + recordingFile.hashCode();
    // A null id or name hashes as 0, which matches the null-tolerant Objects.equals used in
    // equals.
    result = result * 31 + (recordingId == null ? 0 : recordingId.hashCode());
    result = result * 31 + (recordingName == null ? 0 : recordingName.hashCode());
    return result * 31 + Boolean.hashCode(builtIn);
  }

  @Override
  public String toString() {
    return "ResponseRecording(index=" + responseIndex + ", file=" + recordingFile + ", recordingId="
        + recordingId + ", name=" + recordingName + ", builtIn=" + builtIn + ")";
  }
}
