/*
 * Binds a list of GroupMember entries to rows on a group-editing screen. An entry of type
 * "add_member" becomes a row with contact and number pickers, and every other entry becomes a
 * member row with name, number, initials and a circular Picasso avatar. When Data.ledEnabled is
 * set, member rows other than the user's own wobble and show a delete icon; tapping it or the
 * avatar calls moveMemberToGroup, which queues the member in GroupEditActivity.pendingRemovals,
 * removes it from GroupEditActivity.members and redraws the list. The list, context and animations
 * sit in static fields, so the most recently constructed adapter supplies them to every instance.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quatelin.R;
import com.quatelin.group.AddContactActivity;
import com.quatelin.group.EnterNumberActivity;
import com.quatelin.group.GroupEditActivity;

import data.AppConfig;
import data.Data;
import data.GroupMember;
import data.IdentityPrefs;

import java.io.File;
import java.util.List;

import utils.Logger;
import utils.Utils2;
import utils.image.CircleTransform;

public class GroupEditMembersAdapter extends ArrayAdapter<GroupMember> implements AnimationListener 
{
	/**
	 * Static, so every adapter instance and the static moveMemberToGroup read the same list; each
	 * constructor call replaces it with that call's objects.
	 */
	public static List<GroupMember> members;
	/**
	 * Used for resource strings and as the Picasso context; like members, it is overwritten by
	 * each new adapter.
	 */
	public static Context context;
	
	/**
	 * All five are reloaded from the application context by every constructor call, so a new
	 * adapter replaces the objects earlier adapters were using.
	 */
	public static Animation wobbleAnimation;
	public static Animation fadeInAnimation;
	public static Animation fadeOutAnimation;
	public static Animation secondFadeInAnimation;
	public static Animation secondFadeOutAnimation;
	
	private boolean loaded = false;
	private final String tag = "CustomArrayAdapterGroupEditMembers";
	/**
	 * Holds view lookups for either row layout: only the add-member fields or only the member
	 * fields are filled, depending on which layout was inflated.
	 */
	private static class GroupEditViewHolder
	{
		ImageView visibilityIcon;
		ImageView profileImage;
		ImageView deleteIcon;
		ImageView contactIcon;
		ImageView numberIcon;
		TextView addContactText;
		TextView addNumberText;
		TextView name;
		TextView number;
		TextView tempName;
	}
	
	/**
	 * Reassigned on every getView call, so after binding it refers to the holder of whichever row
	 * was bound most recently.
	 */
	private GroupEditViewHolder viewHolder;	//To reuse the custom field defined above

	
	/**
	 * GroupEditMembersAdapter custom adapter constructor.
	 * <p>
	 * 
	 * Inits the List to be used in this adapter and the context, and loads the animations.
	 * 
	 * @param context The context.
	 * @param textViewResourceId The resource id passed to the superclass.
	 * @param objects The List of GroupMember objects.
	 * 
	 * @see  GroupMember
	 */
	public GroupEditMembersAdapter(Context context, int textViewResourceId, List<GroupMember> objects) 
	{
		super(context, textViewResourceId, objects);
		
		GroupEditMembersAdapter.members = objects;
		GroupEditMembersAdapter.context = context;
    	GroupEditMembersAdapter.wobbleAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.wobble);
    	GroupEditMembersAdapter.fadeInAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
    	GroupEditMembersAdapter.fadeOutAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
    	GroupEditMembersAdapter.secondFadeInAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
    	GroupEditMembersAdapter.secondFadeOutAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
	    
    	// The adapter listens to the wobble animation and the first fade pair; the second fade
    	// pair has no listener attached.
    	GroupEditMembersAdapter.wobbleAnimation.setAnimationListener(this);
	    GroupEditMembersAdapter.fadeInAnimation.setAnimationListener(this);
	    GroupEditMembersAdapter.fadeOutAnimation.setAnimationListener(this);
	}//End - public GroupEditMembersAdapter(Context context, int textViewResourceId, List<GroupMember> objects) 
	
	
	/**
	 * GroupEditMembersAdapter Custom adapter getView() method to inflate row views.
	 * <p>
	 * 
	 * Returns the appropriate resource view for each of the rows in the GroupMembers List.
	 * <p>
	 * It treats the data differently in case it is a normal group member or the "add member" entry.
	 * In the case of a member the data is used in the row_member resource view and in the case of the "add member" entry the data is
	 * used to populate the row_add_member_edit resource view.
	 * 
	 * @param position The position in the array adapter.
	 * @param convertView The view to reuse, if any.
	 * @param parent The parent view group.
	 * 
	 * @return The inflated view.
	 * 
	 * @see  GroupMember
	 * @see  EnterNumberActivity
	 * @see  AddContactActivity
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// Rows are read from the static members list set by the latest constructor call, not
		// through getItem.
		GroupMember data = members.get(position);

		this.viewHolder = new GroupEditViewHolder();

		// A new view gets the layout matching the entry type, row_add_member_edit for the
		// "add_member" entry and row_member otherwise, and its holder is stored as the tag for
		// later reuse.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(data.type.equals("add_member"))
			{
				convertView = inflater.inflate(R.layout.row_add_member_edit, null);
				
				this.viewHolder.contactIcon = (ImageView) convertView.findViewById(R.id.ivContact);
				this.viewHolder.numberIcon = (ImageView) convertView.findViewById(R.id.ivNumber);
				
				this.viewHolder.addContactText = (TextView) convertView.findViewById(R.id.tvAddContact);
				this.viewHolder.addNumberText = (TextView) convertView.findViewById(R.id.tvAddNumber);
			}
			else
			{
				convertView = inflater.inflate(R.layout.row_member, null);
					
				this.viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
				this.viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
				this.viewHolder.number = (TextView) convertView.findViewById(R.id.tvNumber);
				this.viewHolder.tempName = (TextView) convertView.findViewById(R.id.tvTempName);
				this.viewHolder.visibilityIcon = (ImageView) convertView.findViewById(R.id.ivVi);
				this.viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.ivDelete);
			}
			
			convertView.setTag(this.viewHolder);
		}
		else
		{
			// A recycled view is reused with the holder from its tag; if it carries no tag, it is
			// inflated again exactly as a new view would be.
			if((GroupEditViewHolder) convertView.getTag() != null)
				this.viewHolder = (GroupEditViewHolder) convertView.getTag();
			else
			{
				Logger.logInfo(tag, "(MyViewHolder) v.getTag() is null");
				
				LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if(data.type.equals("add_member"))
				{
					convertView = inflater.inflate(R.layout.row_add_member_edit, null);
					
					this.viewHolder.contactIcon = (ImageView) convertView.findViewById(R.id.ivContact);
					this.viewHolder.numberIcon = (ImageView) convertView.findViewById(R.id.ivNumber);
					
					this.viewHolder.addContactText = (TextView) convertView.findViewById(R.id.tvAddContact);
					this.viewHolder.addNumberText = (TextView) convertView.findViewById(R.id.tvAddNumber);
				}
				else
				{
					convertView = inflater.inflate(R.layout.row_member, null);
						
					this.viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
					this.viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
					this.viewHolder.number = (TextView) convertView.findViewById(R.id.tvNumber);
					this.viewHolder.tempName = (TextView) convertView.findViewById(R.id.tvTempName);
					this.viewHolder.visibilityIcon = (ImageView) convertView.findViewById(R.id.ivVi);
					this.viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.ivDelete);
				}
				
				convertView.setTag(this.viewHolder);
			}
		}
		
		if(!data.type.equals("add_member"))
		{
			String temp = "";
				
			// Initials take the first letter of each of the first two words, or up to two letters
			// of a single word, uppercased: "anna maria lopez" gives "AM", "bob" gives "BO". A
			// null name throws inside the try, which leaves the initials empty.
			if(data.imageUri != null)
			{
				// With a stored image path, initials are shown only when the path contains "cgen";
				// any other path clears them.
				if(data.imageUri.contains("cgen"))
				{
					try
					{
						String[] names = data.name.trim().split("\\s+");
						if(names.length >= 2)
							temp = names[0].substring(0, 1) + names[1].substring(0, 1);
						else
							temp = names[0].substring(0, Math.min(2, names[0].length()));
					}catch(Exception e)
					{
						e.printStackTrace();
					}
					viewHolder.tempName.setText(temp.toUpperCase());
				}
				else
					viewHolder.tempName.setText("");
			}
			else
			{
				// Without an image path, the initials are computed the same way and then used to
				// choose a colour. The resulting path is written back into the member, so later
				// binds of this entry take the non-null branch above.
				String letters = "";
				try
				{
					String[] names = data.name.trim().split("\\s+");
					if(names.length >= 2)
						letters = names[0].substring(0, 1) + names[1].substring(0, 1);
					else
						letters = names[0].substring(0, Math.min(2, names[0].length()));
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				viewHolder.tempName.setText(letters.toUpperCase());
				data.imageUri = Utils2.createColorImagePath(Utils2.colors.get(Utils2.getColorIndex(letters)));
			}
			
			if(data.number.equals(IdentityPrefs.getIdentity()))
				viewHolder.visibilityIcon.setVisibility(View.INVISIBLE);
			else
				viewHolder.visibilityIcon.setVisibility(View.VISIBLE);
			
			// Editing mode applies to every member except the user: avatar and initials wobble,
			// and the delete icon is shown and enabled. Otherwise the animations are cleared and
			// the icon is hidden and disabled, which also resets a recycled row.
			if(Data.ledEnabled && !data.number.equals(IdentityPrefs.getIdentity()))
			{					
				viewHolder.profileImage.startAnimation(wobbleAnimation);
				viewHolder.tempName.startAnimation(wobbleAnimation);
				
				viewHolder.deleteIcon.setVisibility(View.VISIBLE);
				viewHolder.deleteIcon.setEnabled(true);
				// The flag is checked again at click time because it may have changed since the
				// row was bound; position is the index captured when this row was bound.
				viewHolder.deleteIcon.setOnClickListener(new OnClickListener() 
				{	
					@Override
					public void onClick(View v) 
					{
						if(Data.ledEnabled)
						{
							// The list is redrawn after the removal so the remaining rows rebind
							// at their shifted positions.
							moveMemberToGroup(position);
							
							notifyDataSetChanged();
						}
					}
				});
				
				viewHolder.profileImage.setOnClickListener(new OnClickListener() 
				{	
					@Override
					public void onClick(View v) 
					{
						if(Data.ledEnabled)
						{
							moveMemberToGroup(position);
							
							notifyDataSetChanged();
						}
					}
				});
			}
			else
			{
				viewHolder.profileImage.clearAnimation();
				viewHolder.tempName.clearAnimation();
				viewHolder.deleteIcon.setVisibility(View.INVISIBLE);
				viewHolder.deleteIcon.setEnabled(false);
			}
			viewHolder.visibilityIcon.setVisibility(View.INVISIBLE);
			
			// The user's own row shows the localized "me" string instead of the stored name.
			if(data.number.equals(IdentityPrefs.getIdentity()))
				viewHolder.name.setText(context.getResources().getString(R.string.me));
			else
				viewHolder.name.setText(data.name);		
			
			// A plus sign is prepended, so "4912345" is shown as "+4912345".
			viewHolder.number.setText("+" + data.number);
			
			// Avatar sources are tried in order. First comes the user's own identity image, then a
			// JPEG named after the member's number in a fixed storage folder. Next is the default
			// drawable when the name equals the number, then the file at imageUri, then a contacts
			// content URI, and finally a server download. Each image is resized to 70 by 70,
			// centre-cropped and made circular.
			File imageFile = new File(data.imageUri);
			File myImageFile = new File(IdentityPrefs.getIdentityUri());
			File myImageFile2 = new File("/storage/emulated/0/.QuatelinData/" + data.number +".jpeg");
			
			if(data.number.equals(IdentityPrefs.getIdentity()) && myImageFile.exists())
			{
				Picasso.with(context)
				.load(Uri.fromFile(myImageFile))
				.placeholder(R.drawable.default_profile)
				.resize(70, 70)
				.centerCrop()
				.transform(new CircleTransform())
				.into(viewHolder.profileImage);
				// Clearing the initials keeps them from covering the loaded picture; the imageUri,
				// contacts and server branches below leave them as set earlier.
				viewHolder.tempName.setText("");
			}
			else if(myImageFile2.exists())
    		{
    			Picasso.with(context)
    			.load(Uri.fromFile(myImageFile2))
    			.placeholder(R.drawable.default_profile)
    			.resize(70, 70)
    			.centerCrop()
    			.transform(new CircleTransform())
    			.into(viewHolder.profileImage);
    			viewHolder.tempName.setText("");
    		}
			else if(data.name.equals(data.number))	// don't have this contact in our records so we won't try to get the image
			{
				Picasso.with(context)
				.load(R.drawable.default_profile)
				.placeholder(R.drawable.default_profile)
				.resize(70, 70)
				.centerCrop()
				.transform(new CircleTransform())
				.into(viewHolder.profileImage);
				viewHolder.tempName.setText("");
			}
			else if(imageFile.exists())
			{
				Picasso.with(context)
				.load(Uri.fromFile(imageFile))
				.placeholder(R.drawable.default_profile)
				.resize(70, 70)
				.centerCrop()
				.transform(new CircleTransform())
				.into(viewHolder.profileImage);
			}
			else if(data.imageUri.contains("content://com.android.contacts"))
			{			
				Picasso.with(context)
				.load(Uri.parse(data.imageUri))
				.placeholder(R.drawable.default_profile)
				.resize(70, 70)
				.centerCrop()
				.transform(new CircleTransform())
				.into(viewHolder.profileImage);
			}
			else
			{
				// The request passes the user's phone and stored password as query parameters and
				// the member's number as fileId, and asks for a preview image.
				String url = AppConfig.apiBaseUrl + "FileDownload?user=" + IdentityPrefs.getPhone() +
						"&token=" + IdentityPrefs.getPassword() + "&action=userImage&fileId=" + data.number + "&preview=true&from=";
				Picasso.with(context)
				.load(url)
				.placeholder(R.drawable.default_profile)
				.resize(70, 70)
				.centerCrop()
				.transform(new CircleTransform())
				.into(viewHolder.profileImage);	
			}
		}
		else	// add_member row
		{					
			// The add-member row is inflated fresh on each bind, replacing whatever view arrived,
			// so the returned view always has its picker listeners attached; the type check inside
			// is always true at this point.
			try
			{
				LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if(data.type.equals("add_member"))
				{
					convertView = inflater.inflate(R.layout.row_add_member_edit, null);
					
					this.viewHolder.contactIcon = (ImageView) convertView.findViewById(R.id.ivContact);
					this.viewHolder.numberIcon = (ImageView) convertView.findViewById(R.id.ivNumber);
					
					this.viewHolder.addContactText = (TextView) convertView.findViewById(R.id.tvAddContact);
					this.viewHolder.addNumberText = (TextView) convertView.findViewById(R.id.tvAddNumber);
				}
				
				// The contact text and icon both open AddContactActivity, and the number text and
				// icon both open EnterNumberActivity. Each passes "GroupEdit" under "activity",
				// sets returningFromContactPick first, and starts from Data.currentActivity with a
				// fade transition.
				this.viewHolder.addContactText.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						GroupEditActivity.returningFromContactPick = true;
						
						Intent intent = new Intent(Data.currentActivity, AddContactActivity.class);
						intent.putExtra("activity", "GroupEdit");
						Data.currentActivity.startActivity(intent);
						Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
					}
				});
				
				this.viewHolder.contactIcon.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						GroupEditActivity.returningFromContactPick = true;
						
						Intent intent = new Intent(Data.currentActivity, AddContactActivity.class);
						intent.putExtra("activity", "GroupEdit");
						Data.currentActivity.startActivity(intent);
						Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
					}
				});
				
				this.viewHolder.addNumberText.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						GroupEditActivity.returningFromContactPick = true;
						
						Intent intent = new Intent(Data.currentActivity, EnterNumberActivity.class);
						intent.putExtra("activity", "GroupEdit");
						Data.currentActivity.startActivity(intent);
						Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
					}
				});
				
				this.viewHolder.numberIcon.setOnClickListener(new OnClickListener() 
				{	
					@Override
					public void onClick(View v) 
					{
						GroupEditActivity.returningFromContactPick = true;
						
						Intent intent = new Intent(Data.currentActivity, EnterNumberActivity.class);
						intent.putExtra("activity", "GroupEdit");
						Data.currentActivity.startActivity(intent);
						Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
					}
				});
			}
			catch(Exception e)
			{
				// A failure while wiring the row is printed, and the view is returned as it
				// stands.
				e.printStackTrace();
			}
		}
		
		return convertView;
	}//End - public View getView(int position, View convertView, ViewGroup parent) 
	
	/**
	 * Takes an index into the static members list. That entry is appended to
	 * GroupEditActivity.pendingRemovals, and the same index is removed from
	 * GroupEditActivity.members. Callers redraw the adapter afterwards. An index outside the list
	 * throws at the first log call, before anything changes.
	 */
	public static void moveMemberToGroup(final int pos)
	{
		Logger.logWarning("", "pos: " + pos + " " + members.get(pos).number);
		Logger.logWarning("", "size- " + members.size());
		
		GroupEditActivity.returningFromContactPick = true;

		GroupEditActivity.pendingRemovals.add(members.get(pos));
		GroupEditActivity.members.remove(pos);
	}//End - public static void moveMemberToGroup(final int pos)
	
	
	/**
	 * The adapter is registered on the wobble and fade animations but takes no action when they
	 * end, repeat or start.
	 */
	@Override
	public void onAnimationEnd(Animation arg0) 
	{
		
	}//End - public void onAnimationEnd(Animation arg0) 

	@Override
	public void onAnimationRepeat(Animation arg0) 
	{
		
	}//End - public void onAnimationRepeat(Animation arg0) 

	@Override
	public void onAnimationStart(Animation arg0) 
	{
		
	}//End - public void onAnimationStart(Animation arg0) 
	
}//End - public class GroupEditMembersAdapter extends ArrayAdapter<GroupMember> implements AnimationListener
