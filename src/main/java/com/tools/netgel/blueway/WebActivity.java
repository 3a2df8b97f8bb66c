/*
 * Opens a full-screen WebView on the address held in the static pageUrl field, with JavaScript,
 * DOM and database storage, zoom and wide-viewport layout enabled. A custom WebViewClient keeps
 * navigation inside the view and overrides the HTTP-auth and SSL-error callbacks.
 */
package com.tools.netgel.blueway;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends BaseActivity {

    /**
     * Set by callers such as SettingsActivity.PrivacyPolicy before this activity starts; onCreate
     * reads it once.
     */
    public static String pageUrl;

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_web );

        try
        {
            // setStatusBarColor needs API 21; any exception from this step is printed and the page
            // still loads.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }

        setLanguage( language );

        // Navigate
        WebView web = findViewById( R.id.web );
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAppCacheEnabled(true);
        web.getSettings().setDatabaseEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setBuiltInZoomControls(true);
        // Wide viewport with overview mode lays the page out at its own width and zooms out to fit
        // the screen.
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.setWebViewClient(new WebViewClient() {
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            }

            // Calling super keeps WebViewClient's default handling of certificate errors, which
            // cancels the load.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keep links inside this WebView instead of opening a browser
                view.loadUrl(url);
                return true;
            }
        });
        // Loads whatever pageUrl holds when onCreate runs.
        web.loadUrl(pageUrl);
    }
}
