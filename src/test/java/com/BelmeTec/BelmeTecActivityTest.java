/*
 * Drives BelmeTecActivity through two paths: a purchase request to IGBKernel from a page built in
 * code over a catalogue of items, and a failed start-up. The kernel runs as its own activity on
 * the intent the page started, and its result is handed back by hand with receiveResult.
 */
package com.BelmeTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import belrafen.igb.billing.IGBKernel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BelmeTecActivityTest {
    /**
     * The activity's page is the first child of the content frame: a LinearLayout holding the
     * spinner and then the button, or only an error text.
     */
    static LinearLayout page(BelmeTecActivity activity) {
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsTheCatalogueAndOpensTheKernel() {
        BelmeTecActivity activity = Robolectric.buildActivity(BelmeTecActivity.class).setup().get();
        LinearLayout page = page(activity);
        Spinner spinner = (Spinner) page.getChildAt(0);
        assertEquals(20, spinner.getCount());
        assertEquals("YOUR_APP_ID item 001", spinner.getItemAtPosition(0));

        spinner.setSelection(2);
        // Spinner selection is reported through the main looper, so the looper is idled before the
        // click reads the selected item.
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) page.getChildAt(1)).performClick();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IGBKernel.class.getName(), request.getComponent().getClassName());
        // Position 2 maps to item number 3, padded to three digits.
        assertEquals("YOUR_APP_ID_003", request.getStringExtra(IGBKernel.IGBModel_ItemID));
        assertEquals("test_account", request.getStringExtra(IGBKernel.IGBModel_QmeAcc));
        assertEquals(0xff888888, request.getIntExtra(IGBKernel.IGBModel_TitleBarBackGroundColor, 0));

        IGBKernel kernel = Robolectric.buildActivity(IGBKernel.class, request).setup().get();
        // The kernel finishes during setup, which leaves its result code and intent for
        // receiveResult.
        assertTrue(kernel.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(kernel).getResultCode(), shadowOf(kernel).getResultIntent());
        // The second log entry under this tag records that no transaction took place.
        assertEquals("no tranction done", ShadowLog.getLogsForTag("IGB_Test").get(1).msg);
    }

    @Test
    public void showsTheErrorWhenInitFails() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes initialisation fail, so the page holds only the error text.
        shadowOf(cm).setActiveNetworkInfo(null);
        BelmeTecActivity activity = Robolectric.buildActivity(BelmeTecActivity.class).setup().get();
        LinearLayout page = page(activity);
        assertEquals(1, page.getChildCount());
        assertEquals("Error MSG-->3", ((TextView) page.getChildAt(0)).getText().toString());
    }
}
