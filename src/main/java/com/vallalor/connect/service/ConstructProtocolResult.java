/*
 * Holds the values one protocol construction returns. They are set once in the constructor and
 * read back through getters, with no checks or conversion.
 */
package com.vallalor.connect.service;

/**
 * What ConstructProtocol answers: the protocol id, the driver and the versions.
 */
public class ConstructProtocolResult {
    private final String m_dbmsVersionString;
    private final String m_driverInternalVersionString;
    private final String m_jdbcVersionString;
    private final String m_driverName;
    /**
     * The id is stored as given, so a caller can pass it back unchanged to the calls that identify
     * a protocol by a long.
     */
    private final long m_protocolId;

    /**
     * The three version strings sit next to each other with the same type, so passing them in the
     * wrong order still compiles and silently swaps the getters' results.
     */
    public ConstructProtocolResult(String dbmsVersionString, String driverInternalVersionString,
                                   String jdbcVersionString, String driverName, long protocolId) {
        m_dbmsVersionString = dbmsVersionString;
        m_driverInternalVersionString = driverInternalVersionString;
        m_jdbcVersionString = jdbcVersionString;
        m_driverName = driverName;
        m_protocolId = protocolId;
    }

    public String getDBMSVersionString() {
        return m_dbmsVersionString;
    }

    public String getDriverInternalVersionString() {
        return m_driverInternalVersionString;
    }

    public String getJDBCVersionString() {
        return m_jdbcVersionString;
    }

    public String getDriverName() {
        return m_driverName;
    }

    public long getProtocolId() {
        return m_protocolId;
    }
}
