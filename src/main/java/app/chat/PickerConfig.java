/*
 * Plain Serializable settings for the media picker: a maximum count, a span count, a MediaType
 * value and a title. All fields start at Java defaults (0 or null) until set, and none of them is
 * validated.
 */
package app.chat;

import java.io.Serializable;

public class PickerConfig implements Serializable {

    private int maxCount;
    private int spanCount;
    private MediaType selectionListener;
    private String title;

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public MediaType getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(MediaType selectionListener) {
        this.selectionListener = selectionListener;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
