/*
 * Turns the splits of a new-API (org.apache.hadoop.mapreduce) input format into XCat split records
 * for one partition. computeBaseSplits must run first. It builds a Job on a Hive configuration,
 * sets the table's job properties and the partition's input paths, creates the input format by
 * reflection, takes its splits, drops null and host-less ones, and sums the lengths of the rest.
 * addXCatSplits then wraps each kept split in an XCatSplitInfo, looking up an HDFS block id per
 * split while storage-index use stays on, and closes the block manager after the last split.
 */
package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatInfm;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.hdfs.XCatBlockMgr;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Keeps the input format and its pruned splits from computeBaseSplits until addXCatSplits; hosts,
 * storageIDs, blkMgr, totalLength and the flags used here are inherited from XCatInfm.
 */
public final class XCatMapreduceInfm extends XCatInfm 
{
    private static final Log LOG = LogFactory.getLog(XCatMapreduceInfm.class);

    // Mapreduce (org.apache.hadoop.mapreduce) API input format
    private InputFormat<?, ?> infmInstance = null;

    // splits returned by the input format
    private List<InputSplit> baseSplits = null;

    public XCatMapreduceInfm(Configuration conf, XCatPartInfo pinfo)
        throws ClassNotFoundException {

        super(conf, pinfo);
    }

    @Override
    public boolean isMapreduce()
    {
        return true;
    }

    @Override
    public int getNumSplits()
    {
        // Before computeBaseSplits, or when the input format returned null, there is no list and
        // the count is 0; otherwise this is the count left after pruning.
        if (null != baseSplits) {
            return baseSplits.size();
        }
        else {
            return 0;
        }
    }

    // public methods associated with super class

