/*
 * Posts and cancels the call notifications: an ongoing one for an outgoing call, a heads-up one
 * with accept and reject buttons for an incoming call, and a dismissable missed-call one with a
 * call-back button. Each notification id is the hash of a prefix plus the contact's email address.
 * Outgoing and incoming calls for the same contact therefore share one id and replace each other,
 * while missed calls get a separate id. Every show method builds its notification first and posts
 * it only from the callbacks of an asynchronous avatar load, so nothing appears until that load
 * succeeds or fails. Missed-call ids are kept in a list so they can all be cancelled later.
 */
package app.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.melvarex.dev.AppContext;
import com.melvarex.dev.R;
import com.melvarex.dev.notifications.CallNotificationButtonReceiver;
import com.melvarex.dev.ui.call.IncomingInvitationActivity;
import com.melvarex.dev.ui.call.OutgoingInvitationActivity;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import java.util.ArrayList;
import java.util.List;

public class CallNotifier {
    /**
     * Created on the first getInstance call and reused after that, so the id list lasts as long as
     * the process keeps this class loaded.
     */
    private static CallNotifier instance;
    /**
     * Ids of missed-call notifications posted and not yet removed. Only showMissedCallNotification
     * adds to it, and a repeat miss from the same contact adds the same id again.
     */
    private List<Integer> notificationIds;
    private CallNotifier() {
        notificationIds = new ArrayList<>();
    }

