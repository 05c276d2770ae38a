/*
 * Covers how the app starts and stops. The manager made by the application reconnects to the
 * address saved in preferences, and the splash opens the remote screen after one second. With
 * nothing connected, the remote screen opens the Bluetooth screen. A phone without Bluetooth gets
 * a toast on both screens. The manager is destroyed with the last screen and made again by the
 * next. managerListens serves as the check for whether the manager's adapter-state receiver is
 * registered.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestSupport {

    /**
     * True while any receiver for ACTION_STATE_CHANGED is registered with the application; the
     * tests expect it to go false once the manager is destroyed.
     */
    private boolean managerListens() {
        return shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** The app starts its manager, which reconnects to the saved unit; the splash opens the remote. */
    @Test
    public void launchReconnectsAndSplashOpensTheRemote() {
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        shadowOf(adapter).setBondedDevices(Collections.singleton(unit));
        adapter.enable();
        saveLastAddress(UNIT_MAC);
        // The bonded unit, the enabled adapter and the saved address must be in place before the
        // manager is made, since it reads them when it starts.
        restartManager();
        assertTrue(managerListens());
        idleUntil("reconnect", () -> manager().getConnectedBluetoothClient() != null);
        assertEquals(UNIT_MAC, manager().getConnectedBluetoothClient().getAddress());

        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        assertEquals("V1.0", ((TextView) welcome.findViewById(R.id.tv_version)).getText().toString());
        // The splash waits one second: at 900 ms nothing has started, and at 1000 ms the remote
        // screen has.
        idleFor(900);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        idleFor(100);
        assertEquals(RemoteActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /** With no link, the remote screen asks for a device and opens the Bluetooth screen. */
    @Test
    public void remoteWithoutLinkOpensTheBluetoothScreen() {
        RemoteActivity remote = openRemote().get();
        assertEquals("Please select a device", ShadowToast.getTextOfLatestToast());
        // The same pattern with 1500 ms: the Bluetooth screen is started for a result, with
        // request code 1, only after the full delay.
        idleFor(1400);
        assertNull(shadowOf(remote).getNextStartedActivity());
        idleFor(100);
        ShadowActivity.IntentForResult bt = shadowOf(remote).getNextStartedActivityForResult();
        assertEquals(BTClientActivity.class.getName(), bt.intent.getComponent().getClassName());
        assertEquals(1, bt.requestCode);
    }

    /** On a phone without Bluetooth: the app starts and both screens say so. */
    @Test
    public void withoutBluetoothTheAppStartsAndSaysSo() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Bluetooth support is read when the manager is made, so the manager is made again after
        // the shadow changes.
        restartManager();
        RemoteActivity remote = openRemote().get();
        assertTrue(ShadowToast.showedToast("Bluetooth is not available"));
        idleFor(1500);
        Intent next = shadowOf(remote).getNextStartedActivity();
        BTClientActivity bt = Robolectric.buildActivity(BTClientActivity.class, next).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(bt.isFinishing());
    }

    /** The last screen closed destroys the manager; the next one opened starts it again. */
    @Test
    public void lastScreenClosedStopsTheManagerUntilTheNextOpens() {
        turnOn(device(UNIT_MAC, "HeadUnit"));
        ActivityController<RemoteActivity> remote = openRemote();
        ActivityController<BTClientActivity> bt = Robolectric.buildActivity(BTClientActivity.class).setup();
        // Closing one of two open screens leaves the manager running with its one paired client.
        bt.pause().stop().destroy();
        assertFalse(manager().isDestroy());
        assertEquals(1, manager().getPairBluetoothClient().size());

        remote.pause().stop().destroy();
        assertTrue(manager().isDestroy());
        // The last screen closed stops the manager by hand, drops its clients and unregisters its
        // receiver; the next screen makes it listen again, and STATE_ON brings back the paired
        // client.
        assertTrue(manager().isManualStop());
        assertEquals(0, manager().getPairBluetoothClient().size());
        assertFalse(managerListens());

        openRemote();
        assertFalse(manager().isDestroy());
        assertTrue(managerListens());
        sendState(BluetoothAdapter.STATE_ON);
        assertEquals(1, manager().getPairBluetoothClient().size());
    }
}
