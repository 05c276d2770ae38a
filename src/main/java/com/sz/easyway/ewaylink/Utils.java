/*
 * Holds fixed command byte arrays and mode numbers, and turns commands received as text or as
 * bytes into those numbers. Text commands go through ProcessBTCMD(String), which returns a MODE_
 * code. Byte commands go through ProcessBTCMD(byte[], Handler), which matches them against the
 * cmd_ arrays and posts the resulting number to a Handler. All members are static, and the static
 * initializer fills the cmd_ arrays during class initialization, before any method here can run.
 */
package com.sz.easyway.ewaylink;

import android.os.Handler;

import java.util.Arrays;

public class Utils {
    private static final String TAG = "pippin";
    public static boolean isBluetoothEnable = false;
    public static final byte[] CMD_NULL = new byte[7];
    /**
     * Each CMD_ array is seven bytes that share the first four and the sixth byte and differ only
     * in the fifth and seventh; CMD_CONNECTED holds the same bytes as cmd_shake_hands.
     */
    public static final byte[] CMD_PWR = new byte[]{-1, 85, 3, 2, 0, 1, -6};
    public static final byte[] CMD_VOL_I = new byte[]{-1, 85, 3, 2, 10, 1, -16};
    public static final byte[] CMD_MUTE = new byte[]{-1, 85, 3, 2, 2, 1, -8};
    public static final byte[] CMD_PREV = new byte[]{-1, 85, 3, 2, 6, 1, -12};
    public static final byte[] CMD_PLAY = new byte[]{-1, 85, 3, 2, 8, 1, -14};
    public static final byte[] CMD_NEXT = new byte[]{-1, 85, 3, 2, 7, 1, -13};
    public static final byte[] CMD_VOL_D = new byte[]{-1, 85, 3, 2, 9, 1, -15};
    public static final byte[] CMD_MODE = new byte[]{-1, 85, 3, 2, 3, 1, -9};
    public static final byte[] CMD_SEL = new byte[]{-1, 85, 3, 2, 41, 1, -47};
    public static final byte[] CMD_EQ = new byte[]{-1, 85, 3, 2, 5, 1, -11};
    public static final byte[] CMD_BAND = new byte[]{-1, 85, 3, 2, 51, 1, -57};
    public static final byte[] CMD_AMS = new byte[]{-1, 85, 3, 2, 37, 1, -43};
    public static final byte[] CMD_ST = new byte[]{-1, 85, 3, 2, 38, 1, -44};
    public static final byte[] CMD_BTN1 = new byte[]{-1, 85, 3, 2, 12, 1, -18};
    public static final byte[] CMD_BTN2 = new byte[]{-1, 85, 3, 2, 13, 1, -19};
    public static final byte[] CMD_BTN3 = new byte[]{-1, 85, 3, 2, 14, 1, -20};
    public static final byte[] CMD_BTN4 = new byte[]{-1, 85, 3, 2, 15, 1, -21};
    public static final byte[] CMD_BTN5 = new byte[]{-1, 85, 3, 2, 16, 1, -22};
    public static final byte[] CMD_BTN6 = new byte[]{-1, 85, 3, 2, 17, 1, -23};
    public static final byte[] CMD_RPT = new byte[]{-1, 85, 3, 2, 4, 1, -10};
    public static final byte[] CMD_RDM = new byte[]{-1, 85, 3, 2, 48, 1, -54};
    public static final byte[] CMD_INT = new byte[]{-1, 85, 3, 2, 50, 1, -56};
    public static final byte[] CMD_CONNECTED = new byte[]{-1, 85, 3, 2, 1, 1, -7};
    public static final byte[] CMD_LOUD = new byte[]{-1, 85, 3, 2, 49, 1, -55};
    /**
     * Codes returned by ProcessBTCMD(String); MODE_ACCOFF is not among them, because that method
     * never matches the text that isCMDACC tests.
     */
    public static final int MODE_AUX = 1;
    public static final int MODE_BT = 2;
    public static final int MODE_IDLE = 3;
    public static final int MODE_RADIO = 4;
    public static final int MODE_SD = 5;
    public static final int MODE_USB = 6;
    public static final int MODE_DISC = 7;
    public static final int MODE_DAB = 8;
    public static final int MODE_TV = 9;
    public static final int MODE_IPOD = 10;
    public static final int MODE_PHONE = 11;
    public static final int MODE_MUTE = 12;
    public static final int MODE_NOMUTE = 13;
    public static final int MODE_PLAY = 14;
    public static final int MODE_PAUSE = 15;
    public static final int MODE_ACCOFF = 16;
    /**
     * These go in the message from ProcessBTCMD(byte[], Handler) and overlap the MODE_ numbers (7
     * is also MODE_DISC), so a value's meaning depends on which method produced it.
     */
    public static final int UI_MUTE = 7;
    public static final int UI_UNMUTE = 8;
    public static final int UI_PLAY = 9;
    public static final int UI_PAUSE = 10;
    public static final byte[] device_key;

    /**
     * Exact, case-sensitive comparison; a null str throws NullPointerException because equals is
     * called on it.
     */
    public static boolean isDeviceSurpport(String str) {
        return str.equals("AT+XIAFEIHANG");
    }

    public static final byte[] cmd_acc;
    public static final byte[] cmd_idle;
    public static final byte[] cmd_usb;
    public static final byte[] cmd_sd;
    public static final byte[] cmd_aux;
    public static final byte[] cmd_radio;
    public static final byte[] cmd_bt ;
    public static final byte[] cmd_mute;
    public static final byte[] cmd_unmute;
    public static final byte[] cmd_pause;
    public static final byte[] cmd_play;

