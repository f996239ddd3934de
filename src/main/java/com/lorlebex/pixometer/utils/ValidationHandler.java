/*
 * Checks whether a typed meter reading fits a MeterModel and reports the outcome as one
 * ValidationResult. validateReadingValue trims the text and turns commas and the default locale's
 * decimal separator into dots. It then hands the text to validateString, which rejects empty,
 * lone-dot, unparsable and negative input before splitting at the dot. validateDigits then
 * compares the lengths of the integer and fraction parts with the model's digit counts. Any
 * exception that escapes validateString ends as VALUE_INVALID.
 */
package com.lorlebex.pixometer.utils;

import com.lorlebex.pixometer.models.MeterModel;

import java.text.DecimalFormatSymbols;

public class ValidationHandler {

    public static ValidationResult validateReadingValue(MeterModel model, String valueAsString) {
        try {
            String valueWithoutWhitespace = valueAsString.trim();
            String valueWithoutLocaleSpecific = removeLocaleSpecificDecimalSeparator(valueWithoutWhitespace);
            return validateString(valueWithoutLocaleSpecific, model);
        } catch (Exception e) {
            return ValidationResult.VALUE_INVALID;
        }
    }

    public static String removeLocaleSpecificDecimalSeparator(String valueAsString) {
        // Commas become dots in every locale, and so does the default locale's own separator, so
        // "12,5" turns into "12.5".
        char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        return valueAsString.replace(',', '.').replace(decimalSeparator, '.');
    }

    private static ValidationResult validateString(String valueAsString, MeterModel model) {
        if (valueAsString == null || valueAsString.isEmpty()) {
            return ValidationResult.VALUE_EMPTY;
        } else if (valueAsString.equals(".")) {
            return ValidationResult.VALUE_INVALID;
        }

        try {
            double doubleValue = Double.parseDouble(valueAsString);
            if (doubleValue < 0) {
                throw new Exception("Number below 0");
            }
        } catch (NumberFormatException e) {
            // the string represents no valid double
            return ValidationResult.VALUE_INVALID_FORMAT;
        } catch (Exception e) {
            // the string represents no valid positive double
            return ValidationResult.VALUE_IS_NEGATIVE;
        }

        // now the string represents a valid double
        String splittedLocalString[] = null;
        if (valueAsString.contains(".")) {
            splittedLocalString = valueAsString.split("\\.");
            // Parsing accepts "1." and ".5", so they are rejected here: the first splits into a
            // single part, and the second leaves an empty integer part.
            if (splittedLocalString.length != 2 ||
                    splittedLocalString[0].isEmpty() ||
                    splittedLocalString[1].isEmpty()) {
                return ValidationResult.VALUE_INVALID;
            }
            return validateDigits(splittedLocalString, model);
        } else if (valueAsString.contains(",")) {
            splittedLocalString = valueAsString.split(",");
            if (splittedLocalString.length != 2) {
                return ValidationResult.VALUE_INVALID_FORMAT;
            }
            return validateDigits(splittedLocalString, model);
        } else {
            // Without a dot the fraction part is empty, which a model needing two or more fraction
            // digits reports as too few.
            return validateDigits(new String[]{valueAsString, ""}, model);
        }
    }

    private static ValidationResult validateDigits(String[] inputNumber, MeterModel model) {
        // The first failing check wins, and a negative digit count turns its check off. One
        // fraction digit short is allowed: with 3 fraction digits "12.5" is too few, while "12.55"
        // passes.
        if (inputNumber[1].length() < model.getFractionDigits() - 1 && model.getFractionDigits() >= 0) {
            return ValidationResult.VALUE_TOO_FEW_FRACTION_DIGITS;
        }
        if (inputNumber[0].length() > model.getIntegerDigits() && model.getIntegerDigits() >= 0) {
            return ValidationResult.VALUE_TOO_MANY_INTEGER_DIGITS;
        }
        if (inputNumber[1].length() > model.getFractionDigits() && model.getFractionDigits() >= 0) {
            return ValidationResult.VALUE_TOO_MANY_FRACTION_DIGITS;
        }
        return ValidationResult.VALUE_OK;
    }

    public enum ValidationResult {
        VALUE_OK, VALUE_EMPTY, VALUE_INVALID, VALUE_IS_NEGATIVE, VALUE_INVALID_FORMAT, VALUE_TOO_MANY_INTEGER_DIGITS, VALUE_TOO_FEW_FRACTION_DIGITS, VALUE_TOO_MANY_FRACTION_DIGITS,
        VALUE_OUT_OF_PREDICTION_RANGE_ONE, VALUE_OUT_OF_PREDICTION_RANGE_BOTH
    }

}
