/*
 * Forwards content handed over in the launching intent (several images, one image for editing, a
 * video, an office, pdf or txt document, an audio file, a vCard contact, or plain text) to the
 * recipient ids in the intent's "emails" extra. onCreate binds the views, and handleSharedIntent
 * then branches on the "sharedParam" string to set up a preview. After that, prepareSend builds
 * attachment metadata maps through ChatManager and installs a send-button handler that switches on
 * the same string. File-like items go through sendFile, which makes one local message per
 * recipient, registers a file id in the encrypted database, uploads the bytes once and then
 * forwards to each recipient; images and video first get preview bytes and a base64 caption image.
 * The "EDIT_TEXT" path instead lets the user pick recipients in a contact-list fragment, whose
 * taps arrive in onContactClicked and fill selectedRecipients. Ids containing "@" are treated as
 * direct users throughout, and all other ids as groups.
 */
package com.melvarex.dev.ui.messages;

import app.chat.User;
import app.chat.UserAccount;
import app.chat.ChatManager;
import app.chat.ConversationMessagesHandler;
import app.chat.GroupManager;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlayer;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.ChatGroup;
import app.chat.Clock;
import app.chat.Conversation;
import app.chat.ContactClickListener;
import app.chat.ContactParser;
import app.chat.Crypto;
import app.chat.EditImageLauncher;
import app.chat.EmojiPopup;
import app.chat.EmojiPopupColors;
import app.chat.FileUtils;
import app.chat.HeaderContactListFragment;
import app.chat.ImageCompressor;
import app.chat.ImageUtils;
import app.chat.Message;
import app.chat.NotificationContent;
import app.chat.MessageListener;
import app.chat.ChatException;
import app.chat.PhotoFileCreator;
import app.chat.SettingsCallback;
import app.chat.StringUtils;
import app.chat.VCardParser;
import app.chat.VideoCompressor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.CopyDisabledEmojiTextView;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements ContactClickListener so that the recipient-picker fragment created in setupSendButton
 * can report taps back to onContactClicked on this activity.
 */
public class FromOutsideActivity extends AppCompatActivity implements ContactClickListener {

    /**
     * Set only in onActivityResult from the editor's result extras, and read by sendCapturedImage
     * right after.
     */
    private Uri imageUri;
    private StyledPlayerView videoView;
    /**
     * Created only in the "sharedVideo" branch, so it stays null for every other share type;
     * onPause and onDestroy check it for null before use.
     */
    private ExoPlayer player;
    private TextView countText;
    /**
     * Created in the first stage of the EDIT_TEXT send button, before the picker fragment is
     * attached, so onContactClicked and updateSelectedNames always find a list. Entries are unique
     * by email.
     */
    ArrayList<User> selectedRecipients;
    private HeaderContactListFragment recipientFragment;
    private FrameLayout container;
    /**
     * Copied from the "sharedParam" extra in prepareSend; the send-button listener switches on
     * this field when it is clicked, not on a value captured earlier.
     */
    String sharedType;
    /**
     * Recipient ids for sending. An id with "@" becomes a "direct" channel and any other id a
     * "group" channel. They are filled from the "emails" extra, or rebuilt from selectedRecipients
     * in the EDIT_TEXT flow.
     */
    ArrayList<String> recipientEmails;
    private TextView selectedContactsText;

    private EmojiPopup emojiPopup;
    private RelativeLayout bottomLayer;
    private FloatingActionButton sendButton;
    private ConstraintLayout textBar;
    private ImageView emojiButton;
    /**
     * Holds temp-file paths parsed as Uris and is filled only in the "sharedImages" branch;
     * sendImages returns at once while it is null.
     */
    private List<Uri> imageUris;
    /**
     * Shared dialog shown while a video is compressed; setupProgressDialog must run before
     * handleSharedIntent because prepareSend shows it.
     */
    private ProgressDialog progressDialog;
    CopyDisabledEmojiTextView messageText;
    Uri videoUri = null;
    /**
     * Starts empty and is replaced from the video compression callback. A send click that comes
     * before that callback sees no "filesize" entry, so getFileSize returns 0 and the load-error
     * toast is shown instead of sending.
     */
    Map<String,Object> videoInfo = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The order matters: views are bound before handleSharedIntent writes to countText,
        // videoView and textBar, and the emoji popup is set up last because it needs messageText
        // and emojiButton.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_from_outside);

