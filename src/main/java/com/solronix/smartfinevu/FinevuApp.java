/*
 * Application object that holds process-wide state: a static reference to itself, one
 * FineVuConnectionMgr created in onCreate, and static fields for pending firmware, safe-drive and
 * parking-cam downloads and their server versions, which activities read and reset directly.
 */
package com.solronix.smartfinevu;

import android.net.wifi.WifiConfiguration;

import androidx.multidex.MultiDexApplication;

import com.solronix.smartfinevu.Data.DeviceInfo;
import com.solronix.smartfinevu.Data.VideoFileData;
import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class FinevuApp extends MultiDexApplication {

    /**
     * Values for WIFI_SOCKET_STATE, which starts at WIFI_DISCONNECTED.
     */
    public static final int WIFI_DISCONNECTED = 0;
    public static final int WIFI_CONNECTING = 1;
    public static final int WIFI_CONNECTED = 2;
    public static final int WIFI_EXCEPTION_NOROUTE = 3;
    public static final int WIFI_EXCEPTION_CONNECT = 4;
    /** The authority of the app's FileProvider (AndroidManifest.xml), which lends files to other apps. */
    public static final String FILE_PROVIDER = "com.solronix.smartfinevu.fileprovider";

    /**
     * Path, link and CRC for each downloadable package; FileUploadActivity clears the three paths
     * to "" after a successful update.
     */
    public static String mFirmwareZipFilePath = "";
    public static String mFirmwareFileLink = "";
    public static String mFirmwareCRC = "";

    public static String mSafeDriveZipFilePath = "";
    public static String mSafeDriveFileLink = "";
    public static String mSsafeDriveCRC = "";

    public static String mParkingCamZipFilePath = "";
    public static String mParkingCamFileLink = "";
    public static String mParkingCamCRC = "";

    public static int WIFI_SOCKET_STATE = WIFI_DISCONNECTED;

    // 서버상에 올라와있는 버전
    public static String firmwareServerVersion = "확인 불가";
    public static String safeDriveServerVersion = "확인 불가";
    public static String parkingCamServerVersion = "확인 불가";
    public static HashMap<String, String> mFwInfo;
    public static HashMap<String, String> mSpeedCamInfo;
    public static HashMap<String, String> mParkingCamInfo;

    private DeviceInfo deviceInfo;

    private ArrayList<VideoFileData> videoFileList;

    /**
     * Set in onCreate, so getSharedInstance returns null until the application has been created.
     */
    private static FinevuApp appThis;

    FineVuConnectionMgr fineVuConnectionMgr;
    public FinevuApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("FinevuApp", "onCreate");

        appThis = this;

        // One connection manager is created per application instance and reached through
        // getSharedFineVuConnectionMgr.
        fineVuConnectionMgr = new FineVuConnectionMgr(this);
    }

    public static FinevuApp getSharedInstance() {
        return appThis;
    }

    /**
     * Always returns null.
     */
    public UUID getUUID() {
        return null;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public ArrayList<VideoFileData> getVideoFileList() {
        return videoFileList;
    }

    public void setVideoFileList(ArrayList<VideoFileData> videoFileList) {
        this.videoFileList = videoFileList;
    }

    public FineVuConnectionMgr getSharedFineVuConnectionMgr() {
        return fineVuConnectionMgr;
    }


    /**
     * Stored by saveWifiApConfiguration and returned unchanged by getPrevWifiApConfiguration; null
     * until it is saved.
     */
    WifiConfiguration prevWifiConfiguration = null;

    public void saveWifiApConfiguration(WifiConfiguration _prevWifiConfiguration){
        prevWifiConfiguration = _prevWifiConfiguration;

    }

    public WifiConfiguration getPrevWifiApConfiguration(){
        return prevWifiConfiguration;
    }
}
