/*
 * Opens a Hive table through the metastore and prepares what XCat needs to read it. open connects
 * a fresh metastore client, loads the table, checks it is a managed or external table, and builds
 * the table info. For a transactional table it also creates a silent SessionState, gets a
 * transaction manager and copies valid write-id settings into the configuration. open then calls
 * close(), which drops both the connection and any session. initPartitions reconnects and loads
 * partitions, first through batched multi-threaded fetches over pruned names, then through
 * single-threaded listing with metastore-side expression pruning.
 */
package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.hive.SerializationUtils;
import oracle.hadoop.sql.utils.MetaStoreUtilsShim;
import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.TransTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.lockmgr.HiveTxnManager;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.thrift.TException;

public final class XCatHive extends XCat 
{
    private static final Log LOG = LogFactory.getLog(XCatHive.class);

    // supported hive table types
    //
    static final EnumSet<TableType> SUPPORTED_HIVE_TABLE_TYPES = EnumSet.of(
        TableType.MANAGED_TABLE,
        TableType.EXTERNAL_TABLE);

    private HiveConf hiveConf;
    /**
     * Non-null only while a metastore connection is open: open and initPartitions each make a new
     * one, open closes it before returning, and initPartitions leaves it connected until close().
     */
    private HiveMetaStoreClient hmc;
    private Table table;
    /**
     * The thrift metastore object inside table; its table type string drives the support check.
     */
    private org.apache.hadoop.hive.metastore.api.Table tTable;
    /**
     * Null until initPartitions runs; then an empty list for unpartitioned tables or when no
     * partition qualifies.
     */
    private List<Partition> partitions = null;
    /**
     * Starts at 0 and is only set and read through its accessors in this class.
     */
    private int petStartPartNum = 0;

    /**
     * Marked transient, so Java serialization skips it; mTable holds the same object as table once
     * open succeeds.
     */
    private transient TableDesc tDesc;
    private transient Table mTable;

    /**
     * Only created for transactional tables; close() releases it and resets the field.
     */
    private transient SessionState session = null;

    public XCatHive(Configuration conf) {
        // Passes null database properties, table properties and cluster hosts to XCat.
        super(conf, null, null, null);
    }

    public XCatHive(Configuration conf, Properties dbprops,
        Properties tableprops, ClusterHosts clusterHosts) {

        super(conf, dbprops, tableprops, clusterHosts);
    }

    public XCatHive(Configuration conf, Properties dbprops,
        Properties tableprops) {

        super(conf, dbprops, tableprops, null);
    }

    public TableDesc getTableDesc() {
        return tDesc;
    }

    public Table getMTable() {
        return mTable;
    }

    public int getPetStartPartNum() {
        return petStartPartNum;
    }

    public void setPetStartPartNum(int v) {
        petStartPartNum = v;
    }

    public HiveConf getHiveConf() {
        return hiveConf;
    }

    public HiveMetaStoreClient getHiveMetaStoreClient() {
        return hmc;
    }

