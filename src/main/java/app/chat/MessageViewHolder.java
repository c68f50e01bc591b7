/*
 * Fills one chat row from a Message. The constructor looks up the shared views, plus only the
 * views for the message type it is given. bind() then resets the reused reply and forward views
 * and builds a reply header from the replied-to message that the ChatAdapter finds. It hands the
 * body to one per-type bind method and finishes with background, date header, time, status and
 * star. Click handlers go through the ChatAdapter: they open content when no action mode is active
 * and toggle selection when one is. bind() stores the link and media listeners in fields that
 * later callbacks read, and the audio listeners share playbackSpeed.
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
import com.vanniktech.emoji.EmojiUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.CircularProgressBar;
import com.melvarex.dev.ui.customviews.formatted.FormattedTextView;
import com.melvarex.dev.ui.messages.activities.AddContactActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Helpers called without a qualifier, such as getFileBytes, showImage, openPdf, openWord,
 * formatDuration and the text-size getters, are inherited from DocumentMessageHolder or a class
 * above it; the recipient passed to the constructor goes straight to that superclass.
 */
public class MessageViewHolder extends DocumentMessageHolder {
    
    // Common views
    private final TextView dateView;
    private final TextView timeView;
    private final ImageView statusView;
    /**
     * Receives the tinted balloon drawable in bindBackground on every bind.
     */
    private final ConstraintLayout messageGroup;
    private final ImageView starView;
    /**
     * Header block that is shown only when the message carries a reply id in getFileName.
     */
    private View replyCell;
    /**
     * Shown when getThumbnailUrl is non-empty and hidden otherwise, reset on each bind.
     */
    private View forwardBadge;
    private final TextView forwardedLabel;
    private final TextView replyUserView;
    private final ImageView replyUserBadge;
    private final TextView replyMessageView;
    private final ImageView replyThumbnail;
    /**
     * Shown only for status -100, where tapping it opens the resend dialog set up in
     * showResendDialog.
     */
    private ImageView failedIcon;
    
    // Message type views
    private FormattedTextView messageText;
    private View textCell;
    
    private View imageCell;
    private ImageView imagePreview;
    
    private View pdfCell;
    private ImageView pdfPreview;
    private TextView pdfTitleView;
    /**
     * Shared by video, pdf and file holders; each of their bind methods writes its own summary
     * line into it.
     */
    private TextView fileInfoView;
    
    private View videoCell;
    private ImageView videoPreview;
    private ImageButton videoPlayButton;
    
    private View contactCell;
    private ImageView contactImage;
    private TextView contactNameView;
    private TextView contactShowView;
    
    private View locationCell;
    private ImageView locationImage;
    private TextView locationText;
    
    private View audioCell;
    /**
     * Registered with AudioPlayerManager under the message id each time bindAudio runs.
     */
    private PlayerView audioPlayerView;
    private ImageView audioPlayButton;
    private TextView speedTextView;
    private ImageView speedIcon;
    
    private View fileCell;
    private ImageView fileIcon;
    private TextView fileTitleView;
    
    // State
    private final ChatAdapter selectionController;

    /**
     * Replaced on every bind; read later by the download button in bindFileProgress and by the
     * media branch of the resend dialog.
     */
    private LoadedListener mediaListener;
    private LinkClickListener linkListener;

    /**
     * Current audio speed, one of 1, 1.25, 1.5 or 2 once bindAudio has normalised it. The play and
     * speed listeners of the same binding share it.
     */
    private float playbackSpeed;

    /**
     * Views for types other than messageType stay null. The per-type bind methods use their fields
     * without null checks, so a holder must only be bound with messages of the type it was built
     * for.
     */
    public MessageViewHolder(View itemView, ChatAdapter selectionController, String recipient, String messageType) {
        super(itemView, recipient);

        this.selectionController = selectionController;

        // Common views
        dateView = itemView.findViewById(R.id.date);
        timeView = itemView.findViewById(R.id.timestamp);
        statusView = itemView.findViewById(R.id.status);
        messageGroup = itemView.findViewById(R.id.message_group);
        starView = itemView.findViewById(R.id.starred);
        replyCell = itemView.findViewById(R.id.cell_reply);
        forwardBadge = itemView.findViewById(R.id.cell_forward_badge);
        forwardedLabel = itemView.findViewById(R.id.sender_is_forwarded);
        replyUserView = itemView.findViewById(R.id.sender_reply_user);
        replyUserBadge = itemView.findViewById(R.id.sender_reply_user_badge);
        replyMessageView = itemView.findViewById(R.id.sender_reply_message);
        replyThumbnail = itemView.findViewById(R.id.sender_reply_thumbnail_image);
        failedIcon = itemView.findViewById(R.id.icon_message_failed);

        // Message type specific views
        switch (messageType) {
            case "text":
                textCell = itemView.findViewById(R.id.cell_text);
                messageText = itemView.findViewById(R.id.message);
                break;
            case "image":
                imageCell = itemView.findViewById(R.id.cell_image);
                imagePreview = itemView.findViewById(R.id.preview);
                break;

            // A deleted message reuses the message TextView for its placeholder text but looks up
            // no cell of its own.
            case "delete_message_from_all":
                messageText = itemView.findViewById(R.id.message);
                break;

            case "video":
                videoCell = itemView.findViewById(R.id.cell_video);
                videoPreview = itemView.findViewById(R.id.video_preview);
                videoPlayButton = itemView.findViewById(R.id.video_play_button);
                fileInfoView = itemView.findViewById(R.id.file_info);
                break;
            case "pdf":
                pdfCell = itemView.findViewById(R.id.cell_pdf);
                pdfPreview = itemView.findViewById(R.id.pdf_preview);
                pdfTitleView = itemView.findViewById(R.id.pdf_title);
                fileInfoView = itemView.findViewById(R.id.file_info);
                break;
            case "contact":
                contactCell = itemView.findViewById(R.id.cell_contact);
                contactImage = itemView.findViewById(R.id.contact_image);
                contactNameView = itemView.findViewById(R.id.contact_name);
                contactShowView = itemView.findViewById(R.id.contact_show);
                break;
            case "location":
                locationCell = itemView.findViewById(R.id.cell_location);
                locationImage = itemView.findViewById(R.id.location_image);
                locationText = itemView.findViewById(R.id.location_text);
                break;
            case "file":
                fileCell = itemView.findViewById(R.id.cell_file);
                fileIcon = itemView.findViewById(R.id.file_icon);
                fileTitleView = itemView.findViewById(R.id.file_title);
                fileInfoView = itemView.findViewById(R.id.file_info);
                break;
            case "audio":
                audioCell = itemView.findViewById(R.id.cell_audio);
                audioPlayerView = itemView.findViewById(R.id.audio_player_view);
                // Shows the player controls at creation, so the exo_play button looked up next is
                // visible before any playback.
                audioPlayerView.showController();
                // exo_play is the play button inside the player controls; bindAudio installs its
                // own click listener on it.
                audioPlayButton = itemView.findViewById(R.id.exo_play);
                speedTextView = itemView.findViewById(R.id.speed_track);
                speedIcon = itemView.findViewById(R.id.image_speed_track);
                break;
        }
    }

