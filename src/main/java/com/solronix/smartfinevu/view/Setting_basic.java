/*
 * Builds a settings panel for the microphone, speaker volume, low-voltage cutoff level and cutoff
 * time, and the clock time and date, each held as an integer counter in a public field. initLayout
 * inflates the layout, looks up the child views, and attaches one shared touch listener plus two
 * tab click listeners. On a press, the listener steps the matching counter with wrap-around, sets
 * Basicsmenu, and redraws the label or icon through settingValue_setText or settingValue_icon. On
 * release of a menu button it shows that menu's sub-panel, hides the others and records the choice
 * in MENU_STATUS. Date edits go through caldown and yearcalc so the day stays within the month's
 * length.
 */
package com.solronix.smartfinevu.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.smartfinevu.R;
import com.solronix.smartfinevu.common.PrefManager;

/**
 * Counters and many views are public so outside code can seed them and read them back. The class
 * never writes them to storage; the only preference it reads is "model".
 */
public class Setting_basic extends LinearLayout {
	/**
	 * Sub-panel last opened: 0 until a menu is chosen, then TYPE_MIKE, TYPE_SPEAKER, TYPE_VOLTAGE,
	 * TYPE_DATETIME_T or TYPE_DATETIME_D.
	 */
	public int MENU_STATUS = 0;
	/**
	 * Every counter change in basicTouch sets this to true and nothing here resets it, so it works
	 * as a changed flag for code outside this class.
	 */
	public boolean Basicsmenu = false;

	private static final int TYPE_DATETIME = 3000;
	/**
	 * MENU_STATUS values for the two tabs of the clock panel: 3001 for the time tab and 3002 for
	 * the date tab.
	 */
	private static final int TYPE_DATETIME_T = 3001;
	private static final int TYPE_DATETIME_D = 3002;
	
	/**
	 * Field kinds for the clock editor, passed as Type to settingValue_setText. AM_PM and TYPE_AM
	 * share the value 4001.
	 */
	public static final int TYPE_UTCTIME = 4000;
	private static final int AM_PM = 4001;
	public static final int TYPE_MINUTE = 4002;
	public static final int TYPE_YEAR = 4003;
	public static final int TYPE_MONTH = 4004;
	public static final int TYPE_DATE = 4005;
	
	// mic: 0 = off, 3 = on
	public int MicCount = 3;
	/**
	 * Setting kinds from 1000 upward are the Type argument of the label and icon methods.
	 * TYPE_MIKE, TYPE_SPEAKER and TYPE_VOLTAGE also serve as MENU_STATUS values for their panels.
	 */
	public static final int TYPE_MIKE = 1000;
	// speaker volume level 0..4
	public int SpkCount = 3;
	public static final int TYPE_SPEAKER = 1001;
	// low voltage cutoff level (0..9, or 0..5 on 24V models)
	public int Lowdc = 6;

	public static final int TYPE_VOLTAGE = 1002;
	// low voltage cutoff time level 0..5
	public int Lowtime = 4;

	public static final int TYPE_VOLTAGE_TIME = 1003;

	// UTC offset index 0..24
	public int UtcCount = 21;
	/**
	 * Kind used for the hour label. Which text set it uses depends on the AM/PM label currently
	 * shown.
	 */
	public static final int TYPE_TIME = 1004;
	// 0 = AM, 1 = PM
	public int AmPmset = 0;

	/**
	 * Hour on a 12-hour face: 0..11 while AM is shown and 1..12 while PM is shown. The AM/PM
	 * handlers shift it into the new range when the half-day flips.
	 */
	public int HourCount = 0;

	/**
	 * Minute 0..59, wrapping at both ends.
	 */
	public int MinuteCount = 0;

	/**
	 * Year, wrapping within 2017..2030 in basicTouch.
	 */
	public int YearCount = 2017;

	/**
	 * Month 1..12. Every change calls caldown so DateCount still fits the new month.
	 */
	public int MonthCount = 2;

	/**
	 * Day of month, kept from 1 up to the month's length by the day buttons and by caldown.
	 */
	public int DateCount = 1;

	/**
	 * Text colours passed to Color.parseColor: colorO marks the selected time/date tab label and
	 * colorN the other one.
	 */
	String colorO = "#FF5F13";
	String colorN = "#8693a8";

	public static final int TYPE_AM = 4001;
	
	private Context mContext;

	/**
	 * Both constructors create prefManager before initLayout, because initLayout reads the model
	 * preference from it and would fail on a null manager.
	 */
	public Setting_basic(Context context) {
		super(context);
		this.mContext = context;
		prefManager = new PrefManager(this.mContext);
		initLayout();
	}

	/**
	 * Constructor used for inflation from XML; it keeps the same order as the one above.
	 */
	public Setting_basic(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		prefManager = new PrefManager(this.mContext);
		initLayout();
	}
	
	private PrefManager prefManager;
	/**
	 * True only when the stored model string matches the one tested in initLayout. It narrows the
	 * cutoff level range to 0..5 and selects the alternate labels for levels 0..5.
	 */
	private boolean mbIs24V = false;
	
