package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The query's filter: the top operand of the filter tree.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "FilterPredicateType" )
public class FilterPredicateType
{
  @XmlElement( name = "optopv" )
  protected Opndef optopv;

  public Opndef getOptopv()
  {
    return optopv;
  }
}
