/*
 * Banner that shows an HTML ad page, taken from the station's "AdBannerUri", in a
 * JavaScript-enabled WebView. loadStationAd accepts only http URIs and resets otherwise; loadAd
 * creates the WebView once and loads each new URI through the WebClient. The client reports loaded
 * or unavailable from page finishes and errors. It detects clicks through touch or DPAD center,
 * after which the next navigation, or from API 11 the next resource request, opens in the external
 * browser and the ad page is reloaded. mUri, mWebView and mWebViewClient are shared with
 * subclasses, which may override refresh.
 */
package com.brivalor.widget.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivalor.util.Log;
import com.brivalor.util.NetUtil;

class BannerWebView extends Banner {
    /**
     * Loaded in place of any rejected URI and after errors; onPageFinished treats it as no ad.
     */
    protected static final Uri BLANK_URI = Uri.parse("about:blank");
    /**
     * URI last passed to loadAd; reset sets it to null so that the same URI can load again.
     */
    protected Uri mUri;
    protected WebView mWebView;
    /**
     * Created along with mWebView in loadAd; its loadUri acts on whichever mWebView is current.
     */
    protected WebClient mWebViewClient;


    public BannerWebView(Context context) {
        super(context);
    }


    @Override
    public void resume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }


    @Override
    public void pause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }


    @Override
    public void destroy() {
        reset();
    }


    @Override
    public void loadStationAd(Bundle stationBundle) {
        // Any URI that NetUtil.isHttpUri rejects resets the banner instead of loading.
        Uri uri = (stationBundle == null) ? null : stationBundle.getParcelable("AdBannerUri");
        if (NetUtil.isHttpUri(uri)) {
            loadAd(uri);
        } else {
            reset();
        }
    }


    /** Reload the HTML page. */
    public void refresh() {
        if (mWebViewClient != null) {
            mWebViewClient.loadUri(mUri);
        }
    }


    /** Load the HTML page specified by the specified uri. */
    @SuppressLint("SetJavaScriptEnabled")
    protected void loadAd(Uri uri) {
        // The same URI given twice loads once; after reset, mUri is null, so it loads again.
        if (!NetUtil.equals(mUri, uri)) {
            mUri = uri;

            // The WebView is built only once and reused for later URIs. Assigning mWebView before
            // createWebViewClient lets the client's constructor attach its touch listener.
            if ((mWebView == null) && NetUtil.isHttpUri(uri)) {
                mWebView = new WebView(getContext());
                mWebView.setFocusable(false);
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                mWebView.setVerticalScrollBarEnabled(false);

                mWebViewClient = createWebViewClient();
                mWebView.setWebViewClient(mWebViewClient);

                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(false);

                // setDisplayZoomControls exists only from API 11.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webSettings.setDisplayZoomControls(false);
                }
                addView(mWebView);
            }
            // Not refresh(): BannerWebViewSync overrides it with a no-op, so its companion would never load.
            if (mWebViewClient != null) {
                mWebViewClient.loadUri(mUri);
            }
        }
    }


    private void reset() {
        if (mWebView != null) {
            // Hidden before the WebView goes away. A later loadAd, even of the same URI, creates
            // a fresh one.
            notifyBannerUnavailable();
            removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        mUri = null;
    }


    /**
     * Below API 11 the client cannot intercept resource requests, so only navigations are checked
     * after a click.
     */
    private WebClient createWebViewClient() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new WebClientV11();
        }
        return new WebClient();
    }


    private class WebClient extends WebViewClient implements View.OnTouchListener {
        /**
         * Set by a touch down or DPAD center and cleared by launchBrowser and loadUri; it marks
         * the next navigation as started by the user.
         */
        protected boolean mWebViewClicked;

        WebClient() {
            // Relies on mWebView already being assigned when the client is created.
            if (mWebView != null) {
                mWebView.setOnTouchListener(this);
            }
        }


        /** Detect when the ad is clicked. */
        @Override
        public synchronized boolean onTouch(View webView, MotionEvent event) {
            boolean handled = true;

            // Down and up return false so the WebView still receives the tap; every other action,
            // such as a move, returns true and is consumed here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mWebViewClicked = true;
                    handled = false;
                    break;
                case MotionEvent.ACTION_UP:
                    handled = false;
                    break;
                default:
                    break;
            }

            return handled;
        }


        @Override
        public synchronized boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning true keeps the WebView from handling the key; only DPAD center is let
            // through, and it counts as a click.
            boolean handled = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                mWebViewClicked = true;
                handled = false;
            }
            return handled;
        }


        /** Open the link in the external browser if the ad was clicked, otherwise let the WebView load it. */
        @Override
        public synchronized boolean shouldOverrideUrlLoading(WebView webView, String destination) {
            boolean handled = false;
            // Without a prior click, redirects stay inside the banner; after one, the destination
            // goes to the browser, and returning true stops the WebView from navigating.
            if (mWebViewClicked) {
                launchBrowser(webView, destination);
                handled = true;
            }

            return handled;
        }


        /** Hide the ad and load the blank page (so no uri is load) if it fails. */
        @Override
        public synchronized void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Loading the blank page afterwards makes onPageFinished report unavailable rather
            // than show an error page.
            notifyBannerUnavailable();
            Log.w(TAG, "Banner error: " + failingUrl + " Description:" + description);
            loadUri(BLANK_URI);
        }


        @Override
        public synchronized void onPageFinished(WebView view, String url) {
            // The blank page, or a missing URL, counts as no ad.
            if ((url == null) || url.equalsIgnoreCase("about:blank")) {
                notifyBannerUnavailable();
            } else {
                notifyBannerLoaded();
            }
        }


        protected synchronized void launchBrowser(WebView webView, String externalUriStr) {
            // Cleared first, so only the first navigation or request after a click opens the
            // browser.
            mWebViewClicked = false;

            // Launch the external browser
            Uri externalUri = Uri.parse(externalUriStr);
            Log.d(TAG, "Launching external browser: " + externalUri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, externalUri);
            getContext().startActivity(intent);

            // Reloads the ad so the banner shows the ad again rather than the clicked destination.
            // Posted, since shouldInterceptRequest calls this off the UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }


        /**
         * Clearing the flag here means that a click made before a reload is forgotten.
         */
        public void loadUri(Uri uri) {
            mWebViewClicked = false;
            // Any URI that isHttpUri rejects is replaced by about:blank, which then ends as
            // unavailable.
            if (!NetUtil.isHttpUri(uri)) {
                uri = BLANK_URI;
            }

            if (mWebView != null) {
                Log.i(TAG, "Loading banner: " + uri);
                mWebView.loadUrl(uri.toString());
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class WebClientV11 extends WebClient {
        /**
         * Calls the WebClient constructor implicitly, so the touch listener is attached here too.
         */
        WebClientV11() {
        }


        /** Open requests made after a click in the external browser. */
        @Override
        public synchronized WebResourceResponse shouldInterceptRequest(WebView webView, String destination) {
            // Runs for every resource request, off the UI thread. After a click, the first request
            // goes to the browser, and returning null lets the WebView fetch it as usual.
            if (mWebViewClicked) {
                launchBrowser(webView, destination);
            }
            return null;
        }
    }
}
