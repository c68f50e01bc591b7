/*
 * Shows how much storage chat media uses: a bar graph against device storage, a grid of large
 * files, and a per-conversation size list. onCreate binds the views and starts a shimmer
 * placeholder. LoadStorageTask then opens the encrypted database with the logged-in user's
 * password and runs two queries off the main thread. When the task finishes, showLargeFiles and
 * showStorageBreakdown fill the views and the scroll content replaces the shimmer. Returning from
 * the large-file list with RESULT_OK reruns both queries and both display methods.
 */
package com.melvarex.dev.ui.settings;

import app.chat.User;
import app.chat.ChatManager;
import app.chat.ChatDatabase;
import app.chat.ContactStorageAdapter;
import app.chat.Conversation;
import app.chat.HorizontalFileAdapter;
import app.chat.HorizontalSpacingItemDecoration;
import app.chat.ListDividerDecoration;
import app.chat.Message;
import app.chat.StorageStats;
import app.chat.StringUtils;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.tonyodev.storagegrapher.StorageGraphBar;
import com.tonyodev.storagegrapher.widget.StorageGraphView;
import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ManageStorageActivity extends AppCompatActivity {

    private StorageGraphView storageGraph;
    private RecyclerView contactsRecycler;
    private RecyclerView largerHorizontalRecycler;
    private TextView freeSizeText;
    private TextView headerSizeText;
    private TextView mediaSizeText;
    private TextView remainText;
    private View headerHorizontalView;
    private View horizontalInvisibleLayer;
    private View headerVerticalView;
    private NestedScrollView nestedView;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * Set by the background task and set again in onActivityResult.
     */
    private User sessionUser;
    private SQLiteDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_storage);
        initViews();
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        new LoadStorageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An inner class, so it can write the activity's fields. largeFiles and categorySizes are
     * filled on the background thread and read in onPostExecute, which AsyncTask runs on the main
     * thread after doInBackground returns.
     */
    class LoadStorageTask extends AsyncTask<Void, Void, Void> {

        ArrayList<Message> largeFiles;
        LinkedHashMap<Conversation, Long> categorySizes;

        private LoadStorageTask() {}

        @Override
        protected Void doInBackground(Void... voids) {
            return loadStorageData(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResults(aVoid);
        }

        protected Void loadStorageData(Void... voids) {
            sessionUser = ChatManager.getInstance().getLoggedUser();
            // The user's password is passed to SQLCipher's getWritableDatabase to open the
            // encrypted database.
            database = ChatDatabase.getInstance(getApplicationContext()).getWritableDatabase(sessionUser.getPassword());
            // The size threshold is passed as the string "5000000"; onActivityResult uses the same
            // value.
            largeFiles = ChatDatabase.getInstance(getApplicationContext()).getFilesOverSize(database, "5000000");
            categorySizes = ChatDatabase.getInstance(getApplicationContext()).getTotalFileSizesByConversation(database);
            return null;
        }

        protected void showResults(Void aVoid) {
            super.onPostExecute(aVoid);
            showLargeFiles(largeFiles);
            showStorageBreakdown(categorySizes);
            // The content is shown, and the shimmer hidden and stopped, only after both sections
            // have been filled.
            nestedView.setVisibility(View.VISIBLE);
            shimmerLayout.setVisibility(View.GONE);
            shimmerLayout.stopShimmer();
        }

    }

    /**
     * The total is the sum of getDuration over the messages and is passed to formatFileSize as a
     * byte count. For example, values of 6000000 and 7000000 give 13000000.
     */
    private void showLargeFiles(ArrayList<Message> largeFiles) {

        long totalFilesSize = 0;
        for (Message e : largeFiles) {
            totalFilesSize += e.getDuration();
        }

        // A zero total, including from an empty list, hides the header, its size text and the
        // grid.
        if (totalFilesSize > 0) {
            final String formattedSize = StringUtils.formatFileSize(totalFilesSize);
            headerSizeText.setText(formattedSize);

            // Four columns per row.
            largerHorizontalRecycler.setLayoutManager(new GridLayoutManager(this, 4));
            final int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.manage_storage_horizontal_item_space);
            largerHorizontalRecycler.addItemDecoration(new HorizontalSpacingItemDecoration(spacingInPixels));
            HorizontalFileAdapter mediaAdapter = new HorizontalFileAdapter(this, largeFiles);
            mediaAdapter.setHasStableIds(true);
            largerHorizontalRecycler.setAdapter(mediaAdapter);

            // One listener serves both the header and the overlay layer. Request code 1000 is the
            // value onActivityResult checks for.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ManageStorageActivity.this, ManageStorageFileListActivity.class);
                    intent.putExtra("BUNDLE_CHANNEL_TYPE", "5mb");
                    intent.putExtra("size", formattedSize);
                    startActivityForResult(intent, 1000);
                }
            };

            horizontalInvisibleLayer.setOnClickListener(onClickListener);
            headerHorizontalView.setOnClickListener(onClickListener);

        } else {
            headerHorizontalView.setVisibility(View.GONE);
            headerSizeText.setVisibility(View.GONE);
            largerHorizontalRecycler.setVisibility(View.GONE);
        }

    }

    private void showStorageBreakdown(LinkedHashMap<Conversation, Long> categorySizes) {

        int orangeColor = ContextCompat.getColor(this, R.color.orange_500);
        int blueColor = ContextCompat.getColor(this, R.color.light_blue_500);
        int grayColor = ContextCompat.getColor(this, R.color.textSecondary);

        // Device-wide figures come from StorageStats. The media figure below is the sum of the
        // per-conversation totals.
        long totalBytes = StorageStats.getTotalBytes();
        long freeBytes = StorageStats.getAvailableBytes();
        long usedBytes = StorageStats.getUsedBytes();

        long mediaBytesUsed = 0;
        for (long length : categorySizes.values()) {
            mediaBytesUsed += length;
        }

        String mediaUsed = StringUtils.formatFileSize(mediaBytesUsed);
        mediaSizeText.setText(mediaUsed);
        mediaSizeText.setTextColor(orangeColor);
        String freeSize = StringUtils.formatFileSize(freeBytes);
        freeSizeText.setText(freeSize);
        freeSizeText.setTextColor(grayColor);

        final String mediaString = getString(R.string.manage_storage_legend_media);
        // The media bar is media bytes as a share of total bytes. The second bar uses all used
        // bytes over the same total.
        StorageGraphBar mediaLegend = new StorageGraphBar(StorageStats.toPercentage(mediaBytesUsed, totalBytes), orangeColor, mediaString, "");
        final String appsString = getString(R.string.manage_storage_legend_apps_and_others);
        StorageGraphBar applicationsAndOthersLegend = new StorageGraphBar(StorageStats.toPercentage(usedBytes, totalBytes), blueColor, appsString, "");
        storageGraph.clearBars();
        storageGraph.addBars(mediaLegend, applicationsAndOthersLegend);
        // The graph background is painted gray, the same color used for the free-space text.
        storageGraph.findViewById(R.id.graph).setBackgroundColor(grayColor);

        // LinkedHashMap keeps insertion order, so the keySet and values lists line up index by
        // index, giving the adapter one size per conversation.
        List<Conversation> groupItems = new ArrayList<>(categorySizes.keySet());

        if (groupItems.size() > 0) {
            ArrayList<Long> fileSizes = new ArrayList<>(categorySizes.values());
            ContactStorageAdapter adapter = new ContactStorageAdapter(this, groupItems, fileSizes);
            adapter.setHasStableIds(true);
            contactsRecycler.addItemDecoration(new ListDividerDecoration(this, RecyclerView.VERTICAL, ContextCompat.getDrawable(this, R.drawable.divider)));
            contactsRecycler.setLayoutManager(new LinearLayoutManager(this));
            contactsRecycler.setHasFixedSize(true);
            contactsRecycler.setAdapter(adapter);
        } else {
            headerVerticalView.setVisibility(View.GONE);
            contactsRecycler.setVisibility(View.GONE);
        }

        // Counts groups without an entry in the size map. For example, 10 groups and 7
        // conversations with files gives 3; a result of zero or less hides the text.
        int groupItemsSize = ChatManager.getInstance().getGroupHandler().getGroups().size() - groupItems.size();

        if (groupItemsSize > 0) {
            String remainString = getString(R.string.manage_storage_remain, groupItemsSize);
            remainText.setText(remainString);
            remainText.setVisibility(View.VISIBLE);
        } else {
            remainText.setVisibility(View.GONE);
        }

    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String manageStorageString = getString(R.string.manage_storage_toolbar);
        getSupportActionBar().setTitle(manageStorageString);

        freeSizeText = findViewById(R.id.free_size);
        mediaSizeText = findViewById(R.id.media_size);
        headerHorizontalView = findViewById(R.id.header_horizontal_recycler_view);
        horizontalInvisibleLayer = findViewById(R.id.horizontal_invisible_layer);
        headerSizeText = findViewById(R.id.header_size);
        headerVerticalView = findViewById(R.id.header_vertical_recycler_view);
        storageGraph = findViewById(R.id.bar_chart);
        contactsRecycler = findViewById(R.id.recycler_view_contacts);
        largerHorizontalRecycler = findViewById(R.id.recycler_view_larger_horizontal);
        remainText = findViewById(R.id.remain);
        shimmerLayout = findViewById(R.id.shimmer_layout);
        // Started here and stopped in showResults once the data has been drawn.
        shimmerLayout.startShimmer();
        nestedView = findViewById(R.id.nestedView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs the same two queries as LoadStorageTask, here on the main thread, then redraws both
        // sections.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            sessionUser = ChatManager.getInstance().getLoggedUser();
            database = ChatDatabase.getInstance(getApplicationContext()).getWritableDatabase(sessionUser.getPassword());
            final ArrayList<Message> largeMediaFiles = ChatDatabase.getInstance(getApplicationContext()).getFilesOverSize(database, "5000000");
            showLargeFiles(largeMediaFiles);
            final LinkedHashMap<Conversation, Long> filesSizeByContact = ChatDatabase.getInstance(getApplicationContext()).getTotalFileSizesByConversation(database);
            showStorageBreakdown(filesSizeByContact);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
