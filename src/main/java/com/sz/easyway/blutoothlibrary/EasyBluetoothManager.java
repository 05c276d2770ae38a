/*
 * Keeps one shared manager that finds nearby Bluetooth devices, keeps them in two lists, connects
 * to one of them and reconnects on its own to the address saved after the last successful
 * connection. If the platform reports Bluetooth LE support, it scans through BleScanner with a 30
 * second limit. Otherwise it uses classic discovery and bonding broadcasts and connects over SPP.
 * Each BluetoothClient reports back through one internal listener, which updates the shared state,
 * forwards the event to registered listeners and, on loss or failure, starts a loop that tries
 * again every 15 seconds. Callers must run init, then getInstance, then registerBtReceiver,
 * because the saved address store is only created there.
 */
package com.sz.easyway.blutoothlibrary;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.sz.easyway.blutoothlibrary.util.LogUtil;
import com.sz.easyway.blutoothlibrary.util.SpUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Singleton that owns the device lists, the connection state and the two broadcast receivers; its
 * handler needs init to run on a thread that has a Looper.
 */
public class EasyBluetoothManager {
    /**
     * Public switch read by the LE scan callback; when false, a scan result never starts a
     * connection by itself, even if its address matches the saved one.
     */
    public static boolean AUTOCONNNECT = true; //默认没有连接过，自动使用AutoConnect
    public static boolean BLE_ONLY = false;
    public static final String BLUETOOTH_CONNECTED = "com.sz.easyway.ewaylink.CONNECTED";
    /**
     * Set once by init and returned by getInstance, which gives null until init has run.
     */
    private static EasyBluetoothManager bluetoothManager;
    
    private static final String ACTION_BT_DEVICE_FOUND =
            BluetoothDevice.ACTION_FOUND;
    
