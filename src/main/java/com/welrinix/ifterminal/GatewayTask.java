/*
 * Runs one gateway charge request as an Android AsyncTask and reports its outcome as a Status to
 * an optional listener. onPreExecute marks the task PENDING. doInBackground validates the request,
 * sends it through a fresh HttpClient and, when a transaction log is given, saves and syncs the
 * result, keeping any failure in its own field. onPostExecute turns those fields into a final
 * Status. getErrorTypeString, getErrorMessage and troubleshootingDescription read the same fields
 * afterwards, so they give meaningful text only once a final status is set.
 */
package com.welrinix.ifterminal;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class GatewayTask extends AsyncTask<Void, Void, Void> {

	public enum Status {
		INITIAL,
		APPROVED,
		PENDING,
		HTTP_ERROR,
		GATEWAY_ERROR,
		NETWORK_ERROR,
		REQUEST_ERROR,
		UNKNOWN_ERROR;
	}

    /**
     * Called through onStateChanged when the task becomes PENDING and again when onPostExecute
     * sets the final status.
     */
    public interface OnStateChangedListener {
        public void onStateChanged(GatewayTask task, GatewayTask.Status status);
    }

    /**
     * The connect timeout and the socket read timeout are both 30000 ms. A silent gateway
     * therefore fails with an IOException after 30 seconds of waiting, which is reported as
     * NETWORK_ERROR.
     */
    final static HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        return new DefaultHttpClient(params);
    }

    /**
     * These fields down to _status hold the results of a run. At most one of _requestError,
     * _httpResponseException and _networkException is set by it.
     */
    TransactionLogEntry                     _entry;
    GatewayResponse			                _gatewayResponse;
    String                                  _httpResponseData;
    HttpResponseException                   _httpResponseException;
    OnStateChangedListener                  _listener;
    IOException                             _networkException;
    String                                  _requestError;
	/**
	 * Stays null until onPreExecute sets PENDING.
	 */
	GatewayTask.Status                      _status;

    /**
     * Stays -1 when no log was given, when the request failed before logging, or when
     * saveTransaction itself returns -1.
     */
    long                                    _logEntryId = -1;
	/**
	 * Optional. It is passed unchanged to saveTransaction and is null when the shorter
	 * constructors are used.
	 */
	ChargeRequestInternal                   _appRequest;
	Gateway                                 _gateway;
	GatewayRequest			                _gatewayRequest;
	ITransactionLog                         _log;
	
    public GatewayTask(Gateway gateway, GatewayRequest gatewayRequest) {
    	this(gateway, gatewayRequest, null);
    }

    public GatewayTask(Gateway gateway, GatewayRequest gatewayRequest, ITransactionLog log) {
        this(gateway, gatewayRequest, null, log);
    }

    public GatewayTask(Gateway gateway, GatewayRequest gatewayRequest, ChargeRequestInternal appRequest, ITransactionLog log) {
        _appRequest = appRequest;
        _gateway = gateway;
        _gatewayRequest = gatewayRequest;
        _log = log;
    }

    @Override
    protected void onPreExecute() {
        _status = Status.PENDING;
        onStateChanged();
    }

	@Override
	protected Void doInBackground(Void... params) {
		try {
            // A non-null result is the validation message. The request is then not sent, and
            // onPostExecute reports REQUEST_ERROR.
            _requestError = _gateway.validateRequest(_gatewayRequest);
			if (_requestError == null) {
                HttpClient client = createHttpClient();
                try {
                    _gatewayResponse = _gateway.getResponse(client, _gatewayRequest);
                } finally {
                    // The client serves this request alone, so its connections are closed with it.
                    client.getConnectionManager().shutdown();
                }

                if (_log != null) {
                    // When a void is not confirmed, the request object itself is rewritten.
                    // getGatewayRequest afterwards returns a CREDIT carrying the referenced
                    // transaction's subtotal, tip and tax rate.
                    if (_gatewayRequest.getTransactionType() == GatewayRequest.TransactionType.VOID && !_gatewayResponse.isVoid(_gatewayRequest)) {
                        // void transaction failed, record as refund
                        _gatewayRequest.setTransactionType(GatewayRequest.TransactionType.CREDIT);
                        _gatewayRequest.setSubtotalAmount(_gatewayRequest.getReferencedTransaction().getSubtotalAmount());
                        _gatewayRequest.setTipAmount(_gatewayRequest.getReferencedTransaction().getTipAmount());
                        _gatewayRequest.setTaxRate(_gatewayRequest.getReferencedTransaction().getTaxRate());
                    }
                    // attempt to log the transaction
                    _logEntryId = _log.saveTransaction(_gatewayRequest, _gatewayResponse,  _appRequest);

                    // if we logged the transaction locally then sync it
                    if (_logEntryId != -1) {
                        // The saved entry is read back from the log by its id in string form and
                        // then handed to the application's sync.
                        _entry = _log.get(Long.toString(_logEntryId));
                        TerminalApplication.getInstance().syncTransaction(_entry);
                    }
                }
			}
		} catch (HttpResponseException httpEx) {
            _httpResponseException = httpEx;
		} catch (IOException ex) {
            _networkException = ex;
		}
		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
        // The order of the checks sets priority, so exceptions and validation failures win over
        // anything in the response. For a test transaction, a null testAccountErrorForResponse
        // yields APPROVED even when the response flags an error or a network error.
        if (_networkException != null) {
            _status = Status.NETWORK_ERROR;
        } else if (_requestError != null) {
            _status = Status.REQUEST_ERROR;
        } else if (_httpResponseException != null) {
            _status = Status.HTTP_ERROR;
        } else if (_gatewayResponse == null) {
            _status = Status.UNKNOWN_ERROR;
        } else if (_gatewayRequest.isTestTransaction() && _gateway.testAccountErrorForResponse(_gatewayResponse) == null) {
            _status = Status.APPROVED;
        } else if (_gatewayResponse.isNetworkError()) {
            _status = Status.NETWORK_ERROR;
        } else if (_gatewayResponse.isError()) {
            _status = Status.GATEWAY_ERROR;
        } else {
            _status = Status.APPROVED;
        }
        onStateChanged();
    }

    /**
     * UNKNOWN_ERROR falls to the default branch, and the three non-error statuses return null.
     */
    public String getErrorTypeString() {
        String typeStr = null;
        switch(_status) {
            case INITIAL:
            case APPROVED :
            case PENDING:
                break;
            case GATEWAY_ERROR:
                typeStr = Utils.getString(R.string.trans_error_gateway);
                break;
            case HTTP_ERROR:
                typeStr =  Utils.getString(R.string.trans_error_http);
                break;
            case NETWORK_ERROR:
                typeStr =  Utils.getString(R.string.trans_error_network);
                break;
            case REQUEST_ERROR:
                typeStr =  Utils.getString(R.string.trans_error_request);
                break;
            default:
                typeStr = Utils.getString(R.string.trans_error_unknown);
        }
        return typeStr;
    }

    /**
     * Returns null for non-error statuses. For a test transaction's GATEWAY_ERROR, the text comes
     * from testAccountErrorForResponse, the same check onPostExecute uses for test approvals.
     */
    public String getErrorMessage() {
        String errStr = null;
        switch (_status) {
            case INITIAL:
            case APPROVED :
            case PENDING:
                break;
            case REQUEST_ERROR:
                errStr = _requestError;
                break;
            case HTTP_ERROR:
                errStr = _httpResponseException.getLocalizedMessage();
                break;
            case GATEWAY_ERROR:
                if (_gatewayRequest.isTestTransaction()) {
                    errStr = _gateway.testAccountErrorForResponse(_gatewayResponse);
                } else {
                    errStr = _gatewayResponse.getErrorMessage();
                }
                break;
            case NETWORK_ERROR:
                // NETWORK_ERROR is also set from _gatewayResponse.isNetworkError() with no
                // exception; the gateway's own message is given then.
                errStr = _networkException == null ? _gatewayResponse.getErrorMessage() : _networkException.getLocalizedMessage();
                break;
            default:
                errStr = Utils.getString(R.string.trans_error_unknown);
        }
        return errStr;
    }

    public Gateway getGateway() {
        return _gateway;
    }

    public GatewayRequest getGatewayRequest() {
        return _gatewayRequest;
    }

    public GatewayResponse getGatewayResponse() {
        return _gatewayResponse;
    }

    public GatewayTask.Status getGatewayTaskStatus() {
        return _status;
    }

    public long getLogEntryId() {
        return _logEntryId;
    }

    /**
     * get() blocks the calling thread until doInBackground ends and rethrows its failure as
     * ExecutionException. onPostExecute is then called here directly, so the final status and the
     * listener call happen before this method returns.
     */
    public void executeSynchronously() throws InterruptedException, ExecutionException {
        execute();
        get();
        onPostExecute(null);
    }

    protected void onStateChanged() {
        if (_listener != null) {
            _listener.onStateChanged(this, _status);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _listener = listener;
    }

    /**
     * HTTP Status shows <success> whenever no HttpResponseException was caught, including runs
     * that failed in other ways. The last line is the gateway's own description.
     */
    public String troubleshootingDescription() {
        return String.format("GatewayTask.Status = %s\nHTTP Status = %s\nGateway Error = %s\nNetwork Error = %s\nRequest Error = %s\n%s", _status.toString(),
                _httpResponseException == null ? "<success>" : _httpResponseException.getStatusCode(),
                _gatewayResponse == null ? "" : _gatewayResponse.getErrorMessage(),
                _networkException == null ? "" : _networkException.getMessage(),
                _requestError == null ? "" :  _requestError,
                _gateway.troubleshootingDescription());
    }
 }
