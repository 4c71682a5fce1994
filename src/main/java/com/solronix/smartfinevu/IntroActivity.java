/*
 * Runs the app's launch sequence and ends by opening the main screen, ending early if the user
 * declines the agreement, or by leaving for the write-settings screen. On Marshmallow and above it
 * first needs write-settings access, then asks for any missing storage or location permissions,
 * then checks push-consent agreement, then makes sure a device model is stored. Once a model is
 * known, a worker thread fetches firmware and camera-data version info into shared static fields
 * of the application class, compares it with the versions stored for the device, and either offers
 * a download or opens the main screen. Each step calls the next, so the order of callbacks decides
 * the path through the screen.
 */
package com.solronix.smartfinevu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.Utils;
import com.solronix.smartfinevu.fragment.AgreementDialog;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;
import com.solronix.smartfinevu.network.HttpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Launch screen that chains permission, agreement, device-selection and update checks before
 * handing over to the main screen.
 */
public class IntroActivity extends BaseActivity {
    private static final String TAG = "IntroActivity";
    /**
     * Request code for the download screen, matched in onActivityResult.
     */
    private static final int FILE_DOWN_REQUEST_CODE = 0x01;
    private final int MY_PERMISSIONS_REQUEST = 100;
    private Activity mActivity;
    /**
     * Set in checkUpdateVersion and read by download to decide which download links to pass on.
     */
    public static boolean mbIsNewVersionAvailableFirmware = false, mbIsNewVersionAvailableSafeDrive = false, mbIsNewVersionAvailableParking = false;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Collects only the permissions still missing, so the system prompt asks just for those.
     */
    private List<String> mListReqPermission = new ArrayList<>();
    private AgreementDialog mAgreementDialog;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        mActivity = IntroActivity.this;

        Logger.e(TAG, "# PREF_KEY_MODEL :" + prefManager.getString("model", " - "));
        // Stored passwords are logged only as "****" when set, or " - " when absent.
        Logger.e(TAG, "# PREF_KEY_WIFI_PW :" + (prefManager.getString("PREF_KEY_WIFI_PW", " - ").equals(" - ") ? " - " : "****"));
        Logger.e(TAG, "# PREF_KEY_PREV_SSID :" + prefManager.getString("PREV_SSID", " - "));
        Logger.e(TAG, "# PREF_KEY_PREV_PW :" + (prefManager.getString("PREV_PW", " - ").equals(" - ") ? " - " : "****"));
        Logger.e(TAG, "# PREF_KEY_SN :" + prefManager.getString("SN", " - "));
        Logger.e(TAG, "# PREF_KEY_FW_VER :" + prefManager.getString("PREF_KEY_FW_VER", " - "));
        Logger.e(TAG, "# PREF_KEY_SAFEDRIVE_VER :" + prefManager.getString("PREF_KEY_SAFEDRIVE_VER", " - "));
        Logger.e(TAG, "# PREF_KEY_PARKINGCAM_VER :" + prefManager.getString("PREF_KEY_PARKINGCAM_VER", " - "));
        // Server versions start as the check-failed text and keep it whenever the fetch fails or
        // returns no data.
        FinevuApp.firmwareServerVersion = getString(R.string.check_fail);
        FinevuApp.safeDriveServerVersion = getString(R.string.check_fail);
        FinevuApp.parkingCamServerVersion = getString(R.string.check_fail);

