/*
 * Parking-alarm settings panel that keeps four alarm values in fields and shows them on screen.
 * initLayout inflates the layout and wires every menu and arrow control to one touch listener,
 * AlarmTouch. Pressing a menu item highlights it, and releasing it shows that item's detail
 * container while hiding the others. The arrow controls step the time and voltage values through 0
 * to 8 with wraparound, then write the matching string resource into a TextView. The two on/off
 * buttons toggle the location and crash flags and swap their icons. Each change sets Status to
 * true for outside code to read, along with the public Alarm values.
 */
package com.solronix.smartfinevu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solronix.smartfinevu.R;
import com.solronix.smartfinevu.common.Logger;

public class ParkingAlarm extends LinearLayout {

    private Context mContext;

    /**
     * These containers are public. The four panel methods at the bottom switch them so that one
     * detail container is visible and the menu container is hidden.
     */
    public LinearLayout li_setting;
    public LinearLayout li_time, li_lowset;
    public TextView tv_time, tv_lowset;

    public RelativeLayout li_location, li_crash;
    /**
     * These two are non-final instance fields, so they cannot be switch case labels.
     * settingValue_icon therefore compares them with if, while the static final TYPE_VOLTAGE and
     * TYPE_TIME are used in settingValue_setText's switch.
     */
    public int TYPE_LOCATION = 2000;
    public int TYPE_EVENT = 2001;
    public final static int TYPE_VOLTAGE = 2002;
    public final static int TYPE_TIME = 2003;
    /**
     * Holds the type of the last on/off toggle.
     */
    public int STATUS = TYPE_LOCATION;
    /**
     * Every toggle and arrow step sets this true; nothing in this class ever sets it back to
     * false.
     */
    public boolean Status = false;
    Button btn_locationOnOff;

    /**
     * The toggle flags start false, matching Alarmlocation and Alarmevent at 0, so the first press
     * turns an alarm on.
     */
    boolean locationOnOff =false;
    boolean crashOnOff = false;

    /**
     * Location and event hold 0 (off) or 1 (on); time and voltage hold a step from 0 to 8 that
     * indexes a string resource.
     */
    public int Alarmlocation = 0;
    public int Alarmevent = 0;
    public int Alarmtime = 0;
    public int Alarmvoltage = 0;


    /**
     * Used when the view is declared in an XML layout; both constructors end in initLayout.
     */
    public ParkingAlarm(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initLayout();

    }

    public ParkingAlarm(Context context) {

        super(context);
        this.mContext = context;
        initLayout();
    }

