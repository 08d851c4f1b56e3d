/*
 * Runs a demo purchase screen for the IGBKernel billing library. onCreate initialises the kernel
 * with the app ID. Only when that succeeds does it load this app's item list with the account
 * credentials and build a spinner of item names plus a pay button. The button packs the chosen
 * item ID, credentials and colours into a Bundle and starts IGBKernel as an activity for result.
 * onActivityResult then logs the outcome by result code, and onDestroy releases the kernel's
 * memory.
 */
package com.BelmeTec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import belrafen.igb.billing.IGBKernel;

public class BelmeTecActivity extends Activity {
	final private String myAPPID = "YOUR_APP_ID";
	private String account = "test_account";//QMe的帳號     測試用可自己調整
	private String paswd = "YOUR_PASSWORD";		  //QMe的密碼    測試用可自己調整
    int IGBResult; 
    private Button gotoigb;
    private Spinner mySpinner;               //選擇區
    private ArrayAdapter<String> adapter;
    private int myChooseIndex;               //選擇的index
    private String[][] myItemList;         //儲存Item清單
    private LinearLayout pageLayout;
    /**
     * Static handle to the current instance, assigned in onCreate, so the anonymous click listener
     * can start IGBKernel through it and have the result delivered back to this activity's
     * onActivityResult.
     */
    public static Activity application;  //callback用的
    public Intent igbintent;                  //開啟IGB的Intent
    String[] HamiproductIDList = new String[]{"測試用app_Online_10元","測試用app_Online_50元",
    		"測試用app_Online_30元","測試用app_Online_1元"};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        pageLayout = new LinearLayout(this);
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(pageLayout);
      
        // Must be set before the button is created, because the click listener dereferences
        // application when it launches the purchase screen.
        application = this ; 
        IGBKernel.setKernel_trace(false);       //設定是否要用LOG模式
        
        // 檢查 APN 網路類型，結果目前不使用
        if (IGBKernel.onTWNOPAPNNetWork(this,null,null,null,null)!=11){
        	
        }
        
        // Only a return value of 1 builds the purchase UI; any other value is shown as "Error
        // MSG-->" followed by the number, for example "Error MSG-->3".
        IGBResult =IGBKernel.initIGBKernel(myAPPID,this);
        
        if (IGBResult == 1){

        	/* Item清單較複雜，建議你們可以用ListView去顯示效果會比較好，我這邊只是Demo用*/
        	myItemList = IGBKernel.getMyGameItemList(IGBKernel.getQmeUid(this, account, paswd));//透過QMe的帳號密碼取得自己這款Game的商品有哪些
        
        	// Each row of myItemList is read by column: index 2 supplies the display name and
        	// index 3 the item ID sent for purchase.
        	mySpinner = new Spinner(this);
        	String[] myListName = new String[myItemList.length];
        	// Copies column 2 row by row, so spinner position i always refers to row i of
        	// myItemList, which the click handler relies on.
        	for (int i=0;i<myListName.length;i++){
        		myListName[i] = myItemList[i][2];
        	}
        	
        	adapter =  new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,myListName);	
        	mySpinner.setAdapter(adapter); 
        	mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View v, int position,
    					long id) {
    				// myChooseIndex defaults to 0, so a press before any selection event buys the
    				// first row.
    				myChooseIndex = position;
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> arg0) {
    				
    			}
    		});
        	
        	
        	gotoigb=new Button(this);
        	gotoigb.setText("dopay");
        	gotoigb.setOnClickListener(new Button.OnClickListener() {
    			public void onClick(View arg0) {
    				Bundle bundle = new Bundle();
    				// Looks up the chosen row's column 3 as the purchase item ID; the remaining
    				// keys pass credentials, a custom value and UI colours to IGBKernel.
    				bundle.putString(IGBKernel.IGBModel_ItemID,myItemList[myChooseIndex][3]);  //先讓玩家選擇要購買的商品,並取得商品ID
    				bundle.putString(IGBKernel.IGBModel_QmeAcc, account);            //QMe的帳號
    				bundle.putString(IGBKernel.IGBModel_QmePwd, paswd);              //QMe的密碼
    				bundle.putString(IGBKernel.IGBModel_CustomersValue,"myTestValue"); //客戶自訂欄位
    				bundle.putInt(IGBKernel.IGBModel_BackGroundColor, Color.WHITE);   //背景色
    				bundle.putInt(IGBKernel.IGBModel_TitleBarBackGroundColor, Color.GRAY); //標題背景色
    				bundle.putInt(IGBKernel.IGBModel_TitleBarWordColor, Color.BLACK);  //標題字體色
    				bundle.putInt(IGBKernel.IGBModel_WordColor, Color.BLACK);       //字體色
    				
    				/**選擇性資料  有需要就設定沒有就不用給，我這邊隨便設定的*/
    				bundle.putString(IGBKernel.IGBModel_ItemInfo, "這裡可以填入該商品的描述資訊");  
    				
    				igbintent = new Intent(application, IGBKernel.class);
    				igbintent.putExtras(bundle); 
    				// Uses request code 0; the outcome comes back through onActivityResult, where
    				// only resultCode is inspected.
    				application.startActivityForResult(igbintent,0);  
    			}
    		});
        	
        	pageLayout.addView(mySpinner);
        	pageLayout.addView(gotoigb);
        	
       	
        }
        else{

        	TextView mytext = new TextView(this);
        	mytext.append("Error MSG-->"+IGBResult);
        	pageLayout.addView(mytext);
        }
    }   
    protected void onResume() {
    	super.onResume();
    }
	protected void onDestroy(){
		super.onDestroy();
	  // Releases IGBKernel's memory when the activity goes away, after super.onDestroy.
	  IGBKernel.clearKernelMemory();       //釋放記憶體
	}
    
  
    /*******************************************/
    /*   IGB資料回傳介面(類似Call Back Method) */
    /*******************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.d("IGB_Test","requestCode="+requestCode+"_resultCode="+resultCode);
    	// Branches on resultCode rather than requestCode. Only the success code 2 reads extras
    	// from data; every other code just logs a message.
    	switch(resultCode){
    	    	
    	    case 4:
    	    	Log.d("IGB_Test","no permission");
    	    	break;
    	    	
    	    case 3:
    	    	Log.d("IGB_Test","network error");
    	    	break;
    	    	
    	    case 2:	
	            // Assumes data and its extras are non-null on success; the order ID is read under
	            // IGBKernel.IGBModel_ResultOrderID.
	            Bundle bundle = data.getExtras();                     //IGB 回傳資料用的Bundle
	            String myOrder = bundle.getString(IGBKernel.IGBModel_ResultOrderID);
	            Log.d("IGB_Test","success...OrderID="+myOrder);
	            break;
	        case 9:
	        	Log.d("IGB_Test","Timeout");
	        	break;	
           case 7:
        	   Log.d("IGB_Test","IGBKernelNotInit");
               break;
           case 8:
        	   Log.d("IGB_Test","ItemID do not correct");
        	   break;
	        case 6:
	        	Log.d("IGB_Test","No_DefIGBObject");
	        	break;
	        		
	        case 5:
	        	Log.d("IGB_Test","unknow error occur");
	        	break;
	 
	         	// Code 0 is the user cancelling, which returns no data, so nothing is read from
	         	// the Intent.
	         	case 0:  //使用者按取消 並無回傳值
         	        Log.d("IGB_Test","no tranction done");
         	        break;	
            	default:
            		break;	
        }     
    }
}
