/*
 * Renders each chat row from a ChatRecord. getView reads the unread count from ChatDatabase and
 * styles the name, time and subject by that count and by a typing marker. It then picks an avatar
 * source by chat type: a cached file, the stored image path, a server preview or a generated color
 * image, each loaded through Picasso into a circle. The inner ChatFilter narrows the rows by name
 * and swaps in the static visibleChats list, which getCount and getView read instead of the
 * ArrayAdapter's own list. allChats keeps the unfiltered list that the filter searches, and
 * binding a row can write a new image path back to the database.
 */
package adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;

import data.AppConfig;
import data.ChatDatabase;
import data.ChatRecord;
import data.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import utils.Logger;
import utils.TimeUtils;
import utils.Utils2;
import utils.image.CircleTransform;

/**
 * Custom adapter for the chats list.
 */
public class ChatListAdapter extends ArrayAdapter<ChatRecord> {

	/**
	 * Shared by every instance and reassigned from the bundled font asset each time an adapter is
	 * constructed.
	 */
	private static Typeface typeface = null;

	private final String logTag = "CustomArrayAdapterChats";

	private List<ChatRecord> allChats;
	/**
	 * Static, so all instances and outside code see the same list; it starts as the constructor's
	 * items and ChatFilter.publishResults replaces it.
	 */
	public static List<ChatRecord> visibleChats;
	private Context context;
	private ChatFilter filter;

	/**
	 * Holds the holder of the row currently being bound; getView overwrites it on every call.
	 */
	ChatViewHolder holder;

	/**
	 * Width and height in pixels passed to Picasso's resize for every avatar.
	 */
	private final int avatarSize = 80;
	/**
	 * Reused across getView calls to hold the file built from the current record's imagePath.
	 */
	private File localFile;

	public ChatListAdapter(Context context, int resourceId,
			List<ChatRecord> items) {
		super(context, resourceId, items);
		// Both lists start as the same object, so an empty filter shows exactly what was passed
		// in.
		visibleChats = items;
		allChats = items;
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/OpenSans-Regular.ttf");
	}

	@Override
	public int getCount() {
		// Counting visibleChats rather than the superclass list makes the row count follow the
		// filter.
		return visibleChats.size();
	}

	@Override
	public Filter getFilter() {
		// Created lazily once and reused, so repeated getFilter calls share one filter.
		if (filter == null)
			filter = new ChatFilter();

		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatRecord bean = visibleChats.get(position);

		// A new holder is made first; on a recycled view it is replaced by the one stored in the
		// view's tag.
		holder = new ChatViewHolder();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating only when convertView is null, and tagging the holder, lets recycled rows
			// skip the findViewById lookups.
			convertView = inflater.inflate(R.layout.row_chat, null);
			holder.groupImage = (ImageView) convertView
					.findViewById(R.id.ivGroupImage);
			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.number = (TextView) convertView.findViewById(R.id.tvNumber);
			holder.timeCreated = (TextView) convertView
					.findViewById(R.id.tvTimeCreated);
			holder.tempName = (TextView) convertView
					.findViewById(R.id.tvTempName);
			holder.unreadCount = (TextView) convertView.findViewById(R.id.tvSum);
			holder.subject = (TextView) convertView.findViewById(R.id.tvSubject);

			convertView.setTag(holder);

		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}

		int unreadLeft = 0;

		// The database is opened and closed around this single query, so each bound row costs one
		// open, one count and one close.
		ChatDatabase.getInstance(context).openDatabase();

		unreadLeft = ChatDatabase.getInstance(context).getUnreadCount(bean.jid);

		ChatDatabase.getInstance(context).closeDatabase();

		holder.subject.setText(bean.subject);

		// Any unread message shows the count, e.g. 3 as "3", and makes name, time and subject
		// bold. Zero hides the badge as INVISIBLE, which keeps its space, and resets the normal
		// weight that recycled rows need.
		if (unreadLeft > 0) {
			holder.unreadCount.setText(unreadLeft + "");
			holder.unreadCount.setVisibility(View.VISIBLE);

			holder.name.setTypeface(typeface, Typeface.BOLD);
			holder.timeCreated.setTypeface(typeface, Typeface.BOLD);
			holder.subject.setTypeface(typeface, Typeface.BOLD);
		} else {
			holder.unreadCount.setText("");
			holder.unreadCount.setVisibility(View.INVISIBLE);

			holder.name.setTypeface(typeface, Typeface.NORMAL);
			holder.timeCreated.setTypeface(typeface, Typeface.NORMAL);
			holder.subject.setTypeface(typeface, Typeface.NORMAL);
		}

