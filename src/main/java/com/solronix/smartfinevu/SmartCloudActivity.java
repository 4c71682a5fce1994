/*
 * Shows the update screen for the connected device: it fills in the model name and the server
 * version labels, then either starts the upload path at once or waits for the update button,
 * depending on MainActivity.mbIsUpdateCanceled. The upload path runs on a worker thread and
 * handles each downloaded zip the same way. It checks the zip's CRC32 against the hex CRC held in
 * FinevuApp and unpacks it into a per-zip folder under the public Downloads directory. It then
 * renames the extracted files it forwards with a "_broken" suffix and passes their paths as extras
 * to FileUploadActivity. The activity registers itself with the shared FineVuConnectionMgr as
 * connection and upload listener, so session-stop and broken-channel events refresh the connection
 * icon and close the screen after a dialog.
 */
package com.solronix.smartfinevu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.smartfinevu.Data.DeviceInfo;
import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.Utils;
import com.solronix.smartfinevu.common.ZipUtils;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;
import com.solronix.smartfinevu.network.IFineVuConnectionListener;
import com.solronix.smartfinevu.network.IFineVuFileUploadListener;
import com.solronix.smartfinevu.view.SmartCloud_update;

import java.io.File;

public class SmartCloudActivity extends BaseActivity implements IFineVuConnectionListener,IFineVuFileUploadListener{
	private static final String TAG = SmartCloudActivity.class.getSimpleName();

	public static final int UPLOAD_REQUEST_CODE = 1;

	/**
	 * Upper bound on the number of entries extractZipFilesPath will return; a folder holding more
	 * than this after unzipping yields null.
	 */
	private static final int MAX_ZIP_FILE = 100;

	LinearLayout mView;

	Button btnUpdateFirm;
	/**
	 * Text colours for the update button: gray while it is disabled, white once it is enabled.
	 */
	String color_gray = "#4c4856";
	String color_white = "#ffffff";

	private TextView tvModel;
	private TextView newFirmVer;
	private TextView newSafeVer;

	public SmartCloud_update vfinevu;

	/**
	 * One toast shared by every instance through showToast, so repeated messages replace the text
	 * of one toast instead of stacking new ones.
	 */
	private static Toast mToast;

