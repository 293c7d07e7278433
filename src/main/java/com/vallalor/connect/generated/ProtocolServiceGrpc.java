/*
 * Defines the client and server bindings for a sixteen-method unary gRPC service over protobuf
 * messages. Each method has a static MethodDescriptor that is built once under a class-wide lock.
 * The descriptor names one RPC and carries marshallers for its request and response types, and
 * every stub and the server binding fetch descriptors through the same getters. On the client
 * side, three stub styles (callback, blocking and ListenableFuture) send each request over a
 * channel as a fresh call. On the server side, ProtocolServiceImplBase.bindService maps each
 * descriptor to a MethodHandlers instance whose integer id routes the decoded request to the
 * matching overridable method, which by default answers UNIMPLEMENTED.
 */
package com.vallalor.connect.generated;

/**
 * Holder for static descriptors, stub factories and nested types. The nested classes reach the
 * volatile descriptor fields only through the static getters, so every user sees the single
 * instance built for each method.
 */
public final class ProtocolServiceGrpc {

  /**
   * Private and empty so the holder cannot be instantiated; everything is reached statically or
   * through the nested classes.
   */
  private ProtocolServiceGrpc() {}

  /**
   * Service part of every full method name and the name of the ServiceDescriptor. Clients and the
   * server both derive their method names from it, so a server bound under a different value would
   * answer this class's calls with UNIMPLEMENTED.
   */
  public static final String SERVICE_NAME = "tableau.connect.ProtocolService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse> getConstructProtocolMethod;

