/*
 * Builds a settings panel by inflating layout_highset into this LinearLayout and wiring one shared
 * touch listener to its menu buttons and arrow buttons. Pressing a menu button swaps its drawables
 * to the pressed look. Releasing it restores them, hides li02 and leaves exactly one of the panels
 * fr_touch1, fr_touch2 and fr_touch3 visible. Three arrow pairs step the counters Touchset1,
 * Touchset2 and Touchset3 through a wrapping range, and each step redraws the matching icon and
 * label through settingValue_Sensititvity. settingValue_setText turns stored indices into
 * resolution and frame-rate labels for callers.
 */
package com.solronix.smartfinevu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.smartfinevu.Data.ConfigData;
import com.solronix.smartfinevu.R;

public class Setting_high extends LinearLayout {

    private Context mContext = null;
    private ConfigData configData;

    public int MENU_STATUS =0;

    /**
     * Type codes for settingValue_setText and settingValue_Sensititvity. Only TYPE_RESOLUTIO,
     * TYPE_B_RESOLUTIO and TYPE_FRAME have cases in the first, and only TYPE_SENSITIVITY and
     * TYPE_SENSITIVITY_M in the second, so passing any other code leaves the views unchanged.
     */
    public static final int TYPE_RESOLUTIO =2000;
    public static final int TYPE_RESOLUTIO_F =2001;
    public static final int TYPE_RESOLUTIO_B =2002;
    public static final int TYPE_B_RESOLUTIO =2003;

    public static final int TYPE_FRAME =2100;
    public static final int TYPE_FRAME_F =2101;
    public static final int TYPE_FRAME_B =2102;


    public static final int TYPE_SENSITIVITY =2200;
    public static final int TYPE_SENSITIVITY_TYPE1 =2201;
    public static final int TYPE_SENSITIVITY_TYPE2 =2202;
    public static final int TYPE_SENSITIVITY_TYPE3 =2203;
    public static final int TYPE_SENSITIVITY_M =2300;

    /**
     * Hidden whenever any of the three menu buttons is released; nothing in this class makes it
     * visible again.
     */
    public LinearLayout li02;

    public FrameLayout btn_resolution;
    public ImageView iv_resolution;

    public FrameLayout btn_frameset;
    public ImageView iv_frameset;

    public FrameLayout btn_touch;
    public ImageView iv_touch;

    /**
     * The ACTION_UP branch of basicTouch keeps exactly one of these three panels visible, chosen
     * by which menu button was released.
     */
    public FrameLayout fr_touch1;
    public FrameLayout fr_touch2;
    public FrameLayout fr_touch3;

    public ImageView btn_touchUp;
    public ImageView btn_touchDown;
    public ImageView icon_touch1;

    public ImageView btn_touchUp2;
    public ImageView btn_touchDown2;
    public ImageView icon_touch2;

    public ImageView btn_touchUp3;
    public ImageView btn_touchDown3;
    public ImageView icon_touch3;

    public TextView txt_sensitivity1;
    public TextView txt_sensitivity2;
    public TextView txt_sensitivity3;

    public TextView F_drive; //주행
    public TextView F_park; //주차
    public TextView B_drive; //주행
    public TextView B_park; //주차

    public TextView F_drivetxt; //주행
    public TextView F_parktxt; //주차
    public TextView B_drivetxt; //주행
    public TextView B_parktxt; //주차

    TextView tv_back;
    TextView tv_front;
    TextView tv_frameF;
    TextView tv_frameB;

    public TextView tv_touch1;
    public TextView tv_touch2;
    public TextView tv_touch3;

    String colorO = "#FF5F13";
    String colorN = "#8693a8";

    public int FdriveCount =1;
    public int FparkingCount =1;
    public int BdriveCount =1;
    public int BparkingCount =1;

    public int Fdrive_FCount =2;
    public int FParking_FCount =2;
    public int Fdrive_BCount =3;
    public int FParking_BCount =3;

    /**
     * Current sensitivity indices: Touchset1 and Touchset3 run 0..5 under TYPE_SENSITIVITY, and
     * Touchset2 runs 0..4 under TYPE_SENSITIVITY_M. initLayout does not draw them, so the icons
     * and labels show the layout's own content until an arrow is pressed or a caller calls
     * settingValue_Sensititvity.
     */
    public int Touchset1 =3;
    public int Touchset2 =2;
    public int Touchset3 =3;

    /**
     * Set to true by every arrow press and never set back to false in this class, so once true it
     * stays true until a caller clears it.
     */
    public boolean Highmenu = false;

