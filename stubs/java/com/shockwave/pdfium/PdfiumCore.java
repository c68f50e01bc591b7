/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore (com.github.barteksc:pdfium-android).
 * Its native library is built for Android devices and cannot load on this JVM, so the members that
 * the app calls hand on to Apache PDFBox, which reads the document, measures its pages and renders
 * them.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(byte[] data) throws IOException {
        return new PdfDocument(Loader.loadPDF(data));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /** Pages are read when they are measured or drawn; the page index stands for the page. */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    /** The page's width in points (1/72 inch), as shown: a page turned by 90° is as wide as it is tall. */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
    }

    /** Draws the page, scaled to drawSizeX wide, into the bitmap at (startX, startY). */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        try {
            float scale = (float) drawSizeX / getPageWidthPoint(doc, pageIndex);
            BufferedImage image = new PDFRenderer(doc.document).renderImageWithDPI(pageIndex, 72 * scale);
            int width = Math.min(Math.min(image.getWidth(), drawSizeX), bitmap.getWidth() - startX);
            int height = Math.min(Math.min(image.getHeight(), drawSizeY), bitmap.getHeight() - startY);
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, startX, startY, width, height);
        } catch (IOException e) {
            throw new IllegalStateException("page " + pageIndex + " can't be rendered", e);
        }
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException ignored) {
        }
    }
}
