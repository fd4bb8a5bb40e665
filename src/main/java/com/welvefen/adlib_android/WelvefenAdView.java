/*
 * A layout that holds a single ad banner, fetched on worker threads and refreshed on a timer while
 * its window is visible. requestFreshAd runs the request, builds a new AdBannerView off the main
 * thread, then posts to mainHandler to add it. The first ad fades in, and each later ad replaces
 * the current one with a two-part flip whose second half AdSwapRunnable runs. Density, banner size
 * and refresh interval are static and shared by every instance. Colors, timer, listener and
 * current banner belong to each view. While goneWithoutAd is set, the view reports GONE until it
 * holds an ad, and its measured height is always the banner height.
 */
package com.welvefen.adlib_android;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public final class WelvefenAdView extends RelativeLayout
{
	/**
	 * Set only between attach and detach; the first ad fades in only while this is true.
	 */
	boolean windowAttached = false;

	/**
	 * Created during class initialization, so it posts to the looper of the thread that first
	 * loads this class, normally the main thread.
	 */
	static Handler mainHandler = new Handler();

	AdBannerView adView;

	private int backgroundColor;

	private Timer refreshTimer;

	private int textColor;

	private boolean goneWithoutAd;

	/**
	 * True from the start of a request until its outcome is handled; each exit path of
	 * requestFreshAd clears it.
	 */
	protected boolean requestingFreshAd;

	AdListener listener;

	/**
	 * Stored in milliseconds and shared by all instances, so each call to setRequestInterval
	 * changes the interval for every view.
	 */
	private static int requestInterval;

	private static double density;

	private static int adWidth;

	private static int adHeight;

	protected static double getDensity()
	{
		return density;
	}

	protected static void setDensity(double value)
	{
		WelvefenAdView.density = value;
	}

	protected static int getAdWidth()
	{
		return adWidth;
	}

	protected static void setAdWidth(int value)
	{
		WelvefenAdView.adWidth = value;
	}

	protected static int getAdHeight()
	{
		return adHeight;
	}

	protected static void setAdHeight(int value)
	{
		WelvefenAdView.adHeight = value;
	}

	/**
	 * refreshInterval is in seconds and follows the same range as setRequestInterval.
	 * testMode can only turn test mode on, never off.
	 */
	public WelvefenAdView(Context context, String pid, int backgroundColor, int textColor,
			boolean testMode, int refreshInterval)
	{
		super(context, null, 0);
		this.setFocusable(true);
		this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		this.setClickable(true);
		if (testMode)
			AdRequester.setTestMode(testMode);
		setTextColor(textColor);
		setBackgroundColor(backgroundColor);
		setRequestInterval(refreshInterval);
		setGoneWithoutAd(true);
		AdRequester.setPid(pid);
		initAdSdk(context);
	}

	private void initAdSdk(Context context)
	{
		// The banner is 320 by 48 dp, so density 2.0 gives 640 by 96 pixels, shared by all
		// instances.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		WelvefenAdView.density = dm.density;
		WelvefenAdView.adWidth = (int) (320 * WelvefenAdView.density);
		WelvefenAdView.adHeight = (int) (48 * WelvefenAdView.density);
		AdRequester.init(context);
		AdRequester.startNetworkProbe();
		AdRequester.setUid(AdRequester.getDeviceId(context));
		AdRequester.setMlCode(AdRequester.getLanguageCode(context));
		AdRequester.setApnName(context.getPackageName());
		UserAgentLookup.getInstance(context);
		AdRequester.setMi(UserAgentLookup.findAgentCode(Build.MODEL));
		AdRequester.setMid(AdRequester.getMarketId(context));
	}

	public WelvefenAdView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public WelvefenAdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setFocusable(true);
		this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		this.setClickable(true);
		int background = Color.TRANSPARENT;
		int foreground = Color.WHITE;

		// Attributes are read from the app's own resource namespace, with defaults of white text,
		// transparent background and 30 seconds. With no attributes, setRequestInterval is not
		// called, so the static interval keeps whatever an earlier instance set, or 0 if none did.
		if (attrs != null)
		{
			String packageName = context.getPackageName();
			String xmlns = "http://schemas.android.com/apk/res/" + packageName;

			boolean testMode = attrs
					.getAttributeBooleanValue(xmlns, "testing", false);
			if (testMode)
				AdRequester.setTestMode(testMode);
			foreground = attrs.getAttributeUnsignedIntValue(xmlns, "textColor",
					Color.WHITE);
			background = attrs.getAttributeUnsignedIntValue(xmlns,
					"backgroundColor", Color.TRANSPARENT);
			int refreshInterval = attrs.getAttributeIntValue(xmlns,
					"refreshInterval", 30);
			setRequestInterval(refreshInterval);
		}

		// Hide this view until an ad shows up.
		setGoneWithoutAd(true);

		// Always set the text and background color.
		setTextColor(foreground);
		setBackgroundColor(background);
		AdRequester.setPid(AdRequester.readPidFromManifest(context));
		initAdSdk(context);
	}

	/**
	 * Cancels this view's refresh timer and fetches one ad; a later window visibility change to
	 * VISIBLE can still start a new timer.
	 */
	public final void RequstAdOnce()
	{
		if (this.refreshTimer != null)
		{
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
		requestFreshAd();
	}



	protected final void requestFreshAd()
	{
		// Checks the raw visibility through super, so goneWithoutAd hiding the view before its
		// first ad does not block the request.
		if (super.getVisibility() == View.VISIBLE)
		{
			this.requestingFreshAd = true;
			new Thread()
			{
				@Override
				public final void run()
				{
					try
					{
						Context context = getContext();
						// The request blocks on this worker thread; a null result reports failure
						// to the listener.
						AdItem ad = AdRequester.requestAd(context);
						if (ad != null)
						{


							synchronized (this)
							{
								// An ad equal to the one already shown is skipped, so a refresh
								// that returns the same ad causes no redraw or animation.
								if ((adView == null)
										|| (!ad.equals(adView.getAdData())))
								{

									// Both values are captured on the worker thread and decide in
									// the posted runnable whether the banner fades in, flips in or
									// is stored without animation.
									final boolean firstAd = (adView == null);
									final int visibility = WelvefenAdView.super.getVisibility();
									final AdBannerView newAdView = new AdBannerView(ad, context, false,getAdWidth(),getAdHeight(),getDensity());
									newAdView.setBackgroundColor(getBackgroundColor());
									newAdView.applyTextColor(getTextColor());
									newAdView.setVisibility(visibility);
									LayoutParams newAdLayoutParams = new LayoutParams(getAdWidth(),getAdHeight());
									newAdLayoutParams.addRule(CENTER_HORIZONTAL);
									newAdView.setLayoutParams(newAdLayoutParams);

									if (listener != null)
									{
										// The listener is told on the worker thread, before the
										// banner is added to the layout.
										listener.onReceiveAd(WelvefenAdView.this);
									}
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											try
											{

												addView(newAdView);

												if (visibility == View.VISIBLE)
												{
													newAdView.startGif();
													if (firstAd)
													{
														// A request that overlapped this one may have shown
														// its ad first; this one replaces it.
														if (adView != null)
														{
															adView.stopGif();
															removeView(adView);
															adView.release();
														}
														adView = newAdView;
														if (windowAttached)
														{
															AlphaAnimation aa = new AlphaAnimation(0,1.0f);

															aa.setDuration(233L);
															aa.startNow();
															aa.setFillAfter(true);
															aa.setInterpolator(new AccelerateInterpolator());
															startAnimation(aa);
														}
													}
													else
													{
														// The new banner stays hidden during the first half
														// of the flip, which turns the current banner 0 to
														// -90 degrees around the view's center. At width 640
														// the depth is -256.
														newAdView.setVisibility(View.GONE);

														float centerX = getWidth() / 2.0F;
														float centerY = getHeight() / 2.0F;
														float depth = -0.4F * getWidth();

														FlipAnimation rotation = new FlipAnimation(0.0F, -90.0F, centerX, centerY, depth, true);

														rotation.setDuration(700L);
														rotation.setFillAfter(true);
														rotation.setInterpolator(new AccelerateInterpolator());
														rotation.setAnimationListener(new Animation.AnimationListener()
														{
															public final void onAnimationEnd(Animation animation)
															{
																// The second half starts from a post so it begins
																// after this animation's end callback has returned.
																post(new AdSwapRunnable(newAdView));
															}

															public final void onAnimationRepeat(Animation animation)
															{
															}

															public final void onAnimationStart(Animation animation)
															{
															}
														});
														startAnimation(rotation);
													}
												}
												else
												{
													// When the view is hidden, the new banner becomes
													// current without any animation.
													adView = newAdView;
												}
											}
											catch (Exception e)
											{
												Log.e("Telead SDK 1.0", e.toString());
											}
											finally
											{
												requestingFreshAd = false;
											}

										}

									});
								}
								else
								{
									requestingFreshAd = false;
								}
							}
						}
						else
						{
							if (listener != null)
							{
								listener.onFailedToReceiveAd(WelvefenAdView.this);
							}
							requestingFreshAd = false;
						}
					}
					catch (Exception e)
					{
						// An exception notifies neither listener method; it only clears the
						// in-progress flag.
						requestingFreshAd = false;
					}
				}

			}
			.start();
		}
		else
		{
			Log.w("Telead SDK 1.0", "You have set ads view invisible.  You must call ads view.setVisibility(View.VISIBLE).");
		}
	}

	protected final int getRequestInterval()
	{
		return WelvefenAdView.requestInterval;
	}

	protected final void setRequestInterval(int requestInterval)
	{
		// The interval is given in seconds and stored in milliseconds: zero or less turns refresh
		// off, and 45 becomes 45000. Values below 20 or above 600 are passed to throwError.
		if (requestInterval <= 0)
			requestInterval = 0;
		else if (requestInterval < 20)
			AdRequester.throwError("Fresh ads Interval(" + requestInterval + ") seconds must be >= 20");
		else if (requestInterval > 600)
			AdRequester.throwError("Fresh ads Interval(" + requestInterval + ") seconds must be <= 600");
		WelvefenAdView.requestInterval =  (requestInterval * 1000);
	}

	private void updateRefreshTimer(boolean active)
	{
		synchronized (this)
		{
			if ((active) && (WelvefenAdView.requestInterval > 0))
			{
				if (this.refreshTimer == null)
				{
					this.refreshTimer = new Timer();
					// The first timed request comes 2000 ms after scheduling, then one every
					// interval, each on the timer's thread.
					this.refreshTimer.schedule(new TimerTask()
					{
						@Override
						public final void run()
						{
							requestFreshAd();
						}
					}, 2000L,WelvefenAdView.requestInterval);
				}
			}
			else if ((!active) || (WelvefenAdView.requestInterval == 0))
			{
				if (this.refreshTimer != null)
				{
					this.refreshTimer.cancel();
					this.refreshTimer = null;
				}
			}
			else if ((super.getVisibility() == View.INVISIBLE) && (this.refreshTimer != null))
			{
				this.refreshTimer.cancel();
				this.refreshTimer = null;
			}
		}
	}

	protected final void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		// A VISIBLE window starts the timer, while GONE and INVISIBLE both stop it.
		if (visibility == View.GONE)
			updateRefreshTimer(false);
		else if (visibility == View.VISIBLE)
			updateRefreshTimer(true);
		else if (visibility == View.INVISIBLE)
			updateRefreshTimer(false);
	}

	protected final void setTextColor(int tc)
	{
		// The stored color is forced opaque, so 0x00FF00 is kept as 0xFF00FF00, but the current
		// banner receives tc exactly as given.
		this.textColor = (0xFF000000 | tc);

		if (this.adView != null)
		{
			this.adView.applyTextColor(tc);
		}
		invalidate();
	}

	protected final int getTextColor()
	{
		return this.textColor;
	}

	@Override
	public final void setBackgroundColor(int bc)
	{
		// Same rule as setTextColor: the stored value is made opaque, and the current banner gets
		// bc unchanged.
		this.backgroundColor = (0xFF000000 | bc);
		if (this.adView != null)
			this.adView.setBackgroundColor(bc);
		invalidate();
	}

	protected final int getBackgroundColor()
	{
		return this.backgroundColor;
	}

	protected final void setGoneWithoutAd(boolean goneWithoutAd)
	{
		this.goneWithoutAd = goneWithoutAd;
	}

	protected final boolean isGoneWithoutAd()
	{
		return this.goneWithoutAd;
	}

	public final void setVisibility(int v)
	{
		// Runs only when the value changes, and applies it to every child. Any value other than
		// VISIBLE also stops, removes and releases the current banner, so hasAd turns false.
		if (super.getVisibility() != v)
		{
			synchronized (this)
			{
				int subViewCount = getChildCount();
				for (int s = 0; s < subViewCount; s++)
				{
					View subView = getChildAt(s);
					subView.setVisibility(v);
				}

				super.setVisibility(v);
				if ((v != View.VISIBLE) && (adView != null))
				{
					adView.stopGif();
					this.removeView(adView);
					adView.release();
					adView = null;
				}
			}
		}
	}

	public final int getVisibility()
	{
		// With goneWithoutAd set and no banner, this reports GONE even when the underlying
		// visibility is VISIBLE.
		if ((this.goneWithoutAd) && (!hasAd()))
			return View.GONE;
		return super.getVisibility();
	}

	public final void setListener(WelvefenAdView.AdListener listener)
	{
		synchronized (this)
		{

			this.listener = listener;
		}
	}

	public final boolean hasAd()
	{
		return this.adView != null;
	}

	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the measured width and forces the height to the shared banner height, for example
		// 96 pixels at density 2.0.
		setMeasuredDimension(getMeasuredWidth(), adHeight);
	}

	protected final void onAttachedToWindow()
	{
		this.windowAttached = true;
		super.onAttachedToWindow();
	}

	protected final void onDetachedFromWindow()
	{
		this.windowAttached = false;
		// Leaving the window stops the refresh timer and disables the fade-in for later first ads.
		updateRefreshTimer(false);
		super.onDetachedFromWindow();
	}

	public interface AdListener
	{
		void onReceiveAd(WelvefenAdView adView);

		void onFailedToReceiveAd(WelvefenAdView adView);
	}

	/**
	 * Runs the second half of the flip, turning the new banner from 90 to 0 degrees. The outgoing
	 * banner is read when this runs, not when it is created, and current-banner state is swapped
	 * only once the animation ends.
	 */
	final class AdSwapRunnable implements Runnable
	{
		AdBannerView oldAd;
		AdBannerView newAd;

		public AdSwapRunnable(AdBannerView newAd)
		{
			this.newAd = newAd;
		}

		public final void run()
		{
			this.oldAd = WelvefenAdView.this.adView;
			if (this.oldAd != null)
			{
				this.oldAd.setVisibility(View.GONE);
				this.oldAd.stopGif();
			}

			this.newAd.setVisibility(View.VISIBLE);

			float centerX = WelvefenAdView.this.getWidth() / 2.0F;
			float centerY = WelvefenAdView.this.getHeight() / 2.0F;
			float depth = -0.4F * WelvefenAdView.this.getWidth();

			FlipAnimation rotation = new FlipAnimation(90.0F, 0.0F, centerX,centerY, depth, false);

			rotation.setDuration(700L);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new Animation.AnimationListener()
			{
				public final void onAnimationEnd(Animation animation)
				{
					// The second half of the flip is done: the new ad replaces the old one.
					if (oldAd != null)
					{
						WelvefenAdView.this.removeView(oldAd);
						oldAd.release();
					}
					WelvefenAdView.this.adView = newAd;
				}

				public final void onAnimationRepeat(Animation animation)
				{
				}

				public final void onAnimationStart(Animation animation)
				{
				}
			});
			WelvefenAdView.this.startAnimation(rotation);
		}
	}
}
