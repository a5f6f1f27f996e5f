package oracle.hadoop.sql.hive;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import oracle.hadoop.loader.LazyInputRecord;
import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;
import oracle.hadoop.sql.xcat.hadoop.XCatInfm;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Makes iterators over the input records of one split of a Hive partition: the
 * split's record reader is opened through the partition's input format, each
 * value is deserialized by the partition's SerDe, and each record's fields,
 * the required fields in their order, are converted by per-field
 * transformations.
 */
public class InputRecordIteratorFactory {

  protected Configuration conf;
  protected XCatTableInfo tInfo;
  protected XCatPartInfo pInfo;
  /** Must be an XCatMapredSplit. */
  protected XCatSplit xSplit;
  protected Properties accessParameters;
  protected String[] requiredFieldNames;

  private static final Log LOG = LogFactory.getLog(InputRecordIteratorFactory.class);

  /**
   * Sets what newIterator reads: the split xSplit of partition pInfo of table tInfo, projected to
   * requiredFieldNames (Hive field names, data or partition fields). Returns this factory.
   */
  public InputRecordIteratorFactory init(Configuration conf, XCatTableInfo tInfo,
                                         XCatPartInfo pInfo, XCatSplit xSplit,
                                         Properties accessParameters,
                                         String[] requiredFieldNames) {
    this.conf = conf;
    this.tInfo = tInfo;
    this.pInfo = pInfo;
    this.xSplit = xSplit;
    this.accessParameters = accessParameters;
    this.requiredFieldNames = requiredFieldNames;
    return this;
  }

  /**
   * Returns the partition's SerDe, initialised with the partition's (table and partition)
   * properties. Also sets the partition's columns and their types into conf, where input formats
   * such as Parquet's read them.
   */
  public Deserializer getDeser(Configuration conf, XCatTableInfo tInfo, XCatPartInfo pInfo)
      throws IOException, ClassNotFoundException {
    final Properties props = pInfo.getSerdeProperties();
    for (String name : new String[] {serdeConstants.LIST_COLUMNS, serdeConstants.LIST_COLUMN_TYPES}) {
      if (props.getProperty(name) != null)
        conf.set(name, props.getProperty(name));
    }
    final Deserializer deser = (Deserializer) ReflectionUtils.newInstance(
        conf.getClassByName(pInfo.getSerdeClassName()), conf);
    try {
      deser.initialize(conf, props);
    } catch (SerDeException e) {
      throw new IOException(e);
    }
    return deser;
  }

  /**
   * Returns an iterator over the records of the split. The records it returns are one object,
   * valid until the next call of next().
   */
  public Iterator<AbstractInputRecord> newIterator() throws IOException,
      InterruptedException, ClassNotFoundException {
    final Deserializer deser = getDeser(conf, tInfo, pInfo);
    final InputSplit split = ((XCatMapredSplit) xSplit).getBaseSplit();
    final JobConf jobConf = new JobConf(conf);
    XCatInfm.setInputJobProperties(tInfo, jobConf);
    final InputFormat rawIF = (InputFormat) ReflectionUtils.newInstance( //intentionally raw
        conf.getClassByName(pInfo.getInputFormatClassName()), jobConf);
    final RecordReader rawRR = rawIF.getRecordReader(split, jobConf, Reporter.NULL);
    return new InputRecordIterator(accessParameters, conf, tInfo, pInfo, deser,
                                   new MapredRecordReaderValIterator(rawRR),
                                   requiredFieldNames);
  }

  /**
   * Iterator of input records over the deserialized values of a record reader. Each row holds the
   * data fields and the partition's key values; a record shows the required fields.
   */
  public static class InputRecordIterator implements Iterator<AbstractInputRecord>, Closeable {

    private final Deserializer deser;
    private final MapredRecordReaderValIterator valIterator;
    private final List<Object> row;
    private final LazyInputRecord record;

