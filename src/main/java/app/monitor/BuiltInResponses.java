/*
 * Static catalog of bundled guided audio samples, built once in the static initializer into two
 * insertion-ordered maps. byId keys every asset by its sample id, while byResponseId keys only the
 * assets that have a built-in response id. findBuiltInResponse reads byResponseId and passes a
 * message to Failures.fail when the id is absent. isBuiltInResponseFile uses that lookup to decide
 * whether a file is exactly the matching asset's bundled file under a base directory.
 */
package app.monitor;

import errors.Failures;
import kotlin.collections.CollectionsKt;
import util.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;

public abstract class BuiltInResponses {
   public static final LinkedHashMap byId;
   public static final LinkedHashMap byResponseId;

   /**
    * Canonical paths resolve ".." and symbolic links, so only the exact bundled file for this
    * response id under prilenia/built-in-responses matches.
    */
   public static final boolean isBuiltInResponseFile(File baseDir, File candidate, String responseId) throws IOException {
      Objects.requireNonNull(responseId);
      // Either getCanonicalFile call can throw IOException, which this method passes on to its
      // caller.
      File candidateFile = candidate.getCanonicalFile();
      // An unknown response id goes through Failures.fail before any expected path is built.
      GuidedSampleAsset asset = findBuiltInResponse(responseId);
      File expectedFile = new File(baseDir, "prilenia/built-in-responses/" + asset.fileName).getCanonicalFile();
      return Objects.equals(candidateFile, expectedFile);
   }

   public static final GuidedSampleAsset findBuiltInResponse(String responseId) {
      Objects.requireNonNull(responseId);
      GuidedSampleAsset asset = (GuidedSampleAsset)byResponseId.get(responseId);
      if (asset == null) {
         Failures.fail("The built-in response is not available.");
      }

      return asset;
   }

   static {
      // Five assets; the first two carry a null response id and name, so they land only in byId.
      // Durations are in milliseconds, from 10000 to 20000.
      Iterable assets = Arrays.asList(new GuidedSampleAsset[]{new GuidedSampleAsset("crying-like", "guided-crying-like-sample.wav", 10000L, null, null), new GuidedSampleAsset("irrelevant", "guided-irrelevant-sample.wav", 10000L, null, null), new GuidedSampleAsset("comfort-response", "gentle-humming-tone.wav", 12000L, "built-in-gentle-humming", "Gentle humming tone"), new GuidedSampleAsset("original-lullaby", "original-lullaby-sequence.wav", 15000L, "built-in-original-lullaby", "Little Moon original lullaby"), new GuidedSampleAsset("calm-ambient", "calm-ambient.wav", 20000L, "built-in-calm-ambient", "Soft Stars ambient song")});
      // The map is sized from the asset count through Maps.mapCapacity, never below 16; the
      // fallback count 10 applies only if the iterable's size is unknown.
      int capacity = Maps.mapCapacity(CollectionsKt.collectionSizeOrDefault(assets, 10));
      if (capacity < 16) {
         capacity = 16;
      }

      LinkedHashMap assetsById = new LinkedHashMap(capacity);
      for(Object item : assets) {
         GuidedSampleAsset asset = (GuidedSampleAsset)item;
         // A repeated sampleId would overwrite the earlier asset but keep its first insertion
         // position.
         assetsById.put(asset.sampleId, asset);
      }

      byId = assetsById;

      // Only assets that double as built-in responses are indexed by response id.
      ArrayList responses = new ArrayList();
      for(Object item : byId.values()) {
         if (((GuidedSampleAsset)item).builtInResponseId != null) {
            responses.add(item);
         }
      }

      int responseCapacity = Maps.mapCapacity(CollectionsKt.collectionSizeOrDefault(responses, 10));
      if (responseCapacity < 16) {
         responseCapacity = 16;
      }

      LinkedHashMap assetsByResponseId = new LinkedHashMap(responseCapacity);
      int size = responses.size();

      // For the bundled list this inserts three keys, in this order: built-in-gentle-humming,
      // built-in-original-lullaby, built-in-calm-ambient.
      for(int index = 0; index < size; ++index) {
         GuidedSampleAsset asset = (GuidedSampleAsset)responses.get(index);
         String responseId = asset.builtInResponseId;
         if (responseId == null) {
            Failures.fail("Required value was null.");
            assetsByResponseId = null;
            break;
         }

         assetsByResponseId.put(responseId, asset);
      }

      byResponseId = assetsByResponseId;
   }
}
