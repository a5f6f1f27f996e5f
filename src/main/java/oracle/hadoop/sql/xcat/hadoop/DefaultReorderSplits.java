/*
 * Reorders a list of input splits so that work is spread evenly over the hosts, or the disks named
 * by storage IDs, that hold each split. semAnalysis checks each split's hosts against the cluster,
 * and its result decides whether optimizeSplits keys buckets by host name only. optimizeSplits
 * weighs each split in 16,000,000-byte chunks and builds one HostBucket per host or disk. It then
 * greedily lets the lightest bucket claim splits until all are taken, and deals the buckets'
 * splits out round by round into a new list. When storage IDs were used, they are mapped back to
 * host names at the end.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import oracle.hadoop.sql.ClusterHosts;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class DefaultReorderSplits extends SplitsOptimizer
{
  private static final Log LOG = LogFactory.getLog(DefaultReorderSplits.class);

  /**
   * One weight unit: split lengths are converted to whole chunks, and the debug logs multiply
   * weights by 16 to report megabytes.
   */
  public static final long CHUNK_SIZE = 16000000;  // 16MB
  /**
   * Added before dividing so that lengths round to the nearest chunk instead of down.
   */
  public static final long CHUNK_FUDGE = CHUNK_SIZE /2;
  /**
   * Set once any split is bucketed by its storage IDs; it triggers the disk-numbering sort in
   * handOutSplits and the storage-ID-to-host mapping at the end of optimizeSplits.
   */
  private boolean usedStorageIDs = false;
  /**
   * Set by semAnalysis when any split's host list was replaced; then every split is bucketed by
   * host name and its storage IDs are ignored.
   */
  private boolean useHostReorderAlgo = false;
  /**
   * Split count fixed by the first optimizeSplits call; a later call with a list of another size
   * is refused.
   */
  private int numSplits = 0;
  /**
   * Sum of all split weights in chunks; used only for the logged per-bucket target.
   */
  private long totalLengthReord = 0;
  /**
   * Number of buckets: all of them after initForReorder, only the non-empty ones after
   * handOutSplits.
   */
  private int hostCount = 0;
  /**
   * Buckets that found no more splits to claim; distribution is complete when this equals
   * hostCount.
   */
  private int numHbExhausted = 0;
  /**
   * Bucket key (storage ID, or host name when no storage ID applies) to its bucket.
   */
  private HashMap<String, HostBucket> hbMap;
  /**
   * Host name to its disk buckets in numbering order; built only when storage IDs are used.
   */
  private HashMap<String, ArrayList<HostBucket>> hostHbMap;
  /**
   * Every bucket, newest first since each is added at the front; this order decides ties in
   * findLowestWeightBucket and the hand-out order.
   */
  private LinkedList<HostBucket> hbVec;
  
  public DefaultReorderSplits(Configuration conf, ClusterHosts clusterHosts, ArrayList<XCatSplitInfo> splitInfoList) 
   {
    super(conf,clusterHosts,splitInfoList);
  }

  /**
   * Return true if this object has replaced the list.
   * This is needed because withou any modifications to the list
   * there would be no change of list order, which
   * means that there is no point in running the reordering algorithms.
   */
  private boolean setVerifiedHostsFromCluster(ClusterHosts clusterHosts, XCatSplitInfo si)
    {
    ArrayList<String> hosts = si.getHosts();
    if (null == hosts || hosts.isEmpty()) {
      // no hosts given: use the list of cluster hosts
      si.setHosts(clusterHosts.getHostList());
      return true;
    }
    
    // if host names are not known, then we want to use all the hosts,
    // because we dont want to limit DOP when it is weird 
    // 
    final int size = hosts.size();
    int numUnknown = 0;
    // LinkedHashSet keeps first-seen order and drops duplicate known hosts.
    Set<String> verifiedHosts = new LinkedHashSet<String>();
    for (String host: hosts) {
      if (clusterHosts.contains(host)) {
        verifiedHosts.add(host);
      }else {
        numUnknown++;
      }
    }
    
    // With no unknown hosts the list is left untouched, duplicates included.
    if (0 == numUnknown ) {
      return false; // all hosts are verified -- no action
    }
    
    ArrayList<String> storageIds = si.getStorageIDs();
    
    // if there are no storage ids and all the items are unknown,
    // just use the whole cluster host list
    // 
    if ((null == storageIds || storageIds.isEmpty()) && numUnknown == size) {
      si.setHosts(clusterHosts.getHostList());
      return true;
    }
    

    // keep the known hosts in their original order and fill
    // the list up to its original size with the cluster hosts
    // that are not already in it -- in cluster list order
    //
    
    ArrayList<String> knownHostList = clusterHosts.getHostList();
    
    // With storage IDs present, even an all-unknown list reaches here and is then filled entirely
    // from the cluster list.
    int numKnownHosts = clusterHosts.getNumHosts();
    ArrayList<String> verifiedHostsAl = new ArrayList<String>(size); 

    if (verifiedHosts.size() > 0) {
      verifiedHostsAl.addAll(verifiedHosts);
    }
    
    // Example: hosts [a, x, b] with x unknown and cluster list [c, a, d, b] give verified {a, b};
    // the loop adds c, the first cluster host not yet present, yielding [a, b, c] of the original
    // size 3. If the cluster has too few other hosts, the list ends shorter.
    int vcount = verifiedHosts.size();
    int kidx = 0;
    while (vcount < size && kidx < numKnownHosts) {
      String host = knownHostList.get(kidx++);
      if (!verifiedHosts.contains(host)) {
        verifiedHostsAl.add(host);
        vcount++;
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("replaced hosts="+verifiedHostsAl.toString());
    }
    si.setHosts(verifiedHostsAl);
    
    
    return true;
  }

  @Override
  public void semAnalysis() throws IOException {

    // A null list is rejected; an empty list passes here, and optimizeSplits then returns at once.
    if (null == xcatSplitInfo) {
      throw new IllegalArgumentException("no splits");
    }

    // if clusterHosts is not empty, then the hosts
    // of each split are verified against the cluster
    // 
    
    final boolean bdaMode = !clusterHosts.isEmpty();

    // Becomes true if any split's host list was replaced; the result is kept in useHostReorderAlgo
    // for initForReorder.
    boolean hasBadSplits = false;
    
    for (XCatSplitInfo si : xcatSplitInfo) {
      
        
      if (bdaMode) {
        
        if (setVerifiedHostsFromCluster(clusterHosts,si)) {
          hasBadSplits = true;
        }

      }else {
        // Without cluster hosts there is nothing to substitute, so a split lacking hosts is an
        // error.
        ArrayList<String> hosts = si.getHosts();
        if (null == hosts || 0 == hosts.size()) {
          throw new IOException("split has empty hosts list");
        }
      }
      
    }
     
    useHostReorderAlgo = hasBadSplits;

    if (LOG.isDebugEnabled()) {
      LOG.debug("useHostReorderAlgo="+useHostReorderAlgo);
    }

  }
  
  /**
   * Rebuilds all bucket state: weighs every split, then creates one bucket per distinct key and
   * credits it with the weight of every split that lists it, giving each bucket its potential load
   * before any split is assigned.
   */
  private void initForReorder() {
    totalLengthReord = 0;
    hbMap = new HashMap<String, HostBucket>();
    hbVec = new LinkedList<HostBucket>();
    hostCount = 0;

    final int len = xcatSplitInfo.size();
    long length;
    XCatSplitInfo xcatSplit; 
    long thisWeight;  // weight of a particular split in chunks
    String bucketStorageId;
    String storageId;
    String diskId;
    
    
    for (int i=0; i < len; ++i) {
      thisWeight = 1;
      storageId=null;
      // if size is <= 0, it is unknown, we arbitrarily set the
      // it to 1 chunk to have proper balancing
      // if the size is unknown, we will never know the split sizes
      // so this will end up like a round-robin.
      xcatSplit = xcatSplitInfo.get(i);
      length = xcatSplit.getLength();
      if (length > 0) {
        // round to the nearest number of chunks
        length +=CHUNK_FUDGE;
        // Example: 40,000,000 bytes becomes 48,000,000 / 16,000,000 = 3 chunks; 5,000,000 bytes
        // gives 0 and is raised to 1, so every split weighs at least 1.
        thisWeight = length/ CHUNK_SIZE;
        if (0 == thisWeight) {
          thisWeight = 1;
        }
      }
      totalLengthReord += thisWeight;
      xcatSplit.setWeight(thisWeight);
      
      if (LOG.isDebugEnabled()) {
        // Labels are needed only in debug messages; a missing one becomes the split's index.
        if (null == xcatSplit.getLabel()) {
          xcatSplit.setLabel(Integer.toString(i));
        }
      }
      ArrayList<String> hosts = xcatSplit.getHosts();
      ArrayList<String> storageIDs = xcatSplit.getStorageIDs();
      ListIterator<String> siIterator;
      
      if (useHostReorderAlgo || null == storageIDs  || storageIDs.isEmpty()) {
        xcatSplit.setUsedStorageIDs(false);
        // A copy of the hosts stands in for storage IDs, so host names become the bucket keys and
        // writes through siIterator do not touch the split's host list.
        storageIDs = new ArrayList<String>(hosts); // copy of the hostlist
        siIterator = storageIDs.listIterator();
      }else {
        // Here siIterator.set writes into the list returned by getStorageIDs, so a null there is
        // replaced by the host name, which processBucket and the final mapping then use as the
        // key.
        siIterator = storageIDs.listIterator();
        xcatSplit.setUsedStorageIDs(true);
        if (!usedStorageIDs) {
          usedStorageIDs = true;
        }
      }
            
      
      // Storage IDs pair with hosts by position. A host without a storage ID at its position, or
      // with a null one, is keyed by its host name, which then takes the null's place in the list.
      for (String host: hosts) {
        diskId = host;
        bucketStorageId = null;

        if (siIterator.hasNext()) { 
          storageId = siIterator.next();
          if (null != storageId) {
            diskId = storageId;
            bucketStorageId = storageId;
          } else {
            siIterator.set(host);
          }
        }
        
        // Splits on the same disk or host share one bucket.
        HostBucket hb = hbMap.get(diskId);
        
        if (null == hb) {
          hb = new HostBucket(host,bucketStorageId);
          if (LOG.isDebugEnabled()) {
            LOG.debug("created disk bin "+hb.toString()+" from host "+host +" split "+ xcatSplit.getLabel()+": "+xcatSplit.getSplit().toString());
          }
          // Splits are visited in index order, so the first index set is the lowest and the last
          // the highest that lists this key; processBucket scans only that range.
          hb.setFirstSplitIdx(i);
          hbMap.put(diskId, hb);
          hbVec.addFirst(hb);
        } 
          hb.setLastSplitIdx(i);
          // Every listing bucket is credited with the full weight as potential load; processBucket
          // takes it back from the buckets that lose the split.
          hb.incrWeight(thisWeight > 0 ? thisWeight : 1);
      }
      
    }
    // This counts buckets, which are disks rather than hosts when storage IDs are used.
    hostCount = hbVec.size();

    if (LOG.isDebugEnabled()) {
       for (HostBucket hb: hbVec) {
         LOG.debug("potential size of host "+hb.getHost() +
           " weight = "+ hb.getWeight());
       }
    }

  }
  
  /**
   * Returns early, leaving the list order unchanged, when there is no configuration, no splits, a
   * size different from the first call, or reordering is switched off; a failed reorder is only
   * logged.
   */
  @Override
  public void optimizeSplits() throws IOException {
    boolean isRandom;
    
    if(LOG.isDebugEnabled()) {
      LOG.debug("optimizeSplits entered");
    }
    Configuration conf = getConf();
    
    if (null == conf) {
      LOG.warn("reorderSplits is not configured");
      return;
    }
    
    if (null == xcatSplitInfo || xcatSplitInfo.isEmpty()) {
      return;
    }
    
    if (0 == numSplits) {
      numSplits = xcatSplitInfo.size();
    }else {
      if (numSplits != xcatSplitInfo.size()) {
        LOG.warn("reorderSplits numSplits="+numSplits + " splitList size="+ xcatSplitInfo.size());
        return;
      }
    }
    // Buckets are built before the reorder switch is read, so getDistinctHostCount reports the
    // bucket count even when reordering is off.
    initForReorder();

    if (!conf.getBoolean(
          "com.oracle.bigdata.conf.default.splits.reorder",
          true)) {
        LOG.debug("cluster property com.oracle.bigdata.conf.default.splits.reorder is false");
        return;
      }
    
    isRandom = conf.getBoolean("com.oracle.bigdata.conf.default.splits.random",
        false);
    LOG.debug("cluster property com.oracle.bigdata.conf.default.splits.random is "+isRandom);

    // On an IOException xcatSplitInfo keeps its old order, because reorderSplitsInternal replaces
    // it only at its end; splits may still carry assigned flags and reordered host lists.
    try {
      reorderSplitsInternal(isRandom);
    }catch(IOException ex) {
      LOG.warn("reorderSplits("+isRandom+") failed "+ ex.getMessage());
    }
    
    if (usedStorageIDs) {
      // replace any storageids with their corresponding
      // hostname.  

      XCatSplitInfo si;
      ArrayList<String> storageIDs;
      ArrayList<String> hosts;
      int len = xcatSplitInfo.size();
      for (int i=0; i < len; ++i) {
        si = xcatSplitInfo.get(i);
        if (si.usedStorageIDs()) {
          hosts = si.getHosts();
          hosts.clear();
          storageIDs = si.getStorageIDs();
          // processBucket moved the assigned disk's ID to the front, so the rebuilt host list
          // starts with the host owning that disk; an ID that was null now holds a host name,
          // which is also a bucket key.
          for (String sid: storageIDs) {
            hosts.add(hbMap.get(sid).getHostName());
          }
          si.setHosts(hosts);
        }
      }
      if(LOG.isDebugEnabled()) {
        LOG.debug("reordering finished ...");
        dumpSplitsInfoList(xcatSplitInfo,"final reordered splits with storageIDs replaced with hosts");
      }

    }

    return;
  }

  /**
   * Runs the two phases in order: distributeSplits fills each bucket's list, then
   * getReorderedSplits deals them out. An undrained bucket or a split count different from
   * numSplits aborts with an IOException before xcatSplitInfo is replaced.
   */
  private void reorderSplitsInternal(boolean isRandom) throws IOException {


   if (LOG.isDebugEnabled()) {
      LOG.debug("hostCount="+hostCount );
      dumpHbVecInfo("before distribute - should be 0 splits");
    }
    
    boolean hbVecDrained =  distributeSplits(isRandom);
    
    if (!hbVecDrained) {
      throw new IOException("host->split map not drained");
    }
    
    verifyBucketsAfterDistribute();

    if(LOG.isDebugEnabled()) {
      dumpHbVecInfo("after distribute - (bins packed)");
    }
    ArrayList<XCatSplitInfo> newRawSplits = getReorderedSplits(isRandom);
    
    if (numSplits != newRawSplits.size()) {
      throw new IOException("new split count "+newRawSplits.size()+ " !="+ numSplits);
    }

    if(LOG.isDebugEnabled()) {
      LOG.debug("reordering finished ...");
      dumpSplitsInfoList(newRawSplits,"final reordered splits, usedStorageIDs="+usedStorageIDs); 
    }
    
    
    xcatSplitInfo = newRawSplits;
  }

  /**
   * Greedy loop: the lightest bucket that is not exhausted claims one more split, so claims follow
   * current load. It ends when every bucket is exhausted, and the result reports whether the
   * exhausted count reached hostCount.
   */
  private boolean distributeSplits(boolean isRandom) throws IOException{
    long loopCount = 0;
    HostBucket hb;
    if(LOG.isDebugEnabled()) {
      LOG.debug("\ndistributeSplits entered--");
      // Logged only: the average weight per bucket, plus one.
      long target = totalLengthReord/hostCount+1;
      LOG.debug("target for bins is "+ totalLengthReord + "/"+ hostCount +"="
          + target);
    }
    
    while(true) {
      if (loopCount++ > 100000000) {
        // upper limit to catch bugs
        throw new IOException("max loop count exceeded");
      }
      hb = findLowestWeightBucket();
      if (null == hb) {
        // all hb's are exhausted
        break;
      }
      
      if (processBucket(hb)) {
        break;
      }  
    }

    if(LOG.isDebugEnabled()) {
      LOG.debug("distributeSplits exit--\n");
    }
    
    
    
    return numHbExhausted == hostCount;
  }

  /**
   * Tries to claim one split for hb; returns true once every bucket is exhausted.
   */
  private boolean processBucket(HostBucket hb) throws IOException {
    boolean hostListed = false;
    String host = hb.getHost();
    XCatSplitInfo si = null;
    ArrayList<String> hosts = null;
    long adjustedLength;
    // findLowestWeightBucket never picks an exhausted bucket, so this branch is only a guard.
    if (hb.isExhausted()) {
      return numHbExhausted == hostCount; // all buckets are exhausted?
    }
    int lcount = xcatSplitInfo.size();
    int i = hb.getLastSplitIdx();
    boolean foundSplitToAssign = false;
    // Scans down from lastSplitIdx, which is lowered to each found split, so later calls resume
    // there: splits above are either assigned or do not list this key, and assignment only
    // reorders a split's list without changing its members.
    for(;i>=hb.getFirstSplitIdx(); i--) {
      if (i<0 || i>= lcount) {
        throw new IOException("bad split idx "+i);
      }

      si = xcatSplitInfo.get(i);
      if (si.isAssigned()) {
        continue;
      }
      
      // Match against the kind of key the bucket was built from: storage IDs or host names.
      if (si.usedStorageIDs()) {
        hosts = si.getStorageIDs();
      }else {
        hosts = si.getHosts();
      }
     
      hostListed = false;
      for (String host1: hosts) {
        if (host1.equals(host)) {
          hostListed = true;
          break;
        }
      }
    
      if (hostListed) {
        hb.setLastSplitIdx(i);
        foundSplitToAssign = true;
        break;
      }
      
    }

    if (foundSplitToAssign) {
      si.setAssigned(true);

      // put the affinity 
      // to the host we are assigned to "the beginning"
      reorderHostNames(hosts,host);
      // a host may show up more than once in the list,
      // so we compensate for this
      //
      int numHosts = si.getNumHosts();
      if (numHosts <= 0) {
        throw new IOException("invalid numHosts"+numHosts);
      }
      
      /* 
       * this calc is just a estimate that compensates for the more than 1 entry if this 
       * host appears more than once.
       */
      if (numHosts>1) {
        numHosts--;
      }

      // Example: a split of weight 3 listing 3 hosts adds 3 * 2 = 6 here, while each of the two
      // other buckets drops by 3 below; a split listing one host adds 3 * 1.
      adjustedLength = si.getWeight() * numHosts;
      
      // Weights are at least 1 and numHosts is positive here, so a non-positive product means
      // overflow.
      if (adjustedLength <= 0) {
        throw new IOException("overflow calculating fudged weight");
      }
      hb.incrWeight(adjustedLength);

      // Splits are found in falling index order and each goes to the front, so the list ends in
      // rising index order: claims at 7 then 4 give [4, 7].
      hb.addSplitInfoFirst(si);

      if(LOG.isDebugEnabled()) {
        // actualWeight grows only with debug logging on, so otherwise it stays zero.
        hb.incrActualWeight(si.getWeight());
      }
      
      for (String altHost: hosts) {
        if (!altHost.equals(host)) {
          HostBucket hb2 = hbMap.get(altHost);
          if (null == hb2) {
            throw new IllegalStateException("hb2 not found, host="+altHost);
          }
          // this compensates for "extra weight" associated
          // with small or zero length-splits
          hb2.decrWeight(si.getWeight());
        }
      }
    }else {
      // A bucket with nothing left to claim is retired for good, and this count drives the stop
      // condition.
      numHbExhausted++;
      hb.setIsExhausted();
      if(LOG.isDebugEnabled()) {
        LOG.debug("host[" + host + "] is set to exhausted");
      }
    }

    return numHbExhausted == hostCount; // all buckets are exhausted?
  }

  
  
  /**
   * Collects the hand-out result in a list sized for numSplits; the caller checks the final size.
   */
  private ArrayList<XCatSplitInfo> getReorderedSplits(boolean isRandom) throws IOException {
    ArrayList<XCatSplitInfo> newRawSplits = new ArrayList<XCatSplitInfo>(numSplits);
    
    handOutSplits(newRawSplits,isRandom);
 
    if (LOG.isDebugEnabled()) {
      dumpHbVecInfo("getReordedSplits(ratio) dump hbVec");
    }
    return newRawSplits;
  }
  
  /**
   * Deals splits from the buckets into newRawSplits round by round, so each bucket's splits are
   * spread over the whole output instead of grouped together.
   */
  private void handOutSplits( ArrayList<XCatSplitInfo> newRawSplits, final boolean isRandom) throws IOException {  
    if (LOG.isDebugEnabled()) {
      LOG.debug("--hand out initialization hostCount="+hostCount);
    }

    int maxSplitsPerDisk = 0;
    int minSplitsPerDisk = 0;
    long totalNumSplits = 0;
    long totalLength = 0;
    if (usedStorageIDs) {
      // sort possible buckets by disks so
      // when we go around to then next disk
      // we dont get a pile up on disk "0" of all the hosts
      // 
      // the hbVec (disk bucket vector) needs to be decorated with "disknr"
      // this is controlled by the natural ordering of HostBucket class
      //
      hostHbMap = new HashMap<String, ArrayList<HostBucket>>();

      // Example: hbVec order d1, d2 (host A), d3 (host B) gets disk numbers 1, 2, 1; sorting
      // yields d1, d3, d2, so every host's first disk comes before any second disk.
      for (HostBucket hbt: hbVec) {
        LinkedList<XCatSplitInfo>siList = hbt.getSplitInfoList();
        if (null == siList || siList.isEmpty()) {
          // this will sort empty disks last
          hbt.setDisknr(Integer.MAX_VALUE);
          continue;
        }
        String hostName = hbt.getHostName();
        ArrayList<HostBucket> bucketOnHosts = hostHbMap.get(hostName);
        if (null == bucketOnHosts) {
          bucketOnHosts = new ArrayList<HostBucket>(12); 
          hostHbMap.put(hostName, bucketOnHosts);
        }
        
        bucketOnHosts.add(hbt);
        hbt.setDisknr(bucketOnHosts.size());
        
      }
    
      // Collections.sort is stable, so buckets with equal disk numbers keep their hbVec order.
      Collections.sort(hbVec);
    }
    
    
    Iterator<HostBucket> hbIter = hbVec.iterator();
    HostBucket hb;
    LinkedList<XCatSplitInfo> siList;
    int numSplitsPerDisk;
    
    while(hbIter.hasNext()) {
      hb = hbIter.next();
      if (null == hb ) {
        throw new IOException("bucket is null");
      }
      
      siList = hb.getSplitInfoList();
      
      if (null == siList) {
        throw new IOException("splitlist is null");
      }
      
      
      
      numSplitsPerDisk = siList.size();
      if (LOG.isDebugEnabled()) {
        totalNumSplits +=numSplitsPerDisk; 
        totalLength += hb.getActualWeight();
        LOG.debug("Bucket for "
                  +hb.toString() 
                  +" has "
                  + numSplitsPerDisk + " splits "
                  + "   with total size of "
                  + hb.getActualWeight());
      }
      
      
      if (0 == numSplitsPerDisk) {
        // remove any hosts or disks that don;t
        // have any splits
        //
        hbIter.remove();
        LOG.debug("host "+hb.getHost() +" has zero splits so removing");
        continue;
      }
      
      // The bucket's split count before handing out; the ratio test below divides it by the number
      // already handed.
      hb.setNumSplits(numSplitsPerDisk);

      if (numSplitsPerDisk > maxSplitsPerDisk) {
        maxSplitsPerDisk = numSplitsPerDisk;
      }

      // Zero means not yet set; every bucket reaching here has at least one split.
      if (0 == minSplitsPerDisk || numSplitsPerDisk < minSplitsPerDisk) {
        minSplitsPerDisk = numSplitsPerDisk;
      }  
    }
   
    if (0 == hbVec.size()) {
      throw new IOException("hbVec is empty");
    }
    
    // From here hostCount counts only non-empty buckets, which getDistinctHostCount then returns.
    hostCount = hbVec.size();
    
    if (LOG.isDebugEnabled()) {    
      LOG.debug( "total counts: splits = " + totalNumSplits+", bins="+hostCount
                 +",  avg splits per bin ="+ totalNumSplits / hostCount+" ,min = "+minSplitsPerDisk+ " max = "+maxSplitsPerDisk);
      // Weights are in 16,000,000-byte chunks, hence the factor 16 for megabytes.
      LOG.debug("total lengths: size = "+ totalLength*16 +"MB avg bin size ="+totalLength*16 /hostCount+"MB");
    }
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("start handing out ..");
    }
    

    boolean isHandingOut = true;
    int loopCount = 0;
    int emptyCount;
    int gotCount;
    int skippedCount;
    XCatSplitInfo sti;
    long br;  // splits of this bucket divided by number handed -- treated as scaled integer
    long nbr; // max splits per disk divided by iteration -- treated as scaled integer
    
    while (isHandingOut) { 
      emptyCount = 0;
      gotCount = 0;
      skippedCount = 0;
      // The loop ends after a round in which every bucket was already empty.
      isHandingOut = false;
      loopCount++;

      // Both ratios are scaled by 1000 so integer division keeps three decimal places.
      nbr = maxSplitsPerDisk*1000/(loopCount );

      int startOffset;
      
      if (isRandom) {
        // Random mode starts each round at a random bucket and never skips, so every non-empty
        // bucket hands out one split per round.
        startOffset = (int)(Math.random() * (double)hostCount);
      }else{
        startOffset = 0;
      }
      
      for (int i=0; i < hostCount; i++) {
        int index = (i + startOffset) % hostCount;
        hb = hbVec.get(index);
        siList = hb.getSplitInfoList();
        
        if (siList.size() > 0) {
          isHandingOut = true;
        }else {
          emptyCount++;
          continue;
        }
        
        int nhanded = hb.getNumHanded();
        // numHanded starts at 1, so after k handouts this is numSplits*1000/(k+1).
        br = hb.getNumSplits()*1000 / (0 !=(nhanded) ? nhanded: 1);
        
        // Example with maxSplitsPerDisk 10: a bucket of 10 passes every round (10000 vs 10000,
        // 5000 vs 5000, 3333 vs 3333); a bucket of 5 is skipped in round 1 (5000 < 10000), hands
        // in round 2 (5000 vs 5000), is skipped in round 3 (2500 < 3333) and hands in round 4, so
        // about every other round.
        if (br < nbr && !isRandom) {
          skippedCount++;
          if (LOG.isDebugEnabled()) {
            LOG.debug("skipping "+hb.getHost()+" in iteration nr "+loopCount +" br " + br+" < maxbr " + nbr +" skipped="+skippedCount);
          }
        }else {
          // Splits leave each bucket in the rising index order built by processBucket.
          sti= siList.removeFirst();
          newRawSplits.add(sti);
          hb.incrNumHanded();
          ++gotCount;
          if (LOG.isDebugEnabled() && 0 == siList.size()) {
            LOG.debug("last split handed out for host["+hb.getHost()+"] iteration nr="+loopCount+"  final weight = "+hb.getActualWeight());
          }
        }
      }
      if (LOG.isDebugEnabled() && emptyCount > 0)
      {
        LOG.debug(emptyCount+" empty buckets in iteration nr "+loopCount);
      }
      if (LOG.isDebugEnabled())
      {
        LOG.debug(skippedCount + " skipped buckets " + gotCount+" handed");
      }
    }
  }

  /**
   * After a successful reorder this is the new list; otherwise it is the list as given.
   */
  @Override
  public ArrayList<XCatSplitInfo> getOptimizedSplits() {
    return xcatSplitInfo;
  }

  /**
   * Returns the bucket count, so it counts disks rather than hosts when storage IDs are used, and
   * it is zero until optimizeSplits builds buckets.
   */
  @Override
  public int getDistinctHostCount() {
    return hostCount;
  }
  
  
  /**
   * Logs each split's host list and split; every caller invokes it only with debug logging on.
   */
  private void dumpSplitsInfoList(List<XCatSplitInfo> siList, String msg) {
    StringBuilder sb;
    LOG.debug("\n--dump split info list entered---"+msg );

    for (XCatSplitInfo sti: siList) {
      sb = new StringBuilder();
      // TODO -- truncate the toString output because
      // it can be really long
      ArrayList<String> hosts = sti.getHosts();
      sb.append("[").append(hosts.toString()).append("]");
      sb.append(" SPLIT[").append( sti.getSplit().toString()).append("]");
      LOG.debug(sb.toString());
      sb.setLength(0);
    }
    LOG.debug("--dump split info exit---\n");
  }
  
  
  /**
   * Logs each bucket's weights and split count; every caller invokes it only with debug logging
   * on.
   */
  private void dumpHbVecInfo(String msg) {
    StringBuilder sb;
    LOG.debug("\n--dump hbVecInfo entered---"+msg );

    for (HostBucket bucket: hbVec) {
      sb = new StringBuilder();
      sb.append("size of host ").append(bucket.toString()).
      append(" = ").append(bucket.getActualWeight()*16).append("MB").
      append("     fudged weight="). append(bucket.getWeight()).
      append(" actual (non fudged) weight=").
      append(bucket.getActualWeight()).
      append(" splitCount=").
      append(bucket.getSplitInfoList().size());
      LOG.debug(sb.toString());
    }
    LOG.debug("--dump hbVec exit---\n");
  }
  
  /**
   * Swaps the first entry equal to host into position 0; only the former first entry moves, so [a,
   * b, c] with c becomes [c, b, a]. Nothing changes if host is absent or already first.
   */
  private static void reorderHostNames(ArrayList<String> hosts, String host) {
    String tmp;
    for (int i=0; i< hosts.size(); ++i) {
      if (hosts.get(i).equals(host)) {
        if (i>0) { // swap!
          tmp = hosts.get(0);
          hosts.set(0, hosts.get(i));
          hosts.set(i,tmp);
        }
        break;
      }
    }
  }
  
  
  /** 
   * Find lowest weight hostbucket that is not exhausted.
   * If there are none left, return null; 
   * 
   * @return the lowest weight bucket that is not exhausted, or null
   */
  private HostBucket findLowestWeightBucket() {
    HostBucket lowest=null;
    
    Iterator<HostBucket> hbiter = hbVec.iterator();
    HostBucket hbCandidate;

    while (hbiter.hasNext()) {
      hbCandidate = hbiter.next();
      if (hbCandidate .isExhausted()) {
        continue;
      }
      if (null == lowest) {
        lowest = hbCandidate;
      }else if (hbCandidate .getWeight() < lowest.getWeight()) {
        lowest = hbCandidate;
      }
    }
    return lowest;
  }
  
  /**
   * Confirms that distribution ended only because every bucket ran out of splits.
   */
  private void verifyBucketsAfterDistribute() throws IOException {
    for (HostBucket hb: hbVec) {
      if (!hb.isExhausted()) {
        throw new IOException("bucket not exhausted, host="+hb.getHost());
      }
    }
  }
  
  
  /**
   * One host or disk: its key, the host it lives on, its load estimate and the splits assigned to
   * it.
   */
  private static class HostBucket
      implements Comparable<HostBucket>{
    /**
     * Estimated load: starts as the potential weight of every split listing the key, then shifts
     * as processBucket assigns splits.
     */
    private long weight;
    private long actualWeight;
    /**
     * Key used for matching: the storage ID when one was given, otherwise the host name.
     */
    private final String host;
    private final String hostName;
    private int numSplits;
    /**
     * Its initial value of one keeps the hand-out ratio from dividing by zero.
     */
    private int numHanded;
    private boolean isExhausted;
    private final LinkedList<XCatSplitInfo> splitInfoList;
    /**
     * Index range of splits listing this key; -1 until initForReorder sets it.
     */
    private int firstSplitIdx = -1;
    private int lastSplitIdx = -1;
    /**
     * Position of this disk among its host's disks, used for sorting; Integer.MAX_VALUE for empty
     * buckets.
     */
    private int disknr = 0;


    public HostBucket(final String host, String storageId) {
      if (null != storageId) {
        this.host = storageId;
      }else {
        this.host = host;
      }
      hostName = host;
      // handed count starts at one
      this.numHanded = 1;
      splitInfoList = new LinkedList<XCatSplitInfo>();
    }
    
    @Override
    public int compareTo(HostBucket hb) {
      // Orders by disknr only, so buckets on different hosts with the same number compare equal.
      return ( (disknr < hb.disknr) ? -1 : ((disknr == hb.disknr) ? 0 : 1));
    }
    
    @Override
    public String toString() {
      return  "#"+disknr+"#"+host+"#"+hostName;
    }
    
    private void setDisknr(int i) {
      disknr = i;
    }
    
    private int getLastSplitIdx() {
      return lastSplitIdx;
    }

    private void setLastSplitIdx(int lastSplitIdx) {
      this.lastSplitIdx = lastSplitIdx;
    }

    private int getFirstSplitIdx() {
      return firstSplitIdx;
    }

    private void setFirstSplitIdx(int firstSplitIdx) {
      this.firstSplitIdx = firstSplitIdx;
    }

    private String getHost() {
      return this.host;
    }

    private void addSplitInfoFirst(final XCatSplitInfo info) {
      splitInfoList.addFirst(info);
    }

    private LinkedList<XCatSplitInfo> getSplitInfoList() {
      return this.splitInfoList;
    }

    private long getWeight() {
      return weight;
    }

    private void incrWeight(long length) {
      this.weight += length;
    }

    private void decrWeight(long length) {
      this.weight -= length;
    }

    private boolean isExhausted() {
      return isExhausted;
    }

    private void setIsExhausted() {
      this.isExhausted = true;
    }

    private long getActualWeight() {
      return actualWeight;
    }
    
    private void incrActualWeight(long length) {
      this.actualWeight += length;
    }
    
    private int getNumSplits() {
      return numSplits;
    }

    private void setNumSplits(int numSplits) {
      this.numSplits = numSplits;
    }

    private void incrNumHanded() {
      numHanded++;
    }

    private int getNumHanded() {
      return numHanded;
    }

    private String getHostName() {
      return hostName;
    }
    
  }



}
