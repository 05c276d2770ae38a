/*
 * Implements the remote-control screen as a RemoterView subclass, binding the layout's buttons,
 * volume slider and four vertical SEL bars (bass, treble, balance, fader) to listeners. Taps are
 * turned into writeCmd calls, but only while mConnectBluetoothClient is connected; the settings
 * and quit buttons work without a connection. Holding a volume key, dragging the volume slider or
 * moving a SEL bar posts messages to the shared mHandler instead of writing directly. The
 * overridden setters run the other way, from device status to widgets: mode title, mute icon,
 * volume, SEL bar ranges and positions, and the text lines for radio, USB and Bluetooth info.
 * setupKeyBoard, run from initView, must bind the widget fields before any listener or setter
 * touches them.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sz.easyway.blutoothlibrary.BluetoothClient;
import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.ewaylink.R;
import com.sz.easyway.ewaylink.RemoteActivity;
import com.sz.easyway.ewaylink.Utils;

public class EW_RemoterView extends RemoterView{
    private static final String TAG = "EW_RemoterView";
    ImageView image_title;

    /**
     * Every widget field from here down starts null and is assigned only in setupKeyBoard, so any
     * setter or listener that runs before initView would dereference null.
     */
    private ImageView Btn_Band = null;

    private ImageView Btn_Eq = null;

    private ImageView Btn_Exit = null;

    private ImageView Btn_Mode = null;

    private ImageView Btn_Mute = null;

    private ImageView Btn_Power = null;

    private ImageView Btn_Sel = null;

    private ImageView Btn_Setting = null;

    private ImageView Iv_add = null;

    private ImageView Iv_next = null;

    private ImageView Iv_play = null;

    private ImageView Iv_pre = null;

    private ImageView Iv_subtract = null;

    /**
     * Gets no listener of its own; it is the ring image that mImageonTouchListener swaps to show
     * which round key is pressed.
     */
    private ImageView Round_background = null;

    private ImageView SEL_TV_exit = null;

    private Button SEL_TV_ok = null;

    private Button SEL_TV_reset = null;

    private ImageView SEL_BAS_next = null;

    private ImageView SEL_BAS_pre = null;

    private ImageView SEL_TRE_next = null;

    private ImageView SEL_TRE_pre = null;

    private ImageView SEL_BAL_next = null;

    private ImageView SEL_BAL_pre = null;

    private ImageView SEL_FAD_next = null;

    private ImageView SEL_FAD_pre = null;

    /**
     * The four SEL bars; their ranges come from setBasTreMax and setFadBalMax, and their positions
     * are read back through the getSel*Progress methods.
     */
    private VerticalSeekBar SEL_bas_progressbar = null;

    private VerticalSeekBar SEL_tre_progressbar = null;

    private VerticalSeekBar SEL_bal_progressbar = null;

    private VerticalSeekBar SEL_fad_progressbar = null;

    private SeekBar mSeekbar_vol = null;

    private ImageView mLoud_image = null;

    /**
     * Two status text lines under the title; changeTitle clears them on each mode change, and the
     * info setters fill them and show or hide them.
     */
    private TextView mShow_data_1 = null;

    private TextView mShow_data_2 = null;

    private ImageView mfad_graduation = null;

    private ImageView mbal_graduation = null;

    private ImageView mbas_graduation = null;

    private ImageView mtre_graduation = null;

    private ImageView mbas_graduation_image = null;

    private ImageView mtre_graduation_image = null;

    private ImageView mfad_graduation_image = null;

    /**
     * Spectrum view that mirrors the volume slider (updateVol, updateVolMax) and is switched off
     * in idle mode.
     */
    private MusicDanceView frequency_spectrum = null;
    /**
     * Built lazily in initView and reused; setFadBalMax and setBasTreMax draw graduation bitmaps
     * from it.
     */
    private GraduationView mGraduationView;

    /**
     * One shared click handler for every button wired in setupKeyBoard, dispatching on the view
     * id.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.d("on click :" + v.getId());
            // Settings and quit are handled before the connection check, so they still work with
            // no Bluetooth link; their ids are absent from the switch below, so nothing more
            // happens for them.
            if (v.getId() == R.id.btn_setting) {
                // 蓝牙设置
                startBtSet();
            } else if (v.getId() == R.id.btn_quit) {
                // 关闭
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Starts the launcher's home activity, which puts the app in the background; it
                // does not finish the activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                mContext.startActivity(intent);
            }

            // the remaining buttons need a connected client (state 3)
            if ((mConnectBluetoothClient == null)
                || (mConnectBluetoothClient.getState() != BluetoothClient.STATE_CONNECTED)) {
                return;
            }

            switch (v.getId()) {
                case R.id.btn_ams:
                    // AMS
                    writeCmd(Utils.CMD_AMS);
                    break;
                case R.id.btn_band:
                    // Band
                    writeCmd(Utils.CMD_BAND);
                    break;
                case R.id.btn_eq:
                    // EQ
                    writeCmd(Utils.CMD_EQ);
                    break;
                case R.id.btn_mode:
                    // MODE
                    writeCmd(Utils.CMD_MODE);
                    break;
                case R.id.btn_mute:
                    // MUTE
                    writeCmd(Utils.CMD_MUTE);
                    break;
                case R.id.btn_power:
                    // PWR
                    writeCmd(Utils.CMD_PWR);
                    break;
                // Entering the SEL panel also requires a connection, because this case sits after
                // the early return.
                case R.id.btn_sel:
                    // sel
                    showMain(false);
                    break;
                case R.id.btn_st:
                    // st
                    writeCmd(Utils.CMD_ST);
                    break;
                case R.id.iv_add:
                    // vol add
                    addVol();
                    break;
                case R.id.iv_next:
                    // next
                    writeCmd(Utils.CMD_NEXT);
                    break;
                case R.id.iv_play:
                    // play|pause
                    writeCmd(Utils.CMD_PLAY);
                    break;
                case R.id.iv_pre:
                    // pre
                    writeCmd(Utils.CMD_PREV);
                    break;
                case R.id.iv_subtract:
                    // vol subtract
                    subVol();
                    break;
                case R.id.num_1_btn:
                    // num 1
                    writeCmd(Utils.CMD_BTN1);
                    break;
                case R.id.num_2_btn:
                    // num 2
                    writeCmd(Utils.CMD_BTN2);
                    break;
                case R.id.num_3_btn:
                    // num 3
                    writeCmd(Utils.CMD_BTN3);
                    break;
                case R.id.num_4_btn:
                    // num 4
                    writeCmd(Utils.CMD_BTN4);
                    break;
                case R.id.num_5_btn:
                    // num 5
                    writeCmd(Utils.CMD_BTN5);
                    break;
                case R.id.num_6_btn:
                    // num 6
                    writeCmd(Utils.CMD_BTN6);
                    break;
                case R.id.image_loud:
                    // 响度图片点击
                    if (myStatusData.getmLoud_2313() == 1) {
                        writeCmd(Utils.CMD_LOUD);
                    }

                    break;
                case R.id.sel_exit:
                    // sel exit
                    showMain(true);
                    break;
                case R.id.bas_next:
                    // bas_next
                    if ((myStatusData.getMaude_EQ() == 0)
                        && (SEL_bas_progressbar.getProgress() < myStatusData.getMaud_BAS_max())) {
                        SEL_bas_progressbar
                            .setProgress(SEL_bas_progressbar.getProgress() + 1);
                    }
                    // setSEL runs even if the bar did not move (at a limit or with EQ locked), so
                    // the current SEL values are sent again on every tap.
                    setSEL();
                    break;
                case R.id.bas_pre:
                    // bas_pre
                    if ((myStatusData.getMaude_EQ() == 0)
                        && (SEL_bas_progressbar.getProgress() > 0)) {
                        SEL_bas_progressbar
                            .setProgress(SEL_bas_progressbar.getProgress() - 1);
                    }
                    setSEL();
                    break;
                case R.id.tre_next:
                    // tre_next
                    if ((myStatusData.getMaude_EQ() == 0)
                        && (SEL_tre_progressbar.getProgress() < myStatusData.getMaud_BAS_max())) {
                        SEL_tre_progressbar
                            .setProgress(SEL_tre_progressbar.getProgress() + 1);
                    }
                    setSEL();
                    break;
                case R.id.tre_pre:
                    // tre_pre
                    if ((myStatusData.getMaude_EQ() == 0)
                        && (SEL_tre_progressbar.getProgress() > 0)) {
                        SEL_tre_progressbar
                            .setProgress(SEL_tre_progressbar.getProgress() - 1);
                    }
                    setSEL();
                    break;
                case R.id.bal_next:
                    // bal_next
                    if (SEL_bal_progressbar.getProgress() < myStatusData
                        .getMmtten_wide()) {
                        SEL_bal_progressbar.setProgress(SEL_bal_progressbar
                            .getProgress() + 1);
                    }
                    setSEL();
                    break;
                case R.id.bal_pre:
                    // bal_pre
                    if (SEL_bal_progressbar.getProgress() > 0) {
                        SEL_bal_progressbar.setProgress(SEL_bal_progressbar
                            .getProgress() - 1);
                    }
                    setSEL();
                    break;
                case R.id.fad_next:
                    // fad_next
                    if (myStatusData.getmLoud_2313() == 1) {
                        if (SEL_fad_progressbar.getProgress() < myStatusData
                            .getMmtten_wide()) {
                            SEL_fad_progressbar.setProgress(SEL_fad_progressbar
                                .getProgress() + 1);
                        }
                        setSEL();
                    }

                    break;
                case R.id.fad_pre:
                    // fad_pre
                    if (myStatusData.getmLoud_2313() == 1) {
                        if (SEL_fad_progressbar.getProgress() > 0) {
                            SEL_fad_progressbar.setProgress(SEL_fad_progressbar
                                .getProgress() - 1);
                        }
                        setSEL();
                    }

                    break;
                case R.id.sel_reset:
                    // reset
                    SEL_bas_progressbar.setProgress((SEL_bas_progressbar
                        .getMax() / 2));
                    SEL_tre_progressbar.setProgress((SEL_tre_progressbar
                        .getMax() / 2));
                    SEL_bal_progressbar.setProgress((SEL_bal_progressbar
                        .getMax() / 2));
                    SEL_fad_progressbar.setProgress((SEL_fad_progressbar
                        .getMax() / 2));
                    setSEL();
                    break;
                case R.id.sel_ok:
                    // ok
                    setSEL();
                    showMain(true);
                    break;

            }
        }
    };

    /**
     * Returns false, so a long press is not consumed and the view's normal click still fires when
     * the finger lifts.
     */
    private View.OnLongClickListener mButtonLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };

    /**
     * Gives press feedback on the round keys and starts or stops volume auto-repeat; it runs
     * alongside the click listener, not instead of it.
     */
    private View.OnTouchListener mImageonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each round key shows its own numbered background while held.
                    switch (v.getId()) {
                        case R.id.btn_band:
                            Round_background
                                .setImageResource(R.drawable.background1);
                            break;
                        case R.id.btn_mode:
                            Round_background
                                .setImageResource(R.drawable.background4);
                            break;
                        case R.id.iv_next:
                            Round_background
                                .setImageResource(R.drawable.background3);
                            break;
                        case R.id.iv_play:
                            Round_background
                                .setImageResource(R.drawable.background5);
                            break;
                        case R.id.iv_pre:
                            Round_background
                                .setImageResource(R.drawable.background2);
                            break;
                        case R.id.iv_add: {
                            // iv_add touch: start repeating vol add
                            LogUtil.d("vol add down");
                            // Any pending add message is removed first so repeated presses never
                            // stack. The first repeat comes 500 ms after the press, and a tap
                            // released sooner gets only the single addVol from the click handler.
                            mHandler.removeMessages(RemoteActivity.MESSAGE_VOL_ADD);
                            mHandler.sendEmptyMessageDelayed(RemoteActivity.MESSAGE_VOL_ADD,
                                500);
                            // Resets the repeat interval to 300 for each new hold, so a previous
                            // hold's interval does not carry over.
                            VOL_DELAY = 300;
                        }

                        break;
                        case R.id.iv_subtract: {
                            // iv_subtract touch: start repeating vol subtract
                            LogUtil.d("vol sub down");
                            mHandler.removeMessages(RemoteActivity.MESSAGE_VOL_SUB);
                            mHandler.sendEmptyMessageDelayed(RemoteActivity.MESSAGE_VOL_SUB,
                                500);
                            VOL_DELAY = 300;
                        }

                        break;
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Every release restores the neutral ring image, whichever pressed image
                    // ACTION_DOWN chose, and a cancelled gesture ends the same way, volume repeat
                    // included.
                    Round_background.setImageResource(R.drawable.background0);
                    switch (v.getId()) {
                        case R.id.iv_add: {
                            // iv_add release
                            LogUtil.d("vol sub ADD UP");
                            // Releasing either volume key cancels both repeat messages, so no add
                            // or subtract keeps firing after the finger lifts or the gesture is
                            // cancelled.
                            mHandler.removeMessages(RemoteActivity.MESSAGE_VOL_SUB);
                            mHandler.removeMessages(RemoteActivity.MESSAGE_VOL_ADD);
                        }

                        break;
                        case R.id.iv_subtract: {
                            // iv_subtract release
                            LogUtil.d("vol sub ADD UP");
                            mHandler.removeMessages(RemoteActivity.MESSAGE_VOL_SUB);
                            mHandler.removeMessages(RemoteActivity.MESSAGE_VOL_ADD);
                        }

                        break;
                    }

                    break;
            }

            // Returning false leaves the event unconsumed, which lets the view go on to deliver
            // the click that mButtonClickListener handles.
            return false;
        }

    };

    /**
     * Volume slider listener: reacts to user drags only, by storing the target volume and queuing
     * at most one change message.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Programmatic setProgress calls (updateVol, setVolProgress) report fromUser as false,
            // so device-driven updates are not echoed back as new volume commands.
            if (fromUser) {
                if (mConnectBluetoothClient != null) {
                    targetVol = progress;
                    // A change message is posted only if none is pending, so a fast drag that
                    // produces many progress events queues one message that sees the latest
                    // targetVol.
                    if (!mHandler
                        .hasMessages(RemoteActivity.MESSAGE_VOL_CHANGE)) {
                        mHandler.removeMessages(RemoteActivity.MESSAGE_VOL_CHANGE);
                        mHandler.sendEmptyMessage(RemoteActivity.MESSAGE_VOL_CHANGE);
                    }
                    // DELAY_CHANGE_VOL is 150 while a drag is in progress; onStopTrackingTouch
                    // sets it to 100 once the finger lifts.
                    DELAY_CHANGE_VOL = 150;
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            DELAY_CHANGE_VOL = 100;
        }
    };

    /**
     * Shared by all four SEL bars; each change queues at most one MESSAGE_EQ_CHANGE, and unlike
     * the volume slider there is no client null check here.
     */
    private VerticalSeekBar.onSeekBarChangeVertical mSeekBarOnSeekBarChangeVertical = new VerticalSeekBar.onSeekBarChangeVertical() {
        @Override
        public void onSeekBarChange(VerticalSeekBar mSeekbar, int progress) {
            LogUtil.e("onSeekBarChange:" + progress);
            if (!mHandler.hasMessages(RemoteActivity.MESSAGE_EQ_CHANGE)) {
                mHandler.removeMessages(RemoteActivity.MESSAGE_EQ_CHANGE);
                mHandler.sendEmptyMessage(RemoteActivity.MESSAGE_EQ_CHANGE);
            }
        }

        @Override
        public void onstopSeekBarChange(VerticalSeekBar mSeekbar) {
            LogUtil.e("onstopSeekBarChange:");
        }
    };

    /**
     * The layout id is set right after super(context), before initView runs, so the
     * activity_remote layout is the one whose widgets setupKeyBoard looks up.
     */
    public EW_RemoterView(Activity context) {
        super(context);
        setLayout_id(R.layout.activity_remote);
    }

    /**
     * super.initView() runs first, then setupKeyBoard binds the widgets; mGraduationView is
     * created only once, so calling initView again reuses it.
     */
    @Override
    protected void initView() {
        super.initView();
        setupKeyBoard();
        if (mGraduationView == null) {
            mGraduationView = new GraduationView(mContext);
        }
    }


    /**
     * Maps a mode code to a title image. For source modes it also calls changeCurrentMod and
     * blanks both text lines. Mute codes only restyle the mute button, and unknown codes change
     * nothing.
     */
    @Override
    public void changeTitle(int title) {
        switch (title) {
            case Utils.MODE_RADIO: {
                // fm/am
                image_title.setImageResource(R.drawable.title_radio);
                changeCurrentMod(Utils.MODE_RADIO);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_USB: {
                // usb
                image_title.setImageResource(R.drawable.title_usb);
                changeCurrentMod(Utils.MODE_USB);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_IDLE: {
                // null
                image_title.setImageResource(R.drawable.title_null);
                frequency_spectrum.setSpectrumSwitch(false);
                changeCurrentMod(Utils.MODE_IDLE);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
                mShow_data_1.setVisibility(View.GONE);
                mShow_data_2.setVisibility(View.GONE);
            }

            break;
            case Utils.MODE_DISC: {
                // disc
                image_title.setImageResource(R.drawable.title_disc);
                changeCurrentMod(Utils.MODE_DISC);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_DAB: {
                // dab
                image_title.setImageResource(R.drawable.title_dab);
                changeCurrentMod(Utils.MODE_DAB);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_IPOD: {
                // ipod
                image_title.setImageResource(R.drawable.title_ipod);
                changeCurrentMod(Utils.MODE_IPOD);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_AUX: {
                // aux
                image_title.setImageResource(R.drawable.title_aux);
                changeCurrentMod(Utils.MODE_AUX);
                mShow_data_1.setVisibility(View.VISIBLE);
                mShow_data_1.setText(R.string.mode_aux);
                mShow_data_2.setText("");
                mShow_data_2.setVisibility(View.GONE);
            }

            break;
            case Utils.MODE_PHONE: {
                // phone
                image_title.setImageResource(R.drawable.title_phone);
                changeCurrentMod(Utils.MODE_PHONE);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_SD: {
                // sd
                image_title.setImageResource(R.drawable.title_sd);
                changeCurrentMod(Utils.MODE_SD);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_TV: {
                // tv
                image_title.setImageResource(R.drawable.title_tv);
                changeCurrentMod(Utils.MODE_TV);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_BT: {
                // bt
                image_title.setImageResource(R.drawable.title_bt);
                changeCurrentMod(Utils.MODE_BT);
                mShow_data_1.setText("");
                mShow_data_2.setText("");
            }

            break;
            case Utils.MODE_MUTE:
                // Mute codes leave the title and current mode untouched; they set the button's
                // background, while setMuteStatus sets its image with the same drawables.
                Btn_Mute.setBackgroundResource(R.drawable.mute_btm_source);
                break;
            case Utils.MODE_NOMUTE:
                Btn_Mute.setBackgroundResource(R.drawable.unmute_btm_source);
                break;
        }
    }

    /**
     * true shows the static fader graduation image in place of the fader bar and sets loud_null on
     * the loudness image; false shows the live bar and the loudness image.
     */
    @Override
    public void setFadEnable(boolean enable) {
        if (enable) {
            mLoud_image.setImageResource(R.drawable.loud_null);
            mfad_graduation_image.setVisibility(View.VISIBLE);
            SEL_fad_progressbar.setVisibility(View.GONE);
        } else {
            mLoud_image.setImageResource(R.drawable.loud_image_source);
            mfad_graduation_image.setVisibility(View.GONE);
            SEL_fad_progressbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike setVolProgress, this also passes the volume to the spectrum view, keeping both in
     * step.
     */
    @Override
    public void updateVol(int vol) {
        mSeekbar_vol.setProgress(vol);
        frequency_spectrum.setvolume(vol);
    }

    @Override
    public void updateVolMax(int vol) {
        // The slider and spectrum share one maximum, so a later vol in updateVol is measured
        // against the same range in both.
        mSeekbar_vol.setMax(vol);
        frequency_spectrum.setMAS_VOLUME(vol);
    }

    /**
     * Fader and balance always share one range. The graduation bitmap for that range is drawn for
     * each scale, so the tick marks match the bar maximum.
     */
    @Override
    public void setFadBalMax(int value) {
        SEL_fad_progressbar.setMax(value);
        SEL_bal_progressbar.setMax(value);
        mbal_graduation.setImageBitmap(mGraduationView.getGraduation_bitmap(value));
        mfad_graduation.setImageBitmap(mGraduationView.getGraduation_bitmap(value));
    }

    @Override
    public void setBasTreMax(int value) {
        // Bass and treble share one range, with matching graduation bitmaps, just as fader and
        // balance do in setFadBalMax.
        SEL_bas_progressbar.setMax(value);
        SEL_tre_progressbar.setMax(value);
        mbas_graduation.setImageBitmap(mGraduationView.getGraduation_bitmap(value));
        mtre_graduation.setImageBitmap(mGraduationView.getGraduation_bitmap(value));

    }

    /**
     * Switches bass and treble together: true shows the static graduation images and hides both
     * bars, false shows the bars.
     */
    @Override
    public void enableBasTre(boolean enable) {
        if (enable) {
            mbas_graduation_image.setVisibility(View.VISIBLE);
            SEL_bas_progressbar.setVisibility(View.GONE);
            mtre_graduation_image.setVisibility(View.VISIBLE);
            SEL_tre_progressbar.setVisibility(View.GONE);
        } else {
            mbas_graduation_image.setVisibility(View.GONE);
            SEL_bas_progressbar.setVisibility(View.VISIBLE);
            mtre_graduation_image.setVisibility(View.GONE);
            SEL_tre_progressbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Direct position setters used when status arrives from the device; the SEL buttons move the
     * same bars.
     */
    @Override
    public void setFadValue(int value) {
        SEL_fad_progressbar.setProgress(value);
    }

    @Override
    public void setBasValue(int value) {
        SEL_bas_progressbar.setProgress(value);
    }

    @Override
    public void setBalValue(int value) {
        SEL_bal_progressbar.setProgress(value);
    }


    @Override
    public void setTreValue(int value) {
        SEL_tre_progressbar.setProgress(value);
    }

    @Override
    public void setMuteStatus(boolean mute) {
        // Swaps the mute button image between the muted and unmuted drawables.
        if (mute) {
            Btn_Mute.setImageResource(R.drawable.mute_btm_source);
        } else {
            Btn_Mute.setImageResource(R.drawable.unmute_btm_source);
        }
    }

    @Override
    public void setSpectrumSwitch(boolean visible) {
        frequency_spectrum.setSpectrumSwitch(visible);
    }

    @Override
    public void setSpectrumVol(int vol) {
        frequency_spectrum.setvolume(vol);
    }

    /**
     * Reads the slider position back, whether it was last set by the user or by updateVol or
     * setVolProgress.
     */
    @Override
    public int getVolProgress() {
        return mSeekbar_vol.getProgress();
    }

    @Override
    public void setVolProgress(int vol) {
        // Moves only the slider; the spectrum keeps its previous volume.
        mSeekbar_vol.setProgress(vol);
    }

    @Override
    public void setRadioInfo(String band, String value, String unit) {
        mShow_data_1.setVisibility(View.VISIBLE);
        mShow_data_1.setText(band + "  " + value);
        mShow_data_2.setVisibility(View.GONE);
    }

    @Override
    public void setUsbInfo(String title,int current_repertoire, int master_repertoire, int currentTime, int totalTime) {

        mShow_data_2.setVisibility(View.VISIBLE);
        mShow_data_1.setVisibility(View.VISIBLE);
        mShow_data_1.setText(title);
        String total = getStringTime(totalTime);
        String present = getStringTime(currentTime);
        LogUtil.d("setText:"+current_repertoire+"/"+master_repertoire+"   "+present + "/" + total);
        mShow_data_2.setText(current_repertoire+"/"+master_repertoire+"   "+present + "/" + total);
    }

    @Override
    public String setBluetooth(byte[] bytes) {
        String blu = super.setBluetooth(bytes);
        if (blu != null) {
            mShow_data_1.setVisibility(View.VISIBLE);
            mShow_data_1.setText(blu);
        }
        return null;
    }

    /**
     * Each ID3 refresh turns null into an empty string and makes the ID3 layout visible, so the
     * first tag received reveals the block.
     */
    @Override
    public void refreshBtId3_album(String album) {
        tv_album.setText(album == null?"":album);
        layout_id3.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshBtId3_song(String song) {
        tv_song.setText(song == null?"":song);
        layout_id3.setVisibility(View.VISIBLE);
        // A TextView must be selected for marquee ellipsizing to scroll, so long song titles can
        // move across the view.
        tv_song.setSelected(true);
    }

    @Override
    public void refreshBtId3_artist(String artist) {
        tv_artist.setText(artist == null?"":artist);
        layout_id3.setVisibility(View.VISIBLE);
    }

    /**
     * Only 11-byte frames are handled: bytes 3 to 6 give the total time and bytes 7 to 10 the
     * elapsed time, each passed to gettime. Frames of any other length are ignored without
     * logging.
     */
    @Override
    public void updateBttime(byte[] bytes) {
        if (bytes.length == 11) {
            int total_time = gettime(bytes[3],bytes[4],
                bytes[5], bytes[6]);
            int present_time = gettime(bytes[7],bytes[8],
                bytes[9], bytes[10]);
            String total = getStringTime(total_time);
            String present = getStringTime(present_time);
            LogUtil.e("bt time:" + present + "/" + total);
            mShow_data_2.setText(present + "/" + total);
            mShow_data_2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These getters report the live bar positions, including steps made by the SEL buttons and
     * values set by the setters above.
     */
    @Override
    public int getSelFadProgress() {
        return SEL_fad_progressbar.getProgress();
    }

    @Override
    public int getSelBalProgress() {
        return SEL_bal_progressbar.getProgress();
    }

    @Override
    public int getSelBasProgress() {
        return SEL_bas_progressbar.getProgress();
    }

    @Override
    public int getSelTreProgress() {
        return SEL_tre_progressbar.getProgress();
    }

    /**
     * Finds every widget in the inflated layout and attaches listeners; the listener fields are
     * already initialised by then, since field initialisers run during construction.
     */
    private void setupKeyBoard(){
        // power
        Btn_Power = (ImageView) findViewById(R.id.btn_power);
        Btn_Power.setOnClickListener(mButtonClickListener);
        Btn_Power.setOnLongClickListener(mButtonLongClickListener);

        // mode
        Btn_Mode = (ImageView) findViewById(R.id.btn_mode);
        Btn_Mode.setOnClickListener(mButtonClickListener);
        // Only the round keys (mode, band, next, play, pre, add, subtract) get the touch listener,
        // because only they have pressed ring images or volume repeat.
        Btn_Mode.setOnTouchListener(mImageonTouchListener);
        Btn_Mode.setOnLongClickListener(mButtonLongClickListener);

        // SEL
        Btn_Sel = (ImageView) findViewById(R.id.btn_sel);
        Btn_Sel.setOnClickListener(mButtonClickListener);

        // band
        Btn_Band = (ImageView) findViewById(R.id.btn_band);
        Btn_Band.setOnClickListener(mButtonClickListener);
        Btn_Band.setOnTouchListener(mImageonTouchListener);
        Btn_Band.setOnLongClickListener(mButtonLongClickListener);

        // EQ
        Btn_Eq = (ImageView) findViewById(R.id.btn_eq);
        Btn_Eq.setOnClickListener(mButtonClickListener);
        Btn_Eq.setOnLongClickListener(mButtonLongClickListener);

        // Mute
        Btn_Mute = (ImageView) findViewById(R.id.btn_mute);
        Btn_Mute.setOnClickListener(mButtonClickListener);
        Btn_Mute.setOnLongClickListener(mButtonLongClickListener);

        // setting
        Btn_Setting = (ImageView) findViewById(R.id.btn_setting);
        Btn_Setting.setOnClickListener(mButtonClickListener);

        // exit
        Btn_Exit = (ImageView) findViewById(R.id.btn_quit);
        Btn_Exit.setOnClickListener(mButtonClickListener);

        // The loudness image acts as a button; whether it sends anything depends on the check in
        // the click handler.
        mLoud_image = (ImageView) findViewById(R.id.image_loud);
        mLoud_image.setOnClickListener(mButtonClickListener);

        // vol add
        Iv_add = (ImageView) findViewById(R.id.iv_add);
        Iv_add.setOnClickListener(mButtonClickListener);
        Iv_add.setOnTouchListener(mImageonTouchListener);

        // next
        Iv_next = (ImageView) findViewById(R.id.iv_next);
        Iv_next.setOnClickListener(mButtonClickListener);
        Iv_next.setOnTouchListener(mImageonTouchListener);

        // play|pause
        Iv_play = (ImageView) findViewById(R.id.iv_play);
        Iv_play.setOnClickListener(mButtonClickListener);
        Iv_play.setOnTouchListener(mImageonTouchListener);

        // pre
        Iv_pre = (ImageView) findViewById(R.id.iv_pre);
        Iv_pre.setOnClickListener(mButtonClickListener);
        Iv_pre.setOnTouchListener(mImageonTouchListener);

        // vol subtract
        Iv_subtract = (ImageView) findViewById(R.id.iv_subtract);
        Iv_subtract.setOnClickListener(mButtonClickListener);
        Iv_subtract.setOnTouchListener(mImageonTouchListener);

        // background
        Round_background = (ImageView) findViewById(R.id.round_background);

        // The SEL panel's exit, ok, reset and step buttons all share the main click listener.
        SEL_TV_exit = (ImageView) findViewById(R.id.sel_exit);
        SEL_TV_exit.setOnClickListener(mButtonClickListener);

        SEL_TV_ok = (Button) findViewById(R.id.sel_ok);
        SEL_TV_ok.setOnClickListener(mButtonClickListener);

        SEL_TV_reset = (Button) findViewById(R.id.sel_reset);
        SEL_TV_reset.setOnClickListener(mButtonClickListener);

        SEL_BAS_next = (ImageView) findViewById(R.id.bas_next);
        SEL_BAS_next.setOnClickListener(mButtonClickListener);

        SEL_BAS_pre = (ImageView) findViewById(R.id.bas_pre);
        SEL_BAS_pre.setOnClickListener(mButtonClickListener);

        SEL_TRE_next = (ImageView) findViewById(R.id.tre_next);
        SEL_TRE_next.setOnClickListener(mButtonClickListener);

        SEL_TRE_pre = (ImageView) findViewById(R.id.tre_pre);
        SEL_TRE_pre.setOnClickListener(mButtonClickListener);

        SEL_BAL_next = (ImageView) findViewById(R.id.bal_next);
        SEL_BAL_next.setOnClickListener(mButtonClickListener);

        SEL_BAL_pre = (ImageView) findViewById(R.id.bal_pre);
        SEL_BAL_pre.setOnClickListener(mButtonClickListener);

        SEL_FAD_next = (ImageView) findViewById(R.id.fad_next);
        SEL_FAD_next.setOnClickListener(mButtonClickListener);

        SEL_FAD_pre = (ImageView) findViewById(R.id.fad_pre);
        SEL_FAD_pre.setOnClickListener(mButtonClickListener);

        // The four bars are looked up before their change listener is attached; click cases such
        // as sel_reset use these fields directly.
        SEL_bas_progressbar = (VerticalSeekBar) findViewById(R.id.bas_progressbar);
        SEL_tre_progressbar = (VerticalSeekBar) findViewById(R.id.tre_progressbar);
        SEL_bal_progressbar = (VerticalSeekBar) findViewById(R.id.bal_progressbar);
        SEL_fad_progressbar = (VerticalSeekBar) findViewById(R.id.fad_progressbar);

        SEL_bas_progressbar
                .setOnSeekBarChangeVertical(mSeekBarOnSeekBarChangeVertical);
        SEL_tre_progressbar
                .setOnSeekBarChangeVertical(mSeekBarOnSeekBarChangeVertical);
        SEL_bal_progressbar
                .setOnSeekBarChangeVertical(mSeekBarOnSeekBarChangeVertical);
        SEL_fad_progressbar
                .setOnSeekBarChangeVertical(mSeekBarOnSeekBarChangeVertical);
        // vol
        mSeekbar_vol = (SeekBar) findViewById(R.id.main_time_seekbar);
        // Only the volume slider uses the standard SeekBar listener; the vertical bars use their
        // own callback interface.
        mSeekbar_vol.setOnSeekBarChangeListener(mSeekBarOnSeekBarChangeListener);
        // SEL 数据显示
        mShow_data_1 = (TextView) findViewById(R.id.text_title_show_1);
        mShow_data_2 = (TextView) findViewById(R.id.text_title_show_2);
        mfad_graduation = (ImageView) findViewById(R.id.fad_graduation);
        mbal_graduation = (ImageView) findViewById(R.id.bal_graduation);
        mbas_graduation = (ImageView) findViewById(R.id.bas_graduation);
        mtre_graduation = (ImageView) findViewById(R.id.tre_graduation);
        mbas_graduation_image = (ImageView) findViewById(R.id.bas_graduation_image);
        mtre_graduation_image = (ImageView) findViewById(R.id.tre_graduation_image);
        mfad_graduation_image = (ImageView) findViewById(R.id.fad_graduation_image);
        // 频谱
        frequency_spectrum = (MusicDanceView) findViewById(R.id.frequency_spectrum);

        // The title image is bound last, so changeTitle is safe to call only after setupKeyBoard
        // has finished.
        image_title = (ImageView) findViewById(R.id.btn_title);
    }

}
