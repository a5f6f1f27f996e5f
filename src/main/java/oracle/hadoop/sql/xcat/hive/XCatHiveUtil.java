/*
 * Converts Hive metastore tables, partitions and field schemas into the XCat schema and table
 * types, and wraps metastore and transaction calls for the callers that build reads from Hive.
 * Metastore client creation and partition lookups retry up to METASTORE_RETRIES extra times on
 * MetaException; some return null or false on failure and others throw. Partition selection runs
 * in this order: list names, optionally prune them with a predicate, fetch the partitions, then
 * sort or split off default partitions. Calls that exist only in some Hive releases (ACID, write
 * IDs, insert-only tables) go through reflection, and most fall back quietly when the method is
 * absent. When the useloginuser flag is set, metastore access runs inside the Hadoop login user's
 * doAs.
 */
package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.utils.MetaStoreUtilsShim;
import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.TransTableInfo;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.ValidTxnList;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.ql.io.AcidUtils;
import org.apache.hadoop.hive.ql.io.HiveInputFormat;
import org.apache.hadoop.hive.ql.lockmgr.HiveTxnManager;
import org.apache.hadoop.hive.ql.lockmgr.LockException;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.optimizer.ppr.PartitionPruner;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.thrift.TException;

public final class XCatHiveUtil
{

  /**
   * Shared logger; most diagnostics are logged at debug level and only built when that level is
   * enabled.
   */
  private static final Log LOG = LogFactory.getLog(XCatHiveUtil.class);

  /**
   * Number of extra attempts after the first failure, so each retry loop below makes at most four
   * calls in all.
   */
  private static final int METASTORE_RETRIES = 3;

