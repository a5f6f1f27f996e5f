/*
 * Builds one embedded metastore with a partitioned external text table, and one provider, before
 * any test runs; every test shares both. Helpers compose the XML xaddoc and the JSON request that
 * the database would send. Tests open describes or readers and check the schema JSON, the splits,
 * the size documents, the "describe ... as user" log lines and the error codes of failures. An
 * appender on the root logger copies each logged message with its session MDC into LOGGED, which
 * tests search by regular expression.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database describes a partitioned text table through the provider, as an
 * allowed, a disabled or a denied user. The table default.sales(id int, name string, amount
 * decimal(10,2)) partitioned by (region string) has two partitions of one file each.
 */
public class JXADDescribeTest
{
  /**
   * A class rule makes the folder before setUp runs and deletes it after the last test.
   * setUpProvider takes the folder as an argument so that other classes can pass their own.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static JXADProvider provider;
  /**
   * The byte count of both partition files together, set by setUpProvider and compared with the
   * soSize values.
   */
  static long dataLength;
  /** "message [sessionID]" of each logged line */
  static final List<String> LOGGED = new ArrayList<String>();

  /**
   * In the form xaddoc's filter parsing expects: column, " = ", then a quoted text literal or a
   * bare number.
   */
  static final String EAST = "REGION = 'east'";

  @BeforeClass
  public static void setUp() throws Throwable
  {
    provider = setUpProvider(tmp);
  }

  /**
   * Makes the table in an embedded metastore that the provider's Hive configurations find (its
   * settings as system properties), and the provider with impersonation enabled.
   */
  public static JXADProvider setUpProvider(TemporaryFolder tmp, String... props) throws Throwable
  {
    HiveConf hc = HiveFixture.newConf();
    // Only these five keys become system properties. A later new HiveConf() picks them up and so
    // reaches this same Derby metastore, as failuresReachTheDatabaseWithTheirReason relies on.
    for (String key : new String[] { "hive.metastore.uris", "javax.jdo.option.ConnectionURL",
          "datanucleus.schema.autoCreateAll", "hive.metastore.schema.verification",
          "hive.metastore.warehouse.dir" })
    {
      System.setProperty(key, hc.get(key));
    }
    HiveMetaStoreClient c = HiveFixture.client(hc);
    // A non-null file: location makes the fixture create an external table, and each partition
    // directory is placed below it as region=<value>.
    Table t = HiveFixture.createTable(c, "default", "sales", "id int, name string, "
      + "amount decimal(10,2)", "region string", tmp.newFolder("sales").toURI().toString(), null);
    HiveFixture.addPartition(c, t, Arrays.asList("east"), "1,apple,10.5", "2,pear,3.25");
    HiveFixture.addPartition(c, t, Arrays.asList("west"), "3,plum,7.1");
    // 13 + 12 + 11 = 36: writeRows adds '\n' after each row, and these ASCII characters are one
    // UTF-8 byte each, so this equals the bytes on disk.
    dataLength = "1,apple,10.5\n2,pear,3.25\n3,plum,7.1\n".length();
    c.close();

    File conf = tmp.newFolder("conf");
    // Lines in props come after these, so a caller can override either key, since the later value
    // wins in write's Properties.
    List<String> lines = new ArrayList<String>(Arrays.asList("impersonation.enabled=true",
                                                             "impersonation.blacklist=hdfs,oracle"));
    lines.addAll(Arrays.asList(props));
    JXADProviderTest.write(new File(conf, "bigdata.properties"), lines.toArray(new String[0]));
    // The appender is never removed, so LOGGED grows across all tests and every setUpProvider call
    // adds another one; tests therefore match on a distinct session ID.
    Logger.getRootLogger().addAppender(new AppenderSkeleton()
    {
      @Override
      protected void append(LoggingEvent e)
      {
        // append and logged both lock LOGGED, so a search never iterates the list while a line is
        // being added.
        synchronized (LOGGED)
        {
          LOGGED.add(e.getRenderedMessage() + " [" + e.getMDC(JXADBase.MDC_SESSION) + "]");
        }
      }

      public void close() {}

      public boolean requiresLayout()
      {
        return false;
      }
    });
    return JXADProvider.getProvider(conf.getPath(), null, JXADProvider.CURRENT_VERSION);
  }

