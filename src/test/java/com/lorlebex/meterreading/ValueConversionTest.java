/*
 * Round-trips the string forms of BarcodeFormat and MeterAppearance and checks how strings that
 * match no constant fail. It also carries a BarcodeFormat through a Bundle written to and read
 * back from a Parcel.
 */
package com.lorlebex.meterreading;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The string forms that attributes, preferences and the native reader exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueConversionTest {

    @Test
    public void barcodeFormatStringsConvertBothWaysIgnoringCase() {
        for (final BarcodeFormat format : BarcodeFormat.values()) {
            // Each constant's own string value must map back to that constant, so two constants
            // sharing a string would fail here.
            assertEquals(format, BarcodeFormat.barcodeFormatFromString(format.getStringValue()));
        }
        // Enum constant names, as stored in preferences, match too; PDF417 only as "pdf_417".
        assertEquals(BarcodeFormat.QR_CODE, BarcodeFormat.barcodeFormatFromString("QR_CODE"));
        // Upper case "PDF_417" matching shows that the lookup ignores case for string values as
        // well as for constant names.
        assertEquals(BarcodeFormat.PDF417, BarcodeFormat.barcodeFormatFromString("PDF_417"));
        try {
            BarcodeFormat.barcodeFormatFromString("upc_a");
            fail("unknown format accepted");
        } catch (final EnumConstantNotPresentException expected) {
            assertEquals("upc_a", expected.constantName());
        }
    }

    /** A format travels in extras like any parcelable: it carries no file descriptor and reads back. */
    @Test
    public void barcodeFormatTravelsInABundle() {
        final Bundle extras = new Bundle();
        extras.putParcelable("format", BarcodeFormat.CODE_128);
        // No file descriptors means the bundle can go into an ordinary parcel.
        assertFalse(extras.hasFileDescriptors());

        final Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        // Writing left the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        // The class loader is given so the bundle can rebuild the BarcodeFormat parcelable.
        final Bundle read = parcel.readBundle(BarcodeFormat.class.getClassLoader());
        parcel.recycle();
        assertEquals(BarcodeFormat.CODE_128, read.getParcelable("format"));
    }

    @Test
    public void meterAppearanceStringsConvertBothWaysExactly() {
        for (final MeterAppearance appearance : MeterAppearance.values()) {
            // UNKNOWN's string value converts to INVALID, not back to UNKNOWN, so the loop expects
            // INVALID for that constant and the constant itself for all others.
            final MeterAppearance expected = appearance == MeterAppearance.UNKNOWN ? MeterAppearance.INVALID : appearance;
            assertEquals(expected, MeterAppearance.meterAppearanceFromString(appearance.getStringValue()));
        }
        try {
            // Unlike barcode formats, appearance lookup is case-sensitive.
            MeterAppearance.meterAppearanceFromString("LCD");
            fail("matching must be case-sensitive");
        } catch (final EnumConstantNotPresentException expected) {
            assertEquals("LCD", expected.constantName());
        }
    }
}
