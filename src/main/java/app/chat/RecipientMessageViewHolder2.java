/*
 * Binds one incoming message row into a holder whose layout has one cell per message kind.
 * bindMessage resets the shared text styling, hides every cell, lets the binder for the message
 * type fill and show its cell, then always binds the balloon, time, star, sender line, avatar and
 * date. Most media kinds have two states chosen by getRetryCount(): a value of 1 wires the cell to
 * open or play the content, and any other value shows a download button. Download progress is
 * written into the message's hash field and pushed back through the adapter, so each rebind
 * redraws it in updateDownloadProgress. While the adapter reports an action mode, clicks toggle
 * selection instead of opening content.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vanniktech.emoji.EmojiUtils;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.ui.PlayerView;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.CircularProgressBar;
import com.melvarex.dev.ui.customviews.formatted.FormattedTextView;
import com.melvarex.dev.ui.messages.activities.AddContactActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds an incoming message.
 */
@SuppressWarnings("deprecation")
public class RecipientMessageViewHolder2 extends DocumentMessageHolder {
    /**
     * Replaced on every bindMessage call and handed to linkifyText, so link spans in a recycled
     * holder always report to the listener of the current bind.
     */
    private LinkClickListener urlClickListener;
    private final ConstraintLayout starredRow;
    /**
     * Adapter that owns selection and row updates: getActionMode decides whether a click opens or
     * toggles, and updateMessageAt and indexOfMessageId let download callbacks redraw the row.
     */
    private final StarredMessagesAdapter actionListener;
    private final ImageView senderPicture;
    private final TextView senderNameView;
    private final TextView messageDateView;
    private final LinearLayout messageGroup;
    private final TextView timestampView;
    private final ImageView starredIcon;
    private final View videoCell;
    private final View textCell;
    private final View contactCell;
    private final View locationCell;
    private final ImageView locationImage;
    private final TextView locationTextView;
    private final ImageView videoPreview;
    private final ImageView contactImage;
    private final TextView contactNameView;
    private final TextView contactShowView;
    private final PlayerView audioPlayerView;
    private final ImageView audioPlayButton;
    private final TextView speedText;
    private final ImageView speedIcon;
    /**
     * Speed for the audio message currently bound. It is kept equal to the value stored with
     * message.setProgress, so the chosen speed survives a rebind.
     */
    private float playbackSpeed;
    private final View imageCell;
    private final ImageView imagePreview;
    private final ImageView pdfPreview;
    private final View pdfCell;
    private final View fileCell;
    private final View audioCell;
    private final View pageCell;
    /**
     * Read once in the constructor and used as the avatar when the message sender matches
     * currentUserId.
     */
    private User currentUser;
    private final TextView fileInfoView;
    /**
     * The logged user's email address, captured at construction. Every "is this me" test in the
     * binders compares it to a sender id or a user email.
     */
    private String currentUserId;
    private final ImageButton videoPlayButton;
    private final FormattedTextView messageText;
    private final ImageView fileIcon;
    private final TextView fileTitle;
    private final TextView pdfTitle;

    /**
     * Looks up every child view once, so the item layout must contain each of these ids. The
     * constructor also needs ChatManager to have a logged user, because it reads that user's email
     * address straight away.
     */
    RecipientMessageViewHolder2(View view, final StarredMessagesAdapter actionListener) {
        super(view);

        this.actionListener = actionListener;

        starredRow = itemView.findViewById(R.id.row_starred_message);
        timestampView = itemView.findViewById(R.id.timestamp);
        messageGroup = itemView.findViewById(R.id.message_group);
        starredIcon = itemView.findViewById(R.id.starred);
        senderNameView = itemView.findViewById(R.id.cell_sender_name);
        messageDateView = itemView.findViewById(R.id.cell_message_date);
        senderPicture = itemView.findViewById(R.id.sender_picture);
        imageCell = itemView.findViewById(R.id.cell_image);
        videoCell = itemView.findViewById(R.id.cell_video);
        textCell = itemView.findViewById(R.id.cell_text);
        fileCell = itemView.findViewById(R.id.cell_file);
        pdfCell = itemView.findViewById(R.id.cell_pdf);
        audioCell = itemView.findViewById(R.id.cell_audio);
        pageCell = itemView.findViewById(R.id.cell_page);
        contactCell = itemView.findViewById(R.id.cell_contact);
        locationCell = itemView.findViewById(R.id.cell_location);
        imagePreview = itemView.findViewById(R.id.preview);
        videoPreview = itemView.findViewById(R.id.video_preview);
        videoPlayButton = itemView.findViewById(R.id.video_play_button);
        messageText = itemView.findViewById(R.id.message);
        fileIcon = itemView.findViewById(R.id.file_icon);
        fileTitle = itemView.findViewById(R.id.file_title);
        pdfPreview = itemView.findViewById(R.id.pdf_preview);
        pdfTitle = itemView.findViewById(R.id.pdf_title);
        audioPlayerView = itemView.findViewById(R.id.audio_player_view);
        // Keeps the player's controller on screen. The play button looked up next by the exo_play
        // id is part of that controller.
        audioPlayerView.showController();
        audioPlayButton = itemView.findViewById(R.id.exo_play);
        speedText = itemView.findViewById(R.id.speed_track);
        speedIcon = itemView.findViewById(R.id.image_speed_track);
        fileInfoView = itemView.findViewById(R.id.file_info);
        contactImage = itemView.findViewById(R.id.contact_image);
        contactNameView = itemView.findViewById(R.id.contact_name);
        contactShowView = itemView.findViewById(R.id.contact_show);
        locationImage = itemView.findViewById(R.id.location_image);
        locationTextView = itemView.findViewById(R.id.location_text);

        currentUserId = ChatManager.getInstance().getLoggedUser().getEmailAddress();
        currentUser = ChatManager.getInstance().getLoggedUser();
    }

