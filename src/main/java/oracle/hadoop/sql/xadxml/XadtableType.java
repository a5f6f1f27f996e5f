package oracle.hadoop.sql.xadxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The external table: its columns and the names of the columns the query references.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "xadtableType", propOrder = { "colList", "refColList" } )
public class XadtableType
{
  @XmlElement( name = "ColList", required = true )
  protected ColListType colList;

  @XmlElement( name = "RefColList" )
  protected RefColList refColList;

  public ColListType getColList()
  {
    return colList;
  }

  public RefColList getRefColList()
  {
    return refColList;
  }

  /**
   * Names of the referenced columns, in the order the database wants them.
   */
  @XmlAccessorType( XmlAccessType.FIELD )
  @XmlType( name = "", propOrder = { "refCol" } )
  public static class RefColList
  {
    @XmlElement( name = "RefCol" )
    protected List< String > refCol = new ArrayList< String >();

    /** The live list. */
    public List< String > getRefCol()
    {
      return refCol;
    }
  }
}