    private void initLayout() {

        // The layout is inflated with no parent, so its root gets no layout params from the
        // parent. Match-parent params are set explicitly before it is added as the only child.
        LinearLayout li = (LinearLayout) inflate(mContext, R.layout.layout_smartparking_set, null);
        li.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        li.setVisibility(View.VISIBLE);
        addView(li);

        li_setting = (LinearLayout) findViewById(R.id.li_setting);//알람설정
        li_location = (RelativeLayout) findViewById(R.id.li_location);//위치알람
        li_crash = (RelativeLayout) findViewById(R.id.li_crash);//이벤트알람
        li_time = (LinearLayout) findViewById(R.id.li_time);//주차감시시간
        li_lowset = (LinearLayout) findViewById(R.id.li_lowset);//차단기준전압

        btn_locationOnOff = (Button) findViewById(R.id.btn_locationOnOff);//위치ON/OFF
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_lowset = (TextView) findViewById(R.id.tv_lowset);


        // These controls get only the touch listener, which handles both the highlight and the
        // action; none has a click listener.
        findViewById(R.id.btn_location).setOnTouchListener(AlarmTouch);
        findViewById(R.id.btn_crash).setOnTouchListener(AlarmTouch);
        findViewById(R.id.btn_time).setOnTouchListener(AlarmTouch);
        findViewById(R.id.btn_lowset).setOnTouchListener(AlarmTouch);

        findViewById(R.id.Up_parking).setOnTouchListener(AlarmTouch);
        findViewById(R.id.Down_parking).setOnTouchListener(AlarmTouch);
        findViewById(R.id.Up_lowset).setOnTouchListener(AlarmTouch);
        findViewById(R.id.Down_lowset).setOnTouchListener(AlarmTouch);

        // The on/off buttons use click listeners, so they fire on a completed tap rather than on
        // touch-down.
        findViewById(R.id.btn_locationOnOff).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationOnOffSetting();
            }
        });

        findViewById(R.id.btn_crashOnOff).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                STATUS = TYPE_EVENT;
                CrashOnOffSetting();
            }
        });

    }

    /**
     * Flips the flag and copies it into Alarmlocation as 1 or 0, then redraws the icon. Example:
     * from false, one call gives true, Alarmlocation 1 and the btn_on drawable; a second call
     * restores 0 and btn_off.
     */
    public void LocationOnOffSetting(){
        locationOnOff = !locationOnOff;
        STATUS = TYPE_LOCATION;
        Status = true;
        if(locationOnOff){
            Alarmlocation =1;
            settingValue_icon(STATUS,1);
        }else{
            Alarmlocation =0;
            settingValue_icon(STATUS,0);
        }

    }


    /**
     * Crash counterpart of LocationOnOffSetting: flips crashOnOff, mirrors it into Alarmevent and
     * redraws btn_crashOnOff.
     */
    public void CrashOnOffSetting(){
        crashOnOff = !crashOnOff;
        STATUS = TYPE_EVENT;
        Status = true;
        if(crashOnOff){
            Alarmevent=1;
            settingValue_icon(STATUS,1);
        }else{
            Alarmevent= 0;
            settingValue_icon(STATUS,0);
        }

    }


    /**
     * On ACTION_DOWN this highlights a menu item or applies one arrow step. On ACTION_UP it
     * restores the item's normal drawables and opens its panel. Other actions, such as moves, do
     * nothing.
     */
    private OnTouchListener AlarmTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case  MotionEvent.ACTION_DOWN :
                    if(v.getId() == R.id.btn_location || v.getId() == R.id.iv_location){
                        findViewById(R.id.btn_location).setBackgroundResource(R.drawable.menu_c);
                        findViewById(R.id.iv_location).setBackgroundResource(R.drawable.menu01_location_icon_c);
                    }else if(v.getId() == R.id.btn_crash || v.getId() == R.id.iv_crash){
                        findViewById(R.id.btn_crash).setBackgroundResource(R.drawable.menu_c);
                        findViewById(R.id.iv_crash).setBackgroundResource(R.drawable.menu02_crash_icon_c);
                    }else if(v.getId() == R.id.btn_time || v.getId() == R.id.iv_time){
                        findViewById(R.id.btn_time).setBackgroundResource(R.drawable.menu_c);
                        findViewById(R.id.iv_time).setBackgroundResource(R.drawable.menu03_time_icon_c);
                    }else if(v.getId() == R.id.btn_lowset || v.getId() == R.id.iv_lowset){
                        findViewById(R.id.btn_lowset).setBackgroundResource(R.drawable.menu_c);
                        findViewById(R.id.iv_lowset).setBackgroundResource(R.drawable.menu04_lowset_icon_c);
                    }else if(v.getId() == R.id.Down_parking) {
                        // Down from 0 wraps to 8, so repeated presses cycle 2, 1, 0, 8, 7. Up from
                        // 8 below wraps to 0. Each step acts on press, so one touch moves exactly
                        // one step.
                        if(Alarmtime == 0) {
                            Alarmtime = 8;
                            Status = true;
                            settingValue_setText(TYPE_TIME, Alarmtime, tv_time);
                        }else {
                            Alarmtime = Alarmtime - 1;
                            Status = true;
                            settingValue_setText(TYPE_TIME, Alarmtime, tv_time);
                        }

                    }else if(v.getId() == R.id.Up_parking) {
                        if(Alarmtime == 8) {
                            Alarmtime = 0;
                            Status = true;
                            settingValue_setText(TYPE_TIME, Alarmtime, tv_time);
                        }else {
                            Alarmtime = Alarmtime + 1;
                            Status = true;
                            settingValue_setText(TYPE_TIME, Alarmtime, tv_time);
                        }

                    }else if(v.getId() == R.id.Down_lowset) {
                        if(Alarmvoltage == 0) {
                            Alarmvoltage = 8;
                            Status = true;
                            settingValue_setText(TYPE_VOLTAGE, Alarmvoltage, tv_lowset);
                        }else {
                            Alarmvoltage = Alarmvoltage - 1;
                            Status = true;
                            settingValue_setText(TYPE_VOLTAGE, Alarmvoltage, tv_lowset);
                        }

                    }else if(v.getId() == R.id.Up_lowset) {
                        if(Alarmvoltage == 8) {
                            Alarmvoltage = 0;
                            Status = true;
                            settingValue_setText(TYPE_VOLTAGE, Alarmvoltage, tv_lowset);
                        }else {
                            Alarmvoltage = Alarmvoltage + 1;
                            Status = true;
                            settingValue_setText(TYPE_VOLTAGE, Alarmvoltage, tv_lowset);
                        }

                    }

                    break;
                // These are separate ifs, not else-ifs, but one view id matches at most one of
                // them, so a release opens one panel.
                case MotionEvent.ACTION_UP:
                    if(v.getId() == R.id.btn_location || v.getId() == R.id.iv_location){
                        findViewById(R.id.btn_location).setBackgroundResource(R.drawable.menu_n);
                        findViewById(R.id.iv_location).setBackgroundResource(R.drawable.menu01_location_icon_n);
                        LocationOnOff();
                    }
                    if(v.getId() == R.id.btn_crash || v.getId() == R.id.iv_crash){
                        findViewById(R.id.btn_crash).setBackgroundResource(R.drawable.menu_n);
                        findViewById(R.id.iv_crash).setBackgroundResource(R.drawable.menu02_crash_icon_n);
                        CrashOnOff();
                    }
                    if(v.getId() == R.id.btn_time || v.getId() == R.id.iv_time){
                        findViewById(R.id.btn_time).setBackgroundResource(R.drawable.menu_n);
                        findViewById(R.id.iv_time).setBackgroundResource(R.drawable.menu03_time_icon_n);
                        TimeOnOff();
                    }
                    if(v.getId() == R.id.btn_lowset || v.getId() == R.id.iv_lowset){
                        findViewById(R.id.btn_lowset).setBackgroundResource(R.drawable.menu_n);
                        findViewById(R.id.iv_lowset).setBackgroundResource(R.drawable.menu04_lowset_icon_n);
                        LowsetOnOff();
                    }
                    break;

            }
            // Returning true consumes the whole gesture. The later ACTION_UP then reaches this
            // listener, and the view's own click handling does not run.
            return true;
        }
    };

    /**
     * Maps a step value to a string resource by type. Values outside 0 to 8, and types other than
     * TYPE_VOLTAGE and TYPE_TIME, leave the text unchanged.
     */
    public void settingValue_setText(int type, int value, TextView tv) {

        Logger.d("ahj 타입", "" + type);
        switch (type) {
            case TYPE_VOLTAGE:
                switch (value) {
                    case 1:
                        tv.setText(R.string.setting_smartalarm1);
                        break;
                    case 2:
                        tv.setText(R.string.setting_smartalarm2);
                        break;
                    case 3:
                        tv.setText(R.string.setting_smartalarm3);
                        break;
                    case 4:
                        tv.setText(R.string.setting_smartalarm4);
                        break;
                    case 5:
                        tv.setText(R.string.setting_smartalarm5);
                        break;
                    case 6:
                        tv.setText(R.string.setting_smartalarm6);
                        break;
                    case 7:
                        tv.setText(R.string.setting_smartalarm7);
                        break;
                    case 8:
                        tv.setText(R.string.setting_smartalarm8);
                        break;
                    // Voltage step 0 reuses the time-0 string resource rather than one of the
                    // setting_smartalarm strings.
                    case 0:
                        tv.setText(R.string.setting_smarttime0);
                        break;

                    default:
                        break;
                }
                break;
            case TYPE_TIME:
                switch (value) {
                    case 0:
                        tv.setText(R.string.setting_smarttime0);
                        break;
                    case 1:
                        tv.setText(R.string.setting_smarttime1);
                        break;
                    case 2:
                        tv.setText(R.string.setting_smarttime2);
                        break;
                    case 3:
                        tv.setText(R.string.setting_smarttime3);
                        break;
                    case 4:
                        tv.setText(R.string.setting_smarttime4);
                        break;
                    case 5:
                        tv.setText(R.string.setting_smarttime5);
                        break;
                    case 6:
                        tv.setText(R.string.setting_smarttime6);
                        break;
                    case 7:
                        tv.setText(R.string.setting_smarttime7);
                        break;
                    case 8:
                        tv.setText(R.string.setting_smarttime8);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only value 1 shows the on drawable; any other value shows off. Types other than location and
     * event are ignored.
     */
    public void settingValue_icon(int type, int value) {
        Logger.d("AHJ // TYPE -> ", type + "value -> " + value);
        if (type == TYPE_LOCATION) {
            if (value == 1) {
                findViewById(R.id.btn_locationOnOff).setBackgroundResource(R.drawable.btn_on);
            } else {
                findViewById(R.id.btn_locationOnOff).setBackgroundResource(R.drawable.btn_off);
            }

        } else if (type == TYPE_EVENT) {
            if (value == 1) {
                findViewById(R.id.btn_crashOnOff).setBackgroundResource(R.drawable.btn_on);
            } else {
                findViewById(R.id.btn_crashOnOff).setBackgroundResource(R.drawable.btn_off);
            }
        }
    }
    /**
     * Shows only the location detail container and hides the menu and the other three containers;
     * the three methods below do the same for their own containers.
     */
    private void LocationOnOff(){

        li_setting.setVisibility(View.GONE);
        li_location.setVisibility(View.VISIBLE);
        li_crash.setVisibility(View.GONE);
        li_time.setVisibility(View.GONE);
        li_lowset.setVisibility(View.GONE);
    }

    private void CrashOnOff(){

        li_setting.setVisibility(View.GONE);
        li_location.setVisibility(View.GONE);
        li_crash.setVisibility(View.VISIBLE);
        li_time.setVisibility(View.GONE);
        li_lowset.setVisibility(View.GONE);
    }

    private void TimeOnOff(){

        li_setting.setVisibility(View.GONE);
        li_location.setVisibility(View.GONE);
        li_crash.setVisibility(View.GONE);
        li_time.setVisibility(View.VISIBLE);
        li_lowset.setVisibility(View.GONE);
    }

    private void LowsetOnOff(){

        li_setting.setVisibility(View.GONE);
        li_location.setVisibility(View.GONE);
        li_crash.setVisibility(View.GONE);
        li_time.setVisibility(View.GONE);
        li_lowset.setVisibility(View.VISIBLE);
    }

}
