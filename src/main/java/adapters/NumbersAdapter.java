/*
 * Renders each of a contact's phone numbers as a row with a number field, a country flag and call,
 * chat and delete buttons. The row's mode depends on the shared Data.isBackground flag. When it is
 * not true, the row is read-only and shows call and chat only for numbers that pass validation.
 * Otherwise the row is editable: edits are recorded in ContactInfoActivity.numberChanges and
 * deletions in ContactInfoActivity.deletedNumbers. Button clicks set shared static fields in Data,
 * then start the call screens, the country picker or ChatActivity. Call placement also logs an
 * info message and a call-log entry on background threads.
 */
package adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.quatelin.R;
import com.quatelin.call.CountryChangeActivity;
import com.quatelin.call.NonOverlayCallActivity;
import com.quatelin.chat.ChatActivity;
import com.quatelin.main.ContactInfoActivity;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.ChatDatabase;
import data.ChatMessage;
import data.ChatRecord;
import data.PhoneNumber;
import data.Data;
import data.SettingsPrefs;

import dialogs.CustomBigToast;
import services.CallOverlayViewService;
import utils.Logger;
import utils.NetworkUtils;
import utils.PhoneNumberUtils;
import utils.Utils2;

import java.util.List;

public class NumbersAdapter extends ArrayAdapter<PhoneNumber> {
    private final String logTag = "CustomArrayAdapterNumbers";
    private List<PhoneNumber> numbers;
    private Context context;
    /**
     * Overwritten on every getView call, so click listeners must not read it later; they capture
     * the local rowHolder or entry instead.
     */
    private ViewHolder holder;
    /**
     * Passed to CountryChangeActivity as the "adapter" extra; the constructor always replaces this
     * default.
     */
    private String adapterType = "Mobile";


    /**
     * getView reads rows from the numbers field, and the delete handler removes entries from that
     * same field by position.
     */
    public NumbersAdapter(Context context, int textViewResourceId, List<PhoneNumber> numbers, String adapterType) {
        super(context, textViewResourceId, numbers);
        this.numbers = numbers;
        this.context = context;
        this.adapterType = adapterType;
    }


    /**
     * Returns at once and does the database work on its own thread. The message and the chat's new
     * "timestamp" share one value in whole seconds, so 12345678 ms becomes "12345".
     */
    private void addInfoMessage(final String text, final String jid) {

        Logger.logInfo(logTag, "addInfoMessage " + text);

        final Thread addInfo = new Thread(new Runnable() {
            public void run() {
                String timeStamp = System.currentTimeMillis() / 1000 + "";

                // The database is opened before the insert and update and closed after them, each
                // time through getInstance(Data.currentActivity).
                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                ChatMessage currentMessage = new ChatMessage(timeStamp, jid, Data.connectionManager.getPhone(), Data.connectionManager.getName(), text, timeStamp, "false", "1", "false", "false", 4, "", null, 0);
                ChatDatabase.getInstance(Data.currentActivity).addMessage(currentMessage);
                ContentValues updateValues = new ContentValues();
                updateValues.put("timestamp", timeStamp);
                ChatDatabase.getInstance(Data.currentActivity).updateChat(jid, updateValues);

                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
            }
        });
        addInfo.start();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PhoneNumber entry = numbers.get(position);

        // This fresh holder is used only when a new view is inflated; a recycled view replaces it
        // with the holder stored in its tag.
        holder = new ViewHolder();
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.row_contact_mobile_number, null);
            holder.number = (EditText) convertView.findViewById(R.id.etNumber);
            holder.callButton = (ImageView) convertView.findViewById(R.id.ivCall);
            holder.chatButton = (ImageView) convertView.findViewById(R.id.ivChat);
            holder.flagImage = (ImageView) convertView.findViewById(R.id.ivFlag);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.ivDelete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The font is created from assets again on every bind.
        Typeface mainFont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        holder.number.setTypeface(mainFont);
        // The old watcher is removed before setText because it captured the previously bound
        // entry. Otherwise, setting this row's text would record a change under the old number.
        if (holder.numberWatcher != null)
            holder.number.removeTextChangedListener(holder.numberWatcher);
        holder.number.setText(entry.number);

