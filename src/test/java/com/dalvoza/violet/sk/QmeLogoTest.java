/*
 * Runs the QmeLogo splash against a SurfaceView shadow that creates its surface as soon as the
 * view is attached and draws into the shared screen bitmap. The test waits for the splash to
 * finish on its own. It then reads private fields by reflection to check where the logo was
 * centred, how many ticks played and that the last frame left the logo on screen.
 */
package com.dalvoza.violet.sk;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QmeLogoTest.DeviceSurfaceView.class)
public class QmeLogoTest {
    /**
     * Static so the shadow's holder and the test share one 720 by 1280 target that keeps every
     * frame drawn.
     */
    static final Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);

    /** Plays the device's part: the surface is created on attach and its holder hands out a canvas over a bitmap. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        /**
         * Every lockCanvas hands out a new canvas over the same bitmap, so frames build up in
         * screen.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(screen);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // Calling surfaceCreated on attach starts the activity's drawing without a real
            // surface.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        }
    }

    @Test
    public void splashDrawsItsTicksAndFinishes() throws Exception {
        QmeLogo logo = Robolectric.buildActivity(QmeLogo.class).setup().get();
        Bitmap[] images = ReflectionHelpers.getField(logo, "bitmap_qme");
        for (Bitmap image : images) assertNotNull(image);
        int x = ReflectionHelpers.getField(logo, "draw_x");
        int y = ReflectionHelpers.getField(logo, "draw_y");
        int width = ReflectionHelpers.getField(logo, "view_w");
        // The logo is centred across the view: a 720-wide view and a 200-wide image, for example,
        // would give x = 260.
        assertEquals((width - images[9].getWidth()) / 2, x);

        // Waits up to 200 times 50 ms, 10 s in all, for the splash to finish.
        for (int i = 0; i < 200 && !logo.isFinishing(); i++) Thread.sleep(50);
        assertTrue(logo.isFinishing());
        assertEquals(50, (int) ReflectionHelpers.getField(logo, "iPlaying_Tick"));
        // The last tick leaves the logo (qme.png) drawn in place.
        assertEquals(images[9].getPixel(0, 0), screen.getPixel(x + 100, y + 50));
    }
}
