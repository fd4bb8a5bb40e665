/*
 * Tests WelvefenAdView, a view added to the activity's ly layout that fetches an ad on each
 * RequstAdOnce. Before each test the Swing activity opens and its own popup ad is waited for, so
 * the rotation has moved past that ad and the view's first request gets the next one. The tests
 * cover the first show with an AlphaAnimation, replacement through a FlipAnimation, two quick
 * requests, listener calls on success and failure, and the constructor's argument checks.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.welvefen.AppHost;
import com.welvefen.swing.lover.R;
import com.welvefen.swing.lover.Swing;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WelvefenAdViewTest {
    /**
     * A 32-character pid; the constructor refuses it with one character dropped.
     */
    private static final String PID = "0123456789abcdef0123456789abcdef";
    @Rule
    public final AppHost host = new AppHost();
    private Swing swing;

    @Before
    public void startSwing() {
        swing = Robolectric.buildActivity(Swing.class).setup().get();
        // Consumes the activity's own ad, so the rotation has moved on before the view makes a
        // request.
        assertNotNull(AppHost.nextShownPopup(null));
    }

    @Test
    public void requestingAnAdShowsItAsABanner() {
        WelvefenAdView view = addedToLy(new WelvefenAdView(swing, PID, -1, Color.BLACK, false, 20));
        // The view stays hidden until an ad arrives.
        assertEquals(View.GONE, view.getVisibility());

        view.RequstAdOnce();

        assertTrue(AppHost.idleUntil(view::hasAd));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getAnimation() instanceof AlphaAnimation);
        assertEquals("Animated ad", view.adView.getAdData().getContent());
    }

    @Test
    public void aDifferentAdReplacesTheShownOneThroughTheFlip() {
        WelvefenAdView view = addedToLy(new WelvefenAdView(swing, PID, -1, Color.BLACK, false, 20));
        view.RequstAdOnce();
        assertTrue(AppHost.idleUntil(view::hasAd));
        // Kept so the next ad can be told apart by identity.
        AdBannerView first = view.adView;

        view.RequstAdOnce();

        assertTrue(AppHost.idleUntil(() -> view.adView != first));
        assertTrue(view.getAnimation() instanceof FlipAnimation);
        assertEquals("Read the news", view.adView.getAdData().getContent());
        // The replaced banner has been removed from the view.
        assertEquals(-1, view.indexOfChild(first));
    }

    @Test
    public void twoRequestsBeforeAnyAdIsShownLeaveOneBanner() {
        WelvefenAdView view = addedToLy(new WelvefenAdView(swing, PID, -1, Color.BLACK, false, 20));

        view.RequstAdOnce();
        view.RequstAdOnce();

        // Waits until the fetch threads of both requests have ended.
        assertTrue(AppHost.idleUntil(AppHost::appThreadsEnded));
        // Lets a flip end, should the second ad have come after the first was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Whichever way the two replies came in, a single child remains: the current banner at
        // index 0.
        assertEquals(1, view.getChildCount());
        assertEquals(0, view.indexOfChild(view.adView));
    }

    @Test
    public void theListenerHearsOfAnAdAndOfNone() {
        WelvefenAdView view = addedToLy(new WelvefenAdView(swing, PID, -1, Color.BLACK, false, 20));
        List<String> heard = new CopyOnWriteArrayList<>();
        view.setListener(new WelvefenAdView.AdListener() {
            public void onReceiveAd(WelvefenAdView adView) {
                heard.add("ad " + (adView == view));
            }

            public void onFailedToReceiveAd(WelvefenAdView adView) {
                heard.add("none " + (adView == view));
            }
        });
        view.RequstAdOnce();
        assertTrue(AppHost.idleUntil(view::hasAd));

        // With the server stopped, the next request cannot be answered, which should bring the
        // failure callback.
        host.adServer.stop();
        view.RequstAdOnce();

        assertTrue(AppHost.idleUntil(() -> heard.size() == 2));
        // The callbacks come in order, and each is handed the view itself.
        assertEquals(Arrays.asList("ad true", "none true"), heard);
    }

    @Test
    public void theConstructorRefusesABadIntervalOrPid() {
        assertThrows(IllegalArgumentException.class, () -> new WelvefenAdView(swing, PID, -1, Color.BLACK, false, 19));
        assertThrows(IllegalArgumentException.class, () -> new WelvefenAdView(swing, PID, -1, Color.BLACK, false, 601));
        // A 31-character pid.
        assertThrows(IllegalArgumentException.class, () -> new WelvefenAdView(swing, PID.substring(1), -1, Color.BLACK, false, 20));
    }

    private WelvefenAdView addedToLy(WelvefenAdView view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout) swing.findViewById(R.id.ly)).addView(view);
        return view;
    }
}
