/*
 * Checks what MainActivity sets up around Capacitor's WebView: both plugins and the local server,
 * the pull-to-refresh wrapper, the offline page on load errors, and the system bar insets. Each
 * test starts a fresh app without NFC hardware through AppHost.starte, then drives the installed
 * WebViewClient, the refresh listener or the insets directly. CorvoWebviewPluginTest reuses
 * pruefeWischen to check a WebView that it wrapped itself.
 */
package com.ixleren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.WebViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Offline page the app loads when the main frame fails; the tests append its query parameters
     * right after the question mark.
     */
    private static final String SEITE = "file:///android_asset/public/offline.html?";
    private static final String ZIEL = "https://ixleren.com/a?b=1&c=2";
    /**
     * ZIEL percent-encoded as a query value, which is how it must appear in the ziel parameter.
     */
    private static final String KODIERT = "https%3A%2F%2Fixleren.com%2Fa%3Fb%3D1%26c%3D2";

    /**
     * Builds a GET request with no gesture, redirect or headers. Only the URL and the main-frame
     * flag vary, and the error tests use the flag to tell page failures from subresource failures.
     */
    static WebResourceRequest anfrage(String url, boolean hauptseite) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return hauptseite; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A pull reloads; the spinner stops once progress reaches 100, or after 150 polls. */
    public static void pruefeWischen(WebView webView, SwipeRefreshLayout wisch) throws Exception {
        // Takes the refresh listener the app installed from the layout's private field, so
        // onRefresh runs the app's own handler without a touch gesture.
        Field feld = SwipeRefreshLayout.class.getDeclaredField("mListener");
        feld.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener ziehen = (SwipeRefreshLayout.OnRefreshListener) feld.get(wisch);
        // Progress reaches 100 at the third poll, so the spinner must stop after exactly 3 polls,
        // and that pull must have reloaded once.
        assertEquals(3, ziehe(ziehen, wisch, 3));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Progress never reaches 100 below the 1000-poll cap, so a result of 150 shows that the
        // app gives up polling on its own.
        assertEquals(150, ziehe(ziehen, wisch, 1000));
    }

    /** Pulls, lets the page reach 100 % at the given poll, and counts the polls until the spinner stops. */
    private static int ziehe(SwipeRefreshLayout.OnRefreshListener ziehen, SwipeRefreshLayout wisch, int fertigBei) {
        // Starts below 100 so the app's first polls see an unfinished load, and resets the counter
        // that getProgress raises on each poll.
        AppHost.SeitenWebView.fortschritt = 40;
        AppHost.SeitenWebView.abfragen = 0;
        wisch.setRefreshing(true);
        ziehen.onRefresh();
        // The 1000-poll cap ends the loop even if the spinner never stops; each 200 ms step of the
        // main looper lets the app's scheduled poll run.
        while (wisch.isRefreshing() && AppHost.SeitenWebView.abfragen < 1000) {
            // Set one poll early so the next poll sees 100: with fertigBei 3, polls one and two
            // see 40 and poll three sees 100.
            if (AppHost.SeitenWebView.abfragen == fertigBei - 1) AppHost.SeitenWebView.fortschritt = 100;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return AppHost.SeitenWebView.abfragen;
    }

    @Test
    public void startLaedtDieAppMitBeidenPlugins() throws Exception {
        AppHost app = AppHost.starte("kein");
        assertNotNull(app.activity.getBridge().getPlugin("CorvoNfc"));
        assertNotNull(app.activity.getBridge().getPlugin("CorvoWebview"));
        assertEquals("https://localhost", shadowOf(app.webView()).getLastLoadedUrl());
        // Capacitor's local server still serves the app through the installed client.
        WebResourceResponse seite =
                shadowOf(app.webView()).getWebViewClient()
                        .shouldInterceptRequest(app.webView(), anfrage("https://localhost/", true));
        assertNotNull(seite);
        assertTrue(new String(seite.getData().readAllBytes()).contains("<html"));
    }

    @Test
    public void wischenLaedtNeu() throws Exception {
        AppHost app = AppHost.starte("kein");
        SwipeRefreshLayout wisch = (SwipeRefreshLayout) app.webView().getParent();
        // The wrapper is expected to be the first child of its parent and to carry
        // CoordinatorLayout parameters.
        assertEquals(0, ((ViewGroup) wisch.getParent()).indexOfChild(wisch));
        assertTrue(wisch.getLayoutParams() instanceof CoordinatorLayout.LayoutParams);
        pruefeWischen(app.webView(), wisch);
    }

    @Test
    public void fehlerSeitenUndCapacitorsClient() throws Exception {
        AppHost app = AppHost.starte("kein");
        WebView webView = app.webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        List<String> capacitor = new ArrayList<>();
        app.activity.getBridge().addWebViewListener(new WebViewListener() {
            @Override public void onReceivedHttpError(WebView view) { capacitor.add("http"); }
            @Override public void onReceivedError(WebView view) { capacitor.add("fehler"); }
        });

        // Gateway errors 502 and 504 on the main frame open the offline page in wartung mode, with
        // the failed URL as ziel. Loading localhost first makes each redirect show up as the last
        // loaded URL.
        for (int code : new int[] {502, 504}) {
            webView.loadUrl("https://localhost");
            client.onReceivedHttpError(webView, anfrage(ZIEL, true), antwort(code));
            assertEquals(SEITE + "modus=wartung&ziel=" + KODIERT, shadowOf(webView).getLastLoadedUrl());
        }
        webView.loadUrl("https://localhost");
        client.onReceivedHttpError(webView, anfrage(ZIEL, true), antwort(500));
        client.onReceivedHttpError(webView, anfrage(ZIEL, true), antwort(505));
        client.onReceivedHttpError(webView, anfrage(ZIEL, false), antwort(502));
        // Only the three errors that don't redirect (500, 505, and a 502 on a subframe) reach
        // Capacitor's listeners; the two redirected ones are not passed on.
        assertEquals(List.of("http", "http", "http"), capacitor);

        WebResourceError fehler = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A main-frame network error opens the offline page without modus.
        client.onReceivedError(webView, anfrage(ZIEL, true), fehler);
        assertEquals(SEITE + "ziel=" + KODIERT, shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("https://localhost");
        client.onReceivedError(webView, anfrage(ZIEL, false), fehler);
        client.onReceivedError(webView, anfrage("file:///android_asset/x.html", true), fehler);
        // Neither a subframe error nor an error on a file asset URL redirects, and both reach
        // Capacitor, which brings its count to 5.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals(5, capacitor.size());
        assertTrue(new String(app.activity.getAssets().open("public/offline.html").readAllBytes()).contains("wartung"));
    }

    private static WebResourceResponse antwort(int code) {
        // A response with the given status, reason Fehler, and no headers or body.
        return new WebResourceResponse("text/html", "utf-8", code, "Fehler", null, null);
    }

    @Test
    public void randFolgtDenSystemleisten() throws Exception {
        AppHost app = AppHost.starte("kein");
        View inhalt = app.activity.findViewById(android.R.id.content);
        // A different value on each side shows that each system-bar inset becomes the content
        // view's padding on the same side.
        ViewCompat.dispatchApplyWindowInsets(inhalt, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(List.of(1, 2, 3, 4), List.of(inhalt.getPaddingLeft(), inhalt.getPaddingTop(),
                inhalt.getPaddingRight(), inhalt.getPaddingBottom()));
        // The status bar is also expected to use the light appearance.
        assertTrue(WindowCompat.getInsetsController(app.activity.getWindow(),
                app.activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
    }
}
