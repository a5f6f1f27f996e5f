/*
 * Builds a Hive metastore fixture, then reads one split of each table through an iterator factory
 * and compares the records, written as strings. The fixture has a text partition with two files, a
 * table whose only partition is the default partition, and two Parquet tables that hold the same
 * rows and differ only in input format. The OEP tests give the factory a map from field name to
 * sets of columns, built by cols. They check which fields come back as byte arrays and what the
 * factory leaves in the shared conf.
 */
package oracle.hadoop.sql.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.sql.HiveFixture;
import oracle.hadoop.sql.xcat.hadoop.SplitsFetcher;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hive.XCatHive;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading one split's records of Hive tables described by the describe's own code: a text
 * partition, a Parquet table, and the same Parquet data through the OEP input format.
 */
public class InputRecordIteratorTest
{
  /**
   * Every table shares this column list. The SerDe properties in parquetTable must name the same
   * three columns and types in the same order, and the fields passed to read use these names.
   */
  private static final String COLS = "a int, b string, c decimal(10,2)";
  /**
   * Set once in setUp and passed by read to the split fetcher and to the factory's init, so a
   * property a factory sets on it is visible to the test afterwards.
   */
  private static HiveConf conf;

  @BeforeClass
  public static void setUp() throws Exception
  {
    conf = HiveFixture.newConf();
    HiveMetaStoreClient c = HiveFixture.client(conf);
    HiveFixture.createDatabase(c, "db");
    Table txt = HiveFixture.createTable(c, "db", "txt", COLS, "p string", null, null);
    // \N is Hive's text null marker, so row 2 has a null b; its c of -3 is read back as the
    // decimal -3.
    HiveFixture.addPartition(c, txt, Arrays.asList("x"), "1,one,1.50", "2,\\N,-3");
    // a second file in the partition: a second split, whose rows must not show
    Files.write(new File(URI.create(txt.getSd().getLocation() + "/p=x/000001_0")).toPath(),
                "9,nine,9\n".getBytes("UTF-8"));
    Table dflt = HiveFixture.createTable(c, "db", "dflt", COLS, "p string", null, null);
    // A partition value of __HIVE_DEFAULT_PARTITION__ names Hive's default partition, whose key
    // the reader is expected to give as null.
    HiveFixture.addPartition(c, dflt, Arrays.asList("__HIVE_DEFAULT_PARTITION__"), "6,lime,1");
    // The same three rows are written twice, once under Hive's Parquet input format and once under
    // the OEP one, so the two read paths are compared over equal data.
    parquetTable(c, "pq", "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat");
    parquetTable(c, "oep", OEPInputRecordIteratorFactory.OEP_INPUTFORMAT);
    c.close();
  }

