package oracle.hadoop.sql.xcat.hadoop;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One split with its length, hosts, storage ids, partition and file numbers, and the bookkeeping
 * of the splits reorder. The host and storage id lists are live: callers change them in place.
 */
public class XCatSplitInfo
{
  private XCatSplit split;
  private long length;
  private ArrayList<String> hosts = new ArrayList<String>();
  private ArrayList<String> storageIDs = new ArrayList<String>();
  private String opaqueSplit;

  private Integer partNum;
  private Integer rfn;
  private Integer afn;
  private Integer tsn;
  private Integer rsn;
  private Long start;

  private long weight;
  private String label;
  private boolean assigned;
  private boolean usedStorageIDs;

  public XCatSplitInfo()
  {
  }

  /** hosts and storageIDs are index aligned; either may be null. */
  public XCatSplitInfo(XCatSplit split, long length, String[] hosts,
                       String[] storageIDs, String opaqueSplit)
  {
    this.split = split;
    this.length = length;
    if (null != hosts)
      this.hosts.addAll(Arrays.asList(hosts));
    if (null != storageIDs)
      this.storageIDs.addAll(Arrays.asList(storageIDs));
    this.opaqueSplit = opaqueSplit;
  }

  public ArrayList<String> getHosts()
  {
    return hosts;
  }

  public void setHosts(ArrayList<String> hosts)
  {
    this.hosts = hosts;
  }

  /** Appends a host. */
  public void setHost(String host)
  {
    hosts.add(host);
  }

  public int getNumHosts()
  {
    return hosts.size();
  }

  public ArrayList<String> getStorageIDs()
  {
    return storageIDs;
  }

  public boolean usedStorageIDs()
  {
    return usedStorageIDs;
  }

  public void setUsedStorageIDs(boolean used)
  {
    usedStorageIDs = used;
  }

  public long getLength()
  {
    return length;
  }

  public void setLength(long length)
  {
    this.length = length;
  }

  public long getWeight()
  {
    return weight;
  }

  public void setWeight(long weight)
  {
    this.weight = weight;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public boolean isAssigned()
  {
    return assigned;
  }

  public void setAssigned(boolean assigned)
  {
    this.assigned = assigned;
  }

  public XCatSplit getSplit()
  {
    return split;
  }

  public void setSplit(XCatSplit split)
  {
    this.split = split;
  }

  public String getOpaqueSplit()
  {
    return opaqueSplit;
  }

  public void setOpaqueSplit(String opaqueSplit)
  {
    this.opaqueSplit = opaqueSplit;
  }

  public Integer getPartNum()
  {
    return partNum;
  }

  public void setPartNum(Integer partNum)
  {
    this.partNum = partNum;
  }

  /** Relative file number; null when the split carries no file numbers. */
  public Integer getRFN()
  {
    return rfn;
  }

  /** Absolute file number. */
  public Integer getAFN()
  {
    return afn;
  }

  /** Tablespace number. */
  public Integer getTSN()
  {
    return tsn;
  }

  /** Relative slot number: the split's number within its partition. */
  public Integer getRSN()
  {
    return rsn;
  }

  /** Offset of the split's first row, -1 when unknown. */
  public Long getStart()
  {
    return start;
  }

  public void setMiscSplitInfoFields(Integer partNum, Integer rfn, Integer afn,
                                     Integer tsn, int splitId, long firstRowOffset)
  {
    this.partNum = partNum;
    this.rfn = rfn;
    this.afn = afn;
    this.tsn = tsn;
    this.rsn = splitId;
    this.start = firstRowOffset;
  }

  @Override
  public String toString()
  {
    return "length=" + length + " hosts=" + hosts + " split=" + split;
  }
}
