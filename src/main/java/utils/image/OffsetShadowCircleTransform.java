package utils.image;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * A circle crop with its shadow cast below it.
 */
public class OffsetShadowCircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        return ShadowCircleTransform.drawWithShadow(source, 1f);
    }

    @Override
    public String key() {
        return "offset_shadow_circle";
    }
}
