/*
 * Shows one ad banner in a popup window over a parent view, with a close button in its top right
 * corner and optional periodic reloading. All state is static, so the process has a single popup
 * that each show call replaces. show stores the settings, starts the first load and manages the
 * refresh timer. loadAd fetches an ad on a worker thread and posts to uiHandler, which rebuilds
 * the layout and shows the popup. The timer reloads only while the parent is on screen and no
 * popup is showing, and close dismisses the popup now and again after 8 seconds.
 */
package com.welvefen.adlib_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class ImpressionAdView extends PopupWindow
{
  private static int adWidth;
  private static int adHeight;
  private static Context adContext = null;
  private static Handler uiHandler = null;
  private static int offsetY = 0;
  private static int offsetX = 0;
  private static int textColor;
  private static View parentView;
  private static int requestIntervalMs;
  private static Timer refreshTimer = null;
  private static ImageButton closeButton;
  /**
   * Created during class initialization, so it is bound to the looper of the thread that first
   * loads this class; close posts its delayed dismiss here.
   */
  private static Handler closeHandler = new Handler();
  private static RelativeLayout popupLayout;
  private static ImpressionAdView popupWindow;
  private static Bitmap buttonBitmap = null;
  /**
   * Display density scale factor, for example 2.0, that turns dp sizes and the button image size
   * into pixels.
   */
  private static double den = 0.0D;
  private static int btnWidth = 0;
  private static int btnHeight = 0;

  protected static int getAdWidth()
  {
    return adWidth;
  }

  protected static void setAdWidth(int width)
  {
    adWidth = width;
  }

  protected static int getAdHeight()
  {
    return adHeight;
  }

  protected static void setAdHeight(int height)
  {
    adHeight = height;
  }

  protected static double getDen()
  {
    return den;
  }

  protected static void setDen(double density)
  {
    den = density;
  }

  protected static int getBtnWidth()
  {
    return btnWidth;
  }

  protected static void setBtnWidth(int width)
  {
    btnWidth = width;
  }

  protected static int getBtnHeight()
  {
    return btnHeight;
  }

  protected static void setBtnHeight(int height)
  {
    btnHeight = height;
  }

  /**
   * The popup, context, offsets and parent view are assigned before loadAd and updateRefreshTimer
   * run, because both read them; the ad request itself then runs on a worker thread.
   */
  public static void show(Context context, String pid, View parent, int x, int y, int color, boolean testMode, int refreshInterval)
  {
    // A null parent is reported through throwError with a message.
    if (parent == null)
      AdRequester.throwError("The parent view that you add is null,please check whether the parent view is initialized or is a real view.");
    AdRequester.setPid(pid);
    setDen(context.getApplicationContext().getResources().getDisplayMetrics().density);
    // A popup still shown from an earlier call goes before its reference is replaced.
    if (popupWindow != null)
      popupWindow.dismiss();
    popupWindow = new ImpressionAdView(context);
    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    adContext = context;
    offsetX = x;
    offsetY = y;
    AdRequester.init(context);
    AdRequester.setTestMode(testMode);
    // Forces full alpha on the caller's RGB value, so 0x336699 becomes 0xFF336699.
    textColor = (0xFF000000 | color);
    parentView = parent;
    loadAd();
    // refreshInterval is in seconds: zero or less turns refresh off, and 20 to 600 is the allowed
    // range. A value such as 30 becomes 30000 ms, while values outside the range are passed to
    // throwError.
    if (refreshInterval <= 0)
      refreshInterval = 0;
    else if (refreshInterval < 20)
      AdRequester.throwError("AdView.setRequestInterval(" + refreshInterval + ") seconds must be >= 20");
    else if (refreshInterval > 600)
      AdRequester.throwError("AdView.setRequestInterval(" + refreshInterval + ") seconds must be <= 600");
    requestIntervalMs = (refreshInterval * 1000);
    if (requestIntervalMs == 0)
      updateRefreshTimer(false);
    else
      updateRefreshTimer(true);
    AdRequester.setMid(AdRequester.getMarketId(context));
    try
    {
      // The button image is decoded once per process and reused by later show calls; if the asset
      // cannot be opened, the IOException is ignored and buttonBitmap stays null.
      if (buttonBitmap == null)
      {
        InputStream buttonStream = adContext.getAssets().open("telead_btn.png");
        buttonBitmap = BitmapFactory.decodeStream(buttonStream);
        buttonStream.close();
      }
    }
    catch (IOException e)
    {
    }
    // The button bitmap's pixel size is scaled by density, so a 30 px wide image at density 2.0
    // gives 60 px. Without the asset the close button has no size.
    if (buttonBitmap != null)
    {
      setBtnWidth((int)(den * buttonBitmap.getWidth()));
      setBtnHeight((int)(den * buttonBitmap.getHeight()));
    }
    // The banner is 320 by 48 dp, so density 1.5 gives 480 by 72 pixels.
    setAdHeight((int)(den * 48.0D));
    setAdWidth((int)(den * 320.0D));
    AdRequester.startNetworkProbe();
    AdRequester.setUid(AdRequester.getDeviceId(context));
    AdRequester.setMlCode(AdRequester.getLanguageCode(context));
    AdRequester.setApnName(context.getPackageName());
    UserAgentLookup.getInstance(context);
    AdRequester.setMi(UserAgentLookup.findAgentCode(Build.MODEL));
  }

  public static void show(Context context, View parent, int x, int y, int color, boolean testMode, int refreshInterval)
  {
    // Same as the full show, with the pid read from the manifest.
    show(context, AdRequester.readPidFromManifest(context), parent, x, y, color, testMode, refreshInterval);
  }

  private static void updateRefreshTimer(boolean active)
  {
    // Locks on the current popup, which show assigns before calling here, so the lock object is
    // never null on that path.
    synchronized (popupWindow)
    {
      if ((active) && (requestIntervalMs > 0))
      {
        // At most one timer runs; an existing timer is kept even if the interval has changed since
        // it was scheduled.
        if (refreshTimer == null)
        {
          refreshTimer = new Timer();
          // The first reload comes one full interval after scheduling, then repeats at the same
          // interval on the timer's own thread.
          refreshTimer.schedule(new TimerTask()
          {
            public final void run()
            {
              // Reloads only while the parent is on screen and no popup is showing, so a visible
              // ad is never swapped out; after the user closes it, a new one appears on a later
              // tick.
              if ((ImpressionAdView.parentView.isShown()) && (!ImpressionAdView.popupWindow.isShowing()))
                ImpressionAdView.loadAd();
            }
          }
          , requestIntervalMs, requestIntervalMs);
        }
      }
      else if (((!active) || (requestIntervalMs == 0)) && (refreshTimer != null))
      {
        refreshTimer.cancel();
        refreshTimer = null;
      }
    }
  }

  private static void loadAd()
  {
    // The handler binds to the looper of the thread that first calls loadAd, which is show's
    // caller, so later posts from worker threads reach that thread.
    if (uiHandler == null)
      uiHandler = new Handler();
    new Thread()
    {
      public final void run()
      {
        try
        {
          // Blocks on this worker thread; a null result leaves the current popup as it is.
          AdItem ad = AdRequester.requestAd(ImpressionAdView.adContext);
          if (ad != null)
          {
            synchronized (this)
            {
              final AdBannerView bannerView = new AdBannerView(ad, ImpressionAdView.adContext, true, ImpressionAdView.getAdWidth(), ImpressionAdView.getAdHeight(), ImpressionAdView.getDen());
              bannerView.applyTextColor(ImpressionAdView.getTextColor());
              bannerView.setVisibility(View.VISIBLE);
              ImpressionAdView.uiHandler.post(new Runnable()
              {
                public final void run()
                {
                  // Dismisses any earlier popup and empties its layout before the new layout is
                  // built, so only one banner is ever shown.
                  ImpressionAdView.close();
                  bannerView.startGif();
                  RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                  bannerView.setLayoutParams(bannerParams);
                  ImpressionAdView.popupLayout = new RelativeLayout(ImpressionAdView.adContext);
                  ImpressionAdView.popupLayout.addView(bannerView);
                  RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ImpressionAdView.getBtnWidth(), ImpressionAdView.getBtnHeight());
                  ImpressionAdView.closeButton = new ImageButton(ImpressionAdView.adContext);
                  // Pins the close button to the right edge over the banner.
                  buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                  ImpressionAdView.closeButton.setId(2);
                  ImpressionAdView.closeButton.setLayoutParams(buttonParams);
                  try
                  {
                    // Any exception while building the drawable is ignored, and the button then
                    // shows without its image.
                    ImpressionAdView.closeButton.setBackgroundDrawable(new BitmapDrawable(ImpressionAdView.buttonBitmap));
                  }
                  catch (Exception e)
                  {
                  }
                  ImpressionAdView.closeButton.setOnClickListener(new View.OnClickListener()
                  {
                    public final void onClick(View view)
                    {
                      ImpressionAdView.close();
                    }
                  });
                  ImpressionAdView.popupLayout.addView(ImpressionAdView.closeButton, buttonParams);
                  try
                  {
                    ImpressionAdView.popupWindow.setContentView(ImpressionAdView.popupLayout);
                    // With no gravity, offsetX and offsetY are absolute positions in the parent's
                    // window.
                    ImpressionAdView.popupWindow.showAtLocation(ImpressionAdView.parentView, Gravity.NO_GRAVITY, ImpressionAdView.offsetX, ImpressionAdView.offsetY);
                    // Resizes the popup to the banner size at the same offsets, for example 480 by
                    // 72 pixels at density 1.5.
                    ImpressionAdView.popupWindow.update(ImpressionAdView.offsetX, ImpressionAdView.offsetY, ImpressionAdView.getAdWidth(), ImpressionAdView.getAdHeight());
                  }
                  catch (Exception e)
                  {
                    Log.e("Telead SDK 1.0", "Can not display an impressionAdView,please check params.");
                  }
                }
              });
            }
          }
        }
        catch (Exception e)
        {
          Log.e("Telead SDK 1.0", "Unhandled exception requesting a fresh ad.", e);
        }
      }
    }
    .start();
  }

  public final void onWindowFocusChanged(boolean hasFocus)
  {
    // Gaining focus starts the refresh timer if an interval is set, and losing focus cancels it.
    updateRefreshTimer(hasFocus);
  }

  protected static int getTextColor()
  {
    return textColor;
  }

  /**
   * Whenever a popup exists, a second dismiss is scheduled 8000 ms later on closeHandler. The
   * immediate dismiss and layout cleanup happen only if the popup is showing, and the next loadAd
   * builds a fresh layout.
   */
  public static void close()
  {
    if (popupWindow != null)
    {
      // Dismiss the popup once more after a delay.
      closeHandler.postDelayed(new Runnable()
      {
        public final void run()
        {
          try
          {
            if (ImpressionAdView.popupWindow != null)
              ImpressionAdView.popupWindow.dismiss();
          }
          catch (Exception e)
          {
          }
        }
      }
      , 8000L);
      if (popupWindow.isShowing())
      {
        try
        {
          popupWindow.dismiss();
          if (popupLayout != null)
          {
            popupLayout.removeAllViews();
            popupLayout = null;
          }
        }
        catch (Exception e)
        {
          // If dismiss throws, the reference is dropped, so the delayed dismiss and later close or
          // show calls skip it.
          popupWindow = null;
        }
      }
    }
  }

  /**
   * Instances are created only by show, through the Context constructor.
   */
  private ImpressionAdView()
  {
  }

  private ImpressionAdView(Context context)
  {
    super(context);
  }
}
