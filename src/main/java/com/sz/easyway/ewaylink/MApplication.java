/*
 * Initialises the Bluetooth manager and registers its receiver when the process starts, then
 * tracks live activities. When the last tracked activity leaves, the manager is destroyed, and it
 * is registered again when an activity returns. init runs in onCreate, before any getInstance
 * call.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.app.Application;

import com.sz.easyway.blutoothlibrary.EasyBluetoothManager;
import com.sz.easyway.blutoothlibrary.util.LogUtil;

import java.util.HashMap;

public class MApplication extends Application {

	private static final String APPID = "YOUR_APP_ID";
	private HashMap<Activity, Integer> aLiveAct = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.e("onCreate..");

		EasyBluetoothManager.init(getApplicationContext());
		EasyBluetoothManager.getInstance().registerBtReceiver();
	}

	public void addAliveAct(Activity activity) {
		if (!aLiveAct.containsKey(activity))
			aLiveAct.put(activity, aLiveAct.size());
		// If an earlier delAliveAct destroyed the manager, the next activity added registers its
		// receiver again.
		if (aLiveAct.size() > 0 && EasyBluetoothManager.getInstance().isDestroy()) {
			LogUtil.e("addAliveAct .registerBtReceiver.");
			EasyBluetoothManager.getInstance().registerBtReceiver();
		}
	}

	public void delAliveAct(Activity activity) {
		if (aLiveAct.containsKey(activity)) {
			aLiveAct.remove(activity);
			LogUtil.d("activity removed.." + activity.getLocalClassName() + " current size:" + aLiveAct.size());
			// The manager is destroyed only when the last tracked activity leaves.
			if (aLiveAct.size() == 0) {
				EasyBluetoothManager.getInstance().onDestroy();
			}
		}
	}

}