  /**
   * The annotation records the full name, message classes and UNARY kind for tools that scan
   * annotations. Its fullMethodName is joined at compile time as SERVICE_NAME, a slash and
   * ConstructProtocol. That is the same string generateFullMethodName yields in the builder below,
   * and the two must stay equal.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ConstructProtocol",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse> getConstructProtocolMethod() {
    // Reading the volatile field once into this local means the common path, after the descriptor
    // exists, costs a single volatile read and returns the same reference it tested.
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse> getConstructProtocolMethod;
    // Fast path without locking: the field is private and only ever assigned a built descriptor,
    // so a non-null read can be returned directly.
    if ((getConstructProtocolMethod = ProtocolServiceGrpc.getConstructProtocolMethod) == null) {
      // Every descriptor getter and getServiceDescriptor lock this same class object, so at most
      // one of them is building at any moment.
      synchronized (ProtocolServiceGrpc.class) {
        // Checked again inside the lock because a thread that waited on the monitor may find that
        // another thread already built and published the descriptor; without this check a second,
        // distinct descriptor object would replace the first.
        if ((getConstructProtocolMethod = ProtocolServiceGrpc.getConstructProtocolMethod) == null) {
          // The chained assignment publishes to the volatile field and keeps the local for the
          // return, and the volatile write guarantees that a thread reading non-null sees a fully
          // built descriptor. The builder marks the call UNARY (one request, one response) and
          // flags it for local trace sampling. It makes protobuf marshallers from the default
          // instances, whose parsers decode incoming bytes into ConstructProtocolRequest and
          // ConstructProtocolResponse. The schema supplier lets reflection find the proto
          // definition by method name.
          ProtocolServiceGrpc.getConstructProtocolMethod = getConstructProtocolMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ConstructProtocol"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ConstructProtocol"))
              .build();
        }
      }
    }
    // Returns the local rather than rereading the field, so the caller gets exactly the reference
    // that was checked or just built.
    return getConstructProtocolMethod;
  }

  /**
   * Cached descriptor for CloseProtocol, null until getCloseProtocolMethod first runs. Its
   * response type, EmptyMessage, is shared with five other methods: RunQuery, CloseQuery,
   * StartInsertData, EndInsertData and SetCapability.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getCloseProtocolMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CloseProtocol",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getCloseProtocolMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getCloseProtocolMethod;
    if ((getCloseProtocolMethod = ProtocolServiceGrpc.getCloseProtocolMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getCloseProtocolMethod = ProtocolServiceGrpc.getCloseProtocolMethod) == null) {
          // Built the same way as the ConstructProtocol descriptor; only the message types and the
          // name string differ. The string CloseProtocol appears in the annotation, in
          // generateFullMethodName and in the schema supplier, and all three must change together
          // when the RPC is renamed.
          ProtocolServiceGrpc.getCloseProtocolMethod = getCloseProtocolMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CloseProtocol"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("CloseProtocol"))
              .build();
        }
      }
    }
    // The ImplBase default, the three stubs, bindService and getServiceDescriptor all obtain this
    // descriptor through this getter rather than reading the field.
    return getCloseProtocolMethod;
  }

  /**
   * Cached descriptor for RunQuery, whose request is QueryRequest and whose reply is the shared
   * EmptyMessage type. Like the other descriptor fields, it is written once under the class lock
   * and only read after that.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getRunQueryMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RunQuery",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getRunQueryMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getRunQueryMethod;
    // Unlocked first test; threads arriving after the first build return from here without
    // touching the monitor.
    if ((getRunQueryMethod = ProtocolServiceGrpc.getRunQueryMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getRunQueryMethod = ProtocolServiceGrpc.getRunQueryMethod) == null) {
          // A server receiving bytes under the RunQuery name parses them with QueryRequest's
          // parser regardless of what the sender encoded, so both ends must agree on the message
          // types fixed here.
          ProtocolServiceGrpc.getRunQueryMethod = getRunQueryMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "RunQuery"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("RunQuery"))
              .build();
        }
      }
    }
    return getRunQueryMethod;
  }

  /**
   * Cached descriptor for FetchResults: FetchRequest in, TuplesMessage out. TuplesMessage is also
   * the reply type of ReadKeys and EnumerateNames.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getFetchResultsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "FetchResults",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getFetchResultsMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest, com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getFetchResultsMethod;
    if ((getFetchResultsMethod = ProtocolServiceGrpc.getFetchResultsMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getFetchResultsMethod = ProtocolServiceGrpc.getFetchResultsMethod) == null) {
          // Same once-only construction. The response marshaller decodes into TuplesMessage, the
          // type that all three stub styles return or deliver for fetchResults.
          ProtocolServiceGrpc.getFetchResultsMethod = getFetchResultsMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest, com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "FetchResults"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("FetchResults"))
              .build();
        }
      }
    }
    return getFetchResultsMethod;
  }

  /**
   * Cached descriptor for CloseQuery. Its request type, ProtocolRequest, is also the request of
   * GetDialectProperties, so the message type alone does not identify the call; routing relies on
   * the full method name.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getCloseQueryMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CloseQuery",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getCloseQueryMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getCloseQueryMethod;
    if ((getCloseQueryMethod = ProtocolServiceGrpc.getCloseQueryMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getCloseQueryMethod = ProtocolServiceGrpc.getCloseQueryMethod) == null) {
          // Built under the lock like the others; the name CloseQuery given here is what a server
          // matches incoming calls against.
          ProtocolServiceGrpc.getCloseQueryMethod = getCloseQueryMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "CloseQuery"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("CloseQuery"))
              .build();
        }
      }
    }
    return getCloseQueryMethod;
  }

  /**
   * Cached descriptor for ReadTableMetadata. Its reply, MetadataMessage, comes from a separate
   * protobuf package rather than from ProtocolServiceProtos, and ReadQueryMetadata returns the
   * same type.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadTableMetadataMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ReadTableMetadata",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest.class,
      responseType = com.elverel.data.generated.ProtobufMetadata.MetadataMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadTableMetadataMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadTableMetadataMethod;
    if ((getReadTableMetadataMethod = ProtocolServiceGrpc.getReadTableMetadataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getReadTableMetadataMethod = ProtocolServiceGrpc.getReadTableMetadataMethod) == null) {
          // The response marshaller comes from MetadataMessage's default instance, so both client
          // and server need that other package's message classes to decode the reply.
          ProtocolServiceGrpc.getReadTableMetadataMethod = getReadTableMetadataMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ReadTableMetadata"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.elverel.data.generated.ProtobufMetadata.MetadataMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ReadTableMetadata"))
              .build();
        }
      }
    }
    return getReadTableMetadataMethod;
  }

  /**
   * Cached descriptor for ReadQueryMetadata: ReadQueryMetadataRequest in, the shared
   * MetadataMessage out.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadQueryMetadataMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ReadQueryMetadata",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest.class,
      responseType = com.elverel.data.generated.ProtobufMetadata.MetadataMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest,
      com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadQueryMetadataMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage> getReadQueryMetadataMethod;
    if ((getReadQueryMetadataMethod = ProtocolServiceGrpc.getReadQueryMetadataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getReadQueryMetadataMethod = ProtocolServiceGrpc.getReadQueryMetadataMethod) == null) {
          // Differs from the ReadTableMetadata descriptor only in its request type and name
          // string.
          ProtocolServiceGrpc.getReadQueryMetadataMethod = getReadQueryMetadataMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest, com.elverel.data.generated.ProtobufMetadata.MetadataMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ReadQueryMetadata"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.elverel.data.generated.ProtobufMetadata.MetadataMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ReadQueryMetadata"))
              .build();
        }
      }
    }
    return getReadQueryMetadataMethod;
  }

  /**
   * Cached descriptor for ReadKeys: ReadKeysRequest in, TuplesMessage out.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getReadKeysMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ReadKeys",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getReadKeysMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest, com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getReadKeysMethod;
    if ((getReadKeysMethod = ProtocolServiceGrpc.getReadKeysMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getReadKeysMethod = ProtocolServiceGrpc.getReadKeysMethod) == null) {
          // Written once; every later call to getReadKeysMethod, from any stub or from
          // bindService, receives this same object.
          ProtocolServiceGrpc.getReadKeysMethod = getReadKeysMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest, com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ReadKeys"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ReadKeys"))
              .build();
        }
      }
    }
    return getReadKeysMethod;
  }

  /**
   * Cached descriptor for EnumerateNames, the third method that replies with TuplesMessage.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getEnumerateNamesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "EnumerateNames",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getEnumerateNamesMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest, com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> getEnumerateNamesMethod;
    if ((getEnumerateNamesMethod = ProtocolServiceGrpc.getEnumerateNamesMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getEnumerateNamesMethod = ProtocolServiceGrpc.getEnumerateNamesMethod) == null) {
          // Same double-checked build. Apart from names and message types, no option here differs
          // from the other fifteen descriptors: all are UNARY and all are sampled to local
          // tracing.
          ProtocolServiceGrpc.getEnumerateNamesMethod = getEnumerateNamesMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest, com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "EnumerateNames"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("EnumerateNames"))
              .build();
        }
      }
    }
    return getEnumerateNamesMethod;
  }

  /**
   * Cached descriptor for IsConnected, the only method whose request is ConnectionCheckRequest and
   * whose reply is ConnectionCheckResponse.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse> getIsConnectedMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "IsConnected",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse> getIsConnectedMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest, com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse> getIsConnectedMethod;
    if ((getIsConnectedMethod = ProtocolServiceGrpc.getIsConnectedMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getIsConnectedMethod = ProtocolServiceGrpc.getIsConnectedMethod) == null) {
          // Like every method here it is UNARY, so a blocking-stub caller of isConnected waits on
          // its own thread for the single reply.
          ProtocolServiceGrpc.getIsConnectedMethod = getIsConnectedMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest, com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "IsConnected"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("IsConnected"))
              .build();
        }
      }
    }
    return getIsConnectedMethod;
  }

  /**
   * Cached descriptor for ListProtocols, the only method whose request type is EmptyMessage, the
   * same type six other methods use as their reply.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage,
      com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse> getListProtocolsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListProtocols",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage,
      com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse> getListProtocolsMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage, com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse> getListProtocolsMethod;
    if ((getListProtocolsMethod = ProtocolServiceGrpc.getListProtocolsMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getListProtocolsMethod = ProtocolServiceGrpc.getListProtocolsMethod) == null) {
          // The request marshaller parses EmptyMessage, so callers of listProtocols must still
          // pass an EmptyMessage instance; a unary call always carries exactly one request
          // message.
          ProtocolServiceGrpc.getListProtocolsMethod = getListProtocolsMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage, com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ListProtocols"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("ListProtocols"))
              .build();
        }
      }
    }
    return getListProtocolsMethod;
  }

  /**
   * Cached descriptor for StartInsertData, replying with EmptyMessage. Nothing in this class ties
   * it to InsertData or EndInsertData, so any required call order is up to the server
   * implementation.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getStartInsertDataMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "StartInsertData",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getStartInsertDataMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getStartInsertDataMethod;
    if ((getStartInsertDataMethod = ProtocolServiceGrpc.getStartInsertDataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getStartInsertDataMethod = ProtocolServiceGrpc.getStartInsertDataMethod) == null) {
          // Built and published under the class lock exactly like the other fifteen descriptors.
          ProtocolServiceGrpc.getStartInsertDataMethod = getStartInsertDataMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "StartInsertData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("StartInsertData"))
              .build();
        }
      }
    }
    return getStartInsertDataMethod;
  }

  /**
   * Cached descriptor for InsertData, one of five methods whose response type no other method
   * uses; here that type is InsertDataResponse.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse> getInsertDataMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "InsertData",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse> getInsertDataMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest, com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse> getInsertDataMethod;
    if ((getInsertDataMethod = ProtocolServiceGrpc.getInsertDataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getInsertDataMethod = ProtocolServiceGrpc.getInsertDataMethod) == null) {
          // The request marshaller decodes InsertDataRequest. Each InsertData call is a separate
          // unary exchange, so sending several request messages takes one call per message.
          ProtocolServiceGrpc.getInsertDataMethod = getInsertDataMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest, com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "InsertData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("InsertData"))
              .build();
        }
      }
    }
    return getInsertDataMethod;
  }

  /**
   * Cached descriptor for EndInsertData: EndInsertDataRequest in, EmptyMessage out.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getEndInsertDataMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "EndInsertData",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getEndInsertDataMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getEndInsertDataMethod;
    if ((getEndInsertDataMethod = ProtocolServiceGrpc.getEndInsertDataMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getEndInsertDataMethod = ProtocolServiceGrpc.getEndInsertDataMethod) == null) {
          // Same once-only build; the three insert-related methods are independent descriptors
          // with no shared state.
          ProtocolServiceGrpc.getEndInsertDataMethod = getEndInsertDataMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "EndInsertData"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("EndInsertData"))
              .build();
        }
      }
    }
    return getEndInsertDataMethod;
  }

  /**
   * Cached descriptor for GetDialectProperties, which takes the same ProtocolRequest as CloseQuery
   * and returns GetDialectPropertiesResponse.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse> getGetDialectPropertiesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetDialectProperties",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse> getGetDialectPropertiesMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse> getGetDialectPropertiesMethod;
    if ((getGetDialectPropertiesMethod = ProtocolServiceGrpc.getGetDialectPropertiesMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getGetDialectPropertiesMethod = ProtocolServiceGrpc.getGetDialectPropertiesMethod) == null) {
          // The name string and the schema supplier use the RPC name GetDialectProperties, not the
          // Java getter name.
          ProtocolServiceGrpc.getGetDialectPropertiesMethod = getGetDialectPropertiesMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest, com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetDialectProperties"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("GetDialectProperties"))
              .build();
        }
      }
    }
    return getGetDialectPropertiesMethod;
  }

  /**
   * Cached descriptor for SetCapability, the last of the sixteen: SetCapabilityRequest in,
   * EmptyMessage out.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getSetCapabilityMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "SetCapability",
      requestType = com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest.class,
      responseType = com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest,
      com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getSetCapabilityMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> getSetCapabilityMethod;
    if ((getSetCapabilityMethod = ProtocolServiceGrpc.getSetCapabilityMethod) == null) {
      synchronized (ProtocolServiceGrpc.class) {
        if ((getSetCapabilityMethod = ProtocolServiceGrpc.getSetCapabilityMethod) == null) {
          // Published the same way; getServiceDescriptor adds this descriptor last, after the
          // other fifteen.
          ProtocolServiceGrpc.getSetCapabilityMethod = getSetCapabilityMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest, com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "SetCapability"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage.getDefaultInstance()))
              .setSchemaDescriptor(new ProtocolServiceMethodDescriptorSupplier("SetCapability"))
              .build();
        }
      }
    }
    return getSetCapabilityMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ProtocolServiceStub newStub(io.grpc.Channel channel) {
    // Each call makes a new stub over the given channel with default CallOptions; creating it
    // sends nothing, and traffic starts only when a method is invoked.
    return new ProtocolServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ProtocolServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Calls on the returned stub occupy the calling thread until the server replies or the call
    // fails.
    return new ProtocolServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ProtocolServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Calls on the returned stub hand back a ListenableFuture at once and complete it when the
    // reply or a failure arrives.
    return new ProtocolServiceFutureStub(channel);
  }

  /**
   * Server-side base. A service implementation extends it, overrides the methods it supports and
   * is registered through bindService; any method left alone replies with status UNIMPLEMENTED. An
   * override must end each call on responseObserver, either with onNext followed by onCompleted or
   * with onError, or the client waits until its deadline or cancellation.
   */
  public static abstract class ProtocolServiceImplBase implements io.grpc.BindableService {

