/*
 * JAXB binding of one AccessParamType element: a Prop child then a Val child, bound straight to
 * fields and exposed only through getters.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One access parameter: a property name and its value.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "AccessParamType", propOrder = { "prop", "val" } )
public class AccessParamType
{
  // required only shapes a generated schema; unmarshalling without validation leaves null for a
  // missing element.
  @XmlElement( name = "Prop", required = true )
  protected String prop;

  @XmlElement( name = "Val", required = true )
  protected String val;

  public String getProp()
  {
    return prop;
  }

  public String getVal()
  {
    return val;
  }
}
