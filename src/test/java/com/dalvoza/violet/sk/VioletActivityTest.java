package com.dalvoza.violet.sk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvoza.violet.twigb.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VioletActivityTest {
    ActivityController<VioletActivity> controller;
    VioletActivity activity;

    void start() {
        controller = Robolectric.buildActivity(VioletActivity.class).setup();
        activity = controller.get();
    }

    /** What the native engine was handed, as the stand-in logs it. */
    static List<String> engine() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nostalgia")) lines.add(item.msg);
        return lines;
    }

    @After
    public void stopGameThread() throws Exception {
        VioletActivity.isRun = false;
        VioletActivity.mGameThread.interrupt();
        VioletActivity.mGameThread.join();
    }

    @Test
    public void startsTheGame() {
        start();
        assertSame(VioletActivity.mGLView, activity.findViewById(R.id.glview));
        assertSame(VioletActivity.m_editText, activity.findViewById(R.id.edit));
        String[][] items = ReflectionHelpers.getField(activity, "myItemList");
        assertEquals(20, items.length);
        assertEquals("YOUR_APP_ID_001", items[0][3]);
        String apk = activity.getApplicationInfo().sourceDir;
        assertTrue(engine().contains("nativeStart " + apk + " com.dalvoza.violet.twigb"));
        assertTrue(VioletActivity.mGameThread.isAlive());
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(QmeLogo.class.getName(), splash.getComponent().getClassName());
    }
}
