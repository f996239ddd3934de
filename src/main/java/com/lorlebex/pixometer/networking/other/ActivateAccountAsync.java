/*
 * Background task that sends an activation Uri to the web service and reports the outcome through
 * a callback on the main thread. doInBackground always returns a model and folds any failure into
 * its error message. onPostExecute then picks one of three outcomes: success, failure while still
 * authenticated, or failure with a generic incorrect-token message.
 */
package com.lorlebex.pixometer.networking.other;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.UserModel;
import com.lorlebex.pixometer.networking.WebService;
import com.lorlebex.pixometer.networking.WebServiceManager;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.networking.miscellaneous.UserAuthenticationException;

import java.net.HttpURLConnection;

/**
 * Activate account
 */
public class ActivateAccountAsync extends AsyncTask<Void, Void, UserModel> {
    private static final String TAG = ActivateAccountAsync.class.getSimpleName();

    private Context mContext;
    private ActivateAccountCompleted mActivateCallback;

    private WebService mService;
    private Uri mUri;

    public ActivateAccountAsync(final Context context, final Uri uri, final ActivateAccountCompleted activateCallback) {
        mContext = context;
        mUri = uri;
        mService = new WebServiceManager(context);
        mActivateCallback = activateCallback;
    }

    @Override
    protected UserModel doInBackground(final Void... params) {
        final UserModel model = new UserModel();
        try {
            // A false result means the server rejected the token; it is recorded as an error
            // rather than thrown.
            boolean success = mService.userActivation(mUri);
            if (!success) {
                model.setErrorMessage(mContext.getString(R.string.activation_token_is_incorrect));
            }
        } catch (UserAuthenticationException e) {
            // This is the only branch that records a response code (400) alongside the message.
            model.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            model.setErrorMessage(e.getMessage());
        } catch (final NetworkException e) {
            Log.e(TAG, e.getMessage());
            model.setErrorMessage(e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + e.getCause());
            e.printStackTrace();
            model.setErrorMessage(e.getMessage());
        }

        return model;
    }

    @Override
    protected void onPostExecute(final UserModel result) {
        super.onPostExecute(result);
        if (result != null && !result.hasError()) {
            // Success passes empty strings for email and password, because activation works from
            // the Uri alone.
            mActivateCallback.onActivateAccountSuccess(result, "", "");
        } else if (result != null && result.isAuthenticated()) {
            // An error occured but still authenticated
            mActivateCallback.onActivateAccountFailed(mContext.getString(R.string.error_activating_account), result.getErrorMessage(), true);
        } else {
            // No result or not authenticated: let user know that the activation token is incorrect.
            mActivateCallback.onActivateAccountFailed(mContext.getString(R.string.error_activating_account),
                    mContext.getString(R.string.activation_token_is_incorrect), false);
        }
    }

    /**
     * Callback
     */
    public interface ActivateAccountCompleted {
        void onActivateAccountSuccess(UserModel response, String email, String password);

        void onActivateAccountFailed(String title, String message, boolean isAuthenticated);
    }

}