    public void constructProtocol(com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse> responseObserver) {
      // Default body: ends the call with UNIMPLEMENTED for the ConstructProtocol full method,
      // without reading the request.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getConstructProtocolMethod(), responseObserver);
    }

    public void closeProtocol(com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCloseProtocolMethod(), responseObserver);
    }

    /**
     * Every default here ignores the request and fails the call, so an override that also calls
     * super would already have ended the call with an error before sending its own reply.
     */
    public void runQuery(com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRunQueryMethod(), responseObserver);
    }

    /**
     * An override of fetchResults receives a FetchRequest and must answer with exactly one
     * TuplesMessage, since the method is unary.
     */
    public void fetchResults(com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getFetchResultsMethod(), responseObserver);
    }

    /**
     * closeQuery takes the general ProtocolRequest; the server tells it apart from
     * getDialectProperties only by which method was called.
     */
    public void closeQuery(com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCloseQueryMethod(), responseObserver);
    }

    /**
     * readTableMetadata and readQueryMetadata both answer with MetadataMessage from the other
     * protobuf package.
     */
    public void readTableMetadata(com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getReadTableMetadataMethod(), responseObserver);
    }

    public void readQueryMetadata(com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getReadQueryMetadataMethod(), responseObserver);
    }

    /**
     * readKeys and enumerateNames, like fetchResults, reply with a single TuplesMessage.
     */
    public void readKeys(com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getReadKeysMethod(), responseObserver);
    }

    public void enumerateNames(com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getEnumerateNamesMethod(), responseObserver);
    }

    /**
     * Until isConnected is overridden, clients get an UNIMPLEMENTED error rather than a
     * ConnectionCheckResponse.
     */
    public void isConnected(com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getIsConnectedMethod(), responseObserver);
    }

    /**
     * listProtocols receives an EmptyMessage request and replies with one ListProtocolsResponse.
     */
    public void listProtocols(com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListProtocolsMethod(), responseObserver);
    }

    /**
     * startInsertData, insertData and endInsertData are dispatched independently, so any state
     * linking them across calls must live in the subclass.
     */
    public void startInsertData(com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getStartInsertDataMethod(), responseObserver);
    }

    public void insertData(com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getInsertDataMethod(), responseObserver);
    }

    public void endInsertData(com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getEndInsertDataMethod(), responseObserver);
    }

    /**
     * getDialectProperties receives a ProtocolRequest and replies with
     * GetDialectPropertiesResponse.
     */
    public void getDialectProperties(com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetDialectPropertiesMethod(), responseObserver);
    }

    public void setCapability(com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      // Same default for setCapability; all sixteen methods in this base follow this pattern.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSetCapabilityMethod(), responseObserver);
    }

    /**
     * Final so subclasses cannot change the registration. It builds a ServerServiceDefinition from
     * the shared service descriptor and adds one unary handler per method, each a MethodHandlers
     * carrying this instance and a METHODID constant. The builder's build step checks that every
     * method in the service descriptor has exactly one handler, so a missing addMethod fails at
     * registration rather than at call time. Example: a FetchResults request reaches the handler
     * built with METHODID_FETCH_RESULTS, 3, which calls this object's fetchResults.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      // The first bindService in a process may trigger the lazy build of the service descriptor
      // and, through it, of all sixteen method descriptors.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getConstructProtocolMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse>(
                  this, METHODID_CONSTRUCT_PROTOCOL)))
          .addMethod(
            getCloseProtocolMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_CLOSE_PROTOCOL)))
          .addMethod(
            getRunQueryMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_RUN_QUERY)))
          .addMethod(
            getFetchResultsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>(
                  this, METHODID_FETCH_RESULTS)))
          .addMethod(
            getCloseQueryMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_CLOSE_QUERY)))
          .addMethod(
            getReadTableMetadataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest,
                com.elverel.data.generated.ProtobufMetadata.MetadataMessage>(
                  this, METHODID_READ_TABLE_METADATA)))
          .addMethod(
            getReadQueryMetadataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest,
                com.elverel.data.generated.ProtobufMetadata.MetadataMessage>(
                  this, METHODID_READ_QUERY_METADATA)))
          .addMethod(
            getReadKeysMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>(
                  this, METHODID_READ_KEYS)))
          .addMethod(
            getEnumerateNamesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>(
                  this, METHODID_ENUMERATE_NAMES)))
          .addMethod(
            getIsConnectedMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse>(
                  this, METHODID_IS_CONNECTED)))
          .addMethod(
            getListProtocolsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage,
                com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse>(
                  this, METHODID_LIST_PROTOCOLS)))
          .addMethod(
            getStartInsertDataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_START_INSERT_DATA)))
          .addMethod(
            getInsertDataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse>(
                  this, METHODID_INSERT_DATA)))
          .addMethod(
            getEndInsertDataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_END_INSERT_DATA)))
          .addMethod(
            getGetDialectPropertiesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse>(
                  this, METHODID_GET_DIALECT_PROPERTIES)))
          .addMethod(
            getSetCapabilityMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest,
                com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>(
                  this, METHODID_SET_CAPABILITY)))
          .build();
    }
  }

  /**
   * Callback-style client stub. Each method starts the call and returns at once, and the reply
   * arrives later on the supplied StreamObserver, on a thread chosen by the channel's executor
   * rather than the caller's.
   */
  public static final class ProtocolServiceStub extends io.grpc.stub.AbstractStub<ProtocolServiceStub> {
    /**
     * Private; the only way in is newStub, which passes the channel with default options.
     */
    private ProtocolServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ProtocolServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      // Used by build to carry changed CallOptions into a new stub.
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build from withDeadline, withCompression and similar methods to return a
     * copy with new options, leaving the original stub unchanged.
     */
    @Override
    protected ProtocolServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ProtocolServiceStub(channel, callOptions);
    }

    public void constructProtocol(com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse> responseObserver) {
      // Each invocation makes a new ClientCall with the stub's current CallOptions, so concurrent
      // calls through one stub do not share call state. A failure reaches responseObserver.onError
      // with a Status instead of being thrown here.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getConstructProtocolMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * closeProtocol reports success by delivering the EmptyMessage reply and then onCompleted.
     */
    public void closeProtocol(com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCloseProtocolMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * runQuery's observer likewise receives one EmptyMessage and then onCompleted.
     */
    public void runQuery(com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRunQueryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * fetchResults delivers a single TuplesMessage to onNext, not a sequence of them, because the
     * method is unary.
     */
    public void fetchResults(com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getFetchResultsMethod(), getCallOptions()), request, responseObserver);
    }

    public void closeQuery(com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCloseQueryMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * readTableMetadata and readQueryMetadata hand their observers a MetadataMessage from the
     * separate metadata package.
     */
    public void readTableMetadata(com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getReadTableMetadataMethod(), getCallOptions()), request, responseObserver);
    }

    public void readQueryMetadata(com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest request,
        io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getReadQueryMetadataMethod(), getCallOptions()), request, responseObserver);
    }

    public void readKeys(com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getReadKeysMethod(), getCallOptions()), request, responseObserver);
    }

    public void enumerateNames(com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getEnumerateNamesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * An unreachable server shows up in isConnected as onError on the observer, not as a response
     * value.
     */
    public void isConnected(com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getIsConnectedMethod(), getCallOptions()), request, responseObserver);
    }

    public void listProtocols(com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListProtocolsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * startInsertData, insertData and endInsertData each return before the server has replied, so
     * a caller that needs them in order must start the next call from the previous observer's
     * completion.
     */
    public void startInsertData(com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getStartInsertDataMethod(), getCallOptions()), request, responseObserver);
    }

    public void insertData(com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getInsertDataMethod(), getCallOptions()), request, responseObserver);
    }

    public void endInsertData(com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getEndInsertDataMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * getDialectProperties sends a ProtocolRequest, the same request type closeQuery uses.
     */
    public void getDialectProperties(com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetDialectPropertiesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * setCapability follows the same pattern, ending with the EmptyMessage reply.
     */
    public void setCapability(com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSetCapabilityMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub. Every method holds the calling thread until the single reply arrives and
   * returns it, or throws StatusRuntimeException when the call fails, including when a deadline
   * expires.
   */
  public static final class ProtocolServiceBlockingStub extends io.grpc.stub.AbstractStub<ProtocolServiceBlockingStub> {
    /**
     * Reachable only through newBlockingStub.
     */
    private ProtocolServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ProtocolServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a new blocking stub with the given options, so the with* methods keep the blocking
     * style.
     */
    @Override
    protected ProtocolServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ProtocolServiceBlockingStub(channel, callOptions);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse constructProtocol(com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest request) {
      // blockingUnaryCall creates the call itself from the channel and options. No deadline
      // applies unless the stub was derived with one, so a server that never answers keeps this
      // thread waiting.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getConstructProtocolMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage closeProtocol(com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCloseProtocolMethod(), getCallOptions(), request);
    }

    /**
     * runQuery returns the EmptyMessage reply; returning normally is the only success signal.
     */
    public com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage runQuery(com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRunQueryMethod(), getCallOptions(), request);
    }

    /**
     * fetchResults returns the whole TuplesMessage at once, since the reply is one message.
     */
    public com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage fetchResults(com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getFetchResultsMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage closeQuery(com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCloseQueryMethod(), getCallOptions(), request);
    }

    public com.elverel.data.generated.ProtobufMetadata.MetadataMessage readTableMetadata(com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getReadTableMetadataMethod(), getCallOptions(), request);
    }

    public com.elverel.data.generated.ProtobufMetadata.MetadataMessage readQueryMetadata(com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getReadQueryMetadataMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage readKeys(com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getReadKeysMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage enumerateNames(com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getEnumerateNamesMethod(), getCallOptions(), request);
    }

    /**
     * A transport failure in isConnected surfaces as a thrown exception rather than as a
     * ConnectionCheckResponse.
     */
    public com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse isConnected(com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getIsConnectedMethod(), getCallOptions(), request);
    }

    /**
     * listProtocols must still be given an EmptyMessage as its request.
     */
    public com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse listProtocols(com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListProtocolsMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage startInsertData(com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getStartInsertDataMethod(), getCallOptions(), request);
    }

    /**
     * insertData returns only after the server replies, so consecutive calls made on one thread
     * are sent one after another.
     */
    public com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse insertData(com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getInsertDataMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage endInsertData(com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getEndInsertDataMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse getDialectProperties(com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetDialectPropertiesMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage setCapability(com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSetCapabilityMethod(), getCallOptions(), request);
    }
  }

  /**
   * ListenableFuture client stub. Each method returns a future straight away, and get on it yields
   * the reply or throws ExecutionException wrapping a StatusRuntimeException. Cancelling the
   * future cancels the call.
   */
  public static final class ProtocolServiceFutureStub extends io.grpc.stub.AbstractStub<ProtocolServiceFutureStub> {
    /**
     * Reachable only through newFutureStub.
     */
    private ProtocolServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ProtocolServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Keeps the future style when options are changed through the with* methods.
     */
    @Override
    protected ProtocolServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ProtocolServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse> constructProtocol(
        com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest request) {
      // futureUnaryCall starts the call immediately; listeners added to the returned future run
      // when it completes.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getConstructProtocolMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> closeProtocol(
        com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCloseProtocolMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> runQuery(
        com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRunQueryMethod(), getCallOptions()), request);
    }

    /**
     * The fetchResults future completes with one TuplesMessage.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> fetchResults(
        com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getFetchResultsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> closeQuery(
        com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCloseQueryMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> readTableMetadata(
        com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getReadTableMetadataMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.elverel.data.generated.ProtobufMetadata.MetadataMessage> readQueryMetadata(
        com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getReadQueryMetadataMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> readKeys(
        com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getReadKeysMethod(), getCallOptions()), request);
    }

    /**
     * readKeys and enumerateNames futures also complete with a single TuplesMessage each.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage> enumerateNames(
        com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getEnumerateNamesMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse> isConnected(
        com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getIsConnectedMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse> listProtocols(
        com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListProtocolsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> startInsertData(
        com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getStartInsertDataMethod(), getCallOptions()), request);
    }

    /**
     * Several insertData futures may be outstanding at once, and nothing here orders their
     * completion relative to each other.
     */
    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse> insertData(
        com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getInsertDataMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> endInsertData(
        com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getEndInsertDataMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse> getDialectProperties(
        com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetDialectPropertiesMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage> setCapability(
        com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSetCapabilityMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch ids, 0 to 15, one per RPC. They are used only inside this class, to pair bindService
   * handlers with the switch cases in MethodHandlers.invoke, so each must be unique and have a
   * case; they need not follow any proto numbering.
   */
  private static final int METHODID_CONSTRUCT_PROTOCOL = 0;
  private static final int METHODID_CLOSE_PROTOCOL = 1;
  private static final int METHODID_RUN_QUERY = 2;
  private static final int METHODID_FETCH_RESULTS = 3;
  private static final int METHODID_CLOSE_QUERY = 4;
  /**
   * The ids follow the order in which getServiceDescriptor adds the descriptors, though no code
   * here relies on that ordering.
   */
  private static final int METHODID_READ_TABLE_METADATA = 5;
  private static final int METHODID_READ_QUERY_METADATA = 6;
  private static final int METHODID_READ_KEYS = 7;
  private static final int METHODID_ENUMERATE_NAMES = 8;
  private static final int METHODID_IS_CONNECTED = 9;
  private static final int METHODID_LIST_PROTOCOLS = 10;
  private static final int METHODID_START_INSERT_DATA = 11;
  private static final int METHODID_INSERT_DATA = 12;
  private static final int METHODID_END_INSERT_DATA = 13;
  private static final int METHODID_GET_DIALECT_PROPERTIES = 14;
  /**
   * The highest id. A new RPC would take 16 and need its own case in invoke; without one, its
   * handler throws AssertionError on the first call.
   */
  private static final int METHODID_SET_CAPABILITY = 15;

  /**
   * Adapter handed to ServerCalls. It implements all four handler shapes so one class can serve
   * any method kind, and it routes by methodId to the service instance. Only the unary shape is
   * reached, because bindService wraps every instance with asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation object whose overridden methods receive the calls; fixed per handler.
     */
    private final ProtocolServiceImplBase serviceImpl;
    /**
     * One of the METHODID constants, fixed at construction, which selects the switch case.
     */
    private final int methodId;

    /**
     * Constructed sixteen times, once per method, on each bindService call.
     */
    MethodHandlers(ProtocolServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Unary entry point, called once per incoming call with the already decoded request. The
      // unchecked casts hold because bindService pairs each id with the descriptor whose request
      // marshaller produces that type; pairing an id with another method's descriptor would raise
      // ClassCastException here instead. Example: id 7 casts to ReadKeysRequest and calls
      // readKeys.
      switch (methodId) {
        case METHODID_CONSTRUCT_PROTOCOL:
          serviceImpl.constructProtocol((com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse>) responseObserver);
          break;
        case METHODID_CLOSE_PROTOCOL:
          serviceImpl.closeProtocol((com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_RUN_QUERY:
          serviceImpl.runQuery((com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_FETCH_RESULTS:
          serviceImpl.fetchResults((com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>) responseObserver);
          break;
        case METHODID_CLOSE_QUERY:
          serviceImpl.closeQuery((com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_READ_TABLE_METADATA:
          serviceImpl.readTableMetadata((com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest) request,
              (io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage>) responseObserver);
          break;
        case METHODID_READ_QUERY_METADATA:
          serviceImpl.readQueryMetadata((com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest) request,
              (io.grpc.stub.StreamObserver<com.elverel.data.generated.ProtobufMetadata.MetadataMessage>) responseObserver);
          break;
        case METHODID_READ_KEYS:
          serviceImpl.readKeys((com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>) responseObserver);
          break;
        case METHODID_ENUMERATE_NAMES:
          serviceImpl.enumerateNames((com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage>) responseObserver);
          break;
        case METHODID_IS_CONNECTED:
          serviceImpl.isConnected((com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckResponse>) responseObserver);
          break;
        case METHODID_LIST_PROTOCOLS:
          serviceImpl.listProtocols((com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.ListProtocolsResponse>) responseObserver);
          break;
        case METHODID_START_INSERT_DATA:
          serviceImpl.startInsertData((com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_INSERT_DATA:
          serviceImpl.insertData((com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataResponse>) responseObserver);
          break;
        case METHODID_END_INSERT_DATA:
          serviceImpl.endInsertData((com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        case METHODID_GET_DIALECT_PROPERTIES:
          serviceImpl.getDialectProperties((com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.GetDialectPropertiesResponse>) responseObserver);
          break;
        case METHODID_SET_CAPABILITY:
          serviceImpl.setCapability((com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage>) responseObserver);
          break;
        // Reached only for an id with no case. bindService never passes one, so hitting this
        // signals a mismatch inside this class rather than bad client input.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional methods. This service has none and
     * bindService registers no handler of those kinds, so the switch holds only a default that
     * throws.
     */
    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Shared base for the schema suppliers that expose the proto descriptors to tools such as the
   * gRPC reflection service; both lookups resolve again from ProtocolServiceProtos on each call.
   */
  private static abstract class ProtocolServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ProtocolServiceBaseDescriptorSupplier() {}

    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from the protobuf outer class that defines this service's
      // messages.
      return com.vallalor.connect.generated.ProtocolServiceProtos.getDescriptor();
    }

    @Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looks up the service by its short name, ProtocolService, within that file;
      // findServiceByName returns null when the file defines no such service.
      return getFileDescriptor().findServiceByName("ProtocolService");
    }
  }

  /**
   * Service-level supplier attached to the ServiceDescriptor; it adds nothing to the base.
   */
  private static final class ProtocolServiceFileDescriptorSupplier
      extends ProtocolServiceBaseDescriptorSupplier {
    ProtocolServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier attached to each MethodDescriptor and identified by the RPC name string.
   */
  private static final class ProtocolServiceMethodDescriptorSupplier
      extends ProtocolServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Short RPC name such as RunQuery, without the SERVICE_NAME prefix.
     */
    private final String methodName;

    ProtocolServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method within the service on each call. findMethodByName returns null if the
      // proto has no method of that name, so the string passed in each descriptor builder must
      // match the proto exactly.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Lazily built descriptor for the whole service, published with the same double-checked pattern
   * as the method descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Returns the service descriptor that bindService uses; the first call builds it.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Single volatile read on the fast path.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // While holding the class monitor, this block calls the sixteen method getters, which lock
      // the same monitor. Java monitors are reentrant, so these nested acquisitions succeed
      // instead of deadlocking.
      synchronized (ProtocolServiceGrpc.class) {
        // Reread under the lock so that only one thread builds the descriptor.
        result = serviceDescriptor;
        if (result == null) {
          // Adds all sixteen method descriptors in id order, with the file-level schema supplier.
          // ServiceDescriptor checks that each method's service part equals SERVICE_NAME and that
          // no full name repeats, so a mismatched method descriptor throws here.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ProtocolServiceFileDescriptorSupplier())
              .addMethod(getConstructProtocolMethod())
              .addMethod(getCloseProtocolMethod())
              .addMethod(getRunQueryMethod())
              .addMethod(getFetchResultsMethod())
              .addMethod(getCloseQueryMethod())
              .addMethod(getReadTableMetadataMethod())
              .addMethod(getReadQueryMetadataMethod())
              .addMethod(getReadKeysMethod())
              .addMethod(getEnumerateNamesMethod())
              .addMethod(getIsConnectedMethod())
              .addMethod(getListProtocolsMethod())
              .addMethod(getStartInsertDataMethod())
              .addMethod(getInsertDataMethod())
              .addMethod(getEndInsertDataMethod())
              .addMethod(getGetDialectPropertiesMethod())
              .addMethod(getSetCapabilityMethod())
              .build();
        }
      }
    }
    // Returns the instance that was checked or built above.
    return result;
  }
}
