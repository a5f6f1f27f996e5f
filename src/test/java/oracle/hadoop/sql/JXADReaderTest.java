package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database reads each split of a describe through the provider, in text mode, with
 * the xaddoc the describe gave back (the table's delimiters in it); the table is
 * JXADDescribeTest's.
 */
public class JXADReaderTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static JXADProvider provider;

  @BeforeClass
  public static void setUp() throws Throwable
  {
    provider = JXADDescribeTest.setUpProvider(tmp);
  }

  /** A splits document holding one split, as the database cuts the describe's. */
  static ByteBuffer oneSplit(XCatSplitInfo split) throws Exception
  {
    return ByteBuffer.wrap(SplitsDoc.getSplitsDoc(
      null, new ArrayList<XCatSplitInfo>(Collections.singletonList(split)), 1, 0));
  }

  /**
   * Describes the table of the xaddoc as scott and reads each split with the xaddoc the describe
   * gives back (the query's own for a table that is not text); the rows sorted.
   */
  static List<String> readAll(String session, String xaddoc) throws Throwable
  {
    JXADDescribe d = provider.openJXADDescribe(session,
                                               JXADDescribeTest.request("scott", 0, xaddoc));
    String withDelims = (null == d.getXaddoc()) ? xaddoc
      : new String(d.getXaddoc(), StandardCharsets.UTF_8);
    List<String> rows = new ArrayList<String>();
    for (XCatSplitInfo split : SplitsDoc.getSplits(d.getSplitsDoc()))
    {
      JXADReader r = provider.openJXADReader(
        session, JXADDescribeTest.request("scott", 0, withDelims), oneSplit(split));
      for (byte[] row = r.next(); null != row; row = r.next())
      {
        rows.add(new String(row, StandardCharsets.UTF_8));
      }
      r.close();
    }
    d.close();
    Collections.sort(rows);
    return rows;
  }

  @Test
  public void readsTheRowsOfEachSplitProjectedToTheQuerysColumns() throws Throwable
  {
    // the query reads ID, NAME and REGION of the rows with ID 1 or 2 (left to the database)
    assertEquals(Arrays.asList("1,apple,,east", "2,pear,,east", "3,plum,,west"), readAll(
      "R1", JXADDescribeTest.xaddoc("default.sales", 2, true, "ID,NAME,REGION", "ID = 1")));
    // as the user, with the pushdown filter handed to the input format
    assertTrue(JXADDescribeTest.LOGGED.toString(),
               JXADDescribeTest.logged("read partId=1 .* as scott \\[R1_.*"));
    assertTrue(JXADDescribeTest.logged("pushdown filter \\(id = 1\\) \\[R1_.*"));
  }

  @Test
  public void refusesAnotherDataModeABadSplitDocumentAndABlacklistedUser() throws Throwable
  {
    JXADDescribe d = provider.openJXADDescribe(
      "R2", JXADDescribeTest.request("scott", 0, JXADDescribeTest.xaddoc(true, null)));
    ByteBuffer split = oneSplit(SplitsDoc.getSplits(d.getSplitsDoc()).get(0));
    d.close();
    assertEquals(JXADException.CODE.XADDOC, JXADDescribeTest.failure(provider,
      "scott", JXADDescribeTest.xaddoc("default.sales", 1, true, null, null), split).getCode());
    assertEquals(JXADException.CODE.INTERNAL, JXADDescribeTest.failure(provider,
      "scott", JXADDescribeTest.xaddoc(true, null),
      ByteBuffer.wrap("<SM><sC>1</sC><S>".getBytes(StandardCharsets.UTF_8))).getCode());
    assertEquals(JXADException.CODE.CONFIG, JXADDescribeTest.failure(provider,
      "hdfs", JXADDescribeTest.xaddoc(true, null), split).getCode());
  }

  /** The storage handler's input format gets the job properties that its handler sets. */
  @Test
  public void readsAStorageHandlerTableWithItsInputJobProperties() throws Throwable
  {
    Map<String, String> params = new HashMap<String, String>();
    params.put("storage_handler", HiveFixture.DirStorageHandler.class.getName());
    params.put(HiveFixture.DirStorageHandler.DIR, tmp.newFolder("handled").toURI().toString());
    HiveFixture.writeRows(params.get(HiveFixture.DirStorageHandler.DIR), "4,kiwi,1.5");
    HiveMetaStoreClient c = HiveFixture.client(new HiveConf());
    HiveFixture.createTable(c, "default", "handled", "id int, name string, amount decimal(10,2)",
                            null, null, params);
    c.close();
    // not a text table: fields separated by the default delimiter
    assertEquals(Arrays.asList("4\u0001kiwi\u0001\u0001"), readAll(
      "R3", JXADDescribeTest.xaddoc("default.handled", 2, true, "ID,NAME", null)));
  }

  /** A value holding the field delimiter or the escape byte keeps them escaped. */
  @Test
  public void escapesTheDelimiterInsideAValueAsTheTablesFilesDo() throws Throwable
  {
    Table t = HiveFixture.newTable("default", "escaped", "id int, name string", null,
                                   tmp.newFolder("escaped").toURI().toString(), null);
    t.getSd().getSerdeInfo().getParameters().put("escape.delim", "\\");
    HiveMetaStoreClient c = HiveFixture.client(new HiveConf());
    c.createTable(t);
    c.close();
    HiveFixture.writeRows(t.getSd().getLocation(), "1,a\\,b", "2,c\\\\");
    assertEquals(Arrays.asList("1,a\\,b,,", "2,c\\\\,,"), readAll(
      "R4", JXADDescribeTest.xaddoc("default.escaped", 2, true, "ID,NAME", null)));
  }
}
