/*
 * Stand-in: a small replacement for a class of another product of the same
 * maker that no registry serves. JXADProvider only names it as the anchor of
 * the "OLH jars" line of its environment report.
 */
package oracle.hadoop.loader.database;

public class InputField
{
}