  /**
   * Copies name, type string and comment into a new XCatFieldSchema, whose constructor derives the
   * type name, precision, scale and data size that are logged below.
   */
  public static XCatFieldSchema getXCatFieldSchema(FieldSchema fieldSchema)
      throws XCatException
  {
    XCatFieldSchema field = new XCatFieldSchema(fieldSchema.getName(),
                                                fieldSchema.getType(),
                                                fieldSchema.getComment());
    // The guard avoids building seven log strings per column when debug logging is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("-------XCAT FieldSchema-----------");
      LOG.debug("field.fieldName  =" + field.getName());
      LOG.debug("field.typeString =" + field.getTypeString());
      LOG.debug("field.typeName   =" + field.getTypeName());
      LOG.debug("field.precision  =" + field.getPrecision());
      LOG.debug("field.scale      =" + field.getScale());
      LOG.debug("field.datasize   =" + field.getDataSize());
      LOG.debug("field.comment    =" + field.getComment());
    }
    return field;
  }

  /**
   * Converts each column in list order, so the positions in the result match the metastore's
   * column positions.
   */
  public static List<XCatFieldSchema> getXCatFieldSchemaList(List<FieldSchema> fieldSchemas)
      throws XCatException
  {
    LOG.debug("-----XCAT FieldSchemaList:");
    List<XCatFieldSchema> result = new ArrayList<XCatFieldSchema>();
    // A null input list gives an empty result rather than null, so callers can iterate it without
    // a check.
    if (null != fieldSchemas)
    {
      for (FieldSchema schema : fieldSchemas)
      {
        result.add(getXCatFieldSchema(schema));
      }
    }
    return result;
  }

  /**
   * Uses the table's data columns only; partition keys are read separately by getPartitionColumns.
   */
  public static XCatSchema extractSchema(Table table)
      throws XCatException
  {
    return new XCatSchema(getXCatFieldSchemaList(table.getCols()));
  }

  /**
   * Prefers the partition's own storage descriptor columns, falls back to the table columns, and
   * returns null only when the partition has no columns and the table's column list is null.
   */
  public static XCatSchema extractSchema(Table table, Partition partition)
      throws XCatException
  {
    //
    // for partitions, get the partition schema unless it doesn't exist. Else, use the table schema.
    // this is so we can handle partitions with different schemas.
    //
    if (partition.getSd().getCols() != null &&
        !partition.getSd().getCols().isEmpty())
    {
      // A non-empty partition column list wins even if the table now declares different columns.
      return new XCatSchema(getXCatFieldSchemaList(partition.getSd().getCols()));
    }
    else if (table.getCols() != null)
    {
      return new XCatSchema(getXCatFieldSchemaList(table.getCols()));
    }
    else
    {
      // Callers must handle null here; the other extractSchema overload never returns null.
      return null;
    }
  }

  /**
   * Builds serde properties from the partition's storage descriptor when a partition is given,
   * otherwise from the table's.
   */
  public static Properties getExtraSerdeProperties(org.apache.hadoop.hive.metastore.api.Table hiveTable,
                                                   Partition hivePartition)
  {
    StorageDescriptor sd;

    // A null partition means an unpartitioned read, so the table descriptor is used for both
    // descriptor arguments below.
    if (hivePartition == null)
    {
      sd = hiveTable.getSd();
    }
    else
    {
      sd = hivePartition.getSd();
    }

    // The table descriptor, parameters and partition keys are always passed alongside the chosen
    // descriptor, so table-level settings are available to the shim even for a partition read.
    return MetaStoreUtilsShim.getShim().getSchema(sd, hiveTable.getSd(),
                                                  hiveTable.getParameters(),
                                                  hiveTable.getDbName(),
                                                  hiveTable.getTableName(), hiveTable.getPartitionKeys());
  }

  /**
   * Wraps the thrift table in a ql Table to read data columns and partition keys, then builds the
   * XCatTableInfo from both schemas.
   */
  public static XCatTableInfo valueOf(org.apache.hadoop.hive.metastore.api.Table table)
      throws IOException
  {
    Table hiveTable = new Table(table);
    XCatSchema schema = extractSchema(hiveTable);
    XCatSchema partitionColumnSchema = getPartitionColumns(hiveTable);

    // Partition keys are flagged as partition keys and as metadata so they can be told apart from
    // data columns in the combined table info.
    if (null != partitionColumnSchema)
    {
      for (XCatFieldSchema pcfs : partitionColumnSchema.getFields())
      {
        pcfs.setIsPartKey();
        pcfs.setIsMetadata();
      }
    }

    String dbName = table.getDbName();

    // A table with no database name is assigned the shim's default database name.
    if (dbName == null)
    {
      dbName = MetaStoreUtilsShim.getShim().getDefaultDatabaseName();
    }

    return new XCatTableInfo(dbName,
                             table.getTableName(),
                             table.getOwner(),
                             table.getTableType(),
                             schema,
                             partitionColumnSchema);
  }

  /**
   * Always returns a schema, which is empty when the table is null or has no partition keys; it
   * never returns null.
   */
  public static XCatSchema getPartitionColumns(Table table)
      throws IOException
  {
    // A LinkedList is used so append keeps the partition key order.
    XCatSchema cols = new XCatSchema(new LinkedList<XCatFieldSchema>());
    if (table != null)
    {
      if (table.getPartitionKeys().size() != 0)
      {
        for (FieldSchema fs : table.getPartitionKeys())
        {
          XCatFieldSchema xfs = getXCatFieldSchema(fs);
          cols.append(xfs);
        }
      }
    }
    return cols;
  }

  /**
   * Lets the storage handler fill a fresh map with the properties it wants on the input job and
   * returns that map.
   */
  public static Map<String, String> getInputJobProperties(TableDesc tblDesc,
                                                          HiveStorageHandler hiveStorageHandler,
                                                          XCatInfo inpInfo)
  {
    Map<String, String> jobProperties = new HashMap<String, String>();
    hiveStorageHandler.configureInputJobProperties(tblDesc, jobProperties);
    return jobProperties;
  }

  /**
   * Pairs each partition key with the value at the same position. For keys (Region, Tier) and
   * values ["east", "3"] the result is {region=east, tier=3}.
   */
  public static Map<String, String> createPtnKeyValueMap(Table table,
                                                         Partition hivePtn)
      throws IOException
  {
    List<String> hivePtnValues = hivePtn.getValues();
    // A count mismatch would pair keys with the wrong values, so it is rejected with an
    // IOException before any pairing.
    if (hivePtnValues.size() != table.getPartitionKeys().size())
    {
      throw new IOException("Partition values in partition inconsistent with " +
                                "table definition, table " + table.getTableName() + " has " +
                                table.getPartitionKeys().size() + " partition keys, partition has "
                                + hivePtnValues.size() + "partition values");
    }

    // LinkedHashMap keeps the map's iteration order the same as the table's partition key order.
    Map<String, String> ptnKeyValues = new LinkedHashMap<String, String>(table.getPartitionKeys().size());

    // The index walks the value list in step with the key list.
    int i = 0;
    for (FieldSchema schema : table.getPartitionKeys())
    {
      // partition key names are stored in lower case
      ptnKeyValues.put(schema.getName().toLowerCase(), hivePtnValues.get(i));
      i++;
    }

    return ptnKeyValues;
  }


  /**
   * sort Hive partitions in place by values. The values must be not null.
   *
   * @param hivePartitions List of partitions. Does nothing for empty input
   * @throws IllegalArgumentException the list is null
   */
  public static void sortPartitions(List<org.apache.hadoop.hive.metastore.api.Partition> hivePartitions)
  {
    if (null == hivePartitions)
    {
      throw new IllegalArgumentException("hive partitions are null");
    }
    if (hivePartitions.isEmpty())
    {
      return;
    }
    // Sorts by number of values first and then value by value with String.compareTo, so ["a","10"]
    // comes before ["a","9"] because the comparison is on text, not numbers.
    Collections.sort(hivePartitions, new PartComp());
  }

  /**
   * Orders partitions by their value lists; values are compared as strings, and a list with fewer
   * values sorts first.
   */
  public static class PartComp
      implements Comparator<org.apache.hadoop.hive.metastore.api.Partition>
  {
    @Override
    public int compare(org.apache.hadoop.hive.metastore.api.Partition o1,
                       org.apache.hadoop.hive.metastore.api.Partition o2)
    {
      List<String> values1 = o1.getValues();
      List<String> values2 = o2.getValues();

      // The difference of the two sizes is returned directly, so a one-value partition sorts
      // before a two-value one with result -1.
      int sz = values1.size();
      int val = sz - values2.size();
      if (val != 0)
      {
        return val;
      }
      // Sizes are equal here, so the first differing value decides the order; equal lists compare
      // as 0.
      for (int i = 0; i < sz; i++)
      {
        val = values1.get(i).compareTo(values2.get(i));
        if (0 != val)
        {
          return val;
        }
      }
      return 0;
    }
  }

  /**
   * split partitions into default partitions and non-default partitions.
   * Punch through __HIVE_DEFAULT_PARTITION__
   *
   * @param hiveConf              Hive configuration
   * @param hivePartitions        list of all partitions
   * @param defaultHivePartitions default partitions. Cleared by this method.
   * @return list of non-default partitions, or input list if
   * default partitions are not present.
   * @throws XCatException            partition values or a value are empty
   * @throws NullPointerException     partition values or a value are null
   * @throws IllegalArgumentException null args
   */
  public static List<org.apache.hadoop.hive.metastore.api.Partition>
  getPrunedPartitions(HiveConf hiveConf,
                      List<org.apache.hadoop.hive.metastore.api.Partition> hivePartitions,
                      List<org.apache.hadoop.hive.metastore.api.Partition> defaultHivePartitions)
      throws XCatException
  {
    if (null == hiveConf)
    {
      throw new IllegalArgumentException("Hiveconf is null");
    }
    if (null == hivePartitions)
    {
      throw new IllegalArgumentException("hive partitions are null");
    }
    if (null == defaultHivePartitions)
    {
      throw new IllegalArgumentException("must provide default partition list");
    }
    // The output list is cleared before any early return, so it never holds entries left over from
    // an earlier call.
    defaultHivePartitions.clear();

    // The empty input list itself is returned, not a copy.
    if (hivePartitions.isEmpty())
    {
      return hivePartitions;
    }

    // non Default hive partitions.
    List<org.apache.hadoop.hive.metastore.api.Partition> nonDefaultHivePartitions =
        new ArrayList<org.apache.hadoop.hive.metastore.api.Partition>(hivePartitions.size());

    // get the name of the hive null partition
    String hiveNullName = HiveUtils.getHiveDefaultPartitionName(hiveConf);

    // Each partition's values are checked before classification; one bad partition aborts the
    // whole split with an exception.
    for (org.apache.hadoop.hive.metastore.api.Partition p : hivePartitions)
    {
      // make sure partition values not corrupted
      List<String> values = p.getValues();

      if (null == values)
      {
        throw new NullPointerException("partition values are null");
      }

      if (values.isEmpty())
      {
        throw new XCatException("partition values are empty");
      }

      // Null values throw NullPointerException and empty strings throw XCatException, so
      // isDefaultPartition below only sees non-null values.
      final int sz = values.size();

      for (int j = 0; j < sz; j++)
      {
        String value = values.get(j);
        if (null == value)
        {
          throw new NullPointerException("partition1 value " + j + " is null");
        }
        if (0 == value.length())
        {
          throw new XCatException("partition value " + j + " is empty");
        }
      }

      // A partition goes to the default list when any of its values equals the default partition
      // name, even if its other values are ordinary.
      if (isDefaultPartition(p.getValues(), hiveNullName))
      {
        // __HIVE_DEFAULT_PARTITION__ => default partition
        defaultHivePartitions.add(p);
      }
      else
      {
        nonDefaultHivePartitions.add(p);
      }
    }
    // With no default partitions the original list object is returned, so callers get the same
    // reference rather than the copy built above.
    if (defaultHivePartitions.isEmpty())
    {
      // there are no __HIVE_DEFAULT_PARTITION__ partitions
      return hivePartitions;
    }
    return nonDefaultHivePartitions;
  }

  /**
   * Is this the Hive default partition ? This partition name particularly
   * looks like this is used for NULL values by Hive.
   *
   * @param partitionValues values in this partition spec
   * @param hiveNullName    hive fake partition name
   */
  public static boolean isDefaultPartition(List<String> partitionValues,
                                           String hiveNullName)
  {
    // A null or empty value list is never a default partition.
    if ((null == partitionValues) || partitionValues.isEmpty())
    {
      return false;
    }
    // A null or empty default name matches nothing, so every partition is treated as non-default.
    if ((null == hiveNullName) || (0 == hiveNullName.length()))
    {
      return false;
    }

    boolean isDefault = false;

    // Stops at the first value equal to the default name; values must be non-null because equals
    // is called on each one.
    for (String pv : partitionValues)
    {
      if (pv.equals(hiveNullName))
      {
        isDefault = true;
        break;
      }
    }
    return isDefault;
  }

  /**
   * Returns a new metastore client, or null after the first try and three retries have all failed
   * with MetaException; it does not pause between tries.
   */
  public static IMetaStoreClient getNewHiveMetaStoreClient(HiveConf hiveConf)
  {
    IMetaStoreClient hiveMetaStoreClient = null;

    int numTries = 0;

    while (true)
    {
      try
      {
        hiveMetaStoreClient = HiveUtils.newHiveMetaStoreClient(hiveConf);
        return hiveMetaStoreClient;
      }
      catch (MetaException metaEx)
      {
        // The post-increment compares the old count, so failures with counts 0, 1 and 2 retry and
        // the fourth failure gives up.
        if (numTries++ < METASTORE_RETRIES)
        {
          continue;
        }
        else
        {
          hiveMetaStoreClient = null;
          break;
        }
      }
    }
    // Reached only after the retries are used up, so the value is null here.
    return hiveMetaStoreClient;
  } // getNewHiveMetaStoreClient

  /**
   * Fetches partitions by name with the same retry rule as client creation; after the retries it
   * returns null instead of throwing, while other TExceptions propagate.
   */
  public static List<org.apache.hadoop.hive.metastore.api.Partition>
  getPartitionsByNames(IMetaStoreClient hiveMetaStoreClient, String dbName,
                       String tableName, List<String> partNames)
      throws TException, NoSuchObjectException
  {
    List<org.apache.hadoop.hive.metastore.api.Partition>
        partitions = null;

    int numTries = 0;

    while (true)
    {
      try
      {
        partitions =
            hiveMetaStoreClient.getPartitionsByNames(dbName, tableName, partNames);
        return partitions;
      }
      catch (MetaException metaEx)
      {
        // Only MetaException is retried; NoSuchObjectException and other thrift errors are not
        // caught here.
        if (numTries++ < METASTORE_RETRIES)
        {
          continue;
        }
        else
        {
          partitions = null;
          break;
        }
      }
    }
    return partitions;
  } // getPartitionsByNames

  /**
   * @return null for failure; partition names
   */
  public static List<String> listPartitionNames(HiveMetaStoreClient hiveMetaStoreClient,
                                                String dbName, String tName)
  {
    List<String> partNames = null;
    int numTries = 0;

    while (true)
    {
      try
      {
        // A max-parts value of -1 asks the metastore for every partition name of the table.
        partNames = hiveMetaStoreClient.listPartitionNames(dbName, tName, (short) -1);
        return partNames;
      }
      catch (MetaException metaEx)
      {
        if (numTries++ < METASTORE_RETRIES)
        {
          continue;
        }
        else
        {
          partNames = null;
          break;
        }
      }
      catch (TException e)
      {
        // Returns null for a non-retryable error, which the callers treat as failure.
        LOG.debug("exception getting partition names ", e);
        partNames = null;
        break;
      }
    }
    return partNames;
  }

  /**
   * @param inpConf     user config
   * @param hiveConf    hive config
   * @param client      metastore client
   * @param table       hive table
   * @param pred        predicate to filter partitions. null for no filter
   * @param partNames   [out] receives the partition names
   * @return true for success, false for failure.
   */
  public static boolean getPartitionNames(Configuration inpConf,
                                          HiveConf hiveConf,
                                          HiveMetaStoreClient client,
                                          Table table,
                                          ExprNodeDesc pred,
                                          List<String> partNames)
  {
    // Lists every partition name first and then, when a predicate is given, prunes that list in
    // place.
    List<String> names = listPartitionNames(client, table.getDbName(), table.getTableName());

    // The output list is cleared after listing, so on any false return it is left empty.
    partNames.clear();

    if (null == names)
    {
      return false;  // previous error
    }

    int numPartNames = names.size();

    if (LOG.isInfoEnabled())
    {
      LOG.info("numPartNames (unfiltered)=" + numPartNames);
    }

    if (LOG.isDebugEnabled())
    {
      // Only the first five names are logged so large tables do not flood the debug log.
      int maxShow = 5;
      if (numPartNames <= maxShow)
      {
        LOG.debug("partNames=" + names.toString());
      }
      else
      {
        LOG.debug("partNames (abridged)=" + names.subList(0, maxShow).toString() + "...");
      }
    }

    if (0 == numPartNames)
    {
      return true; // empty table
    }

    // Without a predicate every listed name is selected.
    if (null == pred)
    {
      partNames.addAll(names); // no filter available
      return true;
    }

    // The pruner's boolean is treated as an error flag: true means the names could not be resolved
    // and the method reports failure.
    try
    {
      // prunes the names in place
      boolean didError = PartitionPruner.prunePartitionNames(extractPartColNames(table),
                                                             extractPartColTypes(table),
                                                             (ExprNodeGenericFuncDesc) pred,
                                                             hiveConf.getVar(HiveConf.ConfVars.DEFAULTPARTITIONNAME),
                                                             names);
      if (true == didError)
      {
        if (LOG.isInfoEnabled())
        {
          LOG.info("getPartitionNames with filter cannot resolve partition names");
        }
        return false;
      }
      numPartNames = names.size();
      if (LOG.isInfoEnabled())
      {
        LOG.info("numPartNames (filtered)=" + numPartNames);
      }
      if (0 == numPartNames)
      {
        return true; // no partitions match
      }
      partNames.addAll(names); // filter ok
      return true;
    }
    catch (Exception e)
    {
      // Any failure in pruning, including a predicate that is not a generic function node and so
      // fails the cast, gives false.
      LOG.debug("exception while pruning partition names ", e);
      return false;
    }
  } // getPartitionNames

  /**
   * Partition column names in table order, matched by position with the types from
   * extractPartColTypes.
   */
  private static List<String> extractPartColNames(Table tbl)
  {
    List<FieldSchema> pCols = tbl.getPartCols();
    List<String> result = new ArrayList<String>(pCols.size());
    for (FieldSchema f : pCols)
    {
      result.add(f.getName());
    }
    return result;
  }

  /**
   * Each partition column type string becomes a primitive type info; the order matches
   * extractPartColNames so the pruner can pair them.
   */
  private static List<PrimitiveTypeInfo> extractPartColTypes(Table tbl)
  {
    List<FieldSchema> pCols = tbl.getPartCols();
    List<PrimitiveTypeInfo> result = new ArrayList<PrimitiveTypeInfo>(pCols.size());
    for (FieldSchema f : pCols)
    {
      result.add(TypeInfoFactory.getPrimitiveTypeInfo(f.getType()));
    }
    return result;
  }

  /**
   * Verify the filtered partitions. Only done when debug logging is enabled.
   *
   * @param table              Hive table
   * @param filteredPartitions partition list
   * @param filteredPartNames  partition names the partitions were fetched with
   */
  public static void validateFilteredPartitions(Table table,
                                                List<org.apache.hadoop.hive.metastore.api.Partition> filteredPartitions,
                                                List<String> filteredPartNames)
  {
    if (!LOG.isDebugEnabled())
    {
      return;
    }
    if (null == filteredPartNames)
    {
      return; // not requested since no filter
    }
    // Counts every mismatch found and throws one IllegalStateException at the end, so all problems
    // are logged before the failure.
    int errCount = 0;

    int numPartitions = filteredPartitions.size();
    int numPartNames = filteredPartNames.size();

    LOG.debug("filter-verify:entered: numPartitions=" + numPartitions +
                  " numPartNames=" + numPartNames);

    // A count mismatch is recorded but checking goes on, so missing and duplicate names are also
    // logged.
    if (numPartitions != numPartNames)
    {
      errCount++;
      LOG.debug("filter-verify:  numPartitions=" + numPartitions + " not equal to " +
                    "numPartNames=" + numPartNames);
    }

    // Each requested name starts with a UseCount of 1; a fetched partition's name is looked up
    // here to spot names that were not requested.
    HashMap<String, UseCount> partitionCounts =
        new HashMap<String, UseCount>(filteredPartNames.size());

    for (String pn : filteredPartNames)
    {
      partitionCounts.put(pn, new UseCount());
    }

    for (org.apache.hadoop.hive.metastore.api.Partition hp : filteredPartitions)
    {
      String partName = null;
      UseCount useCount = null;
      try
      {
        // makePartName rebuilds the key=value path-style name from the table's partition columns
        // and the partition's values so it can be matched against the requested names.
        partName = Warehouse.makePartName(table.getPartCols(), hp.getValues());
        if (null == partName)
        {
          throw new IllegalStateException("filter-verify: null part name: see log4j trace");
        }
        useCount = partitionCounts.get(partName);
      }
      catch (MetaException metaEx)
      {
        if (LOG.isInfoEnabled())
        {
          LOG.info("error validating partition filtering", metaEx);
        }
        // A metastore error while rebuilding a name ends the check without raising, since names
        // that cannot be built cannot be compared.
        return; // punch through if partition names are funky
      }

      if (null == useCount)
      {
        errCount++;
        LOG.debug("filter-verify:partition name " + partName + " not found");
        continue;
      }
      // hits starts at 1, so the first match tests 1 > 1 and becomes 2, and a second match tests 2
      // > 1 and is counted as a duplicate.
      if (useCount.hits++ > 1)
      {
        errCount++;
        LOG.debug("filter-verify:duplicate partition name " + partName +
                      " useCount=" + useCount.hits);
      }
    }
    if (0 != errCount)
    {
      throw new IllegalStateException("filter-verify: see log4j trace");
    }
    LOG.debug("filter-verify exit with no issues");
  }

  /**
   * Mutable counter kept per requested partition name so counts can be raised in place inside the
   * map.
   */
  private static class UseCount
  {
    /**
     * Starts at 1, which the duplicate test in validateFilteredPartitions depends on.
     */
    int hits = 1;
  }


  /**
   * Get list of hive partitions using a metastore client
   *
   * @param inpConf         user configuration
   * @param hiveClient      hive metastore client
   * @param hiveConf        Hive configuration
   * @param hiveTable       Hive table
   * @param filteredPartNames optional partition names (from listPartitionNames). null for unfiltered.
   * @param serverInfo      xcat info state
   * @return list of partitions or null for failure
   */
  public static List<org.apache.hadoop.hive.metastore.api.Partition>
  fetchPartitions(final Configuration inpConf,
                  final HiveMetaStoreClient hiveClient,
                  final HiveConf hiveConf,
                  final Table hiveTable,
                  final List<String> filteredPartNames,
                  final BatchInfo serverInfo) throws Exception
  {
    List<org.apache.hadoop.hive.metastore.api.Partition> hivePartitions = null;

    // With the useloginuser flag off (its default) the fetch runs as the current caller and any
    // exception from MetaDataFetcher propagates.
    if (false == inpConf.getBoolean("com.oracle.bigdata.conf.default.useloginuser",
                                    false))
    {
      hivePartitions =
          MetaDataFetcher.fetchPartitions(inpConf, hiveClient, hiveConf, hiveTable,
                                          filteredPartNames, serverInfo);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("getting hive partitions with ugi");
      }

      UserGroupInformation loginUserUGI;
      try
      {
        // When the login user cannot be read, the method returns null instead of throwing.
        loginUserUGI = UserGroupInformation.getLoginUser();
      }
      catch (IOException ioe)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("cannot get ugi ", ioe);
        }
        return null;
      }

      try
      {
        // The same fetch runs inside the login user's doAs, so metastore access uses that user's
        // credentials.
        hivePartitions =
            loginUserUGI.doAs(new PrivilegedExceptionAction<
                List<org.apache.hadoop.hive.metastore.api.Partition>
                >()
            {
              public List<org.apache.hadoop.hive.metastore.api.Partition>
              run() throws Exception
              {
                return MetaDataFetcher.fetchPartitions(inpConf, hiveClient, hiveConf, hiveTable,
                                                       filteredPartNames, serverInfo);
              }
            });
      }
      catch (Exception e)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("cannot get hive partitions", e);
        }
        // In the login user path any exception from the fetch gives null, unlike the direct path
        // above.
        return null;
      }
    }

    return hivePartitions;
  }

  // ----------------------------------------------------------------------------

  private static HiveMetaStoreClient getNewHMC_internal(HiveConf hiveConf)
      throws MetaException
  {
    // Creates a metastore client with up to three retries and rethrows the last MetaException
    // instead of returning null, unlike getNewHiveMetaStoreClient.
    HiveMetaStoreClient hiveMetaClient = null;
    int numTries = 0;

    while (true)
    {
      try
      {
        hiveMetaClient = HiveUtils.newHiveMetaStoreClient(hiveConf);
        break;
      }
      catch (MetaException metaEx)
      {
        // Retries immediately; the fourth consecutive failure is logged and thrown.
        if (numTries++ < METASTORE_RETRIES)
        {
          continue;
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("cannot get hive connection", metaEx);
          }
          throw metaEx;
        }
      }
    }
    return hiveMetaClient;
  }

  /**
   * Opens a metastore client either directly or as the Hadoop login user, depending on the
   * useloginuser flag, which defaults to false.
   */
  public static HiveMetaStoreClient getNewHMC(Configuration inpConf,
                                              final HiveConf hiveConf)
      throws IOException, MetaException
  {
    HiveMetaStoreClient hiveMetaClient = null;

    // On the direct path a MetaException from the retries reaches the caller unchanged.
    if (false == inpConf.getBoolean("com.oracle.bigdata.conf.default.useloginuser",
                                    false))
    {
      hiveMetaClient = getNewHMC_internal(hiveConf);
    }
    else
    {

      if (LOG.isDebugEnabled())
      {
        LOG.debug("getting hive connection with ugi");
      }

      // An IOException from reading the login user is thrown before doAs is tried.
      UserGroupInformation loginUserUGI = UserGroupInformation.getLoginUser();
      try
      {
        hiveMetaClient =
            loginUserUGI.doAs(new PrivilegedExceptionAction<HiveMetaStoreClient>()
            {
              public HiveMetaStoreClient
              run() throws Exception
              {
                return getNewHMC_internal(hiveConf);
              }
            });
      }
      catch (Exception ex)
      {
        // doAs can wrap a checked exception in UndeclaredThrowableException; its cause is used so
        // the XCatException carries the original metastore error.
        if (ex instanceof UndeclaredThrowableException)
        {
          throw new XCatException("cannot get hive connection", ex.getCause());
        }
        throw new XCatException("cannot get hive connection", ex);
      }
    }

    return hiveMetaClient;
  } // getNewHMC


  /**
   * Writes the table's column projection settings into configProps, and also into the
   * transactional info for transactional tables.
   */
  public static void pushProjections(Configuration inpConf,
                                     XCatTableInfo tInfo,
                                     Properties configProps)
  {
    // Projection pushing is on unless the pushprojections flag is set to false.
    if (false == inpConf.getBoolean("com.oracle.bigdata.conf.default.pushprojections",
                                    true))
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("pushProjections: disabled");
      }
      return; // no projections
    }

    List<String> fieldNames = tInfo.getDataFieldNames();

    // Nothing is pushed when names or types are missing, so configProps is left unchanged.
    if ((null == fieldNames) || fieldNames.isEmpty())
    {
      return; // no fields
    }

    List<String> fieldTypes = tInfo.getDataFieldTypes();

    if ((null == fieldTypes) || fieldTypes.isEmpty())
    {
      return; // no types
    }

    List<String> refFields = tInfo.getRefDataFieldNames();

    if (LOG.isDebugEnabled())
    {
      LOG.debug("pushProjections: fieldNames=" + fieldNames);
      LOG.debug("pushProjections: fieldTypess=" + fieldTypes);
      LOG.debug("pushProjections: refFields=" + refFields);
    }

    String[] fieldNamesArr = fieldNames.toArray(new String[fieldNames.size()]);
    String[] fieldTypesArr = fieldTypes.toArray(new String[fieldTypes.size()]);
    String[] refFieldsArr = refFields.toArray(new String[refFields.size()]);

    // A Configuration built with false loads no default resources, so iterating it below copies
    // only the keys HiveUtils.pushProjections sets.
    Configuration projections = new Configuration(false);

    HiveUtils.pushProjections(projections, fieldNamesArr, fieldTypesArr, refFieldsArr);

    for (Iterator<Map.Entry<String, String>> iter = projections.iterator(); iter.hasNext(); )
    {
      Map.Entry<String, String> entry = iter.next();
      String key = entry.getKey();
      String value = entry.getValue();
      configProps.setProperty(key, value);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("pushProjections: confvar " + key + "=" + value);
      }
    }
    // transactional tables also keep the projected columns
    if (tInfo.isTransactional())
    {
      // The same columns and types values are copied into the transactional info only when both
      // keys were produced.
      String columnNames = projections.get("columns");
      String columnTypes = projections.get("columns.types");
      if ((null != columnNames) && (null != columnTypes))
      {
        tInfo.getTransTableInfo().setColumns(columnNames);
        tInfo.getTransTableInfo().setColumnTypes(columnTypes);
      }
    }
  } // pushProjections

  /**
   * Calls AcidUtils.getTableValidWriteIdList reflectively for a db.table name and returns its
   * result as an Object, or null when the method is absent or fails.
   */
  public static Object getTableValidWriteIdList(Configuration inpConf,
                                                String fullTableName)
  {
    Object validWriteIdList = null;

    try
    {
      // Reflection lets this compile and run against Hive builds that lack the method, which take
      // the null path below.
      Class c = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method method =
        c.getDeclaredMethod("getTableValidWriteIdList", Configuration.class,
                            String.class);
      validWriteIdList = method.invoke(null, inpConf, fullTableName);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("validWriteIdList=" + validWriteIdList);
      }

      return validWriteIdList;
    }
    catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("getTableValidWriteIdList failed ", ex);
      }
      return null; // not available in this Hive version
    }
  }

  /**
   * Fills the partition's final directories and original-file paths for an insert-only (MM) read,
   * using the table's valid write ID list.
   */
  public static void processPathsForMmRead(XCatPartInfo partInfo)
      throws IOException
  {
    XCatTableInfo tInfo = partInfo.getTableInfo();
    if (null == tInfo)
    {
      throw new IOException("no tInfo");
    }
    XCatHive xCatHive = (XCatHive) tInfo.getXCat();
    if (null == xCatHive)
    {
      throw new IOException("no xcat");
    }
    TransTableInfo trInfo = tInfo.getTransTableInfo();
    if (null == trInfo)
    {
      throw new IOException("no trInfo");
    }
    Configuration inpConf = xCatHive.getConf();
    JobConf job = new JobConf(inpConf);
    // Only the partition's first location is processed.
    String location = partInfo.getLocation().get(0);

    // The MM path lists are allocated before they are fetched, so finalDirs and
    // pathsWithFileOriginals refer to the lists filled by the reflective call.
    partInfo.allocMMPaths();
    List<Path> finalDirs = partInfo.getFinalDirs();
    List<Path> pathsWithFileOriginals =
      partInfo.getPathsWithFileOriginals();

    try
    {
      Class cl =
        Class.forName("org.apache.hadoop.hive.common.ValidWriteIdList");

      // invoked reflectively
      Method method =
        HiveInputFormat.class.getDeclaredMethod("processPathsForMmRead", List.class,
                                                Configuration.class,
                                                cl,
                                                List.class,
                                                List.class);

      // The single location is wrapped in a one-element list because the Hive method takes a list
      // of directories.
      List<Path> dirs = new ArrayList<Path>(1);
      dirs.add(new Path(location));

      // The static method is passed the directory list, the job conf, the write ID list and the
      // two output lists, which it fills in place.
      method.invoke(null,
                    dirs,
                    job,
                    trInfo.getValidTableWriteIdList(), finalDirs,
                    pathsWithFileOriginals);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("hive.mm.allow.originals=" + job.get("hive.mm.allow.originals"));
        LOG.debug("processPathsForMmRead: pathsWithFileOriginals=" + pathsWithFileOriginals);
        LOG.debug("processPathsForMmRead: finalDirs=" + finalDirs);
      }
    }
    catch (InvocationTargetException e)
    {
      // The real failure is unwrapped from the reflective wrapper: an IOException or Error is
      // rethrown as it is, and anything else is wrapped in a new IOException.
      Throwable realE = e.getCause();
      if (realE == null)
      {
        throw new IOException(e);
      }
      if (realE instanceof IOException)
      {
        throw (IOException) realE;
      }
      if (realE instanceof Error)
      {
        throw (Error) realE;
      }
      throw new IOException(e);
    }
    catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("not hive 3.1.0 or above", e);
      }
      // When the method cannot be found or called, the partition location itself becomes the only
      // final directory.
      finalDirs.add(new Path(location));
    }
  } // processPathsForMmRead

  /**
   * Asks AcidUtils.isInsertOnlyTable reflectively; any reflective failure, including an exception
   * from the call itself, gives false.
   */
  public static boolean isInsertOnlyTable(Table tableObj)
  {
    boolean result;
    try
    {
      Class c = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method method = c.getDeclaredMethod("isInsertOnlyTable", Table.class);
      result = (Boolean) method.invoke(null, tableObj);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("isInsertOnlyTable=" + result);
      }
      return result;
    }
    catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("isInsertOnlyTable:3 failed.", ex);
      }
      return false; // not available in this Hive version
    }
  }

  /**
   * Tries three ways in order: AcidUtils.isTransactionalTable, then AcidUtils.isAcidTable, then
   * the table's transactional property.
   */
  public static boolean isTableTransactional(Table tableObj)
  {
    boolean result;

    // first try AcidUtils.isTransactionalTable

    try
    {
      // On success the answer of the first reflective method that runs is returned and the later
      // checks are skipped.
      Class c = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method method = c.getDeclaredMethod("isTransactionalTable", Table.class);
      result = (Boolean) method.invoke(null, tableObj);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("isTransactionalTable: " + result);
      }
      return result;
    }
    catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
    {
      LOG.debug("isTableTransactional:3", ex);
    }

    // second try AcidUtils.isAcidTable
    try
    {
      // Reached only when the first method is missing or fails; its answer is returned directly.
      Class c = Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils");
      Method method = c.getDeclaredMethod("isAcidTable", Table.class);
      result = (Boolean) method.invoke(null, tableObj);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("isTransactionalTable: " + result);
      }
      return result;
    }
    catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("isTableTransactional:2 failed", ex);
      }
    }

    // lastly check the table property

    result = false;

    // Final fallback: the table counts as transactional only when its transactional property
    // equals true, ignoring case.
    String tp = tableObj.getProperty("transactional");

    if ((null != tp) && tp.equalsIgnoreCase("true"))
    {
      result = true;
    }

    return result;
  }

  /**
   * Calls HiveInputFormat.createConfForMmOriginalsSplit reflectively and returns the job conf it
   * builds for the given directories.
   */
  public static JobConf createConfForMmOriginalsSplit(JobConf inpJob,
                                                      List<Path> dirs)
  {
    try
    {
      Method method = HiveInputFormat.class.getDeclaredMethod("createConfForMmOriginalsSplit", JobConf.class, List.class);
      return (JobConf) method.invoke(null, inpJob, dirs);
    }
    catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("createConfForMmOriginalsSplit", ex);
      }
      // There is no fallback here; a missing or failing method is raised as IllegalStateException
      // to the caller.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Puts the table scan's transactional settings into the job configuration, trying the
   * setAcidOperationalProperties call first and setTransactionalTableScan second.
   */
  public static void setTransactional(Configuration inpJob, TableScanDesc tsd)
  {
    // first try setAcidOperationalProperties

    try
    {
      Method method;

      // The method name is looked up exactly as spelled here; if the lookup fails, control moves
      // to the second attempt.
      method = TableScanDesc.class.getDeclaredMethod("isTranscationalTable");
      boolean isTransactionalTable = (Boolean) method.invoke(tsd);

      method = TableScanDesc.class.getDeclaredMethod("getAcidOperationalProperties");
      Object acidOperationalProperties = method.invoke(tsd);

      Class cl =
        Class.forName("org.apache.hadoop.hive.ql.io.AcidUtils$AcidOperationalProperties");

      method =
        AcidUtils.class.getDeclaredMethod("setAcidOperationalProperties", Configuration.class,
                                          boolean.class,
                                          cl);

      // On success the method returns, so the second attempt runs only when the first fails.
      method.invoke(null, inpJob, isTransactionalTable, acidOperationalProperties);
      return;
    }
    catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("setTransactional:3", ex);
      }
    }

    // then try setTransactionalTableScan
    try
    {
      Method method;

      // The second attempt passes the scan's isAcidTable flag; a failure is only logged and leaves
      // the configuration as it was.
      method = TableScanDesc.class.getDeclaredMethod("isAcidTable");
      boolean isAcidTable = (Boolean) method.invoke(tsd);
      method =
          AcidUtils.class.getDeclaredMethod("setTransactionalTableScan", Configuration.class,
                                            boolean.class);
      method.invoke(null, inpJob, isAcidTable);
    }
    catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("setTransactional:2", ex);
      }
    }
  }

  /**
   * Stores the valid transaction list and the table's valid write IDs in the configuration;
   * failures are logged and leave the earlier values.
   */
  public static void recordValidWriteIds(Configuration inpConf,
                                         HiveTxnManager txnMgr,
                                         TableScanDesc tsd)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("recordValidWriteIds: BEFORE hive.txn.valid.txns=" + inpConf.get("hive.txn.valid.txns"));
      LOG.debug("BEFORE hive.txn.tables.valid.writeids=" + inpConf.get("hive.txn.tables.valid.writeids"));
      LOG.debug("BEFORE hive.txn.valid.writeids=" + inpConf.get("hive.txn.valid.writeids"));
    }

    // record transactions into hive.txn.valid.txns
    // and
    // hive.txn.tables.valid.writeids

    try
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("my record*IDs old hive.txn.valid.txns: "
                      + inpConf.get("hive.txn.valid.txns"));
      }
      // Getting the transaction list may throw LockException, which skips all the steps below.
      ValidTxnList txns = txnMgr.getValidTxns(); // may throw LockException
      if (LOG.isDebugEnabled())
      {
        LOG.debug("my record*IDs new hive.txn.valid.txns: " + txns);
      }
      // The list is stored first because the write ID lookup below reads it back from the
      // configuration as its second argument.
      inpConf.set("hive.txn.valid.txns", txns.toString());

      String fqTableName = tsd.getTableMetadata().getDbName().toLowerCase()
                               + "." + tsd.getTableMetadata().getTableName().toLowerCase();
      List<String> tableNames = new ArrayList<String>(1);
      tableNames.add(fqTableName);
      // The write IDs are requested for the lower-cased db.table name, for example sales.orders,
      // through a reflective call.
      Method method =
        HiveTxnManager.class.getMethod("getValidWriteIds", List.class,
                                       String.class);
      Object validWriteIds =
        method.invoke(txnMgr, tableNames,
                      inpConf.get("hive.txn.valid.txns"));
      // The write IDs property is set only when the call returns a value; otherwise any earlier
      // value stays.
      if (null != validWriteIds)
      {
        inpConf.set("hive.txn.tables.valid.writeids",
                    validWriteIds.toString());
      }

      // setValidWriteIdList runs after both properties above have been set.
      method = AcidUtils.class.getDeclaredMethod("setValidWriteIdList", Configuration.class, TableScanDesc.class);
      method.invoke(null, inpConf, tsd);
    }
    catch (LockException ex)
    {
      if (LOG.isDebugEnabled())
      {
        // A missing reflective method or a failure inside it is logged at debug level and
        // otherwise ignored.
        LOG.debug("failed to get ValidTxnList", ex);
      }
    }
    catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("recordValidWriteIds:1", ex);
      }
    }
  } // recordValidWriteIds

  /**
   * Closes the session if one is given; a null session is ignored and a close failure is only
   * logged.
   */
  public static void closeSession(SessionState session)
  {
    if (null != session)
    {
      try
      {
        // Exceptions from close are caught, so this call never throws to the caller.
        session.close();
      }
      catch (Exception ex)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("session could not be closed " + ex);
        }
      }
    }
  }

} // XCatHiveUtil
