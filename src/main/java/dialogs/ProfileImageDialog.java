package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.quatelin.R;

import data.Data;

import java.io.File;

/**
 * Dialog that shows the user's profile image
 */

public class ProfileImageDialog extends Dialog {
    private final String tag = "DialogProfileImage";
    private int layoutId;
    private Context context;

    //views declaration
    public static ImageView profileImage;

    /**
     * The profile image dialog constructor
     * @param context the host context
     * @param layout the layout resource to show
     */
    public ProfileImageDialog(Context context, int layout) {
        super(context, R.style.Theme_Dialog_Profile_Image);
        this.layoutId = layout;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        // This static field is reassigned on every onCreate, so it holds the last shown instance's
        // view.
        profileImage = (ImageView) findViewById(R.id.ivProfile);

        // fetch profile image and show
        final File profileImageFile = new File("/storage/emulated/0/.AppData/" + utils.Utils2.getPhonePart(Data.chat.jid) + ".jpeg");

        if (profileImageFile.exists()) { // if the profile image is stored locally
            // The locally stored file, named from the session phone, takes precedence over the
            // remote URL.
            Picasso.with(Data.currentActivity).load(Uri.fromFile(profileImageFile)).into(profileImage);

        } else if (Data.chat.imagePath != null && !Data.chat.imagePath.contains("cgen")) {
            // The URL is used only when it is non-null and does not contain "cgen".
            Picasso.with(Data.currentActivity).load(Uri.parse(Data.chat.imagePath)).into(profileImage);

        } else {
            // With no usable image source, the dialog closes straight after it is first shown.
            this.dismiss();
        }
    }

    // to dismiss this dialog when user touches any area in the screen
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.dismiss();
        // Returning true consumes the touch. Any touch that no view in the window handles closes
        // the dialog.
        return true;
    }
}
