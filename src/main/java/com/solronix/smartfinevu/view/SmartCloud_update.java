/*
 * Inflates layout_smartcloud_update, adds it as this LinearLayout's child and keeps its li_finevu
 * view in a public field for callers. Both constructors do this at once.
 */
package com.solronix.smartfinevu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solronix.smartfinevu.R;

public class SmartCloud_update extends LinearLayout{
    private Context mContext = null;
    public LinearLayout li_finevu;

    public SmartCloud_update(Context context) {
        super(context);
        mContext = context;
        initLayout();
    }

    public SmartCloud_update(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initLayout();
    }

    protected void initLayout() {

        // A null root drops the layout's own root params, so explicit MATCH_PARENT params are set
        // next.
        LinearLayout layout =(LinearLayout) inflate(mContext, R.layout.layout_smartcloud_update, null);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setVisibility(View.VISIBLE);
        addView(layout);

        // Looked up after addView, when the inflated views are part of this view's hierarchy.
        li_finevu = (LinearLayout)findViewById(R.id.li_finevu);

    }
}
