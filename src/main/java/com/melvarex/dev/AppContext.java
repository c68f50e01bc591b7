/*
 * Sets up the chat application when its process starts. attachBaseContext runs AppInitializer,
 * then onCreate records the start time, reads a session token from Config, lets the main thread do
 * any work under StrictMode, gives ServiceLocator the application context and calls initChat.
 * initChat restores the session, starts ChatManager when an account exists and registers app-wide
 * link and new-chat listeners. After that, onCreate registers lifecycle trackers and a
 * connectivity receiver, then creates the notification channels and applies the theme.
 * sessionToken must be assigned, and ServiceLocator given its context, before initChat runs,
 * because initChat uses both.
 */
package com.melvarex.dev;

import app.chat.ActivityLifecycleTracker;
import app.chat.AppInitializer;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.ChatActions;
import app.chat.Config;
import app.chat.DarkModeUtils;
import app.chat.LinkClickListener;
import app.chat.OnNewChatListener;
import app.chat.Preferences;
import app.chat.ServiceLocator;
import app.chat.StringUtils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import com.melvarex.dev.connectivity.NetworkReceiver;
import com.melvarex.dev.ui.contacts.activites.ContactListActivity;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import java.util.Calendar;

public class AppContext extends Application implements Configuration.Provider {

    /**
     * Each channel id below is also passed as the channel's visible name. Android keys channels by
     * id, so changing a value creates a separate channel and leaves the old one on devices that
     * already have it.
     */
    public static String outgoingCallChannelId = "Giden Arama";
    public static String incomingCallChannelId = "Gelen Arama";
    public static String missedCallChannelId = "Cevapsız Arama";
    public static String defaultRingtoneChannelId = "Varsayılan Ton";
    public static String directMessageChannelId = "Direkt Mesaj";
    public static String groupMessageChannelId = "Grup Mesaj";
    public static String silentMessageChannelId = "Sessiz Mesaj";
    public static String breakingNewsChannelId = "Son dakika haber";
    public static String newsChannelId = "Haber";
    /**
     * Group ids, also used as the group's visible name. Only the chats and news agency groups are
     * registered in this class.
     */
    public static String chatsGroupId = "Sohbetler";
    public static String ringtonesGroupId = "Ses Tonları";
    public static String callsGroupId = "Görüşmeler";
    public static String newsAgencyGroupId = "Haber Ajans";
    private static final String TAG = "com.melvarex.dev.AppContext";
    /**
     * Sound URIs that point at raw resources packaged under com.melvarex.dev: new_sound for chat,
     * breaking_true and breaking_false for the two news channels.
     */
    public static Uri messageSoundUri = Uri.parse("android.resource://com.melvarex.dev/raw/new_sound");
    public static Uri breakingNewsSoundUri = Uri.parse("android.resource://com.melvarex.dev/raw/breaking_true");
    public static Uri breakingNewsAltSoundUri = Uri.parse("android.resource://com.melvarex.dev/raw/breaking_false");
    /**
     * The system's default notification sound, resolved once when the class loads. It is used by
     * the direct and group message channels.
     */
    public static Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Epoch milliseconds at which onCreate ran. It stays 0 until then.
     */
    public static long startTimeMillis;

    /**
     * Empty until onCreate replaces it with the Config label. initChat passes it to
     * restoreSession, so it must be set first.
     */
    String sessionToken = "";

    /**
     * Temel bağlam eklendikten sonra {@link AppInitializer} çalıştırılır
     *
     * @param base, Sistemin karar verdiği bağlam
     */
    @Override
    protected void attachBaseContext(Context base) {
        // The base context has to be attached by super before AppInitializer receives this
        // Application, or context lookups on it would fail.
        super.attachBaseContext(base);
        AppInitializer.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calendar.getInstance().getTimeInMillis() gives the same value as the current system time
        // in milliseconds.
        startTimeMillis = Calendar.getInstance().getTimeInMillis();
        sessionToken = Config.getInstance().getLabel();

        //! Thread -> iş parçacığı politikasını belirler
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        //! Ana iş parçacığında tüm işlemlere izin verilir
        StrictMode.setThreadPolicy(policy);

        //! Uygulama bağlamı ServiceLocator'a verilir
        ServiceLocator.getInstance().setContext(getApplicationContext());
        Log.d("!!!", "APPCONTEXT onCreate");

        //! Chat uygulamasını başlatır
        initChat();

        //! ActivityLifecycleTracker; uygulama başladığında yaşam döngüsünü takip eden sistem
        ActivityLifecycleTracker activityLifecycleTracker = new ActivityLifecycleTracker();
        // The same tracker gets both activity lifecycle callbacks and component callbacks
        // (configuration and low-memory events).
        registerActivityLifecycleCallbacks(activityLifecycleTracker);
        registerComponentCallbacks(activityLifecycleTracker);

        //! AppLifecycleObserver; Uygulama durumu ön-geri plan durumlarını izler
        AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();
        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after
        // the last one stops, so AppLifecycleObserver sees app-wide rather than per-activity
        // changes.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
        // Connectivity changes reach a receiver that is registered at run time only (API 24+).
        registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Calling createNotificationChannel again with an existing id does not change that
        // channel's sound, vibration or importance on a device where it already exists. Edits to
        // these settings only reach new installs or new ids.
        createCallNotificationChannels();               //! Arama kanalını oluşturur
        createMessageNotificationChannels();            //! Mesaj kanalını oluşturur
        createNewsNotificationChannels();               //! Haber kanallarını oluşturur
        // The theme is applied last, after all channel setup.
        DarkModeUtils.applyTheme();                     //! Temayı uygular
    }

