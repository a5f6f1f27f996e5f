package oracle.hadoop.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.utils.HdfsUtils;
import oracle.hadoop.sql.utils.MiscUtilities;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.key.KeyProvider;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * <p>JXADProvider provides the API for JXAD functionalities.</p>
 * 
 * <p>To get started, an API consumer should call the provider's static 
 * <code>getProvider</code> method to get an instance of the JXAD provider. 
 * From there, the caller can use the API to "open" an object to get access
 * to specific functionalities (e.g., JXADReader).</p>
 * 
 * @see JXADReader
 */
public final class JXADProvider 
{
  // Supported versions of JXADProvider objects. 
  // Note: first version in list is the current version.
  private static final String[] SUPPORTED_VERSIONS = new String[]
  { "4.0.1", "4.0.0", "3.1.0", "3.0.0", "1.1.0" };
  
  /**
   * This is always the first array entry, so reordering SUPPORTED_VERSIONS changes the current
   * version.
   */
  public static final String CURRENT_VERSION = SUPPORTED_VERSIONS[0];

  private final String bigdataConfigDir;
  private final String clusterName;
  final String version;
  private final Properties clusterProperties;

  // The properties file that contains cluster properties.
  private static final String BIGDATA_PROPERTIES_FILENAME = "bigdata.properties";

  // The properties file that contains cluster hosts.
  private static final String BIGDATA_HOSTS = "bigdata.hosts";

  // Whether to allow impersonation of end user identity.
  private static final String IMPERSONATION_ENABLED = "impersonation.enabled"; 
  
  // The list of Hadoop users for whom end user impersonation is prohibited.
  private static final String IMPERSONATION_BLACKLIST = "impersonation.blacklist";  
  
  // The user allowed to impersonate a blacklisted user
  private static final String IMPERSONATION_BLACKLIST_EXCEPTION_USER = "impersonation.blacklist.exception_user"; 
  private static final String IMPERSONATION_BLACKLIST_DEFAULT_EXCEPTION_USER = "oracle";
  
  // host map 
  private ClusterHosts clusterHosts;  

  // impersonation properties
  private final boolean impersonationEnabled;
  private final Set<String> impersonationBlacklist;
  private final String blacklistExceptionUser;
  
  private JXADProvider(
                       String bigdataConfigDir,
                       String clusterName,
                       String version,
                       Properties clusterProperties,
                       AuthzConf authzConf )
  {
    this.bigdataConfigDir = bigdataConfigDir;
    this.clusterName = clusterName;
    this.version = version;
    this.clusterProperties = clusterProperties;
    this.authzConf = authzConf;
    
    // get impersonation properties
    impersonationEnabled = 
        XadUtils.caseInsensitiveGetBoolean(
                        clusterProperties, IMPERSONATION_ENABLED, false, true);
    if ( impersonationEnabled )
    {
      // The blacklist exists only while impersonation is enabled; canImpersonateUser relies on
      // that enabled check.
      impersonationBlacklist = 
          getImpersonationBlacklist(clusterProperties);
      blacklistExceptionUser = 
        clusterProperties.getProperty(
                                IMPERSONATION_BLACKLIST_EXCEPTION_USER, 
                                IMPERSONATION_BLACKLIST_DEFAULT_EXCEPTION_USER);
      // if exception user is not in blacklist then warn
      if (!impersonationBlacklist.contains(blacklistExceptionUser) && 
          LOG.isWarnEnabled())
        LOG.warn( "impersonation blacklist does not contain blacklist " +
            "exception user \"" + blacklistExceptionUser + "\"" );
    }
    else
    {
      // disable all blacklist checks
      impersonationBlacklist = null;
      // This value is never consulted while impersonation is disabled.
      blacklistExceptionUser = IMPERSONATION_BLACKLIST_DEFAULT_EXCEPTION_USER;
    }
    
    // Load cluster hosts
    clusterHosts = getClusterHosts();
  }
    
  /**
   * This method prints information (including Java properties, 
   * Hadoop jar information, environment variables, etc.) to the active 
   * console.
   * <p>The JXADProvider instance is not used.
   * 
   * @param args command-line arguments.
   */
  public static final void main(String[] args) 
  {
    // Output is printed only for exactly one argument equal to "-info", ignoring case; anything
    // else prints usage.
    if ( (null != args) && (1 == args.length) && 
        INFO_SWITCH.equalsIgnoreCase(args[0]) )
    {
      printInfo(null, true);
    }
    else 
    {
      System.err.println( "Usage: java " + JXADProvider.class.getName() + 
                          " " + INFO_SWITCH );
    }
  } 

