/*
 * Stand-in: a small replacement for a Parquet input format of another product
 * of the same maker that no registry serves. It reads Parquet through Hive's
 * own Parquet input format and, for the columns named in the
 * "oep.oracle.number.refcols" property (a JSON array of {"name":..,"p":..,"s":..}),
 * hands each non-null value over as a BytesWritable holding that number in
 * Oracle NUMBER encoding; other columns are unchanged.
 */
package oracle.parquet.oep.hive;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.io.IOConstants;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class OEPHiveInputFormat extends MapredParquetInputFormat
{
  public static final String REFCOLS_PROP = "oep.oracle.number.refcols";

  @Override
  public RecordReader<NullWritable, ArrayWritable> getRecordReader(InputSplit split, JobConf job,
                                                                   Reporter reporter)
    throws IOException
  {
    final RecordReader<NullWritable, ArrayWritable> rr = super.getRecordReader(split, job, reporter);
    final List<String> columns = Arrays.asList(job.get(IOConstants.COLUMNS, "").split(","));
    final List<Integer> idx = new ArrayList<Integer>();
    final String refcols = job.get(REFCOLS_PROP);
    if (refcols != null)
    {
      for (JsonNode c : new ObjectMapper().readTree(refcols))
      {
        final int i = columns.indexOf(c.get("name").getTextValue().toLowerCase());
        if (i >= 0)
          idx.add(i);
      }
    }
    if (idx.isEmpty())
      return rr;
    return new RecordReader<NullWritable, ArrayWritable>()
    {
      public boolean next(NullWritable key, ArrayWritable value) throws IOException
      {
        if (!rr.next(key, value))
          return false;
        final Writable[] arr = value.get();
        for (int i : idx)
        {
          if (i < arr.length && arr[i] != null)
            arr[i] = new BytesWritable(toOracleNumber(toBigDecimal(arr[i])));
        }
        return true;
      }

      public NullWritable createKey()
      {
        return rr.createKey();
      }

      public ArrayWritable createValue()
      {
        return rr.createValue();
      }

      public long getPos() throws IOException
      {
        return rr.getPos();
      }

      public void close() throws IOException
      {
        rr.close();
      }

      public float getProgress() throws IOException
      {
        return rr.getProgress();
      }
    };
  }

  private static BigDecimal toBigDecimal(Writable w)
  {
    if (w instanceof HiveDecimalWritable)
      return ((HiveDecimalWritable) w).getHiveDecimal().bigDecimalValue();
    return new BigDecimal(w.toString()); // the int, long, float and double writables
  }

  /**
   * Oracle NUMBER encoding: 0x80 for zero; otherwise an exponent byte and up to 20 base-100
   * mantissa digits, most significant first, trailing zero digits dropped. Positive: exponent byte
   * 0xC1 + e (the value is d1 * 100^e + d2 * 100^(e-1) + ...), digit bytes d + 1. Negative: exponent
   * byte 0x3E - e, digit bytes 101 - d, and a 0x66 terminator when under 20 digits. The value is
   * rounded to 38 significant decimal digits.
   */
  static byte[] toOracleNumber(BigDecimal v)
  {
    if (v.signum() == 0)
      return new byte[] {(byte) 0x80};
    final boolean neg = v.signum() < 0;
    final BigDecimal a = v.abs().round(new MathContext(38, RoundingMode.HALF_UP)).stripTrailingZeros();
    String digits = a.unscaledValue().toString();
    int intDigits = digits.length() - a.scale(); // decimal digits before the point
    if ((intDigits & 1) != 0)
    {
      digits = "0" + digits;
      intDigits++;
    }
    if ((digits.length() & 1) != 0)
      digits = digits + "0";
    final int n = digits.length() / 2;
    final int e = intDigits / 2 - 1;
    final byte[] out = new byte[1 + n + (neg && n < 20 ? 1 : 0)];
    out[0] = (byte) (neg ? 0x3E - e : 0xC1 + e);
    for (int i = 0; i < n; i++)
    {
      final int d = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
      out[1 + i] = (byte) (neg ? 101 - d : d + 1);
    }
    if (neg && n < 20)
      out[n + 1] = 0x66;
    return out;
  }
}
