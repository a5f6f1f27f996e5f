package oracle.hadoop.sql.xcat.hadoop.mapred;

import oracle.hadoop.sql.xcat.hadoop.XCatSplit;

import org.apache.hadoop.mapred.InputSplit;

/**
 * A split of an org.apache.hadoop.mapred input format.
 */
public class XCatMapredSplit extends XCatSplit
{
  private InputSplit baseSplit;

  protected XCatMapredSplit()
  {
  }

  public XCatMapredSplit(int partId, InputSplit split)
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
