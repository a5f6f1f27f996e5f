package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A split of an org.apache.hadoop.mapreduce input format; the split must be a Writable.
 */
public class XCatMapreduceSplit extends XCatSplit
{
  private InputSplit baseSplit;

  protected XCatMapreduceSplit()
  {
  }

  public XCatMapreduceSplit(int partId, InputSplit split)
  {
    super(partId);
    baseSplit = split;
  }

  public InputSplit getBaseSplit()
  {
    return baseSplit;
  }

  @Override
  protected Object getBase()
  {
    return baseSplit;
  }

  @Override
  protected void setBase(Object base)
  {
    baseSplit = (InputSplit) base;
  }
}
