package oracle.hadoop.sql.xcat.hdfs;

import java.io.IOException;

import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.utils.HdfsUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;

/**
 * The located blocks of one HDFS file, read through a DFSClient of the default file system. A
 * file not on HDFS, or one whose blocks cannot be read, has no blocks. reset moves to another
 * file; close releases the client, and a later reset connects again.
 */
public class XCatBlockMgr
{
  private static final Log LOG = LogFactory.getLog(XCatBlockMgr.class);

  private final Configuration conf;
  private DFSClient dfsClient;
  private LocatedBlocks blocks;

  /** The metrics are the caller's split info build; block reads are not timed apart. */
  public XCatBlockMgr(Configuration conf, Path path, TaskMetrics metrics)
  {
    this.conf = conf;
    reset(path);
  }

  public XCatBlockMgr(Configuration conf, Path path)
  {
    this(conf, path, null);
  }

  /** Reads the located blocks of path. */
  public void reset(Path path)
  {
    blocks = null;
    String scheme = path.toUri().getScheme();
    if (null != scheme && !"hdfs".equalsIgnoreCase(scheme))
    {
      return;
    }
    if (null == dfsClient)
    {
      dfsClient = HdfsUtils.dfsConnect(conf);
      if (null == dfsClient)
      {
        return;
      }
    }
    try
    {
      blocks = dfsClient.getLocatedBlocks(path.toUri().getPath(), 0L, Long.MAX_VALUE);
    }
    catch (IOException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("no blocks for " + path, e);
      }
    }
  }

  public int getBlockCount()
  {
    return (null == blocks) ? 0 : blocks.locatedBlockCount();
  }

  /** Returns the block holding offset, or null. */
  public LocatedBlock findLocatedBlock(long offset)
  {
    if (null == blocks)
    {
      return null;
    }
    int idx = blocks.findBlock(offset);
    return (idx < 0) ? null : blocks.get(idx);
  }

  public long getBlockId(LocatedBlock lb)
  {
    return lb.getBlock().getBlockId();
  }

  public void close()
  {
    HdfsUtils.dfsClose(dfsClient);
    dfsClient = null;
    blocks = null;
  }
}
