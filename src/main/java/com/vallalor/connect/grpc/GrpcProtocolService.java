/*
 * Maps the generated gRPC protocol API onto the in-process ProtocolService: each RPC unpacks its
 * request, calls the matching ProtocolService method and sends one response followed by
 * completion. Every RPC runs inside wrap, which can take a per-protocol lock, times the call, sets
 * a logging thread context keyed by the protocol id, logs start and end, and turns exceptions into
 * gRPC error statuses. Calls passed exclusive = false (closeProtocol, closeQuery and isConnected)
 * skip the lock, so they can run while another call holds that protocol. Metrics go to either a
 * New Relic registry or a logging registry, chosen once in the constructor.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage;
import com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage;
import com.vallalor.connect.generated.ProtocolServiceProtos.VersionDetails;
import com.vallalor.connect.service.ConstructProtocolResult;
import com.vallalor.connect.service.ProtocolDescription;
import com.vallalor.connect.service.ProtocolService;
import com.vallalor.connect.service.QueryResults;
import com.vallalor.connect.util.GrpcServiceHelper;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.odata.ODataException;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.CloseableThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcProtocolService extends ProtocolServiceGrpc.ProtocolServiceImplBase {

    private final static Logger LOGGER = LoggerFactory.getLogger(GrpcProtocolService.class);
    /**
     * logRpc compares call names with these, so they must equal the callName strings that
     * fetchResults and insertData pass to wrap.
     */
    private final static String FETCH_RESULTS = "fetchResults";
    private final static String INSERT_DATA = "insertData";

    final private ProtocolService m_protocolService;
    /**
     * The constructor sets exactly one of this and m_newrelicMeterRegistry, and wrap's finally
     * records the timer only into the one that is non-null.
     */
    private MeterRegistry m_meterRegistry;
    private MeterRegistry m_newrelicMeterRegistry;
    private Tags m_tags;

    /**
     * The "service" tag is added to the caller's tags before the registry is created and before
     * ProtocolService registers its meters, so all meters share the same tags.
     */
    protected GrpcProtocolService(ProtocolService protocolService, boolean newrelicEnabled, Tags tags) {
        m_protocolService = protocolService;
        m_tags = tags.and("service", "JavaProtocolService");

        if (newrelicEnabled) {
            m_newrelicMeterRegistry = GrpcServiceHelper.initMeterRegistry("newRelic", true, m_tags);
            m_protocolService.registerMeters(m_newrelicMeterRegistry, m_tags);
        } else {
            m_meterRegistry = GrpcServiceHelper.initMeterRegistry("logging", true, m_tags);
            m_protocolService.registerMeters(m_meterRegistry, m_tags);
        }
    }

    @Override
    public void constructProtocol(ConstructProtocolRequest request,
            StreamObserver<ConstructProtocolResponse> responseObserver) {
        // A missing ":protocol-id" attribute becomes "0". Parsing happens here, outside wrap, so a
        // non-numeric value throws NumberFormatException before any lock, logging or error
        // mapping.
        String protocolId = StringUtils.defaultString(request.getAttrMap().get(":protocol-id"), "0");
        wrap(responseObserver, "constructProtocol", Long.valueOf(protocolId), true, () -> {

            ConstructProtocolResult result = m_protocolService.constructProtocol(request.getType(), request.getUrl(),
                    request.getPropertiesMap(), request.getAttrMap());

            // Generated protobuf setters reject null, so a null string from the result throws
            // inside the action and wrap returns it as an INTERNAL status.
            VersionDetails versionDetails = VersionDetails.newBuilder()
                .setDbmsVersionString(result.getDBMSVersionString())
                .setDriverInternalVersionString(result.getDriverInternalVersionString())
                .setDriverJDBCVersionString(result.getJDBCVersionString())
                .setDriverName(result.getDriverName())
                .build();
            ConstructProtocolResponse response = ConstructProtocolResponse.newBuilder()
                    .setProtocolId(result.getProtocolId())
                    .setVersionDetails(versionDetails)
                    .build();

            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void setCapability(SetCapabilityRequest request,
            StreamObserver<EmptyMessage> responseObserver) {
        wrap(responseObserver, "setCapability", request.getProtocolId(), true, () -> {
            m_protocolService.setCapability(request.getProtocolId(), request.getKey(), request.getValue());
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void closeProtocol(CloseProtocolRequest request,
            StreamObserver<EmptyMessage> responseObserver) {
        // Not exclusive, so a close can go ahead while another call on the same protocol holds the
        // lock.
        wrap(responseObserver, "closeProtocol", request.getProtocolId(), false, () -> {
            m_protocolService.closeProtocol(request.getProtocolId());
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void runQuery(QueryRequest request, StreamObserver<EmptyMessage> responseObserver) {
        wrap(responseObserver, "runQuery", request.getProtocolId(), true, () -> {
            // The compressed query and its uncompressed length are passed through unchanged for
            // ProtocolService to handle.
            m_protocolService.runQuery(request.getProtocolId(), request.getQuery(), request.getParameters(), request.getJobId(), request.getCompressedQuery(), request.getUncompressedQueryLength());
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void fetchResults(FetchRequest request, StreamObserver<TuplesMessage> responseObserver) {
        wrap(responseObserver, "fetchResults", request.getProtocolId(), true, () -> {
            // The client picks the block by number, and each call returns one TuplesMessage.
            TuplesMessage tuples = m_protocolService.fetchResults(request.getProtocolId(), request.getBlockNumber());
            responseObserver.onNext(tuples);
            responseObserver.onCompleted();

            // This runs after onCompleted, so the client already has the last block; if an
            // exception reached wrap here, its catch would call onError on an observer that has
            // already completed.
            if (tuples.getEndOfData()) {
                // No more data to fetch, so close the query.
                m_protocolService.closeQueryNoThrow(request.getProtocolId());
            }
        });
    }

    @Override
    public void closeQuery(ProtocolRequest request, StreamObserver<EmptyMessage> responseObserver) {
        // Runs without the lock, like closeProtocol.
        wrap(responseObserver, "closeQuery", request.getProtocolId(), false, () -> {
            m_protocolService.closeQuery(request.getProtocolId());
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readTableMetadata(ReadTableMetadataRequest request,
            StreamObserver<MetadataMessage> responseObserver) {
        wrap(responseObserver, "readTableMetadata", request.getProtocolId(), true, () -> {
            MetadataMessage metadata = m_protocolService.readTableMetadata(request.getProtocolId(), request.getCatalog(),
                    request.getSchema(), request.getTable(), request.getEscapeUnderscore());
            responseObserver.onNext(metadata);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readQueryMetadata(ReadQueryMetadataRequest request,
            StreamObserver<MetadataMessage> responseObserver) {
        wrap(responseObserver, "readQueryMetadata", request.getProtocolId(), true, () -> {
            MetadataMessage metadata = m_protocolService.readQueryMetadata(request.getProtocolId(), request.getQuery(),
                request.getUsePreparedQuery(), request.getCompressedQuery(), request.getUncompressedQueryLength());
            responseObserver.onNext(metadata);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void readKeys(ReadKeysRequest request, StreamObserver<TuplesMessage> responseObserver) {
        wrap(responseObserver, "readKeys", request.getProtocolId(), true, () -> {
            // The whole request goes to ProtocolService, and the results' metadata and data are
            // copied into a single TuplesMessage.
            QueryResults results = m_protocolService.readKeys(request);
            TuplesMessage tuplesMessage = TuplesMessage.newBuilder()
                .setMetadata(results.metadata)
                .setData(results.data)
                .build();
            responseObserver.onNext(tuplesMessage);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void isConnected(ConnectionCheckRequest request,
            StreamObserver<ConnectionCheckResponse> responseObserver) {
        // Runs without the lock, so a connection check is answered even while another call is
        // using the protocol.
        wrap(responseObserver, "isConnected", request.getProtocolId(), false, () -> {
            boolean connected = m_protocolService.checkConnectionState(request.getProtocolId());
            ConnectionCheckResponse response = ConnectionCheckResponse.newBuilder()
                .setConnected(connected)
                .build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void listProtocols(EmptyMessage request, StreamObserver<ListProtocolsResponse> responseObserver) {
        // With protocol id 0 and exclusive set, this call competes for the same lock as any
        // exclusive call on protocol 0.
        wrap(responseObserver, "listProtocols", 0, true, () -> {
            ListProtocolsResponse.Builder responseBuilder = ListProtocolsResponse.newBuilder();
            // One generated description per protocol; an empty list gives a response with no
            // entries.
            for (ProtocolDescription pds : m_protocolService.listProtocols()) {
            	com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolDescription desc =
                        com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolDescription.newBuilder()
                        .setProtocolId(pds.protocolId)
                        .setUrl(pds.url)
                        .build();
            	responseBuilder.addProtocols(desc);
            }
            responseObserver.onNext(responseBuilder.build());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void startInsertData(StartInsertDataRequest request,
            StreamObserver<EmptyMessage> responseObserver) {
        wrap(responseObserver, "startInsertData", request.getProtocolId(), true, () -> {

            m_protocolService.startInsertData(request.getProtocolId(), request.getQuery(), request.getCompressedQuery(), request.getUncompressedQueryLength());
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void insertData(InsertDataRequest request,
            StreamObserver<InsertDataResponse> responseObserver) {
        wrap(responseObserver, "insertData", request.getProtocolId(), true, () -> {
            // A false result is sent back as success = false and is not treated as an error.
            boolean success = m_protocolService.insertData(request.getProtocolId(), request.getBlockNumber(), request.getColumnDataList(), request.getNumRows());
            InsertDataResponse response = InsertDataResponse.newBuilder().setSuccess(success).build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void endInsertData(EndInsertDataRequest request,
            StreamObserver<EmptyMessage> responseObserver) {
        wrap(responseObserver, "endInsertData", request.getProtocolId(), true, () -> {
            m_protocolService.endInsertData(request.getProtocolId());
            responseObserver.onNext(EmptyMessage.getDefaultInstance());
            responseObserver.onCompleted();
        });
    }

    @Override
    public void enumerateNames(EnumerateNamesRequest request,
        StreamObserver<TuplesMessage> responseObserver) {
        wrap(responseObserver, "enumerateNames", request.getProtocolId(), true, () -> {
            QueryResults results = m_protocolService.enumerateNames(request);
            TuplesMessage tuplesMessage = TuplesMessage.newBuilder()
                .setMetadata(results.metadata)
                .setData(results.data)
                .build();
            responseObserver.onNext(tuplesMessage);
            responseObserver.onCompleted();
        });
    }

    @Override
    public void getDialectProperties(ProtocolRequest request,
        StreamObserver<GetDialectPropertiesResponse> responseObserver) {
        wrap(responseObserver, "getDialectProperties", request.getProtocolId(), true, () -> {
            String dialectProperties = m_protocolService.getDialectProperties(request.getProtocolId());
            GetDialectPropertiesResponse response = GetDialectPropertiesResponse.newBuilder()
                .setDialectProperties(dialectProperties)
                .build();
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        });
    }

    /**
     * The local request value comes from ProtocolServerInterceptor.CONTEXT_LOCAL_REQUEST and is
     * logged as the text "null" when absent; fetchResults and insertData log at trace level and
     * every other call at info.
     */
    void logRpc(String rpcName, boolean start) {
        String localRequest = StringUtils.defaultString((String) ProtocolServerInterceptor.CONTEXT_LOCAL_REQUEST.get() , "null");
        String startEnd = start ? "Start" : "End";
        //do not log fetchResults and insertData requests as info because that's too many logs.
        if (rpcName.equals(FETCH_RESULTS) || rpcName.equals(INSERT_DATA)) {
            LOGGER.trace("{} local request {} /{}.", startEnd, localRequest, rpcName);
        } else {
            LOGGER.info("{} local request {} /{}.", startEnd, localRequest, rpcName);
        }
    }

    /**
     * Runs the action with the lock, timing, logging context and error mapping shared by every
     * RPC. Each catch sends exactly one onError and returns, and the finally block still runs on
     * those returns, so after a successful lock check the timer, lock release, end log and context
     * close happen on every path.
     */
    protected <ReqT, RespT> void wrap(StreamObserver<RespT> responseObserver,
            String callName,
            long protocolId,
            boolean exclusive,
            Action action) {
        // A refused lock returns before the timer and context are set up, and outside the try, so
        // nothing is released or recorded for a call that never held the lock.
        if (exclusive && !m_protocolService.takeProtocolLock(protocolId)) {
            final Status status = Status.UNAVAILABLE.withDescription(String.format("Protocol %d is unavailable", protocolId));
            responseObserver.onError(status.asException());
            return;
        }
        // Timing starts after the lock check, so refused calls record no sample.
        Timer.Sample timerSample = Timer.start();

        Map<String, String> ctx = GrpcServiceHelper.getLoggingContext(protocolId);
        // Puts the protocol id's logging context on this thread; ctc.close() in the finally block
        // removes it again.
        CloseableThreadContext.Instance ctc = CloseableThreadContext.putAll(ctx);

        try {

            logRpc(callName, true);

            action.doit();

        } catch (SQLException e){
            LOGGER.error("Failed in {}. SQLState={}, ErrorCode={}.", callName, e.getSQLState(), e.getErrorCode(), e);
            GrpcServiceHelper.handleSQLException(responseObserver, e);
            return;
        } catch (ODataException e) {
            LOGGER.error("Failed in {}. ResponseCode={}.", callName, e.getResponseCode(), e);
            GrpcServiceHelper.handleODataException(responseObserver, e);
            return;
        } catch (InvocationTargetException ie) {
            // Exceptions thrown through reflection arrive wrapped, so an SQLException cause is
            // unwrapped and gets the same status mapping as a directly thrown one.
            if (ie.getCause() instanceof SQLException) {
                SQLException se = (SQLException)ie.getCause();
                LOGGER.error("Failed in {}. SQLState={}, ErrorCode={}.", callName, se.getSQLState(), se.getErrorCode(), se);
                GrpcServiceHelper.handleSQLException(responseObserver, se);
                return;
            } else {
                LOGGER.error("Failed in {}.", callName, ie.getCause());
                // Only the cause's message, formatted by GrpcServiceHelper, reaches the client as
                // an INTERNAL status.
                String msg = GrpcServiceHelper.formatExceptionMessageForResponse(ie.getCause().getMessage());
                final Status status = Status.INTERNAL.withDescription(msg);
                responseObserver.onError(status.asException());
                return;
            }
        } catch (Throwable t) {
            LOGGER.error("Failed in {}.", callName, t);
            // Return only the formatted error message to the caller, without the stack trace
            String msg = GrpcServiceHelper.formatExceptionMessageForResponse(t.getMessage());
            final Status status = Status.INTERNAL.withDescription(msg);
            responseObserver.onError(status.asException());
            return;
        } finally {
            //stop the timer
            if (null != m_newrelicMeterRegistry) {
                // Only one registry is non-null, so the sample is recorded once under the call
                // name and the service tags.
                timerSample.stop(m_newrelicMeterRegistry.timer(callName, m_tags));
            }
            if (null != m_meterRegistry) {
                timerSample.stop(m_meterRegistry.timer(callName, m_tags));
            }
            // Reaching this point with exclusive set means takeProtocolLock succeeded at the top,
            // so releasing here matches that acquisition.
            if (exclusive) {
                m_protocolService.releaseProtocolLock(protocolId);
            }
            // The end log is written while the logging context is still open, so it carries the
            // same protocol id as the start log.
            logRpc(callName, false);
            ctc.close();
        }
    }

    /**
     * doit may throw any checked exception, so the lambdas can call ProtocolService methods that
     * throw SQLException or ODataException and leave the handling to wrap.
     */
    @FunctionalInterface
    public interface Action {
        void doit() throws Exception;
    }

}
