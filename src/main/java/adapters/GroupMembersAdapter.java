/*
 * Fills one grid cell for each member of a group conversation: a round profile picture, a colored
 * status circle, and a tooltip shown on tap. getView reuses cells through a view holder stored in
 * the view's tag, then sets the circle from member.version and hides it for the user's own
 * identity. The picture is chosen in order: a .jpeg named after the member's number in the app's
 * storage folder, then a contact URI read from ChatDatabase, then a color image with the name's
 * initials over it. Tapping the picture shows the member's first name with a status text.
 */
package adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quatelin.R;

import data.ChatDatabase;
import data.ContactInfo;
import data.Data;
import data.IdentityPrefs;

import java.io.File;
import java.util.List;

import utils.Logger;
import utils.TooltipWindow;
import utils.Utils2;
import utils.image.ShadowCircleTransform;

/**
 * Adapter for group members in group conversations
 */

public class GroupMembersAdapter extends ArrayAdapter<ContactInfo> {
	private Context context;
	private List<ContactInfo> items;
	/**
	 * Reassigned on every getView call, so it only holds the holder of the cell being built at
	 * that moment.
	 */
	private GroupMemberViewHolder holder;
	/**
	 * Width and height in pixels that every Picasso load is resized to before the circle
	 * transform.
	 */
	private final int thumbSize = 300;

	public GroupMembersAdapter(Context context, int textviewid, List<ContactInfo> list) {
		super(context, textviewid, list);
		this.context = context;
		this.items = list;

	}

	/**
	 * Kept in each inflated view's tag so a recycled cell skips the findViewById lookups.
	 */
	public static class GroupMemberViewHolder {
		ImageView profileImage;
		TextView nameText;
		ImageView statusBackground;
		TooltipWindow tooltip;
	}

	@Override
	public long getItemId(int position) {
		// Every position reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;

		final ContactInfo member = items.get(position);

		// This fresh holder is only used for a newly inflated view; a recycled view replaces it
		// with the holder from its tag.
		holder = new GroupMemberViewHolder();

		if (convertView == null) {
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.grid_member_call, null);

			holder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
			holder.statusBackground = (ImageView) convertView.findViewById(R.id.ivGreenBg);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvTempName);

			// Each inflated cell owns its tooltip, so the showing check in the click handler
			// refers to that cell's own tooltip.
			holder.tooltip = new TooltipWindow(context);