    @Override
    public void open(String schname, String tabname) throws XCatException, 
        MetaException, TException, IOException {

        // A missing table name is an error, while a missing schema falls back to the metastore's
        // default database name.
        if (null == tabname) {
            throw new XCatException(ErrorType.ERROR_NO_TABLE_NAME);
        }

        if (null == schname) {
            schname = MetaStoreUtilsShim.getShim().getDefaultDatabaseName();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("XCatHive.open: table=" + schname + "." + tabname);
        }

        Configuration conf = getConf();
        if (null == conf) {
            throw new XCatException(ErrorType.ERROR_NO_CONF);
        }

        // After init(), the driver, schema and table name are written into the shared
        // configuration.
        init();
        conf.set("xcat.driver", "hive");
        conf.set("xcat.table.schema", schname);
        conf.set("xcat.table.name", tabname);

        // Reopening first drops the previous connection and any session through close().
        if (null != hmc) {
            LOG.debug("XCatHive.open: hmc was not null, closing");
            close();
        }

        hiveConf = new HiveConf(conf, SessionState.class);
        LOG.debug("XCatHive.open: connecting to the hive metastore...");
        hmc = XCatHiveUtil.getNewHMC(conf, hiveConf);
        LOG.debug("XCatHive.open: connect succeeded");

        // NoSuchObjectException is turned into a MetaException naming schema.table, so callers see
        // the same exception type as for an unsupported table type.
        try {
            table = getTable(hmc, schname, tabname);
        } 
        catch (NoSuchObjectException ee) {
            // change to Meta Exception
            throw new MetaException("hive table " + schname + "." + tabname 
                + " does not exist");
        }

        if (null == table) {
            throw new XCatException(ErrorType.ERROR_INIT);
        }
        else {
            mTable = table;
        }

        LOG.debug("XCatHive.open: getTable succeeded");

        // A null TableDesc or a null thrift table stops open with ERROR_INIT before any table info
        // is built.
        TableDesc tableDesc = Utilities.getTableDesc(table);

        if (null != tableDesc) {
            tDesc = tableDesc;
        }
        else {
            throw new XCatException(ErrorType.ERROR_INIT);
        }

        tTable = table.getTTable();

        if (null == tTable) {
            throw new XCatException(ErrorType.ERROR_INIT);
        }

        // check hive table type support
        if (!isTableTypeSupported()) {
            throw new MetaException("hive table type "
                + getTableTypeString() + " not supported");
        }

        tInfo = XCatHiveUtil.valueOf(tTable);
        tInfo.setXCat(this);
        // Hive's configured default partition name is copied onto the table info.
        String defname = HiveConf.getVar(hiveConf, 
            HiveConf.ConfVars.DEFAULTPARTITIONNAME);
        tInfo.setHiveDefaultPartitionName(defname);

        // for ACID datasource
        if (XCatHiveUtil.isTableTransactional(table)) {
            // set a valid execution engine
            hiveConf.setVar(HiveConf.ConfVars.HIVE_EXECUTION_ENGINE, "mr");

            // obtain hive txnManager via a fake session
            HiveTxnManager txnMgr = null;
            SessionState ses = null;
            try {
                // The session is stored before initTxnMgr runs, so if that call throws, a later
                // close() still releases it; any failure becomes an XCatException with the cause
                // attached.
                ses = new SessionState(hiveConf);
                // kept for close(), which releases the session and its transaction manager
                session = ses;
                ses.setIsSilent(true);
                ses.setIsVerbose(false);
                txnMgr = ses.initTxnMgr(hiveConf);
            } 
            catch (Exception ee) {
                throw new XCatException("cannot get session txn mgr", ee);
            }

            if (null == txnMgr) {
                throw new XCatException("txn mgr is null");
            }

            // setTransactional and recordValidWriteIds act on hiveConf, and the hive.txn and
            // transactional scan values read into TransTableInfo below come from hiveConf after
            // these two calls.
            TableScanDesc tsDesc = new TableScanDesc(table);
            Properties tProps = tableDesc.getProperties();

            XCatHiveUtil.setTransactional(hiveConf, tsDesc);

            XCatHiveUtil.recordValidWriteIds(hiveConf, txnMgr, tsDesc);

            boolean isInsertOnly = XCatHiveUtil.isInsertOnlyTable(table);
            Object validWriteIdList = null;

            // Non-insert-only tables keep a null write-id list.
            if (isInsertOnly) {
                // only insert-only tables get a valid write id list
                validWriteIdList = XCatHiveUtil.getTableValidWriteIdList(hiveConf, tableDesc.getTableName());
            }

            // Any of the property values passed here may be null when unset; copyTransPropsToConf
            // then copies the transactional settings into conf, so they travel with the base
            // configuration and not only with hiveConf.
            TransTableInfo transTableInfo = new TransTableInfo(tInfo.getDataSchema(), isInsertOnly,
                    validWriteIdList,
                    tProps.getProperty("transactional_properties"),
                    hiveConf.get("hive.transactional.table.scan"),
                    hiveConf.get("hive.txn.operational.properties"),
                    hiveConf.get("hive.txn.valid.txns"),
                    hiveConf.get("hive.txn.tables.valid.writeids"),
                    hiveConf.get("hive.txn.valid.writeids"));

            tInfo.setTransTableInfo(transTableInfo);
            transTableInfo.copyTransPropsToConf(conf);

            if (LOG.isDebugEnabled()) {
                LOG.debug("XCatHive: trans table conf params="
                    + TransTableInfo.toString(conf, true));
            }
        }

        // storage handler
        Map<String, String> allParams = table.getParameters();
        if (null != allParams) {
            String handlerName = allParams.get("storage_handler");
            if (null != handlerName) {
                handlerName = handlerName.trim();
                if (!handlerName.isEmpty()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("storageHandler name=" + handlerName);
                    }
                    tInfo.initStorageHandlerMgr(handlerName, conf);
                }
            }
        }

        // close the metastore connection
        close();

