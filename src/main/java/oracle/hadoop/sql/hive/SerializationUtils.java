package oracle.hadoop.sql.hive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.hadoop.sql.utils.MiscUtilities;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;

/**
 * This is a convenience proxy class for o.a.h.hive.ql.exec.Utilities.
 * <p>
 * Newer Hive versions provide the following methods in a separate class:<br/>
 * {@code org.apache.hadoop.hive.ql.exec.SerializationUtilities.serializeExpressionToKryo(*)},<br/>
 * {@code org.apache.hadoop.hive.ql.exec.SerializationUtilities.serializeExpression(*)},<br/>
 * {@code org.apache.hadoop.hive.ql.exec.SerializationUtilities.deserializeExpression(*)}<br/>
 * <p>
 *   The proxy methods pick these up by reflection, or else call them directly (built against Hive 2.x).
 */
public class SerializationUtils {
  /** This method proxies (by reflection) the static method with the same name defined in
   * o.a.h.hive.ql.exec.SerializationUtilities, and calls it directly when reflection cannot reach it.
   */
  public static byte[] serializeExpressionToKryo(final ExprNodeGenericFuncDesc expr,
                                                 final Configuration config) {
    // A null expression returns null without touching config.
    if (null == expr) return null;

    final String className = "org.apache.hadoop.hive.ql.exec.SerializationUtilities";
    // Returns null instead of throwing when the class is absent, so the direct call below is
    // made.
    final Class<?> utilities = config.getClassByNameOrNull(className);
    if (null != utilities) {
      try {
        // Needs a declared method taking exactly one ExprNodeGenericFuncDesc, and it must be
        // static because it is invoked with a null target.
        final Method method = utilities.getDeclaredMethod("serializeExpressionToKryo",
                                                          ExprNodeGenericFuncDesc.class);
        return (byte[]) method.invoke(null, expr);
      } catch (InvocationTargetException e) {
        // Always throws, so an exception raised by the target never falls back to the direct call.
        MiscUtilities.handleInvocationTargetException_noCheckedException(e);
      } catch (NoSuchMethodException | IllegalAccessException e) {
      }
    }

    // Reached when the new class is absent, or when the method is missing or not accessible. Those
    // reflection failures are ignored and SerializationUtilities (Hive 2.x) is called directly.
    return org.apache.hadoop.hive.ql.exec.SerializationUtilities.serializeExpressionToKryo(expr);
  }
  
  /** This method proxies (by reflection) the static method with the same name defined in
   * org.apache.hadoop.hive.ql.exec.SerializationUtilities, and calls it directly when reflection cannot reach it.
   */
  public static String serializeExpression(final ExprNodeGenericFuncDesc expr, 
                                           final Configuration config) {
    if (null == expr) return null;
    
    final String className = "org.apache.hadoop.hive.ql.exec.SerializationUtilities";
    // Same lookup and fallback rules as serializeExpressionToKryo.
    final Class<?> utilities = config.getClassByNameOrNull(className);
    if (null != utilities) {
      try {
        final Method method = utilities.getDeclaredMethod("serializeExpression",
                                                          ExprNodeGenericFuncDesc.class);
        return (String) method.invoke(null, expr);
      } catch (InvocationTargetException e) {
        MiscUtilities.handleInvocationTargetException_noCheckedException(e);
      } catch (NoSuchMethodException | IllegalAccessException e) {
      }
    }

    return org.apache.hadoop.hive.ql.exec.SerializationUtilities.serializeExpression(expr);
  }
  
  /** This method proxies (by reflection) the static method with the same name defined in
   * org.apache.hadoop.hive.ql.exec.SerializationUtilities, and calls it directly when reflection cannot reach it.
   */
  public static ExprNodeGenericFuncDesc deserializeExpression(final String expr,
                                                              final Configuration config){
    if (null == expr) return null;

    final String className = "org.apache.hadoop.hive.ql.exec.SerializationUtilities";
    // Same lookup and fallback rules, but the method is looked up by its String parameter.
    final Class<?> utilities = config.getClassByNameOrNull(className);
    if (null != utilities) {
      try {
        final Method method = utilities.getDeclaredMethod("deserializeExpression",
                                                          String.class);
        return (ExprNodeGenericFuncDesc) method.invoke(null, expr);
      } catch (InvocationTargetException e) {
        MiscUtilities.handleInvocationTargetException_noCheckedException(e);
      } catch (NoSuchMethodException | IllegalAccessException e) {
      }
    }

    return org.apache.hadoop.hive.ql.exec.SerializationUtilities.deserializeExpression(expr);
  }
}
