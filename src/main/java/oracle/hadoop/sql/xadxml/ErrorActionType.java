package oracle.hadoop.sql.xadxml;

/**
 * Part of the xaddoc model that ObjectFactory names; nothing reads its content here.
 */
public class ErrorActionType
{
}
