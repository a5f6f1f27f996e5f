/*
 * Roots the xaddoc as a JAXB bean with field access: the session, table, delimiter and filter
 * elements bind straight to the four protected fields in propOrder order, and each stays null when
 * its element is absent.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The xaddoc: the session, the table, the text delimiters and the query's filter.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "xaddocType", propOrder = { "xadsession", "xadtable", "xaddelim",
    "xadFilterPredicates" } )
public class XaddocType
{
  @XmlElement( name = "xadsession" )
  protected XadsessionType xadsession;

  @XmlElement( name = "xadtable" )
  protected XadtableType xadtable;

  @XmlElement( name = "xaddelim" )
  protected XaddelimType xaddelim;

  @XmlElement( name = "xadFilterPredicates" )
  protected FilterPredicateType xadFilterPredicates;

  public XadsessionType getXadsession()
  {
    return xadsession;
  }

  public XadtableType getXadtable()
  {
    return xadtable;
  }

  public XaddelimType getXaddelim()
  {
    return xaddelim;
  }

  // Only the delimiters can be replaced after unmarshalling; the other three parts have getters
  // alone.
  public void setXaddelim( XaddelimType value )
  {
    this.xaddelim = value;
  }

  public FilterPredicateType getXadFilterPredicates()
  {
    return xadFilterPredicates;
  }
}
