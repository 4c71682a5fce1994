/*
 * Runs a settings panel where the user picks a memory type (0, 1 or 2) and, within that type, one
 * ratio icon chosen by the index MemoryCount. The down and up arrows cycle the type through
 * settingValue_setText, which also moves the index to the first one of that type's group. The left
 * and right arrows step the index within the current group through decreaseMemory and
 * increaseMemory, wrapping at the group ends. settingValue_setText and settingValue_icon call each
 * other to keep the label, the icon, sMemory and MemoryCount in agreement, and each passes false
 * so the other does not call back.
 */
package com.solronix.smartfinevu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronix.smartfinevu.R;

public class Setting_etc extends LinearLayout
{
    /**
     * Kept so that initLayout can inflate the layout with it.
     */
    private Context mContext;

    /**
     * Selector for settingValue_setText; with any other type that method does nothing.
     */
    public static final int TYPE_MEMORY = 4004;
    /**
     * Selector for settingValue_icon; with any other type that method does nothing.
     */
    public static final int TYPE_RATIO  = 4005;

    public LinearLayout li_memory;
    public TextView tv_memory;
    ImageView iv_ratio;
    ImageView memory_Down, memory_Up, ratio_left, ratio_right;
    /**
     * Set to true by every arrow press handled below; nothing in this class sets it back to false.
     */
    public boolean etcmenu = false;
    // 0-3: memory type 0, 4-7: memory type 1, 8-9: memory type 2
    public int MemoryCount =0;
	/**
	 * Current memory type, 0 to 2. settingValue_icon sets it from MemoryCount, so the two match
	 * after each redraw; the step methods treat any value other than 0 or 1 as type 2.
	 */
	int sMemory = 0;

    /**
     * Both constructors store the context before calling initLayout, because inflating needs it.
     */
    public Setting_etc(Context context)
    {
        super(context);
        mContext = context;
        initLayout();
    }

    public Setting_etc(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initLayout();
    }

    /**
     * Inflates layout_etcview as the single child filling this view, looks up the label, the icon
     * and the four arrows, and attaches EtcTouch to each arrow.
     */
    private void initLayout()
    {
        LinearLayout linear = (LinearLayout)inflate(mContext, R.layout.layout_etcview,null);
        linear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        linear.setVisibility(VISIBLE);
        // The inflated tree must be attached before the lookups below, since findViewById searches
        // only this view's own hierarchy and inflate was given a null root.
        addView(linear);
        li_memory = (LinearLayout) findViewById(R.id.li_memory);
        tv_memory = (TextView)findViewById(R.id.tv_memory);
        iv_ratio = (ImageView)findViewById(R.id.iv_ratio);
        memory_Down = (ImageView)findViewById(R.id.memory_Down);
        memory_Up = (ImageView)findViewById(R.id.memory_Up);
        ratio_left = (ImageView)findViewById(R.id.btn_ratio_left);
        ratio_right = (ImageView)findViewById(R.id.btn_ratio_right);

        memory_Down.setOnTouchListener(EtcTouch);
        memory_Up.setOnTouchListener(EtcTouch);

        ratio_left.setOnTouchListener(EtcTouch);
        ratio_right.setOnTouchListener(EtcTouch);
    }
    /**
     * One listener serves all four arrows and tells them apart by view id.
     */
    private View.OnTouchListener EtcTouch = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the initial press acts, so one touch changes a value once; moves and releases
            // return false.
            if(event.getAction() != MotionEvent.ACTION_DOWN) return false;

