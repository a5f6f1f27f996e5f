package oracle.hadoop.sql;

import java.io.ByteArrayInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.Opndef;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadsessionType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hive.XCatHive;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.MDC;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The part that the database's request objects share: the logging context
 * (session ID and component in the MDC), the request (the query's xaddoc, the
 * Hadoop user and its flags), the impersonation of that user, and the Hive
 * table of the xaddoc opened with its partitions pruned by the query's filter.
 */
public class JXADBase
{
  static final String MDC_SESSION = "sessionID";
  static final String MDC_COMPONENT = "component";

  /**
   * The request JSON, e.g. {"xaddoc": "&lt;xaddoc&gt;...", "user": "scott", "flags": 0}:
   * the xaddoc as text, the Hadoop user and its BDSFLAGS (1 SYS, 2 DBA).
   */
  static final String JSON_XADDOC = "xaddoc";
  static final String JSON_USER = "user";
  static final String JSON_FLAGS = "flags";

  private static final Log LOG = LogFactory.getLog(JXADBase.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  final Properties clusterProps;
  final String sessionID;
  final String component;

  String user;
  int flags;
  XaddocType xaddoc;
  XadsessionType xadsession;
  Properties accessParams;
  Configuration conf;
  XCatHive xcat;
  XCatInfo info;
  ColumnMap colMap;
  Map<String, ColType> colNameMap;
  /** the query's filter type-checked against the table, null for none */
  Opndef baseLineFilter;

  JXADBase(Properties clusterProps, String sessionID, String component)
  {
    this.clusterProps = clusterProps;
    this.sessionID = sessionID;
    this.component = component;
  }

  static void setMDC(String sessionID, String component)
  {
    MDC.put(MDC_SESSION, null == sessionID ? "" : sessionID);
    MDC.put(MDC_COMPONENT, null == component ? "" : component);
  }

  static void clearMDC()
  {
    MDC.remove(MDC_SESSION);
    MDC.remove(MDC_COMPONENT);
  }

  /** Sets this request's session and component in the MDC. */
  void setMDC()
  {
    setMDC(sessionID, component);
  }

  /** Reads the request JSON and the xaddoc it holds. */
  void readRequest(ByteBuffer json) throws JXADException
  {
    final JsonNode root;
    try
    {
      final byte[] bytes = new byte[json.remaining()];
      json.duplicate().get(bytes);
      root = MAPPER.readTree(new ByteArrayInputStream(bytes));
    }
    catch (Exception e)
    {
      throw new JXADException(JXADException.CODE.XADDOC, e, HSqlMessage.MSG.GENERAL,
                              "cannot parse the request JSON: " + e.getMessage());
    }
    final JsonNode doc = (null == root) ? null : root.get(JSON_XADDOC);
    if (null == doc || !doc.isTextual())
    {
      throw new JXADException(JXADException.CODE.XADDOC,
                              HSqlMessage.MSG.GENERIC_INVALID_VALUE, JSON_XADDOC, doc);
    }
    user = root.path(JSON_USER).getTextValue();
    flags = root.path(JSON_FLAGS).getIntValue();
    try
    {
      // the cluster properties say whether the xaddoc is validated against its schema
      xaddoc = XadUtils.getXaddoc(
        new ByteArrayInputStream(doc.getTextValue().getBytes(StandardCharsets.UTF_8)),
        clusterProps);
    }
    catch (Exception e)
    {
      throw new JXADException(JXADException.CODE.XADDOC, e, HSqlMessage.MSG.GENERAL,
                              "cannot parse the xaddoc: " + e);
    }
    xadsession = XadUtils.getXadsession(xaddoc);
    if (null == xadsession)
    {
      throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                              "/xaddoc/xadsession", null);
    }
    accessParams = XadUtils.getAccessParameters(xadsession);
  }

