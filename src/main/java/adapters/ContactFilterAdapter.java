package adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.chats.ContactsFilterFragment;

import data.ContactInfo;
import data.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.Logger;
import utils.T9Converter;
import utils.Utils2;
import utils.image.CircleTransform;
import utils.views.stickylistheaders.StickyListHeadersAdapter;

/**
 * Search-result list: it stays empty until a query is entered, then shows contacts matching by
 * name, number, or keypad digits.
 */
public class ContactFilterAdapter extends BaseAdapter implements utils.views.quickscroll.Scrollable, StickyListHeadersAdapter {

    private final String logTag = "CustomArrayAdapterContacts";
    private LayoutInflater inflater;
    private List<ContactInfo> allContacts;
    public static List<ContactInfo> visibleContacts;
    private String searchQuery = "";
    private ContactFilter filter;
    private Context context;

    class ContactFilterViewHolder {
        ImageView profileImage;
        TextView nameView;
        TextView numberView;
        TextView tempNameView;
    }
    class HeaderViewHolder {
        TextView headerText;
    }
    public ContactFilterAdapter(Context context) {
        inflater = LayoutInflater.from(context);

        // The T9 conversion used in filtering needs this initialisation first.
        T9Converter.loadT9Values(context);

        try {
            // This sorts Data.contacts in place, reordering the shared list for every user
            // of it.
            Collections.sort(Data.contacts, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo c1, ContactInfo c2) {
                    return (c1.name.compareToIgnoreCase(c2.name));
                }
            });
        } catch (Exception e) {
            // A failed sort is only printed, and the list is used in whatever order it has.
            e.printStackTrace();
        }
        // Nothing is shown until the filter publishes a result.
        visibleContacts = new ArrayList<>();
        allContacts = Data.contacts;
    }

    // Contacts are grouped under a header by the first letter of their name
    @Override
    public long getHeaderId(int position) {
        long result = 0;

        try{
            // The letter is upper-cased, so "anna" and "Alex" share one header.
            // A null or empty name falls back to the list size.
            result = Character.toUpperCase(visibleContacts.get(position).name.subSequence(0, 1).charAt(0));
        }catch (Exception e){
            result = visibleContacts.size();
        }
        return result;
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        ContactFilterAdapter.HeaderViewHolder holder;
        if (convertView == null) {
            holder = new ContactFilterAdapter.HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.headerText = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ContactFilterAdapter.HeaderViewHolder) convertView.getTag();
        }
        try{
            // If this fails, the header text is cleared, so a recycled view does not keep its
            // previous letter.
            String headerText = ""+Character.toUpperCase(visibleContacts.get(position).name.subSequence(0, 1).charAt(0));
            holder.headerText.setText(headerText);
        }catch (Exception e){
            holder.headerText.setText("");
        }

        return convertView;
    }

    public Filter getFilter() {
        if (filter == null)
            filter = new ContactFilter();
        return filter;
    }

    @Override
    public int getCount() {
        return visibleContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift with every new filter result.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactFilterAdapter.ContactFilterViewHolder holder;
        if (convertView == null) {
            holder = new ContactFilterAdapter.ContactFilterViewHolder();
            convertView = inflater.inflate(R.layout.row_contact_filter, parent, false);
            holder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.tempNameView = (TextView) convertView.findViewById(R.id.tvTempName);
            convertView.setTag(holder);
        } else {
            holder = (ContactFilterAdapter.ContactFilterViewHolder) convertView.getTag();
        }

        holder.nameView.setText(visibleContacts.get(position).name);

        // The number line is filled only when the contact has exactly one number. It is shown as
        // "+" followed by number.
        if(visibleContacts.get(position).numbers.size() == 1){
            // The part of number equal to Data.userEmail is colored. An empty Data.userEmail
            // skips this step.
            if(!Data.userEmail.equals("")) {
                if (visibleContacts.get(position).number.contains(Data.userEmail)) {
                    // The text is cleared and then appended rather than set directly, because
                    // append switches the TextView to an editable buffer. That makes the Spannable
                    // cast below succeed.
                    holder.numberView.setText("");
                    // Highlight the matching part of the number
                    int start = visibleContacts.get(position).number.indexOf(Data.userEmail);
                    // For example, number "15551234" and Data.userEmail "512" give start 3
                    // and end 6. In "+15551234" the span then covers 4 to 7, which is "512".
                    int end = start + Data.userEmail.length();
                    int color = Color.parseColor("#f53333");


                    holder.numberView.append("+" +  visibleContacts.get(position).number) ;
                    try {
                        // Offsets shifted by one for the leading "+"
                        ((Spannable)holder.numberView.getText()).setSpan(new ForegroundColorSpan(color), start+1, end+1, 0);

                    }catch (IndexOutOfBoundsException e){
                        // If coloring fails, the number is still shown, just without the
                        // highlight.
                        Logger.logWarning(logTag, "IndexOutOfBoundsException: "+e+" text: "+holder.numberView.getText());

                    }catch (Exception e){
                        Logger.logWarning(logTag, "Exception: "+e);
                    }

                } else {
                    holder.numberView.setText("+"+visibleContacts.get(position).number);
                }
            } else{
                holder.numberView.setText("+"+visibleContacts.get(position).number);
            }
        }
        else holder.numberView.setText("");

        try {
            // Pictures are tried in this order: a file named after number, then imagePath as a
            // file path, then imagePath as a URI. If none applies, a color image with initials is
            // used. Any failure is logged and the row is still returned.
            File profileImageFile = new File("/storage/emulated/0/.QuatelinData/" + visibleContacts.get(position).number + ".jpeg");
            if (profileImageFile.exists()) {
                com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(profileImageFile)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

                // Initials are cleared because a recycled row may still show them from an earlier
                // contact.
                holder.tempNameView.setText("");
            } else if (visibleContacts.get(position).imagePath != null) {
                // Here imagePath holds the location of a picture.
                File profileImageFile2 = new File(visibleContacts.get(position).imagePath);
                if (profileImageFile2.exists()) {
                    if (visibleContacts.get(position).imagePath.contains("cgen")) {
                        try {
                            String phoneNumber = visibleContacts.get(position).number;
                            profileImageFile = new File("/storage/emulated/0/.QuatelinData/" + phoneNumber + ".jpeg");
                            if (profileImageFile.exists()) {
                                com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(profileImageFile)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

                                holder.tempNameView.setText("");
                            } else {
                                com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(profileImageFile2)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

                                // Initials shown over the picture
                                String tempName = "";
                                try {
                                    String[] str = visibleContacts.get(position).name.split(" ");
                                    // "Mary Ann Lee" gives "MA" and "bob" gives "BO". A
                                    // one-character name, or two spaces in a row, throws, and the
                                    // initials stay empty.
                                    if (str.length >= 2)
                                        tempName = str[0].substring(0, 1) + str[1].substring(0, 1);
                                    else tempName = visibleContacts.get(position).name.substring(0, 2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                holder.tempNameView.setText(tempName.toUpperCase());
                            }
                        }catch (Exception e){
                            Logger.logWarning(logTag, "Exception (1): "+e);
                        }
                    } else {
                        com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(profileImageFile2)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

                        holder.tempNameView.setText("");
                    }
                } else {
                    // imagePath is not an existing file, so it is parsed as a URI string instead.
                    com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.parse(visibleContacts.get(position).imagePath)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

                    holder.tempNameView.setText("");
                }
            } else {
                try {
                    // No picture: a colored image picked from the name, with the initials over it
                    int color = Utils2.colors.get(Utils2.getColorIndex(visibleContacts.get(position).name));
                    File colorImage = new File(Utils2.createColorImagePath(color));

                    com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(colorImage)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);
                    String tempName = "";
                    try {
                        String[] str = visibleContacts.get(position).name.split(" ");
                        if (str.length >= 2) tempName = str[0].substring(0, 1) + str[1].substring(0, 1);
                        else tempName = visibleContacts.get(position).name.substring(0, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.tempNameView.setText(tempName.toUpperCase());
                }catch (Exception e){
                    Logger.logWarning(logTag, "Exception (2): "+e);
                }
            }
        }catch (Exception e){
            Logger.logWarning(logTag, "Exception: "+e);
        }

        return convertView;
    }

    private class ContactFilter extends Filter {

        // Matches on name, number or the keypad digits of the name
        @Override protected FilterResults performFiltering(CharSequence constraint) {
            // constraint must not be null. Unlike the other contact adapters, an empty query
            // yields no rows at all.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            if (filterString != null && filterString.toString().length() > 0) {

                ArrayList<ContactInfo> filtered = new ArrayList<>();
                long count = allContacts.size();
                for (int i=0; i<count; i++) {
                    ContactInfo cinfo = allContacts.get(i);
                    // The keypad match compares the name's digits with the text in
                    // ContactsFilterFragment.phoneField, not with constraint. number is
                    // compared with the lower-cased query exactly as stored.
                    if (cinfo.name.toLowerCase().contains(filterString) || cinfo.number.contains(filterString) || T9Converter.encodeT9(context, cinfo.name.toLowerCase()).contains(ContactsFilterFragment.phoneField.getText().toString())) {
                        filtered.add(cinfo);
                    }
                }
                results.count = filtered.size();
                results.values = filtered;

            } else {
                synchronized(this) {
                    // A fresh empty list is returned, so getCount() becomes 0.
                    results.values = new ArrayList<>();
                    results.count = 0;
                }
            }

            return results;
        }

        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
            // This replaces the static list shared with every other ContactFilterAdapter.
            visibleContacts = (ArrayList<ContactInfo>)results.values;
            notifyDataSetChanged();
        }

    }
}
