/*
 * Covers the main screen's second pager page, a WebView. The first test checks that the loaded URL
 * starts with Config's start page and carries the user's email. It then counts the connectivity
 * manager's network callbacks across pause and resume cycles and after destroy. The second test
 * sets the http.proxyHost system property before opening the page and expects a dialog that
 * mentions a proxy. The @After method clears that property so it does not leak into other tests.
 */
package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.chat.Config;
import app.chat.Screen;

import com.melvarex.dev.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Main screen, news tab: the start page from the settings, refused behind a proxy. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
    }

    @Test
    public void newsTabLoadsTheStartPageForTheUser() throws Exception {
        LoggedIn.login();
        ActivityController<YildizTabActivity> screen = Robolectric.buildActivity(YildizTabActivity.class).setup();
        YildizTabActivity main = screen.get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Lets the page switch and the load finish before the URL is read.
        Screen.idle();
        String url = ((WebView) main.findViewById(R.id.webView)).getUrl();
        // The @ in the email is percent-encoded as %40; the URL doubles as the failure message, so
        // a mismatch shows it.
        assertTrue(url, url.startsWith(Config.getInitPageUrl()) && url.contains("email=ayse%40example.com"));

        // The page reloads at each return to the screen; it keeps one network check, gone with the screen.
        ShadowConnectivityManager network = Shadows.shadowOf(main.getSystemService(ConnectivityManager.class));
        // The baseline already includes any callbacks the running screen holds.
        int checks = network.getNetworkCallbacks().size();
        // Two pause and resume cycles must leave the count unchanged, so a resume must not add a
        // second callback.
        screen.pause().resume().pause().resume();
        Screen.idle();
        assertEquals(checks, network.getNetworkCallbacks().size());
        screen.pause().stop().destroy();
        // Destroying the screen must remove exactly one callback.
        assertEquals(checks - 1, network.getNetworkCallbacks().size());
    }

    @Test
    public void newsTabBehindAProxyShowsTheExitWarning() throws Exception {
        LoggedIn.login();
        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        // The proxy is set after the screen has started but before the news page is shown, so the
        // check happens when the page is shown.
        System.setProperty("http.proxyHost", "10.0.0.9");
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Only the main looper is run here, which is enough for the warning dialog to appear.
        ShadowLooper.idleMainLooper();
        // The latest dialog is taken to be the warning; its standard message view must mention the
        // proxy.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("proxy"));
    }
}
