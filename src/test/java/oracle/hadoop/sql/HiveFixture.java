package oracle.hadoop.sql;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.txn.TxnDbUtil;
import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Test fixture: Hive's own metastore, embedded in this JVM on Derby in a temporary directory,
 * with a file: warehouse, and comma-delimited text tables and partitions made through the
 * metastore client.
 */
public final class HiveFixture
{
  public static final String TEXT_INFM = "org.apache.hadoop.mapred.TextInputFormat";
  public static final String TEXT_OUTFM =
    "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat";
  public static final String LAZY_SERDE = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";

  private HiveFixture() {}

  /** @return a configuration for a new embedded metastore in a new temporary directory */
  public static HiveConf newConf() throws IOException
  {
    File dir = Files.createTempDirectory("hivefx").toFile();
    dir.deleteOnExit();
    HiveConf conf = new HiveConf();
    conf.set("hive.metastore.uris", "");
    conf.set("javax.jdo.option.ConnectionURL",
             "jdbc:derby:;databaseName=" + new File(dir, "metastore_db") + ";create=true");
    conf.set("datanucleus.schema.autoCreateAll", "true");
    conf.set("hive.metastore.schema.verification", "false");
    conf.set("hive.metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
    conf.set("hive.exec.scratchdir", new File(dir, "scratch").toString());
    conf.set("hive.exec.local.scratchdir", new File(dir, "localscratch").toString());
    conf.set("hive.querylog.location", new File(dir, "querylog").toString());
    conf.set("fs.defaultFS", "file:///");
    return conf;
  }

  /** Turns on transactions (DbTxnManager) and makes the transaction tables in the same Derby DB. */
  public static void enableTxn(HiveConf conf) throws Exception
  {
    TxnDbUtil.setConfValues(conf);
    conf.set("hive.support.concurrency", "true");
    conf.set("hive.txn.manager", "org.apache.hadoop.hive.ql.lockmgr.DbTxnManager");
    TxnDbUtil.prepDb(conf);
  }

  public static HiveMetaStoreClient client(HiveConf conf) throws Exception
  {
    return new HiveMetaStoreClient(conf);
  }

  public static void createDatabase(HiveMetaStoreClient c, String db) throws Exception
  {
    c.createDatabase(new Database(db, null, null, new HashMap<String, String>()));
  }

  /** @param spec columns as "name type, name type" (null or "" for none) */
  public static List<FieldSchema> cols(String spec)
  {
    List<FieldSchema> fs = new ArrayList<FieldSchema>();
    if (null != spec && !spec.trim().isEmpty())
    {
      for (String c : spec.split(",(?![^(]*\\))"))
      {
        String[] nt = c.trim().split("\\s+");
        fs.add(new FieldSchema(nt[0], nt[1], null));
      }
    }
    return fs;
  }

  /**
   * Makes a comma-delimited text table.
   * @param location directory of an external table, null for a managed table
   * @param params table parameters, may be null
   * @return the table as the metastore holds it
   */
  public static Table createTable(HiveMetaStoreClient c, String db, String name, String cols,
                                  String partKeys, String location, Map<String, String> params)
    throws Exception
  {
    c.createTable(newTable(db, name, cols, partKeys, location, params));
    return c.getTable(db, name);
  }

  /** @return the table createTable makes, not yet in the metastore (to change it first) */
  public static Table newTable(String db, String name, String cols, String partKeys,
                               String location, Map<String, String> params)
  {
    Table t = new Table();
    t.setDbName(db);
    t.setTableName(name);
    t.setOwner("test");
    t.setPartitionKeys(cols(partKeys));
    t.setParameters((null == params) ? new HashMap<String, String>() : params);
    t.setSd(textSd(cols(cols), location));
    t.setTableType((null == location) ? TableType.MANAGED_TABLE.toString()
                   : TableType.EXTERNAL_TABLE.toString());
    if (null != location)
    {
      t.getParameters().put("EXTERNAL", "TRUE");
    }
    return t;
  }

  /** Adds a partition in a directory below the table's and writes the given rows to it. */
  public static Partition addPartition(HiveMetaStoreClient c, Table t, List<String> values,
                                       String... rows) throws Exception
  {
    StringBuilder dir = new StringBuilder(t.getSd().getLocation());
    for (int i = 0; i < values.size(); i++)
    {
      dir.append('/').append(t.getPartitionKeys().get(i).getName()).append('=')
         .append(values.get(i));
    }
    Partition p = new Partition(values, t.getDbName(), t.getTableName(), 0, 0,
                                textSd(t.getSd().getCols(), dir.toString()),
                                new HashMap<String, String>());
    c.add_partition(p);
    writeRows(dir.toString(), rows);
    return p;
  }

  public static Partition addPartition(HiveMetaStoreClient c, Table t, String... values)
    throws Exception
  {
    return addPartition(c, t, Arrays.asList(values));
  }

  /** Writes rows (comma-delimited fields) to a file 000000_0 in the directory (a file: URI or path). */
  public static File writeRows(String location, String... rows) throws IOException
  {
    File dir = location.startsWith("file:")
      ? new File(java.net.URI.create(location.replaceFirst("^file:/+", "file:///"))) : new File(location);
    dir.mkdirs();
    File f = new File(dir, "000000_0");
    StringBuilder sb = new StringBuilder();
    for (String r : rows)
    {
      sb.append(r).append('\n');
    }
    Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * A storage handler whose text input format finds the table's data only in the directory that
   * the handler sets into the input job properties, from the table property DIR.
   */
  public static class DirStorageHandler extends DefaultStorageHandler
  {
    public static final String DIR = "fixture.data.dir";

    @Override
    public Class<? extends InputFormat> getInputFormatClass()
    {
      return DirInputFormat.class;
    }

    @Override
    public void configureInputJobProperties(TableDesc table, Map<String, String> jobProperties)
    {
      jobProperties.put(DIR, table.getProperties().getProperty(DIR));
    }
  }

  public static class DirInputFormat extends TextInputFormat
  {
    @Override
    public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException
    {
      FileInputFormat.setInputPaths(job, dir(job));
      return super.getSplits(job, numSplits);
    }

    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job,
                                                            Reporter reporter) throws IOException
    {
      dir(job);
      return super.getRecordReader(split, job, reporter);
    }

    private static String dir(JobConf job) throws IOException
    {
      if (null == job.get(DirStorageHandler.DIR))
      {
        throw new IOException(DirStorageHandler.DIR + " is not set");
      }
      return job.get(DirStorageHandler.DIR);
    }
  }

  private static StorageDescriptor textSd(List<FieldSchema> cols, String location)
  {
    Map<String, String> serdeParams = new HashMap<String, String>();
    serdeParams.put("field.delim", ",");
    serdeParams.put("serialization.format", ",");
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(cols);
    sd.setLocation(location);
    sd.setInputFormat(TEXT_INFM);
    sd.setOutputFormat(TEXT_OUTFM);
    sd.setSerdeInfo(new SerDeInfo(null, LAZY_SERDE, serdeParams));
    sd.setParameters(new HashMap<String, String>());
    return sd;
  }
}
