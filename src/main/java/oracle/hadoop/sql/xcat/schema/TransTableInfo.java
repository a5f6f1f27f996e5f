package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/** Class used to contain transactional table information
 * Main job is to copy TS properties to JobConf
 */

public final class TransTableInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private static final Log LOG = LogFactory.getLog( TransTableInfo.class);

  // constants encountered for transactional tables
  public static final String TRANSTBL_TRANSACTIONAL_PROPERTIES =
    "transactional_properties";
  public static final String TRANSTBL_TRANS_TABLE_SCAN =
    "hive.transactional.table.scan";
  public static final String TRANSTBL_TXN_OP_PROP =
    "hive.txn.operational.properties";
  public static final String TRANSTBL_TXN_VALID_TXNS =
    "hive.txn.valid.txns";
  public static final String TRANSTBL_TXN_TABLES_VALID_WRITEIDS =
    "hive.txn.tables.valid.writeids";
  public static final String TRANSTBL_TXN_VALID_WRITEIDS =
    "hive.txn.valid.writeids";
  public static final String TRANSTBL_SCHEMA_EVOLUTION_COLUMNS =
    "schema.evolution.columns";
  public static final String TRANSTBL_SCHEMA_EVOLUTION_COLUMNS_TYPES =
    "schema.evolution.columns.types";
  public static final String TRANSTBL_ORC_USE_COLUMN_NAMES =
    "hive.orc.use-column-names";

  // non-String instance variables are transient
  private transient XCatSchema dataSchema;
  /**
   * Transient, so after deserialization this and dataSchema are null, and the getter returns null
   * on the receiving side.
   */
  private transient Object validTableWriteIdList;

  private final boolean isInsertOnly;
  private final String tableTransactionalProperties;
  private final String transactionalTableScan;
  private final String txnOperationalProperties;
  private final String txnValidTxns;
  private final String txnTablesValidWriteIds;
  private final String txnValidWriteIds;

  /**
   * Neither final nor transient. Once filled from dataSchema by copyTransPropsToConf, these
   * survive serialization even though dataSchema does not.
   */
  private String columns = null;
  private String columnTypes = null;

  /** construct a minimal object so that the transactional and storage
   *  format concerns can be abstracted should a change be needed in the
   *  future.
   * @param dataSchema the data schema for the table
   * @param isInsertOnly the insert-only setting for the table
   * @param validTableWriteIdList the valid tableWriteIdList for the query id
   * @param tableTransactionalProperties is the value of the transactional_properties string table property
   * @param transactionalTableScan the transactional table scan setting
   * @param txnOperationalProperties see Hive
   * @param txnValidTxns see Hive
   * @param txnTablesValidWriteIds see Hive
   * @param txnValidWriteIds see Hive
   */
  public TransTableInfo(
    XCatSchema dataSchema, 
    boolean isInsertOnly,
    Object validTableWriteIdList,
    String tableTransactionalProperties,
    String transactionalTableScan,
    String txnOperationalProperties,
    String txnValidTxns,
    String txnTablesValidWriteIds,
    String txnValidWriteIds)
  {
    // Any argument may be null. A null String field just means its key is not written to the
    // Configuration.
    this.dataSchema = dataSchema;
    this.tableTransactionalProperties = tableTransactionalProperties;
    this.isInsertOnly =  isInsertOnly;
    this.transactionalTableScan = transactionalTableScan;
    this.txnOperationalProperties = txnOperationalProperties;
    this.txnValidTxns = txnValidTxns;
    this.txnTablesValidWriteIds = txnTablesValidWriteIds;
    this.txnValidWriteIds = txnValidWriteIds;
    this.validTableWriteIdList = validTableWriteIdList;
  }

  public Object getValidTableWriteIdList()
  {
    return validTableWriteIdList;
  }

  public boolean isInsertOnly()
  {
    return isInsertOnly;
  }

  public void setColumns( String colStr)
  {
    this.columns = colStr;
  }
  
  public String getColumns()
  {
    return columns;
  }

  public void setColumnTypes( String typestr)
  {
    this.columnTypes = typestr;
  }
  
  public String getColumnTypes()
  {
    return columnTypes;
  }

  /* copy the fields that are set to the Configuration object.
   * @param conf The configuration object to copy the non-null data to.
   */
  public void copyTransPropsToConf(Configuration conf)
  {
    // the transactional property will always be true if this is called.
    conf.setBoolean( "transactional", true);

    // Null fields are skipped, so any value already in conf under that key is left as it was.
    if (null != tableTransactionalProperties)
    {
      conf.set( TRANSTBL_TRANSACTIONAL_PROPERTIES, 
                tableTransactionalProperties);
    }

    if (null != transactionalTableScan)
    {
      conf.set( TRANSTBL_TRANS_TABLE_SCAN, transactionalTableScan); 
    }

    if (null != txnOperationalProperties)
    {
      conf.set( TRANSTBL_TXN_OP_PROP, txnOperationalProperties);
    }

    if (null != txnValidTxns)
    {
      conf.set( TRANSTBL_TXN_VALID_TXNS, txnValidTxns);
    }

    if (null != txnTablesValidWriteIds)
    {
      conf.set( TRANSTBL_TXN_TABLES_VALID_WRITEIDS, txnTablesValidWriteIds);
    }

    if (null != txnValidWriteIds)
    {
      conf.set( TRANSTBL_TXN_VALID_WRITEIDS, txnValidWriteIds);
    }

    // If either value is missing, both are replaced from dataSchema, including one set through a
    // setter. This changes the object's own fields. With no dataSchema, as after deserialization,
    // nothing is derived.
    if ( null == columns || null == columnTypes)
    {
      if ( null != dataSchema )
      {
        columns = dataSchema.getFieldNameStringList();
        columnTypes = dataSchema.getFieldTypesStringList();
      }
    }

    if ( null != columns )
    {
      // The third argument is the source Hadoop's Configuration records for the property; here it
      // is the column string itself.
      conf.set( "columns", columns, columns);

      // The same column list is also written under the schema evolution key, so both keys always
      // agree after this call.
      conf.set( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS, columns);
    }

    if ( null != columnTypes )
    {
      conf.set( "columns.types", columnTypes);

      conf.set( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS_TYPES, columnTypes);
    }

  }

  /** log the transactional details for the configuration object.
   * @param conf the Configuration that has the transactional parameters
   */
  public static void logConfTransParams( Configuration conf)
  {
    // Returns early so the Configuration lookups below cost nothing when debug is off.
    if (!LOG.isDebugEnabled())
    {
      return;
    }

    // The hash code tells apart log blocks written for different Configuration instances.
    LOG.debug( "--conf transactional params, conf="+conf.hashCode());
    LOG.debug( TRANSTBL_TRANSACTIONAL_PROPERTIES + "=" + 
               conf.get( TRANSTBL_TRANSACTIONAL_PROPERTIES));
    LOG.debug( TRANSTBL_TRANS_TABLE_SCAN + "=" + 
               conf.get( TRANSTBL_TRANS_TABLE_SCAN));
    LOG.debug( TRANSTBL_TXN_OP_PROP + "=" + 
               conf.get( TRANSTBL_TXN_OP_PROP));
    LOG.debug( TRANSTBL_TXN_VALID_TXNS + "=" + 
               conf.get( TRANSTBL_TXN_VALID_TXNS));
    LOG.debug( TRANSTBL_TXN_TABLES_VALID_WRITEIDS + "=" + 
               conf.get( TRANSTBL_TXN_TABLES_VALID_WRITEIDS));
    LOG.debug( TRANSTBL_TXN_VALID_WRITEIDS + "=" + 
               conf.get( TRANSTBL_TXN_VALID_WRITEIDS));

    LOG.debug( "columns=" + conf.get( "columns"));
    LOG.debug( "column.types=" + conf.get( "columns.types"));

    LOG.debug( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS + "=" + 
               conf.get( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS));
    LOG.debug( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS_TYPES + "=" + 
               conf.get( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS_TYPES));
    LOG.debug( "--end conf transactional params---------------");
  }

  /** return the string representation of the transactional properties
   */
  @Override
  public String toString()
  {
    // 300 is only an initial capacity; the builder grows past it.
    StringBuilder builder = new StringBuilder( 300);
    final String SEPARATOR = " ";

    builder.append( "{");
    builder.append( "{insert-only=" + isInsertOnly).append( SEPARATOR);
    builder.append( "transactional_properties=" + tableTransactionalProperties)
           .append( SEPARATOR);
    builder.append( "hive.transactional.table.scan=" + transactionalTableScan)
           .append( SEPARATOR);
    builder.append( "hive.txn.operational.properties=" + txnOperationalProperties)
           .append( SEPARATOR);
    builder.append( "hive.txn.valid.txns=" + txnValidTxns).append( SEPARATOR);
    builder.append( "hive.txn.tables.valid.writeids=" + txnTablesValidWriteIds)
           .append( SEPARATOR);
    builder.append( "hive.txn.valid.writeids=" + txnValidWriteIds)
           .append( SEPARATOR);

    builder.append( "columns=" + columns).append( SEPARATOR);
    builder.append( "column.types=" + columnTypes);

    builder.append( "}");

    return builder.toString();
  }
  
  /** return the string representation of the transactional properties
   *  in the configuration object
   * @param conf the Configuration that has the transactional parameters
   * @param includeEvolution if true, include the schema evolution columns
   */
  public static String toString( 
    Configuration conf, boolean includeEvolution)
  {
    StringBuilder builder = new StringBuilder( 300);
    final String SEPARATOR = " ";

    builder.append( "{");
    builder.append( TRANSTBL_TRANSACTIONAL_PROPERTIES + "=" + 
               conf.get( TRANSTBL_TRANSACTIONAL_PROPERTIES)).append( SEPARATOR);
    builder.append( TRANSTBL_TRANS_TABLE_SCAN + "=" + 
               conf.get( TRANSTBL_TRANS_TABLE_SCAN)).append( SEPARATOR);
    builder.append( TRANSTBL_TXN_OP_PROP + "=" + 
               conf.get( TRANSTBL_TXN_OP_PROP)).append( SEPARATOR);
    builder.append( TRANSTBL_TXN_VALID_TXNS + "=" + 
               conf.get( TRANSTBL_TXN_VALID_TXNS)).append( SEPARATOR);
    builder.append( TRANSTBL_TXN_TABLES_VALID_WRITEIDS + "=" + 
               conf.get( TRANSTBL_TXN_TABLES_VALID_WRITEIDS)).append( SEPARATOR);
    builder.append( TRANSTBL_TXN_VALID_WRITEIDS + "=" + 
               conf.get( TRANSTBL_TXN_VALID_WRITEIDS)).append( SEPARATOR);
    // Without evolution only the six transactional keys appear. "columns" and "columns.types" are
    // never part of this output, and absent keys print as null.
    if (includeEvolution)
    {
      builder.append( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS + "=" + 
                      conf.get( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS)).
        append( SEPARATOR);
      builder.append( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS_TYPES + "=" + 
                      conf.get( TRANSTBL_SCHEMA_EVOLUTION_COLUMNS_TYPES));
    }
    builder.append( "}");

    return builder.toString();
  }
}
