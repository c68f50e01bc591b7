/*
 * A fluent builder that fills one PickerConfig and wraps it in an Intent for the folder preview
 * activity. Each setter writes directly into that config and returns the builder so calls can be
 * chained.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;

import com.melvarex.dev.picker.ui.activity.FolderPreviewActivity;

public class FolderPreviewBuilder {

    private final Context context;
    private final PickerConfig options;

    public FolderPreviewBuilder(Context context) {
        this.context = context;
        this.options = new PickerConfig();
    }

    public FolderPreviewBuilder setMaxCount(int i) {
        options.setMaxCount(i);
        return this;
    }

    public FolderPreviewBuilder setSpanCount(int i) {
        options.setSpanCount(i);
        return this;
    }

    public FolderPreviewBuilder setSelectionListener(MediaType selectionListener) {
        options.setSelectionListener(selectionListener);
        return this;
    }

    public FolderPreviewBuilder setTitle(String title) {
        options.setTitle(title);
        return this;
    }

    /**
     * Each call makes a new Intent carrying the same config object; fields never set keep their
     * Java defaults of 0 and null.
     */
    public Intent build() {
        Intent intent = new Intent(context, FolderPreviewActivity.class);
        // The config is passed as a Serializable extra under MediaStoreUris.EXTRA_PICKER_CONFIG.
        intent.putExtra(MediaStoreUris.EXTRA_PICKER_CONFIG, options);
        return intent;
    }

}
