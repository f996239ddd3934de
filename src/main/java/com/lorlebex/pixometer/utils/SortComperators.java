/*
 * Supplies comparators that order meters case-insensitively by one text field each: label (falling
 * back to location in building), description, meter id, address or zip code. A null field is
 * replaced by a one-character string of Character.MAX_VALUE, which sorts after any value not
 * starting with that character, so meters missing the field end up last. Each getter builds a new
 * stateless comparator.
 */
package com.lorlebex.pixometer.utils;

import com.lorlebex.pixometer.models.MeterModel;

import java.util.Comparator;

/*
  This class provides Comparators for sorting lists of meters. Null values will be shown at the end of the list.
 */

public class SortComperators {

    /**
     * When the label is null, the location in the building takes its place, so the meter sorts
     * among labelled ones.
     */
    public static Comparator<MeterModel> getLabelComparator() {
        return new Comparator<MeterModel>() {
            @Override
            public int compare(MeterModel lhs, MeterModel rhs) {
                // use location indoors, if label is null
                String lhsLabel = lhs.getLabel() != null ? lhs.getLabel() : lhs.getLocationInBuilding();
                String rhsLabel = rhs.getLabel() != null ? rhs.getLabel() : rhs.getLocationInBuilding();
                // The sentinel is applied only after both the label and the location are null.
                if (lhsLabel == null) {
                    lhsLabel = String.valueOf(Character.MAX_VALUE);
                }
                if (rhsLabel == null) {
                    rhsLabel = String.valueOf(Character.MAX_VALUE);
                }
                // Example: "Boiler" against "attic" compares 'b' with 'a', so "attic" comes first,
                // while two meters with no label or location compare equal.
                return String.CASE_INSENSITIVE_ORDER.compare(lhsLabel, rhsLabel);
            }
        };
    }

    public static Comparator<MeterModel> getDescriptionComparator() {
        return new Comparator<MeterModel>() {
            @Override
            public int compare(MeterModel lhs, MeterModel rhs) {
                // Same null-last scheme as the label comparator, without a fallback field.
                String lhsLabel = lhs.getDescription() != null ? lhs.getDescription() : String.valueOf(Character.MAX_VALUE);
                String rhsLabel = rhs.getDescription() != null ? rhs.getDescription() : String.valueOf(Character.MAX_VALUE);
                return String.CASE_INSENSITIVE_ORDER.compare(lhsLabel, rhsLabel);
            }
        };
    }

    public static Comparator<MeterModel> getIDComparator() {
        return new Comparator<MeterModel>() {
            @Override
            public int compare(MeterModel lhs, MeterModel rhs) {
                // IDs compare as text, not numbers: "10" sorts before "9" because '1' precedes
                // '9'.
                String lhsID = lhs.getMeterId() != null ? lhs.getMeterId() : String.valueOf(Character.MAX_VALUE);
                String rhsID = rhs.getMeterId() != null ? rhs.getMeterId() : String.valueOf(Character.MAX_VALUE);
                return String.CASE_INSENSITIVE_ORDER.compare(lhsID, rhsID);
            }
        };
    }

    public static Comparator<MeterModel> getStreetComparator() {
        return new Comparator<MeterModel>() {
            @Override
            public int compare(MeterModel lhs, MeterModel rhs) {
                // The whole address string is compared, so house numbers also compare character by
                // character.
                String lhsStreet = lhs.getAddress() != null ? lhs.getAddress() : String.valueOf(Character.MAX_VALUE);
                String rhsStreet = rhs.getAddress() != null ? rhs.getAddress() : String.valueOf(Character.MAX_VALUE);
                return String.CASE_INSENSITIVE_ORDER.compare(lhsStreet, rhsStreet);
            }
        };
    }

    public static Comparator<MeterModel> getZipComparator() {
        return new Comparator<MeterModel>() {
            @Override
            public int compare(MeterModel lhs, MeterModel rhs) {
                // Zip codes compare as text too, so leading zeros and differing lengths affect
                // order.
                String lhsZip = lhs.getZipCode() != null ? lhs.getZipCode() : String.valueOf(Character.MAX_VALUE);
                String rhsZip = rhs.getZipCode() != null ? rhs.getZipCode() : String.valueOf(Character.MAX_VALUE);
                return String.CASE_INSENSITIVE_ORDER.compare(lhsZip, rhsZip);
            }
        };
    }
}
