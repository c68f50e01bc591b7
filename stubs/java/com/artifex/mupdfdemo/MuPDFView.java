/*
 * Stand-in for MuPDF's MuPDFView (com.artifex.mupdfdemo): a page view of MuPDFReaderView. No
 * registry serves MuPDF and a renderer is not rebuilt (see MuPDFPageAdapter).
 */
package com.artifex.mupdfdemo;

public interface MuPDFView {

    void deselectAnnotation();
}