    public InputRecordIterator(Properties accessParameters, Configuration conf,
                               XCatTableInfo tInfo, XCatPartInfo pInfo,
                               Deserializer deser,
                               MapredRecordReaderValIterator valIterator,
                               String[] requiredFieldNames) throws IOException {
      this.deser = deser;
      this.valIterator = valIterator;
      final StructObjectInspector dataOI;
      try {
        dataOI = (StructObjectInspector) deser.getObjectInspector();
      } catch (SerDeException e) {
        throw new IOException(e);
      }
      // partition keys as string fields after the data fields, as Hive's own readers show them
      final Map<String, String> partValues = pInfo.getPartitionValues();
      final List<String> partNames = new ArrayList<String>(partValues.keySet());
      final List<ObjectInspector> partOIs = new ArrayList<ObjectInspector>();
      for (int i = 0; i < partNames.size(); i++)
        partOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
      final StructObjectInspector soi = ObjectInspectorFactory.getUnionStructObjectInspector(
          Arrays.<StructObjectInspector>asList(
          dataOI, ObjectInspectorFactory.getStandardStructObjectInspector(partNames, partOIs)));
      final List<Object> partRow = new ArrayList<Object>(partValues.values());
      // Hive shows the key of its default partition as null
      Collections.replaceAll(partRow, tInfo.getHiveDefaultPartitionName(), null);
      this.row = Arrays.<Object>asList(null, partRow);

      final Map<String, AbstractTransformation> fieldConvertersMap =
        new LinkedHashMap<String, AbstractTransformation>();
      for (String name : requiredFieldNames) {
        fieldConvertersMap.put(name, HiveToAvroInputFormat.newTransformation(
            soi.getStructFieldRef(name).getFieldObjectInspector()));
      }
      // no date formats: dates and timestamps are handed over as values
      this.record = newLazyInputRecord(soi, fieldConvertersMap, null);
    }

    /** Returns the record that shows each row through soi, its fields converted by the map's. */
    protected LazyInputRecord newLazyInputRecord(StructObjectInspector soi,
        Map<String, AbstractTransformation> fieldConvertersMap, String[] dateFmt) {
      return new LazyInputRecord(soi, fieldConvertersMap, dateFmt);
    }

    @Override
    public boolean hasNext() {
      return valIterator.hasNext();
    }

    /** Deserializes the next value; a SerDe failure is thrown as UncheckedIOException. */
    @Override
    public AbstractInputRecord next() {
      try {
        row.set(0, deser.deserialize((Writable) valIterator.next()));
      } catch (SerDeException e) {
        throw new UncheckedIOException(new IOException(e));
      }
      record.set(row);
      return record;
    }

    /** Closes the record reader, for a caller that stops before the end. */
    @Override
    public void close() throws IOException {
      valIterator.close();
    }
  }

  /**
   * Iterator over the values of a mapred RecordReader, which is closed at the end. The value
   * object is reused by the reader. A read failure is thrown as UncheckedIOException.
   */
  public static class MapredRecordReaderValIterator implements Iterator<Object> {

    private final RecordReader rr;
    private final Object key;
    private final Object value;
    /** null: not read ahead yet. */
    private Boolean hasValue;
    private boolean closed;

    @SuppressWarnings("unchecked")
    public MapredRecordReaderValIterator(RecordReader rr) {
      this.rr = rr;
      this.key = rr.createKey();
      this.value = rr.createValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean hasNext() {
      if (hasValue == null) {
        try {
          hasValue = !closed && rr.next(key, value);
          if (!hasValue)
            close();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
      return hasValue;
    }

    @Override
    public Object next() {
      if (!hasNext())
        throw new NoSuchElementException();
      hasValue = null;
      return value;
    }

    public void close() throws IOException {
      if (!closed) {
        closed = true;
        LOG.debug("closing record reader");
        rr.close();
      }
    }
  }
}
