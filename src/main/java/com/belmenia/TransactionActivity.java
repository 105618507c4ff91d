/*
 * Base screen for card transactions: it runs the app's current request as a GatewayTask, turns the
 * task's status changes into progress, approval, test-transaction or error dialogs, and keeps the
 * task across configuration changes. onResume reattaches the status listener and replays the
 * task's current status, and onPause detaches it after calling the subclass hook
 * updateGatewayRequest. Subclasses check a request in getRequestErrorsMessage(GatewayRequest); a
 * non-null message blocks the run and shows the field-errors dialog. Each dialog is built once in
 * onCreateDialog and filled from _pendingTask in onPrepareDialog each time it is shown.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.DialerKeyListener;
import android.view.View;
import android.widget.ImageView;

import com.welrinix.ifterminal.Gateway;
import com.welrinix.ifterminal.GatewayRequest;
import com.welrinix.ifterminal.GatewayResponse;
import com.welrinix.ifterminal.GatewayTask;
import com.welrinix.ifterminal.Money;
import com.welrinix.ifterminal.ProgressDialogManager;
import com.welrinix.ifterminal.Utils;

import org.apache.commons.lang3.StringUtils;

public abstract class TransactionActivity extends BaseActivity {

    /**
     * Limits typed amount text to digits, comma, period and the dollar sign, so input like
     * "$1,234.50" can be typed while letters and a minus sign are rejected.
     */
    protected final DialerKeyListener _amountKeyListener = new DialerKeyListener() {
        @Override
        protected char[] getAcceptedChars() {
            return new char[]{
                    '0',
                    '1',
                    '2',
                    '3',
                    '4',
                    '5',
                    '6',
                    '7',
                    '8',
                    '9',
                    ',',
                    '.',
                    '$'
            };
        }
    };

    protected final DialogInterface.OnClickListener _pitchDialogClickListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(TransactionActivity.this, SwipePreferenceActivity.class);
            startActivity(i);
        }
    };

    /**
     * Turns a task's status into UI. onResume replays the current status through this listener, so
     * any branch may run more than once for the same task.
     */
    protected final GatewayTask.OnStateChangedListener _stateChangedListener = new GatewayTask.OnStateChangedListener() {
        @Override
        public final void onStateChanged(GatewayTask task, GatewayTask.Status newStatus) {
            switch (newStatus) {
                case PENDING:
                    ProgressDialogManager.show(TransactionActivity.this, R.string.trans_authorizing);
                    break;
                case APPROVED:
                    // Resets the app's request once the charge is approved; the approved dialog
                    // reads its details from the task, not from the app's request.
                    clearFields();
                    GatewayResponse response = task.getGatewayResponse();
                    if (response.isTestTransaction()) {
                        showDialog(R.id.test_transaction_detected_dialog);
                    } else {
                        showDialog(R.id.transaction_approved_dialog);
                    }
                    ProgressDialogManager.dismiss(TransactionActivity.this);
                    break;
                default:
                    // a failed void is retried as a credit
                    GatewayRequest request = task.getGatewayRequest();
                    // On this retry branch the progress dialog is left up, and runTransaction
                    // starts a new task, which replaces _pendingTask.
                    if (GatewayRequest.TransactionType.VOID == request.getTransactionType()) {
                        request.setTransactionType(GatewayRequest.TransactionType.CREDIT);
                        runTransaction();
                    } else {
                        showDialog(R.id.transaction_error_dialog);
                        ProgressDialogManager.dismiss(TransactionActivity.this);
                    }
                    break;
            }
        }
    };

    /* dialog handling */
    protected final DialogInterface.OnCancelListener _transactionCompletedCancelListener = new DialogInterface.OnCancelListener() {
        // Dropping the finished task means onResume has nothing to replay and
        // onRetainNonConfigurationInstance hands nothing on.
        public final void onCancel(DialogInterface dialog) {
            _pendingTask = null;
        }
    };

    protected final DialogInterface.OnClickListener _transactionCompletedClickListener = new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int which) {
            _pendingTask = null;
        }
    };

    /**
     * Task in flight or finished but not yet acknowledged in a result dialog; null when there is
     * none.
     */
    protected GatewayTask _pendingTask;
    protected ProgressDialog _progressDialog;
    protected ImageView _processImageView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Picks up the task handed over by onRetainNonConfigurationInstance when the activity is
        // recreated; on a first launch this is null and the instanceof check skips it.
        Object obj = getLastNonConfigurationInstance();
        if(obj instanceof GatewayTask){
            _pendingTask = (GatewayTask)obj;
        }

        setContentView(R.layout.main);
        _processImageView = (ImageView)findViewById(R.id.process_image);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location tracking runs only while resumed; runTransaction reads the last location into
        // the request.
        _app.startTrackingLocation();

        // Replays the status first so the screen matches whatever the task reached while paused,
        // then resumes live updates.
        if(_pendingTask != null){
            _stateChangedListener.onStateChanged(_pendingTask, _pendingTask.getGatewayTaskStatus());
            _pendingTask.setOnStateChangedListener(_stateChangedListener);
        }

        // SWIPE builds use the bundled image; other builds show a saved bitmap, keeping the
        // layout's image when none is saved.
        if(_app.getAppType() == AppType.SWIPE){
            _processImageView.setImageResource(R.drawable.process);
        }
        else{
            Bitmap processBitmap = _prefs.getProcessImageBitmap();
            if(processBitmap != null){
                _processImageView.setImageBitmap(processBitmap);
            }
        }

        updateTitle();
        updateBackground();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateGatewayRequest();
        if(_pendingTask != null){
            // Detached so status changes are not delivered to a paused screen; onResume replays
            // them instead.
            _pendingTask.setOnStateChangedListener(null);
        }
        _app.stopTrackingLocation();
    }

    /* dialog creation */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids fall through to the superclass at the end.
        Dialog result = null;

        if (R.id.progress_dialog == id) {
            _progressDialog = ProgressDialogManager.create(TransactionActivity.this);
            result = _progressDialog;
        }
        else if (R.id.transaction_approved_dialog == id) {
            // The title and message given at creation are replaced in onPrepareDialog each time
            // the dialog is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Placeholder")
                    .setOnCancelListener(_transactionCompletedCancelListener)
                    .setPositiveButton(android.R.string.ok, _transactionCompletedClickListener);
            result = builder.create();
            // The message is set only when details are shown, the same flag onPrepareDialog checks
            // before filling it.
            if(!Utils.getBool(R.bool.hide_approved_details)){
                ((AlertDialog)result).setMessage("Placeholder");
            }
        }
        else if (R.id.transaction_error_dialog == id) {
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Placeholder")
                    .setMessage("Placeholder")
                    .setOnCancelListener(_transactionCompletedCancelListener)
                    .setNeutralButton(android.R.string.ok, _transactionCompletedClickListener)
                    .create();
        }
        else if (R.id.field_errors_dialog == id) {
            result = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.trans_error_field_dlg_title)
                    .setMessage("Placeholder")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        else if (R.id.pitch_dialog == id) {
            result = new AlertDialog.Builder(TransactionActivity.this)
                    .setTitle(R.string.pitch_title)
                    .setMessage(R.string.pitch_message)
                    .setPositiveButton(R.string.pitch_apply_button, _pitchDialogClickListener)
                    .setNegativeButton(R.string.pitch_no_thanks_button, _pitchDialogClickListener)
                    .create();
        }
        else if (R.id.test_transaction_detected_dialog == id) {
            result = new AlertDialog.Builder(TransactionActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.trans_error_test_transaction_title)
                    .setMessage("Placeholder")
                    .setOnCancelListener(_transactionCompletedCancelListener)
                    .setPositiveButton(android.R.string.ok, _transactionCompletedClickListener)
                    .create();
        }

        if(result == null){
            result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (R.id.progress_dialog == id) {
            ProgressDialogManager.prepare(dialog);
        }
        else if (R.id.transaction_approved_dialog == id) {
            // Without a task the dialog is shown as it was last prepared.
            if(_pendingTask != null){
                AlertDialog ad = (AlertDialog)dialog;

                GatewayRequest request = _pendingTask.getGatewayRequest();
                GatewayResponse response = _pendingTask.getGatewayResponse();

                Money amount;
                // With a recurring start date the title uses a Money built only from the request's
                // currency instead of the total; with no start date and a total of 25.00 the title
                // is built from 25.00.
                String date = request.getRecurringStartDate();
                if (StringUtils.isEmpty(date)) {
                    amount = request.getTotalAmount();
                } else {
                    amount = new Money(request.getTotalAmount().getCurrency());
                }
                String approveTitle = amount.formattedAmountPretty();

                ad.setTitle(this.getString(R.string.trans_approved_dlg_title, approveTitle));

                if(!Utils.getBool(R.bool.hide_approved_details)){
                    String approvedMessage = this.getString(R.string.trans_approved_dlg_message,
                            response.getTransactionId(),
                            response.getAuthorizationCode(),
                            response.getAvsResponse(),
                            response.getCardCodeResponse());
                    ad.setMessage(approvedMessage);
                }
            }
        }
        else if (R.id.transaction_error_dialog == id) {
            if(_pendingTask != null){
                AlertDialog ad = (AlertDialog)dialog;

                ad.setTitle(_pendingTask.getErrorTypeString());
                ad.setMessage(_pendingTask.getErrorMessage());
            }
        }
        else if (R.id.field_errors_dialog == id) {
            AlertDialog ad = (AlertDialog)dialog;
            // Recomputes the message from the app's request, the same request runTransaction
            // validated.
            String message = getRequestErrorsMessage();
            String errStr = String.format(this.getString(R.string.trans_error_field_dlg_message), message);
            ad.setMessage(errStr);
        }
        else if (R.id.test_transaction_detected_dialog == id) {
            // Inserts the display name of the saved gateway type into the test-transaction
            // message.
            String gatewayName = ConfigureGatewayPreferenceActivity.getFriendlyNameFor(_prefs.getGatewayType());
            AlertDialog ad = (AlertDialog)dialog;
            ad.setMessage(String.format(this.getString(R.string.trans_error_test_transaction_message), gatewayName));
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Handed to the next instance on a configuration change and read back in onCreate.
        return _pendingTask;
    }

    protected void clearFields() {
        _app.resetRequest();
    }

    /**
     * An empty string is returned unchanged, an amount that parses as zero becomes empty, and
     * anything else is reformatted in the app's currency; a null argument throws
     * NullPointerException on length().
     */
    public String formatAmount(String amountStr){
        if(amountStr.length() != 0){
            Money m = new Money(amountStr, _app.getCurrency());
            amountStr = m.isZero() ? "" : m.formattedAmountPretty();
        }
        return amountStr;
    }

    protected abstract void updateGatewayRequest();
    protected abstract String getRequestErrorsMessage(GatewayRequest request);

    protected String getRequestErrorsMessage(){
        return getRequestErrorsMessage(_app.getRequest());
    }

    /**
     * Does nothing when no gateway is configured. Otherwise it stamps the location on the request
     * and starts a task only if validation found no errors.
     */
    protected void runTransaction(){
        Gateway gateway = _app.getGateway();
        if(gateway != null){
            GatewayRequest request = _app.getRequest();
            request.setGpsLocation(_app.getLocation());
            if(!showRequestErrors(request)){
                _pendingTask = new GatewayTask(gateway, request, _app.getTransactionLog());
                _pendingTask.setOnStateChangedListener(_stateChangedListener);
                _pendingTask.execute();
            }
        }
    }

    /**
     * A non-null message means errors; the dialog computes its own text again when it is prepared.
     */
    protected boolean showRequestErrors(GatewayRequest request){
        boolean hasErrors = false;
        String message = getRequestErrorsMessage(request);
        if(message != null){
            showDialog(R.id.field_errors_dialog);
            hasErrors = true;
        }
        return hasErrors;
    }

	/**
	 * A fully transparent configured color leaves the layout untouched; otherwise the background
	 * drawable is cleared, the flat color applied and the shadow view hidden.
	 */
	protected void updateBackground() {
		int color = getResources().getColor(R.color.terminal_background);
		if(Color.alpha(color) != 0){
			View v = findViewById(R.id.terminal);
			v.setBackgroundResource(0);
			v.setBackgroundColor(color);
			findViewById(R.id.terminal_shadow).setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Builds "AppName — MerchantName" with an em dash when a merchant name is saved, else just the
     * app name.
     */
    protected void updateTitle(){
        String title = Utils.getAppName();
        String merchantName = _prefs.getMerchantName();
        if(!StringUtils.isEmpty(merchantName)){
            title = String.format("%s \u2014 %s", Utils.getAppName(), merchantName);
        }
        setTitle(title);
    }
}
