package com.vallalor.connect.service;

import com.elverel.data.BlockStream;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.ProtobufSource;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.vallalor.connect.core.Threading;
import com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the running query of each protocol. A query runs on the core thread pool;
 * its blocks are fetched in order, one fetch number after another.
 */
class QueryTaskManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryTaskManager.class);

    // How long closing a query waits for its running work to end.
    static final long CLOSE_TIMEOUT_SECONDS = 5;

    private final Map<Long, QueryTask> m_tasks = new ConcurrentHashMap<>();

    void runQuery(Protocol protocol, String query, DataStream.Row parameters, long jobId) throws Exception {
        // A protocol holds one query at a time, so the previous one is closed first. If that close
        // times out, it throws and no new query starts, but the old task is already gone from the
        // map.
        close(protocol.getProtocolId());
        QueryTask task = new QueryTask(protocol, query, toParameters(parameters), jobId);
        m_tasks.put(protocol.getProtocolId(), task);
    }

    QueryTask getTask(long protocolId) throws SQLException {
        QueryTask task = m_tasks.get(protocolId);
        if (task == null) {
            throw new SQLException(String.format("No query for protocol id %d", protocolId));
        }
        return task;
    }

    void close(long protocolId) throws Exception {
        // The task is removed before it is closed, so a second close or a getTask during the wait
        // no longer finds it.
        QueryTask task = m_tasks.remove(protocolId);
        if (task != null) {
            task.close();
        }
    }

    long getActiveQueriesCount() {
        return m_tasks.size();
    }

    // The parameters row becomes the values that ProtobufSource makes of a row.
    private static List<Object> toParameters(DataStream.Row parameters) throws Exception {
        // The source answers this one block once and then null, which ends the stream; getNext
        // reads its only row.
        DataStream.Block block = DataStream.Block.newBuilder().addRows(parameters).build();
        return new ProtobufSource(new BlockStream.BlockSource() {
            boolean sent = false;

            public DataStream.Block next() {
                if (sent) {
                    return null;
                }
                sent = true;
                return block;
            }

            public void close() {
            }
        }).getNext();
    }

    static class QueryTask {
        private final Protocol m_protocol;
        private final Future<ProtobufResultSet> m_execution;
        private volatile Future<?> m_work;
        // Guards the start of a fetch against a close: a fetch starts only while the task is open.
        private final Object m_starting = new Object();
        private boolean m_closed;
        /**
         * -1 means nothing has been sent yet, so the first fetch must be 0.
         */
        private long m_fetchNumber = -1;
        private TuplesMessage m_lastBlock;

        QueryTask(Protocol protocol, String query, List<Object> parameters, long jobId) {
            m_protocol = protocol;
            LOGGER.info("Starting query of job {} on protocol {}.", jobId, protocol.getProtocolId());
            m_execution = Threading.EXECUTOR.submit(() -> protocol.runQuery(query, parameters));
            m_work = m_execution;
        }

        /**
         * Answers block fetchNumber: 0 first, with the metadata, then one after another.
         * Asking again for the block just sent answers it again.
         */
        synchronized TuplesMessage next(long fetchNumber) throws Exception {
            // A repeated fetch gets the cached block without reading the results again, so a
            // client that lost a reply can ask again.
            if (fetchNumber == m_fetchNumber) {
                return m_lastBlock;
            }
            // Only the same number or the next one is accepted. For example, after block 3, a
            // request for 5 or 2 fails.
            if (fetchNumber != m_fetchNumber + 1) {
                throw new SQLException(String.format("Invalid fetch number %d, expected %d.", fetchNumber, m_fetchNumber + 1));
            }
            // Waits for the query to finish running; a failed query throws its own exception here.
            ProtobufResultSet results = await(m_execution);
            Future<TuplesMessage> fetch;
            // The closed check and the new m_work are set under one lock. So close either sees
            // this fetch as the work to wait for, or the fetch is refused.
            synchronized (m_starting) {
                if (m_closed) {
                    throw new SQLException(String.format("The query on protocol %d is closed.", m_protocol.getProtocolId()));
                }
                fetch = Threading.EXECUTOR.submit(() -> {
                    TuplesMessage.Builder builder = TuplesMessage.newBuilder();
                    // Only block 0 carries the metadata.
                    if (fetchNumber == 0) {
                        builder.setMetadata(results.getProtobufMetadata());
                    }
                    builder.setData(results.nextBlock());
                    return builder.setEndOfData(!results.hasMoreData()).build();
                });
                m_work = fetch;
            }
            // The number advances only after the fetch succeeds; a failed fetch leaves it where it
            // was.
            m_lastBlock = await(fetch);
            m_fetchNumber = fetchNumber;
            return m_lastBlock;
        }

        /**
         * Cancels work still running where the protocol can, and waits a bounded time for it to end.
         * Work that outlasts the wait has its result closed once it ends.
         */
        void close() throws Exception {
            Future<?> work;
            // Setting the flag and taking the last work together means no fetch can start after
            // this snapshot unseen.
            synchronized (m_starting) {
                m_closed = true;
                work = m_work;
            }
            // Cancel is tried only on unfinished work and only where the protocol supports it;
            // otherwise the close just waits.
            if (!work.isDone() && m_protocol.canCancelQueries()) {
                m_protocol.cancelQuery();
            }
            try {
                work.get(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // Work that outlasts the wait gets a pool task that waits for it without limit and
                // closes the results. The caller still gets an exception.
                Threading.EXECUTOR.execute(() -> {
                    try {
                        closeResults(work);
                    } catch (Exception closeException) {
                        LOGGER.error("Failed to close the result of the closed query.", closeException);
                    }
                });
                throw new SQLException(String.format("The query on protocol %d did not end within %d seconds.",
                        m_protocol.getProtocolId(), CLOSE_TIMEOUT_SECONDS));
            } catch (ExecutionException e) {
                // A failed query does not fail the close; closeResults below still runs.
                LOGGER.info("The closed query had failed: {}", e.getCause().getMessage());
            }
            closeResults(work);
        }

        // Waits for the work to end, then closes the result of the query, if it gave one.
        private void closeResults(Future<?> work) throws Exception {
            try {
                work.get();
            } catch (ExecutionException e) {
                // How the work ended does not matter here.
            }
            try {
                // The result set comes from m_execution, not from work, because the last work may
                // be a fetch rather than the query itself.
                ProtobufResultSet results = m_execution.get();
                if (results != null) {
                    results.close();
                }
            } catch (ExecutionException e) {
                // The query failed: there is no result to close.
            }
        }

        private static <T> T await(Future<T> future) throws Exception {
            try {
                return future.get();
            } catch (ExecutionException e) {
                // The cause is unwrapped so callers see the protocol's own exception, such as an
                // SQLException. An Error cause stays wrapped.
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                }
                throw e;
            }
        }
    }
}
