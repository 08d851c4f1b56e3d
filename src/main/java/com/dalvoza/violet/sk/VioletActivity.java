/*
 * Hosts the game. It loads the native "nostalgia" library, inflates the GL view, text field and
 * banner, starts the native side with this package's APK path, and runs GameThread to request a
 * render every 66 ms, then launches QmeLogo on top. Lifecycle callbacks pause and resume
 * GameThread together with the GL view, and re-apply full screen after a delay. Purchases go
 * through IGBKernel: purchasing_api, run on the handler, starts the kernel's activity for a row of
 * myItemList, and onActivityResult reports a success back to the GL view. Further helpers toggle
 * the soft keyboard, forward typed text to the GL view, show the banner and exit.
 */
package com.dalvoza.violet.sk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalvoza.violet.twigb.R;

import belrafen.igb.billing.IGBKernel;

public class VioletActivity extends Activity implements TextView.OnEditorActionListener {
    /**
     * isRun keeps GameThread looping and isWait parks it at its next check; both are static and
     * set from the UI thread.
     */
    public static boolean isRun;
    public static boolean isWait;
    public static NostalgiaSurface mGLView;
    static InputMethodManager inputMethodManager;    
    static int pid_index;
    static VioletActivity thisAct; 
    static int m_isEditText	= 0;
    public static Window m_window = null;
    
    public static ExEditText m_editText = null;
    public static TextView m_textview	= null;
    
    public static BannerView m_banner	= null;
    
    public static GameThread mGameThread = null;
    /**
     * While m_nSync is non-zero, GameThread keeps looping but stops requesting renders.
     */
    public static int m_nSync = 0;
    public static int m_nGoToCashShop = 0;

    /**
     * Called once in onCreate with the APK path and package name, after the library below has been
     * loaded.
     */
    private native void nativeStart(String asset_path,String main_activity);
    private native void nativeResume();
    
    static {
        System.loadLibrary("nostalgia");
    }

    /**
     * Render pump: the constructor resets the static run flags, so a new instance starts unpaused.
     */
    public class GameThread extends Thread{
        public GameThread(Context context){
            isRun = true;
            isWait = false;
        }
        @Override
        public void run() { 
            // The 66 ms sleep gives about 15 render requests per second; a pause takes effect only
            // after the current sleep ends.
            while(isRun){
                try {
                	if( m_nSync == 0 )
                		mGLView.requestRender();
                	
                	
                	
                    sleep(66);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // wait uses the thread object's own monitor, the same one pauseThread and
                // resumeThread lock and notify on.
                synchronized (this) {  
                    if( isWait ){  
                        try {   
                            wait();  
                        } catch(Exception e) {  
                        }  
                    }
                    
                }
                
                
            }  
        }
        
        /**
         * Setting isWait makes the loop park at its next check; the GL view is paused at once
         * under the monitor.
         */
        public void pauseThread() {
            isWait = true;
            Log.d("VioletActivity","pauseThread");
            synchronized(this) {
                notify();
                mGLView.onPause();
            }
        }
        
        /**
         * Clearing isWait before notify lets a parked loop wake and continue instead of waiting
         * again.
         */
        public void resumeThread() {
            isWait = false;
            Log.d("VioletActivity","resumeThread");
            synchronized(this) {
                notify();
                mGLView.onResume();
            }
        }
    }
    
    /**
     * Shared handler for UI work; the static keypad_active posts through it too.
     */
    static Handler handler = new Handler();

    
    private final int REQUEST_CODE = 1;
    String package_name = "com.dalvoza.violet.twigb";
    /**
     * Result of initIGBKernel; 1 means ready and triggers the item-list fetch, and any other value
     * makes purchasing_api run init again.
     */
    int IGBResult;
    public boolean ready = false;
    
