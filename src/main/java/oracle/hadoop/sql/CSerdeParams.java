/*
 * Reads the delimiter, quote, escape, null-string and character-set settings that a Hive table
 * gives one of two text SerDes, and packs them into an XaddelimType. newCSerdeEnv picks an
 * environment by SerDe class name. For LazySimpleSerDe, newCSerdeReflectionEnv finds, by
 * reflection, either the newer LazySerDeParameters class or the older static initSerdeParams
 * method, and keeps those handles. newCSerdeParams then builds the matching params subclass from
 * that environment and the table properties. It returns null when the values can't be read, the
 * separators are absent or the charset is not UTF-8. The base class holds the charset name and
 * Oracle ID that both subclasses share.
 */
package oracle.hadoop.sql;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import oracle.hadoop.sql.xadxml.XaddelimType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazyUtils;
import org.apache.hadoop.io.Text;

/**
 * Object to hold the parameters needed for a {@code CSerde} for field
 * separator, and so on.
 * <p>
 * Handles differences between Hive versions in the LazySimpleSerDe parameter
 * APIs with Java reflection.
 */
abstract class CSerdeParams {

  /**
   * Each nested params class declares its own LOG, which hides this one inside that class.
   */
  private static final Log LOG = LogFactory.getLog(CSerdeParams.class);

  /** Oracle character set ID of AL32UTF8 */
  private static final int ORACLE_CHARSET_AL32UTF8 = 873;
  /**
   * Value that getOracleCharsetID gives for every name except UTF-8.
   */
  private static final int UNKNOWN_ORACLE_CHARSET = -1;
  /**
   * Serves as the default encoding and is the only name mapped to a known Oracle ID; it is matched
   * against the upper-cased property value.
   */
  private static final String SERDE_UTF8_CHARSET = "UTF-8";

  /**
   * SerDe environment this object was created from.
   */
  protected final CSerdeEnv serdeEnv;

  /**
   * Upper-case character set name taken from the serialization.encoding
   * property, UTF-8 by default.
   */
  protected final String serdeCharsetName;

  /** Oracle Database character set ID corresponding to the above serdeCharsetName */
  protected final int oracleCharsetID;

  /**
   * Upper-casing comes before the lookup, so a property of "utf-8" becomes "UTF-8" and maps to
   * AL32UTF8, while "ISO-8859-1" gets the unknown ID; both values are fixed for the life of the
   * object.
   */
  CSerdeParams(CSerdeEnv serdeEnv, Properties props) {
    this.serdeEnv = serdeEnv;
    this.serdeCharsetName =
      props.getProperty("serialization.encoding",
                        SERDE_UTF8_CHARSET)
      .toUpperCase();
    // Must come after the name assignment, because it reads the upper-cased field and not the raw
    // property.
    this.oracleCharsetID =
      getOracleCharsetID(this.serdeCharsetName);
  }

  /**
   * Returns 'true' if a CSerdeParams has the same serialization
   * parameters and character set as the other CSerdeParams.
   *
   * @param other Other Object, probably CSerdeParams
   */
  public abstract boolean isCompatibleWith(CSerdeParams other);

  /**
   * Subclasses create a new XaddelimType, call initXaddelimType first, then add their SerDe type
   * and delimiter bytes.
   */
  public abstract XaddelimType getXaddelimType();

  /**
   * Initialize the protocol-neutral parts of the XaddelimType object.
   *
   * @param xad XaddelimType object
   */
  void initXaddelimType(XaddelimType xad) {
    // The charset ID is the only setting both SerDe kinds share; everything SerDe-specific is set
    // by the subclass after this call.
    xad.setOracleCharsetID(oracleCharsetID);
  }

  /**
   * Returns charset ID of corresponding to this SerDe's charset name.
   */
  public int getOracleCharsetID() {
    return oracleCharsetID;
  }

  /** Returns charset name of this SerDe's charset name. */
  public String getSerdeCharsetName() {
    return serdeCharsetName;
  }

  /** Returns 'true' if this SerDe's character set is AL32UTF8 (UTF-8) in Oracle */
  public boolean isOracleCharsetAL32UTF8() {
    return oracleCharsetID == ORACLE_CHARSET_AL32UTF8;
  }

