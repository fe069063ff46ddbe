/*
 * Shows web content in a WebView, loading a page bundled in the app's assets, a saved WebView
 * state, or a configured start URL, in that order of preference. Link taps run through
 * PageClient.handleUrlLoading, which sends phone, SMS, mail, map, store and video links to other
 * apps and lets ordinary pages load in place. ChromeClient answers page location requests, parking
 * the WebView callback in shared fields until the permission result or the rationale dialog
 * settles it. Page start and finish callbacks keep currentUrl and the loading flag, which the
 * refresh item and the no-connection dialog read, while lifecycle methods pause, resume and
 * destroy the WebView and cookie syncing.
 */
package com.ixteno;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook68819 extends AndromoActivity {
	/**
	 * -1 means not yet resolved; onCreate asks AdTypeResolver only while it still holds -1.
	 */
	int adType = -1;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	WebView webView;
	private int pendingRequest = -1;
	/**
	 * When false, sms and smsto links go to launchIntentForUri and other plain links load in the
	 * WebView; when true, sms links and all other unmatched links fall to the generic intent
	 * branch instead.
	 */
	private boolean useIntentHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView geolocation setting stays off and ChromeClient denies every
	 * location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate; the on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending location prompt between ChromeClient and onRequestPermissionsResult,
	 * together with locationOrigin; both are cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	/**
	 * True between onResume and onPause; the no-connection dialog is only built while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Last non-blank URL a page load started for; refresh and the retry button reload it, and
	 * about:blank never overwrites it, so both return to the real page after an error.
	 */
	private String currentUrl;
	
	/**
	 * Null until onCreateOptionsMenu runs, so every user checks it first.
	 */
	MenuItem refreshItem;

	/**
	 * Used by onPause, onResume and onDestroy; it does nothing while webView is null, which it is
	 * after onRenderProcessGone releases the view.
	 */
	private void invokeWebViewMethod(String methodName) {
		// Calls a no-argument WebView method by name through reflection, ignoring failures
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignore Exception
			}
		}
	}
	
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it about the "material"
	 * target.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * Passes the refresh item to g.b only once the menu exists; onPageFinished passes the same
	 * item to g.a when a page finishes.
	 */
	protected final void updateRefreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.g.b(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68819_activity_title);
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
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		// Back presses the WebView can consume are taken earlier in onKeyDown, so this only runs
		// when there is no web history to go back through.
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resolved lazily so a value already set on the field is kept.
		if (adType == -1) {
			adType = AdTypeResolver.getAdType(this);
		}
		
		setToolbarTitle(R.string.Facebook68819_activity_title);
		
		// Created before onResume, onPause and onPageFinished call CookieSyncManager.getInstance,
		// which requires an existing instance.
		CookieSyncManager.createInstance(this);

        // Setup WebView
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The WebView geolocation setting is only switched on when the flag allows it, matching
		// the denial ChromeClient gives otherwise.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points web databases at the app's own databases directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to another app by URL and MIME type; if no app accepts that pair,
		// IntentHelper.openUrl retries with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}});

		// Check for local file in assets folder
		String assetPage = "";

		// getStringExtra returns null when the extra is absent, so the check below tests for both
		// null and empty.
		Intent startupIntent = getIntent();
		if (startupIntent != null) {
			assetPage = startupIntent.getStringExtra("com.ixteno.NAVIGATION_PAGE");
		}

		// The extra is appended directly to the asset folder prefix, so a value of "/page.html"
		// opens page.html inside that folder; an explicit asset page wins over any saved state.
		if (assetPage != null && ! assetPage.equals("")) {
			// Navigate to local file in the assets/ folder
			String fileUrl = "file:///android_asset/Facebook68819" + assetPage;
			webView.loadUrl(fileUrl);
		} else if (savedInstanceState != null) {
			// Restore WebView state
			webView.restoreState(savedInstanceState);
		} else {
			// Start navigation to web page
			webView.loadUrl(getString(R.string.Facebook68819_webview_content));
		}

		// load content ad
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu was built, the item is brought in line with
        // that load right away.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
        	updateRefreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public void onDelayedAdLoad() {
		// A delayed ad load puts the content ad into the same layout onCreate uses.
		super.onDelayedAdLoad();
		
		// load content ad
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		// The WebView is destroyed before the activity tears down its own state.
		invokeWebViewMethod("destroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and reaches the activity default only when
		// there is nothing left to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
        		if (webView != null) {
        			// Loading currentUrl instead of reloading matters after a connection error,
        			// when the WebView shows about:blank and reload would only repeat that blank
        			// page.
        			if (currentUrl != null) {
        				webView.loadUrl(currentUrl);
        			} else {
        				webView.reload();
        			}
        		}
                // The refresh item counts as handled even when there is no WebView to refresh.
                return true;
        }

        return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		// Pause WebView
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
        // Only handles code 1 while a location prompt is pending; any other result goes to the
        // base class.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
        	boolean granted = true;
        	// An empty result array, as from an interrupted request, counts as denied, and one
        	// denial denies all: [GRANTED, DENIED] gives false.
        	if (grantResults.length > 0) {
        		for (int result : grantResults) {
        			if (result != PackageManager.PERMISSION_GRANTED) {
        				granted = false;
        				break;
        			}
        		}
        	} else {
        		granted = false;
        	}
        	
    		// The false third argument tells the WebView not to retain the decision; clearing both
    		// fields afterwards means a later code-1 result with no pending prompt goes to the
    		// base class.
    		locationCallback.invoke(locationOrigin, granted, false);
    		locationCallback = null;
    		locationOrigin = null;
        } else {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Resume WebView
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// WebView history is saved into the same bundle onCreate passes to restoreState.
		super.onSaveInstanceState(outState);
		// Persist WebView state across screen rotations and Activity restarts
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size, so an estimate of 5 MB is answered with a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// The page is allowed at once only if both fine and coarse location are already
				// granted.
				if ((ContextCompat.checkSelfPermission(Facebook68819.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Facebook68819.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// We already have permission, so handle as normal
					callback.invoke(origin, true, false);
				} else {
					// Save the callback data
					locationCallback = callback;
					// The callback is stored before any dialog or request so the dialog listeners
					// or onRequestPermissionsResult can answer the page later.
					locationOrigin = origin;
					
					// Location permissions not granted, so request them
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68819.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Facebook68819.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Provide an additional rationale to the user. This would happen if the user denied the
						// request previously, but didn't check the "Don't ask again" checkbox.
						String message = getString(R.string.location_permission_request);
						// One listener serves both buttons: Cancel answers the page with a denial
						// right away, while OK defers the answer to onRequestPermissionsResult.
						DialogInterface.OnClickListener onClickLocationPermissionsRequestButton = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int buttonNumber) {
								switch (buttonNumber) {
									case Dialog.BUTTON_NEGATIVE:
										// User clicked Cancel, so report back to the page
							    		locationCallback.invoke(locationOrigin, false, false);
										break;
										
									case Dialog.BUTTON_POSITIVE:
										// User clicked request permissions button
										ActivityCompat.requestPermissions(Facebook68819.this, locationPermissions, 1);
										break;
								}
							}
						};
						// Covers the dialog being dismissed by back or an outside touch, which
						// would otherwise leave the page without an answer.
						DialogInterface.OnCancelListener onCancelLocationPermissionsRequest = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// User cancelled the request dialog, so report back to the page
					    		locationCallback.invoke(locationOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68819.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, onClickLocationPermissionsRequestButton);
						builder.setNegativeButton(android.R.string.cancel, onClickLocationPermissionsRequestButton);
						builder.setOnCancelListener(onCancelLocationPermissionsRequest);
						builder.create().show();
					} else {
						// Request the permissions and handle the result in onRequestPermissionsResult()
						ActivityCompat.requestPermissions(Facebook68819.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is not enabled for this app, so deny it
				callback.invoke(origin, false, false);
			}
	    }
	}

	/**
	 * Routes link navigation, remembers the last routed URL in lastUrl and turns load errors into
	 * the no-connection dialog.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * Read when about:blank is requested, to decide whether the last link should be launched
		 * again or loaded.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is set before launching so a later about:blank replay sees this URI even if the
		 * launch fails; any exception shows a toast and returns false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			boolean result = true;
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				result = false;
			}
			return result;
		}
		
		/**
		 * An errorMessageID of 0 suppresses the toast; lastUrl is recorded first, as in
		 * launchIntentForUri.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageID) {
			lastUrl = uri.toString();
			boolean result = true;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorMessageID != 0) {
					Toast.makeText(getApplicationContext(), errorMessageID, Toast.LENGTH_SHORT).show();
				}
				result = false;
			}
			return result;
		}
		
		/**
		 * Reacts only when the failing URL is the current page, so a failed sub-resource with a
		 * different URL leaves the page alone.
		 */
		private void showNoConnectionDialog(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Stop the current navigation
				view.loadUrl("about:blank");
				
				// Display No connection dialog
				if (resumed && ! isFinishing()) {
					// The dialog is shown only while resumed and not finishing, so no dialog is
					// built for a paused or closing activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68819.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
			        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener () {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Retry navigation to the current URL
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
        					});
			        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener () {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Do nothing, just close the Dialog
									dialog.dismiss();
								}
        					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
		
		/**
		 * Returning true means the app handled the link and the WebView must not load it; false
		 * lets the WebView load it, and the branch order below decides which case a URI falls
		 * into.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			boolean result = true;
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriChecks.isIntentUri(uri)) {
				// Handle intent links
				if (! IntentHelper.launchIntentUri(Facebook68819.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				
			} else if ("tel".equals(scheme)) {
				// Handle telephone links
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				
			} else if (! useIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Handle SMS links
				launchIntentForUri(UriConverter.convert(uri, 5432), scheme);

			} else if ("mailto".equals(scheme)) {
				// Handle mailto links
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				
			} else if ("geo".equals(scheme)) {
				// Handle map location links
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				
			} else if ("market".equals(scheme)) {
				// Handle market links
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				
			} else if ("vnd.youtube".equals(scheme)) {
				// Handle YouTube links
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				
			} else if (useIntentHandling) {
				// Handle other links with Android Intents
				Uri newUri = null;
				String newUrl = null;
				try {
					result = false;
					// Web pages return false and load in the WebView; anything else is converted
					// and opened externally, returning true.
					if (UriChecks.isWebPage(uri)) {
						// Let the WebView load the page itself
						lastUrl = url;
						
					} else {
						newUri = UriConverter.toIntentUri(uri);
						newUrl = newUri.toString();
						try {
							// Open the converted URL with an external app
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							// An app was not configured to handle the URL
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); 
						}
						lastUrl = newUrl;
						result = true;
					}
				} catch (Exception e) {
					// Report the URL that could not be opened
					if (UriChecks.isWebPage(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else {
						// A non-null newUri means conversion succeeded before the failure, so the
						// converted form is the one reported.
						if (newUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
					// The failed link counts as handled so the WebView does not try to load it.
					result = true;
				}
				
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset URL loads in the WebView and leaves lastUrl unchanged.
				result = false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleLoading = false;

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						// Launch the last handled URL to see if that was the user's intent 
						handleLoading = true;
					}
				}
				if (handleLoading) {
					// The recursion cannot come back here, since lastUri's scheme is one of the
					// listed ones and never matches about:blank.
					handleUrlLoading(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				// The blank page itself is never loaded by this branch.
				result = true;
				
			} else {
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = url;
				result = false;
			}
			
			return result;
		}
		
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading flag set in onPageStarted and flushes cookies to storage after each
		 * page.
		 */
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.g.a(refreshItem);
			}
			
			CookieSyncManager.getInstance().sync();
			
			// Clearing history once the blank placeholder finishes keeps back navigation from
			// landing on it or the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the failed page for retry and
			// refresh.
			if (! url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshMenuItem();
		}

		// Deprecated error callback
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any error on the current URL is treated as a lost connection, whatever the error
			// code.
			showNoConnectionDialog(view, failingUrl);
		}

		// Error callback that receives the failing request
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Every error kind leads to the same no-connection handling for the request's URL.
			Uri requestUri = request.getUrl();
			showNoConnectionDialog(view, requestUri.toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Release the WebView whose render process is gone
			if (webView != null) {
				// After release, onKeyDown, refresh, saveState and invokeWebViewMethod all skip
				// the view because they test for null.
				webView.destroy();
				webView = null;
			}
			// Return true to indicate that the app has handled the crash
			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The default call returns null, so the WebView fetches every resource itself.
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			
			// A null or empty URL is recorded and reported as handled, so the WebView does not
			// navigate.
			if (url == null || url.equals("")) {
				lastUrl = url;
			} else {
				Uri uri = Uri.parse(url);
				result = handleUrlLoading(view, uri);
			}
			
			return result;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based callback skips the null check and routes the request URI straight
			// into handleUrlLoading.
			return handleUrlLoading(view, request.getUrl());
		}
	}
}
