/*
 * Builds record iterators over a partition read through its own input format, letting Oracle
 * NUMBER columns pass through as raw bytes. newIterator first writes every field mapped to exactly
 * one NUMBER column into a JSON configuration property. It then copies the configuration into a
 * JobConf and opens a record reader on the split wrapped inside the XCat split. The iterator it
 * returns replaces those fields' converters with DualTransf wrappers, which decide on their first
 * non-null value whether to return the bytes or delegate.
 */
package oracle.hadoop.sql.hive;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.hadoop.loader.LazyInputRecord;
import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.TYPE;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/** 
 * An extension of InputRecordIteratorFactory that provides iterators over
 * OEP objects.
 * 
 * This factory sets the reference columns property so that Oracle NUMBER
 * (ON) columns can be decoded as byte[].
 */
public class OEPInputRecordIteratorFactory extends InputRecordIteratorFactory {

  /**
   * Keys are field names; a field becomes a candidate only when its set holds exactly one column
   * whose data type code is 2.
   */
  public OEPInputRecordIteratorFactory(
                              Map<String, Set<IColumn>> fieldOracleColumns) {
    this.fieldColumnMap = fieldOracleColumns;
  }

  @Override
  public Iterator<AbstractInputRecord> newIterator() throws IOException,
      InterruptedException, ClassNotFoundException {
    LOG.trace("newIterator()");

    //initialize Reference Columns if needed
    final List<String> candidateNames = processOptimizationCandidates();

    final Deserializer deser = 
      getDeser(conf, this.tInfo, this.pInfo);
    final InputSplit split = 
            ((XCatMapredSplit)xSplit).getBaseSplit();

    final Class<?> ifClass = 
      conf.getClassByName( pInfo.getInputFormatClassName() );
    final JobConf jobConf = new JobConf(conf);
    InputFormat rawIF = (InputFormat) ReflectionUtils.newInstance( //intentionally raw
                                                       ifClass, jobConf);
    final RecordReader rawRR =
                        rawIF.getRecordReader(split, jobConf, Reporter.NULL);

    final MapredRecordReaderValIterator valIterator = 
                            new MapredRecordReaderValIterator(rawRR);

    return new InputRecordIterator(accessParameters, conf, 
                                   tInfo, pInfo, deser, valIterator,
                                   requiredFieldNames) {
      @Override
      protected LazyInputRecord newLazyInputRecord(StructObjectInspector soi,
                    Map<String, AbstractTransformation> fieldConvertersMap,
                    String[] dateFmt) {
        // Replaces each candidate's converter in the map before the lazy record is built, so those
        // fields decode through DualTransf.
        for (String candidate : candidateNames) {
          AbstractTransformation transf = fieldConvertersMap.get(candidate);
          OEPInputRecordIteratorFactory.LOG.debug("wrapping transf " + transf + " for " + candidate);
          fieldConvertersMap.put(candidate, new DualTransf(transf));
        }
        return super.newLazyInputRecord(soi, fieldConvertersMap, dateFmt);
      }
    };
  }

  /**
   * Transformation that handles both ON and general cases, selecting them 
   * during the first decoding of a non-null value. Decoding goes through the
   * original transformation afterwards, except for NUMBERS (ON) for which the
   * bytes are returned as is (byte[])
   */
  private static class DualTransf extends AbstractTransformation {

    final AbstractTransformation originalTransf;
    /**
     * Null while undecided; the first non-null value fixes it to true or false for the rest of
     * this wrapper's life.
     */
    Boolean isOracleNumberBytes = null;

    protected DualTransf(AbstractTransformation originalTransf) {
      super(TYPE.UNKNOWN);
      this.originalTransf = originalTransf;
    }

