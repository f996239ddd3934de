/*
 * Exercises the login screen against the meter service run by MeterServiceRule. The cases are a
 * good login, an answer arriving while the screen is paused, typed input across a recreate, a
 * wrong password, an unknown and an inactive account, and logging out from a list that holds one
 * synced meter. The signIn helpers type the credentials and press the login button. They then wait
 * until AccountManager's local status leaves Unknown and any sync pass has ended, so each
 * assertion sees a finished login. Dialog checks read the latest dialog's title and message
 * through its Robolectric shadow.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;

import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.DemoMeters;
import com.lorlebex.pixometer.utils.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Log in and log out from the account screen against the meter service replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Before each test the rule resets the app's statics, starts the service and points the app at
     * it. After the test it runs the queued background work out and stops the service.
     */
    @Rule
    public MeterServiceRule service = new MeterServiceRule();

    @Before
    public void grantStorage() {
        // Each test starts with write permission to external storage already granted to the
        // application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private LoginActivity signIn(String email, String password) throws Exception {
        // setup takes the fresh screen through create, start and resume; this variant never pauses
        // it while waiting.
        return signIn(Robolectric.buildActivity(LoginActivity.class).setup(), email, password, false);
    }

    /** As above; with pauseWhileWaiting the screen is in the background when the answer comes. */
    private LoginActivity signIn(ActivityController<LoginActivity> screen, String email, String password, boolean pauseWhileWaiting) throws Exception {
        LoginActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        // The press sends the request. With pauseWhileWaiting the screen is paused right after, so
        // the answer reaches a paused activity.
        activity.findViewById(R.id.btnLoginLogout).performClick();
        if (pauseWhileWaiting) screen.pause();
        // Unknown means no answer yet; any other status, success or failure, ends the wait.
        // waitFor runs the main looper in between, for up to thirty seconds.
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.sharedInstance().getLocalAccountStatus() != AccountManager.Local_AccountStatus.Local_AccountStatus_Unknown;
            }
        });
        // A sync pass the login may have started is waited out, so its database work cannot
        // overlap the assertions.
        service.waitForSync();
        return activity;
    }

    private static AlertDialog dialog() {
        // getLatestDialog answers the most recent dialog of any kind; the cast expects it to be an
        // AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void logsInFromTheAccountScreenAndSyncs() throws Exception {
        // The account is registered and activated on the service, so this login succeeds.
        service.createActiveAccount("anna@example.com", "secret123");
        LoginActivity activity = signIn("anna@example.com", "secret123");

        assertTrue(AccountManager.sharedInstance().isLoggedIn());
        assertEquals("anna@example.com", Preferences.getEmail());
        // A non-empty token and a stored user_hash show that the answer was saved in preferences;
        // the button now offers Log out.
        assertTrue(Preferences.getUser().getToken().length() > 0);
        assertEquals("Log out", ((Button) activity.findViewById(R.id.btnLoginLogout)).getText().toString());
        assertNotNull(Preferences.getString("user_hash"));
    }

    @Test
    public void aLoginAnswerThatArrivesWhileTheScreenIsPausedShowsOnReturn() throws Exception {
        service.createActiveAccount("anna@example.com", "secret123");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // The service answers while the screen is paused, and resuming it must still apply that
        // answer to the button.
        signIn(screen, "anna@example.com", "secret123", true);
        screen.resume();

        assertEquals("Log out", ((Button) screen.get().findViewById(R.id.btnLoginLogout)).getText().toString());
    }

    @Test
    public void theTypedInputSurvivesARecreatedScreen() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.etEmail)).setText("anna@example.com");
        // recreate destroys the activity and builds a new one from its saved instance state, so
        // the email must come back from that state.
        screen.recreate();

        assertEquals("anna@example.com", ((EditText) screen.get().findViewById(R.id.etEmail)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServiceMessage() throws Exception {
        service.createActiveAccount("anna@example.com", "secret123");
        // The service rejects this password, and the dialog must show the service's own message
        // text.
        signIn("anna@example.com", "wrong-pass");

        assertFalse(AccountManager.sharedInstance().isLoggedIn());
        assertEquals("Login failed", title(dialog()));
        assertEquals("The password is wrong.", message(dialog()));
    }

    @Test
    public void anUnknownAccountOffersToCreateIt() throws Exception {
        // No account was created for this address, so the service answers that it is unknown.
        LoginActivity activity = signIn("new@example.com", "secret123");

        assertEquals("Unknown account", title(dialog()));
        // The positive button starts the sign-up screen. The typed address and password are passed
        // on as user_mail and user_pass.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("new@example.com", create.getStringExtra("user_mail"));
        assertEquals("secret123", create.getStringExtra("user_pass"));
    }

    @Test
    public void anInactiveAccountIsExplained() throws Exception {
        // register never opens the activation link, so the account stays inactive and the login is
        // refused.
        service.register("late@example.com", "secret123");
        signIn("late@example.com", "secret123");

        assertFalse(AccountManager.sharedInstance().isLoggedIn());
        assertEquals("Account not activated", title(dialog()));
    }

    @Test
    public void logOutWipesTheLocalDataAndTellsTheMeterList() throws Exception {
        service.createActiveAccount("anna@example.com", "secret123");
        // The login goes through AccountManager directly. Then one electricity meter with id E-1
        // is created on the service under the new token.
        service.logIn("anna@example.com", "secret123");
        service.api("POST", "meters/", "{\"physical_medium\":\"electricity\",\"physical_unit\":\"kWh\",\"meter_id\":\"E-1\"}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for status Active and then for the sync pass lets the meter reach the database,
        // and the list must then hold exactly that one row.
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_Active);
        service.waitForSync();
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.rvMeters);
        MeterServiceRule.waitForRows(list, 1);

        // The account menu item starts LoginActivity. Its intent builds that screen while main is
        // paused behind it.
        shadowOf(main.get()).clickMenuItem(R.id.action_account);
        Intent account = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, account).setup().get();
        activity.findViewById(R.id.btnLoginLogout).performClick();
        assertEquals("Log out?", title(dialog()));
        // Confirming the "Log out?" dialog logs out.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(AccountManager.sharedInstance().isLoggedIn());
        assertNull(Preferences.getUser());
        // After logout no user is stored, the local meter table is empty and the result intent
        // carries LOGOUT as true.
        assertEquals(0, service.meters().size());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("LOGOUT", false));
        // The login screen's result is handed back to main, which is then resumed. Logged out, its
        // list must fill with as many rows as DemoMeters lists for this context.
        shadowOf(main.get()).receiveResult(account, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.resume();
        MeterServiceRule.waitForRows(list, DemoMeters.getDemoMeterModels(service.context()).size());
    }
}
