/*
 * A JUnit rule that, before each test, starts AdServer on a free loopback port as the JVM's HTTP
 * proxy and grants INTERNET; after each test, it tells the latest ad popup it lost focus, waits
 * for the app's worker threads to end and then stops the server. Its static helpers all poll
 * through idleUntil, which drains the main looper, tests a condition and sleeps 50 ms, so work
 * that app threads post to the main thread gets run while the test waits. nextShownPopup and
 * appThreadsEnded are conditions built on that loop.
 */
package com.welvefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.PopupWindow;

import com.welvefen.adlib_android.ImpressionAdView;
import com.welvefen.stubs.AdServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The phone as the tests need it: the ad server stand-in as the JVM's HTTP proxy, and INTERNET
 * granted as a device's install grants it.
 */
public final class AppHost extends ExternalResource {
    public AdServer adServer;

    @Override
    protected void before() throws Exception {
        adServer = AdServer.startAsProxy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Override
    protected void after() {
        // The ad refresh timer outlives the test; a device stops it when the popup loses focus.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Only an ImpressionAdView carries the refresh timer; any other popup is left alone, and
        // so is none, since null fails instanceof.
        if (popup instanceof ImpressionAdView) {
            ((ImpressionAdView) popup).onWindowFocusChanged(false);
        }
        // Lets the app's worker threads (its inner classes; a GIF's endless animation loop is not one)
        // end in this test, so that what they post does not land in the next one.
        idleUntil(AppHost::appThreadsEnded);
        adServer.stop();
    }

    /** True when no thread but this one runs the app's code. */
    public static boolean appThreadsEnded() {
        Thread test = Thread.currentThread();
        // The test thread is skipped because its own stack holds lambdas and inner classes of
        // com.welvefen test code, which the pattern would match. The pattern needs a class name
        // under com.welvefen with a $, so only nested and anonymous classes count; a thread
        // running only top-level app classes is not seen.
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != test
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().matches("com\\.welvefen\\..*\\$.*")));
    }

    /** Waits for a popup other than before to show, and returns it; null when none shows in 10 s. */
    public static PopupWindow nextShownPopup(PopupWindow before) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The popup must both differ from before and be showing, so one that is created but not
        // yet shown keeps the wait going.
        boolean shown = idleUntil(() -> app.getLatestPopupWindow() != before && app.getLatestPopupWindow().isShowing());
        return shown ? app.getLatestPopupWindow() : null;
    }

    /** Runs the main looper until done holds, while the app's threads work; false after 10 s. */
    public static boolean idleUntil(BooleanSupplier done) {
        return idleUntil(10, done);
    }

    public static boolean idleUntil(int seconds, BooleanSupplier done) {
        // Each pass sleeps 50 ms, so seconds * 20 passes give about the seconds asked for (10
        // gives 200 passes) plus idling time. Idling comes first, so a condition met after one
        // drain returns true without any sleep.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the condition as unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
