/*
 * Wraps one remote Bluetooth device and connects to it either over classic RFCOMM sockets or over
 * a BLE GATT session, reporting progress to a listener and received bytes to an optional data
 * Handler. On the classic path, connect stores the UUID and calls start, which runs a listening
 * AcceptThread and an outgoing ConnectThread side by side. Whichever yields a socket first hands
 * it to connected, which cancels the other threads and starts a ConnectedThread that posts every
 * read as MSG_DATA_READY. On the BLE path, connectBle opens a GATT session whose callback
 * discovers services, picks read, write and notify characteristics from one service, and sends
 * data through writeCharact. Every state change goes through setState, which posts
 * MSG_STATE_CHANGE to mHandler, so the listener hears nothing until connect or connectBle has run
 * initHandler.
 */
package com.sz.easyway.blutoothlibrary;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.sz.easyway.blutoothlibrary.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Both paths share mState, mHandler and dataHandle; the socket threads and the GATT fields are
 * otherwise separate.
 */
public class BluetoothClient {

    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming
    // connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
    // connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote
    // device
    public static final int STATE_CONNECT_FAIL = 4; // 连接失败
    public static final int STATE_CONNECT_LOST = 5; // 连接丢失
    public static final int STATE_BLE_SCANNING = 6;// bleScaning
    public static final int STATE_BLE_NOT_EW = 7;// device lacks the expected GATT service
    /**
     * Codes for the internal mHandler only, kept apart from MSG_DATA_READY, which goes to
     * dataHandle.
     */
    private static final int MSG_STATE_CHANGE = 0;
    private static final int MSG_BLE_CONNECT = 1;
    private static final int MSG_BLE_DISCONNECT = 2;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing it turns
     * notifications on or off at the peer.
     */
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Sent to dataHandle with arg1 as the number of valid bytes, arg2 as -1 and obj as the byte
     * array.
     */
    public static final int MSG_DATA_READY = 100;

    /**
     * toString indexes this array with mState, so its order must match the STATE_ values 0 to 7,
     * and any new state needs an entry here.
     */
    private static final String[] STATE_NAME = new String[]{"STATE_NONE", "STATE_LISTEN",
            "STATE_CONNECTING", "STATE_CONNECTED",
            "STATE_CONNECT_FAIL",
            "STATE_CONNECT_LOST",
            "STATE_BLE_SCANNING",
            "STATE_BLE_NOT_EW"};

    private boolean isConnect = false;
    private boolean isSurpportBle = false;
    private BluetoothDevice bluetoothDevice;
    /**
     * Written only through setState, but read without locking by the worker threads and GATT
     * callbacks.
     */
    private int mState = STATE_NONE;
    private String name;
    private String mac;
    private BluetoothClientStateListener mStateListener;
    private Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private AcceptThread mAcceptThread;
    private UUID uuid;
    /**
     * True means no GATT session is live, or it was closed on purpose. It becomes false once a GATT
     * connect is started, so disconnect also ends a session that is still connecting, and
     * connectBle uses it to choose between re-enabling notifications and opening a new connection.
     */
    private boolean isActiveDisconnect = true;
    /**
     * Chosen in onServicesDiscovered from the matching service and not cleared when a session
     * closes.
     */
    private BluetoothGatt bluetoothGatt;// connect server
    private BluetoothGattCallback mbleGattCallBack;
    private List<BluetoothGattService> bleGattServiceList;
    BluetoothGattCharacteristic bleGattCharact_read, bleGattCharact_write,
            bleGattCharact_notify;
    /**
     * Counts classic attempts: start increments it and connectionFailed resets it to 0 once it
     * reaches 5.
     */
    private int connect_times;
    /**
     * Set by setCharacteristicNotification(true) to whether the enable request was accepted;
     * writeCharact reads it to decide whether to enable first, and closeBluetoothGatt clears it.
     */
    private boolean isEnableNotiFy = false;
    /**
     * Receiver of MSG_DATA_READY from both paths; while it is null, incoming data is dropped.
     */
    private Handler dataHandle;
    /**
     * Data whose characteristic write was refused because the notification descriptor write issued
     * just before was still pending; onDescriptorWrite sends it.
     */
    private byte[] pendingWrite;
    private byte[] mScanRecord;

