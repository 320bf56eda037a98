/*
 * Builds the settings screen of a draggable activity. onCreate inflates the layout, looks up the
 * rows through bindViews and attaches click listeners, and most text rows share their action with
 * the icon beside them. Plain rows open another settings activity, or a WebActivity with a page
 * address. Destructive rows first show a CustomYesNoDialog in which notNowText acts as the confirm
 * button. The change-SIM, tutorial and delete-account actions restart MainActivity with a "type"
 * extra and finish this screen, while static state in Data, MainActivity and
 * CallOverlayViewService is written on create, pause and resume.
 */
package com.quatelin.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ppamorim.dragger.DraggerActivity;
import com.github.ppamorim.dragger.DraggerPosition;
import com.quatelin.R;
import com.quatelin.main.MainActivity;
import com.quatelin.main.chats.ChatsFragment;

import data.ChatDatabase;
import data.Data;
import data.SettingsPrefs;
import data.IdentityPrefs;

import dialogs.CustomToast;
import dialogs.CustomYesNoDialog;
import dialogs.SetPasswordDialog;

import java.io.File;

import services.CallOverlayViewService;

import utils.Logger;
import utils.views.WebActivity;

/**
 * Settings screen listing the settings pages and the account and data actions.
 */
public class AppSettingsActivity extends DraggerActivity {

    /**
     * Set to this instance in onCreate. Because it is static, it keeps pointing here after this
     * screen finishes, until another assignment replaces it.
     */
    public static Activity currentActivity;

    /**
     * Text rows of the list; each is bound in bindViews and gets its click action in onCreate.
     */
    private TextView myProfile;
    private TextView callType;
    private TextView securityAndPassword;
    private TextView shareApp;
    private TextView notifications;
    private TextView backupSettings;
    private TextView clearData;
    private TextView connection;
    private TextView deleteAccount;
    /**
     * Only displays a version label; no click listener is attached to it.
     */
    private TextView appVersion;
    private TextView permissions;
    private TextView helpAndSupport;
    private TextView termsOfUse;
    private TextView privacy;
    private TextView sendLog;
    private TextView faq;
    /**
     * Back arrow; its listener calls onBackPressed, so it takes the same path as the system back
     * key.
     */
    private ImageView topBack;
    private TextView deleteAllChats;
    private TextView deleteAllGroups;
    private TextView changeSim;
    private TextView tutorial;

    /**
     * Icons beside the rows; every one of them is bound in bindViews and gets a listener in
     * onCreate that runs the same action as its text row.
     */
    private ImageView myProfileIcon;
    private ImageView callTypeIcon;
    private ImageView securityIcon;
    private ImageView notificationIcon;
    private ImageView shareIcon;
    private ImageView backupIcon;
    private ImageView permissionsIcon;
    private ImageView helpAndSupportIcon;
    private ImageView termsOfUseIcon;
    private ImageView privacyIcon;
    private ImageView faqIcon;
    private ImageView changeSimIcon;
    private ImageView deleteAllChatsIcon;
    private ImageView deleteAllGroupsIcon;
    private ImageView deleteAccountIcon;
    private ImageView tutorialIcon;

    /**
     * List separators. updateSectionVisibility shows or hides divider1 to divider4 and divider8
     * together with the debug rows, while divider5 and divider6 are only bound and keep whatever
     * visibility the layout gives them.
     */
    private View divider1;
    private View divider2;
    private View divider3;
    private View divider4;
    private View divider5;
    private View divider6;
    private View divider8;

    /**
     * Row that opens GeneralSettingsActivity; it belongs to the group shown only while debug
     * settings are on.
     */
    private TextView general;

