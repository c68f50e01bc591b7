/*
 * Renders one incoming chat message as a list row. The constructor looks up only the views that
 * belong to the holder's message type. bind() first resets state left over from a previous
 * message, then fills the optional reply preview and dispatches on Message.getType() to one
 * show*Message method. It then draws the shared parts of the row: bubble, unread banner, date,
 * time, star and group sender name. Several Message getters are read here as row state:
 * getRetryCount() equal to 1 means the file is downloaded, getHash() holds the download progress,
 * getWidth() the total size, getDuration() the file size, and getMimeType() the text or JSON body.
 * The download helpers run FileDownloader and write progress into the message, then notify the
 * conversation's message listener with "auto_download_progress" so the row can be redrawn.
 */
package app.chat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bumptech.glide.RequestBuilder;
import com.vanniktech.emoji.EmojiUtils;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.CircularProgressBar;
import com.melvarex.dev.ui.customviews.formatted.FormattedTextView;
import com.melvarex.dev.ui.messages.activities.AddContactActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * View holder for messages from other users. Most type-specific view fields are filled only by the
 * matching constructor branch, so a show method for one type must never run on a holder built for
 * another type. The ChatAdapter passed in is used for message lookup, selection mode and selecting
 * or toggling rows.
 */
class RecipientMessageViewHolder
    extends DocumentMessageHolder {

    /**
     * Adapter callbacks. getActionMode() being non-null means selection mode is on, and clicks
     * then toggle selection instead of opening content.
     */
    private final ChatAdapter listener;
    /**
     * Speed used by the audio player of this row. playAudio loads it from message.getProgress(),
     * and the speed label's click handler advances it through 1, 1.25, 1.5 and 2.
     */
    private float playbackSpeed;
    private final View senderNameCell;
    private final TextView senderNameText;
    private final View forwardBadgeCell;
    private final TextView forwardedText;
    private final View replyCell;
    private final ImageView replyUserBadge;
    private final TextView replyUserText;
    private final TextView replyMessageText;
    private final ImageView replyThumbnail;
    private final TextView dateText;
    private final TextView timeText;
    private final ConstraintLayout messageGroup;
    private final ImageView starredIcon;

    /**
     * Shared by the text, decrypt_error and delete_message_from_all layouts. Every method that
     * writes to it sets its own size, typeface and drawables.
     */
    private FormattedTextView messageText;

    private View textCell;

    private View imageCell;
    private ImageView imagePreview;

    private View audioCell;
    private PlayerView audioPlayerView;
    private ImageView playButton;
    private TextView speedText;
    private ImageView speedImage;

    private View fileCell;
    private ImageView fileIcon;
    private TextView fileTitleText;
    private TextView fileInfoText;

    private View videoCell;
    private ImageView videoPreview;
    private ImageButton videoPlayButton;

    private View pdfCell;
    private ImageView pdfPreview;
    private TextView pdfTitleText;

    private View contactCell;
    private ImageView contactImage;
    private TextView contactName;
    private TextView contactShow;

    private View locationCell;
    private ImageView locationImage;
    private TextView locationText;

    private View unreadCell;

    /**
     * Email address of the logged-in user. It is refreshed on each bind that has a reply and is
     * compared with reply.getSender() to pick the fixed own-name label.
     */
    private String currentUserId;

    /**
     * Link callback from the latest bind() call. showTextMessage reads it when it makes the link
     * spans.
     */
    private LinkClickListener linkCallback;

    /**
     * messageType picks which layout views are looked up. A type with no case below, such as
     * "docx", gets only the shared views. showFileMessage needs the fields that only the "file"
     * case sets.
     */
    RecipientMessageViewHolder(View itemView,
                               ChatAdapter listener,
                               String messageXmppID,
                               String messageType) {
        super(itemView, messageXmppID);

        this.listener = listener;

        dateText = itemView.findViewById(R.id.date);
        timeText = itemView.findViewById(R.id.timestamp);
        messageGroup = itemView.findViewById(R.id.message_group);
        starredIcon = itemView.findViewById(R.id.starred);

        senderNameText = itemView.findViewById(R.id.recipient_sender_display_name);
        forwardedText = itemView.findViewById(R.id.recipient_is_forwarded);
        replyUserBadge = itemView.findViewById(R.id.recipient_reply_user_badge);
        replyUserText = itemView.findViewById(R.id.recipient_reply_user);
        replyMessageText = itemView.findViewById(R.id.recipient_reply_message);
        replyThumbnail = itemView.findViewById(R.id.recipient_reply_thumbnail_image);

        senderNameCell = itemView.findViewById(R.id.cell_sender_name);
        forwardBadgeCell = itemView.findViewById(R.id.cell_forward_badge);
        replyCell = itemView.findViewById(R.id.cell_reply);
        unreadCell = itemView.findViewById(R.id.cell_unread);

        // The view IDs for the type-specific cells are looked up once here. Every other
        // type-specific field stays null for this holder's lifetime.
        switch (messageType) {
            case "text":
                textCell = itemView.findViewById(R.id.cell_text);
                messageText = itemView.findViewById(R.id.message);
                break;

            case "image":
                imageCell = itemView.findViewById(R.id.cell_image);
                imagePreview = itemView.findViewById(R.id.preview);
                break;

            case "audio":
                audioCell = itemView.findViewById(R.id.cell_audio);
                audioPlayerView = itemView.findViewById(R.id.audio_player_view);
                // The player controller is shown at construction time, so the play and speed
                // controls are visible before any audio is attached.
                audioPlayerView.showController();
                playButton = itemView.findViewById(R.id.exo_play);
                speedText = itemView.findViewById(R.id.speed_track);
                speedImage = itemView.findViewById(R.id.image_speed_track);
                break;

            case "video":
                videoCell = itemView.findViewById(R.id.cell_video);
                videoPreview = itemView.findViewById(R.id.video_preview);
                videoPlayButton = itemView.findViewById(R.id.video_play_button);
                fileInfoText = itemView.findViewById(R.id.file_info);
                break;

            case "file":
                fileCell = itemView.findViewById(R.id.cell_file);
                fileIcon = itemView.findViewById(R.id.file_icon);
                fileTitleText = itemView.findViewById(R.id.file_title);
                fileInfoText = itemView.findViewById(R.id.file_info);
                break;

            case "pdf":
                pdfCell = itemView.findViewById(R.id.cell_pdf);
                pdfPreview = itemView.findViewById(R.id.pdf_preview);
                pdfTitleText = itemView.findViewById(R.id.pdf_title);
                fileInfoText = itemView.findViewById(R.id.file_info);
                break;

            case "location":
                locationCell = itemView.findViewById(R.id.cell_location);
                locationImage = itemView.findViewById(R.id.location_image);
                locationText = itemView.findViewById(R.id.location_text);
                break;

            case "contact":
                contactCell = itemView.findViewById(R.id.cell_contact);
                contactImage = itemView.findViewById(R.id.contact_image);
                contactName = itemView.findViewById(R.id.contact_name);
                contactShow = itemView.findViewById(R.id.contact_show);
                break;

            // These two types share the message view but set no textCell. loadTextSizes and
            // showDeletedMessage style messageText completely by themselves.
            case "decrypt_error":
            case "delete_message_from_all":
                messageText = itemView.findViewById(R.id.message);
                break;
        }
    }

    /**
     * Order matters. The reset steps come first, then the reply preview, then the type-specific
     * content, and last the shared chrome. showStarred runs after the deleted-message branch and
     * hides the star again for deleted messages. previousMessage may be null; showDate then shows
     * the date header.
     */
    void bind(Message previousMessage,
              Message message,
              int position,
              LinkClickListener linkCallback,
              StringListener replyCallback,
              CallHandler callHandler) {

        // Stored on the holder because showTextMessage is called without a callback argument and
        // reads this field.
        this.linkCallback = linkCallback;

        // Hidden on every bind. showUnreadCount only turns it back on when the count is positive,
        // so a recycled row does not keep an old banner.
        unreadCell.setVisibility(View.GONE);

        // Undoes the icon, italic style and hidden sender name that the missing-reply and
        // deleted-reply branches set below. Without these resets a later bind of the same holder
        // would still show them.
        replyMessageText.

                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        replyMessageText.

                setTypeface(null, Typeface.NORMAL);

        timeText.setVisibility(View.VISIBLE);

        replyUserText.setVisibility(View.VISIBLE);

        // The forwarded label is restyled on every bind: system text size, a bold italic font and
        // a left forward icon tinted with the deleted-message text color.
        forwardedText.

                setTextSize(TypedValue.COMPLEX_UNIT_PX, getSystemTextSize());

        Typeface app_font = ResourcesCompat.getFont(itemView.getContext(), R.font.helvetica_bold_italic);

        forwardedText.

                setTypeface(app_font);
        forwardedText.

                setCompoundDrawablesWithIntrinsicBounds
                        (R.drawable.ic_forward_dark_24dp, 0, 0, 0);

        // Index 0 of getCompoundDrawables() is the left drawable that was just set. It exists only
        // because of the call above, so the two lines must stay in this order.
        forwardedText.

                getCompoundDrawables()[0]
                .

                        setTint
                                (itemView.getContext().getResources().
                                        getColor(R.color.rowRecipientDeletedMesajText));

        // The forward badge is shown whenever getThumbnailUrl() is non-empty, and hidden
        // otherwise.
        if (StringUtils.isNotEmpty(message.getThumbnailUrl()))
        {
            forwardBadgeCell.setVisibility(View.VISIBLE);
        } else

        {
            forwardBadgeCell.setVisibility(View.GONE);
        }


        // A non-empty getFileName() is used as the ID of the replied-to message. It is passed to
        // findMessage here and to replyCallback when the reply cell is clicked.
        String messageSequenceId = message.getFileName();
        if (StringUtils.isNotEmpty(messageSequenceId))
        {

            // findMessage returns null when the original message is not in the adapter. The
            // preview then shows the not-found text in the default color with no sender name and
            // no thumbnail.
            Message reply = listener.findMessage(messageSequenceId);

            // Cast to GradientDrawable so the badge color can be changed in place. The badge
            // background in the layout must be a shape drawable for this cast to succeed.
            GradientDrawable badgeBackground = (GradientDrawable) replyUserBadge.getBackground();

            if (reply == null) {

                int defaultColor = itemView.getResources().getColor(R.color.defaultNameAndBadgeColor);
                replyMessageText.setText(R.string.message_not_found);
                replyMessageText.setTextColor(defaultColor);
                replyMessageText.setTypeface(replyMessageText.getTypeface(), Typeface.ITALIC);
                replyMessageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_do_not_disturb_recipient, 0, 0, 0);
                replyUserText.setVisibility(View.GONE);
                replyThumbnail.setVisibility(View.GONE);
                badgeBackground.setColor(defaultColor);
            } else {

                // Fetched only when a reply exists, because only the sender comparisons below need
                // it.
                currentUserId = ChatManager.getInstance().getLoggedUser().getEmailAddress();

                // In groups, the reply sender's color comes from the group that
                // reply.getLocation() names. getMemberColor returns a color resource ID that is
                // resolved with ContextCompat before use. Your own replies get a fixed label
                // instead of the full name.
                if (message.isGroup()) {
                    if (reply.getSender().equals(currentUserId)) {

                        int Color = ChatManager.getInstance().getMessageFactory()
                                .getGroup(reply.getLocation())
                                .getMemberColor(reply.getSender());


                        // Retrieve the actual color value
                        int colorCode = ContextCompat.getColor(itemView.getContext(), Color);

                        replyUserText.setText("Siz");
                        replyUserText.setTextColor(colorCode);
                        badgeBackground.setColor(colorCode);

                    } else {
                        int Color = ChatManager.getInstance().getMessageFactory()
                                .getGroup(reply.getLocation())
                                .getMemberColor(reply.getSender());


                        // Retrieve the actual color value
                        int colorCode = ContextCompat.getColor(itemView.getContext(), Color);

                        replyUserText.setText(reply.getSenderFullname());
                        badgeBackground.setColor(colorCode);
                        replyUserText.setTextColor(colorCode);
                    }
                } else {
                    // In direct chats the colors are fixed palette slots: index 0 when you sent
                    // the replied-to message and index 1 when the other person did.
                    if (reply.getSender().equals(currentUserId)) {
                        int colorRes = ColorPalette.getColor(0);
                        int colorCode = itemView.getResources().getColor(colorRes);
                        replyUserText.setText("Siz");
                        replyUserText.setTextColor(colorCode);
                        badgeBackground.setColor(colorCode);
                    } else {
                        int colorRes = ColorPalette.getColor(1);
                        int colorCode = itemView.getResources().getColor(colorRes);
                        replyUserText.setText(reply.getSenderFullname());
                        replyUserText.setTextColor(colorCode);
                        badgeBackground.setColor(colorCode);
                    }
                }
            }

            // Fills the preview body by reply type. The "text" case shows getMimeType(), which
            // holds the message text. A type with no case keeps whatever text and thumbnail the
            // holder had before.
            if (reply != null) {
                switch (reply.getType()) {
                    case "text":
                        replyMessageText.setText(reply.getMimeType());
                        replyThumbnail.setVisibility(View.GONE);
                        break;

                    case "location":
                        replyMessageText.setText("Konum");
                        replyThumbnail.setVisibility(View.VISIBLE);

                        // For location replies, getEncryptionKey() holds the map snapshot bytes. A
                        // null value falls back to the location icon.
                        byte[] snapshot = reply.getEncryptionKey();

                        if (snapshot != null) {
                            // The bytes are Base64-encoded and decoded straight back, so the same
                            // bytes reach Glide. The try block only guards the encode step.
                            String base64Image = "";
                            try {
                                base64Image = Base64.encodeToString(snapshot, Base64.DEFAULT);
                            } catch (Exception ignored) {
                            }
                            byte[] originalBytes = Base64.decode(base64Image, Base64.DEFAULT);

                            RequestBuilder<Bitmap> request = Glide.with(itemView.getContext())
                                    .asBitmap()
                                    .load(originalBytes)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true);

                            // Glide's disk and memory caches are skipped, so every bind decodes
                            // the snapshot again. The result is drawn center-cropped into the
                            // reply thumbnail.
                            request.dontAnimate().into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    replyThumbnail.setImageBitmap(resource);
                                    replyThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeHolder) {
                                }
                            });
                        } else {

                            replyThumbnail.setImageResource(R.drawable.ic_location_24);
                        }
                        break;

                    // Contact replies store a JSON list in getMimeType().
                    // ContactTextFormatter.summarize turns the parsed list into the one-line
                    // preview.
                    case "contact":
                        replyMessageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_small, 0, 0, 0);
                        List<ContactItem> contacts = ContactParser.contactsFromJson(reply.getMimeType());
                        replyMessageText.setText(ContactTextFormatter.summarize(contacts));
                        break;

                    // Document and video replies show the file name from getUrl(). The inner
                    // switch picks the icon; its cases match these outer labels one for one, so
                    // each type listed here gets an icon.
                    case "doc":
                    case "docx":
                    case "xls":
                    case "xla":
                    case "xlsx":
                    case "pdf":
                    case "ppt":
                    case "pptx":
                    case "txt":
                    case "xlt":
                    case "video":
                        replyMessageText.setText(reply.getUrl());
                        replyThumbnail.setVisibility(View.VISIBLE);
                        switch (reply.getType()) {
                            case "pdf":
                                replyThumbnail.setImageResource(R.drawable.ic_pdf_icon);
                                break;
                            case "txt":
                                replyThumbnail.setImageResource(R.drawable.ic_txt_icon);
                                break;
                            case "ppt":
                            case "pptx":
                                replyThumbnail.setImageResource(R.drawable.ic_ppt_icon);
                                break;
                            case "doc":
                            case "docx":
                                replyThumbnail.setImageResource(R.drawable.ic_doc_icon);
                                break;
                            case "xla":
                            case "xls":
                            case "xlt":
                            case "xlsx":
                                replyThumbnail.setImageResource(R.drawable.ic_xls_icon);
                                break;
                            case "video":
                                replyThumbnail.setImageResource(R.drawable.ic_video_icon);
                                break;
                        }

                        break;

                    case "image":
                        replyMessageText.setText("Fotoğraf");

                        // A retry count other than 0 takes the thumbnail from getEncryptionKey()
                        // bytes. A count of 0 decodes the Base64 preview held in getCaption() and
                        // shows the PDF icon drawable as a placeholder while it loads.
                        if (reply.getRetryCount() != 0) {
                            byte[] thumbnailAesKey = reply.getEncryptionKey();
                            String base64Key = "";
                            try {
                                base64Key = Base64.encodeToString(thumbnailAesKey, Base64.DEFAULT);
                            } catch (Exception ignored) {
                            }
                            // The bytes make the same encode and decode round trip as the location
                            // snapshot above, and the try block again only guards the encode step.
                            byte[] thumbnailBytes = Base64.decode(base64Key, Base64.DEFAULT);

                            Glide.with(itemView.getContext())
                                    .asBitmap()
                                    .load(thumbnailBytes)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .dontAnimate()
                                    .into(new CustomTarget<Bitmap>() {
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> imageTransition) {
                                            replyThumbnail.setImageBitmap(bitmap);
                                            replyThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }

                                        public void onLoadCleared(Drawable drawable) {
                                        }
                                    });
                        } else {
                            // getCaption() must be valid Base64 here. Unlike the branch above, the
                            // decode call is not wrapped in a try block.
                            Drawable placeholder = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_pdf_icon);
                            Glide.with(itemView.getContext())
                                    .asBitmap()
                                    .load(Base64.decode(reply.getCaption(), Base64.DEFAULT))
                                    .placeholder(placeholder)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .dontAnimate()
                                    .into(new CustomTarget<Bitmap>() {
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> imageTransition) {
                                            replyThumbnail.setImageBitmap(bitmap);
                                            replyThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }

                                        public void onLoadCleared(Drawable drawable) {
                                        }
                                    });
                        }

                        // The image thumbnail is made visible after both load branches. Glide
                        // delivers the bitmap later through the CustomTarget.
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;

                    case "audio":
                        replyMessageText.setText("Ses kaydı");
                        replyThumbnail.setImageResource(R.drawable.ic_mp3_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;

                    // A reply to a deleted message looks like the not-found case, with black as
                    // the badge color. The sender name and thumbnail are hidden here even though
                    // the sender was set above.
                    case "delete_message_from_all":
                        int defaultColor = itemView.getResources().getColor(R.color.black);
                        replyMessageText.setText(R.string.message_not_found);
                        replyMessageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_do_not_disturb_recipient, 0, 0, 0);
                        replyMessageText.setTypeface(replyMessageText.getTypeface(), Typeface.ITALIC);
                        badgeBackground.setColor(defaultColor);
                        replyThumbnail.setVisibility(View.GONE);
                        replyUserText.setVisibility(View.GONE);
                        break;
                }
            }


            // A click on the reply cell jumps to the original message through replyCallback, using
            // the same getFileName() ID. In selection mode it toggles this row instead.
            replyCell.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {

                    String messageId = message.getFileName();
                    replyCallback.onResult(messageId);

                } else {
                    listener.toggleSelection(message, this);
                }
            });

            replyCell.setVisibility(View.VISIBLE);
        } else {
            replyCell.setVisibility(View.GONE);
        }

        // Picks the body renderer. "rtf" goes to the file view, and "decrypt_error" only shows a
        // warning text. A type with no case leaves the body as the recycled holder had it.
        switch (message.getType()) {
            case "text":
                showTextMessage(message);
                break;

            case "contact":
                showContactMessage(message);
                break;

            case "image":
                showImageMessage(message);
                break;

            case "audio":
                showAudioMessage(message);
                break;

            case "video":
                showVideoMessage(message);
                break;

            case "docx":
            case "xlsx":
            case "pptx":
            case "doc":
            case "rtf":
            case "ppt":
            case "xls":
            case "xlt":
            case "xla":
            case "txt":
                showFileMessage(message);
                break;

            case "pdf":
                showPdfMessage(message);
                break;

            // The star is hidden here and again in showStarred, which forces starred to 0 for this
            // type.
            case "delete_message_from_all":
                showDeletedMessage();
                starredIcon.setVisibility(View.GONE);
                break;


            case "location":
                showLocationMessage(message);
                break;

            case "decrypt_error":
                loadTextSizes();
                break;
        }

        // These chrome steps run for every type, after the body is drawn.
        showBackground();
        showUnreadCount(message,position);
        showDate(previousMessage, message, position);
        showTime(message);
        showStarred(message);
        showSender(message,callHandler);


    }

    /**
     * Shows the decrypt-error warning in messageText: message text size, vertical centering,
     * warning icon and italic style.
     */
    private void loadTextSizes() {
        this.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageTextSize());
        this.messageText.setGravity(Gravity.CENTER_VERTICAL);
        String errorMessage = itemView.getContext().getString(R.string.message_decrypt_error);
        this.messageText.setText(errorMessage);
        this.messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
        this.messageText.setTypeface(null, Typeface.ITALIC);
        // Tags the row with "no_swipe_animation" for code that reads itemView's tag.
        itemView.setTag("no_swipe_animation");
    }

    /**
     * Shows a fixed deleted-message text with a stop icon. The icon tint and text color use the
     * deleted-message color, and the font is bold italic. The icon is tinted right after it is set
     * because getCompoundDrawables()[0] is only non-null once it exists.
     */
    private void showDeletedMessage() {
        this.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageTextSize());

        String errorMessage = " Bu mesaj silindi  ";
        this.messageText.setText(errorMessage);

        this.messageText.setCompoundDrawablesWithIntrinsicBounds
                (R.drawable.ic_do_not_disturb_recipient, 0, 0, 0);

        this.messageText.getCompoundDrawables()[0].setTint(itemView.getContext().getResources().
                getColor(R.color.rowRecipientDeletedMesajText));
        this.messageText.setTextColor(itemView.getContext().getResources().
                getColor(R.color.rowRecipientDeletedMesajText));

        Typeface app_font = ResourcesCompat.getFont(itemView.getContext(), R.font.helvetica_bold_italic);
        this.messageText.setTypeface(app_font);
        itemView.setTag("no_swipe_animation");
    }

    /**
     * Draws the image preview and either a download button with the file size, or a click handler
     * that opens the image. updateDownloadProgress decides whether the button or the progress ring
     * is visible.
     */
    private void showImageMessage(Message message) {
        byte[] originalBytes = null;
        try {
            // A retry count of 0 decodes the Base64 preview in getCaption(). Any other count uses
            // the raw getEncryptionKey() bytes. A decode failure is swallowed and leaves
            // originalBytes null for Glide.
            originalBytes = message.getRetryCount() == 0
                    ? Base64.decode(message.getCaption(), Base64.DEFAULT)
                    : message.getEncryptionKey();

        } catch (Exception ignored) {
        }

        // The request listener returns false in both callbacks, so Glide still delivers the result
        // to the CustomTarget below.
        Glide.with(itemView.getContext())
                .asBitmap()
                .load(originalBytes)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        imagePreview.setImageBitmap(resource);
                        imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

        Button downloadButtonBg = imageCell.findViewById(R.id.file_download_button_bg);
        CircularProgressBar bg_progress = imageCell.findViewById(R.id.file_download_progress_bg);
        updateDownloadProgress(message, bg_progress, downloadButtonBg);

        // Only a retry count of exactly 1 counts as downloaded. For example, a count of 2 loads
        // the preview from getEncryptionKey() but still shows the download button.
        boolean downloaded = message.getRetryCount() == 1;

        if (!downloaded) {

            downloadButtonBg.setText(StringUtils.formatFileSize(message.getDuration()));
            // Outside selection mode the click starts downloadImage and hides the button. Inside
            // selection mode it only toggles the row.
            downloadButtonBg.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    downloadImage(message, message.getType(), downloadButtonBg, bg_progress);
                    downloadButtonBg.setVisibility(View.GONE);

                } else {
                    listener.toggleSelection(message, this);
                }
            });

            itemView.setTag("only_reply_animation");
        } else {
            // The image opens only when the download button is not visible, so a tap during a
            // download does nothing. In selection mode the tap toggles the row.
            imageCell.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    if (downloadButtonBg.getVisibility() != View.VISIBLE)
                        showImage(message);
                } else {
                    listener.toggleSelection(message, this);
                }
            });

            // A null tag clears any "only_reply_animation" tag left from an earlier bind of a
            // message that was not yet downloaded.
            itemView.setTag(null);
        }
    }

    /**
     * Either shows the download group with a download button, or shows the player and attaches the
     * audio through playAudio. The two states are exclusive, based on the same retry count check.
     */
    private void showAudioMessage(Message message) {

        View downloadGroup = audioCell.findViewById(R.id.download_group);
        ImageView downloadButton = audioCell.findViewById(R.id.file_download_button);
        CircularProgressBar progress = audioCell.findViewById(R.id.file_download_progress);
        updateDownloadProgress(message, progress, downloadButton);

        // A count of 1 means the audio is downloaded. After a download finishes, downloadAudio
        // calls playAudio directly, so the player is set up before the row is bound again.
        boolean downloaded = message.getRetryCount() == 1;

        if (!downloaded) {
            downloadGroup.setVisibility(View.VISIBLE);
            audioPlayerView.setVisibility(View.GONE);
            downloadButton.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    downloadAudio(message, message.getType(), downloadButton, progress);
                } else {
                    listener.toggleSelection(message, this);
                }
            });

            itemView.setTag("only_reply_animation");
        } else {
            downloadGroup.setVisibility(View.GONE);
            audioPlayerView.setVisibility(View.VISIBLE);
            playAudio(message);
            itemView.setTag(null);
        }

    }

    /**
     * Shows a document row: an icon for the extension, the file name from getUrl(), download or
     * open handling, and a "size • type" info line. An extension with no icon case keeps the
     * previous icon of the recycled view.
     */
    private void showFileMessage(Message message) {
        switch (message.getType()) {
            case "doc":
            case "docx":
                fileIcon.setImageResource(R.drawable.ic_doc_icon);
                break;

            case "ppt":
            case "pptx":
                fileIcon.setImageResource(R.drawable.ic_ppt_icon);
                break;

            case "rtf":
                fileIcon.setImageResource(R.drawable.ic_rtf_icon);
                break;

            case "txt":
                fileIcon.setImageResource(R.drawable.ic_txt_icon);
                break;

            case "xlsx":
            case "xls":
            case "xlt":
            case "xla":
                fileIcon.setImageResource(R.drawable.ic_xls_icon);
                break;
        }

        // Falls back to the fixed document label when getUrl() is null.
        fileTitleText.setText(message.getUrl() == null ? "Döküman" : message.getUrl());

        ImageView downloadButton = fileCell.findViewById(R.id.file_download_button);
        CircularProgressBar progress = fileCell.findViewById(R.id.file_download_progress);
        updateDownloadProgress(message, progress, downloadButton);

        // Before the download, the button starts downloadFile. After it, a click opens the file
        // with the viewer that matches the extension. "rtf" has an icon but no open case, so
        // clicking a downloaded rtf file does nothing outside selection mode.
        boolean downloaded = message.getRetryCount() == 1;

        if (!downloaded) {
            downloadButton.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    downloadFile(message, message.getType(), downloadButton, progress);
                } else {
                    listener.toggleSelection(message, this);
                }
            });

            itemView.setTag("only_reply_animation");
        } else {
            fileCell.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    switch (message.getType()) {
                        case "doc":
                        case "docx":
                            openWord(message);
                            break;

                        case "ppt":
                        case "pptx":
                            openPresentation(message);
                            break;

                        case "txt":
                            openText(message);
                            break;

                        case "xlsx":
                        case "xls":
                        case "xlt":
                        case "xla":
                            openExcel(message);
                            break;
                    }
                } else
                    listener.toggleSelection(message, this);
            });

            itemView.setTag(null);
        }

        // Builds the info line. For example, if formatFileSize returns "1.2 MB" for a docx file,
        // the text is "1.2 MB • docx". With an empty size only the type is shown.
        StringBuilder builder = new StringBuilder();
        String fileSize = StringUtils.formatFileSize(message.getDuration());

        if (!fileSize.isEmpty()) {
            builder.append(fileSize);
            builder.append(" • ");
        }

        builder.append(message.getType());

        this.fileInfoText.setText(builder.toString());

        // When isEncrypted() is true, getText() is used as a search query. Each case-insensitive
        // match in the file name gets yellow background and black text spans. Pattern.quote makes
        // the query match literally, so characters such as "." or "(" in the query are not read as
        // regex syntax.
        if (message.isEncrypted() && StringUtils.isNotEmpty(message.getUrl())) {
            SpannableStringBuilder lowerCaseBuilder = new SpannableStringBuilder(message.getUrl());
            // The match runs on accent-stripped copies of the query and the name, so "é" in the
            // name matches "e" in the query. The spans are placed at the match offsets in the
            // original name.
            Pattern pattern = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(StringUtils.stripAccents(message.getUrl()));

            while (matcher.find()) {
                lowerCaseBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), 18);
                lowerCaseBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), 18);
            }

            fileTitleText.setText(lowerCaseBuilder);
        }
    }

    /**
     * Draws the video preview from getEncryptionKey() bytes. The info line shows "duration •
     * size", and the play button appears only after download. getPageCount() is passed to
     * formatDuration as the length.
     */
    private void showVideoMessage(Message message) {
        Glide.with(itemView.getContext())
                .asBitmap()
                .load(message.getEncryptionKey())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        videoPreview.setImageBitmap(resource);
                        videoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

        // For example, a page count of 0 and a non-empty size give just the size. A positive count
        // with an empty size leaves the line ending in " • ".
        StringBuilder builder = new StringBuilder();
        int pageCount = message.getPageCount();
        if (pageCount > 0) {
            builder.append(formatDuration(pageCount));
            builder.append(" • ");
        }

        String fileSize = StringUtils.formatFileSize(message.getDuration());
        if (!fileSize.isEmpty())
            builder.append(fileSize);

        this.fileInfoText.setText(builder.toString());

        Button downloadButtonBg = videoCell.findViewById(R.id.file_download_button_bg);
        CircularProgressBar bg_progress = videoCell.findViewById(R.id.file_download_progress_bg);
        updateDownloadProgress(message, bg_progress, downloadButtonBg);

        boolean downloaded = message.getRetryCount() == 1;

        // Before download, the play button is hidden and the download button shows the size. The
        // download uses downloadFile, which hides the button and shows the progress ring.
        if (!downloaded) {
            videoPlayButton.setVisibility(View.GONE);
            downloadButtonBg.setText(StringUtils.formatFileSize(message.getDuration()));
            downloadButtonBg.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    downloadFile(message, message.getType(), downloadButtonBg, bg_progress);
                } else {
                    listener.toggleSelection(message, this);
                }
            });

            itemView.setTag("only_reply_animation");
        } else {
            videoPlayButton.setVisibility(View.VISIBLE);
            // One listener is shared by the play button and the whole cell. It uses an anonymous
            // class, so RecipientMessageViewHolder.this is needed to pass the holder instead of
            // the listener object.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener.getActionMode() == null) {
                        showImage(message);
                    } else {
                        listener.toggleSelection(message, RecipientMessageViewHolder.this);
                    }
                }
            };

            videoPlayButton.setOnClickListener(clickListener);
            videoCell.setOnClickListener(clickListener);

            itemView.setTag(null);
        }
    }

    /**
     * Shows a PDF preview from the Base64 image in getCaption(), the file name, download or open
     * handling, and a "pages • size" info line.
     */
    private void showPdfMessage(Message message) {
        String caption = message.getCaption();
        // A null caption loads null into Glide. A non-null caption must be valid Base64, because
        // this decode is not wrapped in a try block.
        byte[] previewBytes = caption != null ? Base64.decode(caption, Base64.DEFAULT) : null;

        RequestBuilder<Bitmap> request = Glide.with(itemView.getContext())
                .asBitmap()
                .load(previewBytes)
                .transform(new AlignedFitTransformation(itemView.getContext(), 1.0F, 0.0F))
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // After the transformation, the bitmap is scaled to fit 600 by 600 pixels by
        // ImageUtils.scaleBitmapToFit before it is shown center-cropped.
        request.skipMemoryCache(true).dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> imageTransition) {
                        Bitmap newBitmap = ImageUtils.scaleBitmapToFit(bitmap, 600, 600);
                        pdfPreview.setImageBitmap(newBitmap);
                        pdfPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    public void onLoadCleared(Drawable drawable) {
                    }
                });

        pdfTitleText.setText(message.getUrl() == null ? "Döküman" : message.getUrl());

        Button downloadButtonBg = pdfCell.findViewById(R.id.file_download_button_bg);
        CircularProgressBar bg_progress = pdfCell.findViewById(R.id.file_download_progress_bg);
        updateDownloadProgress(message, bg_progress, downloadButtonBg);

        // The PDF download goes through downloadImage, because the download control here is a
        // Button. A downloaded PDF opens with openPdf when its cell is clicked.
        boolean downloaded = message.getRetryCount() == 1;
        if (!downloaded) {
            downloadButtonBg.setText(StringUtils.formatFileSize(message.getDuration()));
            downloadButtonBg.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    downloadImage(message, message.getType(), downloadButtonBg, bg_progress);
                } else {
                    listener.toggleSelection(message, this);
                }
            });

            itemView.setTag("only_reply_animation");
        } else {
            pdfCell.setOnClickListener(view -> {
                if (listener.getActionMode() == null) {
                    openPdf(message);
                } else {
                    listener.toggleSelection(message, this);
                }
            });

            itemView.setTag(null);
        }

        // For example, 12 pages and a size of "300 KB" give "12 sayfa • 300 KB". When the page
        // count is 0, the page part is left out.
        StringBuilder builder = new StringBuilder();
        int pageCount = message.getPageCount();
        if (pageCount > 0) {
            builder.append(pageCount);
            builder.append(" sayfa");
            builder.append(" • ");
        }

        String fileSize = StringUtils.formatFileSize(message.getDuration());
        if (!fileSize.isEmpty())
            builder.append(fileSize);

        this.fileInfoText.setText(builder.toString());

        if (message.isEncrypted() && StringUtils.isNotEmpty(message.getUrl())) {
            SpannableStringBuilder lowerCaseBuilder = new SpannableStringBuilder(message.getUrl());
            Pattern pattern = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(StringUtils.stripAccents(message.getUrl()));

            while (matcher.find()) {
                lowerCaseBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), 18);
                lowerCaseBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), 18);
            }

            pdfTitleText.setText(lowerCaseBuilder);
        }
    }

    /**
     * Styles the shared messageText for plain text, highlights search matches, adds link spans and
     * sets the bubble width. Every style is set again here because the same view may have shown a
     * deleted or error message before.
     */
    private void showTextMessage(Message message) {
        this.messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        this.messageText.setTextColor(itemView.getContext().getResources().getColor(R.color.rowRecipientText));
        this.messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageTextSize());
        this.messageText.setEmojiSize((int) getEmojiTextSize());

        // A message made of exactly one emoji draws it 1.7 times larger. For example, an emoji
        // size of 40 px becomes 68 px. Two or more emojis keep the normal size set just above.
        if (EmojiUtils.isOnlyEmojis(message.getMimeType())) {
            int emojiCount = EmojiUtils.emojisCount(message.getMimeType());

            if (emojiCount == 1)
                this.messageText.setEmojiSize((int) (getEmojiTextSize() * 1.7));
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(message.getMimeType());

        // Search-match highlighting, as in showFileMessage, is applied to the message text. It
        // runs before linkifyText so both kinds of span end up on the same builder.
        if (message.isEncrypted()) {
            Pattern pattern = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(StringUtils.stripAccents(builder.toString()));

            while (matcher.find()) {
                builder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), 18);
                builder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), 18);
            }
        }

        // linkifyText also calls setText, so the text is only put into the view here.
        linkifyText(this.messageText, builder, linkCallback);

        // A normal tap does nothing so link spans get the tap. In selection mode a tap toggles the
        // row. A long press always selects the row.
        this.messageText.setOnClickListener(view -> {
            if (listener.getActionMode() != null)
                listener.toggleSelection(message, this);
        });

        this.messageText.setOnLongClickListener(view -> {
            listener.selectMessage(message, this);
            return true;
        });

        // With a reply preview present, short texts get a fixed width so the bubble does not
        // shrink below the reply preview. Texts of 25 or more characters, and messages without a
        // reply, wrap their content.
        if (StringUtils.isNotEmpty(message.getFileName())) {
            if (message.getMimeType().length() >= 25) {
                messageText.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            } else {
                // 160 dp in pixels, rounded by adding 0.5 before truncation. At density 2.0 this
                // is 320.5, which becomes 320 px.
                int px = (int) (80 * 2 * itemView.getContext().getResources().getDisplayMetrics().density + 0.5f);
                messageText.getLayoutParams().width = px;
            }
        } else {
            messageText.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        }

    }

    /**
     * Adds a LinkSpan over each URL match in body, sets body as the view's text, and makes the
     * spans clickable through LinkMovementMethod. The callback is handed to each span.
     */
    void linkifyText(TextView view,
                     SpannableStringBuilder body,
                     LinkClickListener callback) {

        String[] linkRegexes = {
                "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"};

        for (String regex : linkRegexes) {
            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            Matcher tagMatcher = p.matcher(body.toString());

            while (tagMatcher.find()) {
                int start = tagMatcher.start();
                int end = tagMatcher.end();

                // Each span keeps its own copy of the matched URL. SPAN_EXCLUSIVE_EXCLUSIVE keeps
                // the span from growing when text is inserted at its edges.
                LinkSpan link = new LinkSpan(callback);
                link.link = body.toString().substring(start, end);

                body.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        view.setText(body);
        view.setLinkTextColor(itemView.getContext().getResources().getColor(R.color.textLink));
        view.setLinksClickable(true);
        // LinkMovementMethod sends taps on spans to their onClick.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod makes the TextView focusable. Focus is turned off again afterward.
        view.setFocusable(false);
    }

    /**
     * Shows the summary of the JSON contact list from getMimeType(). The first contact's account
     * name is used as the key for loading the photo.
     */
    private void showContactMessage(Message message) {
        List<ContactItem> contacts = ContactParser.contactsFromJson(message.getMimeType());
        contactName.setText(ContactTextFormatter.summarize(contacts));
        String contactNumber = "";
        // An empty or null contact list throws here. The exception is swallowed, so contactNumber
        // keeps its initial value.
        try {
            contactNumber = contacts.get(0).getAccountName();
        } catch (Exception e) {

        }
        GlideUtils.loadImageRemoteCached(itemView.getContext(), contactImage, contactNumber, false);
        contactShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button opens AddContactActivity with the raw contact JSON in the "json"
                // extra.
                Intent intent = new Intent(itemView.getContext(), AddContactActivity.class);
                intent.putExtra("json", message.getMimeType());
                itemView.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Parses the location JSON from getMimeType(), draws the map snapshot from getEncryptionKey()
     * bytes, shows the optional "info" text with search highlighting, and opens the map on click
     * when both coordinates are present.
     */
    private void showLocationMessage(Message message) {
        Type mapType = new TypeToken<HashMap<String, Object>>() {
        }.getType();

        Gson gson = new Gson();
        // Gson maps the JSON into a HashMap<String, Object>. "info", "latitude" and "longitude"
        // are cast to String below, so they must be JSON strings. Gson gives a JSON number as
        // Double, and the casts would then throw.
        Map<String, Object> locationMap = gson.fromJson(message.getMimeType(), mapType);

        byte[] mapImagePreview = message.getEncryptionKey();

        Glide.with(itemView.getContext())
                .asBitmap()
                .load(mapImagePreview)
                .listener(new RequestListener<Bitmap>() {
                    // On a failed load the map error drawable is shown. Returning false still lets
                    // Glide tell the target, which does nothing on failure.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        locationImage.setImageDrawable(ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.ic_map_error_light, null));
                        locationImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        locationImage.setImageBitmap(resource);
                        locationImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

        // A null map, which Gson returns for empty input, leaves the info text and click handler
        // from the previous bind.
        if (locationMap != null) {
            String info = locationMap.containsKey("info") ? (String) locationMap.get("info") : "";

            this.locationText.setText(info);
            if (StringUtils.isNotEmpty(info)) {
                locationText.setVisibility(View.VISIBLE);

                if (message.isEncrypted()) {
                    SpannableStringBuilder lowerCaseBuilder = new SpannableStringBuilder(info);
                    Pattern pattern = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(StringUtils.stripAccents(info));

                    while (matcher.find()) {
                        lowerCaseBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), 18);
                        lowerCaseBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), 18);
                    }

                    locationText.setText(lowerCaseBuilder);
                }
            } else {
                locationText.setVisibility(View.GONE);
            }


            // The map click handler is set only when both coordinates are present and non-empty.
            // In selection mode the click toggles the row instead.
            if (locationMap.containsKey("latitude") && locationMap.containsKey("longitude")) {

                String latitude = (String) locationMap.get("latitude");
                String longitude = (String) locationMap.get("longitude");

                if (StringUtils.isNotEmpty(latitude) && StringUtils.isNotEmpty(longitude)) {
                    locationCell.setOnClickListener(view -> {
                        if (listener.getActionMode() == null)
                            ChatActions.getInstance().openMap(latitude, longitude, info);
                        else
                            listener.toggleSelection(message, this);
                    });
                }
            }
        }
    }

    /**
     * Shows the send time in 24-hour "HH:mm" form.
     */
    private void showTime(Message message) {
        this.timeText.setText(Clock.formatDate(message.getTimestamp(), "HH:mm"));
    }

    /**
     * getErrorCode() equal to 1 marks the message as starred. Deleted messages are forced to 0, so
     * they never show the star.
     */
    private void showStarred(Message message) {
        int starred = message.getErrorCode();
        if (message.getType().equals("delete_message_from_all")) {
            starredIcon.setVisibility(View.GONE);
            starred = 0;
        }
        if (starred == 1) {
            starredIcon.setVisibility(View.VISIBLE);
        } else {
            starredIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the download button and the progress ring. After download both are hidden.
     * Before download with no progress value (getHash() is null), only the button shows. Otherwise
     * only the ring shows, filled to the percentage of getHash() over getWidth().
     */
    private void updateDownloadProgress(Message message, CircularProgressBar progress, View button) {
        boolean downloaded = message.getRetryCount() == 1;

        if (downloaded) {
            progress.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        } else {
            Log.i("%%%", "setDownloadProgressValue: PROGRESS VAL: " + message.getHash());
            if (message.getHash() == null) {
                progress.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);

                // For example, a progress of "250" with a total of 1000 gives 250 * 100 / 1000 =
                // 25 percent. Integer division rounds down, so 333 gives 33. The product is an
                // int, so it is exact only while the value is at most 21,474,836.
                int totalSize = message.getWidth();
                String progressText = message.getHash();

                try {
                    int value = Integer.parseInt(progressText);

                    // A total of 0 or less skips the percentage and leaves the ring at its last
                    // value. A progress text that is not a number is caught and ignored in the
                    // same way.
                    if (totalSize > 0) {
                        progress.setProgress(value * 100 / totalSize);

                        // When the progress reaches the total, the ring is hidden even though the
                        // retry count has not yet marked the message as downloaded.
                        if (value == totalSize)
                            progress.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * this method shows the date, unless the  previous message was sent the same day.
     */
    private void showDate(final Message previousMessage,
                          final Message message,
                          final int position) {

        // The date header uses the system text size, the same size as the forwarded label.
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSystemTextSize());

        Date someDate = null;
        Date date = null;

        if (previousMessage != null)
            someDate = new Date(previousMessage.getTimestamp());

        date = new Date(message.getTimestamp());

        if (Clock.isToday(message.getTimestamp()))
            dateText.setText(itemView.getContext().getString(R.string.today));
        else
            dateText.setText(Clock.formatChatDate(itemView.getContext(), message.getTimestamp()));

        // The header is shown on the first row and whenever Clock.getDayName gives different
        // strings for this message and the previous one. For example, two messages with the same
        // day name hide the header on the second one.
        if (someDate != null && position > 0) {
            String day1 = Clock.getDayName(date);
            String day2 = Clock.getDayName(someDate);

            if (day1.equals(day2))
                dateText.setVisibility(View.GONE);
            else
                dateText.setVisibility(View.VISIBLE);

        } else {
            dateText.setVisibility(View.VISIBLE);
        }

        // A "securityinfo" message just before this one always forces the date header to show,
        // even after the same-day check above.
        if (previousMessage != null && previousMessage.getType().equals("securityinfo"))
            dateText.setVisibility(View.VISIBLE);

    }

    /**
     * Tints the recipient bubble drawable with the recipient background color and sets it on the
     * message group.
     */
    private void showBackground() {
        Drawable background = ImageUtils.tintDrawable(itemView.getContext(),
                R.color.rowRecipientBackground,
                R.drawable.balloon_recipient);

        messageGroup.setBackground(background);
    }

    /**
     * Runs for group messages only. It shows the sender name in the member's color, and a tap on
     * the name opens a dialog to add, message or call the sender.
     */
    private void showSender(Message message, CallHandler callHandler) {

        if (message.isGroup()) {

            String fullname = "";

            // Falls back to getConversationId() when the full name is empty. In groups,
            // getConversationId() is the sender's ID, and the member color and user lookup below
            // use it too.
            if (StringUtils.isNotEmpty(message.getSenderFullname()))
                fullname = message.getSenderFullname();
            else
                fullname = message.getConversationId();

            this.senderNameText.setText(fullname);
            String label = fullname;

            // getLocation() is used as the group ID. getGroup must return a group for it, because
            // getMemberColor is called on the result with no null check.
            int Color = ChatManager.getInstance().getMessageFactory()
                    .getGroup(message.getLocation())
                    .getMemberColor(message.getConversationId());

            this.senderNameText.setTextColor(itemView.getResources().getColor(Color));

            this.senderNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                    // The options list is built on each tap. The add option appears only when
                    // findUser returns null, so list positions shift. The handler below matches by
                    // text prefix instead of by index for that reason.
                    List<String> options = new ArrayList<>();

                    User account = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId());
                    if (account == null) {
                        account = new UserAccount(message.getConversationId());

                        options.add("Kişilere ekle " + label);
                    }

                    options.add("Mesaj " + label);
                    options.add("Sesli arama " + label);
                    options.add("Görüntülü arama " + label);

                    User finalAccount = account;
                    builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each option maps to one action: adding opens the contact form,
                            // messaging opens the chat, and the two call options start an audio or
                            // video call through updateContactNumber.
                            if (options.get(which).startsWith("Kişilere ekle "))
                                addContact(finalAccount);
                            else if (options.get(which).startsWith("Mesaj "))
                                ChatActions.getInstance().openChat(finalAccount);
                            else if (options.get(which).startsWith("Sesli arama "))
                                updateContactNumber(finalAccount, "audio", callHandler);
                            else if (options.get(which).startsWith("Görüntülü arama "))
                                updateContactNumber(finalAccount, "video", callHandler);

                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

            this.senderNameCell.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the user's profile with fetchWhois, then opens the system insert-contact screen
     * with the phone number filled in. Errors are ignored.
     */
    private void addContact(User account) {
        ChatManager.getInstance().fetchWhois(account.getEmailAddress(), new ChatManager.WhoisCallback() {
            @Override
            public void onSuccess(User contact) {
                String countryPrefix = "+";
                String contactPhone = contact.getPhone();
                // The phone number must be non-empty, because substring(0, 1) throws on an empty
                // string. A number without a leading "+" gets one, so "905..." becomes "+905...".
                String firstCharacter = contactPhone.substring(0, 1);

                if (!firstCharacter.equals(countryPrefix))
                    contactPhone = countryPrefix + contact.getPhone();

                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone);
                itemView.getContext().startActivity(intent);
            }

            @Override
            public void onError(Exception exception) {
            }
        });
    }

    /**
     * Fetches the user's profile, then their key, stores the key as the account alias, and only
     * then starts a "direct" call of the given type. Errors at either step are ignored, and no
     * call starts.
     */
    private void updateContactNumber(final User account, final String messageType, CallHandler callHandler) {
        ChatManager.getInstance().fetchWhois(account.getEmail(), new ChatManager.WhoisCallback() {
            @Override
            public void onSuccess(User contact) {
                // The call is started from inside the key callback, so startCall sees the alias
                // that was just set.
                ChatManager.getInstance().fetchRecipientKey(contact, new KeyCallback() {
                    public void onSuccess(String key) {
                        account.setAlias(key);
                        if (callHandler != null)
                            callHandler.startCall(account, messageType, "direct");
                    }

                    public void onError(Exception exception) {
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
            }
        });
    }

    /**
     * getSequence() is read as the number of unread messages. A positive count shows the banner
     * with that number. Otherwise the banner stays hidden from the start of bind().
     */
    private void showUnreadCount(Message message, int position) {

        int count = message.getSequence();
        Log.e("%%%%", "mesaj:" + count);
        if (count > 0) {
            TextView countText = unreadCell.findViewById(R.id.count);
            String unreadMessageCount = "";
                unreadMessageCount = count + " OKUNMAMIŞ MESAJ";

            countText.setText(unreadMessageCount);
            unreadCell.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Starts a download for file and video rows. The button is swapped for the progress ring right
     * away. Progress is written into getHash() and pushed to the conversation listener, and an
     * error clears the progress and brings the button back.
     */
    private void downloadFile(Message message, String type, View downloadButton, CircularProgressBar progress) {
        Context context = itemView.getContext();

        // The button is hidden before the download starts, so it cannot be tapped twice while the
        // ring is visible.
        downloadButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        FileDownloader downloader = new FileDownloader(context, message, type, message.getWidth(), message.getId(), new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(String result, Message downloadedMessage) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(int status, Exception exception) {
                int fileExistsCode = 51;
                if (status == fileExistsCode)
                    Toast.makeText(itemView.getContext(), "Dosya telefondan yada sunucudan silinmiş olabilir", Toast.LENGTH_LONG).show();

                // A null hash makes updateDownloadProgress show the download button again on the
                // next bind. A status equal to fileExistsCode also shows a toast.
                message.setHash(null);
                progress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int progress, int maxProgress) {
                if (maxProgress > 0) {
                    // The progress is stored as a string in getHash(), the same field
                    // updateDownloadProgress parses and divides by getWidth(). Updates with a
                    // maxProgress of 0 or less are dropped.
                    message.setHash(String.valueOf(progress));

                    // Direct messages are keyed by conversation ID and others by getLocation().
                    // The update is sent only if that conversation and its message listener exist.
                    String conversationId = message.getChannelType().equals("direct")
                            ? message.getConversationId()
                            : message.getLocation();

                    ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(conversationId);
                    if (conversation != null && conversation.getMessageListener() != null)
                        conversation.getMessageListener().onMessageUpdated(message, "auto_download_progress");
                }
            }
        });

        // Starts the FileDownloader, which calls back through the DownloadListener above.
        downloader.execute(0);
    }

    /**
     * Same flow as downloadFile, except the download button is not hidden here, and a finished
     * download attaches the audio right away by calling playAudio.
     */
    private void downloadAudio(Message message, String type, ImageView downloadButton, CircularProgressBar progress) {
        Context context = itemView.getContext();
        progress.setVisibility(View.VISIBLE);

        FileDownloader downloader = new FileDownloader(context, message, type, message.getWidth(), message.getId(), new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(String result, Message downloadedMessage) {
                // playAudio attaches the player and sets the play and speed handlers on this
                // holder's views, so the row can play without being bound again.
                playAudio(message);
            }

            @Override
            public void onError(int status, Exception exception) {
                int fileExistsCode = 51;
                if (status == fileExistsCode)
                    Toast.makeText(itemView.getContext(), "Ses telefondan yada sunucudan silinmiş olabilir", Toast.LENGTH_LONG).show();

                message.setHash(null);
                progress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int progress, int maxProgress) {
                if (maxProgress > 0) {
                    message.setHash(String.valueOf(progress));

                    String conversationId = message.getChannelType().equals("direct")
                            ? message.getConversationId()
                            : message.getLocation();

                    ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(conversationId);
                    if (conversation != null && conversation.getMessageListener() != null)
                        conversation.getMessageListener().onMessageUpdated(message, "auto_download_progress");
                }
            }
        });

        downloader.execute(0);
    }

    /**
     * Same flow as downloadFile for image and PDF rows, whose download control is a Button. The
     * image click handler also hides that button itself after it calls this method.
     */
    private void downloadImage(Message message, String type, Button downloadButton, CircularProgressBar progress) {
        Context context = itemView.getContext();

        downloadButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        FileDownloader downloader = new FileDownloader(context, message, type, message.getWidth(), message.getId(), new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(String result, Message downloadedMessage) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(int status, Exception exception) {
                int fileExistsCode = 51;
                if (status == fileExistsCode)
                    Toast.makeText(itemView.getContext(), "Resim telefondan yada sunucudan silinmiş olabilir", Toast.LENGTH_LONG).show();

                message.setHash(null);
                progress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int progress, int maxProgress) {
                if (maxProgress > 0) {
                    message.setHash(String.valueOf(progress));

                    String conversationId = message.getChannelType().equals("direct")
                            ? message.getConversationId()
                            : message.getLocation();

                    ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(conversationId);
                    if (conversation != null && conversation.getMessageListener() != null)
                        conversation.getMessageListener().onMessageUpdated(message, "auto_download_progress");
                }
            }
        });

        downloader.execute(0);
    }

    /**
     * Attaches the shared player to this row's PlayerView and sets up the play, speed, click and
     * long-press handlers. The bytes are read only when play is tapped.
     */
    private void playAudio(Message message) {
        AudioPlayerManager.getInstance(itemView.getContext()).attachPlayer(message.getId(), audioPlayerView);

        speedImage.setVisibility(View.VISIBLE);

        final String messageId = message.getId();

        // getProgress() holds the saved playback speed. A value of 0 or 1 becomes 1x. 1.25, 1.5
        // and 2 set their own labels. Any other value leaves speedText unchanged and keeps that
        // speed.
        playbackSpeed = message.getProgress();
        if (playbackSpeed == 0 | playbackSpeed == 1) {
            speedText.setText("1x");
            playbackSpeed = 1.0f;
        } else if (playbackSpeed == 1.25f) {
            speedText.setText("1.25x");
            playbackSpeed = 1.25f;
        } else if (playbackSpeed == 1.5f) {
            speedText.setText("1.5x");
            playbackSpeed = 1.5f;
        } else if (playbackSpeed == 2.0f) {
            speedText.setText("2x");
            playbackSpeed = 2.0f;
        }
        // On each tap, getFileBytes is called for the message ID. When it returns data, the speed
        // icon is swapped for the speed label, the audio plays, and then the current speed is
        // applied. Null data shows a toast instead.
        playButton.setOnClickListener(view -> {
            byte[] data = getFileBytes(messageId);
            if (data != null) {
                speedImage.setVisibility(View.GONE);
                speedText.setVisibility(View.VISIBLE);
                AudioPlayerManager.getInstance(itemView.getContext()).playAudio(messageId, data);
                AudioPlayerManager.getInstance(itemView.getContext()).setPlaybackSpeed(messageId, playbackSpeed);
            } else {
                Toast.makeText(itemView.getContext(), "Ses dosyası oynatılamadı.", Toast.LENGTH_SHORT).show();
            }
        });
        // The speed label cycles 1x, 1.25x, 1.5x, 2x and back to 1x. The new speed is saved with
        // message.setProgress, so the next bind shows it, and it is sent to the player at once.
        // The next speed is chosen by comparing the label text, so a label that is not one of the
        // four changes nothing.
        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentSpeed = speedText.getText().toString();
                if (currentSpeed.equals("1x")) {
                    playbackSpeed = 1.25f;
                    message.setProgress(playbackSpeed);
                    speedText.setText("1.25x");
                } else if (currentSpeed.equals("1.25x")) {
                    playbackSpeed = 1.5f;
                    message.setProgress(playbackSpeed);
                    speedText.setText("1.5x");
                } else if (currentSpeed.equals("1.5x")) {
                    playbackSpeed = 2.0f;
                    message.setProgress(playbackSpeed);
                    speedText.setText("2x");
                } else if (currentSpeed.equals("2x")) {
                    playbackSpeed = 1.0f;
                    message.setProgress(playbackSpeed);
                    speedText.setText("1x");
                }
                AudioPlayerManager.getInstance(itemView.getContext()).setPlaybackSpeed(messageId, playbackSpeed);
            }
        });
        // Taps on the player only matter in selection mode, where they toggle the row. A long
        // press always selects the message.
        audioPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener.getActionMode() != null) {
                    listener.toggleSelection(message, RecipientMessageViewHolder.this);
                }
            }
        });

        audioPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.selectMessage(message, RecipientMessageViewHolder.this);
                return true;
            }
        });
    }
}
