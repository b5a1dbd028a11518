/*
 * Value pairing the target of a failed purge with the reason it failed, compared field by field.
 */
package app.monitor;

public final class PurgeFailure {
   public final String target;
   public final String reason;

   public PurgeFailure(String target, String reason) {
      this.target = target;
      this.reason = reason;
   }

   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof PurgeFailure) {
            PurgeFailure that = (PurgeFailure)other;
            // Both fields are dereferenced, so equals and hashCode expect a non-null target and
            // reason; a null argument to equals simply yields false.
            if (this.target.equals(that.target) && this.reason.equals(that.reason)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return this.target.hashCode() * 31 + this.reason.hashCode();
   }

   public String toString() {
      // The printed label is PrileNiaPurgeFailure, not the class name.
      StringBuilder builder = new StringBuilder("PrileNiaPurgeFailure(target=");
      builder.append(this.target);
      builder.append(", reason=");
      builder.append(this.reason);
      builder.append(')');
      return builder.toString();
   }
}
