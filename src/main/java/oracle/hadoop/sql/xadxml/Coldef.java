/*
 * JAXB binding of the coldef type: extends Opndef with a single Column child, its text kept as a
 * String and reachable through the getter and setter.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A column operand of the filter tree.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "coldef", propOrder = { "column" } )
public class Coldef extends Opndef
{
  // Stays null when the element has no Column child.
  @XmlElement( name = "Column" )
  protected String column;

  public String getColumn()
  {
    return column;
  }

  public void setColumn( String value )
  {
    this.column = value;
  }
}
