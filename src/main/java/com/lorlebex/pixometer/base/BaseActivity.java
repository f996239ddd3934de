/*
 * Base for the app's activities. While an activity is resumed it sits in a static list, so code on
 * any thread can make every visible screen reload its data or update its progress indicator. Each
 * resumed activity also observes the shared AccountManager. An inactive account starts an alarm
 * that polls the account status. An activated account stops polling, starts the update service
 * after asking for storage permission, and announces the first activation in a dialog. A small
 * runtime-permission helper stores one pair of callbacks until onRequestPermissionsResult runs one
 * of them.
 */
package com.lorlebex.pixometer.base;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.service.PollAccountStatusAlarm;
import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseActivity extends AppCompatActivity implements Initializable, Observer {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this code
     * itself and passes any other code to the superclass.
     */
    private static final int PERMISSIONS_REQUEST = 42;
    /**
     * Holds only resumed activities: onResume adds and onPause removes. It is a static list, so it
     * is shared by the whole process.
     */
    private static List<BaseActivity> observers = new CopyOnWriteArrayList<>();
    /**
     * A static flag shared by all activities, so an activity resumed later still shows the current
     * progress state.
     */
    public static boolean showProgress = false;
    private AccountManager mAccountManager = null;
    private Dialog mDialog = null;
    PollAccountStatusAlarm mAlarm = null;
    /**
     * Only one pending pair of callbacks is kept. A new request made before the result arrives
     * replaces the earlier pair.
     */
    private Runnable startAfterGotPermission;
    private Runnable startAfterGotRejected;

    /**
     * May be called from any thread. Reloads data on the UI thread of every resumed activity. The
     * list is copied on write, so resumes and pauses on the UI thread never disturb a loop here.
     */
    public static void notifyObservers() {

        for (final BaseActivity activity : observers)
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.initData();
                    }
                });
    }

    /**
     * The flag is set first, so each activity's queued progressVisibility call reads the new
     * value.
     */
    public static void setIndeterminateProgress(boolean visible) {
        showProgress = visible;
        for (final BaseActivity activity : observers)
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressVisibility();
                    }
                });
    }

    /**
     * Subclasses can override this to show progress in their own views instead of the window
     * indicator.
     */
    protected void progressVisibility() {
        setProgressBarIndeterminateVisibility(showProgress);
    }

    /**
     * The toolbar becomes the action bar only if the layout has one. Without it, the theme's
     * action bar is used, if there is one.
     */
    public void setTitleAndBackButton(String title, boolean activateBackButton) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more_vert_white_24dp));
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionbar.setTitle(title);
            actionbar.setDisplayHomeAsUpEnabled(activateBackButton);
        }
    }

    public void setTitle(String title) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setTitle(title);
    }

    /**
     * Empty hook that update runs on the UI thread when the AccountManager reports refreshed
     * features.
     */
    public void refresh() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the shared instance is kept here. Subscribing to it waits until onResume.
        mAccountManager = AccountManager.sharedInstance();

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
// Kill Activity when home pressed
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The activity is registered before initData below, so a notifyObservers call made during
        // loading also reaches it.
        observers.add(this);

        if (mAccountManager != null) {
            mAccountManager.addObserver(this);

            // An unknown status starts a check, and an inactive status restarts the polling
            // stopped in onPause. An active status needs nothing here.
            switch (mAccountManager.getNetworkAccountStatus()) {
                case Network_AccountStatus_Unknown:
                    mAccountManager.checkAccountStatus(getBaseContext());
                    break;
                case Network_AccountStatus_InactiveOrDeleted:
                    startAccountStatusPolling();
                    break;
            }
        }
        // Both run on every resume, so the screen matches changes made while it was paused.
        progressVisibility();
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        observers.remove(this);

        if (mAccountManager != null) {
            mAccountManager.deleteObserver(this);
        }
        // Polling runs only while an activity is in front. onResume starts it again if the account
        // is still inactive.
        stopAccountStatusPolling();
    }

    private void startAccountStatusPolling() {
        // An existing alarm is reused, so repeated status notifications do not create a second
        // alarm object.
        if (mAlarm == null) {
            mAlarm = new PollAccountStatusAlarm();
        }

        mAlarm.startAlarm(getBaseContext());
    }

    private void stopAccountStatusPolling() {
        if (mAlarm != null) {
            mAlarm.stopAlarm(getBaseContext());
            // Cleared so the next start creates a fresh alarm.
            mAlarm = null;
        }
    }

    /**
     * Observer delegate function.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only two AccountManager fields get a reaction: a change of network account status, and a
        // request to refresh features.
        if (observable instanceof AccountManager) {
            if (data != null && data instanceof AccountManager.AccountManagerFields) {

                switch ((AccountManager.AccountManagerFields) data) {

                    case AccountManager_NetworkAccountStatus: {

                        /* Dismiss any dialog that is still showing */
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }

                        switch (mAccountManager.getNetworkAccountStatus()) {

                            case Network_AccountStatus_InactiveOrDeleted: {
                                startAccountStatusPolling();
                                break;
                            }

                            case Network_AccountStatus_Active: {
                                handleAccountActivation();
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            // refresh is posted to the UI thread because this callback may arrive on another
            // thread.
            if ((data != null) && (data.equals(AccountManager.AccountManagerFields.AccountManager_RefreshFeatures))) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });

            }
        }
    }

    private void handleAccountActivation() {
        stopAccountStatusPolling();
        // The update service starts whether storage permission is granted or refused. The
        // permission prompt only delays it.
        startAfterGotPermission(new Runnable() {
            @Override
            public void run() {
                UpdateService.startService(BaseActivity.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                UpdateService.startService(BaseActivity.this);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The activation dialog appears only when the account has never been active before. Its
        // text depends on whether the user is logged in.
        if (!mAccountManager.accountWasOnceActive()) {

            if (mAccountManager.isLoggedIn()) {
                Utils.showOKDialog(
                        this,
                        getString(R.string.dialog_activation_successful_title),
                        getString(R.string.dialog_activation_successful_message),
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                Utils.showOKDialog(
                        this,
                        getString(R.string.dialog_activation_successful_but_logged_out_title),
                        getString(R.string.dialog_activation_successful_but_logged_out_message),
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }
    }

    /**
     * Variant with no rejection callback, so a refusal only shows the snackbar.
     */
    public void startAfterGotPermission(Runnable runnable, String... permissions) {
        startAfterGotPermission(runnable, null, permissions);
    }

    public void startAfterGotPermission(final Runnable startAfterGotPermission, final Runnable startAfterGotRejected, final String... permissionToGet) {
        final List<String> requestedPermissions = new ArrayList<>();
        boolean gotAllPermissions = true;
        // Only permissions not yet granted are collected and requested. An empty list counts as
        // all granted, so the callback runs at once.
        for (String permission : permissionToGet) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(permission);
                gotAllPermissions = false;
            }
        }
        if (gotAllPermissions) {
            // nothing to do, user already allowed all permissions
            if (startAfterGotPermission != null)
                startAfterGotPermission.run();

        } else {
            // Callbacks are stored only when a request will be made. The immediate path above
            // leaves earlier pending callbacks untouched.
            this.startAfterGotPermission = startAfterGotPermission;
            this.startAfterGotRejected = startAfterGotRejected;
            String message = null;
            // Rationale text is gathered only for permissions the system says need one. For
            // example, camera and storage both needing it gives the intro, a blank line, the
            // camera text, a blank line, then the storage text.
            for (final String permission : requestedPermissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    if (message == null) {
                        message = getString(R.string.permission_request_intro);
                    }
                    message += "\n\n" + getString(getTextFromPermission(permission));
                }
            }
            if (message == null) {
                // no dialog needed to get permission
                ActivityCompat.requestPermissions(this, requestedPermissions.toArray(new String[requestedPermissions.size()]), PERMISSIONS_REQUEST);
            } else {
                // The request is sent only after the user dismisses the rationale dialog with OK.
                Utils.showOKDialog(this, getString(R.string.permission_request_title), message,
                        getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(BaseActivity.this, requestedPermissions.toArray(new String[requestedPermissions.size()]), PERMISSIONS_REQUEST);

                            }
                        });
            }
        }
    }

    /**
     * Maps a permission to its rationale text. Any permission not listed gets the generic text.
     */
    private int getTextFromPermission(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA :
                return R.string.permission_camera_rationale;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission_group.STORAGE:
                return R.string.permission_storage_rationale;
        }
        return R.string.permissions_needed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Success needs at least one result with every result granted. An empty array,
                // such as from a cancelled request, counts as a refusal.
                boolean permissionGranted = false;
                if (grantResults.length > 0)
                    permissionGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED)
                        permissionGranted = false;
                }
                if (permissionGranted) {
                    if (startAfterGotPermission != null) {
                        startAfterGotPermission.run();
                        // Only the callback that ran is cleared. The other one stays stored until
                        // the next request replaces it.
                        startAfterGotPermission = null;
                    }
                } else {
                    Utils.showSnackBar(getWindow().getDecorView(), getString(R.string.permissions_not_granted));
                    if (startAfterGotRejected != null) {
                        startAfterGotRejected.run();
                        startAfterGotRejected = null;
                    }

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
