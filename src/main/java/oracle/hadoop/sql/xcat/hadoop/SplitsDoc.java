package oracle.hadoop.sql.xcat.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class encapsulates code to process the splits document. */
public final class SplitsDoc
{
  private static final Log LOG = LogFactory.getLog(SplitsDoc.class);

  // Splits element tags
  // SC - split count
  // HC - host count
  // FA - filter applied
  // BA - bind applied

  public final static String SC_TAG = "sC";
  /**
   * These values are the element names in the document; the readers match them by exact local
   * name, so changing one breaks documents already written.
   */
  public final static String HC_TAG = "hC";
  public final static String FA_TAG = "fA";
  public final static String BA_TAG = "bA";

  // SM - split model
  // S - split reference
  // SL - split length
  // SP - split partition
  // SO - split opaque data
  // SH - split host
  // SHC - split host count

  public final static String SM_TAG = "SM";
  public final static String S_TAG = "S";
  public final static String SL_TAG = "sL";
  public final static String SP_TAG = "sP";
  public final static String RFN_TAG = "RFN";
  public final static String AFN_TAG = "AFN";
  public final static String TSN_TAG = "TSN";
  public final static String RSN_TAG = "RSN";
  public final static String RON_TAG = "RON";
  public final static String SO_TAG = "sO";
  public final static String SH_TAG = "sH";
  public final static String SHC_TAG = "sHC";

  public final static String OWL_TAG = "oWL";    // optimal workload

  /**
   * Each thread lazily gets its own output factory, so no factory instance is shared between
   * threads.
   */
  private static final ThreadLocal<XMLOutputFactory> XMLOutputFactoryTL =
      new ThreadLocal<>();

  /**
   * Returns the calling thread's factory, creating and caching it on that thread's first call.
   */
  private static XMLOutputFactory getXMLOutputFactory()
    throws FactoryConfigurationError {

    XMLOutputFactory xmlOutputFactory =
        XMLOutputFactoryTL.get();

    if (null == xmlOutputFactory) {
      LOG.debug("creating XMLOutputFactory");
      xmlOutputFactory = XMLOutputFactory.newFactory();
      XMLOutputFactoryTL.set(xmlOutputFactory);

    }

    return xmlOutputFactory;

  }

  /**
   * Writes an SH_TAG element to a stream writer.
   *
   * @param xsw       The stream writer.
   * @param splitInfo The split info model object.
   * @throws XMLStreamException
   */
  private static void writeSH_TAG(XMLStreamWriter xsw,
                                  XCatSplitInfo splitInfo)
    throws XMLStreamException {

    ArrayList<String> hostList = splitInfo.getHosts();

    int nHosts = hostList.size();

    // write host count
    xsw.writeStartElement(SHC_TAG);
    // sHC always precedes the sH elements and equals the number of hosts written after it.
    xsw.writeCharacters(Integer.toString(nHosts));
    xsw.writeEndElement();

    for (String host : hostList) {
      // write host
      xsw.writeStartElement(SH_TAG);
      xsw.writeCharacters(host);
      xsw.writeEndElement();

    }

  }

  /**
   * Writes an SL_TAG element to a stream writer.
   *
   * @param xsw       The stream writer.
   * @param splitInfo The split info model object.
   * @throws Exception
   */
  private static void writeSL_TAG(XMLStreamWriter xsw,
                                  XCatSplitInfo splitInfo)
    throws Exception {

    xsw.writeStartElement(SL_TAG);
    xsw.writeCharacters(Long.toString(splitInfo.getLength()));
    xsw.writeEndElement();

  }

  /**
   * Writes an SP_TAG element to a stream writer.
   *
   * @param xsw       The stream writer.
   * @param splitInfo The split info model object.
   * @throws Exception
   */
  private static void writeSP_TAG(XMLStreamWriter xsw,
                                  XCatSplitInfo splitInfo)
    throws Exception {

    Integer partNum = splitInfo.getPartNum();

    if (null == partNum) return;  // nothing to write

    xsw.writeStartElement(SP_TAG);
    xsw.writeCharacters(partNum.toString());
    xsw.writeEndElement();

  }

