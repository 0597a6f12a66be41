package com.ralnezo.coolqiman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnezo.coolqiman.backend.AdConfigServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in once for the whole run and points HttpService at it. */
public final class TestBackend {

    private TestBackend() {
    }

    /**
     * Synchronized, and the property check makes the server start once per JVM; later calls reuse
     * it.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty("coolqiman.api") == null) {
            // Port 0 lets the system pick a free port, read back from the bound address.
            int port = AdConfigServer.start(0, new File("stubs/adconfig").getAbsoluteFile()).getAddress().getPort();
            System.setProperty("coolqiman.api", "http://127.0.0.1:" + port + "/");
        }
    }

    /** Runs the main looper's due tasks until the condition holds, waiting up to ten seconds for other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. The condition is checked before the first sleep, and
        // sleeping gives other threads time to post work.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
