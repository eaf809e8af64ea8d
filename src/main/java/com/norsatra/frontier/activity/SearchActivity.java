/*
 * Starts a Wi-Fi access-point scan and a BLE scan when created, and appends each batch of results
 * to the shared scanResults list, updating the count shown. The list hooks are empty here, so
 * subclasses supply setupListView and updateList. startSetup records in SetupManager whether the
 * chosen device is BLE; a BLE device is registered with the BLE manager before the setup screen
 * opens. Back always goes to the device screen.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import tw.rendalia.norsatra.AlertHelper;
import tw.rendalia.norsatra.AylaBLEWifiSetupManager;
import tw.rendalia.norsatra.SetupManager;

/**
 * Lists new devices: access points whose SSID matches the device pattern, and BLE setup devices.
 */
public class SearchActivity extends Activity {
    private static final String TAG = "SearchActivity";
    /**
     * Passed to scanDevices as a number of seconds.
     */
    private static final int BLE_SCAN_TIMEOUT_SECOND = 10;

    /**
     * Gives access-point and BLE results a common type, so both can share one list.
     */
    public interface HasDisplayName {
        String displayName();
    }

    protected List<HasDisplayName> scanResults = new ArrayList<>();
    protected View backImageButton;
    protected TextView countTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.activity_search);
        Crashlytics.log("enter SearchActivity");
        Crashlytics.setString("now screen", "SearchActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("SearchActivity"));
        findViewsById();
        // The list must exist before setOnListener wires its clicks.
        setupListView();
        setOnListener();
        // The scan runs last because its callbacks write countTextView.
        scan();
    }

    protected void findViewsById() {
        backImageButton = findViewById(R.id.back_image_button);
        countTextView = findViewById(R.id.count_text_view);
    }

    protected void setOnListener() {
        backImageButton.setOnClickListener(v -> onBackPressed());
    }

    protected void setupListView() {
    }

    protected void updateList() {
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, DeviceActivity.class));
        finish();
    }

    private void scan() {
        SetupManager.getInstance().scanForDeviceAccessPoints(this, (devices, error) -> {
            if (error != null) {
                // Access-point scan errors are shown to the user, while BLE scan errors are only
                // logged.
                AlertHelper.showErrorAlert(this, error);
            } else {
                addResults(devices);
            }
            // The Kotlin callback type needs a Unit result.
            return Unit.INSTANCE;
        });
        AylaBLEWifiSetupManager.getInstance().scanDevices(this, BLE_SCAN_TIMEOUT_SECOND, (devices, error) -> {
            if (error != null) {
                Log.d(TAG, "BLE scan failure: " + error);
            } else {
                addResults(devices);
            }
            return Unit.INSTANCE;
        });
    }

    private void addResults(List<? extends HasDisplayName> devices) {
        // Each batch is appended. Nothing here clears or dedups the list, so the count is the sum
        // of all batches.
        scanResults.addAll(devices);
        countTextView.setText(String.valueOf(scanResults.size()));
        updateList();
    }

    /**
     * Opens the setup screen for the chosen device, first handing a BLE device to the BLE setup
     * manager; the search screen closes once the setup screen opens.
     */
    protected void startSetup(HasDisplayName item, Intent intent) {
        // The flag is stored before it is read back, so the check below and the later setup steps
        // see the same mode.
        SetupManager.getInstance().setBLE(item instanceof AylaBLEWifiSetupManager.Device);
        if (!SetupManager.getInstance().isBLE()) {
            startActivity(intent);
            finish();
            return;
        }
        // For a BLE device the setup screen opens only after the manager accepts it; on an error
        // the search screen stays open.
        AylaBLEWifiSetupManager.getInstance().setDevice(item, e -> {
            if (e != null) {
                AlertHelper.showErrorAlert(this, e);
            } else {
                startActivity(intent);
                finish();
            }
            return Unit.INSTANCE;
        });
    }
}
