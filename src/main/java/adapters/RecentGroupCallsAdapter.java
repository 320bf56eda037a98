/*
 * Shows each HistoryEntry as a row with a relative time, the caller and an icon for the call type,
 * reusing row views through a holder kept in the view tag. When the entry's number is the user's
 * own phone, the caller reads "Me"; otherwise the name is looked up in ChatDatabase, which is
 * opened and closed around each lookup.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;

import data.ChatDatabase;
import data.Data;
import data.HistoryEntry;
import data.IdentityPrefs;

import java.util.List;

public class RecentGroupCallsAdapter extends ArrayAdapter<HistoryEntry> 
{
	private List<HistoryEntry> recentCalls;
	private Context context;
	
	public RecentGroupCallsAdapter(Context context, int textViewResourceId, List<HistoryEntry> objects) 
	{
		super(context, textViewResourceId, objects);
		this.recentCalls = objects;
		this.context = context;
	}//End - public RecentGroupCallsAdapter(Context context, int textViewResourceId, List<HistoryEntry> objects) 
	
	private static class RecentCallViewHolder
	{
		TextView text;
		ImageView statusIcon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		HistoryEntry data = recentCalls.get(position);
		
		RecentCallViewHolder viewHolder = new RecentCallViewHolder();
			
		// A holder is filled only for newly inflated views; recycled views bring theirs back from
		// the tag.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_recent_group_call, null);
			
			viewHolder.text = (TextView) convertView.findViewById(R.id.tvText);
			viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.ivStatus);
			
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (RecentCallViewHolder) convertView.getTag();
		
		// The timestamp is a string of seconds, multiplied by 1000 into milliseconds, so "1000"
		// becomes 1000000 before formatting.
		if(data.number.equals(IdentityPrefs.getPhone()))
			viewHolder.text.setText(utils.TimeUtils.formatRelativeDateTime(Long.parseLong(data.timestamp) * 1000) + "\nCaller: Me");	
		else
		{
			ChatDatabase.getInstance(Data.currentActivity).openDatabase();
			String name = ChatDatabase.getInstance(Data.currentActivity).getContactName(data.number);
			// An empty lookup result falls back to the raw number as the caller name.
			if(name.equals(""))
				name = data.number;
			ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
			viewHolder.text.setText(utils.TimeUtils.formatRelativeDateTime(Long.parseLong(data.timestamp) * 1000) + "\nCaller: " + name);
		}
		
		// Type 1 shows the incoming icon and 2 the outgoing one; any other value, including 0,
		// shows the missed icon.
		if(data.callType == 1) // Received call
			viewHolder.statusIcon.setImageResource(R.drawable.in_call);
		else if (data.callType == 2) // Initiated call
			viewHolder.statusIcon.setImageResource(R.drawable.out_call);
		else // Missed call
			viewHolder.statusIcon.setImageResource(R.drawable.miss_call);
		
		return convertView;
	}//End - public View getView(int position, View convertView, ViewGroup parent) 

}
