package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BTClientActivityTest extends AppTestSupport {

    private static int newRows(BTClientActivity bt) {
        return ((BTListView) bt.findViewById(R.id.new_devices)).getAdapter().getCount();
    }

    private static String scanText(BTClientActivity bt) {
        return ((TextView) bt.findViewById(R.id.btn_scan)).getText().toString();
    }

    /** A BLE scan keeps running, and keeps what it found, across a pause of the screen. */
    @Test
    public void bleScanSurvivesPauseAndResume() {
        restartManagerWithBle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        turnOn();
        ActivityController<BTClientActivity> controller = Robolectric.buildActivity(BTClientActivity.class).setup();
        BTClientActivity bt = controller.get();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(device(UNIT_MAC, "HeadUnit"), -50, new byte[0]);
        idle();
        assertEquals(1, newRows(bt));

        controller.pause().resume();
        idle();
        assertEquals(1, newRows(bt));
        assertEquals("Stop scan", scanText(bt));
        assertEquals(View.VISIBLE, bt.findViewById(R.id.progressBar1).getVisibility());

        bt.findViewById(R.id.btn_scan).performClick();
        idle();
        assertEquals("Scan", scanText(bt));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
