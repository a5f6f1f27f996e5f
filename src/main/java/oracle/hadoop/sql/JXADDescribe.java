package oracle.hadoop.sql;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.authz.AuthzConf;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddelimType;
import oracle.hadoop.sql.xcat.hadoop.XCatGetSplits;
import oracle.hadoop.sql.xcat.hadoop.XCatPartition;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.security.UserGroupInformation;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Describes the Hive table of a query for the database: its columns and partition keys, the
 * splits of the partitions the query's filter keeps (ordered over the cluster hosts), the
 * stage-object and size documents, and for a text table the delimiters of its files.
 */
public final class JXADDescribe extends JXADBase
{
  private static final Log LOG = LogFactory.getLog(JXADDescribe.class);
  static final String COMPONENT = "JXADDESCRIBE";
  static final String TEXT_INFM = "org.apache.hadoop.mapred.TextInputFormat";

  private String schema;
  private byte[] splitsDoc;
  private byte[] stgObjDoc;
  private byte[] sizeDoc;
  private byte[] xaddocWithDelims;

  private JXADDescribe(Properties clusterProps, String sessionID)
  {
    super(clusterProps, sessionID, COMPONENT);
  }

  /**
   * @param describeJSON {"xaddoc": the query's xaddoc, "user": Hadoop user, "flags": BDSFLAGS}
   * @param hosts the cluster hosts the splits are ordered over
   * @param authz the authorization of the cluster
   */
  public static JXADDescribe open(final Properties clusterProps, final String sessionID,
                                  final ByteBuffer describeJSON, final ClusterHosts hosts,
                                  final AuthzConf authz)
    throws JXADException
  {
    final JXADDescribe d = new JXADDescribe(clusterProps, sessionID);
    d.setMDC();
    try
    {
      d.readRequest(describeJSON);
      d.runAsUser(new PrivilegedExceptionAction<Void>()
      {
        @Override
        public Void run() throws Exception
        {
          d.describe(hosts, authz);
          return null;
        }
      });
      return d;
    }
    catch (Throwable t)
    {
      LOG.error("describe failed", t);
      throw toJXADException(t);
    }
    finally
    {
      d.closeTable();
      clearMDC();
    }
  }

  private void describe(ClusterHosts hosts, AuthzConf authz) throws Exception
  {
    if (LOG.isInfoEnabled())
    {
      LOG.info("describe " + accessParams.getProperty(XadUtils.TABLENAME_ACCESS_PARAM)
               + " as " + UserGroupInformation.getCurrentUser().getShortUserName());
    }
    openTable(hosts);
    final XCatTableInfo tInfo = info.getTableInfo();
    authorize(authz, tInfo);

    final XCatGetSplits getSplits = new XCatGetSplits(conf, info);
    getSplits.computeSplits(info, true);
    getSplits.reorderSplits();
    splitsDoc = getSplits.getSplitsDoc();
    stgObjDoc = getSplits.getStgObjDoc();
    sizeDoc = getSplits.getSizeDoc();
    schema = toJSON(tInfo);

    final XaddelimType delims = getDelimiters();
    if (null != delims)
    {
      xaddoc.setXaddelim(delims);
      xaddocWithDelims = XadUtils.marshallXaddoc(xaddoc);
    }
    if (LOG.isInfoEnabled())
    {
      LOG.info("described " + tInfo.getName() + ": " + getSplits.getNumSplits() + " splits, "
               + getSplits.getTotalLength() + " bytes, delimiters=" + (null != delims));
    }
  }

  /**
   * Authorizes the user (the work's user when the request names none) to read the query's
   * columns (its referenced ones, all without a list) of the table through the cluster's
   * authorization.
   */
  private void authorize(AuthzConf authz, XCatTableInfo tInfo) throws Exception
  {
    final List<String> columns = new ArrayList<String>(getRefFields().values());
    final String authzUser = (null == user || user.trim().isEmpty())
      ? UserGroupInformation.getCurrentUser().getShortUserName() : user;
    if (LOG.isDebugEnabled())
    {
      LOG.debug("authorize user=" + authzUser + " table=" + tInfo.getDbName() + "."
                + tInfo.getName() + " columns=" + columns);
    }
    authz.authorize(conf, authzUser, tInfo.getDbName(), tInfo.getName(), columns);
  }

  /**
   * The delimiters of a text table whose partitions all have the same SerDe parameters and a
   * character set the database reads; null otherwise.
   */
  private XaddelimType getDelimiters()
  {
    CSerdeParams first = null;
    for (XCatPartition p : info.getPartitions())
    {
      final XCatPartInfo pInfo = (XCatPartInfo) p;
      if (!TEXT_INFM.equals(pInfo.getInputFormatClassName()))
      {
        return null;
      }
      final CSerdeParams params = CSerdeParams.newCSerdeParams(
        CSerdeParams.newCSerdeEnv(conf, pInfo.getSerdeClassName()), pInfo.getSerdeProperties(),
        conf);
      if (null == params || (null != first && !first.isCompatibleWith(params)))
      {
        return null;
      }
      first = (null == first) ? params : first;
    }
    return (null == first) ? null : first.getXaddelimType();
  }

  /** {"table": "db.name", "columns": [{"name", "type"}...], "partitionKeys": [...]} */
  private static String toJSON(XCatTableInfo tInfo) throws Exception
  {
    final StringWriter sw = new StringWriter();
    final JsonGenerator g = new JsonFactory().createJsonGenerator(sw);
    g.writeStartObject();
    g.writeStringField("table", tInfo.getDbName() + "." + tInfo.getName());
    writeFields(g, "columns", tInfo.getDataSchema());
    writeFields(g, "partitionKeys", tInfo.getPartitionColumnSchema());
    g.writeEndObject();
    g.close();
    return sw.toString();
  }

  private static void writeFields(JsonGenerator g, String name, XCatSchema schema)
    throws Exception
  {
    g.writeArrayFieldStart(name);
    if (null != schema)
    {
      for (XCatFieldSchema f : schema.getFields())
      {
        g.writeStartObject();
        g.writeStringField("name", f.getName());
        g.writeStringField("type", f.getTypeString());
        g.writeEndObject();
      }
    }
    g.writeEndArray();
  }

  /** @return the table's columns and partition keys as JSON, see toJSON */
  public String getSchema()
  {
    return schema;
  }

  /** @return the splits document, ordered over the cluster hosts */
  public byte[] getSplitsDoc()
  {
    return splitsDoc;
  }

  public byte[] getStgObjDoc()
  {
    return stgObjDoc;
  }

  public byte[] getSizeDoc()
  {
    return sizeDoc;
  }

  /**
   * @return the query's xaddoc with the table's delimiters (xaddelim) for a text table, which
   * the readers of the splits then get; null for other tables
   */
  public byte[] getXaddoc()
  {
    return xaddocWithDelims;
  }

  /** Ends the describe: the answer is dropped. */
  public void close()
  {
    setMDC();
    LOG.debug("close");
    schema = null;
    splitsDoc = stgObjDoc = sizeDoc = xaddocWithDelims = null;
    clearMDC();
  }
}
