/*
 * Tests the remote screen's custom views under Robolectric: a scale bitmap whose ticks are read
 * back from its pixels, the byte-joining and time-string helpers with the radio band line, and the
 * spectrum view's redraw timer. Each test opens its own remote activity through openRemote from
 * the shared support class.
 */
package com.sz.easyway.ewaylink.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sz.easyway.ewaylink.AppTestSupport;
import com.sz.easyway.ewaylink.R;
import com.sz.easyway.ewaylink.RemoteActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class RemoterViewTest extends AppTestSupport {

    /**
     * Builds the remote view on a fresh activity and calls getView before returning it, because
     * the tests look up child views on the result straight away.
     */
    private EW_RemoterView view() {
        EW_RemoterView view = new EW_RemoterView(openRemote().get());
        view.getView();
        return view;
    }

    /** The tick lines of a scale bitmap: runs of drawn rows at its right edge. */
    private static int ticks(Bitmap scale) {
        int ticks = 0;
        boolean inTick = false;
        for (int y = 0; y < scale.getHeight(); y++) {
            boolean drawn = scale.getPixel(scale.getWidth() - 1, y) != 0;
            // A run of drawn pixels in the last column counts once, on its first row; getPixel
            // gives 0 for a fully transparent pixel, so any blank row ends the run.
            if (drawn && !inTick) {
                ticks++;
            }
            inTick = drawn;
        }
        return ticks;
    }

    /** Labels max/2 down to -max/2, one tick each; a max of 0 or less gives 7; a same range is reused. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graduationRange() {
        GraduationView graduation = new GraduationView(openRemote().get());
        Bitmap blank = graduation.getGraduation_bitmap(1);
        assertEquals(0, ticks(blank));
        // A max of 6 labels 3 down to -3, which is seven ticks.
        Bitmap six = graduation.getGraduation_bitmap(6);
        assertNotSame(blank, six);
        assertEquals(7, ticks(six));
        Bitmap fourteen = graduation.getGraduation_bitmap(14);
        assertEquals(15, ticks(fourteen));
        // 15 halves to 7, the same as 14, so the cached bitmap object comes back rather than a new
        // one.
        assertSame(fourteen, graduation.getGraduation_bitmap(15));
        assertSame(fourteen, graduation.getGraduation_bitmap(0));
        assertEquals(40, fourteen.getWidth());
        assertEquals(300, fourteen.getHeight());
    }

    /** Counts over 8 bits each, minutes past 99, and the radio bands that the screen tests leave out. */
    @Test
    public void countsTimesAndRadioBands() {
        EW_RemoterView view = view();
        // The four bytes join high byte first: 0x01 and 0x2C give 0x012C, which is 300.
        assertEquals(300, view.gettime(0, 0, 1, 0x2C));
        // Bytes such as 0xFF are negative in Java, yet each must land as an unsigned 8-bit field.
        assertEquals(0x00FF80FE, view.gettime(0, (byte) 0xFF, (byte) 0x80, (byte) 0xFE));
        assertEquals("00:09", view.getStringTime(9));
        // 610 seconds is 10 minutes 10 seconds; 6000 seconds is 100 minutes, so the minute field
        // grows past two digits.
        assertEquals("10:10", view.getStringTime(610));
        assertEquals("100:00", view.getStringTime(6000));

        TextView line = (TextView) view.findViewById(R.id.text_title_show_1);
        view.setRadioInfo(new byte[]{0x42, 2, 3, 1, 0x22, 0x24});
        // Bytes 0x22 0x24 make 8740, shown as 87.4; the fourth byte picks the band, with 1 giving
        // FM2.
        assertEquals("FM2  87.4", line.getText().toString());
        view.setRadioInfo(new byte[]{0x42, 2, 3, 2, 0x27, 0x10});
        assertEquals("FM3  100.0", line.getText().toString());
        view.setRadioInfo(new byte[]{0x42, 2, 3, 4, 0x06, 0x2D});
        assertEquals("AM2  1581", line.getText().toString());
        // A five-byte message and band 5 both leave the previous text in place.
        view.setRadioInfo(new byte[]{0x42, 2, 3, 0, 0x28});
        assertEquals("AM2  1581", line.getText().toString());
        view.setRadioInfo(new byte[]{0x42, 2, 3, 5, 0x28, (byte) 0xBE});
        assertEquals("AM2  1581", line.getText().toString());
    }

    /** The spectrum redraws every 200 ms, however often the volume comes, until its screen closes. */
    @Test
    public void spectrumRedrawsOnOneTimerUntilItsScreenCloses() {
        ActivityController<RemoteActivity> screen = openRemote();
        AtomicInteger redraws = new AtomicInteger();
        // The override counts each scheduled redraw instead of invalidating.
        MusicDanceView spectrum = new MusicDanceView(screen.get()) {
            @Override
            public void postInvalidateDelayed(long delayMilliseconds) {
                redraws.incrementAndGet();
            }
        };
        ((ViewGroup) screen.get().findViewById(android.R.id.content)).addView(spectrum);
        long start = System.currentTimeMillis();
        // 22 updates 50 ms apart take about 1.1 s; one shared 200 ms timer allows at most
        // elapsed/200 + 1 redraws, and a timer started per update would go over that.
        for (int i = 0; i < 22; i++) {
            spectrum.setvolume(20);
            realSleep(50);
        }
        long elapsed = System.currentTimeMillis() - start;
        assertTrue(redraws.get() + " redraws in " + elapsed + " ms",
                redraws.get() >= 2 && redraws.get() <= elapsed / 200 + 1);
        screen.pause().stop().destroy();
        // The first wait lets any tick already pending run out; after it the count must stay
        // fixed.
        realSleep(300);
        int closed = redraws.get();
        realSleep(500);
        assertEquals(closed, redraws.get());
    }
}
