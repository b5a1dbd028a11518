package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every kind-1 construction builds a fresh four-thread pool and keeps it in {@code lock}; nothing
 * here shares one between instances.
 */
public final class BackgroundExecutors extends AtomicInteger {
   public static volatile BackgroundExecutors instance;
   public final Object lock;

   // Kind 1 keeps its worker pool in lock; any other kind keeps a new kind-1 instance in the same
   // field.
   public BackgroundExecutors(int kind) {
      super();
      switch(kind) {
      case 1:
         this.lock = Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
         break;
      default:
         this.lock = new BackgroundExecutors(1);
      }
   }
}
