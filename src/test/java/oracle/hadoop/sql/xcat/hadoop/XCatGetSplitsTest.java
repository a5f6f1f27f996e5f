/*
 * Builds Hive tables of local text files, opens them through XCatHive as the describe does, and
 * checks how XCatGetSplits and SplitsFetcher compute and reorder splits. It also checks that the
 * splits document reads back, how fetching on one thread or many is chosen, that empty files are
 * pruned and how bad workload settings fall back. Table t has two partitions of two files each, e
 * has one data file and one empty file, and none has no partitions. t's partitions use
 * ThreadTextInputFormat, whose record of split threads lets sfdopChoosesTheFetch tell pool threads
 * from the caller's thread.
 */
package oracle.hadoop.sql.xcat.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.HiveFixture;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;
import oracle.hadoop.sql.xcat.hive.XCatHive;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextInputFormat;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Splits of text tables on the local file system: computing, ordering, the splits document and
 * the fetch rules.
 */
public class XCatGetSplitsTest
{
  /** A text input format that records the threads asking it for splits. */
  public static class ThreadTextInputFormat extends TextInputFormat
  {
    /**
     * Synchronized because pool threads may add to it at the same time. A test clears it before
     * each fetch it checks.
     */
    static final Set<String> THREADS = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException
    {
      // Records the thread before delegating, so the splits themselves are unchanged.
      THREADS.add(Thread.currentThread().getName());
      return super.getSplits(job, numSplits);
    }
  }

  private static HiveConf conf;

  @BeforeClass
  public static void setUp() throws Exception
  {
    conf = HiveFixture.newConf();
    HiveMetaStoreClient c = HiveFixture.client(conf);
    HiveFixture.createDatabase(c, "sp");
    // t: two partitions of two files each
    Table t = HiveFixture.createTable(c, "sp", "t", "a int, b string", "p string", null, null);
    // Each partition gets the fixture's rows 1,a and 2,bb plus a file 000001_0 of three rows. The
    // two files of a partition therefore differ in size, which
    // twoPartitionsOfTwoFilesGiveFourSplits checks.
    for (String p : new String[] {"1", "2"})
    {
      HiveFixture.addPartition(c, t, Arrays.asList(p), "1,a", "2,bb");
      Partition part = c.getPartition("sp", "t", Arrays.asList(p));
      write(part.getSd().getLocation(), "000001_0", "3,ccc\n4,dddd\n5,e" + p + "\n");
      // alter_partition stores the changed input format in the metastore. Only t's partitions use
      // the thread-recording format.
      part.getSd().setInputFormat(ThreadTextInputFormat.class.getName());
      c.alter_partition("sp", "t", part);
    }
    // e: one partition with a data file and an empty file
    Table e = HiveFixture.createTable(c, "sp", "e", "a int", "p string", null, null);
    HiveFixture.addPartition(c, e, Arrays.asList("1"), "1");
    // An empty second file, which emptySplitsPruned expects to be dropped as a split by default.
    write(c.getPartition("sp", "e", Arrays.asList("1")).getSd().getLocation(), "000001_0", "");
    // none: partitioned, no partitions
    HiveFixture.createTable(c, "sp", "none", "a int", "p string", null, null);
    c.close();
  }

  private static void write(String dir, String name, String text) throws IOException
  {
    // dir is a file URI taken from the metastore and turned into a local File.
    Files.write(new File(new File(java.net.URI.create(dir)), name).toPath(),
                text.getBytes(StandardCharsets.UTF_8));
  }

  /** Opens a table as the describe does and returns its info. */
  private static XCatInfo open(String table, Properties access, ClusterHosts hosts,
                               Properties cluster, String sfdop) throws Exception
  {
    // Each open works on a copy of conf, so the xcat.pet and sfdop settings do not leak into other
    // tests; when sfdop is null the key stays unset.
    HiveConf c = new HiveConf(conf);
    c.setBoolean("xcat.pet", true);
    if (null != sfdop)
      c.set("com.oracle.bigdata.sfdop", sfdop);
    XCatHive x = new XCatHive(c, cluster, access, hosts);
    x.open("sp", table);
    return x.getInfo();
  }

  private static XCatGetSplits compute(XCatInfo info) throws Exception
  {
    // Built from the opened XCat's own configuration, so settings made in open reach the split
    // computation.
    XCatGetSplits gs = new XCatGetSplits(info.getXCat().getConf(), info);
    gs.computeSplits(info, true);
    return gs;
  }

  private static XCatGetSplits compute(String table, ClusterHosts hosts, Properties cluster)
    throws Exception
  {
    return compute(open(table, null, hosts, cluster, null));
  }

