/*
 * Lists the Wi-Fi networks that a device under setup can see, takes the user's chosen network and
 * password, and drives the device onto that network. onCreate picks one of two paths. The BLE path
 * scans through AylaBLEWifiSetupManager and sends the credentials straight to the device. The AP
 * path first joins the device's own access point, asks the device for home networks, then sends
 * the credentials while RegisterGun retries registration every 3 s. After that it rejoins the
 * original network, confirms the device and registers it. The fields wifiInfoList, wifiInfo,
 * password and loadingAlert are shared across these asynchronous callbacks.
 */
package com.norsatra.frontier.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.norsatra.frontier.R;
import com.norsatra.frontier.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import tw.rendalia.norsatra.AlertHelper;
import tw.rendalia.norsatra.AylaBLEWifiSetupManager;
import tw.rendalia.norsatra.SetupManager;

/**
 * Selection state lives in fields rather than being passed along: the list click sets wifiInfo,
 * the password dialog sets password, and the connect methods read both later.
 */
public class DeviceAPSettingActivity extends Activity {
    private static final String LOG_TAG = "DeviceAPSettingActivity";
    public static final String TARGET_PERIPHERAL = "TARGET_PERIPHERAL";
    /**
     * Intent extra naming the device's own access point, which PairingWifi reads and hands to
     * connectToNewDevice.
     */
    public static final String TARGET_SSID = "TARGET_SSID";

    /**
     * Backing store that ListAdapter reads directly. Each scan clears and refills it, and hidden
     * networks are inserted at index 0. notifyDataSetChanged must follow each change so the
     * ListView re-reads the count and items.
     */
    private List<MyWifiInfo> wifiInfoList = new ArrayList<>();
    private ListView listviewDeviceApList;
    private ListAdapter myListAdapter;
    /**
     * Filled in when the password dialog's confirm button is pressed. It is read by both connect
     * paths and may be an empty string.
     */
    private String password;
    /**
     * Set only on the AP path, from the TARGET_SSID extra. It stays null if that extra is absent.
     */
    private String ssid; // for ap mode

    /**
     * The network picked in the list. connectToHomeWiFi and both device-connect methods
     * dereference it, so it must be set before the password dialog's confirm runs.
     */
    private MyWifiInfo wifiInfo;

    private static String TAG = LOG_TAG;

    /**
     * Security label attached to networks the user types in by hand through the hidden-network
     * dialog.
     */
    private String DEFAULT_ADD_WIFI_SECURITY = "WPA2 Personal AES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.restartAppIfPermissionIsRevoked(this);
        Util.displayStatusBar(getWindow());
        setContentView(R.layout.device_ap_setting);

        Log.d(LOG_TAG, "onCreate:");

        Crashlytics.log("enter DeviceAPSettingActivity");

