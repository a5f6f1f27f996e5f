/*
 * Keeps an ordered list of host names, copied in at construction and copied out on request, so no
 * caller ever shares the internal list.
 */
package oracle.hadoop.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts of the cluster (from bigdata.hosts); empty when none are known.
 */
public class ClusterHosts
{
  private final ArrayList<String> hosts = new ArrayList<String>();

  public ClusterHosts()
  {
  }

  public ClusterHosts(List<String> hosts)
  {
    // A null list throws NullPointerException, and duplicate names are kept.
    this.hosts.addAll(hosts);
  }

  public ArrayList<String> getHostList()
  {
    return new ArrayList<String>(hosts);
  }

  public boolean contains(String host)
  {
    return hosts.contains(host);
  }

  public int getNumHosts()
  {
    return hosts.size();
  }

  public boolean isEmpty()
  {
    return hosts.isEmpty();
  }

  @Override
  public String toString()
  {
    return hosts.toString();
  }
}
