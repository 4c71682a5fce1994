/*
 * Wraps a RemoteCam connection to a camera device over Wi-Fi. The public session and fv_* methods
 * forward commands to RemoteCam, and results come back later through onChannelEvent. Each event is
 * reposted to the current Activity's UI thread and routed by its type range to one of four
 * handlers. Those handlers turn events into dialogs, cached DeviceInfo and ConfigData, or calls on
 * whichever listener interfaces have been registered. The connected flag, the session id and the
 * timeout counter are shared between the command handlers and resetRemoteCamera, which clears the
 * flag and resets RemoteCam on fatal errors. setCurrentActivity must be called before any event is
 * handled, because event dispatch and all three dialog builders need an Activity.
 */
package com.solronix.smartfinevu.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ambarella.remotecamera.RemoteCam;
import com.ambarella.remotecamera.connectivity.IChannelListener;
import com.solronix.smartfinevu.Data.ConfigData;
import com.solronix.smartfinevu.Data.ConfigValue;
import com.solronix.smartfinevu.Data.DeviceInfo;
import com.solronix.smartfinevu.MainActivity;
import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Implements IChannelListener so that RemoteCam can call onChannelEvent; the constructor registers
 * this instance as RemoteCam's channel listener.
 */
public class FineVuConnectionMgr implements IChannelListener {
	private static final String TAG = FineVuConnectionMgr.class.getSimpleName();
	public static final String BBX_DISCONNECTED = "com.solronix.finevu.disconnected";
	
	/**
	 * Each listener is optional. Every callback site checks for null, so with no listener set the
	 * event stops after any dialog or caching it triggers.
	 */
	private IFineVuConnectionListener fineVuConnectionListener_;
	private IFineVuSettingsListener fineVuSettingsListener_;
	private IFineVuFileListListener fineVuFileListListener_;
	private IFineVuFileUploadListener fineVuFileUploadListener_;
	private IFineVuRegSN_PWListener regSN_pwListener_;
	
	/**
	 * Created lazily on the first info reply with rval 0 (event 4500) and updated in place
	 * afterwards; null until then.
	 */
	private DeviceInfo devInfo;
	/**
	 * Created lazily on the first settings reply (event 4300) and reused for later replies.
	 * Numeric wire values go in as decimal strings wherever ConfigData's setters take strings.
	 */
	private ConfigData configData;
	
	private int busyTime;
	
	private Context cxt_;
	public RemoteCam mRemoteCam;
	private AlertDialog mAlertDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * When true, a finished download (event 514) is opened in an image viewer instead of being
	 * reported in an alert; it is cleared after that one use.
	 */
	private boolean mIsPreview;
	/**
	 * Passed to cancelGetFile when the user presses Cancel on a download, and cleared after a
	 * completed non-preview download.
	 */
	private String mGetFileName;
	/**
	 * Bare file name, without directories, of the current upload. fv_uploadFW and
	 * fv_uploadSafeDrive set it; the upload Cancel button and the completion alert read it, and it
	 * is cleared once the upload completes.
	 */
	private String mPutFileName;

	private static final int WIFI_FRAMEWORK = 3;

	/**
	 * Passed to RemoteCam in the constructor. setConnectivity changes RemoteCam's setting without
	 * updating this field.
	 */
	private int mConnectivityType = WIFI_FRAMEWORK;
	/**
	 * Last session id reported by a start (23) or stop (24) session event: positive after a
	 * successful start, zero after a successful close.
	 */
	private int mSessionId;
    private Activity curActivity;
    /**
     * Written only through setBBXReachable and starts false. Until it is set true, a single
     * command timeout (event 128) resets the connection.
     */
    private boolean BBXReachable;

    private IFineVuRegListener mRegListener;

	/**
	 * Written by session events 23 and 24, cleared by resetRemoteCamera and overridable through
	 * setConnected. It decides whether events 129 and 262 act.
	 */
	private boolean mIsConncted = false;

	private PrefManager prefManager;

	public int getBusyTime() { return busyTime; }
    /**
     * getDevInfo and getConfigData return null until the first matching reply has been parsed.
     */
    public DeviceInfo getDevInfo() { return devInfo; }
    public ConfigData getConfigData() { return configData; }

	/**
	 * Forwards to RemoteCam only; the stored mConnectivityType keeps its old value.
	 */
	public void setConnectivity(int type) {
		if(mRemoteCam != null) {
			mRemoteCam.setConnectivity(type);
		} 
	}

