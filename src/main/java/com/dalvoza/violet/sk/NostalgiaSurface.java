/*
 * Bridges an Android OpenGL view to a native engine. The view is its own renderer, so the
 * GL-thread callbacks for surface creation, resize and drawing go straight to native init, resize
 * and render calls, while lifecycle, touch and purchase events are forwarded through the other
 * native methods. Static entry points give callers sound through a shared SoundPool and
 * MediaPlayer, text rasterized into RGBA byte arrays, purchase selection, web links, an exit
 * dialog, and keypad and banner toggles. A constructor must run first, because it stores the
 * static context and builds the sound pool that the static methods rely on. Music survives pause
 * and resume through m_nCurrentSound, which onResume uses to recreate the player that onPause
 * released.
 */
package com.dalvoza.violet.sk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalvoza.violet.twigb.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// GLSurfaceView for OpenGL.
class NostalgiaSurface extends GLSurfaceView implements GLSurfaceView.Renderer
{
    // Interface to native code
    private native void nativeInit();
    private native void nativeDestroy();
    private native void nativeResize(int width, int height);
    private native void nativeRender(float elapsedTime);
    private native void nativeEvent1(int type, int x, int y);
    /**
     * onTouchEvent uses the last two ints in two ways. Press and release pass the pointer index (0
     * or 1) and the count 2. Move passes the second pointer's x and y.
     */
    private native void nativeEvent2(int type, int x1, int y1, int x2, int y2);
    private native void nativePause();
    private native void nativeResume();
    private native void nativeUserEvent(int type, int param1, int param2);
    /**
     * Public, unlike the other native methods, so code outside this class can hand text bytes to
     * the native side.
     */
    public native void nativeIMEText (byte[] str);
    private native void nativeNetRecv(byte[] buf, int idx);
 
    // Event constants (these must match the constants in app code)
    private final int MU_POINTER_PRESS_EVENT = 0x03;
    private final int MU_POINTER_RELEASE_EVENT = 0x04;
    private final int MU_POINTER_MOVE_EVENT = 0x05;
    private final int MU_POINTER_MPRESS_EVENT = 0x06;
    private final int MU_POINTER_MRELEASE_EVENT = 0x07;
    private final int MU_POINTER_MMOVE_EVENT = 0x08;
    private final int MU_ACCELERATION_EVENT = 0x09;
    /**
     * Sent through nativeUserEvent by onPurchase, with the product id as the first parameter.
     */
    private final int MU_SUCCESS_BUY_EVENT = 10000;
    /**
     * Static, so each constructor overwrites it and the newest surface's context is the one every
     * static helper uses. mu_buyItem, exitActivity and Android_BANNER cast it to VioletActivity,
     * so it must be that activity.
     */
    private static Context context;
    // FPS
    private float m_FPS_framesThisSecond    = 0;
    private float m_estFramesPerSecond      = 0;
    private long  m_FPS_lastSecondStart     = System.currentTimeMillis();
    private long  m_lastUpdateTime          = System.currentTimeMillis();

    // Multi Mouse
    private int[] m_mouse_point             = new int[2];
    private int[] m_mouse_point2             = new int[2];

    // Lifecycle counters
    int resumeCount = 0;
    int surfaceChangedCount = 0;
    int surfaceCreatedCount = 0;
    /**
     * Set to 0 by the constructors and onResume and to 2 by onPause. In the code shown it is
     * otherwise only logged.
     */
    int isPause = 0;
 
