/*
 * Screen for switching the Bluetooth adapter and discoverable mode, scanning, pairing discovered
 * devices, and connecting to or unpairing bonded ones, all through the EasyBluetoothManager
 * singleton. onCreate builds two list adapters, binds them to the manager's paired and new client
 * lists, and registers a state listener and a connection listener whose callbacks redraw switches,
 * scan indicator and lists. onDestroy removes both listeners. On BLE-capable adapters, onResume
 * checks fine location permission and GPS before starting discovery. A successful connection sets
 * RESULT_OK and closes the screen; any other exit leaves RESULT_CANCELED.
 */
package com.sz.easyway.ewaylink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sz.easyway.blutoothlibrary.BluetoothClient;
import com.sz.easyway.blutoothlibrary.BluetoothClientStateListener;
import com.sz.easyway.blutoothlibrary.BluetoothStateListener;
import com.sz.easyway.blutoothlibrary.EasyBluetoothManager;
import com.sz.easyway.blutoothlibrary.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * blue setting activity
 * set bluetooth state and discover device
 * connect or disconnect device
 * 
 */
public class BTClientActivity extends Activity {

	private static final String TAG = "pippin";

	private static final boolean D = false;

	/**
	 *
	 * Return Intent extra
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private ImageButton BtnBlueEnable;

	private ImageButton BtnDevice;

	private ImageView BtnBlueEnableState;

	private ImageView BtnDeviceState;

	private ImageView BtnBlueReturn;

	private TextView discoverText;

	/**
	 * onStart tests this for null before touching mNewDevicesArrayAdapter; both are set in
	 * onCreate.
	 */
	TextView scanButton;

	private ProgressBar pb_scan;

	private TextView newDeviceTitle;

	/**
	 * The two request codes let onActivityResult and onRequestPermissionsResult tell the GPS
	 * settings return apart from the location permission answer.
	 */
	private static final int REQUEST_CODE_OPEN_GPS = 1;

	private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;

	/**
	 *
	 * Array adapters
	 */
	private DeviceAdapter mPairedDevicesArrayAdapter;

	private DeviceAdapter mNewDevicesArrayAdapter;

	private BTListView BTListView_Paired;

	private BTListView BTListView_New;

	private static final String NEW_LINE = "\n";

	private static final int ON = 1;

	private static final int OFF = 0;

	/**
	 * Values held in state_device.
	 */
	private static final int DEVICE_DISCOVERABLE_ON = 1;

	private static final int DEVICE_DISCOVERABLE_OFF = 0;

