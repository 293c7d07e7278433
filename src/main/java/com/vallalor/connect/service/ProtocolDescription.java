package com.vallalor.connect.service;

/**
 * An open protocol, as ListProtocols lists it.
 */
public class ProtocolDescription {
    public final long protocolId;
    public final String url;

    public ProtocolDescription(long protocolId, String url) {
        this.protocolId = protocolId;
        this.url = url;
    }
}
