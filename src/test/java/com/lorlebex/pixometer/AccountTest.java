/*
 * Drives account creation, activation, syncing, feature flags, tariff prices and stale tokens
 * through the real screens and the AccountManager singleton, against the meter service that
 * MeterServiceRule runs. Each test starts the work from a screen or directly, then blocks in the
 * rule's wait helpers until a network status, a sync or list rows arrive. Only after that does it
 * assert on Preferences, Module, dialogs and toasts. Dialogs are looked up as the latest one
 * shown, so each lookup must follow the step that opens the dialog it wants.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.UserModel;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Module;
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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Creating and activating an account, its status and feature flags, and the tariff prices of the
 * account screen, against the meter service replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The rule supplies the server handle, the API calls, login and sync, and the waits used by
     * every test.
     */
    @Rule
    public MeterServiceRule service = new MeterServiceRule();

    @Before
    public void grantStorage() {
        // Granted to the application before each test, so every screen starts with write access to
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Fills in the register screen, confirms the e-mail dialog and waits for the answer. */
    private static CreateAccountActivity register(String email, AccountManager.Network_AccountStatus answer) throws Exception {
        return register(Robolectric.buildActivity(CreateAccountActivity.class).setup(), email, answer, false);
    }

    /** As above; with pauseWhileWaiting the screen is in the background when the answer comes. */
    private static CreateAccountActivity register(ActivityController<CreateAccountActivity> screen, String email, AccountManager.Network_AccountStatus answer, boolean pauseWhileWaiting) throws Exception {
        CreateAccountActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText("secret123");
        ((EditText) activity.findViewById(R.id.etRepeatPassword)).setText("secret123");
        // The register button opens a confirmation dialog first; only its positive button sends
        // the request.
        activity.findViewById(R.id.btnRegister).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pausing after the request is sent and before the answer arrives puts the screen in the
        // background when the reply comes.
        if (pauseWhileWaiting) screen.pause();
        // Returns once AccountManager reports the expected status.
        MeterServiceRule.waitForNetworkStatus(answer);
        return activity;
    }

    @Test
    public void createsAnAccountFromTheRegisterScreen() throws Exception {
        // A new registration answers InactiveOrDeleted: the account exists but is not activated
        // yet.
        CreateAccountActivity activity = register("new@example.com", AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted);

        assertNotNull(service.server.getActivationLink("new@example.com"));
        assertTrue(AccountManager.sharedInstance().isLoggedIn());
        // Logged in yet never active: wasOnceActive turns true only after the activation link, as
        // the activation test shows.
        assertFalse(Preferences.getUser().wasOnceActive());
        assertEquals("Check your e-mail", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the button's handler, which starts the login screen.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAnswerThatArrivesWhileTheRegisterScreenIsPausedShowsOnReturn() throws Exception {
        ActivityController<CreateAccountActivity> screen = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        register(screen, "new@example.com", AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted, true);
        // The dialog only appears after resuming, although the answer came while the screen was
        // paused.
        screen.resume();

        assertEquals("Check your e-mail", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void theRegisterFormKeepsItsInputWhenTheScreenIsRecreated() throws Exception {
        ActivityController<CreateAccountActivity> screen = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.etEmail)).setText("new@example.com");
        // recreate goes through saving and restoring the instance state, so the text must survive
        // the loss of the first activity.
        screen.recreate();

        assertEquals("new@example.com", ((EditText) screen.get().findViewById(R.id.etEmail)).getText().toString());
    }

    @Test
    public void theActivationLinkActivatesTheAccountAndSyncs() throws Exception {
        // Creating the account through AccountManager skips the form and its dialogs.
        AccountManager.sharedInstance().tryToCreateAccount(service.context(), "new@example.com", "secret123");
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted);

        // The link opens the login screen as an ACTION_VIEW intent, as a mail app would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(service.server.getActivationLink("new@example.com")));
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_Active);
        // Waits for the sync that follows activation before the hashes are compared.
        service.waitForSync();

        assertTrue(Preferences.getUser().wasOnceActive());
        assertEquals("Account activated", shadowOf(dialog()).getTitle().toString());
        // After the sync, the stored user hash equals the service's changed_hash for this user.
        assertEquals(Preferences.getString("user_hash"), service.api("GET", "user-hash/" + AccountManager.sharedInstance().getUserId() + "/", null).get("changed_hash").getAsString());
    }

    @Test
    public void theAccountStatusAndFeatureFlagsReachPreferencesAndModule() throws Exception {
        service.createActiveAccount("anna@example.com", "secret123");
        // The flags are set on the server before login, so the first sync after login brings them
        // to the device.
        service.server.setFeatures("anna@example.com", true, true, true, 10);
        service.logIn("anna@example.com", "secret123");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_Active);
        service.waitForSync();

        assertTrue(Preferences.isFeatureBarcodeReadingEnabled());
        assertTrue(Preferences.isFeatureNotesEnabled());
        // Module's capabilities follow the flags as well, and the search bar becomes visible.
        assertTrue(Module.canSearch() && Module.canScanBarcode() && Module.canAddNoteToReading());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchbar).getVisibility());
    }

    @Test
    public void tariffPricesOfTheAccountScreenFeedTheCostEstimates() throws Exception {
        service.createActiveAccount("anna@example.com", "secret123");
        service.logIn("anna@example.com", "secret123");
        // The meter and its two readings, 100 apart and about a month apart, are created through
        // the API; the sync then brings them to the device.
        String meter = service.api("POST", "meters/", "{\"physical_medium\":\"electricity\",\"physical_unit\":\"kWh\",\"meter_id\":\"E-1\"}").get("url").getAsString();
        service.api("POST", "readings/", "{\"meter\":\"" + meter + "\",\"reading_date\":\"2024-01-01T00:00:00.000Z\",\"value\":\"100\"}");
        service.api("POST", "readings/", "{\"meter\":\"" + meter + "\",\"reading_date\":\"2024-01-31T12:00:00.000Z\",\"value\":\"200\"}");
        service.sync();

        ActivityController<LoginActivity> account = Robolectric.buildActivity(LoginActivity.class).setup();
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_Active);
        service.waitForSync();
        ((EditText) account.get().findViewById(R.id.etElectricityPrice)).setText("30.00");
        // Pausing and stopping the screen is what saves the entered price, as the next assertion
        // shows.
        account.pause().stop();
        assertEquals(30f, Preferences.getFloat(Preferences.KEY_PRICE_ELECTRICITY), 0f);

        // The synced meter model travels in the intent, so the readings screen lists its readings.
        MeterModel synced = service.meters().get(0);
        ReadingsActivity readings = Robolectric.buildActivity(ReadingsActivity.class,
                new Intent(service.context(), ReadingsActivity.class).putExtra(ReadingsActivity.INTENT_KEY_METER, synced)).setup().get();
        RecyclerView list = (RecyclerView) readings.findViewById(R.id.rvReadings);
        // Rows appear asynchronously; waiting for two means both readings are bound before the
        // first row is read.
        MeterServiceRule.waitForRows(list, 2);
        // The estimate comes from the price saved when the account screen stopped; if that price
        // had not been saved, this text would differ.
        assertEquals("~ 30.00 EUR/M", ((TextView) list.getChildAt(0).findViewById(R.id.tvEstimatedPrice)).getText().toString());
    }

    @Test
    public void registeringAKnownAddressSaysItIsTaken() throws Exception {
        // The address is registered once beforehand, so the form's registration is the second for
        // it and gets an error status.
        service.register("anna@example.com", "secret123");
        register("anna@example.com", AccountManager.Network_AccountStatus.Network_AccountStatus_Error);

        // The service's refusal shows up as this message in the dialog.
        assertEquals("An account with this e-mail address already exists.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aSyncOfAnInactiveAccountReportsItAndChecksTheAccountAgain() throws Exception {
        AccountManager.sharedInstance().tryToCreateAccount(service.context(), "new@example.com", "secret123");
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted);
        // The flags change on the server while the account is still not activated.
        service.server.setFeatures("new@example.com", false, true, false, 0);
        service.sync();

        assertEquals("Sync failed: Your account is not activated.", ShadowToast.getTextOfLatestToast());
        // The account check that follows the failed sync loads the features again; the wait ends
        // once notes are enabled in preferences.
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Preferences.isFeatureNotesEnabled();
            }
        });
    }

    @Test
    public void aTokenTheServiceDoesNotKnowMarksTheAccountInactiveOrDeleted() throws Exception {
        // A stored user whose id and token the service never issued.
        UserModel stored = new UserModel();
        stored.setUserId(99);
        stored.setToken("0123456789abcdef");
        Preferences.setUser(stored);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the main screen checks the account, and the unknown token gets the answer
        // InactiveOrDeleted.
        MeterServiceRule.waitForNetworkStatus(AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted);

        // The user stays logged in even though the service does not know the token.
        assertTrue(AccountManager.sharedInstance().isLoggedIn());
    }
}
