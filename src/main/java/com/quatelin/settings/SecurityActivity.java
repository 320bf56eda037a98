/*
 * Shows the security settings screen, with a profile lock timeout picker and a flow that sets or
 * changes a four-digit password. The timeout is stored through Data as an index from 0 to 4.
 * updateLockTimeoutText turns that index into a label, and it runs again after every pick in
 * showLockTimeoutDialog. Setting a password chains three dialogs: enter, re-enter, then reminder
 * question and answer. Only the last of these writes to IdentityPrefs. Each dialog's buttons and
 * digit fields are reached through static fields of SetPasswordDialog and
 * SetPasswordReminderDialog, and every listener is attached just after the dialog it belongs to is
 * shown.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;
import data.IdentityPrefs;

import dialogs.CustomToast;
import dialogs.SetPasswordDialog;
import dialogs.SetPasswordReminderDialog;

import services.CallOverlayViewService;

import utils.Logger;

public class SecurityActivity extends Activity
{
	private TextView lockTimeoutView;
	private ImageView backButton;
	private TextView setPasswordView;
	private TextView profileLockTimeoutView;
	/**
	 * Static reference to this activity, set in onCreate together with Data.currentActivity.
	 */
	public static Activity currentActivity;
	
	/**
	 * The index order matches the item order in showLockTimeoutDialog, so a stored 2 shows the 5
	 * minute label. A value outside 0 to 4 leaves the text as it was.
	 */
	private void updateLockTimeoutText()
	{
		switch(Data.getProfileLockTimeout())
		{
			case 0:
				lockTimeoutView.setText(getResources().getText(R.string.profile_lock_timeout_never));
				break;
			case 1:
				lockTimeoutView.setText(getResources().getText(R.string.profile_lock_timeout_1_min));
				break;
			case 2:
				lockTimeoutView.setText(getResources().getText(R.string.profile_lock_timeout_5_min));
				break;
			case 3:
				lockTimeoutView.setText(getResources().getText(R.string.profile_lock_timeout_1_hour));
				break;
			case 4:
				lockTimeoutView.setText(getResources().getText(R.string.profile_lock_timeout_5_hour));
				break;
		}
	}
	
	/**
	 * Must run after setContentView, because the lookups search the layout inflated there.
	 */
	private void findViews()
	{
		lockTimeoutView = (TextView)findViewById(R.id.tvLockTimeout);
		backButton = (ImageView)findViewById(R.id.ivTopBack);
		setPasswordView = (TextView)findViewById(R.id.tvSetPassword);
		profileLockTimeoutView = (TextView)findViewById(R.id.tvSetProfileLockTimeout);
	}
	
	/**
	 * The row position equals the stored value, and the current index is preselected. For example,
	 * tapping the fourth row gives which = 3, stores 3 and shows the 1 hour label.
	 */
	private void showLockTimeoutDialog()
	{
		AlertDialog.Builder timeoutDialog = new AlertDialog.Builder(this);
		// If loading the title fails, the error is printed and the dialog is still shown without a
		// title.
		try{ timeoutDialog.setTitle(new SpannableStringBuilder(getResources().getString(R.string.profile_lock_timeout_title))); } catch (Exception e){ e.printStackTrace(); }
		timeoutDialog.setSingleChoiceItems
		(
				new CharSequence[]
					{
						getResources().getString(R.string.profile_lock_timeout_never),
						getResources().getString(R.string.profile_lock_timeout_1_min),
						getResources().getString(R.string.profile_lock_timeout_5_min),
						getResources().getString(R.string.profile_lock_timeout_1_hour),
						getResources().getString(R.string.profile_lock_timeout_5_hour),
					}, 
					Data.getProfileLockTimeout(), 
				new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(android.content.DialogInterface dialog, int which)
					{
						// Each case stores which and dismisses. A value outside 0 to 4 would do
						// neither.
						switch(which)
						{
							case 0:
								Data.setProfileLockTimeout(0);
								dialog.dismiss();
								break;
							case 1:
								Data.setProfileLockTimeout(1);
								dialog.dismiss();
								break;
							case 2:
								Data.setProfileLockTimeout(2);
								dialog.dismiss();
								break;
							case 3:
								Data.setProfileLockTimeout(3);
								dialog.dismiss();
								break;
							case 4:
								Data.setProfileLockTimeout(4);
								dialog.dismiss();
								break;
						}
						// Runs after every click, so the label on screen always follows the stored
						// value.
						updateLockTimeoutText();
					}
				});
		AlertDialog timeoutAlert = timeoutDialog.create();
		timeoutAlert.show();
	}
	
	/**
	 * The entry goes through three checked steps, and nothing reaches IdentityPrefs until the
	 * reminder step passes. Data.lastError carries the first entry across the dialogs.
	 */
	private void showSetPasswordDialog()
	{
		final SetPasswordDialog setPassDialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_set_password);
		setPassDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setPassDialog.show();
		
		SetPasswordDialog.notNowText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The four digit fields are joined. With one field empty the total is 3
				// characters, so the short password toast appears and the dialog stays open.
				String tmpString = SetPasswordDialog.digit1.getText().toString() +
						SetPasswordDialog.digit2.getText().toString() +
						SetPasswordDialog.digit3.getText().toString() +
						SetPasswordDialog.digit4.getText().toString();
				
				if(tmpString.length() != 4)
				{
					CustomToast.showToast(Data.currentActivity, 1,
							getResources().getString(R.string.toast_short_password));
				}
				else
				{
					// keep the first entry until it is confirmed
					Data.lastError = tmpString;
					// The first dialog is closed before the re-enter dialog is built, so only one
					// is on screen.
					setPassDialog.dismiss();
					
					final SetPasswordDialog rePassDialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_re_enter_password);
					rePassDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					rePassDialog.show();
					
					// Attached after rePassDialog.show(), so the digit fields read here belong to
					// the re-enter dialog.
					SetPasswordDialog.notNowText.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The second entry is compared with the saved first one. For example,
							// 1234 followed by 1243 shows the not-match toast and keeps the
							// re-enter dialog open for another try.
							String tmpString = SetPasswordDialog.digit1.getText().toString() +
									SetPasswordDialog.digit2.getText().toString() +
									SetPasswordDialog.digit3.getText().toString() +
									SetPasswordDialog.digit4.getText().toString();
							
							if(tmpString.length() != 4)
							{
								CustomToast.showToast(Data.currentActivity, 1,
										getResources().getString(R.string.toast_short_password));
							}
							else if(Data.lastError.equals(tmpString))
							{
								rePassDialog.dismiss();
								
								final SetPasswordReminderDialog setReminderDialog = new SetPasswordReminderDialog(Data.currentActivity, R.layout.dialog_set_password_reminder);
								setReminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								setReminderDialog.show();
								
								// Question and answer must both be non-empty. They are checked in
								// that order, so with both empty only the question toast appears.
								SetPasswordReminderDialog.notNowText.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										if(SetPasswordReminderDialog.questionEdit.getText().toString().equals(""))
										{
											CustomToast.showToast(Data.currentActivity, 1,
													getResources().getString(R.string.toast_enter_reminder_question));
										}
										else if(SetPasswordReminderDialog.answerEdit.getText().toString().equals(""))
										{
											CustomToast.showToast(Data.currentActivity, 1,
													getResources().getString(R.string.toast_enter_reminder_answer));
										}
										else
										{
											// The only place the new password is saved, together
											// with its reminder question and answer.
											// Data.lastError is emptied afterwards so the first
											// entry does not remain in memory.
											IdentityPrefs.setUserPassword(Data.lastError);
											IdentityPrefs.setUserPasswordReminder(SetPasswordReminderDialog.questionEdit.getText().toString());
											IdentityPrefs.setUserPasswordReminderAnswer(SetPasswordReminderDialog.answerEdit.getText().toString());
											
											Data.lastError = "";
											
											setReminderDialog.dismiss();
										}
									}
								});
							}
							else
							{
								CustomToast.showToast(Data.currentActivity, 1,
										getResources().getString(R.string.toast_passwords_not_match));
							}
						}
					});
					// Cancel on the re-enter step restarts the whole flow from the first entry.
					// The recursive call builds a fresh dialog and attaches new listeners.
					SetPasswordDialog.dialogNoText.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							rePassDialog.dismiss();
							showSetPasswordDialog();
						}
					});
				}
			}
		});
		// Cancel on the first step only closes the dialog, and nothing is saved.
		SetPasswordDialog.dialogNoText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setPassDialog.dismiss();
			}
		});
	}
	
	/**
	 * finish comes before overridePendingTransition so the fade applies to this screen's exit.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);
		Data.connectionState = "SecurityActivity";
		
		currentActivity = this;
		// The dialogs and toasts in this file use Data.currentActivity as their context, so it
		// must point here before any of them is shown.
		Data.currentActivity = this;
		
		findViews();
		
		// Shows the stored timeout before the user interacts.
		updateLockTimeoutText();
		
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		setPasswordView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no stored password the user goes straight to setting one. Otherwise the
				// current password must be entered first.
				if(IdentityPrefs.getUserPassword().equals(""))
				{
					showSetPasswordDialog();
				}
				else
				{
					final SetPasswordDialog checkPassDialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_enter_password);
					checkPassDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					checkPassDialog.show();
					
					SetPasswordDialog.notNowText.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Logger.logInfo("SecurityActivity", "check password");
							
							String tmpString = SetPasswordDialog.digit1.getText().toString() +
									SetPasswordDialog.digit2.getText().toString() +
									SetPasswordDialog.digit3.getText().toString() +
									SetPasswordDialog.digit4.getText().toString();
							
							// A wrong length shows a toast and keeps the dialog open. A four-digit
							// wrong entry closes it with no message. A match closes it and starts
							// the set-password flow.
							if(tmpString.length() != 4)
							{
								CustomToast.showToast(Data.currentActivity, 1,
										getResources().getString(R.string.toast_short_password));
							}
							else if(!tmpString.equals(IdentityPrefs.getUserPassword()))
							{
								checkPassDialog.dismiss();
							}
							else
							{
								if(tmpString.equals(IdentityPrefs.getUserPassword()))
								{
									checkPassDialog.dismiss();
									
									showSetPasswordDialog();
								}
							}
						}
					});
					SetPasswordDialog.dialogNoText.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							checkPassDialog.dismiss();
						}
					});
				}
			}
		});
		
		// This view and lockTimeoutView both open the same picker.
		profileLockTimeoutView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLockTimeoutDialog();
			}
		});
		
		lockTimeoutView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLockTimeoutDialog();
			}
		});
	}
	
	/**
	 * Paired with onResume, which sets MainActivity.appVisible back to true.
	 */
	@Override
    protected void onPause()
    {
    	super.onPause();
    	
        MainActivity.appVisible = false;
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MainActivity.appVisible = true;
		// While Data.activeCall, the call overlay is added to the window on every resume. Any
		// exception, such as the view already being attached, is printed and ignored.
		try
        {
            if(Data.activeCall) CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
        } catch(Exception e) { e.printStackTrace(); }
	}
}