  public String getClusterName()
  {
    return clusterName;
  }
  
  /**
   * Gets the available JXADProvider versions that are supported.
   * 
   * @return the array of available versions sorted from newest to oldest.
   */
  public static synchronized String[] getVersions()
  {
    // Return a copy so that the internal array cannot be modified
    return SUPPORTED_VERSIONS.clone();
  }

  /**
   * Returns true if version is a supported version; false otherwise.
   * 
   * @param version the provider version.
   * 
   * @return true if version is a supported version; false otherwise.
   */
  private static boolean isSupportedVersion(String version)
  {
    for (String supportedVersion : SUPPORTED_VERSIONS)
    {
      // The version must match exactly, and a null version never matches.
      if (supportedVersion.equals(version)) return true;
    }
    return false;
  }

  private static JXADProvider INSTANCE = null;
  
  /**
   * Gets an instance of one of the supported versions of the JXADProvider 
   * for the specified configuration directory and cluster name.
   *
   * @param bigdataConfigDir the configuration directory to use.
   * @param clusterName the cluster name; if null or empty the default
   *         cluster from the configuration is used.
   * @param version the requested provider version.
   * @return an instance of the JXADProvider.
   * @throws Throwable 
   *         if a problem was encountered creating or opening the provider,
   *         or if the specified version is not a supported version.
   */
  public static synchronized JXADProvider getProvider(
      String bigdataConfigDir, String clusterName, String version) 
    throws Throwable 
  {
    try
    {
      // Validate input parameters
      if (null == bigdataConfigDir) 
        throw new NullPointerException("bigdataConfigDir is null");
      else if (bigdataConfigDir.isEmpty()) 
        throw new NullPointerException("bigdataConfigDir is empty");
      else if (!isSupportedVersion(version))
        throw new JXADException(
            JXADException.CODE.INTERNAL, HSqlMessage.MSG.INTERNAL,
            "Requested JXADProvider version \"" + version + "\" is not supported");
    
      // If the calling thread has no context class loader, this class's loader is used, so later
      // lookups through the context loader have one to use.
      if ( null == Thread.currentThread().getContextClassLoader() )
        Thread.currentThread().setContextClassLoader( JXADProvider.class.getClassLoader() );
        
      // Only the first successful call builds the provider, and later calls get the same instance.
      // Later calls must pass the same config dir and cluster argument, but their version is not
      // compared, so any other supported version still returns the existing provider.
      if (null == INSTANCE) {
        printInfo(version, false);
        
        File cfgDir     = new File(bigdataConfigDir);
        File propFile   = new File(cfgDir, BIGDATA_PROPERTIES_FILENAME);
        Properties properties = loadProperties(propFile);

        if (LOG.isInfoEnabled())
          LOG.info("general cluster properties loaded from " + propFile.getPath());
    
        String theClusterName = 
            MiscUtils.isNullOrEmpty(clusterName) ? 
                             properties.getProperty("bigdata.cluster.default") : 
                                                                    clusterName;
        if  ( MiscUtils.isNullOrEmpty(theClusterName) )
        {
          LOG.warn("clusterName is null or empty");
        }
        else 
        {
          File clusterPropFile = new File(cfgDir, theClusterName + ".properties");
          // The cluster-specific file is optional. putAll lets its entries override same-named
          // entries from bigdata.properties.
          if (clusterPropFile.exists()) 
          {
            properties.putAll(loadProperties(clusterPropFile));
            if (LOG.isInfoEnabled())
              LOG.info("specific cluster properties loaded from " + clusterPropFile.getPath());
          }          
        }
        
        // This runs before the provider is created. If a secure HDFS has encryption enabled but no
        // key provider, getProvider fails and INSTANCE stays null.
        validateDefaultFS();

        final AuthzConf authz = AuthzConf.getNewAuthzProviderConfiguration( properties );
        
        // The stored cluster name is the argument as given, not the resolved default.
        // getClusterName can therefore return null or empty, and later calls are compared against
        // the argument.
        INSTANCE = new JXADProvider(bigdataConfigDir, clusterName, version, 
                                        properties, authz );
      }
      else if (   !INSTANCE.bigdataConfigDir.equals(bigdataConfigDir)
               || !equals(clusterName, INSTANCE.clusterName) )
      {
        // cannot change configuration in the session
        throw new IllegalArgumentException(
                        "Cannot change cluster in the same session");
      } 
      
      return INSTANCE;
    }
    catch (Throwable t)
    {
      // Every failure is logged here. JXADException passes through unchanged; anything else,
      // including the argument checks above, is rethrown as a plain Exception with the original as
      // its cause.
      LOG.error("Error initializing JXADProvider", t);
      if (t instanceof JXADException)
        throw t;
      else
        throw new Exception("Error initializing JXADProvider: "+t.getMessage(), t);
    }
  }

