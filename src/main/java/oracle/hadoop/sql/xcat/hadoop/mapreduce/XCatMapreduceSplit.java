package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A split of an org.apache.hadoop.mapreduce input format; the split must be a Writable.
 */
public class XCatMapreduceSplit extends XCatSplit
{
  protected XCatMapreduceSplit()
  {
  }

  public XCatMapreduceSplit(int partId, InputSplit split)
  {
    super(partId, split);
  }
}
