/*
 * Runs FMSService under Robolectric against a local stub server and checks how its polling turns
 * alerts into notifications. setUp logs in over HTTP for a real token and stores the domain,
 * cookie string and "active" value in config before the service is created, so the service's polls
 * carry that session. Tests feed the service by appending lines to the stub's alerts file, and
 * they learn when a poll has happened by counting "cmd=alert" entries in the stub's request log.
 * tearDown destroys the service before closing the stub, so polling ends before the server goes
 * away.
 */
package com.alsatro.fms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
    private TestHost.Stub stub;
    private ServiceController<FMSService> controller;
    private FMSService service;

    @Before
    public void setUp() throws Exception {
        TestHost.startProviders();
        stub = new TestHost.Stub();
        Map<String, String> form = new HashMap<>();
        form.put("user", "demo");
        // The login form sends an MD5 of the password as loginkey, not the password itself.
        form.put("loginkey", Utility.md5("demo123"));
        JSONObject login = new HttpUtility().call("http://" + stub.domain() + "/api2/login", form, "", HttpUtility.RequestMethod.POST);
        TestHost.config("domain", stub.domain());
        // The token from the login reply is stored as part of the saved cookie string, alongside
        // android=1.
        TestHost.config("oldCookieStr", "android=1; token=" + login.getString("token"));
        // "0" is the value under which notifications are shown; noNotificationWhileTheAppIsInFront
        // stores the current time instead to suppress them.
        TestHost.config("active", "0");
        controller = Robolectric.buildService(FMSService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        stub.close();
    }

    private int polls() {
        // The limit of -1 keeps trailing empty pieces, so the piece count is always occurrences
        // plus one; for example, "x cmd=alert y cmd=alert" splits into 3 pieces, giving 2 polls.
        return stub.file("log").split("cmd=alert", -1).length - 1;
    }

    /** Adds an alert once the service has polled, and waits for the poll after the one that finds it. */
    private void addAlert(String line) throws Exception {
        // Waiting for a first poll means the service is already running its loop when the line is
        // added.
        TestHost.waitFor(() -> polls() > 0);
        int before = polls();
        Files.writeString(stub.data.resolve("alerts.txt"), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        // This waits for two more polls, not one: a poll in flight during the append may have read
        // the file before the append, so only the second one is sure to have seen the new line.
        TestHost.waitFor(() -> polls() >= before + 2);
    }

    @Test
    public void aNewAlertBecomesANotificationThatOpensTheApp() throws Exception {
        // An alert line is id|title|text, and the id 7 becomes the notification id read back
        // below.
        addAlert("7|New order|Order 42 arrived");
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 42 arrived", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("shown on a channel, as Android 8 requires", manager.getNotificationChannel(notification.getChannelId()));

        // Firing the content intent by hand and reading the next started activity shows that
        // tapping the notification opens MainActivity.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void destroyingTheServiceEndsItsPolling() throws Exception {
        // The polling thread is reached through the private messageThread field by reflection, and
        // it must be read before destroy.
        Field field = FMSService.class.getDeclaredField("messageThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(service);
        controller.destroy();
        // The 10 s timeout on join makes a thread that never ends fail the assertion instead of
        // hanging the test.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void noNotificationWhileTheAppIsInFront() throws Exception {
        // A current timestamp in "active" marks the app as in front, so the alert found by the
        // next polls must not produce a notification.
        TestHost.config("active", String.valueOf(System.currentTimeMillis()));
        addAlert("8|New order|Order 43 arrived");
        assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
