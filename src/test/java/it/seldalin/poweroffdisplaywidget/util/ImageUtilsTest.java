/*
 * Tests the image helpers: decoding a file with downsampling, cropping the centred square,
 * cropping a circle and masking with a stretched mask. The columns helper builds bitmaps whose
 * colour depends only on x, so each assertion reads a column with a known colour. Native graphics
 * mode makes Robolectric run real pixel operations.
 */
package it.seldalin.poweroffdisplaywidget.util;

import static it.seldalin.poweroffdisplaywidget.Fixtures.imageFile;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    /**
     * Every row is the same, so a pixel's expected colour depends only on its x.
     */
    private static Bitmap columns(int width, int height, IntUnaryOperator colorAtX) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, colorAtX.applyAsInt(x));
            }
        }
        return bitmap;
    }

    @Test
    public void decodeSamplesDownWhileBothSidesStayAtLeastTheRequest() throws Exception {
        // Asking for 100x100 from 400x300 gives 200x150, one halving. A second halving would give
        // 100x75, and its height would fall below the request.
        Bitmap decoded = ImageUtils.decodeFile(imageFile(400, 300, Color.BLUE), 100, 100);

        assertEquals(200, decoded.getWidth());
        assertEquals(150, decoded.getHeight());
    }

    @Test
    public void squareIsTheCentredSquareScaled() {
        // A 300x100 image whose centred 100x100 square is half red, half green.
        Bitmap wide = columns(300, 100, x -> x < 100 || x >= 200 ? Color.BLUE : x < 150 ? Color.RED : Color.GREEN);

        // The centred square covers x 100..199, and scaling it by 0.5 to 50x50 leaves red at x
        // 0..24 and green at 25..49, hence x=2 red and x=47 green.
        Bitmap square = ImageUtils.buildSquareImage(wide, 50, 50);

        assertEquals(50, square.getWidth());
        assertEquals(50, square.getHeight());
        assertEquals(Color.RED, square.getPixel(2, 25));
        assertEquals(Color.GREEN, square.getPixel(47, 25));
    }

    @Test
    public void circleIsTransparentOutside() {
        // The circle is centred at (50,50) with radius 50. (50,2) lies inside near the top edge,
        // while (5,5) and (95,95) are about 63.6 from the centre and fall outside.
        Bitmap circle = ImageUtils.getCroppedBitmap(columns(100, 100, x -> Color.RED));

        assertEquals(100, circle.getWidth());
        assertEquals(Color.RED, circle.getPixel(50, 50));
        assertEquals(Color.RED, circle.getPixel(50, 2));
        assertEquals(Color.TRANSPARENT, circle.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, circle.getPixel(95, 95));
    }

    @Test
    public void maskKeepsTheImageOnlyWhereTheStretchedMaskIsOpaque() {
        // The 10x10 mask is stretched to the image's 100x100, so each mask column covers ten image
        // columns. Mask x<5 is transparent, which clears image x<50: x=20 is cleared and x=80
        // stays red.
        Bitmap masked = ImageUtils.getMaskedBitmap(columns(100, 100, x -> Color.RED),
                columns(10, 10, x -> x < 5 ? Color.TRANSPARENT : Color.BLACK));

        assertEquals(100, masked.getWidth());
        assertEquals(Color.TRANSPARENT, masked.getPixel(20, 50));
        assertEquals(Color.RED, masked.getPixel(80, 50));
    }
}