		// This check runs after the unread styling, so a subject containing either typing string
		// turns red and bold even with no unread messages; every other subject gets the grey color
		// back.
		if (bean.subject != null
				&& (bean.subject.contains(context.getResources().getString(
						R.string.typing)) || bean.subject.contains(context
						.getResources().getString(R.string.typing_lowcase)))) {
			holder.subject.setTextColor(Color.RED);
			holder.subject.setTypeface(typeface, Typeface.BOLD);
		} else {
			holder.subject.setTextColor(Color.parseColor("#bebebf"));
		}

		holder.name.setText(bean.name);

		try {
			// A digits-only timestamp is read as seconds and scaled to milliseconds, e.g. "90"
			// becomes 90000. Any other value shows the current time truncated to whole seconds,
			// e.g. 12345 ms becomes 12000.
			if (bean.timestamp.matches("[0-9]+")) {
				holder.timeCreated.setText(TimeUtils
						.formatRelativeDate(Long.parseLong(bean.timestamp) * 1000));
			} else {
				holder.timeCreated.setText(TimeUtils
						.formatRelativeDate(System.currentTimeMillis() / 1000
								* 1000));
			}
		} catch (Exception e) {
			// A null timestamp, or digits too long for a long, lands here and also shows the
			// current time.
			e.printStackTrace();

			holder.timeCreated.setText(TimeUtils
					.formatRelativeDate(System.currentTimeMillis() / 1000
							* 1000));
		}

