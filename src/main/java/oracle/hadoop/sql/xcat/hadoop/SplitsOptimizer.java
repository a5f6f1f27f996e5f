package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;

import oracle.hadoop.sql.ClusterHosts;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

/**
 * Orders a list of splits over the cluster hosts: semAnalysis checks the splits' hosts,
 * optimizeSplits orders them, getOptimizedSplits returns every split once.
 */
public abstract class SplitsOptimizer extends Configured
{
  protected ClusterHosts clusterHosts;
  protected ArrayList<XCatSplitInfo> xcatSplitInfo;

  public SplitsOptimizer(Configuration conf, ClusterHosts clusterHosts,
                         ArrayList<XCatSplitInfo> splitInfoList)
  {
    super(conf);
    this.clusterHosts = clusterHosts;
    this.xcatSplitInfo = splitInfoList;
  }

  public abstract void semAnalysis() throws IOException;

  public abstract void optimizeSplits() throws IOException;

  public abstract ArrayList<XCatSplitInfo> getOptimizedSplits();

  /** Number of distinct hosts (or disks) the splits were ordered over. */
  public abstract int getDistinctHostCount();
}
