package com.alsatro.fms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Not a test: the README's start command (mvn test -Dtest=Start). Starts the app in Robolectric as
 * the Android launcher does, runs its main loop for -Dstart.seconds (5) while starting the
 * activities that it opens, and prints the screen that is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        TestHost.startProviders();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity showing = null;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 5);
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                showing = TestHost.launch(screen, intent).get();
                System.out.println("Opened " + screen.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("Screen showing: " + (showing == null ? "none" : showing.getClass().getSimpleName()));
    }
}
