/*
 * Sends one HTTP POST of form data to a path under a fixed base URL on a background thread and
 * keeps the outcome in fields. The constructors build the request, and doInBackground runs it with
 * a client made for this call alone. A non-success status or an IOException is stored as the
 * error. Otherwise the body text is kept and, when auto-parse is on, also decoded into a map.
 * Callers read these through the getters once the task has ended.
 */
package com.belmenia;

import android.os.AsyncTask;

import com.welrinix.ifterminal.FormData;
import com.welrinix.ifterminal.WebUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class FormDataAPITask extends AsyncTask<Void, Void, Void> {
  static final String BASE_URL = "https://ping.service.example/";
  
  /**
   * When true, a successful body is also decoded by FormData.parse into _result. When false,
   * _result stays null.
   */
  boolean _autoParse;
  
  HttpPost _httpRequest;
  HttpResponse _httpResponse;
  boolean _isRunning;
  Exception _error;
  String _httpResponseData;
  Map<String, String> _result;
  
  static HttpClient createHttpClient() {
    final HttpParams httpParams = new BasicHttpParams();
    HttpProtocolParams.setUserAgent(httpParams, new SwipeAppInfo().userAgentString());
    // Connect and read timeouts are both 30000 ms, so a server that stalls for 30 seconds ends the
    // task with an IOException in _error.
    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
    HttpConnectionParams.setSoTimeout(httpParams, 30000);
    return new DefaultHttpClient(httpParams);
  }
  
  /**
   * Builds no request, so createRequest has to be called before the task executes.
   */
  protected FormDataAPITask() {}
  
  /**
   * Auto-parse defaults to on.
   */
  public FormDataAPITask(String path, final FormData params) {
    this(path, params, true);
  }
  
  public FormDataAPITask(String path, final FormData params, boolean autoParse) {
    _autoParse = autoParse;
    createRequest(path, params);
  }
  
  protected void createRequest(String path, final FormData params) {
    // A null path makes Validate.notNull throw NullPointerException. The path is appended to
    // BASE_URL as is, and null params send a POST with no body.
    _httpRequest = new HttpPost(BASE_URL + Validate.notNull(path));
    if (params != null) {
      _httpRequest.setEntity(params.createEntity());
    }
  }
  
  public Exception getError() {
    return _error;
  }
  
  public HttpResponse getHttpResponse() {
    return _httpResponse;
  }
  
  public HttpPost getHttpRequest() {
    return _httpRequest;
  }
  
  /**
   * The flag is set only inside doInBackground, so it reads false both before the task starts and
   * after it ends.
   */
  public boolean getIsRunning() {
    return _isRunning;
  }
  
  public String getResponseData() {
    return _httpResponseData;
  }
  
  public Map<String, String> getResult() {
    return _result;
  }
  
  @Override
  protected Void doInBackground(Void... unused) {
    _isRunning = true;
    HttpClient client = createHttpClient();
    try {
      _httpResponse = client.execute(_httpRequest, new BasicHttpContext());
      // A non-success status skips reading the body but leaves _httpResponse set. A 404, for
      // example, gives "HTTP error = 404".
      if (!WebUtils.isHttpResponseSuccess(_httpResponse)) {
        _error = new Exception(String.format("HTTP error = %d", _httpResponse.getStatusLine().getStatusCode()));
        return null;
      }
      // Only IOException is caught, so any other exception from reading or parsing is not recorded
      // in _error.
      _httpResponseData = EntityUtils.toString(_httpResponse.getEntity());
      if (_autoParse) {
        _result = FormData.parse(_httpResponseData);
      }
    } catch (IOException e) {
      _error = e;
    } finally {
      _isRunning = false;
      // The client serves this request alone, so its connections are closed with it.
      client.getConnectionManager().shutdown();
    }
    
    return null;
  }
}
