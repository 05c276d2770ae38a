/*
 * Robolectric tests that drive RemoteActivity against a simulated Bluetooth head unit. Each test
 * opens the screen, connects the unit and usually answers its handshake, then feeds the unit's
 * text and 0x42 frames through the socket and checks the views. The tests also press keys, touch
 * bars and check the frames written back. The fields hold the activity and unit for the test that
 * is running. The builders below assemble frames byte by byte. The clock is moved by exact
 * amounts, so the timings asserted (handshake retries, hold timers, key repeat, easing) are part
 * of what is tested.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sz.easyway.ewaylink.view.MusicDanceView;
import com.sz.easyway.ewaylink.view.VerticalSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen-level tests; each test sets the fields itself, through openRemote or connectAndHandshake.
 */
public class RemoteActivityTest extends AppTestSupport {

    /**
     * Kept only so the lost-link test can pause and resume the activity.
     */
    private ActivityController<RemoteActivity> controller;
    private RemoteActivity remote;
    private BluetoothDevice unit;

    /**
     * Returns the resource id Robolectric records for the drawable the ImageView shows; a view
     * that is not an ImageView fails the cast.
     */
    private static int drawableOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int drawableOf(int id) {
        return drawableOf(remote.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) remote.findViewById(id)).getText().toString();
    }

    private VerticalSeekBar bar(int id) {
        return remote.findViewById(id);
    }

    /**
     * Clicks every id in order and idles once at the end, so posted work runs only after all the
     * clicks.
     */
    private void click(int... ids) {
        for (int id : ids) {
            remote.findViewById(id).performClick();
        }
        idle();
    }

    /** A 0x42 type 1 status frame: bytes 3 to 13 as the unit sends them. */
    private static byte[] status(int loud2313, int volMax, int wide, int vol, int loud, int bas, int tre,
                                 int bal, int fad, int eq, int basMax) {
        // Always 14 bytes: three header bytes, then the 11 fields that the length byte counts.
        return new byte[]{0x42, 1, 11, (byte) loud2313, (byte) volMax, (byte) wide, (byte) vol, (byte) loud,
                (byte) bas, (byte) tre, (byte) bal, (byte) fad, (byte) eq, (byte) basMax};
    }

    /**
     * Always 7 bytes: the two lead bytes, type 2, then bass, treble, balance and fade in that
     * order.
     */
    private static byte[] sel(int bas, int tre, int bal, int fad) {
        return new byte[]{-86, 85, 2, (byte) bas, (byte) tre, (byte) bal, (byte) fad};
    }

    /**
     * Same 7-byte shape as sel, with type 1, the volume, and three -1 bytes in place of the other
     * values.
     */
    private static byte[] volume(int vol) {
        return new byte[]{-86, 85, 1, (byte) vol, -1, -1, -1};
    }

    /** The remote screen with the unit connected and its handshake answered. */
    private void connectAndHandshake() throws Exception {
        controller = openRemote();
        remote = controller.get();
        unit = connectUnit();
        // The first CMD_CONNECTED goes out 1000 ms after connecting; written drops it so later
        // checks see only newer frames.
        idleFor(1000);
        written(unit);
        unitSends(unit, "AT+XIAFEIHANG");
    }

    /** Past setStatusData's 2 s hold on device values (Robolectric's clock starts near 0). */
    private void sendStatus(byte[] frame) throws Exception {
        idleFor(2000);
        unitSends(unit, frame);
    }

    /** The handshake, then what the unit sends, over a classic link whose reads share one 1024-byte buffer. */
    @Test
    public void handshakeThenWhatTheUnitSendsIsShown() throws Exception {
        remote = openRemote().get();
        unit = connectUnit();
        assertEquals("Connected to HeadUnit", ShadowToast.getTextOfLatestToast());
        // Nothing is written at 900 ms, and CMD_CONNECTED is written at exactly 1000 ms.
        idleFor(900);
        assertEquals(0, written(unit).length);
        idleFor(100);
        assertArrayEquals(Utils.CMD_CONNECTED, written(unit));

        // Before the handshake reply, a source text leaves the title blank, and CMD_CONNECTED is
        // sent again within 5 s.
        unitSends(unit, "AT+RADIO");
        assertEquals(R.drawable.title_null, drawableOf(R.id.btn_title));
        idleFor(5000);
        assertArrayEquals(Utils.CMD_CONNECTED, written(unit));

        // Once the reply arrives, the spectrum turns on and no more handshake frames go out in 20
        // s; the same source text now sets the title.
        unitSends(unit, "AT+XIAFEIHANG");
        assertTrue(((MusicDanceView) remote.findViewById(R.id.frequency_spectrum)).getSpectrumSwitch());
        idleFor(20000);
        assertEquals(0, written(unit).length);
        unitSends(unit, "AT+RADIO");
        assertEquals(R.drawable.title_radio, drawableOf(R.id.btn_title));
    }

    @Test
    public void handshakeGivesUpAfterFiveTries() throws Exception {
        remote = openRemote().get();
        unit = connectUnit();
        // With no reply at all, 40 s yields exactly five CMD_CONNECTED frames and no sixth.
        idleFor(40000);
        byte[] c = Utils.CMD_CONNECTED;
        assertArrayEquals(frames(c, c, c, c, c), written(unit));
    }

    /** Source and mute texts, and a text that the unit does not use. */
    @Test
    public void sourceAndMuteTexts() throws Exception {
        connectAndHandshake();
        unitSends(unit, "AT+USB");
        assertEquals(R.drawable.title_usb, drawableOf(R.id.btn_title));
        unitSends(unit, "AT+SD");
        assertEquals(R.drawable.title_sd, drawableOf(R.id.btn_title));
        unitSends(unit, "AT+BLUETOOTH");
        assertEquals(R.drawable.title_bt, drawableOf(R.id.btn_title));
        unitSends(unit, "AT+AUX");
        assertEquals(R.drawable.title_aux, drawableOf(R.id.btn_title));
        assertEquals("AUX", text(R.id.text_title_show_1));
        // AT+FM leaves the AUX title in place; the mode test below shows it maps to mode 0.
        unitSends(unit, "AT+FM");
        assertEquals(R.drawable.title_aux, drawableOf(R.id.btn_title));
        // AT+IDLE clears the title, hides the first text line and stops the spectrum.
        unitSends(unit, "AT+IDLE");
        assertEquals(R.drawable.title_null, drawableOf(R.id.btn_title));
        assertEquals(View.GONE, remote.findViewById(R.id.text_title_show_1).getVisibility());
        assertFalse(((MusicDanceView) remote.findViewById(R.id.frequency_spectrum)).getSpectrumSwitch());

        unitSends(unit, "AT+MUTE");
        assertEquals(R.drawable.mute_btm_source,
                shadowOf(remote.findViewById(R.id.btn_mute).getBackground()).getCreatedFromResId());
        unitSends(unit, "AT+NOMUTE");
        assertEquals(R.drawable.unmute_btm_source,
                shadowOf(remote.findViewById(R.id.btn_mute).getBackground()).getCreatedFromResId());

        // Two reads taken before the screen handles the first: each keeps its own bytes.
        unitSends(unit, "AT+MUTE".getBytes(), "AT+USB".getBytes());
        assertEquals(R.drawable.mute_btm_source,
                shadowOf(remote.findViewById(R.id.btn_mute).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.title_usb, drawableOf(R.id.btn_title));
    }

    /** A status frame sets volume, EQ and loudness; a frame too short to be one does not. */
    @Test
    public void statusFrameSetsVolumeEqAndLoudness() throws Exception {
        connectAndHandshake();
        // volMax 40 becomes the slider max and vol 20 its position; basMax 12 sets the bass and
        // treble max, and wide 14 sets the balance and fade max.
        sendStatus(status(1, 40, 14, 20, 1, 5, 9, 7, 3, 0, 12));
        SeekBar vol = remote.findViewById(R.id.main_time_seekbar);
        assertEquals(40, vol.getMax());
        assertEquals(20, vol.getProgress());
        assertEquals(R.drawable.unmute_btm_source, drawableOf(R.id.btn_mute));
        assertEquals(R.drawable.loud_image_source, drawableOf(R.id.image_loud));
        assertEquals(12, bar(R.id.bas_progressbar).getMax());
        assertEquals(12, bar(R.id.tre_progressbar).getMax());
        assertEquals(14, bar(R.id.bal_progressbar).getMax());
        assertEquals(14, bar(R.id.fad_progressbar).getMax());
        assertEquals(5, bar(R.id.bas_progressbar).getProgress());
        assertEquals(9, bar(R.id.tre_progressbar).getProgress());
        assertEquals(7, bar(R.id.bal_progressbar).getProgress());
        assertEquals(3, bar(R.id.fad_progressbar).getProgress());
        assertEquals(View.VISIBLE, bar(R.id.fad_progressbar).getVisibility());
        assertEquals(View.VISIBLE, bar(R.id.bas_progressbar).getVisibility());

        // Length byte 10 and 13 bytes make a frame too short to be a status frame, so its volMax
        // of 30 is not applied and the max stays 40.
        sendStatus(new byte[]{0x42, 1, 10, 1, 30, 14, 20, 1, 5, 9, 7, 3, 0});
        assertEquals(40, vol.getMax());

        // vol 0 with loud and loud2313 at 0 shows the mute and no-loudness icons; eq 1 hides the
        // bass and fade bars and shows the graduation images.
        sendStatus(status(0, 40, 14, 0, 0, 5, 9, 7, 3, 1, 12));
        assertEquals(0, vol.getProgress());
        assertEquals(R.drawable.mute_btm_source, drawableOf(R.id.btn_mute));
        assertEquals(R.drawable.loud_null, drawableOf(R.id.image_loud));
        assertEquals(View.GONE, bar(R.id.fad_progressbar).getVisibility());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.fad_graduation_image).getVisibility());
        assertEquals(View.GONE, bar(R.id.bas_progressbar).getVisibility());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.tre_graduation_image).getVisibility());
    }

    /** Radio frames, and a radio frame out of radio mode. */
    @Test
    public void radioFrames() throws Exception {
        connectAndHandshake();
        unitSends(unit, "AT+RADIO");
        // Band 0 with 0x28BE, which is 10430, reads "FM1  104.3"; band 3 with 0x03E7, which is
        // 999, reads "AM1  999".
        unitSends(unit, new byte[]{0x42, 2, 3, 0, 0x28, (byte) 0xBE});
        assertEquals("FM1  104.3", text(R.id.text_title_show_1));
        unitSends(unit, new byte[]{0x42, 2, 3, 3, 0x03, (byte) 0xE7});
        assertEquals("AM1  999", text(R.id.text_title_show_1));
        unitSends(unit, "AT+USB");
        // The same radio frame in USB mode leaves the first line empty.
        unitSends(unit, new byte[]{0x42, 2, 3, 0, 0x28, (byte) 0xBE});
        assertEquals("", text(R.id.text_title_show_1));
    }

    /**
     * Builds a type 3 frame of the given length, with byte 2 set to length minus 3 and the source
     * in byte 3.
     */
    private static byte[] media(int source, int tracks, int track, int total, int now, int kind, int length) {
        byte[] frame = new byte[length];
        frame[0] = 0x42;
        frame[1] = 3;
        frame[2] = (byte) (length - 3);
        frame[3] = (byte) source;
        int[] counts = {tracks, track, total, now};
        // Each count is written big-endian into bytes 6+4i and 7+4i, but only while the low byte
        // still fits. A length of 19 stops before the fourth count (7+12 is not below 19), so the
        // frame has no current time.
        for (int i = 0; i < 4 && 7 + 4 * i < length; i++) {
            frame[6 + 4 * i] = (byte) (counts[i] >> 8);
            frame[7 + 4 * i] = (byte) counts[i];
        }
        // The kind byte at index 20 exists only when the length is 21 or more.
        if (length > 20) {
            frame[20] = (byte) kind;
        }
        return frame;
    }

    /** Media frames, and a frame that lacks the counts. */
    @Test
    public void mediaFrames() throws Exception {
        connectAndHandshake();
        unitSends(unit, "AT+USB");
        // Source 2 and kind 1 give "usb Audio"; track 3 of 12, 65 s of 200 s, gives "3/12
        // 01:05/03:20".
        unitSends(unit, media(2, 12, 3, 200, 65, 1, 21));
        assertEquals("usb Audio", text(R.id.text_title_show_1));
        assertEquals("3/12   01:05/03:20", text(R.id.text_title_show_2));
        // The 19-byte frame lacks the counts, so the second line keeps its old text.
        unitSends(unit, media(2, 12, 4, 200, 5, 1, 19));
        assertEquals("3/12   01:05/03:20", text(R.id.text_title_show_2));
        unitSends(unit, "AT+DISC");
        // Source 3 and kind 2 give "disc Vedio"; 600 s of 3600 s shows as 10:00/60:00.
        unitSends(unit, media(3, 9, 9, 3600, 600, 2, 21));
        assertEquals("disc Vedio", text(R.id.text_title_show_1));
        assertEquals("9/9   10:00/60:00", text(R.id.text_title_show_2));
    }

    /** A 0x42 type 5 frame: byte 2 is the length after the 3 header bytes. */
    private static byte[] id3(int type, String text) {
        // The text is ASCII, so the byte count is the character count: "Highway Song" gives a
        // length byte of 13 and a 16-byte frame.
        byte[] bytes = text.getBytes();
        // The length byte counts the type byte plus the text.
        return frames(new byte[]{0x42, 5, (byte) (bytes.length + 1), (byte) type}, bytes);
    }

    /** State, an ID3 title over two reads, an artist, the time; and a short time frame. */
    @Test
    public void bluetoothMusicFrames() throws Exception {
        connectAndHandshake();
        unitSends(unit, "AT+BLUETOOTH");
        // Type 4 carries the play state: 2 shows Play and 1 shows Pause.
        unitSends(unit, new byte[]{0x42, 4, 1, 2});
        assertEquals("Play", text(R.id.text_title_show_1));
        unitSends(unit, new byte[]{0x42, 4, 1, 1});
        assertEquals("Pause", text(R.id.text_title_show_1));

        byte[] song = id3(1, "Highway Song");
        // The first 6 bytes hold only the header and two characters, so nothing is shown until the
        // other 10 bytes arrive.
        unitSends(unit, Arrays.copyOfRange(song, 0, 6));
        assertEquals(View.INVISIBLE, remote.findViewById(R.id.layout_id3).getVisibility());
        unitSends(unit, Arrays.copyOfRange(song, 6, song.length));
        assertEquals("Highway Song", text(R.id.tvsong));
        assertEquals(View.VISIBLE, remote.findViewById(R.id.layout_id3).getVisibility());
        unitSends(unit, id3(2, "Anna"));
        assertEquals("Anna", text(R.id.tvartist));
        // The length byte is unsigned: 0xFF is a frame of 258 bytes, not of 2.
        unitSends(unit, id3(3, "a".repeat(254)));
        assertEquals("a".repeat(254), text(R.id.tvalbum));

        // Type 7 holds a 4-byte total (240) and a 4-byte current time (30), shown as
        // "00:30/04:00"; the 7-byte version below is ignored.
        unitSends(unit, new byte[]{0x42, 7, 8, 0, 0, 0, (byte) 240, 0, 0, 0, 30});
        assertEquals("00:30/04:00", text(R.id.text_title_show_2));
        unitSends(unit, new byte[]{0x42, 7, 7, 0, 0, 0, (byte) 240, 0, 0, 0});
        assertEquals("00:30/04:00", text(R.id.text_title_show_2));
    }

    /** The unit's texts as bytes map to their modes by value. */
    @Test
    public void commandBytesMapToTheirModes() {
        List<Integer> modes = new ArrayList<>();
        // The handler runs on the main looper, so the posted modes arrive only after idle().
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                modes.add(msg.arg1);
            }
        };
        Utils.ProcessBTCMD("AT+MUTE".getBytes(), handler);
        Utils.ProcessBTCMD("AT+FM".getBytes(), handler);
        idle();
        // The modes arrive in send order: AT+MUTE is mode 7 and AT+FM is mode 0.
        assertEquals(List.of(7, 0), modes);
    }

    /** Each key sends its frame; once the link is stopped, none does. */
    @Test
    public void keysSendTheirFrames() throws Exception {
        connectAndHandshake();
        // A status frame must arrive first; it sets the max values the keys work against.
        sendStatus(status(1, 40, 14, 20, 1, 7, 7, 7, 7, 0, 14));
        click(R.id.btn_power, R.id.btn_mode, R.id.btn_band, R.id.btn_eq, R.id.btn_mute, R.id.iv_play,
                R.id.iv_pre, R.id.iv_next, R.id.image_loud);
        // Each click writes its own command, in click order, with nothing in between.
        assertArrayEquals(frames(Utils.CMD_PWR, Utils.CMD_MODE, Utils.CMD_BAND, Utils.CMD_EQ, Utils.CMD_MUTE,
                Utils.CMD_PLAY, Utils.CMD_PREV, Utils.CMD_NEXT, Utils.CMD_LOUD), written(unit));

        // Marked as a manual stop before stopping; the lost-link test skips this step, and there
        // the Bluetooth screen opens and the unit reconnects.
        manager().setManualStop(true);
        manager().getConnectedBluetoothClient().stop();
        idle();
        click(R.id.btn_power, R.id.iv_play, R.id.iv_add);
        assertEquals(0, written(unit).length);
    }

    /** Vol +/- step within 0..max, and repeat while held. */
    @Test
    public void volumeKeysStepWithinRangeAndRepeatWhileHeld() throws Exception {
        connectAndHandshake();
        // Starting at volume 1, the second minus press is clamped at 0 and writes nothing, so only
        // one CMD_VOL_D and one CMD_VOL_I go out.
        sendStatus(status(1, 40, 14, 1, 1, 7, 7, 7, 7, 0, 14));
        SeekBar vol = remote.findViewById(R.id.main_time_seekbar);
        click(R.id.iv_subtract, R.id.iv_subtract);
        assertEquals(0, vol.getProgress());
        click(R.id.iv_add);
        assertEquals(1, vol.getProgress());
        assertArrayEquals(frames(Utils.CMD_VOL_D, Utils.CMD_VOL_I), written(unit));

        sendStatus(status(1, 40, 14, 37, 1, 7, 7, 7, 7, 0, 14));
        View add = remote.findViewById(R.id.iv_add);
        // Held down from 37, the first repeat comes at 500 ms, then after 300 ms and 250 ms.
        // Volume stops at the max of 40, so three CMD_VOL_I frames go out and the release adds
        // none.
        touch(add, MotionEvent.ACTION_DOWN, 5, 5);
        idleFor(499);
        assertEquals(37, vol.getProgress());
        idleFor(1);
        assertEquals(38, vol.getProgress());
        idleFor(300);
        assertEquals(39, vol.getProgress());
        idleFor(250);
        assertEquals(40, vol.getProgress());
        idleFor(200);
        touch(add, MotionEvent.ACTION_UP, 5, 5);
        idleFor(2000);
        assertEquals(40, vol.getProgress());
        assertArrayEquals(frames(Utils.CMD_VOL_I, Utils.CMD_VOL_I, Utils.CMD_VOL_I), written(unit));
    }

    /** The volume eases to the dragged target, then is sent four more times. */
    @Test
    public void volumeSliderEasesToTheTarget() throws Exception {
        connectAndHandshake();
        sendStatus(status(1, 40, 14, 20, 1, 7, 7, 7, 7, 0, 14));
        SeekBar vol = remote.findViewById(R.id.main_time_seekbar);
        // A touch at x 0 sets a target of 0. From 20 the frames ease down in steps that shrink as
        // the gap closes (20 to 16 to 13 to 11), then 1 at a time. At 0 the value is sent four
        // more times.
        touch(vol, MotionEvent.ACTION_DOWN, 0, vol.getHeight() / 2f);
        touch(vol, MotionEvent.ACTION_UP, 0, vol.getHeight() / 2f);
        idleFor(5000);
        assertArrayEquals(frames(volume(16), volume(13), volume(11), volume(9), volume(8), volume(7), volume(6),
                volume(5), volume(4), volume(3), volume(2), volume(1), volume(0), volume(0), volume(0),
                volume(0), volume(0)), written(unit));
    }

    /** setStatusData keeps the user's volume and EQ while they change them. */
    @Test
    public void statusFrameWaitsForManualChanges() throws Exception {
        connectAndHandshake();
        sendStatus(status(1, 40, 14, 20, 1, 7, 7, 7, 7, 0, 14));
        SeekBar vol = remote.findViewById(R.id.main_time_seekbar);
        // A status frame sent right after the volume key press is ignored (21 stays). One sent 151
        // ms later applies its 26.
        click(R.id.iv_add);
        unitSends(unit, status(1, 40, 14, 25, 1, 7, 7, 7, 7, 0, 14));
        assertEquals(21, vol.getProgress());
        idleFor(151);
        unitSends(unit, status(1, 40, 14, 26, 1, 7, 7, 7, 7, 0, 14));
        assertEquals(26, vol.getProgress());

        // After an EQ change (treble 7 to 8), status frames are still ignored after 2000 ms, and
        // the one sent 1 ms later applies its treble of 4.
        click(R.id.btn_sel, R.id.tre_next);
        unitSends(unit, status(1, 40, 14, 26, 1, 7, 2, 7, 7, 0, 14));
        assertEquals(8, bar(R.id.tre_progressbar).getProgress());
        idleFor(2000);
        unitSends(unit, status(1, 40, 14, 26, 1, 7, 3, 7, 7, 0, 14));
        assertEquals(8, bar(R.id.tre_progressbar).getProgress());
        idleFor(1);
        unitSends(unit, status(1, 40, 14, 26, 1, 7, 4, 7, 7, 0, 14));
        assertEquals(4, bar(R.id.tre_progressbar).getProgress());
    }

    /** Keys, a bar dragged, reset, OK, exit and Back, with the frames easing to the bars. */
    @Test
    public void selPanel() throws Exception {
        connectAndHandshake();
        sendStatus(status(1, 40, 14, 20, 1, 5, 9, 7, 3, 0, 14));
        // Opening the panel hides the main layout; one bass step from 5 to 6 is sent four times in
        // one second.
        click(R.id.btn_sel);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.sel_layout).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.layout_main).getVisibility());
        click(R.id.bas_next);
        idleFor(1000);
        assertEquals(6, bar(R.id.bas_progressbar).getProgress());
        assertArrayEquals(frames(sel(6, 9, 7, 3), sel(6, 9, 7, 3), sel(6, 9, 7, 3), sel(6, 9, 7, 3)),
                written(unit));
        // Each key moves its bar by one; written then drops these frames before the drag.
        click(R.id.tre_pre, R.id.bal_next, R.id.fad_pre);
        idleFor(1000);
        assertEquals(8, bar(R.id.tre_progressbar).getProgress());
        assertEquals(8, bar(R.id.bal_progressbar).getProgress());
        assertEquals(2, bar(R.id.fad_progressbar).getProgress());
        written(unit);

        VerticalSeekBar fad = bar(R.id.fad_progressbar);
        idle();
        // Touching the top of the vertical bar sets fade to its max of 14 at once. The frames ease
        // from 2 through 6, 8, 10, 11, 12 and 13, then send 14 three more times.
        touch(fad, MotionEvent.ACTION_DOWN, fad.getWidth() / 2f, 0);
        touch(fad, MotionEvent.ACTION_UP, fad.getWidth() / 2f, 0);
        assertEquals(14, fad.getProgress());
        idleFor(1000);
        assertArrayEquals(frames(sel(6, 8, 8, 6), sel(6, 8, 8, 8), sel(6, 8, 8, 10), sel(6, 8, 8, 11),
                sel(6, 8, 8, 12), sel(6, 8, 8, 13), sel(6, 8, 8, 14), sel(6, 8, 8, 14), sel(6, 8, 8, 14),
                sel(6, 8, 8, 14)), written(unit));

        // A further step at the max leaves fade at 14.
        click(R.id.fad_next);
        assertEquals(14, fad.getProgress());
        idleFor(1000);
        written(unit);

        // Reset puts all four values at 7. Bass, treble and balance are already there in the first
        // frame, while fade eases down from 12 and 7 is sent three more times.
        click(R.id.sel_reset);
        idleFor(1000);
        assertEquals(7, bar(R.id.fad_progressbar).getProgress());
        assertArrayEquals(frames(sel(7, 7, 7, 12), sel(7, 7, 7, 11), sel(7, 7, 7, 10), sel(7, 7, 7, 9),
                sel(7, 7, 7, 8), sel(7, 7, 7, 7), sel(7, 7, 7, 7), sel(7, 7, 7, 7), sel(7, 7, 7, 7)),
                written(unit));

        click(R.id.sel_ok);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.layout_main).getVisibility());
        click(R.id.btn_sel, R.id.sel_exit);
        assertEquals(View.GONE, remote.findViewById(R.id.sel_layout).getVisibility());
        click(R.id.btn_sel);
        // Back closes the panel but does not finish the activity.
        remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, remote.findViewById(R.id.sel_layout).getVisibility());
        assertFalse(remote.isFinishing());
    }

    /** Settings opens the Bluetooth screen, and Quit goes to the home screen. */
    @Test
    public void settingsOpensTheBluetoothScreenAndQuitGoesHome() {
        remote = openRemote().get();
        click(R.id.btn_setting);
        // Settings opens the Bluetooth screen for a result with request code 1; Quit starts the
        // home intent.
        ShadowActivity.IntentForResult bt = shadowOf(remote).getNextStartedActivityForResult();
        assertEquals(BTClientActivity.class.getName(), bt.intent.getComponent().getClassName());
        assertEquals(1, bt.requestCode);
        click(R.id.btn_quit);
        Intent home = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** The link is lost, the Bluetooth screen opens, and the unit, back, is reconnected. */
    @Test
    public void lostLinkOpensBluetoothScreenAndReconnects() throws Exception {
        connectAndHandshake();
        // Drops the activity already started, so the check below sees only the one opened for the
        // lost link.
        shadowOf(remote).getNextStartedActivity();
        controller.pause().resume();
        // The last bytes are fed from another thread, which is joined before the test goes on.
        Thread last = new Thread(() -> {
            try {
                shadowOf(socket(unit)).getInputStreamFeeder().write("AT+USB".getBytes());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        last.start();
        last.join();
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // The lost link shows a toast, opens the Bluetooth screen and later reconnects to the same
        // address, and the handshake frame is written again after 1 s.
        idleUntil("lost toast", () -> ShadowToast.showedToast("Device connection was lost"));
        assertEquals(BTClientActivity.class.getName(),
                shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        idleUntil("reconnected", () -> manager().getConnectedBluetoothClient() != null);
        assertEquals(UNIT_MAC, manager().getConnectedBluetoothClient().getAddress());
        idleFor(1000);
        assertArrayEquals(Utils.CMD_CONNECTED, written(unit));
    }

    /** A connect that fails opens the Bluetooth screen too. */
    @Test
    public void failedConnectOpensBluetoothScreen() throws Exception {
        remote = openRemote().get();
        shadowOf(remote).getNextStartedActivity();
        unit = device(UNIT_MAC, "HeadUnit");
        turnOn(unit);
        // The socket is closed before the connect starts, so the connect fails. The fail toast
        // appears, the Bluetooth screen opens and no client is left connected.
        socket(unit).close();
        manager().startConnect(UNIT_MAC);
        idleUntil("fail toast", () -> ShadowToast.showedToast("Unable to connect device"));
        assertEquals(BTClientActivity.class.getName(),
                shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        assertNull(manager().getConnectedBluetoothClient());
    }
}
