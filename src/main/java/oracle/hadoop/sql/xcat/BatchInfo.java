package oracle.hadoop.sql.xcat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

/**
 * Splits a number of items (partition names) into batches for a number of threads (the DOP).
 * A batch holds no more than hive.metastore.batch.retrieve.max items.
 */
public class BatchInfo
{
  /** DOP telling that multi-threaded fetching is off */
  public static final int DOP_DISABLED = 0;
  public static final int MIN_DOP = 1;
  public static final int MAX_DOP = 32;

  private final int numItems;
  private final int dop;
  private final int batchSize;

  /**
   * @param conf configuration holding hive.metastore.batch.retrieve.max
   * @param numItems number of items to fetch
   * @param dop degree of parallelism; out of range gives a batch size of 0
   */
  public BatchInfo(Configuration conf, int numItems, int dop)
  {
    this.numItems = numItems;
    int maxBatch = HiveConf.getIntVar(conf, HiveConf.ConfVars.METASTORE_BATCH_RETRIEVE_MAX);
    if (numItems <= 0 || !isDopInRange(dop) || maxBatch <= 0)
    {
      this.dop = DOP_DISABLED;
      this.batchSize = 0;
    }
    else
    {
      // spread the items evenly over the threads, within the metastore's batch limit
      this.batchSize = Math.min(maxBatch, (numItems + dop - 1) / dop);
      this.dop = Math.min(dop, getNumBatches());
    }
  }

  public static boolean isDopInRange(int dop)
  {
    return dop >= MIN_DOP && dop <= MAX_DOP;
  }

  /** @return items per batch, 0 when the items cannot be batched */
  public int getBatchSize()
  {
    return batchSize;
  }

  /** @return number of threads to use, never more than the batches */
  public int getDop()
  {
    return dop;
  }

  public int getNumBatches()
  {
    return (0 == batchSize) ? 0 : (numItems + batchSize - 1) / batchSize;
  }

  @Override
  public String toString()
  {
    return "BatchInfo{items=" + numItems + " dop=" + dop + " batchSize=" + batchSize + "}";
  }
}
