/*
 * Drives LoginActivity's login form and camera permission flow under Robolectric, with a stub
 * server answering the login API. logIn fills the domain, user and password fields and clicks the
 * button; the button turns disabled and reads "Authenticating" while the request runs in the
 * background, so tests poll with TestHost.waitFor. Success is checked through the saved config
 * values and the stub's devices file, failure through the toast, the restored button and the
 * still-empty token.
 */
package com.alsatro.fms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private TestHost.Stub stub;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestHost.startProviders();
        stub = new TestHost.Stub();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.close();
    }

    private Button logIn(String domain, String user, String password) {
        ((EditText) login.findViewById(R.id.domain)).setText(domain);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Button button = login.findViewById(R.id.btn_login);
        button.performClick();
        return button;
    }

    @Test
    public void rightPasswordSavesLoginAndOpensMainActivity() throws Exception {
        // The device token set before login must be registered for the user, which appears in the
        // stub's devices.properties as demo=device-1.
        TestHost.config("deviceToken", "device-1");
        // The domain is typed with its scheme, but the saved domain is compared with stub.domain()
        // alone, so the scheme is stripped before saving.
        Button button = logIn("http://" + stub.domain(), "demo", "demo123");
        assertFalse(button.isEnabled());
        assertEquals("Authenticating", button.getText().toString());

        TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(stub.domain(), TestHost.config("domain"));
        assertEquals("demo", TestHost.config("loginUsername"));
        assertEquals("demo123", TestHost.config("loginPassword"));
        assertFalse(TestHost.config("token").isEmpty());
        // The logo and company name are saved after MainActivity is started, so the logo is waited
        // for; its URL is the domain plus /logo.png.
        TestHost.waitFor(() -> TestHost.config("companyLogo").equals("http://" + stub.domain() + "/logo.png"));
        assertEquals("Demo Company", TestHost.config("companyName"));
        assertTrue(stub.file("devices.properties").contains("demo=device-1"));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        Button button = logIn(stub.domain(), "demo", "wrong");
        // The button is enabled again once the failed request has finished.
        TestHost.waitFor(button::isEnabled);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals("Login", button.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves the token empty.
        assertEquals("", TestHost.config("token"));
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        Button button = logIn(stub.domain(), "demo", "");
        // An empty password leaves the button enabled, since no request is started.
        assertTrue(button.isEnabled());
        // The pause gives any request time to reach the stub's log before the check.
        Thread.sleep(500);
        assertFalse(stub.file("log").contains("/api2/login"));
    }

    @Test
    public void scanGoesOnWithTheCameraAndAsksForItElseDeniedShowsAToast() {
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera already granted, scanning proceeds without asking for permission.
        login.ScanQRCode(null);
        assertNull(shadowOf(login).getLastRequestedPermission());

        shadowOf(login.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        login.ScanQRCode(null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the denial is delivered by hand.
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }
}
