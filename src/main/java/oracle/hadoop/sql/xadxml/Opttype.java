package oracle.hadoop.sql.xadxml;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Filter operators: comparisons, IN lists, null and boolean tests, AND and OR.
 */
@XmlEnum
public enum Opttype
{
  OPTTEQ, OPTTNE, OPTTGT, OPTTGE, OPTTLT, OPTTLE, OPTTINLO, OPTTINLA, OPTTNU, OPTTNN,
  OPTISTRUE, OPTISFALSE, OPTISNTRUE, OPTISNFALSE, OPTAND, OPTOR
}
