package com.dalvoza.violet.sk;

import static org.junit.Assert.*;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Text is measured and drawn for real only by Robolectric's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NostalgiaTextTest {
    static Paint paint(int size) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        return paint;
    }

    static int width(String text, int size) {
        return (int) Math.ceil(paint(size).measureText(text));
    }

    static int lineHeight(int size) {
        Paint.FontMetricsInt fm = paint(size).getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    /** Whether the buffer holds a pixel of exactly these bytes (green and alpha keep their places in any 4-byte order). */
    static boolean holds(byte[] pixels, int r, int g, int b, int a) {
        for (int i = 0; i < pixels.length; i += 4)
            if ((pixels[i] & 0xff) == r && (pixels[i + 1] & 0xff) == g && (pixels[i + 2] & 0xff) == b && (pixels[i + 3] & 0xff) == a)
                return true;
        return false;
    }

    @Test
    public void textImagesForTheEngine() {
        int h = lineHeight(24);
        assertArrayEquals(new int[] { width("cdef", 24), 2 * h }, NostalgiaSurface.get_text_info("ab\\ncdef", 24));

        int[] size = NostalgiaSurface.get_text_info("H", 40);
        byte[] green = NostalgiaSurface.get_text_image("H", 40, 0x00FF00FF, 0, 0);
        assertEquals(size[0] * size[1] * 4, green.length);
        assertTrue(holds(green, 0, 255, 0, 255));

        int w = width("abcdef", 24);
        assertArrayEquals(new int[] { w, 2 * h }, NostalgiaSurface.get_textview_info_height("abcdefghijkl", 24, w));
        byte[] halfGreen = NostalgiaSurface.get_textview_image("abcdefghijkl", 24, 0x00FF0080, w, 0);
        assertEquals(w * 2 * h * 4, halfGreen.length);
        assertTrue(holds(halfGreen, 0, 128, 0, 128));
        // A width narrower than one character still wraps: one character a line.
        assertArrayEquals(new int[] { 1, 3 * h }, NostalgiaSurface.get_textview_info_height("abc", 24, 1));
    }

    @Test
    public void heightCapsTheLinesAndSizesTheImage() {
        int h = lineHeight(24);
        int w = Math.max(width("a", 24), width("bb", 24));
        // Room for two lines: the third is dropped, and the image is the height asked for.
        byte[] capped = NostalgiaSurface.get_text_image("a\\nbb\\ncccccc", 24, 0xFFFFFFFF, 0, 2 * h + 1);
        assertEquals(w * (2 * h + 1) * 4, capped.length);
        // A fixed view width sizes the image, however short the text.
        assertEquals(200 * h * 4, NostalgiaSurface.get_textview_image("a", 24, 0xFFFFFFFF, 200, 0).length);
    }

    @Test
    public void emptyTextMeasuresAsOneSpace() {
        assertArrayEquals(new int[] { width(" ", 24), lineHeight(24) }, NostalgiaSurface.get_text_info("", 24));
    }
}
