package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kind of a filter operand: column, constant (string) or operator.
 */
@XmlEnum
public enum Opntyp
{
  OPNTCOL, OPNTSTR, OPNTOPT;

  public String value()
  {
    return name();
  }
}
