/*
 * Logs a user in off the main thread and hands the outcome to a callback supplied by the caller.
 * The constructor stores the credentials and builds a WebServiceManager. doInBackground calls
 * userAuthentication and turns the two exception types it catches into a UserModel carrying error
 * data instead of throwing. onPostExecute, which AsyncTask runs on the main thread, then picks
 * onLoginSuccess or one of two onLoginFailed variants. The task takes no parameters when executed.
 */
package com.lorlebex.pixometer.networking.other;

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

public class LoginAsync extends AsyncTask<Void, Void, UserModel> {

    private static final String TAG = LoginAsync.class.getSimpleName();

    private WebService mService;
    private Context mContext;
    private LoginCompleted mLoginCallback; // Interface instance
    private String mEmail;
    private String mPassword;

    public LoginAsync(Context context, String email, String password, LoginCompleted loginCallback){
        mContext = context;
        mEmail = email;
        mPassword = password;
        mService = new WebServiceManager(context);
        mLoginCallback = loginCallback;
    }

    @Override
    protected UserModel doInBackground(Void... voids) {
        try {
            UserModel userModel = mService.userAuthentication(mEmail, mPassword);
            userModel.setStatus(LorlebexErrorStatus.NO_ERROR);
            return userModel;
        } catch (UserAuthenticationException uae) {
            // wrong username or password
            UserModel userModel = new UserModel();
            // Rejected credentials are marked with response code 400 and the exception message
            // rather than with an error status.
            userModel.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
            userModel.setErrorMessage(uae.getMessage());
            return userModel;
        } catch (NetworkException e) {
            Log.e(TAG, e.getMessage());
            UserModel userModel = new UserModel();
            userModel.setErrorMessage(e.getMessage());
            LorlebexErrorStatus error = e.getLorlebexErrorStatus();
            // The exception may carry no status; a null one becomes UNKNOWN, so this branch never
            // leaves the model with a null status.
            if(error != null){
                userModel.setStatus(error);
            } else {
                userModel.setStatus(LorlebexErrorStatus.UNKNOWN);
            }
            return userModel;
        }
    }

    @Override
    protected void onPostExecute(UserModel userModel) {
        super.onPostExecute(userModel);

        // An error whose model reports isAuthenticated gets an empty display title, the model's
        // own message and true. Any other error gets the two fixed resource strings and false,
        // whatever message the model held.
        if (userModel.hasError()) {
            if(userModel.isAuthenticated()){
                mLoginCallback.onLoginFailed(userModel, "", userModel.getErrorMessage(),true);
            } else {
                mLoginCallback.onLoginFailed(userModel, mContext.getString(R.string.error_signing_in), mContext.getString(R.string.username_or_password_is_incorrect),false);
            }
        } else {
            // Only this path hands the entered email and password back to the callback.
            mLoginCallback.onLoginSuccess(userModel, mEmail, mPassword);
        }
    }


    // Interface to get results back when login is completed
    public interface LoginCompleted {
        // login did work
        void onLoginSuccess(UserModel userModel, String email, String password);

        // there was a problem during login. UserModel returned with error data
        void onLoginFailed(UserModel userModel, String displayMessage, String errorMessage, boolean authenticated);
    }
}
