/*
 * Value describing one analysis window by its time, its level in decibels and its zero-crossing
 * rate, compared and hashed field by field.
 */
package app.monitor;

public final class WindowFeatures {
   public final long atMs;
   public final double db;
   public final double zeroCrossingRate;

   public WindowFeatures(long atMs, double db, double zeroCrossingRate) {
      this.atMs = atMs;
      this.db = db;
      this.zeroCrossingRate = zeroCrossingRate;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WindowFeatures)) {
         return false;
      } else {
         WindowFeatures that = (WindowFeatures)other;
         if (this.atMs != that.atMs) {
            return false;
         } else if (Double.compare(this.db, that.db) != 0) {
            return false;
         } else {
            return Double.compare(this.zeroCrossingRate, that.zeroCrossingRate) == 0;
         }
      }
   }

   public int hashCode() {
      // Uses the same three fields as equals, so equal windows hash alike.
      return (Double.hashCode(this.db) + Long.hashCode(this.atMs) * 31) * 31 + Double.hashCode(this.zeroCrossingRate);
   }

   public String toString() {
      // The label is Window, not the class name.
      StringBuilder builder = new StringBuilder("Window(atMs=");
      builder.append(this.atMs);
      builder.append(", db=");
      builder.append(this.db);
      builder.append(", zeroCrossingRate=");
      builder.append(this.zeroCrossingRate);
      builder.append(')');
      return builder.toString();
   }
}
