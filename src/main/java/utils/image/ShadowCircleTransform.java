/*
 * Crops the centre square like the plain circle transform, then draws a white disc with a
 * translucent black shadow layer and paints the picture as a circle of the same radius over the
 * disc. drawWithShadow is shared with the offset variant, which passes 1 where this class passes
 * 0.
 */
package utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * A circle crop with a soft shadow all around it.
 */
public class ShadowCircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        return drawWithShadow(source, 0f);
    }

    /**
     * The circle is drawn a shadow's width smaller than the picture, with the shadow moved down by
     * offset times that width.
     */
    static Bitmap drawWithShadow(Bitmap source, float offset) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        if (squared != source) {
            source.recycle();
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The shadow is a fifteenth of the side: size 150 gives shadow 10 and centre 75, so the
        // radius is 65 with offset 0 or 55 with offset 1, leaving room for the blur inside the
        // bitmap.
        float shadow = size / 15f;
        float center = size / 2f;
        float radius = center - shadow * (1f + offset);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0xffffffff);
        // The shadow layer draws a blurred grey copy of the white disc, moved down by shadow ×
        // offset; the disc itself is then covered by the picture circle.
        shadowPaint.setShadowLayer(shadow, 0f, shadow * offset, 0x66000000);
        // The disc and the picture are both raised by half the shadow's drop, 5 px for size 150
        // with offset 1, so the lowered shadow still fits: disc bottom 125, shadow bottom 135 plus
        // a 10 px blur.
        canvas.drawCircle(center, center - shadow * offset / 2f, radius, shadowPaint);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // save and restore confine the upward shift to the picture circle.
        canvas.save();
        canvas.translate(0f, -shadow * offset / 2f);
        canvas.drawCircle(center, center, radius, paint);
        canvas.restore();
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "shadow_circle";
    }
}
