package oracle.hadoop.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.loader.database.AbstractInputRecord;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.sql.hive.InputRecordIteratorFactory;
import oracle.hadoop.sql.hive.OEPInputRecordIteratorFactory;
import oracle.hadoop.sql.hive.SerializationUtils;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.Opndef;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.hadoop.SplitsDoc;
import oracle.hadoop.sql.xcat.hadoop.XCatPartition;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hive.XCatHiveUtil;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.plan.TableScanDesc;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Reads the rows of one split of a query's Hive table for the database, in the session's data
 * mode. In text mode (2) a row holds the xaddoc's columns in their order, each the value of the
 * Hive field the column maps to, separated by the xaddoc's field delimiter; a null, or a column
 * the query does not reference, is an empty field.
 */
public final class JXADReader extends JXADBase
{
  private static final Log LOG = LogFactory.getLog(JXADReader.class);
  static final String COMPONENT = "JXADREADER";

  /** Hive's default field delimiter (Ctrl-A), used when the xaddoc gives none */
  static final byte DEFAULT_FIELD_DELIMITER = 1;

  private byte fieldDelimiter = DEFAULT_FIELD_DELIMITER;
  /** the table's escape byte, null when its files escape nothing */
  private Byte escapeChar;
  /** per xaddoc column, the index of its field in the records, -1 when not read */
  private int[] recordIndex;
  private Iterator<AbstractInputRecord> records;
  private final ByteArrayOutputStream row = new ByteArrayOutputStream(256);

  private JXADReader(Properties clusterProps, String sessionID)
  {
    super(clusterProps, sessionID, COMPONENT);
  }

