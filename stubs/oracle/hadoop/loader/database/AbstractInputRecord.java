/*
 * Stand-in: a small replacement for a class of another product of the same
 * maker that no registry serves; only the members this code calls.
 * One input record: a fixed number of fields, each read as an Object.
 */
package oracle.hadoop.loader.database;

public abstract class AbstractInputRecord
{
  /** Returns the value of field i (0-based), or null for a null value. */
  public abstract Object getField(int i);
}
