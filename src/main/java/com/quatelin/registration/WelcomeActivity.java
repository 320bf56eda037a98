package com.quatelin.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quatelin.R;

import data.Data;
import utils.Utils2;

/**
 * First screen of a new user: the start button checks for a SIM card and opens the registration.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		Data.currentActivity = this;

		findViewById(R.id.tvStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils2.checkSimCard()) {
					startActivity(new Intent(WelcomeActivity.this, RegistrationActivity.class));
					overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
					finish();
				}
			}
		});
	}
}
