/*
 * Shows a single toggle button that starts or stops SwingService and keeps the on/off state in
 * private shared preferences, so the button label survives restarts of the activity. onCreate
 * loads the stored flag and labels the button; each click flips the flag, commits it and then
 * starts or stops the service. When starting, the activity passes the default display's width and
 * height as "Width" and "Height" extras, which the service reads in its onStart. An ad view is
 * placed at the bottom of the layout whose id is ly.
 */
package com.welvefen.swing.lover;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvefen.adlib_android.ImpressionAdView;
import com.welvefen.adlib_android.WelvefenAdView;

public class Swing extends Activity {
	private String tag="Swing";
	/**
	 * Name of the preferences file; SETTING_VALUE below is the boolean key inside it.
	 */
	public static final String SETTING_INFOS = "IsStart";  
    public static final String SETTING_VALUE = "Value";  
    private SharedPreferences settings; 
    private Button b_start,b_stop;

    /**
     * Boxed flag, set in onCreate before any click can read it; the comparisons with true and
     * false unbox it.
     */
    private Boolean isRunning;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main0);
        Log.v(tag,"onCreate");
        // Has to follow setContentView, because it looks up R.id.ly in the inflated layout.
        impressionadview();
        Toast.makeText(getBaseContext(), "欢迎使用本软件！\n使用说明：\n点击开始运行，每甩动一下手机，桌面切换一次。\n点击停止运行则会停止切换。",
                Toast.LENGTH_LONG).show();
        
        b_stop=(Button)findViewById(R.id.stop);
        b_stop.setOnClickListener(startStopListener);
        
        settings = getSharedPreferences(SETTING_INFOS, MODE_PRIVATE);  
        // Defaults to false on first launch. Writing the value straight back stores the key, so
        // later reads find it even before the first click.
        isRunning = settings.getBoolean(SETTING_VALUE, false);
        settings.edit().putBoolean(SETTING_VALUE, isRunning).commit();
       
        // The label names the action the next click performs: "start running" while stopped, "stop
        // running" while running.
        if(isRunning==false){
        	b_stop.setText("开始运行");
        	Toast.makeText(this, "软件未运行", Toast.LENGTH_SHORT).show();
        } else{
        	b_stop.setText("停止运行");
        	Toast.makeText(this, "软件已运行", Toast.LENGTH_SHORT).show();
        }
        
    }
    /**
     * Starts the service with the screen size, like the start branch of startStopListener, but
     * leaves the flag and the label unchanged.
     */
    private View.OnClickListener startListener=
		new View.OnClickListener(){
			public void onClick(View v){
    			Log.v(tag,"start button");
    			try{
    				Display display = getWindowManager().getDefaultDisplay();
        			int screenWidth=display.getWidth();
        			int screenHeight=display.getHeight();
        			Intent i = new Intent();
        			i.setClass(Swing.this, SwingService.class);
        			Bundle bundle=new Bundle();
        			bundle.putInt("Width",screenWidth);
        			bundle.putInt("Height", screenHeight);
        			i.putExtras(bundle);
        			startService(i);
    			}catch(Exception e){}
}};
    private View.OnClickListener startStopListener=
    		new View.OnClickListener(){
    			public void onClick(View v){
    				// Each branch flips and commits the flag before touching the service, so the
    				// stored state and the label agree with what the click asked for.
    				if(isRunning==true){
            			Log.v(tag,"stop button");
            			try{
            				isRunning=!isRunning;
            				settings.edit().putBoolean(SETTING_VALUE, isRunning).commit();
            				b_stop.setText("开始运行");
            				Toast.makeText(Swing.this, "软件未运行", Toast.LENGTH_SHORT).show();
            				Intent i = new Intent();
                			i.setClass(Swing.this, SwingService.class);
                			stopService(i);
            			}catch(Exception e){}
    				} else{
            			Log.v(tag,"start button");
            			try{
            				isRunning=!isRunning;
            				settings.edit().putBoolean(SETTING_VALUE, isRunning).commit();
            				b_stop.setText("停止运行");
            				Toast.makeText(Swing.this, "软件已运行", Toast.LENGTH_SHORT).show();
            				// Raw display size in pixels; the service doubles the width before
            				// scaling each picture.
            				Display display = getWindowManager().getDefaultDisplay();
                			int screenWidth=display.getWidth();
                			int screenHeight=display.getHeight();
                			Intent i = new Intent();
                			i.setClass(Swing.this, SwingService.class);
                			Bundle bundle=new Bundle();
                			bundle.putInt("Width",screenWidth);
                			bundle.putInt("Height", screenHeight);
                			i.putExtras(bundle);
                			startService(i);
            			}catch(Exception e){}
    				}
		}};


    /**
     * Centres a 320x48 dp ad horizontally along the bottom edge. For example, at density 2.0 on a
     * 720x1280 screen it is 640x96 px, with x = (720 - 640) >> 1 = 40 and y = 1280 - 96 = 1184.
     */
    private void impressionadview(){
    	RelativeLayout ly=(RelativeLayout)findViewById(R.id.ly);
    	DisplayMetrics dm = getResources().getDisplayMetrics(); 
	    double density = dm.density; 
	    int adWidth = (int)(320*density);
	    int adHeight = (int)(48*density);
	    int x = (dm.widthPixels - adWidth) >> 1; 
	    int y = dm.heightPixels - adHeight; 
    	ImpressionAdView.show(this,ly, x, y, -1,false,20); 
    }
    /**
     * Adds an ad view as wide as its parent and as tall as its content to the ly layout.
     */
    private void woobooadview(){
        WelvefenAdView ad = new WelvefenAdView(this, "YOUR_WELVEFEN_APP_ID", -1, Color.BLACK,false,20);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        ad.setLayoutParams(params);  
        RelativeLayout ly=(RelativeLayout)findViewById(R.id.ly);

        ly.addView(ad);
    }
}
