/*
 * Background task that registers a new account with email and password and reports to a callback.
 * On success the service's own UserModel is returned. Network failures become a model carrying an
 * error message, with the ALREADY_EXISTS status mapped to a localized already-registered text.
 * onPostExecute reports success with the original credentials, or failure with either the server
 * message or a generic sign-in error.
 */
package com.lorlebex.pixometer.networking.other;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.UserModel;
import com.lorlebex.pixometer.networking.WebService;
import com.lorlebex.pixometer.networking.WebServiceManager;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.networking.miscellaneous.UserAuthenticationException;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;

import java.net.HttpURLConnection;

/**
 * Create account
 */
public class CreateAccountAsync extends AsyncTask<Void, Void, UserModel> {
    private static final String TAG = CreateAccountAsync.class.getSimpleName();

    private Context mContext;
    private CreateAccountCompleted mCreateCallback;

    private WebService mService;
    private String mEmail;
    private String mPassword;
    private ProgressDialog mDialog;

    public CreateAccountAsync(final Context context, final String email, final String password,
            final CreateAccountCompleted createCallback) {
        mContext = context;
        mEmail = email;
        mPassword = password;
        mService = new WebServiceManager(context);
        mCreateCallback = createCallback;
    }

    @Override
    protected UserModel doInBackground(final Void... params) {
        UserModel response;

        try {
            // The service result is passed on unchanged, so an error it carries without throwing
            // is also handled in onPostExecute.
            response = mService.userRegistration(mEmail, mPassword);
        } catch (UserAuthenticationException e) {
            response = new UserModel();
            response.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            response.setErrorMessage(e.getMessage());
        } catch (final NetworkException e) {
            Log.e(TAG, e.getMessage());
            response = new UserModel();
            // The localized message is the default; only the duplicate case replaces it.
            String message = e.getLocalizedMessage();

            // DuplicateException's constructors set this status, and since it is not a
            // UserAuthenticationException, a duplicate registration arrives through this branch.
            if (e.getLorlebexErrorStatus() == LorlebexErrorStatus.ALREADY_EXISTS) {
                // User account is already existing
                message = mContext.getString(R.string.error_account_already_registered);
            }

            response.setErrorMessage(message);
        }

        return response;
    }

    @Override
    protected void onPostExecute(final UserModel result) {
        super.onPostExecute(result);

        // When authenticated, the caller gets an empty title and the stored message. Otherwise
        // both are replaced by fixed texts, so the already-registered text from above reaches the
        // caller only when isAuthenticated holds.
        if (result.hasError()) {
            // An error occured
            if (result.isAuthenticated()) {
                // But still authenticated
                mCreateCallback.onCreateAccountFailed("", result.getErrorMessage(), true);
            } else {
                // Not authenticated
                mCreateCallback.onCreateAccountFailed(mContext.getString(R.string.error_signing_in),
                        mContext.getString(R.string.username_or_password_is_incorrect), false);
            }
        } else {
            // No error was returned
            mCreateCallback.onCreateAccountSuccess(result, mEmail, mPassword);
        }
    }

    /**
     * Callback
     */
    public interface CreateAccountCompleted {
        void onCreateAccountSuccess(UserModel response, String email, String password);

        void onCreateAccountFailed(String title, String message, boolean isAuthenticated);
    }

}