  /**
   * Returns 'true' if this SerDe's character set has no known Oracle
   * character set ID.
   */
  public boolean isUnknownOracleCharset() {
    return oracleCharsetID == UNKNOWN_ORACLE_CHARSET;
  }

  /**
   * Returns Oracle character set ID representing this SerDe's character set
   * name. If no Oracle character set is known for this SerDe, it will return
   * {@code UNKNOWN_ORACLE_CHARSET}.
   *
   * @param serdeCharsetName The SerDe's character set name.
   * @return The Oracle character set ID based on character set name, or
   * UNKNOWN_ORACLE_CHARSET if character set name is unknown
   */
  private static int getOracleCharsetID(String serdeCharsetName) {
    int nlsCharsetID;

    // A String switch matches with equals and is case-sensitive; it depends on the constructor
    // having upper-cased the name already.
    switch (serdeCharsetName) {
    case SERDE_UTF8_CHARSET:
      nlsCharsetID = ORACLE_CHARSET_AL32UTF8;
      break;
    default:
      nlsCharsetID = UNKNOWN_ORACLE_CHARSET;
    }

    return nlsCharsetID;
  }

  /**
   * Returns an instance of the CSerdeParams object matching the SerDe and configuration.
   * @param serdeEnv SerDe environment
   * @param props properties passed to the SerDe
   * @param configuration configuration from hive
   * @return CSerdeParams object, or {@code null} if the CSerdeParams could not be created
   */
  static CSerdeParams newCSerdeParams(CSerdeEnv serdeEnv, Properties props, Configuration configuration) {
    CSerdeParams cserdeParams;
    // The environment object comes from newCSerdeEnv, and its runtime type decides which params
    // subclass is built.
    if( serdeEnv instanceof OpenCSVSerdeEnv ) {
      cserdeParams = new OpenCSVSerdeParams((OpenCSVSerdeEnv)serdeEnv, configuration, props);
    }
    else if( serdeEnv instanceof CSerdeReflectionEnv ) {
      // Building LazySerdeParams runs Hive's own parameter parsing through reflection; any
      // reflective failure arrives wrapped as an IOException and turns into a null result here.
      try {
        // Initialize LazySerDeParams
        cserdeParams = new LazySerdeParams((CSerdeReflectionEnv)serdeEnv, configuration, props);
      }
      catch (IOException e) {
        if (LOG.isDebugEnabled())
          LOG.debug("error getting CSerdeParams " + e.getMessage());
        return null;
      }
      // check for separator support needed
      if (null == ((LazySerdeParams)cserdeParams).getSeparators()) {
        return null;
      }
    }
    else {
      // A null environment or a plain CSerdeEnv fails both instanceof tests and ends here.
      return null;
    }

    // Both SerDe kinds pass through this check, so only AL32UTF8 is accepted; for example
    // serialization.encoding=GBK yields null even though the separators were read successfully.
    if (!cserdeParams.isOracleCharsetAL32UTF8()) {
      if (LOG.isDebugEnabled())
          LOG.debug("cmode unsupported charset=" + cserdeParams.getSerdeCharsetName());
        return null;
    }
    return cserdeParams;
  }

