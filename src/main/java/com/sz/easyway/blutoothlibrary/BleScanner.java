/*
 * Wraps the Bluetooth adapter's LE scan calls behind one shared instance, which keeps the scan
 * callback and a scan-state value between calls. A caller sets the callback first, then
 * startLeScan passes it and the UUID filter to the adapter. stopLeScan hands that same callback
 * back to the adapter and clears it, so a new callback must be set before the next scan.
 */
package com.sz.easyway.blutoothlibrary;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)  //4.3才支持蓝牙4.0
public class BleScanner {

    private BluetoothAdapter.LeScanCallback bleScanCallback;

    /**
     * BluetoothClient.STATE_BLE_SCANNING while a scan started by startLeScan runs; stopLeScan
     * resets it to STATE_NONE.
     */
    private int scanState = BluetoothClient.STATE_NONE;

    /**
     * The nested holder class creates the single instance once, during class initialization on the
     * first getInstance call.
     */
    private static class BleScannerHolder {

        private static final BleScanner sBleScanner = new BleScanner();

    }

    public static BleScanner getInstance() {
        return BleScannerHolder.sBleScanner;
    }

    public boolean isLeScanCallbackNull() {
        return bleScanCallback == null;
    }

    public void setBleScanCallback(BluetoothAdapter.LeScanCallback scanCallback) {
        this.bleScanCallback = scanCallback;
    }

    /**
     * 指定UUID 来搜索BLE设备
     *
     * @param serviceUuids 指定要搜索的Uuid的 设备
     * @return boolean
     */
    public synchronized boolean startLeScan(UUID[] serviceUuids) {
        // With no callback set, nothing reaches the adapter and scanState stays unchanged.
        if (bleScanCallback == null) {
            return false;
        }
        boolean started = EasyBluetoothManager.getInstance().getmBtAdapter().startLeScan(serviceUuids, bleScanCallback);
        if (started) {
            scanState = BluetoothClient.STATE_BLE_SCANNING;
        }
        return started;
    }

    /**
     * 停止搜索
     *
     * @return boolean
     */
    public synchronized boolean stopLeScan() {
        // Returns false when no callback is set, for example on a second stopLeScan right after
        // one that succeeded.
        if (bleScanCallback != null) {
            EasyBluetoothManager.getInstance().getmBtAdapter().stopLeScan(bleScanCallback);
            scanState = BluetoothClient.STATE_NONE;
            // Clearing the callback makes startLeScan return false until setBleScanCallback is
            // called again.
            bleScanCallback = null;
            return true;
        }
        return false;
    }

    /**
     * 获取扫描状态
     * @return int
     */
    public int getScanState() {
        return this.scanState;
    }
}
