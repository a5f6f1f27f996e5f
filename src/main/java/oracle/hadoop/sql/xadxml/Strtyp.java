package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kind of a constant operand: a bind variable, a NULL, or a literal value (strcons or b64cons).
 */
@XmlEnum
public enum Strtyp
{
  STRTBIND, STRTNULL, STRTCONS
}
