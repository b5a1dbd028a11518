/*
 * Immutable value holding the acoustic features and the confidence behind one audio-detection
 * result, with value equality and a readable form. toEvidenceMap turns it into a key-value map for
 * reporting. That map grades the confidence as strong, moderate or limited and tags a fixed
 * detector name. The db, candidate and beganCandidate fields take part in equality, hashing and
 * toString, but they are left out of that map.
 */
package app.monitor;

import core.KeyValue;
import util.Maps;

import java.util.Map;

public final class AudioFeatureEvidence {
   public final boolean beganCandidate;
   public final boolean candidate;
   /**
    * No range is enforced here; toEvidenceMap grades whatever value is stored.
    */
   public final double confidence;
   public final double db;
   public final double energyAboveBaselineDb;
   public final double energyMarginDb;
   public final double modulationDb;
   public final int repeatedPeaks;
   public final boolean temporalConsistency;
   public final double zeroCrossingRate;
   public final boolean vocalShape;

   /**
    * Every argument is stored unchecked, so NaN or negative values pass straight through to the
    * map, to equality and to hashing.
    */
   public AudioFeatureEvidence(double db, double energyAboveBaselineDb, double energyMarginDb, boolean candidate, boolean beganCandidate, boolean temporalConsistency, boolean vocalShape, double modulationDb, int repeatedPeaks, double zeroCrossingRate, double confidence) {
      this.db = db;
      this.energyAboveBaselineDb = energyAboveBaselineDb;
      this.energyMarginDb = energyMarginDb;
      this.candidate = candidate;
      this.beganCandidate = beganCandidate;
      this.temporalConsistency = temporalConsistency;
      this.vocalShape = vocalShape;
      this.modulationDb = modulationDb;
      this.repeatedPeaks = repeatedPeaks;
      this.zeroCrossingRate = zeroCrossingRate;
      this.confidence = confidence;
   }

   public final Map toEvidenceMap() {
      String level;
      // Both thresholds are inclusive: 0.85 gives strong, 0.65 gives moderate and 0.64 gives
      // limited. NaN fails both comparisons, so it lands in limited.
      if (this.confidence >= 0.85D) {
         level = "strong";
      } else if (this.confidence >= 0.65D) {
         level = "moderate";
      } else {
         level = "limited";
      }

      // Ten entries in a fixed order, starting with the graded level; the detector entry is the
      // same constant label for every instance.
      KeyValue[] entries = new KeyValue[]{new KeyValue("evidenceLevel", level), new KeyValue("confidence", this.confidence), new KeyValue("energyAboveBaselineDb", this.energyAboveBaselineDb), new KeyValue("energyMarginDb", this.energyMarginDb), new KeyValue("temporalConsistency", this.temporalConsistency), new KeyValue("vocalShape", this.vocalShape), new KeyValue("modulationDb", this.modulationDb), new KeyValue("repeatedPeaks", this.repeatedPeaks), new KeyValue("zeroCrossingRate", this.zeroCrossingRate), new KeyValue("detector", "explainable-hybrid-features")};
      return Maps.mapOf(entries);
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AudioFeatureEvidence)) {
         return false;
      } else {
         AudioFeatureEvidence that = (AudioFeatureEvidence)other;
         // Double.compare treats NaN as equal to NaN and keeps 0.0 apart from -0.0, unlike ==, so
         // equals stays consistent with Double.hashCode and is reflexive even for NaN fields.
         if (Double.compare(this.db, that.db) != 0) {
            return false;
         } else if (Double.compare(this.energyAboveBaselineDb, that.energyAboveBaselineDb) != 0) {
            return false;
         } else if (Double.compare(this.energyMarginDb, that.energyMarginDb) != 0) {
            return false;
         } else if (this.candidate != that.candidate) {
            return false;
         } else if (this.beganCandidate != that.beganCandidate) {
            return false;
         } else if (this.temporalConsistency != that.temporalConsistency) {
            return false;
         } else if (this.vocalShape != that.vocalShape) {
            return false;
         } else if (Double.compare(this.modulationDb, that.modulationDb) != 0) {
            return false;
         } else if (this.repeatedPeaks != that.repeatedPeaks) {
            return false;
         } else if (Double.compare(this.zeroCrossingRate, that.zeroCrossingRate) != 0) {
            return false;
         } else {
            return Double.compare(this.confidence, that.confidence) == 0;
         }
      }
   }

   public int hashCode() {
      // Combines the same eleven fields that equals compares, using the usual multiply-by-31 fold,
      // so equal instances get equal hashes; Double.hashCode matches Double.compare in telling 0.0
      // and -0.0 apart.
      return (((((((((Double.hashCode(this.db) * 31 + Double.hashCode(this.energyAboveBaselineDb)) * 31 + Double.hashCode(this.energyMarginDb)) * 31 + Boolean.hashCode(this.candidate)) * 31 + Boolean.hashCode(this.beganCandidate)) * 31 + Boolean.hashCode(this.temporalConsistency)) * 31 + Boolean.hashCode(this.vocalShape)) * 31 + Double.hashCode(this.modulationDb)) * 31 + Integer.hashCode(this.repeatedPeaks)) * 31 + Double.hashCode(this.zeroCrossingRate)) * 31 + Double.hashCode(this.confidence);
   }

   public String toString() {
      // Fields print in constructor order, and doubles use the Double.toString form, such as 0.5
      // or NaN.
      StringBuilder builder = new StringBuilder("AudioFeatureEvidence(db=");
      builder.append(this.db);
      builder.append(", energyAboveBaselineDb=");
      builder.append(this.energyAboveBaselineDb);
      builder.append(", energyMarginDb=");
      builder.append(this.energyMarginDb);
      builder.append(", candidate=");
      builder.append(this.candidate);
      builder.append(", beganCandidate=");
      builder.append(this.beganCandidate);
      builder.append(", temporalConsistency=");
      builder.append(this.temporalConsistency);
      builder.append(", vocalShape=");
      builder.append(this.vocalShape);
      builder.append(", modulationDb=");
      builder.append(this.modulationDb);
      builder.append(", repeatedPeaks=");
      builder.append(this.repeatedPeaks);
      builder.append(", zeroCrossingRate=");
      builder.append(this.zeroCrossingRate);
      builder.append(", confidence=");
      builder.append(this.confidence);
      builder.append(')');
      return builder.toString();
   }
}
