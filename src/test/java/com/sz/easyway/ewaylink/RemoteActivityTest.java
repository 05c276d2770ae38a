package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.widget.ImageView;

import org.junit.Test;

public class RemoteActivityTest extends AppTestSupport {

    private static int titleOf(RemoteActivity remote) {
        return shadowOf(((ImageView) remote.findViewById(R.id.btn_title)).getDrawable()).getCreatedFromResId();
    }

    /** Handshake then a source text, over a classic link whose reads share one 1024-byte buffer. */
    @Test
    public void classicLinkShowsWhatTheUnitSends() throws Exception {
        RemoteActivity remote = openRemote().get();
        BluetoothDevice unit = connectUnit(remote);
        idleFor(1000);
        assertArrayEquals(Utils.CMD_CONNECTED, written(unit));
        unitSends(unit, "AT+XIAFEIHANG");
        idleUntil("handshake", () -> ((com.sz.easyway.ewaylink.view.MusicDanceView)
                remote.findViewById(R.id.frequency_spectrum)).getSpectrumSwitch());
        unitSends(unit, "AT+RADIO");
        idleUntil("radio title", () -> titleOf(remote) == R.drawable.title_radio);
    }
}
