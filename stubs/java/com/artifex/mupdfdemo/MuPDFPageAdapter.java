/*
 * Stand-in for MuPDF's MuPDFPageAdapter (com.artifex.mupdfdemo). No registry serves MuPDF: each
 * page is an image that MuPDFCore has Android's PdfRenderer draw at the reader's width.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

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
        int width = parent.getWidth() > 0 ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        page.setImageBitmap(core.renderPage(position, width));
        return page;
    }

    private static class PageView extends ImageView implements MuPDFView {

        PageView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            setScaleType(ScaleType.FIT_START);
        }

        @Override
        public void deselectAnnotation() {
            // rendered pages carry no selectable annotations
        }
    }
}
