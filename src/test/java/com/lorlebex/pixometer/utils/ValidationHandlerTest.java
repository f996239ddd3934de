/*
 * One meter with five integer and three fraction digits is checked against values around those
 * limits, then again after its fraction digits are set to -999.
 */
package com.lorlebex.pixometer.utils;

import static org.junit.Assert.assertEquals;

import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.utils.ValidationHandler.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The decimal separator and the digit rules a reading is checked against.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationHandlerTest {

    @Test
    public void acceptsEitherSeparatorAndOneFractionDigitLessThanTheMeterHas() {
        // A comma becomes a dot, and a dot stays as it is.
        assertEquals("12.5", ValidationHandler.removeLocaleSpecificDecimalSeparator("12,5"));
        assertEquals("12.5", ValidationHandler.removeLocaleSpecificDecimalSeparator("12.5"));

        MeterModel meter = new MeterModel();
        meter.setIntegerDigits(5);
        meter.setFractionDigits(3);
        // Surrounding spaces are ignored and a comma is accepted; two fraction digits, one fewer
        // than the meter's three, pass.
        assertEquals(ValidationResult.VALUE_OK, ValidationHandler.validateReadingValue(meter, " 12345,12 "));
        assertEquals(ValidationResult.VALUE_OK, ValidationHandler.validateReadingValue(meter, "1.123"));
        // One fraction digit is too few and four are too many.
        assertEquals(ValidationResult.VALUE_TOO_FEW_FRACTION_DIGITS, ValidationHandler.validateReadingValue(meter, "12.1"));
        assertEquals(ValidationResult.VALUE_TOO_MANY_FRACTION_DIGITS, ValidationHandler.validateReadingValue(meter, "12.1234"));
        // Six integer digits exceed the meter's five.
        assertEquals(ValidationResult.VALUE_TOO_MANY_INTEGER_DIGITS, ValidationHandler.validateReadingValue(meter, "123456.12"));

        // With fraction digits at -999, a value without a fraction passes.
        meter.setFractionDigits(-999);
        assertEquals(ValidationResult.VALUE_OK, ValidationHandler.validateReadingValue(meter, "12"));
    }
}
