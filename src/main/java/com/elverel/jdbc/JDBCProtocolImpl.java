/*
 * Opens one JDBC connection for the surrounding protocol layer and serves it, turning queries,
 * catalog lookups and dialect probes into protobuf result sets or metadata messages. The
 * constructor loads the driver and the JAAS configuration, merges connection properties from up to
 * three sources, and then connects. It connects either directly or through Kerberos, using a GSS
 * credential or a JAAS subject, and takes a reflective Oracle data-source route when the class
 * attribute is oracle. Query handling is steered by string capability flags: setCapability stores
 * them and hasCapability reads them on every call, so a flag set after construction still applies
 * to later queries. The connection, the last created statement (the target of cancelQuery) and the
 * SSL temp store are instance state, and close releases them.
 */
package com.elverel.jdbc;

import com.vallalor.connect.service.QueryHelpers;
import com.elverel.auth.KerberosContext;
import com.elverel.data.ProtobufJDBCResultSet;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.util.AppConfig;
import com.elverel.util.LogHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * Among instance methods only close is synchronized. Other calls share conn and activeStatement
 * without locking, so callers must order them themselves.
 */
public class JDBCProtocolImpl extends Protocol {
    private static final org.slf4j.Logger LOGGER =
        org.slf4j.LoggerFactory.getLogger(JDBCProtocolImpl.class);
    /**
     * Used by the three-argument constructor, which has no id of its own to pass.
     */
    private static final long DEFAULT_PROTOCOL_ID = -1;  // invalid protocol id
    /**
     * This flag is process-wide and guarded by the synchronized loader. It is set only after the
     * system property has been published, so an attempt that threw (wrong Java version, missing
     * resource) is tried again on the next call.
     */
    private static boolean loadedSspiBridge = false;

    /**
     * The Oracle builder reads the URL from this field rather than from a parameter.
     */
    private String connectString;
    /**
     * Set during construction and nulled by close. Other methods dereference it without a null
     * check, so none of them may run after close.
     */
    private java.sql.Connection conn;
    /**
     * This is the caller's own map object, not a copy. The integrated-auth path may add a
     * workgroup-auth-mode entry to it, and hasCustomFetchSize reads it on each query.
     */
    private Map<String, String> attr;
    /**
     * Maps a capability name to a string value. A feature is on only when Boolean.valueOf reads
     * its value as true.
     */
    private Map<String, String> capabilities;
    /**
     * Built from the merged properties before connecting. It is closed when connecting fails or
     * later in close.
     */
    private SSLTempStore sslTempStore;

    /**
     * Holds the most recent statement from getStatement or prepareStatement, including statements
     * made for metadata reads and inserters. cancelQuery acts only on this one.
     */
    private java.sql.Statement activeStatement;

    /**
     * Does all setup eagerly, so a constructed instance already holds a live connection. Any
     * failure after the driver and JAAS steps releases the SSL temp store before propagating.
     */
    public JDBCProtocolImpl(
        String connectString,
        HashMap<String, String> properties,
        HashMap<String, String> attr,
        long protocolId) throws Exception {
        super(protocolId);

        // Loading the driver and then publishing the JAAS login config both happen before any
        // property handling, and either failure aborts construction before any field is set.
        loadDriver(connectString);

        loadJAASConfiguration();

        // This must be assigned before connecting, because createOracleKerberosConnectionImpl
        // reads the field.
        this.connectString = connectString;
        this.attr = attr;
        this.capabilities = new HashMap<String, String>();
        this.sslTempStore = null;

        try {
            Properties localProperties = new Properties();
            // Copying keeps the caller's map untouched by the later merges and removals. The
            // layering order matters: base properties come first, then the jdbcproperties
            // attribute, then the custom file, and each later source overwrites same-named keys.
            // For example, user=a in properties and user=b in jdbcproperties connects as user=b.
            localProperties.putAll(properties);
            if (attr.containsKey("jdbcproperties")
                    && !attr.get("jdbcproperties").isEmpty()) {
                setCustomProperties(attr, localProperties);
            }

            // The check looks at the caller's map, but the helper reads the path from
            // localProperties, which still carries the same key.
            if (properties.containsKey("custom-properties-file")) {
                setCustomProperties(localProperties);
            }

            // Publishes a JVM-wide system property before connecting. It runs for every driver,
            // not only Oracle ones.
            setTNSAdmin();

            LOGGER.info("Connecting to {}", LogHelpers.getSanitizedConnectString(connectString));
            Properties sanitizedProperties = LogHelpers.getSanitizedProperties(localProperties);
            if (sanitizedProperties.size() > 0) {
                LOGGER.info("Connection properties {}", sanitizedProperties);
            }
            // Created after all merging, so entries that came from jdbcproperties or the custom
            // file are visible to it.
            sslTempStore = new SSLTempStore(localProperties, attr);
            // An unset property gives false, so the non-server integrated branch is taken unless
            // the JVM sets this to true.
            Boolean isTableauServer = Boolean.valueOf(System.getProperty("tableau.isServer"));
            // Only the exact value auth-integrated selects Kerberos or SSPI handling. Any other or
            // missing value connects with the merged properties alone.
            if (attr.containsKey("authentication") &&
                    attr.get("authentication").equals("auth-integrated")) {
                createConnectionWithIntegratedAuth(isTableauServer, localProperties, attr);
            } else {
                    conn = getConnection(connectString, localProperties);
            }
        } catch(Exception e) {
            // make sure remove sslTempStore when creating connection fails
            try {
                // The inner try only logs a failure to remove the store, so the connection
                // exception is the one rethrown.
                if (sslTempStore != null) {
                    sslTempStore.close();
                }
                sslTempStore = null;
            } catch (Exception ee) {
                LOGGER.error("Exception while deleting keyStore file.", ee);
            }

            throw e;
        }
    }

