package oracle.hadoop.sql.xcat;

import java.io.IOException;
import java.util.Properties;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.thrift.TException;

/**
 * A catalog of external tables: opens a table by schema and table name and gives its info.
 * Holds the configuration, the cluster properties, the table's access parameters and the
 * cluster hosts.
 */
public abstract class XCat
{
  /** info of the open table, set by open() */
  protected XCatTableInfo tInfo;

  private final Configuration conf;
  private final Properties clusterProps;
  private final Properties accessParams;
  private final ClusterHosts clusterHosts;

  /**
   * @param conf the configuration; open() records the driver and table names in it
   * @param dbprops cluster properties, may be null
   * @param tableprops access parameters of the table, null for none
   * @param clusterHosts hosts of the cluster, null for none
   */
  public XCat(Configuration conf, Properties dbprops, Properties tableprops,
              ClusterHosts clusterHosts)
  {
    this.conf = conf;
    this.clusterProps = dbprops;
    this.accessParams = (null == tableprops) ? new Properties() : tableprops;
    this.clusterHosts = (null == clusterHosts) ? new ClusterHosts() : clusterHosts;
  }

  /** Loads the table's metadata; a null schname means the default database. */
  public abstract void open(String schname, String tabname)
    throws IOException, TException;

  public abstract void close();

  public abstract XCatInfo getInfo() throws XCatException;

  /** Clears what an earlier open() left before the table is opened again. */
  public void init() throws IOException, TException
  {
    tInfo = null;
  }

  public Configuration getConf()
  {
    return conf;
  }

  /** @return the schema (database) name open() recorded, null before open() */
  public String getSchemaName()
  {
    return (null == conf) ? null : conf.get("xcat.table.schema");
  }

  /** @return the table name open() recorded, null before open() */
  public String getTableName()
  {
    return (null == conf) ? null : conf.get("xcat.table.name");
  }

  public XCatTableInfo getTableInfo()
  {
    return tInfo;
  }

  /** @return the access parameters, never null */
  public Properties getAccessParameters()
  {
    return accessParams;
  }

  /** @return the cluster hosts, never null */
  public ClusterHosts getClusterHosts()
  {
    return clusterHosts;
  }

  public Properties getClusterProperties()
  {
    return clusterProps;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "{" + getSchemaName() + "." + getTableName() + "}";
  }
}
