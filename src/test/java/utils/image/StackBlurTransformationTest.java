package utils.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackBlurTransformationTest {

    /** The call and profile backgrounds: a hard edge is softened, a plain colour stays the same. */
    @Test
    public void blurSoftensAnEdgeAndKeepsAPlainColour() {
        Bitmap source = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                source.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap blurred = new StackBlurTransformation(5).transform(source);

        assertEquals(40, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        assertEquals(Color.BLACK, blurred.getPixel(0, 5));
        assertEquals(Color.WHITE, blurred.getPixel(39, 5));
        int left = Color.red(blurred.getPixel(19, 5));
        int right = Color.red(blurred.getPixel(20, 5));
        assertTrue(left > 0 && left < right && right < 255);
        assertEquals(255 - right, left, 1);
    }
}
