/*
 * Stand-in for MuPDF's MuPDFCore (com.artifex.mupdfdemo). No registry serves MuPDF, and a PDF
 * engine is not rebuilt: the document is handed to Android's own android.graphics.pdf.PdfRenderer
 * (a password through LoadParams, text search through Page.searchText, page images through
 * Page.render).
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

public class MuPDFCore {

    private final File file;
    private PdfRenderer renderer;

    /**
     * magic is ignored here, and the buffer is copied to a cache file for PdfRenderer; MuPDF's own
     * constructor opens the buffer in memory and passes magic as a hint of the document type.
     */
    public MuPDFCore(Context context, byte[] buffer, String magic) throws Exception {
        file = File.createTempFile("document", ".pdf", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer);
        }
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (SecurityException protectedDocument) {
            // opened later by authenticatePassword
        }
    }

    public int countPages() {
        return renderer.getPageCount();
    }

    public boolean needsPassword() {
        return renderer == null;
    }

    public boolean authenticatePassword(String password) {
        try {
            PdfRenderer opened = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    new LoadParams.Builder().setPassword(password).build());
            if (renderer != null) renderer.close();
            renderer = opened;
            return true;
        } catch (Exception wrongPassword) {
            return false;
        }
    }

    public void onDestroy() {
        if (renderer != null) renderer.close();
        renderer = null;
        file.delete();
    }

    boolean pageHasText(int page, String text) {
        try (PdfRenderer.Page p = renderer.openPage(page)) {
            return !p.searchText(text).isEmpty();
        }
    }

    Bitmap renderPage(int page, int width) {
        try (PdfRenderer.Page p = renderer.openPage(page)) {
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * p.getHeight() / p.getWidth()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }
}
