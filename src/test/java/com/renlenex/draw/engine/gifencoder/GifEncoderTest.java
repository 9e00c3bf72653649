/*
 * Encodes three frames into a GIF file in a temporary folder, then reads the file back with the
 * javax.imageio GIF reader to check the frame count, the size and the colours. Each frame is one
 * solid colour with a noisy band over its first ten rows, so the encoder must cope with many
 * colours, not only three.
 */
package com.renlenex.draw.engine.gifencoder;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesBecomeAnAnimatedGifThatReadersOpen() throws Exception {
        int width = 40, height = 30;
        File file = new File(folder.getRoot(), "out.gif");
        GifEncoder encoder = new GifEncoder();
        // init and each addFrame are expected to return 0 when they succeed.
        assertEquals(0, encoder.init(file.getPath(), width, height, 256, 10, 60));
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff};
        for (int color : colors) {
            // A frame is width * height ARGB ints in row-major order, so the loop's first width *
            // 10 entries are the top ten rows.
            int[] frame = new int[width * height];
            Arrays.fill(frame, color);
            // a gradient row so that the LZW codes grow past their first size
            for (int x = 0; x < width * 10; x++) frame[x] = 0xff000000 | (x * 2654435) & 0xffffff;
            assertEquals(0, encoder.addFrame(frame));
        }
        encoder.close();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                BufferedImage image = reader.read(i);
                assertEquals(width, image.getWidth());
                assertEquals(height, image.getHeight());
                // The bottom-right pixel lies below the ten-row band, so it must keep the frame's
                // solid colour exactly.
                assertEquals(colors[i], image.getRGB(width - 1, height - 1));
                int gradient = 0xff000000 | (37 * 2654435) & 0xffffff;
                // Only the top two bits of each channel are compared, through the mask 0xc0c0c0,
                // because a GIF palette can shift a band colour slightly. Pixel (37,0) is entry 37
                // of the band, so its expected value uses the same formula with x = 37.
                assertEquals(gradient & 0xc0c0c0, image.getRGB(37, 0) & 0xc0c0c0);
            }
        }
    }
}
