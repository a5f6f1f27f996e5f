package oracle.hadoop.sql.xcat.schema;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.hadoop.XCatPartition;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;

/**
 * A partition of a table (or the table itself when it has no partitions): its schema, input
 * format, serde and output format, locations, partition values and serde properties, ids, and
 * for a transactional table the directories to read.
 */
public class XCatPartInfo implements XCatPartition, Serializable
{
  private static final long serialVersionUID = 1L;

  static final String HIVE_PARQUET_INFM =
    "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
  static final String HIVE_ORC_INFM = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";

  private final XCatSchema schema;
  private final String inputFormat;
  private final String serdeLib;
  private final List<String> locations;
  private final boolean isStorageHandler;

  private XCatTableInfo tableInfo;
  private Map<String, String> partitionValues;
  private Properties serdeProps;
  private int partitionId;
  private Integer partNum;
  private boolean isTransactional;
  private boolean isInsertOnly;
  private transient List<Path> finalDirs;
  private transient List<Path> pathsWithFileOriginals;

  /** A partition of a table with a storage handler, read through the handler's formats. */
  public XCatPartInfo(XCatSchema schema, HiveStorageHandler storageHandlerMgr,
                      List<String> locations) throws IOException
  {
    this(schema, storageHandlerMgr.getInputFormatClass().getName(),
         storageHandlerMgr.getSerDeClass().getName(), locations, true);
  }

  public XCatPartInfo(XCatSchema schema, String inputFormat, String serdeLib,
                      String outputFormat, List<String> locations) throws IOException
  {
    this(schema, inputFormat, serdeLib, locations, false);
  }

  private XCatPartInfo(XCatSchema schema, String inputFormat, String serdeLib,
                       List<String> locations, boolean isStorageHandler)
  {
    this.schema = schema;
    this.inputFormat = inputFormat;
    this.serdeLib = serdeLib;
    this.locations = locations;
    this.isStorageHandler = isStorageHandler;
  }

  public String getInputFormatClassName()
  {
    return inputFormat;
  }

  public String getSerdeClassName()
  {
    return serdeLib;
  }

  public List<String> getLocation()
  {
    return locations;
  }

  public boolean isHiveParquetInfm()
  {
    return HIVE_PARQUET_INFM.equals(inputFormat);
  }

  public boolean isHiveOrcInfm()
  {
    return HIVE_ORC_INFM.equals(inputFormat);
  }

  /**
   * @param fieldId id of a table data column (its position in the table's data schema)
   * @return true when this partition's schema has that column at that position
   */
  public boolean isFldPresent(int fieldId)
  {
    List<XCatFieldSchema> fields = schema.getFields();
    if (fieldId < 0 || fieldId >= fields.size())
    {
      return false;
    }
    if (null == tableInfo)
    {
      return true;
    }
    List<XCatFieldSchema> tFields = tableInfo.getDataSchema().getFields();
    return fieldId < tFields.size()
      && fields.get(fieldId).getName().equalsIgnoreCase(tFields.get(fieldId).getName());
  }

  /** @param values partition key (lower case) to value, in key order */
  public void setPartitionValues(Map<String, String> values)
  {
    partitionValues = values;
  }

  public Map<String, String> getPartitionValues()
  {
    return partitionValues;
  }

  /** @param props serde properties, shared with the partitions that have equal ones */
  public void setSerdePropCache(Properties props)
  {
    serdeProps = props;
  }

  public Properties getSerdeProperties()
  {
    return serdeProps;
  }

  public void setPartitionId(int id)
  {
    partitionId = id;
  }

  public int getPartitionId()
  {
    return partitionId;
  }

  /** @param num placement number, null when partitions are not placed */
  public void setPartNum(Integer num)
  {
    partNum = num;
  }

  public Integer getPartNum()
  {
    return partNum;
  }

  /** Joins the partition to its table. */
  public void setTableInfo(XCatTableInfo tableInfo)
  {
    this.tableInfo = tableInfo;
    if (null != tableInfo)
    {
      tableInfo.addPartition(this);
    }
  }

  public XCatTableInfo getTableInfo()
  {
    return tableInfo;
  }

  public void setIsTransactional(boolean v)
  {
    isTransactional = v;
  }

  public boolean isTransactional()
  {
    return isTransactional;
  }

  public void setIsInsertOnly(boolean v)
  {
    isInsertOnly = v;
  }

  public boolean isInsertOnly()
  {
    return isInsertOnly;
  }

  /** Starts empty lists of the directories to read for a transactional partition. */
  public void allocMMPaths()
  {
    finalDirs = new ArrayList<Path>();
    pathsWithFileOriginals = new ArrayList<Path>();
  }

  /** @return the live list of directories to read, null before allocMMPaths */
  public List<Path> getFinalDirs()
  {
    return finalDirs;
  }

  /** @return the live list of directories holding original (pre-transactional) files */
  public List<Path> getPathsWithFileOriginals()
  {
    return pathsWithFileOriginals;
  }

  /** @return the prune_empty_splits access parameter of the table */
  public boolean isPruneEmptySplitsEnabled()
  {
    return (null == tableInfo) ? XadUtils.PRUNE_EMPTY_SPLITS_DEFAULT
      : XadUtils.isPruneEmptySplits(tableInfo.getAccessParameters());
  }

  /**
   * @return whether the splits may carry HDFS block ids: never for a storage handler, for ORC and
   * Parquet only with the orc_parquet_si.enabled access parameter
   */
  public boolean getIsBlockMgrEnabled()
  {
    if (isStorageHandler)
    {
      return false;
    }
    if (isHiveOrcInfm() || isHiveParquetInfm())
    {
      return XadUtils.isOrcParquetSiEnabled((null == tableInfo) ? new Properties()
                                            : tableInfo.getAccessParameters());
    }
    return true;
  }

  /** @return the relative file number: none, Hive data is in no database file */
  public Integer getRFN()
  {
    return null;
  }

  /** @return the absolute file number: none, as for getRFN */
  public Integer getAFN()
  {
    return null;
  }

  /** @return the tablespace number: none, as for getRFN */
  public Integer getTSN()
  {
    return null;
  }

  @Override
  public String toString()
  {
    return "{id=" + partitionId + " partNum=" + partNum + " values=" + partitionValues
      + " location=" + locations + " inputFormat=" + inputFormat + " serde=" + serdeLib
      + (isTransactional ? " transactional insertOnly=" + isInsertOnly + " finalDirs=" + finalDirs : "")
      + "}";
  }
}
