/*
 * Hosts a barcode scan screen built on the ZXing embedded library for callers that start it
 * through IntentIntegrator. A CaptureManager bound to the DecoratedBarcodeView reads the scan
 * options from the launching intent, starts decoding and returns the result to the caller. The
 * lifecycle, state-saving and permission callbacks are forwarded to it, so it can manage the
 * camera while the activity runs.
 */
package com.melvarex.dev.ui.jnet;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.melvarex.dev.R;

public class QRCodeScannerActivity extends AppCompatActivity {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private ViewfinderView viewfinderView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);

        initViews();

        // initViews must run first, because the manager needs barcodeView and setLaserVisible
        // needs viewfinderView.
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // With the dialog off, a missing camera permission is not shown here and is left to the
        // caller's result handling.
        captureManager.setShowMissingCameraPermissionDialog(false);
        // Starts decoding; the first decoded code ends the scan.
        captureManager.decode();

        setLaserVisible(true);
    }

    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("QR kodunu tara");
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        viewfinderView = findViewById(R.id.zxing_viewfinder_view);
    }

    public void setLaserVisible(boolean visible) {
        viewfinderView.setLaserVisibility(visible);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the camera resumes with the activity.
        captureManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the camera is released while paused.
        captureManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the manager keep its own state across recreation.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets first chance at key presses; unhandled keys fall through to the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the manager can react to the camera permission result.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

}
