/*
 * Groups Android runtime permissions into named arrays, checks whether they are granted, and shows
 * one shared custom dialog that sends the user to this app's system settings page. Each show
 * method inflates dialog_custom_permission, shows it and fills in its icon and text. It can also
 * reveal a second icon with a plus label. It then wires two buttons: settings closes the dialog
 * and starts the app-details screen for a result, while dismiss closes it. The variants differ in
 * where the result returns, the request code, the second icon, and whether clicks report back
 * through ChatManager or a PermissionAction.
 */
package app.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.dev.R;

public class PermissionUtils {
    
    
    /**
     * Only this array is final, and the elements of every array here can still be changed. Each
     * set can be passed whole to hasAllPermissions as its varargs or to anyPermissionMissing.
     */
    public static final String[] cameraStoragePermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    
    public static String[] audioStoragePermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    public static String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };
    
    public static String[] audioCameraPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
    
    public static String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };
    
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    public static String[] contactsPermissions = {
            Manifest.permission.READ_CONTACTS
    };
    
    public static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Unlike locationPermissions, this set lists fine location without coarse location.
     */
    public static String[] locationAudioCameraPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };
    
    
    /**
     * Stops at the first permission that is not PERMISSION_GRANTED; with no permissions given, the
     * loop is skipped and the result is true.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
    
    /**
     * Works on the grantResults of a permission request callback. Only PERMISSION_DENIED fails, so
     * an empty array, which an interrupted request delivers, returns true.
     */
    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) return false;
        }
        return true;
    }
    
    /**
     * Returns true as soon as ActivityCompatHelper reports a permission as missing; an empty array
     * gives false.
     */
    public static boolean anyPermissionMissing(Activity activity, String[] perms) {
        for (String p : perms) if (!ActivityCompatHelper.hasPermission(activity, p)) return true;
        return false;
    }
    
    /**
     * In this fragment variant the context comes from the fragment, so the fragment must be
     * attached. Settings is started from the fragment, so the result arrives there under
     * requestCode.
     */
    public static void showPermissionDialogFor(BaseFragment fragment, String text, int dialogIcon, boolean showAdditionalIcon, int requestCode) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
        View view = inflater.inflate(R.layout.dialog_custom_permission, null);
        AlertDialog dialog = new AlertDialog.Builder(
                fragment.getContext(), R.style.CustomPermissionAlertDialog).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        // The dialog is shown before its views are filled in; the lookups still work because they
        // search the inflated view held in view.
        dialog.show();
        TextView permissinTxt = view.findViewById(R.id.permission_text);
        Button settings = view.findViewById(R.id.dialog_settings);
        Button dismiss = view.findViewById(R.id.dialog_dismiss);
        ImageView icon = view.findViewById(R.id.dialog_icon);
        icon.setImageResource(dialogIcon);
        permissinTxt.setText(text);
        // Reveals the folder icon and the plus label next to the caller's main icon, so the dialog
        // names two permission kinds.
        if (showAdditionalIcon) {
            TextView plus = view.findViewById(R.id.plusText);
            ImageView icon2 = view.findViewById(R.id.dialog_icon_secondery);
            icon2.setImageResource(R.drawable.ic_folder_24);
            icon2.setVisibility(View.VISIBLE);
            plus.setVisibility(View.VISIBLE);
        }
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first leaves no dialog open over the settings screen. If starting
                // that screen fails, for example when no activity handles the intent, the error is
                // only logged.
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI names this app, so the intent opens this app's own details
                    // page, where its permissions can be granted.
                    Uri uri = Uri.fromParts("package", fragment.getContext().getPackageName(), null);
                    intent.setData(uri);
                    fragment.startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Log.d("!!!", "System settings page not open. " + e.getMessage());
                }
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * Same dialog driven by a plain Context. The settings button casts that context to Activity,
     * so a non-Activity context ends in a ClassCastException that the catch logs, and no settings
     * screen opens.
     */
    public static void showPermissionDialog(Context context, String text, int dialogIcon, boolean showAdditionalIcon, int requestCode) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_custom_permission, null);
        AlertDialog dialog = new AlertDialog.Builder(
                context, R.style.CustomPermissionAlertDialog).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.show();
        TextView permissinTxt = view.findViewById(R.id.permission_text);
        Button settings = view.findViewById(R.id.dialog_settings);
        Button dismiss = view.findViewById(R.id.dialog_dismiss);
        ImageView icon = view.findViewById(R.id.dialog_icon);
        icon.setImageResource(dialogIcon);
        permissinTxt.setText(text);
        if (showAdditionalIcon) {
            TextView plus = view.findViewById(R.id.plusText);
            ImageView icon2 = view.findViewById(R.id.dialog_icon_secondery);
            icon2.setImageResource(R.drawable.ic_folder_24);
            icon2.setVisibility(View.VISIBLE);
            plus.setVisibility(View.VISIBLE);
        }
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    ((Activity) context).startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Log.d("!!!", "System settings page not open. " + e.getMessage());
                }
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * This variant reports the dismiss back to ChatManager. Its second icon is a camera, its
     * settings request code is fixed at 1000, and id, to and forward are handed unchanged to the
     * contact handler.
     */
    public static void showPermissionDialogWithAction(Context context, String text, int dialogIcon, boolean showAdditionalIcon, final String id, final String to, final String forward) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_custom_permission, null);
        AlertDialog dialog = new AlertDialog.Builder(
                context, R.style.CustomPermissionAlertDialog).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.show();
        TextView permissinTxt = view.findViewById(R.id.permission_text);
        Button settings = view.findViewById(R.id.dialog_settings);
        Button dismiss = view.findViewById(R.id.dialog_dismiss);
        ImageView icon = view.findViewById(R.id.dialog_icon);
        icon.setImageResource(dialogIcon);
        permissinTxt.setText(text);
        if (showAdditionalIcon) {
            TextView plus = view.findViewById(R.id.plusText);
            ImageView icon2 = view.findViewById(R.id.dialog_icon_secondery);
            icon2.setImageResource(R.drawable.ic_photo_camera_24dp);
            icon2.setVisibility(View.VISIBLE);
            plus.setVisibility(View.VISIBLE);
        }
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    ((Activity) context).startActivityForResult(intent, 1000);
                } catch (Exception e) {
                    Log.d("!!!", "System settings page not open. " + e.getMessage());
                }
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only this button notifies the contact handler; because the dialog is cancelable,
                // closing it with back or a touch outside skips onPermissionDialogDismissed.
                ChatManager.getInstance().getContactHandler().onPermissionDialogDismissed(id, to, forward);
            }
        });
    }
    
    /**
     * Variant with no reporting: it uses the camera as the second icon and the fixed request code
     * 1000, so the result reaches the activity under that code.
     */
    public static void showPermissionDialogSimple(Context context, String text, int dialogIcon, boolean showAdditionalIcon) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_custom_permission, null);
        AlertDialog dialog = new AlertDialog.Builder(
                context, R.style.CustomPermissionAlertDialog).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.show();
        TextView permissinTxt = view.findViewById(R.id.permission_text);
        Button settings = view.findViewById(R.id.dialog_settings);
        Button dismiss = view.findViewById(R.id.dialog_dismiss);
        ImageView icon = view.findViewById(R.id.dialog_icon);
        icon.setImageResource(dialogIcon);
        permissinTxt.setText(text);
        if (showAdditionalIcon) {
            TextView plus = view.findViewById(R.id.plusText);
            ImageView icon2 = view.findViewById(R.id.dialog_icon_secondery);
            icon2.setImageResource(R.drawable.ic_photo_camera_24dp);
            icon2.setVisibility(View.VISIBLE);
            plus.setVisibility(View.VISIBLE);
        }
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    ((Activity) context).startActivityForResult(intent, 1000);
                } catch (Exception e) {
                    Log.d("!!!", "System settings page not open. " + e.getMessage());
                }
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * Variant that tells a PermissionAction which button was pressed. A cancel by back or an
     * outside touch calls neither method, and a null callBack fails only once a button is clicked.
     */
    public static void showPermissionDialogWithCallback(Context context, String text, int dialogIcon, boolean showAdditionalIcon, final PermissionAction callBack, int requestCode) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_custom_permission, null);
        AlertDialog dialog = new AlertDialog.Builder(
                context, R.style.CustomPermissionAlertDialog).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.show();
        TextView permissinTxt = view.findViewById(R.id.permission_text);
        Button settings = view.findViewById(R.id.dialog_settings);
        Button dismiss = view.findViewById(R.id.dialog_dismiss);
        ImageView icon = view.findViewById(R.id.dialog_icon);
        icon.setImageResource(dialogIcon);
        permissinTxt.setText(text);
        if (showAdditionalIcon) {
            TextView plus = view.findViewById(R.id.plusText);
            ImageView icon2 = view.findViewById(R.id.dialog_icon_secondery);
            icon2.setImageResource(R.drawable.ic_photo_camera_24dp);
            icon2.setVisibility(View.VISIBLE);
            plus.setVisibility(View.VISIBLE);
        }
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The callback runs before settings is started and sits outside the try, so an
                // exception it throws propagates and settings never opens.
                callBack.onSettingsClicked();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    ((Activity) context).startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Log.d("!!!", "System settings page not open. " + e.getMessage());
                }
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Runs after the dialog is closed; this path never opens settings.
                callBack.onDismissClicked();
            }
        });
    }
}
