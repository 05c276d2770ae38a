/*
 * Runs the app's screens in the order a launch takes them, under Robolectric with native graphics,
 * and saves a PNG of each. The splash is built and the main looper runs for one second of looper
 * time; the intent the splash started then builds the remote screen. After 1.5 s more, the remote
 * screen's next intent builds the Bluetooth screen. show draws each screen's decor view into a
 * bitmap of the same size and writes it under target/screens.
 */
package com.sz.easyway.ewaylink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher's part on this host: `mvn -q test -Dtest=AppLauncher` starts the app as a phone's
 * launcher would and saves each screen as target/screens/&lt;class&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // MApplication has started the manager; the phone's Bluetooth is switched on.
        BluetoothAdapter.getDefaultAdapter().enable();

        Activity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        show(welcome);
        // The splash starts the next screen only after its delay, and AppStartTest expects that at
        // 1000 ms, so one second of looper time is enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(welcome).getNextStartedActivity();

        Activity remote = Robolectric.buildActivity(RemoteActivity.class, next).setup().get();
        show(remote);
        // With no unit connected, the remote screen opens the Bluetooth screen after 1500 ms, as
        // AppStartTest checks, so next then holds that intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        next = shadowOf(remote).getNextStartedActivity();

        show(Robolectric.buildActivity(BTClientActivity.class, next).setup().get());
    }

    private static void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = activity.getClass().getSimpleName();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " -> target/screens/" + name + ".png");
    }
}
