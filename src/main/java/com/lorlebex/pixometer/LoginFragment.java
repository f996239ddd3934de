/*
 * Runs the sign-in screen. It shows an email and password form that logs the user in or out
 * through the shared AccountManager and, when Module.hasTariffDetails() is true, a set of price
 * fields kept in Preferences. The layout is inflated once in onCreate. initViews binds the
 * widgets, and initUI switches the form between its logged-in and logged-out states. Starting a
 * login or an account activation shows a ProgressDialog and records mAwaitedStatus; the
 * AccountManager answer reaches update, which closes the dialog and acts on the new local or
 * network status. Logout checks for pending readings, asks for confirmation, then deletes local
 * data and flags the activity result.
 */
package com.lorlebex.pixometer;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlebex.pixometer.base.BaseFragment;
import com.lorlebex.pixometer.database.DatabaseListener;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseUI;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;
import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Module;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class LoginFragment extends BaseFragment implements Observer, View.OnClickListener, TextWatcher {

    // ======================================================
    //   Constants and member variables
    // ======================================================

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Bundle keys that onSaveInstanceState writes and that onCreate, onViewCreated and
     * restoreSavedInstance read back. The password text is saved as well, so it survives a
     * recreation.
     */
    private static final String BUNDLE_KEY_EMAIL = "ET_EMAIL";
    private static final String BUNDLE_KEY_PASSWORD = "ET_PASSWORD";
    private static final String BUNDLE_KEY_ELECTRICITY_PRICE = "ET_ELECTRICITY_PRICE";
    private static final String BUNDLE_KEY_ELECTRICITY_SECONDARY_PRICE = "ET_ELECTRICITY_SECONDARY_PRICE";
    private static final String BUNDLE_KEY_GAS_PRICE = "ET_GAS_PRICE";
    private static final String BUNDLE_KEY_GAS_CALORIC_VALUE = "ET_GAS_CALORIC_VALUE";
    private static final String BUNDLE_KEY_WATER_PRICE = "ET_WATER_PRICE";
    /**
     * Shared singleton taken in onCreate. Every login, logout, activation and status query in this
     * class goes through it.
     */
    protected AccountManager mAccountManager = null;
    /**
     * Progress dialog for a login or an activation in flight. Non-null and showing means an answer
     * is still awaited. update and onResume test this before dismissing, and update sets it back
     * to null so a later event does not dismiss twice.
     */
    ProgressDialog mDialog = null;
    // The status whose answer closes mDialog: local for a login, network for an activation.
    private AccountManager.AccountManagerFields mAwaitedStatus;
    private EditText etEmail;
    private EditText etPassword;
    private TextInputLayout tilPassword;

    private Button btnSignInSignOut;
    private Button btnForgotPassword;
    private Button btnCreateAccount;
    /**
     * Assigned only when tariff details are enabled. Otherwise it stays null and the layout is
     * only hidden through a fresh lookup.
     */
    private LinearLayout llLoggedInLayout;

    // TARIFF
    private EditText etElectricityPrice;
    /**
     * Like the other tariff fields, these stay null when Module.hasTariffDetails() is false, so
     * every use of them sits behind that check.
     */
    private EditText etElectricitySecondaryPrice;
    private EditText etGasPrice;
    private EditText etGasCaloricValue;
    private EditText etWaterPrice;

    private RelativeLayout rlLoggedOutLayout;
    /**
     * Characters the tariff fields accept: the ten digits plus whatever
     * Utils.DecimalSeparatorGetter returns. It is built in onCreate and used by
     * initTariffDetailsUI.
     */
    protected String mAcceptedDigits;
    /**
     * The single inflated layout. getView and onCreateView both return it, so widgets can be
     * looked up and filled in onCreate before the framework asks for a view.
     */
    protected View view;

    // ======================================================
    //   General
    // ======================================================

    @Override
    @Nullable
    public View getView() {
        // Returns the field set in onCreate instead of the framework's own view reference, so the
        // layout is reachable from onCreate onward.
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent so the layout exists before onCreateView runs. initViews on
        // the next step depends on this.
        view = LayoutInflater.from(activity).inflate(R.layout.fragment_login, null, false);

        initViews();

        // Must be set before initUI runs, because initTariffDetailsUI builds a DigitsKeyListener
        // from it.
        mAcceptedDigits = "0123456789" + Utils.DecimalSeparatorGetter.getDecimalSeparator();

        mAccountManager = AccountManager.sharedInstance();

        // A saved bundle wins over the stored account email. Without a bundle, only the email is
        // prefilled and the password stays empty. onViewCreated repeats the same restore after
        // initUI.
        if (savedInstanceState != null) {
            etEmail.setText(savedInstanceState.getString(BUNDLE_KEY_EMAIL));
            etPassword.setText(savedInstanceState.getString(BUNDLE_KEY_PASSWORD));
        } else {
            etEmail.setText(mAccountManager.getUserEmail());
        }

        restoreSavedInstance(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // LoginActivity passes AccountManager events on only while resumed, so an answer that
        // arrived while paused is handled here; otherwise the progress dialog would stay up.
        boolean answered = mAwaitedStatus == AccountManager.AccountManagerFields.AccountManager_LocalAccountStatus
                ? mAccountManager.getLocalAccountStatus() != AccountManager.Local_AccountStatus.Local_AccountStatus_Unknown
                : mAccountManager.getNetworkAccountStatus() != AccountManager.Network_AccountStatus.Network_AccountStatus_Unknown;
        // Replays only when a dialog is still showing and the awaited status has left Unknown.
        // Calling update with that field dismisses the dialog and dispatches exactly as a live
        // event would. When nothing was started, mAwaitedStatus is null, the ternary falls to the
        // network check, and mDialog is null, so nothing is replayed.
        if (mDialog != null && mDialog.isShowing() && answered) {
            update(mAccountManager, mAwaitedStatus);
        }
    }

    @Override
    public void onPause() {
        // Tariff edits are written to Preferences on every pause, with no separate save action.
        // The guard keeps the null tariff fields from being read when the feature is off.
        if (Module.hasTariffDetails()) {
            saveTariffDetails();
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Email and password are always saved. Tariff texts are saved only when those fields were
        // bound.
        outState.putString(BUNDLE_KEY_EMAIL, etEmail.getText().toString());

        outState.putString(BUNDLE_KEY_PASSWORD, etPassword.getText().toString());

        if (Module.hasTariffDetails()) {
            outState.putString(BUNDLE_KEY_ELECTRICITY_PRICE, etElectricityPrice.getText().toString());
            outState.putString(BUNDLE_KEY_ELECTRICITY_SECONDARY_PRICE, etElectricitySecondaryPrice.getText().toString());
            outState.putString(BUNDLE_KEY_GAS_CALORIC_VALUE, etGasCaloricValue.getText().toString());
            outState.putString(BUNDLE_KEY_GAS_PRICE, etGasPrice.getText().toString());
            outState.putString(BUNDLE_KEY_WATER_PRICE, etWaterPrice.getText().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hands back the layout inflated in onCreate; inflater and container are not used, so the
        // same object is returned on every call.
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An ACTION_VIEW intent carries an activation link as its data Uri. When
        // tryToActivateAccount reports a start, a non-cancelable, indeterminate dialog is shown
        // and the network status is marked as awaited. update then closes the dialog when
        // AccountManager_NetworkAccountStatus arrives.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            boolean activationStarted = mAccountManager.tryToActivateAccount(getActivity(), data);
            if (activationStarted) {
                mDialog = ProgressDialog.show(getActivity(), "", getString(R.string.activate_account_in_progress), true, false);
                mAwaitedStatus = AccountManager.AccountManagerFields.AccountManager_NetworkAccountStatus;
            }
        }

        // With a bundle, the saved texts are written after initUI and so replace what initUI put
        // into the fields, including the tariff values it filled from Preferences. Without a
        // bundle, only the email is refilled.
        initUI();

        if (savedInstanceState != null) {
            etEmail.setText(savedInstanceState.getString(BUNDLE_KEY_EMAIL));
            etPassword.setText(savedInstanceState.getString(BUNDLE_KEY_PASSWORD));
        } else {
            etEmail.setText(mAccountManager.getUserEmail());
        }

        restoreSavedInstance(savedInstanceState);
    }

    /**
     * Try to restore TextView values from saved instance
     */
    private void restoreSavedInstance(@Nullable Bundle savedInstanceState) {
        // Runs only when the tariff fields exist and a bundle is present; otherwise the fields
        // keep their current text.
        if (Module.hasTariffDetails() && savedInstanceState != null) {
            etGasPrice.setText(savedInstanceState.getString(BUNDLE_KEY_GAS_PRICE));
            etGasCaloricValue.setText(savedInstanceState.getString(BUNDLE_KEY_GAS_CALORIC_VALUE));
            etElectricityPrice.setText(savedInstanceState.getString(BUNDLE_KEY_ELECTRICITY_PRICE));
            etElectricitySecondaryPrice.setText(savedInstanceState.getString(BUNDLE_KEY_ELECTRICITY_SECONDARY_PRICE));
            etWaterPrice.setText(savedInstanceState.getString(BUNDLE_KEY_WATER_PRICE));
        }
    }

    @Override
    public void initViews() {
        // Binds the widgets of the layout inflated in onCreate. This must run before any other
        // method touches these fields.
        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        tilPassword = (TextInputLayout) findViewById(R.id.etPasswordDesign);
        btnSignInSignOut = (Button) findViewById(R.id.btnLoginLogout);
        rlLoggedOutLayout = (RelativeLayout) findViewById(R.id.rlLoggedOutLayout);
        btnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
        btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);

        // When the feature is off, the tariff views are hidden but never stored, so their fields
        // remain null.
        if (Module.hasTariffDetails()) {
            // TARIFF
            llLoggedInLayout = (LinearLayout) findViewById(R.id.llLoggedInLayout);
            etElectricityPrice = (EditText) findViewById(R.id.etElectricityPrice);
            etElectricitySecondaryPrice = (EditText) findViewById(R.id.etElectricitySecondaryPrice);
            etGasPrice = (EditText) findViewById(R.id.etGasPrice);
            etGasCaloricValue = (EditText) findViewById(R.id.etGasCaloricValue);
            etWaterPrice = (EditText) findViewById(R.id.etWaterPrice);
        } else {
            // TARIFF
            findViewById(R.id.llLoggedInLayout).setVisibility(View.GONE);
            findViewById(R.id.etElectricityPrice).setVisibility(View.GONE);
            findViewById(R.id.etElectricitySecondaryPrice).setVisibility(View.GONE);
            findViewById(R.id.etGasPrice).setVisibility(View.GONE);
            findViewById(R.id.etGasCaloricValue).setVisibility(View.GONE);
            findViewById(R.id.etWaterPrice).setVisibility(View.GONE);
        }
    }

    @Override
    public void initUI() {
        // initUI can also be reached from update and from dialog callbacks. getString and
        // getResources below need an attached fragment, so a detached one returns early.
        if ((getActivity() == null) || !isAdded()) {
            Log.w(TAG, "Fragment is no longer attached to an Activity. Not initializing UI.");
            return;
        }

        // An inactive or deleted account shows the info icon whether or not the user is logged in.
        // Otherwise the icon is cleared, and the tick is added only when logged in.
        if (mAccountManager.getNetworkAccountStatus() == AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted) {
            this.addInactiveSymbol();
        } else {
            this.removeInactiveAccountSymbol();
            if (mAccountManager.isLoggedIn()) {
                this.setTickmarkOnTextView(etEmail);
            }
        }

        // The logged-in state locks and greys the email, disables and hides the password with
        // placeholder text, labels the button as logout and hides the logged-out extras. The else
        // branch reverses each of these, so initUI can switch back after a logout or an error.
        if (mAccountManager.isLoggedIn()) {
            etPassword.setText(R.string.hint_password);
            etEmail.setFocusable(false);
            etEmail.setTextColor(Color.LTGRAY);
            etPassword.setEnabled(false);
            tilPassword.setVisibility(View.GONE);
            btnSignInSignOut.setText(getString(R.string.button_logout));
            rlLoggedOutLayout.setVisibility(View.GONE);
        } else {
            etEmail.setFocusableInTouchMode(true);
            etEmail.setFocusable(true);
            etEmail.setTextColor(Color.BLACK);
            etPassword.setEnabled(true);
            tilPassword.setVisibility(View.VISIBLE);
            btnSignInSignOut.setText(getString(R.string.button_login));
            rlLoggedOutLayout.setVisibility(View.VISIBLE);
        }

        // The listeners are reattached on each call. The forgot-password button stays hidden in
        // both states.
        btnSignInSignOut.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);
        btnForgotPassword.setVisibility(View.GONE);
        // Send or Done on the password keyboard takes the same path as the button, including
        // validation. Returning true consumes the action, while other actions keep their default
        // handling.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    signInSignOutButtonClicked();
                    return true;
                }
                return false;
            }
        });

        if (Module.hasTariffDetails()) {
            initTariffDetailsUI();
        }
    }

    /**
     * Initializes UI elements for tariff details
     */
    private void initTariffDetailsUI() {
        // Fills only empty fields from Preferences, so repeated initUI calls never overwrite the
        // user's edits. Values use two decimals in the default locale: for example, 1.5f shows as
        // "1.50" in an English locale and as "1,50" in a German one.
        if (etElectricityPrice.getText() == null || etElectricityPrice.getText().toString().isEmpty()) {
            etElectricityPrice.setText(String.format(Locale.getDefault(), "%.2f", Preferences.getFloat("electricity_price")));
        }
        if (etElectricitySecondaryPrice.getText() == null || etElectricitySecondaryPrice.getText().toString().isEmpty()) {
            etElectricitySecondaryPrice.setText(String.format(Locale.getDefault(), "%.2f", Preferences.getFloat("electricity_price_secondary")));
        }
        if (etGasPrice.getText() == null || etGasPrice.getText().toString().isEmpty()) {
            etGasPrice.setText(String.format(Locale.getDefault(), "%.2f", Preferences.getFloat("gas_price")));
        }
        if (etGasCaloricValue.getText() == null || etGasCaloricValue.getText().toString().isEmpty()) {
            etGasCaloricValue.setText(String.format(Locale.getDefault(), "%.2f", Preferences.getFloat("gas_caloric_value_price")));
        }
        if (etWaterPrice.getText() == null || etWaterPrice.getText().toString().isEmpty()) {
            etWaterPrice.setText(String.format(Locale.getDefault(), "%.2f", Preferences.getFloat("water_price")));
        }

        etElectricityPrice.addTextChangedListener(this);
        // The key listener limits typing to mAcceptedDigits, so letters, signs and grouping
        // characters cannot be entered.
        etElectricityPrice.setKeyListener(DigitsKeyListener.getInstance(mAcceptedDigits));
        etElectricitySecondaryPrice.addTextChangedListener(this);
        etElectricitySecondaryPrice.setKeyListener(DigitsKeyListener.getInstance(mAcceptedDigits));
        etGasPrice.addTextChangedListener(this);
        etGasPrice.setKeyListener(DigitsKeyListener.getInstance(mAcceptedDigits));
        etGasCaloricValue.addTextChangedListener(this);
        etGasCaloricValue.setKeyListener(DigitsKeyListener.getInstance(mAcceptedDigits));
        etWaterPrice.addTextChangedListener(this);
        etWaterPrice.setKeyListener(DigitsKeyListener.getInstance(mAcceptedDigits));

        // The tariff block is visible only while logged in, and it is hidden again after a logout
        // refresh.
        if (mAccountManager.isLoggedIn())
            llLoggedInLayout.setVisibility(View.VISIBLE);
        else
            llLoggedInLayout.setVisibility(View.GONE);


    }

    @Override
    public void initData() {
    }

    /**
     * The TextWatcher callbacks do nothing. Tariff values are read only when saveTariffDetails
     * runs on pause.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    // ======================================================
    //   Observer implementation
    // ======================================================

    @Override
    public void update(Observable observable, Object data) {
        // Ignores other observables, null data and data that is not an AccountManagerFields value.
        if (observable instanceof AccountManager) {
            if (data == null) {
                return;
            }
            // check, if we are interested in this update and if so, handle it
            if (data instanceof AccountManager.AccountManagerFields) {
                AccountManager.AccountManagerFields what = (AccountManager.AccountManagerFields) data;
                switch (what) {
                    // Closes the progress dialog before acting, whatever the outcome. LoggedIn
                    // refreshes the UI and starts the service, LoggedOut only refreshes, and Error
                    // shows a dialog based on AccountManager's error status and last message. Any
                    // other value, such as Unknown, leaves the screen unchanged.
                    case AccountManager_LocalAccountStatus:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        switch (mAccountManager.getLocalAccountStatus()) {
                            case Local_AccountStatus_LoggedIn:
                                handleLoggedIn();
                                break;

                            case Local_AccountStatus_LoggedOut:
                                initUI();
                                break;

                            case Local_AccountStatus_Error:
                                handleLoginError(mAccountManager.getErrorStatus(), mAccountManager.getLastErrorMessage());
                                break;

                            default:
                                // nothing
                                break;

                        }
                        break;

                    // Active swaps the info icon for the tick, and InactiveOrDeleted does the
                    // reverse. Error shows AccountManager's last error title and message in an OK
                    // dialog. Other values change nothing apart from closing the dialog.
                    case AccountManager_NetworkAccountStatus:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }

                        switch (mAccountManager.getNetworkAccountStatus()) {
                            case Network_AccountStatus_Active:
                                this.removeInactiveAccountSymbol();
                                this.setTickmarkOnTextView(etEmail);
                                break;
                            case Network_AccountStatus_InactiveOrDeleted:
                                this.clearTickmarkOnTextView(etEmail);
                                this.addInactiveSymbol();
                                break;
                            case Network_AccountStatus_Error:
                                Utils.showOKDialog(activity, mAccountManager.getLastErrorTitle(),
                                        mAccountManager.getLastErrorMessage(), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                break;
                        }
                        break;

                    // These fields need no screen change. The default branch only logs field
                    // values this switch does not know.
                    case AccountManager_UserEmail:
                    case AccountManager_ApiToken:
                    case AccountManager_UserId:
                        // nothing to do here
                        break;

                    default:
                        DebugLog.d(TAG, "Unknown AccountManagerField: " + what.toString());
                        break;
                }
            }
        }
    }

    /**
     * Refreshes the form into the logged-in state, then requests write-storage permission. The
     * same service start is passed as both runnables, so the outcome of the permission request
     * does not change what runs.
     */
    private void handleLoggedIn() {
        initUI();
        activity.startAfterGotPermission(new Runnable() {
            @Override
            public void run() {
                UpdateService.startService(activity);
            }
        }, new Runnable() {
            @Override
            public void run() {
                UpdateService.startService(activity);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A missing account offers account creation using the typed email and password. An inactive
     * account gets an explanation. A wrong password or an unknown error shows the server message
     * and, on OK, clears the password and reapplies initUI. Other statuses show nothing.
     */
    private void handleLoginError(LorlebexErrorStatus status, String errorMessage) {
        switch (status) {
            case ACCOUNT_DOES_NOT_EXIST:
                Utils.showYesNoDialog(activity, getString(R.string.error_title_account_does_not_exist),
                        getString(R.string.error_account_does_not_exist_create), getString(R.string.yes), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                createAccountButtonClicked();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                break;

            case ACCOUNT_INACTIVE:
                Utils.showOKDialog(
                        activity,
                        getString(R.string.dialog_title_account_logged_in_but_inactive),
                        getString(R.string.dialog_account_logged_in_but_inactive),
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                break;

            case WRONG_PASSWORD:
            case UNKNOWN:
                Utils.showOKDialog(activity, getString(R.string.dialog_title_login_error),
                        errorMessage, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                etPassword.setText("");
                                initUI();
                                dialogInterface.dismiss();
                            }
                        });
                break;

            default:
                // nothing to do here
                break;
        }
    }

    /**
     * setCompoundDrawables draws a drawable with the bounds it already has, so the bounds are set
     * explicitly to the intrinsic size first. The tinted info icon replaces any tick at the right
     * end of the email field.
     */
    private void addInactiveSymbol() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_about);
        if (drawable == null) {
            Log.e(TAG, "could not get resource for ic_action_about");
            return;
        }
        drawable.setColorFilter(getResources().getColor(R.color.lorlebexGreen), PorterDuff.Mode.SRC_IN);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        this.etEmail.setCompoundDrawables(null, null, drawable, null);

        etEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release whose raw X lies within the icon's width of the right edge, minus
                    // padding, counts as a tap on the icon. For example, a right edge of 1000,
                    // padding of 16 and an icon width of 48 give x ≥ 936. The touch is consumed
                    // only then, so other touches behave normally.
                    if (event.getRawX() >= (etEmail.getRight() - etEmail.getPaddingRight() - etEmail.getCompoundDrawables()[2].getBounds().width())) {
                        Utils.showOKDialog(
                                v.getContext(),
                                getString(R.string.dialog_title_account_logged_in_but_inactive),
                                getString(R.string.dialog_account_logged_in_but_inactive),
                                getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void removeInactiveAccountSymbol() {
        // The icon and the touch listener are removed together, so the hit test never runs against
        // a missing right drawable.
        this.etEmail.setCompoundDrawables(null, null, null, null);
        etEmail.setOnTouchListener(null);
    }

    /**
     * Puts a green-tinted accept icon, at its intrinsic size, at the right end of etEmail. A null
     * argument skips this.
     */
    private void setTickmarkOnTextView(TextView textView) {
        if (textView != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_action_accept);
            if (drawable == null) {
                Log.e(TAG, "could not get resource for ic_action_accept");
                return;
            }
            drawable.setColorFilter(getResources().getColor(R.color.lorlebexGreen), PorterDuff.Mode.SRC_IN);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            this.etEmail.setCompoundDrawables(null, null, drawable, null);
        }
    }

    private void clearTickmarkOnTextView(TextView textView) {
        if (textView != null) {
            // Resource id 0 means no drawable on any side. The touch listener is left in place, so
            // callers pair this with addInactiveSymbol.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Clears the password, asks for confirmation and then deletes all local data and logs the user out
     */
    private void logout() {
        etPassword.setText("");
        final DatabaseUI db = new DatabaseManager(activity);
        // The pending-readings query answers asynchronously, and the dialog text is chosen from
        // the result. A non-empty list, such as three queued readings, brings the discard warning,
        // while null or empty brings the plain sign-out text.
        db.getReadingsToUpdate(activity, new DatabaseListener() {
            @Override
            public void onDataReceived(Object data) {
                String title;
                String message;
                String buttonTitle;
                if (data != null && ((List) data).size() > 0) {
                    // readings marked for upload
                    title = getString(R.string.title_discard_local_readings);
                    message = getString(R.string.message_discard_local_readings);
                    buttonTitle = getString(R.string.button_discard_local_readings);
                } else {
                    // no readings marked for upload
                    title = getString(R.string.really_sign_out);
                    message = getString(R.string.sign_out_text);
                    buttonTitle = getString(R.string.sign_out);
                }
                Utils.showYesNoDialog(activity, title,
                        message, buttonTitle,
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirmation stops the update service and then deletes all data.
                                // Cancel passes a null listener and changes nothing.
                                UpdateService.stopService(activity);
                                db.deleteAllData(activity, new DatabaseListener() {
                                    @Override
                                    public void onDataReceived(Object object) {
                                        // Only an Integer result of 0 counts as a full deletion.
                                        // The account is logged out in either case.
                                        if (object != null && object instanceof Integer && (int) object == 0) {
                                            DebugLog.i(TAG, "All data deleted successfully");
                                        } else {
                                            Log.e(TAG, "Error deleting some data.");
                                        }
                                        mAccountManager.logout();
                                        // Marks the activity's own intent with LOGOUT set to true
                                        // and returns it as a RESULT_OK result, so the caller of
                                        // this activity can tell that a logout happened.
                                        if (activity.getIntent() != null) {
                                            activity.getIntent().putExtra("LOGOUT", true);
                                            activity.setResult(Activity.RESULT_OK, activity.getIntent());
                                        }
                                    }
                                });
                            }
                        },
                        null);
            }
        });
    }

    private boolean checkEmail(String email) {
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return Utils.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    private void saveTariffDetails() {
        // Empty or unparsable fields are stored as 0, as parseTariffField() returns.
        Preferences.setFloat(parseTariffField(etElectricityPrice), "electricity_price");
        Preferences.setFloat(parseTariffField(etElectricitySecondaryPrice), "electricity_price_secondary");
        Preferences.setFloat(parseTariffField(etGasPrice), "gas_price");
        Preferences.setFloat(parseTariffField(etGasCaloricValue), "gas_caloric_value_price");
        Preferences.setFloat(parseTariffField(etWaterPrice), "water_price");
    }

    /**
     * Empty text gives 0. Otherwise the default-locale NumberFormat parses the text, so "12.34" in
     * an English locale gives 12.34f. Any parse exception prints a stack trace and also yields 0.
     */
    private float parseTariffField(EditText editText) {
        if (editText.getText() == null || editText.getText().toString().isEmpty()) {
            return 0.00f;
        } else {
            float value = 0;
            try {
                NumberFormat format = NumberFormat.getNumberInstance();
                Number number = format.parse(editText.getText().toString());
                value = number.floatValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
    }

    // ======================================================
    //   OnClickListener implementation
    // ======================================================
    @Override
    public void onClick(View v) {
        // Compares by identity with the two buttons this fragment registered in initUI; any other
        // view is ignored.
        if (v == btnSignInSignOut) {
            signInSignOutButtonClicked();
        } else if (v == btnCreateAccount) {
            createAccountButtonClicked();
        }
    }

    /**
     * The same button logs out when a user is logged in and logs in otherwise. For a login,
     * validation must pass first. The dialog and mAwaitedStatus are set before tryToLogin, so a
     * reply handled in update or onResume finds them in place.
     */
    private void signInSignOutButtonClicked() {
        if (mAccountManager.isLoggedIn()) {
            // Logout button
            logout();
        } else {
            // Login button
            if (validation()) {
                final String email = etEmail.getText().toString();
                final String password = etPassword.getText().toString();
                mDialog = ProgressDialog.show(activity, "", getString(R.string.login_in_progress), true, false);
                mAwaitedStatus = AccountManager.AccountManagerFields.AccountManager_LocalAccountStatus;
                mAccountManager.tryToLogin(getActivity(), email, password);
            }
        }
    }

    /**
     * Either field being empty shows the fill-all-fields message. A malformed email shows the
     * format message. The method returns true only when both checks pass.
     */
    private boolean validation() {
        if (etPassword.getText() == null || etPassword.getText().toString().isEmpty() || etEmail.getText() == null || etEmail.getText().toString().isEmpty()) {
            Utils.showOKDialog(activity, null, getString(R.string.input_all_fields), getString(R.string.ok), null);
        } else if (!checkEmail(etEmail.getText().toString())) {
            Utils.showOKDialog(activity, null, getString(R.string.invalid_email_format), getString(R.string.ok), null);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Passes the typed email and password, empty or not, as extras to CreateAccountActivity under
     * the keys defined by CreateAccountFragment.
     */
    private void createAccountButtonClicked() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        Intent intent = new Intent(activity, CreateAccountActivity.class);
        intent.putExtra(CreateAccountFragment.INTENT_KEY_USER_EMAIL, email);
        intent.putExtra(CreateAccountFragment.INTENT_KEY_USER_PASSWORD, password);
        startActivity(intent);
    }
}
