/*
 * Builds the picker's intent with FolderPreviewBuilder and checks that the activity shows the
 * given title. It hands the activity two selected media items, then sends the result intent
 * through a Parcel round trip. Afterwards it expects type "multiple" and both URIs, in order,
 * under mediaList.
 */
package com.melvarex.dev.picker.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

import app.chat.FolderPreviewBuilder;
import app.chat.MediaItem;

/** The chat screen's media picker, opened with the builder's intent; several picks come back. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {

    @Test
    public void pickerReadsItsConfigAndReturnsTheSelectedUris() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new FolderPreviewBuilder(app).setTitle("Gönder").build();
        FolderPreviewActivity picker = Robolectric.buildActivity(FolderPreviewActivity.class, intent).setup().get();
        assertEquals("Gönder", picker.getSupportActionBar().getTitle());

        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        // onMediaSelected is called directly with two items, bypassing the picker's UI; the result
        // below is expected to report type multiple.
        picker.onMediaSelected(Arrays.asList(new MediaItem(first, "a.jpg", 1L, "Camera"), new MediaItem(second, "b.jpg", 1L, "Camera")));

        // the result crosses processes as a parcel
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise createFromParcel would start at the end
        // of the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        ArrayList<Uri> uris = received.getParcelableArrayListExtra("mediaList");
        assertEquals("multiple", received.getStringExtra("type"));
        // The list must equal first then second, so order is part of the check.
        assertEquals(Arrays.asList(first, second), uris);
    }
}
