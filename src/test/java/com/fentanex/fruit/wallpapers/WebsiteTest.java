/*
 * Tests the Website644118 screen's WebView under Robolectric. They cover which page it loads
 * first, how its WebViewClient routes each kind of link, refresh and back handling, downloads, the
 * chrome client's geolocation and quota answers, and the URI helpers. open(Intent) rebuilds the
 * activity and re-reads its view and client, so a test can reopen the screen with a different
 * intent. follow asserts that the client took a link itself and returns whatever activity the
 * screen then started.
 */
package com.fentanex.fruit.wallpapers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The bundled home page the screen loads when no navigation extra is given.
     */
    private static final String HOME = "file:///android_asset/Website644118/index.html";

    private ActivityController<Website644118> controller;
    private Website644118 web;
    private WebView view;
    private WebViewClient client;

    @Before
    public void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), Website644118.class));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Website644118.class, intent).setup();
        web = controller.get();
        view = (WebView) web.findViewById(R.id.webView1);
        // Re-read after every open, because each new activity sets up its own client.
        client = shadowOf(view).getWebViewClient();
    }

    private Intent follow(String url) {
        // True means the client handled the link rather than the WebView. The returned intent is
        // null when nothing was started.
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        return shadowOf(web).getNextStartedActivity();
    }

    @Test
    public void loadsTheBundledPageOrTheNavigationPageOrTheSavedHistory() throws Exception {
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        assertEquals(1, ((LinearLayout) web.findViewById(R.id.contentAdLayout)).getChildCount());
        InputStream page = web.getAssets().open("Website644118/index.html");
        // The bundled page links to its second page through the andromo scheme.
        assertTrue(new String(Ui.readAll(page), "UTF-8").contains("href=\"andromo://Website644118/more.html\""));

        // History pushed before recreation must come back, so the rebuilt view resumes at the
        // pushed page instead of home.
        shadowOf(view).pushEntryToHistory("https://www.example.com/");
        controller.recreate();
        assertEquals("https://www.example.com/", ((WebView) controller.get().findViewById(R.id.webView1)).getUrl());

        // The NAVIGATION_PAGE value is appended to the bundled site's asset folder.
        open(new Intent(web, Website644118.class).putExtra(FeatureFlags.NAVIGATION_PAGE, "/more.html"));
        assertEquals("file:///android_asset/Website644118/more.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void appLinksOpenOtherApps() {
        // The tel link with slashes and a dash becomes a plain tel URI: a DIAL intent with the
        // slashes and dash removed.
        Intent dial = follow("tel://555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100"), dial.getData());
        // These schemes pass through unchanged as VIEW intents.
        for (String url : new String[]{"mailto:a@example.com", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent view = follow(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // sms opens with VIEW, while smsto uses SENDTO.
        assertEquals(Intent.ACTION_VIEW, follow("sms:5550100").getAction());
        assertEquals(Intent.ACTION_SENDTO, follow("smsto:5550100").getAction());
    }

    @Test
    public void aLinkNoAppTakesShowsItsToast() {
        // With activity checking on, a start that nothing resolves fails. The screen then toasts,
        // with its own message for mail links and a generic one otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow("mailto:a@example.com");
        assertEquals("No email client is configured", ShadowToast.getTextOfLatestToast());
        follow("sms:5550100");
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void andromoLinksOpenTheAppsScreens() {
        assertEquals(Gallery58457.class.getName(), follow("andromo://Gallery58457").getComponent().getClassName());
        Intent page = follow("andromo://Website644118/more.html");
        assertEquals("/more.html", page.getStringExtra(FeatureFlags.NAVIGATION_PAGE));
        // An unknown andromo target starts nothing and toasts the failed link.
        assertNull(follow("andromo://Nowhere"));
        assertEquals("Failed to open andromo://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksLoadInThePageAndBlankReturnsToTheLastLink() {
        // Returning false lets the WebView load web links itself. about:blank is intercepted and
        // reloads the last web link.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.com/a"));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("https://www.example.com/a", shadowOf(view).getLastLoadedUrl());

        follow("tel:5550100");
        // After an app link, about:blank replays that link's intent instead.
        assertEquals(Intent.ACTION_DIAL, follow("about:blank").getAction());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndBackWalksHistory() {
        MenuItem refresh = shadowOf(web).getOptionsMenu().findItem(R.id.refresh);
        client.onPageStarted(view, HOME, null);
        // During a load the refresh item shows a progress bar, which is removed when the page
        // finishes.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client.onPageFinished(view, HOME);
        assertNull(refresh.getActionView());
        assertTrue(shadowOf(web).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(view).getReloadInvocations());

        shadowOf(view).setCanGoBack(true);
        // With history available, the back key is consumed and goes back in the WebView.
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void downloadsOpenInAViewerOrElseTheBrowser() throws Exception {
        android.webkit.DownloadListener download = shadowOf(view).getDownloadListener();
        // The first download starts a VIEW intent carrying both the URL and the MIME type.
        download.onDownloadStart("https://www.example.com/a.pdf", "", "", "application/pdf", 1);
        Intent viewer = shadowOf(web).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.parse("https://www.example.com/a.pdf"), viewer.getData());

        // Once a start must resolve, only the https browser without a type matches. The second
        // attempt therefore starts an intent with no type.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("https");
        links.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(browser, links);
        download.onDownloadStart("https://www.example.com/a.pdf", "", "", "application/pdf", 1);
        assertNull(shadowOf(web).getNextStartedActivity().getType());
    }

    @Test
    public void geolocationIsDeniedAndTheDatabaseQuotaDoubles() {
        // Starting at true proves the callback was really called with false.
        boolean[] allowed = {true};
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        assertFalse(allowed[0]);

        long[] quota = {0};
        WebStorage.QuotaUpdater updater = newQuota -> quota[0] = newQuota;
        // The quota granted is twice the estimated database size: an estimate of 5000 gives 10000.
        shadowOf(view).getWebChromeClient().onExceededDatabaseQuota("", "", 0, 5000, 0, updater);
        assertEquals(10000, quota[0]);
    }

    @Test
    public void uriHelpersReadLinksAsPeopleDo() {
        // Display strings decode percent escapes. trimForDisplay cuts this 124-character URL to 60
        // characters and leaves short strings alone. isWebUri accepts http but not ftp, and
        // convert lowercases an upper-case scheme.
        assertEquals("https://www.example.com/a b", UriUtils.toDisplayString(Uri.parse("https://www.example.com/a%20b")));
        String longUrl = "https://www.example.com/" + new String(new char[100]).replace('\0', 'a');
        assertEquals(60, UriUtils.trimForDisplay(longUrl).length());
        assertEquals("short", UriUtils.trimForDisplay("short"));
        assertTrue(UriUtils.isWebUri(Uri.parse("http://x")));
        assertFalse(UriUtils.isWebUri(Uri.parse("ftp://x")));
        assertEquals(Uri.parse("geo:1,2"), UriConverter.convert(Uri.parse("GEO:1,2"), 5418));
    }
}
