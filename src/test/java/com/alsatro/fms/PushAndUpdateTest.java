/*
 * Covers the push token service and the update path against the stub server. setUp stores the
 * domain and saved credentials, and tests set a token to act as logged in. The web-version test
 * routes HTTP through the stub acting as proxy, so the update URL's host is answered locally;
 * tearDown clears those proxy properties so they do not affect later tests. The update tests check
 * that an unsigned file is deleted along with its "upgrade" preference, and that a file whose
 * signatures match the app's reaches the installer through the file provider.
 */
package com.alsatro.fms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndUpdateTest {
    private TestHost.Stub stub;

    @Before
    public void setUp() throws Exception {
        TestHost.startProviders();
        stub = new TestHost.Stub();
        TestHost.config("domain", stub.domain());
        TestHost.config("loginUsername", "demo");
        TestHost.config("loginPassword", "demo123");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.close();
    }

    @Test
    public void newPushTokenIsSavedAndSentWhenLoggedIn() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // With no token, a new push token is saved but not sent; the pause gives any request time
        // to show in the log.
        service.onNewToken("device-2");
        assertEquals("device-2", TestHost.config("deviceToken"));
        Thread.sleep(500);
        assertFalse(stub.file("log").contains("/api2/login"));

        // Once a token is set, a new push token is sent, and the stub records it for the saved
        // user.
        TestHost.config("token", "t1");
        service.onNewToken("device-3");
        TestHost.waitFor(() -> stub.file("devices.properties").contains("demo=device-3"));
    }

    @Test
    public void newWebVerClearsTheCacheAndAnUnsignedApkIsNotKept() throws Exception {
        // These JVM proxy properties send the app's plain HTTP requests to the stub, whatever host
        // the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port));
        // External storage must report mounted for the download folder to be created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file in the old WebView cache folder shows whether a new web version clears the cache.
        File oldCache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "webviewCache/old");
        assertTrue(oldCache.mkdirs());
        TestHost.config("token", "t1");

        MainActivity main = TestHost.launch(MainActivity.class, null).get();
        WebView webView = main.findViewById(R.id.webView);
        TestHost.waitFor(() -> shadowOf(webView).wasClearCacheCalled());
        // The web version from the stub is saved, and the old cache folder is removed with the
        // WebView cache.
        assertEquals("2026.12.1", TestHost.config("webVer"));
        assertFalse(oldCache.exists());

        TestHost.waitFor(() -> stub.file("log").contains("GET http://update.example/app/fms-update.apk"));
        File apk = new File(Environment.getExternalStorageDirectory(), "fms/fms-update.apk");
        // The pause lets the download and its signature check finish; the folder exists but the
        // unsigned APK is not kept and no file is recorded.
        Thread.sleep(1000);
        assertTrue("the download reached its folder", apk.getParentFile().exists());
        assertFalse(apk.exists());
        assertEquals("", main.getSharedPreferences("upgrade", Context.MODE_PRIVATE).getString("file", ""));
    }

    @Test
    public void upgradeNowOpensNoInstallerWithoutASignedFile() throws Exception {
        MainActivity main = TestHost.launch(MainActivity.class, null).get();
        shadowOf(main).clearNextStartedActivities();
        UpdateTool updateTool = new UpdateTool(main, MainActivity.mHandler);
        // With no file recorded, upgradeNow has nothing to install.
        assertFalse(updateTool.upgradeNow());

        File unsigned = new File(main.getFilesDir(), "fms.apk");
        Files.write(unsigned.toPath(), new byte[]{1, 2, 3});
        main.getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit().putString("file", unsigned.getPath()).commit();
        // checkUpdate reports the recorded file, but upgradeNow rejects it as unsigned, deletes
        // it, clears the preference and opens no installer.
        assertTrue(updateTool.checkUpdate());
        assertFalse(updateTool.upgradeNow());
        assertFalse(unsigned.exists());
        assertEquals("", main.getSharedPreferences("upgrade", Context.MODE_PRIVATE).getString("file", ""));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aSignedApkIsHandedToTheInstallerThroughTheFileProvider() throws Exception {
        MainActivity main = TestHost.launch(MainActivity.class, null).get();
        File apk = new File(Environment.getExternalStorageDirectory(), "fms/fms-update.apk");
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        Signature[] signatures = {new Signature("0102")};
        // The installed package and the archive get the same signatures, so the signature check
        // passes.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = main.getPackageName();
        archive.signatures = signatures;
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        main.getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit().putString("file", apk.getPath()).commit();
        shadowOf(main).clearNextStartedActivities();

        assertTrue(new UpdateTool(main, MainActivity.mHandler).upgradeNow());
        Intent install = shadowOf(main).getNextStartedActivity();
        // The APK is exposed as a content URI under the provider's update path, and the read grant
        // lets the installer open it.
        assertEquals("content://com.alsatro.fms.fileprovider/update/fms-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