    private static final String EXTRA_BT_DEVICE = BluetoothDevice.EXTRA_DEVICE;
    private SpUtil mSpUtil;
    /**
     * Only created when LE is supported, so every use of it sits behind an isSupportBle check.
     */
    private static BleScanner mBleScanner;
    private Context context;
    private BluetoothAdapter mBtAdapter;
    /**
     * Devices found in the current scan and not yet paired or connected; in LE mode it is kept
     * ordered by signal strength, strongest first.
     */
    private ArrayList<BluetoothClient> bluetoothClientArrayList = new ArrayList<BluetoothClient>();
    /**
     * Devices that are paired (classic mode) or have connected over LE; startActualConnect only
     * connects clients found here.
     */
    private ArrayList<BluetoothClient> bluetoothClient_pairedArrayList = new ArrayList<BluetoothClient>();
    /**
     * Guards registerReceiver and unregisterReceiver so repeated calls never register or
     * unregister a receiver twice.
     */
    private boolean isRegisterBtBroadCast = false;
    private BluetoothStateListener mBtStateListener;
    /**
     * Outside listeners told of every client state change; guarded by this object's monitor, which
     * the register and unregister methods also take.
     */
    private ArrayList<BluetoothClientStateListener> connectStateListener_list = new ArrayList<>();
    /**
     * Set on STATE_CONNECTED and cleared on STATE_NONE or STATE_CONNECT_LOST; while it is
     * non-null, every automatic connect path stands aside.
     */
    private BluetoothClient connectedBluetoothClient;//选中的已经连上的client,目前只支持一个
    /**
     * Do-nothing listener used whenever no listener is set, so callbacks can be made without null
     * checks.
     */
    private BluetoothStateListener btStateListnener_null = new BluetoothStateListener() {
        @Override
        public void onBluetoothOpen() {
        
        }
        
        @Override
        public void onBluetoothClose() {
        
        }
        
        @Override
        public void onBluetoothNewDeviceAdd(BluetoothClient bluetoothClient) {
        
        }
        
        @Override
        public void onBluetoothNewDeviceRemove(BluetoothClient bluetoothClient) {
        
        }
        
        @Override
        public void onBluetoothPairDeviceAdd(BluetoothClient bluetoothClient) {
        
        }
        
        @Override
        public void onBluetoothPairDeviceRemove(BluetoothClient bluetoothClient) {
        
        }
        
        @Override
        public void onBluetoothBounded(String mac) {
        
        }
        
        @Override
        public void onBluetoothDiscoverFinish() {
        
        }
        
        @Override
        public void onBluetoothDiscoverStart() {
        
        }
        
        @Override
        public void onScanModeChange() {
        
        }
    };
    /**
     * Static, so it outlives onDestroy; createBond refuses to start while it is STATE_CONNECTING,
     * and startAutoDiscovering only acts when it is STATE_NONE or STATE_CONNECT_FAIL.
     */
    private static int mState = BluetoothClient.STATE_NONE;
    private static boolean isSupportBle = false;
    /**
     * Set once an automatic connect has started, so later scan results and startConnectLast calls
     * do not start a second one; cleared on failure, adapter on, each reconnect round and destroy.
     */
    private boolean haveAutoConnect = false;
    /**
     * When true, the 15 second reconnect loop does nothing and stops scheduling itself; connect,
     * enable and register calls set it back to false.
     */
    private boolean isManualStop = false;
    private static final int MSG_SCAN_FINISH = 0;
    private static final int MSG_AUTO_DISCOVERING = 1;
    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that called
     * init, and every message below runs on that thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MSG_SCAN_FINISH ends an LE scan after its time limit; MSG_AUTO_DISCOVERING runs one
            // round of the reconnect loop.
            switch (msg.what) {
                case MSG_SCAN_FINISH: {
                    cancelDiscovery();
                    break;
                }
                case MSG_AUTO_DISCOVERING: {
                    startAutoDiscovering();
                    break;
                }
                default: {
                
                    break;
                }
            }
        }
    };
    
    /**
     * The context is kept for the manager's lifetime because registerReceiver and
     * unregisterReceiver use it later.
     */
    private EasyBluetoothManager(Context context) {
        this.context = context;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        mBtStateListener = btStateListnener_null;
        // With the adapter missing or off, the paired list stays empty until the STATE_ON
        // broadcast fills it.
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            //填充pair加载成功的蓝牙配对列表
            initBounedDevice();
        }
    }
    /**
     * Set by onDestroy and cleared by registerBtReceiver, so callers can tell whether the manager
     * is between those two calls.
     */
    private boolean isDestroy = false;
    public void setManualStop(boolean manualStop) {
        LogUtil.e("setManualStop:" + manualStop);
        isManualStop = manualStop;
    }
    
    public boolean isManualStop() {
        return isManualStop;
    }
    
    public boolean isIsSupportBle() {
        return isSupportBle;
    }
    
    /**
     * Inserts before the first entry with a weaker signal. For example, with RSSI values -40, -60,
     * -80 a new -70 fails at index 0 and 1, succeeds at index 2, and gives -40, -60, -70, -80. An
     * equal value goes after the existing ones.
     */
    private void addBleNew(BluetoothClient bluetoothClient) {
    
        //根据rssi值加入列表，rssi值越大，排在越前
        boolean haveAdd = false;
        int rssi = bluetoothClient.getRssi();
        // The list is already in descending order, so the first weaker entry marks the right place
        // and the loop can stop there.
        for (int i = 0; i < bluetoothClientArrayList.size(); i++) {
            if (rssi > bluetoothClientArrayList.get(i).getRssi()) {
    
                LogUtil.d("add devic to " + i + " rssi:" + rssi + ">" + bluetoothClientArrayList.get(i).getRssi());
                bluetoothClientArrayList.add(i, bluetoothClient);
                haveAdd = true;
                break;
            }
        }
        // No weaker entry found, either because the list is empty or because every signal is at
        // least as strong, so the client goes last.
        if (!haveAdd) {
            LogUtil.d("add to last:" + rssi);
            bluetoothClientArrayList.add(bluetoothClient);
        }
        
        mBtStateListener.onBluetoothNewDeviceAdd(bluetoothClient);
        
    }
    
    /**
     * A second call does nothing, even with a different context; the LE feature check only runs on
     * API 18 and later, so older devices always use classic mode.
     */
    public static void init(Context context) {
        if (bluetoothManager == null) {
            // LE APIs start at API level 18, so below it isSupportBle stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isSupportBle = context.getApplicationContext()
                        .getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
            // isSupportBle must be set before the constructor, because initBounedDevice inside it
            // reads it.
            bluetoothManager = new EasyBluetoothManager(context);
            if (isSupportBle)
                mBleScanner = BleScanner.getInstance();
        }
    }
    public boolean isDestroy() {
        return isDestroy;
    }
    /**
     * Undoes registerBtReceiver and shuts every client down; the static mState is not reset here.
     */
    public void onDestroy() {
        isDestroy = true;
        haveAutoConnect = false;
        LogUtil.e("onDestroy...");
        // Unregister first, so adapter broadcasts during teardown cannot add devices back to the
        // lists.
        unregisterBtReceiver();
        // Manual stop makes any reconnect round that is still queued return without doing
        // anything.
        setManualStop(true);
        connectStateListener_list.clear();
        if (connectedBluetoothClient != null) {
            connectedBluetoothClient.stop();
        }
        // Only the reconnect message is removed here; the scan is stopped directly just after.
        mhandler.removeMessages(MSG_AUTO_DISCOVERING);
        cancelDiscovery();
        // clearBluetoothNew keeps a client that is connecting, for the next scan; here every one
        // stops, once, and the list is emptied.
        for (int i = 0; i < bluetoothClientArrayList.size(); i++) {
            bluetoothClientArrayList.get(i).stop();
        }
        bluetoothClientArrayList.clear();
        clearBluetoothPair();
    }
    
    /**
     * Must be called after init and before anything that reads mSpUtil, such as
     * startAutoDiscovering; each call also clears the manual stop and tries the saved address
     * again.
     */
    public void registerBtReceiver() {
        isDestroy = false;
        // The flag makes a second call skip registration but still run the reconnect steps below.
        if (!isRegisterBtBroadCast) {
            isRegisterBtBroadCast = true;
            //注册BroadcastReceiver，监听蓝牙时间
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, filter);
            
            // The classic-mode receiver is registered only when LE is not supported;
            // unregisterBtReceiver uses the same static test, so the two always match.
            if (!isSupportBle) {
                IntentFilter sppIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                sppIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
                sppIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                context.registerReceiver(mReceiver_spp, sppIntentFilter);
            }
        }
        //从记录中查找上次链接的mac，尝试链接上次蓝牙地址
        if (mSpUtil == null) {
            // The saved address store is created lazily here, so before the first call to this
            // method, startConnectLast and the connected-state save both do nothing.
            mSpUtil = new SpUtil(context);
        }
        
        // Clear the manual stop before startConnectLast so a failed attempt can lead into the
        // reconnect loop.
        setManualStop(false);
        startConnectLast();
    }
    
    /**
     * Private, so only onDestroy takes the receivers down.
     */
    private void unregisterBtReceiver() {
        if (isRegisterBtBroadCast) {
            context.unregisterReceiver(mReceiver);
            if (!isSupportBle) {
                context.unregisterReceiver(mReceiver_spp);
            }
            isRegisterBtBroadCast = false;
        }
    }
    
    /**
     * Passing null puts the do-nothing listener back, so no callback site ever sees null.
     */
    public void setBluetoothListener(BluetoothStateListener btlistener) {
        if (btlistener == null) {
            mBtStateListener = btStateListnener_null;
        } else {
            mBtStateListener = btlistener;
        }
    }
    /**
     * Duplicates are found by reference, so adding the same listener twice keeps a single entry
     * and it gets one callback per event.
     */
    synchronized public void registerConnectStateListener(BluetoothClientStateListener bluetoothClientStateListener) {
        boolean isRegister = false;
        for (int i = 0; i < connectStateListener_list.size(); i++) {
            if (connectStateListener_list.get(i) == bluetoothClientStateListener) {
                isRegister = true;
                LogUtil.d("find a register Listener");
                break;
            }
        }
        if (!isRegister)
            connectStateListener_list.add(bluetoothClientStateListener);
    }
    /**
     * Matches by reference and removes at most one entry; an unknown listener is ignored.
     */
    synchronized public void unRegisterConnectStateListener(BluetoothClientStateListener bluetoothClientStateListener) {
        for (int i = 0; i < connectStateListener_list.size(); i++) {
            if (connectStateListener_list.get(i) == bluetoothClientStateListener) {
                connectStateListener_list.remove(i);
                LogUtil.d("connect Listener removed");
                break;
            }
        }
    }
    public BluetoothAdapter getmBtAdapter() {
        return mBtAdapter;
    }
    
    
    /**
     * Returns null until init has been called.
     */
    public static EasyBluetoothManager getInstance() {
        return bluetoothManager;
    }
    
    public Context getContext() {
        return context;
    }
    
    
    public boolean isSurpportBluetooth() {
        return mBtAdapter != null;
    }
    
    public boolean isBluetoothEnable() {
        return mBtAdapter == null ? false : mBtAdapter.isEnabled();
    }
    
    /**
     * Clears manual stop first so that, once STATE_ON arrives, the reconnect logic is allowed to
     * run.
     */
    public void enableBluetoothAdapter() {
        setManualStop(false);
        if (mBtAdapter != null) {
            mBtAdapter.enable();
        }
    }
    
    /**
     * Sets manual stop so the reconnect loop does not scan while the adapter goes down.
     */
    public void disableBluetoothAdapter() {
        setManualStop(true);
        if (mBtAdapter != null) {
            mBtAdapter.disable();
        }
    }
    
    public boolean isDiscoverable() {
        return mBtAdapter != null && mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }
    
    /**
     * Dereferences the adapter directly, so it expects isSurpportBluetooth() to be true. If the
     * adapter is not on, it only asks to enable it and returns. The STATE_ON broadcast then calls
     * this method again and the scan starts.
     */
    public void startDiscovery() {
        //检查是否打开Bluetooth
        //没有开启的话，开启BluetoothAdapter
        //开启蓝牙扫描
        if (mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
            // No discover-start callback here; it is sent by the later call that really scans.
            mBtAdapter.enable();
        } else {
            LogUtil.d(" start discovery isDiscovering:" + mBtAdapter.isDiscovering());
            // Clears earlier results so each scan starts from a fresh list.
            clearBluetoothNew();
            //搜索前清除新增array,正在连接的client保留
            if (isSupportBle) {
                initBleCallBack();
            } else {
                // Cancelling an ongoing classic discovery first makes this call restart it from
                // the beginning.
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }
                mBtAdapter.startDiscovery();
            }
            // In LE mode this follows initBleCallBack, which has already scheduled the 30 second
            // stop.
            mBtStateListener.onBluetoothDiscoverStart();
        }
    }
    
    /**
     * The index only moves past connecting clients; any other client is stopped and removed, and
     * the next one moves into the same index. For example, with A connecting and B and C idle,
     * index 0 keeps A, then B and C are both removed at index 1, which leaves only A.
     */
    private void clearBluetoothNew() {
        int index = 0;
        while (index < bluetoothClientArrayList.size()){
            if (bluetoothClientArrayList.get(index).getState() == BluetoothClient.STATE_CONNECTING) {
                index++;
                LogUtil.d("is connectting index:" + index);
                continue;
            }
            LogUtil.d("stop index:" + index);
                bluetoothClientArrayList.get(index).stop();
                bluetoothClientArrayList.remove(index);
        }
    }
    
    /**
     * Stops each paired client before clearing the list, so none are left running.
     */
    private void clearBluetoothPair() {
        for (int i = 0;i < bluetoothClient_pairedArrayList.size();i++){
            bluetoothClient_pairedArrayList.get(i).stop();
        }
        bluetoothClient_pairedArrayList.clear();
    }
    /**
     * Restarts LE scanning for 30 seconds. The scan callback is built only the first time, when
     * the scanner has none, and is reused after that. Each new named device is added in signal
     * order and may trigger an automatic connect.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initBleCallBack() {
        // Stop a running scan first so that startLeScan below begins a new one.
        if (mBleScanner.getScanState() == BluetoothClient.STATE_BLE_SCANNING) {
            mBleScanner.stopLeScan();
        }
        
        if (mBleScanner.isLeScanCallbackNull()) {
            BluetoothAdapter.LeScanCallback bleCallBack = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    LogUtil.d("onLeScan:" + bluetoothDevice + " enable:"+mBtAdapter.isEnabled() + " name:"+bluetoothDevice.getName());
                    // Drops results with no name, duplicates already in the new list, and results
                    // that arrive after the adapter is turned off.
                    if (bluetoothDevice != null && mBtAdapter.isEnabled() && !haveBtDevice(bluetoothDevice) && bluetoothDevice.getName() != null) {
                    
                        BluetoothClient bluetoothClient = new BluetoothClient(bluetoothDevice, mClientStateListener, scanRecord, rssi, System.currentTimeMillis());
                
                        addBleNew(bluetoothClient);
                
                        LogUtil.d("connectClient:"+connectedBluetoothClient + " haveAutoConnect:"+haveAutoConnect + " isSupportBle:"+isIsSupportBle()+ "AUTOConnect:"+AUTOCONNNECT + " mSpUtil:"+mSpUtil);
                        // An automatic connect happens only when nothing is connected, no
                        // automatic connect is already running, and the public switch allows it.
                        if (connectedBluetoothClient == null && !haveAutoConnect && isSupportBle && AUTOCONNNECT) {
                    
                            // mSpUtil is only set after registerBtReceiver, so scans started
                            // before that never connect on their own.
                            if (mSpUtil != null) {
                        
                                LogUtil.d("last ConnctMac:" + mSpUtil.getLast_mac() + " new device:" + bluetoothClient);
                                // Only the device whose address equals the saved last address is
                                // chosen, and the scan is stopped before connectBle.
                                if (mSpUtil.getLast_mac().equals(bluetoothClient.getAddress())) {
                    
                                    haveAutoConnect = true;
                                    LogUtil.d("start auto connect :" + bluetoothClient);
                                    cancelDiscovery();
                                    bluetoothClient.connectBle();
                                }
                            }
                        }
                    }
                }
            };
            // Kept by the scanner, so later scans use this same callback.
            mBleScanner.setBleScanCallback(bleCallBack);
        }
        
        
        // Starts the scan with a null argument, which is passed to BleScanner as-is.
        mBleScanner.startLeScan(null);
        // Removing any earlier stop message means the newest scan always gets a full 30 seconds.
        mhandler.removeMessages(MSG_SCAN_FINISH);
        mhandler.sendEmptyMessageDelayed(MSG_SCAN_FINISH, 30000);
    }
    
    /**
     * In LE mode the answer comes from the scanner's own state, not from the adapter.
     */
    public boolean isDiscovering() {
        if (isSupportBle) {
            return mBleScanner.getScanState() == BluetoothClient.STATE_BLE_SCANNING;
        }
        return mBtAdapter.isDiscovering();
    }
    
    /**
     * In LE mode the finish callback is sent here, because no broadcast reports the end of an LE
     * scan. In classic mode the ACTION_DISCOVERY_FINISHED broadcast sends it instead.
     */
    public void cancelDiscovery() {
        if (mBtAdapter != null) {
            // The LE branch runs whether or not a scan is running, so listeners can get a finish
            // callback with no matching start.
            if (isSupportBle) {
                mBleScanner.stopLeScan();
                mBtStateListener.onBluetoothDiscoverFinish();
            } else {
                mBtAdapter.cancelDiscovery();
            }
        }
    }
    
    /**
     * Makes the adapter connectable and discoverable for the given time by calling
     * setDiscoverableTimeout and setScanMode through reflection. If either call fails, the stack
     * trace is printed and the method returns normally.
     */
    public void setDiscoverableTimeout(int timeout) {
        if (mBtAdapter != null) {
            int currentScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
            try {
                // Both methods are looked up before either one is called, so a lookup failure
                // leaves the adapter unchanged.
                Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
                setDiscoverableTimeout.setAccessible(true);
                Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
                setScanMode.setAccessible(true);
                
                // The same timeout goes to both calls: once as the adapter timeout, and once with
                // the scan mode.
                setDiscoverableTimeout.invoke(mBtAdapter, timeout);
                setScanMode.invoke(mBtAdapter, currentScanMode, timeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Moves the adapter to connectable but not discoverable, with the same reflective calls and
     * the same error handling as setDiscoverableTimeout.
     */
    public void closeDiscoverableTimeout() {
        if (mBtAdapter != null) {
            ///立即关闭可发现
            int currentScanMode = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
            try {
                Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
                setDiscoverableTimeout.setAccessible(true);
                Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
                setScanMode.setAccessible(true);
                
                // A timeout of 1 is passed with the connectable-only mode, which ends the
                // discoverable period at once.
                setDiscoverableTimeout.invoke(mBtAdapter, 1);
                setScanMode.invoke(mBtAdapter, currentScanMode, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * In LE mode, "bond" means connecting to a client already in the new list with this address.
     * It returns true only if connectBle was called, and false if the address is not in that list
     * or a connect is under way. In classic mode it calls createBond on the device by reflection
     * and returns true unless that call throws.
     */
    public boolean createBond(String mac) {
        if (mBtAdapter == null) {
            return false;
        }
        cancelDiscovery();
        // Scanning is cancelled above in both modes, before any bond or connect starts.
        if (isSupportBle) {
            BluetoothClient bluetoothClient = null;
            for (int i = 0; i < bluetoothClientArrayList.size(); i++) {
                if (bluetoothClientArrayList.get(i).getAddress().equals(mac)) {
                    bluetoothClient = bluetoothClientArrayList.get(i);
                    break;
                }
            }
            LogUtil.d("current States==:"+mState);
            // Reads the static mState, so a connect under way on any client blocks this one.
            if (bluetoothClient != null && mState != BluetoothClient.STATE_CONNECTING) {
                setManualStop(false);
                bluetoothClient.connectBle();
                return true;
            }
        } else {
            try {
                BluetoothDevice btDev = mBtAdapter.getRemoteDevice(mac);
                //配对
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                // The value returned by the reflected call is not checked; the pairing result
                // comes later in the ACTION_BOND_STATE_CHANGED broadcast.
                createBondMethod.invoke(btDev);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * In LE mode it only stops the paired client with this address; the client is moved back to
     * the new list by onBleDisconnect, if the client reports it. In classic mode it calls
     * removeBond by reflection, and the BOND_NONE broadcast moves the device.
     */
    public void removeBond(String mac) {
        if (mBtAdapter == null) {
            return;
        }
        cancelDiscovery();
        // An address that is not in the paired list does nothing in LE mode.
        if (isSupportBle) {
            BluetoothClient bluetoothClient = getBoundedDevice(mac);
            if (bluetoothClient != null) {
                bluetoothClient.stop();
            }
        } else {
            try {
                BluetoothDevice btDev = mBtAdapter.getRemoteDevice(mac);
                //取消配对
                Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
                removeBondMethod.invoke(btDev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * Returns the live internal list, so callers see later changes and any change they make
     * affects the manager.
     */
    public ArrayList<BluetoothClient> getNewBluetoothClient() {
        return bluetoothClientArrayList;
    }
    
    /**
     * Also the live internal list, not a copy.
     */
    public ArrayList<BluetoothClient> getPairBluetoothClient() {
        return bluetoothClient_pairedArrayList;
    }
    
    /**
     * Classic-mode path: appends without ordering; BluetoothClient.equals is compared with a
     * BluetoothDevice to find duplicates.
     */
    private void addNewDevice(BluetoothDevice btdevice) {
        if (!haveBtDevice(btdevice)) {
            BluetoothClient bluetoothClient = new BluetoothClient(btdevice, mClientStateListener);
            bluetoothClientArrayList.add(bluetoothClient);
            mBtStateListener.onBluetoothNewDeviceAdd(bluetoothClient);
            
        }
    }
    
    /**
     * Adds an existing client, so its state and listener come along; it is skipped if its device
     * is already listed.
     */
    private void addNewDevice(BluetoothClient bluetoothClient) {
        if (!haveBtDevice(bluetoothClient.getBluetoothDevice())) {
            bluetoothClientArrayList.add(bluetoothClient);
            mBtStateListener.onBluetoothNewDeviceAdd(bluetoothClient);
        }
    }
    
    /**
     * Listeners hear about the removal before the entry leaves the list. The client is returned so
     * addBoundDevice can reuse it instead of building a new one.
     */
    private BluetoothClient removeNewDevice(BluetoothDevice btdevice) {
        for (int i = 0; i < bluetoothClientArrayList.size(); i++) {
            if (bluetoothClientArrayList.get(i).equals(btdevice)) {
                // The matched client is read again after the callback, so the same index must
                // still point to it.
                mBtStateListener.onBluetoothNewDeviceRemove(bluetoothClientArrayList.get(i));
                BluetoothClient client = bluetoothClientArrayList.get(i);
                bluetoothClientArrayList.remove(i);
                return client;
            }
        }
        return null;
    }
    
    /**
     * Moves a device from the new list to the paired list, reusing its client when it has one, so
     * a connection under way is kept. It does nothing if the device is already paired.
     */
    private void addBoundDevice(BluetoothDevice btdevice) {
        
        if (!haveBoundedDevice(btdevice)) {
            // Taking the client from the new list keeps one device out of both lists at the same
            // time.
            BluetoothClient bluetoothClient = removeNewDevice(btdevice);
            if (bluetoothClient == null) {
                bluetoothClient = new BluetoothClient(btdevice, mClientStateListener);
            }
            
            bluetoothClient_pairedArrayList.add(bluetoothClient);
            LogUtil.e(bluetoothClient_pairedArrayList.size() + " add bounded device:" + btdevice.toString());
            mBtStateListener.onBluetoothPairDeviceAdd(bluetoothClient);
        }
    }
    
    /**
     * Reverse of addBoundDevice. After the listener is told, the client goes back to the new list:
     * sorted by signal in LE mode, appended in classic mode. At most one entry is moved.
     */
    private void removeBoundedDevice(BluetoothDevice btdevice) {
        for (int i = 0; i < bluetoothClient_pairedArrayList.size(); i++) {
            if (bluetoothClient_pairedArrayList.get(i).equals(btdevice)) {
                mBtStateListener.onBluetoothPairDeviceRemove(bluetoothClient_pairedArrayList.get(i));
                //移动到新列表
                if (isSupportBle) {
                    // addBleNew does not check for duplicates, unlike addNewDevice in the other
                    // branch.
                    addBleNew(bluetoothClient_pairedArrayList.get(i));
                } else {
                    addNewDevice(bluetoothClient_pairedArrayList.get(i));
                }
                
                bluetoothClient_pairedArrayList.remove(i);
                break;
            }
        }
    }
    
    /**
     * Linear search by address string; returns the first match or null.
     */
    private BluetoothClient getBoundedDevice(String mac) {
        BluetoothClient bluetoothClient = null;
        for (int i = 0; i < bluetoothClient_pairedArrayList.size(); i++) {
            if (bluetoothClient_pairedArrayList.get(i).getAddress().equals(mac)) {
                bluetoothClient = bluetoothClient_pairedArrayList.get(i);
                break;
            }
        }
        return bluetoothClient;
    }
    
    /**
     * Linear search of the new list using BluetoothClient.equals with a device argument.
     */
    private boolean haveBtDevice(BluetoothDevice btdevice) {
        boolean haveDevice = false;
        for (int i = 0; i < bluetoothClientArrayList.size(); i++) {
            if (bluetoothClientArrayList.get(i).equals(btdevice)) {
                haveDevice = true;
                break;
            }
        }
        return haveDevice;
    }
    
    /**
     * Same check as haveBtDevice, but on the paired list.
     */
    private boolean haveBoundedDevice(BluetoothDevice btdevice) {
        boolean haveDevice = false;
        for (int i = 0; i < bluetoothClient_pairedArrayList.size(); i++) {
            if (bluetoothClient_pairedArrayList.get(i).equals(btdevice)) {
                haveDevice = true;
                break;
            }
        }
        return haveDevice;
    }
    
    /**
     * Shared callback for every client the manager creates. It updates the static state and
     * connected client, fans events out to listeners, and starts the reconnect loop.
     */
    private BluetoothClientStateListener mClientStateListener = new BluetoothClientStateListener() {
        
        @Override
        public void onConnectStateChange(BluetoothClient bluetoothClient, int state) {
            LogUtil.d("connectStateChange:" + bluetoothClient.toString());
            // Only these states are mapped; any other value keeps mState as it was and is still
            // forwarded to listeners.
            switch (state) {
                case BluetoothClient.STATE_NONE:
                case BluetoothClient.STATE_CONNECT_LOST:
                    // Losing the connection clears the connected client, so automatic connect
                    // paths can run again.
                    connectedBluetoothClient = null;
                    mState = BluetoothClient.STATE_NONE;
                    break;
                case BluetoothClient.STATE_CONNECTING:
                    mState = BluetoothClient.STATE_CONNECTING;
                    break;
                // The saved address written here is what startConnectLast, the LE scan callback
                // and the reconnect loop all look for.
                case BluetoothClient.STATE_CONNECTED:
                    mState = BluetoothClient.STATE_CONNECTED;
                    setManualStop(false);
                    connectedBluetoothClient = bluetoothClient;
                    // Without mSpUtil, which is only set after registerBtReceiver, this connection
                    // is not remembered.
                    if (mSpUtil != null) {
                        mSpUtil.saveLastMac(connectedBluetoothClient.getAddress());
                    }
                    if (isSupportBle) {
                        connectedBluetoothClient.readRssi();
                    }
                    
                    mhandler.removeMessages(MSG_AUTO_DISCOVERING);
                    break;
                // Clearing haveAutoConnect lets the next scan match or startConnectLast try the
                // saved address again.
                case BluetoothClient.STATE_CONNECT_FAIL:
                    mState = BluetoothClient.STATE_CONNECT_FAIL;
                    haveAutoConnect = false;
                    setManualStop(false);
                    break;
            }
            // Holding the manager's monitor keeps register and unregister from changing the list
            // during the loop, since both methods take the same lock.
            synchronized (EasyBluetoothManager.this) {
                for (int i = 0; i < connectStateListener_list.size(); i++) {
                    connectStateListener_list.get(i).onConnectStateChange(bluetoothClient, state);
                }
            }
            // After a loss or failure, a reconnect round is queued at once; any round already
            // pending is removed first, so only one is queued.
            if (mState == BluetoothClient.STATE_NONE || mState == BluetoothClient.STATE_CONNECT_FAIL) {
                mhandler.removeMessages(MSG_AUTO_DISCOVERING);
                mhandler.sendEmptyMessage(MSG_AUTO_DISCOVERING);
            }
        }
        
        
        // LE connect: the client moves into the paired list, notifications are turned on, and
        // mState is set; the connected client itself is set in onConnectStateChange.
        @Override
        public void onBleConnect(BluetoothClient bluetoothClient) {
            LogUtil.d("EwManager onBleConnect:" + bluetoothClient);
            setManualStop(false);
            addBoundDevice(bluetoothClient.getBluetoothDevice());
            bluetoothClient.enableNotify();
            mState = BluetoothClient.STATE_CONNECTED;
        }
        
        // LE disconnect: the client moves back to the new list in signal order, and mState returns
        // to idle so the reconnect loop will act.
        @Override
        public void onBleDisconnect(BluetoothClient bluetoothClient) {
            LogUtil.d("EwManager onBleDisconnect:" + bluetoothClient);
            removeBoundedDevice(bluetoothClient.getBluetoothDevice());
            mState = BluetoothClient.STATE_NONE; //set to unKnow,can by reconnect
        }
        
    };
    
    /**
     * Registered only in classic mode; it handles discovery results, the end of discovery, and
     * bond changes.
     */
    private final BroadcastReceiver mReceiver_spp = new BroadcastReceiver() {
        
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            LogUtil.d("receive action:" + action);
            // Found devices are added only while the adapter is on, so late results after it turns
            // off are ignored.
            if (ACTION_BT_DEVICE_FOUND.equals(action)) {
                // 从Intent中获取扫描到的Bluetooth device实例
                BluetoothDevice btDevice = intent.getParcelableExtra(EXTRA_BT_DEVICE);
                LogUtil.d("bluetooth device found:" + btDevice.getName());
                // The null check comes after the log line above has already read the device.
                if (btDevice != null && mBtAdapter.isEnabled()) {
                    addNewDevice(btDevice);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mBtStateListener.onBluetoothDiscoverFinish();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.d("getBondState:" + btDevice.getBondState());
                // BOND_BONDING is ignored; only the final states change the lists.
                switch (btDevice.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        removeBoundedDevice(btDevice);
                        break;
                    // After bonding, discovery is cancelled and, if nothing is connected yet, an
                    // SPP connect to this device starts at once, since the device is now in the
                    // paired list.
                    case BluetoothDevice.BOND_BONDED:
                        addBoundDevice(btDevice);
                        mBtStateListener.onBluetoothBounded(btDevice.getAddress());
                        mBtAdapter.cancelDiscovery();
                        // Uses startActualConnect directly, so the manual stop flag is not
                        // changed.
                        if (connectedBluetoothClient == null) {
                            startActualConnect(btDevice.getAddress());
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        break;
                }
            }
        }
    };
    
    
    /**
     * Always registered; handles adapter on/off and scan mode changes in both modes.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("receive action:" + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // 例如在获取了打开蓝牙的权限后，系统会弹出窗口询问是否打开蓝牙
                // 用户确认就会收到此事件，然后就可以调用 BluetoothAdapter.startDiscovery() 开始正常扫描了
                LogUtil.d("get bt state:" + mBtAdapter.getState());
                // Reads the adapter's current state instead of the state sent in the intent, and
                // ignores the in-between states.
                switch (mBtAdapter.getState()) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    // When the adapter turns on, the manager rebuilds its state and then scans.
                    // initBounedDevice runs before startConnectLast because that connect only
                    // looks in the paired list.
                    case BluetoothAdapter.STATE_ON:
                        clearBluetoothNew();
                        mBtStateListener.onBluetoothOpen();
                        setManualStop(false);
                        haveAutoConnect = false;
                        // Clears the paired list without stopping its clients, then reloads the
                        // system's bonded devices in classic mode only.
                        initBounedDevice();
                        startConnectLast();
                        startDiscovery();
                        break;
                    // When the adapter turns off, clients in both lists are stopped and both lists
                    // cleared, but mState and the connected client stay as they are until the
                    // clients report.
                    case BluetoothAdapter.STATE_OFF:
                        clearBluetoothNew();
                        clearBluetoothPair();
                        mBtStateListener.onBluetoothClose();
                        break;
                }
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                mBtStateListener.onScanModeChange();
            }
        }
    };
    
    /**
     * Static value shared by every client, showing the last state reported by any of them.
     */
    public int getmState() {
        return mState;
    }
    
    public BluetoothClient getConnectedBluetoothClient() {
        return connectedBluetoothClient;
    }
    
    /**
     * Manual entry point: clears the manual stop so that, if this connect fails, the reconnect
     * loop can try again.
     */
    public boolean startConnect(String mac) {
        LogUtil.e("start connect:" + mac);
        setManualStop(false);
        return startActualConnect(mac);
    }
    
    /**
     * Returns true only when a connect was started on a paired client with this address. It
     * returns false if something is already connected (in LE mode notifications are turned on
     * again) or if the address is not in the paired list.
     */
    private boolean startActualConnect(String mac) {
        LogUtil.d("start auto connect ,connect client:" + getConnectedBluetoothClient() + "haveAutoConnect:" + haveAutoConnect);
        //蓝牙自动重连，要判断是否可用连接
        if (getConnectedBluetoothClient() != null) {
            // An existing LE connection gets notifications turned on again instead of a new
            // connect.
            if (isIsSupportBle()) {
                getConnectedBluetoothClient().enableNotify();
            }
            return false; // have connected ; so return false
        } else {
            // In LE mode the paired list only holds clients that have connected before, so a
            // device seen for the first time is never connected from here.
            BluetoothClient bluetoothClient = getBoundedDevice(mac); //查找已经配对好的蓝牙设备列表，启动connect
            LogUtil.d("get boundedDevice:" + bluetoothClient + "mac:" + mac);
            if (bluetoothClient != null) {
                if (isSupportBle) {
                    bluetoothClient.connectBle();
                } else {
                    bluetoothClient.connect(BluetoothParamter.getSppUUID());
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * One round of the reconnect loop, run on the handler thread. It reads mSpUtil without a
     * check, so registerBtReceiver must already have run.
     */
    private void startAutoDiscovering() {
        LogUtil.d("=== start reconnect:" + isManualStop + " mState:" + mState + " isDiscovering():" + isDiscovering() + mSpUtil.getLast_mac());
        // The loop ends when the adapter is off or a manual stop is set, because no next round is
        // scheduled.
        if (mBtAdapter.isEnabled() && !isManualStop) {
            // Acts only while idle or after a failure, and only if an address was saved before.
            if ((mState == BluetoothClient.STATE_NONE || mState == BluetoothClient.STATE_CONNECT_FAIL) && mSpUtil.getLast_mac() != null) {
                haveAutoConnect = false;
                // Classic mode tries the paired device directly; if a connect starts, this round
                // ends without scheduling another, and the next round is queued by the failure or
                // loss callback.
                if (!isSupportBle && startActualConnect(mSpUtil.getLast_mac())) {
                    return;
                }
                // In LE mode the scan callback does the connecting when the saved address appears,
                // which is why haveAutoConnect is cleared above.
                if (!isDiscovering())
                    startDiscovery();
            }
            // The loop runs again every 15 seconds while an address is saved, until
            // STATE_CONNECTED removes the pending message.
            if (mSpUtil.getLast_mac() != null) //若从来没配对过，那么就不会用到重连，不需要搜索
                mhandler.sendEmptyMessageDelayed(MSG_AUTO_DISCOVERING, 15000);//15s reconnect
        }
    }
    
    
    /**
     * Always clears the paired list; in LE mode it stays empty, because LE clients only arrive
     * through onBleConnect.
     */
    private void initBounedDevice() {
        bluetoothClient_pairedArrayList.clear();
        // In classic mode, each system-bonded device is added through addBoundDevice, which also
        // pulls it out of the new list if it is there.
        if (!isSupportBle) {
            Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
            LogUtil.e("init boundedDevice:");
            while (iterator.hasNext()) {
                BluetoothDevice bluetoothDevice = iterator.next();
                addBoundDevice(bluetoothDevice);
            }
        }
    }
    
    /**
     * Does nothing before registerBtReceiver creates mSpUtil, or when no address was saved.
     */
    private void startConnectLast() {
        if (mSpUtil != null) {
            String lasMac = mSpUtil.getLast_mac();
            LogUtil.d("last conect mac is:" + lasMac);
            if (lasMac != null) {
                // haveAutoConnect becomes true only when a connect really starts, so a miss can be
                // tried again on the next call.
                if (!haveAutoConnect) {
                    haveAutoConnect = startActualConnect(lasMac);
                }
            }
        }
    }
}