  /** A Parquet table of COLS holding rows (null, n, null), (7, seven, 12.5), (-1, null, 0). */
  private static void parquetTable(HiveMetaStoreClient c, String name, String infm)
    throws Exception
  {
    // The table is described first and registered only by createTable below, so input format,
    // output format and SerDe are in place when it is created.
    Table t = HiveFixture.newTable("db", name, COLS, null, null, null);
    t.getSd().setInputFormat(infm);
    t.getSd().setOutputFormat(MapredParquetOutputFormat.class.getName());
    t.getSd().getSerdeInfo().setSerializationLib(ParquetHiveSerDe.class.getName());
    c.createTable(t);
    Properties props = new Properties();
    props.setProperty("columns", "a,b,c");
    props.setProperty("columns.types", "int,string,decimal(10,2)");
    // The SerDe is initialized with the same names and types as COLS, so the rows it serializes
    // match the table's schema.
    ParquetHiveSerDe serde = new ParquetHiveSerDe();
    serde.initialize(conf, props);
    // A standard struct inspector over plain Java values (Integer, String, HiveDecimal) tells
    // serialize how to read each row list; the decimal inspector carries precision 10 and scale 2,
    // as in COLS.
    ObjectInspector oi = ObjectInspectorFactory.getStandardStructObjectInspector(
        Arrays.asList("a", "b", "c"), Arrays.<ObjectInspector>asList(
            PrimitiveObjectInspectorFactory.javaIntObjectInspector,
            PrimitiveObjectInspectorFactory.javaStringObjectInspector,
            PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(
                TypeInfoFactory.getDecimalTypeInfo(10, 2))));
    // Writes one file named 000000_0 under the table location, the file name read picks among the
    // fetched splits.
    FileSinkOperator.RecordWriter w = new MapredParquetOutputFormat().getHiveRecordWriter(
        new JobConf(conf), new Path(c.getTable("db", name).getSd().getLocation(), "000000_0"),
        null, false, props, null);
    // Row 1 has nulls in a and c around a non-null b; firstNonNullValueDecidesNumberPath needs
    // this leading null, which must not decide the number path.
    w.write(serde.serialize(Arrays.asList(null, "n", null), oi));
    w.write(serde.serialize(Arrays.asList(7, "seven", HiveDecimal.create("12.5")), oi));
    w.write(serde.serialize(Arrays.asList(-1, null, HiveDecimal.create("0")), oi));
    // false means the writer is not aborted, so the file is completed and readable.
    w.close(false);
  }

  /**
   * Describes the table, fetches its splits and reads the split of the partition's file 000000_0
   * with the factory, projected to fields; returns the records, byte[] values as "bytes".
   */
  private static List<String> read(InputRecordIteratorFactory f, String table, String... fields)
    throws Exception
  {
    // Opens the table with empty cluster and access properties. Only the first partition entry is
    // read, and each table here yields one such entry.
    XCatHive xcat = new XCatHive(conf, new Properties(), new Properties());
    xcat.open("db", table);
    XCatPartInfo pInfo = (XCatPartInfo) xcat.getInfo().getPartitions().get(0);
    XCatMapredSplit split = null;
    // Fetches every split of that partition on one thread with full info and keeps the one whose
    // file is 000000_0. For txt this skips the split of 000001_0 written in setUp. If no file
    // matches, split stays null.
    for (XCatSplitInfo si : SplitsFetcher.singleThreadedFetchSplits(
             conf, Collections.singletonList(pInfo), true).getXCatSplitInfo())
    {
      XCatMapredSplit s = (XCatMapredSplit) si.getSplit();
      if (((FileSplit) s.getBaseSplit()).getPath().getName().equals("000000_0"))
        split = s;
    }
    // init must come before newIterator. fields chooses and orders the projected columns, so
    // record field i holds the value for fields[i].
    f.init(conf, xcat.getTableInfo(), pInfo, split, xcat.getAccessParameters(), fields);
    List<String> out = new ArrayList<String>();
    for (Iterator<AbstractInputRecord> it = f.newIterator(); it.hasNext(); )
    {
      AbstractInputRecord r = it.next();
      List<Object> vals = new ArrayList<Object>();
      for (int i = 0; i < fields.length; i++)
      {
        Object v = r.getField(i);
        // A byte array's toString shows no content, so it is written as the word bytes to keep
        // expected strings comparable.
        vals.add((v instanceof byte[]) ? "bytes" : v);
      }
      out.add(vals.toString());
    }
    return out;
  }

  /**
   * Builds IColumn values from flat triples of data type, precision and scale, so cols(2, 10, 0,
   * 2, 5, 0) yields two columns. The anonymous instances keep identity equality, so equal triples
   * still count as two members.
   */
  private static Set<IColumn> cols(final int... typePrecScale)
  {
    Set<IColumn> s = new HashSet<IColumn>();
    for (int i = 0; i < typePrecScale.length; i += 3)
    {
      // k copies i because the anonymous class can capture only an effectively final local.
      final int k = i;
      s.add(new IColumn()
      {
        public int getDataType() { return typePrecScale[k]; }
        public int getPrecision() { return typePrecScale[k + 1]; }
        public int getScale() { return typePrecScale[k + 2]; }
      });
    }
    return s;
  }

