package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The columns of the external table, in table order.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "ColListType" )
public class ColListType
{
  @XmlElement( name = "Col" )
  protected List< ColType > col = new ArrayList< ColType >();

  /** The live list. */
  public List< ColType > getCol()
  {
    return col;
  }
}
