package com.sz.easyway.blutoothlibrary;

/**
 * Callbacks a BluetoothClient owner gets as one client's link changes; the state int is the same
 * code BTClientActivity switches on (3 connected, 4 failed, 5 lost, 7 unsupported).
 */
public interface BluetoothClientStateListener {

    /**
     * call after connect state change
     * @param bluetoothClient
     * @param state
     */
    void onConnectStateChange(BluetoothClient bluetoothClient,int state);

    /**
     * call after ble device connect
     * @param bluetoothClient
     */
    void onBleConnect(BluetoothClient bluetoothClient);

    /**
     * call after ble device disconnect
     * @param bluetoothClient
     */
    void onBleDisconnect(BluetoothClient bluetoothClient);
}