            // Down cycles the type 0 -> 2 -> 1 -> 0; passing set true also resets MemoryCount to
            // the group start, for example type 1 gives index 4.
            if(v.getId() ==R.id.memory_Down){
				if(sMemory == 0)
				{
					sMemory = 2;
					etcmenu = true;
					settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,true);
				}else if(sMemory == 1)
				{
					etcmenu = true;
					sMemory--;
					settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,true);										
				}else
				{
					etcmenu = true;
					sMemory--;
					settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,true);					
				}
            }
            // Up cycles the type 0 -> 1 -> 2 -> 0. Neither memory branch returns here, so both
            // fall through to the final return false and the press is not reported as consumed.
            if(v.getId() ==R.id.memory_Up){
				if(sMemory == 2)
				{
					etcmenu = true;
					sMemory = 0;
					settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,true);
				}else if(sMemory == 1)
				{
					etcmenu = true;
					sMemory++;
					settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,true);										
				}else
				{
					etcmenu = true;
					sMemory++;
					settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,true);					
				}
            }
            // The ratio arrows step MemoryCount within the group of the current sMemory and return
            // true, which consumes the press.
            if(v.getId() ==R.id.btn_ratio_left){
                etcmenu = true;
                decreaseMemory(MemoryCount);
                return true;
            }
            if(v.getId() ==R.id.btn_ratio_right){
                etcmenu = true;
                increaseMemory(MemoryCount);
                return true;
            }
            return false;
        }
    };
    /**
     * Shows the label for memory type value, which must be 0, 1 or 2; any other value changes
     * nothing. It then redraws the ratio icon for the current MemoryCount.
     */
    public void settingValue_setText(int type, int value, TextView tv, boolean set)
    {
        // With set true, MemoryCount moves to the group's first index (0, 4 or 8); with set false
        // it is kept, so the icon is drawn for the stored index and settingValue_icon then sets
        // sMemory from it. Example: value 1 with set true gives MemoryCount 4, the label
        // setting_type1 and the icon img_memory_7030_01.
        if(type == TYPE_MEMORY)
        {
            switch(value)
            {
                case 0:
                	if(set)
                		MemoryCount = 0;
                    tv.setText(R.string.setting_type0);
					settingValue_icon(TYPE_RATIO, MemoryCount, false);                    
					break;
                case 1:
                	if(set)
                		MemoryCount = 4;
                    tv.setText(R.string.setting_type1);
					settingValue_icon(TYPE_RATIO, MemoryCount, false);                    
                    break;
                case 2:
                	if(set)
                		MemoryCount = 8;
                    tv.setText(R.string.setting_type2);
					settingValue_icon(TYPE_RATIO, MemoryCount, false);                    
                    break;
            }
        }
    }
    /**
     * Maps index value (0..9) to its icon and sets sMemory to the matching type: 0-3 gives 0, 4-7
     * gives 1, 8-9 gives 2. An index outside 0..9 leaves both the icon and sMemory unchanged.
     */
    public void settingValue_icon(int type, int value,boolean setTxt)
    {
        // With setTxt true, each case also refreshes the label through settingValue_setText with
        // set false, which redraws the same icon without changing MemoryCount. Example: index 6
        // sets sMemory to 1 and draws img_memory_7030_03.
        if(type == TYPE_RATIO)
        {
            switch(value)
            {
                case 0:
					sMemory = 0;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_3070_01);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 1:
					sMemory = 0;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_3070_02);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 2:
					sMemory = 0;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_3070_03);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 3:
					sMemory = 0;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_3070_04);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 4:
					sMemory = 1;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_7030_01);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 5:
					sMemory = 1;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_7030_02);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 6:
					sMemory = 1;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_7030_03);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 7:
					sMemory = 1;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_7030_04);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 8:
					sMemory =2;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_100_02);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
                case 9:
					sMemory = 2;
                    iv_ratio.setBackgroundResource(R.drawable.img_memory_100_01);
                    if(setTxt)
                        settingValue_setText(TYPE_MEMORY, sMemory, tv_memory,false);                    
                    break;
            }
        }
    }

    /**
     * Adds one to MemoryCount and, when the result leaves the group of sMemory, wraps it to the
     * group start before redrawing. Example: type 1 at index 7 becomes 8, which is outside 4..7,
     * so it resets to 4. An index that began outside the group is pulled in the same way: type 1
     * at index 0 becomes 1, then 4.
     */
    public void increaseMemory(int Memroy)
    {
		if(sMemory == 0)
		{
			MemoryCount++;
			if ( MemoryCount <= 3 )
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			else
			{
				MemoryCount = 0;
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			}
		}else if(sMemory == 1)
		{
			MemoryCount++;
			if ( 4<= MemoryCount && MemoryCount <= 7)
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			else
			{
				MemoryCount = 4;
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			}			
		}else
		{
			MemoryCount++;
			if ( 8<= MemoryCount && MemoryCount <= 9)
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			else
			{
				MemoryCount = 8;
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			}
		}

    }

    /**
     * Subtracts one from MemoryCount and, when the result leaves the group, wraps it to the
     * group's last index before redrawing. Example: type 2 at index 8 becomes 7, which fails 8..9,
     * so it is set to 9.
     */
    public void decreaseMemory(int Memroy)
    {
		if(sMemory == 0)
		{
			MemoryCount--;
			// The lower bound is needed because stepping down from index 0 gives -1; that fails
			// the check and wraps to 3.
			if ( MemoryCount >= 0 && MemoryCount <= 3)
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			else
			{
				MemoryCount = 3;
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			}			
		}else if(sMemory == 1)
		{
			MemoryCount--;
			if ( 4<= MemoryCount && MemoryCount <= 7)
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			else
			{
				MemoryCount = 7;
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			}			
		}else
		{
			MemoryCount--;
			if ( 8<= MemoryCount && MemoryCount <= 9)
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			else
			{
				MemoryCount = 9;
				settingValue_icon(TYPE_RATIO, MemoryCount, false);
			}			
		}
    }
}
