/*
 * Wraps one HttpResponse. The constructor records its status line and whether WebUtils counts it
 * as a success. retrieveResponseContent copies the body into a string, and only after that can
 * getResponseContent or getJsonResponse read it.
 */
package com.welrinix.ifterminal;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTaskResult {

	static final String 	RESPONSE_ENCODING = "UTF-8";

    boolean      _success = false;
	HttpResponse _response = null;
	String 		 _responseContent = null;
	boolean		 _retrievedContent = false;
	StatusLine   _statusLine = null;

	/**
	 * A null response leaves the status line null and success false. retrieveResponseContent then
	 * does nothing, so getResponseContent still throws.
	 */
	public HttpRequestTaskResult(HttpResponse response) {
		if (response != null) {
            _response = response;
            _statusLine = response.getStatusLine();
            _success = WebUtils.isHttpResponseSuccess(response);
		}
	}

    /**
     * Retrieve response content and dispose of server connection. Must be called within background thread.
     */
	public void retrieveResponseContent() {
        if (_response != null) {
            try {
                // The given charset applies only when the entity does not declare its own.
                _responseContent = EntityUtils.toString(_response.getEntity(), RESPONSE_ENCODING);
                _retrievedContent = true;
            } catch(IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public String getResponseContent() {
        if (!_retrievedContent) {
            throw new RuntimeException("have not retrieved response content yet");
        }
		return _responseContent;
	}

	public StatusLine getStatusLine() {
		return _statusLine;
	}

	public boolean isSuccess() {
		return _success;
	}

    /**
     * Returns null when the body is null or empty. Otherwise the body must be a JSON object, not
     * an array, or JSONException is thrown. Throws RuntimeException if the content was never
     * retrieved.
     */
    public Map<String, Object> getJsonResponse() throws JSONException {
        Map<String, Object> result = null;
        if (!StringUtils.isEmpty(getResponseContent())) {
            JSONObject jsonObj = new JSONObject(getResponseContent());
            result = WebUtils.jsonToMap(jsonObj);
        }
        return result;
    }
}
