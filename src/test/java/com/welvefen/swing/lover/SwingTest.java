/*
 * Tests the Swing activity. On opening, it shows the button text and a toast for the stopped
 * state, and an ad popup near the bottom of the screen. Its button toggles a saved flag, the
 * button text and the toast, and starts or stops SwingService with the display size as extras. A
 * second activity built after the first click shows the state again, so the state is read from
 * SharedPreferences and not kept in the activity.
 */
package com.welvefen.swing.lover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvefen.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SwingTest {
    @Rule
    public final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openingTheScreenShowsTheStateAndTheAdPopup() {
        Swing swing = Robolectric.buildActivity(Swing.class).setup().get();

        assertEquals("开始运行", ((Button) swing.findViewById(R.id.stop)).getText().toString());
        // No run flag is saved in a fresh test, so the stopped state is shown.
        assertEquals("软件未运行", ShadowToast.getTextOfLatestToast());
        PopupWindow popup = AppHost.nextShownPopup(null);
        assertNotNull(popup);
        View banner = popup.getContentView();
        assertEquals("Seven backgrounds, one shake each", ((TextView) banner.findViewById(2)).getText().toString());
        // The popup's position on screen is in the root view's WindowManager.LayoutParams.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) banner.getRootView().getLayoutParams();
        float density = swing.getResources().getDisplayMetrics().density;
        // Anchored 48 dp above the bottom of the screen: with density 1.5 and a height of 800 px,
        // y = 800 - 72 = 728.
        assertEquals(swing.getResources().getDisplayMetrics().heightPixels - (int) (48 * density), at.y);
    }

    @Test
    public void theButtonStartsAndStopsTheService() {
        Swing swing = Robolectric.buildActivity(Swing.class).setup().get();
        Button button = swing.findViewById(R.id.stop);

        button.performClick();
        // Read with the opposite default each time, so only a stored true here (and a stored false
        // below) can pass.
        assertTrue(app.getSharedPreferences(Swing.SETTING_INFOS, 0).getBoolean(Swing.SETTING_VALUE, false));
        assertEquals("停止运行", button.getText().toString());
        assertEquals("软件已运行", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SwingService.class.getName(), started.getComponent().getClassName());
        // The extras carry the default display's width and height in pixels.
        assertEquals(swing.getWindowManager().getDefaultDisplay().getWidth(), started.getIntExtra("Width", -1));
        assertEquals(swing.getWindowManager().getDefaultDisplay().getHeight(), started.getIntExtra("Height", -1));
        // Built after the click, so it shows the saved running state.
        Swing reopened = Robolectric.buildActivity(Swing.class).setup().get();
        assertEquals("停止运行", ((Button) reopened.findViewById(R.id.stop)).getText().toString());

        button.performClick();
        assertFalse(app.getSharedPreferences(Swing.SETTING_INFOS, 0).getBoolean(Swing.SETTING_VALUE, true));
        assertEquals("开始运行", button.getText().toString());
        assertEquals(SwingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