  /** An xaddoc on default.sales of all its columns, those referenced, and the filter. */
  static String xaddoc(String table, int dataMode, boolean isExternal, String refCols,
                       String filter)
  {
    StringBuilder sb = new StringBuilder(
      "<xaddoc xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><xadsession>"
      + "<Driver>HIVE</Driver><DataMode>" + dataMode + "</DataMode><isExternal>" + isExternal
      + "</isExternal><AccessParamList><AccessParam><Prop>com.oracle.bigdata.tablename</Prop>"
      + "<Val>" + table + "</Val></AccessParam></AccessParamList></xadsession><xadtable>"
      + "<ColList>");
    // Each entry is "NAME type precision scale", using the same type codes as the filter below: 1
    // for character and 2 for NUMBER.
    for (String c : new String[] { "ID 2 10 0", "NAME 1 0 0", "AMOUNT 2 10 2", "REGION 1 0 0" })
    {
      String[] f = c.split(" ");
      sb.append("<Col><Name>" + f[0] + "</Name><DataType>" + f[1] + "</DataType><Precision>" + f[2]
                + "</Precision><Scale>" + f[3] + "</Scale><DataSize>22</DataSize></Col>");
    }
    sb.append("</ColList>");
    // RefColList is written only when refCols is given; it holds one RefCol per comma-separated
    // name.
    if (null != refCols)
    {
      sb.append("<RefColList>");
      for (String c : refCols.split(","))
      {
        sb.append("<RefCol>" + c + "</RefCol>");
      }
      sb.append("</RefColList>");
    }
    sb.append("</xadtable>");
    if (null != filter)
    {
      // COL = value: 'text' on a character column, a number on a NUMBER column
      String[] f = filter.split(" = ");
      // For EAST, f is { "REGION", "'east'" }, so the type is 1 and the constant written is east
      // with its quotes removed. A filter without " = " fails on f[1].
      String type = f[1].startsWith("'") ? "1" : "2";
      sb.append("<xadFilterPredicates><optopv xsi:type=\"optdef\"><opntyp>OPNTOPT</opntyp>"
        + "<DataType>252</DataType><opttype>OPTTEQ</opttype><optopv xsi:type=\"coldef\">"
        + "<opntyp>OPNTCOL</opntyp><DataType>" + type + "</DataType><Column>" + f[0]
        + "</Column></optopv><optopv xsi:type=\"strdef\"><opntyp>OPNTSTR</opntyp><DataType>"
        + type + "</DataType>"
        + "<strtyp>STRTCONS</strtyp><strcons>" + f[1].replace("'", "") + "</strcons></optopv>"
        + "</optopv></xadFilterPredicates>");
    }
    return sb.append("</xaddoc>").toString();
  }

  public static String xaddoc(boolean isExternal, String filter)
  {
    // Data mode 2 and no referenced columns; only the external flag and the optional filter vary.
    return xaddoc("default.sales", 2, isExternal, null, filter);
  }

  /** The request JSON of the database: the xaddoc, the user and its flags. */
  public static ByteBuffer request(String user, int flags, String xaddoc) throws Exception
  {
    ObjectNode n = new ObjectMapper().createObjectNode();
    n.put(JXADBase.JSON_XADDOC, xaddoc);
    n.put(JXADBase.JSON_USER, user);
    n.put(JXADBase.JSON_FLAGS, flags);
    // The JSON text is sent as UTF-8 bytes, under the key names that JXADBase defines.
    return ByteBuffer.wrap(n.toString().getBytes(StandardCharsets.UTF_8));
  }

  static List<XCatSplitInfo> splits(JXADDescribe d) throws Exception
  {
    return SplitsDoc.getSplits(d.getSplitsDoc());
  }

  /** @return whether a line was logged that matches the regular expression */
  static boolean logged(String regex)
  {
    synchronized (LOGGED)
    {
      for (String line : LOGGED)
      {
        if (line.matches(regex))
        {
          return true;
        }
      }
      return false;
    }
  }

  /** The failure of opening a describe, or with a split a reader, through p. */
  static JXADException failure(JXADProvider p, String user, String xaddoc,
                               ByteBuffer split)
  {
    // Any other Throwable becomes an AssertionError that carries it as the cause, and a call that
    // does not throw fails the test.
    try
    {
      if (null == split)
      {
        p.openJXADDescribe("S9", request(user, 0, xaddoc));
      }
      else
      {
        p.openJXADReader("R9", request(user, 0, xaddoc), split);
      }
    }
    catch (JXADException e)
    {
      return e;
    }
    catch (Throwable t)
    {
      throw new AssertionError(t);
    }
    fail("no failure");
    // fail always throws, so this return is never reached; Java still requires one here.
    return null;
  }

