package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Enumeration that ObjectFactory names; no value of it is used here.
 */
@XmlEnum
public enum ActionOnOverflowType
{
}