    /**
     * Runs for every row the adapter binds. previousMessage and position drive the date header.
     * The three listeners are stored or captured by click handlers, so they must be the ones
     * current for this row.
     */
    void bind(final Message previousMessage,
              final Message message,
              int position,
              LinkClickListener linkListener,
              StringListener contactListener,
              LoadedListener mediaListener) {

        // Stored in fields rather than passed down, because click callbacks created later
        // (download button, resend dialog, text links) read them when they fire.
        this.mediaListener = mediaListener;
        this.linkListener = linkListener;

        // Reset reply/forward views
        replyMessageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        replyMessageView.setTypeface(null, Typeface.NORMAL);

        timeView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        replyUserView.setVisibility(View.VISIBLE);
        // The forwarded label gets the system text size, the bold-italic font and a tinted forward
        // icon on every bind, regardless of the message type.
        forwardedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSystemTextSize());
        // Set the font for forwardedLabel
        Typeface typeface = ResourcesCompat.getFont(itemView.getContext(), R.font.helvetica_bold_italic);
        forwardedLabel.setTypeface(typeface);
        forwardedLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forward_dark_24dp, 0, 0, 0);
        forwardedLabel.getCompoundDrawables()[0]
                .setTint(itemView.getContext().getResources().getColor(R.color.rowSenderDeletedMesajText));

        // The forward badge depends only on whether getThumbnailUrl is empty; an empty or null
        // value hides it.
        if (StringUtils.isNotEmpty(message.getThumbnailUrl())) forwardBadge.setVisibility(View.VISIBLE);
        else forwardBadge.setVisibility(View.GONE);

        // Reply header
        String messageId = message.getFileName();
        if (StringUtils.isNotEmpty(messageId)) {
            Message messageReply = selectionController.findMessage(messageId);

            // The cast requires the badge background in the layout to be a GradientDrawable; its
            // colour is then set on every path below.
            GradientDrawable badge = (GradientDrawable) replyUserBadge.getBackground();
            // The reply target is not in the adapter: the header shows the not-found string in
            // italic with a block icon, hides the sender name and thumbnail, and uses the default
            // colour for both text and badge.
            if (messageReply == null) {
                int color = itemView.getResources().getColor(R.color.defaultNameAndBadgeColor);
                replyMessageView.setText(R.string.message_not_found);
                replyMessageView.setTextColor(color);
                replyMessageView.setTypeface(replyMessageView.getTypeface(), Typeface.ITALIC);
                replyMessageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_do_not_disturb_sender, 0, 0, 0);
                replyUserView.setVisibility(View.GONE);
                replyThumbnail.setVisibility(View.GONE);
                badge.setColor(color);
            } else if (messageReply.getSender().equals(message.getSender())) {
                int position1 = ColorPalette.getColor(0);
                int color = itemView.getResources().getColor(position1);
                replyUserView.setText("Siz");
                replyUserView.setTextColor(color);
                badge.setColor(color);
            } else if (!message.isGroup()) {
                int position1 = ColorPalette.getColor(1);
                int color = ContextCompat.getColor(itemView.getContext(), position1);
                replyUserView.setText(messageReply.getSenderFullname());
                replyUserView.setTextColor(color);
                badge.setColor(color);
            } else {
                int position1 = ChatManager.getInstance().getMessageFactory()
                        .getGroup(messageReply.getLocation())
                        .getMemberColor(messageReply.getSender());
                int color = ContextCompat.getColor(itemView.getContext(), position1);
                bindSenderName(messageReply, replyUserView);
                badge.setColor(color);
            }

            // Fill preview
            if (messageReply != null) {
                switch (messageReply.getType()) {
                    case "text":
                        // For text messages the body is read from getMimeType, the same field
                        // bindText displays.
                        replyMessageView.setText(messageReply.getMimeType());
                        replyThumbnail.setVisibility(View.GONE);
                        break;
                    case "pdf":
                        replyMessageView.setText(messageReply.getUrl());
                        replyThumbnail.setImageResource(R.drawable.ic_pdf_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    case "image":
                        replyMessageView.setText("Fotoğraf");
                        // A non-zero getRetryCount selects raw bytes from getEncryptionKey;
                        // otherwise getCaption is treated as Base64 text. The bytes are encoded to
                        // Base64 and decoded back, so Glide receives the same bytes: {1,2,3}
                        // becomes "AQID" plus a newline and decodes to {1,2,3}. If encoding
                        // throws, imageStr stays empty and Glide gets an empty array.
                        if (messageReply.getRetryCount() != 0) {
                            byte[] bytes = messageReply.getEncryptionKey();
                            String imageStr = "";
                            try {
                                imageStr = Base64.encodeToString(bytes, 0);
                            } catch (Exception ignored) {
                            }
                            // Disk and memory caching are both off, so each bind decodes the
                            // thumbnail again; the CustomTarget writes the bitmap straight into
                            // replyThumbnail when it arrives.
                            Glide.with(itemView.getContext())
                                    .asBitmap()
                                    .load(Base64.decode(imageStr, Base64.DEFAULT))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .dontAnimate()
                                    .into(new CustomTarget<Bitmap>() {
                                        // Nothing is cleared here, so the bitmap already set on
                                        // replyThumbnail stays after Glide releases the request.
                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                            // Ignore
                                        }

                                        @Override
                                        public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            replyThumbnail.setImageBitmap(bitmap);
                                            replyThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                    });

                        } else {
                            // Same load as above, but the Base64 text comes from getCaption; the
                            // decoded bytes go to Glide unchanged.
                            Glide.with(itemView.getContext())
                                    .asBitmap()
                                    .load(Base64.decode(messageReply.getCaption(), Base64.DEFAULT))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .dontAnimate()
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                            // Ignore
                                        }

                                        @Override
                                        public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            replyThumbnail.setImageBitmap(bitmap);
                                            replyThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                    });
                        }

                        // The thumbnail is made visible at once, before the asynchronous load
                        // finishes, so it keeps its previous image until onResourceReady replaces
                        // it.
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    case "video":
                        replyMessageView.setText(messageReply.getUrl());
                        replyThumbnail.setImageResource(R.drawable.ic_video_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    case "xls":
                    case "xlt":
                    case "xla":
                    case "xlsx":
                        replyMessageView.setText(messageReply.getUrl());
                        replyThumbnail.setImageResource(R.drawable.ic_xls_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    case "audio":
                        replyMessageView.setText("Ses kaydı");
                        replyThumbnail.setImageResource(R.drawable.ic_mp3_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    case "contact":
                        replyMessageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_small, 0, 0, 0);
                        // Contact replies parse the JSON in getMimeType and show the same summary
                        // text as bindContact, with a small person icon before it.
                        List<ContactItem> contacts = ContactParser.contactsFromJson(messageReply.getMimeType());
                        replyMessageView.setText(ContactTextFormatter.summarize(contacts));
                        break;
                    case "location":
                        replyMessageView.setText("Konum");
                        replyThumbnail.setVisibility(View.VISIBLE);
                        // Location replies use the map snapshot bytes from getEncryptionKey when
                        // present, round-tripped through Base64 as in the image case, and fall
                        // back to the location icon when the bytes are null.
                        byte[] bytes = messageReply.getEncryptionKey();
                        if (bytes != null) {
                            String imageStr = "";
                            try {
                                imageStr = Base64.encodeToString(bytes, 0);
                            } catch (Exception ignored) {
                            }
                            Glide.with(itemView.getContext())
                                    .asBitmap()
                                    .load(Base64.decode(imageStr, Base64.DEFAULT))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .dontAnimate()
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                            // Ignore
                                        }

                                        @Override
                                        public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            replyThumbnail.setImageBitmap(bitmap);
                                            replyThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                    });
                        } else {
                            replyThumbnail.setImageResource(R.drawable.ic_location_24);
                        }
                        break;
                    case "docx":
                    case "doc":
                        replyMessageView.setText(messageReply.getUrl());
                        replyThumbnail.setImageResource(R.drawable.ic_doc_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    case "rtf":
                    case "txt":
                        replyMessageView.setText(messageReply.getUrl());
                        replyThumbnail.setImageResource(R.drawable.ic_txt_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    case "ppt":
                    case "pptx":
                        replyMessageView.setText(messageReply.getUrl());
                        replyThumbnail.setImageResource(R.drawable.ic_ppt_icon);
                        replyThumbnail.setVisibility(View.VISIBLE);
                        break;
                    // A reply to a deleted message looks like the not-found case, but the badge is
                    // black and the sender name is hidden.
                    case "delete_message_from_all":
                        int color1 = itemView.getResources().getColor(R.color.black);
                        replyMessageView.setText(R.string.message_not_found);
                        replyMessageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_do_not_disturb_sender, 0, 0, 0);
                        replyMessageView.setTypeface(replyMessageView.getTypeface(), Typeface.ITALIC);
                        badge.setColor(color1);

                        replyThumbnail.setVisibility(View.GONE);
                        replyUserView.setVisibility(View.GONE);
                        break;

                }
            }

            // Outside action mode a tap on the header passes the reply id (getFileName) to
            // contactListener; inside action mode it toggles this message's selection.
            replyCell.setOnClickListener(v -> {
                if (selectionController.getActionMode() == null) {
                    String fileName = message.getFileName();
                    contactListener.onResult(fileName);
                } else selectionController.toggleSelection(message, MessageViewHolder.this);
            });

            // A long press selects the message and returns true, so no ordinary click follows it.
            replyCell.setOnLongClickListener(v -> {
                selectionController.selectMessage(message, MessageViewHolder.this);
                return true;
            });
            replyCell.setVisibility(View.VISIBLE);
        } else replyCell.setVisibility(View.GONE);

        // Bind body content
        switch (message.getType()) {
            case "text":
                bindText(message);
                break;
            case "image":
                bindImage(message);
                break;
            // Deleted messages hide status and star here and show the placeholder text from
            // loadTextSizes instead of a body.
            case "delete_message_from_all":
                statusView.setVisibility(View.GONE);
                starView.setVisibility(View.GONE);
                loadTextSizes();
                break;
            case "video":
                bindVideo(message);
                bindFileProgress(message, videoCell);
                break;
            case "pdf":
                bindPdf(message);
                bindFileProgress(message, pdfCell);
                break;
            case "contact":
                bindContact(message);
                break;
            case "location":
                bindLocation(message);
                break;
            case "docx":
            case "doc":
            case "ppt":
            case "pptx":
            case "xls":
            case "xlt":
            case "xla":
            case "xlsx":
            case "rtf":
            case "txt":
                bindFile(message);
                bindFileProgress(message, fileCell);
                break;
            case "audio":
                bindAudio(message);
                break;
        }

        // Bind common components
        bindBackground();
        bindDateHeader(previousMessage, message, position);
        bindTime(message);
        bindStatus(message);
        bindStarred(message);
    }

    /**
     * Turns messageText into the deleted-message placeholder: literal text, block icon and text in
     * the deleted colour, and bold-italic font. It also tags itemView with "no_swipe_animation"
     * for whatever reads that tag.
     */
    private void loadTextSizes() {
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageTextSize());
        messageText.setText(" Bu mesajı sildiniz  ");
        messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_do_not_disturb_sender, 0, 0, 0);
        messageText.getCompoundDrawables()[0]
                .setTint(itemView.getContext().getResources().getColor(R.color.rowSenderDeletedMesajText));
        messageText.setTextColor(itemView.getContext().getResources().getColor(R.color.rowSenderDeletedMesajText));

        // Set the font for messageText
        Typeface typeface = ResourcesCompat.getFont(itemView.getContext(), R.font.helvetica_bold_italic);
        messageText.setTypeface(typeface);
        itemView.setTag("no_swipe_animation");
    }

    /**
     * Attaches the shared player to this row's view under the message id before any listener is
     * set, so playback started from the play button shows in this row.
     */
    private void bindAudio(Message message) {

        AudioPlayerManager.getInstance(itemView.getContext())
                .attachPlayer(message.getId(), audioPlayerView);

        speedIcon.setVisibility(View.VISIBLE);
        String audioId = message.getId();

        // The stored speed comes from getProgress. 0 means none was stored and is treated as 1x. A
        // value other than 0, 1, 1.25, 1.5 or 2 leaves the label text and playbackSpeed as they
        // are.
        playbackSpeed = message.getProgress();
        if (playbackSpeed == 1f | playbackSpeed == 0) {
            speedTextView.setText("1x");
            playbackSpeed = 1f;
        } else if (playbackSpeed == 1.25f) {
            speedTextView.setText("1.25x");
            playbackSpeed = 1.25f;
        } else if (playbackSpeed == 1.5f) {
            speedTextView.setText("1.5x");
            playbackSpeed = 1.5f;
        } else if (playbackSpeed == 2f) {
            speedTextView.setText("2x");
            playbackSpeed = 2f;
        }

        // Reads the audio bytes only when play is pressed. With bytes, it hides the speed icon,
        // shows the speed label, starts playback and applies playbackSpeed right after; without
        // bytes, it shows a short toast.
        audioPlayButton.setOnClickListener(view -> {

            byte[] bytes = getFileBytes(audioId);

            if (bytes != null) {
                speedIcon.setVisibility(View.GONE);
                speedTextView.setVisibility(View.VISIBLE);
                AudioPlayerManager.getInstance(itemView.getContext()).playAudio(audioId, bytes);
                AudioPlayerManager.getInstance(itemView.getContext()).setPlaybackSpeed(audioId, playbackSpeed);
            } else {
                Toast.makeText(itemView.getContext(), "Ses dosyası oynatılamadı.", Toast.LENGTH_SHORT).show();
            }
        });

        // Cycles the playback speed 1x -> 1.25x -> 1.5x -> 2x -> 1x
        speedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String speedText = speedTextView.getText().toString();
                if (speedText.equals("1x")) {
                    playbackSpeed = 1.25f;
                    message.setProgress(playbackSpeed);
                    speedTextView.setText("1.25x");
                } else if (speedText.equals("1.25x")) {
                    playbackSpeed = 1.5f;
                    message.setProgress(playbackSpeed);
                    speedTextView.setText("1.5x");
                } else if (speedText.equals("1.5x")) {
                    playbackSpeed = 2f;
                    message.setProgress(playbackSpeed);
                    speedTextView.setText("2x");
                } else if (speedText.equals("2x")) {
                    playbackSpeed = 1f;
                    message.setProgress(playbackSpeed);
                    speedTextView.setText("1x");
                }

                AudioPlayerManager.getInstance(itemView.getContext()).setPlaybackSpeed(audioId, playbackSpeed);
            }
        });

        // A tap on the player view only matters in action mode, where it toggles selection;
        // outside it the player's own controls handle taps.
        audioPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionController.getActionMode() != null)
                    selectionController.toggleSelection(message, MessageViewHolder.this);
            }
        });

        audioPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                selectionController.selectMessage(message, MessageViewHolder.this);
                return true;
            }
        });
    }

    /**
     * Chooses the download indicator from getRetryCount and getHash. With retry count 0: a null
     * hash shows the download button, "0" shows the indeterminate bar, and any other hash is
     * parsed as a float, so "42.5" shows the circular bar at 42.5. A non-numeric hash makes
     * parseFloat throw NumberFormatException. A non-zero retry count hides all three.
     */
    private void bindFileProgress(Message message, View cell) {
        int retryCount = message.getRetryCount();
        String progressStatus = message.getHash();
        ProgressBar progressBar = cell.findViewById(R.id.sender_file_progress_bar);
        CircularProgressBar circularProgressBar = cell.findViewById(R.id.sender_file_circular_progress_bar);
        ImageButton imageButton = cell.findViewById(R.id.sender_file_image_button);
        if (retryCount == 0) {
            if (progressStatus == null) {
                imageButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                circularProgressBar.setVisibility(View.GONE);
            } else if (progressStatus.equals("0")) {
                progressBar.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.GONE);
                circularProgressBar.setVisibility(View.GONE);
            } else {
                circularProgressBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageButton.setVisibility(View.GONE);
                circularProgressBar.setProgress(Float.parseFloat(progressStatus));
            }

            // While the file is still at retry count 0, a video hides its play button; once the
            // count is non-zero, the play button returns.
            if (message.getType().equals("video")) {
                videoPlayButton.setVisibility(View.GONE);
            }

        } else {
            imageButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            circularProgressBar.setVisibility(View.GONE);
            if (message.getType().equals("video")) {
                videoPlayButton.setVisibility(View.VISIBLE);
            }
        }

        // The download button hands the whole message to the media listener stored by bind().
        imageButton.setOnClickListener(v -> mediaListener.onLoaded(message));
    }

    /**
     * Loads the preview from the bytes in getEncryptionKey with caching off. Both listener methods
     * return false, so Glide carries on and delivers the result, or the failure, to the
     * CustomTarget as usual.
     */
    private void bindImage(final Message message) {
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
                    public void onLoadCleared(Drawable placeholder) {
                        // Ignore
                    }

                    @Override
                    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                        imagePreview.setImageBitmap(bitmap);
                        imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });

        // Outside action mode a tap opens the image through showImage; inside it toggles
        // selection.
        imageCell.setOnClickListener(v -> {
            if (selectionController.getActionMode() == null) showImage(message);
            else selectionController.toggleSelection(message, MessageViewHolder.this);
        });
    }

    /**
     * Picks the document icon by type; a type not listed keeps the icon from the previous binding.
     */
    private void bindFile(Message message) {
        // File icon
        switch (message.getType()) {
            case "docx":
            case "doc":
                fileIcon.setImageResource(R.drawable.ic_doc_icon);
                break;
            case "ppt":
            case "pptx":
                fileIcon.setImageResource(R.drawable.ic_ppt_icon);
                break;
            case "xls":
            case "xlt":
            case "xla":
            case "xlsx":
                fileIcon.setImageResource(R.drawable.ic_xls_icon);
                break;
            case "rtf":
                fileIcon.setImageResource(R.drawable.ic_rtf_icon);
                break;
            case "txt":
                fileIcon.setImageResource(R.drawable.ic_txt_icon);
                break;
        }

        // Title
        fileTitleView.setText(message.getUrl() == null ? "Döküman" : message.getUrl());

        // Open file
        fileCell.setOnClickListener(v -> {
            if (selectionController.getActionMode() == null) {

                switch (message.getType()) {
                    case "docx":
                    case "doc":
                        openWord(message);
                        break;
                    case "ppt":
                    case "pptx":
                        openPresentation(message);
                        break;
                    case "xls":
                    case "xlt":
                    case "xla":
                    case "xlsx":
                        openExcel(message);
                        break;
                    case "txt":
                        openText(message);
                        break;
                }

            } else selectionController.toggleSelection(message, MessageViewHolder.this);
        });

        // File info
        StringBuilder info = new StringBuilder();
        String formattedSize = StringUtils.formatFileSize(message.getDuration());
        if (!formattedSize.isEmpty()) {
            info.append(formattedSize)
                    .append(" •");
            info.append(" ");
        }
        info.append(message.getType());

        fileInfoView.setText(info.toString());

        // When isEncrypted is true, getText holds a search term, and every case-insensitive match
        // of it in the title is drawn black on yellow. Pattern.quote makes characters such as "."
        // or "(" in the term match literally. Offsets found in the accent-stripped copy are reused
        // on the original title, which assumes stripping keeps character positions; for example,
        // "cafe" matches the first four characters of "Café.pdf".
        if (message.isEncrypted() && StringUtils.isNotEmpty(message.getUrl())) {
            SpannableStringBuilder sb = new SpannableStringBuilder(message.getUrl());
            Pattern p = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(StringUtils.stripAccents(message.getUrl()));
            while (m.find()) {
                sb.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(Color.BLACK), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            fileTitleView.setText(sb);
        }
    }

    private void bindPdf(Message message) {

        // getCaption holds the preview as Base64 text; a null caption gives Glide a null model
        // instead of throwing here.
        String s = message.getCaption();
        byte[] bytes = s != null ? Base64.decode(s, Base64.DEFAULT) : null;

        Glide.with(itemView.getContext())
                .asBitmap()
                .load(bytes)
                .transform(new AlignedFitTransformation(itemView.getContext(), 1.0f, 0.0f))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // Ignore
                    }

                    @Override
                    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // The preview bitmap, already transformed by AlignedFitTransformation, is
                        // scaled by ImageUtils.scaleBitmapToFit to 600 by 600 before it is shown.
                        Bitmap b = ImageUtils.scaleBitmapToFit(bitmap, 600, 600);
                        pdfPreview.setImageBitmap(b);
                        pdfPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });

        // Title
        pdfTitleView.setText(message.getUrl() == null ? "Döküman" : message.getUrl());

        // Open file
        pdfCell.setOnClickListener(v -> {
            if (selectionController.getActionMode() == null) openPdf(message);
            else selectionController.toggleSelection(message, MessageViewHolder.this);
        });

        // File info
        StringBuilder info = new StringBuilder();
        int pageCountInt = message.getPageCount();
        if (pageCountInt > 0) {
            info.append(pageCountInt)
                    .append(" sayfa");
            info.append(" • ");
        }

        String formattedSize = StringUtils.formatFileSize(message.getDuration());
        if (!formattedSize.isEmpty()) {
            info.append(formattedSize);
        }
        fileInfoView.setText(info.toString());

        // Emphasize search term if message is found
        if (message.isEncrypted() && StringUtils.isNotEmpty(message.getUrl())) {
            SpannableStringBuilder sb = new SpannableStringBuilder(message.getUrl());
            Pattern p = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(StringUtils.stripAccents(message.getUrl()));
            while (m.find()) {
                sb.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(Color.BLACK), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            pdfTitleView.setText(sb);
        }
    }

    /**
     * Loads the video preview frame from getEncryptionKey bytes with caching off; both listener
     * methods return false, so the target still receives the result.
     */
    private void bindVideo(Message message) {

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
                    public void onLoadCleared(Drawable placeholder) {
                        // Ignore
                    }

                    @Override
                    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                        videoPreview.setImageBitmap(bitmap);
                        videoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                });

        // Open file
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionController.getActionMode() == null) showImage(message);
                else selectionController.toggleSelection(message, MessageViewHolder.this);
            }
        };

        videoPlayButton.setOnClickListener(onClickListener);
        videoCell.setOnClickListener(onClickListener);

        //File info
        StringBuilder info = new StringBuilder();
        int value = message.getPageCount();
        if (value > 0) {
            info.append(formatDuration(value));
            info.append(" • ");
        }

        String formattedSize = StringUtils.formatFileSize(message.getDuration());
        if (!formattedSize.isEmpty()) {
            info.append(formattedSize);
        }

        fileInfoView.setText(info.toString());
    }

    /**
     * Clears any drawable and colour a previous binding left on this reused view, then sets the
     * message text size and the emoji size from the holder's size settings.
     */
    private void bindText(Message message) {
        messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        messageText.setTextColor(itemView.getContext().getResources().getColor(R.color.rowSenderText));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageTextSize());
        messageText.setEmojiSize(((int) getEmojiTextSize()));

        // A single emoji is drawn larger
        if (EmojiUtils.isOnlyEmojis(message.getMimeType())) {
            int emoteCount = EmojiUtils.emojisCount(message.getMimeType());
            if (emoteCount == 1) messageText
                    .setEmojiSize(((int) (getEmojiTextSize() * 1.7)));
        }

        // Linkify text
        SpannableStringBuilder sb = new SpannableStringBuilder(message.getMimeType());

        // Emphasize search term if message is found
        if (message.isEncrypted()) {

            Pattern p = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(StringUtils.stripAccents(sb.toString()));
            while (m.find()) {
                sb.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(Color.BLACK), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        // linkifyText sets the final text on the view, so it must run after all highlight spans
        // are added.
        linkifyText(messageText, sb, linkListener);

        // Taps on the text only toggle selection in action mode; link taps are handled separately
        // by the link spans.
        messageText.setOnClickListener(v -> {
            if (selectionController.getActionMode() != null) selectionController.toggleSelection(message, MessageViewHolder.this);
        });

        messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectionController.selectMessage(message, MessageViewHolder.this);
                return true;
            }
        });
        // When the message is a reply, a body of fewer than 25 characters gets a fixed width of
        // 160dp, so the text is not narrower than the reply header above it. On a density-2.0
        // screen that is 160 × 2.0 + 0.5 = 320.5, cast down to 320 px, the +0.5 rounding to the
        // nearest pixel. Longer replies and non-replies wrap their content.
        if (StringUtils.isNotEmpty(message.getFileName())) {
            if (message.getMimeType().length() >= 25) {
                messageText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                // Short replies get a fixed width of 160dp
                int width = (int) (160 * itemView.getContext().getResources().getDisplayMetrics().density + 0.5f);
                messageText.getLayoutParams().width = width;
            }
        } else {
            messageText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Marks every URL in sb with a LinkSpan that reports clicks to listener, then puts the text on
     * tv.
     */
    void linkifyText(final TextView tv, SpannableStringBuilder sb, final LinkClickListener listener) {
        String[] patterns = {"(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"};

        for (int i = 0; i < patterns.length; i++) {
            Matcher m = Pattern.compile(patterns[i], Pattern.DOTALL).matcher(sb.toString());
            while (m.find()) {
                int start = m.start();
                int end = m.end();

                // Each span keeps its own link text, cut from the same string the matcher ran on,
                // so span offsets and link text agree.
                LinkSpan span = new LinkSpan(listener);
                span.link = sb.toString().substring(start, end);
                sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tv.setText(sb);
        tv.setLinkTextColor(itemView.getContext().getResources().getColor(R.color.textLink));
        tv.setLinksClickable(true);
        // LinkMovementMethod is what routes touches to the link spans. Setting a movement method
        // makes a TextView focusable, so focus is switched off again afterwards.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setFocusable(false);
    }

    /**
     * The contact JSON in getMimeType is parsed once and used both for the summary line and for
     * the image.
     */
    private void bindContact(Message message) {
        List<ContactItem> contacts = ContactParser.contactsFromJson(message.getMimeType());

        // Set text
        contactNameView.setText(ContactTextFormatter.summarize(contacts));

        // Set image
        String url = "";
        // The image source is the first contact's getAccountName. An empty list, or any exception
        // while reading it, leaves an empty string for GlideUtils.
        try {
            url = contacts.get(0).getAccountName();
        } catch (Exception ignored) {
        }
        GlideUtils.loadImageRemoteCached(itemView.getContext(), contactImage, url, false);
        
        // Open contact
        contactShowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(itemView.getContext(), AddContactActivity.class);
                i.putExtra("json", message.getMimeType());

                itemView.getContext().startActivity(i);
            }
        });
    }

    /**
     * getMimeType holds a JSON object for locations, parsed by Gson into a map; Gson returns null
     * for a null or empty string, which skips the text and click setup below.
     */
    private void bindLocation(Message message) {
        Map<String, Object> data = new Gson().fromJson(message.getMimeType(),
                new TypeToken<HashMap<String, Object>>() {
                }.getType());

        // Set Image
        Glide.with(itemView.getContext())
                .asBitmap()
                .load(message.getEncryptionKey())
                .listener(new RequestListener<Bitmap>() {
                    // On failure the map image shows the error drawable. Returning false lets
                    // Glide still notify the target, whose failure callback here does nothing.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Drawable placeholder = ResourcesCompat.getDrawable(
                                itemView.getResources(),
                                R.drawable.ic_map_error_light,
                                null
                        );
                        locationImage.setImageDrawable(placeholder);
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
                    public void onLoadCleared(Drawable placeholder) {
                        // Ignore
                    }

                    @Override
                    public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                        locationImage.setImageBitmap(bitmap);
                        locationImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                });
        if (data != null) {
            // Set text
            String text = "";
            // Only a JSON string works for "info", "latitude" and "longitude", because the values
            // are cast to String; Gson reads JSON numbers as Double, so a numeric value would
            // throw ClassCastException.
            if (data.containsKey("info")) text = (String) data.get("info");

            locationText.setText(text);

            if (StringUtils.isNotEmpty(text)) {
                locationText.setVisibility(View.VISIBLE);

                // Same search highlight as the other bodies, applied to the location's info text.
                if (message.isEncrypted()) {

                    // Emphasize search term if message is found
                    SpannableStringBuilder sb = new SpannableStringBuilder(text);
                    Pattern p = Pattern.compile(Pattern.quote(StringUtils.stripAccents(message.getText())), Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(StringUtils.stripAccents(text));
                    while (m.find()) {
                        sb.setSpan(new BackgroundColorSpan(Color.YELLOW), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        sb.setSpan(new ForegroundColorSpan(Color.BLACK), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    locationText.setText(sb);
                }
            } else locationText.setVisibility(View.GONE);

            if (data.containsKey("latitude") && data.containsKey("longitude")) {
                final String latitude = (String) data.get("latitude");
                final String longitude = (String) data.get("longitude");

                // The click listener is set only when both coordinates are non-empty. finalText
                // copies text because the lambda needs an effectively final variable.
                if (StringUtils.isNotEmpty(latitude) && StringUtils.isNotEmpty(longitude)) {
                    final String finalText = text;
                    locationCell.setOnClickListener(v -> {
                        if (selectionController.getActionMode() == null) {
                            ChatActions.getInstance().openLocation(latitude, longitude, finalText);
                        } else selectionController.toggleSelection(message, MessageViewHolder.this);
                    });
                }
            }
        }
    }

    private void bindTime(Message message) {

        // Set time
        timeView.setText(Clock.formatDate(message.getTimestamp(), "HH:mm"));
    }

    private void bindStarred(Message message) {
        // getErrorCode of 1 means starred. A deleted message forces the value to 0 so the star
        // stays hidden.
        int position = message.getErrorCode();
        if (message.getType().equals("delete_message_from_all")) {
            starView.setVisibility(View.GONE);
            position = 0;
        }
        if (position == 1) {
            starView.setVisibility(View.VISIBLE);
        } else {
            starView.setVisibility(View.GONE);
        }
    }

    private void bindDateHeader(Message previousMessage, Message message, int position) {
        // The date label uses the system text size, the same as the forwarded label.
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSystemTextSize());

        // Date
        Date previousDate = null;
        if (previousMessage != null) {
            previousDate = new Date(previousMessage.getTimestamp());
        }

        Date date = new Date(message.getTimestamp());
        // Today's messages show the "today" string; older ones get the chat date format from
        // Clock.
        if (Clock.isToday(message.getTimestamp())) { // Today
            dateView.setText(itemView.getContext().getString(R.string.today));
        } else { // Not today
            dateView.setText(Clock.formatChatDate(itemView.getContext(), message.getTimestamp()));
        }

        // Decides visibility step by step, later checks overriding earlier ones. A first row, or
        // one with no previous message, shows the header. A previous message with the same day
        // name hides it. A securityinfo row before this one shows it again, and a timestamp of -1
        // hides it in every case.
        if (previousDate == null || position <= 0) {
            dateView.setVisibility(View.VISIBLE);
        } else if (Clock.getDayName(date).equals(Clock.getDayName(previousDate))) {
            dateView.setVisibility(View.GONE);
        } else {
            dateView.setVisibility(View.VISIBLE);
        }
        if (previousMessage != null && previousMessage.getType().equals("securityinfo"))
            dateView.setVisibility(View.VISIBLE);
        if (message.getTimestamp() == -1L) dateView.setVisibility(View.GONE);
    }

    private void bindBackground() {
        // Balloon
        Drawable background = ImageUtils.tintDrawable(itemView.getContext(), R.color.rowSenderBackground, R.drawable.balloon_sender);

        messageGroup.setBackground(background);
    }

    /**
     * Shows the full name, or getConversationId when the name is empty, and colours it with the
     * member colour from the group found through getLocation, keyed by getConversationId.
     */
    private void bindSenderName(Message message, TextView senderNameView) {
        // Sender Name
        senderNameView.setText(StringUtils.isNotEmpty(message.getSenderFullname()) ? message.getSenderFullname() : message.getConversationId());

        int position = ChatManager.getInstance().getMessageFactory().getGroup(message.getLocation()).getMemberColor(message.getConversationId());
        senderNameView.setTextColor(itemView.getResources().getColor(position));
    }

    private void bindStatus(Message message) {
        long status = message.getStatus();

        Drawable statusDrawable = null;
        boolean visible = true;

        // Status -100 shows the failed icon and wires its resend dialog; deleted messages never
        // show it.
        if (message.getType().equals("delete_message_from_all")) {
            failedIcon.setVisibility(View.GONE);
        } else if (message.getStatus() == -100) {
            failedIcon.setVisibility(View.VISIBLE);
            showResendDialog(message);
        } else failedIcon.setVisibility(View.GONE);

        // Maps status codes to icons: 0 sending, 100 sent, 250 receipt, 300 seen. Every other
        // value, including -100, clears the status background. The long is cast to int before the
        // switch.
        switch ((int) status) {
            case 0:
                statusDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_message_sending_16dp);
                break;
            case 100:
                statusDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_message_sent_16dp);
                break;
            case 250:
                statusDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_message_receipt_16dp);
                break;
            case 300:
                statusDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_message_seen_16dp);
                break;
            default:
                visible = false;
                break;
        }

        if (visible) statusView.setBackground(statusDrawable);
        else statusView.setBackground(null);
    }

    /**
     * Only installs the click listener; the dialog appears when the failed icon is tapped, and it
     * reads the message captured at bind time.
     */
    private void showResendDialog(Message message) {
        failedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(itemView.getContext())
                        .setTitle("Uyarı")
                        .setMessage("Mesaj tekrar gönderilsin mi?")
                        .setPositiveButton("Gönder", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                User user = null;
                                // getRecipient decides the target. A value without "@" is treated
                                // as a group id, and a UserAccount is filled from the group's id,
                                // topic and display name.
                                String fileName = message.getRecipient();

                                // Recipients without "@" are groups
                                if (!fileName.contains("@")) {
                                    ChatGroup group = ChatManager.getInstance()
                                            .getMessageFactory()
                                            .getGroup(fileName);
                                    user = new UserAccount();
                                    user.setEmail(group.getGroupId());
                                    user.setAlias(group.getTopic());
                                    user.setOccupation(group.getDisplayName());
                                } else user = ChatManager.getInstance().getMessageSender().findUser(fileName);

                                // When no user is known but a recipient exists, the recipient's
                                // public key is requested first and stored as the alias, and the
                                // resend happens in the callback. onError does nothing, so a
                                // failed key request sends nothing.
                                if (user == null) {
                                    if (StringUtils.isNotEmpty(fileName)) {
                                        final User final_user = new UserAccount();
                                        final_user.setEmail(fileName);
                                        ChatManager.getInstance().requestRecipientPublicKey(final_user, new ChatManager.PublicKeyCallback() {
                                            @Override
                                            public void onSuccess(String publicKey) {
                                                final_user.setAlias(publicKey);

                                                // Text, contact and location messages are resent by
                                                // id through the recipient's conversation handler.
                                                // Media messages go back to the media listener, the
                                                // same path as the download button. Other types are
                                                // not resent.
                                                if (message.getType().equals("text") || message.getType().equals("contact") || message.getType().equals("location")) {
                                                    ChatManager.getInstance()
                                                            .getConversationHandler(final_user)
                                                            .sendNewChatMessage(final_user, message.getId(), null);
                                                } else if (message.isMediaMessage()) {
                                                    mediaListener.onLoaded(message);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {

                                            }
                                        });
                                    }
                                } else {
                                    if (message.getType().equals("text") || message.getType().equals("contact") || message.getType().equals("location")) {
                                        ChatManager.getInstance()
                                                .getConversationHandler(user)
                                                .sendNewChatMessage(user, message.getId(), null);
                                    } else if (message.isMediaMessage()) {
                                        mediaListener.onLoaded(message);
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only dismisses the dialog; the message keeps status
                                // -100 and the failed icon stays.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

    }
}
