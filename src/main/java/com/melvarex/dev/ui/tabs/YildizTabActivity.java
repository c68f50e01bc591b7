/*
 * Runs the app's main screen: a four-page swipeable pager (camera, news, calls, chats), a toolbar
 * menu, and a floating action button whose role follows the current page. On creation it does its
 * start-up work in a fixed order: battery prompt, contact observer, tabs, badge restore, a pending
 * database migration, contact sync by timestamp, local cleanup, pending log upload, group sync and
 * the rooted-device warning. onStart fetches messages, and only in that callback does it check the
 * server's version code and report the build and device once per build. Contact edits reach the
 * server and the local database by two paths that share the CONTACTS_LAST_CHANGED_TIMESTAMP
 * preference: a timestamp scan at start-up, and a throttled ContentObserver while the activity
 * lives.
 */
package com.melvarex.dev.ui.tabs;

import app.chat.ChatManager;
import app.chat.AuthManager;
import app.chat.CallNotifier;
import app.chat.ActionDispatcher;
import app.chat.CallFragment;
import app.chat.CameraFragment;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.Clock;
import app.chat.Config;
import app.chat.CallsHandler;
import app.chat.ContactsLoader;
import app.chat.Crypto;
import app.chat.DeviceInfo;
import app.chat.Conversation;
import app.chat.ContactsListFragment;
import app.chat.HttpClient;
import app.chat.IndexedResultListener;
import app.chat.InitPageFragment;
import app.chat.KeyFileHelper;
import app.chat.MessageReceivedHandler;
import app.chat.ChatException;
import app.chat.MigrationLauncher;
import app.chat.PhotoFileCreator;
import app.chat.Preferences;
import app.chat.ResponseCallback;
import app.chat.ResultCallback3;
import app.chat.RootDetector;
import app.chat.SharedFileInfo;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.StringCallback;
import app.chat.StringUtils;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.melvarex.dev.R;
import com.melvarex.dev.connectivity.AbstractNetworkReceiver;
import com.melvarex.dev.ui.adapters.RevealViewPager;
import com.melvarex.dev.ui.contacts.activites.CallListActivity;
import com.melvarex.dev.ui.contacts.activites.ContactListActivity;
import com.melvarex.dev.ui.messages.CameraAfterSendActivity;
import com.melvarex.dev.ui.messages.activities.ShowAndEditProfileActivity;
import com.melvarex.dev.ui.messages.activities.StarredMessageActivity;
import com.melvarex.dev.ui.search.SearchActivity;
import com.melvarex.dev.ui.settings.AppSettingsActivity;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IndexedResultListener it is handed to the contact handler in onCreate, and each
 * onIndexedResult call becomes the missed-call count on the calls tab. Fragments can reach it
 * through setPagingEnabled to stop or allow swiping.
 */
public class YildizTabActivity extends AppCompatActivity implements IndexedResultListener {
    /**
     * Request code checked in onActivityResult. Only a RESULT_OK reply carrying it opens
     * CameraAfterSendActivity; any other code or result goes to the superclass.
     */
    private static final int CROP_REDIRECT_IMAGE = 1923;

    private TabLayout tabLayout;
    private RevealViewPager revealPager;
    private FloatingActionButton callFab;

    /**
     * Holds the rooted-device warning so that showRootedDeviceWarning can skip building a second
     * one while the first is still showing. Both onCreate and the onStart callback can reach that
     * method.
     */
    private AlertDialog tabDialog;
    /**
     * Last missed-call count received. It is written to the saved-state bundle and read back in
     * onCreate, so the badge survives recreation. Its start value 0 is one the badge code treats
     * as no change.
     */
    private int missedCallsCount = 0;
    /**
     * Contact handler taken from ChatManager in onCreate. It is given this activity as the
     * receiver of unread results.
     */
    private CallsHandler callStateManager;

    /**
     * News values copied from the launching Intent in setupTabs, only when FROM_HABER_NOTIFICATION
     * is non-empty. TabPagerAdapter reads them when it first builds page 1. They keep their empty
     * defaults otherwise.
     */
    private String newsFromNotification = "";
    private String newsTitle = "";
    private String newsDescription = "";
    private String newsId = "";
    private String newsShortId = "";
    private String newsIndex = "";
    private String newsBreaking = "";
    private String newsAudio = "";
    /**
     * Database versions read from the version preferences file in onCreate. They are fields
     * because the posted migration runnable reads them after onCreate has returned. Both are 0
     * when the keys are missing.
     */
    private int newDbVersion;
    private int oldDbVersion;

    /**
     * Copy of the stored hasUpdate flag. True means a migration is pending, and the upgrade dialog
     * is shown.
     */
    boolean hasUpdate;

