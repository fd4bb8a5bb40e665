/*
 * Background service that watches the accelerometer and, at the end of each shake, switches to the
 * next of seven pictures and sets it as the wallpaper while playing a short sound. onStart takes
 * the screen size from the starting intent and registers the sensor listener; onDestroy
 * unregisters it. The sensor callback advances the shared index now, builds the scaled bitmap into
 * the wallpaper field and starts a ChangeThread. That thread plays the raw water sound and then
 * hands the field's bitmap to setWallpaper.
 */
package com.welvefen.swing.lover;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class SwingService  extends Service{
	/**
	 * After onStart this holds twice the display width.
	 */
	int screenWidth;
    int screenHeight;
    Bitmap wallpaper;
    private SensorManager sensorManager;
    private String tag="SwingService";
    /**
     * Starts at 0 and is advanced before the first use, so the first shake shows bg2, and bg1
     * appears only after the index wraps.
     */
    private int now;
    private static final int[] bg={R.drawable.bg1,
    	R.drawable.bg2,R.drawable.bg3,R.drawable.bg4,R.drawable.bg5,R.drawable.bg6,
    	R.drawable.bg7};
    protected static final int NUM_OF_PICTURES =7;
    
    @Override
    public void onCreate(){
    	Log.v(tag,"onCreate");
    	super.onCreate();
    	sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
    }
    @Override
    public void onStart(Intent intent,int startid){
    	Log.v(tag,"onStart");
    	screenWidth=intent.getExtras().getInt("Width");
    	screenHeight=intent.getExtras().getInt("Height");
    	// The target is twice the screen width at full screen height; a 480x800 display gives
    	// 960x800.
    	screenWidth=screenWidth*2;
    	Log.v(tag,"onStart "+screenWidth+"   "+screenHeight);
        sensorManager.registerListener(mSensorListener, 
                SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_NORMAL);

    }
    @Override
    public void onDestroy(){
    	 Log.v(tag,"onDestroy");
         // Stops the shake callbacks, so after stopService no further wallpaper changes are
         // started.
         sensorManager.unregisterListener(mSensorListener);
         super.onDestroy();
    	
    }
    @Override
    public IBinder onBind(Intent intent){
    	Log.v(tag,"onBind");
        // Binding is not offered; the service runs only through startService and stopService.
        return null;
    }


    private final SensorListener mSensorListener = new SensorListener() {
    // Magnitude of the previous reading in units of g; it starts at 0.
    private float previousAcceleration ;
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
		 

	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
         double appliedAcceleration = 0.0;
         double forceThreshold = 1.5;
     
         if(sensor==SensorManager.SENSOR_ACCELEROMETER){
       	  final float xChange = values[SensorManager.DATA_X];
       	  final float yChange = values[SensorManager.DATA_Y];
       	  final float zChange = values[SensorManager.DATA_Z];
       	  
       	   appliedAcceleration += Math.pow(xChange/SensorManager.GRAVITY_EARTH,2);
           appliedAcceleration += Math.pow(yChange/SensorManager.GRAVITY_EARTH,2);
          
           // Total acceleration in g. At rest (0, 0, 9.81) gives 1.0. A reading of (14, 5, 9.81)
           // gives sqrt(2.04 + 0.26 + 1.0) ≈ 1.82, which is above the 1.5 threshold.
           appliedAcceleration = Math.sqrt(appliedAcceleration+Math.pow(zChange/SensorManager.GRAVITY_EARTH,2));
           
           // a shake ends when the total force drops back below the threshold
           if(appliedAcceleration < forceThreshold  && previousAcceleration > forceThreshold)
           {
        	   Log.v(tag,"onSensorListener 0");
        	   
               // Wraps through 0..6. NUM_OF_PICTURES must equal the length of bg.
               now=(now+1)%NUM_OF_PICTURES;
               // The bitmap is built here, before the worker starts. The worker reads it from the
               // wallpaper field.
               wallpaper=getbmp();
               new Thread(new ChangeThread()).start();
           }
           // Stored after the test, so each reading is compared with the one just before it.
           previousAcceleration = (float) appliedAcceleration;
       	 
       }
	}
};
    
    /**
     * Scales the current picture to screenWidth x screenHeight with filtering. A 320x480 drawable
     * with a 960x800 target gives sw = 3.0 and sh ≈ 1.67.
     */
    private Bitmap getbmp(){
        Bitmap b=((BitmapDrawable)getResources().getDrawable(bg[now])).getBitmap();
        int bg_width = b.getWidth();
        int bg_height = b.getHeight(); 
        Log.v(tag,bg_width+"  "+bg_height);
        float sw=(float)screenWidth/bg_width;
        float sh=(float)screenHeight/bg_height;
        Matrix matrix = new Matrix();
        matrix.postScale(sw, sh);
        return Bitmap.createBitmap(b, 0, 0, bg_width, bg_height, matrix, true);

    }

    private class ChangeThread implements Runnable{
        public void run(){
      	
            Log.v(tag,"ChangeThread "+now+" number of pictures");

            try{
            		MediaPlayer mPlayer = new MediaPlayer();
	            	AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.water);
	            	mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	            	// Each shake gets its own player, released once the sound has played.
	            	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
	            		public void onCompletion(MediaPlayer mp){
	            			mp.release();
	            		}
	            	});
		            // Closing is allowed once setDataSource has returned, since the player no
		            // longer needs the caller's descriptor.
		            fd.close();
		            // prepare() blocks until the sound is ready, which is acceptable off the
		            // sensor thread.
		            mPlayer.prepare();
		            mPlayer.start();
            	// Runs after playback has started; an IOException from either the sound setup or
            	// setWallpaper ends up in the same catch.
            	getBaseContext().setWallpaper(wallpaper);
            	 
            }catch(IOException e){
        		e.printStackTrace();
        	}

         }
    }
}
