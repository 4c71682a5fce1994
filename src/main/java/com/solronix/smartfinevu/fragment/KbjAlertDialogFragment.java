/*
 * Builds a fixed-size alert dialog that cannot be cancelled, with its message, button labels and
 * layout variant packed into the arguments Bundle by the static newInstance overloads through
 * setArgument. onCreate reads that Bundle back into fields and uses the stored MesgResType number
 * to decide how to load the message. onCreateView then inflates the layout, fills in the message
 * and shows or hides the buttons and the icon by dialog type. It also wires each of the three
 * buttons to the matching OnDialogButtonClick method, passing the fragment's tag.
 */
package com.solronix.smartfinevu.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solronix.smartfinevu.R;

public class KbjAlertDialogFragment extends DialogFragment {

    /**
     * Bundle keys. ARG_MESG holds the message in whatever form ARG_RES_TYPE names: a resource id,
     * a String or a CharSequence. ARG_TEXT holds the resource id of the secondary wait text.
     */
    private static final String ARG_FIRST_TEXT = "first_text";
    private static final String ARG_SECOND_TEXT = "second_text";
    private static final String ARG_THIRD_TEXT = "third_text";
    private static final String ARG_DIALOG_TYPE = "param_type";
    private static final String ARG_MESG = "mesg";
    private static final String ARG_TEXT = "msg";
    private static final String ARG_RES_TYPE = "type";

    public static final int TYPE_OK = 0;    // 확인 메시지창
    public static final int TYPE_OK_CANCEL = 1; // 확인/취소 메시지창
    public static final int TYPE_CHOOES = 2;    // 선택 메시지창
    /**
     * TYPE_DISCONNECT and TYPE_REGISTER each select a layout variant in onCreateView. A type with
     * no branch there leaves every button and the icon as the layout defines them.
     */
    public static final int TYPE_DISCONNECT = 3;
    public static final int TYPE_REGISTER = 4;
    public static final int TYPE_NONE = -1;

    private MesgResType  mResType;
    private String    mMesg;
    private String mText;
    /**
     * Read from the arguments Bundle in onCreate, so each dialog keeps its own spannable and gets
     * it back when restored.
     */
    private CharSequence mMesgSpannable;

    /**
     * Resource ids for the three button labels; 0 keeps the label from the layout.
     */
    private int mfirstTextId    = 0;
    private int msecondTextId   = 0;
    private int mthirdTextId    = 0;
    private int mDlgType;


    /**
     * Held only in this field and not in the arguments, so a recreated dialog has no listener
     * until setOnDialogButtonClick is called again.
     */
    private OnDialogButtonClick mClickListener = null;

    /**
     * Each callback receives the fragment's tag, so one listener can tell several dialogs apart.
     */
    public interface OnDialogButtonClick {
        void firstBtnClick(String tag);
        void secondBtnClick(String tag);
        void thirdBtnClick(String tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        // Dialog 밖을 터치해도 Dialog 사라지지 않음.
        setCancelable(false);

        // The stored number picks how ARG_MESG is read, and any value other than 0, 1 or 3 falls
        // to the spannable branch. A missing key reads as 0, which means resource-id mode.
        // getArguments() must not be null, so the fragment has to come from a newInstance
        // overload.
        if (getArguments().getInt(ARG_RES_TYPE) == MesgResType.RES_TYPE_INT.resType()) {
            mMesg =  getString(getArguments().getInt(ARG_MESG));
            mResType = MesgResType.RES_TYPE_INT;
        } else if (getArguments().getInt(ARG_RES_TYPE) == MesgResType.RES_TYPE_STRING.resType()) {
            mMesg = getArguments().getString(ARG_MESG);
            mResType = MesgResType.RES_TYPE_STRING;
        } else if(getArguments().getInt(ARG_RES_TYPE) == MesgResType.RES_TYPE_TEXT.resType()){
            // mText is set only in this branch, so every other mode leaves it null.
            mText = getString(getArguments().getInt(ARG_TEXT));
            mMesg = getArguments().getString(ARG_MESG);
            mResType = MesgResType.RES_TYPE_TEXT;
        } else {
            mMesgSpannable = getArguments().getCharSequence(ARG_MESG);
            mResType = MesgResType.RES_TYPE_SPANNABLE;
        }

        mDlgType = getArguments().getInt(ARG_DIALOG_TYPE);
        mfirstTextId = getArguments().getInt(ARG_FIRST_TEXT);
        msecondTextId = getArguments().getInt(ARG_SECOND_TEXT);
        mthirdTextId = getArguments().getInt(ARG_THIRD_TEXT);

    }

    @Override
    public void onResume(){
        super.onResume();
        // Overrides the window size with the alert_width and alert_height dimensions on every
        // resume, once the dialog window exists.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelOffset(R.dimen.alert_width), getResources().getDimensionPixelOffset(R.dimen.alert_height));
    }
    /**
     * The message is a string resource id, resolved with getString in onCreate.
     */
    public static KbjAlertDialogFragment newInstance(int id, int dialogType, int first, int second, int third) {
        return setArgument(MesgResType.RES_TYPE_INT, id, null, null, dialogType,0, first, second, third);
    }

    /**
     * mesg becomes the title text, and textId is the resource for the wait text shown by
     * TYPE_REGISTER.
     */
    public static KbjAlertDialogFragment newInstance(String mesg, int dialogType,int textId, int first, int second, int third) {
        return setArgument(MesgResType.RES_TYPE_TEXT, 0, mesg, null, dialogType, textId, first, second, third);
    }
    public static KbjAlertDialogFragment newInstance(String mesg, int dialogType, int first, int second, int third) {
        return setArgument(MesgResType.RES_TYPE_STRING, 0, mesg, null, dialogType,0, first, second, third);
    }