    @Override
    public void computeBaseSplits() throws IOException, InterruptedException {
        // set explicit input paths in the job config, then get splits
        // through the input format itself
        Job job = Job.getInstance(HiveUtils.newHiveConf(getConf()));
        // Table job properties go into the job configuration before the input format is asked for
        // splits, so getSplits sees them.
        setInputJobProperties(tableInfo, job.getConfiguration());
        List<Path> paths = getInputPath(this.location);
        // An empty path list leaves the job's input paths unset.
        if(null != paths && paths.size() > 0) {
            FileInputFormat.setInputPaths(job, paths.toArray(new Path[0]));
        }
        // The format is configured with getConf() rather than the job's configuration, but
        // getSplits below is handed the job.
        this.infmInstance = (InputFormat<?, ?>) ReflectionUtils.newInstance(inputFormatClass, getConf());
        // Both are reset on every call, so a second call neither adds to the old total length nor
        // reuses old splits.
        this.totalLength = 0;
        this.baseSplits = null;

        // getSplits runs when paths is null or non-empty; an empty list skips it, leaving
        // baseSplits null, so getNumSplits returns 0 and addXCatSplits adds nothing.
        if (null == paths || paths.size() > 0) {
            this.baseSplits = infmInstance.getSplits(job);
        }

        if (null == this.baseSplits) {
            LOG.debug("XCatMapreduceInfm.computeBaseSplits:null splits");
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("XCatMapreduceInfm.computeBaseSplit numSplits=" + this.baseSplits.size());
        }

        int nPruned = 0;

        // isAllFileSplits is set true only when at least one split exists, and a single
        // non-FileSplit clears it for the whole list; null entries are removed before this check.
        if (!baseSplits.isEmpty()) {
            isAllFileSplits = true;
            for (Iterator<InputSplit> itor = baseSplits.iterator();
                itor.hasNext();) {
                InputSplit bsp = itor.next();
                // Removing through the iterator lets the loop drop entries without breaking the
                // iteration; each dropped entry is counted in nPruned for the summary log.
                if (null == bsp) {
                    ++nPruned;
                    itor.remove();
                    continue;
                }

                boolean bFileSplit = bsp instanceof FileSplit;
                if (isAllFileSplits && !bFileSplit) {
                    isAllFileSplits = false;
                }

                // Only FileSplits whose host array is non-null and has length 0 are pruned; with
                // three file splits having 3 hosts, 0 hosts and a null array, only the second is
                // removed.
                if (pruneEmptySplits && bFileSplit) {
                    // prune empty splits
                    String[] hosts = bsp.getLocations();
                    if (null != hosts) {
                        if (0 == hosts.length) {
                            ++nPruned;
                            itor.remove();

                            if (LOG.isDebugEnabled()) {
                                LOG.debug("XCatMapredInfm.computeBaseSplits:pruned split="
                                    + bsp.toString());
                            }
                            continue;
                        }
                    }
                }

                // totalLength covers kept splits only, since pruned ones hit continue above.
                totalLength += bsp.getLength();

                if (LOG.isDebugEnabled()) {
                    LOG.debug("XCatMapreduceInfm.computeBaseSplits:running split length=" 
                        + totalLength);
                    LOG.debug("XCatMapreduceInfm.computeBaseSplits:base split=" 
                        + bsp.toString());
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("XCatMapreduceInfm.computeBaseSplits: isAllFileSplits="
                + isAllFileSplits 
                + " numSplits=" + baseSplits.size()
                + " totalSplitLength=" + totalLength
                + " numDroppedSplits=" + nPruned);
        }
    }

    /**
     * Emits one XCatSplitInfo per base split, in list order, numbered 0, 1, 2 and so on by
     * splitId. Does nothing when computeBaseSplits found no splits.
     */
    @Override
    public void addXCatSplits(List<XCatSplitInfo> xcatSplits) throws IOException, InterruptedException {
        Configuration conf = getConf();
        if (null == this.baseSplits || this.baseSplits.isEmpty()) {
            LOG.debug("XCatMapreduceInfm:addXCatSplits:nosplits to add");
            return;
        }

        // Decides once per call whether HDFS block ids are looked up; the loop can switch it off
        // but never back on.
        setIsStorageIndexCompatible();

        int splitId = 0;
        for (InputSplit bsp : this.baseSplits) {
            long blkid = 0;
            // hosts and storageIDs are shared fields, cleared per split so one split's locations
            // cannot carry into the next; initStorageInfo may fill them from the located block.
            this.hosts = null;
            this.storageIDs = null;

            if (this.isStorageIndexCompatible) {
                LocatedBlock locatedBlock = getHdfsBlock(conf, bsp);

                if (null != locatedBlock) {
                    initStorageInfo(locatedBlock);

                    blkid = blkMgr.getBlockId(locatedBlock);
                }

                // A zero id, whether no block was found or the manager returned 0, turns off
                // storage-index use for every later split, which then skips the lookup and keeps
                // block id 0.
                if (0 == blkid) {
                    isStorageIndexCompatible = false;

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getSplits - block manager returned zero block id");
                    }
                }
            }

            long splitLength = bsp.getLength();
            // The start offset is read only when every split is a FileSplit, which also guards the
            // cast; otherwise it is -1.
            long splitStart = isAllFileSplits() ? ((FileSplit) bsp).getStart() : -1;
            // When no block info set the hosts, the split's own locations are used.
            if (null == this.hosts) {
                // get hosts from base split
                this.hosts = bsp.getLocations();
            }
            XCatSplit xsplit = new XCatMapreduceSplit(this.partId, bsp);
            xsplit.setBlockId(blkid);

            if (LOG.isDebugEnabled()) {
                LOG.debug("XCatMapreduceInfm.addXCatSplits:XCaatSplit= "
                    + xsplit.toString());
            }   

            String opaqueSplit = XCatHadoopUtil.getOpaqueSplit(xsplit);
            XCatSplitInfo xsplitInfo = new XCatSplitInfo(xsplit, splitLength,
                hosts, this.storageIDs, opaqueSplit);
            xsplitInfo.setMiscSplitInfoFields(partNum, rfn, afn,
                this.tsn, splitId, splitStart);
            // splitId is incremented after use, so the first split gets 0 and the numbering
            // follows list order.
            ++splitId;

            xcatSplits.add(xsplitInfo);
        }

        // The block manager is closed once, after the loop, since getHdfsBlock reuses it for every
        // split.
        if (null != blkMgr) {
            blkMgr.close();
        }
    }

    // private methods

    private List<Path> getInputPath(List<String> paths) throws IOException {
        // Resolves the partition's location strings with the inherited file system and
        // configuration.
        return getInputPath(getConf(), fs, paths);
    }

    /**
     * Returns null unless all splits are FileSplits with a path; it creates the block manager on
     * first use, points it at each split's file, and looks up the located block for the split's
     * start offset.
     */
    private LocatedBlock getHdfsBlock(Configuration conf, InputSplit split) {
        if (!isAllFileSplits) {
            return null;
        }

        FileSplit fspl = (FileSplit) split;
        Path path = fspl.getPath();
        if (null == path) {
            return null;
        }

        if (null == blkMgr) {
            blkMgr = new XCatBlockMgr(conf, path);
        } 
        else {
            blkMgr.reset(path);
        }

        // A file reporting zero blocks yields null, so the caller sees block id 0 and turns
        // storage-index use off.
        if (null != blkMgr && blkMgr.getBlockCount() > 0) {
            return blkMgr.findLocatedBlock(fspl.getStart());
        }

        return null;
    }
}
