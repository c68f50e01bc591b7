/*
 * Shows and edits app-wide chat settings held in a GlobalSettings object and a JNet SettingsState,
 * both taken from ChatManager's handlers. onCreate fetches both objects and registers this
 * activity as a listener on both handlers. It then binds the views, starts the JNet fetch, and
 * fills each row from the current values and wires its click handler. Most settings are stored as
 * a string index "0", "1" or "2", which picks a label from a local array or a string array
 * resource. Each change is written back, then saveSettings and syncSettings are called in that
 * order. Listener callbacks refresh labels and JNet row colors, and onDestroy unregisters both
 * listeners.
 */
package com.melvarex.dev.ui.settings;

import androidx.appcompat.app.AlertDialog;
import app.chat.ChatManager;
import app.chat.DarkModeUtils;
import app.chat.GlobalSettings;
import app.chat.GlobalSettingsListener;
import app.chat.SettingsListener;
import app.chat.SettingsState;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.jnet.JNetActivity;

/**
 * Implements both listener interfaces so the contacts and notification handlers can push settings
 * changes back into this screen while it is registered.
 */
public class AppSettingsActivity extends AppCompatActivity implements GlobalSettingsListener, SettingsListener {

    /**
     * Labels indexed by the stored getReadReceipts value. The font dialog uses the same array as
     * its items, so position i is saved as String.valueOf(i); picking the third label stores "2".
     */
    private final String[] fontSizeLabels = {"Küçük", "Orta", "Büyük"};
    private RelativeLayout fontLayout, themeLayout, autodownloadLayout, helpLayout, batteryLayout,
            manageStorageLayout, jnetLayout, notificationLayout;
    private TextView fontText, notificationText, versionText, themeText,
            autodownloadText, jnetHeader, jnetText;
    private SwitchMaterial notificationSwitch;
    /**
     * Shared mutable object from the contacts handler. The switch and the dialogs change it in
     * place before saving and syncing it.
     */
    private GlobalSettings globalSettings;
    /**
     * JNet state from the notification handler. setupJNetSettings overwrites it with the fetch
     * result.
     */
    private SettingsState jnetSettings;
    private ImageView jnetIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        // Both settings objects must be taken before setupListeners runs, because it reads them to
        // fill the rows.
        globalSettings = ChatManager.getInstance().getContactsHandlerImpl().getSettings();
        jnetSettings = ChatManager.getInstance().getNotificationHandler().getSettings();
        // Registered here and removed in onDestroy; the handlers call back into this activity
        // between those two points.
        ChatManager.getInstance().getContactsHandlerImpl().addGlobalSettingsListener(this);
        ChatManager.getInstance().getNotificationHandler().addSettingsListener(this);
        // initViews must run first because setupJNetSettings and setupListeners use the view
        // fields it assigns.
        initViews();
        setupJNetSettings();
        setupListeners();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only after setSupportActionBar above. The up arrow it
        // enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Uygulama Ayarları");

