/*
 * Turns checked exceptions from reflective calls into unchecked ones, rethrowing a target's own
 * RuntimeException or Error unchanged.
 */
package oracle.hadoop.sql.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A simple declutter class
 */
public final class MiscUtilities {
  public static void handleInvocationTargetException_noCheckedException(InvocationTargetException e) throws RuntimeException, Error {
    final Throwable cause = e.getCause();
    if (null != cause) {
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
    }
    // Reached for a checked cause or no cause; the whole InvocationTargetException is wrapped.
    throw new RuntimeException(e);
  }

  public static Object invoke_noCheckedException(Method method,
                                                 Object target,
                                                 Object... args) {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      handleInvocationTargetException_noCheckedException(e);
      // Never reached, as the handler always throws; it only ends the branch without a return
      // value.
      throw new RuntimeException(e);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      // An inaccessible method, or arguments of the wrong count or types, is wrapped as well.
      throw new RuntimeException(e);
    }
  }

  public static Object invokeStatic_noCheckedException(Method method,
                                                       Object... args) {
    return invoke_noCheckedException(method, null, args);
  }
}
