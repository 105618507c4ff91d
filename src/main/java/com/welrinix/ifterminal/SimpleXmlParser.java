/*
 * Turns an XML string into a root name and a tree of maps and strings. parse builds a
 * namespace-aware DOM and stores the root's local name, then children and value recurse into each
 * other down the tree. For <a><b>1</b><c><d>x</d></c></a> the root is "a" and the fields are {b=1,
 * c={d=x}}, with the leaves held as strings.
 */
package com.welrinix.ifterminal;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an XML reply as nested maps keyed by local element name: an element with child elements
 * becomes a Map, any other its text. Attributes are ignored, and of repeated siblings only the
 * first is kept. Malformed XML throws a RuntimeException.
 */
public final class SimpleXmlParser {

    String _rootElement;
    Map<String, Object> _fields;

    public static SimpleXmlParser parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives elements a local name, so a tag written as soap:Body is
            // keyed as Body.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            SimpleXmlParser parser = new SimpleXmlParser();
            parser._rootElement = localName(root);
            parser._fields = children(root);
            return parser;
        } catch (RuntimeException ex) {
            // Unchecked exceptions pass through unwrapped; only checked ones from parser setup or
            // parsing are wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getRootElement() {
        return _rootElement;
    }

    public Map<String, Object> getFields() {
        return _fields;
    }

    static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    static Map<String, Object> children(Element element) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && !fields.containsKey(localName(node))) {
                fields.put(localName(node), value((Element) node));
            }
        }
        return fields;
    }

    static Object value(Element element) {
        Map<String, Object> fields = children(element);
        // An element with any child element becomes a map and its own text is dropped; an element
        // with no content gives an empty string.
        return fields.isEmpty() ? element.getTextContent() : fields;
    }
}