        fontLayout = findViewById(R.id.settings_font_layout);
        fontText = findViewById(R.id.settings_font_text);
        notificationLayout = findViewById(R.id.settings_notification_layout);
        notificationSwitch = findViewById(R.id.settings_notification_switch);
        notificationText = findViewById(R.id.settings_notification_text);
        themeLayout = findViewById(R.id.settings_theme_layout);
        autodownloadLayout = findViewById(R.id.settings_autodownload_layout);
        autodownloadText = findViewById(R.id.settings_autodownload_text);
        helpLayout = findViewById(R.id.settings_help_layout);
        batteryLayout = findViewById(R.id.settings_battery_layout);
        manageStorageLayout = findViewById(R.id.settings_manage_storage_layout);
        themeText = findViewById(R.id.settings_theme_text);
        jnetLayout = findViewById(R.id.settings_jnet_layout);
        jnetIcon = findViewById(R.id.settings_jnet_icon);
        jnetHeader = findViewById(R.id.settings_jnet_header);
        jnetText = findViewById(R.id.settings_jnet_text);
        versionText = findViewById(R.id.version);
    }

    private void setupJNetSettings() {
        // The fetch is asynchronous. The JNet row is set visible and given a click handler only
        // inside onSuccess.
        ChatManager.getInstance().fetchJNetUser(new ChatManager.JNetCallback() {
            @Override
            public void onSuccess(boolean internet, boolean intra) {
                // internet goes to setEnabled and intra to setNotify. updateSettings then hands
                // the changed object back to the notification handler.
                jnetSettings.setEnabled(internet);
                jnetSettings.setNotify(intra);
                ChatManager.getInstance().getNotificationHandler().updateSettings(jnetSettings);
                jnetLayout.setVisibility(View.VISIBLE);
                jnetLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AppSettingsActivity.this, JNetActivity.class);
                        // Both extras are read from the handler when the row is clicked, not
                        // captured at fetch time, so later updates still reach JNetActivity.
                        intent.putExtra("internet", ChatManager.getInstance().getNotificationHandler().getSettings().getEnabled());
                        intent.putExtra("intra", ChatManager.getInstance().getNotificationHandler().getSettings().getNotify());
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(Exception e, String message) {

            }
        });
    }

    private void setupListeners() {
        // getReadReceipts holds the font-size index that this row displays.
        updateFontSizeText(globalSettings.getReadReceipts());
        fontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontSizeDialog();
            }
        });

        // The switch state is set before its listener is attached, so this initial setChecked does
        // not trigger a save and sync on startup.
        updateNotificationState(globalSettings.getLastSeenVisibility());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked stores "1" and unchecked stores "0", matching the two cases in
                // updateNotificationState.
                if (isChecked) {
                    globalSettings.setLastSeenVisibility("1");
                } else {
                    globalSettings.setLastSeenVisibility("0");
                }
                // setChecked with the state the switch already has does not fire this listener
                // again, so refreshing here does not loop.
                updateNotificationState(globalSettings.getLastSeenVisibility());
                // Saved first, then synced. Every change to globalSettings on this screen follows
                // the same pair of calls.
                ChatManager.getInstance().getContactsHandlerImpl().saveSettings(globalSettings);
                ChatManager.getInstance().getContactsHandlerImpl().syncSettings(globalSettings);
            }
        });

        updateThemeText(globalSettings.getVisibilityMode());
        themeLayout.setOnClickListener(v -> showThemeDialog());

        updateAutodownloadText(globalSettings.getEnabled());
        autodownloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutodownloadDialog();
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppSettingsActivity.this, AppHelpActivity.class);
                startActivity(intent);
            }
        });

        batteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatteryDialog();
            }
        });

        manageStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppSettingsActivity.this, ManageStorageActivity.class);
                startActivity(intent);
            }
        });

        // The version label is a fixed string, not read from the installed package.
        String version = "Sürüm: r" + "4.0.7";
        versionText.setText(version);
    }

    private void showBatteryDialog() {
        // Two-step flow. The first dialog's list has a null listener, so only its positive button
        // matters. That button opens a second dialog with the same list, and the item checked
        // there when OK is pressed decides the action.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.battery_optimization_title);
        builder.setMessage(R.string.battery_optimization_message);
        builder.setSingleChoiceItems(R.array.battery_settings, 0, null);
        builder.setPositiveButton(R.string.battery_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(AppSettingsActivity.this);
                builder2.setTitle(R.string.battery_optimization_title);
                builder2.setSingleChoiceItems(R.array.battery_settings, 0, null);
                builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int i) {
                        // First choice asks to ignore battery optimizations, the other opens the system list
                        if (((AlertDialog) alertDialog).getListView().getCheckedItemPosition() == 0) {

                            // Battery optimization exemption exists only from API 23 (M). On older
                            // versions neither branch does anything.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent();
                                String packageName = getApplicationContext().getPackageName();
                                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                // If the app is already exempt, only a toast is shown. Otherwise
                                // the system request screen for this package is started.
                                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                                    Toast.makeText(getApplicationContext(), "Pil optimizasyonu kapatıldı", Toast.LENGTH_SHORT).show();
                                } else {
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + packageName));
                                    // FLAG_ACTIVITY_NEW_TASK is required because the intent is
                                    // started from the application context, not from an activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                }
                            }

                        } else {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent();
                                String packageName = getApplicationContext().getPackageName();
                                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                // The system battery optimization list opens only when the app is
                                // currently exempt. When it is not exempt, a toast is shown
                                // instead.
                                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Pil optimizasyonu açıldı", Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    }
                });
                builder2.setNegativeButton(R.string.cancel, null);
                builder2.show();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Any value other than "1" or "0" leaves the switch and text unchanged. A null value throws
     * NullPointerException from the string switch.
     */
    private void updateNotificationState(String visibility) {
        switch (visibility) {
            case "1":
                notificationSwitch.setChecked(true);
                notificationText.setText("Cihaz");
                break;
            case "0":
                notificationSwitch.setChecked(false);
                notificationText.setText("Uygulama");
                break;
        }
    }

    /**
     * "0" to "2" index fontSizeLabels; any other value keeps the previous text.
     */
    private void updateFontSizeText(String readReceipts) {
        switch (readReceipts) {
            case "0":
                fontText.setText(fontSizeLabels[0]);
                break;
            case "1":
                fontText.setText(fontSizeLabels[1]);
                break;
            case "2":
                fontText.setText(fontSizeLabels[2]);
                break;
        }
    }

    private void updateThemeText(String darkMode) {
        // showThemeDialog uses the same theme_styles array, so the stored index and the label
        // shown here line up.
        String[] themeItems = getResources().getStringArray(R.array.theme_styles);
        switch (darkMode) {
            case "0":
                themeText.setText(themeItems[0]);
                break;
            case "1":
                themeText.setText(themeItems[1]);
                break;
            case "2":
                themeText.setText(themeItems[2]);
                break;
        }
    }

    private void updateAutodownloadText(String enabled) {
        // showAutodownloadDialog uses the same autodownload_settings array, so the stored index
        // picks the matching label.
        String[] autodownloadItems = getResources().getStringArray(R.array.autodownload_settings);
        switch (enabled) {
            case "0":
                autodownloadText.setText(autodownloadItems[0]);
                break;
            case "1":
                autodownloadText.setText(autodownloadItems[1]);
                break;
            case "2":
                autodownloadText.setText(autodownloadItems[2]);
                break;
        }
    }

    private void showFontSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sohbet yazı tipi boyutu");
        // parseInt throws NumberFormatException if the stored value is not a number. A stored "1"
        // preselects the second label.
        int checkedItem = Integer.parseInt(globalSettings.getReadReceipts());
        // The dialog has no OK button: tapping an item saves, syncs and dismisses it at once.
        builder.setSingleChoiceItems(fontSizeLabels, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                globalSettings.setReadReceipts(String.valueOf(i));
                ChatManager.getInstance().getContactsHandlerImpl().saveSettings(globalSettings);
                ChatManager.getInstance().getContactsHandlerImpl().syncSettings(globalSettings);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void showThemeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.theme_title);
        // This only preselects the current theme. The choice is read when OK is pressed, so Cancel
        // leaves the setting unchanged.
        builder.setSingleChoiceItems(R.array.theme_styles, Integer.parseInt(globalSettings.getVisibilityMode()), null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // getCheckedItemPosition returns the row picked in the list, which is stored as
                // its index string.
                int autoSaveMedia = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                globalSettings.setVisibilityMode(String.valueOf(autoSaveMedia));
                ChatManager.getInstance().getContactsHandlerImpl().saveSettings(globalSettings);
                ChatManager.getInstance().getContactsHandlerImpl().syncSettings(globalSettings);
                // applyTheme is called after the save, and finish() then closes this screen
                // instead of refreshing its labels.
                DarkModeUtils.applyTheme();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showAutodownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.autodownload_title);
        builder.setSingleChoiceItems(R.array.autodownload_settings, Integer.parseInt(globalSettings.getEnabled()), null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Same approach as the theme dialog: the checked row is read when OK is pressed
                // and stored as its index string.
                int autoSaveMedia = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                globalSettings.setEnabled(String.valueOf(autoSaveMedia));
                ChatManager.getInstance().getContactsHandlerImpl().saveSettings(globalSettings);
                ChatManager.getInstance().getContactsHandlerImpl().syncSettings(globalSettings);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Removes the listeners added in onCreate, so the handlers stop calling into this
        // destroyed activity.
        super.onDestroy();
        ChatManager.getInstance().getContactsHandlerImpl().removeGlobalSettingsListener(this);
        ChatManager.getInstance().getNotificationHandler().removeSettingsListener(this);
    }

    @Override
    public void onSettingsLoaded(GlobalSettings globalSettings, Exception e) {
        // Only logs the received object; nothing from it is applied to this screen.
        Log.e("AppSettingsActivity", "onGlobalSettingReceived: " + globalSettings.toJson());
    }

    @Override
    public void onSettingsFailed(GlobalSettings globalSettings, Exception e) {
        Log.e("AppSettingsActivity", "onGlobalSettingChanged: " + globalSettings.toJson());
        // Copies only the getLastSeenVisibility and getReadReceipts values into the local object,
        // then redraws all four rows. The theme and autodownload rows redraw from their local
        // values.
        this.globalSettings.setLastSeenVisibility(globalSettings.getLastSeenVisibility());
        this.globalSettings.setReadReceipts(globalSettings.getReadReceipts());
        updateFontSizeText(this.globalSettings.getReadReceipts());
        updateNotificationState(this.globalSettings.getLastSeenVisibility());
        updateThemeText(this.globalSettings.getVisibilityMode());
        updateAutodownloadText(this.globalSettings.getEnabled());
    }

    @Override
    public void onApplied(SettingsState jNetSettings, Exception e) {
        Log.e("AppSettingsActivity", "onJNetSettingReceived: " + jNetSettings.toString());
    }

    @Override
    public void onUpdated(SettingsState jNetSettings, Exception e) {
        Log.e("AppSettingsActivity", "onJNetSettingChanged: " + jNetSettings.toString());
        // Reads the handler's current state rather than the jNetSettings argument.
        boolean internet = ChatManager.getInstance().getNotificationHandler().getSettings().getEnabled();
        boolean intra = ChatManager.getInstance().getNotificationHandler().getSettings().getNotify();
        // If either flag is on, the JNet row uses the accent color; for example, internet false
        // and intra true still gives the accent. If both are off, the default icon and text colors
        // are restored.
        if (internet || intra) {
            jnetIcon.setColorFilter(getResources().getColor(R.color.colorAccentSecondary));
            jnetHeader.setTextColor(getResources().getColor(R.color.colorAccentSecondary));
            jnetText.setTextColor(getResources().getColor(R.color.colorAccentSecondary));
        } else {
            jnetIcon.setColorFilter(getResources().getColor(R.color.iconTint));
            jnetHeader.setTextColor(getResources().getColor(R.color.textSecondary));
            jnetText.setTextColor(getResources().getColor(R.color.textPrimary));
        }
    }
}
