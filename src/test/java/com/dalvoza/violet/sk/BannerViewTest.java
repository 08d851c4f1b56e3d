/*
 * Checks that VioletActivity's BannerView fetches a banner list and image from a local HTTP
 * server, stays hidden until the engine asks for it, and changes its news button on touch. The
 * server answers each path with the file of that name under stubs/banner, and appends empty
 * entries to list.do. The game thread the activity starts is stopped after the test so it cannot
 * run into the next one.
 */
package com.dalvoza.violet.sk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dalvoza.violet.twigb.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
    HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    volatile String listQuery;

    @After
    public void stop() throws Exception {
        // Clearing isRun, interrupting and joining ends the static game thread before another test
        // builds an activity.
        server.stop(0);
        VioletActivity.isRun = false;
        VioletActivity.mGameThread.interrupt();
        VioletActivity.mGameThread.join();
    }

    /**
     * Reads the top-left pixel of the view's bitmap background, which is enough to tell the
     * button's states apart.
     */
    static int colour(View view) {
        return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(0, 0);
    }

    /**
     * Sends only a DOWN event, with no matching UP.
     */
    static void touch(BannerView banner, float x, float y) {
        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void showsTheServedBannerAndSlidesItOnTheNewsButton() throws Exception {
        // The banner server's stand-in folder, served as python3's http.server would serve it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 6565), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request path is resolved under stubs/banner, relative to the working directory.
            byte[] body = Files.readAllBytes(Paths.get("stubs/banner" + path));
            if (path.endsWith("list.do")) {
                listQuery = exchange.getRequestURI().getQuery();
                // Entries with an empty or no IMGURL after the served one are skipped.
                body = new String(body, StandardCharsets.UTF_8).replace("</BANNER_LIST>",
                        "<BANNER_INFO><IMGURL/></BANNER_INFO><BANNER_INFO/></BANNER_LIST>").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // The banner loads in the background and stays GONE until the engine asks to show it.
        VioletActivity activity = Robolectric.buildActivity(VioletActivity.class).setup().get();
        BannerView banner = (BannerView) activity.findViewById(R.id.banner);
        assertSame(VioletActivity.m_banner, banner);
        assertEquals(View.GONE, banner.getVisibility());
        ImageView image = (ImageView) banner.findViewById(R.id.wv_banner);
        // Polls up to 100 times, 50 ms apart (about 5 s), and idles the main looper each time so
        // the image posted back from the loading thread can be set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list request carries the game id and BT=0.
        assertEquals("GID=YOUR_GAME_ID&BT=0", listQuery);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(0xFF15803D, shown.getPixel(0, 0));

        // The engine call posts its work to the main looper, hence the idle before visibility is
        // checked.
        NostalgiaSurface.Android_BANNER(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        Button news = (Button) banner.findViewById(R.id.btn_news);
        int delta = image.getHeight();
        assertTrue(delta > 0);
        // The first touch is moved down by the image's height; after it the news button shows, the
        // up button is hidden and the news background takes its first colour.
        touch(banner, news.getLeft() + 1, news.getTop() + delta + 1);
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(View.INVISIBLE, banner.findViewById(R.id.btn_up).getVisibility());
        assertEquals(0xFF991B1B, colour(news));
        // A touch at the button's own top switches it to the other colour.
        touch(banner, news.getLeft() + 1, news.getTop() + 1);
        assertEquals(0xFF1E3A8A, colour(news));

        NostalgiaSurface.Android_BANNER(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