  /** One line per split: partition number, length, hosts, split and opaque split. */
  private static List<String> describe(List<XCatSplitInfo> infos)
  {
    // Whole split lists, opaque form included, are compared as these lines across writers and
    // readers.
    List<String> lines = new ArrayList<String>();
    for (XCatSplitInfo si : infos)
      lines.add(si.getPartNum() + "|" + si.getLength() + "|" + si.getHosts() + "|"
                + si.getSplit() + "|" + si.getOpaqueSplit());
    return lines;
  }

  /**
   * A set ignores order, so comparing opaque splits before and after reordering shows only their
   * order changed.
   */
  private static Set<String> opaque(List<XCatSplitInfo> infos)
  {
    Set<String> set = new HashSet<String>();
    for (XCatSplitInfo si : infos)
      set.add(si.getOpaqueSplit());
    return set;
  }

  private static XCatSplit read(String opaqueSplit) throws IOException
  {
    // An opaque split is the serialized split in Base64. createSplit rebuilds it as either the
    // mapred or the mapreduce class, which the tests check.
    return XCatSplit.createSplit(new DataInputStream(
        new ByteArrayInputStream(Base64.getDecoder().decode(opaqueSplit))));
  }

  private static Properties props(String... kv)
  {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2)
      p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  @Test
  public void twoPartitionsOfTwoFilesGiveFourSplits() throws Exception
  {
    XCatGetSplits gs = compute("t", null, null);
    List<XCatSplitInfo> infos = gs.getXCatSplitInfo();
    assertEquals(4, gs.getNumSplits());
    assertEquals(4, infos.size());
    long total = 0;
    for (int i = 0; i < 4; i++)
    {
      XCatSplitInfo si = infos.get(i);
      FileSplit fs = (FileSplit) ((XCatMapredSplit) si.getSplit()).getBaseSplit();
      // partition order, whole files, local host
      assertEquals(i / 2, si.getSplit().getPartId());
      assertEquals(Integer.valueOf(i / 2), si.getPartNum());
      assertTrue(fs.getPath().getParent().getName().equals("p=" + (i / 2 + 1)));
      // Each split covers a whole file, so its length equals the file's length.
      assertEquals(new File(fs.getPath().toUri()).length(), si.getLength());
      assertEquals(Arrays.asList("localhost"), si.getHosts());
      assertTrue(si.getSplit().toString().contains(" blockId=0 "));
      // the opaque split reads back as the same split
      XCatSplit back = read(si.getOpaqueSplit());
      assertEquals(si.getSplit().toString(), back.toString());
      assertTrue(back instanceof XCatMapredSplit);
      total += si.getLength();
    }
    // The two files of a partition differ in size, so equal lengths here would point to wrong
    // splits.
    assertNotEquals(infos.get(0).getLength(), infos.get(1).getLength());
    // The total length is the sum over all four splits.
    assertEquals(total, gs.getTotalLength());
    assertEquals(4, gs.getXCatSplits().size());
    // local files have no HDFS blocks
    assertFalse(gs.isStorageIndexCompatible());
  }

  @Test
  public void reorderSplitsOverClusterHosts() throws Exception
  {
    List<String> cluster = Arrays.asList("h1", "h2", "h3");
    // Three cluster hosts, 2 offloads and 3 cores, which set the expected workload below.
    XCatGetSplits gs = compute("t", new ClusterHosts(cluster),
        props(XCatGetSplits.NUM_OFFLOAD_PARAM, "2", XCatGetSplits.NUM_CORES_PARAM, "3"));
    Set<String> before = opaque(gs.getXCatSplitInfo());
    gs.reorderSplits();
    List<XCatSplitInfo> infos = gs.getXCatSplitInfo();
    assertEquals(4, infos.size());
    // Reordering must keep the same opaque splits and change only their order.
    assertEquals(before, opaque(infos));
    Set<String> firstHosts = new HashSet<String>();
    for (XCatSplitInfo si : infos)
    {
      // unknown hosts replaced by the cluster's, the assigned one first
      assertEquals(new HashSet<String>(cluster), new HashSet<String>(si.getHosts()));
      assertEquals(3, si.getNumHosts());
      firstHosts.add(si.getHosts().get(0));
    }
    // Four splits over three hosts still put each host first at least once.
    assertEquals(3, firstHosts.size());
    assertEquals(3, gs.getHostCount());
    assertEquals(3, gs.getFirstHostCount());
    // The workload is offloads times cores times hosts: 2 × 3 × 3 = 18.
    assertEquals(2 * 3 * 3, gs.getWorkload());
  }

