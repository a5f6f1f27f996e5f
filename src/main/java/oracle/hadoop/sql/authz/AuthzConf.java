package oracle.hadoop.sql.authz;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.authz.sentry.TSentry;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Groups;
import org.apache.sentry.provider.db.service.thrift.SentryPolicyServiceClient;
import org.apache.sentry.service.thrift.SentryServiceClientFactory;

/**
 * What the cluster properties say about authorization: whether the Sentry
 * privileges of the user decide what a describe may read, where the Sentry
 * service is and which Sentry server name the privileges are checked against.
 */
public class AuthzConf
{
  private static final Log LOG = LogFactory.getLog(AuthzConf.class);

  /** true turns Sentry authorization on (default false). */
  public static final String SENTRY_ENABLED = "bigdata.authz.sentry.enabled";
  /** host (or comma-separated hosts) of the Sentry service. */
  public static final String SENTRY_HOST = "bigdata.authz.sentry.host";
  /** thrift port of the Sentry service. */
  public static final String SENTRY_PORT = "bigdata.authz.sentry.port";
  /** Sentry server name the privileges must be granted on. */
  public static final String SENTRY_SERVER = "bigdata.authz.sentry.server";

  private final boolean enabled;
  private final String host;
  private final int port;
  private final String server;

  private AuthzConf(boolean enabled, String host, int port, String server)
  {
    this.enabled = enabled;
    this.host = host;
    this.port = port;
    this.server = server;
  }

  public static AuthzConf getNewAuthzProviderConfiguration(Properties props)
  {
    return new AuthzConf(
        Boolean.parseBoolean(props.getProperty(SENTRY_ENABLED, "false").trim()),
        props.getProperty(SENTRY_HOST, "localhost").trim(),
        Integer.parseInt(props.getProperty(SENTRY_PORT, "8038").trim()),
        props.getProperty(SENTRY_SERVER, "server1").trim());
  }

  /**
   * Allows user to read columns of dbName.tableName, or throws a
   * JXADException; does nothing when Sentry authorization is off. The roles
   * of the user's groups are listed from the Sentry service, asking as the
   * user, and the table is allowed when a SELECT or ALL privilege on the
   * server, the database or the table covers it, or when column privileges
   * cover every one of columns (null or empty asks for the whole table).
   * Sentry client keys already in conf (sentry.service.security.mode, the
   * server principal) are kept; the mode defaults to none.
   */
  public void authorize(Configuration conf, String user, String dbName,
                        String tableName, List<String> columns)
    throws JXADException
  {
    if (!enabled)
      return;

    TSentry.TSentryRoleEnv roleEnv = TSentry.newTSentryRoleEnv(conf);
    TSentry.TSentryPrivilegeEnv privEnv =
        TSentry.newTSentryPrivilegeEnv(conf);

    Configuration sentryConf = new Configuration(conf);
    sentryConf.set("sentry.service.client.server.rpc-addresses", host);
    sentryConf.setInt("sentry.service.client.server.rpc-port", port);
    sentryConf.setIfUnset("sentry.service.security.mode", "none");

    Set<String> coveredColumns = new HashSet<String>();
    try (SentryPolicyServiceClient client =
             SentryServiceClientFactory.create(sentryConf))
    {
      for (String group : getGroups(conf, user))
      {
        for (Object role : client.listRolesByGroupName(user, group))
        {
          String roleName = roleEnv.getRoleName(role);
          for (Object priv : client.listAllPrivilegesByRoleName(user, roleName))
          {
            String column = covers(privEnv, priv, dbName, tableName);
            if (null == column)
              continue;
            if (column.isEmpty())
            {
              if (LOG.isDebugEnabled())
                LOG.debug(user + " may read " + dbName + "." + tableName +
                          " through role " + roleName);
              return;
            }
            coveredColumns.add(column.toLowerCase());
          }
        }
      }
    }
    catch (JXADException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new JXADException(JXADException.CODE.INTERNAL, e,
                              HSqlMessage.MSG.IO_ERROR,
                              "Sentry service at " + host + ":" + port);
    }

    if (null != columns && !columns.isEmpty())
    {
      boolean all = true;
      for (String c : columns)
        all &= coveredColumns.contains(c.toLowerCase());
      if (all)
        return;
    }

    throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.GENERAL,
                            "user " + user + " has no SELECT privilege on " +
                            dbName + "." + tableName +
                            (null == columns ? "" : " columns " + columns));
  }

  /**
   * Returns null when priv does not grant SELECT on dbName.tableName on this
   * server, its column name when it covers one column, else "".
   */
  private String covers(TSentry.TSentryPrivilegeEnv env, Object priv,
                        String dbName, String tableName)
    throws JXADException
  {
    String action = env.getAction(priv);
    if (!("select".equalsIgnoreCase(action) || "all".equalsIgnoreCase(action)
          || "*".equals(action)))
      return null;
    if (!server.equalsIgnoreCase(env.getServerName(priv)))
      return null;

    String scope = env.getPrivilegeScope(priv);
    if ("SERVER".equalsIgnoreCase(scope))
      return "";
    if (!dbName.equalsIgnoreCase(env.getDbName(priv)))
      return null;
    if ("DATABASE".equalsIgnoreCase(scope))
      return "";
    if (!tableName.equalsIgnoreCase(env.getTableName(priv)))
      return null;
    if ("TABLE".equalsIgnoreCase(scope))
      return "";
    String column = env.getColumnName(priv);
    return ("COLUMN".equalsIgnoreCase(scope) && null != column &&
            !column.isEmpty()) ? column : null;
  }

  /** The groups of user by the cluster's group mapping; none if unknown. */
  private static List<String> getGroups(Configuration conf, String user)
  {
    try
    {
      return new Groups(conf).getGroups(user);
    }
    catch (IOException e)
    {
      LOG.warn("no groups for user " + user + ": " + e.getMessage());
      return Collections.<String>emptyList();
    }
  }
}
