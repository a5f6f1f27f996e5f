package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.EnumSet;

import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

/**
 * One Hive field: its name, its Hive type string (for example decimal(10,2) or varchar(20)) and
 * what that string means: type, precision and scale of a decimal, size of a char or varchar.
 */
public class XCatFieldSchema
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** The Hive field types. The byte value goes with a typed filter literal. */
  public enum XCatFieldType
  {
    UNKNOWN(0, null),
    CHAR(1, "char"),
    VARCHAR(2, "varchar"),
    STRING(3, "string"),
    BOOLEAN(4, "boolean"),
    TINYINT(5, "tinyint"),
    SMALLINT(6, "smallint"),
    INT(7, "int"),
    BIGINT(8, "bigint"),
    FLOAT(9, "float"),
    DOUBLE(10, "double"),
    DECIMAL(11, "decimal"),
    DATE(12, "date"),
    TIMESTAMP(13, "timestamp"),
    BINARY(14, "binary");

    private final byte typeValue;
    private final String hiveName;

    XCatFieldType(int typeValue, String hiveName)
    {
      this.typeValue = (byte) typeValue;
      this.hiveName = hiveName;
    }

    public byte getTypeValue()
    {
      return typeValue;
    }

    /**
     * The type among types whose Hive name is hiveTypeName (case-insensitive, without
     * parameters), or UNKNOWN.
     */
    public static XCatFieldType getType(EnumSet<XCatFieldType> types,
                                        String hiveTypeName)
    {
      for (XCatFieldType t : types)
      {
        if (null != t.hiveName && t.hiveName.equalsIgnoreCase(hiveTypeName))
        {
          return t;
        }
      }
      return UNKNOWN;
    }
  }

  /** The number types. */
  public static final EnumSet<XCatFieldType> NUM_TYPES =
    EnumSet.of(XCatFieldType.TINYINT, XCatFieldType.SMALLINT, XCatFieldType.INT,
               XCatFieldType.BIGINT, XCatFieldType.FLOAT, XCatFieldType.DOUBLE,
               XCatFieldType.DECIMAL);

  private static final EnumSet<XCatFieldType> INTEGER_TYPES =
    EnumSet.of(XCatFieldType.TINYINT, XCatFieldType.SMALLINT, XCatFieldType.INT,
               XCatFieldType.BIGINT);

  private final String name;
  private final String typeString;
  private final String comment;
  private final String typeName;
  private final XCatFieldType type;
  private final boolean primitive;
  private int precision = 0;
  private int scale = 0;
  private int dataSize = 0;
  /** Position in its schema, set by XCatSchema. */
  int id = -1;
  private boolean partKey = false;
  private boolean metadata = false;

  /**
   * @param typeString a Hive type string
   * @throws XCatException if Hive cannot parse typeString
   */
  public XCatFieldSchema(String name, String typeString, String comment)
    throws XCatException
  {
    this.name = name;
    this.typeString = typeString;
    this.comment = comment;
    final TypeInfo ti;
    try
    {
      ti = TypeInfoUtils.getTypeInfoFromTypeString(typeString);
    }
    catch (IllegalArgumentException e)
    {
      throw new XCatException("field " + name + ": bad type " + typeString, e);
    }
    primitive = (ObjectInspector.Category.PRIMITIVE == ti.getCategory());
    // the type name without its parameters: varchar(20) gives varchar, array<int> array
    typeName = ti.getTypeName().split("[(<]", 2)[0];
    type = primitive ? XCatFieldType.getType(EnumSet.allOf(XCatFieldType.class), typeName)
      : XCatFieldType.UNKNOWN;
    if (ti instanceof DecimalTypeInfo)
    {
      precision = ((DecimalTypeInfo) ti).getPrecision();
      scale = ((DecimalTypeInfo) ti).getScale();
    }
    else if (ti instanceof BaseCharTypeInfo)
    {
      dataSize = ((BaseCharTypeInfo) ti).getLength();
    }
  }

  public String getName()
  {
    return name;
  }

  public String getTypeString()
  {
    return typeString;
  }

  /** The Hive type name without parameters, e.g. decimal or array. */
  public String getTypeName()
  {
    return typeName;
  }

  public String getComment()
  {
    return comment;
  }

  public XCatFieldType getType()
  {
    return type;
  }

  public int getPrecision()
  {
    return precision;
  }

  public int getScale()
  {
    return scale;
  }

  public int getDataSize()
  {
    return dataSize;
  }

  public int getID()
  {
    return id;
  }

  public boolean isPartKey()
  {
    return partKey;
  }

  public void setIsPartKey()
  {
    partKey = true;
  }

  public void setIsMetadata()
  {
    metadata = true;
  }

  public boolean isPrimitiveType()
  {
    return primitive;
  }

  public boolean isNumberType()
  {
    return NUM_TYPES.contains(type);
  }

  public boolean isIntegerType()
  {
    return INTEGER_TYPES.contains(type);
  }

  public boolean isBooleanType()
  {
    return XCatFieldType.BOOLEAN == type;
  }

  public boolean isTimestampType()
  {
    return XCatFieldType.TIMESTAMP == type;
  }

  public boolean isBinaryType()
  {
    return XCatFieldType.BINARY == type;
  }

  public boolean isCharacterType()
  {
    return XCatFieldType.CHAR == type || XCatFieldType.VARCHAR == type ||
      XCatFieldType.STRING == type;
  }

  /** The largest value of an integer or floating type, in its Java type; else null. */
  public static Number getMaxNumber(XCatFieldType type)
  {
    switch (type)
    {
      case TINYINT:  return Byte.MAX_VALUE;
      case SMALLINT: return Short.MAX_VALUE;
      case INT:      return Integer.MAX_VALUE;
      case BIGINT:   return Long.MAX_VALUE;
      case FLOAT:    return Float.MAX_VALUE;
      case DOUBLE:   return Double.MAX_VALUE;
      default:       return null;
    }
  }

  /** The smallest (most negative) value of an integer or floating type; else null. */
  public static Number getMinNumber(XCatFieldType type)
  {
    switch (type)
    {
      case TINYINT:  return Byte.MIN_VALUE;
      case SMALLINT: return Short.MIN_VALUE;
      case INT:      return Integer.MIN_VALUE;
      case BIGINT:   return Long.MIN_VALUE;
      case FLOAT:    return -Float.MAX_VALUE;
      case DOUBLE:   return -Double.MAX_VALUE;
      default:       return null;
    }
  }
}
