/*
 * Hosts the Capacitor web app and adjusts its WebView once the bridge exists: it wraps the WebView
 * in a pull-to-refresh layout, installs a WebViewClient that sends main-document gateway errors
 * and load failures to a bundled offline page, and pads the content view by the system bar insets.
 * onCreate runs these three setup steps after super.onCreate, since each reads the bridge's
 * WebView or the content view. The replacement client keeps the client installed before it and
 * passes each of its overridden callbacks on to that client unless it redirects the page itself.
 */
package com.ixleren.mobile;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Interval between progress checks after a pull-to-refresh; together with MAX_TAKTE it caps
     * the spinner at 150 × 200 ms = 30 s.
     */
    private static final long TAKT_MS = 200;
    private static final int MAX_TAKTE = 150; // ~30 s

    private boolean wartungRetryVerbraucht = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wischEinbauen();
        wartungEinbauen();
        randEinbauen();
    }

    private void wischEinbauen() {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;
        // The WebView must already sit in a ViewGroup so it can be swapped for the refresh layout;
        // otherwise pull-to-refresh is not installed at all.
        if (!(webView.getParent() instanceof ViewGroup)) return;

        ViewGroup parent = (ViewGroup) webView.getParent();
        // Index and layout params are read before removal so the refresh layout takes the
        // WebView's exact slot and size among its siblings.
        int index = parent.indexOfChild(webView);
        ViewGroup.LayoutParams params = webView.getLayoutParams();

        SwipeRefreshLayout wisch = new SwipeRefreshLayout(this);

        parent.removeView(webView);
        wisch.addView(
                webView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(wisch, index, params);

        wisch.setOnRefreshListener(
                () -> {
                    // reload() returns at once, so the spinner is stopped by polling progress; the
                    // counter lives in a new Runnable for each pull, so every refresh gets its own
                    // 30 s budget.
                    webView.reload();
                    wisch.postDelayed(
                            new Runnable() {
                                private int takte = 0;

                                @Override
                                public void run() {
                                    boolean fertig = webView.getProgress() >= 100;
                                    // Stops at full progress or on the 150th check, so a page
                                    // stuck at 80 % hides the spinner after about 30 s; otherwise
                                    // the same Runnable schedules itself again.
                                    if (fertig || ++takte >= MAX_TAKTE) {
                                        wisch.setRefreshing(false);
                                    } else {
                                        wisch.postDelayed(this, TAKT_MS);
                                    }
                                }
                            },
                            TAKT_MS);
                });
    }

    /**
     * Leitet HTTP 502–504 des Hauptdokuments auf die lokale Wartungs-Seite
     * (/offline.html) um; alles Übrige geht an den ursprünglichen WebViewClient.
     */
    private void wartungEinbauen() {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        // chrome://inspect nur in Entwicklungs-Builds sichtbar (debuggierbare App)
        boolean debuggierbar =
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Content debugging is process-wide and is switched on only when the app is flagged
        // debuggable.
        if (debuggierbar) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The bridge's client is captured before replacement; each override below falls back to
        // it, or to WebViewClient's default result when it is null.
        final WebViewClient original = webView.getWebViewClient();
        webView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public WebResourceResponse shouldInterceptRequest(
                            WebView view, WebResourceRequest request) {
                        if (original != null) {
                            return original.shouldInterceptRequest(view, request);
                        }
                        return null;
                    }

                    @Override
                    public void onReceivedHttpError(
                            WebView view, WebResourceRequest request, WebResourceResponse response) {
                        // Only main-frame responses with status 502, 503 or 504 are redirected; a
                        // 500, or an error on a sub-resource, goes to the original client.
                        if (request.isForMainFrame()
                                && response.getStatusCode() >= 502
                                && response.getStatusCode() <= 504) {
                            // The failed URL is percent-encoded so characters such as '&' or '?'
                            // in it stay inside the ziel parameter instead of starting new ones;
                            // modus=wartung tells the page this is the gateway case, not the plain
                            // offline case below.
                            String ziel =
                                    request.getUrl() != null
                                            ? Uri.encode(request.getUrl().toString())
                                            : "";
                            view.loadUrl(
                                    "file:///android_asset/public/offline.html?modus=wartung&ziel="
                                            + ziel);
                            return;
                        }
                        if (original != null) {
                            original.onReceivedHttpError(view, request, response);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, WebResourceRequest request) {
                        if (original != null) {
                            return original.shouldOverrideUrlLoading(view, request);
                        }
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        if (original != null) original.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (original != null) {
                            original.onPageFinished(view, url);
                        }
                    }

                    @Override
                    public void onReceivedError(
                            WebView view, WebResourceRequest request, WebResourceError error) {
                        // The http prefix, which also matches https, keeps failures of non-http
                        // main documents, including the file: offline page itself, from being
                        // redirected again.
                        if (request.isForMainFrame()
                                && request.getUrl() != null
                                && request.getUrl().toString().startsWith("http")) {
                            // Hauptdokument nicht erreichbar: lokale Offline-Seite statt der
                            // Android-Fehlerseite. Fehler von Teil-Ressourcen gehen unverändert
                            // an den ursprünglichen Client.
                            String ziel = Uri.encode(request.getUrl().toString());
                            view.loadUrl("file:///android_asset/public/offline.html?ziel=" + ziel);
                            return;
                        }
                        if (original != null) {
                            original.onReceivedError(view, request, error);
                        }
                    }
                });
    }

    private void randEinbauen() {
        View inhalt = findViewById(android.R.id.content);
        if (inhalt == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(
                inhalt,
                (v, insets) -> {
                    // Padding equals the system bar sizes, so web content starts below the status
                    // bar and ends above the navigation bar; the insets are returned unconsumed so
                    // child views still receive them.
                    Insets systemleisten = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(
                            systemleisten.left,
                            systemleisten.top,
                            systemleisten.right,
                            systemleisten.bottom);
                    return insets;
                });
        // Requests an inset pass so the padding is applied at startup rather than on the next
        // change to the bars.
        ViewCompat.requestApplyInsets(inhalt);

        // dunkle Statusleisten-Symbole auf hellem Grund
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
    }

}
