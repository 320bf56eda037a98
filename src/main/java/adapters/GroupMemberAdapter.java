/*
 * Shows the chosen group members in a grid, each with a round avatar, initials when a generated or
 * fallback image is shown, and a delete button. getView picks the avatar in order: a cached
 * picture named after the member's number, then the stored imagePath as a file or a URI, then a
 * color image chosen from the name. Deleting a member removes it from the adapter's list and
 * clears the added flag on the matching entry in Data.contacts. It then refreshes this adapter and
 * CreateGroupActivity's contact adapter.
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

import com.quatelin.R;
import com.quatelin.group.CreateGroupActivity;

import data.ContactInfo;
import data.Data;

import java.io.File;
import java.util.List;

import utils.Utils2;
import utils.image.CircleTransform;

public class GroupMemberAdapter extends ArrayAdapter<ContactInfo> {

	private Context context;
	/**
	 * The same list object passed to the constructor, so a removal by the delete button changes
	 * the caller's list too.
	 */
	private List<ContactInfo> members;

	public GroupMemberAdapter(Context context, int resourceId,
			List<ContactInfo> items) {
		super(context, resourceId, items);

		this.context = context;
		this.members = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ContactInfo member = members.get(position);
		MemberViewHolder holder = new MemberViewHolder();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.grid_member, null);

			holder.avatar = (ImageView) convertView.findViewById(R.id.ivProfile);
			holder.nameLabel = (TextView) convertView
					.findViewById(R.id.tvTempName);
			holder.deleteButton = (ImageView) convertView
					.findViewById(R.id.ivDelete);

			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}

		// The listener is set on every bind, so a recycled row deletes the member at the position
		// captured when it was last bound.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Removing by position relies on the list not having changed since this row was
				// bound.
				members.remove(position);

				// set the contact in the recent list to not added
				for (int i = 0; i < Data.contacts.size(); i++) {
					if (Data.contacts.get(i).number
							.equals(member.number)) {
						Data.contacts.get(i).flags = 0;
						break;
					}
				}

				CreateGroupActivity.contactAdapter.notifyDataSetChanged();
				notifyDataSetChanged();

				// The slide-up animation plays only when no contacts remain selected and the top
				// layout is still visible.
				if (CreateGroupActivity.selectedContacts.size() == 0 && CreateGroupActivity.topLayout.getVisibility() == View.VISIBLE)
					CreateGroupActivity.topLayout.startAnimation(CreateGroupActivity.slideUpAnimation);		
			}
		});

		// A cached picture for the member's number takes priority and clears the initials.
		File image = new File("/storage/emulated/0/.QuatelinData/"
				+ members.get(position).number + ".jpeg");
		if (image.exists()) {
			com.squareup.picasso.Picasso.with(Data.appContext)
					.load(Uri.fromFile(image))
					.resize(230, 230).centerCrop().transform(new CircleTransform())
					.into(holder.avatar);

			holder.nameLabel.setText("");
		} else {

			if (members.get(position).imagePath != null) {
				File musicFile = new File(members.get(position).imagePath);
				if (musicFile.exists()) {
					// For a local file whose path contains "cgen", the cached picture is checked
					// again; if it is missing, the file is shown with the member's initials.
					if (members.get(position).imagePath.contains("cgen")) {

						String profileImageId = members.get(position).number;
						image = new File("/storage/emulated/0/.QuatelinData/"
								+ profileImageId + ".jpeg");
						if (image.exists()) {
							com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(image))
									.resize(230, 230).centerCrop()
									.transform(new CircleTransform()).into(holder.avatar);

							holder.nameLabel.setText("");
						} else {
							com.squareup.picasso.Picasso.with(Data.appContext)
									.load(Uri.fromFile(musicFile))
									.resize(230, 230).centerCrop()
									.transform(new CircleTransform()).into(holder.avatar);

							String firstLetterTemp = "";
							try {
								// Initials are the first letters of the first two words, e.g.
								// "Anna Bell" gives "AB", or the first two letters of a single
								// word. A one-letter or empty name throws, is caught and leaves no
								// initials.
								String[] splitTempName = members.get(position).name
										.split(" ");
								if (splitTempName.length >= 2)
									firstLetterTemp = splitTempName[0].substring(
											0, 1)
											+ splitTempName[1]
													.substring(0, 1);
								else
									firstLetterTemp = members.get(position).name
											.substring(0, 2);
							} catch (Exception e) {
								e.printStackTrace();
							}

							holder.nameLabel.setText(firstLetterTemp
									.toUpperCase());
						}

					} else {
						// Any other existing file is shown as it is, without initials.
						com.squareup.picasso.Picasso.with(Data.appContext)
								.load(Uri.fromFile(musicFile))
								.resize(230, 230).centerCrop()
								.transform(new CircleTransform()).into(holder.avatar);

						holder.nameLabel.setText("");
					}
				} else {
					// A path that is not an existing file is parsed as a URI and loaded by
					// Picasso.
					com.squareup.picasso.Picasso.with(Data.appContext)
							.load(Uri.parse(members.get(position).imagePath))
							.resize(230, 230).centerCrop()
							.transform(new CircleTransform()).into(holder.avatar);

					holder.nameLabel.setText("");
				}
			} else {

				// With no stored path, Utils2.getColorIndex picks the color image from the
				// member's name, and it is shown with initials.
				File colorImage = new File(
						Utils2.createColorImagePath(Utils2.colors
								.get(Utils2.getColorIndex(members.get(position).name))));
				com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(colorImage))
						.resize(230, 230).centerCrop()
						.transform(new CircleTransform()).into(holder.avatar);

				String firstLetterTemp = "";
				try {
					String[] splitTempName = members.get(position).name
							.split(" ");
					if (splitTempName.length >= 2)
						firstLetterTemp = splitTempName[0].substring(0, 1)
								+ splitTempName[1].substring(0, 1);
					else
						firstLetterTemp = members.get(position).name.substring(0,
								2);
				} catch (Exception e) {
					e.printStackTrace();
				}

				holder.nameLabel.setText(firstLetterTemp.toUpperCase());
			}
		}

		return convertView;
	}

	/**
	 * The ViewHolder.
	 * 
	 */
	private static class MemberViewHolder {
		ImageView avatar;
		ImageView deleteButton;
		TextView nameLabel;
	}
}