	/**
	 * Runs once per constructor. An empty or missing model preference leaves mbIs24V false.
	 */
	public void initLayout() {
		if (prefManager.getString("model","").equals("GXR1000a")) {
			mbIs24V = true;
		}
		
		// Inflated with a null parent, so layout params are set explicitly before it is added.
		LinearLayout view = (LinearLayout) inflate(mContext,
				R.layout.layout_basic, null);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		view.setVisibility(VISIBLE);
		// Every findViewById below searches this view's own hierarchy, so the lookups must come
		// after addView or they return null.
		addView(view);

		// basic
		li01 = (LinearLayout) findViewById(R.id.lineF);

		// Mic 설정
		iv_mic = (ImageView) findViewById(R.id.iv_mic);
		btn_mic = (FrameLayout) findViewById(R.id.btn_mic);
		btn_micDown = (ImageView) findViewById(R.id.btn_micDown);
		btn_micUp = (ImageView) findViewById(R.id.btn_micUp);
		fr_micset = (FrameLayout) findViewById(R.id.fr_mic);
		icon_mic = (ImageView) findViewById(R.id.icon_mic);
		tvmic = (TextView) findViewById(R.id.tvmic);

		// All step and menu buttons share basicTouch, which tells them apart by view id.
		btn_mic.setOnTouchListener(basicTouch);
		btn_micUp.setOnTouchListener(basicTouch);
		btn_micDown.setOnTouchListener(basicTouch);

		// SPK 설정
		iv_spk = (ImageView) findViewById(R.id.iv_spk);
		btn_spk = (FrameLayout) findViewById(R.id.btn_spk);
		btn_spkDown = (ImageView) findViewById(R.id.btn_spkDown);
		btn_spkUp = (ImageView) findViewById(R.id.btn_spkUp);
		fr_spk = (FrameLayout) findViewById(R.id.fr_spk);
		icon_spk1 = (ImageView) findViewById(R.id.icon_spk1);

		btn_spk.setOnTouchListener(basicTouch);
		btn_spkUp.setOnTouchListener(basicTouch);
		btn_spkDown.setOnTouchListener(basicTouch);

		// 저전압차단설정
		txt_lowdc = (TextView) findViewById(R.id.lowdctxt);
		txt_timeset = (TextView) findViewById(R.id.timeset_txt);

		btn_lowdc = (FrameLayout) findViewById(R.id.btn_lowdc);
		btn_lowdcUp = (ImageView) findViewById(R.id.btn_lowdcUp);
		btn_lowdcDown = (ImageView) findViewById(R.id.btn_lowdcDown);
		iv_lowdc = (ImageView) findViewById(R.id.iv_lowdc);
		li_lowdc = (LinearLayout) findViewById(R.id.li_lowdc);
		btn_timesetDown = (ImageView) findViewById(R.id.btn_timesetDown);
		btn_timesetUp = (ImageView) findViewById(R.id.btn_timesetUp);

		btn_lowdc.setOnTouchListener(basicTouch);
		btn_lowdcDown.setOnTouchListener(basicTouch);
		btn_lowdcUp.setOnTouchListener(basicTouch);
		btn_timesetDown.setOnTouchListener(basicTouch);
		btn_timesetUp.setOnTouchListener(basicTouch);

		// time / date setting
		tv_timeset = (TextView) findViewById(R.id.tv_timeset);
		tv_dateset = (TextView) findViewById(R.id.tv_dateset);
		btn_timeset = (FrameLayout) findViewById(R.id.btn_timeset);
		iv_timeset = (ImageView) findViewById(R.id.iv_timeset);
		li_TimeDate = (LinearLayout) findViewById(R.id.li_TimeDate);
		li_timeset = (LinearLayout) findViewById(R.id.li_timeset);
		li_dateset = (LinearLayout) findViewById(R.id.li_dateset);
		menu_Dateset = (ImageView) findViewById(R.id.menu_Dateset);
		menu_timeset = (ImageView) findViewById(R.id.menu_timeset);

		btn_UtcTimeup = (ImageView) findViewById(R.id.btn_UtcTimeup);
		btn_UtcTimeDown = (ImageView) findViewById(R.id.btn_UtcTimeDown);
		txt_UtcTime = (TextView) findViewById(R.id.txt_UtcTime);
		btn_AmPmDown = (ImageView) findViewById(R.id.btn_AmPmDown);
		btn_AmPmUp = (ImageView) findViewById(R.id.btn_AmPmUp);
		txt_AmPm = (TextView) findViewById(R.id.txt_AmPm);
		txt_hour = (TextView) findViewById(R.id.txt_hour);
		btn_hourDown = (ImageView) findViewById(R.id.btn_hourDown);
		btn_hourUp = (ImageView) findViewById(R.id.btn_hourUp);
		txt_year = (TextView) findViewById(R.id.txt_year);
		btn_yaerUp = (ImageView) findViewById(R.id.btn_yaerUp);
		btn_yaerDown = (ImageView) findViewById(R.id.btn_yaerDown);
		txt_month = (TextView) findViewById(R.id.txt_month);
		btn_monthUp = (ImageView) findViewById(R.id.btn_monthUp);
		btn_monthDown = (ImageView) findViewById(R.id.btn_monthDown);
		txt_date = (TextView) findViewById(R.id.txt_date);
		btn_dateUp = (ImageView) findViewById(R.id.btn_dateUp);
		btn_dateDown = (ImageView) findViewById(R.id.btn_dateDown);
		txt_minute = (TextView) findViewById(R.id.txt_minute);
		btn_minuteUp = (ImageView) findViewById(R.id.btn_minuteUp);
		btn_minuteDown = (ImageView) findViewById(R.id.btn_minuteDown);

		btn_timeset.setOnTouchListener(basicTouch);
		btn_UtcTimeup.setOnTouchListener(basicTouch);
		btn_UtcTimeDown.setOnTouchListener(basicTouch);
		btn_AmPmUp.setOnTouchListener(basicTouch);
		btn_AmPmDown.setOnTouchListener(basicTouch);
		btn_hourUp.setOnTouchListener(basicTouch);
		btn_hourDown.setOnTouchListener(basicTouch);
		btn_minuteUp.setOnTouchListener(basicTouch);
		btn_minuteDown.setOnTouchListener(basicTouch);
		btn_yaerUp.setOnTouchListener(basicTouch);
		btn_yaerDown.setOnTouchListener(basicTouch);
		btn_monthUp.setOnTouchListener(basicTouch);
		btn_monthDown.setOnTouchListener(basicTouch);
		btn_dateUp.setOnTouchListener(basicTouch);
		btn_dateDown.setOnTouchListener(basicTouch);

		// Each tab listener hides the main list and the mic and speaker panels, swaps the two tab
		// backgrounds and text colours, and shows only its own sub-panel inside li_TimeDate.
		findViewById(R.id.menu_timeset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MENU_STATUS = TYPE_DATETIME_T;
				li01.setVisibility(View.GONE);
				fr_micset.setVisibility(View.GONE);
				fr_spk.setVisibility(View.GONE);
				menu_timeset.setBackgroundResource(R.drawable.tab2_left_n);
				menu_Dateset.setBackgroundResource(R.drawable.tab2_right_o);

				tv_timeset.setTextColor(Color.parseColor(colorO));
				tv_dateset.setTextColor(Color.parseColor(colorN));				
				// timeset
				li_dateset.setVisibility(View.GONE);
				li_TimeDate.setVisibility(View.VISIBLE);
				li_timeset.setVisibility(View.VISIBLE);				
			}
		});
		// Mirror of the time tab listener with the roles of the two tabs swapped.
		findViewById(R.id.menu_Dateset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MENU_STATUS = TYPE_DATETIME_D;
				li01.setVisibility(View.GONE);
				fr_micset.setVisibility(View.GONE);
				fr_spk.setVisibility(View.GONE);
				tv_timeset.setTextColor(Color.parseColor(colorN));
				tv_dateset.setTextColor(Color.parseColor(colorO));

				menu_timeset.setBackgroundResource(R.drawable.tab2_left_o);
				menu_Dateset.setBackgroundResource(R.drawable.tab2_right_n);
				// Dateset
				li_timeset.setVisibility(View.GONE);
				li_TimeDate.setVisibility(View.VISIBLE);
				li_dateset.setVisibility(View.VISIBLE);				
			}
		});

	}

	/**
	 * Updates the icon for a setting kind, and for the mic its on/off text too. The mic accepts
	 * only 0 and 3 and the speaker only 0..4. Any other value, and TYPE_VOLTAGE, leaves the views
	 * unchanged.
	 */
	public void settingValue_icon(int Type, int value) {

		switch (Type) {
		case TYPE_MIKE:

			switch (value) {

			case 0: // off
				tvmic.setText(R.string.setting_off);
				icon_mic.setBackgroundResource(R.drawable.img_mic_off_icon);
				break;

			case 3: // on
				tvmic.setText(R.string.setting_on);
				icon_mic.setBackgroundResource(R.drawable.img_mic_on_icon);
				break;
			}
			break;
		case TYPE_SPEAKER:
			switch (value) {
			case 0:
				icon_spk1.setBackgroundResource(R.drawable.icon_spk00);
				break;
			case 1:
				icon_spk1.setBackgroundResource(R.drawable.icon_spk01);
				break;

			case 2:
				icon_spk1.setBackgroundResource(R.drawable.icon_spk02);
				break;

			case 3:
				icon_spk1.setBackgroundResource(R.drawable.icon_spk03);
				break;
			case 4:
				icon_spk1.setBackgroundResource(R.drawable.icon_spk04);
				break;
			}

			break;

		case TYPE_VOLTAGE:
			break;
		}
	}

	/**
	 * Returns true only when Year is divisible by 4 but by neither 100 nor 400. Within the
	 * editor's 2017..2030 range this matches Year % 4 == 0: 2020, 2024 and 2028 give true, and
	 * 2019 gives false.
	 */
	public boolean yearcalc(int Year) {
		boolean bLeapyear = false;

		if ((Year % 4) == 0 && (Year % 100) != 0 && (Year % 400) != 0)
			bLeapyear = true;

		return bLeapyear;
	}

	// clamps the day to the length of the selected month
	public void caldown() {
		// Only ever shortens the day, and redraws txt_date only inside these branches. For
		// example, Feb 30 becomes 28 in 2021 and 29 in 2024. Months with 31 days, and days already
		// short enough, are left alone.
		switch (MonthCount) {
		case 4:
		case 6:
		case 9:
		case 11: {
			if (31 <= DateCount) {
				DateCount = 30;
				settingValue_setText(TYPE_DATE, 30, txt_date);
			}
		}
			break;
		case 2: {
			if (29 <= DateCount) {

				if (!yearcalc(YearCount)) {
					DateCount = 28;
					settingValue_setText(TYPE_DATE, 28, txt_date);
				} else {
					DateCount = 29;
					settingValue_setText(TYPE_DATE, 29, txt_date);
				}

			}

		}

			break;

		}

	}

	// Type: setting kind, value: current value, num: text view to update
	public void settingValue_setText(int Type, int value, TextView num) {
		// Picks a string resource for each known value. A value with no matching case leaves the
		// text view as it was, except for minute, month and day, which fall back to the plain
		// number.
		switch (Type) {
		case TYPE_TIME:

			// The hour label follows the AM/PM text now shown, not AmPmset, so callers refresh
			// txt_AmPm first. AM draws 0..11 and PM draws 1..12, so hour 0 under PM or 12 under AM
			// leaves the label unchanged.
			if (txt_AmPm.getText().toString().equalsIgnoreCase("AM")) {
				switch (value) {
				case 0:
					num.setText(R.string.setting_time0);
					break;
				case 1:
					num.setText(R.string.setting_time1);
					break;
				case 2:
					num.setText(R.string.setting_time2);
					break;
				case 3:
					num.setText(R.string.setting_time3);
					break;
				case 4:
					num.setText(R.string.setting_time4);
					break;
				case 5:
					num.setText(R.string.setting_time5);
					break;
				case 6:
					num.setText(R.string.setting_time6);
					break;
				case 7:
					num.setText(R.string.setting_time7);
					break;
				case 8:
					num.setText(R.string.setting_time8);
					break;
				case 9:
					num.setText(R.string.setting_time9);
					break;
				case 10:
					num.setText(R.string.setting_time10);
					break;
				case 11:
					num.setText(R.string.setting_time11);
					break;
				}
			} else {
				switch (value) {
				case 1:
					num.setText(R.string.setting_time1);
					break;
				case 2:
					num.setText(R.string.setting_time2);
					break;
				case 3:
					num.setText(R.string.setting_time3);
					break;
				case 4:
					num.setText(R.string.setting_time4);
					break;
				case 5:
					num.setText(R.string.setting_time5);
					break;
				case 6:
					num.setText(R.string.setting_time6);
					break;
				case 7:
					num.setText(R.string.setting_time7);
					break;
				case 8:
					num.setText(R.string.setting_time8);
					break;
				case 9:
					num.setText(R.string.setting_time9);
					break;
				case 10:
					num.setText(R.string.setting_time10);
					break;
				case 11:
					num.setText(R.string.setting_time11);
					break;
				case 12:
					num.setText(R.string.setting_time12);
					break;

				}
			}
			break;

		// Both branches write the year as plain decimal text, so 2024 shows "2024".
		case TYPE_YEAR: // year
			if (2017 == value) {
				num.setText("" + value);
			} else {
				num.setText("" + value);
			}

			break;

		// Values 0..9 use the same resources as the hour labels. 10 and above print in decimal, so
		// minute 45 shows "45".
		case TYPE_MINUTE: // minute
		case TYPE_MONTH: // month
		case TYPE_DATE: // day
			switch (value) {
			case 0:
				num.setText(R.string.setting_time0);
				break;
			case 1:
				num.setText(R.string.setting_time1);
				break;
			case 2:
				num.setText(R.string.setting_time2);
				break;
			case 3:
				num.setText(R.string.setting_time3);
				break;
			case 4:
				num.setText(R.string.setting_time4);
				break;
			case 5:
				num.setText(R.string.setting_time5);
				break;
			case 6:
				num.setText(R.string.setting_time6);
				break;
			case 7:
				num.setText(R.string.setting_time7);
				break;
			case 8:
				num.setText(R.string.setting_time8);
				break;
			case 9:
				num.setText(R.string.setting_time9);
				break;
			default:
				num.setText("" + value);
				break;
			}

			break;

		// 0 and 1 map to the AM and PM strings. Hour handling later compares this label's text
		// with "AM", ignoring case.
		case AM_PM:
			switch (value) {
			case 0:
				num.setText(R.string.setting_am);
				break;
			case 1:
				num.setText(R.string.setting_pm);
				break;
			}

			break;

		// Each UTC index from 0 to 24 has its own string resource. Values outside that range leave
		// the label unchanged.
		case TYPE_UTCTIME:

			switch (value) {
			case 0:
				num.setText(R.string.setting_utc0);
				break;
			case 1:
				num.setText(R.string.setting_utc1);
				break;
			case 2:
				num.setText(R.string.setting_utc2);
				break;
			case 3:
				num.setText(R.string.setting_utc3);
				break;
			case 4:
				num.setText(R.string.setting_utc4);
				break;
			case 5:
				num.setText(R.string.setting_utc5);
				break;
			case 6:
				num.setText(R.string.setting_utc6);
				break;
			case 7:
				num.setText(R.string.setting_utc7);
				break;
			case 8:
				num.setText(R.string.setting_utc8);
				break;
			case 9:
				num.setText(R.string.setting_utc9);
				break;
			case 10:
				num.setText(R.string.setting_utc10);
				break;
			case 11:
				num.setText(R.string.setting_utc11);
				break;
			case 12:
				num.setText(R.string.setting_utc12);
				break;
			case 13:
				num.setText(R.string.setting_utc13);
				break;
			case 14:
				num.setText(R.string.setting_utc14);
				break;
			case 15:
				num.setText(R.string.setting_utc15);
				break;
			case 16:
				num.setText(R.string.setting_utc16);
				break;
			case 17:
				num.setText(R.string.setting_utc17);
				break;
			case 18:
				num.setText(R.string.setting_utc18);
				break;
			case 19:
				num.setText(R.string.setting_utc19);
				break;
			case 20:
				num.setText(R.string.setting_utc20);
				break;
			case 21:
				num.setText(R.string.setting_utc21);
				break;
			case 22:
				num.setText(R.string.setting_utc22);
				break;
			case 23:
				num.setText(R.string.setting_utc23);
				break;
			case 24:
				num.setText(R.string.setting_utc24);
				break;
			}
			break;

		// For levels 0..5 the model-specific strings are used when mbIs24V is set. Levels 6..9
		// always use the common strings.
		case TYPE_VOLTAGE:

			switch (value) {
			case 0:
				if (mbIs24V) {
					num.setText(R.string.setting_lowdc_gxr1000a_0);
				} else {
					num.setText(R.string.setting_lowdc0);
				}
				break;
			case 1:
				if (mbIs24V) {
					num.setText(R.string.setting_lowdc_gxr1000a_1);
				} else {
					num.setText(R.string.setting_lowdc1);
				}
				break;
			case 2:
				if (mbIs24V) {
					num.setText(R.string.setting_lowdc_gxr1000a_2);
				} else {
					num.setText(R.string.setting_lowdc2);
				}
				break;
			case 3:
				if (mbIs24V) {
					num.setText(R.string.setting_lowdc_gxr1000a_3);
				} else {
					num.setText(R.string.setting_lowdc3);
				}
				break;
			case 4:
				if (mbIs24V) {
					num.setText(R.string.setting_lowdc_gxr1000a_4);
				} else {
					num.setText(R.string.setting_lowdc4);
				}
				break;
			case 5:
				if (mbIs24V) {
					num.setText(R.string.setting_lowdc_gxr1000a_5);
				} else {
					num.setText(R.string.setting_lowdc5);
				}
				break;
			case 6:
				num.setText(R.string.setting_lowdc6);
				break;
			case 7:
				num.setText(R.string.setting_lowdc7);
				break;
			case 8:
				num.setText(R.string.setting_lowdc8);
				break;
			case 9:
				num.setText(R.string.setting_lowdc9);
				break;
			}
			break;

		// Cutoff time levels 0..5, one resource each. Any other value leaves the label unchanged.
		case TYPE_VOLTAGE_TIME:

			switch (value) {
			case 0:
				num.setText(R.string.setting_lowtime0);
				break;
			case 1:
				num.setText(R.string.setting_lowtime1);
				break;
			case 2:
				num.setText(R.string.setting_lowtime2);
				break;
			case 3:
				num.setText(R.string.setting_lowtime3);
				break;
			case 4:
				num.setText(R.string.setting_lowtime4);
				break;
			case 5:
				num.setText(R.string.setting_lowtime5);
				break;
			}
			break;

		}
	}

	/**
	 * Always returns true, so the view consumes the whole gesture. Value changes happen on
	 * ACTION_DOWN, so each press steps a counter exactly once no matter how long it is held. Menu
	 * buttons show their pressed image on ACTION_DOWN; on ACTION_UP they restore the normal image
	 * and switch panels. Every other action does nothing.
	 */
	public View.OnTouchListener basicTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventAction = event.getAction();
			switch (eventAction) {
			case MotionEvent.ACTION_DOWN: {
				if (v.getId() == R.id.btn_mic || v.getId() == R.id.iv_mic) {
					btn_mic.setBackgroundResource(R.drawable.menu_c);
					iv_mic.setImageResource(R.drawable.menu01_micset_c);
				} else if (v.getId() == R.id.btn_spk || v.getId() == R.id.iv_spk) {
					btn_spk.setBackgroundResource(R.drawable.menu_c);
					iv_spk.setImageResource(R.drawable.menu02_skset_c);
				} else if (v.getId() == R.id.btn_lowdc
						|| v.getId() == R.id.iv_lowdc) {
					btn_lowdc.setBackgroundResource(R.drawable.menu_c);
					iv_lowdc.setImageResource(R.drawable.menu03_lowdc_c);
				} else if (v.getId() == R.id.btn_timeset
						|| v.getId() == R.id.iv_timeset) {

					btn_timeset.setBackgroundResource(R.drawable.menu_c);
					iv_timeset.setImageResource(R.drawable.menu04_timeset_c);
				} else if (v.getId() == R.id.btn_spkUp) {
					// Speaker volume wraps from 4 to 0 on up and from 0 to 4 on down. Each step
					// redraws the icon and sets Basicsmenu.
					if (SpkCount == 4) {
						SpkCount = 0;
						Basicsmenu = true;
						settingValue_icon(TYPE_SPEAKER, SpkCount);
					} else {
						SpkCount++;

						Basicsmenu = true;
						settingValue_icon(TYPE_SPEAKER, SpkCount);

					}

				} else if (v.getId() == R.id.btn_spkDown) {
					if (SpkCount == 0) {
						SpkCount = 4;
						Basicsmenu = true;
						settingValue_icon(TYPE_SPEAKER, SpkCount);
					} else {
						SpkCount--;
						Basicsmenu = true;
						settingValue_icon(TYPE_SPEAKER, SpkCount);
					}

				} else if (v.getId() == R.id.btn_micUp) {
					// The mic has only two states, so both up and down toggle between 3 and 0.
					if (MicCount == 3) {
						MicCount = 0;
						Basicsmenu = true;
						settingValue_icon(TYPE_MIKE, MicCount);
					} else {
						MicCount = 3;
						Basicsmenu = true;
						settingValue_icon(TYPE_MIKE, MicCount);
					}
				} else if (v.getId() == R.id.btn_micDown) {
					if (MicCount == 0) {
						MicCount = 3;
						Basicsmenu = true;
						settingValue_icon(TYPE_MIKE, MicCount);
					} else {
						MicCount = 0;
						Basicsmenu = true;
						settingValue_icon(TYPE_MIKE, MicCount);
					}

				} else if (v.getId() == R.id.btn_lowdcUp) {
					// The wrap limit depends on the model: 5 for 24V and 9 otherwise. On 24V a
					// level above the range, such as the default of 6, wraps to 0 as well.
					if (mbIs24V) {
						if (Lowdc >= 5) {
							Lowdc = 0;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						} else {
							Lowdc++;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						}
					} else {
						if (Lowdc == 9) {
							Lowdc = 0;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						} else {
							Lowdc++;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						}
					}
				} else if (v.getId() == R.id.btn_lowdcDown) {
					// On 24V models, down from 0 wraps to 5; a starting level of 6 simply steps to
					// 5.
					if (mbIs24V) {
						if (Lowdc == 0) {
							Lowdc = 5;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						} else {
							Lowdc--;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						}
					} else {
						if (Lowdc == 0) {
							Lowdc = 9;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						} else {
							Lowdc--;
							Basicsmenu = true;
							settingValue_setText(TYPE_VOLTAGE, Lowdc, txt_lowdc);
						}
					}
				} else if (v.getId() == R.id.btn_timesetUp) {
					// Cutoff time wraps from 5 to 0 and from 0 to 5.
					if (Lowtime == 5) {
						Lowtime = 0;
						Basicsmenu = true;
						settingValue_setText(TYPE_VOLTAGE_TIME, Lowtime, txt_timeset);
					} else {
						Lowtime++;
						Basicsmenu = true;
						settingValue_setText(TYPE_VOLTAGE_TIME, Lowtime, txt_timeset);
					}
				} else if (v.getId() == R.id.btn_timesetDown) {
					if (Lowtime == 0) {
						Lowtime = 5;
						Basicsmenu = true;
						settingValue_setText(TYPE_VOLTAGE_TIME, Lowtime, txt_timeset);
					} else {
						Lowtime--;
						Basicsmenu = true;
						settingValue_setText(TYPE_VOLTAGE_TIME, Lowtime, txt_timeset);
					}
				}

				else if (v.getId() == R.id.btn_UtcTimeup) {

					// UTC index wraps from 24 to 0 and from 0 to 24.
					if (UtcCount == 24) {
						UtcCount = 0;
						Basicsmenu = true;
						settingValue_setText(TYPE_UTCTIME, UtcCount, txt_UtcTime);
					} else {
						UtcCount++;
						Basicsmenu = true;
						settingValue_setText(TYPE_UTCTIME, UtcCount, txt_UtcTime);
					}
				} else if (v.getId() == R.id.btn_UtcTimeDown) {
					if (UtcCount == 0) {
						UtcCount = 24;
						Basicsmenu = true;
						settingValue_setText(TYPE_UTCTIME, UtcCount, txt_UtcTime);
					} else {
						UtcCount--;
						Basicsmenu = true;
						settingValue_setText(TYPE_UTCTIME, UtcCount, txt_UtcTime);
					}

				} else if (v.getId() == R.id.btn_AmPmUp) {
					// Flipping to AM caps the hour at 11, and flipping to PM raises 0 to 1,
					// keeping HourCount in the new half-day's range. For example, PM 12 becomes AM
					// 11. The AM/PM text is set before the hour because settingValue_setText reads
					// it.
					if (AmPmset == 1) {
						AmPmset = 0;
						Basicsmenu = true;
						if (HourCount >= 12) {
							HourCount = 11;
						}
						settingValue_setText(AM_PM, AmPmset, txt_AmPm);
						settingValue_setText(TYPE_TIME, HourCount, txt_hour);

					} else {
						AmPmset++;
						Basicsmenu = true;
						if (HourCount <= 0) {
							HourCount = 1;
						}
						settingValue_setText(AM_PM, AmPmset, txt_AmPm);
						settingValue_setText(TYPE_TIME, HourCount, txt_hour);
					}

				} else if (v.getId() == R.id.btn_AmPmDown) {
					// With only two states, down flips exactly as up does, applying the same hour
					// adjustment for each direction.
					if (AmPmset == 0) {
						AmPmset = 1;
						Basicsmenu = true;
						if (HourCount <= 0) {
							HourCount = 1;
						}
						settingValue_setText(AM_PM, AmPmset, txt_AmPm);
						settingValue_setText(TYPE_TIME, HourCount, txt_hour);
					} else {
						AmPmset--;
						Basicsmenu = true;
						if (HourCount >= 12) {
							HourCount = 11;
						}
						settingValue_setText(AM_PM, AmPmset, txt_AmPm);
						settingValue_setText(TYPE_TIME, HourCount, txt_hour);
					}

				} else if (v.getId() == R.id.btn_hourUp) {
					// The wrap point depends on the shown AM/PM text: AM wraps from 11 to 0 and PM
					// from 12 to 1. For example, PM 12 up gives 1.
					if (txt_AmPm.getText().toString().equalsIgnoreCase("AM")) {
						if (HourCount >= 11) {
							HourCount = 0;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						} else {
							HourCount++;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						}

					} else {
						if (HourCount >= 12) {
							HourCount = 1;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						} else {
							HourCount++;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						}
					}
				} else if (v.getId() == R.id.btn_hourDown) {

					// AM wraps from 0 to 11 and PM from 1 to 12, matching the ranges
					// settingValue_setText can draw.
					if (txt_AmPm.getText().toString().equalsIgnoreCase("AM")) {
						if (HourCount <= 0) {
							HourCount = 11;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						} else {
							HourCount--;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						}

					} else {
						if (HourCount <= 1) {
							HourCount = 12;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						} else {
							HourCount--;
							Basicsmenu = true;
							settingValue_setText(TYPE_TIME, HourCount, txt_hour);
						}
					}

				} else if (v.getId() == R.id.btn_minuteUp) {

					// Minute wraps from 59 to 0 and from 0 to 59.
					if (MinuteCount == 59) {
						MinuteCount = 0;
						Basicsmenu = true;
						settingValue_setText(TYPE_MINUTE, MinuteCount, txt_minute);
					} else {
						MinuteCount++;
						Basicsmenu = true;
						settingValue_setText(TYPE_MINUTE, MinuteCount, txt_minute);
					}
				} else if (v.getId() == R.id.btn_minuteDown) {

					if (MinuteCount == 0) {
						MinuteCount = 59;
						Basicsmenu = true;
						settingValue_setText(TYPE_MINUTE, MinuteCount, txt_minute);
					} else {
						MinuteCount--;
						Basicsmenu = true;
						settingValue_setText(TYPE_MINUTE, MinuteCount, txt_minute);
					}
				} else if (v.getId() == R.id.btn_yaerUp) {
					// Year wraps from 2030 to 2017. caldown runs before the year text is redrawn,
					// so Feb 29 in 2024 becomes Feb 28 on stepping to 2025.
					if (YearCount == 2030) {
						YearCount = 2017;
						caldown();
						Basicsmenu = true;
						settingValue_setText(TYPE_YEAR, YearCount, txt_year);
					} else {
						YearCount++;
						caldown();
						Basicsmenu = true;
						settingValue_setText(TYPE_YEAR, YearCount, txt_year);
					}
				} else if (v.getId() == R.id.btn_yaerDown) {
					if (YearCount == 2017) {
						YearCount = 2030;
						Basicsmenu = true;
						caldown();
						settingValue_setText(TYPE_YEAR, YearCount, txt_year);
					} else {
						YearCount--;
						caldown();
						Basicsmenu = true;
						settingValue_setText(TYPE_YEAR, YearCount, txt_year);
					}

				} else if (v.getId() == R.id.btn_monthUp) {
					// Month wraps between 12 and 1, then caldown trims the day. For example, Jan
					// 31 up gives Feb 28 or 29, and Mar 31 up gives Apr 30.
					if (MonthCount == 12) {
						MonthCount = 1;
						Basicsmenu = true;
						caldown();
						settingValue_setText(TYPE_MONTH, MonthCount, txt_month);
					} else {
						MonthCount++;
						Basicsmenu = true;
						caldown();
						settingValue_setText(TYPE_MONTH, MonthCount, txt_month);
					}
				} else if (v.getId() == R.id.btn_monthDown) {
					if (MonthCount == 1) {
						MonthCount = 12;
						Basicsmenu = true;
						caldown();
						settingValue_setText(TYPE_MONTH, MonthCount, txt_month);
					} else {
						MonthCount--;
						Basicsmenu = true;
						caldown();
						settingValue_setText(TYPE_MONTH, MonthCount, txt_month);
					}

				} else if (v.getId() == R.id.btn_dateUp) {

					// The wrap point is the month's length: 31 or 30, or for February 29 when
					// yearcalc is true and 28 otherwise. For example, Feb 28 steps to 1 in 2023
					// but to 29 in 2024.
					switch (MonthCount) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:

						if (DateCount == 31) {
							DateCount = 1;
							Basicsmenu = true;
							settingValue_setText(TYPE_DATE, DateCount, txt_date);
						} else {
							DateCount++;
							Basicsmenu = true;
							settingValue_setText(TYPE_DATE, DateCount, txt_date);
						}
						break;
					case 4:
					case 6:
					case 9:
					case 11:

						if (DateCount == 30) {
							DateCount = 1;
							Basicsmenu = true;
							settingValue_setText(TYPE_DATE, DateCount, txt_date);
						} else {
							DateCount++;

							Basicsmenu = true;
							settingValue_setText(TYPE_DATE, DateCount, txt_date);
						}
						break;
					case 2:
						if (!yearcalc(YearCount)) {
							if (28 == DateCount) {
								DateCount = 1;
								Basicsmenu = true;
								settingValue_setText(TYPE_DATE, DateCount, txt_date);
							} else {
								DateCount++;
								Basicsmenu = true;
								settingValue_setText(TYPE_DATE, DateCount, txt_date);
							}
						} else {
							if (29 == DateCount) {
								DateCount = 1;
								Basicsmenu = true;
								settingValue_setText(TYPE_DATE, DateCount, txt_date);
							} else {
								DateCount++;
								Basicsmenu = true;
								settingValue_setText(TYPE_DATE, DateCount, txt_date);
							}

						}

						break;
					}

				} else if (v.getId() == R.id.btn_dateDown) {
					// Above 1 the day just decrements. From 1 it jumps to the last day of the
					// month.
					if (DateCount != 1) {
						DateCount--;
						Basicsmenu = true;
						settingValue_setText(TYPE_DATE, DateCount, txt_date);
					} else {
						switch (MonthCount) {
						case 1:
						case 3:
						case 5:
						case 7:
						case 8:
						case 10:
						case 12:
							DateCount = 31;
							Basicsmenu = true;
							settingValue_setText(TYPE_DATE, DateCount, txt_date);
							break;
						case 4:
						case 6:
						case 9:
						case 11:
							DateCount = 30;
							Basicsmenu = true;
							settingValue_setText(TYPE_DATE, DateCount, txt_date);
							break;
						case 2:
							// Day 1 of February steps down to 28; caldown leaves values below 29
							// untouched.
							DateCount = 28;
							Basicsmenu = true;
							caldown();
							settingValue_setText(TYPE_DATE, DateCount, txt_date);
							break;

						}

					}
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				// Release opens the matching panel: it sets MENU_STATUS, restores the normal
				// button image, shows that panel, and hides the main list and every other panel.
				if (v.getId() == R.id.btn_mic || v.getId() == R.id.iv_mic) {
					MENU_STATUS = TYPE_MIKE;
					btn_mic.setBackgroundResource(R.drawable.menu_n);
					iv_mic.setImageResource(R.drawable.menu01_micset_n);
					fr_micset.setVisibility(View.VISIBLE);

					li01.setVisibility(View.GONE);
					fr_spk.setVisibility(View.GONE);
					li_lowdc.setVisibility(View.GONE);
					li_dateset.setVisibility(View.GONE);
					li_timeset.setVisibility(View.GONE);
					li_TimeDate.setVisibility(View.GONE);
				}

				else if (v.getId() == R.id.btn_spk || v.getId() == R.id.iv_spk) {
					MENU_STATUS = TYPE_SPEAKER;
					btn_spk.setBackgroundResource(R.drawable.menu_n);
					iv_spk.setImageResource(R.drawable.menu02_skset_n);
					fr_spk.setVisibility(View.VISIBLE);

					li01.setVisibility(View.GONE);
					fr_micset.setVisibility(View.GONE);
					li_lowdc.setVisibility(View.GONE);
					li_dateset.setVisibility(View.GONE);
					li_timeset.setVisibility(View.GONE);
					li_TimeDate.setVisibility(View.GONE);
				}

				else if (v.getId() == R.id.btn_lowdc
						|| v.getId() == R.id.iv_lowdc) {
					MENU_STATUS = TYPE_VOLTAGE;
					btn_lowdc.setBackgroundResource(R.drawable.menu_n);
					iv_lowdc.setImageResource(R.drawable.menu03_lowdc_n);

					li01.setVisibility(View.GONE);
					fr_micset.setVisibility(View.GONE);
					fr_spk.setVisibility(View.GONE);
					li_dateset.setVisibility(View.GONE);
					li_timeset.setVisibility(View.GONE);
					li_TimeDate.setVisibility(View.GONE);

					li_lowdc.setVisibility(View.VISIBLE);
				}

				else if (v.getId() == R.id.btn_timeset
						|| v.getId() == R.id.iv_timeset) {
					// The time/date menu opens on the time tab, with the tab backgrounds and text
					// colours set as the time tab's click listener sets them.
					MENU_STATUS = TYPE_DATETIME_T;
					btn_timeset.setBackgroundResource(R.drawable.menu_n);
					iv_timeset.setImageResource(R.drawable.menu04_timeset_n);

					li01.setVisibility(View.GONE);
					fr_micset.setVisibility(View.GONE);
					fr_spk.setVisibility(View.GONE);
					li_lowdc.setVisibility(View.GONE);
					if (MENU_STATUS == TYPE_DATETIME_T) {
						menu_timeset.setBackgroundResource(R.drawable.tab2_left_n);
						menu_Dateset.setBackgroundResource(R.drawable.tab2_right_o);
						li_dateset.setVisibility(View.GONE);
						li_timeset.setVisibility(View.VISIBLE);
					} else {
						li_timeset.setVisibility(View.GONE);
						li_dateset.setVisibility(View.VISIBLE);
					}

					tv_timeset.setTextColor(Color.parseColor(colorO));
					tv_dateset.setTextColor(Color.parseColor(colorN));
					li_TimeDate.setVisibility(View.VISIBLE);
				}
				break;
			}
			}
			return true;
		}
	};

	/**
	 * View references filled in by initLayout. The public ones let outside code change labels and
	 * visibility directly.
	 */
	public FrameLayout fr_spk;

	ImageView icon_spk1;

	ImageView btn_spkUp, btn_spkDown;

	/* Btnset */
	FrameLayout btn_mic, btn_lowdc, btn_timeset, btn_spk;

	/**
	 * li01 is the main menu list, hidden whenever any sub-panel or tab opens.
	 */
	public LinearLayout li01, li_timeset, li_TimeDate, li_lowdc, li_dateset,
			li_front_back;

	/* tvset */
	public TextView tv_timeset, tv_dateset, tvmic;
	/* ImageView set */
	ImageView btn_micUp, btn_micDown, btn_lowdcUp, btn_lowdcDown,
			btn_timesetUp, btn_timesetDown, iv_lowdc, iv_mic, iv_spk,
			iv_timeset;

	ImageView icon_mic;

	/* Btnset */
	public FrameLayout fr_micset;
	/* textset */
	public TextView txt_lowdc, txt_timeset;

	/* txtarea */
	public TextView txt_UtcTime, txt_AmPm, txt_hour, txt_minute, txt_year,
			txt_month, txt_date;

	/**
	 * Tab images whose backgrounds swap between selected and unselected drawables when the time or
	 * date tab is chosen.
	 */
	ImageView menu_Dateset, menu_timeset;

	/**
	 * Step buttons of the clock editor, each matched by id in basicTouch.
	 */
	ImageView btn_UtcTimeup, btn_UtcTimeDown, btn_AmPmDown, btn_AmPmUp,
			btn_hourDown, btn_hourUp, btn_minuteUp, btn_minuteDown, btn_yaerUp,
			btn_yaerDown, btn_monthUp, btn_monthDown, btn_dateUp, btn_dateDown;
}
