/*
 * Exercises MainActivity's WebView download listener on both of its routes: blob: URLs, whose data
 * comes back through the BlobUtility JavaScript interface, and ordinary URLs, which are handed to
 * DownloadManager. setUp launches a logged-in MainActivity, takes the listener from the WebView's
 * shadow, adds the pdf MIME mapping and clears the activities started during launch. Each
 * successful route ends in a share chooser that assertSharedPdf checks. A name that would leave
 * the root folder must enqueue nothing.
 */
package com.alsatro.fms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity main;
    private WebView webView;
    private DownloadListener listener;

    @Before
    public void setUp() throws Exception {
        TestHost.startProviders();
        main = TestHost.launchLoggedIn().get();
        webView = main.findViewById(R.id.webView);
        listener = shadowOf(webView).getDownloadListener();
        // Robolectric's MimeTypeMap starts empty, so without this mapping saveBlob would fall back
        // to "bin" and the ".pdf" file filter would find nothing.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Activities started during launch are dropped, so the next started activity is the one
        // the download opens.
        shadowOf(main).clearNextStartedActivities();
    }

    /** The share chooser that the app opened, with its intent's MIME type and stream checked. */
    private void assertSharedPdf() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's file provider authority, not be a raw file path.
        assertEquals("com.alsatro.fms.fileprovider", stream.getAuthority());
    }

    @Test
    public void blobDownloadSavesTheFileNotifiesAndShares() throws Exception {
        // For a blob: URL the listener enqueues nothing; instead it loads a javascript: URL that
        // fetches the blob and calls saveBlob.
        listener.onDownloadStart("blob:http://fms.test/1234", "UA", "", "application/pdf", 9);
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("'blob:http://fms.test/1234'"));
        assertTrue(script.contains(BlobUtility.JS_NAME + ".saveBlob("));

        // The page's part: the script hands the blob's data to the registered interface.
        byte[] pdf = "%PDF-1.4 x".getBytes(StandardCharsets.UTF_8);
        // Robolectric runs no page script, so the test stands in for the script's onloadend by
        // calling saveBlob on the object registered under JS_NAME.
        BlobUtility page = (BlobUtility) shadowOf(webView).getJavascriptInterface(BlobUtility.JS_NAME);
        // NO_WRAP gives base64 without line breaks, like the payload the script cuts from the data
        // URL after its first comma.
        page.saveBlob(Base64.encodeToString(pdf, Base64.NO_WRAP), "application/pdf");
        // saveBlob reports through MainActivity.notifyUI, and idling the main looper runs that
        // queued work before the notification and share are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The saved name is blob_ plus the current milliseconds, so the file is found by its
        // extension instead.
        File[] saved = new File(Utility.getRootFolder()).listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, saved.length);
        assertArrayEquals(pdf, Files.readAllBytes(saved[0].toPath()));
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("File downloaded", notification.extras.getString(Notification.EXTRA_TITLE));
        assertSharedPdf();
    }

    @Test
    public void downloadIsEnqueuedAndOnCompletionShared() throws Exception {
        // This saved cookie string is expected to go out unchanged as the request's Cookie header.
        TestHost.config("oldCookieStr", "token=t1; a=b");
        listener.onDownloadStart("http://fms.test/files/r.pdf", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 9);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        Cursor enqueued = manager.query(new DownloadManager.Query());
        assertTrue(enqueued.moveToFirst());
        DownloadManager.Request request = shadowOf(manager).getRequest(enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "token=t1; a=b")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", TestHost.config("webViewUserAgent"))));
        File destination = new File(shadowOf(request).getDestination().getPath());
        // The file name comes from the Content-Disposition filename and lands in the root folder;
        // canonical paths make the comparison independent of how each path is spelled.
        assertEquals(new File(Utility.getRootFolder(), "report.pdf").getCanonicalPath(), destination.getCanonicalPath());

        // DownloadManager's part: the file is written, the request succeeds and is broadcast.
        Files.write(destination.toPath(), new byte[]{1});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling delivers the completion broadcast to the app's receiver, which starts the share.
        shadowOf(Looper.getMainLooper()).idle();
        assertSharedPdf();
    }

    @Test
    public void aNameLeadingOutsideTheFolderEnqueuesNothing() {
        // "../x.pdf" would resolve outside the root folder, so the listener must reject it before
        // any request is made.
        listener.onDownloadStart("http://fms.test/x", "UA", "attachment; filename=\"../x.pdf\"", "application/pdf", 9);
        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