    /**
     * WorkManager starts on first use with this default configuration (the restart and resend
     * workers), since no startup provider initialises it.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Creates the outgoing, incoming and missed call channels. Below API 26 notification channels
     * do not exist, so nothing is done.
     */
    private void createCallNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //! Giden arama kanalını oluşturalım
            NotificationChannel outgoingChannel = new NotificationChannel(outgoingCallChannelId, outgoingCallChannelId, NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_PUBLIC shows the notification's full content on the lock screen.
            outgoingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            //! Gelen arama bildirim kanalı oluşturalım
            NotificationChannel incomingChannel = new NotificationChannel(incomingCallChannelId, incomingCallChannelId, NotificationManager.IMPORTANCE_HIGH);
            incomingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Passing null as the sound makes this channel silent, even though its importance is
            // HIGH.
            incomingChannel.setSound(null, null);

            //! Cevapsız araalar için ayrı bir kanal oluşturalım
            NotificationChannel missedCallChannel = new NotificationChannel(missedCallChannelId, missedCallChannelId, NotificationManager.IMPORTANCE_LOW);
            missedCallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // All three call channels are registered together. None of them is assigned to
            // callsGroupId.
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(outgoingChannel);
            notificationManager.createNotificationChannel(incomingChannel);
            notificationManager.createNotificationChannel(missedCallChannel);
        }
    }

    //! Mesaj kanalını oluşturalım
    private void createMessageNotificationChannels() {
        // Registers the chats group and four message channels inside it. The group is created
        // before the channels that name it with setGroup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            //! Sohbetler için bir grup kanalı oluşturuyoruz
            //! Mesajlar bu altta toplanır
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(chatsGroupId, chatsGroupId));

            // These sonification/notification audio attributes are shared by every sounding
            // message channel.
            AudioAttributes audioAttrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            // Despite its id, this channel plays the app's own messageSoundUri. The direct and
            // group channels below use the system default sound instead.
            NotificationChannel defaultRingtone = new NotificationChannel(defaultRingtoneChannelId, defaultRingtoneChannelId, NotificationManager.IMPORTANCE_HIGH);
            defaultRingtone.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            defaultRingtone.setSound(messageSoundUri, audioAttrs);
            defaultRingtone.enableVibration(true);
            defaultRingtone.setShowBadge(true);
            defaultRingtone.setGroup(chatsGroupId);

            //! Direkt mesaj için bildirim zili
            NotificationChannel directSoundUri = new NotificationChannel(directMessageChannelId, directMessageChannelId, NotificationManager.IMPORTANCE_HIGH);
            directSoundUri.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            directSoundUri.setSound(defaultRingtoneUri, audioAttrs);
            directSoundUri.enableVibration(true);
            directSoundUri.setShowBadge(true);
            directSoundUri.setGroup(chatsGroupId);

            //! Grup mesajı için bildirim zili
            NotificationChannel groupSoundUri = new NotificationChannel(groupMessageChannelId, groupMessageChannelId, NotificationManager.IMPORTANCE_HIGH);
            groupSoundUri.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            groupSoundUri.setSound(defaultRingtoneUri, audioAttrs);
            groupSoundUri.enableVibration(true);
            groupSoundUri.setShowBadge(true);
            groupSoundUri.setGroup(chatsGroupId);


            //! Sessiz mesaj kanalı
            NotificationChannel silentChannel = new NotificationChannel(silentMessageChannelId, silentMessageChannelId, NotificationManager.IMPORTANCE_LOW);
            // IMPORTANCE_LOW with no sound set: messages on this channel make no sound but still
            // show a badge.
            silentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            silentChannel.setShowBadge(true);
            silentChannel.setGroup(chatsGroupId);

            //! Kanallar oluşturulur
            notificationManager.createNotificationChannel(defaultRingtone);
            notificationManager.createNotificationChannel(directSoundUri);
            notificationManager.createNotificationChannel(groupSoundUri);
            notificationManager.createNotificationChannel(silentChannel);
        }
    }


    /**
     * Registers the news agency group and two news channels, each with its own packaged sound.
     * Below API 26 nothing is done.
     */
    private void createNewsNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            //! Haber ajansı için bir grup oluşturuyoruz
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(newsAgencyGroupId, newsAgencyGroupId));

            AudioAttributes audioAttrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            // Breaking news channel: HIGH importance, vibration, and the breaking_true sound.
            NotificationChannel defaultRingtone = new NotificationChannel(breakingNewsChannelId, breakingNewsChannelId, NotificationManager.IMPORTANCE_HIGH);
            defaultRingtone.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            defaultRingtone.setSound(breakingNewsSoundUri, audioAttrs);
            defaultRingtone.enableVibration(true);
            defaultRingtone.setShowBadge(true);

            //! Haber için bildirim kanalı
            NotificationChannel directSoundUri = new NotificationChannel(newsChannelId, newsChannelId, NotificationManager.IMPORTANCE_HIGH);
            directSoundUri.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            directSoundUri.setSound(breakingNewsAltSoundUri, audioAttrs);
            directSoundUri.enableVibration(true);
            directSoundUri.setShowBadge(true);

            //! Kanallar oluşturulur
            notificationManager.createNotificationChannel(defaultRingtone);
            notificationManager.createNotificationChannel(directSoundUri);
        }
    }

    /**
     * Restores the session only when "valid_version" is non-empty. ChatManager starts
     * only if an account is then found, otherwise ready stays unset; the listeners are always added.
     */
    private void initChat() {

        //! Şu anda aktif bir versiyon var ise ...
        if (!Preferences.getStringPref(getApplicationContext(), "valid_version").equals("")) {
            //! Oturum geri yüklenir
            ServiceLocator.getInstance().restoreSession(sessionToken);
        }

        //! Hesap bilgisini almak istediğimizde hesap bilgilerini alıyoruz
        User mainUser = ServiceLocator.getInstance().getSession();

        //! Bu kullanıcı hesap var ise ...
        if (mainUser != null) {
            //! Uygulama yöneticisini yükleyelim
            ChatManager.start(this, mainUser);

            // Reached only after ChatManager.start returns without throwing, for a non-null
            // session user.
            Log.i("!!!", "chat has been initialized with success");

            //! Chat uygulamasını Actions ile çalıştır
            ChatActions.getInstance().setReady(true);
        }
        // The app-wide link and new-chat listeners are added whether or not a user is signed in
        // yet, so a first sign-up in this process gets them too.
        {

            // Handles links tapped in chat. Links with the in-app news prefix open the news tab,
            // and any other text is handed to the system as a URI to view.
            ChatActions.getInstance().addLinkClickListener(new LinkClickListener() {
                @Override
                public void onStringResult(String result) {
                    // Empty results are ignored without opening anything.
                    if (StringUtils.isNotEmpty(result)) {
                        if (result.startsWith("https://ajans/")) {
                            String[] strNewsArr = result.split("ajans/");
                            if (strNewsArr.length < 2) {
                                return;
                            }

                            // FLAG_ACTIVITY_NEW_TASK is needed because the Application context is
                            // not an activity. CLEAR_TOP reuses an existing YildizTabActivity and
                            // removes the activities above it.
                            Intent intent = new Intent(getApplicationContext(), YildizTabActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Extras tell YildizTabActivity to open tab index 1 and carry the
                            // short id parsed from the link.
                            intent.putExtra("TAB_OPEN_ID", 1);
                            intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
                            intent.putExtra("FROM_HABER_NOTIFICATION", "1");
                            intent.putExtra("FROM_HABER_SHORT_ID_NOTIFICATION", strNewsArr[1]);
                            startActivity(intent);
                        } else {
                            // Any other non-empty text is parsed as a URI and offered to whatever
                            // app handles ACTION_VIEW.
                            Uri uri = Uri.parse(result);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                // If no app can view the URI, the exception is logged rather than
                                // crashing the listener.
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.w(TAG, "No activity found to view link", e);
                            }
                        }
                    }
                }
            });

            ChatActions.getInstance().addNewChatListener(new OnNewChatListener() {
                @Override
                public void onNewChat() {

                    User currentUser = null;
                    if (currentUser != null) {
                        ChatActions.getInstance().setCurrentUser(currentUser);
                    } else {
                        // Each new-chat request opens the contact list in a new task, since it is
                        // started from the Application context.
                        Intent intent = new Intent(getApplicationContext(), ContactListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

            });
            Log.i("!!!", "ChatUI has been initialized with success");
        }
        if (mainUser == null) {
            // Without an account ChatManager is not started (the listeners above are still added).
            Log.w("!!!", "chat can't be initialized because chatUser is null");
        }
    }
}
