/*
 * Resolves the getters of Sentry's thrift privilege and role classes by reflection, so no Sentry
 * type is referenced at compile time. Each factory loads the class through the Hadoop
 * Configuration's class loader. It tries the api.service.thrift package first and the
 * provider.db.service.thrift package second, then caches the no-argument getters in an immutable
 * env object. Callers pass real thrift instances to the env's getters, which invoke the cached
 * Method and cast the result to String. Every reflective failure, whether a missing class, a
 * missing method or a failed invocation, surfaces as a JXADException with code INTERNAL and
 * message IO_ERROR.
 */
package oracle.hadoop.sql.authz.sentry;

import java.lang.reflect.Method;

import oracle.hadoop.sql.JXADException;
import oracle.hadoop.sql.messages.HSqlMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * TSentry gives reflective access to Sentry thrift classes that may live
 * either in org.apache.sentry.api.service.thrift or in
 * org.apache.sentry.provider.db.service.thrift.
 */
public class TSentry {
    private static final Log LOG = LogFactory.getLog(TSentry.class);

    /**
     * Empty common base for the env holders; it carries no state or behaviour of its own.
     */
    static class TSentryEnv {
    }

    public static class TSentryPrivilegeEnv extends TSentryEnv {

        /**
         * All six Methods come from one concrete TSentryPrivilege class, so targets passed to the
         * getters must be instances of that same class.
         */
        private final Method getPrivilegeScopeMethod;
        private final Method getActionMethod;
        private final Method getServerNameMethod;
        private final Method getDbNameMethod;
        private final Method getTableNameMethod;
        private final Method getColumnNameMethod;

        /**
         * Only newTSentryPrivilegeEnv calls this, and it always supplies all six getters looked up
         * on one class.
         */
        TSentryPrivilegeEnv(Method getPrivilegeScopeMethod, Method getActionMethod,
                            Method getServerNameMethod, Method getDbNameMethod,
                            Method getTableNameMethod, Method getColumnNameMethod) {
            this.getPrivilegeScopeMethod = getPrivilegeScopeMethod;
            this.getActionMethod = getActionMethod;
            this.getServerNameMethod = getServerNameMethod;
            this.getDbNameMethod = getDbNameMethod;
            this.getTableNameMethod = getTableNameMethod;
            this.getColumnNameMethod = getColumnNameMethod;
        }

        /**
         * Lists only the method names, comma-separated in a fixed order:
         * "getPrivilegeScope,getAction,getServerName,getDbName,getTableName,getColumnName".
         * Method.getName omits the declaring class, so the output does not show which package was
         * resolved.
         */
        @Override
        public String toString() {
            return getPrivilegeScopeMethod.getName() + "," +
                   getActionMethod.getName() + "," + getServerNameMethod.getName() + "," +
                   getDbNameMethod.getName() + "," + getTableNameMethod.getName() + "," +
                   getColumnNameMethod.getName();
        }

        /**
         * Invokes the getter with no arguments on target, and a null return passes through as
         * null. The catch turns four cases into a JXADException naming the getter: a target of
         * another class, an access error, an exception thrown inside the getter, or a non-String
         * result.
         */
        public String getPrivilegeScope(Object target) throws JXADException {
            try {
                return (String) getPrivilegeScopeMethod.invoke(target);
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege getPrivilegeScope");
            }
        }

        /**
         * Same invoke, cast and wrap pattern as getPrivilegeScope, applied to the action getter.
         */
        public String getAction(Object target) throws JXADException {
            try {
                return (String) getActionMethod.invoke(target);
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege getAction");
            }
        }

        /**
         * Same pattern for the column name; a null result is returned unchanged, not treated as an
         * error.
         */
        public String getColumnName(Object target) throws JXADException {
            try {
                return (String) getColumnNameMethod.invoke(target);
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege getColumnName");
            }
        }

        /**
         * Same pattern for the table name getter.
         */
        public String getTableName(Object target) throws JXADException {
            try {
                return (String) getTableNameMethod.invoke(target);
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege getTableName");
            }
        }

        /**
         * Same pattern for the database name getter.
         */
        public String getDbName(Object target) throws JXADException {
            try {
                return (String) getDbNameMethod.invoke(target);
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege getDbName");
            }
        }

        /**
         * Same pattern for the server name getter.
         */
        public String getServerName(Object target) throws JXADException {
            try {
                return (String) getServerNameMethod.invoke(target);
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege getServerName");
            }
        }
    }

