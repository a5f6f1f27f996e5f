package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.ClusterHosts;
import oracle.hadoop.sql.xcat.BatchInfo;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

/** 
 * A class to compute xcat splits.  Also has split related utilities.
 */
public final class XCatGetSplits extends Configured
{
    private static final Log LOG = LogFactory.getLog(XCatGetSplits.class);

    /**
     * Read from the xcat cluster properties in setWorkload, not from the Hadoop configuration.
     */
    public static final String NUM_OFFLOAD_PARAM =
        "bigdatasql.numoffload";

    public static final String NUM_CORES_PARAM =
        "bigdatasql.numcores";

    public static final int DEFAULT_OFFLOAD = 6;

    public static final int DEFAULT_CORES = 8;

    /**
     * Used only when the fetcher reports splits but a total length of 0.
     */
    private static final long DEFAULT_TOTAL_LENGTH = 100000L;

    private ArrayList<XCatSplitInfo>  xcatSplitInfo     = null;
    private long totalLength  = 0L;
    private int  numSplits    = 0;
    /**
     * hostCount counts every distinct host on any split; firstHostCount counts only the distinct
     * first listed hosts.
     */
    private int  hostCount      = 0;
    private int  firstHostCount = 0;

    private int numOffLoad = DEFAULT_OFFLOAD;
    private int numCores = DEFAULT_CORES;

    // flag for partial optimization using hive orc partitions only
    // xcatSplitInfo may contain both table splits and orc partition splits
    private boolean isStorageIndexCompatible = false;

    private final XCatInfo xcatInfo;

    private long workload = 0L;

    /**
     * Creates a XCatGetSplits object.
     * @param conf
     */
    public XCatGetSplits(Configuration conf,
                         XCatInfo      xcatInfo)
    {
        super(conf);
        this.xcatInfo = xcatInfo;
    }

    public XCatGetSplits(Configuration conf)
    {
        this(conf, null);
        return;
    }

    /**
     * Return the xcat splits.
     * @return list of xcat splits.
     */
    public ArrayList<XCatSplit> getXCatSplits()
    {
        // Null until computeSplits or setXCatSplitInfo has supplied a list. Otherwise there is one
        // split per entry, in the same order.
        if (null == xcatSplitInfo)
        {
            return null;
        }
        ArrayList<XCatSplit> splits = new ArrayList<>(xcatSplitInfo.size());

        for (XCatSplitInfo split : xcatSplitInfo)
        {
            splits.add(split.getSplit());
        }
        return splits;
    }

    /**
     * Return the xcat splits info.
     * @return list of xcat splits info.
     */
    public ArrayList<XCatSplitInfo> getXCatSplitInfo()
    {
        return xcatSplitInfo;
    }

    public void setXCatSplitInfo(ArrayList<XCatSplitInfo> splits)
    {
        xcatSplitInfo = splits;
    }

    /**
     * Return the xcat total length.
     * @return total length in bytes.
     */
    public long getTotalLength()
    {
        return totalLength;
    }

    public int getNumSplits()
    {
        return numSplits;
    }

    public void setNumSplits(int num)
    {
        numSplits = num;
    }

    // flag for partial optimization using hive orc partitions only
    // xcatSplitInfo may contain both table splits and orc partition splits
    // caller may use this flag to optimize.

    public boolean isStorageIndexCompatible()
    {
        return isStorageIndexCompatible;
    }

    /** number of splits to offload to cluster */
    public int getNumOffLoad()
    {
        return numOffLoad;
    }

    /** number of cores to offload cluster */
    public int getNumCores()
    {
        return numCores;
    }

    /**
     * return splits doc needed by hive external table.
     */
    public byte[] getSplitsDoc()
        throws Exception
    {
        // With the one argument constructor xcatInfo is null, and the splits doc is built with a
        // null table info.
        XCatTableInfo tableInfo =
            (null != xcatInfo)
                ? xcatInfo.getTableInfo()
                : null;

        /*
         * populate workload into splits doc
         */
        return
        SplitsDoc.getSplitsDoc (
                tableInfo, xcatSplitInfo, hostCount, workload);
    }

    /**
     * return stgobj doc needed by hive external table.
     */
    public byte[] getStgObjDoc() throws Exception
    {
        return
        SplitsDoc.getStgObjDoc (totalLength);
    }