  /**
   * Runs work as the request's user when impersonation is allowed, as the login user when it is
   * disabled, and refuses it when it is denied.
   */
  <T> T runAsUser(PrivilegedExceptionAction<T> work) throws JXADException
  {
    final boolean isExternal = XadUtils.isExternal(xadsession);
    final JXADProvider.Impersonation imp =
      JXADProvider.canImpersonateUser(user, flags, isExternal);
    if (LOG.isInfoEnabled())
    {
      LOG.info("user=" + user + " flags=" + flags + " isExternal=" + isExternal
               + " impersonation=" + imp);
    }
    try
    {
      switch (imp)
      {
      case ALLOWED:
        return UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser())
          .doAs(work);
      case DISABLED:
        return UserGroupInformation.getLoginUser().doAs(work);
      default:
        throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.GENERAL,
                                "impersonation of user \"" + user + "\" is denied");
      }
    }
    catch (Throwable t)
    {
      throw toJXADException(t);
    }
  }

  /**
   * Builds the configuration, opens the table named by com.oracle.bigdata.tablename, type-checks
   * the query's filter against it and, with partition pruning on, gets the partitions that its
   * partition filter keeps; then gathers the table's info.
   */
  void openTable(ClusterHosts hosts) throws Exception
  {
    conf = newConf(clusterProps, accessParams);
    final String name = accessParams.getProperty(XadUtils.TABLENAME_ACCESS_PARAM);
    if (null == name || name.trim().isEmpty())
    {
      throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.GENERIC_INVALID_VALUE,
                              XadUtils.TABLENAME_ACCESS_PARAM, name);
    }
    final int dot = name.indexOf('.');
    xcat = new XCatHive(conf, clusterProps, accessParams, hosts);
    try
    {
      xcat.open((dot < 0) ? null : name.substring(0, dot).trim(), name.substring(dot + 1).trim());
    }
    catch (MetaException e)
    {
      // a missing table, or one of a type that cannot be read
      throw new JXADException(JXADException.CODE.XADDOC, e, HSqlMessage.MSG.GENERAL,
                              e.getMessage());
    }
    final XCatTableInfo tInfo = xcat.getTableInfo();

    colNameMap = XadUtils.getColNameMap(xaddoc.getXadtable().getColList());
    colMap = new ColumnMap(accessParams);
    final Opndef filter = XadUtils.getFilters(xaddoc);
    baseLineFilter = (null == filter) ? null
      : PredUtils.getBaseLineFilter(filter, tInfo, colNameMap, colMap,
                                    new OverflowOption(accessParams),
                                    new ErrorOption(accessParams), colNameMap.size());

    ExprNodeDesc partFilter = null;
    if (null != baseLineFilter && XadUtils.isPartitionPruningEnabled(accessParams))
    {
      final Opndef pprOpn = PredUtils.getOpnPartitionFilter(baseLineFilter, tInfo, colMap);
      if (null != pprOpn)
      {
        partFilter = PredUtils.getExprNodeFromOpn(pprOpn, tInfo, null, colMap, false);
        tInfo.setHasFilters(true);
        tInfo.setNumBindsPartFilter(PredUtils.getStats(pprOpn).getNumBinds());
      }
    }
    xcat.initPartitions(partFilter);
    info = xcat.getInfo();
  }

  /**
   * The columns the query references (in its RefColList, or all without one), in the xaddoc's
   * order, each with the Hive field that the colmap maps it to.
   */
  Map<ColType, String> getRefFields() throws JXADException
  {
    final XadtableType xtable = xaddoc.getXadtable();
    final XadtableType.RefColList refCols = XadUtils.getRefColList(accessParams, xtable);
    final Map<ColType, String> fields = new LinkedHashMap<ColType, String>();
    for (ColType c : xtable.getColList().getCol())
    {
      if (null == refCols || refCols.getRefCol().contains(c.getName()))
      {
        fields.put(c, colMap.getField(c.getName()));
      }
    }
    return fields;
  }

  /**
   * The configuration of a request: the cluster properties and then the access parameters under
   * com.oracle.bigdata. (not the internal ones), where the catalog and the splits read them; then
   * the access parameters the cluster properties allow to reach Hadoop and Hive.
   */
  static Configuration newConf(Properties clusterProps, Properties accessParams)
  {
    final Configuration conf = new Configuration();
    for (Properties p : new Properties[] { clusterProps, accessParams })
    {
      for (String key : p.stringPropertyNames())
      {
        if (key.startsWith(XadUtils.ORA_ACCESS_PARAM_PREFIX)
            && !key.startsWith(XadUtils.ORA_INT_ACCESS_PARAM_PREFIX))
        {
          conf.set(key, p.getProperty(key));
        }
      }
    }
    XadUtils.copyAccessParametersToConf(accessParams, clusterProps, conf);
    return conf;
  }

  /** Closes the table; errors are logged. */
  void closeTable()
  {
    if (null != xcat)
    {
      xcat.close();
      xcat = null;
    }
  }

  /**
   * The failure as the database gets it: a JXADException in its cause chain, else INTERNAL with
   * the cause and the innermost cause's message.
   */
  static JXADException toJXADException(Throwable t)
  {
    while ((t instanceof UndeclaredThrowableException) && null != t.getCause())
    {
      t = t.getCause();
    }
    Throwable inner = t;
    for (Throwable c = t; null != c; c = c.getCause())
    {
      if (c instanceof JXADException)
      {
        return (JXADException) c;
      }
      inner = c;
    }
    return new JXADException(JXADException.CODE.INTERNAL, t, HSqlMessage.MSG.INTERNAL,
                             (inner == t) ? String.valueOf(t) : t + ": " + inner.getMessage());
  }
}
