/*
 * Stand-in for MuPDF's MuPDFView (com.artifex.mupdfdemo): a page view of MuPDFReaderView. No
 * registry serves MuPDF; the pages are PdfRenderer images (see MuPDFPageAdapter).
 */
package com.artifex.mupdfdemo;

public interface MuPDFView {

    void deselectAnnotation();
}