        try {
            // Before Marshmallow there is no runtime permission or write-settings check, so the
            // flow goes straight to the agreement step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without write-settings access the screen shows a dialog that leaves for the
                // system settings page instead of continuing.
                if (!Settings.System.canWrite(this)) {
                    showOpenPermissionAlertDialog(getString(R.string.finevu_hotspot_settings_title), getString(R.string.confirm_enable_write_settings_message));
                } else {
                    checkPermissionsForAboveMarshmallow();
                }
            } else {
                checkIsAgreedForPushOrGoMain();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkIsAgreedForPushOrGoMain() {
        // The flag defaults to false, so the agreement dialog appears until the flag has been
        // stored as true.
        if (!prefManager.getBoolean("PREF_KEY_AGREE_1801", false)) {
            showPopupAgreeForPush();
        } else {
            checkModelName();
        }
    }

    private void checkModelName() {
        // " - " is the sentinel for "no model stored". Without a model the user must pick a device
        // first, and the result comes back as request code RESULT_DEVICE_SELECT_DONE.
        if (!prefManager.getString("model", " - ").equals(" - ")) {
            retrieveVersions();
        } else {
            Intent intent = new Intent(this, DeviceSelectActivity.class);
            startActivityForResult(intent, DeviceSelectActivity.RESULT_DEVICE_SELECT_DONE);
        }
    }

    private void showPopupAgreeForPush() {
        mAgreementDialog = new AgreementDialog(IntroActivity.this, prefManager, agreeClickListener, notAgreeClickListener, showAgreementClickListener);
        // Dismissing the dialog by cancelling counts as not agreeing and closes the screen.
        mAgreementDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishOnNotAgreed();
            }
        });
        mAgreementDialog.show();
    }

    private View.OnClickListener agreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Agreement is recorded before moving on to the model check.
            mAgreementDialog.setAgree();
            mAgreementDialog.dismiss();
            checkModelName();
        }
    };

    private View.OnClickListener notAgreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishOnNotAgreed();
        }
    };

    /**
     * Shared by the disagree button and by cancelling the dialog: records disagreement and closes
     * the intro screen.
     */
    private void finishOnNotAgreed() {
        mAgreementDialog.setDisagree();
        mAgreementDialog.dismiss();
        finish();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    private void checkPermissionsForAboveMarshmallow() {
        // On older releases the permission step is skipped and the agreement step follows
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int PermissionStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (PermissionStorage != PackageManager.PERMISSION_GRANTED) {
                mListReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            PermissionStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PermissionStorage != PackageManager.PERMISSION_GRANTED) {
                mListReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            PermissionStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (PermissionStorage != PackageManager.PERMISSION_GRANTED) {
                mListReqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            // When anything is missing, an explanatory alert is shown first, and its button
            // launches the system permission prompt.
            if (mListReqPermission.size() > 0) {
                showAlert(this, getString(R.string.permission_notice_title), getString(R.string.permission_notice),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(mActivity, mListReqPermission.toArray(new String[mListReqPermission.size()]), MY_PERMISSIONS_REQUEST);
                            }
                        }, false);
            } else {
                // All three permissions are already granted, so no prompt is needed.
                checkIsAgreedForPushOrGoMain();
            }
        } else {
            checkIsAgreedForPushOrGoMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                // The flow continues whatever the user granted or denied; grantResults is not
                // inspected.
                checkIsAgreedForPushOrGoMain();
                break;
        }
    }

    private void openAndroidPermissionsMenu() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens the write-settings page for this app rather than the general list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void showOpenPermissionAlertDialog(String title, String message) {
        // Closes any earlier alert first so two of these dialogs are never stacked.
        dissmissDialog();
        mAlertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intro screen finishes before the settings page opens, so returning from
                // settings does not land back on it.
                IntroActivity.this.finish();
                openAndroidPermissionsMenu();
            }
        }).setCancelable(false).show();
    }

    private void retrieveVersions() {
        Logger.i(TAG, "retrieveVersions");
        // Network calls run on a worker thread; everything after, including checkUpdateVersion,
        // also runs on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Falls back to a fixed model name only when no model is stored.
                    String cloud_model_name = getString(R.string.bbx_model_cr3000t);
                    String model = prefManager.getString("model", " - ");
                    if (!model.equals(" - ")) {
                        // An "_AP" suffix is stripped for the server lookup, e.g. "X1000_AP"
                        // becomes "X1000".
                        if (model.contains("_AP")) {
                            cloud_model_name = model.replace("_AP", "");
                        } else {
                            cloud_model_name = model;
                        }
                    }

                    // retry up to 5 times while waiting for a network connection
                    for (int i = 0; i < 5; i++) {
                        try {
                            FinevuApp.mFwInfo = HttpManager.getFirmwareUpdateInfo(cloud_model_name);
                        } catch (Exception e) {
                            Logger.e(TAG, "wait for internet connection.. " + i);
                            e.printStackTrace();
                            // Cleared after a failed attempt so a failure on the last try leaves
                            // no stale map behind.
                            FinevuApp.mFwInfo = null;
                            Thread.sleep(2000);
                            continue;
                        }
                        break;
                    }
                    // Only a non-null, non-empty map overwrites the version, link and CRC;
                    // otherwise the check-failed version and any earlier link stay.
                    if (FinevuApp.mFwInfo != null && FinevuApp.mFwInfo.size() != 0) {
                        FinevuApp.firmwareServerVersion = FinevuApp.mFwInfo.get("version");
                        FinevuApp.mFirmwareFileLink = FinevuApp.mFwInfo.get("fileLink");
                        FinevuApp.mFirmwareCRC = FinevuApp.mFwInfo.get("CRC");
                    }
                    Logger.e(TAG, "# Server firmware version:" + FinevuApp.firmwareServerVersion);
                    Logger.e(TAG, "# Server mFirmwareFileLink:" + FinevuApp.mFirmwareFileLink);
                    Logger.e(TAG, "# Server mFirmwareCRC:" + FinevuApp.mFirmwareCRC);
                    // X1000 and X1000a models look up the "speedcam" entry for safe-drive data;
                    // all other models look up "speedcam_parking". Either call is tried once,
                    // without the retry loop.
                    if (prefManager.getString("model", "").equals("X1000") || prefManager.getString("model", "").equals("X1000a")) {
                        FinevuApp.mSpeedCamInfo = HttpManager.getFirmwareUpdateInfo("speedcam");
                        if (FinevuApp.mSpeedCamInfo != null && FinevuApp.mSpeedCamInfo.size() != 0) {
                            FinevuApp.safeDriveServerVersion = FinevuApp.mSpeedCamInfo.get("version");
                            FinevuApp.mSafeDriveFileLink = FinevuApp.mSpeedCamInfo.get("fileLink");
                            FinevuApp.mSsafeDriveCRC = FinevuApp.mSpeedCamInfo.get("CRC");
                            Logger.e(TAG, "# Server safe drive version:" + FinevuApp.safeDriveServerVersion);
                        }
                    } else {
                        FinevuApp.mParkingCamInfo = HttpManager.getFirmwareUpdateInfo("speedcam_parking");
                        if (FinevuApp.mParkingCamInfo != null && FinevuApp.mParkingCamInfo.size() != 0) {
                            FinevuApp.parkingCamServerVersion = FinevuApp.mParkingCamInfo.get("version");
                            FinevuApp.mParkingCamFileLink = FinevuApp.mParkingCamInfo.get("fileLink");
                            FinevuApp.mParkingCamCRC = FinevuApp.mParkingCamInfo.get("CRC");
                            Logger.e(TAG, "# Server parking cam version:" + FinevuApp.parkingCamServerVersion);
                        }
                    }
                    Logger.e(TAG, "# Server mSafeDriveFileLink:" + FinevuApp.mSafeDriveFileLink);
                    Logger.e(TAG, "# Server mSsafeDriveCRC:" + FinevuApp.mSsafeDriveCRC);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally so the flow always proceeds to the version check, even when
                    // a fetch throws.
                    checkUpdateVersion();
                }
            }
        }).start();
    }

    /**
     * Compares stored device versions with the fetched server versions, then shows an update
     * prompt or schedules the main screen.
     */
    private void checkUpdateVersion() {
        // Flags are reset first so results from an earlier check cannot carry over.
        mbIsNewVersionAvailableFirmware = mbIsNewVersionAvailableSafeDrive = mbIsNewVersionAvailableParking = false;
        String deviceFirmWareVersion = prefManager.getString("PREF_KEY_FW_VER", "");
        String deviceSafeDriveVersion = prefManager.getString("PREF_KEY_SAFEDRIVE_VER", "");
        String devParkingCamVersion = prefManager.getString("PREF_KEY_PARKINGCAM_VER", "");
        Logger.e(TAG, "# Device FW ver : " + deviceFirmWareVersion);
        Logger.e(TAG, "# Device SafeDrive ver : " + deviceSafeDriveVersion);
        Logger.e(TAG, "# Device devParkingCamVersion ver : " + devParkingCamVersion);
        // If the device has never reported any version, all flags stay false and the main screen
        // opens without a prompt.
        if (deviceFirmWareVersion.length() != 0 || deviceSafeDriveVersion.length() != 0 || devParkingCamVersion.length() != 0) {
            // Firmware comparison is delegated to Utils.isRequiredFirmwareUpdate, while camera
            // data versions are compared numerically below.
            mbIsNewVersionAvailableFirmware = Utils.isRequiredFirmwareUpdate(deviceFirmWareVersion, FinevuApp.firmwareServerVersion);
            if (prefManager.getString("model", "").equals("X1000") || prefManager.getString("model", "").equals("X1000a")) {
                // An unparsable or empty version counts as 0, e.g. device "" and server "21" gives
                // 0 < 21, so an update is offered; equal numbers give no update.
                long curNum = 0;
                try {
                    curNum = Long.parseLong(deviceSafeDriveVersion);
                } catch (Exception e) {
                }
                long newNum = 0;
                try {
                    newNum = Long.parseLong(FinevuApp.safeDriveServerVersion);
                } catch (Exception e) {
                }
                if (newNum > curNum) {
                    mbIsNewVersionAvailableSafeDrive = true;
                }
            } else {
                long curNum = 0;
                try {
                    curNum = Long.parseLong(devParkingCamVersion);
                } catch (Exception e) {
                }
                long newNum = 0;
                try {
                    newNum = Long.parseLong(FinevuApp.parkingCamServerVersion);
                } catch (Exception e) {
                }
                if (newNum > curNum) {
                    mbIsNewVersionAvailableParking = true;
                }
            }
        }
        // Any single flag is enough to offer a download.
        if (mbIsNewVersionAvailableFirmware || mbIsNewVersionAvailableSafeDrive || mbIsNewVersionAvailableParking) {
            showConfirmDialog(R.string.bbx_update, new KbjAlertDialogFragment.OnDialogButtonClick() {
                @Override
                public void firstBtnClick(String tag) {
                    // Confirm resets the disconnect timer and opens the download screen with the
                    // flagged links.
                    resetDisconnectTimer();
                    closeDialog();
                    download();
                }

                @Override
                public void secondBtnClick(String tag) {
                    resetDisconnectTimer();
                    closeDialog();
                    // Declining clears every flag so nothing that reads them later sees a pending
                    // update.
                    mbIsNewVersionAvailableSafeDrive = mbIsNewVersionAvailableFirmware = mbIsNewVersionAvailableParking = false;
                    // The main looper is used because this code runs on the worker thread; the
                    // main screen opens after 500 ms.
                    new Handler(Looper.getMainLooper()).postDelayed(runMainActivity, 500);
                }

                @Override
                public void thirdBtnClick(String tag) {
                }
            }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel, 0, "");
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(runMainActivity, 500);
        }
    }

    /**
     * Adds only the links whose update flag is set; FileDownloadActivity reports saved paths back
     * through onActivityResult.
     */
    private void download() {
        Intent intent = new Intent(this, FileDownloadActivity.class);
        if (mbIsNewVersionAvailableFirmware) {
            intent.putExtra("FwDownUrl", FinevuApp.mFirmwareFileLink);
        }
        if (mbIsNewVersionAvailableSafeDrive) {
            intent.putExtra("SafeDriveDownUrl", FinevuApp.mSafeDriveFileLink);
        }
        if (mbIsNewVersionAvailableParking) {
            intent.putExtra("ParkingCamDownUrl", FinevuApp.mParkingCamFileLink);
        }
        startActivityForResult(intent, FILE_DOWN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled download or device selection leaves the
        // screen as it is.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case FILE_DOWN_REQUEST_CODE:
                    // getStringExtra returns null for an absent extra, so each path is null when
                    // that file was not downloaded.
                    FinevuApp.mFirmwareZipFilePath = data.getStringExtra("savedFirmwarePath");
                    FinevuApp.mParkingCamZipFilePath = data.getStringExtra("savedParkingCamPath");
                    FinevuApp.mSafeDriveZipFilePath = data.getStringExtra("savedSafeDrivePath");
                    if (null != FinevuApp.mFirmwareZipFilePath) {
                        Logger.i(TAG, "[onActivityResult] mFirmwareZipFilePath : " + FinevuApp.mFirmwareZipFilePath);
                    }
                    if (null != FinevuApp.mSafeDriveZipFilePath) {
                        Logger.i(TAG, "[onActivityResult] mSafeDriveZipFilePath : " + FinevuApp.mSafeDriveZipFilePath);
                    }
                    if (null != FinevuApp.mParkingCamZipFilePath) {
                        Logger.i(TAG, "[onActivityResult] mParkingCamZipFilePath : " + FinevuApp.mParkingCamZipFilePath);
                    }
                    // Runs on the main thread here, so a plain Handler posts to the main looper.
                    new Handler().postDelayed(runMainActivity, 500);
                    break;
                case DeviceSelectActivity.RESULT_DEVICE_SELECT_DONE:
                    // Device selection can ask to close the app, go straight to the main screen
                    // after 1000 ms without a version check (station case), or continue with the
                    // version fetch.
                    if (data.getBooleanExtra("isFinish", false)) {
                        finish();
                    } else if (data.getBooleanExtra("isStation", false)){
                        new Handler().postDelayed(runMainActivity, 1000);
                    } else {
                        retrieveVersions();
                    }
            }
        }
    }

    /**
     * Opens the main screen with a fade and finishes the intro so back navigation does not return
     * to it.
     */
    Runnable runMainActivity = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    private View.OnClickListener showAgreementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Opens the terms page in an external viewer; if launching fails, a network error
                // toast is shown instead.
                Uri uri = Uri.parse("http://terms-host.example:8196/terms/app/terms.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mActivity, getString(R.string.toast_internet_err), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    };

    private void dissmissDialog() {
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
    }
}