        // Any value other than true selects read-only mode: call and chat depend on validation,
        // delete is hidden and editing is off.
        if (Data.isBackground != true) {
            // validate input
            String checked = entry.number;

            // Validation uses the stored countryCode, before it may be re-derived below, and it
            // must be a key in Data.countriesByDialingCode, or get returns null and this line throws. For
            // "BR" the raw number is checked. For any other country a "0" is put before the
            // national number, so "612345678" is checked as "0612345678".
            if (!PhoneNumberUtils.isValidNumber(Data.countriesByDialingCode.get(entry.countryCode).iso.equals("BR") ? checked : ("0" + PhoneNumberUtils.removePrefixNoPlus2(entry.number)), Data.countriesByDialingCode.get(entry.countryCode).iso)) {
                holder.callButton.setVisibility(View.GONE);
                holder.chatButton.setVisibility(View.GONE);
            } else {
                holder.callButton.setVisibility(View.VISIBLE);
                holder.chatButton.setVisibility(View.VISIBLE);
            }
            holder.deleteButton.setVisibility(View.GONE);
            holder.number.setEnabled(false);
        } else {
            holder.callButton.setVisibility(View.GONE);
            holder.chatButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Removes every copy of the number from Data.voipHelper.numbers. The i-- keeps
                    // the index on the element that shifts into the freed slot, so in [a, a, b]
                    // both a entries are removed.
                    for (int i = 0; i < Data.voipHelper.numbers.size(); i++) {
                        if (Data.voipHelper.numbers.get(i).equals(entry.number))
                            Data.voipHelper.numbers.remove(i--);
                    }
                    // Records the deletion for ContactInfoActivity and removes the row by the
                    // position captured at bind time, then asks ContactInfoActivity to refresh its
                    // profile data.
                    ContactInfoActivity.deletedNumbers.add(entry.number);
                    numbers.remove(position);

                    ContactInfoActivity.setProfileData2();
                }
            });
            holder.number.setEnabled(true);
            holder.number.addTextChangedListener(holder.numberWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The key is the number as bound, and the value is the current text, so
                    // repeated edits overwrite one entry.
                    ContactInfoActivity.numberChanges.put(entry.number, s.toString());
                }
            });
        }

        // Runs after validation in both modes. When the number does not begin with the stored
        // code, the code is replaced on the entry itself by the result of getCountryCode for "+"
        // plus the number.
        if (!entry.number.startsWith(entry.countryCode))
            entry.countryCode = PhoneNumberUtils.getCountryCode("+" + entry.number);

        Logger.logInfo(logTag, "item.cc " + entry.countryCode);

        // find country data in global scope
        for (int i = 0; i < Data.countries.size(); i++)
            for (int j = 0; j < Data.countries.get(i).codes.size(); j++) {
                if (entry.countryCode.equals(Data.countries.get(i).codes.get(j))) {
                    // set country flag picture
                    int flagId = Data.currentActivity.getResources().getIdentifier(Data.countries.get(i).iso.toLowerCase(), "drawable", "com.quatelin");

                    // getIdentifier returns 0 when no such drawable exists, so a name with a
                    // trailing underscore is tried next. If neither exists, the image is cleared.
                    if (flagId == 0)
                        flagId = Data.currentActivity.getResources().getIdentifier(Data.countries.get(i).iso.toLowerCase() + "_", "drawable", "com.quatelin");

                    if (flagId != 0) {
                        Drawable dr = Data.currentActivity.getResources().getDrawable(flagId);
                        holder.flagImage.setImageDrawable(dr);
                    } else {
                        holder.flagImage.setImageDrawable(null);
                    }
                    break;
                }
            }


        // Before opening CountryChangeActivity, stores the first country whose codes contain the
        // entry's code in Data.sessionToken as its name, and stores the number in Data.deviceId.
        holder.flagImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i;
                for (int j = 0; j < Data.countries.size(); j++) {
                    if (Data.countries.get(j).codes.contains(entry.countryCode)) {
                        Data.sessionToken = Data.countries.get(j).name;
                        break;
                    }
                }

                Data.deviceId = entry.number;
                i = new Intent(context, CountryChangeActivity.class);
                i.putExtra("adapter", adapterType);
                context.startActivity(i);
            }
        });

        // Gives the call listener a fixed reference to this row's holder, because the holder field
        // changes on each bind.
        final ViewHolder rowHolder = holder;
        holder.callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Ignores taps within 3000 ms of the last accepted one. With lastCallTime at
                // 10000, a tap at 12500 gives 2500 and is ignored, while a tap at 13000 is
                // accepted. Because lastCallTime starts at 0, the first tap normally passes.
                if (SystemClock.elapsedRealtime() - rowHolder.lastCallTime < 3000) {
                } else {
                    rowHolder.lastCallTime = SystemClock.elapsedRealtime();

                    if (NetworkUtils.isNetworkAvailable()) {
                        // The "+" form is normalized here, and the result is compared with the
                        // user's own phone below, so calls to one's own number do nothing.
                        final String number = PhoneNumberUtils.normalizeNumber("+" + entry.number);

                        if (!number.equals(Data.connectionManager.getPhone()))
                            if ((Build.VERSION.SDK_INT < 23) || ((Build.VERSION.SDK_INT >= 23) && (MainActivity.checkOverlayPermission2((Activity) context, 8)))) {
                                // These shared Data fields are set before the call screen starts.
                                MainActivity.answerCount = 0;
                                Data.callType = "private";
                                Data.dialedNumber = number;
                                Data.callerName = "";
                                Data.logLevel = 2;
                                Data.callDisplayName = Data.voipHelper.name;
                                Data.callIdentity = Data.connectionManager.getIdentity();

                                // Uses the overlay service if the API is below 23, the app can
                                // draw overlays or the stored overlay preference is set. Otherwise
                                // it opens NonOverlayCallActivity with the caller details as
                                // extras.
                                if ((Build.VERSION.SDK_INT < 23) || (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(Data.appContext)) || SettingsPrefs.isOverlayPermission(Data.currentActivity)) {
                                    Intent serv = new Intent(Data.currentActivity, CallOverlayViewService.class);
                                    Data.currentActivity.startService(serv);
                                } else {
                                    Intent serv = new Intent(Data.currentActivity, NonOverlayCallActivity.class);
                                    serv.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    serv.putExtra("callerNumber", Utils2.getPhonePart(entry.number));
                                    serv.putExtra("callerName", Data.callerName);
                                    serv.putExtra("isConf", "false");
                                    serv.putExtra("identity", Data.callIdentity);
                                    Data.currentActivity.startActivity(serv);
                                    Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                                }

                                // The call is placed after the call screen has been started.
                                MainActivity.placeCall(number, false, false);

                                // The chat log is written to the jid built from voipHelper.number
                                // plus ":" and the identity, the same form the chat button uses.
                                // The call-log entry is inserted with type 2.
                                Thread setCallLog = new Thread(new Runnable() {
                                    public void run() {
                                        addInfoMessage("   " + Data.connectionManager.getIdentityName() + context.getResources().getString(R.string.info_outgoing_call),
                                                Data.voipHelper.number + ":" + Data.connectionManager.getIdentity());
                                        Utils2.insertCallLog2(number, Data.voipHelper.name, 2, null);
                                    }
                                });
                                setCallLog.start();

                            }
                    } else {
                        CustomBigToast.showBigToast(Data.currentActivity, 2, context.getResources().getString(R.string.toast_outgoing_call_no_connection));
                    }
                }
            }
        });

        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // to jid
                final String toJid = entry.number;

                // The chat's timestamps are whole seconds as a string, the same form that
                // addInfoMessage uses.
                final String timeStamp = System.currentTimeMillis() / 1000 + "";

                ChatDatabase.getInstance(Data.currentActivity).openDatabase();

                // The chat jid is the row's number plus ":" and the current identity, and it is
                // passed again as the chatJid extra below.
                final ChatRecord currentChat = new ChatRecord(toJid + ":" + Data.connectionManager.getIdentity(), Data.voipHelper.name, "", Data.voipHelper.name, Data.connectionManager.getIdentity(),
                        "chat", timeStamp, timeStamp, "chatMutingTime", "chatMutedTill", "true", "false", "false", "true", "" + Data.voipHelper.contactId);
                // The database is opened and closed around this single insert, on the UI thread.
                ChatDatabase.getInstance(Data.currentActivity).addChat(currentChat);
                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();

                // The chat list is refreshed and Data.chat is set before ChatActivity starts.
                ChatsFragment.updateChats2();
                Data.chat = currentChat;
                Intent chat = new Intent(Data.currentActivity, ChatActivity.class);
                chat.putExtra("toJid", toJid);
                chat.putExtra("chatJid", toJid + ":" + Data.connectionManager.getIdentity());
                chat.putExtra("chatName", Data.voipHelper.name);
                chat.putExtra("type", "chat");
                Data.currentActivity.startActivity(chat);
                Data.currentActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                // The hosting activity is finished after ChatActivity starts, so going back does
                // not return to it.
                Data.currentActivity.finish();
            }
        });

        return convertView;
    }

    /**
     * Stored in each row's tag so that the views, the last accepted call time and the active text
     * watcher survive view recycling.
     */
    private static class ViewHolder {
        public EditText number;
        public ImageView callButton;
        public ImageView chatButton;
        public ImageView deleteButton;
        public ImageView flagImage;
        /**
         * Elapsed-realtime milliseconds of the last accepted call tap; 0 until the first one.
         */
        public long lastCallTime = 0;
        /**
         * Kept so the next bind can remove this watcher before changing the text.
         */
        public TextWatcher numberWatcher;
    }
}
