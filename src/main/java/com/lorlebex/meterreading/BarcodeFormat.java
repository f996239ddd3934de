package com.lorlebex.meterreading;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Locale;

/** The Meter Reading SDK supports scanning for different barcode formats. Each enum constant of this type represents one such barcode format. */
public enum BarcodeFormat implements Parcelable
{
    /**
     * The string values are what barcodeFormatFromString matches, so each one must also appear
     * there. Constants are parceled by ordinal, so inserting or reordering them changes what an
     * existing parcel decodes to.
     */
    AZTEC("aztec"),          /// Aztec barcode @see<a href="https://en.wikipedia.org/wiki/Aztec_Code">en.wikipedia.org/wiki/Aztec_Code</a>
    CODE_128("code_128"),    /// Code 128
    CODE_39("code_39"),      /// Code 39
    CODE_93("code_93"),      /// Code 93
    DATA_MATRIX("data_matrix"),    /// Data matrix barcode @see<a href="https://en.wikipedia.org/wiki/Data_Matrix">en.wikipedia.org/wiki/Data_Matrix</a>
    EAN_13("ean_13"),        /// EAN 13
    EAN_8("ean_8"),          /// EAN 8
    ITF("itf"),              /// ITF
    QR_CODE("qr_code"),      /// QR code @see<a href="https://en.wikipedia.org/wiki/Qr_code">en.wikipedia.org/wiki/Qr_code</a>
    UPC_E("upc_e"),          /// UPC E
    PDF417("pdf_417");       /// PDF417 barcode @see<a href="https://en.wikipedia.org/wiki/PDF417">en.wikipedia.org/wiki/PDF417</a>

    private final String value;

    /** Returns the string representation of this enum type. */
    public String getStringValue()
    {
        return value;
    }

    BarcodeFormat(@NonNull final String value)
    {
        this.value = value;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Matching ignores case and uses Locale.ROOT, so "QR_CODE" and "qr_code" both give QR_CODE
     * whatever the device locale. A null value throws NullPointerException. Any other unmatched
     * string throws EnumConstantNotPresentException.
     */
    public static BarcodeFormat barcodeFormatFromString(@NonNull final String value) throws EnumConstantNotPresentException
    {
        switch(value.toLowerCase(Locale.ROOT))
        {
            case "aztec":     return AZTEC;
            case "code_128":  return CODE_128;
            case "code_39":   return CODE_39;
            case "code_93":   return CODE_93;
            case "data_matrix": return DATA_MATRIX;
            case "ean_13":     return EAN_13;
            case "ean_8":      return EAN_8;
            case "itf":        return ITF;
            case "qr_code":    return QR_CODE;
            case "upc_e":      return UPC_E;
            case "pdf_417":    return PDF417;
        }
        throw new EnumConstantNotPresentException(BarcodeFormat.class, String.valueOf(value));
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The parcel holds a single int, the ordinal, which createFromParcel reads back.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<BarcodeFormat> CREATOR = new Parcelable.Creator<BarcodeFormat>()
    {
        @Override
        public BarcodeFormat createFromParcel(final Parcel in)
        {
            if (in == null)
                throw new NullPointerException("Parcel is null");

            final int ordinal = in.readInt();
            final BarcodeFormat[] values = BarcodeFormat.values();
            // Rejects ordinals outside 0..values().length-1. With the eleven constants here, -1
            // and 11 both throw.
            if (ordinal < 0 || ordinal >= values.length)
                throw new ArrayIndexOutOfBoundsException("Parceled barcode format is invalid");

            return BarcodeFormat.values()[ordinal];
        }

        @Override
        public BarcodeFormat[] newArray(final int size)
        {
            return new BarcodeFormat[size];
        }
    };
}
