package oracle.hadoop.sql.authz;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.sentry.provider.db.service.thrift.SentryPolicyServiceClient;
import org.apache.sentry.service.thrift.SentryService;
import org.apache.sentry.service.thrift.SentryServiceClientFactory;
import org.apache.sentry.service.thrift.SentryServiceFactory;

/**
 * Test fixture: the Sentry service, in this JVM on a loopback port, its store
 * on Derby in a temporary directory. Users and groups are given as in
 * hadoop.user.group.static.mapping.overrides, "alice=analysts;bob=staff";
 * ADMIN (group admin) may grant.
 */
public final class SentryFixture
{
  public static final String ADMIN = "admin";
  public static final String SERVER = "server1";

  private SentryFixture() {}

  /** @return a running Sentry service knowing the groups of users */
  public static SentryService start(File dir, String users) throws Exception
  {
    StringBuilder ini = new StringBuilder("[users]\n" + ADMIN + " = admin\n");
    for (String u : users.split(";"))
      if (!u.endsWith("="))
        ini.append(u.replace("=", " = ")).append('\n');
    File groups = new File(dir, "sentry-groups.ini");
    Files.write(groups.toPath(), ini.toString().getBytes(StandardCharsets.UTF_8));

    Configuration c = new Configuration(false);
    c.set("sentry.service.security.mode", "none");
    c.set("sentry.service.admin.group", "admin");
    c.set("sentry.service.server.rpc-address", "127.0.0.1");
    c.set("sentry.service.server.rpc-port", "0");
    c.set("sentry.store.jdbc.url", "jdbc:derby:;databaseName=" +
          new File(dir, "sentry_db") + ";create=true");
    c.set("sentry.store.jdbc.password", "sentry");
    c.set("sentry.verify.schema.version", "false");
    c.set("sentry.store.group.mapping",
          "org.apache.sentry.provider.file.LocalGroupMappingService");
    c.set("sentry.store.group.mapping.resource", groups.getPath());
    SentryService s = SentryServiceFactory.create(c);
    s.start();
    for (int i = 0; i < 600 && !s.isRunning(); i++)
      Thread.sleep(100);
    if (!s.isRunning())
      throw new IOException("Sentry service did not start");
    return s;
  }

  /** @return cluster properties turning Sentry authorization on against s */
  public static Properties properties(SentryService s)
  {
    Properties p = new Properties();
    p.setProperty(AuthzConf.SENTRY_ENABLED, "true");
    p.setProperty(AuthzConf.SENTRY_HOST, "127.0.0.1");
    p.setProperty(AuthzConf.SENTRY_PORT, String.valueOf(s.getAddress().getPort()));
    p.setProperty(AuthzConf.SENTRY_SERVER, SERVER);
    return p;
  }

  /** @return a configuration whose group mapping knows users */
  public static Configuration conf(String users)
  {
    Configuration c = new Configuration();
    c.set("hadoop.user.group.static.mapping.overrides", users);
    return c;
  }

  /** @return a client of s; grant as ADMIN */
  public static SentryPolicyServiceClient client(SentryService s) throws Exception
  {
    Configuration c = new Configuration(false);
    c.set("sentry.service.security.mode", "none");
    c.set("sentry.service.client.server.rpc-addresses", "127.0.0.1");
    c.setInt("sentry.service.client.server.rpc-port", s.getAddress().getPort());
    return SentryServiceClientFactory.create(c);
  }
}
