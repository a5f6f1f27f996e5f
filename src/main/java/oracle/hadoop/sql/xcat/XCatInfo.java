package oracle.hadoop.sql.xcat;

import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xcat.hadoop.XCatPartition;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.Partition;

/**
 * What a catalog knows of an open table: its table info and one partition info per
 * partition to read.
 */
public abstract class XCatInfo
{
  private static final Log LOG = LogFactory.getLog(XCatInfo.class);

  /** the catalog the info was gathered from */
  protected XCat xcat;
  /** metrics of the info build, null unless INFO logging is on */
  protected TaskMetrics getInfoMetrics;

  private final String serviceName;
  private final String tableName;
  private XCatTableInfo tableInfo;
  private List<XCatPartition> partitions;

  public XCatInfo(String serviceName, String tableName)
  {
    this.serviceName = serviceName;
    this.tableName = tableName;
  }

  public XCatTableInfo getTableInfo()
  {
    return tableInfo;
  }

  public void setTableInfo(XCatTableInfo tableInfo)
  {
    this.tableInfo = tableInfo;
  }

  public XCat getXCat()
  {
    return xcat;
  }

  /** @return the partition infos, null until set */
  public List<XCatPartition> getPartitions()
  {
    return partitions;
  }

  public void setPartitions(List<XCatPartInfo> parts)
  {
    partitions = (null == parts) ? null : new ArrayList<XCatPartition>(parts);
  }

  /** Logs the table's names and columns at INFO. */
  public void logTableInfo()
  {
    if (LOG.isInfoEnabled() && null != tableInfo)
    {
      LOG.info("table " + serviceName + "." + tableName + " info: " + tableInfo);
    }
  }

  /** Logs the number of partitions at INFO and their values at DEBUG. */
  public void logParts(List<Partition> parts)
  {
    if (LOG.isInfoEnabled())
    {
      LOG.info("table " + serviceName + "." + tableName + " number of partitions="
               + ((null == parts) ? 0 : parts.size()));
    }
    if (LOG.isDebugEnabled() && null != parts)
    {
      for (Partition p : parts)
      {
        LOG.debug("partition values=" + p.getValues() + " location="
                  + ((null == p.getSd()) ? null : p.getSd().getLocation()));
      }
    }
  }

  /**
   * Logs a partition info at DEBUG.
   * @param isTable true when the info was built from the table itself
   */
  public void logPartInfo(XCatTableInfo tInfo, XCatPartInfo pInfo, boolean isTable)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug((isTable ? "table " : "partition ") + tInfo.getName() + ": " + pInfo);
    }
  }
}
