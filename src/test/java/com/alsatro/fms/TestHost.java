package com.alsatro.fms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: what Android, the page or the stand-in server would do. */
final class TestHost {

    /**
     * Android starts FirebaseInitProvider with the app; Robolectric starts no manifest provider.
     * A new process also starts with FileProvider's empty cache, whose roots Robolectric's new data
     * folder of each test would miss.
     */
    static void startProviders() throws ReflectiveOperationException {
        stopLaunched();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.alsatro.fms.firebaseinitprovider");
    }

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Opens an activity as Android does: one that finishes in onCreate is neither started nor resumed. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        launched.add(controller);
        return controller;
    }

    /** MainActivity opened with a saved login to fms.test. */
    static ActivityController<MainActivity> launchLoggedIn() {
        config("domain", "fms.test");
        config("token", "t1");
        return launch(MainActivity.class, null);
    }

    /** Stops the activities of an earlier test, as a new process would, and so their timers. */
    private static void stopLaunched() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop();
            } catch (RuntimeException alreadyStopped) {
            }
        }
        launched.clear();
    }

    static void config(String key, String value) {
        FunTool.writeConfig(RuntimeEnvironment.getApplication(), key, value);
    }

    static String config(String key) {
        return FunTool.readConfig(RuntimeEnvironment.getApplication(), key, "");
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** StubServer run as the README runs it, on a free port, with a copy of its data files. */
    static final class Stub implements AutoCloseable {
        final Path data;
        final int port;
        private final Process process;

        Stub() throws Exception {
            data = Files.createTempDirectory("stub");
            for (String name : new String[]{"users.properties", "settings.properties", "alerts.txt", "logo.png", "fms-update.apk"}) {
                Files.copy(Paths.get("stubs", name), data.resolve(name));
            }
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(port), data.toString())
                    .redirectErrorStream(true).redirectOutput(data.resolve("log").toFile()).start();
            for (int i = 0; i < 600; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(50);
                }
            }
            throw new IllegalStateException("StubServer did not start");
        }

        /** A file of its data folder ("log" holds the requests), "" while there is none. */
        String file(String name) {
            try {
                Path path = data.resolve(name);
                return Files.exists(path) ? Files.readString(path) : "";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        String domain() {
            return "127.0.0.1:" + port;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }
}
