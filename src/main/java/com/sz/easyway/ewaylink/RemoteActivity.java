/*
 * Drives a Bluetooth remote-control screen. It listens to the shared Bluetooth manager for
 * connect, lost and failed events, and takes the bytes a connected client posts to mHandler.
 * packbuf turns incoming reads into whole frames. Until a frame passes Utils.isDeviceSurpport,
 * frames are only checked as handshake replies; after that, 'A' frames change the mode and
 * type-tagged frames update the volume, radio, USB and Bluetooth views. The same handler also runs
 * timed loops: handshake retries, opening the device list, held-button volume steps and smoothing
 * the volume toward a target.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.sz.easyway.blutoothlibrary.BluetoothClient;
import com.sz.easyway.blutoothlibrary.BluetoothClientStateListener;
import com.sz.easyway.blutoothlibrary.EasyBluetoothManager;
import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.ewaylink.view.EW_RemoterView;
import com.sz.easyway.ewaylink.view.RemoterView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class RemoteActivity extends Activity {
	private static final String TAG = "pippin";

	// Message types handled by mHandler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ_MOD = 2;
	public static final int MESSAGE_CONNECT_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_TITLE = 6;
	public static final int MESSAGE_CONNECT_FAIL = 7;
	public static final int MESSAGE_BACKGROUND = 8;
	public static final int MESSAGE_CHECK_HAND = 9;
	public static final int MESSAGE_START_SET = 10;

	// vol change
	public static final int MESSAGE_VOL_ADD = 11;
	public static final int MESSAGE_VOL_SUB = 12;
	public static final int MESSAGE_VOL_CHANGE = 13;

	// eq change
	public static final int MESSAGE_EQ_CHANGE = 14;
	// data ready
	public static final int MESSAGE_DATA_READY = 100;

	// Request codes
	public static final int REQUEST_BT_SET = 1;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Indexed by msg.what; handleMessage looks up a name only for codes 0 to 9, the ten entries
	 * here.
	 */
	private static final String[] MESSAGE_INFO = { "MESSAGE_NULL",
			"MESSAGE_STATE_CHANGE", "MESSAGE_READ_MOD", "MESSAGE_WRITE",
			"MESSAGE_CONNECT_DEVICE_NAME", "MESSAGE_TOAST", "MESSAGE_TITLE",
			"MESSAGE_CONNECT_FAIL" , "MESSAGE_BACKGROUND","MESSAGE_READ_INFO"};

	// Keys in message data bundles
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// ID3 info types
	private static final byte ID3_TITLE = 1;
	private static final byte ID3_ARTIST = 2;
	private static final byte ID3_ALBUM = 3;
	private static final byte ID3_TRACK_NUM = 4;
	private static final byte ID3_TRACK_TOTAL = 5;
	private static final byte ID3_GENRE = 6;
	private static final byte ID3_PLAYINGTIME = 7;

	private Handler mHandler;
	/**
	 * Handshake commands sent since the last connect; static, so it is shared by every instance of
	 * this screen, and it is reset to 0 on each STATE_CONNECTED.
	 */
	private static int HandCount = 0;

	private BluetoothClient mConnectBluetoothClient = null;

	/**
	 * Becomes true only when a frame passes Utils.isDeviceSurpport; until then every frame is
	 * treated as a possible handshake reply. It is cleared on each connect, loss and destroy.
	 */
	private static boolean isDevicesSupported = false;

	private RemoterView remoterView;

	private static boolean first_run = true;
	private static boolean isMute = false;
	/**
	 * Volume-change ticks in a row where the current volume already equals the target; the loop
	 * stops rescheduling after the fifth.
	 */
	private int noChangeTime = 0;
	/**
	 * True from onCreate or onResume until onPause, so lost or failed connections toast and reopen
	 * the device list only while this screen is visible.
	 */
	private boolean isOnTop = false;

	ImageView[] image_list;
	static int pre_touch_id = -1;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BluetoothClientStateListener mConnectListener = new BluetoothClientStateListener() {

		@Override
		public void onConnectStateChange(BluetoothClient profile, int status) {
			LogUtil.d("Remote onConnectStateChange:" + profile.toString());
			switch (status) {
			// Support resets to false so the handshake must succeed again, the client is given
			// mHandler for its data, and the first handshake check is queued one second later.
			case BluetoothClient.STATE_CONNECTED:
				setDeviceSupport(false);
				remoterView.getMyStatusData().init();
				mConnectBluetoothClient = profile;

				mConnectBluetoothClient.setDataHandle(mHandler);
				remoterView.setmConnectBluetoothClient(mConnectBluetoothClient);

				HandCount = 0;
				mHandler.removeMessages(MESSAGE_CHECK_HAND);
				mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_HAND, 1000);
				String name = profile.getName();
				// An empty device name falls back to the address in the toast.
				if (name.equals("")) {
					name = profile.getAddress();
				}
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.Connected_to)
								+ name, Toast.LENGTH_SHORT).show();
				break;
			case BluetoothClient.STATE_CONNECT_LOST:
				// Detaches this screen's handler from the lost client before dropping the
				// reference.
				profile.removeDataHandle();
				mConnectBluetoothClient = null;
				setDeviceSupport(false);
				if (isOnTop) {
					showToastInfo(R.string.Device_connection_was_lost);
					startBtSet();
				}

				break;
			case BluetoothClient.STATE_CONNECT_FAIL:
				if (isOnTop) {
					showToastInfo(R.string.Unable_to_connect_device);
					startBtSet();
				}

				break;
			}
		}
		@Override
		public void onBleConnect(BluetoothClient profile) {
			LogUtil.d("onBleConnect:" + profile);			
		}
		@Override
		public void onBleDisconnect(BluetoothClient profile) {
			LogUtil.d("onBleDisconnect:" + profile);

		}

	};

	/**
	 * Removes a pending MESSAGE_START_SET first, so the 1.5 s timer from onCreate cannot open the
	 * device list a second time after a lost or failed connection already opened it.
	 */
	private void startBtSet() {
		mHandler.removeMessages(MESSAGE_START_SET);
		Intent intent = new Intent(RemoteActivity.this, BTClientActivity.class);

		startActivityForResult(intent, REQUEST_BT_SET);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remoterView = new EW_RemoterView(this);
		setContentView(remoterView.getView());
		first_run = true;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;

		// Without an adapter the spectrum is switched off and a toast is shown, but setup still
		// continues.
		if (EasyBluetoothManager.getInstance().getmBtAdapter() == null) {
			remoterView.setSpectrumSwitch(false);
			Toast.makeText(this, getString(R.string.Bluetooth_is_not_available),
					Toast.LENGTH_LONG).show();
		}

		EasyBluetoothManager.getInstance()
				.registerConnectStateListener(mConnectListener);

		((MApplication) getApplication()).addAliveAct(this);
		isOnTop = true;
		// init creates mHandler, so it must run before the delayed send below.
		init();

		// With no connected client yet, the device list opens 1500 ms later.
		if (EasyBluetoothManager.getInstance()
				.getConnectedBluetoothClient() == null) {
			Toast.makeText(this, R.string.select_device, Toast.LENGTH_SHORT)
					.show();
			mHandler.sendEmptyMessageDelayed(MESSAGE_START_SET, 1500);
		}

	}



	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the client so no more data reaches the handler of this destroyed screen, and drops
		// the messages still queued for it (the delayed device list, the handshake).
		mHandler.removeCallbacksAndMessages(null);
		if(mConnectBluetoothClient != null) {
			mConnectBluetoothClient.stop();
			mConnectBluetoothClient = null;
		}

		
		
		isDevicesSupported = false;
		EasyBluetoothManager.getInstance()
				.unRegisterConnectStateListener(mConnectListener);

		((MApplication) getApplication()).delAliveAct(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.d("onKey down:" + event);
		boolean result = false;
		// While the view reports ismSEL_main, any key only calls showMain(true) and returns false
		// without the activity's default handling; otherwise the key goes to the default handling.
		if (remoterView.ismSEL_main()) {
			remoterView.showMain(true);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void init() {
		// Handler for connection, data and volume messages
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= 0 && msg.what < MESSAGE_INFO.length) {
					String message_info = MESSAGE_INFO[msg.what];
				}

				switch (msg.what) {
				case MESSAGE_DATA_READY:
					// A read count of -1 skips the message.
					if (msg.arg1 != -1) {
						// A classic read fills only the first arg1 bytes of its buffer.
						byte[] buf = Arrays.copyOf((byte[]) msg.obj, msg.arg1);
						// packbuf returns null while a frame is still incomplete; the null case
						// breaks below and waits for more reads.
						byte[] buff = packbuf(buf);
						String str = null;
						if (buff != null) {
							str = new String(buff, 0, buff.length);
						}

						LogUtil.d("MESSAGE_DATA_READY PACK:" + str
								+ " HEX:" + LogUtil.getString(buff));
						if (buff != null) {
							if (isDevicesSupported) {
								// An 'A' frame carries a mode; returning early when the mode is
								// below MODE_MUTE and equals the current one keeps an unchanged
								// mode from calling changeTitle again.
								if (buff[0] == 'A') {
									int title = Utils.ProcessBTCMD(str);															
									if (title != Utils.MODE_AUX) {										
										remoterView.setSpectrumSwitch(true);
									}																
									if (title < Utils.MODE_MUTE
											&& title == remoterView
													.getCurrentMode()) {
										return;
									}
									remoterView.changeTitle(title);
								} else if (buff.length >= 3) {
									
									
									
									LogUtil.d("on dataB buff2:" + buff[2]
											+ " buf[1]" + buff[1]
											+ " currentMod:"
											+ remoterView.getCurrentMode());
									// Byte 1 is the frame type and byte 2 an unsigned payload
									// length; frames with length 0 are ignored. The radio and
									// Bluetooth types apply only in their matching mode.
									if ((buff[2] & 0xFF) >= 1) {
										
										if (buff[1] == 1) { // vol
											LogUtil.e("vol data:"
													+ LogUtil.getString(buff));
											remoterView.setStatusData(buff);
										} else if (buff[1] == 2) { // fm
											if (remoterView.getCurrentMode() == Utils.MODE_RADIO) {
												setRadioInfo(buff);
											}
										} else if (buff[1] == 3) { // usb
											setUSBshow(buff);
										} else if (buff[1] == 4) { // BT STATE
											if (remoterView.getCurrentMode() == Utils.MODE_BT) {
												setBluetooth(buff);
											}
										} else if (buff[1] == 5) { // BT id3
											if (remoterView.getCurrentMode() == Utils.MODE_BT) {
												updateBtId3(buff);
											}
										} else if (buff[1] == 6) { // 蓝牙电话
											if (remoterView.getCurrentMode() == Utils.MODE_BT) {

											}
										} else if (buff[1] == 7) {
											if (remoterView.getCurrentMode() == Utils.MODE_BT) {
												updateBttime(buff);
											}

										}
									}
								}
							} else {
								// The first frame that passes the support check enables support
								// and cancels the remaining handshake retries.
								if (Utils.isDeviceSurpport(str)) {
									setDeviceSupport(true);
									LogUtil.d("is surpport device..");
									removeMessages(MESSAGE_CHECK_HAND);
									
								}
							}
						} else {
							break;
						}

					}
					break;
				case MESSAGE_CONNECT_DEVICE_NAME:

					// Knowing the device name starts the exchange with the shake-hands command.
					remoterView.writeCmd(Utils.cmd_shake_hands);
					remoterView.setmConnectedDeviceName(msg.getData().getString(
							DEVICE_NAME));
					remoterView.setSpectrumSwitch(true);
					break;
				case MESSAGE_TOAST:
					// Clears the device and turns off the spectrum before showing the text stored
					// under TOAST.
					remoterView.setmConnectedDeviceDEVICE(null);
					remoterView.setSpectrumSwitch(false);
					Toast.makeText(getApplicationContext(),
							msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
							.show();
					break;
				case MESSAGE_CHECK_HAND:
					LogUtil.d("write connect...");
					// Sends CMD_CONNECTED and, while HandCount stays below 5, retries every 5 s:
					// at most five sends per connect (1, 6, 11, 16 and 21 s after it), unless
					// support cancels them.
					remoterView.writeCmd(Utils.CMD_CONNECTED);
					HandCount++;
					if (HandCount < 5) {
						sendEmptyMessageDelayed(MESSAGE_CHECK_HAND, 5000);
					}
					break;

				case MESSAGE_START_SET:
					startBtSet();
					break;
				case MESSAGE_VOL_ADD:
					// Reschedules itself before acting, so the step repeats until the message is
					// removed. The delay shrinks by 50 while above 200: 300, 250, then it stays at
					// 200.
					sendEmptyMessageDelayed(MESSAGE_VOL_ADD,
							remoterView.getVOL_DELAY());
					if (remoterView.getVOL_DELAY() > 200) {
						remoterView.setVOL_DELAY(remoterView.getVOL_DELAY() - 50);
					}
					remoterView.addVol();
					break;
				case MESSAGE_VOL_SUB:
					sendEmptyMessageDelayed(MESSAGE_VOL_SUB,
							remoterView.getVOL_DELAY());
					if (remoterView.getVOL_DELAY() > 200) {
						remoterView.setVOL_DELAY(remoterView.getVOL_DELAY() - 50);
					}
					remoterView.subVol();
					break;
				case MESSAGE_VOL_CHANGE:
					// Steps a fifth of the gap, at least 1: current 10 and target 30 give a step
					// of 4 (14), then 3 (17). Gaps below 5 move by 1.
					int abs = 0;
					if (remoterView.getCurrentVol() != remoterView
							.getTargetVol()) {
						remoterView.setVOL_CHANGEING(SystemClock
								.elapsedRealtime());
						abs = Math.abs(remoterView.getCurrentVol()
								- remoterView.getTargetVol()) / 5;
						if (abs == 0) {
							abs = 1;
						}

						if (remoterView.getCurrentVol() > remoterView
								.getTargetVol()) {
							remoterView.setCurrentVol(remoterView
									.getCurrentVol()
									- abs);
						} else {
							remoterView.setCurrentVol(remoterView
									.getCurrentVol()
									+ abs);
						}
					}

					// Byte 3 of the shared volume command takes the current volume, and the
					// command is sent on every tick, including ticks where the target is already
					// reached.
					Utils.volume[3] = (byte) remoterView.getCurrentVol();
					remoterView.setSpectrumVol(remoterView.getCurrentVol());
					remoterView.writeCmd(Utils.volume);
					LogUtil.d("no changeTime:" + noChangeTime + " currentVol:"
							+ remoterView.getCurrentVol() + " targetVol:"
							+ remoterView.getTargetVol() + "VOL ABS:" + abs);
					// Keeps ticking while the volume still moves. Once it equals the target, the
					// volume is sent on five equal ticks in a row, then the loop stops until a new
					// MESSAGE_VOL_CHANGE arrives.
					if (remoterView.getCurrentVol() != remoterView
							.getTargetVol()) {
						noChangeTime = 0;
						sendEmptyMessageDelayed(MESSAGE_VOL_CHANGE,
								remoterView.getDELAY_CHANGE_VOL());
					} else {

						noChangeTime++;
						if (noChangeTime < 5) {
							sendEmptyMessageDelayed(MESSAGE_VOL_CHANGE,
									remoterView.getDELAY_CHANGE_VOL());
						}

					}
					break;
				case MESSAGE_EQ_CHANGE:
					changeEQ();
					break;
				}
			}
		};
		remoterView.setmHandler(mHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		isOnTop = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnTop = true;
	}

	private static final int[] srcs = { R.drawable.vol_inc_btn,
			R.drawable.former_btn_source, R.drawable.play_btn_source,
			R.drawable.next_btn_source, R.drawable.vol_dec_btn

	};

	private void setRadioInfo(byte[] radio_data) {
		remoterView.setRadioInfo(radio_data);

	}

	private void setUSBshow(byte[] buff) {
		remoterView.setUSBshow(buff);

	}

	private void setBluetooth(byte[] buff) {
		remoterView.setBluetooth(buff);
		LogUtil.d("setBluetootch:");

	}

	private void updateBtId3(byte[] id3_data) {
		// Byte 3 is the info type and bytes 4 onward are UTF-8 text. Frames must be longer than 5
		// bytes, and types other than title, artist and album are ignored.
		if (id3_data.length > 5) {
			if (id3_data[3] == ID3_TITLE || id3_data[3] == ID3_ARTIST
					|| id3_data[3] == ID3_ALBUM) {
				byte[] temp = Arrays.copyOfRange(id3_data, 4, id3_data.length);
				String str;

				try {
					str = new String(temp, "UTF-8");
					LogUtil.d(id3_data[3] + "get id3 info:" + str);
					if (id3_data[3] == ID3_TITLE) {
						remoterView.refreshBtId3_song(str);
					} else if (id3_data[3] == ID3_ARTIST) {
						remoterView.refreshBtId3_artist(str);
					} else {
						remoterView.refreshBtId3_album(str);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}

	}

	private void updateBttime(byte[] time_data) {
		remoterView.updateBttime(time_data);
	}

	private void changeEQ() {
		remoterView.changeEQ(mHandler);
	}

	/**
	 * A 0x42 frame of type 5 longer than 3 bytes starts a frame of byte 2 + 3 bytes (byte 2 = 20
	 * gives 23). It is returned once full; until then null is returned, and later calls keep
	 * filling from dataIndex while paking is set. 0x41 frames and other 0x42 types come back as
	 * read, anything else gives null, and bytes past a frame's end are dropped.
	 */
	private byte[] packbuf(byte[] buff) {
		LogUtil.d("packbuf ispacking:" + paking + " buff:" + LogUtil.getString(buff));
		try {
			if (paking) {
				for (int i = 0; i < buff.length; i++) {
					packbuf[dataIndex] = buff[i];
					dataIndex++;
					if (dataIndex == dataLen) {
						paking = false;
						return packbuf;
					}
				}
			} else {
				if (buff[0] == 0x41) { // is device info
					return buff;
				} else if (buff[0] == 0x42 && buff.length > 3) { // is need packing
					if (buff[1] != 5) {
						return buff;
					}
					// Byte 2 is an unsigned length, so a frame is at least its 3 header bytes.
					dataLen = (buff[2] & 0xFF) + 3; // totall len
					packbuf = new byte[dataLen];
					dataIndex = 0;
					paking = true;
					for (int i = 0; i < buff.length; i++) {
						packbuf[dataIndex] = buff[i];
						dataIndex++;
						if (dataIndex == dataLen) {
							paking = false;
							return packbuf;
						}
					}

				}
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}



	private static boolean isPause = false;

	/**
	 * State of the frame being assembled across reads; packbuf alone reads and writes it.
	 */
	private int dataLen;
	private int dataIndex;
	private byte[] packbuf;
	boolean paking = false;

	private void showToastInfo(int str_id) {
		Toast.makeText(this, str_id, Toast.LENGTH_SHORT).show();
	}

	private void showToastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the static support flag and the view's spectrum switch in step.
	 */
	private void setDeviceSupport(boolean support) {
		isDevicesSupported = support;
		remoterView.setSpectrumSwitch(support);
	}

}
