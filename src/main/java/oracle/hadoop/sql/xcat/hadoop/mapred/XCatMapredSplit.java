/*
 * Wraps an old-API mapred InputSplit with a partition id in XCatSplit, and hands back the base
 * split cast to that type.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.mapred.InputSplit;

/**
 * A split of an org.apache.hadoop.mapred input format.
 */
public class XCatMapredSplit extends XCatSplit
{
  protected XCatMapredSplit()
  {
  }

  public XCatMapredSplit(int partId, InputSplit split)
  {
    super(partId, split);
  }

  public InputSplit getBaseSplit()
  {
    return (InputSplit) baseSplit;
  }
}
