/*
 * Stand-in for the carrier's billing and sign-in kernel, which is not rebuilt here. It keeps only
 * the members that the app calls. Its catalogue is made from the app id, it takes no money, and
 * as an Activity it always answers unpaid (result 0): only a test's own call to setNextOrderID
 * makes its next answer a payment.
 */
package belrafen.igb.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.UUID;

public class IGBKernel extends Activity {
    public static final String IGBModel_ItemID = "IGBModel_ItemID";
    public static final String IGBModel_QmeAcc = "IGBModel_QmeAcc";
    public static final String IGBModel_QmePwd = "IGBModel_QmePwd";
    public static final String IGBModel_CustomersValue = "IGBModel_CustomersValue";
    public static final String IGBModel_BackGroundColor = "IGBModel_BackGroundColor";
    public static final String IGBModel_TitleBarBackGroundColor = "IGBModel_TitleBarBackGroundColor";
    public static final String IGBModel_TitleBarWordColor = "IGBModel_TitleBarWordColor";
    public static final String IGBModel_WordColor = "IGBModel_WordColor";
    public static final String IGBModel_ItemInfo = "IGBModel_ItemInfo";
    public static final String IGBModel_ResultOrderID = "IGBModel_ResultOrderID";

    /** Result codes as the callers read them. */
    private static final int RESULT_NO_TRANSACTION = 0;
    private static final int RESULT_SUCCESS = 2;
    private static final int RESULT_NETWORK_ERROR = 3;
    private static final int RESULT_UNKNOWN_ERROR = 5;

    private static final int CATALOGUE_SIZE = 20;

    public static boolean Kernel_trace = false;

    private static String appID = null;
    private static String nextOrderID = null;

    public static void setKernel_trace(boolean trace) {
        Kernel_trace = trace;
    }

    /** 11 would mean the carrier's own APN; this stand-in has no carrier. */
    public static int onTWNOPAPNNetWork(Context context, String apn, String proxy, String port, String user) {
        return 0;
    }

    /** 1 when set up; 3 without a connected network; 5 for an empty app id. */
    public static int initIGBKernel(String appid, Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return RESULT_NETWORK_ERROR;
        }
        if (appid == null || appid.length() == 0) {
            return RESULT_UNKNOWN_ERROR;
        }
        appID = appid;
        return 1;
    }

    public static String getQmeUid(Context context, String account, String password) {
        if (account == null || account.length() == 0 || password == null || password.length() == 0) {
            return null;
        }
        return UUID.nameUUIDFromBytes((account + ":" + password).getBytes()).toString();
    }

    /** The app's catalogue: each row holds its index, the app id, the item name and the item id. */
    public static String[][] getMyGameItemList(String uid) {
        if (uid == null || appID == null) {
            return new String[0][];
        }
        String[][] items = new String[CATALOGUE_SIZE][];
        for (int i = 0; i < CATALOGUE_SIZE; i++) {
            String number = String.format("%03d", i + 1);
            items[i] = new String[] { Integer.toString(i), appID, appID + " item " + number, appID + "_" + number };
        }
        return items;
    }

    public static void clearKernelMemory() {
        appID = null;
    }

    /** For tests only: the next purchase answers paid, with this order id. */
    public static void setNextOrderID(String orderID) {
        nextOrderID = orderID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (nextOrderID == null) {
            setResult(RESULT_NO_TRANSACTION);
        } else {
            Intent data = new Intent();
            data.putExtra(IGBModel_ResultOrderID, nextOrderID);
            nextOrderID = null;
            setResult(RESULT_SUCCESS, data);
        }
        finish();
    }
}