  @Test
  public void nullStorageIdIsKeyedByItsHost() throws Exception
  {
    ArrayList<XCatSplitInfo> splits = new ArrayList<XCatSplitInfo>();
    // Split a has hosts h1 and h2 with storage ids s1 and null; split b has only h2 and no storage
    // ids. With the null keyed by h2, the expected order puts b first.
    splits.add(new XCatSplitInfo(null, 1, new String[] {"h1", "h2"}, new String[] {"s1", null},
                                 "a"));
    splits.add(new XCatSplitInfo(null, 1, new String[] {"h2"}, null, "b"));
    // A bare configuration with no table; the splits are set directly and then reordered.
    XCatGetSplits gs = new XCatGetSplits(new Configuration());
    gs.setXCatSplitInfo(splits);
    gs.reorderSplits();
    // reordered: the null's host, h2, is a bucket of its own
    assertEquals("[length=1 hosts=[h2] split=null, length=1 hosts=[h1, h2] split=null]",
                 gs.getXCatSplitInfo().toString());
  }

  @Test
  public void splitsDocReadBackByBothReaders() throws Exception
  {
    // Two cluster hosts, so the host count read back from the document is 2.
    XCatInfo info = open("t", null, new ClusterHosts(Arrays.asList("h1", "h2")), null, null);
    XCatGetSplits gs = compute(info);
    for (XCatSplitInfo si : gs.getXCatSplitInfo())
      si.setMiscSplitInfoFields(si.getPartNum(), 7, 8, 9, si.getRSN(), si.getStart());
    gs.reorderSplits();
    byte[] doc = gs.getSplitsDoc();
    String text = new String(doc, StandardCharsets.UTF_8);
    assertTrue(text, text.matches("(?s).*<RFN>7</RFN><AFN>8</AFN><TSN>9</TSN><RSN>[01]</RSN><RON>0</RON>.*"));

    // The byte[] and InputStream overloads of getSplits each fill their own XCatGetSplits. Both
    // must rebuild the written lines, the host count and the workload: default 6 offloads × 8
    // cores × 2 hosts = 96.
    XCatGetSplits dom = new XCatGetSplits(new Configuration());
    XCatGetSplits stream = new XCatGetSplits(new Configuration());
    List<String> written = describe(gs.getXCatSplitInfo());
    assertEquals(written, describe(SplitsDoc.getSplits(doc, dom)));
    assertEquals(written, describe(SplitsDoc.getSplits(new ByteArrayInputStream(doc), stream)));
    for (XCatGetSplits read : Arrays.asList(dom, stream))
    {
      assertEquals(2, read.getHostCount());
      assertEquals(6 * 8 * 2, read.getWorkload());
      assertEquals(written, describe(read.getXCatSplitInfo()));
    }
    // Both the storage-object document and the size document carry the total length as soSize.
    long total = gs.getTotalLength();
    assertTrue(new String(gs.getStgObjDoc(), StandardCharsets.UTF_8)
               .contains("<StgObj><soSize>" + total + "</soSize></StgObj>"));
    assertTrue(new String(gs.getSizeDoc(), StandardCharsets.UTF_8)
               .contains("<soSize>" + total + "</soSize>"));
  }

  @Test
  public void oneBatchQuietAndMapreduceFetches() throws Exception
  {
    XCatInfo info = open("t", null, null, null, null);
    Configuration c = info.getXCat().getConf();
    List<XCatPartition> parts = info.getPartitions();
    // The verbose fetch on one thread is the baseline for lengths.
    SplitsFetcher single = SplitsFetcher.singleThreadedFetchSplits(c, parts, true);
    // one batch: nothing to run in parallel, the caller falls back
    assertNull(SplitsFetcher.multiThreadedFetchSplits(c, parts, true, 1));
    // not verbose: counts and lengths only
    SplitsFetcher quiet = SplitsFetcher.singleThreadedFetchSplits(c, parts, false);
    // The quiet fetch keeps the count and the total length but no per-split info.
    assertEquals(single.getTotalLength(), quiet.getTotalLength());
    assertEquals(4, quiet.getNumSplits());
    assertTrue(quiet.getXCatSplitInfo().isEmpty());

    // an org.apache.hadoop.mapreduce input format gets the mapreduce handler
    XCatPartInfo p1 = (XCatPartInfo) parts.get(0);
    // Same SerDe and location as partition 0, but with the new-API TextInputFormat. Its two files
    // give two splits whose total equals the first two mapred splits.
    XCatPartInfo mr = new XCatPartInfo(null,
        org.apache.hadoop.mapreduce.lib.input.TextInputFormat.class.getName(),
        p1.getSerdeClassName(), null, p1.getLocation());
    SplitsFetcher mrf = SplitsFetcher.singleThreadedFetchSplits(c,
        Arrays.<XCatPartition>asList(mr), true);
    assertEquals(2, mrf.getNumSplits());
    for (XCatSplitInfo si : mrf.getXCatSplitInfo())
    {
      assertTrue(si.getSplit() instanceof XCatMapreduceSplit);
      assertEquals(si.getSplit().toString(), read(si.getOpaqueSplit()).toString());
    }
    assertEquals(single.getXCatSplitInfo().get(0).getLength()
                 + single.getXCatSplitInfo().get(1).getLength(), mrf.getTotalLength());
  }

