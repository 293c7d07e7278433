/*
 * Reads the rows of a V2 feed. The constructor fetches the first page and starts the base class.
 * hasNextEntity then follows next links, skipping empty pages, until an entity is at hand.
 * addNextEntity reads one value for each metadata column by walking the column's complex name
 * through nested maps.
 */
package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rows of an OData V2 feed read with Olingo V2; complex values are maps, flattened along each column's complex name.
 */
public class ODataResultSetV2 extends ODataResultSet {
  private static final Logger LOGGER = LoggerFactory.getLogger(ODataResultSetV2.class);

  private ODataProtocolImpl.ODataResults m_results;

  public ODataResultSetV2(ODataProtocolImpl protocol, String url) throws Exception {
    super(protocol, url);
    // The first fetch passes true; pages reached through next links pass false.
    m_results = protocol.fetchV2(m_uri, true);
    start(m_results.metadata);
  }

  @Override
  protected boolean hasNextEntity() throws Exception {
    // Keeps fetching while the current page is empty and has a next link, so an empty page does
    // not end the feed.
    while (!m_results.iteratorv2.get().hasNext() && m_results.nextLinkV2.isPresent()) {
      // A relative next link is resolved against the page that carried it.
      m_uri = m_uri.resolve(m_results.nextLinkV2.get());
      LOGGER.debug("Following the next link to {}.", m_uri);
      m_results = m_protocol.fetchV2(m_uri, false);
    }
    return m_results.iteratorv2.get().hasNext();
  }

  @Override
  protected void addNextEntity(BlockBuilder builder, MetadataMessage metadata) throws Exception {
    // Takes the entity that hasNextEntity confirmed, advancing the page's iterator.
    Map<String, Object> properties = m_results.iteratorv2.get().next().getProperties();
    for (ColumnMetadata column : metadata.getColumnMetadataList()) {
      m_protocol.addDataToBlockV2(builder, valueOf(properties, column.getComplexNameList()), column.getRemoteType());
    }
  }

  // The value found along the names, through nested maps; null where one is missing.
  private static Object valueOf(Map<String, Object> properties, List<String> complexName) {
    // For example, the complex name [Address, City] reads properties.get("Address").get("City").
    // If Address is missing or not a map, the value is null.
    Object value = properties;
    for (String name : complexName) {
      if (!(value instanceof Map)) {
        return null;
      }
      value = ((Map<?, ?>) value).get(name);
    }
    return value;
  }
}
