/*
 * Starts the main screen logged out and checks three things. The list shows the demo meters;
 * tapping one leads through ReadingDetailsActivity to a demo-mode CameraActivity; and the account,
 * support and info menu items each open a screen that builds from its intent. Screens are built
 * with Robolectric activity controllers and intents are taken from the shadow's started-activity
 * queue, so no screen starts on its own.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorlebex.pixometer.models.MeterModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start, logged out: the demo meters, a demo reading, and the screens the menu reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Resets the app's statics around each test and runs its queued database work out after it. */
    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    /** The main screen once the demo meters, loaded in the background, are listed. */
    private MainActivity start() throws Exception {
        // setup takes the screen through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Eight is the number of demo meters the logged-out list shows, and each test here counts
        // on that total.
        MeterServiceRule.waitForRows((RecyclerView) activity.findViewById(R.id.rvMeters), 8);
        return activity;
    }

    @Test
    public void listsTheDemoMetersByName() throws Exception {
        RecyclerView list = (RecyclerView) start().findViewById(R.id.rvMeters);
        assertEquals(8, list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        // Only child views the RecyclerView has laid out are read, so names may hold fewer than
        // eight rows; the checks need only the first row and one other.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvMeterName)).getText().toString());
        }
        assertEquals("Electricity meter", names.get(0));
        assertTrue(names.contains("Electricity meter, two tariffs"));
    }

    @Test
    public void tappingADemoMeterTakesADemoReadingWithTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvMeters);
        // Child 1 is the second row, which the checks below expect to be a double-tariff meter.
        list.getChildAt(1).performClick();

        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The intent carries demo mode and the tapped meter as a Serializable extra.
        assertTrue(details.getBooleanExtra(ReadingDetailsFragment.INTENT_KEY_DEMO_MODE, false));
        assertTrue(((MeterModel) details.getSerializableExtra(ReadingDetailsFragment.INTENT_KEY_METER)).isDoubleTariff());

        // Building the details screen must by itself start the camera, still in demo mode.
        ReadingDetailsActivity detailsActivity = Robolectric.buildActivity(ReadingDetailsActivity.class, details).setup().get();
        Intent camera = shadowOf(detailsActivity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra(CameraActivity.INTENT_KEY_DEMO_MODE, false));
    }

    @Test
    public void theMenuReachesAccountSupportAndInfo() throws Exception {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_account);
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), account.getComponent().getClassName());
        // The login screen is built from the intent to check that it opens.
        Robolectric.buildActivity(LoginActivity.class, account).setup();

        shadowOf(activity).clickMenuItem(R.id.action_support);
        Intent support = shadowOf(activity).getNextStartedActivity();
        // Support opens a generic FragmentActivity hosting SupportFragment, and its version text
        // must contain 1.8.4.
        FragmentActivity supportActivity = Robolectric.buildActivity(FragmentActivity.class, support).setup().get();
        assertTrue(supportActivity.getFragment() instanceof SupportFragment);
        assertTrue(((TextView) supportActivity.findViewById(R.id.tvAppVersion)).getText().toString().contains("1.8.4"));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        Intent info = shadowOf(activity).getNextStartedActivity();
        InfoActivity infoActivity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        // the page as written, not read as URL-encoded (where '#' or '%' would cut or garble it)
        String page = shadowOf((android.webkit.WebView) infoActivity.findViewById(R.id.wvInfoView)).getLastLoadDataWithBaseURL().data;
        // The data must begin an html element and end with its closing tag, which shows the page
        // arrived whole.
        assertTrue(page.contains("<html") && page.trim().endsWith("</html>"));
    }
}
