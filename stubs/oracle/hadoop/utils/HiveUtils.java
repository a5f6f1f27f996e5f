/*
 * Stand-in: a small replacement for a Hive utility class of another product of
 * the same maker that no registry serves; only the members this code calls.
 */
package oracle.hadoop.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.util.StringUtils;

public final class HiveUtils
{
  private HiveUtils() {}

  /** @return a Hive configuration holding conf's settings */
  public static HiveConf newHiveConf(Configuration conf)
  {
    return new HiveConf(conf, HiveConf.class);
  }

  /** @return a new client of the metastore conf names (embedded without hive.metastore.uris) */
  public static HiveMetaStoreClient newHiveMetaStoreClient(HiveConf conf) throws MetaException
  {
    return new HiveMetaStoreClient(conf);
  }

  /** @return the partition value Hive uses for a null or empty key */
  public static String getHiveDefaultPartitionName(HiveConf conf)
  {
    return HiveConf.getVar(conf, HiveConf.ConfVars.DEFAULTPARTITIONNAME);
  }

  /**
   * Sets Hive's column and projection properties: the columns and their types, and the ids and
   * names of the columns to read (refFieldNames that are among fieldNames).
   */
  public static void pushProjections(Configuration conf, String[] fieldNames,
                                     String[] fieldTypes, String[] refFieldNames)
  {
    conf.set(serdeConstants.LIST_COLUMNS, StringUtils.join(",", fieldNames));
    conf.set(serdeConstants.LIST_COLUMN_TYPES, StringUtils.join(",", fieldTypes));
    List<Integer> ids = new ArrayList<Integer>();
    List<String> names = new ArrayList<String>();
    for (String ref : refFieldNames)
    {
      for (int id = 0; id < fieldNames.length; id++)
      {
        // Hive column names ignore case
        if (fieldNames[id].equalsIgnoreCase(ref))
        {
          ids.add(id);
          names.add(fieldNames[id]);
          break;
        }
      }
    }
    ColumnProjectionUtils.appendReadColumns(conf, ids, names, new ArrayList<String>(0));
  }
}
