/*
 * The app's start in its host: Robolectric stands for the phone. Through AppHost it starts the ad
 * server stand-in, points the JVM's HTTP proxy at it and grants INTERNET as a device's install does;
 * then it launches Swing and prints what the screen shows and what the app asked of the network.
 */
package com.welvefen.stubs;

import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvefen.AppHost;
import com.welvefen.swing.lover.R;
import com.welvefen.swing.lover.Swing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchSwing {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void launch() {
        Swing swing = Robolectric.buildActivity(Swing.class).setup().get();
        PopupWindow popup = AppHost.nextShownPopup(null);
        System.out.println("Swing button: " + ((Button) swing.findViewById(R.id.stop)).getText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (popup != null) {
            System.out.println("Ad popup: " + ((TextView) popup.getContentView().findViewById(2)).getText());
        }
        for (String request : host.adServer.requests) {
            System.out.println("Request: " + request);
        }
    }
}
