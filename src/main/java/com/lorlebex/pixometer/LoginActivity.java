/*
 * Hosts the login fragment and is started for a result, so the opener gets REQUEST_CODE back in
 * onActivityResult. It keeps the soft keyboard hidden on entry, sends the user to MainActivity
 * when back is pressed at the task root, and passes Observer events on to its fragment.
 */
package com.lorlebex.pixometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.lorlebex.pixometer.base.BaseFragment;

import java.util.Observable;
import java.util.Observer;

public class LoginActivity extends FragmentActivity implements Observer {

    private static final String TAG = "LoginActivity";
    /**
     * Request code given to startActivityForResult; the opener compares it in onActivityResult.
     */
    public static final int REQUEST_CODE = 5500;

    private LoginFragment fragment;


    /**
     * Starts the activity for result with REQUEST_CODE
     *
     * @param activity Activity which opens this activity
     */
    public static void showActivity(Activity activity) {
        if (activity == null) throw new IllegalArgumentException("Context is null");
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        // After recreation the restored fragment, with the typed input, is kept.
        fragment = (LoginFragment) getFragmentManager().findFragmentById(R.id.content);
        if (fragment == null) {
            fragment = new LoginFragment();
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }


        // The keyboard stays hidden when the screen opens, until a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        setTitleAndBackButton(getString(R.string.title_account), true);
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // At the task root, back would close the app, so MainActivity is started and this screen
        // finished instead.
        if (!isTaskRoot()) {
            super.onBackPressed();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void update(final Observable o, final Object event) {
        // The base class handles the event first, then the fragment, if one is attached.
        super.update(o, event);
        if (fragment != null) {
            fragment.update(o, event);
        }
    }
}
