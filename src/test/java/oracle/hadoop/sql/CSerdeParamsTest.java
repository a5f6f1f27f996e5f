/*
 * Checks how CSerdeParams turns a serde class name and table properties into the delimiter object
 * that the database receives. Each case builds the properties of a two-column table and a serde
 * environment from one shared Hadoop configuration. It then marshals the result with JAXB and
 * compares the exact XML, element order included, or asserts that no parameters are made at all.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import oracle.hadoop.sql.xadxml.XaddelimType;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/** The delimiters of a text table as the database gets them (the marshalled XaddelimType). */
public class CSerdeParamsTest
{
  private static final String LAZY = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";
  private static final String CSV = "org.apache.hadoop.hive.serde2.OpenCSVSerde";
  /**
   * Constructed with false, the configuration loads no default resources, so only what the tests
   * pass in can affect the result.
   */
  private final Configuration conf = new Configuration(false);

  /**
   * The arguments alternate key and value, and a later pair replaces an earlier one or the preset
   * columns. An odd count fails on kv[i + 1].
   */
  private static Properties props(String... kv)
  {
    Properties p = new Properties();
    p.setProperty("columns", "a,b");
    p.setProperty("columns.types", "int,string");
    for (int i = 0; i < kv.length; i += 2)
      p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  private CSerdeParams params(String serde, Properties p)
  {
    // Returns null for a serde or encoding that is not supported, as the last test asserts.
    return CSerdeParams.newCSerdeParams(CSerdeParams.newCSerdeEnv(conf, serde), p, conf);
  }

  private static String xml(XaddelimType xad) throws Exception
  {
    // JAXB_FRAGMENT drops the XML declaration, and the JAXBElement names the root "d", so the
    // output starts with <d> as the expected strings do.
    Marshaller m = JAXBContext.newInstance(XaddelimType.class).createMarshaller();
    m.setProperty(Marshaller.JAXB_FRAGMENT, true);
    StringWriter w = new StringWriter();
    m.marshal(new JAXBElement<XaddelimType>(new QName("d"), XaddelimType.class, xad), w);
    return w.toString();
  }

  @Test
  public void lazySimpleSerDeTable() throws Exception
  {
    // Hive's defaults: \001 fields, \002 collections, \003 map keys, "\N" nulls, no escaping;
    // then set ones (Hive spells the collection key "colelction.delim")
    assertEquals("<d><OracleCharsetID>873</OracleCharsetID><SerdeType>0</SerdeType>"
        + "<FieldDelimiter>1</FieldDelimiter><CollectionDelimiter>2</CollectionDelimiter>"
        + "<MapKeyDelimiter>3</MapKeyDelimiter><LineDelimiter>10</LineDelimiter>"
        + "<NullString>XE4=</NullString></d>",
        xml(params(LAZY, props("serialization.format", "1")).getXaddelimType()));
    // Set single characters come out as their codes: '|' is 124, ',' is 44, '=' is 61 and '\' is
    // 92. The lower-case "utf-8" encoding is accepted and gives the same charset ID as the
    // defaults.
    assertEquals("<d><OracleCharsetID>873</OracleCharsetID><SerdeType>0</SerdeType>"
        + "<FieldDelimiter>124</FieldDelimiter><CollectionDelimiter>44</CollectionDelimiter>"
        + "<MapKeyDelimiter>61</MapKeyDelimiter><LineDelimiter>10</LineDelimiter>"
        + "<NullString>TkE=</NullString><EscapeChar>92</EscapeChar></d>",
        xml(params(LAZY, props("field.delim", "|", "colelction.delim", ",", "mapkey.delim", "=",
                               "serialization.null.format", "NA", "escape.delim", "\\",
                               "serialization.encoding", "utf-8")).getXaddelimType()));
  }

  /**
   * OpenCSVSerde gives SerdeType 1 where LazySimpleSerDe gives 0. Its quote, escape and separator
   * characters are base64 values, not numbers.
   */
  @Test
  public void openCsvSerdeTable() throws Exception
  {
    // QuoteCharacter ', EscapeCharacter " (the default), SeparatorCharacter ; in base64
    assertEquals("<d><OracleCharsetID>873</OracleCharsetID><SerdeType>1</SerdeType>"
        + "<QuoteCharacter>Jw==</QuoteCharacter><EscapeCharacter>Ig==</EscapeCharacter>"
        + "<SeparatorCharacter>Ow==</SeparatorCharacter></d>",
        xml(params(CSV, props("separatorChar", ";", "quoteChar", "'")).getXaddelimType()));
  }

  @Test
  public void unsupportedSerdeOrEncodingGivesNull()
  {
    // Null for a serde other than the two tested ones, for a non-UTF-8 encoding, and for the
    // "UTF8" spelling on the CSV serde, although "utf-8" was accepted above.
    assertNull(params("org.apache.hadoop.hive.serde2.RegexSerDe", props()));
    assertNull(params(LAZY, props("serialization.encoding", "ISO-8859-1")));
    assertNull(params(CSV, props("serialization.encoding", "UTF8")));
  }
}
