/*
 * Builds a fixed list of demo meter models covering electricity, gas, water and heat meters. Each
 * model's display id is made from two localized plural strings describing its integer and fraction
 * digit counts. -999 stands for an unknown count, and any "-999" in the resulting id text is shown
 * as "?".
 */
package com.lorlebex.pixometer.utils;

import android.content.Context;
import android.content.res.Resources;

import com.lorlebex.meterreading.MeterAppearance;
import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.MeterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static helpers; each call creates new MeterModel objects.
 */
public class DemoMeters {

    /**
     * Use this method to create demo meters.
     * The meter id describes the number of integer and fraction digits,
     * unknown values (-999) are shown as "?".
     */
    public static MeterModel getDemoMeterModel(Context context, int integerDigits, int fractionDigits, boolean doubleTariff, int numberOfCounters,
                                                String physicalMedium, String physicalUnit, String appearance, String locationInBuilding) {

        // The resources supply the plural strings; the model gets every argument as given.
        final Resources resources = context.getResources();
        final MeterModel model = new MeterModel();

        model.setIntegerDigits(integerDigits);
        model.setFractionDigits(fractionDigits);
        model.setDoubleTariff(doubleTariff);
        model.setNumberOfCounters(numberOfCounters);
        model.setPhysicalMedium(physicalMedium);
        model.setPhysicalUnit(physicalUnit);
        model.setAppearance(appearance);
        model.setLocationInBuilding(locationInBuilding);

        // descriptive meter id
        String demoMeterId = String.format("%s %s",
                resources.getQuantityString(R.plurals.demo_meter_integer_digits, model.getIntegerDigits(), model.getIntegerDigits()),
                resources.getQuantityString(R.plurals.demo_meter_fraction_digits, model.getFractionDigits(), model.getFractionDigits()));

        // unknown data
        demoMeterId = demoMeterId.replace("-999", "?");

        // For 6 integer and 1 fraction digits, the id is the plural text chosen for 6 and for 1,
        // each given its count as format argument, joined by one space. For the heat meter (-999,
        // 0), any "-999" text becomes "?".
        model.setMeterId(demoMeterId);

        return model;
    }

    /**
     * Returns eight models in a fixed order. Their location strings come from string resources, so
     * they follow the device language.
     */
    public static List<MeterModel> getDemoMeterModels(Context context) {
        List<MeterModel> meterModels = new ArrayList<>();

        meterModels.add(getDemoMeterModel(context, 6, 1, false, 1, "electricity", "kWh", MeterAppearance.MECHANICAL_BLACK.getStringValue(), context.getString(R.string.demo_meter_electricity)));
        meterModels.add(getDemoMeterModel(context, 6, 1, true, 2, "electricity", "kWh", MeterAppearance.MECHANICAL_BLACK.getStringValue(), context.getString(R.string.demo_meter_electricity_double_tariff)));
        meterModels.add(getDemoMeterModel(context, 6, 0, false, 1, "electricity", "kWh", MeterAppearance.LCD.getStringValue(), context.getString(R.string.demo_meter_electricity_lcd)));
        meterModels.add(getDemoMeterModel(context, 6, 0, true, 1, "electricity", "kWh", MeterAppearance.LCD_EDL21.getStringValue(), context.getString(R.string.demo_meter_electricity_lcd_edl21)));
        meterModels.add(getDemoMeterModel(context, 5, 3, false, 1, "gas", "m^3", MeterAppearance.MECHANICAL_BLACK.getStringValue(), context.getString(R.string.demo_meter_gas)));
        meterModels.add(getDemoMeterModel(context, 5, 0, false, 1, "water", "m^3", MeterAppearance.MECHANICAL_WHITE.getStringValue(), context.getString(R.string.demo_meter_water)));

        // automatic electricity meter
        meterModels.add(getDemoMeterModel(context, -999, -999, false, -999, "electricity", "kWh", MeterAppearance.MECHANICAL_BLACK_OR_LCD_EDL21.getStringValue(), context.getString(R.string.automatic_power_meter)));

        // heat meter
        meterModels.add(getDemoMeterModel(context, -999, 0, false, 1, "heat", "MWh", MeterAppearance.LCD.getStringValue(), context.getString(R.string.heat_meter)));

        // A new list on every call, so callers may change it freely.
        return meterModels;
    }
}
