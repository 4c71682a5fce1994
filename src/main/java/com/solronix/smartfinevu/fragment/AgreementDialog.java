/*
 * Shows a consent dialog with eight individual checkboxes and a select-all box. It keeps the agree
 * button enabled only while the four required boxes are ticked, and stores consent flags through
 * PrefManager. onCreate inflates the layout, looks up the buttons, wires every checkbox and then
 * attaches the listeners passed to the constructor. Some click handlers write their own preference
 * key as the user toggles boxes. The public setAgree and setDisagree methods write the final set
 * of keys from the box states or clear them all.
 */
package com.solronix.smartfinevu.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solronix.smartfinevu.R;
import com.solronix.smartfinevu.common.PrefManager;

public class AgreementDialog extends Dialog {
    private TextView mTitleView;
    private TextView mContentView;
    public Button mbtnAgree;
    public Button mbtnDisAgree;
    private Button mbtnShowAgreement;
    private CheckBox mcbAll;
    private CheckBox mcbAgree_Personal_1;
    private CheckBox mcbAgree_Personal_2;
    private CheckBox mcbAgree_Personal_3;
    private CheckBox mcbAgree_Location;
    private CheckBox mcbAgree_Age14;
    private CheckBox mcbSel;
    private CheckBox mcbBenefit;
    private CheckBox mcbNight;
    private TextView mtvTitle;
    private boolean mAgreementChecking = false;

    /**
     * Caller-supplied handlers are kept here until onCreate, because the buttons they attach to
     * exist only after setContentView.
     */
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;
    private View.OnClickListener mShowAgreementClickListener;
    private Context mContext;
    protected PrefManager prefManager;

    /**
     * Uses the platform translucent no-title theme, so the dialog layout draws over the current
     * screen without a window title. singleListener goes to the agree button, rightListener to the
     * disagree button and showAgreementListener to the show-agreement button.
     */
    public AgreementDialog(Context context, PrefManager prefManager, View.OnClickListener singleListener, View.OnClickListener rightListener, View.OnClickListener showAgreementListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = context;
        this.prefManager = prefManager;
        this.mLeftClickListener = singleListener;
        this.mRightClickListener = rightListener;
        this.mShowAgreementClickListener = showAgreementListener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        // The view lookups must follow setContentView. setClickListener must come last because it
        // dereferences the button fields that setLayout fills.
        setLayout();

        init_AgreementUI();
        setClickListener(mLeftClickListener, mRightClickListener, mShowAgreementClickListener);
    }

    /**
     * With both listeners present, each button gets its own. With only the left one, only the
     * agree button is wired. With a null left listener, neither button is wired. The
     * show-agreement button is wired separately from the other two.
     */
    private void setClickListener(final View.OnClickListener leftListener, final View.OnClickListener rightListener, final View.OnClickListener showAgreementListener) {
        if (leftListener != null && rightListener != null) {
            this.mbtnAgree.setOnClickListener(leftListener);
            this.mbtnDisAgree.setOnClickListener(rightListener);
        } else if (leftListener != null && rightListener == null) {
            this.mbtnAgree.setOnClickListener(leftListener);
        }
        if(showAgreementListener != null) {
            this.mbtnShowAgreement.setOnClickListener(showAgreementListener);
        }
    }

    private void setLayout() {
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mContentView = (TextView) findViewById(R.id.tv_alert_title);
        mbtnAgree = (Button) findViewById(R.id.btn_agree);
        mbtnAgree.setClickable(true);
        // Starts disabled; only checkAgreement or the select-all handler enables it, once the
        // required boxes are ticked.
        mbtnAgree.setEnabled(false);
        mbtnDisAgree = (Button) findViewById(R.id.btn_disagree);
        mbtnShowAgreement = (Button) findViewById(R.id.btn_show_agreement);
    }

