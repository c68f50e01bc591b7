/*
 * Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (see PdfiumCore): an open
 * document, here the PDFBox document that PdfiumCore reads.
 */
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }
}
