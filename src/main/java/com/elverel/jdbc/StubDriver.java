/*
 * Builds a fake JDBC driver out of dynamic proxies, so code that uses connections, statements,
 * result sets and metadata can run without a database. register adds the driver proxy to
 * DriverManager. A "jdbc:stub" URL yields a connection proxy, which hands out statement proxies,
 * which hand out result set proxies. The connection Properties and the SQL text passed to execute
 * decide the behaviour: errors, fixed results or blocking. One single-permit Semaphore per
 * connection is passed down this chain, and asking for a second permit blocks forever. Methods
 * that are not matched return null.
 */
package com.elverel.jdbc;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubDriver {

    final static Logger LOGGER = LoggerFactory.getLogger(StubDriver.class);
    /**
     * Read and written only inside the synchronized register, so concurrent callers cannot
     * register the proxy twice.
     */
    static boolean registered = false;

    /**
     * Calling it again after a success does nothing; after a SQLException the error is only logged
     * and registered stays false, so a later call tries again.
     */
    public static synchronized void register() {
        try {
            if (registered) return;
            DriverManager.registerDriver(newStubDriver());
            LOGGER.info("Registered StubDriver.");
            registered = true;
        }
        catch (SQLException ex) {
            LOGGER.error("Failed to register stub driver.", ex);
        }
    }

    /**
     * Both connect and acceptsURL pass the URL as args[0]; a null URL makes startsWith throw
     * NullPointerException.
     */
    static boolean acceptsUrl(Object[] args) {
        final String url = (String) args[0];
        return url.startsWith("jdbc:stub");
    }

    static Driver newStubDriver() {
        return (Driver) Proxy.newProxyInstance(
                StubDriver.class.getClassLoader(),
                new Class[]{Driver.class},
                (proxy, method, args) -> {
                    // For a URL without the "jdbc:stub" prefix, connect falls through to return
                    // null, which the JDBC contract reads as "not my URL" so DriverManager moves
                    // on.
                    if (method.getName().equals("connect") && acceptsUrl(args))
                        return newStubConnection((String) args[0], (Properties) args[1]);
                    if (method.getName().equals("acceptsURL"))
                        return acceptsUrl(args);
                    if (method.getName().equals("toString"))
                        return "stubby";
                    if (method.getName().equals("getMajorVersion"))
                        return 3;
                    if (method.getName().equals("getMinorVersion"))
                        return 2;
                    return null;
                });
    }

    /**
     * All checks run before the proxy is built, so a bad password or a block means the caller
     * never gets a connection.
     */
    static Connection newStubConnection(String url, Properties properties) throws SQLException {
        // Starts with one permit; the connection, its statements and their result sets all share
        // it.
        final Semaphore connectionSemaphore = new Semaphore(1);
        final String badPassword = properties.getProperty("badpassword");
        // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing
        // property means false; SQLState 28000 is the standard class for invalid authorization.
        if(Boolean.valueOf(badPassword)){
            throw new SQLException("BadPassword", "28000");
        }
        if (Boolean.valueOf(properties.getProperty("connect.blockForever")))
            connectionSemaphore.acquireUninterruptibly(2);
        return (Connection) Proxy.newProxyInstance(
                StubDriver.class.getClassLoader(),
                new Class[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getMetaData")) return newStubMetaData();
                    if (method.getName().equals("createStatement")) {
                        // The handler throws an unchecked exception, so the proxy passes it to the
                        // caller as is.
                        if (Boolean.valueOf(properties.getProperty("createStatement.runtimeException")))
                            throw new RuntimeException("MyRuntimeException");
                        return newStubStatement(properties, connectionSemaphore);
                    }
                    if (method.getName().equals("isValid")) {
                        final String isValid = properties.getProperty("connection.isValid");
                        // An explicit property wins; for example "false" makes isValid return
                        // false without touching the semaphore.
                        if (isValid != null) return Boolean.valueOf(isValid);
                        // Taking and returning the permit makes isValid block while a blocked
                        // execute or next holds the only permit, which simulates a hung
                        // connection.
                        connectionSemaphore.acquireUninterruptibly();
                        connectionSemaphore.release();
                        return true;
                    }
                    if (method.getName().equals("getAutoCommit")) return true;
                    // setAutoCommit is void, so the proxy drops the returned true.
                    if (method.getName().equals("setAutoCommit")) return true;
                    return null;
                });

    }

    static Statement newStubStatement(Properties properties, Semaphore connectionSemaphore) {
        // These holders are shared with every result set this statement creates, so a result set
        // sees the last executed SQL and any fetch size set later.
        final MutableObject<String> sql = new MutableObject<>();
        final MutableObject<Long> fetchSize = new MutableObject<>();
        return (Statement) Proxy.newProxyInstance(
                StubDriver.class.getClassLoader(),
                new Class[]{Statement.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("execute")) {
                        // The SQL is stored before the failure checks, so a failed execute still
                        // records it.
                        sql.setValue((String) args[0]);
                        // The checks run in a fixed order: disconnect (SQLState 01002), then
                        // runtime exception, then syntax error (42000); if several are set, the
                        // first one wins.
                        if (Boolean.valueOf(properties.getProperty("execute.disconnect")))
                            throw new SQLException("Disconnect", "01002");
                        if (Boolean.valueOf(properties.getProperty("execute.runtimeException")))
                            throw new RuntimeException("MyRuntimeException");
                        if (Boolean.valueOf(properties.getProperty("execute.querySyntaxException")))
                            throw new SQLException("QuerySyntaxException", "42000");
                        // The first acquire takes the only permit and the second waits forever, so
                        // this call never returns and the connection's isValid blocks too.
                        if (sql.getValue().equals("execute.blockForever")) {
                            connectionSemaphore.acquireUninterruptibly();
                            connectionSemaphore.acquireUninterruptibly();
                        }
                        // True tells the caller that a result set is available through
                        // getResultSet.
                        return true;
                    }
                    if (method.getName().equals("getResultSet"))
                        return newStubResultSet(properties, connectionSemaphore, sql, fetchSize);
                    // The value is stored as a Long so that getLong on "select fetchSize" can
                    // return it directly.
                    if (method.getName().equals("setFetchSize")) {
                        // Statement.setFetchSize takes an int
                        fetchSize.setValue(Long.valueOf((Integer) args[0]));
                    }
                    return null;
                });
    }

    /**
     * Returns fixed driver and version values; for getJDBCMajorVersion and getJDBCMinorVersion the
     * boxed Integer is unboxed to the int return type.
     */
    static DatabaseMetaData newStubMetaData() {
        return (DatabaseMetaData) Proxy.newProxyInstance(
                StubDriver.class.getClassLoader(),
                new Class[]{DatabaseMetaData.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getDriverName")) return "stubby";
                    if (method.getName().equals("getJDBCMajorVersion")) return 4;
                    if (method.getName().equals("getJDBCMinorVersion")) return 2;
                    if (method.getName().equals("getDatabaseProductVersion")) return "0.1";
                    if (method.getName().equals("getDriverVersion")) return "1.1";
                    return null;
                });
    }

    static ResultSet newStubResultSet(Properties properties, Semaphore connectionSemaphore, MutableObject<String> sql, MutableObject<Long> fetchSize) {
        // Counts calls to next for this result set only.
        final MutableInt rowIndex = new MutableInt(0);
        return (ResultSet) Proxy.newProxyInstance(
                StubDriver.class.getClassLoader(),
                new Class[]{ResultSet.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("next")) {
                        // execute must run before next; a null SQL value would make equals throw
                        // NullPointerException.
                        if (!sql.getValue().equals("fetch.blockForever")) {
                            // Gives exactly one row: the first call compares 0 < 1, returns true
                            // and moves the counter to 1, and the second compares 1 < 1 and
                            // returns false. Because && short-circuits, the counter moves only
                            // when the SQL matches.
                            if (sql.getValue().equals("select 1") && rowIndex.getAndIncrement() < 1)
                                return true;
                            if (sql.getValue().equals("select fetchSize") && rowIndex.getAndIncrement() < 1)
                                return true;
                            // Any other SQL produces an empty result.
                            return false;
                        } else {
                            // Blocks forever, as in execute, which simulates a fetch that hangs.
                            connectionSemaphore.acquireUninterruptibly();
                            connectionSemaphore.acquireUninterruptibly();
                        }
                    } else if (method.getName().equals("getLong")) {
                        // Any query except "select fetchSize" reads the value 1 from every column.
                        if (!sql.getValue().equals("select fetchSize"))
                            return 1L;
                        // A fetch size set on the statement or result set comes before the
                        // property; for example, setFetchSize(50) makes getLong return 50L.
                        if (fetchSize.getValue() != null)
                            return fetchSize.getValue();
                        if (properties.containsKey("fetch-size-custom")) {
                            // Parsed with Long.valueOf, so a non-numeric value throws
                            // NumberFormatException; when neither source is set, the call falls
                            // through to the final return null.
                            return Long.valueOf(properties.getProperty("fetch-size-custom"));
                        }
                    } else if (method.getName().equals("getMetaData"))
                        return newStubResultSetMetadata();
                    else if (method.getName().equals("wasNull"))
                        return false;
                    else if (method.getName().equals("setFetchSize"))
                        fetchSize.setValue(Long.valueOf((Integer) args[0]));
                    return null;
                });
    }

    /**
     * Describes a single nullable INTEGER column labelled "INT", with precision 18 and scale 0.
     */
    static ResultSetMetaData newStubResultSetMetadata() {
        return (ResultSetMetaData) Proxy.newProxyInstance(
                StubDriver.class.getClassLoader(),
                new Class[]{ResultSetMetaData.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getColumnCount")) return 1;
                    if (method.getName().equals("getColumnType")) return Types.INTEGER;
                    if (method.getName().equals("getColumnTypeName")) return "INT";
                    if (method.getName().equals("getColumnLabel")) return "INT";
                    if (method.getName().equals("getColumnName")) return "INT";
                    if (method.getName().equals("getScale")) return 0;
                    if (method.getName().equals("getPrecision")) return 18;
                    if (method.getName().equals("isNullable")) return ResultSetMetaData.columnNullable;
                    if (method.getName().equals("getColumnDisplaySize")) return 0;
                    return null;
                });
    }
}
