/*
 * Adapts an old-API (mapred) InputFormat so that one partition's input yields XCatSplitInfo
 * entries. computeBaseSplits must run first: it builds a JobConf, takes the transactional or
 * non-transactional path, asks the partition's InputFormat for splits, and keeps them in
 * baseSplits while summing their lengths into totalLength. addXCatSplits then walks baseSplits.
 * For FileSplits it can resolve each one to an HDFS block through the shared blkMgr to get hosts,
 * storage IDs and a block id, and it wraps every split with the partition numbers and a running
 * split id. setBaseSplits can replace the list between these calls.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.sql.JXADMetrics;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatInfm;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hdfs.XCatBlockMgr;
import oracle.hadoop.sql.xcat.hive.XCatHiveUtil;
import oracle.hadoop.sql.xcat.schema.TransTableInfo;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.ReflectionUtils;

/*
 * The Adaptor to interface with oldformat API InputFormat
 */
public final class XCatMapredInfm extends XCatInfm {

  private static final Log LOG = LogFactory.getLog(XCatMapredInfm.class);

  private InputFormat<?, ?> infmInstance = null;
  private JobConf jobConf = null;
  /**
   * Null until computeBaseSplits finds splits; while it is null or empty, getNumSplits returns 0
   * and addXCatSplits adds nothing.
   */
  private List<InputSplit> baseSplits = null;

  /**
   * Created only in addXCatSplits and only when debug logging is on; otherwise it stays null and
   * is passed to XCatBlockMgr as null.
   */
  private TaskMetrics splitInfoMetrics = null;

  // constuctor
  public XCatMapredInfm(Configuration xconf,  XCatPartInfo pInfo) throws ClassNotFoundException {
    super(xconf, pInfo);
  }

  @Override
  public boolean isMapred() {
    return true;
  }

  @Override
  public int getNumSplits() {
    if (null != baseSplits) {
      return baseSplits.size();
    }
    return 0;
  }

