package oracle.hadoop.sql.xadxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.JXADException.CODE;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.messages.HSqlMessage.MSG;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Xad Business Logic Utilities
 */
public class XadUtils
	{
	private static final Log LOG = LogFactory.getLog(XadUtils.class);
	/**
	 * A classpath resource, loaded through the XadUtils class loader.
	 */
	private static final String XADDOC_SCHEMA = "oracle/hadoop/sql/xadxml/xaddoc.xsd";
	
	/**
	 * getDataMode accepts only 1 and 2; any other value maps to 0.
	 */
	public static final int SESSION_DATAMODE_DATAPUMP = 1;
	public static final int SESSION_DATAMODE_TEXT = 2;
	public static final int SESSION_DATAMODE_INVALID = 0; 
			
	
	public static XaddocType getXaddoc(InputStream xaddocIn, Properties accessParms) 
			throws JAXBException, SAXException, XMLStreamException 
		{
		// Validation follows JXAD_VALIDATE_XML in accessParms; a value that cannot be parsed there
		// throws BooleanParseException before any parsing.
		return getXaddoc(xaddocIn, getJXADValidateXml(accessParms));
		}

	/*
	 * Thread local static XML data structures
	 */
	private static final ThreadLocal<JAXBContext> JAXB_CONTEXT_TL = new ThreadLocal<JAXBContext>();
	private static final ThreadLocal<Schema> XADDOC_SCHEMA_TL = new ThreadLocal<Schema>();
	private static final ThreadLocal<XMLInputFactory> XML_INPUT_FACTORY_TL = 
			new ThreadLocal<XMLInputFactory>();
	private static final ThreadLocal<DocumentBuilderFactory> DOC_BUILDER_FACTORY_TL = 
			new ThreadLocal<DocumentBuilderFactory>();
	
	
	
	/**                      
	 * Access Parameters Management
	 * 
	 * Access Parameters are passed to the agent/MT as properties
	 */		
	public final static String ORA_ACCESS_PARAM_PREFIX       = "com.oracle.bigdata.";

	/**
	 * Prefix for internal access parameters.
	 */
	public final static String ORA_INT_ACCESS_PARAM_PREFIX = "com.oracle.bigdata.int.";
	
	/**
	 *  Hive/Map-Reduce configuration list - properties that may be copied into the configuration
	 */
	public final static String PROP_LIST = "com.oracle.bigdata.conf.prop_list";
	
	/**
	 * Indicates whether ANY access parameter may be copied into the Hive/Map-Reduce configuration.
	 */
	public final static String PROP_MOD = "com.oracle.bigdata.conf.prop_mod";
	
	/**
	 * Default behavior for {@link #PROP_MOD}
	 */
	public final static boolean PROP_MOD_DEFAULT = false;
	

	/**
	 * Access Parameter to set XadUtils#getJXADValidateXml
	 */
	public static final String JXAD_VALIDATE_XML = ORA_ACCESS_PARAM_PREFIX + "jxad.validate_xml";
	
	/**
	 * Default behavior for XadUtils#getJXADValidateXml.
	 */
	public static final boolean JXAD_VALIDATE_XML_DEFAULT = false;

	/**
	 * Access parameter enabling BDSQL mode.
	 */
	public static final String JXAD_BDSQL_ENABLED = "bigdatasql.enabled";
	public static final boolean JXAD_BDSQL_ENABLED_DEFAULT = false;
	
	public static final String HMS_DOAS_LOGIN_USER = "hms_doas_login_user";
	public static final boolean HMS_DOAS_LOGIN_USER_DEFAULT = true;

	/**
	 * Access Parameter to set XadUtils#isOrcParquetSiEnabled
	 */
	public static final String ORC_PARQUET_SI_ENABLED = "orc_parquet_si.enabled";
	public static boolean ORC_PARQUET_SI_ENABLED_DEFAULT = false;


	/**
	 * Access Parameter to set XadUtils#isPruneEmptySplits; when true, empty splits are pruned.
	 */
	public static final String PRUNE_EMPTY_SPLITS = "prune_empty_splits";
	public static final boolean PRUNE_EMPTY_SPLITS_DEFAULT = true;

	/**
	 * Runtime exception thrown when a boolean access parameter cannot be parsed.
	 * 
	 * @see XadUtils#caseInsensitiveGetBoolean(Properties, String, boolean, boolean)
	 */
	public final static class BooleanParseException
		extends RuntimeException
		{
		/**
		 * Unchecked, so the getters that pass defaultOnParseError false can raise it without declaring it.
		 */
		public BooleanParseException(String msg)
			{ super(msg); }
		
		public BooleanParseException(MSG key, Object... args)
			{ this(HSqlMessage.getString(key, args)); }
		}

	/**
	 * Access Parameter Keys
	 */
	public static final String EXPDIR_ACCESS_PARAM        = ORA_ACCESS_PARAM_PREFIX + "expanddir";
	public static final String CLASS_ACCESS_PARAM         = ORA_ACCESS_PARAM_PREFIX + "class";
	public static final String MAXLEN_ACCESS_PARAM        = ORA_ACCESS_PARAM_PREFIX + "maxlen";
	public static final String DATEMASK_ACCESS_PARAM      = ORA_ACCESS_PARAM_PREFIX + "datemask";
	public static final String COLMAP_ACCESS_PARAM        = ORA_ACCESS_PARAM_PREFIX + "colmap";
	public static final String OVERFLOW_ACCESS_PARAM      = ORA_ACCESS_PARAM_PREFIX + "overflow";
	public static final String ERROROPT_ACCESS_PARAM      = ORA_ACCESS_PARAM_PREFIX + "erroropt";
	public static final String TABLENAME_ACCESS_PARAM     = ORA_ACCESS_PARAM_PREFIX + "tablename";
	public static final String FIELDS_ACCESS_PARAM        = ORA_ACCESS_PARAM_PREFIX + "fields";
	public static final String ROWFORMAT_ACCESS_PARAM     = ORA_ACCESS_PARAM_PREFIX + "rowformat";
	public static final String FILEFORMAT_ACCESS_PARAM    = ORA_ACCESS_PARAM_PREFIX + "fileformat";
	public static final String TBLPROPERTIES_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "tblproperties";
	public static final String FIELDCOUNT_ACCESS_PARAM    = ORA_ACCESS_PARAM_PREFIX + "fieldcount";
	public static final String PPR_ACCESS_PARAM           = ORA_ACCESS_PARAM_PREFIX + "ppr";
	public static final String PPD_ACCESS_PARAM           = ORA_ACCESS_PARAM_PREFIX + "ppd";
	public static final String PPD_FORCE_FETCH_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "ppd.forcefetch";

	/**
	 * Enables caching of serde properties.
	 */
	public static final String SERDE_CACHE_PROP_ENABLED   = ORA_ACCESS_PARAM_PREFIX + "serdepropcache";
	
	/*
	 * Test parameter, not for production use; can force host selection.
	 */
	public static final String TEST_HOSTS             = ORA_ACCESS_PARAM_PREFIX + "test.hosts";
	
	/*
	 * Hive Partition Batching
	 */
	public static final String PART_BATCH_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "partbatch";

	/**
	 * MDF Degree of Parallelism
	 * 
	 * @see #SF_MAX_DOP_ACCESS_PARAM
	 */
	public static final String MDF_MAX_DOP_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "mdfdop";

	/**
	 * Max degree of parallelism used by the agent.
	 * 
	 * @see #MDF_MAX_DOP_ACCESS_PARAM
	 */
	public static final String SF_MAX_DOP_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "sfdop";

	  /**
	   * Controls the HBase binary key check.
	   */
	  public static final String HBASE_BINARY_KEY_CHECK_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "hbase.binarykeycheck";
	
	  /**
	   * Controls validation of partition pruning filters.
	   */
	  public static final String PPR_FILTER_VALIDATE_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "validatepprfilters";

	  /**
	   * Controls validation of splits.
	   */
	  public static final String VALIDATE_SPLITS_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "validate_splits";


	
	
	/**
	 * Default field count.
	 */
	public static final int DEFAULT_FIELD_COUNT = 100;

	/*
	 * Maximum field count.
	 */
	public static final int MAX_FIELD_COUNT     = 1000;

	/**
	 * Handling of Hive's default partition value.
	 */
	public enum HIVE_DEFAULT_PARTITION_HANDLING { ERROR, IGNORE, REPLACE };
	public static final HIVE_DEFAULT_PARTITION_HANDLING DEFAULT_HIVE_DEFAULTPART_HANDLING = HIVE_DEFAULT_PARTITION_HANDLING.REPLACE;
	public static final String HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM = 
		ORA_ACCESS_PARAM_PREFIX + "hive.defaultPartition.handling";
	
	public static final String PERF_STRICT_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "perf.strict";
	public static final boolean DEFAULT_PERF_STRICT = false;

	/**
	 * Enables Datapump file optimization. The default is true.
	 */
	public static final String JXAD_DPFILE_OPT_ACCESS_PARAM = ORA_ACCESS_PARAM_PREFIX + "jxad.dpFileOptimization";
	public static final boolean DEFAULT_JXAD_DPFILE_OPT = true;

	public static final String PARQUET_OPTION = ORA_ACCESS_PARAM_PREFIX + "useOracleParquet";
	public static final boolean DEF_PARQUET_OPT = true;
	
	/*
	 * Enables decimal predicate pushdown in the Oracle Parquet reader.
	 */
	public static final String OPARQ_ENABLE_DECIMAL_PPD = ORA_ACCESS_PARAM_PREFIX + "oparquet.enableDecimalPPD";
	public static final boolean DEF_OPARQ_ENABLE_DECIMAL_PPD = true;

	public static final String OEP_ONS_OPTION = ORA_ACCESS_PARAM_PREFIX + "useOEPOracleNumberSupport";
	public static final boolean DEF_OEP_ONS_OPT = true;
	
	/**
	 * Both internal keys lie under ORA_ACCESS_PARAM_PREFIX, so they are never copied into the
	 * Hadoop configuration.
	 */
	public static final String NUMREFCOLS_ACCESS_PARAM = ORA_INT_ACCESS_PARAM_PREFIX + "numrefcols";
	public static final String REFCOLOFF_ACCESS_PARAM = ORA_INT_ACCESS_PARAM_PREFIX + "refcoloff";


	/**
	 * Get the handling for hive's __HIVE_DEFAULT_PARTITION__ string value.
	 * @param jxadProperties
	 * @return handling scheme, default is replace
	 * @throws JXADException
	 */
	public static
	HIVE_DEFAULT_PARTITION_HANDLING getHiveDefaultPartitionHandling(Properties jxadProperties)
		throws JXADException
		{
		String propVal = jxadProperties.getProperty(HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM);
		// When the key is absent the handling is REPLACE.
		if(null == propVal) {return DEFAULT_HIVE_DEFAULTPART_HANDLING;}
		HIVE_DEFAULT_PARTITION_HANDLING retval;
		try
		  {
		  // Trimmed and upper-cased, so " ignore " selects IGNORE. Any name outside ERROR, IGNORE
		  // and REPLACE is wrapped in a JXADException.
		  retval = HIVE_DEFAULT_PARTITION_HANDLING.valueOf(propVal.trim().toUpperCase());
		  }
		catch(IllegalArgumentException ila)
		  {
		  throw new JXADException(CODE.XADDOC, ila, HSqlMessage.MSG.GENERIC_INVALID_VALUE, HIVE_DEFAULTPART_HANDLING_ACCESS_PARAM, propVal);
		  }
		return retval;
		}

	/**
	 * See PERF_STRICT_ACCESS_PARAM
	 * @param p assumes access parameters 
	 */
   public static boolean isPerformanceModeStrict(Properties p)
      {
      return caseInsensitiveGetBoolean(p, PERF_STRICT_ACCESS_PARAM,
    		  DEFAULT_PERF_STRICT, true);
      }

	/**
	 * See JXAD_DPFILE_OPT_ACCESS_PARAM
	 * @param p assumes access parameters 
	 */
   public static boolean isDpFileOptimizationAllowed(Properties p)
      {
      return caseInsensitiveGetBoolean(p, JXAD_DPFILE_OPT_ACCESS_PARAM,
    		  DEFAULT_JXAD_DPFILE_OPT, true);
      }

   /**
    * Return true if Oracle optimized parquet reader is allowed to be used.
    */
public static boolean isOracleParquetOptimizationAllowed(Properties p, Properties locProps)
{
	// Precedence is p over locProps over DEF_PARQUET_OPT. A value that cannot be parsed at either
	// level falls back to the level below instead of throwing. For example, locProps false and p
	// unset gives false; p "TRUE" gives true whatever locProps holds.
	boolean locValue = caseInsensitiveGetBoolean(locProps, PARQUET_OPTION, DEF_PARQUET_OPT, true);
	return caseInsensitiveGetBoolean(p, PARQUET_OPTION, locValue, true);
}

   /**
    * Return true if PPD is supported for decimal types
    */
public static boolean isOracleParquetDecimalPPDEnabled(Properties p, Properties locProps)
{
   // Decimal PPD is always false when the Oracle Parquet reader is off, whatever
   // OPARQ_ENABLE_DECIMAL_PPD says. Otherwise it uses the same p-over-locProps precedence.
   if(!isOracleParquetOptimizationAllowed(p,locProps)) { return false; }
	boolean locValue = caseInsensitiveGetBoolean(locProps, OPARQ_ENABLE_DECIMAL_PPD, DEF_OPARQ_ENABLE_DECIMAL_PPD, true);
	return caseInsensitiveGetBoolean(p, OPARQ_ENABLE_DECIMAL_PPD, locValue, true);
}

public static boolean isOEPOraNUMBERSupportAllowed(Properties p, Properties locProps)
{
	// Same precedence as the Parquet option: p, then locProps, then DEF_OEP_ONS_OPT.
	boolean locValue = caseInsensitiveGetBoolean(locProps, OEP_ONS_OPTION, DEF_OEP_ONS_OPT, true);
	return caseInsensitiveGetBoolean(p, OEP_ONS_OPTION, locValue, true);
}

  /**
   * Reads the number of reference columns from the access parameters.
   *
	 * @param p access parameters
	 * @return the number, or null if not set
	 * @throws JXADException for a number format error
	 */
   public static Integer getNumRefCols(Properties p)
     throws JXADException
     {
     final String numRefColsStr = p.getProperty(NUMREFCOLS_ACCESS_PARAM);
     if(null != numRefColsStr)
       {
       try
         {
         // Returns null only when the key is absent; a value that is present but not a number
         // throws.
         return new Integer(numRefColsStr);
         }
       catch(NumberFormatException nfe)
         {
         throw new JXADException(CODE.INTERNAL, MSG.GENERAL, 
            "NumberFormatException " 
             + NUMREFCOLS_ACCESS_PARAM + "=" + numRefColsStr 
             + " cannot be parsed", 
             nfe);
         }
       }
     return null;
     }

  /**
   * Reads the comma separated reference column offsets from the access parameters.
   *
	 * @param p access parameters
	 * @throws JXADException for a number format error
	 */
   public static List<Integer> getRefColOffSets(Properties p)
     throws JXADException
     {
     List<Integer> offsets = new ArrayList<Integer>();
     final String refColOffsString = p.getProperty(REFCOLOFF_ACCESS_PARAM);
     if(null != refColOffsString)
       {
       // Blank entries are skipped, so "1,,2, " gives [1, 2]. Each entry is trimmed before it is
       // parsed.
       final String[] intOffsetStrings = refColOffsString.split(",");
       for(String val : intOffsetStrings)
         {
         if(0 == (val = val.trim()).length()) { continue; }
         try
           {
           offsets.add(new Integer(val));
           }
         catch(NumberFormatException nfe)
           {
           throw new JXADException(CODE.INTERNAL, MSG.GENERAL, 
             "refcoloff NumberFormatException" + 
                " val=" + val + " cannot be parsed", nfe);
           }
         }
       }
     // The result is always unmodifiable, also when empty.
     return (0 == offsets.size()) 
      ? Collections.unmodifiableList(Collections.<Integer>emptyList())
      : Collections.unmodifiableList(offsets)
      ;
     }
   
   public static XadtableType.RefColList
   getRefColList(Properties jxadProperties, XadtableType xtable)
   	throws JXADException
      {
      final XadtableType.RefColList reflist = xtable.getRefColList();
      // Without a reference column list there is nothing to narrow, so the access parameters are
      // not read.
      if(null == reflist) { return reflist; }
      
      final Integer numRefCols = getNumRefCols(jxadProperties);
      // Without numrefcols the original list is returned unchanged.
      if(null == numRefCols){ return reflist; }

      // The checks run in this order: a negative count is rejected, 0 gives an empty list, a count
      // equal to the original size gives the original list, and a larger count is rejected. Only a
      // smaller count reaches the offset lookup.
      if(numRefCols < 0)
         {
         throw new JXADException(
            CODE.INTERNAL, MSG.GENERAL, 
            "numrefcols " + numRefCols + 
            " cannot be negative");
         }

      final XadtableType.RefColList newList = 
         new ObjectFactory().createXadtableTypeRefColList();
      final List<String> refCols = newList.getRefCol();

      final int refCountSize = reflist.getRefCol().size();
      
      //if no refcols are requested, return the empty list
      if(0 == numRefCols)
         { return newList; }
      
      if(numRefCols == refCountSize)
        { return reflist; }
      
      if(numRefCols > refCountSize)
         {
         throw new JXADException(
               CODE.INTERNAL, MSG.GENERAL, 
               "numrefcols " + numRefCols + 
               " out of sync with orignal refcollist size " + refCountSize);
         }
      
      // A smaller count needs exactly numrefcols offsets. Example: the original list has 5
      // entries, numrefcols=2 and refcoloff="3, 0" give the names of base table columns 3 and 0,
      // in that order.
      final List<Integer> colOffsets = getRefColOffSets(jxadProperties);
      if(numRefCols != colOffsets.size())
        {
        throw new JXADException(
          CODE.INTERNAL, MSG.GENERAL, 
          "numrefcols " + numRefCols + 
          " != refcoloff size " + colOffsets.size());
        }

      //the name of the referenced cols are taken from the base table
      final List<ColType> baseTableCols = xtable.getColList().getCol();
      for(Integer colOff: colOffsets)
        {
        // Offsets index the base table column list; an offset outside it raises
        // IndexOutOfBoundsException from List.get.
        refCols.add(baseTableCols.get(colOff).getName());
        }
      
      return newList;
      }

   /**
    * @param p
    * @param defVal default if the property is not set.
    * @param defaultOnParseError true if, when the value cannot be parsed, the default value is returned,
    *   otherwise a {@link BooleanParseException} is thrown.
    * @return the parsed value, or the default
    */
   public static boolean
   caseInsensitiveGetBoolean(Properties p, String key, boolean defVal, boolean defaultOnParseError)
    throws BooleanParseException
      {
      // Only "true" or "false" in any letter case is recognised, with no trimming, so " true",
      // "yes" or "1" cannot be parsed. An absent key always gives defVal. A value that cannot be
      // parsed gives defVal when defaultOnParseError is true, and throws BooleanParseException when it is
      // false.
      final String valStr = p.getProperty(key);
      if(null == valStr) { return defVal; }
      else if(Boolean.TRUE.toString().equalsIgnoreCase(valStr))
         { return true;  }
      else if(Boolean.FALSE.toString().equalsIgnoreCase(valStr))
         { return false; }
      else if(defaultOnParseError)
         { return defVal; }
      else
         { throw new BooleanParseException(MSG.GENERIC_INVALID_VALUE, key, valStr); }
      }

   /**
    * Copies access parameters into the Hadoop configuration.
    * 
    * @param p local parms to evaluate
    * @param jxAdParms parms controlling which parameters are copied
    * @param configuration hadoop conf where parms are copied to
    * @throws BooleanParseException parse error.
    */
   public static void copyAccessParametersToConf(Properties p, Properties jxAdParms, Configuration configuration)
     throws BooleanParseException
       {
       /*
        * Unless PROP_MOD allows all parameters, only those
        * named in PROP_LIST are copied
        */
       final boolean copyAllParameters = 
          XadUtils.caseInsensitiveGetBoolean(jxAdParms, PROP_MOD, 
          PROP_MOD_DEFAULT, 
          /* throw on an unparsable value */ 
          false);

       // Stays null when every parameter may be copied; it is only read when copyAllParameters is
       // false.
       final Collection<String> propPrefixes;
       if(copyAllParameters)
         { propPrefixes = null; }
       else
         {
         final String propListStr = jxAdParms.getProperty(PROP_LIST, null);
         // When PROP_MOD is false and PROP_LIST is unset, nothing is copied at all.
         if(null == propListStr) 
         {
         if(LOG.isDebugEnabled())
            { LOG.debug("Hadoop/Hive configuration filter rejects all access parameters (" + PROP_LIST + " is empty)"); }
           return;
            }
            
         // Hadoop's split breaks on commas not escaped by a backslash, and unEscapeString then
         // removes the escapes. So the list a.b,c\,d gives the entries "a.b" and "c,d", and each
         // entry is then used as a prefix.
         final String[] propStrings = StringUtils.split(propListStr);
         propPrefixes = new ArrayList<String>(propStrings.length);
         for(String propName: propStrings)
          {
          propPrefixes.add(StringUtils.unEscapeString(propName));
          }
         }

       final Collection<String> jxadPrefix = new ArrayList<String>(1);
       jxadPrefix.add(ORA_ACCESS_PARAM_PREFIX);
       
       // Each property is tested in turn. A name under ORA_ACCESS_PARAM_PREFIX, including the
       // internal ORA_INT_ACCESS_PARAM_PREFIX names, is always rejected, even when PROP_MOD is
       // true or PROP_LIST lists it. Keys without that prefix, such as "prune_empty_splits" or
       // "bigdatasql.enabled", pass this first test and can be copied.
       for(String propName: p.stringPropertyNames())
          {
          boolean accepted = false;
          // The labelled block lets the first decisive test end the checks. A prefix hit leaves
          // accepted false, and a PROP_LIST hit or PROP_MOD set it to true.
          checks:
             {
             //BigDataSQL Access Parameters, always excluded
             for(String prefix: jxadPrefix)
               { 
               if(matchesPrefix(propName, prefix)) 
                 { break checks; }
               }
            
             if(!copyAllParameters)
            {
               for(String propPrefix: propPrefixes)
               {
               if(matchesPrefix(propName, propPrefix)) { accepted = true; break checks; }
            }
               }
            else
               {
               //all parameters may be copied
               accepted = true;
               break checks;
               }
            }//checks

         if(accepted)
            {
            if(LOG.isDebugEnabled())
              { LOG.debug("Hadoop/Hive configuration filter accepts access parameter " + propName); }

            configuration.set(propName,p.getProperty(propName));
            }
         else
            {
            if(LOG.isDebugEnabled())
              { LOG.debug("Hadoop/Hive configuration filter rejects access parameter " + propName); }
            }

          }
       }

   /**
    * Tests whether a property equals the prefix or lies under it.
    * A prefix ending in '.' matches any property starting with it;
    * otherwise the property must equal the prefix or continue with '.'.
    * 
    * @param testString a property to test
    * @param prefix prefix to test
    * @return true if properties match
    */
	private static boolean matchesPrefix(String testString, String prefix)
		{
		// A null property or prefix is treated as an empty string, so this never throws on null.
		if(null == testString) { testString = ""; }
		if(null == prefix) { prefix = ""; }

		// A prefix ending in '.' matches everything below it, so "com.oracle.bigdata." matches
		// "com.oracle.bigdata.class". Otherwise "mapreduce.job" matches "mapreduce.job" and
		// "mapreduce.job.name" but not "mapreduce.jobtracker".
		if(prefix.endsWith("."))
		   {
		   // The prefix is wrapped in \Q...\E so that its dots and other regex characters are
		   // matched literally.
		   return testString.matches("^\\Q" + prefix + "\\E.*$"); 
		   }
		else
		   { 
		  return testString.matches("^\\Q" + prefix + "\\E(?:\\..*)?$"); 
		   }
		}

	public static boolean isHiveDriver(XaddocType xaddoc) {
		// False for a null doc, a null session or an unset driver.
		if (xaddoc == null) {
			return false;
		}
		XadsessionType xadsession = xaddoc.getXadsession();
		if (xadsession != null && xadsession.getDriver() != null) {
			return xadsession.getDriver() == DriverType.HIVE;
		}
		return false;
	}

	public static boolean isHDFSDriver(XaddocType xaddoc) {
		if (xaddoc == null) {
			return false;
		}
		XadsessionType xadsession = xaddoc.getXadsession();
		if (xadsession != null && xadsession.getDriver() != null) {
			return xadsession.getDriver() == DriverType.HDFS;
		}
		return false;
	}

	public static boolean isExternal(XadsessionType xSession) {
		// isExternal defaults to true when unset; xSession itself must not be null.
		if(null != xSession.isExternal)
			return xSession.isExternal;
		return true;
	}

	/**
	 * isPartitioned defaults to false when unset.
	 */
	public static boolean isPartitionedExternal(XadsessionType xSession) {
		if(null != xSession.isPartitioned)
			return xSession.isPartitioned;
		return false;
	}

	/**
	 * Method to get dataMode from the xadsession object
	 *
	 * @param xadsession
     * @return the data mode, or SESSION_DATAMODE_INVALID
     */
	public static int getDataMode(XadsessionType xadsession) {

		try {
			// A null session, a missing or non-numeric dataMode, or a number other than 1 or 2 all
			// give SESSION_DATAMODE_INVALID (0); this never throws for these cases.
			int dataMode = Integer.valueOf(xadsession.dataMode);
			if (XadUtils.SESSION_DATAMODE_DATAPUMP ==  dataMode ||
					XadUtils.SESSION_DATAMODE_TEXT == dataMode) {
				return dataMode;
			}
		} catch (NullPointerException npe) {
			if (LOG.isDebugEnabled()) {
				String errMsg = HSqlMessage.getString(MSG.XADDOC_INVALID_VALUE,
						"/xaddoc/xadsession",
						"null");
				LOG.debug(errMsg);
			}
		} catch (NumberFormatException nfe) {
			if (LOG.isDebugEnabled()) {
				String errMsg = HSqlMessage.getString(MSG.XADDOC_INVALID_VALUE,
						"/xaddoc/xadsession/DataMode",
						xadsession.dataMode + "");
				LOG.debug(errMsg);
			}
		}

		return XadUtils.SESSION_DATAMODE_INVALID;
	}

	public static XadsessionType getXadsession(XaddocType xaddoc) {

        if(xaddoc == null) {
            throw new NullPointerException();
        }

		// A missing session is only logged, and null is returned to the caller.
		XadsessionType xadsession = xaddoc.getXadsession();
		if(null == xadsession)
			LOG.error("<xaddoc> is not valid, <xadsession> not found");

		return xadsession;
	}

	/**
	 * A null session gives an empty Properties object, not null.
	 */
	public static Properties getAccessParameters(XadsessionType xadsession) {
        Properties p = new Properties();

        // There is no AccessParameterList, so just flag it gracefully
        if(null != xadsession) {
			AccessParamListType paramList = xadsession.getAccessParamList();
            if (null != paramList) {
                // A later entry with the same prop replaces an earlier one. Properties rejects a
                // null key or value with a NullPointerException.
                for (AccessParamType ap: paramList.getAccessParam()) {
                    p.put(ap.getProp(), ap.getVal());
                }
            }
		} else {
            LOG.debug("xadsession was null, no AccessParameterList");
        }
        return p;
    }

	/**
	 * {@link XadUtils#JXAD_VALIDATE_XML}
	 * {@link XadUtils#JXAD_VALIDATE_XML_DEFAULT}
	 * @param p assumes server access parameters
	 * @return true if the xaddoc should be validated against the schema
	 */
	public static boolean getJXADValidateXml(Properties p)
		{
		return caseInsensitiveGetBoolean(p, JXAD_VALIDATE_XML, 
		           JXAD_VALIDATE_XML_DEFAULT, 
		           /* throw on an unparsable value */ 
		           false);
		}

	public static boolean isBDSqlEnabled(Properties p)
		{
		return caseInsensitiveGetBoolean(p, JXAD_BDSQL_ENABLED, 
		           JXAD_BDSQL_ENABLED_DEFAULT, 
		           /* throw on an unparsable value */ 
		           false);
		}

	public static boolean hmsDoAsLoginUser(Properties p)
	{
		return caseInsensitiveGetBoolean(p, HMS_DOAS_LOGIN_USER,
				HMS_DOAS_LOGIN_USER_DEFAULT,
				/* throw on an unparsable value */
				false);
	}

	/**
	 * {@link XadUtils#ORC_PARQUET_SI_ENABLED}
	 * {@link XadUtils#ORC_PARQUET_SI_ENABLED_DEFAULT}
	 * @param p assumes access parameters
	 * @return true if ORC/Parquet SI is enabled
	 */
	public static boolean isOrcParquetSiEnabled(Properties p)
	{
		return caseInsensitiveGetBoolean(p, ORC_PARQUET_SI_ENABLED,
				ORC_PARQUET_SI_ENABLED_DEFAULT,
				/* throw on an unparsable value */
				false);
	}

	/**
	 * @param p assume access parameters
	 * @return true if empty splits should be pruned
     */
	public static boolean isPruneEmptySplits(Properties p)
		{
		return caseInsensitiveGetBoolean(p, PRUNE_EMPTY_SPLITS, 
		           PRUNE_EMPTY_SPLITS_DEFAULT, 
		           /* throw on an unparsable value */ 
		           false);
		}
	
	/**
	 * Gets the Filter Map from the XADDOC object (from the filter object)
	 * Note that this can return null in some cases, for empty filter types.
	 * 
	 * @param xaddoc
	 * @return the filter as a JAXB object
	 * @throws JXADException 
     */
	public static Opndef getFilters(XaddocType xaddoc)
		throws JXADException
		{
		// xaddoc must not be null; a missing predicate list or top operand gives null.
		FilterPredicateType filterType 
			= xaddoc.getXadFilterPredicates();

		if(null == filterType)
			{
			if(LOG.isDebugEnabled())
				{ LOG.debug("filterType=null"); }
			
			return null;
			}
		
		Opndef topOpn = filterType.getOptopv();
		if(null == topOpn)
			{
			if(LOG.isDebugEnabled())
				{ LOG.debug("topOpn=null"); }
			
			return null;
			}

		return topOpn;
		}

	/**
	 * Partition Pruning
	 */
	public static boolean isPartitionPruningEnabled(Properties p)
	  throws JXADException
	  {
	  try
		  {
		  // PPR and PPD default to true and force fetch to false. A value that cannot be parsed is
		  // wrapped in a JXADException instead of surfacing as BooleanParseException.
		  return caseInsensitiveGetBoolean(p, PPR_ACCESS_PARAM, true, false);
		  }
	  catch(Exception e)
		  {
	 	  throw new JXADException(CODE.XADDOC , MSG.GENERAL, "error getting params", e);
		  }
	  }
	
	/**
	 * Predicate Push Down
	 */
	public static boolean isPredPushDownEnabled(Properties p)
		throws JXADException
		{
		try
			{
			return caseInsensitiveGetBoolean(p, PPD_ACCESS_PARAM, true, false);
			}
		catch(Exception e)
		   {
		   throw new JXADException(CODE.XADDOC , MSG.GENERAL, "error getting params", e);
		   }
		}

	/**
	 * Predicate Push Down force fetch
	 */
	public static boolean isPPDForceFetchEnabled(Properties p)
		throws JXADException
		{
		try
			{
			return caseInsensitiveGetBoolean(p, PPD_FORCE_FETCH_ACCESS_PARAM, false, false);
			}
		catch(Exception e)
		   {
		   throw new JXADException(CODE.XADDOC , MSG.GENERAL, "error getting params", e);
		   }
		}

	public static Map<String,ColType> getColNameMap(ColListType xadcollist) {
        Map<String,ColType> map = new HashMap<String,ColType>();
        List<ColType> cols = xadcollist.getCol();
        for (ColType jxadCol: cols) {
            // With duplicate column names the last column wins.
            map.put(jxadCol.getName(), jxadCol);
        }
        return map;
    }

	public static Document getDomDocument(byte [] xmlBytes)
		throws SAXException, IOException, ParserConfigurationException
		{
		// A null array is rejected before the per-thread factory is created.
		if(null == xmlBytes) { throw new IllegalArgumentException("null doc"); }
		final DocumentBuilderFactory builderFactory = getDocumentBuilderFactory();
		try(final InputStream byteStream = new ByteArrayInputStream(xmlBytes))
			{
			return builderFactory.newDocumentBuilder().parse(byteStream);
			}
		}

    private static DocumentBuilderFactory getDocumentBuilderFactory()
    	{
		 DocumentBuilderFactory dbf = DOC_BUILDER_FACTORY_TL.get();
		 if(null == dbf)
			 {
			 LOG.debug("creating DocumentBuilderFactory");

			 dbf = DocumentBuilderFactory.newInstance();
			 final String canonicalName = dbf.getClass().getCanonicalName();
			 LOG.info("DocumentBuilderFactory class is " + canonicalName);
			
			 String feature = null;
			 // The disallow-doctype feature is only set for the Xerces classes named here. If it
			 // fails, the load-external-dtd step in the same try is skipped as well.
			 if("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl".equals(canonicalName) ||
				  "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl".equals(canonicalName))
				 {
				 try
					 {
					 //Xerces can disable features
					 feature = "http://apache.org/xml/features/disallow-doctype-decl";
					 dbf.setFeature(feature, true); 
					 LOG.info("DocumentBuilderFactory enabled feature " + feature); 
					 feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
					 dbf.setFeature(feature, false);
					 LOG.info("DocumentBuilderFactory disabled feature " + feature); 
					 }
				 catch(ParserConfigurationException pce)
					 {
					 LOG.warn("DocumentBuilderFactory setting feature " + feature + " " + pce);
					 }
				 }

			 // The remaining hardening runs for any implementation; each step that the factory
			 // rejects is logged and skipped, and the factory is still cached.
			 for(String externEntitiesFeature:
					 new String[]
						{"http://xml.org/sax/features/external-general-entities",
						 "http://xml.org/sax/features/external-parameter-entities"
						})
				 {
				 try
					 {
					 dbf.setFeature(externEntitiesFeature, false);
					 LOG.info("DocumentBuilderFactory disabled feature " + externEntitiesFeature); 
					 }
				 catch(ParserConfigurationException pce)
					 {
					 LOG.warn("DocumentBuilderFactory could not disable " + externEntitiesFeature + " " + pce);
					 }
				 }
			 
			 try
				 {
				 dbf.setXIncludeAware(false);
				 LOG.info("DocumentBuilderFactory disable XInclude");
				 }
			 catch(UnsupportedOperationException uoe)
				 {
				 LOG.warn("DocumentBuilderFactory could not disable setXIncludeAware " + uoe);
				 }

			 dbf.setExpandEntityReferences(false);
			 LOG.info("DocumentBuilderFactory disable expand entity references");
			 
			 for(String attrToDisable: new String[]
					 {"http://javax.xml.XMLConstants/property/accessExternalDTD",
					  "http://javax.xml.XMLConstants/property/accessExternalSchema"})
				 {
				 try
					 {
					 dbf.setAttribute(attrToDisable, "");
					 LOG.info("DocumentBuilderFactory disabled feature " + attrToDisable); 
					 }
				 catch(IllegalArgumentException iae)
					 {
					 //attribute not supported by this implementation
					 if(LOG.isWarnEnabled())
						 { LOG.warn("DocumentBuilderFactory could not disable feature " + attrToDisable + " " + iae); }
					 }
				 }
			  
			 // Cached only after all settings have been tried, so every later parse on this thread
			 // uses the same configuration.
			 DOC_BUILDER_FACTORY_TL.set(dbf);
			 }
    	return dbf;
    	}

    private static XMLInputFactory getXMLInputFactory()
    	throws FactoryConfigurationError
    	{
		XMLInputFactory xif = XML_INPUT_FACTORY_TL.get();
		if(null == xif)
			{
			LOG.debug("creating XMLInputFactory");
			xif = XMLInputFactory.newFactory();
			LOG.info("XMLInputFactory class is " + xif.getClass().getCanonicalName());
			// An unsupported property throws out of here before caching, so the next call tries to
			// build the factory again.
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			LOG.info("XMLInputFactory disable DTD support");
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			LOG.info("XML_InputFactory disable external entity support");
			XML_INPUT_FACTORY_TL.set(xif);
			}
    	return xif;
    	}

	public static XMLStreamReader createXMLStreamReader(InputStream xmlIn) 
			throws XMLStreamException, FactoryConfigurationError
		{
		// The input is always decoded as UTF-8.
		return getXMLInputFactory().createXMLStreamReader(xmlIn, "UTF-8");
		}	
	
	public static JAXBContext getJAXBContext()
		throws JAXBException
    	{
    	JAXBContext jaxbc = JAXB_CONTEXT_TL.get();
    	if(null == jaxbc)
    		{
    		LOG.debug("creating JAXBContext");
            // Classes of this package are resolved through the system class loader, not the loader
            // of XadUtils.
            jaxbc = JAXBContext.newInstance(
               XadUtils.class.getPackage().getName(), 
               ClassLoader.getSystemClassLoader());
    		JAXB_CONTEXT_TL.set(jaxbc);
    		}
    	return jaxbc;
    	}

	public static Schema getXaddocSchema() 
			throws SAXException
		{
		Schema xaddocSchema = XADDOC_SCHEMA_TL.get();
		if(null == xaddocSchema)
			{
			LOG.debug("creating xaddoc xml schema");

			InputStream xsdStream = null;
			try
				{
				xsdStream = XadUtils.class.getClassLoader().getResourceAsStream(XADDOC_SCHEMA);
				// A missing schema resource raises a NullPointerException that names the resource,
				// and nothing is cached.
				if(null == xsdStream)
					{ throw new NullPointerException("could not find " + XADDOC_SCHEMA); }
				final SchemaFactory sFactory = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
				LOG.info("SchemaFactory class is " + sFactory.getClass().getCanonicalName());
				for(String attrToDisable: new String[]
						{"http://javax.xml.XMLConstants/property/accessExternalDTD",
						 "http://javax.xml.XMLConstants/property/accessExternalSchema"})
					{
					try
						{
						sFactory.setProperty(attrToDisable, "");
						LOG.info("SchemaFactory disabled feature " + attrToDisable); 
						}
					catch(SAXNotRecognizedException | SAXNotSupportedException e)
						{
						LOG.warn("SchemaFactory could not disable feature " + attrToDisable + " " + e);
						}
					}
				// Cached only after it has been built; the stream is closed on every path, and
				// close errors are ignored.
				xaddocSchema = sFactory.newSchema(new StreamSource(xsdStream));
	    		XADDOC_SCHEMA_TL.set(xaddocSchema);
				}
			finally
				{ 
				if(null != xsdStream)
					{
					try
						{ xsdStream.close(); }
					catch(IOException ioe)
						{ }
					}
				}
			}
		return xaddocSchema;
		}
	
	/**
	 * A new Unmarshaller is made for each call from the cached context. The schema is attached
	 * only when useSchema is true.
	 */
	public static XaddocType getXaddoc(InputStream xaddocIn, boolean useSchema) 
			throws JAXBException, SAXException, XMLStreamException 
		{
		if(xaddocIn == null)
			{
			throw new NullPointerException();
			}
		
		XMLStreamReader xmlr = null;
		try
			{
			LOG.debug("creating the unmarshaller");
			Unmarshaller u = getJAXBContext().createUnmarshaller();
			if(useSchema)
				{
				LOG.debug("adding schema validation");
				u.setSchema(getXaddocSchema());
				}
			LOG.debug("unmarshalling");
			xmlr = createXMLStreamReader(xaddocIn);
			return u.unmarshal(xmlr, XaddocType.class).getValue();
			}
		finally
			{
			// Only the stream reader is closed here; xaddocIn stays open and is the caller's to
			// close.
			if(null != xmlr)
				{
				try
					{ xmlr.close(); }
				catch(XMLStreamException e)
					{ /** NOP **/ }
				}
			}
		}
	
	public static byte[] marshallXaddoc(XaddocType xaddoc) 
	    	throws Exception
	    	{
	    	ByteArrayOutputStream bout = null;
	    	try
				{
		    	/* MARSHALLING DOC TO BYTE STREAM */
		    	Marshaller mars = XadUtils.getJAXBContext().createMarshaller();
		    	// 2 KB is only the starting size; the buffer grows as needed.
		    	bout = new ByteArrayOutputStream(2 * 1024);
				mars.marshal(new ObjectFactory().createXaddoc(xaddoc), bout);
				if(LOG.isDebugEnabled()) {
					// toString decodes with the platform default charset, so this log copy can
					// differ from the returned bytes.
					LOG.debug("XadUtils.marshallXaddoc:doc=" + bout.toString());
				}
				return bout.toByteArray();
				}
	    	finally
				{
				if(null != bout)
					{
					try
						{ bout.close(); }
					catch(IOException e)
						{ }
					}
				}
			}

}
