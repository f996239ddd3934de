/*
 * Checks that a MeterReadingFragment added to a running host activity hands the timeout and
 * integer digits set on it beforehand to the MeterReadingView it builds. It also checks that
 * detaching and attaching it again puts that same view instance back in the window.
 */
package com.lorlebex.meterreading;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies the framework classes, so the host activity, fragment manager
 * and view hierarchy run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterReadingFragmentTest {

    /**
     * The fragment builds its view with the settings made before, and builds it again after being
     * detached and attached, reusing the same meter reading view.
     */
    @Test
    public void createsViewWithSettingsAndAgainAfterReattach() {
        final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        final MeterReadingFragment fragment = new MeterReadingFragment();
        // Both settings are made before the fragment is added and has any view, so the assertions
        // below show they are held until the view is created.
        fragment.setTimeout(7.5);
        fragment.setIntegerDigits(6);
        final FragmentManager fragments = activity.getFragmentManager();

        fragments.beginTransaction().add(android.R.id.content, fragment).commit();
        // Commits are queued; executing the pending transactions runs them now, so getView is not
        // null on the next line.
        fragments.executePendingTransactions();

        // The helper expects the fragment's root to be a ViewGroup whose first child is the meter
        // reading view; any other layout fails the cast.
        final MeterReadingView view = meterReadingViewOf(fragment.getView());
        assertTrue(view.isAttachedToWindow());
        assertEquals(7.5, view.getTimeout(), 1e-6);
        assertEquals(6, view.getIntegerDigits());

        // Detach removes the fragment's view and attach builds it again; each commit is flushed on
        // its own so the detach completes before the attach starts.
        fragments.beginTransaction().detach(fragment).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(fragment).commit();
        fragments.executePendingTransactions();

        // assertSame, not assertEquals: the rebuilt hierarchy must hold the very instance from the
        // first creation.
        assertSame(view, meterReadingViewOf(fragment.getView()));
        assertTrue(view.isAttachedToWindow());
    }

    private static MeterReadingView meterReadingViewOf(final View fragmentView) {
        return (MeterReadingView) ((ViewGroup) fragmentView).getChildAt(0);
    }

    /** A host must implement CameraListener; this one takes readings as well. */
    public static class HostActivity extends Activity implements MeterReadingListener {
        /**
         * Each callback is left empty, since the test checks the view and not the events.
         */
        @Override
        public void onCameraReady(MeterReadingFragment meterReadingFragment) {
        }

        @Override
        public void onLayoutChanged(MeterReadingFragment meterReadingFragment, boolean changed, int left, int top, int right, int bottom) {
        }

        @Override
        public void onScanReadings(MeterReadingFragment meterReadingFragment, List<MeterReadingResult> results, Bitmap resultImage, Metadata metadata) {
        }

        @Override
        public void onFirstDetection(MeterReadingFragment meterReadingFragment) {
        }
    }
}