  /**
   * @param extTblParams {"xaddoc": the query's xaddoc, "user": Hadoop user, "flags": BDSFLAGS}
   * @param splitDescr a splits document holding the split to read
   */
  public static JXADReader open(Properties clusterProps, String sessionID,
                                ByteBuffer extTblParams, final ByteBuffer splitDescr)
    throws JXADException
  {
    final JXADReader r = new JXADReader(clusterProps, sessionID);
    r.setMDC();
    try
    {
      r.readRequest(extTblParams);
      final int dataMode = XadUtils.getDataMode(r.xadsession);
      if (XadUtils.SESSION_DATAMODE_TEXT != dataMode)
      {
        throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                "/xaddoc/xadsession/DataMode", dataMode);
      }
      r.runAsUser(new PrivilegedExceptionAction<Void>()
      {
        @Override
        public Void run() throws Exception
        {
          try
          {
            r.openSplit(splitDescr);
          }
          finally
          {
            // the split's record reader is open; the metastore is no longer needed
            r.closeTable();
          }
          return null;
        }
      });
      return r;
    }
    catch (Throwable t)
    {
      LOG.error("open failed", t);
      r.close();
      throw toJXADException(t);
    }
    finally
    {
      clearMDC();
    }
  }

  private void openSplit(ByteBuffer splitDescr) throws Exception
  {
    final byte[] doc = new byte[splitDescr.remaining()];
    splitDescr.duplicate().get(doc);
    final List<XCatSplitInfo> splits = SplitsDoc.getSplits(doc);
    if (1 != splits.size())
    {
      throw new JXADException(JXADException.CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                              "a split document holds " + splits.size() + " splits, not 1");
    }
    final XCatSplit split = splits.get(0).getSplit();
    if (LOG.isInfoEnabled())
    {
      LOG.info("read " + split + " as "
               + UserGroupInformation.getCurrentUser().getShortUserName());
    }

    // the same partitions as the describe, so that the split's partition id finds its own
    openTable(null);
    final XCatTableInfo tInfo = info.getTableInfo();
    XCatPartInfo pInfo = null;
    for (XCatPartition p : info.getPartitions())
    {
      if (((XCatPartInfo) p).getPartitionId() == split.getPartId())
      {
        pInfo = (XCatPartInfo) p;
      }
    }
    if (null == pInfo)
    {
      throw new JXADException(JXADException.CODE.INTERNAL, HSqlMessage.MSG.GENERAL,
                              "no partition " + split.getPartId() + " for " + split);
    }

    // the fields the query reads: its referenced columns (all without a list), mapped
    final Map<ColType, String> refFields = getRefFields();
    final List<ColType> cols = xaddoc.getXadtable().getColList().getCol();
    final List<String> required = new ArrayList<String>();
    final List<String> refDataFields = new ArrayList<String>();
    final Map<String, Set<IColumn>> fieldColumns = new HashMap<String, Set<IColumn>>();
    recordIndex = new int[cols.size()];
    for (int i = 0; i < cols.size(); i++)
    {
      final ColType c = cols.get(i);
      recordIndex[i] = -1;
      if (!refFields.containsKey(c))
      {
        continue;
      }
      final XCatFieldSchema field = tInfo.getField(refFields.get(c));
      if (null == field)
      {
        throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.GENERAL,
                                "column " + c.getName() + " maps to no field of "
                                + tInfo.getName());
      }
      if (!fieldColumns.containsKey(field.getName()))
      {
        fieldColumns.put(field.getName(), new HashSet<IColumn>());
        required.add(field.getName());
        if (!field.isPartKey())
        {
          refDataFields.add(field.getName());
        }
      }
      fieldColumns.get(field.getName()).add(c);
      recordIndex[i] = required.indexOf(field.getName());
    }

    tInfo.setRefDataFieldNames(refDataFields);
    final Properties projections = new Properties();
    XCatHiveUtil.pushProjections(conf, tInfo, projections);
    for (String key : projections.stringPropertyNames())
    {
      conf.set(key, projections.getProperty(key));
    }
    setPushDownFilter(tInfo, pInfo);

    final InputRecordIteratorFactory factory =
      (OEPInputRecordIteratorFactory.isOEPParquet(pInfo)
       && XadUtils.isOEPOraNUMBERSupportAllowed(accessParams, clusterProps))
      ? new OEPInputRecordIteratorFactory(fieldColumns) : new InputRecordIteratorFactory();
    if (LOG.isInfoEnabled())
    {
      LOG.info("fields=" + required + " factory=" + factory.getClass().getSimpleName());
    }
    records = factory.init(conf, tInfo, pInfo, split, accessParams,
                           required.toArray(new String[required.size()])).newIterator();

    if (null != xaddoc.getXaddelim() && null != xaddoc.getXaddelim().getFieldDelimiter())
    {
      fieldDelimiter = xaddoc.getXaddelim().getFieldDelimiter();
      escapeChar = xaddoc.getXaddelim().getEscapeChar();
    }
  }

  /** Hands the query's pushdown filter for the partition to the input format, when allowed. */
  private void setPushDownFilter(XCatTableInfo tInfo, XCatPartInfo pInfo) throws Exception
  {
    if (null == baseLineFilter || !XadUtils.isPredPushDownEnabled(accessParams))
    {
      return;
    }
    // no bind values come with a split: deferred binds are pruned
    final Opndef ppd = PredUtils.getOpnPredPushDownFilter(baseLineFilter, tInfo, pInfo, true,
                                                          colMap, colNameMap);
    final ExprNodeDesc expr =
      (null == ppd) ? null : PredUtils.getExprNodeFromOpn(ppd, tInfo, pInfo, colMap, true);
    if (expr instanceof ExprNodeGenericFuncDesc)
    {
      conf.set(TableScanDesc.FILTER_EXPR_CONF_STR,
               SerializationUtils.serializeExpression((ExprNodeGenericFuncDesc) expr, conf));
      conf.set(TableScanDesc.FILTER_TEXT_CONF_STR, expr.getExprString());
      if (LOG.isInfoEnabled())
      {
        LOG.info("pushdown filter " + expr.getExprString());
      }
    }
  }

  /**
   * @return the next row of the split as text (UTF-8), fields separated by the field
   * delimiter; null after the last row
   */
  public byte[] next() throws JXADException
  {
    setMDC();
    try
    {
      if (null == records || !records.hasNext())
      {
        return null;
      }
      final AbstractInputRecord rec = records.next();
      row.reset();
      for (int i = 0; i < recordIndex.length; i++)
      {
        if (i > 0)
        {
          row.write(fieldDelimiter);
        }
        final Object v = (recordIndex[i] < 0) ? null : rec.getField(recordIndex[i]);
        if (null != v)
        {
          final String s = (v instanceof byte[]) ? MiscUtils.toUpperHexString((byte[]) v)
            : (v instanceof BigDecimal) ? ((BigDecimal) v).toPlainString() : v.toString();
          for (byte b : s.getBytes(StandardCharsets.UTF_8))
          {
            // escaped as the table's own files hold them
            if (null != escapeChar
                && (b == fieldDelimiter || b == escapeChar || b == '\n' || b == '\r'))
            {
              row.write(escapeChar);
            }
            row.write(b);
          }
        }
      }
      return row.toByteArray();
    }
    catch (UncheckedIOException e)
    {
      LOG.error("read failed", e);
      throw new JXADException(JXADException.CODE.INTERNAL, e.getCause(),
                              HSqlMessage.MSG.IO_ERROR, e.getCause());
    }
    catch (RuntimeException e)
    {
      LOG.error("read failed", e);
      throw toJXADException(e);
    }
    finally
    {
      clearMDC();
    }
  }

  /** Ends the read: the split's reader and the table are closed. */
  public void close()
  {
    setMDC();
    try
    {
      if (records instanceof InputRecordIteratorFactory.InputRecordIterator)
      {
        ((InputRecordIteratorFactory.InputRecordIterator) records).close();
      }
    }
    catch (IOException e)
    {
      LOG.warn("close", e);
    }
    finally
    {
      records = null;
      closeTable();
      clearMDC();
    }
  }
}
