/*
 * Gives one API over metastore helper methods whose location differs between Hive versions,
 * choosing the implementation once. getShim returns a single instance built on first use by
 * InstanceHolder. If the Hive2 MetaStoreUtils class can be loaded, Hive2Shim forwards each call to
 * it directly. Otherwise Hive3Shim resolves the relocated methods, the default database name and
 * the collection delimiter by reflection in its constructor, then invokes them through
 * MiscUtilities, which turns reflective checked exceptions into unchecked ones.
 */
package oracle.hadoop.sql.utils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

/**
 * Hive3 moved several Hive2 MetaStoreUtils methods,
 * so this shim provides relevant indirect calls.
 */
public abstract class MetaStoreUtilsShim {
  public abstract String getDefaultDatabaseName();

  public abstract Properties getSchema(StorageDescriptor sd,
                                       StorageDescriptor tblsd,
                                       java.util.Map<String, String> parameters,
                                       String databaseName,
                                       String tableName,
                                       List<FieldSchema> partitionKeys);

  public abstract String getDDLFromFieldSchema(String structName,
                                               List<FieldSchema> fieldSchemas);

  public abstract String getColumnNamesFromFieldSchema(List<FieldSchema> fs);

  public abstract String getColumnTypesFromFieldSchema(List<FieldSchema> fs);

  public abstract String getSerdeConstantCollectionDelimiter();

  /**
   * The first call triggers InstanceHolder's initialization, so the version probe and, for Hive3,
   * every reflective lookup run then and never again.
   */
  public static MetaStoreUtilsShim getShim() {
    return InstanceHolder.INSTANCE;
  }

  private static class Hive2Shim extends MetaStoreUtilsShim {
    public String getDefaultDatabaseName() {
      return "default";
    }

    public Properties getSchema(StorageDescriptor sd,
                                StorageDescriptor tblsd,
                                java.util.Map<String, String> parameters,
                                String databaseName,
                                String tableName,
                                List<FieldSchema> partitionKeys) {
      return MetaStoreUtils.getSchema(sd, tblsd, parameters, databaseName, tableName, partitionKeys);
    }

    public String getDDLFromFieldSchema(String structName, List<FieldSchema> fieldSchemas) {
      return MetaStoreUtils.getDDLFromFieldSchema(structName, fieldSchemas);
    }

    public String getColumnNamesFromFieldSchema(List<FieldSchema> fs) {
      return MetaStoreUtils.getColumnNamesFromFieldSchema(fs);
    }

    public String getColumnTypesFromFieldSchema(List<FieldSchema> fs) {
      return MetaStoreUtils.getColumnTypesFromFieldSchema(fs);
    }

    public String getSerdeConstantCollectionDelimiter() {
      // A fixed literal is returned here, whereas Hive3Shim reads serdeConstants.COLLECTION_DELIM.
      return "colelction.delim";
    }

    static {
      // Logged once, when this class is initialized, which shows in the log which shim was picked.
      LOG.debug("Hive2Shim LOADED");
    }
  }

  private static class Hive3Shim extends MetaStoreUtilsShim {
    final Method getSchemaMethod;
    final Method getDDLFromFieldSchemaMethod;
    final Method getColumnNamesFromFieldSchemaMethod;
    final Method getColumnTypesFromFieldSchemaMethod;
    final String defaultDatabaseName;
    final String SERDE_CONSTANT_COLLECTION_DELIM;

    /**
     * All lookups happen here, so each delegating method below is a single invoke; any lookup
     * failure aborts construction.
     */
    Hive3Shim() {
      try {
        // Read reflectively from Warehouse; Hive2Shim returns the literal "default" instead.
        defaultDatabaseName = (String) Warehouse.class.getField("DEFAULT_DATABASE_NAME").get(null);
        final Class<?> metaStoreUtils = Class.forName("org.apache.hadoop.hive.metastore.utils.MetaStoreUtils");
        // Parameter types must match the declared signature exactly, with raw Map and List, or
        // NoSuchMethodException is thrown.
        getSchemaMethod = metaStoreUtils.getDeclaredMethod("getSchema",
                                                           StorageDescriptor.class,
                                                           StorageDescriptor.class,
                                                           java.util.Map.class,
                                                           String.class,
                                                           String.class,
                                                           List.class);
        getDDLFromFieldSchemaMethod = metaStoreUtils.getDeclaredMethod("getDDLFromFieldSchema", String.class, List.class);
        getColumnNamesFromFieldSchemaMethod = metaStoreUtils.getDeclaredMethod("getColumnNamesFromFieldSchema", List.class);
        getColumnTypesFromFieldSchemaMethod = metaStoreUtils.getDeclaredMethod("getColumnTypesFromFieldSchema", List.class);

        final Class<?> serdeConstants = Class.forName("org.apache.hadoop.hive.serde.serdeConstants");
        SERDE_CONSTANT_COLLECTION_DELIM = (String) serdeConstants.getDeclaredField("COLLECTION_DELIM").get(null);
      } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
        // Thrown during InstanceHolder's static initialization, this reaches the first getShim
        // caller as ExceptionInInitializerError, and later calls get NoClassDefFoundError.
        throw new RuntimeException(e);
      }
    }

    public String getDefaultDatabaseName() {
      return defaultDatabaseName;
    }

    public Properties getSchema(StorageDescriptor sd,
                                StorageDescriptor tblsd,
                                java.util.Map<String, String> parameters,
                                String databaseName,
                                String tableName,
                                List<FieldSchema> partitionKeys) {
      // A null target is passed since the Hive method is static; a RuntimeException or Error it
      // throws reaches the caller unwrapped.
      return (Properties) MiscUtilities.invokeStatic_noCheckedException(getSchemaMethod,
                                                                        sd, tblsd, parameters, databaseName, tableName, partitionKeys);
    }

    public String getDDLFromFieldSchema(String structName, List<FieldSchema> fieldSchemas) {
      return (String) MiscUtilities.invokeStatic_noCheckedException(getDDLFromFieldSchemaMethod, structName, fieldSchemas);
    }

    public String getColumnNamesFromFieldSchema(List<FieldSchema> fs) {
      return (String) MiscUtilities.invokeStatic_noCheckedException(getColumnNamesFromFieldSchemaMethod, fs);
    }

    public String getColumnTypesFromFieldSchema(List<FieldSchema> fs) {
      return (String) MiscUtilities.invokeStatic_noCheckedException(getColumnTypesFromFieldSchemaMethod, fs);
    }

    public String getSerdeConstantCollectionDelimiter() {
      return SERDE_CONSTANT_COLLECTION_DELIM;
    }

    static {
      LOG.debug("Hive3Shim LOADED");
    }
  }

  private static final Log LOG = LogFactory.getLog(MetaStoreUtilsShim.class);

  private static class InstanceHolder {
    /**
     * Java class initialization runs buildShim exactly once and thread-safely, only when getShim
     * first reads INSTANCE.
     */
    final static MetaStoreUtilsShim INSTANCE = buildShim();

    private static MetaStoreUtilsShim buildShim() {
      try {
        // fails with NoClassDefFoundError when the Hive2 MetaStoreUtils is absent
        final Class<MetaStoreUtils> clazz = MetaStoreUtils.class;
        // Only a NoClassDefFoundError from the reference above selects Hive3Shim; any other error
        // propagates out of buildShim.
        return new Hive2Shim();
      } catch (NoClassDefFoundError e) {}
      return new Hive3Shim();
    }
  }
}
