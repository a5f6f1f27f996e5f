package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An operator node of the filter tree and its operands, in order (for a comparison or IN list
 * the column first).
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "optdef", propOrder = { "opttype", "optopv" } )
public class Optdef extends Opndef
{
  @XmlElement( name = "opttype" )
  protected Opttype opttype;

  @XmlElement( name = "optopv" )
  protected List< Opndef > optopv = new ArrayList< Opndef >();

  public Opttype getOpttype()
  {
    return opttype;
  }

  public void setOpttype( Opttype value )
  {
    this.opttype = value;
  }

  /** The live list. */
  public List< Opndef > getOptopv()
  {
    return optopv;
  }
}