    /**
     * Extracts sspi_bridge.dll from the jar into a temp directory and points
     * the "sun.security.jgss.lib" system property at it. Requires Java 11.
     */
    static synchronized void loadNativeSspiBridge() throws Exception {
        // At most one successful run per JVM. Because the method is static and synchronized,
        // concurrent constructors don't both extract the file.
        if (loadedSspiBridge) {
            return;
        }

        String javaSpecVersion =  System.getProperty("java.version");
        // This is a plain prefix test on java.version: 11.0.2 passes, while 17.0.1 and 1.8.0_292
        // fail with the exception below.
        if (!javaSpecVersion.startsWith("11")) {
            throw new Exception(String.format("Install Java version 11 for Windows SSO. Found version %s.", javaSpecVersion));
        }

        // The temp root comes from a system property and otherwise falls back to a fixed
        // subdirectory of java.io.tmpdir.
        String tempDirRoot = System.getProperty("tableau.temp.dir", Paths.get(System.getProperty("java.io.tmpdir"), "TableauTemp").toString());
        File sspiBridgeTempDir = Paths.get(tempDirRoot, "sspi_bridge").toFile();
        // The result of mkdir is ignored. It creates only the last directory level, so it returns
        // false both when the directory already exists and when the root is missing. In the second
        // case the copy below fails, and that failure is only logged.
        sspiBridgeTempDir.mkdir();

        Path sspiBridge = Paths.get(sspiBridgeTempDir.toString(), "sspi_bridge.dll");

        // Looks the dll up through the system class loader. try-with-resources closes the stream
        // even when the copy fails.
        try (InputStream is = ClassLoader.getSystemResourceAsStream("sspi_bridge.dll")) {
            if (is == null) {
                throw new FileNotFoundException("sspi_bridge.dll was not found inside JAR.");
            } else {
                try {
                    // REPLACE_EXISTING overwrites a dll left in the same directory by an earlier
                    // run.
                    Files.copy(is, sspiBridge, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A copy failure is logged, not thrown, so the property below is still set to
                    // this path and the flag still becomes true.
                    LOGGER.warn("Error extracting sspi_bridge.dll", e);
                }
            }
        }

        // this sets the library search path to the .dll extracted from our jar.
        System.setProperty("sun.security.jgss.lib", sspiBridge.toString());
        LOGGER.info("Loaded sspi_bridge from {}", sspiBridge.toString());
        loadedSspiBridge = true;
    }

    /**
     * Asks GSSManager for a default credential with no named principal and hands it to the
     * reflective Oracle builder.
     */
    private Connection createOracleNativeKerberosConnection(Properties localProperties) throws Exception
    {
        GSSManager manager = GSSManager.getInstance();
        GSSCredential credential = manager.createCredential(GSSCredential.DEFAULT_LIFETIME);

        return createOracleKerberosConnectionImpl(localProperties, credential);
    }

    private Connection createOracleKerberosConnectionImpl(Properties localProperties, GSSCredential credential) throws Exception
    {
        // The Oracle driver classes are accessed through reflection
        Class<?> oracleClass = Class.forName("oracle.jdbc.pool.OracleDataSource");
        // Needs the Oracle driver on the runtime classpath. If it is absent,
        // ClassNotFoundException propagates and construction fails.
        java.lang.reflect.Constructor constructor = oracleClass.getConstructor();
        Object obj = constructor.newInstance();

        java.lang.reflect.Method setURLMethod = oracleClass.getDeclaredMethod("setURL", String.class);
        setURLMethod.invoke(obj, connectString);

        java.lang.reflect.Method setConnectionPropertiesMethod = oracleClass.getDeclaredMethod("setConnectionProperties", Properties.class);
        setConnectionPropertiesMethod.invoke(obj, localProperties);

        // The connection builder is the step that accepts a GSSCredential. The data source itself
        // is given only the URL and the merged properties.
        java.lang.reflect.Method createConnectionBuilderMethod = oracleClass.getDeclaredMethod("createConnectionBuilder");
        Object oracleConnectionBuilderObj = createConnectionBuilderMethod.invoke(obj);

        // The builder is addressed through this implementation class, so the reflected calls work
        // only if the object returned above is an instance of it.
        Class<?> oracleConnectionBuilderClass = Class.forName("oracle.jdbc.pool.OracleConnectionBuilderImpl");
        java.lang.reflect.Method gssCredentialMethod = oracleConnectionBuilderClass.getDeclaredMethod("gssCredential", GSSCredential.class);
        gssCredentialMethod.invoke(oracleConnectionBuilderObj, credential);

        java.lang.reflect.Method buildMethod = oracleConnectionBuilderClass.getDeclaredMethod("build");

        // build opens the connection. Exceptions thrown inside reflected calls arrive wrapped in
        // InvocationTargetException.
        return (Connection)buildMethod.invoke(oracleConnectionBuilderObj);
    }

    /**
     * TNS_ADMIN wins. Otherwise ORACLE_HOME/network/admin is used, so ORACLE_HOME=/opt/db gives
     * /opt/db/network/admin. With neither variable set, the property keeps whatever value it
     * already had.
     */
    private void setTNSAdmin() {
        String tns_admin = System.getenv("TNS_ADMIN");
        if (tns_admin == null) {
            String oracle_home = System.getenv("ORACLE_HOME");
            if (oracle_home != null) {
                Path tns_adminPath = Paths.get(System.getenv("ORACLE_HOME"),
                                              "network", "admin");
                tns_admin = tns_adminPath.toString();
            }
        }

        if (tns_admin != null) {
            LOGGER.info("setTNSAdmin to {}", tns_admin);
            System.setProperty("oracle.net.tns_admin", tns_admin);
        }
    }

    /**
     * Branches on server mode. Non-server mode uses the current user's own credentials. Server
     * mode builds a KerberosContext according to workgroup-auth-mode and connects inside its
     * subject. attr must hold a class entry, which is compared exactly with oracle.
     */
    private void createConnectionWithIntegratedAuth(boolean isTableauServer, Properties localProperties, Map<String, String> attr) throws Exception{
        if (!isTableauServer) {
            // On Windows platforms, we auto load our local version of sspi_bridge
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                loadNativeSspiBridge();
            }
            if (attr.get("class").equals("oracle")) {
                conn = createOracleNativeKerberosConnection(localProperties);
            } else {
                // Non-Oracle drivers get no explicit credential here, so the driver and the merged
                // properties decide how integrated login happens.
                conn = getConnection(connectString, localProperties);
            }
        }
        else {
            //set as-is as default workgroup-auth-mode
            if (!attr.containsKey("workgroup-auth-mode") ||
                    attr.get("workgroup-auth-mode").isEmpty()) {
                // A missing or empty mode is written back into the caller's map, so anything
                // reading attr later also sees as-is.
                attr.put("workgroup-auth-mode",
                        "as-is");
            }

            KerberosContext kerberosContext = null;
            // The mode cannot be null here because of the default above. The boolean passed to
            // KerberosContext is true only for kerberos-impersonate.
            switch (attr.get("workgroup-auth-mode")) {
                case "as-is":
                    kerberosContext = new KerberosContext(localProperties, attr, false);
                    break;
                case "kerberos-impersonate":
                    kerberosContext = new KerberosContext(localProperties, attr, true);
                    break;
                case "saml-impersonate-client":
                    // SAML: no Kerberos context is created
                    break;
                case "db-impersonate":
                    // Defaults to true when the property is unset. Any value other than true (in
                    // any case) skips Kerberos, connects directly and returns before the
                    // class-based branching below.
                    boolean useKerberos = Boolean.parseBoolean(System.getProperty("tableau.kerb.useKerberosForRunasDbImpersonation", "true"));
                    if (useKerberos) {
                        kerberosContext = new KerberosContext(localProperties, attr, false);
                    } else {
                        conn = getConnection(connectString, localProperties);
                        return;
                    }
                    break;
                default:
                    throw new Exception(String.format("Error : Unsupported authentication mode %s",
                            attr.get("workgroup-auth-mode")));
            }

            // Oracle receives the subject's credentials through the builder. Other drivers either
            // connect directly for SAML or run getConnection inside the subject.
            if (attr.get("class").equals("oracle")) {
                conn = createOracleKerberosConnection(localProperties, kerberosContext);
            } else {
                if (attr.get("workgroup-auth-mode").equals("saml-impersonate-client")) {
                    conn = getConnection(connectString, localProperties);
                } else {
                    conn = createConnectionWithSubject(kerberosContext, connectString, localProperties);
                }
            }
        }
    }

