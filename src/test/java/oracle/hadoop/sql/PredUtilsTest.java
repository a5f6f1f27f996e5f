/*
 * Builds xaddoc XML fragments as strings, unmarshals them with XadUtils and hands the resulting
 * filters, with a table made from a metastore Table through XCatHiveUtil, to PredUtils, then
 * checks the Hive expression text that comes back. The baseline filter is computed first from the
 * document's filters, column map and access options, and the partition filter, pushdown filter,
 * serialization, stats and PPD pruning all start from that baseline. The shared sales table and
 * column map are set once in setUp and reused by most tests. A literal that does not fit its
 * column yields a null baseline instead of an error, while a bad date throws.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption;
import oracle.hadoop.sql.xadbindxml.Binddef;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.Opndef;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xcat.hive.XCatHiveUtil;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.hadoop.hive.hbase.ColumnMappings.ColumnMapping;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseStorageHandler;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler.DecomposedPredicate;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapred.JobConf;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter of an xaddoc turned into the baseline, partition and pushdown filters, a Hive
 * expression, its serialized form, stats, the HBase key-range rewrite and Hive PPD tree pruning.
 * Filters come from xaddoc fragments unmarshalled by XadUtils, as the describe and the reader get
 * them; the table info comes from a metastore table through XCatHiveUtil.
 */
public class PredUtilsTest
{
  /** Oracle columns: name, type code, precision, scale, size. */
  private static final Object[][] COLS = {
    {"ID", 2, 10, 0, 22}, {"NAME", 1, 0, 0, 10}, {"AMOUNT", 2, 10, 2, 22}, {"CODE", 96, 0, 0, 5},
    {"DAY", 12, 0, 0, 7}, {"FLAG", 252, 0, 0, 1}, {"REGION", 1, 0, 0, 40}, {"QTY", 2, 10, 0, 22},
    {"N", 2, 0, -127, 22}, {"F63", 2, 63, -127, 22}, {"F30", 2, 30, -127, 22},
    {"BF", 100, 0, 0, 4}, {"BD", 101, 0, 0, 8}, {"TS", 180, 0, 0, 11}, {"RAW", 23, 0, 0, 16},
    {"C4", 1, 0, 0, 4}};

  /**
   * Partitioned on region, so REGION predicates become partition predicates and are left out of
   * every pushdown filter built against this table.
   */
  private static XCatTableInfo sales;
  /**
   * Oracle column name to ColType for every entry of COLS; typeCheck and the pushdown calls look
   * columns up here.
   */
  private static Map<String, ColType> cols;

  @BeforeClass
  public static void setUp() throws Exception
  {
    // Fields come as name, type pairs; the Hive names differ from the COLS names only in case, and
    // the expected expression strings use the lower-case form.
    sales = table("sales", new String[] {"id", "int", "name", "string", "amount", "decimal(10,2)",
                                          "code", "char(5)", "day", "date", "flag", "boolean"},
                  "region");
    // Only the column list of this document is used; its one-literal filter is thrown away.
    cols = XadUtils.getColNameMap(doc("", lit(1, "x")).getXadtable().getColList());
  }

  // ---- xaddoc fragments ----

  private static String opt(String opttype, String... children)
  {
    // Every operator node carries DataType 252 whatever its operator, and its operands are the
    // children concatenated in the order given.
    return "<optopv xsi:type=\"optdef\"><opntyp>OPNTOPT</opntyp><DataType>252</DataType><opttype>"
      + opttype + "</opttype>" + String.join("", children) + "</optopv>";
  }

  private static String col(String name)
  {
    // Takes the type code from COLS so the column operand always carries the same DataType as the
    // column list that doc writes.
    for (Object[] c : COLS)
    {
      if (c[0].equals(name))
      {
        return "<optopv xsi:type=\"coldef\"><opntyp>OPNTCOL</opntyp><DataType>" + c[1]
          + "</DataType><Column>" + name + "</Column></optopv>";
      }
    }
    // An unknown name fails here rather than producing a document that names no listed column.
    throw new IllegalArgumentException(name);
  }

  private static String lit(int type, String value)
  {
    // The value is concatenated unescaped, so it must not hold XML markup characters.
    return "<optopv xsi:type=\"strdef\"><opntyp>OPNTSTR</opntyp><DataType>" + type
      + "</DataType><strtyp>STRTCONS</strtyp><strcons>" + value + "</strcons></optopv>";
  }