    public static KbjAlertDialogFragment newInstance(SpannableStringBuilder spannable, int dialogType, int first, int second, int third) {
        return setArgument(MesgResType.RES_TYPE_SPANNABLE, 0, null, spannable, dialogType,0, first, second, third);
    }

    /**
     * The only place that writes argument keys. The mode decides which message keys are written;
     * the dialog type and all three label ids are always written. For example, (resource id,
     * TYPE_OK, label id, 0, 0) stores mode 0, the id under ARG_MESG, dialog type 0 and labels id,
     * 0, 0.
     */
    private static KbjAlertDialogFragment setArgument(MesgResType resType, int id, String mesg, SpannableStringBuilder mSpannable, int dialogType, int text, int first, int second, int third) {
        KbjAlertDialogFragment fragment = new KbjAlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_RES_TYPE, resType.resType());
        switch (resType){
            case RES_TYPE_INT:
                bundle.putInt(ARG_MESG, id);
                break;
            case RES_TYPE_STRING:
                // ARG_TEXT is written here as well, but onCreate reads it only in text mode.
                bundle.putInt(ARG_TEXT,text);
                bundle.putString(ARG_MESG,mesg);
                break;
            case RES_TYPE_SPANNABLE:
                // The spannable is kept in the Bundle like the other messages.
                bundle.putCharSequence(ARG_MESG, mSpannable);
                break;
            case RES_TYPE_TEXT:
                bundle.putInt(ARG_TEXT, text);
                bundle.putString(ARG_MESG, mesg);
                break;
        }

        bundle.putInt(ARG_DIALOG_TYPE, dialogType);
        bundle.putInt(ARG_FIRST_TEXT, first);
        bundle.putInt(ARG_SECOND_TEXT, second);
        bundle.putInt(ARG_THIRD_TEXT, third);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_alert, container, false);

        TextView title = (TextView)view.findViewById(R.id.tv_alert_title);

        // append adds the CharSequence with its spans after whatever text the view already holds
        // from the layout.
        if (mResType == MesgResType.RES_TYPE_SPANNABLE) {
            title.append(mMesgSpannable);
        } else {
            // Looks up the same view as title, so the plain message also lands in the title view.
            TextView mesg = (TextView)view.findViewById(R.id.tv_alert_title);
            mesg.setText(mMesg);
            // Only the register variant shows the wait message view. In modes other than text,
            // mText is null and the view ends up empty.
            if(this.mDlgType == TYPE_REGISTER){
                ((TextView)view.findViewById(R.id.tv_progress_register)).setText(mText);
            }
        }

        final Button first = view.findViewById(R.id.btn_alert_first);
        final Button second = view.findViewById(R.id.btn_alert_second);
        final Button third = view.findViewById(R.id.btn_alert_third);
        final ImageView iv = view.findViewById(R.id.icon_disconnect);
        final TextView waitMessage = (TextView)view.findViewById(R.id.tv_progress_register);
        // Each type hides what it does not use. TYPE_OK keeps the first button, TYPE_OK_CANCEL the
        // first two and TYPE_NONE no buttons. TYPE_DISCONNECT keeps the first button plus the
        // icon, and TYPE_REGISTER the first two plus the wait message.
        if (mDlgType == TYPE_OK) {
            second.setVisibility(View.GONE);
            third.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
        } else if (mDlgType == TYPE_OK_CANCEL) {
            third.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
        } else if(TYPE_NONE == mDlgType){
            first.setVisibility(View.GONE);
            second.setVisibility(View.GONE);
            third.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
        } else if(mDlgType == TYPE_DISCONNECT){
            second.setVisibility(View.GONE);
            third.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
            title.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        } else if(mDlgType == TYPE_REGISTER){
            title.setTextColor(Color.parseColor("#FF7705"));
            title.setGravity(Gravity.CENTER);
            // Padding values are in pixels, not density-independent units.
            title.setPadding(0,0,0,95);
            title.setTextSize(27.0f);
            title.setTypeface(null, Typeface.NORMAL);
            waitMessage.setVisibility(View.VISIBLE);
            third.setVisibility(View.GONE);
            iv.setVisibility(View.GONE);
        }


        // Label ids above 0 replace the layout's text; the 0 the caller passes for an unused
        // button leaves it unchanged.
        if (mfirstTextId > 0) {
            first.setText(getString(mfirstTextId));
        }

        if (msecondTextId > 0) {
            second.setText(getString(msecondTextId));
        }

        if (mthirdTextId > 0) {
            third.setText(getString(mthirdTextId));
        }

        // Clicks are forwarded only when a listener is set. Nothing here dismisses the dialog, so
        // closing it is up to the listener.
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.firstBtnClick(getTag());
                }

            }
        });

        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.secondBtnClick(getTag());
                }

            }
        });

        third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.thirdBtnClick(getTag());
                }

            }
        });
        return view;
    }

    // button Listener 지정
    public void setOnDialogButtonClick(OnDialogButtonClick listener) {
        mClickListener = listener;
    }

    /**
     * Numbers stored under ARG_RES_TYPE and compared in onCreate, so each value must stay
     * distinct.
     */
    private enum MesgResType{
        RES_TYPE_INT(0),
        RES_TYPE_STRING(1),
        RES_TYPE_SPANNABLE(2),
        RES_TYPE_TEXT(3);

        private final int resType;
        MesgResType(int type){
            this.resType = type;
        }
        public int resType() {
            return resType;
        }
    }

}
