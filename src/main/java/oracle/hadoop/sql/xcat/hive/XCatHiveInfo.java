package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.JXADMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.ql.metadata.Table;

/** class to gather info on external table and manage interactions
 * with Hcatalog.
 */

public final class XCatHiveInfo
  extends XCatInfo implements Serializable
{

  protected static final long serialVersionUID = 1L;

  private static final Log LOG = LogFactory.getLog(XCatHiveInfo.class);
 
  public XCatHiveInfo(String serviceName, String tableName)
  {
    super(serviceName, tableName);
  }

  /** create the partition info object for a single Hive partition.
   * @param tableInfo current running table info
   * @param table the table holding the partition columns
   * @param tabMetaStore the metastore table object
   * @param partition the Hive partition
   * @param partitionId the id given to the created partition info
   * @return created XCatPartInfo object
   * @throws XCatException
   * @throws IOException
   */
  private XCatPartInfo getPartInfo(
    XCatTableInfo tableInfo, Table table,
    org.apache.hadoop.hive.metastore.api.Table tabMetaStore,
    Partition partition, int partitionId) throws XCatException, IOException
  {
    XCatPartInfo partInfo =
      extractXCatPartInfo( tableInfo,
                           XCatHiveUtil.extractSchema( table, partition),
                           partition.getSd());
    partInfo.setPartitionValues(
      XCatHiveUtil.createPtnKeyValueMap( table, partition));

    // get serdeProperties from both table and partition
    // and get the SerDe properties cache for this partition.
    Properties serdeProperties =
      XCatHiveUtil.getExtraSerdeProperties(tabMetaStore, partition);
    partInfo.setSerdePropCache(tableInfo.getSerdePropCache(serdeProperties));
    if (LOG.isDebugEnabled())
    {
      LOG.debug("partition " + partitionId + "\n" + "serdeProperties{" + serdeProperties.toString() + "}");
    }

    partInfo.setPartitionId( partitionId);
    partInfo.setPartNum( null);
    return partInfo;
  }

  /** Collect partition info objects from XCatHive object into
   * this object.
   *
   * @param xcat - the XCatHive instance from which to get info
   * @throws Exception
   */
  public void getInfo(XCatHive xcat)throws Exception
  {
    // Stored before the try, so the field keeps this instance even if reading table info fails.
    this.xcat = xcat;

    try
    {
      XCatTableInfo tableInfo = xcat.getTableInfo();
      setTableInfo(tableInfo);

      Configuration conf = xcat.getConf();
      Table table = xcat.getTable();
      // verify if table partitioned or not
      boolean isPartitionedTab = table.isPartitioned();
      org.apache.hadoop.hive.metastore.api.Table tabMetaStore = xcat.getTTable();

      // When true, each part info gets a placement number; when false, getPartInfo leaves it null.
      boolean partNumForPlacement =
        conf.getBoolean("xcat.pet", false);
      logTableInfo();

      List<Partition> parts = null;
      if (isPartitionedTab)
      {
        parts = xcat.getPartitions();
        // A null list means initPartitions has not run. It is called with null and the list is
        // read again.
        if ( null == parts )
        {
          if (LOG.isDebugEnabled())
          {
          LOG.debug( "initPartitions was not called, get all partitions");
          }
          xcat.initPartitions(null);
          parts = xcat.getPartitions();
        }

        // an empty list is handled like no partitions at all
        if ( null != parts && parts.isEmpty())
        {
          // Clearing the list sends the table to the single-entry branch below, which then marks
          // it as having no data.
          parts = null;
        }
      }

      List<XCatPartInfo> xcatParts;

      if (isPartitionedTab && null != parts)
      {
        logParts(parts);
        // Metrics exist only when INFO is enabled. Otherwise getInfoMetrics stays null and the
        // finally block skips endAndLog.
        if (LOG.isInfoEnabled())
        {
          getInfoMetrics = new TaskMetrics();
          getInfoMetrics.startSubTask(TaskMetrics.TASK.GETINFO_BUILD);
        }
        /*
         * variable used for introspection of optional behavior configured by
         * the user for the access driver and our access driver.
         */
        Properties props = xcat.getAccessParameters();

        // Sized for one serde property set per partition, the most this loop can ask for.
        int estSerdeInfos = parts.size();
        // init the serde cache as minimally as possible for the action.
        tableInfo.initSerdePropCacheMgr(conf, estSerdeInfos,
          getInfoMetrics, TaskMetrics.TASK.GETINFO_BUILD);

        // receives the partitions using the hive default partition value
        List<Partition> defaultPartitions = new LinkedList<Partition>();
        HiveConf hiveConf = xcat.getHiveConf();
        // defaultPartitions is filled by this call and handled after the pruned list.
        List<Partition> prunedParts =
          XCatHiveUtil.getPrunedPartitions(
            hiveConf, parts, defaultPartitions);

        // sort the partitions for PET, but only need to sort more than 1
        if (partNumForPlacement && (prunedParts.size() > 1))
        {
          // Sorting happens before numbering, so placement numbers follow the sorted order.
          XCatHiveUtil.sortPartitions(prunedParts);
        }

        xcatParts = new ArrayList<XCatPartInfo>(prunedParts.size());
        int partNum = 0;

        // when placement is enabled, set the appropriate starting partition number.
        if (partNumForPlacement)
        {
          // Numbering starts at the value xcat supplies, not at zero.
          partNum = xcat.getPetStartPartNum();
        }

        // process all pruned partitions
        for (Partition partition : prunedParts)
        {
          // The id is the list size before the add, so ids run 0..n-1 in list order and continue
          // into default partitions. Three pruned partitions get 0, 1, 2; a following default
          // partition gets 3.
          XCatPartInfo partInfo = getPartInfo(
            tableInfo, table, tabMetaStore, partition, xcatParts.size());
          if (partNumForPlacement)
          {
            // Post-increment: with a start of 5 and three partitions, the numbers are 5, 6, 7 and
            // partNum ends at 8.
            partInfo.setPartNum(partNum++);
          }
          xcatParts.add(partInfo);
          logPartInfo(tableInfo, partInfo, false);
        }

        // if there were hive default partitions
        if (!defaultPartitions.isEmpty())
        {
          String defPartName =
            HiveUtils.getHiveDefaultPartitionName(hiveConf);
         
          XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defaultPartMode =
            XadUtils.getHiveDefaultPartitionHandling(props);
         
          // Any mode other than ERROR or IGNORE keeps default partitions as ordinary part infos.
          if (defaultPartMode !=
                XadUtils.HIVE_DEFAULT_PARTITION_HANDLING.ERROR
              && defaultPartMode !=
                XadUtils.HIVE_DEFAULT_PARTITION_HANDLING.IGNORE)
          {
            // include the default partitions
            for (Partition partition : defaultPartitions)
            {
              XCatPartInfo partInfo = getPartInfo(
                tableInfo, table, tabMetaStore, partition, xcatParts.size());
              if (partNumForPlacement)
              {
                // partNum is not incremented, so every default partition shares the next unused
                // number (8 in the example above).
                partInfo.setPartNum( partNum);
              }
              xcatParts.add(partInfo);
              logPartInfo(tableInfo, partInfo, false);
            }
          }
          else
          {
            // Only the first default partition's values are passed. ERROR throws; IGNORE warns
            // once and no default partition is added.
            checkDefaultPartitionHandling( 
              table.getPartitionKeys(),
              defaultPartitions.get( 0).getValues(),
              defaultPartMode, defPartName);
          }
        }
      }
      else // non-partitioned table or partitioned table without partitions
      {
        xcatParts = new ArrayList<XCatPartInfo>(1);

        // create schema from non-partition columns plus any virtual columns
        XCatSchema schema = XCatHiveUtil.extractSchema( table);
        XCatPartInfo partInfo = 
          extractXCatPartInfo( tableInfo, schema, 
                               tabMetaStore.getSd());
        // supply a empty value map for non-partitioned table
        partInfo.setPartitionValues( Collections.<String,String>emptyMap());

        // init the serde cache as minimally as possible for the action.
        tableInfo.initSerdePropCacheMgr(conf, 1, null, null);
        
        // get serdeProperties from the table
        // and get the SerDe properties cache for this partition.
        Properties serdeProperties =
          XCatHiveUtil.getExtraSerdeProperties(tabMetaStore, null);
        partInfo.setSerdePropCache(tableInfo.getSerdePropCache(serdeProperties));
        if (LOG.isDebugEnabled())
        {
          LOG.debug("partition 0\n" + "serdeProperties{" + serdeProperties.toString() + "}");
        }

        logPartInfo(tableInfo, partInfo, true);
        partInfo.setPartitionId( 0);
        xcatParts.add(partInfo);

        // partitioned table without any partitions to read
        if ( isPartitionedTab )
        {
          // A partitioned table with no partitions still gets one entry built from the table's
          // storage descriptor. The noData flag marks that nothing is to be read from it.
          tableInfo.setNoData(true);
        }
      }

      // set this array of partition info for this table
      setPartitions(xcatParts);
      // Closed only after every part info has taken its cache from the manager.
      tableInfo.closeSerdePropCacheMgr(); 
    }
    finally
    {
      // Runs even when the build throws, so a started sub-task is always ended and logged.
      if (getInfoMetrics != null)
      {
        JXADMetrics.endAndLog( getInfoMetrics.getSubTask(TaskMetrics.TASK.GETINFO_BUILD));
      }
    }
  }

  /** check the XAD configuration for how to handle the hive default
   * partition value. Helper method that either throws an exception
   * or logs an 'ignored' message depending on the configuration.
   * @param partColumns the partition columns
   * @param defaultPartValues the values for the partition
   * @param defaultPartMode how to handle the default partition mode
   * @param defPartName the name/value of the default partition
   * @return true if the default partition is ignored.
   */
  private boolean checkDefaultPartitionHandling( 
    List<FieldSchema> partColumns, List<String> defaultPartValues,
    XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defaultPartMode,
    String defPartName) throws XCatException {

    // Only ERROR and IGNORE are valid here. getInfo calls this only for those two, and any other
    // mode throws IllegalArgumentException.
    switch (defaultPartMode) {
    case ERROR:
      throw new XCatException( ErrorType.HIVE_DEFAULT_PART_VAL_ENCOUNTERED,
                               defPartName);
    case IGNORE:
      // give a WARN that we ignored this partition
      if (LOG.isWarnEnabled())
      {
        StringBuilder msg = new StringBuilder(100);
        msg.append("Dropping partition using default partition value: [");
        // Keys advance in step with values, which assumes no more values than partition columns.
        // Columns region, hr with values us, x log "[region=us, hr=x]".
        Iterator<FieldSchema> keys = partColumns.iterator();
        String prefix = "";
        for (String value : defaultPartValues)
        {
          msg.append(prefix).append(keys.next().getName());
          msg.append("=").append(value);
          prefix = ", ";
        }
        msg.append("]");
        LOG.warn(msg);
      }

      return true;
    default:
      throw new IllegalArgumentException();
    }
  }

  /** create a partition info object from the Hive metadata.
   * @param tableInfo current running table info
   * @param schema the XCat Table schema that has partition columns
   * @param storageDescriptor the storage descriptor holding the specifics
   * @return created XCatPartInfo object 
   *@throws IOException
   */
  private XCatPartInfo
    extractXCatPartInfo(
      XCatTableInfo tableInfo,
      XCatSchema schema, StorageDescriptor storageDescriptor) throws IOException
    {
    List<String> locations = new ArrayList<String>(1);
    /* todo : long term if there can be more than 1 location per partition, revisit code
     * below in light of multiple block types */
    String location = storageDescriptor.getLocation();

    // A null location leaves the list empty rather than holding a null entry.
    if (null != location)
    {
      locations.add(location);
    }

    // build the objects for this partition
    XCatPartInfo partInfo =
      (tableInfo.isStorageHandler())
        ? new XCatPartInfo(
           schema, tableInfo.getStorageHandlerMgr(), locations)
        : new XCatPartInfo(
           schema, 
           storageDescriptor.getInputFormat(),
           storageDescriptor.getSerdeInfo().getSerializationLib(), 
           storageDescriptor.getOutputFormat(), locations);

    // give the part info access to its table info.
    partInfo.setTableInfo(tableInfo);
    // copy write-id specific info to part info
    partInfo.setIsTransactional(tableInfo.isTransactional());
    partInfo.setIsInsertOnly(tableInfo.isInsertOnly());
    // Runs after both flags are copied, so partInfo already carries them when it is passed.
    if (tableInfo.isTransactional())
    {
      XCatHiveUtil.processPathsForMmRead(partInfo);
    }
    return partInfo;
  }
}
