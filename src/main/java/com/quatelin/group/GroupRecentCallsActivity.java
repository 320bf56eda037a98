/*
 * Shows the call log of the group chat in Data.chat. onCreate binds the views, sets the title to
 * the chat name and loads the entries once from ChatDatabase.getLogCalls into a
 * RecentGroupCallsAdapter. onResume and onPause set and clear MainActivity.appVisible.
 */
package com.quatelin.group;

import adapters.RecentGroupCallsAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatelin.R;
import com.quatelin.main.MainActivity;

import data.ChatDatabase;
import data.Data;
import data.HistoryEntry;

import java.util.List;

/**
 * Lists the call log of the current group chat (Data.chat.jid) under the chat's name.
 */
public class GroupRecentCallsActivity extends Activity {

    private RecentGroupCallsAdapter adapter;

    /**
     * Static, so it holds the last loaded log until the next load replaces it.
     */
    public static List<HistoryEntry> recentCalls;
    private ListView callsList;
    private TextView groupNameText;
    public static Activity currentActivity;
    private ImageView backButton;
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_group_recent_calls);

        // Both references point at this screen while it is the newest one.
        currentActivity=this;
        Data.currentActivity=this;

        bindViews();

        groupNameText.setText(Data.chat.name);

        loadRecentCalls();


        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    private void bindViews() {
        callsList=(ListView) findViewById(R.id.lvRecentCalls);
        groupNameText=(TextView) findViewById(R.id.tvGroupName);
        backButton=(ImageView) findViewById(R.id.ivTopBack);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu=menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group_recent_calls, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item's id is ignored, so every item goes to the default handling.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.appVisible=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.appVisible=false;
    }

    /**
     * Called from onCreate on the UI thread, where runOnUiThread runs the task at once, so the
     * query also runs on the UI thread. The list is not reloaded on resume.
     */
    private void loadRecentCalls() {
        runOnUiThread(new Runnable() {

            public void run() {

                ChatDatabase.getInstance(GroupRecentCallsActivity.this).openDatabase();
                recentCalls = ChatDatabase.getInstance(GroupRecentCallsActivity.this).getLogCalls(Data.chat.jid);
                ChatDatabase.getInstance(GroupRecentCallsActivity.this).closeDatabase();

                // The adapter gets the activity_group_info layout id along with the loaded
                // entries.
                adapter= new RecentGroupCallsAdapter(GroupRecentCallsActivity.this,
                        R.layout.activity_group_info, recentCalls);
                callsList.setAdapter(adapter);

            }
        });
    }

}
