/*
 * Application subclass that stores itself in a static field during onCreate so static helpers can
 * get a Context. It also loads a font from assets and registers a receiver that passes every
 * download-complete broadcast to DownloadUtility.onDownloadCompleted.
 */
package com.alsatro.fms;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

public class FMSApplication extends Application {
    /**
     * Null until onCreate runs, so getInstance callers must not run before that.
     */
    private static FMSApplication mInstance;

    public static Typeface _font;
    /**
     * Shared request codes, each distinct so results can be told apart.
     */
    public static int requestCode_takeFile = 1;
    public static int requestCode_loginScan = 2;
    public static int requestCode_permissions = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        _font = Typeface.createFromAsset(getApplicationContext().getAssets(), "fontawesome-webfont.ttf");
        // DownloadManager reports each finished download to the app with this broadcast.
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownloadUtility.onDownloadCompleted();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    public static FMSApplication getInstance() {
        return mInstance;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode() {
        PackageManager manager = FMSApplication.getInstance().getPackageManager();
        int code = 0;
        try {
            code = manager.getPackageInfo(FMSApplication.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return code;
    }
}
