package oracle.hadoop.sql.xcat.hadoop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import oracle.hadoop.sql.xcat.hdfs.XCatBlockMgr;
import oracle.hadoop.sql.xcat.hive.XCatHive;
import oracle.hadoop.sql.xcat.hive.XCatHiveUtil;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.DatanodeInfoWithStorage;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;

/**
 * xcat input format handler class used by
 * mapred xcatinputformat
 */
public abstract class XCatInfm extends Configured {

  /**
   * Shared by the static path-expansion helpers below, so their debug output appears under this
   * class's logger.
   */
  private static final Log LOG = LogFactory.getLog(XCatInfm.class);

  public abstract void computeBaseSplits()
      throws IOException, InterruptedException, ClassNotFoundException;

  public abstract void addXCatSplits(List<XCatSplitInfo> splits)
      throws IOException, InterruptedException, ClassNotFoundException;

  public boolean isMapred() {
    return false;
  }
  public boolean isMapreduce() {
    return false;
  }

  protected long totalLength;

  public long getLength() {
    return totalLength;
  }

  public abstract int getNumSplits();

  protected XCatBlockMgr blkMgr;

  protected String[] hosts;
  protected String[] storageIDs;

  protected FileSystem fs = null;

  /**
   * Holds only after the subclass has scanned its base splits; setIsStorageIndexCompatible reads
   * it, so it must be set first.
   */
  protected boolean isAllFileSplits = false;

  // set to true if the underlying split type is a filesplit
  public void setIsAllFileSplits (boolean value) {
    isAllFileSplits = value;
  }

  public boolean isAllFileSplits () {
    return isAllFileSplits;
  }

  protected final boolean isStorageIndexEnabled;
  protected boolean isStorageIndexCompatible = false;
  protected final boolean isPartBlockMgrEnabled;

  public boolean isStorageIndexCompatible () {
    return isStorageIndexCompatible;
  }
  public boolean isStorageIndexEnabled () {
    return isStorageIndexEnabled;
  }

  protected boolean pruneEmptySplits;

  protected final  Integer rfn;
  protected final  Integer afn;
  protected final  Integer tsn;
  protected final  List<String> location;

  protected final Class  inputFormatClass;

  /*
   *  constructor
   */
  public XCatInfm(Configuration xconf, XCatPartInfo pInfo)
      throws ClassNotFoundException {

    // super must be the first statement, so the null check can only follow it.
    super(xconf);

    if (null == xconf) {
      throw new IllegalArgumentException("null conf");
    }

    // A null pInfo builds a placeholder; both branches must assign every final field.
    if (null != pInfo) {
      pruneEmptySplits = pInfo.isPruneEmptySplitsEnabled();
      isStorageIndexEnabled = xconf.getBoolean("si.enabled", true);
      location = pInfo.getLocation();

      // Throws ClassNotFoundException from the constructor when the named input format class
      // cannot be loaded.
      inputFormatClass = xconf.getClassByName(pInfo.getInputFormatClassName());
      /*
       * Partition pInfo block manager enable flag
       */
      isPartBlockMgrEnabled = pInfo.getIsBlockMgrEnabled();

      if (LOG.isDebugEnabled()) {
        LOG.debug("pInfo isPartBlockMgrEnabled=" + isPartBlockMgrEnabled);
      }
      tableInfo = pInfo.getTableInfo();
      this.partId = pInfo.getPartitionId();
      this.partNum = pInfo.getPartNum();
      this.rfn = pInfo.getRFN();
      this.afn = pInfo.getAFN();
      this.tsn = pInfo.getTSN();
      isInsertOnly = pInfo.isInsertOnly();
      isTransactional = pInfo.isTransactional();
      // The two path lists are read only for transactional partitions and stay null otherwise.
      if (isTransactional) {
        pathsWithFileOriginals = pInfo.getPathsWithFileOriginals();
        finalDirs =  pInfo.getFinalDirs();
      }
    } else {
      // create an object that will never be used to perform split computation
      this.pruneEmptySplits = false;
      this.isStorageIndexEnabled = true;
      this.location = new ArrayList<String>(0);
      this.inputFormatClass = null;
      this.isPartBlockMgrEnabled = true;
      this.partId = 0;
      this.partNum = 0;
      this.rfn = 0;
      this.afn = 0;
      this.tsn = 0;
    }
  }