  /**
   * Writes an RFN_TAG element to a stream writer.
   *
   * @param xsw       The stream writer.
   * @param splitInfo The split info model object.
   * @throws Exception
   */
  private static void writeRFN_TAG(XMLStreamWriter xsw,
                                   XCatSplitInfo splitInfo)
    throws Exception {

    Integer rfn = splitInfo.getRFN();

    // Return if fixed file hasn't been set. A null tells us that no file
    // information is present in the XCatSplitInfo.
    if (null == rfn) return;  // nothing to write

    xsw.writeStartElement(RFN_TAG);
    xsw.writeCharacters(rfn.toString());
    xsw.writeEndElement();

    // if assigned file is present write it
    Integer afn = splitInfo.getAFN();
    if (null != afn) {
      xsw.writeStartElement(AFN_TAG);
      xsw.writeCharacters(afn.toString());
      xsw.writeEndElement();

    }

    // if tablespace is present write it
    Integer tsn = splitInfo.getTSN();
    if (null != tsn) {
      xsw.writeStartElement(TSN_TAG);
      xsw.writeCharacters(tsn.toString());
      xsw.writeEndElement();

    }

    // write relative slot number
    Integer rsn = splitInfo.getRSN();
    // Once RFN is present, RSN and the start offset must also be set; both are written with no
    // null check, and a null start fails when it is unboxed.
    xsw.writeStartElement(RSN_TAG);
    xsw.writeCharacters(rsn.toString());
    xsw.writeEndElement();

    // write row offset number
    Long start = splitInfo.getStart();
    xsw.writeStartElement(RON_TAG);
    xsw.writeCharacters(Long.toString(start));
    xsw.writeEndElement();

  }

  /**
   * Writes a split element to a stream writer.
   *
   * @param xsw       The stream writer.
   * @param splitInfo The split info model object.
   * @throws Exception
   */
  private static void writeS_TAG(XMLStreamWriter xsw,
                                 XCatSplitInfo splitInfo)
    throws Exception {

    // A null split info writes no S element at all.
    if (splitInfo == null) return;

    // split
    xsw.writeStartElement(S_TAG);

    // split partition (optional)
    writeSP_TAG(xsw, splitInfo);

    // fixed file number and row identifier (optional)
    writeRFN_TAG(xsw, splitInfo);

    // split length (required)
    writeSL_TAG(xsw, splitInfo);

    // opaque split data (required)
    String opaqueSplit = splitInfo.getOpaqueSplit();
    xsw.writeStartElement(SO_TAG);
    // The opaque split must be non-null; both readers decode this text as base64 split data.
    xsw.writeCharacters(opaqueSplit);
    xsw.writeEndElement();

    // split affinities
    writeSH_TAG(xsw, splitInfo);

    // end split
    xsw.writeEndElement();

  }