    private void init_AgreementUI() {
        // The stored push agreement only swaps the title text. It does not pre-tick any box, and
        // every box is reset to unchecked below.
        boolean agree = prefManager.getBoolean("PREF_KEY_AGREE_PUSH", false);
        if (agree == true) {
            mtvTitle = (TextView) findViewById(R.id.tv_title);
            mtvTitle.setText(R.string.agree_title2);
        }
        // 전체 선택
        mcbAll = (CheckBox) findViewById(R.id.check_allow_all);
        mcbAll.setClickable(true);
        // This handler refers to boxes that are assigned further down. That works because a click
        // can only arrive after init_AgreementUI has returned and every field is set.
        mcbAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ticking select-all ticks every box and enables agree directly; unticking it
                // clears all of them, required ones included, so agree is disabled and dimmed to
                // 0.7 alpha. setChecked does not fire the boxes' click listeners, so none of their
                // preference writes happen here.
                if (mcbAll.isChecked()) {
                    mcbAgree_Personal_1.setChecked(true);
                    mcbAgree_Personal_2.setChecked(true);
                    mcbAgree_Personal_3.setChecked(true);
                    mcbAgree_Location.setChecked(true);
                    mcbAgree_Age14.setChecked(true);
                    mcbSel.setChecked(true);
                    mcbBenefit.setChecked(true);
                    mcbNight.setChecked(true);
                    mbtnAgree.setEnabled(true);
                    mbtnAgree.setAlpha(1.0f);
                } else {
                    mcbAgree_Personal_1.setChecked(false);
                    mcbAgree_Personal_2.setChecked(false);
                    mcbAgree_Personal_3.setChecked(false);
                    mcbAgree_Location.setChecked(false);
                    mcbAgree_Age14.setChecked(false);
                    mcbSel.setChecked(false);
                    mcbBenefit.setChecked(false);
                    mcbNight.setChecked(false);
                    mbtnAgree.setEnabled(false);
                    mbtnAgree.setAlpha(0.7f);
                }
            }
        });

        // 필수 개인정보 동의
        mcbAgree_Personal_1 = (CheckBox) findViewById(R.id.check_am_personal_1);
        mcbAgree_Personal_1.setClickable(true);
        mcbAgree_Personal_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Required box: the agree button is re-evaluated first, then select-all is
                // resynced from the eight boxes.
                checkAgreement();
                checkAllcheck();
            }
        });

        mcbAgree_Personal_2 = (CheckBox) findViewById(R.id.check_am_personal_2);
        mcbAgree_Personal_2.setClickable(true);
        mcbAgree_Personal_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkAgreement();
                checkAllcheck();
            }
        });

        // 선택 개인정보 동의
        mcbAgree_Personal_3 = (CheckBox) findViewById(R.id.check_am_personal_3);
        mcbAgree_Personal_3.setClickable(true);
        mcbAgree_Personal_3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Optional box: it never affects the agree button, only its own preference key and
                // the select-all state.
                if (mcbAgree_Personal_3.isChecked()) {
                    prefManager.setBoolean("PREF_KEY_AGREE_PERSONAL_BENEFIT", true);
                } else {
                    prefManager.setBoolean("PREF_KEY_AGREE_PERSONAL_BENEFIT", false);
                }
                checkAllcheck();
            }
        });

        // 위치정보
        mcbAgree_Location = (CheckBox) findViewById(R.id.check_am_location);
        mcbAgree_Location.setClickable(true);
        mcbAgree_Location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkAgreement();
                checkAllcheck();
            }
        });

        // 만 14세
        mcbAgree_Age14 = (CheckBox) findViewById(R.id.check_am_age14);
        mcbAgree_Age14.setClickable(true);
        mcbAgree_Age14.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkAgreement();
                checkAllcheck();
            }
        });

        // 푸시 알림 설정
        mcbSel = (CheckBox) findViewById(R.id.check_allow_push);
        mcbSel.setClickable(true);
        mcbSel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The push box drives benefit and night together, but only PREF_KEY_AGREE_PUSH is
                // written here. The benefit and night keys change only in their own click handlers
                // or in setAgree.
                if (mcbSel.isChecked()) {
                    mcbBenefit.setChecked(true);
                    mcbNight.setChecked(true);
                    prefManager.setBoolean("PREF_KEY_AGREE_PUSH", true);
                } else {
                    mcbBenefit.setChecked(false);
                    mcbNight.setChecked(false);
                    prefManager.setBoolean("PREF_KEY_AGREE_PUSH", false);
                }

                checkAllcheck();
            }
        });

        // 혜택 알림 동의
        mcbBenefit = (CheckBox) findViewById(R.id.check_allow_benefit);
        mcbBenefit.setClickable(true);
        mcbBenefit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ticking benefit turns the push box on. Unticking it clears both push and night,
                // so night does not stay ticked without benefit. Example: with all three ticked,
                // unticking benefit leaves all three unticked, yet only
                // PREF_KEY_AGREE_PUSH_BENEFIT is stored as false.
                if (mcbBenefit.isChecked()) {
                    mcbSel.setChecked(true);
                    prefManager.setBoolean("PREF_KEY_AGREE_PUSH_BENEFIT", true);
                } else {
                    mcbSel.setChecked(false);
                    mcbNight.setChecked(false);
                    prefManager.setBoolean("PREF_KEY_AGREE_PUSH_BENEFIT", false);
                }

                checkAllcheck();
            }
        });

        // 야간 수신 동의
        mcbNight = (CheckBox) findViewById(R.id.check_allow_night);
        mcbNight.setClickable(true);
        mcbNight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ticking night also ticks benefit and push. Unticking it changes only night, so
                // the other two stay as they were.
                if (mcbNight.isChecked()) {
                    mcbBenefit.setChecked(true);
                    mcbSel.setChecked(true);
                    prefManager.setBoolean("PREF_KEY_AGREE_PUSH_NIGHT", true);
                } else {
                    prefManager.setBoolean("PREF_KEY_AGREE_PUSH_NIGHT", false);
                }
                checkAllcheck();
            }
        });

        // Programmatic resets. Like every setChecked call in this class, they trigger no click
        // handler and so write no preferences.
        mcbAll.setChecked(false);
        mcbAgree_Personal_1.setChecked(false);
        mcbAgree_Personal_2.setChecked(false);
        mcbAgree_Personal_3.setChecked(false);
        mcbSel.setChecked(false);
        mcbBenefit.setChecked(false);
        mcbNight.setChecked(false);
    }

    /**
     * The required set is Personal_1, Personal_2, Location and Age14; Personal_3 and the three
     * push boxes do not count. Example: with all four required boxes ticked and push unticked, it
     * returns true and shows agree at full alpha. Untick Location and it returns false and dims
     * the button to 0.7.
     */
    public boolean checkAgreement() {
        if (mcbAgree_Personal_1.isChecked() && mcbAgree_Personal_2.isChecked()
                && mcbAgree_Location.isChecked() && mcbAgree_Age14.isChecked()) {
            mbtnAgree.setEnabled(true);
            mbtnAgree.setAlpha(1.0f);
            return true;
        } else {
            mbtnAgree.setEnabled(false);
            mbtnAgree.setAlpha(0.7f);
            return false;
        }

    }

    /**
     * Mirrors the eight individual boxes into select-all. It is ticked only when every one of them
     * is ticked, so unticking any single box, required or optional, unticks select-all.
     */
    private boolean checkAllcheck() {
        if (mcbAgree_Personal_1.isChecked() && mcbAgree_Personal_2.isChecked()
                && mcbAgree_Personal_3.isChecked() && mcbAgree_Location.isChecked()
                && mcbAgree_Age14.isChecked() && mcbSel.isChecked()
                && mcbBenefit.isChecked() && mcbNight.isChecked()
        ) {
            mcbAll.setChecked(true);
            return true;
        } else {
            mcbAll.setChecked(false);
            return false;
        }
    }

    /****
     * 동의 No
     ****/
    public void setDisagree() {
        // Clears all five consent keys without reading any box, so the result is the same whatever
        // is ticked.
        prefManager.setBoolean("PREF_KEY_AGREE_PUSH", false);
        prefManager.setBoolean("PREF_KEY_AGREE_PERSONAL_BENEFIT", false);
        prefManager.setBoolean("PREF_KEY_AGREE_PUSH_BENEFIT", false);
        prefManager.setBoolean("PREF_KEY_AGREE_PUSH_NIGHT", false);
        prefManager.setBoolean("PREF_KEY_AGREE_1801", false);
    }

    /****
     * 동의 yes
     ****/
    public void setAgree() {
        // 필수 항목을 모두 동의한 경우 1801 동의 저장
        if (mcbAgree_Personal_1.isChecked() && mcbAgree_Personal_2.isChecked()
                && mcbAgree_Location.isChecked() && mcbAgree_Age14.isChecked()
        ) {
            // This only ever sets the key to true. If the required boxes are not all ticked, the
            // stored value is left as it was.
            prefManager.setBoolean("PREF_KEY_AGREE_1801", true);
        }

        // The other four keys are rewritten from the current box states. This overrides anything
        // the click handlers stored earlier, including boxes changed only through setChecked
        // cascades.
        if (mcbAgree_Personal_3.isChecked()) {
            prefManager.setBoolean("PREF_KEY_AGREE_PERSONAL_BENEFIT", true);
        } else {
            prefManager.setBoolean("PREF_KEY_AGREE_PERSONAL_BENEFIT", false);
        }

        if (mcbSel.isChecked()) {
            prefManager.setBoolean("PREF_KEY_AGREE_PUSH", true);
        } else {
            prefManager.setBoolean("PREF_KEY_AGREE_PUSH", false);
        }

        if (mcbBenefit.isChecked()) {
            prefManager.setBoolean("PREF_KEY_AGREE_PUSH_BENEFIT", true);
        } else {
            prefManager.setBoolean("PREF_KEY_AGREE_PUSH_BENEFIT", false);
        }

        if (mcbNight.isChecked()) {
            prefManager.setBoolean("PREF_KEY_AGREE_PUSH_NIGHT", true);
        } else {
            prefManager.setBoolean("PREF_KEY_AGREE_PUSH_NIGHT", false);
        }
    }
}
