package com.lorlebex.meterreading;

/**
 * A decoded barcode: its format and its text. Results are compared by identity.
 */
public class BarcodeReadingResult
{
    /** The format the barcode was decoded as. */
    public final BarcodeFormat barcodeFormat;
    /** The text the barcode encodes. */
    public final String value;

    BarcodeReadingResult(final BarcodeFormat barcodeFormat, final String value)
    {
        this.barcodeFormat = barcodeFormat;
        this.value = value;
    }
}