    /**
     * Every connection path in this class goes through JDBCDriverManager here.
     */
    public static Connection getConnection(String url, Properties info) throws java.sql.SQLException {
        return JDBCDriverManager.getConnection(url, info);
    }

    private Connection createOracleKerberosConnection(Properties localProperties, KerberosContext kerberosContext) throws Exception {

        // Runs the reflective build as the service subject. Any exception from the action comes
        // back wrapped in PrivilegedActionException.
        return Subject.doAs(kerberosContext.getServiceSubject(), (PrivilegedExceptionAction<Connection>) () ->
        {
            return createOracleKerberosConnectionImpl(localProperties, kerberosContext.getCredentials());
        });
    }

    private Connection createConnectionWithSubject(KerberosContext kerberosContext, String connectString, Properties localProperties) throws PrivilegedActionException {
        // Same pattern for other drivers: getConnection runs with the service subject as the
        // current Subject.
        return Subject.doAs(kerberosContext.getServiceSubject(), (PrivilegedExceptionAction<Connection>) () -> getConnection(connectString, localProperties));
    }

    /**
     * Delegates with DEFAULT_PROTOCOL_ID as the protocol id.
     */
    public JDBCProtocolImpl(String connectString, HashMap<String, String> properties, HashMap<String, String> attr) throws Exception {
        this(connectString, properties, attr, DEFAULT_PROTOCOL_ID);
    }

    // Entries from the "jdbcproperties" attribute override existing properties of the same name.
    static void setCustomProperties(Map<String, String> attr, Properties properties) throws IOException {
        // The value is parsed with Properties.load, so it uses properties-file syntax. For
        // example, user=b and ssl=true on separate lines become two entries.
        String serializedProperties = attr.get("jdbcproperties");
        Properties custom = new Properties();
        try(InputStream is = new ByteArrayInputStream(serializedProperties.getBytes())) {
            custom.load(is);
            properties.putAll(custom);
        }
    }

    static void setCustomProperties(Properties properties) throws IOException {
        // The path comes from the merged properties. Paths.get throws NullPointerException if the
        // key is absent, so callers check for the key first.
        Path filepath = Paths.get(properties.getProperty("custom-properties-file"));
        // The file key itself is not passed on as a connection property
        properties.remove("custom-properties-file");
        Properties custom = new Properties();
        // A missing or unreadable file throws IOException, which aborts construction.
        try (InputStream is = Files.newInputStream(filepath)) {
            custom.load(is);
            properties.putAll(custom);
        }
    }

    /**
     * Runs on every construction and sets the JVM-wide JAAS login configuration to the jaas.conf
     * resource on the classpath. If the resource is missing, construction aborts.
     */
    private void loadJAASConfiguration() throws Exception {
        LOGGER.debug("Loading JAAS configuration.");
        java.net.URL url = getClass().getResource("/jaas.conf");
        if (url == null) {
            throw new Exception("Couldn't find JAAS configuration.");
        }
        System.setProperty("java.security.auth.login.config", url.toExternalForm());
    }

    private void loadDriver(String connectString) throws Exception {
        JDBCDriverManager.loadDriver(connectString);
    }

    /**
     * Boolean.valueOf is case-insensitive and yields false for anything but true. So TRUE enables
     * a capability, 1 or yes does not, and an absent key is false.
     */
    private boolean hasCapability(String name) {
        return capabilities.containsKey(name) && Boolean.valueOf(capabilities.get(name));
    }

    // ----- Protocol overrides -----

    @Override
    public void setCapability(String name, String value) {
        // A later call overwrites an earlier value. Since flags are read when used, a change
        // affects the next query.
        capabilities.put(name, value);
    }

    @Override
    public boolean canCancelQueries() {
        return hasCapability("CAP_JDBC_QUERY_CANCEL");
    }

    @Override
    public boolean mustSetClientInfo() {
        return hasCapability("CAP_JDBC_SET_CLIENT_INFO");
    }

    // ----- JDBC interface agnostic methods -----

    // Creates a statement and remembers it as activeStatement
    public java.sql.Statement getStatement() throws java.sql.SQLException {
        // Each call creates a new statement and replaces activeStatement. The previous statement
        // is not closed here.
        activeStatement = conn.createStatement();
        return activeStatement;
    }

    public java.sql.PreparedStatement getPreparedStatement(String query) throws java.sql.SQLException {
        return prepareStatement(query);
    }

    /**
     * Close failures are logged and swallowed, so cleanup in a finally block never replaces the
     * caller's outcome.
     */
    private void closeStatement(java.sql.Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (Exception e) {
            LOGGER.error("Error occurred closing statement.", e);
        }
    }

