/*
 * Connects a data-source protocol to OData services. The constructor probes the given URL over
 * HTTP, detects the OData version and response format, and classifies the URL as a service
 * document or a single feed, deriving a service root URL from it. Table listing, column metadata
 * and queries then branch on that classification and on whether the version is 4. Version 4 goes
 * through the Olingo V4 client, while other versions read metadata through Olingo V2 with
 * hand-written parser fallbacks, and the strategy that last succeeded is remembered for the next
 * call. Row values are written into BlockBuilder blocks, with coercion when a server sends a value
 * whose type differs from its column.
 */
package com.elverel.odata;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.util.ODataJavaClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetIteratorRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataServiceDocumentRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientServiceDocument;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.core.edm.EdmPropertyImpl;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmComplexType;
import org.apache.olingo.odata2.api.edm.EdmElement;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import org.apache.olingo.odata2.api.edm.EdmNamed;
import org.apache.olingo.odata2.api.edm.EdmServiceMetadata;
import org.apache.olingo.odata2.api.edm.EdmStructuralType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.api.servicedocument.Collection;
import org.apache.olingo.odata2.api.servicedocument.ServiceDocument;
import org.apache.olingo.odata2.api.servicedocument.Workspace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor sets the version, URL type, content type and service URL once, and every later
 * call reads them. Only the remembered metadata strategy, the capability map and the entity-set
 * cache change after construction.
 */
public class ODataProtocolImpl extends Protocol {
  private static final Logger LOGGER = LoggerFactory.getLogger(ODataProtocolImpl.class);

  /**
   * Matched against the local name of the first start element that is either "service" or "feed",
   * so a namespace prefix on the root element does not matter.
   */
  private static final String TAG_NAME_SERVICE = "service";
  private static final String TAG_NAME_FEED = "feed";
  /**
   * A table name that stands for no particular entity set: readMetadataImpl returns an empty
   * column list for it, or for an empty name, when the URL is a service document.
   */
  private static final String TABLEAU_ODATA_DEFAULT_TABLE = "_tableau_odata_default_table";
  /**
   * Checked first, in the exact case and then in lower case, before falling back to the
   * DataServiceVersion header used by older servers.
   */
  private static final String ODATA_VERSION = "OData-Version";
  private static final String ODATA_DATASERVICE_VERSION = "DataServiceVersion";
  /**
   * runQuery treats exactly this version string like version 4 and skips the Olingo V2 result set.
   */
  private static final String ODATA_VERSION_3 = "3.0";
  static final String HTTP_HEADER_ACCEPT = "Accept";
  static final String HTTP_HEADER_AUTH = "Authorization";
  static final String HTTP_METHOD_GET = "GET";
  static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
  static final String HTTP_HEADER_USER_AGENT = "User-Agent";
  static final String MIME_TYPE_APPLICATION_JSON = "application/json";
  static final String MIME_TYPE_APPLICATION_XML = "application/xml";
  static final String MIME_TYPE_APPLICATION_ATOM_XML = "application/atom+xml";
  static final String MIME_TYPE_APPLICATION_ATOM_SVC_XML = "application/atomsvc+xml";
  static final String MIME_TYPE_ALL = "*/*";
  /**
   * Evaluates to "application/atom+xml,application/atomsvc+xml,application/xml". It is sent as the
   * Accept value when a pre-V4 server has to be asked again for XML instead of JSON.
   */
  static final String MIME_TYPE_ODATA_XML_ALL = String.format("%s,%s,%s", MIME_TYPE_APPLICATION_ATOM_XML,
    MIME_TYPE_APPLICATION_ATOM_SVC_XML, MIME_TYPE_APPLICATION_XML);
  /**
   * Either annotation name, when found at the top level of a JSON response, decides the URL type
   * in parseInputJSON.
   */
  private static final String ANNO_ODATA_CONTEXT = "@odata.context";
  private static final String ANNO_CONTEXT = "@context";
  private static final String ODATA_METADATA_SUFFIX = "$metadata";

  /**
   * Replaced by the Location header on each redirect during probing. For feed URLs, queries and
   * metadata always go back to this value, whatever table name is passed in.
   */
  private String m_inputUrl;
  /**
   * Set only while probing: to the input URL with a trailing slash for service documents, or
   * derived from the feed for feeds. The constructor then encodes it into m_serviceUrl.
   */
  private String m_tempServiceUrl;
  private final URI m_serviceUrl;
  /**
   * Either a Basic header or "". Empty unless both a username and a password were supplied, and
   * every request helper skips the header when it is empty.
   */
  private final String m_authHeader;

  /**
   * Stays "" when no version header matches the pattern; tryToSetODataVersionIfEmpty may fill it
   * later from V2 metadata.
   */
  private String m_odataVersion = "";
  private boolean m_isODataV4;
  private UrlType m_urlType;
  /**
   * Holds only the two canonical values: every XML flavour is folded into application/xml, and
   * JSON is kept as application/json.
   */
  private String m_contentType;
  private String m_userAgent;
  private final ODataJavaClient m_client;
  /**
   * Values are read as booleans by hasCapability, so a key counts as on only when its value is
   * "true" in any letter case.
   */
  private Map<String, String> capabilities;

  private static final String CAP_ODATA_TRIM_STRING_PADDING = "CAP_ODATA_TRIM_STRING_PADDING";

  /**
   * Names the strategy in readMetadataForEntitySetV2 that last produced metadata. The switch there
   * lists its cases in this same order and falls through, so a remembered value skips every
   * strategy listed before it.
   */
  enum ReadMetadataCodePath {UNDEFINED, OLINGO, METADATA_PARSER, FEED_PARSER_SVC_URL_TOP, FEED_PARSER_SVC_URL,
    FEED_PARSER_INPUT_URL_TOP, FEED_PARSER_INPUT_URL}

  private ReadMetadataCodePath m_readMetadataCodePath = ReadMetadataCodePath.UNDEFINED;

  /**
   * Keyed by the service URL string. Each value maps an entity set name to the href given in the
   * service document, and the map is filled by either enumerate method and read when resolving
   * queries and feed names.
   */
  private Map<String, Map<String, URI>> m_entitySetNameToURIMap = new ConcurrentHashMap<>();

  public ODataProtocolImpl(String url, long protocolId, Map<String, String> properties) throws Exception {
    super(protocolId);
    m_inputUrl = url;

    // Missing keys read as empty strings, so absent credentials and blank credentials behave the
    // same.
    final String username = properties.getOrDefault("username", "");
    final String password = properties.getOrDefault("password", "");
    if (username.isEmpty() || password.isEmpty()) {
      m_authHeader = "";
    }
    else {
      m_authHeader = getAuthenticationHeader(username, password);
    }

    // An empty user agent means no User-Agent header is added to direct HTTP connections.
    m_userAgent = properties.getOrDefault(HTTP_HEADER_USER_AGENT, "");

    // A JVM-wide setting, so it affects every HttpURLConnection in the process. It is set before
    // the first connection below is opened.
    System.setProperty("jdk.http.ntlm.transparentAuth", "allHosts");

    // Must run after the auth header and user agent are set, because the probe request reads them,
    // and before the V4 client is built, because that client takes the detected version.
    initODataVersionAndServiceUrl();

    m_client = initializeClientV4();
    capabilities = new HashMap<>();

    // m_tempServiceUrl is guaranteed to be set here, because probing throws when it cannot
    // classify the URL.
    m_serviceUrl = new URI(encodeUrlString(m_tempServiceUrl));
    // m_urlType cannot be null here, since initUrlTypeAndServiceUrl throws for null or UNSUPPORTED
    // before the constructor reaches this line.
    LOGGER.info("Connected to OData {} version {}.", m_urlType.toString().toLowerCase(), m_odataVersion);
  }

