/*
 * Builds and shows an AlertDialog on the given activity. The full showDialog sets the title,
 * message, cancelability and a positive button wired to the listener, and can add a Cancel button.
 * The other two methods pass straight through to it: one fills in the platform OK text and leaves
 * out Cancel, the other passes its arguments unchanged under a confirm name.
 */
package com.fennolor.art.studio.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Message and confirmation dialogs. withCancel adds a Cancel button that only closes the dialog;
 * the listener runs for the positive button.
 */
public class DialogHelper {

    public static AlertDialog showDialog(Activity activity, String title, String message, String button,
                                         boolean cancelable, boolean withCancel,
                                         DialogInterface.OnClickListener listener) {
        // Nothing is shown and null is returned when there is no activity or it is already
        // finishing, so callers must allow for a null dialog.
        if (activity == null || activity.isFinishing())
            return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null title leaves the dialog without a title row rather than showing an empty one.
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(button, listener);
        if (withCancel)
            builder.setNegativeButton(android.R.string.cancel, null);
        // show() creates the dialog, shows it and returns it, so callers can dismiss it or reach
        // its buttons later.
        return builder.show();
    }

    public static AlertDialog showDialog(Activity activity, String title, String message, boolean cancelable,
                                         DialogInterface.OnClickListener listener) {
        return showDialog(activity, title, message, activity.getString(android.R.string.ok), cancelable, false, listener);
    }

    public static AlertDialog showConfirmDialog(Activity activity, String title, String message, String positiveText,
                                                boolean cancelable, boolean withCancel,
                                                DialogInterface.OnClickListener listener) {
        return showDialog(activity, title, message, positiveText, cancelable, withCancel, listener);
    }
}
