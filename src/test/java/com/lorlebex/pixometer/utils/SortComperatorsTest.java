/*
 * meter puts one string into every field the comparators look at and a tag into the location in
 * the building. sorted reads those tags back in sorted order, so one list can be checked against
 * each comparator in turn.
 */
package com.lorlebex.pixometer.utils;

import static org.junit.Assert.assertEquals;

import com.lorlebex.pixometer.models.MeterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The meter list's sort orders ignore case and put meters without the value last; the label order
 * takes the location in the building where a meter has no label.
 */
@RunWith(RobolectricTestRunner.class)
public class SortComperatorsTest {

    /**
     * Label, description, meter id, address and zip all get the same value, so any comparator sees
     * it; the location tags the meter in the result.
     */
    private static MeterModel meter(String value, String location) {
        MeterModel meter = new MeterModel();
        meter.setLabel(value);
        meter.setDescription(value);
        meter.setMeterId(value);
        meter.setAddress(value);
        meter.setZipCode(value);
        meter.setLocationInBuilding(location);
        return meter;
    }

    /**
     * Sorts a copy, so the list passed in keeps its order for the next comparator.
     */
    private static List<String> sorted(Comparator<MeterModel> comparator, List<MeterModel> meters) {
        List<MeterModel> list = new ArrayList<>(meters);
        Collections.sort(list, comparator);
        List<String> order = new ArrayList<>();
        for (MeterModel meter : list) {
            order.add(meter.getLocationInBuilding());
        }
        return order;
    }

    @Test
    public void ordersIgnoringCaseWithMissingValuesLast() {
        List<MeterModel> meters = Arrays.asList(meter(null, "none"), meter("b", "b"), meter("A", "A"), meter("C", "C"));
        for (Comparator<MeterModel> comparator : Arrays.asList(SortComperators.getDescriptionComparator(), SortComperators.getIDComparator(),
                SortComperators.getStreetComparator(), SortComperators.getZipComparator())) {
            // Plain String order would put C before b; A, b, C is the case-insensitive order, and
            // the meter with null values comes last.
            assertEquals(Arrays.asList("A", "b", "C", "none"), sorted(comparator, meters));
        }
    }

    @Test
    public void labelOrderFallsBackToTheLocation() {
        List<MeterModel> meters = Arrays.asList(meter(null, null), meter("Kitchen", "k"), meter(null, "attic"), meter("basement", "b"));
        // The keys are attic (the location, since there is no label), basement and Kitchen; the
        // meter with neither label nor location comes last.
        assertEquals(Arrays.asList("attic", "b", "k", null), sorted(SortComperators.getLabelComparator(), meters));
    }
}
