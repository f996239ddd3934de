/*
 * Wraps the support-library Snackbar and adds chainable text and background colour setters.
 * Instances come from make, which creates the wrapped Snackbar that every other method uses;
 * callers style the bar and then call show.
 */
package com.lorlebex.pixometer.utils;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.lorlebex.pixometer.R;

public class SnackBar {
    /**
     * These mirror Snackbar's duration values and are passed straight through by make.
     */
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;
    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;

    private Snackbar snackbar;

    @NonNull
    public static SnackBar make(@NonNull View view, @NonNull CharSequence text, int duration) {
        SnackBar bar = new SnackBar();
        bar.snackbar = Snackbar.make(view, text, duration);
        return bar;
    }

    @NonNull
    public static SnackBar make(@NonNull View view, @StringRes int resId, int duration) {
        // Resolves the string resource and delegates to the text overload.
        return make(view, view.getResources().getText(resId), duration);
    }

    public SnackBar setTextColor(@ColorInt int textColor) {
        // Finds the message view by the design library's snackbar_text id, so this depends on that
        // layout keeping the id.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(textColor);
        return this;
    }

    public SnackBar setBackgroundColor(@ColorInt int backgroundColor) {
        snackbar.getView().setBackgroundColor(backgroundColor);
        return this;
    }

    public void show() {
        snackbar.show();
    }
}
