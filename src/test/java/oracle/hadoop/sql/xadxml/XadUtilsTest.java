/*
 * Exercises XadUtils on an xaddoc XML sample loaded from the classpath. It covers parsing with and
 * without schema validation, marshalling back byte for byte, and reading the driver, data mode,
 * access parameters, reference columns and filter tree. Other tests pass Properties built by props
 * to the rules that copy access parameters into a Configuration, narrow the reference column list,
 * parse booleans and choose default-partition handling. They check which bad inputs raise
 * BooleanParseException or a JXADException with a given code.
 */
package oracle.hadoop.sql.xadxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.bind.JAXBException;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.xadxml.XadUtils.BooleanParseException;
import oracle.hadoop.sql.xadxml.XadUtils.HIVE_DEFAULT_PARTITION_HANDLING;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The xaddoc read through XadUtils, and XadUtils' rules on access parameters and session values.
 */
public class XadUtilsTest
{
  private static String sample() throws Exception
  {
    try (InputStream in = XadUtilsTest.class.getResourceAsStream("/xaddoc-sample.xml");
        Scanner s = new Scanner(in, "UTF-8"))
    {
      // The \A delimiter matches only at the start of input, so next returns the whole resource as
      // one string.
      return s.useDelimiter("\\A").next();
    }
  }

