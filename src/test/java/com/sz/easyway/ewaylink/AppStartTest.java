package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends AppTestSupport {

    /** A phone without Bluetooth: the app starts and both screens say so. */
    @Test
    public void withoutBluetoothTheAppStartsAndSaysSo() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        restartManager();
        RemoteActivity remote = openRemote().get();
        assertTrue(ShadowToast.showedToast("Bluetooth is not available"));
        idleFor(1500);
        Intent next = shadowOf(remote).getNextStartedActivity();
        BTClientActivity bt = Robolectric.buildActivity(BTClientActivity.class, next).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(bt.isFinishing());
    }
}