    void bindMessage(Message previous, final Message message, int position, LinkClickListener urlClickListener) {
        this.urlClickListener = urlClickListener;
        // The decrypt-error and deleted-message paths add a leading icon, a custom colour and a
        // different font to messageText. Resetting all three here keeps a recycled holder from
        // carrying them into a normal text row.
        messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        messageText.setTextColor(itemView.getContext().getResources().getColor(R.color.rowRecipientText));

        Typeface font = ResourcesCompat.getFont(itemView.getContext(), R.font.helvetica_roman_linotype);
        messageText.setTypeface(font);

        // The row is reused for every kind of message, so each of these cells is hidden first.
        // Only the cell chosen by the switch below becomes visible again.
        timestampView.setVisibility(View.VISIBLE);

        imageCell.setVisibility(View.GONE);
        videoCell.setVisibility(View.GONE);
        textCell.setVisibility(View.GONE);
        fileCell.setVisibility(View.GONE);
        pdfCell.setVisibility(View.GONE);
        audioCell.setVisibility(View.GONE);
        pageCell.setVisibility(View.GONE);
        contactCell.setVisibility(View.GONE);
        locationCell.setVisibility(View.GONE);

        // A type that matches no case leaves every cell hidden, but the common bindings after the
        // switch still run. The document, pdf and video cases also show the cell_page view beside
        // their own cell.
        switch (message.getType()) {
            case "location":
                bindLocation(message);
                locationCell.setVisibility(View.VISIBLE);
                break;
            case "contact":
                bindContact(message);
                contactCell.setVisibility(View.VISIBLE);
                break;
            case "text":
                bindText(message);
                textCell.setVisibility(View.VISIBLE);
                break;
            // No binder runs for this type. loadTextSizes fills the text cell with the localized
            // decrypt-error string instead of any message content.
            case "decrypt_error":
                loadTextSizes();
                textCell.setVisibility(View.VISIBLE);
                break;
            case "image":
                bindImage(message);
                imageCell.setVisibility(View.VISIBLE);
                break;
            case "doc":
            case "ppt":
            case "rtf":
            case "txt":
            case "xla":
            case "xls":
            case "xlt":
            case "docx":
            case "pptx":
            case "xlsx":
                bindFile(message);
                fileCell.setVisibility(View.VISIBLE);
                pageCell.setVisibility(View.VISIBLE);
                break;
            case "pdf":
                bindPdf(message);
                pdfCell.setVisibility(View.VISIBLE);
                pageCell.setVisibility(View.VISIBLE);
                break;
            case "audio":
                bindAudio(message);
                audioCell.setVisibility(View.VISIBLE);
                break;
            case "video":
                bindVideo(message);
                videoCell.setVisibility(View.VISIBLE);
                pageCell.setVisibility(View.VISIBLE);
                break;
            // bindStarred also forces the star off for this type, so a deleted message never shows
            // a star.
            case "delete_message_from_all":
                showDeletedMessage();
                starredIcon.setVisibility(View.GONE);
                textCell.setVisibility(View.VISIBLE);
                break;
        }

        // These run for every type, after the type-specific binder. They fill the views that sit
        // outside the cells.
        bindBackground();
        bindTime(message);
        bindStarred(message);
        bindSender(message);
        bindAvatar(message);
        bindDate(message);
    }

