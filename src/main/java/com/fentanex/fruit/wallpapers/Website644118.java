/*
 * Shows one WebView screen. onCreate configures the view, loads a bundled asset page named by the
 * intent, the restored history or a default URL from resources, and places a content ad.
 * WebClient.handleUrlOverride decides for each navigation whether the WebView loads it or another
 * activity gets it (tel, sms, mailto, geo, market, YouTube and internal links), keeping lastUrl
 * for later about:blank navigations. ChromeClient answers geolocation prompts, parking the WebView
 * callback in fields that onRequestPermissionsResult completes. The refresh menu item shows a
 * spinner driven by pageLoading and the page start and finish callbacks.
 */
package com.fentanex.fruit.wallpapers;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fentanex.fruit.wallpapers.ads.AdPlacement;

public class Website644118 extends AndromoActivity {

    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches to complete a pending geolocation prompt.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by all instances; isParentReachable delegates to it with this activity and the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    int toolbarColor = -1;
    private int initialState = -1;
    /**
     * When false, sms and smsto links go through openIntentForUrl and other non-web links load
     * inside the WebView. When true, those links are converted and opened in a browser.
     */
    private boolean externalIntentsEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can still show
     * the spinner when the menu is built after a load has begun.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Held between onGeolocationPermissionsShowPrompt and onRequestPermissionsResult; both this
     * and pendingGeoOrigin must be non-null for a result to be applied, and both are cleared once
     * it is.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing or failing
     * method is ignored, and nothing happens before webView is set.
     */
    private void invokeWebViewMethod(final String method) {
        if (this.webView != null) {
            try {
                (android.webkit.WebView.class.getMethod(method)).invoke(this.webView);
            } catch (final NoSuchMethodException | IllegalAccessException | java.lang.reflect.InvocationTargetException ex) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for the progress layout; before the menu exists this does
     * nothing, and onCreateOptionsMenu catches up from pageLoading.
     */
    protected final void startLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website644118_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means the color has not been read yet, so the theme is read only once per
        // instance.
        if (this.toolbarColor == -1) {
            this.toolbarColor = ScreenInfo.getToolbarColor(this);
        }

        setToolbarTitle(R.string.Website644118_activity_title);

        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
        // run, so this must come before onResume, onPause and onPageFinished use it.
        android.webkit.CookieSyncManager.createInstance(this);

        // The layout set in setContentView must contain webView1, since every setting below
        // dereferences it.
        this.webView = (android.webkit.WebView) findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in the WebView only with the flag; ChromeClient checks the
        // same flag and denies prompts without it.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's private data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and per-WebView third-party cookies exist only from API 21;
        // compatibility mode lets an HTTPS page load some HTTP content.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        // With zoomEnabled, pinch zoom and overview/wide-viewport scaling are on, while the
        // on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final android.content.Intent intent = new android.content.Intent("android.intent.action.VIEW");
                intent.setDataAndType(android.net.Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final android.content.ActivityNotFoundException ex) {
                    FeatureFlags.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Load source precedence is a non-empty navigation page extra, then saved WebView state,
        // then the default content URL; getStringExtra returns null when the extra is absent,
        // hence the null check below.
        String pageName = "";
        final android.content.Intent intent = this.getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.fentanex.fruit.wallpapers.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            final String url = "file:///android_asset/Website644118" + pageName;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Website644118_webview_content));
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed still gets the spinner.
        if (pageLoading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final android.view.KeyEvent event) {
        // Back first walks the WebView history; only when no history is left does the key reach
        // the default handling and leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        // Only the refresh item is handled here; it reloads the current page and is reported as
        // handled even when webView is null.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the WebView and stops background cookie syncing; onResume undoes
        // both in the same order.
        invokeWebViewMethod("onPause");
        android.webkit.CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise every entry must be granted.
            if (grantResults.length > 0) {
                granted = true;
                for (final int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The decision is not retained (third argument false), so the WebView asks again next
            // time; clearing the fields afterwards stops a later result from reusing this
            // callback.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        android.webkit.CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also stores the WebView history that onCreate restores when no navigation page extra is
        // given.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // webview_main must supply webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends android.webkit.WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated, so an estimated 5 MB becomes a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied at once; with it on, holding both
            // location permissions grants immediately without retaining the decision.
            if (Website644118.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website644118.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website644118.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback waits in fields until the user answers either the rationale
                    // dialog or the system permission request.
                    Website644118.this.pendingGeoCallback = callback;
                    Website644118.this.pendingGeoOrigin = origin;
                    // A rationale dialog comes first when the system says either permission
                    // warrants one; OK requests the permissions, while Cancel or dismissing the
                    // dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website644118.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website644118.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        final String message = Website644118.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Website644118.this.pendingGeoCallback.invoke(Website644118.this.pendingGeoOrigin, false, false);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Website644118.this, locationPermissions, 1);
                                        break;
                                    }
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Website644118.this.pendingGeoCallback.invoke(Website644118.this.pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website644118.this);
                        dialogBuilder = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
                        dialogBuilder.setOnCancelListener(onCancelListener);
                        dialogBuilder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website644118.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads the URL (false) or the app handles or
     * drops it (true), remembering the last URL in lastUrl.
     */
    private final class WebClient extends WebViewClient {
        /**
         * Last URL loaded or handed off; an about:blank navigation falls back to it.
         */
        String lastUrl;

        private WebClient() {
            this.lastUrl = "";
        }

        /**
         * Records the URI before trying, so an about:blank that follows can refer back to it. Any
         * exception from startActivity counts as failure, and a toast appears only for a non-zero
         * string id.
         */
        private boolean startIntentActivity(final String action, final Uri uri, final int failToastStringId) {
            this.lastUrl = uri.toString();
            try {
                final android.content.Intent intent = new android.content.Intent(action, uri);
                Website644118.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
            }
            if (failToastStringId != 0) {
                Toast.makeText(Website644118.this.getApplicationContext(), failToastStringId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Builds the intent through FeatureFlags.createIntent with the link's scheme; on any
         * failure it always shows the no-app toast.
         */
        private boolean openIntentForUrl(final Uri uri, final String urlScheme) {
            this.lastUrl = uri.toString();
            try {
                final android.content.Intent intent = FeatureFlags.createIntent(uri, urlScheme);
                Website644118.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Couldn't start the activity
            }
            Toast.makeText(Website644118.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // Internal URIs are opened in-app by FeatureFlags.openInternalUri, and the WebView
            // does not load them whether or not that succeeds.
            if (UriUtils.isInternalUri(uri)) {
                if (!FeatureFlags.openInternalUri(Website644118.this, uri)) {
                    Toast.makeText(Website644118.this.getApplicationContext(), Website644118.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // tel: links open the dialer with the number filled in rather than placing a call.
                this.startIntentActivity("android.intent.action.DIAL", UriConverter.convert(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else {
                // Branch order matters: with external intents enabled, sms and smsto skip this
                // branch and fall through to the generic handling at the end.
                if ((!Website644118.this.externalIntentsEnabled) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    this.openIntentForUrl(UriConverter.convert(uri, 5432), scheme);
                } else if ("mailto".equals(scheme)) {
                    this.startIntentActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                } else if ("geo".equals(scheme)) {
                    this.startIntentActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                } else if ("market".equals(scheme)) {
                    this.startIntentActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                } else if ("vnd.youtube".equals(scheme)) {
                    this.startIntentActivity("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                } else {
                    if (!Website644118.this.externalIntentsEnabled) {
                        // The bundled webkit asset URL is loaded by the WebView directly, without
                        // being recorded in lastUrl.
                        if (!"file:///android_asset/webkit/".equals(url)) {
                            // about:blank re-dispatches the previous link when its scheme is one
                            // of those listed below; otherwise the WebView reloads lastUrl instead
                            // of showing the blank page.
                            if ("about:blank".equalsIgnoreCase(url)) {
                                final Uri lastUri = Uri.parse(this.lastUrl);
                                if (lastUri != null) {
                                    final String lastScheme = lastUri.getScheme();
                                    final boolean matchesScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                                    if (matchesScheme) {
                                        this.handleUrlOverride(view, lastUri);
                                        return true;
                                    }
                                }
                                view.loadUrl(this.lastUrl);
                                return true;
                            } else {
                                // Any other URL loads in the WebView and becomes lastUrl.
                                this.lastUrl = url;
                                return false;
                            }
                        }
                        return false;
                    }

                    // Other external applications
                    Uri webUrl = null;
                    // Reached only with external intents enabled. Web URIs still load in the
                    // WebView; anything else is converted by UriConverter.convert and opened in a
                    // browser, with a toast if no browser exists, and the navigation is consumed
                    // either way.
                    String webUrlString = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        webUrl = UriConverter.convert(uri);
                        webUrlString = webUrl.toString();
                        try {
                            FeatureFlags.openInBrowser(view.getContext(), webUrlString);
                        } catch (final android.content.ActivityNotFoundException ex) {
                            Toast.makeText(Website644118.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = webUrlString;
                        return true;
                    } catch (Exception ex) {
                        // Failed to open url
                    }

                    // Only exceptions escaping the try above land here. The toast shows the
                    // trimmed original for web URIs, the converted URL when conversion succeeded,
                    // or else the original URI, and the navigation is consumed in all three cases.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Website644118.this.getApplicationContext(), Website644118.this.getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (webUrl != null) {
                        Toast.makeText(Website644118.this.getApplicationContext(), Website644118.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webUrl)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = webUrlString;
                        return true;
                    } else {
                        Toast.makeText(Website644118.this.getApplicationContext(), Website644118.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                }
            }
            // Every scheme-specific branch above consumes the navigation, whether or not an
            // activity was started.
            return true;
        }

        @Override
        public final void onLoadResource(final android.webkit.WebView view, final String url) {
        }

        @Override
        public final void onPageFinished(final android.webkit.WebView view, final String url)
        {
            // Ends the spinner by removing the action view, then flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            android.webkit.CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final android.webkit.WebView view, final String url, final android.graphics.Bitmap favicon)
        {
            pageLoading = true;
            startLoadingIndicator();
        }

        @Override
        public final void onReceivedError(final android.webkit.WebView view, final int errorCode, final String description, final String failingUrl)
        {
        }

        @Override
        public final android.webkit.WebResourceResponse shouldInterceptRequest(final android.webkit.WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final android.webkit.WebResourceRequest request) {
            // API 24+ overload; both overloads route through handleUrlOverride.
            final Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final android.webkit.WebView view, final String url) {
            // A null or empty URL is swallowed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return this.handleUrlOverride(view, uri);
        }
    }
}
