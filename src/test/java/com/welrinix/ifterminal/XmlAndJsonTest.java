package com.welrinix.ifterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the XML writer and reader and of the JSON conversions that the gateways and the
 * vendor backend's callers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlAndJsonTest {

    @Test
    public void theSerializerKeepsOrderEscapesTextAndWritesEmptyAndNullValuesAsEmptyElements() {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("pan", "4111");
        card.put("track3", "");
        card.put("cvv", null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("zeta", "Fish & <Chips> \"quoted\" 'single'");
        data.put("card", card);
        data.put("alpha", "1");
        assertEquals("<Sale><zeta>Fish &amp; &lt;Chips&gt; &quot;quoted&quot; &apos;single&apos;</zeta>"
                + "<card><pan>4111</pan><track3></track3><cvv></cvv></card><alpha>1</alpha></Sale>", new SimpleXmlSerializer("Sale", null).serialize(data));
    }

    @Test
    public void aSoapEnvelopeWrapsTheRootAndItsNamespace() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("amount", "1.00");
        String xml = new SimpleXmlSerializer("Void", "http://example.com/ns/").serialize(data, true);
        SimpleXmlParser parser = SimpleXmlParser.parse(xml);
        assertEquals("Envelope", parser.getRootElement());
        Map<?, ?> body = (Map<?, ?>) parser.getFields().get("Body");
        assertEquals("1.00", ((Map<?, ?>) body.get("Void")).get("amount"));
        assertTrue(xml, xml.contains("<Void xmlns=\"http://example.com/ns/\"><amount>1.00</amount></Void>"));
    }

    @Test
    public void theParserGivesNestedMapsByLocalNameWithLeafText() {
        SimpleXmlParser parser = SimpleXmlParser.parse("<?xml version=\"1.0\"?><r:Reply xmlns:r=\"urn:r\" id=\"7\"><r:Status code=\"1\"> OK </r:Status>"
                + "<Empty/><Error><Code>1</Code></Error><Error><Code>2</Code></Error><Outer><Inner>x &amp; y</Inner></Outer></r:Reply>");
        assertEquals("Reply", parser.getRootElement());
        Map<String, Object> fields = parser.getFields();
        assertEquals(" OK ", fields.get("Status"));
        assertEquals("", fields.get("Empty"));
        assertEquals("1", ((Map<?, ?>) fields.get("Error")).get("Code"));
        assertEquals("x & y", ((Map<?, ?>) fields.get("Outer")).get("Inner"));
        assertFalse(fields.containsKey("id"));
    }

    @Test
    public void badXmlThrowsARuntimeException() {
        try {
            SimpleXmlParser.parse("<Reply><Open></Reply>");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void jsonBecomesMapsAndListsWithStringScalars() throws Exception {
        Map<String, Object> map = WebUtils.jsonToMap(new JSONObject("{\"sync_id\":42,\"ok\":true,\"none\":null,\"price\":2.5,"
                + "\"card\":{\"last4\":\"1111\"},\"items\":[{\"name\":\"Tea\"},7]}"));
        assertEquals("42", map.get("sync_id"));
        assertEquals("true", map.get("ok"));
        assertNull(map.get("none"));
        assertEquals("2.5", map.get("price"));
        assertEquals("1111", ((Map<?, ?>) map.get("card")).get("last4"));
        List<?> items = (List<?>) map.get("items");
        assertEquals("Tea", ((Map<?, ?>) items.get(0)).get("name"));
        assertEquals("7", items.get(1));
        ArrayList<?> rows = WebUtils.jsonToArray(new JSONArray("[{\"id\":1,\"goods\":\"Cake\"}]"));
        assertEquals("1", ((Map<?, ?>) rows.get(0)).get("id"));
    }

    @Test
    public void onlyA2xxStatusIsASuccess() {
        assertTrue(WebUtils.isHttpResponseSuccess(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content")));
        assertFalse(WebUtils.isHttpResponseSuccess(new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found")));
        assertFalse(WebUtils.isHttpResponseSuccess(new BasicHttpResponse(HttpVersion.HTTP_1_1, 500, "Server Error")));
    }
}
