/*
 * Stand-in: a small replacement for a class of another product of the same
 * maker that no registry serves; only the members this code calls.
 * An input record over one deserialized Hive row whose field values are
 * converted lazily, on first read, by each field's transformation.
 */
package oracle.hadoop.loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.lib.input.HiveToAvroInputFormat.AbstractTransformation;

import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

public class LazyInputRecord extends AbstractInputRecord
{
  private final StructObjectInspector soi;
  private final List<StructField> fields = new ArrayList<StructField>();
  private final List<AbstractTransformation> transfs = new ArrayList<AbstractTransformation>();
  private Object row;
  private final Object[] values;
  private final boolean[] done;

  /**
   * The record's fields are the keys of fieldConvertersMap, in its order, each read from the row
   * through soi and converted by its transformation. This stand-in does not use dateFmt: date and
   * timestamp values are given as java.sql.Date and java.sql.Timestamp.
   */
  public LazyInputRecord(StructObjectInspector soi,
                         Map<String, AbstractTransformation> fieldConvertersMap,
                         String[] dateFmt)
  {
    this.soi = soi;
    for (Map.Entry<String, AbstractTransformation> e : fieldConvertersMap.entrySet())
    {
      fields.add(soi.getStructFieldRef(e.getKey()));
      transfs.add(e.getValue());
    }
    this.values = new Object[fields.size()];
    this.done = new boolean[fields.size()];
  }

  /** Points this record at the next deserialized row; values are converted on first read. */
  public void set(Object row)
  {
    this.row = row;
    Arrays.fill(done, false);
  }

  @Override
  public Object getField(int i)
  {
    if (!done[i])
    {
      final StructField f = fields.get(i);
      values[i] = transfs.get(i).transform(f.getFieldObjectInspector(),
                                           soi.getStructFieldData(row, f));
      done[i] = true;
    }
    return values[i];
  }
}