	/**
	 * Returns the address saved under the clientIP preference, or a fixed fallback when none is
	 * saved. The constructor reads the same key with an empty default instead, so it configures
	 * RemoteCam only when a value was actually saved.
	 */
	public String getSavedBBX_IP() {
		return prefManager.getString("clientIP", "192.168.43.54");
	}
	
	/**
	 * Pairs the address with the fixed command and data ports. Field initialisers run before any
	 * constructor body, so both ports are already 7878 and 8787 when the constructor calls this.
	 */
	public void setWifiIP(String ipAddr) {
		if(mRemoteCam != null)
			mRemoteCam.setWifiIP(ipAddr, nCmdPort, nDataPort);
	}
	
	/**
	 * Unlike the other wrappers, this logs an error when mRemoteCam is null instead of silently
	 * doing nothing.
	 */
	public void startSession() {

	    if(mRemoteCam != null)
	        mRemoteCam.startSession();
	    else
	        Logger.e(TAG, "mRemoteCam is null");
	}
	
	public void stopSession() {

	    if(mRemoteCam != null)
	        mRemoteCam.stopSession();
	}

	/**
	 * Also called from the event handler when event 262 arrives while the connected flag is set.
	 */
	public void sendFtpDisconnected() {
	    if(mRemoteCam != null)
	        mRemoteCam.sendFtpDisconnected();
	}

	/**
	 * Takes the same path as the fatal error events: reset RemoteCam, clear the connected flag,
	 * then report a broken channel. mRemoteCam stays set afterwards, unlike with destory.
	 */
	public void close() {
		resetRemoteCamera();
		if(fineVuConnectionListener_ != null) {
			fineVuConnectionListener_.onErrorBrokenChannel();
		}
	}
	
	/**
	 * Resets RemoteCam and drops the reference, after which the command wrappers here do nothing.
	 * It neither clears mIsConncted nor notifies any listener.
	 */
	public void destory() {
        Logger.d(TAG, "destroy");

	    if(mRemoteCam != null) {
            mRemoteCam.reset();
            mRemoteCam = null;
        }
		
	}

