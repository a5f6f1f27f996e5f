package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The session of an xaddoc: access driver, data mode, table flags and access parameters.
 * XadUtils reads isExternal, isPartitioned and dataMode directly and applies their defaults.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType( name = "xadsessionType", propOrder = { "driver", "dataMode", "isExternal",
    "isPartitioned", "accessParamList" } )
public class XadsessionType
{
  @XmlElement( name = "Driver" )
  protected DriverType driver;

  @XmlElement( name = "DataMode" )
  protected String dataMode;

  @XmlElement( name = "isExternal" )
  protected Boolean isExternal;

  @XmlElement( name = "isPartitioned" )
  protected Boolean isPartitioned;

  @XmlElement( name = "AccessParamList" )
  protected AccessParamListType accessParamList;

  public DriverType getDriver()
  {
    return driver;
  }

  public AccessParamListType getAccessParamList()
  {
    return accessParamList;
  }
}
