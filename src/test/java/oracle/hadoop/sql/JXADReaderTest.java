package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 9: the database reads each split of a describe through the provider, in text mode, with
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

  @Test
  public void readsTheRowsOfEachSplitProjectedToTheQuerysColumns() throws Throwable
  {
    // the query reads ID, NAME and REGION of the rows with ID 1 or 2 (left to the database)
    String xaddoc = JXADDescribeTest.xaddoc("default.sales", 2, true, "ID,NAME,REGION",
                                            "ID = 1");
    JXADDescribe d = provider.openJXADDescribe("R1", JXADDescribeTest.request("scott", 0, xaddoc));
    String withDelims = new String(d.getXaddoc(), StandardCharsets.UTF_8);
    List<String> rows = new ArrayList<String>();
    for (XCatSplitInfo split : SplitsDoc.getSplits(d.getSplitsDoc()))
    {
      JXADReader r = provider.openJXADReader(
        "R1", JXADDescribeTest.request("scott", 0, withDelims), oneSplit(split));
      for (byte[] row = r.next(); null != row; row = r.next())
      {
        rows.add(new String(row, StandardCharsets.UTF_8));
      }
      r.close();
    }
    d.close();
    Collections.sort(rows);
    assertEquals(Arrays.asList("1,apple,,east", "2,pear,,east", "3,plum,,west"), rows);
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
    assertEquals(JXADException.CODE.XADDOC, JXADDescribeTest.failureCode(provider,
      "scott", JXADDescribeTest.xaddoc("default.sales", 1, true, null, null), split));
    assertEquals(JXADException.CODE.INTERNAL, JXADDescribeTest.failureCode(provider,
      "scott", JXADDescribeTest.xaddoc(true, null),
      ByteBuffer.wrap("<SM><sC>1</sC><S>".getBytes(StandardCharsets.UTF_8))));
    assertEquals(JXADException.CODE.CONFIG, JXADDescribeTest.failureCode(provider,
      "hdfs", JXADDescribeTest.xaddoc(true, null), split));
  }
}
