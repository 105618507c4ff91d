package com.welrinix.ifterminal;

import java.util.Map;

/**
 * Writes a map as XML under one root element, in the map's order: a nested Map becomes child
 * elements, any other value its escaped text, and an empty or null value an empty element.
 */
public final class SimpleXmlSerializer {

    /**
     * The XML declaration must come first, so it sits before the envelope.
     */
    static final String SOAP_ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    static final String SOAP_ENVELOPE_END = "</soap:Body></soap:Envelope>";

    String _rootElementName;
    String _namespace;

    public SimpleXmlSerializer(String rootElementName, String namespace) {
        _rootElementName = rootElementName;
        _namespace = namespace;
    }

    public String serialize(Map<String, ?> data) {
        // Without the envelope there is no XML declaration, only the root element.
        return serialize(data, false);
    }

    /**
     * With soapEnvelope the document is wrapped in a SOAP 1.1 envelope and body.
     */
    public String serialize(Map<String, ?> data, boolean soapEnvelope) {
        StringBuilder xml = new StringBuilder();
        if (soapEnvelope) {
            xml.append(SOAP_ENVELOPE_START);
        }
        xml.append('<').append(_rootElementName);
        // A null namespace writes no xmlns attribute.
        if (_namespace != null) {
            xml.append(" xmlns=\"").append(escape(_namespace)).append('"');
        }
        xml.append('>');
        appendFields(xml, data);
        xml.append("</").append(_rootElementName).append('>');
        if (soapEnvelope) {
            xml.append(SOAP_ENVELOPE_END);
        }
        return xml.toString();
    }

    static void appendFields(StringBuilder xml, Map<String, ?> data) {
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            // Keys become element names as given, so each must already be a valid XML name.
            xml.append('<').append(entry.getKey()).append('>');
            if (value instanceof Map) {
                appendFields(xml, (Map<String, ?>) value);
            } else if (value != null) {
                xml.append(escape(value.toString()));
            }
            xml.append("</").append(entry.getKey()).append('>');
        }
    }

    static String escape(String text) {
        // & goes first; replaced later, it would turn the &lt; just written into &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
