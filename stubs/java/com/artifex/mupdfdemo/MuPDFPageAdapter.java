/*
 * Stand-in for MuPDF's MuPDFPageAdapter (com.artifex.mupdfdemo). No registry serves MuPDF and a
 * renderer is not rebuilt: each page is a plain placeholder view showing its page number, and
 * whether the last search hit is on it.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageView page = new PageView(context);
        SearchTaskResult hit = SearchTaskResult.get();
        page.setText("Page " + (position + 1) + " / " + getCount()
                + (hit != null && hit.pageNumber == position ? "\n\"" + hit.txt + "\" found on this page" : ""));
        return page;
    }

    private static class PageView extends TextView implements MuPDFView {

        PageView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.DKGRAY);
        }

        @Override
        public void deselectAnnotation() {
            // placeholder pages carry no annotations
        }
    }
}
