/*
 * Finds the public Throwable.addSuppressed(Throwable) method by reflection, once at class load,
 * and keeps it in a static field for later calls.
 */
package app.reflect;

import java.lang.reflect.Method;
import java.util.Objects;

public abstract class ThrowableReflection {
   public static final Method addSuppressedMethod;

   static {
      Method[] methods = Throwable.class.getMethods();
      Method found = null;

      for(int index = 0; index < methods.length; ++index) {
         Method candidate = methods[index];
         // A candidate must be named addSuppressed and take exactly one Throwable parameter; the
         // first such method ends the scan.
         if (Objects.equals(candidate.getName(), "addSuppressed")) {
            Class[] parameterTypes = candidate.getParameterTypes();
            Object parameterType;
            if (parameterTypes.length == 1) {
               parameterType = parameterTypes[0];
            } else {
               parameterType = null;
            }

            if (Objects.equals(parameterType, Throwable.class)) {
               found = candidate;
               break;
            }
         }
      }

      // The field stays null if no method matched, so callers must check it before invoking it.
      addSuppressedMethod = found;

      // The getSuppressed lookup runs, but its result is not kept.
      for(int index = 0; index < methods.length; ++index) {
         if (Objects.equals(methods[index].getName(), "getSuppressed")) {
            break;
         }
      }

   }
}
