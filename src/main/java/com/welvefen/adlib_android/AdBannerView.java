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

/**
 * Banner cell that lays out an ad image (id 1), a title (id 2) and a brand label (id 3) over a
 * hidden progress bar. It tracks press and focus visuals itself, and on click it plays a scale
 * animation before opening the ad's click URL.
 */
final class AdBannerView extends RelativeLayout implements Animation.AnimationListener, com.welvefen.adlib_android.AdItem.ClickListener
{
    private static final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private static final Typeface regularTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    private AdImageDatabase imageCache;
    private AdItem adData;
    private TextView titleView;
    private TextView brandView;
    private int backgroundColor;
    private int textColor;
    private Drawable normalBackground;
    private Drawable pressedBackground;
    private Drawable focusedBackground;
    private Drawable savedBackground;
    private ProgressBar progressBar;
    private boolean animating;
    private boolean embedded;
    private AnimatedAdView gifView;
    private ImageView imageView;

    public AdBannerView(AdItem adData, final Context context, boolean embedded, int screenWidth, int screenHeight, double dip)
    {
        super(context);

        // Default to opaque black and white. The constructor ends by reapplying white text and a
        // black background.
        backgroundColor = 0xFF000000;
        textColor = 0xFFFFFFFF;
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
            // Content length drives the layout. At 0 the image has no margins and the brand label
            // is never added. Above 15 the title fills the parent at 14sp with an ellipsis.
            // Otherwise it wraps at 16sp.
            int length = adData.getContent().length();
            try
            {
                // Any exception in this block is swallowed, so the banner still gets its title and
                // label, just without an image.
                String s = adData.getImageUrl();
                if (s != null)
                {
                    Bitmap bitmap = null;
                    if (s.length() == 0)
                    {
                        InputStream logo = getContext().getAssets().open("telead_logo.png");
                        bitmap = BitmapFactory.decodeStream(logo);
                        logo.close();
                    }
                    else
                    {
                        String imageName = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf(".") > s.lastIndexOf("/") ? s.lastIndexOf(".") : s.length()).toLowerCase();
                        if (imageCache.hasImage(imageName))
                        {
                            byte[] cachedBytes = imageCache.loadImage(imageName);
                            inputstream = new ByteArrayInputStream(cachedBytes);
                            bitmap = BitmapFactory.decodeStream(inputstream);
                        }
                        else
                        {
                            byte downloadedBytes[] = downloadImage(s);
                            if (downloadedBytes != null)
                            {
                                inputstream = new ByteArrayInputStream(downloadedBytes);
                                bitmap = BitmapFactory.decodeStream(inputstream);
                            }
                        }
                    }
                    // A failed download or decode falls back to the bundled logo.
                    if (bitmap == null)//use default logo
                    {
                        InputStream logo = getContext().getAssets().open("telead_logo.png");
                        bitmap = BitmapFactory.decodeStream(logo);
                        logo.close();
                    }

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // The bitmap's pixel size is scaled by dip. For example, a 48x48 bitmap at dip
                    // 1.5 becomes 72x72.
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int)(width * dip), (int)(height * dip));
                    if (length <= 0)//no text
                        imageParams.setMargins(0, 0, 0, 0);
                    else if (this.embedded)
                        imageParams.setMargins(1, 1, 0, 2);
                    else
                        imageParams.setMargins(4, 4, 0, 4);
                    // Rule 9 is ALIGN_PARENT_LEFT.
                    imageParams.addRule(9);
                    // GIF detection only matches the URL substring in all-lower or all-upper case.
                    if (s.contains(".gif") || s.contains(".GIF"))//check Gif
                    {
                        // BitmapFactory has read part of the stream, so the decoder starts over.
                        inputstream.reset();
                        gifView = new AnimatedAdView(context, inputstream);
                        gifView.setLayoutParams(imageParams);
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
                if (inputstream != null)
                    try
                    {
                        inputstream.close();
                    }
                    catch(IOException e){}
            }
            if (length > 15)
            {
                titleView = new TextView(context);
                titleView.setText(adData.getContent());
                titleView.setTypeface(boldTypeface);
                titleView.setTextColor(textColor);
                titleView.setTextSize(14F);
                TextUtils.TruncateAt truncateAt = android.text.TextUtils.TruncateAt.END;
                titleView.setEllipsize(truncateAt);
                titleView.setSingleLine(true);
                // -1 is MATCH_PARENT for both dimensions.
                android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(-1, -1);
                if (imageView != null || gifView != null)
                    titleParams.addRule(1, 1);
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
                // -2 is WRAP_CONTENT, so short titles keep their natural width.
                android.widget.RelativeLayout.LayoutParams titleParams = new android.widget.RelativeLayout.LayoutParams(-2, -2);
                if (imageView != null || gifView != null)
                    titleParams.addRule(1, 1);
                titleParams.setMargins(6, 6, 0, 0);
                titleView.setLayoutParams(titleParams);
                titleView.setId(2);
                addView(titleView);
            }
            // A 44x44 px spinner starts INVISIBLE (4). It is shown only while a click is being
            // handled.
            android.widget.RelativeLayout.LayoutParams progressParams = new android.widget.RelativeLayout.LayoutParams(44, 44);
            progressParams.setMargins(0, 0, 0, 0);
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(progressParams);
            progressBar.setVisibility(4);
            addView(progressBar);
            brandView = new TextView(context);
            // Gravity 5 is RIGHT.
            brandView.setGravity(5);
            brandView.setTypeface(regularTypeface);
            // Embedded banners take the label color from ImpressionAdView. Later calls to
            // applyTextColor leave it alone.
            if (this.embedded)
                brandView.setTextColor(ImpressionAdView.getTextColor());
            else
                brandView.setTextColor(textColor);
            brandView.setTextSize(10F);
            brandView.setText("示例广告平台");
            brandView.setId(3);

