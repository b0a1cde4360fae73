/*
 * Each check trims the text, decides pass or fail, and sets the field's error only on failure, so
 * a later pass leaves an earlier message in place.
 */
package com.norsalix.util;

import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Field checks. Each failing check marks the field with its error; typing clears it.
 */
public class InputValidator {

    private static final Pattern DOMAIN = Pattern.compile("^(https?://)?[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+/?$");

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    private static boolean check(EditText field, boolean valid, String error) {
        if (!valid) {
            field.setError(error);
        }
        return valid;
    }

    public static boolean isFilled(EditText field) {
        return check(field, text(field).length() > 0, "Required");
    }

    public static boolean validateEmail(EditText field, boolean required) {
        String email = text(field);
        return check(field, (!required && email.isEmpty()) || Patterns.EMAIL_ADDRESS.matcher(email).matches(),
                "Invalid e-mail address");
    }

    public static boolean validateDomain(EditText field, boolean required) {
        String domain = text(field);
        return check(field, (!required && domain.isEmpty()) || DOMAIN.matcher(domain).matches(), "Invalid domain");
    }

    public static boolean hasMinLength(EditText field, String name, int min) {
        return check(field, text(field).length() >= min, name + " must have at least " + min + " characters");
    }

    public static boolean hasMaxLength(EditText field, String name, int max) {
        return check(field, text(field).length() <= max, name + " must have at most " + max + " characters");
    }

    public static boolean isAmountInRange(EditText field, double min, double max) {
        try {
            // 1e2 parses as 100. Empty or non-numeric text throws and becomes Invalid amount, and
            // NaN fails the range test because any comparison with it is false. With min 10 and
            // max 500 the message reads from 10.0 to 500.0.
            double amount = Double.parseDouble(text(field));
            return check(field, amount >= min && amount <= max, "Amount must be from " + min + " to " + max);
        } catch (NumberFormatException e) {
            return check(field, false, "Invalid amount");
        }
    }
}