        Crashlytics.setString("now screen", "DeviceAPSettingActivity");


        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("DeviceAPSettingActivity"));

        // The adapter holds no copy of the data, so later clears and adds on wifiInfoList show up
        // here after notifyDataSetChanged.
        listviewDeviceApList = findViewById(R.id.listview_device_ap_list);
        myListAdapter = new ListAdapter();
        listviewDeviceApList.setAdapter(myListAdapter);

        listviewDeviceApList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: AP");
                // getItemAtPosition goes through ListAdapter.getItem, so this is the MyWifiInfo at
                // that index of wifiInfoList.
                wifiInfo = (MyWifiInfo) parent.getItemAtPosition(position);

                Log.d(TAG, "wifi info: " + wifiInfo);

                final AlertDialog passwordDialog = getWifiPasswordDialog();

                // show() comes before setContentView so the dialog window exists; its content is
                // then replaced with the password layout, and setupWifiPasswordDialog finds its
                // views by id in that layout.
                passwordDialog.show();
                passwordDialog.getWindow().setContentView(R.layout.device_ap_setting_password_edit);

                // Signal is stored as a decimal string and parsed back here. For example "-65"
                // becomes -65, and a hand-added network stores "-1".
                int rssi = Integer.parseInt(wifiInfo.signal);
                setupWifiPasswordDialog(passwordDialog, wifiInfo.ssid, rssi);
            }
        });

        // The setup mode decides the whole flow: a BLE scan through the device here, or joining
        // the device's access point first.
        if (SetupManager.getInstance().isBLE()) {
            PairingBLE();
        } else {
            PairingWifi();
        }
    }

    //region BLE mode
    void PairingBLE() {
        Log.d(TAG, "PairingBLE");
        showLoading((String) getResources().getText(R.string.progress_loading));

        // Results arrive in a callback. On error an alert is posted to the UI thread and the
        // current list is left as it was.
        AylaBLEWifiSetupManager.getInstance().scanForAccessPoints(3, (results, e) -> {
            Log.d(TAG, "PairingBLE complete: " + results + " err: " + e);
            dismissLoading();

            if (e != null) {
                runOnUiThread(() -> AlertHelper.showErrorAlert(this, e));

                return Unit.INSTANCE;
            }

            AylaWifiScanResults.Result[] ssidList = results.results;

            // Clearing first makes each scan replace the list instead of appending duplicates.
            wifiInfoList.clear();
            for (AylaWifiScanResults.Result result : ssidList) {
                MyWifiInfo wifiInfo = new MyWifiInfo(result.ssid, result.signal, result.security);
                Log.d(TAG, "sec: " + result.security);
                wifiInfoList.add(wifiInfo);
            }

            // An empty scan leaves nothing to choose, so the user is sent back to SearchActivity
            // and this screen closes.
            if (wifiInfoList.size() > 0) {
                // show WiFi list
                myListAdapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.setting_device_setting_scan_wifi_success, Toast.LENGTH_LONG).show();

            } else {
                // empty list, prompt error and go back to search
                Toast.makeText(this, R.string.setting_device_setting_no_wifi, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, SearchActivity.class));
                finish();
            }

            return Unit.INSTANCE;
        });
    }
    //endregion

    //region AP mode
    void PairingWifi() {
        // getStringExtra returns null when the extra is missing, and that null is passed on to
        // connectToNewDevice in progress().
        ssid = getIntent().getStringExtra(TARGET_SSID);
        Log.d(TAG, "got target ssid: " + ssid);

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks the system to prefer Wi-Fi connectivity while the phone talks to the device's
        // access point.
        manager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);

        // The add button lets the user type a network name that did not show up in the scan, for
        // example a hidden network.
        View button = findViewById(R.id.btn_add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onItemClick: AP");

                // CLICK: hidden AP dialog
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName("new hide ap"));


                AlertDialog dialog = new AlertDialog.Builder(DeviceAPSettingActivity.this).create();

                // The content frame's first child is used only as the parent for layout parameters
                // when inflating. attachToRoot is false, so nothing is added to it.
                ViewGroup rootView = (ViewGroup) ((ViewGroup) DeviceAPSettingActivity.this.findViewById(android.R.id.content)).getChildAt(0);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null) {
                    Crashlytics.log("inflater == null");

                    return;
                }
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.device_ap_setting_add_ap, rootView, false);
                dialog.setView(layout);
                // As with the password dialog, the window content is replaced after show(), and
                // the findViewById calls below look up views in that replaced content.
                dialog.show();

                Window window = dialog.getWindow();
                if (window == null) {
                    Crashlytics.log("window == null");
                    return;
                }

                window.setContentView(R.layout.device_ap_setting_add_ap);

                final EditText newWifiName = dialog.findViewById(R.id.edittext_add_ap);
                View confirmAdd = dialog.findViewById(R.id.btn_confirm);
                View cancelAdd = dialog.findViewById(R.id.btn_cancel);
                cancelAdd.setOnClickListener(new View.OnClickListener() {
                    // CLICK: cancel new ap
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                confirmAdd.setOnClickListener(new View.OnClickListener() {
                    // CLICK: confirm new ap
                    @Override
                    public void onClick(View v) {
                        // The typed name is added at the top as given, empty text included. Signal
                        // -1 maps to the strongest icon, since -1 >= -70 in
                        // getImageResourceByRssi, and the default security label is used.
                        wifiInfoList.add(0, new MyWifiInfo(newWifiName.getText().toString(), -1, DEFAULT_ADD_WIFI_SECURITY));
                        myListAdapter.notifyDataSetChanged();
                        dialog.dismiss();

                        dismissKeyboard(newWifiName);
                    }
                });
            }
        });

        // Starts joining the device's access point right away. The add button only becomes useful
        // once a network list exists.
        progress();
    }

    /**
     * Builds the password dialog with its layout inflated without a parent but does not show it.
     * The caller shows it and then sets the window content.
     */
    protected AlertDialog getWifiPasswordDialog() {
        final AlertDialog passwordDialog = new AlertDialog.Builder(this).create();

        // build view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.device_ap_setting_password_edit, null);
        passwordDialog.setView(layout);
        return passwordDialog;
    }

    /**
     * Must run after the dialog is shown and its content is set, because every view here is found
     * by id inside the dialog. The rssi picks the signal icon.
     */
    protected void setupWifiPasswordDialog(
            final AlertDialog dialog, String ssid, int rssi) {
        final ImageView rssiImage
                = dialog.findViewById(R.id.imageview_wifi_rssi);

        final EditText wifiPassword
                = dialog.findViewById(R.id.edittext_wifi_password_input);

        View confirmButton = dialog.findViewById(R.id.button_wifi_confirm);
        final TextView wifiNameText = dialog.findViewById(R.id.textview_wifi_name);

        View showPassword = dialog.findViewById(R.id.show_password);

        rssiImage.setImageResource(getImageResourceByRssi(rssi));

        wifiNameText.setText(ssid);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            // CLICK: connect WiFi
            @Override
            public void onClick(View v) {
                // The dialog is closed before connecting, so the loading dialog from
                // progressForConnection's path is the only one left on screen.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Stored in the activity field instead of being passed down, because
                // connectBLEDeviceToHomeWiFi and connectAPModeDeviceToHomeWiFi read it from there.
                DeviceAPSettingActivity.this.password
                        = wifiPassword.getText().toString();

                dismissKeyboard(wifiPassword);

                progressForConnection();
            }
        });

        // A null transformation means the text is shown in plain form. That branch masks it and
        // switches the icon to eye_hide, and the else branch shows the text and switches to
        // eye_show.
        showPassword.setOnClickListener(v -> {
            ImageView imageView = (ImageView) v;

            // if it is masked, we show the password.
            //it is masked means the transformation is null
            if (wifiPassword.getTransformationMethod() == null) {
                wifiPassword.setTransformationMethod(new PasswordTransformationMethod());
                imageView.setImageResource(R.drawable.eye_hide);
            } else {
                wifiPassword.setTransformationMethod(null);
                imageView.setImageResource(R.drawable.eye_show);
            }

            //we have to set cursor to the end.
            wifiPassword.setSelection(wifiPassword.getText().toString().length());
        });
    }

    /**
     * get current joined SSID
     *
     * @return null if not joined
     */
    private String getCurrentSSID() {

        WifiManager wifiManager = (WifiManager) DeviceAPSettingActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SupplicantState supState = wifiInfo.getSupplicantState();

        // An SSID is returned only once the supplicant has finished associating. For any other
        // state the result is null.
        if (supState == SupplicantState.COMPLETED) {
            String ssid = wifiInfo.getSSID();
            // Android reports UTF-8 SSIDs wrapped in double quotes, so a value of "Home" with its
            // quotes becomes Home. Unquoted names are returned as they are.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        }
        return null;
    }

    public void progress() {
        showLoading((String) getResources().getText(R.string.progress_loading));

        Log.d(TAG, "start connectToNewDevice");
        Log.d(TAG, "want to connect " + ssid);
        // showLoading dismisses any dialog already up, so this message replaces the generic
        // loading text shown just above.
        showLoading(getString(R.string.connect_to_device));


        // Joins the device's access point named by ssid. On failure the setup is exited and the
        // user goes back to SearchActivity. On success the device is asked for the home networks
        // it can see.
        SetupManager.getInstance().connectToNewDevice(this, ssid, (device, e) -> {
            dismissLoading();
            if (e != null) {
                Log.d(TAG, "error: " + e);
                Toast.makeText(this, R.string.setting_device_setting_connect_device_fail, Toast.LENGTH_LONG).show();

                SetupManager.getInstance().exitSetup(this, err -> {
                    startActivity(new Intent(this, SearchActivity.class));
                    finish();
                    return Unit.INSTANCE;
                });

                return Unit.INSTANCE;
            } else {
                Toast.makeText(this, R.string.setting_device_setting_connect_device_success, Toast.LENGTH_LONG).show();
                Log.d(TAG, "ConnectToNewDeviceHandler: getNewDeviceScanForAPs");
                getDeviceScanForAPs();

                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Runs only while the phone is on the device's access point. It fills wifiInfoList from the
     * device's scan so the user can pick the home network.
     */
    private void getDeviceScanForAPs() {
        showLoading(getString(R.string.setting_device_get_wifi_list));

        SetupManager.getInstance().scanForHomeAccessPoints(this, (results, e) -> {
            dismissLoading();
            if (e != null) {
                Toast.makeText(this, R.string.setting_device_setting_no_wifi, Toast.LENGTH_LONG).show();
                // On a failed scan the phone rejoins its original network first. exitSetup is then
                // started and SearchActivity opened without waiting for exitSetup's callback.
                SetupManager.getInstance().reconnectToOriginalNetwork(DeviceAPSettingActivity.this, err -> {
                    dismissLoading();

                    SetupManager.getInstance().exitSetup(DeviceAPSettingActivity.this, exitError -> null);
                    startActivity(new Intent(DeviceAPSettingActivity.this, SearchActivity.class));
                    finish();

                    return Unit.INSTANCE;
                });

                return Unit.INSTANCE;
            }

            AylaWifiScanResults.Result[] ssidList = results.results;

            // Same refill as the BLE scan: clear, then one MyWifiInfo per result in result order.
            wifiInfoList.clear();
            for (AylaWifiScanResults.Result result : ssidList) {
                MyWifiInfo wifiInfo = new MyWifiInfo(result.ssid, result.signal, result.security);
                Log.d(TAG, "sec: " + result.security);
                wifiInfoList.add(wifiInfo);
            }

            if (wifiInfoList.size() > 0) {
                // show wifi list
                myListAdapter.notifyDataSetChanged();
                Toast.makeText(this, R.string.setting_device_setting_scan_wifi_success, Toast.LENGTH_LONG).show();
            } else {
                // empty list, prompt error and go back to search
                Toast.makeText(this, R.string.setting_device_setting_no_wifi, Toast.LENGTH_LONG).show();

                startActivity(new Intent(this, SearchActivity.class));
                finish();
            }

            return Unit.INSTANCE;
        });
    }

    public void progressForConnection() {
        // The current SSID is only logged here. The connection itself always proceeds to
        // connectToHomeWiFi.
        String currentSSID = getCurrentSSID();
        Log.d(TAG, "currentSSID = " + currentSSID);
        connectToHomeWiFi();
    }

    /**
     * Expects wifiInfo to be set by a list click before this runs. The mode check mirrors the one
     * in onCreate.
     */
    public void connectToHomeWiFi() {

        Log.d(TAG, "lan ssid: " + wifiInfo.ssid + " security: " + wifiInfo.security);

        if (SetupManager.getInstance().isBLE()) {
            connectBLEDeviceToHomeWiFi();
        } else {
            connectAPModeDeviceToHomeWiFi();
        }
    }

    /**
     * On the BLE path the credentials go straight to the device. Success opens DeviceActivity, and
     * an error shows an alert and keeps this screen so the user can try again.
     */
    public void connectBLEDeviceToHomeWiFi() {
        showLoading("pairing...");

        AylaBLEWifiSetupManager.getInstance().makeDeviceConnectToHomeAccessPoints(this, wifiInfo.ssid, password, e -> {
            dismissLoading();

            if (e != null) {
                AlertHelper.showErrorAlert(this, e);
                return Unit.INSTANCE;
            }

            startActivity(new Intent(this, DeviceActivity.class));
            finish();

            return Unit.INSTANCE;
        });
    }

    public void connectAPModeDeviceToHomeWiFi() {
        showLoading(getString(R.string.setting_device_register_pairing));

        // getGun stores whatever context it is given on every call. The listener is reset to a
        // no-op, so a registration that succeeds only stops the timer.
        RegisterGun.getGun(getApplicationContext()).listener = () -> {};
        // Registration attempts start at once and repeat every 3 s alongside the credential push
        // below, each attempt going through SetupManager.registerDevice.
        RegisterGun.getGun(getApplicationContext()).start();


        // Sends the chosen network and password to the device. Success stops the registration
        // timer, records the device serial for crash reports, and moves on to rejoining the home
        // network.
        SetupManager.getInstance().makeDeviceConnectToHomeAccessPoints(this, wifiInfo.ssid, password, (status, e) -> {
            dismissLoading();

            if (e == null) {
                RegisterGun.getGun(DeviceAPSettingActivity.this).stop();

                Crashlytics.setString("now connect dsn: ", status.getDsn());

                Crashlytics.log("new device: " + status.toString());

                reconnectToHomeWiFi();

                return Unit.INSTANCE;
            }

            Log.d(TAG, "connectToHomeWiFi error: " + e.toString());
            Crashlytics.log("connectToHomeWiFi error " + wifiInfo.ssid);
            SetupManager.getInstance().logCurrentSSID(DeviceAPSettingActivity.this);

            // A missing message is logged with the exception. A null message also fails the
            // non-null test below, so it takes the reconnect path like the listed messages do.
            if (e.getLocalizedMessage() == null) {
                Crashlytics.log("error.localizedMessage == null");
                Crashlytics.log("error.localizedMessage == null");
                Crashlytics.logException(e);
            }

            String exception = e.getLocalizedMessage();
            Crashlytics.log("exception: " + exception);

            //"white list" that something error occurs, but device setting succeeded.
            if (exception != null
                    && !exception.contains("ENETUNREACH")
                    && !exception.contains("Software caused connection abort")
                    && !exception.contains("Network state changed while polling")
                    && !exception.contains("ConnectException")
                    && !exception.contains("SocketException")) {
                // Test wifi credentials first
                if (exception.contains("InvalidKey")) {
                    RegisterGun.getGun(DeviceAPSettingActivity.this).stop();

                    // wrong wifi SSID or Password
                    AlertHelper.showErrorAlert(DeviceAPSettingActivity.this, getString(R.string.home_wifi_wrong_passworg_msg));
                    return Unit.INSTANCE;
                }

                if (exception.contains("ConnectionTimeOut")) {
                    RegisterGun.getGun(DeviceAPSettingActivity.this).stop();

                    // connection timed out
                    AlertHelper.showErrorAlert(DeviceAPSettingActivity.this, getString(R.string.home_wifi_timeout_msg));
                    return Unit.INSTANCE;
                }

                RegisterGun.getGun(DeviceAPSettingActivity.this).stop();
                Crashlytics.logException(e);

                AlertHelper.showErrorAlert(DeviceAPSettingActivity.this, exception);

                return Unit.INSTANCE;
            }

            // RegisterGun is left running on this path while the phone rejoins its network.
            Crashlytics.log("white list");
            reconnectToHomeWiFi();

            return Unit.INSTANCE;
        });
    }

    /**
     * Rejoins the phone's original network. On success it confirms the device is online and then
     * registers it. A timeout message ("Timeout" or "Timed out") asks the user to switch networks
     * by hand, and confirmation runs when they press OK. Other errors show an alert.
     */
    private void reconnectToHomeWiFi() {
        showLoading(
                getString(R.string.reconnect_to_original_network));

        SetupManager.getInstance().reconnectToOriginalNetwork(DeviceAPSettingActivity.this, e -> {
            dismissLoading();

            if (e != null) {
                String error = e.getMessage();
                if (error != null && (error.contains("Timeout") || error.contains("Timed out"))) {
                    Log.d(TAG, "reconnectToHomeWiFi: Timeout");
                    Crashlytics.setString("note_timeout", "can not reconnect home wifi in 10 sec");
                    Answers.getInstance().logCustom(new CustomEvent("timeout"));

                    AlertHelper.showAlert(DeviceAPSettingActivity.this, getString(R.string.alert_dialog_title_info),
                            "please connect to home Wi-Fi " + SetupManager.getInstance().getLastHomeWifi() + " manually.",
                            (dialog, which) -> {
                                Crashlytics.log("user click ok for connect to home wifi");
                                SetupManager.getInstance().logCurrentSSID(DeviceAPSettingActivity.this);

                                SetupManager.getInstance().confirmDeviceConnected(DeviceAPSettingActivity.this, (device, err) -> {
                                    dismissLoading();
                                    if (err != null) {
                                        Crashlytics.logException(err);
                                        AlertHelper.showErrorAlert(DeviceAPSettingActivity.this, err);
                                        return Unit.INSTANCE;
                                    }

                                    registerNewDevice();

                                    return Unit.INSTANCE;
                                });
                            });
                } else {
                    AlertHelper.showErrorAlert(DeviceAPSettingActivity.this, "connect network error: " + e.getLocalizedMessage());
                }

                Crashlytics.logException(e);

                return Unit.INSTANCE;
            }

            // confirm device
            showLoading(getString(R.string.setting_device_register_confirm_device_is_connected));

            // Confirmation must succeed before registration. If it fails the error is shown and
            // registerNewDevice is not called.
            SetupManager.getInstance().confirmDeviceConnected(DeviceAPSettingActivity.this, (device, err) -> {
                dismissLoading();
                if (err != null) {
                    Crashlytics.logException(err);
                    AlertHelper.showErrorAlert(DeviceAPSettingActivity.this, err);
                    return Unit.INSTANCE;
                }

                registerNewDevice();

                return Unit.INSTANCE;
            });

            return Unit.INSTANCE;
        });
    }

    /**
     * Opens DeviceActivity whether or not registration succeeded. The only difference is which
     * toast is shown first.
     */
    private void registerNewDevice() {
        showLoading("Registering...");

        SetupManager.getInstance().registerDevice(this, (newDevice, error) -> {
            dismissLoading();

            if (error != null) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.setting_device_register_success, Toast.LENGTH_LONG).show();
            }

            // to device screen
            startActivity(new Intent(this, DeviceActivity.class));
            finish();

            return Unit.INSTANCE;
        });
    }
    //endregion

    @Override
    public void onBackPressed() {
        showLoading(getString(R.string.exiting));

        if (SetupManager.getInstance().isUnderDeviceWiFi(this)) {
            SetupManager.getInstance().reconnectToOriginalNetwork(this, e -> {
                dismissLoading();
                SetupManager.getInstance().exitSetup(this, err -> {
                    startActivity(new Intent(this, SearchActivity.class));
                    finish();

                    return Unit.INSTANCE;
                });

                return Unit.INSTANCE;
            });
        } else {
            SetupManager.getInstance().exitSetup(this, e -> {
                dismissLoading();

                startActivity(new Intent(this, SearchActivity.class));
                finish();

                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Holds one scan entry. The signal is kept as its decimal string and parsed back to an int by
     * the list view and the click handler.
     */
    private static class MyWifiInfo {
        String ssid;
        String signal;
        String security;

        MyWifiInfo(String ssid, int signal, String security) {
            this.ssid = ssid;
            this.signal = String.valueOf(signal);
            this.security = security;
        }

        @Override
        public String toString() {
            return "MyWifiInfo{ssid: " + ssid + " signal: " + signal + " security: " + security + "}";
        }
    }

    /**
     * A view over wifiInfoList with no copy of its own. The item id is simply the position.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public View getView(final int i, View view, ViewGroup viewgroup) {
            LayoutInflater inflater = getLayoutInflater();

            // A recycled row is reused, and only its icon and name are reset below.
            if (view == null) {
                view = inflater.inflate(R.layout.device_ap_setting_item, viewgroup, false);
            }

            final ImageView icon = view.findViewById(R.id.icon);
            TextView name = view.findViewById(R.id.name);
            MyWifiInfo wifi = (MyWifiInfo) getItem(i);
            int signal = Integer.parseInt(wifi.signal);
            icon.setImageResource(getImageResourceByRssi(signal));
            name.setText(wifi.ssid);
            return view;
        }

        public Object getItem(int i) {
            return wifiInfoList.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public int getCount() {
            return wifiInfoList.size();
        }
    }

    /**
     * Hides the keyboard attached to the given field and sets the window's soft-input state to
     * hidden. Nothing happens if the input service is unavailable.
     */
    private void dismissKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * At most one loading dialog exists at a time. Every async step shows one before starting and
     * dismisses it in its callback.
     */
    private AlertDialog loadingAlert = null;

    /**
     * Any dialog already shown is dismissed first, so nested calls replace the message instead of
     * stacking dialogs. setCancelable(false) blocks the back key while it is up.
     */
    private void showLoading(String message) {
        if (loadingAlert != null) {
            dismissLoading();
        }

        loadingAlert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .show();
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls return
     * immediately.
     */
    private void dismissLoading() {
        if (loadingAlert == null) {
            return;
        }

        loadingAlert.dismiss();
        loadingAlert = null;
    }

    @DrawableRes
    private int getImageResourceByRssi(int rssi) {
        // Zero gets its own icon. Otherwise the buckets are: -70 and above gives wifi_4, -71 to
        // -90 gives wifi_3, -91 to -110 gives wifi_2, and lower gives wifi_1. For example -85
        // gives wifi_3, and positive values also give wifi_4.
        if (rssi == 0) {
            return R.drawable.wifi_0;
        } else if (rssi >= -70) {
            return R.drawable.wifi_4;
        } else if (rssi >= -90) {
            return R.drawable.wifi_3;
        } else if (rssi >= -110) {
            return R.drawable.wifi_2;
        } else {
            return R.drawable.wifi_1;
        }
    }

    /**
     * try register in given period.
     */
    static class RegisterGun {
        interface OnSuccessListener {
            void onSuccess();
        }

        private static RegisterGun instance;
        /**
         * Delay between registration attempts, in milliseconds.
         */
        private int RegisterIntervalMs = 3000;
        /**
         * A cancelled Timer cannot schedule new tasks, so stop() swaps in a fresh one to allow
         * start() to be called again.
         */
        Timer timer = new Timer();
        Context context = null;

        /**
         * Called once after the first successful registration, after the timer has been stopped.
         */
        @NonNull
        public OnSuccessListener listener = () -> {};

        /**
         * Creates the instance lazily. It overwrites the stored context on every call, so the most
         * recent caller's context is used for later attempts.
         */
        public static RegisterGun getGun(@NonNull Context context) {
            if (instance == null) {
                instance = new RegisterGun();
            }
            instance.context = context;
            return instance;
        }

        /**
         * The first attempt runs immediately and later ones follow with a fixed delay. Each call
         * to start adds another repeating task to the same timer.
         */
        public void start() {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doRegister();
                }
            }, 0, RegisterIntervalMs);
        }

        public void stop() {
            timer.cancel();
            timer = new Timer();
        }

        /**
         * Runs on the timer thread. A failed attempt is only logged and the next tick retries,
         * while success stops the timer before notifying the listener so no further attempts run.
         */
        private void doRegister() {
            Log.d(TAG, "RegisterGun::doRegister");
            SetupManager.getInstance().registerDevice(context, (value, error) -> {
                if (error != null) {
                    // no process.
                    Log.d(TAG, "RegisterGun::doRegister miss: " + error + " now ssid: " + getCurrentSSID());
                    return Unit.INSTANCE;
                }

                Log.d(TAG, "RegisterGun::success");
                stop();
                listener.onSuccess();
                return Unit.INSTANCE;
            });
        }

        /**
         * get current joined SSID
         *
         * @return null if not joined
         */
        @NonNull
        private String getCurrentSSID() {
            // Used only in the failure log line. It returns an empty string when no WifiManager is
            // available, the unquoted SSID when association is complete, and null otherwise.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return "";
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            SupplicantState supState = wifiInfo.getSupplicantState();

            if (supState == SupplicantState.COMPLETED) {
                String ssid = wifiInfo.getSSID();
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                return ssid;
            }
            return null;
        }
    }

}