  /**
   * Returns a newCSerdeEnv for LazySerde
   * @param conf configuration from hive
   */
  static CSerdeReflectionEnv newCSerdeReflectionEnv(Configuration conf) {
    // Look up the newer LazySerDeParameters class
    Class<?> lazySerdeParamsClass =
        conf.getClassByNameOrNull("org.apache.hadoop.hive.serde2.lazy.LazySerDeParameters");

    // When the newer class exists, the constructor path is used and initSerdeParamsMethod is
    // passed as null. If any of its methods is missing, the code returns null without trying the
    // older API.
    if (null != lazySerdeParamsClass) {
      try {
        return new CSerdeReflectionEnv(
            lazySerdeParamsClass.getConstructor(Configuration.class, Properties.class, String.class),
            null,
            lazySerdeParamsClass.getDeclaredMethod("getSeparators"),
            lazySerdeParamsClass.getDeclaredMethod("isLastColumnTakesRest"),
            lazySerdeParamsClass.getDeclaredMethod("getNullSequence"),
            lazySerdeParamsClass.getDeclaredMethod("isEscaped"),
            lazySerdeParamsClass.getDeclaredMethod("getEscapeChar"),
            LazyUtils.class.getDeclaredMethod("getByte", new Class[] {String.class, byte.class }) );
      } catch (NoSuchMethodException e) {
        if (LOG.isWarnEnabled())
          LOG.warn("methods: " + e.getMessage());
        return null;
      }
    }

    // special case for old HIVE Serde APIs.
    try {
      Method             initSerdeParamsMethod;
      Class<?>           serdeParamsClass;
      initSerdeParamsMethod =
          LazySimpleSerDe.class.getDeclaredMethod("initSerdeParams",
                                new Class[] {Configuration.class, Properties.class, String.class});
      serdeParamsClass =
          conf.getClassByNameOrNull("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe$SerDeParameters");

      // Without the nested class the getters can't be looked up, even if initSerdeParams was
      // found.
      if (null == serdeParamsClass) {
        if (LOG.isWarnEnabled())
          LOG.warn("error getting old serde methods LazySimpleSerDe$SerDeParameters not found");
        return null;
      }
      // The older API takes getByte from LazySimpleSerDe, while the newer one takes it from
      // LazyUtils.
      return new CSerdeReflectionEnv(
          null,
          initSerdeParamsMethod,
          serdeParamsClass.getDeclaredMethod("getSeparators"),
          serdeParamsClass.getDeclaredMethod("isLastColumnTakesRest"),
          serdeParamsClass.getDeclaredMethod("getNullSequence"),
          serdeParamsClass.getDeclaredMethod("isEscaped"),
          serdeParamsClass.getDeclaredMethod("getEscapeChar"),
          LazySimpleSerDe.class.getDeclaredMethod("getByte", new Class[] {String.class, byte.class }));
    } catch (NoSuchMethodException e) {
      if (LOG.isWarnEnabled())
        LOG.warn("methods: " + e.getMessage());
    }
    
    // Reached only when a lookup in the older-API branch threw NoSuchMethodException.
    return null;
  }

  /**
   *
   * @param conf configuration parameters from Hive
   * @param serde SerDe class name
   * @return CSerdeEnv for a particular SerDe
   */
  static CSerdeEnv newCSerdeEnv(Configuration conf, String serde) {

    // Exact fully qualified names are compared, so any other SerDe, including a subclass of these,
    // gets null, which newCSerdeParams also turns into null.
    if ("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe".equals(serde)) {
      return newCSerdeReflectionEnv(conf);
    }

    if ("org.apache.hadoop.hive.serde2.OpenCSVSerde".equals(serde)) {
      return new OpenCSVSerdeEnv();
    }

    // unknown SerDe
    return null;
  }

  /**
   * SerDe methods for LazySimpleSerDe, which may use old Hive APIs.
   */
  static class CSerdeReflectionEnv extends CSerdeEnv {
    /**
     * Exactly one of lazyParamsConstructor and initSerdeParamsMethod is non-null, depending on
     * which lookup in newCSerdeReflectionEnv succeeded; getCSerdeParamsObj uses that to choose its
     * path.
     */
    private final Constructor<?>  lazyParamsConstructor;
    private final Method          initSerdeParamsMethod;
    private final Method          getSeparatorsMethod;
    private final Method          isLastColumnTakesRestMethod;
    private final Method          getNullSequenceMethod;
    private final Method          isEscapedMethod;
    private final Method          getEscapeCharMethod;
    private final Method          getByteMethod;

    /**
     * Only the static factory creates these, so the one-of-two invariant above is kept.
     */
    private CSerdeReflectionEnv(Constructor<?> lazyParamsConstructor,
        Method initSerdeParamsMethod,
        Method getSeparatorsMethod,
        Method isLastColumnTakesRestMethod,
        Method getNullSequenceMethod,
        Method isEscapedMethod,
        Method getEscapeCharMethod,
        Method getByteMethod) {
      this.lazyParamsConstructor = lazyParamsConstructor;
      this.initSerdeParamsMethod = initSerdeParamsMethod;
      this.getSeparatorsMethod = getSeparatorsMethod;
      this.isLastColumnTakesRestMethod = isLastColumnTakesRestMethod;
      this.getNullSequenceMethod = getNullSequenceMethod;
      this.isEscapedMethod = isEscapedMethod;
      this.getEscapeCharMethod = getEscapeCharMethod;
      this.getByteMethod = getByteMethod;
    }

