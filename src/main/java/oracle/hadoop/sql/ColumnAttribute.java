package oracle.hadoop.sql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xadxml.XadUtils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Per-column attributes taken from the access parameters: the Hive field an Oracle column maps to
 * (com.oracle.bigdata.colmap), the action on a conversion error (com.oracle.bigdata.erroropt) and
 * on a value too large for its column (com.oracle.bigdata.overflow). Each parameter is a JSON
 * object or an array of them, e.g. {"col":"C1", "field":"f1"}, {"action":"setnull"},
 * {"action":"truncate", "col":["C1","C2"]}. An entry without "col" sets the default for every
 * column no other entry names. Column names match case-insensitively.
 */
public class ColumnAttribute
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** The JSON objects of parameter key, none when it is not set. */
  private static List<JsonNode> getEntries(Properties accessParams, String key)
    throws JXADException
  {
    final List<JsonNode> entries = new ArrayList<JsonNode>();
    final String val = (null == accessParams) ? null : accessParams.getProperty(key);
    if (null == val || val.trim().isEmpty())
    {
      return entries;
    }
    final JsonNode root;
    try
    {
      root = MAPPER.readTree(val);
    }
    catch (IOException e)
    {
      throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.GENERIC_INVALID_VALUE,
                              key, val, e);
    }
    if (null != root && root.isArray())
    {
      for (JsonNode n : root)
      {
        entries.add(n);
      }
    }
    else if (null != root)
    {
      entries.add(root);
    }
    for (JsonNode n : entries)
    {
      if (!n.isObject())
      {
        throw new JXADException(JXADException.CODE.CONFIG,
                                HSqlMessage.MSG.GENERIC_INVALID_VALUE, key, val);
      }
    }
    return entries;
  }

  /** The upper-cased column names of an entry's "col" (a name or an array of names). */
  private static List<String> getColumns(JsonNode entry)
  {
    final List<String> cols = new ArrayList<String>();
    final JsonNode col = entry.get("col");
    if (null != col && col.isArray())
    {
      for (JsonNode c : col)
      {
        cols.add(c.asText().toUpperCase());
      }
    }
    else if (null != col)
    {
      cols.add(col.asText().toUpperCase());
    }
    return cols;
  }

  /** The lower-cased "action" of an entry. */
  private static String getActionName(JsonNode entry, String key) throws JXADException
  {
    final JsonNode action = entry.get("action");
    if (null == action)
    {
      throw new JXADException(JXADException.CODE.CONFIG, HSqlMessage.MSG.GENERIC_INVALID_VALUE,
                              key, entry.toString());
    }
    return action.asText().toLowerCase();
  }

  /** Oracle column to Hive field. */
  public static class ColumnMap
  {
    private final Map<String, String> fields = new HashMap<String, String>();

    public ColumnMap(Properties accessParams) throws JXADException
    {
      for (JsonNode e : getEntries(accessParams, XadUtils.COLMAP_ACCESS_PARAM))
      {
        final JsonNode field = e.get("field");
        final List<String> cols = getColumns(e);
        if (null == field || 1 != cols.size())
        {
          throw new JXADException(JXADException.CODE.CONFIG,
                                  HSqlMessage.MSG.GENERIC_INVALID_VALUE,
                                  XadUtils.COLMAP_ACCESS_PARAM, e.toString());
        }
        fields.put(cols.get(0), field.asText().toLowerCase());
      }
    }

    /** The lower-case Hive field name of the column: mapped, else the column's own name. */
    public String getField(String columnName)
    {
      final String field = fields.get(columnName.toUpperCase());
      return (null != field) ? field : columnName.toLowerCase();
    }
  }

  /** The action on a conversion error, by column; reject unless a parameter says otherwise. */
  public static class ErrorOption
  {
    public enum ErrorAction { reject, setnull, replace }

    private final ErrorAction action;
    private final Map<String, ErrorOption> columns = new HashMap<String, ErrorOption>();

    private ErrorOption(ErrorAction action)
    {
      this.action = action;
    }

    public ErrorOption(Properties accessParams) throws JXADException
    {
      ErrorOption dflt = null;
      for (JsonNode e : getEntries(accessParams, XadUtils.ERROROPT_ACCESS_PARAM))
      {
        final ErrorOption opt;
        try
        {
          opt = new ErrorOption(ErrorAction.valueOf(
                                  getActionName(e, XadUtils.ERROROPT_ACCESS_PARAM)));
        }
        catch (IllegalArgumentException iae)
        {
          throw new JXADException(JXADException.CODE.CONFIG,
                                  HSqlMessage.MSG.GENERIC_INVALID_VALUE,
                                  XadUtils.ERROROPT_ACCESS_PARAM, e.toString());
        }
        final List<String> cols = getColumns(e);
        if (cols.isEmpty())
        {
          dflt = opt;
        }
        for (String c : cols)
        {
          columns.put(c, opt);
        }
      }
      this.action = (null == dflt) ? ErrorAction.reject : dflt.action;
    }

    /** The option that applies to the column. */
    public ErrorOption getAction(String columnName)
    {
      final ErrorOption opt = columns.get(columnName.toUpperCase());
      return (null != opt) ? opt : this;
    }

    public ErrorAction getAction()
    {
      return action;
    }
  }

  /** The action on a value too large for its column, by column; error unless set otherwise. */
  public static class OverflowOption
  {
    public enum OverflowAction { error, truncate }

    private OverflowAction dflt = OverflowAction.error;
    private final Map<String, OverflowAction> columns = new HashMap<String, OverflowAction>();

    public OverflowOption(Properties accessParams) throws JXADException
    {
      for (JsonNode e : getEntries(accessParams, XadUtils.OVERFLOW_ACCESS_PARAM))
      {
        final OverflowAction action;
        try
        {
          action = OverflowAction.valueOf(getActionName(e, XadUtils.OVERFLOW_ACCESS_PARAM));
        }
        catch (IllegalArgumentException iae)
        {
          throw new JXADException(JXADException.CODE.CONFIG,
                                  HSqlMessage.MSG.GENERIC_INVALID_VALUE,
                                  XadUtils.OVERFLOW_ACCESS_PARAM, e.toString());
        }
        final List<String> cols = getColumns(e);
        if (cols.isEmpty())
        {
          dflt = action;
        }
        for (String c : cols)
        {
          columns.put(c, action);
        }
      }
    }

    public OverflowAction getAction(String columnName)
    {
      final OverflowAction action = columns.get(columnName.toUpperCase());
      return (null != action) ? action : dflt;
    }
  }
}