        LOG.debug("XCatHive.open: exit");
    }

    @Override
    public void close() {
        // Errors from closing the client are logged and ignored; because both fields are nulled,
        // calling close() again does nothing.
        if (null != hmc) {
            LOG.debug("XCatHive.close: disconnecting from the hive metastore...");
            try {
                hmc.close();
            }
            catch (Exception ee) {
                LOG.debug("XCatHive.close - metastore close. Ignored the error.", ee);
            }
            LOG.debug("XCatHive.close: disconnect succeeded");
            hmc = null;
        }

        if (null != session) {
            XCatHiveUtil.closeSession(session);
            session = null;
        }
    }

    public Table getTable() {
        return table;
    }

    public org.apache.hadoop.hive.metastore.api.Table getTTable() {
        return tTable;
    }

    // private methods
    //
    private boolean isTableTypeSupported() {
        if (null == tTable) {
            return false;
        }
        else {
            String tabType = getTableTypeString();
            TableType ttype = getTableType(tabType);

            if (null == ttype) {
                return false;
            }
            else if (!SUPPORTED_HIVE_TABLE_TYPES.contains(ttype)) {
                LOG.debug("JXADDescribeHive:hive table type " + tabType +
                    " not supported");
                return false;
            }
            else {
                return true;
            }
        }
    }

    private String getTableTypeString() {
        // A single space stands in for a missing table; TableType.valueOf rejects it, so the
        // support check returns false.
        return (null == tTable) ? " " : tTable.getTableType();
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null; both end as null here.
     */
    private TableType getTableType(String s) {
        try {
            return TableType.valueOf(s);
        } 
        catch (Exception ee) {
            return null;
        }
    }

    @Override
    public XCatInfo getInfo() throws XCatException {
        XCatHiveInfo hinfo = new XCatHiveInfo(getSchemaName(), getTableName());
        try {
            hinfo.getInfo(this);
        }
        catch (Exception ee) {
            throw new XCatException(ErrorType.ERROR_GET_HIVE_INFO, ee);
        }
        return hinfo;
    }

    /**
     * NoSuchObjectException from the metastore passes through to open, which reports it as a
     * missing table.
     */
    private static Table getTable(HiveMetaStoreClient hive, String schname,
        String tabname) throws NoSuchObjectException, TException, MetaException {
        org.apache.hadoop.hive.metastore.api.Table t = hive.getTable(schname, tabname);

        // return the hive ql metadata object wrapping the metastore thrift object
        return new Table(t);
    }

    /**
     * Needs open to have set table and hiveConf first. It leaves partitions filled and a new
     * metastore connection open until close() is called.
     */
    public void initPartitions(ExprNodeDesc predDesc) throws Exception {
        Configuration conf = getConf();

        // Unpartitioned tables get an empty list without connecting to the metastore.
        if (!table.isPartitioned()) {
            partitions = new ArrayList<Partition>(0);
            return;
        }

        // With pruning turned off (the flag defaults to true) the predicate is dropped, so every
        // path below loads all partitions.
        boolean pprEnabled = conf.getBoolean("com.oracle.bigdata.ppr", true);
        if (!pprEnabled) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("initPartitions: partition pruning is disabled");
            }
            predDesc = null;
        }

        if (null != hmc) {
            LOG.debug("XCatHive.initPartitions: hmc was not null, closing");
            close();
        }

        LOG.debug("XCatHive.initPartitions: connecting to the hive metastore...");
        hmc = XCatHiveUtil.getNewHMC(conf, hiveConf);
        LOG.debug("XCatHive.initPartitions: connect succeeded");

        String dbName = table.getDbName();
        String tableName = table.getTableName();

        // The multi-threaded path is tried only when getMdfDop returns a value BatchInfo accepts
        // as in range.
        int mdfDop = getMdfDop(conf);
        boolean tryMdf = BatchInfo.isDopInRange(mdfDop);

        List<String> filteredPartNames = null;

        // Validation needs debug logging, a predicate, the multi-threaded option and an opt-in
        // flag that defaults to false; when client-side names are found, tryMdf is cleared so the
        // metastore-pruned list below can be checked against them.
        boolean validatePPR = (LOG.isDebugEnabled() && null != predDesc
            && tryMdf && conf.getBoolean("com.oracle.bigdata.validatepprfilters", false));

        if (validatePPR) {
            filteredPartNames = new ArrayList<String>();

            if (!XCatHiveUtil.getPartitionNames(conf, hiveConf, hmc, table,
                predDesc, filteredPartNames)) {
                // client pruning could not be done
                filteredPartNames = null;
                LOG.debug("cannot do client-side pruning validation");
            }
            else {
                // validation uses the single-threaded path
                tryMdf = false;
                LOG.debug("will try to verify client-side pruning");
            }
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("tryMdf=" + tryMdf + " mdfDop=" + mdfDop);
        }

        // If tryMdf is set, follow multi-threaded code path:
        // fetch partition names and then call fetch partitions threaded
        if (tryMdf) {
            if (LOG.isInfoEnabled()) {
                LOG.info("try multi-threaded fetchPartitions");
            }

            List<String> partNames = new ArrayList<String>();
            boolean ok = XCatHiveUtil.getPartitionNames(conf, hiveConf, hmc, table,
                predDesc, partNames);

            if (LOG.isInfoEnabled()) {
                LOG.info("hasKnownPartNames=" + ok);
            }

            // When names cannot be resolved, the batch size is 0, or fetchPartitions returns null,
            // control falls through to the single-threaded path below.
            if (ok) { // partition names are known
                if (partNames.isEmpty()) {
                    // no partitions qualified
                    partitions = new ArrayList<Partition>(0);
                    return;
                }

                BatchInfo batchInfo = new BatchInfo(conf, partNames.size(), mdfDop);

                if (batchInfo.getBatchSize() > 0) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("fetchPartitions started for xcat=" + this);
                    }

                    partitions = XCatHiveUtil.fetchPartitions(conf, hmc, hiveConf, table,
                        partNames, batchInfo);

                    if (LOG.isInfoEnabled()) {
                        LOG.info("fetchPartitions finished for xcat=" + this);
                    }

                    if (null != partitions) {
                        // success multi-threaded
                        return;
                    }
                }
            }
        }

        // fall back to old single-threaded way of getting and validating partitions
        if (LOG.isInfoEnabled()) {
            LOG.info("try single-threaded fetchPartitions");
        }

        // A max count of -1 asks listPartitions for every partition.
        if (null == predDesc) {
            partitions = hmc.listPartitions(dbName, tableName, (short) -1);

            if (LOG.isInfoEnabled()) {
                LOG.info("getHivePartitions: got all partitions, number of partitions="
                    + partitions.size());
            }
        }
        else {
            try {
                List<Partition> prunedParts = new ArrayList<Partition>();
                byte[] exprBytes = SerializationUtils
                    .serializeExpressionToKryo((ExprNodeGenericFuncDesc) predDesc, conf);
                String defaultPartName = HiveConf.getVar(conf,
                    HiveConf.ConfVars.DEFAULTPARTITIONNAME);
                // The metastore prunes by the Kryo-serialized expression and fills prunedParts;
                // the returned flag for unknown partitions is only logged.
                boolean hasUnknownPartitions = hmc.listPartitionsByExpr(dbName, tableName,
                    exprBytes, defaultPartName, (short) -1, prunedParts);

                if (LOG.isInfoEnabled()) {
                    LOG.info("initPartitions: hasUnknownPartitions=" + hasUnknownPartitions);
                    LOG.info("initPartitions: number of partitions (after pruning) ="
                        + prunedParts.size());
                }

                partitions = prunedParts;

                // filteredPartNames is non-null only when validation was set up above.
                if (null != filteredPartNames) {
                    XCatHiveUtil.validateFilteredPartitions(table, partitions, filteredPartNames);
                }
            } 
            catch (TException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("getInfo error=" + e.getMessage());
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("initPartitions: fallback to all partitions");
                }

                // When expression pruning fails with a TException, all partitions are loaded, so
                // the result is never narrower than the predicate would allow.
                partitions = hmc.listPartitions(dbName, tableName, (short) -1);

                if (LOG.isInfoEnabled()) {
                    LOG.info("initPartitions: get all partitions, number of partitions="
                        + partitions.size());
                }
            }
        }
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    /**
     * Returns DOP_DISABLED when batching is turned off (it defaults to on), MIN_DOP when no value
     * is set, the parsed value when it lies in MIN_DOP..MAX_DOP, and DOP_DISABLED for out-of-range
     * or non-numeric text such as "abc".
     */
    private static int getMdfDop(Configuration conf) {
        int mdfDop = BatchInfo.DOP_DISABLED;
        if (null == conf) {
            throw new IllegalArgumentException("null conf");
        }

        if (!conf.getBoolean("com.oracle.bigdata.partbatch", true)) {
            return mdfDop;
        }

        String mdfDopStr = conf.get("com.oracle.bigdata.mdfdop");
        if (null == mdfDopStr) {
            return BatchInfo.MIN_DOP;
        }

        try {
            int dop = Integer.parseInt(mdfDopStr);
            if (dop >= BatchInfo.MIN_DOP && dop <= BatchInfo.MAX_DOP) {
                return dop;
            }
            else if (LOG.isInfoEnabled()) {
                LOG.info("mdfDop out of allowed thread range " + dop + " is not between "
                    + BatchInfo.MIN_DOP + " and " + BatchInfo.MAX_DOP);
            }
        } 
        catch (NumberFormatException ee) {
            if (LOG.isInfoEnabled()) {
                LOG.info("mdfDop " + mdfDopStr + " is not a valid integer");
            }
        }

        return mdfDop;
    }

    /**
     * Checks the lowercase key, then the all-uppercase key, and compares the value to "true"
     * ignoring case: {"TRANSACTIONAL":"True"} gives true, while a key spelled "Transactional" is
     * not found and gives false.
     */
    private static boolean isTransactionalTable(Map<String, String> tProperties) {
        Object v2 = tProperties.get("transactional");
        if (null == v2) {
            v2 = tProperties.get("transactional".toUpperCase());
        }
        return (null != v2 && "true".equalsIgnoreCase(v2.toString()));
    }
}
