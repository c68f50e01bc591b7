/*
 * Stand-in for MuPDF's SearchTaskResult (com.artifex.mupdfdemo): the last text search hit, kept at
 * class level as the viewer does. No registry serves MuPDF.
 */
package com.artifex.mupdfdemo;

public class SearchTaskResult {

    private static SearchTaskResult current;

    public final String txt;
    public final int pageNumber;

    public SearchTaskResult(String txt, int pageNumber) {
        this.txt = txt;
        this.pageNumber = pageNumber;
    }

    public static SearchTaskResult get() {
        return current;
    }

    public static void set(SearchTaskResult result) {
        current = result;
    }
}
