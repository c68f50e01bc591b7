/*
 * Wraps the NotificationManager channel calls behind API-level checks and keeps an in-memory map
 * from a key to a list of NotificationEntry objects. Each created channel joins the calls group
 * and gets a new id built from a caller-given prefix and the current time. Deleting by the same
 * prefix then removes every channel made under it. The listener callbacks it implements are all
 * empty.
 */
package app.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.melvarex.dev.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationChannelManager implements GroupUpdateListener, ContactListener, GroupNameListener {

    private static NotificationChannelManager instance;
    /**
     * Null below Android 8; every method that uses it checks the version first.
     */
    private NotificationManager notificationManager;
    private Map<String, ArrayList<NotificationEntry>> channelsByGroup;
    private Context context;

    public NotificationChannelManager(Context context) {
        this.context = context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager = context.getSystemService(NotificationManager.class);
        }
        channelsByGroup = new HashMap<>();
    }

    public static NotificationChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationChannelManager(context);
        }
        return instance;
    }

    public List<NotificationChannel> getNotificationChannels() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return notificationManager.getNotificationChannels();
        }
        // Below Android 8 this returns null, not an empty list.
        return null;
    }

    public void createChannel(String groupId,  String text, String soundUri){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            NotificationChannelGroup group = new NotificationChannelGroup(AppContext.callsGroupId, AppContext.callsGroupId);
            notificationManager.createNotificationChannelGroup(group);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // For example, prefix "ring_" at time 1000 gives "ring_1000". A fresh id on each call
            // matters because a channel's sound cannot be changed once it exists.
            String channelId = groupId + System.currentTimeMillis();
            NotificationChannel notificationChannel = new NotificationChannel(channelId, text,
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // soundUri must be non-null, since Uri.parse throws on null.
            notificationChannel.setSound(Uri.parse(soundUri), audioAttributes);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setGroup(AppContext.callsGroupId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void deleteChannelsWithPrefix(String prefix) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            List<NotificationChannel> list = notificationManager.getNotificationChannels();
            for (NotificationChannel notificationChannel : list) {
                if (notificationChannel.getId().startsWith(prefix))
                    notificationManager.deleteNotificationChannel(notificationChannel.getId());
            }
        }
    }

    /**
     * Returns the stored list for the key, creating and storing an empty one on first use, so
     * callers always get a live list they can change.
     */
    public ArrayList<NotificationEntry> getGroupChannels(String channelId){
        if(channelsByGroup.containsKey(channelId)) {
            return channelsByGroup.get(channelId);
        } else {
            ArrayList<NotificationEntry> channels = new ArrayList<>();
            channelsByGroup.put(channelId, channels);
            return channels;
        }
    }

    public void clearChannelGroup(String groupId) {
        ArrayList<NotificationEntry> channels = getGroupChannels(groupId);
        // Empties the list in place and keeps the key mapped; an unknown key gets a new empty
        // entry.
        channels.clear();
    }

    /**
     * All listener callbacks are empty, so registering this object as a listener changes nothing.
     */
    @Override
    public void onGroupUpdated(ChatGroup group, ChatException e) {

    }

    @Override
    public void updateGroupName(String s) {

    }

    @Override
    public void onContactAdded(User user, ChatException e) {

    }

    @Override
    public void onContactRemoved(User user, ChatException e) {

    }

    @Override
    public void onContactChanged(User user, ChatException e) {

    }
}
