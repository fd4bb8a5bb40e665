/*
 * Shows an animated GIF from a stream: GifDecoder decodes it up front, then a background thread
 * asks for a redraw every 400 ms. Each onDraw paints the current frame and advances to the next,
 * so the animation moves on with each redraw request. start stops any earlier thread before it
 * begins a new one.
 */
package com.welvefen.adlib_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.InputStream;

public final class AnimatedAdView extends View implements Runnable {

	private GifDecoder frames = null;
    private Bitmap currentFrame = null;
    private Paint paint = new Paint();
    private int frameCount;
    /**
     * These fields are volatile because the UI thread writes them while the animation thread reads
     * them in its loop.
     */
    private volatile boolean running = true;
    private volatile Thread animThread = null;
    
	public AnimatedAdView(Context context, InputStream is) {
		super(context);
	    frames = new GifDecoder();
		frames.read(is);
		frameCount = frames.getFrameCount();
		currentFrame = frames.getFrame(0);	
	}
	public final void start() {
		stop();
		if (currentFrame != null && frameCount > 0) {
			animThread = new Thread(this);
			running = true;
			animThread.start();
		}
	}
	
	public final void stop() {
		if (animThread != null) {
			running = false;
			animThread.interrupt();
			animThread = null;
		}
	}
	@Override
	protected final void onDraw(Canvas canvas) {

		//画图片
		if(currentFrame != null) {
	        canvas.drawBitmap(currentFrame, 0, 0, paint);
			// Because the frame advances inside onDraw, any extra redraw from the system also
			// moves the animation forward.
			currentFrame = frames.nextFrame();
		}

	}
	@Override
	public final void run() {
		// A thread that a later start replaced ends, even though running is true again.
		while (running && animThread == Thread.currentThread()) {
	        try {
	            postInvalidate();
	            Thread.sleep(400);
	        } catch (Exception e) {
	        }			
		}
	}

}