    /**
     * Reads the statement's current result and attaches the statement to it, using the default
     * block capacity. The four booleans are capability flags read at this moment.
     */
    private ProtobufJDBCResultSet getResultSet(java.sql.Statement stmt) throws java.sql.SQLException {
        return new ProtobufJDBCResultSet(
            stmt.getResultSet(),
            SerializedResultSet.Format.Binary,
            Optional.of(stmt),
            ProtobufJDBCResultSet.getDefaultBlockCapacity(),
                trimCharPadding(),
                trimStringPadding(),
                bindBigDecimalToString(),
                convertWKBHexString());
    }

    /**
     * No statement is attached. Used for results of metadata calls and of
     * readExecutedQueryMetadata.
     */
    private ProtobufJDBCResultSet getResultSet(java.sql.ResultSet rs) throws java.sql.SQLException {
        return new ProtobufJDBCResultSet(
            rs,
            SerializedResultSet.Format.Binary,
            Optional.empty(),
            ProtobufJDBCResultSet.getDefaultBlockCapacity(),
                trimCharPadding(),
                trimStringPadding(),
                bindBigDecimalToString(),
                convertWKBHexString());
    }

    /**
     * Used by runQuery, which has already tuned the result set's fetch size and hands the
     * statement over with it.
     */
    private ProtobufJDBCResultSet getResultSet(java.sql.ResultSet rs, java.sql.Statement stmt) throws java.sql.SQLException {
        return new ProtobufJDBCResultSet(
            rs,
            SerializedResultSet.Format.Binary,
            Optional.of(stmt),
            ProtobufJDBCResultSet.getDefaultBlockCapacity(),
                trimCharPadding(),
                trimStringPadding(),
                bindBigDecimalToString(),
                convertWKBHexString());
    }

    /**
     * Uses the maximum block capacity. Used for the catalog, schema and table listings.
     */
    private ProtobufJDBCResultSet getResultSetForSingleFetch(java.sql.ResultSet rs) throws java.sql.SQLException {
        return new ProtobufJDBCResultSet(
                rs,
                SerializedResultSet.Format.Binary,
                Optional.empty(),
                ProtobufResultSet.BLOCK_CAPACITY_MAX,
                trimCharPadding(),
                trimStringPadding(),
                bindBigDecimalToString(),
                convertWKBHexString());
    }

    /**
     * Sets the maximum field size for prepared queries only: 512 when the medium capability is on,
     * otherwise 16384.
     */
    private int getMaxStringLength() {
        if (hasCapability("CAP_JDBC_MAX_STRING_LENGTH_MEDIUM")) {
            return 512;
        }
        return 16384;
    }

    private boolean trimCharPadding()
    {
       return hasCapability("CAP_JDBC_TRIM_CHAR_PADDING");
    }

    private boolean trimStringPadding()
    {
       return hasCapability("CAP_JDBC_TRIM_STRING_PADDING");
    }

    private boolean bindBigDecimalToString() {
        return hasCapability("CAP_JDBC_BIND_BIGDECIMAL_STRING");
    }

    private boolean convertWKBHexString() {
        return hasCapability("CAP_JDBC_CONVERT_WKB_HEX_STRING");
    }

    private boolean useSingleRowFetch()
    {
        return hasCapability("CAP_JDBC_USE_SINGLE_ROW_FETCH");
    }

    private boolean forcePrepareQuery()
    {
        return hasCapability("CAP_JDBC_QUERY_FORCE_PREPARE");
    }

    private boolean disableAutoCommit()
    {
        return hasCapability("CAP_JDBC_QUERY_DISABLE_AUTO_COMMIT");
    }

    private boolean hasCustomFetchSize()
    {
        // Presence of the key is enough, even with an empty value. When it is present, both query
        // paths skip fetch-size tuning and adaptive sizing is off.
        return attr.containsKey("fetch-size-custom");
    }

    private boolean useAdaptiveFetchSize()
    {
        return hasCapability("CAP_JDBC_USE_ADAPTIVE_FETCH_SIZE") && !hasCustomFetchSize();
    }

    private boolean inferMaxLengthForUnbounded()
    {
        return hasCapability("CAP_JDBC_ADAPTIVE_FETCH_INFER_MAX_LENGTH_FOR_UNBOUNDED");
    }

    /**
     * Binds parameters by 1-based position. For example, [42L, "x"] gives setLong(1, 42) and then
     * setString(2, "x"). Only Long, Double and String are accepted, so an Integer 5 throws before
     * anything runs.
     */
    ProtobufResultSet executePreparedQuery(java.sql.PreparedStatement stmt, Object[] parameters) throws Exception
    {
        ProtobufJDBCResultSet results = null;
        boolean closeStatement = true;

        try {
            if (parameters != null) {
                int pos = 1;
                for (Object param : parameters) {
                    LOGGER.debug("Adding param to prepared statement: " + param.getClass());
                    if (param instanceof Long) {
                        stmt.setLong(pos, (long)param);
                    } else if (param instanceof Double) {
                        stmt.setDouble(pos, (double)param);
                    } else if (param instanceof String) {
                        stmt.setString(pos, (String)param);
                    } else {
                        // Thrown inside the outer try, so the finally block still closes the
                        // statement.
                        throw new Exception("Parameter type not supported for query " + param.getClass());
                    }
                    pos++;
                }
            } else {
                LOGGER.info("No parameter for prepared statement.");
            }

            try {
                // When there is a result set, the statement travels with it and stays open.
                // Otherwise auto-commit is switched back on and an empty result set takes its
                // place.
                if (stmt.execute()) {
                    results = getResultSet(stmt);
                    closeStatement = false;
                } else {
                    enableAutoCommit();
                    results = new ProtobufJDBCResultSet();
                }
            } catch (SQLException e) {
                LOGGER.error("Exception executing prepared query. {}", e.getMessage());
                // When given an exception, endQuery always ends by throwing it, after rolling back
                // if the capability is on. So the caller never receives the null results from this
                // branch.
                endQuery(Optional.of(e));
            }
        } finally {
            if (closeStatement) {
                closeStatement(stmt);
            }
        }
        return results;
    }

