/*
 * The app's start in its host: Robolectric stands for the phone. It starts the ad server stand-in,
 * points the JVM's HTTP proxy at it, grants INTERNET as a device's install does, launches Swing and
 * prints what the screen shows and what the app asked of the network.
 */
package com.welvefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvefen.swing.lover.R;
import com.welvefen.swing.lover.Swing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchSwing {
    @Test
    public void launch() throws Exception {
        AdServer adServer = AdServer.startAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Swing swing = Robolectric.buildActivity(Swing.class).setup().get();
        PopupWindow popup = null;
        for (int i = 0; i < 200 && (popup == null || !popup.isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            popup = shadowOf(app).getLatestPopupWindow();
        }
        System.out.println("Swing button: " + ((Button) swing.findViewById(R.id.stop)).getText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (popup != null && popup.isShowing()) {
            System.out.println("Ad popup: " + ((TextView) popup.getContentView().findViewById(2)).getText());
        }
        for (String request : adServer.requests) {
            System.out.println("Request: " + request);
        }
        adServer.stop();
    }
}
