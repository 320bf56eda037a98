package adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quatelin.R;

import data.AppConfig;
import data.GroupMember;
import data.IdentityPrefs;

import java.io.File;
import java.util.List;

import utils.Logger;
import utils.Utils2;
import utils.image.CircleTransform;

public class GroupInfoMembersAdapter extends ArrayAdapter<GroupMember> implements AnimationListener 
{
	public static List<GroupMember> members;
	public static Context context;
			
	public static Animation fadeInAnimation;
	public static Animation fadeOutAnimation;
	public static Animation secondFadeInAnimation;
	public static Animation secondFadeOutAnimation;

	private final String tag = "CustomArrayAdapterGroupInfoMembers";
	private static class GroupInfoViewHolder
	{
		ImageView profileImage;
		ImageView visibilityIcon;
		ImageView contactIcon;
		ImageView numberIcon;
		
		ImageView addIcon;
		
		TextView addContactText;
		TextView addNumberText;
		TextView addText;
		
		TextView name;
		TextView number;
		TextView tempName;
	}
	
	private GroupInfoViewHolder viewHolder;	//To reuse the custom field defined above

	private TranslateAnimation contactSlideBack;
	private TranslateAnimation contactSlideOut;
	private TranslateAnimation numberSlideBack;
	private TranslateAnimation numberSlideOut;

	
	/**
	 * GroupInfoMembersAdapter custom adapter constructor.
	 * <p>
	 * 
	 * Inits the List to be used in this adapter and the context, and sets up the animations.
	 * 
	 * @param context The context.
	 * @param textViewResourceId The resource id passed to the superclass.
	 * @param objects The List of GroupMember objects.
	 * 
	 * @see  GroupMember
	 */
	public GroupInfoMembersAdapter(Context context, int textViewResourceId, List<GroupMember> objects) 
	{
		super(context, textViewResourceId, objects);
		Logger.logInfo(tag, "CustomArrayAdapterGroupInfoMembers");
		GroupInfoMembersAdapter.members = objects;
		GroupInfoMembersAdapter.context = context;
		initAnimations();
	}//End - public GroupInfoMembersAdapter(Context context, int textViewResourceId, List<GroupMember> objects) 
	
	
	private void initAnimations()
	{
		GroupInfoMembersAdapter.fadeInAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
		GroupInfoMembersAdapter.fadeOutAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
		GroupInfoMembersAdapter.secondFadeInAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_in);
		GroupInfoMembersAdapter.secondFadeOutAnimation = AnimationUtils.loadAnimation(data.Data.appContext.getApplicationContext(), R.anim.fast_fade_out);
	
		fadeInAnimation.setAnimationListener(this);
		fadeOutAnimation.setAnimationListener(this);
		
		int toContact = (int)context.getResources().getDimension(R.dimen.to_contact);
		int toNumer = (int)context.getResources().getDimension(R.dimen.to_number);
		
		contactSlideOut = new TranslateAnimation(0, toContact, 0, 0);				
		contactSlideOut.setDuration(200);	
		contactSlideOut.setFillAfter(true);
		
		numberSlideOut = new TranslateAnimation(0, toNumer, 0, 0);				
		numberSlideOut.setDuration(200);	
		numberSlideOut.setFillAfter(true);
		
		contactSlideBack = new TranslateAnimation(toContact, 0, 0, 0);				
		contactSlideBack.setDuration(200);	
		contactSlideBack.setFillAfter(true);
		
		numberSlideBack = new TranslateAnimation(toNumer, 0, 0, 0);				
		numberSlideBack.setDuration(200);	
		numberSlideBack.setFillAfter(true);
		
		contactSlideOut.setAnimationListener(this);
		contactSlideBack.setAnimationListener(this);
	}//End - private void initAnimations()
	
	
	/**
	 * GroupInfoMembersAdapter Custom adapter getView() method to inflate row views.
	 * <p>
	 * 
	 * Returns the appropriate resource view for each of the rows in the GroupMembers List.
	 * <p>
	 * It treats the data differently in case it is a normal group member or the "add member" entry.
	 * In the case of a member the data is used in the row_member resource view and in the case of the "add member" entry
	 * the row_add_member resource view is inflated.
	 * 
	 * @param position The position in the array adapter.
	 * @param convertView The view to reuse, if any (a new view is always inflated).
	 * @param parent The parent view group.
	 * 
	 * @return The inflated view.
	 * 
	 * @see  GroupMember
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Logger.logInfo(tag, "getView()");
		GroupMember data = members.get(position);

		this.viewHolder = new GroupInfoViewHolder();
			
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(data.type.equals("add_member"))
		{
			Logger.logWarning(tag, "row_add_member");
			convertView = inflater.inflate(R.layout.row_add_member, null);
			
			viewHolder.addIcon = (ImageView) convertView.findViewById(R.id.ivAdd);
			this.viewHolder.contactIcon = (ImageView) convertView.findViewById(R.id.ivContact);
			this.viewHolder.numberIcon = (ImageView) convertView.findViewById(R.id.ivNumber);
			
			this.viewHolder.addText = (TextView) convertView.findViewById(R.id.tvAddText);
			this.viewHolder.addContactText = (TextView) convertView.findViewById(R.id.tvAddContact);
			this.viewHolder.addNumberText = (TextView) convertView.findViewById(R.id.tvAddNumber);
		}
		else
		{	
			Logger.logWarning(tag, "row_member pos: " + position);
			convertView = inflater.inflate(R.layout.row_member, null);
			
			this.viewHolder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
			this.viewHolder.name = (TextView) convertView.findViewById(R.id.tvName);
			this.viewHolder.number = (TextView) convertView.findViewById(R.id.tvNumber);
			this.viewHolder.tempName = (TextView) convertView.findViewById(R.id.tvTempName);
			this.viewHolder.visibilityIcon = (ImageView) convertView.findViewById(R.id.ivVi);
		}
		convertView.setTag(this.viewHolder);
		
		if(!data.type.equals("add_member"))
		{
			String temp = "";
				
			if(data.imageUri != null)
			{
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
			
			if(data.selected == 1)
				viewHolder.visibilityIcon.setImageResource(R.drawable.v);
			else
				viewHolder.visibilityIcon.setImageResource(R.drawable.ii);
			
			if(data.number.equals(IdentityPrefs.getIdentity()))
				viewHolder.name.setText(context.getResources().getString(R.string.me));
			else
				viewHolder.name.setText(data.name);		
			
			viewHolder.number.setText("+" + data.number);
			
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
		
		return convertView;
	}//End - public View getView(int position, View convertView, ViewGroup parent) 

	@Override
	public void onAnimationEnd(Animation arg0) 
	{
		if (arg0 == contactSlideOut)
		{
			viewHolder.addContactText.startAnimation(fadeInAnimation);
			viewHolder.addNumberText.startAnimation(fadeInAnimation);
		}
	}//End - public void onAnimationEnd(Animation arg0) 

	@Override
	public void onAnimationRepeat(Animation arg0) 
	{
		
	}//End - public void onAnimationRepeat(Animation arg0)

	@Override
	public void onAnimationStart(Animation arg0) 
	{
		if (arg0 == contactSlideBack)
		{
			viewHolder.addContactText.startAnimation(fadeOutAnimation);
			viewHolder.addNumberText.startAnimation(fadeOutAnimation);
		}
	}//End - public void onAnimationStart(Animation arg0) 
	
}//End - public class GroupInfoMembersAdapter extends ArrayAdapter<GroupMember> implements AnimationListener
