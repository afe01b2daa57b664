/*
 * Checks the adjustment filters against properties that hold whatever their exact formulas are:
 * neutral settings change no pixel, extreme settings clamp channels to 0 or 255 instead of
 * wrapping, and the hue matrix turns colours about grey. Filters are called through their static
 * or instance apply methods on small bitmaps, and results are compared as whole pixel arrays or
 * sampled at one point.
 */
package zte.com.cn.photoeditor.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zte.com.cn.photoeditor.TestSupport;

/** The rules the Adjust page's filters rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdjustFiltersTest {

    /**
     * Red rises with x and green with y in steps of 17, reaching 15 × 17 = 255 at the far edge,
     * and blue is x·y mod 256, so the sample covers many distinct colours.
     */
    private static Bitmap colours() {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                bitmap.setPixel(x, y, Color.rgb(x * 17, y * 17, (x * y) % 256));
            }
        }
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        // Row-major with the width as stride, so two arrays compare pixel by pixel in the same
        // order.
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return px;
    }

    private static int after(int colour, UnaryOperator<Bitmap> filter) {
        // Filters a uniform 4 × 4 photo and samples an inner pixel.
        return filter.apply(TestSupport.photo(4, 4, colour)).getPixel(1, 1);
    }

    @Test
    public void neutralValuesAndNothingToCorrectLeavePixelsUnchanged() {
        int[] original = pixels(colours());
        // Each filter at its neutral setting: 0 for the amount filters, and curves with its
        // splines left as created.
        List<UnaryOperator<Bitmap>> neutral = List.of(
                b -> ImageFilterExposure.apply(b, 0),
                b -> ImageFilterVignette.apply(b, 0),
                b -> ImageFilterContrast.apply(b, 0),
                b -> ImageFilterShadows.apply(b, 0),
                b -> ImageFilterVibrance.apply(b, 0),
                b -> ImageFilterSharpen.apply(b, 0),
                b -> ImageFilterSaturated.apply(b, 0),
                b -> new ImageFilterHue().apply(b, 0),
                b -> new ImageFilterCurves().apply(b, 1f, true));
        for (int i = 0; i < neutral.size(); i++) {
            // Exact equality, so a neutral filter may not move any channel by even one step.
            assertArrayEquals("filter " + i, original, pixels(neutral.get(i).apply(colours())));
        }
        int grey = Color.rgb(90, 90, 90);
        // Grey has no colour cast or exposure to correct, so the automatic filters must return it
        // unchanged.
        assertEquals(grey, after(grey, b -> new ImageFilterWBalance().apply(b, 1f, true)));
        assertEquals(grey, after(grey, ImageFilterAutoExp::applyFilter));
    }

    @Test
    public void extremeValuesClampInsteadOfWrapping() {
        int light = Color.rgb(200, 200, 200);
        assertEquals(Color.WHITE, after(light, b -> ImageFilterExposure.apply(b, 100)));
        assertEquals(Color.WHITE, after(light, b -> ImageFilterContrast.apply(b, 100)));
        // At full contrast light goes to white and dark to black, each clamped.
        assertEquals(Color.BLACK, after(Color.rgb(20, 20, 20), b -> ImageFilterContrast.apply(b, 100)));
        assertEquals(Color.rgb(255, 0, 0),
                after(Color.rgb(230, 40, 20), b -> ImageFilterSaturated.apply(b, 100)));
        int cyan = after(Color.RED, b -> new ImageFilterHue().apply(b, 100));
        // Red turned by the largest hue amount has no red left.
        assertEquals(0, Color.red(cyan));
        ImageFilterCurves curves = new ImageFilterCurves();
        // Raising the first point of spline 0 to 2, above the top of the range, sends black past
        // full, and it must clamp to white.
        curves.getSpline(0).movePoint(0, 0f, 2f);
        assertEquals(Color.WHITE, after(Color.BLACK, b -> curves.apply(b, 1f, true)));
    }

    @Test
    public void hueMatrixRotatesAboutGrey() {
        ColorSpaceMatrix matrix = new ColorSpaceMatrix();
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        matrix.setHue(0);
        assertArrayEquals(identity, matrix.getMatrix(), 1e-6f);
        matrix.setHue(77);
        float[] m = matrix.getMatrix();
        for (int row = 0; row < 3; row++) {
            // Rows that sum to 1 leave any grey, where r = g = b, unchanged, and zero fourth
            // entries add no offset.
            assertEquals(1f, m[row * 4] + m[row * 4 + 1] + m[row * 4 + 2], 1e-5f);
            assertEquals(0f, m[row * 4 + 3], 0f);
        }
        // identity() restores the exact identity, with no tolerance.
        matrix.identity();
        assertArrayEquals(identity, matrix.getMatrix(), 0f);
        // a third of a turn takes red to green and keeps grey
        int green = after(Color.RED, b -> new ImageFilterHue().apply(b, 67));
        assertTrue(Color.green(green) > 100 && Color.red(green) < 20 && Color.blue(green) < 20);
        int grey = Color.rgb(128, 128, 128);
        // Grey stays within 1 of itself under a hue turn.
        assertTrue(TestSupport.near(after(grey, b -> new ImageFilterHue().apply(b, 40)), grey, 1));
    }
}