    /**
     * Created only when READ_CONTACTS was granted at creation time. onDestroy unregisters it only
     * when it is non-null.
     */
    private ContactChangeObserver contactChangeObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        // Logged at error level so the lifecycle step shows up even when verbose logs are
        // filtered.
        Log.e("YildizTabActivity", "onCreate: ");
        try {
            // Marks the logged user for syncing. The try lets start-up continue when there is no
            // logged user or the call throws; only a stack trace is printed.
            ChatManager.getInstance().getLoggedUser().setSyncEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isIgnoringBatteryOptimizations exists from API 23, so devices below it never see the
        // battery prompt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String packageName = getApplicationContext().getPackageName();
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

            // The prompt appears only when the app is not exempt and the preference is still
            // empty. Writing "1" before showing makes it a one-time prompt per install, even if
            // the user cancels both dialogs.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName) && !StringUtils.isNotEmpty(Preferences.getStringPref(getApplicationContext(), "SHOW_BATTERY_OPTIMIZATION_DIALOG"))) {
                Preferences.saveStringPref(getApplicationContext(), "SHOW_BATTERY_OPTIMIZATION_DIALOG", "1");
                showBatteryOptimizationDialog();
            }

        }

        try {
            // The observer is registered with notifyForDescendants set to true, so changes under
            // any contact URI reach it. Without READ_CONTACTS it is never created, and
            // checkContactChangesByTimestamp makes the same permission check.
            if (ContextCompat.checkSelfPermission(YildizTabActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contactChangeObserver = new ContactChangeObserver();
                getContentResolver()
                        .registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactChangeObserver);
            }
        } catch (Exception e) {
            Log.d("@@@", e.getMessage());
        }

        // setupTabs must run before the badge update below. updateMissedCallsBadge reads the calls
        // tab's custom view, which only exists once setupTabs has installed it.
        setupTabs();
        if (savedInstanceState != null) {
            // Restores the count saved by onSaveInstanceState. A saved 0 leaves the badge as
            // inflated, because updateMissedCallsBadge only acts on positive values and on -1.
            missedCallsCount = savedInstanceState.getInt("KEY_MISSED_CALLS_COUNT");
            updateMissedCallsBadge(missedCallsCount);
        }
        callStateManager = ChatManager.getInstance().getContactHandler();
        // Registers this activity with the handler; counts then come back through onIndexedResult.
        callStateManager.refreshUnreadListener(this);

        // Migration state lives in its own private preferences file, apart from the Preferences
        // helper. Only the successful migration callback below clears hasUpdate.
        SharedPreferences sharedPreferences = getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
        newDbVersion = sharedPreferences.getInt("newVersion", 0);
        oldDbVersion = sharedPreferences.getInt("oldVersion", 0);
        hasUpdate = sharedPreferences.getBoolean("hasUpdate", false);

        // First child of the content frame, the root of activity_tab. It is used only to post the
        // migration, so the migration starts after onCreate returns, with the upgrade dialog
        // already showing.
        ViewGroup contentView = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);

        if (hasUpdate) {
            Log.e("DB-update", "hasUpdate : true");
            Log.e("DB-update", "YildizTabAcitivty DB yükseltme");
            View bubbleLayout = getLayoutInflater().inflate(R.layout.layout_upgrade_db, null);

            // The dialog cannot be closed with back or an outside tap. The OK button that
            // dismisses it becomes visible only in the success callback.
            AlertDialog alertDialog = new AlertDialog.Builder(YildizTabActivity.this)
                    .setView(bubbleLayout)
                    .setCancelable(false)
                    .show();

            TextView upgradeStatus = bubbleLayout.findViewById(R.id.upgrade_status);
            // Initial status text; each callback below replaces it with a success or error
            // message.
            upgradeStatus.setText("Lütfen bitene kadar kapatmayınız!");

            TextView okButton = bubbleLayout.findViewById(R.id.upgrade_button);
            okButton.setOnClickListener(v -> alertDialog.dismiss());

            ImageView iconOk = bubbleLayout.findViewById(R.id.icon_ok);

            // Posting to the view's queue defers the migration to a later main-thread message
            // instead of running it inside onCreate.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    // Only the listed target versions start a migration. For example, newVersion
                    // 17 with oldVersion 14 calls runMigrations(context, 14, 17, ...). A target of
                    // 13, or one outside 5 to 18, hits the default branch: nothing runs here and
                    // hasUpdate is not cleared.
                    switch (newDbVersion) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            MigrationLauncher.runMigrations(getApplicationContext(), oldDbVersion, newDbVersion, new ResultCallback3() {
                                @Override
                                public void onError(Exception e) {
                                    Log.e("DB-update", "db upgrade işlemi sırasında hata");
                                    // runOnUiThread is needed because the callback touches a view
                                    // and may be called off the main thread.
                                    runOnUiThread(() -> upgradeStatus.setText("Versiyon yükseltme sırasında hata!"));
                                }

                                @Override
                                public void onSuccess(String versionInfo) {
                                    // commit writes synchronously, so the cleared flag is stored
                                    // before any UI change. Without this, the next creation would
                                    // read hasUpdate true and run the migration again.
                                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("hasUpdate", false);
                                    editor.commit();

                                    runOnUiThread(() -> {

                                        // versionInfo chooses an extra follow-up. "15" resets and
                                        // reloads the groups. "17" clears each group's cached
                                        // status text and deletes the old notification channels.
                                        // Any other value goes straight to the success display.
                                        if (versionInfo.equals("15")) {
                                            ChatManager.getInstance().getGroupHandler().resetGroups();
                                            ChatManager.getInstance().getGroupHandler().reloadGroups();
                                        } else if (versionInfo.equals("17")) {

                                            // Status text is cleared in memory on every
                                            // conversation the group handler holds.
                                            for (Conversation groupItem : ChatManager.getInstance().getGroupHandler().getGroups()) {
                                                groupItem.setStatusText(null);
                                            }

                                            // Notification channels exist from API 26, so below it
                                            // only the status-text reset happens.
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                                NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
                                                String soundsGroup = "Ses Tonları";
                                                // The group is removed by the same string id used to
                                                // create it; each channel after it is removed by its
                                                // own id.
                                                notificationManager.deleteNotificationChannelGroup(soundsGroup);
                                                notificationManager.deleteNotificationChannel("arrival");
                                                notificationManager.deleteNotificationChannel("calender_event");
                                                notificationManager.deleteNotificationChannel("call_busy");
                                                notificationManager.deleteNotificationChannel("call_new_while_ongoing_call");
                                                notificationManager.deleteNotificationChannel("call_outgoing");

                                                notificationManager.deleteNotificationChannel("chocolate");
                                                notificationManager.deleteNotificationChannel("creme");
                                                notificationManager.deleteNotificationChannel("crystal");
                                                notificationManager.deleteNotificationChannel("ding_dong");
                                                notificationManager.deleteNotificationChannel("door_bell");

                                                notificationManager.deleteNotificationChannel("f1new");
                                                notificationManager.deleteNotificationChannel("happy_tone");
                                                notificationManager.deleteNotificationChannel("harp");
                                                notificationManager.deleteNotificationChannel("highwire");
                                                notificationManager.deleteNotificationChannel("lilac");
                                                notificationManager.deleteNotificationChannel("lotus");
                                                notificationManager.deleteNotificationChannel("lupine");

                                                notificationManager.deleteNotificationChannel("new_mail");
                                                notificationManager.deleteNotificationChannel("new_message");
                                                notificationManager.deleteNotificationChannel("new_sound");
                                                notificationManager.deleteNotificationChannel("whisper");
                                            }
                                        }
                                        // Success display: status text, the OK button and check
                                        // icon become visible, and the progress bar is hidden. The
                                        // progress bar is looked up here because nothing else uses
                                        // it.
                                        upgradeStatus.setText("Versiyon yükseltme başarılı!");
                                        okButton.setVisibility(View.VISIBLE);
                                        iconOk.setVisibility(View.VISIBLE);
                                        ProgressBar progressBar = bubbleLayout.findViewById(R.id.upgrade_progress);
                                        progressBar.setVisibility(View.GONE);
                                    });
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            Log.e("DB-update", "hasUpdate : false");
        }

        try {
            // The timestamp sync runs after the migration has only been posted, so it can start
            // before the migration finishes. Any exception is logged so that the rest of onCreate
            // still runs.
            checkContactChangesByTimestamp();
        } catch (Exception e) {
            Log.d("!!!", "detectContactChangeByTimestamp ERROR: " + e.getMessage());
        }

        // The preferences copy happens only while no key file exists. Once KeyFileHelper reports
        // one, this step is skipped.
        if (!KeyFileHelper.hasKeyFile(getApplicationContext())) {
            Preferences.copySharedPreferences(getApplicationContext());
        }

        // The four calls below run on every creation. The two local helpers catch and log their
        // own exceptions.
        deleteOldCreatedMessages();
        sendPendingAppLogs();
        ChatManager.getInstance().syncGroups();
        // Last step: decides from the stored preference whether to show the rooted-device warning.
        showRootedDeviceAgreementIfNeeded();
    }

    /**
     * Two-step prompt. The first dialog shows the battery_settings choices and a button, but its
     * selection is never read. The second dialog's OK reads the checked row. Row 0 asks the system
     * to exempt the app, or shows a toast if it is already exempt. Any other row opens the
     * optimisation settings list when the app is exempt, or shows a toast when it is not.
     */
    private void showBatteryOptimizationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(YildizTabActivity.this);
        builder.setTitle(R.string.battery_optimization_title);
        builder.setMessage(R.string.battery_optimization_message_yildiz_tab);
        builder.setCancelable(false);
        // Row 0 starts checked. The null listener means a tap only moves the check mark and does
        // not close the dialog.
        builder.setSingleChoiceItems(R.array.battery_settings, 0, null);
        builder.setPositiveButton(R.string.battery_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(YildizTabActivity.this);
                builder2.setTitle(R.string.battery_optimization_title);
                builder2.setCancelable(false);
                builder2.setSingleChoiceItems(R.array.battery_settings, 0, null);
                builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The list belongs to the second dialog, so its checked position is the
                        // choice made there. The first dialog's check mark has no effect.
                        ListView list = ((AlertDialog) dialog).getListView();

                        if (list.getCheckedItemPosition() == 0) {

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                Intent intent = new Intent();
                                String packageName = getApplicationContext().getPackageName();
                                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                                    Toast.makeText(getApplicationContext(), "Pil optimizasyonu kapatıldı", Toast.LENGTH_SHORT).show();
                                } else {
                                    // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs the
                                    // package URI to know which app to exempt.
                                    // FLAG_ACTIVITY_NEW_TASK is set because the application
                                    // context, not the activity, starts the screen.
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + packageName));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                }
                            }
                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                Intent intent = new Intent();
                                String packageName = getApplicationContext().getPackageName();
                                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

                                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                                    // An app already exempt can only be put back under
                                    // optimisation from the system list, so that settings screen
                                    // is opened rather than a direct request.
                                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Pil optimizasyonu açıldı", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    }
                });
                builder2.setNegativeButton(R.string.cancel, null);
                builder2.show();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * SHOW_ROOTED_DEVICE_AGGREEMENT has three states. Empty means not checked yet: RootDetector
     * runs once and stores "1" if rooted (and warns) or "0" otherwise. "1" warns on every call
     * until the user confirms. "0" shows nothing. Example: the first start on a rooted device
     * stores "1" and warns; after confirming, later starts read "0" and stay silent.
     */
    private void showRootedDeviceAgreementIfNeeded() {
        String showWarning = Preferences.getStringPref(getApplicationContext(), "SHOW_ROOTED_DEVICE_AGGREEMENT");
        if (showWarning.equals("")) {
            RootDetector rootDetector = new RootDetector(getApplicationContext());
            if (rootDetector.isRooted()) {
                Preferences.saveStringPref(getApplicationContext(), "SHOW_ROOTED_DEVICE_AGGREEMENT", "1");
                showRootedDeviceWarning();
            } else {
                Preferences.saveStringPref(getApplicationContext(), "SHOW_ROOTED_DEVICE_AGGREEMENT", "0");
            }
        } else if (showWarning.equals("1")) {
            showRootedDeviceWarning();
        }
    }

    /**
     * Returns early while an earlier warning is still visible, so the calls from onCreate and
     * onStart cannot stack two copies.
     */
    private void showRootedDeviceWarning() {
        if (tabDialog != null && tabDialog.isShowing()) {
            return;
        }

        View bubbleLayout = getLayoutInflater().inflate(R.layout.dialog_root_check, null);

        tabDialog = new AlertDialog.Builder(YildizTabActivity.this, R.style.AppTheme_AlertDialogTheme)
                .setTitle("Cihazınız rootlu olabilir")
                .setIcon(R.drawable.ic_attention)
                .setPositiveButton("OKUDUM, ANLADIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming writes "0", so showRootedDeviceAgreementIfNeeded stays silent
                        // until onStart writes "1" again after a new build on a rooted device.
                        Preferences.saveStringPref(getApplicationContext(), "SHOW_ROOTED_DEVICE_AGGREEMENT", "0");
                        dialog.dismiss();
                    }
                })
                .create();

        // The custom view and non-cancelable flag are applied after create() and before show().
        // Only the confirm button closes the dialog.
        tabDialog.setView(bubbleLayout);
        tabDialog.setCancelable(false);
        tabDialog.show();
    }

    /**
     * Uploads log files queued in preferences, and only while a network is connected. Each success
     * removes that entry and saves the shorter list, so entries that fail stay queued for a later
     * start. The error callback leaves the queue unchanged.
     */
    private void sendPendingAppLogs() {
        try {

            if (AbstractNetworkReceiver.isNetworkConnected(getApplicationContext())) {
                ArrayList<SharedFileInfo> sharedFiles = Preferences.getShareLogs(getApplicationContext());
                ListIterator<SharedFileInfo> iterator = sharedFiles.listIterator();

                while (iterator.hasNext()) {
                    SharedFileInfo sharedFile = iterator.next();

                    // One upload per queued entry; they are all started before any result arrives.
                    ChatManager.getInstance().sendSharedFile(sharedFile, new ChatManager.SharedFileCallback() {

                        @Override
                        public void onError(Exception e) {
                            boolean hostError = e instanceof UnknownHostException;
                        }

                        @Override
                        public void onSuccess(SharedFileInfo sharedFileInfo) {
                            // The saved list is rewritten after each success, so the stored queue
                            // shrinks one entry at a time as uploads finish.
                            sharedFiles.remove(sharedFileInfo);
                            Preferences.saveShareLogs(getApplicationContext(), sharedFiles);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.d("!!!", "tryToSendSharedAppLogsToServer HATASI");
            e.printStackTrace();
        }
    }

    /**
     * Deletes temporary forwarded messages older than seven days. The cutoff comes from a -7 day
     * offset and is passed as a decimal millisecond string. Any failure, including no logged user,
     * is only logged.
     */
    private void deleteOldCreatedMessages() {
        try {
            long millis = Clock.getTimeInMillisAfterDays(-7);

            User account = ChatManager.getInstance().getLoggedUser();
            // The database is opened with the logged user's password because it is a SQLCipher
            // database.
            SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
            ChatDatabase.getInstance(this).deleteTempForwardedMessages(db, String.valueOf(millis));

        } catch (Exception e) {
            Log.d("!!!", "deleteOldFCreatedMessages HATASU: " + e.getMessage());
        }
    }

    /**
     * Builds the pager, tabs and FAB. Page indices are fixed: 0 camera, 1 news, 2 calls, 3 chats.
     * The TAB_OPEN_ID extra picks the first page shown.
     */
    private void setupTabs() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        // These extras come with a notification launch. When FROM_HABER_NOTIFICATION is missing or
        // empty, the other news fields keep their empty defaults.
        newsFromNotification = getIntent().getStringExtra("FROM_HABER_NOTIFICATION");
        if (StringUtils.isNotEmpty(newsFromNotification)) {
            newsTitle = getIntent().getStringExtra("FROM_HABER_TITLE_NOTIFICATION");
            newsDescription = getIntent().getStringExtra("FROM_HABER_DESCRIPTION_NOTIFICATION");
            newsId = getIntent().getStringExtra("FROM_HABER_NEWS_ID_NOTIFICATION");
            newsShortId = getIntent().getStringExtra("FROM_HABER_SHORT_ID_NOTIFICATION");
            newsIndex = getIntent().getStringExtra("FROM_HABER_INDX_NOTIFICATION");
            newsBreaking = getIntent().getStringExtra("FROM_HABER_BREAKING_NOTIFICATION");
            newsAudio = getIntent().getStringExtra("FROM_HABER_AUDIO_NOTIFICATION");
        }

        int openIndex = getIntent().getIntExtra("TAB_OPEN_ID", 3); //varsayılan olarak sohbetlerden başla
        // The page listener is added only after setCurrentItem, so onPageSelected never fires for
        // the first page. Opening straight onto calls therefore clears missed-call notifications
        // here instead.
        if (openIndex == 2) {
            CallNotifier.getInstance().clearMissedCallNotifications(getApplicationContext());
        }

        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        revealPager = (RevealViewPager) findViewById(R.id.view_pager);
        // A limit of 3 with four pages keeps every page's fragment alive, so switching tabs does
        // not rebuild them.
        revealPager.setOffscreenPageLimit(3);
        revealPager.setAdapter(adapter);
        revealPager.setCurrentItem(openIndex);
        // Gives the pager the app bar it works with.
        revealPager.setAppBar(appBarLayout);

        revealPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Camera and news lock the screen to portrait, expand the app bar and hide the
                // FAB. Calls and chats allow any orientation.
                if (position == 0) { //kamera
                    YildizTabActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    appBarLayout.setExpanded(true, true);
                    callFab.hide();
                } else if (position == 1) { //haberler
                    YildizTabActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    appBarLayout.setExpanded(true, true);
                    callFab.hide();
                } else if (position == 2) { //aramalar

                    // Each time calls is selected, the FAB becomes a new-call button, the contact
                    // handler closes its options and refreshes history, and missed-call
                    // notifications are cleared.
                    YildizTabActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    callFab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_new_call));
                    callFab.show();

                    ChatManager.getInstance().getContactHandler().closeOptions();
                    ChatManager.getInstance().getContactHandler().refreshHistory();
                    ChatManager.getInstance().getContactHandler().getCallLogCallback().onError((Exception) null);


                    CallNotifier.getInstance().clearMissedCallNotifications(getApplicationContext());
                } else if (position == 3) { //sohbetler
                    // Chats gets the chat icon back on the FAB and turns swiping back on, undoing
                    // any setPagingEnabled(false) from a fragment.
                    YildizTabActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    callFab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_chat_white_48dp));
                    revealPager.setPagingEnabled(true);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The FAB is found after the page listener is registered; the listener only uses it on
        // later page changes.
        callFab = (FloatingActionButton) findViewById(R.id.fab_tab);
        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clicks are routed by the current page. Calls opens CallListActivity. Chats
                // forwards to the ChatActions listener if one is registered. Camera and news do
                // nothing.
                if (YildizTabActivity.this.revealPager.getCurrentItem() == 2) { //Aramalar sekmesi

                    Intent intent = new Intent(YildizTabActivity.this, CallListActivity.class);
                    YildizTabActivity.this.startActivity(intent);

                } else if (YildizTabActivity.this.revealPager.getCurrentItem() == 3) { //sohbetler sekmesi
                    if (ChatActions.getInstance().getFabClickListener() != null)
                        ChatActions.getInstance().getFabClickListener().onNewChat();

                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, four here; the loop below then
        // gives each tab its custom view.
        tabLayout.setupWithViewPager(revealPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Each tab gets a fresh custom_tab view, which setTabSelected, setTabUnselected and
            // the badge code later look into.
            tab.setCustomView(adapter.getTabView(i));
            //ilk iki tabı ağırlıklarını kaldırarak miktar kadar yer kaplarlar. ilk iki tab genişliği wrap yapısına döndürülür.
            if (i == 0 || i == 1) {
                // This cast assumes the TabLayout's first child is the LinearLayout that holds the
                // tab views, with tab i at child i.
                LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                layoutParams.weight = 0;
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                tabView.setLayoutParams(layoutParams);
                // Initial colours assume chats is selected: tabs 0 to 2 get the unselected colour
                // and tab 3 the selected one. Later changes come only through the listener below.
                adapter.setTabUnselected(tab);
            } else if (i == 2) { // aramalar tabı
                adapter.setTabUnselected(tab);
            } else if (i == 3) { // sohbetler tabı
                adapter.setTabSelected(tab);
            }

        }

        // Recolours tabs on every selection change. Reselecting the current tab changes nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                adapter.setTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                adapter.setTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * On every start, fetches all messages for the logged user. The version logic runs only in
     * that callback, so it waits for the fetch to report back.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("YildizTabActivity", "onStart: ");
        final User loggedUser = ChatManager.getInstance().getLoggedUser();

        MessageReceivedHandler.fetchAllMessages(this, loggedUser, null,
                new StringCallback() {
                    @Override
                    public void onResult(String message) {

                        // Two version codes from preferences: the newest one the server reported,
                        // and the one this build last recorded.
                        String newVersionCode = Preferences.getStringPref(getApplicationContext(), "VERSION_CODE_FROM_SERVER_PREF");
                        String currentVersionCode = Preferences.getStringPref(getApplicationContext(), "VERSION_CODE_MEVCUT_SURUM_PREF");

                        // Compares the server code with the built-in 184. For example, a server
                        // value of "185" shows the update prompt; "184" or an empty value does
                        // not.
                        if (StringUtils.isNotEmpty(newVersionCode) && 184 < Integer.parseInt(newVersionCode)) {

                            // The button listener is attached after show(), which replaces
                            // AlertDialog's automatic dismiss. Together with setCancelable(false),
                            // the dialog stays open after the store is opened.
                            new AlertDialog.Builder(YildizTabActivity.this)
                                    .setTitle("Uyarı!")
                                    .setMessage("Uygulamanın yeni bir sürümü vardır. Lütfen güncelleyiniz.")
                                    .setCancelable(false).setIcon(R.drawable.ic_file_download).setNegativeButton("GÜNCELLE", null).show().getButton(DialogInterface.BUTTON_NEGATIVE)
                                    .setOnClickListener(view -> {
                                        final String appPackageName = getPackageName(); // package name of the app
                                        if (DeviceInfo.getManufacturer().toUpperCase().replaceAll("İ", "I").equals("HUAWEI") && !AuthManager.getInstance2().isPlayServicesAvailable(YildizTabActivity.this)) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.huawei.com/#/app/YOUR_APPGALLERY_APP_ID")));
                                        } else {

                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    });

                        }

                        // Runs once per build. The stored code is set to 184 first, so the next
                        // start finds them equal. Example: a stored "183" or empty value triggers
                        // both reports; a stored "184" skips them.
                        if (!String.valueOf(184).equals(currentVersionCode)) {
                            Preferences.saveStringPref(getApplicationContext(), "VERSION_CODE_MEVCUT_SURUM_PREF", String.valueOf(184));


                            String version = String.valueOf(184);
                            // One HttpClient sends both posts below, each to Config's label as the
                            // URL.
                            final HttpClient httpClient = new HttpClient(YildizTabActivity.this.getApplicationContext());

                            String url = Config.getInstance().getLabel();

                            ResponseCallback<String> callback2 = new ResponseCallback<String>() {
                                @Override
                                public void onSuccess(final String message) {
                                    Log.e("!!!", "versionupdate_SUCCESS " + message);
                                    try {
                                        JSONObject json = new JSONObject(message);

                                        if (json.getString("status").equals("200")) { // sonucun içindeki status değeri 200 ise basarılı
                                        }

                                    } catch (JSONException e) {
                                        Log.e("!!!!", "DH_UPDATE_QUERY_JSON_PARSE HATASI " + e.getMessage());
                                    } catch (Exception e) {
                                        Log.e("!!!!", "DB ERROR " + e.getMessage());
                                    }

                                }

                                @Override
                                public void onError(final Exception e) {
                                    Log.d("!!!", "versionupdate ERROR " + e.getMessage());
                                }
                            };

                            // Body of the versionupdate post: task name, the logged user's e-mail,
                            // the values from the user's first-name and last-name getters under
                            // clientid and token, and the version string.
                            HashMap<String, String> myMap = new HashMap<>();
                            myMap.put("task", "versionupdate");
                            myMap.put("eposta", loggedUser.getEmailAddress());
                            myMap.put("clientid", loggedUser.getFirstName());
                            myMap.put("token", loggedUser.getLastName());
                            myMap.put("app_version", version);

                            // The response is only parsed and logged; nothing in this activity
                            // changes on success or error.
                            httpClient.sendPost(callback2, url, myMap);

                            ResponseCallback<String> callback3 = new ResponseCallback<String>() {
                                @Override
                                public void onSuccess(final String message) {
                                    Log.e("!!!", "versionupdate_SUCCESS " + message);
                                    try {
                                        JSONObject json = new JSONObject(message);

                                        if (json.getString("status").equals("200")) { // sonucun içindeki status değeri 200 ise basarılı
                                            Log.i("!!!", "Device bilgileri sunucuya atıldı.");
                                        }

                                    } catch (JSONException e) {
                                        Log.e("!!!!", "DH_UPDATE_QUERY_JSON_PARSE HATASI " + e.getMessage());
                                    } catch (Exception e) {
                                        Log.e("!!!!", "DB ERROR " + e.getMessage());
                                    }

                                }

                                @Override
                                public void onError(final Exception e) {
                                    Log.d("!!!", "versionupdate ERROR " + e.getMessage());
                                }
                            };

                            // The phone_info post repeats the identity fields and adds the SDK
                            // version, manufacturer and model from DeviceInfo. The two posts are
                            // independent and may finish in either order.
                            HashMap<String, String> myMap2 = new HashMap<>();
                            myMap2.put("task", "phone_info");
                            myMap2.put("eposta", loggedUser.getEmailAddress());
                            myMap2.put("clientid", loggedUser.getFirstName());
                            myMap2.put("token", loggedUser.getLastName());
                            myMap2.put("os", DeviceInfo.getSdkVersion());
                            myMap2.put("brand", DeviceInfo.getManufacturer());
                            myMap2.put("model", DeviceInfo.getModel());

                            httpClient.sendPost(callback3, url, myMap2);

                            // After each new build, the rooted warning is switched back on, even
                            // if the user confirmed it before. showRootedDeviceAgreementIfNeeded
                            // then reads "1" and shows it, unless a copy is already visible.
                            RootDetector rootDetector = new RootDetector(getApplicationContext());
                            if (rootDetector.isRooted()) {
                                Preferences.saveStringPref(getApplicationContext(), "SHOW_ROOTED_DEVICE_AGGREEMENT", "1");
                                showRootedDeviceAgreementIfNeeded();
                            }
                        }
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Unregisters the observer from onCreate and nulls it so a second pass does nothing. It then
     * deletes the files in the pictures, sent and documents folders through PhotoFileCreator, on
     * every destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (contactChangeObserver != null) {
            getContentResolver().unregisterContentObserver(contactChangeObserver);
            contactChangeObserver = null;
        }

        PhotoFileCreator.deleteFilesInPictures(ChatManager.getInstance().getContext());
        PhotoFileCreator.deleteSentFolder2();
        PhotoFileCreator.deleteFilesInDocuments(ChatManager.getInstance().getContext());
    }

    /**
     * Lets fragments stop or allow swiping between pages. Selecting chats always turns swiping
     * back on.
     */
    public void setPagingEnabled(Boolean enabled) {
        revealPager.setPagingEnabled(enabled);
    }

    @Override
    public void onIndexedResult(int result, ChatException type) {
        missedCallsCount = result;
        updateMissedCallsBadge(result);
    }

    /**
     * A positive count shows its number on the calls tab's badge, -1 hides the badge, and 0 or any
     * other value leaves it as it was. Example: 3 shows "3"; a later -1 hides it; a 0 after that
     * keeps it hidden.
     */
    private void updateMissedCallsBadge(int missedCalls) {
        final View tab = tabLayout.getTabAt(2).getCustomView();
        TextView callTabBadge = tab.findViewById(R.id.badge_count);
        if (missedCalls > 0) {
            callTabBadge.setText(String.valueOf(missedCalls));
            callTabBadge.setVisibility(View.VISIBLE);
        } else if (missedCalls == -1) {
            callTabBadge.setVisibility(View.GONE);
        }
        tabLayout.getTabAt(2).setCustomView(tab);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key that onCreate reads back.
        outState.putInt("KEY_MISSED_CALLS_COUNT", missedCallsCount);
        super.onSaveInstanceState(outState);
    }

    /**
     * Throttles contact-change notifications: a change is handled only if more than throttleMillis
     * have passed since the last handled one. Because the Handler is null, onChange runs on the
     * thread that delivers the notification, not the main thread.
     */
    class ContactChangeObserver extends ContentObserver {

        private final long throttleMillis;
        /**
         * lastChangeTime is written on each matching change; only lastHandledTime decides the
         * throttle.
         */
        private long lastChangeTime = 0;
        private long lastHandledTime = 0;

        public ContactChangeObserver() {
            super(null);
            // 5000 ms window. Example: changes at T, T+3000 and T+6000 handle T and T+6000. The
            // change at T+3000 is dropped and never replayed.
            this.throttleMillis = 5000;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            try {
                // Only URIs whose string contains "contacts" count. Anything thrown here is caught
                // and logged below.
                if (uri.toString().contains("contacts")) {
                    Log.e("!!!", "onChange with uri. SELFCHANGE: " + selfChange);
                    Log.e("!!!", "Contact uri: " + uri.toString());
                    lastChangeTime = System.currentTimeMillis();

                    // lastHandledTime starts at 0, so the first matching change after registration
                    // is always handled.
                    if (lastChangeTime - lastHandledTime > throttleMillis) {
                        // handle the event
                        detectContactChange2();
                        // The handled time is taken after detectContactChange2 returns, so the
                        // window runs from the end of that call.
                        lastHandledTime = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                Log.e("!!!", "ContactChangeContentObserver onChange error " + e.getMessage());
            }

        }
    }

    /**
     * Compares the address book with CONTACTS_LAST_CHANGED_TIMESTAMP. The first run only stores
     * the current time. Later runs get the contacts changed since then from ContactsLoader as a
     * phone-to-name map. Known phones get their name updated and are dropped from the map; the
     * remaining phones go to the server as phones_detail, and the registered users it returns are
     * added.
     */
    private void checkContactChangesByTimestamp() {
        try {
            if (ContextCompat.checkSelfPermission(YildizTabActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                String lastChangedTimestamp = Preferences.getStringPref(getApplicationContext(), "CONTACTS_LAST_CHANGED_TIMESTAMP");

                // An empty timestamp means there is no baseline yet, so nothing is compared. Every
                // contact that exists now counts as already seen.
                if (!StringUtils.isNotEmpty(lastChangedTimestamp)) {
                    long millis = System.currentTimeMillis();
                    Preferences.saveStringPref(getApplicationContext(), "CONTACTS_LAST_CHANGED_TIMESTAMP", String.valueOf(millis));
                } else {

                    ContactsLoader.fetchContactsSince(this, lastChangedTimestamp, new ContactsLoader.PhoneMapCallback() {
                        @Override
                        public void onPhoneMapLoaded(Map<String, String> phoneMap) {

                            // The baseline moves forward only when the map has entries. A null or
                            // empty map keeps the old timestamp.
                            if (phoneMap != null && phoneMap.size() > 0) {
                                long millis = System.currentTimeMillis();
                                Preferences.saveStringPref(getApplicationContext(), "CONTACTS_LAST_CHANGED_TIMESTAMP", String.valueOf(millis));

                                Iterator<Map.Entry<String, String>> iterator = phoneMap.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, String> entry = iterator.next();
                                    String phone = entry.getKey();
                                    String name = entry.getValue();

                                    // A phone that matches an account is renamed if its
                                    // address-book name differs: in memory, in the local database
                                    // and on a matching conversation. It is then removed from the
                                    // map whether or not the name changed, so only unknown phones
                                    // remain.
                                    User account = ChatManager.getInstance().getMessageSender().findByPhone(phone);
                                    if (account != null) {
                                        // Example: a map {A: Ali, B: Bea}, where A belongs to an
                                        // account named Al, renames that account to Ali and leaves
                                        // only B for the server.
                                        if (!name.equals(account.getContactName())) {
                                            account.setContactName(name);
                                            account.setDisplayName(name);

                                            ChatManager.getInstance().getMessageSender().updateAccount(account);

                                            /** Update local db */
                                            User loggedUser = ChatManager.getInstance().getLoggedUser();
                                            // The local contact row is updated by the account's
                                            // e-mail, opened with the logged user's password like
                                            // the other database writes here.
                                            SQLiteDatabase db = ChatDatabase.getInstance(YildizTabActivity.this).getWritableDatabase(loggedUser.getPassword());
                                            ChatDatabase.getInstance(YildizTabActivity.this).updateContactName(db, account.getEmail(), name);

                                            Conversation groupItem = ChatManager.getInstance().getGroupHandler().findGroup(account.getEmail());
                                            if (groupItem != null) {
                                                groupItem.setContactFullname(name);

                                                // The conversations listener is given the renamed
                                                // conversation with the tag from_contact_change.
                                                ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_contact_change");
                                            }
                                        }
                                        iterator.remove();
                                    }
                                }

                                // Only phones with no account reach the server. If every phone was
                                // known, no request is made.
                                if (phoneMap.size() > 0) {

                                    final HttpClient httpClient = new HttpClient(YildizTabActivity.this.getApplicationContext());
                                    String url = Config.getInstance().getLabel();

                                    final User loggedUser = ChatManager.getInstance().getLoggedUser();

                                    ResponseCallback<String> callback = new ResponseCallback<String>() {
                                        @Override
                                        public void onSuccess(final String message) {

                                            Log.d("!!!", "phonesSyncResponse ONSUCCESS: " + message);
                                            try {

                                                JSONObject json = new JSONObject(message);

                                                // Only a status string of "200" is processed. Each
                                                // entry in data becomes an account and a local
                                                // contact, with its local name taken from phoneMap
                                                // by the phone string the server returns.
                                                if (json.getString("status").equals("200")) { // sonucun içindeki status değeri 200 ise basarılı

                                                    JSONArray array = json.getJSONArray("data");

                                                    for (int i = 0; i < array.length(); i++) { // dizinin içindeki herbir obje dönüyoruz


                                                        JSONObject JSONuserObject = array.getJSONObject(i); // o anki objeyi alıyoruz

                                                        String eposta = JSONuserObject.getString("eposta");
                                                        // The contact row stores the e-mail both as is and
                                                        // encrypted with Crypto.encrypt.
                                                        String epostaSifreli = Crypto.encrypt(eposta);
                                                        String phone = JSONuserObject.getString("phone");
                                                        String status = JSONuserObject.getString("status");
                                                        String name = JSONuserObject.getString("screen_name");
                                                        String pictureLink = JSONuserObject.getString("photo");


                                                        User contact = new UserAccount(name, phone, eposta, pictureLink, status, null, null, null);
                                                        contact.setContactName(phoneMap.get(phone));
                                                        contact.setDisplayName(phoneMap.get(phone));
                                                        ChatManager.getInstance().getMessageSender().addAccount(contact);

                                                        // The database is opened inside the loop, once for
                                                        // each returned user.
                                                        SQLiteDatabase db = ChatDatabase.getInstance(YildizTabActivity.this).getWritableDatabase(loggedUser.getPassword());
                                                        ChatDatabase.getInstance(getApplicationContext()).addContact(db, phone, eposta, epostaSifreli, name, status, phoneMap.get(phone));

                                                        // A conversation found by the new user's e-mail
                                                        // takes the address-book name and is passed to the
                                                        // listener, as in the rename path.
                                                        Conversation groupItem = ChatManager.getInstance().getGroupHandler().findGroup(eposta);
                                                        if (groupItem != null) {
                                                            groupItem.setContactFullname(phoneMap.get(phone));
                                                            ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_contact_change");
                                                        }
                                                    }

                                                }

                                            } catch (JSONException e) {

                                                Log.d("!!!", "PROFILE_UPDATE JSON PARSE HATASI");
                                            } catch (Exception e) {
                                                Log.d("!!!", "phones_sync exception  HATASI:  " + e.getMessage());

                                            }

                                        }

                                        @Override
                                        public void onError(final Exception e) {
                                            Log.d("!!!", "phonesSyncResponse ONERROR: " + e.getStackTrace());
                                        }
                                    };

                                    /*
                                     * Url'e post edilecek parametreler belirtiliyor
                                     */
                                    HashMap<String, String> myMap = new HashMap<>();
                                    myMap.put("task", "phones_detail");
                                    myMap.put("eposta", loggedUser.getEmailAddress());
                                    myMap.put("clientid", loggedUser.getFirstName());
                                    myMap.put("token", loggedUser.getLastName());

                                    // The remaining keys, already stripped of known phones, are
                                    // joined by StringUtils.keysAsString into the phones field.
                                    String postString = StringUtils.keysAsString(phoneMap);

                                    myMap.put("phones", postString);

                                    Log.d("!!!", "MYPOST: " + postString);
                                    // İnternet üzerinden gönderiliyor
                                    httpClient.sendPost(callback, url, myMap);
                                }
                            }

                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.d("@@@", e.getMessage());
        }
    }

    /**
     * Handles one throttled change. It takes the contact returned by
     * ContactsLoader.fetchFirstContact and matches it by exact phone string against the in-memory
     * accounts. A match moves the timestamp and, if the name differs, renames it the way the
     * timestamp scan does. No match posts that single phone as phones_detail so a registered user
     * gets added. A null contact does nothing.
     */
    private void detectContactChange2() {

        Log.e("!!!", "detectContactChange()");

        ContactsLoader.fetchFirstContact(this, new ContactsLoader.FirstContactCallback() {
            @Override
            public void onContactFound(final UserAccount contact) {
                if (contact != null) {
                    List<User> users = ChatManager.getInstance().getMessageSender().getAccounts();

                    User targetAccount = null;
                    // Linear scan; the first account with an equal phone wins.
                    for (int i = 0; i < users.size(); i++) {
                        User account = users.get(i);

                        if (account.getPhone().equals(contact.getPhone())) {
                            targetAccount = account;
                            break;
                        }
                    }

                    if (targetAccount != null) {

                        // The baseline moves only when the contact is known, so an unknown contact
                        // stays newer than the stored timestamp.
                        long millis = System.currentTimeMillis();
                        Preferences.saveStringPref(getApplicationContext(), "CONTACTS_LAST_CHANGED_TIMESTAMP", String.valueOf(millis));

                        // Rename only when the names differ; an equal name leaves the account,
                        // database and conversations untouched.
                        if (!targetAccount.getContactName().equals(contact.getContactName())) {
                            targetAccount.setContactName(contact.getContactName());
                            targetAccount.setDisplayName(contact.getContactName());
                            ChatManager.getInstance().getMessageSender().updateAccount(targetAccount);

                            /** Update local db */
                            User loggedUser = ChatManager.getInstance().getLoggedUser();
                            SQLiteDatabase db = ChatDatabase.getInstance(YildizTabActivity.this).getWritableDatabase(loggedUser.getPassword());
                            ChatDatabase.getInstance(YildizTabActivity.this).updateContactName(db, targetAccount.getEmail(), contact.getContactName());

                            Conversation groupItem = ChatManager.getInstance().getGroupHandler().findGroup(targetAccount.getEmail());
                            if (groupItem != null) {
                                groupItem.setContactFullname(contact.getContactName());

                                ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_contact_change");
                            }
                        }

                    } else { // yeni bir kişi ekleındı
                        // Unknown phone: same request and response handling as the timestamp scan,
                        // but for one phone and with the contact's own name as the local name.
                        final HttpClient httpClient = new HttpClient(YildizTabActivity.this.getApplicationContext());
                        String url = Config.getInstance().getLabel();

                        final User loggedUser = ChatManager.getInstance().getLoggedUser();

                        ResponseCallback<String> callback = new ResponseCallback<String>() {
                            @Override
                            public void onSuccess(final String message) {

                                Log.d("!!!", "phonesSyncResponse ONSUCCESS: " + message);
                                try {

                                    JSONObject json = new JSONObject(message);

                                    if (json.getString("status").equals("200")) { // sonucun içindeki status değeri 200 ise basarılı

                                        JSONArray array = json.getJSONArray("data");

                                        for (int i = 0; i < array.length(); i++) { // dizinin içindeki herbir obje dönüyoruz

                                            JSONObject JSONuserObject = array.getJSONObject(i); // o anki objeyi alıyoruz

                                            String eposta = JSONuserObject.getString("eposta");
                                            String epostaSifreli = Crypto.encrypt(eposta);
                                            String phone = JSONuserObject.getString("phone");
                                            String status = JSONuserObject.getString("status");
                                            String name = JSONuserObject.getString("screen_name");
                                            String pictureLink = JSONuserObject.getString("photo");


                                            User user = new UserAccount(name, phone, eposta, pictureLink, status, null, null, null);
                                            // Every user returned gets the changed contact's name,
                                            // since only one phone was sent.
                                            user.setContactName(contact.getContactName());
                                            user.setDisplayName(contact.getContactName());
                                            ChatManager.getInstance().getMessageSender().addAccount(user);

                                            SQLiteDatabase db = ChatDatabase.getInstance(YildizTabActivity.this).getWritableDatabase(loggedUser.getPassword());
                                            ChatDatabase.getInstance(getApplicationContext()).addContact(db, phone, eposta, epostaSifreli, name, status, contact.getContactName());

                                            Conversation groupItem = ChatManager.getInstance().getGroupHandler().findGroup(eposta);
                                            if (groupItem != null) {
                                                groupItem.setContactFullname(contact.getContactName());
                                                ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_contact_change");
                                            }
                                        }

                                    }

                                } catch (JSONException e) {

                                    Log.d("!!!", "PROFILE_UPDATE JSON PARSE HATASI");
                                } catch (Exception e) {
                                    Log.d("!!!", "phones_sync exception  HATASI:  " + e.getMessage());

                                }

                            }

                            @Override
                            public void onError(final Exception e) {
                                Log.d("!!!", "phonesSyncResponse ONERROR: " + e.getStackTrace());
                            }
                        };

                        /*
                         * Url'e post edilecek parametreler belirtiliyor
                         */
                        HashMap<String, String> myMap = new HashMap<>();
                        myMap.put("task", "phones_detail");
                        myMap.put("eposta", loggedUser.getEmailAddress());
                        myMap.put("clientid", loggedUser.getFirstName());
                        myMap.put("token", loggedUser.getLastName());
                        // Arrays.toString formats the one phone in square brackets, so a phone
                        // 5551234 is sent as "[5551234]".
                        String[] MyArray = {contact.getPhone()};
                        String postString = Arrays.toString(MyArray);
                        myMap.put("phones", postString);

                        Log.d("!!!", "MYPOST: " + postString);
                        // İnternet üzerinden gönderiliyor
                        httpClient.sendPost(callback, url, myMap);
                    }
                }

            }
        });

    }

    /**
     * Handles only the crop request with RESULT_OK. The edited output path is used when
     * is_image_edited is true, otherwise the source path; for example, false with source_path
     * x.jpg sends x.jpg. Anything else goes to the superclass, so results for fragments are still
     * delivered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CROP_REDIRECT_IMAGE && resultCode == RESULT_OK) {

            boolean isImageEdited = data.getBooleanExtra("is_image_edited", false);
            String editedImagePath = data.getStringExtra("output_path");
            String originalImagePath = data.getStringExtra("source_path");
            String selectedImagePath = !isImageEdited ? originalImagePath : editedImagePath;

            Intent intent = new Intent(YildizTabActivity.this, CameraAfterSendActivity.class);
            intent.putExtra("path", selectedImagePath);
            // The chosen path is passed as the path extra to the send screen.
            startActivity(intent);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_tab; returning true makes the menu display.
        getMenuInflater().inflate(R.menu.menu_tab, menu);
        return true;
    }

    /** The main menu opens search, the member picker of a new group, the starred messages of all
     * chats, the own profile and the settings. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_new_group) {
            Intent intent = new Intent(this, ContactListActivity.class);
            intent.putExtra("activityType", ContactsListFragment.ActivityType.CREATE_GROUP);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_starred_messages) {
            startActivity(new Intent(this, StarredMessageActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_profile) {
            startActivity(new Intent(this, ShowAndEditProfileActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, AppSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back from camera, news or calls jumps to chats instead of leaving the activity. Only on
        // chats does back behave as usual. The FAB icon and visibility are reset because the page
        // being left may have hidden or changed them.
        int position = revealPager.getCurrentItem();

        if (position == 0 || position == 1 || position == 2) {
            revealPager.setCurrentItem(3);
            callFab.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_chat_white_48dp));
            callFab.show();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Supplies the four page fragments and how their tabs look. tabTitles sets the page count and
     * the text for pages 2 and 3.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Order matches the pager: camera, kimo, calls, chats. Entries 0 and 1 are never shown as
         * text, since those tabs carry only an icon.
         */
        private final int[] tabTitles = new int[]{R.string.camera, R.string.kimo, R.string.calls, R.string.chats};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return CameraFragment.newInstance();
            } else if (position == 1) {

                if (StringUtils.isNotEmpty(newsFromNotification)) {

                    if (StringUtils.isNotEmpty(newsId)) {
                        // Cancels the notification whose id is newsId.hashCode(). An empty news id
                        // skips the cancel, but the news page still opens with the extras.
                        MessageReceivedHandler.cancelNotification(newsId.hashCode());
                    }

                    // The FAB is hidden here because page 1 never shows it.
                    callFab.hide();
                    return InitPageFragment.newInstance(newsFromNotification, newsTitle, newsDescription, newsId, newsShortId, newsIndex, newsBreaking, newsAudio);
                }

                // Without notification extras, the news page is created with eight empty strings.
                return InitPageFragment.newInstance("", "", "", "", "", "", "", "");


            } else if (position == 2) {

                return CallFragment.newInstance();

            } else {
                // Any position other than 0 to 2 gets the chats page; with a count of four that is
                // only 3.
                return ActionDispatcher.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Four pages, tied to the tabTitles array.
            return tabTitles.length;
        }


        /**
         * Inflates custom_tab for one position. Page 0 gets only a start-relative icon and page 1
         * only a left icon. The others get their title on one line, cut with an ellipsis at the
         * end.
         */
        public View getTabView(int position) {
            View tab = LayoutInflater.from(YildizTabActivity.this).inflate(R.layout.custom_tab, null);
            TextView tabTextView = (TextView) tab.findViewById(R.id.tab_name);

            if (position == 0) {
                tabTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_photo_camera_28dp, 0, 0, 0);
            } else if (position == 1) {
                tabTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_kim_o_logo_28dp, 0, 0, 0);
            } else {
                tabTextView.setText(tabTitles[position]);
                tabTextView.setMaxLines(1);
                tabTextView.setEllipsize(TextUtils.TruncateAt.END);
            }

            return tab;
        }

        /**
         * Colours the tab's text and icons with tabIndicator. API 23 and up tint with
         * setCompoundDrawableTintList; older versions apply a MULTIPLY colour filter to each
         * non-null compound drawable.
         */
        public void setTabSelected(TabLayout.Tab tab) {
            TextView tabTextView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);

            int color = getResources().getColor(R.color.tabIndicator);
            tabTextView.setTextColor(color);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                tabTextView.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            } else {
                Drawable[] drawables = tabTextView.getCompoundDrawables();
                for (Drawable drawable : drawables) {
                    if (drawable != null) {
                        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
        }

        /**
         * Same steps as setTabSelected but with transparent_white, so selected and unselected tabs
         * differ only in colour.
         */
        public void setTabUnselected(TabLayout.Tab tab) {
            TextView tabTextView = (TextView) tab.getCustomView().findViewById(R.id.tab_name);

            int color = getResources().getColor(R.color.transparent_white);
            tabTextView.setTextColor(color);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                tabTextView.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            } else {
                Drawable[] drawables = tabTextView.getCompoundDrawables();
                for (Drawable drawable : drawables) {
                    if (drawable != null) {
                        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                }
            }

        }
    }
}