    private ProtobufResultSet runPreparedQuery(String query, Object[] params) throws Exception
    {
        // Preparing also sets activeStatement. Field size and fetch size are set on the statement
        // before execution, and the fetch size is left alone when a custom size is configured.
        java.sql.PreparedStatement preparedStatement = getPreparedStatement(query);
        FetchSizeHelpers.updateMaxFieldSize(preparedStatement, getMaxStringLength());
        if (!hasCustomFetchSize()) {
            FetchSizeHelpers.updateFetchSize(
                    preparedStatement,
                    useSingleRowFetch(),
                    useAdaptiveFetchSize(),
                    inferMaxLengthForUnbounded());
        }
        return executePreparedQuery(preparedStatement, params);
    }

    private ProtobufResultSet runQuery(java.sql.Statement stmt, String query) throws Exception
    {
        ProtobufJDBCResultSet results = null;
        boolean closeStatement = true;
        try {
            // Unlike the prepared path, fetch size is tuned on the returned ResultSet after
            // execution.
            if (stmt.execute(query)) {
                java.sql.ResultSet rs = stmt.getResultSet();
                if (!hasCustomFetchSize()) {
                    FetchSizeHelpers.updateFetchSize(
                            rs,
                            useSingleRowFetch(),
                            useAdaptiveFetchSize(),
                            inferMaxLengthForUnbounded());
                }
                results = getResultSet(rs, stmt);
                closeStatement = false;
            }
            else {
                // A statement without a result set ends the query normally. endQuery restores
                // auto-commit when the capability had turned it off.
                endQuery(Optional.empty());
                results = new ProtobufJDBCResultSet();
            }
        } catch (SQLException e) {
            LOGGER.error("Exception {} for query: {}", e.getMessage(), QueryHelpers.formatQueryForLogs(query));
            // endQuery rethrows e, so this method returns a value only on the two normal paths.
            endQuery(Optional.of(e));
        } finally {
            if (closeStatement) {
                closeStatement(stmt);
            }
        }
        return results;
    }

    @Override
    public void endQuery(Optional<Exception> exception) throws Exception
    {
        // With the capability on, a failed query is rolled back, ignoring rollback errors, and
        // then auto-commit is restored. The query's exception takes priority, and a restore
        // failure is thrown only when the query itself succeeded. With the capability off, any
        // given exception is simply rethrown.
        if (disableAutoCommit()) {
            if (exception.isPresent()) {
                try {
                    // rollBackTransaction does nothing when auto-commit is already on.
                    rollBackTransaction();
                } catch (Exception e) {
                }
            }
            // Revert auto commit even if rolling back failed
            try {
                enableAutoCommit();
            } catch (Exception e) {
                if (!exception.isPresent()) {
                    exception = Optional.of(e);
                }
            }
        }
        if (exception.isPresent()) {
            throw exception.get();
        }
    }

    @Override
    public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception
    {
        if (disableAutoCommit()) {
            // Auto-commit stays off while a returned result set is read. It is switched back on by
            // endQuery or by the prepared path's no-result branch.
            conn.setAutoCommit(false);
        }
        // Reads as (non-null and non-empty parameters) or forced preparation. An empty list goes
        // to a plain Statement. With CAP_JDBC_QUERY_FORCE_PREPARE on, the same list is prepared
        // with no parameters bound.
        if (parameters != null && parameters.size() > 0 || forcePrepareQuery()) {
            return runPreparedQuery(query, parameters != null ? parameters.toArray() : null);
        } else {
            return runQuery(getStatement(), query);
        }
    }

    protected ProtobufResultSet runQuery(String query) throws Exception
    {
        // The empty list means the plain-statement path, unless preparation is forced.
        return runQuery(query, new ArrayList<Object>());
    }

    public void cancel(java.sql.Statement stmt) throws java.sql.SQLException {
        // A null statement is a no-op.
        if (stmt != null) {
            stmt.cancel();
        }
    }

    @Override
    public void cancelQuery() throws Exception {
        // cancels a remembered activeStatement
        cancel(activeStatement);
    }

    PreparedStatement prepareStatement(String sql) throws java.sql.SQLException {
        // Times the prepare in milliseconds and logs seconds, so 1530 ms prints 1.530000 sec. The
        // statement also becomes activeStatement.
        long start = System.currentTimeMillis();
        PreparedStatement statement = conn.prepareStatement(sql);
        LOGGER.info(String.format("   [Time] JDBCProtocolImpl: Prepare statement took: %f sec.", (System.currentTimeMillis() - start)/1000.0));

        activeStatement = statement;
        return statement;
    }

    @Override
    public DataInserter makeDataInserter(String sql) throws Exception {
        LOGGER.info("Prepare insert statement: " + sql);

        PreparedStatement statement = null;
        try {
            // On success the DataInserter takes the open statement. If prepareStatement itself
            // throws, statement is still null and closeStatement does nothing.
            statement = prepareStatement(sql);
            return new DataInserter(statement, hasCapability("CAP_JDBC_PARAMETER_METADATA_REQUIRES_EXECUTE"));
        } catch (java.sql.SQLException e) {
            closeStatement(statement);
            LOGGER.error("Exception in makeDataInserter for statement: {} ", sql, e);
            throw e;
        }
    }

    @Override
    public ProtobufResultSet enumerateCatalogs() throws java.sql.SQLException {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        java.sql.ResultSet rs = null;

        try {
            // A failure in getCatalogs yields an empty result set instead of an exception, but a
            // failure in getMetaData above still throws.
            rs = md.getCatalogs();
        } catch (Exception e) {
            LOGGER.error("Exception in getCatalogs: {}", e.getMessage());
            return new ProtobufJDBCResultSet();
        }

        return getResultSetForSingleFetch(rs);
    }


