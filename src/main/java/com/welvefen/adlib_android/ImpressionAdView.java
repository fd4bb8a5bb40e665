package com.welvefen.adlib_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen-independent banner popup. All state is static, so one popup and one refresh timer
 * serve the whole process, and each call to show replaces the previous setup.
 */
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
  private static Handler closeHandler = new Handler();
  private static RelativeLayout popupLayout;
  private static ImpressionAdView popupWindow;
  private static Bitmap buttonBitmap = null;
  private static double den = 0.0D;
  private static int btnWidth = 0;
  private static int btnHeight = 0;

  protected static int getAdWidth()
  {
    return adWidth;
  }

  protected static void setAdWidth(int paramInt)
  {
    adWidth = paramInt;
  }

  protected static int getAdHeight()
  {
    return adHeight;
  }

  protected static void setAdHeight(int paramInt)
  {
    adHeight = paramInt;
  }

  protected static double getDen()
  {
    return den;
  }

  protected static void setDen(double paramDouble)
  {
    den = paramDouble;
  }

  protected static int getBtnWidth()
  {
    return btnWidth;
  }

  protected static void setBtnWidth(int paramInt)
  {
    btnWidth = paramInt;
  }

  protected static int getBtnHeight()
  {
    return btnHeight;
  }

  protected static void setBtnHeight(int paramInt)
  {
    btnHeight = paramInt;
  }

  /**
   * Must run on a thread with a Looper, normally the UI thread, because loadAd creates its Handler
   * on the calling thread and all popup building is posted to it.
   */
  public static void show(Context paramContext, String paramString, View paramView, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean, int paramInt4)
  {
    if (paramView == null)
      AdRequester.throwError("The parent view that you add is null,please check whether the parent view is initialized or is a real view.");
    AdRequester.setPid(paramString);
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    setDen(paramContext.getApplicationContext().getResources().getDisplayMetrics().density);
    // A popup still shown from an earlier call goes before its reference is replaced.
    if (popupWindow != null)
      popupWindow.dismiss();
    popupWindow = new ImpressionAdView(paramContext);
    popupWindow.setAnimationStyle(16973826);
    adContext = paramContext;
    offsetX = paramInt1;
    offsetY = paramInt2;
    AdRequester.init(paramContext);
    AdRequester.setTestMode(paramBoolean);
    // The alpha byte is forced to opaque, so 0x336699 is stored as 0xFF336699.
    textColor = (0xFF000000 | paramInt3);
    parentView = paramView;
    loadAd();
    // The interval is in seconds: zero or less turns refreshing off, otherwise it must be within
    // 20..600. It is stored in milliseconds, so 30 becomes 30000.
    if (paramInt4 <= 0)
      paramInt4 = 0;
    else if (paramInt4 < 20)
      AdRequester.throwError("AdView.setRequestInterval(" + paramInt4 + ") seconds must be >= 20");
    else if (paramInt4 > 600)
      AdRequester.throwError("AdView.setRequestInterval(" + paramInt4 + ") seconds must be <= 600");
    requestIntervalMs = (paramInt4 * 1000);
    if (requestIntervalMs == 0)
      updateRefreshTimer(false);
    else
      updateRefreshTimer(true);
    AdRequester.setMid(AdRequester.getMarketId(paramContext));
    try
    {
      // The button bitmap is decoded only once and kept across later show calls.
      if (buttonBitmap == null)
      {
        InputStream localInputStream = adContext.getAssets().open("telead_btn.png");
        buttonBitmap = BitmapFactory.decodeStream(localInputStream);
        localInputStream.close();
      }
    }
    catch (IOException localIOException)
    {
    }
    // The button bitmap's pixel size is scaled by density, so a 30 px wide image at density 2.0
    // gives 60 px. Without the asset the close button has no size.
    if (buttonBitmap != null)
    {
      setBtnWidth((int)(den * buttonBitmap.getWidth()));
      setBtnHeight((int)(den * buttonBitmap.getHeight()));
    }
    // The ad is 320x48 density-independent units, so at density 1.5 it is 480x72 px.
    setAdHeight((int)(den * 48.0D));
    setAdWidth((int)(den * 320.0D));
    AdRequester.startNetworkProbe();
    AdRequester.setUid(AdRequester.getDeviceId(paramContext));
    AdRequester.setMlCode(AdRequester.getLanguageCode(paramContext));
    AdRequester.setApnName(paramContext.getPackageName());
    UserAgentLookup.getInstance(paramContext);
    AdRequester.setMi(UserAgentLookup.findAgentCode(Build.MODEL));
  }

  public static void show(Context paramContext, View paramView, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean, int paramInt4)
  {
    show(paramContext, AdRequester.readPidFromManifest(paramContext), paramView, paramInt1, paramInt2, paramInt3, paramBoolean, paramInt4);
  }

  /**
   * Locks on popupWindow, so show must have assigned it first. While on, at most one timer exists;
   * turning off cancels it and clears the field so the next start makes a new one.
   */
  private static void updateRefreshTimer(boolean paramBoolean)
  {
    synchronized (popupWindow)
    {
      if ((paramBoolean) && (requestIntervalMs > 0))
      {
        if (refreshTimer == null)
        {
          refreshTimer = new Timer();
          // The first reload comes one full interval after start, then one every interval.
          refreshTimer.schedule(new TimerTask()
          {
            public final void run()
            {
              // A reload happens only while the parent is on screen and no ad popup is currently
              // up.
              if ((ImpressionAdView.parentView.isShown()) && (!ImpressionAdView.popupWindow.isShowing()))
                ImpressionAdView.loadAd();
            }
          }
          , requestIntervalMs, requestIntervalMs);
        }
      }
      else if (((!paramBoolean) || (requestIntervalMs == 0)) && (refreshTimer != null))
      {
        refreshTimer.cancel();
        refreshTimer = null;
      }
    }
  }

  /**
   * The ad request runs on a new thread so the network call stays off the UI thread. The popup is
   * built on uiHandler's thread.
   */
  private static void loadAd()
  {
    if (uiHandler == null)
      uiHandler = new Handler();
    new Thread()
    {
      public final void run()
      {
        try
        {
          AdItem localAdItem = AdRequester.requestAd(ImpressionAdView.adContext);
          if (localAdItem != null)
          {
            synchronized (this)
            {
              final AdBannerView localAdBannerView = new AdBannerView(localAdItem, ImpressionAdView.adContext, true, ImpressionAdView.getAdWidth(), ImpressionAdView.getAdHeight(), ImpressionAdView.getDen());
              localAdBannerView.applyTextColor(ImpressionAdView.getTextColor());
              localAdBannerView.setVisibility(View.VISIBLE);
              ImpressionAdView.uiHandler.post(new Runnable()
              {
                public final void run()
                {
                  // Dismisses any popup still shown before its content view is replaced.
                  ImpressionAdView.close();
                  localAdBannerView.startGif();
                  RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(-1, -2);
                  localAdBannerView.setLayoutParams(localLayoutParams1);
                  ImpressionAdView.popupLayout = new RelativeLayout(ImpressionAdView.adContext);
                  ImpressionAdView.popupLayout.addView(localAdBannerView);
                  RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(ImpressionAdView.getBtnWidth(), ImpressionAdView.getBtnHeight());
                  ImpressionAdView.closeButton = new ImageButton(ImpressionAdView.adContext);
                  // Rule 11 is RelativeLayout.ALIGN_PARENT_RIGHT, which pins the close button to
                  // the right edge over the banner.
                  localLayoutParams2.addRule(11);
                  ImpressionAdView.closeButton.setId(2);
                  ImpressionAdView.closeButton.setLayoutParams(localLayoutParams2);
                  try
                  {
                    ImpressionAdView.closeButton.setBackgroundDrawable(new BitmapDrawable(ImpressionAdView.buttonBitmap));
                  }
                  catch (Exception localException1)
                  {
                  }
                  ImpressionAdView.closeButton.setOnClickListener(new View.OnClickListener()
                  {
                    public final void onClick(View paramAnonymousView)
                    {
                      ImpressionAdView.close();
                    }
                  });
                  ImpressionAdView.popupLayout.addView(ImpressionAdView.closeButton, localLayoutParams2);
                  try
                  {
                    ImpressionAdView.popupWindow.setContentView(ImpressionAdView.popupLayout);
                    // Gravity 0 means no gravity, so offsetX and offsetY are absolute positions in
                    // the parent's window.
                    ImpressionAdView.popupWindow.showAtLocation(ImpressionAdView.parentView, 0, ImpressionAdView.offsetX, ImpressionAdView.offsetY);
                    // The popup was created without a size, so it is sized to the ad after being
                    // shown.
                    ImpressionAdView.popupWindow.update(ImpressionAdView.offsetX, ImpressionAdView.offsetY, ImpressionAdView.getAdWidth(), ImpressionAdView.getAdHeight());
                  }
                  catch (Exception localException2)
                  {
                    Log.e("Telead SDK 1.0", "Can not display an impressionAdView,please check params.");
                  }
                }
              });
            }
          }
        }
        catch (Exception localException)
        {
          Log.e("Telead SDK 1.0", "Unhandled exception requesting a fresh ad.", localException);
        }
      }
    }
    .start();
  }

  /**
   * Gaining focus starts the refresh timer and losing it stops it.
   */
  public final void onWindowFocusChanged(boolean paramBoolean)
  {
    updateRefreshTimer(paramBoolean);
  }

  protected static int getTextColor()
  {
    return textColor;
  }

  /**
   * Safe to call when nothing was ever shown; it does nothing while popupWindow is null.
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
          catch (Exception localException)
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
          // Clearing the layout lets the next loaded ad build a fresh one.
          if (popupLayout != null)
          {
            popupLayout.removeAllViews();
            popupLayout = null;
          }
        }
        catch (Exception localException)
        {
          popupWindow = null;
        }
      }
    }
  }

  private ImpressionAdView()
  {
  }

  private ImpressionAdView(Context paramContext)
  {
    super(paramContext);
  }
}
