/*
 * Carries a text table's delimiter settings as a JAXB bean with field access, so JAXB reads and
 * writes the protected fields directly and the accessors serve Java callers. Each field is a boxed
 * or array type, so a missing element stays null instead of getting a default, and a caller need
 * fill only the fields of the SerDe kind in use. Output follows propOrder, whatever order the
 * setters ran in.
 */
package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The delimiters of a text table, for the database to read its files: the Oracle character set,
 * the SerDe kind, and either the OpenCSV characters (byte[], base64) or the LazySimpleSerDe
 * delimiters (single bytes, decimal), the null string and escape byte.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "xaddelimType", propOrder = { "oracleCharsetID", "serdeType",
    "quoteCharacter", "escapeCharacter", "separatorCharacter", "fieldDelimiter",
    "collectionDelimiter", "mapKeyDelimiter", "lineDelimiter", "nullString", "escapeChar" } )
public class XaddelimType
{
  // Null when the document has no OracleCharsetID element; no default is applied here.
  @XmlElement( name = "OracleCharsetID" )
  protected Integer oracleCharsetID;

  @XmlElement( name = "SerdeType" )
  protected Integer serdeType;

  // A byte[] field maps to base64 text in the XML, so each OpenCSV character may span several
  // bytes.
  @XmlElement( name = "QuoteCharacter" )
  protected byte[] quoteCharacter;

  @XmlElement( name = "EscapeCharacter" )
  protected byte[] escapeCharacter;

  @XmlElement( name = "SeparatorCharacter" )
  protected byte[] separatorCharacter;

  // Byte is signed, so a delimiter byte above 127 is held as a negative value, e.g. 0xC7 (199) as
  // 199 - 256 = -57.
  @XmlElement( name = "FieldDelimiter" )
  protected Byte fieldDelimiter;

  @XmlElement( name = "CollectionDelimiter" )
  protected Byte collectionDelimiter;

  @XmlElement( name = "MapKeyDelimiter" )
  protected Byte mapKeyDelimiter;

  @XmlElement( name = "LineDelimiter" )
  protected Byte lineDelimiter;

  @XmlElement( name = "NullString" )
  protected byte[] nullString;

  @XmlElement( name = "EscapeChar" )
  protected Byte escapeChar;

  public Integer getOracleCharsetID()
  {
    return oracleCharsetID;
  }

  public void setOracleCharsetID( Integer value )
  {
    this.oracleCharsetID = value;
  }

  // SerdeType, the three OpenCSV characters and NullString have setters but no getters, so Java
  // code here can only write them.
  public void setSerdeType( Integer value )
  {
    this.serdeType = value;
  }

  public void setQuoteCharacter( byte[] value )
  {
    this.quoteCharacter = value;
  }

  public void setEscapeCharacter( byte[] value )
  {
    this.escapeCharacter = value;
  }

  public void setSeparatorCharacter( byte[] value )
  {
    this.separatorCharacter = value;
  }

  public Byte getFieldDelimiter()
  {
    return fieldDelimiter;
  }

  public void setFieldDelimiter( Byte value )
  {
    this.fieldDelimiter = value;
  }

  public Byte getCollectionDelimiter()
  {
    return collectionDelimiter;
  }

  public void setCollectionDelimiter( Byte value )
  {
    this.collectionDelimiter = value;
  }

  public Byte getMapKeyDelimiter()
  {
    return mapKeyDelimiter;
  }

  public void setMapKeyDelimiter( Byte value )
  {
    this.mapKeyDelimiter = value;
  }

  public Byte getLineDelimiter()
  {
    return lineDelimiter;
  }

  public void setLineDelimiter( Byte value )
  {
    this.lineDelimiter = value;
  }

  public void setNullString( byte[] value )
  {
    this.nullString = value;
  }

  public Byte getEscapeChar()
  {
    return escapeChar;
  }

  public void setEscapeChar( Byte value )
  {
    this.escapeChar = value;
  }
}
