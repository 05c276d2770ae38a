/*
 * Persists the last connected MAC address in the private "setting" preferences file. It also
 * caches the address in a field, which is read once at construction and updated on each save.
 */
package com.sz.easyway.blutoothlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {

    private static final String SP_NAME = "setting";

    private static final String SP_KEY_LAST_CONNECT_MAC = "last_mac";

    private String last_mac;

    private SharedPreferences sp;


    public SpUtil(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        getInitValue();
    }


    private void getInitValue() {
        last_mac = sp.getString(SP_KEY_LAST_CONNECT_MAC, "");
    }


    public void saveLastMac(String last_mac) {
        this.last_mac = last_mac;
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_KEY_LAST_CONNECT_MAC, last_mac);
        // commit writes synchronously, so the value is stored by the time saveLastMac returns.
        editor.commit();
    }

    public String getLast_mac() {
        return last_mac;
    }
}
