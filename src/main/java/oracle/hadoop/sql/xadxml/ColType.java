/*
 * JAXB binding of one Col element: its Name, DataType, Precision, Scale and DataSize children, in
 * that order, bound to fields and exposed through getters as an IColumn.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.hadoop.loader.database.IColumn;

/**
 * A column of the external table: its name and Oracle type code, precision, scale and size.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ColType", propOrder = { "name", "dataType", "precision", "scale",
    "dataSize" } )
public class ColType implements IColumn
{
  @XmlElement( name = "Name", required = true )
  protected String name;

  // An int, so a Col without DataType unmarshals as 0; Precision and Scale behave the same.
  @XmlElement( name = "DataType" )
  protected int dataType;

  @XmlElement( name = "Precision" )
  protected int precision;

  @XmlElement( name = "Scale" )
  protected int scale;

  // An Integer, unlike the other numbers, so an absent DataSize stays null and getDataSize can
  // return null.
  @XmlElement( name = "DataSize", required = true )
  protected Integer dataSize;

  public String getName()
  {
    return name;
  }

  public int getDataType()
  {
    return dataType;
  }

  public int getPrecision()
  {
    return precision;
  }

  public int getScale()
  {
    return scale;
  }

  public Integer getDataSize()
  {
    return dataSize;
  }
}
