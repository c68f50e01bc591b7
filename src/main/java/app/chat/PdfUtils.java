/*
 * Renders the first page of a PDF held in memory with Pdfium and returns it as a Base64 thumbnail
 * together with the document's page count.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.util.HashMap;
import java.util.Map;

public class PdfUtils {
    /**
     * The bitmap matches the page size in points, one pixel per point. On success the map holds
     * "pdfthumbimage" (String) and "pdfpagecount" (Integer). Any exception gives null, and
     * closeDocument is skipped in that case.
     */
    public static Map<String, Object> renderThumbnail(byte [] pdfData, Context context) {
        Map<String, Object> map = new HashMap<>();
        try {
            PdfiumCore pdfiumCore = new PdfiumCore(context);
            PdfDocument doc = pdfiumCore.newDocument(pdfData);
            int pageCount = pdfiumCore.getPageCount(doc);
            pdfiumCore.openPage(doc, 0);
            int width = pdfiumCore.getPageWidthPoint(doc, 0);
            int height = pdfiumCore.getPageHeightPoint(doc, 0);
            Bitmap pdfBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pdfiumCore.renderPageBitmap(doc, pdfBitmap, 0, 0, 0, width, height);
            //now generate thumbnail
            String encodedThumbnailString = ImageUtils.encodeBitmapToBase64(pdfBitmap, 80);


            pdfiumCore.closeDocument(doc);

            map.put("pdfthumbimage", encodedThumbnailString);
            map.put("pdfpagecount", pageCount);
            return map;
        } catch (Exception ex) {
            Log.d("!!!", ex.getMessage());
        }
        return null;
    }
}
