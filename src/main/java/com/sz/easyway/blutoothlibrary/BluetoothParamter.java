/*
 * Holds the UUIDs the library uses for a serial-port socket and for a GATT service. The static
 * setters replace the active SPP and GATT UUIDs for every later getter call in the process.
 */
package com.sz.easyway.blutoothlibrary;

import java.util.UUID;

public class BluetoothParamter {
    // Unique UUID for this application
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final UUID MY_UUID_SECURE = UUID
            .fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    public static final UUID MY_UUID_INSECURE = UUID
            .fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    public static final UUID EW_GATTSERVICE_UUID = UUID
            .fromString("0000ae00-0000-1000-8000-00805f9b34fb");

    /**
     * Starts as EW_GATTSERVICE_UUID until setGATTService_UUID replaces it.
     */
    private static UUID GAPPSERVICE_UUID = EW_GATTSERVICE_UUID;

    /**
     * Starts as MY_UUID until setSPP_UUID replaces it.
     */
    private static UUID SPP_UUID = MY_UUID;

    public static void setSPP_UUID(UUID sPP_UUID) {
        SPP_UUID = sPP_UUID;
    }

    public static UUID getSppUUID() {
        return SPP_UUID;
    }

    public static void setGATTService_UUID(UUID gAPPSERVICE_UUID) {
        GAPPSERVICE_UUID = gAPPSERVICE_UUID;
    }

    public static UUID getGATTService_UUID() {
        return GAPPSERVICE_UUID;
    }
}
