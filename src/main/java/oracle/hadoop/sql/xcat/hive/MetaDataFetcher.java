/*
 * Fetches the named partitions in consecutive batches and returns them in the order of the names.
 * With one thread or fewer, the caller's client fetches the batches in turn. Otherwise a fixed
 * pool of workers runs, each opening its own metastore client, taking batch indices from a shared
 * counter and writing into that batch's slot. A merge keyed by partition name then restores the
 * requested order. A failed client or batch makes the call return null.
 */
package oracle.hadoop.sql.xcat.hive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.hadoop.sql.xcat.BatchInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.thrift.TException;

/**
 * Fetches partitions by name from the metastore in batches, on up to the batch info's DOP
 * threads, each with its own metastore client.
 */
final class MetaDataFetcher
{
  private static final Log LOG = LogFactory.getLog(MetaDataFetcher.class);

  private MetaDataFetcher() {}

  /**
   * @param client the caller's metastore client, used when one thread is enough
   * @param partNames names of the partitions to fetch
   * @return the partitions in the order of partNames, or null when a client could not be made or
   * a batch could not be fetched
   */
  static List<Partition> fetchPartitions(Configuration conf, HiveMetaStoreClient client,
                                         final HiveConf hiveConf, Table table,
                                         List<String> partNames, BatchInfo batchInfo)
    throws Exception
  {
    final int batchSize = batchInfo.getBatchSize();
    // A size of zero or less would never advance the slicing loop below, so it is refused here.
    if (batchSize <= 0)
    {
      return null;
    }
    final String dbName = table.getDbName();
    final String tableName = table.getTableName();
    final List<List<String>> batches = new ArrayList<List<String>>();
    for (int i = 0; i < partNames.size(); i += batchSize)
    {
      // Each batch is a subList view of partNames: seven names with batch size three give index
      // ranges 0-3, 3-6 and 6-7.
      batches.add(partNames.subList(i, Math.min(i + batchSize, partNames.size())));
    }
    final List<List<Partition>> results = new ArrayList<List<Partition>>(batches.size());
    // Null-filled slots let workers set any index directly; a slot left null marks a batch never
    // fetched.
    for (int i = 0; i < batches.size(); i++)
    {
      results.add(null);
    }
    // Threads never outnumber batches: DOP 8 with 3 batches gives 3 threads; no names gives 0
    // batches and the serial path.
    int dop = Math.min(batchInfo.getDop(), batches.size());
    if (LOG.isInfoEnabled())
    {
      LOG.info("fetchPartitions: " + batchInfo + " batches=" + batches.size() + " threads=" + dop);
    }

    if (dop <= 1)
    {
      try
      {
        for (int i = 0; i < batches.size(); i++)
        {
          results.set(i, XCatHiveUtil.getPartitionsByNames(client, dbName, tableName,
                                                           batches.get(i)));
        }
      }
      catch (TException e)
      {
        LOG.warn("fetchPartitions failed: " + e);
        return null;
      }
    }
    else
    {
      // each thread takes the next unfetched batch until none is left
      final AtomicInteger next = new AtomicInteger();
      Callable<Boolean> worker = new Callable<Boolean>()
      {
        public Boolean call() throws Exception
        {
          IMetaStoreClient hmc = XCatHiveUtil.getNewHiveMetaStoreClient(hiveConf);
          if (null == hmc)
          {
            return false;
          }
          try
          {
            // getAndIncrement hands each batch index to exactly one worker, and a worker stops
            // once the counter passes the last batch.
            for (int i = next.getAndIncrement(); i < batches.size(); i = next.getAndIncrement())
            {
              List<Partition> parts = XCatHiveUtil.getPartitionsByNames(hmc, dbName, tableName,
                                                                        batches.get(i));
              if (null == parts)
              {
                // The caller returns null once it reaches this future's false.
                return false;
              }
              results.set(i, parts);
            }
            return true;
          }
          finally
          {
            hmc.close();
          }
        }
      };
      ExecutorService pool = Executors.newFixedThreadPool(dop);
      try
      {
        List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>(dop);
        for (int t = 0; t < dop; t++)
        {
          futures.add(pool.submit(worker));
        }
        for (Future<Boolean> f : futures)
        {
          // Futures are awaited in submission order, and Future.get makes each worker's writes to
          // results visible here.
          if (!f.get())
          {
            return null;
          }
        }
      }
      catch (ExecutionException e)
      {
        // An exception thrown inside a worker, such as a Thrift error, arrives wrapped and is
        // logged by its cause.
        LOG.warn("fetchPartitions failed: " + e.getCause());
        return null;
      }
      finally
      {
        pool.shutdownNow();
      }
    }

    // the metastore returns a batch in any order: put the partitions in name order
    Map<String, Partition> byName = new HashMap<String, Partition>(partNames.size() * 2);
    for (List<Partition> parts : results)
    {
      // A null slot, left by a failed or unfetched batch, discards the whole result.
      if (null == parts)
      {
        return null;
      }
      for (Partition p : parts)
      {
        // Keys are rebuilt with Warehouse.makePartName from the partition columns and values, so a
        // requested name finds its partition only when written in that same form.
        byName.put(Warehouse.makePartName(table.getPartCols(), p.getValues()), p);
      }
    }
    List<Partition> partitions = new ArrayList<Partition>(byName.size());
    for (String name : partNames)
    {
      Partition p = byName.get(name);
      // Names with no returned partition are dropped, so the list can be shorter than partNames; a
      // name listed twice yields its partition twice.
      if (null != p)
      {
        partitions.add(p);
      }
    }
    return partitions;
  }
}