	/**
	 * Hex CRC string copied from FinevuApp.mFirmwareCRC by extractFirmware just before it is
	 * parsed.
	 */
	String firmwareCRC;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartcloud);

		// Views must be bound before the version labels and the button are written below, or those
		// calls would act on null fields.
		initLayout();

		updateConnection();

		// Registering this activity as listener routes session and upload events from the shared
		// manager to the callbacks at the end of this class.
		FineVuConnectionMgr connMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
		connMgr.setCurrentActivity(this);
		connMgr.setConnectionListener(this);
		connMgr.setFileUploadListener(this);

		// When the update was not canceled, the upload starts right away; otherwise the labels are
		// filled and the button is enabled so that updateWhat can start it on a tap.
		if(!MainActivity.mbIsUpdateCanceled) {
			//unzip
			updateFromZip();
		} else {
			//mbIsUpdateCanceled true
			newFirmVer.setText(FinevuApp.firmwareServerVersion);
		// model 값에 따라 safeDrive 와 parkingCam을 구별한다.
			if(prefManager.getString("model","").equals("X1000") || prefManager.getString("model","").equals("X1000a")){
			newSafeVer.setText(FinevuApp.safeDriveServerVersion);
		}else{
			newSafeVer.setText(FinevuApp.parkingCamServerVersion);
		}
			// Enabling the button with the normal background and white text reverses the disabled
			// look set in initLayout.
			btnUpdateFirm.setEnabled(true);
			btnUpdateFirm.setBackgroundResource(R.drawable.btn_update_bg);
			btnUpdateFirm.setTextColor(Color.parseColor(color_white));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes the server version labels, then starts upload with a wait toast if IntroActivity
	 * flagged any new safe-drive, firmware or parking version; otherwise the device's reported
	 * versions only decide which toast is shown.
	 */
	private void updateFromZip() {
		newFirmVer.setText(FinevuApp.firmwareServerVersion);
		// model 값에 따라 safeDrive 와 parkingCam을 구별한다.
		if(prefManager.getString("model","").equals("X1000") || prefManager.getString("model","").equals("X1000a")){
			newSafeVer.setText(FinevuApp.safeDriveServerVersion);
		}else{
			newSafeVer.setText(FinevuApp.parkingCamServerVersion);
		}

		if (IntroActivity.mbIsNewVersionAvailableSafeDrive || IntroActivity.mbIsNewVersionAvailableFirmware||IntroActivity.mbIsNewVersionAvailableParking){
			Toast.makeText(getApplicationContext(), getString(R.string.toast_wait), Toast.LENGTH_SHORT).show();
			upload();


		} else {
			FineVuConnectionMgr connMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
			DeviceInfo devInfo = connMgr.getDevInfo();
			if(devInfo != null) {
				String currentFWVer = devInfo.getVersion();
				String currentSafeDriveVer = devInfo.getSafeDrive();

				Logger.e(TAG, "### bbxFW : " + currentFWVer + ", serverFw : " + FinevuApp.firmwareServerVersion);
				Logger.e(TAG, "### bbxSafe : " + currentSafeDriveVer + ", serverSafe : " + FinevuApp.safeDriveServerVersion);

				// The device's safe-drive version is compared against both the safe-drive and the
				// parking-cam server versions; a required update in any of the three checks gives
				// the check-update toast.
				if (Utils.isRequiredFirmwareUpdate(currentFWVer, FinevuApp.firmwareServerVersion) || Utils.isRequiredSafeDrvUpdate(currentSafeDriveVer, FinevuApp.safeDriveServerVersion) || Utils.isRequiredSafeDrvUpdate(currentSafeDriveVer, FinevuApp.parkingCamServerVersion)) {
					showToast(getApplicationContext(), getString(R.string.toast_check_update));
				} else {
					showToast(getApplicationContext(), getString(R.string.toast_no_update));
				}
			} else {
				Logger.e(TAG, "device info is null");
			}
		}
	}

	/**
	 * Work runs on a new thread, off the UI thread, which is why the CRC-failure alerts in the
	 * extract methods go through runOnUiThread. Each of the three zip paths is handled only when
	 * it is set and non-empty, and any extraction failure returns before FileUploadActivity is
	 * started.
	 */
	private void upload(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SmartCloudActivity.this,FileUploadActivity.class);

				if(FinevuApp.mFirmwareZipFilePath != null && FinevuApp.mFirmwareZipFilePath.length() > 0) {
					Logger.e(TAG, "# upload FinevuApp.mFirmwareZipFilePath : " + FinevuApp.mFirmwareZipFilePath);
					long crc32Value = Utils.getCRC32Value(FinevuApp.mFirmwareZipFilePath);
					// extractFirmware returns an empty string on a CRC mismatch, on an unzip
					// failure, or when the folder does not hold exactly one file.
					String firmwareFilePath = extractFirmware(crc32Value, FinevuApp.mFirmwareZipFilePath);
					if(firmwareFilePath.isEmpty()) {
						Logger.e(TAG, "firmwareFilePath is empty");
						return;
					}
					// FileUploadActivity receives the renamed path, not the extracted one; the log
					// line below prints the path from before the rename.
					String savedFirmwarePath = renameFile(firmwareFilePath);
					intent.putExtra("savedFirmwarePath", savedFirmwarePath);
					Logger.i(TAG, "# savedFirmwarePath : " + firmwareFilePath);
				}

				if(FinevuApp.mSafeDriveZipFilePath != null && FinevuApp.mSafeDriveZipFilePath.length() > 0) {
					Logger.e(TAG, "# upload FinevuApp.mSafeDriveZipFilePath : " + FinevuApp.mSafeDriveZipFilePath);
					long crc32Value = Utils.getCRC32Value(FinevuApp.mSafeDriveZipFilePath);
					// Only entries whose path contains speedcam.bin or speedcam.ini are renamed
					// and forwarded, as savedSafeDrivePath0 and savedSafeDrivePath1; other
					// extracted files stay as they are.
					String[] safeDriveFilePath = extractZipFilesPath(FinevuApp.mSsafeDriveCRC, crc32Value, FinevuApp.mSafeDriveZipFilePath);

					if(safeDriveFilePath == null) {
						Logger.e(TAG, ">> safeDriveFilePath is empty");
						return;
					}

					for(int iCnt = 0; iCnt < safeDriveFilePath.length; iCnt++) {
						if(safeDriveFilePath[iCnt].contains("speedcam.bin")) {
							String savedSafeDrivePath = renameFile(safeDriveFilePath[iCnt]);
							intent.putExtra("savedSafeDrivePath0", savedSafeDrivePath);
							Logger.i(TAG, "# savedSafeDrivePath0 : " + safeDriveFilePath[iCnt]);
						} else if(safeDriveFilePath[iCnt].contains("speedcam.ini")) {
							String savedSafeDrivePath = renameFile(safeDriveFilePath[iCnt]);
							intent.putExtra("savedSafeDrivePath1", savedSafeDrivePath);
							Logger.i(TAG, "# savedSafeDrivePath1 : " + safeDriveFilePath[iCnt]);
						}
					}
				}

				if(FinevuApp.mParkingCamZipFilePath != null && FinevuApp.mParkingCamZipFilePath.length() > 0) {
					Logger.e(TAG, "# upload FinevuApp.mParkingCamZipFilePath : " + FinevuApp.mParkingCamZipFilePath);
					long crc32Value = Utils.getCRC32Value(FinevuApp.mParkingCamZipFilePath);
					String[] parkingCamFilePath = extractZipFilesPath(FinevuApp.mParkingCamCRC, crc32Value, FinevuApp.mParkingCamZipFilePath);
					if(parkingCamFilePath == null) {
						Logger.e(TAG, "parkingCamFilePath is empty");
						return;
					}

					// Parking-cam extras take the first three entries in whatever order File.list
					// returned them, and the code does not sort that order.
					String savedParkingCamPath0 = renameFile(parkingCamFilePath[0]);
					intent.putExtra("mParkingCamZipFilePath0", savedParkingCamPath0);
					String savedParkingCamPath1 = renameFile(parkingCamFilePath[1]);
					intent.putExtra("mParkingCamZipFilePath1", savedParkingCamPath1);
					String savedParkingCamPath2 = renameFile(parkingCamFilePath[2]);
					intent.putExtra("mParkingCamZipFilePath2", savedParkingCamPath2);

					Logger.i(TAG, "# mParkingCamZipFilePath0 : " + parkingCamFilePath[0]);
					Logger.i(TAG, "# mParkingCamZipFilePath1 : " + parkingCamFilePath[1]);
					Logger.i(TAG, "# mParkingCamZipFilePath2 : " + parkingCamFilePath[2]);
				}
				// Reached only after every present zip has been processed; the result comes back
				// in onActivityResult with UPLOAD_REQUEST_CODE.
				startActivityForResult(intent, UPLOAD_REQUEST_CODE);
			}
		}).start();
	}

	/**
	 * The version labels and the update button live inside the SmartCloud_update view, so they are
	 * looked up through vfinevu. The model name is shown only when the device info has one, and
	 * the button starts disabled and gray until onCreate enables it.
	 */
	protected void initLayout() {
		TextView tvTitle = (TextView)findViewById(R.id.setTitle);
		tvTitle.setText(R.string.smartcloud_txt);

		mView = (LinearLayout)findViewById(R.id.view);
		vfinevu = (SmartCloud_update) findViewById(R.id.SmartCloud);

		tvModel = (TextView) findViewById(R.id.textViewModel);
		newFirmVer = (TextView)vfinevu.findViewById(R.id.newV2);
		newSafeVer =  (TextView)vfinevu.findViewById(R.id.safenewV2);

		FineVuConnectionMgr connMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
		DeviceInfo devInfo =  connMgr.getDevInfo();
		if(devInfo!=null) {
			String strModel = devInfo.getModelName();
			if(strModel != null) {
				tvModel.setText(strModel);
			}
		}

		findViewById(R.id.ivback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		vfinevu.setVisibility(View.VISIBLE);
		mView.setVisibility(View.VISIBLE);

		btnUpdateFirm = (Button)vfinevu.findViewById(R.id.UpdateSol);
		btnUpdateFirm.setEnabled(false);
		btnUpdateFirm.setBackgroundResource(R.drawable.custom_btn_disable);
		btnUpdateFirm.setTextColor(Color.parseColor(color_gray));

		findViewById(R.id.btn_apply).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result for the upload request hides and disables the button; any other result
		// leaves it as it was.
		if(RESULT_OK == resultCode && requestCode == UPLOAD_REQUEST_CODE){
			Logger.i(TAG, "UPLOAD_REQUEST_CODE");
			btnUpdateFirm.setVisibility(View.INVISIBLE);
			btnUpdateFirm.setEnabled(false);
		}
	}

	/**
	 * Inserts "_broken" before the last four characters, so "/a/speedcam.bin" becomes
	 * "/a/speedcam_broken.bin". Returns the new name when the file existed, and an empty string
	 * when it did not or when the path is shorter than four characters, which throws and is
	 * caught.
	 */
	public static String renameFile(String orgFileName) {
		try{
			File mFile = new File(orgFileName);
			String extension = orgFileName.substring(orgFileName.length()-4, orgFileName.length());
			String newFileName = orgFileName.substring(0, orgFileName.length()-4);
			newFileName += "_broken"+extension;

			Logger.i(TAG, ">> renameFile - oldName = " + orgFileName);
			Logger.i(TAG, ">> renameFile - newName = " + newFileName);

			if(mFile.exists()) {
				mFile.renameTo(new File(newFileName));
				return newFileName;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns null when serverCRC is not hex or the CRC does not match. On a match it clears and
	 * fills Downloads/FineVu/Update/<zip name> and returns the full path of each extracted entry.
	 * The raw zip is deleted after the CRC parse whatever happens next.
	 */
	private String[] extractZipFilesPath(String serverCRC, long fileCRC32, String savedFilePathSafe) {
		Logger.i(TAG, "# extractZipFilesPath : serverCRC = " + serverCRC + ", fileCrc32 = " + fileCRC32 + ", savedFilePathSafe = " + savedFilePathSafe);

		long value = 0;
		try{
			// For example, serverCRC "1A2B" parses to 6699, which must equal the CRC32 computed
			// from the file.
			value = Long.parseLong(serverCRC, 16);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if(fileCRC32 == value) //Valid File CRC
		{
			// The folder name is the text between the last slash and the last dot: "/d/park.zip"
			// gives "park".
			String file_name = savedFilePathSafe.substring(savedFilePathSafe.lastIndexOf('/')+1, savedFilePathSafe.lastIndexOf('.'));
			String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/FineVu/Update/" + file_name;

			File targetFile = new File(targetPath);
			if( !targetFile.exists() ) {
				//make folder
				targetFile.mkdirs();
			} else {
				// Only direct children are deleted; File.delete does not remove a subfolder that
				// still has contents.
				if (targetFile.isDirectory()) {
					String[] children = targetFile.list();

					for (int i = 0; i < children.length; i++) {
						File afile = new File(targetFile, children[i]);
						afile.delete();
					}
					//Full-clear exist folder
				}
			}

			try {
				ZipUtils.unzip(savedFilePathSafe, targetPath, false);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// The finally block deletes the downloaded zip whether unzip succeeded or threw.
				new File(savedFilePathSafe).delete(); //Raw zip file delete
			}

			String[] children = targetFile.list();
			// More than MAX_ZIP_FILE entries, for example 101, skips this block and returns null.
			if (children.length <= MAX_ZIP_FILE) {
				String[] ret = new String[children.length];
				for (int i = 0; i < children.length; i++)
				{
					ret[i] = targetPath+ "/" + children[i];
					Logger.i(TAG, "extract success : " + ret[i]);
				}
				return ret;
			}
		} else {
			Logger.e(TAG, "savedFilePathSafe zip file CRC FAIL");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert(SmartCloudActivity.this, "파일이 잘못되었습니다.", null, true);
				}
			});
			new File(savedFilePathSafe).delete(); //Raw zip file delete
		}
		return null;
	}

	/**
	 * Does the same CRC check, folder clearing and unzip as extractZipFilesPath, but uses
	 * FinevuApp.mFirmwareCRC and returns a single path, or "" on failure. A CRC string that
	 * Long.parseLong cannot read throws NumberFormatException out of this method.
	 */
	private String extractFirmware(long fileCRC32, String savedFirmwareFilePath) {
		firmwareCRC = FinevuApp.mFirmwareCRC;

		long value = Long.parseLong(firmwareCRC, 16);

		if(fileCRC32 == value) //Valid File CRC
		{
			String file_name = savedFirmwareFilePath.substring(savedFirmwareFilePath.lastIndexOf('/')+1, savedFirmwareFilePath.lastIndexOf('.'));
			String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/FineVu/Update/" + file_name;
			File file = new File(targetPath);
			if( !file.exists() ) //create folder
				file.mkdirs();
			else {
				if (file.isDirectory()) {
					String[] children = file.list();

					// delete existing files in the target folder
					for (int i = 0; i < children.length; i++) {
						File afile = new File(targetPath, children[i]);
						afile.delete();
					}
					// full-clear exist folder

				}
			}

			try {
				ZipUtils.unzip(savedFirmwareFilePath, targetPath, false);
			}
			catch(Exception e)
			{
				Logger.d(TAG, ">> unzip Exception");
				e.printStackTrace();
				return "";
			} finally {
				Logger.d(TAG, ">> delete savedFirmwareFilePath : " + savedFirmwareFilePath);
				new File(savedFirmwareFilePath).delete(); //Raw zip file delete
			}

			String[] children = file.list();
			// The firmware archive must unpack to exactly one file; zero files, or two or more,
			// give an empty string.
			if( 1 == children.length ) {
				String firmwarePath = targetPath+ "/" + children[0];
				Logger.d(TAG, "extract FW files success : " + firmwarePath);
				return firmwarePath;
			}
		} else {
			Logger.e(TAG, "FW zip file CRC FAIL");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlert(SmartCloudActivity.this, "펌웨어 파일이 잘못되었습니다.", null, true);
				}
			});
			new File(savedFirmwareFilePath).delete(); //Raw zip file delete
		}
		return "";
	}

	/**
	 * Posted through runOnUiThread, so it can be called from any thread that delivers connection
	 * events; the icon reflects isConnected at the moment the runnable runs.
	 */
	private void updateConnection() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FineVuConnectionMgr connMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
				boolean status = connMgr.isConnected();
				if(status)
				{
					findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_o);
				}
				else
				{
					findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_n);
				}
			}
		});
	}

	/**
	 * Acts only when the update was canceled earlier: it disables the button against repeat taps
	 * and reruns updateFromZip, which starts the upload when IntroActivity flagged a new version.
	 */
	public void updateWhat(View view){
		if(MainActivity.mbIsUpdateCanceled){
			btnUpdateFirm.setEnabled(false);
			updateFromZip();
		}
	}

	/**
	 * The shared toast is created with the first context passed in; later calls only change its
	 * text, so their context argument is not used.
	 */
	public static void showToast(Context context, String noticeStr) {
		if (mToast == null)
			mToast = Toast.makeText(context, noticeStr, Toast.LENGTH_SHORT);
		else
			mToast.setText(noticeStr);
		mToast.show();
	}



	@Override
	public void onEventStartSession(int iSessionStatus) {

	}

	/**
	 * Session stop and broken channel both refresh the icon and finish the activity from the
	 * disconnect dialog's callback.
	 */
	@Override
	public void onEventStopSession(int iSessionStatus) {
		updateConnection();
		showDisconnectedDlg(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});

	}

	@Override
	public void onReboot(int rebootTime)
	{

	}

	@Override
	public void onErrorBrokenChannel() {
		updateConnection();
		showDisconnectedDlg(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void onErrorTimeout() {

	}

	@Override
	public void onBusyTime(int type, int remainTime)
	{
		// Only busy events of this type show the timed alert; remainTime is multiplied by 1000 (5
		// becomes 5000), and the activity finishes when the dialog's runnable runs.
		final int ERROR_SETTING_BUSY = 0x107C;
		if(type == ERROR_SETTING_BUSY)
		{
			showTimedAlertDialog(R.string.setting_rboot_alret, remainTime*1000, "", new Runnable()
			{
				@Override
				public void run()
				{
        finish();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onFvInfo(Object fvInfo) {

	}

	@Override
	public void onFileUploadComplete() {

	}
}
