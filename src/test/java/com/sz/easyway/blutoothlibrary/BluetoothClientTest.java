package com.sz.easyway.blutoothlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.sz.easyway.ewaylink.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connect tries run on the client's own threads, so these tests wait in real time and then run the
 * main looper.
 */
public class BluetoothClientTest extends AppTestSupport {

    /**
     * A unit that does not answer: five connect tries, then CONNECT_FAIL; the next connect tries five
     * again; with Bluetooth off, where no socket is made, the tries fail the same way.
     */
    @Test
    @Config(shadows = RfcommNotingDevice.class)
    public void connectGivesUpAfterFiveTries() throws Exception {
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        turnOn(unit);
        // Closing the one shared socket makes every connect try on it fail.
        socket(unit).close();
        // socket() also goes through the noting shadow, so the count is reset after it.
        RfcommNotingDevice.asked = 0;
        List<Integer> fails = new ArrayList<>();
        manager().registerConnectStateListener(new BluetoothClientStateListener() {
            @Override
            public void onConnectStateChange(BluetoothClient client, int state) {
                if (state == BluetoothClient.STATE_CONNECT_FAIL) {
                    // Notes how many sockets had been asked for when the fail was reported.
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
        // The rounds are 5, 10 and 15 because asked is not reset between them. Each connect adds
        // five tries to the count, and the last round runs with Bluetooth off.
        for (int tries = 5; tries <= 15; tries += 5) {
            RfcommNotingDevice.off = tries == 15;
            try {
                fails.clear();
                manager().startConnect(UNIT_MAC);
                idleUntil("the fail", () -> !fails.isEmpty());
                // The wait and idle let any extra try after the fail show up in asked.
                realSleep(200);
                idle();
                assertEquals(tries, (int) fails.get(0));
                assertEquals(tries, RfcommNotingDevice.asked);
            } finally {
                // Cleared even when an assert fails, because the flag is static and would leak
                // into later tests.
                RfcommNotingDevice.off = false;
            }
        }
    }

    /** A stop while a connect try waits for the unit ends that try, and no other starts. */
    @Test
    @Config(shadows = RfcommNotingDevice.class)
    public void stopEndsTheConnectTryInProgress() throws Exception {
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        turnOn(unit);
        // Holds the connect try waiting on the unit, so the stop lands in the middle of it.
        shadowOf(socket(unit)).blockConnect();
        RfcommNotingDevice.asked = 0;
        manager().startConnect(UNIT_MAC);
        BluetoothClient client = manager().getPairBluetoothClient().get(0);
        // Taken before the stop, so the thread can still be joined after the client drops it.
        Thread connectTry = ReflectionHelpers.getField(client, "mConnectThread");
        client.stop();
        connectTry.join(10000);
        // One socket means no second try started after the stop.
        assertEquals(1, RfcommNotingDevice.asked);
        assertEquals(BluetoothClient.STATE_NONE, client.getState());
    }

    /**
     * A phone's GATT: one request at a time. A descriptor write is answered when the unit has
     * written it, and a characteristic write is refused until then.
     */
    @Implements(BluetoothGatt.class)
    public static class OneRequestAtATimeGatt extends ShadowBluetoothGatt {
        private BluetoothGattDescriptor writing;

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            // A descriptor write while another is still unanswered is refused.
            if (writing != null) {
                return false;
            }
            writing = descriptor;
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            return writing == null && super.writeCharacteristic(characteristic);
        }

        void unitAnswers(BluetoothGatt gatt) {
            // Cleared before the callback, so a write that the app makes from inside the callback
            // is accepted.
            BluetoothGattDescriptor written = writing;
            writing = null;
            getGattCallback().onDescriptorWrite(gatt, written, BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Over BLE, the first write enables notifications, by writing the client config
     * descriptor alone, and goes out once the unit has answered that write.
     */
    @Test
    @Config(shadows = OneRequestAtATimeGatt.class)
    public void bleFirstWriteWaitsForTheNotificationDescriptor() {
        bleOn();
        manager().startDiscovery();
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        found(unit, -50);
        manager().createBond(UNIT_MAC);
        idle();
        unitAnswersGatt(unit, BluetoothParamter.EW_GATTSERVICE_UUID);
        BluetoothGatt gatt = shadowOf(unit).getBluetoothGatts().get(0);
        OneRequestAtATimeGatt phone = Shadow.extract(gatt);
        // The phone refused notifications when the unit connected, and takes them from now on.
        phone.allowCharacteristicNotification(gatt.getServices().get(0).getCharacteristics().get(0));
        BluetoothClient client = manager().getConnectedBluetoothClient();
        client.write(new byte[]{1, 2});
        // Nothing has gone out yet; the write waits for the descriptor answer.
        assertNull(phone.getLatestWrittenBytes());
        phone.unitAnswers(gatt);
        assertArrayEquals(new byte[]{1, 2}, phone.getLatestWrittenBytes());
        // Once notifications are set up, a write goes out at once.
        client.write(new byte[]{3});
        assertArrayEquals(new byte[]{3}, phone.getLatestWrittenBytes());
    }
}