  private static Properties loadProperties(File file) throws IOException
  {
    Properties props = new Properties();
    try (FileInputStream fi = new FileInputStream(file))
    {
      props.load(fi);
    }
    return props;
  }

  /**
   * Compares two String instances for equality.
   * 
   * <p>If both are null or empty then they are considered the same
   * object. Otherwise, the values must match.
   * 
   * @param x the first String object to compare.
   * @param y the second String object to compare.
   * 
   * @return true if both are null or empty; or the value of both is same.
   */
  private static boolean equals(String x, String y)
  {
    // Null and "" count as equal, so a first call with null matches a later call with "".
    return MiscUtils.isNullOrEmpty(x) ? MiscUtils.isNullOrEmpty(y) : x.equals(y);
  }

  /**
   * Gets a copy of the cluster properties stored in this provider.
   * 
   * @return a copy of the cluster properties stored in this provider.
   */
  private Properties getClusterProperties()
  {
    // Each opened reader or describe object gets its own copy, so changes it makes do not reach
    // the provider's properties.
    return (Properties) clusterProperties.clone();
  }
  
  private static final AtomicInteger objectIdGenerator = new AtomicInteger();
  private static final int OBJECT_ID_MAX = 1000000;
  private static final NumberFormat OBJECT_ID_FORMAT =
                                                  new DecimalFormat("000000");

  /** 
   * Augment session with object Id to ensure uniqueness 
   */
  private static String augmentSessionID(String sessionID)
  {
    // A null or empty session ID becomes "NOID". The result is the session ID, "_" and a six-digit
    // object ID, so "S1" with counter 42 gives "S1_000042". Object IDs repeat after 1,000,000
    // calls.
    if (null == sessionID || sessionID.isEmpty()) sessionID = "NOID";
    
    Object objectID;
    
    // The counter turns negative after Integer.MAX_VALUE, and Java's % keeps the sign of the
    // dividend, so the remainder can fall in -999999..-1. Adding OBJECT_ID_MAX maps it back into
    // 0..999999. For example, Integer.MIN_VALUE % 1000000 is -483648, which becomes 516352.
    objectID = objectIdGenerator.getAndIncrement() % OBJECT_ID_MAX;
    if((int)objectID < 0) objectID = ((int) objectID) + OBJECT_ID_MAX;
        
    // DecimalFormat is not thread-safe, and this instance is shared by every caller, so formatting
    // happens while holding it as the lock.
    synchronized (OBJECT_ID_FORMAT) 
    {
      objectID = OBJECT_ID_FORMAT.format(objectID);
    }
      
    return sessionID + "_" + objectID;
  }
  
  public JXADReader openJXADReader(String sessionID, 
                                   ByteBuffer extTblParams, 
                                   ByteBuffer splitDescr)
      throws Throwable
  {
    return JXADReader.open(getClusterProperties(), 
                           augmentSessionID(sessionID), 
                           extTblParams, splitDescr );
  }

  public JXADDescribe openJXADDescribe( String sessionID, 
                                        ByteBuffer describeJSONBuf )
      throws Throwable
  {
    return JXADDescribe.open( getClusterProperties(), 
                              augmentSessionID(sessionID), describeJSONBuf, 
                              clusterHosts, authzConf );
  }  

  private static final Log LOG = LogFactory.getLog(JXADProvider.class);
  
