/*
 * Turns a parsed filter tree of Optdef operators, Coldef column references and Strdef constants
 * into the forms a scan needs: a type-checked baseline filter, a partition-pruning filter, a
 * push-down filter, a Hive expression tree, and a base64 string that can be read back into a tree.
 * It also rewrites HBase key ranges and prunes Hive push-down trees. Each tree pass is a
 * VisitApplyOpn client driven by OpnVisitor, which calls postApply on every node after its
 * operands and passes in their results, so each client rebuilds the tree bottom-up. A Strdef with
 * every field null marks a pruned subtree; clients pass it upward, and getOpnExpr turns a pruned
 * root into null. Literal values live in a bind-ID map of TypeCheckStrInfo held by XCatTableInfo,
 * not in the tree: gatherLiterals fills it during the baseline pass, and the partition, push-down
 * and expression passes look values up there by bind ID.
 */
package oracle.hadoop.sql;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.bind.DatatypeConverter;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption.ErrorAction;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption.OverflowAction;
import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadbindxml.Binddef;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.Coldef;
import oracle.hadoop.sql.xadxml.Opndef;
import oracle.hadoop.sql.xadxml.Opntyp;
import oracle.hadoop.sql.xadxml.Optdef;
import oracle.hadoop.sql.xadxml.Opttype;
import oracle.hadoop.sql.xadxml.Strdef;
import oracle.hadoop.sql.xadxml.Strtyp;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema.XCatFieldType;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.hbase.ColumnMappings.ColumnMapping;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseSerDeParameters;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler.DecomposedPredicate;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotNull;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNull;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector.Category;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaDateObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaStringObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.JavaTimestampObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorConverter;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapred.JobConf;

/**
 * Filter push down predicate utility functions
 */
public final class PredUtils {

  private static final Log LOG = LogFactory.getLog(PredUtils.class);

  /**
   * Integer, short and byte bounds widened to long, so typeCheckNumLiteral and getIntegerValue can
   * range-check a long literal without casts; for example, 200 fails the byte check and passes the
   * short one.
   */
  private static final long LONG_INT_MAX_VALUE   = Integer.MAX_VALUE;
  private static final long LONG_INT_MIN_VALUE   = Integer.MIN_VALUE;
  private static final long LONG_SHORT_MAX_VALUE = Short.MAX_VALUE;
  private static final long LONG_SHORT_MIN_VALUE = Short.MIN_VALUE;
  private static final long LONG_BYTE_MAX_VALUE  = Byte.MAX_VALUE;
  private static final long LONG_BYTE_MIN_VALUE  = Byte.MIN_VALUE;
  /**
   * Decimal digit counts of each integer type's largest value: 127 has 3, 32767 has 5, 2147483647
   * has 10 and 9223372036854775807 has 19. typeCheck compares these with a converted column
   * precision.
   */
  private static final int  BIGINT_PRECISION     = 19;
  private static final int  INT_PRECISION        = 10;
  private static final int  SMALLINT_PRECISION   = 5;
  private static final int  TINYINT_PRECISION    = 3;


  /**
   * Operator types that isPredicate treats as comparisons on a column. The IS NOT TRUE and IS NOT
   * FALSE types are not in this set, so nodes of those types are neither predicates nor AND/OR for
   * the passes below.
   */
  private static final EnumSet<Opttype> RELOPS =
      EnumSet.of(Opttype.OPTTEQ, Opttype.OPTTNE, Opttype.OPTTGT, Opttype.OPTTGE,
                 Opttype.OPTTLT, Opttype.OPTTLE, Opttype.OPTTINLO, Opttype.OPTTINLA,
                 Opttype.OPTTNU, Opttype.OPTTNN, Opttype.OPTISTRUE, Opttype.OPTISFALSE);
                 
  /**
   * Operator types that count as unary predicates. semCheckPred lets these pass without any
   * constant operand, and OpnToBaseLineOpn copies them unchanged when they have one operand.
   */
  private static final EnumSet<Opttype> UNARY_RELOPS =
      EnumSet.of(Opttype.OPTTNU, Opttype.OPTTNN, Opttype.OPTISTRUE, Opttype.OPTISFALSE,
                 Opttype.OPTISNTRUE, Opttype.OPTISNFALSE);
                 
  /**
   * Comparisons that flipRelop can mirror when a predicate is written constant-first; IN and the
   * unary tests are not listed, so flipPredicate never reorders their operands.
   */
  private static final EnumSet<Opttype> FLIP_RELOPS =
      EnumSet.of(Opttype.OPTTEQ, Opttype.OPTTNE, Opttype.OPTTGT, Opttype.OPTTGE,
                 Opttype.OPTTLT, Opttype.OPTTLE);
                 
  /**
   * Lets isANDOR tell the logical connectives apart from predicates.
   */
  private static final EnumSet<Opttype> ANDOR =
      EnumSet.of(Opttype.OPTAND, Opttype.OPTOR);

  /**
   * Text pieces used by getOpnFilterString; each relational word carries its own surrounding
   * spaces, and the BAD and NULL texts stand in for an unknown or missing operator in the rendered
   * string.
   */
  private final static String RELOP_EQUAL = " = ";
  private final static String RELOP_NOTEQUAL = " != ";
  private final static String RELOP_LE = " <= ";
  private final static String RELOP_LT = " < ";
  private final static String RELOP_GT = " > ";
  private final static String RELOP_GE = " >= ";
  private final static String RELOP_IN = " in ";
  private final static String RELOP_AND = " and ";
  private final static String RELOP_OR = " or ";
  private final static String RELOP_BAD = " BAD RELOP ";
  private final static String RELOP_NULL = " NULL RELOP ";
  private final static String RELOP_ISTRUE = " is true ";
  private final static String RELOP_ISFALSE = " is false ";
  private final static String BAD_OPN = "BAD OPN";
  private final static String NULL_OPN = "NULL OPN";
  private final static String NULL_OPTTYPE = "NULL OPTTYPE";
  /**
   * Marker values read from the scale and precision of a column with type code 2 in typeCheck and
   * typeCheckNumLiteral. A scale equal to MAXSB1MINVAL selects the precision conversion path, and
   * on that path a precision of 0 or MAXBINARYPREC marks the column as unconstrained.
   */
  private final static int MAXSB1MINVAL = -127;
  private final static int MAXBINARYPREC = 126;

  /**
   * Shared base of the visitor clients; none of the clients in this class set isModified, so it
   * reads false for them.
   */
  private static class OpnClientBase {
    protected boolean isModified = false;
    
    public boolean isModified() {
      return isModified;
    }
  }
  
