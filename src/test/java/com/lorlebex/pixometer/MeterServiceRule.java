package com.lorlebex.pixometer;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.service.AsyncUpdate;
import com.lorlebex.pixometer.service.SynchronizationAlarm;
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

import meterservice.MeterService;

/**
 * Runs the meter service replacement for one test, with the app pointed at it, and gives the test
 * the steps a person or the service's staff would take. Statics of the app that outlive one
 * Robolectric test are reset first.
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
        server.stop();
        // Tests without this rule that run later start logged out, as the app does.
        try {
            resetStatics();
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
        call("POST", server.getBaseUrl() + "api/v1/users/", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null);
        call("GET", server.getActivationLink(email), null, null);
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

    /** One sync pass, started as the sync alarm starts it, waited for. */
    public void sync() throws Exception {
        new SynchronizationAlarm().onReceive(context(), new Intent(context(), SynchronizationAlarm.class));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AsyncUpdate.isAlreadyUpdating();
            }
        });
    }

    /** A call to the service's API with the logged-in user's token; answers the JSON object, if any. */
    public JsonObject api(String method, String path, String json) throws Exception {
        String body = call(method, path.startsWith("http") ? path : server.getBaseUrl() + "api/v1/" + path, json, AccountManager.sharedInstance().getApiToken());
        return body.startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : null;
    }

    private static String call(String method, String url, String json, String token) throws Exception {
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
        return bytes.toString("UTF-8");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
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