  // Logging levels - ordered in increasing severity
  public static final int LOG_LEVEL_TRACE = 1;
  /**
   * jniLog switches on these exact values, and any other value is treated as invalid.
   */
  public static final int LOG_LEVEL_DEBUG = 2;
  public static final int LOG_LEVEL_INFO = 3;
  public static final int LOG_LEVEL_WARN = 4;
  public static final int LOG_LEVEL_ERROR = 5;
  public static final int LOG_LEVEL_FATAL = 6;
    
  public static final String JNI_COMPONENT = "JNIAGT" ;
  
  static public void jniLog( String sessionID, int logLevel, String msg )
  {
    // The MDC carries the session ID and component only for this one message and is cleared
    // afterwards. Unknown levels are logged at warn, with an extra line naming the bad level.
    switch (logLevel)
    {
    case LOG_LEVEL_TRACE:
      if (LOG.isTraceEnabled()){
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.trace(msg); 
        JXADBase.clearMDC();
      }
      
      break;
    case LOG_LEVEL_DEBUG:
      if (LOG.isDebugEnabled()){
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.debug(msg);
        JXADBase.clearMDC();
      }  
      break;
    case LOG_LEVEL_INFO:
      if (LOG.isInfoEnabled()){
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.info(msg);
        JXADBase.clearMDC();
      }      
      break;
    case LOG_LEVEL_WARN:
      if (LOG.isWarnEnabled()){
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.warn(msg);
        JXADBase.clearMDC();
      }        
      break;
    case LOG_LEVEL_ERROR:
      if (LOG.isErrorEnabled()){
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.error(msg);        
        JXADBase.clearMDC();
      }      
      break;
    case LOG_LEVEL_FATAL:
      if (LOG.isFatalEnabled()){
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.fatal(msg);
        JXADBase.clearMDC();
      }      
      break;
    default:
      if (LOG.isWarnEnabled()){
        JXADBase.setMDC(sessionID, JNI_COMPONENT);
        LOG.warn("jniLog: invalid log level "+logLevel);
        LOG.warn(msg);
        JXADBase.clearMDC();
      }      
      break;
    }
  }
  
  // User flags passed to canImpersonateUser
  private static final int BDSFLAGS_USER_IS_SYS = 1;
  /**
   * These are bits tested together in canImpersonateUser, so they must stay distinct powers of
   * two.
   */
  private static final int BDSFLAGS_USER_IS_DBA = 2;

  private static final String INFO_SWITCH = "-info"; 

  
  /**
   * Prints information about the system to the log file, or to the
   * console if requested.
   * <p>The information includes:
   * <ol><li>The versions of the Hadoop-related jars.</li>
   *     <li>All JVM properties.</li>
   *     <li>All Kerberos-related environment variables.</li>
   *     <li>The state of the UGI object.</li>
   *     <li>The availability of native libraries.</li>
   * </ol> 
   *
   * @param version the provider version.
   * @param toConsole true to print to the console; false to print to the log.
   */
  private static void printInfo(String version, boolean toConsole)
  {
    // A null log sends every print to standard output; the log is only null in console mode.
    Log log = toConsole ? null : LOG;
    try
    {
      print("Version: " + version, log);
      if (toConsole) 
        print("Supported versions: " + Arrays.toString(getVersions()), log);
      printJarInfo("OLH jars:", InputField.class, log);
      
      printJarInfo("HCORE jars:", JXADProvider.class, log);
    
      // Print all JVM properties
      print("System properties:", log);
      Properties p = System.getProperties();
      for(String key : p.stringPropertyNames()) 
      {
        String value = p.getProperty(key); 
        print("\t" + key + ": " + value, log);
      }
      // Display the default time zone
      print("Default timezone: " + TimeZone.getDefault().getID(), log);
    
      String[] keys = {"KRB5_CONFIG", "KRB5_KDC_PROFILE", "KRB5_KTNAME", 
                       "KRB5_CLIENT_KTNAME", "KRB5CCNAME", 
                       "KRB5RCACHETYPE", "KRB5RCACHEDIR", 
                       "KPROP_PORT", "KRB5_TRACE"};

      boolean isFirst = true;
      Map<String,String> env = System.getenv();
      for (String key : keys)
      {
        String value = env.get(key);
        if (null != value) 
        {
          // The header is printed once, and only if at least one of these variables is set.
          if (isFirst) {print("Kerberos env vars:", log); isFirst = false;}
          print("\t" + key + ": " + value, log);
        }
      }    
    
      // These calls can throw IOException. That ends the try block, so the native library checks
      // are then skipped.
      print("UGI login   user: " + UserGroupInformation.getLoginUser(), log);
      print("UGI current user: " + UserGroupInformation.getCurrentUser(), log);
      
      // system library properties
      checkNativeLibraries( log );
    }
    catch (Exception e)
    {
      if (toConsole)
        e.printStackTrace();
      else
        log.error("printInfo", e);
    }
  }

  
  