    /**
     * return size doc needed by hive external table.
     */
    public byte[] getSizeDoc() throws Exception
    {
        return
        SplitsDoc.getSizeDoc (totalLength);
    }

    /**
     * Computes the input splits for the table.
     * computes num, totalLength, splitsList
     */
    public void computeSplits(XCatInfo xcatInfo, boolean verbose)
        throws Exception
    {
        /*
         * Get the xcat configuration.
         */
        Configuration conf = getConf();

        // This reads the xcatInfo argument, not the field; getSplitsDoc and reorderSplits read the
        // field set by the constructor.
        XCatTableInfo tableInfo = xcatInfo.getTableInfo();

        // split binds exist if a storage handler filter has binds
        // or the partition filter has binds

        if (tableInfo.hasFilters())
        {
            boolean hasBinds = false;
            // Storage handler filter binds are checked first; partition filter binds are only
            // checked when none were found there. hasSplitBinds is only ever set to true here.
            if (tableInfo.isStorageHandler())
            {
                if (tableInfo.getNumBindsStorageHandlerFilter() > 0) hasBinds = true;
            }
            if (!hasBinds)
            {
                if (tableInfo.getNumBindsPartFilter() > 0) hasBinds = true;
            }
            if (hasBinds)
            {
                tableInfo.setHasSplitBinds(true);
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("setHasSplitBinds=true");
                }
            }
        }
        // This is reset before the early returns below, so a call that finds no data reports false
        // even though earlier splits are kept.
        isStorageIndexCompatible = false;

        // A missing xcat.driver throws even for a table that has no data, because this check comes
        // before the hasNoData return.
        String driverType = conf.get("xcat.driver");
        if (null == driverType)
            throw new IOException(
                "computeSplits null driver type");
        if (LOG.isDebugEnabled())
        {
            LOG.debug("computeSplits driver type=" + driverType);
        }

        /**
         * this logic uses hasNoData to avoid calling
         * getPartitions and splits fetcher code path.
         */
        if (xcatInfo.getTableInfo().hasNoData())
        {
            return; /** no splits */
        }
        /**
         * partitions may be returned as null from
         * xcatInfo.getPartitions().
         */
        List<XCatPartition> partitions = xcatInfo.getPartitions();
        if (null == partitions)
        {
            return; /** no splits */
        }
        // Counts and lengths are only reset here, so the two early returns above leave numSplits,
        // totalLength and xcatSplitInfo from any earlier call.
        numSplits = 0;
        totalLength  = 0L;
        ArrayList<XCatSplitInfo> splitList = new ArrayList<>();

        // flag for partial optimization using hive orc partitions only
        if (verbose && !partitions.isEmpty())
        {
            isStorageIndexCompatible = true;
        }
        XCat  xcat = xcatInfo.getXCat();
        int   sfDop = getSfDop(conf, xcatInfo);

        // if the table has orc partitions, do not try the multi threaded fetch
        boolean trySf = (tableInfo.hasOrcPartitions()) ?
            false : BatchInfo.isDopInRange (sfDop);
        if (LOG.isDebugEnabled())
        {
            LOG.debug("trySF=" + trySf +
                      " sfDop=" + sfDop +
                      " xcat=" + xcat);
        } 