	/**
	 * The row position indexes the manager's paired list, the same list initBluetoothDevice hands
	 * to mPairedDevicesArrayAdapter, so the lookup relies on rows following that list's order.
	 */
	private AdapterView.OnItemClickListener mPairDeviceClickListener = new AdapterView.OnItemClickListener() {

		/**
		 *
		 * The on-click listener for all devices in the ListViews
		 */
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancel discovery because it's costly and we're about to connect
			EasyBluetoothManager.getInstance().cancelDiscovery();
			String mac;
			// A position at or past the list's current size does nothing, so a row that outlives
			// its entry is ignored.
			if (position < EasyBluetoothManager.getInstance().getPairBluetoothClient().size()) {
				mac = EasyBluetoothManager.getInstance().getPairBluetoothClient().get(position)
						.getAddress();
				// 连接指定MAC地址的设备
				EasyBluetoothManager.getInstance().startConnect(mac);
			}
		}
	};

	/**
	 * A long press on a paired row asks for confirmation before removing the bond. Returning true
	 * consumes the press so the item click does not also fire. Out-of-range rows return false and
	 * let it pass.
	 */
	private AdapterView.OnItemLongClickListener mDeviceLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
			String mac;
			if (position < EasyBluetoothManager.getInstance().getPairBluetoothClient().size()) {
				mac = EasyBluetoothManager.getInstance().getPairBluetoothClient().get(position)
						.getAddress();
				new AlertDialog.Builder(BTClientActivity.this)
						.setMessage(R.string.unpair_title)
						.setPositiveButton(R.string.button_positive_text,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// mac is assigned once, which keeps it effectively final
										// as this anonymous class needs in order to capture it.
										EasyBluetoothManager.getInstance().removeBond(mac);

									}
								}).setNegativeButton(R.string.button_negative_text,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Tapping a discovered device starts bonding rather than connecting. A false return from
	 * createBond shows the busy toast, and nothing else changes.
	 */
	private AdapterView.OnItemClickListener mNewDeviceClickListener = new AdapterView.OnItemClickListener() {

		/**
		 *
		 * The on-click listener for all devices in the ListViews
		 */
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String mac;
			if (position < EasyBluetoothManager.getInstance().getNewBluetoothClient().size()) {
				mac = EasyBluetoothManager.getInstance().getNewBluetoothClient().get(position)
						.getAddress();
				// 配对指定MAC地址的设备
				boolean ret = EasyBluetoothManager.getInstance().createBond(mac);
				if (!ret) {
					Toast.makeText(BTClientActivity.this, R.string.toast_info_busy,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	int state_blue = 0;

	/**
	 * Drives BtnDeviceState's toggle. initDeviceDsicoverState resets it from the manager, so it is
	 * resynced on every scan-mode change.
	 */
	int state_device = 0;

	/**
	 * Returns true only when Bluetooth is supported and already on. When the adapter is off it
	 * launches the system enable request and still returns false, so onCreate finishes this
	 * screen. Request code 0 matches no branch in onActivityResult.
	 */
	private boolean checkBlueToothState() {
		boolean ret = false;

		if (!EasyBluetoothManager.getInstance().isSurpportBluetooth()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.Bluetooth_is_not_available), Toast.LENGTH_SHORT).show();
		} else if (!EasyBluetoothManager.getInstance().isBluetoothEnable()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 0);
		} else {
			ret = true;
		}
		return ret;

	}

	/**
	 * 初始化视图界面
	 */
	void init_view() {
		// Runs after onCreate has created both adapters, which initBluetoothState and
		// initBluetoothDevice call into.
		newDeviceTitle = (TextView) findViewById(R.id.title_new_devices);
		pb_scan = (ProgressBar) findViewById(R.id.progressBar1);
		BtnDeviceState = (ImageView) findViewById(R.id.btn_device_state);
		BtnDeviceState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the adapter is off.
				if (EasyBluetoothManager.getInstance().isBluetoothEnable()) {
					LogUtil.d("click bluetooth BtnDeviceState");
					/**
					 *
					 * 判断蓝牙的被发现模式
					 */
					if (state_device == DEVICE_DISCOVERABLE_ON) {
						// The switch image and caption are not set here. They are redrawn by
						// initDeviceDsicoverState when the manager reports onScanModeChange.
						EasyBluetoothManager.getInstance().closeDiscoverableTimeout();
						state_device = DEVICE_DISCOVERABLE_OFF;
					} else {
						// state_device flips at once, before any scan-mode callback confirms it.
						EasyBluetoothManager.getInstance().setDiscoverableTimeout(120);
						state_device = DEVICE_DISCOVERABLE_ON;
					}
				}
			}
		});
		BtnBlueReturn = (ImageView) findViewById(R.id.blue_return_btn);
		BtnBlueEnableState = (ImageView) findViewById(R.id.btn_blue_enable_state);
		BtnBlueEnableState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.d("click bluetooth enable");
				// Only the request is sent. The switch image follows later through onBluetoothOpen
				// or onBluetoothClose.
				if (EasyBluetoothManager.getInstance().isBluetoothEnable()) {
					EasyBluetoothManager.getInstance().disableBluetoothAdapter();
				} else {
					EasyBluetoothManager.getInstance().enableBluetoothAdapter();
				}
			}
		});
		discoverText = (TextView) findViewById(R.id.discoverable_text);
		BtnBlueReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// By this point discoverText is found here and scanButton in onCreate, both of which
		// initDeviceDsicoverState writes to.
		initBluetoothState();
		initBluetoothDevice();
		initDeviceDsicoverState();
	}

	/**
	 * 初始化蓝牙适配器状态
	 */
	private void initBluetoothState() {
		// With the adapter off, both lists are also redrawn. This relies on the adapters already
		// existing, as they do once onCreate has run.
		if (EasyBluetoothManager.getInstance().isBluetoothEnable()) {
			BtnBlueEnableState.setImageResource(R.drawable.switch_on);

		} else {
			LogUtil.d("bluetooth enable off");
			BtnBlueEnableState.setImageResource(R.drawable.switch_off);
			/**
			 *
			 * 刷新列表
			 */
			mPairedDevicesArrayAdapter.notifyDataSetChanged();
			mNewDevicesArrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化蓝牙可被发现状态
	 */
	private void initDeviceDsicoverState() {
		// The scan progress bar follows the scan, not the discoverable mode: scanButton's click
		// reads its visibility to choose cancel or start. With the adapter off nothing scans.
		setScanState(EasyBluetoothManager.getInstance().isBluetoothEnable()
				&& EasyBluetoothManager.getInstance().isDiscovering());
		// Resyncing state_device from the manager makes the next toggle act on the real mode
		// rather than on the last tap.
		if (EasyBluetoothManager.getInstance().isDiscoverable()) {
			BtnDeviceState.setImageResource(R.drawable.switch_on);
			discoverText.setText(R.string.button_blue_discoverable_text_2);
			state_device = DEVICE_DISCOVERABLE_ON;
		} else {
			BtnDeviceState.setImageResource(R.drawable.switch_off);
			discoverText.setText(R.string.button_blue_undiscoverable_text_2);
			state_device = DEVICE_DISCOVERABLE_OFF;
		}
	}

	/**
	 * 初始化设备列表数据
	 */
	private void initBluetoothDevice() {
		// The lists are bound once here. The listener callbacks below only call
		// notifyDataSetChanged and never rebind.
		mNewDevicesArrayAdapter.setBleDeviceList(EasyBluetoothManager.getInstance().getNewBluetoothClient());
		mPairedDevicesArrayAdapter.setBleDeviceList(EasyBluetoothManager.getInstance().getPairBluetoothClient());
		mNewDevicesArrayAdapter.notifyDataSetChanged();
		mPairedDevicesArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * 在Activity创建的时候调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		/**
		 * 设置窗口风格
		 */
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		/**
		 * 设置窗口视图xml文件
		 */
		setContentView(R.layout.blue_setting_scan);

		/**
		 * 设置Activity的返回值,防止有异常退出
		 */
		setResult(Activity.RESULT_CANCELED);

		/**
		 * 初始化扫描按钮
		 */
		scanButton = (TextView) findViewById(R.id.btn_scan);
		// pb_scan's visibility stands for the scan state: visible means a scan is running, so the
		// tap cancels it; otherwise the tap starts one.
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pb_scan.getVisibility() == View.VISIBLE) {
					EasyBluetoothManager.getInstance().cancelDiscovery();
				} else {
					EasyBluetoothManager.getInstance().startDiscovery();
				}
			}
		});

		/**
		 * 初始化ArrayAdapters
		 */
		mNewDevicesArrayAdapter = new DeviceAdapter(this);
		mPairedDevicesArrayAdapter = new DeviceAdapter(this);
		// Only the paired adapter gets the connect/disconnect callbacks and the bounded mode. Rows
		// in the new list are handled by mNewDeviceClickListener instead.
		mPairedDevicesArrayAdapter.setOnDeviceClickListener(onDeviceClickListener);
		mPairedDevicesArrayAdapter.setBoundedAdapter();
		/**
		 * 初始化可用设备的ListView
		 */
		BTListView_New = (BTListView) findViewById(R.id.new_devices);
		BTListView_New.setAdapter(mNewDevicesArrayAdapter);
		TextView t = new TextView(this);
		t.setText(R.string.none_found);
		BTListView_New.setEmptyView(t);
		BTListView_New.setOnItemClickListener(mNewDeviceClickListener);

		/**
		 * 初始化已绑定设备的ListView
		 */
		BTListView_Paired = (BTListView) findViewById(R.id.paired_devices);
		BTListView_Paired.setAdapter(mPairedDevicesArrayAdapter);
		BTListView_Paired.setOnItemClickListener(mPairDeviceClickListener);
		BTListView_Paired.setOnItemLongClickListener(mDeviceLongClickListener);
		BTListView_Paired.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		BTListView_Paired.setItemsCanFocus(false);

		/**
		 * 初始化其他按钮视图和初始化获取蓝牙设备状态
		 */
		init_view();

		/**
		 * 注册其他事件回调
		 */
		EasyBluetoothManager.getInstance().setBluetoothListener(mBtStateListener);

		// Both listeners are registered before checkBlueToothState, and onDestroy removes both.
		EasyBluetoothManager.getInstance().registerConnectStateListener(connectStateListener);
		((MApplication) getApplication()).addAliveAct(this);
		/**
		 * 检查蓝牙功能状态,不支持或者未开启则退出设置界面
		 */
		if (!checkBlueToothState()) {
			// finish() still leads to onDestroy, which undoes the registrations above.
			finish();
		}
	}

	/**
	 *
	 * Activity生命周期回调.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Discovery may have started or stopped while the screen was in the background, so the
		// indicator is refreshed from the manager.
		setScanState(EasyBluetoothManager.getInstance().isDiscovering());
		// Runs on every resume, so each return to the screen can start a new discovery through
		// onPermissionGranted if none is running.
		if (EasyBluetoothManager.getInstance().isIsSupportBle()) {
			checkPermissions();
		}
	}

	/**
	 * Keeps the button caption and pb_scan visibility in step. INVISIBLE keeps the bar's layout
	 * space, so the row does not shift.
	 */
	private void setScanState(boolean scan) {
		if (scan) {
			scanButton.setText(R.string.button_stopscan_text);
			pb_scan.setVisibility(View.VISIBLE);
		} else {
			scanButton.setText(R.string.button_scan_text);
			pb_scan.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 弹出提示信息
	 * 
	 * @param str_id
	 */
	private void showToastInfo(int str_id) {
		Toast.makeText(this, str_id, Toast.LENGTH_SHORT).show();
	}

	private void showToastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs before onResume, so the new-device list is already empty when onResume may
		// start discovery.
		if (scanButton != null) {
			/**
			 *
			 * 每次重新进入设置界面，清空搜索出来的设备列表，重新搜索最新的
			 */
			mNewDevicesArrayAdapter.clear();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d("onDestroy clint act");
		// Passing null stops manager state callbacks from reaching this destroyed activity's
		// views.
		EasyBluetoothManager.getInstance().setBluetoothListener(null);
		EasyBluetoothManager.getInstance().unRegisterConnectStateListener(connectStateListener);
		((MApplication) getApplication()).delAliveAct(this);
	}

	/**
	 * 蓝牙状态回调接口
	 * 
	 */
	private BluetoothStateListener mBtStateListener = new BluetoothStateListener() {

		@Override
		public void onBluetoothOpen() {
			LogUtil.d("onBluetoothOpen");
			// Only the switch is redrawn on open; the discoverable state waits for
			// onScanModeChange.
			initBluetoothState();

		}

		@Override
		public void onBluetoothClose() {
			LogUtil.d("onBluetoothClose");
			// On close the discoverable state is redrawn as well. With the adapter off,
			// initDeviceDsicoverState shows the scan as stopped.
			initBluetoothState();
			initDeviceDsicoverState();
		}

		@Override
		public void onBluetoothNewDeviceAdd(BluetoothClient bluetoothClient) {
			LogUtil.d("onBluetoothNewDeviceAdd");
			mNewDevicesArrayAdapter.notifyDataSetChanged();

		}

		@Override
		public void onBluetoothNewDeviceRemove(BluetoothClient bluetoothClient) {
			LogUtil.d("onBluetoothNewDeviceRemove");
			mNewDevicesArrayAdapter.notifyDataSetChanged();

		}

		@Override
		public void onBluetoothPairDeviceAdd(BluetoothClient bluetoothClient) {
			LogUtil.d("onBluetoothPairDeviceAdd");
			mPairedDevicesArrayAdapter.notifyDataSetChanged();
		}

		@Override
		public void onBluetoothPairDeviceRemove(BluetoothClient bluetoothClient) {
			LogUtil.d("onBluetoothPairDeviceRemove");
			mPairedDevicesArrayAdapter.notifyDataSetChanged();
		}

		@Override
		public void onBluetoothBounded(String btMac) {
			LogUtil.d("onBluetoothBounded");

		}

		@Override
		public void onBluetoothDiscoverFinish() {
			setScanState(false);
		}

		@Override
		public void onBluetoothDiscoverStart() {
			LogUtil.d("discover start..");
			setScanState(true);
		}

		@Override
		public void onScanModeChange() {
			initDeviceDsicoverState();
		}

	};

	private BluetoothClientStateListener connectStateListener = new BluetoothClientStateListener() {

		@Override
		public void onConnectStateChange(BluetoothClient bluetoothClient, int state) {
			LogUtil.d("connect state change:");
			// Both lists are redrawn for every state, so rows reflect the change even when the
			// switch below takes no action.
			mPairedDevicesArrayAdapter.notifyDataSetChanged();
			mNewDevicesArrayAdapter.notifyDataSetChanged();
			switch (state) {
			case BluetoothClient.STATE_CONNECTED:
				/**
				 * 设置连接设备成功标识 关闭设置界面
				 */
				setResult(Activity.RESULT_OK);
				// RESULT_OK replaces the RESULT_CANCELED set in onCreate, telling the caller a
				// device connected, and then the screen closes.
				finish();
				break;
			case BluetoothClient.STATE_CONNECT_FAIL:
				showToastInfo(R.string.Unable_to_connect_device);
				break;
			case BluetoothClient.STATE_CONNECT_LOST:
				showToastInfo(R.string.Device_connection_was_lost);
				break;
			case BluetoothClient.STATE_BLE_NOT_EW:
				showToastInfo(R.string.toast_device_unsupport);
				break;
			// Other states get only the list redraw above.
			default:
				break;

			}

		}

		@Override
		public void onBleConnect(BluetoothClient bluetoothClient) {
			LogUtil.d("client onBleConnect:" + bluetoothClient);
		}

		@Override
		public void onBleDisconnect(BluetoothClient bluetoothClient) {
			LogUtil.d("onBleDisconnect:" + bluetoothClient);
		}
	};

	/**
	 * Given to the paired adapter for its per-row connect and disconnect actions.
	 */
	private DeviceAdapter.OnDeviceClickListener onDeviceClickListener = new DeviceAdapter.OnDeviceClickListener() {
		@Override
		public void onConnect(BluetoothClient bleDevice) {
			EasyBluetoothManager.getInstance().startConnect(bleDevice.getAddress());
		}

		@Override
		public void onDisConnect(BluetoothClient bleDevice) {
			// The manager's manual-stop flag is set before stop() is called on the client, so it
			// is already true when the stop happens.
			EasyBluetoothManager.getInstance().setManualStop(true);
			bleDevice.stop();
		}

	};

	/**
	 * Granted permissions go straight to onPermissionGranted. The rest are requested together, and
	 * the answers return through onRequestPermissionsResult under
	 * REQUEST_CODE_PERMISSION_LOCATION. With a single permission, the denied list holds at most
	 * one entry.
	 */
	private void checkPermissions() {
		String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		List<String> permissionDeniedList = new ArrayList<>();
		for (String permission : permissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(permission);
			} else {
				permissionDeniedList.add(permission);
			}
		}
		if (!permissionDeniedList.isEmpty()) {
			String[] deniedPermissions = permissionDeniedList
					.toArray(new String[permissionDeniedList.size()]);
			ActivityCompat.requestPermissions(this, deniedPermissions,
					REQUEST_CODE_PERMISSION_LOCATION);
		}

	}

	/**
	 * Denied entries are skipped silently and discovery is not started. An empty grantResults does
	 * nothing.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case REQUEST_CODE_PERMISSION_LOCATION:
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						onPermissionGranted(permissions[i]);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * From API level M upward, a GPS check gates discovery. If GPS is off, a non-cancelable dialog
	 * either closes the screen or opens location settings, whose return onActivityResult handles.
	 * Below M, or with GPS on, discovery starts unless one is already running.
	 */
	private void onPermissionGranted(String permission) {
		switch (permission) {
		case Manifest.permission.ACCESS_FINE_LOCATION:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.notifyTitle)
						.setMessage(R.string.gpsNotifyMsg)
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
						.setPositiveButton(R.string.setting,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
									}
								}).setCancelable(false).show();
			} else {
				// The isDiscovering check keeps each resume from restarting a running scan.
				if (!EasyBluetoothManager.getInstance().isDiscovering())
					EasyBluetoothManager.getInstance().startDiscovery();
			}
			break;
		default:
			break;
		}
	}

	private boolean checkGPSIsOpen() {
		LocationManager locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);
		// A null LocationManager counts as GPS off.
		if (locationManager == null)
			return false;
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Only the GPS settings return is handled: discovery starts if GPS is now on, without the
	 * isDiscovering check. If GPS is still off, the onResume that follows runs checkPermissions
	 * again and can show the dialog again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_OPEN_GPS) {
			if (checkGPSIsOpen()) {
				EasyBluetoothManager.getInstance().startDiscovery();
			}
		}
	}
}
