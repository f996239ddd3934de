/*
 * Runs the registration screen: it collects an e-mail address and a password typed twice, checks
 * them as the user types, and asks the shared AccountManager to create the account. Two text
 * watchers keep mEmailValid and mPasswordsMatch current, and the register button is enabled only
 * when a change leaves both true. A click validates the fields again, asks for confirmation and
 * shows a progress dialog. The server result comes back through the Observer update callback,
 * which this fragment receives only between onResume and onPause. The view is inflated in
 * onCreate, so the widgets are set up before onCreateView returns that same view.
 */
package com.lorlebex.pixometer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lorlebex.pixometer.base.BaseFragment;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Utils;

import java.util.Observable;
import java.util.Observer;

public class CreateAccountFragment extends BaseFragment implements Observer, View.OnClickListener {

    /**
     * Intent extras a caller can set to prefill the e-mail and first password fields; either may
     * be absent.
     */
    public static final String INTENT_KEY_USER_EMAIL = "user_mail";
    public static final String INTENT_KEY_USER_PASSWORD = "user_pass";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_KEY_REGISTRATION_BUTTON_ENABLED = "registerEnabled";
    private static final String BUNDLE_KEY_PASSWORD_1 = "password1";
    private static final String BUNDLE_KEY_PASSWORD_2 = "password2";
    private static final String BUNDLE_KEY_EMAIL_VALID = "emailValid";
    private static final String BUNDLE_KEY_EMAIL_ADDRESS = "emailAddress";
    private static final String BUNDLE_KEY_PASSWORDS_MATCH = "passwordsMatch";
    private Button btnRegister;
    private TextInputEditText etEmail, etPassword, etRepeatPassword;
    private TextInputLayout tilEmail, tilPassword, tilRepeatPassword;
    private String prefilledEmail = null;
    private String prefilledPassword = null;
    /**
     * Latest results of the two watchers; each watcher enables the button only when it finds the
     * other flag already true.
     */
    private boolean mEmailValid = false, mPasswordsMatch = false;
    /**
     * Progress dialog shown while account creation runs; null when none is showing.
     */
    private ProgressDialog mDialog = null;
    private AccountManager mAccountManager = null;
    private View view;

    public static CreateAccountFragment newInstance() {
        return new CreateAccountFragment();
    }

