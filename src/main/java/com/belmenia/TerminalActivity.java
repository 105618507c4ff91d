/*
 * Runs the main charge screen: the user keys or swipes a card, types a subtotal and optional
 * details, and charges through the inherited transaction flow. Text watchers and listeners write
 * each edit into the shared GatewayRequest held by _app. The update methods read that request back
 * to redraw tax, total, labels and the charge button. A card-reader listener turns reader state
 * changes into dialogs and switches between the keyed and swiped card rows. Dialogs are built in
 * onCreateDialog and refreshed from preferences in onPrepareDialog, and editing amounts or tax
 * while a signature or tip is stored first asks to clear them through clearSignatureTip.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrinix.ifterminal.FieldOrder;
import com.welrinix.ifterminal.Gateway;
import com.welrinix.ifterminal.GatewayRequest;
import com.welrinix.ifterminal.Log;
import com.welrinix.ifterminal.Money;
import com.welrinix.ifterminal.ProgressDialogManager;
import com.welrinix.ifterminal.SimpleTextFormatter;
import com.welrinix.ifterminal.SwipeListener;
import com.welrinix.ifterminal.TrackData;
import com.welrinix.ifterminal.UIUtils;
import com.welrinix.ifterminal.UnimagSwipeManager;
import com.welrinix.ifterminal.Utils;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class TerminalActivity extends TransactionActivity {
    /**
     * Used only for a recurring end amount: digits, a dot, then exactly two decimals, so "12.50"
     * passes while "12.5" and ".50" fail. The ^ and $ anchors make find() test the whole string
     * rather than a substring.
     */
    static final Pattern AMOUNT_PATTERN = Pattern.compile("^\\d+[.]\\d{2}$");
    /**
     * Recurring end count: digits only, so "12" passes and "12.0" or "-1" fail.
     */
    static final Pattern COUNT_PATTERN = Pattern.compile("^\\d+$");
    /**
     * Recurring start and end dates: two digits, slash, two digits, slash, four digits. The
     * capture groups are never read; only whether the whole string matches counts.
     */
    static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{4})$");

    protected EditText _cardNumberField;
    protected TextView _cardNumberSwiped;
    protected TextView _cardSwiperIndicator;
    protected Button _chargeButton;

    protected Button _clearButton;
    protected EditText _cvvField;
    protected EditText _descriptionField;
    protected EditText _emailField;
    protected EditText _expirationField;
    protected TextView _expirationSwiped;
    /**
     * Holds the card number, expiration, subtotal, CVV, ZIP, email and description fields in that
     * order, and is used to move focus after clears, swipes, dialog cancels and before opening the
     * signature screen.
     */
    protected FieldOrder _fieldOrder;
    /**
     * _keyedEntry and _swipedEntry are the two card rows; showCardEntryControls makes exactly one
     * of them visible, chosen by request.isSwiped().
     */
    protected View _keyedEntry;
    protected EditText _subtotalField;
    protected TextView _subtotalSubtextField;
    protected View _swipedEntry;
    protected TextView _taxField;
    protected TextView _taxSubtextField;
    protected Button _toggleTaxButton;
    protected TextView _totalField;
    protected TextView _totalSubtextField;
    protected EditText _zipField;

    /**
     * When the subtotal field gains focus while a signature or tip is stored, asks whether to
     * clear them. Confirming runs clearSignatureTip, and cancelling only refocuses the first empty
     * field. Losing focus does nothing.
     */
    protected final View.OnFocusChangeListener _amountFocusChangedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            GatewayRequest request = _app.getRequest();
            if (hasFocus && (request.hasSignature() || request.getTipAmount() != null)) {
                showDialog(R.id.clear_signature_confirmation_dialog);
            }
        }
    };

    protected final TextWatcher _cardNumberFormatter = new SimpleTextFormatter() {
        @Override
        protected final String formatText(String before) {
            return GatewayRequest.formatCardNumber(before);
        }
    };

    /**
     * Charge flow, in order: without a gateway only the configuration dialog shows. Otherwise the
     * fields are copied into the request first, so the signature screen or runTransaction sees the
     * current input. When signatures are required and none is stored, the button opens the
     * signature screen instead of charging.
     */
    protected final View.OnClickListener _chargeButtonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (_app.getGateway() == null) {
                showDialog(R.id.gateway_needs_configuration_dialog);
                return;
            }

            updateGatewayRequest();

            if (_prefs.getRequireSignature() && !_app.getRequest().hasSignature()) {
                switchToSignature();
                return;
            }

            runTransaction();
        }
    };

    protected final View.OnClickListener _clearButtonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            clearFields();
        }
    };

    /**
     * Both cancel paths of the clear-signature confirmation, the back key and the Cancel button,
     * only move focus to the first empty field and leave signature and tip in place.
     */
    protected final DialogInterface.OnCancelListener _clearSignatureCancelCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            _fieldOrder.focusFirstEmpty();
        }
    };

    protected final DialogInterface.OnClickListener _clearSignatureCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            _fieldOrder.focusFirstEmpty();
        }
    };

    protected final DialogInterface.OnClickListener _clearSignatureConfirmClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            clearSignatureTip();
        }
    };

    /**
     * Confirming in the products dialog clears signature, tip and subtotal, then calls
     * switchToProducts again, which now finds the tip cleared when it repeats its check.
     */
    protected final DialogInterface.OnClickListener _productsClearSignatureConfirmClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            clearSignatureTip();
            switchToProducts();
        }
    };

    protected final DialogInterface.OnClickListener _configureGatewayClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switchToConfigureGateway();
        }
    };

    /**
     * When the support phone can be called, dials it as a tel: URI with the number encoded;
     * otherwise opens the in-app support web page.
     */
    protected final DialogInterface.OnClickListener _configureGatewaySupportClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            Intent intent;
            if (_prefs.canCallSupport(TerminalActivity.this)) {
                String phone = _prefs.getSupportPhone();
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Uri.encode(phone))));
            } else {
                String link = BelmeNiaAPI.getInstance().getURL(BelmeNiaAPI.InappURL.SUPPORT);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            }
            startActivity(intent);
        }
    };

    protected final TextWatcher _expirationFormatter = new SimpleTextFormatter() {
        @Override
        protected final String formatText(String before) {
            return GatewayRequest.formatExpiration(before);
        }
    };

    protected final View.OnClickListener _moreButtonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switchToMoreFields();
        }
    };

    /**
     * Answers from the non-cancelable reader connect dialog go straight to the swipe manager as a
     * permission flag.
     */
    protected final DialogInterface.OnClickListener _readerConnectNoClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            _app.getSwipeManager().setPermission(false);
        }
    };

    protected final DialogInterface.OnClickListener _readerConnectYesClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            _app.getSwipeManager().setPermission(true);
        }
    };

    /**
     * Clearing the last error on both OK and cancel lets the next state event be handled by its
     * state instead of reopening this error dialog, since onStateChanged checks getLastError
     * first.
     */
    protected final DialogInterface.OnCancelListener _readerErrorCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            _app.getSwipeManager().clearLastError();
        }
    };

    protected final DialogInterface.OnClickListener _readerErrorClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            _app.getSwipeManager().clearLastError();
        }
    };

    /**
     * Shared by both buttons of the server alert, told apart by which. Only the negative,
     * support-labelled button opens the alert link, and only when a link is stored. Either button
     * clears the alert and saves preferences.
     */
    protected final DialogInterface.OnClickListener _serverAlertClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_NEGATIVE) {
                String alertLink = _prefs.getAlertLink();
                if (!StringUtils.isEmpty(alertLink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alertLink));
                    startActivity(intent);
                }
            }

            _prefs.clearAlert();
            _prefs.save();
        }
    };

    /**
     * Runs on each subtotal edit: formats the text with formatAmount, stores it in the request as
     * Money in the app currency, and redraws tax and total. It then returns the formatted text for
     * the field. Programmatic setText calls in clearFields, updateSubtotal and clearSignatureTip
     * pass through here too.
     */
    protected final TextWatcher _subtotalFormatter = new SimpleTextFormatter() {
        @Override
        protected final String formatText(String before) {
            String amount = formatAmount(before);
            _app.getRequest().setSubtotalAmount(new Money(amount, _app.getCurrency()));
            updateAmounts();

            return amount;
        }
    };

    /**
     * Reader callbacks that drive the card UI. A stored reader error outranks any state: the
     * connect, connecting and progress dialogs close and the error dialog opens.
     */
    protected final SwipeListener _swipeListener = new SwipeListener() {
        @Override
        public void onStateChanged(UnimagSwipeManager.ConnectionState state) {
            if (_app.getSwipeManager().getLastError() != null) {
                tryDismissDialog(R.id.reader_connect_dialog);
                tryDismissDialog(R.id.reader_connecting_dialog);
                ProgressDialogManager.dismiss(TerminalActivity.this);
                showDialog(R.id.reader_error_dialog);
                return;
            }

            switch (state) {
                // Losing the reader or being refused permission drops any swiped track data, so
                // the keyed card row returns and the reader indicator hides.
                case DISCONNECTED:
                case PERMISSION_DENIED:
                    tryDismissDialog(R.id.reader_connect_dialog);
                    tryDismissDialog(R.id.reader_connecting_dialog);
                    ProgressDialogManager.dismiss(TerminalActivity.this);

                    _app.getRequest().setTrackData(null);
                    _cardSwiperIndicator.setVisibility(View.GONE);
                    showCardEntryControls();
                    break;

                case NEEDS_PERMISSION:
                    // Permission is asked through the connect dialog, whose Yes and No buttons set
                    // it on the manager.
                    showDialog(R.id.reader_connect_dialog);
                    break;

                case CONNECTING:
                    showDialog(R.id.reader_connecting_dialog);
                    break;

                // Once connected, the connecting dialog closes and the indicator shows; the card
                // row stays keyed until a swipe arrives.
                case CONNECTED:
                    tryDismissDialog(R.id.reader_connecting_dialog);
                    _cardSwiperIndicator.setVisibility(View.VISIBLE);
                    showCardEntryControls();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onReadingCard() {
            ProgressDialogManager.show(TerminalActivity.this, R.string.reading_card);
        }

        // A completed read closes the reading progress dialog, stores the track data in the
        // request and switches to the swiped card row.
        @Override
        public void onSwipe(TrackData trackData) {
            ProgressDialogManager.dismiss(TerminalActivity.this);

            GatewayRequest request = _app.getRequest();
            request.setTrackData(trackData);
            showCardEntryControls();
        }

        // Errors and timeouts carry no data. Replaying the manager's current state routes them
        // through the error check above or back to the matching state branch.
        @Override
        public void onError() {
            onStateChanged(_app.getSwipeManager().getState());
        }

        @Override
        public void onTimeout() {
            onStateChanged(_app.getSwipeManager().getState());
        }

        @Override
        public void onUnsupportedHandset() {
            showDialog(R.id.reader_unsupported_handset_dialog);
        }
    };

    /**
     * Tax toggles go through a confirmation when a signature or tip is stored; otherwise tax flips
     * at once.
     */
    protected final View.OnClickListener _toggleTaxButtonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            final GatewayRequest req = _app.getRequest();
            if (req.hasSignature() || req.getTipAmount() != null) {
                showDialog(R.id.toggle_tax_clear_signature_dialog);
            } else {
                toggleTax();
            }
        }
    };

    protected final DialogInterface.OnClickListener _toggleTaxClearSignatureConfirmClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            clearSignatureTip();
            toggleTax();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _showUpButton = false;
        super.onCreate(savedInstanceState);

        // Adds the terminal layout into the inputArea view, which must already exist after
        // super.onCreate; every findViewById below depends on this inflation.
        View.inflate(this, R.layout.terminal, (ViewGroup) findViewById(R.id.inputArea));
        _swipedEntry = findViewById(R.id.swiped_entry_line);
        _keyedEntry = findViewById(R.id.keyed_entry_line);

        _cardNumberSwiped = (TextView) findViewById(R.id.card_number_swiped);
        _cardSwiperIndicator = (TextView) findViewById(R.id.card_swiper);
        _expirationSwiped = (TextView) findViewById(R.id.expiration_swiped);

        _subtotalField = (EditText) findViewById(R.id.amount);
        // The subtotal field gets formatting, the inherited amount key listener and the signature
        // and tip focus check.
        _subtotalField.addTextChangedListener(_subtotalFormatter);
        _subtotalField.setKeyListener(_amountKeyListener);
        _subtotalField.setOnFocusChangeListener(_amountFocusChangedListener);

        _taxField = (TextView) findViewById(R.id.tax_amount);
        _totalField = (TextView) findViewById(R.id.total_amount);
        _subtotalSubtextField = (TextView) findViewById(R.id.subtotal_subtext);
        _taxSubtextField = (TextView) findViewById(R.id.tax_subtext);
        _totalSubtextField = (TextView) findViewById(R.id.total_subtext);

        _toggleTaxButton = (Button) findViewById(R.id.toggle_tax_button);
        _toggleTaxButton.setOnClickListener(_toggleTaxButtonClickListener);

        _cardNumberField = (EditText) findViewById(R.id.card_number);
        _cardNumberField.addTextChangedListener(_cardNumberFormatter);

        _expirationField = (EditText) findViewById(R.id.expiration);
        _expirationField.addTextChangedListener(_expirationFormatter);

        _cvvField = (EditText) findViewById(R.id.cvv);
        _zipField = (EditText) findViewById(R.id.zip);
        _descriptionField = (EditText) findViewById(R.id.description);
        _emailField = (EditText) findViewById(R.id.email);

        // The order given here is the order handed to FieldOrder; changing it changes which field
        // gains focus after clears and cancels.
        _fieldOrder = new FieldOrder(_cardNumberField, _expirationField, _subtotalField, _cvvField, _zipField, _emailField, _descriptionField);

        // The shared green and red buttons serve as Charge and Clear here; updateChargeButtonText
        // may later relabel Charge as the signature button.
        _chargeButton = (Button) findViewById(R.id.green_button);
        _clearButton = (Button) findViewById(R.id.red_button);
        _chargeButton.setText(R.string.charge_button);
        _clearButton.setText(R.string.clear_button);

        _chargeButton.setOnClickListener(_chargeButtonClickListener);
        _clearButton.setOnClickListener(_clearButtonClickListener);

        findViewById(R.id.more_button).setOnClickListener(_moreButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opens setup and leaves at once if setup is not finished, so none of the dialogs, reader
        // hooks or field loading below run.
        if (!_prefs.getFinishedSetup()) {
            switchToSetup();
            finish();
            return;
        }

        // A stored server alert is shown on every resume until one of its buttons clears it.
        if (_prefs.hasAlert()) {
            showDialog(R.id.server_alert_dialog);
        }

        // Test mode is switched off and saved before the notice shows, so the notice appears on a
        // single resume.
        if (_prefs.getTestMode()) {
            _prefs.setTestMode(false);
            _prefs.save();
            showDialog(R.id.test_mode_removed_dialog);
        }

        // Attaching the listener and then replaying the current state brings the reader dialogs
        // and card rows in line with a state reached while paused. Monitoring resumes only after
        // the listener is in place.
        UnimagSwipeManager swiper = _app.getSwipeManager();
        swiper.setListener(_swipeListener);
        _swipeListener.onStateChanged(swiper.getState());
        swiper.resumeMonitoringForSwipes();

        GatewayRequest request = _app.getRequest();

        // Email, description and ZIP are reloaded from the shared request, so values kept there
        // across pauses reappear.
        _emailField.setText(request.getEmail());
        _descriptionField.setText(request.getDescription());
        _zipField.setText(request.getZip());

        // An empty description falls back to the invoice description preference when one is set.
        if (_descriptionField.getText().toString().length() == 0 && _prefs.getInvoiceDescription() != null) {
            _descriptionField.setText(_prefs.getInvoiceDescription());
        }

        // updateSubtotal writes the field, which runs _subtotalFormatter and stores the amount
        // back into the request. The amounts and the button text are redrawn after that.
        updateSubtotal();
        updateAmounts();
        updateChargeButtonText();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops monitoring and detaches the listener so reader callbacks do not reach the paused
        // activity; onResume reattaches both.
        _app.getSwipeManager().stopMonitoringForSwipes();
        _app.getSwipeManager().setListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The confirmation is closed before saving; the subtotal focus listener raises it again
        // when the field regains focus with a signature or tip stored.
        tryDismissDialog(R.id.clear_signature_confirmation_dialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The products entry is hidden when the hide_inventory resource flag is true.
        menu.findItem(R.id.products).setVisible(!Utils.getBool(R.bool.hide_inventory));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        if (R.id.settings == id) {
            switchToPreferences();
        } else if (R.id.history == id) {
            switchToHistory();
        } else if (R.id.signature == id) {
            switchToSignature();
        } else if (R.id.products == id) {
            switchToProducts();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base class result is kept for any id not handled below, so its own dialogs still
        // work.
        Dialog d = super.onCreateDialog(id);

        if (R.id.products_clear_signature_dialog == id) {
            // Title and message are overwritten in onPrepareDialog each time this dialog is shown,
            // chosen by the tip preference.
            d = new AlertDialog.Builder(this)
                    .setTitle("PLACEHOLDER")
                    .setMessage("PLACEHOLDER")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, _productsClearSignatureConfirmClickListener)
                    .create();
        } else if (R.id.toggle_tax_clear_signature_dialog == id) {
            d = new AlertDialog.Builder(this)
                    .setTitle("PLACEHOLDER")
                    .setMessage("PLACEHOLDER")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.edit, _toggleTaxClearSignatureConfirmClickListener)
                    .create();
        } else if (R.id.clear_signature_confirmation_dialog == id) {
            // Cancel and back both only refocus; Edit clears signature, tip and subtotal.
            d = new AlertDialog.Builder(this)
                    .setTitle("PLACEHOLDER")
                    .setMessage("PLACEHOLDER")
                    .setOnCancelListener(_clearSignatureCancelCancelListener)
                    .setNegativeButton(android.R.string.cancel, _clearSignatureCancelClickListener)
                    .setPositiveButton(R.string.edit, _clearSignatureConfirmClickListener)
                    .create();
        } else if (R.id.not_ready_for_signature_dialog == id) {
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.not_ready_for_signature_title)
                    .setMessage("PLACEHOLDER")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (R.id.test_mode_removed_dialog == id) {
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.test_mode_removed_title)
                    .setMessage(getString(R.string.test_mode_removed_text, Utils.getAppName()))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (R.id.gateway_needs_configuration_dialog == id) {
            // When gateway configuration is disabled by resource, the dialog offers support
            // instead of the configuration screen.
            if (getResources().getBoolean(R.bool.disable_gateway_configuration)) {
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.gateway_needs_partner_configuration_title)
                        .setMessage(R.string.gateway_needs_partner_configuration_message)
                        .setPositiveButton(R.string.support, _configureGatewaySupportClickListener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            } else {
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.gateway_needs_configuration_title)
                        .setMessage(R.string.gateway_needs_configuration_message)
                        .setPositiveButton(android.R.string.ok, _configureGatewayClickListener)
                        .create();
            }
        } else if (R.id.reader_connect_dialog == id) {
            // Not cancelable, so only Yes or No closes it, and each answer sets reader permission.
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.reader_connect_title)
                    .setMessage(R.string.reader_connect_message)
                    .setNegativeButton(R.string.no, _readerConnectNoClickListener)
                    .setPositiveButton(R.string.yes, _readerConnectYesClickListener)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        // Swallow the search key so it cannot dismiss the dialog
                        @Override
                        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return keyCode == KeyEvent.KEYCODE_SEARCH;
                        }
                    })
                    .create();
        } else if (R.id.reader_connecting_dialog == id) {
            // Has no buttons and cannot be cancelled. It closes only through tryDismissDialog from
            // the swipe listener on connect, disconnect, denial or error.
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.reader_connecting_title)
                    .setMessage(R.string.reader_connecting_message)
                    .setCancelable(false)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return keyCode == KeyEvent.KEYCODE_SEARCH;
                        }
                    })
                    .create();
        } else if (R.id.reader_unsupported_handset_dialog == id) {
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.reader_unsupported_handset_title)
                    .setMessage(R.string.reader_unsupported_handset_message)
                    .setNeutralButton(android.R.string.ok, null)
                    .create();
        } else if (R.id.reader_error_dialog == id) {
            // The message is filled with the reader's last error in onPrepareDialog.
            d = new AlertDialog.Builder(this)
                    .setTitle(R.string.reader_error_dialog_title)
                    .setMessage("PLACEHOLDER")
                    .setNeutralButton(android.R.string.ok, _readerErrorClickListener)
                    .setOnCancelListener(_readerErrorCancelListener)
                    .create();
        } else if (R.id.server_alert_dialog == id) {
            // Cannot be cancelled, so the alert is cleared only through a button; the negative
            // button's text and visibility are set in onPrepareDialog.
            d = new AlertDialog.Builder(this)
                    .setMessage("PLACEHOLDER")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, _serverAlertClickListener)
                    .setNegativeButton(R.string.support, _serverAlertClickListener)
                    .create();
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (R.id.products_clear_signature_dialog == id) {
            AlertDialog ad = (AlertDialog) dialog;
            boolean acceptTips = _prefs.getAcceptTips();

            // With tips accepted, the tip variants of the title and message resources are used;
            // the next two dialogs make the same choice.
            String title = getString(!acceptTips ? R.string.clear_signature_confirmation_title :
                    R.string.clear_signature_tip_confirmation_title);

            String message = getString(acceptTips ? R.string.products_clear_signature_tip_confirmation_message :
                    R.string.products_clear_signature_confirmation_message);

            ad.setTitle(title);
            ad.setMessage(message);
        } else if (R.id.toggle_tax_clear_signature_dialog == id) {
            AlertDialog ad = (AlertDialog) dialog;
            boolean acceptTips = _prefs.getAcceptTips();

            String title = getString(!acceptTips ? R.string.clear_signature_confirmation_title :
                    R.string.clear_signature_tip_confirmation_title);

            String message = getString(acceptTips ? R.string.toggle_tax_clear_signature_tip_confirmation_message :
                    R.string.toggle_tax_clear_signature_confirmation_message);

            ad.setTitle(title);
            ad.setMessage(message);
        } else if (R.id.clear_signature_confirmation_dialog == id) {
            AlertDialog ad = (AlertDialog) dialog;
            boolean acceptTips = _prefs.getAcceptTips();

            String title = getString(!acceptTips ? R.string.clear_signature_confirmation_title :
                    R.string.clear_signature_tip_confirmation_title);

            String message = getString(acceptTips ? R.string.clear_signature_tip_confirmation_message :
                    R.string.clear_signature_confirmation_message);

            ad.setTitle(title);
            ad.setMessage(message);
        } else if (R.id.not_ready_for_signature_dialog == id) {
            AlertDialog ad = (AlertDialog) dialog;
            boolean acceptTips = _prefs.getAcceptTips();

            String message = getString(acceptTips ? R.string.not_ready_for_signature_tip_message :
                    R.string.not_ready_for_signature_message);

            ad.setMessage(message);
        } else if (R.id.reader_error_dialog == id) {
            // If the error was already cleared when the dialog is prepared, the dialog dismisses
            // itself instead of showing a stale message.
            String error = _app.getSwipeManager().getLastError();
            if (error != null) {
                AlertDialog ad = (AlertDialog) dialog;
                ad.setMessage(error);
            } else {
                dialog.dismiss();
            }
        } else if (R.id.server_alert_dialog == id) {
            AlertDialog ad = (AlertDialog) dialog;

            String alertMsg = _prefs.getAlertMessage();
            ad.setMessage(alertMsg);

            String alertButton = _prefs.getAlertButton();
            Button negButton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);

            // An empty alert button text hides the negative button, leaving only OK; otherwise the
            // button shows that text.
            if (StringUtils.isEmpty(alertButton)) {
                negButton.setVisibility(View.GONE);
            } else {
                negButton.setVisibility(View.VISIBLE);
                negButton.setText(alertButton);
            }
        }
    }

    @Override
    protected void clearFields() {
        // super.clearFields runs first. Each setText below then passes through its field's
        // formatter, and the subtotal one updates the request and amounts.
        super.clearFields();

        _subtotalField.setText("");
        _cardNumberField.setText("");
        _cvvField.setText("");
        _emailField.setText("");
        _expirationField.setText("");
        _zipField.setText("");
        // The description returns to the invoice description default, not to blank, when one is
        // set.
        _descriptionField.setText(_prefs.getInvoiceDescription() != null ? _prefs.getInvoiceDescription() : "");
        _fieldOrder.focusFirstEmpty();

        updateAmounts();
        // The card rows are redrawn from the request's swipe state after the clear.
        showCardEntryControls();
    }

    /**
     * Removes the signature image, its path and the tip from the request, then blanks the
     * subtotal, which passes through _subtotalFormatter. The button text is refreshed so it can
     * return to the signature label.
     */
    protected void clearSignatureTip() {
        GatewayRequest request = _app.getRequest();
        request.setSignatureData((Bitmap) null);
        request.setSignaturePath(null);
        request.setTipAmount(null);

        _subtotalField.setText("");
        updateAmounts();
        updateChargeButtonText();
    }

    @Override
    protected String getRequestErrorsMessage(GatewayRequest request) {
        // Collects every failing check into one message. It returns a fixed text for a null
        // request, null when every check passes, and otherwise the joined messages, trimmed.
        StringBuilder sb = new StringBuilder();
        String errorMsg;

        if (request == null) {
            errorMsg = "Invalid Request";
        } else {
            // A missing or zero total fails; the total is read from the request, not from the
            // field.
            if (request.getTotalAmount() == null || request.getTotalAmount().isZero()) {
                sb.append(getString(R.string.trans_error_field_amount));
            }

            if (!request.hasValidExpiration()) {
                sb.append(getString(R.string.trans_error_field_expiration));
            }

            if (!request.hasValidCardNumber()) {
                sb.append(getString(R.string.trans_error_field_cardNumber));
            }

            // Description, first name and last name are required only when their resource flags
            // are true.
            if (Utils.getBool(R.bool.require_description) && StringUtils.isEmpty(request.getDescription())) {
                sb.append(getString(R.string.trans_error_field_description));
            }

            if (Utils.getBool(R.bool.require_first_name) && StringUtils.isEmpty(request.getFirstName())) {
                sb.append(getString(R.string.trans_error_field_first_name));
            }

            if (Utils.getBool(R.bool.require_last_name) && StringUtils.isEmpty(request.getLastName())) {
                sb.append(getString(R.string.trans_error_field_last_name));
            }

            // For one-time payments any recurring start date, end count, end amount or end date is
            // an error on its own, with no format check.
            if (request.getRecurringFrequency() == GatewayRequest.RecurringFrequency.ONE_TIME_ONLY) {
                if (!StringUtils.isEmpty(request.getRecurringStartDate())) {
                    sb.append(getString(R.string.trans_error_field_recurring_start_date_one_time));
                }

                if (!StringUtils.isEmpty(request.getRecurringEndCount())) {
                    sb.append(getString(R.string.trans_error_field_recurring_end_count_one_time));
                }

                if (!StringUtils.isEmpty(request.getRecurringEndAmount())) {
                    sb.append(getString(R.string.trans_error_field_recurring_end_amount_one_time));
                }

                if (!StringUtils.isEmpty(request.getRecurringEndDate())) {
                    sb.append(getString(R.string.trans_error_field_recurring_end_date_one_time));
                }
            } else {
                if (!StringUtils.isEmpty(request.getRecurringStartDate())) {
                    Matcher matcher = DATE_PATTERN.matcher(request.getRecurringStartDate());
                    if (!matcher.find()) {
                        sb.append(getString(R.string.trans_error_field_recurring_start_date));
                    }
                }

                // Only one way of ending the recurring payment may be given
                int endOptions = 0;

                // Each non-empty end option counts even when its format fails. For example, end
                // count "12" plus end amount "5.0" adds the amount format error and, with two
                // options, the end-options error as well.
                if (!StringUtils.isEmpty(request.getRecurringEndCount())) {
                    endOptions++;
                    Matcher matcher = COUNT_PATTERN.matcher(request.getRecurringEndCount());
                    if (!matcher.find()) {
                        sb.append(getString(R.string.trans_error_field_recurring_end_count));
                    }
                }

                if (!StringUtils.isEmpty(request.getRecurringEndAmount())) {
                    endOptions++;
                    Matcher matcher = AMOUNT_PATTERN.matcher(request.getRecurringEndAmount());
                    if (!matcher.find()) {
                        sb.append(getString(R.string.trans_error_field_recurring_end_amount));
                    }
                }

                if (!StringUtils.isEmpty(request.getRecurringEndDate())) {
                    endOptions++;
                    Matcher matcher = DATE_PATTERN.matcher(request.getRecurringEndDate());
                    if (!matcher.find()) {
                        sb.append(getString(R.string.trans_error_field_recurring_end_date));
                    }
                }

                if (endOptions > 1) {
                    sb.append(getString(R.string.trans_error_recurring_end_options));
                }
            }

            // Trimming and mapping empty to null lets callers treat null as no errors.
            errorMsg = sb.toString().trim();
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = null;
            }
        }

        return errorMsg;
    }

    protected void showCardEntryControls() {
        // Focus is read before the keyed row can be hidden, because hiding it would take focus
        // away from those fields.
        boolean refocus = _cardNumberField.hasFocus() || _expirationField.hasFocus();

        GatewayRequest request = _app.getRequest();
        if (request.isSwiped()) {
            if (refocus) {
                // After a swipe, a focused card field hands focus on through FieldOrder, with the
                // two keyed card fields passed in.
                _fieldOrder.focusFirstEmpty(_cardNumberField, _expirationField);
            }

            _swipedEntry.setVisibility(View.VISIBLE);
            _keyedEntry.setVisibility(View.GONE);
            // The card type and last four digits fill the card_number_swiped format string; the
            // expiration comes already formatted from the request.
            _cardNumberSwiped.setText(String.format(getString(R.string.card_number_swiped_format),
                    request.getCardType(), request.getCardLastFour()));
            _expirationSwiped.setText(request.getFormattedExpiration());
        } else {
            _swipedEntry.setVisibility(View.GONE);
            _keyedEntry.setVisibility(View.VISIBLE);
        }

        updateChargeButtonText();
    }

    protected void switchToConfigureGateway() {
        Intent intent = new Intent(this, ConfigureGatewayPreferenceActivity.class);
        startActivity(intent);
    }

    protected void switchToHistory() {
        // Clears the form through clearFields before history opens.
        clearFields();
        startActivity(new Intent(this, HistoryActivity.class));
    }

    protected void switchToMoreFields() {
        if (_app.getGateway() == null) {
            showDialog(R.id.gateway_needs_configuration_dialog);
            return;
        }

        startActivity(new Intent(this, MoreFieldsActivity.class));
    }

    protected void switchToPreferences() {
        Intent intent = new Intent(this, SwipePreferenceActivity.class);
        startActivity(intent);
    }

    /**
     * Opening products while a signature or tip is stored first asks to clear them.
     */
    protected void switchToProducts() {
        GatewayRequest request = _app.getRequest();
        if (request.hasSignature() || request.getTipAmount() != null) {
            showDialog(R.id.products_clear_signature_dialog);
            return;
        }

        startActivity(new Intent(this, ProductsActivity.class));
    }

    protected void switchToSetup() {
        final Intent intent = new Intent(this, SetupActivity.class);
        // Opens setup without a transition; onResume finishes this activity right after calling
        // this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    protected void switchToSignature() {
        if (_app.getGateway() == null) {
            showDialog(R.id.gateway_needs_configuration_dialog);
            return;
        }

        // A signature needs a subtotal typed in the field; an empty field shows the not-ready
        // dialog instead.
        if (StringUtils.isEmpty(_subtotalField.getText().toString())) {
            showDialog(R.id.not_ready_for_signature_dialog);
            return;
        }

        // Focus moves to the first empty field before the screen is left.
        _fieldOrder.focusFirstEmpty();
        startActivity(new Intent(this, SignatureActivity.class));
    }

    protected void toggleTax() {
        // The app flips its tax mode, and the redraw then reads tax and total back from the
        // request.
        _app.toggleTaxMode();
        updateAmounts();
    }

    protected void tryDismissDialog(int dialog) {
        UIUtils.tryDismissDialog(this, dialog);
    }

    private void updateChargeButtonText() {
        // The button reads as a signature button while signatures are required and none is stored,
        // which matches the charge listener opening the signature screen in that case.
        if (_prefs.getRequireSignature() && !_app.getRequest().hasSignature()) {
            _chargeButton.setText(R.string.signature_button);
        } else {
            _chargeButton.setText(R.string.charge_button);
        }
    }

    protected void updateSubtotal() {
        Money subtotal = _app.getRequest().getSubtotalAmount();
        // A null or zero subtotal blanks the field rather than showing a zero amount. Setting the
        // text runs _subtotalFormatter, which writes the value back into the request.
        if (subtotal == null || subtotal.getAmountInCents() == 0) {
            _subtotalField.setText("");
        } else {
            _subtotalField.setText(subtotal.formattedAmountBare());
        }
    }

    protected void updateAmounts() {
        updateLabels();

        GatewayRequest request = _app.getRequest();
        // A missing tax shows as zero in the app currency; a missing total leaves the previous
        // total text unchanged.
        if (request.getTaxAmount() != null) {
            _taxField.setText(request.getTaxAmount().formattedAmountPretty());
        } else {
            Money noTax = new Money("0", _app.getCurrency());
            _taxField.setText(noTax.formattedAmountPretty());
        }

        if (request.getTotalAmount() != null) {
            _totalField.setText(request.getTotalAmount().formattedAmountPretty());
        }
    }

    protected void updateLabels() {
        _subtotalSubtextField.setText(String.format(getString(R.string.subtext_subtotal),
                _app.getCurrency().getCurrencyCode()));

        String taxRate;
        if (_app.getTaxEnabled()) {
            // Prints the tax rate with up to four decimals and no trailing zeros: 8.25 shows as
            // 8.25, 7.0 as 7, and 8.123456 as 8.1235. Disabled tax shows 0 whatever rate is
            // stored.
            taxRate = new DecimalFormat("0.####").format(_prefs.getTaxRate());
        } else {
            taxRate = "0";
        }

        _taxSubtextField.setText(String.format(getString(R.string.subtext_tax), taxRate));

        // With tips accepted, the total subtext includes the tip, shown as zero when none is
        // stored.
        if (_prefs.getAcceptTips()) {
            Money tip = _app.getRequest().getTipAmount();
            if (tip == null) {
                tip = new Money("0", _app.getCurrency());
            }

            final String totalSubtext = String.format(getString(R.string.subtext_total_tip), tip.formattedAmountPretty());
            _totalSubtextField.setText(totalSubtext);
        } else {
            _totalSubtextField.setText(getString(R.string.subtext_total));
        }
    }

    @Override
    protected void updateGatewayRequest() {
        // Copies the form into the shared request; without a gateway it only logs and leaves the
        // request as it is.
        Gateway gateway = _app.getGateway();
        if (gateway != null) {
            GatewayRequest request = _app.getRequest();

            // Swiped cards keep the card number and expiration from the track data, so the hidden
            // keyed fields are not copied.
            if (!request.isSwiped()) {
                request.setCardNumber(_cardNumberField.getText().toString());
                request.setCardExpiration(_expirationField.getText().toString());
            }

            request.setCardCode(_cvvField.getText().toString());
            request.setZip(_zipField.getText().toString());
            request.setDescription(_descriptionField.getText().toString());
            request.setEmail(_emailField.getText().toString());
            // The subtotal is rebuilt from the field text in the gateway's currency.
            request.setSubtotalAmount(new Money(_subtotalField.getText().toString(), gateway.getCurrency()));
            // The do-not-email flag comes from a resource, not from the form.
            request.setDoNotEmail(Utils.getBool(R.bool.do_not_email_via_gateway));
        } else {
            Log.e("Gateway is not set when updating request.");
        }
    }
}
