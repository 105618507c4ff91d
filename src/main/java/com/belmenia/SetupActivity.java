/*
 * Runs the first-run setup screen. Each resume starts a startup call behind a splash dialog, and
 * its result leads to a kill dialog, the terminal screen, or the login/signup form. Submitting a
 * form goes through setupApp, an optional setup-code lookup and the EULA, then the setup call,
 * which saves the setup state to prefs and routes again. The async callbacks hand data to the
 * dialogs through the shared fields _message, _setupCode, _eula and _email. All prompts are
 * managed dialogs: onCreateDialog builds each id once, and onPrepareDialog refreshes changing text
 * before each show.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrinix.ifterminal.Log;
import com.welrinix.ifterminal.ProgressDialogManager;
import com.welrinix.ifterminal.UIUtils;
import com.welrinix.ifterminal.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class SetupActivity extends BaseActivity {
    /**
     * Set only by switchToTerminal and kept across instance state, so a resumed or recreated
     * instance finishes instead of running startup again.
     */
    boolean _done;
    /**
     * Setup code, either typed by the user or taken from the setup_code string resource; it is
     * sent to the lookup, EULA and setup calls and then saved to prefs.
     */
    String _setupCode;
    /**
     * License text from lookupEula; the EULA dialog reads it only when that dialog is first built.
     */
    String _eula;
    /**
     * Text for the server-message and error dialogs; null means the server sent no message.
     */
    String _message;
    protected Dialog _splashScreen;
    protected Button _loginButton;
    protected EditText _loginEmailField;
    protected EditText _loginPasswordField;
    protected TextView _deviceIdField;
    protected Button _signupButton;
    protected EditText _signupFirstNameField;
    protected EditText _signupLastNameField;
    protected EditText _signupPhoneNumberField;
    protected EditText _signupEmailField;
    /**
     * Email of whichever form was submitted last; stored as the setup email after a successful
     * setup.
     */
    String _email;
    
    /**
     * Shared by both buttons of the kill dialog. Only the negative button (BUTTON2, the support
     * button) launches something: the kill link if set, else the support phone dialer if calls are
     * possible, else the in-app support URL.
     */
    protected final DialogInterface.OnClickListener _killTerminalClickListener = new DialogInterface.OnClickListener() {
        public final void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON2) {
                Intent intent;
                String killLink = _prefs.getKillLink();
                if (!StringUtils.isEmpty(killLink)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(killLink));
                }
                else if (_prefs.canCallSupport(SetupActivity.this)) {
                    String phone = _prefs.getSupportPhone();
                    // Uri.encode escapes characters such as spaces or '+' in the number so the
                    // tel: URI parses as a single number.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", Uri.encode(phone))));
                }
                else {
                    String link = BelmeNiaAPI.getInstance().getURL(BelmeNiaAPI.InappURL.SUPPORT);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                }
                startActivity(intent);
            }
            // Runs for either button, so the kill dialog always closes setup, even after launching
            // a support intent.
            finish();
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("done", _done);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            _done = savedInstanceState.getBoolean("done");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so these calls
        // come before super.onCreate and the layout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);

        _loginButton = (Button) this.findViewById(R.id.login_button);
        _loginEmailField = (EditText) this.findViewById(R.id.login_email);
        _loginPasswordField = (EditText) this.findViewById(R.id.login_password);
        _deviceIdField = (TextView) this.findViewById(R.id.signup_device_id);
        _signupButton = (Button) this.findViewById(R.id.signup_button);
        _signupFirstNameField = (EditText) this.findViewById(R.id.signup_first_name);
        _signupLastNameField = (EditText) this.findViewById(R.id.signup_last_name);
        _signupPhoneNumberField = (EditText) this.findViewById(R.id.signup_phone_number);
        _signupEmailField = (EditText) this.findViewById(R.id.signup_email);
        // The listener fields are set by instance initializers during construction, so they are
        // non-null here even though they are declared further down.
        _loginButton.setOnClickListener(_loginButtonClickListener);
        _signupButton.setOnClickListener(_signupButtonClickListener);
        
        TextView tv = (TextView) this.findViewById(R.id.login_header);
        tv.setText(getString(R.string.login_header, Utils.getAppName()));

        tv = (TextView) findViewById(R.id.signup_footer);
        tv.setText(getString(R.string.signup_footer, Utils.getAppName()));
        // Only the signup form is hidden by this flag; the login form stays usable.
        if (getResources().getBoolean(R.bool.disable_signup_form)) {
            this.findViewById(R.id.signup_form).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When not done, startup runs again on every resume, including a return from an activity
        // launched by a dialog.
        if (_done) {
            finish();
        }
        else {
            doStartup();
        }
    }
    
    /**
     * Shows the splash and runs startup. On failure the error dialog either routes on or retries
     * startup. On success, a non-empty server message is shown first, and dismissing it routes the
     * same way as a message-free result.
     */
    void doStartup() {
        showSplashScreen();
        BelmeNiaAPI.getInstance().startup(new AsyncTaskCompleteListener<Map<String, String>>() {
            @Override
            public void failedWithError(Exception e) {
                Log.e("Error on startup: %s", e.toString());
                _message = StringUtils.defaultIfEmpty(e.getMessage(), "Unknown error");
                showDialog(R.id.startup_api_error_dialog);
            }

            @Override
            public void finishedWithData(Map<String, String> result) {
                // Passing null as the default turns an empty or missing "message" into null, so ""
                // counts as no message.
                _message = StringUtils.defaultIfEmpty(result.get("message"), null);
                if (_message != null) {
                    showDialog(R.id.server_message_dialog);
                }
                else {
                    dismissSplashScreen();
                }
            }
        });
    }
    
    /**
     * An empty result map means the code was rejected; the bad-code dialog then reopens code
     * entry. Any other result moves on to doEula, leaving the progress dialog up for doEula's
     * callback to dismiss.
     */
    void doLookupSetupCode() {
        ProgressDialogManager.show(SetupActivity.this, R.string.loading);
        BelmeNiaAPI.getInstance().lookupSetupCode(_setupCode, 
                new AsyncTaskCompleteListener<Map<String, String>>() {
            
            @Override
            public void failedWithError(Exception e) {
                ProgressDialogManager.dismiss(SetupActivity.this);
                Log.e("Error on lookup setup code: %s", e.toString());
                _message = StringUtils.defaultIfEmpty(e.getMessage(), "Unknown error");
                showDialog(R.id.startup_api_error_dialog);
            }

            @Override
            public void finishedWithData(Map<String, String> result) {
                // Validity rests only on the map being non-empty; none of its entries are read.
                boolean setupCodeValid = !result.isEmpty();
                if (!setupCodeValid) {
                    ProgressDialogManager.dismiss(SetupActivity.this);
                    showDialog(R.id.bad_setup_code_dialog);
                }
                else {
                    doEula();
                }
            }
        });
    }
    
    void doEula() {
        // Only SWIPE shows progress here. For other app types, the progress dialog from
        // doLookupSetupCode, if any, stays up until this callback dismisses it.
        if (_app.getAppType() == AppType.SWIPE) {
            ProgressDialogManager.show(SetupActivity.this, R.string.loading);        
        }
        BelmeNiaAPI.getInstance().lookupEula(_setupCode, 
                new AsyncTaskCompleteListener<Map<String, String>>() {
            
            @Override
            public void failedWithError(Exception e) {
                ProgressDialogManager.dismiss(SetupActivity.this);
                Log.e("Error on lookup eula: %s", e.toString());
                _message = StringUtils.defaultIfEmpty(e.getMessage(), "Unknown error");
                showDialog(R.id.startup_api_error_dialog);
            }

            @Override
            public void finishedWithData(Map<String, String> result) {
                ProgressDialogManager.dismiss(SetupActivity.this);
                // A missing "license" key leaves _eula null, and the EULA dialog then falls back
                // to default_eula.
                _eula = result.get("license");
                // Because the dialog is managed, its message is fixed on first creation, so _eula
                // must already be set when this first runs.
                showDialog(R.id.eula_dialog);
            }
        });
    }   
    
    /**
     * Sends both forms' fields. The submitting button cleared the other form, so those keys go out
     * as empty strings.
     */
    void doSetup() {
        ProgressDialogManager.show(SetupActivity.this, R.string.loading);
        // Double-brace initialization makes an anonymous HashMap subclass whose initializer reads
        // the field values at this moment.
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("loginemail", _loginEmailField.getText().toString());
            put("password", _loginPasswordField.getText().toString());
            put("setupemail", _signupEmailField.getText().toString());
            put("phone", _signupPhoneNumberField.getText().toString());
            put("firstname", _signupFirstNameField.getText().toString());
            put("lastname", _signupLastNameField.getText().toString());
        }};
        BelmeNiaAPI.getInstance().setup(params, _setupCode, 
                new AsyncTaskCompleteListener<Map<String, String>>() {

            @Override
            public void failedWithError(Exception e) {
                ProgressDialogManager.dismiss(SetupActivity.this);
                Log.e("Error on setup: %s", e.toString());
                _message = StringUtils.defaultIfEmpty(e.getMessage(), "Unknown error");
                showDialog(R.id.startup_api_error_dialog);
            }

            @Override
            public void finishedWithData(Map<String, String> result) {
                ProgressDialogManager.dismiss(SetupActivity.this);

                // save/reload prefs
                _prefs.refresh();
                _prefs.setSetupEmail(_email);
                _prefs.setSetupCode(_setupCode);
                // With setup marked finished, dismissSplashScreen routes to the terminal, and
                // later error dialogs stop retrying startup.
                _prefs.setFinishedSetup(true);
                _prefs.save();
                
                // check for any messages returned from the server
                _message = StringUtils.defaultIfEmpty(result.get("message"), null);
                if (_message != null) {
                    showDialog(R.id.server_message_dialog);
                }
                else {
                    // The splash from doStartup is still showing, so dismissSplashScreen now
                    // decides between the kill dialog and the terminal.
                    dismissSplashScreen();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Starts from the superclass result so ids not handled below fall through to it.
        Dialog d = super.onCreateDialog(id);
        
        if (R.id.progress_dialog == id) {
            d = ProgressDialogManager.create(this);
        }
        else if (R.id.splash_screen_dialog == id) {
            d = new Dialog(this, R.style.full_screen);
            d.setContentView(R.layout.splash_screen);
            // Not cancelable, so Back cannot close the splash; only dismissSplashScreen removes
            // it.
            d.setCancelable(false);
            d.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes SEARCH so it cannot act on the dialog; all other
                    // keys get default handling.
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
            
            ImageView splashImageView = (ImageView) d.findViewById(R.id.splash_image);
            ProgressBar progressBar = (ProgressBar) d.findViewById(R.id.progress_bar);
            
            // SWIPE always shows the bundled image. Other types show the stored bitmap, or a
            // spinner when none is stored.
            if (_app.getAppType() == AppType.SWIPE) {
                // precondition: this is an Swipe app
                splashImageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                splashImageView.setImageResource(R.drawable.splash);
            }
            else {
                Bitmap splashImage = _prefs.getSplashImageBitmap();
                if (splashImage != null) {
                    splashImageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    splashImageView.setImageBitmap(splashImage);
                }
                else {
                    splashImageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            _splashScreen = d;
        }
        else if (R.id.server_message_dialog == id) {
            // The empty title and placeholder message make the builder lay out those views at
            // creation, so onPrepareDialog can later replace the message with _message.
            d = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("Placeholder")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel and OK behave the same: clear the message and continue routing.
                        _message = null;
                        dismissSplashScreen();
                    }
                })
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        _message = null;
                        dismissSplashScreen();                     
                    }
                })
                .create();
        }
        else if (R.id.terminal_killed_dialog == id) {
            // Not cancelable and SEARCH consumed, so the user must press a button, and either
            // button finishes the activity.
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.terminal_disabled_title)
                .setMessage(R.string.terminal_disabled_message)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(android.R.string.ok, _killTerminalClickListener)
                .setNegativeButton(R.string.support, _killTerminalClickListener)
                .create();
        }
        else if (R.id.signup_blank_fields_dialog == id) {
            d = new AlertDialog.Builder(this)
            .setMessage(R.string.signup_blank_fields_message)
            .setNeutralButton(android.R.string.ok, null)
            .create();
        }
        else if (R.id.signup_confirm_email_dialog == id) {
            d = new AlertDialog.Builder(this)
            .setTitle(R.string.signup_confirm_email_title)
            .setMessage("Placeholder")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // Email confirmed; continue setup for the app's type.
                    setupApp(_app.getAppType());
                }
            })
            .create();
        }
        else if (R.id.startup_api_error_dialog == id) {
            // Cancel and OK behave alike. If setup has finished, the flow routes on; otherwise
            // doStartup brings the splash back and calls startup again. This applies to errors
            // from lookup, EULA and setup as well.
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.startup_api_error_title)
                .setMessage("Placeholder")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (_prefs.getFinishedSetup()) {
                            dismissSplashScreen();
                        }
                        else {
                            doStartup();
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (_prefs.getFinishedSetup()) {
                            dismissSplashScreen();
                        }
                        else {
                            doStartup();                                
                        }
                    }
                })
                .create();
        }
        else if (R.id.setup_code_dialog == id) {
            // The field is built once with the dialog, so text from a rejected attempt is still
            // there when the dialog reopens.
            final EditText setupCodeField = new EditText(this);
            // CAP_CHARACTERS only asks the keyboard for capitals; the entered text is not
            // converted.
            setupCodeField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.setup_code_title)
                .setMessage(getString(R.string.setup_code_message, Utils.getAppName()))
                .setCancelable(false)
                .setView(setupCodeField)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Taken as typed, so an empty code is also sent to the lookup.
                        _setupCode = setupCodeField.getText().toString();
                        doLookupSetupCode();
                    }
                })
                .create();
        }
        else if (R.id.bad_setup_code_dialog == id) {
            // Both exits reopen code entry, so the flow stays in a loop until a code is accepted.
            d = new AlertDialog.Builder(this)
                .setTitle(R.string.bad_setup_code_title)
                .setMessage(R.string.bad_setup_code_message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showDialog(R.id.setup_code_dialog);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showDialog(R.id.setup_code_dialog);
                    }
                })
                .create();
        }
        else if (R.id.eula_dialog == id) {
            d = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(StringUtils.defaultIfEmpty(_eula, getString(R.string.default_eula)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.eula_agree_button, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        doSetup();
                    }
                })
                .create();
        }
        
        return d;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (R.id.progress_dialog == id) {
            ProgressDialogManager.prepare(dialog);
        }
        else if (R.id.server_message_dialog == id) {
            AlertDialog ad = ((AlertDialog) dialog);
            ad.setMessage(_message);            
        }
        else if (R.id.signup_confirm_email_dialog == id) {
            AlertDialog ad = ((AlertDialog) dialog);
            // Shows the signup email read at each show, so edits made after the dialog was built
            // are reflected.
            ad.setMessage(getString(R.string.signup_confirm_email_message, _signupEmailField.getText()));            
        }
        else if (R.id.startup_api_error_dialog == id) {
            AlertDialog ad = ((AlertDialog) dialog);
            // The error text from _message is inserted into the localized error template.
            ad.setMessage(getString(R.string.startup_api_error_message, _message));
        }
        else if (R.id.terminal_killed_dialog == id) {
            AlertDialog ad = ((AlertDialog) dialog);
            String killMessage = _prefs.getKillMessage();
            // An empty kill message keeps the default message given to the builder.
            if (!StringUtils.isEmpty(killMessage)) {
                ad.setMessage(killMessage);
            }
            String killButton = _prefs.getKillButton();
            // BUTTON2 is the negative button. Its label falls back to the support string when
            // prefs give none.
            Button negButton = ad.getButton(DialogInterface.BUTTON2);
            if (StringUtils.isEmpty(killButton)) {
                killButton = getString(R.string.support);
            }
            negButton.setText(killButton);
        }
    }    
    
    
    /**
     * A kill takes priority over finished setup. With neither, the device ID is filled in and the
     * splash is removed to reveal the forms.
     */
    protected void dismissSplashScreen() {
        if (_prefs.getKilled()) {
            showDialog(R.id.terminal_killed_dialog);
        }
        else if (_prefs.getFinishedSetup()) {
            switchToTerminal(); 
        }
        else {
            _deviceIdField.setText(_prefs.getDeviceID());
            UIUtils.tryDismissDialog(this, R.id.splash_screen_dialog);
        }
    }
    
    protected void showSplashScreen() {
        // Removes any kill dialog left from an earlier routing so it does not stay over the new
        // splash.
        UIUtils.tryDismissDialog(this, R.id.terminal_killed_dialog);
        showDialog(R.id.splash_screen_dialog);
    }
    
    /**
     * UCHARGE always asks for a code. Other types use a non-empty setup_code resource for lookup.
     * With an empty resource they go straight to the EULA, and _setupCode keeps its current value,
     * possibly null.
     */
    protected void setupApp(AppType appType) {
        String setupCode = Utils.getString(R.string.setup_code);
        if (AppType.UCHARGE == appType) {
            showDialog(R.id.setup_code_dialog);
        }
        else if (setupCode.length() > 0) {
            _setupCode = setupCode;
            doLookupSetupCode();
        }
        else {
            doEula();
        }
    }
    
    protected void switchToTerminal() {
        // Set before starting the terminal so the next onResume here finishes this activity.
        _done = true;
        Intent intent = new Intent(this, TerminalActivity.class);
        startActivity(intent);
    }

    protected final View.OnClickListener _loginButtonClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // Only email and password are required. The signup fields are cleared so doSetup sends
            // them empty.
            if (StringUtils.isEmpty(_loginEmailField.getText()) || StringUtils.isEmpty(_loginPasswordField.getText())) {
                showDialog(R.id.signup_blank_fields_dialog);
            }
            else {
                _signupFirstNameField.setText("");
                _signupLastNameField.setText("");
                _signupPhoneNumberField.setText("");
                _signupEmailField.setText("");
                _email = _loginEmailField.getText().toString();
                setupApp(_app.getAppType());
            }
        }
    };

    protected final View.OnClickListener _signupButtonClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // All four signup fields must be non-empty; the login fields are then cleared and the
            // email is confirmed before setup.
            if ( StringUtils.isEmpty(_signupFirstNameField.getText()) ||
                 StringUtils.isEmpty(_signupLastNameField.getText()) ||
                 StringUtils.isEmpty(_signupPhoneNumberField.getText()) ||
                 StringUtils.isEmpty(_signupEmailField.getText()) ) {
                showDialog(R.id.signup_blank_fields_dialog);
            }
            else {
                _loginEmailField.setText("");
                _loginPasswordField.setText("");
                _email = _signupEmailField.getText().toString();
                showDialog(R.id.signup_confirm_email_dialog);
            }
        }
    };
}
