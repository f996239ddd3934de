/*
 * Shows the readings of the meter passed in the intent, loaded from the local database, and hosts
 * the plot fragment above them. onCreate reads the meter and sets up the views. Each initData call
 * queries the database, and onDataReceived replaces the list adapter and, when needed, the plot.
 * The options menu starts a new reading once the camera and storage permissions are granted.
 */
package com.lorlebex.pixometer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorlebex.pixometer.adapters.ReadingsAdapter;
import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.database.DatabaseListener;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.views.HeaderDecoration;

import java.util.List;

/**
 * The readings of one meter with their costs, and above them the consumption plot once there are
 * two readings to draw.
 */
public class ReadingsActivity extends BaseActivity implements DatabaseListener {

    /**
     * Extra that carries the MeterModel as a Serializable; showActivity fills it and onCreate
     * requires it.
     */
    public static final String INTENT_KEY_METER = "METER";

    private MeterModel meter;
    private RecyclerView rvReadings;
    private View plot;
    /**
     * Size of the reading list the plot was last built for; 0 while no plot has been built.
     */
    private int plottedReadings = 0;

    public static void showActivity(Context context, MeterModel meter) {
        Intent intent = new Intent(context, ReadingsActivity.class);
        intent.putExtra(INTENT_KEY_METER, meter);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readings);
        // The extra is required: without it meter is null and the next line throws.
        meter = (MeterModel) getIntent().getSerializableExtra(INTENT_KEY_METER);
        // The title falls back to the meter id when the label is null or empty.
        setTitleAndBackButton(TextUtils.isEmpty(meter.getLabel()) ? meter.getMeterId() : meter.getLabel(), true);
        initViews();
    }

    @Override
    public void initViews() {
        plot = findViewById(R.id.plot);
        rvReadings = (RecyclerView) findViewById(R.id.rvReadings);
        rvReadings.setLayoutManager(new LinearLayoutManager(this));
        rvReadings.addItemDecoration(new HeaderDecoration(this, rvReadings, R.layout.header_readings));
    }

    @Override
    public void initUI() {
    }

    /**
     * Runs on every resume and after each sync.
     */
    @Override
    public void initData() {
        new DatabaseManager(this).getReadingsForMeter(this, meter, this);
    }

    @Override
    public void onDataReceived(Object data) {
        List<ReadingModel> readings = (List<ReadingModel>) data;
        // A new adapter on each result, so the list always matches the latest query.
        rvReadings.setAdapter(new ReadingsAdapter(this, readings, meter));

        // The plot needs a first and a last reading; it is built anew when their number changes.
        if (readings.size() >= 2 && readings.size() != plottedReadings) {
            // Example: with 3 readings the plot is built once, a later resume that still finds 3
            // skips it, and a fourth reading builds it again.
            plottedReadings = readings.size();
            // Once shown, the plot view is not hidden again by this method, even if later results
            // have fewer than two readings.
            plot.setVisibility(View.VISIBLE);
            getFragmentManager().beginTransaction().replace(R.id.plot, PlotFragment.newInstance(meter)).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_readings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other item is left to the base class.
        if (item.getItemId() != R.id.action_new_reading) {
            return super.onOptionsItemSelected(item);
        }

        // The runnable runs only once both permissions are held; the null reading opens the
        // details screen in edit mode with the camera, outside demo mode.
        startAfterGotPermission(new Runnable() {
            @Override
            public void run() {
                ReadingDetailsActivity.showActivity(ReadingsActivity.this, meter, null, false);
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return true;
    }
}
