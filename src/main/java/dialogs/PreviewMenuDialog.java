package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;

/**
 * Menu dialog with the gallery, delete and rotate actions of a preview
 */
public class PreviewMenuDialog extends Dialog {
    private final String tag = "DialogPreviewMenu";
    private int layoutId;
    private Context context;

    /**
     * These fields are static, so they point at the views of the most recently created instance.
     * They are null until that dialog is first shown, because onCreate runs only then.
     */
    public static TextView viewInGalleryText;
    public static TextView deleteText;
    public static TextView rotateRightText;
    public static TextView rotateLeftText;
    public static RelativeLayout dialogLayout;

    /**
     * The preview menu dialog constructor
     * @param context the host context
     * @param layout the layout resource to show
     */
    public PreviewMenuDialog(Context context, int layout) {
        // Every instance uses the preview menu theme, whatever layout is passed in.
        super(context, R.style.Theme_Dialog_Preview_Menu);
        this.layoutId = layout;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        dialogLayout = (RelativeLayout) findViewById(R.id.rlDialog);
        viewInGalleryText = (TextView) findViewById(R.id.tvViewInGallery);
        deleteText = (TextView) findViewById(R.id.tvDelete);
        rotateRightText = (TextView) findViewById(R.id.tvRotateRight);
        rotateLeftText = (TextView) findViewById(R.id.tvRotateLeft);

        /**
         * Dismiss the dialog when the dialog layout is touched
         */
        dialogLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                // Any touch action, including the first down event, dismisses the dialog.
                // Returning false leaves the event unconsumed, so the layout's own touch handling
                // still runs.
                return false;
            }
        });
    }
}
