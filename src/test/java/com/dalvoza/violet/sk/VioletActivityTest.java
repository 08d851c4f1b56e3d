/*
 * Exercises VioletActivity and the static NostalgiaSurface bridge: start-up, lifecycle, GL
 * callbacks, touch and key input, the soft keypad, sound effects and music, purchases through
 * IGBKernel, and outgoing links. Calls into the native engine are checked as log lines under the
 * tag nostalgia, which engine() collects. The activity keeps static fields that outlive it
 * (mGLView, m_editText, mGameThread and the sound objects), so each test begins with start() and
 * stopGameThread() ends the game thread afterwards. Many engine calls post their work to the main
 * looper, so tests idle it before checking.
 */
package com.dalvoza.violet.sk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import belrafen.igb.billing.IGBKernel;

import com.dalvoza.violet.twigb.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VioletActivityTest {
    /**
     * Drives the lifecycle steps that tests need after setup: pause, resume and destroy.
     */
    ActivityController<VioletActivity> controller;
    VioletActivity activity;

    void start() {
        // Under Robolectric a MediaPlayer has media to play only once it is given some.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup runs create, start and resume.
        controller = Robolectric.buildActivity(VioletActivity.class).setup();
        activity = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, 10 ms apart, until the thread is or is no longer in the given state,
     * then asserts the outcome so a timeout fails the test.
     */
    static void waitFor(Thread thread, Thread.State state, boolean reached) throws InterruptedException {
        for (int i = 0; i < 100 && (thread.getState() == state) != reached; i++) Thread.sleep(10);
        assertEquals(reached, thread.getState() == state);
    }

    /** What the native engine was handed, as the stand-in logs it. */
    static List<String> engine() {
        List<String> lines = new ArrayList<>();
        // Each log message is one engine call with its arguments, e.g. 'nativeResize 480 800'.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nostalgia")) lines.add(item.msg);
        return lines;
    }

    @After
    public void stopGameThread() throws Exception {
        // isRun ends the loop, interrupt wakes a thread blocked in wait or sleep, and join makes
        // sure it has stopped before another test starts one.
        VioletActivity.isRun = false;
        VioletActivity.mGameThread.interrupt();
        VioletActivity.mGameThread.join();
    }

    @Test
    public void startsTheGame() {
        start();
        assertSame(VioletActivity.mGLView, activity.findViewById(R.id.glview));
        assertSame(VioletActivity.m_editText, activity.findViewById(R.id.edit));
        // Each of the 20 rows keeps the item id in column 3.
        String[][] items = ReflectionHelpers.getField(activity, "myItemList");
        assertEquals(20, items.length);
        assertEquals("YOUR_APP_ID_001", items[0][3]);
        String apk = activity.getApplicationInfo().sourceDir;
        // The engine is started with the APK path and the package name.
        assertTrue(engine().contains("nativeStart " + apk + " com.dalvoza.violet.twigb"));
        assertTrue(VioletActivity.mGameThread.isAlive());
        // The first activity started is the QmeLogo splash.
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(QmeLogo.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void lifecyclePausesWakesAndRenders() throws Exception {
        start();
        NostalgiaSurface.mu_sndPlayBackground("b2");
        MediaPlayer track = NostalgiaSurface.m_mediaPlayer;
        // Clears the log so engine() shows only the lifecycle calls that follow.
        ShadowLog.clear();

        controller.pause();
        // Pausing parks the game thread in WAITING and releases the background player, leaving
        // m_mediaPlayer null.
        waitFor(VioletActivity.mGameThread, Thread.State.WAITING, true);
        assertNull(NostalgiaSurface.m_mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
        controller.resume();
        // Resuming wakes the thread and restarts the track that was playing, using a new player on
        // the same raw resource.
        waitFor(VioletActivity.mGameThread, Thread.State.WAITING, false);
        assertTrue(NostalgiaSurface.m_mediaPlayer.isPlaying());
        assertEquals(R.raw.b2, shadowOf(NostalgiaSurface.m_mediaPlayer).getSourceResId());
        assertEquals(Arrays.asList("nativePause", "nativeResume"), engine());

        ShadowLog.clear();
        // The GL callbacks are called directly, without a GL context; each one is logged as a
        // single engine call.
        VioletActivity.mGLView.onSurfaceCreated(null, null);
        VioletActivity.mGLView.onSurfaceChanged(null, 480, 800);
        VioletActivity.m_nSync = 1;
        // Of the two frames, one with m_nSync 1 and one with 0, only one reaches nativeRender.
        VioletActivity.mGLView.onDrawFrame(null);
        VioletActivity.m_nSync = 0;
        VioletActivity.mGLView.onDrawFrame(null);
        assertEquals(Arrays.asList("nativeInit", "nativeResize 480 800", "nativeRender 15"), engine());

        long before = System.currentTimeMillis();
        // The current time is in milliseconds, so it must lie between the readings taken before
        // and after the call.
        double now = NostalgiaSurface.mu_GetCurrentTime("");
        assertTrue(before <= now && now <= System.currentTimeMillis());
    }

    @Test
    public void destroyClearsTheKernelAndStopsTheSound() {
        start();
        NostalgiaSurface.mu_sndPlayBackground("b0");
        MediaPlayer track = NostalgiaSurface.m_mediaPlayer;
        // Destroy releases the music player and the sound pool, clears the kernel's item list and
        // kills the process.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState());
        assertNull(NostalgiaSurface.m_soundPool);
        assertEquals(0, IGBKernel.getMyGameItemList("uid").length);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Builds a two-pointer event with pointer i at (10 + 20i, 20 + 20i): pointer 0 at (10, 20),
     * pointer 1 at (30, 40).
     */
    static MotionEvent twoPointers(int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngine() {
        start();
        ShadowLog.clear();
        NostalgiaSurface view = VioletActivity.mGLView;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
        view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_2_DOWN));
        view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
        view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_2_UP));
        view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_1_DOWN));
        view.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_1_UP));
        // Single-pointer down, move and up arrive as codes 3, 5 and 4 with their coordinates. A
        // pointer going down or up arrives as 6 or 7 with that pointer's coordinates, its index
        // and the pointer count, and a two-pointer move arrives as 8 with both coordinate pairs.
        assertEquals(Arrays.asList("nativeEvent1 3 10 20", "nativeEvent1 5 11 21", "nativeEvent1 4 12 22",
                "nativeEvent2 6 30 40 1 2", "nativeEvent2 8 10 20 30 40", "nativeEvent2 7 30 40 1 2",
                "nativeEvent2 6 10 20 0 2", "nativeEvent2 7 10 20 0 2"), engine());
    }

    static void press(VioletActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keysSetTheVolumeAndBackAsksBeforeExiting() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Each volume press moves the music stream one step: from 5 up to 6, then down twice to 4.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back asks first; declining dismisses the dialog and the activity keeps running.
        press(activity, KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("\u5426", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        press(activity, KeyEvent.KEYCODE_BACK);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("\u662f", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keypadShowsAndHidesAndDoneSendsTheText() {
        start();
        InputMethodManager keypad = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        VioletActivity.m_editText.setText("old");
        // Showing the keypad also empties the text field.
        NostalgiaSurface.Android_KEYPAD(1);
        idle();
        assertTrue(shadowOf(keypad).isSoftInputVisible());
        assertEquals("", VioletActivity.m_editText.getText().toString());
        NostalgiaSurface.Android_KEYPAD(0);
        idle();
        assertFalse(shadowOf(keypad).isSoftInputVisible());

        ShadowLog.clear();
        // Of the three editor actions that follow, only two send the text to the engine.
        VioletActivity.m_editText.setText("h\u00e9llo");
        VioletActivity.m_editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        VioletActivity.m_editText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        activity.onEditorAction(VioletActivity.m_editText, EditorInfo.IME_NULL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("nativeIMEText h\u00e9llo", "nativeIMEText h\u00e9llo"), engine());
    }

    @Test
    public void soundsPlayLoopReplaceAndStop() throws Exception {
        start();
        SoundPool pool = NostalgiaSurface.m_soundPool;
        NostalgiaSurface.mu_sndPlay("s9");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.s9));
        // s09 holds the pool id of the loaded effect.
        int loaded = NostalgiaSurface.s09;
        // The name matches regardless of case, and the effect is reused rather than loaded again.
        NostalgiaSurface.mu_sndPlay("S9");
        assertEquals(loaded, NostalgiaSurface.s09);
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.s9).size());
        shadowOf(pool).clearPlayed();
        NostalgiaSurface.mu_sndPlay("s26");
        // s26 plays nothing, so the pool's list of played sounds stays empty.
        assertTrue(((List<?>) ReflectionHelpers.getField(shadowOf(pool), "playedSounds")).isEmpty());

        NostalgiaSurface.mu_sndPlayBackground("b1");
        MediaPlayer first = NostalgiaSurface.m_mediaPlayer;
        assertTrue(first.isPlaying());
        assertTrue(first.isLooping());
        // b9 leaves the current player as it is.
        NostalgiaSurface.mu_sndPlayBackground("b9");
        assertSame(first, NostalgiaSurface.m_mediaPlayer);
        // b8 releases the first player and starts a new one on its own resource.
        NostalgiaSurface.mu_sndPlayBackground("b8");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.b8, shadowOf(NostalgiaSurface.m_mediaPlayer).getSourceResId());
        MediaPlayer second = NostalgiaSurface.m_mediaPlayer;
        // Stopping releases the player, clears the field and resets m_nCurrentSound to 0.
        NostalgiaSurface.mu_sndStopBackground("");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNull(NostalgiaSurface.m_mediaPlayer);
        assertEquals(0, NostalgiaSurface.m_nCurrentSound);

        // A surface made after a destroy loads its effects into its own pool.
        controller.destroy();
        // The game thread has to end before start() builds a new activity, which starts its own
        // thread.
        stopGameThread();
        start();
        NostalgiaSurface.mu_sndPlay("s9");
        assertTrue(shadowOf(NostalgiaSurface.m_soundPool).wasResourcePlayed(R.raw.s9));
    }

    /** Runs the billing kernel on the request the game made and hands its answer back. */
    Intent buy(String pid) {
        // The purchase is posted to the main looper, so idle() lets it start the kernel.
        NostalgiaSurface.mu_buyItem(pid);
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        IGBKernel kernel = Robolectric.buildActivity(IGBKernel.class, request).setup().get();
        shadowOf(activity).receiveResult(request, shadowOf(kernel).getResultCode(), shadowOf(kernel).getResultIntent());
        return request;
    }

    @Test
    public void buyingOpensTheKernelAndAPaymentReachesTheEngine() {
        start();
        ShadowLog.clear();
        Intent request = buy("3");
        // Game id 3 maps to PID 004: the index plus one, padded to three digits.
        assertEquals("004", activity.PID);
        assertEquals("YOUR_APP_ID_004", request.getStringExtra(IGBKernel.IGBModel_ItemID));
        assertEquals("YOUR_ACCOUNT", request.getStringExtra(IGBKernel.IGBModel_QmeAcc));
        // The kernel gave no order, so nothing reaches the engine.
        assertTrue(engine().isEmpty());

        IGBKernel.setNextOrderID("order-7");
        // The pid x selects index 19, the last of the 20 items.
        request = buy("x");
        assertEquals(19, activity.PID_index);
        assertEquals("YOUR_APP_ID_020", request.getStringExtra(IGBKernel.IGBModel_ItemID));
        // With an order id set, the payment reaches the engine as one user event.
        assertEquals(Arrays.asList("nativeUserEvent 10000 1 0"), engine());
        assertTrue(ShadowLog.getLogsForTag("IGB_Test").get(3).msg.endsWith("OrderID=order-7"));
        // Full screen is set again after a delay of under a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void socialLinksOpenTheirPages() {
        start();
        // Drops the splash intent so that the next intent read is the link's.
        shadowOf(activity).getNextStartedActivity();
        NostalgiaSurface.Port_FaceBook();
        idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.facebook.com/example", page.getDataString());
        // Each link call starts a VIEW intent for its page address.
        NostalgiaSurface.Port_twitter();
        idle();
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.facebook.com", page.getDataString());
    }
}
