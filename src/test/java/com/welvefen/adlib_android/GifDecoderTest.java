/*
 * Checks GifDecoder.read on stubs/ad_anim.gif. A whole stream gives 0 and two frames, and a stream
 * that yields at most 5 bytes per read gives the same. The file cut to 40 bytes gives 1 and leaves
 * no frames.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
    @Test
    public void aGifGivesItsFramesAndABrokenOneNone() throws Exception {
        byte[] gif = Files.readAllBytes(Paths.get("stubs/ad_anim.gif"));
        GifDecoder decoder = new GifDecoder();

        assertEquals(0, decoder.read(new ByteArrayInputStream(gif)));
        assertEquals(2, decoder.getFrameCount());
        assertEquals(Color.GREEN, decoder.getFrame(0).getPixel(3, 3));
        assertEquals(Color.MAGENTA, decoder.getFrame(1).getPixel(3, 3));

        // A network stream hands over a few bytes a read.
        assertEquals(0, decoder.read(new FilterInputStream(new ByteArrayInputStream(gif)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every bulk read at 5 bytes, so the decoder must keep reading after short
                // reads instead of expecting a full buffer.
                return super.read(b, off, Math.min(len, 5));
            }
        }));
        assertEquals(2, decoder.getFrameCount());

        // The same decoder is reused, so the zero count also shows that a failed read drops the
        // frames of the earlier successful one.
        assertEquals(1, decoder.read(new ByteArrayInputStream(Arrays.copyOf(gif, 40))));
        assertEquals(0, decoder.getFrameCount());
    }
}
