/*
 * Builds the recent-calls screen from the shared list data.Data.recentCalls and a static adapter,
 * and fills in names the server knows for numbers with no local contact. On each resume,
 * loadRecentCalls rebuilds the list and binds it on the UI thread. It then collects numbers that
 * have neither a local contact nor a cached display name and passes them to requestContactDetails.
 * That method writes the returned names into displayNames and into the matching entries, then
 * calls refreshAdapter to rebind the list. A tap opens group info for titles starting with
 * "000000" and contact info for any other title, and a long press can add an unknown number to the
 * device contacts. The static methods share recentCallsList, so bindViews must have run before
 * they touch it.
 */
package com.quatelin.main.chats;

import adapters.RecentCallsAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.quatelin.group.GroupInfoActivity;
import com.quatelin.main.ContactInfoActivity;

import data.ContactDetails;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentCallsFragment extends Fragment {

    /**
     * Static so that the static load, refresh and request methods can reach the list without a
     * fragment instance; bindViews reassigns it each time a view is inflated.
     */
    public static ListView recentCallsList;
    /**
     * Never reused: each load or refresh builds a new adapter over data.Data.recentCalls and sets
     * it on the list.
     */
    public static RecentCallsAdapter recentCallsAdapter;

    /**
     * Builds the adapter on a worker thread and then posts setAdapter to the UI thread of
     * data.Data.currentActivity, because list views may only be changed there. Nothing happens if
     * the list was never bound, and any exception is only printed.
     */
    public static void refreshAdapter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (recentCallsList != null) {
                    try {
                        recentCallsAdapter = new RecentCallsAdapter(data.Data.currentActivity,
                                com.quatelin.R.layout.fragment_recent_calls, data.Data.recentCalls);

                        data.Data.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recentCallsList.setAdapter(recentCallsAdapter);
                                recentCallsAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.quatelin.R.layout.fragment_recent_calls, container,
                false);

        data.Data.connectionState = "RecentCallsFragment";
        // Must run before the listeners below are attached, since it assigns the static
        // recentCallsList they are set on.
        bindViews(view);
        
        recentCallsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // position is used directly as an index into data.Data.recentCalls, the list the
                // adapter was built from; the size check stops a long press on an empty list from
                // indexing it.
                if (data.Data.recentCalls.size() > 0) {
                    //Ha nem névjegy a kiválasztott objektum, akkor felugrik a Névjegy opció.
                    if (!data.Data.recentCalls.get(position).title.equals(data.Data.connectionManager.getPhone())) {
                        // The dialog appears only if the number is missing from the device
                        // contacts in both forms: as stored, and with the current country code
                        // swapped for "0". For example, if the code were 36, the title 36201234567
                        // would also be checked as 0201234567.
                        if (utils.Utils2.contactExists2(data.Data.currentActivity,
                                data.Data.recentCalls.get(position).title) == false &&
                                utils.Utils2.contactExists2(data.Data.currentActivity,
                                        data.Data.recentCalls.get(position).title.replace(data.Data.getCurrentCountryCode(), "0")) == false) {
                            try {
                                // The entry's subject becomes the dialog title, with emoji codes
                                // in it turned into 20dp images before the builder receives it.
                                SpannableStringBuilder title = new SpannableStringBuilder(data.Data.recentCalls.get(position).subject);
                                com.rockerhieu.emojicon.EmojiconHandler.addEmojis(data.Data.currentActivity, title,
                                        (int) utils.Utils2.dpToPx(20, data.Data.currentActivity), 1,
                                        15, 0, -1, false);

                                final ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
                                        com.quatelin.R.style.MyAlertDialogStyle);
                                // The menu has a single item, so onClick only ever sees which ==
                                // 0.
                                final CharSequence[] items = {getString(com.quatelin.R.string.menu_add_contact)};
                                AlertDialog.Builder b = new AlertDialog.Builder(ctw);
                                b.setTitle(title);
                                b.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                try {
                                                    // Opens the system new-contact screen prefilled with
                                                    // the subject as the name and the title, prefixed
                                                    // with "+", as the phone. If no app can handle
                                                    // ACTION_INSERT, the exception is caught and logged.
                                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                                    intent.putExtra(ContactsContract.Intents.Insert.NAME,
                                                            data.Data.recentCalls.get(position).subject);
                                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                                            "+" + data.Data.recentCalls.get(position).title);
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    utils.Logger.logWarning("RecentCallsFragment",
                                                            "addContactIntent Exception: " + e);
                                                }
                                                break;
                                        }
                                    }
                                });
                                b.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                return true;
            }
        });

        // Kattintásra pedig megyünk a ContactInfoActivity-re
        recentCallsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {
                try{
                    // The entry's fields are read as follows: title is the phone number, path is
                    // the chat JID, contactId is the key for the first contact lookup, and body is
                    // the date later stored in ContactInfo.
                    final String contactNumber = data.Data.recentCalls.get(position).title;
                    final String chatJid = data.Data.recentCalls.get(position).path;
                    final String chatName = data.Data.recentCalls.get(position).contactId;
                    final String chatDate = data.Data.recentCalls.get(position).body;

                    utils.Logger.logInfo("RecentCallsFragment", "chatJid: " + chatJid);

                    // Any title that does not start with "000000" is treated as a phone entry. Its
                    // name is read from the row's tvName view rather than the data list, so it is
                    // whatever the row currently shows, including a name filled in by
                    // requestContactDetails.
                    if (!contactNumber.startsWith("000000")) {
                        TextView textHolder = (TextView) view
                                .findViewById(com.quatelin.R.id.tvName);
                        String name = textHolder.getText().toString();

                        openContactInfo(position, contactNumber, name, chatName, chatDate);
                    }else {
                        // The lookup result goes into the shared data.Data.chat. openGroupInfo
                        // passes only the type "muc", so this shared field is the only link to the
                        // group that was tapped.
                        data.ChatDatabase.getInstance(getActivity()).openDatabase();
                        data.Data.chat = data.ChatDatabase.getInstance(getActivity())
                                .getChatByJid(chatJid);
                        data.ChatDatabase.getInstance(getActivity()).closeDatabase();

                        // If no chat is stored for the JID, a toast is shown and no screen opens.
                        if (data.Data.chat != null) {
                            openGroupInfo();
                        }else {
                            dialogs.CustomToast.showToast(data.Data.currentActivity, 1,
                                    getResources().getString(
                                            com.quatelin.R.string.toast_group_not_exist));
                        }
                    }
                }catch (Exception e) {
                    // An exception in either branch is logged and the tap is otherwise ignored.
                    utils.Logger.logWarning("RecentCallsFragment", "Exception: " + e);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        utils.Logger.logInfo("RecentCallsFragment", "onResume()");
        super.onResume();
        // The list is rebuilt on every resume, so returning from ContactInfoActivity or the
        // contacts app shows fresh entries.
        loadRecentCalls();
    }

    /**
     * Resolves data.Data.voipHelper before opening ContactInfoActivity. Three lookups run in
     * order: by chatName as id, then by phone and name, then by visible phone, and the first
     * non-null result wins. If all three miss, a ContactInfo is built from the call entry alone.
     */
    private void openContactInfo(int position, String contactNumber, String name, String chatName,
                    String chatDate) {
        int pos = position;
        Intent intent;
        String number = contactNumber;
        String contactName = name;

        // All three lookups share a single open and close of the database.
        data.ChatDatabase.getInstance(data.Data.currentActivity).openDatabase();
        data.Data.voipHelper = data.ChatDatabase.getInstance(data.Data.currentActivity).getContactById(chatName);
        if (data.Data.voipHelper == null) data.Data.voipHelper = data.ChatDatabase.getInstance(data.Data.currentActivity).getContactByPhoneAndName(number, contactName);
        if (data.Data.voipHelper == null)  data.Data.voipHelper = data.ChatDatabase.getInstance(data.Data.currentActivity).getVisibleContactByPhone(number);
        data.ChatDatabase.getInstance(data.Data.currentActivity).closeDatabase();

        if (data.Data.voipHelper == null) {
            //Ha egyik sem létezik akkor létrehozunk egy új adatbázisobjektumot, az adatok alapján.
            ArrayList<String> phoneList = new ArrayList<String>();
            phoneList.add(number);

            List<data.PhoneNumber> numbers = new java.util.ArrayList<data.PhoneNumber>();
            // Starts from the default country code with isLocal false; if the number carries its
            // own country code, that code is used and isLocal becomes true.
            String mCountry = data.Data.defaultCountryCode;
            boolean isLocal = false;

            if (utils.PhoneNumberUtils.hasCountryCode(number)) {
                mCountry = utils.PhoneNumberUtils.getCountryCode(number);
                isLocal = true;
            }

            numbers.add(new data.PhoneNumber(number, mCountry, isLocal));
            data.Data.voipHelper = new data.ContactInfo(pos, contactName, "", chatDate, number, phoneList, numbers);
        }

        // ContactInfoActivity gets the name, the number and a prevScreen of "RecentCallsFragment"
        // as extras, alongside the shared voipHelper set above.
        intent = new Intent(getActivity(), ContactInfoActivity.class);
        intent.putExtra("prevScreen", "RecentCallsFragment");
        intent.putExtra("contactName", contactName);
        intent.putExtra("contactNumber", number);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(com.quatelin.R.anim.activity_fade_in,
                com.quatelin.R.anim.activity_fade_out);

    }

    //Ha csoport a bejegyzés akkor az aktuális Csoport oldalra visz
    private void openGroupInfo(){
        Intent intent;

        intent = new Intent(getActivity(), GroupInfoActivity.class);
        intent.putExtra("type", "muc");
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(com.quatelin.R.anim.activity_fade_in,
                com.quatelin.R.anim.activity_fade_out);
    }

    /**
     * Runs on the caller's thread (the main thread when called from onResume) and posts only the
     * list binding to the UI thread. It reads recentCallsList without a null check, so the
     * fragment view must already be bound.
     */
    public static void loadRecentCalls() {

        utils.Logger.logInfo("RecentCallsFragment", "loadRecentCalls()");

        try {
            data.Data.recentCalls = utils.Utils2.getRecentCalls2();

            // The binding is posted and may run after the loop below; the loop does not depend on
            // it.
            data.Data.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recentCallsAdapter = new RecentCallsAdapter(
                            data.Data.currentActivity, com.quatelin.R.layout.fragment_recent_calls,
                            data.Data.recentCalls);
                    recentCallsList.setAdapter(recentCallsAdapter);
                    recentCallsAdapter.notifyDataSetChanged();
                }
            });
            // Used as a set: both the key and the value are the title, so several calls from one
            // number collapse into a single candidate. For example, three calls from 111 produce
            // one key.
            Map<String, String> map = new HashMap<String, String>();

            StringBuilder sb = new StringBuilder();

            //Minden bejegyzésnek lekérjük a neve, isImage és active adatát.
            for (int i = 0; i < data.Data.recentCalls.size(); i++) {
                // Group titles are skipped, and so are entries whose subject is not all digits
                // once "+" is removed, because those already show a name. A subject of "+111"
                // qualifies, while "Office" does not.
                if (!data.Data.recentCalls.get(i).title.startsWith("000000") && data.Data.recentCalls.get(i).subject.replace("+", "").matches("[0-9]+")) {
                    map.put(data.Data.recentCalls.get(i).title, data.Data.recentCalls.get(i).title);
                }
            }
            String numbersToRequest = "";

            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                // The database is opened and closed once per candidate number.
                data.ChatDatabase.getInstance(data.Data.currentActivity).openDatabase();
                data.ContactInfo info = data.ChatDatabase.getInstance(data.Data.currentActivity)
                        .getContactByPhone("" + mapEntry.getKey());
                data.ChatDatabase.getInstance(data.Data.currentActivity).closeDatabase();

                // Only numbers absent from the local database and not already in displayNames are
                // requested. Storing the number as its own placeholder name means later reloads do
                // not request it again, even before the reply arrives.
                if (info == null && !data.Data.displayNames.containsKey("" + mapEntry.getKey())) {
                    // The user's own number is never requested.
                    if (!mapEntry.getKey().toString().equals(data.Data.connectionManager.getPhone())) {
                        // The number is stored as its own placeholder name, so it fails the
                        // displayNames check on the next load and is requested only once.
                        data.Data.displayNames.put("" + mapEntry.getKey(), "" + mapEntry.getKey());
                        // The request string grows with a trailing comma; the numbers 111 and 222
                        // give "111,222," in the map's unspecified order.
                        sb = sb.append(mapEntry.getKey() + ",");
                        numbersToRequest = sb.toString();
                        // Entries are removed through the iterator, because calling map.remove
                        // during the loop would throw ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
            // Called even when nothing was collected; an empty string makes requestContactDetails
            // only refresh the list.
            requestContactDetails(numbersToRequest);

        } catch (Exception e) {
            // Any exception before this point skips requestContactDetails, so this load sends no
            // name request.
            e.printStackTrace();
            utils.Logger.logWarning("RecentCallsFragment", "loadRecentCalls()");
        }
    }

    private void bindViews(View view) {

        recentCallsList = (ListView) view.findViewById(com.quatelin.R.id.lvRecentCalls);

    }

    /**
     * Sends a GET to ContactDetails with the comma-separated numbers and copies returned names
     * into displayNames and the matching recentCalls entries. An empty string sends nothing and
     * only refreshes.
     */
    public static void requestContactDetails(String numbers) {
        utils.Logger.logInfo("RecentCallsFragment", "CONTACT DETAILS REQUEST");

        if (!numbers.equals("")) {
            String user = data.Data.getInstance().connectionManager.getPhone();

            String token = data.Data.getInstance().connectionManager.getPassword();
            final String os = "android";
            // The token is the connection manager's password, and numbers is passed exactly as
            // loadRecentCalls built it, trailing comma included.
            String params = "user=" + user + "&token=" + token + "&os=" + os + "&contacts="
                    + numbers;

            // The token is left out of the log
            utils.Logger.logInfo("RecentCallsFragment", "CONTACT DETAILS PARAMS: user=" + user + "&os=" + os
                    + "&contacts=" + numbers);

            // Method 0 is Volley's GET, so every parameter travels in the query string.
            com.android.volley.toolbox.StringRequest jsonReq = new com.android.volley.toolbox.StringRequest(0,
                    data.AppConfig.apiBaseUrl + "ContactDetails?" + params,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            utils.Logger.logErrorMessage("RecentCallsFragment",
                                    "CONTACT DETAILS RESPONSE: "
                                            + response.toString());

                            try {
                                JSONObject respJson = new JSONObject(response);

                                String result = respJson.getString("result");

                                // Only a result of "OK" is parsed further. Any other result, a
                                // JSON parse failure or a network error (in the error listener)
                                // ends in refreshAdapter, so the list is redrawn with the names it
                                // already has.
                                if (result.equals("OK")) {
                                    final JSONObject contacts = respJson.getJSONObject("contacts");

                                    // names() gives the keys of the contacts object, which are the
                                    // numbers sent in the request.
                                    final JSONArray names = contacts.names();

                                    // Parsing and entry updates run on a new thread off Volley's
                                    // callback thread, and refreshAdapter runs once after all keys
                                    // are processed.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            for (int i = 0; i < names.length(); i++) {
                                                try {
                                                    String key = names.getString(i);
                                                    JSONObject details = contacts.getJSONObject(key);
                                                    utils.Logger.logInfo(
                                                            "RecentCallsFragment",
                                                            details.toString());
                                                    // Names arrive URL-encoded and are decoded as UTF-8,
                                                    // so "Front+Desk" or "Front%20Desk" becomes "Front
                                                    // Desk".
                                                    ContactDetails cd = new ContactDetails(key,
                                                            URLDecoder.decode(details.getString("name"), "utf-8"), details
                                                            .getBoolean("isImage"),
                                                            details.getBoolean("active"));

                                                    // Replaces the number placeholder stored by
                                                    // loadRecentCalls, so later loads reuse the real
                                                    // name without asking again.
                                                    data.Data.displayNames.put(key, cd.name);

                                                    // Every entry with this number gets the name as its
                                                    // subject, so it no longer passes the digits-only
                                                    // test in loadRecentCalls.
                                                    for (int i1 = 0; i1 < data.Data.recentCalls.size(); i1++) {
                                                        if (data.Data.recentCalls.get(i1).title.equals(key)) {
                                                            data.Data.recentCalls.get(i1).subject = cd.name;
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A malformed entry skips only its own key; the
                                                    // remaining keys are still applied.
                                                    e.printStackTrace();
                                                }
                                            }
                                            refreshAdapter();
                                        }
                                    }).start();
                                } else {
                                    refreshAdapter();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                refreshAdapter();
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    utils.Logger.logWarning("RecentCallsFragment", "CONTACT DETAILS RESPONSE: "
                            + error.getMessage());
                    refreshAdapter();
                }
            });
            // The request makes a single attempt with a 120-second timeout: zero retries and a
            // backoff multiplier of 1.0.
            int socketTimeout = 120000;// 120 seconds
            com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout,
                    0,
                    1.0F);

            jsonReq.setRetryPolicy(policy);
            // The request is queued on the app-wide request queue held by data.Data.
            data.Data.getInstance().addToRequestQueue(jsonReq);
        } else {
            refreshAdapter();
        }

    }
}