    private long mTimestampNanos;
    private int mRssi;
    /**
     * Set only by the scan constructor; stop and write use it to choose the GATT path over the
     * socket path.
     */
    private boolean isBleDevice;
    private static final String NAME = "BluetoothClient";

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * A null device name becomes an empty string so getName and toString never show null; the MAC
     * is read once here.
     */
    public BluetoothClient(@NonNull BluetoothDevice bluetoothDevice, BluetoothClientStateListener stateListener) {
        this.bluetoothDevice = bluetoothDevice;
        this.mStateListener = stateListener;
        this.name = bluetoothDevice.getName();
        if (name == null) {
            name = "";
        }
        mac = bluetoothDevice.getAddress();
        LogUtil.d("bluetoothDevice new:" + this.toString());
    }

    /**
     * For devices found by a BLE scan: it marks the client as BLE, so stop and write take the GATT
     * path.
     */
    public BluetoothClient(@NonNull BluetoothDevice bluetoothDevice, BluetoothClientStateListener stateListener, byte[] scanRecord, int rssi, long timestamp_nanos) {
        this(bluetoothDevice, stateListener);
        mScanRecord = scanRecord;
        mRssi = rssi;
        mTimestampNanos = timestamp_nanos;
        isBleDevice = true;
    }

    /**
     * Refreshes scan data when the same device is seen again; it leaves isBleDevice unchanged.
     */
    public void update(byte[] scanRecord, int rssi, long timestamp_nanos) {
        mScanRecord = scanRecord;
        mRssi = rssi;
        mTimestampNanos = timestamp_nanos;
    }

    public int getRssi() {
        return mRssi;
    }

    public boolean isBleDevice() {
        return isBleDevice;
    }

    /**
     * An overload, not Object.equals: it compares MAC addresses only, so names play no part.
     */
    public boolean equals(@NonNull BluetoothDevice btDevice) {
        return bluetoothDevice.getAddress().equals(btDevice.getAddress());
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return mState;
    }

    /**
     * Messages posted to this handler are handled on its own Looper, not on the reader thread or
     * the GATT callback thread.
     */
    public void setDataHandle(Handler handle) {
        dataHandle = handle;
    }

    public void removeDataHandle() {
        dataHandle = null;
    }

