package oracle.hadoop.sql.xcat.hadoop;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredInfm;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceInfm;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.InputFormat;

/**
 * Fetches the splits of a list of partitions: one input format handler (XCatInfm) per partition,
 * adding up lengths and counts and, when verbose, the split infos in partition order.
 */
public final class SplitsFetcher
{
  private static final Log LOG = LogFactory.getLog(SplitsFetcher.class);

  private long totalLength = 0L;
  private int numSplits = 0;
  private final ArrayList<XCatSplitInfo> xcatSplitInfo = new ArrayList<XCatSplitInfo>();
  /** True while every partition with splits is storage index compatible. */
  private boolean isStorageIndexCompatible = true;

  private SplitsFetcher()
  {
  }

  public long getTotalLength()
  {
    return totalLength;
  }

  public int getNumSplits()
  {
    return numSplits;
  }

  public ArrayList<XCatSplitInfo> getXCatSplitInfo()
  {
    return xcatSplitInfo;
  }

  public boolean isStorageIndexCompatible()
  {
    return isStorageIndexCompatible && numSplits > 0;
  }

  /** Fetches the splits of the partitions on the caller's thread. */
  public static SplitsFetcher singleThreadedFetchSplits(Configuration conf,
      List<XCatPartition> partitions, boolean verbose) throws Exception
  {
    SplitsFetcher fetcher = new SplitsFetcher();
    for (XCatPartition part : partitions)
    {
      fetcher.fetch(conf, (XCatPartInfo) part, verbose);
    }
    return fetcher;
  }

  /**
   * Fetches the splits of batches of the partitions on up to dop threads, each with its own copy
   * of conf, giving the result of singleThreadedFetchSplits. Returns null, for the caller to fall
   * back to the single threaded fetch, when there is only one batch or a batch fails.
   */
  public static SplitsFetcher multiThreadedFetchSplits(Configuration conf,
      final List<XCatPartition> partitions, final boolean verbose, int dop)
  {
    final int batchSize = new BatchInfo(conf, partitions.size(), dop).getBatchSize();
    if (batchSize <= 0 || batchSize >= partitions.size())
    {
      return null;
    }
    List<Callable<SplitsFetcher>> batches = new ArrayList<Callable<SplitsFetcher>>();
    for (int from = 0; from < partitions.size(); from += batchSize)
    {
      final List<XCatPartition> batch =
          partitions.subList(from, Math.min(from + batchSize, partitions.size()));
      final Configuration batchConf = new Configuration(conf);
      batches.add(new Callable<SplitsFetcher>() {
        @Override
        public SplitsFetcher call() throws Exception
        {
          return singleThreadedFetchSplits(batchConf, batch, verbose);
        }
      });
    }
    ExecutorService pool = Executors.newFixedThreadPool(Math.min(dop, batches.size()));
    try
    {
      SplitsFetcher fetcher = new SplitsFetcher();
      for (Future<SplitsFetcher> result : pool.invokeAll(batches))
      {
        fetcher.add(result.get());
      }
      return fetcher;
    }
    catch (Exception e)
    {
      LOG.warn("multi threaded fetch of splits failed: " + e);
      return null;
    }
    finally
    {
      pool.shutdownNow();
    }
  }

  /** Adds the splits of one partition. */
  private void fetch(Configuration conf, XCatPartInfo pInfo, boolean verbose) throws Exception
  {
    Class<?> infmClass = conf.getClassByName(pInfo.getInputFormatClassName());
    XCatInfm infm = InputFormat.class.isAssignableFrom(infmClass)
        ? new XCatMapredInfm(conf, pInfo)
        : new XCatMapreduceInfm(conf, pInfo);
    infm.computeBaseSplits();
    totalLength += infm.getLength();
    numSplits += infm.getNumSplits();
    if (verbose)
    {
      infm.addXCatSplits(xcatSplitInfo);
    }
    if (infm.getNumSplits() > 0)
    {
      isStorageIndexCompatible &= infm.isStorageIndexCompatible();
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("partition " + pInfo.getPartitionId() + " infm=" + infmClass.getName()
                + " splits=" + infm.getNumSplits() + " length=" + infm.getLength());
    }
  }

  /** Adds the result of a batch. */
  private void add(SplitsFetcher batch)
  {
    totalLength += batch.totalLength;
    numSplits += batch.numSplits;
    xcatSplitInfo.addAll(batch.xcatSplitInfo);
    isStorageIndexCompatible &= batch.isStorageIndexCompatible;
  }
}
