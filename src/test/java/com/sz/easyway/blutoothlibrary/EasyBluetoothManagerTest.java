package com.sz.easyway.blutoothlibrary;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sz.easyway.ewaylink.AppTestSupport;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class EasyBluetoothManagerTest extends AppTestSupport {

    /** Notes the UUID that a device is asked for an RFCOMM socket to; the rest as Robolectric's. */
    @Implements(BluetoothDevice.class)
    public static class UuidNotingDevice extends ShadowBluetoothDevice {
        static UUID asked;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            asked = uuid;
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** Job 24: the SPP UUID that a caller sets is the one a classic device is connected with. */
    @Test
    @Config(shadows = UuidNotingDevice.class)
    public void classicConnectUsesTheSppUuidSet() {
        UUID other = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
        BluetoothParamter.setSPP_UUID(other);
        turnOn(device(UNIT_MAC, "HeadUnit"));
        manager().startConnect(UNIT_MAC);
        assertEquals(other, UuidNotingDevice.asked);
    }
}
