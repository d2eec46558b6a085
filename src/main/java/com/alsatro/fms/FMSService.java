/*
 * Runs a started background service whose worker thread polls the configured server for alerts
 * about every five seconds and posts an Android notification for each new one. On each pass the
 * thread reads the domain, saved cookie string and user agent from the shared config, takes the
 * token cookie, and asks for alerts newer than the last id it saw. The first good response only
 * records that id, so alerts that already existed are never shown; later responses notify unless
 * the app was active in the last 70 seconds. The volatile isRunning flag, set in onCreate and
 * cleared in onDestroy, is the only state shared with the thread.
 */
package com.alsatro.fms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMSService extends Service {

    private static final String TAG = "ContentValues";
    // Alerts are shown on this channel from API 26.
    private static final String ALERT_CHANNEL_ID = "fms_alert";

    /**
     * Created and started in onCreate and stopped only through its isRunning flag in onDestroy.
     */
    private MessageThread messageThread = null;

    public FMSService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: the service only runs when started, and any bind attempt
        // throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: ");
        messageThread = new MessageThread();
        messageThread.isRunning = true;
        messageThread.start(); //启动线程
    }

    @Override
    public void onDestroy() {
        // Clearing the flag does not interrupt the thread; it leaves the loop only after its
        // current request and its 5 second sleep finish, since the flag is checked once per pass.
        messageThread.isRunning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the "active" config value as a millisecond timestamp and reports the app as in front
     * when it is under 70 seconds old. For example, with active 1000000, a current time of 1065000
     * gives a delta of 65000 and true, while 1075000 gives 75000 and false.
     */
    public static boolean isRunningForeground(Context context) {
        String last_active = FunTool.readConfig(context, "active", "");
        long last_active_time = Long.parseLong(last_active);

        Date today = new Date();
        long delta = today.getTime() - last_active_time;

        return (delta < 70000); // 70秒内有效
    }

    /**
     * Builds a notification that opens MainActivity when tapped and dismisses itself, then posts
     * it under notify_id. Posting again with the same id replaces the earlier notification. Any
     * exception is logged and not rethrown.
     */
    public static void showNotification(Context context, int notify_id, String title, String content) {
        Log.i("token", "showNotification: ");
        Notification notification;

        try {
            Intent intent = new Intent(context, MainActivity.class);
            // Every notification uses request code 1 with the same intent, so they all share one
            // PendingIntent.
            int flag = PendingIntent.FLAG_MUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, flag);

            notification = new NotificationCompat.Builder(context, ALERT_CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(content).setContentTitle(title)
                    .setContentText(content).setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT) // Deprecated
                    .setAutoCancel(true).setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setContentIntent(pendingIntent)
                    .build();


            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26, a notification is shown only on an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second channel, so
                // this can run before every notification.
                notificationManager.createNotificationChannel(new NotificationChannel(ALERT_CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(notify_id, notification);
        } catch (Exception e) {
            Log.e("token", "showNotification Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Inner, non-static class, so it can use FMSService.this as the Context for config reads and
     * notifications.
     */
    class MessageThread extends Thread {
        public volatile boolean isRunning = true; //定义一个运行状态标志
        public void run() {
            // A value of -1 means no baseline yet: the first good response only sets last_id and
            // shows nothing.
            int last_id = -1;
            while (isRunning) {
                try {
                    // Config is read again on every pass, so a new login or domain takes effect
                    // without restarting the service.
                    String domain = FunTool.readConfig(FMSService.this, "domain", "");
                    String strCookie = FunTool.readConfig(FMSService.this, "oldCookieStr", "");
                    String strUA = FunTool.readConfig(FMSService.this, "webViewUserAgent", "");

                    String token = "";
                    // Cookie lookup, for example "a=1; token=abc": splitting on ";" gives "a=1"
                    // and " token=abc", and splitting the second on "=" gives " token" and "abc".
                    // The trimmed name matches, so token becomes "abc". The first match wins, and
                    // pairs whose value contains "=" are skipped.
                    String strCookies[] = strCookie.split(";");
                    for(int idx=0; idx<strCookies.length; idx++){
                        String[] strVars = strCookies[idx].split("=");
                        if(strVars.length == 2) {
                            if (strVars[0].trim().equals("token")) {
                                token = strVars[1];
                                break;
                            }
                        }
                    }

                    // With no domain or no token, no request is made, but the thread still sleeps
                    // before the next pass.
                    if(!domain.equals("") && !token.equals("")) {
                        String url = "http://" + domain + "/api.php?cmd=alert&last_id=" + last_id + "&token=" + token;

                        // callURL already retries and returns "" when every attempt fails, so an
                        // empty result just waits for the next pass.
                        String result = FunTool.callURL(url, 30, strUA);
                        if (!result.equals("")) {
                            try {
                                JSONObject json = new JSONObject(result);
                                try {
                                    if (last_id != -1){
                                        // show
                                        JSONObject alert = json.getJSONObject("alert");
                                        JSONArray alert_data = alert.getJSONArray("data");
                                        for (int j = 0; j < alert_data.length(); j++) {
                                            JSONObject node = alert_data.getJSONObject(j);
                                            // The alert's "uin" becomes the notification id, so a
                                            // repeated uin replaces its earlier notification.
                                            int nid = node.getInt("uin");
                                            String title = node.getString("title");
                                            String content = node.getString("content");

                                            if(!FMSService.isRunningForeground(FMSService.this)) {
                                                Log.d(TAG, "showNotification"); // start
                                                FMSService.showNotification(FMSService.this, nid, title, content);
                                                Log.d(TAG, "showNotification end");
                                            }else{
                                                Log.d(TAG, "ignore foreground");
                                            }
                                        }
                                    }

                                    // last_id moves forward only after every alert in this
                                    // response was handled. If any node fails to parse, the catch
                                    // skips this update and the next poll asks from the old id
                                    // again.
                                    last_id = json.getJSONObject("alert").getInt("last_id");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Thread.sleep(5000);

                } catch (Exception e) {
                    // Also catches InterruptedException from the sleep, so the loop goes on while
                    // isRunning stays true.
                    e.printStackTrace();
                }
            }
        }


    }
}
