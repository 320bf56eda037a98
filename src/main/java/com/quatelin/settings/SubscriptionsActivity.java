/*
 * Builds the list from Data.subscriptions through SubscriptionAdapter. Tapping an entry of type 0
 * writes the selection and step icons into PurchaseNumberActivity's static members, then closes
 * this screen. Other types are ignored. The click path needs those static views of
 * PurchaseNumberActivity to be non-null at that moment. onResume and onPause handle the shared
 * visibility flag and the call overlay.
 */
package com.quatelin.settings;

import adapters.SubscriptionAdapter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.Data;
import data.PhoneRecord;

import java.util.List;

import services.CallOverlayViewService;

/**
 * Lists Data.subscriptions and hands a picked entry back to PurchaseNumberActivity.
 */
public class SubscriptionsActivity extends AppCompatActivity
{
	private ImageView backButton;
	private ListView subscriptionList;
	private SubscriptionAdapter subscriptionAdapter;
	
	private void findViews()
	{
		backButton = (ImageView)findViewById(R.id.ivTopBack);
		subscriptionList = (ListView)findViewById(R.id.lvSubscriptions);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscriptions);
		Data.connectionState = "SubscriptionsActivity";
		Data.currentActivity = this;
		findViews();
		
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		// The click listener captures this reference. List positions line up with indices here
		// because the adapter is built from this same list.
		final List<PhoneRecord> subscriptions = Data.subscriptions;
		
		subscriptionAdapter = new SubscriptionAdapter(this, R.layout.activity_subscriptions, subscriptions);
		subscriptionAdapter.notifyDataSetChanged();
		subscriptionList.setAdapter(subscriptionAdapter);
		
		subscriptionList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only type 0 entries are selectable. Tapping any other type does nothing and the
				// screen stays open.
				if(subscriptions.get(position).type == 0)
				{
					// The selection and icon changes are applied before finish, so
					// PurchaseNumberActivity already shows step 4 checked and step 5 when it comes
					// back into view.
					PurchaseNumberActivity.selectSubscription(subscriptions.get(position));
					PurchaseNumberActivity.applyIcon.setImageResource(R.drawable.apply_gray);
					PurchaseNumberActivity.continueButton.setPadding(10, 0, 10, 0);
					PurchaseNumberActivity.step4Image.setImageResource(R.drawable.step_check);
					PurchaseNumberActivity.step5Image.setImageResource(R.drawable.step5);
					
					finish();
				}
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
		try
        {
            if(Data.activeCall) CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
        } catch(Exception e) { e.printStackTrace(); }
	}
}
