package adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.settings.PurchaseNumberOverviewActivity;
import com.squareup.picasso.Picasso;

import data.ChatDatabase;
import data.Data;
import data.NumberRecord;
import dialogs.CustomToast;
import dialogs.SetPasswordDialog;
import dialogs.SetPasswordReminderDialog;
import utils.AnalyticsApi;
import utils.Logger;
import utils.NetworkUtils;
import utils.TimeUtils;
import utils.image.OffsetShadowCircleTransform;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Adapter used to show the identities of this user in a list
 *
 */
public class IdentityAdapter extends ArrayAdapter<NumberRecord> {

	private final String logTag = "CustomArrayAdapterIdentities";
	private List<NumberRecord> items;
	private Context context;
	private String listType = "dropdown";
	private ViewHolder holder;

	private static class ViewHolder {
		public RelativeLayout rowLayout;
		public TextView nameView;
		public TextView numberView;
		public TextView buyView;
		public ImageView lockImage;
		public ImageView profileImage;
		public TextView sumView;
		public TextView tempNameView;
		public ImageView mutedImage;
		public TextView lockTimeoutView;
	}

	public IdentityAdapter(Context context, int textViewResourceId, List<NumberRecord> items, String listType) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.listType = listType;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final NumberRecord item = items.get(position);
		holder = new ViewHolder();

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_identity, null);
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlIdentity);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
			holder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
			holder.buyView = (TextView) convertView.findViewById(R.id.tvBuy);
			holder.lockImage = (ImageView) convertView.findViewById(R.id.ivLock);
			holder.sumView = (TextView) convertView.findViewById(R.id.tvSum);
			holder.tempNameView = (TextView) convertView.findViewById(R.id.tvTempName);
			holder.mutedImage = (ImageView) convertView.findViewById(R.id.ivMuted);
			holder.lockTimeoutView = (TextView) convertView.findViewById(R.id.tvLockTimeout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatDatabase.getInstance(Data.currentActivity).openDatabase();
		int unreadsCount = ChatDatabase.getInstance(Data.currentActivity).getUnreadCountByIdentity(item.identity);
		ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

		if (unreadsCount > 0) {
			holder.sumView.setText("" + unreadsCount);
			holder.sumView.setVisibility(View.VISIBLE);
		} else {
			holder.sumView.setText("");
			holder.sumView.setVisibility(View.INVISIBLE);
		}

		// show the timeout time if there is a timer
		if (item.lockState == 0 && item.lockTimestamp != null && !item.lockTimestamp.equals("")) {
			try {
				long unlockDateMilis = Long.parseLong(item.lockTimestamp) * 1000;
				String timeString = TimeUtils.formatHourMinuteAmPm(unlockDateMilis);
				holder.lockTimeoutView.setText(timeString);
				holder.lockTimeoutView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
				holder.lockTimeoutView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.lockTimeoutView.setVisibility(View.INVISIBLE);
		}

		// show the muted icon if needed
		if (item.mute == 1) {
			holder.mutedImage.setVisibility(View.VISIBLE);
		} else {
			holder.mutedImage.setVisibility(View.INVISIBLE);
		}

		// show the buy button only when buying is enabled and only on
		// non main account
		if (!item.identity.equals(Data.connectionManager.getPhone()) && item.free.equals("true")) {
			holder.buyView.setClickable(true);
			holder.buyView.setVisibility(View.VISIBLE);
		} else {
			holder.buyView.setClickable(false);
			holder.buyView.setVisibility(View.INVISIBLE);
		}

		// show the Lock button only on non main account
		if (!item.identity.equals(Data.connectionManager.getPhone())) {
			holder.lockImage.setClickable(true);
			if (item.lockState == 0) {
				holder.lockImage.setImageResource(R.drawable.unlocked);
			} else {
				holder.lockImage.setImageResource(R.drawable.locked);
			}
			holder.lockImage.setVisibility(View.VISIBLE);
		} else {
			holder.lockImage.setClickable(false);
			holder.lockImage.setVisibility(View.INVISIBLE);
		}

		// if this is the current identity change the background color
		if (Data.connectionManager.getIdentity().equals(item.identity)) {
			holder.rowLayout.setBackgroundColor(Color.parseColor("#ececec"));
		} else {
			holder.rowLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		}

		// set identity name
		String title = item.profileName + " (" + item.numberName + ")";
		if (item.identity.equals(Data.connectionManager.getPhone())) {
			title = item.profileName;
		}
		holder.nameView.setText(title);

		// set colors
		if (!item.color.equals("")) {
			holder.nameView.setTextColor(Color.parseColor("" + item.color));
			holder.numberView.setTextColor(Color.parseColor("" + item.color));
		} else {
			holder.nameView.setTextColor(Color.parseColor("#000000"));
			holder.numberView.setTextColor(Color.parseColor("#000000"));
		}

		// set identity number
		String newNumber = "+" + item.identity;

		// if the number can be bought and has an expiry time, show the days
		// left message, or a red/bold "expires in" message for kinds 50 and 60
		if (!item.expiryTime.equals("") && item.free.equals("true")) {
			long expiryTime = Long.parseLong(item.expiryTime) - System.currentTimeMillis();
			long diffDays = TimeUnit.MILLISECONDS.toDays(expiryTime);
			boolean expiredToday = false;
			if (diffDays > 0) {
				if (item.status.equals("50") || item.status.equals("60")) {
					expiredToday = true;
					// show the number in red
					holder.numberView.setTextColor(Color.parseColor("#f53333"));
					holder.numberView.setTypeface(null, Typeface.BOLD);
				}

				if (expiredToday) {
					newNumber = "\u200e" + "+" + item.identity + "\u200e" + " / " + context.getResources().getString(R.string.expires_in).replace("DDD", diffDays + "");
				} else {
					newNumber = "\u200e" + "+" + item.identity + "\u200e" + " / " + context.getResources().getString(R.string.days_left).replace("DDD", diffDays + "");

					// reset text color
					if (!item.color.equals("")) {
						holder.numberView.setTextColor(Color.parseColor("" + item.color));
					} else {
						holder.numberView.setTextColor(Color.parseColor("#000000"));
					}
					holder.numberView.setTypeface(null, Typeface.NORMAL);
				}

				// if hebrew, put the number on the right side
				String language = Locale.getDefault().getLanguage();
				if ("iw".equals(language) || "he".equals(language)) {
					if (expiredToday) {
						newNumber = context.getResources().getString(R.string.expires_in).replace("DDD", diffDays + "") + " / " + "\u200e" + "+" + item.identity + "\u200e";
					} else {
						newNumber = context.getResources().getString(R.string.days_left).replace("DDD", diffDays + "") + " / " + "\u200e" + "+" + item.identity + "\u200e";
					}
				}
			} else {
				// reset text color
				if (!item.color.equals("")) {
					holder.numberView.setTextColor(Color.parseColor("" + item.color));
				} else {
					holder.numberView.setTextColor(Color.parseColor("#000000"));
				}
				holder.numberView.setTypeface(null, Typeface.NORMAL);
			}
		} else {
			// reset text color
			if (!item.color.equals("")) {
				holder.numberView.setTextColor(Color.parseColor("" + item.color));
			} else {
				holder.numberView.setTextColor(Color.parseColor("#000000"));
			}
			holder.numberView.setTypeface(null, Typeface.NORMAL);
		}
		holder.numberView.setText(newNumber);

		try {
			// load image cached
			File inFile = new File(item.identityUri);
			if (inFile.exists()) {
				Picasso.with(Data.currentActivity).load(Uri.fromFile(inFile)).resize(50, 50).centerCrop().transform(new OffsetShadowCircleTransform()).into(holder.profileImage);
				if (item.identityUri.contains("cgen")) {
					String initials = "";
					try {
						String delims = "[ ]";
						String[] tokens = item.profileName.split(delims);
						int size = tokens.length;
						if (size >= 2) {
							initials = (tokens[0]).substring(0, 1) + (tokens[1]).substring(0, 1);
						} else {
							initials = item.profileName.substring(0, 2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					holder.tempNameView.setText(initials.toUpperCase());
				} else {
					holder.tempNameView.setText("");
				}
			} else {
				Picasso.with(Data.currentActivity).load(Uri.parse(item.identityUri)).placeholder(R.drawable.default_profile).resize(50, 50).centerCrop().transform(new OffsetShadowCircleTransform())
						.into(holder.profileImage);
				holder.tempNameView.setText("");
			}
		} catch (Exception e) {
			Logger.logWarning(logTag, "identity image Exception: " + e);
		}

		holder.lockImage.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Logger.logInfo(logTag, "onClick");
					if (item.lockState == 1 && !Data.connectionManager.getIdentity().equals(item.identity)) {
						MainActivity.promptIdentityChange(item.identity, item.profileName, item.identityUri);
					} else if (item.lockState == 0 && !Data.connectionManager.getIdentity().equals(item.identity)) {
						Logger.logInfo(logTag, "change identity to " + item.identity);
						Data.connectionManager.setIdentity(item.identity);
						Data.connectionManager.setIdentityName(item.profileName);
						Data.connectionManager.setIdentityUri(item.identityUri);
						MainActivity.setIdentity2();
						if (MainActivity.adapter != null)
							MainActivity.adapter.notifyDataSetChanged();
						MainActivity.togglePanel();
					} else if (item.lockState == 0 && Data.connectionManager.getUserPassword().equals("")) {
						final SetPasswordDialog passwordDialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_set_password);
						passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						passwordDialog.show();

						// ok CallBack
						SetPasswordDialog.notNowText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String password = SetPasswordDialog.digit1.getText().toString() + SetPasswordDialog.digit2.getText().toString() + SetPasswordDialog.digit3.getText().toString()
										+ SetPasswordDialog.digit4.getText().toString();
								if (password.length() != 4) {
									CustomToast.showToast(Data.currentActivity, 1, Data.currentActivity.getResources().getString(R.string.toast_short_password));
								} else {
									// set password
									Data.lastError = password;
									passwordDialog.dismiss();
									final SetPasswordDialog retypeDialog = new SetPasswordDialog(Data.currentActivity, R.layout.dialog_re_enter_password);
									retypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
									retypeDialog.show();

									// ok CallBack
									SetPasswordDialog.notNowText.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String password = SetPasswordDialog.digit1.getText().toString() + SetPasswordDialog.digit2.getText().toString() + SetPasswordDialog.digit3.getText().toString()
													+ SetPasswordDialog.digit4.getText().toString();
											if (password.length() != 4) {
												CustomToast.showToast(Data.currentActivity, 1, Data.currentActivity.getResources().getString(R.string.toast_short_password));
											} else {
												// check if 2 passwords match
												if (Data.lastError.equals(password)) {
													retypeDialog.dismiss();
													final SetPasswordReminderDialog reminderDialog = new SetPasswordReminderDialog(Data.currentActivity, R.layout.dialog_set_password_reminder);
													reminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
													reminderDialog.show();

													// ok CallBack
													SetPasswordReminderDialog.notNowText.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															if (SetPasswordReminderDialog.questionEdit.getText().toString().equals("")) {
																CustomToast.showToast(Data.currentActivity, 1,
																		Data.currentActivity.getResources().getString(R.string.toast_enter_reminder_question));
															} else if (SetPasswordReminderDialog.answerEdit.getText().toString().equals("")) {
																CustomToast.showToast(Data.currentActivity, 1,
																		Data.currentActivity.getResources().getString(R.string.toast_enter_reminder_answer));
															} else {
																Data.connectionManager.setUserPassword(Data.lastError);
																Data.connectionManager.setUserPasswordReminder(SetPasswordReminderDialog.questionEdit.getText().toString());
																Data.connectionManager.setUserPasswordReminderAnswer(SetPasswordReminderDialog.answerEdit.getText().toString());
																Data.lastError = "";
																item.lockState = 1;
																ChatDatabase.getInstance(Data.currentActivity).openDatabase();
																ContentValues values = new ContentValues();
																values.put("lock", 1);
																ChatDatabase.getInstance(Data.currentActivity).updateIdentity(item.identity, values);
																ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
																notifyDataSetChanged();

																reminderDialog.dismiss();
															}
														}
													});
												} else {
													CustomToast.showToast(Data.currentActivity, 1, Data.currentActivity.getResources().getString(R.string.toast_passwords_not_match));
												}
											}
										}
									});

									// cancel CallBack
									SetPasswordDialog.dialogNoText.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											retypeDialog.dismiss();
											passwordDialog.show();
										}
									});
								}
							}
						});

						// cancel CallBack
						SetPasswordDialog.dialogNoText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								passwordDialog.dismiss();
							}
						});
					} else if (item.lockState == 1 && !Data.connectionManager.getUserPassword().equals("") && Data.connectionManager.getIdentity().equals(item.identity)) {
						// selected this identity so we remove the lock
						int lockTimeout = Data.getProfileLockTimeout();
						long current = System.currentTimeMillis() + 0;
						String unlockTimestamp = (current / 1000) + "";
						switch (lockTimeout) {
						case 0:// none
							unlockTimestamp = "";
							break;
						case 1:// 1 min
							unlockTimestamp = ((current + 60000) / 1000) + "";
							break;
						case 2:// 5min
							unlockTimestamp = ((current + 300000) / 1000) + "";
							break;
						case 3:// 1hour
							unlockTimestamp = ((current + 3600000) / 1000) + "";
							break;
						case 4:// 5hour
							unlockTimestamp = ((current + 18000000) / 1000) + "";
							break;
						}

						item.lockState = 0;
						item.lockTimestamp = unlockTimestamp;
						ChatDatabase.getInstance(Data.currentActivity).openDatabase();
						ContentValues values = new ContentValues();
						values.put("lock", 0);
						values.put("lock_timestamp", unlockTimestamp);
						ChatDatabase.getInstance(Data.currentActivity).updateIdentity(item.identity, values);
						ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
						notifyDataSetChanged();
					} else if (item.lockState == 0 && !Data.connectionManager.getUserPassword().equals("") && Data.connectionManager.getIdentity().equals(item.identity)) {
						item.lockState = 1;
						ChatDatabase.getInstance(Data.currentActivity).openDatabase();
						ContentValues values = new ContentValues();
						values.put("lock", 1);
						ChatDatabase.getInstance(Data.currentActivity).updateIdentity(item.identity, values);
						ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
						notifyDataSetChanged();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		holder.buyView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkAvailable()) {
					try {
						Tracker t = Data.getInstance().getTracker();
						t.send(new HitBuilders.EventBuilder().setCategory("Android").setAction("Buy click").setLabel(Data.connectionManager.getPhone()).build());

						Intent intent = new Intent(Data.currentActivity, PurchaseNumberOverviewActivity.class);
						intent.putExtra("type", listType);
						intent.putExtra("countryCode", item.countryCode);
						intent.putExtra("cityId", item.cityId);
						intent.putExtra("number", item.identity);
						intent.putExtra("numberName", item.numberName);
						intent.putExtra("cycle", item.cycle);
						intent.putExtra("price", item.price);
						Data.currentActivity.startActivity(intent);

						// send analytics
						try {
							AnalyticsApi.sendAnalytics("keep_it_click", "&param1=" + item.identity + "&param2=" + listType + "&param5=1.5.0.0");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {// no connectivity, show toast
					CustomToast.showToast(Data.currentActivity, 2, context.getResources().getString(R.string.toast_no_connection));
				}
			}
		});

		return convertView;
	}
}
