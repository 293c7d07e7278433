/*
 * Reads the rows of a feed through the Olingo V4 client. The constructor fetches the first page
 * and turns each column's complex name into a property tree: the top-level names, and for each
 * parent name its child names, all in first-seen column order. hasNextEntity follows next links
 * across pages, closing each iterator as it leaves it. addNextEntity hands each top-level property
 * to the protocol together with that tree.
 */
package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rows of an OData feed read with the Olingo V4 client; complex properties flatten in column order.
 */
public class ODataResultSetV4 extends ODataResultSet {
  private static final Logger LOGGER = LoggerFactory.getLogger(ODataResultSetV4.class);

  // The top-level property names in column order, and the inner names of each complex property in column order
  private final LinkedList<String> m_properties = new LinkedList<>();
  private final Map<String, LinkedList<String>> m_complexTypes = new HashMap<>();
  private ClientEntitySetIterator<ClientEntitySet, ClientEntity> m_entities;

  public ODataResultSetV4(ODataProtocolImpl protocol, String url) throws Exception {
    super(protocol, url);
    ODataProtocolImpl.ODataResults results = protocol.fetchV4(m_uri, true);
    m_entities = results.iterator.get();

    // For example, the columns [Id], [Address, City] and [Address, Zip] give m_properties [Id,
    // Address] and m_complexTypes {Address: [City, Zip]}.
    for (ColumnMetadata column : results.metadata.getColumnMetadataList()) {
      List<String> names = column.getComplexNameList();
      addOnce(m_properties, names.get(0));
      for (int i = 1; i < names.size(); ++i) {
        addOnce(m_complexTypes.computeIfAbsent(names.get(i - 1), name -> new LinkedList<>()), names.get(i));
      }
    }

    // start() runs only after the tree is built, because it already asks for the first entity.
    start(results.metadata);
  }

  /**
   * Keeps the first position of each name; later duplicates are dropped.
   */
  private static void addOnce(List<String> names, String name) {
    if (!names.contains(name)) {
      names.add(name);
    }
  }

  @Override
  protected boolean hasNextEntity() throws Exception {
    while (!m_entities.hasNext()) {
      // The next link is read before the iterator is closed. Without a next link the feed ends,
      // with the last iterator closed.
      URI next = m_entities.getNext();
      m_entities.close();
      if (next == null) {
        return false;
      }
      m_uri = m_uri.resolve(next);
      LOGGER.debug("Following the next link to {}.", m_uri);
      m_entities = m_protocol.fetchV4(m_uri, false).iterator.get();
    }
    return true;
  }

  @Override
  protected void addNextEntity(BlockBuilder builder, MetadataMessage metadata) throws Exception {
    ClientEntity entity = m_entities.next();
    // For a simple property, m_complexTypes has no entry, so the protocol gets null as its inner
    // names.
    for (String name : m_properties) {
      m_protocol.addDataToBlock(builder, entity.getProperty(name), m_complexTypes.get(name), m_complexTypes);
    }
  }

  @Override
  public void close() {
    // Closes the iterator of the current page.
    m_entities.close();
  }
}
