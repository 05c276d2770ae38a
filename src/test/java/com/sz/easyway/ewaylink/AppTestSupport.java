package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sz.easyway.blutoothlibrary.BleScanner;
import com.sz.easyway.blutoothlibrary.BluetoothClient;
import com.sz.easyway.blutoothlibrary.BluetoothParamter;
import com.sz.easyway.blutoothlibrary.EasyBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the app's tests: the phone's and the head unit's part through Robolectric's
 * Bluetooth shadows, and a fresh manager and fresh statics for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String UNIT_MAC = "00:11:22:33:44:55";
    protected static final String OTHER_MAC = "66:77:88:99:AA:BB";

    protected Application app;
    protected BluetoothAdapter adapter;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Robolectric keeps the app's static fields for the whole JVM: each test leaves them fresh. */
    @After
    public void resetStatics() {
        EasyBluetoothManager manager = EasyBluetoothManager.getInstance();
        if (manager != null && manager.getContext() == app && !manager.isDestroy()) {
            manager.onDestroy();
        }
        ReflectionHelpers.setStaticField(EasyBluetoothManager.class, "bluetoothManager", null);
        ReflectionHelpers.setStaticField(EasyBluetoothManager.class, "isSupportBle", false);
        ReflectionHelpers.setStaticField(EasyBluetoothManager.class, "mState", 0);
        ReflectionHelpers.setStaticField(EasyBluetoothManager.class, "mBleScanner", null);
        ReflectionHelpers.setField(BleScanner.getInstance(), "scanState", 0);
        BleScanner.getInstance().setBleScanCallback(null);
        ReflectionHelpers.setStaticField(RemoteActivity.class, "HandCount", 0);
        ReflectionHelpers.setStaticField(RemoteActivity.class, "isDevicesSupported", false);
        StatusData.getInstance().init();
        // The arrays are refilled in place rather than replaced, so every holder of them sees the
        // start values again.
        System.arraycopy(new byte[]{-86, 85, 1, -1, -1, -1, -1}, 0, Utils.volume, 0, 7);
        System.arraycopy(new byte[]{-86, 85, 2, -1, -1, -1, -1}, 0, Utils.sel, 0, 7);
        BluetoothParamter.setSPP_UUID(BluetoothParamter.MY_UUID);
        BluetoothParamter.setGATTService_UUID(BluetoothParamter.EW_GATTSERVICE_UUID);
    }

    /** Starts the app's manager again, for a phone set up otherwise before the manager is made. */
    protected void restartManager() {
        // The old manager is destroyed before the singleton is cleared, so its receivers go.
        // app.onCreate then makes the new one.
        EasyBluetoothManager.getInstance().onDestroy();
        ReflectionHelpers.setStaticField(EasyBluetoothManager.class, "bluetoothManager", null);
        app.onCreate();
    }

    /** A phone with BLE: the feature is on before the manager is made. */
    protected void restartManagerWithBle() {
        // Set before the restart, because the manager reads the feature when it is made.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        restartManager();
    }

    /** A phone with BLE whose location permission is granted, with its adapter on. */
    protected void bleOn() {
        // The permission and the adapter are in place before the manager starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter.enable();
        restartManagerWithBle();
    }

    /** A BLE device seen by the running scan. */
    protected void found(BluetoothDevice device, int rssi) {
        // Needs exactly one LE scan running. The scan record is left empty.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
        idle();
    }

    /**
     * The unit answers the app's GATT connect later, as a real one does, with one service: one
     * characteristic, with its client config and user description descriptors.
     */
    protected static void unitAnswersGatt(BluetoothDevice device, UUID serviceUuid) {
        // The first GATT session that the app opened to this device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The connect is reported and handled first; the service is added after it and reported by
        // the discovery below.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        idle();
    }

    protected static EasyBluetoothManager manager() {
        return EasyBluetoothManager.getInstance();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; background threads post to it. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        // Ten seconds of real time, because the condition depends on the app's threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The app's threads need real time to run; running the looper does not wait for them.
            realSleep(10);
        }
    }

    /** The address that the app saved after its last connection, read when the manager starts. */
    protected void saveLastAddress(String mac) {
        // commit writes at once, so the value is there when the manager starts and reads it.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("last_mac", mac).commit();
    }

    protected String savedAddress() {
        return app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("last_mac", null);
    }

    /** Real time for the app's threads; Robolectric's SystemClock.sleep only moves its clock. */
    protected static void realSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The adapter comes on, as the OS tells it with ACTION_STATE_CHANGED. */
    protected void turnOn(BluetoothDevice... paired) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        adapter.enable();
        sendState(BluetoothAdapter.STATE_ON);
    }

    protected void sendState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    protected void sendDevice(String action, BluetoothDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** The one RFCOMM socket that the shadows hand out for the whole test. */
    protected static BluetoothSocket socket(BluetoothDevice device) throws IOException {
        // The shadow ignores the UUID and returns the same socket to every caller, so this is the
        // socket that the app uses too.
        return device.createRfcommSocketToServiceRecord(BluetoothParamter.MY_UUID);
    }

    /**
     * What the head unit sends, fed through the socket stand-in, one read a frame; returns once the
     * app's reading thread has taken each, posted it and waits for more, and then the main looper
     * has run the posts.
     */
    protected static void unitSends(BluetoothDevice device, byte[]... frames) throws IOException {
        BluetoothSocket socket = socket(device);
        Thread reader = ReflectionHelpers.getField(manager().getConnectedBluetoothClient(), "mConnectedThread");
        for (byte[] frame : frames) {
            shadowOf(socket).getInputStreamFeeder().write(frame);
            shadowOf(socket).getInputStreamFeeder().flush();
            long end = System.currentTimeMillis() + 10000;
            // A frame counts as read once the stream is empty and the reading thread has gone back
            // to a timed wait.
            while (socket.getInputStream().available() > 0 || reader.getState() != Thread.State.TIMED_WAITING) {
                assertTrue("timed out waiting for the read of " + frame.length + " bytes",
                        System.currentTimeMillis() < end);
                realSleep(10);
            }
        }
        idle();
    }

    protected static void unitSends(BluetoothDevice device, String text) throws IOException {
        unitSends(device, text.getBytes());
    }

    /** All that the app has written to the socket since the last call. */
    protected static byte[] written(BluetoothDevice device) throws IOException {
        InputStream sink = shadowOf(socket(device)).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads only what is already there, so it never blocks on an empty sink.
        while (sink.available() > 0) {
            out.write(sink.read());
        }
        return out.toByteArray();
    }

    protected static byte[] frames(byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    protected static ActivityController<RemoteActivity> openRemote() {
        return Robolectric.buildActivity(RemoteActivity.class).setup();
    }

    /** A paired classic unit, connected through the manager. */
    protected BluetoothDevice connectUnit() throws IOException {
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        turnOn(unit);
        manager().startConnect(UNIT_MAC);
        // Connects on a background thread, so the test waits in real time.
        idleUntil("connected", () -> manager().getmState() == BluetoothClient.STATE_CONNECTED);
        return unit;
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Meta state 0: no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
