/*
 * Sends one prepared HTTP request on a background thread, reads the whole body there, and hands
 * the result to an optional AsyncTaskCompleteListener on the UI thread. Any exception while
 * sending or reading is kept in _error. In handleResult, that field decides whether the listener
 * gets finishedWithData or failedWithError. Subclasses can set _customUserAgent or override
 * createHttpClient and handleResult.
 */
package com.welrinix.ifterminal;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.commons.lang3.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class HttpRequestTask extends AsyncTask<Void, Void, HttpRequestTaskResult> {

	protected Exception 		_error;
    /**
     * Read only when createHttpClient runs inside doInBackground, so it must be set before execute
     * to take effect.
     */
    protected String            _customUserAgent = null;
	/**
	 * Set true on the background thread at the start of doInBackground and false on the UI thread
	 * in onPostExecute. It is false before execute.
	 */
	protected boolean 			_isRunning = false;
	protected HttpUriRequest    _request;

    private AsyncTaskCompleteListener<HttpRequestTaskResult> _listener;

	public HttpRequestTask(HttpUriRequest request, AsyncTaskCompleteListener<HttpRequestTaskResult> listener) {
        Validate.notNull(request);
		_request = request;
        _listener = listener;
	}

	protected HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        if (_customUserAgent != null) {
            HttpProtocolParams.setUserAgent(params, _customUserAgent);
        }
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        return new DefaultHttpClient(params);
    }

    @Override
	protected HttpRequestTaskResult doInBackground(Void... voids) {
		_isRunning = true;
        _error = null;
        // Stays null if client.execute throws. If only the body read fails, the result is still
        // returned with its status line but no content.
        HttpRequestTaskResult taskResult = null;
		try {
			HttpClient client = createHttpClient();
            HttpResponse response = client.execute(_request, new BasicHttpContext());
            taskResult = new HttpRequestTaskResult(response);
            // The body is read here because retrieveResponseContent must run off the UI thread; an
            // IOException during the read arrives wrapped in a RuntimeException.
            taskResult.retrieveResponseContent();
		} catch (HttpResponseException ex) {
            _error = ex;
		} catch (IOException ex) {
            _error = ex;
		} catch (RuntimeException ex) {
            _error = ex;
		}
        return taskResult;
	}

    public boolean isRunning() {
        return _isRunning;
    }

	@Override
	protected void onPostExecute(HttpRequestTaskResult result) {
		_isRunning = false;
        handleResult(result);
    }
	
	/**
	 * An error takes priority even when a result exists, so failedWithError may receive a non-null
	 * result whose content was never retrieved. A null result with no error is reported as a plain
	 * Exception.
	 */
	protected void handleResult(HttpRequestTaskResult result) {
        if (_listener != null) {
            if (_error != null) {
                _listener.failedWithError(result, _error);
            } else if (result == null) {
                _listener.failedWithError(result, new Exception("null response"));
            } else {
                _listener.finishedWithData(result);
            }
        }
	}
}