    int m_isShow_banner = 0;
    String PID = "";
    /**
     * Row of myItemList that purchasing_api buys.
     */
    int PID_index = 0;
    /**
     * Rows from getMyGameItemList; column 2 is logged as the item name and column 3 as the item
     * ID.
     */
    private String[][] myItemList=null;
    private final String myAPPID = "YOUR_APP_ID";
    private String account = "YOUR_ACCOUNT";
    private String paswd = "YOUR_PASSWORD";
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("IGB_Test", "requestCode="+requestCode+"_resultCode="+resultCode);
		// Switches on resultCode, not requestCode; only 2 (success) acts, and codes with no case,
		// such as 1, get just the log line above.
		switch(resultCode)
		{
			case 0:
				Log.d("IGB_Test", "no tranction done");
				break;
			case 2:
				// On success the returned intent is expected to carry extras with the order ID.
				String myOrder = data.getExtras().getString(IGBKernel.IGBModel_ResultOrderID);
				Log.d("IGB_Test", "success...OrderID="+myOrder);
				result_purchase(1);
				break;
			case 3:
				Log.d("IGB_Test", "network error");
        
				break;
			case 4:
				Log.d("IGB_Test", "no permission");
				break;
			case 5:
				Log.d("IGB_Test", "unknow error occur");
				break;
			case 6:
				Log.d("IGB_Test", "No_DefIGBObject");
				break;
			case 7:
				Log.d("IGB_Test", "IGBKernelNotInit");
				break;
			case 8:
				Log.d("IGB_Test", "ItemID do not correct");
				break;
			case 9:
				Log.d("IGB_Test", "Timeout");
				break;
				
		}
	}
    
