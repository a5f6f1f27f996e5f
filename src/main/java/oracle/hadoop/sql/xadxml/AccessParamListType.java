/*
 * JAXB binding of the AccessParamListType element: its repeated AccessParam children, unmarshalled
 * in document order into one list.
 */
package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The access parameters of the session, in document order.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "AccessParamListType" )
public class AccessParamListType
{
  /**
   * Starts as an empty list, so a document with no AccessParam elements leaves it empty, not null.
   */
  @XmlElement( name = "AccessParam" )
  protected List< AccessParamType > accessParam = new ArrayList< AccessParamType >();

  /** The live list. */
  public List< AccessParamType > getAccessParam()
  {
    return accessParam;
  }
}