  /**
   * Appends to baseSplits, which the caller must have allocated, and adds to totalLength without
   * resetting it, so repeated calls accumulate. For example, FileSplits of length 100, 50 (with an
   * empty location array) and 30, with pruning on, keep two splits, give totalLength 130 and count
   * one discard.
   */
  private void getBaseSplits(InputSplit[] inputSplits) throws IOException, InterruptedException {

    int  numDiscards = 0;

    // isAllFileSplits is set here only for a non-empty array; it starts true and turns false at
    // the first split that is not a FileSplit.
    if (inputSplits.length > 0) {
      // assume all file splits
      isAllFileSplits = true;
      for (InputSplit inSplt : inputSplits) {
        final boolean isFileSplit = inSplt instanceof FileSplit;
        if (isAllFileSplits && ! isFileSplit) {
          isAllFileSplits = false;
        }
        if (pruneEmptySplits && isFileSplit) {
          // Only a non-null, zero-length location array prunes a split; null locations are kept.
          final String[] locations = inSplt.getLocations();
          // drop file splits that report no locations
          if (null != locations && 0 == locations.length) {
            numDiscards++;
            if (LOG.isDebugEnabled()) {
              LOG.debug("XCatMapredInfm.getBaseSplits:pruned split="  + inSplt.toString());
            }
            continue;
          }
        }
        baseSplits.add(inSplt);
        totalLength +=   inSplt.getLength();
        if (LOG.isDebugEnabled()) {
          LOG.debug("XCatMapredInfm.getBaseSplits: isAllFileSplits=" + isAllFileSplits);
          LOG.debug("XCatMapredInfm.getBaseSplits:running split length=" + totalLength);
          LOG.debug("XCatMapredInfm.getBaseSplits:base split=" + inSplt);
        }
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("XCatMapredInfm.getBaseSplits: isAllFileSplits=" + isAllFileSplits
          + " numSplits=" +  baseSplits.size()
          + " totalSplitLength=" + totalLength
          + " numDroppedSplits=" + numDiscards);
    }
  }

  // add splits for Hive compatibility related transactional
  private void addSplits(JobConf lJobConf, Class<? extends InputFormat<?, ?>> lInputFormatClass,
      Path[] paths,
      int hintVal)
          throws IOException, InterruptedException {

    // Overwrites the job's input paths, so the InputFormat built next sees only these paths.
    FileInputFormat.setInputPaths(lJobConf, paths);

    @SuppressWarnings("unchecked")
    InputFormat<?, ?> mapredIF = ReflectionUtils.newInstance(lInputFormatClass, lJobConf);

    if (LOG.isDebugEnabled()) {
      LOG.debug("inputPaths=" + Arrays.toString(paths));
      LOG.debug("mapredIF=" + mapredIF);
      LOG.debug("numSplits=" + hintVal);
    }
    getBaseSplits(mapredIF.getSplits(lJobConf, hintVal));
    mapredIF = null;
  }

  private  void computeNonTransSplits() throws IOException, InterruptedException {

    Configuration xConf = getConf();
    final int hintVal = 0;

    // The JobConf is rebuilt from the current configuration on each call, after which any
    // storage-handler input job properties are copied into it.
    jobConf = new JobConf(HiveUtils.newHiveConf(xConf));
    setInputJobProperties(tableInfo, jobConf);
    // Expands the partition locations; the result is null when there are no locations.
    final List<Path> inputPaths = getInputPath(location);
    if ((null != inputPaths) && (inputPaths.size() > 0)) {
      FileInputFormat.setInputPaths(jobConf, inputPaths.toArray(new Path[0]));
    }

    infmInstance = (InputFormat<?, ?>) ReflectionUtils.newInstance(inputFormatClass, jobConf);
    totalLength = 0L;
    baseSplits = null;

    InputSplit[] splitArray = null;

    // getSplits runs when inputPaths is null, leaving the job's input paths as configured, or when
    // it is non-empty; an empty expansion skips it, so baseSplits stays null.
    if  (null == inputPaths || inputPaths.size() > 0) {

      splitArray = infmInstance.getSplits(jobConf, hintVal);
    }

    if (splitArray == null) {
      LOG.debug("XCatMapredInfm.computeBaseSplits:null splits"); // debug
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("numBaseSplits= " + splitArray.length);
    }

    baseSplits = new ArrayList<InputSplit>(splitArray.length);
    getBaseSplits(splitArray);
    splitArray = null; // gc
  }

  // splits for transactional tables
  private  void computeTransSplits() throws IOException, InterruptedException {

    Configuration xConf = getConf();
    if (LOG.isDebugEnabled()) {
      LOG.debug("computeTransSplits: entered");
      LOG.debug("computeTransSplits: our conf trans table is active=");
      TransTableInfo.logConfTransParams(xConf);
    }

    final int hintVal = 0;

    // Set on the shared configuration from getConf() before it is copied, so the ORC BI split
    // strategy also stays set for later users of that configuration.
    xConf.set("hive.exec.orc.split.strategy", "BI");
    jobConf = new JobConf(HiveUtils.newHiveConf(xConf));

    if (LOG.isDebugEnabled()) {
      LOG.debug("computeTransSplits: our jobConf trans table params");
      TransTableInfo.logConfTransParams(jobConf);
    }

    totalLength = 0L;
    // Allocated and zeroed once, so both addSplits calls below append to the same list and total.
    baseSplits =  new ArrayList<InputSplit>();

    if (null != finalDirs && finalDirs.size() > 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("computeTransSplits:finalDirs");
      }
      addSplits(jobConf, (Class<? extends InputFormat<?, ?>>) inputFormatClass,  finalDirs.toArray(new Path[0]), hintVal);
    }
    if (null != pathsWithFileOriginals && pathsWithFileOriginals.size() > 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("computeTransSplits:pathsWithFileOriginals");
      }
      // Directories holding original files are split with a separate configuration built from
      // jobConf and those paths.
      addSplits( XCatHiveUtil.createConfForMmOriginalsSplit(jobConf, pathsWithFileOriginals),
          (Class<? extends InputFormat<?, ?>>) inputFormatClass,  pathsWithFileOriginals.toArray(new Path[0]), hintVal);
    }
  }

  @Override
  public void computeBaseSplits() throws IOException, InterruptedException {
    if (isTransactional) {
      computeTransSplits();
    } else {
      computeNonTransSplits();
    }
  }

  @Override
  public void addXCatSplits(List<XCatSplitInfo> splits) throws IOException, InterruptedException {
    Configuration xConf = getConf();
    if (baseSplits == null || baseSplits.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("XCatMapredInfm:addXCatSplits:nosplits to add");
      }
      return;
    }
    if (LOG.isDebugEnabled()) {
      splitInfoMetrics =  new TaskMetrics();
      splitInfoMetrics.startSubTask(TaskMetrics.TASK.SPLITINFO_BUILD);
    }
    // Combines si.enabled, isAllFileSplits and the partition's block manager flag, so it must
    // follow computeBaseSplits, which sets isAllFileSplits.
    setIsStorageIndexCompatible();
    int splitId = 0;
    try {
      for (InputSplit inSplt : baseSplits) {
        long blockId = 0L;
        LocatedBlock lb = null;
        // Reset for each split so values from the previous split are never reused.
        hosts = null;
        storageIDs = null;

        if (isStorageIndexCompatible()) {
          lb = getHdfsBlock(xConf, inSplt);
          if (null != lb) {
            initStorageInfo(lb);
            blockId = blkMgr.getBlockId(lb);
          }
          // A missing block or a zero block id turns block lookup off for this and every later
          // split in the loop; those splits carry block id 0.
          if (0 == blockId) {
            isStorageIndexCompatible = false;
            if (LOG.isDebugEnabled()) {
              LOG.debug("getSplits - block manager returned zero block id");
            }
          }
        }
        // The split's byte length.
        final long splitLength = inSplt.getLength();
        // The FileSplit's start byte offset, or -1 when some split is not a FileSplit.
        final long firstRowOffset = isAllFileSplits() ?  ((FileSplit) inSplt).getStart() : -1L;
        if (null == hosts) {
          // Falls back to the split's own locations; storageIDs then stays null.
          hosts = inSplt.getLocations();
        }
        final XCatSplit  xcatDataSplit = new XCatMapredSplit(partId, inSplt);
        xcatDataSplit.setBlockId(blockId);
        if (LOG.isDebugEnabled()) {
          LOG.debug("XCatMapredInfm.addXCatSplits:XCatSplit=" + xcatDataSplit);
        }
        final String opaqueSplitStr =  XCatHadoopUtil.getOpaqueSplit(xcatDataSplit);
        final XCatSplitInfo  xcatSplitInfo = new XCatSplitInfo( xcatDataSplit,
            splitLength, hosts,  storageIDs, opaqueSplitStr);
        // Split ids run 0, 1, 2 and so on in baseSplits order.
        xcatSplitInfo.setMiscSplitInfoFields(partNum, rfn, afn, tsn, splitId++, firstRowOffset);

        splits.add(xcatSplitInfo);
      }
    } finally {
      // Runs even when building a split throws; blkMgr stays assigned, so a later getHdfsBlock
      // resets it rather than making a new one.
      if (null != blkMgr) {
        blkMgr.close();
      }
      if (splitInfoMetrics != null) {
        JXADMetrics.endAndLog(splitInfoMetrics.getSubTask(TaskMetrics.TASK.SPLITINFO_BUILD));
      }
    }
  }

  /** Resolve the input paths for the given locations
   *
   * @param locationStr list of location strings
   * @return list of paths
   * @throws IOException
   */
  public List<Path> getInputPath (final List<String> locationStr) throws IOException {
    return getInputPath(getConf(), fs,  locationStr);
  }

  /**
   * Returns null unless every split is a FileSplit and the split has a path. It creates the block
   * manager on first use and points it at each new file afterwards, then returns the located block
   * found for the split's start offset, or null when the file has no blocks or none matches.
   */
  private LocatedBlock getHdfsBlock(Configuration xConf, InputSplit inSplt ) {

    if (!isAllFileSplits) {
      return null;
    }
    final FileSplit fileSplt = (FileSplit) inSplt;

    final Path path = fileSplt.getPath();
    if (null == path) {
      return null;
    }

    // init or reset HdfsBlkIndexMgr

    if (null == blkMgr) {
      blkMgr = new XCatBlockMgr(xConf, path, splitInfoMetrics);
    } else {
      blkMgr.reset(path);
    }

    if (null != blkMgr && blkMgr.getBlockCount() > 0) {

      final LocatedBlock returnBlk = blkMgr.findLocatedBlock(fileSplt.getStart());
      if (null != returnBlk) {
        return returnBlk;
      }
    }

    return null;
  }

  /** Sets the base split list
   *
   * @param baseInputSplits input split list
   */
  public void setBaseSplits(final List<InputSplit> baseInputSplits) {
    // Replaces the list without recomputing totalLength or isAllFileSplits.
    baseSplits = baseInputSplits;
  }

}
