/*
 * Decides whether a change that drops the undo history must first be confirmed, and shows that
 * confirmation as a dialog. needsConfirmation reads the preference; confirm shows an OK/Cancel
 * dialog and runs exactly one of the two callbacks, depending on the user's answer.
 */
package com.renlenex.draw.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Asks the user before a change that drops the undo history, when the "confirm_history_reset"
 * preference is on (off by default).
 */
public final class ConfirmHelper {
    private ConfirmHelper() {
    }

    public static boolean needsConfirmation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("confirm_history_reset", false);
    }

    public static void confirm(Context context, final Runnable onCancel, final Runnable onConfirm) {
        // Both runnables are called without a null check, so both must be given.
        new AlertDialog.Builder(context)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel.run();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing the dialog with back or a touch outside counts as Cancel, so the
                        // caller is never left without an answer.
                        onCancel.run();
                    }
                })
                .show();
    }
}
