package com.lorlebex.pixometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorlebex.pixometer.base.BaseFragment;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;

/**
 * Hosts ReadingDetailsFragment, which reads the meter, the reading and the modes from the intent.
 * Without a reading the fragment starts in edit mode and opens the camera.
 */
public class ReadingDetailsActivity extends FragmentActivity {

    private ReadingDetailsFragment fragment;

    /**
     * Shows a reading, or takes a new one when reading is null.
     */
    public static void showActivity(Activity activity, MeterModel meter, ReadingModel reading, boolean demoMode) {
        activity.startActivityForResult(createIntent(activity, meter, reading, demoMode), ReadingDetailsFragment.REQUEST_CODE);
    }

    /**
     * Takes a new reading of a meter found by its barcode; meter holds the presets.
     */
    public static void startBarcodeMeterReadingForResult(Activity activity, MeterModel meter, boolean demoMode) {
        Intent intent = createIntent(activity, meter, null, demoMode);
        intent.putExtra(ReadingDetailsFragment.INTENT_KEY_BARCODE_MODE, true);
        activity.startActivityForResult(intent, ReadingDetailsFragment.REQUEST_CODE);
    }

    private static Intent createIntent(Activity activity, MeterModel meter, ReadingModel reading, boolean demoMode) {
        Intent intent = new Intent(activity, ReadingDetailsActivity.class);
        intent.putExtra(ReadingDetailsFragment.INTENT_KEY_METER, meter);
        // The fragment takes the presence of the extra as view mode.
        if (reading != null) {
            intent.putExtra(ReadingDetailsFragment.INTENT_KEY_READING, reading);
        }
        intent.putExtra(ReadingDetailsFragment.INTENT_KEY_DEMO_MODE, demoMode);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        if (fragment == null) {
            fragment = new ReadingDetailsFragment();
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }
}
