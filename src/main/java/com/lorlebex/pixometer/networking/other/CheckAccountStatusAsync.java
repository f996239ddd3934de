/*
 * Background task that fetches the current user from the web service to learn whether the account
 * is active; on success it also stores the server's feature flags in preferences. Every failure
 * sets an error message and an activity verdict. A missing response, an authentication error or a
 * known network error count as inactive, while an unknown network error falls back to whether the
 * account was ever active. onPostExecute uses the failure callback whenever the model reports an
 * error.
 */
package com.lorlebex.pixometer.networking.other;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorlebex.pixometer.models.UserModel;
import com.lorlebex.pixometer.networking.WebService;
import com.lorlebex.pixometer.networking.WebServiceManager;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.networking.miscellaneous.UserAuthenticationException;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;
import com.lorlebex.pixometer.networking.reponses.UserResponseGET;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Preferences;

import java.net.HttpURLConnection;

/**
 * Check account status
 */
public class CheckAccountStatusAsync extends AsyncTask<Void, Void, UserModel> {
    private static final String TAG = CheckAccountStatusAsync.class.getSimpleName();

    private CheckAccountStatusCompleted mCheckCallback;

    private WebService mService;

    public CheckAccountStatusAsync(final Context context, final CheckAccountStatusCompleted checkCallback) {
        mService = new WebServiceManager(context);
        mCheckCallback = checkCallback;
    }

    @Override
    protected UserModel doInBackground(final Void... params) {
        // Fields left untouched by every branch keep this model's initial values.
        final UserModel model = new UserModel();
        try {
            final UserResponseGET response = mService.getUser();
            if (response == null) {
                // No user data received: treat as not active
                model.setIsActive(false);
                model.setErrorMessage("No connection to server");
            } else {
                model.setIsActive(response.isActive());
                model.setEmail(response.getEmail());

                // Feature flags are written only on a successful response, so failures keep the
                // last stored values.
                Preferences.setFeatureBarcodeReadingEnabled(response.isBarcodeReadingEnabled());
                Preferences.setFeatureNotesEnabled(response.isTakingNotesEnabled());
                Preferences.setFeatureExtendedMeterAttributesEnabled(response.isExtendedMeterAttributesEnabled());
            }
        } catch (UserAuthenticationException e) {
            // Authentication error is treated like a not active account
            model.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            model.setErrorMessage(e.getMessage());
            model.setIsActive(false);
        } catch (final NetworkException e) {
            Log.e(TAG, e.getMessage());
            model.setErrorMessage(e.getMessage());
            // For example, a DuplicateException (ALREADY_EXISTS) counts as inactive, while a
            // NetworkException built from just a message stays UNKNOWN and takes the fallback.
            if (e.getLorlebexErrorStatus() != LorlebexErrorStatus.UNKNOWN) {
                // Known error status: treat as not active
                model.setIsActive(false);
            } else {
                // Unknown error: fall back to whether the account was once active
                AccountManager accountManager = AccountManager.sharedInstance();
                // If no shared instance exists, isActive keeps the value the model was constructed
                // with.
                if (accountManager != null) {
                    final boolean wasActive = accountManager.accountWasOnceActive();
                    model.setIsActive(wasActive);
                }
            }
        }

        return model;
    }

    @Override
    protected void onPostExecute(final UserModel result) {
        super.onPostExecute(result);
        // The error message is passed as the failure callback's title argument.
        if (result.hasError()) {
            mCheckCallback.onCheckAccountStatusFailed(result.getErrorMessage(), result.isActive());
        } else {
            mCheckCallback.onCheckAccountStatusSuccess(result.getEmail(), result.isActive());
        }
    }

    /**
     * Callback.
     */
    public interface CheckAccountStatusCompleted {
        void onCheckAccountStatusSuccess(String email, boolean isActive);

        void onCheckAccountStatusFailed(String title, boolean isActive);
    }
}
