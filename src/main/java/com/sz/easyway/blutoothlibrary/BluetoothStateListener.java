/*
 * Callbacks for adapter power, discovery, scan-mode, bonding and device-list changes.
 * BTClientActivity implements them to redraw its switches, scan indicator and device lists.
 */
package com.sz.easyway.blutoothlibrary;

public interface BluetoothStateListener {

    void onBluetoothOpen();

    void onBluetoothClose();

    void onBluetoothNewDeviceAdd(BluetoothClient bluetoothClient);

    void onBluetoothNewDeviceRemove(BluetoothClient bluetoothClient);

    void onBluetoothPairDeviceAdd(BluetoothClient bluetoothClient);

    void onBluetoothPairDeviceRemove(BluetoothClient bluetoothClient);

    void onBluetoothBounded(String btMac);

    void onBluetoothDiscoverFinish();

    void onBluetoothDiscoverStart();

    void onScanModeChange();

}
