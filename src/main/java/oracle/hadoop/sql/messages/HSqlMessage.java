package oracle.hadoop.sql.messages;

import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Map;

/**
 * The message texts of this code, one for each {@link MSG}, filled with
 * their arguments.
 */
public final class HSqlMessage
{
  public enum MSG { GENERAL, GENERIC_INVALID_VALUE, XADDOC_INVALID_VALUE, INTERNAL, IO_ERROR }

  private static final Map<MSG, String> TEXTS = new EnumMap<MSG, String>(MSG.class);
  static
  {
    TEXTS.put(MSG.GENERAL, "{0}");
    TEXTS.put(MSG.GENERIC_INVALID_VALUE, "invalid value for {0}: \"{1}\"");
    TEXTS.put(MSG.XADDOC_INVALID_VALUE, "invalid value in xaddoc at {0}: \"{1}\"");
    TEXTS.put(MSG.INTERNAL, "internal error: {0}");
    TEXTS.put(MSG.IO_ERROR, "I/O error: {0}");
  }

  private HSqlMessage() {}

  /**
   * Returns the text of key with its place holders replaced by args; a
   * Throwable argument stands for its message.
   */
  public static String getString(MSG key, Object... args)
  {
    Object[] values = (null == args) ? new Object[0] : args.clone();
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] instanceof Throwable)
        values[i] = ((Throwable) values[i]).getMessage();
      else if (null != values[i])
        values[i] = values[i].toString();
    }
    return new MessageFormat(TEXTS.get(key)).format(values);
  }
}