  /**
   * Writes every node in post order into an in-memory stream, so each node's operands come before
   * the node itself; SerializedOpnToOpn depends on that order to rebuild the tree with a stack. It
   * runs under a read-only OpnVisitor, so childVec is null and is never read here.
   */
  private static class OpnToSerializedOpn extends OpnClientBase
                                          implements VisitApplyOpn {

    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    
    /**
     * The data stream wraps the byte buffer; getBase64String has to be called before close, since
     * close drops the buffer and later calls return null.
     */
    public OpnToSerializedOpn() {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
    }
    
    /**
     * Header written for every node kind: the Opntyp enum by name, then the data type as a
     * variable-length int. getOpn reads these same two fields first for each node.
     */
    private void writeOpndef(final Opndef opndef) throws IOException {

      WritableUtils.writeEnum(dos, opndef.getOpntyp());
      WritableUtils.writeVInt(dos, opndef.getDataType());      
    }
    
    private Object writeColdef(final Coldef coldef) throws IOException {
      
      // Only the column name is written; no other Coldef field is carried across.
      WritableUtils.writeString(dos, coldef.getColumn());
      return null;
    }
    
    /**
     * Only the constant's kind and bind ID are written, never its string or base64 value, so after
     * reading, the value must be found again through the bind-ID map. A bind also records its
     * deferred flag as 1 or 0, and a null constant writes nothing beyond its kind.
     */
    private Object writeStrdef(final Strdef strdef) throws IOException {
    
      final Strtyp strtyp = strdef.getStrtyp();
      WritableUtils.writeEnum(dos, strtyp);

      switch (strtyp) {
        case STRTBIND:
          WritableUtils.writeVInt(dos, strdef.getBindID());
          final int deferred = isDeferredBind(strdef) ? 1 : 0;
          WritableUtils.writeVInt(dos, deferred);
          break;

        case STRTNULL:     
          break;

        default:
          WritableUtils.writeVInt(dos, strdef.getBindID());
          break;
      }
      return null;
    }
    
    /**
     * Writes the operator type and its operand count; the operands were already written by earlier
     * postApply calls, and getOpn pops exactly this many finished nodes to rebuild the operator.
     */
    private Object writeOptdef(final Optdef optdef) throws IOException {
      
      WritableUtils.writeEnum(dos, optdef.getOpttype());
      WritableUtils.writeVInt(dos, optdef.getOptopv().size());
      return null;      
    }
    
    /**
     * Serialized an opn tree
     * @param opndef opn root node
     * @param stack a stack with its top item the node's parent
     * @param childVec the post visit value of postApply for the node's children
     * @return Object the return value of the node, can be null
     * @throws JXADException
     */
    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
    
      // An IOException from the in-memory stream, or a node that is none of the three kinds, is
      // turned into an internal JXADException.
      try {

        writeOpndef(opndef);
          
        final Object retObject;
          
        if (opndef instanceof Coldef) {
          retObject = writeColdef((Coldef)opndef);
        }
        else if (opndef instanceof Strdef) {
          retObject = writeStrdef((Strdef)opndef);
        }
        else if (opndef instanceof Optdef) {
          retObject = writeOptdef((Optdef)opndef);
        }
        else {
          throw new JXADException(JXADException.CODE.INTERNAL,
                 HSqlMessage.MSG.GENERAL, "bad opn");
        }
        return retObject;
        
      } catch (IOException e) {
          throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL, "error writing opn", e);
      }
    }
    
    /**
     * Closes both streams and clears the buffer reference; getBase64String returns null
     * afterwards.
     */
    public void close() {
      if (null != baos) {
        try {
          baos.close();
        }
        catch (IOException ignore) {
        }
      }
      if (null != dos) {
        try {
          dos.close();
        }
        catch (IOException ignore) {
        }
      }
      baos = null;
    }

    /**
     * Encodes all bytes written so far; getSerializedOpnFilter calls this after the visit and
     * before close.
     */
    public String getBase64String() {
      if (null != baos) {
        try {
          baos.flush();
        }
        catch (IOException ignore) {
        }
        final byte[] bytes = baos.toByteArray();
        return DatatypeConverter.printBase64Binary(bytes);
      }

      return null;
    }
  }
  
  /**
   * Rebuilds a tree from the text produced by OpnToSerializedOpn, reading nodes in the same post
   * order and keeping a stack of finished subtrees until one root is left.
   */
  private static class SerializedOpnToOpn {
    
    private DataInputStream dis;

    private Opndef getColdef() throws IOException {
      final Coldef coldef = new Coldef();
      coldef.setColumn(WritableUtils.readString(dis));
      
      return coldef;
    }

    /**
     * Mirrors writeStrdef: a bind reads its bind ID and then the deferred flag, a null constant
     * reads nothing more, and every other kind reads only the bind ID. A flag of 1 becomes TRUE,
     * while 0 leaves the flag null rather than FALSE; isDeferredBind treats both as not deferred.
     */
    private Opndef getStrdef() throws IOException {
      final Strdef strdef = new Strdef();
      final Strtyp strtyp = WritableUtils.readEnum(dis, Strtyp.class);
      strdef.setStrtyp(strtyp);
      
      switch (strtyp) {

      case STRTBIND:
        strdef.setBindID(WritableUtils.readVInt(dis));
        strdef.setDeferred(1 == WritableUtils.readVInt(dis) ?
                             Boolean.TRUE :
                             null);
        break;

      case STRTNULL:
        break;
          
      default:
        strdef.setBindID(WritableUtils.readVInt(dis));
        break;
      }
      
      return strdef;
    }
    
    /**
     * Reads nodes until the input ends: a column or constant is pushed, and an operator pops its
     * recorded operand count. Pops return the last operand first, so they are collected into vec
     * and copied back in reverse. Example: a = 5 arrives as column a, constant 5, then EQ with
     * count 2; EQ pops 5 and then a, and adds a then 5 to its operands. Exactly one root must
     * remain at the end.
     */
    public Opndef getOpn(final String b64String)
                                            throws JXADException {
      byte[] base64DecodedBytes = DatatypeConverter.parseBase64Binary(b64String);
      dis = new DataInputStream(new ByteBufferInputStream(ByteBuffer.wrap(base64DecodedBytes)));
      Stack<Opndef> stack = new Stack<Opndef>();

      while (true) {

        Opntyp opntyp;
        Opndef opndef = null;
        int optLength = 0;
        int dataType;

        try {
          // Running out of bytes raises EOFException, which the catch below takes as the end of
          // the tree; any other IOException is reported as a malformed string.
          opntyp = WritableUtils.readEnum(dis, Opntyp.class);
          dataType = WritableUtils.readVInt(dis);

          Optdef optdef = null;
          switch (opntyp) {

          case OPNTCOL:
            opndef = getColdef();
            break;

          case OPNTSTR:
            opndef = getStrdef();
            break;

          case OPNTOPT:
            optdef = new Optdef();
            final Opttype opttype = WritableUtils.readEnum(dis, Opttype.class);
            optdef.setOpttype(opttype);
            optLength = WritableUtils.readVInt(dis);
            opndef = optdef;
            break;
            
          default:
            throw new JXADException(JXADException.CODE.INTERNAL,
                HSqlMessage.MSG.GENERAL, "malformed serialize opn");
          }
          
          if (null == opndef) {
            throw new JXADException(JXADException.CODE.INTERNAL,
                HSqlMessage.MSG.GENERAL, "malformed serialize opn");
          }

          // The header fields are set after the body is read, because the body readers create the
          // node object.
          opndef.setOpntyp(opntyp);
          opndef.setDataType(dataType);

          if (null == optdef) {
            stack.push(opndef);
            continue;
          }
          
          final List<Opndef> optopv = optdef.getOptopv();
          final List<Opndef> vec = new ArrayList<Opndef>(optLength);
          
          for (int i = 0; i < optLength; i++) {
            vec.add(stack.pop());
          }
          
          for (int i = optLength - 1; i >= 0; i--) {
            optopv.add(vec.get(i));
          }
          
          stack.push(optdef);
          
        } catch (EOFException eof) {
          break;
        } catch (IOException e) {
          throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
                "malformed serialize opn" + e.getMessage());
        }
      }
      
      // More than one entry left means the input held several roots, or an operator recorded fewer
      // operands than were written before it.
      final Opndef opndef = stack.pop();
      if (!stack.isEmpty()) {
        throw new JXADException(JXADException.CODE.INTERNAL,
            HSqlMessage.MSG.GENERAL, "opn stack must be empty");
      }
      
      return opndef;
    }
  }

  /**
   * Counts constants, binds, deferred binds, constants without a value and columns, and tracks the
   * highest bind ID, in one read-only pass started by getStats; childVec is null here and is not
   * used.
   */
  static class OpnGetStats extends OpnClientBase implements VisitApplyOpn {

    protected int numStrdefs = 0;
    protected int numBinds = 0;
    protected int numDeferredBinds = 0;
    protected int numNullValues = 0;
    protected int maxBid = 0;
    protected int numCols = 0;

    OpnGetStats() {

    }

    public int getNumBinds() {
      return numBinds;
    }
    
    public int getNumDeferredBinds() {
      return numDeferredBinds;
    }

    public int getMaxBindId() {
      return maxBid;
    }
    
    public int getNumStrdefs() {
      return numStrdefs;
    }
    
    public int getNumCols() {
      return numCols;
    }
    /**
     * Gather stats on the opn tree
     * @param opndef opn root node
     * @param stack a stack with its top item the node's parent
     * @param childVec the post visit value of postApply for the node's children
     * @return Object the return value of the node, can be null
     * @throws JXADException
     */
    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
    
      // A bind with no ID is counted but cannot raise maxBid. A constant counts as having no value
      // when both its string and base64 forms are null, which includes deferred binds and pruned
      // placeholders.
      if (isConstant(opndef)) {
        
        numStrdefs++;
        final Strdef strdef = (Strdef) opndef;
        if (isBind(strdef.getStrtyp())) {
          
          numBinds++;
          
          final Integer bindID = strdef.getBindID();
          if (null != bindID) {
            int nBid = bindID;
            if (nBid > maxBid) {
              maxBid = nBid;
            }
          }
          
          if (isDeferredBind(strdef)) {
            numDeferredBinds++;
          }
        }
        
        if (!isVal(strdef)) {
          numNullValues++;
        }
      }
      else if (isColumn(opndef)) {
        numCols++;
      }
      
      return null;
    }
    
  }
  
  /**
   * Builds the baseline filter. It keeps only predicates whose column passes the overflow and
   * error options and typeCheck, and puts each predicate in column-first order. Through
   * gatherLiterals it gives literals bind IDs and stores their checked values in strInfoMap, which
   * getBaseLineFilter then installs on the table info for the later passes.
   */
  private static class OpnToBaseLineOpn extends OpnClientBase
                                        implements VisitApplyOpn {

    private final XCatTableInfo tInfo;
    private final Map<String, ColType>    colNameMap;
    private final ColumnMap colMap;
    private final Map<Integer, TypeCheckStrInfo> strInfoMap;
    private final OverflowOption overflowOption;
    private final ErrorOption errorOption;
    
    public OpnToBaseLineOpn(final XCatTableInfo tInfo,
                            final Map<String, ColType> colNameMap,
                            final ColumnMap colMap,
          final OverflowOption overflowOption, ErrorOption errorOption, int nCols) {

      this.tInfo = tInfo;
      this.colNameMap = colNameMap;
      this.colMap = colMap;
      this.overflowOption = overflowOption;
      this.errorOption = errorOption;
      // nCols only sets the initial capacity; entries are keyed by bind ID, not by column.
      strInfoMap = new HashMap<Integer, TypeCheckStrInfo>(nCols);
    }

    public Map<Integer, TypeCheckStrInfo> getStrInfoMap() {
      return strInfoMap;
    }
    
    /**
     * Checks the original operands, not the transformed ones: there must be exactly one column
     * and, unless the operator is unary, at least one constant. Example: a = b has two columns and
     * fails, while a IS NULL has one column and no constant and passes.
     */
    private boolean semCheckPred(final Optdef opt) {

      int colCount = 0;
      int numConstants = 0;
          
      List<Opndef> opndefs = opt.getOptopv();
      for (Opndef opn : opndefs) {
        if (isColumn(opn)) {
          colCount++;
          if (colCount > 1) {
            return false;
          }
        }
        
        if (isConstant(opn)) {
          numConstants++;
        }
      }

      if (0 == colCount) {
        return false;
      }

      if (!isUnaryPredicate(opt) && (0 == numConstants)) {
        return false;
      }
      
      return true;
    }
    
    /**
     * A column survives only when its overflow action is error, its error action is reject or
     * setnull, and typeCheck accepts its ColType against the Hive field. Every other case returns
     * a pruned placeholder; for a binary predicate, gatherLiterals then sees the pruned operand 0
     * and prunes the whole predicate.
     */
    private Object applyColumn(final Coldef coldef) {
      
      final String colName = coldef.getColumn();
      
      // colNameMap and the option lookups use the source column name, while colMap maps that name
      // to the Hive field name used to find the schema.
      final ColType atype = colNameMap.get(colName);
      final String hiveName = colMap.getField(colName);
      final XCatFieldSchema colField = tInfo.getField(hiveName);
      
      final OverflowAction overflowAction = overflowOption.getAction(colName);
      final ErrorAction errorAction = errorOption.getAction(colName)
                                                      .getAction();
      if (LOG.isDebugEnabled()) {
        LOG.debug("field=" + hiveName + " OverflowAction=" + overflowAction +
                  " ErrorAction=" + errorAction);
      }
      if (overflowAction == OverflowAction.error) {
        if (errorAction == ErrorAction.reject ||
            errorAction == ErrorAction.setnull) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("field=" + hiveName + " passes OverflowAction/ErrorAction");
          }
          return (typeCheck(atype, colField) ? coldef : new Strdef());
        }
        else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("field=" + hiveName + " fails OverflowAction/ErrorAction");
          }
          return new Strdef();
        }
      }
      else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("field=" + hiveName + " fails OverflowAction/ErrorAction");
        }
        return new Strdef();
      }
    }

    private Object applyConstant(final Strdef strdef) {

      return strdef;
    }
    
    /**
     * Returns a baseline filter where the operands in a predicate have been
     * type checked against the fields
     */
    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
      
      // Constants are returned unchanged at this point; their values are checked later inside
      // gatherLiterals, once the predicate's column is known.
      if (isColumn(opndef)) {
        return applyColumn((Coldef) opndef);
      } else if (isConstant(opndef)) {
        return applyConstant((Strdef) opndef);
      } else if (isStrNull(opndef)) {
        return new Strdef();
      } else if (isOpt(opndef)) {
        final Optdef opt = (Optdef) opndef;
        // semCheckPred looks at the original node, so a predicate comparing two columns, or one
        // with no constant, is pruned whole before its operands are looked at.
        if (isPredicate(opt) && !semCheckPred(opt)) {
            return new Strdef();
        }
        
        final int optopvCnt = opt.getOptopv().size();
        
        // With two or more operands, the node is rebuilt from its operands' results, which may
        // include pruned placeholders; AND and OR keep those placeholders in place at this stage.
        // A predicate is then put in column-first order and its literals are gathered, and a
        // failure prunes it.
        if (optopvCnt > 1) {
          final Opndef opn = (Opndef) getOptObjCopy(opt, childVec);
          if (isPredicate(opn)) {
            // flipPredicate edits the new copy, so the input tree keeps its original operand
            // order.
            flipPredicate(opn);
            if (!gatherLiterals(tInfo, (Optdef) opn, colNameMap, colMap,
                            strInfoMap, null, false)) {
              return new Strdef();
            }
          }
          return opn;
        } else if (1 == optopvCnt) {
          if (isUnaryPredicate(opt)) {
            return getOptObjCopy(opt, childVec);
          } else if (!isANDOR(opndef)) {
            throw new JXADException(JXADException.CODE.XADDOC,
                HSqlMessage.MSG.GENERAL,
                "filters: unsupported operator of size one=" + opt.getOpttype());
          } else if (isOR(opndef)) {
            throw new JXADException(JXADException.CODE.XADDOC,
                HSqlMessage.MSG.GENERAL,
                "filters: OR with single child not supported");
          } else if (isAND(opndef)) {
            return childVec.get(0);
          }
        }
        throw new JXADException(JXADException.CODE.XADDOC,
            HSqlMessage.MSG.GENERAL,
            "filters: unsupported operator of size zero="
                + opt.getOpttype());
      } else {
        throw new JXADException(JXADException.CODE.XADDOC,
            HSqlMessage.MSG.GENERAL,
            "filters: unsupported operand=" + opndef.getOpntyp());
      }
    }
  }
  
  /**
   * Returns the comparison that holds when the two sides are swapped: a > b is the same as b < a,
   * and = and != keep their type; any other operator type is an internal error.
   */
  private static Opttype flipRelop(Opttype opttype) throws JXADException {
    
    switch (opttype) {
    case OPTTGT:
        return Opttype.OPTTLT;
    case OPTTLT:
        return Opttype.OPTTGT;
    case OPTTGE:
        return Opttype.OPTTLE;
    case OPTTLE:
        return Opttype.OPTTGE;
    case OPTTEQ:
        return Opttype.OPTTEQ;
    case OPTTNE:
        return Opttype.OPTTNE;
    default:
        throw new JXADException(JXADException.CODE.INTERNAL,
            HSqlMessage.MSG.GENERAL,
              "flipRelop: unsupported relop=" +
                opttype);
    }
  }

  /**
   * Rewrites const op col into col op' const in place, so later code can rely on the column being
   * operand 0. Example: 5 < c becomes c > 5. Predicates that do not have exactly two operands, IN
   * and the unary tests, and predicates not of that exact shape are left as they are.
   */
  private static void flipPredicate(final Opndef opndef) throws JXADException {

    if (!isBinaryPredicate(opndef)) {
      return;
    }

    final Optdef opt = (Optdef) opndef;
    final Opttype opttype = opt.getOpttype();

    if (!(FLIP_RELOPS.contains(opttype))) {
      return;
    }

    final List<Opndef> opndefV = opt.getOptopv();

    if (!(isColumn(opndefV.get(1)) && isConstant(opndefV.get(0)))) {
      // pred is not of form const op col - leave pred as is
      return;
    }
    final Coldef col = (Coldef) opndefV.get(1);
    final Strdef constval = (Strdef) opndefV.get(0);
    opndefV.set(0, col);
    opndefV.set(1, constval);
    opt.setOpttype(flipRelop(opttype));
  }

  /**
   * Builds the partition-pruning filter: only partition-key columns survive, and a predicate with
   * a pruned operand is pruned whole. Values are read from the table info's bind-ID map by bind
   * ID, so the map needs an entry for every constant reached here, and CHAR values in it are
   * trimmed in place.
   */
  private static class OpnToPpr extends OpnClientBase implements VisitApplyOpn {
    
    private final XCatTableInfo tInfo;
    private final ColumnMap colMap;
    private final Map<Integer, TypeCheckStrInfo> strInfoMap;

    public OpnToPpr(final XCatTableInfo tInfo, final ColumnMap colMap) {
    
      this.tInfo = tInfo;
      this.colMap = colMap;
      // semCheckPred writes trimmed values back into the entries of this map.
      this.strInfoMap = tInfo.getTypeCheckStrInfo(); 
    }
    
    /**
    * A column reference is pruned if it is not part of the partition or
    * if it is an unsupported data type for pushdown
    *
    * @param coldef column reference
    * @return transformed column
    */
    private Object applyColumn(final Coldef coldef) {
    
      final String colName = coldef.getColumn();
      final XCatFieldSchema fieldSchema =
                                tInfo.getField(colMap.getField(colName));
      
      // A column with no schema, one that is not a partition key, and timestamp or binary columns
      // are pruned; a boolean key is pruned unless the class-level boolean parsing flag is set.
      if (null == fieldSchema) {
        return new Strdef();
      }

      if (!fieldSchema.isPartKey()) {
        return new Strdef();
      }

      if (fieldSchema.isBooleanType()) {
        if (!HAS_HIVE_6590_FIX) {
          LOG.debug("HIVE-6590 fix is not present in Hive distro, " +
                    "boolean ppr rejected for col: " + colName);
          return new Strdef(); 
        }
      }
      
      if (fieldSchema.isTimestampType()) {
        return new Strdef(); 
      }

      if (fieldSchema.isBinaryType()) {
        return new Strdef(); 
      }

      return coldef;
    }
    
    /**
    * Returns the constant, or a pruned constant for a deferred bind
    *
    * @param strdef constant
    * @return constant or pruned constant
    */
    private Object applyConstant(final Strdef strdef) {

      // A pruned placeholder passes through so its parent predicate sees it; a deferred bind has
      // no value at this stage and is pruned.
      if (isPruned(strdef)) {
        return strdef;
      }
      if (isDeferredBind(strdef)) {
        return new Strdef();
      }
      return strdef;    
    }

    /**
     * Semantic check for a predicate
     * @param opt Optdef predicate
     * @return predicate has no semantic errors
     */
    private boolean semCheckPred(final Optdef opt) {
      
      // The column has to be operand 0, which the baseline pass's flipPredicate arranged;
      // getColdefFromPred throws otherwise.
      final Coldef colDef = getColdefFromPred(opt);
      final String colName = colDef.getColumn();

      final XCatFieldSchema field =
                                tInfo.getField(colMap.getField(colName));
      
      // Only fields of type CHAR are touched: each constant's stored value is looked up by bind
      // ID, and the check itself returns true in every case.
      if (XCatFieldType.CHAR == field.getType()) {

        final List<Opndef> opdefV = opt.getOptopv();

        for (Opndef opn : opdefV) {

          if (!isConstant(opn)) {
              continue;
            }

          final Strdef strdef = (Strdef) opn;
          final TypeCheckStrInfo strInfo =
                                    strInfoMap.get(strdef.getBindID());
          final String charLiteral = (String) strInfo.getValue();

          if (null != charLiteral) {
            if (hasTrailingSpace(charLiteral)) {
              final String newLiteral = charLiteral.replaceAll(" +$", "");

              // Stored in place in the shared map. Only trailing spaces are removed: ' ab  '
              // becomes ' ab'.
              strInfo.setValue(newLiteral);
              if (LOG.isDebugEnabled()) {
                LOG.debug("ppr predicate CHAR literal trimmed value="
                                                      + newLiteral);
              }
            }
          }
        }
      }
      return true;
    }
    
    /**
     * True when a literal compared with a character field equals the Hive default partition name;
     * postApply prunes such a predicate. With no default name set, the answer is false.
     */
    private boolean hasDefPartName(final Optdef opt,
                                   final String defaultPartName) {

      if (null == defaultPartName) {
        return false;
      }

      final Coldef colDef = getColdefFromPred(opt);
      final String colName = colDef.getColumn();
      final XCatFieldSchema field =
                                tInfo.getField(colMap.getField(colName));
      
      if (field.isCharacterType()) {

        final List<Opndef> opdefV = opt.getOptopv();

        for (Opndef opn : opdefV) {
          if (!isConstant(opn)) {
              continue;
            }
          
          final Strdef strdef = (Strdef) opn;
          final TypeCheckStrInfo strInfo =
                                  strInfoMap.get(strdef.getBindID());
          final String partName = (String) strInfo.getValue();          
          
          if (defaultPartName.equals(partName)) {
            return true;
          }
        }
      }

      return false;
    }

    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
    
      final Object retObject;
      
      if (isColumn(opndef)) {
        retObject = applyColumn((Coldef) opndef);
      
      } else if (isConstant(opndef)) {
        retObject = applyConstant((Strdef) opndef);
      
      } else if (isOpt(opndef)) {

        final Optdef opt = (Optdef) opndef;
        // A predicate with any pruned operand is replaced by that pruned operand, so the whole
        // comparison disappears from the partition filter.
        if (isPredicate(opndef)) {
          
          final Object res = getPruned(childVec); 
          if (null != res) {
              return res;
            }
          
          if (!semCheckPred(opt)) {
            return new Strdef();
          }
          
          if (hasDefPartName(opt, tInfo.getHiveDefaultPartitionName())) {

            if (LOG.isDebugEnabled()) {
              LOG.debug(
                      "ppr predicate on hive default partition is pruned");
            }
            return new Strdef();
          }
          
          retObject = getOptObjCopy(opt, childVec);
        } else if (isAND(opndef)) {
          
          // An AND whose operands are all pruned is pruned. If any operator on the stack is an OR
          // (the stack also holds this AND itself), pruned operands stay as placeholders;
          // otherwise getPrunedAND drops them and keeps only the remaining conjuncts.
          if (allPruned(childVec)) {
            return new Strdef();
          }         
          
          if (isORContext(stack)) {
            retObject = getOptObjCopy(opt, childVec);            
          }
          else {
            retObject = getPrunedAND(opt, childVec);
          }
        
        } else if (isOR(opndef)) {
        
          // An OR is pruned only when every operand is pruned; otherwise it keeps the pruned
          // placeholders among its operands.
          if (allPruned(childVec)) {
            return new Strdef();
          }          

          retObject = getOptObjCopy(opt, childVec);
          
        } else {
          throw new JXADException(JXADException.CODE.XADDOC,
              HSqlMessage.MSG.GENERAL,
                "filters: unsupported operand=" + opndef.getOpntyp());
        }

      } else {      
        throw new JXADException(JXADException.CODE.XADDOC,
            HSqlMessage.MSG.GENERAL,
              "filters: unsupported operand=" + opndef.getOpntyp());
      }
      return retObject;
    }
  }

  /**
   * Builds the push-down filter for a data file or partition. Columns must be present in the
   * partition and must not be partition keys, binds are filled from bindMap when one is given, and
   * literals are checked again. An AND drops its pruned operands, while an OR is pruned if any
   * operand is. With fetchInit, predicates rerun gatherLiterals to refresh bind values in the
   * shared map.
   */
  private static class OpnToPpd extends OpnClientBase implements VisitApplyOpn {

    private final XCatTableInfo tInfo;
    private final XCatPartInfo pInfo;
    private final ColumnMap colMap;
    private final boolean pruneDeferredBinds;
    private final Map<Integer, Binddef> bindMap;
    private final Map<Integer, TypeCheckStrInfo> strInfoMap;
    private final Map<String, ColType> colNameMap;
    private final boolean fetchInit;
    private final boolean pruneStringLiteralWithTrailingSpaces;
    private final boolean hasParquet;
    private final boolean searchArgumentTypes;

    public OpnToPpd(final XCatTableInfo tInfo, XCatPartInfo pInfo, 
                    final Map<String, ColType> colNameMap, final ColumnMap colMap,
                    final boolean pruneDeferredBinds, 
                    final Map<Integer, Binddef> bindMap, final boolean fetchInit) {

      this.tInfo = tInfo;
      this.pInfo = pInfo;
      this.colMap = colMap;
      this.colNameMap = colNameMap;
      this.bindMap = bindMap;
      this.pruneDeferredBinds = pruneDeferredBinds;
      this.fetchInit = fetchInit;
      this.strInfoMap = tInfo.getTypeCheckStrInfo();

      // All three flags come from one test: the partition info decides when it is given, otherwise
      // the table info does.
      hasParquet = hasParquet(tInfo, pInfo);
      pruneStringLiteralWithTrailingSpaces = hasParquet; 
      searchArgumentTypes = hasParquet;

    }

    public Map<Integer, TypeCheckStrInfo> getStrInfoMap() {
      return strInfoMap;
    }

    /**
     * A column reference is pruned if its field is not present, is a
     * partition key or has an unsupported search argument type.
     *
     * @param coldef column reference
     * @return transformed column
     */
    private Object applyColumn(final Coldef coldef) {

      final String colName = coldef.getColumn();
      XCatFieldSchema fieldSchema =
                              tInfo.getField(colMap.getField(colName));
      
      // With partition info, a field that is missing from that partition is handled like an
      // unknown field and pruned.
      if (null != fieldSchema && null != pInfo) {
        if (!pInfo.isFldPresent(fieldSchema.getID())) {
          fieldSchema = null;
        }
      }

      if (null == fieldSchema || fieldSchema.isPartKey()) { 
        return new Strdef();
      }

      // The search-argument type filter applies only when the parquet test above was true.
      if (searchArgumentTypes) {
        XCatFieldType xcatFieldType = fieldSchema.getType();
        if (!isSearchArgumentTypeSupported(xcatFieldType,
              tInfo.getOracleParquetDecimalPPD())) {
          return new Strdef();
        }
      }

      return coldef;
    }
    
    /**
     * Reject unsupported SARG types
     */
    private static boolean isSearchArgumentTypeSupported(
        XCatFieldType xcatFieldType, boolean oracleDecimal) {

      boolean isSupported = false;

      // DATE and TIMESTAMP are never pushed, DECIMAL only when the table's decimal push-down
      // setting allows it, and every other type is accepted.
      switch (xcatFieldType) {
        case DATE:
        case TIMESTAMP:
          isSupported = false;
          break;
        case DECIMAL:
          isSupported = oracleDecimal;
          break;
        default:
          isSupported = true;
          break;
      }

      if (!isSupported) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("ppd sarg field type not supported=" +
                            xcatFieldType.toString());
        }
      }
      return isSupported;
    }

    /**
     * Only literals with type code 1 or 96 are checked, and one whose text cannot be read is
     * rejected. With the trailing-space flag set and a stored field type value of 1, a literal
     * ending in a space is rejected: 'ab ' fails and 'ab' passes. Literals of other types pass.
     */
    private boolean typeCheckStrdef(final Strdef strdef) {
      
      boolean isSupported = true;

      final Integer strdefType = strdef.getDataType();
    
      switch (strdefType) {

      case 1:
      case 96:
        
        final String literalConstant = getStrConstant(strdef);

        if (null == literalConstant) {
          return false;
        }
        
        // The entry is looked up by the constant's bind ID, which the baseline pass assigned.
        final TypeCheckStrInfo strInfo =
                                strInfoMap.get(strdef.getBindID());

        if (pruneStringLiteralWithTrailingSpaces) {

          if (strInfo.getFieldTypeValue() == 1) {

            if (hasTrailingSpace(literalConstant)) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("string literal '" + literalConstant +
                                    "' with trailing spaces not supported");
              }
              isSupported = false;      
            }
          }
        }
        break;

      default:
        break;
      }

      return isSupported;
    }
    
    /**
     * Replaces the constant's value with the one bound to its ID. Both value forms are cleared
     * first, so no earlier value can remain, and are then copied from the Binddef when present. A
     * missing ID, a missing Binddef or a failed check prunes the constant. The Strdef is changed
     * in place, so the input tree also holds the new value.
     */
    private Object applyBind(final Strdef strdef) {

      final Integer bindID = strdef.getBindID();
      
      if (null != bindID) {
        final Binddef binddef = bindMap.get(bindID);
        
        if (null != binddef) {
          
          strdef.setB64Cons(null);
          strdef.setStrcons(null);
          
          final byte[] encodedBytes = binddef.getB64Cons();
          if (null != encodedBytes) {
            strdef.setB64Cons(encodedBytes);
          }

          final String strConst = binddef.getStrcons();
          if (null != strConst) {
            strdef.setStrcons(strConst);
          }

          if(!typeCheckStrdef(strdef)) {
            return new Strdef();
          }
          
          return strdef;
        }
      }
      
      return new Strdef();        
    }

    /**
     * Plain literals are checked again unless fetchInit is set, in which case the predicate's own
     * gatherLiterals call checks the values.
     */
    private Object applyConstant(final Strdef strdef) {
      
      if (isPruned(strdef)) {
        return strdef;
      }

      if (!fetchInit) {
        if(!typeCheckStrdef(strdef)) {
          return new Strdef();
        }
      }
      return strdef;
    }
    
    /**
     * Prunes the operands and predicates that cannot be pushed down
     */
    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
    
      // Binds are handled before the general constant branch. With a bindMap they are resolved;
      // without one, deferred binds are pruned only when pruneDeferredBinds is set, and other
      // binds pass unchanged.
      if (isBind(opndef)) {

        if (null != bindMap) { 
          return applyBind((Strdef) opndef);
        }
        else if (pruneDeferredBinds && isDeferredBind(((Strdef) opndef))) {
          return new Strdef();
        }
        return opndef;
      }
      
      if (isColumn(opndef)) {
        return applyColumn((Coldef) opndef);
      } else if (isConstant(opndef)) {
        return applyConstant((Strdef) opndef);
      } else if (isOpt(opndef)) {

        final Optdef opt = (Optdef) opndef;
        
        if (isPredicate(opndef)) {
          
          // Any pruned operand prunes the predicate, and the returned placeholder stands for it.
          final Object res = getPruned(childVec); 
          if (null != res) {
            // semCheckPred not applied
            return res;
          }
            
          final Opndef opn = (Opndef) getOptObjCopy(opt, childVec);
          
          // With fetchInit, the predicate's literals are checked again against the bind values now
          // present, and a failure prunes the predicate.
          if (fetchInit && !gatherLiterals(tInfo, (Optdef) opn,
                            colNameMap, colMap,  strInfoMap, bindMap,
                            fetchInit)) {
            return new Strdef();
          }
          return opn;
        }
    
        // Dropping a conjunct only lets more rows through an AND, so pruned operands are removed
        // and the remaining ones kept.
        if (isAND(opndef)) {
          return getPrunedAND(opt, childVec);
        }
        
        if (isOR(opndef)) {
        
          // Dropping one operand of an OR would let fewer rows through, so any pruned operand
          // prunes the whole OR.
          if (anyPruned(childVec)) {
            return new Strdef();
          }
          
          // For parquet data, an OR with a predicate on a boolean-typed column anywhere beneath it
          // is pruned as well.
          if (hasParquet && hasBooleanPredicate(opndef, colNameMap)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("parquet ppd: OR is pruned, boolean predicate found");
            }
            return new Strdef();
          }
          
          return getOptObjCopy(opt, childVec);
        }
      }
      // Operators that are neither predicates nor AND/OR reach this error.
      throw new JXADException(JXADException.CODE.XADDOC,
                HSqlMessage.MSG.GENERAL,
                  "filters: unsupported operand=" + opndef.getOpntyp());
    }
  }
  
  /**
   * Converts a filter tree that earlier passes have already cleaned into a Hive ExprNodeDesc tree.
   * Columns become typed column nodes, constants take their value from the table info's bind-ID
   * map, and pruned placeholders become a boolean-typed null constant, which getExprNodeFromOpn
   * treats at the root as no filter.
   */
  public static class OpnToExprNode implements VisitApplyOpn {

    private final XCatTableInfo tInfo;
    private final XCatPartInfo pInfo;
    private final ColumnMap colMap;
    private final boolean useFloatLiteral;
    private final boolean isPPD;
        
    public OpnToExprNode(final XCatTableInfo tInfo, final XCatPartInfo pInfo,
                      final ColumnMap colMap, final boolean isPPD) {

      this.tInfo = tInfo;
      this.pInfo = pInfo;
      this.colMap = colMap;
      this.isPPD = isPPD;

      boolean hasParquet = hasParquet(tInfo, pInfo);

      // useFloatLiteral is set only for push-down on parquet data of a table that is not a storage
      // handler; when set, literals with type code 100 stay strings instead of being turned into
      // Float.
      if (isPPD && hasParquet && !tInfo.isStorageHandler()) { 
        useFloatLiteral = true;
      }
      else {
        useFloatLiteral = false;
      }
    }

    /**
     * The Hive type comes from the field's type string; the column node is named by the Hive field
     * name and table name and is flagged when the field is a partition key.
     */
    private ExprNodeDesc getExprNodeColumnDesc(final Opndef opndef)
                                                 throws JXADException {

      if (!isColumn(opndef)) {
        throw new JXADException(JXADException.CODE.INTERNAL,
           HSqlMessage.MSG.GENERAL, "not a column");
      }
      final String colName = ((Coldef) opndef).getColumn();
      
      final XCatFieldSchema fieldSchema =
                                tInfo.getField(colMap.getField(colName));

      final TypeInfo typeInfo= TypeInfoUtils.getTypeInfoFromTypeString(
                                          fieldSchema.getTypeString());
      return new ExprNodeColumnDesc(typeInfo, fieldSchema.getName(),
                                    tInfo.getName(), fieldSchema.isPartKey());
    }
    
    /**
     * Maps each operator type to a new Hive UDF instance. Both IN forms share one UDF, and IS TRUE
     * and IS FALSE both map to equality, since getExprFromIsTrueFalse compares the column with a
     * boolean constant.
     */
    private static GenericUDF getUDF(final Opttype opttype)
                                                    throws JXADException {
      if (null == opttype) {
        throw new JXADException(JXADException.CODE.INTERNAL,
            HSqlMessage.MSG.GENERAL, "getUDF: Opttype=null");
      }
      switch (opttype) {

      case OPTTGT:
          return new GenericUDFOPGreaterThan();
      case OPTTLT:
          return new GenericUDFOPLessThan();
      case OPTTGE:
          return new GenericUDFOPEqualOrGreaterThan();
      case OPTTLE:
          return new GenericUDFOPEqualOrLessThan();
      case OPTTEQ:
          return new GenericUDFOPEqual();
      case OPTTNE:
          return new GenericUDFOPNotEqual();
      case OPTTINLO:
      case OPTTINLA:
          return new GenericUDFIn();
      case OPTAND:
          return new GenericUDFOPAnd();
      case OPTOR:
          return new GenericUDFOPOr();
      case OPTTNU:
          return new GenericUDFOPNull();
      case OPTTNN:
          return new GenericUDFOPNotNull();
      case OPTISTRUE:
      case OPTISFALSE:
          return new GenericUDFOPEqual();

      default:
          throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
                "getUDF: unsupported Opttype=" +
                  opttype);
      }
    }
    
    private ExprNodeDesc getExprNodeConstantDesc(final Opndef opndef,
                                              final Stack<Optdef> stack)
                                                  throws JXADException {
        
      final Strdef strdef = (Strdef) opndef;

      if (isPruned(opndef)) {
        return new ExprNodeConstantDesc(TypeInfoFactory
                        .booleanTypeInfo, null);
      }


     // Values are looked up by bind ID; a missing entry or missing value raises an internal error,
     // which getExprNodeFromOpn logs before returning null.
     TypeCheckStrInfo strInfo =
          tInfo.getTypeCheckStrInfo().get(strdef.getBindID());
     if (null == strInfo) {
       throw new JXADException(JXADException.CODE.INTERNAL,
                  HSqlMessage.MSG.GENERAL, "TypeCheckStrInfo not found");
     }
     
     final Object v = strInfo.getValue();
     
     if (LOG.isDebugEnabled()) {
       LOG.debug("getExprNodeConstantDesc: value=" + v);
     }
     
     if (null == v) {
       throw new JXADException(JXADException.CODE.INTERNAL,
           HSqlMessage.MSG.GENERAL, "TypeCheckStrInfo no value found");
     }

     // The order of these tests matters because BigDecimal is also a Number: decimals are caught
     // first so the constant gets a decimal type matching the literal, e.g. 123.45 gives precision
     // 5 and scale 2.
     if (v instanceof Boolean) {
       return new ExprNodeConstantDesc(TypeInfoFactory.booleanTypeInfo,
                            v);
     }
     
     
     if (v instanceof BigDecimal) {
       
       final HiveDecimal hd = HiveDecimal.create((BigDecimal) v);
       final DecimalTypeInfo dti =
                      new DecimalTypeInfo(hd.precision(), hd.scale());
      return new ExprNodeConstantDesc(dti, hd);
     }
     
     if (v instanceof Number) {
       return new ExprNodeConstantDesc(v);
     }

     // Date and Timestamp values are turned back into text and parsed again by Hive's converters,
     // so the constant holds the object type those converters produce.
     if (v instanceof Date) {
       if (LOG.isDebugEnabled()) {
         LOG.debug("getExprNodeConstantDesc: strdef date value=" + 
           strdef.getStrcons());
         LOG.debug("getExprNodeConstantDesc: v date string=" + v);
       }
       Object dateObj = getDateObjFromString(v.toString());
       if (LOG.isDebugEnabled()) {
         LOG.debug("dobj date class name=" + dateObj.getClass().getName());
         LOG.debug("getExprNodeConstantDesc: dobj date value=" + dateObj);
       }
       return new ExprNodeConstantDesc(dateObj);
     }
     
     if (v instanceof Timestamp) {
       if (LOG.isDebugEnabled()) {
         LOG.debug("getExprNodeConstantDesc: strdef timestamp value=" + 
           strdef.getStrcons());
         LOG.debug("getExprNodeConstantDesc: v timestamp value=" + v);
       }
       Object tobj = getTimestampObjFromString(v.toString());
       if (LOG.isDebugEnabled()) {
         LOG.debug("tobj timestamp class name=" + tobj.getClass().getName());
         LOG.debug("getExprNodeConstantDesc: tobj timestamp value=" + tobj);
       }
       return new ExprNodeConstantDesc(tobj);
     }

     // A byte array becomes a binary constant, and any other value that is not a string becomes
     // the pruned null constant. A string with literal type code 100 becomes a Float unless
     // useFloatLiteral is set; every other string stays a string.
     if (!(v instanceof String)) {

        if (v instanceof byte[]) {
          return new ExprNodeConstantDesc(TypeInfoFactory.binaryTypeInfo,
                                                v);
        }
        
        return new ExprNodeConstantDesc(TypeInfoFactory.booleanTypeInfo,
                                        null);
     } else if(100 == strdef.getDataType() && !useFloatLiteral) {
        return new ExprNodeConstantDesc(getFloatFromLiteral((String) v));
     } else {
        return new ExprNodeConstantDesc(TypeInfoFactory.stringTypeInfo, v);
     }
    }
    
    /**
     * Converts the opn tree to a Hive expression tree
     * @param opndef opn root node
     * @param stack a stack with its top item the node's parent
     * @param childVec the post visit value of postApply for the node's children
     * @return Object the return value of the node, can be null
     * @throws JXADException
     */
    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
      
      if (isColumn(opndef)) {
        return getExprNodeColumnDesc(opndef);
      }
      if (isConstant(opndef)) {
        return getExprNodeConstantDesc(opndef, stack);
      }
      if (isOpt(opndef)) {
        
        final Optdef optdef = (Optdef) opndef;
        final Opttype opttype = optdef.getOpttype();
        final int optopvCnt = optdef.getOptopv().size();

        // A predicate with two or more operands becomes one UDF call over all child nodes, so IN
        // receives the column followed by every listed value. AND and OR are instead chained left
        // to right in pairs: AND(a, b, c) becomes AND(AND(a, b), c).
        if (optopvCnt > 1) {
        
          ExprNodeDesc lhsNode = null;
          GenericUDF udf;

          if (isPredicate(opndef)) {
            
            Opndef childOpn = optdef.getOptopv().get(0);
            // The column must be operand 0, as flipPredicate arranged in the baseline pass.
            if (!isColumn(childOpn)) {
              throw new JXADException(JXADException.CODE.INTERNAL,
                  HSqlMessage.MSG.GENERAL, "lhs not column");
            }
            
            final List<ExprNodeDesc> childNodeV = new ArrayList<ExprNodeDesc>(childVec.size());
            for (ExprNodeDesc colNode : (List<ExprNodeDesc>) (List) childVec) {

              childNodeV.add(colNode);
            }
            
            udf = getUDF(opttype);
            return new ExprNodeGenericFuncDesc(TypeInfoFactory.booleanTypeInfo,
                        udf, childNodeV);
          }
          
          for (int i = 0; i < childVec.size(); i++) {

            final ExprNodeDesc rhsNode = (ExprNodeDesc) childVec.get(i);

            if (null != lhsNode) {
              final List<ExprNodeDesc> lrPair = new ArrayList<ExprNodeDesc>(2);
              lrPair.add(lhsNode);
              lrPair.add(rhsNode);
              udf = getUDF(opttype);
              lhsNode = new ExprNodeGenericFuncDesc(
                            TypeInfoFactory.booleanTypeInfo, udf, lrPair);
            } else {
              lhsNode = rhsNode;
            }
          }
          return lhsNode;
        } else if (1 == optopvCnt) {

          // One operand: null tests wrap the child directly, IS TRUE and IS FALSE become column =
          // true or false, and an AND is replaced by its child. An OR or any other one-operand
          // operator, and any operator with no operands, is an XADDOC error.
          if (isISNULL(opndef) || isISNOTNULL(opndef)) {
            
            final GenericUDF udf = getUDF(opttype);
            return new ExprNodeGenericFuncDesc(
                              TypeInfoFactory.booleanTypeInfo, udf, (List<ExprNodeDesc>) (List) childVec);
          
          } else if (isTrueOpt(opndef) || isFalseOpt(opndef)) {
              return getExprFromIsTrueFalse(opndef);
          } else if (!isANDOR(opndef)) {
            throw new JXADException(JXADException.CODE.XADDOC,
                HSqlMessage.MSG.GENERAL,
                  "filters: unsupported operator of size one=" +
                    optdef.getOpttype());
          } else if (isOR(opndef)) {
            throw new JXADException(JXADException.CODE.XADDOC,
                HSqlMessage.MSG.GENERAL,
                  "filters: OR with single child not supported");
          } else if (isAND(opndef)) {
            return childVec.get(0);
          }
        }
        throw new JXADException(JXADException.CODE.XADDOC,
            HSqlMessage.MSG.GENERAL,
              "filters: unsupported operator of size zero=" +
                  optdef.getOpttype());
      }
      throw new JXADException(JXADException.CODE.XADDOC,
          HSqlMessage.MSG.GENERAL,
            "OpnToExprNode: unsupported operand=" +
                opndef.getOpntyp());
    }
    
    /**
     * Builds column = TRUE or column = FALSE from the original column operand, not from the
     * children's results; the operator must have exactly one operand and that operand must be a
     * column.
     */
    private ExprNodeGenericFuncDesc getExprFromIsTrueFalse(Opndef isOpt)
                                                    throws JXADException {

      final Boolean comp;
      
      if (isTrueOpt(isOpt)) {
        comp = Boolean.TRUE;
      } else if (isFalseOpt(isOpt)) {
        comp = Boolean.FALSE;
      }
      else {
        throw new IllegalArgumentException("opt not supported " +
                                            isOpt.getOpntyp().value());
      }
        
      final Optdef relOpt = (Optdef) isOpt;
      final Opttype relOptType = relOpt.getOpttype();
      getUDF(relOptType);
      
      List<Opndef> optopv = relOpt.getOptopv();
      if (null == optopv || 1 != optopv.size()) {
          throw new IllegalArgumentException("corrupt optopv");
      }
      final Opndef colOp = optopv.get(0);
      if (!isColumn(colOp)) {
        throw new IllegalArgumentException("lhs is not a column");
      }
      final ExprNodeDesc colnode= getExprNodeColumnDesc(colOp);
      
      ExprNodeConstantDesc compcnst = new ExprNodeConstantDesc(comp);
      final List<ExprNodeDesc> lrPair = new ArrayList<ExprNodeDesc>(2);
      lrPair.add(colnode);
      lrPair.add(compcnst);
          
      return new ExprNodeGenericFuncDesc(
                        TypeInfoFactory.booleanTypeInfo,
                        new GenericUDFOPEqual(),
                        lrPair);    
    }
  }

  /**
   * Drives a client over a tree without recursion. visitList serves as an explicit stack of nodes
   * still to visit, retMap holds each applied node's result, and optStack holds the operators
   * being visited. A node is applied only after all its operands are in retMap, and a node already
   * in retMap is not applied again.
   */
  private static class OpnVisitor {

    /**
     * When readOnly, operand results are not collected and postApply receives a null childVec, so
     * read-only clients must not read it.
     */
    private final boolean readOnly;
    private final VisitApplyOpn client;
    private final Stack<Optdef> optStack = new Stack<Optdef>();
    private final List<Opndef> visitList = new LinkedList<Opndef>();
    private final HashMap<Opndef, Object> retMap = new HashMap<Opndef, Object>();

    public OpnVisitor(final VisitApplyOpn client) {
        
      this.client = client;
      readOnly = false;
    }

    public OpnVisitor(final VisitApplyOpn client, final boolean readOnly) {

        this.client = client;
        this.readOnly = readOnly;
    }

    public Set<Opndef> getAppliedList() {

        return retMap.keySet();
    }

    /**
     * add the opndef to the applied list
     *
     * @param opndef
     * @throws JXADException
     */
    private void apply(final Opndef opndef) throws JXADException {

        // post order visit node: apply postApply
        List<Opndef> opnV = null;
        
        if (opndef instanceof Optdef) {
            opnV = ((Optdef) opndef).getOptopv();
        }

        // An operand whose result was null is passed on as null; getPrunedAND treats such an entry
        // as pruned.
        List<Object> childVec = null;
        if (!readOnly && opnV != null) {
            childVec = new ArrayList<Object>(opnV.size());
            for (Opndef opn : opnV) {
                childVec.add(retMap.get(opn));
            }
        }

        // The result is stored even when it is null, so a null result still marks the node as
        // applied.
        Object obj = client.postApply(opndef, optStack, childVec);
        retMap.put(opndef, obj);
    }

    /**
     * Visits or applies postApply to a node if it can be visited/applied
     *
     * @param opndef to visit
     * @throws JXADException
     */
    private void visit(final Opndef opndef) throws JXADException {
        
        List<Opndef> optopv = null;
        boolean visit = false;
        
        // An operator is ready when every operand is already in retMap; a leaf, or an operator
        // with no operands, is ready at once.
        if (opndef instanceof Optdef) {
          
            optopv = ((Optdef) opndef).getOptopv();
            
            // check if visited/applied
            Set<Opndef> apset = getAppliedList();
            visit = apset.containsAll(optopv);

            // An operator is pushed on its first visit only; by its second visit its operands have
            // popped themselves, so it is already on top. It stays there while postApply runs, so
            // an operator sees itself on top of the stack and a leaf sees its parent.
            if (optStack.empty() || opndef != optStack.peek()) {
                optStack.push((Optdef) opndef);
            }
        }

        // Not ready: the operator goes back to the front with its operands ahead of it, and
        // earlier copies of those operands are removed so each appears once. Example: for AND(x,
        // y) the list becomes x, y, AND; once x and y are applied, AND is visited again and
        // applied.
        if (optopv != null && !visit) {
           
            // push on node and its unvisited children on front of list
            // post visit and apply node on its visit
            visitList.add(0, opndef);

            visitList.removeAll(optopv);
            visitList.addAll(0, optopv);
        } else {
            // no children or all children have been applied
            if (!getAppliedList().contains(opndef)) {
                apply(opndef);
            }
        }
        // The operator was applied just above; it must be the top of the stack, and is popped.
        if (visit) {
            // done!! can pop
            if (opndef != optStack.peek()) {
                throw new JXADException(JXADException.CODE.INTERNAL,
                    HSqlMessage.MSG.GENERAL, "stack opt does not match current opt");
            }
            optStack.pop();
        }
    }

    /**
     * Visits a DAG depth first, applying postApply to each node after
     * its children
     * @param opndef root node
     * @return the value returned by postApply for the node
     * @throws JXADException
     */
    public Object dfsVisit(final Opndef opndef) throws JXADException {

        // a DAG
        visitList.add(opndef);

        // visitList is a recursive stack saves doing tricky book keeping
        while (visitList.size() > 0) {
            // Each step takes the front node, and visit may put more nodes ahead of the rest.
            visit(visitList.remove(0));
        }
        
        // Only the root's result is returned; the other results stay in retMap.
        return retMap.get(opndef);
    }
  }

  /**
   * Recognizes the boolean-typed null constant that OpnToExprNode produces for a pruned
   * placeholder.
   */
  private static boolean isNullConstant(final ExprNodeDesc exprNodeDesc) {
    if (exprNodeDesc instanceof ExprNodeConstantDesc &&
      null == ((ExprNodeConstantDesc) exprNodeDesc).getValue() &&
        ((ExprNodeConstantDesc) exprNodeDesc).getTypeInfo()
                       == TypeInfoFactory.booleanTypeInfo) {
      return true;
    }
    return false;
  }

  /**
   * a strdef is pruned if all fields are null
   *
   * @param opndef
   * @return true if strdef is all null
   */
  private static boolean isPruned(final Opndef opndef) {

    // A fresh new Strdef() meets this test, which is why the passes return one to mark a pruned
    // subtree; a STRTNULL constant does not, because its type is set.
    if (opndef instanceof Strdef &&
        null == ((Strdef) opndef).getStrtyp() &&
        null == ((Strdef) opndef).getBindID() &&
        null == ((Strdef) opndef).getStrcons() &&
        null == ((Strdef) opndef).getB64Cons()) {
        return true;
    }
    return false;
  }
  
  /**
   * Creates a copy of an opndef of a new type
   * @param opndef to copy
   * @param childVec children to add to new opndef
   * @return copy of opndef using childVec
   * @throws JXADException
   */
  private static Object getOptObjCopy(final Optdef opndef,
                              final List<Object> childVec)
  throws JXADException {
               
    if (!(opndef instanceof Optdef)) {
      throw new JXADException(JXADException.CODE.INTERNAL,
          HSqlMessage.MSG.GENERAL, "opn not Optdef");
    }
    
    // Only the header (Opntyp, data type and operator type) is copied; the operands are replaced
    // by the entries of childVec, each of which must be an Opndef.
    final Optdef optdef = new Optdef();
    fillOpndef(opndef, optdef);
    optdef.setOpttype(opndef.getOpttype());

    for (Object childObj : childVec) {
      optdef.getOptopv().add((Opndef) childObj);
    }
    return optdef;
  }
  
  /**
   * Type codes 1 and 96 are the ones treated as character types throughout this class.
   */
  private static boolean isCharType(int colDataType) {


    switch (colDataType) {
    case 1:
    case 96:
      return true;
    default:
        return false;
    }
  }

  /**
   * Type code 252 is the only one treated as boolean.
   */
  private static boolean isBooleanType(int colDataType) {


    switch (colDataType) {
    case 252:
      return true;
    default:
        return false;
    }
  }

  /**
   * True when any operator on the stack is an OR.
   */
  private static boolean isORContext(final Stack<Optdef> stack) {

    for (Opndef opndef : stack) {
      if (isOR(opndef)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the first pruned entry, or null when there is none; every entry must be an Opndef.
   */
  private static Object getPruned(final List<Object> opndefV) {

    for (Object obj : opndefV) {

      if (isPruned((Opndef) obj)) {
        return obj;
      }
    }
    return null;
  }
  
  /**
   * An empty list counts as pruned, so an OR with no operands is pruned.
   */
  private static boolean anyPruned(final List<Object> opndefV) {
    if (opndefV.isEmpty()) {
      return true;
    }

    for (Opndef opndef : (List<Opndef>) (List) opndefV) {
      if (isPruned(opndef)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * An empty list counts as all pruned.
   */
  private static boolean allPruned(final List<Object> opndefV) {
    
    for(int i = 0; i < opndefV.size(); i++) {
      if(!isPruned((Opndef) opndefV.get(i))) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Removes null and pruned entries from childVec itself, then returns a pruned placeholder if
   * none are left, the single survivor if one is, or a new copy of the AND otherwise. Example:
   * AND(p, pruned, q) becomes AND(p, q), and AND(p, pruned) becomes just p.
   */
  private static Object getPrunedAND(final Optdef opt,
          final List<Object> childVec) throws JXADException {

    if (null == childVec) {
      throw new IllegalArgumentException("null childVec");
    }
    
    if (childVec.isEmpty()) {
      return new Strdef();
    }
    
    Iterator<Object> iter = childVec.iterator();
    
    while (iter.hasNext()) {
      
      Opndef opndef = (Opndef) iter.next();
      if (null == opndef || isPruned(opndef)) {
        iter.remove();
      }
    }
    
    if (childVec.isEmpty()) {
      return new Strdef();
    } else if (1 == childVec.size()) {
      return childVec.get(0);
    }
    
    return getOptObjCopy(opt, childVec);
  }

  private static void fillOpndef(final Opndef ofrom, final Opndef oto) {

    oto.setOpntyp(ofrom.getOpntyp());
    oto.setDataType(ofrom.getDataType());
  }

  private static boolean isColumn(final Opndef opndef) {
    
    return (opndef instanceof Coldef);
  }
  
  private static boolean isBind(final Opndef opndef) {

    return ((opndef instanceof Strdef) &&
          (Strtyp.STRTBIND == ((Strdef) opndef).getStrtyp()));
  }
  
  private static boolean isBind(final Strtyp strtyp) {

    return (Strtyp.STRTBIND == strtyp);
  }
  
  /**
   * A bind counts as deferred only when its flag is present and true; a null flag means it is not
   * deferred.
   */
  private static boolean isDeferredBind(final Strdef strdef) {

    if (Strtyp.STRTBIND == strdef.getStrtyp()) {
      final Boolean deferred = strdef.isDeferred();
      if (null != deferred) {
          return deferred.booleanValue();
      }
    }        
    return false;
  }

  /**
   * A constant has a value when either its base64 form or its string form is set.
   */
  private static boolean isVal(final Strdef strdef) {

    return (null != strdef.getB64Cons() || null != strdef.getStrcons());
  }
  
  /**
   * Operand 0 must exist and be a column; callers rely on the column-first order set by
   * flipPredicate.
   */
  private static Coldef getColdefFromPred(final Optdef opt) {

    final List<Opndef> opndefV = opt.getOptopv();

    if (opndefV.isEmpty()) {
        throw new IllegalArgumentException("empty optdef");
      }

    final Opndef col0Def = opndefV.get(0);
    if (null == col0Def) {
        throw new IllegalArgumentException("null coldef");
      }

    if (!(isColumn(col0Def))) {
        throw new IllegalArgumentException("offset 0 not coldef");
      }
    
    return (Coldef) col0Def;
  }
  
  private static boolean isConstant(final Opndef opndef) {

    return (opndef instanceof Strdef);
  }
  
  private static boolean isISNULL(final Opndef opndef) {

    if (opndef instanceof Optdef) {
      return (Opttype.OPTTNU == ((Optdef) opndef).getOpttype());
    }
    return false;
  }
  
  private static boolean isISNOTNULL(final Opndef opndef) {

    if (opndef instanceof Optdef) {
      return (Opttype.OPTTNN == ((Optdef) opndef).getOpttype());
    }
    return false;
  }
  
  private static boolean isOR(final Opndef opndef) {

    if (opndef instanceof Optdef) {
      return (Opttype.OPTOR == ((Optdef) opndef).getOpttype());
    }
    return false;
  }
  
  private static boolean isAND(final Opndef opndef) {

    if (opndef instanceof Optdef) {
      return (Opttype.OPTAND == ((Optdef) opndef).getOpttype());
    }
    return false;
  }
  
  private static boolean isANDOR(final Opndef opndef) {
    if (opndef instanceof Optdef) {
      return ANDOR.contains(((Optdef) opndef).getOpttype());
    }
    return false;
  }

  private static boolean isOpt(final Opndef opndef) {

    return (opndef instanceof Optdef);
  }
  
  private static boolean isPredicate(final Opndef opndef) {

    if (isOpt(opndef)) {
      return RELOPS.contains(((Optdef) opndef).getOpttype());
    }
    return false;
  }

  /**
   * Needs a predicate with exactly two operands.
   */
  private static boolean isBinaryPredicate(final Opndef opndef) {
    if (isPredicate(opndef)) {
        List<Opndef> optopv = ((Optdef) opndef).getOptopv();
        if (null != optopv && 2 == optopv.size()) {
          return true;
        }
      }
      return false;
  }

  private static boolean isUnaryPredicate(final Opndef opndef) {

    if (isOpt(opndef)) {
      return UNARY_RELOPS.contains(((Optdef) opndef).getOpttype());
    }
    return false;
  }
  
  /**
   * Converts a string to a float and throws a JXADException if not possible
   * @param floatLiteral
   * @return Object float
   * @throws JXADException if literal could not be parsed
   */
  static Object getFloatFromLiteral(final String floatLiteral)
                                              throws JXADException {
    try {

      return Float.valueOf(floatLiteral);

    } catch (NumberFormatException nfe) {
      throw new JXADException(JXADException.CODE.INTERNAL,
          HSqlMessage.MSG.GENERAL,
            "getFloatFromLiteral: float literal " +
                floatLiteral + " cannot be parsed");
    }
  }
  
  private static boolean isStrNull(final Opndef opndef) {

    if (opndef instanceof Strdef && 
        Strtyp.STRTNULL == ((Strdef) opndef).getStrtyp()) {
      return true;
    }
    return false;
  }

  private static byte[] getB64Decoded(final byte[] b64Bytes) {

    return DatatypeConverter.parseBase64Binary( 
        DatatypeConverter.printBase64Binary(b64Bytes));
  }

  /**
   * Decodes the constant's bytes as UTF-8 text.
   */
  private static String getB64String(final byte[] b64Bytes)
                  throws JXADException {
    final byte[] decodedBytes = getB64Decoded(b64Bytes);
    try {      
      return new String(decodedBytes, "UTF-8");

    } catch (UnsupportedEncodingException e) {
      throw new JXADException(JXADException.CODE.INTERNAL,
          HSqlMessage.MSG.GENERAL,
            "UnsupportedEncodingException");
    }
  }

  /**
   * Renders a filter as readable text for logging, taking values from the table info's bind-ID map
   * when one is available. An error stops the rendering, and the text built so far is returned.
   */
  public static String getOpnFilterString(final XCatTableInfo tInfo,
          final Opndef opndef) {

    if (null == opndef) {
      return NULL_OPN;
    }
    
    Map<Integer, TypeCheckStrInfo> strTypeInfoMap = null;
    
    if (null != tInfo) {
      strTypeInfoMap = tInfo.getTypeCheckStrInfo();
    }
    final StringBuilder buf = new StringBuilder(1024);
    buf.append("opndef=");
    try {
      buildFilterStringFromOpndef(strTypeInfoMap, opndef, buf);
    } catch (JXADException jExc) {
      // ignore, partial filter will be returned
    }

    return buf.toString();
  }

  private static void buildFilterStringFromOpndef(
                  final Map<Integer, TypeCheckStrInfo> strTypeInfoMap,
                  final Opndef opndef, final StringBuilder buf)
                                        throws JXADException {

    if (opndef instanceof Optdef) {

      final Optdef opt = (Optdef) opndef;

      final List<Opndef> optv = opt.getOptopv();
      final String relop = getRelopString(opt);
      int i = 0;
      buf.append("(");
      final int optvstart = 1;
      int optvend = 1;

      // The operator word is written only before operand 1, except for AND/OR with more than two
      // operands, which get it before every operand after the first. So AND(a, b, c) shows and
      // between each pair, while IN(c, 1, 2) shows in only between c and 1.
      if (optv.size() > 2) {
        if (isANDOR(opt)) {
            optvend = optv.size() - 1;
        }
      }
      
      // A unary predicate with one operand gets its word after that operand instead, e.g. ( a is
      // true ).
      final boolean isUnary = isUnaryPredicate(opndef);
      for (Opndef opn : optv) {

        if (i >= optvstart && i <= optvend) {
          buf.append(relop);
        }
        i++;
        buf.append(" ");
        buildFilterStringFromOpndef(strTypeInfoMap, opn, buf);
      }
      
      // unary predicate
      if (isUnary && 1 == i) {
        buf.append(relop);
      }
      buf.append(")");

    } else if (opndef instanceof Coldef) {
        buf.append(((Coldef) opndef).getColumn());
    } else if (opndef instanceof Strdef) {

      // Constants print in this order of preference: the pruned marker, bind details, the string
      // value (quoted for type codes 1 and 96), the base64 bytes (as hex for codes 23 and 113,
      // otherwise as UTF-8 text), and finally the value from the map.
      final Strdef strdef = (Strdef) opndef;
      if (isPruned(strdef)) {
        buf.append("'pruned'");
        return;
      }

      TypeCheckStrInfo strInfo = null;
     
      final Integer strBid = strdef.getBindID();
      
      if (null != strTypeInfoMap && null != strBid) {
        strInfo = strTypeInfoMap.get(strdef.getBindID());
      }
      
      if (isBind(strdef)) {
        buf.append(" bind ");
        if (isDeferredBind(strdef)) {
          buf.append("deferred ");
        }
        buf.append("id[").append(strBid).append("] ");
      }
      
      final Integer strDty = strdef.getDataType();

      int dty = 0;

      if (null != strDty) {
        dty = strDty;
      }

      // A missing data type counts as 0 and prints a marker instead of any value.
      if (0 == dty) {
        buf.append("'bad data type=0'");
        return;
      }

      boolean quotes = (1 == dty ||
        96 == dty);  

      final String cons = strdef.getStrcons();
      if(null != cons) {
        if (quotes) {
          buf.append("'");
        }
        buf.append(cons);
        if (quotes) {
          buf.append("'");
        }
        return;
      }
                  
      boolean hex = (23 == dty ||
                    113 == dty);
        
      final byte[] bcon = strdef.getB64Cons();
          
      if (null != bcon) {
        if (!hex) {
          buf.append("'");
          buf.append(getB64String(bcon));
          buf.append("'");
        }
        else {          
          final byte[] bytes = getB64Decoded(bcon);
          
          buf.append("hex='"); 
          for (byte b : bytes) {
            buf.append(Integer.toHexString(b));
          }
          buf.append("' ");
        }
        return;
      }
      
      if (null == strInfo) {
        buf.append(" no value ");
        return;
      }
      
      // Map values print as upper-case hex for byte arrays and through toString otherwise, quoted
      // for the character type codes.
      final Object value = strInfo.getValue();
      
      if (null == value) {
        buf.append(" null value ");
        return;
      }
      else if (value instanceof byte[]) {
        byte[] hexBytes = (byte []) value;
          buf.append("hex='");
        buf.append(MiscUtils.toUpperHexString(hexBytes));
        buf.append("' ");
        return;
      }

      if (quotes) {
        buf.append("'");
      }
      buf.append(value.toString());      
      if (quotes) {
        buf.append("'");
      }
      return;
    } else {
      buf.append(BAD_OPN);
    }
  }

  /**
   * Operator types without a case here, such as the null tests, print as RELOP_BAD.
   */
  private static String getRelopString(final Optdef opt) {

    if (null == opt) {
        return RELOP_NULL;
      }

    final Opttype opttype = opt.getOpttype();
    if (null == opttype) {
      return NULL_OPTTYPE;
    }
    
    switch (opttype) {

    case OPTTGT:
      return RELOP_GT;

    case OPTTLT:
      return RELOP_LT;

    case OPTTGE:
      return RELOP_GE;

    case OPTTLE:
      return RELOP_LE;

    case OPTTEQ:
      return RELOP_EQUAL;

    case OPTTNE:
      return RELOP_NOTEQUAL;

    case OPTTINLO:
      return RELOP_IN;

    case OPTTINLA:
      return RELOP_IN;

    case OPTAND:
      return RELOP_AND;

    case OPTOR:
      return RELOP_OR;
      
    case OPTISTRUE:
      return RELOP_ISTRUE;
      
    case OPTISFALSE:
      return RELOP_ISFALSE;
      
    default:
      return RELOP_BAD;
    }
  }
  
  /**
   * Runs a visitor from the root and returns its result as an Opndef; a pruned root and a
   * JXADException, which is logged, both give null.
   */
  private static Opndef getOpnExpr(final OpnVisitor vstr,
                                 final Opndef opndef) throws JXADException {
      
    Opndef expr = null;

    try {  
      expr = (Opndef) vstr.dfsVisit(opndef);
      if (null != expr && isPruned(expr)) {
        expr = null;
      }
    }
    catch (JXADException jExc) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("problem with getOpnExpr =" + jExc.getMessage());
      }
    }
    return expr;    
  }

  /**
   * Returns null when the text cannot be rebuilt as a tree; the error is logged.
   */
  static Opndef getDeSerializedOpnFilter(final String b64filter) {
    
    Opndef deSerPred = null;
    
    try {
      SerializedOpnToOpn serToOpn = new SerializedOpnToOpn();
      
      deSerPred = serToOpn.getOpn(b64filter);
      
    } catch (JXADException jExc) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("deserialize filter error " + jExc.getMessage());
        }
    }
    return deSerPred;
  }
  
  /**
   * Serializes with a read-only visitor and returns the base64 text built by OpnToSerializedOpn; a
   * null filter gives null.
   */
  static String getSerializedOpnFilter(final Opndef opnfilter) throws JXADException {

    String encodedOpnFilter = null;

    if (null == opnfilter) {
      return null;
    }

    try {
        
      OpnToSerializedOpn opnToSer = new OpnToSerializedOpn();
      
      getOpnExpr(new OpnVisitor(opnToSer, true), opnfilter);
      
      encodedOpnFilter = opnToSer.getBase64String();

      opnToSer.close();
      
      if (LOG.isDebugEnabled()) {
        LOG.debug("getSerializedOpnFilter base64 size =" +
                    encodedOpnFilter.length());
      }
    } catch (JXADException jExc) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("problem with xad filters =" + jExc.getMessage());
      }
    }
    
    return encodedOpnFilter;
  }
  
  /**
   * Throws for a null filter; errors raised during the visit reach the caller.
   */
  static OpnGetStats getStats(final Opndef opndef) throws JXADException {

    if (null == opndef) {
      throw new IllegalArgumentException("null filter");
    }

    final OpnGetStats stats = new OpnGetStats();

    final OpnVisitor opnV = new OpnVisitor(stats, true);
    opnV.dfsVisit(opndef);
    
    return stats;
  }

  /**
   * Runs OpnToPpd over the filter and returns the push-down tree, or null when it was pruned or
   * the pass failed. With fetchInit, the bind-ID map that the pass updated is stored back on the
   * table info.
   */
  static Opndef getOpnPredPushDownFilter(final Opndef opndef,
                           final XCatTableInfo tInfo,
                           final XCatPartInfo pInfo,
                           final Map<String, ColType> colNameMap,
                           final ColumnMap colMap,
                           final boolean pruneDeferredBinds,
                           final Map<Integer, Binddef> bindMap,
                           final boolean fetchInit)
                    throws JXADException {

    Opndef expr = opndef;
    if (null == opndef) {
      return expr;
    }

    if (LOG.isInfoEnabled()) {
      LOG.debug("pruneDeferredBinds=" + pruneDeferredBinds);
    }
    final OpnToPpd opnToPpd = new OpnToPpd(tInfo, pInfo, colNameMap, colMap,
                                        pruneDeferredBinds, bindMap, fetchInit);

    final OpnVisitor opnV = new OpnVisitor(opnToPpd);
    expr = getOpnExpr(opnV, expr);
    if (fetchInit) {
      tInfo.setTypeCheckStrInfo(opnToPpd.getStrInfoMap());
    }
    
    if (LOG.isInfoEnabled()) {
      if (null != expr) {
        LOG.info("opnPushDownFilter " + getOpnFilterString(tInfo, expr));
      } else {
          LOG.info("opnPushDownFilter is pruned");
        }
    }
    return expr;
  }

  /**
   * Variant with no bind values, no fetchInit and no colNameMap; with no colNameMap,
   * isBooleanPredicate reads the column operand's own data type.
   */
  static Opndef getOpnPredPushDownFilter(final Opndef opndef,
                           final XCatTableInfo tInfo,
                           final XCatPartInfo pInfo,                         
                           final boolean pruneDeferredBinds,
                           final ColumnMap colMap) throws JXADException {
    return getOpnPredPushDownFilter(opndef, tInfo, pInfo, null, colMap, pruneDeferredBinds,
                                    null, false);     
  }

  /**
   * Variant with a colNameMap but no bind values and no fetchInit.
   */
  static Opndef getOpnPredPushDownFilter(final Opndef opndef,
                           final XCatTableInfo tInfo,
                           final XCatPartInfo pInfo,                           
                           final boolean pruneDeferredBinds,
                           final ColumnMap colMap,
                           final Map<String, ColType> colNameMap)
                    throws JXADException {
    return getOpnPredPushDownFilter(opndef, tInfo, pInfo, colNameMap, colMap,
                pruneDeferredBinds, null, false);
  }

  /**
   * Returns the baseline filter of a predicate
   *
   * @param opndef original fully loaded predicate
   * @return baseline filter, null if pruned
   * @throws JXADException
   */
  static Opndef getBaseLineFilter(Opndef opndef,
                           final XCatTableInfo tInfo,
                           final Map<String, ColType> colNameMap,
                           final ColumnMap colMap,
                           final OverflowOption overflowOption,
                           final ErrorOption errorOption,
                           final int numCols) throws JXADException {

    // A JXADException here is logged and yields a null filter. The map is installed on the table
    // info even when the pass pruned everything, since getOpnExpr returns null in that case rather
    // than throwing.
    OpnToBaseLineOpn opnToBaseLineOpn = null;
    
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("getBaseLineFilter: xadFilterPredicate " +
                          getOpnFilterString(tInfo, opndef));
      }
      
      opnToBaseLineOpn = new OpnToBaseLineOpn(tInfo, colNameMap, colMap,
                                                  overflowOption, errorOption,
                                                  numCols);
      final OpnVisitor opnV = new OpnVisitor(opnToBaseLineOpn);

      opndef = getOpnExpr(opnV, opndef);

      tInfo.setTypeCheckStrInfo(opnToBaseLineOpn.getStrInfoMap());
    }
    catch (JXADException jExc) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("problem with xad filters =" + jExc.getMessage());
      }

      opndef = null;
    }
    finally {
      if (LOG.isDebugEnabled()) {
        if (null != opndef) {
          LOG.debug("getBaseLineFilter: baseLineFilter " +
                                    getOpnFilterString(tInfo, opndef));
        }
        else {
          LOG.debug("getBaseLineFilter: baseLineFilter is pruned");
        }
      }
    }

    return opndef;
  }
  
  /**
   * Runs OpnToPpr; a null input or a fully pruned result gives null.
   */
  static Opndef getOpnPartitionFilter(final Opndef opndef,
                           final XCatTableInfo tInfo, 
                           final ColumnMap colMap) throws JXADException {
    
    Opndef pprOpn = opndef;
    if (null == opndef) {
      return pprOpn;
    }

    final OpnToPpr opnToPpr = new OpnToPpr(tInfo, colMap);

    final OpnVisitor opnV = new OpnVisitor(opnToPpr);
    pprOpn = getOpnExpr(opnV, pprOpn);

    if (LOG.isInfoEnabled()) {
      if (null != pprOpn) {
        LOG.info("opnPartitionFilter " + getOpnFilterString(tInfo, pprOpn));
      }
      else {
        LOG.info("opnPartitionFilter is pruned");
      }
    }
    
    return pprOpn;
  }
  
  /**
   * Runs OpnToExprNode over the filter. A root that is the null boolean constant and any
   * JXADException both give null; pruned placeholders below the root stay in the tree as null
   * constants.
   */
  static ExprNodeDesc getExprNodeFromOpn(final Opndef opndef,
                        final XCatTableInfo tInfo, final XCatPartInfo pInfo, 
                        final ColumnMap colMap, final boolean isPPD)
                    throws JXADException {
    
    ExprNodeDesc expr = null;

    final OpnToExprNode nodeToExprNode;
    try {  
      nodeToExprNode = new OpnToExprNode(tInfo, pInfo, colMap, isPPD);
      
      final OpnVisitor opnV = new OpnVisitor(nodeToExprNode);
      expr = (ExprNodeDesc) opnV.dfsVisit(opndef);
      if (null != expr && isNullConstant(expr)) {
        expr = null;
      }

    }
    catch (JXADException jExc) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("problem with opnToExprNodeFilter= " + jExc.getMessage());
      }

      expr = null;
    }
    finally {
      if (LOG.isDebugEnabled()) {
        if (null != expr) {
          LOG.debug("opnToExprNodeFilter " + expr.getExprString());
          LOG.debug("opnToExprNodeFilter " + expr.toString());
        }
        else {
          LOG.debug("opnToExprNodeFilter is pruned");
        }
      }
    }

    return expr;
  }

  /**
   * Only type code 2 counts as a number type when checking columns behind boolean fields.
   */
  private static boolean isSupportedNumberType(int colDty) {
    
    if (2 == colDty) {
      return true;
    }
    return false;
  }

  /**
   * Prefers the base64 form, decoded as UTF-8, over the plain string; returns null when neither
   * form is set or decoding fails.
   */
  private static String getStrConstant(final Strdef v) {
    String value = null;

    try {      
      final byte[] b64Cons = v.getB64Cons();

      if (null != b64Cons) {
        value = getB64String(b64Cons);
      } else {
        value = v.getStrcons();
      }
    } catch (JXADException jaExc) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("getStrConstant error " + jaExc.getMessage());
      }
    }
    return value;
  }
  
  /**
   * Digit count of each integer type's largest value; any other type throws.
   */
  private static int getIntPrec(final XCatFieldType fieldType) {
    switch (fieldType) {
      case TINYINT:
        return TINYINT_PRECISION;
      case SMALLINT:
        return SMALLINT_PRECISION;
      case INT:
        return INT_PRECISION;
      case BIGINT:
        return BIGINT_PRECISION;
      default:
        throw new IllegalArgumentException();
    }
  }
  
  // converts a binary precision to decimal digits, log10(2) = .30103
  private static int binaryPrecToDecimalPrec(int binaryPrecision) {
    // Example: 53 gives ceil(53 × 0.30103) = ceil(15.95) = 16, and 24 gives ceil(7.22) = 8.
    return (int)Math.ceil(binaryPrecision * .30103D);
  }
  
  /**
   * Holds one literal's checked value together with the type value of the Hive field it is
   * compared with, stored by bind ID in the maps above. The value can be replaced later, by
   * fetchInit bind values or CHAR trimming, and stays null for deferred binds until a value is
   * set.
   */
  public static class TypeCheckStrInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;
    private Object v = null;
    private final byte fieldTypeValue;
    
    private TypeCheckStrInfo(final byte fieldTypeValue) {
      this.fieldTypeValue = fieldTypeValue;
    }
    
    void setValue(final Object v) {
      this.v = v;
    }
    
    Object getValue() {
      return v;
    }
    
    byte getFieldTypeValue() {
      return fieldTypeValue;
    }
  }
  
  /**
   * Decides whether a column's ColType can be compared with its Hive field. For type code 2, scale
   * and precision are normalized first: with scale MAXSB1MINVAL, a positive precision other than
   * MAXBINARYPREC becomes decimal digits with scale 0, 0 or MAXBINARYPREC marks the column
   * unconstrained, and a negative one is rejected. Otherwise a negative scale, or one above the
   * precision, is rejected. The switch then demands a matching type code for each Hive type and,
   * for numbers, enough digits.
   */
  static boolean typeCheck(final ColType atype, final XCatFieldSchema schema) {
    
    final int oty = atype.getDataType();
    int prec = atype.getPrecision();
    int scale = atype.getScale();
    final int dsiz = atype.getDataSize();
    final int fieldScale = schema.getScale();
    final int fieldPrecision = schema.getPrecision();
    final XCatFieldType fieldType = schema.getType();

    if (LOG.isDebugEnabled()) {
      LOG.debug("FieldType=" + fieldType + " value=" +
                fieldType.getTypeValue());
    }

    if (!schema.isPrimitiveType()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheck: hive type "   + schema.getTypeName() +
                                                        " not supported");
      }
      return false;
    }

    boolean userColumn = false;
    boolean scaledColumn = false;

    if (2 == oty) {

      if (MAXSB1MINVAL == scale) {
        if (0 != prec && MAXBINARYPREC != prec) {
          if (prec > 0) {
            scaledColumn = true;
            // Oracle calls it number, but it is really a float
            scale = 0;
            prec = binaryPrecToDecimalPrec(prec);
            if (LOG.isDebugEnabled()) {
              LOG.debug("typeCheck: scaled float column digit prec=" +
                  prec);
            }
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("typeCheck: negative precision oracle column not supported");
            }
            return false;
          }
        }
        else {
          userColumn = true;
          if (LOG.isDebugEnabled()) {
            LOG.debug("typeCheck: unscaled number/float column=" + userColumn);
          }
        }          
      } else if (scale < 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("TypeCheckInfo: oracle negative scale not supported");
        }
        return false;
      } else if (scale > prec) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("typeCheck: oracle scale > oracle precision not supported");
          }
          return false;
      }
    }
    
    switch (fieldType) {
      
    case DATE:  
      if (12 != oty) {
        LOG.debug("typeCheck: hive date must map to oracle date");
        return false;
      }
      break;

    case TIMESTAMP:
      if (180 != oty) {
        LOG.debug("typeCheck: hive timestamp must map to oracle timestamp");
        return false;
      }
      break;

    case DECIMAL:
      if (2 != oty) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: hive decimal must map to oracle number");
        }
        return false;
      }
      
      if (userColumn) {
        break;
      }
      // Example: precision 53 on the converted path gives 16 digits, so a decimal field with
      // precision 18 fails; one with precision 16 still needs scale 0 to pass the next check.
      if (scaledColumn && fieldPrecision > prec) {

        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: hive decimal precision > oracle float precision");
        }
        return false;
      }
      if (fieldScale > scale) {
        LOG.debug("typeCheck: decimal scale " + fieldScale +
                " is > oracle scale " + scale);
        return false;
      }
      break;

    case TINYINT:
    case SMALLINT:
    case INT:
    case BIGINT:
      
      if (2 != oty) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: hive integer types must map to oracle number");
        }
        return false;
      }
      
      if (userColumn) {
        break;
      }
      
      // An INT field needs 10 digits, so a column converted to 16 digits accepts INT but rejects
      // BIGINT, which needs 19.
      if (scaledColumn) {
        final int compPrec = getIntPrec(fieldType);

        if (compPrec > prec) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("typeCheck: hive integer precision > oracle float precision");
          }
          return false;
        }
        break;
      }

      // A plain numeric column needs scale 0 to hold Hive integers; a column with scale 2 is
      // rejected.
      if (scale > 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: hive integer types require oracle scale be zero");
        }
        return false;
      }
      break;

    case FLOAT:
      if (100 != oty) {
        LOG.debug("typeCheck: hive float must map to oracle binary_float");
        return false;
      }
      break;

    case DOUBLE:
      if (101 != oty) {
        LOG.debug("typeCheck: hive double must map to oracle binary_double");
        return false;
      }
      break;

    // A boolean field accepts a boolean-coded column, a character column of size 5 or more (the
    // length of FALSE, one of the two texts typeCheckCharLiteral accepts), or a column with type
    // code 2.
    case BOOLEAN:
      
      if (isBooleanType(oty)) {
        break;
      } if (isCharType(oty)) {
        
        if (dsiz < 5) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("typeCheck: hive boolean requires oracle char/varchar(>=5)");
          }
          return false;
        }
      } else if (!isSupportedNumberType(oty)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: hive boolean requires oracle char/number types");
        }
        return false;
      }
      break;

    case VARCHAR:
    case CHAR:
    case STRING:
      if (!isCharType(oty)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: hive char/oracle non-char type not supported");
        }
        return false;
      }
      break;

    case BINARY:
      if (23 != oty) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: hive binary must map to oracle raw");
        }
        return false;
      }
      break;

    default:
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheck: hive datatype " + fieldType +
                                                    " not supported");
      }
      return false;
    }

    return true;
  }

  /**
   * Checks the literal operands of one column-first predicate and records them by bind ID. Without
   * fetchInit each literal gets a new map entry: a bind keeps its ID, a plain literal takes the
   * next ID from tInfo and is stamped with it, and every literal that is not deferred must have a
   * value that typeCheckLiteral accepts. With fetchInit, existing entries are reused: binds are
   * checked again and their value replaced, while literals keep the stored value. Returning false
   * prunes the predicate.
   */
  static boolean gatherLiterals(final XCatTableInfo tInfo,
                final Optdef opt, final Map<String, ColType> colNameMap,
                final ColumnMap colMap, final Map<Integer, TypeCheckStrInfo> strInfoMap,
                final Map<Integer, Binddef> bindMap, final boolean fetchInit) 
                                                  throws JXADException {

    final List<Opndef> opndefV = opt.getOptopv();

    if (opndefV.isEmpty()) {
      return false;
    }

    // Of the one-operand predicates, only IS TRUE and IS FALSE continue; they have no literal
    // operands, so the loop below does nothing and the result is true.
    if (1 == opndefV.size()) {
      // only allow unary predicate
      if (!isUnaryPredicate(opt)) {
        return false;
      }
      
      // isNULL, isNOTNULL don't have literals
      if (!(isTrueOpt(opt) || isFalseOpt(opt))){
          return false;
        }
    }

    final Opndef opndef0 = opndefV.get(0);

    // A pruned column means the predicate cannot be checked; a live constant in operand 0 means
    // the column-first order is missing, which is an internal error.
    if (isPruned(opndef0)) {
        return false;
      }

    if (isConstant(opndef0) && !isPruned(opndef0)) {
      throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
                "semAnalysisPred: unpruned constant in opn0");
    }

    if (!isColumn(opndef0)) {
      throw new JXADException(JXADException.CODE.INTERNAL,
              HSqlMessage.MSG.GENERAL,
                "semAnalysisPred: opn0 is not a column");
    }

    final String colName = ((Coldef) opndef0).getColumn();

    final ColType atype = colNameMap.get(colName);
    final String hiveName = colMap.getField(colName);
    final XCatFieldSchema colField = tInfo.getField(hiveName);
    
    final int optopvCnt = opndefV.size();

    if (LOG.isDebugEnabled()) {
      LOG.debug("str startId=" + tInfo.getStrIdx());
    }

    for (int i = 1; i < optopvCnt; i++) {

      final Opndef objConst = opndefV.get(i);
      if (!(objConst instanceof Strdef)) {
        throw new JXADException(JXADException.CODE.INTERNAL,
          HSqlMessage.MSG.GENERAL,
            "semAnalysisPred: child is not a Strdef");
      }

      final Strdef constdef = (Strdef) objConst;
      
      if (isStrNull(constdef)) {
        return false;
      }
      
      final boolean deferred = isDeferredBind(constdef);
      final boolean isBind =  isBind(constdef);
      
      if (!fetchInit) {
        final Integer bid;
        
        if (isBind) {
          bid = constdef.getBindID();
        } else {
            bid = tInfo.getIncrStrIdx();
            constdef.setBindID(bid);
          }
        // The entry is stored before the value checks, so a literal that fails them still leaves
        // an entry whose value is null.
        final TypeCheckStrInfo strInfo =
                          new TypeCheckStrInfo(colField.getType().getTypeValue());
        strInfoMap.put(bid, strInfo);

        if (!deferred) {
          if (!isVal(constdef)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("gatherLiterals: Strdef has no value");
            }
            return false;
          }
          
          final Object v = typeCheckLiteral(constdef, atype, colField,
                                      tInfo.isStorageHandler());

          if (null == v) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("gatherLiterals: null value object found");
            }
            return false;
          }
          
          strInfo.setValue(v);
        }
      }
      else {
        
        final Integer bid = constdef.getBindID();
        
        final TypeCheckStrInfo strInfo = strInfoMap.get(bid);

        if (LOG.isDebugEnabled()) {
          LOG.debug("fetchInit gatherLiterals: bind id=" + bid);
        }

        if (isBind) {
          if (!isVal(constdef)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("fetchInit gatherLiterals: Strdef has no value");
            }
            return false;
          }

          final Object v = typeCheckLiteral(constdef, atype, colField,
                                        tInfo.isStorageHandler());
          
          if (null == v) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("fetchInit gatherLiterals: null value object found");
            }
            return false;
          }
          
          if (LOG.isDebugEnabled()) {
            LOG.debug("fetchInit gatherLiterals: bind value=" + v.toString());
          }

          strInfo.setValue(v);
        }
        else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("fetchInit gatherLiterals: lit value=" +
                                    strInfo.getValue().toString());
          }
        }
      }
    }
    return true;
  }

  /**
   * Dispatches on the literal's type code and returns the Java value to store, or null to reject
   * it. A non-boolean literal compared with a boolean Hive field on a non-boolean column goes to
   * typeCheckNonBooleanBoolean before the switch.
   */
  static Object typeCheckLiteral(final Strdef litdef,
                                 final ColType atype,
                                 final XCatFieldSchema schema,
                                 final boolean storageHandler) {
    
    final int litTy = litdef.getDataType();
    final int colTy = atype.getDataType();

    if (252 != litTy &&
        !isBooleanType(colTy) &&
        schema.isBooleanType()) {

      return typeCheckNonBooleanBoolean(litdef, atype, schema);
    }
    
    switch (litTy) {

    case 1:
    case 96:
      return typeCheckCharLiteral(litdef, atype, schema);

    case 2:
    case 100:
    case 101:
      return typeCheckNumLiteral(litdef, atype, schema, storageHandler);

    case 12:
      return typeCheckDateLiteral(litdef, atype, schema);

    case 23:
    case 113:
      return typeCheckBinaryLiteral(litdef, atype, schema);
      
    case 180:
      return typeCheckTimeLiteral(litdef, atype, schema);

    case 252:
      
      return typeCheckBooleanLiteral(litdef, atype, schema);

    default:
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckLiteral: unsupported literal type=" + litTy);
      }
      return null;
    }
  }

  /**
   * Parses the string form with Timestamp.valueOf, which throws IllegalArgumentException for text
   * not in its format; no column or field check is made.
   */
  static Object typeCheckTimeLiteral(final Strdef litdef,
                                     final ColType atype,
                                     final XCatFieldSchema schema) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckTimeLiteral entered");
    }

    return Timestamp.valueOf(litdef.getStrcons());
  }

  /**
   * Parses the string form with Date.valueOf, which throws IllegalArgumentException for text not
   * in yyyy-mm-dd form; no column or field check is made.
   */
  static Object typeCheckDateLiteral(final Strdef litdef,
                                     final ColType atype,
                                     final XCatFieldSchema schema) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckDateLiteral entered");
    }

    return Date.valueOf(litdef.getStrcons());
  }

  /**
   * Accepts a binary literal only for a BINARY Hive field on a column with type code 23 or 113,
   * and returns the bytes from the base64 form; a literal with only a string form gives null.
   */
  static Object typeCheckBinaryLiteral(final Strdef litdef,
                                       final ColType atype,
                                       final XCatFieldSchema schema) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckBinaryLiteral entered");
    }

    final int colTy = atype.getDataType();

    if (!(schema.getType() == XCatFieldType.BINARY && 
          (23 == colTy ||
          113 == colTy))) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckBinaryLiteral: binary literal requires raw");
      }
      return null;
    }
    
    final byte[] b64Cons = litdef.getB64Cons();
          
    if (null != b64Cons) {
        
      byte[] bytes = getB64Decoded(b64Cons);
      if (LOG.isDebugEnabled()) {
        LOG.debug("getB64Cons: hex retr " + 
                   MiscUtils.toUpperHexString(bytes));
      }
      return bytes;
    }
    return null;
  }
  
  /**
   * Lower-cases the literal, so true or false in any case is accepted, but only when the field,
   * the column and the literal are all boolean-typed.
   */
  static Object typeCheckBooleanLiteral(final Strdef litdef,
                                        final ColType atype,
                                        final XCatFieldSchema schema) {

    String booleanLiteral = getStrConstant(litdef).toLowerCase();
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckBooleanLiteral=" + booleanLiteral);
    }
    if (schema.isBooleanType() && isBooleanType(atype.getDataType()) &&
        252 == litdef.getDataType().intValue() && 
        null != booleanLiteral) {

      if ("true".equals(booleanLiteral)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheckBooleanLiteral returns is TRUE");
        }
        return Boolean.TRUE;
      }
      else if ("false".equals(booleanLiteral)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheckBooleanLiteral returns is FALSE");
        }
        return Boolean.FALSE;
      }

      return null;
    } 
    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckBooleanLiteral fails, xaddoc issue");
    }
    return null;
  }

  /**
   * Character columns need exactly TRUE or FALSE in upper case, and every other column type needs
   * 1 or 0; anything else gives null.
   */
  static Object typeCheckNonBooleanBoolean(final Strdef litdef,
          final ColType atype, final XCatFieldSchema schema) {

    String numberLiteral = getStrConstant(litdef);
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckNonBooleanBoolean=" + numberLiteral);
    }

    if (isCharType(atype.getDataType())) {
      if ("TRUE".equals(numberLiteral)) {
        return Boolean.TRUE;
      }
      else if ("FALSE".equals(numberLiteral)) {
        return Boolean.FALSE;
      }
    }
    else {
      
      if ("1".equals(numberLiteral)) {
        return Boolean.TRUE;
      }
      else if ("0".equals(numberLiteral)) {
          return Boolean.FALSE;
      }
    }
    return null;
  }

  /**
   * For a storage-handler table, moves a literal to the field's own integer type when it fits: 5
   * on an INT field becomes Integer 5 instead of Byte 5. If it does not fit, the narrow number
   * passed in is returned, so 200 on a TINYINT field stays Short 200.
   */
  static Number getIntegerValue(XCatFieldSchema schema, long longNum, Number number) { 

    switch (schema.getType()) {
      case TINYINT:
        if (longNum >= LONG_BYTE_MIN_VALUE &&
            longNum <= LONG_BYTE_MAX_VALUE) {
          number = (byte)longNum; 
        }
        break;
      case SMALLINT:
        if (longNum >= LONG_SHORT_MIN_VALUE &&
            longNum <= LONG_SHORT_MAX_VALUE) {
          number = (short)longNum; 
        }
        break;
      case INT:
        if (longNum >= LONG_INT_MIN_VALUE &&
            longNum <= LONG_INT_MAX_VALUE) {
          number = (int)longNum; 
        }
        break;
      case BIGINT:
        number = longNum;
        break;
      default:
        break;
    }
    return number;
  } 

  /**
   * Checks a numeric literal against its column and field and returns the value to store: Double
   * for code 101, the original text for code 100 once it parses as a float, Boolean for a boolean
   * field, the narrowest integer box for integer fields, or a BigDecimal for decimals. Returns
   * null when the column is character-typed or the literal does not parse or does not fit.
   */
  static Object typeCheckNumLiteral(final Strdef litdef,
                                    final ColType atype,
                                    final XCatFieldSchema schema,
                                    boolean storageHandler) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckNumLiteral entered");
    }
    final int colTy = atype.getDataType();
    int columnPrecision = atype.getPrecision();
    int columnScale = atype.getScale();
    final int fieldScale = schema.getScale();
    final int fieldPrecision = schema.getPrecision();
    final int vty = litdef.getDataType();
    
    if (isCharType(colTy)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("number literal cannot map to oracle char");
      }
      return null;
    }

    String numberLiteral = getStrConstant(litdef);

    if (null == numberLiteral) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckNumLiteral: null literal");
      }
      return null;
    }
    
    if (100 == vty ||
        101 == vty ) {
      try {
        
        if (101 == vty) {
        return Double.valueOf(numberLiteral);
        }
        else {
          // The float is parsed only to validate the text; the text is what is stored, and
          // OpnToExprNode converts it to Float later unless useFloatLiteral is set.
          Float.valueOf(numberLiteral);
          return numberLiteral;
          }
      }
      catch (NumberFormatException nfExc) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheckNumLiteral: float/double literal " +
                                  numberLiteral + " cannot be parsed");
        }
        return null;        
      }
    }
    
    boolean unscaledColumn = false;
    boolean scaledColumn = false;

    // Same normalization as in typeCheck, except that a negative precision on the MAXSB1MINVAL
    // path leaves both flags false and the scale unchanged instead of rejecting.
    if (2 == colTy && MAXSB1MINVAL == columnScale) {
      if (0 != columnPrecision && MAXBINARYPREC != columnPrecision) {
        if (columnPrecision > 0) {
          scaledColumn = true;
          // Oracle calls it number, but it is really a float
          columnScale = 0;
          columnPrecision = binaryPrecToDecimalPrec(columnPrecision);
          if (LOG.isDebugEnabled()) {
            LOG.debug("typeCheckNumLiteral: scaled float column found");
          }
        }
      }
      else {
        unscaledColumn = true;
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheck: unscaled number/float column found");
        }
      }          
    }
    
    final BigDecimal bd;
    try {
      bd = new BigDecimal(numberLiteral);

    } catch (NumberFormatException nfExc) {
      if (LOG.isDebugEnabled()) {      
        LOG.debug("typeCheckNumLiteral: " +
                          " literal cannot be parsed by BigDecimal");
      }
      return null;
    }
    
    final int literalScale = bd.scale();
    final int literalPrecision = bd.precision();
    
    if (LOG.isDebugEnabled()) {
      final int sig = bd.signum();
      LOG.debug("typeCheckNumLiteral colPrec=" + columnPrecision +
              " colScale=" + columnScale +
              " fldPrec=" + fieldPrecision +
              " fldScale=" + fieldScale);
      LOG.debug("typeCheckNumLiteral strcons  BD value=" +
              bd.toString() + " prec=" +
              literalPrecision +
              " scale=" + literalScale +
              " signum=" + sig +
              " leftPrec=" + (literalPrecision-literalScale));
    }
    
    if (!schema.isNumberType()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckNumLiteral: field type " + 
          schema.getTypeName() + " not supported ");
      }
      return null;
    }

    final XCatFieldType fieldType = schema.getType();

    // Only 0 and 1 map to Boolean: 2 gives null, and a fractional value such as 1.5 fails
    // byteValueExact and gives null.
    if (fieldType == XCatFieldType.BOOLEAN) {
      byte byteVal;

      try {
        byteVal = bd.byteValueExact();
      }
      catch (ArithmeticException aExc) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheckNumLiteral: boolean does not fit into hive tinyint");
        }
        return null;
      }
      if (0 == byteVal) {
        return Boolean.FALSE;
      }
      else if (1 == byteVal) {
        return Boolean.TRUE;
      }
      return null;
    }
    else if (schema.isIntegerType()) {
      // Any scale is rejected for integer fields, even in 1.0, whose BigDecimal scale is 1.
      if (0 != literalScale) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheckNumLiteral scale and integer not supported");
        }
        return null;
      }
      long longNum = 0;
      Number number = null;
      try {
        // Picks the smallest box that holds the value: 100 gives Byte, 200 Short, 40000 Integer
        // and 3000000000 Long. A value beyond long makes longValueExact throw, and the literal is
        // rejected.
        longNum = bd.longValueExact();
        // convert long
        if (longNum < LONG_BYTE_MIN_VALUE ||
            longNum > LONG_BYTE_MAX_VALUE) {
          if (longNum < LONG_SHORT_MIN_VALUE ||
              longNum > LONG_SHORT_MAX_VALUE) {
            if (longNum < LONG_INT_MIN_VALUE ||
                longNum > LONG_INT_MAX_VALUE) {
              number = longNum;
            }
            else {
              number = (int)longNum; 
            }
          }
          else {
            number = (short)longNum; 
          }
        }
        else {
          number = (byte)longNum; 
        }
      }
      catch (ArithmeticException aExc) {
        number = null;
      }
      if (null != number) {
        if (storageHandler) {
          return getIntegerValue(schema, longNum, number);
        } else {
          return number;
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckNumLiteral: " +
                          " literal does not fit into java primitive");
      }
    }
    else if (fieldType == XCatFieldType.DECIMAL) {
      // An unconstrained column accepts any decimal literal; otherwise both integer digits and
      // scale must fit the column and the field. Example: 123.45 has 3 integer digits and scale 2,
      // so it fits a column of precision 5 and scale 2 but not a decimal(4,2) field, which allows
      // 2 integer digits.
      if (unscaledColumn) {
        return bd;
      }
      final int columnLeftPrecision = columnPrecision-columnScale;
      final int schemaLeftPrecision = fieldPrecision-fieldScale;
      final int literalLeftPrecision = literalPrecision-literalScale;
      
      if (literalLeftPrecision > columnLeftPrecision ||
          literalLeftPrecision > schemaLeftPrecision) {
        if (LOG.isDebugEnabled()) {          
          LOG.debug("typeCheckNumLiteral literal left precision to large");
        }
        
        return null;
      }
      if (literalScale > columnScale ||
          literalScale > fieldScale) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheckNumLiteral literal scale to large");
        }

        return null;
      }
      
      return bd;
    }    
    
    return null;
  }

  /**
   * Requires a character column, a field that is not a number type, and a non-empty literal no
   * longer than the column's data size. Then a STRING field returns it, a BOOLEAN field needs
   * exactly TRUE or FALSE, and other fields need it no longer than the field's data size: abcd
   * fits a column of size 10 but not a varchar(3) field.
   */
  static Object typeCheckCharLiteral(final Strdef litdef,
                                     final ColType atype,
                                     final XCatFieldSchema schema) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckCharLiteral entered");
    }
    final int vty = litdef.getDataType();
    final int colTy = atype.getDataType();

    if (LOG.isDebugEnabled()) {
      LOG.debug("typeCheckCharLiteral dty=" + vty);
    }
    
    final int dsiz = atype.getDataSize();
    final int fdatasiz = schema.getDataSize();

    String strVal = getStrConstant(litdef);

    if (!isCharType(colTy)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckCharLiteral: char literal cannot map to orache char");
      }
      return null;
    }

    if (schema.isNumberType()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckCharLiteral: char literal cannot be mapped to number field");
      }
      return null;
    }

    if (null == strVal || 0 == strVal.length()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckCharLiteral: char literal null or empty");
      }
      return null;
    }

    if (strVal.length() > dsiz) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckCharLiteral: char literal size greater than oracle column datasize");
      }
      return null;
    }

    final XCatFieldType fieldType = schema.getType();

    if (fieldType == XCatFieldType.STRING) {
      return strVal;
    }
    else if (fieldType == XCatFieldType.BOOLEAN) {
      if (!("FALSE".equals(strVal) || "TRUE".equals(strVal))) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("typeCheckCharLiteral: char literal size greater than boolean");
        }
        return null;
      }
      return strVal;
    }

    if (strVal.length() > fdatasiz) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("typeCheckCharLiteral: char literal size greater than field datasize");
      }
      return null;
    }
    return strVal;
  }

  /**
   * Read-only client that copies the fromMap entry for every bind ID found in the tree into toMap;
   * IDs with no entry are skipped, and entries already in toMap under the same ID are replaced.
   */
  static class CopyStrMap extends OpnClientBase implements VisitApplyOpn {

    private final Map<Integer, TypeCheckStrInfo> fromMap;
    private final Map<Integer, TypeCheckStrInfo> toMap;

    public CopyStrMap(final Map<Integer, TypeCheckStrInfo> fromMap,
                      final Map<Integer, TypeCheckStrInfo> toMap) {
      this.fromMap = fromMap;
      this.toMap = toMap;
    }
    
    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
      
      if (isConstant(opndef)) {
        final Integer bid = ((Strdef) opndef).getBindID();
        if (null != bid) {
          final TypeCheckStrInfo strInfo = fromMap.get(bid);
          if (null != strInfo) {
            toMap.put(bid, strInfo);           
          }
        }
      }
      return null;
    }  
  }

  /**
   * Throws for a null tree; returns false when the visit fails, in which case toMap may already
   * hold some of the entries.
   */
  static boolean copyStrInfoMap(final Opndef opndef,
                        final Map<Integer, TypeCheckStrInfo> fromMap,
                        final Map<Integer, TypeCheckStrInfo> toMap)
                   throws JXADException {

    if (null == opndef) {
      throw new IllegalArgumentException("null filter");
    }

    try {
      final CopyStrMap cpStrMap = new CopyStrMap(fromMap, toMap);
      final OpnVisitor opnV = new OpnVisitor(cpStrMap, true);
      opnV.dfsVisit(opndef);
    }
    catch (JXADException jExc) {
      return false;
    }
    return true;
  }
  
  /**
   * Read-only client collecting the Hive field schema of every column the tree refers to, once per
   * field name; columns with no schema are skipped.
   */
  static class GetFields extends OpnClientBase implements VisitApplyOpn {

    private final XCatTableInfo tInfo;
    private final ColumnMap colMap;
    private final Map<String, XCatFieldSchema> fieldMap;

    public GetFields(final XCatTableInfo tInfo, final int numCols,
                     final ColumnMap colMap) {
      this.tInfo = tInfo;
      this.colMap = colMap;
      fieldMap = new HashMap<String, XCatFieldSchema>(numCols);
    }

    /**
     * The list follows HashMap value order, not the order in which the columns appear in the
     * filter.
     */
    public List<XCatFieldSchema> getFields() {
      return Collections.unmodifiableList(new ArrayList<XCatFieldSchema>(fieldMap.values()));
    }
    
    @Override
    public Object postApply(final Opndef opndef, final Stack<Optdef> stack,
                            final List<Object> childVec) throws JXADException {
      
      if (isColumn(opndef)) {

        final String colName = ((Coldef) opndef).getColumn();

        XCatFieldSchema schema =
                tInfo.getField(colMap.getField(colName));

        if (null != schema &&
            !(fieldMap.containsKey(schema.getName()))) {
          fieldMap.put(schema.getName(), schema);        
        }
      }
      
      return null;
    }
  }

  /**
   * Builds an XCatSchema from the fields used by the filter, or returns null when the visit fails.
   */
  static XCatSchema getSchemaFromFilter(final Opndef opndef,
        final XCatTableInfo tInfo, final int numCols, final ColumnMap colMap) {
    

    if (null == opndef) {
      throw new IllegalArgumentException("null filter");
    }

    try {
      final GetFields gFields = new GetFields(tInfo, numCols, colMap);
      final OpnVisitor opnV = new OpnVisitor(gFields, true);
      opnV.dfsVisit(opndef);

      return new XCatSchema(gFields.getFields(), false);
    }
    catch (JXADException jxExc) {
      return null;
    }
  }
  
  /**
   * Only a trailing space character counts: 'ab ' is true, while a trailing tab is not.
   */
  private static boolean hasTrailingSpace(final String literal) {
    
    boolean hasBlank = false;

    if (literal.length() > 0) {

      char lastChar = literal.charAt(literal.length() - 1);

      if ((lastChar) == ' ') {
        hasBlank = true;
      }
    }
    
    return hasBlank;
  }
  
  /**
   * Partition info decides when present; otherwise the table's flag is used, and with neither the
   * answer is false.
   */
  private static boolean hasParquet(XCatTableInfo tInfo, XCatPartInfo pInfo) {
    boolean hasParquet = false;
    if (null != pInfo) {
      hasParquet = pInfo.isHiveParquetInfm(); 
    }
    else if (null != tInfo) {
      hasParquet = tInfo.hasParquetPartitions();
    }
    
    return hasParquet;
  }
  
  /**
   * Same rule as hasParquet, applied to the ORC flags.
   */
  private static boolean hasOrc(XCatTableInfo tInfo, XCatPartInfo pInfo) {
    boolean hasOrc = false;
    if (null != pInfo) {
       hasOrc = pInfo.isHiveOrcInfm(); 
    }
    else if (null != tInfo) {
      hasOrc = tInfo.hasOrcPartitions();
    }
    
    return hasOrc;
  }
  
  /**
   * Double and Float are compared with zero, so -0.0 counts as negative; other numbers use the
   * sign of longValue.
   */
  private static int getNumberSign(final Number n) {
    
    if (null == n) {
      throw new IllegalArgumentException("null Number");
    }
    int sign = 0;
    if (n instanceof Double) {
      sign =  Double.compare(n.doubleValue(), 0d);
    }
    else if (n instanceof Float) {
      sign = Float.compare(n.floatValue(), 0f);
    }
    else {
      sign = Long.signum(n.longValue());
    }
    return sign;
  }

  /**
   * Joins two function nodes with a new AND node.
   */
  private static ExprNodeGenericFuncDesc getAndExpr(final ExprNodeGenericFuncDesc lnode,
                                                    final ExprNodeGenericFuncDesc rnode) {
    final List<ExprNodeDesc> lrPair = new ArrayList<ExprNodeDesc>(2);
    lrPair.add(lnode);
    lrPair.add(rnode);
          
    return new ExprNodeGenericFuncDesc(
                      TypeInfoFactory.booleanTypeInfo,
                      new GenericUDFOPAnd(),
                      lrPair);
  }
  
  /**
   * Pairs an existing comparison with a new one on the same column to form a closed range. The new
   * node compares a clone of the column with newVal; a new <= goes on the right and any other goes
   * on the left, so the result reads lower bound AND upper bound. Returns null unless the
   * expression has two operands with a column first.
   */
  private static ExprNodeGenericFuncDesc getHbaseRangeExpr(
        final ExprNodeGenericFuncDesc expr, final Number newVal,
        final GenericUDF udf) {
    
    
    List<ExprNodeDesc> exprNodeV = expr.getChildren();
    
    if (2 != exprNodeV.size()) {
      return null;
    }
    ExprNodeDesc firstNodeCol = exprNodeV.get(0);

    if (!(firstNodeCol instanceof ExprNodeColumnDesc)) {
      return null;
    }
        
    ExprNodeConstantDesc cnstDesc = new ExprNodeConstantDesc(newVal);
    final List<ExprNodeDesc> lrPair = new ArrayList<ExprNodeDesc>(2);
    lrPair.add(firstNodeCol.clone());
    lrPair.add(cnstDesc);
          
    ExprNodeGenericFuncDesc genExp =
              new ExprNodeGenericFuncDesc(
                      TypeInfoFactory.booleanTypeInfo,
                      udf,
                      lrPair);
    final ExprNodeGenericFuncDesc lnode;
    final ExprNodeGenericFuncDesc rnode;
    
    if (udf instanceof GenericUDFOPEqualOrLessThan) {
      lnode = expr;
      rnode = genExp;
    }
    else {  
      rnode = expr;
      lnode = genExp;
    }
    
    final ExprNodeGenericFuncDesc andExpr = getAndExpr(lnode, rnode);

    if (LOG.isDebugEnabled()) {
      LOG.debug("new hbase expr=" + andExpr.getExprString());
      LOG.debug("new hbase expr=" + andExpr.toString());
    }
    return andExpr;
  }

  // hbase key range: both bounds must have the same sign
  private static boolean verifyHBaseRange(final ExprNodeGenericFuncDesc expr) {
    
    // Accepts only an AND of two comparisons whose second operands are numeric constants, and both
    // must be 0 or above or both negative: key >= 5 AND key <= 10 passes, key >= -5 AND key <= 10
    // fails.
    if (!(expr.getGenericUDF() instanceof GenericUDFOPAnd)) {
      return false;
    }
    final List<ExprNodeDesc> exprDV = expr.getChildren();
    if (2 != exprDV.size()) {
      return false;
    }

    final ExprNodeDesc lhs = exprDV.get(0);
    final ExprNodeDesc rhs = exprDV.get(1);

    if (!(lhs instanceof ExprNodeGenericFuncDesc)) {
      return false;
    }
    if (!(rhs instanceof ExprNodeGenericFuncDesc)) {
      return false;
    }
    
    int lhsSign = -2;
    int rhsSign = -2;

    final List<ExprNodeDesc> lhsCVec =
                            ((ExprNodeGenericFuncDesc) lhs).getChildren();
    if (2 != lhsCVec.size()) {
      return false;
    }
    final ExprNodeDesc lnode = lhsCVec.get(1);
    if (!(lnode instanceof ExprNodeConstantDesc)) {
      return false;
    }

    final Object lhsObj = ((ExprNodeConstantDesc) lnode).getValue();

    if (null == lhsObj || !(lhsObj instanceof Number)) {
      return false;
    }

    lhsSign = getNumberSign((Number) lhsObj);
    
    final List<ExprNodeDesc> rhsCVec =
                          ((ExprNodeGenericFuncDesc) rhs).getChildren();
    if (2 != rhsCVec.size()) {
      return false;
    }
    final ExprNodeDesc rnode = rhsCVec.get(1);
    if (!(rnode instanceof ExprNodeConstantDesc)) {
      return false;
    }

    final Object rhsObj = ((ExprNodeConstantDesc) rnode).getValue();

    if (null == rhsObj || !(rhsObj instanceof Number)) {
      return false;
    }

    rhsSign = getNumberSign((Number) rhsObj);
    
    if ((lhsSign >= 0 && rhsSign >= 0) ||
        (-1 == lhsSign && -1 == rhsSign)) {
      return true;
    }
    
    if (LOG.isDebugEnabled()) {      
      LOG.debug("hbase range predicate crosses range boundary");
    }
    return false;
  }

  // key >= val1, key > val1  => rewrite to key >= val && key <= maxVal
  // key <= val2, key < val2  => rewrite to key <= val && key >= minVal
  private static boolean getRewrittenHBaseRange(final ExprNodeGenericFuncDesc expr,
                        final XCatFieldType keyFieldType,
                        final List<ExprNodeDesc> results) {
    
    // A lower bound must be 0 or above and an upper bound negative, otherwise the result is false.
    // Example on an INT key: key > 10 gives (key > 10) AND (key <= the type's maximum), and key <
    // -3 gives (key >= the minimum) AND (key < -3). The finally block adds the new node to results
    // whenever one was built.
    final GenericUDF gudf = expr.getGenericUDF();
    final List<ExprNodeDesc> exprNodeV = expr.getChildren();
    if (2 != exprNodeV.size()) {
      return false;
    }
    final ExprNodeDesc secondNode = exprNodeV.get(1);

    if (!(secondNode instanceof ExprNodeConstantDesc)) {
      return false;
    }

    final Object newKeyObj = ((ExprNodeConstantDesc) secondNode).getValue();

    if (null == newKeyObj || !(newKeyObj instanceof Number)) {
      return false;
    }

    final int nodeSign = getNumberSign((Number) newKeyObj);

    ExprNodeGenericFuncDesc finalNode = null;
    
    try {    
      if (gudf instanceof GenericUDFOPEqualOrGreaterThan ||
          gudf instanceof GenericUDFOPGreaterThan) {
        
        if (-1 == nodeSign) {
          return false;
        }
        
        final Number number = XCatFieldSchema.getMaxNumber(keyFieldType);

        // Throws when XCatFieldSchema has no bound for the key type.
        if (null == number) {
          throw new IllegalStateException("unsupported field type=" +
                                           keyFieldType.toString());
        }
        finalNode = getHbaseRangeExpr(expr, number,
                      new GenericUDFOPEqualOrLessThan());
        return null != finalNode;
      }
      else if (gudf instanceof GenericUDFOPEqualOrLessThan ||
               gudf instanceof GenericUDFOPLessThan) {
        
        if (-1 != nodeSign) {
          return false;
        }
        
        final Number number = XCatFieldSchema.getMinNumber(keyFieldType);
        if (null == number) {
          throw new IllegalStateException("unsupported field type=" +
                                           keyFieldType.toString());
        }
        finalNode = getHbaseRangeExpr(expr, number,
                            new GenericUDFOPEqualOrGreaterThan());
        return null != finalNode;
      }
      return false;
      
    } finally {
      if (null != finalNode) {
        results.add(finalNode);
      }
    }
  }

  /**
   * Decompose expression into hbase range pushed predicate and residual  
   * @param expr hive expr optionally rewritten as all column predicates
   * @param results hive expr 
   */
  public static boolean getRewrittenHBasePredicates(final ExprNodeGenericFuncDesc expr,
                        final XCatFieldType keyFieldType,
                        final List<ExprNodeDesc> results) {

    // Equality needs no rewrite and leaves results empty; an AND is only verified; a single bound
    // is rewritten into one range in results; any other operator returns false.
    if (null == results) {
      throw new IllegalArgumentException("null exprOut");
    }
    if (null == keyFieldType) {
      throw new IllegalArgumentException("null keyFieldType");
    }

    results.clear();

    if (isEqualsPred(expr)) {
      return true;
    }
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("hbase filter:  expr.getExprString=" + expr.getExprString() +
        " expr.toString=" + expr.toString());
    }
    
    final GenericUDF gudf = expr.getGenericUDF();
    
    if (gudf instanceof GenericUDFOPAnd) {
      return verifyHBaseRange(expr);
    } else if (gudf instanceof GenericUDFOPEqualOrGreaterThan ||
               gudf instanceof GenericUDFOPGreaterThan ||
               gudf instanceof GenericUDFOPEqualOrLessThan ||
               gudf instanceof GenericUDFOPLessThan) {
      return getRewrittenHBaseRange(expr, keyFieldType, results);
    }

    return false;
  }

  /**
   * Returns the key column mapping from the SerDe parameters, or null when the parameters or the
   * mapping are absent.
   */
  public static ColumnMapping getHBaseKey(final HBaseSerDe hbaseSerDe) {

    if (null == hbaseSerDe) {
      throw new IllegalArgumentException("null hbase serde");
    }

    final HBaseSerDeParameters hbaseSerDeParams =
                              hbaseSerDe.getHBaseSerdeParam();
    if (null == hbaseSerDeParams) {
      return null;
    }

    final ColumnMapping keyMapping =
                              hbaseSerDeParams.getKeyColumnMapping(); 

    if (null == keyMapping) {
      return null;
    }

    if (LOG.isDebugEnabled()) {
      final TypeInfo typeInfo = keyMapping.getColumnType();
      int bsize = 0;
      List<Boolean> bstore = keyMapping.getBinaryStorage();
      if (null != bstore) {
        bsize = bstore.size();
      }
      LOG.debug("hbase key column name=" + keyMapping.getColumnName() + 
            " hive typeName=" + typeInfo.getTypeName() +
            " hive type catagory=" + typeInfo.getCategory() +
            " key index=" + hbaseSerDeParams.getKeyIndex() +
            " binaryStorage size=" + bsize);
    }
    return keyMapping;
  }

  /**
   * True only when there is exactly one storage flag and it is true.
   */
  public static boolean isHBasePrimitiveBinaryKey(
                            final ColumnMapping keyMapping) {

    List<Boolean> bstore = keyMapping.getBinaryStorage();
    if (null == bstore) {
      return false;
    }

    final boolean isBinaryKey = (1 == bstore.size() &&
                                 bstore.get(0).booleanValue());
    if (LOG.isDebugEnabled()) {
      LOG.debug("hbase key is binary key=" + isBinaryKey);
    }           
    
    return isBinaryKey;
  }
  
  /**
   * Returns the Hive numeric type of a primitive key, or null for a null mapping, a decimal key or
   * a non-numeric type; a non-primitive key throws.
   */
  public static XCatFieldType getHBaseKeyPrimitiveNumberFieldType(
                          final ColumnMapping keyMapping) {

    if (null == keyMapping) {
      return null;
    }

    final TypeInfo  typeInfo = keyMapping.getColumnType();
    if (Category.PRIMITIVE != typeInfo.getCategory()) {
      throw new IllegalArgumentException("hbase key must be primitive");
    }
    
    final String typeName = typeInfo.getTypeName();
    final String primTypeName =
                          ((PrimitiveTypeInfo) typeInfo).getTypeName();
    
    if (primTypeName.startsWith("decimal")) {
      // decimal keys are not rewritten
      return null;
    }

    final XCatFieldType  hiveNumType = XCatFieldType
                    .getType(XCatFieldSchema.NUM_TYPES, typeName);
    
    if (XCatFieldType.UNKNOWN == hiveNumType) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("hbase non-number key column name=" +
            keyMapping.getColumnName() + " hive type" +
          hiveNumType.toString());
      }
      return null;
     }
    
    return hiveNumType;
  }

  /** 
   * @param expr predicate
   * @return true if its == pred
   */
  public static boolean isEqualsPred(final ExprNodeGenericFuncDesc expr) {
    
    return (expr.getGenericUDF() instanceof GenericUDFOPEqual);
  }
  
  public static boolean isHBaseKeyPrimitive(ColumnMapping keyMapping) {
    if (null != keyMapping) {
      return (Category.PRIMITIVE == keyMapping.getColumnType().getCategory());
    }
    return false;
  }
  
  /**
   * Narrows what Hive's HBase handler pushed down, when asked to. Returns null when nothing usable
   * was pushed, the pushed predicate is not a function call, or the rewrite check fails. With
   * useRewrite, a non-equality predicate on a single binary numeric key is checked on a clone, and
   * a rewritten single range is decomposed again by the handler; in all other cases the given
   * decomposition is returned unchanged.
   */
  public static DecomposedPredicate adjustHBaseDecomposed(
    final JobConf conf, 
    final HiveStoragePredicateHandler predicateHandler,
    final HBaseSerDe hbaseSerDe,
    final ColumnMapping keyMapping,
    DecomposedPredicate decomposed,
    boolean useRewrite) throws JXADException {
    
    if (null == hbaseSerDe || null == decomposed ||
        null == decomposed.pushedPredicate) {
      return null;
    }
    
    final ExprNodeGenericFuncDesc pushdownExpr = (decomposed.pushedPredicate instanceof
            ExprNodeGenericFuncDesc)
            ? (ExprNodeGenericFuncDesc) decomposed.pushedPredicate : null;
          
    if (null == pushdownExpr) {
      return null;
    }
    
    if (useRewrite && !isEqualsPred(pushdownExpr) &&
        isHBasePrimitiveBinaryKey(keyMapping)) {
      
      final XCatFieldType fieldType = PredUtils.getHBaseKeyPrimitiveNumberFieldType(keyMapping);
      if (null != fieldType) {
        List<ExprNodeDesc> singleColRange = new ArrayList<ExprNodeDesc>(1);

        ExprNodeGenericFuncDesc expr =
                     (ExprNodeGenericFuncDesc) pushdownExpr.clone();

        if (!getRewrittenHBasePredicates(expr, fieldType, singleColRange)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("hbase pred sem check failed");
          }
          
          return null;
        }
        
        // Only a single bound produces an entry here; an accepted AND range leaves the list empty,
        // and the original decomposition is kept.
        if (1 == singleColRange.size()) {
          ExprNodeDesc singleColExpr = singleColRange.get(0);
          
          if (null != singleColExpr) {
            decomposed = predicateHandler.decomposePredicate(conf, hbaseSerDe,
                            singleColExpr);
            
            if (null == decomposed.pushedPredicate) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("2nd hbase decompose fails");
              }
              return null;
            }
          }
        }
      }
    }
    return decomposed;
  }
  
  /**
   * Drops the parts of a pushed predicate that use columns outside colNames. AND drops such
   * operands. OR is dropped whole if any operand is dropped, else keeps its reduced operands. NOT
   * is always dropped. A comparison is kept only when every argument is a listed column or a
   * constant. pruned is set whenever something is dropped and is never reset. Children of AND and
   * OR must be function nodes.
   */
  public static ExprNodeGenericFuncDesc pruneHivePPDTree(
                                        final ExprNodeGenericFuncDesc gfd,
                                        final Set<String> colNames,
                                        final MutableBoolean pruned) {
    
    final List<ExprNodeDesc> exprNodeV = gfd.getChildren();
    final Class<?> gfdCls = gfd.getGenericUDF().getClass();
    if (gfdCls  == GenericUDFOPAnd.class) {
      List<ExprNodeDesc> exprChildren =
                    new ArrayList<ExprNodeDesc>(exprNodeV.size());
      boolean allProjected = true; 
      
      for (ExprNodeDesc child : exprNodeV) {
        ExprNodeGenericFuncDesc expr = pruneHivePPDTree(
              (ExprNodeGenericFuncDesc) child, colNames, pruned);
        // Compared by identity: a child counts as changed when its recursive call returned a
        // different node or null.
        if (expr != child) {
          allProjected = false; 
        }
        if (null != expr) {
          exprChildren.add(expr);
        }
      }
      
      // Nothing was dropped, so the original node is returned untouched.
      if (allProjected) {
        return gfd;
      }
      
      pruned.setValue(true);
      // With two or more survivors, the AND node itself is edited in place; a single survivor
      // replaces it. Example: AND(a > 1, b < 2) with colNames {a} returns the a > 1 node.
      switch (exprChildren.size()) {
      case 0:
        return null;
      case 1:
        return (ExprNodeGenericFuncDesc) exprChildren.get(0);
      default:
        gfd.setChildren(exprChildren);
        return gfd;
      }
      
    } else if (gfdCls  == GenericUDFOPOr.class) {
      List<ExprNodeDesc> exprChildren =
                    new ArrayList<ExprNodeDesc>(exprNodeV.size());
    
      for (ExprNodeDesc child : exprNodeV) {
        ExprNodeGenericFuncDesc expr = pruneHivePPDTree(
              (ExprNodeGenericFuncDesc) child, colNames, pruned);
        
        if (null == expr) {
          pruned.setValue(true);
          return null;
        }
        // A reduced operand takes the place of the original one.
        exprChildren.add(expr);
      }
      // setChildren edits the original OR node.
      gfd.setChildren(exprChildren);
      return gfd;

    } else if (gfdCls  == GenericUDFOPNot.class) {

      pruned.setValue(true);
      return null;
    }
    
    // Column names are lower-cased before the lookup, so colNames must hold lower-case names; any
    // operand that is neither a column nor a constant, such as a nested function, drops the
    // comparison.
    for(ExprNodeDesc child : exprNodeV) {
      
      if (child instanceof ExprNodeColumnDesc) {

          String lowercasecol =
            ((ExprNodeColumnDesc) child).getColumn().toLowerCase();

          if (!colNames.contains(lowercasecol)) {
            pruned.setValue(true);
            return null;
          }
      } else if (!(child instanceof ExprNodeConstantDesc)) {
        LOG.debug(child.getClass() + " not supported");
        pruned.setValue(true);
        return null;
      }
    }
    return gfd;
  }
  
  /**
   * Builds a Hive converter from a Java String inspector to the Java Date or Timestamp inspector;
   * any other category throws.
   */
  private static ObjectInspectorConverters.Converter getStringConverter(
        final PrimitiveCategory primitiveCategory,
        final JavaStringObjectInspector inspector) throws JXADException {
    
    final AbstractPrimitiveJavaObjectInspector javaOI =
          PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(primitiveCategory);
    final ObjectInspectorConverters.Converter converter;
    switch (primitiveCategory) {
      case DATE:
        
        if (LOG.isDebugEnabled()) {
          LOG.debug("getStringConverter: date");
        }
        converter =
            new PrimitiveObjectInspectorConverter.DateConverter(
              inspector, (JavaDateObjectInspector) javaOI);
        break;
      case TIMESTAMP:
        if (LOG.isDebugEnabled()) {
          LOG.debug("getStringConverter: timestamp");
        }
        converter =
            new PrimitiveObjectInspectorConverter.TimestampConverter(
              inspector, (JavaTimestampObjectInspector) javaOI);
        break;
      default:
        throw new JXADException(JXADException.CODE.INTERNAL,
          HSqlMessage.MSG.GENERAL,
            "PrimitiveCategory converter not suppprted");
    }
    return converter;
  }

  private static Object getObjForPrimitiveCategory(
        final PrimitiveCategory primitiveCategory,
        final String constant) throws JXADException {
    
    // A new converter is created on every call.
    @SuppressWarnings("deprecation")
    ObjectInspectorConverters.Converter converter = getStringConverter(
                        primitiveCategory,
                        (JavaStringObjectInspector)
                        PrimitiveObjectInspectorFactory
                        .getPrimitiveJavaObjectInspector(PrimitiveCategory.STRING)
                        );
    
    return converter.convert(constant);
  }

  public static Object getDateObjFromString(final String constant)
                                               throws JXADException {
    return getObjForPrimitiveCategory(PrimitiveCategory.DATE, constant);
  }
  
  public static Object getTimestampObjFromString(final String constant)
                                                    throws JXADException {
    return getObjForPrimitiveCategory(PrimitiveCategory.TIMESTAMP, constant);
  }

  /**
   * Computed once at class load: true when Hive's boolean parsing reads the mixed-case text FaLsE
   * as false. OpnToPpr keeps boolean partition columns only when this is true.
   */
  public final static boolean HAS_HIVE_6590_FIX =
    !PrimitiveObjectInspectorUtils.getBoolean("FaLsE",
        PrimitiveObjectInspectorFactory.javaStringObjectInspector);

  /**
   * Needs at least two operands and, when a colNameMap is given, an entry for the column.
   */
  private static boolean isBooleanPredicate(final Opndef opn,
                                      final Map<String, ColType> colNameMap) {
    
    if (isPredicate(opn)) {    
      final List<Opndef> opndefV = ((Optdef) opn).getOptopv();

      if (null == opndefV || opndefV.isEmpty() || 1 == opndefV.size()) { 
        return false;
      }

      // Only operand 0 is examined, so the test relies on column-first order.
      final Opndef opndef0 = opndefV.get(0);

      if (isColumn(opndef0)) {
        final String colName = ((Coldef) opndef0).getColumn();
        
        // Without a column map, the column operand's own data type is read.
        final Integer dataType = (null == colNameMap) ? opndef0.getDataType()
                                 : Integer.valueOf(colNameMap.get(colName).getDataType());
        return (null != dataType) && isBooleanType(dataType);
      }
    }

    return false;
  }

  /**
   * Searches nested AND and OR operators for a boolean predicate; any other operator type ends
   * that branch with false.
   */
  private static boolean hasBooleanPredicate(final Opndef opndef,
                                      final Map<String, ColType> colNameMap) {
    
    if (!isOpt(opndef)) {
      return false;
    }

    if (isPredicate(opndef)) {
      return isBooleanPredicate(opndef, colNameMap);
    }

    final Optdef opt = (Optdef) opndef;
    if (!isANDOR(opt)) {
      return false;
    }
    
    List<Opndef> opndefV = opt.getOptopv();
    
    for (Opndef child : opndefV) {
      
      if (hasBooleanPredicate(child, colNameMap)) {
          return true;
      }
    }
    
    return false;
  }
  
  private static boolean isTrueOpt(final Opndef opn) {
    if (opn instanceof Optdef) {
      return (Opttype.OPTISTRUE == ((Optdef) opn).getOpttype());
    }
    return false;
  }

  private static boolean isFalseOpt(final Opndef opn) {
    if (opn instanceof Optdef) {
      return (Opttype.OPTISFALSE == ((Optdef) opn).getOpttype());
    }
    return false;
  }

  
  /**
   * Callback for OpnVisitor, called once per node after all of that node's operands. childVec
   * holds the operands' results in order, or is null under a read-only visitor. The stack's top is
   * the parent for a leaf but the node itself for an operator. The returned object is stored and
   * later handed to the parent as one of its childVec entries.
   */
  interface VisitApplyOpn {

    /**
     * the post visit analyze function executed on each node of a tree
     *
     * @param opndef node
     * @param stack a stack with its top item the node's parent
     * @param childVec the post visit values of the node's children
     * @return the value of the node
     * @throws JXADException
     */
    Object postApply(final Opndef opndef, final Stack<Optdef> stack,
        final List<Object> childVec) throws JXADException;
  }
}