    /**
     * Puts the escape character before each underscore and each escape character, so they match
     * literally in a JDBC metadata pattern. With a backslash, my_tab becomes my\_tab and a\b
     * becomes a\\b. Percent signs are left as they are, and null stays null.
     */
    private String escapeUnderscores(String name, char escapeChar) {
        if (name == null) return null;
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (c == '_' || c == escapeChar) {
                sb.append(escapeChar);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public ProtobufResultSet enumerateSchemas(String catalog, String schema, boolean enableEscapeUnderscoreInNames) throws java.sql.SQLException {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        java.sql.ResultSet rs;

        if (enableEscapeUnderscoreInNames) {
            // Only the schema pattern is escaped, because getSchemas takes the catalog as an exact
            // name.
            schema = escapeNames(schema);
        }

        try {
            rs = md.getSchemas(catalog, schema);
        } catch (Exception e) {
            LOGGER.error("Exception in getSchemas: {}", e.getMessage());
            return new ProtobufJDBCResultSet();
        }
        return getResultSetForSingleFetch(rs);
    }

    @Override
    public ProtobufResultSet enumerateTables(String catalog,
                                             String schema,
                                             String table,
                                             boolean bIncludeSystemTables,
                                             boolean enableEscapeUnderscoreInNames)
        throws java.sql.SQLException
    {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        // Driver failures in the table listing propagate, unlike the catalog and schema listings.
        // A null type list, returned when the driver gives no type result, asks getTables for
        // every type.
        String[] types = getTableTypes(bIncludeSystemTables);
        if (enableEscapeUnderscoreInNames) {
            // Catalog is an exact name in getTables, so only the table and schema patterns are
            // escaped.
            table = escapeNames(table);
            schema = escapeNames(schema);
        }
        java.sql.ResultSet rs = md.getTables(catalog, schema, table, types);
        return getResultSetForSingleFetch(rs);
    }

    public String[] getTableTypes(boolean bIncludeSystemTables) throws java.sql.SQLException {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        java.sql.ResultSet result = md.getTableTypes();
        if (result == null) {
            return null;
        }

        List<String> types = new ArrayList<String>();
        while (result.next()) {
            String type = result.getString(1);
            // By Java precedence, system types are dropped only when bIncludeSystemTables is
            // false, while TEMPORARY, SEQUENCE, INDEX and TYPE types are dropped either way. For
            // example, TABLE, VIEW, SYSTEM TABLE and INDEX with the flag true give TABLE, VIEW and
            // SYSTEM TABLE.
            if (!bIncludeSystemTables &&
                (type.equals("SYSTEM TABLE") || type.startsWith("SYSTEM")) ||
                type.startsWith("TEMPORARY") ||
                type.contains("SEQUENCE") ||
                type.contains("INDEX") ||
                type.contains("TYPE")) {
                continue;
            }
            types.add(type);
        }
        // Closed only on normal exit. An exception inside the loop leaves result open.
        result.close();
        return types.toArray(new String[0]);
    }

    public String escapeNames(String name) {
        // The backslash stays if the metadata call fails or returns an empty or null string,
        // because charAt or the null dereference throws into the catch.
        char escapeChar = '\\';  // by default
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            String escapeString = md.getSearchStringEscape();
            escapeChar = escapeString.charAt(0);
        } catch (Exception e) {
            LOGGER.error("Exception in escapeNames", e);
        }
        return escapeUnderscores(name, escapeChar);
    }

    public ByteBuffer readPreparedQueryMetadataBlob(String query) throws Exception {
        MetadataMessage metadata = readPreparedQueryMetadata(query);
        // Serializes the metadata message into a buffer for callers that want bytes instead of the
        // message.
        return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
    }

    private MetadataMessage readPreparedQueryMetadata(String query) throws Exception {
        LOGGER.info("Read metadata from prepared sql statement: " + QueryHelpers.formatQueryForLogs(query));
        try {
            // try-with-resources closes the prepared statement on every path. Preparing also makes
            // it activeStatement.
            try (PreparedStatement pstmt = prepareStatement(query)) {
                java.sql.ResultSetMetaData mt = pstmt.getMetaData();
                // Metadata is taken from the prepare step when the driver provides it. Only when
                // it returns null is the query actually executed.
                if (mt != null) {
                    List<JDBCMetadataRecord> jdbcMetadata = JDBCMetadataRecord.makeJDBCMetadataRecords(mt);
                    return JDBCMetadataRecord.toProtobuf(jdbcMetadata);
                } else if (pstmt.execute()) {
                    ProtobufJDBCResultSet resultSet = getResultSet(pstmt);
                    // The metadata is read before the try block closes pstmt.
                    return resultSet.getProtobufMetadata();
                } else {
                    LOGGER.warn("No metadata returned.");
                    // The default instance is an empty message with no columns.
                    return MetadataMessage.getDefaultInstance();
                }
            }
        } catch(Exception e) {
            LOGGER.error("Error reading metadata for prepared query: {}. {}", QueryHelpers.formatQueryForLogs(query), e.getMessage());
            throw e;
        }
    }

    public ByteBuffer readExecutedQueryMetadataBlob(String query) throws Exception {
        MetadataMessage metadata = readExecutedQueryMetadata(query);
        return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
    }

    private MetadataMessage readExecutedQueryMetadata(String query) throws Exception {
        LOGGER.info("Read metadata from executed sql statement: " + QueryHelpers.formatQueryForLogs(query));
        try {
            // Executes the full query to learn its columns. Closing the statement on return also
            // closes its result set, per JDBC.
            try (java.sql.Statement stmt = conn.createStatement()) {
                java.sql.ResultSet result = stmt.executeQuery(query);
                ProtobufJDBCResultSet resultSet = getResultSet(result);
                return resultSet.getProtobufMetadata();
            }
        } catch(Exception e) {
            LOGGER.error("Error reading metadata for executed query: {}. {}", QueryHelpers.formatQueryForLogs(query), e.getMessage());
            throw e;
        }
    }

    public ByteBuffer readMetadataBlob(String catalog, String schema, String table, boolean enableEscapeUnderscoreInNames)
        throws Exception
    {
        MetadataMessage metadata = readMetadata(catalog, schema, table, enableEscapeUnderscoreInNames);
        return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
    }

    @Override
    public MetadataMessage readMetadata(String catalog, String schema, String table, boolean enableEscapeUnderscoreInNames)
        throws Exception
    {
        java.sql.ResultSet rs = null;
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            if (enableEscapeUnderscoreInNames) {
                schema = escapeNames(schema);
                table = escapeNames(table);
            }
            // Pass null instead of empty strings
            if (catalog != null && catalog.length() == 0) {
                // In getColumns a null catalog or schema drops that filter, while an empty string
                // matches only objects without one. Escaping runs first and leaves an empty string
                // empty.
                catalog = null;
            }
            if (schema != null && schema.length() == 0) {
                schema = null;
            }
            // The column pattern % returns every column. The table argument is also a pattern,
            // escaped above when requested.
            rs = md.getColumns(catalog, schema, table, "%");
            ArrayList<JDBCMetadataRecord> metadata = new ArrayList<JDBCMetadataRecord>();
            // Column indices follow DatabaseMetaData.getColumns
            while (rs.next()) {
                JDBCMetadataRecord r = new JDBCMetadataRecord();
                // Column 4, the column name, fills both the name and the alias.
                r.setRemoteName(resultSetGetString(rs, 4));
                r.setRemoteAlias(resultSetGetString(rs, 4));
                r.setRemoteType(resultSetGetInt(rs, 5));
                r.setRemoteTypeName(resultSetGetString(rs, 6));
                // Column 7, the column size, serves as both precision and character length. Column
                // 9 is decimal digits and column 10 the radix.
                r.setPrecision(resultSetGetInt(rs, 7));
                r.setScale(resultSetGetInt(rs, 9));
                // columnNullableUnknown counts as nullable. Because a read error also returns 0,
                // which equals columnNoNulls, such a column is marked not nullable.
                r.setNullable(resultSetGetInt(rs, 11) != java.sql.DatabaseMetaData.columnNoNulls);
                r.setOrdinal(resultSetGetInt(rs, 17));
                r.setCharacterLength(resultSetGetInt(rs, 7));
                r.setNumPrecRadix(resultSetGetInt(rs, 10));
                metadata.add(r);
            }
            return JDBCMetadataRecord.toProtobuf(metadata);
        } catch(Exception e) {
            // Logs the names as they stand here, which may already be escaped.
            LOGGER.error("Error in readMetadata({}, {}, {}): {}", catalog, schema, table, e.getMessage());
            throw e;
        } finally {
            try {
                // Closes the column result set on success and on failure alike. Close errors are
                // only logged.
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                LOGGER.error("Error closing metadata result set.", e);
            }
        }
    }