    /**
     * The UUID must be stored before start, because the AcceptThread and ConnectThread
     * constructors both read it.
     */
    public void connect(UUID uuid) {
        if (mState != STATE_CONNECTED) {
            this.uuid = uuid;
            initHandler();
            start();
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the first connect or
     * connectBle must come from a thread that has one. Each MSG_STATE_CHANGE reports mState as it
     * is when handled, so two quick changes can both report the later state.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mStateListener != null)
                        switch (msg.what) {
                            case MSG_STATE_CHANGE:
                                mStateListener.onConnectStateChange(BluetoothClient.this, mState);
                                break;
                            case MSG_BLE_CONNECT:
                                mStateListener.onBleConnect(BluetoothClient.this);
                                break;
                            case MSG_BLE_DISCONNECT:
                                // The state becomes CONNECT_LOST on the handler thread before
                                // onBleDisconnect runs, whatever state was set before the message
                                // was posted.
                                setState(STATE_CONNECT_LOST);
                                mStateListener.onBleDisconnect(BluetoothClient.this);
                                break;
                        }
                }
            };
        }
    }

    /**
     * Each call counts as one attempt toward the limit of five in connectionFailed. The outgoing
     * and connected threads are cancelled, but a running AcceptThread is kept, so only one server
     * socket listens; connect then moves the state on to CONNECTING.
     */
    public synchronized void start() {
        connect_times++;
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            LogUtil.d("start accept thread");
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
        connect();
    }

    private synchronized void connect() {
        // Only in CONNECTING is an older ConnectThread cancelled here; on the path through start
        // it was already cleared.
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(bluetoothDevice);
        // The state is set before the thread starts, so a fast failure that calls setState from
        // the thread comes after CONNECTING and is not overwritten by it.
        setState(STATE_CONNECTING);
        mConnectThread.start();
    }


    /**
     * Before initHandler has run, mHandler is null and the new state is stored without notifying
     * anyone.
     */
    private void setState(int state) {
        mState = state;
        if (mHandler != null)
            mHandler.sendEmptyMessage(MSG_STATE_CHANGE);
    }

    /**
     * Called from the ConnectThread under the client lock. Example: connect calls start, so
     * connect_times is 1; each failure below 5 calls start again, raising it to 2, 3, 4 and 5, so
     * the fifth failed attempt reports CONNECT_FAIL and resets the count for a later connect.
     */
    private void connectionFailed() {
        LogUtil.d("connctionFailed times:" + connect_times);
        if (connect_times >= 5) {
            setState(STATE_CONNECT_FAIL);
            connect_times = 0;
        } else {
            setState(STATE_LISTEN);
            start();
        }
    }

    /**
     * Only reports the loss; the threads are cleaned up by stop or the next start.
     */
    private void connectionLost() {
        setState(STATE_CONNECT_LOST);
    }

    /**
     * Reached from either the AcceptThread or the ConnectThread; because it is synchronized, the
     * first caller wins and cancels the other side. Cancelling the AcceptThread closes its server
     * socket, which ends its accept loop.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        // CONNECTED is set after the reader starts; the AcceptThread loop and its state switch
        // read this value to stop taking sockets.
        setState(STATE_CONNECTED);
    }

    /**
     * For BLE, disconnect ends the GATT session; for classic, each thread is cancelled by closing
     * its socket, which makes its blocked call throw so the thread ends. Either way the state ends
     * as STATE_NONE.
     */
    public synchronized void stop() {
        if (isBleDevice) {
            disconnect();
        } else {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            if (mAcceptThread != null) {
                mAcceptThread.cancel();
                mAcceptThread = null;
            }
        }
        setState(STATE_NONE);
    }

    /**
     * Classic data goes out only while a ConnectedThread exists and is dropped silently otherwise.
     */
    public synchronized void write(byte[] buffer) {
        if (isBleDevice) {
            writeCharact(buffer);
        } else {
            if (mConnectedThread != null) {
                mConnectedThread.write(buffer);
            }
        }
    }

    /**
     * Server side of the classic path: it listens for an incoming RFCOMM connection on the same
     * UUID while ConnectThread dials out.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            // With Bluetooth off or the listen failing, mmServerSocket stays null and run returns
            // at once.
            if (EasyBluetoothManager.getInstance().isBluetoothEnable()) {
                try {
                    if (EasyBluetoothManager.getInstance().getmBtAdapter() != null)
                        tmp = EasyBluetoothManager.getInstance().getmBtAdapter()
                                .listenUsingRfcommWithServiceRecord(NAME, uuid);
                } catch (IOException e) {

                }
            }
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            setName("AcceptThread");
            BluetoothSocket socket = null;
            if (mmServerSocket != null)
                while (mState != STATE_CONNECTED) {
                    try {
                        socket = mmServerSocket.accept();
                    } catch (IOException e) {
                        LogUtil.e("accept() failed", e);
                        break;
                    }
                    if (socket != null) {
                        // The state is checked under the client lock so it cannot change between
                        // the check and the call to connected; a socket arriving in any other
                        // state is closed.
                        synchronized (BluetoothClient.this) {
                            switch (mState) {
                                case STATE_LISTEN:
                                case STATE_CONNECTING:
                                    LogUtil.d("Bluetooth state connnecting");
                                    connected(socket, socket.getRemoteDevice());
                                    break;
                                default:
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
        }

        public void cancel() {
            LogUtil.d("cancel " + this);
            try {
                if (mmServerSocket != null)
                    mmServerSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Owns the open socket: run reads until an IOException, and write sends on the caller's
     * thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {

            }
            // If the streams could not be obtained they stay null, and write then does nothing.
            mmInStream = tmpIn;
            mmOutStream = tmpOut;

        }

        public void run() {
            // Each read is posted in its own copy of the buffer, so the next read cannot overwrite
            // it before the receiver takes its first arg1 bytes.
            byte[] buffer = new byte[1024];
            int bytes;
            while (true) {
                try {
                    // read blocks until data arrives and returns how many bytes it filled; that
                    // count goes in arg1, so the receiver must use only that many bytes of the
                    // 1024-byte copy.
                    bytes = mmInStream.read(buffer);

                    if (dataHandle != null) {
                        dataHandle.obtainMessage(MSG_DATA_READY, bytes, -1, buffer.clone()).sendToTarget();
                    }
                } catch (IOException e) {
                    // Any IOException, including the one caused by cancel closing the socket, ends
                    // the loop and reports CONNECT_LOST.
                    connectionLost();
                    break;
                }

            }
        }

        /**
         * Blocks the caller until the stream takes the bytes; write errors are ignored.
         */
        public void write(byte[] buffer) {
            if (mmOutStream != null) {
                try {
                    mmOutStream.write(buffer);
                } catch (IOException e) {

                }
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Client side of the classic path: it dials the device on uuid once, hands the socket to
     * connected on success and reports to connectionFailed on failure.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * 通过从广播里获取 device
         * 或者是从远程连接
         */
        public ConnectThread(BluetoothDevice device) {
            // mmDevice is looked up again by address through the adapter and used only for logging
            // and for connected, while the socket is made from the device passed in.
            mmDevice = EasyBluetoothManager.getInstance().getmBtAdapter().getRemoteDevice(device.getAddress());
            LogUtil.d("connect Device:" + mmDevice);
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {

            }
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");
            // Discovery is cancelled first because a running discovery slows down an RFCOMM
            // connect.
            EasyBluetoothManager.getInstance().cancelDiscovery();
            try {
                // No socket could be made (e.g. Bluetooth is off): that fails like a connect.
                if (mmSocket == null) {
                    throw new IOException("no socket");
                }
                // Blocks until the link is up or fails; cancel closing the socket from another
                // thread makes it throw.
                mmSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                // The failure is reported before the socket is closed, so a retry may already be
                // running when the close happens. Only the current try reports: one that start or
                // stop cancelled neither undoes the stop nor starts another try.
                synchronized (BluetoothClient.this) {
                    if (mConnectThread == this) {
                        connectionFailed();
                    }
                }
                try {
                    if (mmSocket != null)
                        mmSocket.close();
                } catch (IOException e2) {

                    LogUtil.e("unable to close() socket during connection failure", e2);
                }
                return;
            }
            synchronized (BluetoothClient.this) {
                // Clearing the field first keeps connected from calling cancel on this thread,
                // which would close the socket that has just connected.
                mConnectThread = null;
            }
            LogUtil.d("Start connneted thread:" + mmDevice);
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
            }
        }
    }


    @Override
    public String toString() {
        // mState indexes STATE_NAME, so it must stay within 0 to 7.
        return "name:" + name + " mac:" + mac + " state:" + STATE_NAME[mState];
    }


    /**
     * isActiveDisconnect picks the path: while a session is live or connecting, it only asks for
     * notifications again; otherwise it opens a new session with autoConnect false, which makes
     * one direct attempt. From API 23 the LE transport is forced so a dual-mode device is not
     * reached over classic. The state becomes CONNECTING only if connectGatt returned a session.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connectBle() {
        LogUtil.e("connectBle");
        if (!isActiveDisconnect) {
            setCharacteristicNotification(true);
        } else {
            initHandler();
            if (mbleGattCallBack == null) {
                initCallBleConnectCallBack();
            }
            // When isActiveDisconnect is true, any earlier session was already closed by
            // disconnect or closeBluetoothGatt, so the old reference is simply dropped.
            bluetoothGatt = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = bluetoothDevice.connectGatt(EasyBluetoothManager.getInstance().getContext(), false, mbleGattCallBack, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = bluetoothDevice.connectGatt(EasyBluetoothManager.getInstance().getContext(), false, mbleGattCallBack);
            }
            if (bluetoothGatt != null) {
                isActiveDisconnect = false;
                setState(STATE_CONNECTING);
            }
        }
    }

    /**
     * Acts only on a session that has not already been ended on purpose, and marks the end first
     * so the next connectBle opens a new session. The listener learns of the end through
     * MSG_BLE_DISCONNECT, posted 50 ms later, which also sets CONNECT_LOST.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void disconnect() {
        LogUtil.e("disconnect ..");
        if (bluetoothGatt != null && !isActiveDisconnect) {
            isActiveDisconnect = true;
            bluetoothGatt.disconnect();
            if (bluetoothGatt != null)
                bluetoothGatt.close();
            bluetoothGatt = null;
            mHandler.sendEmptyMessageDelayed(MSG_BLE_DISCONNECT, 50);
        }
    }

    /**
     * Built once and reused by every later connectGatt. Its methods run on the GATT callback
     * thread, so listener calls go through mHandler and data goes through dataHandle.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initCallBleConnectCallBack() {
        mbleGattCallBack = new BluetoothGattCallback() {
            /**
             * 当 Gatt charact 被读取时调用
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // The array from getValue is posted as it is, with its full length as arg1; reads
                // are requested by readCharact.
                byte[] buf = characteristic.getValue();
                LogUtil.d("onCharacteristicRead:" + status + " characteristic:" + LogUtil.getString(buf) + ":" + new String(buf));
                if (dataHandle != null && buf != null) {
                    dataHandle.obtainMessage(MSG_DATA_READY, buf.length, -1, buf).sendToTarget();
                }
            }

            /**
             * 当 Gatt Charact  被写的时候调用
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            /**
             *当 Gatt 连接状态发生变化时调用
             */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                LogUtil.i("BluetoothGattCallback：" + "onConnectionStateChange \n" + "status: " + status
                        + "\n" + "newState: " + newState + "\n"
                        + "currentThread: " + Thread.currentThread().getId() + " isDestroy:" + EasyBluetoothManager.getInstance().isDestroy());
                // When the link comes up, services are discovered only if the manager is neither
                // destroyed nor manually stopped; the state stays CONNECTING until
                // onServicesDiscovered decides. Otherwise the new link is torn down at once.
                if (newState == BluetoothProfile.STATE_CONNECTED) {// 已经连接上
                    if (!EasyBluetoothManager.getInstance().isDestroy() && !EasyBluetoothManager.getInstance().isManualStop()) {
                        //发现服务
                        gatt.discoverServices();
                        setState(STATE_CONNECTING);
                    } else {
                        LogUtil.e("manual stop ,dont connect...");
                        disconnect();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // 断开连接
                    closeBluetoothGatt();
                    //不是手动 断开的连接  或者是超时状态
                    if (mState == STATE_CONNECTING) {
                        setState(STATE_CONNECT_FAIL);
                    } else if (mState == STATE_CONNECTED) {
                        setState(STATE_CONNECT_LOST);
                    } else {
                        setState(STATE_CONNECT_LOST);
                    }
                    mHandler.sendEmptyMessage(MSG_BLE_DISCONNECT);
                }

            }

            /**
             * 发现服务时调用
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                LogUtil.i("BluetoothGattCallback：" + "onServicesDiscovered \n" + "status: " + status + "\n"
                        + "currentThread: " + Thread.currentThread().getId());

                super.onServicesDiscovered(gatt, status);
                StringBuffer property = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The callback's gatt becomes the current session and is marked live, even if
                    // it was reached by a connect that connectBle did not record.
                    bluetoothGatt = gatt;
                    isActiveDisconnect = false;
                    bleGattServiceList = bluetoothGatt.getServices();
                    boolean isEwDevice = false;
                    if (bleGattServiceList != null) {
                        property = new StringBuffer();
                        for (int i = 0; i < bleGattServiceList.size(); i++) {
                            // 属性判定
                            LogUtil.d("getService :" + i + " uuid:" + bleGattServiceList.get(i).getUuid());
                            // Cleared for each service, so the log lists the properties of the
                            // matching service only.
                            property.setLength(0);
                            // Only the service whose UUID equals BluetoothParamter's GATT service
                            // UUID is used. Its characteristics are sorted by property bits, one
                            // may fill several roles, and where several share a role the last in
                            // the list wins; Write and Write No Response both select the write
                            // characteristic.
                            if (bleGattServiceList.get(i).getUuid().equals(BluetoothParamter.getGATTService_UUID())) {
                                isEwDevice = true;
                                for (BluetoothGattCharacteristic bleGattCharat : bleGattServiceList.get(i).getCharacteristics()
                                        ) {
                                    int charaProp = bleGattCharat.getProperties();
                                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                        property.append("Read");
                                        property.append(" , ");
                                        bleGattCharact_read = bleGattCharat;
                                    }
                                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                        property.append("Write");
                                        property.append(" , ");
                                        bleGattCharact_write = bleGattCharat;

                                    }
                                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                        property.append("Write No Response");
                                        property.append(" , ");

                                        bleGattCharact_write = bleGattCharat;
                                    }
                                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                        property.append("Notify");
                                        property.append(" , ");

                                        bleGattCharact_notify = bleGattCharat;
                                    }

                                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                        property.append("Indicate");
                                        property.append(" , ");
                                    }
                                    property.append(" uuid:" + bleGattCharat.getUuid());
                                }
                                LogUtil.d("getService Characteristics:" + property.toString());
                            }
                        }
                    }
                    // With the service found, the listener gets CONNECTED and then onBleConnect;
                    // without it, the state becomes STATE_BLE_NOT_EW and the session is
                    // disconnected.
                    if (isEwDevice) {
                        setState(STATE_CONNECTED);
                        mHandler.sendEmptyMessage(MSG_BLE_CONNECT);
                    } else {
                        setState(STATE_BLE_NOT_EW);
                        disconnect();
                    }
                } else {
                    // A failed discovery closes the session without posting MSG_BLE_DISCONNECT, so
                    // the listener hears only the CONNECT_FAIL state change.
                    closeBluetoothGatt();
                    setState(STATE_CONNECT_FAIL);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                super.onCharacteristicChanged(gatt, characteristic);
                // Notifications reach dataHandle in the same form as socket data, with the value's
                // length in arg1.
                byte[] buf = characteristic.getValue();
                if (dataHandle != null && buf != null) {
                    dataHandle.obtainMessage(MSG_DATA_READY, buf.length, -1, buf).sendToTarget();
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                LogUtil.d("onDescriptorRead: descriptor:" + LogUtil.getString(descriptor.getValue()) + " \n " + descriptor + " status:" + status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                LogUtil.d("onDescriptorWrite: descriptor:" + LogUtil.getString(descriptor.getValue()) + " \n " + descriptor + " status:" + status);
                // The GATT takes one request again: the data refused meanwhile goes out now.
                synchronized (BluetoothClient.this) {
                    // The buffer is taken and cleared under the lock so it is sent only once;
                    // write goes through writeCharact again, which now finds notifications enabled
                    // and skips that step.
                    byte[] buf = pendingWrite;
                    pendingWrite = null;
                    if (buf != null) {
                        write(buf);
                    }
                }
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                LogUtil.d("onReliableWriteCompleted: gatt:" + gatt + " \n " + " status:" + status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                LogUtil.d("onReadRemoteRssi: rssi:" + rssi + " \n " + " status:" + status + " gatt:" + gatt);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                LogUtil.d("onMtuChanged: mtu:" + mtu + " \n " + " status:" + status + " gatt:" + gatt);
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void closeBluetoothGatt() {
        isActiveDisconnect = true;
        isEnableNotiFy = false;
        pendingWrite = null;
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void readCharact() {
        LogUtil.d("start read..bleGattCharact_read:" + bleGattCharact_read + " bluetoothGatt:" + bluetoothGatt);
        if (bleGattCharact_read != null && bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(bleGattCharact_read);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void writeCharact(@NonNull byte[] buf) {
        boolean enabling = !isEnableNotiFy;
        if (enabling) {
            setCharacteristicNotification(true);
        }
        if (bleGattCharact_write != null && bluetoothGatt != null) {
            // The value is set on the shared characteristic object, so a parked buffer is set
            // again when it is written from onDescriptorWrite.
            bleGattCharact_write.setValue(buf);
            // The GATT takes one request at a time: refused while the descriptor write just issued
            // is pending, the data goes out from onDescriptorWrite.
            if (!bluetoothGatt.writeCharacteristic(bleGattCharact_write) && enabling && isEnableNotiFy) {
                pendingWrite = buf;
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setCharacteristicNotification(boolean enable) {
        LogUtil.d(enable + " start setCharacteristicNotification..bleGattCharact_read:" + bleGattCharact_write + " bluetoothGatt:" + bluetoothGatt);
        boolean success = false;
        if (bleGattCharact_notify != null && bluetoothGatt != null) {
            success = bluetoothGatt.setCharacteristicNotification(bleGattCharact_notify, enable);
            Log.d("TEST", "setCharacteristicNotification characteristic :" + bleGattCharact_notify.getUuid() + "success1: " + success + " gatt:" + bluetoothGatt.toString());
            if (success) {
                // Only the client config descriptor is written: the GATT takes one write at a
                // time, so a second descriptor would be refused. success keeps the result of that
                // write, and stays true when the characteristic has no such descriptor.
                BluetoothGattDescriptor bleDescriptor = bleGattCharact_notify.getDescriptor(formUUID(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
                if (bleDescriptor != null) {
                    bleDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                    success = bluetoothGatt.writeDescriptor(bleDescriptor);
                    Log.d("TEST", "setCharacteristicNotification :" + bleDescriptor.getUuid() + "success2: " + success);
                }

            }
        }
        if (enable)
            isEnableNotiFy = success;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean success1 = false;
        boolean success2 = false;
        if (gatt != null && characteristic != null) {
            success1 = gatt.setCharacteristicNotification(characteristic, enable);
            Log.d("TEST", "setCharacteristicNotification characteristic :" + characteristic.getUuid() + "success1: " + success1 + " gatt:" + gatt.toString());
            if (success1) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(formUUID(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
                if (descriptor != null) {
                    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    success2 = gatt.writeDescriptor(descriptor);
                    Log.d("TEST", "setCharacteristicNotification :" + descriptor.getUuid() + "success2: " + success2);
                }
            }
        }
        return success2;
    }

    /**
     * A null string gives null; UUID.fromString throws IllegalArgumentException for a malformed
     * one.
     */
    private UUID formUUID(String uuid) {
        return uuid == null ? null : UUID.fromString(uuid);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void readRssi() {
        if (bluetoothGatt != null) {
            bluetoothGatt.readRemoteRssi();
        }
        setMtu();

    }

    private void setMtu() {
        if (bluetoothGatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    /**
     * Public way to request notifications; its outcome is stored in isEnableNotiFy, so
     * writeCharact does not enable them again after it succeeds.
     */
    public void enableNotify() {
        setCharacteristicNotification(true);
    }

}
