/*
 * A dialog fragment warning that location is off. show() puts the message and icon into its
 * arguments and shows it, and onCreateDialog reads them back to build an AlertDialog whose
 * positive button opens the location settings.
 */
package app.chat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.dev.R;

/**
 * Asks the user to turn location on; its button opens the system location settings. The caller
 * dismisses it once a provider is enabled.
 */
public class GpsWarnDialog extends DialogFragment {

    public static GpsWarnDialog show(FragmentManager manager, String tag, String message, int iconRes) {
        GpsWarnDialog dialog = new GpsWarnDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("icon", iconRes);
        // Kept as arguments rather than fields, so a fragment recreated by the framework still
        // finds them in onCreateDialog.
        dialog.setArguments(args);
        dialog.show(manager, tag);
        return dialog;
    }

    public boolean isShowing() {
        // False before the dialog is created and after it is gone, since getDialog() is null then.
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The null negative listener still closes the dialog, because AlertDialog buttons dismiss
        // on any click.
        return new AlertDialog.Builder(requireContext())
                .setIcon(requireArguments().getInt("icon"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.gps_warn_settings, (d, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.gps_warn_cancel, null)
                .create();
    }
}
