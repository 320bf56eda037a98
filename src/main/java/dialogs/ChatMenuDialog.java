/*
 * Menu dialog that inflates the layout id passed in and publishes its option views through static
 * fields. The caller attaches click handlers after the dialog is shown and onCreate has run. Any
 * touch on the root layout closes it.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;

public class ChatMenuDialog extends Dialog {
	
	private final String tag = "DialogChatMenu";
	
	private int layoutResId;
	private Context context;
	
	/**
	 * Static and reassigned by each instance's onCreate, so they point at the most recently
	 * created menu and are null until a menu is first shown.
	 */
	public static TextView viewText;
	public static TextView clearText;
	public static TextView muteText;
	public static TextView exportChatText;
	public static RelativeLayout rootLayout;
	
    public ChatMenuDialog(Context context, int layoutResID) {
        super(context, R.style.Theme_Dialog_Chat_Menu);
        
        // store the layout id and a reference to the context
        layoutResId = layoutResID;
        this.context = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set the layout
        setContentView(layoutResId);
        
        rootLayout = (RelativeLayout) findViewById(R.id.rlDialog);
        viewText = (TextView) findViewById(R.id.tvView);
        clearText = (TextView) findViewById(R.id.tvClear);
        muteText = (TextView) findViewById(R.id.tvMute);
        exportChatText = (TextView) findViewById(R.id.tvExportChat);
        
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				ChatMenuDialog.this.dismiss();
				// Returning false leaves the touch unconsumed after the dismiss.
				return false;
			}
		});
    }
}
