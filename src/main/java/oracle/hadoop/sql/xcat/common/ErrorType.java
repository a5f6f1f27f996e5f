/*
 * Lists the catalog's error kinds, each with a fixed message that XCatException puts after the
 * constant's name.
 */
package oracle.hadoop.sql.xcat.common;

/**
 * Errors raised by the catalog, each with its message.
 */
public enum ErrorType
{
  ERROR_NO_TABLE_NAME("no table name given"),
  ERROR_NO_CONF("no configuration given"),
  ERROR_INIT("cannot initialize the table from the metastore"),
  ERROR_GET_HIVE_INFO("cannot get the Hive table and partition info"),
  HIVE_DEFAULT_PART_VAL_ENCOUNTERED("partition with the Hive default partition value encountered");

  /**
   * Set once per constant by the constructor; getMessage returns it unchanged.
   */
  private final String message;

  ErrorType(String message)
  {
    this.message = message;
  }

  public String getMessage()
  {
    return message;
  }
}
