package oracle.hadoop.sql;

import oracle.hadoop.sql.messages.HSqlMessage;

/**
 * The exception that reaches the database: a {@link CODE} telling what kind of
 * failure it is, and a message built from an {@link HSqlMessage.MSG} and its
 * arguments. A Throwable given as the last argument becomes the cause.
 */
public class JXADException extends Exception
{
  private static final long serialVersionUID = 1L;

  /** The kind of failure. */
  public enum CODE { INTERNAL, XADDOC, CONFIG }

  private final CODE code;

  public JXADException(CODE code, HSqlMessage.MSG msg, Object... args)
  {
    this(code, lastCause(args), msg, args);
  }

  public JXADException(CODE code, Throwable cause, HSqlMessage.MSG msg,
                       Object... args)
  {
    super(HSqlMessage.getString(msg, args), cause);
    this.code = code;
  }

  public CODE getCode()
  {
    return code;
  }

  private static Throwable lastCause(Object[] args)
  {
    return (null != args && args.length > 0 &&
            args[args.length - 1] instanceof Throwable) ?
        (Throwable) args[args.length - 1] : null;
  }
}
