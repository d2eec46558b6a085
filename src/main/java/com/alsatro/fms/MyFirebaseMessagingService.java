/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages that carry a notification part
 * are only logged, with sender, data and title and body. A refreshed registration token is passed
 * to Utility.updateDeviceToken along with the application.
 */
package com.alsatro.fms;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handle FCM messages here.

        if(remoteMessage.getNotification() == null){
            // Messages without a notification part end here, so data-only messages are never
            // logged.
            return;
        }



        Log.e("Message", "From: " + remoteMessage.getFrom());
        // 检查是否含有数据包
        if(remoteMessage.getData().size() > 0) {
            Log.e("Message", "Message data payload: " + remoteMessage.getData());
        }

        // 检查是否含有通知
        if(remoteMessage.getNotification() != null){
            Log.e("Message", "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.e("Message", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {// 如果FCM没有刷新token，则不被调用
        Log.e("token", "onNewToken");
        Utility.updateDeviceToken(token, getApplication());
        return;
    }
}