    // Constructor
    public NostalgiaSurface(Context context)
    {
        super(context);
 
        // Set the renderer
        setRenderer(this);
 
        // Need focus for key input
        requestFocus();
        setFocusableInTouchMode(true);
 
        // RGBA8888 config with a 16-bit depth buffer
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
 
        // Store context
        this.context = context;
        Log.d("NostalgiaSurface", "START");
        isPause = 0;
        // initSound calls context.getSystemService, so it has to come after the static context is
        // stored.
        initSound();
        // setRenderMode needs the GL thread that setRenderer starts, so it stays after it. In
        // WHEN_DIRTY mode, onDrawFrame runs only when a render is requested or the surface is
        // created or resized.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
 
    // Constructor
    public NostalgiaSurface(Context context, AttributeSet attributes)
    {
        super(context, attributes);
 
        // Set the renderer
        setRenderer(this);
 
        // Need focus for key input
        requestFocus();
        setFocusableInTouchMode(true);
 
        // Store context
        this.context = context;
        // Resets the lifecycle counters that onSurfaceChanged and onSurfaceCreated log.
        resumeCount = surfaceChangedCount = surfaceCreatedCount = 0;
        Log.d("NostalgiaSurface", "START WITH ATTR");
        isPause = 0;
        initSound();
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
 
    @Override
    public void onPause()
    {
    	Log.d("NostalgiaSurface", "onPause");
        nativePause();
 
        // The music player is released here, but m_nCurrentSound is left set, so onResume can
        // recreate and restart the same track.
        isPause = 2;
        if(m_mediaPlayer != null) {
        	if(m_mediaPlayer.isPlaying()) {
                m_mediaPlayer.stop();
        	}
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }

    /**
     * Posts to VioletActivity.handler so that startActivity runs on that handler's thread. The
     * link opens through an ACTION_VIEW intent on the static context.
     */
    public static void Port_FaceBook(){
    	VioletActivity.handler.post(new Runnable() {  
            public void run() { 
            	Uri url = Uri.parse("http://www.facebook.com/example"); 
            	
    	        Intent intent = new Intent(Intent.ACTION_VIEW,url);
    	        context.startActivity(intent);
            }
    	});
    }
    
    public static void Port_twitter(){
    	VioletActivity.handler.post(new Runnable() {  
            public void run() { 
            	Uri url = Uri.parse("http://www.facebook.com"); 
            	
    	        Intent intent = new Intent(Intent.ACTION_VIEW,url);
    	        context.startActivity(intent);
            }
    	});
    }
    public void onPurchase(int a_pid){

		Log.d("DEV-APP", "onPurchase : " + a_pid);
		// The product id goes in the first parameter and the second is 0.
		nativeUserEvent(MU_SUCCESS_BUY_EVENT, a_pid, 0);
	}
    
    /**
     * Stops music, then releases the shared SoundPool and clears the static sound references.
     * After this, mu_sndPlay needs a new pool, which only initSound, run from a constructor,
     * creates.
     */
    public void onDestroy()
    {
        Log.d("NostalgiaSurface", "onDestroy");
        mu_sndStopBackground("");
        m_soundPool.release();
        m_soundPool = null;
        audioManager = null;
        m_mediaPlayer = null;
    }

    /**
     * Accelerometer values are ignored and nothing reaches native code.
     */
    public void onSensorChanged(float[] accelValues)
    {
    }

    // OpenGL - On Resume
    @Override
    public void onResume()
    {
        Log.d("NostalgiaSurface", "onResume : " + isPause);
        nativeResume();
 
        // Need to init the last update time / fps time
        m_lastUpdateTime = System.currentTimeMillis();
        m_FPS_lastSecondStart = System.currentTimeMillis();
        m_FPS_framesThisSecond = 0;
        // The lifecycle counters only count calls for the logs.
        resumeCount++;

        isPause = 0;
        // A nonzero value means a track was set by mu_sndPlayBackground and not cleared by
        // mu_sndStopBackground, so the same resource is reloaded and looped from its start.
        if(m_nCurrentSound != 0) {
        	m_mediaPlayer = MediaPlayer.create(context, m_nCurrentSound);
        	m_mediaPlayer.setLooping(true);
        	m_mediaPlayer.start();
        }
    }
    
    @Override
    public void onDrawFrame(GL10 glUnused)
    {
    	// VioletActivity.m_nSync works as a busy flag. While it is 1 the frame is skipped and only
    	// logged; otherwise it is held at 1 for the whole native render so any other code that
    	// reads it sees a render in progress.
    	if(VioletActivity.m_nSync == 1) {
    		Log.d("onDrawFrame", "m_nSync:" + VioletActivity.m_nSync);
    	} else {
	        synchronized(this) {
	        	// The synchronized block serializes this render with any other block that locks on
	        	// this surface. The fixed value 15 is passed in place of measured time, and the
	        	// timing fields are not consulted.
	        	VioletActivity.m_nSync = 1;
	            // Render the frame with a fixed step
	            nativeRender(15);
	        	VioletActivity.m_nSync = 0;
	        }
    	}
    }
    
    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height)
    {
        // Save the new size and re-init
        nativeResize(width, height);
        // Runs on the GL thread after nativeResize has received the new pixel size. The counters
        // only feed the log line.
        surfaceChangedCount++;

        Log.d("onSurfaceChanged", ":" + resumeCount + "," + surfaceChangedCount + "," + surfaceCreatedCount);
        
    }
    
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig arg1)
    {
    	surfaceCreatedCount++;
        // Called whenever GLSurfaceView creates or recreates the EGL context, so native GL setup
        // runs again after a context loss.
        nativeInit();
        
        Log.d("onSurfaceCreated", ":" + resumeCount + "," + surfaceChangedCount + "," + surfaceCreatedCount);
        
    }

    /**
     * Not a GLSurfaceView override, so it runs only if some caller invokes it, and then it only
     * logs the counters.
     */
    public void onSurfaceLost()
    {
    	Log.d("onSurfaceLost", ":" + resumeCount + "," + surfaceChangedCount + "," + surfaceCreatedCount);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
    	// Volume keys change the music stream and show the system volume panel. Returning true
    	// consumes them, and any other key returns false so default handling still applies.
    	AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP : {
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

        	ret = true;
        	break;
        }
        case KeyEvent.KEYCODE_VOLUME_DOWN : {
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

        	ret = true;
        	break;
        }
        // Back is consumed on key down so the system does not act on it; the exit prompt is shown
        // on key up instead.
        case KeyEvent.KEYCODE_BACK : {
            // Handled on key up
            ret = true;
        	break;
        }
        }

        return ret;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean ret = false;
    	AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP : {
        	// ADJUST_SAME with FLAG_SHOW_UI leaves the level unchanged and only shows the volume
        	// panel on release.
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

        	ret = true;
        	break;
        }
        case KeyEvent.KEYCODE_VOLUME_DOWN : {
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

        	ret = true;
        	break;
        }

        case KeyEvent.KEYCODE_BACK : {

        	// Builds the same confirmation dialog as button_exit_popup: the positive button calls
        	// exitActivity and the negative button just cancels.
        	AlertDialog.Builder d = new AlertDialog.Builder(context);
    		d.setTitle("\u7d42\u6b62");
    		d.setMessage("\u8981\u7d42\u6b62\u55ce?");
    		d.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				exitActivity();
    			}
    		});
    		d.setNegativeButton("\u5426", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.cancel();
    			}
    		});
    		d.show();

        	ret = true;
        	break;
        }
        }

        return ret;
    }
 
	/**
	 * Not an override, so it runs only when called explicitly. It matches onKeyDown except that
	 * back is also logged.
	 */
	public boolean DEVonKeyDown(int keyCode, KeyEvent event)
	{
	    boolean ret = false;
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	
	    switch (keyCode)
	    {
        case KeyEvent.KEYCODE_VOLUME_UP : {
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

        	ret = true;
        	break;
        }
        case KeyEvent.KEYCODE_VOLUME_DOWN : {
        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

        	ret = true;
        	break;
        }
        case KeyEvent.KEYCODE_BACK : {
        	Log.d("onKeyDown", "BACK KEY~~~");
        	ret = true;
        	break;
        }
	    }
	
	    return ret;
	}

	public boolean DEVonKeyUp(int keyCode, KeyEvent event)
	{
	    boolean ret = false;
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	
	    switch (keyCode)
	    {
	        case KeyEvent.KEYCODE_VOLUME_UP : {
	        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	
	        	ret = true;
	        	break;
	        }
	        case KeyEvent.KEYCODE_VOLUME_DOWN : {
	        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	
	        	ret = true;
	        	break;
	        }
	
	        case KeyEvent.KEYCODE_BACK  :
	        {
	            // While VioletActivity.m_isEditText is nonzero, back is still consumed but no exit
	            // prompt appears.
	            if(VioletActivity.m_isEditText == 0) {
		        	button_exit_popup();
	            }
	            ret = true;
	            break;
	        }
		    }
		
		    return ret;
	}
	
	public void button_exit_popup() {

		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle("\u7d42\u6b62");
		d.setMessage("\u8981\u7d42\u6b62\u55ce?");
		d.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitActivity();
			}
		});
		d.setNegativeButton("\u5426", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		d.show();
	
	}


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Pointer counts above 2 are capped, so a third finger's coordinates are never read.
    	int count = event.getPointerCount();
    	if(count > 2) count = 2;
    	// getAction is not masked, so two-pointer events carry the pointer index in the high bits.
    	// A second finger going down reports ACTION_POINTER_2_DOWN (0x105) and sends MPRESS with
    	// that finger's x and y, index 1 and count 2. A third finger's action (index 2) matches no
    	// branch and is ignored.
    	int event_id = event.getAction();
    	if(count < 2) {
            m_mouse_point[0] = (int) event.getX();
            m_mouse_point[1] = (int) event.getY();
            
            if (event_id == MotionEvent.ACTION_DOWN) {
        		nativeEvent1(MU_POINTER_PRESS_EVENT, m_mouse_point[0], m_mouse_point[1]);
            }
            else if (event_id == MotionEvent.ACTION_UP) {
            	nativeEvent1(MU_POINTER_RELEASE_EVENT, m_mouse_point[0], m_mouse_point[1]);
            }
            else if (event_id == MotionEvent.ACTION_MOVE) {
            	nativeEvent1(MU_POINTER_MOVE_EVENT, m_mouse_point[0], m_mouse_point[1]);
            }
    	}
    	else {
            m_mouse_point[0] = (int) event.getX(0);
            m_mouse_point[1] = (int) event.getY(0);

            m_mouse_point2[0] = (int) event.getX(1);
            m_mouse_point2[1] = (int) event.getY(1);
            
            // When one of two fingers lifts, that event still counts 2 pointers and lands here as
            // a POINTER_UP. Later moves with one finger go to the single-pointer branch.
            if (event_id == MotionEvent.ACTION_POINTER_1_DOWN) {
        		Log.e("onTouchEvent", "multi touch ACTION_POINTER_1_DOWN: " + m_mouse_point[0] + ", "+ m_mouse_point[1]);
        		nativeEvent2(MU_POINTER_MPRESS_EVENT, m_mouse_point[0], m_mouse_point[1], 0, 2);
            }
            else if (event_id == MotionEvent.ACTION_POINTER_1_UP) {
        		Log.e("onTouchEvent", "multi touch ACTION_POINTER_1_UP: " + m_mouse_point[0] + ", "+ m_mouse_point[1]);
            	nativeEvent2(MU_POINTER_MRELEASE_EVENT, m_mouse_point[0], m_mouse_point[1], 0, 2);
            }
            else if (event_id == MotionEvent.ACTION_POINTER_2_DOWN) {
        		Log.e("onTouchEvent", "multi touch ACTION_POINTER_2_DOWN: " + m_mouse_point2[0] + ", "+ m_mouse_point2[1]);
            	nativeEvent2(MU_POINTER_MPRESS_EVENT, m_mouse_point2[0], m_mouse_point2[1], 1, 2);
            }
            else if (event_id == MotionEvent.ACTION_POINTER_2_UP) {
        		Log.e("onTouchEvent", "multi touch ACTION_POINTER_2_UP: " + m_mouse_point2[0] + ", "+ m_mouse_point2[1]);
            	nativeEvent2(MU_POINTER_MRELEASE_EVENT, m_mouse_point2[0], m_mouse_point2[1], 1, 2);
            }
            else if (event_id == MotionEvent.ACTION_MOVE) {
        		Log.e("onTouchEvent", "multi touch MU_POINTER_MMOVE_EVENT: " + m_mouse_point[0] + ", "+ m_mouse_point[1]);
            	// Move is the only two-pointer event that sends both positions at once.
            	nativeEvent2(MU_POINTER_MMOVE_EVENT, m_mouse_point[0], m_mouse_point[1], m_mouse_point2[0], m_mouse_point2[1]);
            }
    	}

        // Returning true for every event keeps this view receiving the rest of each gesture after
        // the initial down.
        return true;
    }
    
    //===========================================================================
    // Sound functions
    //===========================================================================
    static AudioManager audioManager 			 = null;
    /**
     * A single pool shared by all sound effects. It is created in initSound and released in
     * onDestroy.
     */
    static SoundPool m_soundPool 				 = null;
    /**
     * bgm0 to bgm8 hold raw resource ids for the background tracks, and they are copied from R in
     * initSound.
     */
    static int bgm0 = 0;
    static int bgm1 = 0;
    static int bgm2 = 0;
    static int bgm3 = 0;
    static int bgm4 = 0;
    static int bgm5 = 0;
    static int bgm6 = 0;
    static int bgm7 = 0;
    static int bgm8 = 0;
    /**
     * SoundPool sample ids, where 0 means not loaded into the current pool. mu_sndPlay loads each
     * one on first use and caches it.
     */
    static int s09=0, s10=0, s11=0, s12=0, s13=0, s14=0, s15=0, s16=0, s17=0, s18=0, s19=0, s20=0, s21=0, s22=0, s23=0, s24=0, s25=0;
    /**
     * Resource id of the current background track, or 0 for none. onResume reads it to restart
     * music.
     */
    static int m_nCurrentSound = 0;
    /**
     * The only music player. Any path that creates a new one releases the old one first.
     */
    static MediaPlayer m_mediaPlayer = null;

    private void initSound()
    {
    	// At most 5 streams play at once. Beyond that, SoundPool stops a lower-priority stream to
    	// make room.
    	int maxSounds   = 5;
    	
    	audioManager =(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        m_soundPool     = new SoundPool(maxSounds, AudioManager.STREAM_MUSIC, 0);
        // Handles from an earlier pool mean nothing in this one, so each effect loads again.
        s09 = s10 = s11 = s12 = s13 = s14 = s15 = s16 = s17 = s18 = s19 = s20 = s21 = s22 = s23 = s24 = s25 = 0;
        
        // Mapped here so mu_sndPlayBackground can turn names b0 to b8 into resources.
        bgm0 = R.raw.b0;
        bgm1 = R.raw.b1;
        bgm2 = R.raw.b2;
        bgm3 = R.raw.b3;
        bgm4 = R.raw.b4;
        bgm5 = R.raw.b5;
        bgm6 = R.raw.b6;
        bgm7 = R.raw.b7;
        bgm8 = R.raw.b8;
    }

    /**
     * Layout result of computeTextProperty: the width to draw into, the per-line height, and
     * totalHeight, which is the line count times the line height. For example, 3 lines at 30 px
     * give 90.
     */
    private static class TextProperty
    {
    	int maxWidth;
    	int heightPerLine;
    	int totalHeight;
    	String[] lines;
    	
    	TextProperty(int w, int h, String[] lines)
    	{
    		maxWidth = w;
    		heightPerLine = h;
    		totalHeight = lines.length * h;
    		this.lines = lines;
    	}
    }
    
    /**
     * Matches names s9 to s25 without regard to case; s9 has no leading zero. An unknown name
     * leaves nSound at 0, so nothing plays.
     */
    public static void mu_sndPlay(String sndName) {
    	int     nSound  = 0;

    	if      (sndName.equalsIgnoreCase("s9")) {
    		// Loads through mGLView's context rather than the static one, and caches the id so
    		// later calls skip the load.
    		if(s09==0) s09 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s9, 1);
    		nSound = s09;
    	}
    	else if (sndName.equalsIgnoreCase("s10")) {
    		if(s10==0) s10 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s10, 1);
    		nSound = s10;
    	}
    	else if (sndName.equalsIgnoreCase("s11")) {
    		if(s11==0) s11 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s11, 1);
    		nSound = s11;
    	}
    	else if (sndName.equalsIgnoreCase("s12")) {
    		if(s12==0) s12 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s12, 1);
    		nSound = s12;
    	}
    	else if (sndName.equalsIgnoreCase("s13")) {
    		if(s13==0) s13 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s13, 1);
    		nSound = s13;
    	}
    	else if (sndName.equalsIgnoreCase("s14")) {
    		if(s14==0) s14 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s14, 1);
    		nSound = s14;
    	}
    	else if (sndName.equalsIgnoreCase("s15")) {
    		if(s15==0) s15 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s15, 1);
    		nSound = s15;
    	}
    	else if (sndName.equalsIgnoreCase("s16")) {
    		if(s16==0) s16 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s16, 1);
    		nSound = s16;
    	}
    	else if (sndName.equalsIgnoreCase("s17")) {
    		if(s17==0) s17 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s17, 1);
    		nSound = s17;
    	}
    	else if (sndName.equalsIgnoreCase("s18")) {
    		if(s18==0) s18 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s18, 1);
    		nSound = s18;
    	}
    	else if (sndName.equalsIgnoreCase("s19")) {
    		if(s19==0) s19 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s19, 1);
    		nSound = s19;
    	}
    	else if (sndName.equalsIgnoreCase("s20")) {
    		if(s20==0) s20 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s20, 1);
    		nSound = s20;
    	}
    	else if (sndName.equalsIgnoreCase("s21")) {
    		if(s21==0) s21 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s21, 1);
    		nSound = s21;
    	}
    	else if (sndName.equalsIgnoreCase("s22")) {
    		if(s22==0) s22 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s22, 1);
    		nSound = s22;
    	}
    	else if (sndName.equalsIgnoreCase("s23")) {
    		if(s23==0) s23 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s23, 1);
    		nSound = s23;
    	}
    	else if (sndName.equalsIgnoreCase("s24")) {
    		if(s24==0) s24 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s24, 1);
    		nSound = s24;
    	}
    	else if (sndName.equalsIgnoreCase("s25")) {
    		if(s25==0) s25 = m_soundPool.load(VioletActivity.mGLView.getContext(), R.raw.s25, 1);
    		nSound = s25;
    	}
    	if(nSound != 0) {
    		// Plays once at full left and right volume, priority 1, no loop (0) and normal rate
    		// (1.0).
    		m_soundPool.play(nSound, 1.0F, 1.0F, 1, 0, 1.0F);
    	}
    }
    
    /**
     * An unrecognized name returns before the current track is touched, so that track keeps
     * playing. Asking for the track already playing restarts it from the beginning.
     */
    public static void mu_sndPlayBackground(String sndName) {
    	int nSound = -1;
    	
    	if       (sndName.equalsIgnoreCase("b0")) {
        	nSound = bgm0;
    	} else if(sndName.equalsIgnoreCase("b1")) {
        	nSound = bgm1;
        } else if(sndName.equalsIgnoreCase("b2")) {
        	nSound = bgm2;
        } else if(sndName.equalsIgnoreCase("b3")) {
        	nSound = bgm3;
        } else if(sndName.equalsIgnoreCase("b4")) {
        	nSound = bgm4;
        } else if(sndName.equalsIgnoreCase("b5")) {
        	nSound = bgm5;
        } else if(sndName.equalsIgnoreCase("b6")) {
        	nSound = bgm6;
        } else if(sndName.equalsIgnoreCase("b7")) {
        	nSound = bgm7;
        } else if(sndName.equalsIgnoreCase("b8")) {
        	nSound = bgm8;
        } else return;

    	// A playing track is stopped, and any track released, before the new one starts.
    	if(m_mediaPlayer != null) {
    		if(m_mediaPlayer.isPlaying()) {
	            m_mediaPlayer.stop();
    		}
    		m_mediaPlayer.release();
    		m_mediaPlayer = null;
    	}

    	// Recorded before the player is created so that onResume can rebuild the same track after
    	// a pause.
    	m_nCurrentSound = nSound;
    	m_mediaPlayer = MediaPlayer.create(context, nSound);
    	m_mediaPlayer.setLooping(true);
    	m_mediaPlayer.start();
    	
    }   

    /**
     * The name argument is ignored. Only a player that is currently playing is stopped and
     * released, and only then is m_nCurrentSound cleared; a player that exists but is paused or
     * stopped stays in place with its id kept.
     */
    public static void mu_sndStopBackground(String sndName) {
    	if(m_mediaPlayer != null) {
    		if(m_mediaPlayer.isPlaying())
    		{
	            m_mediaPlayer.stop();
	            m_mediaPlayer.release();
	            m_mediaPlayer = null;
		        Log.d("mu_sndStopBackground", "Stopped");
		        m_nCurrentSound = 0;
    		}
    	}
    }   
    
    public static void mu_buyItem(String a_pid){
	    // Index strings 0 to 19 map to PID 001 to 020 and PID_index 0 to 19. For example, "4"
	    // gives 005 and index 4. Any other string selects 020 and index 19.
	    if(a_pid.equalsIgnoreCase("0")) {
	    	((VioletActivity)context).PID = "001";
	    	((VioletActivity)context).PID_index = 0;
	    }else if(a_pid.equalsIgnoreCase("1")) {
	    	((VioletActivity)context).PID = "002";
	    	((VioletActivity)context).PID_index = 1;
	    }else if(a_pid.equalsIgnoreCase("2")) {
	    	((VioletActivity)context).PID = "003";
	    	((VioletActivity)context).PID_index = 2;
	    }else if(a_pid.equalsIgnoreCase("3")) {
	    	((VioletActivity)context).PID = "004";
	    	((VioletActivity)context).PID_index = 3;
	    }else if(a_pid.equalsIgnoreCase("4")) {
	    	((VioletActivity)context).PID = "005";
	    	((VioletActivity)context).PID_index = 4;
	    }else if(a_pid.equalsIgnoreCase("5")) {
	    	((VioletActivity)context).PID = "006";
	    	((VioletActivity)context).PID_index = 5;
	    }else if(a_pid.equalsIgnoreCase("6")) {
	    	((VioletActivity)context).PID = "007";
	    	((VioletActivity)context).PID_index = 6;
	    }else if(a_pid.equalsIgnoreCase("7")) {
	    	((VioletActivity)context).PID = "008";
	    	((VioletActivity)context).PID_index = 7;
	    }else if(a_pid.equalsIgnoreCase("8")) {
	    	((VioletActivity)context).PID = "009";
	    	((VioletActivity)context).PID_index = 8;
	    }else if(a_pid.equalsIgnoreCase("9")) {
	    	((VioletActivity)context).PID = "010";
	    	((VioletActivity)context).PID_index = 9;
	    }else if(a_pid.equalsIgnoreCase("10")) {
	    	((VioletActivity)context).PID = "011";
	    	((VioletActivity)context).PID_index = 10;
	    }else if(a_pid.equalsIgnoreCase("11")) {
	    	((VioletActivity)context).PID = "012";
	    	((VioletActivity)context).PID_index = 11;
	    }else if(a_pid.equalsIgnoreCase("12")) {
	    	((VioletActivity)context).PID = "013";
	    	((VioletActivity)context).PID_index = 12;
	    }else if(a_pid.equalsIgnoreCase("13")) {
	    	((VioletActivity)context).PID = "014";
	    	((VioletActivity)context).PID_index = 13;
	    }else if(a_pid.equalsIgnoreCase("14")) {
	    	((VioletActivity)context).PID = "015";
	    	((VioletActivity)context).PID_index = 14;
	    }else if(a_pid.equalsIgnoreCase("15")) {
	    	((VioletActivity)context).PID = "016";
	    	((VioletActivity)context).PID_index = 15;
	    }else if(a_pid.equalsIgnoreCase("16")) {
	    	((VioletActivity)context).PID = "017";
	    	((VioletActivity)context).PID_index = 16;
	    }else if(a_pid.equalsIgnoreCase("17")) {
	    	((VioletActivity)context).PID = "018";
	    	((VioletActivity)context).PID_index = 17;
	    }else if(a_pid.equalsIgnoreCase("18")) {
	    	((VioletActivity)context).PID = "019";
	    	((VioletActivity)context).PID_index = 18;
	    }else if(a_pid.equalsIgnoreCase("19")) {
	    	((VioletActivity)context).PID = "020";
	    	((VioletActivity)context).PID_index = 19;
	    }else{
	    	((VioletActivity)context).PID = "020";
	    	((VioletActivity)context).PID_index = 19;
	    }
	    
	    // The purchase dialog reads the PID and PID_index just set on the activity.
	    VioletActivity.thisAct.callPopPurchasingDialog();

    }

    public static void mu_go_tstore(String a_pid){
    }
    
    /**
     * The tag is ignored. The value is wall-clock milliseconds widened to double.
     */
    public static double mu_GetCurrentTime(String tag) {
        return System.currentTimeMillis();
    }

    public static void mu_onDisconnect() {
    }

    public static int mu_onConnect(String ip, int port) {
        return 0;
    }

    public static void mu_onSend(int a_socket_idx, byte[] buf) {
    }

    /**
     * Delegates to the activity, so the static context must be a VioletActivity here.
     */
    private void exitActivity()
    {
    	Log.d("DEV", "Exit Activity1");
    	((VioletActivity)context).exitActivity();
    }
    
    //===========================================================================
    // Text functions
    //===========================================================================
    public static int[] get_text_info(String a_str, int a_size) {
		int[] width_height = new int[2];
		Paint paint;
		// Literal backslash-n sequences become real line breaks, so callers can pass escaped text.
		String str = unescapeNewlines(a_str);

		paint = newPaint(a_size, 0);
		paint.setAntiAlias(true);
		// A width and height of 0 turn off both wrapping and line trimming, so the result is the
		// widest line and the line count times the line height.
		TextProperty p = computeTextProperty(str, paint, 0, 0, 0);
		width_height[0] = p.maxWidth;
		width_height[1] = p.totalHeight;
		
		return width_height;
	}

    public static byte[] get_text_image(String a_str, int a_size, int a_color, int a_width, int a_height) {
    	Paint paint;
    	String str = unescapeNewlines(a_str);

		paint = newPaint(a_size, 0);

		// The color is packed as RGBA, with red in the top byte and alpha in the low byte. For
		// example, 0xFF000080 gives r 255, g 0, b 0, a 128, which setARGB then receives in
		// alpha-first order.
		int r = a_color >> 24 & 0xff;
		int g = a_color >> 16 & 0xff;
		int b = a_color >> 8 & 0xff;
		int a = a_color & 0xff;
		
		paint.setARGB(a, r, g, b);
    	paint.setStrokeCap(Paint.Cap.ROUND);
    	paint.setAntiAlias(true);
    	
    	// Compute the lines and sizes.
		TextProperty p = computeTextProperty(str, paint, a_width, a_height, 1);
		int neededHeight;
		// A nonzero requested height sets the bitmap height; otherwise it fits the lines exactly.
		if (a_height == 0)
		{
			neededHeight = p.totalHeight;
		}
		else
		{
			neededHeight = a_height;
		}

		// Draw the text onto a bitmap canvas with the alignment.
    	Bitmap bitmap = Bitmap.createBitmap(p.maxWidth, neededHeight, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    	int x = 0;
    	int y;
    	// Current input is vertical centering
    	if (a_height == 0) {
        	// The baseline sits at minus ascent (ascent is negative), so the first line's top
        	// touches the bitmap's top.
        	y = -fm.ascent;
    	}
    	else {
        	// Centers the text block. With a_height 100 and two lines of 30 px, the offset is (100
        	// - 60) / 2 = 20.
        	y = -fm.ascent + ((a_height - p.totalHeight) / 2);
    	}
    	for (String line: p.lines)
    	{
    		x = computeX(paint, line, p.maxWidth, 0);
        	canvas.drawText(line, x, y, paint);
        	y += p.heightPerLine;
    	}
    	// Returns raw pixels, four bytes per pixel, sized to the bitmap.
    	return getPixels(bitmap);
	}

    public static int[] get_textview_info_height(String a_str, int a_size, int a_width) {
		// Reports the width from computeTextProperty, which is the wrap width when wrapping
		// happened and otherwise the widest line clamped to a_width.
		int[] width_height = new int[2];
	    String str;
	    Paint  paint;
	
	    str = unescapeNewlines(a_str);
	    paint = newPaint(a_size, 0);
	    paint.setAntiAlias(true); 
	
	    // A max height of 0 sets no line cap, so the returned height covers every wrapped line.
	    TextProperty p = computeTextProperty(str, paint, a_width, 0, 0);
	
	    width_height[0] = p.maxWidth;
	    width_height[1] = p.totalHeight;
	
		return width_height;
	}

	public static byte[] get_textview_image(String a_str, int a_size, int a_color, int a_width, int a_height) {
		String str;
		Paint  paint;
		
		str = unescapeNewlines(a_str);
		
		paint = newPaint(a_size, 0);

		int r = a_color >> 24 & 0xff;
		int g = a_color >> 16 & 0xff;
		int b = a_color >> 8 & 0xff;
		int al = a_color & 0xff;
		
		paint.setARGB(al, r, g, b);
    	paint.setStrokeCap(Paint.Cap.ROUND);
    	paint.setAntiAlias(true); 

		// Compute the lines and sizes.
		TextProperty p = computeTextProperty(str, paint, a_width, a_height, 1);
		// Unlike get_text_image, the bitmap takes the requested width even for narrower text. A
		// 120 px line with a_width 200 draws left-aligned in a 200 px bitmap.
		p.maxWidth = a_width;
		int neededHeight;
		if (a_height == 0)
		{
			neededHeight = p.totalHeight;
		}
		else
		{
			neededHeight = a_height;
		}
    	
		// Draw the text onto a bitmap canvas with the alignment.
    	Bitmap bitmap = Bitmap.createBitmap(p.maxWidth, neededHeight, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    	int x = 0;
    	int y;
    	// Current input is vertical centering
    	if (a_height == 0) {
        	y = -fm.ascent;
    	}
    	else {
        	y = -fm.ascent + ((a_height - p.totalHeight) / 2);
    	}
    	for (String line: p.lines)
    	{
    		x = computeX(paint, line, p.maxWidth, 0);
        	canvas.drawText(line, x, y, paint);
        	y += p.heightPerLine;
    	}
		return getPixels(bitmap);
	}

    // Every line is drawn left aligned.
    private static int computeX(Paint paint, String content, int w, int alignment) {
    	return 0;
    }
    
    private static TextProperty computeTextProperty(String content, Paint paint, int maxWidth, int maxHeight, int isFix) {
    	Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    	// Line height is descent minus ascent. With ascent -24 and descent 6, each line is 30 px.
    	int h = fm.descent - fm.ascent;
    	
    	int w;
    	
    	String[] lines;
    	String[] token;
    	token = content.split("\\n");
		lines = splitString(content, maxHeight, maxWidth, paint);

        // Wrapped text takes the full width; otherwise measure the widest line.
        if(lines.length <= 1)
        	w = 0;
        else if(token.length >= lines.length)
        	w = 0;
        else
        	w = maxWidth;

        // Wrapping is detected by comparing counts. When splitString returns more lines than there
        // are newline tokens, the width is the wrap width. For example, two paragraphs wrapped
        // into three lines give maxWidth. Otherwise each line is measured and the widest one wins.
        if(w != 0)
		{
	        w = maxWidth;
		} else {
			int i = 0;
            for(String line : lines) {
    	    	int w2     = (int)Math.ceil(paint.measureText(line, 0, line.length()));
	
    	        w = Math.max(w2, w);
    	        i++;
    	        if(i > 10) Log.e("Compute", "watchdog1 :" + line);
            }
        }
        
		// The measured width is clamped to maxWidth only when a positive limit exists.
		if (w > maxWidth && maxWidth > 0)
			w = maxWidth;

        return new TextProperty(w, h, lines);
    }

    /**
     * Splits on newlines, then optionally wraps each paragraph to maxWidth and caps the line count
     * at maxHeight divided by the line height.
     */
    private static String[] splitString(String content, int maxHeight, int maxWidth, Paint paint)
    {
    	String[] lines;
    	String[] contents;
    	contents = content.split("\n");

    	Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    	int lineHeight = fm.descent - fm.ascent;
    	

    	int nMaxHeightLineCount = 0;
    	
    	// With maxHeight 100 and lines of 30 px, the cap is 100 / 30 = 3 lines. The wrapping
    	// branch treats a cap of 0 as no limit.
    	if(maxHeight != 0)
    		nMaxHeightLineCount = maxHeight / lineHeight;
    	else
    		nMaxHeightLineCount = 0;
    	
    	if(maxWidth != 0)
    	{
	        LinkedList<String> strList = new LinkedList<String>();
	        for (String str: contents) {
	            int width     = (int)Math.ceil(paint.measureText(str));
	
	            if(width > maxWidth) {
	                strList.addAll(divideStringWithMaxWidth(paint, str, maxWidth));
	            } else {
	                strList.add(str);
	            }
	            // Stops taking paragraphs once the cap is reached. One paragraph can add several
	            // wrapped lines at once, so the list can overshoot.
	            if(nMaxHeightLineCount > 0 && strList.size() >= nMaxHeightLineCount) {
	            	break;
	            }
	        }
	        // Trims any overshoot from the end. If the first paragraph wraps into 5 lines with a
	        // cap of 3, the last 2 are dropped.
	        if(nMaxHeightLineCount > 0 && strList.size() > nMaxHeightLineCount) {
		        while(strList.size() > nMaxHeightLineCount) {
		        	strList.removeLast();
		        }
	        }
	        lines = new String[strList.size()];
	        strList.toArray(lines);
    	}
    	else if(maxHeight != 0 && contents.length > nMaxHeightLineCount) {
	        LinkedList<String> strList = new LinkedList<String>();
	        // Without wrapping, only the first nMaxHeightLineCount paragraphs are kept.
	        for (int i = 0; i < nMaxHeightLineCount; i++) {
	            strList.add(contents[i]);
	        }
	        lines = new String[strList.size()];
	        strList.toArray(lines);
    	} else {
    		// With no width and no height limit, the newline-split array is returned as is.
    		lines = contents;
    	}
    	
    	return lines;
	}

    /**
     * Greedily cuts content into pieces. Each piece grows one character at a time from start until
     * its measured width reaches the limit.
     */
    private static LinkedList<String> divideStringWithMaxWidth(Paint paint, String content, int width) {
        int charCount   = content.length();
        int start       = 0;
        LinkedList<String> strList = new LinkedList<String>();
        
        // measureText(content, start, i) measures the characters from start up to i - 1, so each
        // pass measures the current piece plus one more character.
        for (int i = 1; i <= charCount; ++i) {
            int tempWidth    = (int)Math.ceil(paint.measureText(content, start, i));
            
            // The stretch that ends at the last character is not tested here. The code after the
            // loop appends it.
            if ( i >= charCount ) {                        
                break;
            }
            
            // A piece whose width equals the limit exactly is kept whole, and the next piece
            // starts at i.
            if(tempWidth >= width) {
            	int lastIndexOfSpace = -1;
                if ( lastIndexOfSpace != -1 ) {
                	// don't divide words.
                	strList.add(content.substring(start, lastIndexOfSpace));
                    i = lastIndexOfSpace;
                } else if (tempWidth > width) {
                	// divide a word because it has large width.
                	int nHalf = Math.max(i-1, start+1);
                	// The prefix is wider than the limit, so it is cut one char earlier to fit.
                	// With width 100 where "abcd" measures 104 at i=4, "abc" is added and the next
                	// piece starts at index 3. A single char wider than the limit is a piece alone.
                	strList.add(content.substring(start, nHalf));
                	i = nHalf;
                } else {
                	strList.add(content.substring(start, i));
                }
                // The next piece starts where this one ended. The loop's ++i then measures that
                // piece's first character.
                start = i;
            }
        }

        // Appends whatever remains after the last cut. It is the whole string when no prefix
        // reached the width.
        if (start < charCount) {
        	strList.add(content.substring(start));
        }
        
        return strList;
    } 

    /**
     * The alignment argument is ignored. The paint starts white at the given text size in normal
     * sans-serif, and the image builders override the color with setARGB.
     */
    private static Paint newPaint(int fontSize, int alignment) {
    	Paint paint = new Paint();
    	paint.setColor(Color.WHITE);
    	paint.setTextSize(fontSize);
    	paint.setAntiAlias(true);
    	paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

    	// Left alignment makes drawText's x the left edge of each line, which matches computeX
    	// returning 0.
    	paint.setTextAlign(Paint.Align.LEFT);
    	
    	return paint;
    }

    // Replaces each literal "\n" escape sequence with a real newline.
    private static String unescapeNewlines(String str)
    {
    	if(str.compareTo("") != 0){
	    	StringBuilder strBuilder = new StringBuilder(str);
    		int idx = strBuilder.indexOf("\\n");

    		// Take the four characters a, backslash, n and b. The match is at 1, both escape
    		// characters are deleted, and a newline is inserted at 1, giving a, newline, b. idx
    		// then becomes 3, which reaches the length, so the loop stops.
    		while(idx != -1)
    		{
    			idx++;
   			
	    		strBuilder.deleteCharAt(idx-1);
	    		strBuilder.deleteCharAt(idx-1);
    			strBuilder.insert(idx-1, "\n");
    			idx++;

	    		if (idx >= strBuilder.length())
	    			break;
	    			
	    		idx = strBuilder.indexOf("\\n", idx);
	    	}
    		return strBuilder.toString();
    	}else{
    		// An empty input becomes a single space, so layout still has one line to measure and
    		// the bitmap has nonzero size.
    		return " ";
    	}
    }
    
    private static byte[] getPixels(Bitmap bitmap) {
    	byte[] ret = null;
    	if (bitmap != null) {
	    	// Width times height times 4 bytes, with rows packed back to back. A 10 by 2 bitmap
	    	// gives 80 bytes. A null bitmap yields null.
	    	ret = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
	    	ByteBuffer buf = ByteBuffer.wrap(ret);
	    	buf.order(ByteOrder.nativeOrder());
	    	bitmap.copyPixelsToBuffer(buf);
    	}

        return ret;
    }
    

    /**
     * Delegates to the activity's static keypad_active with the same flag.
     */
    public static void Android_KEYPAD(final int isShow) {
        VioletActivity.keypad_active(isShow);
    }

    /**
     * Passes the flag to the activity's showBanner, which requires the static context to be a
     * VioletActivity.
     */
    public static void Android_BANNER(final int isShow) {
    	((VioletActivity)context).showBanner(isShow);
    }

}