    /**
     * Shows the decrypt-error string in italic with a warning icon at the start, and tags the item
     * so swipe handling can tell it apart from other rows.
     */
    private void loadTextSizes() {
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getMessageTextSize());
        messageText.setGravity(Gravity.CENTER_VERTICAL);
        String decryptError =      itemView.getContext().getString(R.string.message_decrypt_error);
        messageText.setText(decryptError);
        messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
        messageText.setTypeface(null, Typeface.ITALIC);
        itemView.setTag("no_swipe_animation");
    }

    private void showDeletedMessage() {
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getMessageTextSize());
        // A fixed label with padding spaces is shown in place of the deleted body, so no content
        // of the message reaches the view.
        messageText.setText(" Bu mesaj silindi  ");
        messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_do_not_disturb_recipient, 0, 0, 0);
        // Index 0 of getCompoundDrawables is the start drawable set just above. Tinting it with
        // the same colour as the text keeps the icon and the label matching.
        messageText.getCompoundDrawables()[0].setTint(itemView.getContext().getResources().getColor(R.color.rowRecipientDeletedMesajText));
        messageText.setTextColor(itemView.getContext().getResources().getColor(R.color.rowRecipientDeletedMesajText));
        Typeface font = ResourcesCompat.getFont(itemView.getContext(), R.font.helvetica_bold_italic);
        messageText.setTypeface(font);
        itemView.setTag("no_swipe_animation");
    }

    /**
     * Picks the preview bytes by download state. With a retry count of 0 the caption is
     * Base64-decoded; with any other count the bytes returned by getEncryptionKey are used.
     */
    private void bindImage(Message message) {
        byte[] imageData = null;
        // A decode failure is caught here and leaves imageData as null, which is then passed on to
        // the load below.
        try {
            if (message.getRetryCount() == 0) {
                imageData = Base64.decode(message.getCaption(), Base64.DEFAULT);
            } else {
                imageData = message.getEncryptionKey();
            }
        } catch (Exception e) {

        }
        // Glide loads the bytes with disk and memory caching turned off, so each bind decodes them
        // again. The CustomTarget puts the bitmap into imagePreview, center-cropped.
        Glide.with(itemView.getContext()).asBitmap()
                .load(imageData)
                .listener(new RequestListener<Bitmap>() {
                    // Both callbacks return false, so Glide goes on with its normal handling and
                    // still delivers the result to the target below.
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
                .skipMemoryCache(true).dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        imagePreview.setImageBitmap(bitmap);
                        imagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadCleared(Drawable errorDrawable) {

                    }
                });

        // The download button and progress ring live inside the image cell, under the _bg ids that
        // the video and pdf cells also use.
        final Button fileDownload = imageCell.findViewById(R.id.file_download_button_bg);
        final CircularProgressBar fileProgress = imageCell.findViewById(R.id.file_download_progress_bg);
        // Runs before the listeners are set, so the button's visibility already matches the state
        // when the click guard below reads it.
        updateDownloadProgress(message, fileProgress, fileDownload);

            // A retry count of 1 is the downloaded state. The whole cell opens the image, and any
            // other count offers the download button instead.
            if (message.getRetryCount() == 1) {
                itemView.setTag(null);
                imageCell.setOnClickListener(v -> {
                    if (actionListener.getActionMode() == null) {
                        // The image opens only while the download button is hidden.
                        // updateDownloadProgress hides it for the downloaded state.
                        if (fileDownload.getVisibility() != View.VISIBLE) {
                            // Direct messages pass getConversationId to showImage, and other
                            // messages pass getLocation.
                            if (message.isDirect())
                                showImage(message, message.getConversationId());
                            else
                                showImage(message, message.getLocation());
                        }
                    }else {
                        actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                    }
                });

            } else {
                // The button label is the value from getDuration formatted as a file size.
                // Clicking starts the download and hides the button.
                itemView.setTag("only_reply_animation");
                fileDownload.setText(StringUtils.formatFileSize(message.getDuration()));
                fileDownload.setOnClickListener(v -> {
                    if (actionListener.getActionMode() == null) {
                        downloadImage(message, message.getType(), fileDownload, fileProgress);
                        fileDownload.setVisibility(View.GONE);
                    }else {
                        actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                    }
                });
            }

    }


    /**
     * Chooses between the download group and the player. With a retry count of 1 the player is
     * shown and wired; otherwise the download group is shown with its button.
     */
    private void bindAudio(Message message) {
        final View downloadGroup = audioCell.findViewById(R.id.download_group);
        final ImageView fileDownload = audioCell.findViewById(R.id.file_download_button);
        final CircularProgressBar fileProgress = audioCell.findViewById(R.id.file_download_progress);

        updateDownloadProgress(message, fileProgress, fileDownload);

        if (message.getRetryCount() == 1) {
            itemView.setTag(null);
            downloadGroup.setVisibility(View.GONE);
            audioPlayerView.setVisibility(View.VISIBLE);

            // Attaches the shared player for this message id and wires the play, speed and
            // selection handlers.
            bindAudioPlayer(message);

        } else {
            itemView.setTag("only_reply_animation");
            downloadGroup.setVisibility(View.VISIBLE);
            audioPlayerView.setVisibility(View.GONE);
            // downloadAudio shows the progress ring but leaves this button visible. Only its error
            // path sets the button visible again.
            fileDownload.setOnClickListener(v -> {
                if (actionListener.getActionMode() == null) {
                    downloadAudio(message, message.getType(), fileDownload, fileProgress);
                }else {
                    actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                }
            });
        }
    }

    /**
     * Every document type routed here from bindMessage has a case, so the icon is always replaced
     * and never left over from an earlier row.
     */
    private void bindFile(Message message) {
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
            case "xls":
            case "xla":
            case "xlt":
            case "xlsx":
                fileIcon.setImageResource(R.drawable.ic_xls_icon);
                break;
        }

        // The value from getUrl is the shown title. When it is null, a fixed fallback label is
        // used.
        fileTitle.setText(message.getUrl() == null ? "Döküman" : message.getUrl());


        final ImageView fileDownload = fileCell.findViewById(R.id.file_download_button);
        final CircularProgressBar fileProgress = fileCell.findViewById(R.id.file_download_progress);

        updateDownloadProgress(message, fileProgress, fileDownload);

        // In the downloaded state a tap on the cell opens the file with the opener that matches
        // its type. In action mode the same tap toggles selection.
        if (message.getRetryCount() == 1) {
            itemView.setTag(null);
            fileCell.setOnClickListener(v -> {
                if (actionListener.getActionMode() == null) {

                    switch (message.getType()) {
                            case "txt":
                                openText(message);
                                break;
                            case "xls":
                            case "xla":
                            case "xlt":
                            case "xlsx":
                                openExcel(message);
                                break;
                            case "doc":
                            case "docx":
                                openWord(message);
                                break;
                            case "ppt":
                            case "pptx":
                                openPresentation(message);
                                break;
                        }

                } else {
                    actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                }
            });
        } else {
            itemView.setTag("only_reply_animation");
            // The cell listener is cleared so that a holder recycled from a downloaded row can't
            // open a file that has not been fetched yet.
            fileCell.setOnClickListener(null);
            fileDownload.setOnClickListener(v -> {
                if (actionListener.getActionMode() == null) {
                    downloadFile(message, message.getType(), fileDownload, fileProgress);
                } else {
                    actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                }
            });
        }

        // Builds the info line as size, separator, then type. For example, a formatted size of "2
        // MB" on a docx message gives "2 MB • docx"; with an empty size only "docx" is shown.
        StringBuilder additionalInfo = new StringBuilder();

        String fileSize = StringUtils.formatFileSize(message.getDuration());
        if (!fileSize.isEmpty()) {
            additionalInfo.append(fileSize).append(" • ");
        }
        additionalInfo.append(message.getType());

        fileInfoView.setText(additionalInfo.toString());

            // Highlights each case-insensitive occurrence of getText inside the title.
            // Pattern.quote makes the query literal. Matching runs on accent-stripped copies, but
            // the spans go onto the unstripped text at the same offsets, so they line up only
            // while stripping keeps every character in place.
            if (message.isEncrypted() && StringUtils.isNotEmpty(message.getUrl())) {
                // Create a spannable string for the encrypted message
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(message.getUrl());
                // Create the search pattern. Case-insensitive search.
                String searchPattern = Pattern.quote(StringUtils.stripAccents(message.getText()));
                Pattern pattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(StringUtils.stripAccents(message.getUrl()));
                // Find and highlight all instances of the search query
                while (matcher.find()) {
                    // Set the background color of the matched text to yellow
                    spannableBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // Set the text color of the matched text to black
                    spannableBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

                fileTitle.setText(spannableBuilder);
            }
    }

    /**
     * The thumbnail comes from the bytes returned by getEncryptionKey and is loaded without
     * caching into videoPreview, center-cropped.
     */
    private void bindVideo(Message message) {
        Glide.with(itemView.getContext()).asBitmap()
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
                .skipMemoryCache(true).dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        videoPreview.setImageBitmap(bitmap);
                        videoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadCleared(Drawable errorDrawable) {

                    }
                });

        // The info line holds formatDuration(getPageCount()) when that count is positive, then the
        // formatted size from getDuration. It is written to the same fileInfoView that the file
        // and pdf binders use.
        StringBuilder additionalInfo = new StringBuilder();
        int pageCount = message.getPageCount();

        if (pageCount > 0) {
            additionalInfo.append(formatDuration(pageCount)).append(" • ");
        }

        String fileSize = StringUtils.formatFileSize(message.getDuration());
        if (!fileSize.isEmpty()) {
            additionalInfo.append(fileSize);
        }

        fileInfoView.setText(additionalInfo.toString());

        final Button fileDownload = videoCell.findViewById(R.id.file_download_button_bg);
        final CircularProgressBar fileProgress = videoCell.findViewById(R.id.file_download_progress_bg);

        updateDownloadProgress(message, fileProgress, fileDownload);

        // In the downloaded state the play button is shown, and one listener is shared by the
        // button and the whole cell. Like the image cell, it opens the content through showImage.
        if (message.getRetryCount() == 1) {
            itemView.setTag(null);
            videoPlayButton.setVisibility(View.VISIBLE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener.getActionMode() == null) {
                        if (message.isDirect())
                            showImage(message, message.getConversationId());
                        else
                            showImage(message, message.getLocation());
                    } else {
                        actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                    }
                }
            };

            videoPlayButton.setOnClickListener(listener);
            videoCell.setOnClickListener(listener);
        } else {
            // Until the video is downloaded, the play button is hidden and the cell listener is
            // cleared. Only the download button acts.
            itemView.setTag("only_reply_animation");
            videoPlayButton.setVisibility(View.GONE);
            videoCell.setOnClickListener(null);
            fileDownload.setText(StringUtils.formatFileSize(message.getDuration()));
            fileDownload.setOnClickListener(v -> {

                if (actionListener.getActionMode() == null) {
                    // downloadFile hides this button and shows the ring itself before the download
                    // starts.
                    downloadFile(message, message.getType(), fileDownload, fileProgress);
                } else {
                    actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                }
            });
        }
    }

    /**
     * The preview comes from the Base64 caption. A null caption leaves bytes null. The loaded
     * bitmap is passed through ImageUtils.scaleBitmapToFit with 600 by 600 before it is shown.
     */
    private void bindPdf(Message message) {
        String b64 = message.getCaption();
        byte[] bytes = null;
        if (b64 != null) {
            bytes = Base64.decode(b64, Base64.DEFAULT);
        }
        Glide.with(itemView.getContext()).asBitmap()
                .load(bytes).transform(new AlignedFitTransformation(itemView.getContext(), 1, 0))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        Bitmap scaledBitmap = ImageUtils.scaleBitmapToFit(bitmap, 600, 600);
                        pdfPreview.setImageBitmap(scaledBitmap);
                        pdfPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadCleared(Drawable errorDrawable) {

                    }
                });
        pdfTitle.setText(message.getUrl() == null ? "Döküman" : message.getUrl());

        final Button fileDownload = pdfCell.findViewById(R.id.file_download_button_bg);
        final CircularProgressBar fileProgress = pdfCell.findViewById(R.id.file_download_progress_bg);

        updateDownloadProgress(message, fileProgress, fileDownload);
        // In the downloaded state a tap on the cell calls openPdf, or toggles selection in action
        // mode. Otherwise the cell listener is cleared and only the download button acts.
        if (message.getRetryCount() == 1) {
            itemView.setTag(null);
            pdfCell.setOnClickListener(v -> {
                if (actionListener.getActionMode() == null) {
                    openPdf(message);
                }else {
                    actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                }
            });
        } else {
            itemView.setTag("only_reply_animation");
            pdfCell.setOnClickListener(null);
            fileDownload.setText(StringUtils.formatFileSize(message.getDuration()));
            fileDownload.setOnClickListener(v -> {

                if (actionListener.getActionMode() == null) {
                    // The pdf download goes through downloadImage, whose Button parameter matches
                    // the _bg button used in this cell.
                    downloadImage(message, message.getType(), fileDownload, fileProgress);
                } else {
                    actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                }

            });
        }

        // Initialize the additionalInfo builder
        StringBuilder additionalInfo = new StringBuilder();

        // Get page count from the message
        int pageCountFromMessage = message.getPageCount();
        // For example, a page count of 3 and a formatted size of "1.2 MB" give "3 sayfa • 1.2 MB".
        // A page count of 0 or below leaves only the size.
        if (pageCountFromMessage > 0) {
            additionalInfo.append(pageCountFromMessage).append(" sayfa").append(" • ");
        }

        // Add file size if available
        String fileSize = StringUtils.formatFileSize(message.getDuration());
        if (!fileSize.isEmpty()) {
            additionalInfo.append(fileSize);
        }

        fileInfoView.setText(additionalInfo.toString());

            // Uses the same highlighting as the file title: a literal, case-insensitive getText
            // query applied to the pdf title taken from getUrl.
            if (message.isEncrypted() && StringUtils.isNotEmpty(message.getUrl())) {
                // Create a spannable string for the encrypted message
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(message.getUrl());
                // Create the search pattern. Case-insensitive search.
                String searchPattern = Pattern.quote(StringUtils.stripAccents(message.getText()));
                Pattern pattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(StringUtils.stripAccents(message.getUrl()));
                // Find and highlight all instances of the search query
                while (matcher.find()) {
                    // Set the background color of the matched text to yellow
                    spannableBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // Set the text color of the matched text to black
                    spannableBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

                pdfTitle.setText(spannableBuilder);
            }
    }

    /**
     * Binds a text message. Correctly "linkifies" the text also.
     *
     * @param message The text message to show.
     */
    private void bindText(Message message) {
        // The text body comes from getMimeType. Its size is reset on every bind because the emoji
        // branch below can enlarge it.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getMessageTextSize());
        messageText.setEmojiSize((int) getEmojiTextSize());
        // A body made of exactly one emoji gets 1.7 times the emoji size. For example, if
        // getEmojiTextSize returns 40, the size becomes 68.
        if (EmojiUtils.isOnlyEmojis(message.getMimeType())) {
            if (EmojiUtils.emojisCount(message.getMimeType()) == 1) {
                messageText.setEmojiSize((int) (getEmojiTextSize() * 1.7));
            }
        }
        // The plain body is set first. linkifyText then replaces it with a spanned copy only when
        // it finds a URL.
        messageText.setText(message.getMimeType());
        linkifyText(messageText, message.getMimeType(), urlClickListener);
        // A plain click acts only in action mode, where it toggles selection. A long click always
        // selects the message and consumes the event.
        messageText.setOnClickListener(l -> {
            if (actionListener.getActionMode() != null) {
                actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
            }
        });
        messageText.setOnLongClickListener(l -> {
            actionListener.selectMessage(message, RecipientMessageViewHolder2.this);
            return true;
        });

        // When getFileName is non-empty, a body of 25 or more characters wraps its content, and a
        // shorter one gets a fixed width of 160dp in pixels. For example, at density 2.0 that is
        // (int) 320.5, which is 320px.
        if (StringUtils.isNotEmpty(message.getFileName())) {
            if (message.getMimeType().length() >= 25) {
                messageText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                int MAX_WIDTH = (int) (160 * itemView.getContext().getResources().getDisplayMetrics().density + 0.5f);
                messageText.getLayoutParams().width = MAX_WIDTH;
            }
        } else
            messageText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The highlighted text is built from the raw body, so it carries the search spans but not
        // the link spans added by linkifyText.
        if (message.isEncrypted()) {
            // Create a spannable string for the encrypted message
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(message.getMimeType());
            // Create the search pattern. Case-insensitive search.
            String searchPattern = Pattern.quote(StringUtils.stripAccents(message.getText()));
            Pattern pattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(StringUtils.stripAccents(message.getMimeType()));
            // Find and highlight all instances of the search query
            while (matcher.find()) {
                // Set the background color of the matched text to yellow
                spannableBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Set the text color of the matched text to black
                spannableBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            messageText.setText(spannableBuilder);
        }
    }

    /**
     * Utility function to "linkify" a text message.
     *
     * @param text The text view displaying the message.
     * @param message   The body of the message.
     */
    void linkifyText(final TextView text, final String message, final LinkClickListener urlClickListener) {
        String[] schemes = {"(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]"};
        SpannableString spannableString = new SpannableString(message);
        for (String pattern : schemes) {
            // Create Pattern object
            Pattern r = Pattern.compile(pattern, Pattern.DOTALL);
            // Now create matcher object.
            Matcher m = r.matcher(message);
            while (m.find()) {
                int start = m.start();
                int end = m.end();

                LinkSpan span = new LinkSpan(urlClickListener);
                span.link = message.substring(start, end);
                spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The view receives the spanned text only after at least one match. With no URL it
                // keeps the text the caller set.
                text.setText(spannableString);
            }
        }
        text.setLinkTextColor(itemView.getContext().getResources().getColor(R.color.textLink));
        text.setLinksClickable(true);
        // LinkMovementMethod dispatches taps to the spans. Clearing focusability afterwards keeps
        // the text view from taking focus in the row.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setFocusable(false);
    }

    /**
     * Parses the contact JSON from getMimeType and shows a summary. The first contact's account
     * name feeds the picture load, so the parsed list must hold at least one entry, or get(0)
     * throws.
     */
    private void bindContact(Message message) {
        List<ContactItem> contacts = ContactParser.contactsFromJson(message.getMimeType());
        contactNameView.setText(ContactTextFormatter.summarize(contacts));
        final ContactItem contact = contacts.get(0);
        String email = contact.getAccountName();

        GlideUtils.loadImageRemoteCached(itemView.getContext(), contactImage,
                email, false);
        contactShowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hands the raw contact JSON to AddContactActivity under the "json"
                // extra, unparsed.
                Intent intent = new Intent(itemView.getContext(), AddContactActivity.class);
                intent.putExtra("json", message.getMimeType());
                itemView.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Parses the location JSON from getMimeType into a map and loads the map image from the bytes
     * returned by getEncryptionKey. A failed load shows an error drawable instead.
     */
    private void bindLocation(final Message message) {
        // Get latitude, longitude, and additional information from the message
        Map<String, Object> mapValues = new Gson().fromJson(message.getMimeType(), new TypeToken<HashMap<String, Object>>(){}.getType());

        // Load the location bitmap
        Glide.with(itemView.getContext()).asBitmap()
                .load(message.getEncryptionKey())
                .listener(new RequestListener<Bitmap>() {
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
                .skipMemoryCache(true).dontAnimate()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        locationImage.setImageBitmap(bitmap);
                        locationImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    @Override
                    public void onLoadCleared(Drawable errorDrawable) {
                        // Handle when the load is cleared, if necessary
                    }
                });

        // The casts below need info, latitude and longitude to be JSON strings. Gson reads a JSON
        // number into an Object value as a Double, which can't be cast to String.
        if (mapValues != null){
            String info = "";
            if (mapValues.containsKey("info"))
                info = (String) mapValues.get("info");

                // Runs even when info is empty. This clears text left over from an earlier row
                // before the visibility check below.
                locationTextView.setText(info);

            if (StringUtils.isNotEmpty(info)) {
                locationTextView.setVisibility(View.VISIBLE);
                if (message.isEncrypted()) {
                    // Create a spannable string for the encrypted message
                    SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(info);
                    // Create the search pattern. Case-insensitive search.
                    String searchPattern = Pattern.quote(StringUtils.stripAccents(message.getText()));
                    Pattern pattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(StringUtils.stripAccents(info));
                    // Find and highlight all instances of the search query
                    while (matcher.find()) {
                        // Set the background color of the matched text to yellow
                        spannableBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        // Set the text color of the matched text to black
                        spannableBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    locationTextView.setText(spannableBuilder);
                }
            } else {
                locationTextView.setVisibility(View.GONE);
            }

            // The tap listener is installed only when both coordinates are present and non-empty
            // strings. In action mode the tap toggles selection instead of opening the location.
            if (mapValues.containsKey("latitude") && mapValues.containsKey("longitude")) {

                String latitude = (String) mapValues.get("latitude");
                String longitude = (String) mapValues.get("longitude");

                if (StringUtils.isNotEmpty(latitude) && StringUtils.isNotEmpty(longitude)) {
                    // The lambda needs an effectively final variable, and info is reassigned
                    // above, so its value is copied here.
                    String finalInfo = info;
                    locationCell.setOnClickListener(v -> {
                        if (actionListener.getActionMode() == null) {
                            ChatActions.getInstance().openLocation(latitude, longitude, finalInfo);
                        } else {
                            actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds the time text view.
     *
     * @param message The message whose time is shown.
     */
    private void bindTime(Message message) {
        // "HH:mm" gives 24-hour time, so 14:05 is shown as "14:05".
        this.timestampView.setText(Clock.formatDate(message.getTimestamp(), "HH:mm"));
    }

    /**
     * The star shows only when the flags equal exactly 1. Any other value, such as 3, hides it,
     * and deleted messages are forced to 0.
     */
    private void bindStarred(Message message) {
        int flags = message.getFlags();

        if (message.getType().equals("delete_message_from_all")) {
            starredIcon.setVisibility(View.GONE);
            flags = 0;
        }

        if (flags == 1) {
            this.starredIcon.setVisibility(View.VISIBLE);
        } else {
            this.starredIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Sets one of three states. With a retry count of 1 both views are hidden. With a null hash
     * only the button shows. Otherwise the ring shows the hash, read as a downloaded count,
     * against getWidth.
     */
    private void updateDownloadProgress(Message message, CircularProgressBar fileProgress, View downloadButton) {
        if (message.getRetryCount() == 1) {
            fileProgress.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
        } else {
            Log.i("%%%", "setDownloadProgressValue: PROGRESS VAL: " + message.getHash());
            if (message.getHash() == null) {
                fileProgress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            } else {
                fileProgress.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                int finalSize = message.getWidth();
                try {
                    int downloaded = Integer.parseInt(message.getHash());

                    if (finalSize > 0) {
                        // The percentage uses integer division. For example, 512 downloaded of
                        // 2048 gives 25. The product stays within int range only while downloaded
                        // is at most 21,474,836.
                        fileProgress.setProgress(downloaded * 100 / finalSize);
                        // Once the downloaded count reaches the final size the ring is hidden. A
                        // hash that doesn't parse as an int leaves the ring visible and unchanged.
                        if (downloaded == finalSize) {
                            fileProgress.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Tints the recipient balloon with the row colour and sets it as the background of the message
     * group on every bind.
     */
    private void bindBackground() {
        Drawable balloon = ImageUtils.tintDrawable(itemView.getContext(),
                R.color.rowRecipientBackground, R.drawable.balloon_recipient);
        messageGroup.setBackground(balloon);
    }

    /**
     * Builds the header line as one name, an arrow icon, then a second name. The ImageSpan covers
     * the trailing space of the first part, so the icon stands where that space was.
     */
    private void bindSender(Message message) {

        String sender = message.getRecipient();
        String senderId = message.getSender();
        SpannableStringBuilder displayNameBuilder = new SpannableStringBuilder();

        // For group messages getRecipient is used as the group id. When the group is not found,
        // nothing is appended and the header is left empty.
        if (message.isGroup()) {
            GroupManager messageFactory = ChatManager.getInstance().getMessageFactory();
            ChatGroup chatGroup = messageFactory.getGroup(sender);
            if (chatGroup != null) {
                String groupName = "";
                if (StringUtils.isNotEmpty(chatGroup.getName()))
                    groupName = chatGroup.getName();

                if (!currentUserId.equals(senderId)) {
                    User senderObj = ChatManager.getInstance().getMessageSender().findUser(senderId);
                    if (senderObj == null) {
                        // A sender missing from the lookup falls back to a UserAccount built from
                        // the id, so getDisplayName can be called either way.
                        senderObj = new UserAccount(senderId);
                    }
                    ImageSpan drawableSpan = new ImageSpan(itemView.getContext(), R.drawable.ic_arrow_starred_message);

                    SpannableString spannable = new SpannableString(senderObj.getDisplayName() + " ");
                    spannable.setSpan(drawableSpan, spannable.length() - 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    displayNameBuilder.append(spannable);
                    displayNameBuilder.append(groupName);

                } else {
                    ImageSpan drawableSpan = new ImageSpan(itemView.getContext(), R.drawable.ic_arrow_starred_message);
                    SpannableString spannable = new SpannableString("Siz ");
                    spannable.setSpan(drawableSpan, spannable.length() - 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    displayNameBuilder.append(spannable);
                    displayNameBuilder.append(groupName);
                }
            }

        } else {
            // For direct messages the name comes from getRecipient, resolved to a display name
            // when one exists. The fixed "Siz" label goes before or after that name depending on
            // whether the current user sent the message.
            User senderObj = ChatManager.getInstance().getMessageSender().findUser(sender);
            if (senderObj == null)
                senderObj = new UserAccount(sender);
            if (StringUtils.isNotEmpty(senderObj.getDisplayName())) {
                sender = senderObj.getDisplayName();
            }

            if (currentUserId.equals(message.getSender())) {
                ImageSpan drawableSpan = new ImageSpan(itemView.getContext(), R.drawable.ic_arrow_starred_message);
                SpannableString spannable = new SpannableString("Siz ");
                spannable.setSpan(drawableSpan, spannable.length() - 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                displayNameBuilder.append(spannable);
                displayNameBuilder.append(sender);

            } else {
                ImageSpan drawableSpan = new ImageSpan(itemView.getContext(), R.drawable.ic_arrow_starred_message);
                SpannableString spannable = new SpannableString(sender + " ");
                spannable.setSpan(drawableSpan, spannable.length() - 1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                displayNameBuilder.append(spannable);
                displayNameBuilder.append("Siz");
            }
        }

        // Set the display name
        senderNameView.setText(displayNameBuilder);
    }

    /**
     * Binds the avatar views.
     *
     * @param message The message whose sender's avatar is shown.
     */
    private void bindAvatar(final Message message) {
        // The current user's own messages use the cached currentUser. Other messages look up the
        // user by getConversationId, with a UserAccount built from that id as the fallback.
        User sender;
        if (currentUserId.equals(message.getSender())) {
            sender =  currentUser;
        } else {
            sender = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId());
            if (sender == null)
                sender = new UserAccount(message.getConversationId());
        }

        GlideUtils.loadImageRemoteCached(itemView.getContext(), senderPicture, sender.getPictureUrl(), false);
        final User avatarUser = sender;
        senderPicture.setOnClickListener(v ->
        {
            // Tapping the avatar opens the profile picture, except when the avatar's email equals
            // currentUserId.
            if (!currentUserId.equals(avatarUser.getEmail()))
                ProfilePictureLauncher.openProfilePicture(
                        itemView.getContext(), senderPicture, avatarUser.getEmail());
        });
    }


    /**
     * Fills the date view with the chat-formatted date that Clock.formatChatDate builds from the
     * timestamp.
     */
    private void bindDate(Message message) {
        String formattedDate2 = Clock.formatChatDate(itemView.getContext(), message.getTimestamp());
        messageDateView.setText(formattedDate2);
    }



    /**
     * Swaps the button for the progress ring and starts a FileDownloader with getWidth and the
     * message id. Each progress callback stores the count in the hash and asks the adapter to
     * redraw the row, which redraws the ring through updateDownloadProgress.
     */
    private void downloadFile(Message message, String type, final View download, final CircularProgressBar progressBar) {
        Context context = itemView.getContext();
        download.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new FileDownloader(context, message, type,
                message.getWidth(), message.getId(), new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(String result, Message downloadedMessage) {

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(int code, Exception e) {
                // Error code 51 gets its own toast. Every error clears the hash and brings the
                // button back, so the next bind shows the not-started state.
                if (code == 51) {
                    Toast.makeText(itemView.getContext(), "Dosya telefondan yada sunucudan silinmiş olabilir", Toast.LENGTH_LONG).show();
                }
                message.setHash(null);
                progressBar.setVisibility(View.GONE);
                download.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int downloaded, int fileSize) {
                // Progress is stored only when the reported file size is positive, so reports
                // without a size never move the ring.
                if (fileSize > 0) {
                    message.setHash(String.valueOf(downloaded));
                    actionListener.updateMessageAt(actionListener.indexOfMessageId(message.getId()), message);
                }
            }
        }).execute(0);
    }

    /**
     * Works like downloadFile but does not hide the button at start. On completion it wires the
     * audio player on this holder directly instead of only hiding the ring.
     */
    private void downloadAudio(Message message, String type, final ImageView download, final CircularProgressBar progressBar) {
        Context context = itemView.getContext();
        progressBar.setVisibility(View.VISIBLE);

        new FileDownloader(context, message, type,
                message.getWidth(), message.getId(), new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(String result, Message downloadedMessage) {
                bindAudioPlayer(message);
            }

            @Override
            public void onError(int code, Exception e) {
                if (code == 51) {
                    Toast.makeText(itemView.getContext(), "Ses telefondan yada sunucudan silinmiş olabilir", Toast.LENGTH_LONG).show();
                }
                message.setHash(null);
                progressBar.setVisibility(View.GONE);
                download.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int downloaded, int fileSize) {
                if (fileSize > 0) {
                    message.setHash(String.valueOf(downloaded));
                    actionListener.updateMessageAt(actionListener.indexOfMessageId(message.getId()), message);
                }
            }
        }).execute(0);
    }

    /**
     * Same flow as downloadFile, typed for the Button used by the image and pdf cells. It is also
     * the download path for pdf messages.
     */
    private void downloadImage(Message message, String type, final Button download, final CircularProgressBar progressBar) {
        Context context = itemView.getContext();
        download.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new FileDownloader(context, message, type,
                message.getWidth(), message.getId(), new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(String result, Message downloadedMessage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(int code, Exception e) {
                if (code == 51) {
                    Toast.makeText(itemView.getContext(), "Resim telefondan yada sunucudan silinmiş olabilir", Toast.LENGTH_LONG).show();
                }
                message.setHash(null);
                progressBar.setVisibility(View.GONE);
                download.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int downloaded, int fileSize) {
                if (fileSize > 0) {
                    message.setHash(String.valueOf(downloaded));
                    actionListener.updateMessageAt(actionListener.indexOfMessageId(message.getId()), message);
                }
            }
        }).execute(0);
    }

    /**
     * Attaches the shared AudioPlayerManager player to this view, keyed by the message id. It then
     * restores the speed from getProgress, where 0 means unset and is treated as 1x.
     */
    private void bindAudioPlayer(Message message) {
        final String messageId = message.getId();
        AudioPlayerManager.getInstance(itemView.getContext()).attachPlayer(messageId, audioPlayerView);

        this.speedIcon.setVisibility(View.VISIBLE);

        playbackSpeed = message.getProgress();

        // A stored value outside 0, 1, 1.25, 1.5 and 2 leaves speedText unchanged but is still
        // kept in playbackSpeed for playback.
        if (playbackSpeed == 1.0f | playbackSpeed == 0.0f) {
            speedText.setText("1x");
            playbackSpeed = 1.0f;
        } else if (playbackSpeed == 1.25f) {
            speedText.setText("1.25x");
            playbackSpeed = 1.25f;
        } else if (playbackSpeed == 1.5f) {
            speedText.setText("1.5x");
            playbackSpeed = 1.5f;
        } else if (playbackSpeed == 2f) {
            speedText.setText("2x");
            playbackSpeed = 2f;
        }

        // Play reads the bytes through getFileBytes. When they are missing a toast is shown.
        // Otherwise the speed label replaces the icon, playback starts, and the current speed is
        // applied to the same message id.
        audioPlayButton.setOnClickListener(l -> {
            byte[] bytes = getFileBytes(messageId);
            if (bytes != null) {
                speedIcon.setVisibility(View.GONE);
                speedText.setVisibility(View.VISIBLE);
                AudioPlayerManager.getInstance(itemView.getContext()).playAudio(messageId, bytes);
                AudioPlayerManager.getInstance(itemView.getContext()).setPlaybackSpeed(messageId, playbackSpeed);
            } else {
                Toast.makeText(itemView.getContext(), "Ses dosyası oynatılamadı.", Toast.LENGTH_SHORT).show();
            }

        });

        // Each tap steps the speed by the current label: 1x to 1.25x to 1.5x to 2x and back to 1x.
        // The new speed is stored in the message and applied to the player.
        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentText = speedText.getText().toString();

                if (currentText.equals("1x")) {
                    playbackSpeed = 1.25f;
                    message.setProgress(1.25f);
                    speedText.setText("1.25x");
                } else if (currentText.equals("1.25x")) {
                    playbackSpeed = 1.5f;
                    message.setProgress(1.5f);
                    speedText.setText("1.5x");
                } else if (currentText.equals("1.5x")) {
                    playbackSpeed = 2f;
                    message.setProgress(2f);
                    speedText.setText("2x");
                } else if (currentText.equals("2x")) {
                    playbackSpeed = 1.0f;
                    message.setProgress(1f);
                    speedText.setText("1x");
                }

                // Oynatıcı hızını ayarlayın
                AudioPlayerManager.getInstance(itemView.getContext()).setPlaybackSpeed(messageId, playbackSpeed);
            }
        });

        // The player view toggles selection only in action mode. A long press always selects the
        // message and consumes the event.
        audioPlayerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View l) {
                    if (actionListener.getActionMode() != null) {
                        actionListener.toggleMessage(message, RecipientMessageViewHolder2.this);
                    }
                }
            });

            audioPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View l) {
                    actionListener.selectMessage(message, RecipientMessageViewHolder2.this);
                    return true;
                }
            });
        }

}
