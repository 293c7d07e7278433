/*
 * Reads an OData Atom feed from a stream and builds column metadata from its first entry only.
 * readMetadata parses the XML with external entities and DTD loading turned off. It finds that
 * entry's properties element, either inside an application/xml content element or directly under
 * the entry, and passes each child element to exploreMetadata. exploreMetadata walks data
 * properties depth-first on a shared stack of names: each leaf becomes one column named by its
 * path, while an element with element children yields only its leaves. A missing entry or
 * properties element raises ODataException with code 0; other failures are wrapped in a generic
 * format exception.
 */
package com.elverel.odata;

import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ODataFeedMetadataParser {
	private static final String ENTRY = "entry";
	private static final String CONTENT = "content";
	private static final String TYPE = "type";
	private static final String M_PROPERTIES = "m:properties";
	private static final String METADATA_PROPERTIES = "metadata:properties";
	private static final String M_TYPE = "m:type";
	private static final String METADATA_TYPE = "metadata:type";
	private static final String EDM_STRING = "edm.string";
	private static final String SEPARATOR_COLON = ":";
	private static final String SEPARATOR_UNDERSCORE = "_";
	/**
	 * Consumed by builder.parse inside readMetadata.
	 */
	private InputStream m_stream;

	public ODataFeedMetadataParser(InputStream stream) {
		m_stream = stream;
	}

	public List<ColumnMetadata> readMetadata() throws Exception {
		
		List<ColumnMetadata> metadata = new ArrayList<ColumnMetadata>();           // list of metadata columns to return

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs from the remote feed
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document root = builder.parse(m_stream);     							// Parsing the stream to XML
			// get to the metadata elements of the XML file
			
			NodeList nodeList = root.getElementsByTagName(ENTRY);                  // each entry element represents a row
			// An empty feed is reported as "no data" instead of as a format error.
			if (nodeList.getLength() < 1)
			{
				throw new ODataException("The OData resource you requested did not return any data.", 0); 			   // There are no entries!
			}
			// Only the first entry is used; properties that appear only in later entries never
			// become columns.
			Node entry = nodeList.item(0);

			NodeList childNodes = entry.getChildNodes();
			Node properties = null;
			// The first match ends the scan. A content element of type application/xml stops the
			// search even if it holds no properties, while content of any other type is skipped
			// and the scan continues.
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				if (node.getNodeName().equals(CONTENT)) {
					if (node.hasAttributes() && node.getAttributes().getNamedItem(TYPE) != null && node.getAttributes().getNamedItem(TYPE).getNodeValue().equals("application/xml")) {
						NodeList grandChildNodes = node.getChildNodes();
						for (int j = 0; j < grandChildNodes.getLength(); j++) {
							Node grandChildNode = grandChildNodes.item(j);
							if (grandChildNode.getNodeName().equals(M_PROPERTIES) || grandChildNode.getNodeName().equals(METADATA_PROPERTIES)) {
								properties = grandChildNode.cloneNode(true);
								break;
							}
						}
						break;
					}
				} else if (node.getNodeName().equals(M_PROPERTIES) || node.getNodeName().equals(METADATA_PROPERTIES)) {
					// The deep copy keeps the whole subtree of each property.
					properties = node.cloneNode(true);									// deep carbon copy
					break;
				}
			}

			if (properties == null) {														// There are no properties, empty result
				throw new ODataException("The OData resource you requested did not return any data.", 0);
			}
			
			NodeList metadataElements = properties.getChildNodes();
			int length = metadataElements.getLength();
			// Iterating through the property elements and searching recursively
			// inside complex ones
			for (int i = 0; i < length; i++) {
				// A new name stack for each top-level property, so paths never carry over between
				// properties.
				LinkedList<String> names = new LinkedList<String>();
				// Skips text nodes such as the whitespace between elements.
				if (metadataElements.item(i) instanceof Element)
					exploreMetadata(metadataElements.item(i), metadata, names);
			}
			return metadata;																	// Valid parsed XML!
		} catch (ODataException ex) {
			// Rethrown so the no-data message is not hidden inside the generic format error below.
			throw ex;
		} catch (Exception e) {
			throw new Exception("Bad OData Format. Make sure you are using a URL that points to a valid OData Source.", e);
		}
	}

	private void exploreMetadata(Node node, List<ColumnMetadata> metadata, LinkedList<String> names) throws Exception {
		try {
			String elementName = node.getNodeName();
			// Elements without the d: or data: prefix are skipped together with all their
			// children.
			if (!(elementName.startsWith("d:") || elementName.startsWith("data:")))             // only data properties are columns
				return;
			// For example, "d:Address" is pushed as "Address".
			names.add(fixName(elementName));						                       // name without the namespace prefix
			boolean isComplex = false;
			// Any element child makes this node complex; a node with only text is a leaf column.
			if (node.hasChildNodes()) {
				for (int i = 0; i < node.getChildNodes().getLength(); i++) {
					Node child = node.getChildNodes().item(i);
					if (child instanceof Element) {
						isComplex = true;
						exploreMetadata(child, metadata, names);
					}
				}
			}
			if (!isComplex) {
				ColumnMetadata.Builder columnMetadataBuilder = ColumnMetadata.newBuilder();
				// For example, d:Address containing d:City gives names [Address, City], which
				// becomes "Address_City", stores both parts as the complex name and marks the
				// column complex.
				String name = StringUtils.join(names, SEPARATOR_UNDERSCORE);
				columnMetadataBuilder.setRemoteName(name);
				columnMetadataBuilder.addAllComplexName(names);
				NamedNodeMap attributes = node.getAttributes();
				// Takes the type from m:type, then from metadata:type, and otherwise treats the
				// property as edm.string.
				String type = attributes.getNamedItem(M_TYPE) != null ? attributes.getNamedItem(M_TYPE).getNodeValue()
						: (attributes.getNamedItem(METADATA_TYPE) != null ? attributes.getNamedItem(METADATA_TYPE).getNodeValue() : EDM_STRING);
				RemoteDataType remotetype = ODataProtocolImpl.getRemoteDataType(type);
                // When the mapping gives RDT_NULL for a type that neither starts with "edm." nor
                // equals "null", the column is dropped; the name is popped first so the parent's
                // path stays correct.
                if (remotetype == ProtobufMetadata.RemoteDataType.RDT_NULL && !type.toLowerCase().startsWith("edm.") && !type.toLowerCase().equals("null")) { 
                    names.removeLast();
                    return;
                }
				columnMetadataBuilder.setRemoteType(remotetype);
				if (remotetype == RemoteDataType.RDT_STR || remotetype == RemoteDataType.RDT_WSTR)
					columnMetadataBuilder.setVarChar(true);
				if (names.size() > 1)                                                           // Complex Types
					columnMetadataBuilder.setComplexType(true);
				columnMetadataBuilder.setNullable(true);
				metadata.add(columnMetadataBuilder.build());

			}
			// Every path that pushed a name pops it here or in the branch above, so sibling
			// properties start from their parent's path.
			names.removeLast();
			return;
		} catch (Exception e) {
			// Failures deep in the tree are wrapped once per level of recursion and once more by
			// readMetadata.
			throw new Exception("Bad OData Format. Make sure you are using a URL that points to a valid OData Source.", e);
		}
	}

	/**
	 * Removes everything up to the first colon, for example "data:Name" becomes "Name".
	 */
	private String fixName(String name) {
		return StringUtils.substringAfter(name, SEPARATOR_COLON);
	}

}