  @Test
  public void describesTheTableWithAndWithoutAPartitionFilter() throws Throwable
  {
    // Schema columns are the data columns with lower-case names and Hive type spellings, and
    // region is listed only under partitionKeys.
    JXADDescribe all = provider.openJXADDescribe("S1", request("scott", 0, xaddoc(true, null)));
    assertEquals("{\"table\":\"default.sales\",\"columns\":[{\"name\":\"id\",\"type\":\"int\"},"
                 + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":"
                 + "\"decimal(10,2)\"}],\"partitionKeys\":[{\"name\":\"region\",\"type\":"
                 + "\"string\"}]}", all.getSchema());
    // One split per partition file: east and west.
    assertEquals(2, splits(all).size());
    String size = new String(all.getSizeDoc(), StandardCharsets.UTF_8);
    assertTrue(size, size.contains("<soSize>" + dataLength + "</soSize>"));
    assertTrue(new String(all.getStgObjDoc(), StandardCharsets.UTF_8)
               .contains("<StgObj><soSize>" + dataLength + "</soSize></StgObj>"));
    // the text table's delimiters, in the xaddoc the readers get
    assertEquals(Byte.valueOf((byte) ','), XadUtils.getXaddoc(
      new ByteArrayInputStream(all.getXaddoc()), false).getXaddelim().getFieldDelimiter());
    // Closing first lets the same session ID S1 be opened again below.
    all.close();

    JXADDescribe east = provider.openJXADDescribe("S1", request("scott", 0, xaddoc(true, EAST)));
    List<XCatSplitInfo> splits = splits(east);
    // The equality filter on region prunes the describe to the east partition, so one split
    // remains and its path contains that directory.
    assertEquals(1, splits.size());
    assertTrue(splits.get(0).getSplit().toString(),
               splits.get(0).getSplit().toString().contains("/region=east/"));
    // Asserted only for the filtered describe.
    assertTrue(new String(east.getSplitsDoc(), StandardCharsets.UTF_8).contains("<fA>true</fA>"));
    east.close();
  }

  @Test
  public void runsAsTheUserWhenAllowedAndAsTheLoginUserWhenDisabled() throws Throwable
  {
    provider.openJXADDescribe("S2", request("scott", 0, xaddoc(true, null))).close();
    // The session MDC appears as the given ID followed by an underscore and more text, hence the
    // S2_ prefix in the pattern.
    assertTrue(LOGGED.toString(), logged("describe default\\.sales as scott \\[S2_.*"));
    // an internal table is never impersonated
    provider.openJXADDescribe("S3", request("scott", 0, xaddoc(false, null))).close();
    // Without impersonation the log names the UGI login user's short name.
    String login = UserGroupInformation.getLoginUser().getShortUserName();
    assertTrue(LOGGED.toString(), logged("describe default\\.sales as " + login + " \\[S3_.*"));
  }

  @Test
  public void refusesABlankUserAndAMissingTable()
  {
    // A blank user gives a CONFIG failure, while a table the metastore does not have gives an
    // XADDOC failure.
    assertEquals(JXADException.CODE.CONFIG,
                 failure(provider, " ", xaddoc(true, null), null).getCode());
    assertEquals(JXADException.CODE.XADDOC, failure(
      provider, "scott", xaddoc("default.nosuch", 2, true, null, null), null).getCode());
  }

  /** The database gets the reason of a failure that the catalog wraps. */
  @Test
  public void failuresReachTheDatabaseWithTheirReason() throws Throwable
  {
    // A fresh HiveConf reaches the metastore built in setUpProvider through the system properties
    // set there.
    HiveMetaStoreClient c = HiveFixture.client(new HiveConf());
    Table t = HiveFixture.createTable(c, "default", "fruit", "id int", "region string",
                                      tmp.newFolder("fruit").toURI().toString(), null);
    // The row "6" lands in a partition whose value is Hive's default partition name, which the
    // handling parameter below is tested on.
    HiveFixture.addPartition(c, t, Arrays.asList("__HIVE_DEFAULT_PARTITION__"), "6");
    c.close();
    // The %s is filled by String.format with the value under test.
    String doc = xaddoc("default.fruit", 2, true, null, null).replace("</AccessParamList>",
      "<AccessParam><Prop>com.oracle.bigdata.hive.defaultPartition.handling</Prop><Val>%s</Val>"
      + "</AccessParam></AccessParamList>");
    // An unknown value is reported as an XADDOC failure that names the parameter.
    JXADException e = failure(provider, "scott", String.format(doc, "sometimes"), null);
    assertEquals(JXADException.CODE.XADDOC, e.getCode());
    assertTrue(e.getMessage(), e.getMessage()
               .contains("invalid value for com.oracle.bigdata.hive.defaultPartition.handling"));
    e = failure(provider, "scott", String.format(doc, "error"), null);
    // With "error" the failure is INTERNAL, and its message still carries the reason from the
    // wrapped cause.
    assertEquals(JXADException.CODE.INTERNAL, e.getCode());
    assertTrue(e.getMessage(), e.getMessage().contains("HIVE_DEFAULT_PART_VAL_ENCOUNTERED"));
  }
}
