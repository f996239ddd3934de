package com.lorlebex.meterreading;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Instances of this class contain the results after scanning meter readings. They
 * are delivered to the enabled callbacks on your activity using this fragment.
 *
 * See MeterReadingViewListener#onScanReadings and MeterReadingListener#onScanReadings.
 *
 */
public class MeterReadingResult implements Parcelable
{
    /**
     * Handle to the native result. 0 means none or already released, and that is also what null
     * maps to in nativePointerOf.
     */
    private transient long nativePointer = 0;
    /**
     * True when this object must delete the native result itself.
     */
    protected transient boolean swigCMemOwn;

    static {
        // Loads the natives this class calls. The returned support flag is ignored here.
        NativeLibraryHelper.loadNativeLibraries();
    }

    private static long nativePointerOf(MeterReadingResult other) {
        return other == null ? 0 : other.nativePointer;
    }

    @Override
    protected void finalize() {
        release();
    }

    /**
     * Synchronized and safe to repeat. The native object is deleted at most once and only when
     * owned, and the pointer is cleared either way, so later calls do nothing.
     */
    synchronized void release() {
        if (nativePointer != 0) {
            if (swigCMemOwn) {
                swigCMemOwn = false;
                SwigJNI.delete_MeterReadingResult(nativePointer);
            }
            nativePointer = 0;
        }
    }

    /**
     * Two meter reading results are considered equal if the native comparison reports them equal.
     *
     * @param other             The other reading result to compare to.
     * @return                  <code>true</code> if this meter reading result equals
     *                          to the other one, and <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        // Any non-null MeterReadingResult is handed to the native comparison, even one that is
        // already released.
        if (other == null || ! (other instanceof MeterReadingResult)) return false;

        return this.isEqualTo((MeterReadingResult) other);
    }

    @Override
    public int hashCode() {
        // The hash derives from the raw reading string, so results that isEqualTo reports equal
        // must share it.
        return this.rawReadingString().hashCode();
    }

    @Override
    public String toString() {
        String rawReadingRepresentation = rawReadingString();
        // The OBIS part is appended only when the code is non-empty.
        if (this.OBISCode().length() > 0) {
            rawReadingRepresentation += " (OBIS " + this.OBISCode() + ")";
        }
        return String.format("<%s> Raw reading: %s, status: %s",
                             this.getClass().toString(),
                             rawReadingRepresentation,
                             this.status().toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole result travels as one serialized string. CREATOR turns it back into a new
        // result that owns its native memory.
        dest.writeString(this.serialize());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MeterReadingResult> CREATOR
            = new Parcelable.Creator<MeterReadingResult>() {
        @Override
        public MeterReadingResult createFromParcel(Parcel in) {
            return MeterReadingResult.fromSerializedString(in.readString());
        }

        @Override
        public MeterReadingResult[] newArray(int size) {
            return new MeterReadingResult[size];
        }
    };

    MeterReadingResult(ContentRegion contentRegion) {
        // Valid only when both width and height are non-zero. A null value or OBIS code becomes an
        // empty string.
        this(contentRegion.width != 0 && contentRegion.height != 0,
             contentRegion.value != null ? contentRegion.value : "",
             contentRegion.OBISCode != null ? contentRegion.OBISCode : "");
    }

    private MeterReadingResult(boolean valid, String rawReading, String OBISCode) {
        this(SwigJNI.new_MeterReadingResult(valid, rawReading, OBISCode), true);
    }

    private MeterReadingResult(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        nativePointer = cPtr;
    }

    /**
     * The status of a meter reading.
     *
     */
    public enum Status {
        /**
         * The meter reading is complete.
         */
        OK(0),
        /**
         * The meter reading has a reduced precision.
         */
        OK_REDUCED_PRECISION(1),

        /**
         * The meter reading is incomplete.
         */
        PARTIAL_READING(-1),

        /**
         * No OCR result is available.
         */
        NO_OCR(-2),

        /**
         * No meter was found on the given image.
         */
        NO_METER_FOUND(-3);

        final int getRawValue() {
            return value;
        }

