/*
 * Shows a four-digit password panel that slides down on start and slides up before the activity
 * closes. The four fields are joined and compared with IdentityPrefs.getUserPassword(); a match
 * sets passwordVerified. When the slide-up ends, a match opens MainActivity with this activity's
 * extras. Both buttons only start the slide-up, and onAnimationEnd decides between opening
 * MainActivity and simply finishing. Views and animations live in static fields, which onDestroy
 * clears only if they still belong to this instance.
 */
package com.quatelin.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;
import data.IdentityPrefs;

import dialogs.CustomToast;

import utils.Logger;

public class ActivityEnterPassword extends Activity implements Animation.AnimationListener
{
	/**
	 * These are static; bindViews reassigns all of them on each onCreate, and onDestroy sets them
	 * to null.
	 */
	public static RelativeLayout passwordLayout;	
	public static TextView titleView;
	public static TextView notNowButton;
	public static TextView dismissView;
	public static EditText digit1Field;
	public static EditText digit2Field;
	public static EditText digit3Field;
	public static EditText digit4Field;
	public static Animation slideUpAnimation;
	public static Animation slideDownAnimation;
	private Bundle intentExtras;	
	/**
	 * Set only after a correct password; onAnimationEnd reads it to choose between opening
	 * MainActivity and just closing.
	 */
	private boolean passwordVerified = false;
	
	private void bindViews()
	{
		passwordLayout = (RelativeLayout)findViewById(R.id.rlEnterPassword);
		titleView = (TextView)findViewById(R.id.tvTitle);
		dismissView = (TextView)findViewById(R.id.tvDialogNoText);
		notNowButton = (TextView)findViewById(R.id.tvNotNow);
		digit1Field = (EditText)findViewById(R.id.etDig1);
		digit2Field = (EditText)findViewById(R.id.etDig2);
		digit3Field = (EditText)findViewById(R.id.etDig3);
		digit4Field = (EditText)findViewById(R.id.etDig4);
		
		slideUpAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_slide_up);
		slideDownAnimation = AnimationUtils.loadAnimation(Data.appContext.getApplicationContext(), R.anim.fast_slide_down);
		
		// Both animations report to this activity; onDestroy detaches these listeners before it
		// nulls the static fields.
		slideUpAnimation.setAnimationListener(this);
		slideDownAnimation.setAnimationListener(this);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Overriding finish applies the fade to every exit path: back, dismiss, missing identity
		// and the successful hand-off.
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
	
	@Override
	public void onAnimationEnd(Animation arg0)
	{
		if(arg0 == slideDownAnimation)
		{
			passwordLayout.setVisibility(View.VISIBLE);
		}
		if(arg0 == slideUpAnimation)
		{
			// The panel is hidden at the end of the slide-up, and both branches below then finish
			// the activity.
			passwordLayout.setVisibility(View.GONE);
			if(passwordVerified)
			{
				Intent intent = new Intent(this, MainActivity.class);
				// setFlags replaces any earlier flags; addFlags then adds the other two.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// intentExtras is non-null here, because passwordVerified is set only inside the
				// null check in the click handler.
				intent.putExtras(intentExtras);
				startActivity(intent);				
				finish();
			}
			else
			{
				finish();
			}
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
	
	@Override
	public void onAnimationStart(Animation arg0)
	{
		if(arg0 == slideDownAnimation)
		{
			passwordLayout.setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_password);
		Logger.logInfo("ActivityEnterPassword", "onCreate()");		
		bindViews();
		intentExtras = getIntent().getExtras();
		if(intentExtras != null)
		{
			if(!intentExtras.containsKey("identity"))
			{
				// finish does not return from onCreate, so the animation and listeners below are
				// still set up. Null extras pass this check, and then the password button does
				// nothing.
				finish();
			}
		}
		// The panel slides in at once; onAnimationStart makes it visible as the animation begins.
		passwordLayout.startAnimation(slideDownAnimation);
		
		dismissView.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				passwordLayout.startAnimation(slideUpAnimation);
			}
		});
		
		notNowButton.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				if(intentExtras != null)
				{
					Logger.logInfo("ActivityEnterPassword", "check password");
					// With digits 1, 2, an empty field and 4, the joined text is "124" with length
					// 3, so the short-password toast is shown; four filled single digits give
					// length 4 and are compared with the stored password.
					String enteredPassword = digit1Field.getText().toString() + digit2Field.getText().toString() + digit3Field.getText().toString() + digit4Field.getText().toString();
					// There are three outcomes: a length other than 4 shows a toast, a match sets
					// passwordVerified and starts the slide-up, and a mismatch only changes the
					// title text while the digits stay and the panel remains open.
					if(enteredPassword.length() != 4)
						CustomToast.showToast(ActivityEnterPassword.this, 1, getResources().getString(R.string.toast_short_password));
					else if(enteredPassword.equals(IdentityPrefs.getUserPassword()))
					{
						passwordVerified = true;
						passwordLayout.startAnimation(slideUpAnimation);
					}
					else
						titleView.setText(getResources().getString(R.string.toast_wrong_password));
				}
			}
		});
		
		digit1Field.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}				
			@Override
			public void afterTextChanged(Editable s)
			{
				// The first field only moves focus forward, since it has no field before it.
				if(s.length() > 0)
					digit2Field.requestFocus();
			}
		});
		
		digit2Field.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}				
			@Override
			public void afterTextChanged(Editable s)
			{
				// The middle fields move focus back when emptied and forward when filled, so the
				// user can step through the digits either way.
				if(s.length() == 0)
					digit1Field.requestFocus();
				else
					digit3Field.requestFocus();
			}
		});
		
		digit3Field.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}				
			@Override
			public void afterTextChanged(Editable s)
			{
				if(s.length() == 0)
					digit2Field.requestFocus();
				else
					digit4Field.requestFocus();
			}
		});
		
		digit4Field.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}				
			@Override
			public void afterTextChanged(Editable s)
			{
				// The last field only moves focus back when cleared, so after the fourth digit
				// focus stays here.
				if(s.length() == 0)
					digit3Field.requestFocus();
			}
		});
		
	}
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		// The getContext check skips the clearing when the statics already hold the views of a
		// newer instance whose onCreate ran before this onDestroy, so that instance keeps its
		// views and listeners.
		if(passwordLayout != null && passwordLayout.getContext() == this)
		{
			slideUpAnimation.setAnimationListener(null);
			slideDownAnimation.setAnimationListener(null);
			passwordLayout = null;
			titleView = null;
			notNowButton = null;
			dismissView = null;
			digit1Field = null;
			digit2Field = null;
			digit3Field = null;
			digit4Field = null;
			slideUpAnimation = null;
			slideDownAnimation = null;
		}
		super.onDestroy();
	}
}
