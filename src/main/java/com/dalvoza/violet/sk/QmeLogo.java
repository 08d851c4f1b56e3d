/*
 * Plays a short splash animation on a full-screen SurfaceView and then closes the activity.
 * onCreate reads the display size and loads thirteen PNG assets into bitmap_qme. onStart centres
 * the logo area and installs MyView, and MyView's surfaceCreated starts a MyThread loop. Each pass
 * of that loop locks the canvas, records its clip bounds in clip, lets doDraw paint the frame for
 * iPlaying_Tick, advances the tick and sleeps 50 ms. Frames are chosen by tick ranges laid end to
 * end over the Action_Icon, phone, alpha and http tables; after 50 ticks bPaint turns false and
 * the activity finishes.
 */
package com.dalvoza.violet.sk;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import java.io.IOException;
import java.io.InputStream;

public class QmeLogo extends Activity {
	/**
	 * Holds the latest rotated phone image; it is replaced on every tick of the phone phase.
	 */
	private Bitmap rotateBitmap;
	
	/**
	 * The drawing loop keeps running only while this still refers to its own thread, so setting it
	 * to null stops the loop; volatile makes that write visible to the drawing thread.
	 */
	private volatile Thread myThread;
	private int view_w,view_h;
	private int draw_x,draw_y,draw_w,draw_h;
	
	public final boolean TRACE_ERROR = false;
	/**
	 * Frame counter, read and advanced on the drawing thread: ticks 0 to 34 animate, 35 to 49
	 * repeat the settled frame, and 50 ends the loop.
	 */
	private int iPlaying_Tick = 0;
	/**
	 * Cleared when the tick reaches 50, which both ends the loop and makes run call finish; a loop
	 * stopped by surface loss leaves it true.
	 */
	private boolean bPaint = true;
	public AssetManager assets;
	/**
	 * Each name's index matches its bitmap_qme slot and the IMG_IDX constants below.
	 */
	private final String[] ResName = {"qme1","qme2","qme3","qme4","qme5",
			"qme6","qme7","qme8","qme9","qme","qme_alpha","qme_http","qme_phone"};


	private Bitmap[] bitmap_qme;
	
	private final short IMG_IDX_QME1 = 0;
	private final short IMG_IDX_QME2 = 1;
	private final short IMG_IDX_QME3 = 2;
	private final short IMG_IDX_QME4 = 3;
	private final short IMG_IDX_QME5 = 4;
	private final short IMG_IDX_QME6 = 5;
	private final short IMG_IDX_QME7 = 6;
	private final short IMG_IDX_QME8 = 7;
	private final short IMG_IDX_QME9 = 8;
	private final short IMG_IDX_QME = 9;
	private final short IMG_IDX_QME_ALPHA = 10;
	private final short IMG_IDX_QME_HTTP = 11;
	private final short IMG_IDX_QME_PHONE = 12;
	
	/**
	 * One image per tick for ticks 0 to 14; its 15 entries pair with the 15 x,y offset pairs in
	 * action_moveXY.
	 */
	private final short[] Action_Icon = new short[]{IMG_IDX_QME1,IMG_IDX_QME3,IMG_IDX_QME4,IMG_IDX_QME6,
			IMG_IDX_QME7,IMG_IDX_QME8,IMG_IDX_QME8,IMG_IDX_QME9,IMG_IDX_QME6,IMG_IDX_QME6,
			IMG_IDX_QME7,IMG_IDX_QME8,IMG_IDX_QME8,IMG_IDX_QME9,IMG_IDX_QME6};
	
	/**
	 * Vertical offsets of qme_alpha for ticks 24 to 31; the last value, -36, is also its resting
	 * offset in every later frame.
	 */
	private final int[] alpha_moveY = new int[]{49,3,-1,-8,-26,-33,-36,-36};
	/**
	 * http_moveY and http_alpha give the per-tick offset and paint alpha of qme_http for ticks 32
	 * to 34, fading from 70 up to the fully opaque 255.
	 */
	private final int[] http_moveY = new int[]{5,2,0};
	private final int[] http_alpha = new int[]{70,100,255};
	/**
	 * phone_angle, phone_moveXY and phone_clip each cover the nine ticks 15 to 23: the rotation in
	 * degrees, the x,y offset pair and the revealed width of the logo.
	 */
	private final int[] phone_angle = new int[]{355,60,170,215,247,355,17,37,90};
	private final int[] phone_moveXY = new int[]{20,-13,13,-10,68,-8,83,-14,93,-6,136,-8,142,-16,145,-16,177,6};
	private final int[] phone_clip = new int[]{83,83,83,102,120,175,175,200,200};
	private final int[] action_moveXY = new int[]{14,12,-11,-12,-16,-23,-1,-15,-1,-23,-1,-30,-1,-30,-1,-37,-1,-15,-1,-15,-1,-23,-1,-30,-1,-30,-1,-37,-1,-15};
	/**
	 * Current clip rectangle; it is reset from the canvas each frame and kept in step with the
	 * canvas by setClip.
	 */
	private Rect clip;
	
