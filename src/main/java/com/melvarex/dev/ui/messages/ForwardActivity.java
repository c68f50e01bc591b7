/*
 * Lets the user pick contacts, then either returns them to the caller or passes content shared
 * from another app on to FromOutsideActivity. onCreate picks the mode from the intent action and
 * connects the forward button to the matching handler. The contact fragment reports each click to
 * onContactClicked, which toggles the contact in selectedContacts and calls updateBottomBar.
 * updateBottomBar animates the bottom bar and rebuilds selectedNames. In share mode,
 * dispatchShareIntent routes by action and MIME type to startOutsideActivity, handleSharedText or
 * handleSharedImages, and each of these sends selectedNames along with the picked emails.
 */
package com.melvarex.dev.ui.messages;

import app.chat.ActivityCompatHelper;
import app.chat.User;
import app.chat.ChatGroup;
import app.chat.ContactClickListener;
import app.chat.HeaderContactListFragment;
import app.chat.PermissionChecker;
import app.chat.StringUtils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvarex.dev.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForwardActivity extends AppCompatActivity implements ContactClickListener {

    private static final String TAG = ForwardActivity.class.getName();

    private HeaderContactListFragment contactFragment;

    private RelativeLayout bottomLayer;
    private FloatingActionButton forwardButton;
    private TextView selectedContactsText;

    /**
     * Requested only in share mode, under request code 1071, which onRequestPermissionsResult
     * checks for.
     */
    private final String[] storagePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Taken from the launching intent and put back unchanged into the result intent in forward
     * mode; getSerializableExtra yields null when the caller did not supply the extra.
     */
    private ArrayList<String> forwardedMessageIds;

    /**
     * Holds contacts in click order; entries are matched and removed by email, not by object
     * identity.
     */
    private ArrayList<User> selectedContacts;

    /**
     * Filled in onStart when the launching intent carries BUNDLE_CHAT_GROUP.
     */
    private ChatGroup chatGroup;

    /**
     * Rebuilt on every updateBottomBar call as the selected names, newest first and
     * comma-separated; the three share handlers read it when they build their outgoing intents.
     */
    private StringBuilder selectedNames;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);

        initViews();

        selectedContacts = new ArrayList<>();

        // Unchecked cast: the extra is expected to be an ArrayList of message id strings.
        forwardedMessageIds = (ArrayList<String>) getIntent().getSerializableExtra("FORWARDED_MESSAGE_IDS_BUNDLE_RECIPIENT");

        // Only SEND and SEND_MULTIPLE mark a share from another app; any other action, or none,
        // falls through to forward mode.
        boolean isActionSend = StringUtils.isNotEmpty(getIntent().getAction()) && getIntent().getAction().equals(Intent.ACTION_SEND);
        boolean isActionMultipleSend = StringUtils.isNotEmpty(getIntent().getAction()) && getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE);
        boolean listenOnForwardButton = true;

        // In share mode the fragment is built without a recipient; in forward mode the current
        // chat's recipient_email is passed to its constructor.
        if (isActionSend || isActionMultipleSend) {
            // from android outside apps
            contactFragment = new HeaderContactListFragment();
            listenOnForwardButton = false;

        } else {
            String chatRecipient = getIntent().getStringExtra("recipient_email");
            contactFragment = new HeaderContactListFragment(chatRecipient);
        }
        // Registers this activity so selections made in the fragment arrive at onContactClicked.
        contactFragment.setPickerCallback(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, contactFragment)
                .commit();

        // The permission request does not hold up the listener below; a refusal is handled later
        // in onRequestPermissionsResult, which closes the activity.
        if (!listenOnForwardButton) {
            if (!PermissionChecker.hasAllPermissions(this, storagePermissions)) {
                ActivityCompatHelper.requestPermissions(this, storagePermissions, 1071);
            }
            // Emails are collected in selection order and handed to dispatchShareIntent, which
            // picks the handler from the shared type.
            forwardButton.setOnClickListener(v -> {
                ArrayList<String> contactList = new ArrayList<>();
                for (User contact : selectedContacts) contactList.add(contact.getEmail());
                dispatchShareIntent(contactList);
            });
        } else {
            // Reuses the launching intent as the result, so its original extras travel back
            // together with the message ids and the chosen emails.
            forwardButton.setOnClickListener(v -> {
                Intent intent = getIntent();
                intent.putExtra("_INTENT_GET_FORWARDED_MESSAGE_IDS", forwardedMessageIds);

                ArrayList<String> selectedContactList = new ArrayList<>();
                for (User account : selectedContacts) selectedContactList.add(account.getEmail());

                intent.putExtra("_INTENT_GET_FORWARDED_USER_LIST", selectedContactList);
                // RESULT_OK is set only here; leaving through back or up does not set it.
                setResult(RESULT_OK, intent);
                finish();
            });
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("İlet...");

        bottomLayer = findViewById(R.id.bottom_layer);
        forwardButton = findViewById(R.id.forward_button);
        selectedContactsText = findViewById(R.id.bottom_selected_contacts);
    }

    @Override
    public void onStart() {
        long start = System.currentTimeMillis();
        // Reads the group on each start, before calling super.onStart, and only when the extra
        // exists, so an earlier value stays if it is absent.
        if (getIntent().hasExtra("BUNDLE_CHAT_GROUP")) {
            chatGroup = (ChatGroup) getIntent().getSerializableExtra("BUNDLE_CHAT_GROUP");
        }
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request 1071. An empty result array, or a first entry that is not granted,
        // shows a toast and closes the activity.
        if (requestCode == 1071) {

            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Gerekli izinleri verip tekrar deneyiniz.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

        }
    }

    @Override
    public void onContactClicked(User contact, int position) {
        // Acts as a toggle keyed on email. Clicking an already-selected contact removes every
        // entry with that email; otherwise the contact is appended.
        if (!containsContact(contact, selectedContacts)) selectedContacts.add(contact);
        else selectedContacts.removeIf(selected -> selected.getEmail().equals(contact.getEmail()));

        updateBottomBar();
    }

    /**
     * Linear scan that stops at the first email match; an empty list gives false.
     */
    private boolean containsContact(User account, List<User> selectedContacts) {
        boolean contains;
        for (User list_model : selectedContacts) {
            contains = list_model.getEmail().equals(account.getEmail());
            if (contains) return true;
        }
        return false;
    }

    /**
     * Three cases. Going from none to some while the bar is GONE slides it up. Dropping to zero
     * hides it. Any other change only refreshes the names text: for example, a second pick with
     * the bar already visible runs no animation.
     */
    private void updateBottomBar() {
        if (selectedContacts.size() > 0 && bottomLayer.getVisibility() == View.GONE) {
            bottomLayer.setVisibility(View.VISIBLE);
            // The forward button grows into view only after the bar's slide-up ends, inside
            // onAnimationEnd.
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_up);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation animationGrowth = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_growth);
                    forwardButton.setVisibility(View.VISIBLE);
                    forwardButton.startAnimation(animationGrowth);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayer.startAnimation(animation);
        } else if (selectedContacts.size() == 0) {
            // Hiding runs in reverse: shrink the button, then slide the bar down, and only then
            // set it GONE. A pick made during the hide finds the bar still VISIBLE, so it gets no
            // show animation.
            Animation animationShrink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_shrink);
            animationShrink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    forwardButton.setVisibility(View.INVISIBLE);
                    Animation animationDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_down);
                    animationDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bottomLayer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    bottomLayer.startAnimation(animationDown);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            forwardButton.startAnimation(animationShrink);
        }
        selectedNames = new StringBuilder();
        // Walks the list backwards so the newest pick comes first. For picks [Ann, Bob] this
        // builds "Bob, Ann, "; the trailing ", " is then cut to "Bob, Ann".
        for (int i = selectedContacts.size() - 1; i >= 0; i--) {
            selectedNames.append(selectedContacts.get(i).getContactName()).append(", ");
        }
        // Math.max keeps the length at 0 when nothing is selected, because 0 - 2 would be
        // negative.
        selectedNames.setLength(Math.max(selectedNames.length() - 2, 0));
        selectedContactsText.setText(selectedNames);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closes the fragment's search before the default back handling runs.
        contactFragment.collapseSearch();
        super.onBackPressed();
    }

    /**
     * Reads the action and type from the original share intent and picks a handler; resource
     * strings supply the MIME values it compares against.
     */
    private void dispatchShareIntent(ArrayList<String> contacts) {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        String mimeText = getResources().getString(R.string.mime_text);
        String mimeVcard = getResources().getString(R.string.mime_vcard);
        String mimePdf = getResources().getString(R.string.mime_pdf);
        String mimeDoc = getResources().getString(R.string.mime_doc);
        String mimeDocx = getResources().getString(R.string.mime_docx);
        String mimeXls = getResources().getString(R.string.mime_xls);
        String mimeXlsx = getResources().getString(R.string.mime_xlsx);
        String mimePpt = getResources().getString(R.string.mime_ppt);
        String mimePptx = getResources().getString(R.string.mime_pptx);
        String mimeImageAll = getResources().getString(R.string.mime_image_all);
        String mimeVideoAll = getResources().getString(R.string.mime_video_all);
        String mimeAac = getResources().getString(R.string.mime_aac);

        // Without an action or a type, nothing happens: no toast is shown and the activity stays
        // open.
        if (action == null || type == null) {
            return;
        }

        if (action.equals(Intent.ACTION_SEND)) {

            // Image and video types are matched with startsWith against their resource strings;
            // every other type needs exact equality. A SEND with an unmatched type does nothing.
            if (type.equals(mimeText)) {
                handleSharedText(intent, contacts);
            } else if (type.equals(mimeVcard)) {
                startOutsideActivity(intent, contacts, "sharedContact");
            } else if (type.startsWith(mimeImageAll)) {
                startOutsideActivity(intent, contacts, "sharedImage");
            } else if (type.startsWith(mimeVideoAll)) {
                startOutsideActivity(intent, contacts, "sharedVideo");
            } else if (type.equals(mimePdf)) {
                startOutsideActivity(intent, contacts, "sharedPdf");
            } else if (type.equals(mimeDoc)) {
                startOutsideActivity(intent, contacts, "sharedDoc");
            } else if (type.equals(mimeDocx)) {
                startOutsideActivity(intent, contacts, "sharedDocx");
            } else if (type.equals(mimeXls)) {
                startOutsideActivity(intent, contacts, "sharedXls");
            } else if (type.equals(mimeXlsx)) {
                startOutsideActivity(intent, contacts, "sharedXlsx");
            } else if (type.equals(mimePpt)) {
                startOutsideActivity(intent, contacts, "sharedPpt");
            } else if (type.equals(mimePptx)) {
                startOutsideActivity(intent, contacts, "sharedPptx");
            } else if (type.equals(mimeAac)) {
                startOutsideActivity(intent, contacts, "sharedAac");
            }

        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE) && type.startsWith(mimeImageAll)) {
            handleSharedImages(intent, contacts);
        }
    }

    /**
     * Needs an EXTRA_STREAM Uri. It passes the Uri as a string, together with sharedParam naming
     * the content kind, and closes this activity after starting the receiver.
     */
    private void startOutsideActivity(Intent intent, ArrayList<String> contacts, String sharedParam) {

        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (fileUri != null) {
            Intent intentSend = new Intent(this, FromOutsideActivity.class);
            intentSend.putExtra("sharedParam", sharedParam);
            intentSend.putExtra("sharedData", fileUri.toString());
            // The comma-joined names shown in the bar go as a String, which the receiver reads
            // with getStringExtra.
            intentSend.putExtra("usernames", selectedNames.toString());
            intentSend.putExtra("emails", contacts);

            startActivity(intentSend);
            finish();
        } else {
            Toast.makeText(this, "Dosya yolu bulunamadı", Toast.LENGTH_SHORT).show();

            return;
        }
    }

    /**
     * A stream Uri takes priority: text that comes with a file is sent as "sharedTxt" through
     * startOutsideActivity. Plain EXTRA_TEXT is sent as "sharedText" carrying the text itself.
     */
    private void handleSharedText(Intent intent, ArrayList<String> contacts) {

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (uri != null) {
            startOutsideActivity(intent, contacts, "sharedTxt");

        } else if (text != null) {
            Intent intentSend = new Intent(getApplicationContext(), FromOutsideActivity.class);
            intentSend.putExtra("sharedParam", "sharedText");
            intentSend.putExtra("sharedData", text);
            intentSend.putExtra("usernames", selectedNames.toString());
            intentSend.putExtra("emails", contacts);

            startActivity(intentSend);
            finish();
            return;
        } else {
            // Reached when the share carries neither a stream nor text; only a toast is shown and
            // the activity stays open.
            Toast.makeText(getApplicationContext(), "Yazı okunamadı tekrar deneyin", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private void handleSharedImages(Intent intent, ArrayList<String> contacts) {
        // Multiple shares carry a list of Uris under EXTRA_STREAM; it is sent on as a parcelable
        // list rather than a string.
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (imageUris != null) {
            Intent intentSend = new Intent(getApplicationContext(), FromOutsideActivity.class);
            intentSend.putExtra("sharedParam", "sharedImages");
            intentSend.putParcelableArrayListExtra("sharedData", imageUris);
            intentSend.putExtra("usernames", selectedNames.toString());
            intentSend.putExtra("emails", contacts);

            startActivity(intentSend);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Dosya yolu bulunamadı", Toast.LENGTH_SHORT).show();

            return;
        }
    }
}
