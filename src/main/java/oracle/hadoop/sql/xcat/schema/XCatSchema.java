package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.List;

/**
 * An ordered list of Hive fields. A field's ID is its position in the schema that numbered it.
 */
public class XCatSchema
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final List<XCatFieldSchema> fields;
  private final boolean numbered;

  /** Numbers the fields by position. */
  public XCatSchema(List<XCatFieldSchema> fields)
  {
    this(fields, true);
  }

  /**
   * @param number whether to number the fields by position; false keeps the IDs they have, as
   *        for a subset of another schema's fields
   */
  public XCatSchema(List<XCatFieldSchema> fields, boolean number)
  {
    this.fields = fields;
    this.numbered = number;
    if (number)
    {
      for (int i = 0; i < fields.size(); i++)
      {
        fields.get(i).id = i;
      }
    }
  }

  /** The live list of fields. */
  public List<XCatFieldSchema> getFields()
  {
    return fields;
  }

  public void append(XCatFieldSchema field)
  {
    if (numbered)
    {
      field.id = fields.size();
    }
    fields.add(field);
  }

  /** The field names joined by commas, as Hive's columns property takes them. */
  public String getFieldNameStringList()
  {
    final StringBuilder sb = new StringBuilder();
    for (XCatFieldSchema f : fields)
    {
      sb.append(sb.length() == 0 ? "" : ",").append(f.getName());
    }
    return sb.toString();
  }

  /** The field type strings joined by commas, as Hive's columns.types property takes them. */
  public String getFieldTypesStringList()
  {
    final StringBuilder sb = new StringBuilder();
    for (XCatFieldSchema f : fields)
    {
      sb.append(sb.length() == 0 ? "" : ",").append(f.getTypeString());
    }
    return sb.toString();
  }
}
