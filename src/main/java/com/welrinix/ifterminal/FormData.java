package com.welrinix.ifterminal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Builds a list of name/value pairs to submit to the gateway.
 */
public final class FormData {
       ArrayList<BasicNameValuePair> _pairs = new ArrayList<BasicNameValuePair>();
       
       /**
        * When true, spaces encoded as "+" are rewritten to "%20" after form encoding.
        */
       boolean _usePercent20 = false;
       
       boolean _sendEmptyStringForNull = false;
       
       public boolean getSendEmptyStringForNull() {
           return _sendEmptyStringForNull;
       }
       
       public void setSendEmptyStringForNull(boolean value) {
           _sendEmptyStringForNull = value;
       }
       
       public boolean getUsePercent20() {
           return _usePercent20;
       }
       
       public void setUsePercent20(boolean value) {
           _usePercent20 = value;
       }
       
       public FormData() {
           
       }
       
       /**
        * A null map gives an empty form. Pairs follow the map's iteration order, and null values
        * obey the sendEmptyStringForNull setting in force during construction, which is always
        * false here.
        */
       public FormData(Map<String,String> fields) {
           if (fields != null) {
               for (Map.Entry<String,String> entry : fields.entrySet()) {
                   addPair(entry.getKey(), entry.getValue()); 
               }
           }
       }
       
       /**
        * Adds a name/value pair to the list.  If the value is null, it's automatically converted to an empty
        * string if the "sendEmptyStringForNull" property is true, otherwise the pair is skipped.
        */
       public void addPair(String name, String value) {
           if (value == null) {
               if (_sendEmptyStringForNull) {
                   value = "";
               } else {
                   return;
               }
           }
           
           _pairs.add(new BasicNameValuePair(name, value));
       }
       
       /**
        * Converts the set of name/value pairs into an HttpEntity suitable for including in an HttpRequest.
        * If no fields were added returns null.
        */
       public HttpEntity createEntity() {
           HttpEntity nameValuePairs = null;
           
           if (_pairs.size() > 0) {
            try {
                nameValuePairs = new UrlEncodedFormEntity(_pairs, "UTF-8");
                
                // A literal "+" in a value is already encoded as "%2B", so only encoded spaces are
                // rewritten; "a b" becomes "a%20b".
                if (_usePercent20) {
                    String content = entityToString(nameValuePairs);
                    StringEntity percent20 = new StringEntity(content.replaceAll("[+]", "%20"), "UTF-8");
                    // Still a form, as the entity it replaces.
                    percent20.setContentType(nameValuePairs.getContentType());
                    nameValuePairs = percent20;
                }
               
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("unsupported encoding");
            }
           }
           
           return nameValuePairs;
       }
       
       private String entityToString(HttpEntity entity) {
           String entityContents = null;
        
           try {
              // A null entity yields null, so toString on an empty form returns null.
              entityContents = (entity == null ? null : EntityUtils.toString(entity));
           } catch (IOException e) {
               throw new RuntimeException(e.getMessage());
           }
           
           return entityContents;
       }
       
       /**
        * Duplicate names keep the last value. A malformed string is logged and yields whatever
        * pairs were collected before the failure, usually an empty map. A null input makes
        * Validate throw.
        */
       public static Map<String,String> parse(String nameValuePairs) {
           // URLEncodedUtils.parse() doesn't take a plain string "foo=bar&baz=woo",
           // it expects a URI.  So we just fake up a URI and make it think that the actual
           // data is the HTTP query string.  So we parse an empty URI instead (empty part prior
           // to the question mark) and make up a query string using the passed in string.
           HashMap<String,String> keyValues = new HashMap<String,String>();
           
           try {
            for (NameValuePair nvp : URLEncodedUtils.parse(new URI("http://example.com?" + Validate.notNull(nameValuePairs)), "UTF-8")) {
                   keyValues.put(nvp.getName(), nvp.getValue());
            }
        } catch (URISyntaxException e) {
            // the URI prefix is constant, so only a malformed nameValuePairs string can cause this
            Log.e(e, "URISyntaxException");
        }
        
        return keyValues;
       }
       
       /**
        * returns the "key=value&key=value..." string for use in building up an HTTP form post.
        */
       @Override
       public String toString() {
           return entityToString(createEntity());
       }
}
