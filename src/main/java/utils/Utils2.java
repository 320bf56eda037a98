/*
 * Static helpers for images, device contacts and the call log, notifications, and small string
 * mappings. Images are cropped by cropCenter2, sized by scaleToSquare, cut round by
 * getRoundedCornerBitmap and cached as JPEGs in a hidden folder on external storage through
 * saveAndHideBitmap. Flat colour tiles from createColorImagePath, chosen by getColorIndex, serve
 * as the fallback image. loadContacts copies device contacts into ChatDatabase and Data.contacts,
 * collects uploadable numbers in Data.callLogs and hands them to uploadContacts2, which posts them
 * in 300-entry windows tracked by Data.getContactsChunk(). Placeholder contacts and call log
 * entries written by insertCallLog2 and createRawContact are skipped by loadContacts and mapped
 * back to chats by getRecentCalls2. Many methods read shared state from Data and open ChatDatabase
 * before each use and close it after.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.call.NonOverlayCallActivity;
import com.quatelin.chat.ActivityEnterPassword;
import com.quatelin.chat.ActivityReply;
import com.quatelin.group.AddContactActivity;
import com.quatelin.group.CreateGroupActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ContactsFilterFragment;
import com.quatelin.main.chats.ContactsFragment;
import com.quatelin.registration.SplashActivity;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatRecord;
import data.ContactInfo;
import data.Data;
import data.GroupMember;
import data.HistoryRecord;
import data.NumberRecord;
import data.PhoneNumber;

import dialogs.CustomToast;
import e.a.badge.LauncherBadge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Only static members live here. Its own mutable static state is colors, colorHexes and
 * defaultImages; everything else is read from or written to Data. Methods that touch
 * Data.currentActivity, Data.appContext or Data.connectionManager therefore need those set up
 * before they are called.
 */
public class Utils2 {

    /** DEFAULT IMAGES **/
    public static List<Integer> colors = Arrays.asList(Color.parseColor("#00ba9e"), Color.parseColor("#e91e63"), Color.parseColor("#2196f3"), Color.parseColor("#525a59"), Color.parseColor("#ff6a18"), Color.parseColor("#378f3b"), Color.parseColor("#b1d235"), Color.parseColor("#ff8181"), Color.parseColor("#0cb3c7"), Color.parseColor("#f44336"), Color.parseColor("#74bb0f"), Color.parseColor("#ffbb05"), Color.parseColor("#6a5eca"), Color.parseColor("#8b6ebc"));
    /**
     * Hex strings for the same fourteen colours as colors, in the same order, so index k names the
     * same colour in both lists and in randomColorIndex's range.
     */
    public static String[] colorHexes = {"#00ba9e", "#e91e63", "#2196f3", "#525a59", "#ff6a18", "#378f3b", "#b1d235", "#ff8181", "#0cb3c7", "#f44336", "#74bb0f", "#ffbb05", "#6a5eca", "#8b6ebc"};


