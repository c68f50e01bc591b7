/*
 * A WebView that reports gestures to its hosting InitPageFragment so the fragment can show or hide
 * its tabs. Overscrolling past a content edge shows the tabs, and a finger going down hides them.
 * When the fragment's own PageChromeClient type is installed, the view keeps a typed reference to
 * it. setFragment has to run before the first touch or overscroll event reaches the view, and the
 * load overrides pass straight through to WebView.
 */
package com.melvarex.dev.ui.web_view;

import app.chat.InitPageFragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

public class CustomVideoEnabledWebView extends WebView {
    /**
     * Assigned only by the single-argument constructor; views created through the attribute
     * constructors leave it null.
     */
    CustomVideoEnabledWebView self;
    InitPageFragment fragment;
    private InitPageFragment.PageChromeClient chromeClient;

    public CustomVideoEnabledWebView(Context context) {
        super(context);
        self = this;
    }

    public CustomVideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before any touch or overscroll event, because both handlers dereference
     * fragment.
     */
    public void setFragment(InitPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        fragment.setTabVisible(true);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // WebView handles the event first. The tabs are hidden only on ACTION_DOWN, so moves and
        // lifts in the same gesture leave them alone. Returning true consumes every event,
        // whatever WebView returned.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.setTabVisible(false);
        }

        return true;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // JavaScript is turned on whenever any chrome client is set, including null.
        getSettings().setJavaScriptEnabled(true);

        // Only the fragment's own client type is kept here; every client, of any type, is still
        // handed to WebView below.
        if (client instanceof InitPageFragment.PageChromeClient) {
            this.chromeClient = (InitPageFragment.PageChromeClient) client;
        }

        super.setWebChromeClient(client);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }
}