        SplitsFetcher fetcher = null;
        if (trySf && null != xcat)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("multiThreadedFetchSplits started"
                          + " for xcat=" + xcat);
            }
            fetcher = SplitsFetcher.multiThreadedFetchSplits (
                conf, partitions, verbose, sfDop);

            if (LOG.isDebugEnabled())
            {
                LOG.debug("multiThreadedFetchSplits finished"
                          + " for xcat=" + xcat);
            }
        } 
        // This path is taken when the multi threaded fetch was skipped or returned null.
        if (null == fetcher)
        {
            // fall back to the single threaded fetcher
            if (LOG.isDebugEnabled())
            {
                LOG.debug("singleThreadedFetchSplits started"
                          + " for xcat=" + xcat);
            }
            fetcher = SplitsFetcher.singleThreadedFetchSplits (
                conf, partitions, verbose);

            if (LOG.isDebugEnabled())
            {
                LOG.debug("singleThreadedFetchSplits finished"
                           + " for xcat=" + xcat);
            }
            if (null == fetcher)
            {
                throw new IllegalStateException(
                    "null splits fetcher");
            }
        }
        totalLength = fetcher.getTotalLength();
        numSplits = fetcher.getNumSplits();

        if (LOG.isDebugEnabled())
        {
            LOG.debug("number splits="
                      + Integer.toString(numSplits));
            LOG.debug("total split length="
                      + Long.toString(totalLength));
        }
        // Splits with a reported length of 0 still get a nonzero total of 100000, so size based
        // callers do not see an empty table.
        if (numSplits > 0 && 0L == totalLength)
        { 
            // set default total length
            totalLength = DEFAULT_TOTAL_LENGTH;
        }

        // A non verbose call keeps the empty list from above, so xcatSplitInfo becomes empty
        // rather than null and reorderSplits then does nothing.
        if (verbose)
        {
            splitList = fetcher.getXCatSplitInfo();
            if (LOG.isDebugEnabled() && null != splitList)
            {
                LOG.debug("number xcat splits="
                          + Integer.toString(splitList.size()));
            }
            if (isStorageIndexCompatible)
            {
                // reset local flag switch
                isStorageIndexCompatible =
                    fetcher.isStorageIndexCompatible();
            } 
            if (LOG.isDebugEnabled())
            {
                LOG.debug("xcat splits results"
                          + " - storage index compatible="
                          + isStorageIndexCompatible);
            }
        } // verbose
        xcatSplitInfo = splitList;
        return;
    } // computeSplits

    /**
     * Re-order the xcat splits.   Mutates class fields:
     *  assigned through local temp var and mutates
     *  xcatSplitInfo, numSplits, hostCount, firstHostCount, workload
     */
    public void reorderSplits() throws IOException
    {
        Configuration conf = getConf();
        if (null == conf)
        {
            LOG.warn("reorderSplits is not configured");
            return;
        }
        if (null == xcatSplitInfo)
        {
            return;
        }
        if (xcatSplitInfo.isEmpty())
        {
            return;
        }
        // A numSplits of 0 means no count was recorded, so the list size is taken as the expected
        // count.
        if (0 == numSplits)
        {
            numSplits = xcatSplitInfo.size();
        }
        else if (numSplits != xcatSplitInfo.size())
        {
            LOG.warn("reorderSplits numSplits="
                     + numSplits
                     + " splitList size="
                     + xcatSplitInfo.size());
            // On a count mismatch the splits are not reordered, and hostCount, firstHostCount and
            // workload keep their previous values.
            return;
        }
        XCat xcat =
            (null != xcatInfo) ? xcatInfo.getXCat() : null;

        /*
         * use the cluster hosts of the xcat if there is one,
         * otherwise an empty set of cluster hosts
         */
        ClusterHosts clusterHosts = (null != xcat)
            ? xcat.getClusterHosts() : new ClusterHosts();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("clusterHosts="
                      + clusterHosts.toString());
        }
        /*
         * re-order the splits
         * get the optimized splits from the transformer
         */
        SplitsOptimizer optimizer =
            new DefaultReorderSplits(conf, clusterHosts, xcatSplitInfo);

        optimizer.semAnalysis();
        optimizer.optimizeSplits();
        xcatSplitInfo = optimizer.getOptimizedSplits();

        // The optimizer must return exactly as many splits as it was given; fewer or more is
        // treated as a lost or invented split.
        if (null == xcatSplitInfo || xcatSplitInfo.isEmpty())
        {
            throw new IllegalStateException(
                "null or empty splits returned from optimizer");
        }
        else if (numSplits != xcatSplitInfo.size())
        {
            throw new IllegalStateException(
                "missing splits returned from the splits optimizer"
                + ", num input=" + numSplits
                + " num output=" + xcatSplitInfo.size());
        }
        // Host counts must be set before the workload, because setWorkload reads firstHostCount.
        setHostCounts (clusterHosts.getNumHosts());
        setWorkload(xcat);

        if (LOG.isDebugEnabled())
        {
            LOG.debug("numOffLoad=" + numOffLoad
                      + " numCores=" + numCores
                      + " hostCount=" + hostCount
                      + " firstHostCount=" + firstHostCount
                      + " workload=" + workload
                      + " numSplits=" + numSplits);
        }
        return;
    } // reorderSplits

    /*         
     * set hostCount resets number of unique hosts.
     * this is not thread safe.
     */
    public void setHostCount(int num)
    {
        hostCount = num;
    }

    /*
     * getHostCount returns number of unique hosts,
     * set by reorderSplits.
     */
    public int getHostCount()
    {
        return hostCount;
    }

    /*                          
     * getFirstHostCount returns number of unique first hosts,
     * set by reorderSplits.
     */
    public int getFirstHostCount()
    {
        return firstHostCount;
    }

    /*
     * setWorkload sets workload.
     * this is not thread safe.
     */
    public void setWorkload(long workload)
    {
        this.workload = workload;
    }

    /*
     * getWorkload returns workload set from firstHostCount
     * by reorderSplits.
     */
    public long getWorkload()
    {
        return workload;
    }

    /** 
     * Returns sfDop.
     * @param  conf configuration
     * @param  xcatInfo xcat info, may be null
     * @return sfDop sql function degree of parallelism
     */
    private static int getSfDop(Configuration conf, XCatInfo xcatInfo)
    {
        int sfDop = BatchInfo.DOP_DISABLED;
        if (null == conf)
            throw new IllegalArgumentException(
                "null conf");

        // @configValue com.oracle.bigdata.partbatch
        boolean usePartBatch =
            conf.getBoolean("com.oracle.bigdata.partbatch", true);
 
        if (!usePartBatch)
        {
            // if partbatch disabled, return disabled dop
            return sfDop;
        }
        // return disabled dop if xcatInfo is null
        if (null == xcatInfo)
            return sfDop;

        // return disabled dop if hive storagehandler
        if (xcatInfo.getTableInfo().isStorageHandler())
            return sfDop;

        // try to get sfDop
        // @configValue com.oracle.bigdata.sfdop
        String sfDopString = conf.get("com.oracle.bigdata.sfdop");

        // An unset sfdop enables the minimum parallel fetch, while a set value that is not an
        // integer or is outside MIN_DOP..MAX_DOP disables it.
        if (null == sfDopString)
            // default for configParam not set
            return BatchInfo.MIN_DOP;

        // configParam was set, make sure there's a valid integer
        // value, first, try to convert to int
        try
        {
            sfDop = Integer.parseInt(sfDopString);
        }
        catch (NumberFormatException e)
        {
            // error for sfdop not a number
            if (LOG.isDebugEnabled())
            {
                LOG.debug("sfDop " + sfDopString +
                          " is not a valid integer");
            }

            // return disabled dop
            return BatchInfo.DOP_DISABLED;
        }
        // verify integer is within allowable range
        // MIN_DOP and MAX_DOP are defined in BatchInfo
        if (sfDop < BatchInfo.MIN_DOP || sfDop > BatchInfo.MAX_DOP)
        {
            // error for sfdop not between MIN_DOP and MAX_DOP
            // return DOP_DISABLED
            if (LOG.isDebugEnabled())
            {
                LOG.debug("sfDop out of allowed thread range " +
                          sfDop +
                          " is not between " +
                          BatchInfo.MIN_DOP +
                          " and " +
                          BatchInfo.MAX_DOP);
            }
            return BatchInfo.DOP_DISABLED;
        }
        return sfDop;
    } // end getSfDop

    /**
     * Returns the unique host counts of the splits.
     * @param  splitList list of XCatSplitInfo
     * @param  clusterNumHosts number of cluster hosts, used as capacity hint
     * @return array size 2,
     *  first entry is unique host count,
     *   second entry is unique first host count,
     */
    private static int[] getSplitsHostCounts (
        List<XCatSplitInfo> splitList, int clusterNumHosts)
    {
        // The value is only a capacity hint. When the cluster reports no hosts, the split count is
        // used instead.
        int initialCapacity = (clusterNumHosts > 0)
            ? clusterNumHosts :  splitList.size();

        HashSet<String> cumulativeHosts =
            new HashSet<>(initialCapacity);

        HashSet<String> cumulativeFirstHosts =
            new HashSet<>(initialCapacity);

        for (XCatSplitInfo xcatSplit : splitList)
        {
            ArrayList<String> hosts = xcatSplit.getHosts();
            if (null == hosts || hosts.isEmpty())
            {
                continue;
            }
            // firstOrd only advances past accepted hosts, so a null or empty leading entry does
            // not take the first slot. With hosts ["", "b", "c"], "b" is counted as the first
            // host.
            int firstOrd = 0;
            for (String host : hosts)
            {
                if (null == host || host.isEmpty())
                {
                    continue;
                }
                cumulativeHosts.add(host);
                if (0 == firstOrd++)
                {
                    cumulativeFirstHosts.add(host);
                }
            }
        }
        int[] resultArray = new int[2];
        resultArray[0] = cumulativeHosts.size();
        resultArray[1] = cumulativeFirstHosts.size();

        return resultArray;
    } // getSplitsHostCounts

    /**
     * getNumOffLoad returns property validated number of splits.
     * @param  properties from crs_config including client props
     * @return number of splits
     */
    public static int getNumOffLoad(Properties clusterProps)
    {
        int result = 0;
        String numOffLoadStr = 
            clusterProps.getProperty(NUM_OFFLOAD_PARAM);

        if (null != numOffLoadStr && !numOffLoadStr.isEmpty())
        {
            try
            {
                result = Integer.parseInt(numOffLoadStr);
            }
            catch (NumberFormatException e)
            {      
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(
                        NUM_OFFLOAD_PARAM
                        + " bad number="
                        + numOffLoadStr);
                }
            }
        }
        // A missing, non numeric, zero or negative value falls back to 6; "0", "-3" and "abc" all
        // give 6.
        if (result <= 0)
        {
            result = DEFAULT_OFFLOAD;
        }
        return result;
    } // getNumOffLoad

    /**
     * getNumCores returns property validated number of cores.
     * @param  properties from crs_config including client props
     * @return number of cores
     */
    public static int getNumCores(Properties clusterProps)
    {
        int result = 0;
        String numcores =
            clusterProps.getProperty(NUM_CORES_PARAM);

        if (null != numcores && !numcores.isEmpty())
        {
            try
            {
                result = Integer.parseInt(numcores);
            }
            catch (NumberFormatException e)
            {      
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(
                        NUM_CORES_PARAM
                        + " bad number="
                        + numcores);
                }
            }
        }
        // A missing, non numeric, zero or negative value falls back to 8.
        if (result <= 0)
        {
            result = DEFAULT_CORES;
        }
        return result;
    } // getNumCores

    /**
     * getWorkload
     * @param  firstHostCount
     * @param  number of splits to offload
     * @param  number of cores to offload cluster
     * @return long
     */
    public static long getWorkload(
        int numHosts, int numOffLoad, int numCores)
    {
        long result = 0L;
        try
        {
            // Workload is numOffLoad * numCores * numHosts in long arithmetic, with each multiply
            // checked for overflow. For example, 6 offload, 8 cores and 4 first hosts give 192.
            result = Math.multiplyExact(
                Math.multiplyExact((long) numOffLoad, (long) numCores),
                numHosts);
        }
        catch (ArithmeticException e)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("overflow getting workload, set to zero");
            }
        }
        // An overflow leaves result at 0, and a zero or negative input gives a product of 0 or
        // less, so the workload is never negative; zero hosts always yields 0.
        if (result <= 0)
        {
            result = 0L;
        }
        return result;
    } // getWorkload

    /*
     * setHostCounts sets hostCount and firstHostCount
     * from xcatSplitInfo.
     */
    private void setHostCounts(int clusterNumHosts)
    {
        // An empty list leaves hostCount and firstHostCount at their previous values.
        if (!xcatSplitInfo.isEmpty())
        {
            int[] hostsArray = getSplitsHostCounts(
                xcatSplitInfo, clusterNumHosts);

            hostCount = hostsArray[0];
            firstHostCount = hostsArray[1];
        }
    } // setHostCounts

    /*
     * setWorkload sets workload.  This must be called post
     * optimization (reOrder) and after setHostCounts.
     */
    private void setWorkload(XCat xcat)
    {
        Properties clusterProps = (null != xcat)
                                    ? xcat.getClusterProperties()
                                    : null;
        // Without cluster properties, numOffLoad and numCores keep their current values, which on
        // a new object are 6 and 8.
        if (null != clusterProps)
        {
            numOffLoad = getNumOffLoad(clusterProps);
            numCores = getNumCores(clusterProps);
        }

        // Workload is scaled by the count of distinct first hosts, not by all hosts, so
        // setHostCounts must run before this.
        workload =
            getWorkload(firstHostCount, numOffLoad, numCores);

    } // setWorkload
} // XCatGetSplits