    /**
     * Turns kernel tracing off, then initialises with the app ID; only a result of 1 fetches the
     * item list, using the UID obtained from account and password.
     */
    void IGB_billing_init(){
		IGBKernel.setKernel_trace(false);			
		
		if(IGBKernel.onTWNOPAPNNetWork(this, null,null,null,null) !=11){
		}
        IGBResult = IGBKernel.initIGBKernel(myAPPID, this);
        if(IGBResult ==1)
		{
			myItemList = IGBKernel.getMyGameItemList(IGBKernel.getQmeUid(this, account,paswd));			
			String[] myListName = new String[myItemList.length];
			String[] myListID = new String[myItemList.length];
			// The name and ID arrays are filled only for the log lines below.
			for(int i=0;i<myListName.length;i++){
		        myListName[i] = myItemList[i][2];
		        myListID[i] = myItemList[i][3];
		        
		       
                Log.e("IGBItemName","itemList["+i+"][2] = "+ myListName[i]);
                Log.e("IGBItemID","itemList["+i+"][3] = "+ myListID[i]);
			}
		}
    }
    /**
     * Any non-zero result reports 1 to the GL view; full screen is re-applied after 1000 ms either
     * way.
     */
    public void result_purchase(int a_nResult) {
    	Log.e("DEVDEV","result_purchase ret: "+a_nResult);
    	if(a_nResult != 0) {
    		mGLView.onPurchase(1);
    	}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}}, 1000);
    }
    
    /**
     * Retries init when the last attempt did not return 1; if myItemList is still null, no billing
     * activity starts and no result comes back.
     */
    public void purchasing_api(){		
    	
    			if (IGBResult != 1) {
    				IGB_billing_init();    			
    			}
    			if(myItemList != null)
    			{
    				Bundle bundle = new Bundle();
    			// The item ID comes from column 3 of the selected row, along with the account
    			// credentials and colours for the kernel's screen.
    			bundle.putString(IGBKernel.IGBModel_ItemID,myItemList[PID_index][3]);
    			bundle.putString(IGBKernel.IGBModel_QmeAcc,account);
    			bundle.putString(IGBKernel.IGBModel_QmePwd,paswd);
    	
    			bundle.putString(IGBKernel.IGBModel_CustomersValue,"myTestValue");
    			bundle.putInt(IGBKernel.IGBModel_BackGroundColor, Color.WHITE);
    			bundle.putInt(IGBKernel.IGBModel_TitleBarBackGroundColor, Color.GRAY);
    			bundle.putInt(IGBKernel.IGBModel_TitleBarWordColor, Color.BLACK);
    			bundle.putInt(IGBKernel.IGBModel_WordColor, Color.BLACK);
    			bundle.putString(IGBKernel.IGBModel_ItemInfo,"這裡可以填入該商品的描述資訊");
    			Intent igbintent = new Intent();
    			igbintent.setClass(this, IGBKernel.class);    	
			igbintent.putExtras(bundle);			
    			// Request code 0; onActivityResult does not read it.
    			this.startActivityForResult(igbintent, 0);
    			}
    }
    /**
     * Posts purchasing_api to the handler, so callers on other threads can start a purchase.
     */
    public void callPopPurchasingDialog() {
		handler.post( new Runnable() {	public void run() 
		{
			 
			purchasing_api();
		}});
	}
    @Override  
    public void onCreate(Bundle savedInstanceState) { 
    	Window w = getWindow();
    	// The keep-screen-on flag is added before super.onCreate and stays for the activity's
    	// life.
    	w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);           

        setContentView(R.layout.main); 
        mGLView = findViewById(R.id.glview);
        m_editText = findViewById(R.id.edit);
        m_banner = findViewById(R.id.banner);
        m_editText.setVisibility(View.VISIBLE);
    	IGB_billing_init();
        			
        
        thisAct = this;
        m_isEditText = 0;
        PackageManager manager = getPackageManager();
        ApplicationInfo info = null;
		try {
			// The package's own ApplicationInfo provides the APK path for nativeStart; if the
			// lookup fails, startup stops with a RuntimeException.
			info = manager.getApplicationInfo(package_name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
        	throw new RuntimeException("Unable to locate assets, aborting...");
		}
        String APK = info.sourceDir;
        Log.d("DEV","APK:"+APK);
        nativeStart(APK,package_name);

        // GameThread starts after nativeStart, so the first render request comes after native
        // startup.
        mGameThread = new GameThread(this);
        mGameThread.start();
        Log.d("VioletActivity","onCreate END");
        
    		m_editText.setOnEditorActionListener(this);
    		
    		
    		// QmeLogo is launched last, over this activity, while GameThread is already running.
    		Intent intent = new Intent(this,QmeLogo.class);
            startActivity(intent);    		
    	

    }
    @Override
    public void onDestroy(){
    	
        super.onDestroy();
        // After releasing the kernel and the GL view, the process is killed, so static fields and
        // native state start fresh on the next launch.
        IGBKernel.clearKernelMemory();
        mGLView.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        mGameThread.pauseThread();
        Log.d("VioletActivity","onPause END");
    }
    @Override
    protected void onResume() { 
        super.onResume();
        
        mGameThread.resumeThread();
        Log.d("VioletActivity","onResume END");
        // Full screen is re-applied 2000 ms after each resume.
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}}, 2000);
    }
    
    /**
     * Posts to the handler, so it can be called from other threads; the task goes to the
     * background before the activity finishes.
     */
    public void exitActivity(){
    	handler.post( new Runnable() {
    		public void run() {
    			
    			Log.d("DEV","Exit Activity");
    			moveTaskToBack(true);
    			finish();   			
        	}
        });
    }
    public static void keypad_active(int isShow)
    { 
    	Log.d("AND-DEV","keypad_active");
        // The posted runnable reads this static field, not the argument, so when calls come
        // quickly the last value wins; 0 hides the keyboard and any other value shows it.
        m_isEditText	= isShow;
        handler.post( new Runnable() {	public void run() 
		{     	            		
			if(m_isEditText == 0)
			{
				InputMethodManager imm = (InputMethodManager) mGLView.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE
			    );
				imm.hideSoftInputFromWindow(m_editText.getWindowToken(),0);
			}
			else
			{
				// The field is cleared before the keyboard is shown, so each entry starts empty.
				m_editText.setText("");
				InputMethodManager imm = (InputMethodManager) mGLView.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE
			    );
				imm.showSoftInput(m_editText, 0);
			}					
		}});    	
    }
 
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
    { 
    	// Fires on the Done action or an Enter key event; the event may be null for IME actions,
    	// hence the check.
    	if (actionId == EditorInfo.IME_ACTION_DONE ||
    	        (event != null &&
    	        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
    		
    		Log.e("onEditorAction", ": " + v.getText());
    		final String s = v.getText().toString();    		
    		// getBytes uses the platform default charset.
    		final byte[] bytetext = s.getBytes();								
    		mGLView.nativeIMEText(bytetext);
    		
        }      	    		
      // Returning false leaves the event unconsumed, so the default editor handling still runs.
      return false;  
    }   
    void showBanner( final int isShow )
    {
    	// Only 1 shows the banner; any other value sets it GONE, which also frees its layout
    	// space.
    	m_isShow_banner = isShow;
    	handler.post( new Runnable() {	public void run() 
		{
			m_banner.setVisibility(isShow == 1 ? View.VISIBLE : View.GONE);
		}});
    }
}
