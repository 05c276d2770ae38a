/*
 * Shows a splash screen with the app version, then after a one-second delay opens RemoteActivity
 * and closes itself; the delay is a Handler message that onDestroy cancels.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class WelcomActivity extends Activity {

    private int SPLASH_DELAY_MILLIS = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_main);
        // Any message reaching mHandler triggers goHome; onDestroy removes it by its what value 0.
        mHandler.sendEmptyMessageDelayed(0, SPLASH_DELAY_MILLIS);
        TextView ta_version = (TextView) findViewById(R.id.tv_version);
        ta_version.setText(getVersionName());
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, so goHome runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            goHome();
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the delay opens no main screen.
        mHandler.removeMessages(0);
    }

    /**
     * 启动主页
     */
    private void goHome() {
        Intent it = new Intent(this, RemoteActivity.class);
        startActivity(it);
        // finish removes the splash, so pressing Back on the main screen does not return to it.
        finish();

    }

    /**
     * 获取当前程序的版本号
     */
    private String getVersionName() {
        // The result is "V" followed by versionName, or an empty string if the package lookup
        // fails.
        String version = "";
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = "V" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

}
