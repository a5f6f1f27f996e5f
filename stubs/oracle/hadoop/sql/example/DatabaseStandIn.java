/*
 * Stand-in for the database, which calls this library through JNI from its external-table
 * access driver and cannot run here. It plays the database's part in the README's example:
 * the configuration directory on the class path, the provider, one describe of the query's
 * table, then one reader for each split of the answer.
 */
package oracle.hadoop.sql.example;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import oracle.hadoop.sql.JXADDescribe;
import oracle.hadoop.sql.JXADProvider;
import oracle.hadoop.sql.JXADReader;
import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public final class DatabaseStandIn
{
  private DatabaseStandIn() {}

  /**
   * Usage: DatabaseStandIn configDir describe.json xaddoc.xml. The describe JSON gives the
   * Hadoop user and its flags; the xaddoc's text is added to it as "xaddoc".
   */
  public static void main(String[] args) throws Throwable
  {
    if (3 != args.length)
    {
      System.err.println("Usage: java " + DatabaseStandIn.class.getName()
                         + " configDir describe.json xaddoc.xml");
      System.exit(2);
    }
    // the database's JVM has the configuration directory (hive-site.xml) on its class path
    Thread.currentThread().setContextClassLoader(new URLClassLoader(
      new URL[] { new File(args[0]).toURI().toURL() }, DatabaseStandIn.class.getClassLoader()));
    if (null == System.getProperty("derby.stream.error.file"))
    {
      new File("target/example").mkdirs();
      System.setProperty("derby.stream.error.file", "target/example/derby.log");
    }
    createExampleTable();

    ObjectMapper mapper = new ObjectMapper();
    ObjectNode request = (ObjectNode) mapper.readTree(new File(args[1]));
    request.put("xaddoc", new String(Files.readAllBytes(new File(args[2]).toPath()),
                                     StandardCharsets.UTF_8));

    JXADProvider provider =
      JXADProvider.getProvider(args[0], null, JXADProvider.CURRENT_VERSION);
    JXADDescribe describe = provider.openJXADDescribe("DESC", bytes(request.toString()));
    System.out.println("== describe");
    System.out.println("schema: " + describe.getSchema());
    System.out.println("splits document: " + text(describe.getSplitsDoc()));
    System.out.println("stage-object document: " + text(describe.getStgObjDoc()));
    System.out.println("size document: " + text(describe.getSizeDoc()));
    System.out.println("xaddoc with the delimiters: " + text(describe.getXaddoc()));
    // the readers get the xaddoc the describe gave back, with the table's delimiters
    if (null != describe.getXaddoc())
    {
      request.put("xaddoc", text(describe.getXaddoc()));
    }
    List<XCatSplitInfo> splits = SplitsDoc.getSplits(describe.getSplitsDoc());
    describe.close();

    int n = 0;
    for (XCatSplitInfo split : splits)
    {
      System.out.println("== split " + (++n) + " of " + splits.size() + ": hosts "
                         + split.getHosts() + ", " + split.getLength() + " bytes");
      // a splits document holding this split alone
      byte[] splitDoc = SplitsDoc.getSplitsDoc(
        null, new ArrayList<XCatSplitInfo>(Collections.singletonList(split)), 1, 0);
      JXADReader reader = provider.openJXADReader("READ" + n, bytes(request.toString()),
                                                  ByteBuffer.wrap(splitDoc));
      for (byte[] row = reader.next(); null != row; row = reader.next())
      {
        System.out.println(text(row));
      }
      reader.close();
    }
  }

  private static ByteBuffer bytes(String s)
  {
    return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
  }

  private static String text(byte[] b)
  {
    return (null == b) ? null : new String(b, StandardCharsets.UTF_8);
  }

  /**
   * The example's setup step, which the database would find done: makes the managed text table
   * default.sales(id int, name string, amount decimal(10,2)) partitioned by (region string), with
   * the partitions east and west of one file each, in the metastore of hive-site.xml, unless it
   * is there.
   */
  static void createExampleTable() throws Exception
  {
    HiveConf conf = new HiveConf();
    HiveMetaStoreClient client = new HiveMetaStoreClient(conf);
    try
    {
      if (client.tableExists("default", "sales"))
      {
        return;
      }
      Table t = new Table();
      t.setDbName("default");
      t.setTableName("sales");
      t.setOwner(System.getProperty("user.name"));
      t.setTableType("MANAGED_TABLE");
      t.setParameters(new HashMap<String, String>());
      t.setPartitionKeys(Arrays.asList(new FieldSchema("region", "string", null)));
      t.setSd(textSd(null));
      client.createTable(t);
      String location = client.getTable("default", "sales").getSd().getLocation();
      addPartition(client, location, "east", "1,apple,10.5\n2,pear,3.25\n3,fig,1.75\n");
      addPartition(client, location, "west", "4,plum,7.1\n5,kiwi,2.4\n");
    }
    finally
    {
      client.close();
    }
  }

  private static void addPartition(HiveMetaStoreClient client, String tableLocation,
                                   String region, String rows) throws Exception
  {
    String location = tableLocation + "/region=" + region;
    client.add_partition(new Partition(Arrays.asList(region), "default", "sales", 0, 0,
                                       textSd(location), new HashMap<String, String>()));
    File dir = new File(new org.apache.hadoop.fs.Path(location).toUri().getPath());
    dir.mkdirs();
    Files.write(new File(dir, "000000_0").toPath(), rows.getBytes(StandardCharsets.UTF_8));
  }

  /** Comma-delimited text files read by LazySimpleSerDe. */
  private static StorageDescriptor textSd(String location)
  {
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(Arrays.asList(new FieldSchema("id", "int", null),
                             new FieldSchema("name", "string", null),
                             new FieldSchema("amount", "decimal(10,2)", null)));
    sd.setLocation(location);
    sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
    sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("field.delim", ",");
    params.put("serialization.format", ",");
    sd.setSerdeInfo(new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
                                  params));
    sd.setParameters(new HashMap<String, String>());
    return sd;
  }
}
