/*
 * Shows two session switches, the login state and the notification state, with a logo and dimmed
 * rows reflecting them. The activity registers as a settings listener in onCreate and unregisters
 * in onDestroy; onUpdated redraws from the handler's current settings. Signing in scans a QR code
 * through QRCodeScannerActivity and sends its contents to jnetLogin. Tapping an active row calls
 * jnetLogout. Each success callback copies the returned flags into authState and passes it to
 * updateSettings.
 */
package com.melvarex.dev.ui.jnet;

import app.chat.ChatManager;
import app.chat.SettingsListener;
import app.chat.SettingsState;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melvarex.dev.R;

public class JNetActivity extends AppCompatActivity implements SettingsListener {

    private ConstraintLayout row1Layout, row2Layout;
    private TextView subTitle1, subTitle2;
    private ImageView logoView;
    private Button signInButton;

    /**
     * Settings object fetched in onCreate; every success callback writes both flags into it before
     * calling updateSettings.
     */
    private SettingsState authState;

    /**
     * Tags the scan request so onActivityResult can tell its result apart.
     */
    private final int requestCode = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jnet);

        ChatManager.getInstance().getNotificationHandler().addSettingsListener(this);
        authState = ChatManager.getInstance().getNotificationHandler().getSettings();

        // initViews must run before setupListeners, which writes to the views at once.
        initViews();
        setupListeners();
    }

    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("JNet Oturum Ayarları");

        row1Layout = findViewById(R.id.row_1);
        row2Layout = findViewById(R.id.row_2);
        subTitle1 = findViewById(R.id.sub_title_1);
        subTitle2 = findViewById(R.id.sub_title_2);
        signInButton = findViewById(R.id.sign_in);
        logoView = findViewById(R.id.j_net_logo);
    }

    private void setupListeners() {
        // Draws the current state before any click or update arrives.
        updateStatus(ChatManager.getInstance().getNotificationHandler().getSettings().getEnabled(),
                ChatManager.getInstance().getNotificationHandler().getSettings().getNotify());

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchQrScanner();
            }
        });

        row1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an active login row does anything; it passes the current login flag and
                // false for notification. Errors are ignored, so the state stays as it was.
                if (ChatManager.getInstance().getNotificationHandler().getSettings().getEnabled()) {
                    ChatManager.getInstance().jnetLogout(ChatManager.getInstance().getNotificationHandler().getSettings().getEnabled(),
                            false,
                            new ChatManager.JNetLogoutCallback() {
                                @Override
                                public void onSuccess(boolean isLogged, boolean isNotified) {
                                    authState.setEnabled(isLogged);
                                    authState.setNotify(isNotified);
                                    ChatManager.getInstance().getNotificationHandler().updateSettings(authState);
                                }

                                @Override
                                public void onError(Exception e, String message) {

                                }
                            });
                }

            }
        });

        row2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the first row: false for login and the current notification flag, and
                // only when notification is active.
                if (ChatManager.getInstance().getNotificationHandler().getSettings().getNotify()) {
                    ChatManager.getInstance().jnetLogout(false,
                            ChatManager.getInstance().getNotificationHandler().getSettings().getNotify(),
                            new ChatManager.JNetLogoutCallback() {
                                @Override
                                public void onSuccess(boolean isLogged, boolean isNotified) {
                                    authState.setEnabled(isLogged);
                                    authState.setNotify(isNotified);
                                    ChatManager.getInstance().getNotificationHandler().updateSettings(authState);
                                }

                                @Override
                                public void onError(Exception e, String message) {

                                }
                            });
                }
            }
        });

    }

    private void updateStatus(boolean isActive, boolean isNotifyActive) {
        setStatusText(subTitle1, isActive);
        setStatusText(subTitle2, isNotifyActive);
        updateLogo(isActive, isNotifyActive);

        setRowAlpha(row1Layout, isActive);
        setRowAlpha(row2Layout, isNotifyActive);
    }

    private void setStatusText(TextView textView, boolean status) {
        if (status)
            textView.setText("Aktif");
        else
            textView.setText("Aktif değil");
    }

    private void updateLogo(boolean isActive, boolean isNotifyActive) {
        // The offline logo is used only when both flags are false; either one true shows the
        // online logo.
        if (!isActive && !isNotifyActive) {
            //both are inactive, change logo to offline version
            logoView.setImageResource(R.drawable.ic_jnet_auth_offline);
        } else {
            logoView.setImageResource(R.drawable.ic_jnet_auth_online);
        }
    }

    /**
     * Inactive rows are drawn at half opacity.
     */
    private void setRowAlpha(ConstraintLayout row, boolean isActive) {
        if (isActive) {
            row.setAlpha(1.0f);
        } else {
            row.setAlpha(0.5f);
        }
    }

    private void launchQrScanner() {
        IntentIntegrator builder = new IntentIntegrator(this);
        // Uses the local scanner screen with orientation locked; the request code lets the result
        // be recognised.
        builder.setCaptureActivity(QRCodeScannerActivity.class);
        builder.setOrientationLocked(true);
        builder.setRequestCode(requestCode);
        builder.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the superclass.
        if (requestCode == this.requestCode) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
            // Null contents means no code was read, so no login is attempted.
            if (scanResult.getContents() == null) {
                Intent originalIntent = scanResult.getOriginalIntent();
                if (originalIntent == null) {
                } else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                    //camera permission missing
                }
            } else {
                String qrCode = scanResult.getContents();
                // The scanned text is sent unchanged to jnetLogin; failures leave the state
                // untouched.
                ChatManager.getInstance().jnetLogin(qrCode, new ChatManager.JNetLoginCallback() {
                    @Override
                    public void onSuccess(boolean isLogged, boolean isNotified) {
                        authState.setEnabled(isLogged);
                        authState.setNotify(isNotified);
                        ChatManager.getInstance().getNotificationHandler().updateSettings(authState);
                    }

                    @Override
                    public void onError(Exception e, String message) {
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered so the handler stops calling back into a destroyed activity.
        ChatManager.getInstance().getNotificationHandler().removeSettingsListener(this);
    }

    @Override
    public void onUpdated(SettingsState newState, Exception error) {
        // Ignores newState and re-reads both flags from the handler.
        updateStatus(ChatManager.getInstance().getNotificationHandler().getSettings().getEnabled(),
                ChatManager.getInstance().getNotificationHandler().getSettings().getNotify());
    }

    @Override
    public void onApplied(SettingsState newState, Exception error) {

    }

}