        /**
         * Fast path: a value that equals its constant's index is looked up directly, for example 1
         * gives values[1], OK_REDUCED_PRECISION. Negative values such as -3 fall through to the
         * linear search for NO_METER_FOUND. Unknown values throw IllegalArgumentException.
         */
        static Status fromValue(int value) {
            Status[] values = Status.class.getEnumConstants();
            if (value < values.length
                    && value >= 0
                    && values[value].value == value) {
                return values[value];
            }
            for (Status enumeratorValue: values) {
                if (enumeratorValue.value == value) {
                    return enumeratorValue;
                }
            }
            throw new IllegalArgumentException("No enum " + Status.class.toString() +
                                               " with value " +
                                               value);
        }

        public int getValue() {
            return getRawValue();
        }

        private Status(int value) {
            this.value = value;
            Status.NextValueHolder.nextValue = value+1;
        }

        @SuppressWarnings("ConstantConditions")
        private static class NextValueHolder {
            private static int nextValue = 0;
        }

        private final int value;
    }

    /**
     * Serializes this meter reading result into a string.
     *
     * @return                  A single string containing the meter reading result.
     *
     */
    String serialize() {
        return SwigJNI.MeterReadingResult_serialization(nativePointer, this);
    }

    /**
     * Returns the raw reading result as read by OCR.
     *
     * @return                  The raw reading result.
     * @see #cleanReadingString()
     * @see #rawReadingString(long, boolean)
     *
     */
    @NonNull
    public String rawReadingString()
    {
        return SwigJNI.MeterReadingResult_rawReadingString__SWIG_0(nativePointer, this);
    }

    /**
     * Returns the raw reading result as read by OCR with a redacted fraction.
     *
     * @param precision         The precision to hide the interesting parts with.
     * @param redactDecimalSeparator
     *                          Defines whether the decimal separator is to be hidden.
     * @return                  The redacted reading string.
     * @see #rawReadingString()
     * @see #cleanReadingString(long)
     *
     */
    @NonNull
    public String rawReadingString(long precision, boolean redactDecimalSeparator)
    {
        return SwigJNI.MeterReadingResult_rawReadingString__SWIG_1(nativePointer, this, precision, redactDecimalSeparator);
    }

    /**
     * Returns a sanitized reading result.
     *
     * @return                  The sanitized reading string.
     * @see #cleanReadingString(long)
     * @see #rawReadingString()
     */
    @NonNull
    public String cleanReadingString()
    {
        return SwigJNI.MeterReadingResult_cleanReadingString__SWIG_0(nativePointer, this);
    }

    /**
     * Returns a sanitized reading result with a redacted precision.
     *
     * @param precision         The precision to hide the interesting parts with.
     * @return                  The redacted reading string.
     * @see #cleanReadingString()
     * @see #rawReadingString(long, boolean)
     *
     */
    @NonNull
    public String cleanReadingString(long precision)
    {
        return SwigJNI.MeterReadingResult_cleanReadingString__SWIG_1(nativePointer, this, precision);
    }

    /**
     * Returns the OBIS code the counter has been characterized with.
     *
     * @return                  The OBIS code, or an empty string if not present.
     *
     */
    @NonNull
    public String OBISCode()
    {
        return SwigJNI.MeterReadingResult_OBISCode(nativePointer, this);
    }

    /**
     * Returns the result's status.
     *
     * @return                  The status.
     * @see MeterReadingResult.Status
     *
     */
    @NonNull
    public MeterReadingResult.Status status()
    {
        // An unknown native status code throws IllegalArgumentException from fromValue.
        return MeterReadingResult.Status.fromValue( SwigJNI.MeterReadingResult_status(nativePointer, this));
    }

    /**
     * Returns the lost fraction precision.
     *
     * @return                  The lost fraction precision.
     */
    public long lostFractionPrecision()
    {
        return SwigJNI.MeterReadingResult_lostFractionPrecision(nativePointer, this);
    }

    /**
     * Compares this meter reading result with another one using the native comparison.
     *
     * @param other             The <code>MeterReadingResult</code> to compare with.
     * @return                  <code>true</code> if they are equal, and <code>false</code>
     *                          otherwise.
     *
     */
    boolean isEqualTo(MeterReadingResult other)
    {
        // A null other is passed as pointer 0 with a null reference.
        return SwigJNI.MeterReadingResult_operator_isEqual(nativePointer, this, nativePointerOf(other), other);
    }

    /**
     * The result owns and later deletes the deserialized native object.
     */
    static MeterReadingResult fromSerializedString(@NonNull String serializedString)
    {
        return new MeterReadingResult(SwigJNI.MeterReadingResult_deserializeFromString(serializedString), true);
    }
}
