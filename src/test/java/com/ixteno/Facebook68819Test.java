/*
 * Robolectric tests of the Facebook68819 web screen. Each test opens the screen with the intent
 * the launcher list produces, takes its WebView and the WebViewClient from the shadow, and calls
 * the client's callbacks directly. They check which links are sent to other apps by scheme and
 * which load in the view, and the toast shown when no app can take a link. They also cover the
 * retry dialog after a failed page, replaying the last link on a blank page, refresh, the back
 * key, downloads, geolocation prompts and loss of the render process.
 */
package com.ixteno;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Facebook68819Test {
    private static final String PAGE = "https://m.facebook.com/groups";

    private Facebook68819 screen;
    private WebView webView;
    private WebViewClient client;

    /** The intent the launcher starts when its Facebook68819 entry is tapped. */
    private static Intent launcherIntent() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(launcher.getString(R.string.Facebook68819_activity_title)))
                list.performItemClick(null, i, i);
        }

        return shadowOf(launcher).getNextStartedActivity();
    }

    private ActivityController<Facebook68819> open(Intent intent, Bundle state) {
        ActivityController<Facebook68819> controller = Robolectric.buildActivity(Facebook68819.class, intent);
        // The saved state goes to both create and postCreate, so a restored screen can pick up its
        // history instead of loading its default page.
        controller.create(state).start().postCreate(state).resume().visible();
        screen = controller.get();
        webView = (WebView) screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
        return controller;
    }

    private ActivityController<Facebook68819> open() {
        return open(launcherIntent(), null);
    }

    /**
     * Each call takes the next recorded started activity off the queue, so repeated calls see
     * successive intents.
     */
    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensItsPage() {
        open();
        assertEquals(screen.getString(R.string.Facebook68819_webview_content), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void opensTheNamedAssetPageOrTheSavedState() {
        open(launcherIntent().putExtra("com.ixteno.NAVIGATION_PAGE", "/help.html"), null);
        assertEquals("file:///android_asset/Facebook68819/help.html", shadowOf(webView).getLastLoadedUrl());

        ActivityController<Facebook68819> controller = open();
        // A history entry is pushed and saved. A screen created from that state shows PAGE rather
        // than its default page.
        shadowOf(webView).pushEntryToHistory(PAGE);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        open(launcherIntent(), state);
        assertEquals(PAGE, webView.getUrl());
    }

    @Test
    public void appLinksGoToTheAppForTheirScheme() {
        open();
        String[][] links = {
            {"tel:+1 555-123.4567", Intent.ACTION_DIAL, "tel:%2B15551234567"},
            {"sms:5551234", Intent.ACTION_VIEW, "sms:5551234"},
            {"smsto:5551234", Intent.ACTION_SENDTO, "smsto:5551234"},
            {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
            {"geo:47.6,-122.3", Intent.ACTION_VIEW, "geo:47.6,-122.3"},
            {"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
            {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
            {"intent://scan/#Intent;scheme=zxing;action=android.intent.action.VIEW;end", Intent.ACTION_VIEW, "zxing://scan/"},
        };

        for (String[] link : links) {
            // A true result means the screen took the link itself instead of letting the view load
            // it.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent intent = started();
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], link[2], intent.getDataString());
        }
    }

    @Test
    public void withoutAnAppEachSchemeShowsItsMessage() {
        open();
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. That turns each link below into its "no app" toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        Object[][] links = {
            {"tel:5551234", R.string.dialer_not_available},
            {"sms:5551234", R.string.no_app_found_to_open_url},
            {"mailto:a@example.com", R.string.no_email_clients_configured},
            {"geo:47.6,-122.3", R.string.no_app_found_to_open_map_location},
            {"market://details?id=com.example", R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:abc123", R.string.no_app_found_to_open_url},
        };

        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, (String) link[0]));
            assertEquals(screen.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }

        String intentLink = "intent://scan/#Intent;scheme=zxing;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, intentLink));
        // For an intent: link the failure text is formatted with the link itself.
        assertEquals(screen.getString(R.string.failed_to_open_url, intentLink), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksLoadInTheView() {
        open();
        // Web and asset links return false, so the view loads them and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/webkit/"));
        assertNull(started());
    }

    @Test
    public void aFailedPageBlanksTheViewAndOffersRetry() {
        open();
        client.onPageStarted(webView, PAGE, null);
        // The failing URL differs from the page that started, so this error is ignored and no
        // dialog appears.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE + "/logo.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An error for the page itself loads about:blank and shows the dialog. Its positive button
        // loads PAGE again.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog and leaves the view blank.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aBlankPageReplaysTheLastLink() {
        open();
        client.shouldOverrideUrlLoading(webView, PAGE);
        // about:blank is intercepted and replays the last link taken. After PAGE that means
        // loading it again, and after a mail link it means starting the same intent again.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "mailto:a@example.com");
        started();
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("mailto:a@example.com", started().getDataString());

        // When about:blank finishes loading, the history is cleared, so back does not return to
        // the blank page.
        client.onPageFinished(webView, "about:blank");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The screen keeps the menu item it created in refreshItem. Before any page has started,
        // refresh calls reload().
        assertSame(refresh, screen.refreshItem);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Once a page has started, refresh loads that URL by name.
        client.onPageStarted(webView, PAGE, null);
        screen.onOptionsItemSelected(refresh);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        open();
        shadowOf(webView).setCanGoBack(true);
        // Both down and up are dispatched. With history available, back calls goBack and the
        // screen stays open; with none, the screen finishes.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDownloadGoesToAnAppForItsTypeOrElseOpensAsAUrl() {
        open();
        String file = "https://example.com/menu.pdf";
        // With an app for the type, the download goes out as data plus its MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 100);
        Intent intent = started();
        assertEquals(file, intent.getDataString());
        assertEquals("application/pdf", intent.getType());

        // Now only an https browser is registered and nothing handles the PDF type, so the second
        // intent carries the URL alone with no type.
        shadowOf(screen.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 100);
        intent = started();
        assertEquals(file, intent.getDataString());
        assertNull(intent.getType());
    }

    @Test
    public void geolocationPromptsAreDenied() {
        open();
        boolean[] answer = new boolean[2];
        // answer[0] shows the callback ran, and answer[1] holds the allow flag it was given.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> {
            answer[0] = true;
            answer[1] = allow;
        });
        assertTrue(answer[0]);
        assertFalse(answer[1]);
    }

    @Test
    public void aLostRenderProcessFreesTheView() {
        ActivityController<Facebook68819> controller = open();
        // Returning true means the screen handled the loss, and the view is destroyed. After that,
        // refresh still reports handled, back finishes the screen, and pause must complete without
        // throwing.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        controller.pause();
    }
}