	DisplayMetrics dm;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        view_w = dm.widthPixels;
        view_h = dm.heightPixels;
        assets = getAssets();
		bitmap_qme = new Bitmap[ResName.length];
		for (int j = 0; j < ResName.length; j++)
			loadImage(j);
        
    }
    @Override
    protected void onStart() {
		super.onStart();
		// setValue must run after onCreate's loads, since it reads the sizes of the qme and
		// qme_http bitmaps.
		setValue();
    	setContentView(new MyView(this));
    }
    /**
     * Makes up to three attempts per slot and skips them once the slot is filled; exceptions are
     * swallowed, and a null decode counts as a failed attempt.
     */
    private void loadImage(int idx)
	{       	
		for(int i=0;i<3;i++)
		{
			if(bitmap_qme[idx] == null)
			{
				final String name = ResName[idx];
				try 
				{									
					bitmap_qme[idx] = getBitmap(name); 					
				}
				catch (final Exception e)
				{
				}
			}
		}
	}
    /**
     * The drawn block is as wide as the qme logo and tall enough for qme plus qme_http, centred in
     * the view; e.g. a 1080-wide view and a 400-wide logo give draw_x = (1080-400)/2 = 340.
     */
    private void setValue(){
    	draw_w = bitmap_qme[IMG_IDX_QME].getWidth();
		draw_h = bitmap_qme[IMG_IDX_QME].getHeight()+bitmap_qme[IMG_IDX_QME_HTTP].getHeight();
		draw_x = (view_w-draw_w)/2;
		draw_y = (view_h-draw_h)/2;
    }    
    /**
     * Rotates about the origin with filtering into a new bitmap sized to the rotated bounds, so
     * the phone_moveXY offsets place that bitmap's top-left corner.
     */
    private Bitmap getRotateBitmap(Bitmap b, int rotateDegree)   
    {   
    	Matrix matrix = new Matrix();   
    	matrix.setRotate(rotateDegree); 
    	return Bitmap.createBitmap(b, 0, 0,b.getWidth(), b.getHeight(),matrix, true);
    }   
    /**
     * A name without a dot gets ".png" appended, so "qme_http" opens "qme_http.png";
     * try-with-resources closes the stream.
     */
    private Bitmap getBitmap(final String name) throws IOException
	{
		try (InputStream in = assets.open
			(
				name.indexOf(".") == -1 ?
						name+".png" : name 
			))
		{
			return BitmapFactory.decodeStream(in);
		}
	}
    /**
     * Touches the canvas only when the requested rectangle differs from clip. clipRect can only
     * narrow the clip, so a request that reaches outside the current rectangle first restores to
     * the save made in the loop and saves again, dropping earlier clips before the new one is
     * applied.
     */
    public void setClip(Canvas g, final int x, final int y, final int w, final int h)
	{
		if(x != clip.left || x + w != clip.right || y != clip.top || y + h != clip.bottom)
		{
			if(x < clip.left || x + w > clip.right || y < clip.top || y + h > clip.bottom)
			{
				g.restore();
				g.save( Canvas.CLIP_SAVE_FLAG);
			}

			clip.left = x;
			clip.top = y;
			clip.right = x + w;
			clip.bottom = y + h;
			g.clipRect(clip);						
		}
	}
    class MyView extends SurfaceView implements SurfaceHolder.Callback{
    	
    	SurfaceHolder holder = getHolder();
        public MyView(Context context) {
        	super(context);    		
    	    holder.addCallback(this);
    	    myThread = null;
    	    setFocusable(true);
    		
    	}
    	/**
    	 * A thread starts only when none is registered, so repeated creation callbacks never run
    	 * two loops at once.
    	 */
    	public void surfaceCreated(SurfaceHolder holder) {
    		if ( myThread == null) {
    			myThread = new Thread(new MyThread());
    			myThread.start();
    		}
    	 
    	}
    	public void surfaceChanged(SurfaceHolder holder, int format, int width,
    			int height) {
    		}

    		public void surfaceDestroyed(SurfaceHolder holder) {
    			// The drawing thread ends; a new surface starts another from the same tick.
    			myThread = null;
    		}

    		/**
    		 * Draws the frame for the current tick: ticks 0 to 14 move the action icon, 15 to 23
    		 * reveal the logo through a widening clip beside a rotating phone, 24 to 31 slide
    		 * qme_alpha, 32 to 34 fade in qme_http, and later ticks draw the settled logo.
    		 */
    		public void doDraw(Canvas c) {

    		super.onDraw(c);
    		c.drawColor(Color.WHITE); 
    		Paint mPaint = new Paint();
    		if(iPlaying_Tick<35){
    			if(iPlaying_Tick<Action_Icon.length){
    				c.drawBitmap(bitmap_qme[Action_Icon[iPlaying_Tick]], draw_x+action_moveXY[iPlaying_Tick*2], draw_y+action_moveXY[iPlaying_Tick*2+1], mPaint);
    			}
    			// The phase index is tick minus 15; e.g. tick 17 gives index 2, a clip width of
    			// 83, an angle of 170 and a phone offset of (68, -8). The clip starts 36 pixels
    			// above draw_y.
    			if((iPlaying_Tick>=Action_Icon.length)&&((iPlaying_Tick-Action_Icon.length)<phone_angle.length)){
    				setClip(c,draw_x,draw_y-36,phone_clip[iPlaying_Tick-Action_Icon.length],draw_h+36);
    				c.drawBitmap(bitmap_qme[IMG_IDX_QME], draw_x, draw_y, mPaint);
    				// Widening the clip to 200 lets the phone draw beyond the part of the logo
    				// revealed so far.
    				setClip(c,draw_x,draw_y-36,200,draw_h+36);
    				rotateBitmap = getRotateBitmap(bitmap_qme[IMG_IDX_QME_PHONE], phone_angle[iPlaying_Tick-Action_Icon.length]);
    				c.drawBitmap(rotateBitmap, draw_x+phone_moveXY[(iPlaying_Tick-Action_Icon.length)*2], draw_y+phone_moveXY[(iPlaying_Tick-Action_Icon.length)*2+1], mPaint);
    			}
    			
    			if((iPlaying_Tick>=Action_Icon.length+phone_angle.length)&&((iPlaying_Tick-Action_Icon.length-phone_angle.length)<alpha_moveY.length)){
    				// The full-view clip undoes the narrower phone-phase clips, which would
    				// otherwise cut off the logo.
    				setClip(c,0,0,view_w,view_h);
    				c.drawBitmap(bitmap_qme[IMG_IDX_QME],draw_x, draw_y, mPaint);
    				c.drawBitmap(bitmap_qme[IMG_IDX_QME_ALPHA],draw_x, draw_y+alpha_moveY[iPlaying_Tick-Action_Icon.length-phone_angle.length], mPaint);
    			}
    			if((iPlaying_Tick>=Action_Icon.length+phone_angle.length+alpha_moveY.length)&&((iPlaying_Tick-Action_Icon.length-phone_angle.length-alpha_moveY.length)<http_alpha.length)){
    				c.drawBitmap(bitmap_qme[IMG_IDX_QME],draw_x, draw_y, mPaint);
    				c.drawBitmap(bitmap_qme[IMG_IDX_QME_ALPHA],draw_x, draw_y+alpha_moveY[alpha_moveY.length-1], mPaint);
    				// The alpha affects only the qme_http draw, because mPaint is changed after
    				// the other bitmaps are drawn and a fresh Paint is made each frame.
    				mPaint.setAlpha(http_alpha[iPlaying_Tick-Action_Icon.length-phone_angle.length-alpha_moveY.length]);
    				c.drawBitmap(bitmap_qme[IMG_IDX_QME_HTTP],draw_x, draw_y+draw_h+http_moveY[iPlaying_Tick-Action_Icon.length-phone_angle.length-alpha_moveY.length]-10, mPaint);
    			}
    		}else{
    			// Same positions as the last fade frame, with qme_http at http offset 0 and full
    			// opacity.
    			c.drawBitmap(bitmap_qme[IMG_IDX_QME],draw_x, draw_y, mPaint);
    			c.drawBitmap(bitmap_qme[IMG_IDX_QME_ALPHA],draw_x, draw_y+alpha_moveY[alpha_moveY.length-1], mPaint);
    			c.drawBitmap(bitmap_qme[IMG_IDX_QME_HTTP],draw_x, draw_y+draw_h-10, mPaint);
    		}
    	}
    		
    	class MyThread implements Runnable {
    		 public void run() {
    		  
    		while(bPaint && myThread == Thread.currentThread()){
    			Canvas c = null;
    			try {
    				c = holder.lockCanvas(null);
    				if(c != null) {
    					// The clip bounds are read before c.save(), so a later restore in setClip
    					// returns to this clip.
    					clip = c.getClipBounds();
    					c.save();
    					synchronized ( holder) { 					

    						if(iPlaying_Tick<50){	
    						doDraw(c);
    						iPlaying_Tick++; 
    						
    						}else{
    							bPaint = false;
    						}
    					}
    					
    				}
    			} finally {
    				// Posting in finally releases the canvas even when drawing throws.
    				if(c != null)
    					holder.unlockCanvasAndPost(c);
    			}
    			try {
    				Thread.sleep(50);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		// Only a finished animation closes the activity; a loop stopped by surface loss leaves
    		// it open.
    		if(!bPaint)
    			finish();
    		 }
    		}
    	}
}
