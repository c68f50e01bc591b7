/*
 * Stand-in for MuPDF's MuPDFReaderViewListener (com.artifex.mupdfdemo): what MuPDFReaderView
 * reports to its screen. No registry serves MuPDF.
 */
package com.artifex.mupdfdemo;

public interface MuPDFReaderViewListener {

    void onMoveToChild(int i);

    void onTapMainDocArea();

    void onDocMotion();

    void onHit(Hit item);
}
