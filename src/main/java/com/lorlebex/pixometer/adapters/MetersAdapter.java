/*
 * Backs a RecyclerView of meters that can be preceded by a block of preset meter templates:
 * positions below templates.size() are presets, and the rest index into dataSource. filter sends
 * an async query to DatabaseAsync with this adapter as listener. onDataReceived hands the result
 * list to setDataSource, which refreshes the templates and then updates the rows incrementally or
 * in bulk, with the matching notify calls. The sort and filter choices are read from Preferences
 * on every call. Clicks are reported to OnMeterClickListener with action 1 for a preset and 2 for
 * a stored meter.
 */
package com.lorlebex.pixometer.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.meterreading.MeterAppearance;
import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.database.DatabaseAdapter;
import com.lorlebex.pixometer.database.DatabaseAsync;
import com.lorlebex.pixometer.database.DatabaseListener;
import com.lorlebex.pixometer.database.DatabaseManager;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.DemoMeters;
import com.lorlebex.pixometer.utils.Module;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.SortComperators;
import com.lorlebex.pixometer.views.MeterSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MetersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DatabaseListener {

    /**
     * Lowercase medium keys matched by getIconID; the pressure and exhaust keys have no case there
     * and fall back to the generic icon.
     */
    private static final String TYPE_STEAM = "steam";
    private static final String TYPE_GAS = "gas";
    private static final String TYPE_WATER = "water";
    private static final String TYPE_WATER_COLD = "water_cold";
    private static final String TYPE_WATER_WARM = "water_warm";
    private static final String TYPE_HEAT = "heat";
    private static final String TYPE_HEAT_COST_ALLOCATOR = "heat_cost";
    private static final String TYPE_ELECTRICITY = "electricity";
    private static final String TYPE_AIR = "air";
    private static final String TYPE_COMPRESSED_AIR = "air_compressed";
    private static final String TYPE_FUEL = "fuel";
    private static final String TYPE_COOLANT = "coolant";
    private static final String TYPE_REACTIVE_ENERGY = "energy_reactive";
    private static final String TYPE_PRESSURE = "pressure";
    private static final String TYPE_EXHAUST = "exhaust";
    private static final String TYPE_OPERATING_HOURS = "hours_operating";

    private static final String KILOWATTHOUR_UNIT = "kWh";
    private static final String CUBICMETER_UNIT = "m^3";

    /**
     * Values compared with Preferences.getFilter() in filter; any other value loads all meters.
     */
    public static final int SHOW_ZIP = 6;
    private static final int SHOW_NOT_READ_THIS_MONTH = 5;
    private static final int SHOW_NOT_READ_THIS_WEEK = 4;
    private static final int SHOW_NOT_READ_TODAY = 3;
    private static final int SHOW_READINGS_FROM_TODAY = 2;
    private static final int SHOW_WITHOUT_READINGS = 1;
    private static final int SHOW_ALL = 0;

    /**
     * Values compared with Preferences.getSort() in getComparator; unknown values sort by label.
     */
    private static final int SORT_STREET = 3;
    private static final int SORT_ID = 2;
    private static final int SORT_DESCRIPTION = 1;
    private static final int SORT_ZIP = 4;
    private static final int SORT_LABEL = 0;

    private static final String TAG = "MetersAdapter";
    private LayoutInflater inflater;
    private DatabaseAsync database;
    private AccountManager accountManager;
    /**
     * Meter rows sorted by the current comparator; adapter position p maps to dataSource index p -
     * templates.size().
     */
    private ArrayList<MeterModel> dataSource = new ArrayList<>();
    private OnMeterClickListener listener;
    /**
     * Either empty or the six presets built in enableTemplates; always shown ahead of the meter
     * rows.
     */
    private ArrayList<MeterModel> templates = new ArrayList<>();
    /**
     * Set by filter: false while a search term is active, so refreshTemplates hides the presets
     * for search results.
     */
    private boolean templatesOn;
    private Activity context;

    public MetersAdapter(Activity activity) {
        context = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        database = new DatabaseManager(activity);
        accountManager = AccountManager.sharedInstance();
        // Starts the first async load right away, so rows appear once the database listener is
        // called back.
        filter("");
    }

    /**
     * Rebuilds the presets and notifies only when their count changes: going from 0 to 6 inserts
     * range (0, 6) and 6 to 0 removes range (0, 6), while 6 to 6 rebuilds silently.
     */
    private void enableTemplates(boolean enabled) {
        int oldCount = templates.size();
        templates.clear();
        if (enabled) {
            templates.add(getConfiguredMeter(6, 1, false, MeterAppearance.MECHANICAL_BLACK, TYPE_ELECTRICITY, KILOWATTHOUR_UNIT));
            templates.add(getConfiguredMeter(6, 1, true, MeterAppearance.MECHANICAL_BLACK, TYPE_ELECTRICITY, KILOWATTHOUR_UNIT));
            templates.add(getConfiguredMeter(5, 1, false, MeterAppearance.MECHANICAL_BLACK, TYPE_ELECTRICITY, KILOWATTHOUR_UNIT));
            templates.add(getConfiguredMeter(5, 3, false, MeterAppearance.MECHANICAL_BLACK, TYPE_GAS, CUBICMETER_UNIT));
            templates.add(getConfiguredMeter(5, 0, false, MeterAppearance.MECHANICAL_WHITE, TYPE_WATER, CUBICMETER_UNIT));
            templates.add(getConfiguredMeter(6, 0, false, MeterAppearance.LCD, TYPE_ELECTRICITY, KILOWATTHOUR_UNIT));
        }
        if (oldCount != templates.size()) {
            if (oldCount > templates.size())
                notifyItemRangeRemoved(0, oldCount);
            else
                notifyItemRangeInserted(0, templates.size());
        }
    }

    @Override
    public int getItemCount() {
        // Presets and meters share one position space, so the count is their sum.
        return dataSource.size() + templates.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 comes from getItemViewType for preset positions; every other position gets a
        // meter cell.
        switch (viewType) {
            case 1:
                ViewGroup container = (ViewGroup) inflater.inflate(R.layout.cell_meter_selector_holder, parent, false);
                Preset preset = new Preset(container);
                preset.view = container;
                return preset;
            default:
                // The module flag picks the long layout (ID and address) or the short one for all
                // meter rows.
                if (Module.showAdditionalMeterInformation()) {
                    return getLongCell(parent);
                }
                return getShortCell(parent);
        }
    }

    @NonNull
    private RecyclerView.ViewHolder getShortCell(ViewGroup parent) {
        View cellView = inflater.inflate(R.layout.cell_meter_short, parent, false);
        ShortCell cell = new ShortCell(cellView);
        cell.icon = (ImageView) cellView.findViewById(R.id.ivIcon);
        cell.title = (TextView) cellView.findViewById(R.id.tvMeterName);
        cell.subtitle = (TextView) cellView.findViewById(R.id.tvMeterDescription);
        return cell;
    }

    @NonNull
    private RecyclerView.ViewHolder getLongCell(ViewGroup parent) {
        View cellView = inflater.inflate(R.layout.cell_meter_long, parent, false);
        LongCell cell = new LongCell(cellView);
        cell.icon = (ImageView) cellView.findViewById(R.id.ivIcon);
        cell.title = (TextView) cellView.findViewById(R.id.tvMeterName);
        cell.meterId = (TextView) cellView.findViewById(R.id.tvMeterID);
        cell.address = (TextView) cellView.findViewById(R.id.tvMeterAddress);
        return cell;
    }

    @Override
    public int getItemViewType(int position) {
        // With 6 presets, positions 0 to 5 are type 1 and position 6 is the first meter, type 2.
        return position < templates.size() ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Long cells are checked before short ones; the holder's class, not the view type, decides
        // which binder runs.
        if (holder instanceof Preset)
            bindPresetMeterView(holder, position);
        else if (holder instanceof LongCell)
            bindMeterViewLong((LongCell) holder, position);
        else if (holder instanceof ShortCell)
            bindMeterViewShort((ShortCell) holder, position);
    }

    private void bindMeterViewShort(ShortCell shortCell, int position) {
        // Subtracting the template count converts the adapter position to a dataSource index, e.g.
        // position 7 with 6 presets reads meter 1.
        final MeterModel meter = dataSource.get(position - templates.size());
        String mediumType = meter.getPhysicalMedium() != null ?
                meter.getPhysicalMedium().toLowerCase(Locale.US) : "";
        int icon = getIconID(mediumType);

        // The divider is hidden only on adapter position 0, the first row of the whole list.
        if (shortCell.itemView.findViewById(R.id.divider) != null)
            shortCell.itemView.findViewById(R.id.divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        shortCell.icon.setImageResource(icon);
        shortCell.title.setText(meter.getLocationInBuilding());
        // When logged in, the meter ID is wrapped in the meters_table_label format; otherwise the
        // raw ID is shown.
        if (accountManager.isLoggedIn()) {
            shortCell.subtitle.setText(String.format(Locale.US, context.getString(R.string.meters_table_label), meter.getMeterId()));
        } else {
            shortCell.subtitle.setText(meter.getMeterId());
        }
        shortCell.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onClick(meter, 2);
                    }
                });
    }

    private void bindMeterViewLong(LongCell longCell, int position) {
        final MeterModel meter = dataSource.get(position - templates.size());
        String mediumType = meter.getPhysicalMedium() != null ?
                meter.getPhysicalMedium().toLowerCase(Locale.US) : "";

        int icon = getIconID(mediumType);
        longCell.icon.setImageResource(icon);
        // The label takes precedence; a null or empty label falls back to the location in the
        // building.
        if (meter.getLabel() != null && !meter.getLabel().isEmpty()) {
            longCell.title.setText(meter.getLabel());
        } else {
            longCell.title.setText(meter.getLocationInBuilding());
        }
        // Logged-in users see "ID: <id>" plus ", <description>" when one exists, and the address
        // line unless the formatted address is empty.
        if (accountManager.isLoggedIn()) {
            longCell.meterId.setVisibility(View.VISIBLE);
            longCell.address.setVisibility(View.VISIBLE);

            String id = String.format(Locale.US, "ID: %s", meter.getMeterId());
            String desc = (meter.getDescription() != null && !meter.getDescription().isEmpty()) ?
                    String.format(Locale.US, ", %s", meter.getDescription()) : "";
            String address = meter.getFormattedAddress();

            longCell.meterId.setText(id + desc);
            if (!address.isEmpty()) {
                longCell.address.setText(address);
            } else {
                longCell.address.setVisibility(View.GONE);
            }
        } else {
            longCell.meterId.setText(meter.getMeterId());
            longCell.address.setVisibility(View.GONE);
        }
        if (longCell.itemView.findViewById(R.id.divider) != null) {
            longCell.itemView.findViewById(R.id.divider).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        }
        longCell.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onClick(meter, 2);
                    }
                });
    }

    /**
     * Counts the meters that have at least one reading.
     */
    private int meterReadCount(List<MeterModel> readingCountList) {
        int readCount = 0;
        for (MeterModel meter : readingCountList) {
            int readings = meter.getReadingCount();
            meter.setReadingCount(readings);
            if (readings > 0)
                readCount++;
        }
        return readCount;
    }

    /**
     * The key must already be lowercased; callers pass "" for a null medium, which reaches the
     * default and gets the generic icon.
     */
    private int getIconID(String mediumType) {
        int icon;
        switch (mediumType) {
            case TYPE_WATER:
                icon = R.drawable.ic_water;
                break;
            case TYPE_GAS:
                icon = R.drawable.ic_gas;
                break;
            case TYPE_ELECTRICITY:
                icon = R.drawable.ic_electricity;
                break;
            case TYPE_HEAT:
                icon = R.drawable.ic_heat;
                break;
            case TYPE_AIR:
                icon = R.drawable.ic_air;
                break;
            case TYPE_WATER_COLD:
                icon = R.drawable.ic_cold_water;
                break;
            case TYPE_WATER_WARM:
                icon = R.drawable.ic_warm_water;
                break;
            case TYPE_COMPRESSED_AIR:
                icon = R.drawable.ic_compressed_air;
                break;
            case TYPE_COOLANT:
                icon = R.drawable.ic_coolant;
                break;
            case TYPE_FUEL:
                icon = R.drawable.ic_fuel;
                break;
            case TYPE_HEAT_COST_ALLOCATOR:
                icon = R.drawable.ic_heat_cost;
                break;
            case TYPE_OPERATING_HOURS:
                icon = R.drawable.ic_operating_hours;
                break;
            case TYPE_REACTIVE_ENERGY:
                icon = R.drawable.ic_reactive_energy;
                break;
            case TYPE_STEAM:
                icon = R.drawable.ic_steam;
                break;
            default:
                icon = R.drawable.ic_generic_meter;
                break;
        }
        return icon;
    }

    private void bindPresetMeterView(RecyclerView.ViewHolder viewHolder, int pos) {
        final Preset holder = (Preset) viewHolder;
        final MeterModel meter = templates.get(pos);
        // Holders are recycled, so the previous selector is removed before a new MeterSelector
        // view for this preset is added.
        holder.view.removeAllViews();
        holder.view.addView((new MeterSelector(context, null, meter)).getView());
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onClick(meter, 1);
                    }
                });
    }

    /**
     * Synchronized so that two result deliveries cannot interleave their edits to dataSource and
     * the notify calls.
     */
    private synchronized void setDataSource(List<MeterModel> meters) {

        // With demo meters available and no login, the demo list replaces all rows and the query
        // result is ignored; templates are not refreshed on this path.
        if (Module.hasDemoMeters() && !accountManager.isLoggedIn()) {
            dataSource.clear();
            dataSource.addAll(DemoMeters.getDemoMeterModels(context));
            notifyDataSetChanged();
            return;
        }

        // Runs before the diff so that templates.size() is final when the meter row positions
        // below are offset by it.
        refreshTemplates();

        // Small lists (both under 100) are diffed by equals; larger ones use the bulk path below.
        if (dataSource.size() < 100 && meters.size() < 100) {
            Collections.sort(meters, getComparator());

            // only for removing old items
            ArrayList<MeterModel> orphans = new ArrayList<>();
            for (MeterModel meter : dataSource) {
                if (!meters.contains(meter)) {
                    orphans.add(meter);
                }
            }
            // Each removal is notified before the meter is taken out, while indexOf still finds
            // it; e.g. [A,B,C] against [A,C,D] removes B at offset 1.
            for (MeterModel meter : orphans) {
                notifyItemRemoved(templates.size() + dataSource.indexOf(meter));
                dataSource.remove(meter);
            }
            // only for add new items
            for (MeterModel meter : meters) {
                if (!dataSource.contains(meter)) {
                    dataSource.add(meters.indexOf(meter), meter);
                    notifyItemInserted(templates.size() + dataSource.indexOf(meter));
                }
            }

        } else { // for long arrays

            // Bulk path: the difference in size is notified as a removal or an insertion, and the
            // rows both lists share as a change, since their meters are replaced and resorted.
            int oldCount = dataSource.size();
            dataSource.clear();
            // Example: 150 old rows and 120 new gives a removal of 30 at the template offset, then
            // a change over 120 rows.
            if (oldCount > meters.size())
                notifyItemRangeRemoved(templates.size(), oldCount - meters.size());
            dataSource.addAll(meters);
            Collections.sort(dataSource, getComparator());
            notifyItemRangeChanged(templates.size(), Math.min(oldCount, dataSource.size()));
            // Example: 120 old rows and 150 new gives a change over 120 rows, then an insertion of
            // 30 starting after the first 120 meters.
            if (oldCount < meters.size())
                notifyItemRangeInserted(templates.size() + oldCount, dataSource.size() - oldCount);

        }
    }

    /**
     * Presets show only when no search is active, the inventory module exists and inventory mode
     * is on.
     */
    public void refreshTemplates() {
        enableTemplates(templatesOn &&
                Module.hasInventoryMode() && Preferences.isInInventoryMode());
    }

    public void refresh() {
        filter("");
    }

    /**
     * Only issues the query; rows change later, when the result arrives in onDataReceived.
     */
    public void filter(String constraint) {
        if (constraint != null && !constraint.isEmpty()) {
            templatesOn = false; // remove presets when list is filtered
            database.searchMeters(constraint, this);
            return;
        }

        templatesOn = true;

        // Each preset filter maps to one database query; the "not read" variants pass true with a
        // day, week or month start as the cutoff.
        switch (Preferences.getFilter()) {
            case SHOW_WITHOUT_READINGS:
                database.getMetersWithoutReadings(this);
                break;
            case SHOW_READINGS_FROM_TODAY:
                database.getMetersWithReadingsFrom(this, false, DatabaseAdapter.Since.START_OF_DAY);
                break;
            case SHOW_NOT_READ_TODAY:
                database.getMetersWithReadingsFrom(this, true, DatabaseAdapter.Since.START_OF_DAY);
                break;
            case SHOW_NOT_READ_THIS_WEEK:
                database.getMetersWithReadingsFrom(this, true, DatabaseAdapter.Since.START_OF_WEEK);
                break;
            case SHOW_NOT_READ_THIS_MONTH:
                database.getMetersWithReadingsFrom(this, true, DatabaseAdapter.Since.START_OF_MONTH);
                break;
            case SHOW_ZIP:
                database.getMetersWithZip(Preferences.getFilterZip(), this);
                break;
            default:
                database.getMeters(this);
                break;
        }
    }

    /**
     * Reorders in place and marks every meter row as changed; preset rows are untouched.
     */
    public void sort() {
        Collections.sort(dataSource, getComparator());
        notifyItemRangeChanged(templates.size(), dataSource.size());
    }

    /**
     * Raw Comparator, applied to lists of MeterModel by both sort paths.
     */
    private Comparator getComparator() {
        switch (Preferences.getSort()) {
            case SORT_DESCRIPTION:
                return SortComperators.getDescriptionComparator();
            case SORT_ID:
                return SortComperators.getIDComparator();
            case SORT_STREET:
                return SortComperators.getStreetComparator();
            case SORT_ZIP:
                return SortComperators.getZipComparator();
            case SORT_LABEL:
            default:
                return SortComperators.getLabelComparator();
        }
    }

    @Override
    public long getItemId(int position) {

        // IDs equal positions, so they do not follow a meter when rows move.
        return position;
    }

    public void setOnMeterClickListener(OnMeterClickListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an unsaved meter that holds only a digit layout, tariff flag, look, medium and unit,
     * used as a preset.
     */
    private MeterModel getConfiguredMeter(int integer, int fraction, boolean doubleTariff,
                                          MeterAppearance appearance, String medium, String unit) {
        MeterModel meterModel = new MeterModel();
        meterModel.setIntegerDigits(integer);
        meterModel.setFractionDigits(fraction);
        meterModel.setDoubleTariff(doubleTariff);
        meterModel.setAppearance(appearance);
        meterModel.setPhysicalMedium(medium);
        meterModel.setPhysicalUnit(unit);
        return meterModel;
    }

    @Override
    public void onDataReceived(Object data) {
        // Results that are not a List are ignored and leave the rows unchanged.
        if (data != null && data instanceof List)
            setDataSource((List<MeterModel>) data);
    }

    /**
     * Holder for the long meter layout; its views are set in getLongCell.
     */
    private class LongCell extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView meterId;
        TextView address;

        LongCell(View itemView) {
            super(itemView);
        }

    }

    private class ShortCell extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView subtitle;

        ShortCell(View itemView) {
            super(itemView);
        }

    }

    /**
     * Holds a container that bindPresetMeterView refills with a MeterSelector view on each bind.
     */
    private class Preset extends RecyclerView.ViewHolder {

        ViewGroup view;

        Preset(View itemView) {
            super(itemView);
        }
    }

    public interface OnMeterClickListener {
        /**
         * action is 1 for a preset template and 2 for an existing meter.
         */
        public void onClick(MeterModel meter, int action);
    }

}
