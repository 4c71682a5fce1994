/*
 * Runs the settings screen for the connected device. It registers itself with the shared
 * connection manager, asks the device for its configuration, and copies the returned ConfigData
 * into the basic, high and etc setting views. Edits stay in those views' public fields until the
 * user confirms. isDataModified compares the fields with configData and opens an OK/Cancel dialog
 * through onMenuSetting; its OK path calls applySettings, which writes the fields back and sends
 * them with fv_setSettings. The isFinishActivity flag ties the back button to those dialogs, and
 * the etc tab's touch listener handles memory allocation, storage format, factory reset and
 * reboot.
 */
package com.solronix.smartfinevu;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.smartfinevu.Data.ConfigData;
import com.solronix.smartfinevu.Data.ConfigValue;
import com.solronix.smartfinevu.Data.DeviceInfo;
import com.solronix.smartfinevu.common.FirebaseEventAPI;
import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;
import com.solronix.smartfinevu.network.IFineVuConnectionListener;
import com.solronix.smartfinevu.network.IFineVuSettingsListener;
import com.solronix.smartfinevu.view.Setting_basic;
import com.solronix.smartfinevu.view.Setting_etc;
import com.solronix.smartfinevu.view.Setting_high;

import org.json.JSONObject;

/**
 * Receives both connection callbacks (session stop, broken channel) and settings callbacks (config
 * data, set result, reboot) from the shared connection manager.
 */
public class SettingActivity extends BaseActivity implements IFineVuConnectionListener, IFineVuSettingsListener {

    /**
     * Tab identifiers kept in STATUS.
     */
    private static final int BASICMENU             = 701;
    private static final int HIGHMENU              = 702;
    private static final int ETCMENU               = 703;

    /**
     * Null until onFvConfigData copies it from the connection manager. Until then
     * updateSettingsFromBBX and applySettings return at once and isDataModified reports no change.
     */
    private ConfigData configData;

