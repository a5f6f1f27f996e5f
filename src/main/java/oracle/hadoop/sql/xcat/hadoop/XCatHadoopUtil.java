package oracle.hadoop.sql.xcat.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.bind.DatatypeConverter;

/**
 * Hadoop related utilities of the splits.
 */
public final class XCatHadoopUtil
{
  private XCatHadoopUtil()
  {
  }

  /**
   * Returns the opaque form of a split, the base64 text of its serialized form, which
   * XCatSplit.createSplit reads back.
   */
  public static String getOpaqueSplit(XCatSplit split) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
    try (DataOutputStream out = new DataOutputStream(bytes))
    {
      split.writeSplit(out);
    }
    return DatatypeConverter.printBase64Binary(bytes.toByteArray());
  }
}
