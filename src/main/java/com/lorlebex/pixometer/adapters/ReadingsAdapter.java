/*
 * Shows a meter's readings as a scrolling list, one row per reading, using the meter for the unit,
 * the tariff mode and whether prices or consumption are shown. onCreateViewHolder inflates a row
 * and caches its four text views. onBindViewHolder fills them and attaches tap and long-press
 * listeners. A tap opens the reading's detail screen. A long press asks for confirmation and then
 * runs deleteReading, which removes the reading from the database and from the shared list. If the
 * reading has a URL, deleteReading also records that URL and starts the update service.
 */
package com.lorlebex.pixometer.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.ReadingDetailsActivity;
import com.lorlebex.pixometer.database.DatabaseListener;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.database.DatabaseUI;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Module;
import com.lorlebex.pixometer.utils.PhysicalUnitConverter;
import com.lorlebex.pixometer.utils.Utils;

import java.util.List;
import java.util.Locale;

public class ReadingsAdapter extends RecyclerView.Adapter<ReadingsAdapter.ViewHolder> {


    // Override other recyclerview methods
    @Override
    public long getItemId(int position) {
        // The id is the row position, so after a deletion every later row's id shifts down by one.
        return position;
    }

    private static final String TAG = "ReadingsAdapter";
    /**
     * The caller's list is stored, not copied, so deletions made here also change the caller's
     * list.
     */
    protected List<ReadingModel> dataSource = null;
    private LayoutInflater inflater;
    private MeterModel meter;
    private Activity activity;

    public ReadingsAdapter(Activity activity, List<ReadingModel> dataSource, MeterModel meter) {
        this.dataSource = dataSource;
        this.meter = meter;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ReadingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing false inflates with the parent's layout params but leaves attaching the row to
        // the RecyclerView.
        View v = inflater.inflate(R.layout.cell_reading, parent, false);
        ViewHolder holder = new ViewHolder(v);
        holder.value = (TextView) v.findViewById(R.id.tvReadingValue);
        holder.date = (TextView) v.findViewById(R.id.tvReadingDate);
        holder.estimatedPrice = (TextView) v.findViewById(R.id.tvEstimatedPrice);
        holder.absolutePrice = (TextView) v.findViewById(R.id.tvAbsolutePrice);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ReadingModel reading = dataSource.get(position);

        // Replace contents of the view

        String value;

        // If the value cannot be reformatted, the raw stored string is shown unchanged.
        try {
            value = Utils.getNumericStringWithCorrectDecimalSeparator(reading.getValue());
        } catch (Exception e) {
            value = reading.getValue();
        }

        // For double-tariff meters both values are merged through the format resource, and the
        // unit is added once afterwards.
        if (meter.isDoubleTariff()) {
            String value2;
            try {
                value2 = Utils.getNumericStringWithCorrectDecimalSeparator(reading.getValueSecondTariff());
            } catch (Exception e) {
                value2 = reading.getValueSecondTariff();
            }
            value = String.format(activity.getString(R.string.format_reading_doubletariff), value, value2);
        }
        holder.value.setText(String.format("%s %s", value, PhysicalUnitConverter.displayStringForPhysicalUnit(meter.getPhysicalUnit())));
        String date = "";
        // An unparseable date is logged and leaves the date field empty rather than failing the
        // bind.
        try {
            date = Utils.convertDateTimeStringToReadableFormat(reading.getReadingDate());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        holder.date.setText(date);
        // Listeners are set again on every bind, so a recycled row always acts on the reading it
        // currently shows.
        addClickListenerToHolder(holder, reading);

        if (Module.hasTariffDetails()) {
            // With a positive cost factor the reading's own price strings are shown. Otherwise
            // consumption is shown with one decimal in the default locale. For example, 12.345
            // becomes "12.3" followed by the unit, or "12,3" in a comma-decimal locale.
            // Double-tariff meters show both figures separated by a slash.
            if (meter.getCostFactor() > 0) {
                holder.absolutePrice.setText(reading.getAbsolutePrice());
                holder.estimatedPrice.setText(reading.getEstimatedPrice());
            } else {
                if (meter.isDoubleTariff()) {
                    holder.absolutePrice.setText(String.format(Locale.getDefault(), "%.1f/%.1f %s", reading.getPrimaryConsumption(), reading.getSecondaryConsumption(), PhysicalUnitConverter.displayStringForPhysicalUnit(meter.getPhysicalUnit())));
                } else {
                    holder.absolutePrice.setText(String.format(Locale.getDefault(), "%.1f %s", reading.getPrimaryConsumption(), PhysicalUnitConverter.displayStringForPhysicalUnit(meter.getPhysicalUnit())));
                }
            }
        }
    }

    // Define UI elements
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView value;
        TextView date;
        TextView absolutePrice;
        TextView estimatedPrice;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private void addClickListenerToHolder(ViewHolder holder, final ReadingModel reading) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReadingDetailsActivity.showActivity(activity, meter, reading, false);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning true below consumes the long press, so the tap listener does not also
                // open the detail screen.
                Utils.showYesNoDialog(
                        activity,
                        activity.getString(R.string.dialog_delete_reading_title),
                        activity.getString(R.string.dialog_delete_reading_message),
                        activity.getString(R.string.yes),
                        activity.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteReading(reading);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return true;
            }
        });
    }

    private void deleteReading(final ReadingModel reading) {
        // The URL is read before deletion starts, so the remote delete can still be queued after
        // the local record is gone.
        final String url = reading.getUrl();

        DatabaseUI databaseManager = new DatabaseManager(activity);
        databaseManager.deleteReading(activity, reading, new DatabaseListener() {
            @Override
            public void onDataReceived(Object data) {
                // The whole list is refreshed because the removed reading's position is not
                // tracked here.
                dataSource.remove(reading);
                notifyDataSetChanged();
            }
        });

        // Readings without a URL are deleted only locally, and the update service is not started.
        if (url != null && !url.isEmpty()) {
            databaseManager.insertDeleteUrl(activity, url, new DatabaseListener() {
                @Override
                public void onDataReceived(Object data) {
                    // The update service starts only when the URL insert reports Boolean true. A
                    // null or false result just skips it.
                    if (data != null && data instanceof Boolean && (boolean) data) {
                        DebugLog.d(TAG, "url to delete added");
                        UpdateService.startService(activity);
                    }
                }
            });
        }
    }
}
