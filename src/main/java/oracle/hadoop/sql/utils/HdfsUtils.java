package oracle.hadoop.sql.utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.server.namenode.NameNode;

/**
 * A utility class that provides HDFS specific utilities
 *
 */
public final class HdfsUtils {

  /**
   * Returns <code>true</code> if a <code>DFSClient</code> can be connected
   * with the given Hadoop <code>Configuration</code> object.
   *
   * @param conf - hadoop <code>Configuration</code> object
   *
   * @return <code>true</code> if <code>DFSClient</code> is supported;
   *         otherwise <code>false</code>.
   */
  public static boolean isDFSClientSupported(Configuration conf) {
    // Opens a client only to prove a connection can be made, then closes it at once.
    DFSClient dfsClient = dfsConnect(conf);
    if (null == dfsClient) {
      return false;
    }

    dfsClose(dfsClient);
    return true;
  }

  /**
   * Returns <code>true</code> if the default file system in the given
   * <code>Configuration</code> object is "hdfs".
   *
   * @param conf - hadoop <code>Configuration</code> object
   *
   * @return true if default fs is "hdfs"; otherwise, false.
   */
  public static boolean isDefaultFSHdfs(Configuration conf) 
    throws JXADException {
    try {
      // Any scheme other than hdfs gives false; case is ignored.
      return "hdfs".equalsIgnoreCase(FileSystem.get(conf).getScheme());
    } catch (IOException exception) {
      throw new JXADException(JXADException.CODE.CONFIG, exception,
                              HSqlMessage.MSG.INTERNAL, "cannot get filesystem");
    }
  }

  /**
   * Creates and returns <code>org.apache.hadoop.hdfs.DFSClient</code> object
   * {@code ONLY IF} the default file system is "hdfs".
   *
   * @param conf - hadoop <code>Configuration</code> object
   *
   * @return <code>DFSClient</code> if default fs is "hdfs"; otherwise, null.
   */
  public static DFSClient dfsConnect(Configuration conf) {
    return dfsConnect(conf, false);
  }

  /**
   * Creates and returns <code>org.apache.hadoop.hdfs.DFSClient</code> object
   * for <code>HDFS</code> regardless of the default file system.
   *
   * @param conf - hadoop <code>Configuration</code> object
   *
   * @return <code>DFSClient</code> object, or null if connecting failed.
   */
  public static DFSClient dfsConnectHdfs(Configuration conf) {
    return dfsConnect(conf, true);
  }

  /**
   * When connectHdfs is true the default file system check is skipped. A null conf always throws.
   */
  private static DFSClient dfsConnect(Configuration conf, boolean connectHdfs) {
    if (null == conf) {
      throw new NullPointerException("null Configuration");
    }

    // Do not connect to HDFS if default file system is not hdfs
    if (!connectHdfs) {
      try {
        if (!isDefaultFSHdfs(conf)) {
          return null;
        }
      } catch (Exception ex) {
        // If the default file system cannot be determined, it is treated as not hdfs, so the
        // caller gets null rather than an exception.
        return null;
      }
    }

    Exception exception = null;
    // At most two attempts. An IOException is retried once, while any other exception stops at
    // once. Both paths end with null, and the last exception is logged at debug level only.
    int retries = 2;
    while (retries > 0) {
      try {
        retries--;
        return new DFSClient(getNNAddress(conf), conf);
      } catch (IOException e) {
        exception = e;
      } catch (Exception e) {
        exception = e;
        break;
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("dfsConnect", exception);
    }
    return null;
  }

  /**
   * An unchecked exception thrown by DFSUtilClient.getNNAddress propagates to dfsConnect, which
   * treats it as not worth retrying.
   */
  private static InetSocketAddress getNNAddress(Configuration conf) {
    // Prefer DFSUtilClient.getNNAddress when available,
    // otherwise fall back to NameNode.getAddress
    final String className = "org.apache.hadoop.hdfs.DFSUtilClient";
    final Class<?> dfsUtilClient = conf.getClassByNameOrNull(className);
    if (null != dfsUtilClient) {
      try {
        final Method method = dfsUtilClient.getDeclaredMethod("getNNAddress",
                                                              Configuration.class);
        return (InetSocketAddress) method.invoke(null, conf);
      } catch (InvocationTargetException e) {
        MiscUtilities.handleInvocationTargetException_noCheckedException(e);
      } catch (NoSuchMethodException | IllegalAccessException e) {
      }
    }

    return NameNode.getAddress(conf);
  }

  /**
   * Closes <code>DFSClient</code> (ignores exception when closing).
   *
   * @param dfsClient - <code>DFSClient</code> object
   */
  public static void dfsClose(DFSClient dfsClient) {
    // A null client is ignored, and close failures are swallowed, so this can be called on any
    // cleanup path.
    if (null != dfsClient) {
      try {
        dfsClient.close();
      } catch (Exception ignore) {
      }
    }
  }

  private static final Log LOG = LogFactory.getLog(HdfsUtils.class);

} // HdfsUtils