  /**
   * Issues a GET to the input URL and fills in the version, content type, URL type and temporary
   * service URL from the response. It follows redirects by recursing on the Location header.
   */
  private void initODataVersionAndServiceUrl() throws Exception {
    // Encoding first lets raw user input with spaces or other illegal characters still form a
    // valid request URL.
    String encodedUrl = encodeUrlString(m_inputUrl);
    URL url = new URL(encodedUrl);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

    setHTTPConnectionHeaders(connection);

    try {
      connection.connect();
    }
    catch (Exception e) {
      throw new Exception(String.format("Unable to access OData URL %s ", encodedUrl), e);
    }

    // Reading the status code sends the request if connect did not already, and it is compared
    // before any header or body is read.
    int responseCode = connection.getResponseCode();
    if (responseCode == HttpURLConnection.HTTP_OK) {
      Map<String, List<String>> headers = connection.getHeaderFields();
      initODataVersion(headers);
      initContentType(headers);

      // Non-V4 results are later parsed as Atom XML, so a JSON answer from an older server is not
      // usable as it stands.
      if (!m_isODataV4 && m_contentType.equals(MIME_TYPE_APPLICATION_JSON)) {
        // Pre-V4 servers that answered with JSON are asked again for XML
        LOGGER.warn("OData server version {} returned json, requesting XML.", m_odataVersion);

        connection.disconnect();
        connection = (HttpURLConnection) url.openConnection();
        setHTTPConnectionHeaders(connection);
        connection.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_ODATA_XML_ALL);
        connection.connect();
        initContentType(connection.getHeaderFields());

        // Both a failed second request and a server that still answers JSON end probing here;
        // otherwise the retried connection's body is used for classification.
        if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK) ||
              (m_contentType.equals(MIME_TYPE_APPLICATION_JSON))) {
          LOGGER.error("OData failed to negotiate content type.");
          throw new Exception("Unsupported format. OData JSON support requires OData version 4.");
        }
      }
      initUrlTypeAndServiceUrl(connection);
    }
    else if (isRedirect(responseCode)) {
      m_inputUrl = connection.getHeaderField("Location");
      initODataVersionAndServiceUrl();
    }
    else {
      // In case unable to connect to the OData due to something like a 403, trying to retrieve error stream
      // and log that before throwing an exception
      InputStream is = connection.getErrorStream();
      // The error stream is null when the server sent no body, in which case only the status line
      // goes into the thrown exception.
      if (is != null) {
        Scanner sc = new Scanner(is);
        StringBuilder sb = new StringBuilder();

        while (sc.hasNext()) {
          sb.append(sc.nextLine());
        }

        LOGGER.error(String.format("HTTP Error stream : %s", sb.toString()));
      }
      throw new ODataException(String.format("Unable to access OData URL %s with server response %s %s ", m_inputUrl,
          connection.getResponseCode(), connection.getResponseMessage()), responseCode);
    }
  }

  /**
   * Percent-decodes a URL component as UTF-8. Null and empty input come back unchanged, and
   * URLDecoder also turns each '+' into a space.
   */
  public static String decodeString(String input) {
    if (input == null || input.isEmpty()) {
      return input;
    }

    try {
      return URLDecoder.decode(input, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      LOGGER.warn("Fail to decode {}.", input);
      return input;
    }
  }

  /**
   * Normalises a URL by decoding each part and letting the multi-argument URI constructor quote
   * what is illegal. For example, a path "/a b" stays "/a b" after decoding and comes out as
   * "/a%20b", while an already encoded "/a%20b" decodes to "/a b" and yields the same result.
   */
  public static String encodeUrlString(String rawUrl) {
    if (rawUrl == null || rawUrl.isEmpty()) {
      return rawUrl;
    }

    try {
      URL url = new URL(rawUrl);

      String decodedProtocol = decodeString(url.getProtocol());
      String decodedAuthority = decodeString(url.getAuthority());
      String decodedPath = decodeString(url.getPath());
      String decodedQuery = decodeString(url.getQuery());

      // The fragment is passed as null, so any "#..." part of the input is dropped from the
      // result.
      URI uri = new URI(decodedProtocol, decodedAuthority, decodedPath, decodedQuery, null);

      return uri.toString();
    }
    catch (MalformedURLException e) {
      LOGGER.warn("Fail to encode URL {}", rawUrl);
    }
    catch (URISyntaxException e) {
      LOGGER.warn("Fail to encode URL {}", rawUrl);
    }

    // When either parse fails, the input is returned unchanged rather than throwing, and callers
    // then build their URI from the raw string.
    return rawUrl;
  }

  /**
   * Looks up the OData-Version header, then DataServiceVersion, each in the exact case and then in
   * lower case. The first header value containing a digit, dot and digit sets the version.
   */
  private void initODataVersion(Map<String, List<String>> headers) {
    List<String> versionList = headers.getOrDefault(ODATA_VERSION, headers.getOrDefault(ODATA_VERSION.toLowerCase(),
        null));

    if (versionList == null) {
      versionList = headers.getOrDefault(ODATA_DATASERVICE_VERSION,
          headers.getOrDefault(ODATA_DATASERVICE_VERSION.toLowerCase(), null));
    }

    if (null != versionList) {
      // Takes the first single-digit version in a value: "4.0" gives "4.0", "3.0;NetFx" gives
      // "3.0", and "4.01" gives "4.0", since only one digit after the dot is matched.
      String regex = "\\d\\.\\d";
      Pattern pattern = Pattern.compile(regex);
      for (String version : versionList) {
        Matcher matcher = pattern.matcher(version);

        if (matcher.find()) {
          m_odataVersion = matcher.group();
          // Only a major version of 4 switches on the V4 code paths. Any other matched version
          // leaves m_isODataV4 false.
          if (m_odataVersion.startsWith("4")) {
            m_isODataV4 = true;
          }

          break;
        }
      }
    }
  }

  /**
   * Overrides only the version string. m_isODataV4 is not recomputed, so V4 routing stays as it
   * was detected.
   */
  protected void setOdataVersion(String version) {
    m_odataVersion = version;
  }

  protected String getOdataVersion() {
    return m_odataVersion;
  }

  /**
   * Reduces the Content-Type header to one of the two canonical types. A missing header defaults
   * to an empty list, which falls through to the exception below.
   */
  private void initContentType(Map<String, List<String>> headers) throws Exception {
    List<String> contentTypeHeader = headers.getOrDefault(HTTP_HEADER_CONTENT_TYPE, headers.getOrDefault(
        HTTP_HEADER_CONTENT_TYPE.toLowerCase(), new ArrayList<>()));

    if (contentTypeHeader != null) {
      // The three XML checks come before JSON and all map to application/xml.
      // "application/atom+xml" does not contain "application/xml" as a substring, so it needs its
      // own check.
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_XML))) {
        m_contentType = MIME_TYPE_APPLICATION_XML;
        return;
      }
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_ATOM_XML))) {
        m_contentType = MIME_TYPE_APPLICATION_XML;
        return;
      }
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_ATOM_SVC_XML))) {
        m_contentType = MIME_TYPE_APPLICATION_XML;
        return;
      }
      if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_JSON))) {
        m_contentType = MIME_TYPE_APPLICATION_JSON;
        return;
      }
    }

    throw new Exception("Couldn't determine OData content type.");
  }

  String getContentType() {
    return m_contentType;
  }

  /**
   * FEED means the URL returns entity rows and SERVICE means it returns a list of entity sets.
   * UNSUPPORTED, or a type left null, makes probing fail.
   */
  enum UrlType {
    FEED,
    SERVICE,
    UNSUPPORTED,
  }

  private void initUrlTypeAndServiceUrl(HttpURLConnection connection) throws IOException, XMLStreamException,
      ODataException, URISyntaxException {
    // Content type was normalised to one of these two values just before this call, so one parser
    // always runs.
    if (m_contentType.equals(MIME_TYPE_APPLICATION_XML)) {
      parseInputXML(connection);
    }
    else if (m_contentType.equals(MIME_TYPE_APPLICATION_JSON)) {
      parseInputJSON(connection);
    }

    // Null means the body had no recognised root marker: no service or feed element in XML, and no
    // context annotation with $metadata in JSON.
    if (m_urlType == null || m_urlType.equals(UrlType.UNSUPPORTED)) {
      throw new ODataException("This input OData URL is not supported by Tableau", 0);
    }
  }

  /**
   * Streams the XML body only until the first service or feed start element and sets the URL type
   * from it. Elements before that one are skipped.
   */
  private void parseInputXML(HttpURLConnection connection) throws IOException, XMLStreamException, URISyntaxException {
    InputStream stream = connection.getInputStream();

    HashSet<String> identifierTags = new HashSet<>(Arrays.asList(TAG_NAME_SERVICE, TAG_NAME_FEED));

    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    // Turns off resolving external entities, so the XML reader does not fetch anything the
    // document refers to.
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

    XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(stream);

    try {
      while (reader.hasNext()) {
        reader.next();

        if (!reader.isStartElement()) {
          continue;
        }

        String tagName = reader.getLocalName();

        // The scan stops at the first matching element, so a nested element of the same name
        // further down has no effect.
        if (identifierTags.contains(tagName)) {
          switch (tagName) {
            case TAG_NAME_FEED:
              m_urlType = UrlType.FEED;
              setServiceURLBestEffort(reader);
              break;
            case TAG_NAME_SERVICE:
              m_urlType = UrlType.SERVICE;
              // A trailing slash lets URI.resolve append to the service path: with it, "x/svc/"
              // resolved with "Customers" gives "x/svc/Customers", whereas "x/svc" would give
              // "x/Customers".
              m_tempServiceUrl = m_inputUrl.endsWith("/") ? m_inputUrl : m_inputUrl + "/";
              break;
            default:
              m_urlType = UrlType.UNSUPPORTED;
          }

          break;
        }
      }
    }
    catch (Exception e) {
      LOGGER.error("Exception occurred while parsing the xml", e);
      throw e;
    }
    finally {
      // Both the reader and the underlying stream are closed here, including when parsing throws;
      // the exception is logged and rethrown.
      reader.close();
      stream.close();
    }
  }

  private void parseInputJSON(HttpURLConnection connection) throws IOException, ODataException, URISyntaxException {
    JsonFactory factory = new MappingJsonFactory();
    JsonParser jp = factory.createParser(connection.getInputStream());

    try {
      JsonToken current = jp.nextToken();
      // The root must be a JSON object; any other root fails the probe with an ODataException.
      if (current != JsonToken.START_OBJECT) {
        throw new ODataException("Cannot parse JSON response. Error: root should be object", 0);
      }

      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = jp.getValueAsString();
        if (ANNO_ODATA_CONTEXT.equals(fieldName) || ANNO_CONTEXT.equals(fieldName)) {
          String val = jp.nextTextValue();

          // A value such as "x/svc/$metadata#Customers" marks a feed. The text before "$metadata#"
          // is the service URL: here "x/svc/" is used directly, an empty prefix is rebuilt from
          // the input URL, and a prefix containing "../" is handled as a navigation path.
          if (val.contains(ODATA_METADATA_SUFFIX + "#")) {
            m_urlType = UrlType.FEED;

            String prefix = StringUtils.substringBefore(val, ODATA_METADATA_SUFFIX + "#");

            if (prefix.isEmpty()) {
              m_tempServiceUrl = getServiceURLFromFeedURL(m_inputUrl);
            } else if (prefix.contains("../")) {
              m_tempServiceUrl = getServiceURLFromNestedURL(m_inputUrl, prefix);
            } else {
              m_tempServiceUrl = prefix;
            }
          }
          else if (val.contains(ODATA_METADATA_SUFFIX)) {
            m_urlType = UrlType.SERVICE;
            m_tempServiceUrl = m_inputUrl.endsWith("/") ? m_inputUrl : m_inputUrl + "/";
          }

          // Only the first context annotation is used. If none appears before the end of the
          // object, m_urlType stays null and probing fails.
          break;
        }
      }
    }
    catch (Exception e) {
      LOGGER.error("Exception occurred while parsing the json", e);
      throw e;
    }
    finally {
      jp.close();
    }
  }

  /**
   * Walks up the input URL by one segment more than the number of "../" in the prefix. For input
   * "x/svc/A/../B" with prefix "svc/A/../", the depth is 2: removing "B" gives "x/svc/A/..",
   * removing ".." gives "x/svc/A", and the result is "x/svc/A/".
   */
  static String getServiceURLFromNestedURL(String inputUrl, String prefix) throws ODataException {
    // this handles nested URL like:
    // http://services.odata.org/Northwind/Northwind.svc/Customers('ALFKI')/Orders(10643)/../../../Products
    // by removing last segments from inputUrl
    // depending on additional "../" in "prefix" variable, e.g. extracted from inputUrl
    // prefix equals to `Northwind/Northwind.svc/Customers('ALFKI')/Orders(10643)/../../../` for such inputUrl
    int depth = StringUtils.countMatches(prefix, "../") + 1;
    String result = inputUrl;
    for (; depth > 0; --depth) {
      result = StringUtils.substringBeforeLast(result, "/");
    }

    // A result that still contains $metadata means the input pointed through a metadata reference,
    // and navigation of that kind is refused.
    if (result.contains(ODATA_METADATA_SUFFIX)) {
      throw new ODataException("Unsupported OData URL Exception. Navigation not supported into properties from " +
          "Reference services", 0);
    }

    return result.endsWith("/") ? result : result + "/";
  }

  /**
   * Uses the xml:base attribute of the feed element as the service URL when one is present, and
   * otherwise derives the URL from the feed URL.
   */
  private void setServiceURLBestEffort(XMLStreamReader reader) throws URISyntaxException {
    int count = reader.getAttributeCount();

    for (int i = 0; i < count; i++) {
      if (reader.getAttributePrefix(i).equals("xml") && reader.getAttributeLocalName(i).equals("base")) {
        m_tempServiceUrl = reader.getAttributeValue(i);
        break;
      }
    }

    // Relies on m_tempServiceUrl being null on entry, so a value found in xml:base is not
    // overwritten.
    if (m_tempServiceUrl == null) {
      m_tempServiceUrl = getServiceURLFromFeedURL(m_inputUrl);
    }
  }

  /**
   * Stores the value unparsed; hasCapability reads it later, and a repeated key replaces its
   * earlier value.
   */
  @Override
  public void setCapability(String key, String value) {
    capabilities.put(key, value);
  }

  private boolean hasCapability(String key) {
    // True only when the key is present and its value is "true" in any case. A missing key, or a
    // value like "1" or "yes", reads as false.
    return capabilities.containsKey(key) && Boolean.valueOf(capabilities.get(key));
  }

  private boolean trimStringPadding() {
    return hasCapability(CAP_ODATA_TRIM_STRING_PADDING);
  }

  @Override
  public String getDriverVersionString() {
    return m_odataVersion;
  }

  /**
   * Presents a list of names as a three-column table result. The catalog and schema columns are
   * always null and the name goes in the third column.
   */
  private static class ODataEnumerateTablesResultSet extends ProtobufResultSet {
    ODataEnumerateTablesResultSet(List<String> entities) throws Exception {
      BlockBuilder builder = new BlockBuilder();

      // Each row gets two nulls then the name, matching the order of the column metadata built
      // below. next() ends the row.
      for (String entity : entities) {
        builder.addNull();
        builder.addNull();
        builder.addString(entity);

        builder.next();
      }

      // The whole list goes into one block, so any number of names, including none, is served by a
      // single call to nextBlockImpl.
      block = builder.getBlock();

      ProtobufMetadata.MetadataMessage.Builder metadataBuilder = ProtobufMetadata.MetadataMessage.newBuilder();
      metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
                                            .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR)
                                            .setRemoteAlias("TABLE_CAT")
                                            .setRemoteName("TABLE_CAT")
                                            .setNullable(true)
                                            .setCharacterLength(1024)
                                            .build());
      metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
                                            .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR)
                                            .setRemoteAlias("TABLE_SCHEMA")
                                            .setRemoteName("TABLE_SCHEMA")
                                            .setNullable(true)
                                            .setCharacterLength(1024)
                                            .build());
      metadataBuilder.addColumnMetadata(ProtobufMetadata.ColumnMetadata.newBuilder()
                                            .setRemoteType(ProtobufMetadata.RemoteDataType.RDT_STR)
                                            .setRemoteAlias("TABLE_NAME")
                                            .setRemoteName("TABLE_NAME")
                                            .setNullable(true)
                                            .setCharacterLength(1024)
                                            .build());

      metadataMessage = metadataBuilder.build();
    }

    @Override
    public DataStream.Block nextBlockImpl() throws Exception {
      // Hands out the block once and clears it, so hasMoreData turns false after the first call
      // and later calls return null.
      DataStream.Block next = block;
      block = null;
      return next;
    }

    @Override
    public boolean hasMoreData() {
      return block != null;
    }

    @Override
    public MetadataMessage getProtobufMetadata() throws Exception {
      return metadataMessage;
    }

    DataStream.Block block;
    ProtobufMetadata.MetadataMessage metadataMessage;
  }

  @Override
  public ProtobufResultSet enumerateTables(String catalog, String schema, String table,
                                           boolean bIncludeSystemTables,
                                           boolean enableEscapeUnderscoreInNames) throws Exception {
    // The catalog, schema, table and flag arguments are not consulted; the listing depends only on
    // the probed URL type and version.
    List<String> result = new ArrayList<>();
    if (m_urlType.equals(UrlType.SERVICE)) {
      if (m_isODataV4) {
        return new ODataEnumerateTablesResultSet(enumerateEntitySetsV4());
      }

      return new ODataEnumerateTablesResultSet(enumerateEntitySetsV2());
    }
    else if (m_urlType.equals(UrlType.FEED)) {
      // A feed URL yields one table named after the last path segment of the input URL, for
      // example "Orders" for "x/svc/Orders".
      result.add(getFeedNameFromFeedURL(m_inputUrl));
    }

    return new ODataEnumerateTablesResultSet(result);
  }

  /**
   * Resolves "$metadata" against the service URL. It is appended when the service URL ends with
   * '/', and it replaces the last path segment when it does not.
   */
  private URI getMetadataURL(URI serviceUri) throws MalformedURLException {
    return serviceUri.resolve(ODATA_METADATA_SUFFIX);
  }

  /**
   * Reads the Atom service document with Olingo V2 and collects each collection title, in document
   * order, as an entity set name, caching title to href for later query resolution.
   */
  private List<String> enumerateEntitySetsV2() throws Exception {
    try {
      HttpURLConnection connectionService = connectHTTP(m_serviceUrl);

      InputStream streamService = connectionService.getInputStream();

      ServiceDocument serviceDocument = EntityProvider.readServiceDocument(streamService,
                                                                           MIME_TYPE_APPLICATION_ATOM_SVC_XML);

      List<String> result = new ArrayList<>();
      Map<String, URI> collectionTitleToHref = new HashMap<>();
      List<Workspace> workspaceList = serviceDocument.getAtomInfo().getWorkspaces();
      for (Workspace workspace : workspaceList) {
        List<Collection> collections = workspace.getCollections();
        for (Collection collection : collections) {
          String title = collection.getTitle().getText();
          URI href = new URI(collection.getHref());

          collectionTitleToHref.put(title, href);
          result.add(title);
        }
      }
      // Replaces any earlier map for this service, so the cache reflects the latest listing.
      m_entitySetNameToURIMap.put(m_serviceUrl.toString(), collectionTitleToHref);

      return result;
    }
    catch (Exception e) {
      // Any failure in the service document path switches to parsing $metadata directly. That path
      // returns names but does not fill the href cache.
      LOGGER.error("Fail to use Olingo to enumerate table, try to use ODataMetadataParser.", e);

      HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
      InputStream stream = connection.getInputStream();
      ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream, this);

      return odataMetadataParser.enumerateEntitySets();
    }
  }

  /**
   * Tries up to six metadata strategies in a fixed order, using case fall-through, and records the
   * one that succeeds so later calls start there. The two feed-parser pairs are each guarded by
   * URL type: service URLs can use only the first pair and feed URLs only the second.
   */
  private List<ColumnMetadata> readMetadataForEntitySetV2(String entitySetName) throws Exception {
    // UNDEFINED shares its entry with METADATA_PARSER, so the first call for a connection begins
    // with the hand-written $metadata parser.
    switch (m_readMetadataCodePath) {
      case UNDEFINED:
      case METADATA_PARSER:
        try {
          HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
          InputStream stream = connection.getInputStream();
          ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream, this);

          List<ColumnMetadata> metadata = odataMetadataParser.readMetadataForEntitySet(entitySetName);
          // Recorded only after parsing succeeds, so a failure leaves the remembered path as it
          // was and the next case is tried.
          m_readMetadataCodePath = ReadMetadataCodePath.METADATA_PARSER;
          return metadata;
        }
        catch (Exception metadataParserException) {
          LOGGER.error("Failed to read metadata using ODataMetadataParser, now trying to use ODataFeedMetadataParser",
              metadataParserException);
          // falls through to case OLINGO
        }
      case OLINGO:
        // Use Olingo to parse the metadata for requested entity set.
        try {
          HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
          InputStream stream = connection.getInputStream();
          // The second argument of readMetadata turns off validation of the EDM, so tolerant
          // parsing is used here.
          Edm edmMetadata = EntityProvider.readMetadata(stream, false);
          stream.close();
          tryToSetODataVersionIfEmpty(edmMetadata);

          EdmEntityContainer container = edmMetadata.getDefaultEntityContainer();

          EdmEntitySet entitySet = container.getEntitySet(entitySetName);

          // The entity set is looked up only in the default entity container; a name defined in
          // another container ends up here.
          if (entitySet == null) {
            throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
          }

          ArrayList<ColumnMetadata> metadata = new ArrayList<>();
          LinkedList<String> nameTokens = new LinkedList<String>();

          EdmEntityType entityType = entitySet.getEntityType();
          // Flattens the entity type into columns, recursing into complex properties, with
          // nameTokens as the path of property names.
          exploreMetadataV2(edmMetadata, entityType, nameTokens, metadata);

          m_readMetadataCodePath = ReadMetadataCodePath.OLINGO;

          return metadata;
        }
        catch (Exception olingoException) {
          LOGGER.error("Failed to read metadata using Olingo, now trying to use ODataMetadataParser.",
              olingoException);
          // falls through to next case
        }
      case FEED_PARSER_SVC_URL_TOP:
        if (m_urlType.equals(UrlType.SERVICE)) {
          try {
            // Asks for at most one row, so a feed-based parser can infer columns from the first
            // entry without downloading the whole set.
            HttpURLConnection conn = connectHTTP(m_serviceUrl.resolve(entitySetName + "?$top=1"));
            InputStream feedStream = conn.getInputStream();
            ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
            List<ColumnMetadata> metadata = parser.readMetadata();
            m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_SVC_URL_TOP;
            return metadata;
          }
          catch (Exception feedTopException) {
            LOGGER.error("Failed to read metadata using ODataFeedMetadataParser with serviceUrl and $top=1, " +
                "now trying to use ODataFeedMetadataParser without $top=1", feedTopException);
            // falls through to next case
          }
        }
      case FEED_PARSER_SVC_URL:
        if (m_urlType.equals(UrlType.SERVICE)) {
          try {
            HttpURLConnection conn = connectHTTP(m_serviceUrl.resolve(entitySetName));
            InputStream feedStream = conn.getInputStream();
            ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
            List<ColumnMetadata> metadata = parser.readMetadata();
            m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_SVC_URL;
            return metadata;
          }
          catch (Exception feedException) {
            LOGGER.error("Failed to read metadata using ODataFeedMetadataParser with serviceUrl without $top=1, " +
                "now trying to use ODataFeedMetadataParser with inputUrl and $top=1", feedException);
            // falls through to next case
          }
        }
      // Feed URLs retry against the input URL itself. Its query is rewritten so that $top is
      // exactly 1, and any other options such as $filter are kept.
      case FEED_PARSER_INPUT_URL_TOP:
        if (m_urlType.equals(UrlType.FEED)) {
          try {
            URI uri = new URI(encodeUrlString(m_inputUrl));
            // Examples: an empty query becomes "$top=1", "$filter=x" becomes "$filter=x&$top=1",
            // and "$filter=x&$top=50" is parsed, has its $top removed and re-added, and becomes
            // "$filter=x&$top=1".
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            if (query.isEmpty()) {
              query = "$top=1";
            }
            else if (!query.contains("$top")) {
              query = query + "&$top=1";
            }
            else {
              List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, Charset.forName("UTF-8"));
              Optional<NameValuePair> topParam = queryParams.stream().filter(pair -> pair.getName().equals("$top"))
                                                     .findFirst();
              if (topParam.isPresent()) {
                queryParams.removeIf(nameValuePair -> nameValuePair.getName().equals("$top"));
                queryParams.add(new BasicNameValuePair("$top", "1"));
                // Rebuilds the query from decoded pairs. A parameter without a value is written as
                // its bare name, and the URI constructor below quotes any characters that need it.
                query = queryParams.stream().map(pair -> pair.getName() + (pair.getValue() == null ? "" : "=" + pair.getValue()))
                            .collect(Collectors.joining("&"));
              }
            }
            uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());
            HttpURLConnection conn = connectHTTP(uri);
            InputStream feedStream = conn.getInputStream();
            ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
            List<ColumnMetadata> metadata = parser.readMetadata();
            m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_INPUT_URL_TOP;
            return metadata;
          }
          catch (Exception inputTopException) {
            LOGGER.error("Failed to read metadata using ODataFeedMetadataParser with inputUrl and $top=1, now trying" +
                " to use inputUrl directly", inputTopException);
            // falls through to next case
          }
        }
      // The last strategy: the unmodified input URL. It rethrows with the service URL and entity
      // set in the message, keeping the parser error as the cause.
      case FEED_PARSER_INPUT_URL:
        if (m_urlType.equals(UrlType.FEED)) {
          try {
            URI uri = new URI(encodeUrlString(m_inputUrl));
            HttpURLConnection conn = connectHTTP(uri);
            InputStream feedStream = conn.getInputStream();
            ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
            List<ColumnMetadata> metadata = parser.readMetadata();
            m_readMetadataCodePath = ReadMetadataCodePath.FEED_PARSER_INPUT_URL;
            return metadata;
          }
          catch (Exception inputException) {
            throw new Exception(String.format("Failed to read metadata for serviceUrl %s and entitySetName %s ",
                m_serviceUrl, entitySetName), inputException);
          }
        }
    }

    // Reached when the remaining cases are all guarded by the other URL type, for example a
    // service URL whose first four strategies failed.
    throw new Exception(String.format("Failed to read metadata for serviceUrl %s and entitySetName %s ",
        m_serviceUrl, entitySetName));
  }

  /**
   * Fills the version from the DataServiceVersion in V2 metadata, but only when no version header
   * was found during probing. Errors are logged and ignored.
   */
  private void tryToSetODataVersionIfEmpty(Edm edmMetadata) {
    if (edmMetadata == null) {
      return;
    }

    if (m_odataVersion.isEmpty()) {
      EdmServiceMetadata serviceMetadata = edmMetadata.getServiceMetadata();
      if (serviceMetadata != null) {
        try {
          m_odataVersion = serviceMetadata.getDataServiceVersion();
        }
        catch (Exception e) {
          LOGGER.error("Failed to set OData version from metadata. {}", e.getMessage());
        }
      }

    }
  }

  /**
   * Depth-first walk over an entity or complex type. Each property's name is pushed onto
   * nameTokens, a complex property recurses into its complex type, and any other property adds one
   * column.
   */
  private void exploreMetadataV2(Edm edmMetadata, EdmNamed entityType,
                                 LinkedList<String> nameTokens, List<ColumnMetadata> metadata) throws Exception {
    if ((entityType instanceof EdmEntityType) ||
        (entityType instanceof EdmComplexType)) {
      EdmStructuralType edmStructuralType = (EdmStructuralType) entityType;
      List<String> propertyNamesList = edmStructuralType.getPropertyNames();

      for (String propertyName : propertyNamesList) {
        // Push and pop around each property keep nameTokens equal to the path from the entity
        // root. For example, Address then City gives [Address, City] while City is handled.
        nameTokens.add(propertyName);

        EdmTyped edmProperty = edmStructuralType.getProperty(propertyName);
        EdmElement edmElement = (EdmElement) edmProperty;

        // A complex property recurses with the complex type found by namespace and name. When that
        // lookup returns null, the recursive call's instanceof check fails and no column is added
        // for it.
        if (isV2ComplexProperty(edmElement)) {
          String namespace = edmElement.getType().getNamespace();
          EdmComplexType matchingEntityType = edmMetadata.getComplexType(namespace,
                                                                         edmElement.getType().getName());
          exploreMetadataV2(edmMetadata, matchingEntityType, nameTokens, metadata);
        }
        else {
          metadata.add(makeMetadataRecordV2(edmElement, nameTokens));
        }

        nameTokens.removeLast();
      }
    }
  }

  /**
   * Builds one column from a V2 property and the current name path. The column name joins the path
   * with underscores, and the full path is kept as the complex name.
   */
  ColumnMetadata makeMetadataRecordV2(EdmElement edmElement, LinkedList<String> nameTokens)
      throws Exception {
    ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();

    // For the path [Address, City], the remote name becomes "Address_City".
    String columnName = StringUtils.join(nameTokens, "_");

    builder.setRemoteName(columnName);
    builder.addAllComplexName(nameTokens);

    // A property without a type falls back to the "null" name, which getRemoteDataType maps to
    // RDT_NULL.
    String typeFQN = "null";
    if (edmElement.getType() != null) {
      typeFQN = getFQNFromEDMTyped(edmElement);
    }

    RemoteDataType dataType = getRemoteDataType(typeFQN);
    builder.setRemoteType(dataType);

    Optional<EdmFacets>facets = Optional.ofNullable(edmElement.getFacets());

    // Precision, scale and nullability are recorded only for columns with a known type. RDT_NULL
    // columns carry just their name and type.
    if (dataType != RemoteDataType.RDT_NULL) {
      if (facets.isPresent()) {
        Optional<Integer> precision = Optional.ofNullable(facets.get().getPrecision());
        precision.ifPresent(builder::setPrecision);

        Optional<Integer> scale = Optional.ofNullable(facets.get().getScale());
        // A scale of 0 and a missing scale are both stored as -1, so "no scale" has a single
        // encoding.
        if (scale.isPresent() && scale.get() != 0) {
          builder.setScale(scale.get());
        } else {
          builder.setScale(-1);
        }

        Optional<Boolean> isNullable = Optional.ofNullable(facets.get().isNullable());
        // Nullability defaults to true when the facet is absent, and also when the property has no
        // facets at all (below).
        builder.setNullable(isNullable.isPresent() ? isNullable.get() : true);
      }
      else {
        builder.setNullable(true);
      }
    }

    if (dataType == RemoteDataType.RDT_STR
            || dataType == RemoteDataType.RDT_WSTR) {
      builder.setVarChar(true);
    }

    // Any column more than one level deep is marked complex, for example "Address_City" from
    // [Address, City].
    if (nameTokens.size() > 1) {
      builder.setComplexType(true);
    }

    return builder.build();
  }

  // In OData v2, complex is present as a first class type but primitive property
  // defined on the Entity just have edmProperty.type pointed to EdmSimpleType.
  private boolean isV2ComplexProperty(EdmTyped edmTyped) throws Exception {
    // Complex properties in V2 are recognised by the type kind of the property's own type, not by
    // checking the structural type's members.
    return edmTyped.getType().getKind().equals(EdmTypeKind.COMPLEX);
  }

  /**
   * Opens a GET with the standard headers and returns the connection for the caller to read. Any
   * status from 400 to 599 raises an ODataException that carries the status code.
   */
  public HttpURLConnection connectHTTP(final URI uri) throws Exception {
    //FIXME: do we need to close the connection on error?
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    setHTTPConnectionHeaders(connection);
    connection.connect();
    // Asking for the status code forces the request to complete, so errors surface here before the
    // caller reads the body.
    handleODataV2Response(connection, uri.toString());
    return connection;
  }

  private void handleODataV2Response(HttpURLConnection connection, String url) throws Exception {
    int responseCode = connection.getResponseCode();
    if (HttpURLConnection.HTTP_BAD_REQUEST <= responseCode && responseCode <= 599) {
      throw new ODataException(String.format("Unable to access OData URL %s with server response %s %s ", url,
         responseCode, connection.getResponseMessage()), responseCode);
    }
  }

  /**
   * Reads the service document with the Olingo V4 client and caches each entity set's URI for
   * later query resolution. Any failure is logged and rethrown.
   */
  private List<String> enumerateEntitySetsV4() throws Exception {
    ODataServiceDocumentRequest req = m_client.getRetrieveRequestFactory()
                                          .getServiceDocumentRequest(m_serviceUrl.toString());
    // Overrides the client's default Accept header so the server may choose its own format.
    req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_ALL);

    ClientServiceDocument serviceDocument;
    try {
      ODataRetrieveResponse<ClientServiceDocument> res = req.execute();
      handleODataV4Response(res, m_serviceUrl.toString());
      serviceDocument = res.getBody();
    }
    catch (Exception e) {
      LOGGER.error(String.format("Error retrieving service document data for OData URL %s ", m_serviceUrl), e);
      throw e;
    }

    java.util.Collection<String> entitySetNames = serviceDocument.getEntitySetNames();
    Map<String, URI> entitySetNameToURI = new HashMap<>();
    for (String entitySetName : entitySetNames) {
      URI entitySetURI = serviceDocument.getEntitySetURI(entitySetName);
      // A leading '/' would resolve from the host root and lose the service path, so "/Customers"
      // is stored as "Customers". A lone "/" is kept as it is.
      if (entitySetURI.toString().startsWith("/") && entitySetURI.toString().length() > 1) {
        entitySetURI = new URI(entitySetURI.toString().substring(1));
      }
      entitySetNameToURI.put(entitySetName, entitySetURI);
    }

    // Replaces the cached map for this service with the fresh listing.
    m_entitySetNameToURIMap.put(m_serviceUrl.toString(), entitySetNameToURI);

    return new ArrayList<>(entitySetNames);
  }

  /**
   * Wraps column metadata in a MetadataMessage, preserving list order, which is the column order
   * of the result.
   */
  private MetadataMessage metadataMessageFromColumns(List<ColumnMetadata> columnMetadata) {
    MetadataMessage.Builder builder = MetadataMessage.newBuilder();
    columnMetadata.stream().forEach(builder::addColumnMetadata);
    return builder.build();
  }

  /**
   * For feed URLs, the passed table name is ignored and the entity set is derived from the input
   * URL. On service URLs, an empty or default table name yields no columns.
   */
  public List<ColumnMetadata> readMetadataImpl(String table) throws Exception {
    if (m_urlType.equals(UrlType.FEED)) {
      table = getEntitySetNameFromFeedURL(m_inputUrl);
    }
    else if (m_urlType.equals(UrlType.SERVICE) &&
        (table.isEmpty() || table.equals(TABLEAU_ODATA_DEFAULT_TABLE))) {
      return new ArrayList<>();
    }

    // Version alone picks the reader here; runQuery's special handling of "3.0" does not apply to
    // metadata.
    if (m_isODataV4) {
      return readMetadataForEntitySetV4(table);
    }

    return readMetadataForEntitySetV2(table);
  }

  @Override
  public MetadataMessage readMetadata(String catalog, String schema, String table,
                                      boolean enableEscapeUnderscoreInNames) throws Exception {
    return metadataMessageFromColumns(readMetadataImpl(table));
  }

  /**
   * The client is built with the version detected during probing. When credentials exist, the
   * Basic header is attached to every request the client sends.
   */
  private ODataJavaClient initializeClientV4() {
    ODataJavaClient client = new ODataJavaClient(m_odataVersion);

    if (!m_authHeader.isEmpty()) {
      client.addCustomHeader(HTTP_HEADER_AUTH, m_authHeader);
    }

    return client;
  }

  /**
   * Builds a Basic authorization value from "username:password" encoded as UTF-8 and then Base64.
   */
  private String getAuthenticationHeader(String username, String password) {
    return "Basic " + Base64.encodeBase64String((String.format("%s:%s", username, password))
          .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Finds the entity set in the V4 EDM across all schemas. If none matches, it looks for an entity
   * type with the same name, then tries the hand-written $metadata parser, and otherwise throws.
   */
  private List<ColumnMetadata> readMetadataForEntitySetV4(String entitySetName) throws Exception {
    EdmMetadataRequest req = m_client.getRetrieveRequestFactory()
             .getMetadataRequest(m_serviceUrl.toString());
    req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_ALL);

    org.apache.olingo.commons.api.edm.Edm edmRoot;
    try {
      ODataRetrieveResponse<org.apache.olingo.commons.api.edm.Edm> response = req.execute();
      handleODataV4Response(response, m_serviceUrl.toString());
      edmRoot = response.getBody();
    }
    catch (Exception e) {
      LOGGER.error(String.format("Error retrieving metadata for OData URL %s ", m_serviceUrl), e);
      throw e;
    }

    List<EdmSchema> schemas = edmRoot.getSchemas();

    Optional<org.apache.olingo.commons.api.edm.EdmEntitySet> edmEntitySet = Optional.empty();
    Optional<org.apache.olingo.commons.api.edm.EdmEntityType> edmEntityType = Optional.empty();

    // Each schema's container is asked in turn, and the first schema that resolves the name wins.
    // A container that throws, including a missing one, counts as no match.
    edmEntitySet = schemas.stream()
            .map(EdmSchema::getEntityContainer)
            .map(edmEntityContainer -> {
              try {
                return edmEntityContainer.getEntitySet(entitySetName);
              }
              catch (Exception e) {
                return null;
              }
            })
            .filter(Objects::nonNull)
            .findFirst();

    // Some OData services do not return properly formed EntitySets.
    // We try and see if we can find the metadata allowing for matches of entityType rather than entitySet
    // i.e. "Children" EntitySet for "Child" Entity OR "GuestChildren" EntitySet for "GuestChild" Entity.
    if (!edmEntitySet.isPresent()) {
      // Matches the entity type name exactly against the set name, for services whose sets and
      // types share a name.
      edmEntityType = schemas.stream()
                          .map(EdmSchema::getEntityTypes)
                          .map(edmEntityTypes -> {
                            for (org.apache.olingo.commons.api.edm.EdmEntityType et : edmEntityTypes) {
                              if (et.getName().equals(entitySetName)) {
                                return et;
                              }
                            }
                            return null;
                          })
                          .filter(Objects::nonNull)
                          .findFirst();

      // Any error from the hand-written parser is replaced by a not-found message, and the
      // parser's exception is not attached.
      if (!edmEntityType.isPresent()) {
        // Sometimes Olingo can't parse the metadata, so we try to use ODataMetadataParser to parse it ourselves
        try {
          HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
          InputStream stream = connection.getInputStream();
          ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream, this);

          return odataMetadataParser.readMetadataForEntitySet(entitySetName);
        }
        catch (Exception e) {
          throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
        }
      }
    }

    ArrayList<ColumnMetadata> metadata = new ArrayList<>();
    LinkedList<String> nameTokens = new LinkedList<>();

    // When an entity set was found, edmEntityType is still empty, so the set's own type is walked;
    // otherwise the type matched by name is walked.
    if (!edmEntityType.isPresent()) {
      exploreMetadata(edmEntitySet.get().getEntityType(), edmRoot, nameTokens, metadata);
    }
    else {
      exploreMetadata(edmEntityType.get(), edmRoot, nameTokens, metadata);
    }

    return metadata;
  }

  private boolean isComplexProperty(EdmProperty edmProperty) {
    return edmProperty.getType().getKind().equals(org.apache.olingo.commons.api.edm.constants.EdmTypeKind.COMPLEX);
  }

  private boolean isEnumProperty(EdmProperty edmProperty) {
    return edmProperty.getType().getKind().equals(org.apache.olingo.commons.api.edm.constants.EdmTypeKind.ENUM);
  }

  /**
   * V4 version of the depth-first flattening. Enums become string columns, collections become one
   * column each, complex types are expanded by name path, and every other property becomes one
   * column.
   */
  private void exploreMetadata(org.apache.olingo.commons.api.edm.EdmNamed edmType,
                               org.apache.olingo.commons.api.edm.Edm edmRoot,
                               LinkedList<String> nameTokens, List<ColumnMetadata> metadata) {
    if ((edmType instanceof org.apache.olingo.commons.api.edm.EdmEntityType) ||
        (edmType instanceof org.apache.olingo.commons.api.edm.EdmComplexType)) {
      EdmStructuredType edmStructuredType = (EdmStructuredType) edmType;
      List<String> propertyNamesList = edmStructuredType.getPropertyNames();

      for (String propertyName : propertyNamesList) {
        nameTokens.add(propertyName);

        EdmProperty edmProperty = edmStructuredType.getStructuralProperty(propertyName);

        // A synthetic Edm.String property keeps the enum's name, maximum length and nullability,
        // so the column reads as text.
        if (isEnumProperty(edmProperty)) {
          // Enums are annotated Strings so handling them as string type
          CsdlProperty csdlProperty = new CsdlProperty();
          csdlProperty.setMaxLength(edmProperty.getMaxLength());
          csdlProperty.setNullable(edmProperty.isNullable());
          csdlProperty.setName(edmProperty.getName());
          FullQualifiedName fqn = new FullQualifiedName("Edm", "String");
          csdlProperty.setType(fqn);

          EdmProperty edmStringProperty = new EdmPropertyImpl(edmRoot, csdlProperty);
          metadata.add(makeMetadataRecord(edmStringProperty, nameTokens));
        }
        else if (edmProperty.isCollection()) {
          // Collections are added as a single column
          metadata.add(makeMetadataRecord(edmProperty, nameTokens));
        }
        else if (isComplexProperty(edmProperty)) {
          // The complex type is found by name within the schema of its namespace. When none
          // matches, the null type fails the instanceof check in the recursive call and no columns
          // are added.
          EdmSchema edmSchema = edmRoot.getSchema(edmProperty.getType().getNamespace());
          org.apache.olingo.commons.api.edm.EdmComplexType matchingEntityType =
                 edmSchema.getComplexTypes().stream()
                         .filter(edmComplexType -> edmComplexType.getName().equals(edmProperty.getType().getName()))
                         .findFirst().orElse(null);
          exploreMetadata(matchingEntityType, edmRoot, nameTokens, metadata);
        }
        else {
          metadata.add(makeMetadataRecord(edmProperty, nameTokens));
        }

        nameTokens.removeLast();
      }
    }
  }

  /**
   * Only 301, 302 and 303 are treated as redirects; 307 and 308 fall through to the error branch.
   */
  private boolean isRedirect(int responseCode) {
    return ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
              (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ||
              (responseCode == HttpURLConnection.HTTP_SEE_OTHER));
  }

  /**
   * Builds one V4 column much like makeMetadataRecordV2, with precision and scale read from the
   * property itself rather than from facets.
   */
  private ColumnMetadata makeMetadataRecord(EdmProperty edmProperty, LinkedList<String> nameTokens) {
    ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();

    String columnName = StringUtils.join(nameTokens, "_");

    builder.setRemoteName(columnName);
    builder.addAllComplexName(nameTokens);

    String typeFQN = "null";
    if (edmProperty.getType() != null) {
      // The fully qualified name, such as "Edm.Int32", is what getRemoteDataType matches on,
      // without regard to case.
      typeFQN = edmProperty.getType().getFullQualifiedName().toString();
    }

    RemoteDataType dataType = getRemoteDataType(typeFQN);
    builder.setRemoteType(dataType);

    if (dataType != RemoteDataType.RDT_NULL) {
      Optional<Integer> precision = Optional.ofNullable(edmProperty.getPrecision());
      precision.ifPresent(builder::setPrecision);

      Optional<Integer> scale = Optional.ofNullable(edmProperty.getScale());
      if (scale.isPresent() && scale.get() != 0) {
        builder.setScale(scale.get());
      }
      else {
        builder.setScale(-1);
      }
    }

    if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
      builder.setVarChar(true);
    }

    // Nullability is set only when true; a non-nullable property leaves the builder's default.
    if (edmProperty.isNullable()) {
      builder.setNullable(true);
    }

    if (nameTokens.size() > 1) {
      builder.setComplexType(true);
    }

    return builder.build();
  }

  /**
   * Maps an EDM type name, compared in lower case, to a remote type. For example "Edm.Guid" and
   * "Edm.Binary" become strings, and "Edm.DateTimeOffset" becomes a timestamp. Unlisted names
   * become RDT_NULL.
   */
  public static RemoteDataType getRemoteDataType(String odataType) {
    switch (odataType.toLowerCase()) {
      case "edm":
      case "null":
        return RemoteDataType.RDT_NULL;
      case "edm.string":
      case "edm.guid":
      case "edm.binary":
        return RemoteDataType.RDT_STR;
      case "edm.byte":
      case "edm.sbyte":
        return RemoteDataType.RDT_I1;
      case "edm.int16":
        return RemoteDataType.RDT_I2;
      case "edm.int32":
        return RemoteDataType.RDT_I4;
      case "edm.int64":
        return RemoteDataType.RDT_I8;
      case "edm.boolean":
        return RemoteDataType.RDT_BOOL;
      case "edm.single":
        return RemoteDataType.RDT_R4;
      case "edm.double":
        return RemoteDataType.RDT_R8;
      case "edm.decimal":
        return RemoteDataType.RDT_DECIMAL;
      case "edm.date":
        return RemoteDataType.RDT_DBDATE;
      case "edm.datetime":
      case "edm.datetimeoffset":
        return RemoteDataType.RDT_DBTIMESTAMP;
      case "edm.time":
      case "edm.timeofday":
        return RemoteDataType.RDT_DBTIME;
      default:
        // Unknown types are mapped to the NULL type.
        return RemoteDataType.RDT_NULL;
    }
  }

  /**
   * Coarse value kinds that pick how a value is written into a block and which coercions apply.
   */
  public enum LocalDataType {
    NULL,
    STRING,
    INTEGER,
    BOOLEAN,
    REAL,
    DATE,
    TIME,
    DATETIME,
  }

  /**
   * Collapses remote types into local kinds, so all four integer widths become INTEGER and
   * decimals become REAL. Any remote type not listed, RDT_WSTR included, becomes NULL.
   */
  static LocalDataType getLocalDataType(RemoteDataType remoteDataType) {
    switch (remoteDataType) {
      case RDT_STR:
        return LocalDataType.STRING;
      case RDT_I1:
      case RDT_I2:
      case RDT_I4:
      case RDT_I8:
        return LocalDataType.INTEGER;
      case RDT_BOOL:
        return LocalDataType.BOOLEAN;
      case RDT_R4:
      case RDT_R8:
      case RDT_DECIMAL:
        return LocalDataType.REAL;
      case RDT_DBDATE:
        return LocalDataType.DATE;
      case RDT_DBTIMESTAMP:
        return LocalDataType.DATETIME;
      case RDT_DBTIME:
        return LocalDataType.TIME;
    }
    return LocalDataType.NULL;
  }

  /**
   * Direct mapping from an EDM type name to a local kind, consistent with getRemoteDataType
   * followed by the RemoteDataType overload. Used for values whose type name comes from the
   * response.
   */
  static LocalDataType getLocalDataType(String odataType) {
    switch (odataType.toLowerCase()) {
      case "edm":
      case "null":
        return LocalDataType.NULL;
      case "edm.string":
      case "edm.guid":
      case "edm.binary":
        return LocalDataType.STRING;
      case "edm.byte":
      case "edm.sbyte":
      case "edm.int16":
      case "edm.int32":
      case "edm.int64":
        return LocalDataType.INTEGER;
      case "edm.boolean":
        return LocalDataType.BOOLEAN;
      case "edm.single":
      case "edm.double":
      case "edm.decimal":
        return LocalDataType.REAL;
      case "edm.date":
        return LocalDataType.DATE;
      case "edm.datetime":
      case "edm.datetimeoffset":
        return LocalDataType.DATETIME;
      case "edm.time":
      case "edm.timeofday":
        return LocalDataType.TIME;
      default:
        // Unknown types are mapped to the NULL type.
        return LocalDataType.NULL;
    }
  }

  /**
   * Derives the entity set from a feed URL and builds its column metadata, so the first page of a
   * query can describe its columns.
   */
  private ProtobufMetadata.MetadataMessage readQueryMetadata(String url) throws Exception {
    String tableName = getEntitySetNameFromFeedURL(url);
    return metadataMessageFromColumns(readMetadataImpl(tableName));
  }

  /**
   * Returns the last path segment after encoding: "x/svc/Orders?$top=5" gives "Orders", since the
   * query is not part of the path. A trailing slash gives "".
   */
  static String getFeedNameFromFeedURL(String feedUrl) throws URISyntaxException {
    URI uri = new URI(encodeUrlString(feedUrl));
    return StringUtils.substringAfterLast(uri.getPath(), "/");
  }

  private String getEntitySetNameFromFeedURL(String feedUrl) throws URISyntaxException {
    // OData feed URL encodes entity set name in "URL path" part after service root.
    // Normally it is just:
    //    https://services.odata.org/V4/Northwind/Northwind.svc/Customers --> Customers.
    // However, it could also be
    //    https://services.odata.org/V4/Northwind/Northwind.svc/GetCustomerByTitle(title='Purchasing Manager')
    //    In this case, it is a feed from OData V3 Function /Service Operation called GetCustomerByTitle.
    //    Here, feedName contains "GetCustomerByTitle(title='Purchasing Manager')" and entity set name is "Customers".
    String feedName = getFeedNameFromFeedURL(feedUrl);

    // Without known entity sets for this service, 'feedName' is used.
    Map<String, URI> entitySetNameToURIMap = m_entitySetNameToURIMap.get(m_serviceUrl.toString());
    // The cache is filled only by enumeration, so before any listing the raw last segment is
    // returned.
    if (entitySetNameToURIMap == null) {
      return feedName;
    }

    // 'feedName' is a known entity set name.
    if (entitySetNameToURIMap.containsKey(feedName)) {
      return feedName;
    }

    // Find a match of the full feed URL among the known entity set URIs.
    for (Map.Entry<String, URI> entry : entitySetNameToURIMap.entrySet()) {
      URI uri = entry.getValue();

      // Compares the fully resolved entity set URL, in ASCII form, with the feed URL as given.
      // Only an exact string match maps a function-style feed name to its entity set.
      String fullUri = m_serviceUrl.resolve(uri).toASCIIString();
      if (fullUri.equals(feedUrl)) {
        return entry.getKey();
      }
    }

    // No full match exists, return feed name as is.
    return feedName;
  }

  /**
   * Resolving the empty reference drops the last path segment and the query:
   * "x/svc/Customers?$top=5" becomes "x/svc/".
   */
  static String getServiceURLFromFeedURL(String feedUrl) throws URISyntaxException {
    URI uri = new URI(encodeUrlString(feedUrl));
    return uri.resolve("").toString();
  }

  /**
   * Holds one fetched page. V4 pages fill only iterator; V2 pages fill the entry iterator, the
   * next link and the entity set needed to parse the next page.
   */
  static class ODataResults {
    final Optional<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> iterator;
    final ProtobufMetadata.MetadataMessage metadata;
    // The following are V2 only,
    final Optional<Iterator<ODataEntry>> iteratorv2;
    final Optional<String> nextLinkV2;
    final Optional<EdmEntitySet> edmEntitySet; // Needed for v2 pagination

    public ODataResults(ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator,
                        ProtobufMetadata.MetadataMessage metadata) {
      this.iterator = Optional.ofNullable(iterator);
      this.metadata = metadata;
      this.nextLinkV2 = Optional.empty();
      this.iteratorv2 = Optional.empty();
      this.edmEntitySet = Optional.empty();
    }

    public ODataResults(Iterator<ODataEntry> iteratorv2,
                        ProtobufMetadata.MetadataMessage metadata, String nextLinkV2, EdmEntitySet edmEntitySet) {
      this.iteratorv2 = Optional.ofNullable(iteratorv2);
      this.metadata = metadata;
      this.nextLinkV2 = Optional.ofNullable(nextLinkV2);
      this.iterator = Optional.empty();
      // Optional.of rejects null, so callers of this constructor must pass a non-null entity set.
      this.edmEntitySet = Optional.of(edmEntitySet);
    }
  }

  /**
   * Fetches one page of a V4 entity set with the Olingo client. Column metadata is computed only
   * on the first fetch, and later pages carry the default empty message.
   */
  ODataResults fetchV4(URI uri, boolean firstFetch) throws Exception {
    ODataEntitySetIteratorRequest<ClientEntitySet, ClientEntity> req = m_client.getRetrieveRequestFactory()
                                                                            .getEntitySetIteratorRequest(uri);

    // Prefers JSON and weights Atom and anything else lower, so either format may come back.
    req.setAccept("application/json, application/atom+xml;q=0.9, */*;q=0.8");

    ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator = null;
    try {
      ODataRetrieveResponse<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> response = req.execute();
      handleODataV4Response(response, uri.toString());
      iterator = response.getBody();
    } catch(ODataClientErrorException ex) {
      // Only client-error exceptions are logged here before being rethrown. Other failures,
      // including a non-200 status from handleODataV4Response, propagate without this log line.
      LOGGER.error("Error retrieving data for OData URL {}. {}", uri, ex.getMessage());
      throw ex;
    }

    ProtobufMetadata.MetadataMessage metadata = MetadataMessage.getDefaultInstance();
    if (firstFetch) {
      metadata = readQueryMetadata(uri.toString());
    }

    return new ODataResults(iterator, metadata);
  }

  /**
   * Checks that V2 metadata can be read and that the feed URL's entity set exists in the default
   * container, throwing otherwise; nothing is returned. It may also fill in an empty version.
   */
  public void tryReadMetadataV2(String feedUrl) throws Exception {
    HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
    InputStream stream = connection.getInputStream();

    Edm edmMetadata = EntityProvider.readMetadata(stream, false);
    stream.close();
    tryToSetODataVersionIfEmpty(edmMetadata);

    EdmEntityContainer container = edmMetadata.getDefaultEntityContainer();

    String entitySetName = getEntitySetNameFromFeedURL(feedUrl);

    EdmEntitySet entitySet = container.getEntitySet(entitySetName);

    if (entitySet == null) {
      throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
    }
  }

  /**
   * Reads one V2 page. The $metadata document is downloaded and parsed on every call, because the
   * entity set it yields is needed to parse the Atom feed.
   */
  ODataResults fetchV2(URI uri, boolean firstFetch) throws Exception {
    HttpURLConnection connection = connectHTTP(getMetadataURL(m_serviceUrl));
    InputStream stream = connection.getInputStream();

    Edm edmMetadata = EntityProvider.readMetadata(stream, false);
    stream.close();
    tryToSetODataVersionIfEmpty(edmMetadata);

    EdmEntityContainer container = edmMetadata.getDefaultEntityContainer();

    String entitySetName = getEntitySetNameFromFeedURL(uri.toString());

    EdmEntitySet edmEntitySet = container.getEntitySet(entitySetName);

    if (edmEntitySet == null) {
      throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
    }

    EntityProviderReadProperties entityProviderReadProperties = EntityProviderReadProperties.init().build();

    HttpURLConnection feedConnection = connectHTTP(uri);
    InputStream content = feedConnection.getInputStream();
    // The feed is always parsed as XML, which matches probing, where older servers answering JSON
    // were asked for XML or rejected.
    ODataFeed feed = EntityProvider.readFeed(MIME_TYPE_APPLICATION_XML, edmEntitySet, content,
                                               entityProviderReadProperties);
    content.close();

    ProtobufMetadata.MetadataMessage metadata = MetadataMessage.getDefaultInstance();
    if (firstFetch) {
      metadata = readQueryMetadata(uri.toString());
    }
    // The next link is null on the last page and becomes an empty Optional through ofNullable.
    return new ODataResults(feed.getEntries().iterator(), metadata, feed.getFeedMetadata().getNextLink(), edmEntitySet);
  }

  /**
   * Turns a query string into a URL to fetch. For service URLs the query names an entity set and
   * is resolved through the href cache; for feed URLs the query is ignored and the input URL is
   * used.
   */
  private String resolveQuery(String query) throws Exception {
    if (m_urlType.equals(UrlType.SERVICE)) {
      // Double quotes are removed so a quoted name like "Customers" with its quotes matches the
      // cached entity set names.
      query = query.replace("\"", "");

      // The cache is filled lazily on the first query that finds it empty, using the enumerate
      // method for the detected version.
      if (m_entitySetNameToURIMap.isEmpty()) {
        if (m_isODataV4) {
          enumerateEntitySetsV4();
        }
        else {
          enumerateEntitySetsV2();
        }
      }

      Map<String, URI> entitySetNameToURIMap = m_entitySetNameToURIMap.get(m_serviceUrl.toString());
      if (entitySetNameToURIMap != null && entitySetNameToURIMap.containsKey(query)) {
        URI uri = entitySetNameToURIMap.get(query);

        if (uri != null) {
          // A cached href is resolved against the service URL, so relative hrefs land under the
          // service path.
          query = m_serviceUrl.resolve(uri).toASCIIString();
        }
        else {
          query = encodeUrlString(m_serviceUrl + query);
        }
      }
      else {
        // Unknown names are appended to the service URL as text and then encoded, for example
        // "x/svc/" plus "Orders" gives "x/svc/Orders".
        query = encodeUrlString(m_serviceUrl + query);
      }
    }
    else {
      query = m_inputUrl;
    }

    return query;
  }

  /**
   * The parameters list is not consulted; the result set is chosen from the detected version.
   */
  @Override
  public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
    query = resolveQuery(query);
    // Versions other than 4 and exactly "3.0", including an empty version, try the V2 result set
    // first. If constructing it throws, the same URL is fetched with the V4 reader instead.
    if (!m_isODataV4 && !m_odataVersion.equals(ODATA_VERSION_3)) {
      try {
        // Will fallback to Olingo V4 if Olingo V2 doesn't work
        return new ODataResultSetV2(this, query);
      }
      catch (Exception e) {
        LOGGER.error("Unable to run query using Olingo V2, will try to fetch using Olingo V4", e);
        return new ODataResultSetV4(this, query);
      }
    }

    return new ODataResultSetV4(this, query);
  }

  ProtobufResultSet runQuery(String query) throws Exception {
    return runQuery(query, new ArrayList<>());
  }

  /**
   * Only status 200 counts as success; any other status, even another 2xx, raises an
   * ODataException with that status code.
   */
  private void handleODataV4Response(ODataRetrieveResponse response, String url) throws Exception {
    if (response == null) {
      throw new Exception(String.format("Null response received for URL: %s. ", url));
    }

    if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
      throw new ODataException(String.format("Error retrieving data for URL: %s. %s", url, response.getStatusMessage()),
        response.getStatusCode());
    }
  }

  /**
   * Writes one V4 property into the current row. requiredProperties lists a complex property's
   * inner names in schema order, and complexTypes gives each inner name's own list, so missing or
   * nested values still fill the right number of columns.
   */
  void addDataToBlock(BlockBuilder blockBuilder, ClientProperty property,
                             LinkedList<String> requiredProperties, Map<String, LinkedList<String>> complexTypes)
      throws Exception {
    // A missing property is written as nulls, one per required inner property if it is complex.
    if (property == null) {
      // For a missing complex property, each inner name recurses with its own inner list. An inner
      // name with no list writes one null, so [Street, City] with no nested lists writes two
      // nulls.
      if (requiredProperties != null)  {
        for (int i = 0; i < requiredProperties.size(); ++i) {
          addDataToBlock(blockBuilder, null,
              complexTypes.get(requiredProperties.get(i)), complexTypes);
        }
      }
      else {
        blockBuilder.addNull();
      }

      return;
    }

    // Enum values are written as strings whether or not the column metadata marked them so.
    if (property.hasEnumValue()) {
      if (property.getEnumValue() != null) {
        ClientValue value = property.getEnumValue();
        addValueToRow(blockBuilder, value, LocalDataType.STRING);
      }
      else {
        addUnknownValueToRow(blockBuilder);
      }
      // ClientPrimitiveEnum does not add itself as a PrimitiveValue, hence returning directly.
      return;
    }

    // Entered when the value is complex or when the schema says it should be. In the second case
    // getComplexValue may return null, and that is handled by the cv == null branch below.
    if (property.hasComplexValue() || (requiredProperties != null)) {
      ClientComplexValue cv = property.getComplexValue();

      // Without schema names, inner properties are written in the order the server sent them, and
      // an empty complex value writes a single null.
      if (requiredProperties == null) {
        Iterator<ClientProperty> innerIterator = cv.iterator();
        if (innerIterator.hasNext()) {
          do {
            ClientProperty inner_property = innerIterator.next();
            addDataToBlock(blockBuilder, inner_property, null, null);
          } while (innerIterator.hasNext());
        }
        else {
          addUnknownValueToRow(blockBuilder);
        }
      }
      else {
        // With schema names, each inner value is looked up by name, so columns keep the schema
        // order even when the server reorders or omits properties.
        for (int i = 0; i < requiredProperties.size(); ++i) {
          ClientProperty inner_property;

          if (cv == null) {
            addDataToBlock(blockBuilder, null,
              complexTypes.get(requiredProperties.get(i)), complexTypes);
          }
          else {
            inner_property = cv.get(requiredProperties.get(i));
            addDataToBlock(blockBuilder, inner_property,
              complexTypes.get(requiredProperties.get(i)), complexTypes);
          }
        }
      }
    }
    else if (property.hasCollectionValue()) {
      // Collection values are written as one null, matching the single column exploreMetadata
      // creates for a collection.
      addUnknownValueToRow(blockBuilder);
    }
    else {
      ClientValue value = property.getValue();
      if (value != null && !property.hasNullValue()) {
        // The local kind comes from the value's own type name, and addValueToRow coerces it when
        // the cast to that kind fails.
        addValueToRow(blockBuilder, value, getLocalDataType(value.getTypeName()));
      }
      else {
        addUnknownValueToRow(blockBuilder);
      }
    }
  }

  /**
   * Writes one V2 value, whose Java object comes from the Olingo V2 feed parser. A null value
   * writes null, and any conversion failure also writes null instead of throwing.
   */
  void addDataToBlockV2(BlockBuilder blockBuilder, Object value,
                        RemoteDataType remoteDataType) throws Exception {
    if (value == null) {
      blockBuilder.addNull();
      return;
    }

    try {
      addValueToRowV2(blockBuilder, value, getLocalDataType(remoteDataType));
    }
    catch (Exception ex) {
      addUnknownValueToRow(blockBuilder);
    }
  }

  /**
   * Removes trailing ASCII spaces only: "ab  " becomes "ab", a string of only spaces becomes "",
   * and tabs are kept.
   */
  String stripTrailing(String str) {
    int len = str.length();
    while ((len > 0) && (str.charAt(len - 1) == ' ')) {
      len--;
    }
    return str.substring(0, len);
  }

  void addValueToRowV2(BlockBuilder blockBuilder, Object value, LocalDataType valueType) throws Exception {
    switch (valueType) {
      case INTEGER: {
        // Parses the text form, so any numeric object, such as Short, Integer, Long or BigDecimal
        // without a fraction, becomes a long.
        blockBuilder.addLong(Long.valueOf(value.toString()));
        break;
      }
      case REAL: {
        blockBuilder.addDouble(Double.valueOf(value.toString()));
        break;
      }
      case TIME: {
        // V2 time and timestamp values are expected as Calendar objects; another type fails the
        // cast, and the caller then writes null.
        Calendar calendar = (Calendar) value;
        blockBuilder.addTime(new Time(calendar.getTimeInMillis()));
        break;
      }
      case DATETIME: {
        Calendar calendar = (Calendar) value;
        blockBuilder.addTimestamp(Timestamp.from(calendar.toInstant()));
        break;
      }
      case BOOLEAN:
        blockBuilder.addBoolean((Boolean) value);
        break;
      case STRING: {
        // Binary values arrive as byte arrays and are written as Base64 text; everything else uses
        // toString.
        String v = value instanceof byte[] ? Base64.encodeBase64String((byte[]) value) : value.toString();
        if (trimStringPadding()) {
          v = stripTrailing(v);
        }
        blockBuilder.addString(v);
        break;
      }
      case NULL:
        blockBuilder.addNull();
        break;
    }
  }

  /**
   * Single place for values whose type cannot be written, currently always a null.
   */
  private void addUnknownValueToRow(BlockBuilder blockBuilder) throws Exception {
    // TODO: Find a way to send type information so that we can add default values for specific types instead
    blockBuilder.addNull();
  }

  /**
   * Writes a V4 value using Olingo's toCastValue for the target kind. If that cast fails, the
   * value's own kind is taken from its type name and bindDataValue coerces it to the column kind
   * instead.
   */
  void addValueToRow(BlockBuilder blockBuilder, ClientValue value, LocalDataType valueType) throws Exception {
    try {
      switch (valueType) {
        case INTEGER:
          blockBuilder.addLong(value.asPrimitive().toCastValue(Long.class));
          break;

        case REAL:
          blockBuilder.addDouble(value.asPrimitive().toCastValue(Double.class));
          break;

        case TIME:
          blockBuilder.addTime(value.asPrimitive().toCastValue(Time.class));
          break;

        case DATETIME:
          blockBuilder.addTimestamp(value.asPrimitive().toCastValue(java.sql.Timestamp.class));
          break;

        case BOOLEAN:
          blockBuilder.addBoolean(value.asPrimitive().toCastValue(Boolean.class));
          break;

        case STRING: {
          // Enum values are written as their member text through asEnum, not through toString.
          if (value.isEnum()) {
            blockBuilder.addString(value.asEnum().getValue());
          } else {
            String v = value.toString();
            if (trimStringPadding()) {
              v = stripTrailing(v);
            }
            blockBuilder.addString(v);
          }
          break;
        }
        case NULL:
          blockBuilder.addNull();
          break;

        case DATE:
          blockBuilder.addDate(value.asPrimitive().toCastValue(Date.class));
          break;
      }
    }
    catch (Exception ex) {
      LOGGER.debug("Unable to bind values using toCastValue method, will try to coerce them", ex);
      bindDataValue(blockBuilder, value, getLocalDataType(value.getTypeName()), valueType);
    }
  }

  /**
   * Builds "Namespace.Name", for example "Edm.String", the form getRemoteDataType expects.
   */
  String getFQNFromEDMTyped(EdmTyped edmTyped) throws Exception {
    return edmTyped.getType().getNamespace() + '.' + edmTyped.getType().getName();
  }

  // This is to bind the values appropriately received as strings from some data services
  // to the expected column type. Some data services send an INT as string and we are trying
  // here to coerce them to other types.
  void bindDataValue(BlockBuilder blockBuilder, ClientValue value,
                            LocalDataType valueType, LocalDataType columnType) throws Exception {
    // Picks a coercion by column kind, then by the kind the value actually has. An empty string
    // becomes null for non-string columns, and unlisted pairs go back to addValueToRow.
    switch (columnType) {
      case INTEGER:
        switch (valueType) {
          case REAL:
            // The double is truncated toward zero by the cast, so 3.9 becomes 3 and -3.9 becomes
            // -3.
            double num = value.asPrimitive().toCastValue(Double.class);
            blockBuilder.addLong((long) num);
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
              break;
            }
            // A string such as "42" becomes 42; a non-numeric string makes parseLong throw.
            blockBuilder.addLong(Long.parseLong(value.toString()));
            break;
          default:
            // FIXME: Should we log this?
            addValueToRow(blockBuilder, value, columnType);
            break;
        }
        break;
      case REAL:
        switch (valueType) {
          case INTEGER:
          case REAL:
            double num = Double.parseDouble(value.toString());
            blockBuilder.addDouble(num);
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
              break;
            }
            blockBuilder.addDouble(Double.parseDouble(value.toString()));
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
            break;
        }
        break;
      case TIME:
        switch (valueType) {
          case INTEGER:
            // Integers are taken as seconds since the epoch: 3600 becomes a Time of 3,600,000
            // milliseconds.
            Long epochSecond = value.asPrimitive().toCastValue(Long.class);
            blockBuilder.addTime(new Time(epochSecond * 1000));
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
              break;
            }
            bindStringToTime(blockBuilder, value.toString());
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
            break;
        }
        break;
      case DATETIME:
        switch (valueType) {
          case INTEGER:
            // Integer timestamps are also read as epoch seconds, so 86400 becomes one day after
            // the epoch.
            Instant instant = Instant.ofEpochSecond(
                value.asPrimitive().toCastValue(Long.class));
            blockBuilder.addTimestamp(Timestamp.from(instant));
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
              break;
            }
            bindStringToDateTime(blockBuilder, value.toString());
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
            break;
        }
        break;
      case BOOLEAN:
        switch (valueType) {
          case INTEGER:
            // Any non-zero integer is true, so 0 gives false and both 1 and -1 give true.
            blockBuilder.addBoolean(value.asPrimitive().toCastValue(Integer.class) != 0);
            break;
          case REAL:
            double num = value.asPrimitive().toCastValue(Double.class);
            blockBuilder.addBoolean(num != 0.0);
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
              break;
            }
            // parseBoolean is true only for "true" in any case, so a string "1" or "yes" becomes
            // false.
            blockBuilder.addBoolean(Boolean.parseBoolean(value.toString()));
            break;
          default:
            // FIXME: Should we log this?
            addValueToRow(blockBuilder, value, columnType);
            break;
        }
        break;
      case STRING:
        switch (valueType) {
          case INTEGER:
            blockBuilder.addString(value.toString());
            break;
          case REAL:
            blockBuilder.addString(value.toString());
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
        }
        break;
      case DATE:
        switch (valueType) {
          case INTEGER:
            Long epochSecond = value.asPrimitive().toCastValue(Long.class);
            // Integer dates are epoch seconds multiplied by 1000 to get milliseconds, as for
            // times.
            blockBuilder.addDate(new Date(epochSecond * 1000));
            break;
          case STRING:
            if (value.toString().isEmpty()) {
              blockBuilder.addNull();
              break;
            }
            bindStringToDate(blockBuilder, value.toString());
            break;
          default:
            addValueToRow(blockBuilder, value, columnType);
            break;
        }
        break;
      default:
        addValueToRow(blockBuilder, value, columnType);
        break;
    }
  }

  /**
   * Parses an ISO date-time string with Olingo's DateTimeOffset type at default precision and
   * scale, and throws if the text does not match.
   */
  private void bindStringToDateTime(BlockBuilder blockBuilder, String value) throws Exception {
    EdmDateTimeOffset type = new EdmDateTimeOffset();

    Timestamp ts = type.valueOfString(value, null, null, Constants.DEFAULT_PRECISION,
            Constants.DEFAULT_SCALE, null, Timestamp.class);
    blockBuilder.addTimestamp(ts);
  }

  /**
   * Parses a date string such as "2000-01-31" with Olingo's Date type and writes it as a SQL date.
   */
  private void bindStringToDate(BlockBuilder blockBuilder, String value) throws Exception {
    EdmDate type = new EdmDate();
    Date date = type.valueOfString(value, null, null, Constants.DEFAULT_PRECISION,
            Constants.DEFAULT_SCALE, null, Date.class);
    blockBuilder.addDate(date);
  }

  private void bindStringToTime(BlockBuilder blockBuilder, String value) throws Exception {
    // Fractional seconds are dropped before parsing
    String val = StringUtils.substringBefore(value, ".");

    // Only the part before the first '.' is parsed, so "12:30:45.123" is read as "12:30:45" and
    // fractional seconds are lost.
    EdmTimeOfDay type = new EdmTimeOfDay();
    Time time = type.valueOfString(val, null, null, Constants.DEFAULT_PRECISION,
            Constants.DEFAULT_SCALE, null, Time.class);
    blockBuilder.addTime(time);
  }

  /**
   * Sets the request method and headers for the connection
   */
  private void setHTTPConnectionHeaders(HttpURLConnection connection) throws ProtocolException {
    // addRequestProperty appends, so credentials and user agent are sent only when configured, and
    // never as empty values.
    if (!m_authHeader.isEmpty()) {
      connection.addRequestProperty(HTTP_HEADER_AUTH, m_authHeader);
    }

    if (!m_userAgent.isEmpty()) {
      connection.addRequestProperty(HTTP_HEADER_USER_AGENT, m_userAgent);
    }
    connection.setRequestMethod(HTTP_METHOD_GET);
    // setRequestProperty replaces, so a caller may set its own Accept after this call, as the XML
    // retry during probing does.
    connection.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_ALL);
  }
}
