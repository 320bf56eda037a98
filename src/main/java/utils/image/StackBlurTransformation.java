package utils.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs a picture with the stack blur: each pixel becomes an average of its neighbours within the
 * radius, weighted by their nearness (a triangle), done once across the rows and once down the
 * columns.
 */
public class StackBlurTransformation implements Transformation {

    private int radius;

    public StackBlurTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            int[] buffer = new int[Math.max(width, height)];
            for (int y = 0; y < height; y++) {
                blurLine(pixels, y * width, 1, width, buffer);
            }
            for (int x = 0; x < width; x++) {
                blurLine(pixels, x, width, height, buffer);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        source.recycle();
        return result;
    }

    /**
     * Blurs the count pixels starting at start, step apart, in place. Pixels beyond the ends are
     * taken as the end pixels.
     */
    private void blurLine(int[] pixels, int start, int step, int count, int[] buffer) {
        int r = radius;
        int divisor = (r + 1) * (r + 1);
        for (int i = 0; i < count; i++) {
            buffer[i] = pixels[start + i * step];
        }
        // Running sums over the stack: sum holds the weighted sum, inSum the pixels still to get
        // heavier (right of centre) and outSum those getting lighter (centre and left).
        long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        long inA = 0, inR = 0, inG = 0, inB = 0;
        long outA = 0, outR = 0, outG = 0, outB = 0;
        for (int k = -r; k <= r; k++) {
            int p = buffer[clamp(k, count)];
            int weight = r + 1 - Math.abs(k);
            sumA += (long) ((p >>> 24) & 0xff) * weight;
            sumR += (long) ((p >> 16) & 0xff) * weight;
            sumG += (long) ((p >> 8) & 0xff) * weight;
            sumB += (long) (p & 0xff) * weight;
            if (k > 0) {
                inA += (p >>> 24) & 0xff;
                inR += (p >> 16) & 0xff;
                inG += (p >> 8) & 0xff;
                inB += p & 0xff;
            } else {
                outA += (p >>> 24) & 0xff;
                outR += (p >> 16) & 0xff;
                outG += (p >> 8) & 0xff;
                outB += p & 0xff;
            }
        }
        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = (int) (sumA / divisor) << 24 | (int) (sumR / divisor) << 16
                    | (int) (sumG / divisor) << 8 | (int) (sumB / divisor);
            // Moving the centre one pixel on: the left half loses one weight per pixel, the right
            // half gains one, the pixel leaving on the left drops out and a new one enters right.
            sumA -= outA;
            sumR -= outR;
            sumG -= outG;
            sumB -= outB;
            int leaving = buffer[clamp(i - r, count)];
            outA -= (leaving >>> 24) & 0xff;
            outR -= (leaving >> 16) & 0xff;
            outG -= (leaving >> 8) & 0xff;
            outB -= leaving & 0xff;
            int entering = buffer[clamp(i + r + 1, count)];
            inA += (entering >>> 24) & 0xff;
            inR += (entering >> 16) & 0xff;
            inG += (entering >> 8) & 0xff;
            inB += entering & 0xff;
            sumA += inA;
            sumR += inR;
            sumG += inG;
            sumB += inB;
            int centre = buffer[clamp(i + 1, count)];
            outA += (centre >>> 24) & 0xff;
            outR += (centre >> 16) & 0xff;
            outG += (centre >> 8) & 0xff;
            outB += centre & 0xff;
            inA -= (centre >>> 24) & 0xff;
            inR -= (centre >> 16) & 0xff;
            inG -= (centre >> 8) & 0xff;
            inB -= centre & 0xff;
        }
    }

    private static int clamp(int index, int count) {
        return index < 0 ? 0 : (index >= count ? count - 1 : index);
    }

    @Override
    public String key() {
        return "stack_blur(" + radius + ")";
    }
}