    /**
     * Both constructors build the child views at once, so the public view fields have been looked
     * up before construction returns.
     */
    public Setting_high(Context context) {
        super(context);
        mContext = context;
        initLayout();
    }

    public Setting_high(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initLayout();
    }

    protected void initLayout() {

        // Inflated with a null root, so the layout's own root layout params are dropped; the next
        // line supplies MATCH_PARENT in both directions instead.
        LinearLayout layout =(LinearLayout) inflate(mContext, R.layout.layout_highset, null);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setVisibility(View.VISIBLE);
        addView(layout);
        // These lookups must come after addView, because findViewById searches this view's own
        // hierarchy and the inflated views only join it once added.
        li02 = (LinearLayout)findViewById(R.id.lineT);

        btn_resolution = (FrameLayout) findViewById(R.id.btn_resolution);
        // One listener instance serves every registered view and tells them apart by view id.
        btn_resolution.setOnTouchListener(basicTouch);

        iv_resolution = (ImageView) findViewById(R.id.iv_resolution);
        iv_resolution.setOnTouchListener(basicTouch);

        btn_frameset = (FrameLayout) findViewById(R.id.btn_frameset);
        btn_frameset.setOnTouchListener(basicTouch);
        iv_frameset = (ImageView) findViewById(R.id.iv_frameset);

        btn_touch = (FrameLayout) findViewById(R.id.btn_touch);
        iv_touch =(ImageView) findViewById(R.id.iv_touch);
        fr_touch1 =(FrameLayout) findViewById(R.id.fr_touch1);
        fr_touch2 =(FrameLayout) findViewById(R.id.fr_touch2);
        fr_touch3 =(FrameLayout) findViewById(R.id.fr_touch3);


        icon_touch1 = (ImageView) findViewById(R.id.icon_touch);
        btn_touchDown= (ImageView) findViewById(R.id.btn_touchDown);
        btn_touchDown2= (ImageView) findViewById(R.id.btn_touchDown2);
        btn_touchDown3= (ImageView) findViewById(R.id.btn_touchDown3);

        btn_touchUp = (ImageView) findViewById(R.id.btn_touchUp);
        btn_touchUp2 = (ImageView) findViewById(R.id.btn_touchUp2);
        btn_touchUp3= (ImageView) findViewById(R.id.btn_touchUp3);

        icon_touch2= (ImageView) findViewById(R.id.icon_touch2);
        icon_touch3= (ImageView) findViewById(R.id.icon_touch3);

        txt_sensitivity1 = (TextView) findViewById(R.id.txt_sensitivity1);
        txt_sensitivity2 = (TextView) findViewById(R.id.txt_sensitivity2);
        txt_sensitivity3 = (TextView) findViewById(R.id.txt_sensitivity3);

        // An arrow button only changes its value if it carries this listener.
        btn_touch.setOnTouchListener(basicTouch);
        btn_touchDown.setOnTouchListener(basicTouch);
        btn_touchUp.setOnTouchListener(basicTouch);
        btn_touchDown2.setOnTouchListener(basicTouch);
        btn_touchUp2.setOnTouchListener(basicTouch);
        btn_touchDown3.setOnTouchListener(basicTouch);
        btn_touchUp3.setOnTouchListener(basicTouch);

    }

