/*
 * Checks a remote endpoint for a newer build of this app, downloads it to external storage and
 * later hands it to the system installer. checkUpdate runs first: if the "upgrade" preferences
 * record an existing downloaded file it returns true. Otherwise a background thread fetches JSON,
 * posts a message to the Handler when the reported web version differs, and downloads the package
 * when its version code is higher. downloadApk records the file path only after the package passes
 * the signature comparison, and upgradeNow re-checks that comparison, clears the record and starts
 * the install intent. The "file" preference entry is the state that links these steps.
 */
package com.alsatro.fms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

public class UpdateTool {

    private Context mContext;
    private Handler mHandler;

    public UpdateTool (Context ctx, Handler handler) {
        mContext = ctx;
        mHandler = handler;
    }

    /**
     * Returns null when the response is an empty string or cannot be parsed as JSON; parse errors
     * are swallowed.
     */
    private JSONObject loadURL (String url) {
        JSONObject json = null;
        String resp = FunTool.callURL(url, 30, "");
        if (!resp.equals("")) {
            try {
                json = new JSONObject(resp);
            } catch (Exception e) {

            }
        }
        return json;
    }

    /**
     * Returns false without side effects when no file is recorded or the file is gone. A recorded
     * file that fails the signature check has its record cleared and is deleted.
     */
    public boolean upgradeNow() {
        SharedPreferences sp = mContext.getSharedPreferences("upgrade", Context.MODE_PRIVATE);
        String file = sp.getString("file", "");
        if (file.equals("")) {
            return false;
        }

        File f = new File(file);
        if (!f.exists()) {
            return false;
        }

        if (!isSignedLikeThisApp(f)) {
            SharedPreferences.Editor clear = sp.edit();
            clear.putString("file", "");
            clear.commit();
            f.delete();
            return false;
        }

        // The record is cleared before the installer opens, so a later call does not offer the
        // same package again.
        SharedPreferences.Editor edit=sp.edit();
        edit.putString("file", "");
        edit.commit();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a FileProvider content URI under the authority package name plus ".fileprovider"
        // and grants read access. getUriForFile throws if no matching provider covers the file.
        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", f),  "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);

        return true;
    }

    /**
     * A true result means a downloaded package is waiting for upgradeNow. Otherwise false is
     * returned at once while the network check runs on its own thread, so a download it completes
     * is only seen on a later call.
     */
    public boolean checkUpdate () {
        SharedPreferences sp = mContext.getSharedPreferences("upgrade", Context.MODE_PRIVATE);
        String file = sp.getString("file", "");
        if (!file.equals("")) {
            File f = new File(file);
            if (f.exists()) {
                return true;
            }
        }

        new Thread() {
            @Override
            public void run() {
                // The current time in milliseconds is appended as a query parameter so each
                // request URL differs.
                String url = "http://update.example/app/upgrade.php?__t=" + (new Date().getTime());
                JSONObject json = loadURL(url);
                if (null != json) {
                    String webVer = FunTool.readConfig(mContext, "webVer", "");
                    String newWebVer = json.optString("webVer");
                    boolean change = false;
                    // Any difference counts as a change, including a missing field, which
                    // optString reads as an empty string.
                    if (!webVer.equals(newWebVer)) {
                        change = true;
                    }

                    if (change) {
                        FunTool.writeConfig(mContext, "webVer", newWebVer);
                        // The message is handled on mHandler's thread, so its receiver can update
                        // the UI there.
                        Message msg = mHandler.obtainMessage();
                        msg.what = MainActivity.MSG_onWebVerChange;
                        mHandler.sendMessage(msg);
                    }

                    // A missing "version" reads as 0 through optInt and so never exceeds a normal
                    // installed version code.
                    int newVer = json.optInt("version");
                    int ver = getVersionCode(mContext);
                    if (newVer > ver) {
                        downloadApk(json);
                    }
                }
            }
        }.start();

        return false;
    }

    /**
     * Falls back to 0 when the package lookup fails, which makes any positive remote version look
     * newer.
     */
    private int getVersionCode(Context context)
    {
        int versionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * True only when the archive parses, declares this app's package name and carries the same set
     * of signatures as the installed app; comparing sets ignores their order. Any missing data
     * gives false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void downloadApk(JSONObject json) {

        try {
            String root = Environment.getExternalStorageDirectory() + "/";
            String folder = root + "fms/";
            // The name from the JSON is joined to the folder. The canonical-path check below
            // returns early when the name resolves outside fms/, as "../x.apk" would.
            File file = new File(folder, json.optString("name"));
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return ;
            }
            if (!file.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator)) {
                return ;
            }

            URL url = new URL(json.optString("url"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // The returned length is not used.
            connection.getContentLength();

            InputStream input = connection.getInputStream();
            // Output stream to write file
            File dir = new File(folder);
            // The folder is created only after the connection opens. mkdir creates a single level,
            // so it relies on the storage root already existing.
            if (!dir.exists()) {
                dir.mkdir();
            }
            FileOutputStream output = new FileOutputStream(file);

            byte[] data = new byte[1024];

            int count;
            // Copies in 1024-byte chunks until read returns no more bytes.
            while ((count = input.read(data)) > 0) {
                // writing data to file
                output.write(data, 0, count);
            }

            output.close();
            input.close();

            // The signature is checked before the path is recorded, so a package that fails is
            // deleted and never offered to upgradeNow.
            if (!isSignedLikeThisApp(file)) {
                file.delete();
                return ;
            }

            SharedPreferences sp = mContext.getSharedPreferences("upgrade", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit=sp.edit();
            // Records the same path the file was written to, built from folder and name.
            edit.putString("file", folder + json.optString("name"));
            edit.commit();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
