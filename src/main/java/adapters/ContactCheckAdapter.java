/*
 * Feeds a sticky-header list of contacts in which each row shows a name, a check image and a round
 * profile picture. The constructor sorts the shared Data.contacts by name and points both lists at
 * it. getCount, getItem, getView and both header methods all read the static visibleContacts.
 * ContactFilter replaces that list with its result and then notifies the list view. Because
 * visibleContacts is static, building or filtering any instance changes what every instance shows.
 */
package adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatelin.R;

import data.ContactInfo;
import data.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.Utils2;
import utils.image.CircleTransform;
import utils.views.stickylistheaders.StickyListHeadersAdapter;

public class ContactCheckAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final String logTag = "CustomArrayAdapterContacts";
    private LayoutInflater inflater;
    /**
     * The unfiltered source that ContactFilter scans. It is the same object as Data.contacts, so
     * any change to Data.contacts appears in the next filter run.
     */
    private List<ContactInfo> allContacts;
    /**
     * Static and shared by all instances. It is replaced, not modified, both by the constructor
     * and by each published filter result.
     */
    public static List<ContactInfo> visibleContacts;
    private String searchQuery = "";
    private ContactFilter filter;
    /**
     * Caches the child views of one inflated row, so a recycled row skips the findViewById
     * lookups.
     */
    class ContactCheckViewHolder {
        ImageView checkBox;
        ImageView profileImage;
        TextView nameView;
        TextView numberView;
        TextView tempNameView;
    }
    class HeaderViewHolder {
        TextView headerText;
    }
    public ContactCheckAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // If sorting throws, for example on a null name in compareToIgnoreCase, the trace is
        // printed. The adapter is still built over the list in whatever order it is then in.
        try {
            // This sorts Data.contacts in place, so the shared list itself is reordered. The
            // letter headers need rows with the same letter to be next to each other. Case is
            // ignored, matching the upper-cased header letters.
            Collections.sort(Data.contacts, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo c1, ContactInfo c2) {
                    return (c1.name.compareToIgnoreCase(c2.name));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both lists refer to the same object as Data.contacts.
        visibleContacts = Data.contacts;
        allContacts = Data.contacts;
    }

    // Contacts are grouped under a header by the first letter of their name
    @Override
    public long getHeaderId(int position) {
        long result = 0;
        // The id is the character code of the upper-cased first letter, e.g. "bob" gives 66. There
        // is no fallback, so every visible contact needs a non-empty name or this throws.
        result = visibleContacts.get(position).name.toUpperCase().subSequence(0, 1).charAt(0);
        return result;
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        ContactCheckAdapter.HeaderViewHolder holder;
        // A null convertView means a new header view is inflated and its holder is stored as the
        // tag. Otherwise the holder saved on the recycled view is reused.
        if (convertView == null) {
            holder = new ContactCheckAdapter.HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.headerText = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ContactCheckAdapter.HeaderViewHolder) convertView.getTag();
        }
        try{
            // If this fails, the header text is cleared, so a recycled view does not keep its
            // previous letter.
            String headerText = ""+visibleContacts.get(position).name.toUpperCase().subSequence(0, 1).charAt(0);
            holder.headerText.setText(headerText);
        }catch (Exception e){
            holder.headerText.setText("");
        }

        return convertView;
    }

    public Filter getFilter() {
        // The filter is created on first request and the same instance serves every later query.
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
        // The id is only the position, so a given contact gets a different id once filtering
        // shifts its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactCheckAdapter.ContactCheckViewHolder holder;
        // A new row is inflated only when no recycled view is offered. The holder is then attached
        // with setTag so later calls can fetch it with getTag.
        if (convertView == null) {
            holder = new ContactCheckAdapter.ContactCheckViewHolder();
            convertView = inflater.inflate(R.layout.row_contact_cb, parent, false);
            holder.profileImage = (ImageView) convertView.findViewById(R.id.ivProfile);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.numberView = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.ivCB);
            holder.tempNameView = (TextView) convertView.findViewById(R.id.tvTempName);
            convertView.setTag(holder);
        } else {
            holder = (ContactCheckAdapter.ContactCheckViewHolder) convertView.getTag();
        }

        // A flags value of 0 hides the check image and any other value shows it. INVISIBLE keeps
        // the image's space, so names stay aligned. Both branches set the visibility, so a
        // recycled row never keeps the state of the contact it showed before.
        if(visibleContacts.get(position).flags == 0){
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(visibleContacts.get(position).name);

        // Pictures are tried in this order: a file named after number, then imagePath as a
        // file path, then imagePath as a URI. If none applies, a color image with initials is used.
        File profileImageFile = new File("/storage/emulated/0/.QuatelinData/"+visibleContacts.get(position).number+".jpeg");
        if(profileImageFile.exists()){
            // Each load shows default_profile until the image arrives, then scales it to 70 by 70,
            // center-crops it and passes it through CircleTransform before it reaches the
            // ImageView.
            com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(profileImageFile)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

            // The initials overlay is cleared here, because a recycled row may still hold initials
            // from an earlier contact.
            holder.tempNameView.setText("");
        } else if (visibleContacts.get(position).imagePath != null){
            // Here imagePath holds the location of a picture.
            File profileImageFile2 = new File(visibleContacts.get(position).imagePath);
            if(profileImageFile2.exists()){
                // When imagePath contains "cgen", the number-named file is checked again before
                // imagePath is used. This is the only picture branch that also draws initials.
                if(visibleContacts.get(position).imagePath.contains("cgen")){

                    String phoneNumber = visibleContacts.get(position).number;
                    profileImageFile = new File("/storage/emulated/0/.QuatelinData/"+phoneNumber+".jpeg");
                    if(profileImageFile.exists()){
                        com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(profileImageFile)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

                        holder.tempNameView.setText("");
                    } else {
                        com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(profileImageFile2)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

                        // Initials shown over the picture
                        String tempName = "";
                        try {
                            String[] str = visibleContacts.get(position).name.split(" ");
                            // With two or more space-separated words, the first letters of the
                            // first two are used, so "Mary Ann Lee" gives "MA". Otherwise the
                            // first two characters are used, so "Bob" gives "BO". A one-letter
                            // name, or a name with a leading space, throws inside the try, which
                            // leaves tempName empty and clears the overlay.
                            if(str.length >= 2) tempName = str[0].substring(0,1) + str[1].substring(0,1);
                            else tempName = visibleContacts.get(position).name.substring(0,2);
                        } catch (Exception e){e.printStackTrace();}
                        holder.tempNameView.setText(tempName.toUpperCase());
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
            // No picture: a colored image picked from the name, with the initials over it
            int color = Utils2.colors.get(Utils2.getColorIndex(visibleContacts.get(position).name));
            File colorImage = new File(Utils2.createColorImagePath(color));

            com.squareup.picasso.Picasso.with(Data.appContext).load(Uri.fromFile(colorImage)).placeholder(R.drawable.default_profile).resize(70, 70).centerCrop().transform(new CircleTransform()).into(holder.profileImage);

            String tempName = "";
            try {
                String[] str = visibleContacts.get(position).name.split(" ");
                if(str.length >= 2) tempName = str[0].substring(0,1) + str[1].substring(0,1);
                else tempName = visibleContacts.get(position).name.substring(0,2);
            } catch (Exception e){e.printStackTrace();}
            holder.tempNameView.setText(tempName.toUpperCase());
        }

        return convertView;
    }

    private class ContactFilter extends Filter {

        /**
         * Under the Android Filter contract this runs on a worker thread. It reads allContacts
         * directly, with no copy.
         */
        @Override protected FilterResults performFiltering(CharSequence constraint) {
            // The query is lower-cased once here, so each contact needs only its own name
            // lower-cased to compare.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // A non-empty query builds a new list. An empty one falls through to return
            // allContacts itself.
            if (filterString != null && filterString.toString().length() > 0) {

                ArrayList<ContactInfo> filtered = new ArrayList<ContactInfo>();
                long count = allContacts.size();
                // Contacts are checked in list order, so the filtered list keeps the sorted order
                // the headers depend on.
                for (int i=0; i<count; i++) {
                    ContactInfo cinfo = allContacts.get(i);
                    // The name is matched case-insensitively. number is compared with the
                    // lower-cased query exactly as stored.
                    if (cinfo.name.toLowerCase().contains(filterString) || cinfo.number.contains(filterString)) {
                        filtered.add(cinfo);
                    }
                }
                results.count = filtered.size();
                results.values = filtered;

            } else {
                synchronized(this) {
                    // For an empty query the result is the same object as allContacts and
                    // Data.contacts, so clearing the search shows every contact again.
                    results.values = allContacts;
                    results.count = allContacts.size();
                }
            }

            return results;
        }

        /**
         * The Filter framework calls this on the UI thread. Replacing the static list and then
         * calling notifyDataSetChanged makes the list call getCount and getView again on the new
         * contents.
         */
        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
            visibleContacts = (ArrayList<ContactInfo>)results.values;
            notifyDataSetChanged();
        }

    }
}