  /**
   * Reads a split length from an SL_TAG element.
   *
   * @param xsr       The stream reader.
   * @param splitInfo The split info model object.
   * @throws XMLStreamException
   */
  private static void readSL_TAG(XMLStreamReader xsr,
                                 XCatSplitInfo splitInfo)
    throws XMLStreamException {

    // Child readers assume text-only content and stop at the first END_ELEMENT, which is their own
    // end tag. If the text arrives as several CHARACTERS events, each piece is parsed on its own.
    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {
        long splitLength = DatatypeConverter.parseLong(xsr.getText());

        splitInfo.setLength(splitLength);

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a split partition number from an SP_TAG element.
   *
   * @param xsr       The stream reader.
   * @param splitInfo The split info model object.
   * @throws XMLStreamException
   */
  private static void readSP_TAG(XMLStreamReader xsr,
                                 XCatSplitInfo splitInfo)
    throws XMLStreamException {

    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {
        int partitionNum =
            DatatypeConverter.parseInt(xsr.getText());

        splitInfo.setPartNum(partitionNum);

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads an opaque split from an SO_TAG element.
   *
   * @param xsr       The stream reader.
   * @param splitInfo The split info model object.
   * @throws XMLStreamException, IOException
   */
  private static void readSO_TAG(XMLStreamReader xsr,
                                 XCatSplitInfo splitInfo)
    throws XMLStreamException, IOException {

    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {
        String opaqueSplit = xsr.getText();

        splitInfo.setOpaqueSplit(opaqueSplit);

        byte[] splitData =
            DatatypeConverter.parseBase64Binary(opaqueSplit);

        // Rebuilds the split from the decoded bytes; a malformed payload fails here rather than
        // later.
        XCatSplit xsplit =
            XCatSplit.createSplit(new DataInputStream(
                new ByteBufferInputStream(ByteBuffer.wrap(splitData))));

        splitInfo.setSplit(xsplit);

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a host count element; the count itself is ignored.
   *
   * @param xsr       The stream reader.
   * @param splitInfo The split info model object.
   * @throws XMLStreamException
   */
  private static void readSHC_TAG(XMLStreamReader xsr,
                                  XCatSplitInfo splitInfo)
    throws XMLStreamException {

    // The count is not stored; the loop only consumes through this element's end tag so the
    // caller's loop stays aligned.
    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a host name.
   *
   * @param xsr       The stream reader.
   * @param splitInfo The split info model object.
   * @throws XMLStreamException
   */
  private static void readSH_TAG(XMLStreamReader xsr,
                                 XCatSplitInfo splitInfo)
    throws XMLStreamException {

    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {
        String host = xsr.getText();

        splitInfo.setHost(host);

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a split element from a stream reader.
   *
   * @param xr        The stream reader.
   * @param splitInfo The split info model object.
   * @throws XMLStreamException, IOException
   */
  private static void readS_TAG(XMLStreamReader xr,
                                XCatSplitInfo splitInfo)
    throws XMLStreamException, IOException {

    // Every case must consume its element through its end tag, so the END_ELEMENT seen here is the
    // S element's own. A child with no case here ends this loop at that child's end tag.
    while (xr.hasNext()) {
      xr.next();

      if (xr.getEventType() == XMLEvent.START_ELEMENT) {
        switch (xr.getLocalName()) {
          case SP_TAG:
            readSP_TAG(xr, splitInfo);
            break;

          case SL_TAG:
            readSL_TAG(xr, splitInfo);
            break;

          case SO_TAG:
            readSO_TAG(xr, splitInfo);
            break;

          case SHC_TAG:
            readSHC_TAG(xr, splitInfo);
            break;

          case SH_TAG:
            readSH_TAG(xr, splitInfo);
            break;

          // not read back (nor by the DOM reader): consumed through their end tags
          case RFN_TAG:
          case AFN_TAG:
          case TSN_TAG:
          case RSN_TAG:
          case RON_TAG:
            readSHC_TAG(xr, splitInfo);
            break;

        }
      } else if (xr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a host count element.
   *
   * @param xsr     The stream reader.
   * @param getsplits The getSplits object.
   * @throws XMLStreamException
   */
  private static void readHC_TAG(XMLStreamReader xsr,
                                 XCatGetSplits getsplits)
    throws XMLStreamException {

    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {
        int hostCount =
                DatatypeConverter.parseInt(xsr.getText());

        getsplits.setHostCount(hostCount);

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a optimal workload element.
   *
   * @param xsr     The stream reader.
   * @param getsplits The getSplits object.
   * @throws XMLStreamException
   */
  private static void readOWL_TAG(XMLStreamReader xsr,
                                  XCatGetSplits getsplits)
    throws XMLStreamException {

    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {
        long workload =
                DatatypeConverter.parseLong(xsr.getText());

        getsplits.setWorkload(workload);

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a split count from an element and discards it.
   *
   * @param xsr The stream reader.
   * @throws XMLStreamException
   */
  private static void skipSC_TAG(XMLStreamReader xsr,
                                 XCatGetSplits getsplits)
    throws XMLStreamException {

    // The value is parsed but discarded, so a non-numeric count still throws.
    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {
        DatatypeConverter.parseInt(xsr.getText());

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a filter element from a stream reader.
   *
   * @param xsr The stream reader.
   * @throws XMLStreamException
   */
  private static void readFA_TAG(XMLStreamReader xsr,
                                 XCatGetSplits getsplits)
    throws XMLStreamException {

    // The content is ignored; this only consumes through the end tag.
    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Reads a bind element from a stream reader.
   *
   * @param xsr The stream reader.
   * @throws XMLStreamException
   */
  private static void readBA_TAG(XMLStreamReader xsr,
                                 XCatGetSplits getsplits)
    throws XMLStreamException {

    while (xsr.hasNext()) {
      xsr.next();

      if (xsr.getEventType() == XMLEvent.CHARACTERS) {

      } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
        break;

      }

    }

  }

  /**
   * Gets splits information from a splits document as a list of split info
   * objects.
   *
   * @param ins      The splits document input stream.
   * @param getSplit The getSplits object.
   * @return splitsInfo The splits information.
   * @throws XMLStreamException, IOException
   */
  public static ArrayList<XCatSplitInfo> getSplits(InputStream ins,
                                                   XCatGetSplits getSplit)
    throws XMLStreamException, IOException {

    XMLStreamReader xsr = null;

    try {
      // With no caller object, a fresh one records the counts and the split list, and these are
      // dropped on return.
      if (null == getSplit)
        getSplit = new XCatGetSplits(new Configuration());

      xsr = XadUtils.createXMLStreamReader(ins);

      ArrayList<XCatSplitInfo> splitList =
          new ArrayList<XCatSplitInfo>();

      // Because every handled child consumes its own end tag, the first END_ELEMENT reached here
      // is the one closing SM. An element with no case ends the scan at its own end tag.
      while (xsr.hasNext()) {
        xsr.next();

        if (xsr.getEventType() == XMLEvent.START_ELEMENT) {
          switch (xsr.getLocalName()) {
          // SM is the root; the scan simply continues into its children.
          case SM_TAG:
            break;

          case S_TAG:
            XCatSplitInfo splitInfo = new XCatSplitInfo();

            // Added before it is read, so the list keeps document order.
            splitList.add(splitInfo);
            readS_TAG(xsr, splitInfo);
            break;

          case SC_TAG:
            skipSC_TAG(xsr, getSplit);
            break;

          case HC_TAG:
            readHC_TAG(xsr, getSplit);
            break;

          case OWL_TAG:
            readOWL_TAG(xsr, getSplit);
            break;

          case FA_TAG:
            readFA_TAG(xsr, getSplit);
            break;

          case BA_TAG:
            readBA_TAG(xsr, getSplit);
            break;
          }

        } else if (xsr.getEventType() == XMLEvent.END_ELEMENT) {
          break;

        }

      }
      getSplit.setXCatSplitInfo(splitList);

      return splitList;

    } finally {
      // Closing the reader does not close ins; the caller owns the stream. Close errors are
      // swallowed so they cannot replace the result or the original exception.
      if (null != xsr) {
        try {
          xsr.close();

        } catch (XMLStreamException discard) {
        }

      }

    }

  }

  /**
   * Gets splits information from a splits document as a list of split info
   * objects.
   *
   * @param ins      The splits document input stream.
   * @return splitsInfo The splits information.
   * @throws XMLStreamException, IOException
   */
  public static ArrayList<XCatSplitInfo> getSplits(InputStream ins) throws XMLStreamException, IOException {

    return getSplits(ins, null);

  }

  /**
   * Gets splits information in a splits document as an array of
   * XCatSplitInfo objects
   *
   * @param splitsDoc The splits document as bytes.
   * @param getSplits The getSplits object.
   * @return splitsInfo The splits information.
   * @throws JXADException,IOException
   */
  public static ArrayList<XCatSplitInfo>
  getSplits(byte[] splitsDoc, XCatGetSplits getSplits)
      throws JXADException, IOException {

    // A null byte array is rejected before parsing. Parse failures are wrapped as an INTERNAL
    // JXADException.
    if (null == splitsDoc)
      throw new IllegalArgumentException();

    Document document;

    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("getSplits from dom doc: validating doc ...");
      }

      document = XadUtils.getDomDocument(splitsDoc);
    }
    catch (Exception e) {
      throw new JXADException(JXADException.CODE.INTERNAL,
          HSqlMessage.MSG.GENERAL, "error parsing splits doc", e);
    }

    if (null == getSplits) {
      getSplits = new XCatGetSplits(new Configuration());
    }

    int splitCount = 0;
    ArrayList<XCatSplitInfo> splitList =
            new ArrayList<>(10);
    document.getDocumentElement().normalize();

    // get split count
    NodeList splitsCountList =
            document.getDocumentElement().getElementsByTagName(SC_TAG);
    // The count is taken only when exactly one sC element exists. If there is none, splitCount
    // stays 0, and the check at the end then requires zero S elements. An empty or non-numeric
    // value throws NumberFormatException unwrapped.
    if (null != splitsCountList) {
      if (splitsCountList.getLength() == 1) {
        Node node = splitsCountList.item(0);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String sSplits = ((Element) node).getTextContent();
          if (null != sSplits) {
            splitCount = Integer.parseInt(sSplits);
            getSplits.setNumSplits(splitCount);
          }
        }
      }
    }

    // get host count
    int hostCount = 0;
    NodeList hostCountList =
            document.getElementsByTagName(HC_TAG);
    // Like sC, the host count and workload are set only when exactly one element exists;
    // otherwise they are left unset on getSplits.
    if (null != hostCountList) {
      if (hostCountList.getLength() == 1) {
        Node node = hostCountList.item(0);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String sHosts = ((Element) node).getTextContent();
          if (null != sHosts) {
            hostCount = Integer.parseInt(sHosts);
            getSplits.setHostCount(hostCount);
          }
        }
      }
    }

    // get workload
    long workload = 0;
    NodeList workloadList =
            document.getElementsByTagName(OWL_TAG);
    if (null != workloadList) {
      if (workloadList.getLength() == 1) {
        Node node = workloadList.item(0);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String sWorkload = ((Element) node).getTextContent();
          if (null != sWorkload) {
            workload = Long.parseLong(sWorkload);
            getSplits.setWorkload(workload);
          }
        }
      }
    }

    //  get splits
    NodeList splitRefList = document.getElementsByTagName(S_TAG);
    // Matches every S element in the document, in document order, not only direct children of
    // SM.
    for (int is = 0; is < splitRefList.getLength(); is++) {
      Node splitRef = splitRefList.item(is);

      if (splitRef.getNodeType() == Node.ELEMENT_NODE) {
        XCatSplitInfo splitInfo = new XCatSplitInfo();

        Element element = (Element) splitRef;

        // get partition
        NodeList sPartitionList =
                element.getElementsByTagName(SP_TAG);
        // The search covers all descendants of this S element. A missing or repeated sP leaves
        // the partition unset, as does a missing or repeated sL.
        if (null != sPartitionList &&
                sPartitionList.getLength() == 1) {
          Node node = sPartitionList.item(0);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            String sPartition =
                    ((Element) node).getTextContent();
            if (null != sPartition) {
              int sp =
                      Integer.parseInt(sPartition);
              splitInfo.setPartNum(sp);
            }
          }
        }
       
        // get split length
        NodeList splitLengthList =
                element.getElementsByTagName(SL_TAG);
        if (null != splitLengthList &&
                splitLengthList.getLength() == 1) {
          Node node = splitLengthList.item(0);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            String sLength = ((Element) node).getTextContent();
            if (null != sLength) {
              long length = Long.parseLong(sLength);
              splitInfo.setLength(length);
            }
          }
        }

        // get opaque split
        NodeList splitOpaqueList =
                element.getElementsByTagName(SO_TAG);
        // Each split must carry exactly one sO; zero or several reject the whole document.
        if (splitOpaqueList.getLength() != 1)
          throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
              "error parsing splits doc: missing opaque split");

        Node node = splitOpaqueList.item(0);
        if (node.getNodeType() != Node.ELEMENT_NODE)
          throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
              "error parsing splits doc: missing split element");

        String opaqueSplit = ((Element) node).getTextContent();
        if (null == opaqueSplit)
          throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
              "error parsing splits doc: opaque split is null");

        splitInfo.setOpaqueSplit(opaqueSplit);

        byte[] splitData =
                DatatypeConverter.parseBase64Binary(opaqueSplit);
        XCatSplit xsplit =
                XCatSplit.createSplit(new DataInputStream(new ByteBufferInputStream(ByteBuffer.wrap(splitData))));

        splitInfo.setSplit(xsplit);

        // get host count
        NodeList splitHostCountList =
                element.getElementsByTagName(SHC_TAG);
        int splitHostCount = 0;
        if (null != splitHostCountList && splitHostCountList.getLength() == 1) {
          Node node2 = splitHostCountList.item(0);
          if (node2.getNodeType() == Node.ELEMENT_NODE) {
            String sHostCount =
                    ((Element) node2).getTextContent();
            if (null != sHostCount) {
              splitHostCount = Integer.parseInt(sHostCount);
            }
          }
        }

        // get hosts
        NodeList splitHostList =
                element.getElementsByTagName(SH_TAG);
        // Every sH under this split is taken in document order, independent of the sHC value.
        for (int sh = 0; sh < splitHostList.getLength(); sh++) {
          node = splitHostList.item(sh);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            String host = ((Element) node).getTextContent();
            if (null != host) {
              splitInfo.setHost(host);
            }
          }

        }

        splitList.add(splitInfo);

      }

    }

    getSplits.setXCatSplitInfo(splitList);

    // This check runs only when every split was read, so it never hides a parsing error. For
    // example, if sC is 3 and two S elements are read, it reports "split count 3 != number of
    // splits 2".
    if (splitCount != splitList.size()) {
      throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
              "split count " + splitCount +
                      " != number of splits " + splitList.size());
    }

    return splitList;

  }

  /**
   * Gets splits information in a splits document as an array of
   * XCatSplitInfo objects
   *
   * @param splitsDoc The splits document as bytes.
   * @return splitsInfo The splits information.
   * @throws JXADException,IOException
   */
  public static ArrayList<XCatSplitInfo> getSplits(byte[] splitsDoc)
          throws JXADException, IOException {

    return getSplits(splitsDoc, null);

  }

  /**
   * Create a splits document.
   *
   * @param tbInfo     table information (required for filters)
   * @param splitList  the list of splits to include in the document
   * @param hostCount  the number of unique hosts among all of the splits
   * @param workload   the optimal workload for this splits document
   * @return document
   * @throws Exception
   */
  public static byte[] getSplitsDoc(XCatTableInfo tbInfo,
                                    ArrayList<XCatSplitInfo> splitList,
                                    int hostCount,
                                    long workload) throws Exception {

    // calculate an initial length by estimating the average split
    // length at 256 bytes.
    int splitsLength = 1024;
    // A null list is written as a count of zero with no S elements.
    int numSplits =
        null != splitList ? splitList.size() : 0;

    if (numSplits > 0) {
      // The multiplication is done in long so large counts cannot overflow int. For example, 1,000
      // splits give 256,000 bytes. Above 8,388,607 splits the estimate is capped at
      // Integer.MAX_VALUE. A list with 1 to 3 splits starts below the 1024 default; this is only
      // the buffer's initial capacity, and the buffer grows as needed.
      long estimatedLength = numSplits * 256L;

      if (estimatedLength > Integer.MAX_VALUE)
        splitsLength = Integer.MAX_VALUE;
      else
        splitsLength = (int) estimatedLength;

    }

    XMLOutputFactory xof =
        getXMLOutputFactory();

    XMLStreamWriter xsw = null;

    try {

      ByteArrayOutputStream baos = new ByteArrayOutputStream(splitsLength);
      try {
        // create a stream writer
        xsw = xof.createXMLStreamWriter(baos, "UTF-8");

        xsw.writeStartDocument("UTF-8", "1.0");

        // top level splits model
        xsw.writeStartElement(SM_TAG);

        // write split count
        xsw.writeStartElement(SC_TAG);
        xsw.writeCharacters(Integer.toString(numSplits));
        xsw.writeEndElement();

        // write host count
        xsw.writeStartElement(HC_TAG);
        xsw.writeCharacters(Integer.toString(hostCount));
        xsw.writeEndElement();

        // write optimal workload
        xsw.writeStartElement(OWL_TAG);
        xsw.writeCharacters(Long.toString(workload));
        xsw.writeEndElement();

        // fA is written only when the table has filters, and bA only under that same condition.
        // Readers consume both elements without using their content.
        if (null != tbInfo && tbInfo.hasFilters()) {
          // write filter applied
          xsw.writeStartElement(FA_TAG);
          xsw.writeCharacters("true");
          xsw.writeEndElement();

          if (tbInfo.hasSplitBinds()) {
            // write bind(s) applied
            xsw.writeStartElement(BA_TAG);
            xsw.writeCharacters("true");
            xsw.writeEndElement();

          }
        }

        // splits
        if (null != splitList) {
          for (XCatSplitInfo splitInfo : splitList) {
            writeS_TAG(xsw, splitInfo);

          }

        }

        // end splits model
        xsw.writeEndElement();

        xsw.writeEndDocument();

        if (LOG.isDebugEnabled()) {
          // Converting the whole document to a string is costly, so it happens only when debug
          // logging is on.
          LOG.debug("splitsDoc=" + baos.toString("UTF-8"));
        }

        // The document is returned as UTF-8 bytes, matching the encoding declared in the prolog.
        return baos.toByteArray();

      } finally {
        if (baos != null) {
          // Closing a ByteArrayOutputStream has no effect, so the array returned above stays
          // valid.
          baos.close();
        }

      }

    } finally {
      if (null != xsw) {
        try {
          // Close errors are swallowed so they cannot replace the return value or an exception
          // already thrown.
          xsw.close();

        } catch (XMLStreamException e) {
        }

      }

    }

  }

  /**
   * Create a stage object document.
   *
   * @param stgObjsize the size of stage object in bytes.
   * @return stgObjDoc
   * @throws Exception
   */
  public static byte[] getStgObjDoc(long stgObjsize) throws Exception {

    // 64 bytes is only the initial buffer capacity; the buffer grows if the document is longer.
    int stgObjDocLength = 64;
    XMLOutputFactory xof =
        getXMLOutputFactory();

    XMLStreamWriter xsw = null;

    try {

      ByteArrayOutputStream baos =
          new ByteArrayOutputStream(stgObjDocLength);
      try {
        // create a stream writer
        xsw = xof.createXMLStreamWriter(baos, "UTF-8");

        xsw.writeStartDocument("UTF-8", "1.0");

        // top level stage object document
        xsw.writeStartElement("StgObj");

        xsw.writeStartElement("soSize");
        xsw.writeCharacters(Long.toString(stgObjsize));
        xsw.writeEndElement();

        // end stage object document
        xsw.writeEndElement();

        xsw.writeEndDocument();

        if (LOG.isDebugEnabled()) {
          LOG.debug("stgObjDoc=" + baos.toString("UTF-8"));
        }

        return baos.toByteArray();

      } finally {
        if (baos != null) {
          baos.close();

        }

      }

    } finally {
      if (null != xsw) {
        try {
          xsw.close();

        } catch (XMLStreamException e) {
        }

      }

    }

  }

  /**
   * Create a size document.
   *
   * @param size the size in bytes.
   * @return sizeDoc
   * @throws Exception
   */
  public static byte[] getSizeDoc(long size) throws Exception {

    // Unlike the stage object document, soSize is the root element here, with no StgObj wrapper.
    int sizeDocLength = 64;
    XMLOutputFactory xof = getXMLOutputFactory();

    XMLStreamWriter xsw = null;

    try {

      ByteArrayOutputStream baos = new ByteArrayOutputStream(sizeDocLength);
      try {
        // create a stream writer
        xsw = xof.createXMLStreamWriter(baos, "UTF-8");

        xsw.writeStartDocument("UTF-8", "1.0");

        xsw.writeStartElement("soSize");
        xsw.writeCharacters(Long.toString(size));
        xsw.writeEndElement();

        xsw.writeEndDocument();

        try {
          xsw.close();

        } catch (XMLStreamException e) {
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("stgSizeDoc=" + baos.toString("UTF-8"));
        }

        return baos.toByteArray();

      } finally {
        if (baos != null) {
          baos.close();

        }

      }

    } finally {
      if (null != xsw) {
        try {
          xsw.close();

        } catch (XMLStreamException e) {
        }

      }

    }

  }

}
