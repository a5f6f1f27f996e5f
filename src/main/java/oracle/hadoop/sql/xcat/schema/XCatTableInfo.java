package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.PredUtils;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.XCat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveUtils;

/**
 * A table of the catalog: names, data and partition column schemas, the transactional
 * settings, the storage handler of a storage-handler table, the serde property cache shared
 * by its partitions and the filter state of the query.
 */
public class XCatTableInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final Log LOG = LogFactory.getLog(XCatTableInfo.class);

  /** First id given to filter literals, above the bind ids the database gives. */
  static final int STR_IDX_START = 1 << 20;

  private final String dbName;
  private final String tableName;
  private final String owner;
  private final String tableType;
  private final XCatSchema dataSchema;
  private final XCatSchema partitionColumnSchema;
  /** fields by lower-case Hive name: data columns, then partition keys */
  private final Map<String, XCatFieldSchema> fieldsByName = new HashMap<String, XCatFieldSchema>();

  private Map<Integer, PredUtils.TypeCheckStrInfo> typeCheckStrInfo =
    new HashMap<Integer, PredUtils.TypeCheckStrInfo>();
  private int strIdx = STR_IDX_START;
  private String hiveDefaultPartitionName;

  private transient XCat xcat;
  private TransTableInfo transTableInfo;
  private String storageHandlerClass;
  private transient HiveStorageHandler storageHandler;
  private transient Map<Properties, Properties> serdePropCache;

  private boolean hasParquetPartitions;
  private boolean hasOrcPartitions;
  private boolean noData;
  private boolean hasFilters;
  private int numBindsPartFilter;
  private int numBindsStorageHandlerFilter;
  private boolean hasSplitBinds;
  private List<String> refDataFieldNames;

  public XCatTableInfo(String dbName, String tableName, String owner, String tableType,
                       XCatSchema dataSchema, XCatSchema partitionColumnSchema)
  {
    this.dbName = dbName;
    this.tableName = tableName;
    this.owner = owner;
    this.tableType = tableType;
    this.dataSchema = dataSchema;
    this.partitionColumnSchema = partitionColumnSchema;
    addFields(partitionColumnSchema);
    addFields(dataSchema);
  }

  private void addFields(XCatSchema schema)
  {
    if (null != schema)
    {
      for (XCatFieldSchema f : schema.getFields())
      {
        fieldsByName.put(f.getName().toLowerCase(), f);
      }
    }
  }

  /** @return the table name */
  public String getName()
  {
    return tableName;
  }

  public String getDbName()
  {
    return dbName;
  }

  /**
   * @param hiveFieldName a column or partition key name; Hive names ignore case
   * @return the field, null for an unknown or null name
   */
  public XCatFieldSchema getField(String hiveFieldName)
  {
    return (null == hiveFieldName) ? null : fieldsByName.get(hiveFieldName.toLowerCase());
  }

  public XCatSchema getDataSchema()
  {
    return dataSchema;
  }

  public XCatSchema getPartitionColumnSchema()
  {
    return partitionColumnSchema;
  }

  /** @return the names of the data (non-partition) columns */
  public List<String> getDataFieldNames()
  {
    List<String> names = new ArrayList<String>();
    for (XCatFieldSchema f : dataSchema.getFields())
    {
      names.add(f.getName());
    }
    return names;
  }

  /** @return the Hive type strings of the data columns */
  public List<String> getDataFieldTypes()
  {
    List<String> types = new ArrayList<String>();
    for (XCatFieldSchema f : dataSchema.getFields())
    {
      types.add(f.getTypeString());
    }
    return types;
  }

  /** @return the data columns the query reads; all of them unless set */
  public List<String> getRefDataFieldNames()
  {
    return (null == refDataFieldNames) ? getDataFieldNames() : refDataFieldNames;
  }

  public void setRefDataFieldNames(List<String> names)
  {
    refDataFieldNames = names;
  }

  public Map<Integer, PredUtils.TypeCheckStrInfo> getTypeCheckStrInfo()
  {
    return typeCheckStrInfo;
  }

  public void setTypeCheckStrInfo(Map<Integer, PredUtils.TypeCheckStrInfo> map)
  {
    typeCheckStrInfo = map;
  }

  /** @return the id the next filter literal gets */
  public int getStrIdx()
  {
    return strIdx;
  }

  /** @return a fresh filter literal id */
  public int getIncrStrIdx()
  {
    return strIdx++;
  }

  public String getHiveDefaultPartitionName()
  {
    return hiveDefaultPartitionName;
  }

  public void setHiveDefaultPartitionName(String name)
  {
    hiveDefaultPartitionName = name;
  }

  public void setXCat(XCat xcat)
  {
    this.xcat = xcat;
  }

  public XCat getXCat()
  {
    return xcat;
  }

  /** @return the table's access parameters, empty without a catalog */
  Properties getAccessParameters()
  {
    return (null == xcat) ? new Properties() : xcat.getAccessParameters();
  }

  /** @return whether decimal predicates go to the Oracle Parquet reader (access parameters over cluster properties) */
  public boolean getOracleParquetDecimalPPD()
  {
    Properties clusterProps = (null == xcat) ? null : xcat.getClusterProperties();
    return XadUtils.isOracleParquetDecimalPPDEnabled(getAccessParameters(),
      (null == clusterProps) ? new Properties() : clusterProps);
  }

  /** @return true when a partition info read with Hive's Parquet input format joined the table */
  public boolean hasParquetPartitions()
  {
    return hasParquetPartitions;
  }

  /** @return true when a partition info read with Hive's ORC input format joined the table */
  public boolean hasOrcPartitions()
  {
    return hasOrcPartitions;
  }

  /** Records the input format of a partition info that joins the table. */
  void addPartition(XCatPartInfo pInfo)
  {
    hasParquetPartitions |= pInfo.isHiveParquetInfm();
    hasOrcPartitions |= pInfo.isHiveOrcInfm();
  }

  public TransTableInfo getTransTableInfo()
  {
    return transTableInfo;
  }

  public void setTransTableInfo(TransTableInfo transTableInfo)
  {
    this.transTableInfo = transTableInfo;
  }

  /** @return true for a transactional (ACID or insert-only) table */
  public boolean isTransactional()
  {
    return null != transTableInfo;
  }

  public boolean isInsertOnly()
  {
    return null != transTableInfo && transTableInfo.isInsertOnly();
  }

  /** @return true for a table with a storage_handler */
  public boolean isStorageHandler()
  {
    return null != storageHandlerClass;
  }

  /** @return the table's storage handler, null for a table without one */
  public HiveStorageHandler getStorageHandlerMgr()
  {
    return storageHandler;
  }

  /**
   * Loads the table's storage handler.
   * @throws IllegalArgumentException the handler class cannot be loaded
   */
  public void initStorageHandlerMgr(String handlerClass, Configuration conf)
  {
    try
    {
      storageHandler = HiveUtils.getStorageHandler(conf, handlerClass);
    }
    catch (HiveException e)
    {
      throw new IllegalArgumentException("cannot load storage handler " + handlerClass, e);
    }
    storageHandlerClass = handlerClass;
  }

  /**
   * Starts the cache that lets partitions share equal serde properties.
   * @param estimate expected number of distinct property sets
   * @param metrics metrics of the task building the partitions, may be null
   */
  public void initSerdePropCacheMgr(Configuration conf, int estimate, TaskMetrics metrics,
                                    TaskMetrics.TASK task)
  {
    serdePropCache = new HashMap<Properties, Properties>(Math.max(estimate, 1));
  }

  /**
   * @return the cached properties equal to serdeProps, or serdeProps itself when it is the
   * first of its kind or no cache was started
   */
  public Properties getSerdePropCache(Properties serdeProps)
  {
    if (null == serdePropCache || null == serdeProps)
    {
      return serdeProps;
    }
    Properties cached = serdePropCache.get(serdeProps);
    if (null == cached)
    {
      serdePropCache.put(serdeProps, serdeProps);
      cached = serdeProps;
    }
    return cached;
  }

  /** Ends the cache; the partitions keep the properties they got. */
  public void closeSerdePropCacheMgr()
  {
    if (null != serdePropCache && LOG.isDebugEnabled())
    {
      LOG.debug("serde property sets cached=" + serdePropCache.size());
    }
    serdePropCache = null;
  }

  /** @param noData true when the table has nothing to read, e.g. no partitions */
  public void setNoData(boolean noData)
  {
    this.noData = noData;
  }

  public boolean hasNoData()
  {
    return noData;
  }

  /** @return true when the query has a partition or storage handler filter */
  public boolean hasFilters()
  {
    return hasFilters;
  }

  public void setHasFilters(boolean hasFilters)
  {
    this.hasFilters = hasFilters;
  }

  public int getNumBindsPartFilter()
  {
    return numBindsPartFilter;
  }

  public void setNumBindsPartFilter(int num)
  {
    numBindsPartFilter = num;
  }

  public int getNumBindsStorageHandlerFilter()
  {
    return numBindsStorageHandlerFilter;
  }

  /** @param v true when a split's filter has binds */
  public void setHasSplitBinds(boolean v)
  {
    hasSplitBinds = v;
  }

  public boolean hasSplitBinds()
  {
    return hasSplitBinds;
  }

  @Override
  public String toString()
  {
    return "{" + dbName + "." + tableName + " owner=" + owner + " type=" + tableType
      + " columns=" + getDataFieldNames() + " partitionKeys="
      + ((null == partitionColumnSchema) ? null : partitionColumnSchema.getFieldNameStringList())
      + (isTransactional() ? " transactional=" + transTableInfo : "")
      + (isStorageHandler() ? " storageHandler=" + storageHandlerClass : "") + "}";
  }
}
