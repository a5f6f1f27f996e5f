package oracle.hadoop.sql.xadbindxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The value of a bind variable of the filter: the value as text (strcons) or as base64 bytes
 * (b64cons).
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "binddef", propOrder = { "b64Cons", "strcons" } )
public class Binddef
{
  @XmlElement( name = "b64cons" )
  protected byte[] b64Cons;

  @XmlElement( name = "strcons" )
  protected String strcons;

  public byte[] getB64Cons()
  {
    return b64Cons;
  }

  public void setB64Cons( byte[] value )
  {
    this.b64Cons = value;
  }

  public String getStrcons()
  {
    return strcons;
  }

  public void setStrcons( String value )
  {
    this.strcons = value;
  }
}