    public static CallNotifier getInstance() {
        if (instance == null) {
            instance = new CallNotifier();
        }
        return instance;
    }
    public void showOutgoingCallNotification(final Context context, final User user, String roomName, String callType, String callHangUpId) {
        // The id depends only on the email address, so "call_" plus a given address hashes to the
        // same int every time. A second outgoing call to that contact replaces the first
        // notification instead of stacking, and an incoming call from them reuses the id.
        String bundleRoomType = "call_" + user.getEmailAddress();
        final int uniqueID = bundleRoomType.hashCode();
        Log.e("CallingNotifications", "sendOutgoingCallNotification: " + uniqueID);
        Intent hangUpIntent = new Intent(context, OutgoingInvitationActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing outgoing-call screen to the front instead
        // of starting another copy on top of it.
        hangUpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent hangUpPendingIntent = PendingIntent.getActivity(context, 0, hangUpIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent callButtonIntent = new Intent(context, CallNotificationButtonReceiver.class);
        callButtonIntent.putExtra("action", "call_hangup");
        callButtonIntent.putExtra("roomName", roomName);
        callButtonIntent.putExtra("callType", callType);
        callButtonIntent.putExtra("callHangUpId", callHangUpId);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every outgoing call reuse one
        // PendingIntent, because extras do not count when matching. Each call overwrites the room,
        // type and hang-up id, so the button always ends the latest call.
        PendingIntent callButtonPendingIntent = PendingIntent.getBroadcast(context, 0, callButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it leaves
        // it in place; it stays until it is cancelled by id.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.outgoingCallChannelId)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle((CharSequence) user.getContactName())
                .setContentText((CharSequence) "Çalıyor...")
                .addAction(R.drawable.ic_call_end, "Aramayı Bitir", callButtonPendingIntent)
                .setContentIntent(hangUpPendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setCategory("msg");

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted only inside these callbacks, so it appears once the picture
        // load finishes, with or without an avatar.
        GlideUtils.loadBitmapInto(context, new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                builder.setLargeIcon(bitmap);
                notificationManager.notify(uniqueID, builder.build());
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // On failure the error drawable, if there is one, becomes the large icon. The
                // notification is posted either way, so a failed avatar load never hides the call.
                super.onLoadFailed(errorDrawable);
                if (errorDrawable != null) {
                    final Bitmap bitmap = ImageUtils.drawableToBitmap(errorDrawable);
                    builder.setLargeIcon(bitmap);
                }

                notificationManager.notify(uniqueID, builder.build());
            }
        }, user.getPictureUrl(), false);
    }

    public void showMissedCallNotification(final Context context, final User user, String callType, String channelType) {
        String bundleRoomType = "missed_call_" + user.getEmailAddress();
        final int uniqueID = bundleRoomType.hashCode();
        // The id is recorded before the image load starts, so clearMissedCallNotifications can
        // cancel it even if posting happens later.
        notificationIds.add(uniqueID);
        Log.e("CallingNotifications", "sendMissedCallNotification: " + uniqueID);
        Intent resultIntent = new Intent(context, YildizTabActivity.class);
        // TAB_OPEN_ID 2 tells the tab activity which tab to open; the MAIN action and LAUNCHER
        // category make the intent look like the app's own launch intent.
        resultIntent.putExtra("TAB_OPEN_ID", 2);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent callButtonIntent = new Intent(context, CallNotificationButtonReceiver.class);
        callButtonIntent.putExtra("action", "call_recall");
        callButtonIntent.putExtra("callType", callType);
        callButtonIntent.putExtra("channelType", channelType);
        callButtonIntent.putExtra("BUNDLE_RECIPIENT", user);
        // The receiver gets the notification id so it can cancel this exact notification when the
        // user calls back.
        callButtonIntent.putExtra("uniqueID", uniqueID);

        // The request code is the notification id, so each contact gets its own PendingIntent.
        // With a shared code, FLAG_UPDATE_CURRENT would overwrite the recipient on every missed
        // call, and every call-back button would dial the last contact.
        PendingIntent callButtonPendingIntent = PendingIntent.getBroadcast(context, uniqueID, callButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String missedCallText = "";
        // callType must be non-null because equals is called on it; any value other than audio or
        // video leaves the text empty.
        if (callType.equals("audio")) {
            missedCallText = "Cevapsız sesli arama";
        } else if (callType.equals("video")) {
            missedCallText = "Cevapsız görüntülü arama";
        }
        // Unlike the outgoing notification, this one is not ongoing and is cancelled on tap, so it
        // can be swiped away or dismissed by opening it.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.missedCallChannelId)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle((CharSequence) user.getContactName())
                .setContentText((CharSequence) missedCallText)
                .addAction(R.drawable.ic_call_start, "Geri Ara", callButtonPendingIntent)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setCategory("msg");

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        GlideUtils.loadBitmapInto(context, new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                builder.setLargeIcon(bitmap);
                notificationManager.notify(uniqueID, builder.build());
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (errorDrawable != null) {
                    final Bitmap bitmap = ImageUtils.drawableToBitmap(errorDrawable);
                    builder.setLargeIcon(bitmap);
                }

                notificationManager.notify(uniqueID, builder.build());
            }
        }, user.getPictureUrl(), false);
    }

    public void showIncomingCallNotification(final Context context, final User user, String roomName, String callType, String channelType) {
        // This is the same id as the outgoing notification for this contact, so an incoming call
        // from someone replaces an outgoing notification to them.
        String bundleRoomType = "call_" + user.getEmailAddress();
        final int uniqueID = bundleRoomType.hashCode();
        Log.e("CallingNotifications", "hangUpCurrentAndAcceptNewCall: " + uniqueID);
        Intent resultIntent = new Intent(context, IncomingInvitationActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent fullActivityIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Intent rejectCallIntent = new Intent(context, CallNotificationButtonReceiver.class);
        rejectCallIntent.putExtra("action", "call_invitation_answer_reject");
        rejectCallIntent.putExtra("roomName", roomName);
        rejectCallIntent.putExtra("callType", callType);
        rejectCallIntent.putExtra("BUNDLE_RECIPIENT", user);
        rejectCallIntent.putExtra("channelType", channelType);

        Intent acceptCallIntent = new Intent(context, CallNotificationButtonReceiver.class);
        acceptCallIntent.putExtra("action", "call_invitation_answer_accept");
        acceptCallIntent.putExtra("roomName", roomName);
        acceptCallIntent.putExtra("callType", callType);
        acceptCallIntent.putExtra("BUNDLE_RECIPIENT", user);
        acceptCallIntent.putExtra("channelType", channelType);

        // Fixed request codes 4 and 5 keep reject and accept apart. The two intents differ only in
        // extras, so with a shared code they would collapse into one PendingIntent carrying the
        // last extras written. Both codes are reused on every incoming call, and their extras are
        // overwritten each time.
        PendingIntent rejectCallButtonPendingIntent = PendingIntent.getBroadcast(context, 4, rejectCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent acceptCallButtonPendingIntent = PendingIntent.getBroadcast(context, 5, acceptCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // A custom collapsed layout wires the same two pending intents to its own buttons and
        // starts with the default avatar.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.call_notification);
        remoteViews.setOnClickPendingIntent(R.id.answer_btn, acceptCallButtonPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.decline_btn, rejectCallButtonPendingIntent);
        remoteViews.setTextViewText(R.id.button_call_incoming_accept, "Bitir ve Kabul Et");
        remoteViews.setTextViewText(R.id.button_call_incoming_reject, "Reddet");
        remoteViews.setTextViewText(R.id.textView_call_incoming_recipient, user.getContactName());
        remoteViews.setImageViewResource(R.id.imageView_call_incoming, R.drawable.default_avatar);
        // Any call type other than audio gets the video label.
        if (callType.equals("audio")) {
            remoteViews.setTextViewText(R.id.textview_call_incoming, "Nova Gelen Sesli Arama...");
        } else {
            remoteViews.setTextViewText(R.id.textview_call_incoming, "Nova Gelen Görüntülü Arama...");
        }


        // Priority 2 is PRIORITY_MAX and defaults 2 is DEFAULT_VIBRATE; from Android 8 the
        // channel's importance and vibration settings take precedence over both.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.incomingCallChannelId)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle((CharSequence) user.getContactName())
                .setContentText((CharSequence) "Gelen Arama...")
                .addAction(R.drawable.ic_call_end, "Reddet", rejectCallButtonPendingIntent)
                .addAction(R.drawable.ic_call_start, "Bitir ve Kabul Et", acceptCallButtonPendingIntent)
                .setContentIntent(fullActivityIntent)
                .setCustomContentView(remoteViews)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(2)
                .setDefaults(2)
                .setCategory("msg");


        PendingIntent fullScreenIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // The full-screen intent, which lets the incoming-call screen open directly on a locked
        // device, is only set on Android 9 and later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setFullScreenIntent(fullScreenIntent, true);
        }

        // Built once before the image load starts; both callbacks post this same instance.
        final Notification notification = builder.build();

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        GlideUtils.loadBitmapInto(context, new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                remoteViews.setImageViewBitmap(R.id.imageView_call_incoming, bitmap);
                builder.setLargeIcon(bitmap);
                notificationManager.notify(uniqueID, notification);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (errorDrawable != null) {
                    final Bitmap bitmap = ImageUtils.drawableToBitmap(errorDrawable);
                    builder.setLargeIcon(bitmap);
                }

                notificationManager.notify(uniqueID, notification);
            }
        }, user.getPictureUrl(), false);
    }

    /**
     * Cancels any notification by id. Removing the id from the list only matters for missed-call
     * ids, and the Integer cast selects remove(Object), so the id value is removed rather than the
     * element at index uniqueID.
     */
    public void removeNotification(Context context, int uniqueID) {
        if (notificationIds.size() > 0) {
            notificationIds.remove((Integer) uniqueID);
        }
        Log.e("CallingNotifications", "removeNotificationById: " + uniqueID);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(uniqueID);
    }
    /**
     * Cancels every tracked missed-call notification, including any the user already dismissed,
     * which the manager treats as a no-op. It then empties the list so the next call starts fresh.
     */
    public void clearMissedCallNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : notificationIds) {
            notificationManager.cancel(id);
        }
        notificationIds.clear();
    }
}