    /**
     * Asks before a SIM change. Confirming dismisses the dialog, starts MainActivity with type
     * CHANGE_SIM and finishes this screen, so back does not return here; the other button only
     * dismisses.
     */
    private void showChangeSimDialog() {

        final CustomYesNoDialog dialog = new CustomYesNoDialog(this, R.layout.custom_dialog_yesno_big3);
        // Replaces the window's default background with a transparent one, so only the inflated
        // layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // Title, texts and listeners are set through static fields of CustomYesNoDialog after
        // show(), so these writes act on whatever views those fields hold at that moment; the same
        // holds for every dialog in this class.
        CustomYesNoDialog.titleText.setText(getResources().getString(R.string.dialog_replace_sim_settings_title));
        CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_replace_sim_settings_text));
        CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_replace_sim_settings_yes));
        CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_replace_sim_settings_no));

        // notNowText carries the confirm label here, so it is the button that performs the action.
        CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Built from Data.currentActivity, which onCreate sets to this activity.
                Intent intent = new Intent(Data.currentActivity, MainActivity.class);
                intent.putExtra("type", "CHANGE_SIM");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                finish();
            }
        });

        CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Hands the tutorial over to MainActivity through the type extra PLAY_TUTORIAL and finishes
     * this screen right after starting it.
     */
    private void startTutorial() {

        Intent intent = new Intent(Data.currentActivity, MainActivity.class);
        intent.putExtra("type", "PLAY_TUTORIAL");
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        finish();
    }

    /**
     * shows the debug entries only when debug settings are enabled
     */
    private void updateSectionVisibility() {
        // Both branches switch the same nine views, the four debug rows and five dividers, so they
        // always appear or vanish as one group.
        if (SettingsPrefs.isShowDebugSettings(Data.currentActivity)) {
            sendLog.setVisibility(View.VISIBLE);
            clearData.setVisibility(View.VISIBLE);
            connection.setVisibility(View.VISIBLE);
            general.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider8.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);
            divider4.setVisibility(View.VISIBLE);
        } else {
            sendLog.setVisibility(View.GONE);
            clearData.setVisibility(View.GONE);
            connection.setVisibility(View.GONE);
            general.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider8.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            divider3.setVisibility(View.GONE);
            divider4.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; a field
     * left null here would make the listener setup in onCreate throw.
     */
    private void bindViews() {
        permissions = findViewById(R.id.tvPermissions);
        callType = findViewById(R.id.tvCallType);
        securityAndPassword = findViewById(R.id.tvSecurityAndPassword);
        backupSettings = findViewById(R.id.tvBackupSettings);
        myProfile = findViewById(R.id.tvMyProfile);
        shareApp = findViewById(R.id.tvShareApp);
        notifications = findViewById(R.id.tvNotifications);
        deleteAccount = findViewById(R.id.tvDeleteAccount);
        sendLog = findViewById(R.id.tvSendLog);
        clearData = findViewById(R.id.tvClearData);
        connection = findViewById(R.id.tvConnection);
        termsOfUse = findViewById(R.id.tvTermsOfUse);
        helpAndSupport = findViewById(R.id.tvHelpAndSupport);
        privacy = findViewById(R.id.tvPrivacy);
        faq = findViewById(R.id.tvFAQ);
        deleteAllChats = findViewById(R.id.tvDeleteAllChats);
        deleteAllGroups = findViewById(R.id.tvDeleteAllGroups);
        appVersion = findViewById(R.id.tvAppVersion);
        topBack = findViewById(R.id.ivTopBack);
        general = findViewById(R.id.tvGeneral);
        changeSim = findViewById(R.id.tvChangeSim);
        tutorial = findViewById(R.id.tvTutorial);

        myProfileIcon = findViewById(R.id.ivMyProfileIcon);
        callTypeIcon = findViewById(R.id.ivCallTypeIcon);
        securityIcon = findViewById(R.id.ivSecurityAndPassword);
        notificationIcon = findViewById(R.id.ivNotificationIcon);
        shareIcon = findViewById(R.id.ivShareIcon);
        backupIcon = findViewById(R.id.ivBackupIcon);
        permissionsIcon = findViewById(R.id.ivPermissionsIcon);
        helpAndSupportIcon = findViewById(R.id.ivHelpAndSupportIcon);
        termsOfUseIcon = findViewById(R.id.ivTermsOfUseIcon);
        privacyIcon = findViewById(R.id.ivPrivacyIcon);
        faqIcon = findViewById(R.id.ivFaqIcon);
        changeSimIcon = findViewById(R.id.ivChangeSim);
        deleteAllChatsIcon = findViewById(R.id.ivDeleteAllChatsIcon);
        deleteAllGroupsIcon = findViewById(R.id.ivDeleteAllGroups);
        deleteAccountIcon = findViewById(R.id.ivDeleteAccountIcon);
        tutorialIcon = findViewById(R.id.ivTutorialIcon);

        divider1 = findViewById(R.id.view1);
        divider2 = findViewById(R.id.view2);
        divider3 = findViewById(R.id.view3);
        divider4 = findViewById(R.id.view4);
        divider5 = findViewById(R.id.view5);
        divider6 = findViewById(R.id.view6);
        divider8 = findViewById(R.id.view8);
    }

    /**
     * Confirms account deletion. On yes, it starts a background wipe of the chat database, clears
     * the preference file, then hands over to MainActivity with type DELETE_ACCOUNT and finishes
     * this screen.
     */
    private void showDeleteAccountDialog() {

        final CustomYesNoDialog dialog = new CustomYesNoDialog(this, R.layout.custom_dialog_yesno);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        // This layout gets no separate title text, so title and body are joined with a newline
        // into the single message view.
        CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_delete_account_title) + "\n" + getResources().getString(R.string.dialog_delete_account_text));
        CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_delete_account_yes));
        CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_delete_account_no));

        CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Wipe the local database in the background
                new Thread(new Runnable() {
                    public void run() {
                        // Open, clear and close run in that order on one worker thread, so the
                        // clear always works on an open database; the click handler goes on
                        // without waiting for this thread.
                        ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                        ChatDatabase.getInstance(Data.currentActivity).clearDB();
                        ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                    }
                }).start();
                // Mode 0 is Context.MODE_PRIVATE. clear() drops every key of the file named
                // preference, and commit() writes the change synchronously before the next step
                // runs.
                SharedPreferences settings = Data.currentActivity.getSharedPreferences("preference", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.commit();

                // Reached only after the commit returns, so the preference file is already empty
                // by the time MainActivity is launched.
                Intent intent = new Intent(Data.currentActivity, MainActivity.class);
                intent.putExtra("type", "DELETE_ACCOUNT");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                finish();
            }
        });

        CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * On confirm, deletes all chats on the calling thread, shows a toast and asks ChatsFragment to
     * refresh. The yes and no labels reuse the delete-account strings, as do the groups and
     * clear-data dialogs.
     */
    private void showDeleteChatsDialog() {

        final CustomYesNoDialog dialog = new CustomYesNoDialog(this, R.layout.custom_dialog_yesno);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_delete_chats));
        CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_delete_account_yes));
        CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_delete_account_no));

        CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed first; the open, delete and close calls below then run on
                // the UI thread before the toast appears.
                dialog.dismiss();
                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                ChatDatabase.getInstance(Data.currentActivity).deleteAllChats();
                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                CustomToast.showToast(AppSettingsActivity.this, 0, getResources().getString(R.string.toast_delete_chats));

                // ChatsFragment.updateChats2 is called statically. Any exception it throws is
                // printed and ignored, so the deletion and the toast still stand.
                try {
                    ChatsFragment.updateChats2();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as showDeleteChatsDialog, but it calls deleteAllGroups and refreshes no fragment
     * afterwards.
     */
    private void showDeleteGroupsDialog() {

        final CustomYesNoDialog dialog = new CustomYesNoDialog(this, R.layout.custom_dialog_yesno);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_delete_groups));
        CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_delete_account_yes));
        CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_delete_account_no));

        CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ChatDatabase.getInstance(Data.currentActivity).openDatabase();
                ChatDatabase.getInstance(Data.currentActivity).deleteAllGroups();
                ChatDatabase.getInstance(Data.currentActivity).closeDatabase();
                CustomToast.showToast(AppSettingsActivity.this, 0, getResources().getString(R.string.toast_delete_groups));
            }
        });

        CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Confirming calls Utils2.deleteAppFiles on the calling thread and then shows a toast;
     * cancelling only dismisses.
     */
    private void showClearDataDialog() {

        final CustomYesNoDialog dialog = new CustomYesNoDialog(this, R.layout.custom_dialog_yesno);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        CustomYesNoDialog.messageText.setText(getResources().getString(R.string.dialog_clear_data));
        CustomYesNoDialog.notNowText.setText(getResources().getString(R.string.dialog_delete_account_yes));
        CustomYesNoDialog.noText.setText(getResources().getString(R.string.dialog_delete_account_no));

        CustomYesNoDialog.notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                utils.Utils2.deleteAppFiles();
                CustomToast.showToast(AppSettingsActivity.this, 0, getResources().getString(R.string.toast_delete_quatelin_data));
            }
        });

        CustomYesNoDialog.noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * opens my profile page
     */
    private void openMyProfile() {
        // Unlike the MainActivity hand-offs, these page openers do not call finish, so back
        // returns to this screen.
        Intent intent = new Intent(AppSettingsActivity.this, MyProfileActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * opens call type page
     */
    private void openCallType() {
        Intent intent = new Intent(AppSettingsActivity.this, CallTypeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * opens security page
     */
    private void openSecurity() {
        Intent intent = new Intent(AppSettingsActivity.this, SecurityActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * opens notifications page
     */
    private void openNotifications() {
        Intent intent = new Intent(AppSettingsActivity.this, NotificationsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * opens share page
     */
    private void openShare() {
        Intent intent = new Intent(AppSettingsActivity.this, ShareActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * opens backups page
     */
    private void openBackup() {
        Intent intent = new Intent(AppSettingsActivity.this, BackupActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * opens permissions page
     */
    private void openPermissions() {
        Intent intent = new Intent(AppSettingsActivity.this, PermissionsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * opens help page web
     */
    private void openHelp() {
        // WebActivity receives the page address in the url extra; the help, terms, privacy and FAQ
        // openers differ only in that value.
        Intent intent = new Intent(AppSettingsActivity.this, WebActivity.class);
        intent.putExtra("url", "http://www.site.example/help");
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * open terms page web
     */
    private void openTerms() {
        Intent intent = new Intent(AppSettingsActivity.this, WebActivity.class);
        intent.putExtra("url", "http://www.site.example/eula");
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * open privacy page web
     */
    private void openPrivacy() {
        Intent intent = new Intent(AppSettingsActivity.this, WebActivity.class);
        intent.putExtra("url", "http://www.site.example/privacy");
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * open FAQ page web
     */
    private void openFaq() {
        Intent intent = new Intent(AppSettingsActivity.this, WebActivity.class);
        intent.putExtra("url", "http://www.site.example/faq");
        startActivity(intent);
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        setDraggerPosition(DraggerPosition.RIGHT);
        setDraggerLimit(0.7f);

        // Writes this screen's name into the shared static Data.connectionState, then records this
        // instance in this class's own static field.
        Data.connectionState = "SettingsActivity";
        currentActivity = this;

        // Data.getInstance() runs before Data.currentActivity is assigned, and its result is not
        // kept. From here on, code that builds intents or opens the database through
        // Data.currentActivity works with this activity.
        Data.getInstance();
        Data.currentActivity = this;

        // Runs before any listener is attached, since every setOnClickListener below needs its
        // bound view.
        bindViews();

        // The version label depends on the debug flag read once here, whereas the debug rows are
        // evaluated again on every resume.
        if (SettingsPrefs.isShowDebugSettings(Data.currentActivity)) appVersion.setText("beta version 1.5.0.0");
        else appVersion.setText("beta version 1.5.0");

        // Each text row and its icon get separate listener objects that call the same private
        // method, so a row's action is defined in one place.
        myProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyProfile();
            }
        });

        myProfileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyProfile();
            }
        });

        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShare();
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShare();
            }
        });

        notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotifications();
            }
        });

        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotifications();
            }
        });

        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteAccountDialog();
            }
        });

        deleteAccountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteAccountDialog();
            }
        });

        // general and the debug rows below have no icon. A GONE view receives no clicks, so they
        // only react while updateSectionVisibility has made them visible.
        general.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppSettingsActivity.this, GeneralSettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
            }
        });

        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The log path is the two Logger strings joined directly, with no separator added
                // between them, and Uri.fromFile wraps that path as a file URI.
                Uri uri = Uri.fromFile(new File(Logger.logDirectory + Logger.fileName));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
                // The log travels as EXTRA_STREAM, so the receiving app gets it as an attachment
                // rather than as body text.
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                String phone = IdentityPrefs.getPhone();
                // If IdentityPrefs.getPhone() returns null, Java string concatenation gives the
                // subject "Log from null" instead of throwing.
                intent.putExtra(Intent.EXTRA_SUBJECT,"Log from " + phone);
                // createChooser always shows the app picker instead of sending straight to a
                // default app.
                startActivity(Intent.createChooser(intent, "Send log file"));
            }
        });

        clearData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDataDialog();
            }
        });

        connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The connection row is gated by a four-digit code entered in SetPasswordDialog.
                // Like CustomYesNoDialog, its buttons and digit fields are reached through static
                // fields after show().
                final SetPasswordDialog setPasswordDialog = new SetPasswordDialog(AppSettingsActivity.this, R.layout.dialog_enter_password);
                setPasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                setPasswordDialog.show();

                SetPasswordDialog.notNowText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Logger.logInfo("SettingsActivity", "check password");

                        // The four digit fields are joined in order. For example, 1, 2, empty, 4
                        // gives 124, which has length 3, so the short-code toast appears and the
                        // dialog stays open.
                        String tempPassword = SetPasswordDialog.digit1.getText().toString() + SetPasswordDialog.digit2.getText().toString()
                                                + SetPasswordDialog.digit3.getText().toString() + SetPasswordDialog.digit4.getText().toString();

                        // If password is invalid (not exactly 4 digits)
                        if (tempPassword.length() != 4) {
                            CustomToast.showToast(AppSettingsActivity.this, 1, getResources().getString(R.string.toast_short_password));
                        }

                        // Else check if the password is correct
                        else {
                            // If password is wrong
                            if (!tempPassword.equals("3210")) {
                                // A full-length code that does not match the fixed one just closes
                                // the dialog, with no message.
                                setPasswordDialog.dismiss();
                            }
                            // If the entered password is correct
                            else {
                                // Only an exact match opens XmppSettingsActivity; the dialog is
                                // dismissed before the new screen starts.
                                setPasswordDialog.dismiss();
                                // Go to xmpp settings activity
                                Intent intent = new Intent(AppSettingsActivity.this, XmppSettingsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                            }
                        }
                    }
                });

                // Here dialogNoText is the cancel button, unlike the yes-no dialogs, which use
                // noText.
                SetPasswordDialog.dialogNoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setPasswordDialog.dismiss();
                    }
                });
            }
        });

        helpAndSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();
            }
        });

        helpAndSupportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();
            }
        });

        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTerms();
            }
        });

        termsOfUseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTerms();
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacy();
            }
        });

        privacyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacy();
            }
        });

        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFaq();
            }
        });

        faqIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFaq();
            }
        });

        backupSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBackup();
            }
        });

        backupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBackup();
            }
        });

        changeSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeSimDialog();
            }
        });

        changeSimIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeSimDialog();
            }
        });

        deleteAllChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteChatsDialog();
            }
        });

        deleteAllChatsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteChatsDialog();
            }
        });

        deleteAllGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteGroupsDialog();
            }
        });

        deleteAllGroupsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteGroupsDialog();
            }
        });

        // Routes the arrow through onBackPressed, which only defers to the superclass, so the
        // arrow behaves like the system back key.
        topBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        callType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCallType();
            }
        });

        callTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCallType();
            }
        });

        securityAndPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSecurity();
            }
        });

        securityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSecurity();
            }
        });

        permissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPermissions();
            }
        });

        permissionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPermissions();
            }
        });

        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTutorial();
            }
        });

        tutorialIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTutorial();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared whenever this screen pauses and set again in onResume, so the shared flag reads
        // true while this screen is in front.
        MainActivity.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.appVisible = true;
        // Recomputed here rather than only in onCreate, so the debug rows also follow a flag
        // change made while this screen was paused.
        updateSectionVisibility();
        try {
            // When Data.activeCall is set, the call overlay view is attached to the window manager
            // again. WindowManager.addView throws if the view is already attached, and that
            // exception, like one from a null static field, is caught and printed so the resume
            // still completes.
            if (Data.activeCall) {
                CallOverlayViewService.windowManager.addView(CallOverlayViewService.floatingView, CallOverlayViewService.layoutParams);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }
}
