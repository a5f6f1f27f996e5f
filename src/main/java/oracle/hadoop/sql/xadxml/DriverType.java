package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The access driver of the session: &lt;Driver&gt; text.
 */
@XmlEnum
public enum DriverType
{
  HIVE, HDFS
}
