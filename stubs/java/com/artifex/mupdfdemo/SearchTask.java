/*
 * Stand-in for MuPDF's SearchTask (com.artifex.mupdfdemo). No registry serves MuPDF. It looks for
 * the text page by page in the plain text MuPDFCore finds, from the displayed page on (or the page
 * after the last hit) in the given direction, and reports the first page that has it.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.widget.Toast;

public abstract class SearchTask {

    private final Context context;
    private final MuPDFCore core;

    public SearchTask(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    protected abstract void onTextFound(SearchTaskResult result);

    /** searchPage is the page of the last hit, or -1. */
    public void go(String text, int direction, int displayPage, int searchPage) {
        if (core == null || text.trim().isEmpty()) {
            return;
        }
        int step = direction < 0 ? -1 : 1;
        for (int page = searchPage == displayPage ? displayPage + step : displayPage;
             page >= 0 && page < core.countPages(); page += step) {
            if (core.pageHasText(page, text)) {
                onTextFound(new SearchTaskResult(text, page));
                return;
            }
        }
        Toast.makeText(context, "Text not found", Toast.LENGTH_SHORT).show();
    }

    /** go runs to its end on the caller's thread, so no search is left to stop. */
    public void stop() {
    }
}
