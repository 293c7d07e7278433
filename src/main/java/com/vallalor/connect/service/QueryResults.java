package com.vallalor.connect.service;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

/**
 * The metadata and the one block of a result that is answered whole.
 */
public class QueryResults {
    public final ProtobufMetadata.MetadataMessage metadata;
    public final DataStream.Block data;

    public QueryResults(ProtobufMetadata.MetadataMessage metadata, DataStream.Block data) {
        this.metadata = metadata;
        this.data = data;
    }
}
