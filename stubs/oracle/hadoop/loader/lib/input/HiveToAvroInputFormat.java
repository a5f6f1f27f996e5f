/*
 * Stand-in: a small replacement for a class of another product of the same
 * maker that no registry serves; only the members this code calls.
 * Holds the value types and the per-field transformations that turn a Hive
 * field value into a plain Java value: one transformation per Hive primitive
 * type, and a JSON string for any other type.
 */
package oracle.hadoop.loader.lib.input;

import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;

public class HiveToAvroInputFormat
{
  /** Type of the values a transformation gives. */
  public enum TYPE
  {
    UNKNOWN, BOOLEAN, INT, LONG, FLOAT, DOUBLE, DECIMAL, STRING, BYTES, DATE, TIMESTAMP
  }

  /** Converts the value of one field, read through its ObjectInspector. */
  public static abstract class AbstractTransformation
  {
    private TYPE type;

    protected AbstractTransformation(TYPE type)
    {
      this.type = type;
    }

    /** Returns the converted value; null for a null fieldData. */
    public abstract Object transform(ObjectInspector fieldOI, Object fieldData);

    public TYPE getType()
    {
      return type;
    }

    public void setType(TYPE type)
    {
      this.type = type;
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "(" + type + ")";
    }
  }

  /** Returns the transformation for a field of the given ObjectInspector. */
  public static AbstractTransformation newTransformation(ObjectInspector oi)
  {
    if (oi.getCategory() != ObjectInspector.Category.PRIMITIVE)
    {
      return new AbstractTransformation(TYPE.STRING)
      {
        @Override
        public Object transform(ObjectInspector fieldOI, Object fieldData)
        {
          return (fieldData == null) ? null : SerDeUtils.getJSONString(fieldData, fieldOI);
        }
      };
    }
    switch (((PrimitiveObjectInspector) oi).getPrimitiveCategory())
    {
    case BOOLEAN:
      return new PrimitiveTransformation(TYPE.BOOLEAN);
    case BYTE:
    case SHORT:
    case INT:
      return new PrimitiveTransformation(TYPE.INT)
      {
        @Override
        Object convert(Object v)
        {
          return ((Number) v).intValue();
        }
      };
    case LONG:
      return new PrimitiveTransformation(TYPE.LONG);
    case FLOAT:
      return new PrimitiveTransformation(TYPE.FLOAT);
    case DOUBLE:
      return new PrimitiveTransformation(TYPE.DOUBLE);
    case DECIMAL:
      return new PrimitiveTransformation(TYPE.DECIMAL)
      {
        @Override
        Object convert(Object v)
        {
          return ((org.apache.hadoop.hive.common.type.HiveDecimal) v).bigDecimalValue();
        }
      };
    case BINARY:
      return new PrimitiveTransformation(TYPE.BYTES);
    case DATE:
      return new PrimitiveTransformation(TYPE.DATE);
    case TIMESTAMP:
      return new PrimitiveTransformation(TYPE.TIMESTAMP);
    default: // STRING, CHAR, VARCHAR and any other
      return new PrimitiveTransformation(TYPE.STRING)
      {
        @Override
        Object convert(Object v)
        {
          return v.toString();
        }
      };
    }
  }

  /** Reads the Java value of a primitive field; subclasses convert it further. */
  static class PrimitiveTransformation extends AbstractTransformation
  {
    PrimitiveTransformation(TYPE type)
    {
      super(type);
    }

    @Override
    public Object transform(ObjectInspector fieldOI, Object fieldData)
    {
      final Object v = (fieldData == null) ? null
        : ((PrimitiveObjectInspector) fieldOI).getPrimitiveJavaObject(fieldData);
      return (v == null) ? null : convert(v);
    }

    Object convert(Object v)
    {
      return v;
    }
  }
}