    /**
     * Exact, case-sensitive match; any other text, including "AT+ACCOFF" or a command with
     * trailing spaces or line ends, yields -1, and a null command throws NullPointerException.
     */
    public static int ProcessBTCMD(String command) {
        int ret = -1;
        if (command.equals("AT+IDLE"))
            ret = MODE_IDLE;
        else if (command.equals("AT+RADIO"))
            ret = MODE_RADIO;
        else if (command.equals("AT+USB"))
            ret = MODE_USB;
        else if (command.equals("AT+SD"))
            ret = MODE_SD;
        else if (command.equals("AT+AUX"))
            ret = MODE_AUX;
        else if (command.equals("AT+BLUETOOTH"))
            ret = MODE_BT;
        else if (command.equals("AT+MUTE"))
            ret = MODE_MUTE;
        else if (command.equals("AT+NOMUTE")) {
            ret = MODE_NOMUTE;
        } else if (command.equals("AT+PLAY")) {
            ret = MODE_PLAY;
        } else if (command.equals("AT+PAUSE")) {
            ret = MODE_PAUSE;
        } else if (command.equals("AT+DISC")) {
            ret = MODE_DISC;
        } else if (command.equals("AT+DAB")) {
            ret = MODE_DAB;
        } else if (command.equals("AT+TV")) {
            ret = MODE_TV;
        } else if (command.equals("AT+IPOD")) {
            ret = MODE_IPOD;
        } else if (command.equals("AT+PHONE")) {
            ret = MODE_PHONE;
        }
        return ret;
    }

    /**
     * Arrays.equals compares length and content, so an array with extra trailing bytes matches
     * nothing. Matches map to 1 to 6 in the order idle, radio, usb, sd, aux, bt, then to UI_MUTE
     * through UI_PAUSE; no match or a null cmd leaves 0. The message is sent whether or not
     * anything matched, with the number as arg1, -1 as arg2 and cmd itself as obj.
     */
    public static void ProcessBTCMD(byte[] cmd, Handler handler) {
        int mode = 0;
        if (Arrays.equals(cmd, cmd_idle)) {
            mode = 1;
        } else if (Arrays.equals(cmd, cmd_radio)) {
            mode = 2;
        } else if (Arrays.equals(cmd, cmd_usb)) {
            mode = 3;
        } else if (Arrays.equals(cmd, cmd_sd)) {
            mode = 4;
        } else if (Arrays.equals(cmd, cmd_aux)) {
            mode = 5;
        } else if (Arrays.equals(cmd, cmd_bt)) {
            mode = 6;
        } else if (Arrays.equals(cmd, cmd_mute)) {
            mode = UI_MUTE;
        } else if (Arrays.equals(cmd, cmd_unmute)) {
            mode = UI_UNMUTE;
        } else if (Arrays.equals(cmd, cmd_play)) {
            mode = UI_PLAY;
        } else if (Arrays.equals(cmd, cmd_pause)) {
            mode = UI_PAUSE;
        }

        handler.obtainMessage(RemoteActivity.MESSAGE_TITLE, mode, -1, cmd).sendToTarget();
    }


    /**
     * 断电指令
     */
    public static boolean isCMDACC(String str) {
        return str.equals("AT+ACCOFF");
    }

    static {
        device_key = new byte[]{65, 84, 43, 88, 73, 65, 70, 69, 73, 72, 65, 78, 71};
        cmd_acc = new byte[]{65, 84, 43, 65, 67, 67, 79, 70, 70};
        cmd_idle = new byte[]{65, 84, 43, 73, 68, 76, 69};
        cmd_usb = new byte[]{65, 84, 43, 85, 83, 66};
        cmd_sd = new byte[]{65, 84, 43, 83, 68};
        cmd_aux = new byte[]{65, 84, 43, 65, 85, 88};
        cmd_radio = new byte[]{65, 84, 43, 82, 65, 68, 73, 79};
        cmd_bt = new byte[]{65, 84, 43, 66, 84};
        cmd_mute = new byte[]{65, 84, 43, 77, 85, 84, 69};
        cmd_unmute = new byte[]{65, 84, 43, 78, 79, 77, 85, 84, 69};
        cmd_pause = new byte[]{65, 84, 43, 80, 65, 85, 83, 69};
        cmd_play = new byte[]{65, 84, 43, 80, 76, 65, 89};
    }

    /**
     * 转换为16进制字符串
     */
    public static String bytes2Hexs(byte[] b, int len) {
        // Writes two uppercase hex digits and a comma for each of the first len bytes, with a
        // comma after the last as well: {-1, 85} with len 2 gives "FF,55,". A len of 0 gives an
        // empty string, and a len past b.length throws ArrayIndexOutOfBoundsException.
        StringBuffer des = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // >> binds tighter than &, so this is (b[i] >> 4) & 15, and the mask drops the sign
            // bits: -6 shifts to -1 and masks to 15, giving 'F', and the next line gives 'A' from
            // -6 & 15 = 10.
            des.append("0123456789ABCDEF".charAt(b[i] >> 4 & 15));
            des.append("0123456789ABCDEF".charAt(b[i] & 15));
            des.append(',');
        }

        return des.toString();
    }


    public static final byte[] cmd_shake_hands = new byte[]{-1, 85, 3, 2, 1, 1, -7};
    /**
     * final fixes only the array reference; the elements of volume and sel can still be written,
     * and every user of these shared arrays sees any such write.
     */
    public static final byte[] volume = new byte[]{-86, 85, 1, -1, -1, -1, -1};
    public static final byte[] sel = new byte[]{-86, 85, 2, -1, -1, -1, -1};

}