  /**
   * Encodes the text as UTF-8 and calls the boolean overload of getXaddoc, where true turns schema
   * validation on and false reads leniently.
   */
  private static XaddocType parse(String doc, boolean validate) throws Exception
  {
    return XadUtils.getXaddoc(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)),
        validate);
  }

  /**
   * Pairs consecutive arguments as key and value. An odd count throws
   * ArrayIndexOutOfBoundsException on the last key.
   */
  private static Properties props(String... kv)
  {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2)
    {
      p.setProperty(kv[i], kv[i + 1]);
    }
    return p;
  }

  /**
   * A Coldef operand is named by its column, and any other operand is cast to Strdef and named by
   * its string constant. Another operand type would throw ClassCastException.
   */
  private static List<String> names(List<Opndef> opns)
  {
    List<String> l = new ArrayList<String>();
    for (Opndef o : opns)
    {
      l.add(o instanceof Coldef ? ((Coldef) o).getColumn() : ((Strdef) o).getStrcons());
    }
    return l;
  }

  /** Every part the describe and the reader use, plain and validated, then marshalled back. */
  @Test
  public void sampleReadValidatedAndMarshalledBack() throws Exception
  {
    String doc = sample();
    XaddocType plain = parse(doc, false);
    // The Properties overload reads JXAD_VALIDATE_XML, and the upper-case TRUE turns validation on
    // just as true does in the boolean overload.
    XaddocType validated = XadUtils.getXaddoc(
        new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)),
        props(XadUtils.JXAD_VALIDATE_XML, "TRUE"));
    for (XaddocType x : new XaddocType[] { plain, validated })
    {
      checkSample(x);
    }

    // The plain parse is marshalled, then parsed with validation, which shows the output conforms
    // to the schema. Marshalling the result again must give identical bytes, so the round trip is
    // stable.
    byte[] out = XadUtils.marshallXaddoc(plain);
    XaddocType back = parse(new String(out, StandardCharsets.UTF_8), true);
    checkSample(back);
    assertArrayEquals(out, XadUtils.marshallXaddoc(back));
  }

  private static void checkSample(XaddocType x) throws Exception
  {
    // The sample's driver is HIVE, the value invalidDocumentFailsValidation swaps out.
    assertTrue(XadUtils.isHiveDriver(x));
    assertFalse(XadUtils.isHDFSDriver(x));
    XadsessionType s = XadUtils.getXadsession(x);
    assertEquals(XadUtils.SESSION_DATAMODE_TEXT, XadUtils.getDataMode(s));
    assertTrue(XadUtils.isExternal(s));
    assertFalse(XadUtils.isPartitionedExternal(s));
    // Access parameters come from the session. Default-partition handling is expected to be
    // REPLACE, which is also what empty properties give in defaultPartitionHandling.
    Properties ap = XadUtils.getAccessParameters(s);
    assertEquals("default.sales", ap.getProperty(XadUtils.TABLENAME_ACCESS_PARAM));
    assertTrue(XadUtils.isPredPushDownEnabled(ap));
    assertEquals(HIVE_DEFAULT_PARTITION_HANDLING.REPLACE,
        XadUtils.getHiveDefaultPartitionHandling(ap));

    // Four columns by name. With no narrowing parameters the reference column list keeps all of
    // them in table order.
    Map<String, ColType> cols = XadUtils.getColNameMap(x.getXadtable().getColList());
    assertEquals(4, cols.size());
    assertEquals(Arrays.asList("ID", "NAME", "AMOUNT", "REGION"),
        XadUtils.getRefColList(ap, x.getXadtable()).getRefCol());

    // The filter root is an AND of two Optdefs: the first compares REGION with east, and the
    // second relates ID to 1 and 2, as read through names.
    Optdef and = (Optdef) XadUtils.getFilters(x);
    assertEquals(Opttype.OPTAND, and.getOpttype());
    Optdef eq = (Optdef) and.getOptopv().get(0);
    Optdef in = (Optdef) and.getOptopv().get(1);
    assertEquals(Arrays.asList("REGION", "east"), names(eq.getOptopv()));
    assertEquals(Arrays.asList("ID", "1", "2"), names(in.getOptopv()));
  }

  /** A document the schema refuses; without validation it is read leniently. */
  @Test
  public void invalidDocumentFailsValidation() throws Exception
  {
    String doc = sample();
    // Replacing HIVE with ORACLE breaks the schema. Validated parsing must throw JAXBException,
    // while lenient parsing leaves the driver null and isHiveDriver false.
    String badDriver = doc.replace("<Driver>HIVE</Driver>", "<Driver>ORACLE</Driver>");
    try
    {
      parse(badDriver, true);
      fail("validated: " + badDriver);
    }
    catch (JAXBException expected)
    {
    }
    XaddocType lenient = parse(badDriver, false);
    assertNull(lenient.getXadsession().getDriver());
    assertFalse(XadUtils.isHiveDriver(lenient));

    // An unparsable validate_xml is refused before the document is read.
    try
    {
      // An empty stream could not be parsed, so reaching BooleanParseException shows the value yes
      // is checked first.
      XadUtils.getXaddoc(new ByteArrayInputStream(new byte[0]),
          props(XadUtils.JXAD_VALIDATE_XML, "yes"));
      fail();
    }
    catch (BooleanParseException expected)
    {
    }
  }

  @Test
  public void copyAccessParametersToConf()
  {
    Properties p = props("mapreduce.job.queuename", "q1", "mapreduce.jobtracker.address", "jt",
        "hive.exec.orc.split.strategy", "BI", "io.sort.mb", "10",
        "com.oracle.bigdata.tablename", "default.sales",
        "com.oracle.bigdata.int.numrefcols", "1");

    Configuration conf = new Configuration(false);
    // With empty cluster properties, nothing is copied.
    XadUtils.copyAccessParametersToConf(p, new Properties(), conf);
    assertEquals(0, conf.size());

    conf = new Configuration(false);
    // PROP_LIST holds prefixes separated by commas. mapreduce.job matches mapreduce.job.queuename
    // but not mapreduce.jobtracker.address, and hive.exec. matches the ORC key. The listed
    // tablename key is still not copied.
    XadUtils.copyAccessParametersToConf(p, props(XadUtils.PROP_LIST,
        "mapreduce.job,hive.exec.,com.oracle.bigdata.tablename"), conf);
    assertEquals("q1", conf.get("mapreduce.job.queuename"));
    assertEquals("BI", conf.get("hive.exec.orc.split.strategy"));
    assertNull(conf.get("mapreduce.jobtracker.address"));
    assertNull(conf.get("io.sort.mb"));
    assertNull(conf.get("com.oracle.bigdata.tablename"));

    conf = new Configuration(false);
    // With PROP_MOD set to True, the four keys outside com.oracle.bigdata are copied and the two
    // com.oracle.bigdata keys are left out.
    XadUtils.copyAccessParametersToConf(p, props(XadUtils.PROP_MOD, "True"), conf);
    assertEquals(4, conf.size());
    assertNull(conf.get("com.oracle.bigdata.tablename"));
    assertNull(conf.get("com.oracle.bigdata.int.numrefcols"));

    try
    {
      // all is not a boolean, so the mode value is refused.
      XadUtils.copyAccessParametersToConf(p, props(XadUtils.PROP_MOD, "all"), conf);
      fail();
    }
    catch (BooleanParseException expected)
    {
    }
  }

  @Test
  public void refColListNarrowedByNumrefcolsAndRefcoloff() throws Exception
  {
    XadtableType t = parse(sample(), false).getXadtable();
    XadtableType.RefColList all = t.getRefColList();
    // When nothing narrows the list, or numrefcols equals its size of 4, the table's own list
    // object is returned; 0 gives an empty list.
    assertSame(all, XadUtils.getRefColList(new Properties(), t));
    assertSame(all, XadUtils.getRefColList(props(XadUtils.NUMREFCOLS_ACCESS_PARAM, "4"), t));
    assertTrue(XadUtils.getRefColList(props(XadUtils.NUMREFCOLS_ACCESS_PARAM, "0"), t)
        .getRefCol().isEmpty());
    // REFCOLOFF holds offsets into the full list, and blank entries and spaces are skipped. With
    // numrefcols 2, offsets 3 and 0 pick REGION, then ID, from ID, NAME, AMOUNT, REGION.
    assertEquals(Arrays.asList("REGION", "ID"), XadUtils.getRefColList(
        props(XadUtils.NUMREFCOLS_ACCESS_PARAM, "2", XadUtils.REFCOLOFF_ACCESS_PARAM, "3,, 0 "),
        t).getRefCol());
    // Narrowing builds a new list and leaves the table's own list intact.
    assertEquals(Arrays.asList("ID", "NAME", "AMOUNT", "REGION"), all.getRefCol());

    // Each pair must raise an INTERNAL JXADException. 5 exceeds the four columns, -1 is negative,
    // a count of 2 comes with a single offset, and x and y are not numbers.
    for (String[] bad : new String[][] { { "5", "0" }, { "-1", "0" }, { "2", "1" },
        { "x", "0" }, { "1", "y" } })
    {
      try
      {
        XadUtils.getRefColList(props(XadUtils.NUMREFCOLS_ACCESS_PARAM, bad[0],
            XadUtils.REFCOLOFF_ACCESS_PARAM, bad[1]), t);
        fail(Arrays.toString(bad));
      }
      catch (JXADException expected)
      {
        assertEquals(JXADException.CODE.INTERNAL, expected.getCode());
      }
    }

    // When the document has no RefColList, the result is null, and even the unparsable count x
    // raises nothing.
    XadtableType noRefs = parse(sample().replaceAll("(?s)<RefColList>.*</RefColList>", ""), true)
        .getXadtable();
    assertNull(XadUtils.getRefColList(props(XadUtils.NUMREFCOLS_ACCESS_PARAM, "x"), noRefs));
  }

  @Test
  public void caseInsensitiveGetBooleanStrictAndLenient()
  {
    // Strict parsing ignores case but refuses the leading space in c. The last argument set to
    // true makes a bad value fall back to the default instead of throwing, and an absent key also
    // gives the default.
    Properties p = props("a", "TRUE", "b", "fAlse", "c", " true");
    assertTrue(XadUtils.caseInsensitiveGetBoolean(p, "a", false, false));
    assertFalse(XadUtils.caseInsensitiveGetBoolean(p, "b", true, false));
    assertTrue(XadUtils.caseInsensitiveGetBoolean(p, "absent", true, false));
    assertFalse(XadUtils.caseInsensitiveGetBoolean(p, "c", false, true));
    try
    {
      XadUtils.caseInsensitiveGetBoolean(p, "c", false, false);
      fail();
    }
    catch (BooleanParseException expected)
    {
    }
  }

  @Test
  public void dataModeAndSessionDefaults()
  {
    // A fresh session and a null one both give the INVALID data mode. A fresh session counts as
    // external but not as partitioned external.
    XadsessionType s = new XadsessionType();
    assertEquals(XadUtils.SESSION_DATAMODE_INVALID, XadUtils.getDataMode(s));
    assertEquals(XadUtils.SESSION_DATAMODE_INVALID, XadUtils.getDataMode(null));
    assertTrue(XadUtils.isExternal(s));
    assertFalse(XadUtils.isPartitionedExternal(s));
    // The data mode is read from its string field: 1 maps to DATAPUMP, while 3 and the word text
    // map to INVALID.
    String[] modes = { "1", "3", "text" };
    int[] expected = { XadUtils.SESSION_DATAMODE_DATAPUMP, XadUtils.SESSION_DATAMODE_INVALID,
        XadUtils.SESSION_DATAMODE_INVALID };
    for (int i = 0; i < modes.length; i++)
    {
      s.dataMode = modes[i];
      assertEquals(modes[i], expected[i], XadUtils.getDataMode(s));
    }
  }

  @Test
  public void defaultPartitionHandling() throws Exception
  {
    // Values are trimmed and case is ignored. Empty properties give REPLACE, " ignore " gives
    // IGNORE and Error gives ERROR. drop is refused with a JXADException whose code is XADDOC, not
    // INTERNAL.
    String key = XadUtils.HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM;
    assertEquals(HIVE_DEFAULT_PARTITION_HANDLING.REPLACE,
        XadUtils.getHiveDefaultPartitionHandling(new Properties()));
    assertEquals(HIVE_DEFAULT_PARTITION_HANDLING.IGNORE,
        XadUtils.getHiveDefaultPartitionHandling(props(key, " ignore ")));
    assertEquals(HIVE_DEFAULT_PARTITION_HANDLING.ERROR,
        XadUtils.getHiveDefaultPartitionHandling(props(key, "Error")));
    try
    {
      XadUtils.getHiveDefaultPartitionHandling(props(key, "drop"));
      fail();
    }
    catch (JXADException expected)
    {
      assertEquals(JXADException.CODE.XADDOC, expected.getCode());
    }
  }
}
