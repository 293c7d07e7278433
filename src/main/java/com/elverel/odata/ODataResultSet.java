package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;

import java.net.URI;

/**
 * The rows of an OData feed, one row an entity, page after page along the next links, in blocks.
 */
abstract class ODataResultSet extends ProtobufResultSet {
  protected final ODataProtocolImpl m_protocol;
  protected URI m_uri;
  private MetadataMessage m_metadata;
  private boolean m_hasMoreData;

  ODataResultSet(ODataProtocolImpl protocol, String url) throws Exception {
    m_protocol = protocol;
    m_uri = new URI(ODataProtocolImpl.encodeUrlString(url));
  }

  /** To be called by the subclass once the first page is at hand. */
  protected void start(MetadataMessage metadata) throws Exception {
    m_metadata = metadata;
    m_hasMoreData = hasNextEntity();
  }

  /** Follows the next links until an entity is at hand (true) or the feed ends (false). */
  protected abstract boolean hasNextEntity() throws Exception;

  /** Adds the next entity as a row: one value a metadata column. */
  protected abstract void addNextEntity(BlockBuilder builder, MetadataMessage metadata) throws Exception;

  @Override
  protected DataStream.Block nextBlockImpl() throws Exception {
    BlockBuilder builder = new BlockBuilder();
    for (int rows = 0; rows < getDefaultBlockCapacity() && m_hasMoreData; ++rows) {
      addNextEntity(builder, m_metadata);
      builder.next();
      m_hasMoreData = hasNextEntity();
    }
    return builder.getBlock();
  }

  @Override
  public boolean hasMoreData() {
    return m_hasMoreData;
  }

  @Override
  public MetadataMessage getProtobufMetadata() {
    return m_metadata;
  }
}
