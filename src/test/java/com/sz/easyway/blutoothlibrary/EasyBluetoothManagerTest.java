/*
 * Checks that UUIDs set through BluetoothParamter reach the manager. A classic connect asks for
 * its RFCOMM socket with the SPP UUID that was set. A BLE unit whose only service has the GATT
 * service UUID that was set is taken as connected. AppTestSupport's teardown puts both defaults
 * back after each test.
 */
package com.sz.easyway.blutoothlibrary;

import static org.junit.Assert.assertEquals;

import com.sz.easyway.ewaylink.AppTestSupport;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The UUIDs that a caller sets through BluetoothParamter. */
public class EasyBluetoothManagerTest extends AppTestSupport {
    private static final UUID OTHER = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    @Test
    @Config(shadows = RfcommNotingDevice.class)
    public void classicConnectUsesTheSppUuidSet() {
        BluetoothParamter.setSPP_UUID(OTHER);
        turnOn(device(UNIT_MAC, "HeadUnit"));
        manager().startConnect(UNIT_MAC);
        // RfcommNotingDevice keeps the UUID of the last socket asked for, so this reads the one
        // that the connect passed.
        assertEquals(OTHER, RfcommNotingDevice.uuid);
    }

    @Test
    public void gattDeviceIsAcceptedByTheServiceSet() {
        BluetoothParamter.setGATTService_UUID(OTHER);
        bleOn();
        manager().startDiscovery();
        found(device(UNIT_MAC, "HeadUnit"), -50);
        manager().createBond(UNIT_MAC);
        idle();
        unitAnswersGatt(adapter.getRemoteDevice(UNIT_MAC), OTHER);
        assertEquals(BluetoothClient.STATE_CONNECTED, manager().getmState());
        assertEquals(UNIT_MAC, manager().getConnectedBluetoothClient().getAddress());
    }
}