			convertView.setTag(holder);
		} else {
			holder = (GroupMemberViewHolder) convertView.getTag();
		}

		// The picture is made square, with both sides taken from member.maxItems.
		holder.profileImage.getLayoutParams().height = member.maxItems;
		holder.profileImage.getLayoutParams().width = member.maxItems;

		// A final local copy lets the click listener keep this cell's holder even after the field
		// points at another cell.
		final GroupMemberViewHolder holder = this.holder;
		holder.profileImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The tooltip uses the first word of name and falls back to number
					// when that is empty, so "Ann Marie" shows "Ann".
					String firstName = member.name.split(" ", 2)[0];

					if (firstName.equals("")) {
						firstName = member.number;
					}

					// The user's own entry always shows the online text, even when a tooltip is
					// already open.
					if (member.number.equals(IdentityPrefs.getIdentity())) {
						holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_online), 4, false);

					} else if (!member.number.equals(IdentityPrefs.getIdentity())) {

						// For other members a tap does nothing while this cell's tooltip is open;
						// codes without a branch below, such as 7, also show nothing. Each call
						// passes the same number as the status code.
						if (!holder.tooltip.isTooltipShowing()) {

							if (member.version == 0) // offline
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_offline), 0, false);

							} else if (member.version == 1) // hold
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_hold), 1, false);
							} else if (member.version == 2) // busy
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_busy), 2, false);

							} else if (member.version == 3) // failed
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_failed), 3, false);
							} else if (member.version == 4) // online
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_online), 4, false);
							} else if (member.version == 5) // declined
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_decline), 5, false);
							} else if (member.version == 6) // left
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_left), 6, false);
							} else if (member.version == 9) // 9 -> Received Invite
							{
								holder.tooltip.showTooltip(v, firstName + ": " + context.getResources().getString(R.string.tooltip_received_call), 9, false);
							}

						}
					}

				} catch (Exception e) {
					// Any exception in the handler, such as a null name or number, is only logged,
					// so a tap can't crash the list.
					Logger.logWarning("GroupMembersAdapter", "ivProfile onClick Exception: " + e);
				}

			}
		});

		// Code 4 and unlisted codes show the layout's green circle.
		if (member.version == 0) // off
		{
			holder.statusBackground.setImageResource(R.drawable.circl_grey);
		} else if (member.version == 1) // hold
		{
			holder.statusBackground.setImageResource(R.drawable.circle_hold);
		} else if (member.version == 2) // busy
		{
			holder.statusBackground.setImageResource(R.drawable.circle_busy);

		} else if (member.version == 3) // failed
		{
			holder.statusBackground.setImageResource(R.drawable.circl_x);
		} else if (member.version == 5) // 5 -> Declined
		{
			holder.statusBackground.setImageResource(R.drawable.circl_red);
		} else if (member.version == 6) // 6 -> Left
		{
			holder.statusBackground.setImageResource(R.drawable.circle_left);
		} else if (member.version == 9) // 9 -> Received Invite
		{
			holder.statusBackground.setImageResource(R.drawable.circle_received_call);

		} else {
			holder.statusBackground.setImageResource(R.drawable.circl_green);
		}

		// hide the status for yourself and for state 7
		if ((member.number.equals(IdentityPrefs.getIdentity()) == false) && member.version != 7) {
			// Both branches set visibility so a recycled cell never keeps the previous member's
			// setting.
			holder.statusBackground.setVisibility(View.VISIBLE);
		} else {
			holder.statusBackground.setVisibility(View.GONE);
		}

		try {
			// Profile Picture
			String profileUri = null;

			// The database is opened only for this lookup and closed right after it.
			ChatDatabase.getInstance(context).openDatabase();
			profileUri = ChatDatabase.getInstance(context).getContactUri(member.number);
			ChatDatabase.getInstance(context).closeDatabase();

			// Search by display name first
			File file = new File("/storage/emulated/0/.QuatelinData/" + member.number + ".jpeg");
			// Picture order is the file named after number, then the contact URI, then a
			// color image with initials. Each early return clears nameText so no initials sit over
			// a photo.
			if (file.exists()) {
				// Profile picture loaded from application
				Picasso.with(context).load(Uri.fromFile(file)).placeholder(R.drawable.default_profile).resize(thumbSize, thumbSize).centerCrop().transform(new ShadowCircleTransform()).into(holder.profileImage);
				holder.nameText.setText("");
				return convertView;
			}
			if (profileUri != null && profileUri.contains("content")) {
				// Profile picture loaded from contacts
				Picasso.with(context).load(Uri.parse(profileUri)).placeholder(R.drawable.default_profile).resize(thumbSize, thumbSize).centerCrop().transform(new ShadowCircleTransform()).into(holder.profileImage);
				holder.nameText.setText("");
				return convertView;
			}

			// name text
			String name;

			// The user's own cell takes the stored identity name, not a contact name.
			if (member.number.equals(IdentityPrefs.getIdentity()) == true) {
				name = IdentityPrefs.getIdentityName();

			} else {
				ChatDatabase.getInstance(Data.currentActivity).openDatabase();
				name = ChatDatabase.getInstance(Data.currentActivity).getContactName(member.number);
				ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

				// An empty contact name falls back to number.
				if (name.equals("")) {
					name = member.number;
				}
			}

			try {
				// Color Image
				String colorPath = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(name)).intValue());
				File colorFile = new File(colorPath);
				if (colorFile.exists()) {
					Picasso.with(Data.appContext).load(Uri.fromFile(colorFile)).placeholder(R.drawable.default_profile).resize(thumbSize, thumbSize).centerCrop().transform(new ShadowCircleTransform()).into(holder.profileImage);
				} else {
					// Without the color file, the default picture is shown with no text.
					Picasso.with(Data.appContext).load(R.drawable.default_profile).placeholder(R.drawable.default_profile).resize(thumbSize, thumbSize).centerCrop().transform(new ShadowCircleTransform()).into(holder.profileImage);
					holder.nameText.setText("");
					return convertView;
				}

				String nameToShow = name;
				// Initials are the first letters of the first two words, so "Ann Marie" shows
				// "AM"; a single word gives its first two letters, so "Ann" shows "AN". A
				// one-letter name or a double space makes substring throw, and the full name is
				// shown instead, so "A" shows "A".
				try {
					String[] names = name.split(" ");
					if (names.length >= 2) {
						nameToShow = names[0].substring(0, 1) + names[1].substring(0, 1);
					} else {
						nameToShow = name.substring(0, 2); // get the first 2 letters of the username
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				holder.nameText.setText(nameToShow.toUpperCase());
			} catch (Exception e) {
				e.printStackTrace();
				Picasso.with(Data.appContext).load(R.drawable.default_profile).placeholder(R.drawable.default_profile).resize(thumbSize, thumbSize).centerCrop().transform(new ShadowCircleTransform()).into(holder.profileImage);
				holder.nameText.setText("");
				return convertView;
			}

		} catch (Exception e) {
			// Other failures are only printed, and the cell is returned with whatever was set
			// before the error.
			e.printStackTrace();
		}

		return convertView;
	}

}
