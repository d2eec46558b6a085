/*
 * Tests MainActivity as TestHost launches it logged in, with the saved cookie string "lang=en".
 * Tests call the WebViewClient and WebChromeClient hooks directly through the WebView's shadow,
 * answer app dialogs through answerLatestDialog, and check cookies, the bottom navigation bar,
 * JavaScript dialogs, special links, the file chooser, sound playback, the store update check and
 * the "active" marker. Most checks read Robolectric's record of started activities, permission
 * requests, toasts and loaded URLs, not what is on screen.
 */
package com.alsatro.fms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestHost.startProviders();
        TestHost.config("oldCookieStr", "lang=en");
        controller = TestHost.launchLoggedIn();
        main = controller.get();
        webView = main.findViewById(R.id.webView);
    }

    /**
     * The click's handling is queued, so the main looper is idled before the caller asserts on its
     * effects.
     */
    private AlertDialog answerLatestDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void mainScreenSetsCookiesAndAsksForNotifications() {
        // The cookie manager must hold the login token and android=1 as well as the saved lang=en.
        String cookies = CookieManager.getInstance().getCookie("http://fms.test/");
        assertTrue(cookies, cookies.contains("token=t1") && cookies.contains("android=1") && cookies.contains("lang=en"));

        // The first dialog after launch asks about notifications; agreeing requests
        // POST_NOTIFICATIONS and closes the dialog.
        AlertDialog dialog = answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingThePermissionDialogReportsFailure() {
        // Declining shows a toast and requests no permission.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Permission Denied.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void navCookieBuildsTheBottomBar() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Without a nav cookie the bottom bar stays hidden.
        client.onPageFinished(webView, "http://fms.test/app/");
        assertEquals(View.GONE, main.findViewById(R.id.id_bottom_tab).getVisibility());

        String nav = "[{\"name\":\"Home\",\"href\":\"/app/home\",\"ico\":\"fa fa-home\",\"sel\":\"0\"},"
                + "{\"name\":\"Orders\",\"href\":\"/app/orders\",\"ico\":\"fa fa-list-alt\",\"sel\":\"0\"},"
                + "{\"name\":\"Misc\",\"href\":\"/app/misc\",\"ico\":\"fa fa-no-such-icon\",\"sel\":\"0\"}]";
        // The nav cookie is URL-encoded JSON, matching how getNavData decodes it.
        CookieManager.getInstance().setCookie("http://fms.test/", "nav=" + URLEncoder.encode(nav, "UTF-8"));
        // appearance=2 selects the light scheme checked below, and finishing the page also copies
        // the cookies into oldCookieStr.
        CookieManager.getInstance().setCookie("http://fms.test/", "appearance=2");
        client.onPageFinished(webView, "http://fms.test/app/");
        assertTrue(TestHost.config("oldCookieStr").contains("appearance=2"));
        View bar = main.findViewById(R.id.id_bottom_tab);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(main.getColor(R.color.appearance_light), ((ColorDrawable) bar.getBackground()).getColor());
        GridView grid = main.findViewById(R.id.nav_list);
        assertEquals(3, grid.getAdapter().getCount());
        // An icon class the app does not know gives an empty icon text instead of failing.
        View unknownIcon = grid.getAdapter().getView(2, null, grid);
        assertEquals("", ((TextView) unknownIcon.findViewById(R.id.item_image)).getText().toString());

        View orders = grid.getAdapter().getView(1, null, grid);
        TextView icon = orders.findViewById(R.id.item_image);
        assertEquals("Orders", ((TextView) orders.findViewById(R.id.item_text)).getText().toString());
        // A known icon class becomes a single glyph character in the icon's text.
        assertEquals("\uf022", icon.getText().toString());
        assertEquals(main.getColor(R.color.appearance_light_text_color), icon.getCurrentTextColor());

        // Clicking an item loads its href against the domain and marks the item selected; the view
        // is fetched again to see the new color.
        orders.findViewById(R.id.item_box).performClick();
        assertEquals("http://fms.test/app/orders", shadowOf(webView).getLastLoadedUrl());
        icon = grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_image);
        assertEquals(main.getColor(R.color.color_navSelected), icon.getCurrentTextColor());
    }

    @Test
    public void pageDialogsAreAnswered() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());

        // onJsAlert returns true because the app shows its own dialog, and each OK confirms the
        // JsResult, which the receiver records as true.
        assertTrue(chrome.onJsAlert(webView, "u", "Saved", new JsResult(receiver)));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(webView, "u", "Delete?", new JsResult(receiver));
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true, true), answers);
        JsResult cancelled = new JsResult(receiver);
        chrome.onJsConfirm(webView, "u", "Delete?", cancelled);
        // Cancel on a confirm cancels the result instead of confirming it.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(receiver);
        chrome.onJsPrompt(webView, "u", "Name?", "Ann", prompt);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The prompt uses a custom layout, with the message in the text view and the default value
        // in the edit field.
        assertEquals("Name?", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        EditText edit = dialog.findViewById(R.id.edit);
        assertEquals("Ann", edit.getText().toString());
        edit.setText("Bob");
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // The edited text, not the default, is returned to the page.
        assertEquals("Bob", prompt.getStringResult());
        JsPromptResult dismissed = new JsPromptResult(receiver);
        chrome.onJsPrompt(webView, "u", "Name?", "", dismissed);
        // Dismissing with back must still cancel the prompt, or the page would wait for an answer
        // forever.
        ShadowAlertDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    public void specialLinks() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(main).clearNextStartedActivities();

        // The loginlogs link is handled by the app (true) and loaded into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://fms.test/app/loginlogs"));
        assertEquals("http://fms.test/app/loginlogs", shadowOf(webView).getLastLoadedUrl());
        // A map link opens an ACTION_VIEW intent with the unchanged URL outside the WebView.
        client.shouldOverrideUrlLoading(webView, "http://fms.test/app/map?lat=1.5&lng=2.5");
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://fms.test/app/map?lat=1.5&lng=2.5", map.getDataString());

        // The logout link clears the saved token and still loads the logout page.
        client.shouldOverrideUrlLoading(webView, "http://fms.test/app/logout");
        assertEquals("", TestHost.config("token"));
        assertEquals("http://fms.test/app/logout", shadowOf(webView).getLastLoadedUrl());
        // The login link opens LoginActivity instead of the web page.
        client.shouldOverrideUrlLoading(webView, "http://fms.test/app/login");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Calls the chooser hook with one accept type; the callback appends each result to chosen, so
     * results can be read in order.
     */
    private ValueCallback<Uri[]> chooseFile(String type, List<Uri[]> chosen) {
        ValueCallback<Uri[]> callback = chosen::add;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return callback;
    }

    @Test
    public void uploadOffersCameraOrGalleryForImagesAndAnyFileElse() {
        // Both permissions are granted so the chooser opens at once instead of asking first.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(main).clearNextStartedActivities();
        List<Uri[]> chosen = new ArrayList<>();

        // An image type gives a chooser around ACTION_PICK with camera capture as an extra option,
        // writing to a file provider URI.
        chooseFile("image/*", chosen);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alsatro.fms.fileprovider", photo.getAuthority());
        // RESULT_OK with no data is the camera case, so the photo URI prepared for the capture is
        // returned.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen.get(0));

        // Any other type opens ACTION_GET_CONTENT for every type, and cancelling hands the page
        // null.
        chooseFile("application/pdf", chosen);
        Intent any = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, any.getAction());
        assertEquals("*/*", any.getType());
        shadowOf(main).receiveResult(any, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
    }

    @Test
    public void playSoundPlaysAFileOfTheDomain() throws Exception {
        DataSource sound = DataSource.toDataSource("http://fms.test/sounds/ding.mp3");
        // Registering the source with a duration lets the shadow player prepare and start it.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        // The relative path is resolved against the saved domain.
        main.playSound("sounds/ding.mp3");
        // Playback starts asynchronously, so the test waits for the player to reach STARTED.
        TestHost.waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(sound, players.get(0).getDataSource());
    }

    @Test
    public void storeUpdateCheckStartsNothingWithoutAnUpdate() {
        shadowOf(main).clearNextStartedActivities();
        // When the store reports no update, checkUpdate starts no activity.
        main.checkUpdate(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aStoppedAppIsNoLongerMarkedActiveByItsTimer() throws Exception {
        // Idling first runs the work queued at launch, including the timer's first marking.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        assertEquals("0", TestHost.config("active"));
        // After the pause and another idle, "active" is still "0", so the timer writes no
        // timestamp once the activity is stopped.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", TestHost.config("active"));
    }
}
