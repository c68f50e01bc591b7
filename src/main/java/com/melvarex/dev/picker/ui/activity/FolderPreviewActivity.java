/*
 * Hosts a media picker. It first shows the folder list for the PickerConfig passed in the intent,
 * then swaps in a media view for a tapped folder on the back stack, and finishes with RESULT_OK
 * and the chosen URIs. The toolbar title follows the screen, switching to the folder name when a
 * folder opens and back to the config title when the media view closes.
 */
package com.melvarex.dev.picker.ui.activity;

import app.chat.FolderClickListener;
import app.chat.FolderPreviewFragment;
import app.chat.MediaActionListener;
import app.chat.MediaFolder;
import app.chat.MediaItem;
import app.chat.MediaPreviewFragment;
import app.chat.MediaStoreUris;
import app.chat.PickerConfig;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.dev.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FolderPreviewActivity extends AppCompatActivity
        implements FolderClickListener, MediaActionListener {

    private static final String TAG = FolderPreviewActivity.class.getName();

    /**
     * Picker configuration read from the intent in onCreate; onFolderClick and onClose rely on it
     * being set.
     */
    private PickerConfig folder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_preview);
        // The toolbar must be installed first, since setToolbarTitle does nothing while there is
        // no support action bar.
        setupToolbar();
        showFolderFragment();
    }

    private void showFolderFragment() {
        folder = (PickerConfig) getIntent().getSerializableExtra(MediaStoreUris.EXTRA_PICKER_CONFIG);
        setToolbarTitle(folder.getTitle());
        FolderPreviewFragment folderPreviewFragment = FolderPreviewFragment.newInstance(folder, this);
        // Replaced without a back stack entry, so pressing back from the folder list finishes the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, folderPreviewFragment).commit();
    }

    private void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setContentInsetStartWithNavigation(0);
    }

    @Override
    public void onFolderClick(MediaFolder folder) {
        // this.folder is the PickerConfig field, distinct from the tapped MediaFolder parameter.
        MediaPreviewFragment mediaPreviewFragment = MediaPreviewFragment.newInstance(folder, this, this.folder);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mediaPreviewFragment)
                .addToBackStack(folder.getFolderName())
                .commit();
        setToolbarTitle(folder.getFolderName());
    }

    @Override
    public void onMediaClick(MediaItem mediaItem) {
        Intent intent = new Intent();
        // A single pick returns type "single" with the item URI as the intent data.
        intent.putExtra("type", "single");
        intent.setData(mediaItem.getUri());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onMediaSelected(List<MediaItem> mediaItemList) {
        Intent intent = new Intent();
        // An empty selection still returns RESULT_OK, with an empty mediaList.
        intent.putExtra("type", "multiple");
        ArrayList<Uri> fileList = new ArrayList<>();
        for(MediaItem mediaItem : mediaItemList){
            fileList.add(mediaItem.getUri());
        }
        // Uri is Parcelable, not Serializable, so the list goes as a parcelable ArrayList.
        intent.putParcelableArrayListExtra("mediaList", fileList);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClose() {
        setToolbarTitle(folder.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home behaves like back: it pops the media view if one is shown, otherwise it closes
            // the picker.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