  @Test
  public void textPartitionSplitProjected() throws Exception
  {
    // Fields come back in the asked order b, p, c, a, with p read from the partition as x.
    // Decimals print as 1.5 and -3, and row 2's \N becomes null. Row 9 of the second file is
    // absent because only the 000000_0 split is read.
    assertEquals(Arrays.asList("[one, x, 1.5, 1]", "[null, x, -3, 2]"),
                 read(new InputRecordIteratorFactory(), "txt", "b", "p", "c", "a"));
  }

  /** Hive shows the key of its default partition as null. */
  @Test
  public void defaultPartitionKeyIsNull() throws Exception
  {
    assertEquals(Arrays.asList("[6, null]"),
                 read(new InputRecordIteratorFactory(), "dflt", "a", "p"));
  }

  /**
   * NUMBER(10,0) a and NUMBER(10,2) c come as Oracle NUMBER bytes, nulls as null, b (VARCHAR2)
   * as its value.
   */
  @Test
  public void oepPartitionGivesNumbersAsBytes() throws Exception
  {
    // The LinkedHashMap keeps insertion order. a and c, each with one column of type code 2,
    // appear in ON_REFCOLS_PROP in that order with precision p and scale s. b, of type code 1,
    // does not appear.
    Map<String, Set<IColumn>> m = new LinkedHashMap<String, Set<IColumn>>();
    m.put("a", cols(2, 10, 0));
    m.put("c", cols(2, 10, 2));
    m.put("b", cols(1, 0, 0));
    OEPInputRecordIteratorFactory f = new OEPInputRecordIteratorFactory(m);
    // Row 1's nulls stay null, non-null a and c come back as byte arrays, and b keeps its string
    // values.
    assertEquals(Arrays.asList("[null, n, null]", "[bytes, seven, bytes]", "[bytes, null, bytes]"),
                 read(f, "oep", "a", "b", "c"));
    assertTrue(OEPInputRecordIteratorFactory.isOEPParquet(f.pInfo));
    assertEquals("[{\"name\":\"a\",\"p\":10,\"s\":0},{\"name\":\"c\",\"p\":10,\"s\":2}]",
                 conf.get(OEPInputRecordIteratorFactory.ON_REFCOLS_PROP));
  }

  /** Only a field of exactly one NUMBER column is asked for as bytes. */
  @Test
  public void onlyFieldsOfOneNumberColumnAreCandidates() throws Exception
  {
    Map<String, Set<IColumn>> m = new LinkedHashMap<String, Set<IColumn>>();
    // a maps to two columns, c to a column of type code 1, and b to null. No field qualifies, so
    // the property is an empty JSON array and values keep their usual conversions, for example
    // 12.5 and 7.
    m.put("a", cols(2, 10, 0, 2, 5, 0));
    m.put("c", cols(1, 10, 2));
    m.put("b", null);
    assertEquals(Arrays.asList("[null, null]", "[12.5, 7]", "[0, -1]"),
                 read(new OEPInputRecordIteratorFactory(m), "oep", "c", "a"));
    assertEquals("[]", conf.get(OEPInputRecordIteratorFactory.ON_REFCOLS_PROP));
  }

  /**
   * A candidate field whose first non-null value is not bytes (plain Parquet) keeps its
   * conversion; the leading null does not decide.
   */
  @Test
  public void firstNonNullValueDecidesNumberPath() throws Exception
  {
    // Only a is a candidate. In the plain pq table its first non-null value, 7 in row 2, is not a
    // byte array, so a stays an integer in every row.
    Map<String, Set<IColumn>> m = new LinkedHashMap<String, Set<IColumn>>();
    m.put("a", cols(2, 10, 0));
    assertEquals(Arrays.asList("[null, null]", "[7, 12.5]", "[-1, 0]"),
                 read(new OEPInputRecordIteratorFactory(m), "pq", "a", "c"));
  }
}
