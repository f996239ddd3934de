package com.lorlebex.pixometer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlebex.pixometer.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import meterservice.MeterService;

/**
 * The start (README): the meter service replacement on a free loopback port, the app pointed at
 * it, and MainActivity opened under Robolectric. Prints the server's URL and the main screen's
 * texts. Runs only with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MeterService server = new MeterService();
        server.start(0);
        try {
            Preferences.setServerUrl(server.getBaseUrl());
            System.out.println("Meter service: " + server.getBaseUrl());

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();

            System.out.println("Main screen: " + activity.getSupportActionBar().getTitle());
            RecyclerView meters = (RecyclerView) activity.findViewById(R.id.rvMeters);
            for (int i = 0; i < meters.getAdapter().getItemCount(); i++) {
                // Binds each row, also those below the visible part of the list.
                RecyclerView.ViewHolder holder = meters.getAdapter().createViewHolder(meters, meters.getAdapter().getItemViewType(i));
                meters.getAdapter().bindViewHolder(holder, i);
                System.out.println("  " + texts(holder.itemView));
            }
        } finally {
            server.stop();
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