    /**
     * Builds a privilege env from whichever TSentryPrivilege class loads first. If the api-package
     * class loads but one of its getters cannot be found, this throws at once and never tries the
     * legacy class.
     */
    public static TSentryPrivilegeEnv newTSentryPrivilegeEnv(Configuration configuration) throws JXADException {
        // Try org.apache.sentry.api.service.thrift.TSentryPrivilege first,
        // then fall back to org.apache.sentry.provider.db.service.thrift.TSentryPrivilege
        Class privilegeClass = configuration.getClassByNameOrNull("org.apache.sentry.api.service.thrift.TSentryPrivilege");
        if (null != privilegeClass) {
            try {
                // getDeclaredMethod matches only methods declared directly on this class, not
                // inherited ones, and the empty parameter list selects the no-argument overload.
                return new TSentryPrivilegeEnv(privilegeClass.getDeclaredMethod("getPrivilegeScope"),
                                               privilegeClass.getDeclaredMethod("getAction"),
                                               privilegeClass.getDeclaredMethod("getServerName"),
                                               privilegeClass.getDeclaredMethod("getDbName"),
                                               privilegeClass.getDeclaredMethod("getTableName"),
                                               privilegeClass.getDeclaredMethod("getColumnName"));
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege method");
            }
        }

        // Reached only when the api-package class did not load.
        Class legacyPrivilegeClass = configuration.getClassByNameOrNull("org.apache.sentry.provider.db.service.thrift.TSentryPrivilege");
        if (null != legacyPrivilegeClass) {
            try {
                return new TSentryPrivilegeEnv(legacyPrivilegeClass.getDeclaredMethod("getPrivilegeScope"),
                                               legacyPrivilegeClass.getDeclaredMethod("getAction"),
                                               legacyPrivilegeClass.getDeclaredMethod("getServerName"),
                                               legacyPrivilegeClass.getDeclaredMethod("getDbName"),
                                               legacyPrivilegeClass.getDeclaredMethod("getTableName"),
                                               legacyPrivilegeClass.getDeclaredMethod("getColumnName"));
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryPrivilege method");
            }

        }

        // Reached only when neither class loads. The wrapped ClassNotFoundException names the
        // legacy class even though both names were tried.
        throw new JXADException(JXADException.CODE.INTERNAL,
                                new ClassNotFoundException("org.apache.sentry.provider.db.service.thrift.TSentryPrivilege"),
                                HSqlMessage.MSG.IO_ERROR, "error getting TSentryPrivilege method");
    }

    /**
     * Holds the single cached role-name getter. The private constructor limits creation to code
     * inside TSentry, in practice newTSentryRoleEnv.
     */
    public static class TSentryRoleEnv extends TSentryEnv {

        private final Method getRoleNameMethod;

        private TSentryRoleEnv(Method getRoleNameMethod) {
            this.getRoleNameMethod = getRoleNameMethod;
        }

        @Override
        public String toString() {
            // Prints just the getter name, "getRoleName", whichever package supplied it.
            return getRoleNameMethod.getName();
        }

        /**
         * Invokes the cached getter on target and casts the result to String. A wrong target
         * class, an exception thrown by the getter or a non-String result all become a
         * JXADException.
         */
        public String getRoleName(Object target) throws JXADException {
            try {
                return (String) getRoleNameMethod.invoke(target);
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryRole getRoleName");
            }
        }
    }

    /**
     * Uses the same two-step lookup as newTSentryPrivilegeEnv: the api package first, then
     * provider.db.
     */
    public static TSentryRoleEnv newTSentryRoleEnv(Configuration configuration) throws JXADException {
        // Try org.apache.sentry.api.service.thrift.TSentryRole first,
        // then fall back to org.apache.sentry.provider.db.service.thrift.TSentryRole
        Class roleClass = configuration.getClassByNameOrNull("org.apache.sentry.api.service.thrift.TSentryRole");
        if (null != roleClass) {
            try {
                // A missing getRoleName on the api-package class throws here rather than falling
                // back to the legacy class.
                return new TSentryRoleEnv(roleClass.getDeclaredMethod("getRoleName"));
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryRole method");
            }
        }

        Class legacyRoleClass = configuration.getClassByNameOrNull("org.apache.sentry.provider.db.service.thrift.TSentryRole");
        if (null != legacyRoleClass) {
            try {
                return new TSentryRoleEnv(legacyRoleClass.getDeclaredMethod("getRoleName"));
            } catch (Exception e) {
                throw new JXADException(JXADException.CODE.INTERNAL, e, HSqlMessage.MSG.IO_ERROR,
                                        "error getting TSentryRole method");
            }
        }

        // Both class lookups returned null, so no role env can be built, and the error names only
        // the legacy class.
        throw new JXADException(JXADException.CODE.INTERNAL,
                                new ClassNotFoundException("org.apache.sentry.provider.db.service.thrift.TSentryRole"),
                                HSqlMessage.MSG.IO_ERROR, "error getting TSentryRole method");
    }
}
