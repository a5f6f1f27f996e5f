/*
 * Checks main's -info report, provider setup, jniLog, and canImpersonateUser's decisions. setUp
 * writes a default bigdata.properties and a c1.properties into a temporary conf directory, then
 * gets the provider once. Later getProvider calls are checked against that same instance. The
 * -info test captures output by swapping System.out and System.err and restoring them in finally.
 * The jniLog test attaches an appender to the provider's logger only for the duration of its
 * calls.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.JXADProvider.Impersonation;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The -info report, the provider setup, jniLog and the
 * impersonation decision. The provider is a singleton of the JVM: one is
 * made for the whole class, with impersonation enabled by the cluster file.
 */
public class JXADProviderTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static String configDir;
  private static JXADProvider provider;

  /**
   * Each line is split at its first '=' only, so values may contain '='; a line without '=' fails
   * on kv[1].
   */
  static void write(File file, String... lines) throws IOException
  {
    Properties p = new Properties();
    for (String line : lines)
    {
      String[] kv = line.split("=", 2);
      p.setProperty(kv[0], kv[1]);
    }
    try (FileOutputStream out = new FileOutputStream(file))
    {
      p.store(out, null);
    }
  }

  @BeforeClass
  public static void setUp() throws Throwable
  {
    File dir = tmp.newFolder("conf");
    write(new File(dir, "bigdata.properties"), "bigdata.cluster.default=c1",
          "impersonation.enabled=false", "impersonation.blacklist=hdfs,'oracle'");
    write(new File(dir, "c1.properties"), "impersonation.enabled=true");
    configDir = dir.getPath();
    // A null cluster name and version 4.0.1; later calls with other arguments are compared with
    // this instance.
    provider = JXADProvider.getProvider(configDir, null, "4.0.1");
  }

  @Test
  public void infoPrintsTheReportAndOtherArgumentsTheUsage()
  {
    // Both streams are restored in finally, so a failing call cannot leave later output captured.
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    ByteArrayOutputStream usage = new ByteArrayOutputStream();
    try
    {
      System.setOut(new PrintStream(report, true));
      System.setErr(new PrintStream(usage, true));
      // The option is matched regardless of case, while an extra argument makes main print only
      // the usage line to System.err.
      JXADProvider.main(new String[] { "-INFO" });
      JXADProvider.main(new String[] { "-info", "x" });
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
    }
    String text = report.toString();
    // Only fragments are checked, because the report also contains values of the running
    // environment.
    for (String line : new String[] { "Supported versions: [4.0.1,", "OLH jars",
        "HCORE jars", "System properties:", "\tjava.version: ", "Default timezone: ",
        "UGI login   user: ", "UGI current user: ", "java.library.path: ",
        "Native library checking:" })
      assertTrue(line, text.contains(line));
    assertEquals("Usage: java oracle.hadoop.sql.JXADProvider -info",
                 usage.toString().trim());
  }

  @Test
  public void providerIsSetUpOnceForOneClusterAndVersion() throws Throwable
  {
    assertNull(provider.getClusterName());
    // A second call with another cluster argument and a supported version returns the same
    // instance instead of a new one.
    assertSame(provider, JXADProvider.getProvider(configDir, "", "3.0.0"));
    assertEquals(Arrays.asList("node1.example.com", "node2.example.com",
                               "node3.example.com"),
                 provider.getClusterHosts().getHostList());
    try
    {
      // An unsupported version fails with an INTERNAL code even though a provider already exists.
      JXADProvider.getProvider(configDir, null, "2.0.0");
      fail();
    }
    catch (JXADException e)
    {
      assertEquals(JXADException.CODE.INTERNAL, e.getCode());
      assertTrue(e.getMessage().contains("\"2.0.0\" is not supported"));
    }
    try
    {
      // No c2.properties was written, and the failure's cause is an IllegalArgumentException.
      JXADProvider.getProvider(configDir, "c2", "4.0.1");
      fail();
    }
    catch (Exception e)
    {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
  }

  @Test
  public void jniLogCarriesTheSessionInTheMDC()
  {
    final List<String> lines = new ArrayList<String>();
    AppenderSkeleton appender = new AppenderSkeleton()
    {
      @Override
      protected void append(LoggingEvent e)
      {
        // One line per event: level, session MDC, component MDC, message.
        lines.add(e.getLevel() + " " + e.getMDC(JXADBase.MDC_SESSION) + " " +
                  e.getMDC(JXADBase.MDC_COMPONENT) + " " + e.getMessage());
      }

      public void close() {}

      public boolean requiresLayout() { return false; }
    };
    Logger logger = Logger.getLogger(JXADProvider.class);
    logger.addAppender(appender);
    try
    {
      JXADProvider.jniLog("S1", JXADProvider.LOG_LEVEL_ERROR, "db says");
      // An unknown level first logs a WARN about the level, then logs the message itself at WARN.
      JXADProvider.jniLog("S2", 42, "odd level");
    }
    finally
    {
      logger.removeAppender(appender);
    }
    assertEquals(Arrays.asList("ERROR S1 JNIAGT db says",
                               "WARN S2 JNIAGT jniLog: invalid log level 42",
                               "WARN S2 JNIAGT odd level"), lines);
    // jniLog leaves no session in the MDC of this thread after it returns.
    assertNull(MDC.get(JXADBase.MDC_SESSION));
  }

  @Test
  public void impersonationFollowsTheClusterFileAndTheBlacklist()
  {
    // impersonation.enabled=true comes from c1.properties over bigdata.properties
    assertEquals(Impersonation.ALLOWED, JXADProvider.canImpersonateUser("scott", 0, true));
    // False as the third argument gives DISABLED even for a user that would be allowed.
    assertEquals(Impersonation.DISABLED, JXADProvider.canImpersonateUser("scott", 0, false));
    // A blank user and a blacklisted user are DENIED. "oracle" is denied under flags 1 but allowed
    // under flags 3, while "hdfs" stays denied under flags 3.
    assertEquals(Impersonation.DENIED, JXADProvider.canImpersonateUser(" ", 0, true));
    assertEquals(Impersonation.DENIED, JXADProvider.canImpersonateUser("hdfs", 0, true));
    assertEquals(Impersonation.DENIED, JXADProvider.canImpersonateUser("oracle", 1, true));
    assertEquals(Impersonation.ALLOWED, JXADProvider.canImpersonateUser("oracle", 3, true));
    assertEquals(Impersonation.DENIED, JXADProvider.canImpersonateUser("hdfs", 3, true));
  }
}
