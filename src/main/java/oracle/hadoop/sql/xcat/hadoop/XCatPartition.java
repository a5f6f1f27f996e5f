package oracle.hadoop.sql.xcat.hadoop;

/**
 * A partition whose splits are computed; XCatPartInfo is the one kind.
 */
public interface XCatPartition
{
}
