/*
 * Static helpers for server calls and local storage: fetching company branding, sending the push
 * token with stored credentials, testing login state, hex MD5 hashing and resolving the app's
 * storage folder. Both network helpers first call isLogin, which reads a stored "token" through
 * FunTool, and then do their work on a new thread. Results are saved through FunTool.writeConfig,
 * and failures appear only in the log.
 */
package com.alsatro.fms;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    /**
     * Does nothing when the domain is empty or no one is logged in. Otherwise a GET to the device
     * API runs on a background thread, and companyName and companyLogo are stored only when the
     * response has error 0 and a data object.
     */
    public static void getCompanyData(final String domain) {

        if("".equals(domain)) {
            return;
        }



        if(!Utility.isLogin()) {
            return ;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://"+ domain +"/deviceapi";

                HttpUtility http = new HttpUtility();

                JSONObject obj = http.call(url, null ,"", HttpUtility.RequestMethod.GET);

                // company data ok
                if(obj != null && obj.has("error") && obj.optInt("error") == 0 && obj.has("data")) {
                    JSONObject data = obj.optJSONObject("data");
                    if(data != null) {
                        try {
                            // Copies data by reparsing its text. Missing fields are stored as
                            // empty strings, and a parse error leaves the config unchanged.
                            JSONObject d = new JSONObject(data.toString());

                            String name = d.optString("companyName", "");
                            String logo = d.optString("companyLogo", "");

                            FunTool.writeConfig(FMSApplication.getInstance().getApplicationContext(), "companyName", name);
                            FunTool.writeConfig(FMSApplication.getInstance().getApplicationContext(), "companyLogo", logo);


                            Log.d("company", "run: " + name);
                            Log.d("company", "run: " + logo);

                        }
                        catch (JSONException e) {

                        }
                    }
                }
            }
        });

        t.start();
    }

    /**
     * The token is saved locally even when no one is logged in, so it is kept for later. An empty
     * token is not saved but is still sent.
     */
    public static void updateDeviceToken(String deviceToken, Context context) {

        if(!"".equals(deviceToken)) {
            FunTool.writeConfig(FMSApplication.getInstance().getApplicationContext(), "deviceToken", deviceToken);
        }

        if(!Utility.isLogin()) {
            return ;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The domain and credentials are read on the worker thread from the passed
                // context.
                String domain = FunTool.readConfig(context, "domain", "");
                String username = FunTool.readConfig(context, "loginUsername", "");
                String password = FunTool.readConfig(context, "loginPassword", "");

                String url = "http://"+ domain +"/api2/login";

                Map<String, String> params = new HashMap<>();
                params.put("user", username);
                // The stored password is sent as its MD5 hex digest under "loginkey".
                params.put("loginkey", md5(password));
                params.put("fcm", deviceToken);

                HttpUtility http = new HttpUtility();

                JSONObject obj = http.call(url, params ,"", HttpUtility.RequestMethod.POST);

                // Any non-zero error code is logged as a failed update. A missing response, or one
                // without an "error" field, is logged as a general failure.
                if(obj != null && obj.has("error")) {
                    if (obj.optInt("error") != 0) {
                        Log.e("updateToken", "FCMToken: update failed");
                    }
                    else {
                        Log.e("updateToken", "FCMToken: update success");
                    }

                }
                else {
                    Log.e("updateToken", "FCMToken: failed");
                }
            }
        });

        t.start();
    }

    /**
     * Being logged in means only that a non-empty token is stored; nothing is checked with the
     * server.
     */
    public static boolean isLogin() {
        boolean legit = true;
        String token = FunTool.readConfig(FMSApplication.getInstance().getApplicationContext(), "token", "");
        if(token == null || token.isEmpty()) {
            legit = false;
        }
        return  legit;
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte, or an empty string if the digest
     * cannot be built.
     */
    public static String md5(String str) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking maps negative bytes to 0..255, and values below 16 get a leading zero, so
            // byte 0x0a becomes "0a" and not "a".
            int bi = b & 0xff;
            if (bi < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(bi));
        }
        return sb.toString();
    }

    /**
     * Creates the fms folder under the root path if it is missing, one level only, and returns the
     * path with a trailing slash.
     */
    public static String getRootFolder() {
        String folder = getRootPath() + "/fms/";
        File dir = new File(folder);
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
        return folder;
    }

    /**
     * Uses the app-specific external files folder when external storage is mounted, and the
     * internal files folder otherwise.
     */
    public static String getRootPath() {
        String rootPath = "";
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                rootPath = FMSApplication.getInstance().getExternalFilesDir(null).toString();
            } else {
                rootPath = FMSApplication.getInstance().getExternalFilesDir(null).toString();
            }
        } else {
            rootPath = FMSApplication.getInstance().getFilesDir().getAbsolutePath();
        }
        return rootPath;
    }
}
