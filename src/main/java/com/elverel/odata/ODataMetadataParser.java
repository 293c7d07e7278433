/*
 * Parses an OData $metadata document with a namespace-aware DOM parser. It indexes every
 * EntityType and ComplexType by qualified name, and fills in the protocol's OData version when
 * none is set yet. Entity sets are listed by name. For one entity set, readMetadataForEntitySet
 * walks its entity type depth-first through base types and complex-typed properties, and emits one
 * flat column per leaf property.
 */
package com.elverel.odata;

import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads entity sets and their columns from a $metadata (EDMX/CSDL) document of any OData version.
 */
public class ODataMetadataParser {
  private static final Logger LOGGER = LoggerFactory.getLogger(ODataMetadataParser.class);

  private final Element m_root;
  // Entity and complex types by qualified name, under the schema's namespace and under its alias
  private final Map<String, Element> m_types = new HashMap<>();

  /**
   * Reads and parses the whole stream in the constructor. Its one side effect outside this object
   * is on the protocol's version.
   */
  public ODataMetadataParser(InputStream stream, ODataProtocolImpl protocol) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness gives elements a local name. elements() matches on that local name in
    // any namespace, so EDMX prefixes and schema namespaces do not matter.
    factory.setNamespaceAware(true);
    // no external entities or DTDs from the remote document
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    m_root = factory.newDocumentBuilder().parse(stream).getDocumentElement();

    // elements() searches at any depth, so Schema elements anywhere under the root are indexed.
    for (Element schema : elements(m_root, "Schema")) {
      List<Element> types = elements(schema, "EntityType");
      types.addAll(elements(schema, "ComplexType"));
      for (Element type : types) {
        // For example, namespace "Demo" with alias "D" and type "Product" gives the keys
        // "Demo.Product" and "D.Product". A repeated name replaces the earlier entry.
        m_types.put(schema.getAttribute("Namespace") + "." + type.getAttribute("Name"), type);
        if (schema.hasAttribute("Alias")) {
          m_types.put(schema.getAttribute("Alias") + "." + type.getAttribute("Name"), type);
        }
      }
    }

    // A version already set on the protocol is kept.
    if (protocol.getOdataVersion().isEmpty()) {
      protocol.setOdataVersion(readVersion());
      LOGGER.info("OData version {} taken from the metadata document.", protocol.getOdataVersion());
    }
  }

  public List<String> enumerateEntitySets() {
    List<String> result = new ArrayList<>();
    // Lists entity sets from every container in document order, keeping duplicate names.
    for (Element entitySet : elements(m_root, "EntitySet")) {
      result.add(entitySet.getAttribute("Name"));
    }
    return result;
  }

  public List<ColumnMetadata> readMetadataForEntitySet(String entitySetName) throws Exception {
    for (Element entitySet : elements(m_root, "EntitySet")) {
      // The first entity set with a matching name wins.
      if (entitySet.getAttribute("Name").equals(entitySetName)) {
        List<ColumnMetadata> metadata = new ArrayList<>();
        exploreType(entitySet.getAttribute("EntityType"), new LinkedList<>(), metadata);
        return metadata;
      }
    }
    throw new Exception(String.format("Requested entity %s not found in the metadata document.", entitySetName));
  }

  // V2/V3 documents carry the version on DataServices (m:DataServiceVersion), V4 ones on Edmx (Version).
  private String readVersion() {
    // The attribute is matched by local name, so any prefix works. If no DataServices element
    // carries it, the root's Version is returned, which is empty when absent.
    for (Element dataServices : elements(m_root, "DataServices")) {
      NamedNodeMap attributes = dataServices.getAttributes();
      for (int i = 0; i < attributes.getLength(); ++i) {
        if ("DataServiceVersion".equals(attributes.item(i).getLocalName())) {
          return attributes.item(i).getNodeValue();
        }
      }
    }
    return m_root.getAttribute("Version");
  }

  /**
   * nameTokens is the path from the entity down to the current property. It is shared across the
   * recursion, with one name pushed before and popped after each property.
   */
  private void exploreType(String typeName, LinkedList<String> nameTokens, List<ColumnMetadata> metadata)
      throws Exception {
    Element type = m_types.get(typeName);
    if (type == null) {
      throw new Exception(String.format("Type %s not found in the metadata document.", typeName));
    }

    // Base types are explored first, so inherited columns come before the type's own.
    if (type.hasAttribute("BaseType")) {
      exploreType(type.getAttribute("BaseType"), nameTokens, metadata);
    }

    for (Element property : elements(type, "Property")) {
      nameTokens.add(property.getAttribute("Name"));

      // Only a type name found in the index recurses. Anything else, such as an Edm primitive or a
      // "Collection(...)" name, becomes a leaf column.
      if (m_types.containsKey(property.getAttribute("Type"))) {
        exploreType(property.getAttribute("Type"), nameTokens, metadata);
      }
      else {
        metadata.add(makeMetadataRecord(property, nameTokens));
      }

      // Popping restores the path for the next sibling property.
      nameTokens.removeLast();
    }
  }

  private ColumnMetadata makeMetadataRecord(Element property, LinkedList<String> nameTokens) {
    ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();

    // For example, the path Address then City gives the remote name "Address_City" and the complex
    // name [Address, City].
    builder.setRemoteName(StringUtils.join(nameTokens, "_"));
    builder.addAllComplexName(nameTokens);

    RemoteDataType dataType = ODataProtocolImpl.getRemoteDataType(property.getAttribute("Type"));
    builder.setRemoteType(dataType);

    // Precision, scale and nullability are set only for types that map to something other than
    // RDT_NULL.
    if (dataType != RemoteDataType.RDT_NULL) {
      // isDigits is false for an absent attribute or text such as "max", which leaves precision
      // unset.
      if (NumberUtils.isDigits(property.getAttribute("Precision"))) {
        builder.setPrecision(Integer.parseInt(property.getAttribute("Precision")));
      }

      int scale = NumberUtils.toInt(property.getAttribute("Scale"), 0);
      // A missing, non-numeric or zero scale is stored as -1.
      builder.setScale(scale != 0 ? scale : -1);

      // Columns are nullable unless the attribute reads exactly "false".
      builder.setNullable(!"false".equals(property.getAttribute("Nullable")));
    }

    if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
      builder.setVarChar(true);
    }

    if (nameTokens.size() > 1) {
      builder.setComplexType(true);
    }

    return builder.build();
  }

  /**
   * Collects every descendant with the local name, in any namespace and at any depth, in document
   * order.
   */
  private static List<Element> elements(Element parent, String localName) {
    NodeList nodes = parent.getElementsByTagNameNS("*", localName);
    List<Element> result = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); ++i) {
      result.add((Element) nodes.item(i));
    }
    return result;
  }
}
