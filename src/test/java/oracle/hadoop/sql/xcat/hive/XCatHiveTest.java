/*
 * Runs XCatHive against a Hive metastore from HiveFixture, checking table and partition metadata,
 * partition pruning, the settings copied for transactional tables, refused tables,
 * default-partition handling, and the metadata-fetch settings it logs. Class setup creates
 * database db1 with an external table, a table with two partition keys and five partitions, a
 * partitioned table without partitions, and a table with one ordinary partition and one default
 * partition. The static conf and client are shared by all tests. Each test opens its table with a
 * fresh HiveConf copy, because opening writes settings into the configuration it is given. Tables
 * created inside tests stay in the shared metastore for the rest of the class.
 */
package oracle.hadoop.sql.xcat.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.HiveFixture;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hadoop.XCatPartition;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XCatHiveTest
{
  private static HiveConf conf;
  private static HiveMetaStoreClient hmc;

  @BeforeClass
  public static void setUp() throws Exception
  {
    conf = HiveFixture.newConf();
    HiveFixture.enableTxn(conf);
    hmc = HiveFixture.client(conf);
    HiveFixture.createDatabase(hmc, "db1");
    // The column is declared as "Name", but openTables expects it back as "name", and looks it up
    // as "NAME".
    Table ext = HiveFixture.createTable(hmc, "db1", "ext", "id int, Name string", null,
      conf.get("hive.metastore.warehouse.dir") + "/extdir", null);
    HiveFixture.writeRows(ext.getSd().getLocation(), "1,a", "2,b");
    Table sales = HiveFixture.createTable(hmc, "db1", "sales", "amount decimal(10,2)",
                                          "region string, yr int", null, null);
    // Of these five, the filter yr >= 2020 keeps exactly three: us/2020, eu/2020 and asia/2021.
    for (String[] v : new String[][] {{"us", "2019"}, {"us", "2020"}, {"eu", "2020"},
                                      {"asia", "2021"}, {"eu", "2018"}})
    {
      HiveFixture.addPartition(hmc, sales, Arrays.asList(v), "1.5");
    }
    HiveFixture.createTable(hmc, "db1", "empty", "a int", "p string", null, null);
    Table dflt = HiveFixture.createTable(hmc, "db1", "dflt", "a int", "p string", null, null);
    HiveFixture.addPartition(hmc, dflt, "x");
    // This is Hive's name for the partition of null or empty key values, used by defaultPartition.
    HiveFixture.addPartition(hmc, dflt, "__HIVE_DEFAULT_PARTITION__");
  }

  @AfterClass
  public static void tearDown()
  {
    hmc.close();
  }

  private static XCatHive open(HiveConf c, Properties accessParams, String table)
    throws Exception
  {
    XCatHive xcat = new XCatHive(c, null, accessParams);
    xcat.open("db1", table);
    return xcat;
  }

  private static XCatHive open(String table) throws Exception
  {
    // This copies the shared conf, so settings that open writes into the configuration never reach
    // later tests.
    return open(new HiveConf(conf), null, table);
  }

  /** yr >= 2020 */
  private static ExprNodeDesc yrFrom2020() throws Exception
  {
    // The true flag marks yr as a partition column, so the metastore can prune partitions by this
    // expression alone.
    return ExprNodeGenericFuncDesc.newInstance(new GenericUDFOPEqualOrGreaterThan(),
      Arrays.<ExprNodeDesc>asList(
        new ExprNodeColumnDesc(TypeInfoFactory.intTypeInfo, "yr", "sales", true),
        new ExprNodeConstantDesc(TypeInfoFactory.intTypeInfo, 2020)));
  }

  private static List<List<String>> values(List<Partition> parts)
  {
    List<List<String>> vals = new ArrayList<List<String>>();
    for (Partition p : parts)
    {
      vals.add(p.getValues());
    }
    return vals;
  }

  /** External, managed and storage-handler tables give their columns and partition keys */
  @Test
  public void openTables() throws Exception
  {
    XCatTableInfo ext = open("ext").getTableInfo();
    assertEquals(Arrays.asList("id", "name"), ext.getDataFieldNames());
    assertEquals("string", ext.getField("NAME").getTypeString());
    assertFalse(ext.isTransactional());

    XCatTableInfo sales = open("sales").getTableInfo();
    assertEquals(Arrays.asList("amount"), sales.getDataFieldNames());
    XCatFieldSchema yr = sales.getField("yr");
    assertTrue(yr.isPartKey());
    assertEquals("int", yr.getTypeString());
    assertFalse(sales.getField("amount").isPartKey());

    Table t = HiveFixture.newTable("db1", "hb", "k string, v string", null, null, null);
    // The handler class name is padded with spaces, and the assertions below still expect it to be
    // recognised.
    t.getParameters().put("storage_handler", " org.apache.hadoop.hive.hbase.HBaseStorageHandler ");
    t.getSd().getSerdeInfo().getParameters().put("hbase.columns.mapping", ":key,f:v");
    hmc.createTable(t);
    XCatHive hb = open("hb");
    assertTrue(hb.getTableInfo().isStorageHandler());
    // An unpartitioned table still gives one partition info, whose input format comes from the
    // storage handler rather than the descriptor.
    XCatPartInfo p = (XCatPartInfo) hb.getInfo().getPartitions().get(0);
    assertEquals("org.apache.hadoop.hive.hbase.HiveHBaseTableInputFormat",
                 p.getInputFormatClassName());
  }

  /** Partitions pruned by a Hive expression, single-threaded and by MetaDataFetcher */
  @Test
  public void prunePartitions() throws Exception
  {
    HiveConf single = new HiveConf(conf);
    // With partition batching off, pruning takes the single-threaded path. Its result is the
    // reference for the multi-threaded run below.
    single.set("com.oracle.bigdata.partbatch", "false");
    XCatHive xs = open(single, null, "sales");
    xs.initPartitions(yrFrom2020());
    List<List<String>> expected = values(xs.getPartitions());
    assertEquals(3, expected.size());
    // Only membership is checked here, since this assertion does not fix the order the
    // single-threaded path returns.
    assertTrue(expected.containsAll(Arrays.asList(Arrays.asList("us", "2020"),
      Arrays.asList("eu", "2020"), Arrays.asList("asia", "2021"))));
    xs.close();

    // three threads, one partition a batch
    HiveConf multi = new HiveConf(conf);
    multi.set("com.oracle.bigdata.mdfdop", "3");
    // With at most one partition per metastore call, the three pruned partitions are fetched in
    // three batches, spread over three threads.
    multi.setIntVar(HiveConf.ConfVars.METASTORE_BATCH_RETRIEVE_MAX, 1);
    XCatHive xm = open(multi, null, "sales");
    List<String> names = new ArrayList<String>();
    assertTrue(XCatHiveUtil.getPartitionNames(multi, xm.getHiveConf(), hmc, xm.getTable(),
                                              yrFrom2020(), names));
    List<Partition> fetched = MetaDataFetcher.fetchPartitions(multi, hmc, xm.getHiveConf(),
      xm.getTable(), names, new oracle.hadoop.sql.xcat.BatchInfo(multi, names.size(), 3));
    for (int i = 0; i < names.size(); i++)
    {
      // Each fetched partition must sit at the same index as its name, for example
      // "region=us/yr=2020", so batching across threads keeps the order of names.
      assertEquals(names.get(i), "region=" + fetched.get(i).getValues().get(0) + "/yr="
                   + fetched.get(i).getValues().get(1));
    }
    xm.initPartitions(yrFrom2020());
    // Equality of lists also compares order, so both fetch paths must return the partitions in the
    // same sequence.
    assertEquals(expected, values(xm.getPartitions()));
    assertEquals(values(fetched), values(xm.getPartitions()));
    xm.close();
  }

  /** One partition info per partition, or one from the table */
  @Test
  public void buildInfo() throws Exception
  {
    XCatHive xcat = open("sales");
    XCatInfo info = xcat.getInfo();
    List<XCatPartition> parts = info.getPartitions();
    assertEquals(5, parts.size());
    XCatPartInfo p0 = (XCatPartInfo) parts.get(0);
    XCatPartInfo p4 = (XCatPartInfo) parts.get(4);
    // Partition ids follow list position, from 0 to 4 for the five partitions.
    assertEquals(0, p0.getPartitionId());
    assertEquals(4, p4.getPartitionId());
    assertEquals(HiveFixture.TEXT_INFM, p0.getInputFormatClassName());
    // Each partition's location ends in the key=value directories built from its own values.
    assertTrue(p0.getLocation().get(0).endsWith("/region=" + p0.getPartitionValues().get("region")
                                                + "/yr=" + p0.getPartitionValues().get("yr")));
    assertEquals("db1.sales", p4.getSerdeProperties().getProperty("name"));
    assertFalse(info.getTableInfo().hasNoData());

    XCatInfo empty = open("empty").getInfo();
    // A partitioned table with no partitions still yields one info, located at the table
    // directory, and is flagged as having no data.
    assertEquals(1, empty.getPartitions().size());
    assertTrue(((XCatPartInfo) empty.getPartitions().get(0)).getLocation().get(0)
               .endsWith("/empty"));
    assertTrue(empty.getTableInfo().hasNoData());
  }

  /** A transactional table's settings are copied into the configuration */
  @Test
  public void transactionalTable() throws Exception
  {
    Table t = HiveFixture.newTable("db1", "acid", "id int, v string", null, null, null);
    t.getParameters().put("transactional", "true");
    t.getSd().setInputFormat("org.apache.hadoop.hive.ql.io.orc.OrcInputFormat");
    t.getSd().setOutputFormat("org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat");
    t.getSd().getSerdeInfo().setSerializationLib("org.apache.hadoop.hive.ql.io.orc.OrcSerde");
    // Hive's transactional tables need ORC storage and bucketing, so the table is given ORC
    // formats and one bucket on id.
    t.getSd().setNumBuckets(1);
    t.getSd().setBucketCols(Arrays.asList("id"));
    hmc.createTable(t);

    HiveConf c = new HiveConf(conf);
    // the transaction manager's session is released: its resource directory goes with it
    File resources = Files.createTempDirectory("acid").toFile();
    c.setVar(HiveConf.ConfVars.DOWNLOADED_RESOURCES_DIR, resources.getPath());
    XCatHive xcat = open(c, null, "acid");
    assertFalse(resources.exists());
    XCatTableInfo tInfo = xcat.getTableInfo();
    assertTrue(tInfo.isTransactional());
    // These keys are read from c itself, the configuration given to open, which is why the test
    // passes a copy.
    assertTrue(c.getBoolean("transactional", false));
    assertEquals("true", c.get("hive.transactional.table.scan"));
    assertNotNull(c.get("hive.txn.valid.txns"));
    // The schema-evolution key holds the data column names, joined by commas in declaration order.
    assertEquals("id,v", c.get("schema.evolution.columns"));
    XCatPartInfo p = (XCatPartInfo) xcat.getInfo().getPartitions().get(0);
    assertTrue(p.isTransactional() && p.isHiveOrcInfm());
    // Hive 2.3 has no MM read paths: the partition's location is the one directory to read
    assertEquals(p.getLocation().get(0), p.getFinalDirs().get(0).toString());
    assertTrue(tInfo.hasOrcPartitions());
  }

  @Test
  public void refusedTables() throws Exception
  {
    try
    {
      open("nosuch");
      fail();
    }
    catch (MetaException e)
    {
      assertTrue(e.getMessage().contains("db1.nosuch does not exist"));
    }

    Table v = HiveFixture.newTable("db1", "v1", "id int", null, null, null);
    v.setTableType("VIRTUAL_VIEW");
    // A view has no storage, so its location is cleared before the metastore stores it.
    v.getSd().setLocation(null);
    v.setViewOriginalText("select id from ext");
    v.setViewExpandedText("select `ext`.`id` from `db1`.`ext`");
    hmc.createTable(v);
    try
    {
      open("v1");
      fail();
    }
    catch (MetaException e)
    {
      assertTrue(e.getMessage().contains("VIRTUAL_VIEW not supported"));
    }

    try
    {
      // Opening with a null table name fails with XCatException, not the MetaException the
      // metastore gives for unknown tables.
      new XCatHive(new HiveConf(conf)).open("db1", null);
      fail();
    }
    catch (XCatException e)
    {
      assertTrue(e.getMessage().contains("ERROR_NO_TABLE_NAME"));
    }
  }

  private static List<Object> defaultPartValues(String mode) throws Exception
  {
    Properties ap = new Properties();
    ap.setProperty(XadUtils.HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM, mode);
    List<Object> vals = new ArrayList<Object>();
    // Values are collected in the order of the returned partitions, so the assertions also check
    // that order.
    for (XCatPartition p : open(new HiveConf(conf), ap, "dflt").getInfo().getPartitions())
    {
      vals.add(((XCatPartInfo) p).getPartitionValues().get("p"));
    }
    return vals;
  }

  @Test
  public void defaultPartition() throws Exception
  {
    assertEquals(Arrays.asList("x", "__HIVE_DEFAULT_PARTITION__"), defaultPartValues("replace"));
    // The modes come in both lower and upper case, so this access parameter is expected to be
    // matched without regard to case. "replace" keeps the default partition and "IGNORE" drops it.
    assertEquals(Arrays.asList("x"), defaultPartValues("IGNORE"));
    try
    {
      defaultPartValues("error");
      fail();
    }
    catch (XCatException e)
    {
      // The error mode reports through the exception's cause, not through the top-level message.
      assertTrue(e.getCause().getMessage().contains("HIVE_DEFAULT_PART_VAL_ENCOUNTERED"));
    }
  }

  /**
   * Opens "sales" with the given batching and degree settings, captures XCatHive's log output, and
   * returns the line that starts with "tryMdf=". A null argument leaves that setting at its
   * default.
   */
  private static String fetchPath(String partbatch, String mdfdop) throws Exception
  {
    HiveConf c = new HiveConf(conf);
    if (null != partbatch) c.set("com.oracle.bigdata.partbatch", partbatch);
    if (null != mdfdop) c.set("com.oracle.bigdata.mdfdop", mdfdop);
    StringWriter w = new StringWriter();
    WriterAppender app = new WriterAppender(new SimpleLayout(), w);
    Logger.getLogger(XCatHive.class).addAppender(app);
    try
    {
      XCatHive x = open(c, null, "sales");
      x.initPartitions(null);
      assertEquals(5, x.getPartitions().size());
      x.close();
    }
    finally
    {
      // The appender is removed in finally so that a failed open does not keep writing later log
      // output into this writer.
      Logger.getLogger(XCatHive.class).removeAppender(app);
    }
    String s = w.toString();
    // The log must hold "tryMdf=" followed by a newline. Otherwise indexOf gives -1 and substring
    // throws.
    return s.substring(s.indexOf("tryMdf="), s.indexOf('\n', s.indexOf("tryMdf=")));
  }

  @Test
  public void mdfDopAndPartBatch() throws Exception
  {
    // With neither setting given, batching is tried with a degree of 1.
    assertEquals("tryMdf=true mdfDop=1", fetchPath(null, null));
    assertEquals("tryMdf=true mdfDop=4", fetchPath("true", "4"));
    // A non-numeric degree, such as "abc", and a degree of 33 both turn batching off, with degree
    // 0.
    assertEquals("tryMdf=false mdfDop=0", fetchPath(null, "abc"));
    assertEquals("tryMdf=false mdfDop=0", fetchPath(null, "33"));
    // Setting partbatch to false turns batching off even when a valid degree is given.
    assertEquals("tryMdf=false mdfDop=0", fetchPath("false", "4"));
  }
}
