package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A constant operand of the filter tree: a bind (BindID, maybe Deferred), a NULL, or a literal
 * given as text (strcons) or as base64 bytes (b64cons). Every field may be unset.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "strdef", propOrder = { "strtyp", "bindID", "deferred", "b64Cons",
    "strcons" } )
public class Strdef extends Opndef
{
  @XmlElement( name = "strtyp" )
  protected Strtyp strtyp;

  @XmlElement( name = "BindID" )
  protected Integer bindID;

  @XmlElement( name = "Deferred" )
  protected Boolean deferred;

  @XmlElement( name = "b64cons" )
  protected byte[] b64Cons;

  @XmlElement( name = "strcons" )
  protected String strcons;

  public Strtyp getStrtyp()
  {
    return strtyp;
  }

  public void setStrtyp( Strtyp value )
  {
    this.strtyp = value;
  }

  public Integer getBindID()
  {
    return bindID;
  }

  public void setBindID( Integer value )
  {
    this.bindID = value;
  }

  public Boolean isDeferred()
  {
    return deferred;
  }

  public void setDeferred( Boolean value )
  {
    this.deferred = value;
  }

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