    /**
     * Converts with the display's dpi bucket divided by the 160 dpi baseline in
     * DisplayMetrics.DENSITY_DEFAULT. Example: 16 dp on a 480 dpi screen gives 16 * 480 / 160 =
     * 48.0. The float is not rounded, so callers that need whole pixels must round or cast
     * themselves.
     */
    public static float dpToPx(float dp, Context context){
        Resources r = context.getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        return dp * ((float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    // upload contacts to server
    public static void uploadContacts2(ArrayList<PhoneNumber> callLogs) {
        // Sends one window of at most 300 entries of callLogs, starting at the index returned by
        // Data.getContactsChunk(), as a form-encoded POST. The stored index moves forward by 300
        // only when the server answers with result "OK", so a failed or rejected request leaves it
        // in place and the next call resends the same window. Each call sends a single window;
        // nothing here walks the rest of the list. A null list throws at this log line before any
        // other check.
        Logger.logInfo("Utils", "uploadContacts() contacts: " + callLogs.size());

        // No request is built when the stored phone is "0" or the password is empty, and the chunk
        // index stays as it is.
        if (Data.connectionManager.getPhone().equals("0")) return;
        if (Data.connectionManager.getPassword().equals("")) return;

        JSONObject contactsObj = new JSONObject();
        JSONObject childObj;

        // Indices run from the chunk start to start + 299 and are skipped once past the list end.
        // Example: start 600 with 750 entries sends indices 600..749, that is 150 contacts; start
        // 900 with 750 entries adds nothing, so contactsObj stays empty and the check after the
        // loop sends nothing.
        for (int i=Data.getContactsChunk(); i<Data.getContactsChunk()+300; i++) {
            if (i<callLogs.size()) {
                try {
                    childObj = new JSONObject();
                    // Each name part has double and single quotes removed and is then URL-encoded
                    // as UTF-8 before going into the child object under the short keys used here.
                    // A null field throws inside the try, so that entry is logged and left out
                    // while the loop goes on. Entries are keyed by number, so two entries with the
                    // same number in one window keep only the later one.
                    childObj.put("ln", URLEncoder.encode(callLogs.get(i).lastName.replace("\"", "").replace("'", ""), "utf-8"));
                    childObj.put("on", URLEncoder.encode(callLogs.get(i).originalNumber.replace("\"", "").replace("'", ""), "utf-8"));
                    childObj.put("fn", URLEncoder.encode(callLogs.get(i).firstName.replace("\"", "").replace("'", ""), "utf-8"));
                    childObj.put("mn", URLEncoder.encode(callLogs.get(i).middleName.replace("\"", "").replace("'", ""), "utf-8"));
                    childObj.put("t", URLEncoder.encode(callLogs.get(i).label.replace("\"", "").replace("'", ""), "utf-8"));
                    contactsObj.put(callLogs.get(i).number, childObj);
                }catch(Exception e){
                    Logger.logWarning("Utils", "uploadContacts() Exception (1): " + e);
                }
            }
        }


        // An empty JSONObject serialises as "{}", which is how a window beyond the list end, or
        // one in which every entry failed, is recognised, and then no request is sent.
        final String contactsStr = contactsObj.toString();
        if (!contactsStr.equals("") && !contactsStr.equals("{}")) {
            try {
                Logger.logInfo("Utils", "CONTACTS REQUEST");
                Data.setAppVersion("1.5.0");
                // Method 1 is Volley's POST. The listener and the error listener run after the
                // request completes, by which time this method has long returned.
                com.android.volley.toolbox.StringRequest jr = new com.android.volley.toolbox.StringRequest(1, AppConfig.apiBaseUrl + "Contacts",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Logger.logErrorMessage("Utils", "CONTACTS RESPONSE: " + response.toString());
                                try {
                                    JSONObject resp = new JSONObject(response);
                                    String result = resp.getString("result");
                                    if (result.equals("OK")) {
                                        // Only an "OK" result advances the window. Any other
                                        // result, an unparsable body or a missing "result" key
                                        // leaves the index unchanged, so the same 300 entries go
                                        // out on the next call.
                                        Data.setContactsChunk(Data.getContactsChunk() + 300);
                                    }
                                }catch (Exception ex){
                                    Logger.logWarning("Utils", "uploadContacts() Exception: " + ex);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.logWarning("Utils", "CONTACTS RESPONSE: " + error.getMessage());
                    }
                })
                {
                    // The content type header names form encoding, which is the body Volley builds
                    // from the map that getParams returns below.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String>  params = new HashMap<>();
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        // The contacts value is the string captured when the request was built, so
                        // later changes to the list do not alter this request; the phone and token
                        // are read when Volley asks for the body.
                        Map<String, String> params = new HashMap<>();
                        params.put("user", Data.connectionManager.getPhone());
                        params.put("token", Data.connectionManager.getPassword());
                        params.put("contacts", contactsStr);
                        return params;
                    }
                };
                // A 120000 ms socket timeout, zero retries and a backoff multiplier of 1.0: a slow
                // server gets two minutes, and a timeout goes straight to onErrorResponse without
                // a second attempt.
                jr.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                        120000,
                        0,
                        1.0F));

                // Queued on the shared request queue held by Data. Any exception while building or
                // queuing is logged below and nothing is retried.
                Data.getInstance().addToRequestQueue(jr);

            }catch (Exception ex){
                Logger.logWarning("Utils", "uploadContacts() Exception: " + ex);
            }

        }
    }

    /**
     * Returns the largest centred square. Example: 400x300 gives an x offset of 400/2 - 300/2 = 50
     * and a 300x300 result; 300x400 gives a y offset of 50. A null input is returned as null after
     * a warning, which lets callers chain a failed decode through without a check. A square input
     * yields a bitmap of the same size.
     */
    public static Bitmap cropCenter2(Bitmap orig) {
        Bitmap b;
        if (orig != null) {
            if (orig.getWidth() >= orig.getHeight()) {
                b = Bitmap.createBitmap(orig, orig.getWidth()/2 - orig.getHeight()/2, 0, orig.getHeight(), orig.getHeight());
            } else {
                b = Bitmap.createBitmap(orig, 0, orig.getHeight()/2 - orig.getWidth()/2, orig.getWidth(), orig.getWidth());
            }
        } else {
            b = orig;
            Logger.logWarning("Utils", "cropCenter2() bitmap is null" );
        }
        return b;
    }

    /**
     * Height is always size, and width is size times the shorter side over the longer side,
     * whichever way the image is oriented. Example: 400x300 or 300x400 with size 150 gives ratio
     * 0.75 and a 112x150 result, the int cast truncating 112.5. Only a square input, such as the
     * output of cropCenter2, comes back as size x size. A null image throws.
     */
    public static Bitmap scaleToSquare(Bitmap image, int size) {

        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio;

        if (width > height) {
            // landscape
            bitmapRatio = (float)height / (float) width;
        } else {
            // portrait
            bitmapRatio = (float)width / (float) height;
        }

        width = (int) (bitmapRatio * (float)size);
        height = size;

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * The parameter order is height before width. The bitmap is written to JPEG at quality 100,
     * decoded again and then scaled by a matrix with two independent factors, so the aspect ratio
     * is kept only when the caller passes proportional sizes, as scaleDownToMax does. Example:
     * 2000x1000 resized to newWidth 1024 and newHeight 512 uses the factor 0.512 on both axes.
     */
    public static Bitmap resizeBitmap(Bitmap b, int newHeight, int newWidth) {
        int width = b.getWidth();
        int height = b.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The JPEG round trip drops any alpha channel and re-encodes the pixels before the scaling
        // step.
        b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        ByteArrayInputStream inStream = new ByteArrayInputStream(byteArray);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap imageRes = BitmapFactory.decodeStream(inStream, null, options);


        // recreate the new Bitmap and set it back
        return Bitmap.createBitmap(imageRes, 0, 0, width, height, matrix, false);
    }

    // scales the bitmap down so that neither side exceeds the configured maximum
    public static Bitmap scaleDownToMax(Bitmap bitmap) {
        // Only bitmaps with a side above AppConfig.maxImageSize are resized; smaller ones are
        // returned as the same object. The longer side becomes the maximum and the other keeps the
        // ratio, multiplying before dividing so integer division loses less than one pixel.
        // Example with a maximum of 1280: 4000x3000 becomes 1280x960 and 3000x4000 becomes
        // 960x1280. A square image takes the else branch and ends up maximum x maximum.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > AppConfig.maxImageSize || height > AppConfig.maxImageSize) {
            int newWidth;
            int newHeight;
            if (width > height) {
                newWidth = AppConfig.maxImageSize;
                newHeight = AppConfig.maxImageSize * height / width;
            } else {
                newHeight = AppConfig.maxImageSize;
                newWidth = AppConfig.maxImageSize * width / height;
            }
            bitmap = resizeBitmap(bitmap, newHeight, newWidth);
        }
        return bitmap;
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the requested size. It
     * reads options.outWidth and outHeight, so a bounds-only decode must have filled options
     * first. Example: 4000x3000 asked for 1000x750 gives halves 2000x1500; 2000 > 1000 and 1500 >
     * 750 so the size becomes 2, then 2000/2 = 1000 is not above 1000 and the loop stops at 2. An
     * image already within the request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the EXIF orientation of the file behind path, resolved through getRealPathFromUri and
     * therefore Data.currentActivity, and rotates by that many degrees. When a rotation happens
     * the input bitmap is recycled and a new one is returned, so callers must use only the
     * returned bitmap afterwards; with no rotation the same object comes back.
     */
    public static Bitmap rotateImageByExif(Context context, Bitmap bitmap, Uri path){
        int degree = getImageRotation(getRealPathFromUri(path));
        Logger.logInfo("Utils", "rotation: " + degree);
        if (degree != 0) {
            Matrix m = new Matrix();
            m.postRotate(degree);
            Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            bitmap.recycle();
            return b2;
        }
        return bitmap;
    }

    /**
     * An unreadable file ends in 0 degrees because the IOException is swallowed, and a file
     * without an orientation tag gets the default ORIENTATION_NORMAL, which also maps to 0.
     */
    public static int getImageRotation(String path) {
        int degree;
        try {
            ExifInterface exif = new ExifInterface(path);
            degree = exifToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException e) {
            e.printStackTrace();
            degree = 0;
        }
        return degree;
    }

    /**
     * Only the three pure rotations are mapped. Mirrored and transposed orientations, like any
     * unknown value, give 0, so a flipped image is left as it is.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }


    /**
     * Downloads an image on the calling thread, crops it to its centre square and scales it to
     * height x height. The permit-all StrictMode policy lifts checks such as network access on the
     * main thread for the calling thread, and it stays in force after the method returns. A null
     * url, IO failures and other exceptions give null. On OutOfMemoryError it runs a garbage
     * collection and calls itself again with the same arguments, with no limit on the number of
     * attempts.
     */
    public static Bitmap getSmallBitmapFromUrl(String url, int height) {

        Bitmap bitmap = null;
        if (url == null) {
            bitmap = null;
        } else {
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                URL url2 = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();

                // A failed decode gives null, cropCenter2 passes the null through, and the result
                // stays null.
                Bitmap res = cropCenter2(BitmapFactory.decodeStream(inputStream));
                inputStream.close();
                connection.disconnect();
                // scaleToSquare receives the square crop, so a successful result is height x
                // height.
                if (res != null) {
                    bitmap = scaleToSquare(res, height);
                }
            } catch (IOException e) {
                Logger.logWarning("Utils", "getSmallBitmapFromURL() " + e);
                e.printStackTrace();
                bitmap = null;
            }catch (OutOfMemoryError e) {
                Logger.logWarning("Utils", "getSmallBitmapFromURL() " + e);
                e.printStackTrace();
                System.gc();
                bitmap = getSmallBitmapFromUrl(url, height);
            }catch (Exception e) {
                Logger.logWarning("Utils", "getSmallBitmapFromURL() Exception: " + e);
                e.printStackTrace();
                bitmap = null;
            }

        }
        return bitmap;
    }

    /**
     * Follows the same download path as getSmallBitmapFromUrl but returns the decoded image at
     * full size with no crop or scaling. It shares the permit-all StrictMode change, the null
     * results on failure and the unbounded retry after OutOfMemoryError.
     */
    public static Bitmap getBigBitmapFromUrl(String url) {

        Bitmap bitmap = null;
        if (url == null) {
            bitmap = null;
        } else {
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                URL url2 = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                // A body that is not a decodable image makes decodeStream return null without
                // throwing, so callers must still null-check the result.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                connection.disconnect();
            } catch (IOException e) {
                Logger.logWarning("Utils", "getBigBitmapFromURL() IOException: " + e);
                e.printStackTrace();
                bitmap = null;
            }catch (OutOfMemoryError e1) {
                Logger.logWarning("Utils", "getBigBitmapFromURL() OutOfMemoryError: " + e1);
                e1.printStackTrace();
                System.gc();
                bitmap = getBigBitmapFromUrl(url);
            }catch(Exception e2){
                Logger.logWarning("Utils", "getBigBitmapFromURL() Exception: " + e2);
                e2.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }


    /**
     * Builds a group avatar from the first four members' pictures, laid out on a canvas twice the
     * size of the first tile. Tiles come from scaleToSquare at 150 px, so the canvas is 300x300
     * when the first tile is square. The caller's member list is changed by the de-duplication
     * pass below. Downloads run inline on the calling thread through getSmallBitmapFromUrl.
     */
    public static Bitmap combineImages(List<GroupMember> members, boolean isRound) {

        Logger.logInfo("Utils", "combainImage() " + members.size());

        // Modifies the caller's list in place. Every entry after the first that carries the
        // user's own number is removed.
        int count = 0;
        // Decrementing i after a removal re-examines the slot the next element slid into; without
        // it a second consecutive copy would be skipped.
        for (int i=0; i<members.size(); i++) {
            if (members.get(i).number.equals(Data.connectionManager.getPhone())) {
                count++;
                if (count >= 2) {
                    members.remove(i);
                    i--;
                }
            }
        }

        // One slot per drawn tile. Slots for members whose picture could not be loaded, and slots
        // beyond the member count, stay null.
        Bitmap[] bmps = new Bitmap[4];

        // Each member's tile is tried from four sources in turn: the cached JPEG named after the
        // number, a 150 px preview downloaded from the server and then cached, the member's
        // imageUri read through MediaStore, and finally a flat colour tile picked from the member
        // name with getColorIndex.
        for (int i=0; i<members.size() && i<4; i++) {
            String filename = members.get(i).number;
            File file = new File("/storage/emulated/0/.QuatelinData/" + filename + ".jpeg");
            if (!(file.exists())) {
                try {
                    // The preview request authenticates with the phone and token from
                    // connectionManager in the query string and asks for the user image whose
                    // fileId is the member number.
                    String downloadUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + members.get(i).number +  "&preview=true&from=&ind=1";
                    Logger.logInfo("Utils", "combainImage() url: " + downloadUrl);
                    bmps[i] = getSmallBitmapFromUrl(downloadUrl, 150);
                    if (bmps[i] != null) {
                        // Caching under the member number lets a later call take the file branch
                        // below instead of downloading again.
                        saveAndHideBitmap(bmps[i], members.get(i).number);
                    } else {
                        try {
                            bmps[i] = scaleToSquare(MediaStore.Images.Media.getBitmap(Data.appContext.getContentResolver(), Uri.fromFile(new File(members.get(i).imageUri))), 150);
                        } catch (Exception ex) {
                            // createColorImagePath writes a 2x2 tile in the member's colour and
                            // returns its file path, which is parsed as a Uri and read back
                            // through MediaStore before being scaled to 150 px. If that read also
                            // fails, the slot stays null.
                            Uri uri = Uri.parse(createColorImagePath(colors.get(getColorIndex(members.get(i).name))));
                            try {
                                bmps[i] = scaleToSquare(MediaStore.Images.Media.getBitmap(Data.appContext.getContentResolver(), uri), 150);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Logger.logInfo("Utils", "combainImage() FILE_DOWNLOAD Success");
                } catch (Exception ex) {
                    // Any exception in the download branch, including one thrown while saving,
                    // falls back to the same imageUri and colour sources as a null download.
                    Logger.logInfo("Utils", "combainImage() FILE_DOWNLOAD Failed");
                    try {
                        bmps[i] = scaleToSquare(MediaStore.Images.Media.getBitmap(Data.appContext.getContentResolver(), Uri.fromFile(new File(members.get(i).imageUri))), 150);
                    } catch (Exception ex2) {
                        Uri uri = Uri.parse(createColorImagePath(colors.get(getColorIndex(members.get(i).name))));
                        try {
                            bmps[i] = scaleToSquare(MediaStore.Images.Media.getBitmap(Data.appContext.getContentResolver(), uri), 150);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                // A cached file that cannot be decoded gives null, scaleToSquare then throws, and
                // the catch routes to the same imageUri and colour fallbacks.
                try {
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bmps[i] = scaleToSquare(BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions), 150);
                } catch (Exception e) {
                    try {
                        bmps[i] = scaleToSquare(MediaStore.Images.Media.getBitmap(Data.appContext.getContentResolver(), Uri.fromFile(new File(members.get(i).imageUri))), 150);
                    } catch (Exception ex2) {
                        Uri uri = Uri.parse(createColorImagePath(colors.get(getColorIndex(members.get(i).name))));
                        try {
                            bmps[i] = scaleToSquare(MediaStore.Images.Media.getBitmap(Data.appContext.getContentResolver(), uri), 150);
                        } catch (Exception ex3) {
                            ex3.printStackTrace();
                        }
                    }
                }

            }
        }

        // The canvas is sized from the first tile, so bmps[0] has to be non-null here; nothing
        // around this line catches a failure, which would leave the method. With 150x150 tiles the
        // canvas is 300x300.
        Bitmap combo = Bitmap.createBitmap(bmps[0].getWidth() * 2, bmps[0].getHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(combo);


        Paint paint = new Paint();

        // A single member replaces the canvas with the bundled default profile drawable and skips
        // rounding, so the tiles loaded above go unused.
        if (members.size() == 1) {
            combo = BitmapFactory.decodeResource(Data.currentActivity.getResources(), R.drawable.default_profile);
        } else {
            // Two members: both tiles are doubled to 300x300. The first is drawn at the origin and
            // fills the canvas, then the second is drawn from x = 150, so the left half shows the
            // left half of the first picture and the right half shows the left half of the second.
            if (members.size() == 2) {
                comboImage.drawBitmap(Bitmap.createScaledBitmap(bmps[0], bmps[0].getWidth() * 2, bmps[0].getHeight() * 2, false), bmps[0].getWidth() * 0, bmps[0].getHeight() * 0, paint);
                comboImage.drawBitmap(Bitmap.createScaledBitmap(bmps[1], bmps[1].getWidth() * 2, bmps[1].getHeight() * 2, false), bmps[1].getWidth() * 1, bmps[1].getHeight() * 0, paint);

            } else if (members.size() == 3) {
                // Three members: the first tile is drawn unscaled in the top-left quarter, the
                // second doubled from x = 150 so its left half fills the right side, and the third
                // unscaled in the bottom-left quarter at y = 150.
                comboImage.drawBitmap(bmps[0], bmps[0].getWidth() * 0, bmps[0].getHeight() * 0, paint);
                comboImage.drawBitmap(Bitmap.createScaledBitmap(bmps[1], bmps[1].getWidth() * 2, bmps[1].getHeight() * 2, false), bmps[1].getWidth() * 1, bmps[1].getHeight() * 0, paint);
                comboImage.drawBitmap(bmps[2], bmps[2].getWidth() * 0, bmps[2].getHeight() * 1, paint);

            } else {
                // Four or more members fill a 2x2 grid in which i % 2 picks the column and i / 2
                // the row, so with 150 px tiles slots 0..3 land at (0,0), (150,0), (0,150) and
                // (150,150). A null slot throws inside the try and leaves that quarter
                // transparent.
                for (int i = 0; i < bmps.length; i++) {
                    try {
                        comboImage.drawBitmap(bmps[i], bmps[i].getWidth() * (i % 2), bmps[i].getHeight() * (i / 2), paint);
                    }catch (Exception e){
                        Logger.logWarning("Utils", "combainImage() " + e);
                    }
                }
            }

            // Radius 1000 is far more than half of the 300 px output, so getRoundedCornerBitmap
            // turns the square into a circle.
            if(isRound) {
                combo = getRoundedCornerBitmap(combo, 1000);
            }
        }

        return combo;
    }


    /**
     * Always returns a 300x300 ARGB bitmap, whatever the input size. The rounded rectangle covers
     * the input's own bounds, so a 300x300 input fills the output, a larger one is clipped to its
     * top-left 300x300 and a smaller one leaves transparent margins. A radius of at least half the
     * side, such as the 1000 used in this class, makes the shape a circle or oval. A null bitmap
     * throws inside the try and the method returns null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        try {
            int cropSize = 300;
            Bitmap output = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            // Clearing to fully transparent first leaves every pixel outside the shape transparent
            // after the SRC_IN draw.
            canvas.drawARGB(0 , 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps the source bitmap only where the destination, the grey shape just
            // drawn, already has pixels. That cuts the image to the rounded outline, and the grey
            // itself never shows.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        }catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Inserts the bitmap into the system image store with the current time in milliseconds as its
     * title and parses the string the provider returns as a Uri.
     */
    public static Uri saveImageToGallery(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, ""+System.currentTimeMillis() , null);
        return Uri.parse(path);
    }

    /**
     * A position on screen returns the live child, found by offsetting from the first visible
     * position. Example: first visible 10 with 5 children covers 10..14, so position 12 returns
     * child 2. Any other position gets a new view built by the adapter's getView with no view to
     * reuse, and that view is not attached to the list, so changes made to it never appear on
     * screen.
     */
    public static View getListViewItem(int position, ListView listView) {
        final int firstItemPosition = listView.getFirstVisiblePosition();
        final int lastItemPosition = firstItemPosition + listView.getChildCount() - 1;

        if (position < firstItemPosition || position > lastItemPosition ) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Draws a 2x2 tile of the colour and saves it through saveAndHideBitmap under "<colour
     * int>_cgen", returning its path. Opaque colours such as those in colors have alpha 0xff and
     * are negative ints, e.g. #00ba9e is 0xff00ba9e, so the file name starts with "-" and
     * saveAndHideBitmap reuses an existing file instead of rewriting it. Returns "" when drawing
     * throws and null when saving fails.
     */
    public static String createColorImagePath(int color) {
        String uri = "";
        try {
            Rect rect = new Rect(0, 0, 2, 2);
            Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            final Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawRect(rect, paint);
            uri = saveAndHideBitmap(bitmap, color + "_cgen");
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return uri;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named after filename in the hidden data folder on
     * external storage and returns its absolute path, or null on any failure. Newlines are removed
     * from the name first. The canonical-path check turns away names that resolve outside the
     * folder: "../x" makes the method return null without writing.
     */
    public static String saveAndHideBitmap(Bitmap bitmap, String filename) {
        String path = null;
        OutputStream fOut = null;

        try {
            File fileRoot = new File(Environment.getExternalStorageDirectory(), ".QuatelinData");
            // mkdirs runs only when the folder is missing and its result is not checked; a failure
            // shows up as an exception from FileOutputStream, and the method returns null.
            if (!fileRoot.exists()) {
                fileRoot.mkdirs();
            }

            File savedFile = new File(fileRoot, removeNewlines(filename) + ".jpeg");
            if (!isInsideFolder(fileRoot, savedFile)) {
                Logger.logWarning("Utils", "SAVE AND HIDE FILE, INVALID FILE NAME: " + filename);
                return null;
            }

            // A name starting with "-" whose file already exists is returned without being
            // rewritten. That matches the colour tiles from createColorImagePath, whose content
            // depends only on the colour in the name. Every other name is overwritten on each
            // call, so a newer picture replaces the older one.
            if (removeNewlines(filename).startsWith("-") && savedFile.exists()) {
                path = ""+savedFile;
            } else {
                fOut = new FileOutputStream(savedFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();

                Logger.logInfo("Utils", "SAVE AND HIDE FILE, URI: " + savedFile);

                path = "" + savedFile;
            }
        }catch (Exception ex){
            Logger.logWarning("Utils", "SAVE AND HIDE FILE, FILE NAME: " + filename);
            // The stream is closed here only when compress or flush threw before the close inside
            // the try.
            if (fOut != null) {
                try { fOut.close(); } catch (IOException e) {}
            }
        }

        return path;

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. The separator is
     * appended so that a sibling whose name merely starts with the folder name does not match:
     * base "/x/data/" is not a prefix of "/x/dataOld/a.jpeg". An IOException while resolving
     * either path counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Saves a quality-100 JPEG named after filename, with newlines removed, into a visible folder
     * on external storage and returns the path, or null on failure. An existing file of that name
     * is always overwritten.
     */
    public static String saveBitmapToQuatelinFolder(Bitmap bitmap, String filename) {
        filename = removeNewlines(filename);
        String path = null;
        OutputStream fOut = null;

        try {
            File filepath = new File(Environment.getExternalStorageDirectory(), "Quatelin");
            if (!filepath.exists()) {
                filepath.mkdirs();
            }

            File file = new File(filepath, filename + ".jpeg");
            fOut = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            Logger.logInfo("Utils", "SAVING FILE URI: " + file);

            path = "" + file;
        }catch (Exception ex){
            Logger.logInfo("Utils", "SAVING FILE FAILED");
            if (fOut != null) {
                try { fOut.close(); } catch (IOException e) {}
            }
        }

        return path;
    }

    /**
     * Queries the uri through Data.currentActivity's content resolver and returns the MediaStore
     * DATA column of the first row. A null cursor falls back to the uri's own path component, and
     * so does anything that throws, such as reading from an empty cursor; the finally closes the
     * cursor before the outer catch runs. A row whose DATA value is null returns null.
     */
    public static String getRealPathFromUri(Uri contentUri) {
        String realPath;
        try {
            Cursor cursor = Data.currentActivity.getContentResolver().query(contentUri, null, null, null, null);
            if(cursor == null){
                realPath = contentUri.getPath();
            }else{
                try {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    realPath = cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            realPath = contentUri.getPath();
        }
        return realPath;
   }

    /**
     * A uri whose path contains "storage" anywhere is taken as a file path and returned as is. Any
     * other uri is looked up through managedQuery on Data.currentActivity, which leaves closing
     * the cursor to the activity. Any failure, such as a null cursor or a missing DATA column,
     * returns the empty string.
     */
    public static String getPathFromUri(Uri uri) {
        String path = "";
        try {
            if (uri.getPath().toString().contains("storage")) {
                path = "" + uri.getPath().toString();
            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = Data.currentActivity.managedQuery(uri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Only "\n" is removed; carriage returns and other control characters remain. A null name
     * throws inside the try and comes back as null.
     */
    public static String removeNewlines(String filename) {
        try {
            return filename.replace("\n", "");
        }catch (Exception ex) {}
        return filename;
    }

    /**
     * Paths of the colour tiles, one per entry of colors, filled by createDefaultImages2.
     * getColorIndex takes its modulus from this list's size, so until the list has been filled
     * every colour index is 0.
     */
    public static List<String> defaultImages;
    /**
     * Rebuilds the list from scratch on each call, one createColorImagePath result per colour in
     * colors order. A failed tile comes back as "" or null and is added like any path, so the list
     * length always equals the number of colours.
     */
    public static void createDefaultImages2() {
        defaultImages = new ArrayList<>();
        for (int i=0; i<colors.size(); i++) {
            try {
                defaultImages.add(createColorImagePath(colors.get(i)));
            }catch(Exception e) {
                e.printStackTrace();
                Logger.logWarning("Utils", "Exception: createDefaultImages() " + e);
            }
        }
    }

    /**
     * Rewrites the contact's structured-name rows: the new text goes into the given name, and the
     * display, family and middle names are cleared to null. The selection matches the contact id
     * and the structured-name MIME type, so every such row of the contact changes. A failing batch
     * is printed and otherwise ignored.
     */
    public static void updateContactName(int id, String newName) {
        Logger.logInfo("Utils", "updateContactName id: " + id);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder newOp = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        newOp.withSelection(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=?", new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
        newOp.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newName);
        newOp.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, null);
        newOp.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null);
        newOp.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null);
        ops.add(newOp.build());
        try {
            ContentResolver cr = Data.currentActivity.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Changes the phone rows of the contact whose stored number text equals oldNumber exactly, so
     * formatting must match what the provider holds: "+1 555 0100" does not match "15550100". Zero
     * matching rows is not an error and leaves the contact as it was.
     */
    public static void updateContactPhone(int id, String oldNumber, String newNumber) {
        Logger.logInfo("Utils", "updateContact id: " + id);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder nameop = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        ContentProviderOperation.Builder newOp = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        newOp.withSelection(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(oldNumber)});
        newOp.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumber);
        ops.add(newOp.build());
        try {
            ContentResolver cr = Data.currentActivity.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the contact's rows whose stored number text equals number exactly; as with
     * updateContactPhone, the formatting must match. Failures are printed and ignored.
     */
    public static void deleteContactNumber(int id, String number) {
        Logger.logInfo("Utils", "deleteContactNumber id: " + id + " number: " + number);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder newOp = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        newOp.withSelection(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{String.valueOf(id), String.valueOf(number)});
        ops.add(newOp.build());
        try {
            Data.currentActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // loads device contacts into the local database and memory
    public static void loadContacts(Context context) {
        // Needs both READ_CONTACTS and WRITE_CONTACTS; without either it only leaves Data.callLogs
        // as a new empty list. With them it walks every device contact that has a phone number,
        // writes one ChatDatabase row per contact and fills Data.callLogs with each uploadable
        // number. On a first load it also shows contacts in the lists as they are read. It then
        // reloads Data.contacts from the database and starts uploadContacts2, each on its own
        // thread. The walk runs several provider queries per contact on the calling thread, and
        // its duration is logged at the end.
        Logger.logInfo("Utils", "getContacts()");
        Data.callLogs = new ArrayList<>();
        boolean hasReadPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);

        if (hasReadPermission && hasWritePermission) {

            long starTime = System.nanoTime();
            int i = 0;

            // The per-run contacts log is cleared and restarted with the user's name and phone,
            // the device model, maker, SDK level and language, and a separator, before any contact
            // lines are appended.
            ContactsLogger.getInstance().deleteLog();

            ContactsLogger.appendLog("name: " + Data.connectionManager.getName() + "   phone: " + Data.connectionManager.getPhone());
            ContactsLogger.appendLog("model: " + Data.deviceInfo.getModel() + "   manufacturer: " + Data.deviceInfo.getManufacturer() + "   os version: " + Data.deviceInfo.getSdkVersion() + "   language: " + Data.deviceInfo.getLanguage2());
            ContactsLogger.appendLog("-----------------------------------------------------------------------------------------------------\n\n\n");

            // The database stays open for the whole walk and is closed once after it rather than
            // once per contact.
            ChatDatabase.getInstance(Data.currentActivity).openDatabase();
            // Rebuilding the colour tiles first gives getColorIndex a filled defaultImages, so
            // names spread over all fourteen colours instead of all mapping to index 0.
            createDefaultImages2();

            // On a first load nothing is stored yet, so Data.contacts is emptied and filled row by
            // row below, which lets open lists show contacts while loading. On later loads the
            // existing list stays on screen until the background reload below replaces it.
            if (!Data.isContactsInDb()) {
                Logger.logWarning("contacts", "reset Data.contactsDeviceArray");
                Data.contacts = new ArrayList<>();
            }

            Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
            Uri Phone_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            ContentResolver cr = context.getContentResolver();

            Cursor cursor = cr.query(CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int k = 0;
                while (cursor.moveToNext()) {
                    String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Contacts without a phone number are skipped entirely: no database row, no
                    // upload entry and no list entry.
                    int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    String defaultNumber = "";

                    if (hasPhoneNumber > 0) {
                        k++;

                        // The phone and email cursors are opened for each contact with a number,
                        // and each branch below closes both.
                        Cursor phones = cr.query(Phone_CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                        Cursor cursor2 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contact_id}, null);
                        String photoUri;
                        try {
                            // The provider's photo uri is used when present; a null, empty or
                            // unreadable one is replaced by the path of a colour tile chosen from
                            // the display name, so a contact without a photo still gets a tile
                            // path.
                            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        }catch (Exception ex){
                            ex.printStackTrace();
                            photoUri = createColorImagePath(colors.get(getColorIndex(name)));
                        }
                        if (photoUri == null || photoUri.equals("")) {
                            try {
                                photoUri = createColorImagePath(colors.get(getColorIndex(name)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (phones != null && phones.getCount() > 0) {
                            ArrayList<String> numbers = new ArrayList<String>();
                            ArrayList<String> emails = new ArrayList<String>();
                            List<PhoneNumber> mobileNumbers = new ArrayList<>();
                            List<PhoneNumber> homeNumbers = new ArrayList<>();
                            List<PhoneNumber> officeNumbers = new ArrayList<>();
                            int j = 0;
                            // The name check sits in the loop condition, so a contact with a null
                            // name, or whose name contains either marker string tested here, reads
                            // no numbers, and the same check below keeps it out of the database.
                            // insertCallLog2 names its placeholder contacts with the first marker,
                            // so those contacts stay out of the lists and the upload.
                            while (phones.moveToNext() && name != null && !(name.contains("@ Quatelin")) && !name.contains("Quatelin call")) {
                                int phoneType = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                                // j counts this contact's phone rows, and the number of the first
                                // row, in display-name order, becomes the default number stored
                                // with the contact; if that first row has no number the default
                                // stays empty.
                                j++;


                                String pref = "";
                                String suff = "";
                                String fn = "";
                                final String label = phoneTypeLabel(phones.getInt(phoneType));


                                String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Note.CONTACT_ID + " = ?";
                                String[] params = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact_id};
                                // The structured-name query depends only on contact_id, so every
                                // phone row of a contact gets the same given, middle and family
                                // names. Only the first row, ordered by given name, is read, and
                                // missing parts become empty strings.
                                Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

                                if (nameCur != null && nameCur.getCount() > 0) {
                                    nameCur.moveToNext();
                                    pref = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                    if (pref == null)
                                        pref = "";
                                    suff = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                                    if (suff == null)
                                        suff = "";
                                    fn = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                                    if (fn == null)
                                        fn = "";

                                    nameCur.close();
                                } else if (nameCur != null) {
                                    nameCur.close();
                                }

                                final String n = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                if (n != null) {
                                    boolean plus = false;
                                    // The plus flag records whether the number as typed started
                                    // with "+", which is lost once the next line strips
                                    // non-digits.
                                    if (n.startsWith("+")) {
                                        plus = true;
                                    }
                                    // number is the digits-only, normalised form used for matching
                                    // and grouping; cn is read from the raw text, and n keeps the
                                    // raw text, which is uploaded as the original number.
                                    String number = PhoneNumberUtils.normalizeNumber(PhoneNumberUtils.stripNonDigits(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                                    if (j == 1) {
                                        defaultNumber = number;
                                    }
                                    String cn = PhoneNumberUtils.getCountryCode(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                    // i counts every number read across all contacts and doubles
                                    // as the PhoneNumber id; its final value is logged as
                                    // numCount.
                                    i++;

                                    // Only numbers fit for matching join the upload list: the
                                    // normalised form must be all digits and longer than six, and
                                    // the raw text longer than six characters with no "*".
                                    // Example: "112" is too short and "*31#0123456789" is dropped
                                    // for its "*", while both still go into the contact's own
                                    // number lists below.
                                    if (number.length() > 6 && n.length() > 6 && !n.contains("*") && number.matches("[0-9]+")) {
                                        Data.callLogs.add(new PhoneNumber(i, number, cn, plus, fn, n, pref, suff, label));
                                    }
                                    ContactsLogger.appendLog("name: " + name + "  cc: " + cn + " phone: " + n+" > "+number);
                                    // Numbers are grouped by type: home and home fax into home;
                                    // work, work mobile, work pager and work fax into office;
                                    // mobile, other, assistant and other fax into mobile, the only
                                    // group de-duplicated by normalised number. Other types such
                                    // as pager, car or custom join no group, but every number,
                                    // duplicates included, is added to numbers.
                                    if (phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_HOME || phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) {
                                        homeNumbers.add(new PhoneNumber(number, cn, plus));
                                    } else if (phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK || phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
                                            || phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER || phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
                                        officeNumbers.add(new PhoneNumber(number, cn, plus));
                                    } else if (phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                                            || phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT || phones.getInt(phoneType) == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                                        boolean add = true;
                                        for (int m = 0; m < mobileNumbers.size(); m++) {
                                            if (mobileNumbers.get(m).number.equals(number)) add = false;
                                        }
                                        if (add) {
                                            mobileNumbers.add(new PhoneNumber(number, cn, plus));
                                        }
                                    }
                                    numbers.add(number);

                                }

                            }

                            // Emails are collected only for contacts whose phone cursor had rows,
                            // which is every contact that reaches this branch.
                            if (cursor2 != null) {
                                while (cursor2.moveToNext()) {
                                    String email = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                                    emails.add(email);
                                }
                                cursor2.close();
                            }

                            // The ContactInfo list getters supply the stored column values for the
                            // four number lists and the emails; the first number read is also
                            // stored as contact_phone.
                            if (name != null && !(name.contains("@ Quatelin")) && !name.contains("Quatelin call")) {
                                ContactInfo newContact = new ContactInfo(Integer.parseInt(contact_id), name, "", photoUri, defaultNumber, numbers, emails, mobileNumbers, homeNumbers, officeNumbers);
                                ContentValues cVal = new ContentValues();
                                cVal.put("contact_id", contact_id);
                                cVal.put("contact_name", name);
                                cVal.put("contact_status", "");
                                cVal.put("contact_uri", photoUri);
                                cVal.put("contact_numbers", newContact.getNumbers2());
                                cVal.put("contact_emails", newContact.getEmails2());
                                cVal.put("contact_mobile_numbers", newContact.getMobileNumbers2());
                                cVal.put("contact_home_numbers", newContact.getHomeNumbers2());
                                cVal.put("contact_office_numbers", newContact.getOfficeNumbers2());
                                cVal.put("contact_phone", defaultNumber);
                                ChatDatabase.getInstance(Data.currentActivity).addContact(cVal);

                                // Only on a first load is each contact appended as soon as it is
                                // stored, with a refresh posted to the UI thread. Each static
                                // adapter is notified in its own try, so one that is null or fails
                                // does not stop the others.
                                if (!Data.isContactsInDb() && Data.contacts != null) {
                                    Data.contacts.add(newContact);
                                    Data.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Data.contacts != null) {
                                                try {ContactsFragment.adapter.notifyDataSetChanged();}catch (Exception e){}
                                                try{CreateGroupActivity.contactAdapter.notifyDataSetChanged();}catch(Exception e){}
                                                try{ContactsFilterFragment.contactAdapter.notifyDataSetChanged();}catch(Exception e){}
                                                try{AddContactActivity.contactsAdapter.notifyDataSetChanged();}catch(Exception e){}
                                            }
                                        }
                                    });
                                }
                            }
                            phones.close();
                        } else {
                            if (phones != null) phones.close();
                            if (cursor2 != null) cursor2.close();
                        }

                    }
                }
                cursor.close();
            }

            // Marking contacts as stored sends later runs down the keep-the-list path above. A run
            // during login also resets Data.contactsUpdateCount, and the loggingIn flag is cleared
            // either way.
            ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            Data.setContactsInDb(true);
            if (Data.loggingIn){
                Data.contactsUpdateCount = 0;
            }
            Data.loggingIn = false;
            Data.isNetworkAvailable = true;

            long finishTime = System.nanoTime();
            // The nanoTime difference divided by 1E9 gives seconds: 2500000000 ns logs 2.5.
            double sec = (finishTime - starTime) / 1E09;
            Logger.logInfo("contacts", "finish loading contacts in " + sec + " sec");
            Logger.logInfo("contacts", "numCount: " + i);

            // Replaces Data.contacts with what the database now holds, then refreshes the
            // lists on the UI thread.
            new Thread(new Runnable() {
                // Runs on its own thread so the database read does not hold up the caller; it
                // reopens the database that the walk above has just closed.
                @Override
                public void run() {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    Data.contacts = ChatDatabase.getInstance(Data.currentActivity).getContacts();
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    Data.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Data.contacts != null) {
                                try {ContactsFragment.adapter.notifyDataSetChanged();}catch (Exception e){}
                                try{CreateGroupActivity.contactAdapter.notifyDataSetChanged();}catch(Exception e){}
                                try{ContactsFilterFragment.contactAdapter.notifyDataSetChanged();}catch(Exception e){}
                                try{AddContactActivity.contactsAdapter.notifyDataSetChanged();}catch(Exception e){}

                            }
                        }
                    });
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The upload runs on another thread with the list built above. uploadContacts2
                    // sends one 300-entry window per call, so a longer list is sent over several
                    // runs of loadContacts as each window is accepted.
                    uploadContacts2(Data.callLogs);
                }
            }).start();
        }
    }

    /** IN - CALL NOTIFICATION **/
    public static void sendInCallNotification2(Context context, String groupJid, String contactName, Bitmap uri) {
        // Posts the ongoing in-call notification that opens MainActivity with type IN_CALL. It
        // uses the fixed tag and id 1001, the same pair as sendInCallNotificationNonOverlay, so
        // each post replaces whichever in-call notification is showing. The large icon is the
        // bitmap passed as uri, and groupJid is the content and expanded text.
        Logger.logDebug("Utils", "sendInCallNotification");
        if (context != null) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intentAction = new Intent(context, MainActivity.class);
                intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentAction.putExtra("type", "IN_CALL");

                // Truncating the millisecond clock to int gives each PendingIntent its own request
                // code, so FLAG_UPDATE_CURRENT updates only this notification's intent and leaves
                // ones posted earlier with other extras alone.
                int requestID = (int) System.currentTimeMillis();
                PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.call_icon)
                        .setLargeIcon(uri)
                        .setContentTitle(contactName)
                        .setContentText(groupJid)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));
                mBuilder.setContentIntent(pIntentlogin);

                int id = 1001;
                notificationManager.notify("Quatelin", id, mBuilder.build());
            }catch (Exception e){
                Logger.logWarning("Utils", "sendInCallNotification() Exception: " + e);
            }
        } else {
            Logger.logWarning("Utils", "sendInCallNotification() context is null");
        }
    }

    /**
     * Same notification as sendInCallNotification2, but it opens NonOverlayCallActivity with no
     * extras and is not cancelled on tap, so it stays until replaced or cancelled.
     */
    public static void sendInCallNotificationNonOverlay(Context context, String groupJid, String contactName, Bitmap uri) {
        Logger.logDebug("Utils", "sendInCallNotificationNonOverlay");
        if (context != null) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intentAction = new Intent(context, NonOverlayCallActivity.class);
                intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int requestID = (int) System.currentTimeMillis();
                PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.call_icon)
                        .setLargeIcon(uri)
                        .setContentTitle(contactName)
                        .setContentText(groupJid)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));
                mBuilder.setContentIntent(pIntentlogin);

                int id = 1001;
                notificationManager.notify("Quatelin", id, mBuilder.build());
            }catch (Exception e){
                Logger.logWarning("Utils", "sendInCallNotification() Exception: " + e);
            }
        } else {
            Logger.logWarning("Utils", "sendInCallNotification() context is null");
        }
    }

    /** BASIC NOTIFICATION **/
    public static void sendBasicNotification(Context context, Bundle extra, String groupJid, String contactName, int type) {
        // Posts a message notification that opens MainActivity on tap, using its own request code
        // as the id, so each call adds a separate notification. The tap intent carries no extras.
        Logger.logDebug("Utils", "sendBasicNotification");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentAction = new Intent(context,MainActivity.class);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            // Sound and vibration follow settingsPrefs: both on gives vibration (defaults value 2
            // is DEFAULT_VIBRATE) plus the sound from Data.getNotificationSoundUri(), sound only
            // gives just the sound, vibration only gives just vibration, and both off sets
            // neither. The other message notifications below use the same table.
            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentlogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    /** BASIC NOTIFICATION WITH EXTRA **/
    public static void sendBasicNotificationWithExtra(Context context, Bundle extra, String groupJid, String contactName) {
        // Same as sendBasicNotification except that every entry of extra is copied into the tap
        // intent, so MainActivity receives them when the notification is opened.
        Logger.logDebug("Utils", "sendBasicNotificationWithExtra");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentAction = new Intent(context,MainActivity.class);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentAction.putExtras(extra);

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentlogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    /** BASIC NOTIFICATION FOR SINGLE **/
    public static void sendBasicNotificationNonConf(Context context, Bundle extra, String groupJid, String contactName) {
        // Copies extra into the tap intent and then sets isConf to "false"; written after
        // putExtras, it overrides any isConf the bundle carried.
        Logger.logDebug("Utils", "sendBasicNotification");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentAction = new Intent(context,MainActivity.class);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentAction.putExtras(extra);
            intentAction.putExtra("isConf", "false");

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentlogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    /** ALERT NOTIFICATION **/
    public static void sendAlertNotification(Context context, Bundle extra, String groupJid, String contactName) {
        // Adds an export action beside the normal tap. Both intents carry extra, and only the
        // action's intent adds type EXPORT_ALERT.
        Logger.logDebug("Utils", "sendAlertNotification");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentAction = new Intent(context,MainActivity.class);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentAction.putExtras(extra);

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            Intent intentActionTap = new Intent(context,MainActivity.class);
            intentActionTap.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentActionTap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentActionTap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentActionTap.putExtras(extra);
            intentActionTap.putExtra("type", "EXPORT_ALERT");

            // requestID + 1 keeps the action's PendingIntent apart from the tap's; with the same
            // request code and target, FLAG_UPDATE_CURRENT would make them one PendingIntent
            // sharing one set of extras.
            PendingIntent pIntentTap = PendingIntent.getActivity(context, requestID+1, intentActionTap, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(new NotificationCompat.Action(R.drawable.export, context.getResources().getString(R.string.action_export), pIntentTap));

            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentlogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    /** NOTIFICATION **/
    public static void sendCallNotification(final Context context, final Bundle extra, final String groupJid, final String contactName, final int type) {
        // Does nothing while Data.connectionState is "HelloFragment". Otherwise a new thread
        // resolves an avatar from a cached file or a download, checks whether the chat is a
        // favourite and posts the notification. Type 0 is a message with a fixed id; any other
        // type is a call notification with its own id and call-back and message actions. A failure
        // outside the avatar step is logged and no notification is posted.
        Logger.logDebug("Utils", "sendNotification");

        if (!Data.connectionState.equals("HelloFragment")) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (context != null) {

                        try {
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            Intent intentAction = new Intent(context, MainActivity.class);
                            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // type 2 sets type MESSAGE, but putExtras runs afterwards, so a "type"
                            // entry in extra overrides it.
                            if (type == 2) {
                                intentAction.putExtra("type", "MESSAGE");
                            }
                            intentAction.putExtras(extra);
                            Bitmap bmp = null;

                            String filename;
                            // extra must hold isConf; without it equals throws and the outer catch
                            // drops the whole notification. Conferences use the jid as the image
                            // name, single chats the caller number.
                            if(extra.getString("isConf").equals("true")) {
                                filename = extra.getString("jid");
                            }else {
                                filename = extra.getString("callerNumber");
                            }
                            try {
                                // Image lookup order: <name>.jpeg, then <name>_cgen.jpeg, then
                                // <name>_gen.jpeg in the hidden data folder, and a download only
                                // when none exists. A name that resolves any of the three outside
                                // the folder skips them all, and the notification has no large
                                // icon.
                                File file = new File(Environment.getExternalStorageDirectory() + "/.QuatelinData/" + filename + ".jpeg");
                                File file2 = new File(Environment.getExternalStorageDirectory() + "/.QuatelinData/" + filename + "_cgen.jpeg");
                                File file3 = new File(Environment.getExternalStorageDirectory() + "/.QuatelinData/" + filename + "_gen.jpeg");
                                File dataDir = new File(Environment.getExternalStorageDirectory() + "/.QuatelinData");

                                if (!isInsideFolder(dataDir, file) || !isInsideFolder(dataDir, file2) || !isInsideFolder(dataDir, file3)) {
                                    Logger.logWarning("Utils", "sendNotification() invalid image name: " + filename);
                                } else if (file.exists()) {
                                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                                    bmp= BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
                                    // Crops to a centred square, scales to 300x300 and cuts to a
                                    // circle with radius 1000, which fits the fixed 300 px output
                                    // of getRoundedCornerBitmap.
                                    bmp = scaleToSquare(cropCenter2(bmp), 300);
                                    bmp = getRoundedCornerBitmap(bmp, 1000);
                                }else if (file2.exists()) {
                                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                                    bmp = BitmapFactory.decodeFile(file2.getAbsolutePath(), bfOptions);
                                    bmp = scaleToSquare(cropCenter2(bmp), 300);
                                    bmp = getRoundedCornerBitmap(bmp, 1000);
                                }else if (file3.exists()) {
                                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                                    bmp = BitmapFactory.decodeFile(file3.getAbsolutePath(), bfOptions);
                                    bmp = scaleToSquare(cropCenter2(bmp), 300);
                                    bmp = getRoundedCornerBitmap(bmp, 1000);
                                }else {
                                    // Conferences download the group image and single chats the
                                    // user image, both as previews authenticated by the phone and
                                    // token in the query string.
                                    String downloadUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=groupImage&fileId=" + filename + "&preview=true&from=";
                                    if (extra.getString("isConf").equals("false")) {
                                        downloadUrl = AppConfig.apiBaseUrl + "FileDownload?user=" + Data.connectionManager.getPhone() + "&token=" + Data.connectionManager.getPassword() + "&action=userImage&fileId=" + filename + "&preview=true&from=";
                                    }

                                    Logger.logInfo("Utils", "url: " + downloadUrl);
                                    try {
                                        bmp = getSmallBitmapFromUrl(downloadUrl, 300);
                                        // getRoundedCornerBitmap turns a null download into null
                                        // instead of throwing, so the check below decides whether
                                        // to cache. The circle-cut image, not the original, is
                                        // cached under the plain name, so the next notification
                                        // for this name takes the first file branch.
                                        bmp = getRoundedCornerBitmap(bmp, 1000);
                                        if (bmp != null) {
                                            saveAndHideBitmap(bmp, filename);
                                        }
                                        Logger.logInfo("Utils", "FILE_DOWNLOAD Success ");
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.logInfo("Utils", "FILE_DOWNLOAD Failed");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            int requestID = (int) System.currentTimeMillis();
                            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                                    .setColor(Color.parseColor("#f53333"))
                                    .setLargeIcon(bmp)
                                    .setContentTitle(contactName)
                                    .setContentText(groupJid)
                                    .setAutoCancel(true)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

                            // The favourite lookup uses the jid for conferences and
                            // "callerNumber:identity" for single chats. In addition, an "identity"
                            // extra whose stored record has mute == 1 marks the chat as a
                            // favourite.
                            String number;
                            if(extra.getString("isConf").equals("true")) {
                                number = extra.getString("jid");
                            }else {
                                number = extra.getString("callerNumber") + ":" + Data.connectionManager.getIdentity();
                            }

                            ChatDatabase.getInstance(context).openDatabase();
                            boolean isFav = ChatDatabase.getInstance(context).isChatFav(number);
                            ChatDatabase.getInstance(context).closeDatabase();

                            if (extra.containsKey("identity")) {
                                try {
                                    ChatDatabase.getInstance(context).openDatabase();
                                    NumberRecord uu = ChatDatabase.getInstance(Data.currentActivity).getIdentityByNumber(extra.getString("identity"));
                                    ChatDatabase.getInstance(context).closeDatabase();
                                    if (uu != null) {
                                        if (uu.mute == 1) {
                                            isFav = true;
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // A favourite message, type 0, is posted silently: defaults 0, no
                            // vibration pattern and no sound. Call notifications and non-favourite
                            // messages follow the usual sound and vibration table.
                            if (type == 0 && isFav) {
                                mBuilder.setDefaults(0);
                                mBuilder.setVibrate(null);
                                mBuilder.setSound(null);
                            } else {
                                if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                                    mBuilder.setDefaults(2);
                                    mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
                                } else if (!Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                                    mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
                                } else if (Data.settingsPrefs.isVibrateEnabled(context) && !Data.settingsPrefs.isSoundsEnabled(context)) {
                                    mBuilder.setDefaults(2);
                                }
                            }

                            // Priority 1 is PRIORITY_HIGH; without peeking the builder keeps its
                            // default priority.
                            if (Data.settingsPrefs.isPeekingEnabled(context)) {
                                mBuilder.setPriority(1);
                            }

                            // Messages get a reply action only when msgType is TEXT, and use the
                            // fixed id 1000, so each new message notification replaces the
                            // previous one.
                            if (type == 0) {
                                if (extra != null) {
                                    if (extra.containsKey("msgType") && extra.getString("msgType").equals("TEXT")) {
                                        Intent intentActionReply = new Intent(context, ActivityReply.class);
                                        intentActionReply.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        intentActionReply.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intentActionReply.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intentActionReply.putExtras(extra);

                                        // The reply PendingIntent uses the fixed request code 1003
                                        // with FLAG_UPDATE_CURRENT, so a new message updates the
                                        // extras of the reply intent already held by an earlier
                                        // notification.
                                        PendingIntent pIntentReply = PendingIntent.getActivity(context, 1003, intentActionReply, PendingIntent.FLAG_UPDATE_CURRENT);
                                        mBuilder.addAction(new NotificationCompat.Action(R.drawable.message, context.getResources().getString(R.string.action_reply), pIntentReply));
                                    }
                                }
                                requestID = 1000;
                            } else {
                                // Calls get two actions, call back and message, on requestID + 1
                                // and + 2 so neither collides with the tap intent or with each
                                // other; the notification id stays requestID, so each call
                                // notification is kept separately.
                                Intent intentActionCallBack = new Intent(context, MainActivity.class);
                                intentActionCallBack.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intentActionCallBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intentActionCallBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intentActionCallBack.putExtras(extra);
                                intentActionCallBack.putExtra("type", "CALL_BACK");

                                int requestIDCB = requestID + 1;
                                PendingIntent pIntentCallBack = PendingIntent.getActivity(context, requestIDCB, intentActionCallBack, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.addAction(new NotificationCompat.Action(R.drawable.call_back, context.getResources().getString(R.string.action_call_back), pIntentCallBack));

                                Intent intentActionMessage = new Intent(context, MainActivity.class);
                                intentActionMessage.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intentActionMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intentActionMessage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intentActionMessage.putExtras(extra);
                                intentActionMessage.putExtra("type", "MESSAGE");

                                int requestIDMessage = requestID + 2;
                                PendingIntent pIntentMessage = PendingIntent.getActivity(context, requestIDMessage, intentActionMessage, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.addAction(new NotificationCompat.Action(R.drawable.message, context.getResources().getString(R.string.action_message), pIntentMessage));
                            }

                            mBuilder.setContentIntent(pIntentlogin);

                            int id = requestID;
                            notificationManager.notify("Quatelin", id, mBuilder.build());
                        }catch (Exception ex){
                            Logger.logWarning("Utils", "sendNotification() Exception: " + ex);
                        }
                    } else {
                        Logger.logWarning("Utils", "sendNotification() context is null");
                    }
                }
            }).start();
        }
    }

    /** UNLOCK NOTIFICATION**/
    public static void sendUnlockNotification(Context context, Bundle data, String groupJid, String contactName) {
        // Opens ActivityEnterPassword with every entry of data when tapped; otherwise it follows
        // the same separate-id, sound and vibration pattern as sendBasicNotification.
        Logger.logDebug("Utils", "sendUnlockNotification");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, ActivityEnterPassword.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtras(data);

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentLogin = PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentLogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    /** REMINDER NOTIFICATION **/
    public static void sendReminderNotification(Context context, String groupJid, String contactName) {
        // Tapping opens SplashActivity with no extras, and each reminder is posted as its own
        // notification.
        Logger.logDebug("Utils", "sendReminderNotification");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentAction = new Intent(context,SplashActivity.class);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentlogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    /**
     * Same effect as sendBasicNotificationWithExtra: a MainActivity tap intent carrying extra, a
     * separate id per post and the usual sound and vibration table.
     */
    public static void sendAlertSubNotification(Context context, Bundle extra, String groupJid, String contactName) {
        Logger.logDebug("Utils", "sendAlertSubNotification");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentAction = new Intent(context,MainActivity.class);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentAction.putExtras(extra);

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentlogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    /** TERMINATE NOTIFICATION **/
    public static void sendTerminateNotification(Context context, Bundle extra, String groupJid, String contactName) {
        // The tap intent carries no extras; only the export action carries extra, tagged with type
        // EXPORT and request code requestID + 1.
        Logger.logDebug("Utils", "sendTerminateNotification");
        if (context != null) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intentAction = new Intent(context,MainActivity.class);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int requestID = (int) System.currentTimeMillis();
            PendingIntent pIntentlogin = PendingIntent.getActivity(context, requestID, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon_launcher_w)
                    .setColor(Color.parseColor("#f53333"))
                    .setContentTitle(contactName)
                    .setContentText(groupJid)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(groupJid));

            Intent intentActionTap = new Intent(context,MainActivity.class);
            intentActionTap.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentActionTap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentActionTap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentActionTap.putExtras(extra);
            intentActionTap.putExtra("type", "EXPORT");

            PendingIntent pIntentTap = PendingIntent.getActivity(context, requestID+1, intentActionTap, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(new NotificationCompat.Action(R.drawable.export, context.getResources().getString(R.string.action_export), pIntentTap));

            if (Data.settingsPrefs.isVibrateEnabled(context) && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (!Data.settingsPrefs.isVibrateEnabled(context)  && Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setSound(Uri.parse(Data.getNotificationSoundUri()));
            } else if (Data.settingsPrefs.isVibrateEnabled(context)  && !Data.settingsPrefs.isSoundsEnabled(context)) {
                mBuilder.setDefaults(2);
            }

            mBuilder.setContentIntent(pIntentlogin);

            notificationManager.notify("Quatelin", requestID, mBuilder.build());
        }
    }

    // sizes the list view to the total height of all its items
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Measures every adapter item with a new view at most as wide as the list and sets the
        // list's height to their sum plus one divider between each pair. Example: three 48 px
        // items with a 1 px divider give 48 * 3 + 2 = 146. A list not yet laid out has width 0, so
        // items are measured at that width. Any exception, such as null layout params, is printed
        // and the height is left as it was.
        try {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                int totalHeight = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    View item = adapter.getView(i, null, listView);
                    item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += item.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                int dividerHeight = listView.getDividerHeight();
                params.height = totalHeight + (adapter.getCount() - 1) * dividerHeight;
                listView.setLayoutParams(params);
                listView.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // sizes the list view to the height of at most maxItems items
    public static void setListViewHeightLimited(ListView listView, Activity activity, int maxItems) {
        // Like setListViewHeightBasedOnChildren but counts only the first maxItems items. Example:
        // ten 48 px items with maxItems 4 and a 1 px divider give 48 * 4 + 3 = 195; with only two
        // items the full two are used.
        try {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                int totalHeight = 0;
                for (int i = 0; i < adapter.getCount() && i < maxItems; i++) {
                    View item = adapter.getView(i, null, listView);
                    item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += item.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                int dividerHeight = listView.getDividerHeight();
                params.height = totalHeight + (Math.min(adapter.getCount(), maxItems) - 1) * dividerHeight;
                listView.setLayoutParams(params);
                listView.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a background thread, stores the new image uri for this number as member_uri through
     * updateAffiliate and as contact_uri through updateContact, then drops the number's cached
     * avatar file from Picasso's memory cache so views load it again. A database failure skips the
     * invalidation; a failed invalidation alone is only printed.
     */
    public static void updateContactUri(final String number, final String uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues memberValues = new ContentValues();
                    memberValues.put("member_uri", uri);
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    ChatDatabase.getInstance(Data.currentActivity).updateAffiliate(number, memberValues);
                    ContentValues contactValues = new ContentValues();
                    contactValues.put("contact_uri", uri);
                    ChatDatabase.getInstance(Data.currentActivity).updateContact(number, contactValues);
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    try {
                        File file = new File("/storage/emulated/0/.QuatelinData/" + number + ".jpeg");
                        Picasso.with(Data.currentActivity).invalidate(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Any failure, not only a missing package, reports false.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Compares class names against getRunningServices through Data.currentActivity; any exception,
     * such as a null activity, reports false after a warning.
     */
    public static boolean isMyServiceRunning2(Class<?> serviceClass) {
        try{
            ActivityManager manager = (ActivityManager) Data.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception e){
            Logger.logWarning("Utils", "isMyServiceRunning() Exception! ");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same check through the given context instead of Data.currentActivity.
     */
    public static boolean isMyServiceRunningWithContext(Class<?> serviceClass, Context context) {
        try{
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception e){
            Logger.logWarning("Utils", "isMyServiceRunning() Exception! ");
            e.printStackTrace();
        }
        return false;
    }

    /* random default image */
    public static int randomColorIndex() {
        // Returns 0..13, one index per entry of colors and colorHexes; a new Random is created on
        // each call.
        Random r = new Random();
        int i1 = r.nextInt(14) + 0;
        return i1;
    }


    /** GET CALL LOGS FROM DEVICE **/
    public static ArrayList<HistoryRecord> getRecentCalls2(){
        // Reads the 50 newest call log entries, newest first, into HistoryRecords. Placeholder
        // numbers starting with "000000", as insertCallLog2 writes them, are resolved back to a
        // chat through their contact's note and kept only when that chat exists. Consecutive
        // entries with the same number collapse into the earlier record with its count raised: A,
        // A, B, A gives A(+1), B, A. Without READ_CONTACTS and READ_CALL_LOG the list is empty.
        Logger.logInfo("Utils", "getRecentCalls()");
        long starTime = System.nanoTime();
        ArrayList<HistoryRecord> calls = new ArrayList<>();

        boolean hasReadPermission = (ContextCompat.checkSelfPermission(Data.currentActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(Data.currentActivity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
        if (hasReadPermission) {
            Uri contacts = CallLog.Calls.CONTENT_URI;
            String[] projection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME};
            // The 50-row limit rides in the sort order string, which reads "date DESC limit 50 ".
            String sortOrder = String.format("%s limit 50 ", CallLog.Calls.DATE + " DESC");
            Cursor managedCursor = Data.appContext.getContentResolver().query(contacts, projection, null, null, sortOrder);

            if (managedCursor != null) {
                String number2 = "";
                int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
                int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
                int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
                int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);

                while (managedCursor.moveToNext()) {
                    String phNumberTemp = PhoneNumberUtils.stripNonDigits(managedCursor.getString(number));
                    String contactName = managedCursor.getString(name);
                    if (contactName == null) {
                        contactName = "";
                    }

                    // Skips rows whose digits are exactly "000000", whose cached name is the call
                    // marker name, or that have fewer than two digits.
                    if (!phNumberTemp.equals("000000") && !contactName.equals("Quatelin call") && phNumberTemp.length() > 1) {
                        String phNumber = PhoneNumberUtils.stripNonDigits(phNumberTemp);
                        // Placeholder numbers are kept digit for digit so they still match the
                        // "000000" plus jid digits form that insertCallLog2 wrote; other numbers
                        // are normalised as loadContacts does.
                        if (!phNumber.startsWith("000000")) {
                            phNumber = PhoneNumberUtils.normalizeNumber(phNumber);
                        }
                        String contactID = "";
                        // A call with no cached name uses its number as the title.
                        if (contactName.equals("")) {
                            if (!phNumber.equals("")) {
                                contactName = phNumber;
                            } else {
                                contactName = phNumber;
                            }
                        }

                        // The colour tile is resolved for every row; its file name starts with
                        // "-", so saveAndHideBitmap returns the existing file instead of rewriting
                        // it.
                        String uri2 = createColorImagePath(colors.get(getColorIndex(contactName)));

                        // number2 holds the previous kept row's number, so only adjacent repeats
                        // merge.
                        if (!number2.contentEquals(phNumber)) {
                            if (phNumber.startsWith("000000")) {
                                String jid = "";
                                // Contact ids of placeholder numbers are cached in Data.placeholderContactIds,
                                // so the contacts provider is queried once per number. An empty id
                                // is cached as well.
                                if (Data.placeholderContactIds.containsKey(phNumber)) {
                                    contactID = Data.placeholderContactIds.get(phNumber);
                                }else {
                                    contactID = getContactIdByNumber(phNumber);
                                    Data.placeholderContactIds.put(phNumber, contactID);
                                }
                                try {
                                    // createRawContact stores the note as the app's prefix
                                    // followed by the jid, and getContactNoteById2 strips that
                                    // prefix, which recovers the jid used to find the chat.
                                    jid = getContactNoteById2(contactID);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }

                                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                                // A placeholder row is listed only when a chat stub exists for the
                                // jid; its title is the chat name, or the contact name when the
                                // chat has none.
                                ChatRecord chat = ChatDatabase.getInstance(Data.currentActivity).getChatStub(jid);
                                if (chat != null) {
                                    String title;
                                    if (!chat.name.equals("")) {
                                        title = chat.name;
                                    } else {
                                        title = contactName;
                                    }
                                    final long date2 = managedCursor.getLong(date);
                                    calls.add(new HistoryRecord(phNumber, title, managedCursor.getInt(type), new Date(date2), contactID, managedCursor.getInt(duration), uri2, jid));
                                }
                                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                            }else{
                                final long date2 = managedCursor.getLong(date);
                                calls.add(new HistoryRecord(phNumber, contactName, managedCursor.getInt(type), new Date(date2), "", managedCursor.getInt(duration), uri2, ""));
                            }
                        } else {
                            // A repeat raises the count of the most recently added record.
                            if (calls.size() > 0) {
                                calls.get(calls.size() - 1).incrementCallCount();
                            }
                        }
                        number2 = phNumber;
                    }
                }
                managedCursor.close();
            }

        }

        long finishTime = System.nanoTime();
        double sec = (finishTime - starTime) / 1E09;
        Logger.logInfo("getRecentCalls", "finish loading recent calls in " + sec + " sec");
        return calls;
    }

    /**
     * Looks the number up through PhoneLookup, which uses the provider's phone-number matching
     * rather than exact text, and returns the first match's id, or "" when nothing matches or the
     * cursor is null.
     */
    public static String getContactIdByNumber(String phone) {
        String contactID = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = Data.appContext.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactID;
    }

    /**
     * Types not listed, including TYPE_OTHER, TYPE_ASSISTANT and TYPE_CALLBACK, fall through to
     * "other".
     */
    public static String phoneTypeLabel(int type) {
        String label = "other";
        switch(type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                label = "custom";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                label = "home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                label = "mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                label = "work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                label = "work fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                label = "home fax";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                label = "pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                label = "car";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                label = "company main";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                label = "work mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                label = "work pager";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                label = "other fax";
                break;
        }
        return label;
    }

    /**
     * Adds a zero-length, unseen entry for this number to the device call log with the given name
     * and type, gated on WRITE_CONTACTS. When the name is just the number, it is replaced by the
     * stored contact name if there is one. Real numbers gain a leading "+"; placeholder numbers
     * are rebuilt from the jid and, when no device contact has that number yet, a marked
     * placeholder contact is created first.
     */
    public static void insertCallLog2(String phoneNumber, String name, int type, String jid) {
        Logger.logInfo("Utils", "insertCallLog() number: " + phoneNumber + " name: " + name + " chatJid: " + jid);
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(Data.getAppContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        if (hasWritePermission) {
            try {
                if (phoneNumber.equals(name)) {
                    ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                    String contactName = ChatDatabase.getInstance(Data.currentActivity).getContactName(phoneNumber);
                    if (!contactName.equals("")) {
                        name = contactName;
                    }
                    ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                }
            } catch (Exception ex) {
                Logger.logWarning("Utils", "insertCallLog() Exception: " + ex);
            }
            try {
                // add placeholder contact
                if (!phoneNumber.contains("000000")) {
                    // Any number containing six zeros in a row, wherever they stand, takes the
                    // placeholder branch; every other number is stored with a leading "+".
                    phoneNumber = "+" + phoneNumber;
                } else {
                    if (jid != null) {
                        try {
                            phoneNumber = "000000" + jid.replaceAll("\\D+", "");
                            Logger.logWarning("Utils", "callLogNumber: " + phoneNumber);
                            // The placeholder contact is created once per number and only with a
                            // non-empty name; its display name carries the marker that
                            // loadContacts skips, and its note carries the jid that
                            // getRecentCalls2 reads back.
                            if (!contactExists2(Data.currentActivity, phoneNumber)) {
                                Logger.logInfo("Utils", "write new contact - " + phoneNumber);
                                if (name != null && !name.equals("")) {
                                    createRawContact(name + " @ Quatelin", phoneNumber, "quatelin:" + jid, Data.getAppContext());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NUMBER, phoneNumber);
                values.put(CallLog.Calls.DATE, System.currentTimeMillis());
                values.put(CallLog.Calls.DURATION, 0);
                values.put(CallLog.Calls.TYPE, type);
                // NEW 1 marks the entry as not yet seen; the date is the current time and the
                // duration 0.
                values.put(CallLog.Calls.NEW, 1);
                values.put(CallLog.Calls.CACHED_NAME, name);
                values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
                Data.appContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                Logger.logDebug("Utils", "Inserting call log placeholder for " + phoneNumber);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.logWarning("Utils", "insertCallLog()");
            }
        }
    }

    /**
     * Creates one device-local contact in a single batch: a raw contact with no account, then
     * name, mobile number and note rows linked to it, plus the launcher icon as photo when the
     * display name is the call marker name or the note is not empty. Remote and batch failures are
     * swallowed without a log.
     */
    public static void createRawContact(String displayName, String phoneNumber, String note, Context context) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder = null;
        // The raw contact insert is the first operation, so its index is 0; each later row uses
        // withValueBackReference to take the raw contact id that insert produces when the batch
        // runs.
        int rawContactInsertIndex = operationList.size();

        builder = ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
        operationList.add(builder.build());

        builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        displayName); // Name of the contact
        operationList.add(builder.build());

        builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                        phoneNumber) // Number of the contact
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        operationList.add(builder.build());

        builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note);
        operationList.add(builder.build());

        // The photo is the launcher icon re-encoded as quality-100 JPEG bytes; a failure here only
        // drops the photo row, and the contact is still created.
        if (displayName.equals("Quatelin call") || !note.equals("")) {
            try {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.Photo.PHOTO,
                                stream.toByteArray());
                operationList.add(builder.build());
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }

    /* generate image color */
    public static int getColorIndex(String s) {
        // Sums the UTF-16 char codes and takes the remainder by defaultImages.size(), which equals
        // the number of colours once createDefaultImages2 has run. Example: "Ann" sums to 65 + 110
        // + 110 = 285, and 285 % 14 = 5. A null name, an empty defaultImages or one not yet
        // created all give 0, the last through the caught NullPointerException.
        int i = 0;
        if (s != null) {
            int sum = 0;
            try {
                for (int k = 0; k < s.length(); k++) {
                    sum += (int) s.charAt(k);
                }
                if (defaultImages.size() != 0) {
                    i = sum % defaultImages.size();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return i;
    }

    /**
     * Returns a new bitmap of bmp1's size and config with the m_icon drawable drawn so its
     * bottom-right corner meets bmp1's; the icon is decoded from resources and not scaled to bmp1.
     */
    public static Bitmap addMIconOverlay(Bitmap bmp1){
        Bitmap bmp2 = BitmapFactory.decodeResource(Data.currentActivity.getResources(), R.drawable.m_icon);
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),bmp1.getHeight(), bmp1.getConfig());

        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1,new Matrix(),null);
        canvas.drawBitmap(bmp2, bmp1.getWidth() - bmp2.getWidth(), bmp1.getHeight() - bmp2.getHeight(), null);
        return bmOverlay;
    }

    /**
     * Called when the server has taken the client update that ends registration.
     */
    public static void onClientUpdated() {
        // Only writes a log line.
        Logger.logInfo("Utils", "onClientUpdated()");
    }

    /**
     * Copies the network operator, SIM operator, network country, device id, operator name and SIM
     * serial into simPrefs, the country upper-cased. All values are read before any is stored, so
     * a SecurityException from a getter such as getDeviceId leaves simPrefs unchanged. With no
     * usable SIM it shows a toast and stores nothing.
     */
    public static void setSimData2() {
        Logger.logInfo("Utils", "setSimData()");
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) Data.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // ABSENT and UNKNOWN both count as no SIM; every other state, locked ones included,
            // goes on to read the operator data.
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
                String networkOperator = telephonyManager.getNetworkOperator();
                String simOperator = telephonyManager.getSimOperator();
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                String deviceId = telephonyManager.getDeviceId();
                String networkOperatorName = telephonyManager.getNetworkOperatorName();
                String simSerialNumber = telephonyManager.getSimSerialNumber();
                Data.simPrefs.setNetworkOperator(networkOperator);
                Data.simPrefs.setSimOperator(simOperator);
                Data.simPrefs.setNetworkCountryIso(networkCountryIso.toUpperCase());
                Data.simPrefs.setDeviceId(deviceId);
                Data.simPrefs.setNetworkOperatorName(networkOperatorName);
                Data.simPrefs.setSimSerialNumber(simSerialNumber);
                // the home country is stored only the first time
                if (Data.simPrefs.getIsoInitCount() == 0) {
                    Data.simPrefs.setHomeCountryIso(networkCountryIso.toUpperCase());
                    Data.simPrefs.setIsoInitCount(Data.simPrefs.getIsoInitCount() + 1);
                }
            } else {
                Logger.logWarning("Sim", "*** no sim card available ***");
                CustomToast.showToast(Data.currentActivity, 2, Data.currentActivity.getResources().getString(R.string.toast_no_sim_card));
            }
        } catch (SecurityException ex) {
            Logger.logWarning("Utils", "setSimData() SecurityException: " + ex);
        } catch (Exception e) {
            Logger.logWarning("Utils", "setSimData() Exception: " + e);
        }
    }

    // check if the SIM card installed?
    public static boolean checkSimCard() {
        // Returns false, after a toast, only when the SIM state is ABSENT or UNKNOWN; any
        // exception, a SecurityException included, leaves the result true.
        try{
            final TelephonyManager telephonyManager = (TelephonyManager) Data.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
                Logger.logWarning("Sim", "*** no sim card available ***");
                CustomToast.showToast(Data.currentActivity, 2, Data.currentActivity.getResources().getString(R.string.toast_no_sim_card_welcome_screen));
                return false;
            } else {
                return true;
            }
        }catch (SecurityException ex){
            Logger.logWarning("Utils", "chkSimCard() SecurityException: " + ex);
        }catch (Exception e){
            Logger.logWarning("Utils", "chkSimCard() Exception: " + e);
        }

        return true;
    }


    /**
     * Deletes the direct children of the hidden data folder and of the visible app folder but not
     * the folders themselves; a subfolder that still has content stays, since File.delete does not
     * remove non-empty directories.
     */
    public static void deleteAppFiles() {
        File appDirectory = new File( Environment.getExternalStorageDirectory() + "/.QuatelinData" );
        File logDirectory = new File( Environment.getExternalStorageDirectory() + "/Quatelin" );

        if (appDirectory.isDirectory()) {
            String[] children = appDirectory.list();
            for (int i = 0; i < children.length; i++) {
                new File(appDirectory, children[i]).delete();
            }
        }

        if (logDirectory.isDirectory()) {
            String[] children = logDirectory.list();
            for (int i = 0; i < children.length; i++) {
                new File(logDirectory, children[i]).delete();
            }
        }
    }


    /**
     * Stores the count under "badge" in the "preference" file with a synchronous commit, then
     * reads it back and hands that value to the launcher badge.
     */
    public static void setBadgeCount(Context context, int count) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        pref.edit().putInt("badge", count).commit();
        int badge = pref.getInt("badge", 0);
        LauncherBadge.with(context).setCount(badge);
    }

    /**
     * Reads the stored count, writes it back plus one with a synchronous commit, reads it again
     * and shows that total on the launcher badge.
     */
    public static void incrementBadgeCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        int currentCount = pref.getInt("badge", 0);
        pref.edit().putInt("badge", (currentCount+1)).commit();
        int count = pref.getInt("badge", 0);
        LauncherBadge.with(context).setCount(count);
    }

    /**
     * Gives the same result as addShortcutCallIcon: a copy of bmp1 with the call shortcut icon
     * drawn so its bottom-right corner meets bmp1's.
     */
    public static Bitmap addShortcutCallIconOverlay(Bitmap bmp1){
        Bitmap bmp2 = BitmapFactory.decodeResource(Data.currentActivity.getResources(), R.drawable.shortcut_call_icon);
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1,new Matrix(),null);
        canvas.drawBitmap(bmp2, bmp1.getWidth() - bmp2.getWidth(), bmp1.getHeight() - bmp2.getHeight(), null);
        return bmOverlay;
    }

    /**
     * Draws bmp1 unchanged onto a new bitmap of its size and config, then the call shortcut icon
     * aligned to the bottom-right corner without scaling.
     */
    public static Bitmap addShortcutCallIcon(Bitmap bmp1){
        Bitmap bmp2 = BitmapFactory.decodeResource(Data.currentActivity.getResources(), R.drawable.shortcut_call_icon);
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(),bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, bmp1.getWidth() - bmp2.getWidth(), bmp1.getHeight() - bmp2.getHeight(), null);
        return bmOverlay;
    }

    /**
     * Scans every data row of the contact, of any MIME type, and returns the first DATA1 value
     * that starts with the app's note prefix, with the prefix removed; createRawContact writes
     * notes in this form. With no such row it returns the last DATA1 read, which may be null, or
     * "?" when there are no rows or the cursor is null.
     */
    public static String getContactNoteById2(String contactId) {
        String note = "?";
        try {
            Cursor cur = Data.appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "contact_id = ?", new String[]{ contactId }, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    note = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Note.DATA1));
                    if (note != null && note.startsWith("quatelin:")) {
                        cur.close();
                        // replace removes every occurrence of the prefix in the note, not only the
                        // leading one.
                        return note.replace("quatelin:", "");
                    }
                }
                cur.close();
                return note;
            }
            note = "?";
        }catch (SecurityException ex){
            Logger.logWarning("Utils", "getContactNoteById() SecurityException: " + ex);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return note;
    }

    /**
     * Deletes every call log entry whose number is exactly this text, gated on WRITE_CONTACTS.
     * When nothing matched, one more attempt runs 3 seconds later on the calling thread's Looper.
     * new Handler() needs that Looper; on a thread without one the constructor throws and the
     * catch below logs it.
     */
    public static void deleteCallLog2(String number) {
        Logger.logInfo("Utils", "deleteCallLog: " + number);
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(Data.currentActivity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        if (hasWritePermission) {
            try {
                final String where = "NUMBER=?";
                final String[] whereArgs = new String[]{number};
                Logger.logInfo("Utils", where);
                int c = Data.appContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, whereArgs);
                if (c == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                boolean writePermission = (ContextCompat.checkSelfPermission(Data.currentActivity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                                if (writePermission) {
                                    Data.appContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, whereArgs);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 3000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.logWarning("Utils", "deleteCallLog()");
            }
        }
    }

    /**
     * Ends the current call through hidden platform classes reached by reflection. A Binder with a
     * null interface goes to ServiceManagerNative.asInterface, whose getService("phone") returns
     * the telephony binder. The first nested class of ITelephony turns that into an interface with
     * asInterface, and endCall is invoked on it. Any missing class, method or permission is caught
     * and only logged, so callers get no sign of failure.
     */
    public static void disconnectCall2() {
        Logger.logInfo("Utils", "disconnectCall()");

        try {
            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";
            Class telephonyClass;
            Class telephonyStubClass;
            Class serviceManagerClass;
            Class serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // The first entry of getClasses() is taken as the class whose asInterface wraps the
            // binder, so the lookup relies on that nested class coming first.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
            Method getSvc = serviceManagerClass.getMethod("getService", String.class);
            Method getSvcI = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerObject = getSvcI.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getSvc.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            telephonyEndCall.invoke(telephonyObject);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logWarning("Utils", "Exception disconnectCall() " + e);
        }
    }

    /**
     * True when PhoneLookup finds at least one contact for the number; a null number, a null
     * cursor or any exception gives false.
     */
    public static boolean contactExists2(Activity activity, String number) {
        Logger.logInfo("Utils", "contactExists() number: " + number);
        try {
            if (number != null) {
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number));
                String[] projection = new String[] {
                        ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.NUMBER,
                        ContactsContract.PhoneLookup.DISPLAY_NAME };
                Cursor cursor = activity.getContentResolver().query(uri,
                        projection, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        return true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                return false;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }



    /**
     * The first ten hex digits of a random UUID with dashes removed. They come before the version
     * digit at position 12, so all 40 bits are random.
     */
    public static String generateShortId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /**
     * Returns 32 lowercase hex digits of a random UUID with dashes removed; generateUuidNoDash
     * returns the same form.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateUuidNoDash() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // every character as four hex digits
    public static String toUnicodeHex(String text) {
        // Each UTF-16 char becomes four lowercase hex digits, so "Hi" gives "00480069" and a
        // character outside the Basic Multilingual Plane gives eight digits from its two
        // surrogates. An empty string gives "".
        String hex = "";
        for (int i = 0; i < text.length(); i++) {
            hex = hex + String.format("%04x", Integer.valueOf(text.charAt(i)));
        }
        return hex;
    }



    /**
     * Returns the part before the first ":", so "4915:abc" gives "4915", matching the
     * "callerNumber:identity" form built in sendCallNotification. split drops trailing empty
     * strings, so "4915:" yields one part and comes back unchanged, while ":x" gives "".
     */
    public static String getPhonePart(String phone) {
        String[] parts = phone.split(":");
        return parts.length > 1 ? parts[0] : phone;
    }


    public static String mapDecode(String code) {
        if (code.equals("1")) return "0";
        if (code.equals("9")) return "1";
        if (code.equals("9")) return "2";
        if (code.equals("3")) return "3";
        if (code.equals("4")) return "4";
        return "0";
    }

    /**
     * Maps "0" to "1", both "1" and "2" to "9", keeps "3" and "4", and turns anything else into
     * "0"; a null code throws.
     */
    public static String mapEncode(String code) {
        if (code.equals("0")) return "1";
        if (code.equals("1")) return "9";
        if (code.equals("2")) return "9";
        if (code.equals("3")) return "3";
        if (code.equals("4")) return "4";
        return "0";
    }

    /**
     * creator and accept give 4, call 7, busy 2, decline 5 and quit 6; invited and any unknown
     * status both give 0. A null status throws.
     */
    public static int mapCallStatus(String status) {
        if (status.equals("creator") || status.equals("accept")) return 4;
        if (status.equals("call")) return 7;
        if (status.equals("invited")) return 0;
        if (status.equals("busy")) return 2;
        if (status.equals("decline")) return 5;
        if (status.equals("quit")) return 6;
        return 0;
    }

    /**
     * Maps "-1", "2", "3" and "1" to "1", "6", "5" and "7"; anything else becomes "3".
     * reverseMapCode undoes these four pairs.
     */
    public static String mapStatusToCode(String status)
    {
        if (status.equals("-1")) return "1";
        if (status.equals("2")) return "6";
        if (status.equals("3")) return "5";
        if (status.equals("1")) return "7";
        return "3";
    }

    /**
     * Inverse of mapStatusToCode for its four pairs: "6" gives "2", and mapStatusToCode("2") gives
     * "6" again. Unknown codes give "3", so a status that mapStatusToCode sent to its fallback "3"
     * comes back as "3" rather than as itself.
     */
    public static String reverseMapCode(String code)
    {
        if (code.equals("1")) return "-1";
        if (code.equals("6")) return "2";
        if (code.equals("5")) return "3";
        if (code.equals("7")) return "1";
        return  "3";
    }

}
