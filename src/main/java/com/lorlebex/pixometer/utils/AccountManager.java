/*
 * Holds the app's single account session. On first access it loads the stored e-mail and user from
 * Preferences. It starts async login, activation, account creation and status checks, and turns
 * their callbacks into two states: login state on this device and account state on the server.
 * Observers get an AccountManagerFields value naming what changed, and the private setters send
 * nothing when a value is unchanged. The request starters reset status fields directly, so
 * observers only hear the outcome from the callback. Failure callbacks keep the last message,
 * title and error status for callers to read.
 */
package com.lorlebex.pixometer.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorlebex.pixometer.models.UserModel;
import com.lorlebex.pixometer.networking.other.ActivateAccountAsync;
import com.lorlebex.pixometer.networking.other.CheckAccountStatusAsync;
import com.lorlebex.pixometer.networking.other.CreateAccountAsync;
import com.lorlebex.pixometer.networking.other.LoginAsync;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;

import java.util.Observable;

/**
 * Every notifying method calls setChanged first, because Observable's notifyObservers delivers
 * nothing without it.
 */
public class AccountManager extends Observable implements LoginAsync.LoginCompleted,
        ActivateAccountAsync.ActivateAccountCompleted, CreateAccountAsync.CreateAccountCompleted,
        CheckAccountStatusAsync.CheckAccountStatusCompleted {

    /**
     * Sent as the argument of notifyObservers so observers can tell which value changed.
     * RefreshFeatures goes out after logout and after every successful status check.
     */
    public enum AccountManagerFields {
        AccountManager_UserEmail,
        AccountManager_UserId,
        AccountManager_ApiToken,
        AccountManager_LocalAccountStatus,
        AccountManager_NetworkAccountStatus,
        AccountManager_RefreshFeatures,
    }

    /**
     * Set by the activation, creation and status-check callbacks. Unknown is also the value while
     * an activation or creation request is pending.
     */
    public enum Network_AccountStatus {
        Network_AccountStatus_Unknown,
        Network_AccountStatus_Active,
        Network_AccountStatus_InactiveOrDeleted,
        Network_AccountStatus_Error,
    }

    /**
     * LoggedIn means a non-empty token was present or a login or creation succeeded. Error follows
     * a failed login.
     */
    public enum Local_AccountStatus {
        Local_AccountStatus_Unknown,
        Local_AccountStatus_LoggedIn,
        Local_AccountStatus_LoggedOut,
        Local_AccountStatus_Error,
    }

    /**
     * Created lazily by sharedInstance.
     */
    private static AccountManager mInstance = null;
    private static final String TAG = "AccountManager";

    // account fields
    private String mUserEmail;

    /**
     * -1 means no user; the constructor and logout both use it.
     */
    private int mUserId;
    private String mApiToken;

    /**
     * Starts true and logout resets it to true. Only onCreateAccountSuccess sets it false, and a
     * network status of Active sets it back to true.
     */
    private boolean mAccountWasOnceActive = true;

    private Network_AccountStatus mNetworkAccountStatus = Network_AccountStatus.Network_AccountStatus_Unknown;
    private Local_AccountStatus mLocalAccountStatus = Local_AccountStatus.Local_AccountStatus_Unknown;

    // typed error messages
    private LorlebexErrorStatus mErrorStatus = LorlebexErrorStatus.UNKNOWN;
    /**
     * Failure callbacks overwrite these; no success callback here clears them.
     */
    private String mErrorMessage = null;
    private String mErrorTitle = null;

    // singleton
    private AccountManager() {
        // No observer can be registered while the private constructor runs, so notifications from
        // the setters below reach nobody.
        mUserId = -1;
        mUserEmail = null;
        mApiToken = null;

        // load the stored e-mail address
        setUserEmail(Preferences.getEmail());

        // load the stored user
        UserModel user = Preferences.getUser();

        // The stored token alone decides the login state. For example, a token of "" gives
        // LoggedOut and leaves mApiToken null, since setApiToken ignores empty tokens.
        if (user != null) {
            // fetch active status from the user
            mAccountWasOnceActive = user.wasOnceActive();

            setUserId(user.getUserId());
            String token = user.getToken();
            setApiToken(token);

            setLocalAccountStatus((token != null && !token.isEmpty()) ? Local_AccountStatus.Local_AccountStatus_LoggedIn : Local_AccountStatus.Local_AccountStatus_LoggedOut);
        } else {
            setLocalAccountStatus(Local_AccountStatus.Local_AccountStatus_LoggedOut);
        }
    }

    /**
     * The first call builds the instance from Preferences; later calls return the same object.
     */
    public static AccountManager sharedInstance() {
        if (mInstance == null) {
            mInstance = new AccountManager();
        }

        return mInstance;
    }

    // private setter
    private void setUserEmail(String userEmail) {
        // A null value never clears the e-mail, and an equal value skips both the preference write
        // and the notification.
        if (userEmail == null || userEmail.equals(this.mUserEmail)) {
            return;
        }

        this.mUserEmail = userEmail;
        Preferences.setEmail(mUserEmail);

        setChanged();
        notifyObservers(AccountManagerFields.AccountManager_UserEmail);
    }

    /**
     * An unchanged status sends no notification; the status is kept in memory only.
     */
    private void setLocalAccountStatus(Local_AccountStatus status) {
        if (status == this.mLocalAccountStatus) {
            return;
        }

        this.mLocalAccountStatus = status;

        setChanged();
        notifyObservers(AccountManagerFields.AccountManager_LocalAccountStatus);
    }

    private void setNetworkAccountStatus(Network_AccountStatus status) {
        if (status == this.mNetworkAccountStatus) {
            return;
        }

        this.mNetworkAccountStatus = status;

        setChanged();
        notifyObservers(AccountManagerFields.AccountManager_NetworkAccountStatus);

        // Observers hear about the new status first; then the flag is persisted without a
        // notification of its own.
        if (mNetworkAccountStatus ==  Network_AccountStatus.Network_AccountStatus_Active) {
            // make sure "was once active" is correct
            setAccountWasOnceActive(true);
        }
    }

    /**
     * The stored user is read, updated and written back. Without a stored user, only the in-memory
     * id changes.
     */
    private void setUserId(int userId) {
        if (userId == this.mUserId) {
            return;
        }

        this.mUserId = userId;
        UserModel user =  Preferences.getUser();

        if (user != null) {
            user.setUserId(userId);
            Preferences.setUser(user);
        }

        setChanged();
        notifyObservers(AccountManagerFields.AccountManager_UserId);
    }

    /**
     * Null or empty tokens are ignored, so this setter cannot clear the token; logout clears
     * mApiToken directly.
     */
    private void setApiToken(String token) {
        if (token == null || token.isEmpty()) {
            return;
        }

        this.mApiToken = token;
        UserModel user =  Preferences.getUser();

        if (user != null) {
            user.setToken(mApiToken);
            Preferences.setUser(user);
        }

        setChanged();
        notifyObservers(AccountManagerFields.AccountManager_ApiToken);
    }

    /**
     * Persists the flag into the stored user but notifies no observer.
     */
    private void setAccountWasOnceActive(boolean active) {
        if (active == this.mAccountWasOnceActive) {
            return;
        }

        this.mAccountWasOnceActive = active;

        UserModel user = Preferences.getUser();

        if (user != null) {
            user.setWasOnceActive(mAccountWasOnceActive);
            Preferences.setUser(user);
        }
    }

    /**
     * Sends no notification; callers read the value through getErrorStatus.
     */
    private void setLorlebexErrorStatus(LorlebexErrorStatus errorStatus) {
        this.mErrorStatus = errorStatus;
    }

    // public getter
    public int getUserId() {
        return mUserId;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public String getApiToken() {
        return mApiToken;
    }

    public Network_AccountStatus getNetworkAccountStatus() {
        return mNetworkAccountStatus;
    }

    public boolean accountWasOnceActive() {
        return mAccountWasOnceActive;
    }

    public Local_AccountStatus getLocalAccountStatus() {
        return mLocalAccountStatus;
    }

    /**
     * Only LoggedIn counts, so this returns false while a login is pending (Unknown) or has failed
     * (Error).
     */
    public boolean isLoggedIn() {
        return getLocalAccountStatus() == Local_AccountStatus.Local_AccountStatus_LoggedIn;
    }

    public LorlebexErrorStatus getErrorStatus() {
        return mErrorStatus;
    }

    public String getLastErrorMessage() {
        return mErrorMessage;
    }

    public String getLastErrorTitle() {
        return mErrorTitle;
    }

    // public methods
    public boolean tryToLogin(Context context, String email, String password) {
        // A false return means no request was started. The outcome of a started request reaches
        // callers only through observer notifications.
        if (null == email || email.isEmpty() || null == password || password.isEmpty()) {
            return false;
        }

        // Already logged in: no new request is sent and nothing changes.
        if (mLocalAccountStatus == Local_AccountStatus.Local_AccountStatus_LoggedIn) {
            return false;
        }

        setUserEmail(email);

        // Assigned directly, so no notification is sent. Because the field now differs from
        // LoggedIn and Error, the callback's setLocalAccountStatus always notifies.
        mLocalAccountStatus = Local_AccountStatus.Local_AccountStatus_Unknown;

        // Runs asynchronously with this object as listener. The result arrives in onLoginSuccess
        // or onLoginFailed.
        LoginAsync loginAsync = new LoginAsync(context, email, password, this);
        loginAsync.execute();

        return true;
    }

    public void logout() {
        // These are assigned directly because setApiToken ignores null. No UserId or ApiToken
        // notification is sent.
        mUserId = -1;
        mApiToken = null;

        // Removes the stored user, so the setters' write-backs to Preferences do nothing until a
        // user is stored again.
        Preferences.setUser(null);

        // Each setter notifies only if its status actually changes, but RefreshFeatures below is
        // always sent.
        setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_Unknown);
        setLocalAccountStatus(Local_AccountStatus.Local_AccountStatus_LoggedOut);
        // In memory only; the stored user is already gone.
        mAccountWasOnceActive = true;

        setChanged();
        notifyObservers(AccountManagerFields.AccountManager_RefreshFeatures);
    }

    // login completed success callback
    @Override
    public void onLoginSuccess(UserModel user, String email, String message) {
        // store the logged-in user in the preferences
        Preferences.setUser(user);

        // The user is stored first so setUserId and setApiToken find it and update that same
        // record.
        setUserEmail(email);
        setUserId(user.getUserId());
        setApiToken(user.getToken());
        // Set last, so observers reacting to LocalAccountStatus already see the new e-mail, id and
        // token.
        setLocalAccountStatus(Local_AccountStatus.Local_AccountStatus_LoggedIn);
    }

    /**
     * Takes the error status from the returned user and moves the local status to Error.
     * mErrorTitle is left unchanged.
     */
    @Override
    public void onLoginFailed(UserModel user, String email, String message, boolean abortTransmission) {
        DebugLog.d(TAG, "Login failed: " + email + " message:" + message);
        mErrorMessage = message;

        setLorlebexErrorStatus(user.getStatus());
        setLocalAccountStatus(Local_AccountStatus.Local_AccountStatus_Error);
    }

    /**
     * Returns false without a uri, or when the account is already known to be Active.
     */
    public boolean tryToActivateAccount(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }

        if (mNetworkAccountStatus == Network_AccountStatus.Network_AccountStatus_Active) {
            return false;
        }

        // Reset without notification, so the callback's Active or Error always counts as a change
        // and notifies.
        mNetworkAccountStatus = Network_AccountStatus.Network_AccountStatus_Unknown;

        ActivateAccountAsync activateAccountAsync = new ActivateAccountAsync(context, uri, this);
        activateAccountAsync.execute();

        return true;
    }

    /**
     * Without a stored user, the account is marked active but the device stays logged out. With
     * one, only its status and flag are updated before the status changes to Active.
     */
    @Override
    public void onActivateAccountSuccess(UserModel user, String title, String message) {
        UserModel fileUser = Preferences.getUser();

        if (fileUser == null) {
            setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_Active);
            setLocalAccountStatus(Local_AccountStatus.Local_AccountStatus_LoggedOut);
        } else {
            // update only the status of the stored user
            fileUser.setStatus(user.getStatus());
            fileUser.setWasOnceActive(mAccountWasOnceActive);

            Preferences.setUser(fileUser);
            // setNetworkAccountStatus reads the user just written and, through
            // setAccountWasOnceActive, stores true in it when the flag was false.
            setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_Active);
            mAccountWasOnceActive = true;
        }
    }

    /**
     * Keeps title and message for getLastErrorTitle and getLastErrorMessage, then notifies a
     * network Error.
     */
    @Override
    public void onActivateAccountFailed(String title, String message, boolean abortTransmission) {
        Log.e(TAG, "Activate Account failed: " + title + " message:" + message);

        mErrorMessage = message;
        mErrorTitle = title;

        setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_Error);
    }

    /**
     * Unlike tryToLogin, this proceeds even when a user is already logged in.
     */
    public boolean tryToCreateAccount(Context context, String email, String password) {
        // check if email or password are empty, if they are, return false and do nothing
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return false;
        }

        setUserEmail(email);
        // Both statuses are reset without notification; onCreateAccountFailed restores the local
        // one.
        mNetworkAccountStatus = Network_AccountStatus.Network_AccountStatus_Unknown;
        mLocalAccountStatus = Local_AccountStatus.Local_AccountStatus_Unknown;

        CreateAccountAsync createAccountAsync = new CreateAccountAsync(context, email, password, this);
        createAccountAsync.execute();

        // success and failure is handled in the completed callback
        return true;
    }

    @Override
    public void onCreateAccountSuccess(UserModel user, String title, String message) {
        // A new account starts as never active. The flag is saved together with the whole returned
        // user, so setAccountWasOnceActive is not needed here.
        mAccountWasOnceActive = false;

        user.setWasOnceActive(mAccountWasOnceActive);
        Preferences.setUser(user);

        // The user is already stored, so these setters update that record. Observers then hear
        // InactiveOrDeleted followed by LoggedIn.
        setUserId(user.getUserId());
        setApiToken(user.getToken());
        setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted);
        setLocalAccountStatus(Local_AccountStatus.Local_AccountStatus_LoggedIn);
    }

    @Override
    public void onCreateAccountFailed(String title, String message, boolean abortTransmission) {
        Log.e(TAG, "Create Account failed: " + title + " message:" + message);

        mErrorTitle = title;
        mErrorMessage = message;
        // Nothing changed locally: the status reset in tryToCreateAccount goes back, without
        // notification, to what the token held before says.
        mLocalAccountStatus = mApiToken != null ? Local_AccountStatus.Local_AccountStatus_LoggedIn : Local_AccountStatus.Local_AccountStatus_LoggedOut;

        // The Error status is notified, while the restored local status sends nothing.
        setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_Error);
    }

    /**
     * A check is only started for a logged-in device; otherwise this returns false.
     */
    public boolean checkAccountStatus(Context context) {
        if (mLocalAccountStatus != Local_AccountStatus.Local_AccountStatus_LoggedIn) {
            return false;
        }

        CheckAccountStatusAsync checkAccountStatusAsync = new CheckAccountStatusAsync(context, this);
        checkAccountStatusAsync.execute();

        return true;
    }

    /**
     * isActive picks Active or InactiveOrDeleted. RefreshFeatures is sent even when the status did
     * not change.
     */
    @Override
    public void onCheckAccountStatusSuccess(String message, boolean isActive) {
        if (isActive) {
            setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_Active);
        } else {
            setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted);
        }

        setChanged();
        notifyObservers(AccountManagerFields.AccountManager_RefreshFeatures);
    }

    @Override
    public void onCheckAccountStatusFailed(String message, boolean isActive) {
        // the account is only considered inactive or deleted if the failure does not flag it as possibly active
        Log.e(TAG, "Error checking account status: " + message);

        // Unlike the success path, no RefreshFeatures is sent. For example, a failure with
        // isActive false on an Active account notifies InactiveOrDeleted only.
        if (!isActive) {
            setNetworkAccountStatus(Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted);
        }
    }
}
