package com.lorlebex.pixometer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseService;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.service.AsyncUpdate;
import com.lorlebex.pixometer.service.SynchronizationAlarm;
import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Preferences;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import meterservice.MeterService;

/**
 * Runs the meter service replacement for one test, with the app pointed at it, and gives the test
 * the steps a person or the service's staff would take. Statics of the app that outlive one
 * Robolectric test are reset before and after it, and the app's queued background work is run
 * out after it.
 */
public class MeterServiceRule extends ExternalResource {

    public final MeterService server = new MeterService();

    @Override
    protected void before() throws Throwable {
        resetStatics();
        server.start(0);
        Preferences.setServerUrl(server.getBaseUrl());
    }

    @Override
    protected void after() {
        try {
            // The app's AsyncTasks share one static serial executor. A task left waiting for the
            // main looper (a database query queued behind another on the same DatabaseManager)
            // would hold up every later test, so the queue is run empty first. A sync pass that
            // the looper's last run started is run out too, or its result would reach the next test.
            do {
                final AtomicBoolean drained = new AtomicBoolean();
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        drained.set(true);
                    }
                });
                waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return drained.get();
                    }
                });
            } while (AsyncUpdate.isAlreadyUpdating());
            // a later test class in the same sandbox must not find this test's account logged in
            resetStatics();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            server.stop();
        }
    }

    private static void resetStatics() throws Exception {
        setStatic(AccountManager.class, "mInstance", null);
        setStatic(AsyncUpdate.class, "isAlreadyUpdating", false);
        ((List<?>) getStatic(BaseActivity.class, "observers")).clear();
        BaseActivity.showProgress = false;
    }

    public Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers an account through the service and opens its activation link, as its owner would. */
    public void createActiveAccount(String email, String password) throws Exception {
        register(email, password);
        call("GET", server.getActivationLink(email), null, null);
    }

    /** Registers an account through the service and leaves it inactive. */
    public void register(String email, String password) throws Exception {
        call("POST", server.getBaseUrl() + "api/v1/users/", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null);
    }

    /** Logs in through the app and waits for the answer. */
    public void logIn(String email, String password) throws Exception {
        AccountManager.sharedInstance().tryToLogin(context(), email, password);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.sharedInstance().getLocalAccountStatus() != AccountManager.Local_AccountStatus.Local_AccountStatus_Unknown;
            }
        });
    }

    /** Asks the service for the account's status and features, as the app does on resume; waits for the answer. */
    public void checkAccountStatus() throws Exception {
        AccountManager.sharedInstance().checkAccountStatus(context());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.sharedInstance().getNetworkAccountStatus() != AccountManager.Network_AccountStatus.Network_AccountStatus_Unknown;
            }
        });
    }

    /** One sync pass, started as the sync alarm starts it, waited for. */
    public void sync() throws Exception {
        new SynchronizationAlarm().onReceive(context(), new Intent(context(), SynchronizationAlarm.class));
        waitForSync();
    }

    /** Waits until the sync pass the app is running, if any, has ended. */
    public void waitForSync() throws Exception {
        // runs the broadcasts and callbacks that start a pass first
        ShadowLooper.idleMainLooper();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AsyncUpdate.isAlreadyUpdating();
            }
        });
    }

    /** Waits until a check or an activation has given the account this status. */
    public static void waitForNetworkStatus(final AccountManager.Network_AccountStatus status) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.sharedInstance().getNetworkAccountStatus() == status;
            }
        });
    }

    /** Waits until the list holds this many rows; the app's lists load in the background. */
    public static void waitForRows(final RecyclerView list, final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == rows;
            }
        });
    }

    /** The app's database, opened as the sync opens it; close it after use. */
    public DatabaseService database() throws Exception {
        DatabaseService database = new DatabaseManager(context());
        database.openDatabase();
        return database;
    }

    /** The meters in the app's database. */
    public List<MeterModel> meters() throws Exception {
        DatabaseService database = database();
        try {
            return database.getMeters();
        } finally {
            database.closeDatabase();
        }
    }

    /** The readings in the app's database. */
    public List<ReadingModel> readings() throws Exception {
        DatabaseService database = database();
        try {
            return database.getReadings();
        } finally {
            database.closeDatabase();
        }
    }

    /** A call to the service's API with the logged-in user's token; answers the JSON object, if any. */
    public JsonObject api(String method, String path, String json) throws Exception {
        String body = call(method, path.startsWith("http") ? path : server.getBaseUrl() + "api/v1/" + path, json, AccountManager.sharedInstance().getApiToken());
        return body.startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : null;
    }

    /** The bytes behind a URL of the service (an image download), with the logged-in user's token. */
    public byte[] download(String url) throws Exception {
        return fetch("GET", url, null, AccountManager.sharedInstance().getApiToken());
    }

    private static String call(String method, String url, String json, String token) throws Exception {
        return new String(fetch(method, url, json, token), "UTF-8");
    }

    private static byte[] fetch(String method, String url, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        assertTrue(method + " " + url + " answered " + code, code < 400);
        return bytes.toByteArray();
    }

    /** Runs the trigger and answers whether it started UpdateService. */
    public boolean startsUpdateService(Runnable trigger) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        trigger.run();
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(UpdateService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the condition holds, for at most thirty seconds (a first pass
     * over a hundred readings takes seconds on a slow host).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
