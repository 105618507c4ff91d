/*
 * Parses a gateway's XML reply string into the GatewayResponse fields. The constructor builds a
 * DOM, refusing DOCTYPE declarations where the parser supports that. It then branches on the root
 * tag. An error-response root fills the error message, and a transaction root fills the
 * authorization, AVS, CVV and transaction id codes. Any other root, or any parse failure, sets a
 * fixed invalid-response message. Success comes only from whether an error message ended up set,
 * so every failure path has to leave one.
 */
package com.welrinix.ifterminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final public class BraintreeResponse extends GatewayResponse {

    static final String ERROR_RESPONSE_ELEMENT = "api-error-response";
    static final String ERROR_ELEMENT = "error";
    static final String ERROR_CODE_ELEMENT = "code";
    static final String ERROR_MESSAGE_ELEMENT = "message";

    static final String TRANSACTION_ELEMENT = "transaction";
    static final String TRANSACTION_ID_ELEMENT = "id";
    static final String AUTH_RESPONSE_CODE_ELEMENT = "processor-authorization-code";
    static final String AVS_RESPONSE_CODE_ELEMENT = "avs-error-response-code";
    static final String CVV_RESPONSE_CODE_ELEMENT = "cvv-response-code";
    static final String PROCESSOR_RESPONSE_CODE_ELEMENT = "processor-response-code";

    // State
    private String _errorMessage;
    private String _authCode;
    private String _avsResponseCode;
    private String _cvvResponseCode;
    private String _transactionId;

    public BraintreeResponse(String responseXML) {
        // Wraps the string as a stream because DocumentBuilder.parse is given an InputStream here.
        InputStream responseInputStream =  new ReaderInputStream(new StringReader(responseXML));
        try {
	        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
	        // responses never need a DTD or external entities
	        try {
	            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException unsupported) {
	            // parser does not know the feature; entity expansion is still off below
	        }
	        df.setExpandEntityReferences(false);
	        DocumentBuilder builder  = df.newDocumentBuilder();
	        Document xmlDocument = builder.parse(responseInputStream);
	        Element rootElement = xmlDocument.getDocumentElement();
	        final String rootElementName = rootElement.getTagName();
	        // Only the root tag chooses the branch; e.g. a root transaction element goes to the
	        // transaction parser even if it carries no codes, and then counts as success with null
	        // fields.
	        if (ERROR_RESPONSE_ELEMENT.equals(rootElementName)) {
	            parseErrorResponse(rootElement);
	        } else if (TRANSACTION_ELEMENT.equals(rootElementName)) {
	            parseTransactionResponse(rootElement);
	        } else {
	            invalidResponse();
	        }
        } catch (ParserConfigurationException pce) {
            Log.e("Exception while parsing Braintree response: %s", pce);
            invalidResponse();
        } catch (SAXException se) {
            Log.e("Exception while parsing Braintree response: %s", se);
            invalidResponse();
        } catch (IOException ioe) {
            Log.e("Exception while parsing Braintree response: %s", ioe);
            invalidResponse();
        }
    }

    @Override
    public boolean isSuccess() {
        // True when _errorMessage is null or empty; a transaction reply leaves it null, while an
        // error reply or invalid response sets it non-empty through the fallback in
        // parseErrorResponse.
        return StringUtils.isEmpty(_errorMessage);
    }

    @Override
    public String getAuthorizationCode() {
        return _authCode;
    }

    @Override
    public String getAvsResponse() {
        return _avsResponseCode;
    }

    @Override
    public String getCardCodeResponse() {
        return _cvvResponseCode;
    }

    @Override
    public String getTransactionId() {
        return _transactionId;
    }

    @Override
    public String getErrorMessage() {
       return _errorMessage;
    }
    
    /**
     * Builds the message in two tiers: first every nested error element; only if none had a
     * message, the root's own direct message child, combined with the processor code from the
     * direct transaction child when present. If both tiers give nothing, the invalid-response text
     * is used so the result still reads as a failure.
     */
    private void parseErrorResponse(Element errorResponse) {
        _errorMessage = collectErrorMessages(errorResponse);
        if (StringUtils.isEmpty(_errorMessage)) {
            String message  = getChildElementText(errorResponse, ERROR_MESSAGE_ELEMENT);
            if (!StringUtils.isEmpty(message)) {
                // getChildElement returns null when there is no transaction child, and
                // getChildElementText accepts that null, so a missing transaction just yields no
                // processor code.
                Element transaction = getChildElement(errorResponse, TRANSACTION_ELEMENT);
                String processorCode = getChildElementText(transaction, PROCESSOR_RESPONSE_CODE_ELEMENT);            
                if (StringUtils.isEmpty(processorCode)) {
                    _errorMessage = message;
                } else {
                    // The resource string is formatted with the message first and then the code.
                    _errorMessage = String.format(Utils.getString(R.string.braintree_error_message),
                                                  message, processorCode);
                }
            }
        }
        if (StringUtils.isEmpty(_errorMessage)) {
            invalidResponse();
        }
    }
    
    /**
     * A missing child leaves its field null; nothing here marks the response as failed.
     */
    private void parseTransactionResponse(Element transactionElement) {
        _authCode = getChildElementText(transactionElement, AUTH_RESPONSE_CODE_ELEMENT);
        _avsResponseCode = getChildElementText(transactionElement, AVS_RESPONSE_CODE_ELEMENT);
        _cvvResponseCode = getChildElementText(transactionElement, CVV_RESPONSE_CODE_ELEMENT);
        _transactionId = getChildElementText(transactionElement, TRANSACTION_ID_ELEMENT);
    }
    
    private void invalidResponse() {
        _errorMessage = Utils.getString(R.string.braintree_invalid_response);
    }
    
    /**
     * getElementsByTagName matches error elements at any depth, in document order. Errors without
     * a message are skipped, and the rest are joined with newlines, each formatted with its code
     * when it has one. E.g. two errors, the first with a code and the second without, give the
     * formatted first message, a newline, then the bare second message. Returns null rather than
     * an empty string when nothing was collected.
     */
    private String collectErrorMessages(Element errorResponse) {
        StringBuilder errors = new StringBuilder();
        NodeList errorNodes = errorResponse.getElementsByTagName(ERROR_ELEMENT);
        for (int i = 0; i < errorNodes.getLength(); i++) {
            Element errorElement = (Element)errorNodes.item(i);
            String message = getChildElementText(errorElement, ERROR_MESSAGE_ELEMENT);
            if (!StringUtils.isEmpty(message)) {
                String errorCode = getChildElementText(errorElement, ERROR_CODE_ELEMENT);
                if (errors.length() != 0) {
                    errors.append("\n");
                }
                if (StringUtils.isEmpty(errorCode)) {
                    errors.append(message);
                } else {
                    errors.append(String.format(Utils.getString(R.string.braintree_error_message),
                                                message, errorCode));
                }
            }
        }
        return errors.length() == 0 ? null : errors.toString();
    }    
    
    /**
     * Scans direct children only and returns the first element whose tag matches exactly; text and
     * other node types are skipped. A null parent or no match gives null.
     */
    private Element getChildElement(Element parentElement, String elementName) {
        Element childElement = null;
        if (parentElement != null) {
            NodeList nodes = parentElement.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);
                if (child.getNodeType() != Node.ELEMENT_NODE) continue;
                childElement = (Element)child;
                if (elementName.equals(childElement.getTagName())) return childElement;
            }
        }
        return null;
    }

    private String getChildElementText(Element parentElement, String elementName) {
        Element childElement = getChildElement(parentElement, elementName);
        // getTextContent joins the text of all descendants, so a child with nested elements
        // returns their combined text.
        return childElement == null ? null : childElement.getTextContent();
    }

}
