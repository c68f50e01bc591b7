/*
 * Full-screen horizontal pager over all image and video messages of one conversation, opened at
 * the message the user tapped. onCreate opens the SQLCipher database with the logged user's
 * password, loads the tapped message in full and lists the other media messages by id only, then
 * hands that list to MediaPagerAdapter. Each page change calls showMessageDetails to refresh the
 * toolbar title and date and updates currentIndex. The adapter's toggle callback hides or shows
 * the toolbar and system bars, a drag-dismiss closes the screen, and a menu item opens the chat at
 * the current message.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.ChatManager;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.ChatGroup;
import app.chat.Clock;
import app.chat.MediaPagerAdapter;
import app.chat.Message;
import app.chat.ScrollListener;
import app.chat.StatusBarUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.drag_dismiss_layout.ElasticDragDismissFrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ImageDetailsActivity extends AppCompatActivity implements MediaPagerAdapter.ToggleListener {

    private static final String TAG = ImageDetailsActivity.class.getName();

    private Toolbar toolbar;

    /**
     * Set on the first inset callback so the toolbar gets status-bar padding only once, even
     * though the listener can fire again.
     */
    private boolean toolbarPadded;
    private ElasticDragDismissFrameLayout elasticFrame;

    private ViewPager2 viewPager;

    private List<Message> messages;

    /**
     * Index into messages of the page on screen; currentMessageId reads it when opening the chat.
     */
    private int currentIndex = 0;

    /**
     * Either an email, when it contains "@", or a group id; onOptionsItemSelected branches on that
     * character.
     */
    private String recipientId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);

        toolbar = findViewById(R.id.toolbar);

        // Lets the window draw under the system bars, which is why the toolbar is padded by hand
        // with the status-bar height below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // The height is found in up to three steps: the top of the visible display frame,
                // then the top window inset, then StatusBarUtils. Each later step runs only while
                // the value is still 0 or less.
                Rect visibleRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                int statusBarHeight = visibleRect.top;

                if (statusBarHeight <= 0) {
                    statusBarHeight = insets.getSystemWindowInsetTop(); // Fallback
                }

                if (statusBarHeight <= 0) {
                    statusBarHeight = StatusBarUtils.getStatusBarHeight(ImageDetailsActivity.this);
                }

                if (!toolbarPadded) {
                    toolbarPadded = true;
                    toolbar.setPadding(0, statusBarHeight, 0, 0);
                }

                // Android 11+ için CONSUMED, eski versiyonlar için eski API kullanılmalı
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
            }
        });

        initToolbar();

        // Assumes the launching intent has extras holding the tapped message's id.
        String messageId = getIntent().getExtras().getString("BUNDLE_MESSAGE_ID");
        User loggedUser = ChatManager.getInstance().getLoggedUser();

        SQLiteDatabase localDatabase = ChatDatabase.getInstance(this).getWritableDatabase(loggedUser.getPassword());
        Message tappedMessage = ChatDatabase.getInstance(this).getMessageByMid(localDatabase, messageId);

        // received bundle
        recipientId = getIntent().getExtras().getString("BUNDLE_RECIPIENT_ID");

        // The loop walks the id list from last to first, so messages holds the ids in reverse. For
        // ids [a, b, c], with b tapped, messages becomes [c, b, a] and currentIndex is 1.
        List<String> imageMessageIds = ChatDatabase.getInstance(this).getMessageIds(localDatabase, recipientId, new String[]{"image", "video"});
        messages = new ArrayList<>();
        for (int i = imageMessageIds.size() - 1; i >= 0; i--) {
            // Every entry except the tapped one is a placeholder carrying only its id; the tapped
            // one is loaded fully from the database.
            Message message = new Message.MessageBuilder().build();
            if (imageMessageIds.get(i).equals(tappedMessage.getId())) {
                Message tappedMsg = ChatDatabase.getInstance(this).getMessageByMid(localDatabase, imageMessageIds.get(i));

                messages.add(tappedMsg);

                currentIndex = messages.size() - 1;

                showMessageDetails(messages.get(currentIndex));
            } else {
                message.setId(imageMessageIds.get(i));
                messages.add(message);
            }
        }

        MediaPagerAdapter pagerAdapter = new MediaPagerAdapter(this, messages, this);

        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager.setAdapter(pagerAdapter);

        // Passing false jumps straight to the tapped item without a smooth-scroll animation.
        viewPager.setCurrentItem(currentIndex, false);

        viewPager.registerOnPageChangeCallback(new androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The title and date are refreshed before currentIndex moves, and both use the new
                // position.
                showMessageDetails(messages.get(position));
                currentIndex = position;
            }
        });

        // Finishing on a dismiss drag closes the viewer; scroll progress is ignored.
        elasticFrame.setDismissListener(new ScrollListener() {
            @Override
            public void onDismiss() {
                finish();
            }

            @Override
            public void onScroll(float scrollProgress, float translationY, float progressThreshold, float dragDismissThreshold) {

            }
        });
    }

    private String currentMessageId() {
        return messages.get(currentIndex).getId();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        elasticFrame = findViewById(R.id.elastic_frame);

        viewPager = findViewById(R.id.image_details_view_pager);
    }

    /**
     * Looks the message up in the conversation handler first and falls back to the local database
     * when that returns null.
     */
    private void showMessageDetails(Message message) {
        Message tappedMessage = ChatManager.getInstance()
                .getConversationHandler(new UserAccount(recipientId))
                .getMessageById(message.getId());

        // bulunamazsa veri tabanından çekmeyi dene
        if (tappedMessage == null) {
            User loggedUser = ChatManager.getInstance().getLoggedUser();
            SQLiteDatabase localDatabase = ChatDatabase.getInstance(this).getWritableDatabase(loggedUser.getPassword());
            tappedMessage = ChatDatabase.getInstance(this).getMessageByMid(localDatabase, message.getId());
        }

        if (getSupportActionBar() != null) {
            // A size of 0 shows the sender's full name and 1 shows the "you" label; any other
            // value leaves the title as it was.
            if (tappedMessage.getSize() == 0) {
                String senderName = tappedMessage.getSenderFullname();
                getSupportActionBar().setTitle(senderName);
            } else if (tappedMessage.getSize() == 1) {
                getSupportActionBar().setTitle(getString(R.string.you_label_text));
            }
        }

        String date = Clock.formatChatDate(this, tappedMessage.getTimestamp());
        toolbar.setSubtitle(date);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_see_media_in_chat) {
            Log.d("@@@@@@", "action_see_media_in_chat");
            // The "@" test separates private chats from group chats.
            if (recipientId.contains("@")) {
                // private chat
                User foundAccount = ChatManager.getInstance().getMessageSender().findAccountByEmail(recipientId);

                // not found, so create fake account
                if(foundAccount == null){
                    foundAccount = new UserAccount();
                    foundAccount.setEmailAddress(recipientId);
                    foundAccount.setContactName(recipientId);
                    foundAccount.setProfilePictureBase64("");
                }
                ChatActions.getInstance().openChatWithAccount(foundAccount, currentMessageId());
            } else {
                // group chat
                ChatGroup chatGroup = ChatManager.getInstance().getMessageFactory().getGroup(recipientId);

                // Wraps the group as an account: the group id fills email, email address and
                // display name, the topic goes into alias, and the group's display name into
                // occupation.
                User account = new UserAccount();
                account.setEmail(chatGroup.getGroupId());
                account.setEmailAddress(chatGroup.getGroupId());
                account.setDisplayName(chatGroup.getGroupId());
                account.setAlias(chatGroup.getTopic());
                account.setOccupation(chatGroup.getDisplayName());

                ChatActions.getInstance().openChatWithGroup(account, currentMessageId());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_image_details, menu);
        return true;
    }

    @Override
    public void onToggle(boolean toggle) {
        // true hides: the toolbar fades out over 300 ms and becomes GONE when the fade ends, the
        // layout is set to fullscreen, and the system bars are hidden.
        if (toggle) {
            toolbar.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    toolbar.setVisibility(View.GONE);
                }
            });

            getWindow().getDecorView().getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // hide system bars
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (controller != null) {
                controller.setSystemBarsBehavior(2);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        } else {
            // The toolbar is made visible when the fade-in starts, so the 300 ms fade back to full
            // opacity can be seen.
            toolbar.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    toolbar.setVisibility(View.VISIBLE);
                }
            });

            // show system bars again
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (controller != null) {
                controller.setSystemBarsBehavior(2);
                controller.show(WindowInsetsCompat.Type.systemBars());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Puts the toolbar and the status and navigation bars back on stop, so leaving while the
        // media is toggled to fullscreen does not keep them hidden.
        if (toolbar != null) toolbar.setVisibility(View.VISIBLE);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setSystemBarsBehavior(2);
            controller.show(WindowInsetsCompat.Type.statusBars());
            controller.show(WindowInsetsCompat.Type.navigationBars());
        }
    }
}