    @Override
    public Object transform(ObjectInspector fieldOI, Object fieldData){
      if(null == isOracleNumberBytes){
        if(null == fieldData){
          // Nulls seen before the decision fall through to the original transformation below.
          OEPInputRecordIteratorFactory.LOG.debug("postponing ON optimization decision");
        }else{
          // Example: a value arriving as BytesWritable sets this to true and switches the reported
          // type to BYTES; any other value type sets it to false.
          isOracleNumberBytes = (fieldData instanceof BytesWritable);
          if( isOracleNumberBytes ){
            this.setType(TYPE.BYTES);
            OEPInputRecordIteratorFactory.LOG.debug("ON optimization is on for this field; we'll ignore "
                    + originalTransf);
          }
          else{
            OEPInputRecordIteratorFactory.LOG.debug("ON optimization is off for this field; we'll revert to "
                    + originalTransf);
          }
        }
      }
      
      if( null != isOracleNumberBytes && isOracleNumberBytes ){
        if(null == fieldData) return null;
        final BytesWritable bw = (BytesWritable) fieldData;
        if( bw.getLength() != bw.getCapacity()){
          OEPInputRecordIteratorFactory.LOG.debug("DT:: bw: " + bw.getCapacity() + " vs " + bw.getLength());
        }
        // copyBytes returns only the first getLength() bytes, so a buffer of capacity 16 holding 3
        // bytes yields a 3-byte array; the mismatch is only logged.
        return bw.copyBytes();
      }else{
        final Object res = originalTransf.transform(fieldOI, fieldData);
        // Mirrors the delegate's type after every call, so getType reports what the original
        // transformation reports.
        this.setType( originalTransf.getType() );
        return res;
      }
    }
  }

  private List<String> processOptimizationCandidates() {
    // Writes one JSON object per candidate into ON_REFCOLS_PROP and returns the candidate names.
    // Example: {amt -> {NUMBER(10,2)}, note -> {a column of another type}} sets
    // [{"name":"amt","p":10,"s":2}] and returns [amt]; with no candidates the property is set to
    // [].
    List<String> out = new ArrayList<String>( requiredFieldNames.length );
    try {
      StringWriter sw = new StringWriter();
      JsonGenerator g = JSON_FACTORY.createJsonGenerator(sw);
      g.writeStartArray();
      for (final Map.Entry<String, Set<IColumn>> e : this.fieldColumnMap
              .entrySet()) {
        final IColumn c = chooseNumberType(e.getValue());
        if (c == null)
          continue;

        final String colName = e.getKey();
        out.add(colName);

        g.writeStartObject();
        g.writeStringField("name", colName);
        g.writeNumberField("p", c.getPrecision());
        g.writeNumberField("s", c.getScale());
        g.writeEndObject();
      }
      g.writeEndArray();
      g.close();
      conf.set(ON_REFCOLS_PROP, sw.toString());
    } catch (IOException e) {
      LOG.warn("Failed to generate the value for \"" + ON_REFCOLS_PROP + "\"",
              e);
      // On failure the property is not set by this call, and the emptied list means no field gets
      // wrapped.
      out.clear();
    }
    return out;
  }

  private IColumn chooseNumberType(Set<IColumn> set) {
    // Fields mapped to no column or to several columns are never candidates.
    if (set == null || set.size() != 1)
      return null;
    for (final IColumn c : set) {
      // data type 2 is Oracle NUMBER
      if (c.getDataType() == 2)
        return c;
      else
        return null;
    }
    return null;
  }

  /**
   * Returns true if the partition uses the OEP Parquet input format.
   */
  public static boolean isOEPParquet(XCatPartInfo pInfo) {
    return OEP_INPUTFORMAT.equals(pInfo.getInputFormatClassName());
  }

  private final Map<String, Set<IColumn>> fieldColumnMap;

  private static final Log LOG = LogFactory.getLog(OEPInputRecordIteratorFactory.class);
  private static final JsonFactory JSON_FACTORY = new JsonFactory();

  /**
   * Configuration key for the JSON array of reference columns, with name, precision p and scale s
   * per entry.
   */
  public static final String ON_REFCOLS_PROP = "oep.oracle.number.refcols";
  public static final String OEP_INPUTFORMAT = 
                          "oracle.parquet.oep.hive.OEPHiveInputFormat";
}
