/*
 * Attaches files in MessageListActivity and checks that the peer receives them byte for byte. Each
 * test opens a chat through Peer, adds a file to the device's media with PhoneFiles.add and taps
 * an attach menu entry. The PDF test returns the picked URI as the picker's result. The photo
 * tests run FolderPreviewActivity, and once the image editor, as real activities. Native graphics
 * mode makes bitmaps really encode and decode, so pixel colours can be read.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.tabs.LoggedIn;
import com.melvarex.dev.picker.ui.activity.FolderPreviewActivity;
import com.melvarex.dev.ui.messages.FromOutsideActivity;
import com.melvarex.editor.editimage.EditImageActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Random;

import app.chat.ChatDatabase;
import app.chat.Peer;
import app.chat.PhoneFiles;
import app.chat.Screen;

/**
 * Files attached in the chat screen (a PDF from the document picker, a photo from the gallery
 * picker edited in the image editor) reach the peer whole, read as the peer's phone reads them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Binds port 0 to get a free local port, then closes the socket. Nothing listens there
     * afterwards, so requests to that port fail to connect.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Taps the chat's attach button and the menu's entry; returns the picker it starts. */
    private static Intent attach(MessageListActivity chat, int entry) {
        chat.findViewById(R.id.attach_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entries are chosen by list position: the tests use 0 for the gallery picker and 2 for
        // the document picker.
        menu.getListView().performItemClick(null, entry, entry);
        return Shadows.shadowOf(chat).getNextStartedActivity();
    }

    @Test
    public void pickedPdfReachesThePeerWhole() throws Exception {
        Peer peer = new Peer("ayse.p1@example.com", "mehmet.p1@example.com");
        MessageListActivity chat = peer.openChat();
        // 300000 filler bytes exceed one 256 KiB part (262144 bytes) before any PDF overhead, so
        // the upload needs at least two parts.
        byte[] pdf = pdf(300000);
        Uri picked = PhoneFiles.add("file", "rapor.pdf", "application/pdf", pdf);

        Intent pick = attach(chat, 2);
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked document leads to FromOutsideActivity, the screen whose send button is
        // pressed below.
        Activity outside = Screen.follow(chat);

        // The upload fails on the network: the user is told and sends again from the same screen.
        int received = Screen.server().state().inbox(peer.email).size();
        outside.findViewById(R.id.outside_button).performClick();
        // The API label points at the closed port only for this send. Screen.setting returns the
        // previous value, which is put back right after idling.
        String api = Screen.setting("label", "http://127.0.0.1:" + closedPort() + "/api");
        Screen.idle();
        Screen.setting("label", api);
        assertTrue(ShadowToast.showedToast("Gönderilemedi. Tekrar deneyiniz"));
        assertEquals(received, Screen.server().state().inbox(peer.email).size());

        // The retry uses the same screen with the label restored. A second idle gives work queued
        // by the first round its turn.
        outside.findViewById(R.id.outside_button).performClick();
        Screen.idle();
        Screen.idle();

        // The peer's download must equal the original bytes exactly, so every part arrived and was
        // joined in order.
        assertArrayEquals(pdf, peer.receiveLastFile("pdf"));
    }

    @Test
    public void photoPickedAndEditedReachesThePeer() throws Exception {
        Peer peer = new Peer("ayse.p2@example.com", "mehmet.p2@example.com");
        MessageListActivity chat = peer.openChat();
        // A uniform grey of 100 per channel makes brightening measurable at any pixel. A red value
        // above 150 after sending means the edit survived saving.
        Bitmap grey = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        PhoneFiles.add("images", "deniz.jpg", "image/jpeg", jpeg.toByteArray());

        Intent pick = attach(chat, 0);
        FolderPreviewActivity picker = Robolectric.buildActivity(FolderPreviewActivity.class, pick).setup().get();
        Screen.idle();
        // The first tap opens a folder. After idling, the same position on the refreshed list
        // picks its first image.
        rows(picker).getChildAt(0).performClick();
        Screen.idle();
        rows(picker).getChildAt(0).performClick();
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        // The send screen is built from the chat's started intent, and it starts the image editor
        // on its own.
        FromOutsideActivity outside = Robolectric.buildActivity(FromOutsideActivity.class, Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
        Intent edit = Shadows.shadowOf(outside).getNextStartedActivity();
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        Screen.idle();
        RecyclerView menu = editor.findViewById(R.id.menu_list);
        // The third menu item opens the panel holding the brightness seek bar. 180 is applied
        // there and the image saved.
        menu.getChildAt(2).findViewById(R.id.menu_icon).performClick();
        ((SeekBar) editor.findViewById(R.id.brightness_seek_bar)).setProgress(180);
        editor.brightnessFragment.getView().findViewById(R.id.btn_apply).performClick();
        editor.findViewById(R.id.save_btn).performClick();
        Shadows.shadowOf(outside).receiveResult(edit, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
        Screen.idle();
        Screen.idle();

        byte[] received = peer.receiveLastFile("image");
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        String mid = Screen.server().state().inbox(peer.email).get(0).getString("mid");
        // The bytes the chat stored under the server's message id must equal what the peer
        // received, so a change on either side would show.
        assertArrayEquals("the peer gets the photo as the chat keeps it", ChatDatabase.getInstance(app).getFileBytesByMid(db, mid), received);
        Bitmap photo = BitmapFactory.decodeByteArray(received, 0, received.length);
        // A width of 200 confirms the picked size was kept through editing.
        assertEquals(200, photo.getWidth());
        assertTrue("the brightened photo is sent", Color.red(photo.getPixel(10, 10)) > 150);
    }

    @Test
    public void galleryPickerTurnedWhileAFolderIsOpenStillPicks() throws Exception {
        Peer peer = new Peer("ayse.p3@example.com", "mehmet.p3@example.com");
        MessageListActivity chat = peer.openChat();
        PhoneFiles.add("images", "deniz.jpg", "image/jpeg", Peer.jpeg(40, Color.BLUE));

        ActivityController<FolderPreviewActivity> picker = Robolectric.buildActivity(FolderPreviewActivity.class, attach(chat, 0)).setup();
        Screen.idle();
        rows(picker.get()).getChildAt(0).performClick();
        Screen.idle();
        // Recreating the picker while a folder is open checks that picking still works after a
        // configuration change.
        picker.recreate();
        Screen.idle();
        rows(picker.get()).getChildAt(0).performClick();
        Screen.idle();
        rows(picker.get()).getChildAt(0).performClick();

        Intent picked = Shadows.shadowOf(picker.get()).getResultIntent();
        // The result marks a single pick and points into the external images collection.
        assertEquals("single", picked.getStringExtra("type"));
        assertTrue(picked.getData().toString().startsWith("content://media/external/images/"));
    }

    private static RecyclerView rows(FolderPreviewActivity picker) {
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // LoggedIn.layout runs on the list first, because RecyclerView's getChildAt only finds
        // rows that have been laid out.
        LoggedIn.layout(list);
        return list;
    }

    /** A one-page PDF, made larger than one 256 KiB part by random metadata. */
    private static byte[] pdf(int size) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            byte[] filler = new byte[size];
            // Seed 3 gives the same filler on every run, so the PDF and its size repeat.
            new Random(3).nextBytes(filler);
            PDMetadata metadata = new PDMetadata(doc);
            // The filler goes into the document as XMP metadata, which is what makes the saved
            // file larger than the size asked for.
            metadata.importXMPMetadata(filler);
            doc.getDocumentCatalog().setMetadata(metadata);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
