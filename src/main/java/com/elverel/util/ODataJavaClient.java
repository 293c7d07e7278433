/*
 * Wraps one Olingo client and installs a request factory that copies the current custom headers
 * onto each HTTP request it creates. Headers added after construction therefore still reach every
 * later request. The map is concurrent, so headers can be added while other threads build
 * requests. Retrieve requests come from getRetrieveRequestFactory, backed by the same configured
 * client.
 */
package com.elverel.util;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.retrieve.RetrieveRequestFactory;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.client.core.http.DefaultHttpUriRequestFactory;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Olingo V4 client whose every request carries the custom headers added to it (e.g. Authorization).
 */
public class ODataJavaClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(ODataJavaClient.class);

  private final ODataClient m_client = ODataClientFactory.getClient();
  /**
   * ConcurrentHashMap rejects a null name or value with a NullPointerException.
   */
  private final Map<String, String> m_customHeaders = new ConcurrentHashMap<>();

  /**
   * The version is only logged; the client is created the same way whatever it is.
   */
  public ODataJavaClient(String odataVersion) {
    LOGGER.debug("Creating OData client for service version {}.", odataVersion);
    m_client.getConfiguration().setHttpUriRequestFactory(new DefaultHttpUriRequestFactory() {
      @Override
      public HttpUriRequest create(HttpMethod method, URI uri) {
        HttpUriRequest request = super.create(method, uri);
        m_customHeaders.forEach(request::addHeader);
        return request;
      }
    });
  }

  public void addCustomHeader(String name, String value) {
    // A second put for the same name replaces the earlier value.
    m_customHeaders.put(name, value);
  }

  public RetrieveRequestFactory getRetrieveRequestFactory() {
    return m_client.getRetrieveRequestFactory();
  }
}
