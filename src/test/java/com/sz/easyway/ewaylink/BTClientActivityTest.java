/*
 * Drives the Bluetooth screen through Robolectric: the adapter and discoverable switches, classic
 * and BLE scans, bonding, connecting, unpairing and disconnecting. The helpers find a list by id
 * and build its rows through the list's adapter with getView. They locate a row by the address of
 * the BluetoothClient it holds and tap it with performItemClick, then run the main looper. bt
 * holds the screen under test, and every helper reads from it. finishedConnected waits for the
 * screen to close with RESULT_OK, which the tests pair with a unit that has connected.
 */
package com.sz.easyway.ewaylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sz.easyway.blutoothlibrary.BluetoothClient;
import com.sz.easyway.blutoothlibrary.BluetoothParamter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

public class BTClientActivityTest extends AppTestSupport {

    /**
     * Set by open(), or by the tests that need the controller, before any helper below runs.
     */
    private BTClientActivity bt;

    private BTClientActivity open() {
        bt = Robolectric.buildActivity(BTClientActivity.class).setup().get();
        return bt;
    }

    private BTListView list(int id) {
        return bt.findViewById(id);
    }

    /** The row that the list shows at a position, as its adapter makes it. */
    private View row(int listId, int position) {
        BTListView list = list(listId);
        // getView with no view to reuse builds a fresh row on each call, so a row read here shows
        // the adapter's current data, not what the list last drew.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int listId, int position, int textId) {
        return ((TextView) row(listId, position).findViewById(textId)).getText().toString();
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(listId).getAdapter().getCount(); i++) {
            names.add(rowText(listId, i, R.id.txt_name));
        }
        return names;
    }

    /**
     * Rows are found by address, not by index, since the BLE list is sorted by RSSI and the bonded
     * set has no fixed order; an address that is not listed fails the test.
     */
    private int position(int listId, String mac) {
        ListAdapter adapter = list(listId).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((BluetoothClient) adapter.getItem(i)).getAddress().equals(mac)) {
                return i;
            }
        }
        throw new AssertionError(mac + " not listed");
    }

    private void tap(int listId, String mac) {
        int position = position(listId, mac);
        // Calls the list's item click listener with a freshly built row, as a tap would, then
        // idles so that the work the click posted has run.
        list(listId).performItemClick(row(listId, position), position, 0);
        idle();
    }

    private int drawableOf(int id) {
        // Reads the resource id that the ImageView's drawable was created from, to tell the
        // switch_on and switch_off icons apart.
        return shadowOf(((ImageView) bt.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) bt.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        bt.findViewById(id).performClick();
        idle();
    }

    private void finishedConnected() {
        // The connect runs on a background thread that posts to the main looper, so the looper is
        // run until the screen finishes rather than idled once.
        idleUntil("the screen closes connected", bt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
    }

    /** The screen opens with the adapter on: switch icons, discoverable text, both lists. */
    @Test
    public void opensWithSwitchesAndLists() {
        // Both devices are bonded and the adapter is reported on before the screen opens, so its
        // paired list is built from them at once.
        turnOn(device(UNIT_MAC, "HeadUnit"), device(OTHER_MAC, "Other"));
        open();
        assertEquals(R.drawable.switch_on, drawableOf(R.id.btn_blue_enable_state));
        assertEquals(R.drawable.switch_off, drawableOf(R.id.btn_device_state));
        assertEquals("Not visible to other devices", text(R.id.discoverable_text));
        assertEquals(2, list(R.id.paired_devices).getAdapter().getCount());
        // The bonded set has no fixed order, so the names are checked as a set and the Connect
        // button is read from whichever row comes first.
        assertTrue(names(R.id.paired_devices).containsAll(List.of("HeadUnit", "Other")));
        Button connect = row(R.id.paired_devices, 0).findViewById(R.id.btn_disconnect);
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals("Connect", connect.getText().toString());
        assertEquals(View.GONE, list(R.id.new_devices).getVisibility());
    }

    /** With the adapter off: the system is asked to enable it and the screen closes. */
    @Test
    public void opensWithAdapterOffAsksToEnableIt() {
        // create() alone is enough: with the adapter off, the request to enable it and the finish
        // both happen while the screen is created.
        BTClientActivity off = Robolectric.buildActivity(BTClientActivity.class).create().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivity().getAction());
        assertTrue(off.isFinishing());
    }

    /** The switch turns the adapter off and on; STATE_ON reconnects and scans. */
    @Test
    public void bluetoothSwitch() {
        adapter.enable();
        // The saved address makes the manager reconnect to the unit once the adapter comes back
        // on.
        saveLastAddress(UNIT_MAC);
        restartManager();
        open();
        // The bonded devices are set after the screen has opened, so the paired list can show them
        // only if STATE_ON refreshes it.
        shadowOf(adapter).setBondedDevices(Set.of(device(UNIT_MAC, "HeadUnit"), device(OTHER_MAC, "Other")));
        click(R.id.btn_blue_enable_state);
        assertFalse(adapter.isEnabled());
        // The icon is read after the STATE_OFF broadcast, which the OS would send and the test
        // sends here by hand.
        sendState(BluetoothAdapter.STATE_OFF);
        assertEquals(R.drawable.switch_off, drawableOf(R.id.btn_blue_enable_state));

        click(R.id.btn_blue_enable_state);
        assertTrue(adapter.isEnabled());
        sendState(BluetoothAdapter.STATE_ON);
        assertEquals(R.drawable.switch_on, drawableOf(R.id.btn_blue_enable_state));
        assertEquals(2, list(R.id.paired_devices).getAdapter().getCount());
        assertEquals("Stop scan", text(R.id.btn_scan));
        finishedConnected();
        assertEquals(UNIT_MAC, manager().getConnectedBluetoothClient().getAddress());
    }

    /** On this host: the switch follows the scan mode that the system reports; the scan button, the scan. */
    @Test
    public void discoverableSwitchFollowsTheScanMode() {
        turnOn();
        open();
        // The screen starts a scan when it opens; it is cancelled and its end is broadcast, so
        // that the scan button later starts a fresh one.
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        click(R.id.btn_device_state);
        // After the click, the test sets the scan mode that the system would report and broadcasts
        // ACTION_SCAN_MODE_CHANGED; the icon and text are read only after that report.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        idle();
        assertEquals(R.drawable.switch_on, drawableOf(R.id.btn_device_state));
        assertEquals("Visible to nearby devices", text(R.id.discoverable_text));
        assertEquals(View.INVISIBLE, bt.findViewById(R.id.progressBar1).getVisibility());
        click(R.id.btn_scan);
        assertTrue(adapter.isDiscovering());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        idle();
        assertEquals(R.drawable.switch_off, drawableOf(R.id.btn_device_state));
        assertEquals("Not visible to other devices", text(R.id.discoverable_text));
    }

    /** Classic scan, rows as devices are found (once each), the end, the scan button. */
    @Test
    public void classicScan() {
        turnOn();
        open();
        assertEquals("Stop scan", text(R.id.btn_scan));
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        // The same unit found twice still gives one row.
        sendDevice(BluetoothDevice.ACTION_FOUND, unit);
        sendDevice(BluetoothDevice.ACTION_FOUND, device(OTHER_MAC, "Other"));
        sendDevice(BluetoothDevice.ACTION_FOUND, unit);
        assertEquals(List.of("HeadUnit", "Other"), names(R.id.new_devices));
        assertEquals(View.VISIBLE, list(R.id.new_devices).getVisibility());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("Scan", text(R.id.btn_scan));
        assertEquals(View.INVISIBLE, bt.findViewById(R.id.progressBar1).getVisibility());

        // Discovery is cancelled on the adapter first, so the shadow can show whether the button
        // starts it again.
        adapter.cancelDiscovery();
        click(R.id.btn_scan);
        assertTrue(adapter.isDiscovering());
        assertEquals("Stop scan", text(R.id.btn_scan));
        // A new scan clears the rows of the last one.
        assertEquals(0, list(R.id.new_devices).getAdapter().getCount());
        click(R.id.btn_scan);
        assertFalse(adapter.isDiscovering());
    }

    /** Permission, then the GPS check with its dialog, before a BLE scan starts. */
    @Test
    public void bleScanAsksLocationThenGps() {
        adapter.enable();
        restartManagerWithBle();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off, so once the permission is granted the screen should show its dialog instead
        // of scanning.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(bt).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered to the screen by hand, as granted, after the shadow
        // app holds the permission too.
        bt.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(bt).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // No LE scan callback is registered while the location setting is still pending.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coming back from the settings screen, even as cancelled, checks GPS again, which is now
        // on, and the LE scan starts.
        shadowOf(bt).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("Stop scan", text(R.id.btn_scan));
    }

    /** Rows by RSSI (ties in the order found), the 30 s limit, auto-connect to the saved unit. */
    @Test
    public void bleScanOrdersByRssiStopsAfter30sAndAutoConnects() {
        saveLastAddress(UNIT_MAC);
        bleOn();
        open();
        // Found at -70, -40, -55 and -55, the devices list as Near (-40), Mid, Mid too, Far (-70):
        // the higher RSSI comes first, and the two at -55 keep the order in which they were found.
        found(device("00:00:00:00:00:01", "Far"), -70);
        found(device("00:00:00:00:00:02", "Near"), -40);
        found(device("00:00:00:00:00:03", "Mid"), -55);
        found(device("00:00:00:00:00:04", "Mid too"), -55);
        assertEquals(List.of("Near", "Mid", "Mid too", "Far"), names(R.id.new_devices));
        // The limit is 30 s: the scan is still running after 29000 ms of looper time and stopped
        // after 1000 ms more, with its LE callback removed.
        idleFor(29000);
        assertEquals("Stop scan", text(R.id.btn_scan));
        idleFor(1000);
        assertEquals("Scan", text(R.id.btn_scan));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        click(R.id.btn_scan);
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        // The unit at the saved address ends the scan as soon as it is found and gets one GATT
        // connect, with its row showing Connecting…, with no tap.
        found(unit, -60);
        assertEquals("Scan", text(R.id.btn_scan));
        assertEquals(1, shadowOf(unit).getBluetoothGatts().size());
        assertEquals("Connecting…", rowText(R.id.new_devices, 0, R.id.tv_state));
    }

    /** A BLE scan keeps running, and keeps what it found, across a pause of the screen. */
    @Test
    public void bleScanSurvivesPauseAndResume() {
        bleOn();
        ActivityController<BTClientActivity> controller = Robolectric.buildActivity(BTClientActivity.class).setup();
        bt = controller.get();
        found(device(UNIT_MAC, "HeadUnit"), -50);
        assertEquals(1, list(R.id.new_devices).getAdapter().getCount());

        // Pause and resume must neither stop the LE scan nor clear its rows; the button and the
        // progress bar still show a running scan.
        controller.pause().resume();
        idle();
        assertEquals(1, list(R.id.new_devices).getAdapter().getCount());
        assertEquals("Stop scan", text(R.id.btn_scan));
        assertEquals(View.VISIBLE, bt.findViewById(R.id.progressBar1).getVisibility());

        click(R.id.btn_scan);
        assertEquals("Scan", text(R.id.btn_scan));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** Classic: tapping a new device bonds it; BOND_BONDED moves it to the paired list and connects. */
    @Test
    public void classicTapBondsThenConnects() {
        turnOn();
        open();
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        // The shadow's createBond then reports success, so the tap must not show the busy toast.
        shadowOf(unit).setCreatedBond(true);
        sendDevice(BluetoothDevice.ACTION_FOUND, unit);
        sendDevice(BluetoothDevice.ACTION_FOUND, device(OTHER_MAC, "Other"));
        tap(R.id.new_devices, UNIT_MAC);
        assertFalse(ShadowToast.showedToast("Bluetooth is busy, please try again"));
        // The bond completes only when BOND_BONDED is broadcast; then the row moves from the new
        // list to the paired list and the connect starts.
        shadowOf(unit).setBondState(BluetoothDevice.BOND_BONDED);
        sendDevice(BluetoothDevice.ACTION_BOND_STATE_CHANGED, unit);
        assertEquals(List.of("Other"), names(R.id.new_devices));
        assertEquals(List.of("HeadUnit"), names(R.id.paired_devices));
        finishedConnected();
    }

    /** BLE: the tapped unit connects over GATT; a second tap while it connects is refused. */
    @Test
    public void bleTapConnectsTheUnitOverGatt() {
        bleOn();
        open();
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        found(unit, -50);
        found(device(OTHER_MAC, "Other"), -60);
        // The first tap starts a GATT connect and marks its row; a second tap while that connect
        // is pending gets the busy toast.
        tap(R.id.new_devices, UNIT_MAC);
        assertEquals("Connecting…", rowText(R.id.new_devices, 0, R.id.tv_state));
        tap(R.id.new_devices, OTHER_MAC);
        assertEquals("Bluetooth is busy, please try again", ShadowToast.getTextOfLatestToast());

        // Only when the unit answers with the EW service does it move to the paired list, and the
        // screen closes connected.
        unitAnswersGatt(unit, BluetoothParamter.EW_GATTSERVICE_UUID);
        assertEquals(List.of("HeadUnit"), names(R.id.paired_devices));
        finishedConnected();
    }

    /** With a BLE unit connecting: closing the last screen ends its GATT session, as it answers too. */
    @Test
    public void closingWhileABleUnitConnectsEndsItsGatt() {
        bleOn();
        ActivityController<BTClientActivity> controller = Robolectric.buildActivity(BTClientActivity.class).setup();
        bt = controller.get();
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        found(unit, -50);
        tap(R.id.new_devices, UNIT_MAC);
        // The last screen is destroyed while the GATT connect is pending; the unit's answer comes
        // only afterwards and must not leave the session open.
        controller.pause().stop().destroy();
        BluetoothGatt gatt = shadowOf(unit).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(UNIT_MAC);
        idle();
        assertTrue(shadowOf(gatt).isClosed());
    }

    /**
     * ShadowBluetoothGatt answers disconnect() inside the call, so the app's handler reads the
     * lost state before the unsupported one. A phone answers later, and not at all once close()
     * has followed, as it does here.
     */
    @Implements(BluetoothGatt.class)
    public static class LateAnsweringGatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected void disconnect() {
        }
    }

    /** BLE: a device without the EW service is not supported and is disconnected. */
    @Test
    @Config(shadows = LateAnsweringGatt.class)
    public void bleDeviceWithoutEwServiceIsRefused() {
        bleOn();
        open();
        BluetoothDevice other = device(OTHER_MAC, "Other");
        found(other, -60);
        tap(R.id.new_devices, OTHER_MAC);
        // The unit offers one service whose UUID is not the GATT service UUID that was set, so the
        // connect is refused.
        unitAnswersGatt(other, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        assertEquals("Device not supported", ShadowToast.getTextOfLatestToast());
        // The not-supported toast comes first and the lost toast within 50 ms; the GATT is closed,
        // nothing is paired and the screen stays open.
        idleFor(50);
        assertTrue(ShadowToast.showedToast("Device connection was lost"));
        assertTrue(shadowOf(shadowOf(other).getBluetoothGatts().get(0)).isClosed());
        assertEquals(0, list(R.id.paired_devices).getAdapter().getCount());
        assertFalse(bt.isFinishing());
    }

    /** Tapping a paired unit connects it, closes the screen and saves its address. */
    @Test
    public void tapPairedConnectsAndSavesTheAddress() {
        turnOn(device(UNIT_MAC, "HeadUnit"), device(OTHER_MAC, "Other"));
        open();
        tap(R.id.paired_devices, UNIT_MAC);
        finishedConnected();
        // The saved address is the one read when the manager next starts.
        assertEquals(UNIT_MAC, savedAddress());
    }

    /** The Connect button of a unit that does not answer: five tries, then the toast. */
    @Test
    public void connectButtonOfAnUnreachableUnit() throws Exception {
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        turnOn(unit, device(OTHER_MAC, "Other"));
        open();
        // Closing the one shared socket makes every connect try fail, so the unit goes through its
        // five tries, as BluetoothClientTest checks, and then CONNECT_FAIL.
        socket(unit).close();
        // The Connect button inside the row is clicked, not the row itself, so the button's own
        // handler runs.
        row(R.id.paired_devices, position(R.id.paired_devices, UNIT_MAC)).findViewById(R.id.btn_disconnect).performClick();
        idleUntil("the fail toast", () -> ShadowToast.showedToast("Unable to connect device"));
        // A failed connect leaves the screen open; the state is read from the manager's paired
        // clients at the same index as the unit's row in the list.
        assertFalse(bt.isFinishing());
        assertEquals(BluetoothClient.STATE_CONNECT_FAIL, manager().getPairBluetoothClient()
                .get(position(R.id.paired_devices, UNIT_MAC)).getState());
    }

    /** A long press asks first; Cancel keeps the bond, OK removes it and BOND_NONE moves the row. */
    @Test
    public void longPressUnpairs() {
        BluetoothDevice unit = device(UNIT_MAC, "HeadUnit");
        turnOn(unit, device(OTHER_MAC, "Other"));
        open();
        longPress(UNIT_MAC);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unpair this device?", shadowOf(dialog).getMessage().toString());
        // Cancel must leave both devices paired.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, list(R.id.paired_devices).getAdapter().getCount());

        longPress(UNIT_MAC);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK only asks for the bond to be removed; the row moves to the new devices list when
        // BOND_NONE is broadcast.
        shadowOf(unit).setBondState(BluetoothDevice.BOND_NONE);
        sendDevice(BluetoothDevice.ACTION_BOND_STATE_CHANGED, unit);
        assertEquals(List.of("Other"), names(R.id.paired_devices));
        assertEquals(List.of("HeadUnit"), names(R.id.new_devices));
    }

    /**
     * Calls the long click listener directly with a fresh row; it must return true, consuming the
     * press, before the dialog is read.
     */
    private void longPress(String mac) {
        int position = position(R.id.paired_devices, mac);
        BTListView list = list(R.id.paired_devices);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(R.id.paired_devices, position),
                position, 0));
        idle();
    }

    /** Disconnect on the connected row stops the link by hand, and nothing reconnects. */
    @Test
    public void disconnectButtonStopsWithoutReconnect() {
        turnOn(device(UNIT_MAC, "HeadUnit"));
        // The unit is connected through the manager before the screen opens, so its row shows
        // Connected and its button reads Disconnect.
        manager().startConnect(UNIT_MAC);
        idleUntil("connected", () -> manager().getConnectedBluetoothClient() != null);
        open();
        assertEquals("Connected", rowText(R.id.paired_devices, 0, R.id.tv_state));
        Button disconnect = row(R.id.paired_devices, 0).findViewById(R.id.btn_disconnect);
        assertEquals("Disconnect", disconnect.getText().toString());
        disconnect.performClick();
        // 16 s of looper time gives any delayed reconnect time to run; the client must stay at
        // STATE_NONE, with none connected, and the button must read Connect again.
        idleFor(16000);
        assertEquals(BluetoothClient.STATE_NONE, manager().getPairBluetoothClient().get(0).getState());
        assertNull(manager().getConnectedBluetoothClient());
        assertEquals("Connect", ((Button) row(R.id.paired_devices, 0).findViewById(R.id.btn_disconnect)).getText().toString());
    }

    /** A new scan keeps the device that is connecting (state 2) and drops the others. */
    @Test
    public void newScanKeepsTheConnectingDevice() {
        bleOn();
        open();
        found(device(UNIT_MAC, "HeadUnit"), -50);
        found(device(OTHER_MAC, "Other"), -60);
        tap(R.id.new_devices, UNIT_MAC);
        // The tap left HeadUnit connecting; the new scan keeps its row, drops Other and registers
        // a fresh LE callback.
        click(R.id.btn_scan);
        assertEquals(List.of("HeadUnit"), names(R.id.new_devices));
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
    }
}