    @Override
    public MetadataMessage readMetadata(String query, boolean usePreparedQuery) throws Exception {
        // The prepared route can avoid running the query; the other route always executes it.
        if (usePreparedQuery) {
            return readPreparedQueryMetadata(query);
        } else {
            return readExecutedQueryMetadata(query);
        }
    }

    private int resultSetGetInt(java.sql.ResultSet rs, int columnIndex) {
        try {
            // Returns 0 both on a read error and, per JDBC getInt, for SQL NULL, so the two cases
            // cannot be told apart.
            return rs.getInt(columnIndex);
        } catch (java.sql.SQLException e) {
            LOGGER.error("Exception occurred resultSetGetInt " + SchemaIndices.DatabaseMetadata_GetColumns.toString(columnIndex) + ": ", e);
            return 0;
        }
    }

    private String resultSetGetString(java.sql.ResultSet rs, int columnIndex) {
        try {
            // Null on a read error, which is the same value JDBC returns for SQL NULL.
            return rs.getString(columnIndex);
        } catch (java.sql.SQLException e) {
            LOGGER.error("Exception occurred resultSetGetString " + SchemaIndices.DatabaseMetadata_GetColumns.toString(columnIndex) + ": ", e);
            return null;
        }
    }

    @Override
    public ProtobufResultSet readForeignKeys(String catalog, String schema, String table)
        throws java.sql.SQLException
    {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // getImportedKeys lists the primary keys that this table's foreign keys refer to. An
            // SQLException yields an empty result set.
            java.sql.ResultSet rs = md.getImportedKeys(catalog, schema, table);
            return getResultSet(rs);
        } catch(java.sql.SQLException e) {
            LOGGER.error("Error in readForeignKeys({}, {}, {}): {}", catalog, schema, table, e.getMessage());
            return new ProtobufJDBCResultSet();
        }
    }

    @Override
    public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table)
        throws java.sql.SQLException
    {
      try {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        // An SQLException yields an empty result set instead of propagating.
        java.sql.ResultSet rs = md.getPrimaryKeys(catalog, schema, table);
        return getResultSet(rs);
      } catch(java.sql.SQLException e) {
        LOGGER.error("Error in readPrimaryKeys({}, {}, {}): {}", catalog, schema, table, e.getMessage());
        return new ProtobufJDBCResultSet();
      }
    }


    @Override
    public String getDriverVersionString() throws java.sql.SQLException {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        return md.getDriverVersion();
    }

    @Override
    public String getServerVersionString() throws java.sql.SQLException {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        return md.getDatabaseProductVersion();
    }

    public String getDriverJDBCVersionString() throws java.sql.SQLException {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // Major 4 and minor 2 give 4.2.
            int majorVersion = md.getJDBCMajorVersion();
            int minorVersion = md.getJDBCMinorVersion();
            return majorVersion + "." + minorVersion;
    }

    @Override
    public String getDriverName() throws java.sql.SQLException {
        java.sql.DatabaseMetaData md = conn.getMetaData();
        return md.getDriverName();
    }

    private JDBCDialectProperties.SQL92_LEVEL getSQL92Level() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // The first true check wins and entry level is tested first, so a driver reporting
            // both entry and full support yields SQL92_ENTRY.
            if (md.supportsANSI92EntryLevelSQL()) return JDBCDialectProperties.SQL92_LEVEL.SQL92_ENTRY;
            if (md.supportsANSI92IntermediateSQL()) return JDBCDialectProperties.SQL92_LEVEL.SQL92_INTERMEDIATE;
            if (md.supportsANSI92FullSQL()) return JDBCDialectProperties.SQL92_LEVEL.SQL92_FULL;
            return JDBCDialectProperties.SQL92_LEVEL.SQL_MINIMUM;
        } catch (java.sql.SQLException e) {
            LOGGER.error("Error in getSQL92Level", e);
            return JDBCDialectProperties.SQL92_LEVEL.SQL_MINIMUM;
        }
    }

    private String getIdentifierQuoteString() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // Per JDBC a single space means quoting is unsupported. The empty string returned on
            // failure is a separate value.
            return md.getIdentifierQuoteString();
        } catch (java.sql.SQLException e) {
            LOGGER.error("Error in getIdentifierQuoteString", e);
            return "";
        }
    }

    private String getNumericFunctions() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // Lowercased comma-separated list. Any exception, including a null list from the
            // driver, gives an empty string, and the three getters below behave the same way.
            return md.getNumericFunctions().toLowerCase();
        } catch (Exception e) {
            LOGGER.error("Error in getNumericFunctions", e);
            return "";
        }
    }

    private String getStringFunctions() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            return md.getStringFunctions().toLowerCase();
        } catch (Exception e) {
            LOGGER.error("Error in getStringFunctions", e);
            return "";
        }
    }

    private String getTimeDateFunctions() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            return md.getTimeDateFunctions().toLowerCase();
        } catch (Exception e) {
            LOGGER.error("Error in getTimeDateFunctions", e);
            return "";
        }
    }

    private String getSystemFunctions() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            return md.getSystemFunctions().toLowerCase();
        } catch (Exception e) {
            LOGGER.error("Error in getSystemFunctions", e);
            return "";
        }
    }

    private String getSchemaTerm() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // Lowercased, so a driver reporting Schema gives schema. Any failure gives an empty
            // string.
            return md.getSchemaTerm().toLowerCase();
        } catch (Exception e) {
            LOGGER.error("Error in getSchemaTerm", e);
            return "";
        }
    }

    private String getCatalogTerm() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            return md.getCatalogTerm().toLowerCase();
        } catch (Exception e) {
            LOGGER.error("Error in getCatalogTerm", e);
            return "";
        }
    }

    private Boolean supportsOuterJoins() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            // Boxed result; false on failure. The two mixed-case checks below follow the same
            // rule.
            return md.supportsOuterJoins();
        } catch (java.sql.SQLException e) {
            LOGGER.error("Error in supportsOuterJoins", e);
            return false;
        }
    }

    private String getCatalogSeparator() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            String sep = md.getCatalogSeparator();
            // A null separator from the driver and a failed lookup both fall back to a dot.
            if (sep != null) {
                return sep;
            }
            return ".";
        } catch (java.sql.SQLException e) {
            LOGGER.error("Error in getCatalogSeparator", e);
            return ".";
        }
    }


    private Boolean supportsMixedCaseIdentifiers() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            return md.supportsMixedCaseIdentifiers();
        } catch (java.sql.SQLException e) {
            LOGGER.error("Error in supportsMixedCaseIdentifiers", e);
            return false;
        }
    }

 private Boolean supportsMixedCaseQuotedIdentifiers() {
        try {
            java.sql.DatabaseMetaData md = conn.getMetaData();
            return md.supportsMixedCaseQuotedIdentifiers();
        } catch (java.sql.SQLException e) {
            LOGGER.error("Error in supportsMixedCaseQuotedIdentifiers", e);
            return false;
        }
    }

    public JDBCDialectProperties getDialectPropertiesImpl() throws Exception {
        try {
            JDBCDialectProperties dp = new JDBCDialectProperties();
            // Each helper substitutes its own default on failure, so a single failing metadata
            // call does not fail the whole result.
            dp.setSQL92Level(getSQL92Level());
            dp.setIdentifierQuoteString(getIdentifierQuoteString());
            dp.setNumericFunctions(getNumericFunctions());
            dp.setStringFunctions(getStringFunctions());
            dp.setTimedateFunctions(getTimeDateFunctions());
            dp.setSystemFunctions(getSystemFunctions());
            dp.setSchemaTerm(getSchemaTerm());
            dp.setCatalogTerm(getCatalogTerm());
            dp.setSupportOuterJoins(supportsOuterJoins());
            dp.setCatalogSeparator(getCatalogSeparator());
            dp.setSupportsMixedCaseIdentifiers(supportsMixedCaseIdentifiers());
            dp.setSupportsMixedCaseQuotedIdentifiers(supportsMixedCaseQuotedIdentifiers());
            return dp;
        } catch (Exception e) {
            LOGGER.error("Error in getDialectPropertiesImpl", e);
            throw e;
        }
    }

    @Override
    public String getDialectProperties() throws Exception {
        JDBCDialectProperties dialect = getDialectPropertiesImpl();
        // The returned text is whatever JDBCDialectProperties.toString produces.
        return dialect.toString();
    }

    @Override
    public synchronized void close() throws Exception {
        try {
            LOGGER.info("Closing connection {}.", getProtocolId());
            // An exception from conn.close skips the remaining steps and is rethrown after
            // logging. On success conn becomes null, so later calls that use it fail.
            if (conn != null) {
                conn.close();
            }
            conn = null;

            // Metrics are logged only when running as the protocol server.
            if (AppConfig.isProtocolServer()) {
                LogHelpers.logGCMetrics();
                LogHelpers.logMemoryMetrics();
            }

            if (this.sslTempStore != null) {
                this.sslTempStore.close();
            }
            this.sslTempStore = null;
        } catch(Exception e) {
            LOGGER.error("Error occurred while closing the connection.", e);
            throw e;
        }
    }

    @Override
    public boolean isConnected(int timeout) throws java.sql.SQLException {
        // Per JDBC, timeout is in seconds and 0 means no limit.
        return conn.isValid(timeout);
    }

    @Override
    // Sets the given client info properties on the connection
    public void setClientInfo(Map<String, String> infos) throws java.sql.SQLException {
        // Copies the map into Properties, because the JDBC call takes the whole set at once.
        java.util.Properties p = new java.util.Properties();
        p.putAll(infos);
        conn.setClientInfo(p);
    }

    /**
     * Changes to the auto-commit mode.
     * @throws Exception if any error occurs in changing to the auto-commit mode
     */
    public void enableAutoCommit() throws Exception {
        try {
            // Per JDBC, turning auto-commit back on in the middle of a transaction commits it, so
            // calling this after a successful query commits its work.
            this.conn.setAutoCommit(true);
        } catch (SQLException e) {
            LOGGER.error("Error in changing to auto-commit mode.");
            throw e;
        }
    }

    private void rollBackTransaction() throws Exception{
        // Skips the rollback in auto-commit mode, where JDBC rollback would throw.
        if (conn.getAutoCommit()) {
            return;
        }
        try {
            this.conn.rollback();
        } catch (SQLException e) {
            LOGGER.error("Error in rolling back the current transaction.", e);
            throw e;
        }
    }

    @Deprecated
    public ProtobufResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
        throws java.sql.SQLException
    {
        try {
            // An SQLException yields an empty result set. unique and approximate are passed
            // straight to getIndexInfo.
            java.sql.ResultSet rs = conn.getMetaData().getIndexInfo(catalog, schema, table, unique, approximate);
            return getResultSet(rs);
        } catch(java.sql.SQLException e) {
            LOGGER.error("Error in getIndexInfo({}, {}, {}): {}", catalog, schema, table, e.getMessage());
            return new ProtobufJDBCResultSet();
        }
    }
}