		// Only "chat" rows resolve a personal avatar; every other type is treated as a group. A
		// null imagePath skips avatar loading for both kinds.
		if (bean.type.equals("chat")) {
			if (bean.imagePath != null) {
				try {
					localFile = new File(bean.imagePath);

					// A cached picture named after the jid's phone part in the app's storage
					// folder wins over the other sources and clears the initials.
					File image = new File("/storage/emulated/0/.QuatelinData/"
							+ Utils2.getPhonePart(bean.jid) + ".jpeg");
					if (image.exists()) {
						com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(image))
								.placeholder(R.drawable.default_profile).resize(avatarSize, avatarSize).centerCrop()
								.transform(new CircleTransform()).into(holder.groupImage);

						holder.tempName.setText("");
					} else {

						// part for profile picture
						String firstLetterTemp = "";
						if (localFile.exists()) {
							// For an existing local file whose path contains "cgen", the cached
							// picture is checked again; if it is absent, the local file is shown
							// with the contact's initials over it.
							if (bean.imagePath.contains("cgen")) {

								String profileImageId = Utils2.getPhonePart(bean.jid);
								image = new File("/storage/emulated/0/.QuatelinData/"
										+ profileImageId + ".jpeg");
								if (image.exists()) {
									com.squareup.picasso.Picasso.with(Data.appContext)
											.load(Uri.fromFile(image)).placeholder(R.drawable.default_profile)
											.resize(avatarSize, avatarSize).centerCrop()
											.transform(new CircleTransform())
											.into(holder.groupImage);

									holder.tempName.setText("");
								} else {
									com.squareup.picasso.Picasso.with(Data.appContext)
											.load(Uri.fromFile(localFile)).placeholder(R.drawable.default_profile)
											.resize(avatarSize, avatarSize).centerCrop()
											.transform(new CircleTransform())
											.into(holder.groupImage);

									try {
										// Initials take the first letter of each of the first two
										// words, e.g. "Anna Bell" gives "AB". A one-word name
										// gives its first two letters, e.g. "Zoe" gives "ZO". A
										// name shorter than two characters throws, is caught and
										// leaves the initials empty.
										String[] splitTempName = bean.name.split(" ");
										if (splitTempName.length >= 2)
											firstLetterTemp = splitTempName[0].substring(
													0, 1)
													+ splitTempName[1]
															.substring(0, 1);
										else
											firstLetterTemp = bean.name.substring(0,
													2);
									} catch (Exception e) {
										e.printStackTrace();
									}

									holder.tempName.setText(firstLetterTemp.toUpperCase());
								}
							} else {
								// An existing file without "cgen" is replaced by a color image
								// picked from the name. The new path is stored in the chat's "uri"
								// column so later binds reuse it, and bean.imagePath is updated in
								// memory too.
								bean.imagePath = Utils2.createColorImagePath(Utils2.colors
										.get(Utils2.getColorIndex(bean.name)));

								ChatDatabase.getInstance(Data.currentActivity)
										.openDatabase();
								ContentValues contents = new ContentValues();
								contents.put("uri", bean.imagePath);
								ChatDatabase.getInstance(Data.currentActivity)
										.updateChat(Utils2.getPhonePart(bean.jid), contents);
								ChatDatabase.getInstance(Data.currentActivity)
										.closeDatabase();

								image = new File(bean.imagePath);

								com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(image))
										.placeholder(R.drawable.default_profile).resize(avatarSize, avatarSize).centerCrop()
										.transform(new CircleTransform()).into(holder.groupImage);

								try {
									String[] splitTempName = bean.name.split(" ");
									if (splitTempName.length >= 2)
										firstLetterTemp = splitTempName[0].substring(0,
												1)
												+ splitTempName[1]
														.substring(0, 1);
									else
										firstLetterTemp = bean.name.substring(0, 2);
								} catch (Exception e) {
									e.printStackTrace();
								}

								holder.tempName.setText(firstLetterTemp.toUpperCase());
							}
						} else {
							// a stored "null" uri falls back to the color image
							if (!bean.imagePath.equals("null")) {
								// A path that is not an existing file is handed to Picasso as a
								// parsed URI instead of a file.
								com.squareup.picasso.Picasso.with(Data.appContext)
										.load(Uri.parse(bean.imagePath))
										.placeholder(R.drawable.default_profile).resize(avatarSize, avatarSize).centerCrop()
										.transform(new CircleTransform())
										.into(holder.groupImage);

								holder.tempName.setText("");
							} else {
								// This color image is only computed, not saved to the database, so
								// it is rebuilt on each bind.
								localFile = new File(Utils2
										.createColorImagePath(Utils2.colors.get(Utils2
												.getColorIndex(bean.name))));
								com.squareup.picasso.Picasso.with(Data.appContext)
										.load(Uri.fromFile(localFile))
										.placeholder(R.drawable.default_profile).resize(avatarSize, avatarSize).centerCrop()
										.transform(new CircleTransform())
										.into(holder.groupImage);

								try {
									String[] splitTempName = bean.name.split(" ");
									if (splitTempName.length >= 2)
										firstLetterTemp = splitTempName[0].substring(0,
												1)
												+ splitTempName[1]
														.substring(0, 1);
									else
										firstLetterTemp = bean.name.substring(0, 2);
								} catch (Exception e) {
									e.printStackTrace();
								}

								holder.tempName.setText(firstLetterTemp.toUpperCase());
							}
						}
					}
				} catch (Exception e) {
					// Any failure while choosing an avatar is logged, and the row is still
					// returned with its text already set.
					Logger.logWarning(logTag, "Exception (1): " + e);
				}
			}
		} else {
			if (bean.imagePath != null) {
				try {
					localFile = new File(bean.imagePath);
					// A group image already on disk is used directly; otherwise a preview is
					// requested from the server.
					if (localFile.exists()) {
						// load a custom group image
						com.squareup.picasso.Picasso.with(Data.appContext)
								.load(Uri.fromFile(localFile))
								.placeholder(R.drawable.default_profile).resize(avatarSize, avatarSize).centerCrop()
								.transform(new CircleTransform()).into(holder.groupImage);

						holder.tempName.setText("");
					} else {
						// The download URL carries the current connection's phone and password as
						// query parameters, the group id from the jid's phone part, preview=true
						// and an empty from parameter.
						String payLoadUrl = ((AppConfig.apiBaseUrl)
								+ "FileDownload?user="
								+ Data.connectionManager
										.getPhone()
								+ "&token="
								+ Data.connectionManager
										.getPassword()
								+ "&action=groupImage&fileId="
								+ Utils2.getPhonePart(bean.jid)
								+ "&preview=true&from=");

						com.squareup.picasso.Picasso.with(Data.appContext)
								.load(payLoadUrl).placeholder(R.drawable.default_profile)
								.resize(avatarSize, avatarSize).centerCrop()
								.transform(new CircleTransform()).into(holder.groupImage);

						holder.tempName.setText("");
					}
				} catch (Exception e) {
					Logger.logWarning(logTag, "Exception (2): " + e);
				}
			}
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so that binding a recycled row needs no lookups.
	 */
	private static class ChatViewHolder {
		TextView name;
		TextView number;
		TextView timeCreated;
		TextView tempName;
		TextView unreadCount;
		TextView subject;
		ImageView groupImage;
	}

	private class ChatFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The constraint is lowercased once and each name is lowercased before the substring
			// test, so matching ignores case; e.g. "an" matches "Anna".
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			// Records with a null name never match. An empty constraint returns allChats itself,
			// not a copy, with its full count.
			if (constraint != null && constraint.toString().length() > 0) {

				ArrayList<ChatRecord> filteredItems = new ArrayList<ChatRecord>();

				int size = allChats.size();
				for (int i = 0; i < size; i++) {
					ChatRecord c = allChats.get(i);
					if (c.name != null
							&& c.name.toLowerCase().contains(constraint))
						filteredItems.add(c);
				}

				result.count = filteredItems.size();
				result.values = filteredItems;

			} else {
				synchronized (this) {
					result.count = allChats.size();
					result.values = allChats;
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Replacing the static list and notifying makes getCount and getView show the filtered
			// rows.
			visibleChats = (ArrayList<ChatRecord>) results.values;
			notifyDataSetChanged();
		}
	}
}
