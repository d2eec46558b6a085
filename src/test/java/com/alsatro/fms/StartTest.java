package com.alsatro.fms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestHost.startProviders();
    }

    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alsatro.fms");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return TestHost.launch(MainActivity.class, launcher).get();
    }

    @Test
    public void withoutLoginTheLauncherOpensLoginActivity() {
        assertNotNull(FMSApplication._font);
        MainActivity main = launch();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withSavedLoginTheMainScreenLoadsTheApp() {
        TestHost.config("domain", "fms.test");
        TestHost.config("token", "t1");
        MainActivity main = launch();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("http://fms.test/app/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(FMSService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, main.findViewById(R.id.id_bottom_tab).getVisibility());
        assertNotNull(main.findViewById(R.id.nav_list));
    }

    @Test
    public void loginScreenShowsSavedValues() {
        TestHost.config("domain", "fms.test");
        TestHost.config("loginUsername", "demo");
        TestHost.config("loginPassword", "secret");
        TestHost.config("companyName", "Demo Company");
        TestHost.config("companyLogo", "http://fms.test/logo.png");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("fms.test", ((EditText) login.findViewById(R.id.domain)).getText().toString());
        assertEquals("demo", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("secret", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertEquals("Demo Company", ((TextView) login.findViewById(R.id.loginTitle)).getText().toString());
        View logo = login.findViewById(R.id.loginIcon);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNotNull("Glide loads the logo", logo.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }
}
