package it.seldalin.poweroffdisplaywidget.util;

import static it.seldalin.poweroffdisplaywidget.Fixtures.imageFile;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    private static Bitmap halves(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        return bitmap;
    }

    @Test
    public void decodeSamplesDownWhileBothSidesStayAtLeastTheRequest() throws Exception {
        Bitmap decoded = ImageUtils.decodeFile(imageFile(400, 300, Color.BLUE), 100, 100);

        assertEquals(200, decoded.getWidth());
        assertEquals(150, decoded.getHeight());
    }

    @Test
    public void squareIsTheCentredSquareScaled() {
        // A 300x100 image whose centred 100x100 square is half red, half green.
        Bitmap wide = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        Bitmap middle = halves(100, 100, Color.RED, Color.GREEN);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                wide.setPixel(100 + x, y, middle.getPixel(x, y));
            }
        }

        Bitmap square = ImageUtils.buildSquareImage(wide, 50, 50);

        assertEquals(50, square.getWidth());
        assertEquals(50, square.getHeight());
        assertEquals(Color.RED, square.getPixel(2, 25));
        assertEquals(Color.GREEN, square.getPixel(47, 25));
    }

    @Test
    public void circleIsTransparentOutside() {
        Bitmap source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);

        Bitmap circle = ImageUtils.getCroppedBitmap(source);

        assertEquals(100, circle.getWidth());
        assertEquals(Color.RED, circle.getPixel(50, 50));
        assertEquals(Color.RED, circle.getPixel(50, 2));
        assertEquals(Color.TRANSPARENT, circle.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, circle.getPixel(95, 95));
    }

    @Test
    public void maskKeepsTheImageOnlyWhereTheStretchedMaskIsOpaque() {
        Bitmap source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);

        Bitmap masked = ImageUtils.getMaskedBitmap(source, halves(10, 10, Color.TRANSPARENT, Color.BLACK));

        assertEquals(100, masked.getWidth());
        assertEquals(Color.TRANSPARENT, masked.getPixel(20, 50));
        assertEquals(Color.RED, masked.getPixel(80, 50));
    }
}
