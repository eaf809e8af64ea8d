/*
 * Lists the signed-in account's devices: onCreate shows a blocking spinner and calls loadDevices,
 * which fetches the device list, then each device's info and name, and only after every fetch has
 * ended replaces norsaTraDeviceList and posts HANDLER_UPDATE to the main-thread handler, which
 * calls updateList and showCount. Dragging over the content opens the trash. connectDevice stores
 * a chosen device in MyApplication and opens the main screen for it. refreshDataAfter5sec
 * schedules a later reload through the same handler.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.norsatra.frontier.Constants;
import com.norsatra.frontier.MyApplication;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;
import com.norsatra.frontier.activity.heatCool.HeatCoolMainActivity;
import com.norsatra.frontier.moudle.NorsaTraDevice;
import com.norsatra.frontier.util.AccountManager;
import com.norsatra.frontier.util.DeviceManager;
import com.norsatra.frontier.view.SafeProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.rendalia.norsatra.AlertHelper;
import tw.rendalia.norsatra.DispatchGroup;

/**
 * The account's devices. Each device's info and name are fetched before the list is shown.
 */
public class DeviceActivity extends Activity {
    /**
     * The only message handleMessage acts on.
     */
    public static final int HANDLER_UPDATE = 1;

    protected List<NorsaTraDevice> norsaTraDeviceList = new ArrayList<>();
    protected ImageView trashImageView;
    protected View imageviewDeviceListAdd;
    protected TextView countTextView;
    protected SafeProgressDialog mProgress;
    /**
     * True from the start of a drag until a drag ends without being accepted.
     */
    protected boolean isInDelete = false;

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_UPDATE) {
                updateList();
                showCount();
            }
        }
    };

    /**
     * Kept as one instance so removeCallbacks can find and cancel a pending reload; a new lambda
     * each time would not match.
     */
    private final Runnable reload = this::loadDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.activity_device);
        Crashlytics.log("enter DeviceActivity");
        Crashlytics.setString("now screen", "DeviceActivity");
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("DeviceActivity"));

        trashImageView = findViewById(R.id.trash_image_view);
        imageviewDeviceListAdd = findViewById(R.id.imageview_device_list_add);
        countTextView = findViewById(R.id.count_text_view);
        // The list is set up before the listeners, which may wire its adapter.
        setupListView();
        setOnListener();

        mProgress = new SafeProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getResources().getText(R.string.progress_loading));
        mProgress.setCancelable(false);
        // Not cancelable: it stays until loadDevices reaches either its success or its error
        // callback.
        mProgress.show();
        loadDevices();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending reload and any queued update, so neither touches this screen after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setupListView() {
    }

    protected void setOnListener() {
        imageviewDeviceListAdd.setOnClickListener(v -> {
            startActivity(new Intent(this, SearchActivity.class));
            // Finishing removes the list, so back from the search screen does not return to it.
            finish();
        });
        findViewById(R.id.button_logout).setOnClickListener(v ->
                AccountManager.getInstance().logout(this, aVoid -> {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }, e -> AlertHelper.showErrorAlert(this, e)));
        // A drag opens the trash; a drag dropped anywhere but on the trash closes it again.
        findViewById(android.R.id.content).setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                isInDelete = true;
                trashImageView.setBackgroundResource(R.drawable.trash_open);
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED && !event.getResult()) {
                isInDelete = false;
                trashImageView.setBackgroundResource(R.drawable.trash_close);
            }
            // Accepting every event but the drop keeps this view in the drag, while a drop on the
            // bare content is reported as not handled, so ACTION_DRAG_ENDED carries a false result
            // and the trash closes.
            return event.getAction() != DragEvent.ACTION_DROP;
        });
    }

    protected void showCount() {
        // Counts the list as last loaded, not devices still being fetched.
        countTextView.setText(String.valueOf(norsaTraDeviceList.size()));
    }

    protected void updateList() {
    }

    /**
     * Fetches the list, then each device's info and name, and shows them all at once.
     */
    private void loadDevices() {
        DeviceManager.getInstance().getDeviceList(devices -> {
            DispatchGroup group = new DispatchGroup();
            for (NorsaTraDevice device : devices) {
                // One enter per device, matched by exactly one leave on success or on error, so a
                // device whose fetch fails does not hold the list back.
                group.enter();
                device.fetchProperties(Arrays.asList(Constants.DEVICE_PROPERTIES_KEY_GET_DEVICE_INFO,
                        Constants.DEVICE_PROPERTIES_KEY_SYS_DEVICE_NAME), aVoid -> group.leave(), e -> group.leave());
            }
            // Runs once every entered fetch has left; devices whose fetch failed are still added
            // to the list.
            group.notify(() -> {
                mProgress.dismiss();
                // Clear then add, so a reload replaces the list instead of appending to it.
                norsaTraDeviceList.clear();
                norsaTraDeviceList.addAll(devices);
                // The redraw goes through the main-looper handler, so it runs on the main thread
                // whichever thread notify calls back on.
                handler.sendEmptyMessage(HANDLER_UPDATE);
            });
        }, e -> {
            mProgress.dismiss();
            AlertHelper.showErrorAlert(this, e);
        });
    }

    protected void refreshDataAfter5sec() {
        // Cancels the earlier pending reload first, so repeated calls within 5 s give one reload 5
        // s after the last call.
        handler.removeCallbacks(reload);
        handler.postDelayed(reload, 5000);
    }

    /**
     * Makes the device the application's current one and opens the main screen that fits its
     * program format.
     */
    protected void connectDevice(int position) {
        // position must index the list as last loaded.
        NorsaTraDevice device = norsaTraDeviceList.get(position);
        MyApplication app = (MyApplication) getApplication();
        // MainActivity reads norsaTraDevice in its onCreate, so it is set before the screen
        // starts.
        app.norsaTraDevice = device;
        app.device = device.getAylaDevice();
        Class<?> main = device.getDeviceDetail().isLegacyProgramFormat()
                ? MainActivity.class : HeatCoolMainActivity.class;
        startActivity(new Intent(this, main));
        finish();
    }
}
