/*
 * Crops the centre square, fills a white disc as wide as the square and draws the picture as a
 * smaller circle on top, leaving a white ring a tenth of the side wide. The source is recycled
 * when a copy was made, and the intermediate square is recycled before returning.
 */
package utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * A circle crop inside a thick white ring, a tenth of the picture's size wide.
 */
public class ThickCircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        if (squared != source) {
            source.recycle();
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;
        // For size 200 the radius is 100 and the border 20, so the picture circle has radius 80
        // inside a 20 px ring.
        float border = size / 10f;
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, ringPaint);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader is not scaled, so the smaller circle shows the middle of the square unshrunk,
        // with the outer part of the picture cut off rather than fitted.
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius - border, paint);
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "thick_circle";
    }
}