    /**
     * Returns Hive's own parameter object, built from the configuration, the table properties and
     * the LazySimpleSerDe class name. The older method is invoked with no target object, which
     * Method.invoke allows only for a static method.
     */
    Object getCSerdeParamsObj(Configuration configuration, Properties props) throws IOException {
      try {
        final Object obj;
        Method m = getInitSerdeParamsMethod();
        if( null != m ) {
          obj =
            m.invoke(null, configuration, props, LazySimpleSerDe.class.getName());
        } else {
          Constructor<?> c = getLazyParamsConstructor();
          obj =
            c.newInstance(configuration, props, LazySimpleSerDe.class.getName());
        }
        return obj;
      } catch (IllegalAccessException |
          InstantiationException |
          InvocationTargetException e) {
        // Folding the three reflective exceptions into IOException lets callers handle one checked
        // type; newCSerdeParams maps it to null.
        throw new IOException(e);
      }
    }

    private Constructor<?> getLazyParamsConstructor() {
      return lazyParamsConstructor;
    }
    private Method  getInitSerdeParamsMethod() {
      return initSerdeParamsMethod;
    }
    /**
     * Each getter below invokes its Hive method on the object from getCSerdeParamsObj and unboxes
     * or casts the result; LazySerdeParams calls each of them once.
     */
    private byte[] getSeparators(Object lazySerDeParameters) throws IOException {
      try {
        return (byte[])getSeparatorsMethod.invoke(lazySerDeParameters);
      } catch (IllegalAccessException |
          InvocationTargetException e) {
        throw new IOException(e);
      }
    }
    private boolean isLastColumnTakesRest(Object lazySerDeParameters) throws IOException {
      try {
        return (Boolean)isLastColumnTakesRestMethod.invoke(lazySerDeParameters);
      } catch (IllegalAccessException |
          InvocationTargetException e) {
        throw new IOException(e);
      }
    }
    private Text getNullSequence(Object lazySerDeParameters) throws IOException {
      try {
        return (Text)getNullSequenceMethod.invoke(lazySerDeParameters);
      } catch (IllegalAccessException |
          InvocationTargetException e) {
        throw new IOException(e);
      }
    }
    private boolean isEscaped(Object lazySerDeParameters) throws IOException {
      try {
        return (Boolean)isEscapedMethod.invoke(lazySerDeParameters);
      } catch (IllegalAccessException |
          InvocationTargetException e) {
        throw new IOException(e);
      }
    }
    private byte getEscapeChar(Object lazySerDeParameters) throws IOException {
      try {
        return (Byte)getEscapeCharMethod.invoke(lazySerDeParameters);
      } catch (IllegalAccessException |
          InvocationTargetException e) {
        throw new IOException(e);
      }
    }
    /**
     * Invoked with no target object as a static helper; LazySerdeParams uses it to turn the
     * line.delim property into a byte, with '\n' as the default.
     */
    private byte getByte(String str, byte defaultValue) throws IOException {
      try {
        return (Byte)getByteMethod.invoke(null, str, defaultValue);
      } catch (IllegalAccessException |
          InvocationTargetException e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * Base marker type for both environments; the two constants are written into XaddelimType so the
   * receiver knows which SerDe layout the delimiters follow.
   */
  static class CSerdeEnv {
    static final int LAZY_SERDE_TYPE = 0;
    static final int OPENCSV_SERDE_TYPE = 1;
  }

  /**
   * SerDe methods for OpenCSVSerde which do not use Hive APIs.
   */
  static class OpenCSVSerdeEnv extends CSerdeEnv {
    /**
     * Takes only the first character of the value, so "||" gives '|'; an absent property gives the
     * default.
     */
    static char getProperty(Properties props, String name, char defaultValue) {
      String str;
      if ((str = props.getProperty(name)) != null) 
        return( str.charAt(0) );
      return( defaultValue );
    }
  }

  /**
   * Reads its settings straight from the table properties, so no Hive reflection is involved.
   */
  static class OpenCSVSerdeParams extends CSerdeParams {
    private static final Log LOG = LogFactory.getLog(OpenCSVSerdeParams.class);
    private final char quoteCharacter;
    private final char escapeCharacter;
    private final char separatorCharacter;
    /**
     * Defaults are a comma separator and a double quote for both the quote and the escape
     * character.
     */
    private OpenCSVSerdeParams(OpenCSVSerdeEnv serdeEnv,
                               Configuration conf, Properties props) {
      super(serdeEnv, props);
      separatorCharacter =
          OpenCSVSerdeEnv.getProperty(props, "separatorChar", ',');
      quoteCharacter =
          OpenCSVSerdeEnv.getProperty(props, "quoteChar", '"');
      escapeCharacter =
          OpenCSVSerdeEnv.getProperty(props, "escapeChar", '"');
    }
    @Override
    public XaddelimType getXaddelimType() {
      if (LOG.isDebugEnabled()) {
        LOG.debug("OpenCSVSerdeParams: quoteChar=" + quoteCharacter +
            " escapeChar=" + escapeCharacter +
            " separaterChar=" + separatorCharacter +
            " oracleCharsetID=" + oracleCharsetID);
      }
      // Each character is encoded in the SerDe charset, so a non-ASCII character can become
      // several bytes; ',' in UTF-8 becomes one byte.
      try {
        XaddelimType xad = new XaddelimType();
        initXaddelimType(xad);
        xad.setSerdeType(CSerdeEnv.OPENCSV_SERDE_TYPE);
        xad.setQuoteCharacter(String.valueOf(quoteCharacter).getBytes(getSerdeCharsetName()));
        xad.setEscapeCharacter(String.valueOf(escapeCharacter).getBytes(getSerdeCharsetName()));
        xad.setSeparatorCharacter(String.valueOf(separatorCharacter).getBytes(getSerdeCharsetName()));
        return xad;
      }
      catch (UnsupportedEncodingException ex) {
      }
      // Reached only when the JVM does not support the charset name.
      return null;
    }

    @Override
    public boolean isCompatibleWith(CSerdeParams other) {
      // Params of the other SerDe kind are never compatible, even if their characters happen to
      // match.
      if (!(other instanceof OpenCSVSerdeParams))
        return false;

      // Only the three characters are compared; the charset is not part of the comparison here,
      // unlike the lazy subclass.
      return quoteCharacter == ((OpenCSVSerdeParams)other).getQuoteCharacter() &&
          escapeCharacter == ((OpenCSVSerdeParams)other).getEscapeCharacter() &&
          separatorCharacter == ((OpenCSVSerdeParams)other).getSeparatorCharacter();
    }
    public char getQuoteCharacter() {
      return quoteCharacter;
    }
    public char getEscapeCharacter() {
      return escapeCharacter;
    }
    public char getSeparatorCharacter() {
      return separatorCharacter;
    }
  }

  /**
   * All values are copied out of Hive's parameter object once, at construction, so later getters
   * and getXaddelimType need no reflection.
   */
  static class LazySerdeParams extends CSerdeParams {
    private static final Log LOG = LogFactory.getLog(LazySerdeParams.class);
    private final byte[] separators;
    private final Text nullSequence;
    private final boolean isLastColumnTakesRest;
    private final boolean isEscaped;
    private final byte escapeChar;
    /**
     * Comes from the line.delim table property rather than from Hive's parameter object.
     */
    private final byte lineDelimiter;

    private LazySerdeParams(CSerdeReflectionEnv serdeEnv,
                            Configuration configuration, Properties tableProperties)
        throws IOException {
      super(serdeEnv, tableProperties);

      // Whether this uses the newer constructor or the older static method depends on which
      // handles the environment holds.
      Object serdeParamsObj = serdeEnv.getCSerdeParamsObj(configuration, tableProperties);

      separators = serdeEnv.getSeparators(serdeParamsObj);
      isLastColumnTakesRest = serdeEnv.isLastColumnTakesRest(serdeParamsObj);
      nullSequence = serdeEnv.getNullSequence(serdeParamsObj);
      isEscaped = serdeEnv.isEscaped(serdeParamsObj);
      escapeChar = serdeEnv.getEscapeChar(serdeParamsObj);
      // An absent line.delim gives '\n'.
      lineDelimiter =
          serdeEnv.getByte(tableProperties.getProperty("line.delim"), (byte) '\n');
    }

    @Override
    public XaddelimType getXaddelimType() {
      XaddelimType xad = new XaddelimType();
      initXaddelimType(xad);
      xad.setSerdeType(CSerdeEnv.LAZY_SERDE_TYPE);
      // The three delimiters read from separators indexes 0, 1 and 2.
      xad.setFieldDelimiter(getFieldDelimiter());
      xad.setCollectionDelimiter(getCollectionDelimiter());
      xad.setMapKeyDelimiter(getMapKeyDelimiter());
      xad.setLineDelimiter(getLineDelimiter());

      // A null or zero-length sequence leaves the null string unset on xad.
      if (null != nullSequence && nullSequence.getLength() > 0)
      {
        if (LOG.isDebugEnabled())
          LOG.debug("C-mode nullSequence=" + nullSequence);

        try {
          // Encoded with the SerDe charset, so a null sequence such as "\N" becomes two bytes in
          // UTF-8.
          xad.setNullString(nullSequence.toString().getBytes(getSerdeCharsetName()));
        }
        catch (UnsupportedEncodingException ex) {
          if (LOG.isDebugEnabled())
            LOG.debug("C-mode nullSequence=" + nullSequence, ex);
          return null;
        }
      }
      // The escape byte is sent only when escaping is on; otherwise xad keeps whatever default
      // XaddelimType has.
      if (isEscaped())
        xad.setEscapeChar(getEscapeChar());

      if (LOG.isDebugEnabled()) {
        LOG.debug("LazySimpleSerdeParam: fieldDelim=" + xad.getFieldDelimiter() +
            " collDelim=" + xad.getCollectionDelimiter() +
            " mapkeyDelim=" + xad.getMapKeyDelimiter() +
            " lineDelim=" + xad.getLineDelimiter() + " nullSequence=" + nullSequence +
            " oracleCharsetID=" + xad.getOracleCharsetID() +
            " escapeChar=" + escapeChar);
      }
      return xad;
    }

    @Override
    public boolean isCompatibleWith(CSerdeParams other) {
      if (!(other instanceof LazySerdeParams))
        return false;

      // Compares the four delimiters, the null sequence and the charset ID; the escape settings
      // and the last-column flag are not compared.
      return getFieldDelimiter() == ((LazySerdeParams) other).getFieldDelimiter() &&
          getCollectionDelimiter() == ((LazySerdeParams) other).getCollectionDelimiter() &&
          getMapKeyDelimiter() == ((LazySerdeParams) other).getMapKeyDelimiter() &&
          getLineDelimiter() == ((LazySerdeParams) other).getLineDelimiter() &&
          getNullSequence().equals(((LazySerdeParams) other).getNullSequence()) &&
          getOracleCharsetID() == ((LazySerdeParams) other).getOracleCharsetID();
    }

    boolean isLastColumnTakesRest() {
      return isLastColumnTakesRest;
    }

    Text getNullSequence() {
      return nullSequence;
    }

    boolean isEscaped() {
      return isEscaped;
    }

    byte getEscapeChar() {
      return escapeChar;
    }

    byte getLineDelimiter() {
      return lineDelimiter;
    }

    /**
     * Indexes into Hive's separators array: 0 separates fields, 1 separates collection items and 2
     * separates map keys from values. At least three entries must be present.
     */
    byte getFieldDelimiter() {
      return separators[0];
    }

    byte getCollectionDelimiter() {
      return separators[1];
    }

    byte getMapKeyDelimiter() {
      return separators[2];
    }
    /**
     * newCSerdeParams checks this for null before accepting the params.
     */
    byte[] getSeparators() {
      return separators;
    }
  }
}
