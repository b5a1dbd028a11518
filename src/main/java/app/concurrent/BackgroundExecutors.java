package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every kind-1 construction builds a fresh four-thread pool and keeps it in {@code executor};
 * nothing here shares one between instances.
 */
public final class BackgroundExecutors extends AtomicInteger {
   public static volatile BackgroundExecutors instance;
   public final Object executor;

   // Kind 1 keeps its worker pool in executor; any other kind keeps a new kind-1 instance in the
   // same field.
   public BackgroundExecutors(int kind) {
      super();
      switch(kind) {
      case 1:
         this.executor = Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
         break;
      default:
         this.executor = new BackgroundExecutors(1);
      }
   }
}
