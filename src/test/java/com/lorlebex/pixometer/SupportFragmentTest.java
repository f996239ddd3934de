/*
 * Checks the support screen, hosted by FragmentActivity, against the meter service replacement
 * that MeterServiceRule runs. The first test creates and logs in an account, then reads the
 * version line and the FAQ link. It then picks four spinner topics in turn, taps the send button
 * and unwraps the chooser intent to inspect the e-mail each one composes. The second test installs
 * the HeldCamera shadow, whose static set tracks opened cameras. It prepares camera 0 so its
 * parameters cannot be read, then checks that the mail body reports the error and that the screen
 * released the camera again.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The support screen, as the main menu opens it for a logged-in user: its version line, its FAQ
 * link and the e-mail its button composes for a topic.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    /**
     * Supplies account creation, login and the application context to both tests.
     */
    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    @Test
    public void sendsAnEmailToSupportWithTheDetailsTheTopicAsksFor() throws Exception {
        // The account must exist and be logged in, because the topic 1 and topic 4 bodies are
        // expected to name it.
        rule.createActiveAccount("help@example.org", "secret-1");
        rule.logIn("help@example.org", "secret-1");
        // FragmentActivity is told which fragment to host through the FRAGMENT extra, which
        // carries the fragment's Class.
        Intent intent = new Intent(rule.context(), FragmentActivity.class).putExtra(FragmentActivity.FRAGMENT, SupportFragment.class);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();

        assertEquals("Version 1.8.4 (941), reading engine 3.3.1-beta4 (4159)", ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());
        // The end of 100 only has to reach past the link text. faq[0] expects at least one URLSpan
        // and throws if the text holds none.
        URLSpan[] faq = ((Spanned) ((TextView) activity.findViewById(R.id.tvFaqLink)).getText()).getSpans(0, 100, URLSpan.class);
        assertEquals("https://meterapp.example/faq", faq[0].getURL());

        Spinner topics = (Spinner) activity.findViewById(R.id.spnrSupportTopic);
        // Bodies are stored by spinner position, so the array needs room up to position 5.
        // Positions 0 and 2 are never sent and stay null.
        String[] bodies = new String[6];
        for (int topic : new int[]{1, 3, 4, 5}) {
            topics.setSelection(topic);
            activity.findViewById(R.id.btnSendMail).performClick();
            // getNextStartedActivity consumes the recorded intent, so each pass sees exactly the
            // chooser its own click started.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the actual SENDTO mail intent in EXTRA_INTENT.
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, email.getAction());
            assertEquals("mailto", email.getData().getScheme());
            assertEquals("support@meterapp.example", email.getData().getSchemeSpecificPart());
            // The subject is the label of the selected topic.
            assertEquals(topics.getSelectedItem().toString(), email.getStringExtra(Intent.EXTRA_SUBJECT));
            bodies[topic] = email.getStringExtra(Intent.EXTRA_TEXT);
            // These two lines are expected in every topic's body, whatever else the topic adds.
            assertTrue(bodies[topic].contains("pixometer version: 1.8.4 (941)"));
            assertTrue(bodies[topic].contains("Display resolution: "));
        }
        // Each topic adds its own details: topic 1 only the account, topic 3 only the camera
        // count, topic 4 both, and topic 5 neither.
        assertTrue(bodies[1].contains("Account name: help@example.org"));
        assertFalse(bodies[1].contains("Number of cameras"));
        assertTrue(bodies[3].contains("Number of cameras"));
        assertFalse(bodies[3].contains("Account name"));
        assertTrue(bodies[4].contains("Account name: help@example.org") && bodies[4].contains("Number of cameras"));
        assertFalse(bodies[5].contains("Account name") || bodies[5].contains("Number of cameras"));
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraWhoseParametersCannotBeReadIsReleasedAgain() {
        // Registers camera 0 with a default CameraInfo so Camera.open(0) succeeds under
        // Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // the camera reports no parameters, so flattening them fails
        Camera device = Camera.open(0);
        device.getParameters().unflatten("");
        // Released straight away, so the held set is empty before the screen runs and the final
        // check covers only the screen's own open and release.
        device.release();
        Intent intent = new Intent(rule.context(), FragmentActivity.class).putExtra(FragmentActivity.FRAGMENT, SupportFragment.class);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();

        ((Spinner) activity.findViewById(R.id.spnrSupportTopic)).setSelection(3);
        activity.findViewById(R.id.btnSendMail).performClick();
        String body = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Error getting camera parameters"));
        assertTrue(HeldCamera.held.isEmpty());
    }

    /** The device's cameras, counting those opened and not released. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        // the cameras themselves, so that one another test opened and releases now is not counted
        static final Set<Camera> held = new HashSet<>();

        /**
         * Robolectric injects the Camera this shadow belongs to, so release can remove that exact
         * instance from the set.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to the normal shadow and records the returned camera as held.
            Camera camera = ShadowCamera.open(cameraId);
            held.add(camera);
            return camera;
        }

        @Implementation
        protected void release() {
            // Removing happens before the real release. Removing a camera that was never added
            // leaves the set unchanged.
            held.remove(camera);
            super.release();
        }
    }
}