  /**
   * Checks native library availability. 
   * <p>Note: reflection is used so that classes or methods missing from the
   * Hadoop version in use are reported instead of failing.
   * 
   * @param log the log.
   */
  private static void checkNativeLibraries(Log log)
  {
    print("java.library.path: " + 
            System.getProperty("java.library.path"), log);
    print("LD_LIBRARY_PATH: " + 
            System.getenv("LD_LIBRARY_PATH"), log);    
    
    print("Native library checking:", log);
    
    Configuration conf = new Configuration();
    // className and method are updated before each reflective call, so the error report names the
    // step that failed.
    String className = "";
    String method = "";
    String log_fmt = "%10s: %-5b %s";
    String err_fmt = 
            "Exception while checking native library %s"
            + "\n    class=%s"
            + "\n    method=%s"
            + "\n    msg=%s\n";
    StringBuilder excps = new StringBuilder();

    try
    {
      boolean isLoaded;
      String libName = "";

      className = "org.apache.hadoop.util.NativeCodeLoader";
      method = "isNativeCodeLoaded";
      isLoaded = (boolean) invoke(conf, className, method);
      if (isLoaded) 
      {
        method = "getLibraryName";
        libName = (String) invoke(conf, className, method);
      }
      print(String.format(log_fmt, "hadoop", isLoaded, libName), log);
      // Without the core Hadoop native library, none of the codec checks below are run.
      if (!isLoaded) return;
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "hadoop", className, method, 
              e.getMessage()));
      print(excps.toString(), log);
      return;
    }

    // Each remaining check has its own try, so one missing class or method does not stop the
    // others. Failures collect in excps and are printed once at the end.
    try
    {
      boolean isLoaded;
      String libName = "";

      className = "org.apache.hadoop.io.compress.zlib.ZlibFactory";
      method = "isNativeZlibLoaded";
      isLoaded =
          (boolean) invoke(conf, className, method, 
                new Class<?>[] { Configuration.class },
                new Object[] { conf });
      if (isLoaded)
      {
        method = "getLibraryName";
        libName = (String) invoke(conf, className, method);
      }
      print(String.format(log_fmt, "zlib", isLoaded, libName), log);
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "zlib", className, method, 
              e.getMessage()));
    }

    try
    {
      boolean isLoaded, isBuild;
      String libName;

      className = "org.apache.hadoop.util.NativeCodeLoader";
      method = "buildSupportsZstd";
      isBuild = (boolean) invoke(conf, className, method);

      if (isBuild)
      {
        libName = "";

        className = "org.apache.hadoop.io.compress.ZStandardCodec";
        method = "isNativeCodeLoaded";
        isLoaded = (boolean) invoke(conf, className, method);
        if (isLoaded)
        {
          method = "getLibraryName";
          libName = (String) invoke(conf, className, method);
        }
        print(String.format(log_fmt, "zStdlib", isLoaded, libName), log);
      }
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "zStdlib", className, method, 
              e.getMessage()));
    }


    try
    {
      boolean isLoaded, isBuild;
      String libName;

      className = "org.apache.hadoop.util.NativeCodeLoader";
      method = "buildSupportsSnappy";
      isBuild = (boolean) invoke(conf, className, method);

      if (isBuild)
      {
        libName = "";

        className = "org.apache.hadoop.io.compress.SnappyCodec";
        method = "isNativeCodeLoaded";
        isLoaded = (boolean) invoke(conf, className, method);
        if (isLoaded)
        {
          method = "getLibraryName";
          libName = (String) invoke(conf, className, method);
        }
        print(String.format(log_fmt, "snappy", isLoaded, libName), log);
      }
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "snappy", className, method, 
              e.getMessage()));
    }

    try
    {
      boolean isLoaded = false;
      String libName;

      className = "org.apache.hadoop.io.erasurecode.ErasureCodeNative";
      method = "getLoadingFailureReason";
      libName = (String) invoke(conf, className, method);
      // A null failure reason means the library loaded. Otherwise the reason is printed in place
      // of the library name.
      if (libName == null)
      {
        isLoaded = true;
        
        method = "getLibraryName";
        libName = (String) invoke(conf, className, method);
      }
      print(String.format(log_fmt, "ISA-L", isLoaded, libName), log);
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "ISA-L", className, method, 
              e.getMessage()));
    }

    try
    {
      boolean isLoaded;
      String libName;

      className = "org.apache.hadoop.crypto.OpensslCipher";
      method = "getLoadingFailureReason";
      // As with ISA-L, a null failure reason means loaded, and otherwise the reason fills the
      // library column.
      libName = (String) invoke(conf, className, method);
      isLoaded = false;
      if (libName == null)
      {
        method = "getLibraryName";
        libName = (String) invoke(conf, className, method);
        isLoaded = true;
      }
      print(String.format(log_fmt, "openssl", isLoaded, libName), log);
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "openssl", className, method, 
              e.getMessage()));
    }

    try
    {
      boolean isLoaded;
      String libName;

      className = "org.apache.hadoop.io.nativeio.NativeIO$POSIX";
      method = "getPmdkSupportStateMessage";
      libName = (String) invoke(conf, className, method);

      method = "isPmdkAvailable";
      isLoaded = (boolean) invoke(conf, className, method);
      if (isLoaded)
      {
        className = className + "$Pmem";
        method = "getPmdkLibPath";
        libName = (String) invoke(conf, className, method);
      }
      print(String.format(log_fmt, "PMDK", isLoaded, libName), log);
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "PMDK", className, method, 
              e.getMessage()));
    }

    try
    {
      boolean isLoaded;
      String libName = "";

      className = "org.apache.hadoop.io.compress.bzip2.Bzip2Factory";
      method = "isNativeBzip2Loaded";
      isLoaded = (boolean) invoke(conf, className, method, 
          new Class<?>[] { Configuration.class },
          new Object[] { conf });
      if (isLoaded)
      {
        method = "getLibraryName";
        libName = (String) invoke(conf, className, method, 
            new Class<?>[] { Configuration.class },
            new Object[] { conf });
      }
      print(String.format(log_fmt, "bzip2", isLoaded, libName), log);
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "bzip2", className, method, 
                                  e.getMessage()));
    }

    try
    {
      boolean isLoaded = true;
      String libName;

      className = "org.apache.hadoop.io.compress.Lz4Codec";
      method = "getLibraryName";
      libName = (String) invoke(conf, className, method);
      print(String.format(log_fmt, "lz4", isLoaded, libName), log);
    }
    catch ( Throwable e )
    {
      excps.append(String.format(err_fmt, "lz4", className, method, 
              e.getMessage()));
    }
    
    if (excps.length() > 0) print(excps.toString(), log);
  }
  
  private static Object invoke(
      Configuration conf, String className, String method) 
          throws Exception
  {
    return invoke(conf, className, method, null, null);
  }
  
  private static Object invoke(
      Configuration conf, String className, String method, 
      Class<?>[] params, Object[] args) 
    throws Exception
  {
    // getDeclaredMethod finds only methods declared on that class itself, and null params means a
    // no-argument method. The methods called are static, so the target passed to invoke is
    // ignored.
    Class<?> klas              = conf.getClassByName(className);    
    Method m                   = klas.getDeclaredMethod(method, params);
         
    return m.invoke(klas, args);
  }
  
  /**
   * Prints the Repository-Id and Built-Against information of the jar
   * containing the given class.
   * In case the information cannot be determined, the failure is printed 
   * instead.
   * 
   * @param message the message to print when the information is available.
   * @param clAnchor a class that is in the jar to be reported.
   * @param log the log, or null to print to the console.
   */
  private static void printJarInfo( String message, Class<?> clAnchor, Log log)
  {
    String[] names = new String[] { "Repository-Id", "Built-Against"};

    String[] values = MiscUtils.getInfoFromJar(
        clAnchor, /* className, null => use clAnchor */
        null, names);

    if (null == values) 
    {
      print( message + " information not available", log);
    }
    else 
    {
      print( message, log);
      // getInfoFromJar must return one value per name. Fewer values throw IllegalStateException,
      // which printInfo catches and reports; extra values are ignored.
      int limit = Math.min(names.length, values.length);
      if (limit != names.length) 
      {
        throw new IllegalStateException("Internal error: getInfoFromJar " + 
                                        names.length + " " + values.length );
      }
      for (int i=0; i < limit; i++) 
      {
        print("\t" + names[i] + ": " + values[i], log);
      }
    }
  }
  
  private static void print( String msg, Log log )
  {
    if ( null == log )
      System.out.println( msg );
    else
      log.info( msg );
  }
  
  /**
   * Returns the host map; an empty one if no information is available.
   */
  ClusterHosts getClusterHosts() {
    // The constructor calls this, so the field is filled before any provider is returned. The lock
    // keeps two threads from loading the hosts file at the same time.
    if (null != clusterHosts) {
      return clusterHosts;
    }

    synchronized (this) {
      if (null != clusterHosts) {
        return clusterHosts;
      }

      // bigdata.hosts
      try {
        Configuration conf = new Configuration();
        // bigdata.hosts is looked up as a Hadoop configuration resource on the class path, not in
        // bigdataConfigDir. Its value is read from a key with the same name.
        try (InputStream stream = 
                conf.getConfResourceAsInputStream(BIGDATA_HOSTS)) 
        {
          if (null == stream) {
            if (LOG.isInfoEnabled()) {
              LOG.info("Could not find optional file " + BIGDATA_HOSTS);
            }
          } 
          else {
            Properties p = new Properties();
            p.load(stream);          
            String host_lst = p.getProperty(BIGDATA_HOSTS);
            if (null != host_lst) {
              host_lst = host_lst.trim();
              if ( !host_lst.isEmpty() ) {
                // Only the whole list is trimmed; each comma-separated entry is passed on as
                // written.
                String[] arr = host_lst.split(",");
                if (null != arr && arr.length > 0) {
                  clusterHosts = new ClusterHosts(Arrays.asList(arr));
                }
              }
            }
          }
        }
      }
      catch (IOException e) {
        if (LOG.isInfoEnabled()) {
          LOG.info("cannot load cluster hosts ", e);
        }
      }
      finally {
        // A missing file, a missing or blank value, and a read error all end here with an empty
        // ClusterHosts, so callers never get null.
        if (null == clusterHosts) {
          clusterHosts = new ClusterHosts();
          if (LOG.isInfoEnabled()) {
            LOG.info("create empty ClusterHosts");
          }
        }
      }
    }

    return clusterHosts;
  }

  private static void validateDefaultFS() throws JXADException {
    Configuration conf = new Configuration();
    // The check runs only when the default file system is HDFS and Hadoop security is on;
    // otherwise nothing is validated.
    if (HdfsUtils.isDefaultFSHdfs(conf)) {
      if (UserGroupInformation.isSecurityEnabled()) {
        DFSClient dfsClient = HdfsUtils.dfsConnectHdfs(conf);
        if (null != dfsClient) {
          if (isHDFSEncryptionEnabled(conf)) {
            KeyProvider keyProvider = null;
            try {
              keyProvider = dfsClient.getKeyProvider();
            } catch (Exception exc) {
              HdfsUtils.dfsClose(dfsClient);
              throw new JXADException(
                JXADException.CODE.CONFIG,
                exc,
                HSqlMessage.MSG.INTERNAL,
                "HDFS Encryption is enabled but no key provider can be found. "
                + "This may be due to a missing truststore. "
                + "Please check your configuration."
              );
            }
            
            if (null == keyProvider) {
              HdfsUtils.dfsClose(dfsClient);
              throw new JXADException(
                JXADException.CODE.CONFIG,
                HSqlMessage.MSG.INTERNAL,
                "HDFS Encryption is enabled but no key provider can be found. "
                + "This may be due to a missing truststore. "
                + "Please check your configuration."
              );
            }
          }
          
          HdfsUtils.dfsClose(dfsClient);
        } else {
          // A missing DFSClient is only warned about and does not stop initialization.
          if (LOG.isWarnEnabled())
            LOG.warn("Cannot get DFSClient. This may result is unpredictable configuration issues.");
        }
      }
    }
  }

  private static boolean isHDFSEncryptionEnabled(Configuration conf) {
    // DFSUtilClient is tried first through reflection. If that class or method is missing or
    // inaccessible, the code falls back to DFSUtil.
    Class dfsUtilsClass = conf.getClassByNameOrNull("org.apache.hadoop.hdfs.DFSUtilClient");
    if (dfsUtilsClass != null) {
      try {
        Method methodIsHDFSEnc = dfsUtilsClass.getDeclaredMethod("isHDFSEncryptionEnabled", Configuration.class);
        return (Boolean) methodIsHDFSEnc.invoke(null, conf);
      } catch (InvocationTargetException ex) {
        MiscUtilities.handleInvocationTargetException_noCheckedException(ex);
      } catch (NoSuchMethodException | IllegalAccessException exc) {}
    }
    return DFSUtil.isHDFSEncryptionEnabled(conf);
  }
  
  /**
   * JXAD impersonation of user identity.
   */
  
  enum Impersonation { ALLOWED, DENIED , DISABLED}
    
  /**
   * Returns Impersonation.ALLOWED if impersonation of the
   * specified Hadoop user is allowed; Impersonation.DENIED if
   * impersonation of user is denied; and Impersonation.DISABLED 
   * if user impersonation is disabled.
   * 
   * @param user Hadoop user name.
   * @param flags user flags (BDSFLAGS_USER_IS_SYS, BDSFLAGS_USER_IS_DBA).
   * @param externalTable false for an internal table.
   * @return Impersonation
   */  
  static Impersonation canImpersonateUser(String user, 
                                int flags,
                                boolean externalTable)
  {
    // The checks must stay in this order. impersonationBlacklist is null while impersonation is
    // disabled, so the enabled test has to come before any blacklist lookup.
    if (null == INSTANCE)
    {
      throw new IllegalStateException(
          "JXADProvider is not initialized");
    }
    else if (!INSTANCE.impersonationEnabled) 
    {
      LOG.debug("Impersonation is not enabled");
      return Impersonation.DISABLED;
    }
    else if (!externalTable) 
    {
      LOG.debug("Impersonation is disabled for internal table");
      return Impersonation.DISABLED;
    }
    else if (null == user || user.trim().isEmpty()) 
    {
      return Impersonation.DENIED;
    }
    else if (INSTANCE.impersonationBlacklist.contains(user)) 
    {
      // If not using blacklist exception user, denied
      if ( (flags & (BDSFLAGS_USER_IS_SYS | BDSFLAGS_USER_IS_DBA)) == 
           (BDSFLAGS_USER_IS_SYS | BDSFLAGS_USER_IS_DBA)  )
      {
        // Ensure that blacklist exception user is allowed
        if ( !INSTANCE.blacklistExceptionUser.equals(user) )
        {
          if (LOG.isErrorEnabled())
            LOG.error(
                "Requested blacklist exception user not allowed: '" 
              + user + "'");
          return Impersonation.DENIED;
        }
        // otherwise allow exception user
      }
      else
      {
        if (LOG.isErrorEnabled())
          LOG.error("Impersonation of user \"" + user + "\" is not allowed");
        return Impersonation.DENIED;
      }
    }
    
    // otherwise not in blacklist; impersonation is allowed
    return Impersonation.ALLOWED;
  }

  /**
   * Gets a Set containing impersonation blacklist (Hadoop) users.
   * 
   * @param clusterProperties cluster properties.
   * @return Set containing impersonation blacklist (Hadoop) users or
   *         an empty set if no blacklist users listed
   */
  private static Set<String> getImpersonationBlacklist(
      Properties clusterProperties)
  {
    final Set<String> blacklist = new HashSet<String>();
    if ( null != clusterProperties )
    {
      final String users = clusterProperties.getProperty(
                                          IMPERSONATION_BLACKLIST, "");
        
      // Each entry is trimmed and passed through MiscUtils.unquoteSingle, and empty results are
      // skipped, so "hdfs, ,hive" yields two users. An absent property yields an empty set.
      for ( String u : users.split(",") )
      {
        final String user = MiscUtils.unquoteSingle( u.trim() );
        if ( user.length() > 0 ) blacklist.add(user);
      }
    }
    return blacklist;
  }
  
  /**
   * The initializer runs before the constructor body, so the value assigned in the constructor is
   * the one kept.
   */
  private AuthzConf authzConf = null;
}
