/*
 * Checks that split fetching for a partition stored on an in-process HDFS gives one split per HDFS
 * block, carrying that block's id, offset, host and storage id. The class setup starts a
 * one-datanode MiniDFSCluster with 1 MiB blocks and writes one file of about 2.5 MiB, so it has
 * three blocks. The test builds an XCatPartInfo over that directory, fetches splits
 * single-threaded, and compares each split with the block list the HDFS client reports. It then
 * reorders the same split infos through XCatGetSplits and checks the host lists it gives.
 */
package oracle.hadoop.sql.xcat.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.sql.HiveFixture;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Splits of a partition on an in-process HDFS whose file spans several blocks.
 */
public class XCatHdfsSplitsTest
{
  private static MiniDFSCluster cluster;

  @BeforeClass
  public static void setUp() throws Exception
  {
    Configuration conf = new Configuration();
    File dir = java.nio.file.Files.createTempDirectory("minidfs").toFile();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.getPath());
    // The namenode refuses block sizes under its minimum, so the limit is lowered to 1024 bytes,
    // below the 1 MiB blocks set next.
    conf.setLong("dfs.namenode.fs-limits.min-block-size", 1024);
    conf.setLong("dfs.blocksize", 1024 * 1024);
    // With a single datanode, each block has exactly one location and one storage id, which the
    // test below reads as index 0.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    // 2.5 blocks of text lines
    byte[] line = "0123456789,abcdefghijklmnopqrstuvwxyz\n".getBytes("UTF-8");
    try (FSDataOutputStream out = cluster.getFileSystem().create(new Path("/data/p1/f1")))
    {
      // Each line is 38 bytes, so 2621440 / 38 = 68985 lines make 2621430 bytes. That fills two
      // 1048576-byte blocks and leaves 524278 bytes in a third.
      for (int n = 0; n < 5 * 512 * 1024 / line.length; n++)
        out.write(line);
    }
  }

  @AfterClass
  public static void tearDown()
  {
    cluster.shutdown();
  }

  @Test
  public void partitionOnHdfsGivesBlockIds() throws Exception
  {
    DistributedFileSystem fs = cluster.getFileSystem();
    Configuration conf = new Configuration(cluster.getConfiguration(0));
    XCatPartInfo pInfo = new XCatPartInfo(new XCatSchema(new ArrayList<XCatFieldSchema>()),
        HiveFixture.TEXT_INFM, HiveFixture.LAZY_SERDE, HiveFixture.TEXT_OUTFM,
        Arrays.asList(fs.getUri() + "/data/p1"));

    SplitsFetcher fetcher = SplitsFetcher.singleThreadedFetchSplits(conf,
        Arrays.<XCatPartition>asList(pInfo), true);
    // Asking from offset 0 to Long.MAX_VALUE returns every block of the file, in file order.
    LocatedBlocks blocks = fs.getClient().getLocatedBlocks("/data/p1/f1", 0, Long.MAX_VALUE);
    List<XCatSplitInfo> infos = fetcher.getXCatSplitInfo();
    assertEquals(3, blocks.locatedBlockCount());
    assertEquals(3, fetcher.getNumSplits());
    assertEquals(fs.getFileStatus(new Path("/data/p1/f1")).getLen(), fetcher.getTotalLength());
    for (int i = 0; i < 3; i++)
    {
      // one split per block, carrying its id, host and storage
      LocatedBlock lb = blocks.get(i);
      XCatSplitInfo si = infos.get(i);
      // The spaces around the id keep it from matching as a prefix or suffix of a longer number.
      assertTrue(si.getSplit().toString().contains(" blockId=" + lb.getBlock().getBlockId() + " "));
      assertEquals(lb.getStartOffset(), si.getStart().longValue());
      assertEquals(Arrays.asList(lb.getLocations()[0].getHostName()), si.getHosts());
      assertEquals(Arrays.asList(lb.getStorageIDs()[0]), si.getStorageIDs());
      // The Base64 opaque split, decoded and rebuilt through XCatSplit.createSplit, must print the
      // same as the split it came from.
      assertEquals(si.getSplit().toString(),
                   XCatSplit.createSplit(new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                       java.util.Base64.getDecoder().decode(si.getOpaqueSplit())))).toString());
    }
    assertTrue(fetcher.isStorageIndexCompatible());

    // ordered by storage ids, the hosts are host names again
    XCatGetSplits gs = new XCatGetSplits(conf);
    gs.setXCatSplitInfo(new ArrayList<XCatSplitInfo>(infos));
    // Reordering runs on a copy of the list, so the fetcher's own split infos stay as they were.
    gs.reorderSplits();
    assertEquals(3, gs.getXCatSplitInfo().size());
    for (XCatSplitInfo si : gs.getXCatSplitInfo())
    {
      assertTrue(si.usedStorageIDs());
      // All three blocks sit on the one datanode, so every reordered split must name that node's
      // host.
      assertEquals(Arrays.asList(blocks.get(0).getLocations()[0].getHostName()), si.getHosts());
    }
    assertEquals(1, gs.getFirstHostCount());
  }
}
