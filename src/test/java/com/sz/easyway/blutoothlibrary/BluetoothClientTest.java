package com.sz.easyway.blutoothlibrary;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import com.sz.easyway.ewaylink.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class BluetoothClientTest extends AppTestSupport {

    /** A unit that does not answer: five connect tries, then CONNECT_FAIL; the next connect tries five again. */
    @Test
    @Config(shadows = RfcommNotingDevice.class)
    public void connectGivesUpAfterFiveTries() throws Exception {
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        turnOn(unit);
        socket(unit).close();
        RfcommNotingDevice.asked = 0;
        List<Integer> fails = new ArrayList<>();
        manager().registerConnectStateListener(new BluetoothClientStateListener() {
            @Override
            public void onConnectStateChange(BluetoothClient client, int state) {
                if (state == BluetoothClient.STATE_CONNECT_FAIL) {
                    fails.add(RfcommNotingDevice.asked);
                }
            }

            @Override
            public void onBleConnect(BluetoothClient client) {
            }

            @Override
            public void onBleDisconnect(BluetoothClient client) {
            }
        });
        for (int tries = 5; tries <= 10; tries += 5) {
            fails.clear();
            manager().startConnect(UNIT_MAC);
            idleUntil("the fail", () -> !fails.isEmpty());
            realSleep(200);
            idle();
            assertEquals(tries, (int) fails.get(0));
            assertEquals(tries, RfcommNotingDevice.asked);
        }
    }
}
