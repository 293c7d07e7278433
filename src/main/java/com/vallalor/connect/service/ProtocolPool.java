/*
 * Hold the live Protocol connections of the service keyed by a numeric protocol id, along with a
 * per-id lock that callers take with a short timeout. constructProtocol picks the id, either from
 * an internal counter when the tableau.connect.protocol.id.generate property is true or from the
 * caller's :protocol-id attribute, and returns any protocol already stored under that id rather
 * than building a new one. Lookups, closes and orphaning all work on one concurrent map, while
 * locks live in a separate map so a lock can be taken for an id whether or not a protocol is
 * stored.
 */
package com.vallalor.connect.service;

import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.Protocol;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.odata.ODataProtocolImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtocolPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolPool.class);

    public static final String SQL_STATE_DISCONNECT = "01002";

    // Allocates protocol id values.
    private AtomicLong m_nextId = new AtomicLong(1);

    // Monitor number of protocols lost without explicitly closing.
    private AtomicLong m_countOrphaned = new AtomicLong(0L);

    // Collection of still-active protocol connections.
    private Map<Long, Protocol> m_protocols = new ConcurrentHashMap<>();

    // create explicit ReentrantLock because we want to use a timeout
    private Map<Long, ReentrantLock> m_locks = new ConcurrentHashMap<>();

    private static final String TABLEAU_CONNECT_PROTOCOL_ID_GENERATE = "tableau.connect.protocol.id.generate";
    /**
     * Read once when the class loads, so changing the property later has no effect on id
     * allocation.
     */
    private static final boolean GENERATE_ID = Boolean.valueOf(System.getProperty(TABLEAU_CONNECT_PROTOCOL_ID_GENERATE));

    // Return an existing protocol or construct a new one.
    Protocol constructProtocol(
            ProtocolServiceProtos.ProtocolType type,
            String url,
            Map<String, String> properties,
            Map<String, String> attr) throws Exception {

        // When the id is already in the map, the stored protocol is returned and the type, url and
        // properties of this request are not used.
        long protocolId = getProtocolId(attr);

        // If the protocol already exists we are handing back the same thing.
        if(m_protocols.containsKey(protocolId)) {
            return m_protocols.get(protocolId);
        }

        Protocol protocol;
        if (type == ProtocolServiceProtos.ProtocolType.JDBC) {
            // The JDBC implementation gets copies of both maps; the OData one gets the caller's
            // properties map itself and no attributes.
            protocol = new JDBCProtocolImpl(url, new HashMap<>(properties), new HashMap<>(attr), protocolId);

        } else if (type == ProtocolServiceProtos.ProtocolType.ODATA) {
            protocol = new ODataProtocolImpl(url, protocolId, properties);

        } else {
            throw new Exception(String.format("Unknown protocol type: %s", type.toString()));
        }

        // Only a protocol whose constructor returned is stored; a constructor exception leaves the
        // map unchanged.
        m_protocols.put(protocolId, protocol);
        return protocol;
    }

    private long getProtocolId(Map<String, String> attr) {
        long protocolId;
        // The counter starts at 1 and is incremented before use, so the first generated id is 2,
        // then 3; any :protocol-id attribute is ignored in this mode.
        if (GENERATE_ID) {
          protocolId = m_nextId.incrementAndGet();

        } else if (attr.containsKey(":protocol-id")) {
            // Long.valueOf throws NumberFormatException if the attribute is not a decimal long.
            protocolId = Long.valueOf(attr.get(":protocol-id"));

        } else {
            throw new RuntimeException("Protocol attributes must contain protocol id.");
        }

        return protocolId;
    }

    void closeProtocol(long protocolId) throws Exception {
        // Removing before close means the entry is gone even if close() throws.
        Protocol protocol = m_protocols.remove(protocolId);
        if (protocol != null) {
            protocol.close();
        }
    }

    /**
     * Drops the protocol from the map without calling close() and raises the running orphan count,
     * which is only logged.
     */
    void orphan(long protocolId) {
        m_protocols.remove(protocolId);
        long count = m_countOrphaned.incrementAndGet();
        LOGGER.warn("Orphan connection count: {}", count);
    }

    List<ProtocolDescription> listProtocols() {
        List<ProtocolDescription> descriptions = new ArrayList<>();
        synchronized (this) {
            for(Map.Entry<Long, Protocol> entry : m_protocols.entrySet()) {
                // Only ids are reported; the description text is always empty.
                ProtocolDescription description = new ProtocolDescription(entry.getKey(), "");
                descriptions.add(description);
            }
        }

        return descriptions;
    }

    Protocol getProtocol(long protocolId) throws Exception {
        Protocol protocol = m_protocols.get(protocolId);
        if(protocol == null) {
            // A missing protocol is reported with the disconnect SQLState.
            throw new SQLException(
                    String.format("Protocol id %d not found", protocolId),
                    SQL_STATE_DISCONNECT);
        }

        return protocol;
    }

    /**
     *
     * @param protocolId
     * @return true if we get the lock, false otherwise
     */
    boolean takeProtocolLock(long protocolId) {
        // Locks are created lazily per id in their own map, so a lock can be taken for an id that
        // has no stored protocol.
        ReentrantLock lock = m_locks.computeIfAbsent(protocolId, id -> new ReentrantLock());
        try {
            // Waits at most 50 ms; the lock is reentrant, so a thread already holding it succeeds
            // at once and must release once per successful take.
            return lock.tryLock(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports success only if this thread already held the
            // lock.
            Thread.currentThread().interrupt();
            return lock.isHeldByCurrentThread();
        }
    }

    void releaseProtocolLock(long protocolId) {
        ReentrantLock lock = m_locks.get(protocolId);
        // Unknown ids and locks not held by this thread are ignored instead of raising
        // IllegalMonitorStateException.
        if (null != lock && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public long getSize() {
        // Read by the protocol pool size gauge that ProtocolService registers.
        return m_protocols.size();
    }
}