    @Override
    public @Nullable View getView() {
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared instance: account creation is started on it, and its status and last error are
        // read when an event arrives.
        mAccountManager = AccountManager.sharedInstance();

        // Read before initUI, which writes these values into the fields.
        Intent intent = activity.getIntent();
        if (intent != null) {
            prefilledEmail = intent.getStringExtra(INTENT_KEY_USER_EMAIL);
            prefilledPassword = intent.getStringExtra(INTENT_KEY_USER_PASSWORD);
        }

        // Inflated with no parent here instead of in onCreateView, so initViews can find the
        // widgets at once; onCreateView and getView return this same view.
        view = LayoutInflater.from(activity).inflate(R.layout.fragment_register, null, false);

        setHasOptionsMenu(true);
        activity.setTitleAndBackButton(getString(R.string.title_register), true);

        initViews();
        // initUI attaches the watchers before writing the prefilled text, so that text already
        // goes through validation.
        initUI();

        if (savedInstanceState != null) {
            boolean registerEnabled = savedInstanceState.getBoolean(BUNDLE_KEY_REGISTRATION_BUTTON_ENABLED);
            btnRegister.setEnabled(registerEnabled);

            // Writing each restored text fires the watchers, which recompute the flags and the
            // button while the other fields may still hold older text.
            etEmail.setText(savedInstanceState.getString(BUNDLE_KEY_EMAIL_ADDRESS));
            etPassword.setText(savedInstanceState.getString(BUNDLE_KEY_PASSWORD_1));
            etRepeatPassword.setText(savedInstanceState.getString(BUNDLE_KEY_PASSWORD_2));

            // The saved flags overwrite what those partial watcher runs left behind.
            mEmailValid = savedInstanceState.getBoolean(BUNDLE_KEY_EMAIL_VALID);
            mPasswordsMatch = savedInstanceState.getBoolean(BUNDLE_KEY_PASSWORDS_MATCH);

            // Writing both password texts again runs the matcher once more with final values, so
            // mPasswordsMatch and the button follow the restored text and the restored
            // mEmailValid.
            etPassword.setText(etPassword.getText());
            etRepeatPassword.setText(etRepeatPassword.getText());
        } else {
            //we are freshly created
            btnRegister.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with the removal in onPause, so update runs only
        // for events posted while this screen is in the foreground. A status that arrived while
        // paused is handled here, so the progress dialog closes and the result shows.
        if (mAccountManager != null) mAccountManager.addObserver(this);
        if (mDialog != null && mDialog.isShowing() && mAccountManager.getNetworkAccountStatus() != AccountManager.Network_AccountStatus.Network_AccountStatus_Unknown) {
            update(mAccountManager, AccountManager.AccountManagerFields.AccountManager_NetworkAccountStatus);
        }
    }

    @Override
    public void onPause() {
        if (mAccountManager != null) mAccountManager.deleteObserver(this);
        super.onPause();
    }

    /**
     * Save data relevant for views
     *
     * @param savedInstanceState Bundle to save data in
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Everything onCreate reads back is stored under the same keys, so the form can be rebuilt
        // after recreation.
        savedInstanceState.putBoolean(BUNDLE_KEY_REGISTRATION_BUTTON_ENABLED, btnRegister.isEnabled());

        savedInstanceState.putBoolean(BUNDLE_KEY_EMAIL_VALID, mEmailValid);
        savedInstanceState.putBoolean(BUNDLE_KEY_PASSWORDS_MATCH, mPasswordsMatch);
        savedInstanceState.putString(BUNDLE_KEY_EMAIL_ADDRESS, etEmail.getText().toString());
        savedInstanceState.putString(BUNDLE_KEY_PASSWORD_1, etPassword.getText().toString());
        savedInstanceState.putString(BUNDLE_KEY_PASSWORD_2, etRepeatPassword.getText().toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the view built in onCreate rather than inflating into container.
        return view;
    }

    @Override
    public void initViews() {
        // Runs from onCreate on the view inflated there; every later method relies on these
        // references.
        btnRegister = (Button) findViewById(R.id.btnRegister);
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        tilRepeatPassword = (TextInputLayout) findViewById(R.id.tilRepeatPassword);
        etEmail = (TextInputEditText) findViewById(R.id.etEmail);
        etPassword = (TextInputEditText) findViewById(R.id.etPassword);
        etRepeatPassword = (TextInputEditText) findViewById(R.id.etRepeatPassword);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initUI() {
        // One matcher watches both password fields, so a change in either re-checks the pair.
        TextFieldTextMatcher passwordMatcher = new TextFieldTextMatcher(etPassword, etRepeatPassword);
        etPassword.addTextChangedListener(passwordMatcher);
        etRepeatPassword.addTextChangedListener(passwordMatcher);

        EmailaddressVerifier emailaddressVerifier = new EmailaddressVerifier(etEmail);
        etEmail.addTextChangedListener(emailaddressVerifier);

        // Setting the text runs the watchers just attached; an absent extra gives null, which the
        // field shows as empty.
        etEmail.setText(prefilledEmail);
        etPassword.setText(prefilledPassword);

        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // validation shows a snackbar for the first failing check and returns false, so nothing is
        // sent.
        if (validation()) {
            final String email = etEmail.getText().toString();
            final String password = etPassword.getText().toString();

            // The user must confirm sending the activation mail; the message includes the typed
            // address.
            Utils.showYesNoDialog(activity, getString(R.string.dialog_title_send_activation_mail), String.format(getString(R.string.dialog_really_send_activation_mail), email), getString(R.string.button_send_email), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indeterminate and not cancelable, so the form stays blocked until update
                    // dismisses the dialog on a result.
                    mDialog = ProgressDialog.show(activity, "", getString(R.string.create_account_in_progress), true, false);
                    // No result is returned here; the outcome arrives as an
                    // AccountManager_NetworkAccountStatus event handled in update.
                    mAccountManager.tryToCreateAccount(activity, email, password);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling puts focus back on the e-mail field so the address can be
                    // corrected.
                    etEmail.requestFocus();
                }
            });
        }
    }


    /**
     * Observe events from our {@link AccountManager} and handle UI decisions (Server results).
     *
     * @param o     Observable which posted the event
     * @param event Type of event which was posted.
     *              Only AccountManagerFields.AccountManager_NetworkAccountStatus is handled, any other is ignored
     */
    @Override
    public void update(final Observable o, final Object event) {
        if (o instanceof AccountManager && event != null && event instanceof AccountManager.AccountManagerFields) {
            AccountManager.AccountManagerFields field = (AccountManager.AccountManagerFields) event;
            switch (field) {
                case AccountManager_NetworkAccountStatus:
                    // The dialog is closed for every status, including those the inner switch
                    // ignores.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    // On InactiveOrDeleted the user is told to wait for the activation mail; on
                    // Error the manager's last error title and message are shown; other statuses
                    // show nothing.
                    switch (mAccountManager.getNetworkAccountStatus()) {
                        case Network_AccountStatus_InactiveOrDeleted:
                            Utils.showOKDialog(activity, getString(R.string.dialog_wait_for_activation_mail_title), getString(R.string.dialog_wait_for_activation_mail_message), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The keyboard is hidden before leaving so it does not stay
                                    // open over the login screen.
                                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                                    Intent intent = new Intent(activity, LoginActivity.class);
                                    // With CLEAR_TOP, an existing LoginActivity in the task is
                                    // brought forward and the activities above it, this one
                                    // included, are finished.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                            break;
                        case Network_AccountStatus_Error:
                            Utils.showOKDialog(activity, mAccountManager.getLastErrorTitle(), mAccountManager.getLastErrorMessage(), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Validation of all entered Data
     *
     * @return true if all fields are filled, the e-mail address is valid and both passwords are equal
     */
    private boolean validation() {

        // Checks run in order and only the first failure is reported: empty fields, then e-mail
        // format, then equality. The 8-character minimum is not checked here; the watchers enforce
        // it only through the button state. Example: a well-formed address with passwords secret12
        // and secret13 passes the first two checks and fails on equality.
        if (etEmail.getText() != null && !etEmail.getText().toString().isEmpty()
                && etPassword.getText() != null && !etPassword.getText().toString().isEmpty()
                && etRepeatPassword.getText() != null && !etRepeatPassword.getText().toString().isEmpty()) {

            // Check Email Format
            if (!checkEmail(etEmail.getText().toString())) {
                Utils.showSnackBar(view, getString(R.string.invalid_email_format));
                return false;
            }

            // Check if the Password is entered correctly
            if (!etPassword.getText().toString().equals(
                    etRepeatPassword.getText().toString())) {
                Utils.showSnackBar(view, getString(R.string.confirmation_password_failed));
                return false;
            }

            return true;
        } else {

            // Check if all fields are entered

            Utils.showSnackBar(view, getString(R.string.input_all_fields));
            return false;
        }
    }

    /**
     * Function to verify an entered {@link String} to match the e-mail address pattern
     *
     * @param email E-Mail-{@link String} to compare with pattern
     * @return True if the {@link String} matches the e-mail address pattern
     */
    private boolean checkEmail(String email) {
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return Utils.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    private class TextFieldTextMatcher implements TextWatcher {

        private TextView passwordView, repeatView;

        public TextFieldTextMatcher(TextView passwordView, TextView repeatView) {
            this.passwordView = passwordView;
            this.repeatView = repeatView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields are read on every change, whichever one triggered it.
            String password = passwordView.getText().toString();
            String repeat = repeatView.getText().toString();
            // Below 8 characters the password error shows; exactly 8 clears it.
            int minLength = 8;
            if (password.length() >= minLength) {
                tilPassword.setError(null);
            } else {
                tilPassword.setError(getString(R.string.textview_password_length));
            }

            // Disabled first, so any failed check below leaves it off; it is enabled again only
            // when the pair matches and the e-mail flag is already true.
            btnRegister.setEnabled(false);

            // Example: abcdefgh in both fields sets mPasswordsMatch; abcdefg in both fails the
            // length test and shows the mismatch message even though the texts are equal.
            if (repeat.length() >= minLength && password.equals(repeat)) {
                tilRepeatPassword.setError(null);
                mPasswordsMatch = true;
                if (mEmailValid) {
                    btnRegister.setEnabled(true);
                }

            } else {
                tilRepeatPassword.setError(getString(R.string.confirmation_password_failed));
                mPasswordsMatch = false;
            }

        }

    }

    private class EmailaddressVerifier implements TextWatcher {

        private TextView tv = null;

        public EmailaddressVerifier(TextView tv) {
            this.tv = tv;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on each edit of the e-mail field, with the same disable-then-enable rule as the
            // password matcher, so the button needs both flags true.
            mEmailValid = checkEmail(s.toString());
            btnRegister.setEnabled(false);
            if (mEmailValid) {
                if (mPasswordsMatch) {
                    btnRegister.setEnabled(true);
                }
                tilEmail.setError(null);
            } else {
                tilEmail.setError(getString(R.string.invalid_email_format));
            }
        }

    }
}
