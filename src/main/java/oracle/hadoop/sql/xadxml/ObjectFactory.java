package oracle.hadoop.sql.xadxml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/*
 * This object contains factory methods for each Java content interface and Java 
 * element interface generated in the generated package. An ObjectFactory allows 
 * you to programatically construct new instances of the Java representation of 
 * XML content. The Java representation of XML content can consist of schema 
 * derived interfaces and classes representing the binding of schema type definitions, 
 * element declarations and model groups. Factory methods for each of these 
 * are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{
  private final static QName _AccessParamList_QNAME = new QName( "",
      "AccessParamList" );

  /**
   * Local names are compared case-sensitively, so "Val" and a tag "val" are different elements.
   * The mixed casing across these names, as in "b64cons", "isMetadata", "xaddelim" and "Xaddoc"
   * versus "xaddoc", must be kept exactly as written.
   */
  private final static QName _Val_QNAME = new QName( "", "Val" );

  /**
   * This name belongs to a byte[] element, which JAXB writes as base64 text by default. "strcons"
   * further down carries a String instead.
   */
  private final static QName _B64Cons_QNAME = new QName( "", "b64cons" );

  private final static QName _Deferred_QNAME = new QName( "", "Deferred" );

  private final static QName _Schema_QNAME = new QName( "", "Schema" );

  private final static QName _RejectRowsRepChr_QNAME = new QName( "",
      "RejectRowsRepChr" );

  private final static QName _OverflowActionList_QNAME = new QName( "",
      "OverflowActionList" );

  private final static QName _Name_QNAME = new QName( "", "Name" );

  private final static QName _DBVersion_QNAME = new QName( "", "DBVersion" );

  private final static QName _NLSLanguage_QNAME = new QName( "", "NLSLanguage" );

  private final static QName _NumCols_QNAME = new QName( "", "NumCols" );

  private final static QName _OrderNum_QNAME = new QName( "", "OrderNum" );

  private final static QName _DBProperties_QNAME = new QName( "",
      "DBProperties" );

  private final static QName _CharSetForm_QNAME = new QName( "", "CharSetForm" );

  private final static QName _DataSize_QNAME = new QName( "", "DataSize" );

  private final static QName _DSTPriTTVersion_QNAME = new QName( "",
      "DSTPriTTVersion" );

  /**
   * "NullString" carries a byte[] while "NullChar" carries a single Byte. They are separate tags
   * and their values are written in different forms.
   */
  private final static QName _NullString_QNAME = new QName( "", "NullString" );

  private final static QName _OracleCharsetID_QNAME = new QName( "",
      "OracleCharsetID" );

  private final static QName _NLSDateFormat_QNAME = new QName( "",
      "NLSDateFormat" );

  /**
   * The boolean-style names "isMetadata", "isExternal", "isRecnum", "isPartitioned", "isPartKey"
   * and "isNull" start with a lower-case "is". Only that spelling matches.
   */
  private final static QName _IsMetadata_QNAME = new QName( "", "isMetadata" );

  private final static QName _ActionOnOverflow_QNAME = new QName( "",
      "ActionOnOverflow" );
  
  private final static QName _MapKeyDelimiter_QNAME = new QName( "",
          "MapKeyDelimiter" );
  
  private final static QName _DSTSecTTVersion_QNAME = new QName( "",
      "DSTSecTTVersion" );
  
  private final static QName _NLSTimestampTZFormat_QNAME = new QName( "",
      "NLSTimestampTZFormat" );
  
  private final static QName _RefCol_QNAME = new QName( "",
      "RefCol" );
  
  private final static QName _BindID_QNAME = new QName( "",
    "BindID" );
  
  private final static QName _IsExternal_QNAME = new QName( "",
    "isExternal" );
  
  private final static QName _Prop_QNAME = new QName( "",
      "Prop" );
  
  private final static QName _NLSNcharConvExcp_QNAME = new QName( "",
      "NLSNcharConvExcp" );
  
  private final static QName _Xaddelim_QNAME = new QName( "",
    "xaddelim" );
  
  private final static QName _NullChar_QNAME = new QName( "",
    "NullChar" );
  
  private final static QName _AllCol_QNAME = new QName( "",
    "AllCol" );
  
  private final static QName _CollectionDelimiter_QNAME = new QName( "",
      "CollectionDelimiter" );
  
  private final static QName _Strcons_QNAME = new QName( "",
      "strcons" );

  private final static QName _ErrorActionList_QNAME = new QName( "",
      "ErrorActionList" );
  
  private final static QName _IsRecnum_QNAME = new QName( "",
      "isRecnum" );
  
  private final static QName _Expr_QNAME = new QName( "",
      "Expr" );
  
  private final static QName _NumFlds_QNAME = new QName( "",
      "NumFlds" );
  
  private final static QName _Precision_QNAME = new QName( "",
      "Precision" );
  
  private final static QName _CharUsed_QNAME = new QName( "",
      "CharUsed" );
  
  private final static QName _Optdef_QNAME = new QName( "",
      "optdef" );
  
  private final static QName _Xadsession_QNAME = new QName( "",
    "xadsession" );
  
  private final static QName _NumRefCols_QNAME = new QName( "",
      "NumRefCols" );
  
  private final static QName _NLSNumericCharacters_QNAME = new QName( "",
      "NLSNumericCharacters" );
    
  /**
   * "EscapeChar" holds one Byte, written as a decimal number. "EscapeCharacter" holds a byte[],
   * written as base64. The two tags are not interchangeable.
   */
  private final static QName _EscapeChar_QNAME = new QName( "",
      "EscapeChar" );
  
  private final static QName _FrmtMask_QNAME = new QName( "",
      "FrmtMask" );
  
  private final static QName _ColName_QNAME = new QName( "",
      "ColName" );
  
  private final static QName _Driver_QNAME = new QName( "",
      "Driver" );
  
  private final static QName _Opcode_QNAME = new QName( "",
      "Opcode" );
  
  private final static QName _NLSTimestampFormat_QNAME = new QName( "",
      "NLSTimestampFormat" );
  
  private final static QName _IsPartitioned_QNAME = new QName( "",
     "isPartitioned" );

  private final static QName _CharSetID_QNAME = new QName( "",
      "CharSetID" );

  /**
   * "NCharPad" and "CharPad" are both String elements but distinct tags. A value built for one is
   * not read as the other.
   */
  private final static QName _NCharPad_QNAME = new QName( "",
      "NCharPad" );
  
  private final static QName _Xadfields_QNAME = new QName( "",
      "xadfields" );
  
  private final static QName _IsPartKey_QNAME = new QName( "",
      "isPartKey" );
  
  private final static QName _FieldList_QNAME = new QName( "",
      "FieldList" );
  
  private final static QName _NCharSetID_QNAME = new QName( "",
      "NCharSetID" );
  
  private final static QName _Field_QNAME = new QName( "",
      "Field" );
  
  private final static QName _XadFilterPredicates_QNAME = new QName( "",
      "xadFilterPredicates" );
  
  private final static QName _BDSFlags_QNAME = new QName( "",
      "BDSFlags" );

  private final static QName _Column_QNAME = new QName( "",
      "Column" );

  private final static QName _NLSCalendar_QNAME = new QName( "",
      "NLSCalendar" );

  private final static QName _DBTimezone_QNAME = new QName( "",
      "DBTimezone" );

  private final static QName _LineDelimiter_QNAME = new QName( "",
      "LineDelimiter" );

  private final static QName _DataType_QNAME = new QName( "",
      "DataType" );

  private final static QName _SamplePercent_QNAME = new QName( "",
      "SamplePercent" );

  private final static QName _ActionOnError_QNAME = new QName( "",
      "ActionOnError" );

  private final static QName _DataTypeName_QNAME = new QName( "",
      "DataTypeName" );

  private final static QName _DcacheSize_QNAME = new QName( "",
      "DcacheSize" );

  private final static QName _LogFileTmpl_QNAME = new QName( "",
      "LogFileTmpl" );

  private final static QName _SeparatorCharacter_QNAME = new QName( "",
      "SeparatorCharacter" );

  private final static QName _ColMappingList_QNAME = new QName( "",
      "ColMappingList" );

  private final static QName _ColList_QNAME = new QName( "",
      "ColList" );

  private final static QName _FieldDelimiter_QNAME = new QName( "",
      "FieldDelimiter" );

  private final static QName _Opttype_QNAME = new QName( "",
      "opttype" );

  private final static QName _ReplVal_QNAME = new QName( "",
      "ReplVal" );

  private final static QName _NLSTerritory_QNAME = new QName( "",
      "NLSTerritory" );

  private final static QName _Scale_QNAME = new QName( "",
      "Scale" );

  private final static QName _Xadtable_QNAME = new QName( "",
      "xadtable" );

  private final static QName _Strtyp_QNAME = new QName( "",
      "strtyp" );

  private final static QName _UriList_QNAME = new QName( "",
      "UriList" );

  private final static QName _QuoteCharacter_QNAME = new QName( "",
      "QuoteCharacter" );

  private final static QName _SerdeType_QNAME = new QName( "",
      "SerdeType" );

  private final static QName _JavaClass_QNAME = new QName( "",
      "JavaClass" );

  private final static QName _Xaddoc_QNAME = new QName( "",
      "xaddoc" );

  private final static QName _DataMode_QNAME = new QName( "",
      "DataMode" );

  private final static QName _IsNull_QNAME = new QName( "",
      "isNull" );

  private final static QName _CharPad_QNAME = new QName( "",
      "CharPad" );

  private final static QName _Opntyp_QNAME = new QName( "",
      "opntyp" );

  private final static QName _SessionTimezone_QNAME = new QName( "",
      "SessionTimezone" );

  private final static QName _CharSize_QNAME = new QName( "",
      "CharSize" );

  private final static QName _EscapeCharacter_QNAME = new QName( "",
      "EscapeCharacter" );

  private final static QName _SampleType_QNAME = new QName( "",
      "SampleType" );

  private final static QName _ObjNo_QNAME = new QName( "",
      "ObjNo" );

  private final static QName _Opndef_QNAME = new QName( "",
      "opndef" );

  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package: oracle.hadoop.sql.xadxml
   * 
   */
  public ObjectFactory()
  {
  }

  /**
   * Create an instance of {@link XadtableType }
   * 
   */
  public XadtableType createXadtableType()
  {
    // Each no-argument create method returns a new, empty content object. The factory keeps no
    // state of its own, so a single ObjectFactory or a fresh one per use gives the same result.
    return new XadtableType();
  }

  /**
   * Create an instance of {@link OverflowActionListType }
   * 
   */
  public OverflowActionListType createOverflowActionListType()
  {
    return new OverflowActionListType();
  }

  /**
   * Create an instance of {@link DBPropertiesType }
   * 
   */
  public DBPropertiesType createDBPropertiesType()
  {
    return new DBPropertiesType();
  }

  /**
   * Create an instance of {@link XaddelimType }
   * 
   */
  public XaddelimType createXaddelimType()
  {
    return new XaddelimType();
  }


  /**
   * Create an instance of {@link ErrorActionListType }
   * 
   */
  public ErrorActionListType createErrorActionListType()
  {
    return new ErrorActionListType();
  }

  /**
   * Create an instance of {@link Optdef }
   * 
   */
  public Optdef createOptdef()
  {
    // This no-argument overload builds the content object. createOptdef(Optdef) further down wraps
    // such an object into the "optdef" element. The two are told apart only by their parameter
    // lists.
    return new Optdef();
  }

  /**
   * Create an instance of {@link XadsessionType }
   * 
   */
  public XadsessionType createXadsessionType()
  {
    return new XadsessionType();
  }  

  /**
   * Create an instance of {@link Uri }
   * 
   */
  public Uri createUri()
  {
    return new Uri();
  }

  /**
   * Create an instance of {@link XadfieldsType }
   * 
   */
  public XadfieldsType createXadfieldsType()
  {
    return new XadfieldsType();
  }


  /**
   * Create an instance of {@link FieldListType }
   * 
   */
  public FieldListType createFieldListType()
  {
    return new FieldListType();
  }

  /**
   * Create an instance of {@link FilterPredicateType }
   * 
   */
  public FilterPredicateType createFilterPredicateType()
  {
    return new FilterPredicateType();
  }

  /**
   * Create an instance of {@link ColMappingListType }
   * 
   */
  public ColMappingListType createColMappingListType()
  {
    return new ColMappingListType();
  }

  /**
   * Create an instance of {@link ColListType }
   * 
   */
  public ColListType createColListType()
  {
    return new ColListType();
  }

  /**
   * Create an instance of {@link UriListType }
   * 
   */
  public UriListType createUriListType()
  {
    return new UriListType();
  }

  /**
   * Create an instance of {@link XaddocType }
   * 
   */
  public XaddocType createXaddocType()
  {
    return new XaddocType();
  }

  /**
   * Create an instance of {@link AccessParamListType }
   * 
   */
  public AccessParamListType createAccessParamListType()
  {
    return new AccessParamListType();
  }

  /**
   * Create an instance of {@link Opndef }
   * 
   */
  public Opndef createOpndef()
  {
    // This builds the bare content object. createOpndef(Opndef) at the end of the class wraps it
    // into the "opndef" element.
    return new Opndef();
  }

  /**
   * Create an instance of {@link ErrorActionType }
   * 
   */
  public ErrorActionType createErrorActionType()
  {
    return new ErrorActionType();
  }

  /**
   * Create an instance of {@link OverflowActionType }
   * 
   */
  public OverflowActionType createOverflowActionType()
  {
    return new OverflowActionType();
  }

  /**
   * Create an instance of {@link Strdef }
   * 
   */
  public Strdef createStrdef()
  {
    return new Strdef();
  }

  /**
   * Create an instance of {@link AccessParamType }
   * 
   */
  public AccessParamType createAccessParamType()
  {
    return new AccessParamType();
  }

  /**
   * Create an instance of {@link FieldType }
   * 
   */
  public FieldType createFieldType()
  {
    return new FieldType();
  }

  /**
   * Create an instance of {@link Coldef }
   * 
   */
  public Coldef createColdef()
  {
    return new Coldef();
  }

  /**
   * Create an instance of {@link ColMappingType }
   * 
   */
  public ColMappingType createColMappingType()
  {
    return new ColMappingType();
  }

  /**
   * Create an instance of {@link ColType }
   * 
   */
  public ColType createColType()
  {
    return new ColType();
  }

  /**
   * Create an instance of {@link XadtableType.RefColList }
   * 
   */
  public XadtableType.RefColList createXadtableTypeRefColList()
  {
    // RefColList is created without an XadtableType instance, which the language allows only for a
    // static nested class. The method name joins the outer and inner names so that it stays unique
    // in this factory.
    return new XadtableType.RefColList();
  }


  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Val" )
  public JAXBElement< String > createVal( String value )
  {
    // The third argument is the scope. Null marks a global element declaration rather than one
    // local to a single type. The value is stored as given: a null argument is not rejected here,
    // and no copy is made.
    return new JAXBElement< String >( _Val_QNAME, String.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link byte[] }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "b64cons" )
  public JAXBElement< byte[] > createB64Cons( byte[] value )
  {
    // The value is not copied, so the element refers to the caller's array. Changing that
    // array before marshalling changes what gets written. As base64, the three bytes 1, 2, 3
    // become the text "AQID".
    return new JAXBElement< byte[] >( _B64Cons_QNAME, byte[].class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Deferred" )
  public JAXBElement< Boolean > createDeferred( Boolean value )
  {
    // Boolean is boxed, so null can be passed as well as true or false. No default is substituted
    // here.
    return new JAXBElement< Boolean >( _Deferred_QNAME, Boolean.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Schema" )
  public JAXBElement< String > createSchema( String value )
  {
    return new JAXBElement< String >( _Schema_QNAME, String.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "RejectRowsRepChr" )
  public JAXBElement< String > createRejectRowsRepChr( String value )
  {
    return new JAXBElement< String >( _RejectRowsRepChr_QNAME, String.class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link OverflowActionListType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "OverflowActionList" )
  public JAXBElement< OverflowActionListType > createOverflowActionList(
      OverflowActionListType value )
  {
    return new JAXBElement< OverflowActionListType >(
        _OverflowActionList_QNAME, OverflowActionListType.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Name" )
  public JAXBElement< String > createName( String value )
  {
    return new JAXBElement< String >( _Name_QNAME, String.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DBVersion" )
  public JAXBElement< String > createDBVersion( String value )
  {
    return new JAXBElement< String >( _DBVersion_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSLanguage" )
  public JAXBElement< String > createNLSLanguage( String value )
  {
    return new JAXBElement< String >( _NLSLanguage_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NumCols" )
  public JAXBElement< Integer > createNumCols( Integer value )
  {
    // Integer is 32-bit, so values range from -2147483648 to 2147483647. No lower bound is
    // checked, so a negative count here, or in "NumFlds" and "NumRefCols", passes through
    // unchanged.
    return new JAXBElement< Integer >( _NumCols_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "OrderNum" )
  public JAXBElement< Integer > createOrderNum( Integer value )
  {
    return new JAXBElement< Integer >( _OrderNum_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link DBPropertiesType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DBProperties" )
  public JAXBElement< DBPropertiesType > createDBProperties(
      DBPropertiesType value )
  {
    return new JAXBElement< DBPropertiesType >( _DBProperties_QNAME,
        DBPropertiesType.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "CharSetForm" )
  public JAXBElement< Integer > createCharSetForm( Integer value )
  {
    return new JAXBElement< Integer >( _CharSetForm_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DataSize" )
  public JAXBElement< Integer > createDataSize( Integer value )
  {
    return new JAXBElement< Integer >( _DataSize_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DSTPriTTVersion" )
  public JAXBElement< Integer > createDSTPriTTVersion( Integer value )
  {
    return new JAXBElement< Integer >( _DSTPriTTVersion_QNAME, Integer.class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link byte[] }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NullString" )
  public JAXBElement< byte[] > createNullString( byte[] value )
  {
    // Same form as "b64cons": the caller's array is wrapped without a copy and is written as
    // base64, not as raw characters.
    return new JAXBElement< byte[] >( _NullString_QNAME, byte[].class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "OracleCharsetID" )
  public JAXBElement< Integer > createOracleCharsetID( Integer value )
  {
    return new JAXBElement< Integer >( _OracleCharsetID_QNAME, Integer.class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSDateFormat" )
  public JAXBElement< String > createNLSDateFormat( String value )
  {
    return new JAXBElement< String >( _NLSDateFormat_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "isMetadata" )
  public JAXBElement< Boolean > createIsMetadata( Boolean value )
  {
    return new JAXBElement< Boolean >( _IsMetadata_QNAME, Boolean.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ActionOnOverflowType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ActionOnOverflow" )
  public JAXBElement< ActionOnOverflowType > createActionOnOverflow(
      ActionOnOverflowType value )
  {
    return new JAXBElement< ActionOnOverflowType >( _ActionOnOverflow_QNAME,
        ActionOnOverflowType.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Byte }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "MapKeyDelimiter" )
  public JAXBElement< Byte > createMapKeyDelimiter( Byte value )
  {
    // Byte covers -128 to 127, and JAXB writes it as a decimal number, not as a character. A
    // delimiter byte of 44 appears as the text "44". A byte above 127, such as 200, has to be
    // passed in its signed form, -56 (200 - 256).
    return new JAXBElement< Byte >( _MapKeyDelimiter_QNAME, Byte.class, null,
            value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DSTSecTTVersion" )
  public JAXBElement< Integer > createDSTSecTTVersion( Integer value )
  {
    return new JAXBElement< Integer >( _DSTSecTTVersion_QNAME, Integer.class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSTimestampTZFormat" )
  public JAXBElement< String > createNLSTimestampTZFormat( String value )
  {
    return new JAXBElement< String >( _NLSTimestampTZFormat_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "RefCol" )
  public JAXBElement< String > createRefCol( String value )
  {
    return new JAXBElement< String >( _RefCol_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "BindID" )
  public JAXBElement< Integer > createBindID( Integer value )
  {
    return new JAXBElement< Integer >( _BindID_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "isExternal", defaultValue = "true" )
  public JAXBElement< Boolean > createIsExternal( Boolean value )
  {
    // The defaultValue of "true" on the declaration is not applied by this method. The argument is
    // wrapped as passed, so a null stays null here rather than becoming true.
    return new JAXBElement< Boolean >( _IsExternal_QNAME, Boolean.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Prop" )
  public JAXBElement< String > createProp( String value )
  {
    return new JAXBElement< String >( _Prop_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSNcharConvExcp" )
  public JAXBElement< Boolean > createNLSNcharConvExcp( Boolean value )
  {
    return new JAXBElement< Boolean >( _NLSNcharConvExcp_QNAME, Boolean.class, null,
        value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link XaddelimType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "xaddelim" )
  public JAXBElement< XaddelimType > createXaddelim( XaddelimType value )
  {
    return new JAXBElement< XaddelimType >( _Xaddelim_QNAME, XaddelimType.class, null,
        value );
  }
  
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Byte }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NullChar" )
  public JAXBElement< Byte > createNullChar( Byte value )
  {
    // Same single-Byte form as the other delimiter elements. A value of 0 is written as the text
    // "0", not as an empty element.
    return new JAXBElement< Byte >( _NullChar_QNAME, Byte.class, null,
            value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "AllCol" )
  public JAXBElement< Boolean > createAllCol( Boolean value )
  {
    return new JAXBElement< Boolean >( _AllCol_QNAME, Boolean.class, null,
        value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Byte }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "CollectionDelimiter" )
  public JAXBElement< Byte > createCollectionDelimiter( Byte value )
  {
    return new JAXBElement< Byte >( _CollectionDelimiter_QNAME, Byte.class, null,
            value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "strcons" )
  public JAXBElement< String > createStrcons( String value )
  {
      // The String form of a constant. "b64cons" carries the byte[] form and is written as base64,
      // so the two must not be swapped.
      return new JAXBElement< String >( _Strcons_QNAME, String.class, null,
              value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ErrorActionListType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ErrorActionList" )
  public JAXBElement< ErrorActionListType > createErrorActionList(
      ErrorActionListType value )
  {
    return new JAXBElement< ErrorActionListType >( _ErrorActionList_QNAME,
        ErrorActionListType.class, null, value );
  }


  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "isRecnum" )
  public JAXBElement< Boolean > createIsRecnum( Boolean value )
  {
    return new JAXBElement< Boolean >( _IsRecnum_QNAME, Boolean.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Expr" )
  public JAXBElement< String > createExpr( String value )
  {
    return new JAXBElement< String >( _Expr_QNAME, String.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NumFlds" )
  public JAXBElement< Integer > createNumFlds( Integer value )
  {
    return new JAXBElement< Integer >( _NumFlds_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Precision" )
  public JAXBElement< Integer > createPrecision( Integer value )
  {
    // "Precision" and "Scale" are independent Integers. Nothing here ties one to the other or
    // limits either to a range.
    return new JAXBElement< Integer >( _Precision_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "CharUsed" )
  public JAXBElement< Boolean > createCharUsed( Boolean value )
  {
    return new JAXBElement< Boolean >( _CharUsed_QNAME, Boolean.class, null,
        value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Optdef }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "optdef" )
  public JAXBElement< Optdef > createOptdef( Optdef value )
  {
    // Wraps an existing Optdef into the "optdef" element. Use the no-argument createOptdef() to
    // build the Optdef itself.
    return new JAXBElement< Optdef >( _Optdef_QNAME, Optdef.class, null,
        value );
  }  

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link XadsessionType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "xadsession" )
  public JAXBElement< XadsessionType > createXadsession( XadsessionType value )
  {
    return new JAXBElement< XadsessionType >( _Xadsession_QNAME, XadsessionType.class, null,
        value );
  }  
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NumRefCols" )
  public JAXBElement< Integer > createNumRefCols( Integer value )
  {
    return new JAXBElement< Integer >( _NumRefCols_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSNumericCharacters" )
  public JAXBElement< String > createNLSNumericCharacters( String value )
  {
    return new JAXBElement< String >( _NLSNumericCharacters_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Byte }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "EscapeChar" )
  public JAXBElement< Byte > createEscapeChar( Byte value )
  {
    return new JAXBElement< Byte >( _EscapeChar_QNAME, Byte.class, null,
            value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "FrmtMask" )
  public JAXBElement< String > createFrmtMask( String value )
  {
    return new JAXBElement< String >( _FrmtMask_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ColName" )
  public JAXBElement< String > createColName( String value )
  {
    return new JAXBElement< String >( _ColName_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link DriverType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Driver" )
  public JAXBElement< DriverType > createDriver( DriverType value )
  {
    return new JAXBElement< DriverType >( _Driver_QNAME, DriverType.class,
        null, value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Opcode" )
  public JAXBElement< String > createOpcode( String value )
  {
    return new JAXBElement< String >( _Opcode_QNAME, String.class, null,
        value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSTimestampFormat" )
  public JAXBElement< String > createNLSTimestampFormat( String value )
  {
    return new JAXBElement< String >( _NLSTimestampFormat_QNAME, String.class, null,
        value );
  }  

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "isPartitioned", defaultValue="false" )
  public JAXBElement< Boolean > createIsPartitioned( Boolean value )
  {
      // The declared default here is "false", the opposite of "isExternal". As with that element,
      // this method does not apply the default and passes a null argument through.
      return new JAXBElement< Boolean >( _IsPartitioned_QNAME, Boolean.class,
          null, value );
  }
    
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "CharSetID" )
  public JAXBElement< Integer > createCharSetID( Integer value )
  {
    return new JAXBElement< Integer >( _CharSetID_QNAME, Integer.class, null,
        value );
  }  

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NCharPad" )
  public JAXBElement< String > createNCharPad( String value )
  {
    return new JAXBElement< String >( _NCharPad_QNAME, String.class, null,
        value );
  }  

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link XadfieldsType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "xadfields" )
  public JAXBElement< XadfieldsType > createXadfields( XadfieldsType value )
  {
    return new JAXBElement< XadfieldsType >( _Xadfields_QNAME, XadfieldsType.class, null,
        value );
  }  

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "isPartKey" )
  public JAXBElement< Boolean > createIsPartKey( Boolean value )
  {
      return new JAXBElement< Boolean >( _IsPartKey_QNAME, Boolean.class,
          null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link FieldListType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "FieldList" )
  public JAXBElement< FieldListType > createFieldList( FieldListType value )
  {
      // The element wraps the FieldListType instance passed in, not a copy. Changes to it after
      // this call are seen when marshalling.
      return new JAXBElement< FieldListType >( _FieldList_QNAME, FieldListType.class,
          null, value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NCharSetID" )
  public JAXBElement< Integer > createNCharSetID( Integer value )
  {
    return new JAXBElement< Integer >( _NCharSetID_QNAME, Integer.class, null,
        value );
  }  

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Field" )
  public JAXBElement< String > createField( String value )
  {
      return new JAXBElement< String >( _Field_QNAME, String.class,
          null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link FilterPredicateType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "xadFilterPredicates" )
  public JAXBElement< FilterPredicateType > createXadFilterPredicates( FilterPredicateType value )
  {
      // The tag is "xadFilterPredicates" while the wrapped type is FilterPredicateType. The tag
      // must stay as declared for existing documents to match.
      return new JAXBElement< FilterPredicateType >( _XadFilterPredicates_QNAME, FilterPredicateType.class,
          null, value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "BDSFlags" )
  public JAXBElement< Integer > createBDSFlags( Integer value )
  {
      return new JAXBElement< Integer >( _BDSFlags_QNAME, Integer.class, null,
          value );
  }
  

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Column" )
  public JAXBElement< String > createColumn( String value )
  {
    return new JAXBElement< String >( _Column_QNAME, String.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSCalendar" )
  public JAXBElement< String > createNLSCalendar( String value )
  {
    return new JAXBElement< String >( _NLSCalendar_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DBTimezone" )
  public JAXBElement< String > createDBTimezone( String value )
  {
    return new JAXBElement< String >( _DBTimezone_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Byte }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "LineDelimiter" )
  public JAXBElement< Byte > createLineDelimiter( Byte value )
  {
    return new JAXBElement< Byte >( _LineDelimiter_QNAME, Byte.class, null,
            value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DataType" )
  public JAXBElement< Integer > createDataType( Integer value )
  {
    // "DataType" carries an Integer and "DataTypeName" carries text. They are separate elements,
    // and neither is derived from the other here.
    return new JAXBElement< Integer >( _DataType_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "SamplePercent" )
  public JAXBElement< String > createSamplePercent( String value )
  {
    // "SamplePercent" is typed String, so no numeric range or format is checked when the element
    // is built. A value such as "12.5" is carried purely as text.
    return new JAXBElement< String >( _SamplePercent_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ActionOnErrorType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ActionOnError" )
  public JAXBElement< ActionOnErrorType > createActionOnError(
      ActionOnErrorType value )
  {
    return new JAXBElement< ActionOnErrorType >( _ActionOnError_QNAME,
        ActionOnErrorType.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DataTypeName" )
  public JAXBElement< String > createDataTypeName( String value )
  {
    return new JAXBElement< String >( _DataTypeName_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DcacheSize" )
  public JAXBElement< String > createDcacheSize( String value )
  {
    // "DcacheSize" is also a String. Any number in it is neither parsed nor range-checked here.
    return new JAXBElement< String >( _DcacheSize_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "LogFileTmpl" )
  public JAXBElement< String > createLogFileTmpl( String value )
  {
    return new JAXBElement< String >( _LogFileTmpl_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link byte[] }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "SeparatorCharacter" )
  public JAXBElement< byte[] > createSeparatorCharacter( byte[] value )
  {
    // "SeparatorCharacter", "QuoteCharacter" and "EscapeCharacter" hold byte[], so each can carry
    // more than one byte. "FieldDelimiter", "LineDelimiter", "CollectionDelimiter" and
    // "MapKeyDelimiter" hold exactly one Byte.
    return new JAXBElement< byte[] >( _SeparatorCharacter_QNAME, byte[].class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ColMappingListType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ColMappingList" )
  public JAXBElement< ColMappingListType > createColMappingList(
      ColMappingListType value )
  {
    return new JAXBElement< ColMappingListType >( _ColMappingList_QNAME,
        ColMappingListType.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ColListType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ColList" )
  public JAXBElement< ColListType > createColList( ColListType value )
  {
    return new JAXBElement< ColListType >( _ColList_QNAME, ColListType.class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Byte }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "FieldDelimiter" )
  public JAXBElement< Byte > createFieldDelimiter( Byte value )
  {
    // A single Byte, written in decimal. A field delimiter of 9 appears as "9" in the document,
    // not as a tab.
    return new JAXBElement< Byte >( _FieldDelimiter_QNAME, Byte.class, null,
            value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Opttype }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "opttype" )
  public JAXBElement< Opttype > createOpttype( Opttype value )
  {
    return new JAXBElement< Opttype >( _Opttype_QNAME, Opttype.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ReplVal" )
  public JAXBElement< String > createReplVal( String value )
  {
    return new JAXBElement< String >( _ReplVal_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "NLSTerritory" )
  public JAXBElement< String > createNLSTerritory( String value )
  {
    return new JAXBElement< String >( _NLSTerritory_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "Scale" )
  public JAXBElement< Integer > createScale( Integer value )
  {
    return new JAXBElement< Integer >( _Scale_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link XadtableType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "xadtable" )
  public JAXBElement< XadtableType > createXadtable( XadtableType value )
  {
      return new JAXBElement< XadtableType >( _Xadtable_QNAME, XadtableType.class, null,
          value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Strtyp }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "strtyp" )
  public JAXBElement< Strtyp > createStrtyp( Strtyp value )
  {
      return new JAXBElement< Strtyp >( _Strtyp_QNAME, Strtyp.class, null,
          value );
  }
  
  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link UriListType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "UriList" )
  public JAXBElement< UriListType > createUriList( UriListType value )
  {
    return new JAXBElement< UriListType >( _UriList_QNAME, UriListType.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link byte[] }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "QuoteCharacter" )
  public JAXBElement< byte[] > createQuoteCharacter( byte[] value )
  {
    // Same byte[] form as "SeparatorCharacter": the array is wrapped without a copy and written as
    // base64.
    return new JAXBElement< byte[] >( _QuoteCharacter_QNAME, byte[].class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "SerdeType" )
  public JAXBElement< Integer > createSerdeType( Integer value )
  {
    return new JAXBElement< Integer >( _SerdeType_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "JavaClass" )
  public JAXBElement< String > createJavaClass( String value )
  {
    return new JAXBElement< String >( _JavaClass_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link XaddocType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "xaddoc" )
  public JAXBElement< XaddocType > createXaddoc( XaddocType value )
  {
      return new JAXBElement< XaddocType >( _Xaddoc_QNAME, XaddocType.class, null,
          value );
  }


  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "DataMode" )
  public JAXBElement< String > createDataMode( String value )
  {
    return new JAXBElement< String >( _DataMode_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "isNull" )
  public JAXBElement< Boolean > createIsNull( Boolean value )
  {
    return new JAXBElement< Boolean >( _IsNull_QNAME, Boolean.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "CharPad" )
  public JAXBElement< String > createCharPad( String value )
  {
    return new JAXBElement< String >( _CharPad_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Opntyp }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "opntyp" )
  public JAXBElement< Opntyp > createOpntyp( Opntyp value )
  {
    return new JAXBElement< Opntyp >( _Opntyp_QNAME, Opntyp.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link AccessParamListType }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "AccessParamList" )
  public JAXBElement< AccessParamListType > createAccessParamList(
      AccessParamListType value )
  {
    // The QName for this element is the first field in the class, while its method is near the
    // end. JAXB matches by the name in the annotation, so the order of fields and methods has no
    // effect.
    return new JAXBElement< AccessParamListType >( _AccessParamList_QNAME,
        AccessParamListType.class, null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "SessionTimezone" )
  public JAXBElement< String > createSessionTimezone( String value )
  {
    return new JAXBElement< String >( _SessionTimezone_QNAME, String.class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "CharSize" )
  public JAXBElement< Integer > createCharSize( Integer value )
  {
    return new JAXBElement< Integer >( _CharSize_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link byte[] }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "EscapeCharacter" )
  public JAXBElement< byte[] > createEscapeCharacter( byte[] value )
  {
    // This byte[] element differs from the single-Byte "EscapeChar" element declared earlier.
    return new JAXBElement< byte[] >( _EscapeCharacter_QNAME, byte[].class,
        null, value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "SampleType" )
  public JAXBElement< String > createSampleType( String value )
  {
    return new JAXBElement< String >( _SampleType_QNAME, String.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Integer }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "ObjNo" )
  public JAXBElement< Integer > createObjNo( Integer value )
  {
    return new JAXBElement< Integer >( _ObjNo_QNAME, Integer.class, null,
        value );
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link Opndef }{@code >}}
   * 
   */
  @XmlElementDecl( namespace = "", name = "opndef" )
  public JAXBElement< Opndef > createOpndef( Opndef value )
  {
    // The final create method, and the counterpart of the no-argument createOpndef(). It wraps the
    // given Opndef into the "opndef" element with a global scope.
    return new JAXBElement< Opndef >( _Opndef_QNAME, Opndef.class, null, value );
  }

}