    LinearLayout li_Etcset;
    LinearLayout li_view;
    ImageView btnmenu1, btnmenu2, btnmenu3;
    FrameLayout btn_memory , btn_fomat , btn_reset , btn_rboot ;
    ImageView iv_memory , iv_fomat , iv_reset , iv_rboot;
    public Setting_basic vBasic;
    public Setting_high vHigh;
    public Setting_etc vetc;
    private int STATUS = BASICMENU;
    private int Timeset;
    /**
     * Set by the back arrow and the back key. Dialog callbacks and applySettings close the screen
     * only when it is set, and then clear it. A dialog raised from the apply button therefore
     * leaves the screen open.
     */
    private boolean isFinishActivity=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settting);
        FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        // The listeners are registered before the layout is built and before settings are
        // requested, so the config reply and any disconnect reach this activity.
        connectionMgr.setCurrentActivity(this);
        connectionMgr.setSettingsListener(SettingActivity.this);
        connectionMgr.setConnectionListener(SettingActivity.this);

        initLayout();

        // Without a connection no request is sent and configData stays null. The views keep their
        // layout values, apply does nothing, and back simply closes the screen.
        if (connectionMgr.isConnected()) {
            connectionMgr.fv_getSettings();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initLayout() {
        TextView tvTitle = (TextView)findViewById(R.id.setTitle);
        tvTitle.setText(R.string.btn_main_bb_setting);
        li_view = (LinearLayout) findViewById(R.id.li_view);
        vBasic = (Setting_basic) findViewById(R.id.Setting_BasicView);
        vHigh = (Setting_high) findViewById(R.id.Setting_HighcView);
        vetc = (Setting_etc) findViewById(R.id.Setting_etcView);
        li_Etcset = (LinearLayout) findViewById(R.id.li_Etcset);
        btnmenu1 = (ImageView) findViewById(R.id.menu_btn1);
        btnmenu2 = (ImageView) findViewById(R.id.menu_btn2);
        btnmenu3 = (ImageView) findViewById(R.id.menu_btn3);
        btn_memory = (FrameLayout) findViewById(R.id.btn_memory);
        btn_fomat = (FrameLayout) findViewById(R.id.btn_fomat);
        btn_reset = (FrameLayout) findViewById(R.id.btn_reset);
        btn_rboot = (FrameLayout) findViewById(R.id.btn_rboot);
        iv_memory = (ImageView) findViewById(R.id.iv_memory_icon);
        iv_fomat =  (ImageView) findViewById(R.id.iv_fomat);
        iv_reset =  (ImageView) findViewById(R.id.iv_reset);
        iv_rboot =  (ImageView) findViewById(R.id.iv_rboot);
        // Only the four FrameLayouts get etcTouch, which highlights them on press and performs
        // their action on release.
        btn_memory.setOnTouchListener(etcTouch);
        btn_fomat.setOnTouchListener(etcTouch);
        btn_reset.setOnTouchListener(etcTouch);
        btn_rboot.setOnTouchListener(etcTouch);

        // Draws the sync icon once at start; the session-stop and broken-channel callbacks redraw
        // it.
        updateConnection();

        findViewById(R.id.ivback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the check so that, if a confirm dialog opens, its OK or
                // Cancel path closes the screen after the user answers.
                isFinishActivity=true;
                if(isDataModified() == false)
                    finish();
            }
        });

        findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is ignored and isFinishActivity is left untouched, so applying from
                // here keeps the screen open. With no difference, nothing happens.
                isDataModified();
            }
        });

    }

    private void updateConnection()
    {
        // Posted with runOnUiThread so the connection callbacks can call this whatever thread
        // delivers them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                if (connectionMgr.isConnected()) {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_o);
                } else {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_n);
                }
            }
        });
    }

    /**
     * This copies the device config into the three setting views. It returns without doing
     * anything until onFvConfigData has stored configData. Numeric fields that fail to parse fall
     * back to the defaults set in each catch, which also stores the default in configData, so
     * isDataModified compares against what the screen shows.
     */
    private void updateSettingsFromBBX()
    {
        if (configData == null) {
            return;
        }

        // Fills the app-wide device info from the connection manager when it has not been set yet.
        if (FinevuApp.getSharedInstance().getDeviceInfo() == null) {
            DeviceInfo tempDevInfo = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getDevInfo();
            FinevuApp.getSharedInstance().setDeviceInfo(tempDevInfo);
        }

        /* Basic */
        try {
            vBasic.MicCount = Integer.parseInt(configData.getMic_vol());
        }
        catch(Exception e) {
            vBasic.MicCount = 3;
            configData.setMic_vol(String.valueOf(vBasic.MicCount));
        }
        vBasic.settingValue_icon(Setting_basic.TYPE_MIKE, vBasic.MicCount);

        try {
            vBasic.SpkCount = Integer.parseInt(configData.getSpk_vol());
        }
        catch(Exception e) {
            vBasic.SpkCount = 3;
            configData.setSpk_vol(String.valueOf(vBasic.SpkCount));
        }
        vBasic.settingValue_icon(Setting_basic.TYPE_SPEAKER, vBasic.SpkCount);

        // The date is read as YYYYMMDD and the time as HHMM at its start. A null string leaves the
        // previous counts in place.
        String dateString = configData.getDate();
        String timeString = configData.getTime();
        if (dateString != null) {
            // Unlike the numeric fields, these parses have no fallback. A string that is too short
            // or not numeric throws out of this method before the later fields are filled.
            vBasic.YearCount = Integer.parseInt(dateString.substring(0, 4));
            vBasic.MonthCount = Integer.parseInt(dateString.substring(4, 6));
            vBasic.DateCount = Integer.parseInt(dateString.substring(6, 8));
        }
        if (timeString != null) {
            vBasic.HourCount = Integer.parseInt(timeString.substring(0, 2));
            vBasic.MinuteCount = Integer.parseInt(timeString.substring(2, 4));
        }

        try {
            vBasic.UtcCount = Integer.parseInt(configData.getTimezone());
        }
        catch(Exception e) {
            vBasic.UtcCount = 21;
            configData.setTimezone(String.valueOf(vBasic.UtcCount));
        }
        vBasic.settingValue_setText(Setting_basic.TYPE_YEAR, vBasic.YearCount, vBasic.txt_year);
        vBasic.settingValue_setText(Setting_basic.TYPE_MONTH, vBasic.MonthCount, vBasic.txt_month);
        vBasic.settingValue_setText(Setting_basic.TYPE_DATE, vBasic.DateCount, vBasic.txt_date);
        // AM/PM must be taken from the 24-hour value before the next step reduces it. For example,
        // time "1430" gives HourCount 14, then AmPmset 1 and HourCount 2. "1200" gives AmPmset 1
        // and HourCount 0, and "0005" gives AmPmset 0 and HourCount 0.
        vBasic.AmPmset = (vBasic.HourCount>11) ? 1: 0;
        vBasic.settingValue_setText(Setting_basic.TYPE_AM, vBasic.AmPmset, vBasic.txt_AmPm);
        vBasic.HourCount = (vBasic.HourCount>11) ? vBasic.HourCount-12: vBasic.HourCount;
        vBasic.settingValue_setText(Setting_basic.TYPE_TIME, vBasic.HourCount, vBasic.txt_hour);
        vBasic.settingValue_setText(Setting_basic.TYPE_MINUTE, vBasic.MinuteCount, vBasic.txt_minute);
        vBasic.settingValue_setText(Setting_basic.TYPE_UTCTIME, vBasic.UtcCount, vBasic.txt_UtcTime);

        try {
            vBasic.Lowdc = Integer.parseInt(configData.getCutoff_voltage());
        }
        catch(Exception e) {
            vBasic.Lowdc = 6;
            configData.setCutoff_voltage(String.valueOf(vBasic.Lowdc));
        }
        vBasic.settingValue_setText(Setting_basic.TYPE_VOLTAGE, vBasic.Lowdc, vBasic.txt_lowdc);

        try {
            vBasic.Lowtime = Integer.parseInt(configData.getCutoff_time());
        }
        catch(Exception e) {
            vBasic.Lowtime = 4;
            configData.setCutoff_time(String.valueOf(vBasic.Lowtime));
        }
        vBasic.settingValue_setText(Setting_basic.TYPE_VOLTAGE_TIME, vBasic.Lowtime, vBasic.txt_timeset);

        // High
        vHigh.Touchset3 = configData.getSensitivity().normal;
        // Touchset3 holds the normal value, Touchset2 parking and Touchset1 motion. isDataModified
        // and applySettings use the same pairing.
        vHigh.settingValue_Sensititvity(Setting_high.TYPE_SENSITIVITY, vHigh.Touchset3,  vHigh.icon_touch3 , vHigh.txt_sensitivity3);
        vHigh.Touchset2 = configData.getSensitivity().parking;
        vHigh.settingValue_Sensititvity(Setting_high.TYPE_SENSITIVITY_M, vHigh.Touchset2,  vHigh.icon_touch2 , vHigh.txt_sensitivity2);
        vHigh.Touchset1 = configData.getSensitivity().motion;
        // Motion sensitivity reuses normal's TYPE_SENSITIVITY, while parking uses TYPE_SENSITIVITY_M.
        vHigh.settingValue_Sensititvity(Setting_high.TYPE_SENSITIVITY, vHigh.Touchset1,  vHigh.icon_touch1 , vHigh.txt_sensitivity1);

        // The memory allocation is taken as an int directly, so it needs no parse fallback.
        vetc.MemoryCount = configData.getMemory_alloction();
        vetc.settingValue_icon(Setting_etc.TYPE_RATIO, vetc.MemoryCount , true);
        // The timezone as read above, with its fallback.
        Timeset = vBasic.UtcCount;


    }

    /**
     * Shows the OK/Cancel confirm for pending edits: memory is true when only the memory
     * allocation differs, false otherwise. OK sends everything through applySettings. Cancel
     * reloads the views from configData, discarding the edits, and closes the screen if a back
     * press started this.
     */
    public  void onMenuSetting (boolean memory){

       if(memory) {
           showConfirmDialog(R.string.setting_memory_alret, new KbjAlertDialogFragment.OnDialogButtonClick() {
               @Override
               public void firstBtnClick(String tag) {
                   resetDisconnectTimer();
                   closeDialog();
                   Logger.d("메모리할당",""+vetc.MemoryCount);
                   applySettings();
               }

               @Override
               public void secondBtnClick(String tag) {
                   resetDisconnectTimer();
                   closeDialog();
                    // Reloading puts configData's values back in the view fields, so a later
                    // isDataModified finds no difference.
                    updateSettingsFromBBX();
                   if(isFinishActivity) {
                       isFinishActivity = false;
                       finish();
                   }
               }

               @Override
               public void thirdBtnClick(String tag) {

               }
           }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel,0,"");
           // Cleared right after the dialog is requested, not when it is answered.
           vetc.etcmenu=false;
       } else {
           showConfirmDialog(R.string.alert_push_apply, new KbjAlertDialogFragment.OnDialogButtonClick() {
               @Override
               public void firstBtnClick(String tag) {
                   resetDisconnectTimer();
                   closeDialog();
                   applySettings();
               }

               @Override
               public void secondBtnClick(String tag) {
                   resetDisconnectTimer();
                   closeDialog();
                   updateSettingsFromBBX();
                   // The cancel path clears the basic and high menu flags here; the OK path clears
                   // them inside applySettings.
                   vBasic.Basicsmenu = false;
                   vHigh.Highmenu = false;
                   if(isFinishActivity) {
                       isFinishActivity = false;
                       finish();
                   }

               }

               @Override
               public void thirdBtnClick(String tag) {

               }
           }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel,0,"");
       }


    }

    /**
     * Returns true only when it has opened a confirm dialog. It returns false when configData is
     * null, when nothing differs, or when any parse throws. Hours are compared in 24-hour form,
     * rebuilding the view's 12-hour value with its AM/PM flag.
     */
    private boolean isDataModified()
    {
        try {
            if ( configData != null ) {
                String dateString = configData.getDate();
                String timeString = configData.getTime();
                int year = Integer.parseInt(dateString.substring(0, 4));
                int month  = Integer.parseInt(dateString.substring(4, 6));
                int day = Integer.parseInt(dateString.substring(6, 8));
                int hour = Integer.parseInt(timeString.substring(0, 2));
                int ampm =  (hour>11) ? 1: 0;
                int convhh = 0;

                // For example, AmPmset 1 with HourCount 2 gives 14, which matches config hour 14.
                // With PM, HourCount 12 stays 12 and HourCount 0 becomes 12, so both match config
                // hour 12.
                if(vBasic.AmPmset == 0)
                    convhh = vBasic.HourCount;
                else
                {
                    if(vBasic.HourCount == 12)
                        convhh = vBasic.HourCount;
                    else
                        convhh = vBasic.HourCount + 12;
                }

              // Every field compared here is parsed again from configData. The numeric fields hold
              // what the loader showed, its defaults included; a missing date or time still throws,
              // and the outer catch then reports no change, so a back press closes without asking.
              if( (vBasic.MicCount != Integer.parseInt(configData.getMic_vol())) ||
                    (vBasic.SpkCount != Integer.parseInt(configData.getSpk_vol())) ||
                  (vBasic.YearCount  != year) ||
                  (vBasic.MonthCount != month) ||
                  (vBasic.DateCount != day) ||

                   (vBasic.UtcCount != Integer.parseInt(configData.getTimezone())) ||
                   (vBasic.MinuteCount != Integer.parseInt(timeString.substring(2, 4))) ||

                   (vBasic.AmPmset != ampm) ||

                   (convhh  != hour) ||
                  (vBasic.Lowdc != Integer.parseInt(configData.getCutoff_voltage())) ||
                  (vBasic.Lowtime  != Integer.parseInt(configData.getCutoff_time())) ||
                  (vHigh.Touchset3  != configData.getSensitivity().normal) ||
                  (vHigh.Touchset2  != configData.getSensitivity().parking) ||
                  (vHigh.Touchset1  != configData.getSensitivity().motion)
                  ) {
                      // Each log line prints the view value next to the configData value, to show
                      // which field differs.
                      Logger.d("param mic ", vBasic.MicCount +" / "+ Integer.parseInt(configData.getMic_vol()));
                      Logger.d("param spk ", vBasic.SpkCount +" / "+ Integer.parseInt(configData.getSpk_vol()));
                      Logger.d("param Lowdc ", vBasic.Lowdc +" / "+ Integer.parseInt(configData.getCutoff_voltage()));
                      Logger.d("param Lowtime ", vBasic.Lowtime +" / "+ Integer.parseInt(configData.getCutoff_time()));
                      Logger.d("param UtcCount ", vBasic.UtcCount +" / "+ Integer.parseInt(configData.getTimezone()));

                      Logger.d("param HourCount ", vBasic.HourCount +" / "+hour +" /" + convhh+"/ ");
                      Logger.d("param MinuteCount ",  vBasic.MinuteCount +" / "+ Integer.parseInt(timeString.substring(2, 4)));
                      Logger.d("param AmPmset ", vBasic.AmPmset +" / "+ ampm);
                      Logger.d("param YearCount ",  vBasic.YearCount +" / "+ year);
                      Logger.d("param MonthCount ",  vBasic.MonthCount +" / "+ month);
                      Logger.d("param DateCount ", vBasic.DateCount +" / "+ day);
                      Logger.d("param normal",  vHigh.Touchset3 +" / "+  configData.getSensitivity().normal);
                      Logger.d("param parking ",  vHigh.Touchset2 +" / "+ configData.getSensitivity().parking);
                      Logger.d("param motion ",  vHigh.Touchset1 +" / "+  configData.getSensitivity().motion);
                      onMenuSetting(false);
                      return  true;
                  }else{
                 // Memory is checked only when every other field matches, so a memory-only change
                 // gets the memory dialog. A combined change gets the general dialog, whose OK
                 // still sends the memory value through applySettings.
                 if(vetc.MemoryCount != configData.getMemory_alloction()) {
                     onMenuSetting(true);
                     return true;
                 }

              }
             }

        } catch (Exception e) {
            // The exception is printed and swallowed, so the method falls through to false.
            e.printStackTrace();
         }

        return  false;
    }

    /**
     * Same handling as the back arrow: close at once when nothing differs, otherwise let the
     * dialog decide.
     */
    @Override
    public void onBackPressed() {
        isFinishActivity=true;
        if(isDataModified() == false)
            finish();

    }

    /* 기본 설정 탭 */
    public void Basicsetting(View v){
        // Opens the basic tab showing only its top-level list li01. It collapses the microphone,
        // speaker, low-voltage, date and time rows and hides the etc memory panel.
        vHigh.setVisibility(View.GONE);
        li_Etcset.setVisibility(View.GONE);
        vBasic.setVisibility(View.VISIBLE);
        vBasic.li01.setVisibility(View.VISIBLE);
        vetc.li_memory.setVisibility(View.GONE);
        vBasic.fr_micset.setVisibility(View.GONE);
        vBasic.fr_spk.setVisibility(View.GONE);
        vBasic.li_lowdc.setVisibility(View.GONE);
        vBasic.li_dateset.setVisibility(View.GONE);
        vBasic.li_timeset.setVisibility(View.GONE);
        vBasic.li_TimeDate.setVisibility(View.GONE);
        btnmenu1.setBackgroundResource(R.drawable.btn_tab_c);
        btnmenu2.setBackgroundResource(R.drawable.btn_tab_n);
        btnmenu3.setBackgroundResource(R.drawable.btn_tab_n);
    }

    /* 고급 설정 탭 */
    public void HighStting(View v){
        // Opens the high tab with the three sensitivity detail frames collapsed, so only the list
        // li02 shows.
        vBasic.setVisibility(View.GONE);
        li_Etcset.setVisibility(View.GONE);
        vetc.li_memory.setVisibility(View.GONE);
        vHigh.fr_touch1.setVisibility(View.GONE);
        vHigh.fr_touch2.setVisibility(View.GONE);
        vHigh.fr_touch3.setVisibility(View.GONE);
        vHigh.setVisibility(View.VISIBLE);
        vHigh.li02.setVisibility(View.VISIBLE);
        btnmenu2.setBackgroundResource(R.drawable.btn_tab_c);
        btnmenu1.setBackgroundResource(R.drawable.btn_tab_n);
        btnmenu3.setBackgroundResource(R.drawable.btn_tab_n);
    }

    /* 기타 설정 탭 */
    public void EtcStting (View v){
        // Shows only the etc menu list. The memory panel in vetc stays hidden until the memory
        // button is released.
        vBasic.setVisibility(View.GONE);
        vHigh.setVisibility(View.GONE);
        vetc.setVisibility(View.GONE);
        li_Etcset.setVisibility(View.VISIBLE);
        btnmenu3.setBackgroundResource(R.drawable.btn_tab_c);
        btnmenu1.setBackgroundResource(R.drawable.btn_tab_n);
        btnmenu2.setBackgroundResource(R.drawable.btn_tab_n);
    }


    /**
     * Writes every view field into the shared configData object in place and then sends the whole
     * object to the device.
     */
    private void applySettings()
    {
        if (configData == null) return;

        configData.setSpk_vol(String.valueOf(vBasic.SpkCount));
        configData.setMic_vol(String.valueOf(vBasic.MicCount));
        configData.setCutoff_voltage(String.valueOf(vBasic.Lowdc));
        configData.setCutoff_time(String.valueOf(vBasic.Lowtime));
        configData.setTimezone(String.valueOf(vBasic.UtcCount));
        // The year is appended without padding. Month, day, hour and minute are padded to two
        // digits, and seconds are fixed at "00". For example, HourCount 2 with PM and minute 5
        // give time "140500".
        String monthString = String.format("%02d",vBasic.MonthCount);
        String dayString = String.format("%02d",vBasic.DateCount);
        String hourString;
        if(vBasic.AmPmset == 0) //AM
            hourString = String.format("%02d",vBasic.HourCount);
        else //PM
        {
            // With PM, HourCount 12 is sent as "12". The AM path uses the value as is, so
            // HourCount 12 with AM is also "12".
            if(vBasic.HourCount == 12)
                hourString = String.format("%02d",vBasic.HourCount);
            else
                hourString = String.format("%02d",vBasic.HourCount+12);
        }
        String minuteString = String.format("%02d",vBasic.MinuteCount);
        String dateString = vBasic.YearCount + monthString + dayString;
        String timeString = hourString + minuteString + "00";
        configData.setDate(dateString);
        configData.setTime(timeString);
        vBasic.Basicsmenu=false;
        // The sensitivity object is fetched, its three values are overwritten, and it is set back
        // on configData.
        ConfigValue configValue = configData.getSensitivity();
        configValue.normal = vHigh.Touchset3;
        configValue.parking = vHigh.Touchset2;
        configValue.motion = vHigh.Touchset1;

        configData.setMemory_alloction(vetc.MemoryCount);
        configData.setSensitivity(configValue);

        // The device's answer arrives in onFvResultSetConfigData.
        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_setSettings(configData);
        // The analytics event is sent only when MainActivity's upload flag is set. The model name
        // comes from prefManager and defaults to "none". A failure there is printed and does not
        // stop the rest of the method.
        if(MainActivity.mbUploadSettingLog) {

            try{
                FirebaseEventAPI.sendFirebaseLog_Setting_spkCount(prefManager.getString("model", "none"), "changed_spk_count",Integer.toString(vBasic.SpkCount));
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        Logger.d("KBJ", "스피커 값 : " + vBasic.SpkCount + ", 마이크 값 : " +  vBasic.MicCount );
        Logger.d("KBJ", "전압 값 : " + vBasic.Lowdc + ", 시간 값 : " + vBasic.Lowtime );
        Logger.d("KBJ", "날짜 값 : " + dateString + ", 시간 값 : " +  timeString);
        Logger.d("KBJ", "민감도 값 : " +vHigh.Touchset3+" , "+vHigh.Touchset2+", "+vHigh.Touchset1);
        vHigh.Highmenu=false;
        // The screen closes only when a back press led here; a confirm from the apply button stays
        // on the screen.
        if(isFinishActivity) {
            finish();
            isFinishActivity=false;
        }

    }

    @Override
    public void onEventStartSession(int error) {

    }

    /**
     * On session stop the sync icon is redrawn, and the disconnected dialog's runnable closes the
     * screen.
     */
    @Override
    public void onEventStopSession(int error) {
        updateConnection();

        showDisconnectedDlg(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onBusyTime(int currentTime, int totalTime) {

    }

    @Override
    public void onErrorTimeout() {

    }

    /**
     * A broken channel is handled the same way as a session stop.
     */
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
    public void onFvConfigData(JSONObject cfgObj) {

        // The config is read from the connection manager rather than from the JSON argument. The
        // views are then filled on the UI thread.
        configData = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getConfigData();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSettingsFromBBX();
            }
        });
    }

    @Override
    public void onFvResultSetConfigData(final int res, final int errCode, final int rebootTime) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only success (res 0) with a positive reboot time gets a reaction here: a timed
                // alert that closes the screen. Errors and a zero reboot time are ignored.
                if (res == 0) {

                    if (rebootTime > 0) {
                        // The reboot time is scaled by 1000 before it is passed, so 5 becomes
                        // 5000.
                        showTimedAlertDialog(R.string.setting_rboot_alret, rebootTime*1000, "", new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                }
            }
        });
    }

    @Override
    public void onReboot(int rebootTime) {

        // Unlike the set-result callback, this calls the dialog directly, without runOnUiThread.
        showTimedAlertDialog(R.string.setting_rboot_alret, rebootTime*1000, "", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onFvInfo(Object object) {

    }

// 기타 설정 메뉴 버튼 터치 처리 (누르면 강조, 떼면 동작)
    private  View.OnTouchListener etcTouch = new View.OnTouchListener(){
        // Returning true on ACTION_DOWN is what makes Android deliver the later ACTION_UP for the
        // same touch to this listener.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){

                // If no id matches, the down case falls through into the up case. That case also
                // matches nothing and reaches the break.
                case MotionEvent.ACTION_DOWN:
                {
                    if (v.getId() == R.id.btn_memory || v.getId() ==R.id.iv_memory_icon) {

                        btn_memory.setBackgroundResource(R.drawable.menu_c);
                        iv_memory.setImageResource(R.drawable.menu01_memory_icon_c);
                        return true;
                    }
                    else if (v.getId() == R.id.btn_fomat || v.getId() ==R.id.iv_fomat ){

                        btn_fomat.setBackgroundResource(R.drawable.menu_c);
                        iv_fomat.setImageResource(R.drawable.menu02_fomat_icon_c);
                        return true;
                    }
                    else if (v.getId() == R.id.btn_reset || v.getId() ==R.id.iv_reset ){

                        btn_reset.setBackgroundResource(R.drawable.menu_c);
                        iv_reset.setImageResource(R.drawable.menu03_reset_icon_c);
                        return true;
                    }
                    else if (v.getId() == R.id.btn_rboot || v.getId() ==R.id.iv_rboot ){

                        btn_rboot.setBackgroundResource(R.drawable.menu_c);
                        iv_rboot.setImageResource(R.drawable.menu04_rboot_icon_c);
                        return true;
                    }
                }
                // On release the highlight is removed first, then the button's action runs.
                case MotionEvent.ACTION_UP:
                {

                    if (v.getId() == R.id.btn_memory || v.getId() ==R.id.iv_memory_icon){

                        btn_memory.setBackgroundResource(R.drawable.menu_n);
                        iv_memory.setImageResource(R.drawable.menu01_memory_icon_n);
                        // Memory opens the etc view's memory panel instead of a dialog. The new
                        // allocation is confirmed later, when isDataModified sees it differ from
                        // configData.
                        STATUS = HIGHMENU;
                        vBasic.setVisibility(View.GONE);
                        vHigh.setVisibility(View.GONE);
                        li_Etcset.setVisibility(View.GONE);
                        vetc.setVisibility(View.VISIBLE);
                        vetc.li_memory.setVisibility(View.VISIBLE);
                    }
                    if (v.getId() == R.id.btn_fomat || v.getId() ==R.id.iv_fomat ){

                        btn_fomat.setBackgroundResource(R.drawable.menu_n);
                        iv_fomat.setImageResource(R.drawable.menu02_fomat_icon_n);
                        // Formatting is sent to the device only on OK; cancel just closes the
                        // dialog.
                        showConfirmDialog(R.string.setting_memoryfomat_alret, new KbjAlertDialogFragment.OnDialogButtonClick() {
                            @Override
                            public void firstBtnClick(String tag) {
                                resetDisconnectTimer();
                                closeDialog();
                                FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                                connectionMgr.fv_formatMemory();
                            }

                            @Override
                            public void secondBtnClick(String tag) {
                                resetDisconnectTimer();
                                closeDialog();
                            }

                            @Override
                            public void thirdBtnClick(String tag) {

                            }
                        }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel,0,"");
                    }
                    if (v.getId() == R.id.btn_reset || v.getId() ==R.id.iv_reset ){

                        btn_reset.setBackgroundResource(R.drawable.menu_n);
                        iv_reset.setImageResource(R.drawable.menu03_reset_icon_n);

                        // A factory reset is requested only after OK.
                        showConfirmDialog(R.string.setting_reset_alret, new KbjAlertDialogFragment.OnDialogButtonClick() {
                            @Override
                            public void firstBtnClick(String tag) {
                                resetDisconnectTimer();
                                closeDialog();
                                FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                                connectionMgr.fv_factoryReset();
                            }

                            @Override
                            public void secondBtnClick(String tag) {
                                resetDisconnectTimer();
                                closeDialog();
                            }

                            @Override
                            public void thirdBtnClick(String tag) {

                            }
                        }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel,0,"");
                    }
                    if (v.getId() == R.id.btn_rboot || v.getId() ==R.id.iv_rboot ){

                        btn_rboot.setBackgroundResource(R.drawable.menu_n);
                        iv_rboot.setImageResource(R.drawable.menu04_rboot_icon_n);
                        // A reboot is requested only after OK. The device's reboot notice then
                        // arrives through onReboot.
                        showConfirmDialog(R.string.setting_rboot_alret, new KbjAlertDialogFragment.OnDialogButtonClick() {
                            @Override
                            public void firstBtnClick(String tag) {
                                resetDisconnectTimer();
                                closeDialog();
                                FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                                connectionMgr.fv_rebootDevice();

                            }

                            @Override
                            public void secondBtnClick(String tag) {
                                resetDisconnectTimer();
                                closeDialog();
                            }

                            @Override
                            public void thirdBtnClick(String tag) {

                            }
                        }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel,0,"");

                    }
                }
                break;
                // Other actions, such as move or cancel, are consumed without changing anything.
                default:
                    return true;
            }

            return true;
        }

    };

}