  /**
   * Java runs these initializers before the constructor body, whatever their place in the file, so
   * the constructor's assignments are not overwritten.
   */
  protected boolean isInsertOnly = false;
  protected boolean isTransactional = false;
  protected List<Path> pathsWithFileOriginals = null;
  protected List<Path> finalDirs = null;
  /** the partition's table, null for the placeholder */
  protected XCatTableInfo tableInfo = null;

  protected final int  partId;
  protected final Integer  partNum;

  protected static void copyJobPropertiesToJobConf(Map<String, String> jobProperties, Configuration jobConf) {
    for (Map.Entry<String, String> entry : jobProperties.entrySet()) {
      jobConf.set(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Sets into the job configuration the input job properties that a storage-handler table's
   * handler gives; does nothing for other tables.
   */
  public static void setInputJobProperties(XCatTableInfo tInfo, Configuration jobConf) {
    if (null != tInfo && tInfo.isStorageHandler()) {
      copyJobPropertiesToJobConf(XCatHiveUtil.getInputJobProperties(
          ((XCatHive) tInfo.getXCat()).getTableDesc(), tInfo.getStorageHandlerMgr(), null), jobConf);
    }
  }

  /**
   * Indicates whether the path given from the location attribute
   * should be made qualified before performing globStatus.  Classic
   * Hadoop files are made qualified.  URI's are not.
   *
   * @param location the location to check
   * @return boolean indicating if a path should be made qualified
   */
  protected static boolean shouldMakeQualified(final String location){
    // A location led by a brace alternation such as "{/data/a,/data/b}" is not a single path, so
    // it is passed to glob handling unqualified.
    return !location.startsWith("{");
  }
  /**
   * Entry to evaluate input paths
   * filter out paths that begin with "." or "_" and call back to
   * getExpandedResults for recursive directory traversal if needed
   * @param fs handle on source filesystem
   * @param conf hadoop job configuration
   * @param path [in] location - path names can be uri's, fully qualified,
   *                  or normal case
   * @param recurse bool indicating 'false': (found dirs are added)
   *                 'true': (found dirs are recursively traversed)
   * @param qualify bool  indicating this path should be returned fully qualified
   * @param files [out] list of files
   * @throws IOException
   */
  private static void listStatus(FileSystem fs, Configuration conf, Path path,
      boolean recurse, boolean qualify,  List<Path> files) throws IOException {

    // call back to the minimal path expansion routine
    listStatus( fs,  conf,  path,
        recurse,  qualify,  false, files);
  }

  /**
   * get the list of file paths reachable from an input path spec
   * @param fs handle on source filesystem
   * @param conf hadoop job configuration
   * @param path path names can be uri's, fully qualified,
   *                  or normal case
   * @param recurse bool indicating 'false': (found dirs are added)
   *                 'true': (found dirs are recursively traversed)
   * @param qualify bool indicating path should be returned fully qualified
   * @param minimalExpansion - when true - use globstatus for path expansion
   * @param files output list of files
   * @throws IOException
   */
  private static void listStatus(FileSystem fs, Configuration conf, Path path,
      boolean recurse, boolean qualify, boolean minimalExpansion, List<Path> files)
          throws IOException {

    // This reassignment is local, so the caller's handle stays null.
    if (null == fs) {
      fs = FileSystem.get(conf);
    }

    int numExpanded = 0;
    // Counting in the filter is switched on only when debug logging is, since the counts are only
    // logged.
    InFmPathFilter filter = new InFmPathFilter(LOG.isDebugEnabled());
    FileStatus status = null;

    if (qualify) {
      path = fs.makeQualified(path);

      if (LOG.isDebugEnabled()) {
        LOG.debug("listStatus qualified path =" + path.toString());
      }

      // for a simple path - getFileStatus will work as a list of 1 file
      if (!recurse && !minimalExpansion) {
        files.add(path);
        return;
      }
    }

    // Only FileNotFoundException falls through to glob handling; other IO errors propagate to the
    // caller.
    try {
      // validate whether the final path is supplied by user
      status = fs.getFileStatus(path);
    } catch (FileNotFoundException e) {
      LOG.debug("listStatus initial path check failed, proceed to wild card processing");
    }

    if (null != status) {
      if (status.isFile()) {
        files.add(status.getPath());

      } else if (status.isDirectory()) {
        if  (recurse == true) {
          numExpanded = getExpandedResults(fs, status, filter, files) ;

        } else {
          // If not recursive list, and this is a directory, then just
          // return the 1 path name
          files.add(path);
        }
      } else {
        throw new IOException("listSatus - not file or directory " + status.getPath().toString());
      }

    } else {
      // on return status will be null from getFileStatus if the path request has wildcards
      //   or does not exist so, now deal with wildcard file pattern
      //   globStatus will throw if no files match
      numExpanded = listGlobStatus(fs, path, filter, recurse, minimalExpansion, files);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("listStatus numExpanded=" + numExpanded);
      for (Path file : files) {
        LOG.debug("listStatus(final) file =" + file.toString());
      }

    }

  }

  /**
   * performs globStatus processing on a path specification with wildcards
   * Returns the list of files that are below the globstatus processing level
   * for example if the supplied path is /foo/dir1/f* --> *foo/dir1/files01.txt
   * then only files01.txt will be in the list return to <files>
   * if /foo/dir1 has both files and directories, each directory will be traversed down
   * if /foo/dir1/f* was /foo/dir* then either
   *  dir1 would be in the files list if minimal expansion is used
   *  or the conents of dir1 under dir* be returned
   *
   * @param fs handle on source filesystem
   * @param p path name - can be uri's, fully qualified,
   *                  or in a normal filesystem format
   * @param filter the pathfilter object in force
   * @param recurse bool indicating 'false': (the path itself is added)
   *                 'true': (found dirs are recursively traversed)
   * @param minimalExpansion - when true - return the globstatus paths
   *   without further expansion
   * @param files [out] file list
   * @return int count of items found to be expanded
   * @throws IOException
   */
  private static int listGlobStatus(FileSystem fs, Path p, InFmPathFilter filter,
      boolean recurse, boolean minimalExpansion, List<Path> files)
          throws IOException {

    // globStatus returns null for a missing non-glob path and an empty array for a pattern with no
    // match; both are rejected below.
    FileStatus globStatuses[] = fs.globStatus(p, filter);
    int numExpanded = 0;

    if (null == globStatuses || 0 == globStatuses.length) {
      throw new IOException("Input path does not exist: " + p);

    } else if (minimalExpansion) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("return minimalExpansion paths");
      }

      // return the minimally expanded paths -- similar to the directories passed in
      for (FileStatus globStatus : globStatuses) {
        files.add(globStatus.getPath());
        numExpanded++;
      }


    } else if (recurse == false) {
      // The pattern itself is added, not its matches, and numExpanded stays 0, so the glob is
      // resolved later by the input format.
      files.add(p);

    } else {
      // Only files found under matched directories are counted; files matched directly are added
      // but not counted.
      for (FileStatus globStatus : globStatuses) {
        if (globStatus.isDirectory()) {
          numExpanded += getExpandedResults(fs, globStatus, filter, files) ;

        } else {
          files.add(globStatus.getPath());
        }
      }
    }

    return numExpanded;

  }

  /**
   * collect all paths to input files below a given directory level
   * @param fs handle on source filesystem
   * @param globStatus  path name can be uri's, fully qualified,
   *                  or normal case
   * @param filter the path filter object in force
   * @param files [out] output file list
   * @return int count  number of files found
   * @throws IOException
   */
  protected static int getExpandedResults(FileSystem fs, FileStatus globStatus, InFmPathFilter filter, List<Path> files)
      throws IOException {

    int numExpanded = 0;

    if (globStatus.isDirectory() ) {
      Path realPath = globStatus.getPath();
      numExpanded +=  expandDir(realPath, fs, filter, files);

      if (LOG.isDebugEnabled()) {
        LOG.debug("getExpanded paths isDir " + realPath.toString());
      }
    } else {
      throw new IOException("not a directory");
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("getExpanded num paths : " + files.size());
      // The pass and fail counts add up over every call that shares this filter, not just this
      // directory.
      if (null != filter) {
        LOG.debug("path filter pass=" + filter.getNumPass() + " fail=" +
            filter.getNumFail());
      }
    }

    return numExpanded;

  }

  /**
   * recursive descend of contents for a parent path
   * if an list of results returns a child entry that is a directory,
   *  change to that directory and recursively return its contents
   * @param path the parent path to traverse
   * @param fs the active filesystem
   * @param pathFilter  filter to disqualify some paths
   * @param files  [out] list of accepted paths
   * @return int  number of paths expanded under a given parent
   * @throws IOException
   */
  private static int expandDir(Path path, FileSystem fs, PathFilter pathFilter, List<Path> files)
      throws IOException {
    int numExpanded = 0;

    FileStatus[] results =  fs.listStatus(path, pathFilter);
    for (FileStatus result : results) {
      if (result.isDirectory()) {
        numExpanded += expandDir(result.getPath(), fs, pathFilter,  files);
      } else {
        files.add(result.getPath());
        numExpanded++;
      }
    }
    return numExpanded;
  }

  /**
   * Rejects names starting with "_" or ".", such as "_SUCCESS" or ".staging", so job markers and
   * hidden files are never read as input.
   */
  static private class InFmPathFilter implements PathFilter {

    private int numPass;
    private int numFail;

    public InFmPathFilter (boolean debug) {
      this.debug = debug;

    }
    private final boolean debug;

    protected int getNumPass () {
      return numPass;
    }

    protected int getNumFail () {
      return numFail;
    }


    @Override
    public boolean accept(Path path) {

      String name = path.getName();
      boolean retStatus =  !name.startsWith("_") && !name.startsWith(".");
      if (debug) {
        if (retStatus) {
          numPass++;
        } else {
          numFail++;
        }
      }
      return retStatus;
    }
  }


  /**
   * hosts and storageIDs are index-aligned arrays. Both stay null when there is no block, no
   * location, or any location lacks storage info; a partly filled set is never published.
   */
  protected void initStorageInfo(LocatedBlock lb) {

    // Cleared first so an early return cannot leave the previous block's locations in place.
    hosts = null;
    storageIDs = null;

    if (null == lb) {
      return;
    }

    DatanodeInfo[] dnArray = lb.getLocations();

    if (null == dnArray || 0 == dnArray.length) {
      return;
    }

    DatanodeInfoWithStorage[] oracleDNArray =
        new DatanodeInfoWithStorage[dnArray.length];

    for (int i = 0; i < dnArray.length; i++) {
      DatanodeInfo dn = dnArray[i];
      if (null != dn && dn instanceof DatanodeInfoWithStorage) {
        oracleDNArray[i] = (DatanodeInfoWithStorage) dn;
      } else {
        return;
      }
    }

    /* sort the locations to ease validation */
    Arrays.sort(oracleDNArray, DataNodeComp.INSTANCE);

    hosts = new String[oracleDNArray.length];
    storageIDs = new String[oracleDNArray.length];

    for (int i = 0; i < oracleDNArray.length; i++) {
      DatanodeInfoWithStorage thisOdn = oracleDNArray[i];
      hosts[i] = thisOdn.getHostName();
      storageIDs[i] = thisOdn.getStorageID();
      if (LOG.isDebugEnabled()) {
        LOG.debug("host=" + thisOdn.getHostName() + " storageID=" +
            thisOdn.getStorageID());
      }
    }
  }

  /**
   * Orders by host name, then by storage ID. For example, ("dn1","s9") sorts before ("dn2","s1"),
   * which sorts before ("dn2","s3"). Both values must be non-null.
   */
  static class DataNodeComp implements Comparator<DatanodeInfoWithStorage> {

    static final DataNodeComp INSTANCE = new DataNodeComp();

    @Override
    public int compare(DatanodeInfoWithStorage dn1, DatanodeInfoWithStorage dn2) {

      int hostCompare = dn1.getHostName().compareTo(dn2.getHostName());
      if (0 != hostCompare) {
        return hostCompare;
      }

      // hosts are equal
      return  dn1.getStorageID().compareTo(dn2.getStorageID());
    }
  }

  public void setFileSystem(FileSystem fs) {
    this.fs = fs;
  }

  public void setBlockMgr(XCatBlockMgr blkMgr) {
    this.blkMgr = blkMgr;
  }

  /**
   * All three must hold. isAllFileSplits is only known after the base splits are scanned, so call
   * this after computeBaseSplits.
   */
  protected void setIsStorageIndexCompatible() {

    // All block mgr enabled indicates that each partition is block mgr
    //   enabled
    isStorageIndexCompatible = isStorageIndexEnabled
        && isAllFileSplits
        && isPartBlockMgrEnabled;

    if (LOG.isDebugEnabled()) {
      LOG.debug("isAllFileSplits=" + isAllFileSplits
          + " isStorageIndexEnabled=" + isStorageIndexEnabled
          + " isPartBlockMgrEnabled=" + isPartBlockMgrEnabled
          + " isStorageIndexCompatible=" + isStorageIndexCompatible);
    }

  }

  /**
   * Same as the four-argument form, with minimalExpansion off.
   */
  public  static  List<Path> getInputPath( final Configuration conf,
      FileSystem filesystem,
      final List<String> xcatLocation) throws IOException {
    return getInputPath(conf, filesystem, false, xcatLocation);
  }

  /**
   * get the list of input paths from the partition location list
   * @param conf source configuration
   * @param filesystem hadoop distributed file system
   * @param minimalExpansion - when true - use globstatus for path expansion
   * @param xcatLocation [in] partition location list
   * @return inputPaths list of paths
   * @throws IOException
   */
  public  static  List<Path> getInputPath( final Configuration conf,
      FileSystem filesystem,
      boolean minimalExpansion,
      final List<String> xcatLocation)
          throws IOException {

    // Returns null, not an empty list, when there is no conf or no location; callers must check
    // for null.
    if (null == conf || null == xcatLocation || xcatLocation.size() == 0) {
      return null;
    }

    final List<Path> inputPaths = new ArrayList<Path>();
    final boolean expandDirs = conf.getBoolean("com.oracle.bigdata.expanddir", false);

    if (LOG.isDebugEnabled()) {
      LOG.debug("minimalExpansion=" + minimalExpansion);
    }

    // With expanddir set, directories are fully traversed, so the glob-only expansion is turned
    // off.
    if (expandDirs) {
      minimalExpansion = false; // for now
    }

    // Every location appends to the same list. Duplicates are kept, and one location that fails to
    // resolve aborts the whole call.
    for (final String locStr : xcatLocation) {
      // Null and blank entries are skipped rather than rejected.
      if (null == locStr || locStr.trim().isEmpty()) {
        continue;
      }

      // for now assume simple resolution under hadoop
      // if there is wildcarding, see listStatus
      final boolean makeQualified = shouldMakeQualified(locStr);

      final Path locPath = new Path(locStr);
      if (LOG.isDebugEnabled()) {
        LOG.debug("getInputPath=" + locPath.toString());
      }
      listStatus(filesystem, conf, locPath, expandDirs, makeQualified, minimalExpansion, inputPaths);
    }
    return inputPaths;
  }

}