            android.widget.RelativeLayout.LayoutParams layoutparamsYC = new android.widget.RelativeLayout.LayoutParams(-2, -2);

            // place the label near the bottom edge
            int iDis = (int) (2 * dip) + 2;

            layoutparamsYC.setMargins(0, screenHeight - iDis * 6, 6, 6);
            // Rule 11 is ALIGN_PARENT_RIGHT.
            layoutparamsYC.addRule(11);
            brandView.setLayoutParams(layoutparamsYC);
            if (length > 0)
                addView(brandView);
        }
        applyTextColor(0xFFFFFFFF);//set text color to white for default
        setBackgroundColor(0xFF000000);
    }

    /**
     * Returns null on a malformed URL, an IO error, an unknown Content-Length (-1), or a body
     * longer or shorter than declared. Only a complete read is stored in the image cache under
     * the same key as the constructor's lookup.
     */
    private synchronized byte[] downloadImage(String s)
    {
        String imageName = s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf(".") > s.lastIndexOf("/") ? s.lastIndexOf(".") : s.length()).toLowerCase();
        byte result[] = null;
        //downloadFile
        URL url;
        try{
            url = new URL(s);
        }
        catch(MalformedURLException e){
            return result;
        }
        HttpURLConnection urlconnection = null;
        InputStream inputstream;
        byte data[];
        int contentLength;
        int offset = 0;
        try{
            urlconnection = (HttpURLConnection)url.openConnection();
            urlconnection.setDoInput(true);
            urlconnection.connect();
            inputstream = urlconnection.getInputStream();
            contentLength = urlconnection.getContentLength();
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
                    if(read <= 0)
                        break;
                    // Stop once the server sends more bytes than it announced, so an oversized
                    // body is never cached.
                    if(read > contentLength - offset)
                        return result;
                    output.write(buffer, 0, read);
                    offset += read;
                } while(true);
                if(offset < contentLength)
                    return result;
                data = output.toByteArray();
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
            if(urlconnection != null)
                urlconnection.disconnect();
        }
        return result;
    }

    /**
     * Frees the generated background bitmaps and detaches the image drawables' callbacks, so they
     * no longer reference this view.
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
     * Every background here was built by createBackground, which is why the casts to
     * BitmapDrawable hold. The fields are nulled so a later call recycles nothing twice.
     */
    private void recycleBitmaps()
    {
        if (normalBackground != null)
            ((android.graphics.drawable.BitmapDrawable)normalBackground).getBitmap().recycle();
        if (focusedBackground != null)
            ((android.graphics.drawable.BitmapDrawable)focusedBackground).getBitmap().recycle();
        if (pressedBackground != null)
            ((android.graphics.drawable.BitmapDrawable)pressedBackground).getBitmap().recycle();
        focusedBackground = null;
        pressedBackground = null;
        normalBackground = null;
        if (savedBackground != null)
            ((android.graphics.drawable.BitmapDrawable)savedBackground).getBitmap().recycle();
        savedBackground = null;
    }

    public final void startGif()
    {
        if (gifView != null)
            gifView.start();

    }

    /**
     * After this gifView is null, so startGif does nothing and click animation falls back to the
     * static image or none.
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
        // Alpha is forced to opaque. For example, 0x336699 becomes 0xFF336699.
        textColor = pTextColor | 0xFF000000;
        titleView.setTextColor(textColor);
        if (!embedded)
            brandView.setTextColor(textColor);
        postInvalidate();
    }

    public final void setBackgroundColor(int pBackgroundColor)
    {
        // Only stored here. It takes effect when onSizeChanged next rebuilds the background
        // bitmaps.
        backgroundColor = pBackgroundColor | 0xFF000000;
    }

    protected final AdItem getAdData()
    {
        return adData;
    }

    /**
     * In non-embedded mode, hides the brand label (8 is GONE) when the title, measured with the
     * title's own typeface and size, is wider than the view. Embedded banners always show it.
     */
    protected final void onSizeChanged(int width, int height, int changedWidth, int changedHeight)
    {
        super.onSizeChanged(width, height, changedWidth, changedHeight);
        int visibilty = 0;
        if (!embedded)
            visibilty = brandView.getVisibility();
        if (visibilty == 0)
        {
            android.graphics.Typeface typeface = titleView.getTypeface();
            String s = adData.getContent();
            if (s != null)
            {
                Paint paint = new Paint();
                paint.setTypeface(typeface);
                paint.setTextSize(titleView.getTextSize());
                if (paint.measureText(s) > (float)width)
                    visibilty = 8;
            }
        }
        brandView.setVisibility(0);
        if (!embedded)
            brandView.setVisibility(visibilty);
        // Backgrounds are rebuilt per size, and a zero width or height is skipped because no
        // bitmap can be created for it.
        if (width != 0 && height != 0 && !embedded)
        {
            android.graphics.Rect rect = new Rect(0, 0, width, height);
            recycleBitmaps();
            normalBackground = createBackground(rect, -1, backgroundColor);
            pressedBackground = createBackground(rect, -1147097, -19456);
            focusedBackground = createBackground(rect, -1, backgroundColor, true);
            setBackgroundDrawable(normalBackground);
        }
    }

    private Drawable createBackground(android.graphics.Rect rect, int fillColor, int gradientColor)
    {
        return createBackground(rect, fillColor, gradientColor, false);
    }

    /**
     * Paints a bitmap the size of rect. When not embedded, the top 43.75% is a gradient from the
     * half-alpha gradient color to the full color, and the rest is solid. For example, height 48
     * puts the split at y=21. "selected" adds a 3px rounded outline.
     */
    private Drawable createBackground(android.graphics.Rect rect, int fillColor, int gradientColor, boolean selected)
    {
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), android.graphics.Bitmap.Config.ARGB_8888);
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
            GradientDrawable gradientdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            int i = (int)(0.4375D * (double)rect.height()) + rect.top;
            gradientdrawable.setBounds(rect.left, rect.top, rect.right, i);
            gradientdrawable.draw(canvas);
            android.graphics.Rect rect1 = new Rect(rect.left, i, rect.right, rect.bottom);
            Paint paint1 = new Paint();
            paint1.setColor(gradientColor);
            canvas.drawRect(rect1, paint1);
        }
        if (selected)
        {
            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setColor(-1147097);
            paint2.setStyle(android.graphics.Paint.Style.STROKE);
            paint2.setStrokeWidth(3F);
            paint2.setPathEffect(new CornerPathEffect(3F));
            Path path = new Path();
            path.addRoundRect(new RectF(rect), 3F, 3F, Path.Direction.CW);
            canvas.drawPath(path, paint2);
        }
        return new BitmapDrawable(bitmap);
    }

    @Override
    public final void onBeforeClick()
    {
        // The Thread is only used as a Runnable posted to the UI thread and is never started.
        // Failures are swallowed.
        post(new Thread(){
            public final void run(){
                try{
                    progressBar.setVisibility(0);
                }
                catch(Exception e){}
            }
        });
    }

    @Override
    public final void onAfterClick()
    {
        post(new Thread(){
            public final void run(){
                try{
                    progressBar.setVisibility(4);
                    gifView.setVisibility(0);
                    animating = false;
                }
                catch(Exception e){}
            }
        });
    }

    public final boolean onKeyDown(int keyCode, KeyEvent keyevent)
    {
        // ENTER and DPAD_CENTER press the banner. The click happens on key up, and only if the
        // banner is still pressed then.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            setPressed(true);
        return super.onKeyDown(keyCode, keyevent);
    }

    public final boolean onKeyUp(int keyCode, KeyEvent keyevent)
    {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
            handleClick();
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
                int left = 0;
                int top = 0;
                int right = getWidth();
                int bottom = getHeight();
                if ((float)left > x || (float)right < x || (float)top > y || (float)bottom < y)
                    setPressed(false);
                else
                    setPressed(true);
            }
            else if (action == MotionEvent.ACTION_UP)
            {
                // A release counts as a click only if the touch is still pressed, so sliding off
                // and back cancels nothing but sliding off and releasing does.
                if (isPressed())
                    handleClick();
                setPressed(false);
            }
            else if (action == MotionEvent.ACTION_CANCEL)
                setPressed(false);
        }
        return super.dispatchTouchEvent(event);
    }

    public final boolean dispatchTrackballEvent(MotionEvent motionevent)
    {
        if (motionevent.getAction() == MotionEvent.ACTION_DOWN)
            setPressed(true);
        else if (motionevent.getAction() == MotionEvent.ACTION_UP)
        {
            // A trackball press clicks only while this view has focus.
            if (hasFocus())
                handleClick();
            setPressed(false);
        }
        return super.onTrackballEvent(motionevent);
    }

    protected final void onFocusChanged(boolean focused, int direction, android.graphics.Rect rect)
    {
        super.onFocusChanged(focused, direction, rect);
        if (!embedded)
        {
            if (focused)
                setBackgroundDrawable(focusedBackground);
            else
                setBackgroundDrawable(normalBackground);
        }
    }

    /**
     * Press is refused during the click animation. Pressing saves the current background and turns
     * text black. Releasing restores the saved background and textColor. Repeated calls with the
     * same state do nothing.
     */
    public final void setPressed(boolean pressed)
    {
        if (pressed && animating)
            return;
        if (isPressed() != pressed)
        {
            int i = textColor;
            Drawable drawable;
            if (pressed)
            {
                savedBackground = getBackground();
                drawable = pressedBackground;
                i = 0xFF000000;
            }
            else
            {
                drawable = savedBackground;
            }
            setBackgroundDrawable(drawable);
            if (titleView != null)
                titleView.setTextColor(i);
            if (brandView != null)
                brandView.setTextColor(i);
            super.setPressed(pressed);
            invalidate();
        }
    }

    /**
     * The `animating` flag blocks repeat clicks until the delayed URL open runs.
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
            AnimationSet animationset = new AnimationSet(true);
            // The pivot defaults to 20,20 and moves to the image's centre when an image view
            // exists.
            float f = 20F;
            float f1 = 20F;
            if (gifView != null)
            {
                f = (float)gifView.getWidth() / 2.0F;
                f1 = (float)gifView.getHeight() / 2.0F;
                gifView.stop();
            }
            if (imageView != null)
            {
                f = (float)imageView.getWidth() / 2.0F;
                f1 = (float)imageView.getHeight() / 2.0F;
            }
            // Grows to 1.2x over 200 ms, then shrinks to near zero over 299 ms starting at 200 ms.
            // That ends at about 499 ms, just before the URL opens at 500 ms.
            ScaleAnimation scaleanimation = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F, f, f1);
            scaleanimation.setDuration(200L);
            animationset.addAnimation(scaleanimation);
            ScaleAnimation scaleanimation1 = new ScaleAnimation(1.2F, 0.001F, 1.2F, 0.001F, f, f1);
            scaleanimation1.setDuration(299L);
            scaleanimation1.setStartOffset(200L);
            scaleanimation1.setAnimationListener(this);
            animationset.addAnimation(scaleanimation1);
            postDelayed(new Thread(){
                public final void run(){
                    adData.openClickUrl();
                    animating = false;
                }
            }, 500L);
            if (gifView != null)
                gifView.startAnimation(animationset);
            if (imageView != null)
                imageView.startAnimation(animationset);
        }
        else
        {
            // With no image there is nothing to animate, so the URL opens at once.
            adData.openClickUrl();
            animating = false;
        }
    }

    /**
     * Click completion is driven by the 500 ms postDelayed call, not by these callbacks.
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
