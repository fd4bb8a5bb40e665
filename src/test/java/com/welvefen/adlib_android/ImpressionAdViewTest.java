/*
 * Drives the ad popup end to end: each test opens the Swing activity, whose start shows an
 * ImpressionAdView popup filled from AdServer, and inspects the AdBannerView inside it. The fields
 * swing and popup carry over between helper calls. waitForAd asks AppHost for a popup other than
 * the last one seen, so each startSwingAndWaitForAd takes the next ad of AdServer's rotation. The
 * tests cover the banner layout, the image cache, GIF frames, closing and the refresh timer,
 * interval bounds, the intent each click type opens, location and the test-mode path.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvefen.AppHost;
import com.welvefen.swing.lover.R;
import com.welvefen.swing.lover.Swing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ImpressionAdViewTest {
    @Rule
    public final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private Swing swing;
    /**
     * The last popup waitForAd returned; the next wait skips this one, so it must be updated on
     * every wait.
     */
    private PopupWindow popup;

    @Test
    public void theBannerShowsTextImageLabelAndCloseButton() {
        AdBannerView banner = startSwingAndWaitForAd();

        // As these tests read the banner, child id 1 is the image, 2 the text and 3 the label.
        assertEquals("Seven backgrounds, one shake each", ((TextView) banner.findViewById(2)).getText().toString());
        assertEquals(64, image(banner).getWidth());
        assertEquals("示例广告平台", ((TextView) banner.findViewById(3)).getText().toString());
        // Child 0 of the popup's content is the banner and child 1 the close button.
        ImageButton close = (ImageButton) ((ViewGroup) popup.getContentView()).getChildAt(1);
        assertEquals(24, ((BitmapDrawable) close.getBackground()).getBitmap().getWidth());
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) close.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }

    @Test
    public void withoutTheCloseButtonAssetTheAdStillShows() throws Exception {
        startSwingAndWaitForAd();
        // As on the first show in an app that ships without telead_btn.png.
        Field buttonBitmap = ImpressionAdView.class.getDeclaredField("buttonBitmap");
        buttonBitmap.setAccessible(true);
        // The field is static, so the receiver is null; clearing it makes the next show load the
        // button image again, this time through the context below.
        buttonBitmap.set(null, null);
        Context withoutAssets = new ContextWrapper(swing) {
            @Override
            public AssetManager getAssets() {
                // An AssetManager built here has no asset paths added, so the button image cannot
                // be opened through it.
                return new AssetManager();
            }
        };

        // The sixth argument false keeps test mode off, and the last is the refresh interval in
        // seconds.
        ImpressionAdView.show(withoutAssets, swing.findViewById(R.id.ly), 0, 0, -1, false, 20);

        // The ad after the activity's own one in the rotation, so the popup was filled even
        // without the button image.
        assertEquals("Animated ad", waitForAd().getAdData().getContent());
    }

    @Test
    public void imagesAreCachedAndAnImageThatCannotBeHadShowsTheLogo() {
        AdImageDatabase cache = AdImageDatabase.getInstance(app);
        // Emptying the telead table makes the first image of this test come from the server.
        cache.getWritableDatabase().delete("telead", null, null);
        startSwingAndWaitForAd();
        startSwingAndWaitForAd();
        // The third ad gives a 48-pixel-wide image, the logo shown when its image cannot be had;
        // the fourth is 64 wide again.
        assertEquals(48, image(startSwingAndWaitForAd()).getWidth());
        assertEquals(64, image(startSwingAndWaitForAd()).getWidth());

        // A single GET for ad_image.png across the four ads means a repeat of that URL was read
        // from the cache.
        assertEquals(1, host.adServer.requests.stream()
                .filter(r -> r.equals("GET http://img.adserver.example/ad_image.png")).count());
        for (int i = 0; i < 25; i++) {
            cache.saveImage("image" + i, new byte[] {1});
        }
        // Twenty-five distinct keys saved leave 20 rows, so the table holds at most 20 images.
        assertEquals(20, DatabaseUtils.queryNumEntries(cache.getReadableDatabase(), "telead"));
    }

    @Test
    public void aGifAdAnimatesTheFramesOfTheGif() throws Exception {
        startSwingAndWaitForAd();
        // The first ad is only passed over; the second in the rotation is the GIF one.
        AdBannerView banner = startSwingAndWaitForAd();
        AnimatedAdView gif = (AnimatedAdView) banner.findViewById(1);
        // The text view (id 2) is laid out right of view 1, which here is the AnimatedAdView.
        assertEquals(1, ((RelativeLayout.LayoutParams) banner.findViewById(2).getLayoutParams()).getRules()[RelativeLayout.RIGHT_OF]);

        // frames is private, so reflection reads the GifDecoder that the view animates.
        Field frames = AnimatedAdView.class.getDeclaredField("frames");
        frames.setAccessible(true);
        GifDecoder decoder = (GifDecoder) frames.get(gif);
        assertEquals(2, decoder.getFrameCount());
        assertEquals(Color.GREEN, decoder.getFrame(0).getPixel(0, 0));
        assertEquals(Color.MAGENTA, decoder.getFrame(1).getPixel(7, 7));
    }

    @Test
    public void theCloseButtonDismissesThePopup() {
        startSwingAndWaitForAd();

        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();

        assertFalse(popup.isShowing());
    }

    @Test
    public void withThePopupClosedTheTimerLoadsTheNextAdAfterTheInterval() {
        startSwingAndWaitForAd();
        // close hides the popup, but the refresh timer keeps running on the same PopupWindow
        // object.
        ImpressionAdView.close();
        PopupWindow closed = popup;

        // Twenty-five seconds leaves room for the 20-second interval; the same popup shows again,
        // filled with the next ad.
        assertTrue(AppHost.idleUntil(25, closed::isShowing));
        AdBannerView next = (AdBannerView) ((ViewGroup) closed.getContentView()).getChildAt(0);
        assertEquals("Animated ad", next.getAdData().getContent());
    }

    @Test
    public void showRefusesAnIntervalUnder20OrOver600Seconds() {
        startSwingAndWaitForAd();
        View ly = swing.findViewById(R.id.ly);

        // The values 19 and 601 sit just outside the allowed range, while 20, used throughout
        // these tests, is accepted.
        assertThrows(IllegalArgumentException.class, () -> ImpressionAdView.show(swing, ly, 0, 0, -1, false, 19));
        assertThrows(IllegalArgumentException.class, () -> ImpressionAdView.show(swing, ly, 0, 0, -1, false, 601));
    }

    @Test
    public void pressingAndReleasingTheBannerOpensTheTargetOfItsType() {
        // One target per ad type, in the order the rotation hands the ads out; every pass opens a
        // new activity and takes the next ad.
        String[] expected = {
            "android.intent.action.VIEW http://www.adserver.example/landing",
            "android.intent.action.VIEW http://www.adserver.example/two",
            "android.intent.action.VIEW http://news.adserver.example/",
            "android.intent.action.DIAL tel:4000123456",
            "android.intent.action.VIEW http://maps.google.com/maps?q=Shanghai(Our shop)&z=22",
            "android.intent.action.WEB_SEARCH null query=live wallpaper",
            "android.intent.action.SENDTO smsto:10086 sms_body=Hello",
            "android.intent.action.SEND null android.intent.extra.EMAIL=[ads@adserver.example]"
                + " android.intent.extra.SUBJECT=Hello android.intent.extra.TEXT=Tell me more",
        };
        for (String target : expected) {
            AdBannerView banner = startSwingAndWaitForAd();

            // Away from its parent's corner, a slight move keeps the press.
            banner.offsetLeftAndRight(40);
            // MotionEvent.obtain takes down time, event time, action, x, y and meta state; all
            // three events act at the same moment.
            banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 2, 0));
            banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
            // The press starts an animation on the image view.
            assertNotNull(banner.findViewById(1).getAnimation());
            // Advances the main looper's clock by 500 ms, so delayed posts from the release run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            assertFalse(popup.isShowing());
            // Waits up to 10 s for the started activity to be recorded.
            assertTrue(AppHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
            assertEquals(target, describe(shadowOf(app).getNextStartedActivity()));
        }
    }

    @Test
    public void withCoarseLocationAndNoGsmCellAdsStillComeAndOneLocationRequestWaits() {
        // Granted on top of INTERNET, which AppHost grants.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        startSwingAndWaitForAd();
        startSwingAndWaitForAd();

        // Two ad loads register only one location listener: the second does not add another while
        // the first still waits.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void testModePostsToTheTestPathAndShowsItsAd() {
        startSwingAndWaitForAd();
        // true turns on test mode, which posts to /t/test instead of the usual path.
        ImpressionAdView.show(swing, swing.findViewById(R.id.ly), 0, 0, -1, true, 20);

        assertEquals("Animated ad", waitForAd().getAdData().getContent());
        assertTrue(host.adServer.requests.contains("POST http://p1.adserver.example/t/test pit=1&pf=android"));
    }

    private AdBannerView startSwingAndWaitForAd() {
        // Each call builds a new activity, whose start shows a fresh popup.
        swing = Robolectric.buildActivity(Swing.class).setup().get();
        return waitForAd();
    }

    private AdBannerView waitForAd() {
        // Fails the test when no new popup shows within 10 s.
        popup = AppHost.nextShownPopup(popup);
        assertNotNull(popup);
        return (AdBannerView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    private static Bitmap image(AdBannerView banner) {
        return ((BitmapDrawable) banner.findViewById(1).getBackground()).getBitmap();
    }

    private static String describe(Intent intent) {
        // A null data Uri is written as "null" by the string concatenation, as in the SEND and
        // WEB_SEARCH targets.
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getData());
        if (intent.getExtras() != null) {
            // Extras are sorted by key through a TreeSet, so the text is stable. String[] values
            // are printed by content, because an array's own toString shows no elements.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                Object value = intent.getExtras().get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return text.toString();
    }
}
