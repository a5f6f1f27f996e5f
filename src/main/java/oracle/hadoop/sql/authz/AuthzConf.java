package oracle.hadoop.sql.authz;

import java.util.Properties;

/**
 * What the cluster properties say about authorization.
 */
public class AuthzConf
{
  public static AuthzConf getNewAuthzProviderConfiguration(Properties props)
  {
    return new AuthzConf();
  }
}
