package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A node of the filter tree: its kind and Oracle data type. The subclass (Coldef, Strdef, Optdef)
 * is named in the document by xsi:type. Equality is identity, so nodes can key maps.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "opndef", propOrder = { "opntyp", "dataType" } )
@XmlSeeAlso( { Coldef.class, Strdef.class, Optdef.class } )
public class Opndef
{
  @XmlElement( name = "opntyp" )
  protected Opntyp opntyp;

  @XmlElement( name = "DataType" )
  protected Integer dataType;

  public Opntyp getOpntyp()
  {
    return opntyp;
  }

  public void setOpntyp( Opntyp value )
  {
    this.opntyp = value;
  }

  public Integer getDataType()
  {
    return dataType;
  }

  public void setDataType( Integer value )
  {
    this.dataType = value;
  }
}
