package oracle.hadoop.sql.xcat.hadoop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * A split of one partition: the partition id, the HDFS block id (0 when unknown) and the split
 * of the partition's input format. Written to and read from a data stream by writeSplit and
 * createSplit.
 */
public abstract class XCatSplit implements Writable
{
  private int partId;
  private long blockId;
  /** The input format's split; it must be a Writable. */
  protected Object baseSplit;

  protected XCatSplit()
  {
  }

  protected XCatSplit(int partId, Object baseSplit)
  {
    this.partId = partId;
    this.baseSplit = baseSplit;
  }

  public int getPartId()
  {
    return partId;
  }

  public void setBlockId(long blockId)
  {
    this.blockId = blockId;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeInt(partId);
    out.writeLong(blockId);
    Writable base = (Writable) baseSplit;
    out.writeUTF(base.getClass().getName());
    base.write(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    partId = in.readInt();
    blockId = in.readLong();
    Writable base = (Writable) ReflectionUtils.newInstance(loadClass(in.readUTF()), null);
    base.readFields(in);
    baseSplit = base;
  }

  /** Writes the split's class name, then the split. */
  void writeSplit(DataOutput out) throws IOException
  {
    out.writeUTF(getClass().getName());
    write(out);
  }

  /** Reads a split written by writeSplit. */
  public static XCatSplit createSplit(DataInput in) throws IOException
  {
    XCatSplit split = (XCatSplit) ReflectionUtils.newInstance(
        loadClass(in.readUTF()).asSubclass(XCatSplit.class), null);
    split.readFields(in);
    return split;
  }

  private static Class<?> loadClass(String name) throws IOException
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException("split class not found: " + name, e);
    }
  }

  @Override
  public String toString()
  {
    return "partId=" + partId + " blockId=" + blockId + " split=" + baseSplit;
  }
}
