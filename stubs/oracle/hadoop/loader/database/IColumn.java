/*
 * Stand-in: a small replacement for an interface of another product of the
 * same maker that no registry serves; only the members this code calls.
 * A column of the database table: its Oracle data type, precision and scale.
 */
package oracle.hadoop.loader.database;

public interface IColumn
{
  int getDataType();

  int getPrecision();

  int getScale();
}
