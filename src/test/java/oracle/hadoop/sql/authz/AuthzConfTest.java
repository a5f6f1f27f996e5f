/*
 * Runs a Sentry service in this JVM, grants roles to groups on it, and builds both an AuthzConf
 * and a provider from the same service properties, so direct authorize calls and describes are
 * checked against the same privileges. Refusals must be JXADExceptions with the CONFIG code whose
 * message names db.table. The service is stopped after the last test.
 */
package oracle.hadoop.sql.authz;

import static oracle.hadoop.sql.authz.SentryFixture.ADMIN;
import static oracle.hadoop.sql.authz.SentryFixture.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.JXADDescribe;
import oracle.hadoop.sql.JXADDescribeTest;
import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.JXADProvider;
import oracle.hadoop.sql.authz.sentry.TSentry;

import org.apache.hadoop.conf.Configuration;
import org.apache.sentry.provider.db.service.thrift.SentryPolicyServiceClient;
import org.apache.sentry.service.thrift.SentryService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Authorization of a describe by the Sentry privileges of the user's groups,
 * against the Sentry service running in this JVM, and TSentry without
 * Sentry's thrift classes.
 */
public class AuthzConfTest
{
  /**
   * Each entry is user=groups: alice is in analysts, bob in staff, and carol in no group.
   */
  private static final String USERS = "alice=analysts;bob=staff;carol=";
  private static SentryService sentry;
  private static AuthzConf authz;
  /**
   * Built from USERS; every direct authorize call and assertRefused passes this configuration.
   */
  private static final Configuration conf = SentryFixture.conf(USERS);

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static JXADProvider provider;

  @BeforeClass
  public static void startSentry() throws Throwable
  {
    // the cluster's group mapping, which the describe's configuration reads
    Configuration.addDefaultResource("sentry-users.xml");
    sentry = SentryFixture.start(
        Files.createTempDirectory("authz").toFile(), USERS);
    // The client is closed before the service properties are read.
    try (SentryPolicyServiceClient c = SentryFixture.client(sentry))
    {
      c.createRole(ADMIN, "readers");
      c.grantRoleToGroup(ADMIN, "analysts", "readers");
      c.grantTablePrivilege(ADMIN, "readers", SERVER, "sales", "orders", "SELECT");
      c.grantDatabasePrivilege(ADMIN, "readers", SERVER, "hr", "ALL");
      // This ALL grant is on server2, not SERVER, so it does not cover alice on sales.refunds.
      c.grantTablePrivilege(ADMIN, "readers", "server2", "sales", "refunds", "ALL");
      c.createRole(ADMIN, "clerks");
      c.grantRoleToGroup(ADMIN, "staff", "clerks");
      c.grantColumnPrivilege(ADMIN, "clerks", SERVER, "sales", "orders", "id", "SELECT");
      // INSERT only, so bob still may not SELECT from sales.refunds.
      c.grantTablePrivilege(ADMIN, "clerks", SERVER, "sales", "refunds", "INSERT");
      c.grantTablePrivilege(ADMIN, "readers", SERVER, "default", "sales", "SELECT");
    }
    Properties props = SentryFixture.properties(sentry);
    authz = AuthzConf.getNewAuthzProviderConfiguration(props);
    List<String> lines = new ArrayList<String>();
    // The service properties become key=value lines for the provider's setup.
    for (String key : props.stringPropertyNames())
      lines.add(key + "=" + props.getProperty(key));
    provider = JXADDescribeTest.setUpProvider(tmp, lines.toArray(new String[0]));
  }

  @AfterClass
  public static void stopSentry() throws Exception
  {
    // Null when startup failed before the service was assigned.
    if (null != sentry)
      sentry.stop();
  }

  private static void assertRefused(String user, String db, String table,
                                    List<String> columns)
  {
    try
    {
      authz.authorize(conf, user, db, table, columns);
      fail(user + " read " + db + "." + table + " " + columns);
    }
    catch (JXADException e)
    {
      assertEquals(JXADException.CODE.CONFIG, e.getCode());
      // The refusal must name the table as db.table.
      assertTrue(e.getMessage(), e.getMessage().contains(db + "." + table));
    }
  }

  @Test
  public void describeAllowedByTableGrant() throws Throwable
  {
    // alice's readers role holds SELECT on default.sales.
    JXADDescribe d = provider.openJXADDescribe("A1", JXADDescribeTest.request(
        "alice", 0, JXADDescribeTest.xaddoc(true, null)));
    assertTrue(d.getSchema(), d.getSchema().startsWith("{\"table\":\"default.sales\","));
    d.close();
  }

  @Test
  public void describeRefusedWithoutGrant() throws Throwable
  {
    try
    {
      // bob's clerks role holds nothing on default.sales.
      provider.openJXADDescribe("A2", JXADDescribeTest.request(
          "bob", 0, JXADDescribeTest.xaddoc(true, null)));
      fail("bob described default.sales");
    }
    catch (JXADException e)
    {
      assertEquals(JXADException.CODE.CONFIG, e.getCode());
      assertTrue(e.getMessage(), e.getMessage().contains("default.sales"));
    }
  }

  @Test
  public void grantsCoverByScopeActionAndServer() throws Exception
  {
    // ALL on the database covers its tables
    authz.authorize(conf, "alice", "HR", "people", null);
    // a column privilege covers its columns only, never the whole table
    authz.authorize(conf, "bob", "sales", "orders", Arrays.asList("ID"));
    assertRefused("bob", "sales", "orders", Arrays.asList("id", "amount"));
    // An empty column list asks for the whole table, which a column grant never covers.
    assertRefused("bob", "sales", "orders", Collections.<String>emptyList());
    // INSERT is not SELECT; ALL on another server does not count
    assertRefused("bob", "sales", "refunds", Arrays.asList("id"));
    assertRefused("alice", "sales", "refunds", Arrays.asList("id"));
    // a user in no group has no roles
    assertRefused("carol", "sales", "orders", Arrays.asList("id"));
  }

  @Test
  public void tsentryFailsWithoutEitherPackageLayout() throws Exception
  {
    Configuration bare = new Configuration(false);
    // A loader with a null parent finds no application classes, so neither Sentry package layout
    // resolves and each factory must fail with ClassNotFoundException as the cause.
    bare.setClassLoader(new ClassLoader(null) {});
    try
    {
      TSentry.newTSentryPrivilegeEnv(bare);
      fail("privilege class found");
    }
    catch (JXADException e)
    {
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
    try
    {
      TSentry.newTSentryRoleEnv(bare);
      fail("role class found");
    }
    catch (JXADException e)
    {
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
  }
}
