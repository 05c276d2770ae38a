/*
 * Abstract base for a remote-control screen: it lazily inflates a layout, decodes byte frames
 * received from a Bluetooth-connected device (radio, SD/USB/disc playback, Bluetooth state and
 * audio status) and passes the decoded values to abstract display methods that subclasses
 * implement. User actions such as volume steps and EQ edits are sent back through writeCmd to the
 * BluetoothClient given by setmConnectBluetoothClient. The incoming-status and outgoing-edit paths
 * share timestamps: setStatusData ignores device volume or EQ values for a short time after a
 * local change, so echoes do not fight the user. EQ edits are animated by repeated
 * MESSAGE_EQ_CHANGE messages on a Handler, each driving one changeEQ step. setLayout_id must be
 * called before getView, and setmHandler before setSEL or startBtSet.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sz.easyway.blutoothlibrary.BluetoothClient;
import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.ewaylink.BTClientActivity;
import com.sz.easyway.ewaylink.R;
import com.sz.easyway.ewaylink.RemoteActivity;
import com.sz.easyway.ewaylink.StatusData;
import com.sz.easyway.ewaylink.Utils;

public abstract class RemoterView {
	private View view;
	private int layout_id;
	private static final String TAG="RemoterView";
	/**
	 * Positions of treble, bass, balance and fader inside the shared Utils.sel command array,
	 * which changeEQ sends whole.
	 */
	public static final int TRE_INDEX=4;
	public static final int BAS_INDEX=3;
	public static final int BAL_INDEX=5;
	public static final int FAD_INDEX=6;
	
	

	/**
	 * -1 means no mode yet; setUSBshow picks a mode from the frame only while it is still -1.
	 */
	protected int CurrentMode=-1;
	protected BluetoothClient mConnectBluetoothClient=null;
	protected String album,title,artist;
	protected Activity mContext;
	private String mConnectedDeviceName=null;
	private String mConnectedDeviceDEVICE=null;
	protected boolean mSEL_main=false;
	protected StatusData myStatusData=null;
	public RemoterView(Activity context){
		mContext=context;
		myStatusData=StatusData.getInstance();
	}
	/**
	 * The view is assigned before initView runs, so findViewById calls made during initView reach
	 * this same view instead of inflating again.
	 */
	public View getView() {
		if(view==null){
			view=LayoutInflater.from(mContext).inflate(layout_id, null);
			initView();
		}
		return view;
	}
	
	private LinearLayout Layout_Main=null,Layout_Sel=null;
	protected TextView tv_album,tv_song,tv_artist;
	protected LinearLayout layout_id3;
	protected void initView(){
		Layout_Main=(LinearLayout) findViewById(R.id.layout_main);
		Layout_Sel=(LinearLayout) findViewById(R.id.sel_layout);
		initid3();
	}
	/**
	 * The marquee of a TextView only scrolls while it is selected; the ID3 area stays hidden until
	 * a subclass shows it.
	 */
	private void initid3(){
		layout_id3=(LinearLayout) findViewById(R.id.layout_id3);
		tv_album=(TextView) findViewById(R.id.tvalbum);
		tv_song=(TextView) findViewById(R.id.tvsong);
		tv_artist=(TextView) findViewById(R.id.tvartist);
		tv_song.setSelected(true);
		layout_id3.setVisibility(View.INVISIBLE);
	}
	
	
	protected View findViewById(int id){
		return getView().findViewById(id);
	}
	public void setLayout_id(int id){
		layout_id=id;
	}

	/**
	 * Changes the current mode.
	 * 
	 * @param mode
	 * @return
	 * 		true if the mode changed, false if it was already set
	 */
	public boolean changeCurrentMod(int mode){
		boolean result=false;
		if(CurrentMode!=mode){
			CurrentMode=mode;
			result=true;
			
		}
		
		return result;
	}
	

	public abstract void changeTitle(int mode);
	public abstract void updateBttime(byte[] data);
	public abstract void setSpectrumVol(int vol);
	public abstract void setSpectrumSwitch(boolean visible);
	public abstract void updateVol(int vol);
	public abstract void updateVolMax(int vol);
	public abstract void setFadBalMax(int max);
	public abstract void refreshBtId3_song(String song);
	public abstract void refreshBtId3_artist(String artist);
	public abstract void refreshBtId3_album(String album);
	public abstract void setBasTreMax(int max);
	public abstract void setTreValue(int value);
	public abstract void setBalValue(int value);
	public abstract void setBasValue(int value);
	public abstract void setFadValue(int value);
	public abstract void enableBasTre(boolean use);
	public abstract int getVolProgress();
	public abstract void setVolProgress(int vol);
	public abstract void setFadEnable(boolean use);
	public abstract int getSelBasProgress();
	public abstract int getSelTreProgress();
	public abstract int getSelBalProgress();
	public abstract int getSelFadProgress();
	public abstract void setMuteStatus(boolean status);

	/**
	 * Steps volume by one within 0..getmVolume_max, sends the matching command, and stamps the
	 * time so setStatusData ignores the device volume for the next 150 ms.
	 */
	public void subVol(){
		if(getVolProgress()>0){
			setVolProgress(getVolProgress()-1);
			writeCmd(Utils.CMD_VOL_D);
			setSetManualVolTime(SystemClock.elapsedRealtime());
		}
	}
	
	public void addVol(){
		if(getVolProgress()<myStatusData.getmVolume_max()){
			setSpectrumVol(getVolProgress()+1);
			setVolProgress(getVolProgress()+1);
			writeCmd(Utils.CMD_VOL_I);
			setSetManualVolTime(SystemClock.elapsedRealtime());
		}
		
	}
	/**
	 * Updates the radio band and frequency from the received bytes.
	 * @param bytes
	 */
	public void setRadioInfo(byte[] bytes){
		// Frames shorter than 6 bytes are ignored; byte 3 is the band, bytes 4 and 5 the high and
		// low bytes of the frequency.
		if(bytes.length>=6){
			float altofrequency=0,lowfrequency=0;
			String rasio_band=null;
			int times=1;
			if(bytes[3]==0){
				rasio_band="FM1";
				times=100;
			}else if(bytes[3]==1){
				rasio_band="FM2";
				times=100;
			}else if(bytes[3]==2){
				rasio_band="FM3";
				times=100;
			}else if(bytes[3]==3){
				rasio_band="AM1";
				times=1;
			}else if(bytes[3]==4){
				rasio_band="AM2";
				times=1;
			}
			
			// Java bytes are signed, so adding 256 to negatives gives the 0..255 value of each
			// byte.
			altofrequency=bytes[4];
			lowfrequency=bytes[5];
			if(altofrequency<0)
				altofrequency+=256;
			if(lowfrequency<0)
				lowfrequency+=256;
			// A band byte other than 0 to 4 names no band, and the frame is not shown.
			if(rasio_band==null)
				return;
			// FM values are hundredths of a MHz kept as float, e.g. 0x27,0x1A gives
			// 39*256+26=10010, shown as "100.1" MHz; AM is whole KHz, e.g. 0x03,0xE8 gives "1000"
			// KHz.
			if(rasio_band.startsWith("FM")){
				setRadioInfo(rasio_band, ""+(altofrequency*256+lowfrequency)/times,"MHz");
			}else{
				setRadioInfo(rasio_band, ""+(int)((altofrequency*256+lowfrequency)/times),"KHz");
			}
		}
	}
	public abstract void setRadioInfo(String rasio_band,String strfrequency,String Unit);

	protected long VOL_CHANGEING;
	protected long setManualVolTime;

	public void setUSBshow(byte[] bytes) {
		String usb_mode="";
		// bytes[3]: 1 = SD, 2 = USB, 3 = disc; bytes[20]: 1 = audio, 2 = video, 3 = picture
		if(bytes[3]==1){
			usb_mode="sd";
		}else if(bytes[3]==2){
			usb_mode="usb";
		}else if(bytes[3]==3){
			usb_mode="disc";
		}
			
		// The mode is taken from the frame only when none is set yet; once a mode is set, a frame
		// for another device does not change it.
		if(CurrentMode==-1){
			if(bytes[3]==1)
				changeCurrentMod(Utils.MODE_SD);
			else if(bytes[3]==2)
				changeCurrentMod(Utils.MODE_USB);
			else if(bytes[3]==3)
				changeCurrentMod(Utils.MODE_DISC);
			if(CurrentMode!=-1)
				changeTitle(CurrentMode);
		}
		// Bytes 4-19 hold four 32-bit big-endian counters: total and current track, then total and
		// elapsed time.
		if(CurrentMode==Utils.MODE_USB||CurrentMode==Utils.MODE_SD||CurrentMode==Utils.MODE_DISC){
			if(bytes.length>=20){
				int Master_repertoire=0,Current_repertoire=0;
				int total_time=0,present_time=0;
				Master_repertoire=gettime(bytes[4], bytes[5], bytes[6], bytes[7]);
				Current_repertoire=gettime(bytes[8], bytes[9], bytes[10], bytes[11]);
				total_time=gettime(bytes[12], bytes[13], bytes[14], bytes[15]);
				present_time=gettime(bytes[16], bytes[17], bytes[18], bytes[19]);
				
				
				LogUtil.d(TAG,"setUSBshow: Master_repertoire:"+Master_repertoire+" Current_repertoire:"+Current_repertoire
						+" total_time:"+total_time+" present_time:"+present_time);
				// The media type byte is optional; without it, or with an unknown value, only the
				// device name is passed on. usb_mode is empty here when byte 3 was not 1, 2 or 3.
				if(bytes.length>20){
					if(bytes[20]==1)
						usb_mode=usb_mode+" Audio";
					else if(bytes[20]==2)
						usb_mode=usb_mode+" Vedio";
					else if(bytes[20]==3)
						usb_mode=usb_mode+" Pic";
				}
				if(bytes.length>21&&bytes[2]!=0&&bytes[21]==1){
				}
				setUsbInfo(usb_mode,Current_repertoire, Master_repertoire, present_time, total_time);
			}
			
		}
		
	}

	/**
	 * Returns null for a frame shorter than 4 bytes or a state byte other than 0, 1 or 2.
	 */
	public String setBluetooth(byte[] bytes) {
		String Bluetooth_state=null;
		if(bytes.length<4){
			Bluetooth_state=null;
		}else if(bytes[3]==0){
			Bluetooth_state=getString(R.string.bt_disp_state_connect);
		}else if(bytes[3]==1){
			Bluetooth_state=getString(R.string.bt_disp_state_pause);
		}else if(bytes[3]==2){
			Bluetooth_state=getString(R.string.bt_disp_state_play);
		}
		return Bluetooth_state;
	}
	private String getString(int id){
		return mContext.getString(id);
	}
	
    public void setSEL() {
		// message 14: step the EQ values
		if(!mHandler.hasMessages(RemoteActivity.MESSAGE_EQ_CHANGE)){
			mHandler.removeMessages(RemoteActivity.MESSAGE_EQ_CHANGE);
			mHandler.sendEmptyMessage(RemoteActivity.MESSAGE_EQ_CHANGE);
			LogUtil.e("set sel send msg");
		}
		
	}
	public abstract void setUsbInfo(String devices_name, int current_repertoire,
			int master_repertoire,int present_time,int total_time);
	
	protected long EQ_CHANGEING_TIME;
	
	/**
	 * Applies the status data received from the device.
	 */
	public void setStatusData(byte[] bytes) {
		// Byte layout: 3 loudness flag, 4 volume max, 5 balance/fader range, 6 volume, 7 loud, 8
		// bass, 9 treble, 10 balance, 11 fader, 12 EQ, 13 bass/treble max.
		if(bytes.length>=14){
			if(myStatusData==null)
				myStatusData=StatusData.getInstance();
			setFadEnable(bytes[3]==0?true:false);
			// Each byte is compared with the value stored by the previous frame, so display
			// callbacks fire only on a change; the stored values are overwritten at the end, after
			// all comparisons.
			if(myStatusData.getmVolume_max()!=bytes[4]){
				updateVolMax(bytes[4]);
			}
			// Device volume is applied only 150 ms after a manual step and 2 s after
			// VOL_CHANGEING, so a frame sent before the device saw the change does not undo it.
			if(myStatusData.getMaud_vol()!=bytes[6]&&
					SystemClock.elapsedRealtime()-setManualVolTime>150&&
					SystemClock.elapsedRealtime()-VOL_CHANGEING>2000){
				currentVol=bytes[6];
				LogUtil.d("currentVol:"+currentVol);
				if(currentVol==0)
					setMuteStatus(true);
				else
					setMuteStatus(false);
				updateVol(bytes[6]);
			}
			
			
			if(myStatusData.getMmtten_wide()!=bytes[5]){
				LogUtil.e("set bal fad max:"+bytes[5]);
				setFadBalMax(bytes[5]);
			}
			if(myStatusData.getMaud_BAS_max()!=bytes[13]){
				LogUtil.e("set Maud_BAS max:"+bytes[13]);
				setBasTreMax(bytes[13]);
			}
			// For 2 s after the last changeEQ step the EQ values from the device are ignored, and
			// Utils.sel is left to the animation; afterwards device values are copied into
			// Utils.sel as well.
			if(SystemClock.elapsedRealtime()-EQ_CHANGEING_TIME>2000){
				if(myStatusData.getMaud_TER()!=bytes[9]){
					setTreValue(bytes[9]);
					Utils.sel[TRE_INDEX]=bytes[9];
				}
				if(myStatusData.getMaud_BAS()!=bytes[8]){
					setBasValue(bytes[8]);
					Utils.sel[BAS_INDEX]=bytes[8];
				}
				if(myStatusData.getMaud_FAD()!=bytes[11]){
					setFadValue(bytes[11]);
					Utils.sel[FAD_INDEX]=bytes[11];
				}
				if(myStatusData.getMaud_BAL()!=bytes[10]){
					setBalValue(bytes[10]);
					Utils.sel[BAL_INDEX]=bytes[10];
				}
			}
			if(myStatusData.getMaude_EQ()!=bytes[12]){
				enableBasTre(bytes[12]>0?true:false);
			}
			myStatusData.setmLoud_2313(bytes[3]);
			myStatusData.setmVolume_max(bytes[4]);
			myStatusData.setMmtten_wide(bytes[5]);
			myStatusData.setMaud_vol(bytes[6]);
			myStatusData.setMaud_loud(bytes[7]);
			myStatusData.setMaud_BAS(bytes[8]);
			myStatusData.setMaud_TER(bytes[9]);
			myStatusData.setMaud_BAL(bytes[10]);
			myStatusData.setMaud_FAD(bytes[11]);
			myStatusData.setMaude_EQ(bytes[12]);
			myStatusData.setMaud_BAS_max(bytes[13]);
		}
		
	
	}
	public void setmConnectBluetoothClient(BluetoothClient mConnectBluetoothClient) {
		this.mConnectBluetoothClient = mConnectBluetoothClient;
	}
	/**
	 * Joins four bytes, most significant first, read as unsigned, e.g. 0,0,1,0x2C gives
	 * 256+44=300.
	 */
	protected int gettime(int time_24,int time_16,int time_8,int time){
		if(time<0)
			time+=256;
		if(time_8<0)
			time_8+=256;
		if(time_16<0)
			time_16+=256;
		if(time_24<0)
			time_24+=256;
		return (int) Math.pow(2, 24)*time_24+(int) Math.pow(2, 16)*time_16+(int) Math.pow(2, 8)*time_8+time;
	}
	/**
	 * Formats seconds as mm:ss with leading zeros; minutes are not wrapped into hours, so 300
	 * gives "05:00" and 3725 gives "62:05".
	 */
	protected String getStringTime(int time){
		int min=time/60;
		String myString=null;
		if(min<10){
			myString="0"+min+":";
		}else{
			myString=min+":";
		}
		if(time-min*60<10){
			myString+="0"+(time-min*60);
		}else{
			myString+=(time-min*60);
		}
		
		return myString;
	}
	public int getCurrentMode() {
		return CurrentMode;
	}
	public String getmConnectedDeviceName() {
		return mConnectedDeviceName;
	}
	public void setmConnectedDeviceName(String mConnectedDeviceName) {
		this.mConnectedDeviceName = mConnectedDeviceName;
	}
	public String getmConnectedDeviceDEVICE() {
		return mConnectedDeviceDEVICE;
	}
	public void setmConnectedDeviceDEVICE(String mConnectedDeviceDEVICE) {
		this.mConnectedDeviceDEVICE = mConnectedDeviceDEVICE;
	}
	/**
	 * Sends the bytes through the connected Bluetooth client, if any.
	 * @param bytes
	 */
	public void writeCmd(byte[] bytes){
		if(mConnectBluetoothClient!=null){
			mConnectBluetoothClient.write(bytes);
		}
	}
	
	public long getSetManualVolTime() {
		return setManualVolTime;
	}
	public void setSetManualVolTime(long setManualVolTime) {
		this.setManualVolTime = setManualVolTime;
	}
	public boolean ismSEL_main() {
		return mSEL_main;
	}
	public void setmSEL_main(boolean mSEL_main) {
		this.mSEL_main = mSEL_main;
	}
	/**
	 * Needs initView to have run, since it uses the two layouts found there; mSEL_main is true
	 * while the selection panel is shown.
	 */
	public void showMain(boolean show){
		mSEL_main=!show;
		if(show){
			Layout_Main.setVisibility(View.VISIBLE);
			Layout_Sel.setVisibility(View.GONE);
		}else{
			Layout_Main.setVisibility(View.GONE);
			Layout_Sel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * currentVol is last set from device frames in setStatusData; -1 means no frame has set it
	 * yet.
	 */
	protected int currentVol=-1;
	protected int targetVol=-1;
	protected int eqChangeTime=0;
	public void setCurrentVol(int mCurrentVol) {
		this.currentVol = mCurrentVol;
	}
	public int getCurrentVol() {
		return currentVol;
	}
	public void setTargetVol(int targetVol) {
		this.targetVol = targetVol;
	}
	public int getTargetVol() {
		return targetVol;
	}

	public void setVOL_CHANGEING(long vOL_CHANGEING) {
		VOL_CHANGEING = vOL_CHANGEING;
	}
	public StatusData getMyStatusData() {
		return myStatusData;
	}

	public int getDELAY_CHANGE_VOL() {
		return DELAY_CHANGE_VOL;
	}
	/**
	 * Delay in milliseconds between changeEQ steps.
	 */
	protected int DELAY_CHANGE_VOL=50;
	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	protected Handler mHandler;
	
	
	/**
	 * Moves each of the four Utils.sel values towards its slider by a third of the gap, at least
	 * one step, e.g. value 10 and slider 4 give gap 6, step 2, new value 8.
	 */
	public void changeEQ(Handler handler) {
		boolean EQ_CHANGEING=false;
		int tmp;
		// move each value a third of the way towards its target, at least one step
		if(Utils.sel[BAS_INDEX]!=getSelBasProgress()){
			tmp= Math.abs(Utils.sel[BAS_INDEX] - getSelBasProgress())/3;
			if(tmp==0)
				tmp=1;
			if(Utils.sel[BAS_INDEX]>getSelBasProgress())
				Utils.sel[BAS_INDEX]-=tmp;
			else
				Utils.sel[BAS_INDEX]+=tmp;
			EQ_CHANGEING=true;
			
		}
		if(Utils.sel[TRE_INDEX]!=getSelTreProgress()){
			tmp= Math.abs(Utils.sel[TRE_INDEX] - getSelTreProgress())/3;
			if(tmp==0)
				tmp=1;
			if(Utils.sel[TRE_INDEX]>getSelTreProgress())
				Utils.sel[TRE_INDEX]-=tmp;
			else
				Utils.sel[TRE_INDEX]+=tmp;
			EQ_CHANGEING=true;
			
		}
		if(Utils.sel[BAL_INDEX]!=getSelBalProgress()){
			tmp= Math.abs(Utils.sel[BAL_INDEX] - getSelBalProgress())/3;
			if(tmp==0)
				tmp=1;
			if(Utils.sel[BAL_INDEX]>getSelBalProgress())
				Utils.sel[BAL_INDEX]-=tmp;
			else
				Utils.sel[BAL_INDEX]+=tmp;
			EQ_CHANGEING=true;
			
		}
		if(Utils.sel[FAD_INDEX]!=getSelFadProgress()){
			tmp= Math.abs(Utils.sel[FAD_INDEX] - getSelFadProgress())/3;
			if(tmp==0)
				tmp=1;
			if(Utils.sel[FAD_INDEX]>getSelFadProgress())
				Utils.sel[FAD_INDEX]-=tmp;
			else
				Utils.sel[FAD_INDEX]+=tmp;
			EQ_CHANGEING=true;
			
		}
		
		
		
		
		// The whole array is sent on every call, whether or not a value moved.
		LogUtil.e("change eq:"+EQ_CHANGEING+"_"+Utils.sel[BAS_INDEX]+"_"+Utils.sel[TRE_INDEX]+"_"+Utils.sel[BAL_INDEX]+"_"+Utils.sel[FAD_INDEX]);
		writeCmd(Utils.sel);
		// While any value moved, the next step is queued after DELAY_CHANGE_VOL and the settle
		// counter reset; once all match, the frame is sent on three more calls, with the counter
		// reaching 1, 2, 3, and then stepping stops. If stepping restarts with no gap, the counter
		// is already at 3 or more, so only one frame is sent.
		if(EQ_CHANGEING){
			EQ_CHANGEING_TIME=SystemClock.elapsedRealtime();
			handler.sendEmptyMessageDelayed(RemoteActivity.MESSAGE_EQ_CHANGE, DELAY_CHANGE_VOL);
			eqChangeTime=0;
		}else{
			eqChangeTime++;
			if(eqChangeTime<3)
				handler.sendEmptyMessageDelayed(RemoteActivity.MESSAGE_EQ_CHANGE, DELAY_CHANGE_VOL);
		}
	}
	/**
	 * Drops any queued MESSAGE_START_SET before opening BTClientActivity; the result comes back to
	 * the Activity under REQUEST_BT_SET.
	 */
	protected void startBtSet(){
		mHandler.removeMessages(RemoteActivity.MESSAGE_START_SET);
		Intent btIntent = new Intent(mContext,BTClientActivity.class);
		mContext.startActivityForResult(btIntent, RemoteActivity.REQUEST_BT_SET);
	}
	protected int VOL_DELAY=300;
	public int getVOL_DELAY() {
		return VOL_DELAY;
	}
	public void setVOL_DELAY(int vOL_DELAY) {
		VOL_DELAY = vOL_DELAY;
	}
	
}
