package com.lorlebex.meterreading;

/**
 * JNI glue to the native meter reading results in libmeterreading, which MeterReadingResult
 * loads. Each long is a native MeterReadingResult handle.
 */
final class SwigJNI {
    static native long new_MeterReadingResult(boolean valid, String rawReading, String OBISCode);

    static native void delete_MeterReadingResult(long cPtr);

    static native String MeterReadingResult_serialization(long cPtr, MeterReadingResult self);

    static native String MeterReadingResult_rawReadingString__SWIG_0(long cPtr, MeterReadingResult self);

    static native String MeterReadingResult_rawReadingString__SWIG_1(long cPtr, MeterReadingResult self, long precision, boolean redactDecimalSeparator);

    static native String MeterReadingResult_cleanReadingString__SWIG_0(long cPtr, MeterReadingResult self);

    static native String MeterReadingResult_cleanReadingString__SWIG_1(long cPtr, MeterReadingResult self, long precision);

    static native String MeterReadingResult_OBISCode(long cPtr, MeterReadingResult self);

    static native int MeterReadingResult_status(long cPtr, MeterReadingResult self);

    static native long MeterReadingResult_lostFractionPrecision(long cPtr, MeterReadingResult self);

    static native boolean MeterReadingResult_operator_isEqual(long cPtr, MeterReadingResult self, long otherPtr, MeterReadingResult other);

    static native long MeterReadingResult_deserializeFromString(String serializedString);
}
