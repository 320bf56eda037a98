package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

import start.AppDriver;

/**
 * The phone's camera app for tests: answers the app's MediaStore.ACTION_IMAGE_CAPTURE request as the
 * camera does, by writing a picture (one colour) to the place the app gave (EXTRA_OUTPUT, a
 * MediaStore URI: needs DeviceGallery) and returning RESULT_OK.
 */
public final class CameraApp {

    private CameraApp() {
    }

    public static void takePicture(AppDriver driver, Uri output, int color) throws Exception {
        Activity asking = driver.top();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (OutputStream out = asking.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(asking).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        driver.settle(1000);
    }
}