    public void fv_info() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_info();
        }

    }

    public void fv_getSettings() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_getSettings();
        }
    }
	
	/**
	 * Keeps only the last path element for the upload dialogs, e.g. /sdcard/fw.bin gives fw.bin,
	 * then sends the file to the /firmware target.
	 */
	public void fv_uploadFW(String filePath) {
		if(mRemoteCam != null) {
			mPutFileName = new File(filePath).getName();
			mRemoteCam.putFile(filePath, "/firmware");
		}
	}

	/**
	 * Same as fv_uploadFW, but the target is /safedrive.
	 */
	public void fv_uploadSafeDrive(String filePath) {
		if(mRemoteCam != null) {
			mPutFileName = new File(filePath).getName();
			mRemoteCam.putFile(filePath, "/safedrive");
		}
	}
	public void fv_tbt(JSONObject params) {
		if(mRemoteCam != null) {
			mRemoteCam.fv_tbt(params);
		}
	}
	/**
	 * Command and data ports handed to RemoteCam, together with the device IP, in setWifiIP.
	 */
	private int nCmdPort = 7878;
	private int nDataPort = 8787;

	/**
	 * Counts command timeouts (event 128) since the last session start or stop event, both of
	 * which reset it to zero.
	 */
	private int timeoutCount = 0;
	
	/**
	 * Creates the RemoteCam, registers this object as its channel listener, and passes it the
	 * current SSID and the phone's own Wi-Fi IP. If a device IP was saved earlier, that IP is
	 * applied last.
	 */
	public FineVuConnectionMgr(Context context) {
		
		cxt_ = context;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mRemoteCam = new RemoteCam(context);
		String ssid;
		try {
		    // getSSID returns UTF-8 names wrapped in double quotes, so the quotes are stripped.
		    // Any failure here falls back to an empty SSID so construction still completes.
		    ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		}
		catch(Exception e) {
		    e.printStackTrace();
		    ssid = "";
		}
		if(mRemoteCam != null) {
		    // The channel-listener setter returns the RemoteCam itself, which is what allows the
		    // chained calls.
		    mRemoteCam.setChannelListener(this).setConnectivity(mConnectivityType)
		    .setWifiInfo(ssid, getWifiIpAddr());
		    mRemoteCam.setQuerySessionFlag(true);
		}

        prefManager = new PrefManager(context);
        String savedIp = prefManager.getString("clientIP", "");
        // An empty string means no IP was saved, so RemoteCam is not given a device address here.
        if(!"".equals(savedIp)) {
            setWifiIP(savedIp);
        }
		
	}

	/**
	 * Required before events can be handled: onChannelEvent discards events while this is null,
	 * and every dialog is built on this Activity.
	 */
	public void setCurrentActivity(Activity activity) {
        curActivity = activity;
    }
	public void setConnectionListener(IFineVuConnectionListener fineVuConnectionListener) {
	    fineVuConnectionListener_ = fineVuConnectionListener;
    }
	public void setSettingsListener(IFineVuSettingsListener fineVuSettingsListener) {
		fineVuSettingsListener_ = fineVuSettingsListener;
	}
	public void setFileListListener(IFineVuFileListListener fineVuFileListListener) {
		fineVuFileListListener_ = fineVuFileListListener;
	}
	public void setFileUploadListener(IFineVuFileUploadListener fineVuFileUploadListener) {
		fineVuFileUploadListener_ = fineVuFileUploadListener;
	}
	public void setRegSN_PWListener(IFineVuRegSN_PWListener listener) { regSN_pwListener_ = listener; }
	public void setRegListener(IFineVuRegListener listener) { mRegListener = listener; }

    /**
     * WifiInfo holds the IPv4 address with its first octet in the low byte, so the bytes are
     * printed from lowest to highest; e.g. 0x0A00A8C0 yields 192.168.0.10. Masking with 0xff after
     * each shift also drops the sign bits that the arithmetic shift copies in when the top octet
     * is 128 or more.
     */
    private String getWifiIpAddr() {
		WifiManager wifiManager = (WifiManager)cxt_.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	int ipAddress = wifiInfo.getIpAddress();
    	return String.format("%d.%d.%d.%d",
    			(ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }
	
    /**
     * Each event is reposted to curActivity's UI thread because the handlers create and update
     * dialogs. Events that arrive while no Activity is set are discarded, not queued.
     */
    public void onChannelEvent(final int type, final Object param, final String... strings) {

        if(curActivity == null) return;

        curActivity.runOnUiThread(new Runnable() {
            public void run() {
                // FTP-disconnected and register events fall outside the grouped ranges below
                if((type == 262)
                        || (type == 4700)) {
                    // 262 masks to 256 and 4700 masks to 4608, and neither value has a case below,
                    // so both go straight to the FineVu handler.
                    handleFineVuCmdChannelEvent(type, param, strings);
                }
                else {
                    // the upper bits of the event type select the channel
                    switch (type & 0x7FFFFF00) {
                        // Masking clears the low 8 bits, so each case covers 256 types: 0 to 255
                        // go to commands, 512 to 767 to data, 1024 to 1279 to stream, and 3840 to
                        // 4607 to FineVu. For example, 4320 masks to 4096 and 4500 to 4352. Other
                        // types are ignored.
                        case 0: {
                            handleCmdChannelEvent(type, param, strings);
                        }
                        break;
                        case 512: {
                            handleDataChannelEvent(type, param);
                        }
                        break;
                        case 1024: {
                            handleStreamChannelEvent(type, param);
                        }
                        break;
                        case 3840:
                        case 4096:
                        case 4352: {
                            handleFineVuCmdChannelEvent(type, param, strings);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Types from 80 up, within the 0 to 255 range, are treated as errors and go to
     * handleCmdChannelError before anything is logged. Lower types drive wait dialogs, alerts and
     * session state.
     */
    private void handleCmdChannelEvent(int type, Object param, String... strings) {
        if (type >= 80) {
            handleCmdChannelError(type, param);
            return;
        }

        Logger.i("handleCmdChannelEvent", "type:" + Integer.toString(type) + " param:" + param);
        switch (type) {
            case 3: {
                if (mRemoteCam != null) {
                    // For this event param must be a String, or the cast throws.
                    mRemoteCam.debugLastCmdResponse((String) param);
                }
            }
            break;
            case 32: {
                showWaitDialog("Connecting to Remote Camera");
            }
            break;
            case 33: {
                showWaitDialog("Fetching Directory Info");
            }
            break;
            case 34: {
                showWaitDialog("Waking up the Remote Camera");
            }
            break;
            case 35:
            case 13: {
                dismissDialog();
            }
            break;
            case 36: {
                // param is an Integer result code: 0 is reported as success and any other value as
                // failure.
                showAlertDialog("Info", ((Integer) param == 0) ? "Set_Attribute OK" : "Set_Attribute failed");
            }
            break;
            case 10: {
                // Here param is already a JSONObject, unlike FineVu events, which carry a JSON
                // string. A negative rval shows the warning; a missing rval only prints the stack
                // trace.
                JSONObject jObj = (JSONObject) param;
                try {
                    int rval = jObj.getInt("rval");
                    if (rval < 0) {
                        showAlertDialog("Warning", "Setting is not support by remote camera !");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 23: {
                int Id = (Integer) param;
                mSessionId = Id;
                // Only a positive id counts as connected. For 0 or a negative id the flag stays
                // false, but the listener is still called with that id.
                mIsConncted = mSessionId > 0;
                if(fineVuConnectionListener_ != null)
                    fineVuConnectionListener_.onEventStartSession(Id);
                Logger.e(TAG, (mSessionId > 0) ? "< Session Start >" + mSessionId : "< Session ID Invalid >");
                // Restarting the count here gives the 3000-timeout limit in handleCmdChannelError
                // a fresh budget for each session.
                timeoutCount = 0;
            }
            break;
            case 40: {
                if (mRemoteCam != null)
                    mRemoteCam.actionQuerySessionHolder();
            }
            break;
            case 5: {
                dismissDialog();
            }
            break;
            case 24: {
                int Id = (Integer) param;
                mSessionId = Id;
                // After a stop, a zero id means the close succeeded and the flag goes false. Any
                // other id keeps the flag true, because the session is still treated as open.
                mIsConncted = mSessionId != 0;
                if(fineVuConnectionListener_ != null)
                    fineVuConnectionListener_.onEventStopSession(Id);
                String logStr;

                if (mSessionId != 0) {
                    logStr = "< !! SessionClose:FAIL !! >" + mSessionId;
                } else {
                    mSessionId = 0;
                    logStr = "< !! SessionClosed !! >";
                }
                Logger.e(TAG, logStr);
                timeoutCount = 0;
            }
            break;
        }
    }

    /**
     * The common response is reset-and-notify: reset RemoteCam, clear the connected flag, and call
     * onErrorBrokenChannel. Type 128 does this only when the device is flagged unreachable or
     * after more than 3000 timeouts, 129 only while connected, and 132 and 134 always. Other error
     * types are just logged.
     */
    private void handleCmdChannelError(int type, Object param) {
        Logger.e("handleCmdChannelError", "type:0x" + Integer.toHexString(type) + " param:" + param);
        switch (type) {
            case 128: {
                if(fineVuConnectionListener_ != null)
                    fineVuConnectionListener_.onErrorTimeout();

                // The listener hears every timeout before the check. With BBXReachable true, the
                // 3001st timeout since the last session event triggers the reset; with it false,
                // the first one does.
                timeoutCount ++;
                if (!isBBXReachable() || timeoutCount > 3000) {
                    resetRemoteCamera();
                    if(fineVuConnectionListener_ != null)
                        fineVuConnectionListener_.onErrorBrokenChannel();
                }
            }
            break;
            case 129: {
                if (mIsConncted) {
                    resetRemoteCamera();
                    if(fineVuConnectionListener_ != null)
                        fineVuConnectionListener_.onErrorBrokenChannel();
                }
            }
            break;
            case 132:
            case 134: {
                resetRemoteCamera();
                if(fineVuConnectionListener_ != null)
                    fineVuConnectionListener_.onErrorBrokenChannel();
            }
            break;
        }
    }

    /**
     * Types 512 to 514 follow a download and 515 to 517 an upload. A start event opens a
     * horizontal progress dialog with a Cancel button, a progress event updates it, and a finish
     * event reports the result.
     */
    private void handleDataChannelEvent(int type, Object param) {
        switch(type) {
            case 512:
                showProgressDialog((mIsPreview) ? "Please wait ..." : "Downloading ,,,",
                        new DialogInterface.OnClickListener() {
                            // Reads mGetFileName when Cancel is pressed, not when the dialog is
                            // built, so it uses whatever name is current at that moment.
                            public void onClick(DialogInterface dialog, int which) {
                                if(mRemoteCam != null) {
                                    mRemoteCam.cancelGetFile(mGetFileName);
                                }
                            }
                        }
                );
                break;

            case 513: {
                // Expects the dialog opened by event 512 to still be mProgressDialog. param is an
                // Integer against the dialog's maximum of 100, so 42 fills the bar to 42 of 100.
                mProgressDialog.setProgress((Integer)param);
            }
            break;

            case 514: {
                String filepath = (String)param;
                if(mIsPreview) {
                    dismissDialog();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://"+filepath), "image/*");
                    cxt_.startActivity(intent);
                    mIsPreview = false;
                }
                else {
                    showAlertDialog("Info", "Downloaded to " + filepath);
                    mGetFileName = null;
                }
            }
            break;

            case 515: {
                showProgressDialog("Uploading...",
                        new DialogInterface.OnClickListener() {
                            // Like the download Cancel button, this reads mPutFileName when
                            // pressed.
                            public void onClick(DialogInterface dialog, int which) {
                                if(mRemoteCam != null) {
                                    mRemoteCam.cancelPutFile(mPutFileName);
                                }
                            }
                        }
                );
            }
            break;
            case 516: {
                // Same expectation as event 513, but for the dialog opened by event 515.
                mProgressDialog.setProgress((Integer)param);
                break;
            }
            case 517: {
                // Shows the bare name kept by the upload method, then clears it before the upload
                // listener is told.
                showAlertDialog("Info", "Uploaded to " + mPutFileName);
                mPutFileName = null;

                if(fineVuFileUploadListener_ != null) {
                    fineVuFileUploadListener_.onFileUploadComplete();
                }
            }
            break;
            case 518: {
                showWaitDialog("Calculating MD5");
            }
            break;
        }
    }

    /**
     * Stream events only drive dialogs: 1024 shows a wait dialog, 1025 dismisses it, and 1026
     * reports that live view could not connect.
     */
    private void handleStreamChannelEvent(int type, Object param) {
        switch(type) {
            case 1024:
                showWaitDialog("Buffering...");
                break;
            case 1026:
                showAlertDialog("Error", "Cannot connect to LiveView!");
                break;
            case 1025:
                dismissDialog();
                break;
        }
    }

    /**
     * Every case except 262 parses param as a JSON string with a required integer rval. When
     * parsing or any required key fails, the JSONException is caught and printed and the rest of
     * that case is skipped, so no listener is called, except in case 4300.
     */
    private void handleFineVuCmdChannelEvent(final int type, Object param, String... strings) {
        Logger.i("Fine Vu", "type:0x" + Integer.toHexString(type) + " param:" + param);
        switch(type) {
            // Busy-time replies: for 4100, 4110 and 4120 a missing time counts as 0, and only a
            // positive value is passed on together with the event type. For example,
            // {"rval":0,"time":5} calls onBusyTime(4100, 5).
            case 4100: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    int t = 0;
                    if(jObj.has("time")) {
                        t = jObj.getInt("time");
                    }
                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            break;

            case 4110: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    int t =0;
                    if(jObj.has("time")) {
                        t = jObj.getInt("time");
                    }

                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4120: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    int t = 0;
                    if(jObj.has("time")) {
                        t = jObj.getInt("time");
                    }

                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4130: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    // Here time is required: without it getInt throws and the listener is not
                    // called.
                    int t = jObj.getInt("time");


                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4200: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");

                    // The whole reply object is passed on; rval is read only so that a reply
                    // without it is rejected.
                    if(fineVuFileListListener_ != null) {
                        fineVuFileListListener_.onFileList(jObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4210: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    int t = jObj.getInt("time");

                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4220: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    // time is required here as well, and reboot is read only after it succeeds. A
                    // positive reboot value goes to onReboot after the busy time has been
                    // reported.
                    int t = jObj.getInt("time");

                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }

                    if(jObj.has("reboot")) {
                        int r = jObj.getInt("reboot");
                        if(fineVuConnectionListener_ != null && r > 0) {
                            fineVuConnectionListener_.onReboot(r);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4300: {
            	// Declared outside the try so the settings listener below still receives it when
            	// parsing fails partway. It receives null if the string was not JSON; otherwise it
            	// gets the full object while configData holds only the fields set before the
            	// failure.
            	JSONObject jObj = null;
                try {
                    jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    
                    if(configData == null) {
                        configData = new ConfigData();
                    }
                				
                    // These keys, and the sens_ and memory keys below, are required. Numbers are
                    // stored as decimal strings, e.g. spk_vol 3 becomes "3", and fv_setSettings
                    // parses them back.
                    configData.setSpk_vol(Integer.toString(jObj.getInt("spk_vol")));
                    configData.setMic_vol(Integer.toString(jObj.getInt("mic_vol")));
                    configData.setCutoff_voltage(Integer.toString(jObj.getInt("cutoff_voltage")));
                    configData.setCutoff_time(Integer.toString(jObj.getInt("cutoff_time")));
                    configData.setTimezone(Integer.toString(jObj.getInt("timezone")));
                    configData.setDate(jObj.getString("date"));
                    configData.setTime(jObj.getString("time"));

                    // The resolution and frame-rate keys are optional. Each ConfigValue is new, so
                    // a key missing from this reply leaves that field as a new ConfigValue holds
                    // it, and each value is stored in configData only after its whole block is
                    // read.
                    ConfigValue resolution = new ConfigValue();
                    if(jObj.has("resol_front_normal"))
	                    resolution.frontNomal = jObj.getInt("resol_front_normal");
                    if(jObj.has("resol_front_parking"))
                        resolution.frontPark = jObj.getInt("resol_front_parking");
                    if(jObj.has("resol_rear_normal"))
                        resolution.rearNormal = jObj.getInt("resol_rear_normal");
                    if(jObj.has("resol_rear_parking"))
                        resolution.rearPark = jObj.getInt("resol_rear_parking");
	                configData.setResolution(resolution);

                    ConfigValue framerate = new ConfigValue();
                    if(jObj.has("frame_front_normal"))
                        framerate.frontNomal = jObj.getInt("frame_front_normal");
                    if(jObj.has("frame_front_parking"))
                        framerate.frontPark = jObj.getInt("frame_front_parking");
                    if(jObj.has("frame_rear_normal"))
                        framerate.rearNormal = jObj.getInt("frame_rear_normal");
                    if(jObj.has("frame_rear_parking"))
                        framerate.rearPark = jObj.getInt("frame_rear_parking");
	                configData.setFramerate(framerate);

                    ConfigValue sensitivity = new ConfigValue();
	                sensitivity.normal = jObj.getInt("sens_normal");
	                sensitivity.parking = jObj.getInt("sens_parking");
	                sensitivity.motion = jObj.getInt("sens_motion");
	                configData.setSensitivity(sensitivity);

                    configData.setMemory_alloction(jObj.getInt("memory"));

                    // The atlan_ and alarm_ keys are optional. A missing key leaves the value from
                    // an earlier reply in place, because the same configData object is reused.
                    if(jObj.has("atlan_route"))
                        configData.setAtlan_route(jObj.getInt("atlan_route"));

                    if(jObj.has("atlan_safe"))
                        configData.setAtlan_safe(jObj.getInt("atlan_safe"));

                    if(jObj.has("atlan_speed"))
                        configData.setAtlan_speed(jObj.getInt("atlan_speed"));

                    if(jObj.has("atlan_dis"))
                        configData.setAtlan_distance( jObj.getInt("atlan_dis"));

                    if(jObj.has("alarm_location"))
                        configData.setAlarm_location(jObj.getInt("alarm_location"));

                    if(jObj.has("alarm_event"))
                        configData.setAlarm_event(jObj.getInt("alarm_event"));

                    if(jObj.has("alarm_time"))
                        configData.setAlarm_time(jObj.getInt("alarm_time"));

                    if(jObj.has("alarm_voltage"))
                        configData.setAlarm_voltage( jObj.getInt("alarm_voltage"));


				} catch (JSONException e) {
					e.printStackTrace();
				}

                if(fineVuSettingsListener_ != null) {
                    fineVuSettingsListener_.onFvConfigData(jObj);
                }
            }
            break;

            case 4310: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    // time and reboot default to 0 when absent, and all three values go to the
                    // settings listener whatever rval is.
                    int t = 0, r = 0;
                    if(jObj.has("time")) {
                        t = jObj.getInt("time");
                    }
                    if(jObj.has("reboot")) {
                        r = jObj.getInt("reboot");
                    }

                    if(fineVuSettingsListener_ != null) {
                        fineVuSettingsListener_.onFvResultSetConfigData(rval, t, r);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4320: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    // 4320, 4330 and 4340 follow the same required-time, optional-reboot pattern
                    // as 4220.
                    int t = jObj.getInt("time");

                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }
                    if(jObj.has("reboot")) {
                        int r = jObj.getInt("reboot");
                        if(fineVuConnectionListener_ != null && r > 0) {
                            fineVuConnectionListener_.onReboot(r);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4330: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    int t = jObj.getInt("time");

                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }
                    if(jObj.has("reboot")) {
                        int r = jObj.getInt("reboot");
                        if(fineVuConnectionListener_ != null && r > 0) {
                            fineVuConnectionListener_.onReboot(r);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4340: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    int t = jObj.getInt("time");

                    if(fineVuConnectionListener_ != null && t > 0) {
                        fineVuConnectionListener_.onBusyTime(type, t);
                    }
                    if(jObj.has("reboot")) {
                        int r = jObj.getInt("reboot");
                        if(fineVuConnectionListener_ != null && r > 0) {
                            fineVuConnectionListener_.onReboot(r);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            break;

            case 4400: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    // Only checks that the reply is JSON with an rval; no listener is called.
                    final int rval = jObj.getInt("rval");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4500: {

                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");

                    // devInfo and the preferences are updated only when rval is 0, but onFvInfo
                    // below receives the reply for any rval.
                    if(rval == 0) {

                        if(devInfo == null) {
                            devInfo = new DeviceInfo();
                        }

                        // version, model, serial and safedrive are required. A missing one throws
                        // before the preferences are written and before onFvInfo is called,
                        // leaving devInfo partly updated.
                        devInfo.setVersion(jObj.getString("version"));
                        devInfo.setModelName(jObj.getString("model"));
                        devInfo.setSerial(jObj.getString("serial"));
                        devInfo.setSafeDrive(jObj.getString("safedrive"));

                        // While MainActivity.mbUpdateing is true the saved versions are left
                        // unchanged. The safedrive string is saved under both the safedrive key
                        // and the parking-cam key.
                        if(!MainActivity.mbUpdateing) {
	                        prefManager.setString("PREF_KEY_FW_VER", jObj.getString("version"));
	                        prefManager.setString("PREF_KEY_SAFEDRIVE_VER", jObj.getString("safedrive"));
	                        prefManager.setString("PREF_KEY_PARKINGCAM_VER", jObj.getString("safedrive"));

                        }

                        if(jObj.has("date"))
                            devInfo.setDate(jObj.getString("date"));

                        if(jObj.has("time"))
                            devInfo.setTime(jObj.getString("time"));

                        if(jObj.has("voltage"))
                            devInfo.setVoltage(Integer.toString(jObj.getInt("voltage")));

                        if(jObj.has("gsensor"))
                            devInfo.setgSensor(Integer.toString(jObj.getInt("gsensor")));

                        if(jObj.has("speed"))
                            devInfo.setSpeed(Integer.toString(jObj.getInt("speed")));

                        if(jObj.has("latitude"))
                            devInfo.setLatitude(Integer.toString(jObj.getInt("latitude")));

                        if(jObj.has("longitude"))
                            devInfo.setLongitude(Integer.toString(jObj.getInt("longitude")));
                    }

                    if(fineVuConnectionListener_ != null) {
                        fineVuConnectionListener_.onFvInfo(jObj);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4600: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");
                    if(regSN_pwListener_ != null) {
                        // rval 0 is reported as success and any other value as failure; the same
                        // rule applies to event 4700.
                        regSN_pwListener_.onRegisterSN_PWResult(rval == 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            break;
            case 4700: {
                try {
                    JSONObject jObj = new JSONObject((String)param);
                    final int rval = jObj.getInt("rval");

                    if(mRegListener != null) {Logger.d("csla", "IChannelListener.FINEVU_CMD_REGISTER");
                        mRegListener.onRegisterResult(rval == 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 262: {
                Logger.e("", "##### FINE_CMD_FTP_DISCONNECTED : " + mIsConncted);
                // The disconnect is passed back to RemoteCam only while the connected flag is set;
                // otherwise the event is just logged.
                if(mIsConncted)
                    sendFtpDisconnected();
            }
            break;
        }
    }
	
	/**
	 * Clears the flag before the reset. Unlike destory, it keeps the mRemoteCam reference, so the
	 * command wrappers keep forwarding afterwards.
	 */
	private void resetRemoteCamera() {
	    Logger.d(TAG, "resetRemoteCamera");
	    mIsConncted = false;
        if(mRemoteCam != null) { mRemoteCam.reset(); }
	}

    /**
     * Dismisses whichever dialogs exist but keeps the references; the show methods replace them.
     */
    private void dismissDialog() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Closes any open dialog first, so at most one dialog from this class is on screen. The OK
     * button has no listener and just closes the alert.
     */
    private void showAlertDialog(String title, String message) {
        if(curActivity == null) return;

        dismissDialog();
        mAlertDialog = new AlertDialog.Builder(curActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Not cancelable, so it stays up until a later event dismisses or replaces it.
     */
    private void showWaitDialog(String s) {
        if(curActivity == null) return;

        dismissDialog();
        mProgressDialog = new ProgressDialog(curActivity);
        mProgressDialog.setTitle("PLEASE WAIT ...");
        mProgressDialog.setMessage(s);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Back presses and outside touches cannot close it. The Cancel button runs the given listener,
     * and the maximum of 100 is what the progress events fill toward.
     */
    private void showProgressDialog(String s,
                                    DialogInterface.OnClickListener cancelClicked) {
        if(curActivity == null) return;

        dismissDialog();
        mProgressDialog = new ProgressDialog(curActivity);
        mProgressDialog.setTitle(s);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                "Cancel", cancelClicked);
        mProgressDialog.show();
    }

	public boolean isConnected() {
		return mIsConncted;
	}

	/**
	 * Overrides the flag without touching RemoteCam or the session id.
	 */
	public void setConnected(boolean connected) {
		this.mIsConncted = connected;
	}

    /**
     * Sends only the basic fields, sensitivity and memory; resolution, frame rate, atlan and alarm
     * values are not included. The numeric string fields must hold integers, because
     * Integer.parseInt throws an unchecked NumberFormatException that is not caught here, and
     * getSensitivity must return a value.
     */
    public void fv_setSettings(ConfigData configData) {
        JSONObject jObj = new JSONObject();
        try {
        	// Each key is added once, so accumulate acts like put on this new object. If a
        	// JSONException occurs, the partly filled object is still sent below.
        	jObj.accumulate("spk_vol", Integer.parseInt(configData.getSpk_vol()));
			jObj.accumulate("mic_vol", Integer.parseInt(configData.getMic_vol()));
			jObj.accumulate("cutoff_voltage", Integer.parseInt(configData.getCutoff_voltage()));
			jObj.accumulate("cutoff_time", Integer.parseInt(configData.getCutoff_time()));
			jObj.accumulate("timezone", Integer.parseInt(configData.getTimezone()));
			jObj.accumulate("date", configData.getDate());
			jObj.accumulate("time", configData.getTime());

            ConfigValue sense = configData.getSensitivity();
            jObj.accumulate("sens_normal", sense.normal);
            jObj.accumulate("sens_parking", sense.parking);
            jObj.accumulate("sens_motion", sense.motion);
			jObj.accumulate("memory", configData.getMemory_alloction());
            Logger.d(jObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	if(mRemoteCam != null) {
    		mRemoteCam.fv_setSettings(jObj);
    	}
    }

    public void fv_rebootDevice() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_rebootDevice();
        }
    }

    public void fv_factoryReset() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_factoryReset();
        }
    }

    public void fv_formatMemory() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_formatMemory();
        }
    }

    public void fv_capturePic() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_capturePic();
        }
    }

    public void fv_emergencyRec() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_emergencyRec();
        }
    }

    public void fv_fileList(int type) {
        if(mRemoteCam != null) {
           mRemoteCam.fv_fileList(type);
        }
    }

    public void fv_startApp(int type) {
        // Sends a {"type": n} object; fv_stopApp, fv_startFtp and fv_stopFtp build the same shape.
        JSONObject jObj = new JSONObject();
        try {
            jObj.accumulate("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mRemoteCam != null) {
            mRemoteCam.fv_startApp(jObj);
        }
    }

    public void fv_stopApp(int type) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.accumulate("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mRemoteCam != null) {
            mRemoteCam.fv_stopApp(jObj);
        }
    }

    public void fv_startRTSP(boolean mainCh, int quality) {
        JSONObject jObj = new JSONObject();
        try {
            // The main channel is sent as 0 and the other as 1; e.g. fv_startRTSP(false, 2) sends
            // {"channel":1,"resol":2}.
            jObj.accumulate("channel", mainCh ? 0 : 1);
            jObj.accumulate("resol", quality);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mRemoteCam != null) {
            mRemoteCam.fv_startRtsp(jObj);
        }
    }

    public void fv_stopRTSP() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_stopRtsp();
        }
    }

    public void fv_startFtp(int type) {
        Logger.i(TAG, "# start FTP : " + type);
        JSONObject jObj = new JSONObject();
        try {
            jObj.accumulate("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mRemoteCam != null) {
            mRemoteCam.fv_startFtp(jObj);
        }
    }

    public void fv_stopFtp(int type) {
        Logger.i(TAG, "# stop FTP : " + type);
        JSONObject jObj = new JSONObject();
        try {
            jObj.accumulate("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mRemoteCam != null) {
            mRemoteCam.fv_stopFtp(jObj);
        }
    }

    public void fv_registerSSID_PW(String ssid, String password) {
        JSONObject jObj = new JSONObject();
        try {
            // The ssid argument is sent under the serial key.
            jObj.accumulate("serial", ssid);
            jObj.accumulate("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mRemoteCam != null) {
            mRemoteCam.fv_registerSSID_PW(jObj);
        }
    }

    public void fv_register() {
        if(mRemoteCam != null) {
            mRemoteCam.fv_register();
        }
    }

    /**
     * Only written here; handleCmdChannelError reads it through isBBXReachable on each timeout
     * event.
     */
    public void setBBXReachable(boolean passed) { BBXReachable = passed; }
    public boolean isBBXReachable() { return BBXReachable; }
}
