/*
 * Immutable description of one bundled audio sample: its id, file name and duration in
 * milliseconds, plus an optional built-in response id and display name that may be null. Equality
 * and hashing cover all five fields, so an instance works as a value in maps and sets.
 */
package app.monitor;

import java.util.Objects;

public final class GuidedSampleAsset {
   public final String sampleId;
   public final String fileName;
   public final long durationMs;
   public final String builtInResponseId;
   public final String builtInResponseName;

   public GuidedSampleAsset(String sampleId, String fileName, long durationMs, String builtInResponseId, String builtInResponseName) {
      this.sampleId = sampleId;
      this.fileName = fileName;
      this.durationMs = durationMs;
      this.builtInResponseId = builtInResponseId;
      this.builtInResponseName = builtInResponseName;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof GuidedSampleAsset)) {
         return false;
      } else {
         GuidedSampleAsset that = (GuidedSampleAsset)other;
         if (!Objects.equals(this.sampleId, that.sampleId)) {
            return false;
         } else if (!Objects.equals(this.fileName, that.fileName)) {
            return false;
         } else if (this.durationMs != that.durationMs) {
            // Objects.equals lets the nullable response id and name match when both are null.
            return false;
         } else if (!Objects.equals(this.builtInResponseId, that.builtInResponseId)) {
            return false;
         } else if (!Objects.equals(this.builtInResponseName, that.builtInResponseName)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public int hashCode() {
      // Expects non-null sampleId and fileName, which are hashed directly, while each of the two
      // response fields contributes 0 when it is null.
      int result = ((this.sampleId.hashCode() * 31 + this.fileName.hashCode()) * 31 + Long.hashCode(this.durationMs)) * 31;
      String value = this.builtInResponseId;
      int nameHash = 0;
      int idHash;
      if (value == null) {
         idHash = 0;
      } else {
         idHash = value.hashCode();
      }

      // Uses the same fields, in the same order, as equals, so equal assets hash alike.
      result = (result + idHash) * 31;
      value = this.builtInResponseName;
      if (value != null) {
         nameHash = value.hashCode();
      }

      return result + nameHash;
   }

   public String toString() {
      // The label prints sampleId under the name id.
      StringBuilder builder = new StringBuilder("GuidedSampleAsset(id=");
      builder.append(this.sampleId);
      builder.append(", fileName=");
      builder.append(this.fileName);
      builder.append(", durationMs=");
      builder.append(this.durationMs);
      builder.append(", builtInResponseId=");
      builder.append(this.builtInResponseId);
      builder.append(", builtInResponseName=");
      builder.append(this.builtInResponseName);
      builder.append(')');
      return builder.toString();
   }
}