    /**
     * Writes the label for a stored index. TYPE_RESOLUTIO maps 0..2, TYPE_B_RESOLUTIO 0..1 and
     * TYPE_FRAME 0..4 to string resources; for example, TYPE_FRAME with 2 sets setting_30fps. An
     * index outside its range or an unhandled type leaves textView as it was.
     */
    public void settingValue_setText(int type, int value, TextView textView) {
        switch (type) {
            case TYPE_B_RESOLUTIO:
                switch (value){
                    case 0:
                        textView.setText(R.string.setting_1080p);
                        break;
                    case 1:
                        textView.setText(R.string.setting_702p);
                        break;

                }
                break;
            case TYPE_RESOLUTIO :
                switch (value){
                    case 0:
                        textView.setText(R.string.setting_1440p);
                        break;
                    case 1:
                        textView.setText(R.string.setting_1296p);
                        break;
                    case 2:
                        textView.setText(R.string.setting_1080p);
                        break;

                }
                break;

            case TYPE_FRAME:
                        switch(value) {
                            case 0:
                                textView.setText(R.string.setting_60fps);
                                break;
                            case 1:
                                textView.setText(R.string.setting_45fps);
                                break;
                            case 2:
                                textView.setText(R.string.setting_30fps);
                                break;
                            case 3:
                                textView.setText(R.string.setting_15fps);
                                break;
                            case 4:
                                textView.setText(R.string.setting_1fps);
                                break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the label and the icon background for a sensitivity index. TYPE_SENSITIVITY takes 0..5
     * and maps them one to one onto set0..set5, so value 3 gives setting_touch_set3 and
     * icon_set03. An index outside the range, or any other type, changes neither view.
     */
    public void settingValue_Sensititvity(int type, int value,ImageView mImg, TextView text) {
        switch (type) {
            case TYPE_SENSITIVITY:
                switch (value){
                case 0: //level 0
                    text.setText(R.string.setting_touch_set0);
                    mImg.setBackgroundResource(R.drawable.icon_set00);
                    break;
                case 1: //level1
                    text.setText(R.string.setting_touch_set1);
                    mImg.setBackgroundResource(R.drawable.icon_set01);
                    break;
                    case 2: //level2
                        text.setText(R.string.setting_touch_set2);
                        mImg.setBackgroundResource(R.drawable.icon_set02);
                        break;

                    case 3: //level 3
                        text.setText(R.string.setting_touch_set3);
                        mImg.setBackgroundResource(R.drawable.icon_set03);
                        break;
                    case 4: //level 4
                        text.setText(R.string.setting_touch_set4);
                        mImg.setBackgroundResource(R.drawable.icon_set04);
                        break;
                    case 5: //level5
                        text.setText(R.string.setting_touch_set5);
                        mImg.setBackgroundResource(R.drawable.icon_set05);
                        break;
                }
                break;
            case TYPE_SENSITIVITY_M: // values 0..4 map to levels 1..5
                switch (value){
                    // Unlike TYPE_SENSITIVITY, this scale has no level-0 resource.
                    case 0:
                        text.setText(R.string.setting_touch_set1);
                        mImg.setBackgroundResource(R.drawable.icon_set01);
                        break;
                    case 1 :
                        text.setText(R.string.setting_touch_set2);
                        mImg.setBackgroundResource(R.drawable.icon_set02);
                        break;
                    case 2 :
                        text.setText(R.string.setting_touch_set3);
                        mImg.setBackgroundResource(R.drawable.icon_set03);
                        break;
                    case 3 :
                        text.setText(R.string.setting_touch_set4);
                        mImg.setBackgroundResource(R.drawable.icon_set04);
                        break;
                    case 4:
                        text.setText(R.string.setting_touch_set5);
                        mImg.setBackgroundResource(R.drawable.icon_set05);
                        break;

                }
                break;
        }
    }

    /**
     * Every path returns true, which consumes the event; a view that consumed ACTION_DOWN is what
     * receives the matching ACTION_UP.
     */
    private OnTouchListener basicTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // 해상도
                    if (v.getId() == R.id.btn_resolution || v.getId() == R.id.iv_resolution) {
                        // Pressed look: the _c drawables replace the _n ones until ACTION_UP
                        // restores them.
                        btn_resolution.setBackgroundResource(R.drawable.menu_c);
                        iv_resolution.setImageResource(R.drawable.menu01_drivingimpact_c);
                        return true;
                    }

                    // 프레임
                    if (v.getId() == R.id.btn_frameset || v.getId() == R.id.iv_frameset) {
                        btn_frameset.setBackgroundResource(R.drawable.menu_c);
                        iv_frameset.setImageResource(R.drawable.menu02_parkingimpact_c);
                        return true;
                    }

                    // Like the two checks above, this returns right after changing drawables, so a
                    // menu press never reaches the arrow checks.
                    if (v.getId() == R.id.btn_touch || v.getId() == R.id.iv_touch) {
                        btn_touch.setBackgroundResource(R.drawable.menu_c);
                        iv_touch.setImageResource(R.drawable.menu03_parkingmotion_c);
                        return true;
                    }

                    // up/down buttons cycle the level, wrapping around at both ends
                    if(v.getId() == R.id.btn_touchUp){
                        // Example: from 5, one press gives 0 and shows setting_touch_set0. Every
                        // branch returns at once, so no later id check runs. Only 5 is tested
                        // here, so a value above 5 set from outside keeps climbing and, having no
                        // case, leaves the display unchanged.
                        if(Touchset1 == 5 ){
                            Touchset1 = 0;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset1,icon_touch1,txt_sensitivity1);
                            return true;
                        }else{
                            Touchset1 = Touchset1+1;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset1,icon_touch1,txt_sensitivity1);
                            return true;
                        }
                    }
                    // Example: from the starting value 3, one press gives 2 and shows
                    // setting_touch_set2 with icon_set02.
                    if(v.getId() == R.id.btn_touchDown){
                        if(Touchset1 == 0 ){
                            Touchset1 = 5;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset1,icon_touch1,txt_sensitivity1);
                            return true;
                        }else{
                            Touchset1 = Touchset1-1;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset1,icon_touch1,txt_sensitivity1);
                            return true;
                        }
                    }

                    // Touchset2 uses the shorter 0..4 range to match TYPE_SENSITIVITY_M, so its
                    // wrap points are 4 and 0. From 4, an up press gives 0, which displays level
                    // 1.
                    if(v.getId() == R.id.btn_touchUp2){
                        if(Touchset2 == 4 ){
                            Touchset2 = 0;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY_M,Touchset2,icon_touch2,txt_sensitivity2);
                            return true;
                        }else{
                            Touchset2 = Touchset2+1;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY_M,Touchset2,icon_touch2,txt_sensitivity2);
                            return true;
                        }
                    }

                    if(v.getId() == R.id.btn_touchDown2){
                        if(Touchset2 == 0 ){
                            Touchset2 = 4;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY_M,Touchset2,icon_touch2,txt_sensitivity2);
                            return true;
                        }else{
                            Touchset2 = Touchset2-1;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY_M,Touchset2,icon_touch2,txt_sensitivity2);
                            return true;
                        }
                    }

                    // Same 0..5 stepping as Touchset1, drawn into icon_touch3 and
                    // txt_sensitivity3.
                    if(v.getId() == R.id.btn_touchUp3){
                        if(Touchset3 == 5 ){
                            Touchset3 = 0;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset3,icon_touch3,txt_sensitivity3);
                            return true;
                        }else{
                            Touchset3 = Touchset3+1;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset3,icon_touch3,txt_sensitivity3);
                            return true;
                        }
                    }

                    if(v.getId() == R.id.btn_touchDown3){
                        if(Touchset3 == 0 ){
                            Touchset3 = 5;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset3,icon_touch3,txt_sensitivity3);
                            return true;
                        }else{
                            Touchset3 = Touchset3-1;
                            Highmenu = true;
                            settingValue_Sensititvity(TYPE_SENSITIVITY,Touchset3,icon_touch3,txt_sensitivity3);
                            return true;
                        }
                    }


                    // Reached when a registered view matches none of the id checks above; the
                    // event is still consumed.
                    return true;
                // Delivered to the view that consumed ACTION_DOWN even if the finger has moved off
                // it, so the panel switch happens on any release.
                case MotionEvent.ACTION_UP:

                    if (v.getId() == R.id.btn_resolution || v.getId() == R.id.iv_resolution) {
                        btn_resolution.setBackgroundResource(R.drawable.menu_n);
                        iv_resolution.setImageResource(R.drawable.menu01_drivingimpact_n);
                        // Resolution shows fr_touch3. The three id checks are mutually exclusive,
                        // so each release runs at most one block.
                        li02.setVisibility(View.GONE);
                        fr_touch3.setVisibility(View.VISIBLE);
                        fr_touch1.setVisibility(View.GONE);
                        fr_touch2.setVisibility(View.GONE);

                    }
                    // The frame menu shows fr_touch2 and hides the other two panels.
                    if (v.getId() == R.id.btn_frameset || v.getId() == R.id.iv_frameset) {
                            btn_frameset.setBackgroundResource(R.drawable.menu_n);
                            iv_frameset.setImageResource(R.drawable.menu02_parkingimpact_n);

                            li02.setVisibility(View.GONE);

                            fr_touch1.setVisibility(View.GONE);
                            fr_touch2.setVisibility(View.VISIBLE);
                            fr_touch3.setVisibility(View.GONE);
                    }

                    // The touch menu shows fr_touch1 and hides the other two panels.
                    if (v.getId() == R.id.btn_touch || v.getId() == R.id.iv_touch) {

                        btn_touch.setBackgroundResource(R.drawable.menu_n);
                        iv_touch.setImageResource(R.drawable.menu03_parkingmotion_n);

                        li02.setVisibility(View.GONE);
                        fr_touch1.setVisibility(View.VISIBLE);
                        fr_touch2.setVisibility(View.GONE);
                        fr_touch3.setVisibility(View.GONE);

                    }

                    return true;
            }
            // Any other action, such as ACTION_MOVE or ACTION_CANCEL, ends here. After a cancel,
            // the pressed drawables set on DOWN stay in place.
            return true;
       }
    };


}