  @Test
  public void sfdopChoosesTheFetch() throws Exception
  {
    // The expected lines come from a fetch without sfdop, and every sfdop value must give the same
    // splits. THREADS is cleared each round so only that fetch's threads count.
    String me = Thread.currentThread().getName();
    List<String> expected = describe(compute("t", null, null).getXCatSplitInfo());
    for (String sfdop : new String[] {"2", "99", "0", "x"})
    {
      ThreadTextInputFormat.THREADS.clear();
      XCatGetSplits gs = compute(open("t", null, null, null, sfdop));
      assertEquals(expected, describe(gs.getXCatSplitInfo()));
      // in range: on pool threads; out of range or not a number: on the caller's thread
      assertEquals(sfdop, "2".equals(sfdop), !ThreadTextInputFormat.THREADS.contains(me));
    }
  }

  @Test
  public void emptySplitsPruned() throws Exception
  {
    // Pruning is on by default and drops the empty file. prune_empty_splits set to false in the
    // access parameters keeps it, and the total length is equal because the empty file adds 0.
    XCatGetSplits pruned = compute("e", null, null);
    assertEquals(1, pruned.getNumSplits());
    XCatGetSplits kept = compute(open("e", props("prune_empty_splits", "false"), null, null, null));
    assertEquals(2, kept.getNumSplits());
    assertEquals(pruned.getTotalLength(), kept.getTotalLength());
  }

  @Test
  public void noDataAndMissingDriver() throws Exception
  {
    // none has no partitions, so its table info reports no data.
    XCatInfo info = open("none", null, null, null, null);
    assertTrue(info.getTableInfo().hasNoData());
    Configuration c = info.getXCat().getConf();
    c.unset("xcat.driver");
    XCatGetSplits gs = new XCatGetSplits(c, info);
    try
    {
      // Without xcat.driver, computeSplits throws an IOException with this message. Once it is set
      // to hive, the same object computes zero splits, a null split list and an empty splits
      // document.
      gs.computeSplits(info, true);
      fail("no driver");
    }
    catch (IOException e)
    {
      assertEquals("computeSplits null driver type", e.getMessage());
    }
    c.set("xcat.driver", "hive");
    gs.computeSplits(info, true);
    assertEquals(0, gs.getNumSplits());
    assertEquals(0L, gs.getTotalLength());
    assertNull(gs.getXCatSplits());
    assertTrue(SplitsDoc.getSplits(gs.getSplitsDoc()).isEmpty());
  }

  @Test
  public void numOffloadAndNumCores() throws Exception
  {
    // bad, zero or negative values fall back to 6 and 8
    for (String bad : new String[] {"0", "-3", "abc", ""})
    {
      Properties p = props(XCatGetSplits.NUM_OFFLOAD_PARAM, bad, XCatGetSplits.NUM_CORES_PARAM, bad);
      // Zero, negative, non-numeric and empty values all fall back to 6 offloads and 8 cores.
      assertEquals(6, XCatGetSplits.getNumOffLoad(p));
      assertEquals(8, XCatGetSplits.getNumCores(p));
    }
    // no cluster hosts: the local host only, default settings without cluster properties
    XCatGetSplits gs = compute("t", null, null);
    // Without cluster hosts there is one first host, so the workload is 6 × 8 × 1 = 48; with 4
    // offloads and 5 cores it becomes 20.
    gs.reorderSplits();
    assertEquals(1, gs.getFirstHostCount());
    assertEquals(6 * 8, gs.getWorkload());
    gs = compute("t", null, props(XCatGetSplits.NUM_OFFLOAD_PARAM, "4",
                                  XCatGetSplits.NUM_CORES_PARAM, "5"));
    gs.reorderSplits();
    assertEquals(4, gs.getNumOffLoad());
    assertEquals(5, gs.getNumCores());
    assertEquals(4 * 5, gs.getWorkload());
    // Integer.MAX_VALUE squared times 3 exceeds the range of a long, and for such input the result
    // is expected to be 0.
    assertEquals(0L, XCatGetSplits.getWorkload(Integer.MAX_VALUE, Integer.MAX_VALUE, 3));
  }
}
