package oracle.hadoop.sql.xcat.common;

import java.io.IOException;

/**
 * A catalog error (an IOException); the message names its ErrorType when given one.
 */
public class XCatException extends IOException
{
  private static final long serialVersionUID = 1L;

  public XCatException(ErrorType errorType)
  {
    this(errorType, (String) null, null);
  }

  public XCatException(ErrorType errorType, Throwable cause)
  {
    this(errorType, null, cause);
  }

  /** @param detail appended to the error type's message, e.g. the value that caused it */
  public XCatException(ErrorType errorType, String detail)
  {
    this(errorType, detail, null);
  }

  public XCatException(String msg)
  {
    this(msg, null);
  }

  public XCatException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  private XCatException(ErrorType errorType, String detail, Throwable cause)
  {
    super(errorType + ": " + errorType.getMessage()
          + ((null == detail) ? "" : ": " + detail), cause);
  }
}