  /** A bind: a deferred one has no value yet. */
  private static String bind(int type, int id, String value)
  {
    // A null value writes the Deferred flag and no strcons; the stats count such a bind as
    // deferred, and partition pruning cannot use it.
    return "<optopv xsi:type=\"strdef\"><opntyp>OPNTSTR</opntyp><DataType>" + type
      + "</DataType><strtyp>STRTBIND</strtyp><BindID>" + id + "</BindID>"
      + ((null == value) ? "<Deferred>true</Deferred>" : "<strcons>" + value + "</strcons>")
      + "</optopv>";
  }

  private static String pred(String opttype, String colName, int type, String value)
  {
    // The column is always the left operand; for example pred("OPTTEQ", "ID", 2, "1") renders as
    // (id = 1) once it has gone through the baseline.
    return opt(opttype, col(colName), lit(type, value));
  }

  /** An xaddoc with the given access parameters (Prop/Val pairs), all columns and the filter. */
  private static XaddocType doc(String params, String filter) throws Exception
  {
    StringBuilder sb = new StringBuilder(
      "<xaddoc xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><xadsession>"
      + "<Driver>HIVE</Driver><AccessParamList>" + params + "</AccessParamList></xadsession>"
      + "<xadtable><ColList>");
    // Every column of COLS goes into ColList whether or not the filter names it, so each column
    // map built from doc holds all 16 entries.
    for (Object[] c : COLS)
    {
      sb.append("<Col><Name>" + c[0] + "</Name><DataType>" + c[1] + "</DataType><Precision>"
                + c[2] + "</Precision><Scale>" + c[3] + "</Scale><DataSize>" + c[4]
                + "</DataSize></Col>");
    }
    sb.append("</ColList></xadtable><xadFilterPredicates>" + filter
              + "</xadFilterPredicates></xaddoc>");
    return XadUtils.getXaddoc(
      new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), false);
  }

  private static String param(String prop, String val)
  {
    return "<AccessParam><Prop>" + prop + "</Prop><Val>" + val + "</Val></AccessParam>";
  }

  /** The table info of a metastore table with the given fields (name, type pairs). */
  private static XCatTableInfo table(String name, String[] fields, String partKey)
    throws Exception
  {
    List<FieldSchema> fs = new ArrayList<FieldSchema>();
    // Steps by two over name, type pairs; an array of odd length throws on the last name.
    for (int i = 0; i < fields.length; i += 2)
    {
      fs.add(new FieldSchema(fields[i], fields[i + 1], null));
    }
    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(fs);
    // LazySimpleSerDe with empty parameters, which makes each of these tables a text table with
    // the default delimiters.
    sd.setSerdeInfo(new SerDeInfo(null, LazySimpleSerDe.class.getName(),
                                  new HashMap<String, String>()));
    Table t = new Table();
    t.setDbName("default");
    t.setTableName(name);
    t.setTableType("EXTERNAL_TABLE");
    t.setSd(sd);
    t.setParameters(new HashMap<String, String>());
    // An empty list, not null, when partKey is null, so an unpartitioned table still has a
    // partition key list.
    t.setPartitionKeys(new ArrayList<FieldSchema>());
    if (null != partKey)
    {
      t.getPartitionKeys().add(new FieldSchema(partKey, "string", null));
    }
    return XCatHiveUtil.valueOf(t);
  }

  private static Properties params(XaddocType d)
  {
    return XadUtils.getAccessParameters(d.getXadsession());
  }

  private static Opndef baseline(XaddocType d, XCatTableInfo t) throws Exception
  {
    Properties p = params(d);
    Map<String, ColType> c = XadUtils.getColNameMap(d.getXadtable().getColList());
    // All three options are read from the same access parameters, and the column count passed is
    // the size of the column map, 16 for every doc built here.
    return PredUtils.getBaseLineFilter(XadUtils.getFilters(d), t, c, new ColumnMap(p),
                                       new OverflowOption(p), new ErrorOption(p), c.size());
  }

  private static Opndef baseline(String filter) throws Exception
  {
    return baseline(doc("", filter), sales);
  }

  /** The Hive expression text of a filter, null when it is pruned. */
  private static String expr(Opndef f, XCatTableInfo t, XCatPartInfo p, boolean isPPD)
    throws Exception
  {
    // An empty Properties gives a ColumnMap under which each Oracle column resolves to the Hive
    // field of the same name, as the expected strings show (ID to id).
    return expr(f, t, p, isPPD, new ColumnMap(new Properties()));
  }

  private static String expr(Opndef f, XCatTableInfo t, XCatPartInfo p, boolean isPPD,
                             ColumnMap cm) throws Exception
  {
    // A null filter at any stage short-circuits to a null string, so a test expects null wherever
    // a filter is pruned away.
    ExprNodeDesc e = (null == f) ? null : PredUtils.getExprNodeFromOpn(f, t, p, cm, isPPD);
    return (null == e) ? null : e.getExprString();
  }

  private static String ppd(Opndef base, XCatPartInfo p) throws Exception
  {
    return ppd(base, p, new ColumnMap(new Properties()));
  }

  private static String ppd(Opndef base, XCatPartInfo p, ColumnMap cm) throws Exception
  {
    // The pushdown filter is built with the flag false and then rendered with isPPD true.
    return expr(PredUtils.getOpnPredPushDownFilter(base, sales, p, false, cm, cols),
                sales, p, true, cm);
  }

  private static String ppr(Opndef base) throws Exception
  {
    // The partition filter takes no partition info and is rendered without PPD.
    return expr(PredUtils.getOpnPartitionFilter(base, sales, new ColumnMap(new Properties())),
                sales, null, false);
  }

  private static Map<Integer, Binddef> binds(String... values)
  {
    Map<Integer, Binddef> m = new HashMap<Integer, Binddef>();
    // Bind ids are 1-based in argument order: binds("5", "y") maps id 1 to 5 and id 2 to y,
    // matching the BindID values used in the filters.
    for (int i = 0; i < values.length; i++)
    {
      Binddef b = new Binddef();
      b.setStrcons(values[i]);
      m.put(i + 1, b);
    }
    return m;
  }

  // ---- one test per entry ----

  @Test
  public void baselineTypesTheSampleFilter() throws Exception
  {
    XaddocType d = XadUtils.getXaddoc(getClass().getResourceAsStream("/xaddoc-sample.xml"), false);
    Opndef base = baseline(d, sales);
    // The expected text shows the sample's IN list kept as a single IN node next to the region
    // equality.
    assertEquals("((region = 'east') and (id) IN (1, 2))", expr(base, sales, null, false));
    // the three literals are typed under fresh ids: a string and two numbers
    assertEquals(3, sales.getTypeCheckStrInfo().size());
  }

  @Test
  public void partitionFilterKeepsPartitionKeysOnly() throws Exception
  {
    Opndef base = baseline(opt("OPTAND", pred("OPTTEQ", "REGION", 1, "east"),
                               pred("OPTTGT", "ID", 2, "3")));
    // ID > 3 is not on a partition key, so it drops out of the AND and only the region predicate
    // is left.
    assertEquals("(region = 'east')", ppr(base));
  }

  @Test
  public void pushdownResolvesBindsAtFetch() throws Exception
  {
    // An unpartitioned table, so neither column is removed from the pushdown as a partition key.
    XCatTableInfo t = table("t", new String[] {"id", "int", "name", "string"}, null);
    Opndef base = baseline(doc("", opt("OPTAND", opt("OPTTGT", col("ID"), bind(2, 1, null)),
                                       opt("OPTTEQ", col("NAME"), bind(1, 2, "x")))), t);
    ColumnMap cm = new ColumnMap(new Properties());
    // With the flag false the first pass keeps the deferred bind on ID for later.
    Opndef first = PredUtils.getOpnPredPushDownFilter(base, t, null, false, cm, cols);
    // The fetch-time overload fills bind 1 with 5 and replaces bind 2's x with y from the map, as
    // the expected string shows.
    Opndef fetched = PredUtils.getOpnPredPushDownFilter(first, t, null, cols, cm, false,
                                                        binds("5", "y"), true);
    assertEquals("((id > 5) and (name = 'y'))", expr(fetched, t, null, true));
  }

  @Test
  public void exprKeepsTheColumnOfIsNull() throws Exception
  {
    // These operators take only a column operand and no literal.
    Opndef base = baseline(opt("OPTAND", opt("OPTTNU", col("NAME")),
                               opt("OPTTNN", col("ID")), opt("OPTISTRUE", col("FLAG"))));
    assertEquals("((name is null and id is not null) and (flag = true))",
                 expr(base, sales, null, false));
  }

  @Test
  public void serializedFilterReadsBack() throws Exception
  {
    Opndef base = baseline(opt("OPTOR", pred("OPTTLE", "AMOUNT", 2, "12.5"),
                               opt("OPTTEQ", col("ID"), bind(2, 7, null))));
    String ser = PredUtils.getSerializedOpnFilter(base);
    Opndef back = PredUtils.getDeSerializedOpnFilter(ser);
    // The round trip keeps the filter text, one deferred bind (id 7), and the serialized form
    // itself unchanged.
    assertEquals(PredUtils.getOpnFilterString(sales, base),
                 PredUtils.getOpnFilterString(sales, back));
    assertEquals(1, PredUtils.getStats(back).getNumDeferredBinds());
    assertEquals(ser, PredUtils.getSerializedOpnFilter(back));
  }

  @Test
  public void statsCountTheFilter() throws Exception
  {
    // Worked count: columns ID, NAME and DAY give 3; bind 3, bind 9 and literal x give 3 strdefs;
    // 2 binds, of which only bind 9 is deferred; the highest BindID is 9; OPTTNU on DAY gives the
    // 1 null value.
    PredUtils.OpnGetStats s = PredUtils.getStats(XadUtils.getFilters(doc("",
      opt("OPTAND", opt("OPTTINLO", col("ID"), bind(2, 3, "1"), bind(2, 9, null)),
          pred("OPTTEQ", "NAME", 1, "x"), opt("OPTTNU", col("DAY"))))));
    assertEquals(3, s.getNumCols());
    assertEquals(3, s.getNumStrdefs());
    assertEquals(2, s.getNumBinds());
    assertEquals(1, s.getNumDeferredBinds());
    assertEquals(9, s.getMaxBindId());
    assertEquals(1, s.numNullValues);
  }

  @Test
  public void hbaseKeyRangeIsRewritten() throws Exception
  {
    XCatTableInfo t = table("hb", new String[] {"id", "int", "name", "string"}, null);
    JobConf conf = new JobConf();
    // The storage handler manager is initialized from the HBase handler class name, and the
    // handler used below is read back from it.
    t.initStorageHandlerMgr(HBaseStorageHandler.class.getName(), conf);
    Properties tp = new Properties();
    tp.setProperty("columns", "id,name");
    tp.setProperty("columns.types", "int:string");
    // The :key#b entry maps id onto the row key stored as binary; name goes to cf:name.
    tp.setProperty("hbase.columns.mapping", ":key#b,cf:name");
    HBaseSerDe serde = new HBaseSerDe();
    serde.initialize(conf, tp);
    ColumnMapping key = PredUtils.getHBaseKey(serde);
    HBaseStorageHandler handler = (HBaseStorageHandler) t.getStorageHandlerMgr();

    // An open range on an int key is closed with the int bound on the far side, 2147483647 above
    // or -2147483648 below; id > -5 would cross zero and comes back null, so nothing is pushed.
    String[][] cases = {{"OPTTGT", "5", "((id > 5) and (id <= 2147483647))"},
                        {"OPTTLT", "-5", "((id >= -2147483648) and (id < -5))"},
                        {"OPTTGT", "-5", null}};   // a range across zero is not pushed
    for (String[] c : cases)
    {
      // A fresh baseline per case, each against the HBase table t.
      Opndef base = baseline(doc("", pred(c[0], "ID", 2, c[1])), t);
      ExprNodeDesc e = PredUtils.getExprNodeFromOpn(base, t, null,
                                                    new ColumnMap(new Properties()), true);
      // the open range as pushed by a first decomposition; the handler takes only the closed one
      DecomposedPredicate dp = new DecomposedPredicate();
      dp.pushedPredicate = (ExprNodeGenericFuncDesc) e;
      // A null result means the handler takes no predicate for this range.
      dp = PredUtils.adjustHBaseDecomposed(conf, handler, serde, key, dp, true);
      assertEquals(c[2], (null == dp) ? null : dp.pushedPredicate.getExprString());
    }
  }

  @Test
  public void hivePPDTreeIsPrunedToProjectedColumns() throws Exception
  {
    Opndef base = baseline(opt("OPTAND", pred("OPTTEQ", "ID", 2, "1"),
                               pred("OPTTEQ", "NAME", 1, "x"),
                               opt("OPTOR", pred("OPTTEQ", "AMOUNT", 2, "1.5"),
                                   pred("OPTTEQ", "ID", 2, "2"))));
    ColumnMap cm = new ColumnMap(new Properties());
    // Set true once pruning drops anything; it is passed again to the later calls without being
    // reset.
    MutableBoolean pruned = new MutableBoolean(false);
    // With id and amount allowed, name = 'x' drops out of the AND, and the OR stays whole because
    // both of its columns are allowed.
    ExprNodeGenericFuncDesc e = PredUtils.pruneHivePPDTree((ExprNodeGenericFuncDesc)
      PredUtils.getExprNodeFromOpn(base, sales, null, cm, true),
      new HashSet<String>(Arrays.asList("id", "amount")), pruned);
    assertEquals("((id = 1) and ((amount = 1.5) or (id = 2)))", e.getExprString());
    assertTrue(pruned.booleanValue());
    // an OR that loses an operand goes whole
    e = PredUtils.pruneHivePPDTree((ExprNodeGenericFuncDesc)
      PredUtils.getExprNodeFromOpn(base, sales, null, cm, true),
      new HashSet<String>(Arrays.asList("id")), pruned);
    // With only id allowed, the OR loses its amount operand and so goes whole, leaving id = 1.
    assertEquals("(id = 1)", e.getExprString());
    // an OR keeps an operand reduced to its listed columns
    base = baseline(opt("OPTOR", opt("OPTAND", pred("OPTTEQ", "ID", 2, "1"),
                                     pred("OPTTEQ", "NAME", 1, "x")),
                        pred("OPTTEQ", "ID", 2, "2")));
    // Here the OR's first operand is an AND that loses only NAME; it is reduced to id = 1 and the
    // OR survives.
    e = PredUtils.pruneHivePPDTree((ExprNodeGenericFuncDesc)
      PredUtils.getExprNodeFromOpn(base, sales, null, cm, true),
      new HashSet<String>(Arrays.asList("id")), pruned);
    assertEquals("((id = 1) or (id = 2))", e.getExprString());
  }

  // ---- the rules ----

  private static boolean typeCheck(String column, String hiveType) throws Exception
  {
    // The Oracle side comes from cols; the Hive field is named f only because the name plays no
    // part in the check.
    return PredUtils.typeCheck(cols.get(column), new XCatFieldSchema("f", hiveType, null));
  }

  @Test
  public void oracleAndHiveTypesMustMatch() throws Exception
  {
    // integers: scale 0, or a float precision wide enough (63 bits = 19 digits, 30 bits = 10)
    assertTrue(typeCheck("ID", "int"));
    // AMOUNT has scale 2, so it cannot be read as int.
    assertFalse(typeCheck("AMOUNT", "int"));
    // F63 and F30 have scale -127 with precisions 63 and 30; 63 is enough for bigint, 30 only for
    // int.
    assertTrue(typeCheck("F63", "bigint"));
    assertFalse(typeCheck("F30", "bigint"));
    assertTrue(typeCheck("F30", "int"));
    // N has precision 0 and scale -127 and still passes as bigint.
    assertTrue(typeCheck("N", "bigint"));
    // decimals: no more fraction digits than the column
    assertTrue(typeCheck("AMOUNT", "decimal(10,2)"));
    // Three fraction digits exceed AMOUNT's scale of 2.
    assertFalse(typeCheck("AMOUNT", "decimal(10,3)"));
    assertFalse(typeCheck("NAME", "decimal(10,2)"));
    // characters
    assertTrue(typeCheck("NAME", "string"));
    assertTrue(typeCheck("CODE", "varchar(20)"));
    assertFalse(typeCheck("ID", "string"));
    // dates, times, floating, raw
    assertTrue(typeCheck("DAY", "date"));
    assertFalse(typeCheck("TS", "date"));
    assertTrue(typeCheck("TS", "timestamp"));
    assertTrue(typeCheck("BF", "float"));
    assertFalse(typeCheck("BD", "float"));
    assertTrue(typeCheck("BD", "double"));
    assertTrue(typeCheck("RAW", "binary"));
    // booleans: boolean, number, or char wide enough for FALSE
    assertTrue(typeCheck("FLAG", "boolean"));
    assertTrue(typeCheck("ID", "boolean"));
    assertTrue(typeCheck("CODE", "boolean"));
    // C4 has size 4, one short of the five letters of FALSE, while CODE with size 5 passes.
    assertFalse(typeCheck("C4", "boolean"));
    // complex types never
    assertFalse(typeCheck("ID", "array<int>"));
  }

  @Test
  public void literalsThatDoNotFitArePruned() throws Exception
  {
    // 12345678.25 has 8 integer and 2 fraction digits, the most that precision 10, scale 2 holds,
    // so it is kept.
    assertNotNull(baseline(pred("OPTTEQ", "AMOUNT", 2, "12345678.25")));
    String[][] bad = {{"NAME", "1", "abcdefghijk"},   // longer than VARCHAR2(10)
                      {"CODE", "96", ""},               // empty
                      {"AMOUNT", "2", "123456789.5"},   // too many integer digits
                      {"AMOUNT", "2", "1.234"},         // too many fraction digits
                      {"ID", "2", "5.0"},               // a fraction for an integer
                      {"ID", "2", "x"},                 // not a number
                      {"FLAG", "252", "yes"}};          // not a boolean
    for (String[] b : bad)
    {
      // Each bad literal yields a null baseline; the literal is the failure message.
      assertNull(b[2], baseline(pred("OPTTEQ", b[0], Integer.parseInt(b[1]), b[2])));
    }
    try
    {
      // A bad date throws IllegalArgumentException rather than giving a null baseline.
      baseline(pred("OPTTEQ", "DAY", 12, "2020-13-45"));
      fail("a bad date is refused");
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void accessParametersDecideWhatIsPushed() throws Exception
  {
    // The colmap parameter makes QTY read the Hive field id; setnull is the default error action,
    // replace applies to NAME only, and truncate applies to CODE only.
    XaddocType d = doc(param(XadUtils.COLMAP_ACCESS_PARAM, "{\"col\":\"qty\", \"field\":\"ID\"}")
      + param(XadUtils.ERROROPT_ACCESS_PARAM, "[{\"action\":\"setnull\"}, "
              + "{\"action\":\"replace\", \"value\":\"0\", \"col\":\"NAME\"}]")
      + param(XadUtils.OVERFLOW_ACCESS_PARAM, "{\"action\":\"truncate\", \"col\":[\"CODE\"]}"),
      opt("OPTAND", pred("OPTTEQ", "QTY", 2, "1"), pred("OPTTEQ", "NAME", 1, "x"),
          pred("OPTTEQ", "CODE", 96, "ab"), pred("OPTTEQ", "AMOUNT", 2, "1.5")));
    // QTY reads field id; NAME (replace) and CODE (truncate) are not pushed, AMOUNT (setnull) is
    assertEquals("((id = 1) and (amount = 1.5))",
                 ppd(baseline(d, sales), null, new ColumnMap(params(d))));
    try
    {
      // An unknown action fails when the ErrorOption is built, before any filter is touched.
      new ErrorOption(params(doc(param(XadUtils.ERROROPT_ACCESS_PARAM, "{\"action\":\"skip\"}"),
                                 lit(1, "x"))));
      fail("an unknown action is refused");
    }
    catch (JXADException expected)
    {
    }
  }

  @Test
  public void prunedColumnInsideAndOrOr() throws Exception
  {
    // pushdown leaves partition keys out: an AND drops the predicate, an OR goes whole
    String key = pred("OPTTEQ", "REGION", 1, "a");
    // The partition key predicate is dropped from the AND.
    assertEquals("(id = 1)", ppd(baseline(opt("OPTAND", pred("OPTTEQ", "ID", 2, "1"), key)),
                                 null));
    // An OR with a partition key operand cannot be pushed in part, so the whole filter is null.
    assertNull(ppd(baseline(opt("OPTOR", pred("OPTTEQ", "ID", 2, "1"), key)), null));
    // partition filter: a non-key predicate is unknown inside an OR, even under an AND there
    assertEquals("(region = 'a')", ppr(baseline(opt("OPTAND", pred("OPTTEQ", "REGION", 1, "a"),
                                                    pred("OPTTEQ", "ID", 2, "1")))));
    // Inside the OR the ID predicate becomes a null constant instead of being dropped, so the
    // branch stays in the partition filter.
    assertEquals("(((region = 'a') and null) or (region = 'b'))",
                 ppr(baseline(opt("OPTOR", opt("OPTAND", pred("OPTTEQ", "REGION", 1, "a"),
                                               pred("OPTTEQ", "ID", 2, "1")),
                                  pred("OPTTEQ", "REGION", 1, "b")))));
    // With no partition key predicate at all, the partition filter is null.
    assertNull(ppr(baseline(opt("OPTOR", pred("OPTTEQ", "ID", 2, "1"),
                                pred("OPTTEQ", "NAME", 1, "x")))));
  }

  @Test
  public void deferredBindsWaitForTheirValue() throws Exception
  {
    ColumnMap cm = new ColumnMap(new Properties());
    // no partition pruning on a value not known yet
    assertNull(ppr(baseline(opt("OPTTEQ", col("REGION"), bind(1, 1, null)))));
    assertEquals("(region = 'a')", ppr(baseline(opt("OPTTEQ", col("REGION"), bind(1, 1, "a")))));
    // the pushdown may drop it, or keep it for the fetch, where a bind without value goes
    Opndef base = baseline(opt("OPTAND", opt("OPTTGT", col("ID"), bind(2, 1, null)),
                               opt("OPTTEQ", col("NAME"), bind(1, 2, "x"))));
    // With the flag true, the predicate on the deferred bind is dropped at once.
    assertEquals("(name = 'x')",
                 expr(PredUtils.getOpnPredPushDownFilter(base, sales, null, true, cm, cols),
                      sales, null, true));
    Opndef first = PredUtils.getOpnPredPushDownFilter(base, sales, null, false, cm, cols);
    Map<Integer, Binddef> onlySecond = binds("5", "y");
    // Removing id 1 leaves bind 1 without a value at fetch, so id > ? is dropped and only name =
    // 'y' stays.
    onlySecond.remove(1);
    assertEquals("(name = 'y')", expr(PredUtils.getOpnPredPushDownFilter(
      first, sales, null, cols, cm, false, onlySecond, true), sales, null, true));
  }

  @Test
  public void defaultPartitionLiteralIsNotUsedForPruning() throws Exception
  {
    XCatTableInfo t = table("p", new String[] {"id", "int"}, "region");
    // The default partition name is set on the table; a literal equal to it makes the whole
    // partition filter null, as asserted below.
    t.setHiveDefaultPartitionName("__HIVE_DEFAULT_PARTITION__");
    Opndef base = baseline(doc("", opt("OPTAND",
      pred("OPTTEQ", "REGION", 1, "__HIVE_DEFAULT_PARTITION__"), pred("OPTTEQ", "ID", 2, "1"))), t);
    assertNull(PredUtils.getOpnPartitionFilter(base, t, new ColumnMap(new Properties())));
  }

  @Test
  public void parquetRestrictsThePushdown() throws Exception
  {
    // Partition info with the sales schema and Parquet input format, serde and output format.
    XCatPartInfo parquet = new XCatPartInfo(sales.getDataSchema(),
      "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat",
      "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe",
      "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat",
      Arrays.asList("file:/tmp/p"));
    Opndef base = baseline(opt("OPTAND", pred("OPTTEQ", "DAY", 12, "2020-01-02"),
                               pred("OPTTEQ", "CODE", 96, "ab "), pred("OPTTEQ", "NAME", 1, "ab "),
                               pred("OPTTEQ", "ID", 2, "1")));
    // no dates, no CHAR literal with trailing spaces
    assertEquals("((name = 'ab ') and (id = 1))", ppd(base, parquet));
    // Without partition info all four predicates stay.
    assertEquals(4, ppd(base, null).split(" and ").length);
    // no OR over a boolean column
    base = baseline(opt("OPTOR", pred("OPTTEQ", "FLAG", 252, "true"), pred("OPTTEQ", "ID", 2, "1")));
    // The boolean OR is refused with Parquet by both pushdown overloads, while without partition
    // info it is pushed whole.
    assertNull(ppd(base, parquet));
    assertNull(PredUtils.getOpnPredPushDownFilter(base, sales, parquet, false,
                                                  new ColumnMap(new Properties())));
    assertEquals("((flag = true) or (id = 1))", ppd(base, null));
  }
}
