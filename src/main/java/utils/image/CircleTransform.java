/*
 * Picasso transformation that crops the centre square of a bitmap and draws it as an anti-aliased
 * circle on a transparent ARGB_8888 bitmap of the same side, recycling the source and the
 * intermediate square before returning the new bitmap.
 */
package utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops a picture to a circle from its centre square.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the square: a 300×200 picture gives size 200 taken from x 50, y 0.
        // For an already square source createBitmap may return the source itself, so the source is
        // recycled only when a copy was made.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        if (squared != source) {
            source.recycle();
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The CLAMP shader maps bitmap pixels one to one onto the canvas, so a circle of radius
        // size/2 at the centre covers exactly the inscribed disc of the square.
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso caches results under this key, so it has to differ from the keys of the other
        // transformations.
        return "circle";
    }
}
