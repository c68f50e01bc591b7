/*
 * Hosts a WebView page inside one tab of the hosting tab activity. It builds the start URL from
 * the logged-in user and any notification arguments, then reloads that page on resume, on
 * reconnect or when page script calls refreshPage. PageChromeClient swaps the page for full-screen
 * video, routes file-chooser and geolocation requests through runtime permissions, and grants web
 * permissions only to app origins. File choosing spans several callbacks: onShowFileChooser stores
 * the WebView callback, onRequestPermissionsResult or launchImageChooser carry it on, and
 * onActivityResult or cancelFileChooser answer it. The awaitingChooser and awaitingPermission
 * flags stop onResume from reloading while those outside screens return.
 */
package app.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.tabs.YildizTabActivity;
import com.melvarex.dev.ui.web_view.CustomVideoEnabledWebView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class InitPageFragment extends Fragment {

    /**
     * Inner chrome client that reads and writes the fragment's file-chooser and geolocation
     * fields. Full-screen video state lives in customViewShowing, customViewLayout and
     * customViewCallback, which are set together on show and cleared together on hide.
     */
    public class PageChromeClient extends WebChromeClient {
        private FullscreenListener fullscreenListener;
        private boolean customViewShowing;
        private View nonVideoView;
        private FrameLayout customViewLayout;
        private ViewGroup videoContainer;
        private CustomViewCallback customViewCallback;
        private CustomVideoEnabledWebView webView;

        public PageChromeClient(View nonVideoView, ViewGroup videoContainer, CustomVideoEnabledWebView webView) {
            this.nonVideoView = nonVideoView;
            this.videoContainer = videoContainer;
            this.webView = webView;
            this.customViewShowing = false;
        }

        public void setFullscreenListener(FullscreenListener listener) {
            this.fullscreenListener = listener;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only FrameLayout custom views are taken. Any other view leaves the page visible and
            // customViewShowing false, so a later onHideCustomView does nothing.
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                View focusedChild = frameLayout.getFocusedChild();
                // Save video related variables
                this.customViewShowing = true;
                this.customViewLayout = frameLayout;
                this.customViewCallback = callback;

                // INVISIBLE rather than GONE keeps the page's layout size while the video
                // container covers it.
                this.nonVideoView.setVisibility(View.INVISIBLE);
                videoContainer.addView(this.customViewLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                videoContainer.setVisibility(View.VISIBLE);
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreenChanged(true);
                }

                if (InitPageFragment.this.getActivity() != null) {
                    // SENSOR lets the video rotate to landscape; onHideCustomView locks the
                    // activity back to portrait.
                    InitPageFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                }
            }
        }

        @Override
        public void onHideCustomView() {
            // Hide the custom view.
            if (customViewShowing) {
                // The customViewShowing guard turns a second hide, or a hide after a
                // non-FrameLayout show, into a no-op.
                videoContainer.setVisibility(View.INVISIBLE);
                videoContainer.removeView(customViewLayout);
                nonVideoView.setVisibility(View.VISIBLE);

                // Call back, except for chromium callbacks
                if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                    customViewCallback.onCustomViewHidden();
                }

                // Reset video related variables
                customViewShowing = false;
                // Dropping the layout and callback references lets the removed video view be
                // collected.
                customViewLayout = null;
                customViewCallback = null;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreenChanged(false);
                }

                if (InitPageFragment.this.getActivity() != null) {
                    // Leaving full screen locks the activity to portrait, whatever orientation it
                    // had before the video.
                    InitPageFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is kept on the fragment because the answer arrives later, in
            // onActivityResult or through cancelFileChooser.
            InitPageFragment.this.filePathCallback = filePathCallback;

            // Code 100 ties the request to the file-chooser branch of onRequestPermissionsResult.
            // awaitingPermission makes the next onResume skip its reload.
            if (!PermissionUtils.hasAllPermissions(InitPageFragment.this.getActivity(), PermissionUtils.cameraStoragePermissions)) {
                InitPageFragment.this.requestPermissions(PermissionUtils.cameraStoragePermissions, 100);
                awaitingPermission = true;
            } else {
                launchImageChooser();
            }
            // Returning true tells WebView that this code will answer filePathCallback, with null
            // when nothing is picked.
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Origins outside the app's pages are refused without being remembered (retain is
            // false). A null origin is refused before Uri.parse sees it.
            if (origin == null || !isAppOrigin(Uri.parse(origin))) {
                callback.invoke(origin, false, false);
            } else if (PermissionUtils.hasAllPermissions(InitPageFragment.this.getActivity(), PermissionUtils.locationAudioCameraPermissions)) {
                // This grants the prompt for this request only; retain false means WebView asks
                // again next time.
                callback.invoke(origin, true, false);
            } else {
                // Code 101 routes the answer to the geolocation branch of
                // onRequestPermissionsResult, which reads the geoOrigin and geoCallback stored
                // here.
                InitPageFragment.this.requestPermissions(PermissionUtils.locationAudioCameraPermissions, 101);
                awaitingPermission = true;
                geoOrigin = origin;
                geoCallback = callback;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest permissionRequest) {
            // For app origins, every resource the page asks for, such as camera or microphone
            // capture, is granted at once, with no runtime permission check here.
            if (isAppOrigin(permissionRequest.getOrigin())) {
                permissionRequest.grant(permissionRequest.getResources());
            } else {
                permissionRequest.deny();
            }
        }
    }

    private boolean isAppOrigin(Uri origin) {
        if (origin == null || origin.getHost() == null || origin.getScheme() == null) {
            return false;
        }
        String[] pages = {Config.getInitPageUrl(), Config.getNotificationPageUrl(),
                Config.getReloadUrlPrefix(), "https://live2.newsportal.example/?"};
        for (String page : pages) {
            // A null entry is skipped, since Uri.parse does not accept null.
            if (page == null) {
                continue;
            }
            Uri pageUri = Uri.parse(page);
            if (origin.getHost().equalsIgnoreCase(pageUri.getHost())
                    && origin.getScheme().equalsIgnoreCase(pageUri.getScheme())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Page area and video container handed to PageChromeClient, which toggles their visibility.
	 */
	View nonVideoLayout;
	ViewGroup videoLayout;
	private CustomVideoEnabledWebView webView;
    private ProgressBar progressBar;
	private PageChromeClient chromeClient;
	/**
	 * Vertical scroll saved when video goes full screen and restored after it exits.
	 */
	int scrollPosition;

	private YildizTabActivity tabActivity;
	/**
	 * Geolocation prompt held while the runtime permission request with code 101 is open.
	 */
	private String geoOrigin;
	private GeolocationPermissions.Callback geoCallback;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Output file for the camera intent; onActivityResult answers with it when the result carries
     * no Intent.
     */
    private Uri cameraImageUri;
    /**
     * Counts disconnect events since the last reconnect. Zero means nothing was lost, so a
     * connected event then does not reload.
     */
    private int reconnectCount;
    // The page's network check, one at a time; removed with the view.
    private ConnectivityManager.NetworkCallback networkCheck;

	/**
	 * Static, so all instances share it: the latest newInstance call decides whether
	 * setMenuVisibility loads at once or waits for onCreateView.
	 */
	private static String sourceUrl = "";

	/**
	 * Set by setMenuVisibility when a source URL is given; onCreateView runs it once the views
	 * exist.
	 */
	private PageLoadedListener pageLoadedListener;
    /**
     * Set only after the proxy check passes. While a proxy is found it stays false, and the dialog
     * shows again on each opening.
     */
    private boolean proxyChecked = false;
    /**
     * One-shot flags read by onResume: each covers the pause caused by the chooser or the
     * permission dialog and is cleared on the next resume.
     */
    private boolean awaitingChooser = false;
    private boolean awaitingPermission = false;

    /**
     * Stops a second load when the tab is opened again; onDestroyView resets it.
     */
    private boolean pageLoaded = false;

	/**
	 * Packs the eight values into one array under FROM_HABER_NOTIFICATION, by index: 0 source URL,
	 * 1 notification, 2 title, 3 page title, 4 notification id, 5 tag, 6 body, 7 link. The array
	 * is stored whether or not sourceUrl is empty, so onCreateView and buildPageUrl always find
	 * it. buildPageUrl reads index 3 as the news id, 4 as the short link and 5 as the tag.
	 */
	public static InitPageFragment newInstance(String sourceUrl, String notification, String title, String pageTitle, String notificationId, String tag, String body,
			String link) {
		InitPageFragment.sourceUrl = sourceUrl;
		InitPageFragment fragment = new InitPageFragment();
		Bundle args = new Bundle();
		String[] notParams = new String[8];
		notParams[0] = sourceUrl;
		notParams[1] = notification;
		notParams[2] = title;
		notParams[3] = pageTitle;
		notParams[4] = notificationId;
		notParams[5] = tag;
		notParams[6] = body;
		notParams[7] = link;
		if (StringUtils.isNotEmpty(sourceUrl)) {
			args.putStringArray("FROM_HABER_NOTIFICATION", notParams);
		}
		args.putStringArray("FROM_HABER_NOTIFICATION", notParams);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Serves as the tab-opened signal. When opened without a source URL it loads the page once;
	 * with one, it leaves the load to pageLoadedListener. The proxy check then runs, and if a
	 * proxy is set it shows a non-cancelable dialog and returns before super.setMenuVisibility.
	 */
	@Override
	public void setMenuVisibility(boolean opened) {
		Log.e("InitPageFragment", "setMenuVisibility: " + opened);
		if (opened) {
            if (!StringUtils.isNotEmpty(sourceUrl)) {
                if (!pageLoaded) {
					initWebView();
                    pageLoaded = true;
				}
            } else {
                // With a source URL, loading waits for onCreateView so the web view exists; the
                // listener also sets pageLoaded.
                pageLoadedListener = new PageLoadedListener() {
                    @Override
                    public void onPageLoaded() {
                        initWebView();
                        pageLoaded = true;
                    }
                };
            }

            if (!proxyChecked) {
                if (ProxyUtils.isProxySet()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Uyarı");
                    builder.setMessage("Uygulamayı kullanabilmek için proxy ayarlarınızı kapatınız.");
                    builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // System.exit ends the whole process, not only this activity.
                            System.exit(0);
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                    return;
                }
                proxyChecked = true;
            }
		}
		super.setMenuVisibility(opened);
	}

	/**
	 * Inflates the page, cancels the notification that opened it, binds the views and wires the
	 * full-screen listener; initWebView configures the web view itself later. It ends by running a
	 * pending pageLoadedListener, so a notification page loads as soon as its views exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_init_page, container, false);
		String[] notParams = this.getArguments().getStringArray("FROM_HABER_NOTIFICATION");
		String pageTitle = notParams[3];
		if (StringUtils.isNotEmpty(pageTitle)) {
			// The id is the page title's hashCode, so only a notification posted under that same
			// id is removed; an empty title cancels nothing.
			int notificationId = pageTitle.hashCode();
			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}

        nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        videoLayout = view.findViewById(R.id.videoLayout);
        tabActivity = ((YildizTabActivity) getActivity());
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.web_progress);
        reconnectCount = 0;
		// Exposes this fragment to page script as window.Android; only @JavascriptInterface
		// methods such as refreshPage can be called.
		webView.addJavascriptInterface(this, "Android");
		chromeClient = new PageChromeClient(nonVideoLayout, videoLayout, webView);
		chromeClient.setFullscreenListener(new FullscreenListener() {
			@Override
			public void onFullscreenChanged(boolean fullscreen) {
				if (fullscreen) {
					// Scroll is saved before the page is hidden, so the restore after exit has a
					// value to return to.
					scrollPosition = webView.getScrollY();
					WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
					// FLAG_FULLSCREEN hides the status bar and FLAG_KEEP_SCREEN_ON keeps the
					// display awake during playback; the else branch clears both bits with &= ~.
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getActivity().getWindow().setAttributes(attrs);
					getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} else {
					WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getActivity().getWindow().setAttributes(attrs);
					getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					// scrollTo runs 800 ms later, after onHideCustomView has made the page visible
					// again; clearFocus drops any focus left on the page.
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
							webView.scrollTo(0, scrollPosition);
							webView.clearFocus();
						}
					}, 800);
				}
			}
		});

        if (pageLoadedListener != null) {
            pageLoadedListener.onPageLoaded();
        }

		return view;
	}

	/**
	 * Reloads a page under the reload or live prefix on each resume, unless this resume is the
	 * return from the file chooser or a permission dialog. Each flag skips one reload and is then
	 * cleared. A null URL means nothing has loaded yet, and nothing happens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		String webViewUrl = webView.getUrl();
        if (webViewUrl != null) {

            if (awaitingChooser) {
                awaitingChooser = false;
            } else if (awaitingPermission) {
                awaitingPermission = false;
            } else if (webViewUrl.startsWith(Config.getReloadUrlPrefix()) || webViewUrl.startsWith("https://live2.newsportal.example/?")) {
                initWebView();
            }
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		String webViewUrl = webView.getUrl();
		if (webViewUrl != null && (webViewUrl.startsWith(Config.getReloadUrlPrefix()) || webViewUrl.startsWith("https://live2.newsportal.example/?"))) onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the network check so it stops firing for a view that is gone, and resets the
		// counters so a new view loads from scratch.
		ConnectivityMonitor.getInstance(getContext()).removeDefaultCheck(networkCheck);
		networkCheck = null;
		reconnectCount = 0;
		pageLoaded = false;
		// Clearing the static history stack makes refreshPage and reconnects fall back to
		// buildPageUrl until new entries are pushed.
		CustomWebViewClient.history.clear();
	}

    /**
     * Configures the web view, loads buildPageUrl and registers one network check. It can run many
     * times (on tab opening, from onResume, from PageLoadedListener), and each run replaces the
     * previous client, key listener and network check.
     */
    private void initWebView() {
        webView.setFragment(this);
        Log.e("InitPageFragment", "initWebView: PAGE LOADED !");
        webView.setWebViewClient(new CustomWebViewClient(getContext(), webView, progressBar));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(Config.getUserAgent());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        // MIXED_CONTENT_NEVER_ALLOW blocks HTTP resources inside HTTPS pages.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebChromeClient(chromeClient);
        webView.canGoBack();
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only while the web view has history. Offline, it opens the tab
                // activity instead of going back; online, it navigates back. Without history the
                // key falls through to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (!NetworkUtils.isOnline(getContext())) {
                        Intent intent = new Intent(getContext(), YildizTabActivity.class);
                        startActivity(intent);
                    } else {
                        webView.goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        // Lets page video and audio start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.loadUrl(buildPageUrl());
        // Zoom is turned on only when the current URL starts with this prefix. Display controls
        // stay hidden, so only pinch zoom is offered.
        if (webView.getUrl() != null && webView.getUrl().startsWith("https://ajans")) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }

        // The earlier check is removed first so only one listener is active per fragment; on the
        // first run networkCheck is still null.
        ConnectivityMonitor.getInstance(getContext()).removeDefaultCheck(networkCheck);
        networkCheck = ConnectivityMonitor.getInstance(getContext()).addDefaultCheck(new ConnectivityListener.Listener() {
            @Override
            public void onNetworkChanged(int type, boolean connected, boolean configChange) {
                if (connected) {
                    try {
                        // A connected event reloads only after at least one disconnect was
                        // counted, so a connected event without a prior loss leaves the page
                        // alone.
                        if (reconnectCount != 0) {
                            Snackbar.make(webView, "Ağa yeniden bağlanıldı", Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).setBackgroundTint(getResources().getColor(R.color.green_700)).setTextColor(getResources().getColor(R.color.white)).show();
                            reconnectCount = 0;
                            if (CustomWebViewClient.history.size() != 0) {
                                // peek reads the top history entry without removing it;
                                // buildPageUrl is the fallback when the stack is empty.
                                webView.loadUrl(CustomWebViewClient.history.peek());
                            } else {
                                webView.loadUrl(buildPageUrl());
                            }
                        }
                    } catch (Exception e) {
                        // getResources throws IllegalStateException once the fragment is detached;
                        // the catch keeps that inside the callback.
                        e.printStackTrace();
                    }
                } else {
                    // Counted before the snackbar, so a failure to show it still arms the reload
                    // on reconnect.
                    reconnectCount += 1;
                    try {
                        Snackbar.make(webView, "Ağ bağlantısı kesildi", Snackbar.LENGTH_SHORT).setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE).setBackgroundTint(getResources().getColor(R.color.red_700)).setTextColor(getResources().getColor(R.color.white)).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

	/**
	 * Returns the notification page URL when the arguments carry a source URL and either a news id
	 * (index 3) or a short link (index 4), with the news id winning; either such URL is also
	 * pushed onto the shared history. Otherwise it returns the init page URL followed by the query
	 * string of email, deviceid, mytoken and darkmode. Example: with dark mode on and news id 42,
	 * the result is the notification page with mytoken, email, deviceid, newsid=42, indx,
	 * darkmode=1 and notification=true appended.
	 */
	public String buildPageUrl() {
		Map<String, String> params = new HashMap<String, String>();
		// deviceid comes from getFirstName and mytoken from getLastName.
		User account = ChatManager.getInstance().getLoggedUser();
		// HashMap gives no fixed parameter order in the query string.
		params.put("email", account.getEmailAddress());
		params.put("deviceid", account.getFirstName());
		params.put("mytoken", account.getLastName());
		Context ctx = ChatManager.getInstance().getContext();

		String mutabularMode = "0";
		// Without a chat context, darkmode stays 0.
		if (ctx != null) {
			if (DarkModeUtils.isDarkMode(ctx)) {
				mutabularMode = "1";
			}
		}

		params.put("darkmode", mutabularMode);
		String pageParams = StringUtils.toQueryString(params);

		String[] notParams = this.getArguments().getStringArray("FROM_HABER_NOTIFICATION");
		if (StringUtils.isNotEmpty(notParams[0])) {
			User loggedUser = ChatManager.getInstance().getLoggedUser();
			String newsId = notParams[3];
			String tag = notParams[5];
			String link = notParams[4];

			if (ctx != null) {
				mutabularMode = DarkModeUtils.isDarkMode(ctx) ? "1" : "0";
			}

			if (StringUtils.isNotEmpty(newsId)) {
				Uri url = Uri.parse(Config.getNotificationPageUrl()).buildUpon().appendQueryParameter("mytoken", loggedUser.getLastName())
						.appendQueryParameter("email", loggedUser.getEmailAddress()).appendQueryParameter("deviceid", loggedUser.getFirstName())
						.appendQueryParameter("newsid", newsId).appendQueryParameter("indx", tag)
						.appendQueryParameter("darkmode", mutabularMode).appendQueryParameter("notification", "true").build();
				// Pushing here lets refreshPage and a reconnect load this notification page again
				// from the history.
				CustomWebViewClient.history.push(url.toString());
				return url.toString();
			} else if (StringUtils.isNotEmpty(link)) {
				Uri url = Uri.parse(Config.getNotificationPageUrl()).buildUpon().appendQueryParameter("mytoken", loggedUser.getLastName())
						.appendQueryParameter("email", loggedUser.getEmailAddress()).appendQueryParameter("deviceid", loggedUser.getFirstName())
						.appendQueryParameter("shortid", link).appendQueryParameter("darkmode", mutabularMode).build();
				CustomWebViewClient.history.push(url.toString());
				return url.toString();
			} else {
				// A source URL with neither a news id nor a link falls back to the init page.
				return Config.getInitPageUrl() + pageParams;
			}
		} else {
			return Config.getInitPageUrl() + pageParams;
		}
	}

	/**
	 * Turns swiping between tabs on or off in the hosting activity; tabActivity is set in
	 * onCreateView, so the view must exist first.
	 */
	public void setTabVisible(boolean enable) {
		tabActivity.setPagingEnabled(enable);
	}

	/**
	 * For code 100, each branch either launches the chooser or answers filePathCallback with null.
	 * For code 101, the stored geolocation callback is answered only when all permissions were
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			// An empty result means the request was interrupted; the chooser is cancelled so the
			// page is not left waiting.
			if(grantResults.length == 0) {
				cancelFileChooser();
				return;
			} else if (PermissionUtils.allGranted(grantResults)) {
				launchImageChooser();
			} else if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
				cancelFileChooser();
				String message = getString(R.string.kimo_warn_dialog);
				PermissionUtils.showPermissionDialog(getActivity(), message, R.drawable.ic_photo_camera_24dp, true, -999);
			} else {
				cancelFileChooser();
				Toast.makeText(getActivity(), R.string.kimo_permission_toast, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 101) {
			if(grantResults.length == 0) {
				return;
			}
			if (PermissionUtils.allGranted(grantResults) && geoCallback != null) {
				geoCallback.invoke(geoOrigin, true, false);
			}
		}
	}

	/**
	 * null is WebView's signal that nothing was chosen; clearing the field keeps the same callback
	 * from being answered twice.
	 */
	private void cancelFileChooser() {
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
			filePathCallback = null;
		}
	}

	/**
	 * Offers a system chooser for any openable file, with the camera as an extra option when a
	 * camera app resolves. The photo file is shared through FileProvider and its URI kept in
	 * cameraImageUri for onActivityResult. If creating the file throws, the camera intent is still
	 * offered but without EXTRA_OUTPUT.
	 */
	private void launchImageChooser() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = PhotoFileCreator.createImageFile(getActivity());
			} catch (IOException ex) {
				// Error occurred while creating the File
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The authority must match a FileProvider declared for the app, or getUriForFile
				// throws.
				cameraImageUri = FileProvider.getUriForFile(getActivity(),
						"com.melvarex.dev.provider",
						photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			}
		} else {
			takePictureIntent = null;
		}
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");
		Intent intentArray = new Intent(Intent.ACTION_CHOOSER);
		intentArray.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		intentArray.putExtra(Intent.EXTRA_TITLE, "Bir fotoğraf ekleyin");
		// Without a camera app only the content picker is offered
		intentArray.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0]);
        // Set before leaving so that the onResume on return skips its reload.
        awaitingChooser = true;
		// Request code 99 is the one onActivityResult matches.
		startActivityForResult(intentArray, 99);
	}

	/**
	 * Answers the stored WebView callback for request 99. RESULT_OK with no Intent means the
	 * camera wrote to cameraImageUri; with an Intent, its data string is the picked file, and a
	 * null string answers null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 99 && filePathCallback != null) {
			if (resultCode == Activity.RESULT_CANCELED) {
				// Respond to user pressing "back" in selection UI
				filePathCallback.onReceiveValue(null);
			}  else if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					filePathCallback.onReceiveValue(new Uri[]{cameraImageUri});
				} else {
					String dataString = data.getDataString();
					if (dataString != null) {
						Uri[] result = new Uri[]{Uri.parse(dataString)};
						filePathCallback.onReceiveValue(result);
					} else {
						filePathCallback.onReceiveValue(null);
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Page script calls this on a WebView background thread, so loadUrl is posted to the UI
	 * thread. Online, it reloads the top history entry, or buildPageUrl when the history is empty;
	 * offline, it only shows a toast.
	 */
	@JavascriptInterface
	public void refreshPage() {
		if (NetworkUtils.isOnline(getContext())) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CustomWebViewClient.history.size() != 0) {
						webView.loadUrl(CustomWebViewClient.history.peek());
					} else {
						webView.loadUrl(buildPageUrl());
					}
				}
			});
		} else {
			Toast.makeText(getContext(),
					"İnternet bağlantısı bulunamadı",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receives true when video enters full screen and false when it leaves; the listener in
	 * onCreateView adjusts window flags and scroll.
	 */
	public interface FullscreenListener {
		public void onFullscreenChanged(boolean isFullscreen);
	}

    /**
     * Deferred first load, run by onCreateView.
     */
    public interface PageLoadedListener {
        public void onPageLoaded();
    }
}
