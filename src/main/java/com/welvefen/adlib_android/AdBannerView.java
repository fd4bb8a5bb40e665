/*
 * Builds a clickable ad banner from an ad item. The constructor takes the image from the image
 * cache, a download or a bundled logo asset, then lays out the image (id 1), the title (id 2), a
 * hidden spinner and a brand label (id 3). onSizeChanged renders normal, pressed and focused
 * background bitmaps at the view's size. Key, touch and trackball handlers drive setPressed, which
 * swaps those backgrounds and the text colors. A confirmed press reaches handleClick, which plays
 * a grow-then-shrink animation on the image and opens the ad's click URL after 500 ms; the
 * animating flag blocks new presses meanwhile.
 */
package com.welvefen.adlib_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class AdBannerView extends RelativeLayout implements Animation.AnimationListener, AdItem.ClickListener
{
    private static final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private static final Typeface regularTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    /**
     * Shared instance from AdImageDatabase.getInstance, keyed by the lower-cased file name of the
     * image URL without its extension.
     */
    private AdImageDatabase imageCache;
    private AdItem adData;
    private TextView titleView;
    private TextView brandView;
    private int backgroundColor;
    private int textColor;
    private Drawable normalBackground;
    private Drawable pressedBackground;
    private Drawable focusedBackground;
    /**
     * Background in effect when a press began (normal or focused), put back when the press ends;
     * recycleBitmaps recycles and clears it.
     */
    private Drawable savedBackground;
    private ProgressBar progressBar;
    /**
     * Set by handleClick and cleared by the delayed click runnable or onAfterClick; while set,
     * setPressed(true) is ignored and handleClick does nothing more.
     */
    private boolean animating;
    /**
     * When true, onSizeChanged builds no background bitmaps, focus changes keep the background,
     * and the brand label keeps the ImpressionAdView color and is never hidden.
     */
    private boolean embedded;
    private AnimatedAdView gifView;
    private ImageView imageView;

    public AdBannerView(AdItem adData, final Context context, boolean embedded, int screenWidth, int screenHeight, double dip)
    {
        super(context);

        backgroundColor = Color.BLACK;
        textColor = Color.WHITE;
        gifView = null;
        imageView = null;
        if (imageCache == null)
            imageCache = AdImageDatabase.getInstance(context);
        this.embedded = embedded;
        this.adData = adData;
        adData.setClickListener(this);
        normalBackground = null;
        pressedBackground = null;
        focusedBackground = null;
        progressBar = null;
        animating = false;
        if (adData != null)
        {
            setFocusable(true);
            setClickable(true);
            InputStream inputstream = null;
            // The content length decides the image margins, the title style (over 15 characters
            // versus 15 or fewer) and whether the brand label is added, so getContent() must not
            // return null here.
            int length = adData.getContent().length();
            try
            {
                String imageUrl = adData.getImageUrl();
                if (imageUrl != null)
                {
                    Bitmap bitmap = null;
                    // An empty URL means there is no remote image, so the bundled logo is decoded
                    // straight from the assets.
                    if (imageUrl.length() == 0)
                    {
                        InputStream logo = getContext().getAssets().open("telead_logo.png");
                        bitmap = BitmapFactory.decodeStream(logo);
                        logo.close();
                    }
                    else
                    {
                        String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.lastIndexOf(".") > imageUrl.lastIndexOf("/") ? imageUrl.lastIndexOf(".") : imageUrl.length()).toLowerCase();
                        if (imageCache.hasImage(imageName))
                        {
                            byte[] cachedBytes = imageCache.loadImage(imageName);
                            // The stream is kept in inputstream so the GIF branch below can rewind
                            // it and hand the same bytes to the GIF view.
                            inputstream = new ByteArrayInputStream(cachedBytes);
                            bitmap = BitmapFactory.decodeStream(inputstream);
                        }
                        else
                        {
                            // downloadImage returns null on any failure, which leaves bitmap null
                            // and falls through to the logo below.
                            byte downloadedBytes[] = downloadImage(imageUrl);
                            if (downloadedBytes != null)
                            {
                                inputstream = new ByteArrayInputStream(downloadedBytes);
                                bitmap = BitmapFactory.decodeStream(inputstream);
                            }
                        }
                    }
                    // Catches both an undecodable byte array and a failed download.
                    if (bitmap == null)//use default logo
                    {
                        InputStream logo = getContext().getAssets().open("telead_logo.png");
                        bitmap = BitmapFactory.decodeStream(logo);
                        logo.close();
                    }

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Bitmap pixels times dip; a 48x48 bitmap with dip 1.5 becomes a 72x72 view.
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int)(width * dip), (int)(height * dip));
                    // With no text the image sits flush; embedded banners use tighter margins than
                    // standalone ones.
                    if (length <= 0)//no text
                        imageParams.setMargins(0, 0, 0, 0);
                    else if (this.embedded)
                        imageParams.setMargins(1, 1, 0, 2);
                    else
                        imageParams.setMargins(4, 4, 0, 4);
                    imageParams.addRule(ALIGN_PARENT_LEFT);
                    // A GIF is recognized only by ".gif" or ".GIF" in the URL. The GIF view
                    // decodes from inputstream, so this branch needs the cached or downloaded
                    // stream, not the logo asset.
                    if (imageUrl.contains(".gif") || imageUrl.contains(".GIF"))//check Gif
                    {
                        // BitmapFactory has read part of the stream, so the decoder starts over.
                        inputstream.reset();
                        gifView = new AnimatedAdView(context, inputstream);
                        gifView.setLayoutParams(imageParams);
                        // Id 1 is the anchor for the title's RIGHT_OF rule; only one of the GIF
                        // view and the image view is created, so they share it.
                        gifView.setId(1);
                        addView(gifView);
                    }
                    else//not gif
                    {
                        imageView = new ImageView(context);
                        imageView.setLayoutParams(imageParams);
                        imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        imageView.setId(1);
                        addView(imageView);
                    }
                }
            }
            catch(Exception e)
            {
            }
            finally
            {
                // Closing a ByteArrayInputStream has no effect on its bytes; any exception above
                // also lands here after leaving the banner without an image view.
                if (inputstream != null)
                    try
                    {
                        inputstream.close();
                    }
                    catch(IOException e){}
            }
            // If no image view was added, imageView and gifView are both null and the title gets
            // no RIGHT_OF rule, so it sits at the left edge. Over 15 characters: bold 14sp, single
            // line, ellipsized at the end, filling the parent.
            if (length > 15)
            {
                titleView = new TextView(context);
                titleView.setText(adData.getContent());
                titleView.setTypeface(boldTypeface);
                titleView.setTextColor(textColor);
                titleView.setTextSize(14F);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setSingleLine(true);
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (imageView != null || gifView != null)
                    titleParams.addRule(RIGHT_OF, 1);
                titleParams.setMargins(6, 6, 0, 0);
                titleView.setLayoutParams(titleParams);
                titleView.setId(2);
                addView(titleView);
            }
            else
            {
                titleView = new TextView(context);
                titleView.setText(adData.getContent());
                titleView.setTypeface(boldTypeface);
                titleView.setTextColor(textColor);
                titleView.setTextSize(16F);
                titleView.setSingleLine(true);
                // Short titles keep their natural width.
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (imageView != null || gifView != null)
                    titleParams.addRule(RIGHT_OF, 1);
                titleParams.setMargins(6, 6, 0, 0);
                titleView.setLayoutParams(titleParams);
                titleView.setId(2);
                addView(titleView);
            }
            // A 44x44 px spinner starts INVISIBLE. It is shown only while a click is being
            // handled.
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(44, 44);
            progressParams.setMargins(0, 0, 0, 0);
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(progressParams);
            progressBar.setVisibility(INVISIBLE);
            addView(progressBar);
            brandView = new TextView(context);
            brandView.setGravity(Gravity.RIGHT);
            brandView.setTypeface(regularTypeface);
            // Embedded banners take the brand color from ImpressionAdView, and applyTextColor
            // leaves it unchanged afterwards.
            if (this.embedded)
                brandView.setTextColor(ImpressionAdView.getTextColor());
            else
                brandView.setTextColor(textColor);
            brandView.setTextSize(10F);
            brandView.setText("示例广告平台");
            brandView.setId(3);

            RelativeLayout.LayoutParams brandParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // place the label near the bottom edge
            int spacing = (int) (2 * dip) + 2;

            // Top margin is screenHeight minus six spacings: with dip 1.5, spacing is (int)3 + 2 =
            // 5, so a screenHeight of 50 gives a top margin of 20.
            brandParams.setMargins(0, screenHeight - spacing * 6, 6, 6);
            brandParams.addRule(ALIGN_PARENT_RIGHT);
            brandView.setLayoutParams(brandParams);
            // brandView still exists without text, because onSizeChanged, applyTextColor and
            // setPressed use it either way.
            if (length > 0)
                addView(brandView);
        }
        // Runs after the views are built because applyTextColor writes to titleView and brandView.
        applyTextColor(Color.WHITE);//set text color to white for default
        // This class's override only stores the opaque color for the next onSizeChanged; it does
        // not paint the view.
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Returns null on a malformed URL, an IO error, an unknown Content-Length (-1), or a body
     * longer or shorter than declared. Only a complete read is stored in the image cache under
     * the same key as the constructor's lookup.
     */
    private synchronized byte[] downloadImage(String imageUrl)
    {
        // Same key rule as the constructor, so a saved download is found by the next hasImage
        // lookup.
        String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.lastIndexOf(".") > imageUrl.lastIndexOf("/") ? imageUrl.lastIndexOf(".") : imageUrl.length()).toLowerCase();
        byte result[] = null;
        //downloadFile
        URL url;
        try{
            url = new URL(imageUrl);
        }
        catch(MalformedURLException e){
            return result;
        }
        HttpURLConnection urlConnection = null;
        InputStream inputstream;
        byte data[];
        int contentLength;
        // Running count of body bytes received, compared with contentLength on each chunk and
        // after the loop.
        int offset = 0;
        try{
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            inputstream = urlConnection.getInputStream();
            contentLength = urlConnection.getContentLength();
            if(contentLength != -1)
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte buffer[] = new byte[512];
                do
                {
                    int read;
                    try{
                        read = inputstream.read(buffer);
                    }
                    catch(IOException e){
                        return result;
                    }
                    // read returns -1 at end of stream, which ends the loop normally.
                    if(read <= 0)
                        break;
                    // A chunk that would pass the declared length aborts at once: with
                    // contentLength 1000, offset 900 and read 200, 200 > 100 returns null.
                    if(read > contentLength - offset)
                        return result;
                    output.write(buffer, 0, read);
                    offset += read;
                } while(true);
                if(offset < contentLength)
                    return result;
                data = output.toByteArray();
                // Saved before returning so that later banners for the same URL load from the
                // cache instead of the network.
                imageCache.saveImage(imageName, data);
                return data;
            }
            result = null;
        }
        catch(IOException e){
            return result;
        }
        finally{
            // Disconnecting closes the stream too.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Recycles the background bitmaps and detaches the image drawables' callbacks, so the
     * drawables no longer reference the views.
     */
    public final void release()
    {
        recycleBitmaps();
        if (gifView != null && gifView.getBackground() != null)
        {
            gifView.getBackground().setCallback(null);
            gifView.setBackgroundDrawable(null);
        }
        if (imageView != null && imageView.getBackground() != null)
        {
            imageView.getBackground().setCallback(null);
            imageView.setBackgroundDrawable(null);
        }
    }

    /**
     * A recycled bitmap must not be drawn again, so each field is nulled and the caller has to set
     * a new background before the next draw, as onSizeChanged does.
     */
    private void recycleBitmaps()
    {
        if (normalBackground != null)
            ((BitmapDrawable)normalBackground).getBitmap().recycle();
        if (focusedBackground != null)
            ((BitmapDrawable)focusedBackground).getBitmap().recycle();
        if (pressedBackground != null)
            ((BitmapDrawable)pressedBackground).getBitmap().recycle();
        focusedBackground = null;
        pressedBackground = null;
        normalBackground = null;
        if (savedBackground != null)
            ((BitmapDrawable)savedBackground).getBitmap().recycle();
        savedBackground = null;
    }

    /**
     * Has no effect when the banner has no GIF or after stopGif.
     */
    public final void startGif()
    {
        if (gifView != null)
            gifView.start();

    }

    /**
     * Nulls gifView, so startGif, handleClick and release afterwards treat the banner as having no
     * GIF.
     */
    public final void stopGif()
    {
        if (gifView != null)
        {
            gifView.stop();
            if (gifView.getBackground() != null)
            {
                gifView.getBackground().setCallback(null);
                gifView.setBackgroundDrawable(null);
            }
            gifView = null;
        }
    }

    public final void applyTextColor(int pTextColor)
    {
        // ORing in 0xFF000000 forces full alpha: 0x00336699 becomes 0xFF336699.
        textColor = pTextColor | 0xFF000000;
        titleView.setTextColor(textColor);
        if (!embedded)
            brandView.setTextColor(textColor);
        postInvalidate();
    }

    public final void setBackgroundColor(int pBackgroundColor)
    {
        // Only stored, forced opaque as in applyTextColor; it shows up when onSizeChanged next
        // draws the backgrounds.
        backgroundColor = pBackgroundColor | 0xFF000000;
    }

    protected final AdItem getAdData()
    {
        return adData;
    }

    /**
     * In non-embedded mode, hides the brand label when the title, measured with the
     * title's own typeface and size, is wider than the view. Embedded banners always show it.
     */
    protected final void onSizeChanged(int width, int height, int changedWidth, int changedHeight)
    {
        super.onSizeChanged(width, height, changedWidth, changedHeight);
        // A non-embedded banner starts from the label's current state, so once the label is GONE
        // it stays hidden on later size changes: the measuring is skipped and GONE is applied
        // again below.
        int visibility = VISIBLE;
        if (!embedded)
            visibility = brandView.getVisibility();
        if (visibility == VISIBLE)
        {
            Typeface typeface = titleView.getTypeface();
            String content = adData.getContent();
            if (content != null)
            {
                Paint paint = new Paint();
                paint.setTypeface(typeface);
                paint.setTextSize(titleView.getTextSize());
                // For example, a title measuring 320 px in a 300 px wide banner hides the label.
                if (paint.measureText(content) > width)
                    visibility = GONE;
            }
        }
        brandView.setVisibility(VISIBLE);
        if (!embedded)
            brandView.setVisibility(visibility);
        // Bitmap.createBitmap rejects a zero width or height, so no backgrounds are built until
        // the view has a real size.
        if (width != 0 && height != 0 && !embedded)
        {
            Rect rect = new Rect(0, 0, width, height);
            // Old bitmaps are recycled first; setBackgroundDrawable below then replaces the
            // recycled background before anything is drawn.
            recycleBitmaps();
            normalBackground = createBackground(rect, Color.WHITE, backgroundColor);
            // The pressed state uses fixed ARGB constants instead of the banner's backgroundColor.
            pressedBackground = createBackground(rect, -1147097, -19456);
            focusedBackground = createBackground(rect, Color.WHITE, backgroundColor, true);
            setBackgroundDrawable(normalBackground);
        }
    }

    private Drawable createBackground(Rect rect, int fillColor, int gradientColor)
    {
        return createBackground(rect, fillColor, gradientColor, false);
    }

    /**
     * Fills rect with fillColor, paints the top 43.75% as a gradient from half-alpha to full
     * gradientColor and the rest as solid gradientColor. selected adds a rounded outline. Embedded
     * mode skips the fill and gradient.
     */
    private Drawable createBackground(Rect rect, int fillColor, int gradientColor, boolean selected)
    {
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!embedded)
        {
            Paint paint = new Paint();
            paint.setColor(fillColor);
            paint.setAntiAlias(true);
            canvas.drawRect(rect, paint);
            int colors[] = new int[2];
            colors[0] = Color.argb(0x7F, Color.red(gradientColor), Color.green(gradientColor), Color.blue(gradientColor));
            colors[1] = gradientColor;
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // Gradient/solid boundary: for a 48 px high rect at top 0, (int)(0.4375 * 48) = 21.
            int splitY = (int)(0.4375D * rect.height()) + rect.top;
            gradientDrawable.setBounds(rect.left, rect.top, rect.right, splitY);
            gradientDrawable.draw(canvas);
            Rect solidRect = new Rect(rect.left, splitY, rect.right, rect.bottom);
            Paint solidPaint = new Paint();
            solidPaint.setColor(gradientColor);
            canvas.drawRect(solidRect, solidPaint);
        }
        if (selected)
        {
            Paint outlinePaint = new Paint();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setColor(-1147097);
            outlinePaint.setStyle(Paint.Style.STROKE);
            // The stroke is centered on the path, so half of the 3 px outline falls outside the
            // bitmap edges.
            outlinePaint.setStrokeWidth(3F);
            outlinePaint.setPathEffect(new CornerPathEffect(3F));
            Path path = new Path();
            path.addRoundRect(new RectF(rect), 3F, 3F, Path.Direction.CW);
            canvas.drawPath(path, outlinePaint);
        }
        return new BitmapDrawable(bitmap);
    }

    /**
     * Called through AdItem.ClickListener; post runs the change on the view's UI thread.
     */
    @Override
    public final void onBeforeClick()
    {
        // Failures are swallowed.
        post(new Runnable(){
            public final void run(){
                try{
                    progressBar.setVisibility(VISIBLE);
                }
                catch(Exception e){}
            }
        });
    }

    @Override
    public final void onAfterClick()
    {
        // Hides the spinner, shows the GIF view again and clears animating, which lets presses
        // through once more.
        post(new Runnable(){
            public final void run(){
                try{
                    progressBar.setVisibility(INVISIBLE);
                    gifView.setVisibility(VISIBLE);
                    animating = false;
                }
                catch(Exception e){}
            }
        });
    }

    public final boolean onKeyDown(int keyCode, KeyEvent keyevent)
    {
        // Enter or D-pad center only shows the pressed state here; the click happens when the key
        // is released.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            setPressed(true);
        return super.onKeyDown(keyCode, keyevent);
    }

    public final boolean onKeyUp(int keyCode, KeyEvent keyevent)
    {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            handleClick();
        // Any key release clears the pressed state, not only the click keys.
        setPressed(false);
        return super.onKeyUp(keyCode, keyevent);
    }

    public final boolean dispatchTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            setPressed(true);
        }
        else
        {
            // Moving keeps the banner pressed only while the pointer lies within the
            // view's own box; touch coordinates are relative to the view.
            if (action == MotionEvent.ACTION_MOVE)
            {

                float x = event.getX();
                float y = event.getY();
                if (x < 0 || x > getWidth() || y < 0 || y > getHeight())
                    setPressed(false);
                else
                    setPressed(true);
            }
            else if (action == MotionEvent.ACTION_UP)
            {
                // A click fires only if the finger lifts while still pressed, meaning within the
                // view's box on the last move and not blocked by a running animation.
                if (isPressed())
                    handleClick();
                setPressed(false);
            }
            else if (action == MotionEvent.ACTION_CANCEL)
                setPressed(false);
        }
        // Passing the event to super keeps child views and the normal click handling working.
        return super.dispatchTouchEvent(event);
    }

    public final boolean dispatchTrackballEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            setPressed(true);
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // A trackball release clicks only when this view or a descendant has focus.
            if (hasFocus())
                handleClick();
            setPressed(false);
        }
        return super.onTrackballEvent(event);
    }

    protected final void onFocusChanged(boolean focused, int direction, Rect rect)
    {
        super.onFocusChanged(focused, direction, rect);
        // Embedded banners have no focused or normal bitmaps, so their background is left as it
        // is.
        if (!embedded)
        {
            if (focused)
                setBackgroundDrawable(focusedBackground);
            else
                setBackgroundDrawable(normalBackground);
        }
    }

    public final void setPressed(boolean pressed)
    {
        // During a click animation presses are ignored, so a second click cannot start until
        // animating is cleared.
        if (pressed && animating)
            return;
        // Acting only on a change keeps repeated setPressed(true) calls from ACTION_MOVE from
        // overwriting savedBackground with the pressed drawable.
        if (isPressed() != pressed)
        {
            int color = textColor;
            Drawable drawable;
            if (pressed)
            {
                // The pressed look uses the pressed bitmap and black text; on release the saved
                // background and textColor come back.
                savedBackground = getBackground();
                drawable = pressedBackground;
                color = Color.BLACK;
            }
            else
            {
                drawable = savedBackground;
            }
            setBackgroundDrawable(drawable);
            if (titleView != null)
                titleView.setTextColor(color);
            if (brandView != null)
                brandView.setTextColor(color);
            // super.setPressed updates isPressed(), which handleClick and the ACTION_UP branch
            // depend on.
            super.setPressed(pressed);
            invalidate();
        }
    }

    /**
     * Works only on a pressed banner. It clears the pressed look before checking animating, so the
     * background is restored even when a click is already in progress.
     */
    private void handleClick()
    {
        if (adData == null || !isPressed())
            return;
        setPressed(false);
        if (animating)
            return;
        animating = true;
        if (gifView != null || imageView != null)
        {
            AnimationSet animationSet = new AnimationSet(true);
            float pivotX = 20F;
            float pivotY = 20F;
            if (gifView != null)
            {
                pivotX = gifView.getWidth() / 2.0F;
                pivotY = gifView.getHeight() / 2.0F;
                gifView.stop();
            }
            if (imageView != null)
            {
                pivotX = imageView.getWidth() / 2.0F;
                pivotY = imageView.getHeight() / 2.0F;
            }
            // Grow from 1.0 to 1.2 over 200 ms, then shrink from 1.2 to 0.001 over 299 ms starting
            // at 200 ms, both about the image center; the shrink ends at 499 ms, just before the
            // 500 ms delayed open.
            ScaleAnimation growAnimation = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F, pivotX, pivotY);
            growAnimation.setDuration(200L);
            animationSet.addAnimation(growAnimation);
            ScaleAnimation shrinkAnimation = new ScaleAnimation(1.2F, 0.001F, 1.2F, 0.001F, pivotX, pivotY);
            shrinkAnimation.setDuration(299L);
            shrinkAnimation.setStartOffset(200L);
            shrinkAnimation.setAnimationListener(this);
            animationSet.addAnimation(shrinkAnimation);
            // After 500 ms the click URL opens and animating is cleared, so new presses count
            // again.
            postDelayed(new Runnable(){
                public final void run(){
                    adData.openClickUrl();
                    animating = false;
                }
            }, 500L);
            if (gifView != null)
                gifView.startAnimation(animationSet);
            if (imageView != null)
                imageView.startAnimation(animationSet);
        }
        else
        {
            // Without an image view there is no animation, so the URL opens immediately.
            adData.openClickUrl();
            animating = false;
        }
    }

    /**
     * The click proceeds through the delayed runnable in handleClick, so the animation callbacks
     * do nothing.
     */
    public final void onAnimationEnd(Animation animation)
    {
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
    }

}
