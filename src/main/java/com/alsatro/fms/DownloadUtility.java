/*
 * Queues file downloads with the system DownloadManager into the app's root folder, then hands the
 * finished file to MainActivity to share or open. download keeps the id, path and types of the
 * most recently queued request in static fields. onDownloadCompleted reads those fields when the
 * completion broadcast arrives, checks the status and, on success, posts the path and MIME type to
 * MainActivity. The fields hold only one download, so a second download started before the first
 * finishes replaces the one that gets checked. shareFile and downloadFinish expose files to other
 * apps through a FileProvider content URI.
 */
package com.alsatro.fms;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtility {

    private static final String TAG = DownloadUtility.class.getSimpleName();

    private static long mDownloadId;
    private static String mDownloadFilePath ;
    private static String mDownloadFileType;
    private static String mDownloadFileMimeType;

    /**
     * Same arguments and behaviour as download.
     */
    public static void downloadFile(Context context, String url, String title, String fileType, String mimeType) {
        download(context, url, title, fileType, mimeType);
    }

    /**
     * Returns without queuing when url is null or empty. Any exception, including an IOException
     * from the path check, is only printed, so the caller gets no sign that nothing was queued.
     */
    public static void download(Context context, String url, String title, String fileType, String mimeType) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "url empty !!!!!");
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle(title);
            // The system notification for the download stays visible while it runs and after it
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType(mimeType);

            // The cookie and user-agent headers come from app config, so the request carries
            // whatever values were last saved under these keys.
            String _cookie = FunTool.readConfig(FMSApplication.getInstance(), "oldCookieStr", "");
            request.addRequestHeader("Cookie", _cookie);
            request.addRequestHeader("Set-Cookie", _cookie);
            request.addRequestHeader("User-Agent", FunTool.readConfig(FMSApplication.getInstance(), "webViewUserAgent", ""));

            String rootFolder = Utility.getRootFolder();
            // The title is appended directly to the root folder path and so becomes the file name.
            // A title containing separators or ".." can point outside the folder, and the next
            // check catches that.
            String fullPath = rootFolder + title;
            File file = new File(fullPath);
            // Worked case: with root "/data/fms/" and title "../x.pdf", the canonical path
            // "/data/x.pdf" does not start with "/data/fms/", so the download is dropped before it
            // is queued.
            if (!isInsideFolder(rootFolder, file)) {
                Log.e(TAG, "download path outside root folder: " + fullPath);
                return;
            }
            // Any earlier file at this path is removed first, so the file found there after
            // completion is the new download.
            if (file.exists()) {
                file.delete();
            }

            request.setDestinationUri(Uri.parse("file://" + fullPath));

            // The fields are assigned only after enqueue returns. A throwing enqueue therefore
            // leaves the previous download's values in place, and each successful call overwrites
            // them.
            mDownloadId = mDownloadManager.enqueue(request);
            mDownloadFilePath = fullPath;
            mDownloadFileType = fileType;
            mDownloadFileMimeType = mimeType;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments and symlinks before comparing, so a path that
     * looks nested but resolves elsewhere fails the check. Exceptions from resolution propagate to
     * the caller.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        String base = new File(folder).getCanonicalPath();
        // The trailing separator stops a sibling folder from passing on a bare string prefix. For
        // example, "/data/fmsX/a" must not match base "/data/fms".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Opens a share chooser for an existing file. A missing file only shows a toast.
     */
    public static void shareFile(Context context, String filePath, String mimeType) {
        Log.d(TAG, "shareFile : " + filePath + ", mimeType : " + mimeType);
        File file = new File(filePath);
        if (file.exists()) {
            Intent share;
            try {
                share = new Intent(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //大于等于24
                    Uri fileUri = FileProvider.getUriForFile(context, "com.alsatro.fms.fileprovider", file);
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
                share.setType(mimeType);
                // setFlags replaces every flag set so far, including the read grant added above.
                // The next line adds that grant again so the receiving app can read the URI.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(share,"share"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "shareFile Exception: " + e.getMessage());
            }
        } else {
            Toast.makeText(context, "file does not exist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes no broadcast data. It checks only the id saved by the last call to download, whichever
     * download triggered the broadcast.
     */
    public static void onDownloadCompleted() {
        Cursor cursor = null;
        try {
            Log.d(TAG, "Download Completed");
            long downloadId = mDownloadId;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            DownloadManager downloadManager = (DownloadManager) FMSApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = downloadManager.query(query);
            Log.d(TAG, "check DownloadManager Status");

            // Filtering by a single id yields at most one row. If there is no row, nothing is
            // done.
            if (cursor != null &&cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                Log.d(TAG, "Install APK staus : " + status);

                // A failed entry is removed from DownloadManager. Running, paused and pending
                // entries are only logged and left queued.
                if (status == DownloadManager.STATUS_FAILED) {
                    Log.d(TAG, "Install APK, DownloadManager status : FAILED");
                    downloadManager.remove(downloadId);
                } else if (status == DownloadManager.STATUS_RUNNING) {
                    Log.d(TAG, "Install APK, DownloadManager status : running");
                } else if (status == DownloadManager.STATUS_PAUSED) {
                    Log.d(TAG, "Install APK, DownloadManager status : PAUSED");
                } else if (status == DownloadManager.STATUS_PENDING) {
                    Log.d(TAG, "Install APK, DownloadManager status : PENDING");
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {

                    // The saved id is cleared on success. The saved path and types stay until the
                    // next download overwrites them.
                    mDownloadId = 0;

                    Map<String, Object> _dic = new HashMap<>();
                    _dic.put("filePath", mDownloadFilePath);
                    // The MIME type given to download is sent under the key "fileType", matching
                    // the map built in downloadFinish.
                    _dic.put("fileType", mDownloadFileMimeType);

                    MainActivity.notifyUI(MainActivity.MSG_ShareFile, _dic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "download Exception: " + e.getMessage());
        }finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Shows a "File downloaded" notification whose tap opens the file with ACTION_VIEW, then posts
     * the path and MIME type to MainActivity. It does nothing beyond a toast if the file is
     * missing.
     */
    public static void downloadFinish(String filePath, String fileType) {
        try{
            Context _context = FMSApplication.getInstance().getBaseContext();
            // A fixed id means each new notification replaces the previous one rather than
            // stacking.
            int notificationId = 1;

            File file = new File(filePath);
            if (file.exists()) {
                Toast.makeText(_context, "File downloaded.", Toast.LENGTH_SHORT).show();

                Intent _intent = new Intent();
                _intent.setAction(Intent.ACTION_VIEW);
                Uri fileUri = FileProvider.getUriForFile(FMSApplication.getInstance().getBaseContext(), _context.getApplicationContext().getPackageName() + ".fileprovider", file);
                // fileType must be a bare extension such as "pdf", which gives "application/pdf".
                // An extension MimeTypeMap does not know gives null, and that null is then used
                // both as the intent type and as the posted value.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
                _intent.setDataAndType(fileUri, mimeType);
                _intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FLAG_IMMUTABLE stops the intent from being changed by whoever fires the
                // PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(_context, 1, _intent, PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

                // From API 26 a notification must name an existing channel, so the channel is
                // created before notify.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String notificationChannelId = "fms_notification";
                    NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, "name", NotificationManager.IMPORTANCE_LOW);
                    Notification notification = new Notification.Builder(_context, notificationChannelId)
                            .setContentText("You have got something new!")
                            .setContentTitle("File downloaded")
                            .setContentIntent(contentIntent)
                            .setChannelId(notificationChannelId)
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .build();
                    if (notificationManager != null) {
                        // Re-creating an existing channel does not reset its importance, so doing
                        // this on every download is allowed.
                        notificationManager.createNotificationChannel(notificationChannel);
                        notificationManager.notify(notificationId, notification);
                    }
                } else {
                    // Before API 26 the channel id is ignored, and the notification is cancelled
                    // one second after it is shown.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(_context,"fms_notification")
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(android.R.drawable.sym_action_chat)
                            .setContentTitle("File downloaded")
                            .setContentText("")
                            .setContentIntent(contentIntent);

                    if (notificationManager != null) {
                        notificationManager.notify(notificationId, builder.build());
                        // new Handler() binds to the calling thread's Looper, so this branch must
                        // run on a thread that has one, such as the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notificationManager.cancel(notificationId);
                            }
                        }, 1000);
                    }
                }

                // Posted whether or not the notification could be shown.
                Map<String, Object> _dic = new HashMap<>();
                _dic.put("filePath", filePath);
                _dic.put("fileType", mimeType);

                MainActivity.notifyUI(MainActivity.MSG_ShareFile, _dic);

            } else {
                Toast.makeText(_context, "download fail.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a file extension, without its dot, to a MIME type; for example "docx" gives the Word
     * Open XML type.
     */
    public String getMimeType(String extension) {
        String _fileType = "";
        // Matching is case-sensitive, so "PDF" falls to the default. A null extension throws
        // NullPointerException in the switch.
        switch (extension){
            case "": _fileType = "*/*"; break;
            case "pdf": _fileType = "application/pdf"; break;
            //File、Developer Source Document
            case "c":
            case "h": _fileType = "text/plain"; break;
            case "cpp": _fileType = "text/plain"; break;
            case "java": _fileType = "text/plain"; break;
            case "sh": _fileType = "text/plain"; break;
            case "log": _fileType = "text/plain"; break;
            case "prop": _fileType = "text/plain"; break;

            //File、Multimedia File
            case "bmp": _fileType = "image/bmp"; break;
            case "jpg": _fileType = "image/jpeg"; break;
            case "jpeg": _fileType = "image/jpeg"; break;
            case "png": _fileType = "image/png"; break;
            case "gif": _fileType = "image/gif"; break;
            case "mp3": _fileType = "audio/x-mpeg"; break;
            case "3gp": _fileType = "video/3gpp"; break;
            case "wma": _fileType = "audio/x-ms-wma"; break;
            case "wav": _fileType = "audio/x-wav"; break;
            case "avi": _fileType = "video/x-msvideo"; break;
            case "wmv": _fileType = "video/x-ms-wmv"; break;
            case "mpeg": _fileType = "video/mpeg"; break;
            case "mp4": _fileType = "video/mp4"; break;
            case "mpg4": _fileType = "video/mp4"; break;
            case "mpga": _fileType = "audio/mpeg"; break;
            case "m4v": _fileType = "video/x-m4v"; break;
            case "rmvb": _fileType = "audio/x-pn-realaudio"; break;
            case "mov": _fileType = "video/quicktime"; break;
            case "asf": _fileType = "video/x-ms-asf"; break;
            case "mpg": _fileType = "video/mpeg"; break;
            case "mpc": _fileType = "application/vnd.mpohun.certificate";break;
            case "mp2": _fileType = "audio/x-mpeg"; break;
            case "mpe": _fileType = "video/mpeg"; break;
            case "m3u": _fileType = "audio/x-mpegurl"; break;
            case "m4a": _fileType = "audio/mp4a-latm";break;
            case "m4b": _fileType = "audio/mp4a-latm"; break;
            case "m4p": _fileType = "audio/mp4a-latm"; break;
            case "m4u": _fileType = "video/vnd.mpegurl"; break;
            case "ogg": _fileType = "audio/ogg"; break;

            //File、Network File
            case "conf": _fileType = "text/plain"; break;
            case "htm": _fileType = "text/html"; break;
            case "html": _fileType = "text/html"; break;
            case "txt": _fileType = "text/plain"; break;
            case "xml": _fileType = "text/plain"; break;
            case "pps": _fileType = "application/vnd.ms-powerpoint"; break;
            case "ppt": _fileType = "application/vnd.ms-powerpoint"; break;
            case "pptx": _fileType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";break;
            case "wps": _fileType = "application/vnd.ms-works"; break;
            case "doc": _fileType = "application/msword"; break;
            case "docx": _fileType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";break;
            case "rtf": _fileType = "application/rtf"; break;
            case "xls": _fileType = "application/vnd.ms-excel"; break;
            case "xlsx": _fileType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";break;
            case "js": _fileType = "application/x-javascript"; break;
            case "apk": _fileType = "application/vnd.android.package-archive"; break;
            case "msg": _fileType = "application/vnd.ms-outlook"; break;

            //File、Compression File
            case "gz": _fileType = "application/x-gzip"; break;
            case "gtar": _fileType = "application/x-gtar"; break;
            case "rc": _fileType = "text/plain"; break;
            case "tar": _fileType = "application/x-tar"; break;
            case "zip": _fileType = "application/x-zip-compressed"; break;
            case "tgz": _fileType = "application/x-compressed"; break;

            //File、Other File
            case "z": _fileType = "application/x-compress"; break;
            case "bin": _fileType = "application/octet-stream"; break;
            case "exe": _fileType = "application/octet-stream"; break;
            case "class": _fileType = "application/octet-stream"; break;
            case "jar": _fileType = "application/java-archive"; break;

            // An unlisted extension returns an empty string, not null.
            default:
                _fileType = "";
                break;
        }
        return _fileType;
    }
}