        setupProgressDialog();
        bindViews();
        handleSharedIntent();
        focusTextInput();
        showUsernames();
        setupEmojiPopup();
    }

    /**
     * Requires a non-null "sharedParam" extra, because a String switch on null throws. Any value
     * not listed skips the preview setup but still reaches prepareSend.
     */
    private void handleSharedIntent(){

        Intent intent = getIntent();
        String sharedParam = intent.getStringExtra("sharedParam");

        switch (sharedParam){

            case "sharedImages":

                // A fresh list for each call; each entry is a filesystem path of a temporary JPEG
                // copy rather than the original shared Uri.
                imageUris = new ArrayList<>();
                ArrayList<Uri> uriList = intent.getParcelableArrayListExtra("sharedData");

                // Each shared Uri is copied into a temporary JPEG first. The copy's file Uri is
                // turned back into a plain path, and that path is stored as a Uri with no scheme.
                for (Uri uri : uriList) {

                    Uri data = Uri.fromFile(PhotoFileCreator.copyUriToTempJpeg(this, uri));

                    String pathFromUri = FileUtils.getPathFromUri(getApplicationContext(), data);
                    imageUris.add(Uri.parse(pathFromUri));
                }

                // The count shown is the number of incoming Uris; for example three shared images
                // produce a text starting with "3".
                int count = uriList.size();
                countText.setVisibility(View.VISIBLE);
                countText.setText(count + " öğe gönderilecek");

                break;
            case "sharedDoc":

                // All document kinds show the same single-item text; the concrete type string
                // ("doc", "xls", and so on) is chosen later in prepareSend.
                countText.setText("1 doküman öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;

            case "sharedDocx":

                countText.setText("1 doküman öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;

            case "sharedXls":

                countText.setText("1 doküman öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;

            case "sharedXlsx":

                countText.setText("1 doküman öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;

            case "sharedPpt":

                countText.setText("1 doküman öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;

            case "sharedPptx":

                countText.setText("1 doküman öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;

            case "sharedTxt":

                countText.setText("1 doküman öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;
            case "sharedVideo":

                videoView.setVisibility(View.VISIBLE);

                // Preview only: the item is prepared but setPlayWhenReady(false) keeps it from
                // starting on its own. onPause pauses it and onDestroy releases it.
                player = new ExoPlayer.Builder(this).build();
                videoView.setPlayer(player);
                // Here "sharedData" is a string extra holding a Uri, unlike the "sharedImages"
                // case, where it is a parcelable Uri list.
                Uri uri = Uri.parse(intent.getStringExtra("sharedData"));
                Log.e("QQQQ",uri+"");
                MediaItem mediaItem =  MediaItem.fromUri(uri);
                player.setMediaItem(mediaItem);
                player.prepare();
                player.setPlayWhenReady(false);

                break;

            case "sharedImage":

                // The single image is copied to a temporary JPEG and opened in the image editor
                // together with the "usernames" text; the image is sent later from
                // onActivityResult, not from the send button.
                Uri data = Uri.fromFile(PhotoFileCreator.copyUriToTempJpeg(this, Uri.parse(intent.getStringExtra("sharedData"))));

                String usernames = intent.getStringExtra("usernames");

                EditImageLauncher.launchEditImage(FromOutsideActivity.this, FileUtils.getPathFromUri(getApplicationContext(), data), usernames);
                break;

            case "sharedContact":

                // The vCard text is read from the Uri, parsed, converted to JSON and sent at once.
                // recipientEmails is assigned first because sendContact reads it, and it is
                // assigned again from the same extra in prepareSend.
                String s = ContactParser.contactsToJson(VCardParser.parseVCards(
                        FileUtils.readUriAsString(this, Uri.parse(intent.getStringExtra("sharedData")))));
                ArrayList<String> aa= (ArrayList<String>) intent.getSerializableExtra("emails");
                recipientEmails = aa;
                sendContact(s);

                break;

            case "sharedAac":

                countText.setText("1 ses kaydı gönderilecek");
                countText.setVisibility(View.VISIBLE);
                break;

            case "sharedText":

                String textExtra = intent.getStringExtra("sharedData");

                // Shows the shared text in the editable bar; the "sharedText" case of the send
                // button reads the edited text at click time.
                textBar.setVisibility(View.VISIBLE);
                messageText.setText(textExtra);

                break;
            case "EDIT_TEXT":

                // Recipients here come from the picker rather than the intent, so the method
                // returns before prepareSend; otherwise prepareSend would replace the two-stage
                // listener that setupSendButton installs.
                String editText = intent.getStringExtra("sharedData");
                textBar.setVisibility(View.VISIBLE);
                messageText.setText(editText);
                setupSendButton();

                return;
            case "sharedPdf":

                countText.setText("1 pdf öğesi gönderilecek");
                countText.setVisibility(View.VISIBLE);

                break;
        }
        // Also reached by "sharedImage" and "sharedContact". For those, no attachment branch below
        // matches and the click handler's switch has no case, so the button does nothing for them.
        prepareSend();
    }

    /**
     * Runs the entry setup for all non-edit types. Document and audio metadata are built
     * synchronously, and video metadata is built asynchronously after compression. The click
     * listener is registered last.
     */
    private void prepareSend(){

        showBottomLayer();

        Intent intent = getIntent();
        sharedType = intent.getStringExtra("sharedParam");
        ArrayList<String> emails = (ArrayList<String>) intent.getSerializableExtra("emails");
        // Replaces any value assigned during handleSharedIntent with the same extra.
        recipientEmails = emails;

        // Default empty map. Types without a branch below ("sharedImages", "sharedText") keep it,
        // and their click cases never read it.
        Map<String, Object> pdfInfo = new HashMap<>();

        if (sharedType.equals("sharedVideo")) {
            // Bu anında compress et
            videoUri = Uri.parse(intent.getStringExtra("sharedData"));

            // Shown before the blocking path lookup and the copy, and cancelled only in the
            // compression callback.
            progressDialog.setMessage("Video hazırlanıyor...");
            progressDialog.show();
            // Resolves a filesystem path from the content Uri through its data column first, and
            // falls back to PhotoFileCreator.getFilePath when that yields null.
            String videoPath = FileUtils.getDataColumn(getApplicationContext(), videoUri);

            if (videoPath == null) {
                videoPath = PhotoFileCreator.getFilePath(getApplicationContext(), videoUri);
            }

            // The compressor works on a temporary copy, so the shared source file itself is passed
            // to it only through its path for buildAttachmentParams.
            File file = FileUtils.copyToTempFile(getApplicationContext(), videoPath);

            // A local copy is needed because the anonymous callback below can capture only
            // effectively final locals, and videoPath is reassigned above.
            String finalVideoPath = videoPath;
            VideoCompressor.compressVideo(getApplicationContext(), file.getPath(), false,
                    new VideoCompressor.CompressCallback() {
                @Override
                public void onCompressed(String path) {

                    // The dialog is cancelled and its text reset to the default preparing string,
                    // so a later show displays the generic message instead of the video one.
                    progressDialog.cancel();
                    progressDialog.setMessage(getString(R.string.dialog_preparing));

                    Uri compressedVideoUri = Uri.parse("file://" + path);
                    videoInfo = ChatManager.getInstance().buildAttachmentParams(finalVideoPath, compressedVideoUri, "video");

                    PhotoFileCreator.deleteFilesInPictures(getApplicationContext());

                }
                }
            );
        } else if (sharedType.equals("sharedPdf")) {

            Uri pdfUri = Uri.parse(intent.getStringExtra("sharedData"));
            // For documents no original path is passed; the third argument is the type string that
            // sendFile later receives again as type_.
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, pdfUri, "pdf");

        } else if (sharedType.equals("sharedDoc")) {

            Uri docUri = Uri.parse(intent.getStringExtra("sharedData"));
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, docUri, "doc");

        } else if (sharedType.equals("sharedDocx")) {

            Uri docxUri = Uri.parse(intent.getStringExtra("sharedData"));
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, docxUri, "docx");

        } else if (sharedType.equals("sharedXls")) {

            Uri xlsUri = Uri.parse(intent.getStringExtra("sharedData"));
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, xlsUri, "xls");

        } else if (sharedType.equals("sharedXlsx")) {

            Uri xlsxUri = Uri.parse(intent.getStringExtra("sharedData"));
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, xlsxUri, "xlsx");

        } else if (sharedType.equals("sharedPpt")) {

            Uri pptUri = Uri.parse(intent.getStringExtra("sharedData"));
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, pptUri, "ppt");

        } else if (sharedType.equals("sharedPptx")) {

            Uri pptxUri = Uri.parse(intent.getStringExtra("sharedData"));
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, pptxUri, "pptx");

        } else if (sharedType.equals("sharedTxt")) {

            Uri txtUri = Uri.parse(intent.getStringExtra("sharedData"));
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, txtUri, "txt");

        } else if (sharedType.equals("sharedAac")) {

            Uri aacUri = Uri.parse(intent.getStringExtra("sharedData"));
            // Audio files use the type string "audio" rather than the "sharedAac" name.
            pdfInfo = ChatManager.getInstance().buildAttachmentParams(null, aacUri, "audio");

        }

        // Captured by the anonymous listener, so document clicks use the map built above; the
        // video case instead reads the videoInfo field at click time.
        final Map<String, Object> fileInfo = pdfInfo;

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Used only by the "sharedText" case.
                User loggedUser = ChatManager.getInstance().getLoggedUser();

                switch (sharedType){

                    case "sharedPdf":

                        // A zero result covers an empty file as well as a map with no usable
                        // "filesize" entry, for example when buildAttachmentParams could not read
                        // the source.
                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "pdf");
                        break;

                    case "sharedDoc":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "doc");
                        break;

                    case "sharedDocx":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "docx");
                        break;

                    case "sharedXls":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "xls");
                        break;

                    case "sharedXlsx":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "xlsx");
                        break;

                    case "sharedPpt":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "ppt");
                        break;

                    case "sharedPptx":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "pptx");
                        break;

                    case "sharedTxt":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "txt");
                        break;

                    // No size check here; each image is checked separately after compression
                    // inside sendImages.
                    case "sharedImages":

                        sendImages();

                        break;

                        case "sharedAac":

                        if (getFileSize(fileInfo) == 0) {
                            showFileLoadError();
                            return;
                        }
                        sendFile(fileInfo, "audio");
                        break;

                        case "sharedVideo":

                        // Reads the field, not the captured map, so this check passes only after
                        // the compression callback has stored the real metadata.
                        if (getFileSize(videoInfo) == 0) {
                            showFileLoadError();
                            return;
                        }

                        sendVideo(videoInfo);

                        break;

                        case "sharedText":

                        // The text body is stored through setMimeType, the same field sendContact
                        // uses for its JSON.
                        String fileName = messageText.getText().toString();

                        Message message = new Message();
                        message.setType("text");
                        message.setMimeType(fileName);

                        // Text is sent through forwardMessages to every id in recipientEmails at
                        // once; the callback shows progress, adds the pending message locally,
                        // navigates on onMessageFailed, and closes the activity on onUsers.
                        ChatManager.getInstance().forwardMessages(message, recipientEmails, loggedUser, new ChatManager.MessageCallback() {

                            // Created when the callback object is built on the click, so it
                            // belongs to this activity; the show call below is posted to the UI
                            // thread.
                            ProgressDialog dialog = new ProgressDialog(FromOutsideActivity.this);

                            @Override
                            public void onMessageReady(Message pendigMessage) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setMessage(getString(R.string.dialog_sending));
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                });
                                // A null pending message is skipped; otherwise it is added to
                                // ChatActions on the UI thread.
                                if (pendigMessage != null)
                                    runOnUiThread(() -> ChatActions.getInstance().addMessage(pendigMessage));

                            }

                            @Override
                            public void onMessageFailed(Message message) {

                                dialog.dismiss();

                                // With several recipients the tab screen is started in a new task.
                                // With one recipient the chat is opened directly: known users
                                // through findUser, unknown "@" ids through a placeholder account
                                // whose name equals the address and whose picture string is empty,
                                // and group ids through openNewChat.
                                if(recipientEmails.size()>1){

                                    Intent intent = new Intent(getApplicationContext(), YildizTabActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                }else{
                                    if(recipientEmails.get(0).contains("@")){

                                        User user = ChatManager.getInstance().getMessageSender().findUser(recipientEmails.get(0));
                                        if(user == null){
                                            UserAccount accountData = new UserAccount();
                                            accountData.setEmailAddress(recipientEmails.get(0));
                                            accountData.setContactName(recipientEmails.get(0));
                                            accountData.setProfilePictureBase64("");
                                            user = accountData;
                                        }
                                        ChatActions.getInstance().openChat(user);

                                    }else {
                                        UserAccount accountData1 = new UserAccount(recipientEmails.get(0), recipientEmails.get(0));
                                        ChatActions.getInstance().openNewChat(accountData1);
                                    }
                                }
                            }

                            @Override
                            public void onUsers(User[] recipients) {
                                // The activity closes here, independently of the navigation done
                                // in onMessageFailed.
                                finish();
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * The cast unboxes a Long. A missing entry throws NullPointerException and an Integer value
     * throws ClassCastException, and both are caught and reported as 0. For example {} gives 0,
     * {"filesize": 5} holding an Integer gives 0, and {"filesize": 5L} gives 5.
     */
    private long getFileSize(Map<String, Object> fileInfo) {
        try {
            return (long) fileInfo.get("filesize");

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A shared long toast used by every zero-size check, including the per-image checks inside
     * asynchronous compression callbacks.
     */
    final void showFileLoadError() {
        Toast.makeText(getApplicationContext(), "Dosya kaynağından yüklenemedi. Tekrar deneyiniz", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a two-stage button. The first click with text hides the text bar, shows the contact
     * picker and swaps in a new listener. Later clicks send the text to the chosen recipients.
     */
    private void setupSendButton() {

        showBottomLayer();

        sendButton.setOnClickListener(view -> {

            if (StringUtils.isNotEmpty(messageText.getText().toString())) {

                // The keyboard is hidden before the text bar disappears, while its view still
                // holds focus for hideKeyboard to find.
                hideKeyboard();
                textBar.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);

                // A new empty selection each time the first stage runs, so earlier picks are
                // dropped.
                selectedRecipients = new ArrayList<>();

                // The "recipient_email" extra is passed to the fragment's constructor.
                String recipientEmail = getIntent().getStringExtra("recipient_email");

                recipientFragment = new HeaderContactListFragment(recipientEmail);
                // Inside a lambda "this" is the activity itself, so taps arrive at this class's
                // onContactClicked.
                recipientFragment.setPickerCallback(this);
                // The fragment fills the container view, which was made visible just above.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, recipientFragment).commit();

                messageText.clearFocus();

                // Replaces the first-stage listener, so the checks above no longer run on later
                // clicks.
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // At least one picked contact is required before sending.
                        if (selectedRecipients.isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Lütfen listeden seçim yapınız", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Rebuilt from the picker's selection on every click, in the order the
                        // contacts were picked.
                        recipientEmails = new ArrayList<>();
                        for (User account : selectedRecipients) {
                            recipientEmails.add(account.getEmail());
                        }

                        ArrayList<String> groups = new ArrayList<>();
                        ArrayList<String> users = new ArrayList<>();

                        for (int i = 0; i < recipientEmails.size(); i++) {

                            String email = recipientEmails.get(i);

                            if (!email.contains("@")) {
                                groups.add(email);
                            } else {
                                users.add(email);
                            }
                        }

                        sendTextMessage();
                    }
                });

            } else
                Toast.makeText(getApplicationContext(), "Boş mesaj gönderemezsiniz", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Sends the trimmed text; for example "  hi  " is sent as "hi".
     */
    final void sendTextMessage() {

        User loggedUser = ChatManager.getInstance().getLoggedUser();

        String messageText_ = messageText.getText().toString();
        String params = messageText_.trim();

        Message message = new Message();
        message.setType("text");
        message.setMimeType(params);

        // The same forwardMessages flow as the sharedText case, except that onMessageFailed
        // refreshes the first recipient's open conversation instead of navigating.
        ChatManager.getInstance().forwardMessages(message, recipientEmails, loggedUser, new ChatManager.MessageCallback() {

            ProgressDialog dialog = new ProgressDialog(FromOutsideActivity.this);

            @Override
            public void onMessageReady(Message pendingMessage) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(getString(R.string.dialog_sending));
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });

                // A null pending message is not added to the local list.
                if (pendingMessage != null) {
                    runOnUiThread(() -> ChatActions.getInstance().addMessage(pendingMessage));
                }
            }

            // ✅ BİTTİĞİNDE
            @Override
            public void onMessageFailed(Message message) {

                dialog.dismiss();

                // The conversation map is keyed by recipient id; only the first recipient's
                // conversation is notified, and only if it is currently in the map.
                ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance()
                        .getConversationMap()
                        .get(recipientEmails.get(0));

                if (conversation != null) {
                    conversation.getMessageListener().onMessageUpdated(message, "");
                }
            }

            @Override
            public void onUsers(User[] recipients) {
                finish();
            }
        });
    }

    /**
     * Shared sender for documents, audio, video and captured images. It navigates first, builds a
     * template Message from fileInfo, registers a file id, creates one message per recipient,
     * resolves the recipients, uploads the bytes once, and forwards to each recipient when the
     * upload finishes.
     */
    private void sendFile(Map<String, Object> fileInfo, String type_) {

        // More than one recipient opens the tab screen; exactly one opens that chat; an empty list
        // opens nothing and the sending still continues.
        if (recipientEmails.size() > 1) {

            Intent intent = new Intent(getApplicationContext(), YildizTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else if (recipientEmails.size() == 1) {

            if (recipientEmails.get(0).contains("@")) {
                User user = ChatManager.getInstance().getMessageSender().findUser(recipientEmails.get(0));
                if (user == null) {
                    user = new UserAccount(recipientEmails.get(0));
                }
                ChatActions.getInstance().openChat(user);
            } else {
                ChatActions.getInstance().openNewChat(new UserAccount(recipientEmails.get(0), recipientEmails.get(0)));
            }
        }

        // A template message whose fields carry the file metadata under reused names: the filename
        // goes to url, the blurred base64 to caption, the size to duration, the partition size to
        // height, the part count to width, and the hash to subject.
        Message message = new Message();
        message.setType(type_);

        // The file bytes themselves are kept in the template's thumbnail field and are passed
        // separately to uploadForwardedFile below.
        byte[] fileBytes = (byte[]) fileInfo.get("file");

        message.setCaption("");
        message.setUrl((String) fileInfo.get("filename"));
        message.setCaption((String) fileInfo.get("blurred_base64"));
        // These casts require exact boxed types: "filesize" a Long, and "filepartitionsize",
        // "partcount" and "number_of_pages" Integers, as sendCapturedImage stores them. Another
        // numeric type throws ClassCastException here.
        message.setDuration((Long) fileInfo.get("filesize"));
        message.setHeight((Integer) fileInfo.get("filepartitionsize"));
        message.setWidth((Integer) fileInfo.get("partcount"));
        message.setPageCount((Integer) fileInfo.get("number_of_pages"));
        message.setSubject((String) fileInfo.get("hash"));

        if (type_.equals("video") || type_.equals("image")) {
            // Only video and image messages carry preview bytes, stored in the encryption-key
            // field.
            message.setEncryptionKey((byte[]) fileInfo.get("imagepreview"));
        }

        message.setThumbnail(fileBytes);

        User loggedUser = ChatManager.getInstance().getLoggedUser();

        // The encrypted database is opened with the logged-in user's password; resolveFileId
        // derives an id from the template message's fields.
        SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(loggedUser.getPassword());
        int resolvedId = ChatDatabase.getInstance(this).resolveFileId(db, message);

        Log.d("!!!", "" + resolvedId);

        // The timestamp and file id are stored in the shared map before the loop, so every
        // per-recipient message is created with the same id and time.
        fileInfo.put("timestamp", Clock.currentTimeMillis());
        fileInfo.put("file_id", resolvedId);

        ArrayList<Message> messages = new ArrayList<>();

        // One message per recipient, with the channel type taken from the "@" rule; all of them
        // share the same fileInfo map.
        for (int i = 0; i < recipientEmails.size(); i++) {

            String recipient2 = recipientEmails.get(i);
            String type = null;

            if (recipient2.contains("@"))
                type = "direct";
            else
                type = "group";

            Message createdMessage = ChatManager.getInstance().createMessage(recipientEmails.get(i), type_, null, "", type, fileInfo, null);
            messages.add(createdMessage);

            String recipient = recipientEmails.get(0);

            ConversationMessagesHandler conversation1 = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(recipient);

            if (conversation1 != null) {
                if (conversation1.getMessageListener() != null) {
                    // The hash field starts at "0" here; during upload, onStatus overwrites it
                    // with each progress string.
                    createdMessage.setHash("0");
                    conversation1.getMessageListener().addMessage(createdMessage, "");
                }
            }

            // Every created message is also added to ChatActions, whether or not a conversation
            // listener received it above.
            ChatActions.getInstance().addMessage(createdMessage);
        }

        // The upload starts only after the recipient ids resolve into User objects; those objects
        // are used in onFinished and onStatus to address each forward.
        ChatManager.getInstance().resolveRecipients(this, recipientEmails, new ChatManager.RecipientsCallback() {
            @Override
            public void onSuccess(User[] accounts) {

                // A temporary content object keyed by the template's id. Its subtitle, body,
                // footer and tag are saved per message when encryption ends, and it is passed to
                // each forwardMessage call.
                NotificationContent messageFile = GroupManager.createTempMessage(message.getId());

                // The bytes are uploaded once for the template message; the per-recipient copies
                // are forwarded only after onFinished.
                ChatManager.getInstance().uploadForwardedFile(message, messageFile, fileBytes, new ChatManager.FileSendCallback() {
                            @Override
                            public void onMessageReady(Message message) {

                                Log.d("!!!", "onBeforeMessageSent");

                                // For images, the compressed temporary file named by
                                // "__compresseduri" is deleted and the cache cleared once the
                                // upload reports the message ready.
                                if (type_.equals("image")) {
                                    PhotoFileCreator.deleteFileFromUri((Uri) fileInfo.get("__compresseduri"));
                                    PhotoFileCreator.cleanCache2(getApplicationContext());
                                }
                            }

                            @Override
                            public void onFinished(ArrayList containers) {

                                Log.d("!!!", "onMessageSentComplete");

                                // Each message is marked downloaded (state 1) with retry count 1
                                // and then forwarded to its resolved target.
                                for (int i = 0; i < messages.size(); i++) {

                                    ChatDatabase.getInstance(FromOutsideActivity.this).updateDownloadedState(db, messages.get(i).getId(), 1);

                                    Message temp = messages.get(i);
                                    temp.setRetryCount(1);

                                    User account_ = null;

                                    // Direct channel: the account starts from findUser and is
                                    // replaced by the resolved account with the same email; if
                                    // none matches, the findUser result, possibly null, is used.
                                    if (temp.getChannelType().equals("direct")) {

                                        account_ = ChatManager.getInstance().getMessageSender().findUser(temp.getRecipient());

                                        for (int k = 0; k < accounts.length; k++) {
                                            String email = accounts[k].getEmail();
                                            if (email.equals(temp.getRecipient())) {
                                                account_ = accounts[k];
                                                break;
                                            }
                                        }

                                    } else if (temp.getChannelType().equals("group")) {

                                        // Group channel: a UserAccount is assembled from the
                                        // group, with email set to the group id, alias to the
                                        // topic and occupation to the display name; an unknown
                                        // group leaves the account null.
                                        ChatGroup info = ChatManager.getInstance().getMessageFactory().getGroup(temp.getRecipient());

                                        if (info != null) {
                                            account_ = new UserAccount();
                                            account_.setEmail(info.getGroupId());
                                            account_.setAlias(info.getTopic());
                                            account_.setOccupation(info.getDisplayName());
                                        }
                                    }

                                    // Forwarded with empty listener methods, so delivery, read and
                                    // error events for these messages are not handled here.
                                    ChatManager.getInstance().forwardMessage(temp, messageFile, null, account_, temp.getChannelType(), new MessageListener() {
                                        @Override
                                        public void onMessageError(Message message, ChatException error) {

                                        }

                                        @Override
                                        public void onMessageDelivered(Message message, ChatException error) {

                                        }

                                        @Override
                                        public void onMessageRead(Message message, ChatException error) {

                                        }
                                    });
                                }

                                // Closes the activity unless it is already closing.
                                if(!isFinishing())
                                finish();
                            }

                            @Override
                            public void onUsers(User[] accounts) {

                                Log.d("!!!", "onAfterEachMessageSavedToDb");

                            }

                            @Override
                            public void onFailed() {
                                Toast.makeText(getApplicationContext(), "Gönderilemedi. Tekrar deneyiniz", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onStatus(String progress) {

                                Log.d("!!!", "onProgress");

                                // Handles three kinds of status: "crypto_started" does nothing,
                                // "crypto_finished" stores the temporary forward data for each
                                // message, and any other string is treated as upload progress.
                                if (progress.equals("crypto_started")) {
                                } else if (progress.equals("crypto_finished")) {

                                    for (int i = 0; i < messages.size(); i++) {

                                        // Saves the encrypted-content parts of the temporary
                                        // object against each message id.
                                        ChatDatabase.getInstance(FromOutsideActivity.this).addTempForwardedMessageGroup(db,
                                                messages.get(i).getId(), messageFile.getSubtitle(), messageFile.getBody(),
                                                messageFile.getFooter(), messageFile.getTag());
                                    }

                                } else {
                                    for (int i = 0; i < messages.size(); i++) {

                                        Message temp = messages.get(i);
                                        // The progress string is stored in the message's hash
                                        // field and pushed to that conversation's listener with
                                        // the tag "change_upload_status".
                                        temp.setHash(String.valueOf(progress));

                                        User account_ = null;

                                        if (temp.getChannelType().equals("direct")) {

                                            account_ = ChatManager.getInstance().getMessageSender().findUser(temp.getRecipient());

                                            for (int k = 0; k < accounts.length; k++) {
                                                String email = accounts[k].getEmail();
                                                if (email.equals(temp.getRecipient())) {
                                                    account_ = accounts[k];
                                                    break;
                                                }
                                            }
                                        } else if (temp.getChannelType().equals("group")) {

                                            ChatGroup info = ChatManager.getInstance().getMessageFactory().getGroup(temp.getRecipient());

                                            if (info != null) {
                                                account_ = new UserAccount();
                                                account_.setEmail(info.getGroupId());
                                                account_.setAlias(info.getTopic());
                                                account_.setOccupation(info.getDisplayName());
                                            }
                                        }

                                        // The target account is worked out the same way as in
                                        // onFinished, so group messages reach their group
                                        // conversation handler.
                                        SettingsCallback listener2 = ChatManager.getInstance().getConversationHandler(account_).getMessageListener();

                                        if (listener2 != null) {
                                            listener2.onConversationDeleted(temp, "change_upload_status");
                                        }
                                    }
                                }

                            }
                        }
                );
            }

            @Override
            public void onError(Exception e) {

                // Errors are only logged, except for UnknownHostException, which also closes the
                // activity.
                Log.d("!!!", "getAllMemberPublic hatasi: " + e.getMessage());

                if (e instanceof UnknownHostException) {
                    if(!isFinishing())
                    finish();
                }
            }
        });

    }

    /**
     * Builds the two video preview images and then hands off to sendFile with type "video"; the
     * map must already hold a "__realpath__" string naming the source video.
     */
    final void sendVideo(Map<String, Object> fileInfo1) {

        Uri videoUri = Uri.parse((String) fileInfo1.get("__realpath__"));

        // A frame bitmap is taken from the source video and written to a file, so ImageCompressor
        // can work on it through a Uri.
        Bitmap bitmap = ImageUtils.getVideoThumbnail(FromOutsideActivity.this, videoUri, false);
        Uri thumbnailUri = FileUtils.saveBitmapToFile(getApplicationContext(), bitmap);

        ImageCompressor.compress(getApplicationContext(), thumbnailUri, new ImageCompressor.OnImageCompressedListener() {
            @Override
            public void onImageCompressed(Uri uri) {

                Bitmap imagePreformat = null;

                // The 300x300 preview comes from the raw frame; if no frame was obtained,
                // "imagepreview" is stored as null.
                if(bitmap != null){
                    Bitmap originalImage = bitmap;
                    Bitmap scaledVersion = ImageUtils.scaleBitmapToFit(originalImage, 300, 300);
                    imagePreformat = scaledVersion;
                }

                byte[] filePreviewBytes = null;

                if(imagePreformat != null){
                    filePreviewBytes = ImageUtils.toJpegBytes(imagePreformat);
                }

                // The caption image comes from the compressed thumbnail, scaled to 600x600 bounds
                // and base64 encoded at quality 85.
                Bitmap originalBitmap = ImageUtils.decodeBitmapFromUri(getContentResolver(), uri);
                Bitmap scaledBitmap = ImageUtils.scaleBitmapToFit(originalBitmap, 600, 600);
                String base64String = ImageUtils.encodeBitmapToBase64(scaledBitmap, 85);

                // These two keys are written into the same map that the send click checked, and
                // sendFile reads them.
                fileInfo1.put("imagepreview", filePreviewBytes);
                fileInfo1.put("blurred_base64", base64String);

                sendFile(fileInfo1, "video");
            }
        });
    }

    /**
     * Sends the single image returned by the editor: it compresses the image, derives a blurred
     * base64 caption and a 300x300 JPEG preview, computes the part layout and hash, and passes
     * everything to sendFile as "image".
     */
    private void sendCapturedImage() {

        ImageCompressor.compress(getApplicationContext(), imageUri, compressedUri -> {

            new Message().setType("image");

            // All sizes and previews come from the compressed bytes, while the hash below is
            // computed from the file at imageUri.
            byte[] fileBytes = FileUtils.readUriBytes(this, compressedUri);

            Bitmap original = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
            // The blur arguments 0.1f and 7 are passed through unchanged, and the result is
            // encoded at quality 80.
            Bitmap blurredBitmap = ImageUtils.blurBitmap(original, 0.1f, 7);
            String encoded = ImageUtils.encodeBitmapToBase64(blurredBitmap, 80);

            Bitmap scaledVersion = ImageUtils.scaleBitmapToFit(original, 300, 300);
            byte[] imagePreview = ImageUtils.toJpegBytes(scaledVersion);
            String filePath = imageUri.getPath();
            int fileSize = fileBytes.length;
            byte[] buffer = new byte[fileSize];
            int filePartitionSize = 256 * 1024;
            // Ceiling division into 256 KiB parts: 600,000 bytes gives (600000 + 262143) / 262144
            // = 3 parts, and exactly 262,144 bytes gives 1 part.
            int partCount = (fileSize + filePartitionSize - 1) / filePartitionSize;

            String hash = Crypto.hashFile(filePath);

            // An empty compressed file stops the send with the load-error toast.
            if (fileSize == 0) {
                showFileLoadError();
                return;
            }

            // The keys and boxed types must match what sendFile reads: the size as long, the
            // partition size, part count and page count as int.
            Map<String, Object> imageInfo = new HashMap<>();
            imageInfo.put("file", fileBytes);
            imageInfo.put("filename", "");
            imageInfo.put("blurred_base64", encoded);
            imageInfo.put("filesize", (long) fileSize);
            imageInfo.put("filepartitionsize", filePartitionSize);
            imageInfo.put("partcount", partCount);
            imageInfo.put("number_of_pages", 0);
            imageInfo.put("imagepreview", imagePreview);
            imageInfo.put("hash", hash);
            // Lets sendFile delete the compressed temporary file once the upload reports the
            // message ready.
            imageInfo.put("__compresseduri", compressedUri);

            sendFile(imageInfo, "image");
        });
    }

    /**
     * Sends every shared image separately to all recipients. Navigation happens first, then the
     * recipients are resolved, and each image is compressed and uploaded with its own template
     * message and file id.
     */
    final void sendImages(){

        if(imageUris == null)
            return;

        // More than one recipient opens the tab screen; otherwise the single chat is opened, which
        // also runs when the list is empty and get(0) is reached.
        if (recipientEmails.size() > 1) {

            Intent intent = new Intent(getApplicationContext(), YildizTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else{

            if (recipientEmails.get(0).contains("@")) {
                User user = ChatManager.getInstance().getMessageSender().findUser(recipientEmails.get(0));
                if (user == null) {
                    user = new UserAccount(recipientEmails.get(0));
                }
                ChatActions.getInstance().openChat(user);
            } else {
                ChatActions.getInstance().openNewChat(new UserAccount(recipientEmails.get(0), recipientEmails.get(0)));
            }
        }

        ChatManager.getInstance().resolveRecipients(FromOutsideActivity.this, recipientEmails, new ChatManager.RecipientsCallback() {
            @Override
            public void onSuccess(User[] accounts) {

                // One compression, upload and forward chain per image; these chains run
                // independently and each one calls finish() when its own upload finishes.
                for (int i = 0; i < imageUris.size(); i++){

                    Uri uri = imageUris.get(i);

                    if (!(uri instanceof Uri)) {
                        // Eğer bir nedenden dolayı düz bir String gelirse güvenli dönüşüm
                        uri = Uri.parse(uri.toString());
                    }

                    // Copied because the anonymous compression listener below needs an effectively
                    // final reference.
                    Uri finalUri = uri;
                    Log.d("!!!", "uri: " + uri);
                    Log.d("!!!", "uri mime: " + FileUtils.getMimeType(FromOutsideActivity.this, uri));

                    ImageCompressor.compress(getApplicationContext(), uri, new ImageCompressor.OnImageCompressedListener() {
                        @Override
                        public void onImageCompressed(Uri compressedUri) {

                            byte[] fileBytes = FileUtils.readUriBytes(FromOutsideActivity.this, compressedUri);

                            Bitmap original = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
                            Bitmap blurredBitmap = ImageUtils.blurBitmap(original, 0.1f, 7);
                            String encoded = ImageUtils.encodeBitmapToBase64(blurredBitmap, 80);

                            Bitmap scaledVersion = ImageUtils.scaleBitmapToFit(original, 300, 300);
                            byte[] imagePreview = ImageUtils.toJpegBytes(scaledVersion);
                            // The hash is taken from the real path of the original temporary JPEG,
                            // while the uploaded bytes are the compressed ones.
                            String filePath = ImageUtils.getRealPathFromUri(getContentResolver(), finalUri);
                            int fileSize = fileBytes.length;
                            int filePartitionSize = 256 * 1024;
                            int partCount = (fileSize + filePartitionSize - 1) / filePartitionSize;

                            if (fileSize == 0) {
                                showFileLoadError();
                                return;
                            }

                            String hash = Crypto.hashFile(filePath);

                            Map<String, Object> imageInfo = new HashMap<>();
                            imageInfo.put("file", fileBytes);
                            imageInfo.put("filename", "");
                            imageInfo.put("blurred_base64", encoded);
                            imageInfo.put("filesize", (long) fileSize);
                            imageInfo.put("filepartitionsize", filePartitionSize);
                            imageInfo.put("partcount", partCount);
                            imageInfo.put("number_of_pages", 0);
                            imageInfo.put("imagepreview", imagePreview);
                            imageInfo.put("hash", hash);
                            imageInfo.put("__compresseduri", compressedUri);

                            // The template is built directly instead of going through sendFile;
                            // the height 262144 equals the 256 * 1024 partition size used above.
                            Message message = new Message();
                            message.setType("image");
                            message.setCaption(encoded);
                            message.setUrl("");
                            message.setDuration((long) fileSize);
                            message.setHeight(262144);
                            message.setWidth(partCount);
                            message.setPageCount(0);
                            message.setEncryptionKey(imagePreview);
                            message.setSubject(hash);
                            message.setThumbnail(fileBytes);

                            User loggedUser = ChatManager.getInstance().getLoggedUser();

                            SQLiteDatabase db = ChatDatabase.getInstance(FromOutsideActivity.this)
                                    .getWritableDatabase(loggedUser.getPassword());

                            int resolvedId = ChatDatabase.getInstance(FromOutsideActivity.this).resolveFileId(db, message);

                            Log.d("!!!", "" + resolvedId);

                            String type_ = "image";

                            // The same timestamp and file id go into every per-recipient message
                            // of this image.
                            imageInfo.put("timestamp", Clock.currentTimeMillis());
                            imageInfo.put("file_id", resolvedId);

                            ArrayList<Message> messages = new ArrayList<>();

                            for (int i = 0; i < recipientEmails.size(); i++) {

                                String recipient2 = recipientEmails.get(i);
                                String type = null;

                                if (recipient2.contains("@"))
                                    type = "direct";
                                else
                                    type = "group";

                                Message createdMessage = ChatManager.getInstance().createMessage(recipientEmails.get(i), type_, null, "", type, imageInfo, null);
                                messages.add(createdMessage);

                                String recipient = recipientEmails.get(0);

                                ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(recipient);

                                if (conversation != null) {
                                    if (conversation.getMessageListener() != null) {
                                        createdMessage.setHash("0");
                                        conversation.getMessageListener().addMessage(createdMessage, "");
                                    }
                                }

                                ChatActions.getInstance().addMessage(createdMessage);
                            }

                            // Keyed by this image's own template id, so each image's encryption
                            // data stays separate.
                            NotificationContent messageFile = GroupManager.createTempMessage(message.getId());

                            ChatManager.getInstance().uploadForwardedFile(message, messageFile, fileBytes, new ChatManager.FileSendCallback() {
                                @Override
                                public void onMessageReady(Message message) {

                                }

                                @Override
                                public void onFinished(ArrayList containers) {

                                    for (int i = 0; i < messages.size(); i++) {

                                        ChatDatabase.getInstance(FromOutsideActivity.this).updateDownloadedState(db, messages.get(i).getId(), 1);

                                        Message temp = messages.get(i);
                                        temp.setRetryCount(1);

                                        User account_ = null;

                                        if (temp.getChannelType().equals("direct")) {

                                            account_ = ChatManager.getInstance().getMessageSender().findUser(temp.getRecipient());

                                            for (int k = 0; k < accounts.length; k++) {
                                                String email = accounts[k].getEmail();
                                                if (email.equals(temp.getRecipient())) {
                                                    account_ = accounts[k];
                                                    break;
                                                }
                                            }
                                        } else if (temp.getChannelType().equals("group")) {

                                            ChatGroup info = ChatManager.getInstance().getMessageFactory().getGroup(temp.getRecipient());

                                            if (info != null) {
                                                account_ = new UserAccount();
                                                account_.setEmail(info.getGroupId());
                                                account_.setAlias(info.getTopic());
                                                account_.setOccupation(info.getDisplayName());
                                            }
                                        }

                                        ChatManager.getInstance().forwardMessage(temp, messageFile, null, account_, temp.getChannelType(), new MessageListener() {
                                            @Override
                                            public void onMessageError(Message message, ChatException error) {

                                            }

                                            @Override
                                            public void onMessageDelivered(Message message, ChatException error) {

                                            }

                                            @Override
                                            public void onMessageRead(Message message, ChatException error) {

                                            }
                                        });
                                    }

                                    // The compressed temporary file and cache are removed only
                                    // after all forwards for this image have been issued.
                                    PhotoFileCreator.deleteFileFromUri(compressedUri);
                                    PhotoFileCreator.cleanCache2(getApplicationContext());

                                    finish();
                                }

                                @Override
                                public void onFailed() {
                                    Toast.makeText(getApplicationContext(), "Gönderilemedi. Tekrar deneyiniz", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onStatus(String progress) {


                                }

                                @Override
                                public void onUsers(User[] accounts) {

                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onError(Exception ex) {

                Log.d("!!!", "resolveRecipients hatasi: " + ex.getMessage());
                // The failure toast is posted to the UI thread from the resolve callback.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Gönderilemedi. Tekrar deneyiniz", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Sends the contact JSON, stored through setMimeType, to all recipients. It is called directly
     * from handleSharedIntent without waiting for the send button.
     */
    private void sendContact(String contact){

        User loggedUser = ChatManager.getInstance().getLoggedUser();

        Message message = new Message();
        message.setType("contact");
        message.setMimeType(contact);

        ChatManager.getInstance().forwardMessages(message, recipientEmails, loggedUser, new ChatManager.MessageCallback() {

            ProgressDialog dialog = new ProgressDialog(FromOutsideActivity.this);

            @Override
            public void onMessageReady(Message pendigMessage) {

                // Unlike the text paths, the dialog is shown on whatever thread calls
                // onMessageReady, without runOnUiThread.
                dialog.setMessage(getString(R.string.dialog_sending));
                dialog.setCancelable(false);
                dialog.show();
                if (pendigMessage != null)
                    runOnUiThread(() -> ChatActions.getInstance().addMessage(pendigMessage));

            }

            @Override
            public void onMessageFailed(Message message) {

                dialog.dismiss();

                // The same navigation rule as the text paths, except that an unknown "@" recipient
                // becomes a UserAccount built from the address alone.
                if(recipientEmails.size()>1){

                    Intent intent = new Intent(getApplicationContext(), YildizTabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }else{
                    if(recipientEmails.get(0).contains("@")){

                        User user = ChatManager.getInstance().getMessageSender().findUser(recipientEmails.get(0));
                        if(user == null){
                            user = new UserAccount(recipientEmails.get(0));
                        }
                        ChatActions.getInstance().openChat(user);

                    }else {
                        UserAccount accountData1 = new UserAccount(recipientEmails.get(0), recipientEmails.get(0));
                        ChatActions.getInstance().openNewChat(accountData1);
                    }
                }
            }

            @Override
            public void onUsers(User[] recipients) {
                finish();
            }
        });
    }

    /**
     * Not cancelable by the user; it is closed only through cancel in the video compression
     * callback.
     */
    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_preparing));
        progressDialog.setCancelable(false);
    }

    private void setupEmojiPopup() {
        // The popup is attached to the root coordinator layout and types into messageText; the
        // five colors are passed in the order the EmojiPopupColors constructor takes them.
        final CoordinatorLayout coordinatorLayout = findViewById(R.id.outside);
        final EmojiPopupColors colors = new EmojiPopupColors(
                getResources().getColor(R.color.windowBackground),
                getResources().getColor(R.color.iconTint),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.iconTint),
                getResources().getColor(R.color.white)
        );

        emojiPopup = new EmojiPopup(coordinatorLayout, messageText, colors);
        emojiButton.setOnClickListener(v -> emojiPopup.toggle());
    }

    private void showUsernames(){

        // Shows the recipient names passed by the caller; in the EDIT_TEXT flow
        // updateSelectedNames later overwrites this text.
        String usernames = getIntent().getStringExtra("usernames");
        selectedContactsText.setText(usernames);
    }

    private void focusTextInput() {
        // The text field takes focus first so that the implicit soft-input request has a focused
        // editor to serve.
        messageText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(sendButton, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        // Does nothing when no view holds focus, because the token comes from the focused view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showBottomLayer() {

        // The bottom layer slides up first; the send button is shown and grown only when that
        // animation ends, so it cannot be tapped mid-slide.
        Animation up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_up);

        up.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Animation growth = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_growth);
                sendButton.setVisibility(View.VISIBLE);
                sendButton.startAnimation(growth);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bottomLayer.startAnimation(up);
        bottomLayer.setVisibility(View.VISIBLE);
    }

    private void bindViews() {

        // The toolbar becomes the action bar before getSupportActionBar is used, so the up arrow
        // and title apply to it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Gönder...");

        bottomLayer = findViewById(R.id.bottom_layer);
        selectedContactsText = findViewById(R.id.bottom_selected_contacts);
        sendButton = findViewById(R.id.outside_button);
        textBar = findViewById(R.id.outside_text_bar);
        messageText = findViewById(R.id.outside_text);
        emojiButton = findViewById(R.id.outside_emoji_button);
        videoView = findViewById(R.id.outside_video_view);

        countText = findViewById(R.id.count_of_elements_to_send);
        container = findViewById(R.id.container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the result with request code 1923. RESULT_OK sends the image,
        // RESULT_CANCELED closes the activity, and any other code is ignored.
        if (requestCode == 1923 && resultCode == RESULT_OK) {

            String outputPath = data.getStringExtra("output_path");

            boolean isImageEdited = data.getBooleanExtra("is_image_edited", false);

            // The edited output path is used only when the editor reports an edit; otherwise the
            // untouched "source_path" is sent.
            imageUri = Uri.parse(!isImageEdited ? data.getStringExtra("source_path") : outputPath);
            sendCapturedImage();

        } else if (requestCode == 1923 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // The emoji popup is dismissed and the picker's search collapsed before the default back
        // handling closes the screen.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }

        if (recipientFragment != null) {
            recipientFragment.collapseSearch();
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The player is detached from the view before it is released, and the field is cleared so
        // later null checks skip it.
        videoView.setPlayer(null);
        if (player != null) {
            player.release();
        }
        player = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing keeps the preview from continuing in the background; the player stays prepared
        // for when the screen returns.
        if (player != null) {
            player.setPlayWhenReady(false);
            player.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // The popup is closed whenever the screen stops, so it is not left attached to a hidden
        // window.
        if (emojiPopup != null) {
            emojiPopup.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onContactClicked(User item, int position) {
        // Toggles the tapped contact by email: tapping A then B gives [A, B], and tapping A again
        // gives [B]. The names text is refreshed after every tap.
        if (!isRecipientSelected(item, selectedRecipients))
            selectedRecipients.add(item);
        else
            selectedRecipients.removeIf(selected -> selected.getEmail().equals(item.getEmail()));

        updateSelectedNames();
    }

    // Gelen Account'ı seçili listesinde ara
    private boolean isRecipientSelected(User item, List<User> selectedRecipients) {

        // Returns on the first email match, so duplicates are checked by email alone, whatever the
        // other fields of the two objects hold.
        for (User selected : selectedRecipients) {
            if (selected.getEmail().equals(item.getEmail())) // unique id karşılaştır
                return true;
        }

        return false;
    }

    private void updateSelectedNames() {

        StringBuilder builder = new StringBuilder();

        // Names are appended newest first, each followed by ", ". For [A, B] the builder holds "B,
        // A, " and is cut back to "B, A"; an empty list stays "" because the end index is clamped
        // at 0.
        for (int i = selectedRecipients.size() - 1; i >= 0; i--) {
            builder.append(selectedRecipients.get(i).getContactName());
            builder.append(", ");
        }

        int totalLength = builder.length();
        int endIndex = Math.max(totalLength - 2, 0);
        builder.setLength(endIndex);
        selectedContactsText.setText(builder);
    }
}
