/*
 * Finishes setting up a new chat group whose owner and member map are already held in the shared
 * GroupSessionStore group. onCreate resolves the member keys to stored contacts for a four-column
 * grid and shows how many of the 25 name characters remain. Tapping the image asks for camera and
 * storage permissions, then takes or picks a photo, crops it square, compresses it and stores it
 * on the session group as a Base64 PNG icon string. The create button writes the typed name into
 * that same session group and hands it to the group manager. The session is reset on success or
 * when the user backs out.
 */
package com.melvarex.dev.ui.chat_groups.activities;

import app.chat.ActivityCompatHelper;
import androidx.appcompat.app.AlertDialog;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.ChatDatabase;
import app.chat.ChatGroup;
import app.chat.EmojiKeyboardPopup;
import app.chat.EmojiPopupColors;
import app.chat.FileUtils;
import app.chat.GroupCreatedCallback;
import app.chat.Conversation;
import app.chat.GroupSessionStore;
import app.chat.ImageCompressor;
import app.chat.MembersAdapter;
import app.chat.GroupManager;
import app.chat.ChatException;
import app.chat.PermissionUtils;
import app.chat.PhotoFileCreator;
import app.chat.StringUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.melvarex.dev.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class NewGroupActivity extends AppCompatActivity {

    /**
     * Obtained from ChatManager in onCreate before any listener is registered; createGroup is its
     * only caller here.
     */
    private GroupManager groupCreator;

    private CoordinatorLayout rootView;
    private CircleImageView groupImage;
    private EmojiEditText groupNameInput;
    private TextView memberCountText ;
    private TextView remainingCharactersText ;

    private ImageView emojiButton ;
    private EmojiKeyboardPopup emojiPopup ;
    /**
     * Flipped on each emoji button tap and used only to choose the button icon; it starts false,
     * so the first tap shows the keyboard icon.
     */
    private boolean emojiShown ;

    private MembersAdapter membersAdapter ;
    private RecyclerView membersRecyclerView ;

    private FloatingActionButton createButton ;

    /**
     * Content URI handed to the camera as EXTRA_OUTPUT; it is kept in a field because the camera
     * branch of onActivityResult crops from this URI rather than from the result intent.
     */
    private Uri photoUri;

    /**
     * These request codes route results back in onActivityResult and onRequestPermissionsResult;
     * being final fields with constant initializers, they can serve as switch case labels.
     */
    private final int cameraRequestCode = 4;
    private final int galleryRequestCode = 5 ;
    private final int permissionRequestCode = 6 ;

    /**
     * Drives only the remaining-characters counter; isGroupNameValid does not check it.
     */
    private final int maxGroupNameLength = 25 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        this.groupCreator = ChatManager.getInstance().getMessageFactory() ;
        // Must run before the listeners below, since every one of them dereferences view fields
        // that initViews fills.
        initViews();

        // Only the keys of this member map are used here, as lookup keys for stored contacts in
        // loadMembers.
        Map<String , String> membersMap = GroupSessionStore.getInstance().getCurrentGroup().getMembers() ;

        List<User> usersAccountList =  loadMembers(new ArrayList<>(membersMap.keySet())) ;

        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the toggle, so the icon reflects the state after the tap:
                // while the emoji keyboard is up, the button offers the regular keyboard icon.
                emojiShown = !emojiShown ;
                emojiPopup.toggle();
                if(!emojiShown){
                    emojiButton.setImageResource(R.drawable.ic_smile);
                } else {
                    emojiButton.setImageResource(R.drawable.ic_keyboard_24dp);
                }
            }
        });


        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isGroupNameValid()){
                    // Disabling the button before the asynchronous create stops a second tap from
                    // sending a duplicate request; the callback re-enables it only on failure.
                    createButton.setEnabled(false);
                    // The name goes into the session group because createGroup reads it back from
                    // there, not from the input field.
                    GroupSessionStore.getInstance()
                            .getCurrentGroup().setName(groupNameInput.getText().toString());
                    createGroup();
                } else {
                    Toast.makeText(getApplicationContext() , "Lüften geçerli bir grup ismi giriniz." ,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Four columns. The count label below uses the resolved list's size, so members with no
        // stored contact are not counted.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this , 4);
        membersRecyclerView.setLayoutManager(gridLayoutManager);
        membersAdapter = new MembersAdapter(NewGroupActivity.this , usersAccountList);
        membersRecyclerView.setHasFixedSize(true);
        membersRecyclerView.setAdapter(membersAdapter);

        memberCountText.setText("Katılımcılar: " + usersAccountList.size());

        // Set to the full limit up front because the watcher only fires after the first edit.
        remainingCharactersText.setText(String.valueOf(maxGroupNameLength));
        groupNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Computed from the whole current text on every change, with no clamp: 7
                // characters leave 18, and 30 characters show -5.
                int remainingCharacters = maxGroupNameLength - charSequence.length() ;
                remainingCharactersText.setText(String.valueOf(remainingCharacters));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }


        });

    }

    /**
     * Reads admin, name and members from the session group and hands them to the MessageFactory.
     * A null status means success: the session is reset, a list item is added for the group and
     * the screen finishes. Otherwise RESULT_CANCELED is set, the create button is enabled again
     * and the screen stays open with the session kept.
     */
    private void createGroup(){
        String groupAdmin = GroupSessionStore.getInstance().getCurrentGroup().getOwner() ;
        String groupName = GroupSessionStore.getInstance().getCurrentGroup().getName() ;
        Map<String, String> groupMembers = GroupSessionStore.getInstance().getCurrentGroup().getMembers() ;
        groupCreator.createGroup(getApplicationContext(), groupName, groupMembers, GroupSessionStore.getInstance().getCurrentGroup().getIconUrl(),
                new GroupCreatedCallback() {
            @Override
            public void onGroupChanged(ChatGroup _new, ChatException status) {
                if (status == null) {
                    GroupSessionStore.getInstance().reset();
                    //successfully created
                    Conversation item = NewGroupActivity.createGroupMessage(_new);
                    item.setLastReadTime(0L);
                    // The list entry is built by the static createGroupMessage from the group the
                    // callback returned, so it carries that group's id, name and creation time.
                    ChatManager.getInstance().getGroupHandler().addGroupItem(item);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    //error
                    Log.e("CHAT_GROUPS", "NewGroupActivity.onActionNextClicked.onChatGroupCreated: " + status.getLocalizedMessage());
                    setResult(RESULT_CANCELED);
                    createButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Looks up each key in the SQLCipher contact database, opened with the logged-in user's
     * password. Keys with no stored contact are dropped, so the result can be shorter than the
     * input. It keeps the input's iteration order.
     */
    private List<User> loadMembers(List<String> memberList){
        List<User> membersAccounts = new ArrayList<>() ;
        User loggedUser = ChatManager.getInstance().getLoggedUser() ;
        SQLiteDatabase db = ChatDatabase.getInstance(getApplicationContext()).getWritableDatabase(loggedUser.getPassword()) ;
        ChatDatabase chatDatabase = ChatDatabase.getInstance(getApplicationContext()) ;
        for(String username : memberList){
            User account = chatDatabase.getContactByEposta(db , username) ;
            if(account != null)
                membersAccounts.add(account) ;
        }
        return membersAccounts ;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the emoji popup whenever the screen leaves view, so it is not left showing
        // over another screen.
        if(emojiPopup != null){
            emojiPopup.dismiss();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(emojiPopup != null){
            if(emojiPopup.isShowing()){
                emojiPopup.dismiss();
            }
        }

        // Clearing the session discards the owner, name, members and icon collected so far. The
        // toolbar up arrow reaches this too, through onOptionsItemSelected.
        GroupSessionStore.getInstance().reset();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isGroupNameValid(){
        // Accepts any text StringUtils.isNotEmpty passes; length is not checked here.
        return StringUtils.isNotEmpty(groupNameInput.getText().toString());
    }

    /**
     * Builds the conversation-list entry for a new group. The conversation id and contact id are
     * both the group id, and both names are the group name. The entry is a text-type message
     * naming the group, marked new and stamped with the group's creation time. It is static, so it
     * needs no activity instance.
     */
    public static Conversation createGroupMessage(ChatGroup chatGroup) {

        Conversation item = new Conversation();

        item.setChannelType("group");
        item.setConversationId(chatGroup.getGroupId());
        item.setTimestamp(chatGroup.getCreatedOn());
        item.setIsNew(Boolean.valueOf(true));
        item.setRecipientFullname(chatGroup.getName());

        item.setContactId(chatGroup.getGroupId());
        item.setContactFullname(chatGroup.getName());

        item.setMessageType("text");
        item.setLastMessageText("\"" + chatGroup.getName() + "\"" + " grubunu oluşturdunuz");

        return item;

    }

    private void openImagePicker() {
        // If all camera and storage permissions are already granted, the source dialog opens
        // directly. Otherwise the answer arrives in onRequestPermissionsResult, which calls this
        // method again once every permission is granted.
        if(PermissionUtils.hasAllPermissions(getApplicationContext() , PermissionUtils.cameraStoragePermissions)){
            showImageSourceDialog();
        } else {
            ActivityCompatHelper.requestPermissions(NewGroupActivity.this ,
                    PermissionUtils.cameraStoragePermissions , permissionRequestCode);
        }
    }


    private void showImageSourceDialog(){
        // Options are matched by their label text, so the third option falls through both branches
        // and only dismisses the dialog.
        final CharSequence[] options = { "Kamera", "Galeri","Vazgeç" };
        AlertDialog.Builder builder = new AlertDialog.Builder(NewGroupActivity.this);
        builder.setTitle("Grup Fotoğrafı");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if (options[pos].equals("Kamera")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no app can handle the capture intent; then
                    // nothing is launched and the dialog just closes.
                    if (intent.resolveActivity(getPackageManager()) != null) {

                        File photoFile = null;
                        try {
                            photoFile = PhotoFileCreator.createImageFile(NewGroupActivity.this);
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            Log.e("NewGroupActivity", "File create error: "+ex.getMessage());
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {

                            // A FileProvider content URI lets the camera app write the full-size
                            // image into this app's file; the URI is kept in photoUri for the
                            // result.
                            photoUri = FileProvider.getUriForFile(getApplicationContext(),
                                    "com.melvarex.dev.provider", photoFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    photoUri);
                            startActivityForResult(intent, cameraRequestCode);
                        }
                    }

                } else if (options[pos].equals("Galeri")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, galleryRequestCode);

                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results on every request code are ignored, so a cancelled capture, pick or
        // crop leaves the current icon unchanged.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case cameraRequestCode:

                    if (resultCode == RESULT_OK) {
                        Uri uri = null;
                        try {
                            // Cropping starts from the saved photoUri because, with EXTRA_OUTPUT
                            // set, the camera writes to that file instead of returning the image
                            // in data.
                            uri = photoUri ;
                            CropImage.activity(uri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(1, 1)
                                    .start(NewGroupActivity.this);
                        }
                        catch (Exception e){
                            Log.e("NewGroupActivity" , "onActivityResult: " + e.getMessage());
                        }
                    }
                    break;
                case galleryRequestCode:
                    if (resultCode == RESULT_OK) {
                        // The gallery returns the picked image's URI in data. It is cropped square
                        // like the camera photo, and the crop result comes back through this
                        // method again.
                        CropImage.activity(data.getData())
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(1, 1)
                                .start(NewGroupActivity.this);
                    }
                    break;
                // crop activity request code
                case 203 :
                    // The crop result is read before the result code is checked because both the
                    // success and the error branch use it.
                    final CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if(resultCode == RESULT_OK){
                        final Uri resultUri = result.getUri();

                        try{
                            FileUtils.readAllBytes(getContentResolver().openInputStream(resultUri));
                        } catch (IOException e) {
                            Log.e("!!!" , " uri to byte[] hatası");
                        }

                        // Padding is cleared so the chosen picture fills the whole circular view.
                        groupImage.setPadding(0,0,0,0);

                        // Compression and Glide decoding both finish asynchronously. The icon is
                        // stored on the session group only once the bitmap arrives, so a create
                        // tapped before then sends whatever icon value the session already held.
                        ImageCompressor.compress(getApplicationContext(), resultUri,
                                new ImageCompressor.OnImageCompressedListener() {
                                    @Override
                                    public void onImageCompressed(Uri uri) {
                                        Glide.with(getApplicationContext())
                                                .asBitmap()
                                                .load(uri)
                                                .into(new CustomTarget<Bitmap>() {
                                                    @Override
                                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                                        groupImage.setImageBitmap(resource);

                                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                        // PNG is lossless, so the quality argument 60 has no
                                                        // effect on the output. The bytes are Base64-encoded
                                                        // and stored as the icon string that createGroup
                                                        // sends.
                                                        resource.compress(Bitmap.CompressFormat.PNG, 60, byteArrayOutputStream);
                                                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                                                        String baseString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                                        GroupSessionStore.getInstance().getCurrentGroup().setIconUrl(baseString);
                                                    }

                                                    @Override
                                                    public void onLoadCleared(Drawable placeholder) {

                                                    }
                                                });
                                    }
                                });

                    }
                    // crop error result code
                    else if(resultCode == 204){
                        Log.e("!!!" , "" + result.getError());
                    }
                    break ;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the picker's own request is handled. When every permission is granted,
        // openImagePicker runs again and now goes straight to the dialog; otherwise a toast says
        // the permission is needed.
        if(requestCode == permissionRequestCode){
            if(PermissionUtils.allGranted(grantResults)){
                openImagePicker();
            } else {
                Toast.makeText(getApplicationContext(), "Resim eklemek için izin vermeniz gerek", Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void initEmojiPopup() {
        EmojiPopupColors colors = new EmojiPopupColors(getResources().getColor(R.color.windowBackground),
                getResources().getColor(R.color.iconTint),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.iconTint),
                getResources().getColor(R.color.white));

        // The popup is anchored to the root layout and types into the group name field, using the
        // five theme colours gathered above.
        emojiPopup = new EmojiKeyboardPopup(this.rootView, groupNameInput,  colors) ;
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was set as the action bar on
        // the line before; the home arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Konu Ekle");


        groupImage = findViewById(R.id.new_group_image) ;
        groupNameInput = findViewById(R.id.new_group_name)  ;
        emojiButton = findViewById(R.id.new_group_emoji);
        createButton = findViewById(R.id.new_group_create_button) ;
        memberCountText = findViewById(R.id.new_group_member_count) ;
        membersRecyclerView = findViewById(R.id.new_group_recycler_view) ;
        rootView = findViewById(R.id.new_group_root_view);
        remainingCharactersText = findViewById(R.id.remaining_character) ;
        // Must come after the lookups above because the popup needs rootView and groupNameInput.
        initEmojiPopup();

    }


}
